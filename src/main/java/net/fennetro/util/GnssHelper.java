/*
 * Converts latitudes and longitudes between text notations and computes great-circle distances,
 * bearings and destination points on a spherical Earth. The notations are decimal degrees,
 * NMEA-style degree-minute strings such as 4807.038, and degree-minute-second strings with °, '
 * and ". Parsing starts in toLatDecimal, toLonDecimal or toLatLonDecimal, which pick the NMEA or
 * degree-minute-second parser from the marker characters in the text. toLatLonDecimal sends values
 * outside the geographic range through CoordTransformation to EPSG:4326. Output goes the other way
 * through the NMEA and DegMinSec formatters, which rely on round, roundStr and toFractionString;
 * round reconfigures the one shared NUMBER_FORMAT_US instance while holding a lock on it.
 */
package net.fennetro.util;

import java.text.NumberFormat;
import java.util.Locale;

import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;

import org.zenviVex.util.ReplaceVariable;

public class GnssHelper {

    /**
     * Shared US-locale formatter used by round. The static block sets three fixed fraction digits
     * without grouping, but round resets the fraction digits on each call, so the instance keeps
     * whatever precision was requested last.
     */
    public final static NumberFormat NUMBER_FORMAT_US = NumberFormat.getNumberInstance(Locale.US);
    static {
        NUMBER_FORMAT_US.setGroupingUsed(false);
        NUMBER_FORMAT_US.setMaximumFractionDigits(3);
        NUMBER_FORMAT_US.setMinimumFractionDigits(3);
    }

    /**
     * Returns defaultVal for null or for text shorter than two characters after trimming. A double
     * quote marks degree-minute-second text and is tested first, because that notation also
     * carries an apostrophe for the minutes. An apostrophe alone marks NMEA degree-minute text.
     * Otherwise the degree sign is removed and the rest is read as decimal degrees, with
     * Double.MAX_VALUE marking text that did not parse. The two parser branches return their own
     * 0.0 on bad input rather than defaultVal.
     */
    public static double toLatDecimal(String lat, double defaultVal) {
        if (lat == null) {
            return defaultVal;
        }
        lat = lat.trim();
        if (lat.length() < 2) {
            return defaultVal;
        }
        if (lat.contains("\"")) {
            return toLatDecimalFromDegMinSec(lat);
        }
        if (lat.contains("'")) {
            return toLatDecimalFromNmea(lat);
        }
        if (lat.contains("°")) {
            lat = lat.replaceAll("°", "");
        }
        double ret = FennetroConstants.toDoubleRelaxed(lat, Double.MAX_VALUE, 12, false);
        if (ret == Double.MAX_VALUE) {
            return defaultVal;
        }
        return ret;
    }

    /**
     * Same dispatch as toLatDecimal, for longitudes: a quote selects degree-minute-second, an
     * apostrophe selects NMEA, and anything else is decimal degrees with the degree sign dropped.
     * defaultVal comes back for null, for text under two characters, and for unparsable text.
     */
    public static double toLonDecimal(String lng, double defaultVal) {
        if (lng == null) {
            return defaultVal;
        }
        lng = lng.trim();
        if (lng.length() < 2) {
            return defaultVal;
        }
        if (lng.contains("\"")) {
            return toLonDecimalFromDegMinSec(lng);
        }
        if (lng.contains("'")) {
            return toLonDecimalFromNmea(lng);
        }
        if (lng.contains("°")) {
            lng = lng.replaceAll("°", "");
        }
        double ret = FennetroConstants.toDoubleRelaxed(lng, Double.MAX_VALUE, 12, false);
        if (ret == Double.MAX_VALUE) {
            return defaultVal;
        }
        return ret;
    }

    public static Coordinate toLatLonDecimal(String lat, String lng) {
        // Passes "0" as the altitude text and no source EPSG code.
        return toLatLonDecimal(lat, lng, "0", null);
    }

    public static Coordinate toLatLonDecimal(String lat, String lng, String alt) {
        return toLatLonDecimal(lat, lng, alt, null);
    }

