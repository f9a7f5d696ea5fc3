package net.fennetro.nmea;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.util.GpsData;
import net.fennetro.util.SatelliteFrequenceInfo;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPS quality and precision depends (besides the strength of the GPS signals) on the number of used satellites.
 * The GPGSV NMEA sentence gives you details of the satellites in view and signal-to-noise ratio (SNR)
 * 
 * GSV Sentence Parameters:
 * <pre>
 * $GPGSV,2,1,07,14,25,080,42,15,02,320,43,17,48,220,49,19,45,135,38*7B
 * $GPGSV,1,1,00*79
 *   |     | | | |________|_______|____^____ ___^_____ ___^___ ____^______
 *   |     | | |      |        ^         ^         ^        ^
 *   |     | | |      |        |         |         |        |_______ v.4 Signal strength (SNR) (db)
 *   |     | | |      |        |         |         |_________ v.3 Azimuth, true (deg)
 *   |     | | |      |        |         |_________ v.2 Elevation (deg)
 *   |     | | |      |        |____ v.1 Satellite (PRN number)
 *   |     | | |_______ sat in view Number of satellites in view at the receiver
 *   |     | |_ Sentence number indicating which sentence of the sequence is being sent for this group
 *   |     |_ Total number of GSV sentences being sent for this group of data
 *   |_________ GSV 
 * </pre>
 *  
 * Sample:<br/>
 * $GPGSV,3,1,12,29,71,184,46,25,69,181,36,28,22,268,27,12,30,260,18*75<br/>
 * $GPGSV,3,2,12,14,30,129,37,26,21,039,36,18,12,034,22,21,08,191,17*78<br/>
 * $GPGSV,3,3,12,19,08,076,31,08,05,296,29,30,03,017,22                <br/>
 */
public class SatellitesManager implements Cloneable {

    private static Logger log = LoggerFactory.getLogger("SatellitesManager");

    /**
     * Keyed by getPrnNumberUnique(). A satellite reported again replaces its entry, and the
     * TreeMap keeps the keys sorted. All access goes through a lock on this map.
     */
    private Map<String, SatelliteFrequenceInfo> satelliteMap = new TreeMap<String, SatelliteFrequenceInfo>();

    /** 
     * Add the satellites of one GSV line to the map.
     * @return true: command complete for satellites in NMEA
     */
    public boolean addSatellites(String line) {

        // Non-GSV lines and lines with fewer than four fields return false. Any exception is
        // logged and also gives false.
        String gsv = line;
        try {
            if (!GpsData.isNmeaStartSentence(line, "GSV")) { // $GPGSV,4,2,14,11,28,239,46,24,26,310,45,2 ...
                return false;
            }

            // A bare trailing '*' is dropped so it is not taken as an empty checksum.
            if (line.endsWith("*")) {
                line = line.substring(0, line.length() - 1);
            }
            int endNmea = line.lastIndexOf("*");
            boolean valid = true;
            if (endNmea > 0) {
                if (endNmea + 1 < line.length()) {
                    String reportedCrc = line.substring(endNmea + 1);
                    String calculatedCrc = GpsData.calcChecksum(line);
                    if (reportedCrc.length() > 0 && !calculatedCrc.equals(reportedCrc)) {
                        log.warn("Wrong CRC, ignored: "+line);
                        valid = false;
                    }
                }
                // The checksum is cut off before splitting so it does not stick to the last field.
                line = line.substring(0, endNmea);
            }

            // The -1 limit keeps trailing empty fields, so the block positions and the last field
            // stay fixed.
            String[] arr = line.split(",", -1);
            if (arr.length < 4) {
                return false;
            }
            String talkerId = SatelliteFrequenceInfo.getTalkerId(arr[0]);
            int nr = FennetroConstants.toInteger(arr[1]);
            int nrMsg = FennetroConstants.toInteger(arr[2]);
            boolean hasSignalId = (arr.length - 4) % 4 == 1;
            String signalIdentifier = hasSignalId ? arr[arr.length-1] : ""; // signal identifier (NMEA 4.10)
            int endSatInfo = hasSignalId ? arr.length-1 : arr.length;

            // The first sentence of a group drops the earlier satellites of this talker and
            // signal, so satellites no longer in view disappear. This runs even when the CRC is
            // wrong.
            if (nrMsg == 1) {
                clearSatellites(talkerId, signalIdentifier);
            }
            // A sentence with a wrong CRC adds no satellites but still reports whether the group
            // is complete.
            if (!valid) {
                return nrMsg >= nr; // nr is the total number of messages
            }

            int posSatInfo = 4;
            // Blocks of four fields start at index 4. The bound leaves room for the trailing
            // signal-identifier field when present, e.g. 21 fields give starts 4, 8, 12 and 16.
            while (posSatInfo + 4 <= endSatInfo) {
                if ("".equals(arr[posSatInfo])) { // empty satellite block
                    posSatInfo += 4;
                    continue;
                }
                addSatellite(new SatelliteFrequenceInfo(gsv, 
                        arr[posSatInfo], arr[posSatInfo+1], arr[posSatInfo+2], arr[posSatInfo+3], 
                        signalIdentifier));
                posSatInfo += 4;
            }

            // True once the sentence number reaches the total, e.g. sentence 3 of 3.
            return nrMsg >= nr; // nr is the total number of messages
        } catch (Throwable e) {
            log.warn(e.getMessage()+" for "+line);
        }

        return false;
    }

