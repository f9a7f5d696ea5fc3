/*
 * Callbacks from a device firmware-version query, giving either the version string or a failure
 * for that connection.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import net.fennetro.android.bluetooth.BluetoothConnectionBase;

public interface I_FirmwareQueryListener {
    void onFirmwareResultReceived(BluetoothConnectionBase conn, DeviceFirmwareQuery query, String fwVersion);
    void onFirmwareResultFailed(BluetoothConnectionBase conn, DeviceFirmwareQuery query);
}
