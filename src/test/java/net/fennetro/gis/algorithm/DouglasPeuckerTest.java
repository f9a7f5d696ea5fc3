package net.fennetro.gis.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import net.fennetro.gis.kml.KmlGeoPoint;

public class DouglasPeuckerTest {

    private static final DouglasPeucker.ToleranceInMeters METERS = new DouglasPeucker.ToleranceInMeters();

    @Test
    public void lineKeepsOnlyTheCornerOutsideTheTolerance() {
        KmlGeoPoint a = new KmlGeoPoint(48.0, 11.0), b = new KmlGeoPoint(48.00001, 11.001), c = new KmlGeoPoint(48.0, 11.002),
                corner = new KmlGeoPoint(48.002, 11.002);
        ArrayList<KmlGeoPoint> reduced = DouglasPeucker.reduceWithTolerance(new ArrayList<>(Arrays.asList(a, b, c, corner)), 5, METERS);
        assertEquals(Arrays.asList(a, c, corner), reduced);
    }

    @Test
    public void progressiveReductionHandsBackEachKeptPointOnce() {
        DouglasPeucker dp = new DouglasPeucker();
        KmlGeoPoint a = new KmlGeoPoint(48.0, 11.0), b = new KmlGeoPoint(48.0, 11.001), c = new KmlGeoPoint(48.0, 11.002),
                d = new KmlGeoPoint(48.002, 11.002), e = new KmlGeoPoint(48.004, 11.002);
        assertSame(a, dp.reduceProgressive(a, 5, METERS));
        assertNull(dp.reduceProgressive(b, 5, METERS));
        assertNull(dp.reduceProgressive(c, 5, METERS));
        // the turn north makes c a corner
        assertSame(c, dp.reduceProgressive(d, 5, METERS));
        assertNull(dp.reduceProgressive(e, 5, METERS));
        assertSame(e, dp.resetProgressiveDP());
        assertNull(dp.resetProgressiveDP());
    }
}
