package net.fennetro.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

public class GeocodingAddrInfoTest {

    @Test
    public void nominatimAnswerBecomesAnAddressThatSurvivesItsCsv() throws Exception {
        String json = "{\"lat\":\"48.4\",\"lon\":\"9.99\",\"boundingbox\":[\"48.39\",\"48.41\",\"9.98\",\"10.0\"],"
                + "\"address\":{\"road\":\"Hauptstrasse\",\"house_number\":\"12\",\"town\":\"Ulm\",\"postcode\":\"89073\",\"country_code\":\"de\"}}";
        GeocodingAddrInfo addr = GeocodingAddrInfo.parseFromOsmJson(new ObjectMapper().readTree(json), null, null);
        assertEquals("Hauptstrasse", addr.getStreet());
        assertEquals("12", addr.getHouseNumber());
        assertEquals("Ulm", addr.getCity());
        assertEquals(48.41, addr.getBoundingBox().getLatNorth(), 0);
        assertEquals(9.98, addr.getBoundingBox().getLonWest(), 0);
        String label = addr.getHumanReadableLabel("addr");
        assertTrue(label, label.contains("Hauptstrasse 12") && label.contains("Ulm"));

        GeocodingAddrInfo copy = (GeocodingAddrInfo) addr.clone();
        assertEquals(addr.toCsvValue(), copy.toCsvValue());
        assertEquals("89073", copy.getPostalCode());
    }
}
