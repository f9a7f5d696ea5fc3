package net.fennetro.nmea;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssHelper;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the fields the NMEA sentences share: talker, UTC timestamp as ISO text, position in
 * decimal degrees, heights in meters and the checksum as parsed.
 */
public class GpsNmeaBase {

    private transient static Logger log = LoggerFactory.getLogger(GpsNmeaBase.class);

    protected String talkerId = null;

    protected String timestampISO;
    protected double lat = 0.0;
    protected double lon = 0.0;
    protected double hGeoidM = 0.0;
    protected double hGeoidUndulationM = 0.0;
    protected String checksum = null;

    public String getTimeNmea() {
        Calendar cal = IsoDateParser.getCalendar(timestampISO);
        String result = IsoDateParser.getIsoTimeStr(cal);
        // Colons are removed, e.g. 09:59:41.630 becomes 095941.630.
        return result.replaceAll(":", "");
    }
    
    /**
     * NMEA time without decimals. E.g. 103426, 095605
     */
    public String getTimeNmeaNoDecimal() {
        String result = getTimeNmea();
        int point = result.indexOf(".");
        if (point > 0) {
            result = result.substring(0, point);
        }
        return result;        
    }

    /**
     * GPGGA with a time precision.
     * @return String, time format is hhmmss.ddd; NMEA format HHMMSS.sss<br/>
     * The following field is the UTC time in the form HHMMSS.SS where HH is a the current hour,
     *  MM is the current minute, and SS.SS is a the number of seconds and hundredths of a second elapsed,
     *  this would indicate that the current time is 11:52:47.58, and 58 is seconds past the minute.
     */
    public String getTimeNmea(int hundredthOfSecondsDecimals) {
        if (hundredthOfSecondsDecimals < 1) {
            return getTimeNmeaNoDecimal();
        }
        String result = getTimeNmea();
        // 085505.2
        int point = result.indexOf(".");
        // A time without a fraction gets ".0", whatever number of decimals was asked for.
        if (point < 0) {
            return result + ".0";
        }
        else if (point > 0) {
            // Extra digits are cut, not rounded: "085505.230" with 2 decimals gives sub = 10 - 6 -
            // 1 - 2 = 1 and "085505.23". Fewer digits than asked are not padded.
            int sub = result.length() - point - 1 - hundredthOfSecondsDecimals;
            if (sub > 0) {
                return result.substring(0, result.length() - sub);
            }
        }
        return result;
    }

    public void setLatitudeNMEA(String nmeaLat, String latDirStr) {
        // A missing direction counts as north.
        char latDir = 'N';
        if (latDirStr != null && latDirStr.length() != 0) {
            latDir = latDirStr.charAt(0);
        }
        setLat(GnssHelper.toLatDecimalFromNmea(nmeaLat, latDir));
    }

    public void setLongitudeNMEA(String nmeaLon, String lonDirStr) {
        // A missing direction counts as east.
        char lonDir = 'E';
        if (lonDirStr != null && lonDirStr.length() != 0) {
            lonDir = lonDirStr.charAt(0);
        }
        setLongitudeNMEA(nmeaLon, lonDir);
    }
    
    public void setLongitudeNMEA(String nmeaLon, char lonDir) {
        setLon(GnssHelper.toLonDecimalFromNmea(nmeaLon, lonDir));
    }

