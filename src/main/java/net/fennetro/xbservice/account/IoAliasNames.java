/*
 * Keeps the IoAliasName entries in a TreeMap keyed by id prefix, so iteration and CSV output
 * follow sorted id order. Lookups take a full I/O name such as "io1.labelOn" and reduce it to its
 * prefix to find the entry. They pass the full name on so that the entry can pick the attribute by
 * its suffix. fromCsv turns a CSV of name=value pairs into entries, and toCsv joins each entry's
 * own CSV with commas.
 */
package net.fennetro.xbservice.account;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.StringPairTokenizer;

public class IoAliasNames {
   public static transient final String KEY = "ioAliasNames";
   
   private final Map<String, IoAliasName> ioAliasNames = new TreeMap<String, IoAliasName>();

   public IoAliasNames() {
   }

   /**
    * @return Number of defined I/Os
    */
   public int count() {
      return this.ioAliasNames.size();
   }
   
   public boolean hasIoAliasNames() {
      return count() > 0;
   }

   /**
    * For given ioName get the gps key to look for in the gps data 
    * @param ioKey
    * @param defaultValue The default if none defined, null or ""
    * @return The gps data key (or the defaultValue if not set)
    */
   public String getMapKey(String ioKey, String defaultValue) {
      IoAliasName ioAliasName = getIoAliasName(ioKey);
      // The default is returned both when no entry has this prefix and when the entry has no
      // mapKey set.
      if (ioAliasName == null || !ioAliasName.hasGpsDataKey()) return defaultValue;
      return ioAliasName.getGpsDataKey();
   }

   public Set<String> getIoKeys() {
      // Returns the TreeMap's live key view in sorted order, not a copy. Removing a key through it
      // removes the entry here.
      return ioAliasNames.keySet();
   }
   
   public String getIoAliasValue(String ioKey, String defaultValue) {
      IoAliasName ioAlias = getIoAliasName(ioKey);
      if (ioAlias == null) return defaultValue;
      // The full ioKey is passed on so the entry picks the attribute by suffix.
      // getIoAliasValue("io1", "x") finds entry io1 but, having no suffix, returns "x".
      return ioAlias.getAttr(ioKey, defaultValue);
   }
   
   public boolean getIoAliasValue(String ioKey, boolean defaultValue) {
      String value = getIoAliasValue(ioKey, ""+defaultValue);
      return FennetroConstants.toBooleanRelaxed(value, defaultValue);
   }
   
   public int getIoAliasValue(String ioKey, int defaultValue) {
      String value = getIoAliasValue(ioKey, ""+defaultValue);
      return FennetroConstants.toInteger(value, defaultValue);
   }

   public double getIoAliasValue(String ioKey, double defaultValue, int precision) {
      String value = getIoAliasValue(ioKey, ""+defaultValue);
      return FennetroConstants.toDouble(value, defaultValue, precision);
   }

   public void addIoAliasName(IoAliasName ioAliasName) {
      // Replaces any entry that has the same id.
      this.ioAliasNames.put(ioAliasName.getId(), ioAliasName);
   }
   
   public IoAliasName getIoAliasName(String ioName) {
      if (this.ioAliasNames.size() == 0)
         return null;
      // Only the prefix selects the entry, so "io1.labelOn" and "io1" find the same one.
      String id = IoAliasName.toIdPrefix(ioName);
      return this.ioAliasNames.get(id);
   }
   
   public IoAliasName getIoAliasNameOrCreate(String ioName) {
      String id = IoAliasName.toIdPrefix(ioName);
      IoAliasName iao = this.ioAliasNames.get(id);
      if (iao == null) {
         // The constructor throws IllegalArgumentException for prefixes shorter than two
         // characters, so fromCsv fails on a name such as "x.labelOn".
         iao = new IoAliasName(id);
         this.ioAliasNames.put(id, iao);
      }
      return iao;
   }
   
   public static IoAliasNames fromCsv(String ioAliasNamesCsv) {
      IoAliasNames ioAliasNames = new IoAliasNames();
      Map<String, String> csvStrArr = StringPairTokenizer.CSVToMap(ioAliasNamesCsv);
      // Each key is a full I/O name such as "io1.mapKey". Its entry is created on first use of the
      // prefix, and setAttr stores the value under the suffix.
      for (String ioName: csvStrArr.keySet()) {
         IoAliasName ioAliasName = ioAliasNames.getIoAliasNameOrCreate(ioName);
         ioAliasName.setAttr(ioName, csvStrArr.get(ioName));
      }
      return ioAliasNames;
   }
   
   public String toCsv() {
      StringBuilder buf = new StringBuilder(1024);
      for (IoAliasName io : this.ioAliasNames.values()) {
         if (buf.length() > 0) buf.append(",");
         String ioStr = io.toString();
         buf.append(ioStr);
      }
      return buf.toString();
   }
   
   public String toString() {
      StringBuilder buf = new StringBuilder(1024);
      for (IoAliasName io : this.ioAliasNames.values()) {
         // Entries are separated by newlines here, unlike toCsv, which uses commas.
         if (buf.length() > 0) buf.append("\n");
         buf.append(io.toString());
      }
      return buf.toString();
   }

}
