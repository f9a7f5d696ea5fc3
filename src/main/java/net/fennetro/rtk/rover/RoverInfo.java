/*
 * Holds what a rover reports about itself: position, heights above geoid and ellipsoid, device
 * identifiers, login names and an optional forced base-station list. Values arrive through a
 * string map, a JSON text (flattened into that same map) or subscribe QoS client properties, and
 * leave again as QoS client properties, session user objects, or a MapFennetro rendered as CSV or
 * JSON. Numeric fields use -9999999.0 as the "not set" marker and string getters turn null into a
 * trimmed empty string, so every has* check reduces to comparing against these two forms.
 */
package net.fennetro.rtk.rover;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.authentication.SessionInfo;
import org.zenviVex.util.qos.QosData;

/**
 * Mutable and unsynchronized; the parse methods overwrite fields in place on an existing instance.
 */
public class RoverInfo {
   
   private static Logger log = LoggerFactory.getLogger(RoverInfo.class.getName());

   /**
    * -9999999.0 marks an unset coordinate or height; hasLat, hasLatLon, hasHGeoidM and
    * hashEllipsoidM all compare against this exact value.
    */
   private double lat = -9999999.0;
   private double lon = -9999999.0;
   private double hGeoidM = -9999999.0;
   private double hEllipsoidM = -9999999.0;
   private String stationId;
   private String btName;
   private String btAddress;
   private String imei;
   private String loginNameAppPortal;
   private String loginName;

   /**
    * IP address of the RTK base station or comma separated list of IPs.
    */
   private String baseStationsForced;

   /**
    * Used only by parseJson, so every numeric field starts at the unset marker before parseMap
    * fills it.
    */
   private RoverInfo() {
   }
   
   /**
    * The nodeId is stored as loginName first, and parseSusbscribeQos then keeps it whenever it is
    * non-blank, so it wins over a loginName client property.
    */
   public RoverInfo(String nodeId, QosData qos) {
      this.loginName = nodeId;
      parseSusbscribeQos(qos);
   }

   public RoverInfo(Map<String, String> map) {
      parseMap(map);
   }
   
   public RoverInfo(double lat, double lon, String baseStationsForced) {
      this.lat = lat;
      this.lon = lon;
      this.baseStationsForced = baseStationsForced;
   }
   
   public boolean hasLatLon() {
      return lat != -9999999.0 && lon != -9999999.0;
   }
   
   /**
    * We must have either lat/lon or a preferred baseStationsForced
    */
   public boolean isValid() {
      // A rover with neither coordinates nor forced stations cannot be matched to a base station;
      // one of the two is enough.
      return hasLatLon() || hasBaseStationsForced();
   }
   
   /**
    * Any of the four heights or strings whose key is missing is overwritten (strings become null),
    * so calling this on a filled instance clears those fields.
    */
   public void parseMap(Map<String, String> map) {
      String tmp = map.get(BaseInfo.LAT);
      // Empty, "0.0" and the marker text leave lat untouched, so a 0.0 reading from a device
      // without a fix never replaces a known value.
      if (tmp != null && tmp.length() > 0 && !"0.0".equals(tmp) && !"-9999999.0".equals(tmp))
         this.lat = FennetroConstants.toDouble(tmp, -9999999.0);
      tmp = map.get(BaseInfo.LON);
      if (tmp != null && tmp.length() > 0 && !"0.0".equals(tmp) && !"-9999999.0".equals(tmp))
         this.lon = FennetroConstants.toDouble(tmp, -9999999.0);
      this.hGeoidM = FennetroConstants.toDouble(map.get(BaseInfo.H_GEOID_M), -9999999.0);
      this.hEllipsoidM = FennetroConstants.toDouble(map.get(BaseInfo.H_ELLISPOID_M), -9999999.0);
      this.stationId = map.get("stationId");
      this.btName = map.get("btName");
      this.btAddress = map.get("btAddress");
      this.imei = map.get("imei");
      this.baseStationsForced = map.get("baseStationsForced");
      this.loginName = map.get("loginName");
   }
   
   /**
    * Non-string JSON values are flattened with toString, so a number 47.5 becomes "47.5" and then
    * goes through the same parseMap checks; nested objects become their JSON text.
    */
   public static RoverInfo parseJson(String json) {
      try {
         JSONObject jsonObj = new JSONObject(json);
         RoverInfo roverInfo = new RoverInfo();
         Map<String, String> map = new HashMap<String, String>();
         for (String key : jsonObj.keySet()) {
            Object val = jsonObj.get(key);
            if (val != null) {
               if (val instanceof String) {
                  map.put(key, (String)val);
               }
               else {
                  map.put(key, val.toString());  // number -> string
               }
            }
         }
         roverInfo.parseMap(map);
         return roverInfo;
      } catch (JSONException e) {
         // Malformed JSON is reported as IllegalArgumentException carrying the raw input text.
         throw new IllegalArgumentException("Wrong JSON RoverInfo data is not valid: " + json);
      }
   }
   
