/*
 * Holds the GpsData records of one POI type, keyed by guid, and links them to their parents,
 * children and blob attachments. Records enter one at a time, from lists filtered by an attribute
 * value, from form input, from enmea files on disk, or from JSON. A parent-guid index is kept
 * alongside so children of a record can be found without a scan. Parent and child containers are
 * resolved through the shared PoiContainerManager, and the PoiConfig supplies meta info when
 * present. Separate lock objects guard the records, the parent index and the blob map.
 */
package net.fennetro.poi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PathId;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;

/**
 * A container to manage locally and aggregate all GpsDatas for a PoiConfig type
 * with a given poiUniqueId.
 */
public class PoiContainer {

	/**
	 * Also used as the name of the PropertyCollection built by toPropertyCollection.
	 */
	public static final String CLAZZNAME = "net.fennetro.poi.PoiContainer";
	private static Logger log = LoggerFactory.getLogger(PoiContainer.class.getName());

	/** The managed GpsDatas */
	private GpsDatas gpsDatas = new GpsDatas();
	/**
	 * Monitor for every access to gpsDatas; code that also touches gpsDataParentMap takes this
	 * lock first and the map's own monitor second, in that order everywhere.
	 */
	private Object gpsDatasSyncer = new Object();
	private GpsDataUpdatedFields gpsDataUpdatedFields;

	/** Generated as GpsData is added. Map of parents of the GpsDatas. */
	private Map<String, Set<GpsData>> gpsDataParentMap = new TreeMap<String, Set<GpsData>>();

	/**
	 * BlobInfos keyed by their guid, so adding a second BlobInfo with the same guid replaces the
	 * first; guarded by blobInfoMapSyncer.
	 */
	private Map<String, BlobInfo> blobInfoMap = new TreeMap<String, BlobInfo>();
	private Object blobInfoMapSyncer = new Object();

	private PoiContainerManager poiContainerManager;

	/**
	 * Maybe completely undefined if you have only GpsDatas and no meta
	 * information. You have to seek and probe if your poiContainer has a
	 * poiConfig defined, to decide
	 */
	private PoiConfig poiConfig;

	/**
	 * A null gpsDataMap leaves the container empty; otherwise its values replace the records and
	 * rebuild the parent index.
	 */
	public PoiContainer(PoiContainerManager poiContainerManager,
			PoiConfig poiConfig, Map<String, GpsData> gpsDataMap) {
		this.poiContainerManager = poiContainerManager;
		this.poiConfig = poiConfig;
		if (gpsDataMap != null) {
			setGpsDataMap(gpsDataMap);
		}
	}

	public PoiContainer(PoiContainerManager poiContainerManager,
			PoiConfig poiConfig) {
		this(poiContainerManager, poiConfig, (Map<String, GpsData>) null);
	}

	public boolean hasMetaInfo() {
		// Only checks that the manager has a PoiConfigManager; it says nothing about whether
		// poiConfig itself is set.
		return poiContainerManager.getPoiConfigManager() != null;
	}

	/**
	 * Returns an empty list when there is no config manager, so callers can iterate without a null
	 * check.
	 */
	public List<PoiConfig> getParentPoiConfigs() {
		PoiConfigManager poiConfigManager = poiContainerManager
				.getPoiConfigManager();
		if (poiConfigManager == null)
			return new ArrayList<PoiConfig>();
		return poiConfigManager.getParentPoiConfigArr(poiConfig);
	}

