/*
 * Holds the on and off labels and the gps-data key of one I/O. Its id is the part of an I/O name
 * before the first '.'. Attribute names take the form id.attr, and the suffixes labelOn, labelOff
 * and mapKey are the ones matched: setAttr ignores other suffixes and getAttr returns the default
 * for them. toCsv writes the set attributes back as id.attr=value pairs, which IoAliasNames joins
 * and parses.
 */
package net.fennetro.xbservice.account;

import net.fennetro.util.FennetroConstants;

/**
 * <p>IoAliasName automatically checks for the attributes
 * <p>- mapKey
 * <p>- labelOn
 * <p>- labelOff
 */
public class IoAliasName {
   /**
    * Always the prefix before the first '.', and at least two characters long.
    */
   private final String id;
   /** Label if the IO input is on */
   private String labelOn;
   /** Label if the IO input is off */
   private String labelOff;
   /** The value to look for in the gps received frames */
   private String gpsDataKey;
   
   public IoAliasName(String id) {
      this.id = toIdPrefix(id);
      // For example "io1.labelOn" yields the id "io1". Null, "" or a one-character prefix such as
      // "x.labelOn" is rejected.
      if (this.id == null || this.id.length() < 2) throw new IllegalArgumentException("IoAliasName with missing id");
   }
   public void setAttr(String ioName, String value) {
      String id = toIdPostfix(ioName);
      if ("labelOn".equals(id)) {
         setLabelOn(value);
      }
      else if ("labelOff".equals(id)) {
         setLabelOff(value);
      }
      else if ("mapKey".equals(id)) {
         setGpsDataKey(value);
      }
   }
   
   public String getAttr(String fullId, String defaultValue) {
      String value = "";
      // Only the part after the first '.' is matched, so "io1.labelOn" and "labelOn" read the same
      // field, while "io1" matches none and returns defaultValue.
      String id = toIdPostfix(fullId);
      if ("labelOn".equals(id)) value = getLabelOn(); 
      else if ("labelOff".equals(id)) value = getLabelOff();
      else if ("mapKey".equals(id)) value = getGpsDataKey();
      return (value == null || value.length() == 0) ? defaultValue : value;
   }

   public boolean getAttr(String fullId, boolean defaultValue) {
      // The default goes in as text, so it is what comes back when nothing is set. How other text
      // maps to a boolean is left to toBooleanRelaxed.
      String value = getAttr(fullId, ""+defaultValue);
      return FennetroConstants.toBooleanRelaxed(value, defaultValue);
   }
   
   public int getIndex() {
      // Uses only the last character of the id, so "io3" gives 3 and "io12" gives 2. 0 is the
      // default handed to toInteger.
      return FennetroConstants.toInteger(id.substring(id.length()-1), 0);
   }

   /**
    * Do we have a label for the on state? 
    */
   public boolean hasLabelOn() {
      return labelOn != null && labelOn.length() > 0;
   }
   
   public String getLabelOn() {
      return labelOn == null ? "" : labelOn;
   }
   
   public void setLabelOn(String labelOn) {
      this.labelOn = labelOn;
   }
   
   /**
    * Do we have a label for the off state? 
    */
   public boolean hasLabelOff() {
      return labelOff != null && labelOff.length() > 0;
   }
   
   public String getLabelOff() {
      return labelOff == null ? "" : labelOff;
   }
   
   public void setLabelOff(String labelOff) {
      this.labelOff = labelOff;
   }
   
   public boolean hasGpsDataKey() {
      return gpsDataKey != null && gpsDataKey.length() > 0;
   }
   
   /**
    * The name of the gps data tuple entry, which we assign the label for.
    */
   public String getGpsDataKey() {
      // Unlike the label getters, this returns null when the key is unset.
      return gpsDataKey;
   }
   
   public void setGpsDataKey(String ioGpsKey) {
      this.gpsDataKey = ioGpsKey;
   }
   
   public String getId() {
      return this.id;
   }
   
   public static String toIdPrefix(String ioName) {
      if (ioName == null || ioName.length() == 0) return "";
      int ii = ioName.indexOf('.');
      // Only the first '.' splits, so "io1.a.b" has prefix "io1" and postfix "a.b". A name without
      // '.' is its own prefix and its own postfix.
      return (ii != -1) ? ioName.substring(0, ii) : ioName;
   }

   public static String toIdPostfix(String ioName) {
      if (ioName == null || ioName.length() == 0) return "";
      int ii = ioName.indexOf('.');
      if (ii != -1) {
         ioName = ioName.substring(ii+1);
      }
      return ioName;
   }

   /**
    * Writes labelOn, labelOff and mapKey in that order, each only when non-empty, separated by
    * commas. An id "io1" with labelOn "open" gives "io1.labelOn=open".
    */
   public String toCsv() {
      StringBuilder buf = new StringBuilder(256);
      if (hasLabelOn()) {
         buf.append(id).append(".labelOn").append("=").append(getLabelOn());
      }
      if (hasLabelOff()) {
         if (buf.length() > 0) buf.append(",");
         buf.append(id).append(".labelOff").append("=").append(getLabelOff());
      }
      if (hasGpsDataKey()) {
         if (buf.length() > 0) buf.append(",");
         buf.append(id).append(".mapKey").append("=").append(getGpsDataKey());
      }
      return buf.toString();
   }

   public String toString() {
      return toCsv();
   }

}
