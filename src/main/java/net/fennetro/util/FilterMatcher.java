/*
 * Holds a set of FilterMatchItem conditions keyed by their unique id, so adding the same key, type
 * and value twice stores one item. matches joins the items with logical AND, and an empty set
 * matches any input. The string constants are the canonical type names that items normalise to.
 */
package net.fennetro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.js.ExposeToJsSandbox;

public class FilterMatcher {

	public static final String EXACT = "exact";
	public static final String CONTAINS = "contains";
	public static final String REGEX = "regex";
	public static final String EXACT_NOT = "exactNot";
	public static final String CONTAINS_NOT = "containsNot";
	public static final String STARTS_WITH = "startsWith";
	public static final String ENDS_WITH = "endsWith";

	private Map<String, FilterMatchItem> filterMap = new HashMap<>();

	public FilterMatcher() {
	}

	public FilterMatcher(String key, String value, String filterType) {
		add(key, value, filterType);
	}

	public FilterMatcher(String key, String value) {
		this(key, value, EXACT);
	}

	@ExposeToJsSandbox
	public void add(String key, String value) {
		add(key, value, EXACT);
	}

	@ExposeToJsSandbox
	public void add(String key, String value, String filterType) {
		// Null or blank keys are dropped silently and do not change size().
		if ((key == null) || (key.trim().length() <= 0)) {
			return;
		}
		FilterMatchItem filterItem = new FilterMatchItem(key, value, filterType);
		// Items with the same key but different values are both kept: exact "a" and exact "b" on
		// one key are then both required, so no non-empty input passes.
		filterMap.put(filterItem.getUniqueId(), filterItem);
	}

	public FilterMatchItem[] getFilters() {
		return filterMap.values().toArray(new FilterMatchItem[0]);
	}

	/**
	 * The type is normalised, so an unknown type string selects the EXACT items.
	 */
	public FilterMatchItem[] getFilters(String type) {
		List<FilterMatchItem> result=new ArrayList<>();
		for (FilterMatchItem item : getFilters()) {
			if (item.isOfType(type)) {
				result.add(item);
			}
		}
		return result.toArray(new FilterMatchItem[0]);
	}

	@ExposeToJsSandbox
	public boolean hasFilters() {
		return (filterMap.size() > 0);
	}

	@ExposeToJsSandbox
	public boolean matches(String value, boolean emptysMatch) {
		for (FilterMatchItem filter : getFilters()) {
			if (!filter.matches(value, emptysMatch)) {
				return false;
			}
		}
		return true;
	}

	@ExposeToJsSandbox
	public int size() {
		return filterMap.size();
	}

	@Override
	@ExposeToJsSandbox
	public String toString() {
		// Items are joined with "|" in HashMap iteration order, which need not follow insertion
		// order.
		StringBuilder result=new StringBuilder();
		for (FilterMatchItem item : filterMap.values()) {
			if (result.length() > 0) {
				result.append("|");
			}
			result.append(item.toString());
		}
		return result.toString();
	}
}
