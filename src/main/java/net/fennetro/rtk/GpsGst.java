/*
 * Parses an NMEA GST sentence of exactly nine comma-separated fields and derives horizontal and
 * vertical accuracy from its standard deviations. parseNmea reads the range RMS and the latitude,
 * longitude and altitude deviations. It then verifies the '*' checksum and rejects huge latitude
 * values. getHaccM and getVaccM combine the parsed deviations.
 */
package net.fennetro.rtk;

import net.fennetro.util.FennetroConstants;

/**
 * Parsed NMEA GST sentence (pseudorange error statistics)
 */
public class GpsGst {
    private String time;
	private float rangeRmsM; // Range RMS
	
	private float stdMajorM; // Std dev of semi-major axis
	private float stdMinoM; // Std dev of semi-minor axis
	private float orientDeg; // Orientation of semi-major axis
	
	private float stdLatM;
	private float stdLongM;
	private float stdAltM;
	
	private boolean valid;
	private int checksum;

	private GpsGst() {
		super();
	}
	
	public static GpsGst parseNmea(String nmeaGst) {
		GpsGst result = new GpsGst();
		if (nmeaGst == null || nmeaGst.length() == 0) {
			return result;
		}
		nmeaGst = nmeaGst.trim();
		String[] fields = nmeaGst.split(",");
		// Only exactly nine fields are accepted: index 2 is range RMS, indexes 6 to 8 are the
		// latitude, longitude and altitude deviations, and the checksum is attached to the last
		// one.
		if (fields.length != 9) {
			return result;
		}
		result.rangeRmsM = FennetroConstants.toFloat(fields[2], 3);
		result.stdLatM = FennetroConstants.toFloat(fields[6], 3);
		result.stdLongM = FennetroConstants.toFloat(fields[7], 3);
		
		result.valid = true;
		String stdAltField = fields[8];
		int checksumPos = stdAltField.indexOf("*");
		if (checksumPos >= 0) {
            String checksumStr = stdAltField.substring(checksumPos + 1);
            try {
                result.checksum = Integer.parseInt(checksumStr, 16);
                int calculatedChecksum = checksum(nmeaGst);
                result.valid = (result.checksum == calculatedChecksum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Strips "*hh" so only the number reaches toFloat.
            stdAltField = stdAltField.substring(0, checksumPos);
		}
        result.stdAltM = FennetroConstants.toFloat(stdAltField, 3);
        // Runs after the checksum test, so a latitude deviation that rounds to 3750000 or more
        // clears valid even when the checksum matched.
        if (Math.round(result.stdLatM) >= INVALID_NUMBER) {
        	result.valid = false;
        }
		return result;
	}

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
    
    public int getChecksum() {
        return checksum;
    }

	public float getStdLatM() {
		return stdLatM;
	}

	/**
	 * Zero or negative counts as absent, the same rule used for longitude and altitude.
	 */
	public boolean hasStdLatM() {
		return stdLatM > 0.0001;
	}
	
	public float getStdLongM() {
		return stdLongM;
	}

	public boolean hasStdLongM() {
		return stdLongM > 0.0001;
	}
	

	public float getStdAltM() {
		return stdAltM;
	}

	public boolean hasStdAltM() {
		return stdAltM > 0.0001;
	}
	
	
	public float getVaccM() {
		return getStdAltM();
	}

	/**
	 * Averages the two deviations when both are present, e.g. 0.02 and 0.04 give 0.03. With one
	 * missing it returns the other, and with both missing it returns 0.
	 */
	public float getHaccM() {
		if (hasStdLatM() && hasStdLongM()) {
			return (float)((getStdLatM() + getStdLongM()) / 2.0);
		}
		if (hasStdLatM()) {
			return getStdLatM();
		}
		if (hasStdLongM()) {
			return getStdLongM();
		}
		return 0;
	}
	
    public String toString() {
    	return "valid=" + valid + ",hacc=" + getHaccM();
    }
    
    /** Latitude std deviation (meters) at or above this value marks the sentence invalid */
    public static final int INVALID_NUMBER = 3750000;
}
