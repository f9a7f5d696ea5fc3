package net.fennetro.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.util.PathId;

/** A WBOX of the account whose program number is unknown is read by a short GATT connect; its sensor states become tracking info. */
@RunWith(RobolectricTestRunner.class)
public class WboxSensorBoxTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void sensorStatesReadOverGattBecomeTrackingInfo() throws Exception {
        BluetoothGattService uart = new BluetoothGattService(BleDataExchanger.UART_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        SerialDongleTest.notifying(uart, BleDataExchanger.RX_CHAR_UUID);
        SerialDongleTest.notifying(uart, BleDataExchanger.TX_CHAR_UUID);
        BluetoothGattService wbox = new BluetoothGattService(BleDataExchanger.WBOX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = SerialDongleTest.notifying(wbox, BleDataExchanger.WBOX_DATA_CHAR_UUID);
        String config = "{\"mac\":\"C0:FF:EE:00:00:03\",\"snsSt1\":{\"keyGpsData\":\"doorOpen\"},\"snsSt2\":{\"keyGpsData\":\"lidOpen\"}}";
        BluetoothGatt gatt = SerialDongleTest.connectByBle("C0:FF:EE:00:00:03", "wt-x-000003", config, uart, wbox);
        TrackingManager tracking = FennetroApplication.instance().service(true).getTrackingManager();

        byte[] message = new byte[17]; // program number, voltage, one byte per sensor
        System.arraycopy("PGM42".getBytes(StandardCharsets.US_ASCII), 0, message, 0, 5);
        System.arraycopy("12.5".getBytes(StandardCharsets.US_ASCII), 0, message, 10, 4);
        message[14] = '1';
        message[15] = '0';
        assertTrue(SerialDongleTest.notifyUntil(gatt, data, message,
                () -> tracking.getAdditionalTrackingInfo(PathId.PARSE_DEFAULT_POI("doorOpen")) != null));
        assertEquals("true", tracking.getAdditionalTrackingInfo(PathId.PARSE_DEFAULT_POI("doorOpen")).asString(""));
        assertEquals("false", tracking.getAdditionalTrackingInfo(PathId.PARSE_DEFAULT_POI("lidOpen")).asString(""));
    }
}
