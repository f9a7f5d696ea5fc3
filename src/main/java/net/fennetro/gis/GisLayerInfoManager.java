/*
 * Keeps an insertion-ordered registry of GisLayerInfo objects keyed by layer key, and every access
 * to the map synchronizes on the map itself. Layers come from the built-in defaults (two Google
 * entries, then two OSM entries), from account attributes, or from comma-separated or JSON-array
 * strings. Adding a key that is already present hands the new object to the stored entry's update
 * method, so the stored entry keeps its place. Readers get snapshot arrays (optionally filtered by
 * type), a comma-joined key list, a JSON array, or a sort that puts base layers first and orders
 * them by localized name.
 */
package net.fennetro.gis;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.xbservice.account.AccountTO;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

/**
 * Manage list of GisLayerInfo
 * 
 */
public class GisLayerInfoManager {
   private static Logger log = LoggerFactory.getLogger(GisLayerInfoManager.class.getName());

   public static String LAYER_TYPE_KACHEL = "kachel";              // Online slippy XYZ tiles https://wiki.openstreetmap.org/wiki/Slippy_map_tilenames
   public static String LAYER_TYPE_KACHEL_LOCAL = "kachelLocal";   // Local slippy XYZ tiles (folder structure with png images)
   public static String LAYER_TYPE_VECTOR = "vector";              // KML file for example
   public static String LAYER_TYPE_MAPSFORGE = "mapsforge";         // Online MAPSFORGE tiles
   public static String LAYER_TYPE_MAPSFORGE_LOCAL = "mapsforgeLocal"; // Local Mapsforge files
   public static String LAYER_TYPE_VECTORTILE = "vectortile"; //vectortiles, Mapbox
   public static String LAYER_TYPE_WMS = "wms";

   @Deprecated
   public static String LAYER_TYPE_OSM = "osm";
   @Deprecated
   public static String LAYER_TYPE_GOOGLE = "google";
   @Deprecated
   public static String LAYER_TYPE_KML = "kml";

   /**
    * Holds a template with a ${layerKey} placeholder for guessLayerUrl; it is never null or empty,
    * because setLayerUrlDefault substitutes a built-in template for such input.
    */
   private String layerUrlDefault; // http://localhost:8080/mapproxy/tiles/1.0.0/${layerKey}/EPSG900913/${z}/${x}/${y}.png
   /**
    * LinkedHashMap keeps insertion order, so default layers stay first in every array, in toString
    * and in toJson. The map also serves as the lock object.
    */
   private Map<String, GisLayerInfo> layerMap;


   public GisLayerInfoManager(String layerUrlDefault, boolean initDefaultLayers) {
      log.debug("Ctor GisLayerInfoManager");
      // The map must exist before initDefaultLayers runs, because that method locks on it and
      // fills it.
      this.layerMap = new LinkedHashMap<String, GisLayerInfo>();
      setLayerUrlDefault(layerUrlDefault);
      if (initDefaultLayers) {
         initDefaultLayers();
      }
   }

   public GisLayerInfoManager(String layerUrlDefault) {
      this(layerUrlDefault, true);
   }

   private void initDefaultLayers() {
      // Google layers are added before OSM layers, which fixes their order. addGisLayerInfo locks
      // the same monitor again, which Java allows because the lock is reentrant.
      synchronized (this.layerMap) {
         this.layerMap.clear();
         addDefaultGoogleLayers();
         addDefaultOsmLayers();
      }
   }

   public void addDefaultOsmLayers() {
      GisLayerInfo gli;

      gli = new GisLayerInfo("base_mapnik", "OSM Street Map", null, true, true, LAYER_TYPE_KACHEL);
      gli.addLayerName("de", "OSM Standardkarte");
      addGisLayerInfo(gli);

      gli = new GisLayerInfo("overlay_mapnik", "OSM Transparent", null, true, false, LAYER_TYPE_KACHEL);
      gli.addLayerName("de", "OSM Transparent");
      addGisLayerInfo(gli);
   }

   /** Guess the layer URL by key. */
   public String guessLayerUrl(String layerKey) {
      // Only ${layerKey} is replaced; ${z}, ${x} and ${y} are left for the caller. For example,
      // key "base_mapnik" turns the path segment ${layerKey} into base_mapnik.
      return this.layerUrlDefault.replace("${layerKey}", layerKey);
   }

   /** Add default google layers */
   public void addDefaultGoogleLayers() {
      GisLayerInfo li;

      li = new GisLayerInfo("GOOGLE_STREET", "Google Street", null, false, true, LAYER_TYPE_KACHEL);
      li.addLayerName("de", "Google Straße");
      addGisLayerInfo(li);

      li = new GisLayerInfo("GOOGLE_SAT", "Google Satellite", null, false, true, LAYER_TYPE_KACHEL);
      li.addLayerName("de", "Google Luftbild");
      addGisLayerInfo(li);
   }

