package net.fennetro.android.ui.shard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenviVex.server.StandInServer;

/**
 * My location details: opened with "More" in the balloon of the own position, it lists the
 * GPS fix (coordinates, source, the signal of the satellites in view) and follows new fixes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class MyLocationShardTest {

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

    /** The value shown beside the row title, in the shard's content. */
    private String value(String title) {
        TextView key = AppHost.findText(activity.getShardManager().getFocusedShard().getView(), title);
        assertNotNull(title, key);
        return ((TextView) ((ViewGroup) key.getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void detailsShowTheFixAndItsSatellitesAndFollowNewFixes() throws Exception {
        PersonalLocationOverlay overlay = activity.getLayerSelectionShard().getPersonalLocationOverlay();
        AppHost.moveTo(app, 48.2, 16.4);
        assertTrue(AppHost.idleUntil(() -> overlay.getMyLocation() != null, 5000));
        Point p = activity.getMapView().getProjection().toPixels(overlay.getMyLocation(), null);
        long t = SystemClock.uptimeMillis();
        assertTrue(overlay.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0), activity.getMapView()));
        AppHost.click(activity.getMapView(), "More");
        assertTrue(activity.getShardManager().getFocusedShard() instanceof MyLocationShard);

        assertTrue(value("Latitude"), value("Latitude").contains("48.2"));
        assertTrue(value("Longitude"), value("Longitude").contains("16.4"));
        assertEquals("GPS", value("Source"));

        // some seconds later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        GnssStatus.Builder sats = new GnssStatus.Builder();
        for (int svid = 1; svid <= 5; svid++) {
            sats.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f + svid, 45f, 90f * svid, false, false, true, false, 0f, false, 0f);
        }
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(sats.build());
        AppHost.moveTo(app, 48.3, 16.4);
        assertTrue(AppHost.idleUntil(() -> value("Latitude").contains("48.3"), 5000));
        assertNotNull(AppHost.findText(activity.getShardManager().getFocusedShard().getView(), "Signal"));
    }
}
