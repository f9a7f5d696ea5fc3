package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContactInfoTest {

    @Test
    public void contactIsFilledFromAMapAndTravelsAsVCard() {
        ContactInfo contact = new ContactInfo((String) null);
        Map<String, String> map = new HashMap<>();
        map.put("given", "Anna");
        map.put("family", "Muster");
        map.put("org", "Stadtwerke");
        map.put("bday", "1980-02-29");
        contact.mergeFromMap(map);
        assertEquals("Anna Muster, Stadtwerke", contact.getHumanReadable());

        ContactInfo back = new ContactInfo(contact.toVCard());
        assertEquals("Muster", back.get("family"));
        assertEquals("1980-02-29", back.get("bday"));
        // a missing value leaves no placeholder behind
        assertEquals("Anna ", back.replaceVariable("${given} ${nickname}"));
    }
}
