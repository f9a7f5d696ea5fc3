package net.fennetro.util;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.I_Geometry;
import net.fennetro.gis.Rectangle;
import net.fennetro.performance.CheckpointTimer;
import net.fennetro.performance.CheckpointTimers;
import net.fennetro.xbservice.PropTO;
import net.fennetro.xbservice.ServiceTO;

import org.zenviVex.util.Global;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.QosData;

/**
 * This filter is part of query messages. <br>
 * It contains filter attributes (currently as key value maps). That could be all filters as needed (location request, watches request, ...).<br>
 * Even more the filter attributes could (but maybe should not) be used without any query message to define association to some entities<br>
 * (pois, watches). <br>
 * 
 */
public class QueryFilter implements Serializable {

    private static final long serialVersionUID = 3819982116102289129L;

    /**
     * Transient, so it is null after deserialization and getUniqueObjectIdentifierAttribId then
     * returns null.
     */
    private transient PoiConfig poiConfigCached;

    /**
     * Set cached poiConfig. This is not given always to a client.<br>
     * When given send to a fennetro service it should beer the poiConfig with the complete history as it is in sql or above.<br>
     * Maybe the poiConfig should work fine also without any history but sometimes in xb services it is needed (like for the tracks the latest min/max timestamps of the
     * tracks are needed to avaluate when the track filter time range not allows any timestamps so other xb services are queried with poiConfig provided or more general with
     * configCreateTimestamp provided).
     * 
     * @param poiConfig
     */
    public void setPoiConfigCached(PoiConfig poiConfig) {
        poiConfigCached = poiConfig;
    }

    /**
     * Get the cached poiConfig. This is not given always to a client.
     * 
     * @return
     */
    public PoiConfig getPoiConfigCached() {
        return poiConfigCached;
    }

    /**
     * Get attribute id which is configured as object id.
     * 
     * @return Null if no PoiConfig is cached or if no parent-root attribute is defined as Object Id.
     */
    public String getUniqueObjectIdentifierAttribId() {
        if (poiConfigCached == null)
            return null;
        final PoiAttribConfig pac = poiConfigCached.getPoiAttribByObjectId(true);
        if (pac == null)
            return null;
        return pac.getId();
    }

    public static final String KEY_WITH_BUDDIES_LOGINNAME_CSV = "withBuddiesLoginNameCsv";

    public static final String KEY_ALL_FRIEND_OF = "allFriendOf";
    public static final String KEY_FILTER = "filter";
    /** With end date given but not start date... */
    public static final String KEY_DURATION_DAYS = "durationDays";
    public static final String KEY_LIMIT = "limit";
    public static final String KEY_COMPANYKUERZEL = "companyKuerzel";
    public static final String KEY_OEMNAMES = "oemNames";

    // more common filter keys from gpsDatatool, GpsQueryService
    public static final String KEY_CONTAINER_ID = "containerId";
    /**
     * With comma separated list. <br>
     * Supports filter GpsData/PositionData with attribute guid or entity guid in list given.
     * 
     **/
    public static final String KEY_GUID_CSV = "guidCsv";
    /**
     * Flag to overwrite the forceExistingPoi e.g. in addPoiHierarchy command as an extra filter. TODO maybe should be defined as command parameter (by
     * AdminService.addPoiHierarchy command) if needed?<br>
     * Only relevant in communication to xb services (to some extent). <br>
     * <p>
     * In addPoiHierarchy command: This flag will swap the meaning of the poiCandidate guid: False means the poiCandidate guid must be in the hierarchy false, true means
     * the poiCandidate guid must not be in the hierarchy.<br>
     * 'true' means new POI is copy from 'guid' and may be edited. Using a template POI, e.g. 'forTransferPageXSetSuperFriend', which is assigned to the 'forceNotExisting'
     * cluster, will add a POI not existing yet so its following the hierarchy.
     * <p>
     * 'false' means only adds rights. Using a template POI, e.g. 'forTransferPageX4AddRights', which is assigned to the 'forceExisting' cluster, will give rights for an
     * existing POI.
     * <p>
     * With this filter true could combine the ability to add a new poi especially in combination with filter PoiCandidateParent=guid.tbr (e.g. newer templates).
     * 
     * TODO backend seems to not use this parameter ?!
     */
    public static final String KEY_FORCE_EXISTING_POI = "forceExistingPoi";

    /**
     * Currently experimental. Filter to direct the GpsQueryService always to an xb service which does the serialisation<br>
     * TODO to check find the space to correct this comment - seems backend dont really use this parameter!
     * 
     */
    public static final String KEY_HANDLE_TOP_LEVEL_ONLY_ON_ADD_POI_HIERARCHY = "handleTopLevelOnlyOnAddPoiHerarchy";

    /**
     * 
     * TODO to check find the space to correct this comment - seems backend dont really use this parameter!
     * <p>
     * Flag to overwrite the forceExistingPoi e.g. in addPoiHierarchy command as an extra filter. TODO maybe should be defined as command parameter (by
     * AdminService.addPoiHierarchy command) if needed?<br>
     * Only relevant in communication to xb services (to some extent). <br>
     * 
     */
    public static final String KEY_FORCE_NOT_EXISTING_POI = "forceNotExistingPoi";

    /**
     * With comma separated list of until now delivered guids. If you want on every request the newest, do not set this filter.
     * 
     * TODO should be used as filter from client (otherwise it is to big to do some instructive debugging). So do not use this parameter in the clients.<br>
     **/
    public static final String KEY_GUID_PARENT_CSV = "guidParentCsv";
    /**
     * With comma separated list of until now delivered guids. If you want on every request the newest, do not set this filter.
     * 
     * TODO should be used as filter from client (otherwise it is to big to do some instructive debugging). So do not use this parameter in the clients.<br>
     **/
    public static final String KEY_GUID_CHILDREN_CSV = "guidChildrenCsv";

    public static final String KEY_USE_RECEIVED_TIMESTAMP_SUBSORTING = "useReceivedTimestampSubSorting";