    /**
     * Returns null when either latitude or longitude cannot be parsed. Values within ±90 and ±180,
     * plus a tolerance of 1e-9, are taken as degrees and returned untransformed. Anything larger
     * is treated as coordinates in fromEPSG, which defaults to EPSG:25832 when null or blank, and
     * is transformed to EPSG:4326. Example: lat "5900000" and lng "500000" exceed the range and go
     * through the transformation.
     */
    public static Coordinate toLatLonDecimal(String lat, String lng, String alt, String fromEPSG) {
        double dlat = GnssHelper.toLatDecimal(lat, Double.MAX_VALUE);
        double dlng = GnssHelper.toLonDecimal(lng, Double.MAX_VALUE);
        if (dlat == Double.MAX_VALUE || dlng == Double.MAX_VALUE) {
            return null;
        }
        // Altitude uses the same MAX_VALUE marker. When it is missing, the untransformed branch
        // builds a 2D Coordinate, while the transformation receives 0.
        double dalt = FennetroConstants.toDoubleRelaxed(alt, Double.MAX_VALUE, 12, false);
        if (Math.abs(dlat) > 90.000000001 || Math.abs(dlng) > 180.000000001) {
            if (dalt == Double.MAX_VALUE) {
                dalt = 0;
            }
            if (fromEPSG == null) {
                fromEPSG = "EPSG:25832";
            }
            else {
                fromEPSG = fromEPSG.trim();
                if (fromEPSG.length() == 0) {
                    fromEPSG = "EPSG:25832";
                }
            }
            CoordTransformation ct = new CoordTransformation();
            // Arguments go x, y, z, so longitude comes before latitude, matching the Coordinate
            // constructors below.
            return ct.transform(dlng, dlat, dalt, fromEPSG, "EPSG:4326");
        }
        else {
            if (dalt == Double.MAX_VALUE) {
                return new Coordinate(dlng, dlat);
            }
            else {
                return new Coordinate(dlng, dlat, dalt);
            }
        }
    }

    /**
     * A trailing N or S sets the hemisphere and is removed; without one, north is assumed. Null or
     * text under two characters gives 0.0.
     */
    public static double toLatDecimalFromNmea(String latitude) {
        if (latitude == null) {
            return 0.0;
        }
        latitude = latitude.trim();
        if (latitude.length() < 2) {
            return 0.0;
        }
        char orientation = 'N';
        if (latitude.endsWith("N") || latitude.endsWith("S")) {
            orientation = latitude.substring(latitude.length()-1).charAt(0);
            latitude = latitude.substring(0, latitude.length()-1).trim();
        }
        return toLatDecimalFromNmea(latitude, orientation);
    }

    /**
     * An orientation of 0 means the hemisphere comes from a leading minus, which is stripped.
     * After spaces are removed, commas become points and ° and ' are dropped, the two digits
     * before the decimal point are whole minutes and everything before them is degrees. Example:
     * "4807.038" gives degree "48" and minutes "07.038", so 48 + 7.038/60 = 48.1173. The result is
     * 0.0 when the point is missing or has fewer than two characters in front of it.
     */
    public static double toLatDecimalFromNmea(String latitude, char orientation) {
        if (latitude == null) {
            return 0.0;
        }
        latitude = latitude.trim();
        if (latitude.trim().length() < 2) {
            return 0.0;
        }
        if (orientation == 0) {
            if (latitude.startsWith("-")) {
                orientation = 'S';
                latitude = latitude.substring(1);
            }
            else {
                orientation = 'N';
            }
        }
        boolean isSouth = (orientation == 'S');

        latitude = ReplaceVariable.replaceAll(latitude, " ", "");
        latitude = ReplaceVariable.replaceAll(latitude, ",", ".");
        if (latitude.contains("°")) {
            // A degree sign at index 2 gets a leading zero, so "48°07.038" becomes "04807.038".
            // The split counts back from the point, so the padding leaves the value unchanged.
            if (latitude.indexOf("°") == 2) {
                latitude = "0" + latitude;
            }
            latitude = ReplaceVariable.replaceAll(latitude, "°", "");
        }
        if (latitude.contains("'")) {
            latitude = ReplaceVariable.replaceAll(latitude, "'", "");
        }

        int pos = latitude.indexOf('.');
        if (pos < 2) {
            return 0.0;
        }

        pos -= 2;

        String degree = latitude.substring(0, pos);
        String minuteAndSeconds = latitude.substring(pos);

        // Math.abs drops the sign here. It is reapplied below, either from the hemisphere or from
        // a minus still on the degree text.
        double degreeAsDecimal = Math.abs(Double.parseDouble(degree));
        double minutesInDecimal = FennetroConstants.toDouble(minuteAndSeconds);

        double latValue = degreeAsDecimal + (minutesInDecimal / 60);
        if (isSouth || degree.startsWith("-")) {
            latValue *= -1;
        }
        return latValue;
    }

