package net.fennetro.gis.kml.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import net.fennetro.gis.kml.KmlGeoPoint;

/** Encoded polylines (Google format, 1e-5 degrees: scale 10 on micro-degrees). */
public class PolylineEncoderTest {

  @Test
  public void pathTravelsAsEncodedPolyline() {
    ArrayList<KmlGeoPoint> path = new ArrayList<>(Arrays.asList(new KmlGeoPoint(38.5, -120.2), new KmlGeoPoint(40.7, -120.95), new KmlGeoPoint(43.252, -126.453)));
    String encoded = PolylineEncoder.encode(path, 10);
    assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", encoded);
    ArrayList<KmlGeoPoint> back = PolylineEncoder.decode(encoded, 10, false);
    assertEquals(3, back.size());
    assertEquals(43.252, back.get(2).getLatitude(), 1e-5);
    assertEquals(-126.453, back.get(2).getLongitude(), 1e-5);
  }
}
