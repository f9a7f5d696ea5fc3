/*
 * Keeps screen behaviour and automatic tracking in line with the charger state, serial-dongle and
 * box Bluetooth connections, and account settings. Battery broadcasts, settings changes and
 * Bluetooth callbacks each end in update(reason). update first applies screen flags on the current
 * activity, then decides whether to start or stop tracking. The charging state is held in
 * isCharging, which only onReceive changes. The constructor migrates a legacy setting, registers
 * all three listeners and runs an initial update.
 */
package net.fennetro.android.activity;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import java.util.Set;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BleDeviceConnectorBase;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothConnectionSerialDongle;
import net.fennetro.android.bluetooth.BluetoothConnectionWbox;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.I_BluetoothListener;
import net.fennetro.android.bluetooth.WboxBleConnector;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.service.I_KeyValueSettingsChangedListener;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.genui.JsEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works as both a battery broadcast receiver and a listener for settings and Bluetooth events.
 */
public class StandbyBehaviourManager extends BroadcastReceiver implements I_KeyValueSettingsChangedListener, I_BluetoothListener {
    /**
     * The reason says which event caused an update; both update paths act only for the reasons
     * they list.
     */
    public enum UpdateReason {CHARGER_STATE_CHANGED, RS232EH_CONNECTED, RS232EH_DISCONNECTED, WBOX_CONNECTED, WBOX_DISCONNECTED, CONNECTION_STATE_CHANGED, ACTIVITY_STARTED, OTHER}

    private static final Logger log = LoggerFactory.getLogger("StandbyBehaviourManager");

    private ServiceMain service;
    /**
     * Starts false and is set only in onChargingChanged; FULL counts as charging.
     */
    private boolean isCharging;

    public StandbyBehaviourManager(ServiceMain service) {
        this.service = service;
        migrateLegacyAutoTrackSetting();
        KeyValueSettingsStore.instance().addListener(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 33) {
            flag = Context.RECEIVER_EXPORTED;
        }
        // For this sticky broadcast the returned intent holds the current battery state. It is fed
        // to onReceive below, so a device already charging at start sees a false-to-true change
        // and a CHARGER_STATE_CHANGED update.
        Intent currentState = FennetroApplication.instance().registerReceiver(this, filter, flag);
        // Evaluate the current (sticky) battery state shortly after construction
        Handler delayed = new Handler(Looper.getMainLooper());
        delayed.postDelayed(() -> {
            onReceive(FennetroApplication.instance(), currentState);
        }, 50);

        service.getBluetoothDeviceManager().addBluetoothListener(this);
        update(StandbyBehaviourManager.UpdateReason.OTHER);
    }


    /**
     * Turns an old boolean autotrack value into the selection keys. Example: stored true is
     * removed from SharedPreferences and written as "config_autotrack_always" in ACCOUNT scope,
     * then committed.
     */
    private void migrateLegacyAutoTrackSetting() {
        SharedPreferences sharedPrefs = FennetroApplication.instance().sharedPreferences;
        if (sharedPrefs.contains("config_service_autotrack")) {
            try {
                // getBoolean() throws if the stored value is not a legacy boolean anymore
                if (sharedPrefs.getBoolean("config_service_autotrack", false) == sharedPrefs.getBoolean("config_service_autotrack", true)) {
                    boolean legacySelectedFlag = sharedPrefs.getBoolean("config_service_autotrack", false);
                    sharedPrefs.edit().remove("config_service_autotrack").apply();
                    if (legacySelectedFlag) {
                        KeyValueSettingsStore.instance().putString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_autotrack", "config_autotrack_always");
                    } else {
                        KeyValueSettingsStore.instance().putString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_autotrack", "config_autotrack_never");
                    }

                    KeyValueSettingsStore.instance().commitSettings();
                }
            } catch (Throwable e) {
                // noop
            }
        }
    }


    /**
     * The screen part is posted to the UI thread, so it can finish after the tracking decision
     * below has been made.
     */
    public void update(UpdateReason reason) {
        updateScreenBehaviour(reason);
        updateTrackingBehaviour(reason);
    }


