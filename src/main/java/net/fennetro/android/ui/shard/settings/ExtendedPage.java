/*
 * Builds the extended settings page as a vertical list of quick-input rows inside a scroll view,
 * with a divider inflated after each row except the last. Each row is wired to one action:
 * rebuilding the geometry database, resending stored POIs from a chosen time range, requesting
 * storage access, forcing a firmware check on connected BLE devices, toggling a relay flag,
 * starting or stopping BLE recording, or clearing caches and then restarting the app. The resend
 * and cache-clear jobs run on plain background threads and report to a ProgressDialog through
 * runOnUiThread on the application's FennetroActivity. The relay checkbox is loaded from the
 * settings store in onVisible and written back only by saveFields, which both the back and close
 * actions call.
 */
package net.fennetro.android.ui.shard.settings;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.FennetroPermissionChecker;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BleDeviceConnectorBase;
import net.fennetro.android.bluetooth.BleRecorder;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.geometry.GeometryDb;
import net.fennetro.android.geometry.GeometryEntry;
import net.fennetro.android.geometry.KmlWriter;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.misc.ValueHolder;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.dialog.PoiConfigSelectDialog;
import net.fennetro.android.ui.quickinput.ButtonQIView;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.quickinput.TimeRangeQIView;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.ProcessPhoenix;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings page creating various menu options.
 */
public class ExtendedPage implements ISettingsPage {

    /**
     * Value used for the relay flag when the ACCOUNT-scope key "bleWboxRs232EhRelay" has never
     * been stored; onVisible passes it as the fallback.
     */
    public static final boolean BOOLEAN_BLE_WBOX_RS232EH_RELAY_DEFAULT = false;

    private final Logger log = LoggerFactory.getLogger("ExtendedPage");
    private final SettingsShard settingsShard;
    private final ScrollView extendedPageScrollView;
    private final ButtonQIView rebuildGeometryDb;
    private final TimeRangeQIView resendOldPois;
    private final ButtonQIView requestStorageAccess;
	private final ButtonQIView firmwareUpdateBtn;
    /**
     * The only row whose state is persisted by this page: onVisible fills it from the settings
     * store and saveFields writes it back.
     */
    private CheckBoxQIView bleWBoxRelayQi;
    private final ButtonQIView bleLogButton;
    private ButtonQIView clearCacheQi;

