package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapFennetroTest {

    @Test
    public void commandLineAndCsvGiveTypedValues() {
        MapFennetro map = new MapFennetro(new String[] { "-port", "7607", "-debug", "true", "-name", "a b" }, false);
        assertEquals(7607, map.get("port", 0));
        assertTrue(map.get("debug", false));
        assertEquals("a b", map.get("name", ""));
        assertEquals(1.5, map.get("missing", 1.5), 0);

        MapFennetro csv = MapFennetro.fromCsv("a=1,b=\"x,y\"");
        assertEquals("x,y", csv.get("b", ""));
        MapFennetro back = MapFennetro.parse(csv.toJson(0));
        assertEquals(csv, back);
        assertFalse(back.get("c", false));
        assertEquals("", MapFennetro.parse("{\"a\":null}").get("a"));
    }
}
