/*
 * Gives bound clients of the tracking service one object through which they reach the running
 * ServiceMain, the shared database client and the server connection. Nearly every method forwards
 * to the ServiceMain held in main. The message and own-track methods go straight to the database
 * client instead, so they work without it. main can still be null right after binding, because
 * TrackingService creates this binder before its asynchronous setup finishes and fills it in later
 * through setServiceMain; isReady reports whether it has been set. The schema and account-property
 * calls lease a FennetroClient from the connection life cycle and hand it back in a finally block.
 */
package net.fennetro.android.service;

import android.os.Binder;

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
import net.fennetro.android.db.DBManager2;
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
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.schema.SchemeParser;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.TrackingRate;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyTO;
import net.fennetro.xbservice.buddy.PermissionTemplateListTO;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceBinder extends Binder implements I_ServiceInterface {

    private static Logger log = LoggerFactory.getLogger(ServiceBinder.class.getName());

    /**
     * The ServiceMain used by every forwarding method. It stays null until TrackingService
     * finishes onCreateWithDb if the service was bound earlier, and setServiceMain can replace it
     * at any time. Methods that dereference it throw NullPointerException while it is null.
     */
    private ServiceMain main;

    public ServiceBinder(final ServiceMain main) {
        this.main = main;
    }

    @Override
    public void setServiceMain(ServiceMain sm){
        this.main = sm;
    }

    @Override
    public boolean isReady() {
        return main != null;
    }

    /*** XSMS BEGIN ***/
    @Override
    public List<Xsms> getXsms(final String phone_number){
        // Reads from the shared database client rather than main, so this and the other message
        // methods work before isReady turns true.
        return DBManager2.getInstance(null).getDBClient().fetchMessages(phone_number);
    }

    @Override
    public void removeAllXsms() {
        DBManager2.getInstance(null).getDBClient().deleteAllMessages();

    }

    @Override
    public void removeXsms(int xsmsRowId) {
        DBManager2.getInstance(null).getDBClient().deleteMessage(xsmsRowId);
    }

    @Override
    public void sendXsms(Xsms xsms){
        // The message is stored before it is published, so it stays in the local database even if
        // publishXsms throws. Publishing needs main and its client life cycle; the storage step
        // does not.
        DBManager2.getInstance(null).getDBClient().storeMessage(xsms);
        log.info("Xsms stored to DB");
        main.getFennetroClientLifeCycle().publishXsms(xsms);
    }

    /*** XSMS END ***/

    @Override
    public BuddyManager getBuddyManager() {
        return main.buddyManager;
    }

    @Override
    public StatusEnum getConnectionStatus() {
        return main.getConnectionStatus();
    }

    @Override
    public TrackingRate getTrackingRate() {
        return main.getTrackingRate();
    }

    @Override
    public void setTrackingRate(TrackingRate tr, boolean restartTracking) {
        // restartTracking is passed through unchanged, and ServiceMain decides what restarting
        // involves.
        main.setTrackingRate(tr, restartTracking);
    }

    @Override
    public PermissionTemplateListTO getPermissionTemplateListTO() {
        return main.getPermissionTemplateListTO();
    }

    @Override
    public boolean getServiceLaunchCompleted() {
        // TrackingService sets this to true near the end of onCreateWithDb, after the notification
        // is set up and the delayed connect has been started. That happens before the settings
        // listener is added and before the status becomes READY.
        return main.serviceLaunchCompleted;
    }

    @Override
    public void updateBuddySubscriptions() {
        main.updateBuddySubscriptions();
    }

    @Override
    public void updateBuddySubscription(String targetUuid) {
        main.updateBuddySubscription(targetUuid);
    }

    @Override
    public String getAccountPropertyEventJavascripts() {
        return main.getAccountPropertyEventJavascripts();
    }

    @Override
    public JsWrapperAndroid getJsWrapperAndroidAccountProperties() {
        return main.getJsWrapperAndroidAccountProperties();
    }

    @Override
    public int getChargedStatus() {
        return main.getChargedStatus();
    }

    @Override
    public void updateAccountPropertyJavascript() {
        // Always passes false to ServiceMain, so callers of this binder cannot choose the other
        // variant.
        main.updateAccountPropertyJavascript(false);
    }

    @Override
    public boolean requestAddBuddy(Buddy b) {
        return main.requestAddBuddy(b);
    }

    @Override
    public boolean requestDeleteBuddy(String buddyUuid) {
        return main.requestDeleteBuddy(buddyUuid);
    }

    @Override
    public void toggleConnection() {
        main.toggleConnection();
    }

    @Override
    public boolean connectWithNfcTag(String deviceInfo, String uuid) {
        return main.getFennetroClientLifeCycle().connectWithNfcTag(deviceInfo, uuid);
    }

    @Override
    public void toggleTracking() {
        main.toggleTracking();
    }

    @Override
    public void startTracking() {
        main.startTracking();
    }

    @Override
    public void stopTracking() {
        main.stopTracking();
    }

    @Override
    public void updateBuddyCache(final String buddyUuid) {
        // Persists the cached state of one buddy through the same BuddyManager that
        // getBuddyManager returns.
        main.buddyManager.persistCache(buddyUuid);
    }

    @Override
    public void setTrackName(String currentTrackName) {
        // When there is no tracking manager this is a silent no-op: the name is dropped, not kept
        // for later.
        if (main.getTrackingManager() != null) {
            main.getTrackingManager().setTrackName(currentTrackName);
        }
    }

    @Override
    public boolean requestChangePermission(BuddyTO param) {
        return main.getFennetroClientLifeCycle().requestChangePermission(param);
    }

    @Override
    public String getConfigValue(final String key) {
        if ("loginName".equals(key)) {
            return main.getMyLoginName();
        }

        if ("password".equals(key)) {
            return main.getMyPassword();
        }

        return null;
    }

    @Override
    public String generateAccountRestCall() {
        return main.generateAccountRestCall();
    }

    @Override
    public String getAccountForImei() {
        return main.getAccountForImei();
    }

    @Override
    public PropertyCollections getPurchaseList() {
        return main.getPurchaseList();
    }

    @Override
    public Map<String, String> getDeviceInfo(boolean useBlockingCall) {
        return main.getDeviceInfo(useBlockingCall);
    }

    @Override
    public boolean checkLicenseSync() {
        // Runs the license check synchronously on the caller's thread; TrackingService makes the
        // same call at startup.
        return main.getLicenseChecker().checkLicenseSync();
    }

    @Override
    public void shutdownLicense() {
        main.getLicenseChecker().shutdownLicense();
    }

    @Override
    public void subscribePackage(String packageName) {
        main.getFennetroClientLifeCycle().subscribePackage(packageName);
    }

    @Override
    public void addMyTrackPosition(GeoPoint gp) {
        // Like the message methods, the own-track calls use the database client directly and never
        // touch main.
        DBManager2.getInstance(null).getDBClient().addMyTrackPosition(gp);
    }

    @Override
    public void clearMyTrack() {
        DBManager2.getInstance(null).getDBClient().clearMyTrackPositions();
    }

    @Override
    public ArrayList<GeoPoint> getMyTrackPositionList(int maxEntries) {
        return DBManager2.getInstance(null).getDBClient().getMyTrackPositionList(maxEntries);
    }

    @Override
    public PoiConfigManagerDB getPoiConfigManager() {
        return main.getPoiConfigManagerDB();
    }

    @Override
    public void changeAccountAttribute(String name, String value) {
        main.getFennetroClientLifeCycle().changeAccountAttribute(name, value);
    }

    @Override
    public String getIMEI() {
        // Returns the same value as findDeviceID, since both ask ServiceMain.findDeviceID.
        return this.main.findDeviceID();
    }

    @Override
    public int getTrackingButtonIconDrawable() {
        return main.getTrackingButtonIconRessourceId();
    }


    /**
     * Every lease must be matched by returnFennetroClient, even when the lease returns null.
     * invokeSchema, requestSchema and updateAccountProperties follow this with try/finally.
     */
    @Override
    public FennetroClient leaseFennetroClient() {
        return this.main.getFennetroClientLifeCycle().leaseFennetroClient();
    }

    @Override
    public void returnFennetroClient() {
        this.main.getFennetroClientLifeCycle().returnFennetroClient();
    }

    @Override
    public ServiceMain.ServiceStatus getServiceStatus() {
        return main.getServiceStatus();
    }

    @Override
    public GisLayerInfoManager getGisLayerInfoManager() {
        return main.getGisLayerInfoManager();
    }

    @Override
    public RestClient getRestClient() {
        return main.getRestClient();
    }

    @Override
    public String getAccountAttributeValue(String attrNameStr, String defaultValue) {
        return main.getAccountAttributeValue(attrNameStr, defaultValue);
    }

    @Override
    public boolean getAccountAttributeValue(String attrNameStr, boolean defaultValue) {
        return main.getAccountAttributeValue(attrNameStr, defaultValue);
    }

    @Override
    public Map<String, PropertyPair> getAccountAttributes(boolean createIfNull) {
        return main.getAccountAttributes(createIfNull);
    }

    @Override
    public List<PropertyPair> getAccountAttributesStartingWith(String propertyKey) {
        return main.getAccountAttributesStartingWith(propertyKey);
    }

    @Override
    public List<GeocodingMeta> getAllActiveGeocodingMetas() {
        return main.getAllActiveGeocodingMetas();
    }

    @Override
    public String getAccountPropertyValue(final String accountName , String propertyKey) {
        return main.getAccountPropertyValue(accountName, propertyKey);
    }

    @Override
    public String getLanguageComplete() {
        return main.getLanguageComplete();
    }

    @Override
    public boolean isFireOnce(final SchemeParser sp){
        // Currently not implemented for Android
        return false;
    }

    @Override
    public void showToast(int toastStyle, String textToDisplay, int toastDurationType) {
        main.showToast(toastStyle, textToDisplay, toastDurationType);
    }

    @Override
    public void showToastAndLog(int toastStyle, String translationKey, Throwable exception) {
        // Goes to the same ServiceMain method as the showErrorAndLog binder method, so the two
        // binder calls behave alike.
        main.showErrorAndLog(toastStyle, translationKey, exception);
    }

    @Override
    public void showBlockingProgressDialog(String inProgressDialogKey, String dialogTitle) {
        main.showBlockingProgressDialog(inProgressDialogKey, dialogTitle);
    }

    @Override
    public void hideBlockingProgressDialog(String inProgressDialogKey) {
        main.hideBlockingProgressDialog(inProgressDialogKey);
    }

    @Override
    public void checkQueueNumOfEntries(String setQueueWarningOnAccount) {
        main.checkQueueNumOfEntries(setQueueWarningOnAccount);
    }

    @Override
    public Map<String, PropertyCollection> getAvailableReports() {
        return main.getAvailableReports();
    }


    @Override
    public Map<String, String> getAvailableMapStyleScripts(final boolean includePublicProjects) {
        return main.getAvailableMapStyleScripts(includePublicProjects);
    }

    @Override
    public void assureConnectedToServer() {
        // Forwards to ensureConnected of the client life cycle, the same call TrackingService
        // makes one second after startup.
        main.getFennetroClientLifeCycle().ensureConnected();
    }

    @Override
    public void changeAppUser(final String newUser, final String newPassword, final String aliasFirstName, final String aliasLastName,
            final boolean performSignup) {
        main.changeAppUser(newUser, newPassword, aliasFirstName, aliasLastName, performSignup);
    }

    @Override
    public void stopConnection() {
        main.stopConnection();
    }

    @Override
    public void showErrorAndLog(int toastStyle, String translationKey, Throwable exception) {
        main.showErrorAndLog(toastStyle, translationKey, exception);
    }

    @Override
    public String getTranslation(final int languageKey) {
        return main.getTranslation(languageKey);
    }

    @Override
    public boolean checkLoginOffline() {
        return main.checkLoginOffline();
    }

    @Override
    public TrackingService getTrackingService() {
        return main.getTrackingService();
    }

    @Override
    public TrackingManager getTrackingManager() {
        return main.getTrackingManager();
    }

    @Override
    public void onPoiDataChanged() {
        main.onPoiDataChanged();
    }

    @Override
    public void updateQueueCounter(int oneFileMoreThanBefore) {
        main.updateQueueCounter(oneFileMoreThanBefore);
    }

    @Override
    public void updateSyncFlagInUi(String uuid, SyncFlagEnum status) {
        main.updateSyncFlagInUi(uuid, status);
    }

    @Override
    public void onSendFlagChanged(String uuid, SyncFlagEnum syncFlag) {
        main.onSendFlagChanged(uuid, syncFlag);
    }

    @Override
    public PoiSender getPoiSender() {
        return main.getPoiSender();
    }

    @Override
    public String getHolidayName(String xbSvcCountryId, String languageCode) {
        return main.getHolidayName(xbSvcCountryId, languageCode);
    }

    @Override
    public TimeZone getTimeZone() {
        return main.getTimeZone();
    }

    @Override
    public String getLoginName() {
        // Gives the same value as getConfigValue("loginName").
        return main.getMyLoginName();
    }

    @Override
    public String getAliasName() {
        return main.getAliasName();
    }

    @Override
    public AccountTO getAccountTO() {
        return main.getAccountTO();
    }

    @Override
    public ReverseOptions createReverseOptions() {
        return main.createReverseOptions();
    }

    @Override
    public String getMapAccessToken() {
        return main.getMapAccessToken();
    }

    @Override
    public String findDeviceID() {
        return main.findDeviceID();
    }

    @Override
    public String getAppVersion() {
        return main.getAppVersion();
    }

    @Override
    public String getAppVersionCode() {
        return main.getAppVersionCode();
    }

    @Override
    public void invokeSchema(final SchemeParser scheme) throws FennetroRtException {
        // The lease sits inside try, so returnFennetroClient runs whether leasing yields a client,
        // yields null or invokeSchema throws. This keeps every lease paired with a return. An
        // exception from invokeSchema reaches the caller only after the client has been returned.
        try {
            FennetroClient fennetroClient = this.main.getFennetroClientLifeCycle().leaseFennetroClient();
            if (fennetroClient != null) {
                fennetroClient.invokeSchema(scheme);
            }
            else{
                // With no client the schema is dropped after logging, and no exception reaches the
                // caller.
                log.error("Can't invokeSchema as no FennetroClient is available");
            }
        }
        finally {
            this.main.getFennetroClientLifeCycle().returnFennetroClient();
        }
    }

    @Override
    public void requestSchema(final SchemeParser scheme, final I_ResponseDispatcher rs) {
        try {
            FennetroClient fennetroClient = this.main.getFennetroClientLifeCycle().leaseFennetroClient();
            if (fennetroClient != null) {
                fennetroClient.requestSchema(scheme, rs);
            }
            else{
                // On this path the scheme is not sent and this method never calls rs, so a caller
                // waiting on rs gets nothing from here. The logged text carries a stack trace
                // string to show where the request came from.
                log.warn(FennetroConstants.getStackTraceStr("Can't requestSchema as no FennetroClient is available: " + scheme.toString()));
            }
        }
        finally {
            this.main.getFennetroClientLifeCycle().returnFennetroClient();
        }
    }

    @Override
    public boolean supportsScheme(String schemeName) {
        return this.main.getFennetroClientLifeCycle().supportsScheme(schemeName);
    }

    @Override
    public boolean updateAccountProperties(List<PropertyPair> properties) {
        // The return inside try still runs the finally block before the value leaves, so the
        // client is returned on success as well. The client's own true or false result is passed
        // through. false from this method alone means no client could be leased.
        try {
            FennetroClient fennetroClient = this.main.getFennetroClientLifeCycle().leaseFennetroClient();
            if (fennetroClient != null) {
                return fennetroClient.requestUpdateAccountProperties(properties);
            }

            log.warn(FennetroConstants
                    .getStackTraceStr("Can't send base station list as no FennetroClient is available"));
        }
        finally {
            this.main.getFennetroClientLifeCycle().returnFennetroClient();
        }

        return false;
    }

    @Override
    public BluetoothDeviceManager getBluetoothDeviceManager() {
        return this.main.getBluetoothDeviceManager();
    }

    @Override
    public StandbyBehaviourManager getStandbyBehaviourManager() {
        return this.main.getStandbyBehaviourManager();
    }

    @Override
    public MapUpdateManager getMapUpdateManager() {
        return this.main.getMapUpdateManager();
    }

    @Override
    public Ft300BboxConfig getBboxConfig(BleAddress bleAddress) {
        return this.main.getBboxConfig(bleAddress);
    }

    @Override
    public Ft300BboxConfigs getBboxConfigs() {
        return this.main.getBboxConfigs();
    }

    @Override
    public void performAppUpdate(final boolean silently) {
        this.main.performAppUpdate(silently);
    }

    @Override
    public int getCurrBatteryLevelPercent() {
        return main.getCurrBatteryLevelPercent();
    }

    @Override
    public float getCurrBatteryLevelVoltage() {
        return main.getCurrBatteryLevelVoltage();
    }

    @Override
    public float getCurrBatteryTemperature() {
        return main.getCurrBatteryTemperature();
    }

    @Override
    public boolean isCharging() {
        return main.isCharging();
    }
}
