/*
 * Runs one over-the-air firmware check, and an optional update, for a connected BLE device. The
 * constructor connects a server client and arms a 20-second timeout. checkFirmwareUpdate asks for
 * the device type's metadata, and onMetaReceived turns its desired version into a firmware-info
 * query. onFwDetailReceived compares the server version with the device's version and, when they
 * differ, asks the user, downloads the firmware blob and flashes it over DFU. Results reach the
 * owning FirmwareUpdateManager through finishPublishSuccess, finishPublishFail or direct calls,
 * and shutDown and cancelTimeout may be repeated because both null their field.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import io.runtime.mcumgr.dfu.FirmwareUpgradeCallback;
import io.runtime.mcumgr.dfu.FirmwareUpgradeController;
import io.runtime.mcumgr.dfu.FirmwareUpgradeManager;
import io.runtime.mcumgr.exception.McuMgrException;

import java.util.Timer;
import java.util.TimerTask;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdateChecker {
    protected final static Logger log = LoggerFactory.getLogger("FirmwareUpdateChecker");

    private FirmwareUpdateManager fwUpdateManager;
    private BluetoothConnectionBase connection;
    private FirmwareDownloadInfoBase firmwareDownloadInfo;
    /**
     * Version the device reported. It may be null or empty, and isNeverUpdatable treats both as
     * updatable.
     */
    private String oldVersion;
    /**
     * Gates only the toasts; askUserForUpdate shows its dialog whatever this is set to.
     */
    private boolean isInteractive;

    /**
     * Created in connect and nulled by shutDown, so a null here means no query can be sent.
     */
    private FennetroClientFwCheck fennetroClient;
    /**
     * Server replies kept for later steps; performUpdate reads the firmware blob info again from
     * gpsDataFirmware.
     */
    private GpsData gpsDataMeta, gpsDataFirmware;
    private Timer timeoutTimer;

    /**
     * Constructing the checker already opens the server connection and starts the timeout, unless
     * the old version is never updatable; then only a toast is shown and fennetroClient stays
     * null.
     */
    public FirmwareUpdateChecker(FirmwareUpdateManager fwUpdateManager, BluetoothConnectionBase connection, String oldVersion) {
        this.fwUpdateManager = fwUpdateManager;
        this.connection = connection;
        this.oldVersion = oldVersion;
        String name = connection.getBtDevice().getName();
        // Chosen from the device name, this supplies the input ids used to read values out of both
        // server replies.
        this.firmwareDownloadInfo = FirmwareDownloadInfoBase.create(name);
        if (!isNeverUpdatable(oldVersion)) {
            connect();
        } else {
            log.warn("OTA BLE for " + name + " with oldVersion '" + oldVersion + "' is not supported ...");
            showToast(FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_notpossible, name, oldVersion));
        }
    }

    public String getName() {
        return connection.getBtDevice().getName();
    }

    /**
     * Only a version that parses as a float no greater than 3.99 counts. For example, "3.5" gives
     * true and "4.0" gives false, while null, empty or unparsable text such as "4.1.2" gives false
     * because the exception is swallowed.
     */
    public static boolean isNeverUpdatable(String oldVersion) {
        if (oldVersion == null || oldVersion.length() == 0)
            return false;
        try {
            float version = Float.parseFloat(oldVersion);
            if (version <= 3.99)
                return true;
        } catch (Throwable t) {
        }
        return false;
    }

    public void setIsInteractive(boolean value) {
        isInteractive = value;
    }

    /**
     * Only starts the metadata query; the remaining steps run in onMetaReceived and
     * onFwDetailReceived.
     */
    public void checkFirmwareUpdate() {
        queryMetaData();
    }

    public void queryMetaData() {
        // Null when the constructor skipped connect or after shutDown, so a call then has no
        // effect.
        if (fennetroClient == null) {
            return;
        }
        String name = connection.getBtDevice().getName();
        // A never-updatable version ends the check as a failure without retry, via
        // onNoFwDetailAvailable.
        if (isNeverUpdatable(oldVersion)) {
            log.warn("OTA BLE for " + name + " with oldVersion '" + oldVersion + "' is not supported ...");
            onNoFwDetailAvailable();
        } else {
            String type;
            // The device type is the name text before the first slash, so "XY/2" gives "XY"; a
            // name without a slash is used whole.
            String[] parts = name.split("/");
            String typeVersion = parts[0];
            type = typeVersion;
            log.info("OTA BLE check for " + name + " ...");
            fennetroClient.queryDeviceMeta(type);
        }
    }

    /**
     * A failed connect ends the check with retryLater true, so the manager stores no check time
     * and tries again on a later connection.
     */
    private void connect() {
        fennetroClient = new FennetroClientFwCheck(this, firmwareDownloadInfo);

        boolean result = fennetroClient.connect();
        if (result) {
            spanTimeout();
        } else {
            log.warn("OTA BLE " + firmwareDownloadInfo + ": no connection to server");
            finishPublishFail(true);
        }
    }

    /**
     * The task runs on the Timer's own thread after 20000 ms, so it posts to the main looper and
     * fails the check there with retryLater true. Every normal ending cancels it first through
     * cancelTimeout or shutDown.
     */
    private void spanTimeout() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    log.warn("OTA BLE " + firmwareDownloadInfo + ": timed out whiel trying to fetch firmware data");
                    finishPublishFail(true);
                });
            }
        }, 20000);
    }

    /**
     * Repeated calls do nothing further, because the field is nulled.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;
    }

    /**
     * Nulling the client makes repeated calls do nothing, and makes queryMetaData a no-op from
     * then on.
     */
    public void shutDown() {
        if (fennetroClient != null) {
            fennetroClient.shutdown2(true);
            fennetroClient = null;
        }
        cancelTimeout();
    }

    /**
     * A missing desired version means no firmware is configured for this device type. That ends as
     * a failure without retry, so the manager waits a day before the next check.
     */
    public void onMetaReceived(GpsData gpsData) {
        this.gpsDataMeta = gpsData;
        String desiredFirmwareVersion = gpsData.getInfo(
                firmwareDownloadInfo.getInputIdDesiredFwVersion(), (String) null);

        if (desiredFirmwareVersion == null) {
            log.warn("OTA BLE: no firmware configured to be installed for " + connection.getBtDevice().getNameAndAddress());
            finishPublishFail(false);
            return;
        }
        fennetroClient.queryFirmwareInfo(desiredFirmwareVersion);
    }

    /**
     * Shuts down first, then reports a failure without retry, which makes the manager store the
     * check time.
     */
    public void onNoFwDetailAvailable() {
        shutDown();
        String name = connection.getBtDevice().getName();
        log.warn("OTA BLE " + name + " no info");
        finishPublishFail(false);
    }

    /**
     * The client and the timeout are closed before any branch, so no timeout can end the check
     * after this point. A missing version reads as "", which isNeverUpdatable rejects, so it
     * reaches the no-update branch.
     */
    public void onFwDetailReceived(GpsData gpsData) {
        shutDown();
        String name = connection.getBtDevice().getName();
        this.gpsDataFirmware = gpsData;
        String newVersion = gpsData.getInfo(firmwareDownloadInfo.getInputIdFirmwareVersion(), "");
        // Example: a server version of "3.2" ends here as a failure without retry.
        if (isNeverUpdatable(newVersion)) {
            log.warn("OTA BLE " + name + " firmware " + newVersion + " to be installed is not OTA upgradable as new version < 4 -- ignoring");
            showToast(FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_notpossible, name, oldVersion));
            onNoFwDetailAvailable();
        } else if (newVersion.length() == 0 || newVersion.equals(oldVersion)) {
            String msg = FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_no_update, newVersion, name);
            log.info("OTA BLE " + name + " firmware " + newVersion + " is current");
            showToast(msg);
            finishPublishSuccess();
        } else {
            log.info("OTA BLE " + name + " firmware " + newVersion + " is current");
            // The blob info is read here only to choose a branch; performUpdate reads it again if
            // the user accepts.
            BlobInfo blobInfo = gpsData.getBlobInfo(firmwareDownloadInfo.getInputIdFirmwareBlob());
            if (blobInfo == null) {
                String msg = FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_no_update, newVersion, name);
                log.error("OTA BLE " + name + " no firmware blob given from server for version " + newVersion);
                showToast(msg);
                finishPublishSuccess();
            } else {
                askUserForUpdate(newVersion);
            }
        }
    }

    /**
     * The message is always logged, but it is toasted only in interactive mode while an activity
     * is available.
     */
    private void showToast(String message) {
        log.info(message);
        if (isInteractive) {
            FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
            if (fennetroActivity != null) {
                fennetroActivity.runOnUiThread(() -> {
                    Toast.makeText(FennetroApplication.instance().getFennetroActivity(), message, Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    private void askUserForUpdate(String newVersion) {
        // this must be rendered in userinterface thread
        Handler handler = new Handler(Looper.getMainLooper());
        // The dialog needs the current activity; without one the posted task ends here.
        handler.post(() -> {
            FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
            if (fennetroActivity == null) {
                return;
            }
            Resources resources = fennetroActivity.getResources();
            String message = resources.getString(R.string.bt_firmware_update_dlg_text,
                    connection.getBtDevice().getName(),
                    oldVersion, newVersion);
            new AlertDialog.Builder(fennetroActivity)
                    .setTitle(R.string.bt_firmware_update_dlg_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.bt_firmware_update_dlg_install_btn,
                            (dialog, which) -> {
                                // Accepting starts the download and then the flash; install's
                                // listener reports the outcome to the manager.
                                performUpdate();
                            })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        // Declining counts as a successful check, so the time is stored and the
                        // user is not asked again within 24 hours.
                        shutDown();
                        fwUpdateManager.onFwCheckSuccessful(connection);
                    }).show();
        });
    }

    /**
     * Shows a cancelable spinner while the blob loads from cache or server, then closes it and
     * hands the file to receiver. With no current activity nothing is loaded.
     */
    private void download(BlobInfo blobInfo, I_BlobReceiver receiver) {
        log.info("OTA BLE download firmware " + blobInfo.toString());

        FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
        if (fennetroActivity == null)
            return;
        ProgressDialog progressDialog = new ProgressDialog(fennetroActivity);
        progressDialog.setTitle(R.string.autoupdate_downloading);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();

        BlobCacheManagerFwUpdate blobCacheManager = new BlobCacheManagerFwUpdate();
        blobCacheManager.loadBlobFromCacheOrServer(blobInfo, (BlobCacheManagerBase.IAsyncIONeededListener) null,
                fileDetails -> {
                    progressDialog.cancel();
                    receiver.onBlobFromCacheOrServer(fileDetails);
                }, true, true);
    }

    private void install(FileDetails fileDetails) {
        DfuFirmwareUpdater dfuFirmwareUpdater = new DfuFirmwareUpdater(
                FennetroApplication.instance().getFennetroActivity(),
                connection.getBtDevice().getBluetoothDevice());
        log.info("OTA BLE install firmware " + fileDetails.toString());
        dfuFirmwareUpdater.flash(fileDetails, true);

        dfuFirmwareUpdater.setListener(new FirmwareUpgradeCallback() {
            @Override
            public void onUpgradeCompleted() {
                // A completed flash counts as a successful check, so the manager stores the time.
                fwUpdateManager.onFwCheckSuccessful(connection);
            }

            @Override
            public void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException e) {
                log.warn("OTA BLE " + connection.getBtDevice().getName() + " state=" + state + ": " + e);
                // A failed flash is reported with retryLater true, so the next connection checks
                // again.
                finishPublishFail(true);
            }

            @Override
            public void onUpgradeCanceled(FirmwareUpgradeManager.State state) {
                log.warn("OTA BLE " + connection.getBtDevice().getName() + " state=" + state);
                // A cancelled flash is reported without retry, which stores the check time.
                finishPublishFail(false);
            }

            @Override
            public void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState) {
            }

            @Override
            public void onUpgradeStarted(FirmwareUpgradeController controller) {

            }

            @Override
            public void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp) {

            }

        });
    }

    /**
     * If the stored firmware reply has no blob, the checker just shuts down; otherwise install
     * receives the downloaded file.
     */
    private void performUpdate() {
        BlobInfo blobInfo = gpsDataFirmware.getBlobInfo(firmwareDownloadInfo.getInputIdFirmwareBlob());
        if (blobInfo == null) {
            log.error("BlobInfo is null for firmware GpsData " + firmwareDownloadInfo.toString());
            shutDown();
        } else {
            download(blobInfo, this::install);
        }
    }

    /**
     * Does not close the client, because every caller in onFwDetailReceived has already called
     * shutDown.
     */
    private void finishPublishSuccess() {
        cancelTimeout();
        fwUpdateManager.onFwCheckSuccessful(connection);
    }

    /**
     * With retryLater true the manager stores no check time, so the next connection checks again;
     * false stores it the same way a success does.
     */
    private void finishPublishFail(boolean retryLater) {
        cancelTimeout();
        fwUpdateManager.onFwCheckFailed(connection, retryLater);
        shutDown();
    }
}
