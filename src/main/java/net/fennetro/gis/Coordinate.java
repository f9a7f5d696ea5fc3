/*
 * Holds one geographic point as longitude and latitude degrees, plus optional ellipsoid, geoid and
 * quasi-geoid heights that use HEIGHT_INVALID to mean "unset", a precision, a validity flag and a
 * lazily created attribute map. Text in "lng,lat[,h]" form comes in through parseKmlStr and the
 * string constructors. Output goes back through round() into KML, CSV and lat/lng strings, or
 * through XStream into JSON. Spherical helpers compute haversine distances, destination points
 * from a distance and bearing, and square bounds around a circle. The position is fixed at
 * construction, while heights and metadata stay mutable.
 */
package net.fennetro.gis;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.json.JsonHierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JsonWriter;

import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fennetro.util.FennetroConstants;

/**
 * Coordinate in World Geo
 */
public final class Coordinate {
    
    /**
     * Sentinel stored in the height fields to mean "no value"; the has* methods compare against it
     * and the getters then return 0 instead.
     */
    public static final int HEIGHT_INVALID = -99999999;

    /**
     * Null just means no attribute was ever added; appendAttribute creates the map on first use
     * and getAttribute then treats every lookup as missing.
     */
    private Map<String, Object> attributes;
    
    private final double lng;

    private final double lat;
    
    private String geoOrGnssCalcMode;
    /**
     * Starts unset; only the three-argument constructor can replace it, and only with a nonzero
     * height.
     */
    private double heightEllipsoid = HEIGHT_INVALID;
    private double heightGeoid = HEIGHT_INVALID;
    private double heightQuasiGeoid = HEIGHT_INVALID;
    
    /** precision in meters */
    private float precisionMeter;
    
    private boolean valid = true;
    
    /**
     * Mean earth radius used by the haversine distance and the offset calculation;
     * getSquareNW_SE_ForCircle uses its own equatorial radius instead.
     */
    public final static double RADIUS_EARTH_KM = 6371;
    public final static double RADIUS_EARTH_M = 6371009.0d;

    public Coordinate(double lng, double lat) {
        this(lng, lat, 0d);
    }
    
    /**
     * A height of exactly 0 is treated as "no height", so new Coordinate(9.5, 47.9, 0) reports
     * hasHeightEllipsoid() false. Every other constructor delegates here, so each new point starts
     * in calc mode "GNSS".
     */
    public Coordinate(double lng, double lat, double hEllipsoid) {
        this.geoOrGnssCalcMode = "GNSS";
        this.lng = lng;
        this.lat = lat;
        this.heightEllipsoid = hEllipsoid == 0 ? HEIGHT_INVALID : hEllipsoid;
    }
    
    /**
     * The strings must be parseable by Double.valueOf, or NumberFormatException is thrown;
     * longitude comes first.
     */
    public Coordinate(String lng, String lat) {
        this(Double.valueOf(lng).doubleValue(), Double.valueOf(lat).doubleValue());
    }
    
    public Coordinate(String lng, String lat, String hEllipsoid) {
        this(Double.valueOf(lng).doubleValue(), Double.valueOf(lat).doubleValue(),
                Double.valueOf(hEllipsoid).doubleValue());
    }
    
    public static Coordinate fromECEF_XYZm(double X, double Y, double Z) {
        return CoordTransformation.transformFromEcef(X, Y, Z);
    }

    /**
     * Token counts: none gives null, one gives that value as longitude with latitude 0.0, two give
     * lng and lat, and three or more use the third as ellipsoid height and ignore the rest. For
     * example "9.5,47.9,412.3" gives height 412.3, while "9.5,47.9,0" gives no height.
     */
    public static Coordinate parseKmlStr(String iLngLatKText) {
        String[] coords = org.zenviVex.util.ReplaceVariable.toArray(iLngLatKText, ",/");
        if (coords.length < 1)
            return null;
        else if (coords.length == 1)
            return new Coordinate(coords[0], "0.0");
        else if (coords.length == 2)
            return new Coordinate(coords[0], coords[1]);
        else // if (coords.length > 2)
            return new Coordinate(coords[0], coords[1], coords[2]);
    }
    
