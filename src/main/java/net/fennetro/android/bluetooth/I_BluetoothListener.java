package net.fennetro.android.bluetooth;

import net.fennetro.ble.BleFennetroInfo;

/**
 * Receives connection state changes, scan results and fennetro info from the Bluetooth layer.
 */
public interface I_BluetoothListener {
	void onBluetoothDeviceConnectFailed(BluetoothConnectionBase connection);
	void onBluetoothDeviceConnected(BluetoothConnectionBase connection);
	void onBluetoothDeviceConnecting(BluetoothConnectionBase connection);
	void onBluetoothDeviceDisconnected(BluetoothConnectionBase connection);

	void onScanResult(BluetoothDeviceFennetro deviceFennetro, BluetoothDeviceFennetro.ScanResultFennetro scanResultFennetro);

	void onFennetro(BleFennetroInfo bleFennetroInfo);
}
