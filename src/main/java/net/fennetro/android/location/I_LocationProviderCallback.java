/*
 * Declares the notifications a location provider sends to its listener: a primary location, a
 * secondary location and satellite info, each naming the sending provider and a
 * BluetoothConnectionRtk that DefaultLocationProvider passes as null.
 */
package net.fennetro.android.location;

import android.location.Location;

import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.nmea.SatellitesManager;

/**
 * Callback from location providers (e.g. GPS or BLE)
 */
public interface I_LocationProviderCallback {
	
	void onUpdateLocation(I_LocationProvider provider, Location location, BluetoothConnectionRtk bluetoothrtk);
	
	void onUpdateLocationSecondary(I_LocationProvider provider, Location location, BluetoothConnectionRtk bluetoothrtk);
	
	void onSatelliteInfo(I_LocationProvider provider, SatellitesManager manager, BluetoothConnectionRtk bluetoothrtk);
	
}
