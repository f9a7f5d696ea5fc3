/*
 * Holds one geocoding record built on GeocodingInfo, with typed fields for Forstbezirk, Betrieb,
 * Betriebsklasse, Distrikt, Abteilung, rwet, Bestandesindex, area in square metres, waldortGuid
 * and shape length. Input arrives as CSV text, a GpsDataObjectValue or a raw REST response, and
 * each of these is turned into a key/value map and passed to parseMapBase, which copies the known
 * keys into the fields. Output goes the other way: toPropertyCollection feeds toCSV, and the label
 * methods join fields with '/' into text that parseHumanReadable can split again. A record counts
 * as a result only when Abteilung is non-empty, which gates the labels and the attribute part of
 * toPropertyCollection.
 */
package net.fennetro.geocoding;

import java.util.Map;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.StringPairTokenizer;

public class GeocodingForstbestandInfo extends GeocodingInfo
{
   /**
    * parseHumanReadable splits on a literal "/" rather than on this constant, so changing it
    * breaks reading labels back.
    */
   public final static transient char KENNZ_NAMES_SEP = '/';
   
   private String forstbezirk;
   private String betrieb;
   /**
    * Defaults to "1" because parseMapBase overwrites it only when the map has a "betriebsKlasse"
    * key, so the labels always have a Betriebsklasse segment.
    */
   private String betriebsKlasse = "1";
   private String distrikt;
   private String abteilung;
   private String rwet;
   private String bestandesIndex;
   /**
    * Square metres; hasFlaecheQM treats values up to 0.001 as unset, and setFlaecheHA converts
    * hectares by multiplying by 10000.
    */
   private double flaecheQM;
   private String waldortGuid;
   private double shapeLen;
   
   public GeocodingForstbestandInfo() {
      super(null, null, null, "csv");
   }
   
   public GeocodingForstbestandInfo(String responseCSV, char fieldSeparator, char valueSeparator, ReverseOptions options) {
      super(null, null, null, "csv");
      // The fields are filled only from the parsed map, with '"' as the quote character; the base
      // is created with null country, lat and lon.
      parseMapBase(StringPairTokenizer.CSVToMap(responseCSV, fieldSeparator, '\"', valueSeparator));
   }
   
   public GeocodingForstbestandInfo(String countryCode, String lat, String lon, String outputFormat) {
      super(countryCode, lat, lon, outputFormat);
   }
   
   public GeocodingForstbestandInfo(GpsDataObjectValue value) {
      this();
      // Goes through the same parseMapBase path as CSV input, after the factory turns the value
      // into key/values.
      parseMapBase(GpsDataAttribFactory.getInstance().toKeyValues(value));
   }
   
   @Override
   public String getLayerKey() {
      // Lookup order is the cached key, then a key derived from the input id, then the fixed
      // default; getInternalAttribName, getGpsDataCsvKey and getCacheKey all depend on this order.
      if (hasLayerKeyCached() == true)
         return getLayerKeyCached();
      if (hasInputId() == true) {
         String inputId = getInputId();
         return GeocodingFactory.instance().toLayerKey(inputId);
      }
      return "overlay_forstbestand";
   }
   
   @Override
   public String getInternalAttribName() {
      return GeocodingFactory.instance().toInternalAttribName(getLayerKey(), null);
   }
   
   @Override
   public String getGpsDataCsvKey() {
      return GeocodingFactory.instance().toGpsDataCsvKey(getLayerKey(), null);
   }
   
   @Override
   public String getLayerName() {
      if (hasLayerName() == true)
         return super.getLayerName();
      return "Waldort ForstBW";
   }
   
   @Override
   public String getCacheKey() {
      final String layerKey = getLayerKey();
      // The format part of the key is always "csv", whatever output format the record was built
      // with.
      return getCacheKey(getLat(), getLon(), getCountryCode(), "csv", layerKey);
   }
   
   @Override
   public boolean hasResult() {
      return hasAbteilung();
   }
   
