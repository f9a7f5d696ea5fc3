/*
 * Describes one filter entry as a MapObject with keys poiUniqueId, active, matchingType, comment
 * and tag, read through getters that supply defaults when a key is absent. PoiConfigFilter creates
 * these directly or from parsed JSON maps and matches their id against a POI id according to
 * getMatchingType. nice builds a short text form for listings, and toJsonStr and parse convert to
 * and from JSON with Jackson.
 */
package net.fennetro.poi;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.MapObject;

public class PoiConfigFilterItem extends MapObject {
	private static final long serialVersionUID = -5464959527700539406L;
	/**
	 * Every constructor points this at the object itself, so map.get and map.put act on the item's
	 * own entries.
	 */
	private MapObject map;
	
	PoiConfigFilterItem() {
		super();
		map = this;
	}
	
	/**
	 * Wraps a parsed map as it is, keeping its keys; a null map becomes an empty one.
	 */
	PoiConfigFilterItem(Map<String,Object> map) {
		super(map == null ? new HashMap<String,Object> () : map);
		this.map = this;
	}
	
	
	public PoiConfigFilterItem(String poiUniqueId) {
		this(poiUniqueId, true);
	}
	
	public PoiConfigFilterItem(String poiUniqueId, String comment) {
		this(poiUniqueId, true);
		setComment(comment);
	}
	
	/**
	 * Every public constructor ends up here, so each item starts with an id and an explicit active
	 * flag.
	 */
	public PoiConfigFilterItem(String poiUniqueId, boolean active) {
		super();
		map = this;
		put("poiUniqueId", poiUniqueId);
		map.put("active", active);
	}
	
	public PoiConfigFilterItem(String poiUniqueId, boolean active, String matchingType) {
		this(poiUniqueId, active, matchingType, "");
	}
	
	public PoiConfigFilterItem(String poiUniqueId, boolean active, String matchingType, String comment) {
		this(poiUniqueId, active);
		setMatchingType(matchingType);
		setComment(comment);
		
	}
	
	
	public String getComment() {
		return get("comment", "");
	}
	
	public void setComment(String comment) {
		// Empty and absent comments are treated alike by removing the key, so hasComment reads
		// false and the key is left out of the JSON.
		if (comment == null || comment.length() == 0) {
			remove("comment");
		} else {
			put("comment", comment);
		}
	}

	public boolean hasComment() {
		return getComment().length() > 0;
	}
	
	public String getTag() {
		return get("tag", "");
	}
	
	public void setTag(String tag) {
		// An empty tag removes the key, so hasTag and the JSON see no tag.
		if (tag == null || tag.length() == 0) {
			remove("tag");
		} else {
			put("tag", tag);
		}
	}
	

	public boolean hasTag() {
		return getTag().length() > 0;
	}
	
	public String getMatchingType() {
		// An item without matchingType is treated as startsWith, e.g. a parsed item with only a
		// poiUniqueId matches by prefix.
		return map.get("matchingType", PoiConfigFilter.MATCHING_TYPE_STARTSWITH);
	}
	
	/**
	 * @param matchingType must be one of MATCHING_TYPE_* constants.
	 */
	public void setMatchingType(String matchingType) {
		map.put("matchingType", matchingType);
	}
	
	public boolean isMatchingTypeStartsWith() {
		return PoiConfigFilter.MATCHING_TYPE_STARTSWITH.equals(getMatchingType());
	}
	
	public boolean isMatchingTypeRegex() {
		return PoiConfigFilter.MATCHING_TYPE_REGEX.equals(getMatchingType());
	}
	
	public boolean isMatchingTypeEquals() {
		return PoiConfigFilter.MATCHING_TYPE_EQUALS.equals(getMatchingType());
	}
	
	
	public String getPoiUniqueId() {
		// Defaults to an empty string, so callers comparing ids never receive null.
		return map.get("poiUniqueId", "");
	}
	
	public boolean isActive() {
		return map.get("active", true);
	}
	
	public void setActive(boolean active) {
		map.put("active", active);
	}
	
	
	/** 
	 * @param withId true is used in PoiConfigFilter.nice() .
	 * @param withDetails
	 * @return String, suppress active state if comment is empty.
	 */
	public final String nice(boolean withId, boolean withDetails) {
		return nice(withId, withDetails, true);
	}
	
	/** 
	 * @param withId true is used in PoiConfigFilter.nice() .
	 * @param withDetails
	 * @return String, suppress active state if comment is empty.
	 */
	public final String nice(boolean withId, boolean withDetails, boolean detailsInParanteses) {
		StringBuilder result = new StringBuilder();
		
		// With withId true the text is the id, followed by :active and :comment only when a
		// comment exists, e.g. global/gisStyle:true:Default or just the id; with withId false the
		// result is empty.
		if (withId) {
			result.append(getPoiUniqueId());
			if (hasComment()) {
				result.append(":").append(isActive());
			}
			if (hasComment()) {
				result.append(":").append(getComment());
			}
		}
		
		return result.toString();
	}

	
	
	/** 
	 * @return json string, empty on error.
	 */
	public String toJsonStr() {
		String result;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Any Jackson failure prints a stack trace and yields an empty string.
			result = mapper.writeValueAsString(this);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			result = "";
		} catch (JsonMappingException e) {
			e.printStackTrace();
			result = "";
		} catch (IOException e) {
			e.printStackTrace();
			result = "";
		}
		return result;
	}

	
	/** 
	 * @param json can be null or empty.
	 * @return new allocated, null if something is wrong.
	 */
	public static PoiConfigFilterItem parse(String json) {
		PoiConfigFilterItem result = null;
		try {
			// Unlike PoiConfigFilter.parse, there is no isJson check or trimming; any exception
			// leaves the result null.
			ObjectMapper jsonMapper = new ObjectMapper();

			@SuppressWarnings("unchecked")
			Map<String,Object> map = jsonMapper.readValue(json, Map.class);
			result = new PoiConfigFilterItem(map);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 
	 * @return String.
	 */
	@Override
	public String toString() {
		return this.toJsonStr(2);
	}

}