    /**
     * A trailing N or S sets the hemisphere. Any other last character is cut off as well, and
     * north is assumed.
     */
    public static double toLatDecimalFromDegMinSec(String latitude) {
        if (latitude == null) {
            return 0.0;
        }
        latitude = latitude.trim();
        if (latitude.length() < 2) {
            return 0.0;
        }
        if (latitude.endsWith("N")) {
            return toLatDecimalFromDegMinSec(latitude.substring(0, latitude.length()-1), 'N');
        }
        if (latitude.endsWith("S")) {
            return toLatDecimalFromDegMinSec(latitude.substring(0, latitude.length()-1), 'S');
        }
        return toLatDecimalFromDegMinSec(latitude.substring(0, latitude.length()-1), 'N');
    }

    /**
     * A dir of 0 means the hemisphere is searched as an N or S letter anywhere in the text, with S
     * winning if both appear. Degree and minute signs become spaces and the seconds sign is
     * removed, so 48°07'02.3" becomes "48 07 02.3". With exactly three parts the result is 48 +
     * 7/60 + 2.3/3600 ≈ 48.117306, negated for south. A negative degree value forces south, and
     * any other part count returns 0.0.
     */
    public static double toLatDecimalFromDegMinSec(String latitude, char dir) {
        if (latitude == null) {
            return 0.0;
        }
        latitude = latitude.trim();
        if (latitude.length() < 2) {
            return 0.0;
        }

        if (dir == 0) {
            int pos = -1;
            pos = latitude.indexOf('N');
            if (pos != -1) {
                latitude = ReplaceVariable.replaceAll(latitude, "N", "");
                dir = 'N';
            }
            pos = latitude.indexOf('S');
            if (pos != -1) {
                latitude = ReplaceVariable.replaceAll(latitude, "S", "");
                dir = 'S';
            }
        }

        latitude = ReplaceVariable.replaceAll(latitude, ",", ".");
        latitude = ReplaceVariable.replaceAll(latitude, "°", " ");
        latitude = ReplaceVariable.replaceAll(latitude, "'", " ");
        latitude = ReplaceVariable.replaceAll(latitude, "\"", "");
        latitude = latitude.trim();
        String[] coordStr = ReplaceVariable.toArray(latitude, " ");
        if (coordStr.length == 3) {
            double degree = Double.parseDouble(coordStr[0]);
            if (degree < 0.) {
                degree *= -1.;
                dir = 'S';
            }
            double minutes = Double.parseDouble(coordStr[1]) / 60.;
            double seconds = Double.parseDouble(coordStr[2]) / 3600.;
            double ret = degree + minutes + seconds;
            if (dir == 'S') {
                ret *= -1.;
            }
            return ret;
        }
        else {
            return 0.0;
        }
    }

    /**
     * A trailing E or O marks east and W marks west. As with latitudes, any other last character
     * is also cut off, and east is assumed.
     */
    public static double toLonDecimalFromDegMinSec(String longitude) {
        if (longitude == null) {
            return 0.0;
        }
        longitude = longitude.trim();
        if (longitude.length() < 2) {
            return 0.0;
        }
        if (longitude.endsWith("E") || longitude.endsWith("O")) {
            return toLonDecimalFromDegMinSec(longitude.substring(0, longitude.length()-1), 'E');
        }
        if (longitude.endsWith("W")) {
            return toLonDecimalFromDegMinSec(longitude.substring(0, longitude.length()-1), 'W');
        }
        return toLonDecimalFromDegMinSec(longitude.substring(0, longitude.length()-1), 'E');
    }

    /**
     * Mirrors the latitude version with E and W: a dir of 0 looks for either letter, with W
     * winning, and a negative degree forces west. Example: 11°31'0" becomes "11 31 0", giving 11 +
     * 31/60 ≈ 11.516667.
     */
    public static double toLonDecimalFromDegMinSec(String longitude, char dir) {
        if (longitude == null) {
            return 0.0;
        }
        longitude = longitude.trim();
        if (longitude.length() < 2) {
            return 0.0;
        }

        if (dir == 0) {
            int pos = -1;
            pos = longitude.indexOf('E');
            if (pos != -1) {
                longitude = ReplaceVariable.replaceAll(longitude, "E", "");
                dir = 'E';
            }
            pos = longitude.indexOf('W');
            if (pos != -1) {
                longitude = ReplaceVariable.replaceAll(longitude, "W", "");
                dir = 'W';
            }
        }
        longitude = ReplaceVariable.replaceAll(longitude, ",", ".");
        longitude = ReplaceVariable.replaceAll(longitude, "°", " ");
        longitude = ReplaceVariable.replaceAll(longitude, "'", " ");
        longitude = ReplaceVariable.replaceAll(longitude, "\"", "");
        String[] coordStr = ReplaceVariable.toArray(longitude, " ");
        if (coordStr.length == 3) {
            double degree = Double.parseDouble(coordStr[0]);
            if (degree < 0.) {
                degree *= -1.;
                dir = 'W';
            }
            double minutes = Double.parseDouble(coordStr[1]) / 60.;
            double seconds = Double.parseDouble(coordStr[2]) / 3600.;
            double ret = degree + minutes + seconds;
            if (dir == 'W') {
                ret *= -1.;
            }
            return ret;
        }
        else {
            return 0.0;
        }
    }