   public void parseSusbscribeQos(QosData qos) {
      // lat/lon are embedded in client properties
      String tmp = qos.getClientProperty(BaseInfo.LAT, "-9999999.0");
      if (!"0.0".equals(tmp) && !"-9999999.0".equals(tmp))
         this.lat = qos.getClientProperty(BaseInfo.LAT, -9999999.0d);
      tmp = qos.getClientProperty(BaseInfo.LON, "-9999999.0");
      if (!"0.0".equals(tmp) && !"-9999999.0".equals(tmp))
         this.lon = qos.getClientProperty(BaseInfo.LON, -9999999.0d);
      this.hGeoidM = qos.getClientProperty(BaseInfo.H_GEOID_M, -9999999.0d);  // Elevation
      this.hEllipsoidM = qos.getClientProperty(BaseInfo.H_ELLISPOID_M, -9999999.0d);
      this.stationId = qos.getClientProperty("stationId", "");
      this.btName = qos.getClientProperty("btName", "");
      this.btAddress = qos.getClientProperty("btAddress", "");
      this.imei = qos.getClientProperty("imei", "");
      this.baseStationsForced = qos.getClientProperty("baseStationsForced", "");
      // Keeps a loginName already set by the constructor; a blank one is treated as absent and
      // replaced.
      if (!hasLoginName()) {
         this.loginName = qos.getClientProperty("loginName", "");
      }
   }
   
   /**
    * lat and lon are always written, even when unset, so a receiver sees -9999999.0 rather than a
    * missing property; all other fields are written only when present.
    */
   public void injectSusbscribeQos(QosData qos) {
      // Store lat/lon in client properties to find it for MsgUnitFilters
      qos.addClientProperty(BaseInfo.LAT, getLat());
      qos.addClientProperty(BaseInfo.LON, getLon());
      if (hasHGeoidM()) qos.addClientProperty(BaseInfo.H_GEOID_M, getHGeoidM()); // Elevation
      if (hashEllipsoidM()) qos.addClientProperty(BaseInfo.H_ELLISPOID_M, getHEllipsoidM());
      if (hasStationId()) qos.addClientProperty("stationId", getStationId());
      if (hasBtName()) qos.addClientProperty("btName", getBtName());
      if (hasBtAddress()) qos.addClientProperty("btAddress", getBtAddress());
      if (hasImei()) qos.addClientProperty("imei", getImei());
      if (hasLoginName()) qos.addClientProperty("loginName", getLoginName());
      if (hasBaseStationsForced()) {
         qos.addClientProperty("baseStationsForced", baseStationsForced);
         log.info("Forcing RTK BaseStation baseStationsForced to " + this.baseStationsForced);
      }
      else {
         log.info("No RTK BaseStation forcing, accountAttribute 'baseStationsForced' not set, server chooses itself");
         // With no forced stations and no coordinates, the server has nothing to pick a base
         // station by, which is why this is logged as a warning.
         if (!hasLatLon()) {
             log.warn("RTK BaseStation subscribe will fail as no lat lon is transferred " + this.toCsv());
         }
      }
   }
   
   public void injectToSessionInfo(SessionInfo sessionInfo) {
      // Store lat/lon as user objects of the session
      sessionInfo.setUserObject(BaseInfo.LAT, getLat());
      sessionInfo.setUserObject(BaseInfo.LON, getLon());
      if (hasHGeoidM()) sessionInfo.setUserObject(BaseInfo.H_GEOID_M, getHGeoidM());
      else sessionInfo.removeUserObject(BaseInfo.H_GEOID_M);
      if (hashEllipsoidM()) sessionInfo.setUserObject(BaseInfo.H_ELLISPOID_M, getHEllipsoidM());
      else sessionInfo.removeUserObject(BaseInfo.H_ELLISPOID_M);
   }

   /**
    * lat, lon, btName and baseStationsForced are always present (the strings possibly empty),
    * while the other keys appear only when set; toCsv, toJson and toString all build on this map.
    */
   public MapFennetro toMap() {
      MapFennetro map = new MapFennetro();
      if (hasLoginName()) {
         map.put("loginName", getLoginName());
      }
      map.put(BaseInfo.LAT, getLat());
      map.put(BaseInfo.LON, getLon());
      if (hasHGeoidM()) map.put(BaseInfo.H_GEOID_M, getHGeoidM());
      if (hashEllipsoidM()) map.put(BaseInfo.H_ELLISPOID_M, getHEllipsoidM());
      if (hasStationId()) map.put("stationId", getStationId());
      map.put("btName", getBtName());
      if (hasBtAddress()) map.put("btAddress", getBtAddress());
      if (hasImei()) map.put("imei", getImei());
      map.put("baseStationsForced", getBaseStationsForced());
      if (hasLoginName()) {
         map.put("loginName", getLoginName());
      }
      if (hasLoginNameAppPortal()) {
         map.put("loginNameAppPortal", getLoginNameAppPortal());
      }
      return map;
   }

