package net.fennetro.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.genui.PoiConfig;

public class PoiConfigFilterTest {

    @Test
    public void accountFilterSelectsPoiTypesByPrefixExactIdOrPattern() {
        PoiConfigFilter filter = PoiConfigFilter.parse(PoiConfigFilter.createDefault().toJsonStr());
        assertEquals(3, filter.getCountItems());
        assertTrue(filter.isInUse(new PoiConfig("global/gisStyleForest")));
        assertTrue(filter.isInUse(new PoiConfig("global/$META_accountTable")));
        assertFalse(filter.isInUse(new PoiConfig("global/$META_accountTable2")));

        filter.addPoiConfigFilterItem(new PoiConfigFilterItem("test-poicfg/tree.*", true, PoiConfigFilter.MATCHING_TYPE_REGEX));
        assertTrue(filter.isInUse(new PoiConfig("test-poicfg/trees")));
        filter.setActive(false);
        assertFalse(filter.isInUse(new PoiConfig("global/gisStyleForest")));
    }

    @Test
    public void filterWithoutItemsReadsBack() {
        PoiConfigFilter filter = PoiConfigFilter.parse(new PoiConfigFilter("mine").toJsonStr());
        assertEquals("mine", filter.getName());
        assertEquals(0, filter.getCountItems());
    }
}
