package net.fennetro.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.util.GpsData;
import net.fennetro.util.PathId;
import net.fennetro.xbservice.account.AccountTO;

/** A summer-service dongle (CANBLE) of the account is connected over BLE UART; its console data becomes tracking info. */
@RunWith(RobolectricTestRunner.class)
public class SerialDongleTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /** Starts the app with the account's bbox config for mac, advertises the device, and answers its GATT connect with the services. */
    static BluetoothGatt connectByBle(String mac, String name, String config, BluetoothGattService... services) throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        AppHost.launchMainScreen(app);
        AccountTO account = new AccountTO("demo", "Demo");
        String key = "accountAttribute/bboxConfig/" + mac;
        account.setAccountAttributeValue(key, "{\"k\":\"" + key + "\",\"v\":\"" + config.replace("\"", "\\\"") + "\"}");
        ServiceMain.instance(null, null, null).onAccountTO(account); // as the server sends it
        assertTrue("scanning", AppHost.idleUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty(), 5000));

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        byte[] advertised = new byte[2 + 3 + 1 + name.length()];
        advertised[0] = 2; advertised[1] = 0x01; advertised[2] = 0x06; // flags
        advertised[3] = (byte) (1 + name.length()); advertised[4] = 0x09; // complete name
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, advertised, 5, name.length());
        ScanResult seen = new ScanResult(device, ScanRecord.parseFromBytes(advertised), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
        }
        assertTrue("GATT connect", AppHost.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 5000));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // service discovery follows after a delay
        return gatt;
    }

    /** A GATT service with one characteristic that notifies. */
    static BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** The device notifies the value until the app has heard it (the app subscribes once its connect sequence is through). */
    static boolean notifyUntil(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, BooleanSupplier heard) throws Exception {
        return AppHost.idleUntil(() -> {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
            shadowOf(Looper.getMainLooper()).idle();
            return heard.getAsBoolean();
        }, 10000);
    }

    @Test
    public void consoleDataOfTheDongleBecomesTrackingInfo() throws Exception {
        BluetoothGattService uart = new BluetoothGattService(BleDataExchanger.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifying(uart, BleDataExchanger.RX_CHAR_UUID);
        BluetoothGattCharacteristic tx = notifying(uart, BleDataExchanger.TX_CHAR_UUID);
        BluetoothGatt gatt = connectByBle("C0:FF:EE:00:00:02", "wt-c-000002", "{\"mac\":\"C0:FF:EE:00:00:02\"}", uart);
        TrackingManager tracking = FennetroApplication.instance().service(true).getTrackingManager();
        assertTrue(notifyUntil(gatt, tx, "710#03\r\n720#00\r\n5CC#00008606\r\n".getBytes(StandardCharsets.US_ASCII),
                () -> tracking.getAdditionalTrackingInfo(PathId.POI("armTailOn")) != null));
        assertEquals("1", tracking.getAdditionalTrackingInfo(PathId.POI(GpsData.KEY_CONSOLE_PLUGGED_IN)).asString(""));
        assertEquals("true", tracking.getAdditionalTrackingInfo(PathId.POI("armTailOn")).asString(""));
    }
}
