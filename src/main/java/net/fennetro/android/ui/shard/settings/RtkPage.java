/*
 * Builds the RTK settings page: a scroll view around a vertical list holding a base-station select
 * box, three check boxes and the main device editor, plus, in expert mode, an editor for each
 * extra device and an add button. onVisible loads the stored values and device configs into the
 * fields, and populatePage rebuilds the view list from them. onDeviceAdd and onDeviceDelete change
 * the extra-device list and then rebuild the page. saveFields writes every control and device
 * config back to the settings store and the device manager, and runs on both back and close.
 * onVisible must run before populatePage or saveFields, since mainDevice is assigned only there.
 */
package net.fennetro.android.ui.shard.settings;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.overlay.FennetroSystemOverlay;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.colorscheme.ColorSchemeManager;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.quickinput.SelectBoxAdapterBaseStation;
import net.fennetro.android.ui.quickinput.SelectBoxQIView;
import net.fennetro.genui.PoiListItem;

final class RtkPage implements ISettingsPage {

    /**
     * Static, so every RtkPage shares it; each constructor call replaces it with a new layout, and
     * populatePage always fills the one created last.
     */
    private static LinearLayout linearLayout;
    private final ScrollView accountPageScrollView;
    private final SettingsShard settingsShard;

    private SelectBoxQIView baseStationQi;
    private CheckBoxQIView legacyRoyalFixCompatibility;
    private CheckBoxQIView mockLocationProvider;
    private CheckBoxQIView expertMode;
    private Button addBtn;
    /**
     * Editor for the main device, created anew on each onVisible; populatePage and saveFields both
     * dereference it.
     */
    private RoyalFixPreferenceGUI mainDevice;
    /**
     * Configs of the extra devices in display order. populatePage builds editors for them only in
     * expert mode, while saveFields stores every entry whether expert mode is on or not.
     */
    private List<BluetoothDeviceConfig> additionalRoyalFix = new ArrayList<>();

