package net.fennetro.nmea;

import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Global Positioning System Fix Data (GGA)<br/><br/>
 * 
 *                                                  8    9    10  11   12  13   14 <br/>
 * E.g. $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47<br/>
 *  UTC Time                                             <br/>
 *  |       Latitude          Longitude                       <br/>
 *  |       |         N/S     |         E/W  1:Lonly GPS fix; 2: Differential GPS <br/>
 *  |       |         |       |         |    3,4,5..         <br/>
 *  |       |         |       |         |    SatellitenUsed  <br/>
 *  |       |         |       |         |    | Horizontal dilution  <br/>
 *  |       |         |       |         |    | |   Altitude  <br/>
 *  |       |         |       |         |    | |   | M Height of geoid (mean sea level) above WGS84 ellipsoid  <br/>
 *  |       |         |       |         |    | |   | | geoidal separation  <br/>
 *  |       |         |       |         |    | |   | | |   M  Age of differential corrections <br/>
 *  |       |         |       |         |    | |   | | |   | | Diff. ref. station ID  <br/>
 * $|GPGGA,hhmmss.ss,llll.ll,a,yyyyy.yy,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx*hh<br/>
 * 1    = UTC of Position<br/>
 * 2    = Latitude<br/>
 * 3    = N or S<br/>
 * 4    = Longitude<br/>
 * 5    = E or W<br/>
 * 6    = GPS quality indicator (0=invalid; 1=GPS fix; 2=Diff. GPS fix; 6=Estimated)<br/>
 * 7    = Number of satellites in use [not those in view]<br/>
 * 8    = Horizontal dilution of position<br/>
 * 9    = Antenna altitude above/below mean sea level (geoid)<br/>
 * 10   = Meters  (Antenna height unit)<br/>
 * 11   = Geoidal separation (Diff. between WGS-84 earth ellipsoid and mean sea level.  -=geoid is below WGS-84 ellipsoid)<br/>
 * 12   = Meters  (Units of geoidal separation)<br/>
 * 13   = Age in seconds since last update from diff. reference station<br/>
 * 14   = Diff. reference station ID#                                   <br/>
 * 15   = Checksum<br/><br/>
 * 
 * Example: $GPGGA<br/>
 * $GPGGA,123426.262,4611.3267,N,01543.8895,E,1,8,1.05,218.5,M,46.9,M,,*55<br/>
 * $GPGGA,123428.262,4611.3269,N,01543.8897,E,1,8,1.34,218.4,M,47.0,M,,*5F<br/>
 * $GPGGA,123428.946,,,,,0,,,M,,M,,*7C                                <br/>
 *
 */
public class GPGGA extends GpsNmeaBase{

    private transient static Logger log = LoggerFactory.getLogger(GPGGA.class);

    private int quality = 0;
    private int satInUse = 0;
    private float hdop = 0;
    private String timeSinceLastUpdate = null;
    private String refStationId = null;
    private boolean checksumValid;

    /**
     * Parses one GGA sentence field by field in the order of the table above. The talker field is
     * stored as it stands, e.g. "$GPGGA". A sentence with fewer than 15 fields is logged and
     * parsing still goes on.
     */
    public static GPGGA parse(String sentence) {
        GPGGA gpgga = new GPGGA();

        String gpggaStr = sentence;

        // The -1 limit keeps trailing empty fields, so a sentence without a checksum gives as many
        // elements as it has fields.
        String[] arr = gpggaStr.split(",", -1);
        if (arr.length<15) {
            log.error("Invalid $GPGGA has "+arr.length+" instead of 15 elements: "+gpggaStr);
        }

        int pos = 0;
        gpgga.setTalkerId(arr[pos++]);

        // A null date makes the timestamp take the current UTC date. Only the time of day comes
        // from the sentence.
        gpgga.setTimestampMillisFromNMEA(null, arr[pos++]);
        gpgga.setLatitudeNMEA(arr[pos++], arr[pos++] );  // Latitude
        gpgga.setLongitudeNMEA(arr[pos++], arr[pos++]); // Longitude

        // getQuality  SatelliteQuality
        // 0 = Invalid
        // 1 = GPS signal
        // 2 = DGPS signal (Differential)
        // 4 and 5 = RTK signals (in vector mode 4+5 will disable the baseline)

        // E.g. $GPGGA,,,,,,0,,,,,,,,*66
        String dataStr = arr[pos++];
        // the last field read, may contain the checksum
        String unit = dataStr;
        // When the sentence ends after the quality field, that field is the last one and may carry
        // "*hh". It is then handled below as unit.
        if (pos < arr.length) {
            gpgga.setQuality(FennetroConstants.toInteger(dataStr, 0));
            gpgga.setSatInUse(FennetroConstants.toInteger(arr[pos++], 0));
            gpgga.setHdop(FennetroConstants.toFloat(arr[pos++], 2));
            gpgga.setHeightGeoid(arr[pos++], arr[pos++]);
            gpgga.setHeightGeoidUndulation(arr[pos++], arr[pos++]);
            gpgga.setTimeSinceLastUpdate(arr[pos++]);    
            // The field after the age is either the station id, possibly with "*hh" attached, or
            // the bare "*hh" when the id is empty.
            String refStationIdOrChecksum = pos < arr.length ? arr[pos] : "";
            if (!refStationIdOrChecksum.startsWith("*")) {
                gpgga.setRefStationId(refStationIdOrChecksum);
                pos++;
            }
            // unit now holds the station id or "", so the checksum search below always works on a
            // non-null string.
            unit = gpgga.getRefStationIdStr();
            if (unit == null) {
                unit = "";
            }
        }
        if (unit.indexOf('*') != -1) {  // contains checksum instead of RefStationId
            int star = unit.indexOf('*');
            // E.g. "0123*5F" gives checksum "5F" and station id "0123".
            gpgga.checksum = unit.substring(star+1);
            gpgga.setRefStationId(unit.substring(0, star));
        }
        else {
            // pos points at the field after the station id, or at the "*hh" field when no id was
            // set.
            gpgga.checksum = pos < arr.length ? arr[pos] : null;
        }
        // Keeps getChecksum() as bare hex digits, e.g. "*55" becomes "55".
        if (gpgga.getChecksum() != null && gpgga.getChecksum().startsWith("*")) {
            gpgga.checksum = gpgga.getChecksum().substring(1);
        }

        int starPos = gpggaStr.indexOf("*");
        // A sentence without '*' counts as valid. Otherwise the checksum is computed over
        // everything before '*'.
        gpgga.checksumValid = true;
        if (starPos > 0) {
            gpgga.checksumValid = GpsData.calcChecksum(gpggaStr.substring(0, starPos)).equals(gpgga.getChecksum());
        }

        return gpgga;
    }
    
