/*
 * Mirrors positions from a Bluetooth RTK receiver into the phone's GPS provider through Android's
 * test-provider mechanism. Local broadcasts for RTK connect and disconnect drive it. On connect,
 * and only when the mock-location setting is on, a test GPS provider is installed and this object
 * registers for location updates. On disconnect the provider is removed and updates stop. Each
 * Bluetooth update is copied, relabelled as GPS and pushed to the test provider. If installing is
 * refused with a SecurityException, the user is sent once to an enabling dialog, and later updates
 * retry the start.
 */
package net.fennetro.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.MockLocationEnableDialog;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.nmea.SatellitesManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock location provider to forward a RTK location as the phones GPS location.
 * TODO: we might choose the better of phone GPS and RTK position in the future.
 *
 */
public class MockLocationProvider implements I_LocationUpdateReceiver {

	private   final Logger log = LoggerFactory.getLogger("MockLocationProvider");

	private   LocationManager locationManager;
	/**
	 * hasAskedEnable limits the dialog to one showing per instance; hasFailedEnable marks a
	 * refused start that onUpdateLocation retries.
	 */
	private   boolean hasAskedEnable = false, hasFailedEnable = false;
	/**
	 * True between a start and the next stop; together with hasFailedEnable it decides whether an
	 * update triggers a retry.
	 */
	private   boolean shouldBeRunning = false;

	public MockLocationProvider() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("net.fennetro.android.BROADCAST_RTK_CONNECTED");
		intentFilter.addAction("net.fennetro.android.BROADCAST_RTK_DISCONNECTED");

		locationManager = (LocationManager) FennetroApplication.instance().getSystemService(Context.LOCATION_SERVICE);

		LocalBroadcastManager.getInstance(FennetroApplication.instance()).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("net.fennetro.android.BROADCAST_RTK_CONNECTED")) {
					onRtkConnected();
				} else if (intent.getAction().equals("net.fennetro.android.BROADCAST_RTK_DISCONNECTED")) {
					onRtkDisconnected();
				}
			}
		}, intentFilter);
	}

	/**
	 * Start installing a mock location provider
	 */
	private void onRtkConnected() {

		// Defaults to false, so without the setting an RTK connection leaves the phone's GPS
		// alone.
		if (FennetroApplication.instance().sharedPreferences.getBoolean("config_service_mock_location_provider", false)) {
			startMockLocationProvider();
		}

	}

	/**
	 * Stop mock location provider
	 */
	private void onRtkDisconnected() {
		stopMockLocationProvider();
	}

	public void startMockLocationProvider() {
		try {
			// Removes any earlier test provider so the start begins from a clean state. This also
			// resets both flags, which are then set again.
			stopMockLocationProvider();

			shouldBeRunning = true;
			hasFailedEnable = false;

			log.info("Starting mock location provider");

			// The arguments mean: no network, satellite or cell requirement and no cost; altitude,
			// speed and bearing supported; low power and fine accuracy.
			locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
					Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
			locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);

			// register for location updates
			FennetroLocationManager2.getInstance().sendLocationUpdates(this);

		} catch (SecurityException e) {
			// Android raises a SecurityException here when this app is not allowed to mock
			// locations.
			hasFailedEnable = true; // ask for enable

			// register for location updates, so the next update can retry the start
			FennetroLocationManager2.getInstance().sendLocationUpdates(this);

			// The dialog opens from outside an activity, hence the new-task flag, and it is shown
			// at most once.
			if (!hasAskedEnable) {
				Intent i = new Intent(FennetroApplication.instance(), MockLocationEnableDialog.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				FennetroApplication.instance().startActivity(i);
				hasAskedEnable = true;
			}

		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(FennetroApplication.instance(), "Unable to init mock locations", Toast.LENGTH_LONG).show();
		}
	}

	public void stopMockLocationProvider() {

		log.info("Stopping mock location provider");
		shouldBeRunning = false;
		hasFailedEnable = false;

		try {
			// Tears down only when a GPS provider exists; a failure in any step is ignored.
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {

				// unregister from location updates
				FennetroLocationManager2.getInstance().stopSendingLocationUpdates(this);

				locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, false);
				locationManager.clearTestProviderEnabled(LocationManager.GPS_PROVIDER);
				locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
				locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public void onUpdateLocation(Location location) {

		// if have failed earlier, try again
		if (shouldBeRunning && hasFailedEnable) {
			// The retry runs the full start again. If permission is still missing, the
			// SecurityException path sets hasFailedEnable again, so each update keeps retrying.
			stopMockLocationProvider();
			startMockLocationProvider();
		}

		try {
			// Only positions from the Bluetooth provider are forwarded; all others are ignored.
			if (location.getProvider().equals(FennetroLocationManager2.LOCATION_PROVIDER_BT)) {

				// A copy is relabelled so the caller's Location keeps its own provider name, and
				// setTestProviderLocation gets a location whose provider matches the test
				// provider.
				Location mockLocation = new Location(location);
				mockLocation.setProvider(LocationManager.GPS_PROVIDER);
				locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
			}
		} catch (Throwable e) {
		} // no need to do anything
	}

	@Override
	public void onSatelliteInfo(SatellitesManager satellitesInfo) {
	}

	@Override
	public void onUpdateLocationSecondary(BluetoothConnectionRtk device, Location location, BluetoothDeviceConfig deviceConfig) {
	}

	@Override
	public boolean requiresUpdatesInBackground() {
		// Asks to keep receiving updates in the background too, since the phone's GPS is fed from
		// them.
		return true;
	}

}
