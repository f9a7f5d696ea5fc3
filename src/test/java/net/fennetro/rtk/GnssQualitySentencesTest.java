package net.fennetro.rtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.util.GpsData;

public class GnssQualitySentencesTest {

    static String nmea(String s) {
        return s + "*" + GpsData.calcChecksum(s);
    }

    @Test
    public void parsesGstGsaAndGbs() {
        GpsGst gst = GpsGst.parseNmea(nmea("$GNGST,123519.00,1.2,0.9,0.6,45.0,0.015,0.012,0.031"));
        assertTrue(gst.isValid());
        assertEquals(0.015f, gst.getStdLatM(), 1e-6);
        assertEquals(0.031f, gst.getStdAltM(), 1e-6);
        assertFalse(GpsGst.parseNmea("$GNGST,123519.00,1.2,0.9,0.6,45.0,0.015,0.012,0.031*00").isValid());
        assertFalse(GpsGst.parseNmea(nmea("$GNGST,123519.00,1.2,0.9,0.6,45.0,3750000,0.012,0.031")).isValid());

        GpsGsa gsa = GpsGsa.parseNmea(nmea("$GNGSA,A,3,14,15,17,19,,,,,,,,,1.8,0.9,1.5"));
        assertTrue(gsa.isValid());
        assertEquals(1.8f, gsa.getPdop(), 1e-6);
        assertEquals(1.5f, gsa.getVdop(), 1e-6);

        GpsGbs gbs = GpsGbs.parseNmea(nmea("$GNGBS,123519.00,0.02,0.03,0.05,17,0.001,2.5,0.76"));
        assertTrue(gbs.isValid());
        assertEquals(0.03f, gbs.getLonM(), 1e-6);
        assertFalse(GpsGbs.parseNmea("$GNGBS,123519.00,0.02").isValid());
    }
}
