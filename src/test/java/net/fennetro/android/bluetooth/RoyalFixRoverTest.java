package net.fennetro.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.location.RoverHost;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.misc.Intents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bluetooth connectors: the scan at the app's start finds the bonded RoyalFix rover, RoyalFixBtConnector
 * has it connected through RtkLocationProvider, and the rover's NMEA fix becomes the app's location.
 */
@RunWith(RobolectricTestRunner.class)
public class RoyalFixRoverTest {

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void bondedRoverIsConnectedAndItsFixIsTheAppsLocation() throws Exception {
        FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
        AtomicBoolean connected = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { connected.set(true); }
        }, new IntentFilter(Intents.BROADCAST_RTK_CONNECTED));

        RtkLocationProvider rtk = RoverHost.startWithRover(app, "wt-r9l-000001");
        assertTrue(AppHost.idleUntil(connected::get, 5000));
        RoverHost.send(rtk, RoverHost.GGA);

        assertTrue(AppHost.idleUntil(() -> {
            Location l = FennetroLocationManager2.getInstance().getLastKnownLocation();
            return l != null && FennetroLocationManager2.LOCATION_PROVIDER_BT.equals(l.getProvider());
        }, 10000));
        Location l = FennetroLocationManager2.getInstance().getLastKnownLocation();
        assertEquals(47.78, l.getLatitude(), 1e-6);
        assertEquals(9.16, l.getLongitude(), 1e-6);
        assertTrue(rtk.isRtkSolution());
    }
}
