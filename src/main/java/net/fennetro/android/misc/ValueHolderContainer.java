package net.fennetro.android.misc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.FennetroNaturalComparator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ValueHolderContainer handles a collection of ValueHolders (which generally are the attributes of a POI)
 * and allows for direct child/parent ValueHolderContainers relationship, managed via guid. Thus
 * a whole poiInPoi (task) hierarchy actually is done by a hierarchy of possibly several ValueHolderContainers.
 */
public class ValueHolderContainer {

    /**
     * The asynchronous loaders invoke this on the main thread.
     */
    public interface I_ValueHolderContainerCallback {
        void onValueHolderContainerLoaded(ValueHolderContainer valueHolderContainer);
    }

    private static final transient String PATH_PARENT_STD_GUID = "parent.std.guid";

    private static final transient Logger log = LoggerFactory.getLogger(ValueHolderContainer.class.getName());

    /**
     * One holder per path id, and every access locks this map.
     */
    private final Map<PathId, ValueHolder> valueHolders = new HashMap<>();

    /** Caches the path id that a query id has been resolved to */
    private final Map<String, PathId> valueHolderQueryCache = new HashMap<>();

    private final transient Map<String, Map<String, ValueHolderContainer>> poiInPoiChildren = new HashMap<>();

    /**
     * Keyed by the guid of the deleted child.
     */
    private transient Map<String, ValueHolderContainer> poiInPoiChildrenDeletedLocally = new HashMap<>();

    private Map<String, Object> userObjectMap = new HashMap<>();

    private transient Object userUiTag;

    private transient boolean isNewCreated;
    private transient ValueHolderContainer poiInPoiParent;

    private transient String initialUniqueKey;
    private String poiUniqueIdWithPrimaryKey;
    private transient PoiConfig poiConfig;
    private transient EnmeaState enmeaState;

    private ValueHolderContainer() {
    }

    public ValueHolderContainer(ValueHolder valueHolder) {
        addValueHolder(valueHolder);
    }

    public ValueHolderContainer(PoiConfig poiConfig, EnmeaState enmeaState, ValueHolderContainer poiInPoiParent, boolean isNewCreated) {

        if (poiConfig != null) {
            poiUniqueIdWithPrimaryKey = poiConfig.getPoiUniqueIdWithPrimaryKey();
        }
        this.poiConfig = poiConfig;
        this.isNewCreated = isNewCreated;
        this.enmeaState = enmeaState;
        // enmeaState and poiConfig must be assigned before this call, because with a non-null
        // parent it reparents enmeaState and may ask getPoiConfig() for a foreign key attribute.
        setPoiInPoiParent(poiInPoiParent, false);

        // enmeaState must not be null here. The parent's relationship holders were added just
        // above, and attribute holders loaded now replace any holder with the same path id.
        preloadFromConfig(poiConfig, enmeaState.getGpsDataForReading());
        // Runs last, so copied parent reference values replace holders that preloadFromConfig
        // created for the same path ids.
        updateReferencesToParent();
    }

    /**
     * Stores a user object under the given key.
     * Returns true, if the key existed already and has been overwritten
     */
    public boolean setUserObject(String key, Object valueObj) {
        if (key == null || key.length() == 0) {
            return false;
        }
        // A key mapped to null counts as not existing, so overwriting it returns false.
        Object oldValue = userObjectMap.put(key, valueObj);
        return oldValue != null;
    }

    /**
     * Returns the user object stored under the given key, or defaultValue if the key is unknown
     */
    public Object getUserObject(String key, Object defaultValue) {
        // A key stored with a null value returns null rather than defaultValue.
        if (! userObjectMap.containsKey(key)) {
            return defaultValue;
        } else {
            return userObjectMap.get(key);
        }
    }

    public Object removeUserObject(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        return userObjectMap.remove(key);
    }

    public void setNewCreated(boolean isNewCreated) {
        this.isNewCreated = isNewCreated;
    }

    public boolean getIsNewCreated() {
        return isNewCreated;
    }

    /** Returns the guid of the EnmeaState, falling back to the guid of the GpsData if it is missing */
    public String getGuid() {
        String guid = getEnmeaState(false).getGpsDataGuid();
        if (guid == null) {
            String guidFromGpsData = getGpsData(false).getGuid();
            log.error("Unexpected: EnmeaState GUID is null. Falling back to GpsData guid...");
            return guidFromGpsData;
        } else {
            return guid;
        }
    }

    public synchronized boolean hasGuid() {
        return enmeaState != null && enmeaState.getGpsDataForReading() != null;
    }

    /**
     * Creates a value holder for each attribute config of the given poiConfig from the given gpsData,
     * plus the address and location attributes.
     */
    public void preloadFromConfig(PoiConfig poiConfig, GpsData gpsData) {

        if (gpsData == null) {
            log.warn("preloadFromConfig called with gpsData=null");
            return;
        }

        if (poiConfig == null) {
            log.warn("preloadFromConfig called with poiConfig=null");
            return;
        }

        gpsData.setPoiConfig(poiConfig);

        PoiAttribConfig[] attribConfigArr = poiConfig.getPoiAttribConfigArr();
        int row = 0;
        // Only negative rows are overwritten, and the counter advances only for attributes that
        // get loaded. A web additional input still gets the current row before it is skipped. For
        // example, rows -1, -1, -1 where the second is a web additional input become 0, 1, 1.
        for (PoiAttribConfig attribConfig : attribConfigArr) {
            if (attribConfig.getRow() < 0) {
                attribConfig.setRow(row);
            }
            if (GpsData.isWebAdditionalInputId(attribConfig.getId())) {
                continue;
            }
            loadAttribute(attribConfig, gpsData);
            row++;
        }

        // Address and location are loaded after the configured attributes as internal holders, so
        // they replace configured holders with the same path id.
        PoiAttribConfig poiAttribConfigAddress = new PoiAttribConfigFactory().getPoiAttribConfig(gpsData.getPoiUniqueId(), "_address");
        loadAttribute(poiAttribConfigAddress, gpsData, true);

        loadAttribute(GnssInfoKeys.KEY_LOC__, gpsData, true);
    }

    public ValueHolder loadAttribute(PoiAttribConfig poiAttribConfig, GpsData gpsData) {
        return loadAttribute(poiAttribConfig, gpsData, false);
    }

