package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.Buddylist;
import net.fennetro.android.activity.Messagelist;
import net.fennetro.android.service.StatusEnum;

/** The buttons of the main screen's action bar and its menu, clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainScreenActionBarTest {

    private StandInServer server;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        activity = AppHost.launchMainScreen(app);
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    private View button(String tag) {
        return activity.getFennetroActionBar().findViewWithTag(tag);
    }

    private ImageView icon(String tag) {
        return (ImageView) button(tag);
    }

    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private boolean status(StatusEnum status) throws InterruptedException {
        return AppHost.idleUntil(() -> app.service(false).getConnectionStatus() == status, 10000);
    }

    @Test
    public void connectionButtonTogglesTheConnectionAndItsIconShowsTheStatusAndQueue() throws Exception {
        assertTrue(status(StatusEnum.ALIVE));
        assertTrue(AppHost.idleUntil(() -> drawable(icon("actionbar_button_connection")) == R.drawable.ib_internet_on, 2000));

        button("actionbar_button_connection").performClick();
        assertTrue(status(StatusEnum.DEAD));
        assertTrue(AppHost.idleUntil(() -> drawable(icon("actionbar_button_connection")) == R.drawable.ib_internet_off, 2000));

        // offline, where the client sends no counts of its own that could overwrite this one
        app.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED").putExtra("net.fennetro.android.EXTRA_QUEUE_COUNT", 12345));
        TextView queue = (TextView) ((ViewGroup) button("actionbar_button_connection").getParent()).getChildAt(1);
        assertTrue(AppHost.idleUntil(() -> "\u221E".contentEquals(queue.getText()), 2000));

        button("actionbar_button_connection").performClick();
        assertTrue(status(StatusEnum.ALIVE));
    }

    @Test
    public void longPressOnConnectionButtonRevealsHiddenSettingsButton() {
        ActionBarButton config = (ActionBarButton) activity.getFennetroActionBar().getByTag("actionbar_button_config");
        config.setIsActive(false); // as with oem_ui_show_settings_button_on_startup off
        assertEquals(null, button("actionbar_button_config"));

        assertTrue(button("actionbar_button_connection").performLongClick());
        assertTrue(config.isActive());
        assertNotNull(button("actionbar_button_config"));
        // shown already: the press is left to others
        assertFalse(button("actionbar_button_connection").performLongClick());
    }

    @Test
    public void trackingButtonTogglesTrackingAndWarnsWithoutGps() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        button("actionbar_button_tracking").performClick();
        assertEquals(app.getString(R.string.lang_location_no_gps), ShadowToast.getTextOfLatestToast());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowToast.reset();
        boolean before = app.service(false).getTrackingManager().isStarted();
        button("actionbar_button_tracking").performClick();
        assertTrue(AppHost.idleUntil(() -> app.service(false).getTrackingManager().isStarted() != before, 5000));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void layersButtonOpensLayerSelection() {
        button("actionbar_button_layers").performClick();
        assertSame(activity.getLayerSelectionShard(), activity.getShardManager().getFocusedShard());
        assertTrue(activity.getLayerSelectionShard().getView().isShown());
    }

    @Test
    public void poiButtonOpensPoiFormList() {
        button("actionbar_button_poi").performClick();
        assertSame(activity.getPoiConfigSelectionShard(), activity.getShardManager().getFocusedShard());
        assertTrue(activity.getPoiConfigSelectionShard().getView().isShown());
    }

    @Test
    public void settingsButtonOpensSettings() {
        button("actionbar_button_config").performClick();
        assertSame(activity.getSettingsShard(), activity.getShardManager().getFocusedShard());
        assertTrue(activity.getSettingsShard().getView().isShown());
    }

    @Test
    public void voiceButtonStartsAndStopsListening() {
        button("actionbar_button_voice").performClick();
        assertTrue(activity.getVoiceRecognizer().isListening());
        assertEquals(R.drawable.record_icon_on, drawable(icon("actionbar_button_voice")));
        button("actionbar_button_voice").performClick();
        assertFalse(activity.getVoiceRecognizer().isListening());
        assertEquals(R.drawable.record_icon_off, drawable(icon("actionbar_button_voice")));
    }

    /** The menu button opens the items that do not fit into the bar; with them, buddies and messages. */
    @Test
    public void overflowMenuHoldsTheItemsThatDoNotFit() {
        ActionBar bar = activity.getFennetroActionBar();
        View menuButton = bar.getChildAt(bar.getChildCount() - 1);
        assertEquals(null, menuButton.getTag());
        menuButton.performClick();
        assertTrue(bar.isMenuOpen());
        shadowOf(Looper.getMainLooper()).idle();
        for (String tag : new String[] {"actionbar_button_buddies", "actionbar_button_messages", "actionbar_button_exit"}) {
            assertEquals(null, button(tag));
            assertNotNull(bar.getByTag(tag).getMenuView().getParent());
        }
    }

    @Test
    public void buddiesItemOpensBuddyList() {
        activity.getFennetroActionBar().openMenu();
        activity.getFennetroActionBar().getByTag("actionbar_button_buddies").getMenuView().performClick();
        assertFalse(activity.getFennetroActionBar().isMenuOpen());
        assertEquals(Buddylist.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messagesItemOpensMessages() {
        activity.getFennetroActionBar().openMenu();
        activity.getFennetroActionBar().getByTag("actionbar_button_messages").getMenuView().performClick();
        assertEquals(Messagelist.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
