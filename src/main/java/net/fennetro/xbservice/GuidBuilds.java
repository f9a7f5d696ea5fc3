/*
 * Parses a comma-separated list of guid#build entries into a map keyed by guid and kept sorted by
 * the TreeMap, and joins the entries back with commas; a later entry with the same guid replaces
 * an earlier one.
 */
package net.fennetro.xbservice;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.util.FennetroConstants;

/**
 * parse guid#build comma separated list of strings
 */
class GuidBuilds {
   
   Map<String, GuidBuild> map = new TreeMap<String, GuidBuild>();
   
   /**
    * Takes guid#build comma separated list of strings
    * @param guids - if empty string you will end with: no items in map 
    */
   GuidBuilds(final String guids) {
      // The argument must not be null, since split is called on it directly.
      String[] list = guids.split(",");
      
      for (String guid : list) {
         // Empty parts, as from ",,", are skipped; for example "a#3,,b" gives two entries and
         // prints back as "a#3,b#0".
         if (guid.length() >= 1) {
            GuidBuild gb = new GuidBuild(guid);
            map.put(gb.getGuid(), gb);
         }
      }
   }

   public int size() {
      return map.size();
   }

   public Set<String> getGuids() {
      return map.keySet();
   }

   public String toString() {
      StringBuilder str = new StringBuilder("");
      for (GuidBuild gb : map.values()) {
         if (str.length() > 0) str.append(",");
         str.append(gb.toString());
      }
      return str.toString();
   }
   
   class GuidBuild {
      private String guid;
      private int buildNumber;
      
      GuidBuild(String guidBuild) {
         int ix = guidBuild.indexOf("#");
         // Without "#" the whole part is the guid and buildNumber keeps the int default 0.
         if (ix == -1) {
            this.guid = guidBuild;
         } else {
            this.guid = guidBuild.substring(0, ix);
            // Steps past the "#" so only the text after it is parsed.
            ix++;
            this.buildNumber = FennetroConstants.toInteger(guidBuild.substring(ix), 0);
         }
      }
      
      public String getGuid() {
         return this.guid;
      }
      
      public String toString() {
         return this.guid + "#" + this.buildNumber;
      }
   } 
}