    /**
     * A trailing E, W or O sets the hemisphere, with O mapped to E. Without such a letter, east is
     * passed.
     */
    public static double toLonDecimalFromNmea(String longitude) {
        if (longitude == null) {
            return 0.0;
        }
        longitude = longitude.trim();
        char orientation = 'E';
        if (longitude.endsWith("E") || longitude.endsWith("W") || longitude.endsWith("O")) {
            orientation = longitude.substring(longitude.length()-1).charAt(0);
            longitude = longitude.substring(0, longitude.length()-1).trim();
            if (orientation == 'O') {
                orientation = 'E';
            }
        }
        else {
            return toLonDecimalFromNmea(longitude, 'E');
        }
        return toLonDecimalFromNmea(longitude, orientation);
    }

    /**
     * A leading minus overrides dir and forces west; otherwise a dir of 0 means east. A degree
     * sign at index 1 or 2 gets zeros so that the degree part has three digits. Example:
     * "011°31.000'" becomes "01131.000", split into degree "011" and minutes "31.000", giving 11 +
     * 31/60 ≈ 11.516667.
     */
    public static double toLonDecimalFromNmea(String longitude, char dir) {
        if (longitude == null) {
            return 0.0;
        }
        longitude = longitude.trim();
        if (longitude.length() < 2) {
            return 0.0;
        }
        if (dir == 0 || longitude.startsWith("-")) {
            if (longitude.startsWith("-")) {
                dir = 'W';
                longitude = longitude.substring(1);
            }
            else {
                dir = 'E';
            }
        }

        boolean isWest = (dir == 'W');
        longitude = ReplaceVariable.replaceAll(longitude, " ", "");
        longitude = ReplaceVariable.replaceAll(longitude, ",", ".");
        if (longitude.contains("°")) {
            int pos = longitude.indexOf("°");
            if (pos == 1) {
                longitude = "00" + longitude;
            }
            else if (pos == 2) {
                longitude = "0" + longitude;
            }
            longitude = ReplaceVariable.replaceAll(longitude, "°", "");
        }
        if (longitude.contains("'")) {
            longitude = ReplaceVariable.replaceAll(longitude, "'", "");
        }

        // Same split as for latitudes: 0.0 comes back when there is no point or fewer than two
        // characters precede it.
        int pos = longitude.indexOf('.');
        if (pos < 2) {
            return 0.0;
        }

        pos -= 2;

        String degree = longitude.substring(0, pos);
        String minuteAndSeconds = longitude.substring(pos);

        double degreeAsDecimal = Math.abs(Double.parseDouble(degree));
        double minutesInDecimal = FennetroConstants.toDouble(minuteAndSeconds);

        // The variable named latValue holds the longitude here.
        double latValue = degreeAsDecimal + (minutesInDecimal / 60);
        if (isWest || degree.startsWith("-")) {
            latValue *= -1;
        }

        return latValue;
    }