    /**
     * Key with email address or phone number.
     * <p>
     * Allowed to use comma separated list of login names too.<br>
     * Even in request of buddies to use comma separated list of all login names to get data from.<br>
     * TODO what about wildcard searches?
     */
    public static final String KEY_LOGINNAME = "loginName";
    public static final String KEY_TRACKNAME = "trackName";
    public static final String KEY_START_TIMESTAMP = "startTimestamp";
    /**
     * Undefined maybe means end is current timestamp, like no end given ... (not checked)
     */
    public static final String KEY_END_TIMESTAMP = "endTimestamp";

    /**
     * xb httpAdaptaor: with this SessionId all buddy data (friends of this session) are returned, filtered by system and category access rights<br>
     * TODO check name of this key. Should it be shortcut for something with both .<br>
     * - public friends<br>
     * - location sharing because of places or other alarms<br>
     */
    public static final String KEY_PUBLIC_SESSION_ID = "publicSessionId";
    public static final String KEY_NEWEST_ONLY = "newestOnly";

    public static final String KEY_ACTIVE_ACCOUNT_ONLY = "activeAccountOnly";
    public static final String KEY_NOT_EXPIRED_ACCOUNT_ONLY = "notExpiredAccountOnly";

    public static final String KEY_GEOFENCE_RECTANGLE = "geofence/RECTANGLE";
    public static final String KEY_POIUNIQUEID = "poiUniqueId";
    public static final String KEY_POIUNIQUEID_CONTAINED = "poiUniqueIdContained";

    /**
     * @deprecated use KEY_POI_WITH_ANCESTORS_ENMEA instead
     */
    @Deprecated
    public static final String KEY_POI_CONFIG_WITH_ANCESTORS = "poiConfigWithAncestors";

    /**
     * @deprecated use KEY_POI_WITH_CHILDREN_ENMEA instead
     */
    @Deprecated
    public static final String KEY_POI_CONFIG_WITH_CHILDREN = "poiConfigWithChildren";

    /**
     * Currently the GpsDatasTool use this entityGuid to give it to the GpsQueryService to extend the results with the top level.
     * 
     * TODO maybe it should go to the healthcheck service. But the code is done, so here it stays.
     */
    public static final String KEY_POI_WITH_ANCESTORS_ENMEA = "poiWithAncestorsEnmea";

    /**
     * Currently the GpsDatasTool use this entityGuid to give it to the GpsQueryService to extend the results with the top level.
     * 
     * TODO maybe it should go to the healthcheck service. But the code is done, so here it stays.
     */
    public static final String KEY_POI_WITH_CHILDREN_ENMEA = "poiWithChildrenEnmea";

    /**
     * done by the GpsQueryService
     */
    public static final String KEY_AUTO_GENERATED_GUID_CSV = "autoGeneratedGuidCsv";

    /**
     * If message time out. EventType.REQUEST_TIMEOUT will be triggered. Like frontend requests
     * 
     */
    public static final String KEY_TIMEOUT_MILLIS = "timeoutMillis";

    /**
     * End date filter of printServers.
     * 
     * TODO move to PrintServers.java.
     */
    public static final String KEY_END_DATE_FROM = "endDateFrom";

    /**
     * End date filter of printServers.
     * 
     * TODO move to PrintServers.java.
     */
    public static final String KEY_END_DATE_TO = "endDateTo";

    public static final String FILTER_PREFIX = "filter/";

    /**
     * Filters that are only for GpsData. E.g. use-values.
     */
    public static final String FILTER_PREFIX_GPSDATA_ATTRIB = "filterAttrib/";

    public static final String FILTERTYPE_MULTISELECT = "multiSelect";

    public static final String CSV_SEPARATOR = ",";

    public static final transient String WILDCARD = "*";

    /**
     * This map is the serialized part of the filter. The fields marked transient below are null or
     * false after deserialization. The secondary map below has no transient modifier and is
     * serialized too.
     */
    private Map<String, String> filterMap = new HashMap<String, String>();

    // secondary filter map, kept apart from the main filter map
    private Map<String, String> filterMapTransient;

    // to set default loginName
    private transient String senderLoginName;

    /**
     * Transient, so a deserialized filter is never in simulate mode.
     */
    private transient boolean simulateOnly;

    // class which include all the timespans of the interest message with start and
    // end time
    private transient CheckpointTimers checkpointTimers;

    public QueryFilter(String senderLoginName) {
        this.senderLoginName = senderLoginName;
    }

    /**
     * Constructor mainly used for parsing messages incoming (e.g. from xb services).
     * 
     * @param pc
     * @param senderLoginName
     */
    public QueryFilter(PropertyCollection pc, String senderLoginName) {
        this.senderLoginName = senderLoginName;
        // loginName and trackName are kept under their own keys. For example, "filter/limit" is
        // stored as "limit", and any other key is dropped.
        for (PropertyPair pp : pc.getAll()) {
            String key = pp.getKey();
            if (key.equals(KEY_LOGINNAME) || key.equals(KEY_TRACKNAME)) {
                add(key, pp.getValue());
                continue;
            }
            if (key.startsWith(FILTER_PREFIX)) {
                add(key.substring(FILTER_PREFIX.length()), pp.getValue());
                continue;
            }
        }
    }

