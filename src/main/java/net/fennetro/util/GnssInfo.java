package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.GeoidHeightFile;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.rtk.GnssDeviceRole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Holds the GNSS location values (latitude, longitude, heights, speed, quality, ...)
 * as key/value pairs.
 * <p>
 * Latitude and longitude are stored in decimal degrees, NMEA representations
 * are calculated on request.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class GnssInfo extends GpsDataObjectValue
  implements GnssInfoKeys, Serializable, BackwardsCompatibleObjectTypeHolder_I {

   public final static String TEMPLATE_DEFAULT = "${lat} / ${lon}";

   private static GeoidHeightFile geoidHeightFile;
   private static final long serialVersionUID = 1455794423569793042L;
   private static Logger log = LoggerFactory.getLogger(GnssInfo.class.getSimpleName());


   public GnssInfo() {
      // Every instance carries objectType "GnssInfo". fennetroType is dropped so that only
      // objectType names the type.
      put("objectType", "GnssInfo");
      remove("fennetroType");
   }

   /**
    * Cloning
    * @param info
    */
   public GnssInfo(GnssInfo info) {
      this();
      if (info != null) {
         for (Entry<String, GpsDataAttribValue> entry : info.valueMap.entrySet()) {
            if (entry.getValue() != null) {
               // Each value is cloned so the copy can be changed independently. Null values are
               // skipped.
               put(entry.getKey(), entry.getValue().clone());
            }
         }
      }
   }

   /**
    * @param data the values are copied from here
    * @param removeFromData if true the copied values are removed from data
    */
   public GnssInfo(GpsData data, boolean removeFromData) {
      this();
      extractFromGpsData(data, removeFromData);
   }


   /**
    * @param values used by Jackson for deserialization, no deep copy, no cloning
    */
   public GnssInfo(GpsDataObjectValue values) {
      this();
      if (values != null) {
         // The map of values is shared, not copied, so later changes are seen through both
         // objects. objectType is then written into that shared map.
         valueMap = values.getValueMap();
         put("objectType", "GnssInfo");
         remove("fennetroType");
      }
   }


   public void increaseHeight(double addM) {
      // The chip altitude, the ellipsoid height and the geoid height are shifted together. A
      // height that is missing starts from 0.0, so all three keys exist afterwards.
      setAltitudeM(getAltitudeMD() + addM);
      setHeightGeoidPrecise(getHeightGeoidPrecise() + addM, getHeightGeoidCalcMode());
      setHeightEllipsoid(getHeightEllipsoid() + addM);
   }

   public static boolean isKnownGnssInfoKey(String key) {
      return USED_KEYS.contains(key);
   }


   /**
    * Copies all known GNSS keys from the given GpsData.
    *
    * @param data
    * @param removeCopiedValuesFromGpsData
    */
   public void extractFromGpsData(GpsData data, boolean removeCopiedValuesFromGpsData) {
      if (data == null) {
         return;
      }
      // The lookup order per key is the raw info, then the std info, then the direct value. The
      // first value found wins.
      for (String key : GnssInfo.USED_KEYS) {
         GpsDataAttribValue value = data.getInfoRaw(key, null);
         if (value == null) {
            StdInfo stdInfo = data.getStd(false);
            if (stdInfo != null) {
               value = stdInfo.get(new PathId(key));
            }
         }
         if (value == null) {
            value = data.getDirect(key);
         }
         if (value != null) {
            put(key, value);
            if (removeCopiedValuesFromGpsData) {
               // Only the direct entry is removed from data. Values that came from the raw or std
               // info stay in data.
               data.removeDirect(key);
            }
         }
      }

      // getGpsTimestamp returns "" when "gts" is missing. The warning is only raised for GGA and
      // RMC sentences.
      if (this.getGpsTimestamp().equals("") && (data.isGPGGA() || data.isGPRMC())) {
         log.warn("GpsData has no 'gts' for sentence " + data.getSentence() + ": " + data.toJsonStr(null));
      }
   }


   /**
    * Check not empty
    */
   public boolean hasData() {
      synchronized (valueMapMutex) {
         // objectType always counts as one entry, so an info holding a single key is reported as
         // having no data.
         return valueMap.size() > 1; // objectType is always put into it
      }
   }


   /**
    * Remove all values
    */
   public void clear() {
      synchronized (valueMapMutex) {
         // This also removes objectType, so after clear() a single stored value still counts as no
         // data.
         valueMap.clear();
      }
   }

   // -------------------------------------------------------------------------------

   public void put(String key, String stringValue) {
      put(new PathId(key), GpsDataAttribFactory.getInstance().toValue(key, stringValue));
   }

   public void put(String key, int intValue) {
      put(new PathId(key), GpsDataAttribFactory.getInstance().toValue(key, intValue));
   }

   public void put(String key, double dblValue) {
      put(new PathId(key), GpsDataAttribFactory.getInstance().toValue(key, dblValue));
   }

   public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
      synchronized (valueMapMutex) {
         // Values pass through the key's formatter before they are stored. The previous value is
         // returned.
         value = format(key, value);
         return valueMap.put(key, value);
      }
   }

   public Object toObjectRaw() {
      return valueMap;
   }

   public GpsDataAttribValue format(String key, GpsDataAttribValue value) {
      return GpsDataAttribValue.format(GnssInfoKeys.FORMATTERS, key, value);
   }

   public GpsDataAttribValue put(String key, GpsDataAttribValue value) {
      return put(new PathId(key), value);
   }

   protected GpsDataAttribValue getDirect(String key) {
      synchronized (valueMapMutex) {
         return valueMap.get(key);
      }
   }

   /**
    *
    * @return Key value map where string values are CSVified
    */
   public TreeMap<String, String> getInfoMapCsvified() {
      TreeMap<String, String> map = new TreeMap<String, String>();
      synchronized (valueMapMutex) {
         for (Entry<String, GpsDataAttribValue> pair : valueMap.entrySet()) {
            GpsDataAttribValue val = pair.getValue();
            if (val != null) {
               map.put(pair.getKey(), val.toCsvValue());
            }
         }
      }
      return map;
   }

   /**
    *
    * @return Key value map where string values are also Strings, floats are floats, etc
    */
   public Map<String, Object> getInfoMapWithObjects() {
      TreeMap<String, Object> map = new TreeMap<String, Object>();
      synchronized (valueMapMutex) {
         for (Entry<String, GpsDataAttribValue> pair : valueMap.entrySet()) {
            GpsDataAttribValue val = pair.getValue();
            if (val != null) {
               map.put(pair.getKey(), val.toObjectRaw());
            }
         }
      }
      return map;
   }

   protected GpsDataAttribValue removeDirect(String key) {
      synchronized (valueMapMutex) {
         return valueMap.remove(key);
      }
   }

   public GpsDataAttribValue remove(String key) {
      return remove(new PathId(key));
   }

   /**
    * Warnings: may return Integer, Double, etc
    */
   public GpsDataAttribValue get(String key) {
      return get(new PathId(key));
   }

   public String get(String key, String defaultVal) {
      return get(new PathId(key), defaultVal);
   }

   public int get(String key, int defaultVal) {
      return get(new PathId(key), defaultVal);
   }
   public double get(String key, double defaultVal) {
      return get(new PathId(key), defaultVal);
   }
   public float get(String key, float defaultVal) {
      return get(new PathId(key), defaultVal);
   }

   /**
    * @param copy if true a sorted copy is returned, else the internal map
    */
   public Map<String, GpsDataAttribValue> getMap(boolean copy) {
      synchronized (valueMapMutex) {
         if (copy) {
            // The copy is a sorted TreeMap. Without copy the live map is returned, and later
            // access to it happens outside valueMapMutex.
            return new TreeMap<String, GpsDataAttribValue>(valueMap);
         }
         return valueMap;
      }
   }

   public boolean has(String key) {
      synchronized (valueMapMutex) {
         return valueMap.containsKey(key);
      }
   }

   public String getTalkerIdStr() {
      GpsDataAttribValue attrib = get(KEY_TALKER_ID);
      if (attrib == null) {
         return TalkerId.GPS_SBAS_QZSS.getTalkerIdStr();
      }
      return attrib.asString();
   }

   public TalkerId getTalkerId() {
      GpsDataAttribValue attrib = get(KEY_TALKER_ID);
      if (attrib == null) {
         return TalkerId.GPS_SBAS_QZSS;
      }
      return TalkerId.parse(attrib.asString(), TalkerId.GPS_SBAS_QZSS);
   }

   public void setTalkerId(char talkerId) {
      setTalkerId("" + talkerId);
   }

   public void setTalkerId(String talkerId) {
      TalkerId tid = TalkerId.parse(talkerId, TalkerId.GPS_SBAS_QZSS);
      // The default talker id is not stored unless a talker key already exists, which keeps the
      // map small. Unparseable input falls back to GPS_SBAS_QZSS. The stored text is the
      // normalized form of the parsed id.
      if (has(KEY_TALKER_ID) || tid != TalkerId.GPS_SBAS_QZSS) {
         put(KEY_TALKER_ID, tid.getTalkerIdStr()); // normalized
      }
   }

   public int getNmeaPrecision() {
      try {
         // Any failure, including a missing key, yields 0.
         return get(KEY_NMEA_PRECISION).asInt();
      }
      catch (Throwable ex) {
         return 0;
      }
   }

   public void setNmeaPrecision(int precision) {
      put(KEY_NMEA_PRECISION, new GpsDataTrivialValue(precision));
   }

   public boolean hasNmeaPrecision() {
      GpsDataAttribValue precision = get(KEY_NMEA_PRECISION);
      return precision != null && precision.asDouble() != null;
   }

   public boolean hasLat() {
      GpsDataAttribValue lat = get(KEY_LAT);
      return lat != null && lat.asDouble() != null;
   }

   /**
    * Set latitude in decimal degrees, rounded to 10 digits
    *
    * @param latitudeDecimal
    *
    * @return True if the value changed
    */
   public final boolean setLat(double latitudeDecimal) {
      return setLatitudeDecimal(latitudeDecimal, 10);
   }

   /**
    *
    * @param latitudeDecimal
    * @param maxPrecision -1 for not rounded
    * @return true if the position value changed compared with last stored position
    */
   public final boolean setLatitudeDecimal(double latitudeDecimal, int maxPrecision) {
      // A negative maxPrecision stores the value unrounded.
      if (maxPrecision > -1) {
         latitudeDecimal = GnssHelper.round(latitudeDecimal, maxPrecision);
      }
      return setLatitudeDecimal(latitudeDecimal);
   }

   public boolean hasLon() {
      GpsDataAttribValue lon = get(KEY_LON);
      return lon != null && lon.asDouble() != null;
   }

   /**
    * Decimal degrees
    */
   public double getLatitudeDecimal() {
      try {
         return get(KEY_LAT).asDouble();
      }
      catch (Throwable ex) {
         return 0.0;
      }
   }

   /**
    * Decimal degrees
    * @param value Latitude decimal degrees
    * @return true if the position value changed compared with last stored position
    */
   public boolean setLatitudeDecimal(double value) {
      GpsDataAttribValue old = put(KEY_LAT, new GpsDataTrivialValue(value));
      // True also when no latitude was stored before. The comparison is exact, so any change in
      // the last digit counts.
      return old == null || old.asDouble() != value;
   }

   public boolean setLongitudeDecimal(double value) {
      GpsDataAttribValue old = put(KEY_LON, new GpsDataTrivialValue(value));
      return old == null || old.asDouble() != value;
   }

   public final void setLongitude(String decimalDegrees) {
      try {
         setLon(Double.valueOf(decimalDegrees));
      }
      catch (Throwable ex) {
         ex.printStackTrace();
      }
   }

   public double getLongitudeDecimal() {
      try {
         return get(KEY_LON).asDouble();
      }
      catch (Throwable ex) {
         return 0.0;
      }
   }

   /**
    * Stores in decimal
    * @param nmeaLatitudeDigits
    * @param nsHemisphere
    */
   public void setLatitudeNMEA(String nmeaLatitudeDigits, String nsHemisphere) {
      // A null or empty hemisphere defaults to 'N'.
      setLat(GnssHelper.toLatDecimalFromNmea(nmeaLatitudeDigits, (nsHemisphere == null || nsHemisphere.length() == 0) ? 'N' : nsHemisphere.charAt(0)));
   }

   /**
    * Stores in decimal
    * @param nmeaLatitudeDigits
    * @param nsHemisphere
    */
   public void setLatitudeNMEA(String nmeaLatitudeDigits, char nsHemisphere) {
      setLat(GnssHelper.toLatDecimalFromNmea(nmeaLatitudeDigits, nsHemisphere));
   }

   public String getLatitudeNmeaNotNull() {
      String val = getLatitudeNmea();
      return (val == null) ? "" : val;
   }

   /**
    * Decimal degrees translated to latitude NMEA format (not decimal format)
    * @return latitude in nmea format
    */
   public String getLatitudeNmea() {
      // Latitude is written with at most 7 precision digits. A missing latitude reads as 0.0.
      return _toLatNmea(getLatitudeDecimal());
   }

   /**
    * 3750.88515N
    */
   public String getLatitudeNmeaNice() {
      return GnssHelper.toNmeaLat(getLatitudeDecimal(), false, true, true);
   }

   private String _toLatNmea(Double latitudeDecimal) {
      if (latitudeDecimal == null) {
         return "";
      }
      int precisionDigitsMax = 7;
      return GnssHelper.toLatitudeNmea(latitudeDecimal, precisionDigitsMax);
   }

   /**
    * @return N or S or an empty space if location is not set
    */
   public char getLatitudeNSChar() {
      if (!hasLat()) {
         return ' ';
      }
      // 0.0 counts as north.
      return (getLatitudeDecimal() >= 0) ? 'N' : 'S';
   }

   /**
    * Stores in decimal representation (not nmea)
    * @param eastWest
    */
   public void setLongitudeNMEA(String nmeaLongitudeDigits, char eastWest) {
      setLon(GnssHelper.toLonDecimalFromNmea(nmeaLongitudeDigits, eastWest));
   }

   /** Stores in decimal representation (not nmea) */
   public void setLongitudeNMEA(String nmeaLongitudeDigits, String eastWest) {
      // A null or empty hemisphere defaults to 'E'.
      setLon(GnssHelper.toLonDecimalFromNmea(nmeaLongitudeDigits, (eastWest == null || eastWest.length() == 0) ? 'E' : eastWest.charAt(0)));
   }

   /**
    * @param lon
    * @param maxPrecision -1 for not rounded
    * @return true if a position value changed
    */
   public final boolean setLongitudeDecimal(double lon, int maxPrecision) {
      if (maxPrecision > -1) {
         lon = GnssHelper.round(lon, maxPrecision);
      }
      return setLongitudeDecimal(lon);
   }

   /**
    * @param lng Longitude decimal degrees
    */
   public final boolean setLon(double lng) {
      return setLongitudeDecimal(lng, 10);
   }

   public String getLongitudeNmeaNotNull() {
      String val = getLongitudeNmea();
      return (val == null) ? "" : val;
   }


   /**
    * Decimal degrees translated to longitude NMEA format (not decimal format)
    *
    * @return longitude in NMEA format
    */
   public String getLongitudeNmea() {
      return _toLonNmea(getLongitudeDecimal());
   }

   /**
    * 01717.0453E
    */
   public String getLongitudeNmeaNice() {
      return GnssHelper.toNmeaLng(getLongitudeDecimal(), false, true, true);
   }

   private String _toLonNmea(Double longitudeDecimal) {
      if (longitudeDecimal == null) {
         return "";
      }
      boolean outputAllThruthfulDigits = false;
      // Longitude uses the compact NMEA form, unlike the "nice" variant, which passes true for the
      // last two flags.
      return GnssHelper.toNmeaLng(longitudeDecimal, outputAllThruthfulDigits, false, false);
   }

   /**
    * @return E or W or an empty space if location is not set
    */
   public char getLongitudeEWChar() {
      if (!hasLon()) {
         return ' ';
      }
      // 0.0 counts as east.
      return (getLongitudeDecimal() >= 0) ? 'E' : 'W';
   }

   public String getMagneticVariation() {
      return get("mv", "");
   }

   public void setMagneticVariation(String magneticVariation) {
      if (magneticVariation == null || magneticVariation.length() == 0) {
         remove("mv");
         return;
      }
      put("mv", magneticVariation);
   }

   public String getModeIndicator() {
      return get("mi", "");
   }

   public char getModeIndicatorChar() {
      return get("mi", " ").charAt(0);
   }

   public boolean hasModeIndicator() {
      String val = getModeIndicator();
      return val != null && val.length() >= 1;
   }

   public void setModeIndicator(String indicator) {
      if (indicator == null || indicator.length() == 0) {
         remove("mi");
         return;
      }
      put("mi", indicator);
   }

   public void setHdop(float hdopMeters) {
      put(KEY_HDOP, hdopMeters);
   }


   /**
    * @param optLocaleOutput if null the default locale is used
    * @return VDOP with two digits
    */
   public String getVdopNice(Locale optLocaleOutput) {
      return String.format((optLocaleOutput == null) ? Locale.getDefault() : optLocaleOutput, "%.2f", getVdop());
   }

   /**
    * VDOP is the Vertical Dilution of Precision
    *
    * @return VDOP as float, 0 if not set
    */
   public float getVdop() {
      return get(KEY_VDOP, 0.0f);
   }

   public void setVdop(float vdop) {
      put(KEY_VDOP, vdop);
   }


   /**
    * GDOP is the Geometric Dilution of Precision
    *
    * @return GDOP as float, 0 if not set
    */
   public float getGdop() {
      return get(KEY_GDOP, 0.0f);
   }

   /**
    * @param gdop
    */
   public void setGdop(float gdop) {
      put(KEY_GDOP, gdop);
   }

   /**
    * @param optLocaleOutput if null the default locale is used
    * @return GDOP with two digits
    */
   public String getGdopNice(Locale optLocaleOutput) {
      return String.format((optLocaleOutput == null) ? Locale.getDefault() : optLocaleOutput, "%.2f", getGdop());
   }

   public boolean hasBaseId() {
      return get("baseId", "").length() > 0;
   }

   // The "loc"-prefixed key is read when the plain key is empty. The same fallback is used for the
   // device id, samples, firmware version and provider.
   public String getBaseId() {
      String baseId = get("baseId", "");
      if (baseId.length() == 0) {
         baseId = get("locBaseId", "");
      }
      return baseId;
   }

   public boolean hasBaselineM() {
      boolean has = has(KEY_LOCATION_BASELINE_M);
      if (!has) {
         has = has(KEY_LOCATION_BASELINE_M_DEPRECATED);
      }
      return has;
   }

   public float getBaselineM() {
      String baseLineM = get(KEY_LOCATION_BASELINE_M, "");
      if (baseLineM.length() == 0) {
         baseLineM = get(KEY_LOCATION_BASELINE_M_DEPRECATED, "");
      }
      return FennetroConstants.toFloat(baseLineM, 2);
   }

   public String getDeviceId() {
      String deviceId = get("deviceId", "");
      if (deviceId.length() == 0) {
         deviceId = get("locDeviceId", "");
      }
      return deviceId;
   }

   public int getSamples() {
      String samples = get(KEY_LOCATION_SAMPLES, "");
      if (samples.length() == 0) {
         samples = get("locSamples", "");
      }
      return FennetroConstants.toInteger(samples, 1);
   }

   /**
    * Firmware version
    */
   public String getFwVers() {
      String val = get("fwVers", "");
      if (val.length() == 0) {
         val = get("locFwVers", "");
      }
      return val;
   }


   /**
    * The location provider
    */
   public String getProvider() {
      String provider = get("provider", "");
      if (provider.length() == 0) {
         provider = get("locProvider", "");
      }
      return provider;
   }

   public boolean hasWarningField() {
      return get("w", "").length() > 0;
   }


   /**
    * @return "A" (default value) or "V"
    */
   public String getWarning() {
      return get("w", "A");
   }

   /**
    * Note we take valid also as default, for backward compatibility
    */
   public boolean isValid() {
      // A missing warning field counts as valid for backward compatibility. Only an explicit "A"
      // is valid once the field exists.
      if (hasWarningField()) {
         return "A".equals(getWarning());
      }
      return true;
   }


   public void setValid(boolean isValid) {
      if (isValid) {
         setWarning("A");
      }
      else {
         setWarning("V");
      }
   }

   public void setWarning(String warning) {
      if (warning == null || warning.length() == 0) {
         remove("w");
      }
      putDirect("w", new GpsDataTrivialValue(warning));
   }

   /**
    *
    * @param numSatellites if null is passed, 5 is assumed and made the setValid(true)
    */
   public void setNumSatellitesUpdateValid(String numSatellites) {
      setNumSatellites(numSatellites);
      // A null count is treated as 5 and so marks the fix valid. Three or more satellites give
      // "A", fewer give "V": "2" gives V and "3" gives A. Non-numeric text gives "V".
      String eventualNumSat = (numSatellites==null) ? "5" : numSatellites;
      try {
         int ival = Integer.valueOf(eventualNumSat).intValue();
         setValid(ival >= 3);
      }
      catch (NumberFormatException ex) {
         setValid(false);
      }
   }

   public void setNumSatellites(String numSatellites) {
      if (numSatellites == null || numSatellites.length() == 0) {
         remove(KEY_NUMSATELLITES);
         return;
      }
      try {
         // Unparseable text is only logged, so the previously stored count stays.
         setNumSatellites(Integer.parseInt(numSatellites));
      }
      catch (Throwable ex) {
         log.error("Invalid input for num satellites: " + numSatellites);
      }
   }

   public void setCourseMagnetic(String courseMagnetic) {
      if (courseMagnetic == null || courseMagnetic.length() == 0) {
         remove(KEY_COURSE_MAGNETIC);
         return;
      }
      try {
         setCourseMagnetic(Double.parseDouble(courseMagnetic));
      }
      catch (Throwable ex) {}
   }

   /**
    * Magnetic course
    * @param degrees
    */
   public void setCourseMagnetic(double degrees) {
      put(KEY_COURSE_MAGNETIC, degrees);
   }

   public boolean hasCourseMagnetic() {
      String courseMagnetic = get(KEY_COURSE_MAGNETIC, null);
      return (courseMagnetic != null && courseMagnetic.length() > 0);
   }

   public String getCourseMagnetic() {
      return get(KEY_COURSE_MAGNETIC, "");
   }

   public void setCourseMagneticTrue(String courseMagneticTrue) {
      if (courseMagneticTrue == null || courseMagneticTrue.length() == 0) {
         remove("magCourseTrueDeg");
         return;
      }
      try {
         setCourseMagneticTrue(Double.parseDouble(courseMagneticTrue));
      }
      catch (Throwable ex) {}
   }

   /**
    * True course
    * @param degrees
    */
   public void setCourseMagneticTrue(double degrees) {
      put("magCourseTrueDeg", degrees);
   }

   public boolean hasCourseMagneticTrue() {
      String courseMagneticTrue = get("magCourseTrueDeg", null);
      return (courseMagneticTrue != null && courseMagneticTrue.length() > 0);
   }

   public String getCourseMagneticTrue() {
      return get("magCourseTrueDeg", "");
   }

   public void setCourse(String course) {
      if (course == null || course.length() == 0) {
         remove(KEY_COURSE);
         return;
      }
      try {
         setCourse(Double.parseDouble(course));
      }
      catch (Throwable ex) {}
   }

   public void setCourse(int degree) {
      put(KEY_COURSE, degree);
   }

   public void setCourse(double degree) {
      put(KEY_COURSE, degree);
   }

   public int getCourse(int defaultValue) {
      return get(KEY_COURSE, defaultValue);
   }

   /**
    * Stores as km/h
    * @param speedMeterPerSecond
    */
   public void setSpeedMS(float speedMeterPerSecond) {
      // Speeds within 0.0001 m/s of zero are stored as exactly 0 km/h. Other speeds go m/s to
      // knots to km/h: 10 m/s gives 19.438 kn, which gives 36.0 km/h.
      if (speedMeterPerSecond < .0001f && speedMeterPerSecond > -.0001f) {
         setSpeedKmh("0.0");
         return;
      }
      float literKnoten = (float)((speedMeterPerSecond) * 1.9438444924406046);
      setSpeedKnots("" + literKnoten);
   }

   /**
    * Geschwindigkeit in Meter pro Sekunde (m/s)
    */
   public float getSpeedMeterPerSec() {
      // The knots used here are already rounded to 2 digits, so the result carries that rounding.
      // 36 km/h gives 19.44 kn, which gives 10.0008 m/s.
      return (float) (getSpeedKnFloat() * 0.5144444444444445);
   }
   /**
    * Geschwindigkeit in Meter pro Sekunde (m/s)
    * @param digits
    */
   public float getSpeedMeterPerSec(int digits) {
      if (!hasSpeedField()) {
         return 0.0f;
      }
      return FennetroConstants.round(getSpeedMeterPerSec(), digits);
   }

   /**
    * Geschwindigkeit in Meter pro Sekunde (m/s)
    */
   public int getSpeedMeterPerSecInt() {
      return Math.round(getSpeedMeterPerSec());
   }

   /**
    * Geschwindigkeit in Meilen pro Stunde (mph)
    */
   public float getSpeedMph() {
      // Knots divided by 0.868976 nautical miles per statute mile: 19.44 kn gives 22.37 mph.
      return (float) (getSpeedKnFloat() / 0.8689762419006479);
   }

   /**
    * Geschwindigkeit in Meilen pro Stunde (mph)
    */
   public int getSpeedMphInt() {
      return Math.round(getSpeedMph());
   }

   /**
    * Speed in km/h, rounded to 5 digits
    */
   public float getSpeedKmh() {
      return getSpeedKmh(5);
   }

   /**
    * Speed in km/h
    * @param digits -1 == no round
    */
   public float getSpeedKmh(int digits) {
      // km/h is the only stored speed, and every other unit is derived from it. A missing speed
      // reads as 0.0.
      double speedKmh = get(KEY_KMH, 0.0);
      if ( digits >= 0) {
         return (float) FennetroConstants.round(speedKmh, digits);
      }
      return (float) speedKmh;
   }

   /**
    * Speed in km/h
    */
   public int getSpeedKmhInt() {
      return Math.round(getSpeedKmh());
   }

   /**
    * Speed in km/h
    * @param speed
    */
   public void setSpeedKmh(int speed) {
      put(KEY_KMH, speed);
   }

   /**
    * Speed in km/h
    * @param speed
    */
   public void setSpeedKmh(double speed) {
      put(KEY_KMH, speed);
   }

   public void setSpeedKmh(String speedKmh) {
      if (speedKmh == null || speedKmh.length() == 0) {
         remove(KEY_KMH);
         return;
      }
      try {
         setSpeedKmh(Double.parseDouble(speedKmh));
      }
      catch (Throwable ex) {
         ex.printStackTrace();
      }
   }


   public String getSpeedKnots() {
      return "" + getSpeedKnotsFloat();
   }

   public float getSpeedKnotsFloat() {
      // This uses km/h rounded to 5 digits and adds no further rounding. getSpeedKnFloat rounds to
      // 2 digits and returns 0.0 when no speed is stored.
      return (float) (getSpeedKmh() / 1.852);
   }

   public void setSpeedKnots(String val) {
      // The knots text is parsed with 5 as the second argument of toFloat and then multiplied by
      // 1.852 km per nautical mile.
      setSpeedKmh((float)(FennetroConstants.toFloat(val, 5) * 1.852));
   }

   public boolean hasSpeedField() {
      return has(KEY_KMH);
   }
   /**
    * @see #getSpeedKnFloat(int)
    * @return knots
    */
   public float getSpeedKnFloat() {
      return getSpeedKnFloat(2);
   }
   /**
    *
    * @param digits
    * @return knots
    */
   public float getSpeedKnFloat(int digits) {
      if (!hasSpeedField()) {
         return 0.0f;
      }
      float knFloat = (float) (getSpeedKmh() / 1.852);
      return FennetroConstants.round(knFloat, digits);
   }

   /**
    * In knots
    */
   public String getSpeedKnNotNull() {
      // An empty string, rather than "0.0", tells the caller that no speed is stored.
      if (!hasSpeedField()) {
         return "";
      }
      return "" + getSpeedKnotsFloat();
   }


   public void setAltitudeM(double altitudeM) {
      put(KEY_HEIGHT_GEOID_GNSS_CHIP_M, altitudeM);
   }


   public void setAltitudeM(String altitudeM) {
      if (altitudeM == null || altitudeM.length() == 0) {
         remove(KEY_HEIGHT_GEOID_GNSS_CHIP_M);
         return;
      }
      try {
         setAltitudeM(Double.parseDouble(altitudeM));
      }
      catch (Throwable ex) {
         ex.printStackTrace();
      }
   }

   public void setAltitude(float altitude) {
      setAltitudeM("" + altitude);
   }

   public void setAltitude(String altitude, String unit) {
      // Units other than "M" are only logged. The number is still stored as meters.
      if (unit != null && unit.length() > 0 && !unit.equals("M")) {
         log.error("GpsData Missing conversion for altitude " + altitude + " with unit " + unit + " to meter");
      }
      setAltitudeM(altitude);
   }

   public String getAltitudeUnit() {
      return "M"; // always M for meters
   }

   /**
    * Hoehe
    * @return z.B. "166.6866"
    */
   public String getAltitudeM() {
      return get(KEY_HEIGHT_GEOID_GNSS_CHIP_M, "");
   }

   public double getAltitudeMD() {
      return get(KEY_HEIGHT_GEOID_GNSS_CHIP_M, 0.0);
   }

   public boolean hasAltitude() {
      String alt = get(KEY_HEIGHT_GEOID_GNSS_CHIP_M, "");
      return alt != null && alt.length() > 0;
   }

   public boolean hasHeightGeoidPrecise() {
      if (get(KEY_HEIGHT_GEOID_M) != null) {
         return true;
      }
      // This may compute the geoid height and store it as a side effect, so a "has" check can
      // change the map.
      return !Double.isNaN(getHeightGeoidPrecise(Double.NaN));
   }

   /**
    * Geoid height, 0.0 if not available
    */
   public double getHeightGeoidPrecise() {
      return getHeightGeoidPrecise(0.0);
   }

   /**
    * Geoid height, calculated from the ellipsoid height and cached if not yet set
    * @param defaultV returned if not available
    */
   public double getHeightGeoidPrecise(double defaultV) {
      try {
         GpsDataAttribValue hGeoidPrecise = get(KEY_HEIGHT_GEOID_M);
         if (hGeoidPrecise != null) {
            return hGeoidPrecise.asDouble();
         }

         // A geoid height is only derived when an ellipsoid height is stored. Latitude and
         // longitude read as 0.0 if absent, so the lookup then happens at 0/0.
         if (has(KEY_HEIGHT_ELLIPSOID_M)) {
            Coordinate coord = new Coordinate(getLongitudeDecimal(), getLatitudeDecimal(), getHeightEllipsoid());
            getGeoidHeightFile().callGeoidHeight(coord);
            if (coord.hasHeightGeoid()) {
               // The derived value and its calc mode are written into the map. Later calls return
               // it directly, and serialization includes both keys.
               put(KEY_HEIGHT_GEOID_M, coord.getHeightGeoid());
               put("hGeoidCalcMode", coord.getGeoidCalcMode());
               return coord.getHeightGeoid();
            }
         }
      }
      catch (Throwable ex) {
         // Any failure, including loading the geoid file, is only logged at info level, and the
         // caller gets defaultV.
         log.info("Calculation hGeoid failed: "+ex.toString());
      }
      return defaultV;
   }

   /**
    * @return true if KEY_HEIGHT_GEOID_M is already set
    */
   public boolean hasHeightGeoidPreciseCached() {
      String hGeoidPrecise = get(KEY_HEIGHT_GEOID_M, "");
      return hGeoidPrecise != null && hGeoidPrecise.length() > 0;
   }

   /**
    * Ellipsoid height in meter
    * @see #getHeightGeoidPrecise()
    */
   public void setHeightEllipsoid(double altitudeM) {
      put(KEY_HEIGHT_ELLIPSOID_M, altitudeM);
   }

   /**
    * Ellipsoid height in meter
    *
    * @see #getHeightGeoidPrecise()
    * @see #getHeightEllipsoid(double)
    * @return z.B. 113.0717
    */
   public double getHeightEllipsoid() {
      return get(KEY_HEIGHT_ELLIPSOID_M, 0.0);
   }

   public String getHeightEllipsoidUnit() {
      return "M"; // always M for meters
   }

   public boolean hasHeightEllipsoid() {
      String haae = get(KEY_HEIGHT_ELLIPSOID_M, null);
      return haae != null && haae.length() > 0;
   }


   /**
    * Ellipsoid height
    * @param adjustMeter added if both values are not 0
    * @return 0.0 if not set
    */
   public double getHeightEllipsoid(double adjustMeter) {
      if (!hasHeightEllipsoid()) {
         return 0.0;
      }
      double alt = getHeightEllipsoid();
      // A stored height of exactly 0.0 is treated as unset and is not adjusted. 0.0 with 1.5 stays
      // 0.0, while 100.0 with 1.5 gives 101.5.
      if (alt != 0.0 && adjustMeter != 0.0) {
         alt += adjustMeter;
      }
      return alt;
   }

   public String getLocDeviceId() {
      return get("deviceId", "");
   }

   /**
    * @return the bluetooth device name
    */
   public String getBleName() {
      return get("deviceId", ""); // same
   }

   public boolean isQualityRoyalFix() {
      return getBleName().startsWith("wt-r");
   }

   /**
    * @see #hasWarningField()
    */
   public boolean isValidNumSat() {
      // A valid count here needs 4 or more satellites, while setNumSatellitesUpdateValid already
      // accepts 3. A missing count reads as -1.
      return get(KEY_NUMSATELLITES, -1) > 3;
   }

   /**
    *
    * @param numSatellites if negative the value is removed
    */
   public void setNumSatellites(int numSatellites) {
      if (numSatellites < 0) {
         remove(KEY_NUMSATELLITES);
         return;
      }
      put(KEY_NUMSATELLITES, numSatellites);
   }

   public boolean hasNumSatellites() {
      return has(KEY_NUMSATELLITES);
   }

   /**
    *
    * @return -1 if not known
    */
   public int getNumSatellites() {
      return get(KEY_NUMSATELLITES, -1);
   }

   public int getLocSamples() {
      return get(KEY_LOCATION_SAMPLES, 1);
   }

   public void setGpsTimestamp(long timestamp) {
      setGpsTimestamp(IsoDateParser.getUTCTimestampT(timestamp));
   }
   public void setGpsTimestamp(String gpsTimestampIso) {
      put("gts", gpsTimestampIso);
   }


   /**
    * Moves the position by the given offset in direction of the magnetic course.
    * An offset of 0.0 restores the original position.
    *
    * @param offsetMeter
    * @return false if no offset is applied (if no magnetic course is set)
    */
   public boolean applyPositionOffset(double offsetMeter) {
      // An offset of 0.0 restores the saved original only if both original keys exist. It still
      // returns true when there was nothing to restore.
      if (offsetMeter == 0.0) {
         remove("positionOffsetM");
         if (has(KEY_ORIGINAL_LAT) && has(KEY_ORIGINAL_LON)) {
            put(KEY_LAT, get(KEY_ORIGINAL_LAT));
            put(KEY_LON, get(KEY_ORIGINAL_LON));
            remove(KEY_ORIGINAL_LON);
            remove(KEY_ORIGINAL_LAT);
         }
         return true;
      }
      // Without a magnetic course there is no direction, so the position is left untouched and
      // false is returned.
      if (!has(KEY_COURSE_MAGNETIC)) {
         return false;
      }
      put("positionOffsetM", offsetMeter);
      double lat_ = getLatitudeDecimal();
      double lon_ = getLongitudeDecimal();
      // Each call overwrites the saved original with the current position. Two non-zero calls in a
      // row therefore move the position twice, and a later 0.0 returns only to the position before
      // the second call.
      put(KEY_ORIGINAL_LAT, lat_);
      put(KEY_ORIGINAL_LON, lon_);
      {
         // getOffsetCoordinate takes kilometres, hence the division: 250 m becomes 0.25. The
         // direction is the magnetic course in degrees, or 0.0 if it cannot be read.
         Coordinate coord = Coordinate.getOffsetCoordinate(lon_, lat_, offsetMeter/1000.0, get(KEY_COURSE_MAGNETIC, 0.0));
         lat_ = coord.getLat();
         lon_ = coord.getLng();
         // The one-argument setters store the shifted position without the 10-digit rounding of
         // setLat/setLon.
         setLatitudeDecimal(lat_);
         setLongitudeDecimal(lon_);
      }
      return true;
   }

   /**
    * UTC time stamp for when the GPS location was fixed
    */
   public String getGpsTimestamp() {
      return get("gts", "");
   }

   /**
    * Output optimized for single JSON file
    */
   @Override
   public void writeValue(JsonGenerator gen, GpsDataSerializationOptions opt) throws IOException {
      synchronized (valueMapMutex) {
         Map<String, GpsDataAttribValue> valueMap = this.valueMap;
         gen.writeStartObject();

         // old versions expect formatted strings
         if (opt != null && opt.isBeforeJson2023()) {
            // Callers before the 2023 JSON format expect strings. Trivial values that have a
            // formatter are written as their CSV text, and all other values pass through
            // unchanged. The live map is not modified, because a sorted copy is built.
            valueMap = new TreeMap<String, GpsDataAttribValue>();
            for (Entry<String, GpsDataAttribValue> entry : this.valueMap.entrySet()) {
               String key = entry.getKey();
               GpsDataAttribValue value = entry.getValue();
               if (value instanceof GpsDataTrivialValue && GnssInfoKeys.FORMATTERS.containsKey(entry.getKey())) {
                  valueMap.put(key, new GpsDataTrivialValue(value.toCsvValue()));
               }
               else {
                  valueMap.put(key, value);
               }
            }
         }

         GpsDataAttribFactory.getInstance().writeMap(gen, valueMap, opt, FORMATTERS);
         gen.writeEndObject();
      }
   }

   public String toCsvValue(boolean outputFennetroPrefix) {
      return toJsonStr(new GpsDataSerializationOptions(0, true, false, false, false, outputFennetroPrefix));
   }

   /**
    * @see #toCsvValue(boolean)
    */
   public String toCsvValue() {
      return toCsvValue(false);
   }

   public boolean equals(Object obj) {
      if (!(obj instanceof GnssInfo)) {
         return false;
      }
      // All entries are compared, including objectType and cached derived values such as the geoid
      // height.
      return this.valueMap.equals(((GnssInfo)obj).valueMap);
   }

   public boolean equalsRelaxed(Object obj) {
      if (!(obj instanceof GnssInfo)) {
         return false;
      }
      return GpsDataAttribValue.equalsRelaxed(valueMap, ((GnssInfo)obj).valueMap);
   }

   public String toStringGoogleGeoid() {
      return getLatitudeDecimal() + "," + getLongitudeDecimal() + "," + getHeightGeoidPrecise();
   }

   public String toString() {
      return toCsvValue();
   }


   public GpsDataAttribValue clone() {
      return new GnssInfo(this);
   }

   public String getFennetroType() {
      return getObjectType();
   }

   public String getObjectType() {
      return GnssInfo.class.getSimpleName();
   }

   public static String getObjectTypeName() {
      return GnssInfo.class.getSimpleName();
   }

   public void fromMap(Map<String, ? extends Object> map) {
      // The map is cleared first, so keys missing from the input are lost. Every value is turned
      // into a string and typed again per key by the factory. A null value is passed on as a null
      // string.
      clear();
      for (Entry<String, ? extends Object> pair : map.entrySet()) {
         String val = (pair.getValue() == null) ? null : pair.getValue().toString();
         put(pair.getKey(), val);
      }
      // objectType is set after the loop, so it overrides any objectType or fennetroType from the
      // input.
      put("objectType", getFennetroType());
      remove("fennetroType");
   }

   /**
    *
    * @param csvOrJson
    * @return the parsed GnssInfo or null
    */
   public static GnssInfo parse(String csvOrJson) {
      return GnssInfo.parse(csvOrJson, true);
   }

   /**
    *
    * @param csvOrJson
    * @param withNewlineForUtf8 if true "&NL;" is replaced by a newline in CSV input
    * @return the parsed GnssInfo or null
    */
   public static GnssInfo parse(String csvOrJson, boolean withNewlineForUtf8) {
      String geolocationData = FennetroConstants.trimFront(csvOrJson);
      if (geolocationData.length() == 0) {
         return null;
      }
      if (FennetroConstants.isJson(geolocationData)) {
         return GnssInfo.parseJson(geolocationData);
      }
      else if (geolocationData.startsWith("$")) {
         // The "&NL;" escape is turned back into newlines only for the CSV form. JSON input is
         // passed on as is.
         String msg = (withNewlineForUtf8) ? org.zenviVex.util.ReplaceVariable.replaceAll(geolocationData, "&NL;", "\n") : geolocationData;
         return GnssInfo.parseCsv(msg);
      }
      // Input that is neither JSON nor starts with '$' is logged and yields null. Malformed JSON,
      // in contrast, throws an IllegalArgumentException from parseJson.
      log.warn("Ignoring csv location not starting with $: " + geolocationData);
      return null;
   }

   private static GnssInfo parseCsv(String csv) {
      return parseCsv(csv, ';', ':');
   }

   private static GnssInfo parseCsv(String csv, char sep, char kvSep) {
      return parseCsv(null, csv, sep, kvSep);
   }

   /**
    * @param gnssInfo if null a new instance is created
    * @param csv
    * @param fieldSep
    * @param keyValueSep
    * @return the filled gnssInfo
    */
   private static GnssInfo parseCsv(GnssInfo gnssInfo, String csv, char fieldSep, char keyValueSep) {
      // Input of length 0 or 1, such as just "$", returns the gnssInfo argument unchanged. For
      // parse() that argument is null, so the result is null.
      if (csv == null || csv.length() <= 1) {
         return gnssInfo;
      }
      // Fields are split on ';', key and value on ':', with '"' as the quote character.
      Map<String, String> map = StringPairTokenizer.CSVToMap(csv, fieldSep, '"', keyValueSep);
      if (gnssInfo == null) {
         gnssInfo = new GnssInfo();
      }
      gnssInfo.fromMap(map);
      return gnssInfo;
   }

   private static GnssInfo parseJson(String json) {
      if (json == null || json.length() == 0) {
         return null;
      }
      try {
         ObjectMapper mapper = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER;
         Map<String, Object> map = mapper.readValue(json, Map.class);
         GnssInfo gnssInfo = new GnssInfo();
         for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Entry<String, Object> entry = (Entry<String, Object>)iter.next();
            String key = entry.getKey();
            Object val = entry.getValue();
            // Each JSON value is typed through the factory by its key, so numbers stay numbers
            // where the factory decides so.
            GpsDataAttribValue value = GpsDataAttribFactory.getInstance().toValue(key, val);
            gnssInfo.put(key, value);
         }
         return gnssInfo;
      }
      catch (Throwable ex) {
         throw new IllegalArgumentException("Wrong JSON GnssInfo data is not valid: " + json + ": " + ex.toString());
      }
   }


   private synchronized GeoidHeightFile getGeoidHeightFile() {
      if (geoidHeightFile == null) {
         // Loaded once from resources on first use and then shared by every instance through the
         // static field.
         geoidHeightFile = GeoidHeightFile.createFromResources();
      }
      return geoidHeightFile;
   }

   public String toJson() {
      ObjectMapper mapper = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER;
      try {
         Map <String, Object> map = getInfoMapWithObjects();
         String jsonStr = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
         return jsonStr;
      }
      catch (IOException ex) {
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Backwards compatibility: moves the value of oldKey to newKey if newKey is not yet set
    */
   public void renameObjectTypeKey(String oldKey, String newKey) {
      GpsDataAttribValue oldObj = get(oldKey);
      GpsDataAttribValue newObj = get(newKey);
      // The value is moved only when the new key is absent and the old one is present. Otherwise
      // both keys stay as they are.
      if (newObj == null && oldObj != null) {
         put(newKey, oldObj);
         remove(oldKey);
      }
   }

   public boolean hasHacc() {
      return has(KEY_HORIZONTAL_ACCURACY_M);
   }

   /**
    * Horizontal accuracy in meter
    */
   public float getHaccM() {
      return (float) get(KEY_HORIZONTAL_ACCURACY_M, 0.0);
   }

   /**
    * Return for example: 54cm
    *
    * @return "" if no Hacc attribute is set
    */
   public String getHaccNice(Locale optLocaleOutput) {
      if (!hasHacc()) {
         return "";
      }
      if (optLocaleOutput == null) {
         optLocaleOutput = Locale.getDefault();
      }
      // Below 0.02 m the value is shown in cm with one decimal, so 0.015 gives "1.5cm". Below 1 m
      // it is shown in whole cm, so 0.54 gives "54cm". Above that it is shown in m with one
      // decimal, so 1.234 gives "1.2m". The locale decides the decimal separator.
      if (getHaccM() < 0.02) {
         return "" + String.format(optLocaleOutput, "%.1f", getHaccM() * 100) + "cm";
      }
      else if (getHaccM() < 1.0) {
         return "" + (Math.round(getHaccM() * 100)) + "cm";
      }
      return "" + String.format(optLocaleOutput, "%.1f", getHaccM()) + "m";
   }

   public boolean hasVacc() {
      return has(KEY_VERTICAL_ACCURACY_M);
   }

   /**
    * Vertical accuracy in meter
    */
   public float getVaccM() {
      return get(KEY_VERTICAL_ACCURACY_M, 0.0f);
   }

   /**
    * Return for example: 54cm
    *
    * @param optLocaleOutput
    * @return "" if no Vacc attribute is set
    */
   public String getVaccNice(Locale optLocaleOutput) {
      if (!hasVacc()) {
         return "";
      }
      if (optLocaleOutput == null) {
         optLocaleOutput = Locale.getDefault();
      }
      // The thresholds and formats are the same as for HACC.
      if (getVaccM() < 0.02) {
         return "" + String.format(optLocaleOutput, "%.1f", getVaccM() * 100) + "cm";
      }
      else if (getVaccM() < 1.0) {
         return "" + (Math.round(getVaccM() * 100)) + "cm";
      }
      return "" + String.format(optLocaleOutput, "%.1f", getVaccM()) + "m";
   }

   public boolean hasHdop() {
      return has(KEY_HDOP);
   }

   /**
    * @param optLocaleOutput if null the default locale is used
    * @return HDOP with two digits
    */
   public String getHdopNice(Locale optLocaleOutput) {
      return String.format((optLocaleOutput == null) ? Locale.getDefault() : optLocaleOutput, "%.2f", getHdop());
   }

   /**
    * HDOP is the Horizontal Dilution of Precision
    *
    * @return HDOP as float, 0 if not set
    */
   public float getHdop() {
      return get(KEY_HDOP, 0.0f);
   }

   /**
    *
    * @param quality as integer (NMEA Value) or text
    */
   public void setQuality(String quality) {
      if (quality == null || quality.length() == 0) {
         remove("q");
         return;
      }
      put("q", quality);
   }

   public void setQuality(FixQuality quality) {
      if (quality == null) {
         remove("q");
         return;
      }
      put("q", quality.getNumber());
   }

   /**
    *
    * @return quality name with HACC, VACC and HDOP
    */
   public String getQualityReadable() {
      return getQualityReadable(true, true, true, null);
   }

   /**
    *
    * @return quality name and the requested accuracy values
    */
   public String getQualityReadable(boolean inclName, boolean inclAccuracy, boolean inclHdop, Locale optLocaleToHavePointNotKomma) {
      FixQuality mode = getQuality();
      StringBuilder ret = new StringBuilder(24);
      if (inclName && mode != FixQuality.INVALID) {
         ret.append(mode.toString());
      }
      if (inclAccuracy && hasHacc()) {
         if (ret.length() > 0) {
            ret.append(" ");
         }
         ret.append("HACC=").append(getHaccNice(optLocaleToHavePointNotKomma));
      }
      if (inclAccuracy && hasVacc()) {
         if (ret.length() > 0) {
            ret.append(" ");
         }
         ret.append("VACC=").append(getVaccNice(optLocaleToHavePointNotKomma));
      }
      if (inclHdop && hasHdop()) {
         if (ret.length() > 0) {
            ret.append(" ");
         }
         ret.append("HDOP=").append(getHdopNice(optLocaleToHavePointNotKomma));
      }
      return ret.toString();
   }

   public FixQuality getQuality() {
      FixQuality fix = FixQuality.parse(getQualityStr());
      // A plain GPS or DGPS fix from a device whose id starts with "wt-r" is reported as
      // DGPS_ROYALFIX.
      if ((fix == FixQuality.GPS || fix == FixQuality.DGPS) && isQualityRoyalFix()) {
         return FixQuality.DGPS_ROYALFIX;
      }
      return fix;
   }

   public char getQualityChar() {
      // The character is the ordinal of FixQuality plus '0'. It depends on the declaration order
      // of the enum and is a single digit only while the ordinal is below 10.
      return (char) (byte) (getQuality().ordinal() + '0');
   }

   public boolean hasQuality() {
      return has("q");
   }

   public boolean isQualityFloatRtk() {
      // A mode indicator of 'F' decides float RTK even when the quality key says otherwise. The
      // key is consulted only when the indicator does not match.
      boolean isFloat = ('F' == getModeIndicatorChar()) ;
      if (isFloat) {
         return isFloat;
      }
      return getQuality() == FixQuality.FLOAT_RTK;
   }

   public boolean isQualityFixedRtk() {
      // A mode indicator of 'R' decides fixed RTK before the quality key is looked at.
      boolean isFixed = ('R' == getModeIndicatorChar()) ;
      if (isFixed) {
         return isFixed;
      }
      return getQuality() == FixQuality.FIXED_RTK;
   }
   
   public boolean isQualityRtk() {
      return isQualityFloatRtk() || isQualityFixedRtk();
   }

   /**
    * Sorted ascending, the higher value means better quality
    *
    * @return 0 (invalid) to 6 (fixed RTK)
    */
   public int getQualityAscending() {
      // The ranking runs from 0 (invalid) to 6 (fixed RTK). A royal-fix device lifts GPS and DGPS
      // from 3 to 4, the same rank as DGPS_ROYALFIX.
      FixQuality q = getQuality();
      switch (q) {
      case CELLID:
      case MAN:
      case IMPORT:
         return 1;
      case ESTDR:
         return 2;
      case GPS:
      case DGPS:
         if (isQualityRoyalFix()) {
            return 4;
         }
         return 3;
      case DGPS_ROYALFIX:
         return 4;
      case FLOAT_RTK:
         return 5;
      case FIXED_RTK:
         return 6;
      case INVALID:
         return 0;
      }
      return 0; // INVALID
   }

   public String getQualityStr() {
      return get("q", "");
   }

   /**
    * Hoehe
    *
    * @return 166.687
    */
   public float getAltitudeMFloat() {
      if (!hasAltitude()) {
         return 0.0f;
      }
      try {
         return Float.parseFloat(getAltitudeM());
      }
      catch (Throwable ex) {
         ex.printStackTrace();
         return 0.0f;
      }
   }

   /**
    * Stores the ellipsoid height converted to meter.
    *
    * @param height
    * @param heightUnit mm, cm, dm, anything else is taken as meter
    */
   public void setHeightEllipsoid(String height, String heightUnit) {
      double multCorrGeoidHeightParam = 1.0;
      // The unit is compared without regard to case, and any unit other than mm, cm or dm counts
      // as meters. "1234" with "mm" gives 1.234 m.
      if (heightUnit.equalsIgnoreCase("mm"))
         multCorrGeoidHeightParam = 0.001;
      else if (heightUnit.equalsIgnoreCase("cm"))
         multCorrGeoidHeightParam = 0.01;
      else if (heightUnit.equalsIgnoreCase("dm"))
         multCorrGeoidHeightParam = 0.1;
      double height_ = FennetroConstants.toDouble(height, 0.0);
      setHeightEllipsoid(height_ * multCorrGeoidHeightParam);
   }

   /**
    * Stores the undulation converted to meter and updates the ellipsoid height.
    *
    * @param undulation eg 50.54
    * @param undulationUnit mm, cm, dm, anything else is taken as meter
    */
   public void setHeightGeoidUndulation(String undulation, String undulationUnit) {
      double multV = 1.0;
      if (undulationUnit.equalsIgnoreCase("mm"))
         multV = 0.001;
      else if (undulationUnit.equalsIgnoreCase("cm"))
         multV = 0.01;
      else if (undulationUnit.equalsIgnoreCase("dm"))
         multV = 0.1;
      double undulation_ = FennetroConstants.toDouble(undulation, 0.0);

      setHeightGeoidUndulation(undulation_ * multV, true);
   }

   /**
    * @param undulation in meter
    * @param updateEllipsoid if true the ellipsoid height is set to altitude plus undulation
    */
   public void setHeightGeoidUndulation(double undulation, boolean updateEllipsoid) {
      put(KEY_HEIGHT_GEOID_UNDULATION_M, undulation);
      if (updateEllipsoid) {
         // The ellipsoid height is the chip altitude plus the undulation: 166.69 + 50.54 gives
         // 217.23. A missing altitude reads as 0.0, and then the undulation alone is stored.
         double hAbsM = getAltitudeMFloat();
         setHeightEllipsoid(hAbsM + undulation);
      }
   }
   public double getHeightGeoidUndulationM() {
      return get(KEY_HEIGHT_GEOID_UNDULATION_M, 0.0);
   }

   public Coordinate getCoordinate() {
      Coordinate coord = new Coordinate(getLongitudeDecimal(), getLatitudeDecimal(), getHeightEllipsoid());
      // Only a geoid height that is already stored is used here, and nothing is computed.
      // Otherwise the chip altitude stands in, with calc mode "GNSS".
      if (hasHeightGeoidPreciseCached()) {
         coord.setHeightGeoid(getHeightGeoidPrecise());
         coord.setGeoidCalcMode(getHeightGeoidCalcMode());
      }
      else {
         coord.setHeightGeoid(getAltitudeMFloat());
         coord.setGeoidCalcMode("GNSS");
      }
      return coord;
   }

   /**
    * @param adjustMeter added if both values are not 0
    * @return Meter
    */
   public float getHeightM(double adjustMeter) {
      float alt = getHeightM();
      // The same zero rule applies: a chip altitude of 0.0 is returned without the adjustment.
      if (alt != 0.0 && adjustMeter != 0.0) {
         alt += adjustMeter;
      }
      return alt;
   }

   /**
    * Altitude as delivered by the GNSS chip
    * @return eg 140.1824
    */
   public float getHeightM() {
      float alt = (float) get(KEY_HEIGHT_GEOID_GNSS_CHIP_M, 0.0);
      return alt;
   }

   /**
    * @return never null
    */
   public Coordinate getUtm() {
      int epsg = 0;
      try {
         double lat = getLatitudeDecimal();
         double lon = getLongitudeDecimal();
         // The UTM EPSG code is chosen from the position itself. The input is read as EPSG:4326
         // with longitude first.
         epsg = CoordTransformation.determineBestUtmEPSG(lon, lat);
         CoordTransformation t = new CoordTransformation();
         return t.transform(lon, lat, getHeightM(), "EPSG:4326", "EPSG:" + epsg);
      }
      catch (Throwable ex) {
         log.warn("Failed to transform " + getLatitudeDecimal() + "/" + getLongitudeDecimal()
                   + " to EPSG:" + epsg + ", probably determineBestUtmEPSG() is buggy: "+ex.toString());
         // The fallback coordinate is marked invalid so that the method never returns null.
         Coordinate coord = new Coordinate(-9.9999999E07, -9.9999999E07, -9.9999999E07);
         coord.setValid(false);
         return coord;
      }
   }

   /**
    * @return the coordinate with geoid height calculated from the geoid file
    */
   public Coordinate getHeightGeoidPreciseCoordinates() {
      Coordinate coord = getCoordinate();
      // Loads the geoid file on every call rather than using the shared instance from
      // getGeoidHeightFile.
      GeoidHeightFile gh = GeoidHeightFile.createFromResources();
      Coordinate coordOffline = gh.callGeoidHeight(coord);
      return coordOffline;
   }

   /**
    * With offset of surveyGearM included
    * @return 0.0 if no geoid height is available
    */
   public double getHeightGeoidPreciseIncludingSurveyGear(float surveyGearCorrectionM) {
      double hGeoid = getHeightGeoidPrecise();
      float correctionM = -1.0f * surveyGearCorrectionM;
      // A geoid height of 0.0 is treated as unavailable and returned without the correction.
      // Otherwise the gear correction is subtracted: 400.0 with 1.8 gives 398.2.
      if (hGeoid == 0.) {
         return hGeoid;
      }
      return hGeoid + correctionM;
   }

   /**
    * With the stored survey gear correction subtracted
    * @see #getHeightGeoidPreciseIncludingSurveyGear(float)
    */
   public double getHeightGeoidPreciseIncludingSurveyGear() {
      double hGeoid = getHeightGeoidPrecise();
      float surveyGearCorrectionM = getSurveyGearCorrectionHeightM(0.f);
      float correctionM = -1.0f * surveyGearCorrectionM;
      if (hGeoid == 0.0 || correctionM == 0.0) {
         return hGeoid;
      }
      return hGeoid + correctionM;
   }

   /**
    * @param hGeoid
    * @param calcMode is not stored if null
    */
   public void setHeightGeoidPrecise(double hGeoid, String calcMode) {
      put(KEY_HEIGHT_GEOID_M, hGeoid);
      // A null calcMode keeps whatever calc mode was stored before.
      if (calcMode != null) {
         put("hGeoidCalcMode", calcMode);
      }
   }

   /**
    *
    * @param hGeoid
    * @param calcMode
    * @param surveyGearCorrectionM
    */
   public void setHeightGeoidPrecise(double hGeoid, String calcMode, float surveyGearCorrectionM) {
      put(KEY_HEIGHT_GEOID_M, hGeoid);
      put("hGeoidCalcMode", calcMode);
      put(KEY_SurveyGearCorrectionHeightM, surveyGearCorrectionM);
   }

   public float getSurveyGearCorrectionHeightM(float defaultV) {
      return (float) get(KEY_SurveyGearCorrectionHeightM, (double)defaultV);
   }

   /**
    *
    * @param surveyGearCorrectionM
    */
   public void setSurveyGearCorrectionHeightM(float surveyGearCorrectionM) {
      put(KEY_SurveyGearCorrectionHeightM, surveyGearCorrectionM);
   }

   /**
    * @return true if a correction other than 0 is set
    */
   public boolean hasSurveyGearCorrectionHeightM() {
      // Corrections within 0.001 of zero count as no correction.
      return !FennetroConstants.equals(get(KEY_SurveyGearCorrectionHeightM, 0.0f), 0.0, 0.001);
   }

   /**
    * @return default value if not yet set: GNSS
    */
   public String getHeightGeoidCalcMode() {
      return get("hGeoidCalcMode", "GNSS");
   }

   /**
    * Haversine distance between this and the other location
    *
    * @param other
    * @return distance in km, 0.0 if one location is invalid or not set
    */
   public double getDistance(GnssInfo other) {
      if (other == null)
         return 0.0;
      if (!this.isValid() || !other.isValid())
         return 0.0;

      // A position within 1e-7 degrees of 0/0 is treated as unset and gives 0.0. The result is in
      // kilometres, despite the variable name.
      double lat_ = getLatitudeDecimal();
      double lon_ = getLongitudeDecimal();
      if (lat_ < 1.0e-7 && lat_ > -1.0e-7 && lon_ < 1.0e-7 && lon_ > -1.0e-7)
         return 0.0;
      double lat = other.getLatitudeDecimal();
      double lon = other.getLongitudeDecimal();
      if (lat < 1.0e-7 && lat > -1.0e-7 && lon < 1.0e-7 && lon > -1.0e-7)
         return 0.0;
      double dM = GnssHelper.getDistanceKmHaversine(lat_, lon_, lat, lon);
      return dM;
   }

   public void setGnssDeviceRole(GnssDeviceRole role) {
      put(KEY_GnssDeviceRole, role.toString());
   }

   /**
    * @return never null
    */
   public String getGnssDeviceRoleStr() {
      GpsDataAttribValue role = get(KEY_GnssDeviceRole);
      if (role == null) {
         return GnssDeviceRole.loc.toString();
      }
      return role.asString(GnssDeviceRole.loc.toString());
   }

   /**
    * @return never null
    */
   public GnssDeviceRole getGnssDeviceRole(GnssDeviceRole defaultRole) {
      return GnssDeviceRole.lookup(getGnssDeviceRoleStr(), defaultRole);
   }

   public String poiReplaceVariabe(String text, String variableName, PoiReplaceVariable2 replacer) {
      return poiReplaceVariabe(text, variableName, replacer, null, null);
   }

   /**
    * @param variableName not prefixed with ${ suffixed with }
    */
   public String poiReplaceVariabe(String text, String variableName, PoiReplaceVariable2 replacer, GpsData gd, PoiConfig config) {
      // Null text means the default template. The exact default template is answered directly with
      // decimal latitude and longitude, for example "47.1 / 8.5".
      text = (text == null) ? TEMPLATE_DEFAULT : text.trim();
      if (text.equals(TEMPLATE_DEFAULT)) {
         return getLatitudeDecimal() + " / " +  getLongitudeDecimal(); // decimal
      }
      final PoiReplaceOptions options = new PoiReplaceOptions();
      // The first pass keeps the braces of unknown names so that the second pass can still resolve
      // them.
      options.setOnNotFoundKeepBraces(true);
      final ReplaceVariable converter = new ReplaceVariable();
      converter.setAllowRecursive(true);
      String replaced = converter.replace(text, new I_ReplaceVariable() {
         @Override
         public String get(String varName) {
            if (varName == null) return null;
            // Names with '=' or '.' are not looked up in this map and are left for the replacer.
            if (varName.contains("=") || varName.contains(".")) return null;
            return GnssInfo.this.get(varName, null);
         }
      });
      // When no token remains after the first pass, the replacer is not needed.
      if (!converter.hasReplacementToken(replaced)) {
         return replaced;
      }
      if (replacer == null) {
         // The second pass is told not to keep braces for names it cannot resolve.
         options.setOnNotFoundKeepBraces(false);
         options.setAllowRecursive(true);
         if (gd == null) {
            // A minimal GpsData with a fixed timestamp holds this info under variableName, so
            // tokens that use that name can resolve against it.
            gd = new GpsData("$FENNETRO,ts=2022-06-28T12:00:00Z");
            gd.putGnssInfo(variableName, this);
         }
         replacer = new PoiReplaceVariable2(config, gd, options);
      }
      return replacer.replace(replaced);
   }

   public boolean hasRtcmElapsedS() {
      return has(KEY_RTCM_ELAPSED_S);
   }

   public int getRtcmElapsedS() {
      // -1 means the elapsed time is not known.
      return get(KEY_RTCM_ELAPSED_S, -1);
   }

   public void setRtcmElapsedS(int val) {
      put(KEY_RTCM_ELAPSED_S, val);
   }


}
