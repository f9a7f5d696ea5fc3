package net.fennetro.android.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import net.fennetro.android.BuildConfig;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.AccountExpired;
import net.fennetro.android.activity.AccountInvalidImei;
import net.fennetro.android.activity.LoginFailedDialog;
import net.fennetro.android.activity.MessageDialog;
import net.fennetro.android.activity.StandbyBehaviourManager;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.client.FennetroClient;
import net.fennetro.android.client.FennetroClientLifeCycle;
import net.fennetro.android.client.RestClient;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.android.misc.GeofenceChecker;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.offlinetiles.MapUpdateManager;
import net.fennetro.android.offlinetiles.geocoding.GeocodingFactoryAndroid;
import net.fennetro.android.openstreetmap.GisLayerInfoManagerAndroid;
import net.fennetro.android.report.ReportMessaging;
import net.fennetro.android.report.ReportRequestParcel;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.HolidayManagerAndroid;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.ble.BleAddress;
import net.fennetro.ft300.Ft300BboxConfig;
import net.fennetro.ft300.Ft300BboxConfigs;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.TrackingRate;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.PermissionTemplateListTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.qos.ClientProperty;

/**
 * The core of the tracking service: created by TrackingService, reached by the screens through
 * ServiceBinder. It owns the managers of the service (connection life cycle, tracking, buddies,
 * reports, Bluetooth, maps), keeps the account data received from the server and turns the server
 * and connection events into the broadcasts the screens listen to.
 */
public class ServiceMain {

    private static Logger log = LoggerFactory.getLogger(ServiceMain.class.getName());

    public static final String APP_NAME = "Fennetro";

    public static final float DEFAULT_surveyGearCorrectionHeightM = 0f;

    /** READY once TrackingService has finished its start, SHUTDOWN from its onDestroy on. */
    public enum ServiceStatus { STARTING, READY, SHUTDOWN }

    private static ServiceMain instance;

    /** Set by TrackingService once the service start is complete. */
    public boolean serviceLaunchCompleted;

    public BuddyManager buddyManager;

    public SharedPreferences sharedPreferences;

    private final Context context;
    private final Handler mainThreadHandler;
    private final FennetroApplication app;

    private TrackingService trackingService;
    private volatile ServiceStatus serviceStatus = ServiceStatus.STARTING;
    private volatile StatusEnum connectionStatus = StatusEnum.DEAD;

    private final DeviceInfo deviceInfo;
    private final I_LicenseChecker licenseChecker;
    private final FennetroClientLifeCycle fennetroClientLifeCycle;
    private final RestClient restClient;
    private final PoiSender poiSender;
    private final TrackingManager trackingManager;
    private final GeofenceChecker geofenceChecker;
    private final ReportMessaging reportMessaging;
    private final DbFileAdmin dbFileAdmin;
    private final UpdateChecker updateChecker;
    private final BluetoothDeviceManager bluetoothDeviceManager;
    private final StandbyBehaviourManager standbyBehaviourManager;
    private final MapUpdateManager mapUpdateManager;
    private final GisLayerInfoManagerAndroid gisLayerInfoManager;

    private AccountTO accountTO;
    private PermissionTemplateListTO permissionTemplateListTO = new PermissionTemplateListTO();
    private TrackingRate trackingRate;
    private JsWrapperAndroid jsWrapperAndroidAccountProperties;
    private String jsWrapperAndroidAccountScripts;

