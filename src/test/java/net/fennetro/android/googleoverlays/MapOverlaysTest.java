package net.fennetro.android.googleoverlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zenviVex.client.qos.PublishQos;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.ui.shard.MyLocationShard;
import net.fennetro.util.GpsData;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyTO;

/** The overlays of the main map (own position, buddies), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MapOverlaysTest {

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** A tap dy pixels below the position. */
    private boolean tap(org.osmdroid.views.overlay.Overlay overlay, GeoPoint at, int dy) {
        Point p = activity.getMapView().getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        return overlay.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y + dy, 0), activity.getMapView());
    }

    private BalloonOverlayView balloon() {
        for (int i = 0; i < activity.getMapView().getChildCount(); i++) {
            View child = activity.getMapView().getChildAt(i);
            if (child instanceof BalloonOverlayView && !((BalloonOverlayView) child).isBalloonHidden()) return (BalloonOverlayView) child;
        }
        return null;
    }

    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View text(View in, String text) {
        return find(in, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    @Test
    public void ownPositionIsShownAndItsBalloonLeadsToThePositionDetails() throws Exception {
        PersonalLocationOverlay overlay = activity.getLayerSelectionShard().getPersonalLocationOverlay();
        assertTrue(activity.getMapView().getOverlays().contains(overlay));
        AppHost.moveTo(app, 48.2, 16.4);
        assertTrue(AppHost.idleUntil(() -> overlay.getMyLocation() != null && Math.abs(overlay.getMyLocation().getLatitude() - 48.2) < 1e-6, 5000));

        assertTrue(tap(overlay, overlay.getMyLocation(), 0));
        BalloonOverlayView balloon = balloon();
        assertNotNull(balloon);
        assertNotNull(text(balloon, app.getString(R.string.baloon_my_position)));
        assertNotNull(text(balloon, app.getString(R.string.lang_position_latitude)));

        text(balloon, app.getString(R.string.lang_position_more)).performClick();
        AppHost.idleUntil(() -> false, 100);
        assertTrue(activity.getShardManager().getFocusedShard() instanceof MyLocationShard);
    }

    @Test
    public void buddyPositionFromTheServerIsShownAndItsBalloonOpensTheBuddyDialog() throws Exception {
        app.sharedPreferences.edit().putBoolean("config_track_new_buddys", true).commit();
        BuddyTO anna = new BuddyTO("anna", "Anna");
        anna.setPermissionsInbound("gps");
        BuddyListTO buddies = new BuddyListTO();
        buddies.getBuddyList().add(anna);
        ServiceTO push = new ServiceTO();
        push.setTask("getBuddies");
        push.setResultRaw(buddies.toXmlStr());
        backend.respond(push);
        assertTrue(AppHost.idleUntil(() -> app.service(false).getBuddyManager().getBuddy("anna") != null, 5000));

        GpsData position = new GpsData();
        position.setLatitudeDecimal(47.5);
        position.setLongitudeDecimal(9.5);
        position.setTimestamp(java.util.Calendar.getInstance(), true);
        backend.publishPosition("anna", position);
        BuddyItemizedOverlay overlay = (BuddyItemizedOverlay) activity.getMapView().getOverlays().stream()
                .filter(o -> o instanceof BuddyItemizedOverlay).findFirst().get();
        assertTrue(AppHost.idleUntil(() -> overlay.size() == 1, 5000));
        assertEquals(47.5, overlay.getItem(0).getPoint().getLatitude(), 1e-6);

        activity.getMapView().getController().setCenter(overlay.getItem(0).getPoint());
        // the marker stands above the position
        assertTrue(tap(overlay, (GeoPoint) overlay.getItem(0).getPoint(), -8));
        BalloonOverlayView balloon = balloon();
        assertNotNull(text(balloon, "Anna"));
        balloon.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.buddydialog_showonmap));
    }
}
