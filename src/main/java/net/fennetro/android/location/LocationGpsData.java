package net.fennetro.android.location;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.UUID;

import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.util.Helper;
import net.fennetro.gis.Coordinate;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;

/**
 * A decorator class to add a {@link GpsData} member to a {@link Location}
 */
public class LocationGpsData extends Location {

	/**
	 * Set by the GpsData constructor. DefaultLocationProvider drops any system location carrying
	 * this key.
	 */
	public static final String EXTRA_RTK_FIXQUALITY = "FixQuality";
	private GpsData gpsData;
	private BluetoothDeviceConfig deviceConfig;  // The configuration of the sender of this GPS data
	
	public LocationGpsData(String provider, GpsData gpsData, BluetoothDeviceConfig deviceConfig) {
		super(provider);
		this.gpsData = gpsData;
		super.setLatitude(gpsData.getLatitudeDecimal());
		super.setLongitude(gpsData.getLongitudeDecimal());
		super.setAccuracy(gpsData.getHaccM());
		super.setAltitude(gpsData.getHeightEllipsoid());
		super.setSpeed(gpsData.getSpeedMeterPerSec());
		super.setTime(gpsData.getGpsTimestampMillis());
		// Elapsed realtime is the construction time, not the gpsData timestamp.
		super.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Bearing is set only when gpsData has a course.
		if (gpsData.hasCourse()) super.setBearing(gpsData.getCourseFloat());
		
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_RTK_FIXQUALITY, gpsData.getQuality().getNumber());
		super.setExtras(bundle);

		this.deviceConfig = deviceConfig;

	}

	/**
	 * Takes gpsData.getClone() rather than sharing it, but shares deviceConfig.
	 */
	public LocationGpsData(LocationGpsData data){
		super(data);
		this.gpsData = data.gpsData.getClone();
		this.deviceConfig = data.deviceConfig;
	}

	/**
	 *	Create from any location. If the location is a GPS location (instance of LocationGpsData), it will copy the {@link GpsData} otherwise it will convert it using {@link Helper#convert}
	 * @param location
	 */
	@SuppressLint("NewApi")
	public LocationGpsData(Location location) {
		super(location);
		if (location instanceof LocationGpsData) {
			LocationGpsData l = (LocationGpsData) location;
			this.gpsData = l.gpsData.getClone();
			// Only this constructor assigns a new random guid. The copy constructor above does
			// not.
			gpsData.setGuid(UUID.randomUUID().toString()); // new message ID
			this.deviceConfig = l.deviceConfig;
		}else{
			this.gpsData = Helper.convert(location, null, false);
		}
	}


	/**
	 * @return gpsData
	 */
	public GpsData getGpsData() {
		return this.gpsData;
	}
	
	public GnssInfo getGnssInfo() {
		if (this.gpsData == null) {
			return null;
		}
		return new GnssInfo(this.gpsData.getGnssInfoMain());
	}
	
	/**
	 * Falls back to the Location fields when gpsData is null.
	 */
	public Coordinate getCoordinate() {
		if (this.gpsData != null) {
			return this.gpsData.getCoordinate();
		}else{
			double alt = super.getAltitude();
			return new Coordinate(super.getLatitude(), super.getLongitude(), alt);
		}
	}

	/**
	 * Configuration of sending device
	 * @param deviceConfig
	 */
	public void setDeviceConfig(BluetoothDeviceConfig deviceConfig) {
		this.deviceConfig = deviceConfig;
	}

	/**
	 * @return
	 * The configuration of the device
	 */
	public BluetoothDeviceConfig getDeviceConfig() {
		return deviceConfig;
	}
	
	
	/**
	 * These setters keep gpsData in step with the Location fields. Altitude maps to ellipsoid
	 * height, as in the constructor.
	 */
	@Override
	public void setLatitude(double latitude) {
		super.setLatitude(latitude);
		if (this.gpsData != null) this.gpsData.setLat(latitude);
	}
	
	@Override
	public void setLongitude(double longitude) {
		super.setLongitude(longitude);
		if (this.gpsData != null) this.gpsData.setLon(longitude);
	}
	
	@Override
	public void setAltitude(double altitude) {
		super.setAltitude(altitude);
		if (this.gpsData != null) this.gpsData.setHeightEllipsoid(altitude);
	}
	
}
