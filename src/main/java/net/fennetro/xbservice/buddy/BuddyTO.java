/*
 * Holds one contact entry: login name, alias, personal details, online status and relation type,
 * plus inbound and outbound permission lists, a deprecated legacy permission list and key/value
 * account properties, mapped to short XML element names through one shared XStream instance. The
 * relation type decides which permission list the general lookups read, and BUDDY_AND_FRIEND or a
 * null type fall back to whichever list alone is non-empty. The permission lists and the account
 * properties are guarded by two separate lock objects, and toXml holds both while writing. parse
 * reads XML and then moves legacy permissions into the inbound and outbound lists. Analog-input
 * and IO alias settings are parsed once from account properties and cached.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.Annotations;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.PropertyPairConverter;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.PropConverter;
import net.fennetro.xbservice.account.IoAliasNames;

import org.zenviVex.util.StringPairTokenizer;

/**
 * Serialized under the element name "b"; the field aliases below keep the XML short, and the
 * getters for these string fields return "" instead of null.
 */
@XStreamAlias("b")
public class BuddyTO implements Serializable, Comparable<BuddyTO> {
	/**
	 * BUDDY makes the general lookups read the outbound list and FRIEND the inbound list;
	 * BUDDY_AND_FRIEND and a null type go through guessLegacy.
	 */
	public enum RELATION_TYPE {
		BUDDY, FRIEND, BUDDY_AND_FRIEND
	}

	/**
	 * XStream skips it and Java serialization does not write it, so a deserialized copy does not
	 * carry the value.
	 */
	@XStreamOmitField
	private transient boolean hidden;

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = 8403089259144190629L;

	@XStreamAlias("al")
	private String alias;

	@XStreamAlias("ln")
	private String loginName;

	@XStreamAlias("fn")
	private String firstName;

	@XStreamAlias("sn")
	private String lastName;

	@XStreamAlias("e")
	private String email;


	/**
	 * Filled only from XML or by addPermissionLegacy; cleanupLegacy moves its entries into the
	 * inbound or outbound list and empties it.
	 */
	@Deprecated
	@XStreamImplicit
	private List<BuddyPermissionTO> permissions;

	@XStreamImplicit
	private List<BuddyPermissionToInbound> permissionsInbound;

	@XStreamImplicit
	private List<BuddyPermissionToOutbound> permissionsOutbound;

	@XStreamAlias("rs")
	private String reason;

	@XStreamAlias("iu")
	private String introduction;

	/**
	 * Only STATUS_ONLINE (1) makes isOnline true; any other stored value reads as not online.
	 */
	@XStreamAlias("st")
	private int onlineStatus;


	@XStreamAlias("pn")
	private String phoneNumber;

	@XStreamAlias("relType")
	private RELATION_TYPE relationType;
	/**
	 * Stays null until first accessed; guarded by semaphoreAP rather than semaphorePerm.
	 */
	@XStreamImplicit
	private List<PropertyPair> accountProperties;





	/**
	 * Only names, email and phone are cleared, so the getters return "" for them; login name,
	 * alias, permissions and account properties stay.
	 */
	public void wipeOutConfidential() {
		setFirstName(null);
		setLastName(null);
		setEmail(null);
		phoneNumber = null;
	}

