/*
 * Converts each CSV data line into a GpsData record and collects the records in gpsDataList. For
 * every column it looks up the declared ColumnInfo and applies list mapping, date parsing,
 * after/before cuts and float/bool conversion. It then stores the value as guid, lat, lon, height,
 * ts, poiUniqueId or a generic attribute. UTM columns and reverse-geocoding sib columns are only
 * buffered during the column loop and resolved afterwards: UTM parts are converted to WGS84
 * lat/lon, and the sib maps drive a forward geocoding lookup whose result is attached to the POI.
 * The sib maps are per-line scratch state, emptied at the end of every parsed line.
 */
package net.fennetro.importer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.gis.Coordinate;
import net.fennetro.util.GnssHelper;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;

public class PoiImportParser extends AbstractImportParser {
   private static Logger log = LoggerFactory.getLogger(PoiImportParser.class.getName());

   /**
    * One entry per data line that produced a GpsData; cleared by reset.
    */
   private ArrayList<GpsData> gpsDataList = new ArrayList<GpsData>();
   /** sibCsv values of the sibDetails column */
   private Map<String, String> sibMap = new HashMap<>();
   /** sibCsv values of the other reverse geocoding sib columns */
   private Map<String, String> sib2Map = new HashMap<>();

   public PoiImportParser(String mapCode, String lang, I_PoiConfigResolver poiConfigResolver) {
      super(mapCode, lang, poiConfigResolver);
   }

   @Override
   public void parseContent(String content) {
      super.parseContent(content);
      // An input that yields no GpsData is an error raised as ZenviVexException.
      if (getGpsDataArr().size() == 0) {
         Object argArr[] = new Object[] { content };
         String msg = "The given file contains no data to parse: " + content;
         msg = translations.getTranslation(lang, "PoiImportParser.noData", msg, argArr);
         addErrorDetailThrow(msg); // throws ZenviVexException
      }
   }

   @Override
   public void parseContent(byte[] content) {
      super.parseContent(content);
      // Same empty-result check as the String variant, applied after parsing raw bytes.
      if (getGpsDataArr().size() == 0) {
         Object argArr[] = new Object[] { content };
         String msg = "The given file contains no data to parse: " + content;
         msg = translations.getTranslation(lang, "PoiImportParser.noData", msg, argArr);
         addErrorDetailThrow(msg); // throws ZenviVexException
      }
   }

   @Override
   protected boolean parseOneLine(String line) {
      line = line.trim();
      if (super.parseOneLine(line)) return true; // check if we wanna skip this

      // A null result adds nothing, but the line still counts as handled.
      GpsData data = parseDataLine_(line, this.lineNumber);
      if (data != null) {
         data.setTsToCurrentIfMissing(false);
         log.info("DEBUG: GpsData: " + data.toJsonStr(GpsDataSerializationOptions.JSON2023));
         this.gpsDataList.add(data);
      }

      return true;
   }