    /**
     * Constructor like in SessionTO
     * 
     * @param st
     * @param senderLoginNameDef
     */
    public QueryFilter(ServiceTO st, String senderLoginNameDef) {
        this.senderLoginName = senderLoginNameDef;
        // Without a ServiceTO the sender login name is the only source, so an empty one leaves
        // nothing to filter on and is rejected.
        if (st == null) {
            if (senderLoginNameDef == null || senderLoginNameDef.length() == 0) {
                throw new IllegalArgumentException("QueryFilter with both args==null");
            }
            add(KEY_LOGINNAME, senderLoginNameDef);
            return;
        }
        String loginNameChecked = st.getDataProp(KEY_LOGINNAME, senderLoginNameDef);
        if (loginNameChecked != null && loginNameChecked.length() > 0) {
            add(KEY_LOGINNAME, loginNameChecked);
            // avoid senderLoginName which is typically the ws session login name whenever
            // loginNameChecked is given
        }
        String trackName = st.getDataProp(KEY_TRACKNAME, "");
        if (trackName != null && trackName.length() > 0) {
            add(KEY_TRACKNAME, trackName);
        }
        // This loop runs after the loginName and trackName lookups. A "data:filter/loginName" or
        // "data:filter/trackName" entry therefore overwrites the values set above.
        for (PropTO pt : st.getDataProps().values()) {
            String key = pt.getKey();
            String dataKeyFilterPrefix = "data:" + FILTER_PREFIX;
            String dataKeyFilterAttrPrefix = "data:" + FILTER_PREFIX_GPSDATA_ATTRIB;
            // "data:filter/" never matches "data:filterAttrib/", because the character after
            // "filter" differs, so the order of the two checks does not matter. For example,
            // "data:filter/limit" is stored as "limit". Keys matching neither prefix are dropped.
            if (key.startsWith(dataKeyFilterPrefix)) {
                add(key.substring(dataKeyFilterPrefix.length()), pt.getValue());
                continue;
            }
            // For example, "data:filterAttrib/speed" is stored as "filterAttrib/speed", so
            // getGpsDataFilters and toPropTOs still recognise it.
            if (key.startsWith(dataKeyFilterAttrPrefix)) {
                // keeps the FILTER_PREFIX_GPSDATA_ATTRIB prefix in the key
                add(key.substring("data:".length()), pt.getValue());
                continue;
            }
        }
        // getGuidLocationTopLevel if already user defined
        fillGuidLocationTopLevel(st);
    }

    /**
     * Constructor like in HTTP Get-Query
     * 
     * @param glob
     * @param senderLoginNameDef
     */
    public QueryFilter(Global glob, String senderLoginNameDef) {
        // With a null Global the constructor returns before setting senderLoginName.
        // getOwnerLoginName then returns "", and every filter is empty.
        if (glob == null)
            return;
        this.senderLoginName = senderLoginNameDef;
        // apply output mode filters
        fillFromGlobal(glob, KEY_NEWEST_ONLY);
        fillFromGlobal(glob, KEY_LIMIT);
        fillFromGlobal(glob, KEY_START_TIMESTAMP);
        fillFromGlobal(glob, KEY_END_TIMESTAMP);
        fillFromGlobal(glob, KEY_FILTER);
        // could be useful for getting location tracks or glob filter guidTrack and guidTrackCsv.tbr
        fillFromGlobal(glob, KEY_GUID_CSV);
        // for not to use KEY_LOGINNAME and getLoginNameSet
        fillFromGlobal(glob, KEY_TRACKNAME);
        // for not to use KEY_LOGINNAME and KEY_TRACKNAME and getLoginNameSet getTrackNameSet and getPoiUniqueId which
        // is easier to use
        fillFromGlobal(glob, KEY_POIUNIQUEID);
        fillFromGlobal(glob, KEY_ALL_FRIEND_OF);

        fillFromGlobal(glob, KEY_ACTIVE_ACCOUNT_ONLY);
        fillFromGlobal(glob, KEY_NOT_EXPIRED_ACCOUNT_ONLY);
    }

    /**
     * Helper method to retrieve entries from http arg list
     * 
     * @param glob
     * @param key
     */
    private void fillFromGlobal(Global glob, String key) {
        if (glob == null)
            return;
        try {
            // Keys are read from the Global without the "filter/" prefix. Only non-empty values
            // are stored, and a lookup failure is printed with the key skipped.
            String propStr = glob.get(key, "", null, null);
            if (propStr.length() > 0) {
                filterMap.put(key, propStr);
            }
        } catch (ZenviVexException e) {
            e.printStackTrace();
        }
    }

    private String fillGuidLocationTopLevel(ServiceTO st) {
        String guidTopLevel = null;
        // A guid CSV already present wins, and nothing is parsed.
        if (hasGuidLocationTopLevel() || st == null) {
            return getGuidLocationTopLevel();
        }
        String mime = st.getMime();
        if (!GpsDatas.isSupportedMimeType(mime))
            return null;
        GpsDatas gpsDataList = GpsDatas.parse(mime, st.getData(), true);
        if (gpsDataList == null || gpsDataList.size() == 0)
            return null;
        // Only the first parsed entry supplies the guid. An unsupported mime type or an empty list
        // leaves the guid CSV unset.
        GpsData latest = gpsDataList.getFirst();
        if (latest != null) {
            guidTopLevel = latest.getGuid();
            setGuidLocationTopLevel(guidTopLevel);
            return guidTopLevel;
        }
        return getGuidLocationTopLevel();
    }

    public static final String getFilterKey(String filterKey) {
        return FILTER_PREFIX + filterKey;
    }

    /**
     * Only the guid CSV, limit, start and end timestamps, filter, geofence and attribute filters
     * are emitted. Keys such as loginName, trackName, newestOnly and modulo are not. A null list
     * is ignored.
     */
    public void toPropTOs(ArrayList<PropTO> compactList) {
        if (compactList == null) {
            return;
        }
        if (hasGuidLocationTopLevel()) {
            compactList.add(new PropTO(getDataFilterKey(KEY_GUID_CSV), getGuidLocationTopLevel()));
        }
        if (hasLimit()) {
            compactList.add(new PropTO(getDataFilterKey(KEY_LIMIT), getLimit()));
        }
        if (hasStartTimestamp()) {
            compactList.add(new PropTO(getDataFilterKey(KEY_START_TIMESTAMP), getStartTimestampT()));
        }
        if (hasEndTimestamp()) {
            compactList.add(new PropTO(getDataFilterKey(KEY_END_TIMESTAMP), getEndTimestampT()));
        }
        if (hasFilter()) {
            compactList.add(new PropTO(getDataFilterKey(KEY_FILTER), getFilter()));
        }
        if (getGeofenceRectangle() != null) {
            compactList.add(new PropTO(getDataFilterKey(KEY_GEOFENCE_RECTANGLE), getGeofenceRectangle().getKmlStr()));
        }
        // Attribute filters are written as "data:filter/filterAttrib/x". When the ServiceTO
        // constructor reads that back, it strips "data:filter/" and gets "filterAttrib/x" again,
        // so the key survives the round trip.
        for (Map.Entry<String, String> ee : filterMap.entrySet()) {
            if (ee.getKey().startsWith(FILTER_PREFIX_GPSDATA_ATTRIB)) {
                compactList.add(new PropTO(getDataFilterKey(ee.getKey()), ee.getValue()));
            }
        }
    }