	/**
	 * Searches the parent configs in list order and returns the first attribute config found for
	 * metaKey, or null if none defines it.
	 */
	public PoiAttribConfig getParentPoiAttribConfig(String metaKey) {
		for (PoiConfig poiConfig : getParentPoiConfigs()) {
			PoiAttribConfig ret = poiConfig.getPoiAttribConfig(metaKey);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	/**
	 * Meta info wins when a parent defines the attribute; only without it does the key text
	 * decide, e.g. "form/image1" contains "/image" and is treated as a blob, while "form/name"
	 * returns false.
	 */
	public boolean isBlobtypeParent(final String metaKey) {
		PoiAttribConfig poiAttribConfig = getParentPoiAttribConfig(metaKey);
		if (poiAttribConfig != null)
			return poiAttribConfig.isBlobtype();

		// Without meta info decide by the inputId
		if (metaKey.contains("/image")) {
			log.info("Hack: inputId=" + metaKey + " is handled as blob");
			return true;
		}
		if (metaKey.contains("/signature")) {
			log.info("Hack: inputId=" + metaKey + " is handled as blob");
			return true;
		}
		if (metaKey.contains("/audio")) {
			log.info("Hack: inputId=" + metaKey + " is handled as blob");
			return true;
		}
		return false;
	}

	public void addEnmeas(List<GpsData> enmeas) {
		if (enmeas == null)
			return;
		for (GpsData g : enmeas) {
			addGpsData(g);
		}
	}

	/**
	 * A null or empty string is logged and dropped rather than parsed into an empty GpsData.
	 */
	public void addEnmea(String enmea) {
		if (enmea == null || enmea.length() == 0) {
			log.warn("Ignoring emtpy enmea " + this.toString());
			return;
		}
		addGpsData(new GpsData(enmea));
	}

	/**
	 * Add all those GpsData which have a filterValue of filterKey. <br>
	 * 
	 * @param enmeas
	 * @param poiAttribId
	 * @param poiAttribValue
	 * @param isInputTypeMultiSelect
	 * @return number of added GpsData
	 */
	public int addEnmeas(List<GpsData> enmeas, String poiAttribId,
			String poiAttribValue, String isInputTypeMultiSelect) {
		int count = 0;
		for (GpsData g : enmeas) {
			if (addGpsData(g, poiAttribId, poiAttribValue,
					isInputTypeMultiSelect))
				count++;
		}
		return count;
	}

	/**
	 * @param g
	 * @param poiAttribId
	 * @param poiAttribValue
	 * @param isInputTypeMultiSelect
	 * @return true if it has been added
	 */
	public boolean addGpsData(GpsData g, String poiAttribId,
			String poiAttribValue, String isInputTypeMultiSelect) {
		if (g == null) {
			return false;
		}
		// An empty attribute id means no filter, so the record is added and counted as accepted.
		if (poiAttribId == null || poiAttribId.length() == 0) {
			// Unfiltered, accept everything
			addGpsData(g);
			return true;
		}
		// Only the exact text "multiSelect" selects the multi-select test; any other value,
		// including null, falls through to the single-value comparison.
		if ("multiSelect".equals(isInputTypeMultiSelect)) {
			boolean includeIt = g.containsPoiValueMultiSelect(poiAttribId,
					poiAttribValue);
			if (includeIt)
				addGpsData(g);
			return includeIt;
		}

		// The info field is checked first and the poi value only as a fallback, e.g. for id
		// "status" and value "open", a record whose info is null but whose poi value is "open" is
		// still added.
		String poiAttrValue = g.getInfo(poiAttribId);
		if (poiAttrValue == null) {
			poiAttrValue = g.getPoiValue(poiAttribId, (String) null);
		}
		if (poiAttrValue == null)
			return false;
		if (poiAttrValue.equals(poiAttribValue)) {
			addGpsData(g);
			return true;
		}
		return false;
	}

	/**
	 * Add BlobInfo to this PoiContainer. <br>
	 * The BlobInfo may be global in this poiContainer or linked to a GpsData
	 * guid. <br>
	 * Check with BlobInfo.hasGuidParent().
	 * 
	 * @param blobInfo
	 * @return true if it was added
	 */
	public boolean addBlobInfo(BlobInfo blobInfo) {
		if (blobInfo == null)
			return false;
		// Invalid BlobInfos are logged and skipped, so the map only ever holds entries that passed
		// isValid.
		if (!blobInfo.isValid()) {
			log.info("BlobInfo is not valid, ignoring " + blobInfo.toString());
			return false;
		}
		synchronized (blobInfoMapSyncer) {
			blobInfoMap.put(blobInfo.getGuidNotNull(), blobInfo);
		}
		return true;
	}

	/**
	 * Get the BlobInfos which are linked to this parentGuid. <br>
	 * If parentGuid is null or the empty string a list of all BlobInfos linked
	 * to this poiContainer is returned.
	 * 
	 * @param parentGuid
	 * @return The list of BlobInfo (maybe empty, but never null)
	 */
	public List<BlobInfo> getBlobInfos(final String parentGuid) {
		List<BlobInfo> ret = new ArrayList<BlobInfo>();
		synchronized (blobInfoMapSyncer) {
			for (BlobInfo bi : blobInfoMap.values()) {
				if (parentGuid == null || parentGuid.length() == 0) {
					ret.add(bi);
				} else if (bi.hasGuidParent()) { // no recursive blob parents in
													// that case
					if (parentGuid.equals(bi.getGuidParent()))
						ret.add(bi);
				} else {
					// Look up the BlobInfo in the parent GpsData
					GpsData gpsData = getGpsData(parentGuid);
					if (gpsData == null) {
						// An unknown parent guid skips the current blob only; the loop goes on
						// with the remaining blobs.
						log.error("Unexpected: BlobInfo lookup but gpsData "
								+ parentGuid + " is not known");
						continue;
					}
					BlobInfo blobInfo = gpsData.getBlobInfoByGuid(bi.getGuid());
					if (blobInfo != null) {
						ret.add(bi);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * @return A comma separated list of GPSData guid strings
	 */
	public String getGuidCsv() {
		GpsData[] gpsDatas = getGpsDataArr();
		StringBuilder buf = new StringBuilder();
		for (GpsData gpsData : gpsDatas) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append(gpsData.getGuid());
		}
		return buf.toString();
	}

	public final int size() {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.size();
		}
	}

	/**
	 * Removing the old key and re-adding under the new guid happen under one lock, so no reader
	 * sees the record missing between the two steps. The nested lock in addGpsData is reentrant.
	 */
	public void notifyGpsDataGuidChange(GpsData gpsData, String oldGuid) {
		synchronized (gpsDatasSyncer) {
			gpsDatas.remove(oldGuid);
			addGpsData(gpsData);
		}
	}

	/**
	 * Adds the record and, if it names a parent guid, indexes it under that parent.
	 */
	public void addGpsData(GpsData gpsData) {
		synchronized (gpsDatasSyncer) {
			gpsDatas.add(gpsData);
			addToParentMap(gpsData);
		}
	}

	/**
	 * Form input without an "enmea" value is silently ignored.
	 */
	public void addGpsData(PropertyCollection formInput) {

		String enmea = formInput.getValue("enmea");
		if (enmea == null) {
			return;
		}
		addGpsData(formInput, new GpsData(enmea));
	}

	/**
	 * Add a GpsData by taking extra property values from the formInput map.
	 * 
	 * @param formInput
	 */
	public void addGpsData(PropertyCollection formInput, GpsData gpsData) {

		String loginName = formInput.getValue("loginName", (String) null);
		// An empty login name is not copied, so an existing login name on the record is kept.
		if (loginName != null && loginName.length() > 0) {
			gpsData.setLoginName(loginName);
		}

		String audioUrlValue = formInput.getValue("audioUrl", (String) null);
		if (audioUrlValue != null) {
			gpsData.addUserDataTransient("audioUrl", audioUrlValue);
		}

		BlobInfo[] imageBlobInfos = gpsData.getImageBlobInfos();
		for (BlobInfo bi : imageBlobInfos) {
			String base64 = bi.getBase64();
			String inputId = bi.getInputIdBase64(null);
			String imageBase64 = formInput.getValue(inputId);
			gpsData.addUserDataTransient(inputId, imageBase64);
		}

		for (BlobInfo bi : gpsData.getSignatureBlobInfos(true)) {
			String base64 = bi.getBase64();
			String inputId = bi.getInputIdBase64(null);
			String signatureBase64 = formInput.getValue(inputId);
			String type = bi.getTypeCounter();
			// A missing payload for the signature whose type counter is "1" falls back to the form
			// key "sigb64"; other signatures get whatever the lookup returned, possibly null.
			if (signatureBase64 == null && "1".equals(type)) {
				// The first signature may be submitted as "sigb64"
				signatureBase64 = formInput.getValue("sigb64");
			}
			gpsData.addUserDataTransient(inputId, signatureBase64);
		}

		// Every form key starting with "vectorOverlay" or "document" is carried over unchanged.
		for (PropertyPair pp : formInput.getAll()) {
			String key = pp.getKey();
			if (key.startsWith("vectorOverlay") || key.startsWith("document")) {
				gpsData.addUserDataTransient(key, pp.getValue());
			}
		}

		addGpsData(gpsData);
	}

	public void setGpsDataMap(Map<String, GpsData> gpsDataMap) {
		setGpsData(gpsDataMap.values());
	}

	/**
	 * Replaces all records and rebuilds the parent index from scratch, so parent entries of
	 * removed records do not survive.
	 */
	public void setGpsData(Collection<? extends GpsData> gpsDataArr) {
		synchronized (gpsDatasSyncer) {
			gpsDatas.clear();
			gpsDatas.addAll(gpsDataArr);
			synchronized (gpsDataParentMap) {
				gpsDataParentMap.clear();
				for (GpsData enmea : gpsDatas.getGpsDataList()) {
					addToParentMap(enmea);
				}
			}
		}
	}

	/**
	 * Replaces only the records; the parent index is not touched here.
	 */
	public void setGpsDatas(GpsDatas enmeas) {
		synchronized (gpsDatasSyncer) {
			gpsDatas.clear();
			gpsDatas.addAll(enmeas.getGpsDataList());
		}
	}

	public void clear() {
		synchronized (gpsDatasSyncer) {
			gpsDatas.clear();
			synchronized (gpsDataParentMap) {
				gpsDataParentMap.clear();
			}
		}
	}

	/**
	 * Records without a parent guid are not indexed and the method returns false. Sets are
	 * TreeSets, so records that compare equal under GpsData's natural ordering occupy one slot.
	 */
	private boolean addToParentMap(GpsData gpsData) {
		String parentGuid = gpsData.getParentGuid();
		if (parentGuid == null || parentGuid.length() == 0)
			return false;
		synchronized (gpsDataParentMap) {
			Set<GpsData> arr = gpsDataParentMap.get(parentGuid);
			if (arr == null) {
				arr = new TreeSet<GpsData>();
				gpsDataParentMap.put(parentGuid, arr);
			}
			arr.add(gpsData);
		}
		return true;
	}

	/**
	 * An unknown guid yields a new empty set instead of null; a known guid yields the set held in
	 * the index.
	 */
	public Set<GpsData> getGpsDataArrForParent(String guid) {
		synchronized (gpsDataParentMap) {
			Set<GpsData> arr = gpsDataParentMap.get(guid);
			if (arr == null) {
				return new TreeSet<GpsData>();
			}
			return arr;
		}
	}

	public GpsData getGpsData(String guid) {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.getGpsData(guid);
		}
	}

	/**
	 * Find the first GpsData whose poi value of searchKey equals searchVal.
	 * 
	 * @param searchKey
	 * @param searchVal
	 * @return null if not found
	 */
	public GpsData getGpsDataByPoiValue(String searchKey, String searchVal) {
		// An empty key never matches. A null searchVal is treated as "", so it finds the first
		// record whose value is the empty string; records with no value never match.
		if (searchKey == null || searchKey.length() == 0)
			return null;
		if (searchVal == null)
			searchVal = "";
		GpsData[] gpsDataArr = getGpsDataArr();
		for (GpsData gpsData : gpsDataArr) {
			String val = gpsData.getPoiValue(searchKey, (String) null);
			if (val != null && val.equals(searchVal))
				return gpsData;
		}
		return null;
	}

	public Collection<GpsData> getGpsDatas() {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.getGpsDataList();
		}
	}

	/**
	 * @return The actual guids of this poiContainer
	 */
	public Set<String> getGpsDataGuids() {
		Set<String> ret = new HashSet<String>();
		synchronized (gpsDatasSyncer) {
			for (GpsData g : gpsDatas.getGpsDataList()) {
				ret.add(g.getGuid());
			}
			return ret;
		}
	}

	/**
	 * @param guids
	 *            The guids you provide
	 * @return Those gpsData which have a guid not part of the guids provided as
	 *         argument
	 */
	public Collection<GpsData> getGpsDataWithoutGuids(Set<String> guids) {
		Set<GpsData> ret = new TreeSet<GpsData>();
		synchronized (gpsDatasSyncer) {
			for (GpsData gpsData : getGpsDataList()) {
				if (!guids.contains(gpsData.getGuid())) {
					ret.add(gpsData);
				}
			}
		}
		return ret;
	}
	
	public GpsData getGpsDataFirst() {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.getFirst();
		}
	}

	/**
	 * Builds an array under the lock, so iterating it afterwards needs no lock even if records are
	 * added meanwhile.
	 */
	public GpsData[] getGpsDataArr() {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.getGpsDataList().toArray(
					new GpsData[gpsDatas.getGpsDataList().size()]);
		}
	}

	public List<GpsData> getGpsDataList() {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.getGpsDataList();
		}
	}

