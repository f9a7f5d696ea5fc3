package net.fennetro.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.Coordinate;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

public class GpsData extends GpsDataObjectValue
                     implements Serializable, GpsDataKeys, GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Comparable<GpsData> {
   private static Logger             log                   = LoggerFactory.getLogger(GpsData.class.getSimpleName());
   
   private static JacksonGpsDataDeserializer GPSDATA_DESERIALIZER = new JacksonGpsDataDeserializer();
   
   private static final long         serialVersionUID      = 1424791523569793042L;
   
   /** Minimum speed, bigger equals speed */
   public static final transient int MIN_TO_BE_SPEED_KMH   = 1;
   
   private transient GpsDataStructureHelper structureHelper = null;
   
   private transient String sentenceTypeTransient;
   
   /**
    * Telematics tracks are marked by the absence of a track type value.
    */
   public static final String VALUE_TRACKTYPE_TELEMATICS = null;
   public static final String VALUE_TRACKTYPE_POI = "p";
   
   
   private transient String numInViewTransient;
   private transient String horizontalDilutionTransient;
   private transient ArrayList<SatelliteFrequenceInfo> satellitesTransient;
   private transient String refStationIdTransient;
   private transient String checksumTransient;
   private transient String timeSinceLastUpdateTransient;
   
   private transient String syncStateTransient;
   private transient Map<String, String> userMapTransient;
   private transient String userDataTransient;

   private transient Object userObjectTransient;
   
   private transient Map<String, PoiKey> poiMapCached;
   private transient PoiKey poiKeyCached;
   private transient PoiConfig poiConfigCached;
   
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
}
