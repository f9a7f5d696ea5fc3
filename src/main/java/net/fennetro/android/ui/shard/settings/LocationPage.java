/*
 * Builds the location and tracking settings screen as a vertical list of quick-input widgets
 * inside a scroll view, and moves values between those widgets and the stored settings. The
 * constructor only creates the widgets and wires their listeners. onVisible fills them from the
 * service's TrackingRate and from the shared preferences or the KeyValueSettingsStore, and
 * saveFields writes them back. The back action and the close action both call saveFields, so edits
 * are kept whichever way the page is left. Saving also hands the changed TrackingRate back to the
 * service and refreshes the location providers.
 */
package net.fennetro.android.ui.shard.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.FennetroPermissionChecker;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.quickinput.ButtonQIView;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.quickinput.EditTextQIView;
import net.fennetro.android.ui.quickinput.SelectBoxQIView;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.util.TrackingRate;
import net.fennetro.util.FennetroConstants;

final class LocationPage implements ISettingsPage {
    private final SettingsShard settingsShard;
    private final ScrollView accountPageScrollView;
    /**
     * The constructor creates each widget once, and onVisible and saveFields then reuse it, so
     * every widget field must be assigned before either of those is called.
     */
    private CheckBoxQIView trackingProviderNetworkQi;
    private EditTextQIView trackingTimeQi;
    private EditTextQIView trackingToleranceQi;
    private CheckBoxQIView keepGpsActiveQi;
    private EditTextQIView trackingTracknameQi;
    private SelectBoxQIView autoTrackQi;
    private SelectBoxQIView autoTrackStopQi;
    private CheckBoxQIView vehicleHeadingQi;
    private CheckBoxQIView vehicleTraceQi;
    /**
     * Enabled only while vehicleTraceQi is checked, through that checkbox's listener.
     */
    private SeekBar vehicleTraceLengthBar;
    private ButtonQIView clearGeofenceQi;