    /**
     * Compares only latitude and longitude with exact double equality; heights, attributes and
     * flags are ignored, so 47.98 and 47.980000001 count as different.
     */
    public boolean isSame(Coordinate other) {
        if (other == null) return false;
        return this.getLat() == other.getLat() && this.getLng() == other.getLng();
    }

    /**
     * The map is created lazily, checked again inside a lock on this; the put follows the locked
     * block. A repeated name replaces the earlier value.
     */
    public void appendAttribute(String name, Object value) {
        if (this.attributes == null) {
            synchronized(this) {
                if (this.attributes == null) {
                    this.attributes = new HashMap<String, Object>();
                }
            }
        }
        this.attributes.put(name, value);
    }
    
    /**
     * @param defaultVal The default value if the attribute is missing
     * @return Never null if defaultVal is given
     */
    public String getAttribute(String name, String defaultVal) {
        synchronized(this) {
            if (this.attributes == null)
                return defaultVal;
            Object obj = this.attributes.get(name);
            String ret;
            // Non-String values are returned through toString, e.g. Integer 14 becomes "14"; a
            // missing or null entry yields defaultVal.
            if (obj == null || obj instanceof String)
                ret = (String)obj;
            else
                ret = obj.toString();
            if (ret == null) {
                return defaultVal;
            }
            return ret;
        }
    }

    public double getRechts() {
        return lng;
    }
    
    public double getHoch() {
        return lat;
    }
    
    public double getLng() {
        return lng;
    }
    
    public double getLng(int precision) {
        return roundDouble(lng, precision);
    }
    
