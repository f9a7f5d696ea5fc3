package net.fennetro.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.util.GpsData;

public class NmeaSentencesTest {

    static String withChecksum(String sentence) {
        return sentence + "*" + GpsData.calcChecksum(sentence);
    }

    @Test
    public void parsesGgaAndWritesItBack() {
        GPGGA gga = GPGGA.parse("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        assertTrue(gga.isChecksumValid());
        assertEquals(48.1173, gga.getLat(), 1e-9);
        assertEquals(11.516666667, gga.getLon(), 1e-8);
        assertEquals(1, gga.getQuality());
        assertEquals(8, gga.getSatInUse());
        assertEquals(0.9f, gga.getHdop(), 1e-6);
        assertEquals(545.4, gga.getHeightGeoidM(), 1e-9);
        assertEquals(46.9, gga.getHeightGeoidUndulationM(), 1e-9);

        GPGGA again = GPGGA.parse(gga.toNmea());
        assertTrue(again.isChecksumValid());
        assertTrue(gga.toNmea().endsWith(",M,,*" + again.getChecksum()));
        assertEquals(gga.getLat(), again.getLat(), 1e-9);
        assertEquals(gga.getLon(), again.getLon(), 1e-9);
        assertEquals(545.4, again.getHeightGeoidM(), 1e-9);

        assertFalse(GPGGA.parse("$GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,*47").isChecksumValid());
        GPGGA south = GPGGA.parse(withChecksum("$GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,"));
        assertEquals(-48.1173, south.getLat(), 1e-9);
        assertEquals(-11.516666667, south.getLon(), 1e-8);
        // without a checksum the empty trailing fields still count
        GPGGA noChecksum = GPGGA.parse("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
        assertTrue(noChecksum.isChecksumValid());
        assertEquals(46.9, noChecksum.getHeightGeoidUndulationM(), 1e-9);
    }

    @Test
    public void parsesHeadings() {
        GPHDT hdt = GPHDT.parse(withChecksum("$GPHDT,30.45,T"));
        assertTrue(hdt.isChecksumValid());
        assertEquals(30.45f, hdt.getMagnetDeg(), 1e-6);
        assertEquals(withChecksum("$GPHDT,30.45,T"), hdt.toNmea());
        GPHDM hdm = GPHDM.parse(withChecksum("$HCHDM,238.5,M") + "\r\n");
        assertTrue(hdm.isChecksumValid());
        assertEquals(238.5f, hdm.getMagnetDeg(), 1e-6);
        assertFalse(GPHDM.parse("$HCHDM,238.5,M*00").isChecksumValid());
    }

    @Test
    public void collectsSatellitesOfGsvGroups() {
        // NMEA 4.10 sentences: the last field is the signal identifier
        SatellitesManager sats = new SatellitesManager();
        assertFalse(sats.addSatellites(withChecksum("$GPGSV,2,1,07,14,25,080,42,15,02,320,43,17,48,220,49,19,45,135,38,1")));
        assertTrue(sats.addSatellites(withChecksum("$GPGSV,2,2,07,20,10,040,30,22,60,300,45,24,05,100,,1")));
        assertEquals(7, sats.countSatellites());
        // a sentence with a wrong checksum adds nothing
        assertTrue(sats.addSatellites("$GLGSV,1,1,01,70,30,100,40,1*00"));
        assertEquals(7, sats.countSatellites());
        // a new group of the same talker replaces the satellites seen before
        assertTrue(sats.addSatellites(withChecksum("$GPGSV,1,1,01,14,25,080,42,1")));
        assertEquals(1, sats.countSatellites());
        assertFalse(sats.addSatellites(withChecksum("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")));

        // sentences before NMEA 4.10 have no signal identifier: every block is a satellite
        SatellitesManager snapshot = sats.cloneOurself();
        assertTrue(sats.addSatellites(withChecksum("$GLGSV,1,1,03,65,30,100,40,66,20,200,35,67,10,300,30")));
        assertEquals(4, sats.countSatellites());
        // a snapshot keeps the satellites it was taken with
        assertEquals(1, snapshot.countSatellites());
    }
}