   /**
    * Full label including Forstbezirk, Betrieb and area, separated by '/'.
    */
   public String getHumanReadableAll() {
      if (hasResult() == false)
         return "";
      // Empty string when there is no result; Forstbezirk and Betrieb are included only when set,
      // while the Betriebsklasse segment is always present.
      final CsvBuffer csv = new CsvBuffer(128, KENNZ_NAMES_SEP, '=');
      if (hasForstbezirk() == true)
         csv.appendRaw(getForstbezirk());
      if (hasBetrieb() == true)
         csv.appendRaw(FennetroConstants.appendLeadingChar(' ', getBetrieb(), 4));
      csv.appendRaw(FennetroConstants.appendLeadingChar(' ', getBetriebsKlasse(), 4));
      csv.add(getDistrikt());
      csv.add(getAbteilung());
      // rwet, Bestandesindex and the area in hectares are appended raw after Abteilung, forming
      // the last segment that parseHumanReadable splits at its first space.
      csv.appendRaw(getRwet()).appendRaw(getBestandesIndex()).appendRaw(" ").appendRaw(getFlaecheHAStr()).appendRaw("ha");
      return csv.toString();
   }
   
   @Override
   public String getHumanReadableLabel(String lang) {
      // The language is not used; the label is always the short form with the area.
      return getHumanReadable(true);
   }
   
   /**
    * Short label starting with the Betriebsklasse, optionally with the area in ha.
    */
   public String getHumanReadable(boolean withArea) {
      if (hasResult() == false)
         return "";
      final CsvBuffer csv = new CsvBuffer(56, KENNZ_NAMES_SEP, '=');
      csv.add(getBetriebsKlasse());
      csv.add(getDistrikt());
      csv.add(getAbteilung());
      csv.appendRaw(getRwet()).appendRaw(getBestandesIndex());
      if (withArea == true)
         csv.appendRaw(" ").appendRaw(getFlaecheHAStr()).appendRaw("ha");
      return csv.toString();
   }
     
   @Override
   public String toCSV() {
      return toCSV(',', '=');
   }
   
  @Override
  public String toCSV(char fieldSeparatorChar, char valueSeparatorChar) 
  {
     return toPropertyCollection().toCSVsimple(true, fieldSeparatorChar, valueSeparatorChar);
  }

  @Override
  public PropertyCollection toPropertyCollection() {
     final PropertyCollection prop = new PropertyCollection("GeocodingForstbestandInfo", "all");
     // Base properties are written first; the record's own attributes follow only when hasResult
     // holds.
     super.toPropertyCollection(prop);
     if (hasResult() == true) {
        if (hasForstbezirk() == true)
           prop.put("forstbezirk", getForstbezirk());
        if (hasBetrieb() == true)
           prop.put("betrieb", getBetrieb());
        if (hasBetriebsKlasse() == true)
           prop.put("betriebsKlasse", getBetriebsKlasse());
        if (hasDistrikt() == true)
           prop.put("distrikt", getDistrikt());
        if (hasAbteilung() == true)
           prop.put("abteilung", getAbteilung());
        if (hasRwet() == true)
           prop.put("rwet", getRwet());
        if (hasBestandesIndex() == true)
           prop.put("bestandesi", getBestandesIndex());
        // Areas below 0.1 square metres are left out of the output.
        if (getFlaecheQM() >= 0.1f)
           prop.put(GeocodingInfoKeys.KEY_AREASQM, getFlaecheQM());
        if (hasWaldortGuid() == true)
           prop.put("waldortGuid", getWaldortGuid());
     }
     return prop;
  }
   
   public static GeocodingForstbestandInfo parseCSV(String responseCSV, char fieldSeparatorChar, char valueSeparatorChar) 
   {
      return GeocodingForstbestandInfo.parseCSV(null, responseCSV, fieldSeparatorChar, valueSeparatorChar);
   }
   
   public static GeocodingForstbestandInfo parseCSV(GeocodingForstbestandInfo gi, String responseCSV, char fieldSeparatorChar, char valueSeparatorChar) {
      final Map<String, String> attribs = StringPairTokenizer.CSVToMap(responseCSV, fieldSeparatorChar, '\"', valueSeparatorChar);
      // A new record gets the country "de" and lat, lon and output from the parsed map; a record
      // passed in keeps its own values, and only the map is applied to it.
      if (gi == null)
         gi = new GeocodingForstbestandInfo(
         "de",
         attribs.get("lat"),
         attribs.get("lon"),
         attribs.get("output")
         );
      gi.parseMapBase(attribs);
      return gi;
   }