    /** Creates and adds a value holder for the given attribute config with the value found in gpsData or its POI
     */
    public ValueHolder loadAttribute(PoiAttribConfig poiAttribConfig, GpsData gpsData, boolean isInternal) {
        String id = poiAttribConfig.getId();
        PathId path = poiAttribConfig.getGpsDataPathId(PoiConfigManagerDB.instance());

        GpsDataAttribValue value = null;
        ValueHolder valueHolder = null;

        try {
            // The value is taken from the data's path first, then from the POI info under the
            // plain attribute id.
            value = gpsData.get(path);
            if (value == null) {
                PoiInfo poiInfo = gpsData.getPoi(false);
                if (poiInfo != null) {
                    value = poiInfo.get(new PathId(id));
                }
            }
            if (value != null) {
                valueHolder = new ValueHolder(poiAttribConfig, value, isInternal);
            }
        } catch (Throwable e) {
            log.error("Could not insert Value from GpsData: " + path);
            e.printStackTrace();
        }

        // never leave the attribute without a value holder
        if (valueHolder == null) {
            valueHolder = new ValueHolder(poiAttribConfig, new GpsDataTrivialValue(null), isInternal);
        }

        addValueHolder(valueHolder);

        return valueHolder;
    }
    /**
     * Adds the value holders of the given container whose path ids are not known yet
     */
    public void addValueHolder(ValueHolderContainer valueHolderContainer) {

        // Adding a container to itself is ignored. Unlike addValueHolder(ValueHolder), holders
        // already present keep their place, so the first one wins.
        if (valueHolderContainer == null || this == valueHolderContainer) {
            return;
        }

        synchronized (valueHolders) {

            for (ValueHolder valueHolder : valueHolderContainer.getValueHolderArr()) {
                PathId pathId = valueHolder.getPathId();
                if (! valueHolders.containsKey(pathId)) {
                    valueHolders.put(pathId, valueHolder);
                } else {
                    log.error("TODO: Fix valueHodler from UI handling, this is known already: " + valueHolder);
                }
            }
        }
    }

    public void addValueHolder(ValueHolder valueHolder) {
        if (valueHolder == null) {
            return;
        }

        synchronized (valueHolders) {
            // A holder with an existing path id replaces the previous one, so the last one wins.
            valueHolders.put(valueHolder.getPathId(), valueHolder);
        }
    }

    public boolean hasValueHolder(ValueHolder valueHolder) {
        synchronized (valueHolders) {
            return valueHolders.containsValue(valueHolder);
        }
    }

    public ValueHolder[] getValueHolderArr() {
        synchronized (valueHolders) {
            // Returns a snapshot, so callers can iterate without holding the lock while holders
            // are added or removed.
            List<ValueHolder> valueHolderList = new ArrayList<ValueHolder>(valueHolders.values());
            return valueHolderList.toArray(new ValueHolder[0]);
        }
    }

    public int size() {
        synchronized (valueHolders) {
            return valueHolders.size();
        }
    }

    /** For example "parent.std.guid" */
    public ValueHolder getValueHolder(PathId pathId) {
        synchronized (valueHolders) {
            return valueHolders.get(pathId);
        }
    }
    /** Looks up a value holder by id, also trying the id as regex */
    public ValueHolder getValueHolder(String id) {
        return getValueHolder(id, true);
    }

    /**
     * @param tryRegex If true, the id is also matched as regex against the complete attribute ids,
     *                 and previously cached query results are used
     * @param id The path id, plain attribute id or regex to look up
     */
    public ValueHolder getValueHolder(String id, boolean tryRegex) {

        if (id == null || id.length() == 0) {
            return null;
        }

        ValueHolder valueHolder;

        synchronized (valueHolders) {

            // 1. search for attribute id of GpsData
            PathId idToFind_GpsDataPathId = new PathId(id, new PathId.Opts(false, true, true));
            valueHolder = valueHolders.get(idToFind_GpsDataPathId);
            if (valueHolder != null) {
                return valueHolder;
            }


            if (! (id.contains(".") || id.contains("/"))) {
                // a plain id may be a POI or STD attribute
                if (valueHolders.get(PathId.POI(id)) != null) {
                    return valueHolders.get(PathId.POI(id));
                }
                if (valueHolders.get(PathId.STD(id)) != null) {
                    return valueHolders.get(PathId.STD(id));
                }
            }

            // 2. use a previously resolved path id for this query id
            PathId idToFind_IdPlan = valueHolderQueryCache.get(id);
            // Cached path ids are only trusted when tryRegex is set and the holder still exists. A
            // stale entry falls through to the scan.
            if (idToFind_IdPlan != null) {
                if (tryRegex && valueHolders.containsKey(idToFind_IdPlan)) {
                    return valueHolders.get(idToFind_IdPlan);
                }
            }
            // 3. search for attribute id of PoiConfig, by stripped id, by id or by regex
            boolean isMoreLikelyRegex = StringUtils.containsAny(id, ".*+?[]()\\^\u00a7{}|");
            // HashMap iteration order is unspecified, so when several attributes match the id or
            // regex, which holder is returned is not fixed.
            for (ValueHolder iterValueHolder : valueHolders.values()) {
                PoiAttribConfig poiAttribConfig = iterValueHolder.getPoiAttribConfig();
                if (poiAttribConfig == null) {
                    continue;
                }
                if (id.equals(poiAttribConfig.getIdStripped()) || poiAttribConfig.isSame(id)) {
                    valueHolderQueryCache.put(id, iterValueHolder.getPathId());
                    return iterValueHolder;
                }
                if (! isMoreLikelyRegex || ! tryRegex) {
                    continue;
                }
                // matches() must match the whole complete id, not a substring.
                if (poiAttribConfig.getIdComplete().matches(id)) {
                    valueHolderQueryCache.put(id, iterValueHolder.getPathId());
                    return iterValueHolder;
                }
            }

            return null;
        }
    }

    /**
     * @return a copy the valueHolders sorted by their poiAttribConfig.getRow()
     */
    public ArrayList<ValueHolder> getValueHolderArrSortByRow() {

        ArrayList<ValueHolder> valueHolderArrayList;

        synchronized (valueHolders) {
            valueHolderArrayList = new ArrayList<>(valueHolders.values());
        }

        // Holders without an attribute config sort first. Equal rows keep the map's unspecified
        // order, since the sort is stable.
        Collections.sort(valueHolderArrayList, (o1, o2) -> {
            PoiAttribConfig poiAttribConfig1 = o1.getPoiAttribConfig();
            PoiAttribConfig poiAttribConfig2 = o2.getPoiAttribConfig();

            if (poiAttribConfig1 == null && poiAttribConfig2 == null) {
                return 0; // unexpected
            } else if (poiAttribConfig1 == null) {
                return -1;
            } else if (poiAttribConfig2 == null) {
                return 1;
            } else if (poiAttribConfig1.getRow() < poiAttribConfig2.getRow()) {
                return -1;
            } else if (poiAttribConfig1.getRow() > poiAttribConfig2.getRow()) {
                return 1;
            } else {
                return 0;
            }
        });

        return valueHolderArrayList;
    }

