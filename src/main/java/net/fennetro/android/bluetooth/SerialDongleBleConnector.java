/*
 * Picks up BLE serial dongles whose names start with "wt-e" or "wt-c". For each such device not
 * yet connected that also passes isWhitelisted, it creates a BluetoothConnectionSerialDongle and
 * calls connect. connectedDongles holds the addresses in use so repeated scan results are ignored.
 * Connect-failed and disconnected callbacks remove an address so the dongle can be connected
 * again.
 */
package net.fennetro.android.bluetooth;

import java.util.HashSet;
import java.util.Set;

import net.fennetro.android.FennetroApplication;
import net.fennetro.ble.BleFennetroInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialDongleBleConnector extends BleDeviceConnectorBase implements I_BluetoothListener {

	public static final String DEVICE_PREFIX_RS232EH = "wt-e";
	public static final String DEVICE_PREFIX_CANBLE = "wt-c";
	
	private static final Logger log = LoggerFactory.getLogger("SerialDongleBleConnector");
	
	/**
	 * Addresses of dongles with a connection attempt started or active.
	 */
	private Set<String> connectedDongles = new HashSet<>();
	
	public SerialDongleBleConnector() {
        BluetoothDeviceManager btMgr = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
        btMgr.addBluetoothListener(this);
	}
	
	/**
	 * Case-sensitive prefix test, so "wt-c12" matches but "WT-C12" does not; null never matches.
	 */
	public static boolean isSerialDongle(String name) {
		if (name == null) {
			return false;
		}
		return (name.startsWith(DEVICE_PREFIX_RS232EH) || name.startsWith(DEVICE_PREFIX_CANBLE));
	}

	@Override
	public void onScanResult(BluetoothDeviceFennetro gatt, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
		String name = gatt.getName();
		// The address check runs before the name test, so known dongles cost no further work.
		if (connectedDongles.contains(gatt.getAddress())) return;
		if (isSerialDongle(name)) {
			handleDevice(gatt);
		}
	}

	@Override
	public void onFennetro(BleFennetroInfo result) {
		// Only logs the advertised info as CSV at debug level.
		log.debug("BLE "+result.toCsv());
	}

	@Override
	public void onBluetoothDeviceConnecting(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnected(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase gatt) {
		// Frees the address so the next scan result for this dongle starts a new connection.
		connectedDongles.remove(gatt.getBtDevice().getAddress());
	}
	@Override
	public void onBluetoothDeviceDisconnected(BluetoothConnectionBase gatt) {
		connectedDongles.remove(gatt.getBtDevice().getAddress());
	}

	
	private void handleDevice(BluetoothDeviceFennetro gatt) {
		if (isWhitelisted(gatt)) {
			try {
				BluetoothConnectionSerialDongle dongle = new BluetoothConnectionSerialDongle(gatt);
				log.info("Accepted BLE white listed device "+gatt.getNameAndAddress());
				// The address is recorded before connect() so scan results arriving during the
				// attempt do not create a second connection.
				connectedDongles.add(gatt.getAddress());
				dongle.connect();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

}
