/*
 * Wraps a buddy transfer object from the xbservice layer with map-display state kept only on the
 * device: the last GPS fix, a ten-slot trail of positions, icon, label style, map visibility,
 * auto-follow, trail and notify flags. Alias, login name, online state and both permission
 * directions are read and written straight through to the wrapped BuddyTO, so the wrapper keeps no
 * copy of them. toCSV and fromXmlCsv round-trip the local state through a key/value CSV built from
 * the CSV_KEY constants, while the BuddyTO itself comes from a separate XML string. setGpsData is
 * the only path that feeds the trail, so each fix it accepts moves the history along by one slot.
 */
package net.fennetro.android.buddy;

import android.graphics.Color;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.buddy.BuddyPermissionTO;
import net.fennetro.xbservice.buddy.BuddyPermissionToInbound;
import net.fennetro.xbservice.buddy.BuddyTO;
import net.fennetro.xbservice.buddy.PermissionTemplateTO;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.StringPairTokenizer;

public class Buddy
{
   private static Logger log = LoggerFactory.getLogger(Buddy.class.getName());

   /**
    * Label styles chosen by getLabelFormatted; the _TIME variants append the last fix time after a
    * "|" separator. The int is persisted under CSV_KEY_LABEL_TYPE, so changing these values
    * changes how saved buddies render.
    */
   public final static int LABELTYPE_NONE = 0;
   public final static int LABELTYPE_ALIAS = 1;
   public final static int LABELTYPE_ALIAS_TIME = 2;
   public final static int LABELTYPE_LOGINNAME = 3;
   public final static int LABELTYPE_LOGINNAME_TIME = 4;
   public final static int LABELTYPE_BOTH = 5;
   public final static int LABELTYPE_BOTH_TIME = 6;

   public final static int STATUS_OFFLINE = 0;
   public final static int STATUS_ONLINE = 1;

   public final static String STATUS_OFFLINE_STRING = "0";
   public final static String STATUS_ONLINE_STRING = "1";

   public final static int PERMISSION_DIRECTION_INBOUND = 0;
   public final static int PERMISSION_DIRECTION_OUTBOUND = 1;
   public final static int PERMISSION_DIRECTION_NONE = -1;
   public final static int PERMISSION_DIRECTION_ACCOUNT = -2;


   /**
    * Keys of the per-buddy CSV written by toCSV and read back by fromXmlCsv; renaming one makes
    * stored values unreadable, and the fields then keep their defaults.
    */
   public static final String CSV_KEY_MAP_VISIBILITY = "android.shownOnMap";
   public static final String CSV_KEY_MAP_AUTOFOLLOW = "android.autoFollow";
   public static final String CSV_KEY_OUTBOUND_ONLY = "android.outboundOnly";
   public static final String CSV_KEY_INBOUND_ONLY = "android.inboundOnly";
   public static final String CSV_KEY_LABEL_TYPE = "android.labelType";
   public static final String CSV_KEY_GPSDATA = "android.gpsData";
   public static final String CSV_KEY_ICONID = "android.iconId";
   public static final String CSV_KEY_INBOUND_PERMISSIONS = "android.inboundPermissions";



   /**
    * Mark a buddy seen from one side only: the constructor sets exactly one,
    * addInboundPermission(BuddyPermissionToInbound) clears isOutbound, setBuddyTO clears
    * isInbound, and fromXmlCsv may overwrite isInbound from the CSV.
    */
   private boolean isOutbound;
   private boolean isInbound;


   /**
    * Every identity and permission call delegates here, so it must be non-null before any of them;
    * the constructor does not check it.
    */
   private BuddyTO buddyTO;

   private boolean autoFollow;

   private GpsData gpsData;

   /**
    * Default icon, also returned by getIconId when the field is null and mapped to cyan by
    * getTrailColor.
    */
   private String iconId = "angel.png";

   private boolean shownOnMap;

   private int labelType = LABELTYPE_ALIAS_TIME;

  

   /**
    * With isOutbound true only isOutbound is set and the early return skips the else branch;
    * otherwise only isInbound is set, so a new buddy is always one-sided until a later call
    * changes the flags.
    */
   public Buddy(BuddyTO buddyTO, boolean isOutbound)
   {
      if(isOutbound){
         this.isOutbound=true;
         this.buddyTO=buddyTO;
         return;
      }
      else{
         
         this.buddyTO=buddyTO;
         isInbound=true;
      }


   }