   private GpsData parseDataLine_(String line, int lineNumber) {
      // parseDate receives this untouched line rather than the token-replaced one.
      final String rawLine = line; // before token replacement
      // Replacements run in map iteration order, so a later token can match text produced by an
      // earlier one.
      for (Map.Entry<String, String> entry : this.lineReplaceToken.entrySet()) {
         line = ReplaceVariable.replaceAll(line, entry.getKey(), entry.getValue());
      }
      String[] cols = StringPairTokenizer.parseLine(line, this.lineSeparator, this.quotechar, false, false);

      GpsData data = new GpsData(true);

      // The key is only built for POI imports; otherwise null is passed to getInputIdForGpsData.
      final PoiKey key = (isPoi()) ? PoiKey.parsePoiUniqueId(this.poiUniqueId, null) : null;

      // Too few columns only adds a warning; the line is still parsed, and the absent columns
      // simply set nothing.
      if (cols.length < this.columnInfoList.size()) {
         Object[] argArr = new Object[] { cols.length, this.columnInfoList.size(), line };
         String msg = "Line has only " + cols.length + " columns, but we expect " + this.columnInfoList.size() + " columns: " + line;
         msg = translations.getTranslation(this.lang, "PoiImportParser.missingCol", msg, argArr);
         addErrorDetail("guid undefined", Level.WARNING, msg);
      }

      // Collects the UTM parts of this line across columns; they are converted after the loop.
      Utm32 utm32 = new Utm32();
      for (int i = 0; i < cols.length; i++) {
         this.colNumber = i + 1;
         ColumnInfo inputId = getInputId(i);
         String val = cols[i];
         // Columns beyond the declared header are warned about and skipped.
         if (inputId == null) {
            Object[] argArr = new Object[] { this.colNumber, val, line };
            String msg = "Column " + this.colNumber + " is not declared in header section, we ignore '" + val + "' of line: " + line;
            msg = translations.getTranslation(this.lang, "PoiImportParser.additionalCol", msg, argArr);
            addErrorDetail("guid undefined", Level.WARNING, msg);
            continue;
         }
         if (inputId.isIgnoreLine()) {
            continue;
         }
         PathId attribId = inputId.getInputIdForGpsData(key);

         if (this.trimValues) val = val.trim(); // Can we accept " xx "?
         boolean wasMapped = false;
         // getListMapping returns the value and "true" when it was mapped; a mapped value skips
         // the date, after/before and float/bool steps.
         if (inputId.hasListMapping() ) {
            String[] mv = inputId.getListMapping(val, val, inputId.getDateFormat() == null);
            val = mv[0];
            wasMapped = "true".equals(mv[1]);
         }
         if (inputId.getDateFormat() != null && !wasMapped) {
            final String tzDefault = inputId.getFlag("TZ", this.defaultTimeZone);
            final String[] parsed = parseDate("guid undefined", attribId, inputId.getDateFormat(), val, tzDefault, rawLine); // throws ZenviVexException
            val = parsed[0];
         }
         
         if (inputId.hasAfter() && !wasMapped) { // keep everything after the given token
            final String after = inputId.getAfter();
            // Example: after "ID:" turns "ID:42" into "42"; if the token is absent the value is
            // kept.
            final int idx = val.indexOf(after);
            if (idx >= 0 && idx < val.length()) {
               val = val.substring(idx+after.length());
            }
         }

         if (inputId.hasBefore() && !wasMapped) { // keep everything before the given token
            final String before = inputId.getBefore();
            // Example: before "/" turns "12/3" into "12".
            final int idx = val.indexOf(before);
            if (idx >= 0 && idx < val.length()) {
               val = val.substring(0, idx);
            }
         }

         Object numberObj = null;
         if (inputId.isFloat() && !wasMapped) {
            // Example: "1,5" becomes "1.5", while "1.234,5" already holds a point and is passed on
            // unchanged.
            String numAsString = val.contains(".") ? val : val.replace(",", "."); // We use POINT as decimal separator, german numbers use COMMA
            // A result equal to this sentinel counts as unparseable: numberObj goes back to null
            // and the string value is stored instead.
            final double defaultValue = -9999999999.0;
            double d = FennetroConstants.toDouble(numAsString, defaultValue);
            numberObj = d;
            if (d == defaultValue) {
               numberObj = null;
            }
         }
         else if (inputId.isBool() && !wasMapped) {
            final boolean defaultValue = false;
            // Values the relaxed parser cannot read become false.
            boolean b = FennetroConstants.toBooleanRelaxed(val, defaultValue);
            numberObj = b;
         }
         
         // Sib columns only fill sibMap or sib2Map under their sibCsv flag and never reach data
         // directly; an empty flag or empty value is dropped.
         if (inputId.isReverseGeocodingSib()) {
            String mapCode = inputId.getFlag("sibCsv", "");
            if (mapCode.length() > 0 && val.length() > 0) {
               if (inputId.getColIdStripped().equals("sibDetails")) {
                  this.sibMap.put(mapCode, val);
               }
               else {
                  this.sib2Map.put(mapCode, val);
               }
               
            }
            continue;
         }
         else if (inputId.hasNumberFormat()) {
            numberObj = inputId.formatNumber(attribId, val);
         }
         else if (inputId.hasCoordFormat()) {
            // UTM columns keep the first EPSG code seen; the z column is stored as the lat part
            // and the x column as the lon part, and neither is put into data here.
            if (inputId.isCoordFormatUTM()) {
               if (utm32.fromEpsg == null) {
                  utm32.fromEpsg = inputId.getCoordFormatUTM();
               }
               if (inputId.isCoordFormatUTMz(attribId)) {
                  utm32.attribIdLat = attribId;
                  utm32.valueLat = val;
               }
               else if (inputId.isCoordFormatUTMx(attribId)) {
                  utm32.attribIdLon = attribId;
                  utm32.valueLon = val;
               }
               continue;
            }
            numberObj = inputId.formatCoordinate(attribId, val);
         }
         // Without a conversion the (possibly mapped or cut) string is stored.
         if (numberObj == null) {
            numberObj = val;
         }

         if (attribId.equalsAttribId("guid")) {
            data.setGuid(val);
         }
         else if (attribId.equalsAttribId(GnssInfo.KEY_LAT)) {
            // A Double from the steps above is used directly; otherwise the text is parsed, with
            // 0.0 on failure.
            data.setLat((numberObj != null && numberObj instanceof Double) ? ((Double)numberObj).doubleValue() : GnssHelper.toLatDecimal(val, 0.0));
         }
         else if (attribId.equalsAttribId(GnssInfo.KEY_LON)) {
            data.setLon((numberObj != null && numberObj instanceof Double) ? ((Double)numberObj).doubleValue() : GnssHelper.toLonDecimal(val, 0.0));
         }
         else if (attribId.equalsAttribId(GnssInfo.KEY_HEIGHT_ELLIPSOID_M)) {
            data.setHeightEllipsoid((numberObj != null && numberObj instanceof Double) ? ((Double)numberObj).doubleValue() : GnssHelper.toLonDecimal(val, 0.0));
         }
         else if (attribId.equalsAttribId("ts")) {
            data.put(PathId.STD("ts"), val);
         }
         else if (attribId.equalsAttribId("poiUniqueId")) {
            data.put(PathId.STD("poiUniqueId"), val);
         }
         else {
            data.put(attribId, new GpsDataTrivialValue(numberObj));
         }
      }
      // Preset columns add their fixed value to every row, with commas escaped as "&comma;".
      for (ColumnInfo inputId : this.columnInfoPresetList) {
         PathId attribId = inputId.getInputIdForGpsData(key);
         String valStripped = inputId.getValue("").trim();
         valStripped = ReplaceVariable.replaceAll(valStripped, ",", "&comma;");
         data.put(attribId, valStripped);
      }

      this.colNumber = -1;

      if (isPoi()) {
         data.setPoiUniqueId(this.poiUniqueId);
      }

      // UTM coordinates were collected from the columns,
      // here we need to convert them to decimal formatted lat/lon
      if (utm32.hasData()) {
         // Runs only when both UTM values were found; a null conversion leaves lat/lon untouched.
         Coordinate utm2wgs84 = GnssHelper.toLatLonDecimal(utm32.valueLat, utm32.valueLon, (String)null, utm32.fromEpsg);
         if (utm2wgs84 != null) {
            // Standard ids set the record's own lat/lon; any other id is stored as an attribute
            // under that PathId.
            if (utm32.attribIdLat.isStd()) { // "lat"
               data.setLat(utm2wgs84.getLat(8));
            }
            else {
               data.put(utm32.attribIdLat, utm2wgs84.getLat(8));
            }

            if (utm32.attribIdLon.isStd()) { // "lon"
               data.setLon(utm2wgs84.getLng(8));
            }
            else {
               data.put(utm32.attribIdLon, utm2wgs84.getLng(8));
            }
         }
      }

      // The bound sibMap is applied first. sibMap entries whose keys sib2Map lacks are then copied
      // in, so sib2Map values win on shared keys: sibMap {start:1, end:2} and sib2Map {start:5}
      // give {start:5, end:2}.
      appendGeocodingInfo(data, this.sibMap, GpsData.KEY_SIBDETAILS);
      if (this.sib2Map.size() > 0 && this.sibMap.size() > 0) { // Add from sibMap (bound) to sib2Map (unbound) if not already added
         for (Map.Entry<String, String> first : this.sibMap.entrySet()) {
            if (!this.sib2Map.containsKey(first.getKey())) {
               this.sib2Map.put(first.getKey(), first.getValue());
            }
         }
      }
      appendGeocodingInfo(data, this.sib2Map, "sibDetails2");
      
      // Clearing here keeps sib values of this line out of the next one.
      this.sibMap.clear();
      this.sib2Map.clear();
      
      return data;
   }
   