    public PoiConfig getPoiConfig() {
        if (poiConfig == null) {
            // The loaded config is cached. If it is unknown, the lookup is repeated on the next
            // call.
            poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(getPoiUniqueId());
        }
        return poiConfig;
    }

    /**
     * @return Only this container's attribute's
     */
    public PoiAttribConfig[] getPoiAttribConfigArr() {
        ValueHolder[] valueHolderArr = getValueHolderArr();
        ArrayList<PoiAttribConfig> list = new ArrayList<>();
        for (int i = 0; i < valueHolderArr.length; i++) {
            PoiAttribConfig poiAttribConfig = valueHolderArr[i].getPoiAttribConfig();
            if (poiAttribConfig != null) {
                list.add(poiAttribConfig);
            }
        }
        return list.toArray(new PoiAttribConfig[0]);
    }

    public List<BlobInfo> getBlobInfosWithBinaryData() {
        ValueHolder[] valueHolderArr = getValueHolderArr();
        List<BlobInfo> blobInfos = new ArrayList<>();

        for (ValueHolder valueHolder : valueHolderArr) {
            BlobInfo blobInfo = valueHolder.getBlobInfo(true);
            if (blobInfo != null) {
                blobInfos.add(blobInfo);
            }
        }

        return blobInfos;
    }

    /**
     * @param applyValueHolders If true, the gpsData.get(pathId) for each attribute will be set from the value
     *                          of the attribute valueHolder.getValue(), unless both attribute values are equal
     *                          (in GpsData.EDITING mode)
     */
    public synchronized GpsData getGpsData(boolean applyValueHolders) {
        return getGpsData(applyValueHolders, false);
    }

    public synchronized GpsData getGpsData(boolean applyValueHolders, boolean openReadonly) {

        PoiConfig poiConfigCurrent = getPoiConfig();

        if (enmeaState == null || enmeaState.isChildDeletedLocally()) {
            return null;
        }

        GpsData workingEditorGpsData = null;
        // Read-only callers of a POI without an editor get the reading copy directly, and holder
        // values are not applied even when applyValueHolders is true.
        if (openReadonly && ! enmeaState.hasGpsDataEditor()) {
            return enmeaState.getGpsDataForReading();
        }

        GpsData gpsDataForReading = enmeaState.getGpsDataForReading();
        if (applyValueHolders) {
            for (ValueHolder valueHolder : getValueHolderArr()) {
                PathId pathId = valueHolder.getPathId();
                PoiAttribConfig poiAttribConfig = valueHolder.getPoiAttribConfig();
                if (poiAttribConfig != null) {
                    // POI-in-POI variants, plain guid attributes and the modification stamps are
                    // never written back from the holders.
                    if (poiAttribConfig.isPoiInPoiVariant() || poiAttribConfig.isGuidPlain()) {
                        // no need to set this
                        continue;
                    }
                    String idStripped = poiAttribConfig.getIdStripped();
                    if ("modifiedBy".equals(idStripped) || "mts".equals(idStripped)) {
                        continue;
                    }
                    if ("_mts".equals(idStripped)) {
                        log.error("_mts instead of mts seems to be send by mistake from Javascript server stuff");
                        continue;
                    }
                }
                GpsDataAttribValue valueHolderValue = valueHolder.getValue();
                if (valueHolderValue != null) {
                    GpsDataAttribValue gpsDataValue = gpsDataForReading.get(pathId);
                    // The editing copy is only fetched on the first value that differs, so a POI
                    // without changes never gets an editor opened here.
                    if (gpsDataValue == null || ! gpsDataValue.equals(valueHolderValue)) {
                        if (workingEditorGpsData == null) {
                            workingEditorGpsData = enmeaState.getGpsDataForEditing();
                            // The replacement EnmeaState keeps the parent guid and the current
                            // PoiConfig.
                            if (workingEditorGpsData == null) {
                                log.error("Unexpected EnmeaSate.getGpsDataForEditing returned null");
                                String parentGUID = getPoiInPoiParent() != null ? getPoiInPoiParent().getGuid() : null;
                                enmeaState = DBGpsData.createEnmeaStateLocalCreated(new GpsData(true), parentGUID);
                                enmeaState.getGpsDataForReading().setPoiConfig(poiConfigCurrent);
                                workingEditorGpsData = enmeaState.getGpsDataForEditing();
                             }
                        }
                        // A holder whose value is null removes the path from the editing copy
                        // instead of storing a null value.
                        if (valueHolderValue.isNull()) {
                            workingEditorGpsData.remove(pathId);
                        } else {
                            workingEditorGpsData.put(pathId, valueHolderValue);
                        }
                    }
                }
            }
        }

        if (openReadonly && workingEditorGpsData == null) {
            return gpsDataForReading;
        }
        // enmeaState may have been replaced above, so the reading copy is fetched again instead of
        // reusing gpsDataForReading.
        if (openReadonly) {
            return enmeaState.getGpsDataForReading();
        }
        // Non read-only callers always get the editing copy, even when applyValueHolders is false.
        return enmeaState.getGpsDataForEditing();
    }

    public String getPoiUniqueIdWithPrimaryKey() {
        return poiUniqueIdWithPrimaryKey;
    }

    public String getPoiUniqueId() {
        PoiConfig poiConfigCurrent = getPoiConfig();
        if (poiConfigCurrent == null) {
            // Without a PoiConfig, the poiUniqueId stored in the data is used.
            return enmeaState.getGpsDataForReading().getPoiUniqueId();
        }
        return poiConfigCurrent.getPoiUniqueId();
    }

    /** Returns the direct child with the given guid, or null */
    public ValueHolderContainer getPoiInPoiChild(String guid) {

        if (guid == null || guid.isEmpty()) {
            return null;
        }

        synchronized (poiInPoiChildren) {
            // If the same guid were present under several poiUniqueIds, the first group found in
            // HashMap order would win.
            for (Map<String, ValueHolderContainer> zoneMap : poiInPoiChildren.values()) {
                if (zoneMap.get(guid) != null) {
                    return zoneMap.get(guid);
                }
            }
            return null;
        }
    }