	/**
	 * Get the list sorted by the given sorter fields
	 * 
	 * @return gpsDataList sorted
	 */
	public List<GpsData> getGpsDataList(PoiSorterFields poiSorterFields,
			final PoiContainerManager poiContainerManagerListSyncMasters) {
		List<GpsData> gpsDataList = getGpsDataList();
		return toGpsDataListSorted(gpsDataList,
				poiContainerManagerListSyncMasters, poiSorterFields);
	}

	/**
	 * @param sorterFields
	 *            the sort configuration
	 * @param gpsDataList
	 *            the data to be sorted
	 * @param poiContainerManagerListSyncMasters
	 *            the poi manager to access meta info
	 * @return the given list, sorted in place if sorting is needed
	 */
	public List<GpsData> toGpsDataListSorted(List<GpsData> gpsDataList,
			final PoiContainerManager poiContainerManagerListSyncMasters,
			final PoiSorterFields poiSorterFields) {
		if (poiSorterFields == null || !poiSorterFields.needsSorting()) {
			return gpsDataList;
		}
		final PoiConfig poiConfig = getPoiConfig();
		final String template = poiConfig.getInstanceMenuLabelTemplate(
				"ui.web", "");
		if (poiSorterFields.sortByLabelOnly() && template.length() == 0) {
			// Sorting by label needs a label template
			return gpsDataList;
		}
		// One ReplaceVariable is shared by all comparisons; recursive substitution is allowed and
		// errors do not throw, so a bad template cannot abort the sort.
		final ReplaceVariable replace = new ReplaceVariable();
		replace.setAllowRecursive(true);
		replace.setThrowException(false);
		/**
		 * By the first and optionally the second sort field.
		 **/
		class ProximityComparator implements Comparator<GpsData> {
			/**
			 * Equal guids compare as 0 before any field is read. Ties on the first sort field are
			 * broken by the second field only when one is configured; otherwise they stay 0.
			 */
			@Override
			public int compare(GpsData p1, GpsData p2) {
				/**
				 * Same guid is the same entry
				 */
				if (p1.getGuid().equals(p2.getGuid())) {
					return 0;
				}
				int comp = poiSorterFields.compare(
						poiContainerManagerListSyncMasters, poiConfig, p1, p2,
						PoiSorterFields.SORT_LEVEL.SORT_FIRST, template, replace);
				if (comp == 0) {
					if (!poiSorterFields.hasSortName2()) {
						return comp;
					}
					comp = poiSorterFields.compare(
							poiContainerManagerListSyncMasters, poiConfig, p1,
							p2, PoiSorterFields.SORT_LEVEL.SORT_SECOND, template, replace);
					return comp;
				}
				return comp;
			}
		}

		Collections.sort(gpsDataList, new ProximityComparator());
		return gpsDataList;
	}

