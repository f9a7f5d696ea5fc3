/*
 * Callbacks a serial dongle connection uses to deliver parsed console data with GPS positions, and
 * to report a console timeout or an unplug.
 */
package net.fennetro.android.bluetooth;

import net.fennetro.console.ConsoleDataParserBase;
import net.fennetro.util.GpsData;

public interface I_RS232MessageListener {
	public void onConsoleData(BluetoothConnectionSerialDongle connection, ConsoleDataParserBase parser, GpsData gps, GpsData coordinateFromBluetoothDongle);
	public void onConsoleTimeout(BluetoothConnectionSerialDongle connection, ConsoleDataParserBase parser);

	public void onConsoleUnplugged(BluetoothConnectionSerialDongle connection, ConsoleDataParserBase parser);
}
