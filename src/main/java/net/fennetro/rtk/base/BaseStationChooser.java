/*
 * Keeps a process-wide registry of base stations keyed by name and picks the nearest usable one
 * for a rover. Every access to the map synchronises on the map itself. `lookup` works on a
 * snapshot array so that it can compute distances without holding the lock. Choosing a base
 * combines the rover's forced-station list with each base's `isAlive` and `isValid`, and an
 * optional `StringBuilder` reports on the outcome.
 */
package net.fennetro.rtk.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fennetro.rtk.rover.RoverInfo;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseStationChooser
{
    private static Logger log = LoggerFactory.getLogger(BaseStationChooser.class.getName());
    
    private Map<String, BaseInfo> baseMap = new HashMap<String, BaseInfo>();

    /**
     * Lazily created by `instance()`. It is public and can also be assigned directly.
     */
    public static BaseStationChooser theBaseStationChooser;
    
    public static BaseStationChooser instance() {
        synchronized (BaseStationChooser.class) {
            if (theBaseStationChooser == null) {
                theBaseStationChooser = new BaseStationChooser();
            }
            return theBaseStationChooser;
        }
    }

    /**
     * Keyed by `getName()`, so a base with the same trimmed name replaces the earlier entry.
     */
    public void add(BaseInfo base) {
        synchronized (this.baseMap) {
            this.baseMap.put(base.getName(), base);
            log.info("Added base station " + base.toCsv() + ", countBaseStations=" + count());
        }
    }

    public int count() {
        synchronized (this.baseMap) {
            return this.baseMap.size();
        }
    }

    /**
     * Marks the removed base as shut down, so references held elsewhere fail `isValid` from then
     * on.
     */
    public BaseInfo remove(String name) {
        synchronized (this.baseMap) {
            BaseInfo base = this.baseMap.remove(name);
            if (base != null) {
                base.shutdown();
                log.info("Removed base station " + base.toCsv() + ", countBaseStations=" + count());
            }
            else {
                log.info("Removed base station, not found in map: "+name);
            }
            return base;
        }
    }

    public BaseInfo get(String name) {
        synchronized (this.baseMap) {
            return this.baseMap.get(name);
        }
    }

    /**
     * Returns a snapshot copy, so callers can iterate while other threads add or remove bases.
     */
    public BaseInfo[] getBaseInfoArr() {
        synchronized (this.baseMap) {
            return this.baseMap.values().toArray(new BaseInfo[this.baseMap.size()]);
        }
    }

    /**
     * `HashMap` order is unspecified, so "first" means an arbitrary base.
     */
    public BaseInfo getBaseInfoFirst() {
        synchronized (this.baseMap) {
            if (this.baseMap.size()==0) {
                return null;
            }
            return this.baseMap.values().iterator().next();
        }
    }
    
    /**
     * A null latitude or longitude is passed on as `INVALID` coordinates.
     */
    public BaseInfo lookup(Double lat, Double lon) {
        if (lat != null && lon != null) {
            return lookup(new RoverInfo(lat.doubleValue(), lon.doubleValue(), null), null);
        }
        else {
            return lookup(new RoverInfo(BaseInfo.INVALID, BaseInfo.INVALID, null), null);
        }
    }

    public BaseInfo lookup(Double lat, Double lon, String baseStationsForced) {
        if (lat != null && lon != null) {
            return lookup(new RoverInfo(lat.doubleValue(), lon.doubleValue(), baseStationsForced), null);
        }
        else {
            return lookup(new RoverInfo(BaseInfo.INVALID, BaseInfo.INVALID, baseStationsForced), null);
        }
    }
    
    /**
     * Without rover coordinates, the first forced name is looked up directly, with no alive or
     * valid check, and no forced list gives null. With coordinates, the nearest base that is
     * alive, valid and in the forced set (any base if the set is empty) is chosen. With strict
     * `<`, the first base at an equal distance is kept.
     */
    public BaseInfo lookup(RoverInfo roverInfo, StringBuilder report) {
        BaseInfo base = null;
        if (roverInfo == null) {
            return null;
        }
        if (!roverInfo.hasLatLon()) {
            if (roverInfo.hasBaseStationsForced()) {
                base = get(roverInfo.getBaseStationForcedFirst());
                return base;
            }
            return null;
        }
        // A distance sentinel larger than any real baseline, so the first eligible base always
        // replaces it.
        double distanceMin = 9.9999999E07;
        Set<String> baseStationsForcedSet = roverInfo.getBaseStationsForcedSet();
        BaseInfo[] baseArr = getBaseInfoArr();
        for (int i = 0; i < baseArr.length; i++) {
            BaseInfo baseTmp = baseArr[i];
            if (baseStationsForcedSet.size() > 0 && !baseStationsForcedSet.contains(baseTmp.getName())) {
                BaseStationChooser.log.info("Ignored BaseStation " + baseTmp.getName() + " " + i + "/" + baseArr.length + " as not in baseStationsForced=" + roverInfo.getBaseStationsForced());
                continue;
            }
            else if (!baseTmp.isAlive()) {
                // Warns once per outage. `touch()` clears the flag when the base is heard from
                // again.
                if (!baseTmp.isLastNotAliveLogged()) {
                    BaseStationChooser.log.warn("Ignored BaseInfo, is not alive, last touch " + baseTmp.getLastTouchStr() + ": " + baseTmp.toString());
                    baseTmp.setLastNotAliveIsLogged(true);
                }
                if (report != null) {
                    // Each dead base overwrites the report. If no base is chosen, the report keeps
                    // the last dead one, or the caller's original text if no base was dead.
                    report.setLength(0);
                    report.append("ALIVE=FALSE,lastTouch=" + baseTmp.getLastTouchStr() + ",name=" + baseTmp.getName() + ",baseLineKm=" + FennetroConstants.round(baseTmp.getBaseLineKM(roverInfo.getLat(), roverInfo.getLon()), 5) + ",baseLat=" + baseTmp.getLatRounded() + ",baseLon=" + baseTmp.getLonRounded() + ",countBases=" + count());
                }
            }
            else if (!baseTmp.isValid()) {
                log.info("Ignore BaseStation " + baseTmp.getName() + " as is not valid: " + baseTmp.toCsv());
            }
            else {
                double distance = baseTmp.getBaseLineKM(roverInfo.getLat(), roverInfo.getLon());
                if (distance < distanceMin) {
                    distanceMin = distance;
                    base = baseTmp;
                }
            }
        }
        // On success the report is replaced by a summary of the chosen base.
        if (report != null && base != null) {
            report.setLength(0);
            report.append("name=" + base.getName() + ",baseLineKm=" + FennetroConstants.round(distanceMin, 5) + ",lastTouch=" + base.getLastTouchStr() + ",baseLat=" + base.getLatRounded() + ",baseLon=" + base.getLonRounded() + ",countBases=" + count());
        }
        return base;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("countBaseStations=" + count());
        int aliveValidCount = 0;
        BaseInfo[] baseArr = getBaseInfoArr();
        for (BaseInfo base : baseArr) {
            // The buffer already holds the count, so every CSV line is preceded by a newline.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(base.toCsv());
            if (base.isAlive() && base.isValid()) {
                ++aliveValidCount;
            }
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        sb.append("countAliveAndValid=" + aliveValidCount);
        return sb.toString();
    }
}
