/*
 * Converts Android Location fixes into GpsData records and enriches them with device details.
 * convert copies position, accuracy, satellite count, HDOP, validity, heights, speed, course and
 * provider, then in its finally block settles the timestamp and calls appendDeviceInfo, which adds
 * cell, origin and battery data. createGpsDataChild uses convert to make a GpsData linked to a
 * parent record's guid and unique id, and replaceViewInHierarchy swaps one view for another at the
 * same position.
 */
package net.fennetro.android.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;

import java.util.UUID;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.location.LocationGpsData;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.StdInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {
	static final Logger log = LoggerFactory.getLogger(Helper.class.getSimpleName());

	/**
	 * Passes currentTime as true, so the result is stamped with the device time.
	 */
	public static GpsData convert(Location loc) {
		return convert(loc, null, true);
	}
	/**
	 * Copies the fennetro relevant information from a <code>Location</code> - maybe returned by one of the
	 * providers - to an existing or a new <code>GpsData</code> instance; if the GPS timestamp is missing,
	 * the device time will be used.<br> If loc is <code>null</code> the gps data info will remain
	 * unchanged apart from the device info.
	 * <br>\param loc
	 * <br>\param gpsData an existing <code>GpsData</code> instance where additional information will be merged into or <code>null</code>
     * <br>\param currentTime if true, give current time
	 */
	public static GpsData convert(Location loc, GpsData gpsData, boolean currentTime) {
		// With no fix, only a missing timestamp is filled in, and only when currentTime is set and
		// gpsData exists, before device info is appended; a null gpsData is returned as null.
		if(loc == null){
			if(currentTime && gpsData != null){
				// The timestamp correction runs only when the call reports that it filled in a
				// timestamp.
				if (gpsData.setTsToCurrentIfMissing()){
					FennetroLocationManager2.getInstance().correctTimestampToActual(gpsData);
				}
				String timeStr = gpsData.getTimestampUTCIsoStr();
				log.info("Missing GPS Timestamp, setting to device time '"+timeStr+"'");
			}

			Helper.appendDeviceInfo(gpsData);

			return gpsData;
		}
		try {
			// A LocationGpsData carries a full GpsData: with no target it is cloned under a fresh
			// guid and returned at once, yet the finally block still sets its timestamp and device
			// info; with a target its values are merged in and then overwritten below by the
			// Location fields.
			if(loc instanceof LocationGpsData){
				if(gpsData == null){
					gpsData = ((LocationGpsData)loc).getGpsData().getClone();
					gpsData.setGuid(UUID.randomUUID().toString());
					// the clone already carries the location values
					return gpsData;
				} else {
					((LocationGpsData)loc).getGpsData().mergeInto(gpsData, true);
				}
			}

			if(gpsData == null){
				gpsData = new GpsData(true);
			}

			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
			double alt = loc.getAltitude();

			final float speedInMeterPerSec = loc.getSpeed();

        	if (loc.hasAccuracy()){
        		gpsData.setHaccM(loc.getAccuracy());
        	}

        	Bundle extras = loc.getExtras();
			// -1 marks an unknown count; the "satellites" extra is tried before the GnssInfo key,
			// and only counts above zero are stored.
			int numSatellites = -1;
			if(extras != null){
				numSatellites = extras.getInt("satellites", -1);
				if (numSatellites == -1){
					numSatellites = extras.getInt(GnssInfo.KEY_NUMSATELLITES, -1);
				}
				// gps dop
				final float hdop = extras.getFloat(GnssInfo.KEY_HDOP, 0f);
				// HDOP defaults to 0 when absent, so values at or below 0.01 count as missing and
				// leave any existing HDOP untouched.
				if(hdop > 0.01) {
					gpsData.setHdop(hdop);
				}
			}
			float compassDegrees = loc.getBearing();

			String provider = loc.getProvider();
			// A provider named noservice marks the record invalid, though its coordinates are
			// still copied below.
			if("noservice".equals(provider)){
				log.warn("LocationProvider with status " + provider );
				// TODO provoke location cleared
				gpsData.setValid(false);
			} else {
				gpsData.setValid(true);
			}

			gpsData.setLat( lat );
			gpsData.setLon( lng );
			if(loc.hasAltitude()){
				gpsData.setHeightEllipsoid(alt);
				// Passing 0 stores no survey gear correction, since 0 lies within the 2 cm
				// tolerance; only the geoid height is derived.
				GeoidHeightAndroid.putGeoidHeightPrecise(gpsData, 0);
			}
			gpsData.setSpeedMS(speedInMeterPerSec);
			if(numSatellites > 0){
				gpsData.setNumSatellites("" + numSatellites);
			}
			// The bearing is rounded to the nearest whole degree, e.g. 179.6 becomes 180.
			gpsData.setCourse(Math.round(compassDegrees));
			if(provider != null){
				gpsData.getGnssInfoMain(true).put("provider", FennetroLocationManager2.formatProviderString(loc));
			}

		} finally {
			// Runs after the early return of a cloned LocationGpsData too, so each non-null result
			// gets a timestamp and device info; an exception from the try block still propagates
			// after this.
			if(gpsData != null){
				long ts = loc.getTime();
				// A Location time of 0 or less is taken as unset and leaves the GPS timestamp
				// alone.
				if(ts > 0){
					gpsData.getGnssInfoMain(true).setGpsTimestamp(ts);
				}
				// currentTime forces the device time; otherwise the device time is used only as a
				// fallback when no timestamp exists.
				if(currentTime){
					gpsData.setCurrentTimestamp(true);
					FennetroLocationManager2.getInstance().correctTimestampToActual(gpsData);
				} else {
					if (gpsData.setTsToCurrentIfMissing()){
						FennetroLocationManager2.getInstance().correctTimestampToActual(gpsData);
					}
				}
				Helper.appendDeviceInfo(gpsData);
			}
		}
		return gpsData;
	}

	public static GpsData createGpsDataChild(PoiShard poiShard, PoiConfig poiConfig, ValueHolderContainer vhc) {
		Location loc = FennetroApplication.instance().getLocation();
		// A fix at exactly 0,0 is taken as having no position and borrows the parent's
		// coordinates.
		if(vhc != null && loc != null && loc.getLatitude() == 0 && loc.getLongitude()  == 0) {
			loc.setLatitude(vhc.getGpsData(false).getLatitudeDecimal());
			loc.setLongitude(vhc.getGpsData(false).getLongitudeDecimal());
		}
		GpsData fdGpsData = Helper.convert(loc);
		// convert returns null when the application has no fix, so a blank GpsData is created
		// instead; poiConfig must not be null.
		if(fdGpsData == null) {
			fdGpsData = new GpsData(true);
		}
        fdGpsData.setPoiKey(poiConfig.getPoiKey());

        if(vhc == null) {
            return fdGpsData;
        }

        fdGpsData.put(PathId.PARENT_STD("guid"), vhc.getGuid());
        fdGpsData.put(PathId.PARENT_STD("poiUniqueId"), vhc.getPoiUniqueId());
        // The child is stamped with the current time after the parent links are set.
        fdGpsData.setCurrentTimestamp(true);

		return fdGpsData;
	}

	/**
	 * view1 must have a ViewGroup parent and view2 no parent; view2 takes view1's former index so
	 * sibling order is kept.
	 */
	public static void replaceViewInHierarchy(View view1, View view2) {
		ViewGroup vg = (ViewGroup) view1.getParent();
		int index = vg.indexOfChild(view1);
		vg.removeViewAt(index);
		vg.addView(view2, index);
		view2.forceLayout();
	}

    /**
     * Cell data is tried first; origin, battery, charging state and device id need the service,
     * and without it only cell data is added.
     */
    public static void appendDeviceInfo(GpsData gd) {
        if(gd == null) {
            return;
        }
		appendCellId(gd);
		appendOrigin(gd);

		I_ServiceInterface isi = FennetroApplication.instance().service(false);
		if(isi == null){
			return;
		}

		StdInfo std = gd.getStd(true);
        int batteryPerc = isi.getCurrBatteryLevelPercent();
        // Negative percentages and non-positive voltages count as unavailable and are skipped,
        // while temperature and charging state are stored without a check.
        if(batteryPerc >= 0){
            std.putDirect(GpsData.KEY_BATTERY_LEVEL_PERCENT, new GpsDataTrivialValue(batteryPerc));
        }
        float voltage = isi.getCurrBatteryLevelVoltage();
        if(voltage > 0){
            std.putDirect(GpsData.KEY_VOLTAGE, new GpsDataTrivialValue(voltage));
        }
        float temperature = isi.getCurrBatteryTemperature();
        std.putDirect(GpsData.KEY_BATTERY_TEMPERATURE, new GpsDataTrivialValue(temperature));

        std.putDirect(GpsData.KEY_CHARGED, new GpsDataTrivialValue(isi.isCharging()));
        String deviceID = isi.findDeviceID();
        if(deviceID != null){
        	 std.putDirect("deviceGuid", new GpsDataTrivialValue(deviceID));
        }
	}

	/**
	 * Set after the first permission failure so later failures log only at trace level.
	 */
	private static boolean cellIdLogged;

	private static boolean appendCellId(GpsData gps) {
		try {
			PathId std_cellid = new PathId("std.cellid");
			if(gps.get(std_cellid) != null) { // dont overwrite std.cellid of original gps data
				return false;
			}
			TelephonyManager tm = (TelephonyManager) FennetroApplication.instance().getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			// At least 15 digits are required; digits 0 to 2 are stored as cmcc and digits 3 to 4
			// as cmnc, e.g. 262011234567890 gives 262 and 01.
			if(imsi == null || imsi.length() < 15) {
				return false;
			}
			String cmcc = imsi.substring(0, 3);
			final StdInfo std = gps.getStd(true);
			std.putDirect(GpsData.KEY_CELL_CMCC, new GpsDataTrivialValue(cmcc));
			String cmnc = imsi.substring(3, 5);
			std.putDirect(GpsData.KEY_CELL_CMNC, new GpsDataTrivialValue(cmnc));
			CellLocation cellLocation = tm.getCellLocation();
			// Cell id and lac are stored only for GSM cell locations; other types leave just cmcc
			// and cmnc, and the method still returns true.
			if(cellLocation instanceof GsmCellLocation){
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				int cellId = gsmCellLocation.getCid();
				std.putDirect("cellid", new GpsDataTrivialValue(cellId));
				int lac = gsmCellLocation.getLac();
				std.putDirect("lac", new GpsDataTrivialValue(lac));
			}
			return true;
		} catch(SecurityException se) {
			if(cellIdLogged==false) {// log exception only once!
				log.warn("No permission to append CellID to GpsData for tracking: " + se.toString());
				cellIdLogged = true;
			} else {
				log.trace("No permission to append CellID to GpsData for tracking: " + se.toString());
			}
			return false;
		}
	}

	/**
	 * Stores app version, version code, manufacturer, model and OS release as one nested origin
	 * object under std.
	 */
	private static void appendOrigin(GpsData gps) {
        I_ServiceInterface isi = FennetroApplication.instance().service(false);
        if(isi == null){
            return;
        }
		final StdInfo std = gps.getStd(true);
        GpsDataObjectValue origin = new GpsDataObjectValue();

        origin.putDirect("appVersion", new GpsDataTrivialValue(isi.getAppVersion()));
        origin.putDirect("appVersionCode", new GpsDataTrivialValue(isi.getAppVersionCode()));
        origin.putDirect("manufacturer", new GpsDataTrivialValue(Build.MANUFACTURER));
        origin.putDirect("model", new GpsDataTrivialValue(Build.MODEL));
        origin.putDirect("release", new GpsDataTrivialValue(android.os.Build.VERSION.RELEASE));

        std.putDirect("origin", origin);
    }

}
