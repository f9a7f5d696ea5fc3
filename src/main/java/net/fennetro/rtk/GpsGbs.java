package net.fennetro.rtk;

import net.fennetro.util.FennetroConstants;

/**
 * Parsed NMEA GBS sentence. For null or empty input, or fewer than 9 comma fields, every value
 * stays zero and valid stays false.
 */
public class GpsGbs {
	
    private String time;
	private float latM;
	private float lonM;
	private float hM;
	private int satIdFailed;
	private float pMissed;
	private float biasM;
	private float biasS;
	
	private boolean valid;
	private int checksum;

	
	private GpsGbs() {
		super();
	}
	
	public static GpsGbs parseNmea(String nmeaGbs) {
		GpsGbs result = new GpsGbs();
		if (nmeaGbs == null || nmeaGbs.length() == 0) {
			return result;
		}
		nmeaGbs = nmeaGbs.trim();
		String[] fields = nmeaGbs.split(",");
		// Index 0 is the sentence id, and fields 1 to 8 must all be present.
		if (fields.length < 9) {
			return result;
		}
		result.time = fields[1];
		result.latM = FennetroConstants.toFloat(fields[2], 4);
		result.lonM = FennetroConstants.toFloat(fields[3], 4);
		result.hM = FennetroConstants.toFloat(fields[4], 4);
		result.satIdFailed = FennetroConstants.toInteger(fields[5]);
		result.pMissed = FennetroConstants.toFloat(fields[6], 4);
		result.biasM = FennetroConstants.toFloat(fields[7], 4);
		
		String biasSField = fields[8];
		// In a 9-field sentence the checksum is attached to the last value, as in "0.76*74". The
		// part after '*' is hexadecimal.
		int checksumPos = biasSField.indexOf("*");
		if (checksumPos >= 0) {
            String checksumStr = biasSField.substring(checksumPos + 1);
            try {
                // Parsed as hex: "74" gives 116. If the suffix is not hex, checksum stays 0 and
                // valid stays false.
                result.checksum = Integer.parseInt(checksumStr, 16);
                // The checksum is computed over the whole trimmed sentence. The helper skips '$'
                // and stops at '*'.
                int calculatedChecksum = checksum(nmeaGbs);
                result.valid = (result.checksum == calculatedChecksum);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
			// Strip "*hh" so only the number is parsed into biasS.
			biasSField = biasSField.substring(0, checksumPos);
		} else {
			result.biasS = FennetroConstants.toFloat(biasSField, 4);
			// further fields may follow, the checksum is then in field 9 or 10
			String checksumField = (fields.length > 9) ? fields[9] : "";
			if (checksumField.indexOf("*") == -1 && fields.length > 10) {
				checksumField = fields[10];
			}
			int checksumFieldPos = checksumField.indexOf("*");
			if (checksumFieldPos >= 0) {
				String checksumStr = checksumField.substring(checksumFieldPos + 1);
				try {
					result.checksum = Integer.parseInt(checksumStr, 16);
					int calculatedChecksum = checksum(nmeaGbs);
					result.valid = (result.checksum == calculatedChecksum);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		result.biasS = FennetroConstants.toFloat(biasSField, 4);
		// Runs after the checksum test. A sentence with zero latitude error and no failed
		// satellite ID is invalid even when its checksum matches.
		if (result.latM == 0.0f && result.satIdFailed == 0) {
            result.valid = false;
        }
		
		return result;
	}

    /**
     * XOR of every character except '$', up to the first '*'. For example, "$AB*03" gives 0x41 ^
     * 0x42 = 0x03. Returns -1 for null or empty input, which parseNmea never passes.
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
    
    public int getChecksum() {
        return checksum;
    }
    
    @Override
    public String toString() {
    	return "valid=" + valid + ",latErrorM=" + getLatM() + ",lonErrorM=" + getLonM();
    }
    
    /*
    $GPGBS
	                Defined in the GBS NMEA 0183 sentence:

	                Lists the expected error for a satellite for GPS aided RAIM.
	                where the ErrorLatitude, ErrorLongitude and ErrorAltitude fields are predictions of the 95% confidence bounds for the Latitude, Longitude and Altitude fields in the most recently output HDT/HDM/GGA/GLL/GNS sentence. The Latitude, Longitude and Altitude fields in the GBS sentence are output for use as a less noisy alternative to the Latitude, Longitude and Altitude stated in the HDT/HDM/GGA/GLL/GNS sentence.
	                $--GBS,hhmmss.ss,,,x.x,x.x,x.x,,,,*hh
	                eg.

	                $GBGBS,034713.00,,,0.22,1.20,0.76,,,,*74

	                            Field Definition

	                            hhmmss.ss	Time for which this sentence is valid.

						
	                            x.x	Expected error in latitude. Error is expressed in meters
	                            according to the datum used in the positioning. An increase in error
	                            is expected during periods of SPS Handheld unavailability. Note the
	                            small probability that a large bias error may be undetected by the
	                            RAIM algorithm. See Integrity Channel Message Types 5, 6, 7, 36, 37.

						
	                            x.x	Expected error in longitude. Error is expressed in meters
	                            according to the datum used in the positioning. An increase in error
	                            is expected during periods of SPS Handheld unavailability. Note the
	                            small probability that a large bias error may be undetected by the
	                            RAIM algorithm. See Integrity Channel Message Types 5, 6, 7, 36, 37.

						
	                            x.x	Expected error in altitude. Error is expressed in meters
	                            according to the datum used in the positioning. An increase in error
	                            is expected during periods of SPS Handheld unavailability. Note the
	                            small probability that a large bias error may be undetected by the
	                            RAIM algorithm. See Integrity Channel Message Types 5, 6, 7, 36, 37.

						
	                            xx	ID number of most likely failed satellite (see Note 1).

						
	                            x.x	Probability of missed detection for most likely failed
	                            satellite. An indication of the integrity of the navigation system,
	                            the probability that the reported position error exceeds twice the
	                            reported standard deviation, corresponding to the 95% confidence
	                            level for sufficiently large numbers of samples.

						
	                            x.x	Estimate of bias in meters on most likely failed satellite
	                            (see Note 3).

						
	                            x.x	Standard deviation of bias estimate

						
	                            *hh	Checksum

					  Notes:

					    * Most likely failed satellite (normally the failed satellite with
					      the highest probability of missed detection)
					    * A bias estimate and its standard deviation can only be formed when
					      RAIM is above an operational threshold.
					 */

	public String getTime() {
		return time;
	}
	
	/** Expected latitude error in meters */
	public float getLatM() {
		return latM;
	}
	
	public boolean hasLatM() {
		// Magnitudes up to 0.0001 count as absent, so a zero value is treated as missing. Negative
		// values count as present.
		return (latM < -0.0001 || latM > 0.0001);
	}
	
	/** Expected longitude error in meters */
	public float getLonM() {
		return lonM;
	}
	
	public boolean hasLonM() {
		return (lonM < -0.0001 || lonM > 0.0001);
	}

	/** Average between lat and lon (or only lat or lon if another is missing) */
	public float getHAccM() {
		// Mean of the two errors, e.g. lat 1.0 and lon 0.5 give 0.75. Returns 0 when both are
		// absent.
		if (hasLatM() && hasLonM()) {
			return (float)((getLatM() + getLonM()) / 2.0);
		}
		if (hasLatM()) {
			return getLatM();
		}
		if (hasLonM()) {
			return getLonM();
		}
		return 0;
	}

	/** Expected altitude error in meters */
	public float getAltM() {
		return hM;
	}
	
	/** ID number of most likely failed satellite (normally the failed satellite with
	     the highest probability of missed detection) See Note 1) */
	public float getSatIdFailed() {
		// The int field is widened to float here.
		return satIdFailed;
	}

	/** Probability of missed detection for most likely failed satellite. An indication of the integrity of the navigation system,
	 *  the probability that the reported position error exceeds twice the reported standard deviation, corresponding to the 95% confidence
	 *  level for sufficiently large numbers of samples.
	 */
	public float getpMissed() {
		return pMissed;
	}

	
	/** 
	 * Estimate of bias in meters on most likely failed satellite (see Note 3). 
	 * A bias estimate and its standard deviation can only be formed when RAIM is above an operational threshold.
	 */
	public float getBiasM() {
		return biasM;
	}
	
	/** Standard deviation of bias estimate. */
	public float getBiasS() {
		return biasS;
	}
}