    /**
     * Generate a NMEA sentence (GGA)
     */
    public String toNmea() {
        // Eight lat/lon decimals and no fraction of a second.
        return toNmea(8, 0);
    }

    /**
     * Generate a NMEA sentence (GGA) with a lat/lon precision.
     */
    public String toNmea(int latlonDecimals) {
        return toNmea(latlonDecimals, 0);
    }
    
    /**
     * Generate a NMEA sentence (GGA) with a lat/lon precision and time precision for seconds
     */
    public String toNmea(int latlonDecimals, int timeDecimals) {
        StringBuilder builder = new StringBuilder();
        
        // $GPGGA,
        builder.append("$GPGGA,");
        
        // 09:59:41.630Z
        // 1    = UTC of Position
        builder.append(getTimeNmea(timeDecimals));
        builder.append(",");
        
        // 5015.4348
        // 2 = Latitude
        builder.append(getLatNmea(latlonDecimals));
        builder.append(",");
        
        // N
        // 3 = N or S
        builder.append(getLatDirection());
        builder.append(",");
        
        // 00815.1866
        // 4 = Longitude
        builder.append(getLonNmea(latlonDecimals));
        builder.append(",");
        
        // E
        // 5 = E or W
        builder.append(getLonDirection());
        builder.append(",");
        
        // 1,
        // quality
        // 6 = GPS quality indicator (Fix: 0=invalid, 1=GPS, 2=Diff. GPS, 6=Estimated)
        builder.append(getQuality());
        builder.append(",");

        // 04,
        // 7 = Number of satellites in use
        builder.append(getSatInUse());
        builder.append(",");

        builder.append(getHdop());
        builder.append(",");

        builder.append(getHeightGeoidM());
        builder.append(",M,");
        builder.append(getHeightGeoidUndulationM());
        builder.append(",M,");

        builder.append(getTimeSinceLastUpdate() == null ? "" : getTimeSinceLastUpdate());
        builder.append(",");
        builder.append(getRefStationIdStr() == null ? "" : getRefStationIdStr());

        // The checksum covers everything built so far. '*' is written only when a checksum came
        // back.
        String crc = GpsData.calcChecksum(builder.toString());
        if (crc.length() > 0) {
            builder.append("*");
            builder.append(crc);
        }
        
        return builder.toString();        
    }


    /**
     * Accepts mm, cm and dm in any letter case. Any other unit, including "M", is taken as meters.
     * E.g. "4690" with "cm" gives 46.9 m.
     */
    public void setHeightGeoidUndulation(String value, String unit) {
        double factor = 1.0;
        if (unit.equalsIgnoreCase("mm")) {
            factor = 0.001;
        }
        else if (unit.equalsIgnoreCase("cm")) {
            factor = 0.01;
        }
        else if (unit.equalsIgnoreCase("dm")) {
            factor = 0.1;
        }
        setHeightGeoidUndulation(FennetroConstants.toDouble(value, 0.0)*factor );
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getSatInUse() {
        return satInUse;
    }

    public void setSatInUse(int satInUse) {
        this.satInUse = satInUse;
    }

    public float getHdop() {
        return hdop;
    }

    public void setHdop(float hdop) {
        this.hdop = hdop;
    }

    public String getTimeSinceLastUpdate() {
        return timeSinceLastUpdate;
    }

    public void setTimeSinceLastUpdate(String timeSinceLastUpdate) {
        this.timeSinceLastUpdate = timeSinceLastUpdate;
    }

    /**
     * Parses the stored text. getRefStationIdStr() keeps the id as received.
     */
    public int getRefStationId() {
        return FennetroConstants.toInteger(refStationId);
    }

    public String getRefStationIdStr() {
        return refStationId;
    }
    
    public void setRefStationId(String refStationId) {
        this.refStationId = refStationId;
    }


    public void setRefStationId(int refStationId) {
        this.refStationId = "" + refStationId;
    }

    /** 
     * Check if the checksum was valid on parsing the GPGGA.
     */
    public boolean isChecksumValid() {
        return checksumValid;
    }

    @Override
    public String toString() {
        // Uses the same defaults as toNmea(): 8 lat/lon decimals, whole seconds.
        return toNmea(8);
    }
}
