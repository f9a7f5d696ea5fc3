/*
 * A string-to-string HashMap for settings, built from system properties and command-line args,
 * CSV, JSON, Properties or other maps, with typed getters that parse stored text and fall back to
 * a default. Non-string values are stored as their toString text and null values as "". The
 * command-line args are kept so getProperties can add them again.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.zenviVex.util.StringPairTokenizer;

public class MapFennetro extends HashMap<String, String> implements Map<String, String>, Cloneable, Serializable {
	private static final long serialVersionUID = -5182932089106430399L;
	private String[] argsCached;
	private boolean withSystemProperties;

	public MapFennetro(String[] args, boolean withSystemProps) {
		argsCached = args;
		withSystemProperties = withSystemProps;
		// System properties are put first, so any key that fillMapFromCommandline puts afterwards
		// replaces a system property of the same name.
		if (withSystemProps) {
			for (Object key : System.getProperties().keySet()) {
				if (key == null) continue;
				String propKey = key instanceof String ? (String) key : key.toString();
				// A property with no string value is stored as "".
				String value = System.getProperty(propKey, "");
				put(propKey, value);
			}
		}
		FennetroConstants.fillMapFromCommandline(this, args);
		
	}

	public MapFennetro(Map<String, String> source) {
		// A null source gives an empty map; these constructors leave the cached args null and
		// withSystemProperties false.
		super(source != null ? source : new HashMap<String, String>());
	}

	public MapFennetro() {
		super();
	}
	
	public static MapFennetro fromCsv(String csv) {
		Map<String,String> map = StringPairTokenizer.CSVToMap(csv);
		return new MapFennetro(map);
	}

	public static MapFennetro fromCsv(String csv, char separator) {
		Map<String, String> map = StringPairTokenizer.CSVToMap(csv, separator);
		return new MapFennetro(map);
	}

	/**
	 * A null source gives an empty map; null values become "", so {a=null, b=5} yields a="" and
	 * b="5".
	 */
	public static MapFennetro fromMap(Map<?, Object> source) {
		MapFennetro map = new MapFennetro();
		if (source == null) return map;
		for (Object key : source.keySet()) {
			Object value = source.get(key);
			if (value == null) value = "";
			String s = value instanceof String ? (String) value : value.toString();
			map.put(key.toString(), s);
		}
		return map;
	}

	public static MapFennetro fromProperties(Properties prop) {
		MapFennetro map = new MapFennetro();
		for (Object key : prop.keySet()) {
			String keyStr = key instanceof String ? (String) key : key.toString();
			Object value = prop.get(key);
			if (value == null) value = "";
			String valueStr = value instanceof String ? (String) value : value.toString();
			map.put(keyStr, valueStr);
		}
		return map;
	}

	public String put(String key, char value) {
		// Primitive values are stored as their text via concatenation, e.g. 2.0 becomes "2.0" and
		// true becomes "true".
		return super.put(key, value + "");
	}

	public String put(String key, int value) {
		return super.put(key, value + "");
	}

	public String put(String key, double value) {
		return super.put(key, value + "");
	}

	public String put(String key, boolean value) {
		return super.put(key, value + "");
	}

	public String get(String key, String def) {
		String val = super.get(key);
		if (val == null) return def;
		return val;
	}

	public boolean get(String key, boolean def) {
		String val = super.get(key);
		if (val == null) return def;
		return FennetroConstants.toBooleanRelaxed(val, def);
	}

	public boolean getTrue(String key, boolean def) {
		String val = super.get(key);
		// A key present with a null value counts as true, like a bare flag; an absent key returns
		// def.
		if (val == null) return super.containsKey(key) ? true : def;
		return FennetroConstants.toBooleanRelaxed(val, def);
	}

	public int get(String key, int def) {
		String val = super.get(key);
		if (val == null) return def;
		return FennetroConstants.toInteger(val, def);
	}

	public long get(String key, long def) {
		String val = super.get(key);
		if (val == null) return def;
		return FennetroConstants.toLong(val, def);
	}

	public float get(String key, float def) {
		String val = super.get(key);
		if (val == null) return def;
		return FennetroConstants.toFloat(val, def, 6);
	}

	public double get(String key, double def) {
		String val = super.get(key);
		if (val == null) return def;
		return FennetroConstants.toDouble(val, def);
	}
	
	public String toCsv() {
		return StringPairTokenizer.mapToCSV(this);
	}
	
	public String toCsvCRLF() {
		return toCsv() + "\r\n";
	}

	public JSONObject toJsonObj() {
		return new JSONObject(this);
	}
	
	public String toJson(int indent) {
		return toJsonObj().toString(indent);
	}
	
	public static MapFennetro parse(String json) {
		ObjectMapper mapper = new ObjectMapper();
		MapFennetro m = null;

		try {
			// Only a JSON object reads into a Map; nested values keep only their toString text, so
			// {"n":1,"o":{"a":2}} gives n="1" and o="{a=2}".
			Map<String, Object> map = mapper.readValue(json, Map.class);
			m = new MapFennetro();
			for (Entry<String, Object> e : map.entrySet()) {
				Object v = e.getValue();
				m.put(e.getKey(), (v == null) ? "" : (v instanceof String) ? (String) v : v.toString());
			}

		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		// Failures are printed and null is returned, so callers must check for null.
		return m;
	}

	public String[] getCommandlineArgs() {
		// Returns an empty array when the map was built without args.
		return argsCached != null ? argsCached : new String[0];
	}
	
	/**
	 * Returns the map entries plus the cached command-line args ("-key value" pairs) as Properties.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		for (Map.Entry<String, String> kv : this.entrySet()) {
			p.put(kv.getKey(), kv.getValue());
		}
		
		final String[] args = getCommandlineArgs();
		// Args are read in pairs: a leading "-" is dropped from the key and the next arg is its
		// value whatever it starts with, so ["-a","1","-b"] gives a=1 and b="". They are put after
		// the map entries and replace any of the same name.
		for (int i=0; i<args.length; i++) {
			String key = args[i];
			if (key.startsWith("-")) key = key.substring(1);
			String value = "";
			if (i < args.length-1) {
				i++;
				value = args[i];
			}
			p.put(key, value);
		}

		return p;
	}

	public boolean isWithSystemProperties() {
		return withSystemProperties;
	}
}