    /**
     * Performs a breadth-first search starting at this
     * {@linkplain ValueHolderContainer} to find the container with given GUID
     * amongst this one and its {@linkplain #poiInPoiChildren} descendants. */
    public ValueHolderContainer findPoiInPoiChildByGuid(String guid) {
        if (guid == null || guid.isEmpty()) {
            return null;
        }

        Queue<ValueHolderContainer> searchPoolPoiInPoiChildren = new LinkedList<>();
        // This container itself is checked first. Descendants are visited through the live
        // children only, not the locally deleted ones.
        searchPoolPoiInPoiChildren.add(this);
        while (!searchPoolPoiInPoiChildren.isEmpty()) {
            ValueHolderContainer valueHolderContainer = searchPoolPoiInPoiChildren.remove();

            if (guid.equals(valueHolderContainer.getGuid())) {
                return valueHolderContainer;
            }

            List<ValueHolderContainer> childArr = valueHolderContainer.getPoiInPoiChildArr();
            searchPoolPoiInPoiChildren.addAll(childArr);
        }

        return null;
    }

    /**
     * Returns an array that contains all the {@linkplain ValueHolderContainer}s
     * of the hierarchy below and including this object, in breadth-first order.
     * <p/>
     * For example, if the current {@linkplain ValueHolderContainer} object, which
     * corresponds to the root node of the task, has two children and each of
     * these two children has other one child, then this array contains
     * all the object nodes of this hierarchy.
     */
    public ValueHolderContainer[] getValueHolderContainerArrCompleteHierarchy() {
        ArrayList<ValueHolderContainer> nodeStack = new ArrayList<>();
        // The class does not override equals, so the set tracks instances and stops a container
        // from being listed twice.
        HashSet<ValueHolderContainer> complete = new HashSet<>();
        nodeStack.add(this);
        complete.add(this);
        ArrayList<ValueHolderContainer> flattenHierarchyList = new ArrayList<>();
        // Only this container's children map is locked, while the descendants' maps are read
        // without their own lock.
        synchronized (poiInPoiChildren) {
            while (!nodeStack.isEmpty()) {
                ValueHolderContainer currentNode = nodeStack.get(0);
                nodeStack.remove(0);
                flattenHierarchyList.add(currentNode);

                for (Map<String, ValueHolderContainer> hm : currentNode.poiInPoiChildren.values()) {
                    for (ValueHolderContainer child : hm.values()) {
                        if (complete.contains(child)) {
                            continue;
                        }
                        nodeStack.add(child);
                        complete.add(child);
                    }
                }
            }
        }

        return flattenHierarchyList.toArray(new ValueHolderContainer[0]);
    }

    /**
     * Returns the children with the given poiUniqueId. If there are none, poiUniqueId is used as regex
     * and the children of all matching poiUniqueIds are returned.
     * An empty return array means no child matched.
     */
    public ValueHolderContainer[] getPoiInPoiChildArr(String poiUniqueId) {

        synchronized (poiInPoiChildren) {
            // An exact poiUniqueId match takes precedence over the regex fallback.
            Map<String, ValueHolderContainer> valueHolderContainerMap = poiInPoiChildren.get(poiUniqueId);

            if (valueHolderContainerMap != null) {

                return valueHolderContainerMap.values().toArray(new ValueHolderContainer[0]);
            }

            // collect the children of all poiUniqueIds matching as regex
            ArrayList<ValueHolderContainer> ancestorList = new ArrayList<ValueHolderContainer>();

            Iterator<String> keyStringIter = this.poiInPoiChildren.keySet().iterator();
            while (keyStringIter.hasNext()) {
                String key = keyStringIter.next();
                if (key.matches(poiUniqueId)) {
                    // The key is an exact map key, so this nested call returns that group
                    // directly.
                    ValueHolderContainer[] someAncestorChilds = getPoiInPoiChildArr(key);
                    List<ValueHolderContainer> someAncestorList = Arrays.asList(someAncestorChilds);
                    ancestorList.addAll(someAncestorList);
                }
            }

            return ancestorList.toArray(new ValueHolderContainer[0]);
        }
    }

    public List<ValueHolderContainer> getPoiInPoiChildArr() {
        ArrayList<ValueHolderContainer> retList = new ArrayList<ValueHolderContainer>();
        Iterator<String> keyStringIter = this.poiInPoiChildren.keySet().iterator();
        while (keyStringIter.hasNext()) {
            String key = keyStringIter.next();
            Map<String, ValueHolderContainer> valueHolderContainerMap = poiInPoiChildren.get(key);
            retList.addAll(valueHolderContainerMap.values());
        }
        return retList;
    }

    public int getPoiInPoiChildCount(String poiUniqueId) {
        synchronized (poiInPoiChildren) {
            Map<String, ValueHolderContainer> valueHolderContainerMap = poiInPoiChildren.get(poiUniqueId);

            if (valueHolderContainerMap != null) {
                return valueHolderContainerMap.size();
            }

            // The regex fallback counts only the first matching group in HashMap order, while
            // getPoiInPoiChildArr(String) collects all matching groups.
            Iterator<String> keyStringIter = this.poiInPoiChildren.keySet().iterator();
            while (keyStringIter.hasNext()) {
                String key = keyStringIter.next();
                if (key.matches(poiUniqueId)) {
                    return poiInPoiChildren.get(key).size();
                }
            }
            return 0;
        }
    }

    /**
     * @return The children of all poiUniqueIds, each group sorted by its formatted menu label
     */
    public ValueHolderContainer[] getPoiInPoiChildArrSortedByPoiConfig() {

        List<ValueHolderContainer> retList = new ArrayList<ValueHolderContainer>();

        synchronized (poiInPoiChildren) {
            Iterator<String> keyStringIter = this.poiInPoiChildren.keySet().iterator();
            while (keyStringIter.hasNext()) {
                String keyString = keyStringIter.next();
                ValueHolderContainer[] valueHolderContainerArr = getPoiInPoiChildArrSortedByPoiConfig(keyString);
                List<ValueHolderContainer> tmpValueHolderContainerList = Arrays.asList(valueHolderContainerArr);
                retList.addAll(tmpValueHolderContainerList);
            }
        }

        return retList.toArray(new ValueHolderContainer[0]);
    }

