/*
 * Builds the display configs (type, label, path, row order, default) for POI attributes shown in
 * UI tables and CSV exports. The instance methods resolve an attribute id or path against a fixed
 * set of known ids, translating each label through the locale and translations set in the
 * constructor. For ids outside that set they fall back to a plain string config.
 * getPoiConfigStatistic chains many such lookups with a running row counter to assemble the
 * default statistic table, adding columns that depend on account settings. The static helpers
 * build typed configs directly, and createFakePoi builds a GpsData whose config is inferred from a
 * plain map.
 */
package net.fennetro.genui;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataKeys;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.account.IoAliasNames;

import org.zenviVex.util.ReplaceVariable;

/**
 * Factory to build well known part configs needed in UI<br>
 */
public class PoiAttribConfigFactory {

   /**
    * Suggest publish in different groups of containerId
    */
   public static final transient String CONTAINERID_STATISTIC_DEFAULT = "statisticDefault";
   /**
    * Equals the id getPoiConfigStatistic produces when its poiConfigId is shorter than four
    * characters: "global" + "/statisticDefault".
    */
   public static final transient String POIUNIQUEID_STATISTIC_DEFAULT = "global/statisticDefault";

   /**
    * Every label lookup in the seven-argument getPoiAttribConfig passes this locale, not one
    * supplied by the caller.
    */
   private Locale locale;
   private TimeZone timezone;
   /**
    * Never null after construction, because the constructor substitutes a new Translations;
    * getTranslation still checks for null.
    */
   private Translations translations;

   /**
    * Uses the default locale, the default time zone and new translations.<br>
    */
   public PoiAttribConfigFactory() {
      // All three nulls are replaced by the defaults in the three-argument constructor.
      this(null, null, null);
   }
   public PoiAttribConfigFactory(Translations translations, Locale locale, TimeZone timezone) {
      this.locale = locale != null ? locale : Locale.getDefault();
      this.timezone = timezone != null ? timezone : TimeZone.getDefault();
      this.translations = translations != null ? translations : new Translations();
   }

   /**
    * @param id the path id, the attribute id is guessed from it
    * @return NULL never, but you should normalize the id
    */
   public PoiAttribConfig getPoiAttribConfig(String poiUniqueId, PathId id) {
      // attribId is null here, so the seven-argument method derives it from the path. A null id
      // therefore throws instead of returning null, since nullIfMissing is false.
      return getPoiAttribConfig(poiUniqueId, id, null, null, false, 0, false);
   }

   /**
    * @param attribId Format "speed" or "POI/networking/ts"
    * @return NULL never, but you should normalize the id
    */
   public PoiAttribConfig getPoiAttribConfig(String poiUniqueId, String attribId) {
      // Treated as not well known, with row 0. Known ids still override both values in their own
      // branches.
      return getPoiAttribConfig(poiUniqueId, attribId, false, 0);
   }

   /**
    * @param attribId Format "speed" or "POI/networking/ts"
    * @return NULL never, but you should normalize the id
    */
   public PoiAttribConfig getPoiAttribConfig(String poiUniqueId, String attribId, boolean wellknown, int row) {
      // The attribute id doubles as the fallback label, so an unknown id "speed" is labelled
      // "speed" unless a translation exists.
      return getPoiAttribConfig(poiUniqueId, attribId, attribId, wellknown, row);
   }

