/*
 * Builds a bordered settings card that edits one Bluetooth GNSS device configuration in place. The
 * constructor creates every widget in a fixed top-to-bottom order, fills each from currentConfig,
 * and attaches a listener that writes user edits straight back into that same object; nothing here
 * copies or commits the values. A device whose role is loc is treated as the main device: it gets
 * no delete button, a fixed role label instead of a role spinner, and its colour choice also
 * updates the app-wide scheme and colorblind preference. The card registers itself as a Bluetooth
 * listener, so scan results grow discoveredDevices and rebuild the device spinner.
 */
package net.fennetro.android.ui.shard.settings;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.I_BluetoothListener;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.ui.colorscheme.ColorSchemeBlueYellow;
import net.fennetro.android.ui.colorscheme.ColorSchemeManager;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.android.ui.quickinput.EditTextQIView;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.FennetroConstants;

/**
 * Acts both as the card's outer view, which holds the border and padding, and as a Bluetooth
 * listener that is fed scan results for the device picker.
 */
public class RoyalFixPreferenceGUI extends LinearLayout implements I_BluetoothListener {
    private final SettingsShard settingsShard;
    /**
     * Every listener reads this field when its event fires, so after setConfig later edits go to
     * the new object while the widgets keep showing values loaded from the old one.
     */
    private BluetoothDeviceConfig currentConfig;
    private final LinearLayout contentLayout;
    private final TextView name;
    private final Spinner availableRtk;
    /**
     * Not final because it is created only for devices other than the main one; it stays null for
     * a loc device.
     */
    private Spinner deviceRoles;
    private final EditTextQIView positionLeverQi;
    private final CheckBoxQIView vehicleHeadingQi;
    private final CheckBoxQIView vehicleTraceQi;

    private final EditTextQIView surveyGearCorrectionHeightMQi;

    private final SeekBar vehicleTraceLengthBar;
    private final EditTextQIView compassDirOffsetQi;
    private final Spinner colorSchemeCollection;
    /**
     * Colour scheme display names; the spinner selection and the scheme lookup both match on these
     * strings.
     */
    private final String[] colorSchemeSpinner = ColorSchemeManager.ColorScheme.getSpinnerList();
    private final ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(FennetroApplication.instance(),
            android.R.layout.simple_spinner_dropdown_item, this.colorSchemeSpinner);

    /**
     * Names offered in the device spinner. TreeSet keeps them sorted and drops duplicates, so the
     * spinner is alphabetical and each name appears once.
     */
    private final Set<String> discoveredDevices = new TreeSet<>();

