/*
 * Holds one reverse-geocoded address and fills it from several response forms: Nominatim JSON via
 * parseFromOsmJson, Nominatim XML text via parseFromOsmXml, and a raw response via setResponse.
 * setResponse reads a one-line CSV status itself, or streams XML through this object's own SAX
 * callbacks. A further path reads name=value CSV through parseCSV and parseMapBase. Address parts
 * are read and written through the inherited getCsvMapValue and putCsvMapValue, always with "" as
 * the getter default, so the has* tests and the fallback chains for city, village and street
 * reduce to length checks. toPropertyCollection turns the parts back into the map that toCSV
 * writes and parseCSV reads again. toFormattedAddress builds one display line unless a
 * provider-formatted address was stored.
 */
package net.fennetro.geocoding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Objects;

import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.UrlBuffer;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * An address according to OSM
 */
public class GeocodingAddrInfo extends GeocodingInfo implements ContentHandler {

   private static Logger log = LoggerFactory.getLogger(GeocodingAddrInfo.class.getName());

   /**
    * Address line as delivered by a provider: the third CSV status field, a SAX component of type
    * formatted_address, or the formattedAddress map key. When non-empty it is returned by
    * getFormattedAddress in place of a line built from the parts.
    */
   protected String formattedAddress;

   /**
    * Starts with no coordinates and output "csv", then loads the name/value pairs of the line into
    * this instance through parseCSV.
    */
   public GeocodingAddrInfo(String csv, char fieldSep, char nameValueSep, ReverseOptions options) {
      super(null, null, null, "csv");
      GeocodingAddrInfo.parseCSV(this, csv, fieldSep, nameValueSep);
   }

   public GeocodingAddrInfo(String lat, String lon, String output) {
      super(lat, lon, output);
   }

   public GeocodingAddrInfo(String countryCode, String lat, String lon, String output) {
      super(countryCode, lat, lon, output);
   }

   /**
    * The field initializers, including the SAX text buffer, have run before this body, and the
    * superclass has stored the output type that setResponse uses to choose its parser.
    */
   public GeocodingAddrInfo(String countryCode, String lat, String lon, String output, byte[] response) {
      super(countryCode, lat, lon, output);
      setResponse(response);
   }
   
   /**
    * The factory turns the attribute value into a string map, which parseMapBase loads with export
    * false, so a formattedAddress key is taken over as well.
    */
   public GeocodingAddrInfo(GpsDataObjectValue addressValue) {
      super(null, null, null, "csv");
      GpsDataAttribFactory factory = GpsDataAttribFactory.getInstance();
      Map<String,String> map = factory.toKeyValues(addressValue, true);
      this.parseMapBase(map, false);
   }

   /**
    * Same as the five-argument constructor with no country code.
    */
   public GeocodingAddrInfo(String lat, String lon, String output, byte[] response) {
      this(null, lat, lon, output, response);
   }

   @Override
   public String getLayerKey() {
      return "overlay_nominatim";
   }

   @Override
   public String getInternalAttribName() {
      return "_address";
   }

   @Override
   public String getGpsDataCsvKey() {
      return "_address";
   }

   /**
    *
    * @param lat
    * @param lon
    * @param ro  May be null to use defaults
    */
   @Override
   public UrlBuffer getGeocodingUrl(double lat, double lon, ReverseOptions ro) {
      return getGeocodingUrl(lat, lon, ro, "xml");
   }

   /**
    *
    * @param lat
    * @param lon
    * @param ro  May be null to use defaults
    * @param output "xml"
    */
   public UrlBuffer getGeocodingUrl(double lat, double lon, ReverseOptions ro, String output) {
      // Starts from the superclass URL for the coordinates and appends the query parameters; a
      // null or empty output becomes "xml", the form that parseFromOsmXml and setResponse can
      // read.
      UrlBuffer op = super.getGeocodingUrl(lat, lon, ro);
      // A null ro is replaced by default options so that getCountryCodeFixed below has an object
      // to call.
      if (ro == null)
         ro = new ReverseOptions();     // Use system defaults
      op.append("format",
            output==null || output.length()==0 ? "xml" : output);
      op.append("accept-language", ro.getCountryCodeFixed());
      // Zoom 18 and addressdetails=1 request a building-level result with the separate address
      // parts that the parsers read.
      op.append("zoom", "18");
      op.append("addressdetails", "1");
      return op;
   }

   // ******************* begin getter/setter **************************************