   private void appendGeocodingInfo(GpsData data, Map<String, String> map, String inputIdName) {
      // A lookup needs at least the "start" key; end and station may be null.
      if (map.size() == 0 || !map.containsKey("start")) {
         return;
      }
      String start = map.get("start");
      String end = map.get("end");
      String station = map.get("station");
      GeocodingFactory factory = GeocodingFactory.instance();
      ReverseOptions opt = new ReverseOptions();
      opt.setAccessToken("YOUR_ACCESS_TOKEN");
      Map<String,String> searchMap = new HashMap<>();
      searchMap.put("sibStart", start); // ="1308"
      searchMap.put("sibEnd", end);     // ="9009"
      searchMap.put("_offsetM", station);  // ="1543"
      // Only one result is used; with none, nothing is attached.
      GeocodingInfo info = factory.getForwardGeocodingMapsrvSync(new GeocodingMeta("overlay_sib"), searchMap, opt).stream().findAny().orElse(null);
      if (info != null) {
         info.setInputId(inputIdName); // store it to the poi
         data.getPoi(true).putDirect(inputIdName, info);
         // Snap coordinates are added only for sibDetails and only when the record has no lat/lon
         // yet; the record is then marked valid with IMPORT quality.
         if (GpsData.KEY_SIBDETAILS.equals(inputIdName) && !data.hasLatLon()) {
            data.setLat(info.getLatSnapinRounded()); // Add snapping coordinate
            data.setLon(info.getLonSnapinRounded()); // Add snapping coordinate
            data.setValid(true);
            data.setQuality(GnssInfoKeys.FixQuality.IMPORT);
         }
      }
   }

