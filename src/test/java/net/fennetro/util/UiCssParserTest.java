package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UiCssParserTest {

    @Test
    public void scopeAndStyleEntriesAreSplit() {
        UiCssParser css = new UiCssParser("label;listItems:value,v1", "backgroundColor:#FF0000;width:100;color:#00FF00");
        assertTrue(css.isLabel());
        assertFalse(css.isValue());
        assertTrue(css.hasScope("label"));
        assertFalse(css.hasScope("lab"));
        assertEquals(2, css.getListItemKeys().length);
        assertEquals("#FF0000", css.getBackgroundColor());
        assertEquals("100", css.getWidthStr());
        assertTrue(css.hasColor());
    }
}
