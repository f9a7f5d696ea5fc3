package net.fennetro.android.bluetooth.bt2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Helpers for classic Bluetooth (BT2) serial connections.
 */
public class BluetoothUtils {

	/** The Serial Port Profile service, which the serial GNSS devices offer. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Creates an unconnected RFCOMM socket to the device's serial port service.
	 */
	@SuppressWarnings("MissingPermission")
	public static BluetoothSocket createRfcommSocket(BluetoothDevice device) throws IOException {
		return device.createRfcommSocketToServiceRecord(SPP_UUID);
	}
}
