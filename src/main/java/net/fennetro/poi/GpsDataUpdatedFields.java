/*
 * Holds field values per guid, mapping each guid to a flat map of field name to value. The JSON
 * constructor reads objects shaped {guid: {CHANGED: {...}, ADDED: {...}, REMOVED: {...}}} and
 * merges the three groups into one map, so which group a field came from is not kept. Callers
 * build or extend entries with append, read them with getObject or getFirstObject, and write them
 * out as plain or tagged JSON; the tagged string form labels every map as CHANGED.
 */
package net.fennetro.poi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fennetro.util.FennetroConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsDataUpdatedFields extends HashMap<String, Map<String, String>> {

	private static final long serialVersionUID = 1L;
	private static Logger log = LoggerFactory.getLogger(GpsDataUpdatedFields.class.getName());
	private static final String ADDED_IND = "ADDED";
	private static final String CHANGED_IND = "CHANGED";
	private static final String REMOVED_IND = "REMOVED";
	
	@SuppressWarnings("unchecked")
	public GpsDataUpdatedFields(String json) {
		super();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Set<String> keys = jsonObject.keySet();
			for(String key : keys) {
				// getJSONObject throws JSONException when a guid's value is not an object; the
				// catch below then ends parsing, keeping only the guids already put.
				JSONObject currentElem = jsonObject.getJSONObject(key);
				// Groups are merged in the order CHANGED, ADDED, REMOVED, so a field in several
				// groups keeps the last group's value, e.g. CHANGED {a:1} and REMOVED {a:2} give
				// a=2.
				JSONObject jsonObjectChanged = currentElem.optJSONObject(CHANGED_IND);
				Map<String, String> mapToPut = new HashMap<>();
				if (jsonObjectChanged != null) {
					Map<String, String> mapChanged = FennetroConstants.toMap(jsonObjectChanged);
					mapToPut.putAll(mapChanged);
				}
				JSONObject jsonObjectAdded = currentElem.optJSONObject(ADDED_IND);
				if (jsonObjectAdded != null) {
					Map<String, String> mapAdded = FennetroConstants.toMap(jsonObjectAdded);
					mapToPut.putAll(mapAdded);
				}
				JSONObject jsonObjectRemoved = currentElem.optJSONObject(REMOVED_IND);
				if (jsonObjectRemoved != null) {
					Map<String, String> mapRemoved = FennetroConstants.toMap(jsonObjectRemoved);
					mapToPut.putAll(mapRemoved);
				}
				put(key, mapToPut);
			}
		} catch (JSONException e) {
			// Parse errors are only logged, so a bad string yields an empty or partly filled
			// instance rather than an exception.
			log.error("Can't parse json " + json, e);
		}
	}

	public GpsDataUpdatedFields() {
		super();
	}
	
	public GpsDataUpdatedFields(String guid, Map<String, String> fields) {
		super();
		append(guid, fields);
	}
	
	/**
	 * Replaces any map already stored for the guid; the given map object itself is stored.
	 */
	public void append(String guid, Map<String, String> fields) {
		put(guid, fields);
	}
	
	/**
	 * Creates the guid's map on first use, so repeated calls add fields under one guid.
	 */
	public void append(String guid, String fieldName, String fieldValue) {
		Map<String, String> fields = get(guid);
		if (null == fields) {
			fields = new HashMap<String, String>();
			put(guid, fields);
		}
		fields.put(fieldName, fieldValue);
	}
	
	public JSONObject toJsonObjTagged(String tag) {
		JSONObject jsonObjRoot = new JSONObject();
		for(String guid : keySet()) {
			Map<String, String> fields = get(guid);
			JSONObject jsonObjMiddle = new JSONObject();
			// Wraps each guid's fields under the tag, giving {guid: {tag: {field: value}}}.
			JSONObject jsonObjChanged = new JSONObject(fields);
			jsonObjMiddle.put(tag, jsonObjChanged);
			jsonObjRoot.put(guid, jsonObjMiddle);
		}
		return jsonObjRoot;
	}
	
	public String toJsonStrTagged(int indent) {
		return toJsonObjTagged(CHANGED_IND).toString(indent);
	}
	
	public JSONObject toJsonObjPlain() {
		return new JSONObject(this);
	}
	
	public String toJsonStrPlain(int indent) {
		return toJsonObjPlain().toString(indent);
	}
	
	
	/**
	 * Convenient method for single Guid.
	 * @return first known Guid or null if no Guid exists.
	 */
	public String getGuidFirst() {
		// HashMap iteration order is unspecified, so with several guids the one returned is
		// arbitrary.
		Iterator<String> iter = this.keySet().iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		return null;
	}

	
	public Set<String> getGuids() {
		return this.keySet();
	}
	/**
	 * Convenient method for single Guid.
	 * @return first known value or an empty map if no value exists.
	 */
	public Map<String,String> getFirstObject() {
		Iterator<String> iter = this.keySet().iterator();
		if (iter.hasNext()) {
			return getObject(iter.next());
		}
		return new HashMap<>();
	}
	
	/**
	 * A missing guid gives a fresh empty map that is not stored, so writes to it are lost; append
	 * is the way to add fields.
	 */
	public Map<String,String> getObject(String guid) {
		Map<String, String> fields = get(guid);
		if (fields == null) {
			return new HashMap<>();
		}
		return fields;
	}
	
	public boolean hasFields() {
		return !this.isEmpty();
	}
}
