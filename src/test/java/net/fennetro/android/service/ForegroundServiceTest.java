package net.fennetro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotification;

/** The service runs in the foreground with a notification of its state, unless the user switches it off. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void notificationShowsTheStateUntilSwitchedOff() throws Exception {
        TrackingService service = ServiceMain.instance(null, null, null).getTrackingService();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(AppHost.idleUntil(() -> notifications.getActiveNotifications().length == 1 && "connected, no tasks".equals(
                ShadowNotification.class.cast(shadowOf(notifications.getActiveNotifications()[0].getNotification())).getContentText()), 5000));
        assertEquals(notifications.getActiveNotifications()[0].getNotification(), shadowOf(service).getLastForegroundNotification());

        app.service(true).toggleTracking();
        assertTrue(AppHost.idleUntil(() -> "connected, tracking on, no tasks".equals(
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText()), 5000));

        KeyValueSettingsStore.instance().putBoolean(KeyValueSettingsStore.Scope.APP, "config_service_keep_running", false).commitSettings();
        assertTrue(AppHost.idleUntil(() -> notifications.getActiveNotifications().length == 0, 5000));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
