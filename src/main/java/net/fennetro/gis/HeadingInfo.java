package net.fennetro.gis;

import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.IsoDateParser;

/**
 * Holds the raw values heading, speedMS and fixQuality (GPS receiver working mode)
 * together with timestamp and position.
 */
public class HeadingInfo {

	/**
	 * In heading mode, there must be at least this speed to use this heading
	 * info. Accept only more then 0.15kmH speed, so we discard all artifacts
	 * (precise = RTK FIX)
	 */
   public static float THRESHOLD_KMH_FIXED = 0.15f;
	/** Accept only more then 0.3kmH speed (precise = RTK float) */
   public static float THRESHOLD_KMH_FLOAT = 0.3f;
	/** Accept only more then 1.0kmH speed for Tablet GPS accuracy */
   public static float THRESHOLD_KMH_GPS_TABLET = 1.0f;
	/** Accept only more then 0.6kmH speed for plain Royal GPS accuracy */
   public static float THRESHOLD_KMH_ROYAL_GPS_PLAIN = 0.6f;
   
   private long timestampMs;
	private double lat;
	private double lon;
	private GnssInfoKeys.FixQuality fixQuality;
	private float speedMS;
	private float heading;
	
	/**
	 * @param heading In degrees, values above 360 are capped to 360
	 */
   public HeadingInfo(long timestampMs, double lat, double lon, GnssInfoKeys.FixQuality fixQuality, float speedMS, float heading) {
      this.timestampMs = timestampMs;
		this.lat = lat;
		this.lon = lon;
		this.fixQuality = fixQuality;
		this.speedMS = speedMS;
		// Only values above 360 are capped. Negative values are kept, and setHeading() does not
		// cap at all.
		this.heading = heading > 360 ? 360 : heading;
	}

	/**
	 * Use only valid data (speed reliable)
	 */
	public boolean isMovingReliable() {
		float speedKMH = getSpeedKMH();
		// Thresholds are inclusive. Any fix quality other than RTK fix, RTK float or Royal plain
		// uses the tablet threshold.
		if (isRtkFIX())
			return speedKMH >= THRESHOLD_KMH_FIXED;
		else if (isRtkFloat())
			return speedKMH >= THRESHOLD_KMH_FLOAT;
		else if (isRoyalGpsPlain())
			return speedKMH >= THRESHOLD_KMH_ROYAL_GPS_PLAIN;
		else // isTabletGPS()
			return speedKMH >= THRESHOLD_KMH_GPS_TABLET;
	}

	/** Use only valid data (speed and heading reliable) */
	public boolean isConsidered() {
		// A heading of exactly 0 counts as no heading, so due-north readings are never considered.
		return isMovingReliable() && hasHeading();
	}

	double getLat() {
		return this.lat;
	}

	void setLat(double lat) {
		this.lat = lat;
	}

	double getLon() {
		return this.lon;
	}

	void setLon(double lon) {
		this.lon = lon;
	}

	GnssInfoKeys.FixQuality getFixQuality() {
		return this.fixQuality;
	}

	/** Royal GPS (plain or RTK) */
	public boolean isRoyalGps() {
		return this.fixQuality == GnssInfoKeys.FixQuality.FIXED_RTK
			|| this.fixQuality == GnssInfoKeys.FixQuality.FLOAT_RTK
			|| isRoyalGpsPlain();
	}

	/** Royal GPS RTK FIX */
	public boolean isRtkFIX() {
		return this.fixQuality == GnssInfoKeys.FixQuality.FIXED_RTK;
	}

	/** Royal GPS RTK float */
	public boolean isRtkFloat() {
		return this.fixQuality == GnssInfoKeys.FixQuality.FLOAT_RTK;
	}
	
	/** Royal GPS without RTK */
	public boolean isRoyalGpsPlain() {
		return this.fixQuality == GnssInfoKeys.FixQuality.DGPS_ROYALFIX;
	}

	/** Any receiver other than Royal GPS */
	public boolean isTabletGps() {
		return !isRoyalGps();
	}

	void setFixQuality(GnssInfoKeys.FixQuality fixQuality) {
		this.fixQuality = fixQuality;
	}

	float getSpeedMS() {
		return this.speedMS;
	};

	float getSpeedKMH() {
		// Converts m/s to km/h. Example: 0.05 m/s = 0.18 km/h passes the RTK fix threshold (0.15)
		// but not the float one (0.3).
		return this.speedMS * 3.6f;
	};

	void setSpeedMS(float speedMS) {
		this.speedMS = speedMS;
	};

	float getHeading() {
		return this.heading;
	}

	public boolean hasHeading() {
		return getHeading() > 0f;
	}

	void setHeading(float heading) {
		this.heading = heading;
	};
	
	public boolean isHeadingFirstQuadrant() {
		// Ranges are (0,90] and (270,360]; 0 belongs to neither.
		return this.heading > 0f && this.heading <= 90f;
	}

	public boolean isHeadingFourthQuadrant() {
		return this.heading > 270f && this.heading <= 360f;
	}

	public long getTimestampMs() {
		return this.timestampMs;
	}

	public void setTimestampMs(long timestampMs) {
		this.timestampMs = timestampMs;
	}
	
	@Override
	public String toString() {
		// A timestamp of 0 or less is printed as "0".
		return	
			(getTimestampMs() > 0 ? IsoDateParser.getIsoTimeStr(getTimestampMs(), true) : "0")
			+ "," + getFixQuality() + ",speedKMH=" + getSpeedKMH()
			+ ",heading=" + getHeading();
	}

}
