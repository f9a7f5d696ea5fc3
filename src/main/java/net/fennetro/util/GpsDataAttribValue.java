/*
 * Abstract base for nodes in a tree of attribute values, with typed reads, path-based get, put and
 * remove, and JSON output. A PathId that is a path is resolved one segment at a time: the first
 * segment is looked up here, and the rest goes to the child found. A PathId that is not a path
 * goes straight to the subclass hooks putDirect, getDirect and removeDirect. The typed getters
 * parse the value's string form and return null, or the caller's default, when parsing fails.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.fennetro.genui.PoiAttribConfig;

public abstract class GpsDataAttribValue {

	/**
	 * Subclass hooks that act on one key of this container with no path parsing; put, get and
	 * remove call them when the PathId is not a path.
	 */
	protected abstract GpsDataAttribValue putDirect(String key, GpsDataAttribValue value);
	protected abstract GpsDataAttribValue getDirect(String key);
	protected abstract GpsDataAttribValue removeDirect(String key);
	public abstract void writeValue(JsonGenerator jg, GpsDataSerializationOptions serOpt) throws IOException;
	public abstract Map<String,GpsDataAttribValue> getMap(boolean createIfEmpty);
	public abstract String toCsvValue();
	public abstract Object toObjectRaw();
	public abstract boolean equals(Object o);
	public abstract GpsDataAttribValue clone();
	
	/**
	 * asString(String) and asDouble(double) check this to choose the caller's default.
	 */
	public boolean isNull(){ return false; }
	public GpsDataObjectValue asObject(){ return null; }
	public GpsDataArrayValue asArray(){ return null; }
	
	public String translateKey(Translations trans, String key, String lang, String keysCommaSeparated){
		return keysCommaSeparated;
	}
	
	
	public String asString(){
		return toCsvValue();
	}
	
	public String asString(String defaultValue){
		if(isNull()) return defaultValue;
		return asString();
	}
	
	
	/**
	 * Any parse failure returns null instead of throwing, for example "abc", or a null string from
	 * asString.
	 */
	public Double asDouble() {
		try {
			return Double.parseDouble(asString());
		} catch (Throwable e) {
			return null;
		}
	}
	
	public double asDouble(double defaultValue){
		if(!isNull()){
			Double value = asDouble();
			if(value != null) return value.doubleValue();
		}
		return defaultValue;
	}
	
	
	
	
	public Float asFloat() {
		try {
			return Float.parseFloat(asString());
		} catch (Throwable e) {
			return null;
		}
	}


	/**
	 * Text with a dot is parsed as a double and rounded: "2.5" gives 3 and "-2.5" gives -2. Text
	 * without a dot must be an integer literal, so "1e3" gives null.
	 */
	public Integer asInt() {
		try {
			String s = toCsvValue();
			if(s.indexOf('.') != -1){
				double db = Double.parseDouble(s);
				return (int)Math.round(db);
			}else{
				return Integer.parseInt(asString());
			}
		} catch (Throwable e) {
			return null;
		}
	}
	
	
	
	public Boolean asBoolean() {
		try {
			return FennetroConstants.toBooleanRelaxedThrow(toCsvValue());
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * Returns the default whenever asBoolean gives null, meaning the text was not recognised.
	 */
	public boolean asBoolean(boolean defaultValue) {
		Boolean b = asBoolean();
		if(b == null){
			return defaultValue;
		}else{
			return b.booleanValue();
		}
	}
	
	
	public GpsDataAttribValue format(String key, GpsDataAttribValue value){
		return value;
	}
	
	
	/**
	 * Only trivial values whose key has a config are reformatted, and the result is wrapped in a
	 * new trivial value. A null key, a null value or a non-trivial value is returned unchanged.
	 * confs must be non-null whenever key and value are both set.
	 */
	public static GpsDataAttribValue format(Map<String,PoiAttribConfig> confs, String key, GpsDataAttribValue value){
		if( (key != null) && (value != null) && (value instanceof GpsDataTrivialValue) ) {
			PoiAttribConfig conf = confs.get(key);
			if(conf != null) {
				Object obj = ((GpsDataTrivialValue)value).toObjectRaw();
				Object o = conf.format(obj);
				return new GpsDataTrivialValue(o);
			}
		}
		return value;
	}


	public GpsDataAttribValue get(PathId pathId, GpsDataAttribValue defaultValue) {
		GpsDataAttribValue value = get(pathId);
		if(value != null){
			return value;
		}else{
			return defaultValue;
		}
	}

	public GpsDataAttribValue get(PathId pathId) {
		if(pathId.isPath()){
			return getByPath(pathId);
		}else{
			return getDirect(pathId.getPathStr());
		}
	}
	
	/**
	 * A found value is returned in its CSV form with no conversion.
	 */
	public String get(PathId pathId, String defaultValue) {
		GpsDataAttribValue value = get(pathId);
		if(value != null){
			return value.toCsvValue();
		}else{
			return defaultValue;
		}
	}
	
	/**
	 * A missing value and an unparsable value both give the default.
	 */
	public int get(PathId pathId, int defaultValue) {
		GpsDataAttribValue value = get(pathId);
		if(value != null){
			Integer v = value.asInt();
			if(v != null){
				return v.intValue();
			}
		}
		return defaultValue;
	}
	
	public double get(PathId pathId, double defaultValue) {
		GpsDataAttribValue value = get(pathId);
		if(value != null){
			Double v = value.asDouble();
			if(v != null){
				return v.doubleValue();
			}
		}
		return defaultValue;
	}
	
	
	public float get(PathId pathId, float defaultValue) {
		GpsDataAttribValue value = get(pathId);
		if(value != null){
			Float v = value.asFloat();
			if(v != null){
				return v.floatValue();
			}
		}
		return defaultValue;
	}
	
	public boolean get(PathId pathId, boolean defaultValue) {
		GpsDataAttribValue value = get(pathId);
		if(value != null){
			Boolean v = value.asBoolean();
			if(v != null){
				return v.booleanValue();
			} 
		}
		return defaultValue;
	}
	
	/**
	 * Presence means the lookup returned a non-null reference, so a stored value whose isNull is
	 * true still counts as present.
	 */
	public boolean contains(PathId pathId) { 
		GpsDataAttribValue value = get(pathId);
		return (value != null);
	}
	
	
	/**
	 * A path id goes through putLastByPath, which may create the top-level containers, and there a
	 * null value removes the entry instead.
	 */
	public GpsDataAttribValue put(PathId pathId, GpsDataAttribValue value){
		if(pathId.isPath()){
			return putLastByPath(pathId, value);
		}else{
			return putDirect(pathId.getPathStr(), value);
		}
	}
	
	public GpsDataAttribValue put(PathId pathId, String value) {
		return put(pathId, new GpsDataTrivialValue(value));
	}

	public GpsDataAttribValue put(PathId pathId, double value) {
		return put(pathId, new GpsDataTrivialValue(Double.valueOf(value)));
	}
	
	public GpsDataAttribValue put(PathId pathId, boolean value) {
		return put(pathId, new GpsDataTrivialValue(Boolean.valueOf(value)));
	}
	
	/**
	 * A null id returns null and changes nothing.
	 */
	public GpsDataAttribValue remove(PathId pathId) {
		if(pathId == null) { return null; }
		if(pathId.isPath()){
			return removeLastByPath(pathId);
		}else{
			return removeDirect(pathId.getPathStr());
		}
	}
	
	

	/**
	 * The generator is closed before the bytes are read, so buffered output reaches the stream. On
	 * an IOException the trace is printed and whatever bytes were written are still returned.
	 */
	public String toJsonStr(GpsDataSerializationOptions serOpt){
		JsonFactory jsonFactory = GpsDataAttribFactory.JSON_FACTORY;
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024); 
		try {
			JsonGenerator jg = jsonFactory.createGenerator(os, JsonEncoding.UTF8);
			jg.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
			writeValue(jg, serOpt);
			jg.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(os.toByteArray(), StandardCharsets.UTF_8);
	}
	
	
	
	
	/**
	 * For an id such as a.b.c, "a" is looked up here, then "b.c" is passed to that child's get,
	 * which recurses again while the tail is still a path. A missing segment gives null.
	 */
	protected GpsDataAttribValue getByPath(PathId pathId) {
		pathId.checkIfIsPath();
		GpsDataAttribValue value1 = get(pathId.getFirstSave());
		if(value1 != null){
			return value1.get(pathId.getTailAll());
		}else{
			return null;
		}
		
	}

	/**
	 * The parent is resolved by every segment but the last, then the last key is removed from it.
	 * A missing parent gives null.
	 */
	protected GpsDataAttribValue removeLastByPath(PathId pathId) {
		pathId.checkIfIsPath();
		GpsDataAttribValue value1 = get(pathId.getHeadAll());
		if(value1 != null){
			return value1.remove(pathId.getLast());
		}else{
			return null;
		}
	}

	/**
	 * The id is split into first segment and tail, so each level handles one segment. A missing
	 * first segment is created only when this is a GpsData and the segment is std, poi or parent.
	 * Otherwise the lookup fails and the exception is thrown.
	 */
	protected GpsDataAttribValue putLastByPath(PathId pathId, GpsDataAttribValue value) {
		pathId.checkIfIsPath();
		PathId headPath = pathId.getFirst();
		PathId lastPath = pathId.getTailAll();
		GpsDataAttribValue value1 = get(headPath); 
		if(value1 == null && (this instanceof GpsData)) {
			GpsData gd = (GpsData)this;
			// create missing std, poi or parent container
			if(headPath.getPathStr().equals("std")) {
				value1 = gd.getStd(true);
			}else if(headPath.getPathStr().equals("poi")) {
				value1 = gd.getPoi(true);
			}else if(headPath.getPathStr().equals("parent")) {
				value1 = gd.getParent(true);
			}
		}
		if(value1 != null) {
			if(value == null) {
				return value1.remove(lastPath);
			}else {
				return value1.put(lastPath, value);
			}
		}else{
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "cannot add value to path " + pathId + ". It is not existing");
		}
		
	}

	public boolean equalsRelaxed(Object o) {
		return this.equals(o);
	}

	/**
	 * The check runs one way only. Every key of map1 must exist in map2 with a relaxed-equal
	 * value, and extra keys in map2 are ignored. So {a:1} against {a:1,b:2} is true, but the
	 * swapped call is false.
	 */
	public static boolean equalsRelaxed(Map<String, GpsDataAttribValue> map1,
			Map<String, GpsDataAttribValue> map2) {
		if(map1 == map2) return true;
		if((map1 == null) || (map2 == null)) return false;
		for(Map.Entry<String, GpsDataAttribValue> entry : map1.entrySet()) {
			GpsDataAttribValue v2 = map2.get(entry.getKey());
			if(v2==null) return false;
			if(!entry.getValue().equalsRelaxed(v2)) return false;
		}
		return true;
	}

	
	
}