	/**
	 * A null parentGuid gives an empty list; matching uses the parent guid stored on each record,
	 * not the parent index.
	 */
	public List<GpsData> getGpsDataWithParentGuid(final String parentGuid) {
		List<GpsData> ret = new ArrayList<GpsData>();
		if (parentGuid != null) {
			for (GpsData gpsData : getGpsDataArr()) {
				if (parentGuid.equals(gpsData.getParentGuid()))
					ret.add(gpsData);
			}
		}
		return ret;
	}

	/**
	 * @return The gpsData of this poiContainer and the direct children
	 */
	public List<GpsData> getGpsDataWithChildren(PoiSorterFields poiSorterFields,
			final PoiContainerManager poiContainerManagerListSyncMasters) {
		List<GpsData> gpsDataList = getGpsDataWithChildren();
		return toGpsDataListSorted(gpsDataList,
				poiContainerManagerListSyncMasters, poiSorterFields);
	}

	public List<GpsData> getGpsDataWithChildren() {
		List<GpsData> ret = new ArrayList<GpsData>();
		GpsData[] ownGpsDataArr = getGpsDataArr();
		// The child container lookup scans all containers of the manager once, before the loop,
		// not once per record.
		Collection<PoiContainer> children = getPoiContainerChildren().values();
		for (GpsData g : ownGpsDataArr) {
			ret.add(g);
			for (PoiContainer ch : children) {
				ret.addAll(ch.getGpsDataWithParentGuid(g.getGuid()));
			}
		}
		return ret;
	}

