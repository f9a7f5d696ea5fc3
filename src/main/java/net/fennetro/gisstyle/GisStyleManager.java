/*
 * Keeps the loaded GisStyles in a map keyed by style name and finds the ones that apply to a given
 * layer. A style whose poiUniqueId is empty applies to every layer. A style with a poiUniqueId
 * applies only to the layer with that exact id. Every access to the map locks on the map itself,
 * so callers on different threads see a consistent set. A bulk load reads styles first and then
 * attaches rules to them by parent guid.
 */
package net.fennetro.gisstyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GisStyleManager {

   private static Logger log = LoggerFactory.getLogger("GisStyleManager");

   /**
    * Keys come from GisStyle.getStyleName(), which trims the name and turns null into "", so two
    * unnamed styles share the key "".
    */
   private Map<String, GisStyle> gisStyleMap = new HashMap<String, GisStyle>();

   private final String deviceUiKey; // passed to each StyleInterpreter

   /**
    * @param deviceUiKey Leave it null in case of backend
    */
   public GisStyleManager(String deviceUiKey) {
      this.deviceUiKey = deviceUiKey;
   }

   /*
    * Constructor without deviceUiKey, for the backend
    */
   public GisStyleManager() {
      this(null);
   }

   public GisStyle add(GisStyle gisStyle) {
      synchronized (this.gisStyleMap) {
         // Returns the style that had the same name before, or null; the new style replaces it.
         return this.gisStyleMap.put(gisStyle.getStyleName(), gisStyle);
      }
   }

   public GisStyle removeGisStyle(String styleName) {
      synchronized (this.gisStyleMap) {
         // The key is not trimmed here, so callers must pass the same trimmed name that add()
         // stored.
         return this.gisStyleMap.remove(styleName);
      }
   }

   public GisStyle getGisStyle(String styleName) {
      synchronized (this.gisStyleMap) {
         return this.gisStyleMap.get(styleName);
      }
   }

   /**
    * <i>Do not use this in backend, it makes no sense, use getGisStyle() instead</i>
    * 
    * @param styleName The styleName key
    * @return A ready to use styleInterpreter
    */
   public StyleInterpreter getStyleInterpreter(String styleName) {
      GisStyle gisStyle = getGisStyle(styleName);
      if (gisStyle == null)
         return null;
      // Builds a new interpreter on each call; nothing is cached between calls.
      return new StyleInterpreter(gisStyle, getDeviceUiKey());
   }

   public GisStyle[] getGisStyleArr() {
      synchronized (this.gisStyleMap) {
         // The array is a snapshot, and its order follows the HashMap, not the order in which
         // styles were added.
         return this.gisStyleMap.values().toArray(new GisStyle[this.gisStyleMap.size()]);
      }
   }

   public List<GisStyle> getGisStyles(PoiConfig poiConfig) {
      if (poiConfig == null) {
         log.error("Missing poiConfig of layer to be styled");
         return new ArrayList<GisStyle>();
      }
      return getGisStyles(poiConfig.getPoiUniqueId());
   }

   public List<GisStyle> getGisStyles(String poiUniqueId) {
      List<GisStyle> list = new ArrayList<GisStyle>();
      if (poiUniqueId == null || poiUniqueId.length() == 0) {
         log.error("Missing poiUniqueId of layer to be styled");
         return list;
      }
      synchronized (this.gisStyleMap) {
         for (GisStyle gisStyle: this.gisStyleMap.values()) {
            // With styles for "" and "roads", a call with "roads" returns both, and a call with
            // "rivers" returns only the "" style.
            if (gisStyle.getMetaList_poiUniqueId().equals("") || gisStyle.getMetaList_poiUniqueId().equals(poiUniqueId))
               list.add(gisStyle);
         }
      }
      return list;
   }

   public List<GisStyle> getGisStyles(PoiAttribConfig poiAttribConfig) {
      List<GisStyle> list = new ArrayList<GisStyle>();
      if (poiAttribConfig == null) {
         log.error("Missing poiAttribConfig");
         return list;
      }
      synchronized (this.gisStyleMap) {
         for (GisStyle gisStyle: this.gisStyleMap.values()) {
            // Matches against the attribute config's complete id rather than a poiUniqueId.
            if (gisStyle.getMetaList_poiUniqueId().equals("") || gisStyle.getMetaList_poiUniqueId().equals(poiAttribConfig.getIdComplete()))
               list.add(gisStyle);
         }
      }
      return list;
   }

   /**
    * @param layerKey The unique key of the layer which we use as VectorTiles
    * @return All styles for the given layerKey
    */
   public List<GisStyle> getGisStyleVectorTiles(String layerKey) {
      List<GisStyle> list = new ArrayList<GisStyle>();
      // Only null is rejected here, so an empty layerKey still returns the styles that have no
      // poiUniqueId.
      if (layerKey == null) {
         log.error("Missing layerkey");
         return list;
      }
      synchronized (this.gisStyleMap) {
         for (GisStyle gisStyle: this.gisStyleMap.values()) {
            if (gisStyle.getMetaList_poiUniqueId().equals("") || gisStyle.getMetaList_poiUniqueId().equals(layerKey))
               list.add(gisStyle);
         }
      }
      return list;
   }

   /**
    * Converting the gpsDatas to local objects
    * 
    * @param gpsDatasStyles The gisStyles
    * @param gpsDatasRules The gisStyle rules, assigned to their style by parent guid
    */
   public void add(GpsDatas gpsDatasStyles, GpsDatas gpsDatasRules) {
      if (gpsDatasStyles == null || gpsDatasRules == null)
         return;
      // This map only knows the styles of this call, so a rule can never attach to a style that
      // was added earlier.
      Map<String, GisStyle> guidGisStyleMap = new HashMap<String, GisStyle>(); // tmp guidGisStyleMap
      GpsData[] gisStyles = gpsDatasStyles.getGpsDataArr();
      for (GpsData gpsData : gisStyles) {
         GisStyle gisStyle = GisStyle.parseGpsData(gpsData);
         if (gisStyle != null) {
            guidGisStyleMap.put(gpsData.getGuid(), gisStyle); // map it to the layer parent
            // The style is visible to other threads before its rules are attached below, so a
            // concurrent reader may see it with only part of its rules.
            add(gisStyle); // add it to GisStyleManager
         }
      }
      // add the rules to the GisStyle
      GpsData[] gisStyleRules = gpsDatasRules.getGpsDataArr();
      for (GpsData gpsData : gisStyleRules) {
         GisStyle gisRulesStyle = guidGisStyleMap.get(gpsData.getParentGuid());
         if (gisRulesStyle == null) {
            log.warn("Invalid gpsData " + gpsData.getPoiUniqueId() + " " + gpsData.getGuid() + ", no gisStyle parent guid '" + gpsData.getParentGuid() + "' found");
            continue;
         }
         // addRule gives the rule a sequence number of count plus one if the data supplied none.
         GisStyleRule outDatasetStyleRule= GisStyleRule.parse(gpsData);
         if (outDatasetStyleRule != null) {// can be null
            gisRulesStyle.addRule(outDatasetStyleRule);
         }
         else {
            log.info("Invalid GisStyleRule gpsData: " + gpsData.getGuid());
         }
      }
   }

   public void clear() {
      synchronized (this.gisStyleMap) {
         this.gisStyleMap.clear();
      }
   }

   @Override
   public String toString() {
      synchronized (this.gisStyleMap) {
         // HashMap.toString calls each GisStyle.toString, which renders the style as JSON indented
         // by 2.
         return "" + this.gisStyleMap;
      }
   }

   public String getDeviceUiKey() {
      return this.deviceUiKey;
   }
}
