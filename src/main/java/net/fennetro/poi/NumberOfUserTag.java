/*
 * Keeps, for one POI id and user tag, a count per login name, all in one map under the keys
 * poiUniqueId, userTag and loginNameToCountMap, so the object serializes directly with Gson or
 * org.json. Each serialization first writes the current sum under the key count. parseJson
 * rebuilds an instance from such JSON and converts the parsed numbers back to ints.
 */
package net.fennetro.poi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.json.JSONObject;

public class NumberOfUserTag {
	public static final String MIME_TYPE = "application/fennetro.service.userTag-map+json";

	private Map<String, Object> map = new HashMap<String, Object>();

	public NumberOfUserTag(String poiUniqueId, String userTag) {
		setPoiUniqueId(poiUniqueId);
		setUserTag(userTag);
		map.put("loginNameToCountMap", new HashMap<String, Integer>());
	}

	/**
	 * Rebuilds from a Gson-parsed map, where numbers arrive as Double; each count is rounded, e.g.
	 * 2.0 gives 2 and 2.6 gives 3, and a value that is not a number becomes 0. A missing count map
	 * throws at keySet, which parseJsonGson_ turns into a FennetroRtException.
	 */
	private NumberOfUserTag(Map<String, Object> map) {
		this.map = map;
		Map<?, ?> parsedCountMap = (Map<?, ?>) map.get("loginNameToCountMap");
		System.out.println(parsedCountMap);
		Map<String, Integer> replaceMap = new HashMap<String, Integer>();
		// The new map replaces the old entry, while parsedCountMap still holds the parsed one being
		// iterated.
		this.map.put("loginNameToCountMap", replaceMap);
		Set<String> keys = (Set<String>) parsedCountMap.keySet();
		for(String key : keys) {
			Object elem = parsedCountMap.get(key);
			int numberValue;
			if (elem instanceof Double) {
				numberValue = (int) Math.round((Double)elem);
			} else {
				if (elem instanceof Integer) {
					numberValue = ((Integer)elem).intValue();
				} else {
					numberValue = 0;
				}
			}
			replaceMap.put(key, numberValue);
		}
	}

	public String getMimeType() {
		return MIME_TYPE;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Integer> getMapCount() {
		return (Map<String, Integer>) map.get("loginNameToCountMap");
	}
	
	private void setPoiUniqueId(String poiUniqueId) {
		map.put("poiUniqueId", poiUniqueId);
	}

	public String getPoiUniqueId() {
		return (String) map.get("poiUniqueId");
	}

	private void setUserTag(String userTag) {
		map.put("userTag", userTag);
	}

	public String getUserTag() {
		return (String) map.get("userTag");
	}

	public String getUniqueId() {
		return toUniqueId(getPoiUniqueId(), getUserTag());
	}
	
	/**
	 * Key used by NumberOfUserTags, e.g. userTag fav and poiUniqueId p1 give fav|p1.
	 */
	public static String toUniqueId(String poiUniqueId, String userTag) {
		return userTag + '|' + poiUniqueId;
	}
	
	
	public Set<String> getLoginNames() {
		return getMapCount().keySet();
	}

	public int getCount(String loginName) {
		Integer value = getMapCount().get(loginName);
		if (value == null) {
			return 0;
		}
		return value.intValue();
	}

	/**
	 * Sums every per-login count; counts set through putCount are clamped to 0 or more.
	 */
	public int getCount() {
		int sum = 0;
		for (Integer value : getMapCount().values()) {
			if (value != null) {
				sum += value.intValue();
			}			
		}
		return sum;
	}

	public void putCount(String loginName, int count) {
		if (count < 0) {
			count = 0;
		}
		getMapCount().put(loginName, count);
	}

	public String createCompanyPropertyTopicId(String companyId) {
		// e.g. companyId c1, tag fav and POI p1 give company.c1.NumberOfPois.fav.p1; a null POI id
		// leaves the trailing dot.
		String topicId = "company." + companyId + ".NumberOfPois." + getUserTag() + ".";
		String poiUniqueId = getPoiUniqueId();
		if (poiUniqueId != null) {
			topicId += poiUniqueId;
		}
		return topicId;
	}

	public String toJson() {
		return toJsonStrUsingGson_(1);
	}

	private String toJsonStrUsingGson_(int step) {
				// A step below 1 gives compact output, otherwise pretty-printed; toJson passes 1.
				Gson gson;
				if (step < 1) {
					gson = new Gson();
				} else {
					gson = new GsonBuilder().setPrettyPrinting().create();
				}				
				// Refreshes the stored total so the JSON carries it, changing the instance's map
				// as a side effect.
				map.put("count", getCount());
				return gson.toJson(map);
	}

	public JSONObject toJsonOrgObject() {
				map.put("count", getCount());
				return new JSONObject(map);
	}

	public static NumberOfUserTag parseJson(String json) {
		return parseJsonGson_(json);
	}

	private static NumberOfUserTag parseJsonGson_(String json) {
		// Any failure, from malformed JSON to a missing count map, is rethrown as
		// USER_ILLEGALARGUMENT.
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = new Gson().fromJson(json, HashMap.class);
			return new NumberOfUserTag(map);
		} catch (Throwable e) {
			throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Wrong application/fennetro.service.userTag-map+json", e);
		}
	}

	@Override
	public String toString() {
		return toJson();
	}
	
	public String toCsvSmall() {
		CsvBuffer sb = new CsvBuffer(128);
		
		sb.append("poiUniqueId=", getPoiUniqueId());
		sb.append("userTag", getUserTag());
		sb.append("count", getCount());
		
		return sb.toString();
	}
	
}
