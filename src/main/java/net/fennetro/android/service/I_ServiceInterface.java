package net.fennetro.android.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.fennetro.android.activity.StandbyBehaviourManager;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.client.RestClient;
import net.fennetro.android.client.FennetroClient;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.offlinetiles.MapUpdateManager;
import net.fennetro.ble.BleAddress;
import net.fennetro.ft300.Ft300BboxConfig;
import net.fennetro.ft300.Ft300BboxConfigs;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.TrackingRate;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyTO;
import net.fennetro.xbservice.buddy.PermissionTemplateListTO;

import org.osmdroid.util.GeoPoint;

/**
 * Interface between the UI and the service, used in both directions.
 */
public interface I_ServiceInterface extends I_SchemaInvoker {

	/**
	 * Battery level as a percentage. It has its own getter, separate from
	 * getCurrBatteryLevelVoltage.
	 */
	public int getCurrBatteryLevelPercent();

	public float getCurrBatteryTemperature();

	public int getChargedStatus();

	public boolean isCharging();

	public float getCurrBatteryLevelVoltage();

	/**
	 * Update the account configuration after a change
	 */
	public void updateAccountPropertyJavascript();
	
    /**
     * Based on the new 'schema' scripts in all brokers and publish/subscribe topics (properties)
     * @return
     */
    public String getAccountPropertyEventJavascripts();
	
	/**
	 * Callback with no arguments. The receiver has to fetch the changed POI data itself.
	 */
	public void onPoiDataChanged();

	/**
	 * The service has been connected to (UI thread)
	 */
	public void setServiceMain(ServiceMain serviceMain);
	
	/**
	 * Get the current connection status to the service (status as displayed in the UI) 
	 */
	public StatusEnum getConnectionStatus();
	
	/**
	 * @return a checked out rest client: do NOT forget to lease it back!
	 */
	public RestClient getRestClient();
	
	/**
	 * When the fennetro client object is required, please use this instead of the restclient!
	 * Client access - combines rest and mqtt.
	 * @return
	 */
	public FennetroClient leaseFennetroClient(); 
	
	/**
	 * Returns a previously leased client (release client).
	 */
	public void returnFennetroClient();
	
	/**
	 * Show a toast with log - must be called on the UI thread or else it delays!
	 * @param rid
	 * @param tag
	 * @param e
	 */
	public void showToastAndLog(int rid, String tag, Throwable e);

	/**
	 * Show toast - must be called on the UI thread or else it delays!
	 * @param rid
	 * @param tag
	 * @param duration - any of Toast.LENGTH_..
	 */
	public void showToast(int rid, String tag, int duration);

    /**
	 * Show exceptions to user in toast and log to netprotocol in system table.
     * @param rid - string resource id
     * @param tag - tag for the log
     * @param e - exception
     */
    public void showErrorAndLog(int rid, String tag, Throwable e);
    
	/**
	 * Show progress dialog - must be called on the UI thread or else it delays!
	 */
	public void showBlockingProgressDialog(String title, String message);
	
	/**
	 * Hide progress dialog
	 */
	public void hideBlockingProgressDialog(String message);
	
	/**
	 * GeoPosition for boundingbox
	 * @param maxNumEntries - how many entries in list are required (oldest are deleted if too many)
	 * @return list of geo positions - read only!
	 */
	public ArrayList<GeoPoint> getMyTrackPositionList(int maxNumEntries);
	
	/**
	 * Add a tracking position
	 * @param position - position to be added to the current track
	 */
	public void addMyTrackPosition(GeoPoint position);

	/**
	 * Clear all positions from the currently active tracking sequence
	 */
	public void clearMyTrack();
	
	/**
	 * Get configured language as ISO complete
	 * @return
	 */
	public String getLanguageComplete();
	
	/**
	 * Get configured timezone
	 * @return
	 */
	public TimeZone getTimeZone();
	
	/**
	 * IMEI of the phone (used for authentication and as shown in UI)
	 * @return
	 */
	public String getIMEI();
	
	/**
	 * rid is a resource id, the same kind of value passed as rid to showToast and showErrorAndLog.
	 */
	public String getTranslation(final int rid);

	/**
	 * No access modifier is written here, but interface methods are implicitly public, so this is
	 * exactly as visible as the other methods.
	 */
	void checkQueueNumOfEntries(String brokerId);
	
	/**
	 * 
	 * @return GisData, unique for this master key
	 */
	public GisLayerInfoManager getGisLayerInfoManager();
	
	/**
	 * Takes a count and no brokerId, unlike checkQueueNumOfEntries.
	 */
	public void updateQueueCounter(int queueCounter);
	