    /**
     * Reads an NMEA-style dddmm.mmmm string, not decimal degrees, and rewrites it as degrees,
     * minutes and seconds, where the fraction of a minute times 60 becomes seconds. Example:
     * "01131.500" at precision 1 gives "011", "31" and 0.5*60 = 30.0, so the result with symbols
     * is 011°31'30.0". An explicit E or W is appended after a space; otherwise a leading minus is
     * carried to the output. Null or text under two characters gives "".
     */
    public static String getLongitudeDegMinSec(String decimal, char orientation, int precision, boolean withSymbols) {
        if (decimal == null) {
            return "";
        }
        decimal = decimal.trim();
        if (decimal.length() < 2) {
            return "";
        }
        boolean isWest = false;
        String dirStr = "";
        if (orientation == 'W' || (orientation == 'E')) {
            dirStr = " " + orientation;
        }
        else {
            // without an explicit orientation the sign tells the hemisphere
            if (decimal.startsWith("-")) {
                isWest = true;
                decimal = decimal.substring(1);
            }
        }

        int dotPos = decimal.indexOf('.');
        int minPos = dotPos - 2;

        // Degrees are padded to three digits. Without a point, or with fewer than two digits
        // before it, the index is negative and substring throws StringIndexOutOfBoundsException.
        String degreePart = decimal.substring(0, minPos);
        if (degreePart.length() == 1) {
            degreePart = "00" + degreePart;
        }
        if (degreePart.length() == 2) {
            degreePart = "0" + degreePart;
        }
        String minutePart = decimal.substring(minPos, dotPos);
        if (minutePart.length() == 1) {
            minutePart = "0" + minutePart;
        }
        String secondStr = "0." + decimal.substring(dotPos+1);
        double second = Double.parseDouble(secondStr) * 60;
        String secondRounded = roundStr(second, precision);
        // Seconds below ten get a leading zero so the field keeps two integer digits, so 5.0
        // becomes "05.0".
        if (Math.abs(second) < 10.0) {
            secondRounded = "0" + secondRounded;
        }

        if (withSymbols) {
            return getMinusStr(isWest) + degreePart + "°" + minutePart + "'" + secondRounded + "\"" + dirStr;
        }
        return getMinusStr(isWest) + degreePart + minutePart + secondRounded + dirStr;
    }

    private static String getMinusStr(boolean isNegative) {
        String minusStr = "";
        if (isNegative) {
            minusStr = "-";
        }
        return minusStr;
    }

    /**
     * Latitude counterpart of getLongitudeDegMinSec: it reads ddmm.mmmm, pads degrees to two
     * digits and appends N or S when given. Example: "4807.038" at precision 2 gives 48°07'02.28",
     * since 0.038*60 = 2.28.
     */
    public static String getLatitudeDegMinSec(String decimal, char orientation, int precision, boolean withSymbols) {
        if (decimal == null) {
            return "";
        }
        decimal = decimal.trim();
        if (decimal.length() < 2) {
            return "";
        }
        boolean isSouth = false;
        String dirStr = "";
        if (orientation == 'N' || (orientation == 'S')) {
            dirStr = " " + orientation;
        }
        else {
            // without an explicit orientation the sign tells the hemisphere
            if (decimal.startsWith("-")) {
                isSouth = true;
                decimal = decimal.substring(1);
            }
        }

        int dotPos = decimal.indexOf('.');
        int minPos = dotPos - 2;

        String degreePart = decimal.substring(0, minPos);
        if (degreePart.length() == 1) {
            degreePart = "0" + degreePart;
        }
        String minutePart = decimal.substring(minPos, dotPos);
        if (minutePart.length() == 1) {
            minutePart = "0" + minutePart;
        }
        String secondStr = "0." + decimal.substring(dotPos+1);
        double second = Double.parseDouble(secondStr) * 60;
        String secondRounded = roundStr(second, precision);
        if (Math.abs(second) < 10.0) {
            secondRounded = "0" + secondRounded;
        }

        if (withSymbols) {
            return getMinusStr(isSouth) + degreePart + "°" + minutePart + "'" + secondRounded + "\"" + dirStr;
        }
        return getMinusStr(isSouth) + degreePart + minutePart + secondRounded + dirStr;
    }

    /**
     * Delegates without the degree and minute symbols.
     */
    public static String toNmeaLng(double decimal, boolean withSign, boolean addHemisphereColon) {
        return toNmeaLng(decimal, withSign, addHemisphereColon, false);
    }

