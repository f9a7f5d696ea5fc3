package net.fennetro.android.ui.shard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.Screen;
import net.fennetro.android.ui.quickinput.CheckBoxQIView;
import net.fennetro.rtk.GnssDeviceRole;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings shard, RTK page: an option the user checks is stored, with the rover and the base station
 * (none here), when the user goes back to the index.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class RtkSettingsTest {

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void rtkPageStoresWhatTheUserChose() throws Exception {
        FennetroApplication app = AppHost.configure("user1", "secret1", 1);
        Activity activity = (Activity) AppHost.launch(app).get();
        app.sharedPreferences.edit().putString("config_royalfix_wt-r9l-000001", rover().toJsonString()).commit();
        KeyValueSettingsStore settings = KeyValueSettingsStore.instance();

        String mockTitle = app.getString(R.string.config_rtk_mock_location_enable);
        openRtkPage(activity, mockTitle);

        CheckBoxQIView mock = (CheckBoxQIView) Screen.find(activity.getWindow().getDecorView(),
                v -> v instanceof CheckBoxQIView && Screen.find(v, t -> t instanceof android.widget.TextView
                        && mockTitle.contentEquals(((android.widget.TextView) t).getText())) != null);
        mock.performClick();
        AppHost.idleUntil(() -> false, 200);
        assertTrue(mock.isChecked());

        back(activity);

        // the account has no base stations: none is forced
        assertEquals("", settings.getString(KeyValueSettingsStore.Scope.APP, "config_baseStationForced", "x"));
        assertTrue(settings.getBoolean("config_service_mock_location_provider", false));
        assertEquals("wt-r9l-000001", app.service(true).getBluetoothDeviceManager().getRtkDeviceMainConfig(false).getBtDeviceName());
    }

    @Test
    public void additionalDevicesStayWhenThePageIsLeftWithExpertModeOff() throws Exception {
        FennetroApplication app = AppHost.configure("user1", "secret1", 1);
        Activity activity = (Activity) AppHost.launch(app).get();
        // the rover and, kept from a visit in expert mode, a second device
        BluetoothDeviceConfig second = new BluetoothDeviceConfig();
        second.setBtDeviceName("wt-r9l-000002");
        second.setDeviceRole(GnssDeviceRole.locAgg);
        app.sharedPreferences.edit().putString("config_royalfix_wt-r9l-000001", rover().toJsonString())
                .putString("config_royalfix_wt-r9l-000002", second.toJsonString())
                .putString("config_additional_royalfix", "wt-r9l-000002;").commit();

        openRtkPage(activity, app.getString(R.string.config_rtk_mock_location_enable));
        back(activity);

        assertEquals("[wt-r9l-000002]", app.service(true).getBluetoothDeviceManager().getAdditionalRoyalFixConfigs(false).keySet().toString());
    }

    @Test
    public void aClearedCorrectionHeightIsStoredAsZero() throws Exception {
        FennetroApplication app = AppHost.configure("user1", "secret1", 1);
        Activity activity = (Activity) AppHost.launch(app).get();
        BluetoothDeviceConfig rover = rover();
        rover.setCurrentHeightCorrection(1.5f);
        app.sharedPreferences.edit().putString("config_royalfix_wt-r9l-000001", rover.toJsonString()).commit();
        String heightTitle = app.getString(R.string.config_surveyGearCorrectionHeightM);
        openRtkPage(activity, heightTitle);

        EditText height = (EditText) Screen.find((View) Screen.byText(activity, heightTitle).getParent(), v -> v instanceof EditText);
        height.setText("");
        height.onEditorAction(EditorInfo.IME_ACTION_DONE);
        back(activity);

        assertEquals(0f, app.service(true).getBluetoothDeviceManager().getRtkDeviceMainConfig(false).getCurrentHeightCorrection(), 0f);
    }

    /** The rover used before, kept in the settings. */
    private static BluetoothDeviceConfig rover() {
        BluetoothDeviceConfig rover = new BluetoothDeviceConfig();
        rover.setBtDeviceName("wt-r9l-000001");
        rover.setDeviceRole(GnssDeviceRole.loc);
        return rover;
    }

    /** From the main screen through the connection button's settings to the RTK page, until the title is shown. */
    private static void openRtkPage(Activity activity, String title) throws Exception {
        assertTrue(AppHost.idleUntil(() -> Screen.actionBarButton(activity, "actionbar_button_connection") != null, 20000));
        Screen.actionBarButton(activity, "actionbar_button_connection").performLongClick();
        assertTrue(AppHost.idleUntil(() -> Screen.actionBarButton(activity, "actionbar_button_config") != null, 5000));
        Screen.actionBarButton(activity, "actionbar_button_config").performClick();
        assertTrue(AppHost.idleUntil(() -> Screen.byId(activity, R.id.settings_index_rtk) != null, 5000));
        Screen.byId(activity, R.id.settings_index_rtk).performClick();
        assertTrue(AppHost.idleUntil(() -> Screen.byText(activity, title) != null, 5000));
    }

    private static void back(Activity activity) throws Exception {
        View back = Screen.find(activity.getWindow().getDecorView(),
                v -> v.getId() == R.id.stack_shard_frame_back_imageview || v.getId() == R.id.window_shard_frame_back_imageview);
        back.performClick();
        AppHost.idleUntil(() -> false, 200);
    }
}
