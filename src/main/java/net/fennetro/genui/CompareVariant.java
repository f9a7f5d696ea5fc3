/*
 * Lists sort orders, each with a string key; a key ending in "-DESC" marks descending order, and
 * fromString maps a trimmed key back to its constant, ignoring case.
 */
package net.fennetro.genui;

public enum CompareVariant {
	KEY("key"), KEY_DESC("key-DESC"),
	KEY_NUMERIC("keyNum"), KEY_NUMERIC_DESC("keyNum-DESC"),
	KEY_NUMERIC_RELAXED ("keyNumRelaxed"), KEY_NUMERIC_RELAXED_DESC("keyNumRelaxed-DESC"),
	LABEL("label"), LABEL_DESC("label-DESC"),
	AS_DISPLAYED("displayed"),

	SORT_INDEX("sortIndex"), SORT_INDEX_DESC("sortIndex-DESC"),
	UNSORTED("unsorted");
	
	private String key;
	private CompareVariant(String key){        
        this.key = key;
    }
	
	public boolean isAscending() {
		// "keyNum-DESC" gives false; UNSORTED and AS_DISPLAYED have no suffix, so they count as
		// ascending.
		return !key.endsWith("-DESC");
	}
	
	public String getKey() {        
		return key;
	}
	
	public String toString(){        
        return key;
    }
    
    public static CompareVariant fromString(String s, CompareVariant defaultIfNotFound) {
        // Null, empty or unmatched input yields the caller's default; " KEY " matches KEY after
        // trimming.
        if (s == null || s.length() == 0) {
            return defaultIfNotFound;
        }
        s = s.trim();
        for (CompareVariant item: values()) {
        	if (item.key.equalsIgnoreCase(s)) {
                return item;
            }
        }
        return defaultIfNotFound;
    }
}