    /**
     * Formats decimal degrees as dddmm.mmmmmm. The whole degrees, held in lat, are padded to three
     * digits. The minutes, held in lon, are the fraction times 60 in Java's Double string form,
     * padded to two integer digits. The result is then cut, not rounded, to 12 characters, or 13
     * with the degree sign. Example: 11.5 gives "011" + "30.0" = "01130.0". A minus appears only
     * when withSign is set and the value is negative. The E or W letter follows the sign of the
     * input, with 0 counting as east.
     */
    public static String toNmeaLng(double decimal, boolean withSign, boolean addHemisphereColon, boolean addColonSymbol) {
        boolean isPositiv = (decimal >= 0.0);
        String sign = (isPositiv || !withSign) ? "" : "-";
        String hemisphereColon = "";
        if (addHemisphereColon) {
            hemisphereColon = "" + ((isPositiv) ? "E" : "W");
        }
        if (decimal < 0.0) {
            decimal *= -1;
        }
        int lat = (int)decimal;
        String latStr = fillZero("" + lat, 3);
        double lon = (decimal-lat) * 60;
        String lonStr = "" + lon;
        if (lon < 10) {
            lonStr = "0" + lonStr;
        }
        if (lonStr.indexOf(".") == -1) {
            lonStr = lonStr + ".00";
        }
        String nmea = latStr + lonStr;

        if (addColonSymbol) {
            nmea = latStr + "°" + lonStr;
            if (nmea.length() > 13) {
                nmea = nmea.substring(0, 13);
            }
        }
        else {
            if (nmea.length() > 12) {
                nmea = nmea.substring(0, 12);
            }
        }

        return sign + nmea + ((addColonSymbol) ? "'" : "") + hemisphereColon;
    }

    public static String toNmeaLat(double decimal, boolean withFirstSign, boolean addHemisphereColon) {
        return toNmeaLat(decimal, withFirstSign, addHemisphereColon, false);
    }

    /**
     * Same as toNmeaLng, but with two degree digits, a cut at 11 characters (12 with the degree
     * sign) and N or S as the hemisphere letter. Example: 48.5 gives "48" + "30.0" = "4830.0".
     */
    public static String toNmeaLat(double decimal, boolean withFirstSign, boolean addHemisphereColon, boolean addColonSymbol) {
        boolean isPositiv = (decimal >= 0.0);
        String sign = (isPositiv || !withFirstSign) ? "" : "-";
        String hemisphereColon = "";
        if (addHemisphereColon) {
            hemisphereColon = "" + ((isPositiv) ? "N" : "S");
        }
        if (decimal < 0.0) {
            decimal *= -1;
        }
        int lat = (int)decimal;
        String latStr = fillZero("" + lat, 2);
        double lon = (decimal-lat) * 60;
        String lonStr = "" + lon;
        if (lon < 10) {
            lonStr = "0" + lonStr;
        }
        if (lonStr.indexOf(".") == -1) {
            lonStr = lonStr + ".00";
        }
        String nmea = latStr + lonStr;

        if (addColonSymbol) {
            nmea = latStr + "°" + lonStr;
            if (nmea.length() > 12) {
                nmea = nmea.substring(0, 12);
            }
        }
        else {
            if (nmea.length() > 11) {
                nmea = nmea.substring(0, 11);
            }
        }

        return sign + nmea + ((addColonSymbol) ? "'" : "") + hemisphereColon;
    }

    /**
     * Left-pads with zeros up to length. Null counts as empty, and longer text comes back
     * unchanged.
     */
    private static String fillZero(String zahl, int length) {
        String ret = "";
        if (zahl == null) {
            zahl = "";
        }
        int fillLen = length-zahl.length();
        for (int i=0; i<fillLen; i++) {
            ret += "0";
        }
        return ret + zahl;
    }

    public static String toLatitudeNmea(double decimal, int precision) {
        return toLatitudeNmea(decimal, precision, false);
    }

    /**
     * The sign is dropped. With a precision above 0, the minutes are rounded first and a value of
     * 60 carries into the degrees. Example: 48.999999 at precision 3 has minutes 59.99994, which
     * round to 60.000, so the output is "4900.000". With precision 0 or less the minutes are
     * floored and no fraction is added, so 48.1173 gives "4807".
     */
    public static String toLatitudeNmea(double decimal, int precision, boolean addLatAndColonSymbol) {
        if (decimal < 0.0) {
            decimal *= -1;
        }
        int valFloor = toFloorInt(decimal);
        double minutes = (decimal-valFloor) * 60;
        if (precision > 0) {
            minutes = round(minutes, precision);
            if (minutes >= 60) {
                valFloor++;
                minutes -= 60;
            }
        }
        String degreeStr = addLeadingZeros(valFloor, 2);
        String minuteStr = addLeadingZeros(toFloorInt(minutes), 2) + toFractionString(minutes, precision);
        if (addLatAndColonSymbol) {
            return degreeStr + "°" + minuteStr + "'";
        }
        return degreeStr + minuteStr;
    }

