/*
 * Receiver side of location updates, without the provider argument: primary and secondary
 * locations, satellite info, and whether it needs updates while the app is in the background.
 */
package net.fennetro.android.location;

import android.location.Location;

import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.nmea.SatellitesManager;

public interface I_LocationUpdateReceiver {
	void onUpdateLocation(Location location);
	void onUpdateLocationSecondary(BluetoothConnectionRtk bluetoothrtk, Location location, BluetoothDeviceConfig configDevice);
    boolean requiresUpdatesInBackground();
	void onSatelliteInfo(SatellitesManager manager);
}
