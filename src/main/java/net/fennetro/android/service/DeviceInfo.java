/*
 * Gathers a snapshot of the device's state into maps of strings for status reports and client
 * properties: screen size, battery, telephony, networks, location providers, stored log markers
 * and per-POI config builds. getDeviceInfo is the main collector and calls findDeviceID,
 * getHardwareInfo, getVersionString and getPoiStatus to fill parts of its map. Most reads there
 * sit in their own try/catch, so one failing system service leaves the rest of the map intact.
 * findDeviceID keeps its result both in the deviceID field and in shared preferences, so the id is
 * created once and then reused. getDeviceInfo, addDeviceInfo and getVersionString use serviceMain
 * directly, so they need a non-null service even though getContext can fall back to the
 * application.
 */
package net.fennetro.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.logging.FennetroLogHandler;
import net.fennetro.android.util.STFU;
import net.fennetro.devices.DeviceEnum;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.def.Constants;
import org.zenviVex.util.qos.ClientProperty;

/**
 * Per-instance state is the cached device id and a one-shot sensor logging flag; the context comes
 * from serviceMain when it is set, otherwise from app.
 */
public class DeviceInfo {
   
   private static transient Logger log = LoggerFactory.getLogger(DeviceInfo.class.getSimpleName());

   /**
    * Cached result of findDeviceID; it is null until the first call and is never cleared by this
    * class.
    */
   private String deviceID;
   /**
    * When false, the next getDeviceInfo call logs the sensor list and sets the flag to true, so
    * that logging happens at most once per instance.
    */
   private boolean isLoggedSensors = true; // Debug once
   private FennetroApplication app;

   private ServiceMain serviceMain;

   /**
    * @param app The application, used as context if no service is given
    * @param serviceMain The service
    */
   public DeviceInfo(FennetroApplication app, ServiceMain serviceMain) {
      this.serviceMain = serviceMain;
      this.app = app;
   }
   
   /**
    * Prefers the service's context and falls back to the application context, so methods such as
    * findDeviceID and getIMSI still get a context when serviceMain is null.
    */
   private Context getContext() {
	   if (this.serviceMain != null) return this.serviceMain.getContext();
	   return this.app.getApplicationContext();
   }

