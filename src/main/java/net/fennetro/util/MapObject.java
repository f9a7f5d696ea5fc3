/*
 * A string-keyed HashMap that keeps values in their own types, with typed getters that unbox
 * matching wrapper types directly and otherwise parse the value's text, returning the default when
 * the key is missing or null. Factories build it from string maps, CSV or JSON, and it can be
 * written back as CSV, JSON or Properties.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.zenviVex.util.StringPairTokenizer;

/**
 * A Map<String, Object> with convenience methods to access values.
 * <p>
 * The big advantage over the MapFennetro is that values are not cast to String, but conserve their original data type
 * </p>
 */
public class MapObject extends HashMap<String, Object> implements Map<String, Object>, Cloneable, Serializable {
	private static final long serialVersionUID = 5185708130169573170L;

	public MapObject() {}
	
	public MapObject(Map<String, Object> source) {
		super(source != null ? source : new HashMap<String, Object>());
	}

	public static MapObject from(Map<String, String> source) {
		// Null or empty input gives a new empty map; entries are first copied into a fresh map, so
		// later changes to source do not show here.
		if (source == null || source.size() == 0) return new MapObject();
		Map<String, Object> target = new HashMap<String, Object>();
		for (Map.Entry<String, String> e : source.entrySet()) {
			target.put(e.getKey(), e.getValue());
		}
		return new MapObject(target);
	}
	
	public static MapObject from(String csv, boolean caseInsensitive) {
		// Null or empty CSV gives an empty map without parsing.
		if (csv == null || csv.length() == 0) return new MapObject();
		Map<String, String> map = FennetroConstants.toMap(csv, caseInsensitive);
		return MapObject.from(map);
	}
	
	public String get(String key, String def) {
		Object value = super.get(key);
		if (value == null) return def;
		return value instanceof String ? (String) value : value.toString();
	}
	
	public boolean get(String key, boolean def) {
		Object value = super.get(key);
		if (value == null) return def;
		// A stored Boolean is returned as is; any other value is parsed from its text.
		if (value instanceof Boolean) return (boolean) (Boolean) value;
		return value instanceof String ? FennetroConstants.toBooleanRelaxed((String) value, def) : FennetroConstants.toBooleanRelaxed(value.toString(), def);
	}
	
	public int get(String key, int def) {
		// The long result is cast to int, so a stored Long 4294967297 gives 1.
		return (int) get(key, (long) def);
	}
	
	public long get(String key, long def) {
		Object value = super.get(key);
		if (value == null) return def;
		if (value instanceof Long) return (long) (Long) value;
		if (value instanceof Integer) return (int) (Integer) value;
		if (value instanceof Short) return (short) (Short) value;
		// Only Long, Integer and Short are unboxed directly. Other types, such as a Double 2.5,
		// are converted via toString and FennetroConstants.toLong.
		return value instanceof String ? FennetroConstants.toLong((String) value, def) : FennetroConstants.toLong(value.toString(), def);
	}
	
	public float get(String key, float def) {
		return (float) get(key, (double) def);
	}
	
	public double get(String key, double def) {
		Object value = super.get(key);
		if (value == null) return def;
		if (value instanceof Double) return (double) (Double) value;
		if (value instanceof Float) return (float) (Float) value;
		return value instanceof String ? FennetroConstants.toDouble((String) value, def) : FennetroConstants.toDouble(value.toString(), def);
	}

	public MapObject get(String key, MapObject def) {
		Object value = super.get(key);
		// A nested Map comes back as a new MapObject copy, so edits to the result leave the stored
		// map unchanged; non-map values give def.
		if (value == null || !(value instanceof Map)) return def;
		return new MapObject((Map) value);
	}
	
	public String toCsv() {
		return StringPairTokenizer.mapToCSV(this);
	}

	public JSONObject toJsonObj() {
		return new JSONObject(this);
	}
	
	public String toJsonStr(int indent) {
		return toJsonObj().toString(indent);
	}
	
	public Properties getProperties() {
		Properties p = new Properties();
		for (Map.Entry<String, Object> kv : this.entrySet()) {
			// Values are put as their own objects, so getProperty returns null for any value that
			// is not a String.
			p.put(kv.getKey(), kv.getValue());
		}
		return p;
	}
	
	public static MapObject parse(String json){
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> map = null;
		try {
			// Nested JSON objects stay as maps, which get(key, MapObject) can read; on failure the
			// trace is printed and null is returned.
			map = mapper.readValue(json, Map.class);
			return new MapObject(map);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return null;
	}
}
