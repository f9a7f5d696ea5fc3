package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.TrackingService;

/** The exit item of the action bar's menu; a click closes the screen, a long click ends the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainScreenExitTest {

    private StandInServer server;
    private FennetroApplication app;
    private FennetroActivity activity;
    private View exit;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        activity = AppHost.launchMainScreen(app);
        activity.getFennetroActionBar().openMenu();
        exit = activity.getFennetroActionBar().getByTag("actionbar_button_exit").getMenuView();
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    @Test
    public void clickAnnouncesExitAndFinishes() throws Exception {
        exit.performClick();
        assertFalse(activity.getFennetroActionBar().isMenuOpen());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.stream().filter(i -> "net.fennetro.android.BROADCAST_EXIT".equals(i.getAction())).findFirst().get();
        assertEquals(Process.myPid(), broadcast.getIntExtra("ACTIVITY_PID", 0));
        assertTrue(AppHost.idleUntil(activity::isFinishing, 3000));
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void longClickStopsTheServiceAndEndsTheProcess() throws Exception {
        assertTrue(exit.performLongClick());
        assertTrue(AppHost.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 3000));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
