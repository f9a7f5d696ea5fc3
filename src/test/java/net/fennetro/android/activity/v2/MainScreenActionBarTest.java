package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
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

/** The buttons of the main screen's action bar (jobs A2-A4, A7-A12, A14), clicked as a user does. */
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

        button("actionbar_button_connection").performClick();
        assertTrue(status(StatusEnum.ALIVE));

        app.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED").putExtra("net.fennetro.android.EXTRA_QUEUE_COUNT", 12345));
        TextView queue = (TextView) ((android.view.ViewGroup) button("actionbar_button_connection").getParent()).getChildAt(1);
        assertTrue(AppHost.idleUntil(() -> "\u221E".contentEquals(queue.getText()), 2000));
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
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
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
}
