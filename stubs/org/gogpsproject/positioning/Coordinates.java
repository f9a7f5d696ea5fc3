/*
 * Stand-in for org.gogpsproject.positioning.Coordinates (goGPS, not served by any registry here):
 * an earth-centred (ECEF) position and its geodetic latitude, longitude and height on WGS84.
 */
package org.gogpsproject.positioning;

public class Coordinates {

    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;
    private static final double WGS84_E2 = WGS84_F * (2 - WGS84_F);

    private final double x, y, z;
    private double latitude, longitude, height;

    private Coordinates(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** X, Y and Z in metres, earth-centred and earth-fixed. */
    public static Coordinates globalXYZInstance(double x, double y, double z) {
        return new Coordinates(x, y, z);
    }

    /** Fills latitude and longitude (degrees) and the ellipsoidal height (metres). */
    public void computeGeodetic() {
        double p = Math.hypot(x, y);
        double lat = Math.atan2(z, p * (1 - WGS84_E2));
        double n = WGS84_A;
        // The latitude settles within a few rounds; the height follows from the last one
        for (int i = 0; i < 20; i++) {
            double sin = Math.sin(lat);
            n = WGS84_A / Math.sqrt(1 - WGS84_E2 * sin * sin);
            double next = Math.atan2(z + WGS84_E2 * n * sin, p);
            boolean done = Math.abs(next - lat) < 1e-14;
            lat = next;
            if (done) {
                break;
            }
        }
        double sin = Math.sin(lat);
        n = WGS84_A / Math.sqrt(1 - WGS84_E2 * sin * sin);
        latitude = Math.toDegrees(lat);
        longitude = Math.toDegrees(Math.atan2(y, x));
        height = p * Math.cos(lat) + z * sin - WGS84_A * WGS84_A / n;
    }

    public double getGeodeticLatitude() {
        return latitude;
    }

    public double getGeodeticLongitude() {
        return longitude;
    }

    public double getGeodeticHeight() {
        return height;
    }
}
