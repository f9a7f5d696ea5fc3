/*
 * Holds one base station's name, description, position, heights and liveness, and moves that data
 * between forms. `parse` builds an instance from client properties, or from a decoded 1005
 * position message when one is valid. `toMap` is the core of CSV and JSON output, and
 * `fromMap`/`parseJson` read that map form back. Unknown doubles carry the `INVALID` marker, and
 * the `has*`/`isValid` checks test against it or against coordinate ranges. Liveness comes from
 * the last touch time compared with `invalidMillis`, and `shutdown` forces the validity checks to
 * fail.
 */
package net.fennetro.rtk.base;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fennetro.rtk.rover.RoverInfo;
import net.fennetro.rtk.rtcm.RtcmParser1005;
import net.fennetro.util.GnssHelper;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.qos.QosData;

public class BaseInfo {
    /**
     * Marker for an unknown double value, so checks compare against thresholds just above it
     * instead of testing for equality.
     */
    public static final double INVALID=-9999999.0;
    public static final String INVALID_STR="-9999999.0";
    /**
     * Default liveness window of 30 000 ms, so a base untouched for 30 s or more counts as not
     * alive.
     */
    public static final long INVALID_MILLIS = 30000L;
    public static final String ROVERNAME_PREFIX = "wt-r";
    public static final String BASENAME_PREFIX = "wt-b";
    public static final String BASE_DESCRIPTION = "baseDescription";
    public static final String BASE_NO_MATCH = "noMatch";
    public static final String TOPIC_PREFIX = "rtcm32-";
    public static final String BASE_NAME = "baseName";
    public static final String BASE_STATIONS_FORCED = "baseStationsForced";
    public static final String STATION_ID = "stationId";

    public static final String RTCM32_META_TOPICID = "rtcm32-base-observation";
    public static final String BASE_INFO = "baseInfo";
    private Date lastUpdate; // lastTouch
    private String name;
    private short stationId;
    private String description;

    private double lat;
    private double lon;
    private double hOrtho = INVALID;
    private double hEllipsoidM = INVALID;
    private double diffLage;
    private double diffOrthoH;
    /**
     * Per-instance copy of the liveness window, read by `isAlive`.
     */
    private long invalidMillis = INVALID_MILLIS;
    /**
     * Lets the chooser log "not alive" once per outage, and each touch resets it.
     */
    private boolean lastNotAliveIsLogged;
    /**
     * Once set, `isValid`, `hasLat` and `hasLon` all return false whatever the coordinates are.
     */
    private boolean shutdown;

    public static final String LAT = GnssInfo.KEY_LAT;
    public static final String H_GEOID_M = GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M;
    public static final String H_ELLISPOID_M = GnssInfo.KEY_HEIGHT_ELLIPSOID_M;
    public static final String LON = GnssInfo.KEY_LON;
    public static final String BASE_PREFIX = "base.";

    /**
     * Only `fromMap` uses this, and it fills the fields through setters.
     */
    private BaseInfo() {
    }

    /**
     * Each public constructor ends here and stamps `lastUpdate` with the current time, so a new
     * base starts out alive. The `result` argument is stored as the description.
     */
    public BaseInfo(String baseName, String result, double lat, double lon, double hOrthoM, double hEllipsoidM) {
        setName(baseName);
        setDescription(result);
        setLat(lat);
        setLon(lon);
        setHeightOrthoM(hOrthoM);
        setHeightEllipsoidM(hEllipsoidM);

        setLastUpdate(new Date());
    }
    public BaseInfo(String baseName, String description, double lat, double lon) {
        this(baseName, description, lat, lon, INVALID, INVALID);
    }
    public BaseInfo(String baseName, String description, double lat, double lon, double hOrthoM) {
        this(baseName, description, lat, lon, hOrthoM, INVALID);
    }

    public BaseInfo(String baseName, String description, String latDms, String lonDms) {
        this(baseName, description, latDms, lonDms, INVALID);
    }

    /**
     * Converts degree-minute-second strings to decimal degrees before delegating, and leaves the
     * ellipsoid height unknown.
     */
    public BaseInfo(String baseName, String description, String latDms, String lonDms, double hOrthoM) {
        this(baseName, description,
                GnssHelper.toLatDecimalFromDegMinSec(latDms),
                GnssHelper.toLonDecimalFromDegMinSec(lonDms),
                hOrthoM, INVALID);
    }

