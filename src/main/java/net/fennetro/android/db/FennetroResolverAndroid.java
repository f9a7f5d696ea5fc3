/*
 * Answers the POI variable resolver's lookups on Android. resolve and resolveChildrenRecursive
 * first search the in-memory POI tree of the attached shard, which is what the UI currently holds,
 * and fall back to the GPS-data store from DBManager2 when there is no shard or the guid is not in
 * that tree. resolveParentsRecursive uses the database only when no shard is attached, and
 * resolveChildrenAttributesRecursive always uses it. Account, config manager, map manager and blob
 * cache come from application-wide singletons. The rule is a plain field that callers set and read
 * back.
 */
package net.fennetro.android.db;

import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.poireplacevariable.I_MapManager;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PoiKey;
import net.fennetro.util.Translations;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.rules.RuleTO;

public class FennetroResolverAndroid implements I_FennetroResolver {

	/**
	 * May be null; every shard-based branch checks it first and otherwise goes to the database.
	 */
	private PoiShard poiShard = null;
	private RuleTO rule = null;
	
	public FennetroResolverAndroid(PoiShard poiShard) {
		this.poiShard = poiShard;
	}
	
	@Override
	public AccountTO getAccountLogin() {
		return FennetroApplication.instance().service(true).getAccountTO();
	}

	@Override
	public AccountTO getAccountPoi(GpsData gpsData) {
		return null;
	}

	@Override
	public GeocodingInfo getReverseGeocoding(GpsData gpsData, PoiKey inputConfigNodeKey) {
		return null;
	}

	// TODO: implement this
	@Override
	public Translations getTranslations() {
		return null;
	}

	@Override
	public PoiConfigManager getPoiConfigManager() {
		return PoiConfigManagerDB.getInstance();
	}

	@Override
	public I_MapManager getMapManager() {
		FennetroActivity currentActivity = FennetroApplication.instance().getFennetroActivity();
		// A map manager exists only while the application holds a current FennetroActivity;
		// callers get null otherwise.
		if (currentActivity != null) {
			return currentActivity.getMapManager();
		} else {
			return null;
		}
	}

	@Override
	public void setRule(RuleTO rule) {
		this.rule = rule;
	}

	@Override
	public RuleTO getRule() {
		return this.rule;
	}

	@Override
	public BlobCacheManagerBase getBlobCacheManager() {
		return BlobCacheManagerAndroid.instance();
	}

	@Override
	public GpsData resolve(String guId) {
		// Lookup order is the UI root container, then any container below it in the UI hierarchy,
		// then the shard's own container, then the database. guId must be non-null while a shard
		// is attached, because equals is called on it.
		if (this.poiShard != null) {
			final ValueHolderContainer containerFromUI = poiShard.getValueHolderContainerFromUi();
			if (guId.equals(containerFromUI.getGuid())) {
				return containerFromUI.getGpsData(true, true);
			} else {
				final ValueHolderContainer containerInElement = containerFromUI.findContainerInHierarchy(guId);
				if (containerInElement != null) {
					return containerInElement.getGpsData(true, true);
				}
			}
		}
		// Reached when the UI tree has no match; this compares against getValueHolderContainer
		// rather than the UI copy and returns the shard's own GPS data.
		if (this.poiShard != null && this.poiShard.getValueHolderContainer().getGuid().equals(guId)){
			return this.poiShard.getGpsData(true);
		} else 
			return DBManager2.getInstance().getDBClient().getDbGpsData().resolve(guId);
	}

	@Override
	public GpsDatas resolveChildrenRecursive(String guId) {
		if (this.poiShard != null) {
			final ValueHolderContainer containerFromUI = poiShard.getValueHolderContainerFromUi();
			final ValueHolderContainer containerInElement = containerFromUI.findContainerInHierarchy(guId);
			if (containerInElement != null) {
				// collect all children
				final List<ValueHolderContainer> allChildren = containerInElement.getPoiInPoiChildArr();
				// The list grows while it is walked and size() is re-read on each pass, so this is
				// a breadth-first walk of every descendant. For example, children [A, B] where A
				// has child C give [A, B, C] after i=0; B and C add nothing.
				for (int i = 0; i < allChildren.size(); i++) {
					allChildren.addAll(allChildren.get(i).getPoiInPoiChildArr());
				}
				// convert it to GpsDatas
				final GpsDatas allChildrenGpsData = new GpsDatas();
				for (final ValueHolderContainer container : allChildren) {
					allChildrenGpsData.add(container.getGpsData(true, true));
				}
				return allChildrenGpsData;
			} 
		}
		// Used when there is no shard or the guid is not found in the UI hierarchy.
		return DBManager2.getInstance().getDBClient().getDbGpsData().resolveChildrenRecursive(guId);
	}

	@Override
	public GpsDatas resolveChildrenAttributesRecursive(String guId, PoiKey key) {
		return DBManager2.getInstance().getDbGpsData().resolveChildrenAttributesRecursive(guId, key);
	}
	
	@Override
	public GpsDatas resolveLocationHistory(String guId, JsQueryFilter filter) {
		// Returns an empty collection rather than null, so callers can iterate without a check.
		return new GpsDatas();
	}

	@Override
	public GpsDatas resolveParentsRecursive(String guId) {
		if (this.poiShard != null) {
			final ValueHolderContainer containerFromUI = poiShard.getValueHolderContainerFromUi();
			final GpsDatas allParentsGpsData = new GpsDatas();
			ValueHolderContainer current;
			// A guid other than the UI root is looked up with getPoiInPoiChild; the root itself
			// starts the walk directly.
			if (!containerFromUI.getGuid().equals(guId)) {
				current = containerFromUI.getPoiInPoiChild(guId);
			} else {
				current = containerFromUI;
			}
			if (current != null) {
				// Climbs toward the root adding each ancestor, nearest first, but not the starting
				// container. For example, C under A under root yields [A, root].
				while (current.getPoiInPoiParent() != null) {
					allParentsGpsData.add(current.getPoiInPoiParent().getGpsData(true, true));
					current = current.getPoiInPoiParent();
				}
			}
			// While a shard is attached the result comes from here even when the guid is unknown:
			// an empty collection, with no database fallback.
			return allParentsGpsData;
		} 
		return DBManager2.getInstance().getDBClient().getDbGpsData().resolveParentsRecursive(guId);
	}

}
