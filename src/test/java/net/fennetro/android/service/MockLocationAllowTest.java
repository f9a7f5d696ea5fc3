package net.fennetro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.MockLocationEnableDialog;
import net.fennetro.android.location.RoverHost;
import net.fennetro.android.location.RtkLocationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** When the app is not yet the device's mock location app: it asks the user, who allows it, and the next fix goes through. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MockLocationAllowTest.RefusingProviders.class)
public class MockLocationAllowTest {

    /** Android refuses test providers until the user chooses the app as mock location app. */
    @Implements(LocationManager.class)
    public static class RefusingProviders extends MockLocationProviderTest.TestProviders {
        static boolean allowed;
        @RealObject LocationManager real;

        @Implementation
        protected void addTestProvider(String name, boolean network, boolean satellite, boolean cell, boolean cost, boolean altitude, boolean speed, boolean bearing, int power, int accuracy) {
            if (!allowed) throw new SecurityException("not allowed to perform MOCK_LOCATION");
            reflector(Real.class, real).addTestProvider(name, network, satellite, cell, cost, altitude, speed, bearing, power, accuracy);
        }

        @ForType(LocationManager.class)
        interface Real {
            @Direct
            void addTestProvider(String name, boolean network, boolean satellite, boolean cell, boolean cost, boolean altitude, boolean speed, boolean bearing, int power, int accuracy);
        }
    }

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void rtkFixesBecomeGpsPositionsOnceTheUserAllowsMockLocations() throws Exception {
        FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
        app.sharedPreferences.edit().putBoolean("config_service_mock_location_provider", true).commit();
        RtkLocationProvider rtk = RoverHost.startWithRover(app, "wt-r9l-000002");
        assertTrue("asked to allow", AppHost.idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && MockLocationEnableDialog.class.getName().equals(next.getComponent().getClassName());
        }, 10000));
        RefusingProviders.allowed = true;
        List<Location> gps = new CopyOnWriteArrayList<>();
        app.getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gps::add, Looper.getMainLooper());
        RoverHost.send(rtk, RoverHost.GGA);
        assertTrue(AppHost.idleUntil(() -> !gps.isEmpty(), 10000));
        assertEquals(47.78, gps.get(0).getLatitude(), 1e-6);
    }
}