	/**
	 * Executed when the flag has changed in the database (used for appuser hijacking: delete old and new entry in GUI when appuser has changed)
	 * @param id
	 * @param newSyncFlag
	 */
	public void onSendFlagChanged(String id, SyncFlagEnum newSyncFlag);
	
	/**
	 * calls Adapter.notifyDataSetChanged()
	 * @param idOfTheOneThatChanged
	 */
	public void updateSyncFlagInUi(String idOfTheOneThatChanged, SyncFlagEnum syncFlag);
	
	/**
	 * Separate from isReady, which also covers callers that want their calls deferred until the
	 * service is ready.
	 */
	public boolean getServiceLaunchCompleted();
	
	/**
	 * If you need to do some service calls but do not know, whether service is launched and ready.
	 * Uses listeners to fire calls should service be not ready
	 * @return
	 */
	public boolean isReady();

	/**
	 * ServiceMain.ServiceStatus is a different type from the StatusEnum returned by
	 * getConnectionStatus.
	 */
	public ServiceMain.ServiceStatus getServiceStatus();
	
	/**
	 * Used to access all JS stuff from within the service - like send eventX bus or input to checkUserInput
	 * @return
	 */
	public JsWrapperAndroid getJsWrapperAndroidAccountProperties();
	
	/**
	 * Called from UI
	 */
	public void startTracking();
	
	/**
	 * Called from UI
	 */
	public void stopTracking();

	/**
	 * Start tracking button toggle (if not tracking then start tracking else stop tracking)
	 */
	public void toggleTracking();

	/**
	 * Start/stop tracking button icon (resource)
	 */
	public int getTrackingButtonIconDrawable();

	/**
	 * Define the tracking name for the current activity (any tracking will be created and assigned to the activity marker until the next call to setTrackName)
	 * @param trackName
	 */
	public void setTrackName(String trackName);

	/**
	 * Disconnect all connections to the server (like XMPP, MQTT, HTTP disconnects etc) for battery saving
	 */
	public void stopConnection();

	/**
	 * Counterpart of stopConnection, which drops the server connections to save battery.
	 */
	public void assureConnectedToServer();

	/**
	 * Call when something happens which requires livemonitoring events (like disconnect occurs, switched off/on live, map pan/zoom or the tracking rate has been changed)
	 */
	public void setTrackingRate(TrackingRate trackingRate, boolean triggeredByUser);

	/**
	 * I_LicenseChecker declares the same checkLicenseSync/shutdownLicense pair.
	 */
	public boolean checkLicenseSync();
	
	public void shutdownLicense();

	/**
	 * Do not want to check key if we already authenticated with NFC
	 */
	public boolean checkLoginOffline();

	/**
	 * If true, then also saves the new master key in internal devicedb
	 * @return
	 */
	public boolean requestAddBuddy(final Buddy buddy);

	/**
	 * Returns a success flag, like requestAddBuddy and requestDeleteBuddy.
	 */
	public boolean requestChangePermission(BuddyTO buddyTO);
	
	/**
	 * Updates the buddy in local cache and devicedb, by definition not appsync, as the appsync will update devicedb again
	 * @param buddyName
	 */
	public void updateBuddyCache(String buddyName);
	/**
	 * Updates the buddy subscription status in local cache and devicedb
	 * @param buddyName
	 */
	public void updateBuddySubscription(String buddyName);
	/**
	 * Takes no buddy name, unlike updateBuddySubscription.
	 */
	public void updateBuddySubscriptions();

	public boolean requestDeleteBuddy(String buddyName);

	public Map<String, PropertyCollection> getAvailableReports();

	/**
	 * checkLoginOffline skips the key check when authentication already happened through NFC.
	 */
	public boolean connectWithNfcTag(final String nfcUid, final String nameOnTag); 

	/**
	 * Get the value for an account attribute (from the current account)
	 * @param attribName - the name of the attribute to get
	 * @return - the corresponding value or null if not found
	 */
	public String getAccountAttributeValue(String attribName, String defaultValue);

	/**
	 * Set the value for an account attribute in the current environment (both in the account object and the devicedb).
	 * Note that this currently modifies data on the server directly, please follow up with a syncFromServerAsync call to sync all data!
	 * @param attribName - the name of the attribute to set
	 * @param attribValue - the value to set into the attribute
	 */
	public void changeAccountAttribute(String attribName, String attribValue);
	
	/**
	 * Overload of the String variant that differs only in its second parameter. A boolean literal
	 * there selects this method.
	 */
	public boolean getAccountAttributeValue(String attribName, boolean bool);
	
	/**
	 * Account properties have their own AccountTO accessors, separate from account attributes.
	 * KeyValueSettingsStore reads them under Scope.ACCOUNT_INTERNAL.
	 */
	public String getAccountPropertyValue(String parseObjectName, String defaultValue);

