package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class StringSearchIndexTest {

    @Test
    public void containsAndWordStartQueriesFindTheirTexts() {
        StringSearchIndex<String> contains = new StringSearchIndex<>("contains");
        contains.addText("Hauptstrasse 12, Ulm", "a");
        contains.addText("Nebenweg 3, Neu-Ulm", "b");
        Set<Long> hits = contains.query("strasse");
        assertEquals(1, hits.size());
        assertEquals("a", contains.getData(hits.iterator().next()));
        assertEquals(2, contains.query("ulm").size());

        StringSearchIndex<String> words = new StringSearchIndex<>("wordStartsWith");
        words.addText("Neu Ulm Bahnhof", "x");
        assertEquals(1, words.query("bahn ne").size());
        assertTrue(words.query("hof").isEmpty());
        words.removeData("x");
        assertTrue(words.query("bahn").isEmpty());
    }
}
