/*
 * Turns Android LocationManager updates for one named provider into I_LocationProviderCallback
 * events. reInit subscribes this object as both the location listener and the GNSS status
 * callback, and destroy removes both; updatesRequested records which of these states it is in.
 * Each accepted fix is stored as the last known location and sent on wrapped in a LocationGpsData.
 * Each satellite status becomes a SatellitesManager and is sent as satellite info. Subscribing,
 * unsubscribing and both update handlers are synchronized on this instance, so they never run at
 * the same time.
 */
package net.fennetro.android.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import net.fennetro.android.FennetroApplication;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.util.GpsData;
import net.fennetro.util.SatelliteFrequenceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLocationProvider extends GnssStatus.Callback implements I_LocationProvider, LocationListener {

	private static Logger log = org.slf4j.LoggerFactory.getLogger(DefaultLocationProvider.class.getName());
	/**
	 * Minimum interval between location updates requested from the system; because the minimum
	 * distance is 0, updates are limited by time alone.
	 */
	public static final int MIN_TIME_MILLIS = 1000;

	/**
	 * True only between a successful reInit and the next successful destroy; it keeps reInit from
	 * subscribing twice and destroy from unsubscribing when nothing is registered.
	 */
	private boolean updatesRequested = false;

	/**
	 * Taken from the application instance when the object is created, so the application must
	 * exist before construction.
	 */
	private LocationManager locationManager = (LocationManager) FennetroApplication.instance().getSystemService(Context.LOCATION_SERVICE);
	private Location lastKnownLocation;
	private String providerType;
	private I_LocationProviderCallback callback;
	private GnssStatus currentGpsStatus;



	public DefaultLocationProvider(String providerType, I_LocationProviderCallback callback) {
		this.providerType = providerType;
		this.callback = callback;
	}

	@Override
	public synchronized boolean reInit(boolean asGpsPlan, String gpsPlan) {
		// no support for gps plans
		try {
			// Already subscribed: report success without registering again.
			if (updatesRequested) {
				return true;
			} else {
				destroy();
				// A SecurityException from either registration falls into the catch below, and
				// reInit then returns false.
				locationManager.requestLocationUpdates(providerType, MIN_TIME_MILLIS, 0f, this);
				locationManager.registerGnssStatusCallback(this);
				updatesRequested = true;
				return true;
			}
		}catch (SecurityException e) {
			log.warn("No permission to subscribe to location updates from " + providerType + " " +e.toString());
			return false;
		}
	}

	@Override
	public Location getLastKnownLocation() {
		// Before the first fix, a placeholder at latitude 0, longitude 0 with accuracy 999 is
		// created and cached; onLocationChanged later replaces it with a real fix.
		if (lastKnownLocation == null) {
			lastKnownLocation = new Location(providerType);
			lastKnownLocation.setAccuracy(999);
			lastKnownLocation.setLatitude(0);
			lastKnownLocation.setLongitude(0);
		}
		return lastKnownLocation;
	}

	@Override
	public synchronized boolean isActive() {
		// Needs both the system provider to be switched on and this object's own subscription;
		// either one alone reports inactive.
		return locationManager.isProviderEnabled(providerType) && updatesRequested;
	}

	@Override
	public synchronized void destroy() {
		try {
			// If removeUpdates throws a SecurityException, the flag stays true, so isActive and
			// reInit still treat the provider as subscribed.
			if (updatesRequested) {
				locationManager.removeUpdates(this);
				locationManager.unregisterGnssStatusCallback(this);
				updatesRequested = false;
			}
		}catch (SecurityException e) {
			e.printStackTrace();
			log.error("No permission to unsubscribe from location updates from " + providerType);
		}
	}

	@Override
	public String getProviderName() {
		// Returns GPS_PROVIDER until a location is stored; once getLastKnownLocation has built its
		// placeholder, it returns the providerType given to the constructor.
		if (lastKnownLocation == null) {
			return LocationManager.GPS_PROVIDER;
		}else{
			return lastKnownLocation.getProvider();
		}
	}


	@Override
	public synchronized void onLocationChanged(Location location) {

		// ignore RTK data
		Bundle extras = location.getExtras();
		// Fixes that carry the fix-quality extra, which LocationGpsData writes into its own
		// extras, are dropped here, so only plain system fixes are passed on.
		if (extras != null) {
			if (extras.get(LocationGpsData.EXTRA_RTK_FIXQUALITY) != null) {
				return;
			}
		}

		// The timestamp is overwritten with the arrival time on this device's elapsed-realtime
		// clock.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lastKnownLocation = location;
		// Uses the LocationGpsData(Location) constructor, which builds its GpsData from this plain
		// location.
		LocationGpsData locationGps = new LocationGpsData(location);
		if (callback != null) callback.onUpdateLocation(this, locationGps, null);
	}


	@Override
	public GpsData getGpsData() {
		// Always null; GPS data reaches listeners only inside the LocationGpsData that
		// onLocationChanged sends.
		return null;
	}

	@Override
	public synchronized void onSatelliteStatusChanged(GnssStatus gpsStatus) {
		try {
			this.currentGpsStatus = gpsStatus;
			// A new manager is built for each status update, so satellites from the previous
			// update are not carried over.
			SatellitesManager satellitesManager = new SatellitesManager();
			for (int i=0; i<currentGpsStatus.getSatelliteCount(); i++) {
				int id = currentGpsStatus.getSvid(i);
				int constellationType = currentGpsStatus.getConstellationType(i);
				// Svids from all other constellations pass through unchanged; for example, GLONASS
				// svid 5 becomes 69 and Galileo svid 3 becomes 302.
				if (constellationType == GnssStatus.CONSTELLATION_GLONASS) {
					id += 64;
				}else if (constellationType == GnssStatus.CONSTELLATION_BEIDOU) {
					id += 200;
				}else if (constellationType == GnssStatus.CONSTELLATION_GALILEO) {
					id += 299;
				}
				SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo("", ""+id, ""+currentGpsStatus.getElevationDegrees(i), ""+currentGpsStatus.getAzimuthDegrees(i), ""+currentGpsStatus.getCn0DbHz(i), "1");
				satellitesManager.addSatellite(sat);
			}
			// Any Throwable, including one thrown by the callback, is caught below and logged
			// instead of propagating into the system's status callback.
			if (callback != null) callback.onSatelliteInfo(this, satellitesManager, null);
		}catch (Throwable e) {
			e.printStackTrace();
			log.error("Internal problem onSatelliteStatusChanged(): " + e.toString());
		}
	}

	@Override
	public void onFirstFix(int ttffMillis) {

	}

	@Override
	public void onStarted() {
		log.info("GPS system has started");
	}

	@Override
	public void onStopped() {
		log.warn("GPS system has stopped");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// The status text is built only when debug logging is on; an unrecognised status code is
		// logged as its plain number.
		if (log.isDebugEnabled()) {
			String text = "" + status;
			if (status == LocationProvider.OUT_OF_SERVICE) {
				text = "OUT_OF_SERVICE";
			} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				text = "TEMPORARILY_UNAVAILABLE";
			} else if (status == LocationProvider.AVAILABLE) {
				text = "AVAILABLE";
			}
			log.debug("onStatusChanged " + provider + " status=" + text);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		log.info("onProviderEnabled " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		log.info("onProviderDisabled " + provider);
	}

}
