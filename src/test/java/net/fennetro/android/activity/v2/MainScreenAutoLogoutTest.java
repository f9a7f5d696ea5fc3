package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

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
import net.fennetro.android.service.StatusEnum;

/** With a logout timeout, the app logs off when the user has not touched it for that long. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainScreenAutoLogoutTest {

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

    @Test
    public void tenSecondsWithoutTouchLogOff() throws Exception {
        assertTrue(AppHost.idleUntil(() -> app.service(false).getConnectionStatus() == StatusEnum.ALIVE, 10000));
        app.sharedPreferences.edit().putString("config_service_logout_timeout", "0,1").commit(); // 6 s, the least is 10
        long now = SystemClock.uptimeMillis();
        long touched = System.currentTimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 400, 0));

        String loggedOut = app.getString(R.string.dialog_logout_timeout);
        assertTrue(AppHost.idleUntil(() -> loggedOut.equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertTrue(System.currentTimeMillis() - touched >= 10000);
        assertEquals(StatusEnum.DEAD, app.service(false).getConnectionStatus());
    }

    /** Minutes with a decimal comma or point; whole seconds, at least 10; 0 (no logout) for none, nonsense or less than 0. */
    @Test
    public void timeoutRules() {
        String[][] cases = {{"1,5", "90"}, {"2", "120"}, {"0.1", "10"}, {"0.01", "0"}, {"", "0"}, {"soon", "0"}, {"-3", "0"}};
        for (String[] c : cases) {
            app.sharedPreferences.edit().putString("config_service_logout_timeout", c[0]).commit();
            assertEquals(c[0], Long.parseLong(c[1]), activity.getAutoLogoutTimoutSec());
        }
    }
}
