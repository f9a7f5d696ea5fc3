package net.fennetro.android.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;

/** A press of the MultiKey button, seen in the app's BLE scan, starts voice control. */
@RunWith(RobolectricTestRunner.class)
public class VoiceButtonTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void multiKeyAdvertisementStartsListening() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        app.sharedPreferences.edit().putBoolean("config_enable_voice_button_scan", true).commit();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        FennetroActivity main = AppHost.launchMainScreen(app);
        assertTrue("scanning", AppHost.idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty(), 5000));
        assertFalse(main.getVoiceRecognizer().isListening());

        BluetoothDevice button = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:01");
        shadowOf(button).setName("MultiKey");
        byte[] advertised = {2, 0x01, 0x06, 9, 0x09, 'M', 'u', 'l', 't', 'i', 'K', 'e', 'y'}; // flags, name
        ScanResult pressed = new ScanResult(button, ScanRecord.parseFromBytes(advertised), -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, pressed);
        }
        assertTrue(AppHost.idleUntil(() -> main.getVoiceRecognizer().isListening(), 5000));
    }
}
