/*
 * Coordinates Bluetooth scanning, connection state and stored per-device configs for the app. A
 * receiver registered in the constructor reacts to the service-up broadcast and to screen on/off.
 * It builds the firmware manager and connectors on a background thread and switches the shared
 * scanner between active and background modes. Connection objects report through the notify
 * methods, which move to the main thread, update the connected list and then fan out to the weakly
 * held listeners. Device configs are loaded lazily from shared preferences entries prefixed
 * "config_royalfix_", cached by device name, and written back through KeyValueSettingsStore. The
 * cache and the store keep at most one device in the main role (loc).
 */
package net.fennetro.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.ble.fwupdate.FirmwareUpdateManager;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDeviceManager {
    /**
     * Weak keys let a listener that is never removed be dropped once it is garbage collected.
     * Every access locks the set, and notifications iterate a copied array, so callbacks may add
     * or remove listeners.
     */
    private Set<I_BluetoothListener> bluetoothListeners = Collections.newSetFromMap(new WeakHashMap<I_BluetoothListener,Boolean>());

    /**
     * Guarded by synchronizing on the list itself; addConnectedDevice keeps entries unique.
     */
    private List<BluetoothConnectionBase> connectedDevices =new ArrayList<>();
    /**
     * Holds normalized MAC keys in memory only, and is consulted for every scan result.
     */
    private Set<String> temporaryBlackList = new HashSet<>();

    private FirmwareUpdateManager firmwareUpdateManager;

    private BluetoothScanner2 scanner;
    /**
     * Null until the first getDeviceConfigsAll call fills it. storeDeviceConfig writes into it
     * directly, so it expects that call to have happened.
     */
    private  Map<String, BluetoothDeviceConfig> deviceConfigs;

    private static Logger log = LoggerFactory.getLogger("BluetoothDeviceManager");

    public BluetoothDeviceManager() {

        IntentFilter intents = new IntentFilter();
        intents.addAction("net.fennetro.android.BROADCAST_SERVICE_UP");
        intents.addAction(Intent.ACTION_SCREEN_OFF);
        intents.addAction(Intent.ACTION_SCREEN_ON);

        int flags = 0;
        // The RECEIVER_EXPORTED constant exists from API 33; older versions register with no
        // flags.
        if (android.os.Build.VERSION.SDK_INT >= 33) flags = Context.RECEIVER_EXPORTED;

        FennetroApplication.instance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("net.fennetro.android.BROADCAST_SERVICE_UP")) {
                    onServiceCreated();
                    LocalBroadcastManager.getInstance(FennetroApplication.instance()).unregisterReceiver(this);
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // Creates the scanner if needed but never recreates it. Outside the telematics
                    // variant nothing is started here, so the scanner keeps its current mode.
                    initScanner(false);
                    //Background scanner only to be active in telematics app
                    if (FennetroApplication.instance().getResources().getBoolean(R.bool.oem_app_is_telematics_variant) && scanner != null) {
                        scanner.startBackgroundScanning();
                    }

                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    initScanner(false);
                    //Use active scan
                    if (scanner != null) {
                        scanner.startActiveScanning();
                    }
                }
            }
        }, intents, flags);
    }

    /**
     * Synchronized so concurrent callers cannot build two scanners. With recreate true, the old
     * scanner is stopped before replacement. If construction throws, typically for a missing
     * permission, the error is logged and the field keeps its previous value, which may be null,
     * so callers check for null.
     */
    private synchronized void initScanner(boolean recreate) {
        if (scanner != null) {
            if(!recreate)
                return;
            else
                scanner.stopScanning();
        }
        try {
            scanner = new BluetoothScanner2(this);
        }catch(Throwable e){
            log.error("Failed to initialize BT - missing permission? "+e.toString());
        }
    }

    public void onServiceCreated() {
        // Runs on its own thread so that connector setup stays off the caller's thread. Until it
        // finishes, getFirmwareUpdateManager returns null.
        new Thread(){
            @Override
            public void run() {
                try {
                    //Get reference here
                    firmwareUpdateManager = new FirmwareUpdateManager(BluetoothDeviceManager.this);

                    //Now build connectors:
                    BleDeviceConnectorBase.initializeConnectors();
                    // With no activity, the scanner enters its stopped-activity mode; otherwise
                    // its resumed mode.
                    if (FennetroApplication.instance().getFennetroActivity() == null) {
                        //No Activity started (eg. background tracker), so trigger explicitly onStop for scanning
                        onStop();
                    } else {
                        onStart();
                    }
                }catch(Throwable e){
                    log.error("BLE connector initialization failed");
                    e.printStackTrace();
                }
            }
        }.start();
    }
    public FirmwareUpdateManager getFirmwareUpdateManager(){
        return firmwareUpdateManager;
    }
    public void onStop() {
        initScanner(false);
        if (scanner!=null){
            scanner.onStop();
        }
    }

    public void onStart() {
        initScanner(false);
        if (scanner!=null){
            scanner.onResume();
        }
    }

    /**
     * False when the Bluetooth system service, the adapter or the enabled state is missing.
     */
    public static boolean isBluetoothAvailable(){
        BluetoothAdapter adapter = getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
    public static BluetoothAdapter getDefaultAdapter(){
        BluetoothManager manager = (BluetoothManager)FennetroApplication.instance().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager==null) return null;

        return manager.getAdapter();
    }

    public void addBluetoothListener(I_BluetoothListener listener){
        if ( listener == null ){
            return;
        }
        synchronized (bluetoothListeners) {
            bluetoothListeners.add(listener);
        }
    }

    public I_BluetoothListener[] getBluetoothListenerArr(){
        synchronized (bluetoothListeners) {
            return bluetoothListeners.toArray(new I_BluetoothListener[bluetoothListeners.size()]);
        }
    }

    public void removeBluetoothListener(I_BluetoothListener listener){
        synchronized (bluetoothListeners) {
            bluetoothListeners.remove(listener);
        }
    }

    public boolean hasBluetoothListener(I_BluetoothListener listener){
        synchronized (bluetoothListeners) {
            return bluetoothListeners.contains(listener);
        }
    }


    public void stopScanning() {
        if(scanner!=null)
            scanner.stopScanning();
    }
    public void performScan(boolean recreate) {
        initScanner(recreate);
        if(scanner!=null)
            scanner.startActiveScanning();
    }
    public void notifyDeviceDisconnected(BluetoothConnectionBase device) {
        // Called off the main thread, the method reposts itself to the main looper and returns, so
        // the list update and every listener call run on the main thread. The device is removed
        // before listeners run, so getConnectedDevices inside a callback already excludes it.
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()){
            new Handler(Looper.getMainLooper()).post(()->notifyDeviceDisconnected(device));
        }else{
            removeConnectedDevice(device);

            I_BluetoothListener[] listener = getBluetoothListenerArr();
            for (I_BluetoothListener l : listener) {
                if ( l != null ) {
                    l.onBluetoothDeviceDisconnected(device);
                }
            }
        }
    }
    public void notifyDeviceConnecting(BluetoothConnectionBase device) {
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()){
            new Handler(Looper.getMainLooper()).post(()->notifyDeviceConnecting(device));
        }else{
            // Both connecting and connected add the device; the duplicate check keeps a single
            // entry across the two events.
            addConnectedDevice(device);
            I_BluetoothListener[] listener = getBluetoothListenerArr();
            for (I_BluetoothListener l : listener) {
                if ( l != null ) {
                    l.onBluetoothDeviceConnecting(device);
                }
            }
        }
    }
    public void notifyDeviceConnected(BluetoothConnectionBase device) {
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()){
            new Handler(Looper.getMainLooper()).post(()->notifyDeviceConnected(device));
        }else{
            addConnectedDevice( device );
            I_BluetoothListener[] listener = getBluetoothListenerArr();
            for (I_BluetoothListener l : listener) {
                if ( l != null ) {
                    l.onBluetoothDeviceConnected(device);
                }
            }
        }
    }
    public void notifyDeviceConnectFailed(BluetoothConnectionBase device) {
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()){
            new Handler(Looper.getMainLooper()).post(()->notifyDeviceConnectFailed(device));
        }else {
            // A failed connect removes the device that notifyDeviceConnecting added.
            removeConnectedDevice(device);

            I_BluetoothListener[] listener = getBluetoothListenerArr();
            for (I_BluetoothListener l : listener) {
                if (l != null) {
                    l.onBluetoothDeviceConnectFailed(device);
                }
            }
        }

    }

    public void notifyOnFennetro(BleFennetroInfo info) {
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()){
            new Handler(Looper.getMainLooper()).post(()->notifyOnFennetro(info));
        }else{
            //Return fennetro infos on UI Thread
            I_BluetoothListener[] listener = getBluetoothListenerArr();
            for (I_BluetoothListener l : listener) {
                if ( l != null ) {
                    l.onFennetro(info);
                }
            }
        }
    }
    public List<BluetoothConnectionBase> getConnectedDevices(){
        synchronized (connectedDevices) {
            // A copy, so callers can iterate while other threads change the list.
            return new ArrayList<>(connectedDevices);
        }
    }
    public BluetoothConnectionBase[] getConnectedDevicesArr(){
        synchronized (connectedDevices) {
            return connectedDevices.toArray(new BluetoothConnectionBase[connectedDevices.size()]);
        }
    }
    public void removeConnectedDevice(BluetoothConnectionBase device) {
        synchronized (connectedDevices) {
            this.connectedDevices.remove(device);
        }
    }
    public void addConnectedDevice( BluetoothConnectionBase btConnection ) {
        synchronized (connectedDevices) {
            if (!connectedDevices.contains(btConnection)) {
                this.connectedDevices.add(btConnection);
            }
        }
    }
    public BluetoothConnectionBase getConnection(String address){
        synchronized (connectedDevices) {
            for (BluetoothConnectionBase connection : this.connectedDevices) {
                // Matches by MAC through isSameMac and returns null when no connection has that
                // address.
                if (connection.getBtDevice().getBleAddress().isSameMac(address)) {
                    return connection;
                }
            }
            return null;
        }
    }

    public void onScanResult(BluetoothDeviceFennetro device, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
        if (Looper.getMainLooper().getThread()!=Thread.currentThread()){
            new Handler(Looper.getMainLooper()).post(()->onScanResult(device, scanResult));
        }else {
            // Blacklisted devices are dropped before both the connection update and the listeners.
            if (containsBlacklistDevice(device)) return;
            //Synchronize scan results with connection objects
            for (BluetoothConnectionBase connection : getConnectedDevicesArr()) {
                BluetoothDeviceFennetro connectedBt = connection.getBtDevice();
                if (connectedBt != null) {
                    // A connected device's stored scan data is refreshed before listeners see the
                    // result.
                    if (connectedBt.getBleAddress().isSameMac(device.getAddress())) {
                        connectedBt.updateScanResult(scanResult);
                    }
                }
            }
            for (I_BluetoothListener l : getBluetoothListenerArr()) {
                if(l!=null)
                    l.onScanResult(device, scanResult);
            }
        }
    }