    /**
     * Longitude version of toLatitudeNmea, with three degree digits and no symbol option. Example:
     * 11.5 at precision 2 gives "011", "30" and ".00", so "01130.00".
     */
    public static String toLongitudeNmea(double decimal, int precision) {
        if (decimal < 0.0) {
            decimal *= -1;
        }
        int valFloor = toFloorInt(decimal);
        double minutes = (decimal-valFloor) * 60;
        if (precision > 0) {
            minutes = round(minutes, precision);
            if (minutes >= 60) {
                valFloor++;
                minutes -= 60;
            }
        }
        String str = addLeadingZeros(valFloor, 3) + addLeadingZeros(toFloorInt(minutes), 2);
        str = str + toFractionString(minutes, precision);
        return str;
    }

    /**
     * Math.floor rounds toward negative infinity, so -0.5 gives -1 where a plain cast would give
     * 0.
     */
    public static int toFloorInt(double val) {
        return (int)Math.floor(val);
    }

    /**
     * Pads to at most three characters and throws for a length outside 0 to 3. Numbers already
     * that long come back as they are. Example: (7, 3) gives "007".
     */
    public static String addLeadingZeros(int val, int length) {
        if (length < 0 || length > 3) {
            throw new IllegalArgumentException("GpsData#addZeros length must be between 0 and 3");
        }
        String str = val + "";
        int addLen = length-str.length();
        if (addLen == 3) {
            return "000";
        }
        else if (addLen == 2) {
            return "00" + val;
        }
        else if (addLen == 1) {
            return "0" + val;
        }
        return str;
    }

    /**
     * Returns the fractional part of the minutes as a point and exactly precision digits, or ""
     * for a precision of 0 or less. The minutes are rounded before the floor is taken, matching
     * the integer minutes that callers compute from the same rounded value. Example: 7.0379 rounds
     * to 7.038, the fraction formats as "0.038", and dropping the leading zero leaves ".038".
     */
    public static String toFractionString(double minutes, int precision) {
        if (precision <= 0) {
            return "";
        }
        minutes = round(minutes, precision);
        String minuteFraction = roundStr(minutes - toFloorInt(minutes), precision);
        if (minuteFraction.startsWith("0")) {
            minuteFraction = minuteFraction.substring(1);
        }
        if (minuteFraction.startsWith(",")) {
            minuteFraction = "." + minuteFraction.substring(1);
        }
        // Keeps the point plus precision digits.
        if (minuteFraction.length() > precision+1) {
            minuteFraction = minuteFraction.substring(0, precision+1);
        }
        return minuteFraction;
    }

    /**
     * Synchronized because NumberFormat is not thread-safe and this call reconfigures the shared
     * instance. The output has exactly precision fraction digits, no grouping and a US decimal
     * point, so Double.parseDouble can read it back. NumberFormat rounds half-even by default, so
     * 2.0625 at precision 3 gives 2.062.
     */
    public static double round(double number, int precision) {
        synchronized (NUMBER_FORMAT_US) {
            NUMBER_FORMAT_US.setGroupingUsed(false);
            NUMBER_FORMAT_US.setMaximumFractionDigits(precision);
            NUMBER_FORMAT_US.setMinimumFractionDigits(precision);
            return Double.parseDouble(NUMBER_FORMAT_US.format(number));
        }
    }

    /**
     * A precision of 0 uses Math.round, which rounds half up, so 2.5 gives "3". Other precisions
     * go through round and print exactly that many digits, so 30.0 at precision 1 gives "30.0".
     */
    public static String roundStr(double number, int precision) {
        if (precision == 0) {
            return "" + Math.round(number);
        }
        else {
            return String.format(Locale.US, "%."+precision+"f", round(number, precision));
        }
    }

    /**
     * Spherical law of cosines. The arguments go straight into sin and cos, so they are read as
     * radians, and the central angle times erdRadius gives kilometres. Example: (0, 0) to (0,
     * π/180) gives about 111.19 km.
     */
    public static double getDistanceKmVincentyBUGGY(double lat, double lng, double lat1, double lng1){
        double b;
        double distance;
        b = Math.sin(lat) * Math.sin(lat1)+ Math.cos(lat) * Math.cos(lat1) * Math.cos(lng1 - lng);
        distance = Math.acos(b) * erdRadius;
        return distance;
    }
    
    /**
     * Distance along a meridian: both longitudes are set to 0 and the kilometres are turned into
     * metres, so one degree of latitude is about 111195 m.
     */
    public static double getDistanceMeterOfTwoLat(double lat, double lat1) {
        return getDistanceKmHaversine(lat, 0, lat1, 0) * 1000;
    }