    public ArrayList<PropTO> toPropTOs() {
        ArrayList<PropTO> propTOs = new ArrayList<PropTO>();
        toPropTOs(propTOs);
        return propTOs;
    }

    /**
     * Just a get parameter String, without question mark.
     * 
     * @return
     */
    public String toUrlParams() {
        // Parameters are always in the order limit, startTimestamp, endTimestamp, filter, with "&"
        // only between them. For example: "limit=100&filter=x". Timestamps are re-formatted from
        // the parsed value rather than copied.
        StringBuilder sb = new StringBuilder(128);
        sb.append("");
        if (hasLimit()) {
            sb.append(KEY_LIMIT).append("=").append(getLimit());
        }

        if (hasStartTimestamp()) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(KEY_START_TIMESTAMP).append("=").append(getStartTimestampT());
        }
        if (hasEndTimestamp()) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(KEY_END_TIMESTAMP).append("=").append(getEndTimestampT());
        }
        if (hasFilter()) {
            if (sb.length() > 0)
                sb.append("&");
            sb.append(KEY_FILTER).append("=").append(getFilter());
        }
        return sb.toString();
    }

    public UrlBuffer toUrlParams(UrlBuffer buf) {
        if (buf == null) {
            buf = new UrlBuffer(128);
        }
        if (hasLimit()) {
            buf.append(KEY_LIMIT, getLimit());
        }
        if (hasStartTimestamp()) {
            buf.append(KEY_START_TIMESTAMP, getStartTimestampT());
        }
        if (hasEndTimestamp()) {
            buf.append(KEY_END_TIMESTAMP, getEndTimestampT());
        }
        if (hasFilter()) {
            buf.append(KEY_FILTER, getFilter());
        }
        return buf;
    }

    /**
     * propertyKey = "data:" + {@value #FILTER_PREFIX} + filterKey
     * 
     * @param filterKey
     * @return
     */
    public static final String getDataFilterKey(String filterKey) {
        return "data:" + FILTER_PREFIX + filterKey;
    }

    public void setGuidLocationTopLevel(String guidLocationTopLevel) {
        add(KEY_GUID_CSV, guidLocationTopLevel);
    }

    public void setPoiUniqueId(String trackNameCsv) {
        add(KEY_POIUNIQUEID, trackNameCsv);
    }

    public String getGuidLocationTopLevel() {
        return get(KEY_GUID_CSV, "");
    }

    /**
     * Whitespace-only guids count as unset here, while getGuidLocationTopLevel still returns them
     * unchanged.
     */
    public boolean hasGuidLocationTopLevel() {
        return get(KEY_GUID_CSV, "").trim().length() > 0;
    }

    public boolean activeAccountOnly(boolean defaultValue) {
        return get(KEY_ACTIVE_ACCOUNT_ONLY, defaultValue);
    }

    public boolean notExpiredAccountOnly(boolean defaultValue) {
        return get(KEY_NOT_EXPIRED_ACCOUNT_ONLY, defaultValue);
    }

    public void add(String key, Collection<String> valueSet) {
        add(key, FennetroConstants.collectionToCsv(valueSet, CSV_SEPARATOR));
    }

    /**
     * A null key or value is ignored, so add cannot clear an entry; use remove for that.
     */
    public void add(String key, String value) {
        if (key != null && value != null) {
            filterMap.put(key, value);
        }
    }

    public void add(String key, int value) {
        if (key == null) {
            return;
        }
        String valueStr = "" + value;
        add(key, valueStr);
    }

    /**
     * Stores "true" or "false", which get(String, boolean) and isNewestOnly parse back.
     */
    public void add(String key, boolean value) {
        if (key == null) {
            return;
        }
        String valueStr = "" + value;
        filterMap.put(key, valueStr);
    }

    public String getKey(String key) {
        return filterMap.get(key);
    }

    public boolean containsKey(String key) {
        return filterMap.containsKey(key);
    }

    /**
     * An empty stored value is treated like a missing one and gives defaultStr.
     */
    public String get(String key, String defaultStr) {
        String value = filterMap.get(key);
        if (value == null || value.length() == 0)
            return defaultStr;
        return value;
    }

    /**
     * Most tolerant method to get a boolean, returning defaultValue when needed.<br>
     * Token true/false or yes/no are not case sensitive.
     * 
     * @param key
     * @param defaultValue if not boolean was found / parsable
     * @return defaultValue if none boolean found / parsable
     */
    public boolean get(String key, boolean defaultValue) {
        return FennetroConstants.toBooleanRelaxed(getKey(key), defaultValue);
    }

    /**
     * Tolerately parsing long
     * 
     * @param key
     * @param defaultValue
     * @return
     */
    public long get(String key, long defaultValue) {
        return FennetroConstants.toLong(getKey(key), defaultValue);
    }

    public int get(String key, int defaultValue) {
        return FennetroConstants.toInteger(getKey(key), defaultValue);
    }

    /**
     * A TreeSet sorts the entries and drops duplicates. For example, "b,a,b" gives a and b, in
     * that order.
     */
    public Set<String> getFromCsv(String key, Set<String> defaultValue) {
        String values = get(key, null);
        if (values == null)
            return defaultValue;
        String[] parts = StringPairTokenizer.toArray(values, CSV_SEPARATOR);
        Set<String> ret = new TreeSet<String>();
        for (String part : parts) {
            ret.add(part);
        }
        return ret;
    }

    /**
     * Add in first place of the list and the optional given entries from csv.
     * 
     * @param key
     * @param addFirst
     * @return
     */
    public List<String> getListFromCsv(String key, String addFirst) {
        // Keeps CSV order and duplicates. A non-empty addFirst comes first even if it also appears
        // in the CSV.
        String values = get(key, null);
        List<String> ret = new ArrayList<String>();
        if (addFirst != null && addFirst.length() > 0) {
            ret.add(addFirst);
        }
        if (values != null) {
            String[] parts = StringPairTokenizer.toArray(values, CSV_SEPARATOR);
            for (String part : parts) {
                ret.add(part);
            }
        }
        return ret;
    }

    public String[] getFromCsv(String key, String[] defaultValue) {
        String values = get(key, null);
        if (values == null)
            return defaultValue;
        return StringPairTokenizer.toArray(values, CSV_SEPARATOR);
    }

    /**
     * A modulo value the events should be linked. E.g. 10 means all 10th events should be delivered.
     * 
     * @param modulo
     */
    public void setModulo(int modulo) {
        filterMap.put("modulo", "" + modulo);
    }

    /**
     * Defines how many results are delivered by the GpsQueryService at maximum.
     * 
     * @param limitStr
     */
    public void setLimit(String limitStr) {
        // Zero, negative and unparseable values are ignored and keep the previous limit. A parse
        // failure is only printed.
        if (limitStr != null) {
            try {
                int limitTmp = Integer.valueOf(limitStr);
                if (limitTmp > 0)
                    filterMap.put("limit", "" + limitTmp);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defines how many results are delivered by the GpsQueryService at maximum.
     * 
     * @param limitInteger
     */
    public void setLimit(int limitInteger) {
        // Unlike the String variant, any int is stored here, including zero or a negative value.
        filterMap.put("limit", "" + limitInteger);
    }

    public int getLimit() {
        // The default 28888 applies when the key is missing, empty or not an integer.
        return getInt("limit", 28888); // big limit but not to big
    }

    /**
     * Sets the filter KEY_NEWEST_ONLY.
     * 
     * @param newestOnly
     */
    public void setNewestOnly(boolean newestOnly) {
        filterMap.put(KEY_NEWEST_ONLY, "" + newestOnly);
    }

    public boolean isNewestOnly() {
        return getBoolean(KEY_NEWEST_ONLY, false);
    }

    public int getModulo() {
        return getInt("modulo", 1);
    }

    /**
     * More or less the method tells if any modulo filter is used/needed for the GpsDatasTool.
     * 
     * @return
     */
    public boolean moduloIsGiven() {
        // Only the presence of the key matters. A stored value that cannot be parsed still counts
        // as given, while getModulo then falls back to 1.
        return filterMap.get("modulo") != null;
    }

    public String remove(String key) {
        return filterMap.remove(key);
    }

    private int getInt(String key, int defaultValue) {
        String value = filterMap.get(key);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = filterMap.get(key);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return FennetroConstants.toBooleanRelaxed(value, defaultValue);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public Rectangle getGeofenceRectangle() {
        String geofenceRectangle = getKey(KEY_GEOFENCE_RECTANGLE);
        if (geofenceRectangle == null || geofenceRectangle.length() == 0)
            return null;
        return Rectangle.parseKmlStr(geofenceRectangle);
    }

    /**
     * Sets the rectangle in the filter.
     * 
     * @param minLat
     * @param minLon
     * @param maxLat
     * @param maxLon
     */
    public void setGeofenceRectangle(double minLat, double minLon, double maxLat, double maxLon) {
        // Stores two "lat,lon" pairs separated by a space, in the order minLat,maxLon then
        // maxLat,minLon. For example, minLat 47, minLon 8, maxLat 48, maxLon 9 gives "47.0,9.0
        // 48.0,8.0". getGeofenceRectangle reads it back through Rectangle.parseKmlStr, so both
        // must agree on this order.
        String rectStr = "" + minLat + "," + maxLon + " " + maxLat + "," + minLon;
        add(KEY_GEOFENCE_RECTANGLE, rectStr);
    }

    public I_Geometry getGeofence() {
        return getGeofenceRectangle();
    }

    public boolean hasStartTimestamp() {
        return getKey(KEY_START_TIMESTAMP) != null;
    }

    /**
     * ISO-string, or Null
     * 
     * @return
     */
    public String getStartTimestampT() {
        if (!hasStartTimestamp()) {
            return null;
        }
        return IsoDateParser.getIsoTimestampStrT(getStartTimestamp(), false);
    }

    /**
     * 
     * @return Null if not set
     */
    public Timestamp getStartTimestamp() {
        String start = getKey(KEY_START_TIMESTAMP);
        if (start == null) {
            return null;
        }
        return IsoDateParser.parseTimestamp(start);
    }

    public boolean hasEndTimestamp() {
        return getKey(KEY_END_TIMESTAMP) != null;
    }

    /**
     * Undefined maybe means end is current timestamp, like no end given ... (not checked).<br>
     * ISO-string any missing value is set to most front value you can think of for any missing value in ISO-format.
     * 
     * @return Null if not set
     */
    public String getEndTimestampT() {
        if (!hasEndTimestamp()) {
            return null;
        }
        return IsoDateParser.getIsoTimestampStrT(getEndTimestamp(), false);
    }

    /**
     * Undefined maybe means end is current timestamp, like no end given ... (not checked)
     * 
     * @return Null if not set
     */
    public Timestamp getEndTimestamp() {
        String end = getKey(KEY_END_TIMESTAMP);
        if (end == null) {
            return null;
        }
        return IsoDateParser.parseTimestamp(end);
    }

    public boolean hasLimit() {
        // hasLimit, hasFilter and the timestamp checks test only for a present key. An empty value
        // counts as set, unlike get(String, String), which treats empty as missing.
        return getKey(KEY_LIMIT) != null;
    }

    public boolean hasFilter() {
        return getKey(KEY_FILTER) != null;
    }

    public String getFilter() {
        return getKey(KEY_FILTER);
    }

    /**
     * If no login name is given it defaults to sender login name.
     * <p>
     * <p>
     * TODO does this makes any sense? Frontend takes this method to get namespace which does not work if it contains
     * comma separated list ?!
     * 
     * @return
     */
    public String getOwnerLoginName() {
        // With a login name CSV only its first entry is returned. Otherwise the sender login name
        // is returned, or "" when that is null.
        if (hasLoginNames())
            return getLoginNameSet("").iterator().next();
        if (senderLoginName == null)
            return "";
        return senderLoginName;
    }

    /**
     * Adds the key KEY_LOGINNAME
     * 
     * @param loginName
     */
    public void setLoginName(String loginName) {
        add(KEY_LOGINNAME, loginName);
    }

    public String removeLoginName() {
        return remove(KEY_LOGINNAME);
    }

    /**
     * Get requested loginNames from loginName filter of map.<br>
     * 
     * @param defaultValue
     * @return
     */
    public String[] getLoginNameArr(String[] defaultValue) {
        return getFromCsv(KEY_LOGINNAME, defaultValue);
    }

    public boolean hasLoginNames() {
        return get(KEY_LOGINNAME, "").length() > 0;
    }

    public String getLoginNameCsv(String defaultValue) {
        String loginNames = get(KEY_LOGINNAME, defaultValue);
        return loginNames;
    }

    /**
     * Get requested loginNames from loginName filter of map.<br>
     * 
     * @param loginNamesFallback used if no loginName filter is given
     * @return
     */
    public List<String> getLoginNameSet(String loginNamesFallback) {
        String loginNames = get(KEY_LOGINNAME, loginNamesFallback);
        return FennetroConstants.csvToStringList(loginNames, CSV_SEPARATOR);
    }

    /**
     * Gets trackName. If trackName is empty string given it defaults to KEY_POIUNIQUEID. If KEY_POIUNIQUEID is set to empty string returns empty string.
     * 
     * @param defaultValue the default value in the case a default trackAndLoginName is given
     * @return
     */
    public String getPoiUniqueId(String defaultValue) {
        return getTrackName(defaultValue);
    }

    /**
     * Gets trackName. If trackName is empty string given it defaults to KEY_POIUNIQUEID. If KEY_POIUNIQUEID is set to empty string returns empty string.
     * 
     * @param defaultValue the default value in the case a default trackAndLoginName is given
     * @return
     */
    public String getTrackName(String defaultValue) {
        final Set<String> tracks = getTrackNameSet(defaultValue);
        if (tracks.size() > 0)
            return tracks.iterator().next();
        return defaultValue;
    }

    /**
     * 
     * Gets trackName. If trackName is empty string given it defaults to KEY_POIUNIQUEID. If KEY_POIUNIQUEID is set to empty string returns empty string.
     * 
     * @param defaultValue the default value in the case a default trackAndLoginName is given
     * @return
     */
    public Set<String> getTrackNameSet(String defaultValue) {
        // A trackName entry wins over poiUniqueId even when it is an empty string. In that case
        // poiUniqueId is not consulted and the CSV becomes null below. The defaultValue argument
        // is never used for the set.
        String trackCsv = getKey(QueryFilter.KEY_TRACKNAME);
        if (trackCsv == null) {
            trackCsv = getKey(QueryFilter.KEY_POIUNIQUEID);
        }
        if (trackCsv != null && trackCsv.length() == 0)
            trackCsv = null;
        return FennetroConstants.csvToStringSet(trackCsv, CSV_SEPARATOR);
    }

    /**
     * Get a string set of guids.
     * 
     * @param delimiter
     * @return a set with unique keys.
     */
    public Set<String> getGuidSet(String delimiter) {
        // Always splits on CSV_SEPARATOR; the delimiter argument is not consulted.
        return FennetroConstants.csvToStringSet(getKey(KEY_GUID_CSV), CSV_SEPARATOR);
    }

    public String toCSV() {
        return StringPairTokenizer.mapToCSV(filterMap);
    }

    public String toNiceString() {
        return getLoginNameCsv("") + "\n" + getStartTimestamp() + " - " + getEndTimestamp();
    }

    @Override
    public String toString() {
        String mapText = toCSV();
        // When durationDays is present, absent start and end timestamps are not listed as null.
        if (!containsKey(QueryFilter.KEY_DURATION_DAYS)) {
            if (getStartTimestamp() == null) {
                if (mapText.length() > 0)
                    mapText += CSV_SEPARATOR;
                mapText += KEY_START_TIMESTAMP + "=null";
            }
            if (getEndTimestamp() == null) {
                if (mapText.length() > 0)
                    mapText += CSV_SEPARATOR;
                mapText += KEY_END_TIMESTAMP + "=null";
            }
        }
        if (filterMapTransient != null && filterMapTransient.size() > 0) {
            mapText += CSV_SEPARATOR + "filterMapTransient:";
            mapText += filterMapTransient.toString();
        }
        return mapText;
    }

    public boolean hasFilterTransient() {
        return filterMapTransient != null && filterMapTransient.size() > 0;
    }

    public boolean hasTransientFilter(String filterKey) {
        if (filterKey == null || filterKey.length() == 0)
            return false;
        if (filterMapTransient == null)
            return false;
        String value = filterMapTransient.get(filterKey);
        return value != null && value.length() != 0;
    }

    public String getTransientFilter(String filterKey, String defaultValue) {
        if (filterMapTransient != null) {
            String value = filterMapTransient.get(filterKey);
            if (value != null && value.length() != 0)
                return value;
        }
        return defaultValue;
    }

    public String putTransientFilter(String filterKey, String value) {
        return getFilterMapTransient().put(filterKey, value);
    }

    /**
     * 
     * @param filterMapTransient ref to main filter map
     */
    public void setFilterMapTransient(Map<String, String> filterMapTransient) {
        // The caller's map is kept by reference, not copied. Later putTransientFilter calls are
        // visible to the caller, and the caller's changes are visible here.
        this.filterMapTransient = filterMapTransient;
    }

    /**
     * get the reference of transient filter map
     * 
     * @return
     */
    public Map<String, String> getFilterMapTransient() {
        // Created lazily on first access, so the getter never returns null.
        if (filterMapTransient == null)
            filterMapTransient = new HashMap<String, String>();
        return filterMapTransient;
    }

    /**
     * 
     * @return map with mapped filters like attached to GpsDatas as use-values
     */
    public Map<String, String> getGpsDataFilters() {
        Map<String, String> gpsDataFiltersTmp = new HashMap<String, String>();
        // The prefix is stripped, so "filterAttrib/speed" is returned as "speed".
        for (Map.Entry<String, String> ee : filterMap.entrySet()) {
            final String eeKey = ee.getKey();
            if (!eeKey.startsWith(FILTER_PREFIX_GPSDATA_ATTRIB)) {
                continue;
            }
            String filterName = eeKey.substring(FILTER_PREFIX_GPSDATA_ATTRIB.length());
            gpsDataFiltersTmp.put(filterName, ee.getValue());
        }
        return gpsDataFiltersTmp;
    }

    /**
     * TODO
     * 
     * @param companyKuerzel
     */
    public void setCompanyKuerzel(String companyKuerzel) {
        putTransientFilter(KEY_COMPANYKUERZEL, companyKuerzel);
    }

    /**
     * Note to take care: a possible filter value could be KEY_COMPANYKUERZEL = "", which need to be taken care of in the returned String.
     * <p>
     * This could be a case where just loginName or trackName is given or set.<br>
     * 
     * @param defaultValue
     */
    public String getCompanyKuerzel(String defaultValue) {
        // A non-empty transient value overrides the main filter map. An empty string in both maps
        // yields defaultValue, which callers passing "" must be prepared for.
        String filterComp = get(KEY_COMPANYKUERZEL, ""); // take care with "" in defaultValue behind !!!
        String transientFilterComp = getTransientFilter(KEY_COMPANYKUERZEL, "");
        if (transientFilterComp.length() > 0) {
            filterComp = transientFilterComp;
        }
        if (filterComp.length() == 0) {
            return defaultValue;
        }
        return filterComp;
    }

    /**
     * TODO maybe gives also companyKuerzel whose contains a "/"
     * 
     * @return empty String if no company given
     */
    public String getCompanyKuerzel() {
        return getCompanyKuerzel("");
    }

    /**
     * TODO what kind of authentication is this actually ?
     * 
     * @return
     */
    public boolean hasCompanyAuthorization() {
        // note: take care of that on calling getCompanyKuerzel("")
        return getTransientFilter(KEY_COMPANYKUERZEL, "").length() > 0;
    }

    // doubles single quotes so a value cannot leave its SQL string literal; null stays null
    private String escapeSqlLiteral(String value) {
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    /**
     * Quotes one value and doubles its single quotes. For example, o'b becomes 'o''b' and an empty
     * value becomes ''. A null token gives the quoted text 'null', so an unset start or end
     * timestamp turns its placeholder into the literal 'null' rather than SQL NULL.
     */
    private String toWhere(String token) {
        return "'" + escapeSqlLiteral(token) + "'";
    }

    /**
     * Each entry is quoted and escaped like toWhere(String), and CsvBuffer.add starts each new
     * entry. A null or empty collection gives an empty string with no quotes, so the placeholder
     * simply disappears from the template.
     */
    private String toWhere(Collection<String> collection) {
        if (collection == null || collection.size() == 0)
            return "";
        CsvBuffer buf = new CsvBuffer(256);
        for (String entry : collection) {
            buf.add("'");
            buf.append(escapeSqlLiteral(entry));
            buf.append("'");
        }
        return buf.toString();
    }

    private String replaceAll(String sql, String key, String value) {
        sql = ReplaceVariable.replaceAll(sql, key, value);
        return sql;
    }

    /**
     * TODO or authorizedLoginNames?
     * 
     * @param sqlTemplate
     * @return
     */
    public String getManualSql(String sqlTemplate) {
        return getManualSql(sqlTemplate, null);
    }

    /**
     * Replaces the placeholders of the sql template with the filter values.
     * 
     * @param sqlTemplate
     * @param loginNameCollection if given it is used instead of the login names of this filter
     * @return the template itself on any error
     */
    public String getManualSql(String sqlTemplate, Collection<String> loginNameCollection) {
        try {
            // Each placeholder is replaced as plain text in a fixed order. No placeholder name
            // here is a prefix of another, so the order does not change the result.
            String where = sqlTemplate;

            where = replaceAll(where, ":companyKuerzel", toWhere(getCompanyKuerzel()));

            List<String> loginNameList;
            // The login names come from one of three sources. A non-empty transient
            // "loginNamesAuthrorized" entry wins over the KEY_LOGINNAME filter. Without it, the
            // login name CSV is used, falling back to the sender login name when that filter is
            // empty.
            final boolean hasLoginNamesAuth = hasLoginNamesAuthorized();
            if (hasLoginNamesAuth) {
                loginNameList = getLoginNamesAuthorized();
            } else {
                loginNameList = getLoginNameSet(this.senderLoginName);
            }

            // An explicit loginNameCollection replaces whatever was chosen above, including the
            // authorized list.
            if (loginNameCollection != null)
                loginNameList = new ArrayList<String>(loginNameCollection);

            where = replaceAll(where, ":loginNames", toWhere(loginNameList));

            // The argument of getTrackNameSet is not consulted, so null here does not change the
            // result.
            Set<String> trackNames = getTrackNameSet(null);
            where = replaceAll(where, ":trackNames", toWhere(trackNames));

            where = replaceAll(where, ":locationGuids", toWhere(getGuidLocationTopLevel())); // not set gives empty
                                                                                             // String

            where = replaceAll(where, ":startTimestamp", toWhere(getStartTimestampT())); // not set gives null
            where = replaceAll(where, ":endTimestamp", toWhere(getEndTimestampT())); // not set gives null

            // The geofence placeholders are filled only when a rectangle is stored. The upper
            // bounds take upper-left latitude and bottom-right longitude, and the lower bounds
            // take bottom-right latitude and upper-left longitude.
            Rectangle geofence = getGeofenceRectangle();
            if (geofence != null) {
                final Coordinate upperLeft = geofence.getUpperLeft();
                final Coordinate bottomRight = geofence.getBottomRight();
                where = replaceAll(where, ":latdeciUpper", "" + upperLeft.getLat());
                where = replaceAll(where, ":latdeciLower", "" + bottomRight.getLat());
                where = replaceAll(where, ":londeciUpper", "" + bottomRight.getLng());
                where = replaceAll(where, ":londeciLower", "" + upperLeft.getLng());
            }
            // :filterValue is replaced only when a company abbreviation is set in the transient
            // map. Otherwise the placeholder stays in the SQL as written.
            if (hasCompanyAuthorization()) {
                String filterValue = getTransientFilter("filterValue", "");
                String filterFlag = getTransientFilter("filterFlag", "");
                // For multiSelect the value is escaped and wrapped in percent signs without
                // quotes, so the template must supply the quotes. For example, ab becomes %ab%.
                // Otherwise it is fully quoted, so ab becomes 'ab'.
                if (FILTERTYPE_MULTISELECT.equals(filterFlag)) {
                    where = replaceAll(where, ":filterValue", "%" + escapeSqlLiteral(filterValue) + "%");
                } else {
                    where = replaceAll(where, ":filterValue", toWhere(filterValue));
                }
            }

            // Without a limit entry the :limit placeholder is left untouched. A limit key holding
            // an empty string still counts, and it is then replaced by the default 28888.
            if (hasLimit()) {
                where = replaceAll(where, ":limit", "" + getLimit());
            }
            return where;
        } catch (Throwable e) {
            e.printStackTrace();
            // On any failure the untouched template is returned, and replacements already made are
            // discarded.
            return sqlTemplate;
        }
    }

    public boolean hasLoginNamesAuthorized() {
        // Going through getFilterMapTransient creates the transient map when it is absent. It
        // stays empty, so hasFilterTransient still reports false.
        String value = getFilterMapTransient().get("loginNamesAuthrorized");
        return value != null && value.length() > 0;
    }

    public void setLoginNamesAuthorized(Collection<String> loginNamesAuthrorized) {
        // The key "loginNamesAuthrorized" is spelled the same way in the setter and both getters.
        // Changing one spelling alone would make the authorized list invisible.
        getFilterMapTransient().put("loginNamesAuthrorized", FennetroConstants.collectionToCsv(loginNamesAuthrorized, QueryFilter.CSV_SEPARATOR));
    }

    /**
     * -I have done data-security level checking in the ws-service. Set of loginNames that I am allowed to query for.
     * <p>
     * -We interpret this information (name is not correct) as: in the query he delivers the loginNames that are potentially interesting for the request. This list is
     * a potentially reduced set than the complete loginName list. For exemple it is possible that the user has not access to the data of that loginNames. So he filters
     * them early. <br>
     * -I delivers them in hierarchical manner. <br>
     * -[I delivers them in case null if no filter is desired.]
     * 
     * @return
     */
    public List<String> getLoginNamesAuthorized() {
        String loginNamesCsv = getFilterMapTransient().get("loginNamesAuthrorized");
        return FennetroConstants.csvToStringList(loginNamesCsv, QueryFilter.CSV_SEPARATOR, this.senderLoginName);
    }

    public boolean isSimulateOnly() {
        return simulateOnly;
    }

    public void setSimulateOnly(boolean simulateOnly) {
        this.simulateOnly = simulateOnly;
    }

    public CheckpointTimers getCheckpointTimers() {
        return checkpointTimers;
    }

    public boolean hasCheckpointTimers() {
        return checkpointTimers != null;
    }

    public CheckpointTimer addCheckpointTimer(String name) {
        return addCheckpointTimer(name, "");
    }

    public CheckpointTimer addCheckpointTimer(String name, String reader) {
        // Timers are recorded only when a CheckpointTimers container was set before. Adding a
        // timer never creates one, and null is returned instead.
        if (checkpointTimers == null) {
            return null;
        }
        return addCheckpointTimer(name, System.currentTimeMillis(), reader);
    }

    /**
     * set the checkpointTimer with a starttime and an endtime.
     * 
     * @param name the name of the checkpointTimer
     * @param reader the reader to print where this is timecost
     * @return the checkpointTimer if exist
     */
    public CheckpointTimer endCheckpointTimer(String name, String reader) {
        if (checkpointTimers == null) {
            return null;
        }
        CheckpointTimer checkpointTimer = checkpointTimers.getCheckpointTimer(name);
        if (checkpointTimer != null) {
            checkpointTimer.setEnd(reader, "watcheemodel");
            return checkpointTimer;
        }
        return null;
    }

    public CheckpointTimer addCheckpointTimer(String name, long startMillis, String reader) {
        if (checkpointTimers == null) {
            return null;
        }
        CheckpointTimer t = new CheckpointTimer(name, startMillis, 0L, reader);
        checkpointTimers.addCheckpointTimer(t);
        return t;
    }

    /**
     * get the checkpoint string from the qos data and set the endTime of the checkpoint timer
     * 
     * @param qosData qos-data contains the checkpoint timers in json-string form
     */
    public void extractCheckpointTimersFrom(QosData qosData) {
        if (qosData == null) {
            return;
        }
        // An empty or missing client property resets the timers to null, so this must run before
        // the check below.
        setCheckpointTimers(qosData.getClientProperty("CheckpointTimers", ""));
        if (checkpointTimers != null) {
            CheckpointTimer checkpointTimer = checkpointTimers.getCheckpointTimer("XmlScriptClient.pushToZenviVex.publish");
            // The publish timer is closed on receipt only if no end was recorded yet, so an
            // earlier end time is kept.
            if (checkpointTimer != null && !checkpointTimer.hasEndMillis()) {
                checkpointTimer.setEnd("QueryFilter.receive", "watcheemodel");
            }
        }
    }

    /**
     * set checkpoint timers to qos data as json-string
     * 
     * @param qosData
     */
    public void injectCheckpointTimersTo(QosData qosData) {
        if (qosData == null || !hasCheckpointTimers()) {
            return;
        }
        qosData.addClientProperty("CheckpointTimers", checkpointTimers.toJsonStr());
    }

    public void setCheckpointTimers(CheckpointTimers ctimers) {
        this.checkpointTimers = ctimers;
    }

    public void setCheckpointTimers(String checkpointTimersJsonStr) {
        if (checkpointTimersJsonStr == null || checkpointTimersJsonStr.length() == 0) {
            checkpointTimers = null;
            return;
        }
        checkpointTimers = CheckpointTimers.parse(checkpointTimersJsonStr);
    }
}
