/*
 * Represents one filter condition: a trimmed key, a value and a match type, with the type
 * normalised to one of FilterMatcher's constants. matches tests a string against the condition in
 * Java. The toHibernateFilter and toSqliteFilter methods render the same condition as SQL over a
 * JSON column. In that SQL, the key becomes the path "$.key" and the value becomes a LIKE or GLOB
 * pattern or a regex. The negated types share the positive pattern and are wrapped in a leading
 * NOT.
 */
package net.fennetro.util;

import static net.fennetro.util.FilterMatcher.CONTAINS;
import static net.fennetro.util.FilterMatcher.CONTAINS_NOT;
import static net.fennetro.util.FilterMatcher.ENDS_WITH;
import static net.fennetro.util.FilterMatcher.EXACT;
import static net.fennetro.util.FilterMatcher.EXACT_NOT;
import static net.fennetro.util.FilterMatcher.REGEX;
import static net.fennetro.util.FilterMatcher.STARTS_WITH;

import java.util.List;
import java.util.Map;

public class FilterMatchItem {
    private String type;
    private final String key;
    private final String value;

    public FilterMatchItem(String key, String value) {
        this(key, value, EXACT);
    }

    /**
     * A null key is rejected, but a null value is accepted; getValue later reads it as "".
     */
    public FilterMatchItem(String key, String value, String type) {
        if (key == null) {
            throw new IllegalArgumentException("QueryFilterItem Missing key");
        }
        this.key = key.trim();
        this.value = value;
        setType(type);
    }

    private void setType(String type) {
        this.type = toType(type);
    }