   /**
    * Hands the whole string to BuddyTO at once, unlike setInboundPermissions, which clears the
    * list and adds names one by one.
    */
   public void setInBoundPermissions(String perms){
      this.buddyTO.setPermissionsInbound(perms);
   }

   /**
    * Adds each pair to the wrapped BuddyTO in array order; how a repeated key is treated is
    * decided by BuddyTO.addAccountProperty.
    */
   public void mergeAccountProperties(PropertyPair [] proPairArr)
   {
      for(PropertyPair propPair : proPairArr)
      {
         this.buddyTO.addAccountProperty(propPair);


      }

   }

   public String getAlias()
   {
      return this.buddyTO.getAlias();
   }

   /**
    * Avoids showing a name twice: alias "" or alias equal to the login gives just the login, while
    * alias "Bob" with login "bob42" gives "Bob / bob42".
    */
   public String getAliasAndLoginName()
   {
      if (getAlias().length() == 0)
         return getLoginName();
      if (getAlias().equals(getLoginName()))
         return getLoginName();
      return getAlias() + " / " + getLoginName();
   }

   public void setAlias(String alias)
   {
      this.buddyTO.setAlias(alias);
   }

   public GpsData getCurrentGpsData()
   {
      return this.gpsData;
   }

   public String getLoginName()
   {
      return this.buddyTO.getLoginName();
   }

   public String toString()
   {
      return getLoginName();
   }

   /**
    * Looks up the entry whose name equals templateName and asks it whether it grants
    * requiredPermissions; a null list, a null name or no match yields false.
    */
   private boolean containsPermission(List<BuddyPermissionTO> permArr, String templateName, String requiredPermissions)
   {
      BuddyPermissionTO permissionTO = getBuddyPermissionTO(permArr, templateName);
      if (permissionTO == null)
         return false;
      return permissionTO.hasCrud(requiredPermissions);
   }

   /**
    * Linear search returning the first entry with a matching name, or null when either argument is
    * null or nothing matches.
    */
   private BuddyPermissionTO getBuddyPermissionTO(List<BuddyPermissionTO> permArr, String templateName) {
      if(permArr == null || templateName == null)
         return null;
      for(BuddyPermissionTO permission : permArr)
      {
         if(templateName.equals(permission.getName()))
         {
            return permission;
         }
      }
      return null;
   }

