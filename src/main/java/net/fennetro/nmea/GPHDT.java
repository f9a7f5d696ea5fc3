package net.fennetro.nmea;

import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** $GPHDT = True heading
 * $GPHDT,30.45,T*25
 * Heading in Degree True. Autopilots care most about this.
 */
public class GPHDT extends GpsNmeaBase{

    private transient static Logger log = LoggerFactory.getLogger(GPHDT.class);

    /**
     * Holds the heading of this sentence, which toNmea writes with unit T.
     */
    private float magnetDeg;
    private boolean checksumValid;

    public static GPHDT parse(String sentence) {
        GPHDT gphdt = new GPHDT();
        // Trimmed so a line ending does not become part of the checksum after '*'.
        final String hchdmStr = sentence.trim();

        String[] arr = hchdmStr.split(",");
        if (arr.length<3) {
            log.error("Invalid $GPHDT has "+arr.length+" instead of 3 elements: "+hchdmStr);
        }

        int pos = 0;
        gphdt.setTalkerId(arr[pos++]);
        gphdt.setMagnetDeg(FennetroConstants.toFloat(arr[pos++], 2));

        int starPos = hchdmStr.indexOf("*");
        if (starPos > 0) {
            // The reported checksum is all text after '*'. It is compared as a string with the
            // computed one.
            gphdt.checksum = hchdmStr.substring(starPos+1);
            gphdt.checksumValid = GpsData.calcChecksum(hchdmStr.substring(0, starPos)).equals(gphdt.getChecksum());
        }
        else {
            // Without '*' the sentence counts as valid and no checksum is stored.
            gphdt.checksumValid = true;
        }

        return gphdt;
    }
    
    /**
     * Generate a NMEA sentence (HDT) with a default precision
     */
    public String toNmea() {
        return toNmea(2);
    }

    /**
     * Generate a NMEA sentence (HDT) with a precision for the degree.
     */
    public String toNmea(int degreeDecimals) {
        StringBuilder builder = new StringBuilder();
        
        // $GPHDT,
        builder.append("$GPHDT,");
        
        // 03.76,T*2A
        builder.append(getMagnetDeg(degreeDecimals));
        builder.append(",T");
        
        // The checksum covers "$GPHDT,<degrees>,T". '*' is appended only for a non-empty result.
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
     * Check if the checksum was valid on parsing the GPHDT.
     */
    public boolean isChecksumValid() {
        return checksumValid;
    }

    @Override
    public String toString() {
        // Uses 8 decimals, unlike the 2 of toNmea().
        return toNmea(8);        
    }
}
