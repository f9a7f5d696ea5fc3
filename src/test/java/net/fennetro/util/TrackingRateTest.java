package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackingRateTest {

    @Test
    public void intervalFollowsSpeedAndConfigSurvivesItsCsv() {
        TrackingRate rate = new TrackingRate("Vtrmin=120,Vtrmax=30,Vtrvmax=80,Vtrt=240");
        assertEquals(30, rate.calcIntervalFromSpeed(100));
        assertEquals(240, rate.calcIntervalFromSpeed(0));
        int mid = rate.calcIntervalFromSpeed(40);
        assertEquals(true, mid > 30 && mid < 120);
        // heartbeat switched off: a stopped device sends at the slow-speed interval
        assertEquals(120, new TrackingRate("Vtrmin=120,Vtrmax=30,Vtrvmax=80,Vtrt=240,Strt=0").calcIntervalFromSpeed(0));

        TrackingRate copy = new TrackingRate(rate.toCSV());
        assertEquals(rate.toKeyValue(), copy.toKeyValue());
        // old positional style sets the same fields
        TrackingRate old = new TrackingRate("120,30,80,240");
        assertEquals(rate.calcIntervalFromSpeed(40), old.calcIntervalFromSpeed(40));
    }
}