	public int getCountGpsData() {
		synchronized (gpsDatasSyncer) {
			return gpsDatas.size();
		}
	}

	public PoiConfigManager getPoiConfigManager() {
		return poiContainerManager.getPoiConfigManager();
	}

	public PoiConfig getPoiConfig() {
		return this.poiConfig;
	}

	public boolean isDeleteCascade() {
		PoiConfig poiCfg = getPoiConfig();
		if (poiCfg != null)
			return poiCfg.isDeleteCascade();
		return false;
	}

	/**
	 * Uses the config's id first, then the first record's id, and falls back to "" when both are
	 * missing.
	 */
	public String getPoiUniqueId() {
		PoiConfig poiCfg = getPoiConfig();
		if (poiCfg != null)
			return poiCfg.getPoiUniqueId();
		GpsData g = getGpsDataFirst();
		if (g != null)
			return g.getPoiUniqueId();
		return "";
	}

	/**
	 * Return the 'first' parent, there are potentially more than one, but we
	 * arbitrarily take the first.
	 * 
	 * @return null if none exists!
	 */
	public PoiContainer getPoiContainerParent() {
		// Only the first parent config is used; the manager may still return null if it has no
		// container for that id.
		List<PoiConfig> parentPoiConfigs = getParentPoiConfigs();
		if (parentPoiConfigs.size() > 0) {
			String parentPoiUniqueId = parentPoiConfigs.get(0)
					.getPoiUniqueId();
			return poiContainerManager.getPoiContainer(parentPoiUniqueId);
		}
		return null;
	}

	public String getParentPoiUniqueId() {
		// Reads the parent poi unique id from the standard parent path of the first record only;
		// null when empty or absent.
		GpsData gpsData = getGpsDataFirst();
		if (gpsData == null)
			return null;
		GpsDataAttribValue ret = gpsData.get(PathId.PARENT_STD("poiUniqueId"));
		if (ret != null)
			return ret.asString();
		return null;
	}

