/*
 * Wraps one Bluetooth device found either by a BLE scan or from the bonded list, together with its
 * type, latest scan data and last-seen time, and for BT2 devices owns an RFCOMM socket. Name and
 * address are read from the scan data first and the platform device second, falling back to empty
 * strings, so the log helpers and isSame never see null. The socket is created by bt2Connect, read
 * through the getters and released by closeBt2, and each read or write of that field is held under
 * one lock object.
 */
package net.fennetro.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.SparseArray;

import java.io.IOException;

import net.fennetro.android.bluetooth.bt2.BluetoothUtils;
import net.fennetro.ble.BleAddress;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDeviceFennetro {
	private static Logger log = LoggerFactory.getLogger(BluetoothDeviceFennetro.class.getSimpleName());
	
	/**
	 * Snapshot of one advertisement: the address (with the name attached when built from a
	 * ScanResult), signal strength and manufacturer data keyed by manufacturer id; scanResult
	 * stays null when built from raw values.
	 */
	public static class ScanResultFennetro {
		public BleAddress mac;
		public int rssi;
		public SparseArray<byte[]> manufacturerData;
		public ScanResult scanResult;

		public ScanResultFennetro(String mac, int rssi, SparseArray<byte[]> manufacturerData) {
			this.mac = new BleAddress(mac);
			this.rssi = rssi;
			this.manufacturerData = manufacturerData;
		}
		
		public ScanResultFennetro(ScanResult scanResult) {
			// Delegates to the raw-value constructor first, then copies the device name onto the
			// BleAddress and keeps the library object for callers that need more fields.
			this (scanResult.getDevice().getAddress(), scanResult.getRssi(), scanResult.getScanRecord().getManufacturerSpecificData());
			mac.setName(scanResult.getDevice().getName());
			this.scanResult = scanResult;
		}
	}
	
	/**
	 * Lock guarding every read and write of bt2Socket.
	 */
	private final Object bt2SocketMonitor = new Object();
	
	private BluetoothDevice bluetoothDevice;
	private BluetoothDeviceType deviceType;
	private ScanResultFennetro scanResult;

	/**
	 * Set to the current time when constructed; callers refresh it through setLastSeenMillis.
	 */
	private long lastSeenMillis;


	private boolean inUse;
	
	/* ============================ BT2 stuff ============================ */
	private BluetoothSocket bt2Socket;
	
	
	public BluetoothDeviceFennetro(String name, BluetoothDevice bluetoothDevice, BluetoothDeviceType deviceType) {
		this.bluetoothDevice = bluetoothDevice;
		this.deviceType = deviceType;
		lastSeenMillis = System.currentTimeMillis();
	}
	
	public BluetoothDeviceFennetro(String name, BluetoothDevice bluetoothDevice, BluetoothDeviceType deviceType, ScanResultFennetro scanResult) {
		this.bluetoothDevice = bluetoothDevice;
		this.deviceType = deviceType;
		this.scanResult = scanResult;
		lastSeenMillis = System.currentTimeMillis();
	}
	
	public BluetoothDeviceFennetro(String name, BluetoothDevice bluetoothDevice, BluetoothDeviceType deviceType, ScanResult scanResult) {
		this(name, bluetoothDevice, deviceType, new ScanResultFennetro(scanResult));
	}


	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	/**
	 * Prefers the advertised name from the scan, then the platform device name, then an empty
	 * string, so the result is never null.
	 */
	public String getName() {
		if (scanResult != null && scanResult.mac.getName() != null)
			return scanResult.mac.getName();

		if (bluetoothDevice != null && bluetoothDevice.getName() != null)
			return bluetoothDevice.getName();

		return "";
	}
	
	/**
	 * Scan data wins over the platform device; returns an empty string when neither is held.
	 */
	public String getAddress() {
		if (scanResult != null)
			return scanResult.mac.getMac();
		
		if (bluetoothDevice != null)
			return bluetoothDevice.getAddress();
		
		return "";
	}
	
	public String getNameAndAddress() {
		return getName() + "[" + getAddress() + "]";
	}

	/**
	 * Returns the scan's own BleAddress object when present, so changes to it show in the scan
	 * result; otherwise a new one is built from getAddress and getName on each call.
	 */
	public BleAddress getBleAddress() {
		if (scanResult != null)
			return scanResult.mac;
		
		return new BleAddress(getAddress(), getName());
	}

	/**
	 * Returns 0 when no platform device is held, which is none of BluetoothDevice's BOND_
	 * constants.
	 */
	public int getBondState() {
		if (bluetoothDevice != null)
			return bluetoothDevice.getBondState();

		return 0;
	}

	public BluetoothDeviceType getDeviceType() {
		return deviceType;
	}

	public boolean isBle() {
		return deviceType == BluetoothDeviceType.BLE5;
	}

	public boolean isBt2() {
		return deviceType == BluetoothDeviceType.BT2;
	}

	public void updateScanResult(ScanResultFennetro scanResult) {
		this.scanResult = scanResult;
	}

	public ScanResultFennetro getScanResult() {
		return scanResult;
	}

	/**
	 * -1 signals that no scan data is held.
	 */
	public int getRssi() {
		if (scanResult != null)
			return scanResult.rssi;

		return -1;
	}

	public long getLastSeenMillis() {
		return lastSeenMillis;
	}

	public void setLastSeenMillis(long lastSeenMillis) {
		this.lastSeenMillis = lastSeenMillis;
	}

	/**
	 * The socket is created and stored under the lock, but connect(), which blocks until the link
	 * is up or fails, runs on a local copy outside the lock, so state queries and closeBt2 are not
	 * held up meanwhile. An IOException closes and clears the socket and returns false; any other
	 * Throwable also returns false.
	 */
	public boolean bt2Connect() {
		try {
			BluetoothSocket socket;
			synchronized(bt2SocketMonitor) {
				socket = bt2Socket = BluetoothUtils.createRfcommSocket(bluetoothDevice);
			}
			socket.connect();
			return true;

		} catch (IOException e) {
			closeBt2();
			log.warn("Failed to connect to BT2 " + getNameAndAddress() + ", probably switched off: " + e.toString());
			return false;
			
		} catch (Throwable e) {
			return false;
		}
	}

	public BluetoothSocket getBluetoothSocketBt2() {
		synchronized(bt2SocketMonitor) {
			return bt2Socket;
		}
	}

	/** 
	 * @return Cannot be used for BT4, returns false
	 */
	public boolean isBluetoothSocketBt2Connected() {
		synchronized(bt2SocketMonitor) {
			return (bt2Socket != null && bt2Socket.isConnected());
		}
	}

	public void closeBt2() {
		try {
			synchronized (bt2SocketMonitor) {
				// If close throws, the null assignment below is skipped and only a warning is
				// logged.
				if (bt2Socket != null)
					bt2Socket.close();

				bt2Socket = null;
			}
		} catch (Throwable e) {
			log.warn(toString() + " btSocket.close() throws: " + e.getMessage());
		}
	}
	
	public String getBt2SocketInfo() {
		synchronized(bt2SocketMonitor) {
			if (bt2Socket == null)
				return "";

			return "socket.isConnected=" + bt2Socket.isConnected();
		}
	}

	/**
	 * Helper method to check if two devices are hosted by the same device.
	 */
	public boolean isSame(BluetoothDeviceFennetro deviceFennetro) {
		if (deviceFennetro == null)
			return false;
		
		// Both name and address must match; because the getters fall back to empty strings, two
		// devices with no name and no address compare as the same.
		return (this.getAddress().equals(deviceFennetro.getAddress()) && this.getName().equals(deviceFennetro.getName()));
	}

	/**
	 * Builds for example "[BT2] name[address] socket.isConnected=true"; the socket part is
	 * appended only when showConnection is set and a socket exists.
	 */
	public String toLogId(boolean showAddress, boolean showConnection) {
		StringBuilder sb = new StringBuilder(256);
		sb
				.append("[").append(deviceType).append("] ")
				.append(getName());
		
		if (showAddress)
			sb.append("[").append(getAddress()).append("]");

		if (showConnection) {
			String info = getBt2SocketInfo();
			if (info != null && info.length() > 0)
				sb.append(" ").append(info);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toLogId(true, true);
	}


}