   public String getHouse() {
      // Every getter passes "" as default, so callers can test length() without a null check.
      return getCsvMapValue("house", "");
   }
   public void setHouse(String house) {
      this.putCsvMapValue("house", house);
   }
   public boolean hasVillage() {
      return getVillage().length() > 0;
   }
   public String getVillage() {
      return getCsvMapValue("village", "");
   }
   public void setVillage(String village) {
      this.putCsvMapValue("village", village);
   }
   public String getSuburb() {
      return getCsvMapValue("suburb", "");
   }
   public void setSuburb(String suburb) {
      this.putCsvMapValue("suburb", suburb);
   }
   public String getState() {
      return getCsvMapValue("state", "");
   }
   public void setState(String state) {
      this.putCsvMapValue("state", state);
   }
   public String getState_district() {
      return getCsvMapValue("state_district", "");
   }
   public void setState_district(String stateDistrict) {
      this.putCsvMapValue("state_district", stateDistrict);
   }
   public String getCounty() {
      return getCsvMapValue("county", "");
   }
   public void setCounty(String county) {
      this.putCsvMapValue("county", county);
   }
   public String getCityDistrict() {
      // Stored under the camelCase key cityDistrict, the same key that parseFromOsmJson maps
      // city_district to and that toPropertyCollection writes.
      return getCsvMapValue("cityDistrict", "");
   }
   public void setCityDistrict(String cityDistrict) {
      this.putCsvMapValue("cityDistrict", cityDistrict);
   }
   public String getCity() {
      return getCsvMapValue("city", "");
   }
   public void setCity(String city) {
      this.putCsvMapValue("city", city);
   }
   public boolean hasCity() {
      return getCity().length() > 0;
   }

   /**
    * Takes the first non-empty of city, village, suburb and county, else "". For example, city ""
    * and village "Northfield" gives "Northfield"; only a county set gives the county.
    */
   private String getCityOrVillage() {
      String city = getCity();
      if (city.length() == 0)
         city = getVillage();
      if (city.length() == 0)
         city = getSuburb();
      if (city.length() == 0)
         city = getCounty();
      return city;
   }

   /**
    * Also used by toPropertyCollection for the "city" key, so a record holding only a village is
    * written out with that village as city too.
    */
   public String getCityBestTry() {
      return getCityOrVillage();
   }

   public String getCountry() {
      return getCsvMapValue("country", "");
   }
   public boolean hasCountry() {
      return getCountry().length() > 0;
   }
   public void setCountry(String country) {
      this.putCsvMapValue("country", country);
   }

   public String getPlace() {
      return getCsvMapValue("place", "");
   }
   public void setPlace(String place) {
      this.putCsvMapValue("place", place);
   }

   public String getHouseNumber() {
      // Uses the camelCase key houseNumber, matching the JSON mapping from house_number and the
      // CSV key.
      return getCsvMapValue("houseNumber", "");
   }
   
   public boolean hasHouseNumber() {
      return getHouseNumber().length() > 0;
   }
   
   public void setHouseNumber(String housenumber) {
      this.putCsvMapValue("houseNumber", housenumber);
   }

   public String getPostalCode() {
      return getCsvMapValue("postalCode", "");
   }
   public void setPostalCode(String postalCode) {
      this.putCsvMapValue("postalCode", postalCode);
   }

   public String getStreet() {
      return getCsvMapValue("street", "");
   }
   
   @Deprecated
   public String getStreetBestTry() {
      return getStreet();
   }

   public void setStreet(String street) {
      this.putCsvMapValue("street", street);
   }
   
   public boolean hasStreet() {
      return getStreet().length() > 0;
   }

   // ******************* end getter/setter **************************************

   private void readAddrAttrib(ObjectNode addrNode, String nominatimName, String fennetroName) {
      // Copies a JSON address field into valueMap under the local key only when the key exists and
      // its text is non-empty. An empty JSON string therefore leaves the field unset and the has*
      // checks false.
      if(addrNode.has(nominatimName)) {
         String val = addrNode.get(nominatimName).asText();
         if(val.length() > 0) {
            valueMap.put(fennetroName, new GpsDataTrivialValue(val));
         }
      }
   }

   private void readAddrAttrib(ObjectNode addrNode, String name) {
      readAddrAttrib(addrNode, name, name);
   }