    public RoyalFixPreferenceGUI(SettingsShard settingsShard, final BluetoothDeviceConfig config) {
        super(settingsShard.getContext());
        this.settingsShard = settingsShard;

        // A null argument leaves currentConfig unset, and the role reads just below need a config
        // to work on.
        if (config != null) {
            this.currentConfig = config;
        }

        // Read once here; it only decides which colour scheme is preselected for the main device.
        boolean isColorBlindMode = FennetroApplication.instance().sharedPreferences.getBoolean(
                "config_is_colorblind", false);

        // Fixed at construction: a later role change through the spinner does not turn a card into
        // a main-device card or back.
        boolean isMainDevice = currentConfig.getDeviceRole() == GnssDeviceRole.loc;

        contentLayout = new LinearLayout(settingsShard.getContext());
        contentLayout.setOrientation(VERTICAL);
        this.addView(contentLayout);

        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final LinearLayout title = new LinearLayout(settingsShard.getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the role title take the free width of the horizontal title row, which
        // pushes the delete button to the far end.
        lp.weight = 1;

        // title showing the device role
        this.name = new TextView(settingsShard.getContext());
        this.name.setText(BluetoothDeviceConfig.toLocalizedString(currentConfig.getDeviceRole()));
        this.name.setTextSize(22);
        this.name.setTextColor(Color.rgb(255, 140, 0));
        this.name.setLayoutParams(lp);
        title.addView(this.name);

        // delete button, only for devices that are not the main location device
        if (currentConfig.getDeviceRole() != GnssDeviceRole.loc) {
            final Button deleteDeviceButton = new Button(settingsShard.getContext());
            // 80 by 80 is in pixels, because LayoutParams takes raw pixel sizes.
            deleteDeviceButton.setLayoutParams(new LayoutParams(80, 80));
            deleteDeviceButton.setBackground(
                    getResources().getDrawable(R.drawable.balloon_overlay_close));
            // Kept as a local so the click listener can hand this card, not the anonymous
            // listener, to the RTK page's delete handler.
            RoyalFixPreferenceGUI guiToDelete = this;
            deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FennetroApplication.instance().getFennetroActivity()
                            .getSettingsShard()
                            .getRtkPage()
                            .onDeviceDelete(guiToDelete);
                }
            });
            deleteDeviceButton.setGravity(Gravity.RIGHT);
            title.addView(deleteDeviceButton);
        }
        contentLayout.addView(title);

        // spacer between description/title and contents
        settingsShard.layoutInflater.inflate(R.layout.height_spacer, contentLayout);

        // Bluetooth connection
        availableRtk = new Spinner(settingsShard.getContext());
        // From here on onScanResult gets the manager's scan results, and that is how discovered
        // RoyalFix devices reach the spinner.
        FennetroApplication.instance().service(true).getBluetoothDeviceManager()
                .addBluetoothListener(this);
        availableRtk.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter holds plain strings built by refreshAvailableDevices, so the cast is
                // to String; the chosen name is written into the config straight away.
                String deviceName = (String) availableRtk.getAdapter().getItem(position);
                currentConfig.setBtDeviceName(deviceName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView availableRtkTitle = new TextView(settingsShard.getContext());
        availableRtkTitle.setText(R.string.settings_rtk_connection_device);
        availableRtkTitle.setTextSize(20);
        availableRtkTitle.setTextColor(Color.BLACK);
        contentLayout.addView(availableRtkTitle);
        contentLayout.addView(availableRtk);

        // spacer between connection and role.
        settingsShard.layoutInflater.inflate(R.layout.divider, contentLayout);

        // Role of the gnss device in the measurement process.
        if (isMainDevice) {
            // For the main device the role cannot be changed, so a plain text label in the
            // spinner's place shows the main role.
            TextView spinnerTitle = new TextView(settingsShard.getContext());
            spinnerTitle.setText(R.string.settings_device_role_spinner_title);
            spinnerTitle.setTextSize(20);
            spinnerTitle.setTextColor(Color.BLACK);
            spinnerTitle.setGravity(Gravity.TOP);
            TextView spinner = new TextView(settingsShard.getContext());
            spinner.setText(R.string.settings_role_main);
            spinner.setTextSize(16);
            spinner.setTextColor(Color.BLACK);
            spinner.setPadding(20, 20, 20, 20);
            contentLayout.addView(spinnerTitle);
            contentLayout.addView(spinner);
        } else {
            ArrayList<RoleEntry> items = new ArrayList<>();
            RoleEntry selectedEntry = null;

            // list all roles except loc whose Json2023 counterpart is the role itself
            for (GnssDeviceRole role : GnssDeviceRole.values()) {
                RoleEntry entry = new RoleEntry(role);
                // The role is kept only when getJson2023RoleByJson2022Role returns the same role
                // and it is not loc; the current role is remembered whether or not it was added.
                boolean supported = role != GnssDeviceRole.getJson2023RoleByJson2022Role(role);
                if (role != GnssDeviceRole.loc && !supported) {
                    items.add(entry);
                }
                if (role == currentConfig.getDeviceRole()) {
                    selectedEntry = entry;
                }
            }

            final ArrayAdapter<RoleEntry> deviceRoleAdapter = new ArrayAdapter<>(
                    settingsShard.getContext(), android.R.layout.simple_spinner_dropdown_item,
                    items);
            deviceRoles = new Spinner(settingsShard.getContext());
            deviceRoles.setAdapter(deviceRoleAdapter);
            // RoleEntry keeps Object's identity equals, so getPosition finds selectedEntry only if
            // that same object went into items; otherwise the result is -1.
            deviceRoles.setSelection(deviceRoleAdapter.getPosition(selectedEntry));

            deviceRoles.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // The role is written to the config first, and only then is the lever field
                    // shown or hidden, so the check below sees the new role.
                    RoleEntry entry = deviceRoleAdapter.getItem(position);

                    currentConfig.setDeviceRole(entry.role);
                    // positionLeverQi is assigned further down in this constructor; the callback
                    // can use it because selection events come after construction has finished.
                    if (currentConfig.getDeviceRole() == GnssDeviceRole.locLev) {
                        positionLeverQi.setVisibility(VISIBLE);
                    } else {
                        positionLeverQi.setVisibility(GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            TextView spinnerTitle = new TextView(settingsShard.getContext());
            spinnerTitle.setText(R.string.settings_device_role_spinner_title);
            spinnerTitle.setTextSize(20);
            spinnerTitle.setTextColor(Color.BLACK);
            contentLayout.addView(spinnerTitle);
            contentLayout.addView(deviceRoles);
        }

        // spacer between role and survey gear correction height
        settingsShard.layoutInflater.inflate(R.layout.divider, contentLayout);

        // survey Gear Correction Height
        this.surveyGearCorrectionHeightMQi = new EditTextQIView(settingsShard.getContext());
        this.surveyGearCorrectionHeightMQi.setTitle(
                settingsShard.getContext().getString(R.string.config_surveyGearCorrectionHeightM));
        this.surveyGearCorrectionHeightMQi.setDescription(settingsShard.getContext().getString(
                R.string.config_surveyGearCorrectionHeightM_long));
        // setInputTypeFloat(2) is applied here and to the compass offset, so both fields share the
        // same float input setup.
        this.surveyGearCorrectionHeightMQi.setInputTypeFloat(2);
        this.surveyGearCorrectionHeightMQi.setText(
                Float.toString(currentConfig.getCurrentHeightCorrection()));
        this.surveyGearCorrectionHeightMQi.setOnStringEnteredListener(
                new EditTextQIView.OnStringEnteredListener() {
            @Override
            public void onStringEntered(String string) {
                // The typed string is put back into the field as is, while the config gets the
                // parsed float.
                surveyGearCorrectionHeightMQi.setText(string);

                // Empty or non-numeric text is stored as 0, like the compass offset below.
                currentConfig.setCurrentHeightCorrection((float) FennetroConstants.toDouble(string));
            }
        });
        contentLayout.addView(surveyGearCorrectionHeightMQi);

        // spacer between survey gear correction height and position lever
        settingsShard.layoutInflater.inflate(R.layout.divider, contentLayout);

        // position lever offset
        this.positionLeverQi = new EditTextQIView(settingsShard.getContext());
        this.positionLeverQi.setInputTypeNumber();
        this.positionLeverQi.setTitle(R.string.settings_role_position_offset_title);
        this.positionLeverQi.setDescription(R.string.settings_role_position_offset_descr);
        // Filled from the stored offset even when the field is hidden, so the value is already
        // there if the role is later switched to locLev.
        this.positionLeverQi.setText(currentConfig.getPositionLeverOffsetCm() + "");
        contentLayout.addView(positionLeverQi);
        // The lever offset only applies to the locLev role; the role spinner listener above
        // toggles it again on each change.
        if (currentConfig.getDeviceRole() != GnssDeviceRole.locLev) {
            this.positionLeverQi.setVisibility(GONE);
        }
        this.positionLeverQi.setOnStringEnteredListener(new EditTextQIView.OnStringEnteredListener() {
            @Override
            public void onStringEntered(String value) {
                // Parsed with toInteger, unlike the float fields, so the lever offset is kept as a
                // whole number.
                currentConfig.setPositionLeverOffset(FennetroConstants.toInteger(value));
            }
        });

        // Show vehicle heading
        this.vehicleHeadingQi = new CheckBoxQIView(settingsShard.getContext());
        this.vehicleHeadingQi.setTitle(settingsShard.getContext()
                .getString(R.string.settings_locations_vehicle_heading));
        this.vehicleHeadingQi.setDescription(settingsShard.getContext()
                .getString(R.string.settings_locations_vehicle_heading_long));
        // The box is set before its listener is attached, so loading the stored value does not
        // flip the config.
        this.vehicleHeadingQi.setChecked(currentConfig.getShowVehicleHeading());
        this.vehicleHeadingQi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The new value is derived by negating the stored flag, not from isChecked, so box and
                // config stay in step only while they start out equal.
                boolean oldValue = currentConfig.getShowVehicleHeading();
                boolean newValue = !oldValue;

                currentConfig.setShowVehicleHeading(newValue);

                vehicleHeadingQi.setChecked(newValue);
            }
        });
        contentLayout.addView(this.vehicleHeadingQi);

        // spacer between vehicle heading and vehicle trace
        settingsShard.layoutInflater.inflate(R.layout.divider, contentLayout);

        // Show vehicle trace
        this.vehicleTraceQi = new CheckBoxQIView(settingsShard.getContext());
        this.vehicleTraceQi.setTitle(settingsShard.getContext()
                .getString(R.string.settings_locations_vehicle_trace));
        this.vehicleTraceQi.setDescription(settingsShard.getContext()
                .getString(R.string.settings_locations_vehicle_trace_long));
        this.vehicleTraceQi.setChecked(currentConfig.getShowVehicleTrace());
        // This listener uses vehicleTraceLengthBar, which is created just below; that works
        // because the listener is only attached here and fires after the constructor has run.
        this.vehicleTraceQi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                boolean tracking = currentConfig.getShowVehicleTrace();
                boolean trackingNew = !tracking;
                currentConfig.setShowVehicleTrace(trackingNew);

                vehicleTraceQi.setChecked(trackingNew);
                // The enabled state follows the box state isChecked, while the stored flag above is
                // toggled from its previous value; both assume each event is a single flip.
                vehicleTraceLengthBar.setEnabled(isChecked);
            }
        });
        contentLayout.addView(this.vehicleTraceQi);

        // Vehicle trace length
        this.vehicleTraceLengthBar = new SeekBar(settingsShard.getContext());
        // The length bar can only be used while the trace is shown, both at load time and after
        // each toggle.
        this.vehicleTraceLengthBar.setEnabled(currentConfig.getShowVehicleTrace());
        // SeekBar keeps its default maximum here, so a stored length above it is clamped when
        // shown.
        this.vehicleTraceLengthBar.setProgress(currentConfig.getLengthVehicleTrace());
        this.vehicleTraceLengthBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every progress step, not just the final one, is written to the config,
                        // so both toasts below read the current length.
                        currentConfig.setLengthVehicleTrace(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Shows the length at the start of a drag; the stop callback repeats it so
                        // the user sees the value they ended on.
                        Toast.makeText(settingsShard.getContext(), settingsShard.getContext()
                                        .getString(R.string.settings_locations_vehicle_trace_length,
                                                currentConfig.getLengthVehicleTrace()),
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Toast.makeText(settingsShard.getContext(), settingsShard.getContext()
                                        .getString(R.string.settings_locations_vehicle_trace_length,
                                                currentConfig.getLengthVehicleTrace()),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        contentLayout.addView(this.vehicleTraceLengthBar);

        // spacer between vehicle trace and compass direction offset
        settingsShard.layoutInflater.inflate(R.layout.divider, contentLayout);

        // Compass direction offset
        this.compassDirOffsetQi = new EditTextQIView(settingsShard.getContext());
        this.compassDirOffsetQi.setTitle(R.string.settings_locations_compass_location_offset_course_m);
        this.compassDirOffsetQi.setDescription(
                R.string.settings_locations_compass_location_offset_course_m_long);
        this.compassDirOffsetQi.setInputTypeFloat(2);
        this.compassDirOffsetQi.setText(currentConfig.getPositionOffsetM() + "");
        // Each entry replaces the stored offset outright; the text is not written back into the
        // field here.
        this.compassDirOffsetQi.setOnStringEnteredListener((string) -> {
            double offset = FennetroConstants.toDouble(string);
            currentConfig.setPositionOffsetM(offset);
        });
        contentLayout.addView(compassDirOffsetQi);

        // spacer between compass direction offset and color scheme
        settingsShard.layoutInflater.inflate(R.layout.divider, contentLayout);

        // Color scheme of the application. If the device is the main device and colorblind mode is on,
        // the blue-yellow scheme is preselected
        colorSchemeCollection = new Spinner(settingsShard.getContext());
        colorSchemeCollection.setAdapter(colorAdapter);
        // Example: a main device with config_is_colorblind true opens on blue-yellow whatever
        // scheme its config holds; any other device, or colorblind off, opens on the config's
        // scheme.
        if (isMainDevice && isColorBlindMode) {
            this.colorSchemeCollection.setSelection(
                    colorAdapter.getPosition(new ColorSchemeBlueYellow().toString()));
        } else {
            this.colorSchemeCollection.setSelection(
                    colorAdapter.getPosition(currentConfig.getCurrentColorScheme().toString()));
        }

        colorSchemeCollection.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String item = colorAdapter.getItem(position);
                // The scheme is looked up by its display name, so the strings in
                // colorSchemeSpinner must match the names getColorSchemeByName knows.
                currentConfig.setCurrentColorScheme(ColorSchemeManager.getColorSchemeByName(item));

                String enableColorblindMode = FennetroApplication.instance().getString(
                        R.string.config_color_displaytext_blue_yellow);

                // Only the main device's choice changes the app-wide scheme and the colorblind
                // preference; other devices keep their scheme in their own config.
                if (isMainDevice) {
                    ColorSchemeManager.setCurrentMainColorScheme(ColorSchemeManager.getColorSchemeByName(item));
                    // The preference follows the choice: picking the blue-yellow display text
                    // stores true, any other scheme stores false, so the next card opens in line
                    // with it.
                    if (!enableColorblindMode.equals(item)) {
                        FennetroApplication.instance().sharedPreferences.edit()
                                .putBoolean("config_is_colorblind", false)
                                .apply();
                    } else {
                        FennetroApplication.instance().sharedPreferences.edit()
                                .putBoolean("config_is_colorblind", true)
                                .apply();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView colorSchemeTitle = new TextView(settingsShard.getContext());
        colorSchemeTitle.setText(R.string.settings_color_spinner_title);
        colorSchemeTitle.setTextSize(20);
        colorSchemeTitle.setTextColor(Color.BLACK);
        contentLayout.addView(colorSchemeTitle);
        contentLayout.addView(colorSchemeCollection);

        // A 10 px dark grey stroke frames the card, and the 25 px padding keeps the content inside
        // that frame.
        GradientDrawable dr = new GradientDrawable();
        dr.setStroke(10, Color.DKGRAY);

        setPadding(25, 25, 25, 25);
        setBackground(dr);

        // Run last, once availableRtk exists, so the spinner starts with the configured device
        // even before any scan result arrives.
        refreshAvailableDevices();
    }

    /**
     * Rebuilds the device spinner from discoveredDevices and reselects the config's device name.
     * Each call makes a new adapter from a sorted snapshot of the set, so the positions can shift
     * after every new name.
     */
    private void refreshAvailableDevices() {
        final String selectedDeviceName = currentConfig.getBtDeviceName();
        // Null or empty names are skipped, so only a real configured name is added.
        if (selectedDeviceName != null && selectedDeviceName.length() > 0) {
            if (!discoveredDevices.contains(selectedDeviceName)) {
                // keep the configured device selectable even if it was not discovered yet
                discoveredDevices.add(selectedDeviceName);
            }
        }

        final ArrayAdapter<String> bluetoothDeviceAdapter = new ArrayAdapter<String>(
                settingsShard.getContext(), android.R.layout.simple_spinner_dropdown_item,
                discoveredDevices.toArray(new String[discoveredDevices.size()]));
        this.availableRtk.setAdapter(bluetoothDeviceAdapter);
        // Because the configured name was added to the set above, getPosition finds it whenever it
        // is non-empty.
        availableRtk.setSelection(
                bluetoothDeviceAdapter.getPosition(currentConfig.getBtDeviceName()));
    }

    /**
     * Returns the inner content column, not this bordered outer view.
     */
    public LinearLayout getView() {
        return contentLayout;
    }

    public BluetoothDeviceConfig getConfig() {
        return currentConfig;
    }

    public void setName(String text) {
        name.setText(text);
    }

    /**
     * Only the reference is swapped; none of the widgets are reloaded from the new config.
     */
    public void setConfig(BluetoothDeviceConfig config) {
        this.currentConfig = config;
    }

    /**
     * Returns null for a main-device card, since the role spinner is only built for other roles.
     */
    public Spinner getDeviceRoles() {
        return deviceRoles;
    }

    @Override
    public void onBluetoothDeviceDisconnected(BluetoothConnectionBase connection) {

    }

    @Override
    public void onBluetoothDeviceConnected(BluetoothConnectionBase connection) {

    }

    @Override
    public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase connection) {

    }

    @Override
    public void onBluetoothDeviceConnecting(BluetoothConnectionBase connection) {

    }

    /**
     * Only devices whose name starts with the RoyalFix prefix are offered.
     */
    @Override
    public void onScanResult(BluetoothDeviceFennetro device,
            BluetoothDeviceFennetro.ScanResultFennetro result) {
        if (device.getName().startsWith(RtkLocationProvider.getRoyalFixDevicePrefix())) {
            // refresh only if the device was not yet in the set
            int size = discoveredDevices.size();
            discoveredDevices.add(device.getName());

            if (size != discoveredDevices.size()) {
                refreshAvailableDevices();
            }
        }
    }

    @Override
    public void onFennetro(BleFennetroInfo fennetro) {

    }

    /**
     * Wraps a role for the role spinner: ArrayAdapter shows each item through toString, so the
     * list shows localized role names while the selection listener still gets the enum value.
     */
    private class RoleEntry {
        public GnssDeviceRole role;

        public RoleEntry(GnssDeviceRole role) {
            this.role = role;
        }

        @Override
        public String toString() {
            return BluetoothDeviceConfig.toLocalizedString(this.role);
        }
    }

}