   @Override
   public void parseMapBase(Map<String, String> attribs)
   {
      // Base attributes are parsed first, then this record's own keys.
      super.parseMapBase(attribs);
      setHttpCode(attribs.get(KEY_HTTPCODE));
      setAccuracy(attribs.get(KEY_ACCURACY));
      // Keys missing from the map set these fields to null, so parsing a second map clears values
      // it does not carry.
      setForstbezirk(attribs.get("forstbezirk"));
      setBetrieb(attribs.get("betrieb"));
      // Guarded so a missing key keeps the current Betriebsklasse, the default "1" at first.
      if (attribs.containsKey("betriebsKlasse") == true)
         setBetriebsKlasse(attribs.get("betriebsKlasse"));
      setDistrikt(attribs.get("distrikt"));
      setAbteilung(attribs.get("abteilung"));
      setRwet(attribs.get("rwet"));
      if (attribs.containsKey("bestandesi") == true)
         setBestandesIndex(attribs.get("bestandesi"));
      setShapeLen(attribs.get("shapeLen"));
      // "shapeArea" wins over the area key; if neither key is present, the previous area is kept.
      if (attribs.containsKey("shapeArea") == true)
         setFlaecheQM(attribs.get("shapeArea"));
      else if (attribs.containsKey(GeocodingInfoKeys.KEY_AREASQM) == true)
         setFlaecheQM(attribs.get(GeocodingInfoKeys.KEY_AREASQM));
      setWaldortGuid(attribs.get("waldortGuid"));
      setLatSnapin(attribs.get(KEY_LAT_SNAPIN));
      setLonSnapin(attribs.get(KEY_LON_SNAPIN));
      setResource(attribs.get("resource"));
   }
   
   public static GeocodingForstbestandInfo parseHumanReadable(GeocodingForstbestandInfo geocodingForstbestandInfo, String humanReadable) 
   {
      // Null or empty text returns the given record unchanged, which may itself be null.
      if (humanReadable == null || humanReadable.length() < 1)
         return geocodingForstbestandInfo;
      if (geocodingForstbestandInfo == null)
         geocodingForstbestandInfo = new GeocodingForstbestandInfo();
      // A leading '/' marks the long form, which starts with Forstbezirk and Betrieb and needs at
      // least six pieces after the split; otherwise the text starts with Betriebsklasse and needs
      // at least three.
      boolean hasRoot = humanReadable.charAt(0)=='/';
      // a leading '/' yields an empty first token
      int i = hasRoot ? 1 : 0;
      String[] names = humanReadable.split("/");
      if (hasRoot == true) {
         if (names.length < 6)
            return geocodingForstbestandInfo;
         geocodingForstbestandInfo.setForstbezirk(names[i++]);
         geocodingForstbestandInfo.setBetrieb(names[i++]);
      } else {
         if (names.length < 3)
            return geocodingForstbestandInfo;
      }
      geocodingForstbestandInfo.setBetriebsKlasse(names[i++]);
      geocodingForstbestandInfo.setDistrikt(names[i++]);
      // This piece holds Abteilung, rwet and Bestandesindex, optionally followed by a space and
      // the area; for "12a3 2.5ha" the area becomes "2.5", stored as 25000 square metres, and the
      // rest is "12a3".
      String denary = names[i++];
      int found = denary.indexOf(' ');
      if (found != -1) {
         String area = denary.substring(found+1);
         denary = denary.substring(0, found);
         found = area.indexOf("ha");
         if (found != -1) {
            area = area.substring(0, found);
         }
         geocodingForstbestandInfo.setFlaecheHA(area);
      }
      // Fixed widths apply: two characters for Abteilung, one for rwet and the rest for
      // Bestandesindex, so "12a3" gives "12", "a" and "3"; shorter text leaves the later fields
      // untouched.
      if (denary.length() >= 2)
         geocodingForstbestandInfo.setAbteilung(denary.substring(0, 2));
      if (denary.length() >= 3)
         geocodingForstbestandInfo.setRwet(denary.substring(2, 3));
      if (denary.length() >= 4)
         geocodingForstbestandInfo.setBestandesIndex(denary.substring(3));
      return geocodingForstbestandInfo;
   }
   
   public static GeocodingForstbestandInfo parseFromREST(String countryCode, String lat, String lon, String output, byte[] responseRaw) 
   {
      final GeocodingForstbestandInfo gi = new GeocodingForstbestandInfo(countryCode, lat, lon, output);
      gi.setResponseRaw(responseRaw);
      // The raw bytes are stored first and then decoded as UTF-8, with the same ',' and '='
      // separators that toCSV writes.
      return GeocodingForstbestandInfo.parseCSV(gi, FennetroConstants.toUtf8String(responseRaw), ',', '=');
   }
   
