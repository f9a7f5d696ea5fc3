package net.fennetro.genui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PoiListItemManagerTest {

    @Test
    public void selectListsAreReadFromCsvAndJsonAlike() {
        PoiListItemManager csv = PoiListItemManager.parse("DE:Deutschland;AT:Oesterreich;CH:Schweiz");
        assertEquals(3, csv.getPoiListItems().length);
        assertEquals("Schweiz", csv.getPoiListItem("CH").getLabel());
        assertNull(csv.getPoiListItem("FR"));
        // the search index serves no regex: the filter falls back to matching each item
        java.util.List<PoiListItem> hits = csv.getPoiListItemsFilteredIndexed(null, null, "sch.*", "regex", false);
        assertEquals(1, hits.size());
        assertEquals("CH", hits.get(0).getKey());

        PoiListItemManager json = PoiListItemManager.parse(csv.toJsonArrayStr(0));
        assertEquals(3, json.getPoiListItems().length);
        assertEquals("Oesterreich", json.getPoiListItem("AT").getLabel());
        assertEquals(2, json.getPoiListItems("DE;CH;XX").size());
    }
}
