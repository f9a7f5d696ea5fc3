/*
 * Keeps the buddy registry in memory, keyed by login name, and merges the buddy lists the service
 * pushes into it. It mirrors each buddy's display settings into shared preferences under
 * "BuddyCsv-" plus the login name, and copies the whole list into the DB cache on a background
 * thread. A hidden "global" buddy, with gps, hist and cfg permissions in both directions, is
 * created at construction and re-added after clears and bulk removals; removing it by name returns
 * it instead. Every change to the map is made while holding the map's own monitor. Each list
 * handler updates or creates each entry, prunes unlisted entries when the list is complete, and
 * then persists everything.
 */
package net.fennetro.android.buddy;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.util.Helper;
import net.fennetro.genui.PoiListItem;
import net.fennetro.util.GpsData;
import net.fennetro.util.MapFennetro;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyPermissionToInbound;
import net.fennetro.xbservice.buddy.BuddyPermissionToOutbound;
import net.fennetro.xbservice.buddy.BuddyTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuddyManager {
	final private static Logger log = LoggerFactory.getLogger("BuddyManager");
	private ServiceMain serviceMain;
	/**
	 * A TreeMap, so getBuddies and its callers see buddies in login-name order.
	 */
	private Map<String /* loginName */ , Buddy> map = new TreeMap<String /* loginName */ , Buddy>();
	/**
	 * The login name of the followed buddy; the empty string means none.
	 */
	private String autoFollow = "";
	/**
	 * Login names whose last status or alarm subscription update returned true; membership is
	 * passed back as the previous state on the next update.
	 */
	private Set<String /* loginName */ > potentialCurrentSubscriptions = new HashSet<String>();

	public BuddyManager(ServiceMain serviceMain){
		this.serviceMain=serviceMain;
		addGlobalDefaultBuddy();
	}

	/**
	 * Idempotent, because the check and the put happen under the same lock: an existing "global"
	 * entry is returned untouched.
	 */
	private Buddy addGlobalDefaultBuddy() {
		synchronized (map) {
			Buddy me = map.get("global");
			if (me != null)
				return me;
			BuddyTO buddyTO = new BuddyTO("global", "global", BuddyTO.RELATION_TYPE.FRIEND);

			buddyTO.setPermissionsOutbound(new BuddyPermissionToOutbound[] {new BuddyPermissionToOutbound("gps", "", ""), new BuddyPermissionToOutbound("hist", "", ""), new BuddyPermissionToOutbound("cfg", "", "")});
			buddyTO.setPermissionsInbound(new BuddyPermissionToInbound[] {new BuddyPermissionToInbound("gps", "", ""), new BuddyPermissionToInbound("hist", "", ""), new BuddyPermissionToInbound("cfg", "", "")});
			buddyTO.setHidden(true);
			me = new Buddy(buddyTO, false);
			map.put(me.getLoginName(), me);
			return me;
		}
	}

	/**
	 * Preferences are applied before addBuddy, so a stored autoFollow flag reaches
	 * setBuddyAutoFollow inside addBuddy. For example, if "anna" is stored with autoFollow, the
	 * buddies already added get their flag cleared and their preferences rewritten.
	 */
	public void loadFromDb() {
		List<Buddy> bl = DBManager2.getInstance(null).getDBClient().getCachedBuddies();
		for (Buddy buddy: bl) {
			// The settings the screens keep in the preferences (shown on map, follow, ...) win
			loadSharedPreferencesToBuddy(buddy);
			addBuddy(buddy);
			if (buddy.isAutoFollow()) {
				autoFollow = buddy.getLoginName();
			}
		}
	}
	
	public void clear() {
		synchronized (map) {
			map.clear();
			addGlobalDefaultBuddy();
		}
	}

	/**
	 * @return the buddy previously stored under the same login name, or null
	 */
	public Buddy addBuddy(Buddy buddy) {
		synchronized (map) {
			// Replaces any entry with the same login name.
			Buddy old = map.put(buddy.getLoginName(), buddy);
			if (buddy.isAutoFollow()) {
				// Runs while holding the lock. setBuddyAutoFollow calls getBuddies, which takes
				// the same monitor again, and this works because Java monitors are reentrant.
				setBuddyAutoFollow(buddy.getLoginName());
			}
			return old;
		}
	}

	public GpsData getCurrentGpsData(String loginName) {
		if (loginName==null || loginName.length()==0) return null;
		// The own login name is answered from the device location, not from the map.
		if (loginName.equals(serviceMain.getMyLoginName())) {
			// user wants data of me
			return Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation());
		}
		Buddy buddy = getBuddy(loginName);
		if (buddy==null) return null;
		return buddy.getCurrentGpsData();
	}
	
	public Buddy getBuddy(String loginName) {
		synchronized (map) {
			Buddy buddy = map.get(loginName);
			// Lazily recreates "global", so a lookup of that name never returns null.
			if (buddy==null && "global".equals(loginName)) {
				return addGlobalDefaultBuddy();
			}
			return buddy;
		}
	}

	/**
	 * Matches by suffix, so an empty argument matches every buddy, including "global".
	 */
	public Buddy[] getBuddiesLoginnameEndsWith(String loginName) {
		synchronized (map) {
			List<Buddy> ab = new ArrayList<Buddy>();
			Buddy bud;
			for (Iterator<Buddy> it = map.values().iterator(); it.hasNext(); ) {
				bud = it.next();
				if (bud.getLoginName().endsWith(loginName)) {
					ab.add(bud);
				}
			}
			return ab.toArray(new Buddy[]{});
		}
	}

	public Buddy removeBuddy(String loginName) {
		if ("global".equals(loginName)) {
			return getBuddy(loginName); // prevent to remove global buddy
		}
		Buddy ret =  null;
		synchronized (map) {
			ret = map.remove(loginName);
		}
		// Runs outside the lock; for an unknown name ret is null and this call returns at once.
		removeSharedPreferencesOfBuddy(ret);
		return ret;
	}
	
	/**
	 * Removes the buddy if it has outbound permissions only, otherwise clears its outbound permissions.
	 * @return the buddy found for the login name, or null
	 */
	public Buddy removeOutboundBuddy(String loginName) {
		if ("global".equals(loginName)) {
			return getBuddy(loginName); // prevent to remove global buddy
		}
		synchronized (map) {
			Buddy buddy = getBuddy(loginName);
			removeOutbundBuddy(buddy);
			return buddy;
		}
	}
	
	/**
	 * Returns 1 only when an outbound-only buddy was actually in the map. Clearing permissions
	 * returns 0, and the clearing happens even for a buddy object that is not in the map.
	 */
	public int removeOutbundBuddy(Buddy buddy) {
		if (buddy==null) return 0;
		if ("global".equals(buddy.getLoginName())) {
			return 0;
		}
		synchronized (map) {
			if (buddy.isOutboundOnly()) {
				if (map.remove(buddy.getLoginName())!=null) {
					return 1;
				}
			}else {
				// Keep buddy, but remove outbound permissions only
				buddy.clearOutboundPermissions();
			}
		}
		return 0;
	}

	public Buddy removeInboundBuddy(String loginName) {
		if ("global".equals(loginName)) {
			return getBuddy(loginName); // prevent to remove global buddy
		}
		synchronized (map) {
			Buddy buddy = getBuddy(loginName);
			// Unlike removeOutboundBuddy, this returns null when only the inbound permissions were
			// cleared, not just when nothing was found.
			int nret = removeInboundBuddy(buddy);
			if (nret<=0) {
				buddy = null;
			}
			return buddy;
		}
	}
	
	/**
	 * Drops every entry, not only friend-of entries, and keeps their preferences. The count
	 * includes "global": global plus three buddies returns 4.
	 */
	public int removeBuddiesFriendOf() {
		synchronized (map) {
			int n=map.size();
			map.clear();
			addGlobalDefaultBuddy();
			return n;
		}
	}
	
	/**
	 * @return 1 if the buddy was completely removed, 0 if the buddy is null or just the inbound permissions of the buddy were removed
	 */
	public  int removeInboundBuddy(Buddy buddy) {
		int ret=0;
		if (buddy==null) return ret;
		synchronized (map) {
			// Counts 1 whenever the buddy is inbound-only, whether or not the map still held it.
			if (buddy.isInboundOnly()) {
				map.remove(buddy.getLoginName());
				ret = buddy!=null?1:0;
			}else {
				// Keep buddy, but remove inbound permissions only
				buddy.clearInboundPermissions();
			}
			return ret;
		}
	}

	/**
	 * @return number of removed
	 */
	public int removeOutboundBuddies() {
		int ret=0;
		synchronized (map) {
			// Iterates over an array snapshot, because removing from the map while looping over
			// map.values() would break the iteration.
			Buddy buddies[] = getBuddies(false);
			for (Buddy buddy:buddies) {
				ret+=removeOutbundBuddy(buddy);
			}
		}
		// add back global buddy
		addGlobalDefaultBuddy();
		return ret;
	}

	public int removeInboundBuddies() {
		int ret=0;
		synchronized (map) {
			Buddy buddies[] = getBuddies(false);
			for (Buddy buddy:buddies) {
				ret+=removeInboundBuddy(buddy);
			}
		}
		// add back global buddy
		addGlobalDefaultBuddy();
		return ret;
	}
	
	/**
	 * @param onlyVisible if true, hidden buddies and buddies matching the hideAccounts pattern are left out
	 */
	public Buddy[] getBuddies(boolean onlyVisible) {
		synchronized (map) {
			// With no attribute the regex is null, matches throws, and the catch below treats
			// every buddy as not hidden by the pattern.
			String hideAccounts = serviceMain.getAccountAttributeValue("&hideAccounts/ui.android", null); // regex of hidden accounts
			ArrayList<Buddy> ret = new ArrayList<Buddy>();
			for (Buddy buddy: map.values()) {
				if (onlyVisible) {
					boolean ishidden=false;
					try {
						// The whole login name must match: "test.*" hides "test1" but not
						// "mytest".
						ishidden = buddy.getLoginName().matches(hideAccounts);
					}catch (Throwable e) {
						// probably hideAccounts-regex is missing or not correctly written
					}
					// "global" is created with hidden set, so visible lists leave it out while its
					// transfer object is unchanged.
					if (buddy.getBuddyTO().isHidden() || ishidden)
						continue;
				}
				ret.add(buddy);
			}
			return ret.toArray(new Buddy[ret.size()]);
		}
	}

	public Buddy[] getBuddiesWithInboundPermission(String permission) {
		synchronized (map) {
			List<Buddy> buddies = new ArrayList<Buddy>();
			for (Buddy buddy:map.values().toArray(new Buddy[map.size()])) {
				if (buddy.hasInboundPermission(permission)) {
					buddies.add(buddy);
				}
			}
			return buddies.toArray(new Buddy[buddies.size()]);
		}
	}

	public Buddy[] getBuddiesWithInboundPermission(String permission, String type) {
		synchronized (map) {
			List<Buddy> buddies = new ArrayList<Buddy>();
			for (Buddy buddy:map.values().toArray(new Buddy[map.size()])) {
				if (buddy.hasInboundPermission(permission, type)) {
					buddies.add(buddy);
				}
			}
			return buddies.toArray(new Buddy[buddies.size()]);
		}
	}

	/**
	 * Stores the buddy to the DB cache
	 */
	public void persistCache(String loginName) {
		// Writes synchronously on the caller's thread; an unknown name writes nothing.
		DBClient2 cl = DBManager2.getInstance(null).getDBClient();
		Buddy buddy=getBuddy(loginName);
		if (buddy!=null) {
			cl.storeCachedBuddy(buddy);
		}
	}

	public void persistCacheAll(final String reason) {
		// Each call starts its own thread, so the cache becomes the snapshot taken just after
		// clearing. A failed store is reported and the rest are still stored, but a failure while
		// clearing skips all stores.
		new Thread() {public void run() {
			try {
				DBClient2 cl = DBManager2.getInstance(null).getDBClient();
				cl.clearCachedBuddys();
				if (log.isDebugEnabled()) {
					log.debug("Cleared BuddyCache");
				}
				Buddy buddies[] = getBuddies(false);
				for (Buddy buddy:buddies) {
					try {
						cl.storeCachedBuddy(buddy);
						if (log.isDebugEnabled()) {
							log.debug("Saved buddy "+buddy.getLoginName()+" to DB-cache.");
						}
					}catch (Throwable e) {
						log.error("Cant store buddy to DB: "+e.toString());
						CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyManager.this, "", e);
					}
				}
				log.info("Saved {} {} to DB", buddies.length, reason);
			}catch (Throwable e) {
				log.error("Cant clear buddies in DB: "+e.toString());
				CrashReportSenderFennetro.instance().onExceptionMainThread(BuddyManager.this, "", e);
			}
		}}.start();
	}

	/**
	 * Responsible for setting autofollow and store it to preferences.
	 */
	public void setBuddyAutoFollow(final String loginName) {
		// Null resets only this field; the buddies' flags and stored preferences stay as they are.
		if (loginName==null) {
			autoFollow="";
		}else {
			// Covers hidden buddies too, and rewrites the preferences of every one of them. For
			// example, with "bob" among three buddies, bob becomes true, the others false, and
			// three preference writes follow. An unknown name clears all flags but is still stored
			// here.
			Buddy disableAutoFollowBud[] = getBuddies(false);
			// enable autoFollow for the given buddy only
			for (Buddy oldBuddy:disableAutoFollowBud) {
				if (oldBuddy.getLoginName().equals(loginName))
					oldBuddy.setAutoFollow(true);
				else {
					oldBuddy.setAutoFollow(false);
				}
				writeSharedPreferencesFromBuddy(oldBuddy);
			}
			autoFollow=loginName;
		}
	}
	
	public String getBuddyAutoFollow() {
		return autoFollow;
	}

	public void onBuddiesFriendOf(BuddyListTO buddiesTO) {
		log.debug("Received {} onBuddiesFriendOf List ", buddiesTO.getBuddyList().size());
		// A complete list first empties the map and re-adds "global", so mapLeft below then holds
		// only "global", which removeOutboundBuddy keeps.
		if (buddiesTO.isAll()) {
			removeBuddiesFriendOf();
		}
		SharedPreferences prefs = serviceMain.sharedPreferences;
		// The names present before merging; each listed name is taken out, and the names left over
		// are the buddies the list omitted.
		Map<String, Buddy> mapLeft = new HashMap<String, Buddy>();
		for (Buddy buddy:map.values()) {
			mapLeft.put(buddy.getLoginName(), buddy);
		}
		// A null or empty alias leaves the stored config_alias unchanged.
		if (buddiesTO.getAlias() != null && buddiesTO.getAlias().length()>0) { // must contain at least 1 char
			prefs.edit().putString("config_alias", buddiesTO.getAlias()).commit();
		}
		List<BuddyTO> bl = buddiesTO.getBuddyList();
		log.info("Got "+bl.size()+" onBuddiesFriendOf");
		for (BuddyTO buddyTO:bl) {
			String loginName = buddyTO.getLoginName();
			// The delete flag applies to every entry in the list: each one is removed,
			// unsubscribed and dropped from the potential subscriptions.
			if (buddiesTO.isDelete()) {
				removeBuddy(loginName);
				serviceMain.getFennetroClientLifeCycle().unsubscribeBuddy(loginName);
				potentialCurrentSubscriptions.remove(loginName);
			}else {
				Buddy buddy = getBuddy(loginName);
				if (buddy==null) {
					// Preferences are loaded before addBuddy so stored settings, including
					// autoFollow, take effect on insertion.
					buddy = new Buddy(buddyTO, true);
					loadSharedPreferencesToBuddy(buddy);
					addBuddy(buddy);
				}else {
					// An existing buddy gets its whole transfer object replaced, unlike in
					// onBuddies.
					buddy.setBuddyTO(buddyTO);
				}
				mapLeft.remove(loginName);
				updateSubscribtions(buddy);
			}
		}
		if (buddiesTO.isAll()) {
			for (Buddy buddy: mapLeft.values()) {
				String loginName = buddy.getLoginName();
				removeOutboundBuddy(loginName);
				log.debug("Removing local outbound buddy {}", loginName);
			}
			if (log.isDebugEnabled() && mapLeft.size()>0) {
				log.info("Removed {} local outbound buddies", mapLeft.size());
			}
		}
		// Persists asynchronously, for delete lists as well.
		persistCacheAll("onBuddiesFriendOf");
	}

	private void updateSubscribtions(Buddy buddy) {
		String loginName = buddy.getLoginName();
		// Both the status and the alarm update always run. The
		// login name stays a potential subscription if either update returns true.
		if (serviceMain.updateBuddyStatusSubscription(buddy, potentialCurrentSubscriptions.contains(loginName)) |
			serviceMain.updateBuddyAlarmSubscription (buddy, potentialCurrentSubscriptions.contains(loginName))) {
			potentialCurrentSubscriptions.add(loginName);
		}else {
			potentialCurrentSubscriptions.remove(loginName);
		}
	}

	/**
	 * Unlike onBuddiesFriendOf, a complete list does not empty the map first, and deletes leave
	 * potentialCurrentSubscriptions untouched.
	 */
	public void onBuddies(BuddyListTO buddiesTO) {
		log.debug("Received {} onBuddies List ", buddiesTO.getBuddyList().size());

		SharedPreferences prefs = serviceMain.sharedPreferences;
		Map<String /* loginName */ , Buddy> mapLeft = new HashMap<String /* loginName */ , Buddy>();
		for (Buddy buddy:map.values()) {
			mapLeft.put(buddy.getLoginName(), buddy);
		}
		if (buddiesTO.getAlias() != null && buddiesTO.getAlias().length()>0) { // must contain at least 1 char
			prefs.edit().putString("config_alias", buddiesTO.getAlias()).commit();
		}
		log.info("Got "+buddiesTO.getBuddyList().size()+" buddies");
		for (BuddyTO buddyTO:buddiesTO.getBuddyList()) {
			String loginName = buddyTO.getLoginName();
			if (buddiesTO.isDelete()) {
				removeBuddy(loginName);
				serviceMain.getFennetroClientLifeCycle().unsubscribeBuddy(loginName);
			}else {
				Buddy buddy = getBuddy(loginName);
				if (buddy==null) {
					buddy = new Buddy(buddyTO, true);
					loadSharedPreferencesToBuddy(buddy);
					addBuddy(buddy);
				}else {
					// Only outbound permissions and alias are overwritten, so inbound permissions
					// and the hidden flag from earlier lists survive.
					if (buddy.getBuddyTO() != null) {
						buddy.getBuddyTO().setPermissionsOutbound(buddyTO.getPermissionOutboundArr());
						buddy.getBuddyTO().setAlias(buddyTO.getAlias());
					} else {
						buddy.setBuddyTO(buddyTO);
					}
				}
				mapLeft.remove(loginName);
				updateSubscribtions(buddy);
			}
		}
		// Prunes only on a complete list. For example, with map {global, a, b} and list [a], b is
		// removed if it is outbound-only and otherwise loses its outbound permissions; "global" is
		// skipped.
		if (buddiesTO.isAll()) {
			for (Buddy buddy: mapLeft.values()) {
				String loginName = buddy.getLoginName();
				removeOutboundBuddy(loginName);
				log.debug("Removing local outbound buddy {}", loginName);
			}
			if (log.isDebugEnabled() && mapLeft.size()>0) {
				log.info("Removed {} local outbound buddies", mapLeft.size());
			}
		}
		persistCacheAll("onBuddies");
	}

	public void loadSharedPreferencesToBuddy(Buddy buddy) {
		if (buddy==null) return;
		try {
			// The global setting sets the show-on-map flag first; a per-buddy CSV below can
			// override it.
			boolean showNewBudsOnMap = serviceMain.getSharedPreferences().getBoolean("config_track_new_buddys", false);
			buddy.setShownOnMap(showNewBudsOnMap);
			String csv = serviceMain.getSharedPreferences().getString("BuddyCsv-"+buddy.getLoginName(), "");
			// Without a CSV, the method returns before updateBuddyGpsSubscription is called.
			if (csv==null || csv.length()==0) return;
			MapFennetro mapw = MapFennetro.fromCsv(csv);
			
			// A key missing from the CSV falls back to the buddy's current value.
			buddy.setAutoFollow(mapw.get("autoFollow", buddy.isAutoFollow()));
			buddy.setShownOnMap(mapw.get("showOnMap", buddy.isShownOnMap()));
			
			buddy.setShowTrail(mapw.get("showTrail", buddy.isTrailShown()));
			buddy.setIconId(mapw.get("iconId", buddy.getIconId()));
			buddy.setLabelType(mapw.get("labelType", buddy.getLabelType()));
			// Called only after every stored setting is applied, so the subscription sees the
			// final show-on-map state.
			serviceMain.updateBuddyGpsSubscription(buddy);
		}catch (Throwable e) {
			// On failure, the settings applied so far stay on the buddy.
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
		}
	}

	public void writeSharedPreferencesFromBuddy(Buddy buddy) {
		if (buddy==null) return;
		try {
			// Writes the same five keys that loadSharedPreferencesToBuddy reads, so key names must
			// stay identical in both.
			MapFennetro mapw = new MapFennetro(null, false);
			
			mapw.put("autoFollow", buddy.isAutoFollow());
			mapw.put("showOnMap", buddy.isShownOnMap());
			
			mapw.put("showTrail", buddy.isTrailShown());
			mapw.put("iconId", buddy.getIconId());
			mapw.put("labelType", buddy.getLabelType());
			String csv = mapw.toCsv();
			// commit writes synchronously and replaces the whole CSV for this buddy.
			serviceMain.getSharedPreferences().edit().putString("BuddyCsv-"+buddy.getLoginName(), csv).commit();
		}catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
		}
	}

	/**
	 * Remove from preferences
	 */
	public void removeSharedPreferencesOfBuddy(Buddy buddy) {
		if (buddy==null) return;
		try {
			serviceMain.getSharedPreferences().edit().remove("BuddyCsv-"+buddy.getLoginName()).commit();
		}catch (Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
		}
	}
	
	@Deprecated
	public void onFriendOf(BuddyListTO buddiesTO) {
		log.info("Received {} friendOf", buddiesTO.getBuddyList().size());
		Map<String /* loginName */ , Buddy> mapLeft = new HashMap<String /* loginName */ , Buddy>();
		for (Buddy buddy:map.values()) {
			mapLeft.put(buddy.getLoginName(), buddy);
		}
		for (BuddyTO buddyTO:buddiesTO.getBuddyList()) {
			String loginName = buddyTO.getLoginName();
			if (buddiesTO.isDelete()) {
				removeInboundBuddy(loginName);
			}else {
				Buddy buddy = getBuddy(loginName);
				if (buddy==null) {
					buddy = new Buddy(buddyTO, false);
					loadSharedPreferencesToBuddy(buddy);
					addBuddy(buddy);
				}else {
					buddy.setInBoundPermissions(buddyTO.getPermissionsInboundStr());
					buddy.mergeAccountProperties(buddyTO.getAccountPropertyArr());
				}
				mapLeft.remove(loginName);
				if (log.isDebugEnabled()) log.debug("Received friendOf list "+buddiesTO.getBuddyList().size()+": "+buddyTO.getLoginName());
			}
		}
		if (buddiesTO.isAll()) {
			for (Buddy buddy: mapLeft.values()) {
				String loginName = buddy.getLoginName();
				// A buddy that also has outbound permissions keeps its entry and loses only its
				// inbound permissions.
				removeInboundBuddy(loginName);
				log.debug("Removing local inbound buddy {}", loginName);
			}
			if (mapLeft.size()>0) {
				log.info("Removed {} local inbound buddies", mapLeft.size());
			}
			serviceMain.updateBuddySubscriptions();
		}
		persistCacheAll("onFriendOf");
	}


	/*
	 * meta list of the login names of the visible buddies
	 */
	public PoiListItem[] getMetaListLoginName() {
		List<PoiListItem> ret = new ArrayList<PoiListItem>();
		
		// Visible buddies only, so "global" and pattern-hidden accounts are not listed.
		for (Buddy buddy:getBuddies(true)) {
			ret.add(new PoiListItem(buddy.getLoginName()));
		}
		return ret.toArray(new PoiListItem[ret.size()]);
	}
}