    /**
     * Creates the widgets once; their values, the device editors and the listeners are filled in
     * by onVisible on every visit.
     */
    public RtkPage(SettingsShard settingsShard) {
        this.settingsShard = settingsShard;
        linearLayout = new LinearLayout(settingsShard.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        this.accountPageScrollView = new ScrollView(settingsShard.getContext());
        accountPageScrollView.addView(linearLayout);

        baseStationQi = new SelectBoxQIView(settingsShard.getContext(), new SelectBoxAdapterBaseStation(settingsShard.getContext()));
        baseStationQi.setTitle(settingsShard.getContext().getString(R.string.config_rtk_basestation));
        baseStationQi.setDescription(settingsShard.getContext().getString(R.string.config_rtk_basestation_long));

        legacyRoyalFixCompatibility = new CheckBoxQIView(settingsShard.getContext());
        legacyRoyalFixCompatibility.setTitle(R.string.config_rtk_legacy_connection);
        legacyRoyalFixCompatibility.setDescription(R.string.config_rtk_legacy_connection_long);

        mockLocationProvider = new CheckBoxQIView(settingsShard.getContext());
        mockLocationProvider.setTitle(R.string.config_rtk_mock_location_enable);
        mockLocationProvider.setDescription(R.string.config_rtk_mock_location_enable_long);

        expertMode = new CheckBoxQIView(settingsShard.getContext());
        expertMode.setTitle(R.string.settings_expertmode);
        expertMode.setDescription(R.string.settings_expertmode_description);
        // The add button is 120 by 120 pixels, since LayoutParams takes pixel sizes, and is
        // centred in the vertical list.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(120, 120);
        lp1.gravity = Gravity.CENTER_HORIZONTAL;
        addBtn = new Button(settingsShard.getContext());
        addBtn.setLayoutParams(lp1);
        addBtn.setBackgroundResource(R.drawable.netwake_addbutton);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeviceAdd();
            }
        });
    }


    @Override
    public void onVisible() {
        BluetoothDeviceManager bluetoothDeviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        KeyValueSettingsStore settings = KeyValueSettingsStore.instance();
        // Items come from the account-scoped base station string, while the selection is read from
        // the app key that saveFields writes; the empty default stands for no stored selection.
        baseStationQi.setItems(getBaseStationsStrFromAccountAttrib());
        baseStationQi.setSelectedItem(settings.getString("config_baseStationForced", ""));
        mockLocationProvider.setChecked(settings.getBoolean("config_service_mock_location_provider", false));
        expertMode.setChecked(bluetoothDeviceManager.isExpertModeEnabled());

        // Toggling expert mode only rebuilds the page. The additional device list is filled on
        // every visit, so switching it on here shows the stored devices too.
        expertMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                populatePage();
            }
        });

        // Only switching the mock provider on asks for the overlay permission; switching it off
        // does nothing until saveFields stores the flag.
        mockLocationProvider.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                    if (isChecked) {
                        FennetroSystemOverlay.askPermission(FennetroApplication.instance().getFennetroActivity(), null);
                    }
                }
        );

        legacyRoyalFixCompatibility.setChecked(settings.getBoolean("config_page_royalfix_legacy_connection", false));

        // The main config is loaded and then overwritten with the heading, trace and colour values
        // kept as separate settings, so the editor shows them; saveFields writes the same three
        // settings keys back from this config. A missing trace length reads as 0.
        BluetoothDeviceConfig main = bluetoothDeviceManager.getRtkDeviceMainConfig(true);
        main.setShowVehicleHeading(settings.getBoolean("config_orientation_line_active", PreferenceKeys.BOOLEAN_VEHICLE_HEADING_DEFAULT));
        main.setShowVehicleTrace(settings.getBoolean("config_vehicle_trace", false));
        main.setLengthVehicleTrace(settings.getInt("config_vehicle_trace_length", 0));
        main.setCurrentColorScheme(ColorSchemeManager.getCurrentMainColorScheme());
        this.mainDevice = new RoyalFixPreferenceGUI(settingsShard, main);
        // The list is cleared before it is refilled, so repeated visits do not duplicate devices.
        // It is filled with expert mode off too, so saveFields keeps the stored devices.
        additionalRoyalFix.clear();

        additionalRoyalFix.addAll(bluetoothDeviceManager.getAdditionalRoyalFixConfigs(true).values());

        populatePage();
    }

    /**
     * Fügt alle Elemente in das Linearlayout ein
     */
    public void populatePage()
    {
        if (linearLayout != null) {
            // All views are removed first because the same widget instances are added again below,
            // and Android refuses to add a view that still has a parent.
            linearLayout.removeAllViews();
        }

        linearLayout.addView(baseStationQi);
        // Inflating with a root attaches each divider or spacer straight to linearLayout, so the
        // order of these calls is the order on screen.
        settingsShard.layoutInflater.inflate(R.layout.divider, linearLayout);
        linearLayout.addView(mockLocationProvider);
        settingsShard.layoutInflater.inflate(R.layout.divider, linearLayout);
        linearLayout.addView(legacyRoyalFixCompatibility);
        settingsShard.layoutInflater.inflate(R.layout.divider, linearLayout);
        linearLayout.addView(expertMode);
        settingsShard.layoutInflater.inflate(R.layout.height_spacer, linearLayout);

        linearLayout.addView(mainDevice);
        settingsShard.layoutInflater.inflate(R.layout.height_spacer, linearLayout);

        if (expertMode.isChecked())
        {
            // A fresh editor is built for each config on every rebuild; only the configs in
            // additionalRoyalFix carry over from one rebuild to the next.
            for (BluetoothDeviceConfig config : additionalRoyalFix)
            {
                RoyalFixPreferenceGUI royalFixGui = new RoyalFixPreferenceGUI(settingsShard, config);
                linearLayout.addView(royalFixGui);
                settingsShard.layoutInflater.inflate(R.layout.height_spacer, linearLayout);
            }
            // The add button follows the last extra device, so a device added with it appears
            // directly above it.
            linearLayout.addView(addBtn);
            settingsShard.layoutInflater.inflate(R.layout.height_spacer, linearLayout);
        }
    }

    /**
     * Zusätzliches GUI für ein Royal Fix wird hinzugefügt
     */
    private void onDeviceAdd()
    {
        // A blank config is appended and shown once the page is rebuilt; it is written to the
        // device manager only when saveFields runs.
        additionalRoyalFix.add(new BluetoothDeviceConfig());
        populatePage();
    }

    /**
     * Royal Fix Gui wird gelöscht
     * @param royalFixGui royal Fix Gui
     */
    public void onDeviceDelete(RoyalFixPreferenceGUI royalFixGui)
    {
        // List.remove drops the first entry equal to the editor's config; saveFields then neither
        // stores that device nor lists its name, and this method does not remove it from the
        // device manager.
        additionalRoyalFix.remove(royalFixGui.getConfig());
        populatePage();
    }

    public void saveFields()
    {
        // GUI Eingaben werden gespeichert
        String baseStationForced = baseStationQi.getAdapter().getBaseStations();
        KeyValueSettingsStore settings = KeyValueSettingsStore.instance();
        settings.putString(KeyValueSettingsStore.Scope.ACCOUNT, "baseStationsForced", baseStationForced);
        settings
            .putBoolean(KeyValueSettingsStore.Scope.APP, "config_page_royalfix_legacy_connection",
                        legacyRoyalFixCompatibility.isChecked());
        BluetoothDeviceManager bluetoothDeviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        StringBuilder additionalDevices = new StringBuilder();

        // Each extra config is stored and its name appended with a trailing separator, so devices
        // named A and B give "A;B;", and an empty list gives an empty string.
        for (BluetoothDeviceConfig config : additionalRoyalFix)
        {
            bluetoothDeviceManager.storeDeviceConfig(config, false);
            additionalDevices.append(config.getBtDeviceName()).append(";");
        }
        String additionalDevicesStr = additionalDevices.toString();

        bluetoothDeviceManager.storeDeviceConfig(mainDevice.getConfig(), false);

        // Without base stations in the account nothing is selected, and none is forced.
        PoiListItem selectedItem = baseStationQi.getSelectedItem();
        String selectedBaseStation = selectedItem == null ? "" : selectedItem.getKey();
        settings.putString(KeyValueSettingsStore.Scope.APP, "config_baseStationForced", selectedBaseStation);
        settings.putBoolean(KeyValueSettingsStore.Scope.APP, "config_service_mock_location_provider", mockLocationProvider.isChecked());


        settings.putString(KeyValueSettingsStore.Scope.APP, "config_additional_royalfix", additionalDevicesStr);
        // These three keys mirror the values copied into the main config in onVisible.
        settings.putBoolean(KeyValueSettingsStore.Scope.APP, "config_orientation_line_active", mainDevice.getConfig().getShowVehicleHeading());
        settings.putBoolean(KeyValueSettingsStore.Scope.APP, "config_vehicle_trace", mainDevice.getConfig().getShowVehicleTrace());
        settings.putInt(KeyValueSettingsStore.Scope.APP, "config_vehicle_trace_length", mainDevice.getConfig().getLengthVehicleTrace());

        bluetoothDeviceManager.setExpertModeEnabled(expertMode.isChecked(), false);

        // The commit comes after every put above, and the location providers are refreshed only
        // after it.
        KeyValueSettingsStore.instance().commitSettings();

        FennetroLocationManager2.getInstance().refreshLocationProviders(false);
    }

    /**
     *
     * @return ScrollView Element der aktuellen Seite
     */
    @Override
    public View getView() {
        return accountPageScrollView;
    }

    @Override
    public int getIcon() {
        return -1;
    }

    @Override
    public String getTitle() {
        return settingsShard.getContext().getString(R.string.settings_category_rtk);
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public void onShardBackAction() {
        // Saves before navigating back to the index page with the animated right-to-left
        // transition.
        saveFields();
        settingsShard.transitionRightToLeft(settingsShard.getIndexPage(), true);
    }

    @Override
    public boolean onShardCloseAction() {
        // Saves on close as well, so leaving the shard by either path keeps the edits, then
        // returns true.
        saveFields();
        return true;
    }

    /**
     * @return Die im Konto hinterlegten Basestationen
     */
    private String getBaseStationsStrFromAccountAttrib() {
        KeyValueSettingsStore settings = KeyValueSettingsStore.instance();
        // Reads the account-scoped string, giving an empty string when the account has none.
        return settings.getString(KeyValueSettingsStore.Scope.ACCOUNT, "baseStationsForced", "");
    }
}
