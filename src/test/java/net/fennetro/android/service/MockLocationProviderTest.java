package net.fennetro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.location.RoverHost;
import net.fennetro.android.location.RtkLocationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** With the setting on, the fixes of a connected RTK rover become the device's GPS positions for other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockLocationProviderTest.TestProviders.class)
public class MockLocationProviderTest {

    /** Android hands the location set for a test provider to the listeners of that provider; Robolectric does not. */
    @Implements(LocationManager.class)
    public static class TestProviders extends ShadowLocationManager {
        @Implementation
        protected void setTestProviderLocation(String provider, Location location) {
            simulateLocation(location);
        }
    }

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void rtkFixesBecomeGpsPositions() throws Exception {
        FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
        app.sharedPreferences.edit().putBoolean("config_service_mock_location_provider", true).commit();
        RtkLocationProvider rtk = RoverHost.startWithRover(app, "wt-r9l-000002");
        // another app listens to GPS
        List<Location> gps = new CopyOnWriteArrayList<>();
        app.getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gps::add, Looper.getMainLooper());
        RoverHost.send(rtk, RoverHost.GGA);
        assertTrue(AppHost.idleUntil(() -> !gps.isEmpty(), 10000));
        assertEquals(47.78, gps.get(0).getLatitude(), 1e-6);
        assertEquals(9.16, gps.get(0).getLongitude(), 1e-6);
    }
}