   public ArrayList<GpsData> getGpsDataArr() {
      return this.gpsDataList;
   }

   public void reset() {
      // Clears base state as well as the collected records so the parser can be reused.
      super.reset();
      this.gpsDataList.clear();
   }

   public static void main( String[] args ) {
      // With no argument a fixed sample path is read.
      String csvFile = (args.length > 0) ? args[0] : "/home/demo/import/samples/Stammdaten_Taetigkeiten_X.csv";
      try {
         PoiImportParser parser = new PoiImportParser(csvFile, "de_DE", null);
         byte[] content = FileLocator.readFile(csvFile);
         parser.parseContent(content);
         for (GpsData data : parser.getGpsDataArr()) {
            String gpsStr = data.makeFennetroString();
            System.out.println(gpsStr);         
         }
         System.out.println(parser.getStatistic());
      }
      catch (ZenviVexException e) {
         e.printStackTrace();
      }
   }

   /**
    * Holds values to convert UTM coordinates to WGS84
    */
   public final static class Utm32 {
      /**
       * attribIdLat and valueLat come from the UTM z column, attribIdLon and valueLon from the x
       * column, and fromEpsg from the first UTM column of the line.
       */
      PathId attribIdLat;
      PathId attribIdLon;
      String valueLat;
      String valueLon;
      String fromEpsg;
      /**
       * Conversion needs both values; fromEpsg is not checked here.
       */
      boolean hasData() {
         return this.valueLat != null && this.valueLon != null;
      }
   }
}
