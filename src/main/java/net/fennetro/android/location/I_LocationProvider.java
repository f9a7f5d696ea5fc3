package net.fennetro.android.location;

import android.location.Location;

import net.fennetro.util.GpsData;

/**
 * A plugin to retrieve location data periodically
 */
public interface I_LocationProvider {

	/**
	 * Tries to initialize the provider and reports if successful
	 */
	boolean reInit(boolean asGpsPlan, String gpsPlan);

	Location getLastKnownLocation();

	/**
	 * May return null. DefaultLocationProvider keeps no GpsData and always returns null.
	 */
	GpsData getGpsData();

	boolean isActive();

	void destroy();

	String getProviderName();

}