    /**
     * A valid RTCM parser wins over properties for latitude, longitude and geoid height. The
     * ellipsoid height is then read from the unprefixed key and falls back to the prefixed
     * property. Without a parser, every value comes from `basePrefix`-prefixed properties. A null
     * prefix means `BASE_PREFIX`. Returns null unless both latitude and longitude are known, and
     * the description is always read from the unprefixed key.
     */
    public static BaseInfo parse(String topicId, QosData clientProperties, RtcmParser1005 rtcmParser1005, String basePrefix) {
        if (basePrefix == null) {
            basePrefix = BASE_PREFIX;
        }
        String hEllipsoidKey = basePrefix+H_ELLISPOID_M;
        // Read first so it can serve as the fallback value in both branches below.
        double hEllipsoidMDisplay = clientProperties.getClientProperty(hEllipsoidKey, INVALID);

        double lat, lon, hGeoid, hEllipsoidM;
        if (rtcmParser1005 != null && rtcmParser1005.isValid()) {
            Double latTmp = rtcmParser1005.getLat();
            lat = latTmp != null ? latTmp : INVALID;
            Double lonTmp = rtcmParser1005.getLon();
            lon = lonTmp != null ? lonTmp : INVALID;
            Double hTmp = rtcmParser1005.getH();
            hGeoid = hTmp != null ? hTmp : INVALID;
            hEllipsoidM = clientProperties.getClientProperty(H_ELLISPOID_M, hEllipsoidMDisplay);
        }
        else {
            lat = clientProperties.getClientProperty(basePrefix+LAT, INVALID);
            lon = clientProperties.getClientProperty(basePrefix+LON, INVALID);
            hGeoid = clientProperties.getClientProperty(basePrefix+H_GEOID_M, INVALID);
            hEllipsoidM = clientProperties.getClientProperty(basePrefix+H_ELLISPOID_M, hEllipsoidMDisplay);
        }
        // The threshold is -9999998.9, just above `INVALID` (-9999999.0), so only the marker value
        // or anything lower is rejected.
        if (lat > -9.9999989E06 && lon > -9.9999989E06) {
            // we accept missing altitude
            String description = clientProperties.getClientProperty(BASE_DESCRIPTION, "");
            // The topic id becomes the base name, and the geoid height is stored as the
            // orthometric height.
            return new BaseInfo(topicId, description, lat, lon, hGeoid, hEllipsoidM);
        }
        return null;
    }

    /**
     * Attaches this base to the QoS under "_bounce:" keys: the xpath as oid, the full JSON and the
     * individual values. Each value is added only when its `has*` check passes, so an unknown
     * height or a zero coordinate is left out.
     */
    public void injectToSubscribeReturnQos(QosData qosData, String xpath) {
        qosData.addClientProperty("_bounce:oid", xpath);
        String json = this.toJsonStr(2);
        qosData.addClientProperty("_bounce:" + BaseInfo.class.getName(), json);
        if (hasHeightOrthoM()) {
            double hOrtho = this.getHeightOrthoM();
            // The orthometric height goes out under two keys, the chip geoid key and the general
            // geoid key.
            qosData.addClientProperty("_bounce:" + H_GEOID_M, hOrtho);
            qosData.addClientProperty("_bounce:" + GnssInfo.KEY_HEIGHT_GEOID_M, hOrtho);
        }
        if (hasHeightEllipsoidM()) {
            double hEllipsoidM = this.getHeightEllipsoidM();
            qosData.addClientProperty("_bounce:" + GnssInfo.KEY_HEIGHT_ELLIPSOID_M, hEllipsoidM);
        }
        if (hasLat()) {
            double lat = this.getLat();
            qosData.addClientProperty("_bounce:" + LAT, lat);
        }
        if (hasLon()) {
            double lon = this.getLon();
            qosData.addClientProperty("_bounce:" + LON, lon);
        }
        if (hasName()) {
            qosData.addClientProperty("_bounce:" + BASE_NAME, this.getName());
            qosData.addClientProperty("_bounce:" + "base", this.getName());
        }
    }

    /**
     * Marks the base as freshly heard from and re-arms the one-time not-alive log.
     */
    public Date touch() {
        this.lastUpdate = new Date();
        this.lastNotAliveIsLogged = false;
        return this.lastUpdate;
    }

    public String getLastTouchStr() {
        return this.lastUpdate == null ? "" : IsoDateParser.getIsoDateNoMillis(this.lastUpdate);
    }

