/*
 * Stores a named, switchable filter as a MapObject whose entry poiConfigFilterItemList holds
 * PoiConfigFilterItem objects, each giving a POI id pattern and a matching type. isInUse walks the
 * active items and reports whether any matches a PoiConfig's unique id by prefix, equality or
 * regular expression. parse turns JSON into a filter, rebuilding the raw item maps as
 * PoiConfigFilterItem objects, and falls back to createDefault or null on failure; toJsonStr goes
 * the other way with Jackson.
 */
package net.fennetro.poi;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.genui.PoiConfig;
import net.fennetro.util.MapObject;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiConfigFilter extends MapObject {
	/**
	 * Names the setting in the warnings logged by isInUse and parse.
	 */
	public static final String ACCOUNT_PROPERTY_KEY = "accountAttribute/PoiConfigFilter";
	public static final String KEY = "PoiConfigFilter";
	
	private static final long serialVersionUID = 2517148162838575670L;
	private static Logger log = LoggerFactory.getLogger(PoiConfigFilter.class.getName());

	
	/**
	 * Values for an item's matchingType; an item without one is treated as startsWith.
	 */
	public static final String MATCHING_TYPE_STARTSWITH = "startsWith";
	public static final String MATCHING_TYPE_REGEX = "regex";
	public static final String MATCHING_TYPE_EQUALS = "equals";
	
	public PoiConfigFilter() {
		super();
	}
	
	/**
	 * Wraps an already parsed map for parse; a null map becomes an empty one.
	 */
	private PoiConfigFilter(Map<String,Object> map) {
		super(map == null ? new HashMap<String,Object> () : map);
	}

	/** 
	 * @param name can be null.
	 */
	public PoiConfigFilter(String name) {
		this(name, true);
	}
	
	/** 
	 * @param name can be null.
	 * @param active
	 */
	public PoiConfigFilter(String name, boolean active) {
		super();
		put("name", name);
		setActive(active);
	}
	
	
	public String getName() {
		return get("name", "");
	}
	
	public boolean isActive() {
		// A filter without an active key counts as active.
		return get("active", true);
	}
	
	public void setActive(boolean active) {
		put("active", active);
	}
	
	public void removeActive() {
		remove("active");
	}
	
	
	public String getComment() {
		return get("comment", "");
	}
	
	public void setComment(String comment) {
		if (comment == null || comment.length() == 0) {
			remove("comment");
		} else {
			put("comment", comment);
		}
	}

	public boolean hasComment() {
		return getComment().length() > 0;
	}
	
	/**
	 * 
	 * @param poiConfig
	 * @return true if this filter is active and an active item matches poiConfig.getPoiUniqueId().
	 */
	public boolean isInUse(PoiConfig poiConfig) {
		// An inactive filter, a null config or an empty id never matches, so no item is checked.
		if (!isActive()) {
			return false;
		}
		if (poiConfig == null) {
			return false;
		}
		String checkId = poiConfig.getPoiUniqueId();
		if (checkId == null || checkId.length() == 0) {
			return false;
		}
		
		ArrayList<PoiConfigFilterItem> items = getPoiConfigFilterItemList(false);
		for (PoiConfigFilterItem item : items) {
			if (! item.isActive()) {
				continue;
			}
			if (item.hasTag()) {
				String tag = item.getTag();
				String poiConfigTags = "";
				if (poiConfigTags.length() > 0 && ! poiConfigTags.contains(tag)) {
					continue;
				}
			}
			// The first active item that matches decides. Item ids default to empty, so a
			// startsWith item without an id matches every non-empty checkId.
			String leadId = item.getPoiUniqueId();
			if (item.isMatchingTypeStartsWith()) {
				// e.g. item global/gisStyle matches checkId global/gisStyle/forest.
				if (checkId.startsWith(leadId)) {
					return true;
				}
			} else if (item.isMatchingTypeEquals()) {
				if (checkId.equals(leadId)) {
					return true;
				}
			} else if (item.isMatchingTypeRegex()) {
				// String.matches needs the whole id to match, e.g. pattern global/.* matches
				// global/a but pattern gis does not match global/gisStyle.
				if (checkId.matches(leadId)) {
					return true;
				}
			} else {
				// An unknown matchingType is only logged, and the loop goes on with the next item.
				log.warn("Invalid matchingType='" + item.getMatchingType() + "' in " + ACCOUNT_PROPERTY_KEY + "=" + toJsonStr(2));
			}
		}
		
		return false; 
	}

	/** 
	 * @param readOnly true means the ArrayList should not be change, use only matches operation.
	 * @return poiConfigFilterItemList, new empty if none exists.
	 */
	public ArrayList<PoiConfigFilterItem> getPoiConfigFilterItemList(boolean readOnly) {
		// Creates and stores an empty list on first call, so even reads add the key and it then
		// appears in the JSON; the cast holds because parse replaces the raw item maps with
		// PoiConfigFilterItem objects.
		@SuppressWarnings("unchecked")
		ArrayList<PoiConfigFilterItem> itemList = (ArrayList<PoiConfigFilterItem>) get("poiConfigFilterItemList");
		if (itemList == null) {
			itemList = new ArrayList<PoiConfigFilterItem>();
			put("poiConfigFilterItemList", itemList);
		}
		return itemList;
	}
	
	/** 
	 * @param item
	 * @return item. null if item is null.
	 */
	public PoiConfigFilterItem addPoiConfigFilterItem(PoiConfigFilterItem item) {
		if (item == null) {
			return null;
		}
		ArrayList<PoiConfigFilterItem> items = getPoiConfigFilterItemList(false);
		items.add(item);
		return item;
	}

	/** 
	 * @param configPoiUniqueId
	 * @return item.
	 */
	public PoiConfigFilterItem addPoiConfigFilterItem(String configPoiUniqueId) {
		PoiConfigFilterItem item = new PoiConfigFilterItem(configPoiUniqueId);
		return addPoiConfigFilterItem(item);
	}

	/** 
	 * @param configPoiUniqueId
	 * @param comment
	 * @return item.
	 */
	public PoiConfigFilterItem addPoiConfigFilterItem(String configPoiUniqueId, String comment) {
		PoiConfigFilterItem item;
		item = new PoiConfigFilterItem(configPoiUniqueId, comment);
		return addPoiConfigFilterItem(item);
	}

	/** 
	 * @param configPoiUniqueIdOfItem
	 * @return null if not exists.
	 */
	public PoiConfigFilterItem getPoiConfigFilterItem(String configPoiUniqueIdOfItem) {
		ArrayList<PoiConfigFilterItem> itemList = getPoiConfigFilterItemList(false);
		PoiConfigFilterItem result = null;
		for (PoiConfigFilterItem item : itemList) {
			// Exact match on the item id; a null argument matches nothing because item ids default
			// to empty.
			if (item.getPoiUniqueId().equals(configPoiUniqueIdOfItem)) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * @param containedPoiUniqueIdOfItem
	 * @return null if not exists.
	 */
	public PoiConfigFilterItem getPoiConfigFilterItemStartWith(String containedPoiUniqueIdOfItem) {
		// The guard is needed because String.startsWith throws on null.
		if (containedPoiUniqueIdOfItem == null) {
			return null;
		}
		ArrayList<PoiConfigFilterItem> itemList = getPoiConfigFilterItemList(false);
		PoiConfigFilterItem result = null;
		for (PoiConfigFilterItem item : itemList) {
			// Finds the first item whose id begins with the argument, e.g. argument global/ finds
			// global/gisStyle; this is the reverse of the startsWith test in isInUse.
			if (item.getPoiUniqueId().startsWith(containedPoiUniqueIdOfItem)) {
				result = item;
				break;
			}
		}
		return result;
	}

	/**
	 * @param configPoiUniqueId
	 * @return true if exists.
	 */
	public boolean hasPoiConfigFilterItem(String configPoiUniqueId) {
		return getPoiConfigFilterItem(configPoiUniqueId) != null;
	}

	/**
	 * @param containedPoiUniqueIdOfItem
	 * @return item if exists.
	 */
	public PoiConfigFilterItem removePoiConfigFilterItem(String containedPoiUniqueIdOfItem) {
		@SuppressWarnings("unchecked")
		ArrayList<PoiConfigFilterItem> itemList = (ArrayList<PoiConfigFilterItem>) get("poiConfigFilterItemList");
		// Reading the entry directly means a filter without items is left unchanged rather than
		// gaining an empty list.
		if (itemList == null) {
			return null;
		}
		PoiConfigFilterItem removedItem = null;
		for (PoiConfigFilterItem item : itemList) {
			if (item.getPoiUniqueId().equals(containedPoiUniqueIdOfItem)) {
				// Only the first match is removed; the break right after removal stops the
				// for-each before its iterator would throw ConcurrentModificationException.
				itemList.remove(item);
				removedItem = item;
				break;
			}
		}
		return removedItem;
	}

	/** 
	 * @return new allocated array.
	 */
	public PoiConfigFilterItem[] getPoiConfigFilterItemArr() {
		ArrayList<PoiConfigFilterItem> itemList = getPoiConfigFilterItemList(true);
		return itemList.toArray(new PoiConfigFilterItem[itemList.size()]);
	}

	/**
	 * @return number of PoiConfigFilterItem's.
	 */
	public int getCountItems() {
		ArrayList<PoiConfigFilterItem> itemList = getPoiConfigFilterItemList(false);
		return itemList.size();
	}


	/** 
	 * @return json string, empty on error.
	 */
	public String toJsonStr() {
		String result;
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Jackson serializes the filter as a map; any failure prints a stack trace and returns
			// an empty string.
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


	public static PoiConfigFilter createDefault() {
		// The default filter has three active items: the prefix global/gisStyle tagged forest and
		// two exact ids.
		PoiConfigFilter result = new PoiConfigFilter("default", true);
		PoiConfigFilterItem poiConfigFilterItem;
		poiConfigFilterItem = new PoiConfigFilterItem("global/gisStyle");
		poiConfigFilterItem.setComment("Default");
		poiConfigFilterItem.setMatchingType(MATCHING_TYPE_STARTSWITH);
		poiConfigFilterItem.setTag("forest");
		result.addPoiConfigFilterItem(poiConfigFilterItem);
		poiConfigFilterItem = new PoiConfigFilterItem("global/$META_accountTable");
		poiConfigFilterItem.setComment("Default");
		poiConfigFilterItem.setMatchingType(MATCHING_TYPE_EQUALS);
		result.addPoiConfigFilterItem(poiConfigFilterItem);
		poiConfigFilterItem = new PoiConfigFilterItem("global/$META_accountChooser");
		poiConfigFilterItem.setComment("Default");
		poiConfigFilterItem.setMatchingType(MATCHING_TYPE_EQUALS);
		result.addPoiConfigFilterItem(poiConfigFilterItem);
		return result;
	}

	/** 
	 * Uses an empty log prefix and no default.
	 * @param json can be null or empty.
	 * @return new allocated, null if something is wrong.
	 */
	public static PoiConfigFilter parse(String json) {
		return parse(json, false, "");
	}

	/** 
	 * @param json can be null or empty.
	 * @param useDefault true means that the default filter is returned instead of null in case of error.
	 * @param logPrefix for error message.
	 * @return new allocated, null if something is wrong.
	 */
	public static PoiConfigFilter parse(String json, boolean useDefault, String logPrefix) {
		PoiConfigFilter result = null;
		try {
			// Input rejected by FennetroConstants.isJson returns early with the same
			// default-or-null choice as a failure below.
			boolean isJson = FennetroConstants.isJson(json);
			if (!isJson) {
				if (useDefault) {
					return createDefault();
				}
				return result;
			}
			json = FennetroConstants.trimFront(json);
			json = FennetroConstants.trimTail(json);
			
			ObjectMapper jsonMapper = new ObjectMapper();

			@SuppressWarnings("unchecked")
			Map<String,Object> map = jsonMapper.readValue(json, Map.class);
			@SuppressWarnings("unchecked")
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.remove("poiConfigFilterItemList");
			PoiConfigFilter parsed = new PoiConfigFilter(map);
			if (list != null) {
				for (Map<String, Object> mapItem : list) {
					PoiConfigFilterItem item = new PoiConfigFilterItem(mapItem);
					parsed.addPoiConfigFilterItem(item);
				}
			}
			return parsed;
			
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// Other errors, such as an item list that is not an array of objects, also fall
			// through to the default-or-null result, with a warning naming the setting.
			log.warn(logPrefix + " Please check your json syntax of " + ACCOUNT_PROPERTY_KEY + ": " + json);
			e.printStackTrace();
		}
		if (useDefault) {
			return createDefault();
		}
		return result;
	}

	public final String nice() {
		// e.g. the default filter gives default followed by one line per item, such as two spaces
		// and global/gisStyle:true:Default.
		StringBuilder result = new StringBuilder(512);
		result.append(getName());
		PoiConfigFilterItem[] arr = getPoiConfigFilterItemArr();
		for(PoiConfigFilterItem item : arr) {
			result.append("\n  ").append(item.nice(true, true));
		}
		return result.toString();
	}

	/** 
	 * @return String.
	 */
	@Override
	public String toString() {
		return this.toJsonStr(2);
	}

	
	/**
	 * Prints the default filter as JSON indented by four.
	 */
	public static void main(String[] args) {
		
		PoiConfigFilter poiConfigFilter = PoiConfigFilter.createDefault();

		System.out.println(poiConfigFilter.toJsonStr(4));
	}

	
}