   /**
    * Collects device, battery, telephony, network and POI status information.
    */
   public Map<String,String> getDeviceInfo(boolean addPoiGuidsPerTask) {
      // Builds one flat map with string keys and values; numbers and booleans become strings
      // through ""+value. The map is returned even when sections failed, because each section
      // catches its own exceptions.
      Context ctx = getContext();
      SharedPreferences sp = this.serviceMain.getSharedPreferences();
      PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
      this.serviceMain.garbageCollect(2, 40L);
      Map<String,String> info = new HashMap<String,String>();
      WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Point size = new Point();
      // getSize fills the Point with the display size in pixels, and W and H are its x and y.
      display.getSize(size);
      info.put("W", ""+size.x);
      info.put("H",""+size.y);
        
      info.put("ts", IsoDateParser.getCurrentUTCTimestampT());
      info.put("applicationId", "net.fennetro.android");
      int batPercent = this.serviceMain.getCurrBatteryLevelPercent();
      // Negative percents are left out of the map, while 0 and above are sent as they are.
      if (batPercent >= 0)
         info.put(GpsData.KEY_BATTERY_LEVEL_PERCENT, "" + batPercent);
      // Voltage is only sent when it is positive, and it passes through FennetroConstants.round
      // with 2 before it is written.
      if (this.serviceMain.getCurrBatteryLevelVoltage() > 0.0f) {
         float voltage = FennetroConstants.round(this.serviceMain.getCurrBatteryLevelVoltage(), 2);
         info.put(GpsData.KEY_VOLTAGE, "" + voltage);
      }
      info.put("battemp", "" + this.serviceMain.getCurrBatteryTemperature());
      // Charged status 1, 2 or 4 counts as charged
      boolean isCharged = (this.serviceMain.getChargedStatus() == 1 || this.serviceMain.getChargedStatus() == 2 || this.serviceMain.getChargedStatus() == 4);
      // KEY_CHARGED is "1" for charged statuses 1, 2 and 4, and "0" for every other value, such as
      // 3 or 5.
      info.put(GpsData.KEY_CHARGED, (isCharged) ? "1" : "0");
      info.put("wl", "Permanent Wakelock: " + FennetroLocationManager2.getInstance().isHoldingWakelock() + " / Temporary Wakelock: " + FennetroLocationManager2.getInstance().isHoldingWakelock());
      
      String deviceID = findDeviceID();
      if (deviceID != null)
         info.put("deviceGuid", deviceID);
      info.put("deviceEnum", DeviceEnum.ANDROID.toString());
      // hwBuild carries the long KEY=value string from getHardwareInfo, while deviceType holds the
      // model name alone.
      info.put("hwBuild", getHardwareInfo());
      info.put("deviceType", android.os.Build.MODEL);
      info.put("vers", getVersionString());
      
      // Each sensor's name, type, range, power, resolution, vendor and version go only to the log,
      // not into the map. The flag is set even when the listing throws, so a failure is not tried
      // again.
      if (!this.isLoggedSensors) {
         try {
            SensorManager sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (Sensor sensor : sensors) {
               log.info("Sensor: " + sensor.getName() + " type=" + sensor.getType() + " max=" + sensor.getMaximumRange() + " power=" + sensor.getPower() + " res=" + sensor.getResolution() + " vendor=" + sensor.getVendor()+ " v=" + sensor.getVersion());
            }
         }
         catch (Throwable ex) {
            ex.printStackTrace();
         }
         this.isLoggedSensors = true;
      }

      // Only work for GSM not CDMA
      try {
         // Each telephony value has its own try, so a denied permission or a missing value on one
         // read does not drop the others. The outer catch covers the case where the
         // TelephonyManager itself cannot be obtained.
         TelephonyManager m = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
         try {
            info.put("msisdn", m.getLine1Number());
         } catch (Throwable ex) {
         }
         try {
            info.put("SIM-SerialNumber", m.getSimSerialNumber());
         } catch (Throwable ex) {
         }
         try {
            String subscriberId = m.getSubscriberId();
            // The IMSI is only used when it has at least 15 characters. mcc is its first 3
            // characters and mnc the next 2, so 262011234567890 gives mcc 262 and mnc 01. A
            // shorter or null id adds none of the three keys.
            if (subscriberId != null && subscriberId.length() >= 15) {
               info.put("IMSI", subscriberId);
               info.put("mcc", subscriberId.substring(0, 3));
               info.put("mnc", subscriberId.substring(3, 5));
            }
         } catch (Throwable ex) {
         }
         try {
            info.put("isRoaming", ""+m.isNetworkRoaming());  // true or false
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
         
         try {
            info.put("SIMoperator", ""+m.getSimOperatorName());
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
         try {
            info.put("NEToperator", ""+m.getNetworkOperatorName());
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
         try {
            // Only network types 8, 3, 2 and 1 get a label; any other type leaves the gsm key out
            // of the map.
            int net = m.getNetworkType();
            if (net == 8)
               info.put("gsm", "HSDPA");
            else if (net == 3)
               info.put("gsm", "UMTS");
            else if (net == 2)
               info.put("gsm", "EDGE");
            else if (net == 1)
               info.put("gsm", "GPRS");
            else if (net == 3)
               info.put("gsm", "" + net);
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
         try {
            CellLocation loc = m.getCellLocation();
            // cid and lac are only added for a GsmCellLocation; any other location type, or a null
            // result, leaves both keys out.
            if (loc instanceof GsmCellLocation ){
               GsmCellLocation gsmLoc = ((GsmCellLocation)loc);
               int cid = gsmLoc.getCid();
               int lac = gsmLoc.getLac();
               info.put("cid", ""+cid);
               info.put("lac", ""+lac);
            }
         } catch (Throwable ex) {
            log.error("Android access to GSM info restricted");
         }
      }
      catch (Throwable ex) {
         log.error("Android access to GSM info restricted");
      }
      // Screen state is sent twice from the same PowerManager: displayScreenOnStatus as true/false
      // here, and displayStatus as 1/0 further down.
      info.put("displayScreenOnStatus", pm.isScreenOn()?"true":"false");
      // Str is "1" while the tracking manager reports started, otherwise "0".
      if (this.serviceMain.getTrackingManager().isStarted()) {
         info.put("Str", "1");
      }
      else {
         info.put("Str", "0");
      }
      try {
         ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo[] nis = connMgr.getAllNetworkInfo();
         // Adds one status_<typeName> key per network, such as status_WIFI = CONNECTED / <extra
         // info>. A later network with the same type name overwrites the earlier entry.
         for (NetworkInfo ni : nis) {
            try {
               info.put("status_" + ni.getTypeName(), ni.getDetailedState() + " / " + ni.getExtraInfo());
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      try {
         LocationManager service = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
         boolean enabledOnly = true;
         // Only enabled providers are listed, and the value is the List's toString, such as [gps,
         // network].
         List<String> providers = service.getProviders(enabledOnly);
         info.put("locationProvider", providers.toString());
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      try {
         info.put("displayStatus", pm.isScreenOn()?"1":"0");
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      try {
         // The version code is read straight from the PackageManager for this package, not through
         // serviceMain as in addDeviceInfo.
         info.put("versionCode", "" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      try {
         info.put("memoryInfo", STFU.getMemoryUsageInfo());
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      try {
         // Both log entries default to "Not set" and are shortened with trimTailWithElipsis to
         // FennetroLogHandler's warning or error length limit, so these values stay bounded.
         String suspectMessage = sp.getString("lastLogWarningEntry", "Not set");
         info.put("lastLogWarningEntry", FennetroConstants.trimTailWithElipsis(suspectMessage, FennetroLogHandler.MAX_WARNING_LEN));
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      try {
         String suspectMessage = sp.getString("lastLogSevereEntry", "Not set");
         info.put("lastLogSevereEntry", FennetroConstants.trimTailWithElipsis(suspectMessage, FennetroLogHandler.MAX_ERRORTEXT_LEN));
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      try {
         // A missing timestamp is read as 0L, so the value is whatever getUTCTimestamp gives for
         // epoch 0, not an empty string.
         long millis = sp.getLong("lastLowMemoryWarningTimestamp", 0L);
         info.put("lastLowMemoryWarningTimestamp", IsoDateParser.getUTCTimestamp(millis));
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      try {
         long millis = sp.getLong("lastServiceShutdownTimestamp", 0L);
         info.put("lastServiceShutdownTimestamp", IsoDateParser.getUTCTimestamp(millis));
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      // POI entries go into the same map, so a POI key would replace any earlier entry with the
      // same name.
      getPoiStatus(info, addPoiGuidsPerTask);
      final String PIN_GUI_KEY = "config_pin_gui";
      // Each PIN setting is copied only when it is non-empty, under androidPinLockGui and
      // androidPinLockAdmin.
      if (sp.getString(PIN_GUI_KEY, "").length() > 0) {
         final String PINL_GUI_KEY_PROP = "androidPinLockGui";
         info.put(PINL_GUI_KEY_PROP, sp.getString(PIN_GUI_KEY, ""));
      }
      final String PIN_ADMIN_KEY = "config_pin_admin";
      if (sp.getString(PIN_ADMIN_KEY, "").length() > 0) {
         final String PIN_ADMIN_KEY_PROP = "androidPinLockAdmin";
         info.put(PIN_ADMIN_KEY_PROP, sp.getString(PIN_ADMIN_KEY, ""));
      }

      return info;
   }

   /**
    * Adds a few device infos like width, height, battery level and versions to the given client properties.
    */
   @SuppressWarnings("deprecation")
   public void addDeviceInfo(Map<String, ClientProperty> clientProperties) {
      // Writes into the caller's map, and each entry's key equals its ClientProperty name with
      // ENCODING_NONE. Width and height come from the deprecated Display getters, unlike
      // getDeviceInfo, which uses getSize.
      Context ctx = getContext();
      WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      clientProperties.put("width", new ClientProperty("width", "int", Constants.ENCODING_NONE, ""+display.getWidth()));
      clientProperties.put("height", new ClientProperty("height", "int", Constants.ENCODING_NONE, ""+display.getHeight()));
      clientProperties.put("batterylevel", new ClientProperty("batterylevel", "int", Constants.ENCODING_NONE, ""+this.serviceMain.getCurrBatteryLevelPercent()));
      // findDeviceID runs before the IMEI lookup below, so an IMEI it reads and stores on first
      // use is already available there in the same call.
      clientProperties.put("deviceGuid", new ClientProperty("deviceGuid", "String", Constants.ENCODING_NONE, findDeviceID()));
      // imei is only sent when findDeviceID has stored one in KeyValueSettingsStore earlier;
      // otherwise the key is left out.
      String imei = KeyValueSettingsStore.instance().getString("device_imei", null);
      if (imei != null)
         clientProperties.put("imei", new ClientProperty("imei", "String", Constants.ENCODING_NONE, imei));
      clientProperties.put("platform.model", new ClientProperty("platform.model", "String", Constants.ENCODING_NONE, android.os.Build.MODEL));
      clientProperties.put("version.OS", new ClientProperty("version.OS", "String", Constants.ENCODING_NONE, android.os.Build.VERSION.RELEASE));
      clientProperties.put("version", new ClientProperty("version", "String", Constants.ENCODING_NONE, getVersionString()));
      clientProperties.put("applicationId", new ClientProperty("applicationId", "String", Constants.ENCODING_NONE, "net.fennetro.android"));
      clientProperties.put("versionCode", new ClientProperty("versionCode", "String", Constants.ENCODING_NONE, this.serviceMain.getAppVersionCode()));
   }

   /**
    * @return AppVersion/VendorVersion/VersionCode followed by manufacturer, model and OS release
    */
   public String getVersionString() {
      // Joins the app version, the Global version and the version code with slashes, then appends
      // manufacturer, a space, model, a slash and OS release. For example, 2.1, 5.0, 42, Maker, M1
      // and 9 give 2.1/5.0/42Maker M1/9.
      return this.serviceMain.getAppVersion() + "/" + Global.instance().getVersion() + "/" + this.serviceMain.getAppVersionCode() + "" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE;
   }

   /**
    * Uses the service's version code when there is a service, and otherwise reads it from the
    * PackageManager through the application context. Any failure gives an empty string rather than
    * null.
    */
   public String getVersionCode() {
      try {
         if (this.serviceMain != null)
            return this.serviceMain.getAppVersionCode();
         Context ctx = getContext();
         return "" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
      } catch (Throwable ex) {
         ex.printStackTrace();
         return ""; 
      }
   }
   
   /**
    * Unique ID for this Android device, either the IMEI or a generated GUID.
    */
   public String findDeviceID() {
      // Lookup order is the cached field, then the stored deviceGuid preference, and only then a
      // new id. Once an id is stored, later calls return it without touching telephony.
      if (this.deviceID != null)
         return this.deviceID;

      SharedPreferences sp = FennetroApplication.instance().sharedPreferences;
      String guid = sp.getString("deviceGuid", null);
      if (guid != null) {
         this.deviceID = guid;
         return guid;
      }
      
      // Avoid warning on Android 10
      boolean mayReadImei = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
      boolean isGuid = true;
      String deviceId = null;
      // From Android 10 (Q) on the IMEI is not read at all, so deviceId stays null and a UUID is
      // generated.
      if (mayReadImei) {
         try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
         }
         catch (Throwable t) {
            isGuid = true;
         }
      }
      // Reject IMEI as device id if no server ip is configured
      if (mayReadImei && sp.getString("config_ip", null) == null)
         isGuid = true;
      else if (deviceId == null) {
         isGuid = true;
      }
      else
         isGuid = false;

      // The IMEI is kept under device_imei even when it is not used as the id, so addDeviceInfo
      // can still send it.
      if (deviceId != null) { // IMEI available
         KeyValueSettingsStore.instance().putString(KeyValueSettingsStore.Scope.APP, "device_imei", deviceId);
      }
      // isGuid ends false only when the IMEI was read and a config_ip preference exists; then the
      // IMEI itself is the id, and in every other case a random UUID is.
      if (isGuid) {
         deviceId = UUID.randomUUID().toString();
      }
      // The id is saved with apply, which writes asynchronously, and is also cached in the field,
      // so it stays the same across calls and restarts.
      sp.edit().putString("deviceGuid", deviceId).apply();
      this.deviceID = deviceId;
      return deviceId;
   }
   
   /**
    * @return The subscriber id (IMSI) or null
    */
   public String getIMSI() {
	  // Returns null on any failure, such as a missing permission; a null from getSubscriberId is
	  // passed through unchanged.
	  Context ctx = getContext();
      try {
         TelephonyManager pManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
         String IMSI = pManager.getSubscriberId();

         return IMSI;
      }
      catch (Throwable ex) {
         ex.printStackTrace();
         return null;
      }
  }
  
   /**
    * Add OS information
    */
   @SuppressWarnings("deprecation")
   public String getHardwareInfo() {
      // Builds one space-separated line of KEY=value pairs from Build and Build.VERSION, such as
      // BOARD=x BOOTLOADER=y. The warning is suppressed because of the deprecated CPU_ABI,
      // CPU_ABI2 and VERSION.SDK fields.
      StringBuffer sb = new StringBuffer();

      sb.append("BOARD="+android.os.Build.BOARD);
      sb.append(" BOOTLOADER="+android.os.Build.BOOTLOADER);
      sb.append(" BRAND="+android.os.Build.BRAND);
      sb.append(" CPU_ABI="+android.os.Build.CPU_ABI);
      sb.append(" CPU_ABI2="+android.os.Build.CPU_ABI2);
      sb.append(" DEVICE="+android.os.Build.DEVICE);
      sb.append(" DISPLAY="+android.os.Build.DISPLAY);
      sb.append(" FINGERPRINT="+android.os.Build.FINGERPRINT);
      sb.append(" HARDWARE="+android.os.Build.HARDWARE);
      sb.append(" HOST="+android.os.Build.HOST);
      sb.append(" ID="+android.os.Build.ID);
      sb.append(" MANUFACTURER="+android.os.Build.MANUFACTURER);
      sb.append(" MODEL="+android.os.Build.MODEL);
      sb.append(" PRODUCT="+android.os.Build.PRODUCT);
      sb.append(" RADIO="+android.os.Build.RADIO);
      sb.append(" TAGS="+android.os.Build.TAGS);
      sb.append(" TIME="+android.os.Build.TIME);
      sb.append(" TYPE="+android.os.Build.TYPE);
      sb.append(" USER="+android.os.Build.USER);

      sb.append(" VERSION.CODENAME="+android.os.Build.VERSION.CODENAME);
      sb.append(" VERSION.INCREMENTAL="+android.os.Build.VERSION.INCREMENTAL);
      sb.append(" VERSION.RELEASE="+android.os.Build.VERSION.RELEASE);
      sb.append(" VERSION.SDK="+android.os.Build.VERSION.SDK);
      sb.append(" VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT);

      return sb.toString();
   }


   /**
    * Adds to the given map, or to a new one when info is null, and returns it. For each POI config
    * it writes <id>_configBuild with the config build string. With addPoiGuidsPerTask it also
    * writes <id>_guids with the CSV of task guids from the database; getPoiUniqueIdWithInputId
    * forms both key names.
    */
   public Map<String,String> getPoiStatus(Map<String,String> info, boolean addPoiGuidsPerTask) {
      if (info == null)
         info = new HashMap<String,String>();
      PoiConfigManagerDB cm = PoiConfigManagerDB.getInstance();
      DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
      for (PoiConfig cfg : cm.getPoiConfigs()) {
         info.put(cfg.getPoiKey().getPoiUniqueIdWithInputId("_configBuild"), cfg.getConfigBuildStr());
         if (addPoiGuidsPerTask) {
            String poiGuidsCsv = dbClient.getDbGpsData().getPoiTaskGuidsCsv(cfg.getPoiUniqueId());
            info.put(cfg.getPoiKey().getPoiUniqueIdWithInputId("_guids"), poiGuidsCsv);
         }
      }
      return info;
   }
   
   /**
    * @deprecated
    */
   public Map<String,String> getPoiStatusDeprecated(Map<String,String> info) {
      // Handles the map the same way as getPoiStatus, but always builds the _guids value itself
      // from every POI instance. The guids are joined with commas, and each is followed by
      // #configBuild when one is set, such as g1#7,g2.
      if (info == null)
         info = new HashMap<String,String>();
      PoiConfigManagerDB cm = PoiConfigManagerDB.getInstance();
      DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
      for (PoiConfig cfg : cm.getPoiConfigs()) {
         info.put(cfg.getPoiKey().getPoiUniqueIdWithInputId("_configBuild"), cfg.getConfigBuildStr());
         StringBuilder sb = new StringBuilder();
         for (EnmeaState es : dbClient.getDbGpsData().getPoiInstances(cfg.getPoiUniqueId(), false)) {
            String cb = es.getGpsDataForReading().getConfigBuild();
            if (sb.length() > 0)
               sb.append(',');
            sb.append(es.getGpsDataForReading().getGuid());
            // Append the configBuild only if one is set
            if (cb != null && cb.length() > 0) {
               sb.append('#');
               sb.append(cb);
            }
         }
         info.put(cfg.getPoiKey().getPoiUniqueIdWithInputId("_guids"), sb.toString());
      }
      return info;
   }
}
