/*
 * Callback receiving each WBOX message from a BLE WBOX connection, with the box configuration
 * reported by the controller.
 */
package net.fennetro.android.bluetooth;

import net.fennetro.ble.WboxMessage;
import net.fennetro.ft300.Ft300BboxConfig;

/**
 * Callbacks for BLE WBOX.
 */
public interface I_WboxMessageListener {

	void onWboxMessage(BluetoothConnectionWbox connectionWbox, WboxMessage wboxMessage, Ft300BboxConfig bboxConfigFromController);

}
