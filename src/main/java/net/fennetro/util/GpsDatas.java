/*
 * Holds an ordered list of GpsData records together with a TreeMap index that maps each record's
 * guid, and, when poiObjectIdName is set, the value of that info field, to the record. add and
 * remove keep the list and the index in step: adding a record whose guid is already present
 * replaces the older record in both. Static parse methods choose a reader by mime type string
 * (JSON array, JSON object, CSV lines, property collection or a single record), and each reader
 * feeds its records through add. Set poiObjectIdName before adding records, because user keys are
 * indexed only as records are added.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

public class GpsDatas {

    public static final String CLAZZNAME = "net.fennetro.util.GpsDatas";
    private static Logger log = LoggerFactory.getLogger("GpsDatas");

    /**
     * Name of the info field whose value becomes a second lookup key for each record; null or
     * empty turns that indexing off.
     */
    private transient String poiObjectIdName;

    /**
     * Insertion-ordered records; size, iteration and every serializer read from this list, not
     * from the map.
     */
    private List<GpsData> gpsDataList;

    /**
     * Guids and user key values share this one map, so getGpsData resolves either kind of key.
     */
    private Map<String, GpsData> gpsDataMapCache;

    /**
     * Opaque attachment; shallowClone copies it, while deepClone rebuilds through parse and leaves
     * it null.
     */
    private transient Object userObject;

    public GpsDatas() {
        gpsDataList = new ArrayList<GpsData>();
        gpsDataMapCache = new TreeMap<String, GpsData>();
    }

    /**
     * Null entries are skipped, because add returns early on null.
     */
    public GpsDatas(GpsData... gpsArr) {
        this();
        for (GpsData gpsData : gpsArr)
            this.add(gpsData);
    }

    public void clear() {
        gpsDataList.clear();
        gpsDataMapCache.clear();
    }

    /**
     * Example: 5 records with chunkSize 2 give chunks of 2, 2 and 1. When chunkSize is zero,
     * negative or at least size(), the result holds this instance itself, not a copy, so changes
     * to that chunk change this collection. An empty collection yields an empty list.
     */
    public List<GpsDatas> toChunks(int chunkSize) {
        List<GpsDatas> chunks = new ArrayList<GpsDatas>();

        if (size() == 0)
            return chunks;
        else if (chunkSize <= 0)
            chunkSize = size();

        GpsDatas temp = null;

        if (chunkSize >= size()) {
            chunks.add(this);
            return chunks;
        }

        int count = 0;
        // Iterates over an array snapshot rather than the live list.
        for (GpsData gpsData : this.getGpsDataArr()) {
            // A new chunk starts at counts 0, chunkSize, 2*chunkSize, and so on.
            if ((count % chunkSize) == 0)
                temp = null;
            if (temp == null) {
                // New chunks have no poiObjectIdName, so only guids are indexed in them.
                temp = new GpsDatas();
                chunks.add(temp);
            }
            temp.add(gpsData);
            count++;
        }

        return chunks;
    }

    /**
     * Get set of all User tags of all POIs (duplicates are removed).
     */
    public Set<String> getUserTagSet() {
        // TreeSet merges the tags of all records and returns them in sorted order.
        Set<String> tags = new TreeSet<String>();

        for (GpsData gpsData : getGpsDataList()) {
            tags.addAll(gpsData.getUserTagSet(null));
        }

        return tags;
    }

    /**
     * Get set of all non empty POI unique ids of all POIs (duplicates are removed).
     */
    public Collection<String> getPoiUniqueIds() {
        Set<String> poiIds = new TreeSet<String>();

        for (GpsData gpsData : getGpsDataList()) {
            String poiUniqueId = gpsData.getPoiUniqueId();
            if (poiUniqueId != null && poiUniqueId.length() > 0)
                poiIds.add(gpsData.getPoiUniqueId());
        }

        return poiIds;
    }

    /**
     * The record is built by the GpsData string constructor and then goes through add, so an
     * existing guid is replaced.
     */
    public GpsData addEnmea(String enmeaStr) {
        GpsData gpsData = new GpsData(enmeaStr);
        this.add(gpsData);
        return gpsData;
    }

    /**
     * Returns the stored record, or null for null input. The guid entry is written first; if it
     * replaces an older record, that record leaves the list and loses its user key entry before
     * the new user key is indexed.
     */
    public GpsData add(GpsData gpsData) {
        if (gpsData == null)
            return null;
        GpsData oldGpsData = gpsDataMapCache.put(gpsData.getGuid(), gpsData);
        if (oldGpsData != null) {
            gpsDataList.remove(oldGpsData);
            if (hasPoiObjectIdName()) {
                String oldKeyValue = oldGpsData.getInfo(getPoiObjectIdName());
                // The identity check removes the old user key only while it still points to the
                // replaced record, so a key now owned by another record stays indexed.
                if (oldKeyValue != null && oldKeyValue.length() > 0
                        && gpsDataMapCache.get(oldKeyValue) == oldGpsData)
                    gpsDataMapCache.remove(oldKeyValue);
            }
        }

        if (hasPoiObjectIdName()) {
            String primaryKeyUserValue = gpsData.getInfo(getPoiObjectIdName());
            if (primaryKeyUserValue != null && primaryKeyUserValue.length() > 0) {
                // On a duplicate user key the map now points at the new record; the earlier record
                // stays in the list but can no longer be found by that key.
                oldGpsData = gpsDataMapCache.put(primaryKeyUserValue, gpsData);
                if (oldGpsData != null) {
                    log.warn("Unexpected duplicate user given primaryKey " + getPoiObjectIdName() + "="
                            + primaryKeyUserValue);
                }
            } else {
                log.warn("Unexpected missing user given primaryKey " + getPoiObjectIdName());
            }
        }
        // Appended at the end, so a replaced guid moves to the end of the list order.
        gpsDataList.add(gpsData);
        return gpsData;
    }

    public boolean add(GpsDatas gpsDatas) {
        if (gpsDatas == null)
            return false;
        // Returns false only for null input.
        return addAll(gpsDatas.getGpsDataList());
    }

    /**
     * Always returns true; a null collection throws NullPointerException from the loop.
     */
    public boolean addAll(Collection<? extends GpsData> gpsDatas) {
        for (GpsData gpsData : gpsDatas) {
            add(gpsData);
        }
        return true;
    }

    /**
     * Returns the live list; add and remove through it bypass the map index, so changes should go
     * through add and remove.
     */
    public final List<GpsData> getGpsDataList() {
        return gpsDataList;
    }

    /**
     * Linear scan. Both sides are trimmed before comparing, so " 42 " matches a stored "42". A
     * null value matches the records for which getInfo returns null.
     */
    public final List<GpsData> getGpsDataListFor(final String key, String value) {
        if (value != null)
            value = value.trim();

        List<GpsData> items = new ArrayList<GpsData>();
        for (GpsData gpsData : getGpsDataList()) {
            String valueStr = gpsData.getInfo(key);
            if (valueStr == null && value == null)
                items.add(gpsData);
            else if (valueStr != null && valueStr.trim().equals(value))
                items.add(gpsData);
        }
        return items;
    }

    /**
     * Caution: If there are many records in gpsDatas, it might be time consuming, use with care
     */
    public final GpsData getGpsDataFor(final PathId key, String valueTest) {
        if (valueTest != null)
            valueTest = valueTest.trim();

        for (GpsData gpsData : getGpsDataList()) {
            String valueMap = gpsData.get(key, (String)null);
            if (valueMap == null && valueTest == null)
                return gpsData;
            else if (valueMap != null && valueMap.trim().equals(valueTest))
                return gpsData;
        }
        return null;
    }

    /**
     * Gives one entry per record in list order, formatted "poiUniqueId|guid"; a null id is printed
     * as "null" by string concatenation.
     */
    public Collection<String> getPoiUniqueIdGuidSet() {
        List<String> list = new ArrayList<String>();
        for (GpsData gpsData : getGpsDataList()) {
            list.add(gpsData.getPoiUniqueId() + "|" + gpsData.getGuid());
        }
        return list;
    }

    public String getPoiUniqueIdGuidCsv() {
        return FennetroConstants.collectionToCsv(getPoiUniqueIdGuidSet(), ",");
    }

    /**
     * Builds the text by hand; with no records the result is "[" followed by a newline and "]".
     */
    public String getPoiUniqueIdGuidJson() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("[");
        int count = 0;
        for (GpsData gpsData : getGpsDataList()) {
            // The comma goes before every element except the first, so no trailing comma is
            // written.
            if (count > 0)
                sb.append(",");
            sb.append("\n {\n  \"poiUniqueId\":\"").append(gpsData.getPoiUniqueId()).append("\",\n  \"guid\":\"")
                    .append(gpsData.getGuid()).append("\"\n }");
            count++;
        }
        sb.append("\n") //
                .append("]");
        return sb.toString();
    }

    public Collection<String> getGuidSet() {
        List<String> list = new ArrayList<String>();
        for (GpsData gpsData : getGpsDataList()) {
            list.add(gpsData.getGuid());
        }
        return list;
    }

    public String getGuidCsv() {
        return FennetroConstants.collectionToCsv(getGuidSet(), ",");
    }

    /**
     * A copy-sized array, so iterating it is unaffected by later changes to the list.
     */
    public final GpsData[] getGpsDataArr() {
        return gpsDataList.toArray(new GpsData[gpsDataList.size()]);
    }

    public final boolean containsUserDataTransient(String name) {
        for (GpsData gpsData : getGpsDataList()) {
            if (gpsData.containsUserDataTransient(name))
                return true;
        }
        return false;
    }

    public final GpsData getFirst() {
        if (gpsDataList.size() > 0) {
            return gpsDataList.get(0);
        }
        return null;
    }

    /**
     * Null or empty keys return null without touching the map.
     */
    public final GpsData getGpsData(String guid) {
        if (guid == null || guid.length() == 0) {
            return null;
        }
        return gpsDataMapCache.get(guid);
    }

    public final boolean remove(GpsData gpsData) {
        if (gpsData == null)
            return false;
        return this.remove(gpsData.getGuid());
    }

    /**
     * Returns whether the guid was found in the list; the map entries are removed whether or not
     * the list held it.
     */
    public final boolean remove(String guid) {
        boolean found = false;
        if (guid == null || guid.length() == 0)
            return found;

        for (GpsData gpsData : gpsDataList) {
            if (gpsData.getGuid().equals(guid)) {
                gpsDataList.remove(gpsData);
                found = true;
                // Leaving the loop straight after removal is required, because continuing a
                // for-each over a list changed in the loop throws ConcurrentModificationException.
                break;
            }
        }
        GpsData gpsDataRemoved = gpsDataMapCache.remove(guid);

        if (gpsDataRemoved != null && hasPoiObjectIdName()) {
            String primaryKeyValueUser = gpsDataRemoved.getInfo(getPoiObjectIdName());
            if (primaryKeyValueUser != null && primaryKeyValueUser.length() > 0) {
                // The user key entry is removed whatever record it points to; a warning is logged
                // when no entry was there.
                GpsData gpsDataRemovedByKey = gpsDataMapCache.remove(primaryKeyValueUser);
                if (gpsDataRemovedByKey == null) {
                    log.warn("Expected to remove primaryKeyUser=" + primaryKeyValueUser + " for "
                            + gpsDataRemoved.getLogId());
                }
            }
        }

        return found;
    }

    public final int size() {
        return gpsDataList.size();
    }

    /**
     * Decodes the bytes as UTF-8; the byte variants differ only in their error mode.
     */
    public static GpsDatas parse(String mimetype, byte[] responseArr) {
        return parse(mimetype, FennetroConstants.toUtf8String(responseArr));
    }

    /**
     * The OrNull variants pass ignoreError=true, so an unknown mime type returns null instead of
     * trying a single-record parse.
     */
    public static GpsDatas parseOrNull(String mimetype, byte[] responseArr) {
        return parse(mimetype, FennetroConstants.toUtf8String(responseArr), true);
    }

    public static GpsDatas parse(String mimetype, String response) {
        return parse(mimetype, response, false);
    }

    public static GpsDatas parseOrNull(String mimetype, String response) {
        return parse(mimetype, response, true);
    }

    /**
     * Lists nine types; parse also handles the poi3-arr+json and poi-arr+json types, which this
     * method reports as unsupported.
     */
    public static boolean isSupportedMimeType(String mimetype) {
        if (mimetype != null && mimetype.length() != 0) {
            if ("application/fennetro.service.gpsdata-arr+json".equals(mimetype))
                return true;
            else if ("application/fennetro.service.gpsdata-map+json".equals(mimetype))
                return true;
            else if ("application/fennetro.service.csvlines".equals(mimetype))
                return true;
            else if ("application/fennetro.service.track.tracklist/enmea".equals(mimetype))
                return true;
            else if ("application/fennetro.service.pc".equals(mimetype))
                return true;
            else if ("application/fennetro.service.gpsdata-obj+json".equals(mimetype))
                return true;
            else if ("application/fennetro.poi+json".equals(mimetype))
                return true;
            else if ("application/fennetro.poi3+json".equals(mimetype))
                return true;
            else if ("application/fennetro.service.csv".equals(mimetype))
                return true;
        }
        return false;
    }

    public PropertyCollection toPropertyCollectionEnmea() {
        // One property pair per record, keyed by guid and holding that record's makeFennetroString
        // text.
        PropertyCollection pc = new PropertyCollection("application/fennetro.service.csv");
        for (GpsData gpsData : getGpsDataList()) {
            String valueStr = gpsData.makeFennetroString();
            pc.add(new PropertyPair(gpsData.getGuid(), valueStr, true));
        }
        return pc;
    }

    public String toPropertyCollectionEnmeaXml() {
        return toPropertyCollectionEnmea().toXml();
    }

    /**
     * The three array types go to the JSON array reader, the map type to the object reader, the
     * two line types to the CSV line reader and the pc type to the property collection reader. The
     * four single-object types fall through to a one-record parse. Example: an unknown type with
     * ignoreError=false logs a warning and still tries the one-record parse; with ignoreError=true
     * it logs and returns null.
     */
    public static GpsDatas parse(String mimetype, String response, boolean ignoreError) {
        if ("application/fennetro.poi3-arr+json".equals(mimetype)) {
            return parseFromJsonArray(response);
        } else if ("application/fennetro.service.gpsdata-arr+json".equals(mimetype)) {
            return parseFromJsonArray(response);
        } else if ("application/fennetro.poi-arr+json".equals(mimetype)) {
            return parseFromJsonArray(response);
        } else if ("application/fennetro.service.gpsdata-map+json".equals(mimetype)) {
            return parseFromJsonObject(response);
        } else if ("application/fennetro.service.csvlines".equals(mimetype)) {
            return parseFromCsvLines(response);
        } else if ("application/fennetro.service.track.tracklist/enmea".equals(mimetype)) {
            return parseFromCsvLines(response);
        } else if ("application/fennetro.service.pc".equals(mimetype)) {
            return parseFromPropertyCollection(response);
        } else if ("application/fennetro.service.gpsdata-obj+json".equals(mimetype)) {
            // FALL THROUGH
        } else if ("application/fennetro.poi+json".equals(mimetype)) {
            // FALL THROUGH
        } else if ("application/fennetro.poi3+json".equals(mimetype)) {
            // FALL THROUGH
        } else if ("application/fennetro.service.csv".equals(mimetype)) {
            // FALL THROUGH
        } else {
            if (!ignoreError)
                log.warn("Parsing GpsData with unknown mime type '" + mimetype + "': "
                        + FennetroConstants.trimTailWithElipsis(response, 56));
            else {
                log.warn("Parsing GpsData with unknown mime type '" + mimetype + "' not possible: "
                        + FennetroConstants.trimTailWithElipsis(response, 56));
                return null;
            }
        }

        // The single-record path yields a collection of zero or one record.
        GpsDatas gpsDatas = new GpsDatas();
        GpsData gpsData = GpsData.parseOneCsvOrJson(response, false);
        if (gpsData != null)
            gpsDatas.add(gpsData);
        return gpsDatas;
    }

    /**
     * Each pair value is parsed as its own record; a null array or an unparsable value leaves the
     * result short rather than failing.
     */
    public static GpsDatas parsePropertyPairs(PropertyPair[] propertyPairs) {
        GpsDatas gpsDatas = new GpsDatas();
        if (propertyPairs != null)
            for (PropertyPair pair : propertyPairs) {
                GpsData gpsData = GpsData.parseOneCsvOrJson(pair.getValue(), false);
                if (gpsData != null)
                    gpsDatas.add(gpsData);
            }
        return gpsDatas;
    }

    public static GpsDatas parseFromPropertyCollection(String pcXmlStr) {
        if (pcXmlStr == null)
            return new GpsDatas();
        return parseFromPropertyCollection(PropertyCollection.parseXml(pcXmlStr));
    }

    public static GpsDatas parseFromPropertyCollection(PropertyCollection pc) {
        if (pc == null)
            return new GpsDatas();
        // Records are added in the order returned by getAllOriginalSorted.
        return parsePropertyPairs(pc.getAllOriginalSorted());
    }

    public static GpsDatas parseFromCsvLines(String csvLinesStr) {
        GpsDatas gpsDatas = new GpsDatas();
        if (csvLinesStr != null) {
            // Splits on newline characters and passes true to parseOneCsvOrJson, whereas the
            // collection overload passes false.
            String[] linesArr = StringPairTokenizer.parseLine(csvLinesStr, '\n');
            for (String line : linesArr) {
                GpsData gpsData = GpsData.parseOneCsvOrJson(line, true);
                if (gpsData != null)
                    gpsDatas.add(gpsData);
            }
        }
        return gpsDatas;
    }

    public static GpsDatas parseFromCsvLines(Collection<String> csvLines) {
        GpsDatas gpsDatas = new GpsDatas();
        if (csvLines != null) {
            for (String line : csvLines) {
                GpsData gpsData = GpsData.parseOneCsvOrJson(line, false);
                if (gpsData != null)
                    gpsDatas.add(gpsData);
            }
        }
        return gpsDatas;
    }

    public JSONArray toJsonArrayJsonOrg_(boolean firstVersion, boolean secondOnly) {
        JSONArray jSONFastArr = new JSONArray();
        for (GpsData gpsData : this.gpsDataList) {
            jSONFastArr.put(gpsData.toJsonOrgObject(firstVersion, secondOnly));
        }
        return jSONFastArr;
    }

    /**
     * Keyed by guid; the JSON output has no order of its own, unlike the list.
     */
    public JSONObject toJsonObjectJsonOrg_(boolean firstVersion, boolean secondOnly) {
        JSONObject jSONFastObj = new JSONObject();
        for (GpsData gpsData : this.gpsDataList) {
            JSONObject tempObj = gpsData.toJsonOrgObject(firstVersion, secondOnly);
            jSONFastObj.put(gpsData.getGuid(), tempObj);
        }
        return jSONFastObj;
    }

    /**
     * Each record's own JSON text is written as a raw array element, and Jackson inserts the
     * commas between them. The generator must be closed before reading the buffer so its buffered
     * output reaches the stream. An IOException prints the stack trace and returns null.
     */
    public String toJsonArrayStr(GpsDataSerializationOptions options) {
        JsonFactory jfactory = GpsDataAttribFactory.JSON_FACTORY;

        ByteArrayOutputStream strWriter = new ByteArrayOutputStream(1024 * 4);

        try {
            JsonGenerator jsonGeneratorNatural = jfactory.createGenerator(strWriter, JsonEncoding.UTF8);
            jsonGeneratorNatural.writeStartArray();
            for (GpsData gpsData : this.gpsDataList) {
                String jsonStr = gpsData.toJsonStr(options);
                jsonGeneratorNatural.writeRawValue(jsonStr);
            }
            jsonGeneratorNatural.writeEndArray();
            jsonGeneratorNatural.close();
            return strWriter.toString("UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public String toJsonArrayJackson_(GpsDataSerializationOptions options) {
        return toJsonArrayStr(options);
    }

    /**
     * Picks the reader from the first character left after trimFront: "[" for an array, "{" for a
     * keyed object; any other start, null or empty input gives an empty collection.
     */
    public static GpsDatas parseFromJson(String jsonStr) {
        if (jsonStr == null || jsonStr.length() == 0)
            return new GpsDatas();
        String jsonStrLeadingTrimmed = FennetroConstants.trimFront(jsonStr);
        if (jsonStrLeadingTrimmed.startsWith("["))
            return parseFromJsonArray(jsonStrLeadingTrimmed);
        else if (jsonStrLeadingTrimmed.startsWith("{"))
            return parseFromJsonObject(jsonStrLeadingTrimmed);
        else
            return new GpsDatas();
    }

    public static GpsDatas parseFromJsonObject(String jsonObjStr) {
        // The org.json constructor throws JSONException on malformed text.
        JSONObject jSONFastObj = new JSONObject(jsonObjStr);
        return parseFromJsonObject(jSONFastObj);
    }

    /**
     * The object keys are not used; each record takes its guid from its own JSON. Every value must
     * be a JSON object, otherwise getJSONObject throws JSONException.
     */
    public static GpsDatas parseFromJsonObject(JSONObject jSONFastObj) {
        GpsDatas gpsDatas = new GpsDatas();

        Set<String> keysSet = jSONFastObj.keySet();
        for (String guidKey : keysSet) {
            JSONObject gpsDataJSON = jSONFastObj.getJSONObject(guidKey);
            // Serialized back to text because GpsData is built from a string.
            GpsData gpsData = new GpsData(gpsDataJSON.toString());
            gpsDatas.add(gpsData);
        }
        return gpsDatas;
    }

    public static GpsDatas parseFromJsonArray(String jsonArrStr) {
        JSONArray jSONFastArr = new JSONArray(jsonArrStr);
        return parseFromJsonArray(jSONFastArr);
    }

    /**
     * Records are added in array order, so a repeated guid keeps the last one, placed at the end.
     */
    public static GpsDatas parseFromJsonArray(JSONArray jSONFastArr) {
        GpsDatas gpsDatas = new GpsDatas();
        for (int i = 0; i < jSONFastArr.length(); i++) {
            JSONObject gpsDataJSON = jSONFastArr.getJSONObject(i);
            GpsData gpsData = new GpsData(gpsDataJSON.toString());
            gpsDatas.add(gpsData);
        }
        return gpsDatas;
    }

    public JSONObject toJsonObject(boolean firstVersion, boolean secondOnly) {
        JSONObject jSONFastObj = new JSONObject();
        for (GpsData gpsData : this.gpsDataList) {
            JSONObject jsonObjectGpsData = gpsData.toJsonOrgObject(firstVersion, secondOnly);
            jSONFastObj.put(gpsData.getGuid(), jsonObjectGpsData);
        }
        return jSONFastObj;
    }

    @Deprecated
    public String toJsonObjectStr(int indentFactor, boolean firstVersion, boolean secondOnly) {
        // indentFactor is passed to org.json toString, which indents nested levels by that many
        // spaces.
        return toJsonObject(firstVersion, secondOnly).toString(indentFactor);
    }

    @Deprecated
    public String toJsonObjectStr(int indentFactor) {
        return toJsonObject(false, false).toString(indentFactor);
    }

    @Deprecated
    public String toJsonObjectStr(int indentFactor, boolean secondOnly) {
        return toJsonObject(false, secondOnly).toString(indentFactor);
    }

    public Object getUserObject() {
        return userObject;
    }

    public boolean hasUserObject() {
        return userObject != null;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /**
     * The clone shares the same GpsData instances but has its own list and map; poiObjectIdName is
     * not copied, so only guids are indexed in the clone.
     */
    public GpsDatas shallowClone() {
        GpsDatas clonedObj = new GpsDatas();
        for (GpsData gpsData : this.gpsDataList) {
            clonedObj.add(gpsData);
        }
        clonedObj.userObject = this.userObject;
        return clonedObj;
    }

    /**
     * Copies the records by writing them as JSON2023 and reading that array back; userObject and
     * poiObjectIdName are not carried over.
     */
    public GpsDatas deepClone() {
        return GpsDatas.parse("application/fennetro.service.gpsdata-arr+json",
                toJsonArrayStr(GpsDataSerializationOptions.JSON2023));
    }

    @Override
    public String toString() {
        // Writes the size followed by the guids in list order.
        CsvBuffer buffer = new CsvBuffer(512);
        buffer.append("size", size());
        for (GpsData gpsData : getGpsDataList()) {
            buffer.add(gpsData.getGuid());
        }
        return buffer.toString();
    }

    public boolean hasPoiObjectIdName() {
        return poiObjectIdName != null && poiObjectIdName.length() > 0;
    }

    public String getPoiObjectIdName() {
        return poiObjectIdName;
    }

    /**
     * Affects only later add and remove calls; records already held are not indexed again.
     */
    public void setPoiObjectIdName(String poiObjectIdName) {
        this.poiObjectIdName = poiObjectIdName;
    }
}
