/*
 * Adapts FennetroLocationManager2 to osmdroid's IMyLocationProvider. Starting registers this
 * object as a receiver with the manager singleton, each primary location is handed to the osmdroid
 * consumer, and stopping or destroying unregisters it. Secondary locations, satellite info and BLE
 * info are received but ignored. The last known location is read from the manager each time rather
 * than kept here.
 */
package net.fennetro.android.location;

import android.location.Location;

import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

/**
 * A decorator for {@link FennetroLocationManager2} to make it suitable for use by Osmdroid map lib
 */
public class OsmdroidMyLocationProvider implements IMyLocationProvider, I_LocationUpdateReceiver {

	/**
	 * Set only by startLocationProvider; onUpdateLocation depends on that call having happened
	 * first.
	 */
	private IMyLocationConsumer consumer;
	private boolean updatesInBackground = false;

	@Override
	public boolean startLocationProvider(IMyLocationConsumer consumer) {
		this.consumer = consumer;
		// The consumer is stored before registering, so an update that arrives right away already
		// has a target.
		FennetroLocationManager2.getInstance().sendLocationUpdates(this);
		return true;
	}

	@Override
	public void stopLocationProvider() {
		FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);
	}

	@Override
	public Location getLastKnownLocation() {
		return FennetroLocationManager2.getInstance().getLastKnownLocation();
	}

	@Override
	public void destroy() {
		 // Does the same as stopLocationProvider; nothing else is released.
		 FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);
	}

	@Override
	public void onUpdateLocation(Location location) {
		// Passes the location through unchanged and names this object as the provider it came
		// from.
		consumer.onLocationChanged(location, this);
	}

	@Override
	public void onUpdateLocationSecondary(BluetoothConnectionRtk rtk, Location loc, BluetoothDeviceConfig config) {

	}

	@Override
	public void onSatelliteInfo(SatellitesManager manager) {
		
	}

	@Override
	public boolean requiresUpdatesInBackground() {
		// False until setRequiresUpdatesInBackground changes it.
		return updatesInBackground;
	}

	public void setRequiresUpdatesInBackground(boolean requiresUpdatesInBackground) {
		this.updatesInBackground = requiresUpdatesInBackground;
	}

	public void onFennetro(BleFennetroInfo fennetroInfoBle) {

	}
}
