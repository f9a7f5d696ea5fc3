/*
 * Collects NumberOfUserTag objects keyed by their unique id (userTag|poiUniqueId), so there is at
 * most one per POI and tag; add replaces an existing entry with the same key. toJson writes them
 * as an indented JSON array, each element with its total count refreshed.
 */
package net.fennetro.poi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumberOfUserTags {
	public static final String MIME_TYPE = "application/fennetro.service.userTagArr-map+json";

	private Map<String, NumberOfUserTag> map = new HashMap<String, NumberOfUserTag>();
	
	public NumberOfUserTags() {
	}

	public String getMimeType() {
		return MIME_TYPE;
	}

	public void add(NumberOfUserTag numberOfUserTag) {
		map.put(numberOfUserTag.getUniqueId(), numberOfUserTag);
	}

	/**
	 * Returns the map's live values view, so removals through it change this collection.
	 */
	public Collection<NumberOfUserTag> getNumberOfUserTagSet() {
		return map.values();
	}

	public NumberOfUserTag getByUniqueId(String uniqueId) {
		return map.get(uniqueId);
	}
	
	public boolean contains(String poiUniqueId, String userTag) {
		String uniqueId = NumberOfUserTag.toUniqueId(poiUniqueId, userTag);
		return map.containsKey(uniqueId);
	}
	
	public NumberOfUserTag get(String poiUniqueId, String userTag) {
		String uniqueId = NumberOfUserTag.toUniqueId(poiUniqueId, userTag);
		return map.get(uniqueId);
	}
	
	/**
	 * Creates and registers a fresh instance with no counts only when none exists for the key.
	 */
	public NumberOfUserTag getOrCreate(String poiUniqueId, String userTag) {
		String uniqueId = NumberOfUserTag.toUniqueId(poiUniqueId, userTag);
		NumberOfUserTag numberOfUserTag = map.get(uniqueId);
		if (numberOfUserTag != null) {
			return numberOfUserTag;
		}
		NumberOfUserTag numberOfUserTagNew = new NumberOfUserTag(poiUniqueId, userTag);
		add(numberOfUserTagNew);
		return numberOfUserTagNew;
	}
	
	public String toJson() {
		return toJsonArrayJsonOrg_().toString(2);
	}

	private JSONArray toJsonArrayJsonOrg_() {
		JSONArray jsonArray = new JSONArray();
		// Array order follows HashMap iteration and is unspecified.
		Collection<NumberOfUserTag> list = map.values();
		for (NumberOfUserTag numberOfUserTag : list) {
			JSONObject jsonObject = numberOfUserTag.toJsonOrgObject();
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	@Override
	public String toString() {
		return toJson();
	}
}