    public ValueHolderContainer[] getPoiInPoiChildArrSortedByPoiConfig(String poiUniqueId) {
        synchronized (poiInPoiChildren) {
            ValueHolderContainer[] valueHolderContainerArr = getPoiInPoiChildArr(poiUniqueId);
            if (valueHolderContainerArr.length == 0)  return valueHolderContainerArr;

            PoiConfig poiConfigFirst = valueHolderContainerArr[0].getPoiConfig();
            // Natural or timestamp ordering follows this container's config, while the direction
            // follows the first child's config.
            boolean menuLabelOrdering = !poiConfig.isMenuLabelOrderingByTimestamp(PoiConfig.defaultUiKey);
            Comparator c = new FennetroNaturalComparator(menuLabelOrdering);

            Arrays.sort(valueHolderContainerArr, (o1, o2) -> {
                if (o1 != null && o2 != null) {
                    int result;
                    // Labels are formatted from the read-only data anew for every comparison.
                    String o1Text = TaskMenuReplaceVariable.getFormattedLabelNoThrow(o1.getPoiConfig(), o1.getGpsData(false, true), true, "");
                    String o2Text = TaskMenuReplaceVariable.getFormattedLabelNoThrow(o2.getPoiConfig(), o2.getGpsData(false, true), true, "");
                    result = c.compare(o1Text, o2Text);
                    if (poiConfigFirst.isMenuLabelOrderingAscending(PoiConfig.defaultUiKey)) {
                        return result;
                    } else {
                        return -result;
                    }
                } else {
                    return 0;
                }
            });
            return valueHolderContainerArr;
        }
    }

    /**
     * Looks in the decendens of this {@link ValueHolderContainer} to determine if one of them has the given GUID.
     * If so, the whole nodes-path from the root to that searched child node is returned as a list, and null otherwise.
     */
    public List<ValueHolderContainer> findPathToChild(String guidOfChildToBeSearched) {
        // The returned path starts at the topmost ancestor of the found child, which may lie above
        // this container.
        ValueHolderContainer valueHolderContainerToBeFound = findPoiInPoiChildByGuid(guidOfChildToBeSearched);
        if (valueHolderContainerToBeFound != null) {
            return valueHolderContainerToBeFound.getPathFromParent();
        } else {
            return null;
        }
    }

    /**
     * For the given parameter <code>guid</code> this method searches for a element
     * inside this {@linkplain ValueHolderContainer} object's hierarchy.
     * This method goes to the top of the hierarchy (which is the root
     * {@link ValueHolderContainer}-parent
     * object) and performs then a breadth-first search from
     * this node to find the child with the given parameter <code>guid</code>.
     */
    public ValueHolderContainer findContainerInHierarchy(String guid) {
        ValueHolderContainer valueHolderContainerParent = this;
        // Stops at the topmost ancestor or at a container that is its own parent.
        while (true) {
            ValueHolderContainer next = valueHolderContainerParent.poiInPoiParent;
            if (next == null || next == valueHolderContainerParent) break;
            valueHolderContainerParent = next;
        }

        return valueHolderContainerParent.findPoiInPoiChildByGuid(guid);
    }

    /**
     * Returns a list that represents the node-path of all poiInPoi-{@linkplain ValueHolderContainer}s
     * that lead from the root parent POI to this current POI.
     */
    public List<ValueHolderContainer> getPathFromParent() {
        ArrayList<ValueHolderContainer> pathFromParent = new ArrayList<>();
        ValueHolderContainer tmpValueHolderContainer = this;
        // The result is ordered root first and ends with this container.
        while ((tmpValueHolderContainer) != null) {
            pathFromParent.add(tmpValueHolderContainer);
            tmpValueHolderContainer = tmpValueHolderContainer.getPoiInPoiParent();
        }
        Collections.reverse(pathFromParent);
        return pathFromParent;
    }

    /**
     * Returns those {@linkplain ValueHolderContainer} children objects
     * that have been registered as deleted locally, e.g. by calling
     * {@linkplain #removePoiInPoiChild(ValueHolderContainer)}.
     */
    public ArrayList<ValueHolderContainer> getPoiInPoiChildrenDeletedLocally() {
        return new ArrayList<ValueHolderContainer>(poiInPoiChildrenDeletedLocally.values());
    }

    /**
     * Goes down the hierarchy from the current {@linkplain ValueHolderContainer}
     * object recursively to all
     * {@linkplain ValueHolderContainer}-descendents and collects
     * those {@linkplain ValueHolderContainer} objects that have been registered as deleted locally,
     * e.g. by calling {@linkplain #removePoiInPoiChild(ValueHolderContainer)}.
     */
    public ArrayList<ValueHolderContainer> getPoiInPoiChildrenDeletedLocallyRecursive() {
        // The index loop re-reads size(), so deleted children of deleted children appended during
        // the loop are visited too.
        ArrayList<ValueHolderContainer> result = getPoiInPoiChildrenDeletedLocally();

        for (int i = 0; i < result.size(); i++) {
            ValueHolderContainer locallyDeletedChild = result.get(i);
            ArrayList<ValueHolderContainer> locallyDeletedChildren = locallyDeletedChild.getPoiInPoiChildrenDeletedLocally();
            result.addAll(locallyDeletedChildren);
        }

        // Live children are searched recursively as well, so deletions anywhere below this
        // container are collected.
        for (ValueHolderContainer child : getPoiInPoiChildArr()) {
            ArrayList<ValueHolderContainer> locallyDeletedChildren = child.getPoiInPoiChildrenDeletedLocallyRecursive();
            result.addAll(locallyDeletedChildren);
        }

        return result;
    }

    public Set<String> getPoiInPoiChildGuidsDeletedLocallyRecursive() {
        HashSet<String> result = new HashSet<>();

        for (ValueHolderContainer child : getPoiInPoiChildrenDeletedLocallyRecursive()) {
            String childGuid = child.getGuid();
            result.add(childGuid);
        }

        return result;
    }

    /** Removes the child from the children, sets its EnmeaState as deleted locally and writes it to the DB.
     * Children already synced with the server are remembered as locally deleted. The children of the removed
     * child are removed the same way.
     *
     * @return true if the child was found and removed
     */
    public boolean removePoiInPoiChild(ValueHolderContainer valueHolderContainer) {
        if (valueHolderContainer == null) {
            return false;  // unexpected
        }

        synchronized (poiInPoiChildren) {
            Map<String, ValueHolderContainer> valueHolderContainerMapPoiInPoiChildArrWithSameType = poiInPoiChildren.get(valueHolderContainer.getPoiUniqueId());
            if (valueHolderContainerMapPoiInPoiChildArrWithSameType == null) {
                return false;
            }

            // Children are keyed by the guid of their EnmeaState within the group of their
            // poiUniqueId, so a child found under another poiUniqueId is not removed.
            String guid = valueHolderContainer.getEnmeaState(false).getGpsDataGuid();
            ValueHolderContainer oldValue = valueHolderContainerMapPoiInPoiChildArrWithSameType.remove(guid);

            if (oldValue != null) {
                oldValue.getEnmeaState(false).setIsDeletedLocally(true);
                // Only children already synced with the server are remembered as deleted. A child
                // that was never synced is just marked and written.
                if (oldValue.getEnmeaState(false).hasGpsDataServerSynced()) {
                    addLocallyDeletedChild(oldValue);
                }
                oldValue.getEnmeaState(false).writeToDb(2, SyncFlagEnum.CHANGED);

                // remove the children of the removed child as well
                for (ValueHolderContainer childOfChild : oldValue.getPoiInPoiChildArr()) {
                    oldValue.removePoiInPoiChild(childOfChild);
                }
            }

            return oldValue != null;
        }
    }

