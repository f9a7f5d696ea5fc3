/*
 * Stand-in for io.runtime.mcumgr.ble.McuMgrBleTransport (mcumgr over BLE, not served by any
 * registry here): names the device; this build has no mcumgr (SMP) protocol to reach it with.
 */
package io.runtime.mcumgr.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import io.runtime.mcumgr.McuMgrTransport;

public class McuMgrBleTransport implements McuMgrTransport {

    private final BluetoothDevice device;

    public McuMgrBleTransport(Context context, BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "BLE device " + device.getAddress();
    }
}
