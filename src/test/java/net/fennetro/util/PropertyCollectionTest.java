package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PropertyCollectionTest {

    @Test
    public void propertiesTravelAsXmlJsonAndCsv() {
        PropertyCollection pc = new PropertyCollection("account");
        pc.put("name", "Müller & Söhne <GmbH>");
        pc.put("count", 3);
        pc.put("note", "a,b", "info");

        PropertyCollection fromXml = PropertyCollection.parseXml(pc.toXml());
        assertEquals("Müller & Söhne <GmbH>", fromXml.getValue("name"));
        assertEquals("3", fromXml.getValue("count"));
        assertEquals("info", fromXml.get("note").getInfo());

        assertEquals("a,b", PropertyCollection.parseJson(pc.toJson(true)).getValue("note"));
        assertEquals("a,b", PropertyCollection.parseCSVsimple(pc.toCSVsimple()).getValue("note"));

        List<PropertyCollection> list = new ArrayList<>();
        list.add(pc);
        list.add(new PropertyCollection("other"));
        PropertyCollections both = PropertyCollections.parseXml(PropertyCollections.toXml(list));
        assertEquals(2, both.size());
        assertEquals("3", both.getClazz("account").getValue("count"));
    }
}