    /**
     * Rounds to precision first, then always prints six fraction digits with a dot in the US
     * locale. Precision 3 turns 9.1234567 into "9.123000", and precisions above 6 are cut back to
     * six by the format.
     */
    public String getLngExactFraction(int precision) {
        double val = getLng(precision);
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb, Locale.US);
        formatter.format("%.6f", val);
        String ret = sb.toString();
        formatter.close();
        return ret;
    }
    
    /**
     * Only strictly positive longitudes are "E"; 0 and negatives give "W". The number is the
     * absolute value in Double.toString form, e.g. -9.5 becomes "9.5W".
     */
    public String getLngEW() {
        String ret = "E";
        if (!(lng > 0d)) {
            ret = "W";
        }
        return "" + Math.abs(lng) + ret;
    }
    
    public double getLat() {
        return lat;
    }
    
    public double getLat(int precision) {
        return roundDouble(lat, precision);
    }
    
    public String getLatExactFraction(int precision) {
        double val = getLat(precision);
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb, Locale.US);
        formatter.format("%.6f", val);
        String ret = sb.toString();
        formatter.close();
        return ret;
    }
    
    public Coordinate shiftUpperLeftByMeter(float meter, boolean upper) {
        Coordinate geo = new Coordinate(getLng(), getLat());
        return geo;
    }
    
    /**
     * Same rule for latitude: 0 and negatives become "S", e.g. 47.98 becomes "47.98N".
     */
    public String getLatNS() {
        String ret = "N";
        if (!(lat > 0)) {
            ret = "S";
        }
        return "" + Math.abs(lat) + ret;
    }

    /**
     * Returns 0 when unset, so callers must check hasHeightEllipsoid to tell a missing height from
     * a real one.
     */
    public double getHeightEllipsoid() {
        if (!hasHeightEllipsoid())
            return 0;
        return heightEllipsoid;
    }
    
    public boolean hasHeightEllipsoid() {
        return heightEllipsoid != HEIGHT_INVALID;
    }
    
    /**
     * The offset is added only when a height exists; without one the result stays 0 whatever the
     * offset.
     */
    public double getHeightEllipsoid(double offset) {
        if (!hasHeightEllipsoid())
            return 0;
        double ret = getHeightEllipsoid();
        if (offset != 0) {
            return ret + offset;
        }
        return ret;
    }
    
    public String toKmlLngLatStr() {
        return toKmlLngLatStr(8);
    }
    
    /**
     * Both values go through round(), so trailing zeros are dropped but at least one fraction
     * digit remains; precision 8 turns (9.12345678, 47.987654321) into "9.12345678,47.98765432".
     */
    public String toKmlLngLatStr(int precision) {
        return round(lng, precision) + "," + round(lat, precision);
    }
    
    /**
     * Latitude comes first here, separated by a space; the comma variant below differs only in the
     * separator.
     */
    public String toLatLngDeciStr(int precision) {
        return round(lat, precision) + " " + round(lng, precision);
    }
    
    public String toLatLngCommaStr(int precision) {
        return round(lat, precision) + "," + round(lng, precision);
    }
    
    /**
     * With both flags true, a point without ellipsoid height still gets a third value, e.g.
     * "9.55,47.98,0.0". A stored height is written with at most 2 fraction digits.
     */
    public String toKmlStr() {
        return toKmlStr(true, true);
    }
    
    /**
     * A stored ellipsoid height wins and is rounded to precisionHeight. Otherwise ",0.0" is added
     * only when noLat is true, else just "lng,lat" is returned.
     */
    public String toKmlStr(boolean noLng, boolean noLat, int precisionLngLat, int precisionHeight) {
        String str = toKmlLngLatStr(precisionLngLat);
        if (hasHeightEllipsoid())
            return str + "," + round(getHeightEllipsoid(), precisionHeight);
        else if (noLat == true)
            return str + ",0.0";
        return str;
    }
    
    public String toKmlStr(boolean noLng, boolean noLat) {
        String str = toKmlLngLatStr();
        if (hasHeightEllipsoid())
            return str + "," + round(getHeightEllipsoid(), 2);
        else if (noLat == true)
            return str + ",0.0";
        return str;
    }
    
    /**
     * Replaces every comma of the default three-value KML string with '/', e.g. "9.55/47.98/0.0".
     */
    public String toCSVStr() {
        return org.zenviVex.util.ReplaceVariable.replaceAll(toKmlStr(), ",", "/");
    }
    
    public static String round(double val) {
        return round(val, 6);
    }
    
    /**
     * Precision outside 0..50 is forced to 50. The DecimalFormat always shows the separator and at
     * least one fraction digit, so 3 becomes "3.0" and 47.5 stays "47.5". The FennetroConstants
     * path runs only if the US instance is not a DecimalFormat.
     */
    public static String round(double val, int precision) {
        if (precision < 0 || precision > 50)
            precision = 50;
        NumberFormat numF = NumberFormat.getInstance(Locale.US);
        if (numF instanceof DecimalFormat) {
            DecimalFormat decF = (DecimalFormat)numF;
            decF.setDecimalSeparatorAlwaysShown(true);
            decF.setMinimumFractionDigits(1);
            decF.setMaximumFractionDigits(precision);
            return decF.format(val);
        }
        return Double.toString(FennetroConstants.round(val, precision));
    }
    
    /**
     * Scales by 10^precision, rounds with Math.round (half up) and scales back: precision 2 turns
     * 9.1234567 into 912.34567, then 912, then 9.12.
     */
    public static double roundDouble(double val, int precision) {
        double p = (int)Math.pow(10,precision);
        val = (double)Math.round(val * p)*1.d / p;
        return val;
    }
 
    /**
     * Berechnet Distanz Haversine zum uebergebenen Coordianten als Luftlinie.
     */
    public double distanceKmTo(Coordinate targetCoord) {
        // targetCoord must not be null; heights are ignored, so this is the surface distance on a
        // sphere of RADIUS_EARTH_KM.
        return getDistanceKmHaversine(getLat(), getLng(), 
                targetCoord.getLat(), targetCoord.getLng());
    }

    /**
     * Centerpoint between two coordinates where to and fromPoint are the opposite
     * edges of a square. 
     */
    public static Coordinate centerPointOfSquare(Coordinate toGeo, Coordinate fromGeo) {
        // Plain arithmetic mean of the degree values, e.g. (9.0, 47.0) and (10.0, 48.0) give (9.5,
        // 47.5); heights are dropped.
        double lng = (toGeo.getLng() + fromGeo.getLng())/2.d;
        double lat = (toGeo.getLat() + fromGeo.getLat())/2.d;
        return new Coordinate(lng, lat);
    }
    
    /**
     * Get the radius (without altitude differences taken into account)
     * @param toGeo The upper left or lower right edge of the square
     * @param fromGeo The other edge of the square
     * @return meter
     */
    public static double getRadiusMeterIncircleOfSquare(Coordinate toGeo, Coordinate fromGeo) {
        // Both longitudes are set to 0, so only the north-south latitude difference counts. A 1
        // degree difference is about 111.19 km on the 6371 km sphere, giving a radius of about
        // 55,597 m.
        double distKm = getDistanceKmHaversine(toGeo.getLat(), 0, fromGeo.getLat(), 0);
        double distM = distKm*1000d;
        return distM/2.d;
    }
    
    /**
     * Bounding square (NW and SE corner) around a circle, using the WGS84 equatorial radius.
     */
    public static Coordinate[] getSquareNW_SE_ForCircle(Coordinate centerGeo, double radiusMeter) {
        Coordinate[] ret = new Coordinate[2];
        // Converts the radius to degrees of latitude on a 6378137 m sphere: 1000 m gives about
        // 0.008983 degrees.
        double dLat = radiusMeter/6378137.0d*180d/Math.PI;
        double latNorth = centerGeo.getLat() + dLat;
        double latSouth = centerGeo.getLat() - dLat;
        // The longitude span widens by 1/cos(lat): at latitude 60 the same 1000 m gives about
        // 0.017966 degrees, and it grows without bound toward the poles. dLng is in radians until
        // the next two lines convert it.
        double dLng = radiusMeter/(Math.cos((centerGeo.getLat()*Math.PI/180d))*6378137.0d);
        double lngEast = centerGeo.getLng() + dLng*180d/Math.PI;
        double lngWest = centerGeo.getLng() - dLng*180d/Math.PI;
        // Index 0 is the north-west corner and index 1 the south-east corner, both without height.
        Coordinate toGeo = new Coordinate(lngWest, latNorth);
        Coordinate fromGeo = new Coordinate(lngEast, latSouth);
        ret[0] = toGeo;
        ret[1] = fromGeo;
        return ret;
    }
    
    public static double toRad(double Value) {
        return Value * Math.PI / 180;
    }

    /**
     * Calculate the straight linie distance in kilometres between two pairs of geo coordinates
     */
    public static double getDistanceKmHaversine(double fromLat, double fromLng, double toLat, double toLng) {
        // Haversine: a is the squared half-chord and c the central angle in radians, which is then
        // scaled by the mean radius; one degree of latitude along a meridian gives about 111.19
        // km.
        double R = RADIUS_EARTH_KM;
        double dLat = toRad(toLat-fromLat);
        double dLon = toRad(toLng-fromLng);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(toRad(fromLat)) * Math.cos(toRad(toLat)) *
                Math.sin(dLon/2) * Math.sin(dLon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d;
    }
    
    /**
     * Get a position in longitude and latitude degrees from this position
     * offset by distance in a given direction.
     * @param distanceKm distance in kilometers
     * @param direction in degrees
     * @return The calculated pos
     */
    public Coordinate getOffestCoordinate(double distanceKm, double direction) {
        return getOffsetCoordinate(getLng(), getLat(), distanceKm, direction);
    }
     
    /**
     * Converts metres to kilometres and delegates. Direction is in degrees clockwise from north,
     * so 0 moves north, 90 east and 45 north-east.
     */
    public Coordinate movePointMeterDegree(double distanceMeter, double direction) {
        return getOffsetCoordinate(getLng(), getLat(), distanceMeter/1000.d, direction);
    }
    
    
    /**
     * Get a position in longitude and latitude degrees from a position of longitude and latitude
     * degrees offset by distance in a given direction.
     * @param lng Starting longitude in degrees
     * @param lat Starting latitude in degrees
     * @param distanceKm distance in kilometers
     * @param direction in degrees
     * @return The calculated pos
     */
    public static Coordinate getOffsetCoordinate(double lng, double lat, double distanceKm, double direction) {
        // Spherical destination formula: the angular distance is arc length over the radius, then
        // lat2 and the longitude change follow from the start latitude and the bearing.
        double angularDist = distanceKm / RADIUS_EARTH_KM;
        direction = degreesToRadian(direction);
        lat = degreesToRadian(lat);
        lng = degreesToRadian(lng);
        
        double lat2 = Math.asin(Math.sin(lat) * Math.cos(angularDist)
                + Math.cos(lat) * Math.sin(angularDist)
                * Math.cos(direction));
        double dlng = Math.atan2(Math.sin(direction) * Math.sin(angularDist)
                * Math.cos(lat), Math.cos(angularDist)
                - Math.sin(lat) * Math.sin(lat2));
        // Wraps the result into [-π, π): a raw 190° becomes (190+540) mod 360 − 180 = −170°.
        // Adding 3π keeps the dividend positive for in-range start longitudes.
        double lng2 = ((lng + dlng + Math.PI * 3) % (Math.PI * 2)) - Math.PI;
        lat2 = radianToDegree(lat2);
        lng2 = radianToDegree(lng2);
        // The result carries no height, precision or attributes from the start point.
        return new Coordinate(lng2, lat2);
    }

    /**
     * KML "lng,lat" string.
     */
    @Override
    public String toString() {
        return this.toKmlLngLatStr();
    }
    
    /**
     * JSON output via XStream.
     */
    public String toJson() {
        // The custom driver writes JSON without a root element name, and NO_REFERENCES writes
        // repeated objects in full. Every instance field appears in the output, including
        // attributes and unset heights as -99999999.
        XStream xstream = new XStream(new JsonHierarchicalStreamDriver() {
          public HierarchicalStreamWriter createWriter(Writer writer) {
            return new JsonWriter(writer, JsonWriter.DROP_ROOT_MODE);
          }
        });
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.alias("coordinate", Coordinate.class);
        xstream.allowTypesByRegExp(new String[] {"net.fennetro.*", "org.zenviVex.*"});
        return xstream.toXML(this);  
    }
    
    /**
     * <hgx:latitude hgxd:unit="deg(10e-6)">44513557</hgx:latitude>
     * @return +-Lat as long values in 10e-6
     */
    public int getLatE6() {
        // The int cast truncates toward zero instead of rounding, so a product just under a whole
        // number loses one microdegree.
        return (int)(getLat()*1000000);
    }
    
    /**
     * <hgx:longitude hgxd:unit="deg(10e-6)">37416965</hgx:longitude>
     * @return +-Lon as long values in 10e-6
     */
    public int getLonE6() {
        return (int)(getLng()*1000000);
    }
    
    public boolean hasPrecisionMeter() {
        // NaN, zero and negative values all count as no precision. The field defaults to 0, so
        // this stays false until setPrecisionMeter gets a positive value.
        return (Float.isNaN(precisionMeter) || precisionMeter <= 0.0) ? false : true;
    }
    
    /** @return Precision in meter */
    public float getPrecisionMeter() {
        return precisionMeter;
    }
    
    /** 
     * @param precisionMeter The precision in meters
     */
    public void setPrecisionMeter(float precisionMeter) {
        this.precisionMeter = precisionMeter;
    }
    
    /**
     * Lookup the height with REST geo service
     * @return The lookup height
     */
    public double lookupGeoidHeightREST() {
        // Leaves this point's own geoid height untouched; the value is read from the object that
        // the REST call returns.
        return (new GeoidHeightRest()).callGeoidHeight(this).getHeightGeoid();
    }
    
    public boolean hasHeightGeoid() {
        return heightGeoid != HEIGHT_INVALID;
    }
    
    public double getHeightGeoid() {
        if (!hasHeightGeoid())
            return 0;
        return heightGeoid;
    }
    
    public double getHeightGeoid(double offset) {
        if (!hasHeightGeoid())
            return 0;
        double ret = getHeightGeoid();
        if (offset != 0) {
            return ret + offset;
        }
        return ret;
    }
    
    /**
     * Empty string when unset, otherwise the Double.toString form such as "47.3".
     */
    public String getHeightGeoidStr() {
        String heightStr = "";
        if (hasHeightGeoid()) {
            heightStr = "" + getHeightGeoid();
        }
        return heightStr;
    }
    
    /**
     * Passing HEIGHT_INVALID has the same effect as resetHeightGeoid.
     */
    public void setHeightGeoid(double heightGeoid) {
        this.heightGeoid = heightGeoid;
    }
    
    public void resetHeightGeoid() {
        this.heightGeoid = HEIGHT_INVALID;
    }

    public boolean hasHeightQuasiGeoid() {
        return heightQuasiGeoid != HEIGHT_INVALID;
    }
    
    public double getHeightQuasiGeoid() {
        if (!hasHeightQuasiGeoid())
            return 0;
        return heightQuasiGeoid;
    }
    
    public void setHeightQuasiGeoid(double heightQuasiGeoid) {
        this.heightQuasiGeoid = heightQuasiGeoid;
    }

    public String getGeoidCalcMode() {
        return geoOrGnssCalcMode;
    }

    public void setGeoidCalcMode(String geoOrGnssCalcMode) {
        this.geoOrGnssCalcMode = geoOrGnssCalcMode;
    }

    public boolean isValid() {
        return this.valid;
    }
    
    public void setValid(boolean valid) {
        this.valid = valid;
    }
    
    public final static double degreesToRadian(double degrees){
        return degrees * Math.PI / 180;
    }
    
    public final static double radianToDegree(double radians){
        return radians * 180 / Math.PI;
    }
    
    /**
     * Arguments are latitude then longitude, swapped into the (lng, lat) constructor order. Fewer
     * than four arguments prints usage and exits with status 1.
     */
    public static void main(String[] args) {
        if (args.length < 4) {
            System.out.println("Move point 4cm to 45° (NE)");
            System.out.println("java net.fennetro.gis.Coordinate 47.78213597353 9.16720143727 0.04 45 554.781 1");
            System.exit(1);
        }
        String lat = args[0];
        String lng = args[1];
        double movePointMeter = Double.valueOf(args[2]).doubleValue();
        double angleDeg = Double.valueOf(args[3]).doubleValue();

        String hGeoidAvg = "0";
        if (args.length>4) {
            hGeoidAvg = args[4];
        }
        String precisionHeightM = "1";
        if (args.length>5) {
            precisionHeightM = args[5];
        }
        
        Coordinate fromCoord = new Coordinate(lng, lat);
        // Re-measures the moved point with haversine as a check and reports it in centimetres,
        // about 4 for a 0.04 m move.
        Coordinate toCoord = fromCoord.movePointMeterDegree(movePointMeter, angleDeg);
        double distanceKm = fromCoord.distanceKmTo(toCoord);
        double distanceCM = (distanceKm * 1000d) * 100d;
        // The optional fifth and sixth arguments pass through unchanged as text, defaulting to "0"
        // and "1".
        System.out.println("./configure_base_ublox.py /dev/ttyACM0 " + toCoord.getLat() + " " + toCoord.getLng() + 
                " " + hGeoidAvg + " " + precisionHeightM + " (movedCM=" + distanceCM + ")");
    }
   
}