    /**
     * @return Link to the parent poi in poi that this one depends on
     */
    public ValueHolderContainer getPoiInPoiParent() {
        return poiInPoiParent;
    }

    public ValueHolderContainer findPoiInPoiParentByGuid(String guid) {
        if (guid == null) {
            return null;
        }

        ValueHolderContainer current = this.getPoiInPoiParent();
        while (current != null) {
            if (guid.equals(current.getGuid())) {
                return current;
            }
            current = current.getPoiInPoiParent();
        }
        return null;
    }

    /**
     * @param updateReferences If true, the existing parent attributes are removed first and the references
     *                         to the parents are updated afterwards
     */
    public void setPoiInPoiParent(ValueHolderContainer poiInPoiParent, boolean updateReferences) {
        this.poiInPoiParent = poiInPoiParent;

        synchronized (valueHolders) {

            ValueHolder[] valueHolderArr = getValueHolderArr();

            // All parent path holders are dropped, including references copied from higher
            // ancestors. They are rebuilt at the end by updateReferencesToParent.
            if (updateReferences) {
                for (ValueHolder valueHolder : valueHolderArr) {
                    PathId pathId = valueHolder.getPathId();
                    if (pathId.isParent()) {
                        valueHolders.remove(pathId);
                    }
                }
            }

            // With a null parent, only the removal above happens when updateReferences is set.
            // enmeaState is not reparented.
            if (poiInPoiParent == null) {
                return;
            }

            // update the relationship attributes
            GpsDataTrivialValue guidValue = new GpsDataTrivialValue(poiInPoiParent.getGuid());
            GpsDataTrivialValue poiUniqueIdValue = new GpsDataTrivialValue(poiInPoiParent.getPoiUniqueId());

            PathId guidPathId        = PathId.PARENT_STD("guid");
            PathId poiUniqueIdPathId = PathId.PARENT_STD("poiUniqueId");

            // An existing holder keeps its attribute config and only gets the new value.
            if (valueHolders.containsKey(guidPathId)) {
                valueHolders.get(guidPathId).setValue(guidValue);
            } else {
                // If the config declares a foreign key attribute for the parent's type, the parent
                // guid is stored under that attribute's path instead of parent.std.guid.
                PoiAttribConfig poiAttribConfigForeignKey = getPoiConfig().getForeignKeyAttribConfig(poiInPoiParent.getPoiUniqueId());
                if (poiAttribConfigForeignKey != null) {
                    ValueHolder valueHolderForeignKey = new ValueHolder(poiAttribConfigForeignKey, guidValue);
                    addValueHolder(valueHolderForeignKey);
                } else {
                    ValueHolder valueHolder = new ValueHolder(PathId.PARENT_STD("guid"), guidValue);
                    addValueHolder(valueHolder);
                }
            }

            if (valueHolders.containsKey(poiUniqueIdPathId)) {
                valueHolders.get(poiUniqueIdPathId).setValue(poiUniqueIdValue);
            } else {
                ValueHolder valueHolder = new ValueHolder(PathId.PARENT_STD("poiUniqueId"), poiUniqueIdValue);
                addValueHolder(valueHolder);
            }

            // enmeaState must not be null once a parent is given.
            enmeaState.reparent(poiInPoiParent.getGuid());

            if (updateReferences) {
                updateReferencesToParent();
            }
        }
    }

    public ValueHolderContainer findPoiInPoiParentByPoiUniqueId(String poiUniqueId) {
        if (getPoiUniqueId().equals(poiUniqueId)) {
            return this;
        } else if (getPoiInPoiParent() != null) {
            return getPoiInPoiParent().findPoiInPoiParentByPoiUniqueId(poiUniqueId);
        } else {
            return null;
        }
    }

    // Guards against recursive calls of changeToNewInstance
    boolean alreadyChangingCurrentGuid = false;

    /**
     * Turns this container and all its children into new instances with new guids, re-linking the children to this one.
     */
    public void changeToNewInstance() {
        // The flag stops re-entry into this instance while its subtree is being renewed.
        if (alreadyChangingCurrentGuid) {
            return;
        } else {
            try {
                alreadyChangingCurrentGuid = true;
                // make sure all attributes are in the gpsData
                GpsData gpsData = getGpsData(true, false);
                // the new instance has not been transferred yet
                gpsData.removeAllTransferInfo();
                gpsData.setCurrentTimestamp(true);
                enmeaState.changeGuidForTemplateClone();

                synchronized (poiInPoiChildren) {
                    for (Map<String, ValueHolderContainer> valueHolderContainerHashMap : poiInPoiChildren.values()) {
                        List<ValueHolderContainer> childList = new ArrayList<>(valueHolderContainerHashMap.values());
                        valueHolderContainerHashMap.clear();
                        for (ValueHolderContainer valueHolderContainer : childList) {
                            // The child gets its new guid first, then it is re-linked, so its
                            // parent guid holder and EnmeaState point to this instance's new guid.
                            valueHolderContainer.changeToNewInstance();
                            valueHolderContainer.setPoiInPoiParent(this, false);
                            valueHolderContainerHashMap.put(valueHolderContainer.getGuid(), valueHolderContainer);
                        }
                    }
                }
            } finally {
                alreadyChangingCurrentGuid = false;
            }
        }
    }

    public ValueHolderContainer createClone() {

        GpsData gpsDataOld = getGpsData(true, false);
        GpsData gpsDataNew = gpsDataOld.getClone();
        ValueHolderContainer poiInPoiParent = getPoiInPoiParent();
        EnmeaState enmeaStateClone = DBGpsData.createEnmeaStateEditorCreated(gpsDataNew, poiInPoiParent != null ? poiInPoiParent.getGuid() : null);

        // The clone points to the same parent but is not registered among that parent's children
        // here. Its children are cloned recursively and added without refreshing references.
        ValueHolderContainer valueHolderContainerClone = new ValueHolderContainer(poiConfig, enmeaStateClone, poiInPoiParent, true);
        for (ValueHolderContainer poiInPoiChild : getPoiInPoiChildArr()) {
            valueHolderContainerClone.addPoiInPoiChild(poiInPoiChild.createClone(), false);
        }

        return valueHolderContainerClone;
    }


