package net.fennetro.android.ui.shard.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.util.TrackingRate;
import net.fennetro.xbservice.account.AccountTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.server.StandInServer;

/**
 * Settings: the main screen's settings button opens the index, the index opens the pages
 * (behind the settings PIN, except log and about), and each page applies what the user changed
 * when the user goes back. The account comes from the message server's account service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class SettingsShardTest {

    private StandInServer server;
    private ZenviVexAccess accountService;
    private FennetroApplication app;
    private View root;

    @Before
    public void openSettings() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        accountService = AppHost.serveAccount(server.getPort(), new AccountTO("demo", "Demo"));
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        root = AppHost.launch(app).get().getWindow().getDecorView();
        assertTrue(AppHost.idleUntil(() -> root.findViewWithTag("actionbar_button_config") != null
                && app.service(false).getAccountTO() != null, 10000));
        root.findViewWithTag("actionbar_button_config").performClick();
        idle();
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        accountService.disconnect(null);
        server.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) root.findViewById(R.id.stack_shard_frame_title_textview)).getText().toString();
    }

    private void open(String page) {
        AppHost.click(root, page);
    }

    private void back() {
        root.findViewById(R.id.stack_shard_frame_back_imageview).performClick();
        idle();
    }

    /** The row of a quick-input view (title, description, control), found by its title. */
    private View row(String title) {
        return (View) AppHost.findText(root, title).getParent();
    }

    /** The button of a button row, found by the row's title. */
    private void press(String title) {
        ((ViewGroup) row(title).getParent()).getChildAt(1).performClick();
        idle();
    }

    private EditText field(String title) {
        return (EditText) ((ViewGroup) row(title)).getChildAt(2);
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> messages(ListView list) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            messages.add(((LogRecord) list.getAdapter().getItem(i)).getMessage());
        }
        return messages;
    }

    @Test
    public void pinLockGatesPagesButNotLogAndAbout() throws Exception {
        assertEquals("Settings", title());
        KeyValueSettingsStore.instance().putString(KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "config_pin_settings", "4711").commitSettings();

        open("Display");
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText("1234");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Settings", title());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != pin && again.isShowing());
        ((EditText) shadowOf(again).getView()).setText("4711");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Display", title());

        back();
        open("Log");
        assertEquals("Log", title());
    }

    @Test
    public void accountPageLogsInUnderTheChangedAccount() throws Exception {
        open("Account");
        assertEquals("demo", field("User name").getText().toString());
        field("User name").setText("demo2");
        field("Alias").setText("Field crew");
        back();
        assertEquals("Settings", title());
        assertEquals("Field crew", app.sharedPreferences.getString("config_alias", ""));
        assertTrue(AppHost.idleUntil(() -> "demo2".equals(app.service(false).getLoginName())
                && app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 10000));
    }

    @Test
    public void displayPageStoresThePinAndReportsAFailedUpdate() throws Exception {
        open("Display");
        AppHost.click(root, "Colour-blind mode");
        field("Settings PIN").setText("4711");
        // no update server answers at the URL of the app's resources: the check fails and says so
        press("Update now");
        assertTrue(AppHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update download failed"), 5000));
        back();
        assertTrue(KeyValueSettingsStore.instance().getBoolean("config_is_colorblind", false));
        open("Display");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Settings", title());
    }

    @Test
    public void locationPageSetsTheTrackingRateAndClearsGeofences() throws Exception {
        open("Location");
        field("Tracking interval").setText("60");
        field("Tracking distance").setText("25");
        press("Clear geofences");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "net.fennetro.android.BROADCAST_GEOMETRY_UPDATE".equals(i.getAction())));
        back();
        TrackingRate rate = app.service(false).getTrackingRate();
        assertEquals(60, rate.getSendIntervalHeartBeat());
        assertEquals(1, rate.getSwitchIntervalHeartBeat());
        assertEquals(25f, rate.getTrackingToleranceM(), 0.001);
    }

    @Test
    public void audioPageSwitchesVoiceControlOffAndShowsTheHelp() throws Exception {
        assertEquals(View.VISIBLE, root.findViewWithTag("actionbar_button_voice").getVisibility());
        open("Audio");
        press("Voice command help");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AppHost.click(root, "Voice control");
        back();
        assertFalse(app.sharedPreferences.getBoolean("config_enable_voice_control", true));
        assertTrue(root.findViewWithTag("actionbar_button_voice") == null || !root.findViewWithTag("actionbar_button_voice").isShown());
    }

    @Test
    public void favouritesPageStoresItsChoices() throws Exception {
        open("Favourites");
        AppHost.click(root, "At GPS position");
        AppHost.click(root, "Active favourite");
        press("Favourite");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        back();
        assertTrue(app.sharedPreferences.getBoolean("config_favorite_at_gps_pos", false));
        assertFalse(app.sharedPreferences.getBoolean("config_favorite_active", true));
    }

    @Test
    public void extendedPageFindsNoDeviceForFirmwareAndStoresTheRelay() throws Exception {
        open("Extended");
        press("Firmware update");
        assertEquals("No device connected", ShadowToast.getTextOfLatestToast());
        AppHost.click(root, "RS232 relay of the box");
        back();
        assertTrue(KeyValueSettingsStore.instance().getBoolean(KeyValueSettingsStore.Scope.ACCOUNT, "bleWboxRs232EhRelay", false));
    }

    @Test
    public void logPageFiltersTheHistoryAndAppendsNewEntries() throws Exception {
        Logger.getLogger("andB").warning("entry before opening");
        open("Log");
        ListView list = find(root, ListView.class);
        Logger.getLogger("andB").warning("entry while open");
        idle();
        assertTrue(messages(list).contains("entry before opening"));
        assertTrue(messages(list).contains("entry while open"));
        // and what the app logged through slf4j
        assertTrue(messages(list).contains("Connection status POLLING -> ALIVE"));
        find(root, EditText.class).setText("while");
        assertEquals(List.of("entry while open"), messages(list));
    }

    @Test
    public void aboutPageShowsTheAppAndItsVersion() throws Exception {
        open("About Fennetro");
        assertEquals("About Fennetro", title());
        assertNotNull(AppHost.findText(root, "Fennetro"));
        assertNotNull(AppHost.findText(root, "2.9.5.3016"));
    }
}
