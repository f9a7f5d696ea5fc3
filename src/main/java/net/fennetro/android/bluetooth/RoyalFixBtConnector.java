/*
 * Watches BLE scan results for devices whose name starts with the RoyalFix prefix supplied by
 * RtkLocationProvider, and asks the Bluetooth location provider to connect to each new one.
 * Addresses whose connect call succeeded are kept in a set so later scan results for them are
 * skipped. Connect-failed and disconnected callbacks remove the address, so that device is picked
 * up again on its next scan result. Scan results are ignored while no live activity exists.
 */
package net.fennetro.android.bluetooth;

import java.util.HashSet;
import java.util.Set;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.ble.BleFennetroInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoyalFixBtConnector extends BleDeviceConnectorBase implements I_BluetoothListener {

	private static final Logger log = LoggerFactory.getLogger("RoyalFixBtConnector");
	
	/**
	 * Addresses for which performBtConnect returned true; keyed by the scan result's address
	 * string.
	 */
	private Set<String> connected = new HashSet<>();
	
	public RoyalFixBtConnector() {
        BluetoothDeviceManager btMgr = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        btMgr.addBluetoothListener(this);
	}
	
	/**
	 * Null names never match; otherwise it is a case-sensitive prefix test.
	 */
	public static boolean isRoyalFix(String name) {
		if (name == null) {
			return false;
		}
		return name.startsWith(RtkLocationProvider.getRoyalFixDevicePrefix());
	}

	@Override
	public void onScanResult(BluetoothDeviceFennetro gatt, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
		String address = gatt.getAddress();
		String name = gatt.getName();
		FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
		// Nothing is recorded when dropping here, so the device is reconsidered on a later scan
		// once an activity exists.
		if (activity == null || activity.isDestroyed()) {
			return;
		}
		if (connected.contains(address)) return;
		if (isRoyalFix(name)) {
			handleDevice(gatt);
		}
	}

	@Override
	public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase gatt) {
		// The address comes from the connection's device and must equal the one added from the
		// scan result for the device to become eligible again.
		connected.remove(gatt.getBtDevice().getAddress());
	}

	@Override
	public void onBluetoothDeviceDisconnected(BluetoothConnectionBase gatt) {
		connected.remove(gatt.getBtDevice().getAddress());
	}

	private void handleDevice(BluetoothDeviceFennetro gatt) {
		try {
			// The provider registered under LOCATION_PROVIDER_BT is cast to RtkLocationProvider; a
			// null provider means nothing happens. Any throwable, including a failed cast, is
			// printed and leaves the address unrecorded, so a later scan result tries again.
			RtkLocationProvider rtk = (RtkLocationProvider)FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
			if (rtk != null) {
				boolean connected = rtk.performBtConnect(gatt);
				if (connected) {
					this.connected.add(gatt.getAddress());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void onBluetoothDeviceConnecting(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnected(BluetoothConnectionBase gatt) {}
	@Override
	public void onFennetro(BleFennetroInfo result) {}
}