   /**
    * Checks only that a template of that name is present and ignores its CRUD rights;
    * hasInboundPermission(String) relies on this.
    */
   private boolean containsPermission(BuddyPermissionTO [] permArr, String templateName)
   {
      for(BuddyPermissionTO permission : permArr)
      {
         if(templateName.equals(permission.getName()))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Removes only the first matching entry and returns at once, so iteration never continues over
    * the modified list.
    */
   private boolean removePermission(List<BuddyPermissionTO> permissionList, String templateName) {
      for(BuddyPermissionTO permission : permissionList)
      {
         if(templateName.equals(permission.getName()))
         {
            permissionList.remove(permission);
            return true;
         }
      }
      return false;
   }

   public BuddyPermissionTO [] getInboundPermissions()
   {
      return this.buddyTO.getPermissionInboundArr();
   }
   /**
    * Presence of the template name is enough here, whereas the one-argument outbound check demands
    * every CRUD right.
    */
   public boolean hasInboundPermission(String templateName)
   {
      return containsPermission(getInboundPermissions(), templateName);
   }

   public boolean hasInboundPermission(String templateName, String requiredPermissions)
   {
      return this.buddyTO.hasPermissionInbound(templateName, requiredPermissions);
   }

   public void addInboundPermission(String templateName)
   {
      this.buddyTO.addPermissionInbound(templateName);
   }

   /**
    * A buddy that grants a full inbound permission object stops counting as outbound-only; null is
    * ignored and leaves the flag untouched.
    */
   public void addInboundPermission(BuddyPermissionToInbound inboundPermission)
   {
      if((inboundPermission == null))
      {
         return;
      }
      this.isOutbound =false;
      this.buddyTO.addPermissionInbound(inboundPermission);
   }

   public void removeInboundPermission(String templateName)
   {
      this.buddyTO.removePermissionInbound(templateName);
   }

   public void clearInboundPermissions()
   {
      this.buddyTO.clearInboundPermissions();
   }

   public String getInboundPermissionsStr()
   {
      return this.buddyTO.getPermissionsInboundStr();
   }

   public BuddyPermissionTO [] getOutboundPermissions()
   {
      return this.buddyTO.getPermissionOutboundArr();
   }

   public String getOutboundPermissionsStr()
   {
      return this.buddyTO.getPermissionsOutboundStr();
   }

   /**
    * Shorthand that requires all rights via PermissionTemplateTO.CRUD_ALL.
    */
   public boolean hasOutboundPermission(String templateName)
   {
      return this.buddyTO.hasPermissionOutbound(templateName, PermissionTemplateTO.CRUD_ALL);
   }

   public boolean hasOutboundPermission(String templateName, String requiredPermissions)
   {
      return this.buddyTO.hasPermissionOutbound(templateName, requiredPermissions);
   }

   public void addOutboundPermission(String templateName)
   {
      this.buddyTO.addPermissionOutbound(templateName);
   }
   public boolean removeOutboundPermission(String templateName)
   {
      return this.buddyTO.removePermissionOutbound(templateName);
   }

   public void clearOutboundPermissions()
   {
      this.buddyTO.clearPermissions();
   }

   /**
    * Identity is the login name alone, so two wrappers around different BuddyTO objects with the
    * same login count as the same buddy.
    */
   public boolean isSame(Buddy other)
   {
      if(other == null)
         return false;
      return getLoginName().equals(other.getLoginName());
   }

   public GpsData getGpsData()
   {
      return gpsData;
   }

   /**
    * Pushes the new fix onto the front of geoPointHistory, then stores it as the current fix; a
    * failure in the shift is reported but does not prevent the assignment.
    */
   public void setGpsData(GpsData gpsData)
   {

      try {

         // Shifts the history right by one: with slots [A,B,...,J] and new point N the loop leaves
         // [N,A,...,I] and J is dropped; slots stay null until ten fixes have arrived.
         GeoPoint last = new GeoPoint(gpsData.getLatitudeMicrodegrees(),gpsData.getLongitudeMicrodegrees());
         GeoPoint newlast = null;
         short count = (short)0;
         while (count < LOCATION_HISTORY_COUNT) {
            newlast = geoPointHistory[count];
            geoPointHistory[count] = last;
            last = newlast;
            count++;
         }
      }
      catch (Throwable th) {

         // Any throwable while building the point, such as from a null argument, goes to the crash
         // sender and is swallowed, so the assignment below still runs.
         CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", th);

      }

      this.gpsData = gpsData;


   }

   public String getIconId()
   {
      return iconId == null ? "angel.png" : iconId;
   }

   public void setIconId(String iconId)
   {
      this.iconId = iconId;
   }

   /**
    * Only the map-visibility accessors synchronize on this instance; the other flags are plain
    * unsynchronized fields.
    */
   public synchronized boolean isShownOnMap()
   {
      return shownOnMap;
   }

   public synchronized void setShownOnMap(boolean shownOnMap)
   {
      this.shownOnMap = shownOnMap;
   }

   public boolean isAutoFollow()
   {
      return autoFollow;
   }

   public void setAutoFollow(boolean autoFollow)
   {
      this.autoFollow = autoFollow;
   }

   public int getLabelType()
   {
      return labelType;
   }

   public void setLabelType(int labelType)
   {
      this.labelType = labelType;
   }

   public boolean isOnline()
   {
      return this.buddyTO.isOnline();
   }

   public void setLoginName(String loginName)
   {
     this.buddyTO.setLoginName(loginName);
   }

   public BuddyTO getBuddyTO()
   {
      return buddyTO;
   }

   public String getLabelFormatted()
   {
      // The time string is built before the switch and stays empty while no gpsData has arrived.
      String timeString = "";
      if (getGpsData() != null) {
      Calendar lastUpdate = new GregorianCalendar();
      lastUpdate.setTimeInMillis(getGpsData().getTimestampMillis());
      String timeLastUpdate = IsoDateParser.getIsoDateStr(lastUpdate);
      timeString  = IsoDateParser.getIsoTimeStr(lastUpdate, false);
      // The date is prefixed only when the fix's date string differs from the one IsoDateParser
      // returns for null; when they match, the label shows the time alone.
      if (!IsoDateParser.getIsoDateStr(null).equals(timeLastUpdate)) {
         timeString = timeLastUpdate + " " + timeString;
      }
      }

      // Unknown label types fall to default and render like LABELTYPE_BOTH; the _TIME variants
      // keep the "|" even without a fix, so alias "Bob" with LABELTYPE_ALIAS_TIME yields "Bob|".
      switch (getLabelType()){
      case LABELTYPE_NONE:
         return "";
      case LABELTYPE_ALIAS:
         return getAlias();
      case LABELTYPE_LOGINNAME:
         return getLoginName();
      case LABELTYPE_BOTH:
         return getAlias() + "|" + getLoginName();
      case LABELTYPE_ALIAS_TIME:
         return getAlias() + "|" + timeString;
      case LABELTYPE_LOGINNAME_TIME:
         return getLoginName() + "|" + timeString;
      case LABELTYPE_BOTH_TIME:
         return getAlias() + "|" + getLoginName() + "|" + timeString;
      default:
         return getAlias() + "|" + getLoginName();
      }
   }

   /**
    * Replacing the transfer object ends the inbound-only state but leaves isOutbound as it was;
    * alias, login and permissions now come from the new BuddyTO.
    */
   public void setBuddyTO(BuddyTO buddyTO)
   {
      if(this.isInbound){
         this.isInbound=false;
      }
      this.buddyTO=buddyTO;

   }

   public boolean isOutboundOnly(){
      return this.isOutbound;
   }

   public boolean isInboundOnly(){
      return this.isInbound;
   }
   /**
    * Contructs a Buddy instance from the given CSV properties. Will ignore
    * and log errors. Only sets the buddy properties if available.
    */


   public static Buddy fromXmlCsv(String xml,String properties){
      // The XML parse is not wrapped in a try, so anything it throws reaches the caller instead of
      // being logged like the CSV values below.
      BuddyTO bud = BuddyTO.parse(xml);
      Map <String,String> props = StringPairTokenizer.CSVToMap(properties);
      // Without the outbound-only key the buddy is built as outbound-only; the finally block
      // ensures b exists even if reading that key fails, so the later blocks can use it.
      boolean isOut =true;
      Buddy b = null;
      try {
         if (props.containsKey(CSV_KEY_OUTBOUND_ONLY)) { isOut = Boolean.parseBoolean(props.get(CSV_KEY_OUTBOUND_ONLY)); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_OUTBOUND_ONLY);
         CrashReportSenderFennetro.instance().onExceptionMainThread(th, "", th);
      }finally {
         b = new Buddy(bud,isOut);
      }

      try {
         // Overrides the isInbound value the constructor derived, so a CSV with both flags true
         // yields a buddy with both set.
         if (props.containsKey(CSV_KEY_INBOUND_ONLY)) { b.isInbound = Boolean.parseBoolean(props.get(CSV_KEY_INBOUND_ONLY)); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_INBOUND_ONLY);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }




      // Each key has its own try, so one bad value is logged and reported while the remaining keys
      // are still applied; the GPS value goes through setGpsData and so also seeds the trail.
      try {
         if (props.containsKey(CSV_KEY_GPSDATA)) { b.setGpsData(new GpsData(props.get(CSV_KEY_GPSDATA))); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_GPSDATA);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }




      try {
         if (props.containsKey(CSV_KEY_ICONID)) {
            String val = props.get(CSV_KEY_ICONID);
            // An empty icon value keeps the default "angel.png".
            if (val != null && !val.equals(""))
               b.setIconId(val);
         }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_ICONID);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }

      try {
         // A non-numeric value throws NumberFormatException here and leaves the default
         // LABELTYPE_ALIAS_TIME.
         if (props.containsKey(CSV_KEY_LABEL_TYPE)) { b.setLabelType(Integer.parseInt(props.get(CSV_KEY_LABEL_TYPE))); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_LABEL_TYPE);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }



      try {
         if (props.containsKey(CSV_KEY_MAP_VISIBILITY)) { b.setShownOnMap(Boolean.parseBoolean(props.get(CSV_KEY_MAP_VISIBILITY))); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_MAP_VISIBILITY);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }

      try {
         if (props.containsKey(CSV_KEY_MAP_AUTOFOLLOW)) { b.setAutoFollow(Boolean.parseBoolean(props.get(CSV_KEY_MAP_AUTOFOLLOW))); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_MAP_AUTOFOLLOW);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }



      try {
         if (props.containsKey(CSV_KEY_INBOUND_PERMISSIONS)) { b.setInboundPermissions(props.get(CSV_KEY_INBOUND_PERMISSIONS)); }
      }
      catch(Throwable th){
         log.warn("Lost Buddy Info " + CSV_KEY_INBOUND_PERMISSIONS);
         CrashReportSenderFennetro.instance().onExceptionMainThread(b, "", th);
      }

      return b;
   }


   /**
    * Replaces all inbound permissions with comma-separated template names: "a,b" clears the list,
    * then adds "a" and "b"; null or empty leaves it empty. If an add throws, entries added before
    * it remain and the error is logged and reported.
    */
   public void setInboundPermissions(String str){
      try {
         this.clearInboundPermissions();
         if (str != null && str.length() > 0) {
            String[] perms = str.split(",");
            for (String s : perms) {
               this.addInboundPermission(s);
            }
         }
      }
      catch(Throwable th){
         log.warn("Lost Inbound Permission Info for Buddy " + this.buddyTO.getLoginName());
         CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", th);
      }

   }




   /**
    * GPS data and icon are written only when present, the flags and label type always; alias,
    * login and outbound permissions live in the BuddyTO and are not part of this CSV. The JSON2023
    * GPS form must stay readable by the GpsData(String) constructor that fromXmlCsv uses.
    */
   public String toCSV()
   {
      Map <String,String> props = new HashMap<String,String>();
      /* regular buddy props */
      if (gpsData != null)
         props.put(CSV_KEY_GPSDATA, gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
      if (iconId != null && !iconId.equals(""))
         props.put(CSV_KEY_ICONID, iconId);
      /* fennetro-andoid specific properties */
      props.put(CSV_KEY_MAP_VISIBILITY, ""+ shownOnMap);
      props.put(CSV_KEY_MAP_AUTOFOLLOW, ""+ autoFollow);
      props.put(CSV_KEY_OUTBOUND_ONLY, ""+ isOutbound);
      props.put(CSV_KEY_INBOUND_ONLY, ""+ isInbound);

      props.put(CSV_KEY_LABEL_TYPE, "" + labelType);
      props.put(CSV_KEY_INBOUND_PERMISSIONS, "" + getInboundPermissionsStr());

      return StringPairTokenizer.mapToCSV(props);
   }

   /**
    * Maps each known icon file name to a trail color; fennetro-point.png uses HSV hue 30 at full
    * saturation and value, an orange, and unknown names fall back to blue. A null icon gives cyan,
    * since getIconId substitutes "angel.png".
    */
   public int getTrailColor() {
      if (getIconId().equals("angel.png")) return Color.CYAN;
      if (getIconId().equals("blue-dot.png")) return Color.BLUE;
      if (getIconId().equals("devil.png")) return Color.RED;
      if (getIconId().equals("green-arrow.png")) return Color.GREEN;
      if (getIconId().equals("green-dot.png")) return Color.GREEN;
      if (getIconId().equals("j2met.png")) return Color.RED;
      if (getIconId().equals("pink-dot.png")) return Color.MAGENTA;
      if (getIconId().equals("position.png")) return Color.WHITE;
      if (getIconId().equals("red-dot.png")) return Color.RED;
      if (getIconId().equals("fennetro-point.png")) return Color.HSVToColor(new float[]{30, 1, 1});
      if (getIconId().equals("yellow-dot.png")) return Color.YELLOW;
      /* standard value */
      return Color.BLUE;
   }

   /**
    * Returns the live array, not a copy, so callers see later shifts by setGpsData and writes
    * through it change the trail.
    */
   public GeoPoint [] getGeoPointHistory()
   {
      return this.geoPointHistory;

   }

   public static final short LOCATION_HISTORY_COUNT = 10;
   /**
    * Though declared near the end, this initializer runs before the constructor body like every
    * field initializer, so the array exists before setGpsData can be called; slot 0 holds the
    * newest fix.
    */
   private GeoPoint geoPointHistory [] = new GeoPoint[LOCATION_HISTORY_COUNT];

   /**
    * Not written by toCSV, so it is false again for a buddy rebuilt by fromXmlCsv.
    */
   private boolean showTrail;

   public void setShowTrail(boolean showTrail)
   {
      this.showTrail = showTrail;
   }

   public boolean isTrailShown()
   {
      return showTrail;
   }

   /**
    * Like showTrail, not persisted by toCSV and false after fromXmlCsv.
    */
   private boolean notify;

   public boolean isNotifyEnabled()
   {
      return this.notify;
   }

   public void setNotify(boolean notify)
   {
      this.notify = notify;
   }
}