  public boolean hasBetriebsKlasse() {
      return betriebsKlasse != null && betriebsKlasse.length() > 0;
   }
   
   public String getBetriebsKlasse() {
      return betriebsKlasse;
   }
   
   public void setBetriebsKlasse(String betriebsKlasse) {
      this.betriebsKlasse = betriebsKlasse;
   }
   
   public boolean hasDistrikt() {
      return distrikt != null && distrikt.length() > 0;
   }
   
   /**
    * @return "" if not set
    */
   public String getDistrikt() {
      return distrikt == null ? "" : distrikt;
   }
   
   public void setDistrikt(String distrikt) {
      this.distrikt = distrikt;
   }
   
   public boolean hasAbteilung() {
      return abteilung != null && abteilung.length() > 0;
   }
   
   public String getAbteilung() {
      return abteilung;
   }
   
   public void setAbteilung(String abteilung) {
      this.abteilung = abteilung;
   }
   
   public boolean hasRwet() {
      return rwet != null && rwet.length() > 0;
   }
   
   public String getRwet() {
      return rwet == null ? "" : rwet;
   }
   
   public void setRwet(String rwet) {
      this.rwet = rwet;
   }

   public boolean hasBestandesIndex() {
      return bestandesIndex != null && bestandesIndex.length() > 0;
   }
   
   /**
    * Alias named after the "bestandesi" key used in CSV.
    */
   public String getBestandesi() {
      return getBestandesIndex();
   }
   
   public String getBestandesIndex() {
      return bestandesIndex == null ? "" : bestandesIndex;
   }
   
   public void setBestandesIndex(String bestandesIndex) {
      this.bestandesIndex = bestandesIndex;
   }
   
   public boolean hasFlaecheQM() {
      return flaecheQM > 0.001;
   }
   
   /**
    * Fläche des Bestands in qm
    */
   public double getFlaecheQM() {
      return flaecheQM;
   }
   
   /**
    * Fläche des Bestands in ha, auf eine Kommastelle gerundet.
    */
   public String getFlaecheHAStr() {
      // Divides square metres by 10000 and keeps one decimal, so 25000 gives "2.5".
      return ""+FennetroConstants.round(getFlaecheQM()/10000.0, 1);
   }
   
   /**
    * Fläche des Bestands in qm
    */
   public String getFlaecheQMStr() {
      return ""+FennetroConstants.round(getFlaecheQM(), 1);
   }
   
   public void setFlaecheQM(String flaecheQM) {
      this.flaecheQM = FennetroConstants.toDouble(flaecheQM);
   }
   
   public void setFlaecheHA(String flaecheStr) {
      this.flaecheQM = FennetroConstants.toDouble(flaecheStr)*10000.0;
   }
   
   public void setFlaecheQM(double flaecheQM) {
      this.flaecheQM = flaecheQM;
   }
   
   public boolean hasForstbezirk() {
      return forstbezirk != null && forstbezirk.length() > 0;
   }
   
   public String getForstbezirk() {
      return forstbezirk == null ? "" : forstbezirk;
   }
   
   public void setForstbezirk(String forstbezirk) {
      this.forstbezirk = forstbezirk;
   }
   
   public boolean hasBetrieb() {
      return betrieb != null && betrieb.length() > 0;
   }
   
   public String getBetrieb() {
      return betrieb;
   }
   
   public void setBetrieb(String betrieb) {
      this.betrieb = betrieb;
   }
   
   public boolean hasWaldortGuid() {
      return waldortGuid != null && waldortGuid.length() > 0;
   }

   public String getWaldortGuid() {
      return waldortGuid;
   }

   public void setWaldortGuid(String waldortGuid) {
      this.waldortGuid = waldortGuid;
   }
   
   public boolean hasShapeLen() {
      return shapeLen > 0.001;
   }
   
   public double getShapeLen() {
      return shapeLen;
   }

   public void setShapeLen(double shapeLen) {
      this.shapeLen = shapeLen;
   }
   
   public void setShapeLen(String shapeLen) {
      this.shapeLen = FennetroConstants.toDouble(shapeLen);
   }
   
   @Override
   public GpsDataAttribValue clone() {
      // The copy is built by parsing toCsvValue with ';' and ':' as separators, so it holds only
      // what that text carries.
      return GeocodingForstbestandInfo.parseCSV(null, toCsvValue(), ';', ':');
   }
}
