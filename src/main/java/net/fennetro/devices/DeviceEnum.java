/*
 * Lists every supported client and tracker type with its session id, TCP listen port, minimum
 * client version, protocol handler class name and hardware password. Static lookups resolve a
 * device from a port, a numeric id or a free-form name that may hold aliases. The extract methods
 * read per-device client properties from an UpdateQos and pick different keys per device type.
 * Several constants share an id or a port, so the constant itself, not its id, is the identity.
 */
package net.fennetro.devices;

import java.util.HashSet;
import java.util.Set;

import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.ReplaceVariable;

/**
 * PubSessionId of publishes.
 *      (Will decide the protocol handler later for parsing the data)
 */
public enum DeviceEnum {
   IPAD(5, 3411, "1.0.0", null),
   ANDROID(6, 3412, "1.0.0", null),
   IPHONE(7, 3411, "1.0.0", null),
   J2ME(8, 3412, "0.5.0", null),
   WINDOWSCE(9, 3412, "1.0.0", null),

   BLACKBOX(10, 7910, "1.0.0", null),
   MAMBO2(10, 7910, "1.0.0", "net.fennetro.devices.falcom.MamboHandler"),
   PT9(10, 7910, "1.0.0", "net.fennetro.devices.telic.PicotrackHandler"),
   PT10(10, 7910, "1.0.0", "net.fennetro.devices.weiom.Pt10Handler"),
   GPT02(10, 7910, "1.0.0", "net.fennetro.devices.wodoview.GPT02Handler"),
   PROGIN(10, 7910, "1.0.0", "net.fennetro.devices.progin.ProginHandler"),
   GTK2(10, 7910, "1.0.0", "net.fennetro.devices.gtk2.GTK2Handler"),
   PICOTRACK(10, 7910, "1.0.0", "net.fennetro.devices.telic.PicotrackHandler"),
   NINTENDODS(11, 7911, "1.0.0", "net.fennetro.devices.nintendods.NintendoDSHandler"),
   SPT10(12, 7912, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7932(12, 7932, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7942(12, 7942, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7952(12, 7952, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7962(12, 7962, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7972(12, 7972, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7982(12, 7982, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   SPT10_7992(12, 7992, "1.0.0", "net.fennetro.devices.wonde.SPT10Handler", "0000"),
   VT10(14, 7914, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   VT300(15, 7914, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   VT350(16, 7914, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   VT360(17, 7914, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   @Deprecated TK102(18, 7918, "1.0.0", "net.fennetro.devices.tk.TK102Handler"),
   TK105(19, 7919, "1.0.0", "net.fennetro.devices.tk.TK105Handler"), // Notable also as TK2000
   TK2000(20, 7920, "1.0.0", "net.fennetro.devices.tk.TK2000Handler"),
   @Deprecated SOFTWAY_PERSONAL(21, 7921, "1.0.0", "net.fennetro.devices.softway.PersonalHandler"),
   @Deprecated SOFTWAY_VEHICLE(22, 7922, "1.0.0", "net.fennetro.devices.softway.PersonalHandler"),
   TELTONIKA_FM(24, 7924, "1.0.0", "net.fennetro.devices.teltonika.TeltonikaFMHandler"),
   TELTONIKA_7912(24, 7912, "1.0.0", "net.fennetro.devices.teltonika.TeltonikaFMHandler"),
   GALILEOSKY(25, 7925, "1.0.0", "net.fennetro.devices.galileosky.GalileoSkyHandler"),
   
   FT100(30, 7914, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   FT100w(31, 7914, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   FT200(40, 7915, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   FT200_7912(40, 7912, "1.0.0", "net.fennetro.devices.wonde.vt10.VT10Handler", "0000"),
   FT300(50, 3412, "1.0.0", null),

   SNIFFER(99, 7999, "1.0.0", "net.fennetro.devices.sniffer.SnifferHandler"),
   
   WEBBROWSER(-1, 443, "", null),
   MQTT_IOT(500L, 1883, "1.0.0", "org.zenvivex.protocol.mqtt.XbMqttDriver"),
   INVALID(0, 0, "", null);
   
   /**
    * Several constants share an id (10, 12, 24, 40), so lookup by id returns the first one in
    * declaration order.
    */
   private final long pubSessionId;
   /**
    * Stored as a short, so a port above 32767 would wrap to a negative number. Every port declared
    * here fits in a short.
    */
   private final short listenPort;
   private final String minVersion;
   /**
    * Fully qualified handler class name, or null for constants that have no handler.
    */
   private final String className;
   /**
    * Entries declared with the five-argument constructor carry their own value. The others get the
    * default set by the four-argument constructor.
    */
   private final String hwpasswd;
   
   private DeviceEnum(long pubSessionId, int listenPort, String minVersion,
         String className) {
      // Delegates with the default hardware password.
      this(pubSessionId, listenPort, minVersion, className, "123456");
   }
   
   private DeviceEnum(long pubSessionId, int listenPort, String minVersion,
         String className, String hwpwd) {
      this.pubSessionId = pubSessionId;
      this.listenPort = (short) listenPort;
      this.minVersion = minVersion;
      this.className = className;
      this.hwpasswd = hwpwd;
   }
   
   /**
    * @param port the TCP listen port
    * @return all devices listening on the given port
    */
   public static Set<DeviceEnum> lookupDeviceEnumForPort(int port) {
      // HashSet gives no fixed order. Port 7914, for example, yields VT10, VT300, VT350, VT360,
      // FT100 and FT100w.
      Set<DeviceEnum> set = new HashSet<DeviceEnum>();
      for (DeviceEnum devEnum : DeviceEnum.values()) {
         if (devEnum.listenPort == port)
            set.add(devEnum);
      }
      return set;
   }

   /**
    * @param port the TCP listen port
    * @return comma separated pubSessionIds of all devices on this port, e.g. "12", or "" if none
    */
   public static String lookupPubSessionIdCsvForPort(int port) {
      // Ids are not made unique here. Port 7910 has seven devices that all have id 10, so the
      // result is "10" repeated seven times with commas. Port 7912 yields 12, 24 and 40 in set
      // order.
      Set<DeviceEnum> set = lookupDeviceEnumForPort(port);
      if (set.size()==0) {
    	  return "";
      }
      StringBuilder buf = new StringBuilder();
      for (DeviceEnum device : set) {
    	  if (buf.length() > 0) {
    		  buf.append(",");
    	  }
    	  buf.append(device.getPubSessionId());
      }
      return buf.toString();
   }
   
   /**
    * Return the port on which the handler is listening
    */
   public short getListenPort() {
      return this.listenPort;
   }
   
   /**
    * Return the port on which the handler is listening as a String,
    * with any '.' and ',' removed
    */
   public String getListenPortStr() {
      String listenPortStr = ""+(int)this.listenPort;
      listenPortStr = ReplaceVariable.replaceAll(listenPortStr, ".", "");
      return ReplaceVariable.replaceAll(listenPortStr, ",", "");
   }
   
   /**
    * Gives you the internal ID
    * @return Identifier of the tracking/logger hardware
    */
   public long getPubSessionId() {
      return this.pubSessionId;
   }
   
   /**
    * This device needs at least this fennetro version
    * @return e.g. "1.0.1"
    */
   public String getMinVersion() {
      return this.minVersion;
   }
   
   /**
    * Returns the protocol handler class, or null if it can't be loaded
    */
   @SuppressWarnings("unchecked")
   public Class getAbstractProtocolHandlerClass() {
      try {
         // Entries with a null className, such as IPAD or FT300, return null.
         if (this.className == null)
            return null;
         // Class.forName loads and initializes the handler class. Failure is only logged to
         // stderr, and the method then falls through to return null.
         return Class.forName(this.className);
      }
      catch (ClassNotFoundException e) {
         e.printStackTrace();
         System.err.println("Check DeviceEnum class name " + this.className);
      }
      return null;
   }
   
   /**
    * @param clientVersion
    * @return true if clientVerion is older than devices minVersion
    */
   public boolean isOutdated(String clientVersion) {
      // Comparison is done per '.'-separated part, numerically where both parts are numbers.
      // "1.0.0" against "0.9.9" is outdated. An
      // empty minVersion (WEBBROWSER, INVALID) is never outdated. A null clientVersion throws
      // NullPointerException.
      if (compareVersions(minVersion, clientVersion) > 0)
         return true;
      return false;
   }

   /**
    * Returns only a sign. Equal leading parts make the longer string greater, so "1.0.0" against
    * "1.0" gives 1. Parts that are not numbers, such as "1a" against "1b", fall back to String
    * comparison.
    */
   private static int compareVersions(String a, String b) {
      String[] pa = a.split("\\.");
      String[] pb = b.split("\\.");
      for (int i = 0; i < pa.length && i < pb.length; i++) {
         int c;
         try {
            c = Integer.valueOf(pa[i]).compareTo(Integer.valueOf(pb[i]));
         }
         catch (NumberFormatException e) {
            c = pa[i].compareTo(pb[i]);
         }
         if (c != 0)
            return c;
      }
      // Reached only when all shared parts are equal.
      return pa.length - pb.length;
   }
   
   public boolean isMobileDevice() {
      // True for ids 5 through 9 (IPAD to WINDOWSCE) and for FT300's id 50. WEBBROWSER's -1 and
      // all tracker ids fall outside.
      if( (pubSessionId >= IPAD.getPubSessionId() && pubSessionId <= WINDOWSCE.getPubSessionId()) ||
         pubSessionId == FT300.getPubSessionId() )
         return true;
      return false;
   }
   
   /**
    * Analyzes a given communication device
    * Example for IPAD simulator is: IPAD simulator<br/>
    * A number is looked up as pubSessionId, otherwise the name is looked up with lookup()
    * @param communicationDevice
    * @param defaultValue
    * @return the found device or defaultValue
    */
   public static DeviceEnum lookupAll(String communicationDevice, DeviceEnum defaultValue) {
      if (communicationDevice == null || communicationDevice.length() == 0)
         return defaultValue;
      
      // The string is tried as a number first, so "12" resolves by id to SPT10 rather than by
      // name.
      int pos = FennetroConstants.toInteger(communicationDevice, -1, false);
      if (pos == -1)
         return DeviceEnum.lookup(communicationDevice, defaultValue);
      else
         return DeviceEnum.lookup(pos, defaultValue);
   }
   
   public static DeviceEnum lookup(long pubSubId, DeviceEnum defaultValue) {
      for (DeviceEnum value : DeviceEnum.values()) {
         // Duplicate ids resolve to the first declared constant: 10 gives BLACKBOX, 12 gives
         // SPT10, 24 gives TELTONIKA_FM and 40 gives FT200.
         if (value.pubSessionId == pubSubId)
            return value;
      }
      // An unmatched id with exactly 15 decimal digits, e.g. 123456789012345, is taken as ANDROID.
      if (("" + pubSubId).length() == 15)
         return ANDROID;
      return defaultValue;
   }
   
   public static DeviceEnum lookup(String name, DeviceEnum defaultValue) {
      if (name == null)
         return defaultValue;

      // Upper-casing makes exact constant names match in any case. FT100w has a lower-case letter,
      // so "ft100w" fails valueOf and is caught by the startsWith("FT100W") branch below.
      name = name.toUpperCase();
      // An exact name wins before any alias. "TK2000" returns TK2000, but "TK2000 PRO" falls to
      // the alias checks and returns TK105.
      DeviceEnum de = DeviceEnum.valueOf(name, null);
      if (de != null)
         return de;
      
      // The order of the tests matters. "TK102 V6" contains TK102 but is tested first and maps to
      // TK105, and FT100W is tested before the broader FT100 prefix.
      if (name.equals("TK102 V6") || name.contains("TK2000") || name.contains("TK105"))
         return TK105;
      else if (name.equals("TK102 V3") || name.contains("TK102") || name.contains("TK202") || name.contains("TK201"))
         return TK102;
      else if (name.contains("TK5000") || name.contains("SPT10"))
         return SPT10;
      else if (name.contains("CT100") || name.contains("VT10"))
         return VT10;
      else if (name.contains("CT300") || name.contains("VT300"))
         return VT300;
      else if (name.contains("CT350") || name.contains("VT350"))
         return VT350;
      else if (name.contains("CT360") || name.contains("VT360"))
         return VT360;
      else if (name.startsWith("FT100W"))
         return FT100w;
      else if (name.startsWith("FT100"))
         return FT100;
      else if (name.startsWith("FT200"))
         return FT200;
      else if (name.equals("BLACKBERRY"))
         return J2ME;
      else if (name.equals("IPAD SIMULATOR"))
  	     return IPAD;
      else if (name.equals("IPHONE SIMULATOR"))
  	     return IPHONE;
      // Repeats the exact-name lookup, which already failed above, so this line simply yields
      // defaultValue.
      return DeviceEnum.valueOf(name, defaultValue);
   }
   
   public static DeviceEnum valueOf(String name, DeviceEnum defaultValue) {
      try {
         // Enum.valueOf throws NullPointerException for a null name, and that exception is not
         // caught here. lookup therefore checks for null before calling.
         return valueOf(name);
      }
      catch (IllegalArgumentException e) {}
      return defaultValue;
   }

   public static boolean exists(String name) {
      try {
         // Only IllegalArgumentException is caught, so a null name throws rather than returning
         // false.
         valueOf(name);
         return true;
      }
      catch (IllegalArgumentException e) {}
      return false;
   }
   
   public String toNameNumber() {
      // Produces e.g. "TK2000(20)".
      return toString() + "(" + this.pubSessionId + ")";
   }
   
   public String toFullString() {
      return toString() + " pubSessionId=" + this.pubSessionId + " port=" + (int)this.listenPort + " minVersion=" + this.minVersion + " class=" + this.className;
   }
   
   public static String getNameNumbers(String dev) {
      if (dev == null || dev.length() == 0)
         return "";
      
      StringBuilder buf = new StringBuilder();
      // split drops trailing empty entries, but empty entries in the middle stay. They resolve to
      // null and are appended as empty text, so the separators are kept.
      String[] devArr = dev.split(";");
      for (String tmp : devArr) {
         if (buf.length() > 0)
            buf.append(";");
         // Each entry that can be resolved becomes NAME(id) through toNameNumber. Entries that
         // cannot be resolved are copied unchanged.
         DeviceEnum deviceEnum = DeviceEnum.lookupAll(tmp, null);
         if (deviceEnum == null) {
            buf.append(tmp);
         }
         else {
            buf.append(deviceEnum.toNameNumber());
         }
      }
      return buf.toString();
   }
   
   public static String extractPlatform(DeviceEnum deviceEnum, UpdateQos qos) {
      String platform = null;
      // Calling equals on deviceEnum makes a null deviceEnum throw NullPointerException. The same
      // holds in the other extract methods.
      if (deviceEnum.equals(DeviceEnum.J2ME)) {
         platform = qos.getClientProperty("platform", "");
         int pos = platform.indexOf('/');
         // J2ME keeps only the text before the first '/', e.g. "abc/1.2" becomes "abc".
         if (pos != -1)
            platform = platform.substring(0, pos);
      }
      else if (deviceEnum.equals(DeviceEnum.IPHONE)) {
         platform = qos.getClientProperty("platform.model", "");
      }
      else if (deviceEnum.equals(DeviceEnum.IPAD)) {
         platform = qos.getClientProperty("platform.model", "");
      }
      else if (deviceEnum.equals(DeviceEnum.WINDOWSCE)) {
         // Joins the OEM and the platform name with '/', so both missing gives just "/".
         platform = qos.getClientProperty("info.OEM", "") + "/" + qos.getClientProperty("platform.name", "");
      }
      else {
         platform = qos.getClientProperty("platform", "");
      }

      // Guards against getClientProperty returning null, so callers always receive a string.
      if (platform == null)
         platform = "";
      return platform;
   }
   
   public static String extractFennetroVersion(DeviceEnum deviceEnum, UpdateQos qos) {
      String fennetroVersion = null;
      if (deviceEnum.equals(DeviceEnum.J2ME)) {
         String tmp = qos.getClientProperty("platform", "");
         int pos = tmp.indexOf('/');
         // substring(pos) keeps the '/' and everything after it: the part that extractPlatform
         // drops.
         if (pos != -1)
            tmp = tmp.substring(pos);
         fennetroVersion = qos.getClientProperty("MIDlet-Version", "") + "/" + qos.getClientProperty("zenviVexJ2me.version", "") +
            "/" + tmp + "/" + qos.getClientProperty("profiles", "") + "/" + qos.getClientProperty("configuration", "");
      }
      else if (deviceEnum.equals(DeviceEnum.IPHONE) && qos.getClientProperty("zenviVexC.version") != null) {
         fennetroVersion = qos.getClientProperty("version", "") + "/" + qos.getClientProperty("zenviVexC.version", "") + "/" + qos.getClientProperty("platform.name", "") + " " + qos.getClientProperty("platform.version", "");
      }
      else if (deviceEnum.equals(DeviceEnum.IPHONE) || deviceEnum.equals(DeviceEnum.IPAD)) {
         fennetroVersion = qos.getClientProperty("version", "") + "/" + qos.getClientProperty("zenviVex.version", "") + "/" + qos.getClientProperty("platform.name", "") + " " + qos.getClientProperty("version.OS", "");
      }
      else if (deviceEnum.equals(DeviceEnum.WINDOWSCE)) {
         // version / zenviVexC# version / .NET version / OS version
         fennetroVersion = qos.getClientProperty("version", "1.0") + "/" + qos.getClientProperty("version.zenviVexC#", "") + "/" +
            qos.getClientProperty("version.net", "") + "/" + qos.getClientProperty("version.OS", "");
      }
      else {
         fennetroVersion = qos.getClientProperty("vers", "");
      }
      if (fennetroVersion == null)
         fennetroVersion = "";
      return fennetroVersion;
   }
   
   /**
    * @return like "87" or ""
    */
   public static String extractBatteryLevelPercent(DeviceEnum deviceEnum, UpdateQos qos) {
      // The "batterylevel" key takes priority. The GpsData key is read only when it is absent.
      String percent = qos.getClientProperty("batterylevel", (String) null);
      if (percent == null) {
         percent = qos.getClientProperty(GpsData.KEY_BATTERY_LEVEL_PERCENT, (String) null);
      }
      if (percent == null)
         percent = "";
      return percent;
   }

   /**
    * a device id is mandatory. so each device needs some way to provide their device id
    */
   public static String extractDeviceId(DeviceEnum deviceEnum, UpdateQos qos) {
	  
	  String id = null;
      
	  if (deviceEnum.equals(DeviceEnum.J2ME)) {
         id = qos.getClientProperty("deviceGuid", "");
         // "IMEI 12345" becomes "12345". The length test keeps very short values such as "IMEI 12"
         // unchanged.
         if (id.startsWith("IMEI ") && id.length() > 8)
            id = id.substring("IMEI ".length());
      }
      else if (deviceEnum.equals(DeviceEnum.IPHONE)) {
         id = qos.getClientProperty("deviceGuid", "");
      }
      else if (deviceEnum.equals(DeviceEnum.IPAD)) {
         id = qos.getClientProperty("deviceGuid", "");
      }
      else if (deviceEnum.equals(DeviceEnum.WINDOWSCE)) {
         id = qos.getClientProperty("deviceGuid", "");
         // WINDOWSCE falls back to the deviceId property when deviceGuid is empty or null.
         if (id == null || id.length() == 0)
        	 id = qos.getClientProperty("deviceId", (String) null);
      }
      else {
    	  id = qos.getClientProperty("deviceGuid", "");
      }
      if (id == null)
         id = "";
      return id;
   }
   
   public String getMarketingName() {
	   // Mirrors the aliases accepted by lookup(String), e.g. TK105 is shown as "TK2000" and SPT10
	   // as "TK5000". VT350 and VT360 keep their own names.
	   if (TK105.equals(this)) {
		   return "TK2000";
	   }
	   else if (SPT10.equals(this)) {
		   return "TK5000";
	   }
	   else if (VT10.equals(this)) {
		   return "CT100";
	   }
	   else if (VT300.equals(this)) {
		   return "CT300";
	   }
	   else if (VT350.equals(this)) {
		   return "VT350";
	   }
	   else if (VT360.equals(this)) {
		   return "VT360";
	   }
	   else {
		   return toString();
	   }
	  
   }
   
   public static void main(String[] args) {
      for (DeviceEnum deviceEnum : DeviceEnum.values()) {
         // Prints one line per constant with the name cut to 16 characters, then tries an exact
         // lookup and a name that matches no constant.
         System.out.printf("%16.16s pubSessionId=%3d port=%5d\n", deviceEnum, deviceEnum.pubSessionId, deviceEnum.listenPort);
      }
      DeviceEnum de = DeviceEnum.valueOf("TK2000");
      System.out.println(de.toString() + " -> " + de.getListenPort());
      de = DeviceEnum.lookup("XXFDK21u00", null);
      System.out.println("de is " + de);
   }

   /**
    * hardware password required by some trackers
    */
   public String getHwpasswd() {
      return hwpasswd;
   }
   
   public boolean equals(DeviceEnum deviceEnum)
   {
      // This overloads rather than overrides Object.equals. Calls with a DeviceEnum argument bind
      // to it at compile time and compare identity.
      return (this == deviceEnum);
   }
}