    /**
     * Build the timestamp from NMEA date and time, e.g. 230320, 225444
     * 
     * @param nmeaDate    e.g. 230320 (ddMMyy), date is always UTC; null uses the current date
     * @param nmeaTime    e.g. 225444.00 (hhmmss.sss)
     */
    public void setTimestampMillisFromNMEA(String nmeaDate, String nmeaTime) {

        // GMT keeps the hours as UTC. Fields not found in the input keep the current clock value,
        // including the milliseconds when the time has no fraction.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        try {
            if (nmeaDate != null) {
                nmeaDate = nmeaDate.trim();
                if (nmeaDate.length() > 5) { // Set the date
                    // ddMMyy, E.g. 230320
                    int year = Integer.parseInt(nmeaDate.substring(4, 6));
                    // Two-digit years map to 2000-2099, e.g. 230320 is 23 March 2020.
                    calendar.set(Calendar.YEAR, year+2000);
                    int month = Integer.parseInt(nmeaDate.substring(2, 4));
                    // Calendar months are zero-based
                    calendar.set(Calendar.MONTH, month-1);
                    int day = Integer.parseInt(nmeaDate.substring(0, 2));
                    calendar.set(Calendar.DATE, day);
                }
            }
            else {
                calendar.setTime(new Date());
            }

            if (nmeaTime != null) {
                nmeaTime = nmeaTime.trim();
                // A time shorter than six characters leaves the clock fields untouched.
                if (nmeaTime.length() > 5) { // Set the time
                    // hhmmss
                    int hour = Integer.parseInt(nmeaTime.substring(0, 2));
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    int minute = Integer.parseInt(nmeaTime.substring(2, 4));
                    calendar.set(Calendar.MINUTE, minute);
                    int second = Integer.parseInt(nmeaTime.substring(4, 6));
                    calendar.set(Calendar.SECOND, second);

                    // dotPos is the position of the decimal point. When it is 0 or missing,
                    // no milliseconds are set.
                    int dotPos = nmeaTime.indexOf('.');
                    if (dotPos > 0) {
                        String milliStr = nmeaTime.substring(dotPos + 1);
                        if (milliStr.length() > 0) {
                            // Pad the fraction to milliseconds, e.g. 2 -> 200, 20 -> 200
                            if (milliStr.length() == 2) { // 76.
                                milliStr += "0";
                            }
                            else if (milliStr.length() == 1) { // 7.
                                milliStr += "00";
                            }
                            int milli = Integer.parseInt(milliStr);
                            calendar.set(Calendar.MILLISECOND, milli);
                        }
                    }
                }
            }
            timestampISO = toTimestampUTCIsoStrT(calendar);
        } catch (Throwable e) {
            // Any failure, including a non-numeric field, surfaces as FennetroRtException with
            // RESOURCE_PARSE_ERROR.
            throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR, "Could not parse date '" + nmeaDate + "' or time '"
                    + nmeaTime + "'");
        }

    }

    /** 
     * Return the datetime in ISO format: yyyy-MM-ddTHH:mm:ss.sssZ  
     * @return UTC timestamp based on Calendar, or the current UTC timestamp if the calendar is null
     */
    public static String toTimestampUTCIsoStrT(Calendar cal) {
        if (cal == null) {
            return IsoDateParser.getCurrentUTCTimestampT();
        }

        return IsoDateParser.getTimestampUTCIsoStrT(cal.getTimeInMillis());
    }

    /**
     * GPGGA height of geoid above WGS84 ellipsoid.
     * A missing unit is taken as "M"; other units are logged as error.
     */
    public void setHeightGeoid(String heightStr, String unit) {
        // Unlike the undulation setter, no unit is converted here: a value with a non-M unit is
        // stored as given.
        if (unit != null && unit.length() > 0 && !unit.equals("M")) {
            log.error("GpsData Missing conversion for altitude " + heightStr + " with unit " + unit + " to meter");
        }

        hGeoidM = FennetroConstants.toDouble(heightStr, 3);
    }

    public void setHeightGeoidM(double heightGeoidM) {
        this.hGeoidM = heightGeoidM;
    }

    public void setHeightGeoidUndulation(double heightGeoidUndulationM) {
        this.hGeoidUndulationM = heightGeoidUndulationM;
    }

    public double getHeightEllipsoid() {
        // Ellipsoid height = height above geoid + geoidal separation, e.g. 545.4 + 46.9 = 592.3 m.
        return hGeoidM + hGeoidUndulationM;
    }

    public String getTimestampISO() {
        return timestampISO;
    }

    public double getLat() {
        return lat;
    }

    public char getLatDirection() {
        // Exactly 0.0 counts as south.
        if (lat > 0.0) {
            return 'N';
        }
        return 'S';
    }

    public String getLatNmea(int decimals) {
        return GnssHelper.toLatitudeNmea(lat, decimals);
    }

    public double getLon() {
        return lon;
    }

    public String getLonNmea(int decimals) {
        return GnssHelper.toLongitudeNmea(lon, decimals);
    }

    /**
     * Check the XOR checksum of a NMEA sentence.
     * @param startWithDollar result to return if the sentence has no '*'
     */
    public static boolean checkCrc(byte[] bytes, boolean startWithDollar) {
        // Fewer than four bytes cannot hold both content and a checksum, so the input is rejected.
        if (bytes == null || bytes.length < 4) { // $GP
            return false;
        }
        int checksum = 0;
        int i = 0;
        // The leading '$' is not part of the XOR.
        if (bytes[i] == '$') {
            i++;
        }
        for (; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '*') {
                break;
            }
            // Masking keeps bytes 128-255 positive, so the XOR stays within 0..255.
            checksum = checksum ^ (b & 0xFF);
        }
        // No '*' was found, so there is nothing to compare and the caller's flag is returned.
        if (i == bytes.length) {
            return startWithDollar;
        }
        // Steps past '*' only when at least two bytes follow it.
        if (i < bytes.length - 2 && bytes[i] == '*') {
            i++;
        }
        if (i + 2 > bytes.length) {
            return false;
        }
        try {
            // Only the two hex digits after '*' are read, so a trailing CR/LF is ignored.
            String crcHexStr = new String(bytes, i, 2); // "FE"
            int crcReal = Integer.parseInt(crcHexStr, 16) & 0xFF;
            return checksum == crcReal;
        } catch (NumberFormatException e) {
            // not a hex checksum
        }

        return false;
    }

    public char getLonDirection() {
        // Exactly 0.0 counts as west.
        if (lon > 0.0) {
            return 'E';
        }
        return 'W';
    }

    public double getHeightGeoidM() {
        return hGeoidM;
    }

    /** 
     * get the geoidal separation: Height of geoid above WGS84 ellipsoid in meter
     */
    public double getHeightGeoidUndulationM() {
        return hGeoidUndulationM;
    }

    /**
     * Hex string with 2 chars E.g. FE
     */
    public String getChecksum() {
        return checksum;
    }

    public String getTalkerId() {
        return talkerId;
    }

    public double gethGeoidM() {
        return hGeoidM;
    }

    public void sethGeoidM(double hGeoidM) {
        this.hGeoidM = hGeoidM;
    }

    public double gethGeoidUndulationM() {
        return hGeoidUndulationM;
    }

    public void sethGeoidUndulationM(double hGeoidUndulationM) {
        this.hGeoidUndulationM = hGeoidUndulationM;
    }


    public void setTalkerId(String talkerId) {
        this.talkerId = talkerId;
    }


    public void setTimestampISO(String timestampISO) {
        this.timestampISO = timestampISO;
    }

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