   /**
    * Supplytype double<br>
    */
   public static PoiAttribConfig createPoiAttribConfigDouble(String id, double min, double max, int maximumFractionDigits, double defaultValueNative) {
      // The id string goes to setIdOrPathId unchanged, so one string form covers both a plain id
      // such as "speed" and a path such as "POI/networking/ts".
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      pac.setMin(min);
      pac.setMax(max);
      // The number of fraction digits controls how many decimals the UI shows; min and max bound
      // the value.
      pac.setMaximumFractionDigits(maximumFractionDigits);
      pac.setType("double");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Type double<br>
    */
   public static PoiAttribConfig createPoiAttribConfigDouble(PathId id, double min, double max, int maximumFractionDigits, double defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      // The short id comes from the path via getLastStr, while the full path is kept separately as
      // the GpsData path.
      pac.setId(id.getLastStr());
      pac.setGpsDataPathId(id);
      pac.setMin(min);
      pac.setMax(max);
      pac.setMaximumFractionDigits(maximumFractionDigits);
      pac.setType("double");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Supplytype float<br>
    */
   public static PoiAttribConfig createPoiAttribConfigFloat(String id, float min, float max, int maximumFractionDigits, float defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      pac.setMin(min);
      pac.setMax(max);
      pac.setMaximumFractionDigits(maximumFractionDigits);
      pac.setType("float");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Type int<br>
    */
   public static PoiAttribConfig createPoiAttribConfigInt(String id, int min, int max, int defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      pac.setMin(min);
      pac.setMax(max);
      // The int and long variants set no fraction digits, unlike the double and float variants.
      pac.setType("int");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Type long<br>
    */
   public static PoiAttribConfig createPoiAttribConfigLong(String id, long min, long max, long defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      pac.setMin(min);
      pac.setMax(max);
      pac.setType("long");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Supplytype bool<br>
    */
   public static PoiAttribConfig createPoiAttribConfigBool(String id, Boolean defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      pac.setType("bool");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Type GeocodingInfo<br>
    */
   public static PoiAttribConfig createPoiAttribConfigReverseGeocoding(String id, String layerKeyDot) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      pac.setType("GeocodingInfo");
      // This config carries no default value; only the layer key given by the caller is stored
      // with it.
      pac.setLayerKey(layerKeyDot);
      return pac;
   }

   /**
    * Type string<br>
    */
   public static PoiAttribConfig createPoiAttribConfigString(String id, int maxLen, String defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setIdOrPathId(id);
      // A string config is the only factory type that limits length, through maxLen.
      pac.setMaxLen(maxLen);
      pac.setType(PropertyPair.STRING);
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * Type Object of GnssInfo<br>
    */
   public static PoiAttribConfig createPoiAttribConfigGnssInfo(PathId pid, String id) {
      PoiAttribConfig pac = new PoiAttribConfig();
      // Here the id and path are passed separately, so the id does not have to match the last path
      // element.
      pac.setId(id);
      pac.setGpsDataPathId(pid);
      pac.setType("GnssInfo");
      return pac;
   }

   /**
    * Type Object of Timestamp<br>
    */
   public static PoiAttribConfig createPoiAttribConfigTimestamp(PathId pid, String id, String defaultValueNative) {
      PoiAttribConfig pac = new PoiAttribConfig();
      pac.setId(id);
      pac.setGpsDataPathId(pid);
      pac.setType("datetime");
      pac.setDefaultValueNative(defaultValueNative);
      return pac;
   }

   /**
    * @param attribId Format "speed" or "POI/networking/ts" as pathId
    * @param translationDe Maybe null if unknown
    * @return NULL never, but you should normalize the id
    */
   public PoiAttribConfig getPoiAttribConfig(String poiUniqueId, String attribId, String translationDe, boolean wellknown, int row) {
      // A null pathId sends the call into the legacy branch, which builds the path from attribId
      // and the wellknown flag.
      return getPoiAttribConfig(poiUniqueId, null, attribId, translationDe, wellknown, row, false);
   }

   /**
    * @param attribId only attribId not UI text, like "alarm" or "lat", format can be "speed" or "POI/networking/ts", or null if pathId!=null
    * @param nullIfMissing false -> return PoiAttribConfig on error, true -> return null if missing or unknown
    * @return the config, or null if nullIfMissing is set and the attribute is missing or unknown
    */
   public PoiAttribConfig getPoiAttribConfig(String poiUniqueId, PathId pathId, String attribId, String translationDe, boolean wellknown, int row, boolean nullIfMissing) {
      // Without braces, the inner if/else forms the whole body of the outer if. With neither a
      // path nor an id, the method returns null or throws, depending on nullIfMissing.
      if (pathId == null && (attribId == null || attribId.length() == 0))
         if (nullIfMissing) return null;
         else throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "getPoiAttribConfig() missing inputId");
      if (pathId == null) { // legacy calls
         // Well-known ids get a standard path from PathId.STD. Any other id is parsed as a path
         // with explicit options.
         if (wellknown)
            pathId = PathId.STD(attribId);
         else
            pathId = new PathId(attribId, new PathId.Opts(false, false, true));
      }
      else if (attribId == null || attribId.length() == 0)
         attribId = pathId.guessAttribId(""); // Last part
      // A missing German label falls back to the id itself, which then serves as the default text
      // for the translation lookup.
      if (translationDe == null) translationDe = attribId;
      String id = attribId;

      // Each known id below returns at once with a fixed type, an English default label and a
      // standard path. All of them set the well-known flag, whatever the caller passed.
      if ("_loginName".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
                  poiUniqueId,
                  attribId,
               getTranslation(this.locale, id, "Loginname"), null, "", PropertyPair.STRING, null, PathId.STD("_loginName"));
         // The fixed negative rows run from -1000 (_date) to -993 (mts), so they sort before any
         // non-negative row a caller supplies.
         pc.setRow(-999); // Negative stuff on extra ordered rows with wellknown id
         pc.setWellknownId(true);
         return pc;
      }
      else if ("_date".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
                  poiUniqueId,
                  attribId,
               getTranslation(this.locale, id, "DateTimeUTC"), null, "", "datetime", null, PathId.STD("_date"));
         pc.setRow(-1000); // Extra well known
         pc.setWellknownId(true);
         return pc;
      }
      else if ("ts".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "DateTimeUTC"), null, "", "datetime", null, PathId.STD(id));
         // ts, rts and sts keep the caller's row, unlike _date and mts, which use fixed negative
         // rows.
         pc.setRow(row);
         pc.setWellknownId(true);
         return pc;
      }
      else if ("mts".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Modified Timestamp"), null, "", "datetime", null, PathId.STD("mts"));
         pc.setRow(-993); // Extra well known
         pc.setWellknownId(true);
         return pc;
      }
      else if ("rts".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Received Timestamp"), null, "", "datetime", null, PathId.STD(id));
         pc.setRow(row); // like 'ts'
         pc.setWellknownId(true);
         return pc;
      }
      else if ("sts".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Sensor measure Timestamp"), null, "", "datetime", null, PathId.STD(id));
         pc.setRow(row); // like 'ts'
         pc.setWellknownId(true);
         return pc;
      }
      else if ("_latlon".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
                  poiUniqueId,
                  attribId,
               getTranslation(this.locale, id, "Lat / Lon"), null, "", "double", null, PathId.STD("_latlon"));
         pc.setRow(-998);
         // Nine fraction digits give the combined coordinate column about millimetre precision in
         // degrees.
         pc.setMaximumFractionDigits(9);
         pc.setWellknownId(true);
         return pc;
      }
      else if (GnssInfo.KEY_LAT.equals(id)) {
         // The location keys use PathId.STD_LOC rather than PathId.STD, and none of these location
         // branches sets a row.
         PoiAttribConfig pc = new PoiAttribConfig(
            poiUniqueId,
            attribId,
            getTranslation(this.locale, id, "Lat"), null, "", "double", null, PathId.STD_LOC(GnssInfo.KEY_LAT));
         pc.setMaximumFractionDigits(9);
         pc.setWellknownId(true);
         return pc;
      }
      else if (GnssInfo.KEY_LON.equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
            poiUniqueId,
            attribId,
            getTranslation(this.locale, id, "Lon"), null, "", "double", null, PathId.STD_LOC(GnssInfo.KEY_LON));
         pc.setMaximumFractionDigits(9);
         pc.setWellknownId(true);
         return pc;
      }
      else if (GpsDataKeys.KEY_CHARGED.equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
            poiUniqueId,
            attribId,
            getTranslation(this.locale, id, "Charged"), null, "", "bool", null, PathId.STD(GpsDataKeys.KEY_CHARGED));
         pc.setWellknownId(true);
         return pc;
      }
      else if (GnssInfo.KEY_KMH.equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
            poiUniqueId,
            attribId,
            getTranslation(this.locale, id, "km/h"), null, "", "float", null, PathId.STD_LOC(GnssInfo.KEY_KMH));
         // Speed is shown with one decimal; voltage with two.
         pc.setMaximumFractionDigits(1);
         pc.setWellknownId(true);
         return pc;
      }
      else if (GnssInfo.KEY_COURSE.equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
            poiUniqueId,
            attribId,
            getTranslation(this.locale, id, "Course"), null, "", "int", null, PathId.STD_LOC(GnssInfo.KEY_COURSE));
         pc.setWellknownId(true);
         return pc;
      }
      else if (GpsData.KEY_VOLTAGE.equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Volt"), null, "", "float", null, PathId.STD(GpsData.KEY_VOLTAGE));
         pc.setMaximumFractionDigits(2);
         pc.setWellknownId(true);
         return pc;
      }
      else if (GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M.equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Height"), null, "", "float", null, PathId.STD_LOC(GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M));
         pc.setWellknownId(true);
         return pc;
      }
      else if ("alarm".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
         poiUniqueId,
         attribId,
         getTranslation(this.locale, id, "Alarm"), null, "", PropertyPair.STRING, null, PathId.STD("alarm"));
         pc.setWellknownId(true);
         return pc;
      }
      else if ("addr".equals(id) || "_address".equals(id) || "_overlay_nominatim".equals(id)) {
         // All three aliases map to the same POI path "_address", while the config id keeps the
         // name that was passed in.
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Address"), null, "", PropertyPair.STRING, null, PathId.POI("_address"));
         // A negative caller row falls back to -997. For example, row 18 stays 18, row 0 stays 0
         // and row -1 becomes -997.
         if (row >= 0)
            pc.setRow(row);
         else
            pc.setRow(-997);
         pc.setWellknownId(true);
         return pc;
      }
      else if ("_state".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
                  poiUniqueId,
                  attribId,
               getTranslation(this.locale, id, "State"), null, "", PropertyPair.STRING, null, PathId.STD("_state"));
         pc.setRow(-996);
         pc.setWellknownId(true);
         return pc;
      }
      else if ("_transferCsv".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
            poiUniqueId,
            attribId,
            getTranslation(this.locale, id, "Transfer"), null, "", PropertyPair.STRING, null, PathId.STD("_transferCsv"));
         pc.setRow(-995);
         pc.setWellknownId(true);
         return pc;
      }
      else if ("modifiedBy".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
               poiUniqueId,
               attribId,
               getTranslation(this.locale, id, "Changed by"), null, "", PropertyPair.STRING, null, PathId.STD("modifiedBy"));
         pc.setRow(-994);
         pc.setWellknownId(true);
         return pc;
      }
      else if ("streetSurfaceState".equals(id)) {
         PoiAttribConfig pc = new PoiAttribConfig(
         poiUniqueId,
         attribId,
         getTranslation(this.locale, id, "Street surface state"), null, "", "list", null, PathId.STD("streetSurfaceState"));
         pc.setRow(row);
         pc.setWellknownId(true);
         // The list items are embedded as semicolon-separated pairs of key and label, and they do
         // not go through the translations.
         pc.setPoiListItemsEmbeddedStr("0:Unbekannt;1:Taubildung;2:Feuchter Boden;3:Bodennässe;4:Schneebedeckt");
         return pc;
      }
      else if (nullIfMissing) {
         return null;
      }
      else {
         // Unknown attribute
         PoiAttribConfig pc = new PoiAttribConfig(
                  poiUniqueId,
                  attribId,
               getTranslation(this.locale, id, translationDe), null, "", PropertyPair.STRING, null, pathId);
         // Unknown ids keep the caller's wellknown flag, row and path. Their type is always
         // string, and the label is the translation of the id with translationDe as the fallback.
         pc.setWellknownId(wellknown);
         pc.setRow(row);
         return pc;
      }
   }

   /**
    * The locale comes from the caller. An empty or null key skips the lookup and returns the
    * default.
    */
   public String getTranslation(Locale locale, String key, String defaultStr) {
      if (this.translations == null || key == null || key.length() == 0) {
         return defaultStr;
      }
      // Keys get an "AbstractWriter." prefix unless they already have one, so "ts" and
      // "AbstractWriter.ts" look up the same entry.
      return this.translations.getTranslation(locale, key.startsWith("AbstractWriter.") ? key : "AbstractWriter." + key, defaultStr);
   }

   /**
    * Default attributes for table view, using the account's locale and time zone
    */
   public static PoiConfig getPoiConfigStatistic(Translations translations, AccountTO ac) {
      // An empty poiConfigId makes the instance method fall back to "global", which yields
      // POIUNIQUEID_STATISTIC_DEFAULT.
      return new PoiAttribConfigFactory(translations, ac.getLocale(), ac.getTimezoneObj()).getPoiConfigStatistic("", ac);
   }

   /**
    * Default attributes for table view
    * @param poiConfigId if shorter than 4 characters "global" is used
    * @param ac maybe null
    */
   public PoiConfig getPoiConfigStatistic(String poiConfigId, AccountTO ac) {

      // Ids shorter than four characters, including null and empty ones, become "global". For
      // example, "abc" gives "global/statisticDefault", while "fleet" gives
      // "fleet/statisticDefault".
      poiConfigId = (poiConfigId != null && poiConfigId.length() >= 4) ? poiConfigId : "global";
      String poiUniqueId = poiConfigId + "/statisticDefault";
      PoiConfig poiConfig = new PoiConfig(poiUniqueId);

      // Several of these ids match branches that set a fixed row or no row at all. The number
      // passed here only takes effect where a branch uses the caller's row, as the generic, ts and
      // addr branches do.
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "t", true, 1));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "_loginName", true, 2));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "alias", true, 3));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "_date", true, 4));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "ts", true, 5));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_LAT, true, 6));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_LON, true, 7));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_KMH, true, 8));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_COURSE, true, 9));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_HEIGHT_GEOID_GNSS_CHIP_M, true, 10));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GnssInfo.KEY_NUMSATELLITES, true, 11));
      // numSatellites is not among the known ids, so it starts as a string. It is looked up again
      // by id so its type can be changed to int.
      poiConfig.getPoiAttribConfig(GnssInfo.KEY_NUMSATELLITES).setType("int");
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GpsData.KEY_VOLTAGE, true, 12));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GpsDataKeys.KEY_CHARGED, true, 13));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "alarm", true, 14));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "modifiedBy", true, 15));
      // Columns that depend on the account take consecutive rows from here on, so their final
      // numbers depend on which optional columns were added.
      int row = 16;
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "mts", true, row++));
      if (ac != null) {
         List<PropertyPair> addressTypes = ac.getAccountPropertiesEndsWith(".reverseGeocode");
         for (PropertyPair addressType : addressTypes) {
            // One SIB details column is added for each reverse-geocode account property whose
            // value contains "overlay_sib".
            if (addressType.getValue("").contains("overlay_sib")) {
               poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GpsData.KEY_SIBDETAILS, true, row++));
            }
         }
      }
      // addPoiAttribConfig returns the added config, so the setters can be chained. These unknown
      // ids start as strings and are switched to double here.
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "deltaMeter", true, row++)).setType("double").setMaximumFractionDigits(2);
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "meterSum", true, row++)).setType("double").setMaximumFractionDigits(0); // Float noisy like 58236.37
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "deltaSec", true, row++)).setType("double").setMaximumFractionDigits(1);
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "timeSum", true, row++)).setType("double").setMaximumFractionDigits(0);

      // Columns for the analog inputs 1 and 2
      boolean supplyJobs = false;
      if (ac != null) {
         // Supply jobs are assumed as soon as the account has any non-empty "ioAnalog" property.
         supplyJobs = ac.getAccountPropertyValue("ioAnalog", "").length() > 0;
         for (int i : new int[] { 1, 2 }) {
            if (ac.isInputAnalog(i, null)) {
               String key = GpsData.analogInputNumberToKey(i);
               // Semicolons in the analog text and unit become spaces. For example, text
               // "Salt;Pump" and unit "l" give the label "Salt Pump l".
               String label = ReplaceVariable.replaceAll(ac.getIOAnalogText(i), ";", " ") + " " + ReplaceVariable.replaceAll(ac.getIOAnalogUnit(i), ";", " ");
               // The label is used verbatim, without translation, and the column is marked as not
               // well known.
               poiConfig.addPoiAttribConfig(this.getPoiAttribConfigNoTranslate(poiUniqueId, PathId.POI(key), key, label, false, row++)).setType("double").setMaximumFractionDigits(2);
            }
         }
      }
      // Special columns
      if (supplyJobs) {
         poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "spreadingDosageFluid_gsqm", true, row++)).setType("float").setMaximumFractionDigits(2);
      }
      if (ac != null) {
         IoAliasNames cfg = ac.getIoAliasNames();
         // Any configured IO alias adds converter inputs 3 to 5 as bool columns, followed by the
         // street surface and temperature columns. The input labels come from the "inN.labelOn"
         // aliases, with "WinN" as the default.
         if (cfg.count() > 0) {
            poiConfig.addPoiAttribConfig(this.getPoiAttribConfigNoTranslate(poiUniqueId, PathId.POI(GpsData.KEY_CONVERTER_IN3), GpsData.KEY_CONVERTER_IN3, cfg.getIoAliasValue("in3.labelOn", "Win3"), true, row++)).setType("bool");
            poiConfig.addPoiAttribConfig(this.getPoiAttribConfigNoTranslate(poiUniqueId, PathId.POI(GpsData.KEY_CONVERTER_IN4), GpsData.KEY_CONVERTER_IN4, cfg.getIoAliasValue("in4.labelOn", "Win4"), true, row++)).setType("bool");
            poiConfig.addPoiAttribConfig(this.getPoiAttribConfigNoTranslate(poiUniqueId, PathId.POI(GpsData.KEY_CONVERTER_IN5), GpsData.KEY_CONVERTER_IN5, cfg.getIoAliasValue("in5.labelOn", "Win5"), true, row++)).setType("bool");
            poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "streetSurfaceState", true, row++));
            poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, GpsData.KEY_STREET_TEMPERATURE_CELSIUS, true, row++)).setType("float").setMaximumFractionDigits(1);
         }
      }
      // The counter is at least 16 by now, so the address branch keeps this row instead of -997.
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "addr", true, row++));
      poiConfig.addPoiAttribConfig(this.getPoiAttribConfig(poiUniqueId, "_googleLink", true, row++));

      return poiConfig;
   }

   /**
    * @param poiMap as plain POJO (not GpsData, not PoiPathId, all explicit PathId, i.e. "POI/gear/cutExact")
    * @return NEVER NULL
    */
   public static GpsData createFakePoi(String poiUniqueId, Map<String, ? extends Object> poiMap) {

      // The epoch timestamp is only a placeholder, so the object has a valid time.
      GpsData data = new GpsData();
      data.setTimestamp("1970-01-01T00:00:00Z", true); // Dummy timestamp in UTC
      if (poiUniqueId == null || poiUniqueId.length() == 0) {
         // The poiUniqueId can come from the map itself. That entry is still added as an attribute
         // in the loop below.
         Object poiU = poiMap.get("poiUniqueId");
         if (poiU != null && poiU instanceof String)
            poiUniqueId = (String)poiU;
      }
      if (poiUniqueId == null || poiUniqueId.length() == 0)
         poiUniqueId = "global/fakePoiConfigId";
      PoiConfig config = new PoiConfig(poiUniqueId);
      data.setPoiUniqueId(config.getPoiUniqueId());
      for (Map.Entry<String, ? extends Object> entry : poiMap.entrySet()) {
         String id = entry.getKey();
         Object value = entry.getValue();
         // Wrapped attribute values are unwrapped so that the type check below sees the raw Java
         // value.
         if (value instanceof GpsDataAttribValue)
            value = ((GpsDataAttribValue)value).toObjectRaw();

         PoiAttribConfig pac = new PoiAttribConfig();
         // Every Number, including Integer and Long, becomes "float"; a Boolean becomes "bool";
         // anything else, null included, becomes a string.
         if (value instanceof Number) {
            pac.setType("float");
         }
         else if (value instanceof Boolean) {
            pac.setType("bool");
         }
         else {
            pac.setType(PropertyPair.STRING);
         }
         pac.setId(id);
         config.addPoiAttribConfig(pac);
         // The same id is used as the config id and as the POI key, so each value can be matched
         // to its config.
         data.getPoi(true).putDirect(id, new GpsDataTrivialValue(value));
      }
      // The config is attached only after the loop, once it holds one attribute config per map
      // entry.
      data.setPoiConfig(config);
      return data;
   }

   /**
    * Skips both the known-id matching and the translation, so the label, type (always string) and
    * path are exactly what the caller supplies.
    */
   private PoiAttribConfig getPoiAttribConfigNoTranslate(String poiUniqueId, PathId pathId, String attribId, String translationDe, boolean wellknown, int row) {
      if (translationDe == null)
         translationDe = attribId;
      PoiAttribConfig pc = new PoiAttribConfig(
         poiUniqueId,
         attribId,
         translationDe, null, "", PropertyPair.STRING, null, pathId);
      pc.setWellknownId(wellknown);
      pc.setRow(row);
      return pc;
   }

}
