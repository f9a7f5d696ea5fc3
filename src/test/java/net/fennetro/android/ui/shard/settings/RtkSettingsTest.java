package net.fennetro.android.ui.shard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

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
        // the rover used before, kept in the settings
        BluetoothDeviceConfig rover = new BluetoothDeviceConfig();
        rover.setBtDeviceName("wt-r9l-000001");
        rover.setDeviceRole(GnssDeviceRole.loc);
        app.sharedPreferences.edit().putString("config_royalfix_wt-r9l-000001", rover.toJsonString()).commit();
        KeyValueSettingsStore settings = KeyValueSettingsStore.instance();

        assertTrue(AppHost.idleUntil(() -> Screen.actionBarButton(activity, "actionbar_button_connection") != null, 20000));
        Screen.actionBarButton(activity, "actionbar_button_connection").performLongClick();
        assertTrue(AppHost.idleUntil(() -> Screen.actionBarButton(activity, "actionbar_button_config") != null, 5000));
        Screen.actionBarButton(activity, "actionbar_button_config").performClick();
        assertTrue(AppHost.idleUntil(() -> Screen.byId(activity, R.id.settings_index_rtk) != null, 5000));
        Screen.byId(activity, R.id.settings_index_rtk).performClick();
        String mockTitle = app.getString(R.string.config_rtk_mock_location_enable);
        assertTrue(AppHost.idleUntil(() -> Screen.byText(activity, mockTitle) != null, 5000));

        CheckBoxQIView mock = (CheckBoxQIView) Screen.find(activity.getWindow().getDecorView(),
                v -> v instanceof CheckBoxQIView && Screen.find(v, t -> t instanceof android.widget.TextView
                        && mockTitle.contentEquals(((android.widget.TextView) t).getText())) != null);
        mock.performClick();
        AppHost.idleUntil(() -> false, 200);
        assertTrue(mock.isChecked());

        View back = Screen.find(activity.getWindow().getDecorView(),
                v -> v.getId() == R.id.stack_shard_frame_back_imageview || v.getId() == R.id.window_shard_frame_back_imageview);
        back.performClick();
        AppHost.idleUntil(() -> false, 200);

        // the account has no base stations: none is forced
        assertEquals("", settings.getString(KeyValueSettingsStore.Scope.APP, "config_baseStationForced", "x"));
        assertTrue(settings.getBoolean("config_service_mock_location_provider", false));
        assertEquals("wt-r9l-000001", app.service(true).getBluetoothDeviceManager().getRtkDeviceMainConfig(false).getBtDeviceName());
    }
}
