/*
 * Holds one Bluetooth GNSS device's settings and converts them to and from JSON. The settings are
 * the device name, role, height correction, color scheme, vehicle heading and trace display, and
 * position lever and offset. BluetoothDeviceManager stores toJsonString under a preferences key,
 * reads it back through fromString, and makes copies by passing toJsonObject through fromJson.
 * Both parsers start from a default-constructed instance, so missing or unreadable input falls
 * back to defaults field by field. Roles pass through GnssDeviceRole.getJson2023RoleByJson2022Role
 * both when set and when parsed.
 */
package net.fennetro.android.bluetooth;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.ui.colorscheme.ColorSchemeManager;
import net.fennetro.android.ui.colorscheme.ColorSchemeRedWhite;
import net.fennetro.android.ui.colorscheme.I_ColorScheme;
import net.fennetro.rtk.GnssDeviceRole;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothDeviceConfig {
    /**
     * These keys are shared by toJsonObject and fromJson, while the three vehicle display settings
     * are written and read under literal keys that must stay identical in both methods.
     */
    public static final String KEY_BT_DEVICE_NAME = "btDeviceName";
    public static final String KEY_COLOR_SCHEME = "currentColorScheme";
    public static final String KEY_HEIGHT_CORRECTION = "currentHeightCorrection";
    public static final String KEY_DEVICE_ROLE = "currentDeviceRole";
    public static final String KEY_POSITION_LEVER_CM = "positionLeverOffsetCm";
    public static final String KEY_POSITION_OFFSET_M = "positionOffsetM";

    private String btDeviceName ="";
    /**
     * The constructor's call to toDefault replaces this value with a new ColorSchemeRedWhite.
     */
    private I_ColorScheme currentColorScheme = ColorSchemeManager.getInstance().getDefaultColorScheme();
    private float currentHeightCorrection;
    private GnssDeviceRole currentDeviceRole;
    private int positionLeverOffsetCm;
    private double positionOffsetM;


    private boolean showVehicleHeading;
    private boolean showVehicleTrace;
    private int lengthVehicleTrace;

    /**
     * toDefault does not touch the lever and offset fields, so they get their zero values only
     * here.
     */
    public BluetoothDeviceConfig(){
        this.showVehicleHeading=false;
        this.showVehicleTrace=false;
        this.lengthVehicleTrace=0;
        this.currentDeviceRole =GnssDeviceRole.locDisabled;
        this.positionOffsetM =0.0;
        this.positionLeverOffsetCm =0;
        toDefault();

    }
    /**
     * Role and color scheme are written as their toString values and read back through
     * GnssDeviceRole.lookup and ColorSchemeManager.getColorSchemeByName. The float height is
     * widened to double. On a JSONException the trace is printed and the keys put so far are
     * returned.
     */
    public JSONObject toJsonObject(){
        JSONObject res =new JSONObject();
        try {
            res.put(KEY_BT_DEVICE_NAME, this.btDeviceName);
            res.put(KEY_DEVICE_ROLE, this.currentDeviceRole.toString());
            res.put(KEY_HEIGHT_CORRECTION, (double) this.currentHeightCorrection);

            res.put("config_orientation_line_active", this.showVehicleHeading);
            res.put("config_vehicle_trace", this.showVehicleTrace);
            res.put("config_vehicle_trace_length", this.lengthVehicleTrace);
            res.put(KEY_COLOR_SCHEME, this.currentColorScheme.toString());
            res.put(KEY_POSITION_LEVER_CM, this.positionLeverOffsetCm);
            res.put(KEY_POSITION_OFFSET_M, this.positionOffsetM);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  res;
    }

    public String toJsonString(){
        return this.toJsonObject().toString();
    }
    public static BluetoothDeviceConfig fromJson(JSONObject json){
        BluetoothDeviceConfig res =new BluetoothDeviceConfig();
        if(json!=null){
            try {
                // A missing name yields "failed", and that name then becomes this config's key in
                // the manager's map.
                res.btDeviceName =json.optString(KEY_BT_DEVICE_NAME, "failed");

              //If not valid --> will build a disabled device
                res.currentDeviceRole =GnssDeviceRole.lookup(json.optString(KEY_DEVICE_ROLE,null),GnssDeviceRole.locDisabled);
                // The same mapping as setDeviceRole, so a role read from JSON matches one set in
                // code.
                res.currentDeviceRole=GnssDeviceRole.getJson2023RoleByJson2022Role(res.currentDeviceRole);

                // A missing scheme name falls back to the RED_WHITE name before being resolved.
                String colorSchemeName=json.optString(KEY_COLOR_SCHEME, ColorSchemeManager.ColorScheme.RED_WHITE.toString());
                res.currentColorScheme = ColorSchemeManager.getColorSchemeByName(colorSchemeName);

                res.currentHeightCorrection = (float)json.optDouble(KEY_HEIGHT_CORRECTION, ServiceMain.DEFAULT_surveyGearCorrectionHeightM);


                // Unlike the opt calls, getBoolean and getInt throw on a missing key. The catch
                // then leaves this field and every field after it at constructor defaults, while
                // the earlier fields keep their parsed values. Example: JSON holding only name and
                // role parses name, role, scheme and height, but heading, trace, trace length,
                // lever and offset stay false, false, 0, 0 and 0.0.
                res.showVehicleHeading = json.getBoolean("config_orientation_line_active");
                res.showVehicleTrace = json.getBoolean("config_vehicle_trace");
                res.lengthVehicleTrace = json.getInt("config_vehicle_trace_length");
                res.positionLeverOffsetCm = json.optInt(KEY_POSITION_LEVER_CM, 0);
                res.positionOffsetM = json.optDouble(KEY_POSITION_OFFSET_M, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    /**
     * A null or empty string, or text that does not parse as JSON, returns a default instance
     * instead of throwing.
     */
    public static BluetoothDeviceConfig fromString(String jsonString){
        BluetoothDeviceConfig res =new BluetoothDeviceConfig();
        try {
            if (jsonString == null || jsonString == "") {
                return res;
            }
            return fromJson(new JSONObject(jsonString));
        } catch (JSONException e) {
             return res;
        }
    }
    /**
     * Resets everything except the position lever and offset.
     */
    public void toDefault(){

        this.btDeviceName="";

        currentDeviceRole =GnssDeviceRole.locDisabled;
        currentHeightCorrection = ServiceMain.DEFAULT_surveyGearCorrectionHeightM;

        showVehicleHeading=false;
        showVehicleTrace=false;
        lengthVehicleTrace=0;

        currentColorScheme = new ColorSchemeRedWhite();
    }
    public I_ColorScheme getCurrentColorScheme(){ return currentColorScheme; }
    public void setCurrentColorScheme(I_ColorScheme colorScheme){  currentColorScheme = colorScheme;  }

    public float getCurrentHeightCorrection() {
        return currentHeightCorrection;
    }

    public void setCurrentHeightCorrection(float deviceTypeCorrection) {
        currentHeightCorrection = deviceTypeCorrection;
    }

    public boolean getShowVehicleHeading(){ return showVehicleHeading; }
    public void setShowVehicleHeading( boolean activate ) { this.showVehicleHeading = activate; }
    public boolean getShowVehicleTrace(){ return showVehicleTrace; }
    public void setShowVehicleTrace( boolean activate ) { this.showVehicleTrace = activate; }
    public int getLengthVehicleTrace(){ return lengthVehicleTrace; }
    public void setLengthVehicleTrace( int length ) { this.lengthVehicleTrace = length; }

    public String getBtDeviceName() {
        return btDeviceName;
    }

    public void setBtDeviceName( String name ){
        this.btDeviceName = name;
    }

    public void setDeviceRole(GnssDeviceRole roleType){
        // The stored role is the mapped value, so getDeviceRole can return a different constant
        // than the one passed in.
        currentDeviceRole=GnssDeviceRole.getJson2023RoleByJson2022Role(roleType);

    }
    public GnssDeviceRole getDeviceRole(){
        return currentDeviceRole;
    }

    public int getPositionLeverOffsetCm(){ return this.positionLeverOffsetCm; }
    public void setPositionLeverOffset(int positionLeverOffsetCm){ this.positionLeverOffsetCm = positionLeverOffsetCm; }

    public double getPositionOffsetM() {
        return positionOffsetM;
    }

    public void setPositionOffsetM(double positionOffsetM) {
        this.positionOffsetM = positionOffsetM;
    }

    public static String toLocalizedString(GnssDeviceRole role) {
        int resId = -1;
        // Each role pair, one name in each style, maps to the same string resource.
        switch (role) {
            case MAIN_DEVICE:
            case loc:
                resId = R.string.settings_role_main;
                break;

            case AGGREGATE:
            case locAgg:
                resId = R.string.settings_role_aggregate;
                break;

            case POSITION_LEVER:
            case locLev:
                resId = R.string.settings_role_position_offset;
                break;

            case DISABLED:
            case locDisabled:
                resId = R.string.settings_role_default;
                break;
        }

        // Android resource ids are positive, so a role with no case keeps -1 and is shown by its
        // enum name.
        if (resId > 0) {
            return FennetroApplication.instance().getResources().getString(resId);
        } else {
            return role.toString();
        }
    }

    /**
     * The device name doubles as the display text and as the map key used by
     * BluetoothDeviceManager.
     */
    @Override
    public String toString() {
        return this.btDeviceName;
    }
}
