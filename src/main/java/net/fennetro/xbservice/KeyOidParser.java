package net.fennetro.xbservice;

import net.fennetro.xbauth.SudoAdminLoginNameParser;

import org.zenviVex.util.SessionName;

/**
 * This class helps parsing keyOid like e.g. "device.test.nmea",
 * which has "device." topic prefix and ".nmea" postfix.
 */
public final class KeyOidParser {
   
   private final String oid;
   private final boolean device;
   private final boolean nmea;
   private final boolean json23;
   private final boolean alarm;
   private final boolean xsms;
   private final boolean status;
   private final boolean cfg;
   private final boolean response;
   private String loginName = "";

   public KeyOidParser(final String oid) {
      this.oid = oid;
      if (oid != null && (oid.startsWith("device.") || oid.startsWith("__cmd:topic/device."))) {
         this.device = true;
         final int postfix = oid.lastIndexOf('.');
         // The login name lies between the first and last dot. For "device.test.nmea" that is
         // indexes 6 and 11, giving "test". "device.nmea" has its last dot at 6, not above 7, so
         // the name stays "". Dots inside the name are kept, so "device.a.b.nmea" gives "a.b".
         if (postfix > "device.".length()) this.loginName = oid.substring(oid.indexOf('.')+1, postfix);
         // The suffixes are distinct, so at most one of these flags is true. They are only ever
         // set for device topics.
         this.nmea = this.oid.endsWith(".nmea");
         this.json23 = this.oid.endsWith(".json23");
         this.alarm = this.oid.endsWith(".alarm");
         this.xsms = this.oid.endsWith(".xsms");
         this.status = this.oid.endsWith(".status");
         this.cfg = this.oid.endsWith(".cfg");
         this.response = this.oid.endsWith(".response");
      } else {
         this.device = false;
         this.nmea = false;
         this.json23 = false;
         this.alarm = false;
         this.xsms = false;
         this.status = false;
         this.cfg = false;
         this.response = false;         
      }
   }
   
   public boolean isMyDevice(final SessionName sessionName) {
      if (sessionName == null) return false;
      // Drops any admin part of the session login, so a session "test:admin" matches topics
      // "device.test.*".
      final String checkLoginName = SudoAdminLoginNameParser.toLoginNamePlain(sessionName.getLoginName());
      return this.device && getLoginName().equals(checkLoginName);
   }
   
   public boolean isTopicId(final String checkTopicId) {
      if (checkTopicId == null || this.oid == null) return false;
      return this.oid.equals(checkTopicId);
   }
   
   /**
    * @return true if this is a service request
    */
   public boolean isServiceRequest() {
      if (oid == null) return false;
      // Only this exact oid is excluded. Any other oid starting with "fennetro.service", including
      // "fennetro.serviceX", counts as a request.
      if (oid.equals("fennetro.service.response")) return false;
      return oid.startsWith("fennetro.service");
   }
   
   /**
    * @param service service name appended to "fennetro.service.", null or empty for the plain service topic
    * @return true if this is specific service request
    */
   public boolean isServiceRequest(final String service) {
      if (service == null || service.length() == 0) return isTopicId("fennetro.service");
      return isTopicId("fennetro.service." + service);
   }
   
   /**
    * @return true if this is service response
    */
   public boolean isServiceResponse() {
      if (oid == null) return false;
      // A prefix match, so any oid starting with "fennetro.service.response" counts.
      return oid.startsWith("fennetro.service.response");
   }
   
   public boolean isGlobalProperty() {
      if (oid == null) return false;
      return oid.startsWith("global.property.");
   }

   /**
    * Determine if it is a fennetro device topic, e.g. "device.test.nmea".
    */
   public boolean isDevice() {
      return device;
   }
   
   /**
    * Parse the name from a device topic e.g. "device.test.nmea".
    * <p>Check first with isDevice() before using this method</p>
    * @return e.g. "test", or an empty string "" if not a device topic. 
    */
   public String getLoginName() {
      return this.loginName;
   }
   
   /**
    * @return true if topic ends with ".nmea"
    */
   public boolean isNmea() {
      return nmea;
   }

   /**
    * @return true if topic ends with ".json23"
    */
   public boolean isJson23() {
      return json23;
   }

   /**
    * @return true if topic ends with ".alarm"
    */
   public boolean isAlarm() {
      return alarm;
   }
   
   public static String getAlarmTopicId(final String loginName) {
      if (loginName == null || loginName.length() < 1) 
         throw new IllegalArgumentException("Calling KeyOidParser.getAlarmTopicId with empty loginName");
      // The admin part is removed, so "test:admin" yields "device.test.alarm". Input like ":admin"
      // yields an empty name and "device..alarm". The same rule applies to the other topic
      // builders below.
      final String user = SudoAdminLoginNameParser.isSudo(loginName) ? SudoAdminLoginNameParser.toLoginNamePlain(loginName) : loginName;
      return "device." + user + ".alarm";
   }
   
   public static String getCfgTopicId(final String loginName) {
      if (loginName == null || loginName.length() < 1) 
         throw new IllegalArgumentException("Calling KeyOidParser.getCfgTopicId with empty loginName");
      final String user = SudoAdminLoginNameParser.isSudo(loginName) ? SudoAdminLoginNameParser.toLoginNamePlain(loginName) : loginName;
      return "device." + user + ".cfg";
   }
   
   public static String getStatusTopicId(final String loginName) {
      if (loginName == null || loginName.length() < 1) 
         throw new IllegalArgumentException("Calling KeyOidParser.getStatusTopicId with empty loginName");
      final String user = SudoAdminLoginNameParser.isSudo(loginName) ? SudoAdminLoginNameParser.toLoginNamePlain(loginName) : loginName;
      return "device." + user + ".status";
   }
   
   public static String getXsmsTopicId(final String loginName) {
      if (loginName == null || loginName.length() < 1) 
         throw new IllegalArgumentException("Calling KeyOidParser.getStatusTopicId with empty loginName");
      final String user = SudoAdminLoginNameParser.isSudo(loginName) ? SudoAdminLoginNameParser.toLoginNamePlain(loginName) : loginName;
      return "device." + user + ".xsms";
   }
   
   public static String getNmeaTopicId(final String loginName) {
      if (loginName == null || loginName.length() < 1) 
         throw new IllegalArgumentException("Calling KeyOidParser.getNmeaTopicId with empty loginName");
      final String user = SudoAdminLoginNameParser.isSudo(loginName) ? SudoAdminLoginNameParser.toLoginNamePlain(loginName) : loginName;
      return "device." + user + ".nmea";
   }
   
   public static String getJsonTopicId(final String loginName) {
      if (loginName == null || loginName.length() < 1) 
         throw new IllegalArgumentException("Calling KeyOidParser.getJsonTopicId with empty loginName");
      final String user = SudoAdminLoginNameParser.isSudo(loginName) ? SudoAdminLoginNameParser.toLoginNamePlain(loginName) : loginName;
      return "device." + user + ".json23";
   }
   
   /**
    * @return true if topic ends with ".xsms"
    */
   public boolean isXsms() {
      return xsms;
   }
   
   /**
    * @return true if topic ends with ".status"
    */
   public boolean isStatus() {
      return status;
   }
   
   /**
    * @return true if topic ends with ".cfg"
    */
   public boolean isCfg() {
      return cfg;
   }
   
   /**
    * @return true if topic ends with ".response"
    */
   public boolean isResponse() {
      return this.response;
   }
   
   public String toString() {
      return "loginName=" + getLoginName() + ",oid=" + this.oid;
   }
   
}