   /**
    * Init the default layerUrlDefault, re-create the default layers for base map
    * and add the layers configured in the account attributes
    * "displayOsmUrls" (kachel) and "displayKmlUrls" (vector).
    * 
    * @param accountTO The account holding the layer attributes
    */
   public void initMapLayersFromAccountTO(AccountTO accountTO) {
      clear();
      initDefaultLayers();

      // A missing attribute yields null here, which setLayerUrlDefault turns into the built-in
      // template.
      setLayerUrlDefault(accountTO.getAccountAttributeValue("accountAttribute/&layerUrlDefault", null));

      // Counting before parsing lets the second log line report only the added account layers.
      // Entries whose key matches a default only update that entry and do not raise the count.
      int defaultLayers = count();
      log.info("Using " + defaultLayers + " default layers");
      // The "" fallback makes parseAndAdd return 0 immediately when the attribute is absent.
      parseAndAdd(accountTO.getAccountAttributeValue("accountAttribute/&displayOsmUrls", ""), LAYER_TYPE_KACHEL);
      parseAndAdd(accountTO.getAccountAttributeValue("accountAttribute/&displayKmlUrls", ""), LAYER_TYPE_VECTOR);
      log.info("Using " + (count() - defaultLayers) + " accountTO layers");
   }

   public void setLayerUrlDefault(String layerUrlDefault) {
      if (layerUrlDefault == null || layerUrlDefault.length() == 0)
         layerUrlDefault = "https://tiles-cache.mapsrv.example/mapproxy/tiles/1.0.0/${layerKey}/EPSG900913/${z}/${x}/${y}.png";
      this.layerUrlDefault = layerUrlDefault;
   }

   public int count() {
      synchronized (this.layerMap) {
         return this.layerMap.size();
      }
   }

   public void clear() {
      synchronized (this.layerMap) {
         this.layerMap.clear();
      }
   }

   public GisLayerInfo[] getGisLayerInfoArr() {
      synchronized (this.layerMap) {
         // The array is a snapshot taken under the lock, so later map changes do not alter it, but
         // its elements are the same objects held in the map.
         return this.layerMap.values().toArray(new GisLayerInfo[this.layerMap.size()]);
      }
   }

   /** Returns the layers of the given types, or all layers if no type is given */
   public GisLayerInfo[] getGisLayerInfoArrOfLayerType(String... layerTypes) {
      // A null or empty varargs list means no filter.
      if (layerTypes == null || layerTypes.length == 0) {
         return getGisLayerInfoArr();
      }
      List<GisLayerInfo> arr = new ArrayList<GisLayerInfo>();
      List<String> types = Arrays.asList(layerTypes);
      synchronized (this.layerMap) {
         for (GisLayerInfo gli : this.layerMap.values()) {
            // Types match by exact, case-sensitive string equality.
            if (types.contains(gli.getLayerType()))
               arr.add(gli);
         }
      }
      return arr.toArray(new GisLayerInfo[arr.size()]);
   }

   public void addGisLayerInfo(GisLayerInfo gisLayerInfo) {
      if (gisLayerInfo == null) return;
      // The manager reference is set even when the key already exists and this object is then only
      // used to update the stored one.
      gisLayerInfo.setGisLayerInfoManager(this);
      synchronized (this.layerMap) {
         // On a duplicate key the stored instance and its position are kept, and the new one is
         // not put into the map.
         if (this.layerMap.containsKey(gisLayerInfo.getLayerKey())) {
            GisLayerInfo old = this.layerMap.get(gisLayerInfo.getLayerKey());
            old.update(gisLayerInfo);
         }
         else {
            this.layerMap.put(gisLayerInfo.getLayerKey(), gisLayerInfo);
         }
      }
   }

   public GisLayerInfo getGisLayerInfo(String layerKey) {
      if (layerKey == null) return null;
      synchronized (this.layerMap) {
         return this.layerMap.get(layerKey);
      }
   }

   /**
    * Get the first GisLayerInfo whose key starts with the given layerKey.
    */
   public GisLayerInfo getGisLayerInfoStartsWith(String layerKey) {
      synchronized (this.layerMap) {
         for (String key : this.layerMap.keySet()) {
            // Keys are checked in insertion order, so the earliest added match wins. An empty
            // prefix returns the first layer. A null prefix makes startsWith throw
            // NullPointerException whenever the map is not empty.
            if (key.startsWith(layerKey))
               return this.layerMap.get(key);
         }
      }
      return null;
   }

   /**
    * Parse layer CSV list.
    * @param csvOrJson Example https://tile.osm.org/{z}/{x}/{y}.png
    * @return number of added layers
    */
   public int parseAndAdd(String csvOrJson, String layerType) {
      if (csvOrJson == null || csvOrJson.length() == 0)
         return 0;
      csvOrJson = csvOrJson.trim();
      // A leading '[' after trimming sends the whole string to the JSON parser instead of the
      // comma splitter.
      if ( csvOrJson.charAt(0) == '[' )
         return parseFromJson(csvOrJson, layerType);
      String[] layerTokens = StringPairTokenizer.parseLine(csvOrJson, ',');
      int count = 0;
      for (int i = 0; i < layerTokens.length; i++) {
         GisLayerInfo gli = GisLayerInfo.parse(layerTokens[i], layerType);
         // Tokens that GisLayerInfo.parse rejects are logged and skipped and are not counted.
         // Accepted tokens count even when they only update an existing key.
         if (gli == null) {
            log.error("GisLayerInfoManager: Ignoring layer, missing 'layerUrl': " + csvOrJson);
            continue;
         }
         addGisLayerInfo(gli);
         count++;
      }
      return count;
   }