    /**
     * Mean Earth radius in kilometres, shared by both kilometre distance formulas;
     * calculateSecondPoint uses its own value in metres.
     */
    private static final double erdRadius = 6371;

    /**
     * Haversine formula with inputs in degrees: a is the squared half-chord and c the central
     * angle in radians. Example: (0, 0) to (0, 1) gives a deltaLng of 0.017453 rad, a ≈ 7.615e-5
     * and c ≈ 0.017453, so about 111.19 km.
     */
    public static double getDistanceKmHaversine(double lat1, double lng1, double lat2, double lng2) {
        double deltaLng = toRad(lng2 - lng1);
        double deltaLat = toRad(lat2 - lat1);

        double a = Math.sin(deltaLat/2)
                * Math.sin(deltaLat/2)
                + Math.cos(toRad(lat1))
                * Math.cos(toRad(lat2))
                * Math.sin(deltaLng/2)
                * Math.sin(deltaLng/2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return erdRadius * c;
    }

    public static double getDistanceHaversineM(double lat1, double lng1, double lat2, double lng2) {
        return getDistanceKmHaversine(lat1, lng1, lat2, lng2) * 1000.;
    }

    /**
     * Kilometres times 100000 gives centimetres.
     */
    public static double getDistanceHaversineCM(double lat1, double lng1, double lat2, double lng2) {
        return getDistanceKmHaversine(lat1, lng1, lat2, lng2) * 100000.;
    }

    /**
     * Both coordinates supply latitude and longitude in degrees.
     */
    public static double getDistanceKmHaversine(Coordinate c1, Coordinate c2) {
        return getDistanceKmHaversine(c1.getLat(), c1.getLng(), c2.getLat(), c2.getLng());
    }

    /**
     * Initial great-circle bearing from the first point to the second in whole degrees, with 0
     * being north and 90 east. B1 and B2 hold the longitudes and L1 and L2 the latitudes, in
     * radians. atan2 yields -180 to 180, negative results are shifted into 0 to 360, and the cast
     * truncates, so 359.7 becomes 359. Example: (0, 0) to (0, 1) gives Y = sin(1°) > 0 and X = 0,
     * hence 90.
     */
    public static int getBearingDeg(double lat1, double lng1, double lat2, double lng2) {
        double B1 = lng1 * Math.PI / 180;
        double L1 = lat1 * Math.PI / 180;
        double B2 = lng2 * Math.PI / 180;
        double L2 = lat2 * Math.PI / 180;

        double Y = Math.sin(B2 - B1) * Math.cos(L2);
        double X = (Math.cos(L1) * Math.sin(L2)) - (Math.sin(L1) * Math.cos(L2) * Math.cos(B2 - B1));
        double bearing = Math.atan2(Y, X) * 180 / Math.PI;

        if(bearing < 0) {
            bearing += 360;
        }

        if (bearing > 360) {
            System.out.println("Too big degree " + bearing);
            bearing = 0;
        }

        return (int) bearing;
    }

    /**
     * Destination point on a sphere of radius 6371000 m, with the bearing in degrees clockwise
     * from north and the distance in metres. Example: bearing 0 and 111195 m from (0, 0) lands
     * near latitude 1, longitude 0. The result longitude is lng1 plus an offset and is not wrapped
     * into ±180. The Coordinate is built longitude first.
     */
    public static Coordinate calculateSecondPoint(Coordinate c1, double bearingDeg, double distanceM) {
        double lat1 = Math.toRadians(c1.getLat());
        double lng1 = Math.toRadians(c1.getLng());


        double R = 6371000.0;

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distanceM / R) +
                             Math.cos(lat1) * Math.sin(distanceM / R) * Math.cos(Math.toRadians(bearingDeg)));

        double lng2 = lng1 + Math.atan2(Math.sin(Math.toRadians(bearingDeg)) * Math.sin(distanceM / R) * Math.cos(lat1),
                                      Math.cos(distanceM / R) - Math.sin(lat1) * Math.sin(lat2));

        lat2 = Math.toDegrees(lat2);
        lng2 = Math.toDegrees(lng2);

        return new Coordinate(lng2, lat2);
    }

    /**
     * Converts radians to whole degrees, truncated and made non-negative: -1.0 rad gives -57.29,
     * which becomes -57 and then 57.
     */
    public static int toDeg(double rad) {
        int ret = (int)((rad * 180) / Math.PI);
        if (ret < 0) {
            ret *= -1;
        }
        return ret;
    }

    public static double toRad(double gradDec) {
        return (gradDec * Math.PI) / 180;
    }

}
