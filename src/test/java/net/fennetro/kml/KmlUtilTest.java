package net.fennetro.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.util.GpsData;

public class KmlUtilTest {

    @Test
    public void positionsBecomePlacemarksOfAReadableKml() throws Exception {
        List<GpsData> track = Arrays.asList(
                new GpsData("$FENNETRO,lat=48.1,lon=11.5,ts=2017-05-17T12:00:00.000Z"),
                new GpsData("$FENNETRO,lat=48.2,lon=11.6,ts=2017-05-17T12:05:00.000Z"));
        ByteArrayOutputStream kml = new ByteArrayOutputStream();
        KmlUtil.toKmlPlacemarks(kml, true, "joe", "track", track, null, "en", TimeZone.getTimeZone("GMT+02:00"));

        KmlDocument doc = new KmlDocument();
        assertTrue(kml.toString("UTF-8"), doc.parseAutodetect(kml.toByteArray()));
        List<KmlPlacemark> placemarks = doc.extractAllPlacemarks();
        KmlPlacemark first = placemarks.get(0);
        assertTrue(first.mName, first.mName.startsWith("2017-05-17T14:00:00"));
        assertEquals(11.5, ((KmlPoint) first.mGeometry).getPosition().getLongitude(), 1e-9);
        assertEquals(48.2, ((KmlPoint) placemarks.get(1).mGeometry).getPosition().getLatitude(), 1e-9);
    }
}