	/** Get a 'flat' list of all assigned parents */
	public Set<String> getParentPoiUniqueIds() {
		// With meta info the ids come from the parent configs; without it they come from the first
		// record. The result is never null.
		if (hasMetaInfo()) {
			List<PoiConfig> parents = getParentPoiConfigs();
			Set<String> ret = new HashSet<String>();
			for (PoiConfig poiConfig2 : parents) {
				ret.add(poiConfig2.getPoiUniqueId());
			}
			return ret;
		}
		final GpsData gpsData = getGpsDataFirst();
		if (gpsData == null)
			return new HashSet<String>();
		Set<String> ret = gpsData.getParentPoiUniqueIds();
		return ret == null ? new HashSet<String>() : ret;
	}

	/**
	 * @param searchPoiUniqueId
	 *            for example "net.fennetro.PoiConfig.worker.role"
	 * @return true if the above poiUniqueId is known as direct or indirect
	 *         parent of this poiContainer.
	 */
	public boolean hasParent(String searchPoiUniqueId) {
		if (searchPoiUniqueId == null || searchPoiUniqueId.length() == 0) {
			return false;
		}
		PoiContainer parent = getPoiContainerParent();
		if (parent == null)
			return false;
		if (searchPoiUniqueId.equals(getPoiContainerParent().getPoiUniqueId()))
			return true;
		parent = getPoiContainerParent();
		return parent.hasParent(searchPoiUniqueId);
	}

	/**
	 * Get all parent poiContainers
	 * 
	 * @return the map of ancestors, empty if none
	 */
	public Map<String, PoiContainer> getAncestorPoiContainers() {
		Map<String, PoiContainer> ret = new HashMap<String, PoiContainer>();
		getAncestorPoiContainersRecursive(ret, 0);
		return ret;
	}

	/**
	 * Collect the parent poiContainers, following the first known parent
	 * 
	 * @return the recursion depth reached
	 */
	private int getAncestorPoiContainersRecursive(Map<String, PoiContainer> ret,
			final int level) {
		final int MAX_DEPTH = 50;
		final int cycleLevel = level + 1; // Our level is one higher if called
											// recursively
		if (cycleLevel > MAX_DEPTH) {
			log.error("Illegal recursion depth = " + MAX_DEPTH + ", stopped!");
			return cycleLevel;
		}
		Set<String> parentUniqueIds = getParentPoiUniqueIds();
		if (parentUniqueIds != null) {
			for (String parentId : parentUniqueIds) {
				PoiContainer parent = poiContainerManager
						.getPoiContainer(parentId);
				if (parent != null) {
					ret.put(parentId, parent);
					return parent.getAncestorPoiContainersRecursive(ret,
							cycleLevel);
				}
			}
		}
		return cycleLevel;
	}

	public Map<String, PoiContainer> getPoiContainerChildren() {
		return getPoiContainerChildren(Boolean.TRUE);
	}

	/** Find the poiContainers which have this poiContainer as parent */
	public Map<String, PoiContainer> getPoiContainerChildren(
			boolean matchAllParents) {
		final String myPoiUniqueId = getPoiUniqueId();
		Map<String, PoiContainer> c = new HashMap<String, PoiContainer>();
		PoiContainer[] poiContainerArr = poiContainerManager
				.getPoiContainerArr();
		for (PoiContainer pc : poiContainerArr) {
			if (matchAllParents) {
				if (pc.getParentPoiUniqueIds().contains(myPoiUniqueId)) {
					c.put(pc.getPoiUniqueId(), pc);
				}
			} else {
				if (myPoiUniqueId.equals(pc.getParentPoiUniqueId())) {
					c.put(pc.getPoiUniqueId(), pc);
				}
			}
		}
		return c;
	}

