/*
 * Flashes a firmware image to a BLE device with mcumgr's FirmwareUpgradeManager in two passes:
 * first TEST_ONLY, then, once that completes, CONFIRM_ONLY with the same image. A failed confirm
 * pass is retried up to CONFIRM_TRIES times. While flashing, the device address is blacklisted in
 * the app's BluetoothDeviceManager, and each path that ends the flashing unblacklists it. An
 * optional ProgressDialog shows state names and upload progress. Every callback is forwarded to
 * the listener from setListener, which is read when each event fires.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.util.MutableBoolean;
import android.util.MutableInt;

import io.runtime.mcumgr.McuMgrTransport;
import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.client.filecache.FileDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfuFirmwareUpdater {
    /**
     * The initial confirm run plus up to 10 retries allows at most 11 confirm starts.
     */
    private static final int CONFIRM_TRIES = 10;
    private static final Logger log = LoggerFactory.getLogger("DfuFirmwareUpdater");

    private McuMgrTransport transport;
    private BluetoothDevice device;
    private FennetroActivity context;
    private FirmwareUpgradeCallback listener;

    public DfuFirmwareUpdater(FennetroActivity context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        // The transport is created once per updater and used by each FirmwareUpgradeManager that
        // flash builds.
        transport = new McuMgrBleTransport(context, device);
    }

    public void setListener(FirmwareUpgradeCallback listener) {
        this.listener = listener;
    }

    public void flash(FileDetails firmwareFile, boolean dialog) {
        ProgressDialog progress;
        if (dialog) {
            progress = new ProgressDialog(FennetroApplication.instance().getFennetroActivity());
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);
            progress.setTitle(R.string.bt_firmware_update_dlg_installing);
            progress.setCancelable(false);
        } else {
            progress = null;
        }
        // The device address is the blacklist key, and every ending path below removes this same
        // key.
        final String blacklistKey = device.getAddress();
        BluetoothDeviceManager dm = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        dm.blacklistDevice(blacklistKey);
        // Mutable holders are used because the anonymous callback cannot reassign captured locals.
        // isTestOnly stays true until the test pass completes.
        MutableBoolean isTestOnly = new MutableBoolean(true);
        MutableInt tryConfirmCount = new MutableInt(0);
        FirmwareUpgradeManager mgr = new FirmwareUpgradeManager(transport);
        mgr.setFirmwareUpgradeCallback(new FirmwareUpgradeCallback() {
            @Override
            public void onUpgradeStarted(FirmwareUpgradeController controller) {
                log.info("ONSTARTED");
                if (progress != null) {
                    progress.show();
                }
                if (listener != null) {
                    listener.onUpgradeStarted(controller);
                }
            }

            @Override
            public void onStateChanged(FirmwareUpgradeManager.State prevState,
                                       FirmwareUpgradeManager.State newState) {
                log.info("ON STATE CHANGED prev=" + prevState.name() + ", newState=" + newState.name());
                if (progress != null) {
                    // Replaces the "installing" title with the raw state name.
                    progress.setTitle(newState.name());
                }
                if (listener != null) {
                    listener.onStateChanged(prevState, newState);
                }
            }

            @Override
            public void onUpgradeCompleted() {
                // after successfully test upgrade, run the confirmation upgrade
                if (isTestOnly.value) {
                    isTestOnly.value = false; // do not run test again, only permanent confirmation
                    // The same manager instance is restarted, so the mode must change before
                    // start.
                    mgr.setMode(FirmwareUpgradeManager.Mode.CONFIRM_ONLY);
                    try {
                        mgr.start(firmwareFile.getContent());
                        // Returning keeps the device blacklisted and the dialog open until the
                        // confirm pass ends. If start throws instead, control falls through and
                        // completion is reported after the test pass alone.
                        return;
                    } catch (Throwable e) {
                        dm.unblacklistDevice(blacklistKey);
                        e.printStackTrace();
                    }
                }
                log.info("UPGRADE COMPLETED");
                dm.unblacklistDevice(blacklistKey);
                if (progress != null) {
                    progress.cancel();
                }
                if (listener != null) {
                    listener.onUpgradeCompleted();
                }
            }

            @Override
            public void onUpgradeFailed(FirmwareUpgradeManager.State state,
                                        McuMgrException error) {
                // retry the confirmation up to CONFIRM_TRIES times
                if (!isTestOnly.value && (tryConfirmCount.value < CONFIRM_TRIES)) {
                    tryConfirmCount.value++;
                    if (progress != null) {
                        // During retries the progress bar shows the attempt count instead of KiB.
                        progress.setMax(CONFIRM_TRIES);
                        progress.setProgress(tryConfirmCount.value);
                    }
                    // retry confirm
                    try {
                        mgr.start(firmwareFile.getContent());
                        // and do not unblacklist the device!
                        return;
                    } catch (Throwable e) {
                        dm.unblacklistDevice(blacklistKey);
                        e.printStackTrace();
                    }
                }
                // finally, failed, unblacklist put message
                log.info("FAILED state=" + state.name() + ", error=" + error.getMessage());
                // Any throw from cancelling, showing the dialog or the listener is caught and
                // printed, so the callback returns normally.
                try {
                    dm.unblacklistDevice(blacklistKey);
                    if (progress != null) {
                        progress.cancel();
                    }
                    showDialog(R.string.bt_firmware_update_failed, error.getLocalizedMessage());
                    if (listener != null) {
                        listener.onUpgradeFailed(state, error);
                    }
                } catch (Throwable dialogException) {
                    dialogException.printStackTrace();
                }
            }

            @Override
            public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
                log.info("CANCELED state=" + state.name());
                dm.unblacklistDevice(blacklistKey);
                if (progress != null) {
                    progress.cancel();
                }
                if (listener != null) {
                    listener.onUpgradeCanceled(state);
                }
            }

            @Override
            public void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp) {
                // progress shown in KiB
                if (progress != null) {
                    // Integer division: a 300000-byte image gives max 292 and 150000 bytes sent
                    // gives 146. Images under 1024 bytes give max 0.
                    progress.setMax(imageSize /1024);
                    progress.setProgress(bytesSent /1024);
                }
                if (listener != null) {
                    listener.onUploadProgressChanged(bytesSent, imageSize, timestamp);
                }
            }
        });
        try {
            mgr.setEstimatedSwapTime(1000);
            // Callbacks run on the UI thread, which the dialog updates inside them need.
            mgr.setCallbackOnUiThread(true);
            mgr.setMode(FirmwareUpgradeManager.Mode.TEST_ONLY);
            // If reading the content or starting throws, the device is unblacklisted and no dialog
            // ever appears, since show happens only in onUpgradeStarted.
            mgr.start(firmwareFile.getContent());
        } catch (Throwable e) {
            dm.unblacklistDevice(blacklistKey);
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog on the application's current activity, not the context passed to the
     * constructor.
     */
    private void showDialog(int title, String message) {
        new AlertDialog.Builder(FennetroApplication.instance().getFennetroActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.lang_ok, null)
                .show();
    }

}
