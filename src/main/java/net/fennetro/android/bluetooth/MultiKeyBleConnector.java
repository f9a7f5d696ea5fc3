/*
 * Watches BLE scan results for a device advertising the exact name "MultiKey", but only while the
 * "config_enable_voice_button_scan" preference is on. For a match it starts voice recognition on
 * the current activity and briefly opens a data exchanger to the device. The isHandled flag blocks
 * further matches until a main-thread callback one second later shuts the exchanger down and
 * clears the flag. The connection-state callbacks do nothing.
 */
package net.fennetro.android.bluetooth;

import android.os.Handler;
import android.os.Looper;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.ble.BleFennetroInfo;

public class MultiKeyBleConnector extends BleDeviceConnectorBase implements I_BluetoothListener {

	/**
	 * True from the moment a device is handled until the delayed callback in handleDevice clears
	 * it; matches seen meanwhile are dropped.
	 */
	private boolean isHandled = false;

	/**
	 * Registering with the service's device manager is what routes scan results into onScanResult;
	 * each new instance adds another listener.
	 */
	public MultiKeyBleConnector() {
        BluetoothDeviceManager btMgr = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        btMgr.addBluetoothListener(this);
	}
	
	@Override
	public void onScanResult(BluetoothDeviceFennetro gatt, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
		// The preference defaults to false, so no device is handled unless it was enabled.
		boolean enabled = FennetroApplication.instance().sharedPreferences.getBoolean("config_enable_voice_button_scan", false);
		if (enabled) {
			// Exact, case-sensitive name match; unnamed devices and names like "multikey" are
			// skipped.
			if ((gatt.getName() != null) && ("MultiKey".equals(gatt.getName()))) {
				handleDevice(gatt);
			} 
		}
	}

	private void handleDevice(BluetoothDeviceFennetro gatt) {
		if (isHandled) {
			return;
		}
		isHandled = true;

		FennetroApplication.instance().service(true).getBluetoothDeviceManager();
	
		FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
		if (activity != null) {
			activity.getVoiceRecognizer().startListening();
		}
		
		// The exchanger is opened with both flags false and is referenced afterwards only by the
		// delayed callback, which closes it.
		BleDataExchanger exchanger = new BleDataExchanger(BluetoothDeviceManager.getDefaultAdapter(), gatt);
		exchanger.initialize(false, false);
		
		// 1000 ms later on the main thread the exchanger is shut down and the flag cleared, so a
		// "MultiKey" device seen after that starts a fresh cycle.
		new Handler(Looper.getMainLooper()).postDelayed(()->{
			exchanger.shutdown();
			isHandled = false;
		}, 1000);
	}

	@Override
	public void onFennetro(BleFennetroInfo result) {
	}

	@Override
	public void onBluetoothDeviceConnecting(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnected(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceDisconnected(BluetoothConnectionBase gatt) {}

}
