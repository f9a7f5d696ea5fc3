/*
 * Holds a sorted, keyed collection of attribute values, acting as the object node in the attribute
 * value tree. It is built from a CSV-like string, from a plain map whose entries are converted by
 * GpsDataAttribFactory, or as a copy of another instance that clones each value. Typed get/put
 * overloads wrap plain values in GpsDataTrivialValue going in and convert them back through the
 * stored value's own conversions coming out. As a string, the map is written as JSON through
 * writeValue by default, or as semicolon/colon CSV when stringSerializationAsCsv is set; toString
 * follows the same path.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.zenviVex.util.StringPairTokenizer;

public class GpsDataObjectValue extends GpsDataAttribValue {

	public final static String KEY_PREFIX_TRANSLATION_POI = "poi_";

	// GpsDataAttribValue
	protected TreeMap<String, GpsDataAttribValue> valueMap = new TreeMap<>();
	protected final Object valueMapMutex = new Object();

	public GpsDataObjectValue() {
		super();
	}

	/**
	 * The separators are picked from the content: input containing "lat=" or "distanceM=", such as
	 * "lat=48.1,lon=15.1", is split on ',' and '='; anything else is split on ';' and ':'. Either
	 * way '"' is the quote character.
	 */
	public GpsDataObjectValue(String csvString) {
		super();
		char tupleSeparator;
		char keyValueSeparator;
		if (csvString.contains("lat=") || csvString.contains("distanceM=")) {
			tupleSeparator = ',';
			keyValueSeparator = '=';
		} else {
			// "last_online:1223456;inactive:80000"
			tupleSeparator = ';';
			keyValueSeparator = ':';
		}
		Map<String, ? extends Object> map = StringPairTokenizer.CSVToMap(csvString, tupleSeparator, '"', keyValueSeparator);
		init(map);
	}

	public GpsDataObjectValue(Map<String, ? extends Object> src) {
		init(src);
	}

	/**
	 * Each non-null value is replaced by its clone(), and entries whose value is null are left out
	 * of the copy.
	 */
	public GpsDataObjectValue(GpsDataObjectValue other) {
		super();
		for (Map.Entry<String, GpsDataAttribValue> e : other.valueMap.entrySet()) {
			GpsDataAttribValue value = e.getValue();
			if (value != null)
				this.valueMap.put(e.getKey(), value.clone());
		}
	}

	/**
	 * Each raw value is turned into an attribute value by the factory, which gets the key as well,
	 * and is stored under the same key.
	 */
	private void init(Map<String, ? extends Object> src) {
		for (Map.Entry<String, ? extends Object> e : src.entrySet()) {
			GpsDataAttribValue value = GpsDataAttribFactory.getInstance().toValue(e.getKey(), e.getValue());
			valueMap.put(e.getKey(), value);
		}
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it alter this object.
	 */
	@Override
	public Object toObjectRaw() {
		return valueMap;
	}

	public TreeMap<String, GpsDataAttribValue> getValueMap() {
		return valueMap;
	}

	/**
	 * With copy set, a new TreeMap snapshot is taken while valueMapMutex is held; its keys are
	 * separate from this object, but the value objects are the same ones. Without copy, the live
	 * map is returned.
	 */
	@Override
	public Map<String, GpsDataAttribValue> getMap(boolean copy) {
		if (copy) {
			synchronized (valueMapMutex) {
				return new TreeMap<String, GpsDataAttribValue>(valueMap);
			}
		} else {
			return valueMap;
		}
	}

	@Override
	protected GpsDataAttribValue getDirect(String key) {
		return valueMap.get(key);
	}

	public Set<String> keySet() {
		return valueMap.keySet();
	}

	public String[] getKeyArr() {
		return valueMap.keySet().toArray(new String[valueMap.size()]);
	}

	public int size() {
		return valueMap.size();
	}

	/**
	 * Returns the value previously stored under the key, or null if there was none.
	 */
	@Override
	public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
		return valueMap.put(key, value);
	}

	public GpsDataAttribValue putDirect(String key, String value) {
		return putDirect(key, new GpsDataTrivialValue(value));
	}

	public GpsDataAttribValue putDirect(String key, boolean value) {
		return putDirect(key, new GpsDataTrivialValue(value));
	}

	public GpsDataAttribValue putDirect(String key, long value) {
		return putDirect(key, new GpsDataTrivialValue(value));
	}

	public GpsDataAttribValue putDirect(String key, double value) {
		return putDirect(key, new GpsDataTrivialValue(value));
	}

	/**
	 * A null value is ignored and returns null, leaving any existing entry in place. Attribute
	 * values are stored as they are, and any other object is wrapped; for example, put("a", 5L)
	 * stores a trivial value holding Long 5.
	 */
	public GpsDataAttribValue put(String key, Object value) {
		if (value == null) {
			return null;
		}
		GpsDataAttribValue valueC;
		if (value instanceof GpsDataAttribValue) {
			valueC = (GpsDataAttribValue) value;
		} else {
			valueC = new GpsDataTrivialValue(value);
		}
		return valueMap.put(key, valueC);
	}

	/**
	 * The default is returned only when the key is missing. A present entry is converted by its
	 * own asString.
	 */
	public String get(String key, String defaultValue) {
		GpsDataAttribValue r = getDirect(key);
		if (r == null)
			return defaultValue;
		return r.asString();
	}

	public boolean get(String key, boolean defaultValue) {
		GpsDataAttribValue r = getDirect(key);
		if (r == null)
			return defaultValue;
		return r.asBoolean(defaultValue);
	}

	/**
	 * The default is used only when the key is absent; otherwise the result comes from the stored
	 * value's asInt().
	 */
	public int get(String key, int defaultValue) {
		GpsDataAttribValue r = getDirect(key);
		if (r == null)
			return defaultValue;
		return r.asInt();
	}

	public double get(String key, double defaultValue) {
		GpsDataAttribValue r = getDirect(key);
		if (r == null)
			return defaultValue;
		return r.asDouble(defaultValue);
	}

	/**
	 * The null check comes first because a TreeMap with natural ordering throws on a null key.
	 */
	protected GpsDataAttribValue removeDirect(String key) {
		if (key == null) {
			return null;
		}
		return valueMap.remove(key);
	}

	public Set<Map.Entry<String, GpsDataAttribValue>> entrySet() {
		return valueMap.entrySet();
	}

	/**
	 * "objectType" takes precedence over "fennetroType". The result is the value's toString(),
	 * which may be "".
	 */
	public String getObjectType() {
		// For example, with objectType "poi" and fennetroType "x", the result is "poi". With
		// neither key present, the result is null.
		GpsDataAttribValue res = valueMap.get("objectType");
		if (res == null) {
			res = valueMap.get("fennetroType");

		}
		if (res != null)
			return res.toString();
		return null;
	}

	/**
	 * Selects the output format of toCsvValue and toString: false gives JSON, true gives CSV.
	 */
	private boolean stringSerializationAsCsv = false;

	public boolean isStringSerializationAsCsv() {
		return stringSerializationAsCsv;
	}

	public void setStringSerializationAsCsv(boolean stringSerializationAsCsv) {
		this.stringSerializationAsCsv = stringSerializationAsCsv;
	}

	/**
	 * Returns the map as string, which is by default json.
	 */
	@Override
	public String toCsvValue() {
		if (!stringSerializationAsCsv) {
			// JSON
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// The generator is closed before the buffer is read so that buffered output reaches
			// baos. The options ask for indent 0, proper JSON types and GeoJSON. Any Throwable is
			// printed and turned into an empty string.
			try {
				JsonGenerator generator = GpsDataAttribFactory.JSON_FACTORY.createGenerator(baos, JsonEncoding.UTF8);
				generator.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
				GpsDataSerializationOptions jo = new GpsDataSerializationOptions(0, true, false, true);
				writeValue(generator, jo);
				generator.close();
				String strJson = new String(baos.toByteArray(), StandardCharsets.UTF_8);
				return strJson;
			} catch (Throwable e) {
				e.printStackTrace();
				return "";
			}
		} else {
			// Each entry contributes its own toCsvValue, so a nested object value is rendered in
			// that child's own format (JSON unless its flag is set), then joined with ';' and ':'.
			char separatorTuple = ';';
			char separatorKeyValue = ':';
			PropertyCollection pc = toPropertyCollectionWithCsv(separatorTuple, separatorKeyValue);
			return pc.toCSVsimple(true, separatorTuple, separatorKeyValue);
		}

	}

	private PropertyCollection toPropertyCollectionWithCsv(char separatorTuple, char separatorKeyValue) {
		PropertyCollection pc = new PropertyCollection();
		for (Map.Entry<String, GpsDataAttribValue> entry : valueMap.entrySet()) {
			String key = entry.getKey();
			GpsDataAttribValue val = entry.getValue();
			pc.put(key, val.toCsvValue());
		}
		return pc;
	}

	@Override
	public String toString() {
		return toCsvValue();
	}

	@Override
	public void writeValue(JsonGenerator g, GpsDataSerializationOptions options) throws IOException {
		// Only the braces are written here; the entries themselves, with their options, are
		// written by the factory's writeMap.
		g.writeStartObject();
		GpsDataAttribFactory.getInstance().writeMap(g, valueMap, options, null);
		g.writeEndObject();
	}

	public boolean equals(GpsDataAttribValue other) {
		if (!(other instanceof GpsDataObjectValue))
			return false;
		// Map equality compares keys and each value's equals, so a trivial number stored as 3
		// matches one stored as 3.0.
		return this.valueMap.equals(((GpsDataObjectValue) other).valueMap);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GpsDataObjectValue))
			return false;
		return this.valueMap.equals(((GpsDataObjectValue) other).valueMap);
	}

	/**
	 * 
	 * @see net.fennetro.util.GpsDataAttribValue#translateKey(net.fennetro.translation.Translations, java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public String translateKey(Translations tr, String lang, String key, String defaultKey) {
		// Translation keys are looked up with the "poi_" prefix, for example key "name" becomes
		// "poi_name", and defaultKey is passed on as the fallback.
		return tr.getTranslation(lang, KEY_PREFIX_TRANSLATION_POI + key, defaultKey);
	}

	@Override
	public GpsDataAttribValue clone() {
		return new GpsDataObjectValue(this);
	}

	/**
	 * An object value is already an object, so it returns itself without copying.
	 */
	@Override
	public GpsDataObjectValue asObject() {
		return this;
	}
}