   /**
    * The caller's lat and lon, when not null, replace the coordinates in the JSON. root must
    * contain lat and lon, since get returns null for a missing key; asDouble(0) yields 0 for
    * non-numeric text.
    */
   public static GeocodingAddrInfo parseFromOsmJson(JsonNode root, Double lat, Double lon) {
      double osmLat = root.get("lat").asDouble(0);
      double osmLon = root.get("lon").asDouble(0);
      // For example, lat null and JSON lat "52.5" give latfix 52.5, which becomes the string
      // "52.5" in the constructor below.
      double latfix = (lat != null) ? lat : osmLat;
      double lonfix = (lon != null) ? lon : osmLon;

      GeocodingAddrInfo addrInfo = new GeocodingAddrInfo((String) null, ""+latfix, ""+lonfix, (String) null);

      if(root.has("boundingbox")) {
         // The node must be an array of at least four numbers; its entries go to the
         // KmlBoundingBox constructor in the order 1, 3, 0, 2. Nominatim lists them as south,
         // north, west, east.
         ArrayNode boudingbox = (ArrayNode)root.get("boundingbox");
         addrInfo.setBoundingBox(new KmlBoundingBox(
              boudingbox.get(1).asDouble(),
              boudingbox.get(3).asDouble(),
              boudingbox.get(0).asDouble(),
              boudingbox.get(2).asDouble()));
      }

      // A missing address object gives null and skips all field mapping, leaving only the
      // coordinates and the bounding box.
      ObjectNode addrNode = (ObjectNode)root.get("address");
      if (addrNode != null) {
         addrInfo.readAddrAttrib(addrNode, "road", "street");
         addrInfo.readAddrAttrib(addrNode, "house_number", "houseNumber");
         addrInfo.readAddrAttrib(addrNode, "country");
         addrInfo.readAddrAttrib(addrNode, "country_code", "countryCode");
         addrInfo.readAddrAttrib(addrNode, "suburb");
         addrInfo.readAddrAttrib(addrNode, "village");
         addrInfo.readAddrAttrib(addrNode, "city");
         addrInfo.readAddrAttrib(addrNode, "postcode", "postalCode");
         addrInfo.readAddrAttrib(addrNode, "state");
         addrInfo.readAddrAttrib(addrNode, "city_district", "cityDistrict");
         addrInfo.readAddrAttrib(addrNode, "house");
         addrInfo.readAddrAttrib(addrNode, "place");

         // Fallbacks run only while the field is still empty: city from town, then city_district;
         // village from hamlet, then neighbourhood. If town is present but its text is empty,
         // hasCity stays false and city_district is still tried.
         if(!addrInfo.hasCity() && addrNode.has("town")) {
            addrInfo.setCity(addrNode.get("town").asText());
         }
         if(!addrInfo.hasCity() && addrNode.has("city_district")) {
            addrInfo.setCity(addrNode.get("city_district").asText());
         }
         if(!addrInfo.hasVillage() && addrNode.has("hamlet")) {
            addrInfo.setVillage(addrNode.get("hamlet").asText());
         }
         if(!addrInfo.hasVillage() && addrNode.has("neighbourhood")) {
            addrInfo.setVillage(addrNode.get("neighbourhood").asText());
         }
      }

      return addrInfo;
   }

   /**
    * The first argument is passed as the country code twice: through the constructor and again
    * through setCountryCode. A parsed country_code later replaces it. The setters repeat what the
    * constructor was given before the raw bytes are stored.
    */
   public static GeocodingAddrInfo parseFromOsmXml(String layerKey, String lat, String lon, String output, byte[] response) {
      GeocodingAddrInfo gin = new GeocodingAddrInfo(layerKey, lat, lon, output);
      gin.setCountryCode(layerKey);
      gin.setLat(lat);
      gin.setLon(lon);
      gin.setOutput(output);
      gin.setResponseRaw(response);

      if ("xml".equals(output)) {
         String str = gin.getResponseStr();
         // A body containing the Nominatim error element is reported as 404 and returned at once
         // with no address parts and without rebuilding the CSV map.
         if (str.contains("<error>Unable to geocode</error>")) {
            gin.setHttpCode(404);
            return gin;
         } else if (str.contains("DB_Error")) {
           // A DB_Error body is reported as 503 and returned early in the same way, after logging
           // the body.
           gin.setHttpCode(503);
           log.error("Error reverse geocoding response: " + str);
           return gin;
         } else {
            try {
               // Primary tags are mapped first; the fallback chains below only fill a field that
               // hasCity, hasVillage or hasStreet still reports as empty.
               gin.setStreet(ReplaceVariable.extract(str, "road"));
               gin.setHouseNumber(ReplaceVariable.extract(str, "house_number"));
               gin.setCountry(ReplaceVariable.extract(str, "country"));
               gin.setCountryCode(ReplaceVariable.extract(str, "country_code"));
               gin.setSuburb(ReplaceVariable.extract(str, "suburb"));
               gin.setVillage(ReplaceVariable.extract(str, "village"));
               gin.setCity(ReplaceVariable.extract(str, "city"));
               gin.setPostalCode(ReplaceVariable.extract(str, "postcode"));
               gin.setState(ReplaceVariable.extract(str, "state"));
               gin.setCountryCode(ReplaceVariable.extract(str, "country_code"));
               // The lat and lon read from the result element are stored as snap-in coordinates,
               // so the requested lat and lon set above are left as they are.
               gin.setLatSnapin(ReplaceVariable.extract(str, "result", "lat"));
               gin.setLonSnapin(ReplaceVariable.extract(str, "result", "lon"));

               // Accuracy is set to 0 for this form, and toPropertyCollection writes it because it
               // is not -1.
               gin.setAccuracy(0);

               // City is filled in the order town, village, city_district, county, hamlet,
               // neighbourhood. For example, with no city or town tag but a village tag
               // "Oberdorf", city becomes "Oberdorf" and village keeps "Oberdorf" from the earlier
               // setVillage.
               if (!gin.hasCity()) {
                  gin.setCity(ReplaceVariable.extract(str, "town"));
               }
               if (!gin.hasCity()) {
                  gin.setCity(ReplaceVariable.extract(str, "village"));
               }
               if (!gin.hasCity()) {
                  gin.setCity(ReplaceVariable.extract(str, "city_district"));
               }
               if (!gin.hasCity()) {
                  // A county such as "Kreis Nord" contains a blank and is skipped, while
                  // "Nordkreis" would become the city.
                  String county = ReplaceVariable.extract(str, "county");
                  // only a county name without blanks is taken as city
                  if (county != null && !county.contains(" ")) {
                     gin.setCity(county);
                  }
               }
               if (!gin.hasCity()) {
                  gin.setCity(ReplaceVariable.extract(str, "hamlet"));
               }
               if (!gin.hasCity()) {
                  gin.setCity(ReplaceVariable.extract(str, "neighbourhood"));
               }

               if (!gin.hasVillage()) {
                  gin.setVillage(ReplaceVariable.extract(str, "hamlet"));
               }
               if (!gin.hasVillage()) {
                  gin.setVillage(ReplaceVariable.extract(str, "neighbourhood"));
               }

               // fall back to pedestrian area or building as street
               if (!gin.hasStreet()) {
                  gin.setStreet(ReplaceVariable.extract(str, "pedestrian"));
               }
               if (!gin.hasStreet()) {
                  gin.setStreet(ReplaceVariable.extract(str, "building"));
               }
            }
            catch (RuntimeException e) {
               // The failure is logged with the whole response and rethrown, so the caller gets no
               // partly filled object.
               e.printStackTrace();
               log.error("Can't parse reverse geocoding response string: "+str + ": " + e.toString());
               throw e;
            }
         }
      }
      else {
         // Any output other than "xml" is logged, and the object is returned with its coordinates
         // and raw bytes only.
         log.error("Can't parse reverse geocode type '" + output + "'");
      }
      // Rebuilds the CSV map from toPropertyCollection, so derived keys are stored too; for
      // example, with city empty and suburb set, the map gets city equal to the suburb through
      // getCityBestTry.
      gin.setCsvMap(gin.toPropertyCollection().getMapSimple());
      return gin;
   }

