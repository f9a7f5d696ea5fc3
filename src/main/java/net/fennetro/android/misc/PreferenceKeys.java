/*
 * Collects the key strings the app's settings are stored under, along with default values for some
 * of them that are read from build resources. The key constants are compile-time strings, so
 * reading one does not initialise the class, and a renamed value no longer finds settings already
 * saved under the old string. The defaults are blank static finals. The first read of any of them
 * initialises the class, which runs the static block that looks them all up.
 */
package net.fennetro.android.misc;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;

/**
 * Holds only static members. The keys are ordered by constant name in plain character order, with
 * upper case before lower case, which is why STRING_ follows STRINGSET_ and the mixed-case name
 * comes last.
 */
public class PreferenceKeys {

    /**
     * The stored value is separate from the constant name. Most values begin with config_, but
     * bleWboxRs232EhRelay, bleWhite and the two cfg_ keys do not. Keys are case-sensitive, so the
     * exact spelling, including capitals, must be kept.
     */
    public final static String BOOLEAN_ACCOUNT_NFC_ENABLELOGIN = "config_nfc_enablelogin";
    public final static String BOOLEAN_AUTOUPDATE = "config_autoupdate";
    public final static String BOOLEAN_BLE_WBOX_RS232EH_RELAY = "bleWboxRs232EhRelay";
    public final static String BOOLEAN_ENABLE_VOICE_BUTTON_SCAN = "config_enable_voice_button_scan";
    public final static String BOOLEAN_ENABLE_VOICE_CONTROL = "config_enable_voice_control";
    public final static String BOOLEAN_ENABLE_VOICE_READBACK = "config_enable_voice_readback";
    public final static String BOOLEAN_EXPERTMODE_ACTIVATION = "config_is_expertmode_active";
    public final static String BOOLEAN_FAVORITE_ACTIVE = "config_favorite_active";
    public final static String BOOLEAN_FAVORITE_AT_GPS_POS = "config_favorite_at_gps_pos";
    public final static String BOOLEAN_IS_COLORBLIND = "config_is_colorblind";
    public final static String BOOLEAN_KEEP_GPS_ACTIVE = "config_gps_always_active";
    public final static String BOOLEAN_MAPTYPE_GOOGLE = "config_maptype_google";
    public final static String BOOLEAN_MAPTYPE_GOOGLE_SATELLITE = "config_maptype_google_satellite";
    public final static String BOOLEAN_MAP_FOLLOW_MYSELF = "config_map_follow_myself";
    public final static String BOOLEAN_MOCK_LOCATION_PROVIDER = "config_service_mock_location_provider";
    public final static String BOOLEAN_OVERRIDE_TABLET_MODE = "config_override_display_mode_is_tablet";
    public final static String BOOLEAN_ROYALFIX_LEGACY_CONNECTION = "config_page_royalfix_legacy_connection";
    public final static String BOOLEAN_SERVICE_BOOTLOADER = "config_service_autostart";
    public final static String BOOLEAN_SHOW_LOCATION_PROVIDER_WARNING = "config_locationprovider_warning";
    public final static String BOOLEAN_SHOW_NEW_BUDDIES = "config_track_new_buddys";
    public final static String BOOLEAN_SHOW_NOTIFICATION = "config_service_keep_running";
    public final static String BOOLEAN_TERMINAL_MODE = "config_service_terminal_mode";
    public final static String BOOLEAN_TRACKING_USE_NETWORK_PROVIDER = "config_tracking_use_network_provider";
    public final static String BOOLEAN_USE_LARGE_FONTSIZE = "config_fontsize_large";
    public final static String BOOLEAN_VEHICLE_HEADING = "config_orientation_line_active";
    public final static String BOOLEAN_VEHICLE_TRACE = "config_vehicle_trace";
    public final static String BOOLEAN_VIBRATE_IN_BACKGROUND = "config_service_vibrate_in_background";
    /**
     * The word before the first underscore of the name gives the type the key is meant for. With
     * Android SharedPreferences, reading a key through a getter of a different type from the one
     * it was written with throws ClassCastException.
     */
    public final static String FLOAT_LAST_KNOWN_ACCURACY = "config_last_known_accuracy";
    public final static String INTEGER_MAP_LAST_POSITION_LAT = "config_map_last_position_lat";
    public final static String INTEGER_MAP_LAST_POSITION_LON = "config_map_last_position_lon";
    public final static String INTEGER_MAP_ZOOM_GOOGLE_LEVEL = "config_map_google_zoom_level";
    public final static String INTEGER_MAP_ZOOM_RELATIVE_LEVEL = "config_current_map_zoom_relative_level";
    public final static String INTEGER_POI_IN_POI_TABLE_SIZE = "config_poi_in_poi_table_size";
    public final static String INTEGER_VEHICLE_TRACE_LENGTH = "config_vehicle_trace_length";
    /**
     * These LONG_ keys are separate from the INTEGER_ map-position keys above. Each one must be
     * written and read with the type its own name gives.
     */
    public final static String LONG_LAST_KNOWN_LAT = "config_last_known_lat";
    public final static String LONG_LAST_KNOWN_LON = "config_last_known_lon";
    public final static String LONG_LAST_KNOWN_TIMESTAMP = "config_last_known_timestamp";
    /**
     * OPTION_ constants are plain Strings, like the SELECT_ defaults below. Compare them with
     * equals, because a String read back from storage is generally a different object from the
     * literal.
     */
    public final static String OPTION_AUTOTRACK_ALWAYS = "config_autotrack_always";
    public final static String OPTION_AUTOTRACK_NEVER = "config_autotrack_never";
    public final static String OPTION_AUTOTRACK_WHILE_CHARGING = "config_autotrack_charging";
    public final static String OPTION_AUTOTRACK_WHILE_CHARGING_AND_BLE = "config_autotrack_charging_ble";
    public final static String OPTION_AUTOTRACK_WHILE_RS232EH = "config_autotrack_rs232eh";
    public final static String OPTION_KEEP_SCREEN_ON_ALWAYS = "config_keep_screen_on_always";
    public final static String OPTION_KEEP_SCREEN_ON_NEVER = "config_keep_screen_on_never";
    public final static String OPTION_KEEP_SCREEN_ON_WHILE_CHARGING = "config_keep_screen_on_charging";
    public final static String OPTION_KEEP_SCREEN_ON_WHILE_RS232EH = "config_keep_screen_on_rs232eh";
    public final static String OPTION_STOP_TRACKING_CHARGING = "config_service_stoptracking_charging";
    public final static String OPTION_STOP_TRACKING_DISCHARGING = "config_service_stoptracking_discharging";
    public final static String OPTION_STOP_TRACKING_NEVER = "config_service_stoptracking_never";
    public final static String OPTION_STOP_TRACKING_RS232EHDISCONNECT = "config_service_stoptracking_rs232eh_disconnect";
    /**
     * SELECT_ keys hold string values. Their defaults come from the resource strings read in the
     * static block, not from the OPTION_ constants.
     */
    public final static String SELECT_AUTOTRACKING = "config_service_autotrack";
    public final static String SELECT_KEEP_SCREEN_ON = "config_keep_screen_on_select";
    public final static String SELECT_STOP_TRACKING = "config_service_stoptracking";
    public final static String SHAREDPREFERENCES_USER_CONNECTION_ENABLED = "cfg_user_connection_enabled";
    public final static String SHAREDPREFERENCES_USER_TRACKING_ENABLED = "cfg_user_tracking_enabled";
    /**
     * SharedPreferences has getStringSet for STRINGSET_ keys but no getter for a string list. How
     * this list is encoded is up to the code that writes it.
     */
    public final static String STRINGLIST_FAVORITE_POICONFIGS = "config_favorite_poiconfigs";
    /**
     * The stored key is spelled config_map_addtional_layers. It must stay exactly so, because
     * saved layers are looked up by this string.
     */
    public final static String STRINGSET_MAP_ADDITIONAL_LAYERS = "config_map_addtional_layers";
    public final static String STRING_ACCOUNT_ALIAS = "config_alias";
    public final static String STRING_ACCOUNT_CREDENTIALS_OK = "config_credentials_ok";
    public final static String STRING_ACCOUNT_NFCTAGID = "config_nfc_tag_id";
    public final static String STRING_ACCOUNT_PASSWORD = "config_password";
    public final static String STRING_ACCOUNT_SERVERNAME = "config_ip";
    public final static String STRING_ACCOUNT_SERVERPORT = "config_port";
    public final static String STRING_ACCOUNT_USERNAME = "config_user";
    public final static String STRING_ADDITIONAL_ROYALFIX = "config_additional_royalfix";
    public final static String STRING_AUTOTRANSLATE_LANGUAGE = "config_autotranslate_language";
    public final static String STRING_BLE_WHITELIST = "bleWhite";
    public final static String STRING_BT_DEVICE_CONFIGS = "config_bt_device_configs";
    public final static String STRING_ENABLED_TILELAYERS_JSON = "config_map_enabled_tilelayers_json";
    public final static String STRING_GEOMETRYDB_LOCATION = "config_geometrydb_location";
    public final static String STRING_LAST_KNOWN_PROVIDER = "config_last_known_provider";
    /**
     * Its value ends with an underscore, as do the three ..._PREFIX values below.
     */
    public final static String STRING_LAST_SUCCESSFULL_LOGIN = "config_successful_login_";
    public final static String STRING_LOGIN_PREFIX = "config_login_prefix";
    public final static String STRING_LOGOUT_TIMEOUT_MINUTES = "config_service_logout_timeout";
    public final static String STRING_PIN_ADMIN = "config_pin_admin";
    public final static String STRING_PIN_APP = "config_pin_gui";
    public final static String STRING_PIN_PREFERENCES = "config_pin_settings";
    public final static String STRING_QUEUE_CONNECTION_MAXENTRIES = "config_queue_connection_maxEntries";
    public final static String STRING_ROYALFIX_CONFIG_AGGREGATE = "config_royalfix_aggregate";
    public final static String STRING_ROYALFIX_CONFIG_COURSE_CORRECTION = "config_royalfix_course_correction";
    public final static String STRING_ROYALFIX_CONFIG_DISABLED = "config_royalfix_disabled";
    public final static String STRING_ROYALFIX_CONFIG_MAIN = "config_royalfix_main_device";
    /**
     * The four royalfix config keys above start with this same string. A key built by appending a
     * suffix to it can therefore equal config_royalfix_aggregate,
     * config_royalfix_course_correction, config_royalfix_disabled or config_royalfix_main_device,
     * or fall under the last_agps_timestamp_ and last_fwcheck_ prefixes. Suffixes must avoid
     * these.
     */
    public final static String STRING_ROYALFIX_CONFIG_PREFIX = "config_royalfix_";
    public final static String STRING_ROYALFIX_LAST_AGPS_TIMESTAMP_PREFIX = "config_royalfix_last_agps_timestamp_";
    public final static String STRING_ROYALFIX_LAST_FWCHECK_TS_PREFIX = "config_royalfix_last_fwcheck_";
    public final static String STRING_SPEED_UNIT = "config_speed_unit";
    public final static String STRING_TRACKING_RATE_CSV = "config_tracking_rate";
    public final static String STRING_TRACKING_TRACKNAME = "config_tracking_default_trackname";
    public final static String STRING_VECTOR_LAYERS_JSON = "config_vector_layers";
    /**
     * Its stored value, config_baseStationForced, uses a different word from the constant name.
     */
    public final static String STRING_baseStationCurrentlyInUse = "config_baseStationForced";

