package net.fennetro.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Not yet complete ..
 *
 */
public enum GpsDataEnum {

   /// A/I === Application/Internal, no "real" ifno, only "". 
   KEY_INTERNAL_PREFIX ("_"),                     // A/I - Prefix marker for all 'calculated' metadata 
   KEY_INTERNAL_DATE ("_date"),                   // A/I - display Friendly Relative Date/Time 
   KEY_INTERNAL_LOGINNAME ("_loginName"),         // A/I - logged in user (from authentification) 
   /**
    * Unlike the other internal keys this one is flagged as location info, so locationInfoKeys
    * includes it.
    */
   KEY_INTERNAL_LATLON ("_latlon", true),               // A/I - lat/lon displayed in various formats 
   KEY_INTERNAL_ADDRESS ("_address"),             // A/I - reverse geocoded address 
   KEY_CURRENT_DATE ("_dateCurr"),

   /**
    * Explicitly false, which equals the one-argument constructor.
    */
   KEY_GUID ("guid", false),                      // GUID applies to both, local and remote records  
   KEY_QUALITY ("q", true),                       // Q/ - quality flag, tentative
   KEY_LAT ("lat", true),                         // Q/? - Latitude as decimal degree, quality dependent 
   KEY_LON ("lon", true),                         // Q/? - Longitude as decimal degree, quality dependent
    
   KEY_UTM_R ("utmR", true),                      // Q/? - UTM R coordinate
   KEY_UTM_H ("utmH", true),                      // Q/? - UTM H coordinate
   KEY_SRC ("src", true),                         // Q/? - source of lat/lon 
   KEY_KMH ("kmh", true),                         // Q/? - Speed 
    
   KEY_HEIGHT_GEOID_GNSS_CHIP_M ("h", true),                        // Q/? - Height 
   KEY_HEIGHT_ELLIPSOID_M ("hEllips", true),                     // Q/? - Height on Ellipsoid 
   KEY_HEIGHT_GEOID_M ("hGeoid", true),                      // Q/? - Height on Geoid 
   
   KEY_SurveyGearCorrectionHeightM ("hGearM", true),                        // Q/? - Height total correction 
   KEY_HEIGHT_GEOID_UNDULATION_M ("hGeoidUndulation", true),                 // Q/? - Height Geoid Undulation 
   KEY_GEOID_CALC_MODE ("hGeoidCalcMode", true),                 // Q/? - height model calculation method
   
   KEY_TALKER_ID ("talkerId", true),
   KEY_COURSE ("c", true),
   ;
   
   public final String getKey() {
      return key;
   }

   private final String key;
   private final boolean location;
   
   /**
    * Entries built with the key alone are not location info.
    */
   private GpsDataEnum(String key) {
        this.key = key;
        this.location = false;
   }
   
   private GpsDataEnum(String key, boolean location) {
      this.key = key;
      this.location = location;
   }

   /**
    * Keys come in declaration order.
    */
   public static List<String> locationInfoKeys() {
      List<String> list = new ArrayList<String>();
      for (GpsDataEnum gde : GpsDataEnum.values()) {
         if (gde.location) {
            list.add(gde.key);
         }
      }
      return list;
   }
   
   public static List<GpsDataEnum> valuesLocationInfo() {
      List<GpsDataEnum> list = new ArrayList<GpsDataEnum>();
      for (GpsDataEnum gde : GpsDataEnum.values()) {
         if (gde.location) {
            list.add(gde);
         }
      }
      return list;
   }
   
   /**
    * Returns the key, not the constant name, so string concatenation yields the key.
    */
   public String toString() {
       return this.key;
   }
   
   /**
    * Null or empty gives null. Exact match only: "_" finds KEY_INTERNAL_PREFIX, not keys starting
    * with "_".
    */
   public static GpsDataEnum lookupKey(String key) {
      if (key == null || key.length() == 0) {
          return null;
      }
      for (GpsDataEnum gde : GpsDataEnum.values()) {
         if (gde.getKey().equals(key)) {
            return gde;
         }
      }
      return null;
   }
   
   public static void main(String[] args) {
      // Prints name() next to the implicit and explicit toString(), which both give the key.
      System.out.println("GpsDataEnum." + KEY_INTERNAL_LATLON.name() + " direct=" + KEY_INTERNAL_LATLON + " toString()=" + KEY_INTERNAL_LATLON.toString());
      System.out.println("GpsData.KEY_INTERNAL_LATLON=_latlon");
   }
}
