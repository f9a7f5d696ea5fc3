package net.fennetro.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;

/** The home button shows the own position's accuracy, moves the map there, and its long press rescans Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class HomeButtonTest {

    private StandInServer server;
    private FennetroApplication app;
    private FennetroActivity activity;
    private HomeButton home;
    private LocationManager locationManager;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        app.sharedPreferences.edit().putBoolean("config_map_follow_myself", false).commit();
        activity = AppHost.launchMainScreen(app);
        home = activity.getHomeButtonBar().getMainHomeButton();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    @Test
    public void clickMovesTheMapToTheOwnPosition() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(9.25);
        fix.setAccuracy(12.34f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        TextView label = home.findViewById(R.id.actionbar_button_home_precision_label);
        assertTrue(AppHost.idleUntil(() -> String.format("%.1f", 12.34f).contentEquals(label.getText()), 3000));

        home.performClick();
        assertTrue(AppHost.idleUntil(() -> {
            IGeoPoint center = activity.getMapView().getMapCenter();
            return Math.abs(center.getLatitude() - 47.5) < 0.05 && Math.abs(center.getLongitude() - 9.25) < 0.05; // a pixel at zoom 7
        }, 3000));
    }

    @Test
    public void longClickRescansBluetoothOrTellsWhatIsMissing() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(home.performLongClick());
        assertEquals(app.getString(R.string.toast_error_no_provider), ShadowToast.getTextOfLatestToast());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(home.performLongClick());
        assertEquals(app.getString(R.string.toast_error_no_bt), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(home.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.lang_ble_scan)));
    }
}
