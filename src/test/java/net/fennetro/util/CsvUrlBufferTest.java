package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CsvUrlBufferTest {

    @Test
    public void csvValuesAreEscapedAndUnescapedAgain() {
        CsvBuffer quoted = new CsvBuffer(64);
        quoted.append("name", "Ulm, Neu-Ulm").append("empty", null);
        assertEquals("name=\"Ulm, Neu-Ulm\",empty", quoted.toString());

        CsvBuffer entities = new CsvBuffer(64, ',', '=', '\0');
        entities.append("note", "a,b\nc");
        String value = entities.toString().substring("note=".length());
        assertEquals(-1, value.indexOf(','));
        assertEquals("a,b\nc", CsvBuffer.unEscapeCsv(value));

        CsvBuffer positions = new CsvBuffer(16);
        positions.add((String) null).add("x").add(3);
        assertEquals(",x,3", positions.toString());
    }

    @Test
    public void urlGetsHostPathAndEncodedParameters() {
        UrlBuffer url = new UrlBuffer(64).appendHost("Maps.example").appendPath("tiles/a").append("q", "a b&c").append("z", 12);
        assertEquals("https://Maps.example/tiles/a?q=a+b%26c&z=12", url.toString());
        assertTrue(url.containsParamKey("z"));
        assertEquals("https://h.example/?a=&b=c", new UrlBuffer(32).appendHost("h.example").append("a", "").append("b", "c").toString());
    }
}