   /**
    * Example:
    * <pre>
    * [
    *    {"layerKey":"NRWMonDIN","layerName":"Monumente DIN", "layerUrl":"https://example.com/{z}/{x}/{y}.png", "layerType":"wms"},
    *    {"layerKey":"NRWMonNorm","layerName":"Monumente Normal", "layerUrl":"https://example.com/{z}/{x}/{y}.png", "layerType":"wms"}
    * ]
    * </pre>
    * @param jsonString
    * @param layerType Specifier kachel or kachelLocal
    * @return number of added layers
    */
   public int parseFromJson(String jsonString, String layerType) {
      try {
         // A malformed array, or an element that is not an object, throws into the catch below.
         // That returns 0, even if earlier elements were already added.
         JSONArray arr = new JSONArray(jsonString);
         int count = 0;
         for (int i=0; i<arr.length(); i++) {
            GisLayerInfo gli = GisLayerInfo.parseJson(arr.getJSONObject(i), layerType);
            if (gli!=null) {
               addGisLayerInfo(gli);
               count++;
            }
            else
               log.error("Ignoring invalid layer info: "+arr.getJSONObject(i).toString());
         }
         return count;
      } catch (Throwable e) {
         e.printStackTrace();
      }
      return 0;
   }

   /**
    * Parse layer CSV list, the default layers are added first.
    * 
    * @param csv Example https://tile.osm.org/{z}/{x}/{y}.png
    */
   public static GisLayerInfoManager parseCsv(String csv, String layerType) {
      return parseCsv(csv, layerType, true);
   }

   /**
    * Parse layer CSV list with or without default layers.
    * @param csv Example https://tile.osm.org/{z}/{x}/{y}.png
    * @param initDefaultLayers The default layers are contained in first position, unless this boolean is set to false.
    */
   public static GisLayerInfoManager parseCsv(String csv, String layerType, boolean initDefaultLayers) {
      // Passing null selects the built-in URL template.
      GisLayerInfoManager man = new GisLayerInfoManager(null, initDefaultLayers);
      man.parseAndAdd(csv, layerType);
      return man;
   }

   @Override
   public String toString() {
      // For the defaults alone the result is
      // "GOOGLE_STREET,GOOGLE_SAT,base_mapnik,overlay_mapnik".
      if (count() == 0) return "0 layers";
      synchronized (this.layerMap) {
         StringBuilder str = new StringBuilder();
         for (GisLayerInfo gli : this.layerMap.values()) {
            if (str.length() > 0)
               str.append(",");
            str.append(gli.getLayerKey());
         }
         return str.toString();
      }
   }

   /**
    * @return null on error
    */
   public String toJson() {
      try {
         StringWriter strWriter = new StringWriter();
         JsonGenerator jsonGen = GpsDataAttribFactory.JSON_FACTORY.createGenerator(strWriter);
         jsonGen.writeStartArray();
         // Iterates a snapshot, so the map lock is not held while JSON is written.
         for (GisLayerInfo gli : this.getGisLayerInfoArr()) {
            jsonGen.writeStartObject();
            jsonGen.writeStringField("layerKey", gli.getLayerKey());
            jsonGen.writeStringField("layerType", gli.getLayerType());
            // Only the first value the names map yields is written; other languages are dropped.
            if (gli.getLayerNames().size() > 0)
               jsonGen.writeStringField("layerName", gli.getLayerNames().values().iterator().next());
            // layerUrl is omitted rather than written as null. The key and type fields are always
            // written.
            if (gli.getLayerUrl() != null)
               jsonGen.writeStringField("layerUrl", gli.getLayerUrl());
            jsonGen.writeEndObject();
         }
         jsonGen.writeEndArray();
         jsonGen.close();
         return strWriter.toString();
      }
      catch (Throwable e) {
         // Any generator failure leads to a null return instead of a partial string.
         e.printStackTrace();
      }
      return null;
   }
   
   public static void sort(GisLayerInfo[] arr, final String lang) {
      // Sorts in place. A base layer precedes a non-base layer, and two layers of the same kind
      // compare by getLayerNamePlain(lang) using case-sensitive String.compareTo. Arrays.sort on
      // objects is stable, so equal names keep their prior order.
      Arrays.sort(arr, (left, right) -> left.isBaseLayer() == right.isBaseLayer() ? left.getLayerNamePlain(lang).compareTo(right.getLayerNamePlain(lang)) : left.isBaseLayer() ? -1 : 1);
   }
}
