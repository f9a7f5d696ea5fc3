/*
 * Holds one account's fixed data (login, alias, names, contact, locale, validity, OEM, picture)
 * together with an open list of PropertyPair account properties, and converts it to and from
 * XStream XML, CSV and PropertyCollection form. Several members are not XML elements: before
 * marshalling they are copied into the property list and after parsing they are moved back, so
 * toXml pairs with parse, and toPropertyCollection pairs with parsePropertyCollection. Properties
 * keyed accountAttribute/ store a serialized inner PropertyPair that the lookups parse. Other
 * properties such as ioAliasNames, ioAnalog, deviceInfo and Geofence/ entries feed parsed views
 * for I/O labels, analog scaling, device type and geofences. Most of these views are cached per
 * instance on first use, and only the attribute cache is ever cleared, by
 * setAccountAttributeValue.
 */
package net.fennetro.xbservice.account;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.gis.Geofence;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.PropertyPairConverter;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.PropConverter;
import net.fennetro.xbservice.UserTag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Value Object of an account.
 * 
 * <p>Marshalled to XML by XStream and to a PropertyCollection.</p>
 */
@XStreamAlias("ac")
public class AccountTO implements Serializable, Comparable<AccountTO> {
	
	/**
	 * Static slf4j logger named by the simple class name; getAccountAttributes and
	 * setAccountAttributeValue use it to warn when an embedded attribute value cannot be parsed or
	 * updated.
	 */
	private static Logger log = LoggerFactory.getLogger(AccountTO.class.getSimpleName()); 
	/**
	 * Java serialization compares this value on deserialization, so changing it makes previously
	 * serialized AccountTO streams fail to load.
	 */
	private static final long serialVersionUID = 8403089259144190629L;
	/**
	 * Class tag for PropertyCollection: parsePropertyCollection returns null for any collection
	 * whose clazz differs, and toPropertyCollection stamps every collection it builds with it.
	 */
	public static final String CLAZZNAME = "AccountTO";
	
	/**
	 * Parsed accountAttribute/ entries keyed by the embedded pair's key, built on the first
	 * getAccountAttribute call. Only setAccountAttributeValue sets it back to null, so changes
	 * made through setAccountProperty, addAccountProperty or removeAccountProperty stay invisible
	 * to getAccountAttribute until then.
	 */
	@XStreamOmitField private transient Map<String, PropertyPair> accountAttributesCached;
	/**
	 * Prefix set built once by getPoiAttribConfigListSyncPrefixes from the poiListAutoDetectPrefix
	 * property and never rebuilt; being transient it is skipped by Java serialization and, by
	 * XStream's default handling of transient fields, by the XML as well.
	 */
	private transient Set<String> poiAttribConfigListSyncPrefixSetCache;
	/**
	 * Not written as its own XML element; copyCoreMembersToAccountAttributesBeforeMarshalling
	 * carries it as the account property forcedPosition and
	 * moveCoreMembersFromAccountAttributesAfterUnmarshalling restores it.
	 */
	@XStreamOmitField private String forcedPosition;
	/**
	 * IoAliasNames parsed from the ioAliasNames property, filled once by the synchronized
	 * getIOAliasNameHash.
	 */
	@XStreamOmitField private transient IoAliasNames ioAliasNamesCached;
	/**
	 * Parsed ioAnalog CSV; it stays null while the property is absent, so each call then re-reads
	 * the property until it appears.
	 */
	@XStreamOmitField private transient Map<String, String> ioAnalogHash;
	/**
	 * Device type derived from the deviceInfo property by getDeviceEnum and kept afterwards,
	 * including the INVALID result; it is not transient, so Java serialization carries it while
	 * XStream omits it.
	 */
	@XStreamOmitField private DeviceEnum deviceEnumCached = null;
	
	/**
	 * Like forcedPosition, productName and forcedUsage reach XML only as account properties keyed
	 * productName and forcedUsage.
	 */
	@XStreamOmitField private String productName;
	@XStreamOmitField private String forcedUsage;
	
	@Deprecated public static final String KEY_ACTIVE = "active";

	/**
	 * Marshalled as act. The field itself defaults to false, but parsePropertyCollection sets true
	 * when the collection has no active key.
	 */
	@Deprecated
	@XStreamAlias("act")
	private boolean active;
	
	public static final transient String KEY_ACCOUNT_ATTRIBUTE = "accountAttribute";
	/**
	 * Keys of account properties that hold an account attribute start with this prefix; the lookup
	 * methods add it when the caller's id lacks it.
	 */
	public static final transient String KEY_ACCOUNT_ATTRIBUTE_PREFIX = KEY_ACCOUNT_ATTRIBUTE+"/";
	/**
	 * Besides forming KEY_ACCOUNT_PROPERTY_PREFIX, this string is the flag name
	 * toPropertyCollection sets to "true" on every exported non-attribute property.
	 */
	public static final transient String KEY_ACCOUNT_PROPERTY_PREFIX_BASE = "accountProperty";
	/**
	 * Attribute id whose value is a comma-separated list of user tag definitions, read through
	 * getAccountAttributeValue by getUserTag and getUserTagsNegatedConfigured.
	 */
	public static final transient String KEY_ACCOUNT_ATTRIBUTE_USERTAGS_POI_LIST_ITEMS = "userTagsPoiListItems";
	public static final transient String KEY_ACCOUNT_PROPERTY_PREFIX = KEY_ACCOUNT_PROPERTY_PREFIX_BASE+"/";
	/**
	 * Flag names set to true by appendCompanyProperty and appendGlobalProperty on the pairs they
	 * add.
	 */
	public static final String COMPANY_PROPERTY_FLAG = "CompanyProperty";
	public static final String GLOBAL_PROPERTY_FLAG = "GlobalProperty";
	
	/**
	 * One XStream instance shared by every AccountTO and every thread for toXml and parse; the
	 * static block below rebuilds it, and setXstream and main replace it for all callers.
	 */
	private static XStream xstream = new XStream();
	
	static
	{
		xstream = new XStream();

        // Lets parse skip XML elements that match no field instead of failing, so XML carrying
        // extra elements still loads.
        xstream.ignoreUnknownElements();
    	xstream.autodetectAnnotations(true);
    	// Registers the PropConverter and PropertyPairConverter at normal priority alongside
    	// XStream's built-in converters.
    	xstream.registerConverter(new PropConverter(), XStream.PRIORITY_NORMAL);
    	xstream.registerConverter(new PropertyPairConverter(), XStream.PRIORITY_NORMAL);
    	// Annotation auto-detection only takes effect once a class is marshalled, so the
    	// annotations are also processed up front; without this, parse would not know the ac root
    	// alias before the first toXml.
    	xstream.processAnnotations(AccountTO.class);
    	
    	// XStream only instantiates types that pass its permission checks; this admits the
    	// project's own and zenviVex classes when parsing.
    	xstream.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
	}
	
	/**
	 * Public per-instance set of attribute ids; each AccountTO builds its own mutable HashSet from
	 * the listed names.
	 */
	public final Set<String> ATTRIBID_TO_USE_DEFAULT = Stream.of("guid", "loginName", "alias", "firstName",
			"lastName", "permissionTemplateName").collect(Collectors.toCollection(HashSet::new));
	/**
	 * Private per-instance set naming the fixed member attributes; being a HashSet it keeps each
	 * name once.
	 */
	private final Set<String> ATTRIBID_ALL = Stream.of("guid", "loginName", "tagId", "active", "oemName",
			"permissionTemplateName", "firstName", "lastName", "alias", "email", "gender", "language", "gender",
			"timezone", "creationTs", "endDate", "phoneNumber", "maxMonthlySms").collect(Collectors.toCollection(HashSet::new));

	/**
	 * Written as the ln attribute of the ac element rather than as a child element.
	 */
	@XStreamAlias("ln")
	@XStreamAsAttribute
	private String loginName;
	@XStreamAlias("al")
	private String alias;
	@XStreamAlias("pw")
	private String password;
	/** TagId
	 * @link #KEY_TAGID
	 */
	@XStreamAlias("tagId")
	private String tagId;
	/** Stammdaten: Vorname der Kontaktperson
	 * @link #KEY_FIRSTNAME
	 */
	@XStreamAlias("fn")
	private String firstName;
	/**
	 * The sn alias annotates lastName even though it stands above the Javadoc comment, since
	 * annotations bind to the next declaration.
	 */
	@XStreamAlias("sn")
	/** Stammdaten: Nachname der Kontaktperson
	 * @link #KEY_LASTNAME
	 */
	private String lastName;
	/** Stammdaten: e-mail Adresse
	 * @link #KEY_EMAIL
	 */
	@XStreamAlias("e")
	private String email;
	/** Stammdaten: Geschlecht der Kontaktperson
	 * @link #KEY_GENDER
	 */
	@XStreamAlias("ge")
	private String gender;
	/** Stammdaten: Language (nl, en, de, ..)
	 * @link #KEY_LANGUAGE
	 */
	@XStreamAlias("la")
	private String language = "en";
	/** Stammdaten: Time zone
	 * @link #KEY_TIMEZONE
	 */
	@XStreamAlias("tz")
	private String timezone;
	/** timestamp of account creation
	 * @link #KEY_CREATIONTS
	 */
	@XStreamAlias("ts")
	private String creationTs;
	/**
	 * @link #KEY_HISTORY_COMMENT
	 */
	@XStreamOmitField
	private String historyComment;
	
