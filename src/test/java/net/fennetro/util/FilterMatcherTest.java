package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FilterMatcherTest {

    @Test
    public void allFiltersMustMatchAndTurnIntoSqliteConditions() {
        FilterMatcher matcher = new FilterMatcher("name", "Ab", FilterMatcher.STARTS_WITH);
        matcher.add("name", "x", " containsNot ");
        assertTrue(matcher.matches("Abc", false));
        assertFalse(matcher.matches("Abx", false));
        assertFalse(matcher.matches("cAb", false));
        assertTrue(matcher.matches("", true));

        List<String> params = new ArrayList<>();
        FilterMatchItem notX = matcher.getFilters(FilterMatcher.CONTAINS_NOT)[0];
        assertEquals("NOT coalesce(json_extract(attribs,?) GLOB ?, 0)", notX.toSqliteFilter("attribs", params));
        assertEquals("$.name", params.get(0));
        assertEquals("*x*", params.get(1));
        assertEquals("Ab%", matcher.getFilters(FilterMatcher.STARTS_WITH)[0].toSqlLikeExpression());
    }

    @Test
    public void unknownTypeIsExactAndValuesWithCommaAreQuoted() {
        FilterMatchItem item = new FilterMatchItem(" city ", "Ulm,Neu-Ulm", "fuzzy");
        assertTrue(item.isExact());
        assertEquals("city=\"Ulm,Neu-Ulm\"", item.getCsvPair());
        assertTrue(item.matches("Ulm,Neu-Ulm"));
    }
}
