/*
 * Computes which info keys differ between two GPS records, tagging each key in a map as ADDED,
 * REMOVED or CHANGED. It then answers per-key queries, derives a filtered "logical" key set, and
 * converts to and from a JSON form grouped by label. The tags describe the way from the newer
 * record back to the older one: a key only the older holds is ADDED, a key only the newer holds
 * (or null in the older) is REMOVED, and differing values are CHANGED. getDifferenceFromOlder
 * fills the map, and getLogicalDiffSet later reads it and caches its result, so every add or
 * shallowCopy belongs before the first logical query. The null-marking flag chosen at construction
 * shapes both the comparison and the JSON output.
 */
package net.fennetro.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.rtk.GnssDeviceRole;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GpsDataDiff {
   
   private static Logger log = LoggerFactory.getLogger("GpsDataDiff");
   
   // crud types
   public final static Integer ADDED = 1; // create
   /**
    * Tags a key that has a value in the newer record but none in the older one.
    */
   public final static Integer REMOVED = 2;
   /**
    * Tags a key whose older and newer values both exist but are not equal under equalsRelaxed.
    */
   public final static Integer CHANGED = 3; // update
   
   // ignore set not relevant for logical diff ...
   private final static Set<String> IGNORE_SET = new HashSet<String>();
   static {
      // Keys listed here still count in getDiffCount and isSame; they are only dropped from
      // getLogicalDiffSet, so bookkeeping fields alone never make two records logically different.
      IGNORE_SET.add("id");
      IGNORE_SET.add("rts");
      IGNORE_SET.add("modifiedBy");
      IGNORE_SET.add("mts");
      IGNORE_SET.add("origin");
      IGNORE_SET.add("deviceGuid");
      IGNORE_SET.add(GpsData.KEY_BATTERY_LEVEL_PERCENT);
      IGNORE_SET.add(GpsData.KEY_BATTERY_TEMPERATURE);
      IGNORE_SET.add("batv");
      IGNORE_SET.add(GpsData.KEY_VOLTAGE);
      IGNORE_SET.add(GpsData.KEY_CONFIG_BUILD);
      IGNORE_SET.add("pipTransferGuid");
      IGNORE_SET.add("pipTransferCount");
      IGNORE_SET.add("pipTransferSequence");
      IGNORE_SET.add("pipChildCount");
      IGNORE_SET.add("ruleName");
      IGNORE_SET.add("ruleType");
      IGNORE_SET.add("poi");
      IGNORE_SET.add("parent");
      IGNORE_SET.add("std");
     
   }
   /**
    * Holds one crud tag per key; a later add for the same key overwrites the earlier tag.
    */
   private final Map<String,Integer> diffSet;
   
   /**
    * Stays null until getLogicalDiffSet first runs, then keeps that result even if diffSet changes
    * afterwards.
    */
   private Set<String> logicalDiffSet;
   
   /**
    * Set only by getDifferenceFromOlder when both arguments are the same reference, including both
    * null; it then wins over any diff count in isSame and isLogicalSame.
    */
   private boolean identicalObject;
   
   /**
    * When true, a key null on both sides is still tagged REMOVED, and toJsonObject writes an
    * explicit JSON null for a missing old value instead of a plain null.
    */
   private boolean markNullValuesAsToBeRemoved;
   
   public GpsDataDiff() {
      diffSet = new HashMap<String,Integer>();
      markNullValuesAsToBeRemoved = false;
   }
   
   public GpsDataDiff(boolean markNullValuesAsToBeRemoved) {
      this();
      this.markNullValuesAsToBeRemoved = markNullValuesAsToBeRemoved;
   }
   
   /**
    * Uses the default in which keys that are null on both sides are left out of the diff.
    */
   public static GpsDataDiff getDifferenceFromOlder(GpsData older, GpsData newer) {
      return getDifferenceFromOlder(older, newer, false);
   }
   
   public static GpsDataDiff getDifferenceFromOlder(GpsData older, GpsData newer, boolean markNullValuesAsToBeRemoved) {
      
      GpsDataDiff diff = new GpsDataDiff(markNullValuesAsToBeRemoved);
      
      // Reference check first, so two null arguments, or the same instance passed twice, produce
      // an empty diff flagged as identical.
      if (older == newer /* identical object */) {
         diff.setIdenticalObject(true);
         return diff;
      }
      
      if (older == null && newer != null /* if there was no old value new value is added */) {
         // With no older record, every key of the newer one is tagged REMOVED; shallowCopy first
         // clears the map.
         diff.shallowCopy(newer.getInfoKeys(), REMOVED /* thus new as REMOVED for diff to old */);
         return diff;
      }
      
      // actually we have an old value ...
      Map<String, String> olderInfo = older.getInfoMapCsvified();
      
      if (newer == null) {
         // With no newer record, every key of the older one is tagged ADDED.
         diff.shallowCopy(olderInfo.keySet(), ADDED /* thus older as ADDED for diff to new */);
         return diff;
      }
      
      Map<String, String> newerInfo = newer.getInfoMapCsvified();
      
      /* 1. iterate over OLD for ADDED and CHANGED */
      for (String olderKey : olderInfo.keySet()) {
         // Both values are parsed under the older key, so a key missing from the newer map is
         // converted from a null string.
         GpsDataAttribValue olderValue = GpsDataAttribFactory.getInstance().toValue(olderKey, olderInfo.get(olderKey), true);
         GpsDataAttribValue newerValue = GpsDataAttribFactory.getInstance().toValue(olderKey, newerInfo.get(olderKey), true);
         
         
         // Example: older has w=A and newer has no w entry, so w is tagged ADDED and the remaining
         // checks are skipped.
         if (!newerInfo.containsKey(olderKey) && !olderValue.isNull()) {
            // old value && needs creation
            diff.add(olderKey, ADDED);
            continue;
         }
         
         // poiUniqueId is compared without its input id part, so records whose ids differ only
         // there are not reported as CHANGED.
         if ("poiUniqueId".equals(olderKey)) {
            olderValue = new GpsDataTrivialValue(older.getPoiUniqueIdWithoutInputId());
            newerValue = new GpsDataTrivialValue(newer.getPoiUniqueIdWithoutInputId());
         }
         
         // Skipped by default; with null marking the key is tagged REMOVED so a later merge can
         // clear it.
         if (olderValue.isNull() && newerValue.isNull()) {
            // nothing we can do
            if (markNullValuesAsToBeRemoved) {
               // if both are null and we want to remove this key, we take it in anyhow
               // .. this is usually in the context of a merge with another ..
               diff.add(olderKey, REMOVED);
            }
            continue;
         }
         
         // Example: older c is empty and newer c=37, so c is tagged REMOVED, meaning the newer
         // value must go to get back to the older.
         if (olderValue.isNull() && !newerValue.isNull()) {
            // usually ONLY that its a CHANGE since (as all relevant updateinfos) mts will be filtered
            diff.add(olderKey, REMOVED);
            continue;
         }
         
         // here we know only older exists. thus the value was removed in the newer object
         if (newerValue == null) {
            // old value needs creation
            diff.add(olderKey, ADDED);
            continue;
         }
         
         // now both values are set .. 
         if (!olderValue.equalsRelaxed(newerValue)) {
            // both value set and unequal
            diff.add(olderKey, CHANGED);
         }
      }
      
      /* 2. iterate over NEW for REMOVED */
      for (String newerKey : newerInfo.keySet()) {
         // Covers keys present only in the newer map; keys present in both were already handled by
         // the first loop, and newer-only keys holding a null value are skipped.
         if (!GpsDataAttribFactory.getInstance().toValue(newerKey, newerInfo.get(newerKey), true).isNull()  /* shallow instance without parent to convert Csv/Json attributes */
            && !olderInfo.containsKey(newerKey) /* looking for them would be silly */) {
            diff.add(newerKey, REMOVED);
         }
      }
      
      return diff;
   }

   private static boolean isUsableValue(String value) {
      return value != null && value.length() > 0;
   }
   
   /**
    * Parses both CSV strings into records and diffs them without null marking.
    */
   public static GpsDataDiff getDifferenceFromOlder(String olderCsv, String newerCsv) {
      return getDifferenceFromOlder(new GpsData(olderCsv), new GpsData(newerCsv) );
   }
   
   public void add(String key, Integer crud) {
      this.diffSet.put(key, crud);
   }

   public boolean contains(String key) {
      return this.diffSet.containsKey(key);
   }

   /**
    * An unknown key returns false, and tags are compared by int value rather than by reference.
    */
   public boolean isAdded(String key) {
      Integer crud = this.diffSet.get(key);
      if (crud == null) {
         return false;
      }
      return crud.intValue() == ADDED.intValue();
   }

   public boolean isChanged(String key) {
      Integer crud = this.diffSet.get(key);
      if (crud == null) {
         return false;
      }
      return crud.intValue() == CHANGED.intValue();
   }


   public boolean isRemoved(String key) {
      Integer crud = this.diffSet.get(key);
      if (crud == null) {
         return false;
      }
      return crud.intValue() == REMOVED.intValue();
 }
   /**
    * Counts every tagged key, including ignored ones; getLogicalDiffCount gives the filtered
    * count.
    */
   public int size() {
      return this.diffSet.size();
   }

   public void setIdenticalObject(boolean identicalObject) {
      this.identicalObject = identicalObject;
      
   }

   public int getLogicalDiffCount() {
      return getLogicalDiffSet().size();
   }
   
   /**
    * Builds the set once from diffSet and returns the same instance on later calls, so changes
    * made to diffSet after the first call do not show up.
    */
   public Set<String> getLogicalDiffSet() {
      
      if (this.logicalDiffSet != null) {
         return this.logicalDiffSet;
      }
      
      // Any tag on lat, lon or the loc GNSS key counts as a position change, and
      // geocoding-dependent keys are then dropped because they follow from the position.
      boolean hasLatLonChange = hasLatLonChange();
      
      this.logicalDiffSet = new TreeSet<String>(); // want sorted output ..
      
      for (String key : this.diffSet.keySet()) {
         
         // e.g. id and rts are relevant for a change but not for a logical change
         if (IGNORE_SET.contains(key)) {
            continue; 
         }
         
         // same we have for geocoding ...
         if (hasLatLonChange && isLatLonDependent(key)) {
            // the overlays and addresses all also must have some kind of CHANGED flag
            continue;
         }
         
         // For overlay_*Csv keys only a REMOVED tag is dropped; ADDED and CHANGED overlay keys
         // remain logical differences.
         if (key.startsWith("overlay_") && key.endsWith("Csv")) {
            // The tag is compared by reference with the REMOVED constant.
            if (this.diffSet.get(key) == REMOVED) {
               continue;
            }
         }
         
         // Address, plot and sib detail keys are handled the same way: dropped only when tagged
         // REMOVED.
         if ("plotNumber".equals(key) || "sibDetails2".equals(key) || GpsData.KEY_SIBDETAILS.equals(key) ||
            "addr".equals(key) || "_address".equals(key)) {
            if (this.diffSet.get(key) == REMOVED) {
               continue;
            }
         }
            
         this.logicalDiffSet.add(key);
      }
      return this.logicalDiffSet;
   }

   public boolean isLatLonDependent(String key) {
      
      // Which keys count as geocoding-derived is decided by GeocodingFactory.
      return GeocodingFactory.instance().isGpsDataCsvKey(key);
   }
   
   public boolean hasLatLonChange() {
      // Presence under any tag counts, so an ADDED lat triggers the geocoding filter just as a
      // CHANGED lat does.
      return this.diffSet.containsKey(GnssInfo.KEY_LAT) || this.diffSet.containsKey(GnssInfo.KEY_LON) || this.diffSet.containsKey(GpsData.getGnssInfoKey(GnssDeviceRole.loc));
   }
   
   public Set<String> getDiffSet() {
      return this.diffSet.keySet();
   }
   
   public int getDiffCount() {
      return this.diffSet.size();
   }

   /**
    * Unlike isLogicalSame, this counts ignored keys, so a differing rts alone makes the records
    * not the same.
    */
   public boolean isSame() {
      if (isIdenticalObject()) {
         return true;
      }
      return this.getDiffCount() == 0;
   }

   /**
    * Calling this computes and caches the logical set.
    */
   public boolean isLogicalSame() {
      if (isIdenticalObject()) {
         return true;
      }
      return this.getLogicalDiffSet().size() == 0;
   }

   /**
    * Replaces the whole diff with one tag for all the given keys; a repeated key collapses into a
    * single entry.
    */
   public void shallowCopy(String[] keys, Integer crud) {
      this.diffSet.clear();
      for (String key : keys) {
         this.add(key, crud);
      }
   }
   
   public void shallowCopy(Set<String> keys, Integer crud) {
      this.diffSet.clear();
      for (String key : keys) {
         this.add(key, crud);
      }
   }

   public boolean isIdenticalObject() {
      return this.identicalObject;
   }
   
   /**
    * Compares by reference with the constants and falls back to NO_CRUD for null or any other
    * Integer.
    */
   public static String toLabel(Integer crud) {
      if (crud == ADDED) {
         return "ADDED";
      }
      if (crud == REMOVED) {
         return "REMOVED";
      }
      if (crud == CHANGED) {
         return "CHANGED";
      }
      return "NO_CRUD";
   }

   /**
    * An unknown label yields -1, which matches none of the constants.
    */
   public static int crudFromLabel(String label) {
      if ("ADDED".equals(label)) {
         return ADDED;
      }
      if ("REMOVED".equals(label)) {
         return REMOVED;
      }
      if ("CHANGED".equals(label)) {
         return CHANGED;
      }
      return -1;
   }
   
   @Override
   public String toString() {
      // Produces comma-separated key=LABEL pairs in the iteration order of the HashMap, so the
      // order is not stable across keys.
      StringBuilder sb = new StringBuilder(126);
      for (Map.Entry<String, Integer> entry : this.diffSet.entrySet()) {
         if (sb.length() > 0) {
            sb.append(",");
         }
         sb.append(entry.getKey())
            .append("=")
            .append(toLabel(entry.getValue()));
      }
      return sb.toString();
   }
   
   /**
    * Returns for the diff set values of old object, a json like this
    * <pre>
    * {
    *    "ADDED": {
    *       "lat": null,
    *       "lon": null
    *    },
    *    "CHANGED": {
    *       "rts": "2015-11-04T14:20:30.729Z",
    *       "ts": "2015-11-04T14:20:10.000Z"
    *    }
    * }
    * </pre>
    * @param dataOld may be null
    * @return json object with the diff keys grouped by crud label
    */
   public JSONObject toJsonObject(GpsData dataOld) {
      JSONObject json =  new JSONObject();
      // An empty map when dataOld is null; that case is also sent down the JSON null branch below.
      Map<String, String> map = new TreeMap<String, String>();
      if (dataOld != null) {
         map = dataOld.getInfoMapCsvified();
      }
      for (Map.Entry<String, Integer> entry : this.diffSet.entrySet()) {
         String key = entry.getKey();
         String crudText = toLabel(entry.getValue());
         // Each label group is created on first use, so labels with no keys never appear in the
         // output.
         if (!json.has(crudText)) {
            json.put(crudText, new JSONObject());
         }
         JSONObject jsonObject = json.getJSONObject(crudText);
         // Example: with kmh ADDED and ts CHANGED, the result is
         // {"ADDED":{"kmh":null},"CHANGED":{"ts":<old ts>}}; ADDED keys have no old value to copy.
         if (entry.getValue() == ADDED || dataOld == null) {
            jsonObject.put(key, JSONObject.NULL);
         } else {
            Object value = map.get(key);
            // A key missing from the old map is written as JSON null only with null marking;
            // org.json drops a key put with a plain null, so otherwise the key is absent from its
            // group.
            if (value == null && markNullValuesAsToBeRemoved) {
               value = JSONObject.NULL;
            }
            jsonObject.put(key, value);
         }
      }
      return json;
   }
   
   public String toJson(GpsData dataOld) {
      return toJsonObject(dataOld).toString();
   }
   
   /**
    * Reads back only the keys of each group and ignores their values; the result has null marking
    * off and is not flagged identical.
    */
   public static GpsDataDiff fromJsonObject(JSONObject jsonObject) {
      GpsDataDiff diff = new GpsDataDiff();
      if (jsonObject.has("ADDED")) {
         JSONObject json = jsonObject.getJSONObject("ADDED");
         for (String key : json.keySet()) {
            diff.diffSet.put(key, ADDED);            
         }
      }
      if (jsonObject.has("CHANGED")) {
         JSONObject json = jsonObject.getJSONObject("CHANGED");
         for (String key : json.keySet()) {
            diff.diffSet.put(key, CHANGED);            
         }
      }
      // REMOVED is read last, so a key listed under several labels ends up tagged REMOVED.
      if (jsonObject.has("REMOVED")) {
         JSONObject json = jsonObject.getJSONObject("REMOVED");
         for (String key : json.keySet()) {
            diff.diffSet.put(key, REMOVED);            
         }
      }
      return diff;
   }

   public static void main(String[] args) {
      // The older sample record carries a sibCsv2 entry that the newer one lacks, and the first
      // loop tags that key as ADDED.
      GpsDataDiff diff = getDifferenceFromOlder(
         "$FENNETRO,@lrasig-poicfg/kleinberichtSMSIG//bearb=,@lrasig-poicfg/kleinberichtSMSIG//bericht=Abblockung  KVP Aral Mengen,@lrasig-poicfg/kleinberichtSMSIG//bestf=Leiter,@lrasig-poicfg/kleinberichtSMSIG//datumzeit=2017-05-17 12:28:41.518Z,@lrasig-poicfg/kleinberichtSMSIG//erlam=,@lrasig-poicfg/kleinberichtSMSIG//erlwer=,@lrasig-poicfg/kleinberichtSMSIG//sibDetails=7921058A/7921058B +2m B-311,@lrasig-poicfg/kleinberichtSMSIG//zusatzben=,addrCsv=lat:48.0444822421;lon:9.3208992395;layerKey:overlay_nominatim;street:Meßkircher Straße;suburb:Ennetach;postalCode:88512;city:Mengen;state:Baden-Württemberg;houseNumber:37;country:Deutschland;countryCode:de,c=37,configBuild=10,deviceGuid=861695032350360,guid=e01a1b96-069e-4919-8f1e-e06f165e2f82,h=623.8005,hacc=5.0,imageCsv1=width:768;mimeType:image/jpeg;height:1024;type:image;guid:53212d25-b66f-407b-89d9-7086709b2872,imageCsv2=width:768;mimeType:image/jpeg;height:1024;typeCounter:2;type:image;guid:c34cb9ba-ed88-4a09-846c-77a0f24da73d,imageCsv3=width:768;mimeType:image/jpeg;height:1024;typeCounter:3;type:image;guid:57d4954c-d6e8-42d0-8bb1-9852e3b41a32,kmh=8.809335,lat=48.0444822421,locProvider=gps,lon=9.3208992395,origin=appVersion:2.9.1;appVersionCode:2460;manufacturer:HUAWEI;model:BTV-DL09;release:6.0,overlay_smCsv=lonSnapin:9.23345616838766;latSnapin:48.0636513221128;smBezirk:Süd;betriebsNr:43713;smName:Sigmaringen;stelleNr:64;layerKey:overlay_sm;layerName:Straßenmeistereigrenzen;humanReadableTemplate:${smName} (${stelleNr});httpCode:200;lat:48.04448224;lon:9.32089924,plotCsv=latSnapin:48.0398653;lonSnapin:9.3110674;layerKey:overlay_plot;plotNumber:9140-000-02133/0000;ags:08437076;gemeindeName:Mengen;gemarkungNr:9140;gemarkungName:Mengen;flurNr:000;flurStueckNr:02133;unterNr:0000;flaecheQM:35969.5;ownerType:P,poiUniqueId=lrasig-poicfg/kleinberichtSMSIG,rts=2017-05-17T12:32:17.355Z,sat=9,satellites=9,sibCsv=lat:48.0444822421;lon:9.3208992395;latSnapin:48.0445933;lonSnapin:9.3209604;layerKey:overlay_sib;start:7921058A;end:7921058B;street:B 311;distanceM:9.958;dir:<;station:0;stationOffsetM:1.97;maxDist:350;source:SIB,sibCsv2=lonSnapin:9.32096035365547;latSnapin:48.044593310664;richtung:<;strassenna:B 311;sibEnd:7921058B;sibStart:7921058A;sysland:;sysregb:;syskreis:;distanceM:9.95792645;stationM:0;stationOffsetM:1.9672344268577;lat:48.04448224;lon:9.32089924;source:SIB;layerKey:overlay_sib;layerName:SIB Straßeninformationsbank;humanReadableTemplate:${sibStart} -> ${sibEnd};httpCode:200,ts=2017-05-17T12:28:41.000Z,userTags=read,w=A",
         "$FENNETRO,@lrasig-poicfg/kleinberichtSMSIG//bearb=,@lrasig-poicfg/kleinberichtSMSIG//bericht=Abblockung  KVP Aral Mengen,@lrasig-poicfg/kleinberichtSMSIG//bestf=Leiter,@lrasig-poicfg/kleinberichtSMSIG//datumzeit=2017-05-17 12:28:41.518Z,@lrasig-poicfg/kleinberichtSMSIG//erlam=,@lrasig-poicfg/kleinberichtSMSIG//erlwer=,@lrasig-poicfg/kleinberichtSMSIG//sibDetails=7921058A/7921058B +2m B-311,@lrasig-poicfg/kleinberichtSMSIG//zusatzben=,addrCsv=lat:48.0444822421;lon:9.3208992395;layerKey:overlay_nominatim;street:Meßkircher Straße;suburb:Ennetach;postalCode:88512;city:Mengen;state:Baden-Württemberg;houseNumber:37;country:Deutschland;countryCode:de,c=37,configBuild=10,deviceGuid=861695032350360,guid=e01a1b96-069e-4919-8f1e-e06f165e2f82,h=623.8005,hacc=5.0,imageCsv1=width:768;mimeType:image/jpeg;height:1024;type:image;guid:53212d25-b66f-407b-89d9-7086709b2872,imageCsv2=width:768;mimeType:image/jpeg;height:1024;typeCounter:2;type:image;guid:c34cb9ba-ed88-4a09-846c-77a0f24da73d,imageCsv3=width:768;mimeType:image/jpeg;height:1024;typeCounter:3;type:image;guid:57d4954c-d6e8-42d0-8bb1-9852e3b41a32,kmh=8.809335,lat=48.0444822421,locProvider=gps,lon=9.3208992395,origin=appVersion:2.9.1;appVersionCode:2460;manufacturer:HUAWEI;model:BTV-DL09;release:6.0,overlay_smCsv=lonSnapin:9.23345616838766;latSnapin:48.0636513221128;smBezirk:Süd;betriebsNr:43713;smName:Sigmaringen;stelleNr:64;layerKey:overlay_sm;layerName:Straßenmeistereigrenzen;humanReadableTemplate:${smName} (${stelleNr});httpCode:200;lat:48.04448224;lon:9.32089924,plotCsv=latSnapin:48.0398653;lonSnapin:9.3110674;layerKey:overlay_plot;plotNumber:9140-000-02133/0000;ags:08437076;gemeindeName:Mengen;gemarkungNr:9140;gemarkungName:Mengen;flurNr:000;flurStueckNr:02133;unterNr:0000;flaecheQM:35969.5;ownerType:P,poiUniqueId=lrasig-poicfg/kleinberichtSMSIG,rts=2017-05-17T12:32:17.355Z,sat=9,satellites=9,sibCsv=lat:48.0444822421;lon:9.3208992395;latSnapin:48.0445933;lonSnapin:9.3209604;layerKey:overlay_sib;start:7921058A;end:7921058B;street:B 311;distanceM:9.958;dir:<;station:0;stationOffsetM:1.97;maxDist:350;source:SIB,ts=2017-05-17T12:28:41.000Z,userTags=read,w=A");
      System.out.println(diff.toString());
   }

}