   /**
    * Comma as separator and no charset.
    */
   public String getFormattedAddress() {
      return getFormattedAddress(",", null);
   }

   public boolean hasProviderFormattedAddress() {
      return formattedAddress != null && formattedAddress.length() > 0;
   }

   public String getProviderFormattedAddress() {
      return formattedAddress==null ? "" : formattedAddress;
   }

   public void setProviderFormattedAddress(String formattedAddress) {
      this.formattedAddress = formattedAddress;
   }

   /**
    * A stored provider address wins, and delim is then ignored; only when none is stored is the
    * line built from the parts.
    */
   public String getFormattedAddress(String delim, String charSet) {
      if (hasProviderFormattedAddress())
         return getProviderFormattedAddress();
      return toFormattedAddress(delim, charSet);
   }

   /**
    * Counts how many of five parts are present, from 0 to 5. Street, postal code and city give 3;
    * city here also counts village, suburb or county through getCityOrVillage.
    */
   public int getAccurracy() {
      int ret = 0;
      if (getStreet().length() > 0) ret++;
      if (getHouseNumber().length() > 0) ret++;
      if (getPostalCode().length() > 0) ret++;
      if (getCityOrVillage().length() > 0) ret++;
      if (getCountry().length() > 0) ret++;
      return ret;
   }

   @Override
   public boolean hasResult() {
      // A record with only a street or only a suburb counts as no result, so toFormattedAddress
      // returns "" for it.
      return hasProviderFormattedAddress() || hasCity() || hasVillage();
   }

   public String toFormattedAddress(String separator, String utf8Charset) {
      if (!hasResult())
         return "";
      // A null or empty separator becomes ",", and only its first character is handed to
      // CsvBuffer.
      if (separator == null || separator.length() == 0)
         separator = ",";
      // With a newline separator each part starts a fresh line with no leading blank; any other
      // separator is followed by a blank, giving for example ", ".
      String sp = separator.equals("\n") ? "" : " ";

      CsvBuffer cb = new CsvBuffer(56, separator.charAt(0));
      // e.g. "Beispielweg 1, D-12345 Musterstadt"
      if (hasStreet())
         cb.add(getStreet());
      if (hasHouseNumber()) {
         // A house number is appended to the street inside the same field after a blank. Without a
         // street it becomes a field of its own.
         if (hasStreet()) {
            cb.appendRaw(" ");
            cb.appendRaw(getHouseNumber());
         }
         else cb.add(getHouseNumber());
      }

      // Germany is detected from a country code starting with de_DE or from the country name
      // Deutschland.
      boolean isD = getCountryCode().startsWith("de_DE");
      if (!isD)
         isD = "Deutschland".equals(getCountry());

      if (isD) {
         // For example, street "Mainweg", number "5", postal code "12345" and city "Stadt" in
         // Germany give "Mainweg 5, D-12345 Stadt".
         cb.add(sp + "D-" + getPostalCode()).appendRaw(" " + getCityOrVillage());
      }
      else {
         // Outside Germany the postal code has no prefix, and the country is added as a last field
         // below, as in "Mainweg 5, 1234 Town, Land".
         cb.add(sp + getPostalCode()).appendRaw(" " + getCityOrVillage());
      }

      if (!isD && hasCountry())
         cb.add(sp + getCountry());

      return cb.toString();
   }

