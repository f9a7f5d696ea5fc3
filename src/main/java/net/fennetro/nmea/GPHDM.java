package net.fennetro.nmea;

import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** $HCHDM Timestamp = Magnetic heading<br/>
 * $GPHDM,  30.45, M*25<br/>
 * Magnetic Bearing in Degree. Autopilots care most about this.<br/>
 * 
 * ($GPHDM) in geographic coordinate system (G)<br/>
 * ($HEHDM) in helmet coordinate system (H)<br/>
 * $GPHDM,xx.xx,M*HH<br/>
 * <cr><lf><br/>
 * xx.xx  value definition:<br/>
 *   course heading (compass)<br/>
 *   range  0,00 .. 359,99<br/>
 *   unit  degree<br/>
 * M      unit definition:<br/>
 *   M = magnetic north<br/>
 * HH     checksum:<br/>
 *   XOR of the characters following the $ up to (exclusive) *<br/>
 *   the two hex digits must always be transmitted<br/><br/>
 */
public class GPHDM extends GpsNmeaBase{

    private transient static Logger log = LoggerFactory.getLogger(GPHDM.class);

    private float magnetDeg;
    private boolean checksumValid;

    public static GPHDM parse(String sentence) {
        GPHDM gphdm = new GPHDM();
        // Trimming drops a trailing CR/LF so it does not end up in the checksum text after '*'.
        final String hchdmStr = sentence.trim();

        String[] arr = hchdmStr.split(",");
        if (arr.length<3) {
            log.error("Invalid $GPHDM has "+arr.length+" instead of 3 elements: "+hchdmStr);
        }

        int pos = 0;
        gphdm.setTalkerId(arr[pos++]); // $GP??, HC, HE
        // Only the first value field is read. The unit field "M" is not checked.
        gphdm.setMagnetDeg(FennetroConstants.toFloat(arr[pos++], 2));

        int starPos = hchdmStr.indexOf("*");
        if (starPos > 0) {

            // Everything after '*' is the reported checksum and must equal the computed one
            // exactly as text, e.g. "25".
            gphdm.checksum = hchdmStr.substring(starPos+1);
            gphdm.checksumValid = GpsData.calcChecksum(hchdmStr.substring(0, starPos)).equals(gphdm.getChecksum());
        }
        else {
            // No '*' means there is no checksum to test, so the sentence counts as valid and
            // getChecksum() stays null.
            gphdm.checksumValid = true;
        }

        return gphdm;
    }

    /**
     * Generate a NMEA sentence (HDM) with a default precision
     */
    public String toNmea() {
        // Two decimals for output, while toString() uses 8.
        return toNmea(2);
    }

    /**
     * Generate a NMEA sentence (HDM) with a precision for the degree.
     */
    public String toNmea(int degreeDecimals) {
        StringBuilder builder = new StringBuilder();
        
        // $GPHDM,
        builder.append("$GPHDM,");
        
        // 03.76,M*2A
        builder.append(getMagnetDeg(degreeDecimals));
        builder.append(",M");
        
        // The checksum covers "$GPHDM,<degrees>,M". '*' is added only for a non-empty result.
        String crc = GpsData.calcChecksum(builder.toString());
        if (crc.length() > 0) {
            builder.append("*");
            builder.append(crc);
        }
        
        return builder.toString();        
    }

    public float getMagnetDeg() {
        return magnetDeg;
    }
    
       
    /**
     * Get the heading and convert it to a string with a defined decimal places.
     */
    public String getMagnetDeg(int decimals) {
        return "" + FennetroConstants.round(magnetDeg, decimals);
    }

    public void setMagnetDeg(float deg) {
        magnetDeg = deg;
    }

    public void setMagnetDeg(String magnetdeg) {
        setMagnetDeg(FennetroConstants.toFloat(magnetdeg, -999.0F, 3));
    }

    /** 
     * Check if the checksum was valid on parsing the GPHDM.
     */
    public boolean isChecksumValid() {
        return checksumValid;
    }

    @Override
    public String toString() {
        return toNmea(8);
    }
}