    /**
     * Rows are created and added in display order, so the order of these blocks is the order on
     * screen. Every label and view is built from settingsShard.getContext(), so the shard's
     * context must be available when this runs.
     */
    public ExtendedPage(SettingsShard settingsShard) {
        this.settingsShard = settingsShard;
        final LinearLayout extendedPageLinearLayout = new LinearLayout(settingsShard.getContext());
        extendedPageLinearLayout.setOrientation(LinearLayout.VERTICAL);
        extendedPageScrollView = new ScrollView(settingsShard.getContext());
        extendedPageScrollView.addView(extendedPageLinearLayout);

        rebuildGeometryDb = new ButtonQIView(settingsShard.getContext());
        rebuildGeometryDb.setTitle(settingsShard.getContext().getString(R.string.settings_extended_rebuild_geometrydb));
        rebuildGeometryDb.setButtonLabel(settingsShard.getContext().getString(R.string.settings_extended_rebuild_geometrydb_start));
        rebuildGeometryDb.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // The click handler returns at once; the rebuild and its progress feedback are
                 // left to GeometryDb.
                 GeometryDb.rebuildDbAsyncWithUiFeedback(true, R.string.settings_extended_rebuild_geometrydb_rebuilding);
             }
         });
        extendedPageLinearLayout.addView(rebuildGeometryDb);
        settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);

        // Resend old POIS:
        resendOldPois = new TimeRangeQIView(settingsShard.getContext());
        resendOldPois.setTitle(settingsShard.getContext().getString(R.string.settings_extended_resend_pois));
        resendOldPois.setDescription(settingsShard.getContext().getString(R.string.settings_extended_resend_pois_subtitle));
        // The POI config picker opens only after a time range has been chosen. The configs picked
        // there are passed to resendPois, which reads the start and end times from this view when
        // it is called.
        resendOldPois.setOnDateChosenListener(view -> {
            final PoiConfigSelectDialog poiConfigSelectDialog = new PoiConfigSelectDialog(settingsShard.getContext());
            poiConfigSelectDialog.show();
            poiConfigSelectDialog.setIsMultiSelect(true);
            poiConfigSelectDialog.setOnPoiConfigsSelectedListener(this::resendPois);
        });
        extendedPageLinearLayout.addView(resendOldPois);
        settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);
        // Resend old POIS end.

	    // Storage Permission
	    requestStorageAccess = new ButtonQIView(settingsShard.getContext());
	    requestStorageAccess.setTitle(R.string.lang_message_storage_permission_title);
	    requestStorageAccess.setDescription(R.string.lang_message_storage_permission);
	    requestStorageAccess.setButtonLabel(R.string.lang_message_storage_permission_btn);
	    requestStorageAccess.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    FennetroPermissionChecker.getInstance().checkRequestFileAdmin(FennetroApplication.instance().getFennetroActivity(), false);
		    }
	    });
	    extendedPageLinearLayout.addView(requestStorageAccess);
	    settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);

        //Firmware Update Button
	    firmwareUpdateBtn = new ButtonQIView(settingsShard.getContext());
	    firmwareUpdateBtn.setTitle(R.string.settings_extended_firmware_update_title);
	    firmwareUpdateBtn.setDescription(R.string.settings_extended_firmware_update);
	    firmwareUpdateBtn.setButtonLabel(R.string.settings_extended_firmware_update_title);
	    firmwareUpdateBtn.setOnClickListener(view -> {
            //remove last checked flag to force re-check!
            KeyValueSettingsStore.instance().removeSettingByPrefix(KeyValueSettingsStore.Scope.APP, "config_royalfix_last_fwcheck_");
            // The prefix removal is committed before any device is handed to the firmware update
            // manager below, so the stored last-check entries are already gone when the check
            // runs.
            KeyValueSettingsStore.instance().commitSettings();

            final BluetoothDeviceManager bluetoothDeviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
            // With no connected devices only a toast is shown; nothing else happens.
            if(bluetoothDeviceManager.getConnectedDevices().size() == 0) {
                log.warn("No OTA not possible, no BLE device connected");
                Toast.makeText(settingsShard.getContext(), R.string.settings_extended_firmware_update_none_connected, Toast.LENGTH_SHORT).show();
            }else{
                StringBuilder names = new StringBuilder();
                for(BluetoothConnectionBase connection : bluetoothDeviceManager.getConnectedDevices()){
                    BleFennetroInfo interestingInformationFromDevice = connection.getBleFennetroInfo();
                    // Connections without BleFennetroInfo are left out of the toast text. They
                    // still receive the update call in the loop below.
                    if(interestingInformationFromDevice == null){
                        continue;
                    }

                    if(names.length() > 0) names.append(",");
                    // The name reported in BleFennetroInfo is preferred, and an empty one falls
                    // back to the Bluetooth device name. For example, two devices reporting "A"
                    // and "" (with device name "B") give the text "A,B".
                    names.append((interestingInformationFromDevice.getName().length() > 0 ? interestingInformationFromDevice.getName() : connection.getBtDevice().getName()));
                }

                // If no connection has BleFennetroInfo, names stays empty and the toast is still
                // shown.
                String feedbackMessage = FennetroApplication.instance().getString(R.string.settings_extended_firmware_update_searching, names);
                Toast.makeText(settingsShard.getContext(), feedbackMessage, Toast.LENGTH_SHORT).show();

                // Every connected device is handed to the update manager, including those left out
                // of the toast text. setInteractive(true) is repeated on each pass before the
                // connection is passed on.
                for(BluetoothConnectionBase connection : bluetoothDeviceManager.getConnectedDevices()){
                    bluetoothDeviceManager.getFirmwareUpdateManager().setInteractive(true);
                    bluetoothDeviceManager.getFirmwareUpdateManager().onBluetoothDeviceConnected(connection);
                }
            }
	    });

	    extendedPageLinearLayout.addView(firmwareUpdateBtn);
	    settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);

	    // BLE W-Box RS232eh Relay
        bleWBoxRelayQi = new CheckBoxQIView(settingsShard.getContext());
	    bleWBoxRelayQi.setTitle(settingsShard.getContext().getString(R.string.config_ble_wbox_rs232eh_relay));
	    bleWBoxRelayQi.setDescription(settingsShard.getContext().getString(R.string.config_ble_wbox_rs232eh_relay_long));
	    bleWBoxRelayQi.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The value is only stored when the page is saved
        });

	    extendedPageLinearLayout.addView(bleWBoxRelayQi);
	    settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);

	    // BLE logging
	    bleLogButton = new ButtonQIView(settingsShard.getContext());
	    bleLogButton.setTitle(R.string.settings_extended_ble_log);
	    bleLogButton.setDescription(R.string.settings_extended_ble_log_long);
	    // Sets the label at construction so it already reads "finish" if a recording was started
	    // elsewhere.
	    updateBleLogButtonText();
	    bleLogButton.setOnClickListener(view -> {
            // The recorder is fetched from a static accessor. When it is null, only an error is
            // logged and the label is left unchanged.
            final BleRecorder bleRecorder = BleDeviceConnectorBase.getBleRecorder();
            if (bleRecorder == null) {
                log.error("Failed to start BLE recording. Recorder is null!");
                return;
            }

            //IS RECORDING
            if (bleRecorder.isRecording()) {
                // Stopping returns the log file, which is uploaded inside this click handler. The
                // finally block returns the leased client even if the upload throws.
                final File logfile = bleRecorder.stopRecording();
                try {
                    FennetroApplication.instance().service(true).leaseFennetroClient().performRestFileUpload(logfile, null, null);
                } finally {
                    FennetroApplication.instance().service(true).returnFennetroClient();
                }
            //IDLE
            } else {
                bleRecorder.startRecording();
            }

            // The label is refreshed after either branch, so it shows "finish" while recording and
            // "start" once stopped.
            updateBleLogButtonText();
        });
	    extendedPageLinearLayout.addView(bleLogButton);
	    settingsShard.layoutInflater.inflate(R.layout.divider, extendedPageLinearLayout);

        // This row is added last and has no divider after it.
        clearCacheQi = new ButtonQIView(settingsShard.getContext());
        clearCacheQi.setTitle(R.string.settings_extended_clear_cache);
        clearCacheQi.setButtonLabel(R.string.settings_extended_clear_cache);
        clearCacheQi.setDescription(R.string.settings_extended_clear_cache_long);
        extendedPageLinearLayout.addView(clearCacheQi);
        clearCacheQi.setOnClickListener(view -> {
            // The dialog cannot be cancelled and is never dismissed, because the job ends by
            // restarting the process.
            final ProgressDialog dlg = new ProgressDialog(settingsShard.getContext());
            dlg.setCancelable(false);
            dlg.setTitle(R.string.settings_extended_clear_cache);
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dlg.show();

            new Thread(){
                @Override
                public void run() {
                    // Collects the app cache directory, every blob cache directory and every
                    // external cache directory. Only their contents are deleted; the directories
                    // themselves are kept.
                    ArrayList<File> toDelete = new ArrayList<File>();
                    toDelete.add(FennetroApplication.instance().getCacheDir());
                    toDelete.addAll(Arrays.asList(BlobCacheManagerAndroid.instance().getCacheDirs()));
                    toDelete.addAll(Arrays.asList(FennetroApplication.instance().getExternalCacheDirs()));

                    // The dialog is touched only on the UI thread; the maximum is the number of
                    // collected entries.
                    FennetroApplication.instance().getFennetroActivity().runOnUiThread(() -> dlg.setMax(toDelete.size()));

                    for(File file: toDelete){
                        // Unavailable storage shows up as null entries
                        if (file == null) {
                            continue;
                        }
                        // Shows the name of the directory being cleared before its contents are
                        // deleted.
                        FennetroApplication.instance().getFennetroActivity().runOnUiThread(() -> dlg.setMessage(file.getName()));
                        try{
                            // A 100 ms pause per directory; any interruption is ignored.
                            Thread.sleep(100);
                        } catch(Throwable t){
                        }
                        // listFiles returns null when the entry is not a directory or cannot be
                        // read. In that case nothing is deleted, but the progress is still
                        // advanced below.
                        File[] cacheSubFiles = file.listFiles();
                        if (cacheSubFiles != null) {
                            for(File cacheSubFile : cacheSubFiles) {
                                try { log.info("Deleting " + cacheSubFile.getAbsolutePath());
                                    // A failure on one child is printed and the loop goes on with
                                    // the next one.
                                    FileUtils.deleteRecursive(cacheSubFile); } catch (Throwable t) { t.printStackTrace(); }
                            }
                        }

                        FennetroApplication.instance().getFennetroActivity().runOnUiThread(() -> dlg.incrementProgressBy(1));
                    }

                    // After all directories are processed, the process is restarted from the UI
                    // thread through ProcessPhoenix.
                    FennetroApplication.instance().getFennetroActivity().runOnUiThread(() -> ProcessPhoenix.triggerRebirth(FennetroApplication.instance().getFennetroActivity()));
                }
            }.start();
        });
    }

    /**
     * Called from the picker with the selected configs. The time range is read on the calling
     * thread, then a background thread handles each config's stored POI tasks in turn. For each
     * task inside the range, every container in its hierarchy that has GPS data is stamped for
     * resending and has its blobs made available, and the whole hierarchy is then sent
     * synchronously.
     */
    private void resendPois(Set<PoiConfig> poiConfigList) {
        final FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();

        final ProgressDialog progress = new ProgressDialog(settingsShard.getContext());
        progress.setTitle(R.string.settings_extended_resend_pois_resending);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // This initial maximum is only a placeholder; each config resets progress to 0 and sets
        // the maximum to its number of task GUIDs.
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();

        // Both bounds are captured before the thread starts, so changing the range while it runs
        // has no effect.
        final long startTime = resendOldPois.getStartTime().toMillis(false);
        final long endTime = resendOldPois.getEndTime().toMillis(false);

        new Thread() {
            @Override
            public void run() {
                final DBGpsData dbGpsData = DBManager2.getInstance(null).getDBClient().getDbGpsData();

                // Clear vector overlay cache
                BlobCacheManagerAndroid.instance().getFileStorageManager("vectorOverlay").cleanAll();

                for (PoiConfig poiConfig : poiConfigList) {
                    ArrayList<String> guids = dbGpsData.getAllPoiTaskGuids(poiConfig.getPoiUniqueId());
                    activity.runOnUiThread(() -> {
                        progress.setTitle(poiConfig.getLabelMenue());
                        progress.setProgress(0);
                        progress.setMax(guids.size());
                    });
                    int i=0;
                    for (String guid : guids) {
                        EnmeaState enmeaState = dbGpsData.getPoiTaskByGUID(guid);
                        // Tasks with no state or no GPS data are skipped without advancing the
                        // progress bar.
                        if ((enmeaState == null) || (enmeaState.getGpsDataForReading() == null)) {
                            continue;
                        }

                        final long gpsTimestamp = enmeaState.getGpsDataForReading().getTimestampMillis();
                        // The index counts only tasks that have GPS data, including those later
                        // dropped by the time filter. For example, with 5 GUIDs of which one lacks
                        // GPS data, progress reaches at most 3 while the maximum is 5.
                        final int progressIndex = i++;
                        activity.runOnUiThread(() -> {
                            progress.setProgress(progressIndex);
                        });
                        // Both ends of the range are inclusive: a timestamp equal to startTime or
                        // endTime is resent.
                        if ((gpsTimestamp < startTime) || (gpsTimestamp > endTime)) {
                            continue;
                        }

                        ValueHolderContainer vhc = ValueHolderContainer.loadHierarchyFromDb(guid);
                        if (vhc == null) {
                            log.warn("No ValueHolderContainer for guid="+guid);
                            continue;
                        }

                        // Every container in the hierarchy that has GPS data gets a fresh
                        // force_resend_ts entry. Containers without GPS data are sent unchanged.
                        for (ValueHolderContainer vhcToSend : vhc.getValueHolderContainerArrCompleteHierarchy()) {
                            if (vhcToSend.getGpsData(false) != null) {
                                vhcToSend.getGpsData(false).getStd(true).putDirect("force_resend_ts", new GpsDataTrivialValue(GpsData.toTimestampUTCIsoStrT(null)));

                                // Make sure blobs are available for sending
                                for (ValueHolder value : vhcToSend.getValueHolderArr()) {
                                    if ((value.getPoiAttribConfig().isBlobtype()) &&
                                        (value.getValue() instanceof BlobInfo)) {
                                        BlobInfo blobInfo = (BlobInfo) value.getValue();
                                        if (ensureBlobInCache(vhcToSend.getGuid(), blobInfo)) {
                                            // The status is reset only when the blob is confirmed
                                            // in the cache. Otherwise the blob keeps its previous
                                            // status.
                                            blobInfo.setStatus(""); // Reset the blob status
                                            value.setValue(blobInfo);
                                        }
                                    }
                                }
                            }
                        }
                        // Sends from the root container, one task at a time on this thread, so the
                        // next task starts only after this call returns.
                        settingsShard.app.service(true).getPoiSender().sendPoiCompleteSync(vhc, false, true, false);
                    }
                }
                // Dismissed only after every selected config has been processed. An uncaught
                // exception earlier in the thread would leave the dialog showing.
                activity.runOnUiThread(progress::dismiss);
            }
        }.start();
    }

    /**
     * Try to ensure that the blob is in the cache. This may be non trivial, e.g. geometries that have to be rebuilt from the geometry DB
     * @return true if the blob is available in the cache
     */
    private boolean ensureBlobInCache(String poiTaskGuid, BlobInfo blobInfo) {
        // Returns true at once when the cache already holds the data. Otherwise only vectorOverlay
        // blobs that have a POI input id can be recovered: the task's geometries for that input
        // are written as a KMZ into memory and stored in the cache under the blob's guid. Any
        // other type, empty output or any throwable gives false.
        final String guid = blobInfo.getGuid();
        BlobCacheManagerAndroid blobCacheManager = BlobCacheManagerAndroid.instance();
        if (blobCacheManager.hasBlobDataAvailable(blobInfo)) {
            return true;
        }
        if (("vectorOverlay".equals(blobInfo.getType()) && blobInfo.hasPoiInputId())) {
            try {
                final ArrayList<GeometryEntry> geometryEntries = DBManager2.getInstance().getGeometryDb().getPoiGeometries(poiTaskGuid, blobInfo.getPoiInputId());
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
                KmlWriter.writeKmzDocument(geometryEntries, baos, false);
                // An empty KMZ is not cached and falls through to false.
                if (baos.size() > 0) {
                    return blobCacheManager.getFileStorageManager("vectorOverlay").writeFile(guid, baos.toByteArray()).isOk();
                }
            } catch (Throwable e) {
                log.error("Failed to recover geometry for POI " + poiTaskGuid + ": " + e.getMessage());
            }
        }
        return false;
    }

    // Start/stop
	private void updateBleLogButtonText() {
		// The null check must come first, because isRecording is called on the same static getter.
		if (BleDeviceConnectorBase.getBleRecorder() != null && BleDeviceConnectorBase.getBleRecorder().isRecording()) {
			bleLogButton.setButtonLabel(R.string.settings_extended_ble_log_button_finish);
		} else {
			bleLogButton.setButtonLabel(R.string.settings_extended_ble_log_button_start);
		}

	}

    @Override
    public View getView() {
        return extendedPageScrollView;
    }
    @Override
    public int getIcon() {
        return -1;
    }
    @Override
    public String getTitle() {
        return settingsShard.getContext().getString(R.string.settings_category_extended);
    }

    @Override
    public void onShardBackAction() {
        // Saves before moving back to the index page.
        saveFields();
        settingsShard.transitionRightToLeft(settingsShard.getIndexPage(), true);
    }
    @Override
    public boolean onShardCloseAction() {
        // Saves in the same way as the back action.
        saveFields();
        return true;
    }
    private void saveFields() {
        KeyValueSettingsStore keyValueSettingsStore = KeyValueSettingsStore.instance();
        // Uses the same ACCOUNT-scope key that onVisible reads.
        keyValueSettingsStore.putBoolean(KeyValueSettingsStore.Scope.ACCOUNT, "bleWboxRs232EhRelay", bleWBoxRelayQi.isChecked());
        keyValueSettingsStore.commitSettings();
    }
    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void onVisible() {
	    // Reloads the stored value each time the page is shown, so a change that was never saved
	    // is replaced by the stored one.
	    bleWBoxRelayQi.setChecked(KeyValueSettingsStore.instance().getBoolean(KeyValueSettingsStore.Scope.ACCOUNT, "bleWboxRs232EhRelay", BOOLEAN_BLE_WBOX_RS232EH_RELAY_DEFAULT));

        // The public Play Store variant hides the storage access button
        if (PreferenceKeys.IS_PUBLIC_PLAYSTORE_VARIANT) {
	    	// Nothing on this page makes the button visible again, so it stays hidden for this
	    	// page instance.
	    	requestStorageAccess.setVisibility(View.GONE);
	    }
    }

}