    /** Takes the report requests of ReportCreator to the server. */
    private final BroadcastReceiver reportRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            new Thread(() -> {
                try {
                    fennetroClientLifeCycle.requestAndShowPoiReport(intent);
                } catch (Throwable e) {
                    showErrorAndLog(R.string.sn_exceptiondialog, R.string.poi_pdf_error, e.getMessage(), e);
                }
            }, "requestAndShowPoiReport").start();
        }
    };

    /**
     * There is one ServiceMain per process; a service started again after its shutdown gets a new
     * one.
     */
    public static synchronized ServiceMain instance(Context context, Handler mainThreadHandler, FennetroApplication app) {
        if (instance == null) {
            instance = new ServiceMain(context, mainThreadHandler, app);
        }
        return instance;
    }

    private ServiceMain(Context context, Handler mainThreadHandler, FennetroApplication app) {
        this.context = context;
        this.mainThreadHandler = mainThreadHandler;
        this.app = app;
        this.sharedPreferences = app.sharedPreferences;

        this.deviceInfo = new DeviceInfo(app, this);
        this.licenseChecker = new LicenseCheckerDummy(this);

        // The account of the last session is used until the server sends the current one
        DBClient2 dbClient = DBManager2.getInstance(app).getDBClient();
        this.accountTO = dbClient.getCachedAccountTO();
        this.gisLayerInfoManager = new GisLayerInfoManagerAndroid(null);
        if (this.accountTO != null) {
            this.gisLayerInfoManager.initMapLayersFromAccountTO(this.accountTO);
        }
        this.buddyManager = new BuddyManager(this);
        this.fennetroClientLifeCycle = new FennetroClientLifeCycle(this);
        this.buddyManager.loadFromDb();

        this.restClient = new RestClient(this);
        this.poiSender = new PoiSender(new ServiceBinder(this));
        this.trackingManager = new TrackingManager(this, context);
        this.geofenceChecker = GeofenceChecker.getInstance(context, this);
        this.geofenceChecker.refreshGeofences();
        this.reportMessaging = new ReportMessaging(this);
        this.dbFileAdmin = new DbFileAdmin(this);
        this.updateChecker = new UpdateChecker(this);
        this.bluetoothDeviceManager = new BluetoothDeviceManager();
        this.standbyBehaviourManager = new StandbyBehaviourManager(this);
        this.mapUpdateManager = new MapUpdateManager();
        new MockLocationProvider(); // hands RTK fixes on as the phone's GPS while config_service_mock_location_provider is on

        updateAccountPropertyJavascript(true);

        ContextCompat.registerReceiver(app, reportRequestReceiver, new IntentFilter("net.fennetro.android.BROADCAST_POI_REPORT_CREATE"), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (KeyValueSettingsStore.instance().getBoolean("config_autoupdate", app.getResources().getBoolean(R.bool.oem_app_use_builtin_update_distribution_default))) {
            updateChecker.asyncUpdateRun(false);
        }
    }

    // ---------------------------------------------------------------- service

    public void setTrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    public TrackingService getTrackingService() {
        return trackingService;
    }

    public void setServiceStatus(ServiceStatus serviceStatus) {
        log.info("Service status " + this.serviceStatus + " -> " + serviceStatus);
        this.serviceStatus = serviceStatus;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    public I_LicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    public Context getContext() {
        return context;
    }

    public FennetroApplication getApp() {
        return app;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    /** Called by TrackingService.onDestroy after tracking and connection are stopped. */
    public void shutdown() {
        try {
            app.unregisterReceiver(reportRequestReceiver);
        } catch (Throwable e) {
            log.warn("Report receiver: " + e);
        }
        trackingManager.shutdown();
        licenseChecker.shutdownLicense();
        synchronized (ServiceMain.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** Stops the service and ends the process with the given id. */
    public void exit(int pid) {
        log.warn("Exit of process " + pid);
        try {
            stopTracking();
            stopConnection();
            app.stopTrackingService();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        android.os.Process.killProcess(pid);
    }

    // ---------------------------------------------------------------- managers

    public FennetroClientLifeCycle getFennetroClientLifeCycle() {
        return fennetroClientLifeCycle;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public PoiSender getPoiSender() {
        return poiSender;
    }

    public TrackingManager getTrackingManager() {
        return trackingManager;
    }

    public GeofenceChecker getGeofenceChecker() {
        return geofenceChecker;
    }

    public BluetoothDeviceManager getBluetoothDeviceManager() {
        return bluetoothDeviceManager;
    }

    public StandbyBehaviourManager getStandbyBehaviourManager() {
        return standbyBehaviourManager;
    }

    public MapUpdateManager getMapUpdateManager() {
        return mapUpdateManager;
    }

    public GisLayerInfoManager getGisLayerInfoManager() {
        return gisLayerInfoManager;
    }

    public PoiConfigManagerDB getPoiConfigManagerDB() {
        return PoiConfigManagerDB.getInstance();
    }

    public Map<String, PropertyCollection> getAvailableReports() {
        return reportMessaging.getAvailableReports();
    }

    public void onFennetroReportResponse(ReportRequestParcel reportRequest, byte[] data) {
        reportMessaging.onFennetroReportResponse(reportRequest, data);
    }

    public void copyDbfilesToSdCard(String toFolder) {
        dbFileAdmin.copyDbfilesToSdCard(toFolder);
    }

    public void copyDbfilesFromSdCardToProduction(String fromFolder) {
        dbFileAdmin.copyDbfilesFromSdCardToProduction(fromFolder);
    }

    public void uploadDbFiles(String toUrl) {
        dbFileAdmin.uploadDbFiles(toUrl);
    }

    public void performAppUpdate(boolean manuallyForced) {
        updateChecker.asyncUpdateRun(manuallyForced);
    }

    // ---------------------------------------------------------------- connection

    public StatusEnum getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * A changed status is announced with BROADCAST_CONNECTION_ALIVE, _POLLING or _DEAD and shown
     * in the notification.
     */
    public void setConnectionStatus(StatusEnum status) {
        if (status == connectionStatus) {
            return;
        }
        log.info("Connection status " + connectionStatus + " -> " + status);
        connectionStatus = status;
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_CONNECTION_" + status.name()));
        refreshNotification();
        // on the main thread: the connecting thread holds the client lease lock, which tracking takes
        mainThreadHandler.post(() -> standbyBehaviourManager.update(StandbyBehaviourManager.UpdateReason.CONNECTION_STATE_CHANGED));
    }

    /** Runs on a thread of its own, as connecting must not block the caller (the UI thread). */
    public void toggleConnection() {
        new Thread(() -> {
            if (connectionStatus != StatusEnum.DEAD) {
                stopConnection();
            } else {
                // A client that died (e.g. on a refused login) is dropped before connecting anew
                fennetroClientLifeCycle.stopConnection();
                fennetroClientLifeCycle.ensureConnected();
            }
        }, "toggleConnection").start();
    }

    public void stopConnection() {
        fennetroClientLifeCycle.stopConnection();
        setConnectionStatus(StatusEnum.DEAD);
    }

    public void onServerAlive(ConnectReturnQos connectReturnQos) {
        setConnectionStatus(StatusEnum.ALIVE);
        // Outside of the connection callback, the requests lease the client
        new Thread(() -> {
            fennetroClientLifeCycle.getServerData();
            updateBuddySubscriptions();
        }, "getServerData").start();
    }

    public void onServerPolling() {
        setConnectionStatus(StatusEnum.POLLING);
    }

    /** The server refused us: the dialog matching the reason lets the user act on it. */
    public void onServerDead(ErrorCode errorCode, ZenviVexException ex) {
        log.warn("Connection is dead: " + errorCode + " " + (ex == null ? "" : ex.getMessage()));
        setConnectionStatus(StatusEnum.DEAD);
        Class<? extends Activity> dialog = null;
        if (errorCode == ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED
                || errorCode == ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_WRONGPASSWORD
                || errorCode == ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_UNKNOWNLOGINNAME) {
            dialog = LoginFailedDialog.class;
        } else if (errorCode == ErrorCode.USER_SECURITY_AUTHENTICATION_EXPIRED) {
            dialog = AccountExpired.class;
        } else if (errorCode == ErrorCode.USER_SECURITY_AUTHENTICATION_ILLEGALDEVICEID) {
            dialog = AccountInvalidImei.class;
        }
        if (dialog != null) {
            Intent intent = new Intent(context, dialog);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void onShutdown() {
        setConnectionStatus(StatusEnum.DEAD);
    }

    public void checkQueueNumOfEntries(String context) {
        // Only asks an existing connection, a count is no reason to connect
        if (fennetroClientLifeCycle.isConnected()) {
            fennetroClientLifeCycle.checkQueueNumOfEntries(context);
        }
    }

    public void updateQueueCounter(int queueCounter) {
        Intent intent = new Intent("net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED");
        intent.putExtra("net.fennetro.android.EXTRA_QUEUE_COUNT", queueCounter);
        context.sendBroadcast(intent);
    }

    public int getConnectionQueueMaxEntries() {
        return FennetroConstants.toInteger(sharedPreferences.getString("config_queue_connection_maxEntries", "10000"), 10000);
    }

    public long getConnectionQueueMaxBytes() {
        return 100L * 1024 * 1024;
    }

    public long getConnectionQueueMaxBytesCache() {
        return 2L * 1024 * 1024;
    }

    public void addDeviceInfo(Map<String, ClientProperty> clientProperties) {
        deviceInfo.addDeviceInfo(clientProperties);
    }

    public Map<String, String> getDeviceInfo(boolean addPoiGuidsPerTask) {
        return deviceInfo.getDeviceInfo(addPoiGuidsPerTask);
    }

    public String findDeviceID() {
        return deviceInfo.findDeviceID();
    }

    // ---------------------------------------------------------------- user and account

    public String getMyLoginName() {
        return app.getLoginName();
    }

    public String getMyPassword() {
        return app.getPassword();
    }

    public String getAliasName() {
        return app.getAliasName();
    }

    /** The alias, or the login name if there is none. */
    public String getMyNiceName() {
        String alias = getAliasName();
        return alias.length() > 0 ? alias : getMyLoginName();
    }

    public String getServerIp() {
        return fennetroClientLifeCycle.getServerIp();
    }

    /**
     * Takes the new account and server into the settings and connects with them. Without any
     * change and without force, only makes sure that we are connected.
     */
    public void changeAppUser(String loginName, String password, String ip, String port, boolean force) {
        boolean changed = app.hasAccountServerInfoChanged(loginName, password, ip, port);
        if (changed || force) {
            boolean userOrServerChanged = !loginName.equals(app.getLoginNameFull()) || !ip.equals(sharedPreferences.getString("config_ip", ""))
                    || !port.equals(sharedPreferences.getString("config_port", ""));
            fennetroClientLifeCycle.stopConnection();
            app.setAccountServerInfo(loginName, password, ip, port, sharedPreferences.getString("config_nfc_tag_id", ""));
            if (userOrServerChanged) {
                // The data of the other account is in its own database
                DBManager2.reInitializeForNewUser(app);
                synchronized (this) {
                    accountTO = DBManager2.getInstance(app).getDBClient().getCachedAccountTO();
                }
                buddyManager.clear();
                buddyManager.loadFromDb();
                updateAccountPropertyJavascript(false);
                context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_CHANGED_USER_OR_SERVER"));
            }
        }
        fennetroClientLifeCycle.ensureConnected();
    }

    /** The stored login is known to work (also after a login by NFC tag). */
    public boolean checkLoginOffline() {
        return fennetroClientLifeCycle.isCredentialsOk();
    }

    /** Accounts are created on the portal, the app generates none. */
    public String generateAccountRestCall() {
        try {
            return restClient.generateAccount(8, true);
        } catch (Throwable e) {
            log.warn("generateAccount: " + e);
            return null;
        }
    }

    public String getAccountForImei() {
        return null;
    }

    /** Purchases are not supported: answers no purchase. */
    public PropertyCollections getPurchaseList() {
        try {
            return restClient.getPurchaseList();
        } catch (Throwable e) {
            log.warn("getPurchaseList: " + e);
            return null;
        }
    }

    public synchronized AccountTO getAccountTO() {
        return accountTO;
    }

    public void onAccountTO(AccountTO ato) {
        if (ato == null) {
            return;
        }
        synchronized (this) {
            accountTO = ato;
        }
        DBManager2.getInstance(app).getDBClient().updateCachedAccountTO(ato);
        gisLayerInfoManager.initMapLayersFromAccountTO(ato);
        updateAccountPropertyJavascript(false);
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_ACCOUNTTO"));
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_GISLAYERINFO"));
    }

    public String getAccountAttributeValue(String attribName, String defaultValue) {
        AccountTO ato = getAccountTO();
        return ato == null ? defaultValue : ato.getAccountAttributeValue(attribName, defaultValue);
    }

    public boolean getAccountAttributeValue(String attribName, boolean defaultValue) {
        AccountTO ato = getAccountTO();
        return ato == null ? defaultValue : ato.getAccountAttributeValue(attribName, defaultValue);
    }

    public PropertyPair getAccountAttribute(String attribName) {
        AccountTO ato = getAccountTO();
        return ato == null ? null : ato.getAccountAttribute(attribName);
    }

    /** With the flag set, the changing device information (battery level, ...) is added. */
    public Map<String, PropertyPair> getAccountAttributes(boolean includeAdditionalDeviceInfo) {
        Map<String, PropertyPair> ret = new TreeMap<>();
        AccountTO ato = getAccountTO();
        if (ato != null) {
            ret.putAll(ato.getAccountAttributes());
        }
        if (includeAdditionalDeviceInfo) {
            for (Map.Entry<String, String> e : getDeviceInfo(false).entrySet()) {
                ret.put(e.getKey(), new PropertyPair(e.getKey(), e.getValue()));
            }
        }
        return ret;
    }

    public List<PropertyPair> getAccountAttributesStartingWith(String prefix) {
        AccountTO ato = getAccountTO();
        return ato == null ? new ArrayList<>() : ato.getAccountAttributesStartingWith(prefix);
    }

    public List<PropertyPair> getAccountPropertiesStartsWith(String prefix) {
        AccountTO ato = getAccountTO();
        return ato == null ? new ArrayList<>() : ato.getAccountPropertiesStartsWith(prefix);
    }

    public String getAccountPropertyValue(String key, String defaultValue) {
        AccountTO ato = getAccountTO();
        return ato == null ? defaultValue : ato.getAccountPropertyValue(key, defaultValue);
    }

    public String getMapAccessToken() {
        return getAccountPropertyValue("map.access_token", null);
    }

    public ReverseOptions createReverseOptions() {
        return AccountTO.createReverseOptions(getAccountTO());
    }

    /** The reverse geocoding layers configured for the account (&lt;layerKey&gt;.reverseGeocode). */
    public List<GeocodingMeta> getAllActiveGeocodingMetas() {
        List<GeocodingMeta> ret = new ArrayList<>();
        AccountTO ato = getAccountTO();
        if (ato == null) {
            return ret;
        }
        for (PropertyPair pp : ato.getAccountPropertiesEndsWith(".reverseGeocode")) {
            GeocodingMeta meta = GeocodingFactoryAndroid.instance().getMetaFromAccountProperty(pp);
            if (meta != null && meta.isActive()) {
                ret.add(meta);
            }
        }
        return ret;
    }

    public Map<String, String> getAvailableMapStyleScripts(boolean includePublicProjects) {
        Map<String, String> ret = new TreeMap<>();
        ret.put("Default", "Default");
        return ret;
    }

    public Ft300BboxConfigs getBboxConfigs() {
        return Ft300BboxConfigs.parseFromAccountAttributes(getAccountAttributesStartingWith(Ft300BboxConfig.ACCOUNT_ATTRIBUTE_PREFIX_BBOXCONFIG));
    }

    public Ft300BboxConfig getBboxConfig(BleAddress bleAddress) {
        return getBboxConfigs().getConfig(bleAddress.getMac());
    }

    public void onPermissionTemplateList(PermissionTemplateListTO templates) {
        if (templates != null) {
            permissionTemplateListTO = templates;
        }
    }

    public PermissionTemplateListTO getPermissionTemplateListTO() {
        return permissionTemplateListTO;
    }

    /** The language of the account, else of the device, e.g. "de_DE". */
    public String getLanguageComplete() {
        AccountTO ato = getAccountTO();
        if (ato != null && ato.getLanguage() != null && ato.getLanguage().length() > 0) {
            return ato.getLanguage();
        }
        return Locale.getDefault().toString();
    }

    public TimeZone getTimeZone() {
        AccountTO ato = getAccountTO();
        return (ato != null && ato.hasTimezone()) ? ato.getTimezoneObj() : TimeZone.getDefault();
    }

    /**
     * The holiday at the ISO date, e.g. "2014-1-1", or at the day an ISO time falls on in the account's time zone,
     * in the language of the account unless a locale is given; "" if none.
     */
    public String getHolidayName(String isoDate, String localeId) {
        Calendar day = IsoDateParser.getCalendar(isoDate, getTimeZone(), false);
        if (day == null) {
            return "";
        }
        Locale locale = localeId == null ? null : FennetroConstants.toLocale(localeId);
        return HolidayManagerAndroid.instance(context).getHolidayName(getLanguageComplete(), IsoDateParser.getIsoDateStr(day), locale, "");
    }

    public String getTranslation(int resId) {
        return context.getString(resId);
    }

    public String getAppVersion() {
        return app.getAppVersion();
    }

    public String getAppVersionCode() {
        return getVersionCode(context);
    }

    public static String getVersionCode(Context context) {
        try {
            return "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return "" + BuildConfig.VERSION_CODE;
        }
    }

    public static String resultCodeToString(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            case Activity.RESULT_FIRST_USER:
                return "RESULT_FIRST_USER";
            default:
                return "" + resultCode;
        }
    }

    // ---------------------------------------------------------------- scripts

    /** The event script of the account (attribute javascript/eventJavaScript). */
    public String getAccountPropertyEventJavascripts() {
        return getAccountAttributeValue(FennetroConstants.KEY_JAVASCRIPT_EVENT, "").trim();
    }

    public synchronized JsWrapperAndroid getJsWrapperAndroidAccountProperties() {
        return jsWrapperAndroidAccountProperties;
    }

    /**
     * Builds the root script context from the company and account scripts. It is rebuilt only if
     * these changed, unless forced.
     */
    public void updateAccountPropertyJavascript(boolean force) {
        String company = getAccountAttributeValue("company/javascript/eventJavaScript", "").trim();
        String account = getAccountPropertyEventJavascripts();
        List<String> libraries = new ArrayList<>();
        for (String key : new String[] { FennetroConstants.KEY_JAVASCRIPT_COMPANY_LIBRARY, FennetroConstants.KEY_JAVASCRIPT_LIBRARY }) {
            String library = getAccountAttributeValue(key, "").trim();
            if (library.length() > 0) {
                libraries.add(library);
            }
        }
        String scripts = company + "\n" + account + "\n" + libraries;
        synchronized (this) {
            if (!force && scripts.equals(jsWrapperAndroidAccountScripts)) {
                return;
            }
            jsWrapperAndroidAccountScripts = scripts;
        }
        JsWrapperAndroid jsWrapper = new JsWrapperAndroid(company + "\n" + account, libraries, "Account " + getMyLoginName(), null, null);
        synchronized (this) {
            jsWrapperAndroidAccountProperties = jsWrapper;
        }
    }

    public void fireBtEvent(BluetoothConnectionBase connection, JsEventBean eventBean) {
        JsWrapperAndroid jsWrapper = getJsWrapperAndroidAccountProperties();
        if (jsWrapper != null) {
            jsWrapper.onEvent(connection.toJavascript(), eventBean);
        }
    }

    // ---------------------------------------------------------------- tracking

    public void startTracking() {
        trackingManager.start();
        refreshNotification();
    }

    public void startTrackingNoThrow() {
        try {
            startTracking();
        } catch (Throwable e) {
            log.error("Tracking not started: " + e);
        }
    }

    public void stopTracking() {
        trackingManager.stop();
        refreshNotification();
    }

    public void toggleTracking() {
        if (trackingManager.isStarted()) {
            stopTracking();
        } else {
            startTracking();
        }
    }

    public int getTrackingButtonIconRessourceId() {
        return trackingManager.isStarted() ? R.drawable.icon_gps_tracking_enabled : R.drawable.ib_tracking_off;
    }

    /**
     * The stored rate (config_tracking_rate), else one made of the settings tracking time,
     * distance and course.
     */
    public synchronized TrackingRate getTrackingRate() {
        if (trackingRate == null) {
            String csv = sharedPreferences.getString("config_tracking_rate", null);
            if (csv == null) {
                csv = "Vtrt=" + sharedPreferences.getString("config_tracking_time", "300")
                        + ",Vtrd=" + sharedPreferences.getString("config_tracking_distance", "500")
                        + ",Vtrc=" + sharedPreferences.getString("config_tracking_course", "30");
            }
            trackingRate = new TrackingRate(csv);
        }
        return trackingRate;
    }

    /** A rate set by the user is kept and also reported to the server. */
    public void setTrackingRate(TrackingRate rate, boolean triggeredByUser) {
        applyTrackingRate(rate, true);
        if (triggeredByUser && fennetroClientLifeCycle.isConnected()) {
            try {
                FennetroClient client = fennetroClientLifeCycle.leaseFennetroClient();
                if (client != null) {
                    client.sendConfigurationUpdate(new PropertyPair("trackingRate", rate.toCSV()));
                }
            } finally {
                fennetroClientLifeCycle.returnFennetroClient();
            }
        }
    }

    /** A rate set by the server, kept only if durable. */
    public void setTrackingRate(String trackingRateCsv, boolean durable) {
        applyTrackingRate(new TrackingRate(trackingRateCsv), durable);
    }

    private void applyTrackingRate(TrackingRate rate, boolean store) {
        synchronized (this) {
            trackingRate = rate;
        }
        if (store) {
            sharedPreferences.edit().putString("config_tracking_rate", rate.toCSV()).apply();
        }
        trackingManager.setTrackingRate(rate);
    }

    public void onTrackNameChanged(String oldTrackName, String newTrackName) {
        log.info("Track name changed from " + oldTrackName + " to " + newTrackName);
    }

    /** Answers a server's request for the current location (with its bounce id). */
    public void sendSingleFix(String toLoginName, String bounceId) {
        GpsData gpsData = Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation());
        if (gpsData == null) {
            log.warn("No location to send for " + bounceId);
            return;
        }
        try {
            FennetroClient client = fennetroClientLifeCycle.leaseFennetroClient();
            if (client != null) {
                client.publishMyPosition(gpsData, toLoginName, bounceId);
            }
        } finally {
            fennetroClientLifeCycle.returnFennetroClient();
        }
    }

    /** Sends the logged positions since startTs (matching the JSON path filter) again. */
    public void retransmitTrackingData(String startTs, String filter) {
        List<String> entries = DBManager2.getInstance(app).getDBClient().getDbMessageLog().getMatchingEntries(startTs, filter == null ? "" : filter);
        if (entries == null) {
            return;
        }
        log.info("Retransmitting " + entries.size() + " positions since " + startTs);
        try {
            FennetroClient client = fennetroClientLifeCycle.leaseFennetroClient();
            if (client != null) {
                for (String json : entries) {
                    client.publishMyPosition(json, null, null, false);
                }
            }
        } finally {
            fennetroClientLifeCycle.returnFennetroClient();
        }
    }

    private void refreshNotification() {
        final TrackingService ts = trackingService;
        if (ts != null) {
            mainThreadHandler.post(ts::refreshNotification);
        }
    }

    // ---------------------------------------------------------------- battery

    private Intent getBatteryIntent() {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** -1 if not known. */
    public int getCurrBatteryLevelPercent() {
        Intent battery = getBatteryIntent();
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    /** In volts, 0 if not known. */
    public float getCurrBatteryLevelVoltage() {
        Intent battery = getBatteryIntent();
        return battery == null ? 0f : battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
    }

    /** In degrees Celsius. */
    public float getCurrBatteryTemperature() {
        Intent battery = getBatteryIntent();
        return battery == null ? 0f : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
    }

    /** The power source: 0 on battery, else BatteryManager.BATTERY_PLUGGED_AC, _USB or _WIRELESS. */
    public int getChargedStatus() {
        Intent battery = getBatteryIntent();
        return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    public boolean isCharging() {
        Intent battery = getBatteryIntent();
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public void garbageCollect(int times, long sleepMillis) {
        for (int i = 0; i < times; i++) {
            System.gc();
            FennetroConstants.sleep(sleepMillis);
        }
    }

    // ---------------------------------------------------------------- buddies

    public void onBuddies(BuddyListTO buddies) {
        buddyManager.onBuddies(buddies);
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST"));
    }

    public void onFriendOf(BuddyListTO buddies) {
        buddyManager.onFriendOf(buddies);
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST"));
    }

    public void onBuddiesFriendOf(BuddyListTO buddies) {
        buddyManager.onBuddiesFriendOf(buddies);
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST"));
    }

    public void onOnlineStatusChange(String loginName, boolean online) {
        Buddy buddy = buddyManager.getBuddy(loginName);
        if (buddy != null && buddy.getBuddyTO() != null) {
            buddy.getBuddyTO().setOnlineStatus(online ? Buddy.STATUS_ONLINE : Buddy.STATUS_OFFLINE);
        }
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYSTATUS"));
    }

    public void onDevicePosition(String loginName, GpsData gpsData) {
        Buddy buddy = buddyManager.getBuddy(loginName);
        if (buddy == null) {
            log.info("Ignoring position of unknown buddy " + loginName);
            return;
        }
        buddy.setGpsData(gpsData);
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYPOSITION"));
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYUPDATE"));
    }

    /** On success the buddy is also kept in the local cache. */
    public boolean requestAddBuddy(Buddy buddy) {
        boolean ok;
        try {
            FennetroClient client = fennetroClientLifeCycle.leaseFennetroClient();
            ok = client != null && client.requestAddBuddy(buddy.getBuddyTO());
        } finally {
            fennetroClientLifeCycle.returnFennetroClient();
        }
        if (ok) {
            buddyManager.addBuddy(buddy);
            buddyManager.persistCache(buddy.getLoginName());
            context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST"));
        }
        return ok;
    }

    public boolean requestDeleteBuddy(String loginName) {
        Buddy buddy = buddyManager.getBuddy(loginName);
        if (buddy == null || !fennetroClientLifeCycle.requestDeleteBuddy(buddy.getBuddyTO())) {
            return false;
        }
        fennetroClientLifeCycle.unsubscribeBuddy(loginName);
        buddyManager.removeBuddy(loginName);
        buddyManager.persistCacheAll("requestDeleteBuddy");
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST"));
        return true;
    }

    public void updateBuddySubscriptions() {
        for (Buddy buddy : buddyManager.getBuddies(false)) {
            updateBuddySubscription(buddy.getLoginName());
        }
    }

    public void updateBuddySubscription(String loginName) {
        Buddy buddy = buddyManager.getBuddy(loginName);
        if (buddy == null) {
            return;
        }
        updateBuddyGpsSubscription(buddy);
        updateBuddyStatusSubscription(buddy, true);
        updateBuddyAlarmSubscription(buddy, true);
    }

    /** Positions are subscribed for buddies shown on the map who let us see them. */
    public void updateBuddyGpsSubscription(Buddy buddy) {
        final boolean wanted = buddy.isShownOnMap() && buddy.hasInboundPermission("gps");
        withConnectedClient(client -> {
            if (wanted) {
                client.subscribeDevicePosition(buddy.getLoginName());
            } else {
                client.unSubscribeDevicePosition(buddy.getLoginName());
            }
        });
    }

    /** @return true if the online status of the buddy is subscribed now */
    public boolean updateBuddyStatusSubscription(Buddy buddy, boolean isSubscribed) {
        final boolean wanted = buddy.hasInboundPermission("status");
        if (wanted || isSubscribed) {
            withConnectedClient(client -> {
                if (wanted) {
                    client.subscribeStatus(buddy.getLoginName());
                } else {
                    client.unSubscribeStatus(buddy.getLoginName());
                }
            });
        }
        return wanted;
    }

    /** @return true if the alarms of the buddy are subscribed now (notification wanted and allowed) */
    public boolean updateBuddyAlarmSubscription(Buddy buddy, boolean isSubscribed) {
        final boolean wanted = buddy.isNotifyEnabled() && buddy.hasInboundPermission("gps");
        if (wanted || isSubscribed) {
            withConnectedClient(client -> {
                if (wanted) {
                    client.subscribeAlarm(buddy.getLoginName());
                } else {
                    client.unSubscribeAlarm(buddy.getLoginName());
                }
            });
        }
        return wanted;
    }

    private interface I_ClientTask {
        void run(FennetroClient client);
    }

    /** Subscriptions are made on an existing connection only; a new one makes them in onServerAlive. */
    private void withConnectedClient(I_ClientTask task) {
        if (!fennetroClientLifeCycle.isConnected()) {
            return;
        }
        try {
            FennetroClient client = fennetroClientLifeCycle.leaseFennetroClient();
            if (client != null) {
                task.run(client);
            }
        } catch (Throwable e) {
            log.warn("Subscription update failed: " + e);
        } finally {
            fennetroClientLifeCycle.returnFennetroClient();
        }
    }

    // ---------------------------------------------------------------- messages and POIs

    /** A received message is stored once and announced with BROADCAST_SERVER_XSMS. */
    public void onXsms(Xsms xsms) {
        DBClient2 dbClient = DBManager2.getInstance(app).getDBClient();
        if (!dbClient.containsMessageWithTimestamp(xsms.getSendTimestampIsoUtc())) {
            dbClient.storeMessage(xsms);
        }
        context.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVER_XSMS"));
    }

    public void onPoiDataChanged() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE"));
    }

    public void onSendFlagChanged(String guid, SyncFlagEnum syncFlag) {
        updateSyncFlagInUi(guid, syncFlag);
    }

    public void updateSyncFlagInUi(final String guid, final SyncFlagEnum syncFlag) {
        final FennetroActivity activity = app.getFennetroActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.updateSyncFlagInUi(guid, syncFlag));
        }
    }

    // ---------------------------------------------------------------- screens

    /** A message of the server: title, message text (_action) and parseHtml. */
    public void showServerMessage(PropertyCollection pc) {
        Intent intent = new Intent(context, MessageDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", pc.getValue("title", ""));
        intent.putExtra("message", pc.getValue("_action", ""));
        intent.putExtra("parseHtml", pc.getValue("parseHtml", false));
        context.startActivity(intent);
    }

    public void bringActivityToFront(String action) {
        Intent intent = new Intent(context, FennetroActivity.class);
        if (action != null && action.length() > 0) {
            intent.setAction(action);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /** Shows a new POI of the given configuration, not editable. */
    public void launchReadOnlyPoi(final String poiUniqueId, final String usersCsv) {
        log.info("Showing POI " + poiUniqueId + " for " + usersCsv);
        bringActivityToFront(null);
        mainThreadHandler.post(() -> {
            PoiConfig poiConfig = getPoiConfigManagerDB().getPoiConfig(poiUniqueId);
            if (poiConfig == null) {
                log.warn("Unknown POI configuration " + poiUniqueId);
                return;
            }
            PoiShard poiShard = PoiShardCreator.createAndOpenPoi(poiConfig, null, null, null);
            if (poiShard != null) {
                poiShard.setPoiReadOnly();
            }
        });
    }

    public void showToast(int stringId) {
        showToast(stringId, null, Toast.LENGTH_LONG);
    }

    public void showToast(int stringId, String argument) {
        showToast(stringId, argument, Toast.LENGTH_LONG);
    }

    public void showToast(final int stringId, final String argument, final int duration) {
        mainThreadHandler.post(() -> {
            try {
                String text = argument == null ? context.getString(stringId) : context.getString(stringId, argument);
                Toast.makeText(context, text, duration).show();
            } catch (Throwable e) {
                log.warn("Toast failed: " + e);
            }
        });
    }

    public void showErrorAndLog(int stringId, String argument, Throwable e) {
        String message = argument == null ? context.getString(stringId) : context.getString(stringId, argument);
        log.error(message, e);
        showToast(stringId, argument != null ? argument : (e != null ? e.toString() : null), Toast.LENGTH_LONG);
    }

    public void showErrorAndLog(int titleId, int messageId, String argument, Throwable e) {
        app.showErrorDialogAndLog(titleId, messageId, argument, e);
    }

    public void showBlockingProgressDialog(String key, String title) {
        app.showBlockingProgressDialog(key, title);
    }

    public void hideBlockingProgressDialog(String key) {
        app.hideBlockingProgressDialog(key);
    }
}
