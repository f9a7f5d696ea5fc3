/*
 * Converts loosely typed GPS attribute data, such as org.json objects, Jackson-parsed maps and
 * lists, and strings that may hold JSON or CSV, into trees of GpsDataAttribValue, and turns such
 * trees back into org.json values, string maps, CSV text or streamed JSON fields. Input runs
 * through toValue, which dispatches on the Java type and for strings guesses the content, and
 * through createObject, which picks the object class by key, by a registered objectType, by blob
 * markers or by a geocoding layer. The single instance holds a name-to-class registry filled once
 * in its constructor, and the reflective construction it drives expects each class to accept a
 * GpsDataObjectValue.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.fennetro.ble.WboxMessage;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingForstbestandInfo;
import net.fennetro.geocoding.GeocodingGenericInfo;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingPlotInfo;
import net.fennetro.geocoding.GeocodingSibInfo;
import net.fennetro.geocoding.GeocodingStrassenmeistereiInfo;
import net.fennetro.poi.GpsDataKeysTelematic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

public class GpsDataAttribFactory {
    private static GpsDataAttribFactory instance;
    
    public static final String KEY_FENNETRO_TYPE_OLD = "fennetroType";
    public static final String KEY_OBJECT_TYPE = "objectType";

    /**
     * Disabling ADJUST_DATES_TO_CONTEXT_TIME_ZONE keeps the offset of parsed date-time values
     * instead of shifting them to the mapper's time zone; it is the codec when createArray and
     * createObjectFromJsonStr parse strings.
     */
    public static ObjectMapper GPSDATA_OBJECT_MAPPER = new ObjectMapper().disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

    public static ObjectMapper GPSDATA_OBJECT_MAPPER_PRETTTY = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
    
    /**
     * Lenient settings so hand-written JSON with unquoted names, comments, single quotes, trailing
     * commas or missing array values still parses; shared by the string parsing here and by
     * GpsDataArrayValue.toCsvValue.
     */
    public static JsonFactory JSON_FACTORY = JsonFactory.builder()
        .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
        .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
        .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
        .enable(JsonReadFeature.ALLOW_MISSING_VALUES)
        .build();

    private static Logger log = LoggerFactory.getLogger(GpsDataAttribFactory.class.getSimpleName());
    
    /**
     * Registry from objectType name to the class built for it; createObject consults it before any
     * guessing.
     */
    private final Map<String, Class<? extends GpsDataAttribValue>> OBJECT_TYPES = new HashMap<String, Class<? extends GpsDataAttribValue>>();
    
    private final Map<Class<?  extends GpsDataAttribValue>, String> OBJECT_CLASSES = new HashMap<Class<? extends GpsDataAttribValue>, String>();
    
    public static GpsDataAttribFactory getInstance() {
        if (instance == null)
            instance = new GpsDataAttribFactory();
        return instance;
    }

    private GpsDataAttribFactory() {
        OBJECT_TYPES.put(BlobInfo.class.getSimpleName(), BlobInfo.class);
        OBJECT_TYPES.put(GeocodingGenericInfo.class.getSimpleName(), GeocodingGenericInfo.class);
        OBJECT_TYPES.put(GeocodingAddrInfo.class.getSimpleName(), GeocodingAddrInfo.class);
        OBJECT_TYPES.put(GeocodingSibInfo.class.getSimpleName(), GeocodingSibInfo.class);
        OBJECT_TYPES.put(GeocodingPlotInfo.class.getSimpleName(), GeocodingPlotInfo.class);
        OBJECT_TYPES.put(GeocodingForstbestandInfo.class.getSimpleName(), GeocodingForstbestandInfo.class);
        OBJECT_TYPES.put(GeocodingStrassenmeistereiInfo.class.getSimpleName(), GeocodingStrassenmeistereiInfo.class);
        OBJECT_TYPES.put(GnssInfo.class.getSimpleName(), GnssInfo.class);
        // Registered under a name that differs from the class's simple name, so an objectType of
        // WboxInfo yields a WboxMessage and the reverse map gives WboxInfo for that class.
        OBJECT_TYPES.put("WboxInfo", WboxMessage.class);
        OBJECT_TYPES.put(PoiAttribConfig.class.getSimpleName(), PoiAttribConfig.class);
        for (Entry<String, Class<? extends GpsDataAttribValue>> entry : OBJECT_TYPES.entrySet()) {
            OBJECT_CLASSES.put(entry.getValue(), entry.getKey());
        }
    }
    
    public Map<String, GpsDataAttribValue> toMap(JSONObject obj) {
        Map<String, GpsDataAttribValue> ret = new HashMap<String, GpsDataAttribValue>();
        if (obj != null) {
            for (String key : obj.keySet()) {
                Object val = obj.get(key);
                if (val == null)
                    continue;
                // Arrays become plain lists and JSONObject.NULL becomes Java null before dispatch,
                // so toValue sees only ordinary Java types and a null turns into a value holding
                // null rather than a dropped key.
                if (val instanceof JSONArray)
                    val = ((JSONArray)val).toList();
                else if (JSONObject.NULL.equals(val))
                    val = null;
                // Nested objects are converted depth-first and then typed under this key; an empty
                // nested object makes createObject return null, which is stored as a null entry.
                if (val instanceof JSONObject) {
                    Object tmp = createObject(key, toMap((JSONObject)val));
                    ret.put(key, (GpsDataAttribValue)tmp);
                    continue;
                }
                GpsDataAttribValue tmp = toValue(key, val);
                // Values of unsupported type come back as null and their key is omitted.
                if (tmp == null) continue;
                ret.put(key, tmp);
            }
        }
        return ret;
    }
    
    public Object toJsonOrgValue(GpsDataAttribValue val) {
        if (val == null) {
            return null;
        }
        else if (val instanceof GpsDataTrivialValue) {
            return val.toObjectRaw();
        }
        else if (val instanceof GpsDataArrayValue) {
            GpsDataArrayValue tmp = (GpsDataArrayValue)val;
            JSONArray arr = new JSONArray();
            // Elements are converted recursively, so nested arrays and objects become nested
            // JSONArray and JSONObject instances.
            for (GpsDataAttribValue single : tmp.values()) {
                arr.put(toJsonOrgValue(single));
            }
            return arr;
        }
        else if (val instanceof GpsDataObjectValue) {
            GpsDataObjectValue tmp = (GpsDataObjectValue)val;
            JSONObject json = new JSONObject();
            for (String key : tmp.keySet()) {
                // A child that converts to null is left out, because org.json's JSONObject.put
                // with a null value removes the key instead of storing it.
                json.put(key, toJsonOrgValue(tmp.getDirect(key)));
            }
            return json;
        }
        else if (val instanceof GeocodingInfo) {
            // not supported yet, falls through to the exception below
        }
        else if (val instanceof PoiAttribConfig) {
            // not supported yet, falls through to the exception below
        }
        // Any type not handled by the trivial, array or object branches ends here.
        throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "Please implement toJsonOrgValue for " + val.getClass().getName());
    }
    
    public GpsDataAttribValue toValue(String key, Object obj) {
        return toValue(key, obj, false);
    }
    
    public GpsDataAttribValue toValue(String key, Object obj, boolean trimSpace) {
        // Null input becomes a value holding null, not a Java null, so callers such as toMap keep
        // the key.
        if (obj == null) {
            return new GpsDataTrivialValue(null);
        }
        else if (obj instanceof GpsDataAttribValue) {
            // Already-converted values are returned as they are, without cloning.
            return (GpsDataAttribValue)obj;
        }
        else if (obj instanceof Boolean || obj instanceof Float || obj instanceof Double || obj instanceof Integer || obj instanceof Long) {
            return new GpsDataTrivialValue(obj);
        }
        else if (obj instanceof String) {
            String val = (String)obj;
            // With trimSpace, a blank or whitespace-only string counts as no value.
            if (trimSpace && val.trim().length() == 0)
                return new GpsDataTrivialValue(null);
            try {
                // Keys listed in KEYS_NOT_TO_BE_PARSED keep their text untouched even when it
                // looks like JSON or CSV.
                if (key != null && GpsDataKeys.KEYS_NOT_TO_BE_PARSED.contains(key)) {
                    return new GpsDataTrivialValue(val);
                }
                else if (val.equals("[]") || val.startsWith("[") && val.endsWith("]") && val.contains("{")) { // empty arrays or arrays of objects
                    return createArray(key, val);
                }
                else if (val.startsWith("{") && val.endsWith("}")) {
                    return createObjectFromJsonStr(key, val);
                }
                else if (key != null && GpsData.isCsvType(key, val) && isProbablyCsv(val)) {
                    return createObject(key, csvToMap(val));
                }
                else {
                    return new GpsDataTrivialValue(val);
                }
            } catch (Throwable e) {
                // Exceptions from any parsing branch land here, and the value falls back to the
                // original string.
                log.info("Tryed parsing json [] or {} sub-object for GpsData key=\"" + key + "\" from string value \"" + val + "\", but was not parseable so we handle it as string, this parsing guess can be removed as soon as App is sending JSON2023");
            }
            return new GpsDataTrivialValue(val);
        }
        else if (obj instanceof Map) {
            try {
                // Construction failures, including those rethrown by the reflective createObject,
                // make the whole value null so the caller drops it.
                return createObject(key, (Map<String, Object>)obj);
            } catch (Throwable e) {
                return null;
            }
        }
        else if (obj instanceof List) {
            return new GpsDataArrayValue((List<Object>)obj);
        }
        log.error("Failed to read GpsData key '" + key + "' with value '" + obj.toString() + "' of unknown type " + obj.getClass().getSimpleName() + ", key is ignored.");
        return null;
    }
    
    public boolean isProbablyCsv(String val) {
        // True for a:1;b:2 (colon and semicolon) or lat=1,lon=2 (equals and comma); 12:30 alone is
        // false.
        return val.contains(":") && val.contains(";") 
                || val.contains("=") && val.contains(",");
        
    }
    
    public Map<String, String> toKeyValues(GpsDataObjectValue obj) {
        return toKeyValues(obj, false);
    }
    
    public Map<String, String> toKeyValues(GpsDataObjectValue obj, boolean forceNonNull) {
        // TreeMap returns the keys in sorted order.
        Map<String, String> ret = new TreeMap<String, String>();
        
        for (Entry<String, GpsDataAttribValue> e : obj.entrySet()) {
            if (forceNonNull) {
                // With forceNonNull, entries whose value is null or renders as null or empty CSV
                // text are left out.
                if (e.getValue() == null || e.getValue().toCsvValue() == null || e.getValue().toCsvValue().length() == 0) {
                    continue;
                }
            }
            ret.put(e.getKey(), e.getValue().toCsvValue());
        }
        return ret;
    }
    
    public String toCsvValue(Map<String, GpsDataAttribValue> map, char separator, char delimiter) {
        PropertyCollection tmps = new PropertyCollection();
        for (Entry<String, GpsDataAttribValue> e : map.entrySet()) {
            GpsDataAttribValue value = e.getValue();
            if (value != null) {
                tmps.put(e.getKey(), e.getValue().toCsvValue());
            }
        }
        return tmps.toCSVsimple(false, separator, delimiter);
    }

    private Map<String, String> csvToMap(String val) {
        char separator = ';';
        char keyValueSeparator = ':';
        // These markers switch from the default k:v;k:v layout to k=v,k=v, so lat=48.1,lon=11.5
        // splits on commas and equals signs; a double quote is the quoting character in both
        // layouts.
        if (val.contains("lat=") || val.contains("distanceM=") || val.contains("guid=")) {
            separator = ',';
            keyValueSeparator = '=';
        }
        return StringPairTokenizer.CSVToMap(val, separator, '\"', keyValueSeparator);
    }

    public void writeMap(JsonGenerator jresp, Map<String, GpsDataAttribValue> map, GpsDataSerializationOptions options, Map<String/*prefix*/, PoiAttribConfig> fieldFormatting) throws IOException {
        // A null map is written as a single JSON null rather than as no fields.
        if (map == null) {
            jresp.writeNull();
            return;
        }
        if (options == null) {
            options = GpsDataSerializationOptions.JSON2023;
        }
        // Only field name and value pairs are written, so the caller must already have opened the
        // enclosing JSON object and must close it; null values produce no field.
        for (Entry<String, GpsDataAttribValue> entity : map.entrySet()) {
            GpsDataAttribValue single = entity.getValue();
            if (single == null) {
                continue;
            }
            String key = entity.getKey();
            // The field name is written before formatting is tried, which is why a formatting
            // error below must still fall back to writing the original value.
            jresp.writeFieldName(key);
            if (fieldFormatting != null) {
                try {
                    GpsDataAttribValue tmp = GpsDataAttribValue.format(fieldFormatting, key, single);
                    // When no field-specific format replaced the value, a telematic prefix
                    // configuration is tried, and its formatted result is wrapped as a trivial
                    // value.
                    if (tmp == single) { // format is not replacing values
                        PoiAttribConfig config = GpsDataKeysTelematic.lookupPrefix(key);
                        if (config != null) {
                            Object geoCodingInfoTmp = config.format(tmp.toObjectRaw());
                            single = new GpsDataTrivialValue(geoCodingInfoTmp);
                        }
                        else {
                            single = tmp;
                        }
                    }
                    else {
                        single = tmp;
                    }
                } catch(Exception ex) {
                    log.warn("Wrong Data - error is handled by using original value. Entry: " + entity + " Error: " + ex.getMessage(), ex);
                    single = entity.getValue();
                }
            }
            single.writeValue(jresp, options);
        }
    }

    public void writeStringMap(JsonGenerator jresp, Map<String, String> map, GpsDataSerializationOptions options) throws IOException {
        if (map == null) {
            jresp.writeNull();
            return;
        }
        for (Entry<String, String> entity : map.entrySet()) {
            // Null strings are skipped and every other entry becomes a string field; as with
            // writeMap, the caller supplies the surrounding object.
            if (entity.getValue() == null)
                continue;
            jresp.writeStringField(entity.getKey(), entity.getValue());
        }
    }
    
    private GpsDataArrayValue createArray(String key, String value) throws JsonParseException, IOException {
        JsonParser jp = JSON_FACTORY.createParser(value);
        jp.setCodec(GPSDATA_OBJECT_MAPPER);
        // Parses with the lenient factory into plain Java lists and maps, which the array
        // constructor then converts element by element.
        List<Object> list = jp.getCodec().readValue(jp, new TypeReference<List<Object>>(){});
        // A null result is reported as an error, which toValue catches and turns into a plain
        // string value.
        if (list == null) throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Not a JSON Array: " + value);
        return new GpsDataArrayValue(list);
    }
    
    public GpsDataAttribValue createObjectFromJsonStr(String key, String value) throws JsonParseException, IOException {
        JsonParser jp = JSON_FACTORY.createParser(value);
        jp.setCodec(GPSDATA_OBJECT_MAPPER);
        // The parsed map is typed by createObject under the same key, so a JSON string can become
        // a typed object just like a nested map.
        return createObject(key, jp.getCodec().readValue(jp, new TypeReference<Map<String, Object>>(){}));
    }
    
    private GpsDataAttribValue createObject(String key, Map<String, ? extends Object> map) {
        // A one-entry map under a key ending in Csv whose only value is null is read as text held
        // in the entry's key: it goes back to toValue when it looks like CSV and stays a plain
        // string otherwise.
        if (map.size() == 1 && key != null && key.endsWith("Csv")) {
            Entry<String, ? extends Object> entry = map.entrySet().iterator().next();
            if (entry.getValue() == null && isProbablyCsv(entry.getKey())) {
                return toValue(key, entry.getKey());
            }
            else if (entry.getValue() == null) {
                return new GpsDataTrivialValue(entry.getKey());
            }
        }
        // An empty map yields no object at all.
        if (map.size() == 0)
            return null;
        // Parent keys bypass every later check, including the objectType registry.
        if (key != null && (key.equals("parent") || key.equals("strangeParent"))) {
            return new ParentInfo(map);
        }
        GpsDataObjectValue obj;
        if (key != null && key.equals("std"))
            obj = new StdInfo(map);
        else if (key != null && key.equals("poi"))
            obj = new PoiInfo(map, null);
        else
            obj = new GpsDataObjectValue(map);
        // A registered objectType wins over the blob and geocoding guesses below; the object
        // already built, possibly a StdInfo or PoiInfo, is passed to the registered class's
        // constructor.
        String objectType = obj.getObjectType();
        if (objectType != null && OBJECT_TYPES.containsKey(objectType)) {
            return createObject(OBJECT_TYPES.get(objectType), obj);
        }
        // Order matters: a map with guid and mimeType becomes a BlobInfo before any geocoding
        // class is tried.
        if (guessIsBlobInfo(key, map)) {
            return new BlobInfo(obj);
        }
        Class<?> clazz = guessReverseGeocodingClass(key, map);
        if (clazz != null) {
            return createObject(clazz, obj);
        }
        if ("origin".equals(key)) { // special handling for GpsDataKeys.ORIGIN serialisation, which is csv although object type
            // Objects under origin keep their generic type but are flagged to serialise as CSV
            // text.
            obj.setStringSerializationAsCsv(true);
        }
        return obj;
    }
    
    /**
     * Guesses from the key or the map content whether the values describe a blob.
     * @param key
     * @param map
     * @return
     */
    private boolean guessIsBlobInfo(String key, Map<String, ? extends Object> map) {
        // Keys such as blobCsv or blobCsv2 match by prefix.
        if (key != null && key.startsWith("blobCsv"))
            return true;
        
        return map.containsKey("guid") && map.containsKey("mimeType");
        
    }
    
    private Class<?> guessReverseGeocodingClass(String key, Map<String, ? extends Object> map) {
        Object obj = map.get("layerKey");
        // A layerKey of non-string type disables the geocoding guess entirely.
        if (obj == null || obj instanceof String) {
            String layerKey = (String)obj;
            if (layerKey != null) {
                // use existing layerKey
            }
            else {
                // guess layerKey by using fennetroKey
                layerKey = GeocodingFactory.instance().toLayerKey(key);
            }
            if (layerKey != null) {
                String clazzName = GeocodingFactory.instance().toClazzLegacy(layerKey);
                if (clazzName != null) {
                    // Unqualified class names are resolved in the package of GeocodingInfo.
                    if (!clazzName.contains("."))
                        clazzName = GeocodingInfo.class.getPackage().getName() + '.' + clazzName;
                    try {
                        // A class found here is built by the reflective createObject; a name that
                        // cannot be loaded falls through to the final return null.
                        return Class.forName(clazzName);
                    }
                    catch (Throwable nf) {
                        // unknown class, no geocoding class guessed
                    }
                }
                else {
                    // A layer with no class mapping still gets the generic geocoding type.
                    return GeocodingGenericInfo.class;
                }
            }
            else {
                // With no layer at all, only this fixed list of keys selects a geocoding class.
                if (key == null)
                    return null;
                if (key.equals("addrCsv")) {
                    return GeocodingAddrInfo.class;
                }
                if (key.equals("sibCsv") || key.equals("sibCsv2") || key.equals("sibDetails") || key.equals("sibDetails2")) {
                    return GeocodingSibInfo.class;
                }
                if (key.equals("plotCsv") || key.equals("plotNumber")) {
                    return GeocodingPlotInfo.class;
                }
                return null;
            }
        }
        return null;
    }


    public GpsDataAttribValue createObject(Class c, String jsonStr) {
        throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "createObject");
    }

    /**
     * The class must have a public constructor taking a GpsDataObjectValue. Every failure is
     * rethrown as a FennetroRtException, which the toValue paths catch but the toMap path does not.
     */
    private GpsDataAttribValue createObject(Class demoClazz, GpsDataObjectValue values) {
        try {
            Constructor constr = demoClazz.getConstructor(GpsDataObjectValue.class);
            if (constr == null) {
                log.error("Unable to construct GpsData child object of type " + demoClazz.getName() + " - no suitable constructor found");
                return null;
            }
            // The constructor receives the GpsDataObjectValue built by the caller, not the raw
            // map.
            return (GpsDataAttribValue)constr.newInstance(values);
        }
        catch (Throwable e) {
            String errorMsg = e.getClass().getSimpleName() + " exception occured while trying to construct GpsData child object of type " + demoClazz.getSimpleName() + " values: " + values.toCsvValue();
            log.warn(errorMsg);
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, errorMsg, e);
        }
    }

}
