/*
 * Wraps a parsed GpsData fix together with the raw NMEA text it came from, and exposes time,
 * position and a readable summary. Time and coordinates are read through to the GpsData, so the
 * lat/lon methods need hasGpsData to be true first. The raw text is optional.
 */
package net.fennetro.rtk;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroRtException;

/**
 * A holder for all important RTK location data
 *
 */
public class RtkLocationData {
	private Timestamp timestamp;
	private GpsData gpsData;
	private String rawNmea;

	public RtkLocationData(GpsData gpsData, String rawNmea) {
		super();
		this.gpsData = gpsData;
		this.rawNmea = rawNmea;
	}

	public Timestamp getTimestamp() {
		// The fix's own millisecond time wins; the timestamp field is returned only when there is
		// no GpsData.
		if (gpsData != null) {
			return new Timestamp(gpsData.getTimestampMillis());
		}
		return timestamp;
	}
	
	public Calendar getCalendar() {
		// Pinned to UTC so its fields read as UTC rather than in the JVM default zone.
		Calendar result = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		result.setTimeInMillis(getTimestamp().getTime());
		return result;
	}
	
	public String getUtcTimeStr() {
		return IsoDateParser.getIsoTimestampStrT(getTimestamp(), true);
	}
	
	public double getLat() {
		return gpsData.getLatitudeDecimal();
	}
	
	public double getLat(int scaleDigits) {
		return gpsData.getLatitudeDecimal(scaleDigits);
	}

	public boolean hasLat() {
		// Latitude and longitude presence share one check, so hasLat and hasLon always agree.
		return gpsData.hasLatLon();
	}
	
	public double getLon() {
		return gpsData.getLongitudeDecimal();
	}
	
	public double getLon(int scaleDigits) {
		return gpsData.getLongitudeDecimal(scaleDigits);
	}

	public boolean hasLon() {
		return gpsData.hasLatLon();
	}
	
	public void put(String key, String value) {
		gpsData.putInfo(key, value);
	}
	
	public boolean hasGpsData() {
		return (gpsData != null);
	}
	
	public GpsData getGpsData() {
		if (gpsData == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "Please implement GpsData creation");
		}
		return gpsData;
	}

	public String getRawNmea() {
		return (rawNmea == null) ? "" : rawNmea;
	}
	
	public boolean hasRawNmea() {
		return (rawNmea != null) && (rawNmea.length() > 0);
	}
	
	public static final double INVALID = Double.MAX_VALUE;

	public String toString() {
		StringBuilder result = new StringBuilder();
		if (hasGpsData()) {
			result.append(getGpsData().getQualityReadable());
		}
		if (hasGpsData() && hasLat()) {
			// A separator is added only when something precedes it. The order is quality, then ":
			// " with time and coordinates, then " -> " with the raw sentence; with none of these
			// the result is "NO DATA".
			if (result.length() > 0) {
				result.append(": ");
			}
			result.append(getUtcTimeStr()).append(",").append(getLat(7)).append(",").append(getLon(7));
		}
		if (hasRawNmea()) {
			if (result.length() > 0) {
				result.append(" -> ");
			}
			result.append(getRawNmea());
		}
		if (result.length() == 0) {
			result.append("NO DATA");
		}
		return result.toString();
	}
}