   /**
    * Sets the raw response and parses it according to the output type.
    * <p/>
    * For CSV output the provider formatted address gets <pre>
    * &#034; replaced by "
    * </pre>
    */
   public void setResponse(byte[] response) {
      // Stored first, so getResponseStr and getResponse in the branches below read the new bytes.
      this.response = response;
      // Empty input resets the HTTP code, accuracy and provider address but leaves the address
      // parts as they were.
      if (response == null || response.length < 1) {
         setHttpCode(0);
         setAccuracy(0);
         formattedAddress = null;
      }
      else if ("csv".equals(getOutput())) {
         String str = getResponseStr();
         try {
            // Only the first line is used; its fields are HTTP code, accuracy and provider
            // address, in that order. Fewer fields leave the later values untouched; a non-numeric
            // code or accuracy raises NumberFormatException, which is logged and rethrown.
            String[] lines = str.split("\n");
            // only the first line is parsed
            if (lines.length > 0) {
               String[] details = StringPairTokenizer.parseLine(lines[0]);

               if (details.length > 0) {
                  int httpErr = Integer.parseInt(details[0]);
                  setHttpCode(httpErr);
               }
               if (details.length > 1) {
                  int accuracy = Integer.parseInt(details[1]);
                  setAccuracy(accuracy);
               }
               if (details.length > 2) {
                  formattedAddress = details[2];
                  // The entity &#034; in the provider address is turned back into a double quote.
                  if (formattedAddress != null && formattedAddress.contains("&#034;")) {
                     formattedAddress = ReplaceVariable.replaceAll(formattedAddress, "&#034;", "\"");
                  }
               }
            }
         }
         catch (RuntimeException e) {
            e.printStackTrace();
            log.error("Can't parse reverse geocoding response string: "+str + ": " + e.toString());
            throw e;
         }
      }
      else if ("xml".equals(getOutput())) {
         byte[] ba = getResponse();
         try {
            // This object is the content handler, so the SAX callbacks below set the address parts
            // while parse runs. Any Throwable, including a parser setup failure, is rethrown as
            // IllegalArgumentException carrying the response text.
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // do not resolve external entities of the response
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ByteArrayInputStream is = new ByteArrayInputStream(ba);
            InputSource in = new InputSource(is);
            reader.setContentHandler(this);
            reader.parse(in);
         }
         catch (Throwable e) {
            e.printStackTrace();
            log.error("Can't parse reverse geocoding response string: "+getResponseStr() + ": " + e.toString());
            throw new IllegalArgumentException("Can't parse reverse geocoding response string: "+getResponseStr() + ": " + e.toString());
         }
      }
   }

   // ************************** begin implementing ContentHandler ************************

   public void characters(char[] ch, int start, int length) throws SAXException {
      // Text may arrive in several chunks per element, so it is collected here and cleared by
      // startElement and endElement.
      character.append(ch, start, length);
   }

   /**
    * True from the start to the end of an address_component element.
    */
   private transient boolean in_address_component;

   /**
    * Set by each type element that is read while the street-address branch below is not active:
    * true for street_address or route, false for any other value. In the sample in main, the first
    * result's type street_address sets it, and the second result's type locality clears it, so the
    * components of later results are ignored.
    */
   private transient boolean inType_street_address;

   private transient StringBuilder character = new StringBuilder();

   /**
    * Text of the last long_name in the current component; the component's type elements come after
    * it and use this value.
    */
   private transient String longName;

   public void endDocument() throws SAXException {
   }

   public void endElement(String uri, String localName, String qName)
         throws SAXException {
      // Both flags set: each type inside the component maps the held long name to one field, and
      // types such as political match no branch and change nothing.
      if (in_address_component && inType_street_address) {
         if (localName.equalsIgnoreCase("type")) {
            String type = character.toString().trim();
            character.setLength(0);
            if ("route".equals(type)) {
               setStreet(longName);
            } else if ("locality".equals(type)) {
               setCity(longName);
            } else if ("street_number".equals(type)) {
               setHouseNumber(longName);
            } else if ("administrative_area_level_3".equals(type)) {
               setCounty(longName);
            } else if ("administrative_area_level_2".equals(type)) {
               setState_district(longName);
            } else if ("administrative_area_level_1".equals(type)) {
               setState(longName);
            } else if ("country".equals(type)) {
               setCountry(longName);
            } else if ("postal_code".equals(type)) {
               setPostalCode(longName);
            }
            else if ("formatted_address".equals(type)) {
               setProviderFormattedAddress(longName);
            }
         } else if (localName.equalsIgnoreCase("long_name")) {
            // Kept until the next long_name, so a component with several type elements applies the
            // same name to each of them.
            longName = character.toString().trim();
            character.setLength(0);
         }
      } else if (localName.equalsIgnoreCase("type")) {
         String type = character.toString().trim();
         inType_street_address = "street_address".equals(type) || "route".equals(type);
      }

      // The flag is lowered when the component closes, so type elements between components are
      // evaluated by the branch above.
      if (localName.equals("address_component")) {
         in_address_component = false;
      }
      // Cleared after every element so that text such as a formatted_address body never leaks into
      // the next long_name or type.
      character.setLength(0);
   }

