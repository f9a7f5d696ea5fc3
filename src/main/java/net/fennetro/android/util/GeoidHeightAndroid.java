/*
 * Gives coordinates geoid heights from one process-wide geoid height file, and copies a DHHN2016
 * geoid height and any survey gear correction into GpsData. Each putGeoidHeightPrecise call builds
 * a throwaway instance whose constructor loads the file from resources on first use;
 * callGeoidHeight then serializes access through the static lock.
 */
package net.fennetro.android.util;

import net.fennetro.gis.Coordinate;
import net.fennetro.gis.GeoidHeightFile;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

public class GeoidHeightAndroid {
	/**
	 * Shared by all instances and loaded at most once, when it is still null at construction.
	 */
	private static GeoidHeightFile gheight = null;
	private static Object lock = new Object();

	private GeoidHeightAndroid() throws FennetroRtException {
		if (gheight == null) {
			gheight = GeoidHeightFile.createFromResources();
		}
	}

	/** Thread-safe wrapper for accessing Geoid Files. */
	public Coordinate callGeoidHeight(Coordinate hcoord) {
		synchronized(lock) {
			try {
				return gheight.callGeoidHeight(hcoord);
			} catch (Throwable e) {
				e.printStackTrace();
				// On any failure the input coordinate comes back unchanged, so callers keep their
				// existing height.
				return hcoord;
			}
		}
	}

	/** Stores the precise geoid height in the gps data if it could be calculated with DHHN2016. */
	public static void putGeoidHeightPrecise(GpsData gps, float heightCorrectionMeter) {
		if(gps != null) {
			if(!FennetroConstants.equals((double) heightCorrectionMeter, 0.0, 0.02)) { // accept accuracy of 2cm
				gps.getGnssInfoMain().put(GnssInfo.KEY_SurveyGearCorrectionHeightM, (double) heightCorrectionMeter);
			}
			// Skips records that already carry a DHHN2016 height or have no ellipsoid height to
			// convert.
			if(!"DHHN2016".equals(gps.getHeightGeoidCalcMode()) && gps.hasHeightEllipsoid()) {
				Coordinate hcoord = gps.getCoordinate();
				GeoidHeightAndroid gheightAndroid = new GeoidHeightAndroid();
				// The returned coordinate is not used; the check below reads hcoord, so a precise
				// height is stored only when the call marks hcoord itself as DHHN2016.
				gheightAndroid.callGeoidHeight(hcoord);
				if("DHHN2016".equals(hcoord.getGeoidCalcMode())) {
					gps.setHeightGeoidPrecise(hcoord.getHeightGeoid(), hcoord.getGeoidCalcMode(), heightCorrectionMeter);
				}
			}
		}
	}
}