    /**
     * The owning shard supplies the context, layout inflater, shared preferences and page
     * transitions. A divider is inflated after most rows to separate them.
     */
    public LocationPage(final SettingsShard ss) {
        this.settingsShard = ss;
        final LinearLayout horizontalLayout = new LinearLayout(ss.getContext());
        horizontalLayout.setOrientation(LinearLayout.VERTICAL);
        accountPageScrollView = new ScrollView(ss.getContext());
        accountPageScrollView.addView(horizontalLayout);

        // Network provider active
        {
            trackingProviderNetworkQi = new CheckBoxQIView(ss.getContext());
            trackingProviderNetworkQi.setTitle(ss.getContext().getString(R.string.settings_locations_use_network_provider));
            trackingProviderNetworkQi.setDescription(ss.getContext().getString(R.string.settings_locations_use_network_provider_long));
            horizontalLayout.addView(trackingProviderNetworkQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        //Tracking time
        {
            trackingTimeQi = new EditTextQIView(ss.getContext());
            trackingTimeQi.setTitle(ss.getContext().getString(R.string.config_tracking_time));
            trackingTimeQi.setDescription(ss.getContext().getString(R.string.config_tracking_time_long));
            trackingTimeQi.setInputType(InputType.TYPE_CLASS_NUMBER);
            horizontalLayout.addView(trackingTimeQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        //Tracking tolerance
        {
            trackingToleranceQi = new EditTextQIView(ss.getContext());
            trackingToleranceQi.setTitle(ss.getContext().getString(R.string.config_tracking_tolerance));
            trackingToleranceQi.setDescription(ss.getContext().getString(R.string.config_tracking_tolerance_long));
            // The tolerance accepts a fractional value, which saveFields reads with
            // FennetroConstants.toFloat, while the time field above is read as a whole number with
            // toInteger.
            trackingToleranceQi.setInputTypeFloat(InputType.TYPE_CLASS_NUMBER);
            horizontalLayout.addView(trackingToleranceQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        // Keep gps active
        {
            keepGpsActiveQi = new CheckBoxQIView(ss.getContext());
            keepGpsActiveQi.setTitle(ss.getContext().getString(R.string.config_keep_gps_active));
            keepGpsActiveQi.setDescription(ss.getContext().getString(R.string.config_keep_gps_active_long));
            // Checking the box asks for background location permission through the main activity.
            // Unchecking it triggers nothing here.
            keepGpsActiveQi.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    FennetroPermissionChecker.getInstance().checkRequestBackgroundLocation(FennetroApplication.instance().getFennetroActivity(), true);
                }
            });
            horizontalLayout.addView(keepGpsActiveQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        //Tracking trackname
        {
            trackingTracknameQi = new EditTextQIView(ss.getContext());
            trackingTracknameQi.setTitle(ss.getContext().getString(R.string.config_tracking_default_trackname));
            trackingTracknameQi.setDescription(ss.getContext().getString(R.string.config_tracking_default_trackname_long));
            horizontalLayout.addView(trackingTracknameQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        //Service auto tracking
        {
            autoTrackQi = new SelectBoxQIView(ss.getContext());
            autoTrackQi.setTitle(R.string.config_service_autotrack);
            autoTrackQi.setDescription(R.string.config_service_autotrack_long);
            // The first argument of each item is the key that saveFields stores under
            // config_service_autotrack and that onVisible selects by; the second is only the shown
            // label. No divider follows this box, so it sits directly above the stop box.
            PoiListItemManager listItems = new PoiListItemManager();
            listItems.addPoiListItem(new PoiListItem("config_autotrack_never", ss.getContext().getString(R.string.config_keep_screen_on_never)));
            listItems.addPoiListItem(new PoiListItem("config_autotrack_always", ss.getContext().getString(R.string.config_keep_screen_on_always)));
            listItems.addPoiListItem(new PoiListItem("config_autotrack_charging", ss.getContext().getString(R.string.config_keep_screen_on_charging)));
            listItems.addPoiListItem(new PoiListItem("config_autotrack_rs232eh", ss.getContext().getString(R.string.config_keep_screen_on_rs232eh)));
            listItems.addPoiListItem(new PoiListItem("config_autotrack_charging_ble", ss.getContext().getString(R.string.config_keep_screen_on_charging_and_ble)));
            autoTrackQi.setItems(listItems);
            horizontalLayout.addView(autoTrackQi);
        }

        //Service auto tracking STOP
        {
            autoTrackStopQi = new SelectBoxQIView(ss.getContext());
            autoTrackStopQi.setTitle(R.string.config_service_autotrack_stop);
            // These keys are stored under config_service_stoptracking. Unlike the start box, this
            // one is given no description.
            PoiListItemManager listItems = new PoiListItemManager();
            listItems.addPoiListItem(new PoiListItem("config_service_stoptracking_never", ss.getContext().getString(R.string.config_service_autotrack_stop_never)));
            listItems.addPoiListItem(new PoiListItem("config_service_stoptracking_charging", ss.getContext().getString(R.string.config_service_autotrack_stop_charging)));
            listItems.addPoiListItem(new PoiListItem("config_service_stoptracking_discharging", ss.getContext().getString(R.string.config_service_autotrack_stop_discharging)));
            listItems.addPoiListItem(new PoiListItem("config_service_stoptracking_rs232eh_disconnect", ss.getContext().getString(R.string.config_service_autotrack_stop_rs232eh_disconnect)));
            autoTrackStopQi.setItems(listItems);
            horizontalLayout.addView(autoTrackStopQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        //Show orientation line
        {
            vehicleHeadingQi = new CheckBoxQIView(ss.getContext());
            vehicleHeadingQi.setTitle(ss.getContext().getString(R.string.settings_locations_vehicle_heading));
            vehicleHeadingQi.setDescription(ss.getContext().getString(R.string.settings_locations_vehicle_heading_long));
            horizontalLayout.addView(vehicleHeadingQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        //Show vehicle trace
        {
            vehicleTraceQi = new CheckBoxQIView(ss.getContext());
            vehicleTraceQi.setTitle(ss.getContext().getString(R.string.settings_locations_vehicle_trace));
            vehicleTraceQi.setDescription(ss.getContext().getString(R.string.settings_locations_vehicle_trace_long));
            // The listener reads vehicleTraceLengthBar only when it fires. The bar is created in
            // the next block, so the field is already set for any check change after construction.
            vehicleTraceQi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    vehicleTraceLengthBar.setEnabled(isChecked);
                }
            });
            horizontalLayout.addView(vehicleTraceQi);
        }

        //Show vehicle trace bar
        {
            vehicleTraceLengthBar = new SeekBar(ss.getContext());
            vehicleTraceLengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds the last progress reported to this listener. It starts at 0, so a touch
                // before any progress callback shows 0 in the toast.
                int progressChangedValue = 0;

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progressChangedValue = progress;
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                    // The current length is shown both when a drag starts and when it ends, so the
                    // user sees the value before and after moving the thumb.
                    Toast.makeText(ss.getContext(), ss.getContext().getString(R.string.settings_locations_vehicle_trace_length, progressChangedValue), Toast.LENGTH_SHORT).show();
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    Toast.makeText(ss.getContext(), ss.getContext().getString(R.string.settings_locations_vehicle_trace_length, progressChangedValue), Toast.LENGTH_SHORT).show();
                }
            });
            horizontalLayout.addView(vehicleTraceLengthBar);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

        // Delete geofences
        {
            clearGeofenceQi = new ButtonQIView(ss.getContext());
            clearGeofenceQi.setTitle(ss.getContext().getString(R.string.settings_locations_clear_geofences));
            clearGeofenceQi.setButtonLabel(ss.getContext().getString(R.string.lang_delete));
            clearGeofenceQi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failure while building the dialog goes to the crash reporter instead of
                    // propagating out of the click handler.
                    try {
                        deleteGeofencesDialog();
                    } catch (Throwable e) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(LocationPage.this, "deleteGeofencesDialog", e);
                    }
                }
            });
            horizontalLayout.addView(clearGeofenceQi);
            ss.layoutInflater.inflate(R.layout.divider, horizontalLayout);
        }

    }

    /**
     * Asks for confirmation before deleting. Cancel has no listener and only closes the dialog.
     */
    private void deleteGeofencesDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(settingsShard.getContext());

        alert.setTitle(R.string.settings_locations_clear_geofences);
        alert.setMessage(R.string.settings_locations_clear_geofences_long);

        alert.setNegativeButton(R.string.lang_cancel, null);
        alert.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Clears the stored geofences through the database client, then broadcasts the
                    // geometry update action so that its receivers can react. If clearing throws,
                    // the broadcast is skipped and the error goes to the crash reporter.
                    DBManager2.getInstance(null).getDBClient().clearGeofences();
                    settingsShard.getContext().sendBroadcast(new Intent("net.fennetro.android.BROADCAST_GEOMETRY_UPDATE"));
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(LocationPage.this, "deleteGeofences", e);
                }
            }
        });
        alert.show();
    }

    @Override
    public View getView() {
        return accountPageScrollView;
    }

    @Override
    public String getTitle() {
        return settingsShard.getContext().getString(R.string.settings_category_locations);
    }

    @Override
    public void onShardBackAction() {
        saveFields();
        // Saves before leaving, so the new values are stored before the transition back to the
        // settings index page.
        settingsShard.transitionRightToLeft(settingsShard.getIndexPage(), true);
    }

    @Override
    public void onVisible() {
        final TrackingRate tR = FennetroApplication.instance().service(true).getTrackingRate();
        // Each number field shows 0 when its switch is off, otherwise the stored value. For
        // example, switch interval 1 with send interval 30 shows 30, while switch 0 shows 0
        // whatever the send interval is. The tolerance line below follows the same rule.
        trackingTimeQi.setText(tR.getSwitchIntervalHeartBeat() == 0 ? "0" : "" + tR.getSendIntervalHeartBeat());
        trackingToleranceQi.setText(tR.getSwitchToleranceM() == 0 ? "0" : "" + tR.getTrackingToleranceM());
        // Most values here come from the shared preferences, with defaults given inline or in
        // PreferenceKeys. The two auto-track boxes read the ACCOUNT scope of the
        // KeyValueSettingsStore instead. saveFields writes every one of these keys to the
        // KeyValueSettingsStore.
        keepGpsActiveQi.setChecked(settingsShard.sharedPreferences.getBoolean("config_gps_always_active", PreferenceKeys.BOOLEAN_KEEP_GPS_ACTIVE_DEFAULT));
        // A track name that was never saved shows the literal ${date} default.
        trackingTracknameQi.setText(settingsShard.sharedPreferences.getString("config_tracking_default_trackname", "${date}"));
        autoTrackQi.setSelectedItem(KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_autotrack", PreferenceKeys.SELECT_AUTOTRACKING_DEFAULT));
        autoTrackStopQi.setSelectedItem(KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_stoptracking", PreferenceKeys.SELECT_STOP_TRACKING_DEFAULT));
        // The network provider default comes from a boolean resource rather than a constant, so it
        // follows the app's resources.
        trackingProviderNetworkQi.setChecked(settingsShard.sharedPreferences.getBoolean("config_tracking_use_network_provider", settingsShard.getContext().getResources().getBoolean(R.bool.oem_app_default_tracking_use_network_provider)));
        vehicleHeadingQi.setChecked(settingsShard.sharedPreferences.getBoolean("config_orientation_line_active", PreferenceKeys.BOOLEAN_VEHICLE_HEADING_DEFAULT));
        vehicleTraceQi.setChecked(settingsShard.sharedPreferences.getBoolean("config_vehicle_trace", false));
        // A trace length that was never saved starts the bar at 100.
        vehicleTraceLengthBar.setProgress(settingsShard.sharedPreferences.getInt("config_vehicle_trace_length", 100));
    }

    @Override
    public boolean onShardCloseAction() {
        // Saves the same way as the back action, then returns true.
        saveFields();
        return true;
    }

    private void saveFields(){
        final I_ServiceInterface isi = FennetroApplication.instance().service(true);
        final TrackingRate tR = isi.getTrackingRate();
        // The typed text becomes the heartbeat interval, and the switch is derived from it: 0
        // turns the interval off and any other value turns it on. For example, typing 30 stores
        // switch 1 and send interval 30.
        final int switchIntervalHeartBeat = FennetroConstants.toInteger(trackingTimeQi.getText());
        final float switchToleranceM = FennetroConstants.toFloat(trackingToleranceQi.getText(), tR.getTrackingToleranceM(), 3);
        tR.setSwitchIntervalHeartBeat(switchIntervalHeartBeat ==0? 0:1);
        tR.setSendIntervalHeartBeat(switchIntervalHeartBeat);
        // The tolerance switch turns on only at 0.001 or more. For example, 0.0005 is still stored
        // as the tolerance but with switch 0, so onVisible would then show 0.
        tR.setSwitchToleranceM(switchToleranceM >= 0.001F ? 1 : 0);
        tR.setTrackingToleranceM(switchToleranceM);
        // All four fields are set on the object read at the start of this method before it is
        // handed back to the service.
        isi.setTrackingRate(tR, true);

        KeyValueSettingsStore store = KeyValueSettingsStore.instance();
        // The auto-track choices go to the ACCOUNT scope, matching where onVisible reads them;
        // every other value here goes to the APP scope.
        store.putBoolean(KeyValueSettingsStore.Scope.APP, "config_gps_always_active", keepGpsActiveQi.isChecked());
        store.putString(KeyValueSettingsStore.Scope.APP, "config_tracking_default_trackname", trackingTracknameQi.getText());
        // getSelectedItem must return an item here. The stored value is the item's key, such as
        // config_autotrack_never, not its label.
        store.putString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_autotrack", autoTrackQi.getSelectedItem().getKey());
        store.putString(KeyValueSettingsStore.Scope.ACCOUNT, "config_service_stoptracking", autoTrackStopQi.getSelectedItem().getKey());
        store.putBoolean(KeyValueSettingsStore.Scope.APP, "config_tracking_use_network_provider", trackingProviderNetworkQi.isChecked());
        store.putBoolean(KeyValueSettingsStore.Scope.APP, "config_orientation_line_active", vehicleHeadingQi.isChecked());
        store.putBoolean(KeyValueSettingsStore.Scope.APP, "config_vehicle_trace", vehicleTraceQi.isChecked());
        store.putInt(KeyValueSettingsStore.Scope.APP, "config_vehicle_trace_length", vehicleTraceLengthBar.getProgress());
        // commitSettings is called once, after all puts and before the providers are refreshed, so
        // the refresh comes after the new values are committed.
        store.commitSettings();

        // reload the location providers so the saved settings take effect
        FennetroLocationManager2.getInstance().refreshLocationProviders(false);
    }

    @Override
    public int getIcon() {
        // -1 is returned in place of an icon resource id.
        return -1;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }
}