	/**
	 * @link #KEY_INVOICE_START
	 */
	@XStreamOmitField
	private String invoiceStart;
	/**
	 * @link #KEY_INVOICE_END
	 */
	@XStreamOmitField
	private String invoiceEnd;
	/**
	 * @link #KEY_INVOICE_STATE
	 */
	@XStreamOmitField
	private String invoiceState;
	/**
	 * @link #KEY_INVOICE_COMMENT
	 */ 
	@XStreamOmitField
	private String invoiceComment;
	/**
	 * @link #KEY_USER_SINCE
	 */ 
	@XStreamOmitField
	private String userSince;
	/**
	 * Without an alias the guid is marshalled under its field name.
	 */
	private String guid;

	/**
	 * Allowed values for forcedUsage. VALUE_FORCED_USAGE_DISABLED is empty, and
	 * copyCoreMembersToAccountAttributesBeforeMarshalling skips empty values, so a disabled
	 * setting is not written as a property by that step.
	 */
	public static final transient String VALUE_FORCED_USAGE_ADDITIONAL = "additional";
	public static final transient String VALUE_FORCED_USAGE_EXACT = "exact";
	public static final transient String VALUE_FORCED_USAGE_EXCLUDE = "exclude";
	public static final transient String VALUE_FORCED_USAGE_DISABLED = "";

	@XStreamAlias("pt")
	private String pictureContentType = "";
	@XStreamAlias("pn")
	private String phoneNumber = "";
	/**
	 * XStream builds parsed objects without running a constructor (the class has none without
	 * arguments), so initializers like -1 here do not apply when the XML lacks the element and the
	 * field can be null; getMaxMonthlySms covers that case.
	 */
	@XStreamAlias("maxMonthlySms")
	private Integer maxMonthlySms = -1;
	
	@XStreamAlias("lnm")
	private String modifiedByLoginName;
	@XStreamImplicit
	private List<PropertyPair> accountProperties;
	@XStreamAlias("ed")
	private String endDate;

	/**
	 * Default template for constructed objects; getPermissionTemplateName maps a null to empty,
	 * and parsePropertyCollection keeps this default when the collection lacks the key.
	 */
	@XStreamAlias("ptl")
	private String permissionTemplateName = "nonPayingCustomer";
	/** @link #KEY_ONLINESTATUS */
	@XStreamAlias("st")
	private int onlineStatus = 0;
	
	/**
	 * The default refers to OEM_FENNETRO, a compile-time constant declared at the end of the
	 * class; getOemName also falls back to it for null.
	 */
	@XStreamAlias("oem")
	private String oemName = OEM_FENNETRO;

	@XStreamAlias("pi")
	private String pictureId = "";
	@XStreamAlias("ps")
	private String pictureSize = "";
	
	public int getMaxMonthlySms() {
		// -1 doubles as the value for a missing limit, so this getter cannot tell a null field
		// from an explicit -1; hasMaxMonthlySms tells them apart.
		if (this.maxMonthlySms == null) // JSON/XML conversion protection
			return -1;
		return this.maxMonthlySms.intValue();
	}

	/**
	 * Only constructor; every other field starts from its initializer, e.g. language "en" and
	 * onlineStatus 0.
	 */
	public AccountTO(String loginName, String alias) {
		this.loginName = loginName;
		this.alias = alias;
	}

	public boolean hasMaxMonthlySms() {
		// True for the -1 default as well; only a null left by XML or JSON conversion gives false.
		return this.maxMonthlySms != null;
	}
	
	public void setMaxMonthlySms(int maxMonthlySms) {
		this.maxMonthlySms = Integer.valueOf(maxMonthlySms);
	}
	
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	public static XStream getXstream() {
		return xstream;
	}
	public static void setXstream(XStream xstream) {
		// Swaps the shared instance used by toXml and parse for every AccountTO in the JVM.
		AccountTO.xstream = xstream;
	}

	/** Never null, "" if no PermissionTemplate is assigned */
	public String getPermissionTemplateName() {
		if (permissionTemplateName == null)
			return "";
		return permissionTemplateName;
	}
	
	public void setPermissionTemplateName(String permissionTemplateName) {
		this.permissionTemplateName = permissionTemplateName;
	}
	
