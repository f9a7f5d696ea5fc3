package net.fennetro.android.bluetooth;

/**
 * Enum with limited set of available Bluetooth types in the app
 */
public enum BluetoothDeviceType {
    /**
     * The set of Bluetooth device kinds the app knows.
     */
    BT2,
    BLE5,
    RELAY
}