    // defaults taken from the OEM resources
    public final static boolean IS_PUBLIC_PLAYSTORE_VARIANT;
    /**
     * Java requires each of these blank finals to be assigned exactly once in the static block, so
     * any new default must get its assignment there.
     */
    public final static boolean BOOLEAN_MAP_FOLLOW_MYSELF_DEFAULT;
    public final static boolean BOOLEAN_SHOW_NOTIFICATION_DEFAULT;
    public final static String SELECT_AUTOTRACKING_DEFAULT;
    public final static String SELECT_STOP_TRACKING_DEFAULT;
    public final static boolean BOOLEAN_SERVICE_BOOTLOADER_DEFAULT;
    public final static String SELECT_KEEP_SCREEN_ON_DEFAULT;
    public final static boolean BOOLEAN_KEEP_GPS_ACTIVE_DEFAULT;
    public final static boolean BOOLEAN_VEHICLE_HEADING_DEFAULT;
    public final static boolean BOOLEAN_AUTOUPDATE_DEFAULT;

    static {
        // Needs FennetroApplication.instance() to be available with resources loaded at first
        // access. If any lookup throws, class initialisation fails and every later use of these
        // defaults fails as well.
        boolean isPublicPlaystoreVariant = FennetroApplication.instance().getResources().getBoolean(R.bool.oem_app_is_public_play_variant);
        // The flag is read once into a local and reused for the derived defaults below, so all
        // three values come from one lookup.
        IS_PUBLIC_PLAYSTORE_VARIANT = isPublicPlaystoreVariant;
        BOOLEAN_MAP_FOLLOW_MYSELF_DEFAULT = FennetroApplication.instance().getResources()
                .getBoolean(R.bool.oem_app_default_follow_myself);
        // This default is derived, not looked up. If the public play variant flag is true, this
        // default and BOOLEAN_SERVICE_BOOTLOADER_DEFAULT are both false; if it is false, both are
        // true.
        BOOLEAN_SHOW_NOTIFICATION_DEFAULT = !isPublicPlaystoreVariant;
        // String defaults are taken from resources as they are, and nothing here checks that they
        // equal one of the OPTION_ values.
        SELECT_AUTOTRACKING_DEFAULT = FennetroApplication.instance().getResources()
                .getString(R.string.oem_app_default_tracking_enabled);
        SELECT_STOP_TRACKING_DEFAULT = FennetroApplication.instance().getResources()
                .getString(R.string.oem_app_default_stop_tracking);
        BOOLEAN_SERVICE_BOOTLOADER_DEFAULT = !isPublicPlaystoreVariant;
        SELECT_KEEP_SCREEN_ON_DEFAULT = FennetroApplication.instance().getResources()
                .getString(R.string.oem_keep_screen_on_by_default);
        BOOLEAN_KEEP_GPS_ACTIVE_DEFAULT = FennetroApplication.instance().getResources()
                .getBoolean(R.bool.oem_gps_active_in_background);
        BOOLEAN_VEHICLE_HEADING_DEFAULT = FennetroApplication.instance().getResources()
                .getBoolean(R.bool.oem_display_vehicle_heading_line);
        // Each value is read once per process, so a later change to the resource configuration
        // does not update these finals.
        BOOLEAN_AUTOUPDATE_DEFAULT = FennetroApplication.instance().getResources()
                .getBoolean(R.bool.oem_app_use_builtin_update_distribution_default);
    }

}
