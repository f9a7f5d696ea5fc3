package net.fennetro.android.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;

import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A RoyalFix rover paired over classic Bluetooth (Robolectric's Bluetooth shadows): the app is started
 * with it bonded, and what the rover sends is written into its socket.
 */
public class RoverHost {

    /** RTK fixed at 47.78 N, 9.16 E; twice, as a rover repeats it (a line is taken once the next begins). */
    public static final String GGA = nmea("$GPGGA,101010.00,4746.8000,N,00909.6000,E,4,12,0.8,400.0,M,48.0,M,1.0,0000*");

    public static String nmea(String body) {
        int cs = 0;
        for (char c : body.substring(1, body.length() - 1).toCharArray()) cs ^= c;
        return body + String.format("%02X", cs) + "\r\n";
    }

    /** Starts the app with the rover bonded; returns once the app has connected it. */
    public static RtkLocationProvider startWithRover(FennetroApplication app, String name) throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice rover = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(rover).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(rover));
        AppHost.launch(app);
        AtomicReference<RtkLocationProvider> rtk = new AtomicReference<>();
        assertTrue("rover connected", AppHost.idleUntil(() -> {
            rtk.set((RtkLocationProvider) FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT));
            return rtk.get() != null && rtk.get().isBluetoothRemoteConnected();
        }, 20000));
        return rtk.get();
    }

    public static void send(RtkLocationProvider rtk, String data) throws Exception {
        OutputStream toRover = shadowOf(rtk.getMainRtkDevice().getBtDevice().getBluetoothSocketBt2()).getInputStreamFeeder();
        toRover.write((data + data).getBytes(StandardCharsets.US_ASCII));
        toRover.flush();
    }
}