   public String getLoginName() {
      // Null becomes "" and surrounding whitespace is trimmed, so a name of only spaces counts as
      // absent in hasLoginName; stationId, btName, btAddress, imei and baseStationsForced follow
      // the same pattern.
      if (this.loginName == null) return "";
      return this.loginName.trim();
   }

   public boolean hasLoginName() {
      return getLoginName().length() > 0;
   }

   public double getLat() {
      return lat;
   }

   public boolean hasLat() {
      return lat != -9999999.0;
   }

   public double getLon() {
      return lon;
   }

   public boolean hasLon() {
      return lon != -9999999.0;
   }

   public void setLat(double lat) {
      this.lat = lat;
   }

   public void setLon(double lon) {
      this.lon = lon;
   }

   public double getHGeoidM() {
      return this.hGeoidM;
   }

   public boolean hasHGeoidM() {
      return hGeoidM != -9999999.0;
   }

   public double getHEllipsoidM() {
      return this.hEllipsoidM;
   }

   /**
    * Height-above-ellipsoid counterpart of hasHGeoidM; injectSusbscribeQos, injectToSessionInfo
    * and toMap use it to decide whether to emit that value.
    */
   public boolean hashEllipsoidM() {
      return hEllipsoidM != -9999999.0;
   }

   public String getStationId() {
      if (this.stationId == null) return "";
      return this.stationId.trim();
   }

   public boolean hasStationId() {
      return getStationId().length() > 0;
   }

   public String getBtName() {
      if (this.btName == null) return "";
      return this.btName.trim();
   }

   public boolean hasBtName() {
      return getBtName().length() > 0;
   }

   public String getBtAddress() {
      if (this.btAddress == null) return "";
      return this.btAddress.trim();
   }

   public boolean hasBtAddress() {
      return getBtAddress().length() > 0;
   }

   public String getImei() {
      if (this.imei == null) return "";
      return this.imei.trim();
   }

   public boolean hasImei() {
      return getImei().length() > 0;
   }
   
   /**
    * @return IP address of the RTK base station or comma separated list IPs.
    */
   public String getBaseStationsForced() {
      if (this.baseStationsForced == null) return "";
      return this.baseStationsForced.trim();
   }
   
   public boolean hasBaseStationsForced() {
      return getBaseStationsForced().length() > 0;
   }
   
   /**
    * @return IP address of the RTK base station or comma separated list IPs
    */
   public Set<String> getBaseStationsForcedSet() {
      return FennetroConstants.csvToStringSet(getBaseStationsForced(), ",");
   }

   /**
    * @return IP address of the RTK base station or the first IP if more than one
    */
   public String getBaseStationForcedFirst() {
      // The early return skips splitting an empty string; the later size check also returns ""
      // when splitting leaves no entries.
      if (!hasBaseStationsForced()) return "";
      Set<String> all = getBaseStationsForcedSet();
      // Which element comes first depends on the iteration order of the set that csvToStringSet
      // returns.
      if (all.size() > 0) return all.iterator().next();
      return "";
   }

   public void setLoginName(String loginName) {
      this.loginName = loginName;
   }

   /**
    * Takes a height above mean sea level and stores it as the geoid height, i.e. the value read by
    * getHGeoidM.
    */
   public void sethGeoidM(double hMeanSeaLevelM) {
      this.hGeoidM = hMeanSeaLevelM;
   }

   public void sethEllipsoidM(double hEllipsoidM) {
      this.hEllipsoidM = hEllipsoidM;
   }

   public void setStationId(String stationId) {
      this.stationId = stationId;
   }

   public void setBtName(String btName) {
      this.btName = btName;
   }

   public void setBtAddress(String btAddress) {
      this.btAddress = btAddress;
   }

   public void setImei(String imei) {
      this.imei = imei;
   }
   
   public void setBaseStationsForced(String baseStationsForced) {
      this.baseStationsForced = baseStationsForced;
   }

   public String toCsv() {
      return toMap().toCsv();
   }
   
   public String toJson(int indent) {
      return toMap().toJson(indent);
   }
   
   @Override
   public String toString() {
      return toJson(2);
   }
   
   /**
    * @return The login name used in the App Portal, never null
    */
   public String getLoginNameAppPortal() {
      // Unlike the other string getters this value is not trimmed, so a value of only spaces
      // counts as present in hasLoginNameAppPortal.
      return (this.loginNameAppPortal == null) ? "" : this.loginNameAppPortal;
   }

   public void setLoginNameAppPortal(String loginNameAppPortal) {
      this.loginNameAppPortal = loginNameAppPortal;
   }

   public boolean hasLoginNameAppPortal() {
      return getLoginNameAppPortal().length() > 0;
   }
}