	public String getAlias() {
		return alias == null ? "" : alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLoginName() {
		return loginName == null ? "" : loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email == null ? "" : email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * A null name returns null. For BUDDY_AND_FRIEND or a null type, guessLegacy(true) gives an
	 * empty array when both lists are filled or both are empty, so the lookup finds nothing; with
	 * inbound [read] and outbound [] it searches inbound and can find "read".
	 */
	public BuddyPermissionTO getPermission(String name) {
		if (name == null)
			return null;
		BuddyPermissionTO permVec[];
		if (isBuddyRelationPure()) {
			permVec = getPermissionOutboundArr();
		} else if (isFriendOfRelationPure()) {
			permVec = getPermissionInboundArr();
		} else {
			permVec = guessLegacy(true);
		}
		for (BuddyPermissionTO perm : permVec) {
			if (name.equals(perm.getName()))
				return perm;
		}
		return null;
	}

	/**
	 * Returns whichever list is the only non-empty one. When both are empty or both are filled it
	 * returns an empty array if forceEmptyResult is set, else null so the caller can decide.
	 */
	private BuddyPermissionTO[] guessLegacy(boolean forceEmptyResult) {
		BuddyPermissionToInbound[] vecIn = getPermissionInboundArr();
		BuddyPermissionToOutbound[] vecOut = getPermissionOutboundArr();
		if (vecIn.length > 0 && vecOut.length == 0)
			return vecIn;
		if (vecOut.length > 0 && vecIn.length == 0)
			return vecOut;
		if (forceEmptyResult)
			return new BuddyPermissionTO[0];
		return null;
	}

	/**
	 * Searches a snapshot array, so the loop runs without holding the lock; the first entry with
	 * an equal name wins.
	 */
	public BuddyPermissionToOutbound getPermissionOutbound(String name) {
		if (name == null)
			return null;
		BuddyPermissionToOutbound permVec[] = getPermissionOutboundArr();
		for (BuddyPermissionToOutbound perm : permVec) {
			if (name.equals(perm.getName()))
				return perm;
		}
		return null;
	}

	public BuddyPermissionToInbound getPermissionInbound(String name) {
		if (name == null)
			return null;
		BuddyPermissionToInbound permVec[] = getPermissionInboundArr();
		for (BuddyPermissionToInbound perm : permVec) {
			if (name.equals(perm.getName()))
				return perm;
		}
		return null;
	}

	/**
	 * Unlike getPermission this throws instead of returning an empty array: a null type with both
	 * lists empty makes guessLegacy(false) return null, no branch returns, and the exception
	 * follows.
	 */
	public BuddyPermissionTO[] getPermissionArr() {
		if (isFriendOfRelationPure()) {
			return getPermissionInboundArr();
		} else if (isBuddyRelationPure()) {
			return getPermissionOutboundArr();
		} else if (RELATION_TYPE.BUDDY_AND_FRIEND == getRelationType()) {
			// guess for legacy
			BuddyPermissionTO[] retLegacy = guessLegacy(false);
			if (retLegacy != null)
				return retLegacy;
		} else if (!hasRelationType()) {
			// guess for legacy
			BuddyPermissionTO[] retLegacy = guessLegacy(false);
			if (retLegacy != null)
				return retLegacy;
		}
		throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Please call specific getPermissionArr() for buddyRelationType "
				+ getRelationType());
	}

	/**
	 * Guards the three permission lists; transient and skipped by XStream, so readResolve
	 * recreates it after deserialization.
	 */
	@XStreamOmitField
	transient private Object semaphorePerm = new Object();

	/**
	 * Copies the list into a new array under the lock, so later changes to the list do not reach
	 * the caller's array.
	 */
	public BuddyPermissionToOutbound[] getPermissionOutboundArr() {
		synchronized (semaphorePerm) {
			List<BuddyPermissionToOutbound> list = getPermissionsOutbound();
			BuddyPermissionToOutbound[] vec = new BuddyPermissionToOutbound[list.size()];
			return list.toArray(vec);
		}
	}

	public BuddyPermissionToInbound[] getPermissionInboundArr() {
		synchronized (semaphorePerm) {
			List<BuddyPermissionToInbound> list = getPermissionsInbound();
			BuddyPermissionToInbound[] vec = new BuddyPermissionToInbound[list.size()];
			return list.toArray(vec);
		}
	}

	/**
	 * Uses the same list choice as getPermission, so BUDDY_AND_FRIEND with both lists filled
	 * counts 0.
	 */
	public int getPermissionCount() {
		synchronized (semaphorePerm) {
			if (isBuddyRelationPure())
				return getPermissionOutboundCount();
			else if (isFriendOfRelationPure())
				return getPermissionInboundCount();
			// guess for legacy
			BuddyPermissionTO[] vec = guessLegacy(true);
			return vec.length;
		}
	}

	/**
	 * Answers 0 without creating the list, since the getter would allocate one.
	 */
	public int getPermissionOutboundCount() {
		synchronized (semaphorePerm) {
			if (permissionsOutbound == null)
				return 0;
			return getPermissionsOutbound().size();
		}
	}

	public int getPermissionInboundCount() {
		synchronized (semaphorePerm) {
			if (permissionsInbound == null)
				return 0;
			return getPermissionsInbound().size();
		}
	}

	@Deprecated
	private List<BuddyPermissionTO> getPermissionsLegacy() {
		synchronized (semaphorePerm) {
			if (permissions == null)
				permissions = new ArrayList<BuddyPermissionTO>();
			return permissions;
		}
	}

	/**
	 * Set the permissions in the format "p1,p2,p3,..."
	 */
	public void setPermissionsInbound(String permStr) {
		// The list is cleared first, so null or "" leaves it empty. Names are split on commas
		// without trimming or removing duplicates: "read,write" gives two entries, and split drops
		// trailing empty pieces such as the one after "read,".
		synchronized (semaphorePerm) {
			List<BuddyPermissionToInbound> permVec = getPermissionsInbound();
			permVec.clear();
			if (permStr == null || permStr.length() == 0)
				return;
			String[] arr = permStr.split(",");
			for (String perm : arr) {
				permVec.add(new BuddyPermissionToInbound(perm));
			}
		}
	}

	/**
	 * Replaces the list with a new one holding the array's elements in order, duplicates included;
	 * a null array throws NullPointerException in the loop.
	 */
	public void setPermissionsInbound(BuddyPermissionToInbound[] permArr) {
		synchronized (semaphorePerm) {
			permissionsInbound = new ArrayList<BuddyPermissionToInbound>();
			for (BuddyPermissionToInbound perm : permArr) {
				permissionsInbound.add(perm);
			}
		}
	}

	public boolean hasPermissionsInbound() {
		synchronized (semaphorePerm) {
			return permissionsInbound != null && permissionsInbound.size() > 0;
		}
	}

	/**
	 * Creates the list on first use, so reading through here allocates it; hasPermissionsInbound
	 * checks without creating it.
	 */
	private List<BuddyPermissionToInbound> getPermissionsInbound() {
		synchronized (semaphorePerm) {
			if (permissionsInbound == null)
				permissionsInbound = new ArrayList<BuddyPermissionToInbound>();
			return permissionsInbound;
		}
	}

	/**
	 * Joins the snapshot's names with commas, the form setPermissionsInbound(String) accepts:
	 * [read, write] gives "read,write", an empty list gives "".
	 */
	public String getPermissionsInboundStr() {
		StringBuilder ret = new StringBuilder(256);
		BuddyPermissionToInbound[] vec = this.getPermissionInboundArr();
		for (BuddyPermissionTO perm : vec) {
			if (ret.length() > 0)
				ret.append(",");
			ret.append(perm.getName());
		}
		return ret.toString();
	}

	/**
	 * The permissions as string in format "p1,p2,p3,..."
	 */
	public String getPermissionsOutboundStr() {
		StringBuilder ret = new StringBuilder(256);
		BuddyPermissionToOutbound[] vec = getPermissionOutboundArr();
		for (BuddyPermissionTO perm : vec) {
			if (ret.length() > 0)
				ret.append(",");
			ret.append(perm.getName());
		}
		return ret.toString();
	}

	public boolean hasPermissionsOutbound() {
		synchronized (semaphorePerm) {
			return permissionsOutbound != null && permissionsOutbound.size() > 0;
		}
	}

	/**
	 * Returns the live list, not a copy; changes made through it alter this object.
	 */
	public List<BuddyPermissionToOutbound> getPermissionsOutbound() {
		synchronized (semaphorePerm) {
			if (permissionsOutbound == null)
				permissionsOutbound = new ArrayList<BuddyPermissionToOutbound>();
			return permissionsOutbound;
		}
	}

	public void setPermissionsOutbound(BuddyPermissionToOutbound[] permArr) {
		synchronized (semaphorePerm) {
			permissionsOutbound = new ArrayList<BuddyPermissionToOutbound>();
			for (BuddyPermissionToOutbound perm : permArr) {
				permissionsOutbound.add(perm);
			}
		}
	}

	/**
	 * Empties the lists in place, so references already handed out see the empty list; the legacy
	 * list is left as is.
	 */
	public void clearPermissions() {
		synchronized (semaphorePerm) {
			if (permissionsOutbound != null)
				permissionsOutbound.clear();
			if (permissionsInbound != null)
				permissionsInbound.clear();
		}
	}

	public void clearInboundPermissions() {
		synchronized (semaphorePerm) {
			if (permissionsInbound != null)
				permissionsInbound.clear();
		}
	}

	@Deprecated
	public void addPermissionLegacy(String name) {
		if (name == null || name.length() == 0)
			return;
		BuddyPermissionTO entry = new BuddyPermissionTO(name);
		addPermissionLegacy(entry);
	}

	/**
	 * An entry whose name is already present is dropped, keeping the older one; the string
	 * overload also ignores null or empty names.
	 */
	@Deprecated
	public void addPermissionLegacy(BuddyPermissionTO entry) {
		if (entry == null)
			return;
		synchronized (semaphorePerm) {
			for (BuddyPermissionTO perm : getPermissionsLegacy()) {
				if (perm.getName().equals(entry.getName()))
					return;
			}
			permissions.add(entry);
		}
	}

	public void addPermissionInbound(String name) {
		BuddyPermissionToInbound entry = new BuddyPermissionToInbound(name);
		addPermissionInbound(entry);
	}

	/**
	 * A name already in the list keeps its existing entry, so re-adding "read" with other rights
	 * does not change it; null entries are ignored.
	 */
	public void addPermissionInbound(BuddyPermissionToInbound entry) {
		if (entry == null)
			return;
		synchronized (semaphorePerm) {
			List<BuddyPermissionToInbound> vec = getPermissionsInbound();
			for (BuddyPermissionToInbound perm : vec) {
				if (perm.getName().equals(entry.getName()))
					return;
			}
			vec.add(entry);
		}
	}

	public void addPermissionOutbound(String name) {
		BuddyPermissionToOutbound entry = new BuddyPermissionToOutbound(name);
		addPermissionOutbound(entry);
	}

	/**
	 * Builds an outbound entry with name, restriction and description, then goes through the same
	 * duplicate-name check.
	 */
	public void addPermissionOutbound(String perm_name, String restrict, String resource_descr) {
		BuddyPermissionToOutbound p;
		p = new BuddyPermissionToOutbound(perm_name,restrict,resource_descr);
		addPermissionOutbound(p);
	}
	
	public void addPermissionOutbound(BuddyPermissionToOutbound entry) {
		if (entry == null)
			return;
		synchronized (semaphorePerm) {
			List<BuddyPermissionToOutbound> vec = getPermissionsOutbound();
			for (BuddyPermissionToOutbound perm : vec) {
				if (perm.getName().equals(entry.getName()))
					return;
			}
			vec.add(entry);
		}
	}

	/**
	 * False when the relation-based lookup finds no permission of that name; otherwise the
	 * permission itself decides on the requested rights.
	 */
	public boolean hasPermission(String perm, String crud) {
		BuddyPermissionTO p = getPermission(perm);
		if (p == null)
			return false;
		return p.hasCrud(crud);
	}

	/**
	 * "__ignore__" always passes. FRIEND and BUDDY_AND_FRIEND read the inbound list directly;
	 * BUDDY and a null type go through getPermission, meaning the outbound list or the guessed
	 * one.
	 */
	public boolean hasPermissionInbound(String perm, String crud) {
		if ("__ignore__".equals(perm))
			return true;
		BuddyPermissionTO p;
		if (isFriendOfRelation()) {
			p = getPermissionInbound(perm);
		} else {
			p = getPermission(perm);
		}
		if (p == null) {
			return false;
		}
		return p.hasCrud(crud);
	}

	/**
	 * The condition holds only for FRIEND, where getPermission reads the inbound list; BUDDY,
	 * BUDDY_AND_FRIEND and a null type read the outbound list directly.
	 */
	public boolean hasPermissionOutbound(String perm, String crud) {
		BuddyPermissionTO p;
		if (!isBuddyRelation() && hasRelationType()) {
			p = getPermission(perm);
		} else {
			p = getPermissionOutbound(perm);
		}
		if (p == null) {
			return false;
		}
		return p.hasCrud(crud);
	}

	/**
	 * Removes only the first entry with that name and returns at once, so the loop does not
	 * continue over a modified list; a null name throws NullPointerException.
	 */
	public boolean removePermissionOutbound(String name) {
		synchronized (semaphorePerm) {
			List<BuddyPermissionToOutbound> vec = getPermissionsOutbound();
			for (BuddyPermissionTO perm : vec) {
				if (name.equals(perm.getName())) {
					vec.remove(perm);
					return true;
				}
			}
			return false;
		}
	}

	public boolean removePermissionInbound(String name) {
		synchronized (semaphorePerm) {
			List<BuddyPermissionToInbound> vec = getPermissionsInbound();
			for (BuddyPermissionTO perm : vec) {
				if (name.equals(perm.getName())) {
					vec.remove(perm);
					return true;
				}
			}
			return false;
		}
	}

	public String getIntroduction() {
		return introduction == null ? "" : introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getReason() {
		return reason == null ? "" : reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * One instance, set up in the static block, serves every object and parse call.
	 */
	static public XStream getXStream() {
		return xstream;
	}

	/**
	 * Creates a pretty print representation.
	 */
	public String toXml() {
		// Holds semaphorePerm, then semaphoreAP, so neither list changes while XML is written; no
		// shown method takes the two locks in the opposite order.
		XStream xs = getXStream();
		synchronized (semaphorePerm) {
			synchronized (semaphoreAP) {
				return xs.toXML(this);
			}
		}
	}

	/**
	 * A null result is passed through; otherwise legacy permissions are moved before returning.
	 * XML whose root is not this class fails with ClassCastException.
	 */
	static public BuddyTO parse(String xml) {
		BuddyTO ret = (BuddyTO) getXStream().fromXML(xml);
		if (ret == null)
			return null;
		ret.cleanupLegacy();
		return ret;
	}

	/**
	 * All permissions not assigned to inbound or outbound and given as legacy
	 * permissions will be assigned to outbound, for backward compatibility.
	 */
	public void cleanupLegacy() {
		// Subclass entries go to their own list and plain ones become outbound entries built from
		// name, rights and description; the add methods re-enter the lock this thread already
		// holds. Legacy [read, inbound chat] ends as outbound [read] and inbound [chat], with the
		// legacy list emptied and duplicate names dropped.
		if (hasPermissionsLegacy()) {
			synchronized (semaphorePerm) {
				for (BuddyPermissionTO perm : permissions) {
					if (perm instanceof BuddyPermissionToInbound)
						addPermissionInbound((BuddyPermissionToInbound) perm);
					else if (perm instanceof BuddyPermissionToOutbound)
						addPermissionOutbound((BuddyPermissionToOutbound) perm);
					else
						addPermissionOutbound(perm.getName(), perm.getCrud(), perm.getDescription());
				}
				permissions.clear();
			}
		}
	}

	@Deprecated
	private boolean hasPermissionsLegacy() {
		synchronized (semaphorePerm) {
			return permissions != null && permissions.size() > 0;
		}
	}

	/**
	 * A null list or field returns without sorting. compareTo(o, order) does not read order, so
	 * every field value gives the same alias-then-login ordering.
	 */
	public static void sort(List<BuddyTO> vec, final String sorterField) {
		if (vec == null || sorterField == null)
			return;
		Collections.sort(vec, new Comparator<BuddyTO>() {
			@Override
			public int compare(BuddyTO o1, BuddyTO o2) {
				return o1.compareTo(o2, sorterField);
			}
		});
	}

	@Override
	public int compareTo(BuddyTO o) {
		return compareTo(o, "");
	}

	/**
	 * Case-sensitive string comparison with nulls read as "": aliases "Ann" and "Ann" tie, then
	 * logins "a2" and "a1" give a positive result.
	 */
	public int compareTo(BuddyTO o, String order) {
		int ret = getAlias().compareTo(o.getAlias());
		if (ret == 0)
			return getLoginName().compareTo(o.getLoginName());
		return ret;
	}

	public int getOnlineStatus() {
		return onlineStatus;
	}

	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public boolean isOnline() {
		return STATUS_ONLINE == onlineStatus;
	}

	public void setOnline() {
		this.onlineStatus = STATUS_ONLINE;
	}

	public void setOffline() {
		this.onlineStatus = STATUS_OFFLINE;
	}

	/**
	 * Only 1 counts as online.
	 */
	public static final transient int STATUS_OFFLINE = 0;
	public static final transient int STATUS_ONLINE = 1;

	/**
	 * Stores the given values as they are; a null relation type makes the permission lookups use
	 * the legacy guessing.
	 */
	public BuddyTO(String loginName, String alias, RELATION_TYPE buddyRelationType) {
		setLoginName(loginName);
		setAlias(alias);
		setRelationType(buddyRelationType);
	}

	/**
	 * Runs after Java or XStream deserialization, when the lock fields are null because they are
	 * transient and skipped by XStream; recreating them keeps the synchronized blocks from
	 * throwing NullPointerException.
	 */
	private Object readResolve() {
		if (semaphoreAP == null) {
			semaphoreAP = new Object();
		}
		if (semaphorePerm == null) {
			semaphorePerm = new Object();
		}
		return this;
	}

	public BuddyTO(String loginName) {
		this(loginName, "");
	}

	/**
	 * Leaves the relation type null, which the lookups treat as old-style.
	 */
	@Deprecated
	public BuddyTO(String loginName, String alias) {
		this(loginName, alias, null);
	}

	public BuddyTO() {
	}

	private static XStream xstream;

	static {
		xstream = new XStream();
		xstream = new XStream();
		// Annotations are read as classes are met; ignoreUnknownElements lets XML with extra
		// elements still parse.
		xstream.autodetectAnnotations(true);
		xstream.ignoreUnknownElements();
		Annotations.configureAliases(xstream, BuddyListTO.class);
		Annotations.configureAliases(xstream, BuddyTO.class);
		Annotations.configureAliases(xstream, BuddyPermissionTO.class);
		Annotations.configureAliases(xstream, BuddyPermissionToInbound.class);
		Annotations.configureAliases(xstream, BuddyPermissionToOutbound.class);
		// Both converters are registered with priority 0.
		xstream.registerConverter(new PropertyPairConverter(), 0);
		xstream.registerConverter(new PropConverter(), 0);
		// Lets classes whose names match these patterns be deserialized.
		xstream.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
	}

	/**
	 * Guards accountProperties; recreated by readResolve for the same reason as semaphorePerm.
	 */
	@XStreamOmitField
	transient private Object semaphoreAP = new Object();

	/**
	 * Iterates a snapshot array so pairs can be removed from the live list during the loop. A web
	 * browser or INVALID loses only "deviceStatus"; other devices also lose keys starting
	 * "synchronize/". With deviceStatus, synchronize/x and color sent to a phone, two pairs go and
	 * the result is true. Any Throwable is printed and swallowed.
	 */
	public boolean stripDataForDeviceSending(DeviceEnum toDevice) {
		synchronized (semaphoreAP) {
			boolean modified = false;
			try {
				PropertyPair[] pairs = getAccountPropertyArr();
				for (PropertyPair pair : pairs) {
					String key = pair.getKey();
					if (toDevice == DeviceEnum.WEBBROWSER || toDevice == DeviceEnum.INVALID) {
						if ("deviceStatus".equals(key)) {
							if (accountProperties.remove(pair)) {
								modified = true;
							}
						}
					} else {
						if ("deviceStatus".equals(key) || key.startsWith("synchronize/")) {
							// For real devices strip the synchronize/ and deviceStatus settings
							if (accountProperties.remove(pair)) {
								modified = true;
							}
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return modified;
		}
	}

	/**
	 * Appends a new "deviceInfo" pair on every call without replacing earlier ones, and
	 * getAccountPropertyPair returns the first match by key.
	 */
	public void setDeviceInfoCSV(String info) {
		synchronized (semaphoreAP) {
			PropertyPair deviceInfo = new PropertyPair("deviceInfo", info);
			getAccountProperties().add(deviceInfo);
		}
	}

	/**
	 * Creates the list under the lock, checking again inside so two threads do not both create
	 * one.
	 */
	private List<PropertyPair> getAccountProperties() {
		if (accountProperties == null) {
			synchronized (semaphoreAP) {
				if (accountProperties == null) {
					accountProperties = new ArrayList<PropertyPair>();
				}
			}
		}
		return accountProperties;
	}

	public PropertyPair[] getAccountPropertyArr() {
		synchronized (semaphoreAP) {
			List<PropertyPair> list = getAccountProperties();
			PropertyPair[] vec = new PropertyPair[list.size()];
			return list.toArray(vec);
		}
	}

	/**
	 * Stores the given list itself; null sends the next access back to lazy creation. The cached
	 * analog map and alias names are not rebuilt.
	 */
	public void setAccountProperties(List<PropertyPair> list) {
		synchronized (semaphoreAP) {
			this.accountProperties = list;
		}
	}

	public void addAccountProperty(PropertyPair pair) {
		synchronized (semaphoreAP) {
			getAccountProperties().add(pair);
		}
	}

	/**
	 * A null or empty prefix, or no properties yet, gives an empty list; the result is a new list
	 * holding the same pair objects.
	 */
	public List<PropertyPair> getAccountPropertiesStartsWith(String prefix) {
		synchronized (semaphoreAP) {
			List<PropertyPair> ret = new ArrayList<PropertyPair>();
			if (this.accountProperties == null || prefix == null || prefix.length() == 0) {
				return ret;
			}
			for (PropertyPair pair : this.accountProperties) {
				if (pair.getKey().startsWith(prefix))
					ret.add(pair);
			}
			return ret;
		}
	}

	/**
	 * Returns the first pair whose key equals the given one; a null key matches nothing, so null
	 * is returned.
	 */
	public PropertyPair getAccountPropertyPair(String key) {
		synchronized (semaphoreAP) {
			List<PropertyPair> list = getAccountProperties();
			for (PropertyPair pair : list) {
				if (pair.getKey().equals(key))
					return pair;
			}
			return null;
		}
	}

	public String getAccountProperty(String key, String defaultValue) {
		PropertyPair pair = getAccountPropertyPair(key);
		if (pair == null)
			return defaultValue;
		return pair.getValue();
	}

	/**
	 * A missing key returns the default; otherwise the pair converts its own value, given the
	 * default.
	 */
	public double getAccountProperty(String key, double defaultValue) {
		PropertyPair pair = getAccountPropertyPair(key);
		if (pair == null)
			return defaultValue;
		return pair.getValue(Double.valueOf(defaultValue));
	}

	public int getAccountProperty(String key, int defaultValue) {
		PropertyPair pair = getAccountPropertyPair(key);
		if (pair == null)
			return defaultValue;
		return pair.getValue(Integer.valueOf(defaultValue));
	}

	/**
	 * "color" is looked up as "accountAttribute/color", and a key already carrying the prefix is
	 * used as is; the stored value is itself parsed as a pair.
	 */
	public PropertyPair getAccountAttribute(String key) {
		if (key == null)
			return null;
		String finalKey = key.startsWith("accountAttribute/") ? key : "accountAttribute/" + key;
		String value = getAccountProperty(finalKey, null);
		if (value == null)
			return null;
		return PropertyPair.parse(value);
	}

	public String getAccountAttributeValue(String key, String defaultValue) {
		if (key != null) {
			PropertyPair pair = getAccountAttribute(key);
			if (pair != null)
				return pair.getValue();
		}
		return defaultValue;
	}

	@XStreamOmitField
	private Map<String, String> ioAnalogMap;

	/**
	 * Parsed once from the "ioAnalog" property under the object's own lock; later property changes
	 * do not reach the cached map.
	 */
	public Map<String, String> getIoAnalogMap() {
		if (ioAnalogMap == null) {
			synchronized (this) {
				if (ioAnalogMap == null) {
					ioAnalogMap = StringPairTokenizer.CSVToMap(getAccountProperty("ioAnalog", null));
				}
			}
		}
		return ioAnalogMap;
	}

	/**
	 * @param port
	 *            the analog input, 1 or 2
	 * @param rawValue
	 *            the measured raw value
	 * @param disabledValue
	 *            currently not used
	 * @return a*rawValue+b of the given port, rounded according to its decimalDigits
	 */
	public double getIoAnalogResult(int port, double rawValue, double disabledValue) {
		// Only ports 1 and 2 exist. With a=2, b=0.5 and raw 10 the value is 20.5, then rounded to
		// decimalDigits; the defaults a=1, b=0 and 2 digits just round the raw value.
		if (port < 1 || port > 2) {
			throw new IllegalArgumentException("getIoAnalogResult with illegal port " + port);
		}
		double a = getIoAnalogValue("inAnalog" + port + ".a", 1.0, 6);
		double b = getIoAnalogValue("inAnalog" + port + ".b", 0.0, 6);
		int decimals = getIoAnalogValue("inAnalog" + port + ".decimalDigits", 2);
		double value = (a * rawValue) + b;
		return FennetroConstants.round(value, decimals);
	}

	/**
	 * A key missing from the map gives the default.
	 */
	public String getIoAnalogValue(String key, String defaultValue) {
		String ret = getIoAnalogMap().get(key);
		if (ret == null)
			return defaultValue;
		return ret;
	}

	/**
	 * The default goes in as a string and is also the fallback when converting the stored text.
	 */
	public int getIoAnalogValue(String key, int defaultValue) {
		String str = getIoAnalogValue(key, "" + defaultValue);
		return FennetroConstants.toInteger(str, defaultValue);
	}

	public double getIoAnalogValue(String key, double defaultValue, int decimals) {
		String str = getIoAnalogValue(key, "" + defaultValue);
		return FennetroConstants.toDouble(str, defaultValue, decimals);
	}

	/**
	 * Triggers the lazy parse, so a missing "ioAnalog" property can still be asked about.
	 */
	public boolean hasIoAnalog() {
		return getIoAnalogMap().size() > 0;
	}

	@XStreamOmitField
	private IoAliasNames ioAliasNames;

	/**
	 * Built once from the "ioAliasNames" property under the object's own lock, like the analog
	 * map.
	 */
	public IoAliasNames getIoAliasNames() {
		if (ioAliasNames == null) {
			synchronized (this) {
				if (ioAliasNames == null) {
					ioAliasNames = IoAliasNames.fromCsv(getAccountProperty("ioAliasNames", null));
				}
			}
		}
		return ioAliasNames;
	}

	public String getIoAliasName(String key, String defaultValue) {
		return getIoAliasNames().getIoAliasValue(key, defaultValue);
	}

	public int getIoAliasName(String key, int defaultValue) {
		String str = getIoAliasName(key, "" + defaultValue);
		return FennetroConstants.toInteger(str, defaultValue);
	}

	public double getIoAliasName(String key, double defaultValue, int decimals) {
		String str = getIoAliasName(key, "" + defaultValue);
		return FennetroConstants.toDouble(str, defaultValue, decimals);
	}

	/**
	 * Reads the field directly, so it stays false until getIoAliasNames or a getIoAliasName call
	 * has built the cache, even when the property exists.
	 */
	public boolean hasIoAliasNames() {
		return ioAliasNames != null && ioAliasNames.hasIoAliasNames();
	}

	/**
	 * True for BUDDY and BUDDY_AND_FRIEND; the pure variants match one value only, and a null type
	 * makes only isOldStyleRelation true.
	 */
	public boolean isBuddyRelation() {
		return relationType == RELATION_TYPE.BUDDY || relationType == RELATION_TYPE.BUDDY_AND_FRIEND;
	}

	public boolean isBuddyRelationPure() {
		return relationType == RELATION_TYPE.BUDDY;
	}

	public boolean hasRelationType() {
		return relationType != null;
	}

	public void setRelationType(RELATION_TYPE buddyRelationType) {
		this.relationType = buddyRelationType;
	}

	public RELATION_TYPE getRelationType() {
		return relationType;
	}

	public boolean isFriendOfRelationPure() {
		return relationType == RELATION_TYPE.FRIEND;
	}

	public boolean isOldStyleRelation() {
		return relationType == null;
	}

	public boolean isFriendOfRelation() {
		return relationType == RELATION_TYPE.FRIEND || relationType == RELATION_TYPE.BUDDY_AND_FRIEND;
	}

	@Override
	public String toString() {
		String perm;
		// With both lists filled the output reads "BUDDY:[...] FRIEND:[...]"; the raw fields below
		// print "null" when unset, as in "bob,null,BUDDY -> [...]".
		if (hasPermissionsInbound() && hasPermissionsOutbound()) {
			perm = RELATION_TYPE.BUDDY + ":" + getPermissionsOutbound().toString() + " " + RELATION_TYPE.FRIEND + ":"
					+ getPermissionsInbound().toString();
		} else if (hasPermissionsInbound()) {
			perm = getPermissionsInbound().toString();
		} else if (hasPermissionsOutbound()) {
			perm = getPermissionsOutbound().toString();
		} else {
			perm = "";
		}
		String relType = getRelationType() == null ? "relationType=null" : getRelationType().toString();
		return loginName + "," + alias + "," + relType + " -> " + perm;
	}

}
