package net.fennetro.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.fennetro.util.GnssInfoKeys.FixQuality;

public class HeadingSmootherTest {

    private static HeadingInfo reading(float heading, float speedMS) {
        return new HeadingInfo(0, 48, 11, FixQuality.FIXED_RTK, speedMS, heading);
    }

    @Test
    public void newerHeadingsWeighMoreAndNorthIsAveragedAcrossZero() {
        HeadingSmoother smoother = new HeadingSmoother(3);
        smoother.add(reading(10, 1));
        smoother.add(reading(20, 1));
        smoother.add(reading(30, 1));
        // newest first: (30*3 + 20*2 + 10*1) / 6
        assertEquals(23.33f, smoother.getHeading(), 0.01f);
        assertEquals(10f, smoother.add(reading(40, 1)).getHeading(), 0f);
        // standing still is not considered
        assertNull(smoother.add(reading(90, 0)));
        assertEquals(3, smoother.size());

        HeadingSmoother north = new HeadingSmoother(2);
        north.add(reading(350, 1));
        north.add(reading(10, 1));
        assertEquals(3.33f, north.getHeading(), 0.01f);
    }
}
