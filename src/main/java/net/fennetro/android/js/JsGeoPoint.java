/*
 * Script-facing geographic point that keeps a WGS84 latitude, longitude and height in a
 * KmlGeoPoint. Constructors build that point from numbers, from another KmlGeoPoint or from a
 * Coordinate. Getters then project it into the UTM zone chosen for its own position, measure the
 * haversine distance to another point, or write it as JSON. The setters change only latitude and
 * longitude, so the height stays as it was constructed.
 */
package net.fennetro.android.js;

import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsGeoPoint
{
    private static Logger log = LoggerFactory.getLogger(JsGeoPoint.class.getSimpleName());

    private KmlGeoPoint geoPoint;

    /**
     * Leaves geoPoint null, so the field must be set before any getter, setter, equals or toJson
     * is used; otherwise they throw NullPointerException.
     */
    JsGeoPoint()
    {
    }

    public JsGeoPoint(double latitudeWgs84, double longitudeWgs84)
    {
        this.geoPoint = new KmlGeoPoint(latitudeWgs84, longitudeWgs84);
    }

    public JsGeoPoint(double latitudeWgs84, double longitudeWgs84, double heightM)
    {
        this.geoPoint = new KmlGeoPoint(latitudeWgs84, longitudeWgs84, heightM);
    }

    // The options are ignored.
    public JsGeoPoint(double latitudeWgs84, double longitudeWgs84, double heightM, NativeObject options)
    {
        this.geoPoint = new KmlGeoPoint(latitudeWgs84, longitudeWgs84, heightM);
    }

    public JsGeoPoint(KmlGeoPoint geoPoint)
    {
        // Keeps a clone rather than the caller's object.
        this.geoPoint = geoPoint.clone();
    }

    public JsGeoPoint(Coordinate wgs84Coordinate)
    {
        // Takes the height from the coordinate's geoid height.
        this.geoPoint = new KmlGeoPoint(wgs84Coordinate.getLat(), wgs84Coordinate.getLng(), wgs84Coordinate.getHeightGeoid());
    }

    //-- Properties -----------------------------------------------------------------------------------------------------

    public double getHeightM()
    {
        return geoPoint.getAltitude();
    }

    public double getLatitude()
    {
        return geoPoint.getLatitude();
    }

    public double getLongitude()
    {
        return geoPoint.getLongitude();
    }

    public void setLatitude(double latitude)
    {
        geoPoint.setLatitude(latitude);
    }

    public void setLongitude(double longitude)
    {
        geoPoint.setLongitude(longitude);
    }

    // -- Projection and Distances ---------------------------------------------------------------------------------------

    public double getUtmX()
    {
        // Picks the zone from this point's own position on each call. EPSG:4326 is WGS84, and
        // transform takes longitude first. Reading both X and Y runs the full projection twice.
        String bestUtmEpsg = "EPSG:" + CoordTransformation.determineBestUtmEPSG(getLongitude(), getLatitude());

        // Project to EPSG:xxxxx.
        CoordTransformation ct = new CoordTransformation();
        Coordinate transform = ct.transform(getLongitude(), getLatitude(), "EPSG:4326", bestUtmEpsg);

        return transform.getRechts();
    }

    public double getUtmY()
    {
        String bestUtmEpsg = "EPSG:" + CoordTransformation.determineBestUtmEPSG(getLongitude(), getLatitude());

        // Project to EPSG:xxxxx.
        CoordTransformation ct = new CoordTransformation();
        Coordinate transform = ct.transform(getLongitude(), getLatitude(), "EPSG:4326", bestUtmEpsg);
        return transform.getHoch();
    }

    public int getUtmEpsg()
    {
        // The same zone number that getUtmX and getUtmY use, without the "EPSG:" prefix.
        return CoordTransformation.determineBestUtmEPSG(getLongitude(), getLatitude());
    }

    public double getDistanceM(JsGeoPoint otherGeoPoint)
    {
        // Uses latitude and longitude only; the heights of both points are ignored.
        return GpsData.getDistanceHaversineM(getLatitude(), getLongitude(), otherGeoPoint.getLatitude(), otherGeoPoint.getLongitude());
    }

    // -- Overrides ------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        if (obj instanceof JsGeoPoint == false)
            return false;

        // Equality is delegated to KmlGeoPoint.equals on the wrapped points.
        return ((JsGeoPoint) obj).geoPoint.equals(this.geoPoint);
    }

    // -- Other -----------------------------------------------------------------------------------------------------------

    public boolean isValid()
    {
        // Always valid.
        return true;
    }

    public String toJson()
    {
        JSONObject obj = new JSONObject();

        try
        {
            // The keys come from GnssInfo, and the altitude is written under its chip geoid height
            // key.
            obj.put(GnssInfo.KEY_LAT, geoPoint.getLatitude());
            obj.put(GnssInfo.KEY_LON, geoPoint.getLongitude());
            obj.put(GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M, geoPoint.getAltitude());
            // Pretty-prints with an indent of two spaces.
            return obj.toString(2);
        }
        catch (Throwable th)
        {
            // strange - should never occur
            return null;
        }
    }

}
