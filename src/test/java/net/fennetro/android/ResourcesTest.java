package net.fennetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennetro.android.bluetooth.ble.GenerateKey;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's manifest, layouts, strings and by-name resources against what the code does with them.
 * The app's own Application runs, as the project's views use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Per layout: its name, the class the code casts the inflated root to (View: no cast), then each
     * view id the code looks up in it with the class it casts the view to (no class: used as a View).
     * Short class names are android.widget classes.
     */
    private static final String[] LAYOUTS = {
        "about_view ScrollView about_authors:TextView about_copyright:TextView about_legal:TextView about_portalurl about_portalurldetails:TextView about_title:TextView about_version:TextView about_versioncode:TextView",
        "accountexpired View accountexpired_call:Button accountexpired_mail:Button accountexpired_message:TextView",
        "actionbar_home_button View actionbar_bt_icon:ImageView actionbar_button_home_image:ImageView actionbar_button_home_precision_label:TextView",
        "actionbar_menu_item_button LinearLayout fennetro_actionbar_button_menu_icon:ImageView fennetro_actionbar_button_menu_text:TextView",
        "actionbar_sommerdienst_view RelativeLayout actionbar_sommerdienst_front:ImageView actionbar_sommerdienst_strip:ImageView actionbar_sommerdienst_tail:ImageView",
        "actionbar_wbox_view RelativeLayout actionbar_wbox_icon:ImageView actionbar_wbox_label:TextView",
        "actionbar_winterdienst_view RelativeLayout actionbar_winterdienst_gqm:TextView actionbar_winterdienst_icon:ImageView actionbar_winterdienst_m:TextView",
        "addbuddy_dialog View addbuddy_button:Button addbuddy_text:EditText",
        "base_station_ntrip_configure_dialog View base_station_configure_dialog_cancel:Button base_station_configure_dialog_label:EditText base_station_configure_dialog_mount_point_layout:LinearLayout base_station_configure_dialog_ok:Button base_station_configure_dialog_password:EditText base_station_configure_dialog_port:EditText base_station_configure_dialog_server:EditText base_station_configure_dialog_user:EditText show_pass_btn:ImageView",
        "buddy_dialog View buddydialog_follow:CheckBox buddydialog_notify:CheckBox buddydialog_removebuddy_button:Button buddydialog_sendmessage_button:Button buddydialog_seticon:ImageButton buddydialog_setlabel:Spinner buddydialog_showonmap:CheckBox buddydialog_table_permissions_inbound:TableLayout buddydialog_table_permissions_outbound:TableLayout buddydialog_trail:CheckBox",
        "buddy_dialog_row View buddydialog_row_checkbox:CheckBox buddydialog_row_text:TextView",
        "buddylist_row View buddy_alias:TextView buddy_loginname:TextView buddy_map_marker:ImageView buddylist_showonmap:ImageView",
        "buddylist_view View buddy_empty buddy_listview:ListView buddy_toolbar:androidx.appcompat.widget.Toolbar",
        "dialog_missing_network_configuration View dialog_mnc_generate_account:Button dialog_mnc_ok:Button",
        "dialog_set_geometry_label View dialog_geometry_label_bgcol:ImageButton dialog_geometry_label_fgcol:ImageButton dialog_geometry_label_ok:Button dialog_geometry_label_scale:NumberPicker dialog_geometry_label_text:EditText",
        "divider View",
        "fennetro_activity View activityRoot fennetro_activity_actionbar:net.fennetro.android.activity.v2.ActionBar fennetro_activity_map_view:net.fennetro.android.openstreetmap.FennetroMapView fennetro_activity_shard_layout:LinearLayout",
        "height_spacer View",
        "listitem_basic RelativeLayout listitem_basic_checkbox:CheckBox listitem_basic_icon:ImageView listitem_basic_title:TextView",
        "loginfailed View dialog_loginfailed_connectbutton:Button dialog_loginfailed_password:EditText dialog_loginfailed_user:EditText",
        "map_draggable_baloon View map_draggable_balloon_cancel_button:Button map_draggable_balloon_coordsystem:Spinner map_draggable_balloon_drag_text_view:TextView map_draggable_balloon_gps_avg:CheckBox map_draggable_balloon_gps_button:Button map_draggable_balloon_h:EditText map_draggable_balloon_h_label:TextView map_draggable_balloon_ok_button:Button map_draggable_balloon_search_btn:ImageButton map_draggable_balloon_statusline:TextView map_draggable_balloon_text:TextView map_draggable_balloon_x:EditText map_draggable_balloon_x_label:TextView map_draggable_balloon_y:EditText map_draggable_balloon_y_label:TextView",
        "messagelist_row View message_alias:TextView message_button_action:Button message_button_answer:Button message_button_delete:Button message_icon:ImageView message_loginname:TextView message_text:TextView message_time:TextView",
        "messagelist_view View messagelist_linearlayout:LinearLayout messagelist_scrollview:ScrollView messagelist_toolbar:androidx.appcompat.widget.Toolbar",
        "netwake_base_station_configure_dialog View base_station_configure_dialog_cancel:Button base_station_configure_dialog_label:EditText base_station_configure_dialog_ok:Button base_station_configure_dialog_server:EditText",
        "packagelist_row View package_buy_button:Button package_details:TextView package_icon:ImageView package_option_button:Button package_option_container:LinearLayout package_subtitle:TextView package_title:TextView",
        "picker_industry_minutes LinearLayout hour:kankan.wheel.widget.WheelView mins:kankan.wheel.widget.WheelView poirow_title:TextView",
        "poi_attrib_list_dialog LinearLayout poi_attrib_list_dialog_filterCheckBox:LinearLayout poi_attrib_list_dialog_filterEdit:EditText poi_attrib_list_dialog_filterInfo:TextView poi_attrib_list_dialog_filterLayout:LinearLayout poi_attrib_list_dialog_listEntries:ListView poi_attrib_list_dialog_ok:Button poi_attrib_list_filter_checkbox:CheckBox poi_attrib_list_filter_info:TextView poi_attrib_list_filter_label:TextView",
        "poi_in_poi_container View poi_in_poi_addbutton:ImageButton poi_in_poi_icon:ImageButton poi_in_poi_itemlist:LinearLayout poi_in_poi_searchfield:EditText poi_in_poi_title:TextView",
        "poi_in_poi_item View poi_in_poi_item_children_menu:ImageButton poi_in_poi_item_clear:ImageButton poi_in_poi_item_edit:ImageButton poi_in_poi_item_navigate:ImageButton poi_in_poi_item_poitask_openpdf:ImageButton poi_in_poi_item_titel:TextView",
        "poi_in_poi_table_container View poi_in_poi_table_addbutton:ImageButton poi_in_poi_table_drag_handle:TextView poi_in_poi_table_icon:ImageButton poi_in_poi_table_itemlist:LinearLayout poi_in_poi_table_title:TextView",
        "poi_row_audio LinearLayout poirow_audio_progress:ProgressBar poirow_clear:ImageButton poirow_record:ImageButton poirow_title:TextView",
        "poi_row_autocomplete LinearLayout poi_attrib_autocomplete_filter_checkbox:CheckBox poi_attrib_autocomplete_filter_info:TextView poi_attrib_autocomplete_filter_label:TextView poi_attrib_autocomplete_filterlayout:LinearLayout poirow_field:AutoCompleteTextView poirow_title:TextView",
        "poi_row_bool LinearLayout poirow_field:CheckBox poirow_title:TextView",
        "poi_row_button LinearLayout poirow_field:Button poirow_title:TextView",
        "poi_row_datetime LinearLayout poirow_date_button:ImageButton poirow_datetime_inner_layout:LinearLayout poirow_time_button:ImageButton poirow_title:TextView poirow_value:TextView",
        "poi_row_document LinearLayout poirow_document_icon:ImageButton poirow_document_value:TextView poirow_title:TextView",
        "poi_row_gnss_info View poirow_gnss_clear:ImageButton poirow_gnss_inner_layout:LinearLayout poirow_gnss_measure:ImageButton poirow_gnss_measure_quick:ImageButton poirow_gnss_value:TextView poirow_title:TextView",
        "poi_row_label LinearLayout poirow_label_value:TextView poirow_title:TextView",
        "poi_row_photo LinearLayout poirow_clear:ImageButton poirow_open:ImageButton poirow_photo_buttonbar:LinearLayout poirow_photo_image:ImageView poirow_photo_inner_layout:LinearLayout poirow_photo_progressbar:ProgressBar poirow_rotate_left:ImageButton poirow_rotate_right:ImageButton poirow_save:ImageButton poirow_shoot:ImageButton poirow_title:TextView",
        "poi_row_select LinearLayout poirow_button:Button poirow_open_referenced:ImageButton poirow_record:ImageButton poirow_scan:ImageButton poirow_title:TextView",
        "poi_row_signature LinearLayout poirow_clear:ImageButton poirow_draw:ImageButton poirow_signature_image:ImageView poirow_signature_inner_layout:LinearLayout poirow_title:TextView",
        "poi_row_text LinearLayout poirow_field:EditText poirow_launch_mail:ImageButton poirow_launch_phonecall:ImageButton poirow_launch_sms:ImageButton poirow_record:ImageButton poirow_scan:ImageButton poirow_title:TextView",
        "poi_row_text_simple LinearLayout poirow_field:EditText poirow_title:TextView",
        "poi_row_vcard LinearLayout poirow_title:TextView",
        "poi_row_vectoroverlay LinearLayout poirow_geometry_add_gps:ImageButton poirow_geometry_add_gps_point:ImageButton poirow_geometry_add_line:ImageButton poirow_geometry_add_point:ImageButton poirow_geometry_add_poly:ImageButton poirow_geometry_draghandle:TextView poirow_geometry_editing:ImageButton poirow_geometry_finish_gps_line:ImageButton poirow_geometry_finish_gps_point:ImageButton poirow_geometry_finish_gps_polygon:ImageButton poirow_geometry_gps_cancel:ImageButton poirow_geometry_mapview:net.fennetro.android.openstreetmap.FennetroMapView poirow_geometry_pending_load_blocklabel poirow_geometry_toolbar_gps:LinearLayout poirow_geometry_toolbar_main:LinearLayout poirow_geometry_tracking:ImageButton poirow_title:TextView",
        "poi_row_webview LinearLayout poirow_title:TextView webView:net.fennetro.android.ui.inputview.FennetroWebView",
        "poi_select_line LinearLayout poi_select_checkbox:CheckBox poi_select_icon:ImageView poi_select_label:TextView",
        "polter_detection_activity View polter_detection_image_view:net.fennetro.android.ui.LogDetectionImageView polter_detection_ok_button:Button",
        "qi_selectbox LinearLayout qi_selectbox_description:TextView qi_selectbox_selectbox:Spinner qi_selectbox_title:TextView",
        "qi_timerange RelativeLayout qi_timerange_date_from:Button qi_timerange_date_to:Button qi_timerange_description:TextView qi_timerange_time_from:Button qi_timerange_time_to:Button qi_timerange_title:TextView",
        "quickbuddy_dialog View qbuddylist:TableLayout",
        "quickbuddy_row View qbuddylist_alias:TextView qbuddylist_follow:ImageView qbuddylist_icon:ImageView qbuddylist_loginname:TextView qbuddylist_showonmap:ImageView",
        "report_search_view View EditBox:EditText report_search_view_1:LinearLayout",
        "reversegeocoding_view View reversegeocode_moreinfo:ImageView reversegeocode_progress:ProgressBar reversegeocode_resultview:TextView reversgeocode_label:TextView",
        "shard_geocoding LinearLayout geocoding_layer:Spinner geocoding_layout_inputviews:LinearLayout geocoding_no_results:TextView geocoding_progress:ProgressBar geocoding_result:ListView geocoding_search_btn:Button",
        "shard_listitem_layer View shard_listitem_layer_additional_layers:ImageButton shard_listitem_layer_checkbox:net.fennetro.android.ui.FennetroSwitch shard_listitem_layer_gisstyle:TextView shard_listitem_layer_icon:ImageView shard_listitem_layer_stylescript:ImageButton shard_listitem_layer_subtitle:TextView shard_listitem_layer_title:TextView shard_listitem_layer_transparency:com.google.android.material.slider.Slider",
        "shard_listitem_layer_favorite View shard_listitem_layer_favorite_delete:ImageButton shard_listitem_layer_favorite_load:ImageButton shard_listitem_layer_favorite_save:ImageButton shard_listitem_layer_favorite_title:EditText",
        "shard_listitem_layer_header View shard_listitem_layer_header_text:TextView",
        "shard_listitem_mapdataset LinearLayout shard_listitem_layer_icon:ImageView shard_listitem_mapdataset_delete:ImageButton shard_listitem_mapdataset_label:TextView shard_listitem_mapdataset_progress:ProgressBar shard_listitem_tileset_sublabel:TextView",
        "shard_listitem_poiconfigs View shard_listitem_poi_icon:ImageView shard_listitem_subtitle:TextView shard_listitem_title:TextView",
        "shard_listitem_poitasks LinearLayout shard_listitem_detail_del_editorstate:Button shard_listitem_detail_sendagain:Button shard_listitem_detail_text:TextView shard_listitem_poitask_btngrid:net.fennetro.android.ui.shard.poilist.PoiListButtonGridLayout shard_listitem_poitask_children_menu:ImageButton shard_listitem_poitask_delete:ImageButton shard_listitem_poitask_display_details:LinearLayout shard_listitem_poitask_link_button:ImageButton shard_listitem_poitask_navigate:ImageButton shard_listitem_poitask_openpdf:ImageButton shard_listitem_poitask_show_on_map:ImageButton shard_listitem_syncstate:ImageView shard_listitem_title:TextView",
        "shard_my_location_details LinearLayout shard_my_location_content_layout:LinearLayout shard_my_location_scrollview:ScrollView shard_my_location_tab_layout:com.google.android.material.tabs.TabLayout",
        "shard_poi LinearLayout shard_poi_addbutton:Button shard_poi_delete_button:ImageButton shard_poi_header:TextView shard_poi_header_layout:LinearLayout shard_poi_in_poi_addbutton:Button shard_poi_in_poi_updatebutton:Button shard_poi_inputview_container shard_poi_move_location_button:ImageButton shard_poi_navi_button:ImageButton shard_poi_scroll_view:net.fennetro.android.ui.shard.poi.VerboseScrollView shard_poi_updatebutton:Button",
        "shard_poi_selection LinearLayout poi_tasklist_button:ImageButton shard_poi_selection_list:ListView shard_poi_selection_list_empty_placeholder:TextView shard_poi_selection_loading_layout:LinearLayout shard_poi_selection_new_poi_button:Button shard_poi_selection_search_box:EditText",
        "shard_poiconfig_selection LinearLayout shard_poiconfig_empty_placeholder:TextView shard_poiconfig_selection_list:ListView",
        "shard_settings_index ScrollView settings_index_account:LinearLayout settings_index_audio:LinearLayout settings_index_extended:LinearLayout settings_index_favorites:LinearLayout settings_index_gui:LinearLayout settings_index_locations:LinearLayout settings_index_mapmanager:LinearLayout settings_index_rtk:LinearLayout settings_index_show_about:LinearLayout settings_index_show_about_textview:TextView settings_index_show_log:LinearLayout",
        "shard_setup LinearLayout shard_setup_ip:com.google.android.material.textfield.MaterialAutoCompleteTextView shard_setup_password:EditText shard_setup_port:EditText shard_setup_retrieve_account_button:Button shard_setup_retrieve_account_progressbar:ProgressBar shard_setup_save:Button shard_setup_serverconfig_container_layout:LinearLayout shard_setup_serverconfig_container_togglebutton:com.google.android.material.button.MaterialButton shard_setup_username:net.fennetro.android.ui.PrefixEditText",
        "stack_shard_frame LinearLayout stack_shard_content_layout stack_shard_frame_back_imageview:ImageView stack_shard_frame_close_imageview:ImageView stack_shard_frame_icon_imageview:ImageView stack_shard_frame_save_imageview:ImageView stack_shard_frame_share_imageview:ImageView stack_shard_frame_title_textview:TextView",
        "unlicensed_dialog View unlicensed_marketbutton:Button",
        "window_shard_frame net.fennetro.android.ui.TouchInterceptableLinearLayout window_shard_content_layout:LinearLayout window_shard_frame_back_imageview:ImageView window_shard_frame_close_imageview:ImageView window_shard_frame_icon_imageview:ImageView window_shard_frame_save_imageview:ImageView window_shard_frame_share_imageview:ImageView window_shard_frame_title_textview:TextView",
        "writemessage_view View button_sendmessage:Button messagereceiver:Spinner messagetext:EditText writemessage_toolbar:androidx.appcompat.widget.Toolbar",
    };

    /** Per string the code formats: its name and arguments of the types the code passes. */
    private static final Object[][] FORMATTED = {
        {"about_authors", "Examplesoft"}, {"about_copyright", "2024"}, {"about_legal", "mail"},
        {"about_portalurldetails", "http://portal", "login", "pw", "unlimited"}, {"autoupdate_title", "Fennetro"},
        {"bluetooth_connected", "dev"}, {"bluetooth_disconnected", "dev"}, {"bt_firmware_update_dlg_text", "dev", "1.0", "1.1"},
        {"buddydialog_removebuddy_confirm", "bob"}, {"dialog_poi_selection_no_poitasks", "Trees"}, {"dialog_poi_selection_task_count", 3},
        {"dialog_poi_selection_task_title", "Trees"}, {"lang_app_launch_progress_title", "Fennetro"}, {"lang_hello", "Ann", "Lee"},
        {"lang_minmax_error", 1L, 9L}, {"lang_minmax_error_decimal", 0.5d, 9.5d}, {"lang_poi_delete_cfg_long", "Trees"},
        {"lang_position_bearing_indicator", 20f, 150.5f, 4f}, {"lang_position_heightGeoidPrecise", "EGM96"}, {"lang_position_utm", "32U"},
        {"lang_surveyGearCorrectionHeightM", "2.0 m"}, {"lang_voicerecognition_create_poi", "tree"}, {"lang_voicerecognition_tap_button", "send"},
        {"map_tool_reversegeocode_area", 12.5d}, {"map_tool_reversegeocode_area_and_perimeter", 12.5d, 14d}, {"map_tool_reversegeocode_length", 3d},
        {"notification_task_count_more", 5}, {"poi_data_collection_error", "x"}, {"poi_gis_style_error_no_pois", "layer"},
        {"poi_gis_style_info_assign_layer_style", "s"}, {"poi_gis_style_turn_on_layer", "s"}, {"poi_gis_style_warn_unknown_style", "s"},
        {"poi_no_write_permission", "owner"}, {"poi_plausi_mandatory", "Height", "12", "0", "10"}, {"rtk_bluetooth_rtcm_age", 3},
        {"rtk_edit_mode_averaging", "4"}, {"settings_category_show_about_info", "Fennetro"}, {"settings_extended_firmware_update_no_update", "1.1", "dev"},
        {"settings_extended_firmware_update_notpossible", "dev", "1.0"}, {"settings_extended_firmware_update_oldvernotknown", "dev"},
        {"settings_extended_firmware_update_searching", new StringBuilder("dev")}, {"settings_locations_vehicle_trace_length", 40},
        {"settings_mapdataset_state_downloading", 1.5d}, {"shard_layer_list_fav_confirm_delete", "fav"}, {"shard_layer_list_fav_confirm_save", "fav"},
        {"toast_error_connection_authentication", "bob"}, {"toast_error_no_position_for_buddy", "bob"}, {"toast_new_poi_config", "Trees#3"},
        {"toast_new_poi_task", 2, "a, b"}, {"watcheeclient_poi_auth_error", "403"},
        {"setup3c_message_accountretrieved", "login", "pw", "2030-01-01", "http://portal"}, {"setup4b_message_accountgenerated", "login", "pw", "2030-01-01", "http://portal"},
        {"lang_position_description_buddy", "2024-05-01 12:00", 52.5d, 13.4d, 90, 30, "7 fix", "5230.00N", "01324.00E"},
        // shown by showToast(stringId, argument) with one argument
        {"account_nfc_connectinfo", "bob"}, {"poi_generateNumber_error", "x"},
        {"poi_gis_style_error_attribute_must_be_defined", "a"}, {"poi_gis_style_error_attribute_must_must_exist", "a"},
        {"poi_gis_style_rule_error_attribute_must_must_exist", "a"}, {"poi_pdf_error", "x"}, {"poi_pdf_reader_not_found", "x.pdf"},
        {"toast_poi_queued", "Tree 1"}, {"toast_poi_sent", "Tree 1"},
    };

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        List<String> waiting = new ArrayList<>();
        for (String row : LAYOUTS) {
            String[] cols = row.split(" ");
            List<Class<?>> classes = new ArrayList<>();
            for (int i = 1; i < cols.length; i++) {
                int colon = cols[i].indexOf(':');
                classes.add(i == 1 ? viewClass(cols[1]) : colon < 0 ? View.class : viewClass(cols[i].substring(colon + 1)));
            }
            if (classes.contains(null)) { // a view class of the project that is not in the build yet
                waiting.add(cols[0]);
                continue;
            }
            View root = LayoutInflater.from(context).inflate(field(R.layout.class, cols[0]), new FrameLayout(context), false);
            assertTrue(cols[0] + " root", classes.get(0).isInstance(root));
            for (int i = 2; i < cols.length; i++) {
                String id = cols[i].split(":")[0];
                View view = root.findViewById(field(R.id.class, id));
                assertNotNull(cols[0] + " has no " + id, view);
                assertTrue(cols[0] + ": " + id + " is a " + view.getClass().getName(), classes.get(i - 1).isInstance(view));
            }
        }
        System.out.println("Layouts waiting for their view classes: " + waiting);
    }

    @Test
    public void everyFormattedStringTakesTheArgumentsTheCodePasses() throws Exception {
        Resources res = context.getResources();
        Pattern placeholder = Pattern.compile("%(\\d+)\\$");
        for (Object[] row : FORMATTED) {
            int id = field(R.string.class, (String) row[0]);
            Set<String> positions = new HashSet<>();
            Matcher m = placeholder.matcher(res.getString(id));
            while (m.find()) positions.add(m.group(1));
            Object[] args = java.util.Arrays.copyOfRange(row, 1, row.length);
            assertEquals(row[0] + " placeholders", args.length, positions.size());
            String text = res.getString(id, args); // a wrong type throws IllegalFormatConversionException
            assertTrue(row[0] + ": " + text, text.contains(String.valueOf(args[0])) || !(args[0] instanceof CharSequence));
        }
    }

    @Test
    public void manifestDeclaresTheComponentsTheCodeStarts() throws Exception {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = pm.queryIntentActivities(launcher, 0);
        assertEquals(1, launchers.size());
        assertEquals("net.fennetro.android.activity.v2.FennetroActivity", launchers.get(0).activityInfo.name);
        for (String activity : new String[] {"activity.Buddylist", "activity.Messagelist", "activity.SendMessage", "activity.MessageDialog",
                "activity.LoginFailedDialog", "activity.AccountExpired", "activity.AccountInvalidImei", "activity.UnlicensedDialog",
                "activity.ExceptionDialog", "activity.MockLocationEnableDialog", "activity.AutoUpdater", "activity.LogDetectionActivity",
                "extensions.PackageConfigurationActivity", "extensions.RegattaSelectionActivity"}) {
            assertNotNull(activity, pm.getActivityInfo(new ComponentName(context, "net.fennetro.android." + activity), 0));
        }
        assertNotNull(pm.getServiceInfo(new ComponentName(context, "net.fennetro.android.service.TrackingService"), 0));
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT}) {
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(action).setPackage(context.getPackageName()), 0);
            assertEquals(action, "net.fennetro.android.service.ServiceLoader", receivers.get(0).activityInfo.name);
        }
        assertEquals("androidx.core.content.FileProvider", pm.resolveContentProvider("net.fennetro.android.provider", 0).name);
    }

    @Test
    public void resourcesAndAssetsLookedUpByNameExist() throws Exception {
        Resources res = context.getResources();
        Class<?> mimeTypes = optionalClass("net.fennetro.util.MimeTypeEnum");
        if (mimeTypes != null) { // DocumentInputView's icon of each document type
            for (Object type : mimeTypes.getEnumConstants()) {
                String icon = (String) mimeTypes.getMethod("getIconName").invoke(type);
                if (!type.toString().equals("INVALID")) {
                    assertNotEquals(icon, 0, res.getIdentifier(icon.replace(".png", ""), "drawable", context.getPackageName()));
                }
            }
        }
        Class<?> generateKey = optionalClass("net.fennetro.android.bluetooth.ble.GenerateKey");
        if (generateKey != null) { // the BLE protocol's private key
            Object key = generateKey.getConstructor(Context.class).newInstance(context);
            assertNotNull(generateKey.getMethod("getPrivate").invoke(key));
        }
        for (String asset : new String[] {"zenviVex.properties", "htmlhelp/speech/help.html", "webview/videoFullSizeTemplate.html",
                "webview/d3js/d3js_test_statusbar.html", "detector.svm"}) {
            try (InputStream in = context.getAssets().open(asset)) {
                assertTrue(asset, in.read() >= 0);
            }
        }
    }

    @Test
    public void keyResourceThatDoesNotParseFailsTheKeyLoad() {
        Resources res = context.getResources();
        Context badKey = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream("not a key".getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        };
        assertThrows(IllegalStateException.class, () -> new GenerateKey(badKey));
    }

    @Test
    public void holidayAssetsReadAsTheAppReadsThem() throws Exception {
        for (String country : new String[] {"de_DE", "de_CH", "de_AT", "en_US", "fr_FR"}) {
            assertTrue(country, PropertyCollections.parseXml(asset("holidays/holiday_" + country + ".xml")).size() > 0);
        }
        PropertyCollections germany = PropertyCollections.parseXml(asset("holidays/holiday_de_DE.xml"));
        assertEquals("1st Christmas day", germany.getClazz("by").get("2024-12-25").getValue());
        PropertyCollection translations = PropertyCollection.parseXml(
                new String(asset("holidays/holidayDescriptionsTranslations.xml"), StandardCharsets.UTF_8));
        assertEquals("Neujahr", translations.get("New Year's Day").getFlag("de", null));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return IOUtils.toByteArray(in);
        }
    }

    private static int field(Class<?> rClass, String name) throws Exception {
        return rClass.getField(name).getInt(null);
    }

    private static Class<?> viewClass(String name) {
        return name.equals("View") ? View.class : optionalClass(name.contains(".") ? name : "android.widget." + name);
    }

    private static Class<?> optionalClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