    /**
     * Adds the given container as child of this one, grouped by its poiUniqueId and keyed by its guid,
     * and sets this one as its parent.
     *
     * @param refreshReferences If true, the parent attributes and references of the child are updated.
     * @return false if the child is null or has no poiUniqueId
     */
    public boolean addPoiInPoiChild(ValueHolderContainer createValueHolderContainer, boolean refreshReferences) {
        if (createValueHolderContainer == null)  return false;
        synchronized (poiInPoiChildren) {
            String poiUniqueIdWithPrimaryKey = createValueHolderContainer.getPoiUniqueId();
            if (poiUniqueIdWithPrimaryKey.isEmpty()) {
                // Most unexpected
                log.error("Missing poiUniqueId {}", createValueHolderContainer.toString());
                return false;
            }
            Map<String, ValueHolderContainer> valueHolderContainerHashMap = poiInPoiChildren.get(poiUniqueIdWithPrimaryKey);
            if (valueHolderContainerHashMap == null) {
                // A TreeMap keeps the children of one poiUniqueId ordered by guid.
                valueHolderContainerHashMap = new TreeMap<String, ValueHolderContainer>();
                poiInPoiChildren.put(poiUniqueIdWithPrimaryKey, valueHolderContainerHashMap);
            }
            // A child whose guid is already in its group is neither replaced nor re-parented, and
            // true is still returned.
            if (valueHolderContainerHashMap.containsKey(createValueHolderContainer.getGuid())) {
                return true;
            } else {
                valueHolderContainerHashMap.put(createValueHolderContainer.getGuid(), createValueHolderContainer);
            }
        }
        // This runs outside the children lock, and setPoiInPoiParent takes the valueHolders lock
        // of the child.
        createValueHolderContainer.setPoiInPoiParent(this, refreshReferences);
        return true;
    }

    /**
     * A later child with the same guid replaces the earlier entry.
     */
    public void addLocallyDeletedChild(ValueHolderContainer deletedChildOrNull) {  // NULL is allowed
        synchronized (poiInPoiChildrenDeletedLocally) {
            if (deletedChildOrNull != null) {
                poiInPoiChildrenDeletedLocally.put(deletedChildOrNull.getGuid(), deletedChildOrNull);
            }
        }
    }

    /**
     * Copies the values of the parents' attributes referenced by this POI's reference attributes,
     * together with the referenced parent's poiUniqueId.
     */
    private void updateReferencesToParent() {
        try {
            ValueHolderContainer valueHolderContainerPoiInPoiParent = getPoiInPoiParent();
            ValueHolderContainer poiInPoi = valueHolderContainerPoiInPoiParent;
            // Walks all ancestors, nearest first, and stops on a self-reference. If two ancestors
            // yield the same path id, the farther one's value wins, because later adds replace
            // earlier ones.
            while (poiInPoi != null && poiInPoi != this) {
                for (PoiAttribConfig poiAttribConfigReferSameParent : getPoiConfig().getReferenceAttribConfigArr(poiInPoi.getPoiUniqueId())) {
                    PathId poiAttribConfigPathId = poiAttribConfigReferSameParent.getGpsDataPathId(PoiConfigManagerDB.instance());
                    PathId poiUniqueIdPathId = poiAttribConfigPathId.getHeadAll().getHeadAll().append("std").append("poiUniqueId"); // create a "poiUniqueId" with same parent path back
                    ValueHolder referedValueHolderOfParent = poiInPoi.getValueHolder(poiAttribConfigPathId.getWithoutParentRefs());
                    // Only non-null parent values are copied. An unset parent attribute leaves
                    // this POI's holder as loaded.
                    if (referedValueHolderOfParent != null && referedValueHolderOfParent.getValue() != null && ! referedValueHolderOfParent.getValue().isNull()) {
                        ValueHolder referedValueHolder = new ValueHolder(poiAttribConfigReferSameParent, referedValueHolderOfParent.getValue());
                        addValueHolder(referedValueHolder);
                        ValueHolder poiUniqueReferedValueHolder = new ValueHolder(poiUniqueIdPathId, new GpsDataTrivialValue(poiInPoi.getPoiUniqueId()));
                        addValueHolder(poiUniqueReferedValueHolder);
                    }
                }
                poiInPoi = poiInPoi.getPoiInPoiParent();
            }
        } catch (Throwable e) {
           CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Failed to update references to parent poi", e);
        }
    }

    public boolean isPoiInPoiChild() {
        // TODO
        log.error("isPoiInPoiChild TODO TODO TODO can we know it?");
        return false;
    }

    public boolean isPoiInPoiParent() {
        return getPoiConfig().isPoiInPoiParent();
    }

    public boolean isSame(ValueHolderContainer valueHolderContainer) {
        if (valueHolderContainer == null) {
            return false;
        }
        // Containers are the same when their EnmeaState guids are equal, even if they are
        // different instances.
        if (getGuid().equals(valueHolderContainer.getGuid())) {
            return true;
        }
        return false;
    }

    /** Loads all child ValueHolderContainers of this one from the DB, recursively.
     * Children without a known PoiConfig are ignored, children deleted locally are registered as such. */
    public void loadChildrenFromDb() {
        // Blocking DB access, repeated for every descendant whose config is a POI-in-POI parent.
        // Call it off the main thread.
        for (EnmeaState enmeaState : DBManager2.getInstance(null).getDBClient().getDbGpsData().getChildren(getGuid(), true)) {

            String childPoiUniqueId = enmeaState.getGpsDataForReading().getPoiUniqueId();
            PoiConfig childPoiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(childPoiUniqueId);
            if (childPoiConfig == null) {
                log.warn("We have child GpsData " + childPoiUniqueId + " but no PoiConfig for it, data is ignored");
                continue;
            }
            // The child is built with this as parent before it is registered, so its parent guid
            // holder is set even when it ends up only in the locally deleted list.
            ValueHolderContainer valueHolderContainerChild = new ValueHolderContainer(childPoiConfig, enmeaState, this, false);

            // Warning: Here we recursively calls all childs of childs and all their childs including loading GpsData from db
            if (valueHolderContainerChild.isPoiInPoiParent()) {
                valueHolderContainerChild.loadChildrenFromDb();
            }

            // Locally deleted children are kept apart from the live children but still get their
            // own children loaded.
            if (enmeaState.isChildDeletedLocally()) {
                addLocallyDeletedChild(valueHolderContainerChild);
            } else {
                addPoiInPoiChild(valueHolderContainerChild, false);
            }
        }
    }