    public void addSatellite(SatelliteFrequenceInfo satellite) {
        synchronized (satelliteMap) {
            satelliteMap.put(satellite.getPrnNumberUnique(), satellite);
        }
    }

    public int countSatellites() {
        synchronized (satelliteMap) {
            return satelliteMap.size();
        }
    }

    public void clearSatellites() {
        synchronized (satelliteMap) {
            satelliteMap.clear();
        }
    }
    
    /**
     * Remove all satellites of the given talker id and signal identifier.
     */
    public void clearSatellites(String talkerId, String signalIdentifier) {
        // Without a talker id nothing is removed.
        if (talkerId == null || talkerId.length() == 0) {
            return;
        }
        synchronized (satelliteMap) {
            // Iterating over the array copy lets entries be removed from the map inside the loop.
            // The nested lock on the same map is reentrant.
            for (SatelliteFrequenceInfo sat:getSatelliteArr()) {
                if (!sat.isTalkerId(talkerId)
                        || !sat.isSignalIdentifier(signalIdentifier)) {
                    continue;
                }
                satelliteMap.remove(sat.getPrnNumberUnique());
            }
        }
    }

    public SatelliteFrequenceInfo getSatellite(String prnNumberUnique) {
        synchronized (satelliteMap) {
            return satelliteMap.get(prnNumberUnique);
        }
    }

    /** Get the first satellite in the current set of satellites */
    public SatelliteFrequenceInfo getSatelliteFirst() {
        // TreeMap order makes this the entry with the smallest key.
        synchronized (satelliteMap) {
            if (satelliteMap.size() > 0) {
                Collection<SatelliteFrequenceInfo> allSatellites = satelliteMap.values();
                return allSatellites.iterator().next();
            }
        }
        return null;
    }

    public SatelliteFrequenceInfo[] getSatelliteArr() {
        synchronized (satelliteMap) {
            // Returns a copy, so callers may iterate over it while the map changes.
            return satelliteMap.values().toArray(new SatelliteFrequenceInfo[satelliteMap.size()]);
        }
    }

    public SatellitesManager cloneOurself() {
        return (SatellitesManager) this.clone();
    }

    @Override
    public Object clone() {
        try {
            // Object.clone is shallow, so the clone gets its own copy of satelliteMap.
            // CloneNotSupportedException cannot occur because the class implements Cloneable.
            SatellitesManager copy = (SatellitesManager) super.clone();
            synchronized (satelliteMap) {
                copy.satelliteMap = new TreeMap<String, SatelliteFrequenceInfo>(satelliteMap);
            }
            return copy;
        } catch(CloneNotSupportedException cnse) {
            System.out.println("CloneNotSupportedException comes out : " + cnse.getMessage());
            return null;
        }
    }

    public String toString() {
        return "countSat="+satelliteMap.size()+": "+satelliteMap.toString();
    }

}
