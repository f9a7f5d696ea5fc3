package net.fennetro.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.WboxMessage;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingSibInfo;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.GeoidHeightFile;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.rtk.GnssDeviceRole;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

public class GpsData extends GpsDataObjectValue
                     implements Serializable, GpsDataKeys, GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Comparable<GpsData> {
   private static Logger             log                   = LoggerFactory.getLogger(GpsData.class.getSimpleName());
   
   private static JacksonGpsDataDeserializer GPSDATA_DESERIALIZER = new JacksonGpsDataDeserializer();
   
   private static final long         serialVersionUID      = 1424791523569793042L;
   
   /** Minimum speed, bigger equals speed */
   public static final transient int MIN_TO_BE_SPEED_KMH   = 1;
   
   /**
    * 5 * 60 * 1000 = 300000 ms, five minutes.
    */
   private final static long GPRS_OUTDATED_NORMAL_RANGE_MS = 5 * 60 * 1000;
   
   /**
    * Transient: Java serialization does not write it, and this initializer is not rerun when an
    * instance is deserialized.
    */
   private transient GpsDataStructureHelper structureHelper = null;
   
   /******************************* Transient util **************************************************************/
   /**
    * These transient fields are not serialized; after deserialization they are null, and
    * poiKeyCached is rebuilt lazily by getPoiKey.
    */
   private transient String sentenceTypeTransient;
   
   /**
    * Telematics tracks are marked by the absence of a track type value.
    */
   public static final String VALUE_TRACKTYPE_TELEMATICS = null;
   public static final String VALUE_TRACKTYPE_POI = "p";
   
   
   /**
    * Transient fields are not serialized, so after deserialization all four are null.
    * getNumInView and getRefStationId turn null into 0 and "", while getSentence and
    * getHorizontalDilution return null as is.
    */
   private transient String numInViewTransient;
   private transient String horizontalDilutionTransient;
   private transient ArrayList<SatelliteFrequenceInfo> satellitesTransient;
   private transient String refStationIdTransient;
   /**
    * Transient, so Java serialization does not carry the checksum; it is null until set again.
    */
   private transient String checksumTransient;
   //This value is not persisted.
   private transient String timeSinceLastUpdateTransient;
   
   private transient String syncStateTransient;
   private transient Map<String, String> userMapTransient;
   private transient String userDataTransient;

   private transient Object userObjectTransient;
   
   private transient Map<String, PoiKey> poiMapCached;
   /**
    * Parsed key shared by the getters. It is filled by getPoiUniqueId,
    * getPoiUniqueIdWithoutInputId, setPoiKey, setPoiUniqueId and getPoiMap.
    */
   private transient PoiKey poiKeyCached;
   private transient PoiConfig poiConfigCached;
   
   // not serialized
   private transient boolean dataSendTransient;

   private final transient Object userMapTransientMonitor = new Object();
   
   public GpsData(String gpsDataCSV) {
      super();
      structureHelper = new GpsDataStructureHelper(this);
      parseCsvNmeaData(gpsDataCSV, ",");
      // Only the default separator path reorders parent relations. The two-argument constructor
      // skips this step.
      reorderGpsDataParentRelations();
      finalStructureCheck();
   }
   
   public GpsData(String firstSentence, String onSeparator) {
      super();
      structureHelper = new GpsDataStructureHelper(this);
      parseCsvNmeaData(firstSentence, onSeparator);
      finalStructureCheck();
   }

   public <T> GpsData(Map<String, T> map) {
      super();
      structureHelper = new GpsDataStructureHelper(this);
      if (map==null || map.isEmpty())
         return;
      // Only the first value is inspected. When it is a GpsDataAttribValue, every value is cast as
      // one, so a mixed map throws ClassCastException.
      if (!map.isEmpty() && (map.values().iterator().next() instanceof GpsDataAttribValue)) {
         if (map instanceof TreeMap) {
            // A TreeMap is adopted as the backing valueMap itself, so later changes to either side
            // are shared.
            this.valueMap = (TreeMap<String, GpsDataAttribValue>)map;
         }
         else {
            for (Map.Entry<String, T> ee : map.entrySet()) {
               this.valueMap.put(ee.getKey(), (GpsDataAttribValue) ee.getValue());
            }
         }
      }
      else {
         for (Map.Entry<String, T> ee : map.entrySet()) {
            // Raw values are converted per key by the factory, so the key decides the value type.
            this.valueMap.put(ee.getKey(), GpsDataAttribFactory.getInstance().toValue(ee.getKey(), ee.getValue()));
         }
      }
      migrateLegacyData();
      finalStructureCheck();
  }

   /**
    * $GPGSV,1,1,03,07,,,40,14,,,36,20,,,20*72
    * $GPGSV,1,1,01,07,,,40*79
    *   Satellites in view 1
    *   the last is the checksum
    * @param gsvSentences
    */
   public GpsData(String[] gsvSentences) {
      super();
      structureHelper = new GpsDataStructureHelper(this);
      // Rejects null and empty input. Each sentence adds its satellite info to this same instance.
      if (gsvSentences == null || gsvSentences.length < 1)
         throw new IllegalArgumentException("Empty NMEA GPS data '$GPGSV'");
      for (String sentence : gsvSentences) {
         addGSVInfo(sentence);
      }
   }
   
   public GpsData() {
      // Parses the bare sentence type, so the result is an empty $FENNETRO record.
      this("$FENNETRO");
   }
   
   /**
    * @param poi true sets the current timestamp, a zero speed and a zero course
    */
   public GpsData(boolean poi) {
      this();
      if (poi) {
         // A POI always carries the current timestamp, a zero speed and a zero course.
         setCurrentTimestamp(true);
         setSpeedKnots("0");        // we always provide a speed
         setCourse("0");
      }
   }
   
   /** param to be stdKey */
   public static final PathId toStdPathId(String stdKey) {
      if (stdKey==null) return null;
      // The prefix is added only when missing, so "x" and "std.x" give the same path.
      if (stdKey.startsWith("std.")) {
         return new PathId(stdKey);
      }
      return new PathId("std."+stdKey);
   }
   
   /** param to be poi key */
   public static final PathId toPoiPathId(String poiKey) {
      if (poiKey==null) return null;
      if (poiKey.startsWith("poi.")) {
         return new PathId(poiKey);
      }
      return new PathId("poi."+poiKey);
   }

   public static double getDistanceHaversineM(double lat1deg, double lng1, double lat2deg, double lng2) {
      return GnssHelper.getDistanceKmHaversine(lat1deg, lng1, lat2deg, lng2)*1000.0;
   }
   
   public static boolean isWebAdditionalInputId(String key) {
      if (key == null || key.length() == 0)
         return false;
      // mts and modifiedBy are accepted without the '_' prefix. All other web keys need it and
      // must be in the fixed list.
      if (key.equals("mts") || key.equals("modifiedBy"))
         return true;
      if (!key.startsWith("_"))
         return false;
      if (key.equals("_loginName") || key.equals("_date") || key.equals("_latlon") || key.equals("_address") || key.equals("_transferCsv"))
         return true;
      return false;
   }
   
   public static boolean isInternalInputId(String key) {
      if (key == null || key.length() == 0)
         return false;
      if (key.startsWith("_"))
         return true;
      // A key without '@' and without '/' counts as internal, as does any key starting with '_'.
      if (!key.contains("@") && !key.contains("/"))
         return true;
      return false;
   }

   /**
    * Moves a point by the given distance in meters into the given direction.
    * @return [lat, lng] of the moved point
    */
   public static double[] movePoint(double lng, double lat, double distanceM, double bearing) {
      // The parameters are taken as lng then lat, but the result is ordered lat then lng. The
      // distance is converted to km for Coordinate.
      Coordinate moved = Coordinate.getOffsetCoordinate(lat, lng, distanceM / 1000.0, bearing);
      return new double[]{moved.getLat(), moved.getLng()};
   }

   public boolean isFENNETRO() {
      if (sentenceTypeTransient==null)
         return false;
      return sentenceTypeTransient.startsWith("$FENNETRO");
   }

   public boolean isJSON() {
      if (sentenceTypeTransient==null)
         return false;
      return sentenceTypeTransient.startsWith("json") || sentenceTypeTransient.startsWith("{") || sentenceTypeTransient.startsWith("[");
   }

   public boolean isGPRMC() {
      if (sentenceTypeTransient == null || sentenceTypeTransient.length() < 6)
         return false;
      if (!(sentenceTypeTransient.charAt(0) =='$' && sentenceTypeTransient.charAt(1) =='G')) return false;
      // Index 2 is the talker id. Characters 3 to 5 carry the sentence type.
      if (sentenceTypeTransient.charAt(3) =='R' && sentenceTypeTransient.charAt(4) =='M' && sentenceTypeTransient.charAt(5) =='C') {
         // This check also creates the main GNSS info if needed and stores the talker id, so it
         // changes state even when only queried.
         GnssInfo gnssMain = this.getGnssInfoMain(true);
         gnssMain.setTalkerId(sentenceTypeTransient.charAt(2));
         return true;
      }
      return false;
   }

   public boolean isGPGGA() {
      if (sentenceTypeTransient==null || sentenceTypeTransient.length() < 6)
         return false;
      if (!(sentenceTypeTransient.charAt(0) =='$' && sentenceTypeTransient.charAt(1) =='G')) return false;
      if (sentenceTypeTransient.charAt(3) =='G' && sentenceTypeTransient.charAt(4) =='G' && sentenceTypeTransient.charAt(5) =='A') {
         GnssInfo gnssMain = this.getGnssInfoMain(true);
         gnssMain.setTalkerId(sentenceTypeTransient.charAt(2));
         return true;
      }
      return false;
   }

   public boolean isGPGSV() {
      if (sentenceTypeTransient==null || sentenceTypeTransient.length() < 6)
         return false;
      if (!(sentenceTypeTransient.charAt(0) =='$' && sentenceTypeTransient.charAt(1) =='G')) return false;
      if (sentenceTypeTransient.charAt(3) =='G' && sentenceTypeTransient.charAt(4) =='S' && sentenceTypeTransient.charAt(5) =='V') {
         GnssInfo gnssMain = this.getGnssInfoMain(true);
         gnssMain.setTalkerId(sentenceTypeTransient.charAt(2));
         return true;
      }
      return false;
   }
   
   public void setSentenceTypeTransient(String sentenceTypeTransient) {
      this.sentenceTypeTransient = sentenceTypeTransient;
   }

   public static boolean isNmeaStartSentence(String sentenceType) {
      if (sentenceType == null || sentenceType.length() < 6) return false;
      char talkerId = sentenceType.charAt(2);
      // A blank talker id is rejected before the talker id table is consulted.
      if (talkerId == ' ') return false;
      if (sentenceType.charAt(0) =='$' && sentenceType.charAt(1) =='G') {
         if (GnssInfoKeys.TalkerId.isValidTalkerId(talkerId)) {
            return true;
         }
      }
      return false;
   }
   
   public static boolean isNmeaStartSentence(String sentenceType, String filter) {
      if (!isNmeaStartSentence(sentenceType)) return false;
      if (filter == null || filter.length() < 3) return false;
      // Only the first three characters of the filter are compared, against positions 3 to 5 of
      // the sentence.
      if (sentenceType.charAt(3) == filter.charAt(0) &&
            sentenceType.charAt(4) == filter.charAt(1) &&
            sentenceType.charAt(5) == filter.charAt(2)) {
         return true;
      }
      return false;
   }
   
   public boolean isValid() {
      // The order matters. GGA decides by fix quality, GSV counts as valid whenever it is
      // recognised, and every other sentence needs a main GNSS info.
      if (isGPGGA()) {
         return GnssInfoKeys.FixQuality.INVALID != getQuality();
      }
      if (isGPGSV()) {
         return true;
      }
      if (getGnssInfoMain() == null) {
         return false;
      }
      return getGnssInfoMain().isValid();
   }

   public String getLogId() {
      CsvBuffer buf = new CsvBuffer(32);
      buf.append("poiUniqueId", getPoiUniqueId());
      buf.append("guid", getGuid());
      if (hasAlarm()) {
         buf.append("alarm", getAlarmType());
      }
      buf.append("ts", getTimestampUTCIsoStrT());
      return buf.toString();
   }
   
   public String getLoginName() {
      return getInfo("_loginName");
   }

   public void setLoginName(String loginName) {
      // Null or empty removes the login name instead of storing a blank.
      if (loginName == null || loginName.length() == 0) {
         this.removeTrailingInfo("_loginName");
      }
      else {
         this.addTrailingInfo("_loginName", loginName);
      }
   }

   public boolean hasConverterProtocol() {
      String protocolType = this.getInfo("wProtocol", (String)null);
      // Only the protocol WIN counts as converter. Any other protocol value counts as console.
      return protocolType != null && "WIN".equals(protocolType);
   }

   /**
    * Checks if wProtocol is set and is not WIN
    */
   public boolean hasConsoleProtocol() {
      String protocolType = this.getInfo("wProtocol", (String)null);
      if (protocolType == null) return false;
      if ("WIN".equals(protocolType)) return false;
      return true;
   }

   /**
    * Checks for MUL or MTRA
    */
   public boolean hasConsoleProtocolSummer() {
      String protocolType = this.getInfo("wProtocol", (String)null);
      if (protocolType == null) return false;
      if ("MUL".equals(protocolType)) return true;
      if ("MTRA".equals(protocolType)) return true;
      return false;
   }

   public boolean hasConsoleProtocolWinter() {
      // True for any wProtocol other than WIN, MUL and MTRA.
      return hasConsoleProtocol() && !hasConsoleProtocolSummer();
   }

   /**
    * Checks for a console protocol or for keys sent by a console (st, wConsole, spreading dosages)
    */
   public boolean hasConsoleKeys() {
      return hasConsoleProtocol() || hasInfo("st") || hasInfo("wConsole") ||
            hasInfo(KEY_SPREADING_DOSAGE_TOTAL_G_SQM) ||
            hasInfo(KEY_SPREADING_DOSAGE_FLUID_G_SQM);
   }
   
   public String getConverterStatus() {
      return getInfo("st");
   }
   
   public boolean hasConverterKeys() {
      return hasConverterProtocol() || hasInfo(KEY_CONVERTER_IN3) ||
            hasInfo(KEY_CONVERTER_IN4) || hasInfo(KEY_CONVERTER_IN5);
   }
   
   public boolean hasConverterOrConsoleKeys() {
      return hasConsoleKeys() || hasConverterKeys() || hasInfo("fw");
   }
   
   public Set<String> getUserTagSet(String deflt) {
      return FennetroConstants.csvToStringSet(getUserTags(deflt), ";");
   }
   
   public void setUserTagSet(Set<String> tagSet) {
      // Tags are joined with ';', matching the separator getUserTagSet splits on. Null removes the
      // tags.
      setUserTags(tagSet != null ? String.join(";", tagSet) : null);
   }
   
   public String getUserTags(String deflt) {
      return getInfo("userTags", deflt);
   }
   
   public String setUserTags(String userTags) {
      if (userTags == null)
         return this.removeTrailingInfo("userTags");
      return this.putInfo("userTags", userTags);
   }
   
   public boolean hasUserTags() {
      return hasInfo("userTags");
   }
   
   public boolean hasPlough() {
      if (hasInfo(KEY_PLOUGH) || hasInfo(KEY_PLOUGH1) || hasInfo(KEY_PLOUGH2)) {
         int nump = 0;
         // PLOUGH1 takes precedence over PLOUGH, and PLOUGH2 is added to it. For example,
         // PLOUGH1=0 with PLOUGH=1 gives 0, because PLOUGH is then ignored.
         if (hasInfo(KEY_PLOUGH1)) {
            nump = getInfo(KEY_PLOUGH1, 0);
         }
         else if (hasInfo(KEY_PLOUGH)) {
            nump = getInfo(KEY_PLOUGH, 0);
         }
         if (hasInfo(KEY_PLOUGH2)) {
            nump += getInfo(KEY_PLOUGH2, 0);
         }
         return nump > 0;
      }
      return false;
   }

   public boolean isPloughingWithSpeed() {
      return isPloughing() && hasSpeedNotable();
   }
   
   public boolean isPloughing() {
      if (hasInfo(KEY_PLOUGHING) || hasInfo(KEY_PLOUGHING1) || hasInfo(KEY_PLOUGHING2)) {
         int nump = 0;
         // Same precedence as hasPlough: PLOUGHING1 over PLOUGHING, plus PLOUGHING2.
         if (hasInfo(KEY_PLOUGHING1)) {
            nump = getInfo(KEY_PLOUGHING1, 0);
         }
         else if (hasInfo(KEY_PLOUGHING)) {
            nump = getInfo(KEY_PLOUGHING, 0);
         }
         if (hasInfo(KEY_PLOUGHING2)) {
            nump += getInfo(KEY_PLOUGHING2, 0);
         }
         return nump > 0;
      }
      return false;
   }
   
   public boolean isSummerActivityWithSpeed() {
      return isSummerActivity();
   }
   
   /**
    * @return False on winter protocols
    */
   public boolean isSummerActivity() {
      if (!hasConsoleProtocolSummer()) return false;
      return hasInfo(KEY_CLEAN_POST_ON) || hasInfo(KEY_MOWER_POST_ON) || hasInfo(KEY_MOWER_ARM_ON) || hasInfo(KEY_MOWER_STRIP_ON);
   }
   
   public boolean hasSpeedNotable() {
      int speed = getSpeedKmhInt();
      short sats = this.getNumSatellitesShort();

      // Allow 1 km/h only if we have more that 4 satellites
      return (sats < 1 ? 8 : sats) > 4 && speed >= MIN_TO_BE_SPEED_KMH || speed >= 4;
   }
   
   public boolean isSpreadingWithSpeed() {
      return isSpreading() && hasSpeedNotable();
   }
   
   public boolean isSpreading() {
      if (!hasInfo(KEY_SPREADING_DOSAGE_TOTAL_G_SQM))
         return false;
      return getFixed_SPREADING_DOSAGE_TOTAL_G_SQM(false) > 0.0D;
   }
   
   public String getParentGuid() {
      GpsData parentGpsData = getParent(false);
      if (parentGpsData != null) {
         String guid = parentGpsData.getGuid();
         if (guid != null) {
            return guid;
         }
      }
      return "";
   }
   
   public String setParentGuid(String uniqueId, String guid) {
      // An existing parent for uniqueId is left unchanged, including its guid. A new parent is
      // inserted only when none exists. uniqueId is always returned.
      GpsData parentInfo = getParent(uniqueId);
      if (parentInfo == null) {
         GpsData parent = structureHelper.insertNewParent();
         parent.setPoiUniqueId(uniqueId);
         parent.setGuid(guid);
      }
      return uniqueId;
   }
   
   public Set<String> getParentGuids() {
      GpsData gpsData = this;
      Set<String> parens = null;
      String parent = null;
      // Walks the whole parent chain upwards. The result is null, not empty, when there is no
      // parent, and duplicate guids collapse in the set.
      do {
         gpsData = gpsData.getParent(false);
         if (gpsData != null) {
            if (parens == null)
               parens = new HashSet<String>();
            parent = gpsData.getGuid();
            parens.add(parent);
         }
      } while (gpsData != null);
      return parens;
   }
   
   public boolean hasParentGuids() {
      Set<String> parentGuids = getParentGuids();
      return parentGuids != null && parentGuids.size() > 0;
   }
   
   public Set<String> getParentPoiUniqueIds() {
      GpsData gpsData = this;
      Set<String> parens = null;
      String parent = null;
      do {
         gpsData = gpsData.getParent(false);
         if (gpsData != null) {
            if (parens == null)
               parens = new HashSet<String>();
            parent = gpsData.getPoiUniqueId();
            parens.add(parent);
         }
      } while (gpsData != null);
      return parens;
   }
   
   public String getParentGuid(String uniqueId) {
      GpsData parentGpsData = getParent(uniqueId);
      if (parentGpsData != null) {
         String guid = parentGpsData.getGuid();
         if (guid != null) {
            return guid;
         }
      }
      return "";
   }
   
   public boolean isSpreadingFluid() {
      if (!hasInfo(KEY_SPREADING_DOSAGE_FLUID_G_SQM))
         return false;
      return getInfo(KEY_SPREADING_DOSAGE_FLUID_G_SQM, 0d) > 0.0D;
   }

   public double getSpreadingDosageGperSQM(double previousDosage_GperSQM) {
      double dosage_GperSQM = getFixed_SPREADING_DOSAGE_TOTAL_G_SQM(true);
      // Readings above 80 g/sqm are treated as implausible, and the caller's previous dosage is
      // returned instead.
      if (dosage_GperSQM > 80) {
         log.error(getTimestampUTCIsoStr() + " " + getGuid() + " Got very high spreadingDosageTotal_gsqm=" + dosage_GperSQM + " calculating with previous=" + previousDosage_GperSQM);
         return previousDosage_GperSQM;
      }
      return dosage_GperSQM;
   }
   
   private double getFixed_SPREADING_DOSAGE_TOTAL_G_SQM(boolean logError) {
      double dryDosage_GperSQM = getInfo(KEY_SPREADING_DOSAGE_TOTAL_G_SQM, 0d);
      double fluidDosage_GperSQM = getInfo(KEY_SPREADING_DOSAGE_FLUID_G_SQM, 0d);
      
      // EN1 and BLE consoles may send 0 for dry while fluid has a value, then the fluid value is used
      boolean crappyZeroDrySensor =
            (
            (getInfo("wProtocol", "").equals("EN1") ||
                  getInfo("wProtocol", "").equals("BLE"))    &&                
                  FennetroConstants.equals(dryDosage_GperSQM, 0.0d, 3.0d) &&
            !FennetroConstants.equals(fluidDosage_GperSQM, 0.0d, 3.0d) &&
            getTimestampUtcIsoStr().compareTo("2020-12-01") > 0);
      if (crappyZeroDrySensor) {
         if (logError)
            log.error(getTimestampUTCIsoStr() + " " + getGuid() + " Got 0 spreadingDosageTotal_gsqm but not 0 spreadingDosageFluid_gsqm. Use spreadingDosageFluid_gsqm " + fluidDosage_GperSQM + " for spreadingDosageTotal_gsqm ");
         return fluidDosage_GperSQM;
      }
      
      return dryDosage_GperSQM;
   }

   public double getSpreadingDosageLiterPerSQM(double density_KgPerDM3, double previousDosage) {
      // The fallback is scaled by the density as passed in, before the default density below
      // replaces a value near zero.
      double dosagePreviousGperSQM = getSpreadingDosageGperSQM(previousDosage * density_KgPerDM3);
      // use a default density if none is delivered
      if (density_KgPerDM3 <= 0.0001D) {
         density_KgPerDM3 = 1.175D;
      }
      // liter = g / kg/dm3;
      double gramPerQM = dosagePreviousGperSQM / density_KgPerDM3;
      double literPerQM = gramPerQM / 1000.0D;
      return literPerQM;
   }

   /**
    * @return the result in Liters per meter track
    */
   public double getSpreadingFluidLiterPerM(double density_KgPerDM3, double previousDosage) {
      // The result is liters per meter of track, because the dosage here is already multiplied by
      // the spreading width.
      double dosagePreviousGperM = getSpreadingFluidDosageGperM(previousDosage * density_KgPerDM3);
      // use a default density if none is delivered
      if (density_KgPerDM3 <= 0.0001D) {
         density_KgPerDM3 = 1.175D;
      }
      // liter = g / kg/dm3;
      double gramPerQM = dosagePreviousGperM / density_KgPerDM3;
      double literPerQM = gramPerQM / 1000.0D;
      return literPerQM;
   }

   public boolean isMowerStripOn() {
      return this.getInfo(KEY_MOWER_STRIP_ON, false);
   }

   public boolean isMowerArmOn() {
      return this.getInfo(KEY_MOWER_ARM_ON, false);
   }

   public boolean isMowerArmFrontOn() {
      return this.getInfo(KEY_MOWER_ARM_FRONT_ON, false);
   }

   public boolean isMowerArmTailOn() {
      return this.getInfo(KEY_MOWER_ARM_TAIL_ON, false);
   }

   public boolean isMowerPostOn() {
      return this.getInfo(KEY_MOWER_POST_ON, false);
   }

   public boolean isCleanPostOn() {
      return this.getInfo(KEY_CLEAN_POST_ON, false);
   }

   public double getSpreadingDosageGperM(double previousDosage_GperSQM) {
      // Both the dosage and the spreading width must be present, otherwise 0 is returned. For
      // example, 20 g/sqm times 6 m gives 120 g per meter of track.
      if (!hasInfo(KEY_SPREADING_DOSAGE_TOTAL_G_SQM) || !hasInfo(KEY_SPREADING_WIDTH_M))
         return 0.0D;
      try {
         double dosagePreviousGperSQM = getSpreadingDosageGperSQM(previousDosage_GperSQM);         
         double widthM = getInfo(KEY_SPREADING_WIDTH_M, 0D);
         return dosagePreviousGperSQM * widthM;
      }
      catch (Throwable ee) {
         ee.printStackTrace();
         return 0;
      }
   }

   public double getSpreadingDosageFluidGperSQM(double previousDosage_GperSQM) {
      double dosage_GperSQM = getInfo(KEY_SPREADING_DOSAGE_FLUID_G_SQM, 0d);
      // Fluid readings above 20 g/sqm are treated as implausible, and the previous dosage is
      // returned.
      if (dosage_GperSQM > 20) {
         log.error(getTimestampUTCIsoStr() + " " + getGuid() + " Got very high spreadingDosageFluid_gsqm=" + dosage_GperSQM + " calculating with previous=" + previousDosage_GperSQM);
         return previousDosage_GperSQM;
      }
      return dosage_GperSQM;
   }

   public double getSpreadingFluidDosageGperM(double previousDosage_GperSQM) {
      if (!hasInfo(KEY_SPREADING_DOSAGE_FLUID_G_SQM) || !hasInfo(KEY_SPREADING_WIDTH_M))
         return 0.0D;
      try {
         double dosagePreviousGperSQM = getSpreadingDosageFluidGperSQM(previousDosage_GperSQM);         
         double widthM = getInfo(KEY_SPREADING_WIDTH_M, 0D);
         return dosagePreviousGperSQM * widthM;
      }
      catch (Throwable ee) {
         ee.printStackTrace();
         return 0;
      }
   }
   
   /**
    * Create a GpsData entry with the given key/value pairs.
    * @param commaSeparatedKeyValues  key1=value1, key2=value2
    * @return
    */
   public static GpsData createFromKeyValues(String commaSeparatedKeyValues) {
      return createFromKeyValues(new GpsData(), commaSeparatedKeyValues, ",");
   }
   
   /**
    * @return The guid number or null if not set
    */
   public String getGuid() {
      final GpsDataAttribValue guidAttribVal = getStd(true).getDirect("guid");
      if (guidAttribVal==null || guidAttribVal.isNull())
         return null;
      return guidAttribVal.asString();
   }

   /**
    * Sets the given guid
    * @param guid The new guid
    */
   public void setGuid(String guid) {
      getStd(true).putDirect("guid", new GpsDataTrivialValue(guid));
   }
   
   /**
    * Resets (removes) the original and generates a new guid.
    */
   public void reinitializeIds() {
      // The guid must be removed first, otherwise generateGuidIfMissing keeps the old one.
      removeTrailingInfo("guid");
      generateGuidIfMissing();
   }
   
   /**
    * Generates new ids, sets the timestamp to now, the speed to 0 and removes the course.
    * 
    * @param resetCoordinates If true the coordinates are removed as well
    */
   public void reinitializeGpsFields(boolean resetCoordinates) {
      reinitializeIds();
      setTimestamp(Calendar.getInstance(), true);
      setSpeedKmh(0f);
      setCourse((String) null);
      if (resetCoordinates) {
         setLatitudeNMEA(null, 'N');
         setLongitudeNMEA(null, 'E');
      }
   }

   /**
    * Generates a new guid in the form of a UUID if 'guid' is not set yet.
    */
   private void generateGuidIfMissing() {
      String guid = getGuid();
      // An existing non-empty guid is kept. Only a newly generated UUID is flagged as
      // automatically generated.
      if (guid != null && guid.length() != 0) {
         return;
      }
      guid = UUID.randomUUID().toString();

      StdInfo stdInfo = getStd(true);
      stdInfo.putDirect("guid", new GpsDataTrivialValue(guid));
      stdInfo.setGuidGeneratedAutomatically(true);
   }
   
   public boolean isGuidGeneratedAutomatically() {
      return getStd(true).isGuidGeneratedAutomatically();
   }

   /**
    * Fill the given GpsData entry with the given key/value pairs.
    * @param gpsData     Reusing an instance to reduce impact of object creation
    * @param commaSeparatedKeyValues  key1=value1, key2=value2
    * @return
    */
   private static GpsData createFromKeyValues(GpsData gpsData, String commaSeparatedKeyValues, String pairSeparator) {
      Map<String, String> keyValues = CSVToMap(commaSeparatedKeyValues, pairSeparator);
      return createFromKeyValues(gpsData, keyValues);
   }

   /**
    * Same as {@link #createFromKeyValues(GpsData, String, String)} only the input format is different
    * @return
    */
   private static GpsData createFromKeyValues(GpsData gpsData, Map<String, String> keyValues) {
      // The sentence-type token is dropped as a key, and the type is set directly instead.
      keyValues.remove("$FENNETRO");
      gpsData.sentenceTypeTransient = "$FENNETRO";
      
      {
         String guid = keyValues.get("guid");
         if (guid != null) {
            // The guid is applied through its setter before the generic loop copies all entries.
            gpsData.setGuid(guid);
         }
      }
      Iterator<Map.Entry<String, String>> iter = keyValues.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<String, String> entry = iter.next();
         if ("i".equals(entry.getKey()) && "$FENNETRO".equals(entry.getValue())) {
            // skip the first item $FENNETRO
            continue;
         }

         // Null values are skipped, so they never overwrite or create entries.
         if (entry.getValue() == null) {
            continue;
         }
         gpsData.valueMap.put(entry.getKey(), GpsDataAttribFactory.getInstance().toValue(entry.getKey(), entry.getValue(), true));
      }

      // The talker id is applied through GnssInfo after the generic copy so the main GNSS info
      // holds it.
      if (keyValues.containsKey(GnssInfo.KEY_TALKER_ID)) {
         GnssInfo gnssMain = gpsData.getGnssInfoMain(true);
         gnssMain.setTalkerId(keyValues.get(GnssInfo.KEY_TALKER_ID));
      }
      
      // Legacy keys are migrated only after all values are in place.
      gpsData.migrateLegacyData();
      return gpsData;
   }
   
   public static GpsData parseOneCsvOrJson(String text, boolean replaceNlConstant) {
      if (text == null ) {
         return null;
      }
      text = FennetroConstants.trimFront(text);
      if (text.length()==0) {
         return null;
      }
      // Only CSV input must start with '$', and only CSV gets "&NL;" turned back into newlines for
      // multiline sensor info. JSON goes to the same constructor unchanged.
      if(!FennetroConstants.isJson(text)) {
         if (!text.startsWith("$")) {
            log.warn("Ignoring csv location not starting with $: " + text);
            return null;
         }
         if (replaceNlConstant)
            text = ReplaceVariable.replaceAll(text, "&NL;", "\n");  // parse sensor info, multiline
      }
      return new GpsData(text);
   }   

   /*
    * Parses GPS data from JSON, $FENNETRO key/value lines or $GPRMC/$GPGGA sentences, and migrates
    * legacy flat keys into the poi, std and GNSS structures.
    */

   /**
    * Try to migrate legacy data
    *
    */
   public void migrateLegacyData() {
      // The whole migration holds valueMapMutex, so code locking the same mutex never sees a
      // half-migrated map.
      synchronized(valueMapMutex){

         //fix . in key
         List<String> removeList = new ArrayList<String>();
         // Changes are collected and applied after the loop, since valueMap cannot change while
         // it is iterated. Dots become '_', so "a.b" becomes "a_b" and overwrites any existing
         // "a_b" when the adds are put.
         Map<String, GpsDataAttribValue> addMap = new HashMap<String, GpsDataAttribValue>();
         for (Map.Entry<String, GpsDataAttribValue> entry: valueMap.entrySet()) {
            if(entry.getKey().indexOf(".") != -1){
               String newKey = entry.getKey().replace(".", "_");
               log.error("Usage ofreserved path separator . in key: "+entry.getKey()+", replaced by new key: "+newKey);
               addMap.put(newKey, entry.getValue());
               removeList.add(entry.getKey());
            }else{
               String json2023Key = GnssDeviceRole.getJson2023KeyByJson2022Key(entry.getKey());
               if(json2023Key != null){
                  // A 2022 key is renamed only if its 2023 key is absent; otherwise both
                  // stay.
                  if(valueMap.containsKey(json2023Key) == false){
                     addMap.put(json2023Key, entry.getValue());
                     removeList.add(entry.getKey());
                  }
               }
               if(entry.getValue() != null && entry.getValue() instanceof BackwardsCompatibleObjectTypeHolder_I){
                  ((BackwardsCompatibleObjectTypeHolder_I)entry.getValue()).renameObjectTypeKey("fennetroType","objectType");
               }
            }
         }
         for(String remove: removeList){
            valueMap.remove(remove);
         }
         valueMap.putAll(addMap);


         //gnss related are converted to its own structure. It is not allowed that gnss attributes are mixed into the std or poi part
         GpsDataAttribValue gnssInfoValueLegacy = valueMap.get(GnssDeviceRole.loc.toString());
         GnssInfo gnssInfoMain = getGnssInfoMain(false);
         // A GnssInfo stored flat under loc wins over the existing main info and is removed
         // from the flat map.
         if(gnssInfoValueLegacy != null && gnssInfoValueLegacy instanceof GnssInfo){
            gnssInfoMain = (GnssInfo) gnssInfoValueLegacy;
            valueMap.remove(GnssDeviceRole.loc.toString());
         }
         if(gnssInfoMain == null){
            gnssInfoMain = new GnssInfo();
         }
         gnssInfoMain.extractFromGpsData(this, true);
         // Stored only if extraction found data, so an empty GNSS structure is never added.
         if(gnssInfoMain.hasData()){
            putGnssInfo(GnssDeviceRole.loc, gnssInfoMain);
         }

         //migrate pois in legacy structure
         migrateLegacyPoiData();

         //migrate wbox
         migrateWboxInfo();

         //reverse geocodings
         migrateReverseGeocodings();

         ///check no key is misplaced
         List<String> migrateKeys = new ArrayList<String>();
         // Runs last, after the poi, wbox and geocoding steps have moved their keys, so only
         // leftovers go into std. Removal is deferred until after the loop.
         for(String key: this.valueMap.keySet()){
            if(GpsDataStructureHelper.isStructureKey(key) == false){
               log.warn("Inconsistency during migration. Key "+key+" could not be sorted into a well known structure (poi, std, parent). "
                     + "Put it into std.");
               getStd(true).putDirect(key, valueMap.get(key));
               migrateKeys.add(key);
            }
         }
         for(String migratedKey: migrateKeys){
            valueMap.remove(migratedKey);
         }
      }
   }

   /**
    * Logs every key which is not sorted into a well known structure
    */
   private void finalStructureCheck() {
      for(String key: this.valueMap.keySet()){
         if(GpsDataStructureHelper.isStructureKey(key) == false){
            // A fresh Throwable is logged so the stack shows where the check ran.
            log.error("!!!! ERROR during migration. Key "+key+" could not be sorted into a well known structure (poi, std, parent). GpsData: \n"+this, new Throwable());
         }
      }
   }

   /**
    * Migrate POI legacy data
    */
   private void migrateLegacyPoiData(){
      fixPoiUniqueId();

      // migration of BlobInfo image
      if(valueMap.containsKey("imageCsv") && !valueMap.containsKey("imageCsv1")) {
         valueMap.put("imageCsv1", valueMap.get("imageCsv"));
      }
      // Always removed, even when imageCsv1 already existed and this value is discarded.
      valueMap.remove("imageCsv");

      // The legacy pi/pt/ps fields become a BlobInfo only when no imageCsv1 exists; they are
      // removed either way. A size "640x480" sets width "640" and height "480", and any other
      // shape leaves both unset.
      if(valueMap.containsKey("pi") && !valueMap.containsKey("imageCsv1")) {
         BlobInfo blobInfo = new BlobInfo();
         blobInfo.setGuid(getInfo("pi", ""));
         blobInfo.setType("image");
         blobInfo.setTypeCounter("1");

         if(hasInfo("pt")) {
            blobInfo.setMimeType(getInfo("pt", ""));
         }
         if(hasInfo("ps")) {
            String[] pisize = getInfo("ps", "").split("x");
            if(pisize.length == 2) {
               blobInfo.setWidth(pisize[0]);
               blobInfo.setHeight(pisize[1]);
            }
         }
         addTrailingInfo("imageCsv1", blobInfo);
      }
      valueMap.remove("pi");
      valueMap.remove("ps");
      valueMap.remove("pt");

      // migration of BlobInfo signature
      if(valueMap.containsKey("sig") && !valueMap.containsKey("signatureCsv1")) {
         BlobInfo blobInfo = new BlobInfo();
         GpsDataAttribValue value = this.getInfo("sig", (GpsDataAttribValue)null);
         // sig is either a plain guid or an object whose single key is the guid. An object with
         // more keys leaves the guid unset.
         if(value instanceof GpsDataTrivialValue) {
            blobInfo.setGuid(value.toCsvValue());
         } else if(value instanceof GpsDataObjectValue) { // was saved as GpsDataObjectValue, containing the guid as unique key
            GpsDataObjectValue objectValue = (GpsDataObjectValue) value;
            if(objectValue.size() == 1) {
               blobInfo.setGuid(objectValue.keySet().iterator().next());
            }
         }
         blobInfo.setType("signature");
         blobInfo.setTypeCounter("1");

         if(hasInfo("sigType")) {
            blobInfo.setMimeType(getInfo("sigType", ""));
         }
         if(hasInfo("sigSize")) {
            String[] sigsize = getInfo("sigSize", "").split("x");
            if(sigsize.length == 2) {
               blobInfo.setWidth(sigsize[0]);
               blobInfo.setHeight(sigsize[1]);
            }
         }
         addTrailingInfo("signatureCsv1", blobInfo);
      }
      valueMap.remove("sig");
      valueMap.remove("sigType");
      valueMap.remove("sigSize");

      // migration of BlobInfo audio
      if(valueMap.containsKey("audio") && !valueMap.containsKey("audioCsv1")) {
         BlobInfo blobInfo = new BlobInfo();
         blobInfo.setGuid(getInfo("audio", ""));
         blobInfo.setType("audio");
         blobInfo.setTypeCounter("1");

         if(valueMap.containsKey("audioType")) {
            blobInfo.setMimeType(getInfo("audioType", ""));
         }
         if(valueMap.containsKey("audioSec")) {
            blobInfo.setDurationSec(getInfo("audioSec", 0));
         }
         addTrailingInfo("audioCsv1", blobInfo);
      }
      valueMap.remove("audio");
      valueMap.remove("audioType");
      valueMap.remove("audioSec");

      Set<String>removeList = new HashSet<String>();
      // Iterates a copy of the key set; removals are deferred to the end.
      Set<String>keys = new HashSet<String>(valueMap.keySet());
      Set<String>imageKeys = new HashSet<String>();
      for(String key: keys) {
         if(key.startsWith("@@")) {
            imageKeys.add(key);
         }else if(key.startsWith("@") &&  imageKeys.contains("@"+key)) {
            log.warn("Key conflict, poi has key @"+key+" as well as key "+key+". Value of @@ wins. Second value will be ignored: "+valueMap.get(key));
            removeList.add(key);
            continue;
         }
         if(!key.startsWith("@@") && GpsDataStructureHelper.isLegacyKey(key)) {
            //Check image
            String imageKey = PoiKey.toInputIdStripped(key);
            // If the poi already holds a BlobInfo for the stripped key, the flat copy is
            // dropped. Otherwise it is dropped only if it is empty or a device file path.
            if(GpsDataStructureHelper.isWellKnownBlobKey(imageKey)) {
               GpsDataAttribValue image = this.getPoi(true).getDirect(imageKey);
               if(image instanceof BlobInfo) {
                  //old obstacle image
                  removeList.add(key);
                  continue;
               }else {
                  // there are cases where there is an image in the poi, but because of
                  // wrong "protocol extension" there is an entry directly in the valueMap outside the poi
                  // we ignore the image from the valueMap
                  GpsDataAttribValue value = valueMap.get(key);

                  if(value.asString().contains("/Android/data/net.fennetro.android/files/image/") || value.asString().isEmpty()) {
                     log.info("Remove image key: "+key+", value: "+value.asString());
                     removeList.add(key);
                     continue;
                  }
               }
            }
         }
         if("satellites".equals(key) || "meanCn0".equals(key) || "maxCn0".equals(key)) {
            //remove in the older version
            removeList.add(key);
            continue;
         }
         // Every key not dropped above is handed to the helper for the POI object.
         structureHelper.putOldStyleAttribToPoiObject(key, valueMap.get(key));
      }
      for(String remove: removeList) {
         valueMap.remove(remove);
      }
   }

   /**
    * Moves std keys of the form prefix[mac], whose prefix is in WboxMessage.USED_KEYS, into one
    * WboxMessage per address, stored under "_" plus the MAC. Other keys are untouched, and
    * nothing happens without std.
    */
   private void migrateWboxInfo() {
      List<String>removeList = new ArrayList<String>();
      Map<String, WboxMessage> toPut = new TreeMap<String, WboxMessage>();

      StdInfo std = getStd(false);
      if(std == null){
         return;
      }
      for(Map.Entry<String, GpsDataAttribValue>entry: std.getValueMap().entrySet()){
         String key = entry.getKey();
         // The prefix must be non-empty and the brackets at least 12 apart: for "id[" plus 12
         // characters plus "]" they sit at 2 and 15.
         int openBrct = key.indexOf('[');
         int closeBrct = key.indexOf(']', openBrct);
         //extract mac-address
         if(openBrct > 0 && closeBrct > openBrct && closeBrct-openBrct >= 12){
            //"id[" + mac + "]"
            String keyPart = key.substring(0, openBrct);
            if(WboxMessage.USED_KEYS.contains(keyPart) == false){
               continue;
            }
            String mac = key.substring(openBrct+1, closeBrct);
            BleAddress address = new BleAddress(mac);
            PoiAttribConfig cfg = GpsDataKeysTelematic.lookupPrefix(key);
            // The value is taken as a string and formatted with the config found for the full
            // key, if any.
            Object value = entry.getValue().asString();
            if(cfg != null){
               value = cfg.format(value);
            }
            WboxMessage message = toPut.get("_"+address.getMac());
            if(message == null){
               message = new WboxMessage();
               message.setBleAddress(address);
               toPut.put("_"+address.getMac(), message);
            }
            message.putDirect(keyPart, GpsDataAttribFactory.getInstance().toValue(keyPart, value));
            removeList.add(key);
         }
      }
      // Applied after the loop because std's map is being iterated.
      for(String remove:removeList){
         std.getValueMap().remove(remove);
      }
      for(Map.Entry<String,WboxMessage> entry: toPut.entrySet()){
         std.getValueMap().put(entry.getKey(), entry.getValue());
      }
   }

   /**
    * Old reverse geocoding keys are renamed. _address prefers addrCsv over addr and takes only a
    * GeocodingAddrInfo; both old keys are dropped regardless. Overlay labels in std are removed
    * only when a poi exists.
    */
   private void migrateReverseGeocodings(){
      PoiInfo poi = this.getPoi(false);
      if(poi != null){
         Map<String, String> mapping =  GpsDataStructureHelper.createReverseGeocodingKeyMappingOldToNew(poi.keySet());
         for(Map.Entry<String, String> entry: mapping.entrySet()){
            poi.putDirect(entry.getValue(), poi.getDirect(entry.getKey()));
            poi.removeDirect(entry.getKey());
         }
         if(poi.getDirect("addrCsv") instanceof GeocodingAddrInfo){
            poi.putDirect("_address", poi.getDirect("addrCsv"));
         }else if(poi.getDirect("addr") instanceof GeocodingAddrInfo){
            poi.putDirect("_address", poi.getDirect("addr"));
         }
         poi.removeDirect("addrCsv");
         poi.removeDirect("addr");
         //drop the human readable labels of overlays
         StdInfo std = getStd(false);
         if(std != null){
            std.entrySet().removeIf(e-> e.getKey().startsWith("overlay_") && e.getKey().endsWith("_humanReadableLabel"));
         }
      }
   }

   /**
    * Removes extension from poi unique id. They should not be part of the GPS data.
    *
    * @return
    */
   private String fixPoiUniqueId(){
      //remove extension
      String uniqueId = getPoiUniqueId();
      // Cuts the id at the first "//", so "abc//x" becomes "abc". An id starting with "//" is
      // left as is. Returns the possibly changed id, or null.
      if(uniqueId != null){
         int ix = uniqueId.indexOf("//");
         if(ix > 0){
            uniqueId = uniqueId.substring(0, ix);
            this.setPoiUniqueId(uniqueId);
         }
      }
      return uniqueId;
   }

   private void parseJsonJackson(String json) {
      try {
         sentenceTypeTransient = "json";

         JsonParser jp = GpsDataAttribFactory.JSON_FACTORY.createParser(json);
         jp.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
         //use jackson to read in json
         GpsData res =  GPSDATA_DESERIALIZER.deserialize(jp, null);
         // The parsed map replaces this object's map wholesale. The POI cache is reset
         // afterwards so it is not left from the previous map.
         valueMap = res.valueMap;
         this.resetPoiMapCache();
         jp.close();

      }catch(Throwable t){
         // Any failure, including an Error, surfaces as IllegalArgumentException carrying the
         // whole input.
         throw new IllegalArgumentException("Wrong JSON GPS data is not valid: " + json+ ": "+t.toString());
      }
   }

   /**
    * Folds every character between the leading '$' and the '*' into an XOR. Any '$' is skipped
    * and scanning stops at the first '*'. For "$AB*", 0x41 ^ 0x42 gives 3. Null or empty input
    * returns -1, which an XOR of chars never yields.
    */
   public static int checksumNmea(String msg) {
      if (msg == null || msg.length() == 0)
         return -1;
      char[] charArray = msg.toCharArray();
      int checksum = 0;
      for (char s : charArray) {
         if (s == 0x24) {
            continue;
         }
         if (s == 0x2a) {
            break;
         }
         checksum = checksum ^ s;
      }
      return checksum;
   }

   private void parseCsvNmeaData(String nmeaCsvGpsData, String separator) {
      if(nmeaCsvGpsData==null){
         throw new IllegalArgumentException("Empty NMEA GPS data");
      }
      try{

         nmeaCsvGpsData = FennetroConstants.trimFront(nmeaCsvGpsData);

         if(FennetroConstants.isJson(nmeaCsvGpsData)){
            parseJsonJackson(nmeaCsvGpsData);
            return;
         }else if(nmeaCsvGpsData != null && nmeaCsvGpsData.startsWith("$FENNETRO")){
            createFromKeyValues(this, nmeaCsvGpsData, separator);
            return;
         }else{
            String[] attribs = nmeaCsvGpsData.split(separator);
            // Set before isGPRMC() and isGPGGA() are evaluated below.
            sentenceTypeTransient = attribs[0];
            int attribIndex = 1;

            // errors
            // $GNGSA,A,1,,,,,,,,,,,,,,,1*25
            // $GNRMC,,V,,,,,,,300420,,E,N*50

            // WaspTel $GNGGA and $GNRMC:
            //
            // $GNGGA,230841.845,,,,,0,0,,,M,,M,,*5A
            // $GNRMC,230841.845,,,,,,,,240420,,E,N*4C
            if(isGPRMC()){
               if(attribs.length < 12){
                  log.warn("Invalid $GPRMC has " + attribs.length + " instead of 12 elements: " + nmeaCsvGpsData);
               }

               String time = attribs[attribIndex++];
               getGnssInfoMain(true).setWarning(attribs[attribIndex++]);

               String nmeaLat = attribs[attribIndex++];
               if(nmeaLat != null){
                  // The precision is the number of latitude digits after the point:
                  // "4807.038" gives 3. A point at the start or end sets nothing.
                  int pix = nmeaLat.indexOf(".");
                  if(pix>0 && (pix < nmeaLat.length()-1)){
                     setNmeaPrecision(nmeaLat.substring(pix+1).length());
                  }
               }
               setLatitudeNMEA(nmeaLat, attribs[attribIndex++]);

               setLongitudeNMEA(attribs[attribIndex++], attribs[attribIndex++]);
               setSpeedKnots(attribs[attribIndex++]);
               setCourse(attribs[attribIndex++]);

               String date = attribs[attribIndex++];
               // add a zero if time stamp is missing a zero
               if (date != null && date.length() == 7) {
                  // Seven characters: the fifth one is dropped, leaving six.
                  date = date.substring(0, 4) + date.substring(5, 7);
               } else if (date != null && date.length() == 5) {
                  // Five characters: a '0' is inserted after the day, so "30420" becomes
                  // "300420".
                  date = date.substring(0, 2) + "0" + date.substring(2);
               }

               setTimestampMillisFromNMEA(date, time);

               // set empty MODEl_INDICATOR, if A,D or F follows this
               setModeIndicator("");

               if(attribIndex < attribs.length){
                  setMagneticVariation(attribs[attribIndex++]);

                  if(attribIndex < attribs.length){
                     String ewString = attribs[attribIndex++];

                     if ((ewString.length() > 1) && (ewString.charAt(0) != ',') && (ewString.charAt(1) == '*')) {
                        setEwIndicator("" + ewString.charAt(0));

                        // we got data for the checksum copy that
                        if (ewString.length() > 2) {
                           checksumTransient = ewString.substring(2);
                        }
                        // the same field is read again as mode indicator
                        attribIndex--;
                     } else {
                        if ((ewString.length() == 0) || (ewString.charAt(0) != '*')) {
                           setEwIndicator(ewString);
                        } else {
                           // the field holds the checksum, it is read again below
                           attribIndex--;
                        }
                     }

                     // set MODEl_INDICATOR only if it exists
                     // if not, it is empty
                     // same for further fields
                     if(attribIndex<attribs.length){

                        // For the tail ",300420,,E,N*50" the magnetic variation is "" and
                        // the E/W field is "E", so "N*50" lands here as the mode. It is
                        // split below into mode "N" and checksum "*50", and the '*' is
                        // stripped after this block.
                        if((attribs[attribIndex].length() == 0) || (attribs[attribIndex].charAt(0) != '*')){
                           setModeIndicator(attribs[attribIndex++]);
                        }

                        String modelAndChecksum = getModeIndicator();

                        if (modelAndChecksum.length() > 1) {
                           checksumTransient = modelAndChecksum.substring(1);
                           setModeIndicator(modelAndChecksum.substring(0, 1));
                        }else if(modelAndChecksum.length()==1){
                           if(attribIndex>=attribs.length){
                              // no more data, checksumm is empty
                              checksumTransient = null;
                           }else{
                              // checksumm is in next entry
                              String checksum = attribs[attribIndex++];
                              int pos = checksum.indexOf("*");

                              // A field containing '=' is trailing key=value data rather
                              // than a checksum, so the index steps back and the loop
                              // below reads it as such.
                              if(checksum.contains("=")){
                                 checksumTransient = null;
                                 attribIndex--;
                              }else if ((pos > 0) && (checksum.length() > pos)) {
                                 checksumTransient = checksum.substring(pos + 1);
                              } else {
                                 checksumTransient = null;
                              }
                           }
                        }else if(attribIndex < attribs.length){
                           checksumTransient = attribs[attribIndex++];
                        }
                     }
                  }
               }

               if((checksumTransient != null) && checksumTransient.startsWith("*")){
                  checksumTransient = checksumTransient.substring(1);
               }


               while(attribs.length > attribIndex){
                  addKeyEqualsValuePair(attribs[attribIndex++], nmeaCsvGpsData);
               }

            }else if(isGPGGA()){
               attribs = nmeaCsvGpsData.split(separator, -1);

               if(attribs.length < 14){
                  log.error("Invalid $GPGGA has " + attribs.length + " instead of 15 elements: " + nmeaCsvGpsData);
               }

               setTimestampMillisFromNMEA(null, attribs[attribIndex++]);

               setLatitudeNMEA(attribs[attribIndex++], attribs[attribIndex++]);

               setLongitudeNMEA(attribs[attribIndex++], attribs[attribIndex++]);

               // This field is stored as quality only when more fields follow. The variable
               // is then reused for later fields, so the check below always sees the last one
               // read.
               String quality = attribs[attribIndex++];


               if(attribIndex < attribs.length){

                  setQuality(quality);
                  setNumSatellites(attribs[attribIndex++]);
                  setHorizontalDilution(attribs[attribIndex++]);
                  setAltitude(attribs[attribIndex++], attribs[attribIndex++]);
                  setHeightGeoidUndulation(attribs[attribIndex++], attribs[attribIndex++]);
                  quality = attribs[attribIndex++];
                  setTimeSinceLastUpdate(quality);

                  if(attribIndex < attribs.length){

                     if(!attribs[attribIndex].startsWith("*")){
                        setRefStationId(attribs[attribIndex++]);
                     }

                     quality = getRefStationId();
                  }
               }

               // quality holds the last field read. 42 is '*', so "0000*47" yields reference
               // station "0000" and checksum "47". Without a '*', the next field is taken as
               // the checksum.
               if (quality.indexOf(42) != -1) {
                  int pos=quality.indexOf(42);
                  checksumTransient = quality.substring(pos + 1);
                  setRefStationId(quality.substring(0,pos));
               }else{
                  checksumTransient = attribIndex < attribs.length ? attribs[attribIndex++] : null;
               }


               if((checksumTransient != null) && checksumTransient.startsWith("*")){
                  checksumTransient = checksumTransient.substring(1);
               }

               while(attribs.length > attribIndex){
                  addKeyEqualsValuePair(attribs[attribIndex++], nmeaCsvGpsData);
               }

            }else{
               throw new IllegalArgumentException("Wrong NMEA GPS data is not JSON, $FENNETRO, $GPRMC or $GPGGA: "+FennetroConstants.trimTailWithElipsis(nmeaCsvGpsData, 256));
            }

         }


         // Reached only for $GPRMC and $GPGGA. The JSON and $FENNETRO branches return before
         // this timestamp copy and the migration.
         getGnssInfoMain(true).setGpsTimestamp(getTimestampUTCIsoStr());
         migrateLegacyData();

      } finally {

         // Runs even when parsing throws or returns early, so every path tries to generate a
         // guid.
         generateGuidIfMissing();

      }

   }

   private boolean addKeyEqualsValuePair(String trailingInfo, String poiAttribStr) {
      // ignore invalid data
      if((trailingInfo == null) || (trailingInfo.length() == 0)){
         log.error("Ignoring invalid trailing info of: " + poiAttribStr);
         return false;
      }

      // Without '=' the field is stored under key "i": "foo" gives i=foo, "a=" gives a="",
      // "a=b=c" gives a="b=c". "=b", null and empty are rejected with false.
      String key = "i";
      String value = trailingInfo;
      int sep = trailingInfo.indexOf('=');

      if (sep == 0) {
         log.error("Ignoring invalid trailing info starting with '=': " + poiAttribStr);
         return false;
      }else if (sep > 0) {
         key = trailingInfo.substring(0, sep);
         if(sep < trailingInfo.length() - 1){
            value = trailingInfo.substring(sep + 1);
         }else{
            value = "";
         }
      }

      addTrailingInfo(key, value);

      return true;
   }

   public String getConfigBuild(){
      return getInfo(KEY_CONFIG_BUILD, "");
   }

   /**
    * Any failure, including null, gives 0, so 0 cannot be told apart from unparsable input.
    */
   public static float toFloat(String value){
      try{
         return Float.parseFloat(value);
      }catch(Throwable t){
         return 0f;
      }
   }

   public static double toDouble(String value){
      try{
         return Double.parseDouble(value);
      }catch(Throwable t){
         return 0d;
      }
   }

   /**
    * Add or replace satellite in the tempory field.
    *
    * @param sat
    */
   public void addOrReplaceSatellite(SatelliteFrequenceInfo sat){
      // A satellite with the same PRN replaces the old one in place, keeping list order;
      // otherwise it is appended.
      if(satellitesTransient == null){
         satellitesTransient = new ArrayList<SatelliteFrequenceInfo>();
      }
      int index=0;
      for(;index<satellitesTransient.size();index++){
         if(satellitesTransient.get(index).getPrnNumber().equals(sat.getPrnNumber())){
            break;
         }
      }
      if(index >= satellitesTransient.size()){
         satellitesTransient.add(sat);
      }else{
         satellitesTransient.set(index, sat);
      }
   }

   /**
    * Reads up to four satellites of four fields each (PRN, elevation, azimuth, SNR) starting at
    * field 4, after cutting at the last '*'. Returns true only for the last sentence of a group,
    * and any failure becomes IllegalArgumentException.
    */
   @Deprecated
   public boolean addGSVInfo(String nmeaSentence) {
      String sentence = nmeaSentence;
      try{
         if(isNmeaStartSentence(nmeaSentence, "GSV") == false){
            return false;
         }
         //	  0      1  2  3  4     5  6  7  8     9    10  11 12    13 14
         // $GPGSV,3, 1, 10,04,65,232,35,05,14,269,19,,   ,  ,    ,  ,  ,*7D
         // $GPGSV,3, 2, 10,06,25,049,11,10,29,158,34,12,  ,  ,30 ,170,35,*7B
         // $GPGSV,3, 3, 10,24,04,332,07,25,78,344,33,26,  ,  ,46 ,224,33,*7A

         sentence = nmeaSentence.substring(0, nmeaSentence.lastIndexOf("*"));
         String[]attribs = sentence.split(",");
         sentenceTypeTransient = attribs[0];
         int idx = 4;

         // In "$GPGSV,3,1,10,..." there are 3 sentences, this is sentence 1, and 10 satellites
         // are in view.
         int totalMessages = Integer.parseInt(attribs[1]);
         int messageIndex = Integer.parseInt(attribs[2]);
         numInViewTransient = attribs[3];

         // Fewer than 8 fields cannot hold even one satellite block.
         if (attribs.length < 8)
         {
            if (totalMessages == messageIndex)
            {
               return true;
            }

            return false;
         }

         // try to parse first satellite
         if (!"".equals(attribs[idx]))
         {
            String azimuthStr = "";
            String prnStr = "";
            String elevationStr = "";
            String snrStr = "";

            prnStr = attribs[idx++];
            elevationStr = attribs[idx++];
            azimuthStr = attribs[idx++];
            snrStr = attribs[idx++];

            SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(nmeaSentence, prnStr, elevationStr, azimuthStr, snrStr, "");
            this.addOrReplaceSatellite(sat);
         }

         if (attribs.length < idx + 4)
         {
            if (totalMessages == messageIndex)
            {
               return true;
            }

            return false;
         }

         // try to parse second satellite
         if (!"".equals(attribs[idx]))
         {
            String azimuthStr = "";
            String prnStr = "";
            String elevationStr = "";
            String snrStr = "";

            prnStr = attribs[idx++];
            elevationStr = attribs[idx++];
            azimuthStr = attribs[idx++];
            snrStr = attribs[idx++];

            SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(sentence, prnStr, elevationStr, azimuthStr, snrStr, "");

            this.addOrReplaceSatellite(sat);
         }

         if (attribs.length < idx + 4)
         {
            if (totalMessages == messageIndex)
            {
               return true;
            }

            return false;
         }

         // try to parse third satellite
         if (!"".equals(attribs[idx]))
         {
            String azimuthStr = "";
            String prnStr = "";
            String elevationStr = "";
            String snrStr = "";

            prnStr = attribs[idx++];
            elevationStr = attribs[idx++];
            azimuthStr = attribs[idx++];
            snrStr = attribs[idx++];

            SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(sentence, prnStr, elevationStr, azimuthStr, snrStr, "");

            this.addOrReplaceSatellite(sat);
         }

         if (attribs.length < idx + 4)
         {
            if (totalMessages == messageIndex)
            {
               return true;
            }

            return false;
         }

         // try to parse fourth satellite
         if (!"".equals(attribs[idx]))
         {
            String azimuthStr = "";
            String prnStr = "";
            String elevationStr = "";
            String snrStr = "";

            prnStr = attribs[idx++];
            elevationStr = attribs[idx++];
            azimuthStr = attribs[idx++];
            snrStr = attribs[idx++];

            SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(sentence, prnStr, elevationStr, azimuthStr, snrStr, "");

            this.addOrReplaceSatellite(sat);
         }

         if (totalMessages == messageIndex)
         {
            return true;
         }

         return false;
      }catch(Throwable t) {
         t.printStackTrace();
         throw new IllegalArgumentException("Wrong NMEA GPS data '$GPGSV': "+sentence);
      }
   }

   /*
    * GpsData is a data object for position data from NMEA, FENNETRO or JSON sentences and for POI attributes.
    */
   
   public String dump()
   {
      // FENNETRO and JSON are checked first, so such sentences never use the GPRMC layout even if
      // isGPRMC would also match.
      if (isFENNETRO() || isJSON())
         return "\nsentence="+sentenceTypeTransient
            +"\ntimestamp="+this.getTimestampUTCIsoStr()
            +"\nwarning="+this.getGnssInfoMain(true).getWarning()
            +"\nlatitude="+this.getLatitudeNmeaNotNull()+this.getLatitudeNSChar()
            +"\nlongitude="+this.getLongitudeNmeaNotNull()+this.getLongitudeEWChar()
            +"\nspeed="+this.getSpeedKnots()
            +"\ncourse="+this.getCourse()
            +"\nmagneticVariation="+this.getMagneticVariation()
            +"\newIndicator="+this.getEwIndicator()
            +"\nmode="+this.getModeIndicator()
            +"\nchecksum="+this.getChecksumNotNull()
            +"\n"+this.getTrailingInfo();
      
      if (this.isGPRMC())
         return "\nsentence="+sentenceTypeTransient
            +"\ntimestamp="+this.getTimestampUTCIsoStr()
            +"\ntime="+this.getTimeNmea()
            +"\nwarning="+this.getGnssInfoMain(true).getWarning()
            +"\nlatitude="+this.getLatitudeNmeaNotNull()+this.getLatitudeNSChar()
            +"\nlongitude="+this.getLongitudeNmeaNotNull()+this.getLongitudeEWChar()
            +"\nspeed="+this.getSpeedKnots()
            +"\ncourse="+this.getCourse()
            +"\ndate="+this.getDateNmea()
            +"\nmagneticVariation="+this.getMagneticVariation()
            +"\newIndicator="+this.getEwIndicator()
            +"\nmode="+this.getModeIndicator()
            +"\nchecksum="+this.getChecksumNotNull()
            +"\n"+this.getTrailingInfo();

      if (this.isGPGGA())
         return "\nsentence="+sentenceTypeTransient
            +"\ntimestamp="+this.getTimestampUTCIsoStr()
            +"\ntime="+this.getTimeNmea()
            +"\nlatitude="+this.getLatitudeNmeaNotNull()+this.getLatitudeNSChar()
            +"\nlongitude="+this.getLongitudeNmeaNotNull()+this.getLongitudeEWChar()
            +"\nquality="+this.getQualityStr()
            +"\nnumSatellites="+this.getNumSatellites()
            +"\nhorizontalDilution="+this.getHorizontalDilution()
            +"\naltitude="+this.getAltitudeM()
            +"\naltitudeUnit="+this.getAltitudeUnit()
            +"\nheightEllipsoid="+this.getHeightEllipsoid()
            +"\nheightEllipsoidUnit="+this.getGnssInfoMain(true).getHeightEllipsoidUnit()
            +"\ntimeSinceLastUpdate="+this.getTimeSinceLastUpdate()
            +"\nrefStationId="+this.getRefStationId()
            +"\nchecksum="+this.getChecksumNotNull()
            +"\n"+this.getTrailingInfo();


      // Expects at least one entry in satellitesTransient, since it reads the first and last
      // elements.
      if (this.isGPGSV())
         return "\nsentence="+sentenceTypeTransient
            +"\nnumInView="+numInViewTransient
            +"\narrayLength="+satellitesTransient.size()
            +"\nFirst:"+satellitesTransient.get(0).dump()
            +"\nLast:"+satellitesTransient.get(satellitesTransient.size()-1).dump();

      return "No NMEA data sentence found";
   }
   
   /**
    * Subclasses override this so getClone and clone return their own type.
    */
   protected GpsData newInstance()
   {
   	return new GpsData();
   }
   
   public GpsData getClone()
   {
      
      GpsData gpsData=newInstance();
      
      // Holding valueMapMutex keeps concurrent puts from changing the map during iteration; null
      // entries are skipped and every value is cloned, so the copy shares no attribute objects.
      synchronized(valueMapMutex)
      {
         for (Map.Entry<String,GpsDataAttribValue> entry:valueMap.entrySet())
         {
            if (entry.getValue()==null)
               continue;
            else
               gpsData.putInfo(entry.getKey(), entry.getValue().clone());
         }
      }
      
      return gpsData;
   }
   
   @Override
   public GpsDataAttribValue clone()
   {
      return getClone();
   }
   
   public static String getPoiUniqueIdForReferenceGpsData(String path)
   {
      // Always yields a "@@" prefix and is idempotent; "x" and "@x" both become "@@x", "@@x"
      // stays as is, and null stays null.
      if (path==null || path.startsWith("@@"))
         return path;
      else if (path.startsWith("@"))
         return "@"+path;
      else
         return "@@"+path;
   }
   
   /**
    * Creates a child GpsData object for the given child POI config and copies the referenced attributes to it.
    * If parentConfig is given, only the reference attrib configs of the child for this parent are copied.
    * 
    * @param parentConfig optional value: may be null!
    * @param childConfig
    * @param createLatLon copy the location details to the child
    * @param createAddress copy the address infos to the child
    * @return the child object
    */
   public GpsData getChildClone(PoiConfig parentConfig,PoiConfig  childConfig,boolean createLatLon,boolean createAddress)
   {
      
      // The child is built as a FENNETRO sentence typed by the child POI id, and it always gets
      // the parent guid under a "@@"-prefixed reference key, even when no attributes are copied.
      GpsData child=new GpsData("$FENNETRO,t="+childConfig.getPoiUniqueId());
      child.setPoiUniqueId(childConfig.getPoiUniqueIdWithPrimaryKey());

      child.addTrailingInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, "guid")), this.getGuid());
      
      GeocodingFactory geoFac=GeocodingFactory.instance();
      
     
      if (createLatLon)
      {
         copyLocationDetailsToOther(child);
      }
      
      if (createAddress)
      {
         GpsDataAttribValue addressObj=this.getValue("_address");
         
         if (addressObj!=null)
            child.putInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, "_address")), addressObj);
      }

      String parentPoiId=parentConfig == null ? null : parentConfig.getPoiUniqueId();
      PoiAttribConfig[] attribConfigArr=childConfig.getReferenceAttribConfigArr(parentPoiId);
            
   	for (PoiAttribConfig attribConfig:attribConfigArr)
      {
         String attribId=attribConfig.getId();
         GpsDataAttribValue value=this.getPoiValue(attribId, (GpsDataAttribValue)null);
         String csvKey=attribConfig.getIdStripped();

         // Blob values are stored under the blob's own gpsDataKey, not under the attribute id
         // of the config.
         if (value instanceof BlobInfo)
         {
         	
         	BlobInfo blobInfo=(BlobInfo)value;
         	
         	String blobInfoCsvKey=blobInfo.getGpsDataKey();
            child.putInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, blobInfoCsvKey)), blobInfo);
         }
         else if (value != null && createAddress && geoFac.isInternalReverseGeocodeKey(csvKey))
         {
            //Put any (child or more common) address infos when requested
            csvKey=geoFac.toGpsDataCsvKey(null, csvKey);
            if (csvKey== null)
               continue;
            
            GpsDataAttribValue valueTmp=this.getInfo(csvKey, (GpsDataAttribValue)null);
            
            if (valueTmp==null)
               continue;
            else
               value=valueTmp;
            
            child.putInfo(getPoiUniqueIdForReferenceGpsData(this.getPoiKey().toPoiUniqueId(false, csvKey)), value);
         }
         else if (value != null && !geoFac.isInternalReverseGeocodeKey(csvKey))
         {
            //Put any other referenced attribute value
            
            child.putInfo(attribConfig.getPoiUniqueIdForReferenceGpsData(),value);
         }
      }

      return child;
   }
   
   private void copyField(String key,GpsData gpsData)
   {
      // Missing keys are removed from the target rather than left alone, so the target ends up
      // mirroring this object for that key.
      if (this.hasInfo(key))
         gpsData.putInfo(key,this.getInfo(key,(String)null));
      else
         gpsData.removeTrailingInfo(key);
   }

   /**
    * Copies (clones) the location details like latitude/longitude and the address from this to other GpsData object.
    * 
    * @param otherGpsData
    */
   public void copyLocationDetailsToOther(GpsData otherGpsData)
   {
      GnssInfo gnssInfo=getGnssInfoMain();

      if (gnssInfo != null)
         otherGpsData.putGnssInfo(GnssDeviceRole.loc,(GnssInfo)gnssInfo.clone());

      copyField("_address", otherGpsData);
      
   }
   
   public SatelliteFrequenceInfo[] getSatellites()
   {
      // Never returns null; an empty array stands for "no satellites", and the array is a copy
      // of the list.
      if (satellitesTransient==null)
         return new SatelliteFrequenceInfo[0];
      else
         return satellitesTransient.toArray(new SatelliteFrequenceInfo[satellitesTransient.size()]);
   }
   
   /**
    * Sets a position determined from a cell id; the mode indicator is set to "E".
    * @param lat
    * @param lon
    */
   public void setLatLonFromCellId(double lat,double lon)
   {
      // Quality CELLID and mode indicator "E" are both set, so isFromCellId holds by either
      // test.
      setQuality(GnssInfoKeys.FixQuality.CELLID);
      setFromCellId(true);
      // The sentence type defaults to $GPRMC only when none is set; an existing type is kept.
      if (this.sentenceTypeTransient==null||this.sentenceTypeTransient.length()<1)
         this.sentenceTypeTransient="$GPRMC";
      // A timestamp is added only if missing; an existing one is kept.
      if (!hasTimestamp())
         setCurrentTimestamp(true); //always set ts property!!!
      this.getGnssInfoMain(true).setWarning("A");
      this.setLat(lat);
      this.setLon(lon);
      // Speed and course are reported as 0 for a cell position.
      this.setSpeedKnots("0");
      this.setCourse("0");
   }
   
   public void setCourse(int course)
   {
      // Values outside 0..360 are ignored and the previous course is kept.
      if (course<0||course>360) //only 0-360 is accepted
         return;
      setCourse(""+course);
   }
   
   public void setCourse(String course)
   {
      this.getGnssInfoMain(true).setCourse(course);
   }
   
   public void setCourseMagnetic(String course)
   {
      this.getGnssInfoMain(true).setCourseMagnetic(course);
   }
   
   public void setCourseMagneticTrue(String course)
   {
      this.getGnssInfoMain(true).setCourseMagneticTrue(course);
   }
   	
   public void setFromCellId(boolean fromCellId)
   {
      // Passing false clears the mode indicator entirely, not only an "E" value.
      setModeIndicator(fromCellId?"E":null);
   }
   /**
    * @return true if a magnetic course is set
    */
   public boolean hasCourseMagnetic()
   {
      GnssInfo gnssInfo=this.getGnssInfoMain(false);
      return gnssInfo!=null&&gnssInfo.hasCourseMagnetic();
   }
   
   /**
    * @return the courseMagnetic
    */
   public String getCourseMagnetic()
   {
      return this.getGnssInfoMain(true).getCourseMagnetic();
   }
   
   public float getCourseMagneticFloat()
   {
      if (!hasCourseMagnetic())
         return Float.NaN;
      else 
         return FennetroConstants.toFloat(getCourseMagnetic(),Float.NaN,2);
   }
   
   public float getCourseFloat()
   {
      if (!hasCourse())
         return Float.NaN;
      else 
         return FennetroConstants.toFloat(getCourse(),Float.NaN,2);
   }
   
   public String getCourseNotNull()
   {
      String course = getCourse();
      if (course == null)
         return "";
      else
         return course.trim();
   }

   public int getCourseInt()
   {
      float course=getCourseFloat();
      if (course==Float.NaN)
         return 0;
      else
         return Math.round(course);
   }
   
   /**
    * @return the course or empty string if not set
    */
   public String getCourse()
   {
      return this.getGnssInfoMain(true).get(GnssInfo.KEY_COURSE,"");
   }
   
   public boolean hasCourse()
   {
      GnssInfo gnssInfo=this.getGnssInfoMain(false);
      return gnssInfo!=null&&gnssInfo.has(GnssInfo.KEY_COURSE);
   }
   
   /**
    * Returns true in case QUALITY=CELLID, for NMEA sentences with mode indicator E, or if only a cell id is available.
    * 
    * @return
    */
   public boolean isFromCellId()
   {
      // A cell position is recognised three ways: CELLID quality, mode indicator "E", or a
      // cellid value with no lat/lon at all.
      if (this.getQuality()==GnssInfoKeys.FixQuality.CELLID)
         return true;
      else
      {
         String mode=this.getModeIndicator();
         if (mode!=null&&mode.equals("E"))
            return true;
         else
            return hasOnlyCellId();
      }
   }
   
   /**
    * Returns true in case no GPS data, but CELLID is available!
    * @return
    */
   public boolean hasOnlyCellId()
   {
      // True only when a cellid exists and there is no lat/lon.
      return this.hasCellId()&&!this.hasLatLon()?true:false;
   }
   
   /**
    * @return true if a cellid value is present
    */
   public boolean hasCellId()
   {

      return this.getValue("cellid")!=null;
   }
   
   
   
   /**
    * Returns true in case we have lat/lon which does not come from a cell id.
    * 
    * @return
    */
   public boolean hasLatLonFromGps()
   {
      // Cell-derived positions never count as GPS positions, even when lat/lon are set.
      if (this.isFromCellId())
         return false;
      else
         return hasLatLon();
   }


   public boolean hasPreciseLatLon()
   {
      return this.isValid()&&this.hasLatLonFromGps()&&this.hasLatLonNotNull();
   }

   public boolean hasLat()
   {
      // Any Throwable from the lookup is reported as "no latitude" rather than propagated.
      try 
      {
         return this.getGnssInfoMain().hasLat();
      }
      catch (Throwable e)
      {
         return false;
      }
   }
   
   public boolean hasLon()
   {
      try 
      {
         return this.getGnssInfoMain().hasLon();
      }
      catch (Throwable e)
      {
         return false;
      }
   }
   
   public boolean hasLatLon()
   {
      return hasLat()&&hasLon();
   }

   public boolean hasLatLonNotNull()
   {
      if (!hasLatLon())
         return false;

      double lat=this.getLatitudeDecimal();
      double lon=this.getLongitudeDecimal();
      
      // A position with both lat and lon within 1e-7 of zero counts as "null"; (0.00000005, 0)
      // gives false, while (0, 10) gives true.
      return !(lat<0.0000001 && lat> -0.0000001 && lon<0.0000001 &&lon> -0.0000001);
   }
   
   public boolean hasTimestamp()
   {
      String ts=this.getInfo("ts","");
      return (ts != null && ts.length()>0) ? true : false;
   }
   
   /**
    * @return String containing Isostring of UTC Timestamp
    */
   public String getTimestampUtcIsoStr()
   {
      // Reads the ts value directly from the std section; a missing or null value gives "",
      // never null.
      GpsDataAttribValue attribValue=this.getStd(true).getDirect("ts");
      if (attribValue==null || attribValue.isNull())
         return "";
      else
         return attribValue.asString();
   }
   
   public void setTimestampUtcIsoStr(String utcTimestamp)
   {
      // Null or empty removes the ts entry instead of storing an empty value.
      if (utcTimestamp==null||utcTimestamp.length()==0)
      {
         removeTrailingInfo("ts"); 
      }
      else
         this.addTrailingInfo("ts", utcTimestamp);
   }
   
   public Calendar getTimestampCal()
   {
      // A timestamp that cannot be parsed is overwritten in place with the current time, so this
      // getter can change the object; it only throws if even the fresh timestamp fails to parse.
      String isoStr=this.getTimestampUtcIsoStr();
      
      Calendar cal = IsoDateParser.getCalendar(isoStr);
      
      if (cal !=null)
         return cal;
   
      log.warn("Ignoring invalid timestamp "+isoStr);
      
      setCurrentTimestamp(true);
      cal = IsoDateParser.getCalendar(this.getTimestampUtcIsoStr());
      
      if (cal == null)
      {
         throw new IllegalArgumentException("GpsData.getTimestampCal: Unexpected cal = null)");
      }

      return cal;
   }

   public long getTimestampMillis()
   {
      return getTimestampCal().getTimeInMillis();
   }

   public long getTimestampMillisIfAny()
   {
      // Returns 0 only when no timestamp is present; an invalid timestamp still goes through
      // getTimestampCal and is replaced by the current time.
      if (!this.hasTimestamp())
         return 0;
      return getTimestampMillis();
   }

   public String setTimestamp(String utcTimestamp, boolean always)
   {
      // When an existing timestamp is kept, that existing value is returned instead of the
      // argument.
      if (!always && hasTimestamp())
         return getTimestampUTCIsoStrT();
      // A null or empty argument means the current UTC time.
      if (utcTimestamp==null ||utcTimestamp.length()==0)
         utcTimestamp=toTimestampUTCIsoStrT(null);
      
      setTimestampUtcIsoStr(utcTimestamp);

      return utcTimestamp;
   }
   
   public void setTimestamp(Calendar cal,boolean always)
   {
      if (!always && hasTimestamp())
         return;
       
      setTimestampUtcIsoStr(toTimestampUTCIsoStrT(cal));
   }

   
   public long getGpsTimestampMillis()
   {
      String tsGps=this.getGnssInfoMain(true).getGpsTimestamp();
      
      // Falls back to the record timestamp when the GNSS timestamp is absent or cannot be
      // parsed.
      Calendar cal = IsoDateParser.getCalendar(tsGps);
      if (cal != null)
         return cal.getTimeInMillis();
      
      return getTimestampMillis();
   }
   
   public static String toTimestampUTCIsoStrT(Calendar cal)
   {
      if (cal==null)
         return IsoDateParser.getCurrentUTCTimestampT();
      else
         return IsoDateParser.getTimestampUTCIsoStrT(cal.getTimeInMillis());
   }
   
   /**
    * Sets the timestamp to the current time.
    * 
    * @param fixReplaceExisting if false, an existing timestamp is kept
    * @return the timestamp now set
    */
   public String setCurrentTimestamp(boolean fixReplaceExisting)
   {
      return setTimestamp((String)null, fixReplaceExisting);
   }

   public String getDateNmea()
   {
      return getDateNmea(getCalendar());
   }

   public static String getDateNmea(Calendar cal)
   {
      int year = cal.get(Calendar.YEAR);
      // The year is written as two digits; 5 March 2024 gives year 24, month 03, day 05,
      // returned as "050324" (DDMMYY).
      if (year < 1970)
      {
         year = year + 100;
      }
      year = year - 2000;
      int month = cal.get(Calendar.MONTH) + 1;
      int day = cal.get(Calendar.DAY_OF_MONTH);

      String yearStr = "" + year;
      String monthStr = "" + month;
      String dayStr = "" + day;

      if (yearStr.length() == 1)
      {
         yearStr = "0" + yearStr;
      }

      if (monthStr.length() == 1)
      {
         monthStr = "0" + monthStr;
      }

      if (dayStr.length() == 1)
      {
         dayStr = "0" + dayStr;
      }

      return dayStr + monthStr + yearStr;

   }
   
   public String getTimeNmea()
   {
      return getTimeNmea(getCalendar(), 2);
   }

   /**
    * @param cal
    * @param decimalPlaces Maximum number of decimal places in seconds. if < 0 it is ignored!
    * 
    * @return
    */
   public static String getTimeNmea(Calendar cal, int decimalPlaces)
   {
      return getTimeNmea(cal, decimalPlaces, false);
   }

   public static String getTimeNmea(Calendar cal, int decimalPlaces,boolean includeColons)
   {
      StringBuffer nmeaTime = new StringBuffer();

      int hours = cal.get(Calendar.HOUR_OF_DAY);
      nmeaTime.append((hours < 10 ? "0" : "") + hours);
      if (includeColons)
         nmeaTime.append(":");

      int minutes = cal.get(Calendar.MINUTE);
      nmeaTime.append((minutes < 10 ? "0" : "") + minutes);
      if (includeColons)
         nmeaTime.append(":");

      int seconds = cal.get(Calendar.SECOND);
      nmeaTime.append((seconds < 10 ? "0" : "") + seconds);

      // Fractual seconds in milliseconds
      if (decimalPlaces >= 0)
      {
         nmeaTime.append(".");

         // Milliseconds are padded to three digits first; 45 ms becomes "045".
         String fractSeconds = "" + cal.get(Calendar.MILLISECOND);
         // Left-pad the milliseconds to three digits so they read as a fraction of a second
         while (fractSeconds.length() < 3)
            fractSeconds = "0" + fractSeconds;
         // With decimalPlaces 2, "045" is cut to "04", so 12:05:09.045 gives "120509.04". With
         // 0, all three digits are kept. Larger values append at most two zeros, so 5 gives
         // "04500".
         if (decimalPlaces > 0)
         {
            if (fractSeconds.length() > decimalPlaces)
               fractSeconds = fractSeconds.substring(0, decimalPlaces);
            else if (fractSeconds.length() < decimalPlaces)
            {
               fractSeconds = fractSeconds + "0";
               if (fractSeconds.length() < decimalPlaces)
               {
                  fractSeconds = fractSeconds + "0";
               }
            }
         }

         nmeaTime.append(fractSeconds);
      }
      return nmeaTime.toString();
   }

   @Override
   public String toString()
   {
      return this.toJsonStrUsingJackson_(2, true,false,false);
   }
   
   public String getPureNmea()
   {
      StringBuilder nmeaData = new StringBuilder(160);
      nmeaData.append("$GPRMC,");

      nmeaData.append(getTimeNmea());
      nmeaData.append(",");

      nmeaData.append(this.getGnssInfoMain(true).getWarning());
      nmeaData.append(",");

      nmeaData.append(getLatitudeNmeaNotNull());
      nmeaData.append(",");

      nmeaData.append(getLatitudeNSChar());
      nmeaData.append(",");

      nmeaData.append(getLongitudeNmeaNotNull());
      nmeaData.append(",");

      nmeaData.append(getLongitudeEWChar());
      nmeaData.append(",");

      nmeaData.append(getSpeedKnNotNull());
      nmeaData.append(",");

      nmeaData.append(getCourseNotNull());
      nmeaData.append(",");

      nmeaData.append(getDateNmea());
      nmeaData.append(",");

      nmeaData.append(getMagneticVariation());
      nmeaData.append(",");

      nmeaData.append(getEwIndicator());

      // The mode indicator field, with its comma, is written only when present, so the sentence
      // has one field fewer without it.
      if (hasModeIndicator())
      {
         nmeaData.append(",");
         nmeaData.append(getModeIndicator());
      }

      String cs=this.calcChecksum(nmeaData.toString());
      // The "*checksum" suffix is appended only when a non-empty checksum is computed.
      if (cs.length()>0)
         nmeaData.append("*").append(cs);

      return nmeaData.toString();

   }
   
   public String getEnmea()
   {
      return this.makeFennetroString();
   }
      
   @Deprecated
   public Map<String, String> makeFennetroMap()
   {
      // This mutates the object by filling in a missing timestamp before the map is built.
      this.setTsToCurrentIfMissing();
      return getInfoMapCsvified();
   }
   
   public MapFennetro getMapFennetro()
   {
      return new MapFennetro(makeFennetroMap());
   }
   
   public Map<String, String> cloneFennetroMap()
   {
      return makeFennetroMap();
   }
   
   public String setTsToCurrent()
   {
      String tsCurrStr=IsoDateParser.getCurrentUTCTimestampT();
      this.putInfo("ts", tsCurrStr);
      return tsCurrStr;
   }
   
   /**
    * 
    * @return true when timestamp has been updated.
    */
   public boolean setTsToCurrentIfMissing()
   {
      return setTsToCurrentIfMissing(true);
   }
   
   /**
    * 
    * @param logWarning log a warning when the timestamp is fixed
    * @return  true when timestamp has been updated.
    */
   public boolean setTsToCurrentIfMissing(boolean logWarning)
   {
      String ts=this.get(toStdPathId("ts"),(String)null);
      // A timestamp on 1970-01-01 is treated as missing, the same as null or empty.
      if (ts == null || ts.length() == 0 || ts.startsWith("1970-01-01"))
      {
         if (logWarning)
         {
            log.warn("Missing Timestamp '"+ts+"', fixed to current time");
         }
         setTsToCurrent();
         return true;
      }
      
      return false;
      
   }
   
   /**
    * Renamed to hasPoiUniqueIdValid().
    * 
    * @return
    */
   @Deprecated
   public boolean isPoi()
   {
      return hasPoiUniqueIdValid();
   }

   public boolean hasPoiUniqueIdValid()
   {
      String str = this.getInfo("poiUniqueId",(String)null);
      return (str != null && str.length() > 0) ? true : false;
   }
   
   
   public boolean isTelematicsVariant()
   {
      String poiUniqueId = getPoiUniqueId();   
      // A missing POI unique id counts as the telematics variant.
      return poiUniqueId == null || poiUniqueId.startsWith("global/gp_telematic");
   }


   public String toTrackType()
   {
      // Telematics returns VALUE_TRACKTYPE_TELEMATICS, which is null; every other POI type gives
      // "p".
      if (isTelematicsVariant())
         return VALUE_TRACKTYPE_TELEMATICS;
      else
         return "p";
   }

   private String putPoi(String key,String value)
   {
      // A null or empty key stores nothing and returns null; a null value is stored as "".
      if (key == null || key.length() == 0)
      {
         return null;
      }
      if (value == null)
      {
         value = "";
      }

      // Keys with "@" or a "/" are paths and go through putLegacy; the return value is the csv
      // form of what putLegacy returns. Plain keys go into the POI section and return the stored
      // value.
      if (key.startsWith("@") || key.indexOf("/") != -1)
      {
         GpsDataAttribValue aso = this.putLegacy(key, new GpsDataTrivialValue(value));
         if (aso != null)
            return aso.toCsvValue();
         else
            return null;
      }
      
      this.getPoi(true).putDirect(key, new GpsDataTrivialValue(value));

      return value;
   }

   public String setPoiPrimaryKeyValue(String primaryKeyValue,PoiConfig poiConfig)
   {
      return putPoi(this.getPoiPrimaryKeyName(poiConfig),primaryKeyValue);
   }

   public String getPoiPrimaryKeyValue(PoiConfig poiConfig)
   {
      return this.getPoiObjectId(null,poiConfig);
   }
   /**
    * Also supports external objectId.
    * 
    * @param defaultValue
    * @param poiConfig
    * @return
    */
   public String getPoiObjectId(String defaultValue, PoiConfig poiConfig)
   {
      String primaryKey=this.getPoiPrimaryKeyName(poiConfig);

      if (primaryKey != null)
         return this.getPoiValue(primaryKey,defaultValue);

      return defaultValue;
   }
   /**
    * Also supports external objectId. In contrast to getPoiObjectId, this method returns defaultValue if the
    * object id key is "guid" or cannot be determined.
    * 
    * @param defaultValue
    * @param poiConfig
    * @return
    */
   public String getPoiObjectIdNotGuid(String defaultValue, PoiConfig poiConfig)
   {
      String primaryKey;
      // With a config, the key name comes from the config's object id key, not from the POI key.
      if (poiConfig != null)
         primaryKey=poiConfig.getObjectIdKeyName(false);
      else
         primaryKey=this.getPoiPrimaryKeyName(poiConfig);     

      // A guid key or an unknown key yields defaultValue, never the guid itself.
      if ("guid".equals(primaryKey) || primaryKey == null)
         return defaultValue;
      else
         return this.getPoiValue(primaryKey,defaultValue);
   }


   public String getPoiPrimaryKeyName(PoiConfig poiConfig)
   {
      PoiKey poiKey=this.getPoiKey();
      if (poiKey==null)
         return null;

      String primaryKey=poiKey.getPoiPrimaryKeyName();
      // The name from the POI key wins; the config's input id is used only when that name is
      // null or empty.
      if ((primaryKey == null || primaryKey.length()==0) && poiConfig!=null)
         primaryKey=poiConfig.getPrimaryKeyInputId(true);

      return primaryKey;
   }

   /**
    * Returns the value of the POI primary key attribute, defValue if it has no value, or null if there is no POI key.
    * @return 
    */
   public String getPoiPrimaryKeyValue(String defValue,PoiConfig poiConfig)
   {  
      PoiKey poiKey=this.getPoiKey();
      // Returns null with no POI key at all, which callers can tell apart from defValue.
      if (poiKey==null)
         return null;

      String key=poiKey.getPoiPrimaryKeyName();
      if ((key == null || key.length()==0) && poiConfig!=null)
         key=poiConfig.getPrimaryKeyInputId(true);

      String primaryKey=null;

      if (key != null && key.length() > 0)
         primaryKey=this.getPoiValue(key,(String)null);

      if (primaryKey!=null)
         return primaryKey;

      return defValue;
   }

   public String getPoiUniqueId()
   {
      return getPoiUniqueId(null);
   }


   public PoiKey getPoiKey(PoiConfig poiConfig)
   {
      // getPoiUniqueId() is relied on to fill poiKeyCached as a side effect; the key is created
      // once and then shared by every caller.
      if (this.poiKeyCached==null) //getPoiUniqueId() creates the cached key
      {
         this.getPoiUniqueId();
      }
      // This mutates the cached key, so the input id from the first non-null poiConfig sticks
      // for all later callers; an input id that is already set is never replaced.
      if (this.poiKeyCached != null && this.poiKeyCached.getInputIdRaw()==null && poiConfig!=null)
         this.poiKeyCached.setInputId(poiConfig.getPrimaryKeyInputId(true));

      return this.poiKeyCached;
   }
   public PoiKey getPoiKey()
   {
      if (this.poiKeyCached==null) //getPoiUniqueId() creates the cached key
      {
         this.getPoiUniqueId();
      }
      return this.poiKeyCached;
   }

   public void addPoiAttribs(PropertyPair[] propertyPairArr)
   {
      for (PropertyPair pair:propertyPairArr) 
      {
         this.addPoiAttrib(pair);
      }
   }

   /*
    * GPS data of a POI position.
    */

   /**
    * Adds a POI attribute.
    * <p>
    * The reserved keys "poiUniqueId", KEY_CONFIG_BUILD and "guid" are rejected.
    * Keys containing '@' or '/' are stored the legacy way.
    * </p>
    * @param key The key for example "i"
    * @param value The value
    * @return true if value was set
    */
   public boolean addPoiAttrib(String key, GpsDataAttribValue value) {
      if (key == null)
         return false;

      if (key.length() < 1)
         return false; // key is mandatory!

      // These keys are kept in their own places. Adding them here returns false and stores
      // nothing.
      if ("poiUniqueId".equals(key) || KEY_CONFIG_BUILD.equals(key) || "guid".equals(key)) {
         // store this info in the predefined place
         return false;
      }

      // Plain keys go into the POI structure as a PathId. Keys with '@' or '/' are references and
      // use the legacy storage.
      if (!key.contains("@") && !key.contains("/"))
         getPoi(true).put(new PathId(key), value);
      else
         putLegacy(key, value);

      return true;
   }

   public boolean addPoiAttrib(PropertyPair pair) {
      // The value is converted with the third factory argument set to true, unlike the deprecated
      // String overload.
      return addPoiAttrib(pair.getKey(), GpsDataAttribFactory.getInstance().toValue(pair.getKey(), pair.getValue(), true));
   }

   public Set<String> getLocationDependingIds() {
      String[] keys = getInfoKeys();
      // A TreeSet, so the ids come back sorted.
      Set<String> ret = new TreeSet<>();

      if (keys.length == 0)
         return ret;

      GeocodingFactory gf = GeocodingFactory.instance();

      for (String key : keys) {
         if (gf.isGpsDataCsvKey(key)) {
            ret.add(key);
         }
      }

      return ret;
   }

   public Set<String> clearLocationDependingIds() {

      // "addr" and "addrResource" are removed but are not part of the returned set, unless the
      // geocoding factory also lists them as CSV keys.
      removeTrailingInfo("addr");
      removeTrailingInfo("addrResource");

      Set<String> ret = getLocationDependingIds();

      for (String key : ret) {
         removeTrailingInfo(key);
      }

      return ret;
   }

   /**
    * Adds a POI attribute given as string, the value is converted by the GpsDataAttribFactory.
    * @param key The key for example "i"
    * @param value The value as string
    * @return true if value was set
    */
   @Deprecated
   public boolean addPoiAttrib(String key, String value) {
      return addPoiAttrib(key, GpsDataAttribFactory.getInstance().toValue(key, value));
   }

   /**
    * @param namespace can be NULL
    * @return the poiUniqueId, parts separated by "/": namespace, containerId, containerSubId
    */
   public String getPoiUniqueId(String namespace) {
      return getPoiUniqueId(namespace, null);
   }

   /**
    * @return the poiUniqueId with inputId or null if no PoiKey exists
    */
   public String getPoiUniqueIdWithInputId() {
      PoiKey key = getPoiKey();
      if (key != null) {
         return key.toPoiUniqueIdWithInputId();
      }
      return null;
   }

   /**
    * @return the GpsData poi key string with inputId or null if no PoiKey exists
    */
   public String getGpsDataPoiUniqueIdWithInputId() {
      PoiKey key = getPoiKey();
      if (key != null) {
         return key.toGpsDataPoiKeyStr(false, null);
      }
      return null;
   }
   
   /**
    * @return the poiUniqueId, parts separated by "/": namespace, containerId, containerSubId,
    *         with inputId
    */
   public String getPoiUniqueId(String namespace, String inputId) {
      {
         // A cached key wins over both parameters, so namespace and inputId only matter when no
         // key has been parsed or set yet.
         PoiKey key = this.poiKeyCached;
         if (key != null) {
            return key.toPoiUniqueIdWithInputId();
         }
      }
      GpsDataAttribValue value = valueMap.get("poiUniqueId");
      String val = null;
      if (value != null)
         val = value.asString();
      else
         val = structureHelper.getPoiUniqueId();

      // check for uniqueId field:
      if (val != null) {
         this.poiKeyCached = PoiKey.parse(val);
         return val;
      }

      String containerId = getContainerIdLegacy();

      if (containerId == null) {
         // Guessed on every call and never cached, because no containerId exists to build a key
         // from.
         return GpsDataKeys.guessPoiConfigId(this, null); // compute on the fly
      }
      // build it from the legacy parts:
      val = PoiConfig.toPoiUniqueId(namespace == null ? getNamespaceStrLegacy() : namespace, containerId, getContainerSubIdLegacy(),
            inputId);
      setPoiUniqueId(val);
      return val;
   }

   /**
    * @return the poiUniqueId without inputId, parts separated by "/": namespace, containerId, containerSubId,
    *         or "" if none is known
    */
   public String getPoiUniqueIdWithoutInputId() {
      {
         PoiKey key = this.poiKeyCached;
         if (key != null) {
            return key.toPoiUniqueId(true, null);
         }
      }
      String myKey = getInfo("poiUniqueId", (String)null);
      if (myKey != null) {
         this.poiKeyCached = PoiKey.parse(myKey);
         return this.poiKeyCached.toPoiUniqueId(true, null);
      }
      // Returns "" rather than null when no poiUniqueId is stored.
      return "";
   }

   /**
    * isPoiUniqueId
    *
    * @param val
    *           can be poiUniqueId, '@@'poiUniqueId, even with inputId!
    * @return true if it matches this POI, for an empty val true if this POI has no poiUniqueId
    */
   public boolean isPoiUniqueId(String val) {
      // An empty or null val matches exactly when this POI has no poiUniqueId.
      if (val == null || val.length() == 0) {
         return !hasPoiUniqueId();
      }
      if (val.startsWith("@@")) {
         val = val.substring("@@".length());
      }
      // cut off the inputId after "//"
      int ptr = val.indexOf("//");
      // Only a "//" after the first character cuts off the inputId. For example "@@ns/c/s//in" is
      // compared as "ns/c/s".
      if (ptr > 0) {
         val = val.substring(0, ptr);
      }
      return val.equals(this.getPoiUniqueIdWithoutInputId());
   }

   /**
    * The key must not be null. Both the cache and the stored "poiUniqueId" info are updated, so
    * they stay in step.
    */
   public void setPoiKey(PoiKey key) {
      this.poiKeyCached = key;
      addTrailingInfo("poiUniqueId", key.toPoiUniqueIdWithInputId());
   }

   /**
    * setPoiUniqueId
    *
    * @param val the poiUniqueId, with or without leading "@@"
    */
   public void setPoiUniqueId(String val) {
      // The cache is set before the stored value so that later reads take the parsed key.
      this.poiKeyCached = PoiKey.parse(val);
      structureHelper.setPoiUniqueId(val);
   }

   public boolean hasPoiUniqueId() {
      return containsTrailingInfo("poiUniqueId");
   }

   public String getNamespaceStr() {
      PoiKey key = getPoiKey();
      if (key != null && key.hasNameSpace()) {
         return key.getNameSpace();
      }
      return null;
   }

   public String getPoiContainerId() {
      PoiKey key = getPoiKey();
      if (key != null && key.hasContainerId()) {
         return key.getContainerId();
      }
      return null;
   }

   public String getPoiContainerSubId() {
      PoiKey key = getPoiKey();
      if (key != null && key.hasContainerSubId()) {
         return key.getContainerSubId();
      }
      return null;
   }

   public String getNamespaceStrLegacy() {
      Set<String> keys = getInfoMap().keySet();
      for (String key : keys) {
         // Returns the first matching key found when iterating the info map.
         if (key.endsWith("/namespace")) {
            return getInfo(key);
         }
      }
      return null;
   }

   /**
    * Get the id of the container from a legacy ".../containerId" info key.
    *
    * @return the containerId or null
    */
   private String getContainerIdLegacy() {
      Set<String> keys = getInfoMap().keySet();
      for (String key : keys) {
         if (key.endsWith("/containerId")) {
            return getInfo(key);
         }
      }
      return null;
   }

   /**
    * Get the container-subId from a legacy ".../containerSubId" info key.
    *
    * @return the containerSubId or NULL if it does not exist
    */
   private String getContainerSubIdLegacy() {
      Set<String> keys = getInfoMap().keySet();
      for (String key : keys) {
         if (key.endsWith("/containerSubId")) {
            return getInfo(key);
         }
      }
      return null;
   }

   /**
    * Return the inputIds of all POI keys in this Gps data
    * <p>
    * Array order is transient, do not use
    * </p>
    * @see #getPoiMap()
    */
   public String[] getPoiKeys() {
      return getPoiMap().keySet().toArray(new String[getPoiMap().size()]);
   }

   /**
    * Find all PoiKeys and offer the mapping from inputId to full PoiKey.
    *
    * @return the mapping between the inputId to PoiKeyInfos
    * @see #resetPoiMapCache()
    */
   @Deprecated
   public Map<String, PoiKey> getPoiMap() {
      // Fast path without a lock. The cache lives until resetPoiMapCache(); addPoiAttrib and the
      // other setters here do not clear it.
      Map<String, PoiKey> temp = this.poiMapCached;
      if (temp != null)
         return temp;
      // Builds the map and can set poiKeyCached as a side effect. If no POI key is known yet, the
      // first "@" key carrying a namespace becomes the container, and the keys after it are parsed
      // relative to that container. Keys without a leading "@" or that do not parse are skipped.
      // With a duplicate inputId, the later key wins.
      synchronized (this) {
         PoiKey poiContainer = getPoiKey();
         String poiUniqueIdWithoutInputId = (poiContainer == null) ? null : poiContainer.toPoiUniqueId(true, null);
         Set<String> keys = getInfoMapCsvified().keySet();
         this.poiMapCached = new HashMap<String, PoiKey>();
         for (String key : keys) {
            if (!key.startsWith("@"))
               continue;
            PoiKey poiKeyObj = PoiKey.parse(key, false, poiUniqueIdWithoutInputId);
            if (poiKeyObj == null)
               continue;
            if (poiContainer == null && poiKeyObj.hasNameSpace()) {
               // determine poiContainer if not yet set:
               poiUniqueIdWithoutInputId = poiKeyObj.toPoiUniqueId(true, null);
               this.poiKeyCached = poiKeyObj;
            }
            String inputId = poiKeyObj.getInputId();
            this.poiMapCached.put(inputId, poiKeyObj);
         }
         return this.poiMapCached;
      }
   }

   /**
    * Reset the transient poi map <inputId, PoiKey>
    */
   public void resetPoiMapCache() {
      synchronized (this) {
         this.poiMapCached = null;
      }
   }

   /**
    * return value for the given key.
    * <p>
    * Geocoding values are returned as human readable label.
    * </p>
    * @param key The key for example "i"
    * @return the value or defValue if the key was not found
    */
   @Deprecated
   public String getPoiValueResolve(String key, String defValue) {
      GpsDataAttribValue value = getPoiValue(key, (GpsDataAttribValue)null);
      if (value == null) {
         return defValue;
      }
      // Geocoding values come back as a human-readable label instead of CSV.
      if (value instanceof GeocodingInfo) {
         return ((GeocodingInfo)value).getHumanReadableLabel();
      }
      return value.toCsvValue();
   }

   /**
    * return value for the given key as CSV value.
    * @param key The key for example "i"
    * @return the value or defValue if the key was not found
    * @see #getInfo(String)
    */
   @Deprecated
   public String getPoiValue(String key, String defValue) {
      // Returns the CSV form of the value; a GeocodingInfo is not turned into its label here.
      GpsDataAttribValue value = getPoiValue(key, (GpsDataAttribValue)null);
      if (value == null)
         return defValue;
      return value.toCsvValue();
   }

   public double getPoiValue(String key, double defaultValue) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      return FennetroConstants.toDouble(value, defaultValue);
   }

   /**
    * Get poi value as int.
    */
   public int getPoiValue(String key, int defaultValue) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      return FennetroConstants.toInteger(value, defaultValue);
   }

   /**
    * Get poi value as boolean.
    */
   public boolean getPoiValue(String key, boolean defaultValue) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      return FennetroConstants.toBooleanRelaxed(value, defaultValue);
   }

   public String[] getPoiValue(String key, String defaultValue[], String delim) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      // String.split takes a regular expression, so a delimiter such as "|" or "." must be
      // escaped.
      return value.split(delim);
   }

   /**
    * return value for the given key as double.
    * <p>
    * In opposite to getPoiValue(String key, double defaultValue) a ',' is accepted as decimal separator.
    * </p>
    *
    * @see #getInfo(String)
    */
   public double getPoiValueRelaxed(String key, double defaultValue) {
      String val = getPoiValue(key, (String)null);
      if (val == null)
         return defaultValue;
      // "3,5" becomes "3.5" before parsing, giving 3.5.
      return FennetroConstants.toDouble(ReplaceVariable.replaceAll(val, ",", "."), defaultValue);
   }

   /**
    * containsPoiKey
    *
    * @param key The key for example "i"
    * @return true if a value exists for the key
    */
   public boolean containsPoiKey(String key) {
      return getPoiValue(key, (String)null) != null;
   }

   /**
    * Prefixes old POI reference keys with a single leading "@" by another "@".
    *
    * @return >=0 number of fixed keys or -1 for telematics variants (no change)
    */
   public int fixPoiReferenceKeyForMissingAt() {
      if (isTelematicsVariant()) {
         return -1;
      }
      String poiUniqueId = getPoiUniqueId();
      // An array snapshot of the keys, so adding and removing infos inside the loop does not
      // disturb the iteration.
      String[] keys = getInfoKeys();
      int count = 0;
      for (String key : keys) {
         // Only keys with exactly one leading "@" that do not already contain this POI's id are
         // rewritten, for example "@abc/i" becomes "@@abc/i". The new key is added before the old
         // one is removed, so the value is never absent.
         if (key.startsWith("@") && !key.startsWith("@@") && !key.contains(poiUniqueId)) {
            String val = getInfo(key, (String)null);
            if (val != null) {
               addTrailingInfo("@"+key, val);
               removeTrailingInfo(key);
               count++;
            }
         }
      }
      return count;
   }

   /**
    * @param key          The key for example "i"
    * @param defaultValue returned if nothing was found
    * @param lang         optional, e.g. "de" or "de_CH", looks up "key[de]" first
    * @return the language specific value, else the plain value or defaultValue
    */
   public String getPoiValueLang(String key, String defaultValue, String lang) {
      if (lang == null || lang.length() == 0) {
         return getPoiValue(key, defaultValue);
      }
      int ptr = lang.indexOf("_");
      if (ptr > 0) {
         // Only the language part of the locale is used, for example "de_CH" becomes "de".
         lang = lang.substring(0, ptr); //  e.g. "i[de]" instead of "i[de_CH]"
      }
      String val = getPoiValue(key + "[" + lang + "]", (String)null);
      if (val != null) {
         return val;
      }
      return getPoiValue(key, defaultValue);
   }

   /**
    * Get the BlobInfo object of the key.
    *
    * @return the BlobInfo or defaultVal if the key was not found or is no BlobInfo
    */
   public BlobInfo getPoiValue(String key, BlobInfo defaultVal) {
      // A value that exists but is not a BlobInfo also gives defaultVal.
      GpsDataAttribValue value = getPoiValue(key, (GpsDataAttribValue)defaultVal);
      if (value != null && value instanceof BlobInfo)
         return (BlobInfo)value;
      return defaultVal;
   }

   public GpsDataAttribValue getPoiValue(String key, GpsDataAttribValue defaultVal) {
      if (key != null) {
         if ("guid".equals(key))
            return getInfo("guid", (GpsDataAttribValue)null);
         if (PathId.isPath(key))
            return getByPath(new PathId(key));

         // A ".../guid" key returns this POI's own guid only when it names the same POI. Otherwise
         // it falls through to the normal lookup.
         if (key.endsWith("/guid")) {
            PoiKey guidKey = PoiKey.parse(key);
            PoiKey poiKey = getPoiKey();
            if (guidKey != null && poiKey != null && poiKey.isSamePoi(guidKey))
               return getInfo("guid", (GpsDataAttribValue)null);
            else
               log.debug("Would add the child guid instead of the parent guid");
         }

         // Null is passed as the default so that the well-known, "@" and inputId fallbacks below
         // can still run on a miss.
         GpsDataAttribValue value = structureHelper.lookupLegacy(key, null, new GpsDataStructureHelper.LookupOptions(net.fennetro.util.GpsDataStructureHelper.LookupOptions.Context.POI, true, false));
         if (value != null) {
            return value;
         }
         {
            String val = getWellknownValue(key);
            if (val != null)
               return new GpsDataTrivialValue(val);
         }
         // Strips one "@" per recursion, so "@@x" is tried as "@x" and then as "x". A lone "@" is
         // not stripped, which ends the recursion.
         if (key.startsWith("@") && key.length() > 1) { // remove leading '@'
            return getPoiValue(key.substring(1), defaultVal);
         }
         else if (key.contains("/")) {
            // A key with "/" whose full path is not stored is resolved by its inputId through
            // getPoiMap(), then looked up under the stored key for that inputId.
            PoiKey poiKey = PoiKey.parse(key);
            if (poiKey != null) {
               String inputId = poiKey.getInputId();
               PoiKey poiKeyOrig = this.getPoiMap().get(inputId);
               if (poiKeyOrig != null) {
                  // lookup the real key
                  return structureHelper.lookupLegacy(poiKeyOrig.toGpsDataPoiKeyStr(), defaultVal, new GpsDataStructureHelper.LookupOptions(net.fennetro.util.GpsDataStructureHelper.LookupOptions.Context.POI, true, false));
               }
            }
         }
      }
      return defaultVal;
   }

   /**
    * Checks if val is one of the ';' separated entries of the multi-select value of key.
    */
   public boolean containsPoiValueMultiSelect(String key, String val) {
      // The info value is checked first; the POI lookup is used only when no info exists. Null
      // matches only null.
      String valCurrent = getInfo(key);
      if (valCurrent == null)
         valCurrent = getPoiValue(key, (String)null);

      if (valCurrent == null && val == null) {
         return true;
      }
      if (valCurrent == null && val != null) {
         return false;
      }
      if (valCurrent != null && val == null) {
         return false;
      }
      if (valCurrent.length() == 0 && val.length() == 0) {
         return true;
      }

      if (valCurrent.equals(val)) {
         return true;
      }
      // Matches whole ';' entries only. With current "a;b;c", "b" matches through ";b;", while "a"
      // does not match "ab;c".
      if (valCurrent.startsWith(val + ";")) {
         return true;
      }
      if (valCurrent.endsWith(";" + val)) {
         return true;
      }
      if (valCurrent.contains(";" + val + ";")) {
         return true;
      }

      return false;
   }

   /**
    * Returns the keys of getPoiMap().
    */
   public String[] getPoiInputIds() {
      return getPoiMap().keySet().toArray(new String[getPoiMap().size()]);
   }

   /**
    * Serializes the content as "$FENNETRO" CSV string.
    */
   public String makeFennetroString() {
      final Map<String, String> map = makeFennetroMap();
      String ret;
      // The map is built outside the lock; only the CSV conversion runs under valueMapMutex.
      synchronized (valueMapMutex) {
         ret = "$FENNETRO" + GpsData.SEPARATOR + StringPairTokenizer.mapToCSV(map);
      }
      // Output with non-printable characters is not rejected; it is returned filtered and a
      // warning is logged.
      if (!FennetroConstants.hasPrintableUtf8CharsExtended(ret)) {
         String retFiltered = FennetroConstants.removeNonePrintableUtf8CharsExtended(ret);
         log.warn("Fixed none printable char from " + ret + " to " + retFiltered);
         return retFiltered;
      }
      return ret;
   }

   /**
    * Generate JSON with the <a href="https://github.com/stleary/JSON-java">JSON-java (org.json.JSONObject)</a> library.
    * @param indentFactor The number of spaces to add to each level of indentation.
    * @return JSON string of this POI
    * @deprecated
    */
   @Deprecated
   public String toJsonStrUsingJsonOrg_(int indentFactor, final boolean withBlobs, final boolean isUpload) {
      JSONObject json = toJsonOrgObject(withBlobs, isUpload);
      String result = null;
      try {
         result = json.toString(indentFactor);
      }
      catch (JSONException e) {
         e.printStackTrace();
         result = json.toString();
      }
      return result;
   }

   /**
    * @deprecated
    */
   @Deprecated
   public JSONObject toJsonOrgObject(final boolean withBlobs, final boolean isUpload) {
      final Map<String, String> map = makeFennetroMap();
      final JSONObject json = new JSONObject(map);

      if (!withBlobs) {
         return json;
      }

      // With blobs, every non-empty CSV-type entry that parses as BlobInfo is replaced by its JSON
      // object, with this POI's guid set as the parent.
      synchronized (valueMapMutex) {
         for (Map.Entry<String, String> entry : map.entrySet()) {
            if (isCsvType(entry.getKey())) {
               String csvs = entry.getValue();
               if (csvs == null || csvs.length() == 0) {
                  continue;
               }
               BlobInfo info = BlobInfo.parseCsvFromGpsData(csvs);
               if (info != null) {
                  info.setGuidParent(getGuid());
                  json.put(entry.getKey(), info.toJsonOrgObject(isUpload));
               }
            }
         }
      }

      return json;
   }

   /**
    * Generate JSON with the <a href="https://github.com/FasterXML/jackson">Jackson</a> library.
    * @param indent The number of spaces to add to each level of indentation
    * @return JSON string of this POI
    * @see #toJsonStr(GpsDataSerializationOptions)
    */
   public String toJsonStrUsingJackson_(int indent, final boolean isUpload, boolean isConfig, boolean isHistory) {
       return toJsonStr(new GpsDataSerializationOptions(indent, isUpload, isConfig, isHistory));
   }

   /**
    * @return JSON string in format 2023
    */
   public String toJsonStr2023() {
       return toJsonStr(GpsDataSerializationOptions.JSON2023);
   }

   @Override
   public String toJsonStr(GpsDataSerializationOptions serializationOptions) {
      try {
         if (serializationOptions == null)
            serializationOptions = GpsDataSerializationOptions.JSON2023;
         final ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
         final JsonGenerator g = GpsDataAttribFactory.JSON_FACTORY.createGenerator(buf, JsonEncoding.UTF8);
         g.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
         // The indent value only switches pretty printing on. The indentation width is that of
         // DefaultPrettyPrinter.
         if (serializationOptions.getIndent() > 0)
            g.setPrettyPrinter(new DefaultPrettyPrinter());
         // Serializes under valueMapMutex so the values cannot change midway. Closing the
         // generator in finally flushes it into buf before buf is read.
         try { synchronized (valueMapMutex) {
               JacksonGpsDataSerializer jg = new JacksonGpsDataSerializer(serializationOptions);
               jg.serialize(this, g, null);
            }}
         finally { g.close(); }
         return buf.toString("UTF-8");
      } catch (Throwable t) {
         t.printStackTrace();
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, t.toString());
      }
   }

   /**
    * Converts a comma separated list of key/value pairs into a map.
    * @param csv The comma separated key/value list
    * @return A map
    */
   public static Map<String, String> CSVToMap(String csv) {
      return CSVToMap(csv, ",");
   }

   /**
    * Converts a separated list of key/value pairs into a map.
    * <p>
    * An entry without "=" is stored under the key "i".
    * </p>
    * @param csv The separated key/value list
    * @param separator Currently "," or "&"
    * @return A map
    */
   public static Map<String, String> CSVToMap(String csv, String separator) {
      Map<String, String> map = new Hashtable<String, String>();
      char sep = ((separator == null || separator.length() == 0) ? ',' : separator.charAt(0));
      // Only the first character of separator is used; null or empty means ','. Double quotes
      // group a value, so "a=\"x,y\"" yields a -> x,y.
      final String [] keyValue = StringPairTokenizer.parseLine(new String[] { csv }, sep, '"', false, true);
      for (int ii=0; ii<keyValue.length; ii++) {
         String tmpKey = keyValue[ii];
         if (tmpKey == null || tmpKey.length()==0) {
            log.error("Ignoring illegal trailing info '" + tmpKey + "' separator=" + separator + " in " + csv);
            continue;
         }

         int eq = tmpKey.indexOf("=");
         String key = null; String val = null;
         if (eq == -1) {
            // The "$FENNETRO" header written by makeFennetroString is skipped. Any other entry
            // without "=" is stored under key "i", and a later duplicate key overwrites an earlier
            // one.
            if("$FENNETRO".equals(tmpKey)) {
               continue;
            }
            key = "i";
            val = tmpKey;
         }
         else {
            key = tmpKey.substring(0, eq);
            val = tmpKey.substring(eq+1);
            // Removes exactly one pair of surrounding double quotes from the value.
            if (val.startsWith("\"") && val.endsWith("\"")) {
               tmpKey = val.substring(1);
               val = tmpKey.substring(0, tmpKey.length()-1);
            }
         }
         // Unescaping runs after the split so that escaped separators cannot split an entry. For
         // example "n=a&comma;b" gives n -> "a,b".
         if (val.contains("&#")) {
            val = ReplaceVariable.replaceAll(val, "&#034;", "\"");
            val = ReplaceVariable.replaceAll(val, "&#039;", "'");
         }

         if ("&".equals(separator)) {
            val = ReplaceVariable.replaceAll(val, "#amp;", "&");
         } else {
            // replace escaped "," back
            val = ReplaceVariable.replaceAll(val, "&comma;", ",");
         }
         key = ReplaceVariable.replaceAll(key, "&#061;", "=");
         map.put(key, val);
      }
      return map;
   }

   public static String unescape(String val) {
      val = ReplaceVariable.replaceAll(val, "&comma;", ",");
      return val;
   }

   /**
    * Escapes "," -&gt; "&amp;comma;"
    * @param val
    * @return the escaped value
    */
   public static String escape(String val) {
      val = ReplaceVariable.replaceAll(val, ",", "&comma;");
      return val;
   }

   /**
    * Converts a map of name/value pairs into a comma separated list of key=value strings.
    * <p>
    * "=" in keys is escaped as "&amp;#061;", "," in values as "&amp;comma;"
    * </p>
    */
   private static String mapToCSV(Map<String, GpsDataAttribValue> map) {
      if (map == null || map.size() < 1) {
         return "";
      }
      StringBuilder sb = new StringBuilder(map.size()*100);
      for (Map.Entry<String, GpsDataAttribValue> entry : map.entrySet()) {
         if (entry == null)
            continue;

         if (sb.length() > 0) {
            sb.append(",");
         }
         // Inverse of CSVToMap with ',' as separator: "=" in keys and "," in values are escaped. A
         // null value writes the bare key, which CSVToMap reads back as a value under "i".
         sb.append(ReplaceVariable.replaceAll(entry.getKey(), "=", "&#061;"));
         GpsDataAttribValue value = entry.getValue();
         if (value != null) {
            sb.append('=');
            if (",".equals("&")) {
               sb.append(ReplaceVariable.replaceAll(value.toCsvValue(), "&", "#amp;"));
            }
            else {
               sb.append(ReplaceVariable.replaceAll(value.toCsvValue(), ",", "&comma;"));
            }
         }
      }
      return sb.toString();
   }

   public static String calcChecksum(String nmeaStatement) {
      if (nmeaStatement == null || nmeaStatement.length() == 0)
         return "";
      // XOR of all characters. Every '$' is skipped and the sum stops at the first '*'. Example:
      // "$AB*" gives 0x41 ^ 0x42 = 0x03, returned as "03". Only a single hex digit is padded to
      // two.
      int cksum = 0;
      for (int ii = 0; ii < nmeaStatement.length(); ii++) {
         char tmp = nmeaStatement.charAt(ii);
         if (tmp == '$')
            continue;
         if (tmp == '*')
            break; // allow clients to have checksum at the end
         cksum = cksum ^ tmp;
      }
      // Upper-case hex, as used by NMEA checksums.
      String result = Integer.toHexString(cksum).toUpperCase();
      return ((result.length()==1) ? "0"+result : result);
   }

   /**
    * Returns link to google maps for this GpsData
    * @param zoom E.g. 3=Continental, 16=Street
    * @param mapName label appended to the query, if empty the SMS link is returned
    * @param encodeComma Encode the latitude and longitude delimiter comma as %2C
    * @param omitLl Omit "&ll=lat,lon"
    * @return the google maps link
    */
   public String getGoogleMapsLink(int zoom, String mapName, final boolean encodeComma, final boolean omitLl) {
      if (mapName != null && mapName.trim().length() > 0) {
         final String deleim = (encodeComma) ? "%2C" : "," ;
         String loc = getLatitudeDecimal(7) + deleim + getLongitudeDecimal(7);
         String googleLink = "https://maps.google.com/maps?z=" + zoom + ((omitLl) ? "" : ("&ll=" + loc)) + "&q=" + loc;
         String query = mapName.trim();
         // If encoding fails, query keeps the trimmed, unencoded name.
         try { query = URLEncoder.encode(mapName, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
         // The encoded label is limited by 156 minus the link length. For a 100-character link,
         // that limit is 56.
         return googleLink + "+(" + FennetroConstants.urlTrimEnd(query, 156-googleLink.length()) + ")";
      }
      // An empty or blank mapName gives the shorter http link with 5 decimals instead of 7.
      return getGoogleMapsLinkForSms(zoom, encodeComma);
   }

   /**
    * getGoogleMapsLink
    * @param zoom        E.g. 3=Continental, 16=Street
    * @param locName     label appended to the query, defaults to "Position"
    * @param encodeComma Encode the latitude and longitude delimiter comma as %2C
    * @param omitLl      Omit "&ll=lat,lon"
    * @return the google maps satellite link
    */
   public static String getGoogleMapsLink(double latitude, double longitude, int zoom, String locName, final boolean encodeComma, final boolean omitLl) {
      if (locName == null || locName.length() == 0) {
         locName = "Position";
      }
      final String delim = (encodeComma) ? "%2C" : "," ;
      String loc = latitude + delim + longitude;
      // "t=k" selects the satellite view. The coordinates are written with Double.toString, not
      // rounded.
      String googleLink = "https://maps.google.com/maps?t=k&z=" + zoom + ((omitLl) ? "" : ("&ll=" + loc)) + "&q="+loc;
      String query = locName.trim();
      try { query = URLEncoder.encode(locName, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
      return googleLink + "+(" + FennetroConstants.urlTrimEnd(query, 156-googleLink.length()) + ")";
   }

   /**
    * @param zoom       E.g. 3=Continental, 16=Street
    * @param longForSms Encode the latitude and longitude delimiter comma as %2C
    * @return "http://maps.google.com/maps?z=13&ll=43.22315,-124.21324&q=43.22315,-124.21324"
    */
   public String getGoogleMapsLinkForSms(int zoom, final boolean longForSms) {
      final String comma = (longForSms) ? "%2C" : "," ;
      String loc = getLatitudeDecimal(5) + comma + getLongitudeDecimal(5);
      return "http://maps.google.com/maps?z=" + zoom + "&ll=" + loc + "&q=" + loc;
   }

   /*
    * Values from data items received by a GPS or by a network caller, with helper methods for formatting individual
    * values for an end user.
    */

   /**
    * Returns a full URL of the map picture, trimmed to the SMS length limit.
    * 
    * @param serverBackend the server host
    * @param timestamp the timestamp to put into the link, or null for the UTC timestamp of this fix
    * @param zoom the zoom factor (1 to 21, otherwise 12)
    * @param width the picture width
    * @param height the picture height
    * @param title the title of the picture
    * @param server additional text, escaped into the link
    * @return URL of map image
    */
   public String getFennetroMapsLinkForSms(final String serverBackend,
         final String timestamp, final int zoom, final int width,
         final int height, final String title, final String server) {
      StringBuffer sb = new StringBuffer(256);
      sb.append("https://" + serverBackend + "/io/rest/map?");
      // Zoom outside 1 to 21 falls back to 12. For example, 0 and 22 both give 12, while 21
      // stays 21.
      int zoomInt = zoom < 1 || zoom > 21 ? 12
            : zoom;
      sb.append("Z=").append(zoomInt);
      // Five decimal digits are kept.
      sb.append("&" + GnssInfo.KEY_LAT + "=").append(getLatitudeDecimal(5));
      sb.append("&" + GnssInfo.KEY_LON + "=").append(getLongitudeDecimal(5));
      if (timestamp != null) {
         sb.append("&ts=").append(timestamp);
      } else {
         // Without a given timestamp, the fix's UTC time is used, with 'T' separator and no
         // fraction.
         sb.append("&ts=").append(getTimestampUTCIsoStrTNoMillis());
      }
      String imei = this.getInfo("imei", (String) null);
      if (imei != null) {
         sb.append("&I=").append(imei);
      }
      if (title != null && title.length() > 0) {
         sb.append("&L=").append(FennetroConstants.urlTokenEscape(title));
      }
      sb.append("&W=").append(width);
      sb.append("&H=").append(height);
      String stringA = this.getInfo("alarm", (String) null);
      if (stringA != null) {
         sb.append("&a=").append(stringA);
      }
      int speed0 = getSpeedKmhInt();
      // Added only when the integer speed is greater than 0.
      if (speed0 > 0) {
         sb.append("&k=").append(speed0);
      }
      String voltage = this.getInfo(KEY_VOLTAGE, (String) null);
      if (voltage != null && voltage.length() > 0) {
         // at most 3 characters of the voltage
         String voltageShort =  voltage.length() > 3 ? voltage.substring(0,3) : voltage;
         sb.append("&V=").append(voltageShort);
      }
      if (server != null && server.length() > 0) {
         // Escaped with urlTokenEscape before it is appended.
         String encoded = FennetroConstants.urlTokenEscape(server);
         sb.append("&s=").append(encoded);
      }
      // shrink long link to length limit for SMS
      String smsLimited = FennetroConstants.urlTrimEnd(sb.toString(), FennetroConstants.MAX_SMS_LEN);
      return smsLimited;
   }

   /** Sets a new latitude value */
   public final boolean setLat(double latGPS) {
      // Rounded to 10 decimal digits.
      return this.setLatitudeDecimal(latGPS, 10);
   }
   /** Sets a new latitude value */
   public final boolean setLat(double latitude, boolean clearLocationDepending) {
      // Location-dependent ids are cleared before the new latitude is set.
      if (clearLocationDepending) {
         clearLocationDependingIds();
      }
      return setLat(latitude);
   }

   /** Sets a new longitude value */
   public final boolean setLon(double lonGPS) {
      return this.setLongitudeDecimal(lonGPS, 10);
   }

   /** Sets a new longitude value */
   public final boolean setLon(double longitude, boolean clearLocationDepending) {
      // Location-dependent ids are cleared before the new longitude is set.
      if (clearLocationDepending) {
         clearLocationDependingIds();
      }
      // Same 10-digit rounding as setLon(double).
      return setLongitudeDecimal(longitude, 10);
   }

   /** Sets a new latitude & longitude value */
   public final boolean setLatLon(double lat, double lon) {
      // Both setters are called in the declaration, so longitude is set even when latitude
      // already changed; joining the calls with || would skip setLon whenever setLat returns
      // true. Returns true if either value changed.
      boolean modifiedLat = setLat(lat), modifiedLon = setLon(lon);
      return modifiedLat || modifiedLon;
   }

   public final boolean setLatitudeDecimal(final double latLat, int digitsRounding) {
      boolean modifiedMap = getGnssInfoMain(true).setLatitudeDecimal(latLat, digitsRounding);
      return modifiedMap;
   }

   public void setLatitudeDecimal(final double latLat) {
      setLatitudeDecimal(latLat, 10);
   }

   /**
    * Set the decimal representation of latitude
    * 
    * @param latDecStr  new value for latitude, degree format including decimals in N/S hemisphere
    */
   public final void setLatitudeDecimal(String latDecStr) {
      try {
         // A null string throws NullPointerException and an unparseable one throws
         // NumberFormatException. Both are caught and printed, and the latitude is left
         // unchanged.
         double lat = Double.valueOf(latDecStr).doubleValue();
         setLat(lat);
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }
   
   /** Decimal latitude. Value is rounded. Result range N 90 ... N 0 ... S 90*/
   public double getLatitudeDecimal(int countDigits) {
      double lat = getLatitudeDecimal();
      return GnssHelper.round(lat, countDigits);
   }

   /** Decimal latitude in micro degrees. */
   public int getLatitudeMicrodegrees() {
      double lat = getLatitudeDecimal();
      // Latitude of 48.137154 gives 48137154. The largest magnitude, 180 degrees, is 180000000
      // and fits well inside int.
      int latMicrodegrees =  (int) Math.round(lat * 1E06);
      return latMicrodegrees;
   }
   
   /** Decimal latitude. Unrounded original. Result range N 90 ... N 0 ... S 90*/
   public double getLatitudeDecimal() {
      return getGnssInfoMain(true).getLatitudeDecimal();
   }

   /** Decimal latitude as a string. */
   public String getLatitudeDecimalStr() {
         return "" + getLatitudeDecimal();
   }

   /** Decimal longitude as a string. */
   public String getLongitudeDecimalStr() {
      return "" + getLongitudeDecimal();
   }

   // UTM

   public Coordinate getUtm() {
      return getGnssInfoMain(true).getUtm();
   }

   /** Precise geoid height of the coordinate, from the geoid height file resources. */
   public Coordinate getHeightGeoidPreciseCoordinates() {
      // A new GeoidHeightFile is created from resources on every call.
      GeoidHeightFile geoidHeightFile = GeoidHeightFile.createFromResources();
      Coordinate geoidH = geoidHeightFile.callGeoidHeight(getCoordinate());
      return geoidH;
   }

   /** Geoid height, precise, including survey gear. */
   public double getHeightGeoidPreciseIncludingSurveyGear(float hSurveyGear) {
      return getGnssInfoMain(true).getHeightGeoidPreciseIncludingSurveyGear(hSurveyGear);
   }

   /** Geoid height, precise, including survey gear. */
   public double getHeightGeoidPreciseIncludingSurveyGear() {
      return getGnssInfoMain(true).getHeightGeoidPreciseIncludingSurveyGear();
   }

   /** Geoid height, precise. */
   public double getHeightGeoidPrecise() {
      return getGnssInfoMain(true).getHeightGeoidPrecise();
   }
   
   /** Geoid height, precise. */
   public void setHeightGeoidPrecise(double hGeoidPrecise, final String hGeoidCalcMode, float SurveyGearCorrectionHeightM) {
      getGnssInfoMain(true).setHeightGeoidPrecise(hGeoidPrecise, hGeoidCalcMode, SurveyGearCorrectionHeightM);
   }

   /** The height of the survey gear, in meters */
   public float getSurveyGearCorrectionHeightM(float other) {
      return getGnssInfoMain(true).getSurveyGearCorrectionHeightM(other);
   }

   /** True if a survey gear height other than 0 is set */
   public boolean hasSurveyGearCorrectionHeightM() {
      // Compared to 0 with a tolerance of 1e-3, so a stored height below 1 mm, such as 0.0005,
      // counts as not set.
      return !FennetroConstants.equals(getGnssInfoMain(true).get(GnssInfo.KEY_SurveyGearCorrectionHeightM, 0f), 0.0, 1e-3);
   }
   
   /** Height geoid calculation mode, "GNSS" if not set. */
   public String getHeightGeoidCalcMode() {
      // Returns "GNSS" when no mode is stored.
      return getGnssInfoMain(true).get("hGeoidCalcMode", "GNSS");
   }

   public boolean hasHeightGeoidPrecise() {
      // Returns false when getGnssInfoMain(false) gives null, before getGnssInfoMain(true) is
      // used.
      if (getGnssInfoMain(false) == null) {
         return false;
      }
      return getGnssInfoMain(true).hasHeightGeoidPrecise();
   }

   public boolean hasHeightGeoidPreciseCached() {
      // Same guard as hasHeightGeoidPrecise: returns false when getGnssInfoMain(false) gives
      // null.
      if (getGnssInfoMain(false) == null) {
         return false;
      }
      return getGnssInfoMain(true).hasHeightGeoidPreciseCached();
   }

   public void setLongitudeDecimal(final double longLong) { this.setLongitudeDecimal(longLong, 10); }

   /**
    * Set the decimal representation of longitude
    * 
    * @param longDecStr  new value for longitude, degree format including decimals in E/W hemisphere
    * @deprecated use {@link #setLongitude(String)} instead.
    */
   @Deprecated
   public final void setLongitudeDecimal(String longDecStr) {
         getGnssInfoMain(true).setLongitude(longDecStr);
   }

   /**
    * Set the decimal representation of longitude
    * 
    * @param longDecStr  new value for longitude, degree format including decimals in E/W hemisphere
    */
   public final void setLongitude(String longDecStr) {
         getGnssInfoMain(true).setLongitude(longDecStr);
   }

   /**
    * Decimal longitude. Value is rounded if {@code digitsRounding} is > -1 . Result range E 180...W 180
    */
   public final boolean setLongitudeDecimal(final double longLong,
         int digitsRounding) {
      // Any negative digitsRounding keeps the raw value. For example, 11.123456 with 3 digits is
      // stored as 11.123. Latitude, by contrast, passes its digits on to the GNSS info in
      // setLatitudeDecimal.
      double longRounded = digitsRounding > -1 ?
            GnssHelper
                  .round(longLong, digitsRounding) :
            longLong;
      boolean modifiedLong = getGnssInfoMain(true).setLongitudeDecimal(longRounded);
      return modifiedLong;
   }

   /** Decimal longitude in micro degrees. */
   public int getLongitudeMicrodegrees() {
      double lon = getLongitudeDecimal();
      // Longitude of 180 degrees gives 180000000, which fits inside int.
      int longMicrodegrees =  (int) Math.round(lon	 * 1E06);
      return longMicrodegrees;
   }

   /** Decimal longitude. Value is rounded. Result range E 180...W 180. */
   public double getLongitudeDecimal(int countDigitsRounding) {
      double long0 = getLongitudeDecimal();
      return GnssHelper.round(long0, countDigitsRounding);
   }

   /** Decimal longitude. Result range E 180...W 180. */
   public double getLongitudeDecimal() {
      return getGnssInfoMain().getLongitudeDecimal();
   }

   /**
    * Returns the latitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
    */
   public String getLatitudeDegMinSec() {
      return getLatitudeDegMinSec(2);
   }

   /**
    * Returns the latitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
    * 
    * @param numberDigits              number of digits
    */
   public String getLatitudeDegMinSec(int numberDigits) {
      // Returns "" for an invalid fix before any formatting.
      if(!isValid()) return "";
      String latMinSec = GnssHelper.getLatitudeDegMinSec(getLatitudeNmea(), getLatitudeNSChar(), numberDigits, true);
      return latMinSec;
   }
   
   /**
    * Returns the longitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
    */
   public String getLongitudeDegMinSec() {
      return getLongitudeDegMinSec(2);
   }
   
   /**
    * Returns the longitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
    * 
    * @param numberDigits              number of digits
    */
   public String getLongitudeDegMinSec(int numberDigits) {
      // Returns "" for an invalid fix before any formatting.
      if(!isValid()) return "";
      String lonMinSec = GnssHelper.getLongitudeDegMinSec(getLongitudeNmea(), getLongitudeEWChar(), numberDigits, true);
      return lonMinSec;
   }

   /** Speed in kilometers per hour */
   public void setSpeedKmh(String speed) {
      getGnssInfoMain(true).setSpeedKmh(speed);
   }

   public void setSpeedKmh(float speed) {
      getGnssInfoMain(true).setSpeedKmh(speed);
   }

   /** Speed in meters per second */
   public void setSpeedMS(float speed) {
      getGnssInfoMain(true).setSpeedMS(speed);
   }

   /** Speed as decimal meter per second */
   public float getSpeedMeterPerSec() {
      return getGnssInfoMain(true).getSpeedMeterPerSec();
   }

   /** Speed as decimal meter per second */
   public float getSpeedMeterPerSec(int digits) {
      return getGnssInfoMain(true).getSpeedMeterPerSec(digits);
   }

   /** Speed as int meter per second */
   public int getSpeedMeterPerSecInt() {
      return getGnssInfoMain(true).getSpeedMeterPerSecInt();
   }

   /** Speed in mph */
   public float getSpeedMph() {
      return getGnssInfoMain(true).getSpeedMph();
   }

   /** Speed in mph */
   public int getSpeedMphInt() {
      return getGnssInfoMain(true).getSpeedMphInt();
   }

   /** Get the speed as float in km/h */
   public float getSpeedKmh() {
      return getGnssInfoMain(true).getSpeedKmh();
   }

   /** Get the speed as float in km/h */
   public float getSpeedKmh(int digits) {
      return getGnssInfoMain(true).getSpeedKmh(digits);
   }

   /** Get the speed as integer */
   public int getSpeedKmhInt() {
      return getGnssInfoMain(true).getSpeedKmhInt();
   }

   public int getNumInView() {
      // Null or blank means no value and gives 0. Any other content goes straight to
      // Integer.parseInt, so a non-numeric value throws NumberFormatException to the caller.
      if (numInViewTransient == null || numInViewTransient.trim().length() < 1) {
         return 0;
      }
      int numInView = Integer.parseInt(numInViewTransient);
      return numInView;
   }

   // Altitude
   public String getAltitudeUnit() {
      return getGnssInfoMain(true).getAltitudeUnit();
   }

   public void setAltitude(float altitudeFloat) {
      getGnssInfoMain(true).setAltitude(altitudeFloat);
   }

   public void setAltitude(String altitude, String altitudeUnit) {
      getGnssInfoMain(true).setAltitude(altitude, altitudeUnit);
   }

   /**
    * Set the value of the altitude in meters.
    */
   public void setAltitudeM(String altString) {
      getGnssInfoMain(true).setAltitudeM(altString);
   }

   public String getAltitudeM() {
      return getGnssInfoMain(true).getAltitudeM();
   }
   
   public boolean hasAltitude() {
      return getGnssInfoMain() == null ? false : getGnssInfoMain().hasAltitude();
   }

   public float getAltitudeMFloat() {
      return getGnssInfoMain(true).getAltitudeMFloat();
   }

   public short getAltitudeMShort() {
      // Math.round gives an int, and the cast keeps only its low 16 bits, so only -32768 to
      // 32767 m come through unchanged. For example, 1234.6 becomes 1235.
      short altitude = (short) Math.round(getAltitudeMFloat());
      return altitude;
   }

   public float getHeightM(double hBodyDouble) {
      return getGnssInfoMain(true).getHeightM(hBodyDouble);
   }

   public float getHeightM() {
      return getGnssInfoMain(true).getHeightM();
   }

   /** Voltage without a trailing "V", 0 if missing or not parseable. */
   public float getVoltage() {
      try {
         String voltageStr = this.getInfo(KEY_VOLTAGE, (String) null);
         if (voltageStr == null) {
            return 0f;
         }
         // A trailing "V" is dropped only when something precedes it, so "12.6V" parses as
         // 12.6. A lone "V" reaches parseFloat and ends in the catch, which returns 0.
         if (voltageStr.endsWith("V") && voltageStr.length() > 1) {
            voltageStr = voltageStr.substring(0, voltageStr.length() - 1);
         }
         float voltageFloat = Float.parseFloat(voltageStr);
         return voltageFloat;
      } catch (Throwable e) {
         e.printStackTrace();
         return 0f;
      }
   }

   /** Indicator stored in the trailing info "ewi", empty if missing. */
   public String getEwIndicator() {
      return getInfo("ewi", "");
   }

   /** Sets the trailing info "ewi", or removes it if the value is null or empty. */
   public void setEwIndicator(String ewIndicator) {
      // Null or empty removes the info, so getEwIndicator then returns "".
      if (ewIndicator == null || ewIndicator.length() == 0) {
         removeTrailingInfo("ewi");
      } else if (ewIndicator != null) {
         this.addTrailingInfo("ewi", ewIndicator);
      }
   }

   // Ellipsoid
   public boolean hasHeightEllipsoid() {
      return getGnssInfoMain(true).hasHeightEllipsoid();
   }

   public void setHeightEllipsoid(double ellipsoidDouble) {
      getGnssInfoMain(true).setHeightEllipsoid(ellipsoidDouble);
   }

   public double getHeightEllipsoid() {
      return getGnssInfoMain(true).getHeightEllipsoid();
   }

   /**
    * Returns the height above the reference ellipsoid, with {@code hEllipsDefault} as default.
    */
   public double getHeightEllipsoid(double hEllipsDefault) {
      return getGnssInfoMain(true).getHeightEllipsoid(hEllipsDefault);
   }

   /**
    * Set the height above the reference ellipsoid with its unit.
    */
   public void setHeightEllipsoid(String ellipsoid, String ellipsUnit) {
      getGnssInfoMain(true).setHeightEllipsoid(ellipsoid, ellipsUnit);
   }

   /** Geoid undulation with its unit. */
   public void setHeightGeoidUndulation(String geoidUndulation, String heightUnit) {
      getGnssInfoMain(true).setHeightGeoidUndulation(geoidUndulation, heightUnit);
   }

   /** Geoid undulation. */
   public void setHeightGeoidUndulation(double geoidUndulation, boolean doCheckRange) {
      getGnssInfoMain(true).setHeightGeoidUndulation(geoidUndulation, doCheckRange);
   }

   /** Get the geoid undulation in meters. */
   public double getHeightGeoidUndulationM() {
      return getGnssInfoMain(true).getHeightGeoidUndulationM();
   }

   // Dilution

   public String getHorizontalDilution() {
      return horizontalDilutionTransient;
   }

   public void setHorizontalDilution(String hdop2) {
      horizontalDilutionTransient = hdop2;
   }

   // Latitude

   /** Create decimal latitude, and integrate the north-south hemisphere character (N if missing) */
   public void setLatitudeNMEA(String lat, String latNs) {
      double latDec = GnssHelper
            .toLatDecimalFromNmea(lat, latNs != null && latNs.length() != 0 ?
                  latNs.charAt(0) : 'N');
      setLat(latDec);
   }

   /** Create decimal latitude, and integrate the north-south hemisphere character */
   public void setLatitudeNMEA(String latStr, char latNS) {
      double latDec = GnssHelper
            .toLatDecimalFromNmea(latStr, latNS);
      setLat(latDec);
   }

   /**
    * Returns the value of lat, so it is never null.
    */
   public String getLatitudeNmeaNotNull() {
      String latStr = getLatitudeNmea();
      return latStr == null ? "" : latStr;
   }

   /**
    * Returns latitude in NMEA format.
    */
   public String getLatitudeNmea() {
      return getGnssInfoMain(true).getLatitudeNmea();
   }

   /**
    * Latitude in NMEA format, for display.
    */
   public String getLatitudeNmeaNice() {
      return getGnssInfoMain(true).getLatitudeNmeaNice();
   }

   /**
    * Returns the hemisphere char of the latitude, N or S.
    */
   public char getLatitudeNSChar() {
      return getGnssInfoMain(true).getLatitudeNSChar();
   }

   // Longitude
   
   public void setLongitudeNMEA(String longStr, char longEW) {
      getGnssInfoMain(true).setLongitudeNMEA(longStr, longEW);
   }
   
   public void setLongitudeNMEA(String longStr, String longEW) {
      getGnssInfoMain(true).setLongitudeNMEA(longStr, longEW);
   }

   /** Returns the null value  as empty string */
   public String getLongitudeNmeaNotNull() {
      String lonStr = getLongitudeNmea();
      return lonStr == null ? "" : lonStr;
   }

   /**
    * Returns longitude in NMEA format.
    */
   public String getLongitudeNmea() {
      return getGnssInfoMain(true).getLongitudeNmea();
   }

   /**
    * Longitude in NMEA format, for display.
    */
   public String getLongitudeNmeaNice() {
      return getGnssInfoMain(true).getLongitudeNmeaNice();
   }
   
   /**
    * Returns the hemisphere char of the longitude, E or W.
    */
   public char getLongitudeEWChar() {
      return getGnssInfoMain(true).getLongitudeEWChar();
   }

   // Magnetic

   /**
    * Magnetic variation, empty if missing.
    */
   public String getMagneticVariation() {
      return getInfo("mv", "");
   }

   /**
    * Magnetic variation.
    */
   public void setMagneticVariation(String magneticVariation) {
      getGnssInfoMain(true).setMagneticVariation(magneticVariation);
   }

   // ModeIndicator

   public String getModeIndicator() {
      return getGnssInfoMain(true).getModeIndicator();
   }

   public char getModeIndicatorChar() {
      return getGnssInfoMain(true).getModeIndicatorChar();
   }
   public boolean hasModeIndicator() {
      return getGnssInfoMain(true).hasModeIndicator();
   }

   public void setModeIndicator(String modeIndicator) {
      getGnssInfoMain(true).setModeIndicator(modeIndicator);
   }

   // Satellites
   
   /**
    * Updates the number of satellites.
    */
   public void setNumSatellitesUpdateValid(final String numSatellites) {
      getGnssInfoMain(true).setNumSatellitesUpdateValid(numSatellites);
   }

   /**
    * Updates the number of satellites.
    */
   public void setNumSatellites(final String numSatellites) {
      getGnssInfoMain(true).setNumSatellites(numSatellites);
   }

   public boolean hasNumSatellites() {
      return getGnssInfoMain(true).hasNumSatellites();
   }

   /**
    * Returns the number of satellites as a string.
    */
   public String getNumSatellites() {
      return "" + getGnssInfoMain(true).getNumSatellites();
   }
   
   public String getNumSatellitesNotNull() {
      // Returns the stored string as is, or "" when there is none, unlike getNumSatellites,
      // which formats a number.
      return getGnssInfoMain(true).get(GnssInfo.KEY_NUMSATELLITES, "");
   }

   public short getNumSatellitesShort() {
      // The count is cast to short.
      return (short) getGnssInfoMain(true).getNumSatellites();
   }

   // Accuracy

   /**
    * Horizontal accuracy, in millimeters.
    */
   public void setHaccMM(int haccMM) {
      // Dividing by 1000.0 keeps the fraction, so 1500 mm becomes 1.5 m. Integer division would
      // give 1.
      float haccM = (float) (haccMM / 1000.0);
      this.setHaccM(haccM);
   }

   public void setHaccM(float hacc) {
      getGnssInfoMain(true).put(GnssInfo.KEY_HORIZONTAL_ACCURACY_M, hacc);
   }

   public float getHaccM() {
      // getGnssInfoMain(false) is used here, so the result is 0 when there is no GNSS info.
      return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getHaccM() : 0.0f;
   }

   /**
    * Horizontal accuracy, in millimeters.
    */
   public int getHaccMM() {
      // For example, 1.5 m gives 1500 mm. With no GNSS info getHaccM is 0, so this gives 0.
      return Math.round(this.getHaccM() * 1000);
   }

   /**
    * Horizontal accuracy for display, empty if there is no GNSS info.
    */
   public String getHaccNice(Locale locale) {
      return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getHaccNice(locale) : "";
   }

   public boolean hasHacc() {
      return getGnssInfoMain() == null ? false : getGnssInfoMain().hasHacc();
   }

   public void setVaccMM(int vaccMM) {
      float vaccM = (float) (vaccMM / 1000.0);
      this.setVaccM(vaccM);
   }

   public void setVaccM(float vacc) {
      getGnssInfoMain(true).put(GnssInfo.KEY_VERTICAL_ACCURACY_M, vacc);
   }

   public float getVaccM() {
      return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getVaccM() : 0.0f;
   }

   public boolean hasVacc() {
      return getGnssInfoMain() == null ? false : getGnssInfoMain().hasVacc();
   }

   public int getVaccMM() {
      return Math.round(this.getVaccM() * 1000);
   }

   /**
    * Vertical accuracy for display, empty if there is no GNSS info.
    */
   public String getVaccNice(Locale locale) {
      return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getVaccNice(locale) : "";
   }

   // Dilution quality

   public void setHdop(float hdop) {
      getGnssInfoMain(true).put(GnssInfo.KEY_HDOP, hdop);
   }

   public float getHdop() {
      return getGnssInfoMain(true).getHdop();
   }

   /** Get the string value of the HDOP value, or the empty string if there is no GNSS info. */
   public String getHdopNice(Locale locale) {
      return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getHdopNice(locale) : "";
   }

   public boolean hasHdop() {
      return getGnssInfoMain(false) != null ? getGnssInfoMain(false).hasHdop() : false;
   }

   public String getVdopNice(Locale locale) {
      return getGnssInfoMain(true).getVdopNice(locale);
   }

   public float getVdop() {
      return getGnssInfoMain(true).getVdop();
   }

   public void setVdop(float vdop) {
      getGnssInfoMain(true).setVdop(vdop);
   }

   public float getGdop() {
      return getGnssInfoMain(true).getGdop();
   }

   public void setGdop(float gdop) {
      getGnssInfoMain(true).setGdop(gdop);
   }

   public String getGdopNice(Locale locale) {
      return getGnssInfoMain(true).getGdopNice(locale);
   }

   // Quality

   public GnssInfoKeys.FixQuality getQuality() {
      return getGnssInfoMain(true).getQuality();
   }

   public boolean isQualityFloatRtk() {
      return getGnssInfoMain(true).isQualityFloatRtk();
   }

   public boolean isQualityFixedRtk() {
      return getGnssInfoMain(true).isQualityFixedRtk();
   }
   
   /** Returns true if the quality is FLOAT RTK or FIXED RTK */
   public boolean isQualityRtk() {
      return isQualityFloatRtk() || isQualityFixedRtk();
   }

   
   /**
    * Returns the fix quality in readable form.
    */
   public String getQualityReadable() {
      return getGnssInfoMain(true).getQualityReadable();
   }

   /**
    * Returns the fix quality in readable form.
    */
   public String getQualityReadable(boolean showVal, boolean isAddString, boolean period, Locale locale) {
      return getGnssInfoMain(true).getQualityReadable(showVal, isAddString, period, locale);
   }

   public char getQualityChar() {
      return getGnssInfoMain(true).getQualityChar();
   }
   
   public boolean hasQuality() {
      return getGnssInfoMain(true).hasQuality();
   }

   /**
    * Returns the fix quality as a string.
    */
   public String getQualityStr() {
      return getGnssInfoMain(true).getQualityStr();
   }

   public void setQuality(String quality) {
      getGnssInfoMain(true).setQuality(quality);
   }

   public void setQuality(GnssInfoKeys.FixQuality quality) {
      getGnssInfoMain(true).setQuality(quality);
   }

   // Reference station

   public String getRefStationId() {
      // Null gives "".
      return refStationIdTransient == null ? "" : refStationIdTransient;
   }

   public void setRefStationId(String string) {
      refStationIdTransient = string;
   }

   // Sentence type

   public String getSentence() {
      return sentenceTypeTransient;
   }

   // Speed

   /** Speed in knots, or an empty string if there is no speed field. */
   public String getSpeedKnNotNull() {
      if (!hasSpeedField()) {
         return "";
      }
      return "" + getSpeedKnotsFloat();
   }
   
   public String getSpeedKnots() {
      return "" + getSpeedKnotsFloat();
   }
   
   /** Speed in knots. */
   public float getSpeedKnotsFloat() {
      double speedKmH = getSpeedKmh();
      // 1 knot is 1.852 km/h, so 100 km/h gives about 53.996 kn.
      float speedKn = (float) (speedKmH / 1.852);
      return speedKn;
   }

   /** Sets the speed from a value in knots. */
   public void setSpeedKnots(String speedKnStr) {
      final float knots = FennetroConstants.toFloat(speedKnStr, 5);
      // For example, 10 kn gives 18.52 km/h, which is then stored as km/h.
      final double kmH = (float) (knots * 1.852);
      this.setSpeedKmh((float) kmH);
   }
   
   public boolean hasSpeedField() {
      return getGnssInfoMain() == null ? false : getGnssInfoMain().has(GnssInfo.KEY_KMH);
   }

   public float getSpeedKnFloat() {
      return getSpeedKnFloat(2);
   }

   /**
    * Returns the speed in unit knots. Result is 0.0 if value is missing
    * @param decimals number of decimals
    */
   public float getSpeedKnFloat(int decimals) {
      // With no speed field this returns 0.0, not a conversion of a default speed.
      if (!hasSpeedField()) {
         return 0.0f;
      }
      final double v = getSpeedKmh() / 1.852;
      return FennetroConstants.round((float) v, decimals);
   }

   // Time

   /**
    * UTC time, empty if there is no timestamp.
    */
   public String getTimeUTCIsoStr(boolean withMillis) {
      Calendar timestamp = getTimestampUTC();
      if (timestamp == null) {
         return "";
      }
      return IsoDateParser.getIsoTimeStr(timestamp, withMillis);
   }

   public String getDateUTCIsoStr() {
      Calendar timestamp = getTimestampUTC();
      if (timestamp == null) {
         return "";
      }
      return IsoDateParser.getIsoDateStr(timestamp);
   }

   /**
    * Local date in the time zone {@code localTimeZoneStr}.
    */
   public String getDateLocalIsoStr(final String localTimeZoneStr) {
      Calendar timestamp = getTimestamp(localTimeZoneStr);
      if (timestamp == null) {
         return "";
      }
      return IsoDateParser.getIsoDateStr(timestamp);
   }
   
   /**
    * Local date in the time zone {@code localTimeZone}.
    */
   public String getDateLocalIsoStr(final TimeZone localTimeZone) {
      Calendar timestamp = getTimestamp(localTimeZone);
      if (timestamp == null) {
         return "";
      }
      return IsoDateParser.getIsoDateStr(timestamp);
   }

   /**
    * Local time of {@code timeMillis}, empty if it is 0.
    */
   public static String getTimeLocalIsoStr(long timeMillis, String localTimeZoneStr, boolean withMillis) {
      // 0 is treated as no time and gives an empty string.
      if (timeMillis == 0) {
         return "";
      }
      // TimeZone.getTimeZone throws on null, and an ID it does not recognize gives GMT.
      String useTimeZone = localTimeZoneStr == null ? "" : localTimeZoneStr;
      TimeZone timeZone = TimeZone.getTimeZone(useTimeZone);
      Calendar timestamp = Calendar.getInstance(timeZone);
      if (timestamp == null) {
         return "";
      }
      timestamp.setTimeInMillis(timeMillis);
      return IsoDateParser.getIsoTimeStr(timestamp, withMillis);
   }
   
   /**
    * Local time in the time zone {@code localTimeZoneStr}.
    */
   public String getTimeLocalIsoStr(
         final String localTimeZoneStr,
         boolean withMillis) {
      Calendar timestamp = getTimestamp(localTimeZoneStr);
      if (timestamp == null) {
         return "";
      }
      return IsoDateParser.getIsoTimeStr(timestamp, withMillis);
   }


   /**
    * UTC timestamp cut before the first '.'.
    */
   public String getTimestampUTCIsoStrNoMillis() {
      String iso = getTimestampUTCIsoStr();
      // Everything from the first '.' on is dropped, including any suffix after the fraction.
      // For example, "12:34:56.789" becomes "12:34:56". A string without a '.' is returned
      // whole, and "" stays "".
      int dot = iso.indexOf('.');
      return dot == -1 ? iso : iso.substring(0, dot);
   }

   /**
    * UTC timestamp, empty if there is no timestamp.
    */
   public String getTimestampUTCIsoStr() {
      Calendar timestamp = getTimestampUTC();
      if (timestamp == null) {
         return "";
      }
      return IsoDateParser.getUTCTimestamp(timestamp.getTimeInMillis());
   }

   /**
    * UTC timestamp with 'T' separator, cut before the first '.'.
    */
   public String getTimestampUTCIsoStrTNoMillis() {
      String iso = getTimestampUTCIsoStrT();
      int dot = iso.indexOf('.');
      return dot == -1 ? iso : iso.substring(0, dot);
   }

   /** Returns the timestamp plus one millisecond, or the timestamp unchanged if it is not positive. */
   public long incrementTimestampMillis() {
      long timestampMs = getTimestampMillis();
      // Only the returned value is incremented; the stored timestamp is left unchanged. For
      // example, 1000 gives 1001, while 0 or a negative value is returned as is.
      long timestampMsInc = timestampMs > 0 ? timestampMs + 1 : timestampMs;
      return timestampMsInc;
   }

   /*
    * A simple data transfer object containing several geographical data elements.
    */
   
   public String getTimestampUTCIsoStrT(){
      final long ts = getTimestampMillis();
      // Zero or negative timestamps count as unset and produce an empty string.
      if(ts <= 0L){
         return "";
      }
      return IsoDateParser.getTimestampUTCIsoStrT(ts);
   }
   
   /**
    * Checks whether a distance recording is physically possible, by comparing the distance between two points to the time difference between those two points 
    * using a constant value corresponding to the maximum possible relative movement between these two points.
    * 
    * 
    * @param previousGPS previous gps data, one before GPSData under test
    * @param maxPossibleMovingSpeed 83m/sec ==> 300km/h -> when given 83 than finally 83 * timeSecDiff == max distance possible
    * @return boolean flag indicating whether this relative movement is physically possible
    */
   public boolean isDistancePossible(GpsData previousGPS, int maxPossibleMovingSpeed) { //TODO take into account car engine power, airplane, etc.
         
      // ensure, that previous is not null - if it is, we can't check, so it is okay
      if (previousGPS == null) {
         return true;
      }
      final long timestampMillisTHIS = getTimestampMillis();
      final long timestampMillisPREV = previousGPS.getTimestampMillis();
      // Records whose previous fix is more than 24 hours older are not checked at all. A
      // previous fix newer than this one is still checked, because the time difference below is
      // taken as an absolute value.
      if(timestampMillisPREV < timestampMillisTHIS - (1000 * 60 * 60 * 24)){ // previousGPS older than 24 hours :-) so no recheck!
         return true;
      }
      
      // now compute the distance that is physically possible during the time span between the two records
      final double limitMeter = (double) maxPossibleMovingSpeed * Math.abs((timestampMillisTHIS - timestampMillisPREV) / 1000);
      
      // now, lets compute the actual distance and compare
      double meter = Math.abs(getDistance(previousGPS) * 1000);
      
      // The limit uses whole seconds, since the millisecond difference is divided as a long
      // before it is widened. Example: speed 83 with fixes 10.9 s apart gives 10 s, so the limit
      // is 830 m.
      if (meter > limitMeter) {
         log.info("INVALID gpsData during recheckHistory, meter=" + meter + " limitMeter=" + limitMeter);
         return false;
      }
      return true;

   }
   
   public Calendar getCalendar(){
      
      final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      final long timestampMillis = getTimestampMillis();
      // A zero timestamp leaves the calendar at the current time instead of the epoch.
      if(timestampMillis != 0){
         date.setTimeInMillis(timestampMillis);
      }
      
      return date;
   }
   
   /**
    * Sets the timestamp from an NMEA date (ddmmyy) and time of day (hhmmss[.fff]), both in GMT.
    * @param realDate NMEA date; if <code>null</code>, the current date is used
    * @param timeofday NMEA time of day
    * @return the timestamp millis
    */
   public long setTimestampMillisFromNMEA(final String realDate, final String timeofday){
      
      final Calendar res = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      try {
         if(realDate!=null){
            final String nd = realDate.trim();
            // A date shorter than six characters leaves the date fields of the current time
            // unchanged.
            if(nd.length()>5){
               // The two-digit year is always placed in 20xx. The month is reduced by one
               // because Calendar months start at zero.
               res.set(Calendar.YEAR, Integer.parseInt( nd.substring(4,6))+2000);	
               res.set(Calendar.MONTH, Integer.parseInt( nd.substring(2,4))-1);
               res.set(Calendar.DATE, Integer.parseInt( nd.substring(0,2)));
            }
         }else{
            res.setTime(new Date());
         }
         
         // A missing or short time of day keeps the current time of day.
         if(timeofday!=null && timeofday.trim().length()>5){
            final String nd = timeofday.trim();
            res.set(Calendar.HOUR_OF_DAY, Integer.parseInt( nd.substring(0,2)));
            res.set(Calendar.MINUTE, Integer.parseInt( nd.substring(2,4)));
            res.set(Calendar.SECOND, Integer.parseInt( nd.substring(4,6)));
            
            int dot = nd.indexOf('.');
            if (dot > 0) {
               String milliseconds = nd.substring(dot+1);
               if (milliseconds.length() > 0) {
                  // The fraction is padded to thousandths, so ".5" becomes 500 ms and ".25"
                  // becomes 250 ms.
                  if (milliseconds.length()==2) milliseconds += "0";
                  else if (milliseconds.length()==1) milliseconds += "00";
                  res.set(Calendar.MILLISECOND, Integer.parseInt(milliseconds));
               }
            }
         }
         
         this.setTimestamp(res, true);
         return res.getTimeInMillis();

      } catch (Throwable e) {
         // Any failure, including bad digits or short substrings, surfaces as
         // IllegalArgumentException, and the original cause is not attached.
         throw new IllegalArgumentException("Could not parse date '" + realDate + "' or time '" + timeofday + "'");
      }
   }

   
   /**
    * Gets the timestamp in a specific timezone.<br/>
    * Do not modify the calendar, because it will be calculated newly on each call.
    * @param timeZone Timezone identifier<br/>
    *        If <code>null</code>, GMT will be used. 
    * @return Calendar instance or <code>null</code>
    */
   public Calendar getTimestamp(String timeZone){
      if( ! hasTimestamp()){
         return null;
      }
      
      // TimeZone.getTimeZone returns GMT for an ID it does not recognize, which is how a null ID
      // ends up as GMT.
      final Calendar ret = Calendar.getInstance(TimeZone.getTimeZone(timeZone == null ? "" : timeZone));
      
      if (ret == null) 
         return null;
      ret.setTimeInMillis(getTimestampMillis());
      return ret;	
   }

   /**
    * Gets the timestamp in a specific timezone.<br/>
    * Do not modify the calendar, because it will be calculated newly on each call.
    * @param timeZone TimeZone.
    *        If <code>null</code>, returns null.
    * @return Calendar instance or <code>null</code>
    */
   public Calendar getTimestamp(final TimeZone timeZone){
      if ( ! hasTimestamp()) 
         return null;
      
      if (timeZone == null)
         return null;
      
      final Calendar ret = Calendar.getInstance(timeZone);
      if (ret == null) 
         return null;
      ret.setTimeInMillis(getTimestampMillis());
      return ret;
   }
   
   public Date getTimestampForDbCol(){
      Calendar cal = getTimestampUTC();
      // A missing timestamp is logged and replaced by the current time, so this method never
      // returns a null based on the device time.
      if(cal == null){
         log.error("Timestamp is null: " + makeFennetroString());
         cal = IsoDateParser.getCurrentCalendar();
      }
      Date dbValue = cal.getTime();
      
      // Outdated records that carry an alarm are stored under their received-at time instead of
      // the device time.
      if(this.isOutdatedGpsData() && this.hasAlarm()){
         // switch to the received-at timestamp
         String tmp = getReceivedAtTimestampStr();
         if(tmp != null){
            dbValue = IsoDateParser.parseTimestamp(tmp);
         }
      }
      
      return dbValue;
   }
   /**
    * Same rule as getTimestampForDbCol. Here an unparsable received-at string keeps the device
    * timestamp, and a missing timestamp is not replaced by the current time.
    */
   public long getTimestampForDbColMillis(){
      long timestamp = this.getTimestampMillis();

      if(this.isOutdatedGpsData() && this.hasAlarm()){
         // switch to the received-at timestamp
         String tmp = getReceivedAtTimestampStr();
         if(tmp != null){
            Date dbValue = IsoDateParser.parseTimestamp(tmp);
            if(dbValue != null){
               timestamp = dbValue.getTime();
            }
            
         }
      }
      return timestamp;
   }

   /**
    * Gets the timestamp in the UTC TimeZone.<br/>
    * Do not modify the calendar, because it will be calculated newly on each call.
    */
   public Calendar getTimestampUTC(){
      return getTimestamp("GMT");
   }

   public String getTimeSinceLastUpdate() {
      return timeSinceLastUpdateTransient;
   }

   public void setTimeSinceLastUpdate(String timeSinceLastUpdate) {
      this.timeSinceLastUpdateTransient = timeSinceLastUpdate;
   }

   
   public static String analogInputNumberToKey(int number){
      if(number == 1) return GpsData.KEY_INANALOG1;
      if(number == 2) return GpsData.KEY_INANALOG2;
      // Numbers other than 1 and 2 map to an empty key.
      return "";
   }
   
   public boolean getInputStatus(int num, boolean defaultValue){
      //TODO test
      final String key = "in" + num;
      if( ! this.hasInfo(key)){
         return defaultValue;
      }
      return this.getInfo(key, false);
   }
   public boolean hasIO(){
      //TODO test
      return this.getCountInputStatus() != 0;
   }
   public boolean isIOAnalog(int num){
      //TODO test
      if( ! this.hasIO()){
         return false;
      }
      final String key = GpsData.analogInputNumberToKey(num);
      return this.hasInfo(key);
   }
   public Double getInputVoltage(int num){
      //TODO test
      final String key = GpsData.analogInputNumberToKey(num);
      String rawVoltage = this.getInfo(key, (String)null);
      if(rawVoltage == null){
         return null;
      }
      Double voltage = FennetroConstants.toDouble(rawVoltage, Double.NaN);
      // Unparsable voltages are reported as missing, never as NaN.
      if(voltage.isNaN()){
         return null;
      }
      return voltage;
   }
   /**
    * 
    * @param num 1 for in1 ; 2 for in2
    * @param factor
    * @param offset
    * @param onMissing
    * @return result from (voltage * factor + offset) or onMissing if voltage value is not available
    */
   public Double getIOAnalogComputedResult(int num, double factor, double offset, Double onMissing){
      Double value = this.getInputVoltage(num);
      if(value == null){
         return onMissing;
      }
      // Example: voltage 2.5, factor 4 and offset -1 give 9.0.
      return value * factor + offset;
   }
   public static String getInputAliasNameKey(int num, boolean high){
      //TODO test
      final String key = "in" + num;
      // Example: (2, true) gives "in2.labelOn".
      return key + (high ? ".labelOn" : ".labelOff");
   }
   public int getCountInputStatus(){
      // Only the presence of in4 is tested, so the count is either 4 or 0. hasIO and isIOAnalog
      // depend on this.
      if(this.hasInfo(KEY_IN4)){
         return 4;
      }
      return 0;
   }

   public boolean getOutputStatus(int num, boolean defaultValue){
      //TODO test
      final String key = "out" + num;
      if( ! this.hasInfo(key)){
         return defaultValue;
      }
      return this.getInfo(key, false);
   }
   public int getCountOutputStatus(){
      if(this.hasInfo(KEY_OUT4)){
         return 4;
      }
      return 0;
   }
   public String getOutputAliasNameKey(int num, boolean high){
      //TODO test
      final String key = "out" + num;
      return key + (high ? ".labelOn" : ".labelOff");
   }
     
   private String getTrailingInfo() {
      // The CSV is built while holding valueMapMutex, so it reflects one consistent state of
      // valueMap.
      synchronized (valueMapMutex) {
         return mapToCSV(valueMap);
      }
   }//getTrailingInfo()
     


   public void addTrailingInfo(final String key, final int value) {

      this.addTrailingInfo(key, "" + value);
   }

   public void addTrailingInfo(final String key, final boolean value) {

      // Booleans are stored as "1"/"0". getInputStatus and getOutputStatus read them back
      // through getInfo(key, false).
      this.addTrailingInfo(key, value ? "1" : "0");
   }
   
   /**
    * convenience method for (String key, String value) method
    * 
    * @param key
    * @param value
    */
   public void addTrailingInfo(final String key, final float value) {
      this.addTrailingInfo(key, "" + value);
   }
   
   public void addTrailingInfo(final String key, final double value) {
      this.addTrailingInfo(key, "" + value);
   }
   
   public String removeTrailingInfo(final String key) {
   //TODO test
      this.resetPoiMapCache();
      GpsDataAttribValue removed = this.removeLegacy(key, new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.TRAILING_INFO, true, true));
      return (removed != null) ? removed.toCsvValue() : null;
   }
   
   protected GpsDataAttribValue getRaw(final String name){
      return valueMap.get(name);
   }
   protected GpsDataAttribValue putRaw(final String name, final GpsDataAttribValue object){
      return valueMap.put(name, object);
   }
   
   public static String toImageKey(String guidOptional) {
      return toBlobPoiKey("image", guidOptional);
   }
   
   public static String toSignatureKey(String guidOptional) {
      return toBlobPoiKey("signature", guidOptional);
   }

   public static String toBlobCsvKey(String type, int index) {
      return toBlobPoiKey(type, ""+index);
   }
   
   public static String toBlobPoiKey(String type, String guidOrIndexOptional) {
   
      //Default is blobCsv.
      if (type == null || type.length()==0) {
         type = "blobCsv";
      }
      
      //"blob" is mapped to blobCsv
      if ("blob".equals(type)) {
         type = "blobCsv";
      }
      
      if (guidOrIndexOptional == null) guidOrIndexOptional = "";
      // Index "1" is dropped only for non-Csv types. Example: ("image","1") gives "image",
      // ("image","3") gives "image3", ("blob","1") gives "blobCsv1", and (null,null) gives
      // "blobCsv".
      if (type.contains("Csv") || ! "1".equals(guidOrIndexOptional)) {
         return type + guidOrIndexOptional;
      }
      
      return type;
   }
   
   /**
    * @deprecated
    * 
    * e.g. for images have "image", "imageCsv1", ... "imageCsv#"
    * e.g. for signatures have "signature", "signatureCsv1", ... 
    * 
    * @param key
    * @return
    */
   @Deprecated
   public static String toBlobKeyLegacy(final String key) {
      if (key == null || key.length()==0) {
         return "";
      }
      
      //strip everything up to and including "//"
      final String url;
      if (key.contains("//")) {
         url = key.substring(key.indexOf("//")+2);
         
      } else {
         url = key;
      }
      
      if (url.startsWith("image") || url.startsWith("audio") ||url.startsWith("signature")) {
         // The Csv position is searched in the full key, not in the stripped url. Example:
         // "imageCsv3" gives "image3", "imageCsv1" gives "image", and "x//imageCsv2" gives
         // "x//image2".
         final int iCsv = key.indexOf("Csv");
         if (iCsv != -1) {
            final int index = FennetroConstants.toInteger(key.substring(iCsv + "Csv".length()), -1);
            final String r = key.substring(0, iCsv);
            return (index > 1) ? (r + index) : r;
         }
         
         // A trailing "1" is treated as the default index and removed, so "image1" becomes
         // "image".
         if (key.endsWith("1")) return key.substring(0, key.length()-1);
         return key;
      }
      return key;
   }

   public BlobInfo getImageBlobInfoByImageGuid(final String imageGuid) {
      if (imageGuid == null) 
         return null;
      
      for (BlobInfo blob : this.getImageBlobInfos()) {
         if (imageGuid.equals(blob.getGuid())) {
            return blob;
         }
      }
      return null;
   }
   
   public BlobInfo getBlobInfoByGuid(final String imageGuid) {
      if (imageGuid == null) 
         return null;
      
      final List<BlobInfo> all = this.getBlobInfos();
      
      for (BlobInfo blob : all) { 
         if (imageGuid.equals(blob.getGuid())) {
            return blob;
         }
      }
      // Fallback: if no guid matches, a single blob whose guid has at most 8 characters is
      // returned anyway.
      if (all.size() == 1 && all.get(0).hasGuid()) {
         final BlobInfo blob = all.get(0);
         if (blob.getGuid().length() < 1 + 8) {
            return blob;
         }
      }
      
      return null;
   }
   
   /*
    * gnss
    */
   public GpsDataAttribValue putGnssInfo(GnssDeviceRole gnssDeviceRole, GnssInfo info){
      // The role is mapped to its newer form before the key is built, so both role generations
      // share one storage key.
      GnssDeviceRole gnssDeviceRoleNew = GnssDeviceRole.getJson2023RoleByJson2022Role(gnssDeviceRole);
      return this.putInfo(GpsData.getGnssInfoKey(gnssDeviceRoleNew), info);
   }
   
   /**
    * 
    * 
    * @param poiKeysubId e.g. "pLoc", "onBoardDiagnostic", or "poi.onBoardDiagnostic"
    * @param info
    * @return
    */
   public GpsDataAttribValue putGnssInfo(String poiKeysubId, GnssInfo info) {
      
      final GnssDeviceRole gnssId = GnssDeviceRole.lookup(poiKeysubId, null);
      if (gnssId != null) {
         return this.putGnssInfo(gnssId, info);
      }
      
      // Ids that are not GNSS roles and contain no dot are placed under "poi.". Example:
      // "onBoardDiagnostic" becomes "poi.onBoardDiagnostic".
      if (! poiKeysubId.contains(".")) {
         poiKeysubId = "poi."+poiKeysubId;
      }
      return this.putInfo(poiKeysubId, info);
   }
   
   public GnssInfo getGnssInfoMain() {
      return this.getGnssInfoMain(true);
   }
   public GnssInfo getGnssInfoMain(boolean insertDefaultIfAbsent) {
      return this.getGnssInfo(GnssDeviceRole.loc, insertDefaultIfAbsent);
   }
   
   public WboxMessage getWboxInfo(String subKey, boolean insertDefaultIfAbsent) {
      
      // The path is always "poi._" plus subKey. With insertDefaultIfAbsent, a value of another
      // type is overwritten by an empty WboxMessage.
      PathId pid = new PathId("poi._"+subKey);
      final GpsDataAttribValue value = get(pid);
      
      if (value instanceof WboxMessage) {
         return (WboxMessage)value;
      }
      
      if (insertDefaultIfAbsent) {
         final WboxMessage infoNew = new WboxMessage();
         put(pid, infoNew);
         return infoNew;
      }
      
      return null;
   }

   public GnssInfo getGnssInfo(final GnssDeviceRole gnssDeviceRole, boolean insertDefaultIfAbsent) {
      final GpsDataAttribValue value = this.getInfo(GpsData.getGnssInfoKey(gnssDeviceRole), (GpsDataAttribValue)null);
      if (value instanceof GnssInfo) {
         return (GnssInfo)value;
      }
      if (value == null && insertDefaultIfAbsent) {
         final GnssInfo infoNew = new GnssInfo();
         this.putGnssInfo(gnssDeviceRole, infoNew);
         return infoNew;
      }
      // A value of another type is replaced here by a GnssInfo, which is returned.
      if (insertDefaultIfAbsent && value != null) {
         // replace a value of another type by a GnssInfo
         final GnssInfo infoNew = value instanceof GpsDataObjectValue ? new GnssInfo((GpsDataObjectValue)value) : new GnssInfo();
         this.putGnssInfo(gnssDeviceRole, infoNew);
         return infoNew;
      }
      return null;
   }
   public static String getGnssInfoKey(GnssDeviceRole gnssDeviceRole){
      // A null role falls back to loc, so the key is always "std." plus a role name.
      if(gnssDeviceRole == null){
         gnssDeviceRole = GnssDeviceRole.loc;
      }
      return "std." + gnssDeviceRole.toString();
   }

   /**
    * Retrieves a GnssInfo; a value of another type is parsed and stored as GnssInfo.
    * @param gnssInfoKey the info key
    * @return a GnssInfo instance or <code>null</code>
    */
   public GnssInfo getGnssInfo(final String gnssInfoKey, boolean insertDefaultIfAbsent){
      final GpsDataAttribValue value = this.getInfo(gnssInfoKey, (GpsDataAttribValue)null);
      if(value == null) {
         if (insertDefaultIfAbsent) {
            GnssInfo infoNew = new GnssInfo();
            this.putInfo(gnssInfoKey, infoNew);
            return infoNew;
         }
         return null;
      }
      if (value instanceof GnssInfo) {
         return (GnssInfo)value;
      }
      
      GnssInfo info = null;
      try {
         // Parse failures are swallowed. A successful parse is stored back, so the next call
         // returns it directly through the instanceof branch.
         info = GnssInfo.parse(value.toString());
      } catch (Throwable e) {
      }
      if (info == null) {
         log.error("GnssInfo for attribId="+gnssInfoKey+" is of wrong type "+ value );
         return null;
      }
      
      this.putInfo(gnssInfoKey, info);
      return info;
   }

   public BlobInfo getBlobInfoByGuidBruteForce(final String guid) {
      if (guid == null) 
         return null;
      
      final BlobInfo blob = this.getBlobInfoByGuid(guid);
      if (blob != null) return blob;
      
      for (GpsDataAttribValue value : this.getInfoMap().values()) {
         if (value instanceof BlobInfo) {
            final BlobInfo tmp = (BlobInfo) value;
            if (guid.equals(tmp.getGuid())) {
               // The guid parent is set on the stored instance itself, not on a copy.
               tmp.setGuidParent(this.getGuid());
               return tmp;
            }
         }
         // Every value, including BlobInfo instances whose guid did not match, is also tried in
         // its CSV form.
         final BlobInfo tmp = BlobInfo.parseString(value.toCsvValue());
         if (tmp != null && tmp.hasGuid() && guid.equals(tmp.getGuid())) {
               tmp.setGuidParent(this.getGuid());
               return tmp;
            }
      }
      return null;
   }
   
   /**
    * Only considers POI
    * 
    * @return
    */
   public List<BlobInfo> getBlobInfos() {
      final ArrayList<BlobInfo> res = new ArrayList<BlobInfo>();
      final PoiInfo poi = this.getPoi(false);
      if (poi != null) {
         for (Map.Entry<String, GpsDataAttribValue> e : poi.entrySet()) {
            if (e.getValue() instanceof BlobInfo) {
               res.add((BlobInfo) e.getValue());
            }
         }
      }
      return res;
   }
   
   /**
    * 
    * @param key
    * @return "" or guid
    */
   public String getBlobInfoGuid(final String key) {
      final BlobInfo blob = getBlobInfo(key);
      final String guid = blob != null ? blob.getGuid() : null;
      return guid == null ? "" : guid;
   }
   
   @Deprecated
   private BlobInfo getSignatureBlobInfo(final String keyLegacy) {
      if (keyLegacy != null && keyLegacy.startsWith("signature")) {
         return this.getBlobInfo(keyLegacy);
      }
      return null;
   }
   
   public BlobInfo[] getBlobInfosByType(final String type) {	
      return this.getBlobInfosByType(type, false);
   }
   public BlobInfo[] getBlobInfosByType(final String type, boolean lookUpInParentsRecursively) {
      final ArrayList<BlobInfo> res = new ArrayList<BlobInfo>();
      // Only the own POI is searched unless lookUpInParentsRecursively is set. In that case,
      // every PoiInfo under the parent is searched as well.
      this._collectBlobInfosByType(res, this.getPoi(false), type);
      
      if (lookUpInParentsRecursively) {
         ParentInfo parent = this.getParent(false);
         if (parent != null) {
            for (String poiUniqueIdParent : parent.keySet()) {
               final GpsDataAttribValue value = parent.getDirect(poiUniqueIdParent);
               if (value != null && value instanceof PoiInfo) {
                  this._collectBlobInfosByType(res, (PoiInfo)value, type);
               }
            }
         }	
      }
      
      return res.toArray(new BlobInfo[res.size()]);
   }
   private List<BlobInfo> _collectBlobInfosByType(ArrayList<BlobInfo> res, final PoiInfo poi, final String type) {
      
      if (res == null) res = new ArrayList<BlobInfo>();
      
      if (poi != null) {	
         for (String keyTmp : poi.keySet()) {
            final GpsDataAttribValue value = poi.getDirect(keyTmp);
            if (value instanceof BlobInfo) {
               final BlobInfo blob = (BlobInfo) value;
               // A null type collects every blob.
               if (type == null || blob.getType().equals(type) ) {
                  res.add(blob);
               }
               else {
                  // For well-known blob keys, a key prefix equal to the type also counts as
                  // a match.
                  if (GpsDataStructureHelper.isWellKnownBlobKey(keyTmp)) {
                     if (keyTmp.startsWith(type)) {
                        res.add(blob);
                     }
                  }
               }
            }
         }
      }
      return res;
   }
   
   public BlobInfo[] getSignatureBlobInfos(boolean lookUpInParentsRecursively) {
      return this.getBlobInfosByType("signature");
   }
   
   @Deprecated
   public BlobInfo getAudioBlobInfo(final String keyLegacy) {
      return this.getBlobInfo(keyLegacy);
   }
   public BlobInfo[] getAudioBlobInfos(boolean lookUpInParentsRecursively) {
      return this.getBlobInfosByType("audio");
   }
   
   private BlobInfo getImageBlobInfo(final String key) {
      return this.getBlobInfo(key);
   }
   
   public BlobInfo[] getImageBlobInfos() {
      return this.getBlobInfosByType("image");
   }
   
   /**
    * @param inputIdOptional the input id, with or without the "_transferCsv" prefix,
    *   or null or "" if no input id
    * @return null if not available
    */
   public TransferInfo getTransferInfo(String inputIdOptional) {
      if (inputIdOptional == null) inputIdOptional = "";
      // The prefix is added only when missing. Example: "" gives "_transferCsv" and "3" gives
      // "_transferCsv3".
      if (! inputIdOptional.startsWith("_transferCsv")) inputIdOptional = "_transferCsv"+inputIdOptional;
      
      final String blobCsv = this.getInfo(inputIdOptional, "");
      // An empty value yields null, and a warning is logged only if the key exists.
      if (blobCsv.length() == 0) {
         if (this.hasInfo(inputIdOptional)) {
            log.warn("TransferInfo inside GpsData with empty blobCsv ignored: "+ this.makeFennetroString());
         }
         return null;
      }
      final TransferInfo ret = TransferInfo.parseCSV(blobCsv, ';', ':');
      return ret;
   }
   
   public boolean hasBlobInfoBinary() {
      final String[] allKey = this.getInfoKeys();
      for (String key : allKey) {
         if (this.isBlobTypeBinary(key)) 
            return true;
      }
      return false;
   }
   
   public boolean isCsvType(final String key) {
      if (key == null || key.length() == 0) 
         return false;
      
      return isCsvType(key, this.getInfo(key, ""));
   }
   public static boolean isCsvType(final String key, final String strValue) {
      if (key == null || key.length() == 0) 
         return false;
      
      if (key.startsWith("imageCsv")) 
         return true;
      if (key.startsWith("signatureCsv")) 
         return true;
      if (key.startsWith("audioCsv")) 
         return true;
      if(key.equals("addr")) 
         return true;
      if(key.equals("addrCsv")) 
         return true;
      if(key.equals("_address")) 
         return true;
      
      if(key.equals("plotNumber"))
         return true;
      if(key.equals("plotCsv"))
         return true;
      
      if(key.startsWith("sibDetails"))
         return true;
      
      if(key.startsWith("sibDetails2"))
         return true;

      
      if(key.equals("sibCsv"))
         return true;
      
      if(key.equals("sibCsv2"))
         return true;
      
      if (key.startsWith("overlay_") && key.endsWith("Csv")) // overlays 
         return true;
      
      if (key.startsWith("overlay_") && key.endsWith("_humanReadableLabel")) // overlays structured geojson
         return true;
      
      if (key.equals("_transferCsv")) // csv
         return true;
      
      if (key.startsWith("blobCsv")) // general
         return true;
      
      // Together with the next check, every key ending in "Csv" is a CSV type. The value-based
      // checks below only matter for other keys.
      if (key.startsWith("@") && key.endsWith("Csv"))
         return true;
      
      if (! key.startsWith("@") && key.endsWith("Csv")) // e.g. "myCostumCsv"
         return true;
      
      if (key.equals("origin"))
         return true;
      
      // "@" keys without the Csv suffix are recognized by their content, which must contain ";",
      // "guid:" and "mimeType:".
      if (key.startsWith("@") && strValue != null && strValue.contains(";") && strValue.contains("guid:") && strValue.contains("mimeType:"))
         return true;
      
      if(strValue != null && (strValue.contains("fennetroType:") || strValue.contains("objectType:")) ) // FennetroObject
         return true;
      
      if(strValue != null && strValue.contains("httpCode:") && strValue.contains("layerKey:") ) // MediaItemFee-Object
         return true;
      
      return false;
   }
   
   public boolean isReferencedBlobType(final String key) {
      if (key == null) 
         return false;
      
      if (key.contains("//image")) 
         return true;
      if (key.contains("//signature")) 
         return true;
      if (key.contains("//audio")) 
         return true;
      
      return false;
   }
   
   public boolean isLegacyBlobType(final String key) {
      // The key must not be null.
      if (key.startsWith("imageCsv")) 
         return true;
      if (key.startsWith("signatureCsv")) 
         return true;
      if (key.startsWith("audioCsv")) 
         return true;
      
      return false;
   }
   
   public boolean isBlobTypeBinary(final String key) {
      if (key == null || key.length() == 0) 
         return false;
      
      if (this.getBlobInfo(key) != null) 
         return true;
      
      return false;
   }
   public String convertBlobNameToCsv(final String key) {
      //TODO feature candidate: legacy overlays, e.g. "myOverlay1
      final String poiUniqueId = this.getPoiUniqueId();
      return convertBlobNameToCsv(key, poiUniqueId);
   }
   public static String convertBlobNameToCsv(final String key, final String poiUniqueId) {
      if (key == null) return null;
      // Keys that already contain "Csv" are returned unchanged.
      if (key.contains("Csv")) return key;
      final String inputId;
      // An "@" key is reduced to its input id only when it belongs to this POI. Otherwise the
      // whole key is used as the input id.
      if (key.startsWith("@") && (poiUniqueId == null ? "" : poiUniqueId).equals(PoiKey.toPoiUniqueIdStripInputId(key))) {
         inputId = PoiKey.parse(key).getInputId();
      } else {
         inputId = key;
      }
      // Example: "pi" and "image" give "imageCsv1", and "image3" gives "imageCsv3".
      if ("pi".equals(inputId)) return "imageCsv1";
      if (inputId.startsWith("image")) {
         final String number = inputId.substring("image".length());
         return "imageCsv"+(number.length()==0 ? "1" : number);
      }
      else if (inputId.startsWith("signature")) {
         final String number = inputId.substring("signature".length());
         return "signatureCsv"+(number.length()==0 ? "1" : number);
      }
      else if (inputId.startsWith("audio")) {
         final String number = inputId.substring("audio".length());
         return "audioCsv"+(number.length()==0 ? "1" : number);
      }
      return inputId;
   }
   
   /**
    * 
    * @param inputIdOptional input id, e.g. image3 for poiId _pi:image3
    * @return null if not available or if no input id is given
    */
   public BlobInfo getBlobInfo(final String inputIdOptional) {
      if(inputIdOptional == null || inputIdOptional.length() == 0){
         return null;
      }
      
      final PoiInfo poi = this.getPoi(false);
      if (poi == null) return null;

      final GpsDataAttribValue value;
      {
         // There are three lookups in order: the modern path inside the POI, the POI value by
         // raw id, then "blobCsv" plus the id.
         final String inputId = GpsDataStructureHelper.transformPoiKeyToModern(inputIdOptional, null);
         PathId pathIdOptional = new PathId(inputId);
         value = poi.get(pathIdOptional);
      }
      
      final GpsDataAttribValue value2 = value != null ? value : this.getPoiValue(inputIdOptional, (GpsDataAttribValue)null);
      
      final GpsDataAttribValue value3 =  value2 != null ? value2 : poi.getDirect("blobCsv"+inputIdOptional);
      
      // The first non-null value wins even if it is not a BlobInfo. Such a value hides later
      // stages and yields null.
      return value3 != null && value3 instanceof BlobInfo ? (BlobInfo) value3 : null;
   }
   public BlobInfo getBlobInfo(PathId pathIdOptional) {
      final GpsDataAttribValue value = this.get(pathIdOptional);
      return value != null && value instanceof BlobInfo ? (BlobInfo) value : null;
   }
   
   
   public ContactInfo getContactInfo(final String inputIdFull) {
      BlobInfo blobInfo = this.getBlobInfo(inputIdFull);
      if (blobInfo == null) return null;
      
      return new ContactInfo(blobInfo); 
   }
   
   
   /**
    * adds contact blob + poi
    * 
    * @param inputIdFull e.g. contact1
    */
   public BlobInfo addContactInfo(final ContactInfo contact, final String inputIdFull) {
      if (contact == null) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "No contactInfo given for addContactInfo "+ inputIdFull);
      }
      if (inputIdFull == null || inputIdFull.length() == 0) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "No inputIdFull given for addContactInfo");
      }
      
      final BlobInfo blob = contact.toBlobInfo();
      // The input id is set on the blob before it is added.
      blob.setPoiInputId(inputIdFull);		

      return this.addBlobInfo(blob, true);
   }

   public TransferInfo[] getTransferInfos() {
      ArrayList<TransferInfo> result = new ArrayList<>();

      String[] keys = getInfoKeysStartingWith("_transferCsv");
      for (String key: keys) {
         String valueCsv = getInfo(key, "");
         if (valueCsv.length() == 0) {
            log.warn("TransferInfo inside GpsData with invalid _transferCsv ignored: " + makeFennetroString());
            continue;
         }
         // The separators ';' and ':' must match those used by toCSV in addTransferInfo, or
         // stored entries will not parse back.
         TransferInfo ti = TransferInfo.parseCSV(valueCsv, ';', ':');
         result.add(ti);
      }

      return result.toArray(new TransferInfo[result.size()]);
   }

   public BlobInfo[] getBlobInfosByMimeType(String mimeType) {
      if (mimeType == null || mimeType.length() == 0) return new BlobInfo[0];
      ArrayList<BlobInfo> result = new ArrayList<>();

      String[] keys = getInfoKeysStartingWith("blobCsv");
      for (String key: keys) {
         String csv = getInfo(key, "");
         if (csv.length() == 0) {
            log.warn("BlobInfo inside GpsData with invalid blobCsv ignored: " + makeFennetroString());
            continue;
         }
         BlobInfo bi = BlobInfo.parseString(csv);
         String mimeType2 = bi.getMimeType();
         // Exact, case-sensitive match on the MIME type.
         if (mimeType.equals(mimeType2)) result.add(bi);
      }

      return result.toArray(new BlobInfo[result.size()]);
   }


   /**
    * Sucht in den Poi-Attributen nach einer BlobInfo mit der gegebenen guid und entfernt sie.
    * @return gefundene BlobInfo oder null
    */
   public BlobInfo removeBlobInfoByGuid(String guid) {
      if (guid == null || guid.length() == 0) return null;
      synchronized (valueMapMutex) {
         GpsDataObjectValue poi = getPoi(false);

         if (poi == null) return null;
         for (Map.Entry<String, GpsDataAttribValue> entry: poi.entrySet()) {
            GpsDataAttribValue gdav = entry.getValue();
            if (gdav instanceof BlobInfo) {
               BlobInfo bi = (BlobInfo) gdav;
               String guid2 = bi.getGuid();
               if (guid.equals(guid2)) {
                  // Returning straight after removeDirect removes only the first match and
                  // does not continue the loop after the map changed.
                  poi.removeDirect(entry.getKey());
                  return bi;
               }
            }
         }
      }
      return null;
   }

   /**
    * @return true, wenn entfernt
    */
   public boolean removeBlobInfo(BlobInfo bi) {
      if (bi == null) return false;
      String gpsDataKey = bi.getGpsDataKey();
      // Traditional BlobInfos sit under their own top-level key, while those with a poiInputId
      // sit among the poi attributes (see addBlobInfo). The top-level key is tried first, and
      // the guid search is the fallback.
      String removedCsv = removeTrailingInfo(gpsDataKey);
      if (removedCsv != null) return true;
      BlobInfo blobInfo = removeBlobInfoByGuid(bi.getGuid());
      return (blobInfo != null);
   }


   /**
    * @return zuvor vorhanden gewesener TransferInfo-Csv-String, kann auch null sein
    */
   public String removeTransferInfo(TransferInfo ti) {
      if (ti == null) return null;
      String gpsDataKey = ti.getGpsDataKey();
      return removeTransferInfo(gpsDataKey);
   }

   /**
    * @return zuvor vorhanden gewesener TransferInfo-Csv-String, kann auch null sein
    */
   public String removeTransferInfo(String gpsDataKey) {
      if (gpsDataKey == null) return null;
      String removedCsv = removeTrailingInfo(gpsDataKey);
      return removedCsv;
   }

   public void removeAllTransferInfo() {
      String[] keys = getInfoKeys();
      for (String key: keys) {
         // The prefix "_transfer" is wider than the "_transferCsv" used by getTransferInfos, so
         // every key starting with "_transfer" is removed. The keys are read before the loop,
         // so removing entries does not disturb the iteration.
         if (key.startsWith("_transfer")) {
            removeTrailingInfo(key);
         }
      }
   }

   /**
    * @return "" ohne poiConfig, sonst das Template der poiConfig fuer dieses GpsData
    */
   public String getInstanceMenuLabelTemplate(PoiConfig poiConfig, PoiContainerManager pcm1, PoiContainerManager pcm2) {
      if (poiConfig == null) return "";
      return poiConfig.getInstanceMenuLabelTemplate(this, pcm1, pcm2);
   }

   /**
    * @param keyBase Key, unter dem die BlobInfo als Poi-Attribut abgelegt wird
    * @param bi das Blob-Objekt
    * @param asParent wird nicht ausgewertet
    * @return null bei Fehler, sonst die BlobInfo
    */
   public BlobInfo addBlobInfo(String keyBase, BlobInfo bi, boolean asParent) {
      return addBlobInfo(keyBase, bi);
   }

   public BlobInfo addBlobInfo(String keyBase, BlobInfo bi) {
      if (bi == null) return null;
      if (keyBase == null) return addBlobInfo(bi);
      // The BlobInfo is bound to this GpsData through its guid before it is stored.
      bi.setGuidParent(getGuid());
      boolean ok = addPoiAttrib(keyBase, bi);
      if (ok) return bi;
      return null;
   }

   /**
    *
    * @param bi
    * @param blobDataIsTransient true -> transiente Blob-Daten werden als Base64 persistiert, sonst wird das persistente Base64 entfernt
    * @return
    */
   public BlobInfo addBlobInfo(BlobInfo bi, boolean blobDataIsTransient) {
      if (bi == null) return null;
      if (blobDataIsTransient) {
         // The flag decides whether the blob data is stored as Base64 or whether any stored
         // Base64 is dropped before the BlobInfo is added.
         bi.persistTransientBlobDataToBase64();
      }
      else {
         bi.removePersistentBase64();
      }
      return addBlobInfo(bi);
   }

   /**
    *
    * @param bi
    * @return null bei Fehler, sonst die gespeicherte BlobInfo
    */
   public BlobInfo addBlobInfo(BlobInfo bi) {
      if (bi == null) return null;
      bi.setGuidParent(getGuid());

      String gpsDataKeyWithPrefix;
      // Without a poiInputId, or for the traditional type, the BlobInfo is stored under
      // getGpsDataKey() as a top-level entry. Otherwise it is stored as a poi attribute keyed by
      // the poiInputId.
      if (bi.hasPoiInputId() == false || bi.isTraditionalType()) {
         //traditionell
         gpsDataKeyWithPrefix = bi.getGpsDataKey();
         GpsDataAttribValue attrib = addTrailingInfo(gpsDataKeyWithPrefix, bi);
         // The result of addTrailingInfo is passed on only when it is a BlobInfo; any other
         // result yields null.
         if (attrib instanceof BlobInfo) return (BlobInfo)attrib;
      }
      else {
         //poiInputId vorhanden
         gpsDataKeyWithPrefix = bi.getPoiInputId();
         return addBlobInfo(gpsDataKeyWithPrefix, bi);
      }
      return null;
   }


   /**
    * 
    * @param ti
    * @return null oder die gespeicherte transferInfo
    */
   public TransferInfo addTransferInfo(TransferInfo ti) {
      if (ti == null) return null;
      String keyBase = ti.getGpsDataKey();
      String tiCsv = ti.toCSV(';', ':');
      String transfersCsv = addTrailingInfo(keyBase, tiCsv);
      if (transfersCsv == null) return null;
      // The returned TransferInfo is parsed again from the stored CSV, so it is a new object and
      // not ti itself.
      TransferInfo ti2 = TransferInfo.parseCSV(transfersCsv, ';', ':');
      return ti2;
   }


   @Deprecated
   public String addTrailingInfo(String key, String value) {
      GpsDataAttribFactory gdaf = GpsDataAttribFactory.getInstance();
      GpsDataAttribValue gdav = gdaf.toValue(key, value);

      GpsDataAttribValue rvalue = addTrailingInfo(key, gdav);

      if (rvalue != null) return rvalue.toCsvValue();
      return null; 
   }


   /**
    * Dieser Add macht ein "put" bzw. "=" auf abbildung key->value, es gibt keine Listen dahinter,
    * Ersetzung eines Keys hat also einen Effekt!
    * @param key
    * @param value
    * @return Ergebnis von putInfo(); null bei key=null
    */
   @Deprecated
   public GpsDataAttribValue addTrailingInfo(String key, GpsDataAttribValue value) {
      if (key == null) return null;
      GpsDataAttribValue rvalue;
      synchronized (valueMapMutex) {
         // The poi map cache is reset under the same lock as the write, so no reader sees a
         // cache that predates the new value.
         resetPoiMapCache();
         rvalue = this.putInfo(key, value);
      }

      return rvalue;
   }


   public boolean containsTrailingInfo(String key) {
      if (key == null) return false;
      boolean isContained;
      synchronized (valueMapMutex) {

         Object value = getInfo(key);
         isContained = (value != null);
      }

      return isContained;
   }


   /**
    * Setzt die Info nur, wenn key und value nicht null sind
    * @param key 
    * @param value
    */
   @Deprecated
   public void addTrailingInfoNotNull(String key, String value) {
      if (key == null) return;
      if (value == null) return;

      addTrailingInfo(key, value);
   }

   @Deprecated
   public void setTrailingInfo(Map<String, String> map) {
      synchronized (valueMapMutex) {
         resetPoiMapCache();
         // Replaces all content. Keys missing from the given map are gone afterwards.
         valueMap.clear();
         for (Map.Entry<String, String> entry: map.entrySet()) {
            putInfo(entry.getKey(), GpsDataAttribFactory.getInstance().toValue(entry.getKey(), entry.getValue()));
         }
      }
   }

   @Deprecated
   public String[] getInfoKeys() {
      synchronized (valueMapMutex) {
         // Keys come from the map after preparation for JSON_FLAT, not from valueMap directly.
         // They can therefore include flattened or restructured keys, and building them copies
         // and converts every value.
         Map<String, String> mapStr = this.getInfoMapCsvified();
         Set<String> keys = mapStr.keySet();
         return keys.toArray(new String[keys.size()]);
      }
   }

   /**
    * Alle Pfade, inklusive "std", "poi" und "parent"
    */
   public Set<PathId> getPathIds() {
      return getPathIds(true, true, true);
   }

   /**
    * @param withStd Pfade unter "std" aufnehmen
    * @param withPoi Pfade unter "poi" aufnehmen
    * @param withParent Pfade unter "parent" aufnehmen
    */
   public Set<PathId> getPathIds(boolean withStd, boolean withPoi, boolean withParent) {
      GpsDataAttribValue value = this;
      Set<PathId> result = null;
      PathId pathId = null;
      result = fillPathIds(value, result, pathId, withStd, withPoi, withParent);
      return result;
   }

   /**
    * 
    * 
    * @param value aktueller Wert, bei erstem Aufruf: this
    * @param pathIds aktuelle Menge der akkumulierten Pfade, bei erstem Aufruf: null
    * @param pathIdParent der Parent-Pfad fuer den aktuellen value, bei erstem Aufruf: null
    * @param withStd Sollen die Pfade in "std" und darunter aufgenommen werden?
    * @param wirPoi Sollen die Pfade mit "poi" beginnend, und darunter aufgenommen werden?
    * @param withParent Sollen die Pfade mit "parent" und darunter aufgenommen werden?
    * @return die Liste der Pfade, darunter z.B. die Struktur eines GpsDataObjectValue beschreibend
    */
   protected Set<PathId> fillPathIds(GpsDataAttribValue value, Set<PathId> pathIds, PathId pathIdParent, boolean withStd, boolean wirPoi, boolean withParent) {
      if (pathIds == null) pathIds = new HashSet<PathId>();

      // A plain GpsDataObjectValue is not descended into. It adds one path for the whole object,
      // and its inner keys are not listed. Only GpsData, StdInfo, PoiInfo and ParentInfo are
      // walked further.
      if ((value instanceof GpsDataObjectValue) && 
            (!(value instanceof GpsData)) && 
            (!(value instanceof StdInfo)) && 
            (!(value instanceof PoiInfo)) && 
            (!(value instanceof ParentInfo))) {

         pathIds.add(pathIdParent);
         return pathIds;
      }
      //das muss also ein GpsData, StdInfo, PoiInfo, ParentInfo oder ein einfacher Wert sein

      Map<String, GpsDataAttribValue> map = value.getMap(false);
      // A value without a map entry is a leaf and adds its own path. For a GpsData with an empty
      // map, pathIdParent is still null here, so the set holds a single null entry.
      if (map == null || map.size() == 0) {
         //Blatt
         pathIds.add(pathIdParent);
         return pathIds;
      }

      // Inner nodes are recorded as paths too, besides their leaves, unless containsRootTagsOnly
      // reports true for the path.
      if (pathIdParent != null && pathIdParent.containsRootTagsOnly() == false){
         pathIds.add(pathIdParent);
      }


      Set<Map.Entry<String, GpsDataAttribValue>> entrySet = map.entrySet();
      for (Map.Entry<String, GpsDataAttribValue> entry: entrySet) {
         String key = entry.getKey();
         // objectType is skipped at every depth, not only at the top.
         if ("objectType".equals(key)) continue; //redundante Info, nicht aufnehmen!
         // These three filters apply only at the top level, where pathIdParent is null. A
         // nested key named "std", "poi" or "parent" is still followed.
         if (!withStd && "std".equals(key) && pathIdParent == null) continue; //nur auf oberster Ebene
         if (!wirPoi  && "poi".equals(key) && pathIdParent == null) continue; //nur auf oberster Ebene
         if (!withParent  && "parent".equals(key) && pathIdParent == null) continue; //nur auf oberster Ebene

         PathId pathIdWithKey;
         if (pathIdParent == null)
            pathIdWithKey = new PathId(key);
         else
            pathIdWithKey = pathIdParent.append(key);

         GpsDataAttribValue attribToplevel = entry.getValue();
         fillPathIds(attribToplevel, pathIds, pathIdWithKey, withStd, wirPoi, withParent);
      }

      return pathIds;
   }


   public int getInfoMapSize() {
      Map<String, GpsDataAttribValue> map = getInfoMap();
      return map.size();
   }

   /**
    * wie getInfoMapCsvified, aber mit per PoiKey.toInputIdStripped() gekuerzten Keys
    * @return neue Map
    */
   public Map<String, String> getInfoMapStrippedCsvified(boolean filterMoreKeys) {
      Map<String, String> infoMapCsvified = getInfoMapCsvified();
      Map<String, String> result = new HashMap<String, String>();
      Set<Map.Entry<String, String>> entrySet = infoMapCsvified.entrySet();
      for (Map.Entry<String, String> entry : entrySet) {
         String inputId = entry.getKey();
         // Two keys that strip to the same id collide. The one later in sorted order overwrites
         // the earlier one.
         String strippedInputId = PoiKey.toInputIdStripped(inputId);
         result.put(strippedInputId, entry.getValue());
      }
      return result;
   }

   /**
    * Keine Kopie!
    * @return intern benutzte Darstellung
    */
   private Map<String, GpsDataAttribValue> getInfoMap() {
      synchronized (valueMapMutex) {
         // The lock only covers reading the reference. Callers use the live map without holding
         // valueMapMutex.
         return valueMap;
      }
   }

   @Deprecated
   public Map<String, String> getInfoMapCsvified() {
      return getInfoMapCsvified(GpsDataSerializationOptions.JSON_FLAT);
   }


   /**
    * Liefert eine Kopie der Werte, fuer die Serialisierung vorbereitet; null-Werte werden zu "".
    * @return neue Map, alle GpsDataAttribValue schon in .toCsvValue() umgewandelt
    */
   @Deprecated
   public Map<String, String> getInfoMapCsvified(GpsDataSerializationOptions options) {
      synchronized (valueMapMutex) {
         Map<String, GpsDataAttribValue> valueMap2 = getInfoMapClone();

         prepareLegacyDataForSerialization(options, valueMap2);

         // TreeMap keeps the keys sorted, so getInfoKeys and the key lookups built on it see
         // keys in ascending order.
         Map<String, String> resultMap = new TreeMap<String, String>();
         Set<Map.Entry<String, GpsDataAttribValue>> entrySet = valueMap2.entrySet();
         for (Map.Entry<String, GpsDataAttribValue> entry: entrySet) {
            GpsDataAttribValue value = entry.getValue();
            if (value != null) {
               String toCsvStr2 = value.toCsvValue();
               resultMap.put(entry.getKey(), toCsvStr2);
            }
            else {
               String key = entry.getKey();
               log.warn("Unexpected GpsData attribId '" + key + "', value is null " + getLogId());
               // The key stays present with an empty value, so a null value never drops an
               // attribute from the serialized form.
               resultMap.put(entry.getKey(), ""); //inhaltslos, Attribut bleibt aber vorhanden
            }
         }

         return resultMap;
      }
   }

   /**
    * Legacy-Formate bzw. flache Gnss-Info: Struktur wird per structureHelper aufbereitet,
    * sonst wird eine fehlende poiUniqueId geraten.
    * @param options
    * @param valueMap2
    */
   protected void prepareLegacyDataForSerialization(GpsDataSerializationOptions options, Map<String, GpsDataAttribValue> valueMap2) {
      if (options.isBeforeJson2023() || options.isFlattenGnssMainInfo()) {
         structureHelper.prepareLegacyDataForSerialization(valueMap2);						
      }
      else {
         // This branch writes a guessed poiUniqueId into this object itself, not into
         // valueMap2. A read such as getInfoMapCsvified or getInfoKeys can therefore change
         // this GpsData.
         if (this.hasPoiUniqueId() == false) {
            String poiConfigId = GpsDataKeys.guessPoiConfigId(this, null);
            if (poiConfigId != null) {
               this.setPoiUniqueId(poiConfigId);
            }
         }
      }

      if (options.isFlattenGnssMainInfo()) {
         GnssInfo gi = getGnssInfoMain(false);
         if (gi != null) {
            Map<String, GpsDataAttribValue> giMap = gi.getMap(false);
            // Entries of the main GnssInfo overwrite same-named top-level entries in the copy.
            // objectType and fennetroType are then removed, including any top-level entries
            // with those names.
            valueMap2.putAll(giMap);
            valueMap2.remove("objectType");
            valueMap2.remove("fennetroType");
         }
      }
   }

   public Map<String, GpsDataAttribValue> getInfoMapClone() {
      synchronized (valueMapMutex) {
         // Shallow copy. The map is new, but the GpsDataAttribValue objects are shared with
         // this GpsData.
         return new TreeMap<String, GpsDataAttribValue>(this.valueMap);
      }
   }

   public boolean hasInfo(String key) {
      return (getValue(key) != null);
   }

   @Deprecated
   public String putInfo(String key, String value) {
      GpsDataAttribFactory gdaf = GpsDataAttribFactory.getInstance();
      GpsDataAttribValue gdav = gdaf.toValue(key, value);

      GpsDataAttribValue rvalue = putInfo(key, gdav);

      if (rvalue != null) return rvalue.toCsvValue();
      return null;
   }


   @Deprecated
   public GpsDataAttribValue putInfo(String key, GpsDataAttribValue value) {
      return putLegacy(key, value);
   }


   @Deprecated
   public GpsDataAttribValue putInfo(String key, Object value) {
      GpsDataAttribFactory gdaf = GpsDataAttribFactory.getInstance();
      GpsDataAttribValue gdav = gdaf.toValue(key, value);

      return putInfo(key, gdav);
   }


   /**
    * Funktioniert auch bei Pfaden
    * @param key
    * @return getInfo(key, (String)null);
    */
   @Deprecated
   public String getInfo(String key) {
      return getInfo(key, (String)null);
   }

   /**
    * @param key
    * @return ValueAttrib oder null (bei null oder unbekannt)
    */
   public GpsDataAttribValue getValue(String key) {
      return getInfo(key, (GpsDataAttribValue)null);
   }

   /**
    * @param key
    * @param typeConf
    * @return die Info zum Key als String, bzw. Long, Double oder Boolean ..., fuer null-Fall null
    */
   public Object getInfoTyped(String key, PoiConfig typeConf) {
      if (typeConf == null) return getInfo(key, (String)null);
      String infoStr = getInfo(key, (String)null);
      if (infoStr == null) return null;

      PoiAttribConfig poiAttribConfig = typeConf.getPoiAttribConfig(key);
      if (poiAttribConfig == null || poiAttribConfig.isString()) {
         return infoStr;
      }
      if (poiAttribConfig.isBoolean()) {
         // Values that fail to convert fall back to false, 0L or 0.0 rather than null.
         return FennetroConstants.toBooleanRelaxed(infoStr, false);
      }
      if (poiAttribConfig.isIntegral()) {
         return FennetroConstants.toLong(infoStr, 0L);
      }
      if (poiAttribConfig.isDecimal()) {
         return FennetroConstants.toDouble(infoStr, 0.0);
      }
      return infoStr;
   }

   /**
    * @param prefix der gesuchte gemeinsame Prefix der Keys, z.B. "_transfer"; null oder "" liefert alle Keys
    * @return die passenden Keys
    */
   public String[] getInfoKeysStartingWith(String prefix) {
      ArrayList<String> results = new ArrayList<>();
      String[] infoKeys = getInfoKeys();
      // A null or empty prefix returns every key unfiltered.
      if (prefix == null || prefix.length() == 0) return infoKeys;
      for (String aktKey: infoKeys) {
         if (aktKey.startsWith(prefix)) results.add(aktKey);
      }

      return results.toArray(new String[results.size()]);
   }

   /**
    * @return der erste Key, der auf postfix endet, sonst fallback
    */
   public String getFirstInfoKeyEndingWith(String postfix, String fallback) {
      String[] infoKeys = getInfoKeys();
      for (String aktKey: infoKeys) {
         // Keys are in ascending order, so the first match is the smallest matching key.
         if (aktKey.endsWith(postfix)) {
            return aktKey; 
         }
      }
      return fallback;
   }

   /**
    * Fuer bekannte berechnete Keys (z.B. "_googleLink") den berechneten Wert liefern
    * @param key
    * @return oder null
    */
   public String getWellknownValue(String key) {
      if (key == null) return null;
      if ("_googleLink".equals(key)) {
         String gLink = getGoogleMapsLinkForSms(12, true);
         return gLink;
      }
      return null;
   }


   /**
    * @param key
    * @param defaultValue wird geliefert, wenn nichts gefunden; ist er null, wird auch fuer einen Null-Wert null geliefert
    * @return the value, null or the given default
    */
   public String getInfo(String key, String defaultValue) {
      // Well-known computed keys take precedence. A stored "_googleLink" is never returned,
      // because the link is always computed.
      String skFound = getWellknownValue(key);
      if (skFound != null) return skFound;

      GpsDataAttribValue gdav = getInfo(key, (GpsDataAttribValue)null);
      if (gdav == null) return defaultValue;
      // A stored null value gives null only when no default is passed. With a non-null default,
      // the value's CSV form is returned instead of the default.
      if (defaultValue == null && gdav.isNull()) return null;
      return gdav.toCsvValue();
   }

   /**
    * @param key einfacher Key oder Pfad, z.B. "std.fennetro.pzd.schulName"
    * @param defaultValue wird nicht ausgewertet
    * @return der Wert oder null
    */
   public GpsDataAttribValue getInfo(String key, GpsDataAttribValue defaultValue) {
      synchronized (valueMapMutex) {
         // Path keys are resolved only through getByPath. The legacy lookup applies to plain
         // keys missing from valueMap.
         if (PathId.isPath(key)) {
            PathId pathId = new PathId(key);
            return getByPath(pathId);
         }
         GpsDataAttribValue gdav = valueMap.get(key);
         if (gdav == null) {
            gdav = structureHelper.lookupLegacy(key, null, new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.TRAILING_INFO, false, false));
         }
         return gdav;
      }
   }


   /**
    * @param key
    * @param defaultValue
    * @return raw value if existing, else defaultValue
    */
   public GpsDataAttribValue getInfoRaw(String key, GpsDataAttribValue defaultValue) {
      synchronized (valueMapMutex) {
         // No path resolution and no legacy lookup; only the exact key in valueMap counts.
         GpsDataAttribValue gdav = valueMap.get(key);
         if (gdav == null) return defaultValue;
         return gdav;
      }
   }


   /**
    * Setzt den Wert direkt in die interne Map
    * @param key
    * @param value
    */
   public void putInfoRaw(String key, GpsDataAttribValue value) {
      synchronized (valueMapMutex) {
         // Unlike addTrailingInfo, this writes without calling resetPoiMapCache.
         valueMap.put(key, value);
      }
   }


   /**
    * @param key
    * @param defaultValue wird geliefert, wenn keine BlobInfo gefunden
    * @return die BlobInfo oder defaultValue
    */
   public BlobInfo getInfo(String key, BlobInfo defaultValue) {
      GpsDataAttribValue gdav = getInfo(key, (GpsDataAttribValue)null);
      if (gdav == null) return defaultValue;
      if (gdav instanceof BlobInfo) return (BlobInfo)gdav;
      //ab hier nur, wenn gdav eine Art String darstellt
      if (!(gdav instanceof GpsDataTrivialValue)) 
         return defaultValue;

      BlobInfo bi = BlobInfo.parseString(gdav.toString());
      if (bi != null && bi.hasGuid()) return bi;
      return defaultValue;
   }


   /**
    * "0" -> false, "1" -> true, sonst Boolean.valueOf()
    * @param key
    * @param defaultValue
    * @return
    */
   public boolean getInfo(String key, boolean defaultValue) {
      String value = getInfo(key, (String)null);
      if (value == null) return defaultValue;
      if ("0".equals(value)) return false;
      if ("1".equals(value)) return true;
      // Any text other than "0", "1" or a case-insensitive "true" yields false, not the default.
      // For example, "yes" gives false.
      return Boolean.valueOf(value);
   }

   public int getInfo(String key, int defaultValue) {
      String value = getInfo(key, (String)null);
      if (value == null) return defaultValue;
      // Unlike the long, double and float variants, "true" and "false" are accepted here and
      // give 1 and 0. A value such as "1.5" fails to parse and gives the default.
      if (value.equalsIgnoreCase("true")) return 1;
      if (value.equalsIgnoreCase("false")) return 0;
      try {
         return Integer.valueOf(value);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return defaultValue;
   }

   /**
    * @param key
    * @param defaultValue
    * @return der Wert oder defaultValue, wenn nicht vorhanden oder nicht parsebar
    */
   public long getInfo(String key, long defaultValue) {
      String value = getInfo(key, (String)null);
      if (value == null) return defaultValue;
      try {
         return Long.valueOf(value);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return defaultValue;
   }

   /**
    * @param key
    * @param defaultValue
    * @return
    */
   public double getInfo(String key, double defaultValue) {
      String value = getInfo(key, (String)null);
      if (value == null) return defaultValue;
      try {
         return Double.valueOf(value);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return defaultValue;
   }

   /**
    * @param key
    * @param defaultValue
    * @return
    */
   public float getInfo(String key, float defaultValue) {
      String value = getInfo(key, (String)null);
      if (value == null) return defaultValue;
      try {
         return Float.valueOf(value);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return defaultValue;
   }

   /**
    * @return the Checksum, if this GpsData was received or external.
    */
   String getChecksum() {
      return this.checksumTransient;
   }

   /**
    * @return the Checksum, or "" if none.
    */
   private String getChecksumNotNull() {
      if (this.checksumTransient == null) return "";
      return this.checksumTransient;
   }


   /**
    * @param saveToDb false, wenn dieses GpsData nicht dauerhaft gespeichert werden soll
    */
   public void saveToDb(boolean saveToDb) {
      // Stored as "1" or "0", which getInfo(key, boolean) reads back. A missing entry counts as
      // true.
      String saveToDbStr = (saveToDb)? "1" : "0";
      addTrailingInfo(KEY_DURABLE, saveToDbStr);
   }


   /**
    * Fehlende Info wird als true gewertet
    * @return
    */
   public boolean saveToDb() {
      return getInfo(KEY_DURABLE, true);
   }


   public PropertyCollection toPropertyCollection() {
      Map<String, String> attribMap = makeFennetroMap();

      // makeFennetroMap runs before the lock is taken; only the construction is synchronized.
      synchronized (valueMapMutex) {
         return new PropertyCollection("LocationInfo", attribMap, false);
      }
   }


   public static void main(String[] args) {
      String wrStr;

      wrStr = "$FENNETRO,poiUniqueId=name/fluss,@name/fluss//flussArt=Fließend,@name/fluss//length=15.0,lat=47.124,lon=0.54";
      GpsData gData;
      gData = new GpsData(wrStr);
      String json = gData.toJsonStr(null);
      System.out.println("\n`"+json+"`");


      String flatStr = FennetroConstants.readFile("/home/fennetro/watcheeweb/track/test/spec/json2023/son.flat.json");
      gData = new GpsData(flatStr);
      String jsonVerify = gData.toJsonStr(null);
      System.out.println(jsonVerify);

      FennetroConstants.writeFile("/home/fennetro/watcheeweb/track/test/spec/json2023/son.flat.json", jsonVerify);

      //wie eben, aber als GpsDatas
      String jsonVerify2 = GpsDatas.parseFromJsonArray(flatStr).toJsonArrayStr(null);
      System.out.println(jsonVerify2);
      
      wrStr = "$FENNETRO,poiUniqueId=name/gewaesser,@huawei/gewaesser//behebungdurch=1,lat=47.1,lon=9.17";
      gData = new GpsData(wrStr);
      json = gData.toJsonStr(null);
      System.out.println(json);
      

      double distanceCm = GnssHelper.getDistanceHaversineCM(48.76207239,10.2000858, 48.7620757,10.20009039);
      log.info("Distance cm="+distanceCm);


      // Only with an argument does main go on to parse args[0] as CSV and print it as JSON2023.
      if (args.length == 0) return;

      String csv = args[0];
      gData = new GpsData(csv);
      json = gData.toJsonStr(GpsDataSerializationOptions.JSON2023);
      System.out.println(json);
   }

   public void setTrailingInfoNoneRmc(String csv) {
      Map<String,String> map = CSVToMap(csv);
      setTrailingInfo(map);
   }


   /**
    * Setzt den Empfangszeitstempel auf jetzt, falls noch keiner vorhanden
    * @return der gesetzte Zeitstempel oder null, wenn schon einer vorhanden war
    */
   public String touchReceivedAtTimestampStr() {
      // The timestamp is set only once. A null result tells the caller that an earlier receive
      // time was kept.
      String timestampStr = getReceivedAtTimestampStr();
      if (timestampStr == null) {
         timestampStr = IsoDateParser.getCurrentUTCTimestampT();
         addTrailingInfo("rts", timestampStr);
         return timestampStr;
      }
      return null;
   }

   /**
    * @return null, falls nicht vorhanden
    */
   public String getReceivedAtTimestampStr() {
      return getInfo("rts", (String)null);
   }


   /**
    * @return der geparste Empfangszeitstempel
    */
   public Timestamp getReceivedAtTimestamp() {
      return IsoDateParser.parseTimestamp(getInfo("rts", (String)null));
   }

   /**
    * Ob modifiedTimestamp oder timestampUTCIso
    * @return
    */
   public String getModifiedTimestampStrFallback() {
      if (hasModifiedTimestampStr()) return getModifiedTimestampStr();
      return getTimestampUTCIsoStr();
   }
   public String getModifiedTimestampStr() {
      return getInfo("mts", (String)null);
   }
   public boolean hasModifiedTimestampStr() {
      String mts = getInfo("mts", (String)null);
      return (mts != null && mts.length() > 0);
   }
   public Timestamp getModifiedTimestamp() {
      return IsoDateParser.parseTimestamp(getInfo("mts", (String)null));
   }

   /**
    * Bei vorhandenem letzten Modifikations-Zeitstempel wird dieser geliefert, sonst die CreationTs
    * @return
    */
   public Timestamp getModifiedOrCreationTs() {
      Timestamp mtst = getModifiedTimestamp();
      if (mtst != null) return mtst;
      // Without a modified timestamp, the creation time from getTimestampMillis is used.
      return new Timestamp(getTimestampMillis());
   }

   /**
    * Ersetzt den bisherigen; null entfernt ihn.
    * @param modifiedTimestamp
    */
   public String setModifiedTimestamp(Timestamp modifiedTimestamp) {
      if (modifiedTimestamp == null) {
         removeTrailingInfo("mts");
         // Removal returns "" rather than null.
         return "";
      }
      String modifiedTimestampStr = IsoDateParser.getIsoTimestampStrT(modifiedTimestamp, true);
      addTrailingInfo("mts", modifiedTimestampStr);
      return modifiedTimestampStr;
   }
   public void setModifiedTimestamp(String mts) {
      if (mts == null) {
         removeTrailingInfo("mts");
         return;
      }
      addTrailingInfo("mts", mts);
   }


   /**
    * @return der Login-Name des letzten Modifizierers oder null
    */
   public String getModifiedByLoginName() {
      return getInfo("modifiedBy", (String)null);
   }

   /**
    * @return true, wenn vorhanden, sonst false
    */
   public boolean hasModifiedByLoginName() {
      String key = getInfo("modifiedBy", (String)null);
      return (key != null && key.length() > 0);
   }

   /**
    * Bei modifiedBy == null oder leer wird Eintrag geloescht
    * @param modifiedBy 
    */
   public void setModifiedByLoginName(String modifiedBy) {
      if (modifiedBy == null || modifiedBy.length() == 0) {
         removeTrailingInfo("modifiedBy");
         return;
      }
      addTrailingInfo("modifiedBy", modifiedBy);
   }

   /**
    * @return true wenn als outdated markiert, invalid, ohne Lat/Lon oder die Location ueber 5 Minuten aelter als der Zeitstempel ist
    */
   public boolean isOutdatedOrNotGpsValid() {
      if (this.isOutdatedGpsData()) return true;
      if(!this.isValid()) return true;
      if(this.hasLatLonNotNull() == false) return true;
      if(this.isLocationOutdated() == true) return true;
      return false;
   }

   public boolean isOutdatedGpsData() {
      return this.getInfo(KEY_OUTDATED, false);
   }

   public boolean isLocationOutdated() {
      // The check fails only when the gap is more than 300000 ms. With a timestamp of 12:10:00
      // and a GPS time of 12:04:59, the gap is 301000 ms, so the location is outdated. A gap of
      // exactly 300000 ms is not.
      return (this.getTimestampMillis() - this.getGpsTimestampMillis() > GPRS_OUTDATED_NORMAL_RANGE_MS);
   }

   /**
    * @return false bei GPRS_OK-Alarm, sonst true bei GPRS_LOST-Alarm oder outdated-Markierung
    */
   public boolean isServerSideDetected() {
      // A GPRS_OK alarm wins over a GPRS_LOST alarm and over the outdated flag.
      if (isGprsOk()) return false;

      return hasAlarmOfType(RuleTypeEnum.GPRS_LOST.toString()) || isOutdatedGpsData();
   }

   /**
    * @return true, when an alarm of the type GPRS_OK is found
    */
   public boolean isGprsOk() {
      return hasAlarmOfType(RuleTypeEnum.GPRS_OK.toString());
   }

   /**
    * Flags this POI that an Alarm of the given type occured
    * @param rte
    */
   public void setAlarm(RuleTypeEnum rte) {
      String triggerType = rte.toAlarmString();
      // A single "alarm" key is used, so a new alarm replaces any earlier one.
      addTrailingInfo("alarm", triggerType);
   }

   /**
    * @return true, when an alarm is set
    */
   public boolean hasAlarm() {
      return (getAlarmType() != null);
   }

   /**
    * @return null when no alarm flag was set or the alarm type as a string when flagged
    */
   public String getAlarmType() {
      return getInfo("alarm", (String)null);
   }

   /**
    * @param nullValue Was soll geliefert werden, wenn kein alarm-type-feld existiert
    * @return nullValue when no alarm flag was set or the alarm type as a string when flagged
    */
   public String getAlarmType(String nullValue) {
      return getInfo("alarm", nullValue);
   }

   /**
    * Entfernt den Alarm, optional unter "originalAlarm" aufbewahrt.
    * @return null wenn keiner existiert, sonst den Wert
    */
   public String removeAlarmType(boolean putAsOriginal) {
      String alarmType = getInfo("alarm", (String)null);
      removeTrailingInfo("alarm");
      // The old value is kept only if an alarm existed, and it overwrites any earlier
      // "originalAlarm".
      if (putAsOriginal && alarmType != null) {
         addTrailingInfo("originalAlarm", alarmType);
      }
      return alarmType;
   }

   /*
    * This part of the GpsData class covers geocoding lookups,
    * alarm checks, user data kept only in memory, merging and comparison of records,
    * export preparation, parent-chain handling and the low-level value access.
    */

   public String getAlarmTypeNotNull() {
      return getInfo("alarm", "");
   }

   public String getTracknameNotNull() {
      return getInfo("t", "");
   }

   /**
    * Used in CSV export: replace comma in trackname by HTML entity replacement
    */
   public String getTracknameCommaescaped() {
      String trackname = getTracknameNotNull();
      // Example: "a,b" becomes "a&comma;b".
      trackname = ReplaceVariable.replaceAll(trackname, ",", "&comma;");
      return trackname;
   }

   /**
    * Used in CSV export: surround trackname with quotes and escape quotes in trackname
    */
   public String getTracknameQuoted() {
      String trackname = getTracknameNotNull();
      // Example: the trackname say "hi" becomes "say &quot;hi&quot;" wrapped in double quotes.
      trackname = ReplaceVariable.replaceAll(trackname, "\"", "&quot;");
      return '"' + trackname + '"';
   }

   public boolean hasDefaultSibGeocoding() {
      GeocodingInfo sib = getGeocodingInfo(KEY_SIBDETAILS);
      if (sib == null) {
         return false;
      }
      return sib.isServerCalculationDone();
   }

   /**
    * Returns the default sib geocoding info if available, else null.
    */
   public GeocodingSibInfo getDefaultTelematicsSibGeocoding() {
      GeocodingInfo geocodingInfo = getGeocodingInfo(KEY_SIBDETAILS);
      if (geocodingInfo == null) {
         return null;
      }
      if (!(geocodingInfo instanceof GeocodingSibInfo)) {
         return null;
      }

      return (GeocodingSibInfo)geocodingInfo;
   }

   /**
    * @return the address info if it exists, else null
    */
   public GeocodingAddrInfo getGeocodingAddrInfo() {
      GeocodingInfo gecoding = getGeocodingInfo("_address");
      if (gecoding instanceof GeocodingAddrInfo) {
         return (GeocodingAddrInfo)gecoding;
      }
      return null;
   }

   /**
    * Set the address info. Removes the address info if the parameter is null.
    *
    * @param addr the address info
    */
   public void setGeocodingAddrInfo(GeocodingInfo addr) {
      if (addr == null) {
         // remove
         GpsDataAttribValue poiGpsDataAttribValue =    getPoi(true /*doCreate*/ );
         poiGpsDataAttribValue.removeDirect("_address");
         return;
      }
      // set or replace
      GpsDataAttribValue poiGpsDataAttribValue =    getPoi(true /*doCreate*/ );
      poiGpsDataAttribValue.putDirect("_address", addr);
   }

   public void putGeocodingInfo(String key, GeocodingInfo geocoding) {
      GpsDataAttribValue poiGpsDataAttribValue =  getPoi(true /*doCreate*/ );
      poiGpsDataAttribValue.putDirect(key, geocoding);
   }

   /**
    * @param key  The geocoding key; a suffix starting at the first "." is cut off.
    *             If no geocoding info is stored directly under the key, it is searched by layer key.
    */
   public GeocodingInfo getGeocodingInfo(String key) {
      PoiInfo poiInfo = getPoi(false /*doCreate*/ );
      if (key == null || key.length() == 0 || poiInfo == null) {
         return null;
      }
      // Only a dot after the first character cuts: "_address.street" becomes "_address", while
      // ".x" stays as it is.
      int pos = key.indexOf("."); // cut suffix
      if (pos > 0) {
         key = key.substring(0, pos);
      }
      GpsDataAttribValue value = getPoi(false/*doCreate*/).getDirect(key);
      if (value instanceof GeocodingInfo) {
         return (GeocodingInfo)value;
      }
      // Falls back to a GeocodingInfo in poi whose layer key equals the cut key.
      return getGeocodingInfoByLayerKey(key);
   }

   /** Search the right GeocodingInfo instance for the key given. */
   public GeocodingInfo getGeocodingInfoByLayerKey(String layerKey) {
      PoiInfo poiInfo = getPoi( /*doCreate*/ false );
      if (layerKey == null || layerKey.length() == 0 || poiInfo == null) {
         return null;
      }

      // The iteration order of the poi keys decides which entry wins when several share a layer
      // key.
      for( String k : poiInfo.keySet() ) {
         GpsDataAttribValue value = poiInfo.getDirect(k);

         if (value instanceof GeocodingInfo) {
            GeocodingInfo geoInfo = (GeocodingInfo)value;
            if( layerKey.equals(geoInfo.getLayerKey()) ) return geoInfo;
         }
      }

      return null; // default
   }

   // reference resolve methods ---------------------------------------------------------

   public String getAddress(String refKey, String lang) {
      GeocodingInfo gecoding = getGeocodingInfo("_address");
      if (gecoding instanceof GeocodingAddrInfo) {
         return ((GeocodingAddrInfo)gecoding).getFormattedAddress(refKey, lang);
      }
      return null;
   }

   public boolean hasAddress() {
      return getInfo("_address", (GpsDataAttribValue)null) != null;
   }

  /**
   * Returns <em>address</em> or "" if it is null.
   *
   * Method does not perform a geocoding request.
   */
   public String getAddressNotNull(String refKey, String lang) {
      String addr = getAddress(refKey, lang);
      return (addr == null) ? "" : addr;
   }

   /**
    * Used in CSV export: surround address with quotes and escape quotes in address
    */
   public String getAddressQuoted(String refKey, String lang) {
      String addr = getAddressNotNull(refKey, lang);
      addr = ReplaceVariable.replaceAll(addr, "\"", "&quot;");
      return '"' + addr + '"';
   }


   /**
    * @return true, if the alarm type equals the given type
    */
   public boolean hasAlarmOfType(String alarmType) {
      if (alarmType == null) return false;
      return alarmType.equals( getAlarmType() );
   }

   public boolean hasAlarmOfType(RuleTypeEnum alarmType) {
      if (alarmType == null) return false;
      return alarmType.equals( getAlarmType() );
   }


   /**
    * @return true, if the alarm is a geofence alarm
    */
   public boolean hasGeofenceAlarm() {
      // A record without an alarm is never a geofence alarm.
      if (!hasAlarm())
         return false;

      return hasAlarmOfType(RuleTypeEnum.GEOFENCE_ENTER) || hasAlarmOfType(RuleTypeEnum.GEOFENCE_LEAVE) ||
             hasAlarmOfType(RuleTypeEnum.GEOFENCE);
   }

   public Coordinate getCoordinate() {
     return getGnssInfoMain(true).getCoordinate();
   }

   /**
    * Helper method which converts the coordinate attributes from
    * the given instance to a GpsData.
    *
    * @param   coordInst The coordinate which attributes were used for conversion.
    * @return  The new GpsData instance with the coordinate attributes from <em>coordInst</em>.
    */
   public static GpsData toGpsData(Coordinate coordInst) {
      // null in, null out.
      if (coordInst == null) return null;

      GpsData ret = new GpsData();
      // Coordinate names the longitude lng, GpsData names it lon; the result is always marked
      // valid.
      ret.setLon(coordInst.getLng());
      ret.setLat(coordInst.getLat());
      ret.setValid(true);
      return ret;
   }

   public void setValid(boolean valid) {
     getGnssInfoMain(true).setValid(valid);
   }


   public boolean isDataSend() {
      return dataSendTransient;
   }

   public void setDataSend(boolean dataSendTransient) {
      this.dataSendTransient = dataSendTransient;
   }

   public String getUserData() {
      return userDataTransient;
   }

   public void setUserData(String userDataTransient) {
      this.userDataTransient = userDataTransient;
   }

   public String addUserDataTransient(String key, String value) {
      // The map is created lazily under the monitor; TreeMap keeps keys sorted and throws on a
      // null key. The previous value for the key is returned.
      synchronized(userMapTransientMonitor) {
         if (userMapTransient == null) {
            userMapTransient = new TreeMap<String, String>();
         }
         return userMapTransient.put(key, value);
      }
   }

   public String getUserDataTransient(String key, String defaultValue) {
      synchronized(userMapTransientMonitor) {
         if (userMapTransient == null) {
            return defaultValue;
         }
         String ret = userMapTransient.get(key);
         // A stored null value also yields the default.
         if (ret == null) return defaultValue;
         return ret;
      }
   }

   public Map<String, String> getUserMapTransient() {
      return userMapTransient;
   }

   public boolean isUserDataTransient(String key, boolean defaultValue) {
      // The default goes in as "true" or "false", so a missing key parses back to it.
      return FennetroConstants.toBooleanRelaxed( getUserDataTransient(key, "" + defaultValue), defaultValue);
   }

   public boolean containsUserDataTransient(String key) {
      synchronized(userMapTransientMonitor) {
         if (userMapTransient == null) {
            return false;
         }
         return userMapTransient.containsKey(key);
      }
   }

   public Object getUserObject() {
      return userObjectTransient;
   }

   public void setUserObject(Object userObjectTransient) {
      this.userObjectTransient = userObjectTransient;
   }

   /**
    * Calculates the distance from this instance to <em>gpsDataInst</em>.
    *
    * @param gpsDataInst  The destination to compute the distance
    * @return             The distance
    */
   public double getDistance(GpsData gpsDataInst) {
      return getGnssInfoMain(true).getDistance(gpsDataInst.getGnssInfoMain(true));
   }

   public PoiConfig getPoiConfig() {
      return poiConfigCached;
   }

   public PoiAttribConfig getPoiAttribConfigPrimaryKey() {
      if (poiConfigCached == null) return null;
      return poiConfigCached.getPoiAttribByObjectId();
   }

   public void setPoiConfig(PoiConfig poiConfig) {
      this.poiConfigCached = poiConfig;
      // A null config clears the cache but leaves the poi key as it is.
      if (poiConfig != null) {
         setPoiKey(poiConfig.getPoiKey());
      }
   }

   public boolean hasSyncState() {
      return syncStateTransient != null && syncStateTransient.length() > 0;
   }

   public String getSyncState() {
      return syncStateTransient;
   }

   public void setSyncState(String syncState) {
      this.syncStateTransient = syncState;
   }

   public int compareTo(GpsData other) {
      // Orders by guid only, so records with the same guid compare as 0 even when equals is false.
      return getGuid().compareTo(other.getGuid());
   }

   public GpsDataDiff getDifferenceFromOlder(GpsData gpsData) {
      return GpsDataDiff.getDifferenceFromOlder(this, gpsData);
   }

   /**
    * Checks if the current instance contains the same values as <em>gpsData</em>.
    *
    * @param gpsData  The other instance to compare with.
    * @return         true if they are the same
    */
   public boolean isSame(GpsData gpsData) {
      if (gpsData == null) {
         return false;
      }

      // equals compares the value maps, so identical maps skip the diff.
      if (this.equals(gpsData)) { // fast equals
         return true;
      }

      // This record is passed as the newer one and gpsData as the older one.
      GpsDataDiff diff = GpsDataDiff.getDifferenceFromOlder(this, gpsData);
      return diff.getDiffSet().size() == 0;
   }

   /**
    * Checks if the current instance contains logically the same values as <em>gpsData</em>.
    *
    * @param gpsData  The other instance to compare with.
    * @return         true if they are the same
    */
   public boolean isLogicallySame(GpsData gpsData) {
      if (gpsData == null) {
         return false;
      }

      if (this.equals(gpsData)) { // fast equals
         return true;
      }

      GpsDataDiff diff = GpsDataDiff.getDifferenceFromOlder(this, gpsData);
      return diff.getLogicalDiffSet().size() == 0;
   }

   /**
    * Merges the *ATTRIBUTES VALUES* of this instance (oldGpsData) into the
    * attributes of the newGpsData. The guid is never copied.
    *
    * @param newGpsData
    * @param keepNewTimestamp   true if the oldTimestamp should not be copied to newGpsData
    */
   public void mergeInto(GpsData newGpsData, boolean keepNewTimestamp) {
      if (newGpsData == null) {
         return;
      }
      // Holds this record's mutex for the whole copy; newGpsData is written only through its own
      // methods.
      synchronized(valueMapMutex) {
         for (String key : valueMap.keySet()) {
            if (key == null) {
               continue;
            }
            if (key.equals("std")) {
               StdInfo std = getStd(false);
               if (std != null) {
                  for (Map.Entry<String, GpsDataAttribValue> e : std.entrySet()) {
                     String k = e.getKey();
                     if (k == null || e.getValue() == null || k.equals("guid")) {
                        continue;
                     }
                     if (keepNewTimestamp && k.equals("ts") && newGpsData.hasTimestamp()) {
                        continue;
                     }
                     newGpsData.getStd(true).putDirect(k, e.getValue().clone());
                  }
               }
               continue;
            }
            // guid is skipped so newGpsData keeps its identity.
            if (key.equals("guid")) {
               continue;
            }
            // With keepNewTimestamp the old ts is still copied when newGpsData has no timestamp of
            // its own.
            if (keepNewTimestamp && key.equals("ts")) {
               // keep newGpsData value
                if (newGpsData.hasTimestamp()) {
                   continue;
                }
            }
            newGpsData.addTrailingInfo(key, this.getInfo(key, (GpsDataAttribValue)null));
         }
      } // synchronized
   }

   /**
    * @param filename        Optional directory path
    * @param postfix         Optional postfix appended after the guid
    * @param withTimestamp   If true the current UTC timestamp is prepended
    * @return The file name ending with ".json"
    */
   public String getFileNameNice(String filename, String postfix, boolean withTimestamp) {
      // null means no directory. Example: ("out", "a", false) gives "out/<guid>_a.json"; with a
      // timestamp, the cleaned current UTC timestamp and "_" come before the guid.
      if (filename == null) filename = "";
      else if (!filename.endsWith("/")) {
         filename += "/";
      }
      StringBuilder sb = new StringBuilder(126);
      if (filename.length() > 0) {
         sb.append(filename);
      }
      if (withTimestamp) {
         sb.append( FennetroConstants.makeValidFileName(IsoDateParser.getCurrentUTCTimestampT(), true) ).append("_");
      }
      sb.append(getGuid());
      if (postfix != null) {
         sb.append("_").append(FennetroConstants.makeValidFileName(postfix, true));
      }
      sb.append(".json");
      return sb.toString();
   }

   public GnssInfoKeys.TalkerId getTalkerId() {
      return getGnssInfoMain(true).getTalkerId();
   }

   public String getTalkerIdStr() {
      return getGnssInfoMain(true).getTalkerIdStr();
   }

   /**
    * Outdated alarm data with a receive timestamp is exported with the receive
    * timestamp and zero speed.
    *
    * @param modifyThis  true to change this instance, false to change a copy
    */
   public GpsData convertGpsDataForExport(boolean modifyThis) {
      boolean outdated = isOutdatedGpsData();
      boolean alarm = hasAlarm();
      // All three conditions must hold; otherwise this instance is returned unchanged whatever
      // modifyThis is.
      if (outdated && alarm && getReceivedAtTimestampStr() != null) {
         GpsData gpsData;
         if (!modifyThis) {
            // The copy is rebuilt from the JSON2023 form, so changing it leaves this record
            // untouched.
            gpsData = new GpsData(toJsonStr(GpsDataSerializationOptions.JSON2023));
         }
         else {
            gpsData = this;
         }
         gpsData.setTimestamp(getReceivedAtTimestampStr(), true);
         gpsData.setSpeedKmh(0.0F);
         return gpsData;
      }
      return this;
   }

   public void setNmeaPrecision(int nmeaPrecision) {
      getGnssInfoMain(true).setNmeaPrecision(nmeaPrecision);
   }

   public String getHeightEllipsoidUnit() {
      return getGnssInfoMain(true).getHeightEllipsoidUnit();
   }

   public boolean hasNmeaPrecision() {
      return getGnssInfoMain(true).hasNmeaPrecision();
   }

   public int getNmeaPrecision() {
      return getGnssInfoMain(true).getNmeaPrecision();
   }

   @Override
   public boolean equals(Object other) {
      // Only valueMap counts; transient fields such as user data, sync state and the cached
      // PoiConfig are ignored.
      synchronized(valueMapMutex) {
         if (other instanceof GpsData) {
            return valueMap.equals(((GpsData)other).valueMap);
         }
         return false;
      }
   }

   public PoiInfo getPoi(boolean doCreate) {
     return structureHelper.getPoi(doCreate);
   }

   public StdInfo getStd(boolean doCreate) {
     return structureHelper.getStd(doCreate);
   }

   public ParentInfo getParent(boolean doCreate) {
     return structureHelper.getParent(doCreate);
   }

   public GpsData getParent(String forIdentifier) {
      return structureHelper.getParent(forIdentifier);
   }

   @Override
   public GpsDataAttribValue format(String key, GpsDataAttribValue value) {
      return value;
   }

   /**
    * Returns the attribute value for the given path.
    *
    * @param path The path for the attribute
    * @param def  The value to return if the attribute is null
    * @return     The internal DataType, so GpsDataObjectValue, GpsDataListValue or AbstractGpsDataAttribValue
    */
   public GpsDataAttribValue lookup(String path, GpsDataAttribValue def) {
      return structureHelper.lookup(path, def,
            new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.JSON2023, false, false));
   }

   /** Looks up the key directly, falls back to the legacy lookup of the structure helper. */
   private GpsDataAttribValue getLegacy(String path) {
      synchronized(valueMapMutex) {
         // The direct key is tried first; the legacy lookup runs only when that key is absent.
         GpsDataAttribValue ret = valueMap.get(path);
         if (ret == null) {
            ret = structureHelper.lookupLegacy(path, null,
                  new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.JSON2023, false, false));
         }
         return ret;
      } // synchronized
   }

   @Override
   protected GpsDataAttribValue getDirect(String key) {
      synchronized(valueMapMutex) {
         return valueMap.get(key);
      }
   }

   private GpsDataAttribValue putLegacy(String key, GpsDataAttribValue value) {
      // Path keys are stored at the end of their path and skip the special cases below.
      if (PathId.isPath(key)) {
         return putLastByPath(new PathId(key), value);
      }
      synchronized(valueMapMutex) {
         // A non-null poiUniqueId goes to its setter and is not stored as an attribute; a null one
         // falls through to the normal put below.
         if ("poiUniqueId".equals(key)) {
            if (value != null) {
               this.setPoiUniqueId(value.asString());
               return value;
            }
         }
         // Keys not taken into the poi object end in putDirect, which throws for anything but a
         // structure key.
         if (!structureHelper.putOldStyleAttribToPoiObject(key, value)) {
            putDirect(key, value);
         }
         if (key.startsWith("@@")) {
            // After a key starting with "@@" is put, the parent chain is reordered so that a
            // parent without guid sits behind its parent with guid.
            reorderGpsDataParentRelations();
         }
         return value;
      }
   }

   /**
    * Only the structure keys are allowed here; a null value removes the key.
    */
   @Override
   public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
      synchronized(valueMapMutex) {
         // GpsData is accepted only under parent or strangeParent, StdInfo only under std and
         // PoiInfo only under poi. These type checks run before the key check so a misplaced value
         // gets its own message.
         if (value instanceof GpsData && !"parent".equals(key) && !"strangeParent".equals(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put with value instance of GpsData is forbidden.\n", new Throwable());
         }
         if (value instanceof StdInfo && !"std".equals(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put with value instance of StdInfo but key = " + key + "\n", new Throwable());
         }
         if (value instanceof PoiInfo && !"poi".equals(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put with value instance of PoiInfo but key = " + key + "\n", new Throwable());
         }
         if (!GpsDataStructureHelper.isStructureKey(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put is only alowed whith following keys: {std, poi, parent}, >" + key
                  + "< rejected\n", new Throwable());
         }
         // A null value removes the key instead of storing null.
         if (value == null) {
            return valueMap.remove(key);
         }
         // format returns the value unchanged here; an override can convert it before it is
         // stored.
         GpsDataAttribValue formatted = format(key, value);
         return valueMap.put(key, formatted);
      }
   }

   /** Put or remove a value to internal structures by looking at PoiConfig.
    *
    *  @param poiAttribConfig
    *  @param poiConfigMgr
    *  @param newValue is null if remove should be called instead of put.
    */
   public void putOrRemove(PoiAttribConfig poiAttribConfig, PoiConfigManager poiConfigMgr, GpsDataAttribValue newValue) {

      // Reference attributes are stored under their poi key string. Only when that key cannot be
      // calculated do they fall back to the path below, after a warning.
      if (poiAttribConfig.isForeignKeyReference() || poiAttribConfig.isReferenceForeignAttribute()) {
         String uniqueKey = poiAttribConfig.getGpsDataPoiKeyStr();
         if (uniqueKey != null) {
            if (newValue != null && !newValue.isNull()) {
               putInfo(uniqueKey, newValue);
               return;
            }
            else {
               removeTrailingInfo(uniqueKey);
               return;
            }
         }
         else {
            log.warn("Could not calculate gpsDataPoiKeyStr from " + newValue);
         }
      }
      PathId path = poiAttribConfig.getGpsDataPathId(poiConfigMgr);
      // A null value or a value whose isNull() is true removes the path instead of putting it.
      if (newValue != null && !newValue.isNull()) {
         this.put(path, newValue);
      }
      else {
         this.remove(path);
      }
   }

   @Override
   protected GpsDataAttribValue removeDirect(String key) {
      return valueMap.remove(key);
   }

   protected GpsDataAttribValue removeLegacy(String key) {
      // Rejects plain attribute names: the key must be a structure key or contain "@" or "/". A
      // null key passes and yields null.
      if (key != null && !GpsDataStructureHelper.isStructureKey(key) && key.indexOf("@") == -1 && key.indexOf("/") == -1) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Calling GpsData.removeLegacy with keys, "+
               "that do not have at least one of following characters: {',', '.', '@'} is forbidden.\n" +
               "Key: " + key + ", GpsData: " + this
               , new Throwable());
      }
      return removeLegacy(key,
            new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.JSON2023, false, true));
   }

   /** Support old and new format of GpsData to remove from maps. */
   protected GpsDataAttribValue removeLegacy(final String key, GpsDataStructureHelper.LookupOptions options) {
      if (key == null) {
         return null;
      }
      synchronized(valueMapMutex) {
         GpsDataAttribValue removed = null;
         if (PathId.isPath(key)) {
            removed = removeLastByPath(new PathId(key));
         }
         if (removed != null) {
            return removed;
         }
         if (!GpsDataStructureHelper.isStructureKey(key)) {
            // Sets remove on the caller's options object, so the lookup removes what it finds.
            options.remove = true;
            removed = structureHelper.lookupLegacy(key, null, options);
         }
         if (removed != null) {
            return removed;
         }
         return valueMap.remove(key);
      }
   }

   @Override
   public void writeValue(JsonGenerator gen, GpsDataSerializationOptions opts) throws IOException {
      gen.writeStartObject();
      // Only valueMap is written, so transient fields never reach JSON.
      GpsDataAttribFactory.getInstance().writeMap(gen, this.valueMap, opts, null/*include*/);
      gen.writeEndObject();
   }

   public String toCsvValue() {
      return makeFennetroString();
   }

   @Override
   public Object toObjectRaw() {
      // Returns the internal map itself, not a copy.
      return valueMap;
   }

   /**
    * Moves a parent without guid behind its own parent, if that one has a guid.
    */
   public void reorderGpsDataParentRelations() {
      GpsData gpsData = this;
      GpsData parent = gpsData.getParent(false);

      while (parent != null) {
         GpsData parentParent = parent.getParent(false);
         if (parent.getGuid() == null && parentParent != null && parentParent.getGuid() != null) {
            gpsData.putDirect("parent", parentParent);
            parent.putDirect("parent", parentParent.getParent(false));
            parentParent.putDirect("parent", parent);
         }
         gpsData = parent;
         parent = parentParent;
      }
   }

   /**
    * Keeps only the parents configured for this poi in the parent chain,
    * all other parents are moved to the strangeParent chain in std.
    */
   public void reorderGpsDataParentRelations(PoiConfigManager poiConfigManager) {
     if (poiConfigManager == null) {
        reorderGpsDataParentRelations();
       return;
     }
     PoiConfig poiConfig = poiConfigManager.getPoiConfig(getPoiUniqueId());
     if (poiConfig == null) {
       return;
     }

     ArrayList<GpsDataAttribValue> futureStrangeParentArr = new ArrayList<GpsDataAttribValue>();
     GpsDataAttribValue endParent = this;

     // End => search for the last parent which has no parent
     while( endParent != null ) {
        GpsDataAttribValue parent = endParent.getDirect("parent");
        if( parent == null ) break;
        endParent = parent;
     }

     // Follow the strangeParent chain starting in std and append it to the parent chain
     GpsDataAttribValue strangeParent;
     GpsDataAttribValue std = getStd( false );
     // The first strangeParent hangs in std and each further one in the previous strange parent,
     // so the walk moves from std to each element it finds.
     while( std != null ) {
        strangeParent = std.getDirect("strangeParent");
        if( strangeParent != null ) {
           futureStrangeParentArr.add( strangeParent );
           std.removeDirect("strangeParent");
           endParent.putDirect( "parent", strangeParent );
           endParent = strangeParent;
        }
        std = strangeParent;
     }
     // Drops any remaining std.strangeParent entry so the strange chain is rebuilt only from
     // newStrangeParentArr.
     remove(toStdPathId("std.strangeParent"));

     List<PoiConfig> optParentArr = poiConfigManager.getParentPoiConfigArr(poiConfig);
     // LinkedHashSet keeps insertion order and drops duplicates by GpsData.equals, which compares
     // values, so two parents with identical values count once.
     LinkedHashSet<GpsData> newStrangeParentArr = new LinkedHashSet<GpsData>();
     LinkedHashSet<GpsData> newPreservedGpsDataSet = new LinkedHashSet<GpsData>();
     // The set starts with this record, so the walk below never unlinks it and the rebuilt chain
     // starts with it.
     newPreservedGpsDataSet.add(this); // THIS is the beginning

     for( PoiConfig o: optParentArr ) {
        String parentPoiUniqueId = o.getPoiUniqueId();
        GpsData gp = getParent(o.getPoiUniqueId());
        if( gp != null ) newPreservedGpsDataSet.add(gp);
     }
     optParentArr.add(0,  poiConfig);

     GpsData parent = getParent(false);
     GpsData gpsData = this;
     GpsData remove = null;

     while( parent != null ) {
        if( !newPreservedGpsDataSet.contains(parent) ) {
          // Unlinks the parent from the chain and clears its own parent link, so the strange chain
          // built below does not pull preserved parents along.
          newStrangeParentArr.add( remove = parent );
          gpsData.putDirect( "parent", parent.getParent(false) );
          parent = parent.getParent(false);
          remove.putDirect( "parent", (GpsDataAttribValue)null);
        } else {
           gpsData = parent;
           parent = parent.getParent(false);
        }
     }

     // create strangeParents from the removed parents
     if( newStrangeParentArr.isEmpty() == false ) {
        // A warning is written only when the count differs from the number of strange parents
        // taken in above.
        if( newStrangeParentArr.size() != futureStrangeParentArr.size() )
           log.warn("Mark following parents as strangeParents:" + newStrangeParentArr);
        GpsDataAttribValue parentStart = getStd( true /*doCreate*/ );
        // Rebuilds the strange chain: std points to the first removed parent, and each one points
        // to the next through its strangeParent key.
        for( GpsData removedParent: newStrangeParentArr ) {
           parent = removedParent;
           parentStart.putDirect("strangeParent", parent);
           parentStart = parent;
        }
     }

     gpsData = this;

     // Now rebuild the chain of all remaining parents
     for( GpsData preservedParent : newPreservedGpsDataSet ) {
        gpsData.putDirect("parent", preservedParent);
        gpsData = preservedParent;
     }

     // terminate the chain
     gpsData.putDirect("parent", (GpsDataAttribValue)null);
  }
}