    /**
     * Loads the whole hierarchy containing the POI with the given guid from the DB, starting at its
     * topmost poiInPoi parent. Returns null if the POI or its PoiConfig is unknown.
     */
    public static ValueHolderContainer loadHierarchyFromDb(String guid) {

        EnmeaState enmeaState = DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiTaskByGUID(guid);
        if (enmeaState != null && enmeaState.getGpsDataForReading() != null) {

            String guidPoiInPoiParent = enmeaState.getPoiInPoiParent();
            PoiConfig poiConfigCurrent = PoiConfigManagerDB.getInstance().getPoiConfig(enmeaState.getGpsDataForReading().getPoiUniqueId());
            // Climbs to the parent until there is none, it is empty or equal to the POI itself, or
            // the config is not a POI-in-POI child type. The topmost container is returned, not
            // the one with the given guid.
            if (guidPoiInPoiParent != null && !("").equals(guidPoiInPoiParent) && !guidPoiInPoiParent.equals(guid) && poiConfigCurrent != null
                    && poiConfigCurrent.isPoiInPoiChild(PoiConfigManagerDB.getInstance())) {
                return loadHierarchyFromDb(guidPoiInPoiParent);
            } else {
                if (poiConfigCurrent != null) {
                    return loadFromDb(poiConfigCurrent, enmeaState);
                } else {
                    log.error("Unable to load valueHolderContainer from DB. Unknown poiConfig " + enmeaState.getGpsDataForReading().getPoiUniqueId());
                    return null;
                }
            }
        }else {
            return null;
        }
    }

    /**
     * Loads the hierarchy in a background thread and passes it to the callback on the main thread,
     * unless nothing could be loaded.
     */
    public static void loadHierarchyFromDb(final String guid, final I_ValueHolderContainerCallback valueHolderContainerCallback) {
        new Thread() {
            @Override
            public void run() {
                final ValueHolderContainer valueHolderContainer = loadHierarchyFromDb(guid);
                // The callback is not called when nothing could be loaded.
                if (valueHolderContainer != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The callback always runs on the main thread.
                    handler.post(() -> valueHolderContainerCallback.onValueHolderContainerLoaded(valueHolderContainer));
                }
            }
        }.start();
    }

    /**
     * Creates the container and loads its children in a background thread and passes it to the callback
     * on the main thread.
     */
    public static void loadFromDb(final PoiConfig poiConfigParent, final EnmeaState enmeaStateCurrent, final I_ValueHolderContainerCallback valueHolderContainerCallback) {
        new Thread() {
            @Override
            public void run() {
                // Construction and the child loading both run on the background thread. Only the
                // callback is posted to the main thread.
                final ValueHolderContainer valueHolderContainer = new ValueHolderContainer(poiConfigParent, enmeaStateCurrent, null, false);
                if (poiConfigParent.isPoiInPoiParent()) {
                    valueHolderContainer.loadChildrenFromDb();
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> valueHolderContainerCallback.onValueHolderContainerLoaded(valueHolderContainer));
            }
        }.start();
    }

    /**
     * Creates the container for the given PoiConfig and EnmeaState and loads its children from the DB.
     */
    public static ValueHolderContainer loadFromDb(PoiConfig poiConfigParent, EnmeaState enmeaStateCurrent) {
        ValueHolderContainer valueHolderContainer = new ValueHolderContainer(poiConfigParent, enmeaStateCurrent, null, false);
        if (poiConfigParent.isPoiInPoiParent()) {
            valueHolderContainer.loadChildrenFromDb();
        }
        return valueHolderContainer;
    }

    /**
     * @param restoreGpsData If true, the value holders are applied to the gpsData before writing
     * @return true if the EnmeaState has a gpsData after writing
     */
    public synchronized boolean writeToDb(int saveUiButtonKey, boolean restoreGpsData) {
        // With restoreGpsData, holder values are applied first, and the EnmeaState is read
        // afterwards because that step may replace it.
        EnmeaState enmeaState = getEnmeaState(restoreGpsData);

        enmeaState.writeToDb(saveUiButtonKey, null);

        GpsData gpsData = enmeaState.getGpsDataForReading();
        // Reports whether a reading copy exists after the write, not whether the write changed
        // anything.
        return (gpsData != null);
    }

    public boolean resetToLastLocalSave() {
        enmeaState.resetToLastLocalSave();
        GpsData gpsData = enmeaState.getGpsDataForReading();
        if (gpsData != null) {
            // Reloading replaces holders by path id. Holders for paths outside the config stay as
            // they are. Without data, the holders are left untouched.
            preloadFromConfig(getPoiConfig(), gpsData);
        }
        return gpsData != null;
    }

    public boolean resetToServerSync() {
        enmeaState.resetToLastServerSynced();
        GpsData gpsData = enmeaState.getGpsDataForReading();
        if (gpsData != null) {
            preloadFromConfig(getPoiConfig(), gpsData);
        }
        return gpsData != null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("poiUniqueId=").append(poiUniqueIdWithPrimaryKey);
        if (hasGuid()) {
            sb.append(";guid=").append(getGuid());
        }
        ValueHolder[] valueHolderArr = getValueHolderArr();
        sb.append(";count=").append(valueHolderArr.length);
        for (ValueHolder valueHolder : valueHolderArr) {
            sb.append(";").append(valueHolder.toString());
        }
        return sb.toString();
    }

    public String toSearchIndexString() {
        StringBuilder returnValue = new StringBuilder();
        ValueHolder[] valueHolderArr = getValueHolderArr();

        for (ValueHolder valueHolder : valueHolderArr) {
            PoiAttribConfig poiAttribConfig = valueHolder.getPoiAttribConfig();
            // Blob values are left out. Other values are joined with a trailing space each, and a
            // null value becomes the text "null".
            if (poiAttribConfig == null || !poiAttribConfig.isBlobtype()) {
                returnValue.append(valueHolder.getValue() + " ");
            }
        }

        return returnValue.toString();
    }

    public Object getUserUiTag() {
        return userUiTag;
    }

    public void setUserUiTag(Object object) {
        userUiTag = object;
    }

    public EnmeaState getEnmeaState(boolean restoreGpsData) {
        if (restoreGpsData)  getGpsData(true);
        return enmeaState;
    }

    public String getInitialUniqueKey()
    {
        return initialUniqueKey;
    }
}
