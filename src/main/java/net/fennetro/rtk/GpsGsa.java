/*
 * Parses an NMEA GSA sentence into its dilution-of-precision values PDOP, HDOP and VDOP, and tests
 * it against its own checksum. parseNmea splits the trimmed sentence on commas and reads the three
 * values from the last fields. It then compares the hex suffix after '*' with the XOR that
 * checksum computes.
 */
package net.fennetro.rtk;

import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsGsa {
	private float pdop;
	private float hdop;
	private float vdop;
	
	private boolean valid;
	private int checksum;

	private static Logger log = LoggerFactory.getLogger("GpsGsa");
	
	private GpsGsa() {
		super();
	}
	
	public static GpsGsa parseNmea(String nmeaGsa) {
		GpsGsa result = new GpsGsa();
		if (nmeaGsa == null || nmeaGsa.length() == 0) {
			return result;
		}
		nmeaGsa = nmeaGsa.trim();
		String[] fields = nmeaGsa.split(",");
		// PDOP, HDOP and VDOP sit at indexes 15 to 17, after the talker field, two mode fields and
		// twelve satellite slots, so shorter input returns an object with valid false and zero
		// values.
		if (fields.length < 18) {
			return result;
		}
		result.pdop = FennetroConstants.toFloat(fields[15], 3, nmeaGsa);
		result.hdop = FennetroConstants.toFloat(fields[16], 3, nmeaGsa);
		// Set before the checksum test, so a sentence without '*' or with an unparsable hex suffix
		// stays valid.
		result.valid = true;
		
		String vdopField = fields[17];
		int checksumPos = vdopField.indexOf("*");
		if (checksumPos >= 0) {
            String checksumStr = vdopField.substring(checksumPos + 1);
            try {
                result.checksum = Integer.parseInt(checksumStr, 16);
                int calculatedChecksum = checksum(nmeaGsa);
                result.valid = (result.checksum == calculatedChecksum);
            } catch (NumberFormatException e) {
            	log.warn("Invalid checksumStr=" + checksumStr + " from: " + nmeaGsa);
            }
            vdopField = vdopField.substring(0, checksumPos);
		}
		result.vdop = FennetroConstants.toFloat(vdopField, 3, nmeaGsa);
		return result;
	}

    /**
     * XORs every character up to the first '*' and skips '$'; e.g. for "$AB*03", 'A' (0x41) XOR
     * 'B' (0x42) gives 0x03, which matches the suffix.
     */
    private static int checksum(String nmeaSentence) {
        if (nmeaSentence == null || nmeaSentence.length() == 0) {
            return -1;
        }
        char[] chars = nmeaSentence.toCharArray();
        int result = 0;
        for (char nmeaChar : chars) {
            if (nmeaChar == '$') {
                continue;
            }
            if (nmeaChar == '*') {
                break;
            }
            result = result ^ nmeaChar; // XOR char values at JAVA
        }
        return result;
    }

    public boolean isValid() {
        return valid;
    }
    
	public float getPdop() {
		return pdop;
	}

	public float getHdop() {
		return hdop;
	}

	public float getVdop() {
		return vdop;
	}

	public int getChecksum() {
        return checksum;
    }
	
	public String toString() {
		return "valid=" + valid + ",hdop=" + hdop;
	}
}