   public void endPrefixMapping(String prefix) throws SAXException {
   }

   public void ignorableWhitespace(char[] ch, int start, int length)
         throws SAXException {
   }

   public void processingInstruction(String target, String data)
         throws SAXException {
   }

   public void setDocumentLocator(Locator locator) {
   }

   public void skippedEntity(String name) throws SAXException {
   }

   public void startDocument() throws SAXException {
   }

   public void startElement(String uri, String localName, String qName,
         Attributes atts) throws SAXException {
      // Clearing at the start of a component drops text gathered between components.
      if (localName.equals("address_component")) {
         in_address_component = true;
         character.setLength(0);
      }
   }

   public void startPrefixMapping(String prefix, String uri)
         throws SAXException {
   }

   // ************************** end implementing ContentHandler ************************


   public static GeocodingAddrInfo parseCSVAddr(String csv) {
      // Parses a comma-separated line of name=value pairs into a new instance, or returns null for
      // input of at most one character.
      return parseCSV(null, csv, ',', '=');
   }

   @Override
   public String toCSV() {
      return toCSV(',', '=');
   }

   @Override
   public String toCSV(char fieldSep, char nameValueSep) {
      // Writes the same keys that parseCSV and parseMapBase read back, so toCSV followed by
      // parseCSVAddr gives an equal value map.
      PropertyCollection props = toPropertyCollection();
      return props.toCSVsimple(true, fieldSep, nameValueSep);
   }

   /**
    * Example:
    * <pre>
    * lat=53.66,lon=10.00,street=Beispielweg,postalCode=12345,city=Musterstadt,country=Deutschland,countryCode=de
    * </pre>
    */
   public static GeocodingAddrInfo parseCSV(GeocodingAddrInfo gin, String csv, char fieldSep, char nameValueSep) {
      // Null, "" or a single character such as "x" gives null instead of an instance.
      if (csv == null || csv.length() <= 1)
         return null;
      Map<String,String> map = StringPairTokenizer.CSVToMap(csv, fieldSep, '"', nameValueSep);
      // Without a target instance, one is created from the lat, lon and output keys; any missing
      // key is passed as null.
      if (gin == null) {
         String lat = map.get("lat");
         String lon = map.get("lon");
         String output = map.get("output");
         gin = new GeocodingAddrInfo(lat, lon, output);
      }
      gin.parseMapBase(map, false);

      return gin;
   }

   @Override
   public void parseMapBase(Map<String,String> map, boolean export) {
      super.parseMapBase(map, export);
      // A missing key sets null, which hasProviderFormattedAddress treats as no provider address.
      setProviderFormattedAddress(map.get("formattedAddress"));
   }

   @Override
   public PropertyCollection toPropertyCollection() {
      // Each part is written only when non-empty, and accuracy only when it is not -1. Because
      // city comes from getCityBestTry, a record with only a village gets both village and city
      // after a toCSV and parseCSV round trip.
      PropertyCollection txt = new PropertyCollection("GeocodingInfo", "all");
      super.toPropertyCollection(txt);
      if (getAccuracy() != -1)
         txt.put("accuracy", getAccuracy());
      if (getStreet().length() > 0)
         txt.put("street", getStreet());
      if (getSuburb().length() > 0)
         txt.put("suburb", getSuburb());
      if (getCityDistrict().length() > 0)
         txt.put("cityDistrict", getCityDistrict());
      if (getPostalCode().length() > 0)
         txt.put("postalCode", getPostalCode());
      if (getVillage().length() > 0)
         txt.put("village", getVillage());
      if (getCityBestTry().length() > 0)
         txt.put("city", getCityBestTry());
      if (getCounty().length() > 0)
         txt.put("county", getCounty());
      if (getState().length() > 0)
         txt.put("state", getState());
      if (getHouseNumber().length() > 0)
         txt.put("houseNumber", getHouseNumber());
      if (getCountry().length() > 0)
         txt.put("country", getCountry());
      if (getCountryCode().length() > 0)
         txt.put("countryCode", getCountryCode());

      if (hasProviderFormattedAddress()) {
         txt.put("formattedAddress", getProviderFormattedAddress());
      }

      return txt;
   }