	/**
	 * Writes one line per record to "Poi#<id>.enmea", escaping embedded newlines as "&nl;" so each
	 * record stays on one line. The file name filter is matched against the absolute path. Returns
	 * the record count, or 0 when filtered or on any failure.
	 */
	public int writePoisToPath(String storageDir, String fileNameFilter) {
		String fileName = "Poi#"
				+ PoiConfigManager.makeValidFileName(poiConfig.getPoiUniqueId())
				+ ".enmea";
		File storeDir = new File(storageDir);
		// mkdirs creates missing parent directories; its result is not checked, so a failure shows
		// up when the stream is opened.
		storeDir.mkdirs();
		File f = new File(storeDir, fileName);
		String absName = f.getAbsolutePath();
		if (!absName.endsWith(".enmea")) {
			log.info("Ignore none .enmea extension " + absName);
			return 0;
		}
		if (fileNameFilter != null && fileNameFilter.length() > 0) {
			if (!absName.contains(fileNameFilter)) {
				log.info("Ignore filtered " + absName);
				return 0;
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(f);
			GpsData[] gpsDataArr = getGpsDataArr();
			for (GpsData gpsData : gpsDataArr) {
				String str = gpsData.makeFennetroString();
				String newLine = "\n";
				if (newLine.length() > 0) {
					str = ReplaceVariable.replaceAll(str, newLine, "&nl;");
				}
				fos.write(FennetroConstants.toUtf8Bytes(str));
				fos.write(FennetroConstants.toUtf8Bytes(newLine));
			}
			fos.close();
			log.info("Written " + gpsDataArr.length + " " + absName);
			return gpsDataArr.length;
		} catch (Throwable t) {
			t.printStackTrace();
			log.warn("Failed writing " + absName);
		}
		return 0;
	}

	/**
	 * Reads every regular file in the directory, skipping subdirectories, and applies the
	 * extension, poi unique id and name filters, in that order. Results are keyed by guid, so a
	 * record seen twice keeps the last one read.
	 */
	public static Map<String, GpsData> loadPoisFromPath(String storageDir,
			String poiUniqueId, String fileNameFilter, String fileExtension) {
		Map<String, GpsData> ret = new HashMap<String, GpsData>();
		File storeDir = new File(storageDir);
		log.info("Parsing path " + storeDir.getAbsolutePath());
		File[] files = storeDir.listFiles();
		if (files == null)
			return ret;
		for (File f : files) {
			if (f.isDirectory()) {
				log.info("Ignoring subdir " + f.getAbsolutePath());
				continue;
			}
			String absName = f.getAbsolutePath();
			String fileName = f.getName();
			if (fileExtension != null && fileExtension.length() > 0) {
				if (!absName.endsWith(fileExtension)) {
					log.info("Ignoring not " + fileExtension + " extension "
							+ fileName);
					continue;
				}
			}
			// The poi unique id is recovered from the file name, so a file written by
			// writePoisToPath is matched back to its container's id.
			if (poiUniqueId != null && poiUniqueId.length() > 0) {
				String fileInPoiUniqueId = PoiConfigManager
						.fileNameToPoiUniqueId(fileName);
				if (!poiUniqueId.equals(fileInPoiUniqueId)) {
					log.info("Ignoring not " + fileInPoiUniqueId
							+ " poiUniqueIdFilter " + poiUniqueId + " of "
							+ fileName);
					continue;
				}
			}
			if (fileNameFilter != null && fileNameFilter.length() > 0) {
				if (!absName.contains(fileNameFilter)) {
					log.info("Ignoring not fileNameFilter match "
							+ fileNameFilter + " " + fileName);
					continue;
				}
			}
			byte[] readFile;
			try {
				readFile = FileLocator.readFile(f);
			} catch (ZenviVexException e) {
				e.printStackTrace();
				log.warn("Can't load " + absName);
				continue;
			}
			if (readFile == null || readFile.length == 0) {
				log.info("Ignoring empty " + absName);
				continue;
			}
			String gpsDataRawXml = FennetroConstants.toUtf8String(readFile);
			// JSON content is either an array of records or a single record object; anything else
			// is read as the line format.
			if (FennetroConstants.isJson(gpsDataRawXml)) {
				if (gpsDataRawXml.startsWith("[")) {
					GpsDatas gpsDatas = GpsDatas
							.parseFromJsonArray(gpsDataRawXml);
					for (GpsData gpsData : gpsDatas.getGpsDataArr()) {
						ret.put(gpsData.getGuid(), gpsData);
					}
				} else {
					GpsData gpsData = new GpsData(gpsDataRawXml);
					ret.put(gpsData.getGuid(), gpsData);
				}
			} else {
				// String.split drops trailing empty strings, so the newline written after the last
				// record does not produce an empty extra record.
				String[] enmeaArr = gpsDataRawXml.split("\n");
				for (String str : enmeaArr) {
					String originNewLine = "&nl;";
					// Undoes the "&nl;" escaping applied by writePoisToPath before each line is
					// parsed.
					if (originNewLine.length() > 0) {
						str = ReplaceVariable.replaceAll(str, originNewLine,
								"\n");
					}
					GpsData gpsData = new GpsData(str);
					ret.put(gpsData.getGuid(), gpsData);
				}
				log.info("Loaded gpsData.count=" + enmeaArr.length + " from "
						+ fileName);
			}
		}
		return ret;
	}

	public static PoiContainer loadPoiContainerFromPath(String storageDir,
			PoiContainerManager poiContainerManager, PoiConfig poiConfig,
			String poiUniqueId, String fileNameFilter) {
		// The last argument is used as file extension filter
		Map<String, GpsData> gpsDataMap = loadPoisFromPath(storageDir,
				poiConfig.getPoiUniqueId(), null, fileNameFilter);
		return new PoiContainer(poiContainerManager, poiConfig,
				gpsDataMap);
	}

	public String toXml(GpsDataSerializationOptions options) {
		return toPropertyCollection(options).toXml();
	}

	public String toJsonPropertyCollectionFmt(GpsDataSerializationOptions options) {
		return toPropertyCollection(options).toJson(true, 2);
	}

	/**
	 * Two entries: the config as a property collection and the records as a JSON array string.
	 */
	public PropertyCollection toPropertyCollection(GpsDataSerializationOptions options) {
		PropertyCollection ret = new PropertyCollection(CLAZZNAME, "all");
		ret.add(new PropertyPair(
				"net.fennetro.PoiConfig", poiConfig
						.toJsonPropertyCollection()));
		ret.add(new PropertyPair("net.fennetro.util.GpsDatas", gpsDatas
				.toJsonArrayStr(options)));
		return ret;
	}

	public String toJsonStr(int indent, boolean isFullGpsDataParentRef, boolean recursiveOnlyGuid) {
		JSONObject obj = toJsonOrgObject(isFullGpsDataParentRef, recursiveOnlyGuid);
		return obj.toString(indent);
	}

	/**
	 * Uses the same two keys that parseFromJsonObject reads back.
	 */
	public JSONObject toJsonOrgObject(boolean isFullGpsDataParentRef, boolean recursiveOnlyGuid) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("net.fennetro.PoiConfig", poiConfig
				.toJsonObject());
		props.put("net.fennetro.util.GpsDatas", gpsDatas
				.toJsonObjectJsonOrg_(isFullGpsDataParentRef, recursiveOnlyGuid));
		return new JSONObject(props);
	}