	/**
	 * Unlike the account getters, this takes no default value.
	 */
	public String getConfigValue(String key);
	
	/**
	 * Get the attributes of the current account as PropertyPairs
	 * @param includeAdditionalDeviceInfo - if true the special (constantly changing) device info like battery level is included
	 */
	public Map<String,PropertyPair> getAccountAttributes(boolean includeAdditionalDeviceInfo);

	/**
	 * Get the attributes of the current account having a specific prefix
	 * @param prefix
	 * @return
	 */
	public List<PropertyPair> getAccountAttributesStartingWith(String prefix);
	
	/**
	 * Updates the given account attributes
	 * @param attributeListUpdateOnly
	 * @return
	 */
	public boolean updateAccountProperties(List<PropertyPair> attributeListUpdateOnly);
	
	/**
	 * KeyValueSettingsStore compares the returned object by identity to detect an account switch.
	 * A different instance per call would make it drop its pending account changes. A null result
	 * makes its account-scoped reads return null.
	 */
	public AccountTO getAccountTO();

	public void changeAppUser(String appUser, String password, String basicAuthLogin, String basicAuthPassword, boolean force);

	public List<Xsms> getXsms(String brokerscript);
	
	/**
	 * The parameter is named newPoi, but its type is Xsms.
	 */
	public void sendXsms(Xsms newPoi);
	
	/**
	 * Remove the first/latest/oldest sms
	 */
	public void removeXsms(int heightOfTopOfGroup);

	/**
	 * remove list store
	 */
	public void removeAllXsms();

	/**
	 * Returned as a String, separately from getAppVersion.
	 */
	public String getAppVersionCode();
	
	/**
	 * Cached value of IMEI
	 * @return
	 */
	public String findDeviceID();
	
	/**
	 * Account used for MQTT
	 */
	public String getAccountForImei();
	
	/**
	 * Update app version
	 * @param businessType
	 */
	public void performAppUpdate(boolean businessType);
	
	public PermissionTemplateListTO getPermissionTemplateListTO();
	
	/**
	 * Type of tracking (type and rate)
	 * @return
	 */
	public TrackingRate getTrackingRate();
	
	/**
	 * Implicitly public, like every interface method.
	 */
	void subscribePackage(String networkId);
	
	public Ft300BboxConfigs getBboxConfigs();
	
	/**
	 * Looks up a single configuration of getBboxConfigs by its BLE address.
	 */
	public Ft300BboxConfig getBboxConfig(BleAddress bleAddress);
	
	public StandbyBehaviourManager getStandbyBehaviourManager();

	public void toggleConnection();
	
	/**
	 * Implicitly public, like every interface method.
	 */
	TrackingManager getTrackingManager();

	TrackingService getTrackingService();

	/**
	 * Create an ReverseOptions with default country and zip codes
	 * @return
	 */
	public ReverseOptions createReverseOptions();
	
	/////////////////////////////////////////
	// P O I
	////////////////////////////////////////
	
	/**
	 * Needs to be imlemented non-android safe, 
	 * because DialogSaveReportFields is used in JS as well
	 * @return
	 */
	public PoiSender getPoiSender();

	/**
	 * Input config (=list of OrderedPoiConfigs from server or local json)
	 * used for building dropdown site with reports at top 
	 * 
	 * @return
	 */
	public PoiConfigManagerDB getPoiConfigManager();
	
	/** 
	 * a map scripts that can be executed on the site
	 * {"CamDemo",  "CamDemo"}
	 * <br> {"Default", "Default"}
	 * <br> {"Bright", "index(demo)"}
	 * @param filterAlias
	 * @return
	 */
	public Map<String, String> getAvailableMapStyleScripts(boolean filterAlias);
	
	/**
	 * The text that will be displayed in the Navigation Drawer for this app and this account
	 * @return
	 */
	public String getAliasName();
	
	/**
	 * List of self info plus info of all buddies
	 * @return
	 */
	public BuddyManager getBuddyManager();
	
	public BluetoothDeviceManager getBluetoothDeviceManager();

	String getHolidayName(String tzInfoEntry, String date);

	/**
	 * Compare the includeAdditionalDeviceInfo flag of getAccountAttributes.
	 */
	public Map<String, String> getDeviceInfo(boolean additional);

	public PropertyCollections getPurchaseList();
	
	public String getAppVersion();
	
	public String getLoginName();

	public String generateAccountRestCall();
	
	public MapUpdateManager getMapUpdateManager();

	public String getMapAccessToken();

	public List<GeocodingMeta> getAllActiveGeocodingMetas();

}