    /**
     * Does nothing without a current activity; flags are only applied on the next update after one
     * exists. keepScreenOn() is read on the UI thread, so it sees isCharging as it is when the
     * task runs.
     */
    public void updateScreenBehaviour(UpdateReason reason) {
        FennetroActivity wa = FennetroApplication.instance().getFennetroActivity();
        if (wa == null) return;

        wa.runOnUiThread(() -> {
            boolean keepScreenOn = keepScreenOn();

            // Only the charger and dongle-connect events wake the screen; a settings change
            // applies the flags without waking it.
            if (keepScreenOn && (reason == UpdateReason.CHARGER_STATE_CHANGED || reason == UpdateReason.RS232EH_CONNECTED)) {
                // wake up screen if it just went into standby.
                PowerManager powerManager = (PowerManager) wa.getSystemService(Context.POWER_SERVICE);

                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "net.fennetro.android:FennetroScreenWaker");
                // The timeout is 5 ms. ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
                // ON_AFTER_RELEASE keeps it on for a while after the lock lapses, and
                // FLAG_KEEP_SCREEN_ON then holds it.
                wakeLock.acquire(5);
            }

            Window window = wa.getWindow();
            if (window != null) {
                int flags = window.getAttributes().flags;

                if (keepScreenOn)
                {
                    // Each flag is added or cleared only when its bit differs, so repeated updates
                    // leave the window attributes alone.
                    if ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // From API 27 the activity's own show-when-locked and turn-screen-on switches
                    // replace the window flags, and the keyguard is dismissed through
                    // KeyguardManager.
                    if (Build.VERSION.SDK_INT >= 27) {
                        // Show over and dismiss the lock screen
                        KeyguardManager keyguardManager = (KeyguardManager) wa.getSystemService(Context.KEYGUARD_SERVICE);
                        wa.setShowWhenLocked(true);
                        wa.setTurnScreenOn(true);
                        keyguardManager.requestDismissKeyguard(wa, null);
                    } else {
                        if ((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) == 0) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        }
                        if ((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) == 0) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }
                        if ((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) == 0) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        }
                    }
                } else {
                    if ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) > 0) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    // FLAG_DISMISS_KEYGUARD is cleared on every API level, while the other two are
                    // reverted through the path that matches the level.
                    if ((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) > 0) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    if (Build.VERSION.SDK_INT >= 27) {
                        wa.setShowWhenLocked(false);
                        wa.setTurnScreenOn(false);
                    } else {
                        if ((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) > 0) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        }
                        if ((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) > 0) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        }
                    }
                }
            }
        });
    }


    /**
     * Any selection other than the three listed, or an unmet condition, gives false. Example: with
     * "config_keep_screen_on_charging" and isCharging false, the result is false.
     */
    private boolean keepScreenOn() {
        String keepScreenOnSelection = KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT, "config_keep_screen_on_select", PreferenceKeys.SELECT_KEEP_SCREEN_ON_DEFAULT);
        if (keepScreenOnSelection.equals("config_keep_screen_on_always")) {
            return true;
        }
        if (keepScreenOnSelection.equals("config_keep_screen_on_charging") && isCharging) {
            return true;
        }
        if (keepScreenOnSelection.equals("config_keep_screen_on_rs232eh") && hasRs232EHConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Decisions are edge-triggered: a start or stop happens only when the reason matches the
     * configured event, so a settings change (OTHER) never starts or stops tracking. While
     * tracking runs only stop rules apply, otherwise only start rules. Example: with
     * "config_autotrack_charging_ble", a WBOX_CONNECTED event while charging with a logical box
     * connection starts tracking.
     */
    public void updateTrackingBehaviour(UpdateReason reason) {
        String autotrackSelection = KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_autotrack", PreferenceKeys.SELECT_AUTOTRACKING_DEFAULT);
        String stopTrackingSelection = KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_stoptracking", PreferenceKeys.SELECT_STOP_TRACKING_DEFAULT);
        boolean startTracking = false;
        boolean stopTracking = false;
        if (service.getTrackingManager().isStarted()) {
            if (stopTrackingSelection.equals("config_service_stoptracking_charging")) {
                stopTracking = reason == UpdateReason.CHARGER_STATE_CHANGED && isCharging;

            } else if (stopTrackingSelection.equals("config_service_stoptracking_discharging")) {
                stopTracking = reason == UpdateReason.CHARGER_STATE_CHANGED && !isCharging;

            } else if (stopTrackingSelection.equals("config_service_stoptracking_rs232eh_disconnect")) {
                // Stops only if no serial dongle is still listed among the connected devices.
                stopTracking = reason == UpdateReason.RS232EH_DISCONNECTED && !hasRs232EHConnected();
            }
        } else {
            if (autotrackSelection.equals("config_autotrack_always")) {
                startTracking = reason == UpdateReason.CONNECTION_STATE_CHANGED && service.getConnectionStatus() != StatusEnum.DEAD;

            } else if (autotrackSelection.equals("config_autotrack_charging")) {
                startTracking = reason == UpdateReason.CHARGER_STATE_CHANGED && isCharging;

            } else if (autotrackSelection.equals("config_autotrack_rs232eh")) {
                startTracking = reason == UpdateReason.RS232EH_CONNECTED;
            } else if (autotrackSelection.equals("config_autotrack_charging_ble")) {
                startTracking = (reason == UpdateReason.CHARGER_STATE_CHANGED || reason == UpdateReason.WBOX_CONNECTED || reason == UpdateReason.RS232EH_CONNECTED) // all reasons that could lead to true
                        && isCharging && (hasRs232EHConnected() || hasWboxLogicallyConnected());
            }
        }
        if (stopTracking) {
            service.stopTracking();
        } else if (startTracking) {
            service.startTracking();
        }
    }


    /**
     * True if any connected Bluetooth device is a serial dongle connection.
     */
    private boolean hasRs232EHConnected() {
        for (BluetoothConnectionBase currentConnection : service.getBluetoothDeviceManager().getConnectedDevices()) {
            if (currentConnection instanceof BluetoothConnectionSerialDongle) {
                return true;
            }
        }
        return false;
    }

    private boolean hasWboxLogicallyConnected() {
        WboxBleConnector wboxBleConnector = BleDeviceConnectorBase.getWboxBleConnector();
        return wboxBleConnector != null && wboxBleConnector.hasLogicalConnection();
    }

    @Override
    public void onSettingsChanged(Set<String> changedKeys) {
        update(UpdateReason.OTHER);
    }

    /**
     * The old value is logged before it is overwritten, so the log shows the transition.
     */
    private void onChargingChanged(boolean nowCharging) {
        log.info("Charging state changed: " + this.isCharging + " -> " + nowCharging);
        this.isCharging = nowCharging;
        update(UpdateReason.CHARGER_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // A missing status extra gives -1, which counts as not charging.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean nowCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            // Only real changes go on, so repeated battery broadcasts with the same status trigger
            // no update.
            if (isCharging != nowCharging) {
                onChargingChanged(nowCharging);
            }
        }
    }

    @Override
    public void onScanResult(BluetoothDeviceFennetro device, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
    }

    @Override
    public void onBluetoothDeviceConnecting(BluetoothConnectionBase openingConnection) {
        // Reports WBOX_CONNECTED as soon as a box connection starts opening, before
        // onBluetoothDeviceConnected.
        if (openingConnection instanceof BluetoothConnectionWbox) {
            update(UpdateReason.WBOX_CONNECTED);
        }
    }

    @Override
    public void onBluetoothDeviceConnected(BluetoothConnectionBase openedConnection) {
        log.info("BLE5 onBluetoothDeviceConnected() " + openedConnection.toString());

        JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onBluetoothConnected);
        // The script event is fired for every connected device; only a serial dongle also triggers
        // an update.
        service.fireBtEvent(openedConnection, eventBean);

        if (openedConnection instanceof BluetoothConnectionSerialDongle) {
            update(UpdateReason.RS232EH_CONNECTED);
        }
    }

    @Override
    public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase brokenConnection) {
    }

    @Override
    public void onBluetoothDeviceDisconnected(BluetoothConnectionBase removedConnection) {
        log.info("BLE5 onBluetoothDeviceDisconnected() " + removedConnection.toString());

        JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), JsEventType.onBluetoothDisconnected);
        service.fireBtEvent(removedConnection, eventBean);

        // Each disconnect fires the script event; serial dongle and box disconnects then update
        // with their own reason.
        if (removedConnection instanceof BluetoothConnectionSerialDongle) {
            update(UpdateReason.RS232EH_DISCONNECTED);
        } else if (removedConnection instanceof BluetoothConnectionWbox) {
            update(UpdateReason.WBOX_DISCONNECTED);
        }
    }

    @Override
    public void onFennetro(BleFennetroInfo info) {

    }
}
