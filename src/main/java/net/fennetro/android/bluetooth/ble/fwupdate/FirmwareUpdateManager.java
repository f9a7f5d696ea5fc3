/*
 * Decides when a connected BLE device gets a firmware check, and tracks the checks that are
 * running. onBluetoothDeviceConnected asks shouldPerformFirmwareCheck, which skips relays, devices
 * without a MAC, devices already being checked and devices checked in the last 24 hours.
 * performFirmwareCheck then marks the MAC in firmwareQueryActive and gets the firmware version
 * from the advertised info or from a DeviceFirmwareQuery. onFirmwareResultReceived runs a
 * FirmwareUpdateChecker on a new thread. It later calls onFwCheckSuccessful or onFwCheckFailed,
 * which store the check time per MAC unless a retry is wanted, and clear the entry and the
 * listener.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.bluetooth.BluetoothDeviceType;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.I_BluetoothListener;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.IsoDateParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdateManager implements I_BluetoothListener, I_FirmwareQueryListener {
    private final Logger log = LoggerFactory.getLogger("FirmwareUpdateManager");
    /**
     * Copied into each checker, and also gates this class's own toasts.
     */
    private boolean interactive;

    /**
     * Maps MAC to device firmware version for checks in progress. An entry holds "" until
     * onFirmwareResultReceived stores a never-updatable version, and the presence of a key is what
     * blocks a second check.
     */
    private Map<String, String> firmwareQueryActive = new HashMap<>();

    public FirmwareUpdateManager(BluetoothDeviceManager manager) {
        manager.addBluetoothListener(this);
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    private void showToast(String message) {
        log.info(message);
        if (interactive) {
            FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
            if (fennetroActivity != null) {
                fennetroActivity.runOnUiThread(() -> {
                    Toast.makeText(FennetroApplication.instance().getFennetroActivity(), message, Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * Synchronized together with the result methods, so starting a check and clearing its entry do
     * not interleave on this instance.
     */
    synchronized public void performFirmwareCheck(BluetoothConnectionBase conn) {
        BluetoothDeviceFennetro btDevice = conn.getBtDevice();
        if (btDevice == null || btDevice.getDeviceType() == BluetoothDeviceType.RELAY) {
            return;
        }
        String name = conn.getBtDevice().getName();
        String mac = conn.getBtDevice().getBleAddress().getMac();
        // Example of a duplicate call in interactive mode: an entry of "" is removed and the user
        // is told the version is unknown, so the next call can start over. An entry of "3.5"
        // stays, and the user is told no update is possible. Outside interactive mode the call
        // just returns.
        if (firmwareQueryActive.containsKey(mac)) {
            String oldversion = firmwareQueryActive.get(mac);
            log.warn("OTA BLE check for " + name + " fw=" + oldversion + " restart ignored, query is active already");
            if (interactive) {
                if (oldversion == null || oldversion.length() == 0) {
                    firmwareQueryActive.remove(mac);
                    showToast(FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_oldvernotknown, name));
                } else if (FirmwareUpdateChecker.isNeverUpdatable(oldversion)) {
                    showToast(FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_notpossible, name, oldversion));
                }
            }
            return; // don't check twice at the same time
        }
        firmwareQueryActive.put(mac, "");
        // The listener added here is removed on each ending of the check: storeFwCheckDone,
        // onFwCheckFailed and onFirmwareResultFailed.
        conn.getDataExchanger().addListener(dummyListener);
        BleFennetroInfo fennetroInfo = conn.getBleFennetroInfo();
        // An advertised version skips the device query, and the null query argument marks that
        // path.
        if (fennetroInfo != null && fennetroInfo.hasFirmwareVersion()) {
            log.info("OTA BLE check for " + name + " " + fennetroInfo.toString() + " ...");
            onFirmwareResultReceived(conn, null, fennetroInfo.getFirmwareVersion());
        } else {
            log.info("OTA BLE check for " + name + ", query for current device fw version ...");
            // The query object is not kept here; it receives this manager.
            new DeviceFirmwareQuery(conn, this);
        }
    }

    /**
     * Returns false for a null device, a relay, a missing MAC or a MAC already in
     * firmwareQueryActive. It returns true when no check time was stored for the MAC.
     */
    public boolean shouldPerformFirmwareCheck(BluetoothDeviceFennetro btDevice) {
        if (btDevice != null && btDevice.getDeviceType() != BluetoothDeviceType.RELAY) {
            BleAddress bleAddress = btDevice.getBleAddress();
            if (bleAddress != null && bleAddress.hasMac()) {
                if (firmwareQueryActive.containsKey(bleAddress.getMac()))
                    return false;
                String lastCheckDoneStr = KeyValueSettingsStore.instance().getString(
                        "config_royalfix_last_fwcheck_" + bleAddress.getMac(),
                        null
                );
                if (lastCheckDoneStr == null || lastCheckDoneStr.length() <= 0) {
                    return true;
                } else {
                    Date lastCheckDone = IsoDateParser.getDate(lastCheckDoneStr);
                    Date atLeastPerformedOn = lastCheckDone;
                    // The result is in hours. A check 5 hours ago gives 5, which
                    // is skipped. A check 30 hours ago gives 30, which runs. A stored time in the
                    // future gives a negative value, which also runs.
                    long distDiff = System.currentTimeMillis() - atLeastPerformedOn.getTime();
                    // Integer division truncates, so 23 h 59 min gives 23 and is skipped, while
                    // exactly 24 h gives 24 and runs.
                    long hoursBetween = distDiff / 1000 / 60 / 60; // distance in hours
                    if ((hoursBetween >= 0) && (hoursBetween < 24)) {
                        // less than one day (24h) since the previous check, don't check again
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBluetoothDeviceConnected(BluetoothConnectionBase conn) {
        // Every connection event triggers this, but the check itself runs only when
        // shouldPerformFirmwareCheck allows it.
        if (!shouldPerformFirmwareCheck(conn.getBtDevice())) {
            log.info("OTA BLE check for " + (conn.getBtDevice() != null && conn.getBtDevice().getBleAddress() != null ? conn.getBtDevice().getBleAddress().toStringBrackets() : "unknown device") + " was checked during last 24h, nothing to do");
        } else {
            performFirmwareCheck(conn);
        }
    }

    @Override
    public void onBluetoothDeviceDisconnected(BluetoothConnectionBase conn) {
    }

    @Override
    public void onBluetoothDeviceConnecting(BluetoothConnectionBase conn) {
    }

    @Override
    public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase conn) {
    }

    @Override
    public void onFennetro(BleFennetroInfo fennetroInfo) {
    }

    @Override
    public void onScanResult(BluetoothDeviceFennetro conn, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
    }

    public void onFirmwareUpdateProcessFinished() {
    }

    /**
     * The checker calls this on success, and also when the user declines. The stored time
     * suppresses checks for 24 hours.
     */
    synchronized public void onFwCheckSuccessful(BluetoothConnectionBase conn) {
        // save for latest checked device that a firmware chk was already done
        storeFwCheckDone(conn);
    }

    /**
     * The key is the fixed prefix plus the MAC, the same key shouldPerformFirmwareCheck reads. The
     * value is the current UTC timestamp and is committed at once, which also ends the running
     * state for the MAC.
     */
    private void storeFwCheckDone(BluetoothConnectionBase conn) {
        String name = conn.getBtDevice().getName();
        String mac = conn.getBtDevice().getBleAddress().getMac();
        log.info("OTA BLE " + name + " check firmware status with server done");
        KeyValueSettingsStore.instance().putString(KeyValueSettingsStore.Scope.APP,
                "config_royalfix_last_fwcheck_" + mac,
                IsoDateParser.getCurrentUTCTimestamp()
        );
        KeyValueSettingsStore.instance().commitSettings();
        firmwareQueryActive.remove(mac);
        conn.getDataExchanger().removeListener(dummyListener);
    }

    synchronized public void onFwCheckFailed(BluetoothConnectionBase conn, boolean retryLater) {
        // unless a retry is wanted, save that a firmware chk was already done
        String name = conn.getBtDevice().getName();
        String mac = conn.getBtDevice().getBleAddress().getMac();
        // With retryLater true no time is stored, so the next connection checks again. When it is
        // false, storeFwCheckDone has already removed the entry, and the removals below have no
        // further effect.
        if (!retryLater) {
            storeFwCheckDone(conn);
        }
        firmwareQueryActive.remove(mac);
        conn.getDataExchanger().removeListener(dummyListener);
    }

    @Override
    public void onFirmwareResultReceived(final BluetoothConnectionBase conn, DeviceFirmwareQuery query, final String oldVersion) {
        String name = conn.getBtDevice().getName();
        String mac = conn.getBtDevice().getBleAddress().getMac();

        // Only a never-updatable version is recorded, so a duplicate performFirmwareCheck can
        // report why no update is possible. The containsKey guard avoids adding back an entry that
        // was already cleared.
        if (FirmwareUpdateChecker.isNeverUpdatable(oldVersion) && firmwareQueryActive.containsKey(mac)) {
            firmwareQueryActive.put(mac, oldVersion);
        }
        // The checker connects to the server in its constructor, so construction and the first
        // query run on a fresh thread rather than the caller's thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                FirmwareUpdateChecker checker = new FirmwareUpdateChecker(FirmwareUpdateManager.this, conn, oldVersion);
                checker.setIsInteractive(interactive);
                checker.checkFirmwareUpdate();
            }
        };
        thread.start();
    }

    @Override
    public void onFirmwareResultFailed(BluetoothConnectionBase conn, DeviceFirmwareQuery query) {
        // Clears the running state without storing a time, so the next connection retries.
        String mac = conn.getBtDevice().getBleAddress().getMac();
        firmwareQueryActive.remove(mac);
        conn.getDataExchanger().removeListener(dummyListener);
    }

    // ----------------------------------------------------------- //

    private static I_SerialDataListener dummyListener = new I_SerialDataListener() {
        // One static listener is shared by all connections, and each of its callbacks is empty.
        @Override
        public void onConnect() {
        }

        @Override
        public void onConnectFailed() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onConnectLowLevel() {
        }

        @Override
        public ProtocolType onData(byte[] bytes, int i, I_SerialAddress i_serialAddress) {
            return null; // we don't handle this data, we are just called for information ...
        }
    };
}