/**Devices configured in shared preferences*/
    public synchronized Map<String, BluetoothDeviceConfig> getDeviceConfigsAll(boolean forModificationCopy){
        // Filled once: only string preferences whose key starts with "config_royalfix_" and that
        // hold JSON are parsed. The first config met with role loc stays main, and later ones are
        // demoted to locDisabled in the cache only, not in preferences. Configs are keyed by
        // device name, so a second entry with the same name replaces the first.
        if (deviceConfigs == null) {
            deviceConfigs = new LinkedHashMap<>();

            boolean hasMainDevice = false;
            for (Map.Entry<String, ?> entry : FennetroApplication.instance().sharedPreferences.getAll().entrySet()) {
                if (entry.getKey().startsWith("config_royalfix_") && entry.getValue() instanceof String) {

                    String settings = (String)entry.getValue();
                    if (!FennetroConstants.isJson(settings)) continue;
                    BluetoothDeviceConfig config = BluetoothDeviceConfig.fromString(settings);

                    boolean isMainDevice = (config.getDeviceRole()== GnssDeviceRole.loc);
                    if (hasMainDevice && isMainDevice) {
                        // Make sure there are not two main devices
                        config.setDeviceRole(GnssDeviceRole.locDisabled);
                    }
                    hasMainDevice = hasMainDevice || isMainDevice;

                    deviceConfigs.put(config.getBtDeviceName(), config);
                }
            }
        }

        // With false, the live cache is returned and changes to it affect every caller. With true,
        // each config is deep-copied through a JSON round trip, so edits stay local until
        // storeDeviceConfig.
        if (!forModificationCopy){
            return deviceConfigs;
        }else{
            Map<String, BluetoothDeviceConfig> mapCopy=new LinkedHashMap<>();
            for(Map.Entry<String, BluetoothDeviceConfig> entry : deviceConfigs.entrySet()){
                mapCopy.put(entry.getKey(), BluetoothDeviceConfig.fromJson(entry.getValue().toJsonObject()));
            }
            return mapCopy;

        }
    }
    public synchronized Map<String, BluetoothDeviceConfig> getAdditionalRoyalFixConfigs(boolean forModificationCopy){
        Map<String, BluetoothDeviceConfig> allConfigs=getDeviceConfigsAll(forModificationCopy);
        Map<String, BluetoothDeviceConfig> secondaryConfigs=new LinkedHashMap<>();
        //Add the configurations which are activated in config
        String activeLine=FennetroApplication.instance().sharedPreferences.getString("config_additional_royalfix", "");
        // The preference lists device names separated by semicolons. Example: "A;B" selects the
        // configs keyed A and B. An empty preference splits to [""], which the length check
        // excludes.
        List<String> addDevAddresses= Arrays.asList(activeLine.split(";"));
        for(Map.Entry<String, BluetoothDeviceConfig> entry : allConfigs.entrySet()){
            if(entry.getKey().length()>0&&addDevAddresses.contains(entry.getKey())){
               secondaryConfigs.put(entry.getKey(), entry.getValue());
            }
        }
        return secondaryConfigs;
    }
    public synchronized Map<String, BluetoothDeviceConfig> getAllActiveConfigs(boolean forModificationCopy){
        // With a copy requested, the main config comes from a separate copy, so it is a different
        // object from any same-named entry here. Putting it last replaces any additional entry
        // with the same name.
        Map<String, BluetoothDeviceConfig> activeConfigs=getAdditionalRoyalFixConfigs(forModificationCopy);
        BluetoothDeviceConfig mainConfig = getRtkDeviceMainConfig(forModificationCopy);
        activeConfigs.put(mainConfig.getBtDeviceName(), mainConfig);
        return  activeConfigs;
    }
    public synchronized BluetoothDeviceConfig getRtkDeviceMainConfig(boolean forModificationCopy){
        Map<String, BluetoothDeviceConfig> all=getDeviceConfigsAll(forModificationCopy);
        for(BluetoothDeviceConfig cfg:all.values()){
            if(cfg.getDeviceRole()==GnssDeviceRole.loc)
                return cfg;
        }
        // We get here if no main device was configured, we return a dummy config to have the method
        // not return null.
        BluetoothDeviceConfig dummy = new BluetoothDeviceConfig();
        dummy.setDeviceRole(GnssDeviceRole.loc);

        return dummy;
    }
    public synchronized boolean isExpertModeEnabled(){
        return KeyValueSettingsStore.instance().getBoolean("config_is_expertmode_active",false);
    }
    public synchronized void setExpertModeEnabled(boolean enabled,boolean commit){
        // The flag is written to app scope with a default of false; commit controls whether the
        // store is committed now.
        KeyValueSettingsStore.instance().putBoolean(KeyValueSettingsStore.Scope.APP,"config_is_expertmode_active",enabled);
        if(commit) KeyValueSettingsStore.instance().commitSettings();
    }
    /** Stores a device config in shared preferences*/
    public synchronized void storeDeviceConfig( BluetoothDeviceConfig config, boolean commit ){
        KeyValueSettingsStore s = KeyValueSettingsStore.instance();

        //Only one main device is allowed: reset any other device marked as main
        if(config.getDeviceRole()==GnssDeviceRole.loc){
            // Every other cached config marked loc is demoted and rewritten, both in the cache and
            // in the store. The name check keeps a re-stored main device from demoting itself.
            for(Map.Entry<String,BluetoothDeviceConfig> entry:deviceConfigs.entrySet()){
                if(!entry.getValue().getBtDeviceName().equals(config.getBtDeviceName())){
                    if(entry.getValue().getDeviceRole().equals(GnssDeviceRole.loc)) {
                        entry.getValue().setDeviceRole(GnssDeviceRole.locDisabled);
                        s.putString(KeyValueSettingsStore.Scope.APP, "config_royalfix_" + entry.getValue().getBtDeviceName(), entry.getValue().toJsonString());
                    }
                }
            }
        }

        this.deviceConfigs.put(config.getBtDeviceName(), config);
        // commitSettings runs only when commit is true, so several stores can share one commit.
        s.putString(KeyValueSettingsStore.Scope.APP,"config_royalfix_" + config.getBtDeviceName(), config.toJsonString());

        if(commit) s.commitSettings();
    }



    public void blacklistDevice(String address){
        // Keys are normalized with the same call used in containsBlacklistDevice, so they compare
        // equal.
        String cacheKey = FennetroConstants.toMacAddressUndotted(address,false);
        synchronized (temporaryBlackList) {
            temporaryBlackList.add(cacheKey);
        }
    }
    public void unblacklistDevice(String address){
        String cacheKey = FennetroConstants.toMacAddressUndotted(address,false);
        synchronized (temporaryBlackList) {
            temporaryBlackList.remove(cacheKey);
        }
    }
    /**
     * Both the device name and the address are normalized and checked, so an entry matching either
     * one blocks the device.
     */
    public boolean containsBlacklistDevice(BluetoothDeviceFennetro fennetro){
        String cacheKey1 = FennetroConstants.toMacAddressUndotted(fennetro.getName(),false);
        String cacheKey2 = FennetroConstants.toMacAddressUndotted(fennetro.getAddress(),false);
        synchronized (temporaryBlackList) {
            return temporaryBlackList.contains(cacheKey1)||temporaryBlackList.contains(cacheKey2);
        }
    }
}
