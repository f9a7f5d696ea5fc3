package net.fennetro.android.misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicInteger;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBManager2;
import net.fennetro.util.PropertyCollection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server sets a geofence; the device reports entering it, until the server removes it. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceCheckerTest {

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
    public void enteringTheGeofenceRaisesTheAlarm() throws Exception {
        AtomicInteger mapUpdates = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mapUpdates.incrementAndGet();
            }
        }, new IntentFilter("net.fennetro.android.BROADCAST_GEOMETRY_UPDATE"), Context.RECEIVER_NOT_EXPORTED);

        backend.command(geofence("set.GEOFENCE_ENTER"));
        assertTrue(AppHost.idleUntil(() -> mapUpdates.get() == 1 && DBManager2.getInstance().getDBClient().getGeofences(true, false).size() == 1, 10000));
        AppHost.moveTo(app, 47.60, 9.15);
        AppHost.moveTo(app, 47.66, 9.15);
        assertNotNull(backend.await("device.demo.json23", "GEOFENCE_ENTER", 10000));

        backend.command(geofence("remove.GEOFENCE_ENTER"));
        assertTrue(AppHost.idleUntil(() -> mapUpdates.get() == 2 && DBManager2.getInstance().getDBClient().getGeofences(true, false).isEmpty(), 10000));
    }

    private static net.fennetro.xbservice.ServiceTO geofence(String action) {
        PropertyCollection fence = new PropertyCollection();
        fence.put("_action", action);
        fence.put("guid", "fence-7");
        fence.put("name", "Depot");
        fence.put("geoType", "POLYGON");
        fence.put("coordinates", "9.1,47.65 9.2,47.65 9.2,47.67 9.1,47.67");
        return Backend.withData(Backend.task("setSetting"), fence);
    }
}
