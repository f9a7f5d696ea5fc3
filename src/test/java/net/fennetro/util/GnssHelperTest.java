package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.fennetro.gis.Coordinate;
import net.fennetro.gis.Coordinates;

/** WGS84 coordinate maths: the text forms of latitude/longitude, distances, bearings and KML coordinate lists. */
public class GnssHelperTest {

  @Test
  public void coordinateTextsAreRead() {
    // decimal, NMEA ddmm.mmm and degrees/minutes/seconds all give decimal degrees
    assertEquals(48.1173, GnssHelper.toLatDecimal("48.1173", 0), 1e-9);
    assertEquals(48.1173, GnssHelper.toLatDecimalFromNmea("4807.038 N"), 1e-9);
    assertEquals(-48.1173, GnssHelper.toLatDecimalFromNmea("4807.038", 'S'), 1e-9);
    assertEquals(48.1173, GnssHelper.toLatDecimal("48°07'02.28\"", 0), 1e-6);
    assertEquals(8.125, GnssHelper.toLonDecimalFromNmea(GnssHelper.toNmeaLng(8.125, false, false)), 1e-9);
    assertEquals(-1, GnssHelper.toLatDecimal("x", -1), 0);
  }

  @Test
  public void nmeaMinutesThatRoundUpCarryIntoTheDegree() {
    // 47.99999999 is 47 degrees 59.9999994 minutes, at three decimals 48 degrees 00.000 minutes
    assertEquals("4800.000", GnssHelper.toLatitudeNmea(47.99999999, 3));
    assertEquals("00900.000", GnssHelper.toLongitudeNmea(8.99999999, 3));
    assertEquals("4807.038", GnssHelper.toLatitudeNmea(48.1173, 3));
  }

  @Test
  public void distancesBearingsAndPaths() {
    // Stuttgart to Munich, about 191 km to the east-south-east
    assertEquals(190.7, GnssHelper.getDistanceKmHaversine(48.7758, 9.1829, 48.1351, 11.5820), 0.5);
    assertEquals(111, GnssHelper.getBearingDeg(48.7758, 9.1829, 48.1351, 11.5820));
    Coordinate east = GnssHelper.calculateSecondPoint(new Coordinate(0.0, 0.0), 90, 111195);
    assertEquals(1.0, east.getLng(), 1e-4);
    assertEquals(0.0, east.getLat(), 1e-9);

    Coordinates line = Coordinates.parseKmlStr("<LineString><coordinates>9.1,48.7,300 9.2,48.8,310</coordinates></LineString>");
    assertEquals(2, line.size());
    assertEquals(48.8, line.getCoordinate(1).getLat(), 1e-9);
    assertEquals(line.toKmlStr(), Coordinates.parseKmlStr(line.toKmlStr()).toKmlStr());
  }
}