	public String getAlias() {
		if (alias == null) return "";  // JSON/XML conversion protection
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLoginName() {
		if (loginName == null) return ""; // JSON/XML conversion protection
		return loginName;
	}

	public String getLoginAliasName() {
		// Joins the null-safe login name and alias with one space, e.g. login u1 and alias Truck 7
		// give "u1 Truck 7"; a missing alias leaves a trailing space.
		return getLoginName() + " " + getAlias();
	}
	
	/** Login name and alias, plus first and last name if not already contained in the alias
	 */
	public String getNiceNameMax() {
		// Presence is a plain substring test on the alias. Example: alias "Anna Berg", first name
		// Anna, last name Meyer: firstExists is true and lastExists false, so the result is login,
		// alias and Meyer. A short first name such as Al also counts as present in an alias like
		// Alpha. Unset names are appended as empty strings between spaces.
		String buf = getAlias();
		boolean firstExists = hasFirstName() && buf.contains(getFirstNameNotNull());
		boolean lastExists = hasLastName() && buf.contains(getLastNameNotNull());
		if (firstExists && lastExists)
			return this.getLoginAliasName();
		if (firstExists)
			return this.getLoginName() + " " + this.getAlias() + " " + this.getLastNameNotNull();
		if (lastExists)
			return this.getLoginName() + " " + this.getAlias() + " " + this.getFirstNameNotNull();
		return this.getLoginName() + " " + this.getAlias() + " " + this.getFirstNameNotNull() + " " + this.getLastNameNotNull();
	}

	/** Alias, login name, first and last name
	 */
	public String getNiceName() {
		// Format is alias (login) first last, e.g. "Truck 7 (u1) Anna Meyer"; unset names still
		// leave their separating spaces.
		return this.getAlias() + " (" + this.getLoginName()+ ") " + this.getFirstNameNotNull() + " " + this.getLastNameNotNull();
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/** getNiceName() followed by the phone number */
	public String getHumanReadableLabel() {
		// Also serves as toString and as the result of getValue for an empty attribute id.
		return getNiceName() + " " + getPhoneNumber();
	}

	public String getValue(String attribId, String defaultValue) {
		// An empty or null id yields the label and the password key always yields an empty string;
		// all other ids are resolved by FennetroConstants.getValueByReflection with the given
		// default.
		if (attribId == null || attribId.length() == 0)
			return getHumanReadableLabel();
		if (attribId.equals(KEY_PASSWORD))
			return "";
		return FennetroConstants.getValueByReflection(this, attribId, defaultValue);
	}

	public String getTagId() {
		if (tagId == null) return ""; // JSON/XML conversion protection
		return tagId;
	}
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
	public String getPassword() {
		if (this.password == null) return ""; // JSON/XML conversion protection
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/** @see KEY_ACTIVE */
	public boolean isActive() {
		// Only the flag; isAllowedForUsage also checks the end date.
		return active;
	}

	/** Nur true wenn Account aktiv ist & Enddatum nicht überschritten ist
	 * @link #KEY_ACTIVE
	 */
	public boolean isAllowedForUsage() {
		return isActive() && !isExpired();
	}
	/** @see KEY_ACTIVE */
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isOnline() {
		// Only status 1 counts as online; the default 0 and any other value count as offline.
		return this.onlineStatus == 1;
	}

	//
	// XML
	//
	
	public static XStream getXStream() {
		// Same shared instance as getXstream.
		return xstream;
	}

	@Override
	public String toString() {
		return getHumanReadableLabel();
	}
	
	public byte[] toXml() {
		// Marshals into an in-memory buffer through toXml(OutputStream, String), so it has the
		// same side effect on accountProperties.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		toXml(out, "alias,loginName");
		return out.toByteArray();
	}
	public String toXmlStr() {
		// Bytes from toXml() decoded through FennetroConstants.toUtf8String.
		return FennetroConstants.toUtf8String(toXml());
	}
	public void toXml(OutputStream out, String user) {
		// Side effect: appends the non-empty core members to this object's accountProperties, and
		// replaces earlier copies on each call; parse() moves them back out.
		copyCoreMembersToAccountAttributesBeforeMarshalling();
		
		xstream.toXML(this, out);
	}
	public static AccountTO parse(String xml) {
		// The cast fails with ClassCastException when the root element maps to another type. The
		// move step is what fills historyComment, the invoice fields, productName, forcedUsage and
		// forcedPosition; without it they stay null and remain as entries in the property list.
		AccountTO ac = (AccountTO)xstream.fromXML(xml);
		ac.moveCoreMembersFromAccountAttributesAfterUnmarshalling(null);
		return ac;
	}

	/** Sort by alias, then by login name
	 * @param sorterField
	 */
	public static void sort(List<AccountTO> list0, final String sorterField) {
		// A null list or null sorterField leaves the list untouched; otherwise it is sorted in
		// place by alias, then login name, and Collections.sort keeps the relative order of equal
		// elements.
		if (list0 == null || sorterField == null) return;
		Collections.sort(list0, new Comparator<AccountTO>()  {
			public int compare(AccountTO o1, AccountTO o2) {
					return o1.compareTo(o2, sorterField);
			}
		});
	}
	
	/** Order by alias
	 * If same alias use login name
	 * @param obj
	 * @return
	 */
	public int compareTo(AccountTO obj) {
		return compareTo(obj, "");
	}
	public int compareTo(AccountTO obj, String sorterField) {
		// Null aliases and login names compare as empty strings and so sort first;
		// String.compareTo is case-sensitive, so alias "B" (code 66) sorts before "a" (code 97).
		int ret = getAlias().compareTo(obj.getAlias());
		if (ret == 0) {
			return getLoginName().compareTo(obj.getLoginName());
		}
		else {
			return ret;
		}
	}

	public String getFirstName() {
		return firstName;
	}
	public boolean hasFirstName() {
		// True only for a non-empty first name; getNiceNameMax checks this before searching the
		// alias.
		return (firstName != null && firstName.length() > 0);
	}
	public String getFirstNameNotNull() {
		if (firstName == null) return ""; // JSON/XML conversion protection
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public boolean hasLastName() {
		return (lastName != null && lastName.length() > 0);
	}
	public String getLastNameNotNull() {
		if (lastName == null) return ""; // JSON/XML conversion protection
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getLanguage() {
		return language;
	}
	public String getLanguage(String defaultVal) {
		// Null or empty language returns the caller's default; the no-argument getter returns the
		// raw field, which is "en" for constructed objects but can be null after parsing.
		if (null==language || language.length()==0) return defaultVal;
		return language;
	}
	
	public Locale getLocale() {
		String language = getLanguage();
		// Any Throwable thrown by FennetroConstants.toLocale is printed to standard error and
		// answered with Locale.ENGLISH.
		try {
			return FennetroConstants.toLocale(language);
		}
		catch (Throwable throwable) {
			throwable.printStackTrace();
			return Locale.ENGLISH;
		}
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	public boolean hasTimezone() {
		// Null and empty both count as no time zone.
		return (this.getTimezone() != null && this.getTimezone().length() > 0);
	}
	public String getTimezone() {
		return timezone;
	}
	public String getTimezone(String defaultValue) {
		if (timezone==null || timezone.length() == 0) return defaultValue;
		return timezone;
	}
	public TimeZone getTimezoneObj() {
		// An unset zone falls back to the id GMT; TimeZone.getTimeZone also returns GMT for ids it
		// does not recognise, so a misspelt zone becomes GMT too.
		return TimeZone.getTimeZone(getTimezone("GMT"));
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	public String getCreationTs() {
		return creationTs;
	}
	
	public void setCreationTs(String creationTs) {
		this.creationTs = creationTs;
	}
	
	public String getHistoryComment() {
		return this.historyComment;
	}
	public void setHistoryComment(String historyComment) {
		this.historyComment = historyComment;
	}
	
	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getInvoiceStart() {
		return this.invoiceStart;
	}
	
	public void setInvoiceStart(String invoiceStart) {
		this.invoiceStart = invoiceStart;
	}
	
	public String getInvoiceEnd() {
		return this.invoiceEnd;
	}
	
	public void setInvoiceEnd(String invoiceEnd) {
		this.invoiceEnd = invoiceEnd;
	}
	
	public String getInvoiceState() {
		return this.invoiceState;
	}
	
	public void setInvoiceState(String invoiceState) {
		this.invoiceState = invoiceState;
	}

	public String getInvoiceComment() {
		return this.invoiceComment;
	}
	
	public void setInvoiceComment(String invoiceComment) {
		this.invoiceComment = invoiceComment;
	}
	
	/**
	 * @link #KEY_PRODUCT_NAME
	 */
	public String getProductName() {
		return this.productName;
	}

	/**
	 * @link #KEY_PRODUCT_NAME
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * @link #KEY_FORCED_USAGE
	 */
	public String getForcedUsage(String defaultValue) {
		// Distinguishes unset (null) from set: an empty string counts as set here and is returned
		// instead of the default, while getForcedUsage() maps null to empty.
		if (!hasForcedUsage())
			return defaultValue;
		return forcedUsage;
	}
	public boolean hasForcedUsage() {
		return forcedUsage != null;
	}
	public String getForcedUsage() {
		if (this.forcedUsage == null) return ""; // JSON/XML conversion protection
		return forcedUsage;
	}
	
	/**
	 * @link #KEY_FORCED_USAGE
	 * @param forcedUsage one of constants VALUE_FORCED_USAGE_xxx
	 */
	public void setForcedUsage(String forcedUsage) {
		this.forcedUsage = forcedUsage;
	}
	
	/**
	 * @link #KEY_FORCED_POSITION
	 */
	public String getForcedPosition() {
		return forcedPosition;
	}

	/**
	 * @link #KEY_FORCED_POSITION
	 */
	public void setForcedPosition(String position) {
		this.forcedPosition = position;
	}
	
	public String getUserSince() {
		return userSince;
	}
	public void setUserSince(String userSince) {
		this.userSince = userSince;
	}

	/** True if the end date is set and lies in the past */
	public boolean isExpired() {
		// Only a non-empty end date that IsoDateParser turns into a Date can expire the account;
		// empty or unparsable values never do. The comparison is strict, so an end time equal to
		// the current millisecond is not yet expired, while one a millisecond earlier is.
		String endStr = this.getEndDate();
		if (endStr != null && endStr.length() > 0) {
			Date endDate = IsoDateParser.getDate(endStr);
			if (endDate != null) {
				if (new Date().getTime() > endDate.getTime())
					return true;
			}
		}
		return false;
	}

	public String getPictureId() {
		return pictureId;
	}
	public void setPictureId(String pictureId) {
		this.pictureId = pictureId;
	}
	public String getPictureContentType() {
		return pictureContentType;
	}
	public void setPictureContentType(String pictureContentType) {
		this.pictureContentType = pictureContentType;
	}
	public String getPictureSize() {
		return pictureSize;
	}
	public void setPictureSize(String pictureSize) {
		this.pictureSize = pictureSize;
	}

	/** @see KEY_ONLINESTATUS  */
	public int getOnlineStatus() {
		return onlineStatus;
	}
	/** @see KEY_ONLINESTATUS  */
	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getModifiedByLoginName() {
		return modifiedByLoginName;
	}
	public boolean hasModifiedByLoginName() {
		return (this.modifiedByLoginName != null && this.modifiedByLoginName.length() > 0);
	}

	public void setModifiedByLoginName(String modifiedByLoginName) {
		this.modifiedByLoginName = modifiedByLoginName;
	}

	public List<PropertyPair> getAccountProperties() {
		// Created lazily, and the live list is returned, so callers that add or remove entries
		// change this account directly.
		if (accountProperties == null) {
			accountProperties = new ArrayList();
		}
		return accountProperties;
	}
	
    /**
     * Appends the non-empty core members as account properties before marshalling.
     * They are moved back into the members after parsing.
     */
    private void copyCoreMembersToAccountAttributesBeforeMarshalling()
    {
    	// Each present member goes through setAccountProperty, which first removes every pair with
    	// that key and then appends, so repeated marshalling leaves one copy per key at the end of
    	// the list. Null or empty members are not written.
    	if (accountProperties == null)
    		accountProperties = new ArrayList();
		if (this.getHistoryComment() != null && this.getHistoryComment().length() > 0)
			setAccountProperty(AccountTO.KEY_HISTORY_COMMENT, getHistoryComment());
		if (this.getInvoiceStart() != null && this.getInvoiceStart().length() > 0)
			setAccountProperty(AccountTO.KEY_INVOICE_START, getInvoiceStart());
		if (this.getInvoiceEnd() != null && this.getInvoiceEnd().length() > 0)
			setAccountProperty(AccountTO.KEY_INVOICE_END, getInvoiceEnd());
		if (this.getInvoiceState() != null && this.getInvoiceState().length() > 0)
			setAccountProperty(AccountTO.KEY_INVOICE_STATE, getInvoiceState());
		if (this.getInvoiceComment() != null && this.getInvoiceComment().length() > 0)
			setAccountProperty(AccountTO.KEY_INVOICE_COMMENT, getInvoiceComment());
		if (this.getProductName() != null && this.getProductName().length() > 0)
			setAccountProperty(AccountTO.KEY_PRODUCT_NAME, getProductName());
		if (this.getForcedUsage() != null && this.getForcedUsage().length() > 0)
			setAccountProperty(AccountTO.KEY_FORCED_USAGE, getForcedUsage());
		if (this.getForcedPosition() != null && this.getForcedPosition().length() > 0)
			setAccountProperty("forcedPosition", getForcedPosition());
    }
    /**
     * Sets the core members from the given pairs, or from the account properties if props is null.
     * In the latter case the core entries are removed from the account properties.
     */
    private void moveCoreMembersFromAccountAttributesAfterUnmarshalling(PropertyPair[] props)
    {
    	// With props given (from parsePropertyCollection) the pairs are only read and
    	// accountProperties is left as it is; with null the live list is scanned and rebuilt
    	// without the core keys.
    	List<PropertyPair> list;
    	List<PropertyPair> mover = null;
    	if (props != null) {
    		list = Arrays.asList(props);
    	} else {
    		list = getAccountProperties();
    		mover = new ArrayList<PropertyPair>();
    	}
    	
    	// A core key that appears more than once sets its member from the last occurrence.
    	for (PropertyPair pair : list) {
    		String key = pair.getKey();
			if (AccountTO.KEY_HISTORY_COMMENT.equals(key)) this.setHistoryComment(pair.getValue((String)null));
			else if (AccountTO.KEY_INVOICE_START.equals(key)) this.setInvoiceStart(pair.getValue((String)null));
			else if (AccountTO.KEY_INVOICE_END.equals(key)) this.setInvoiceEnd(pair.getValue((String)null));
			else if (AccountTO.KEY_INVOICE_STATE.equals(key)) this.setInvoiceState(pair.getValue((String)null));
			else if (AccountTO.KEY_INVOICE_COMMENT.equals(key)) this.setInvoiceComment(pair.getValue((String)null));
			else if (AccountTO.KEY_PRODUCT_NAME.equals(key)) this.setProductName(pair.getValue((String)null));
			else if (AccountTO.KEY_FORCED_USAGE.equals(key)) this.setForcedUsage(pair.getValue((String)null));
			else if ("forcedPosition".equals(key)) this.setForcedPosition(pair.getValue((String)null));
			else if (mover != null) mover.add(pair);
		}
    	// The rebuilt list is a new object, so a reference obtained earlier from
    	// getAccountProperties no longer reflects this account.
    	if (mover != null) this.accountProperties = mover;
    }

	public boolean hasAccountProperty(String key) {
		// Exact, case-sensitive key match; a null or empty key is never found.
		if (accountProperties == null || key == null || key.length() == 0)
			return false;
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			if (excom.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	public List<PropertyPair> getAccountPropertiesStartsWith(String keyStart) {
		// Returns a new list, but its elements are the account's own PropertyPair objects, so
		// changing their values changes the account. Without a list or with a null or empty prefix
		// the result is an empty list.
		if (accountProperties == null || keyStart == null || keyStart.length() == 0) return new ArrayList();
		List<PropertyPair> out = new ArrayList<PropertyPair>();
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			if (excom.getKey().startsWith(keyStart))
				out.add(excom);
		}
		return out;
	}

	/**
	 * Helper
	 * @param keyEnd Suffix the keys must end with
	 * @return
	 */
	public List<PropertyPair> getAccountPropertiesEndsWith(String keyEnd) {
		// Same contract as getAccountPropertiesStartsWith, matching the end of the key instead.
		if (accountProperties == null || keyEnd == null || keyEnd.length() == 0) return new ArrayList();
		List<PropertyPair> out = new ArrayList<PropertyPair>();
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			if (excom.getKey().endsWith(keyEnd))
				out.add(excom);
		}
		return out;
	}
	
	/**
	 * Helper
	 * @param keyStart Prefix the keys must start with
	 * @param keyEnd Suffix the keys must end with
	 * @return
	 */
	public List<PropertyPair> getAccountPropertiesStartsEndsWith(String keyStart, String keyEnd) {
		// A null keyEnd becomes empty, which every key ends with, so only the prefix then matters.
		// Example: keyStart OEM/ and keyEnd /from match the key OEM/x/from but not OEM/x/name.
		if (accountProperties == null || keyStart == null || keyStart.length() == 0) return new ArrayList();
		if (keyEnd == null) keyEnd = "";
		List<PropertyPair> out = new ArrayList<PropertyPair>();
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			String key = excom.getKey();
			if (key.startsWith(keyStart) && key.endsWith(keyEnd))
				out.add(excom);
		}
		return out;
	}
	
	/**
	* @param keyStart Prefix the key must start with
	* @param keyEnd Suffix the key must end with
	 */
	public String getAccountPropertyValueStartsEndsWith(String keyStart, String keyEnd, String defaultVal) {
		// Returns the value of the first matching pair in list order, passing defaultVal to
		// getValue as well; a missing list or an empty prefix gives the default.
		if (accountProperties == null || keyStart == null || keyStart.length() == 0)
			return defaultVal;
			
		if (keyEnd == null) keyEnd = "";

		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			String key = excom.getKey();
			if (key.startsWith(keyStart) && key.endsWith(keyEnd))
				return excom.getValue(defaultVal);
		}
		return defaultVal;
	}
	
	/** Returns the parsed values of the accountProperties prefixed by <code>accountAttribute/</code>
	 * @return
	 */
	public Map<String, PropertyPair> getAccountAttributes() {
		// Each value holds a serialized PropertyPair, parsed with PropertyPair.parse and stored
		// under the embedded pair's key rather than the outer property key. Parse failures are
		// logged and skipped, a null result is logged only when the value was non-empty, and when
		// two embedded keys are equal the later property wins.
		List<PropertyPair> list = getAccountPropertiesStartsWith(KEY_ACCOUNT_ATTRIBUTE_PREFIX);
		Map<String, PropertyPair> ret = new HashMap(list.size()+1);
		Iterator<PropertyPair> it = list.iterator();
		while (it.hasNext()) {
			PropertyPair map = it.next();
			PropertyPair res = null;
			try {
				res = PropertyPair.parse(map.getValue());
			}
			catch (Throwable ex) {
				log.warn("Ignoring parseCsv with error " + ex.toString() + ": " + map);
				continue;
			}
			
			if (res == null) {
				if (map.getValue() != null && map.getValue().length() > 0)
					log.warn("parseCsv returned null for " + map);
			} else {
				ret.put(res.getKey(), res);
			}
		}
		return ret;
	}

	public Map<String, PropertyPair> getAccountAttributesRaw() {
		// Unlike getAccountAttributes nothing is parsed: the outer property keys map to the stored
		// pairs as they are, and a repeated key keeps the last one.
		List<PropertyPair> list = getAccountPropertiesStartsWith(KEY_ACCOUNT_ATTRIBUTE_PREFIX);
		Map<String, PropertyPair> ret = new HashMap(list.size()+1);
		Iterator<PropertyPair> it = list.iterator();
		while (it.hasNext()) {
			PropertyPair map = it.next();
			ret.put(map.getKey(), map);
		}
		return ret;
	}

	public PropertyPair getAccountAttribute(String attribId) {
		if (attribId == null) 
			return null;
		
		// The cache is built on the first call and reused, so attributes added later by
		// setAccountProperty or addAccountProperty are not seen until setAccountAttributeValue
		// clears it.
		if (accountAttributesCached == null)
			accountAttributesCached = getAccountAttributes();
		
		// Ids without the prefix get it, e.g. speedLimit becomes accountAttribute/speedLimit;
		// prefixed ids are used unchanged.
		if (attribId.startsWith(KEY_ACCOUNT_ATTRIBUTE_PREFIX) == false) {
			attribId = KEY_ACCOUNT_ATTRIBUTE_PREFIX + attribId;
		}
		return accountAttributesCached.get(attribId);
	}
	
	/**
	 * attribId may start with "accountAttribute/" or not. The former will be added before looking up
	 */
	public List<PropertyPair> getAccountAttributesStartingWith(String attribId0) {
		// Parses the attributes afresh on each call instead of using the cache, and matches the
		// prefix against the embedded keys.
		List<PropertyPair> ret = new ArrayList<PropertyPair>();
		Map<String, PropertyPair> map = getAccountAttributes();
		if (attribId0.startsWith(KEY_ACCOUNT_ATTRIBUTE_PREFIX) == false) {
			attribId0 = KEY_ACCOUNT_ATTRIBUTE_PREFIX + attribId0;
		}
		Iterator<PropertyPair> it = map.values().iterator();
		while (it.hasNext()) {
			PropertyPair pp  = it.next();
			if (pp.getKey().startsWith(attribId0))
				ret.add(pp);
		}
		return ret;
	}
	
	/** Looks up the value of an account attribute, the prefix <code>accountAttribute/</code> is optional
	 * @param attribId
	 * @return
	 */
	public String getAccountAttributeValue(String attribId, String defaultVal) {
		// The pair's own value is returned, which may be null even when the attribute exists.
		if (attribId == null)
			return defaultVal;
		PropertyPair pair = getAccountAttribute(attribId);
		if (pair == null)
			return defaultVal;
		return pair.getValue();
	}

	/** Set a new acccountProperty.attribId value which must be of an accountAttribute */
	public PropertyPair setAccountAttributeValue(String attribId, String value) {
		if (attribId == null) 
			return null;
		if (attribId.startsWith(KEY_ACCOUNT_ATTRIBUTE_PREFIX) == false) {
			attribId = KEY_ACCOUNT_ATTRIBUTE_PREFIX + attribId;
		}
		PropertyPair pair = getAccountProperty(attribId);
		// Cleared before either branch so the next getAccountAttribute reparses all attributes,
		// including the updated one.
		accountAttributesCached = null;

		if (pair != null)
		{
			// Replace the value of the existing property
			try {
				String properyPairStr = pair.getValue();

				// Modify the embedded value and write it back in the original format
				PropertyPair valuePair = PropertyPair.parse(properyPairStr);
				valuePair.setValue(value);

				// The stored text keeps its format: JSON is rewritten as JSON, XML as XML and
				// anything else as CSV.
				if (FennetroConstants.isJson(properyPairStr))
					pair.setValue(valuePair.toJson());
				else if (FennetroConstants.isXml(properyPairStr))
					pair.setValue(valuePair.toXmlStr());
				else
					pair.setValue(valuePair.toCSV());
				return pair;
			}
			catch (Throwable ex) {
				// On any failure while parsing or writing, the method continues to the create
				// branch below.
				log.warn("Failed to update account property " + attribId + ":" + ex.getMessage() + ". Creating new property instead");
			}
		}
		// Not found, just create a new property
		PropertyPair propertyPair = new PropertyPair(attribId, value);
		PropertyPair pair2 = new PropertyPair(attribId, propertyPair.toXmlStr());
		addAccountProperty(pair2);
		return pair2;
	}

	public boolean hasAccountAttribute(String attribId0) {
		// An attribute whose embedded value is null counts as absent.
		if (getAccountAttributeValue(attribId0, null) == null)
			return false;
		return true;
	}
	
	public boolean getAccountAttributeValue(String attribId, boolean defaultBool) {
		// The three typed overloads fetch the raw value with a null default and leave the
		// conversion, and the fallback to the given default, to FennetroConstants.
		return FennetroConstants.toBooleanRelaxed(getAccountAttributeValue(attribId, null), defaultBool);
	}
	
	public int getAccountAttributeValue(String attribId, int defaultInt) {
		return FennetroConstants.toInteger(getAccountAttributeValue(attribId, null), defaultInt);
	}
	
	public double getAccountAttributeValue(String attribId, double defaultDouble) {
		return FennetroConstants.toDouble(getAccountAttributeValue(attribId, null), defaultDouble);
	}

	public void setAccountProperties(List<PropertyPair> accountProperties) {
		this.accountProperties = accountProperties;
	}
	
	/**
	 * Replaces all account properties with the given key
	 * @param key
	 * @param value
	 * @return The created new property pair
	 */
	public PropertyPair setAccountProperty(String key, String value) {
    	// The new pair always goes to the end of the list. A null or empty key skips the removal
    	// step, since removeAccountProperty returns early, but the pair is still appended.
    	PropertyPair pp = new PropertyPair(key, value);
    	removeAccountProperty(key);
    	addAccountProperty(pp);
    	return pp;
    }

	public void removeAccountProperty(String key) {
		if (key == null || key.length() == 0 || accountProperties == null) return;
		
		// The key is the receiver of equals, so pairs with a null key are kept rather than causing
		// an exception.
		accountProperties.removeIf(pp -> key.equals(pp.getKey()));
	}
	
	public void addAccountProperty(PropertyPair prop) {
    	if (accountProperties == null)
    		accountProperties = new ArrayList<>();
    	// Duplicates are allowed; the single-key lookups return the first pair with a given key.
    	accountProperties.add(prop);
    }

	public PropertyPair addAccountProperty(String key, String value) {
    	// Unlike the PropertyPair overload, a null or empty key is refused and null returned.
    	if (key == null || key.length() == 0) return null;
    	PropertyPair pp = new PropertyPair(key, value);
    	addAccountProperty(pp);
    	return pp;
    }

	public Set<String> getPoiAttribConfigListSyncPrefixes() {
    	if (poiAttribConfigListSyncPrefixSetCache == null) {
    		// Built once from the poiListAutoDetectPrefix property, read as empty when absent;
    		// later changes to that property are not picked up.
    		poiAttribConfigListSyncPrefixSetCache = getPoiAttribConfigListSyncPrefixes( getAccountPropertyValue("poiListAutoDetectPrefix", "") );
    		
    	}
		return poiAttribConfigListSyncPrefixSetCache;
	}
	
	public static Set<String> getPoiAttribConfigListSyncPrefixes(String csv) {
		// Entries are split on commas without trimming. Example: a_,b_ gives a_, b_ and listsync_;
		// an empty csv gives an empty entry plus listsync_, because splitting an empty string
		// yields one empty element.
		String[] arr = csv.split(",");
		Set<String> set = new HashSet<String>();
		for (String ar : arr) {
			set.add(ar);
		}
    	set.add("listsync_"); // always accepted as prefix
		return set;
	}
	
	public boolean isPoiAttribConfigListSyncRef(String listRef) {
		if (listRef == null || listRef.length() == 0) return false;
		Set prefixes = getPoiAttribConfigListSyncPrefixes();
		Iterator it = prefixes.iterator();
		while (it.hasNext()) {
			String prefix = (String)it.next();
			// Empty prefixes are skipped, otherwise the empty entry produced by an empty
			// configuration would match every reference. Example: listsync_trucks matches the
			// built-in prefix listsync_.
			if (prefix != null && prefix.length() != 0 && listRef.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public String getAccountPropertyValue(String key, String defaultVal) {
		// First exact key match in list order; its value is returned even when null, and the
		// default only when no pair has the key.
		if (accountProperties == null || key == null)
			return defaultVal;
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			if (key.equals(excom.getKey())) {
				return excom.getValue();
			}
		}
		return defaultVal;
	}

	public PropertyPair getAccountProperty(String key) {
		// Returns the account's own pair, so setting its value changes the account.
		if (accountProperties == null || key == null)
			return null;
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			if (key.equals(excom.getKey())) {
				return excom;
			}
		}
		return null;
	}

	public String getFirstAccountPropertyStartingWith(String keyPrefix) {
		if (keyPrefix == null)
			return null;
		if (this.accountProperties == null || keyPrefix == null)
			return null;
		Iterator<PropertyPair> it = accountProperties.iterator();
		while (it.hasNext()) {
			PropertyPair excom = it.next();
			// Returns the matching key, not its value.
			if (excom.getKey().startsWith(keyPrefix)) {
				return excom.getKey();
			}
		}
		return null;
	}

	/**
	 * From CSV account property 'ioAliasNames'
	 * @return
	 */
	public IoAliasNames getIoAliasNames() {
		// Parsed anew on each call, with an empty string when the property is absent, whereas
		// getIOAliasNameHash caches its result and passes null when absent.
		return IoAliasNames.fromCsv(getAccountPropertyValue("ioAliasNames", ""));
	}
	
	public void appendCompanyProperty(String pair, String value) 
	{
		// The first parameter is used as the key. The pair is appended without removing existing
		// pairs of that key, so getAccountPropertyValue keeps returning an older value if one
		// exists.
		PropertyPair companyProperty = new PropertyPair(pair, value);
		companyProperty.addFlag(COMPANY_PROPERTY_FLAG, true);
		addAccountProperty(companyProperty);
	}
	public void appendGlobalProperty(String pair, String value) 
	{
		PropertyPair globalProperty = new PropertyPair(pair, value);
		globalProperty.addFlag(GLOBAL_PROPERTY_FLAG, true);
		addAccountProperty(globalProperty);
	}

	public synchronized IoAliasNames getIOAliasNameHash() {
		// Synchronized on this account so concurrent first calls build one cached instance; it is
		// never refreshed after that.
		if (ioAliasNamesCached == null) {
			ioAliasNamesCached = IoAliasNames.fromCsv(getAccountPropertyValue("ioAliasNames", null));
		}
		return ioAliasNamesCached;
	}
	
	public String getIOAliasName(String identifier, boolean labelOnVise, String defaultVal) {
		IoAliasNames names = getIOAliasNameHash();
		// The lookup key is the identifier plus .labelOn or .labelOff; e.g. getInputAliasName(2,
		// true, d) looks up in2.labelOn and getOutputAliasName(1, false, d) looks up
		// out1.labelOff.
		if (labelOnVise) {
			return names.getIoAliasValue( identifier + ".labelOn", defaultVal);
		}
		else {
			return names.getIoAliasValue( identifier + ".labelOff", defaultVal);
		}
	}
	
	public String getInputAliasName(int inputIndex, boolean labelOnVise, String defaultVal) {
		return getIOAliasName("in" + inputIndex, labelOnVise, defaultVal);
	}

	public String getOutputAliasName(int outputIndex, boolean labelOnVise, String defaultVal) {
		return getIOAliasName("out" + outputIndex, labelOnVise, defaultVal);
	}
	
	/** Parsed CSV account property 'ioAnalog', an empty map (not cached) if not configured */
	public synchronized Map<String, String> getIOAnalogHash() {
		// Synchronized like getIOAliasNameHash; once cached, the same map object is returned to
		// every caller, so changes a caller makes to it affect later lookups.
		if (ioAnalogHash == null) {
			String csv = this.getAccountPropertyValue("ioAnalog", null);
			if (csv != null) {
				ioAnalogHash = StringPairTokenizer.CSVToMap(csv);
				return ioAnalogHash;
			}
			return new TreeMap<String, String>();
		}
		return ioAnalogHash;
	}
	
	/**
	 * 
	 * @param input only 1, 2 and 5 are allowed
	 * @param data If given, the record must contain the input value "inAnalog" + input
	 * @return
	 */
	public boolean isInputAnalog(int input, GpsData data) {
		// Only inputs 1, 2 and 5 can be analog. An input qualifies when the ioAnalog configuration
		// has a .a factor under the key GpsData.analogInputNumberToKey gives for it; with a
		// record, the record must also carry the info inAnalog plus the input number, e.g.
		// inAnalog2 for input 2.
		if (input != 1 && input != 2 && input != 5) {
			return false;
		}
		
		String index = GpsData.analogInputNumberToKey(input);
		if (index == null || index.length() == 0) {
			return false;
		}
		String m = getIOAnalogHash().get(index + ".a");
		boolean isInputAnalog = false;
		if (m != null) {
			isInputAnalog = true;
		}
		if (!isInputAnalog) { // no factor configured for this input
			return false;
		}
		if (data != null) {
			String info = data.getInfo("inAnalog" + input, (String)null);
			isInputAnalog = (info != null);
		}
		return isInputAnalog;
	}
	
	public String getIOAnalogText(int ain) {
		String index = GpsData.analogInputNumberToKey(ain);
		
		// Without a .label entry the key itself serves as the text.
		String m = getIOAnalogHash().get(index + ".label");
		if (m == null) {
			return index; // no label configured
		}
		else {
			return m;
		}
	}

	public String getIOAnalogUnit(int ain) {
		String index = GpsData.analogInputNumberToKey(ain);
		// Without a .unit entry the unit defaults to V.
		String m = getIOAnalogHash().get(index + ".unit");
		if (m == null) {
			return "V"; // default
		}
		else {
			return m;
		}
	}
	
	public double getIOAnalogA(int ain) {
		String index = GpsData.analogInputNumberToKey(ain);
		String m = getIOAnalogHash().get(index + ".a");
		// A missing factor a defaults to 1.0 and, in getIOAnalogB, a missing offset b to 0.0, so
		// with neither configured the computed result equals the raw voltage.
		if (m == null) {
			return 1.0E0;
		}
		else {
			return FennetroConstants.toDouble(m, 1.0E0, 6);
		}
	}

	public double getIOAnalogB(int ain) {
		String index = GpsData.analogInputNumberToKey(ain);
		String m = getIOAnalogHash().get(index + ".b");
		if (m == null) {
			return 0.0E0;
		}
		else {
			return FennetroConstants.toDouble(m, 0.0E0, 6);
		}
	}
	
	public int getIOAnalogDecimalDigits(int ain) {
		String index = GpsData.analogInputNumberToKey(ain);
		String decimals = ".decimalDigits";
		// A missing digit count gives 0, which getIOAnalogComputedResultRoundedStr renders as a
		// whole number.
		String m = getIOAnalogHash().get(index + decimals);
		if (m == null) {
			return 0; // default
		}
		else {
			return FennetroConstants.toInteger(m, 0);
		}
	}
	
	/**
	 * Find the voltage from GpsData and apply the calculation a * voltage + b configured for the account
	 * @param ain
	 * @return Number or defaultValue if no voltage is available.
	 */
	public Double getIOAnalogComputedResult(int ain, GpsData gpsData, Double defaultValue) {
		// Computes a * voltage + b. Example: a 0.5, b 2 and an input voltage of 12 give 8.0. A
		// null record or a record without that input's voltage yields defaultValue.
		if (gpsData != null) {
			double a = getIOAnalogA(ain);
			double b = getIOAnalogB(ain);
			Double volt = gpsData.getInputVoltage(ain);
			if (volt != null) {
				return Double.valueOf(a * volt + b);
			}
		}
		return defaultValue;
	}
	
	public Double getIOAnalogComputedResultRounded(int ain, Double defaultValue, GpsData gpsData) {
		// The argument order differs from getIOAnalogComputedResult. A non-null defaultValue comes
		// back from that call when no voltage is available and is then rounded like a measured
		// value.
		Double out = getIOAnalogComputedResult(ain, gpsData, defaultValue);
		if (out == null) {
			return defaultValue;
		}
		else {
			return Double.valueOf( FennetroConstants.round(out.doubleValue(), getIOAnalogDecimalDigits(ain)) );
		}
	}
	
	/** Rounded to the configured decimal digits
	 */
	public String getIOAnalogComputedResultRoundedStr(int ain, String defaultValue, GpsData gpsData)
	{
		// Passes null as the numeric default so a missing voltage returns defaultValue as it is.
		// With 0 or fewer digits the value is rounded to a whole number by Math.round, e.g. 8.46
		// becomes "8"; otherwise FennetroConstants.round uses the configured digits.
		Double computed = getIOAnalogComputedResult(ain, gpsData, null);
		if (computed == null) return defaultValue;

		int digits = getIOAnalogDecimalDigits(ain);
		if (digits <= 0)
			return "" + Math.round(computed.doubleValue());
		return "" + FennetroConstants.round(computed.doubleValue(), digits);
	}

	public String getDeviceInfoCSV() {
		return getAccountPropertyValue("deviceInfo", "");
	}
	
	/** Cached DeviceEnum from the "deviceEnum" entry of the deviceInfo CSV
	 * @return never null can be DeviceEnum.INVALID
	 */
	public DeviceEnum getDeviceEnum() {
		// Absent deviceInfo, a missing deviceEnum entry and unknown names all cache INVALID; once
		// cached, the result stays even if deviceInfo changes.
		if (deviceEnumCached != null) return deviceEnumCached;
		String csv = getDeviceInfoCSV();
		if (csv == null || csv.length() < 1) {
			return deviceEnumCached = DeviceEnum.INVALID;
		}
		// The CSV is parsed into key=value properties; a missing deviceEnum entry is looked up as
		// an empty name with INVALID as the default.
		Map map = StringPairTokenizer.parseLineToProperties(csv);
		String deviceEnumStr = map.getOrDefault("deviceEnum", "").toString();
		return deviceEnumCached = DeviceEnum.lookupAll( deviceEnumStr, DeviceEnum.INVALID );
	}
	
	public String getTrackingInfoCSV() {
		return getAccountPropertyValue("trackingInfo", "");
	}
	
	public static AccountTO parseCSV(String csv) {
		// allProperties is false, so only the fixed fields and the core members are read; any
		// other CSV pair is dropped.
		Map map = StringPairTokenizer.CSVToMap(csv);
		return AccountTO.parsePropertyCollection(new PropertyCollection(CLAZZNAME, map, true), false, false);
	}

	/**
	 * Parses the fix fields, with allProperties also all remaining pairs as account properties.
	 * 
	 * @param collection
	 * @return null if the collection is not of clazz AccountTO
	 */
	public static AccountTO parsePropertyCollection(PropertyCollection collection, boolean allowMissingFields, boolean allProperties) {
		// Missing fixed fields are set to null, which overrides initializers such as language en
		// and the empty picture strings; only active (true), oemName, tagId, password,
		// permissionTemplateName and onlineStatus get non-null defaults.
		if (!CLAZZNAME.equals(collection.getClazz())) {
			return null;
		}
		AccountTO to = new AccountTO(collection.getValue(KEY_LOGINNAME, (String)null), collection.getValue(KEY_ALIAS, (String)null));
		to.setGuid(collection.getValue(KEY_GUID, (String)null));
		to.setCreationTs(collection.getValue(KEY_CREATIONTS, (String)null));
		// An absent oemName defaults to "Fennetro", the same value as OEM_FENNETRO.
		to.setOemName(collection.getValue(KEY_OEM_NAME, "Fennetro"));
		to.setTagId(collection.getValue(KEY_TAGID, ""));
		to.setPassword(collection.getValue(KEY_PASSWORD, ""));
		to.setActive(collection.getValue(KEY_ACTIVE, true));
		to.setPermissionTemplateName(collection.getValue(KEY_PERMISSIONTEMPLATENAME, to.getPermissionTemplateName()));
		to.setOnlineStatus(collection.getValue(KEY_ONLINESTATUS, Integer.valueOf(0)));
		to.setFirstName(collection.getValue(KEY_FIRSTNAME, (String)null));
		to.setLastName(collection.getValue(KEY_LASTNAME, (String)null));
		to.setEmail(collection.getValue(KEY_EMAIL, (String)null));
		to.setGender(collection.getValue(KEY_GENDER, (String)null));
		to.setLanguage(collection.getValue(KEY_LANGUAGE, (String)null));
		to.setTimezone(collection.getValue(KEY_TIMEZONE, (String)null));
		to.setUserSince(collection.getValue(KEY_USER_SINCE, (String)null));
		to.setEndDate(collection.getValue(KEY_END_DATE, (String)null));
		to.setPictureId(collection.getValue("pictureId", (String)null));
		to.setPictureContentType(collection.getValue("pictureContentType", (String)null));
		to.setPictureSize(collection.getValue("pictureSize", (String)null));
		to.setPhoneNumber(collection.getValue(KEY_PHONE_NUMBER, (String)null));
		to.setModifiedByLoginName(collection.getValue("modifiedByLoginName", (String)null));

		PropertyPair[] propPairs = collection.getAll();
		// The skip list covers the fixed fields plus historyComment, forcedUsage and the invoice
		// keys; productName, forcedPosition and modifiedByLoginName are not in it, so with
		// allProperties they are kept as account properties as well as set as members.
		if (allProperties) {
			for (PropertyPair propPair : propPairs) { // add all remaining pairs as account properties
				String key = propPair.getKey();
				
				if (KEY_TAGID.equals(key) || KEY_PASSWORD.equals(key) || KEY_GUID.equals(key) || KEY_ALIAS.equals(key) ||
						KEY_CREATIONTS.equals(key) || KEY_LOGINNAME.equals(key) || KEY_OEM_NAME.equals(key) || KEY_LANGUAGE.equals(key) ||
						KEY_ACTIVE.equals(key) || KEY_PERMISSIONTEMPLATENAME.equals(key) || KEY_ONLINESTATUS.equals(key) ||
						KEY_FIRSTNAME.equals(key) || KEY_LASTNAME.equals(key) || KEY_EMAIL.equals(key) || KEY_GENDER.equals(key) ||
						KEY_TIMEZONE.equals(key) || KEY_USER_SINCE.equals(key) ||
						KEY_HISTORY_COMMENT.equals(key) || KEY_FORCED_USAGE.equals(key) ||
						KEY_INVOICE_START.equals(key) || KEY_INVOICE_END.equals(key) || KEY_INVOICE_STATE.equals(key) || KEY_INVOICE_COMMENT.equals(key)
						|| KEY_END_DATE.equals(key) ||  "pictureId".equals(key) || "pictureContentType".equals(key) || "pictureSize".equals(key) || KEY_PHONE_NUMBER.equals(key)) {
					continue; // fix fields are already handled above
				}
				to.addAccountProperty(propPair);
			}
		}
		// Reads the core members from the whole collection whether or not allProperties is set;
		// given an array, it does not touch the property list built above.
		to.moveCoreMembersFromAccountAttributesAfterUnmarshalling(propPairs);
		return to;
	}

	public PropertyCollection toPropertyCollection() 
	{
		// Full export with secrets, online status, modifier and picture fields, but without
		// account properties or attributes.
		return toPropertyCollection(true,
				true,
				true, 
				true, 
				false,
				false);
	}
	
	public PropertyCollection toPropertyCollectionPublic() 
	{
		// Fixed public fields only: no password or tag id, online status, modifier, picture
		// fields, properties or attributes.
		return toPropertyCollection(false,
				false,
				false, 
				false, 
				false,
				false);
	}

	public PropertyCollection toPropertyCollectionReport() 
	{
		// Report export: no secrets, status, modifier or picture, but with the extra account
		// properties and the raw account attributes.
		return toPropertyCollection(false,
				false,
				false, 
				false, 
				true,
				true);
	}


	public PropertyCollection toPropertyCollection(boolean includeSecrets, 
			boolean includeOnlineStatus, 
			boolean includeModifiedByLoginName, 
			boolean includePicture, 
			boolean includeExtraAccountProperties, 
			boolean includeAccountAttributes) 
	{
		PropertyCollection obj = new PropertyCollection(CLAZZNAME);
		
		// Login name and alias are always present, empty when unset; the other fixed fields are
		// added only when non-empty, except active, which is always written.
		obj.put(new PropertyPair(KEY_LOGINNAME, getLoginName()));
		obj.put(new PropertyPair(KEY_ALIAS, getAlias()));
		if (this.getCreationTs() != null)
			obj.put(new PropertyPair(KEY_CREATIONTS, this.getCreationTs().toString()));

		if (includeSecrets) {
			// getPassword and getTagId turn null into empty, so with includeSecrets both keys are
			// always written, possibly empty.
			if (getPassword() != null) {
				obj.put(new PropertyPair(KEY_PASSWORD, getPassword()));
			}
			if (getTagId() != null) {
				obj.put(new PropertyPair(KEY_TAGID, getTagId()));
			}
		}
		obj.put(new PropertyPair(KEY_ACTIVE, Boolean.valueOf(isActive())));
		// getPermissionTemplateName never returns null, so an unset template is left out.
		if (getPermissionTemplateName() != null && getPermissionTemplateName().length() > 0) {
			obj.put(new PropertyPair(KEY_PERMISSIONTEMPLATENAME, getPermissionTemplateName()));
		}

		if (includeOnlineStatus)
			obj.put(new PropertyPair(KEY_ONLINESTATUS, Integer.valueOf(getOnlineStatus())));
		
		if (this.getFirstName() != null && getFirstName().length() > 0) {
			obj.put(new PropertyPair(KEY_FIRSTNAME, getFirstName()));
		}
		if (this.getLastName() != null && getLastName().length() > 0) {
			obj.put(new PropertyPair(KEY_LASTNAME, getLastName()));
		}
		if (this.getEmail() != null && getEmail().length() > 0) {
			obj.put(new PropertyPair(KEY_EMAIL, getEmail()));
		}
		if (this.getGender() != null && getGender().length() > 0) {
			obj.put(new PropertyPair(KEY_GENDER, getGender()));
		}
		if (this.getLanguage() != null && getLanguage().length() > 0) {
			obj.put(new PropertyPair(KEY_LANGUAGE, getLanguage()));
		}
		if (this.getTimezone() != null && getTimezone().length() > 0) {
			obj.put(new PropertyPair(KEY_TIMEZONE, getTimezone()));
		}
		// getOemName falls back to OEM_FENNETRO, so oemName is always written.
		if (this.getOemName() != null && getOemName().length() > 0) {
			obj.put(new PropertyPair(KEY_OEM_NAME, getOemName()));
		}
		if (this.getEndDate() != null && getEndDate().length() > 0) {
			obj.put(new PropertyPair(KEY_END_DATE, getEndDate()));
		}
		if (this.getUserSince() != null && getUserSince().length() > 0) {
			obj.put(new PropertyPair(KEY_USER_SINCE, getUserSince()));
		}
		if (includePicture) {
			if (this.getPictureId() != null && getPictureId().length() > 0) {
				obj.put(new PropertyPair("pictureId", getPictureId()));
			}
			if (this.getPictureContentType() != null && getPictureContentType().length() > 0) {
				obj.put(new PropertyPair("pictureContentType", getPictureContentType()));
			}
			if (this.getPictureSize() != null && getPictureSize().length() > 0) {
				obj.put(new PropertyPair("pictureSize", getPictureSize()));
			}
		}
		if (this.getPhoneNumber() != null && getPhoneNumber().length() > 0) {
			obj.put(new PropertyPair(KEY_PHONE_NUMBER, getPhoneNumber()));
		}
		if (includeModifiedByLoginName && this.getModifiedByLoginName() != null && getModifiedByLoginName().length() > 0) {
			obj.put(new PropertyPair("modifiedByLoginName", getModifiedByLoginName()));
		}
		// guid is checked only for null, so an empty guid still appears.
		if (this.getGuid() != null) {
			obj.put(new PropertyPair("guid", getGuid()));
		}
		
		if (includeExtraAccountProperties) {
			// The core members are first copied into this account's own property list, so they
			// leave through this export too and stay in the list afterwards.
			copyCoreMembersToAccountAttributesBeforeMarshalling();
			
			List<PropertyPair> prps = this.getAccountProperties();
			List<PropertyPair> out = new ArrayList<PropertyPair>(prps.size());
			Iterator<PropertyPair> it = prps.iterator();
			while (it.hasNext()) {
				PropertyPair prp = it.next();
				if (prp.getKey().startsWith(AccountTO.KEY_ACCOUNT_ATTRIBUTE_PREFIX)) {
					continue; // account attributes are handled below
				}
				
				// Each pair is copied through an XML round trip so adding the accountProperty flag
				// does not alter the account's own pair.
				prp = PropertyPair.parseXml(prp.toXmlStr());
				prp.addFlag(AccountTO.KEY_ACCOUNT_PROPERTY_PREFIX_BASE, "true");
				out.add(prp);
			}
			obj.add(out);
		}
		
		if (includeAccountAttributes) {
			// Attribute properties are added as the account's own pairs, unflagged and unparsed.
			obj.add(getAccountPropertiesStartsWith(KEY_ACCOUNT_ATTRIBUTE_PREFIX));
		}
		
		return obj;
	}

	public String getOemName() {
		// null falls back to OEM_FENNETRO.
		if(oemName == null)
			return OEM_FENNETRO;
		return oemName;
	}

	public void setOemName(String oemName) {
		this.oemName = oemName;
	}
	
	/**
	 * Geofences parsed from Geofence/ properties; filled on the first getGeofences call and never
	 * rebuilt, so later property changes are not reflected.
	 */
	@XStreamOmitField private transient List<Geofence> geoFencesCached;
	
	public List<Geofence> getGeofences() {
		if (geoFencesCached != null) return geoFencesCached;
		
		// The cached list is returned directly, so every caller shares it and can change it.
		geoFencesCached = new ArrayList(); // if not found we return always this empty list
		List<PropertyPair> list = getAccountPropertiesStartsWith("Geofence/");
		Iterator<PropertyPair> it = list.iterator();
		while (it.hasNext()) {
			PropertyPair pp = it.next();
			// Each value is parsed as an XML PropertyCollection and converted with the
			// GEOFENCE_LEAVE rule type; a null result is skipped.
			Geofence gf = Geofence.parseFromGeofenceServerDbTable(PropertyCollection.parseXml(pp.getValue()), RuleTypeEnum.GEOFENCE_LEAVE);
			if (gf == null) {
				continue;
			}
			geoFencesCached.add(gf);
		}
		return geoFencesCached;
	}
	
	public ReverseOptions createReverseOptions() {
		return createReverseOptions(this);
	}
	public static ReverseOptions createReverseOptions(AccountTO arg) {
		// Without an account the options use language en and none of the account settings below.
		if (arg == null)
			return new ReverseOptions("en", -1);

		ReverseOptions options = new ReverseOptions(arg.getLanguage(), -1);
		// The attribute ids already carry the accountAttribute/ prefix, which getAccountAttribute
		// leaves as it is. The overlay settings default to no included or excluded list, one
		// result and a distance of 350.
		String includedKostentraeger = arg.getAccountAttributeValue("accountAttribute/overlay_sib.includedKostentraeger", null);
		String excludedKostentraeger = null;
		
		excludedKostentraeger = arg.getAccountAttributeValue("accountAttribute/overlay_sib.excludedKostentraeger", null);
		
		int maxResult = arg.getAccountAttributeValue("accountAttribute/overlay_sib.maxResults", 1);
		
		options.putSib(arg.getAccountAttributeValue("accountAttribute/overlay_sib.maxDist", 350), maxResult, includedKostentraeger, excludedKostentraeger);
		options.setCompanyToken(arg.getCompanyToken());
				
		// An access token is set only when the map.access_token property exists with a non-null
		// value.
		String customerToken_ = arg.getAccountPropertyValue("map.access_token", null);
		if (customerToken_ != null) {
			options.setAccessToken(customerToken_);
		}

		return options;
	}

	public String getCompanyToken() {
		return getCompanyToken("");
	}
	/** The company token, falls back to the company kuerzel */
	public String getCompanyToken(String defaultVal) {
		// The kuerzel lookup runs first and serves as the default of the token lookup. Example: no
		// token property and kuerzel abc give abc; neither gives defaultVal. A token property with
		// a null value returns null.
		return getAccountPropertyValue(KEY_COMPANY_TOKEN, getAccountPropertyValue(KEY_COMPANY_KUERZEL, defaultVal));
	}
	
	public boolean hasCompanyToken() {
		// Whitespace-only tokens count as absent, as does a null value.
		String token = getCompanyToken("");
		return token != null && token.trim().length() > 0;
	}

	public String getUserTagLabel(String userTagKey, String defaultVal) {
		UserTag userTag = getUserTag(userTagKey);
		if (userTag == null) {
			return defaultVal;
		}
		return userTag.getLabel(defaultVal);
	}

	public UserTag getUserTag(String userTagKey) {
		// Entries of the comma-separated userTagsPoiListItems attribute are each parsed by
		// UserTag; the first whose key equals userTagKey wins, and an empty key or missing
		// configuration gives null.
		if (userTagKey == null || userTagKey.length() == 0) {
			return null;
		}
		String userTagStr = getAccountAttributeValue(KEY_ACCOUNT_ATTRIBUTE_USERTAGS_POI_LIST_ITEMS, null);
		if (userTagStr == null || userTagStr.length() == 0) {
			return null;
		}
		String[] arr = userTagStr.split(",");
		for (String userTagCfgStr : arr) {
			UserTag userTagCfg = new UserTag(userTagCfgStr);
			if (userTagKey.equals(userTagCfg.getKey(""))) {
				return userTagCfg;
			}
		}
		return null;
	}

	public Set<String> getUserTagsNegatedConfigured(String logCallId) {
		String str = getAccountAttributeValue(KEY_ACCOUNT_ATTRIBUTE_USERTAGS_POI_LIST_ITEMS, null);
		return getUserTagsNegatedConfigured(str, logCallId);
	}
	
	/**
	 * Returns the keys of the configured user tags which contain 'labelNegated:'.
	 * If no user tags are configured a set with only logCallId (if not empty) is returned.
	 */
	public static Set<String> getUserTagsNegatedConfigured(String str, String logCallId) {
		// Only entries containing labelNegated: are parsed, as semicolon-separated key:value pairs
		// with double-quote quoting, and their key values are collected into a sorted set.
		// Example: key:k1;labelNegated:x,key:k2 gives {k1}. logCallId is used only when nothing is
		// configured.
		if (str != null &&  str.length() > 0) {
			TreeSet<String> sorty = new TreeSet<String>();
			String[] arr = str.split(",");
			for (int i=0; i < arr.length; i++) {
				if (arr[i].contains("labelNegated:")) {
					Map<String, String> map = StringPairTokenizer.CSVToMap(arr[i], ';', '"', ':');
					String key = map.get("key");
					sorty.add(key);
				}
			}
			return sorty;
		}
		else {
			Set<String> set = new TreeSet<String>();
			if (logCallId != null && logCallId.length() > 0) {
				set.add(logCallId);
			}
			return set;
		}
	}
	
	public GpsData getGpsData(Set<String> keysFilter)
	{
		// Source pairs come from toPropertyCollection(), the variant with secrets, online status,
		// modifier and picture fields; keysFilter, when not null, keeps only the listed keys.
		PropertyCollection propertyCollection = toPropertyCollection();
		GpsData gpsData = new GpsData("");
		
		gpsData.setPoiUniqueId("global/gqGe_Account");
		
		// creationTs
		GpsDataTrivialValue value = new GpsDataTrivialValue(this.getCreationTs());
		// creationTs is put under the STD path before filtering, so it is present even when
		// keysFilter excludes it and even when null.
		gpsData.put(PathId.STD(KEY_CREATIONTS), value);
		
		PropertyPair[] pairs = propertyCollection.getAll();
		for (PropertyPair propertyPair : pairs) {
			GpsDataTrivialValue value2;
			String key = propertyPair.getKey();
			if (keysFilter != null && !keysFilter.contains(key)) {
				continue;
			}
			// The test is true for the key creationTs and for any other key that is a suffix of
			// it; such pairs are stored from the member under the STD path instead of a POI path.
			if (KEY_CREATIONTS.endsWith(key)) {
				value2 = new GpsDataTrivialValue(this.getCreationTs());
				gpsData.put(PathId.STD(KEY_CREATIONTS), value2);
				continue;
			}
			// Typed values are tried in the order integer or long, float or double, boolean, and
			// otherwise fall back to the text value, each stored under the POI path of its key.
			if (propertyPair.isIntegerOrLong()) {
				value2 = new GpsDataTrivialValue(propertyPair.getValue(Long.valueOf(0L)));
				gpsData.put(PathId.POI(key), value2);
				continue;
			}
			if (propertyPair.isFloatOrDouble()) {
				value2 = new GpsDataTrivialValue(propertyPair.getValue(Double.valueOf(0.0)));
				gpsData.put(PathId.POI(key), value2);
				continue;
			}
			if (propertyPair.isBool()) {
				value2 = new GpsDataTrivialValue(propertyPair.getValue(false));
				gpsData.put(PathId.POI(key), value2);
				continue;
			}
			value2 = new GpsDataTrivialValue(propertyPair.getValue());
			gpsData.put(PathId.POI(propertyPair.getKey()), value2);
		}
		return gpsData;
	}
	
	static public void main(String[] args) {
		
		// Replaces the shared XStream for the whole JVM with one configured only with the type
		// permissions, annotations and PropertyPairConverter shown here, then parses an inline
		// sample account and prints its PropertyCollection XML.
		xstream = new XStream();
		
    	xstream.allowTypesByRegExp(new String[] { "net.fennetro.*", "org.zenviVex.*" });
    	xstream.autodetectAnnotations(true);
    	xstream.processAnnotations(AccountTO.class);
    	xstream.registerConverter(new PropertyPairConverter(), XStream.PRIORITY_NORMAL);
    	
    	String xml = "<ac ln='wtk25'>  <guid>4</guid>  <act>true</act>  <oem>Netwake</oem>  <ptl>GPSvision.Professional</ptl>  <al>Bootname</al>  <st>0</st>  <fn>John</fn>  <sn>Doe</sn>  <e>wtk25@mail.example</e>  <ge>male</ge>  <la>en</la>  <tz>Europe/Berlin</tz>  <ts>2007-08-25T12:59:12.15Z</ts>  <ed></ed>  <pi></pi>  <pt></pt>  <ps></ps>  <pn>+490000000001</pn>  <pr k='deviceInfo'>deviceEnum=J2ME,deviceGuid=0000000DECAF,platform=SunMicrosystems_wtk,ts=2011-03-17T16:30:58.644Z,vers=1.4.8/1.0.0/SunMicrosystems_wtk/MIDP-2.1/CLDC-1.1</pr>  <pr k='trackingInfo'>numberOfTracks=49,lastPositionTs=2010-03-26T17:11:44.43Z</pr>  <pr k='DeviceMapping'>guid=4,creationTs=2010-01-25 16:56:58.907158,deviceImei=999999999999999,deviceMappingId=996845,hwPasswd=HW_PASSWORD,hwPhoneNumber=+5550000,info=type=WTK2.5.2-Emulator,loginName=wtk25,modifiedTs=2010-01-25 16:56:58.907158,pubSessionId=8</pr>  <pr k='OEM/Netwake/from'>noreply@oem.example</pr>  <pr k='OEM/Netwake/supportEmail'>support@oem.example</pr>  <pr k='OEM/Netwake/supportPhone'>+490000000002</pr>  <pr k='OEM/Netwake/supportName'>Example Support</pr>  <pr k='OEM/Netwake/oemNiceName'>Example Support</pr>  <pr k='OEM/Netwake/serverIP'>portal.example</pr>  <pr k='OEM/Netwake/servletIP'>portal.example</pr>  <pr k='OEM/Netwake/helpUrl'>http://help.example/portalhelp/</pr></ac>";
    	AccountTO to = AccountTO.parse(xml);
    	PropertyCollection coll = to.toPropertyCollection();
    	String coltest = coll.toXml();
    	System.out.println(coltest);
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public void getMapKeysTODO() {
	}

	/**
	 * Key names shared by PropertyCollection export and import, the skip list in
	 * parsePropertyCollection and the core-member properties; changing a value changes the
	 * external format.
	 */
	public static final String KEY_LOGINNAME = "loginName";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PHONE_NUMBER = "phoneNumber";
	public static final String KEY_TAGID = "tagId";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_GUID = "guid";
	public static final String KEY_CREATIONTS = "creationTs";
	public static final String KEY_ALIAS = "alias";
	public static final String KEY_FIRSTNAME = "firstName";
	public static final String KEY_LASTNAME = "lastName";
	/** Value: String  (min length 0) */
	public static final String KEY_END_DATE = "endDate";
	public static final String KEY_PERMISSIONTEMPLATENAME = "permissionTemplateName";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_TIMEZONE = "timezone";
	public static final String KEY_OEM_NAME = "oemName";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_CITY = "city";
	public static final String KEY_USER_SINCE = "userSince";
	public static final String KEY_ONLINESTATUS = "onlineStatus";
	public static final String KEY_INVOICE_START = "invoiceStart";
	public static final String KEY_INVOICE_END = "invoiceEnd";
	public static final String KEY_INVOICE_STATE = "invoiceState";
	public static final String KEY_INVOICE_COMMENT = "invoiceComment";
	public static final String KEY_PRODUCT_NAME = "productName";
	public static final String KEY_FORCED_USAGE = "forcedUsage";
	/**
	 * The core-member copy and move steps use the literal forcedPosition, equal to this value, so
	 * both must change together.
	 */
	public static final String KEY_FORCED_POSITION = "forcedPosition";
	public static final String KEY_HISTORY_COMMENT = "historyComment";
	public static final String KEY_COMPANY = "company";
	/** accountProperty keys starting with "company/" */
	public static final String KEY_COMPANY_PREFIX = "company/";
	public static final String KEY_COMPANY_NAME = "company/name";
	public static final String KEY_COMPANY_KUERZEL = "company/kuerzel";
	public static final String KEY_COMPANY_ADMINEMAIL = "company/adminEmail";
	/**
	 * getCompanyToken reads this key first and KEY_COMPANY_KUERZEL as its fallback.
	 */
	public static final String KEY_COMPANY_TOKEN = "company/companyToken";
	public static final String KEY_COMPANY_CLUSTER_NODE_ID = "company/clusterNodeId";
	
	// "values"
	public static final String OEM_DEFAULT = "Fennetro";
	public static final String OEM_GPSVISION = "GPSvision";
	public static final String OEM_NETWAKE = "Netwake";
	public static final String OEM_NETWAKEADMIN = "NetwakeAdmin";
	public static final String OEM_NETWAKEKOMMUNE = "NetwakeKommune";
	public static final String OEM_NETWAKEVISION = "NetwakeVision";
	public static final String OEM_NETWAKEVISIONKIRU = "NetwakeVisionKiru";
	public static final String OEM_NETWAKEVISIONPOI = "NetwakeVisionPoi";
	public static final String OEM_NETWAKE_LRA_HETZNER = "NetwakeLraHetzner";
	public static final String OEM_NETWAKE_TELEMATICS = "NetwakeTelematics";
	/**
	 * Same value as OEM_DEFAULT; it is the field default and the null fallback of oemName.
	 */
	public static final String OEM_FENNETRO = "Fennetro";
}
