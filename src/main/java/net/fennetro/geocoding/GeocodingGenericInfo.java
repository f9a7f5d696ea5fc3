/*
 * Holds a geocoding result for any layer, keeping its attributes in the inherited valueMap rather
 * than in typed fields. Text input goes through parse: JSON is handed to the factory, and CSV goes
 * to parseCsv, which sets the layer key and passes the map to parseMapBase. toPropertyCollection
 * copies each map entry's CSV value out, and hasResult decides whether the map holds more than
 * layer metadata. Each access to valueMap shown here takes valueMapMutex.
 */
package net.fennetro.geocoding;

import java.util.Map;

import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.StringPairTokenizer;

public class GeocodingGenericInfo extends GeocodingInfo
{
   public GeocodingGenericInfo(String layerKey) {
      super(null, null, "csv");
      setLayerKey(layerKey);
   }
   
   public GeocodingGenericInfo(GpsDataObjectValue value) {
      super(value);
   }
   
   @Override
   public String getLayerKey() {
      // Returns only the cached key, with no default, unlike other GeocodingInfo subclasses.
      return super.getLayerKeyCached();
   }
   
   @Override
   public void setLayerKey(String layerKey) {
      // Null becomes "" and other keys are trimmed before storing; the exception is thrown only if
      // the base getter still reports null.
      super.setLayerKey(layerKey == null ? "" : layerKey.trim());
      if (getLayerKey() == null)
         throw new IllegalArgumentException("GeocodingGenericInfo with layerKey is null");
   }
   
   @Override
   public boolean hasResult() {
      synchronized(valueMapMutex) {
         // A failed HTTP code or 204 means no result; after that, map size decides, so a map with
         // just layerKey, layerName and humanReadableTemplate, or those plus the HTTP code, is no
         // result, and any further entry makes one.
         if (isHttpCodeOk() == false || getHttpCode() == 204)
            return false;
         if (valueMap.size() <= 2)
            return false;
         // only meta entries present means no real result
         if (valueMap.size() <= 3) {
            if (valueMap.containsKey("layerKey") && valueMap.containsKey("layerName") && valueMap.containsKey("humanReadableTemplate"))
               return false;
         }
         else if (valueMap.size() <= 4) {
            if (valueMap.containsKey(KEY_HTTPCODE) == true &&
                  valueMap.containsKey("layerKey") && valueMap.containsKey("layerName") && valueMap.containsKey("humanReadableTemplate"))
               return false;
         }
         return true;
      }
   }
   
   @Override
   public String toCSV() {
      return toCSV(',', '=');
   }
   
  @Override
  public String toCSV(char fieldSeparatorChar, char valueSeparatorChar)  {
     return toPropertyCollection().toCSVsimple(true, fieldSeparatorChar, valueSeparatorChar);
  }
   
  @Override
  public PropertyCollection toPropertyCollection() {
     final PropertyCollection prop = new PropertyCollection("GeocodingInfo", "all");
     super.toPropertyCollection(prop);
     synchronized(valueMapMutex) {
        if (valueMap == null)
           return prop;
        for (final String key : valueMap.keySet()) {
           GpsDataAttribValue value = valueMap.get(key);
           // Null entries are skipped rather than written as empty values.
           if (value != null)
              prop.put(key, value.toCsvValue());
        }
     }
     return prop;
  }
  
   @Override
   public String getHumanReadableLabel(String lang) {
      return super.getHumanReadableLabel(lang);
   }
   
   @Override
   public String getHumanReadableTemplate() {
      // The template comes from the map entry "humanReadableTemplate", or "" if it is absent.
      return getCsvMapValue("humanReadableTemplate", "");
   }

   public static GeocodingGenericInfo parse(String csvOrJson, ReverseOptions options, String layerKey, char fieldSeparator, char valueSeparatorChar)
   {
      if (csvOrJson == null || csvOrJson.length() == 0)
         return null;
      // For JSON the layerKey argument is not applied; any failure, including a cast to the wrong
      // type, prints the stack trace and returns null.
      if (FennetroConstants.isJson(csvOrJson) == true) {
         try {
            return (GeocodingGenericInfo)GpsDataAttribFactory.getInstance().createObjectFromJsonStr(null, csvOrJson);
         } catch (Throwable e) {
            e.printStackTrace();
            return null;
         }
      }
      
      return parseCsv(layerKey, csvOrJson, fieldSeparator, valueSeparatorChar, options);
   }
   
   public static GeocodingGenericInfo parseCSV(String polyinput, char fieldSeparator, char valueSeparator, ReverseOptions options)
   {
      return parseCsv(null, polyinput, fieldSeparator, valueSeparator, options);
   }
   
   public static GeocodingGenericInfo parseCsv(String layerKey, String polyInput, char fieldSeparator, char valueSeparator, ReverseOptions options) {
      // Empty input still yields an object carrying the given layer key.
      if (polyInput == null || polyInput.length() == 0) {
         GeocodingGenericInfo info = new GeocodingGenericInfo(layerKey);
         info.setLayerKey(layerKey);
         return info;
      }
      
      final Map<String, String> attribs = StringPairTokenizer.CSVToMap(polyInput, fieldSeparator, '\"', valueSeparator);
      // An explicit layerKey argument wins over a "layerKey" value in the data.
      final String layerKeyTmp = (layerKey == null || layerKey.length() == 0) ? attribs.get("layerKey") : layerKey;
      GeocodingGenericInfo info = new GeocodingGenericInfo(layerKeyTmp);
      info.setResponseRaw(FennetroConstants.toUtf8Bytes(polyInput));
      info.parseMapBase(attribs);
      return info;
   }
   
   @Override
   public String toString() {
      return toCSV();
   }
   
   @Override
   public GpsDataAttribValue clone() {
      // The copy is built by parsing toCsvValue with ';' and ':' as separators and no options.
      return GeocodingGenericInfo.parseCSV(toCsvValue(), ';', ':', null);
   }
   
}