    /**
     * Lookup is trimmed and case-insensitive, and unknown or null input falls back to EXACT, so "
     * Contains " gives CONTAINS and "fuzzy" gives EXACT.
     */
    public String toType(String type) {
        if (type == null) {
            return EXACT;
        }
        type = type.trim();
        if (EXACT.equalsIgnoreCase(type)) {
            return EXACT;
        }
        if (EXACT_NOT.equalsIgnoreCase(type)) {
            return EXACT_NOT;
        }
        if (CONTAINS.equalsIgnoreCase(type)) {
            return CONTAINS;
        }
        if (CONTAINS_NOT.equalsIgnoreCase(type)) {
            return CONTAINS_NOT;
        }
        if (STARTS_WITH.equalsIgnoreCase(type)) {
            return STARTS_WITH;
        }
        if (ENDS_WITH.equalsIgnoreCase(type)) {
            return ENDS_WITH;
        }
        if (REGEX.equalsIgnoreCase(type)) {
            return REGEX;
        }
        return EXACT;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        String result = value;
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Quotes only when there is a comma and no quote: a,b becomes "a,b", while a,"b is left
     * unchanged.
     */
    public String getValueEscaped() {
        String result = getValue();
        if (result.contains(",") && (!result.contains("\""))) {
            result = "\"" + result + "\"";
        }
        return result;
    }

    public String getType() {
        return type;
    }

    public boolean isOfType(String type) {
        // Because the argument is normalised first, isOfType("bogus") is true for an EXACT item.
        return toType(type).equals(getType());
    }

    public boolean isExact() {
        return EXACT.equals(getType());
    }

    public String getCsvPair() {
        return getKey() + "=" + getValueEscaped();
    }

    /**
     * For key "name", type contains and value "x", this gives name.contains(x), which
     * FilterMatcher uses as its map key.
     */
    public String getUniqueId() {
        return getKey() + "." + getType() + "(" + getValue() + ")";
    }

    @Override
    public String toString() {
        return getUniqueId();
    }

    public boolean matches(String value) {
        return matches(value, false);
    }

    /**
     * Null or empty input returns emptysMatch for every type, so the negated types also give false
     * by default. The comparison uses the raw value. REGEX uses String.matches, so the whole
     * input must match.
     */
    public boolean matches(String value, boolean emptysMatch) {
        if ((value == null) || (value.length() == 0)) {
            return emptysMatch;
        }
        String control = getValue();

        if (isOfType(EXACT)) {
            return value.equals(control);
        }

        if (isOfType(EXACT_NOT)) {
            return !value.equals(control);
        }

        if (isOfType(CONTAINS)) {
            return value.contains(control);
        }

        if (isOfType(CONTAINS_NOT)) {
            return !value.contains(control);
        }

        if (isOfType(STARTS_WITH)) {
            return value.startsWith(control);
        }

        if (isOfType(ENDS_WITH)) {
            return value.endsWith(control);
        }

        if (isOfType(REGEX)) {
            return value.matches(control);
        }
        return emptysMatch;
    }

    /**
     * The SQL builders prefix NOT for these types and reuse the positive pattern, so CONTAINS_NOT
     * gets the same wildcards as CONTAINS.
     */
    public boolean isSqlInvert() {
        return isOfType(EXACT_NOT) || isOfType(CONTAINS_NOT);
    }

    /**
     * Wildcards are added around the value unchanged, so startsWith "ab" gives "ab*"; EXACT,
     * EXACT_NOT and REGEX return the value as is.
     */
    public String toSqlGlobExpression() {
        String sqlValue = getValue();
        if (isOfType(STARTS_WITH)) {
            sqlValue = sqlValue + "*";
        } else if (isOfType(CONTAINS) || isOfType(CONTAINS_NOT)) {
            sqlValue = "*" + sqlValue + "*";
        } else if (isOfType(ENDS_WITH)) {
            sqlValue = "*" + sqlValue;
        }
        return sqlValue;
    }

    /**
     * This uses the same scheme with %, so contains "ab" gives "%ab%".
     */
    public String toSqlLikeExpression() {
        String sqlValue = getValue();
        if (isOfType(STARTS_WITH)) {
            sqlValue = sqlValue + "%";
        } else if (isOfType(CONTAINS) || isOfType(CONTAINS_NOT)) {
            sqlValue = "%" + sqlValue + "%";
        } else if (isOfType(ENDS_WITH)) {
            sqlValue = "%" + sqlValue;
        }
        return sqlValue;
    }

	public String toHibernateFilter(String colName, Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        // The identity hash prefix keeps this item's parameter names apart from other items' names
        // in a shared params map.
        String uniq = "_"+System.identityHashCode(this);
    	if (isSqlInvert()) {
            result.append("NOT ");
    	}
        String keyQueryVal = uniq+"_key";
    	String valQueryVal = uniq+"_value";
		params.put(keyQueryVal, "$." + getKey());
    	result.append("coalesce(");
    	if (isOfType(FilterMatcher.REGEX)) {
    		// The first JSON value at the path is extracted as text by #>> '{}'. PostgreSQL's ~
    		// matches anywhere in the text, unlike String.matches in matches(), which must match
    		// the whole input.
    		result.append("jsonb_path_query_first("+colName+", cast(:"+keyQueryVal+" as jsonpath)) #>> '{}' ~ :"+valQueryVal);
    		// This passes the raw field, which may be null, rather than getValue().
    		params.put(valQueryVal, value);
    	}
    	else {
    		result.append("jsonb_path_query_first("+colName+", cast(:"+keyQueryVal+" as jsonpath)) #>> '{}' LIKE :"+valQueryVal);
    		params.put(valQueryVal, toSqlLikeExpression());
    	}
    	// When the key is absent the result coalesces to false, so under the NOT of a negated type
    	// a missing key counts as a match.
    	result.append(", false)");
    	return result.toString();
	}

	/**
	 * Parameters are positional and are appended in placeholder order, path first and then
	 * pattern, so callers must bind them in list order.
	 */
	public String toSqliteFilter(String colName, List<String> params) {
		StringBuilder result = new StringBuilder();
		if (isSqlInvert()) {
			result.append("NOT ");
		}
		result.append("coalesce(json_extract("+colName+",?)");
		params.add("$." + getKey());
		if (isOfType(FilterMatcher.REGEX)) {
			// SQLite's REGEXP operator calls a user-supplied regexp() function, which the
			// connection must provide.
			result.append(" REGEXP ?");
			params.add(value);
		}
		else {
			result.append(" GLOB ?");
			params.add(toSqlGlobExpression());
		}
		result.append(", 0)");
		return result.toString();
	}

}
