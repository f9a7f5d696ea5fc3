/*
 * Converts coordinates between reference systems. Instance methods use proj4j and look up each CRS
 * by its EPSG name in a static cache shared by all instances. All transform overloads funnel into
 * the five-argument version, and integer codes become "EPSG:<n>" names first. Static helpers
 * convert ECEF X/Y/Z into longitude, latitude and height on an ellipsoid, and pick a UTM zone and
 * a matching EPSG code for a position.
 */
package net.fennetro.gis;

import java.util.HashMap;
import java.util.Map;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordTransformation {

  public static final int EPSG_UTM32_ETRS89_PREFIX = 25800;

   // Semi-major axis (Equatorial radius) of ellipsoid in meters
  private static final double SEMI_MAJOR_AXIS = 6378137;
  // Eccentricity (How much does the shape of a circle deviate to an ellipsoid)
  private static final double ECCENTRICITY = 0.081819190842622;

  /**
   * The cache is static and shared across threads, so getCrs locks on it. Each name is created
   * once, and a creation that throws caches nothing.
   */
  private static final Map<String, CoordinateReferenceSystem> crsCache = new HashMap<>();
  private static final double SEMI_MAJOR_AXIS_SQUARED = Math.pow(SEMI_MAJOR_AXIS, 2);
  private static final double ECCENTRICITY_SQUARED = Math.pow(ECCENTRICITY,2);

  private CoordinateTransformFactory ctFactory = new CoordinateTransformFactory();
  private CRSFactory csFactory = new CRSFactory();

  private CoordinateReferenceSystem getCrs(String epsg) {
    synchronized(crsCache) {
      CoordinateReferenceSystem crs = crsCache.get(epsg);
      if(crs==null) {
        crs = csFactory.createFromName(epsg);
        crsCache.put(epsg, crs);
      }
      return crs;
    }
  }

  public Coordinate transform(double x, double y, String fromEpsg, String toEpsg) {
    return transform(x, y, 0, fromEpsg, toEpsg);
  }

  public Coordinate transform(double x, double y, double z, String fromEpsg, String toEpsg) {
    CoordinateReferenceSystem sourceCrs = getCrs(fromEpsg);
    CoordinateReferenceSystem targetCrs = getCrs(toEpsg);
    ProjCoordinate pSource = new ProjCoordinate(x,y);
    // Only the CRS objects are cached; a new transform is built on every call.
    CoordinateTransform coordTransform = ctFactory.createTransform(sourceCrs, targetCrs);
    ProjCoordinate pTarget = new ProjCoordinate();

    coordTransform.transform(pSource, pTarget);
    // z never goes through proj4j and is copied unchanged into the result.
    return new Coordinate(pTarget.x, pTarget.y, z);
  }

  public Coordinate transform(double x, double y, int fromEpsg, int toEpsg) {
    return this.transform(x, y, "EPSG:" + fromEpsg, "EPSG:" + toEpsg);
  }

  public static Coordinate transformFromEcef(double ecefX, double ecefY, double ecefZ) {
    // b is the semi-minor axis derived from the semi-major axis and the eccentricity, and ePrime
    // is the second eccentricity computed from both axes.
    double b = Math.sqrt((1 - ECCENTRICITY_SQUARED) * SEMI_MAJOR_AXIS_SQUARED);
    double semiMinorAxisSquared = Math.pow(b, 2);
    double ePrime = Math.sqrt((SEMI_MAJOR_AXIS_SQUARED - semiMinorAxisSquared) / semiMinorAxisSquared);
    double p = Math.sqrt(Math.pow(ecefX, 2) + Math.pow(ecefY, 2));
    double theta = Math.atan2(SEMI_MAJOR_AXIS * ecefZ, b * p);
    double lon = Math.atan2(ecefY, ecefX);
    double lat = Math.atan2(ecefZ + Math.pow(ePrime, 2) * b * Math.pow(Math.sin(theta), 3),
    p - ECCENTRICITY_SQUARED * SEMI_MAJOR_AXIS * Math.pow(Math.cos(theta), 3));
    double n = SEMI_MAJOR_AXIS / Math.sqrt(1.0 - ECCENTRICITY_SQUARED * Math.pow(Math.sin(lat), 2.0));
    // The height is measured above the ellipsoid, using the prime-vertical radius n at the
    // computed latitude.
    double alt = p / Math.cos(lat) - n;
    lon = Math.toDegrees(lon % (2 * Math.PI));
    lat = Math.toDegrees(lat);
    // The result is ordered longitude, latitude, height.
    return new Coordinate(lon, lat, alt);
  }

  public static int determineBestUtmEPSG(double x, double y) {
    // The zone number is added to 25800, so zone 32 gives 25832.
    return CoordTransformation.EPSG_UTM32_ETRS89_PREFIX + CoordTransformation.determineUtmZone(x, y);
  }

  public static int determineUtmZone(double lon, double lat) {
    // Standard six-degree zones: for lon 10, floor(190 / 6) + 1 = 32.
    long zoneNumber = Math.round(Math.floor((lon + 180) / 6) + 1);
    // Latitude 56 to 64 with lon 3 to 12 is forced into zone 32, so lon 5 there gives 32 instead
    // of the standard 31.
    if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0) {
        zoneNumber = 32;
    }
    // Between latitude 72 and 84, fixed bands replace the standard zone: lon 8 gives 31 instead of
    // 32, and lon 15 gives 33.
    if (lat >= 72.0 && lat < 84.0) {
      if (lon >= 0.0 && lon < 9.0) zoneNumber = 31;
      else if (lon >= 9.0 && lon < 21.0) zoneNumber = 33;
      else if (lon >= 21.0 && lon < 33.0) zoneNumber = 35;
      else if (lon >= 33.0 && lon < 42.0) zoneNumber = 37;
    }
    return (int)zoneNumber;
  }


  public static void main(String[] args) {
    Coordinate c;

    // Transforms one sample point from EPSG:31467 to EPSG:4326 and prints it as CSV.
    c = new CoordTransformation().transform(3601463.66, 5672671.03, 0, "EPSG:31467", "EPSG:4326");
    System.out.println(c.toCSVStr());
  }
}
