package net.fennetro.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CoordinateTest {

    @Test
    public void movesBasePointAndPrintsConfigureLine() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Coordinate.main(new String[] { "47.78213597353", "9.16720143727", "10", "90", "554.781", "1" });
        } finally {
            System.setOut(old);
        }
        String[] words = buf.toString().trim().split(" ");
        assertEquals("./configure_base_ublox.py", words[0]);
        assertEquals(47.78213597353, Double.parseDouble(words[2]), 1e-7);
        assertTrue(Double.parseDouble(words[3]) > 9.16720143727);
        assertEquals("554.781", words[4]);
        assertEquals(1000.0, Double.parseDouble(words[6].replaceAll("[^0-9.]", "")), 0.5);
        Coordinate from = new Coordinate(9.16720143727, 47.78213597353);
        assertEquals(0.010, from.distanceKmTo(from.movePointMeterDegree(10, 45)), 1e-6);
    }
}