   /**
    * For testing only.
    */
   public static void main(String[] args) {
      // Demonstration that parses a CSV line, round-trips a provider address through toCSV, and
      // feeds an XML response to the SAX handler.
      GeocodingAddrInfo tst = parseCSV(null, "lat=53.662215,lon=10.002946,street=Oehleckerring,suburb=Langenhorn,postalCode=22419,city=Langenhorn,state=Hamburg,country=Deutschland,countryCode=de,resource=netwakeNominatim", ',', '=');
      log.info("hasResult=" + tst.hasResult());

      // A null response makes setResponse reset the HTTP code, accuracy and provider address, so
      // FIRST prints an empty address.
      GeocodingAddrInfo gin = new GeocodingAddrInfo("de", "47.556", "9.455", "csv", null);
      System.out.println("FIRST: " + gin.getProviderFormattedAddress());
      gin.setProviderFormattedAddress("Mainstreet, Tokio");
      String str = gin.toCSV();
      System.out.println("OLD: " + str);
      GeocodingAddrInfo another = GeocodingAddrInfo.parseCSVAddr(str);
      System.out.println("NEW: " + another.toString());
      String addr = another.getFormattedAddress();
      System.out.println("address=" + addr);

      String xml = "<GeocodeResponse><status>OK</status><result><type>street_address</type><formatted_address>Beispielweg 100, 88662 \u00dcberlingen, Deutschland</formatted_address><address_component><long_name>100</long_name><short_name>100</short_name><type>street_number</type></address_component><address_component><long_name>Beispielweg</long_name><short_name>Beispielweg</short_name><type>route</type></address_component><address_component><long_name>\u00dcberlingen</long_name><short_name>\u00dcberlingen</short_name><type>locality</type><type>political</type></address_component><address_component><long_name>Bodenseekreis</long_name><short_name>Bodenseekreis</short_name><type>administrative_area_level_3</type><type>political</type></address_component><address_component><long_name>T\u00fcbingen</long_name><short_name>T\u00dc</short_name><type>administrative_area_level_2</type><type>political</type></address_component><address_component><long_name>Baden-W\u00fcrttemberg</long_name><short_name>BW</short_name><type>administrative_area_level_1</type><type>political</type></address_component><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><address_component><long_name>88662</long_name><short_name>88662</short_name><type>postal_code</type></address_component><geometry><location><lat>47.7821500</lat><lng>9.1671200</lng></location><location_type>ROOFTOP</location_type><viewport><southwest><lat>47.7808010</lat><lng>9.1657710</lng></southwest><northeast><lat>47.7834990</lat><lng>9.1684690</lng></northeast></viewport></geometry></result><result><type>locality</type><type>political</type><formatted_address>\u00dcberlingen, Deutschland</formatted_address><address_component><long_name>\u00dcberlingen</long_name><short_name>\u00dcberlingen</short_name><type>locality</type><type>political</type></address_component><address_component><long_name>Bodenseekreis</long_name><short_name>Bodenseekreis</short_name><type>administrative_area_level_3</type><type>political</type></address_component><address_component><long_name>T\u00fcbingen</long_name><short_name>T\u00dc</short_name><type>administrative_area_level_2</type><type>political</type></address_component><address_component><long_name>Baden-W\u00fcrttemberg</long_name><short_name>BW</short_name><type>administrative_area_level_1</type><type>political</type></address_component><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><geometry><location><lat>47.7661746</lat><lng>9.1702772</lng></location><location_type>APPROXIMATE</location_type><viewport><southwest><lat>47.7456198</lat><lng>9.0654361</lng></southwest><northeast><lat>47.8591685</lat><lng>9.2561309</lng></northeast></viewport><bounds><southwest><lat>47.7456198</lat><lng>9.0654361</lng></southwest><northeast><lat>47.8591685</lat><lng>9.2561309</lng></northeast></bounds></geometry></result><result><type>postal_code</type><formatted_address>88662 \u00dcberlingen, Deutschland</formatted_address><address_component><long_name>88662</long_name><short_name>88662</short_name><type>postal_code</type></address_component><address_component><long_name>\u00dcberlingen</long_name><short_name>\u00dcberlingen</short_name><type>locality</type><type>political</type></address_component><address_component><long_name>Bodenseekreis</long_name><short_name>Bodenseekreis</short_name><type>administrative_area_level_3</type><type>political</type></address_component><address_component><long_name>T\u00fcbingen</long_name><short_name>T\u00dc</short_name><type>administrative_area_level_2</type><type>political</type></address_component><address_component><long_name>Baden-W\u00fcrttemberg</long_name><short_name>BW</short_name><type>administrative_area_level_1</type><type>political</type></address_component><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><geometry><location><lat>47.7654618</lat><lng>9.1450009</lng></location><location_type>APPROXIMATE</location_type><viewport><southwest><lat>47.7126050</lat><lng>9.0619669</lng></southwest><northeast><lat>47.8589150</lat><lng>9.2557960</lng></northeast></viewport><bounds><southwest><lat>47.7126050</lat><lng>9.0619669</lng></southwest><northeast><lat>47.8589150</lat><lng>9.2557960</lng></northeast></bounds></geometry></result><result><type>administrative_area_level_3</type><type>political</type><formatted_address>Bodenseekreis, Deutschland</formatted_address><address_component><long_name>Bodenseekreis</long_name><short_name>Bodenseekreis</short_name><type>administrative_area_level_3</type><type>political</type></address_component><address_component><long_name>T\u00fcbingen</long_name><short_name>T\u00dc</short_name><type>administrative_area_level_2</type><type>political</type></address_component><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><geometry><location><lat>47.7136785</lat><lng>9.4149697</lng></location><location_type>APPROXIMATE</location_type><viewport><southwest><lat>47.5797789</lat><lng>9.0654361</lng></southwest><northeast><lat>47.8821763</lat><lng>9.7447206</lng></northeast></viewport><bounds><southwest><lat>47.5797789</lat><lng>9.0654361</lng></southwest><northeast><lat>47.8821763</lat><lng>9.7447206</lng></northeast></bounds></geometry></result><result><type>administrative_area_level_2</type><type>political</type><formatted_address>T\u00fcbingen, Deutschland</formatted_address><address_component><long_name>T\u00fcbingen</long_name><short_name>T\u00dc</short_name><type>administrative_area_level_2</type><type>political</type></address_component><address_component><long_name>Baden-W\u00fcrttemberg</long_name><short_name>BW</short_name><type>administrative_area_level_1</type><type>political</type></address_component><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><geometry><location><lat>48.1747666</lat><lng>9.3923503</lng></location><location_type>APPROXIMATE</location_type><viewport><southwest><lat>47.5797789</lat><lng>8.6487474</lng></southwest><northeast><lat>48.6319261</lat><lng>10.2416219</lng></northeast></viewport><bounds><southwest><lat>47.5797789</lat><lng>8.6487474</lng></southwest><northeast><lat>48.6319261</lat><lng>10.2416219</lng></northeast></bounds></geometry></result><result><type>administrative_area_level_1</type><type>political</type><formatted_address>Baden-W\u00fcrttemberg, Deutschland</formatted_address><address_component><long_name>Baden-W\u00fcrttemberg</long_name><short_name>BW</short_name><type>administrative_area_level_1</type><type>political</type></address_component><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><geometry><location><lat>48.6616037</lat><lng>9.3501336</lng></location><location_type>APPROXIMATE</location_type><viewport><southwest><lat>47.5323664</lat><lng>7.5117568</lng></southwest><northeast><lat>49.7913278</lat><lng>10.4955731</lng></northeast></viewport><bounds><southwest><lat>47.5323664</lat><lng>7.5117568</lng></southwest><northeast><lat>49.7913278</lat><lng>10.4955731</lng></northeast></bounds></geometry></result><result><type>country</type><type>political</type><formatted_address>Deutschland</formatted_address><address_component><long_name>Deutschland</long_name><short_name>DE</short_name><type>country</type><type>political</type></address_component><geometry><location><lat>51.1656910</lat><lng>10.4515260</lng></location><location_type>APPROXIMATE</location_type><viewport><southwest><lat>47.2701114</lat><lng>5.8663425</lng></southwest><northeast><lat>55.0583470</lat><lng>15.0418961</lng></northeast></viewport><bounds><southwest><lat>47.2701114</lat><lng>5.8663425</lng></southwest><northeast><lat>55.0583470</lat><lng>15.0418961</lng></northeast></bounds></geometry></result></GeocodeResponse>";
      byte[] xmlBytes = FennetroConstants.toUtf8Bytes(xml);
      // With output "xml" the bytes go through the SAX handler, and only the components of the
      // first result are applied, as traced at inType_street_address.
      GeocodingAddrInfo snapin = new GeocodingAddrInfo("47.781873644228", "9.1668812595902", "xml", xmlBytes);
      snapin.setResource("watcheeREST/GoogleV3");
      System.out.println("NEW: " + snapin.toCSV());
      System.out.println("NEW: " + snapin.toCSV(';', ':'));

   }

   public String getRequestUrl() {
      return requestUrl;
   }

   public void setRequestUrl(String requestUrl) {
      this.requestUrl = requestUrl;
   }

   /**
    * Transient and not written by toPropertyCollection, so it is lost on a CSV round trip.
    */
   private transient String requestUrl;

   @Override
   public String getHumanReadableLabel(String attribName) {
      // The attribute name is not used; the label is always the formatted address.
      return this.getFormattedAddress();
   }

   @Override
   public GpsDataAttribValue clone() {
      // Copies by writing this value to CSV and parsing it into a new instance with ';' and ':' as
      // separators; a result of at most one character gives null.
      String csv = this.toCsvValue();
      return parseCSV(null, csv, ';', ':'); // TODO:Use constants
   }

   @Override
   public boolean equals(Object argv) {
      // The same instance is equal. An object of another class is left to the superclass. Two
      // GeocodingAddrInfo objects are compared by valueMap only, which does not include the
      // formattedAddress and requestUrl fields.
      if(argv == this)
         return true;
      if(!(argv instanceof GeocodingAddrInfo))
         return super.equals(argv);
      GeocodingAddrInfo other = (GeocodingAddrInfo)argv;
      return Objects.equals(valueMap, other.valueMap);
   }
}