	public static PoiContainer parseFromJsonObject(String json) {
		return parseFromJsonObject(null, json);
	}

	public static PoiContainer parseFromJsonObject(PoiContainerManager poiContainerManager,
			String jsonPoiContainerStr) {
		if (jsonPoiContainerStr == null || jsonPoiContainerStr.length() == 0) {
			return null;
		}
		JSONObject jsonPoiContainer = new JSONObject(jsonPoiContainerStr);
		return parseFromJsonObject(poiContainerManager, jsonPoiContainer);
	}

	/**
	 * Returns null when the config key is missing or the config cannot be parsed. The container is
	 * registered with the manager before its records are loaded.
	 */
	public static PoiContainer parseFromJsonObject(PoiContainerManager poiContainerManager,
			JSONObject jsonPoiContainer) {
		if (jsonPoiContainer == null)
			return null;
		if (!jsonPoiContainer.has("net.fennetro.PoiConfig"))
			return null;
		JSONObject jsonPoiConfig = jsonPoiContainer
				.getJSONObject("net.fennetro.PoiConfig");
		PoiConfig poiConfig = PoiConfig.parseFromJsonObject(jsonPoiConfig);
		if (poiConfig == null)
			return null;
		PoiContainer ret = new PoiContainer(poiContainerManager, poiConfig);
		if (poiContainerManager != null) {
			poiContainerManager.addPoiContainer(ret);
		}
		if (jsonPoiContainer.has("net.fennetro.util.GpsDatas")) {
			GpsDatas gpsDatas = null;
			Object gpsDatasItm = jsonPoiContainer.get("net.fennetro.util.GpsDatas");
			// The records may be stored either as a JSON array or as a JSON object; any other type
			// leaves the container empty.
			if (gpsDatasItm instanceof JSONArray) {
				gpsDatas = GpsDatas.parseFromJsonArray(jsonPoiContainer
						.getJSONArray("net.fennetro.util.GpsDatas"));
			} else if (gpsDatasItm instanceof JSONObject) {
				gpsDatas = GpsDatas.parseFromJsonObject(jsonPoiContainer
						.getJSONObject("net.fennetro.util.GpsDatas"));
			}
			if (gpsDatas != null) {
				// setGpsDatas replaces the records but leaves the parent index empty.
				ret.setGpsDatas(gpsDatas);
			}
		}
		return ret;
	}

	public static PoiContainer parse(PropertyCollection propertyCollection) {
		// Not supported, always null
		return null;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (poiConfig != null)
			buf.append(poiConfig.toString());
		else
			buf.append(getPoiUniqueId()).append(", no PoiConfig loaded");
		buf.append("\ngpsData.count=").append(getCountGpsData());
		return buf.toString();
	}

	public void setPoiConfig(PoiConfig poiConfig) {
		this.poiConfig = poiConfig;
	}

	/**
	 * Stored and returned as given; nothing in this class reads or updates it.
	 */
	public GpsDataUpdatedFields getGpsDataUpdatedFields() {
		return gpsDataUpdatedFields;
	}

	public void setGpsDataUpdatedFields(
			GpsDataUpdatedFields gpsDataUpdatedFields) {
		this.gpsDataUpdatedFields = gpsDataUpdatedFields;
	}

}