    public Date touch(long stamp) {
        this.lastUpdate = new Date(stamp);
        this.lastNotAliveIsLogged = false;
        return this.lastUpdate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getLastUpdateIsoStr() {
        return this.lastUpdate == null ? "" : IsoDateParser.getIsoDate(this.lastUpdate);
    }

    /**
     * A base that was never touched counts as alive. Otherwise it is alive while the age of
     * `lastUpdate` is under `invalidMillis`, so with the default window an age of 29 999 ms is
     * alive and 30 000 ms is not.
     */
    public boolean isAlive() {
        if (this.lastUpdate == null) {
            return true;
        }
        long diff = System.currentTimeMillis() - this.lastUpdate.getTime();
        return diff < this.invalidMillis;
    }

    /**
     * Takes the third dash-separated part of the name. For "wt-b-10023" the parts are
     * ["wt","b","10023"], which gives 10023. Fewer than three parts, or a part that does not
     * parse, gives 0.
     */
    public int getSerialNo() {
        String[] arr = getName().split("-");
        if (arr.length < 3) {
            return 0;
        }
        return FennetroConstants.toInteger(arr[2], 0);
    }

    public boolean hasStationId() {
        return this.stationId > 0;
    }

    /**
     * An explicit id above 0 wins. Otherwise the id is derived as serial number minus 10000 and
     * cached in the field. For serial 10023 that gives 23, and after this call `hasStationId` is
     * true. Serials below 10000 give 0 and cache nothing.
     */
    public short getStationId() {
        if (this.stationId > 0) {
            return this.stationId;
        }
        int serialNo = getSerialNo();
        if (serialNo < 10000) {
            return 0;
        }
        stationId = (short)(serialNo-10000);
        return stationId;
    }

    /**
     * Never returns null, and trims whitespace, so map keys and name comparisons use the trimmed
     * form.
     */
    public String getName() {
        if (name == null) {
            return ""; 
        }
        return name.trim(); 
    }

    public boolean hasName() {
        return getName().length() > 0; 
    }

    public String getTopicIdRtcm() {
        return toTopicIdRtcm(getName());
    }

    public static String toTopicIdRtcm(String baseName) {
        return TOPIC_PREFIX + baseName;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public boolean hasDescription() {
        return description != null && description.length() > 0;
    }

    public double getLat() {
        return lat;
    }

    public double getLatRounded() {
        return FennetroConstants.round(getLat(), 8);
    }

    public double getLon() {
        return lon;
    }

    public double getLonRounded() {
        return FennetroConstants.round(getLon(), 8);
    }

    public double getHeightOrthoM() {
        return hOrtho;
    }

    public double getHeightOrthoMrounded() {
        return FennetroConstants.round(getHeightOrthoM(), 3);
    }

    public boolean hasHeightOrthoM() {
        // Same threshold idea as in `parse`: only values above the `INVALID` marker count as
        // present.
        return hOrtho > -9.99999899E06;
    }

    /**
     * Accepts latitude in [-90, 90] and longitude in [-180, 180], each with a 1e-8 tolerance, and
     * rejects the exact pair (0, 0).
     */
    public boolean isValid() {
        if (shutdown) return false; // Our BaseInfo was removed
        if (getLat() < -90.00000001) return false;
        if (getLat() > 90.00000001) return false;
        if (getLon() < -180.00000001) return false;
        if (getLon() > 180.00000001) return false;
        if (getLat()==0.0&&getLon()==0.0) return false;
        return true;
    }

    public boolean isValidBaseName() {
        return !BASE_NO_MATCH.equals(getName());
    }

    /**
     * Unlike `isValid`, a latitude of exactly 0 alone already counts as absent.
     */
    public boolean hasLat() {
        if (shutdown) return false; // Our BaseInfo was removed
        if (getLat() < -90.00000001) return false;
        if (getLat() > 90.00000001) return false;
        if (getLat()==0.0) return false;
        return true;
    }

    public boolean hasLon() {
        if (shutdown) return false; // Our BaseInfo was removed
        if (getLon() < -180.00000001) return false;
        if (getLon() > 180.00000001) return false;
        if (getLon() == 0.0) return false;
        return true;
    }

    public double getDiffLage() {
        return diffLage;
    }

    /**
     * A zero difference is treated as "not set", so it is never written by `toMap`.
     */
    public boolean hasDiffLage() {
        return diffLage != 0.0;
    }

    public void setDiffLage(double diffLage) {
        this.diffLage = diffLage;
    }

    public void setDiffLage(String diffLageStr) {
        this.diffLage = FennetroConstants.toDouble(diffLageStr);
    }

    public double getDiffH() {
        return diffOrthoH;
    }

    public boolean hasDiffH() {
        return diffOrthoH != 0.0;
    }

    public void setDiffH(double diffOrthoH) {
        this.diffOrthoH = diffOrthoH;
    }

    public void setDiffH(String diffOrthoHstr) {
        this.diffOrthoH = FennetroConstants.toDouble(diffOrthoHstr);
    }


    /**
     * Haversine distance in metres from the given point to this base.
     */
    public double getBaseLineM(double lat, double lon) {
        return GnssHelper.getDistanceHaversineM(lat, lon, this.getLat(), this.getLon());
    }

    public double getBaseLineKM(RoverInfo roverInfo) {
        if (roverInfo == null) {
            return INVALID;
        }
        return GnssHelper.getDistanceKmHaversine(roverInfo.getLat(), roverInfo.getLon(),
                this.getLat(), this.getLon());
    }

    public double getBaseLineKM(double lat, double lon) {
        return GnssHelper.getDistanceKmHaversine(lat, lon, this.getLat(), this.getLon());
    }

    public String getBaseLineNice(RoverInfo roverInfo) {
        if (roverInfo == null) {
            return "";
        }
        return getBaseLineNice(roverInfo.getLat(), roverInfo.getLon());
    }

    /**
     * Picks a unit by size. 123456 m gives "123.5km", 1500 m gives "1.50km" and 12.3456 m gives
     * "12.346m". Anything under 0.0001 m gives "". `String.format` uses the default locale, so the
     * decimal separator can vary. Any throwable is printed and turned into "".
     */
    public String getBaseLineNice(double lat, double lon) {
        try {
            double distanceM = getBaseLineM(lat, lon);
            if (distanceM > 100000.0) {
                return String.format("%.1f", (distanceM/1000.0)) + "km";
            }
            if (distanceM > 1000.0) {
                return String.format("%.2f", (distanceM/1000.0)) + "km";
            }
            if (distanceM < 0.0001) {
                return "";
            }
            return String.format("%.3f", distanceM) + "m";
        }
        catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        // Tests the field directly, so an id that was derived but never cached through
        // `getStationId` is not written.
        if (stationId > 0) {
            map.put(STATION_ID, ""+getStationId());
        }
        if (hasName()) {
            map.put(BASE_NAME, getName());
            // The name is written twice, but `fromMap` reads back only the `BASE_NAME` key.
            map.put("name", getName());
        }
        if (hasDescription()) {
            map.put("description", getDescription());
        }
        // A base that is invalid or shut down serialises only its identity. It has no position,
        // heights, diffs or liveness.
        if (!isValid()) {
            return map;
        }
        map.put(LAT, ""+getLatRounded());
        map.put(LON, ""+getLonRounded());
        if (hasHeightOrthoM()) {
            map.put(H_GEOID_M, ""+getHeightOrthoMrounded());
        }
        if (hasHeightEllipsoidM()) {
            map.put(H_ELLISPOID_M, ""+getHeightEllipsoidMrounded());
        }
        if (hasDiffLage()) {
            map.put("diffLage", ""+getDiffLage());
        }
        if (hasDiffH()) {
            map.put("diffH", ""+getDiffH());
        }
        // `alive` is output-only, and `fromMap` ignores it.
        map.put("alive", ""+this.isAlive());
        map.put("lastUpdate", getLastUpdateIsoStr());
        return map;
    }

    /**
     * Reverses `toMap` by feeding each string through the string setters. The station id falls
     * back to its current value, 0, when it does not parse.
     */
    public static BaseInfo fromMap(Map<String, String> map) {
        BaseInfo royalBase = new BaseInfo();
        royalBase.setStationId(map.get(STATION_ID));
        royalBase.setName(map.get(BASE_NAME));
        royalBase.setDescription(map.get("description"));
        royalBase.setLat(map.get(LAT));
        royalBase.setLon(map.get(LON));
        royalBase.setHeightOrthoM(map.get(H_GEOID_M));
        royalBase.setHeightEllipsoidM(map.get(H_ELLISPOID_M));
        royalBase.setDiffLage(map.get("diffLage"));
        royalBase.setDiffH(map.get("diffH"));
        royalBase.setLastUpdate(map.get("lastUpdate"));
        return royalBase;
    }

    public String toCsv() {
        return StringPairTokenizer.mapToCSV(toMap(), ',', '"'); 
    }

    public String toJsonStr(int indent) {
        return this.toJsonOrgObject().toString(indent);
    }

    public JSONObject toJsonOrgObject() {
        Map<String, String> map = toMap();
        return new JSONObject(map);
    }

    /**
     * Turns every non-null JSON value into a string and hands the map to `fromMap`. Malformed JSON
     * becomes an `IllegalArgumentException` that carries the input.
     */
    public static BaseInfo parseJson(String jsonStr) {
        try {
            JSONObject obj = null;
            obj = new JSONObject(jsonStr);
            Map<String, String> map = new HashMap<String, String>();
            Iterator keys = obj.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object val = obj.get(key);
                if (val == null) {
                    continue;
                }
                map.put(key, (val instanceof String)?(String)val:val.toString());
            }
            return fromMap(map);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Wrong JSON BaseInfo data is not valid: " + jsonStr);
        }
    }

    /**
     * Builds a map query link from the coordinates rounded to 8 decimals.
     */
    public String toGoogleMaps() {
        return "http://maps.google.com/maps?q="+getLatRounded()+","+getLonRounded();
    }

    public static double getDistanceKmHaversine(BaseInfo base1, BaseInfo base2) {
        return GnssHelper.getDistanceKmHaversine(base1.getLat(), base1.getLon(), base2.getLat(), base2.getLon());
    }

    public double getDistanceKm(BaseInfo baseToCompare) {
        return getDistanceKmHaversine(this, baseToCompare);
    }

    public double getDistanceM(BaseInfo baseToCompare) {
        return getDistanceKm(baseToCompare)*1000.0;
    }

    public double getDistanceKm(double lat, double lon) {
        return GnssHelper.getDistanceKmHaversine(this.getLat(), this.getLon(), lat, lon);
    }

    public double getDistanceM(double lat, double lon) {
        return getDistanceKm(lat, lon)*1000.0;
    }

    public long getInvalidMillis() {
        return invalidMillis;
    }

    public void setInvalidMillis(long invalidMillis) {
        this.invalidMillis = invalidMillis;
    }

    public boolean isLastNotAliveLogged() {
        return lastNotAliveIsLogged;
    }

    public void setLastNotAliveIsLogged(boolean lastNotAliveLogged) {
        this.lastNotAliveIsLogged = lastNotAliveLogged;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An unparsable string keeps the current id. The parsed int is cast to short.
     */
    public void setStationId(String stationId) {
        this.stationId = (short)FennetroConstants.toInteger(stationId, this.stationId);
    }

    public void setStationId(short stationId) {
        this.stationId = stationId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLat(String latStr) {
        this.lat = FennetroConstants.toDouble(latStr);
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLon(String lonStr) {
        this.lon = FennetroConstants.toDouble(lonStr);
    }

    public void setHeightOrthoM(double hOrtho) {
        this.hOrtho = hOrtho;
    }

    public void setHeightOrthoM(String hOrthoStr) {
        this.hOrtho = FennetroConstants.toDouble(hOrthoStr);
    }

    public double getHeightEllipsoidM() {
        return hEllipsoidM;
    }

    public double getHeightEllipsoidMrounded() {
        return FennetroConstants.round(getHeightEllipsoidM(), 3);
    }

    public void setHeightEllipsoidM(double hEllipsoidM) {
        this.hEllipsoidM = hEllipsoidM;
    }

    public void setHeightEllipsoidM(String hEllipsoidM) {
        this.hEllipsoidM = FennetroConstants.toDouble(hEllipsoidM);
    }

    public boolean hasHeightEllipsoidM() {
        return hEllipsoidM > -9.99999899E06;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        // The string is parsed as an ISO date, the format `toMap` writes for `lastUpdate`.
        this.lastUpdate = IsoDateParser.getDate(lastUpdate);
    }

    public void setShutdown(boolean shutdown) {
        this.shutdown = shutdown;
    }

    /**
     * Called by the chooser on removal, so anyone still holding this instance sees it as invalid.
     */
    public void shutdown() {
        setShutdown(true);
    }

    public String toString() {
        return "RoyalBase="+this.name+": " + toCsv();
    }
}
