/*
 * Converts BLE UUIDs and numeric Android Bluetooth codes into readable strings for logging. Each
 * method is a stateless lookup that falls back to showing the raw value when nothing matches.
 */
package net.fennetro.android.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import java.util.UUID;

import net.fennetro.ble.AllGattCharacteristics;
import net.fennetro.ble.AllGattDescriptors;
import net.fennetro.ble.AllGattServices;
import net.fennetro.util.IsoDateParser;

public class BleUtil {

    /**
     * Builds a string of the form name[version]. For example, a random UUID found in no table
     * gives its own text followed by [Randomly generated], and null gives an empty string.
     */
    public static String toUuidReadable(UUID uuid) {
        if (uuid == null) {
            return "";
        }

        String version= "version="+uuid.version();
        long ts= 0;
        // Only version 1 reads a timestamp, because UUID.timestamp() throws for any other version.
        // Versions without a label keep the text "version=N".
        if (uuid.version() == 1) {
            version= "Time-based";
            ts= uuid.timestamp();
        } else if (uuid.version() == 2) {
            version= "DCE security";
        } else if (uuid.version() == 4) {
            version= "Randomly generated";
        } else if (uuid.version() == 3) {
            version= "Name-based";
        }

        String full= uuid.toString();
        // Names are looked up as a characteristic, then a service, then a descriptor, and the
        // first match wins.
        String name= AllGattCharacteristics.lookup(full, null);
        if (name == null) {
            name= AllGattServices.lookup(full, null);
        }
        if (name == null) {
            name= AllGattDescriptors.lookup(full, null);
        }
        if (name == null) {
            // These are fallback names for this app's UART UUIDs; the service is labelled
            // RX_SERVICE_UUID.
            if (uuid.equals(BleDataExchanger.UART_SERVICE_UUID)) {
                name= "RX_SERVICE_UUID";
            } else if (uuid.equals(BleDataExchanger.RX_CHAR_UUID)) {
                name= "RX_CHAR_UUID";
            } else if (uuid.equals(BleDataExchanger.TX_CHAR_UUID)) {
                name= "TX_CHAR_UUID";
            } else {
                name= full;
            }
        }

        String s= name+"["+version+"]";
        // A time-based UUID with a positive timestamp gets a UTC time appended after a colon.
        if (ts > 0) {
            s+= ":"+ IsoDateParser.getUTCTimestamp(ts);
        }
        return s;
    }

    /**
     * Only STATE_DISCONNECTED is named as such. Every other value, including a connecting or
     * disconnecting state, is shown as STATE_CONNECTED.
     */
    public static final String toStateStr(int status) {
        if (status == BluetoothProfile.STATE_DISCONNECTED) {
            return "BluetoothProfile.STATE_DISCONNECTED";
        } else {
            return "BluetoothProfile.STATE_CONNECTED";
        }
    }

    /**
     * Each label carries its number in brackets. For example, 0 gives NO_ERROR(0), and an unlisted
     * value such as 99 gives UNKNOWN(99).
     */
    public static final String toScanSettingsStr(int callbackType) {
        switch (callbackType) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return "CALLBACK_TYPE_ALL_MATCHES("+callbackType+")";
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return "CALLBACK_TYPE_FIRST_MATCH("+callbackType+")";
            case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                return "CALLBACK_TYPE_MATCH_LOST("+callbackType+")";
            case 0:
                return "NO_ERROR("+callbackType+")";
            default:
                return "UNKNOWN("+callbackType+")";
        }
    }

    /**
     * Uses the same format for scan failure codes: 0 gives NO_ERROR(0), and any unlisted code
     * gives UNKNOWN(n).
     */
    public static final String toScanResultStr(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED("+errorCode+")";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED("+errorCode+")";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED("+errorCode+")";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR("+errorCode+")";
            case ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES:
                return "SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES("+errorCode+")";
            case ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY:
                return "SCAN_FAILED_SCANNING_TOO_FREQUENTLY("+errorCode+")";
            case 0:
                return "NO_ERROR("+errorCode+")";
            default:
                return "UNKNOWN("+errorCode+")";
        }
    }

    /**
     * Codes with no SDK constant are matched by their literal number. Any unlisted status returns
     * just its number; for example, 200 returns "200".
     */
    public static String toGattStatusStr(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case 0x08:
                return "GATT_REQ_READ_BY_TYPE (" + status + ")";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                 return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 133:
                return "GATT_INTERNAL_ERROR (" + status + ")";
            case 19:
                return "GATT CONN TERMINATE PEER USER " + status;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 22:
                return "GATT_CONN_TERMINATE_LOCAL_HOST/GATT_REQ_PREPARE_WRITE (" + status + ")";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            default:
                return "" + status;
        }
    }
}
