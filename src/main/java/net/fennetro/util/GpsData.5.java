package net.fennetro.util;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.GeoidHeightFile;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;

/**
 * Values from data items received by a GPS or by a network caller, with helper methods for formatting individual
 * values for an end user.
 */
public class GpsData extends GpsDataObjectValue implements GpsDataKeys,
		GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd,
		Serializable, Comparable<GpsData> {

	/**
	 * Transient fields are not serialized, so after deserialization all four are null.
	 * getNumInView and getRefStationId turn null into 0 and "", while getSentence and
	 * getHorizontalDilution return null as is.
	 */
	private transient String sentenceTypeTransient;

	private transient String numInViewTransient;

	private transient String horizontalDilutionTransient;

	private transient String refStationIdTransient;

	/**
	 * Returns a full URL of the map picture, trimmed to the SMS length limit.
	 * 
	 * @param serverBackend the server host
	 * @param timestamp the timestamp to put into the link, or null for the UTC timestamp of this fix
	 * @param zoom the zoom factor (1 to 21, otherwise 12)
	 * @param width the picture width
	 * @param height the picture height
	 * @param title the title of the picture
	 * @param server additional text, escaped into the link
	 * @return URL of map image
	 */
	public String getFennetroMapsLinkForSms(final String serverBackend,
			final String timestamp, final int zoom, final int width,
			final int height, final String title, final String server) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("https://" + serverBackend + "/io/rest/map?");
		// Zoom outside 1 to 21 falls back to 12. For example, 0 and 22 both give 12, while 21
		// stays 21.
		int zoomInt = zoom < 1 || zoom > 21 ? 12
				: zoom;
		sb.append("Z=").append(zoomInt);
		// Five decimal digits are kept.
		sb.append("&" + GnssInfo.KEY_LAT + "=").append(getLatitudeDecimal(5));
		sb.append("&" + GnssInfo.KEY_LON + "=").append(getLongitudeDecimal(5));
		if (timestamp != null) {
			sb.append("&ts=").append(timestamp);
		} else {
			// Without a given timestamp, the fix's UTC time is used, with 'T' separator and no
			// fraction.
			sb.append("&ts=").append(getTimestampUTCIsoStrTNoMillis());
		}
		String imei = this.getInfo("imei", (String) null);
		if (imei != null) {
			sb.append("&I=").append(imei);
		}
		if (title != null && title.length() > 0) {
			sb.append("&L=").append(title);
		}
		sb.append("&W=").append(width);
		sb.append("&H=").append(height);
		String stringA = this.getInfo("alarm", (String) null);
		if (stringA != null) {
			sb.append("&a=").append(stringA);
		}
		int speed0 = getSpeedKmhInt();
		// Added only when the integer speed is greater than 0.
		if (speed0 > 0) {
			sb.append("&k=").append(speed0);
		}
		String voltage = this.getInfo(KEY_VOLTAGE, (String) null);
		if (voltage != null && voltage.length() > 0) {
			// at most 3 characters of the voltage
			String voltageShort =  voltage.length() > 3 ? voltage.substring(0,3) : voltage;
			sb.append("&V=").append(voltageShort);
		}
		if (server != null && server.length() > 0) {
			// Escaped with urlTokenEscape before it is appended.
			String encoded = FennetroConstants.urlTokenEscape(server);
			sb.append("&s=").append(encoded);
		}
		// shrink long link to length limit for SMS
		String smsLimited = FennetroConstants.urlTrimEnd(sb.toString(), 160);
		return smsLimited;
	}

	/** Sets a new latitude value */
	public final boolean setLat(double latGPS) {
		// Rounded to 10 decimal digits.
		return this.setLatitudeDecimal(latGPS, 10);
	}
	/** Sets a new latitude value */
	public final boolean setLat(double latitude, boolean clearLocationDepending) {
		// Location-dependent ids are cleared before the new latitude is set.
		if (clearLocationDepending) {
			clearLocationDependingIds();
		}
		return setLat(latitude);
	}

	/** Sets a new longitude value */
	public final boolean setLon(double lonGPS) {
		return this.setLongitudeDecimal(lonGPS, 10);
	}

	/** Sets a new longitude value */
	public final boolean setLon(double longitude, boolean clearLocationDepending) {
		// Location-dependent ids are cleared before the new longitude is set.
		if (clearLocationDepending) {
			clearLocationDependingIds();
		}
		// Same 10-digit rounding as setLon(double).
		return setLongitudeDecimal(longitude, 10);
	}

	/** Sets a new latitude & longitude value */
	public final boolean setLatLon(double lat, double lon) {
		// Both setters are called in the declaration, so longitude is set even when latitude
		// already changed; joining the calls with || would skip setLon whenever setLat returns
		// true. Returns true if either value changed.
		boolean modifiedLat = setLat(lat), modifiedLon = setLon(lon);
		return modifiedLat || modifiedLon;
	}

	public final boolean setLatitudeDecimal(final double latLat, int digitsRounding) {
		boolean modifiedMap = getGnssInfoMain(true).setLatitudeDecimal(latLat, digitsRounding);
		return modifiedMap;
	}

	public void setLatitudeDecimal(final double latLat) {
		setLatitudeDecimal(latLat, 10);
	}

	/**
	 * Set the decimal representation of latitude
	 * 
	 * @param latDecStr  new value for latitude, degree format including decimals in N/S hemisphere
	 */
	public final void setLatitudeDecimal(String latDecStr) {
		try {
			// A null string throws NullPointerException and an unparseable one throws
			// NumberFormatException. Both are caught and printed, and the latitude is left
			// unchanged.
			double lat = Double.valueOf(latDecStr).doubleValue();
			setLat(lat);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/** Decimal latitude. Value is rounded. Result range N 90 ... N 0 ... S 90*/
	public double getLatitudeDecimal(int countDigits) {
		double lat = getLatitudeDecimal();
		return GnssHelper.round(lat, countDigits);
	}

	/** Decimal latitude in micro degrees. */
	public int getLatitudeMicrodegrees() {
		double lat = getLatitudeDecimal();
		// Latitude of 48.137154 gives 48137154. The largest magnitude, 180 degrees, is 180000000
		// and fits well inside int.
		int latMicrodegrees =  (int) Math.round(lat * 1E06);
		return latMicrodegrees;
	}
	
	/** Decimal latitude. Unrounded original. Result range N 90 ... N 0 ... S 90*/
	public double getLatitudeDecimal() {
		return getGnssInfoMain(true).getLatitudeDecimal();
	}

	/** Decimal latitude as a string. */
	public String getLatitudeDecimalStr() {
			return "" + getLatitudeDecimal();
	}

	/** Decimal longitude as a string. */
	public String getLongitudeDecimalStr() {
		return "" + getLongitudeDecimal();
	}

	// UTM

	public Coordinate getUtm() {
		return getGnssInfoMain(true).getUtm();
	}

	/** Precise geoid height of the coordinate, from the geoid height file resources. */
	public Coordinate getHeightGeoidPreciseCoordinates() {
		// A new GeoidHeightFile is created from resources on every call.
		GeoidHeightFile geoidHeightFile = GeoidHeightFile.createFromResources();
		Coordinate geoidH = geoidHeightFile.callGeoidHeight(getCoordinate());
		return geoidH;
	}

	/** Geoid height, precise, including survey gear. */
	public double getHeightGeoidPreciseIncludingSurveyGear(float hSurveyGear) {
		return getGnssInfoMain(true).getHeightGeoidPreciseIncludingSurveyGear(hSurveyGear);
	}

	/** Geoid height, precise, including survey gear. */
	public double getHeightGeoidPreciseIncludingSurveyGear() {
		return getGnssInfoMain(true).getHeightGeoidPreciseIncludingSurveyGear();
	}

	/** Geoid height, precise. */
	public double getHeightGeoidPrecise() {
		return getGnssInfoMain(true).getHeightGeoidPrecise();
	}
	
	/** Geoid height, precise. */
	public void setHeightGeoidPrecise(double hGeoidPrecise, final String hGeoidCalcMode, float SurveyGearCorrectionHeightM) {
		getGnssInfoMain(true).setHeightGeoidPrecise(hGeoidPrecise, hGeoidCalcMode, SurveyGearCorrectionHeightM);
	}

	/** The height of the survey gear, in meters */
	public float getSurveyGearCorrectionHeightM(float other) {
		return getGnssInfoMain(true).getSurveyGearCorrectionHeightM(other);
	}

	/** True if a survey gear height other than 0 is set */
	public boolean hasSurveyGearCorrectionHeightM() {
		// Compared to 0 with a tolerance of 1e-3, so a stored height below 1 mm, such as 0.0005,
		// counts as not set.
		return !FennetroConstants.equals(getGnssInfoMain(true).get(GnssInfo.KEY_SurveyGearCorrectionHeightM, 0f), 0.0, 1e-3);
	}
	
	/** Height geoid calculation mode, "GNSS" if not set. */
	public String getHeightGeoidCalcMode() {
		// Returns "GNSS" when no mode is stored.
		return getGnssInfoMain(true).get("hGeoidCalcMode", "GNSS");
	}

	public boolean hasHeightGeoidPrecise() {
		// Returns false when getGnssInfoMain(false) gives null, before getGnssInfoMain(true) is
		// used.
		if (getGnssInfoMain(false) == null) {
			return false;
		}
		return getGnssInfoMain(true).hasHeightGeoidPrecise();
	}

	public boolean hasHeightGeoidPreciseCached() {
		// Same guard as hasHeightGeoidPrecise: returns false when getGnssInfoMain(false) gives
		// null.
		if (getGnssInfoMain(false) == null) {
			return false;
		}
		return getGnssInfoMain(true).hasHeightGeoidPreciseCached();
	}

	public void setLongitudeDecimal(final double longLong) { this.setLongitudeDecimal(longLong, 10); }

	/**
	 * Set the decimal representation of longitude
	 * 
	 * @param longDecStr  new value for longitude, degree format including decimals in E/W hemisphere
	 * @deprecated use {@link #setLongitude(String)} instead.
	 */
	@Deprecated
	public final void setLongitudeDecimal(String longDecStr) {
			getGnssInfoMain(true).setLongitude(longDecStr);
	}

	/**
	 * Set the decimal representation of longitude
	 * 
	 * @param longDecStr  new value for longitude, degree format including decimals in E/W hemisphere
	 */
	public final void setLongitude(String longDecStr) {
			getGnssInfoMain(true).setLongitude(longDecStr);
	}

	/**
	 * Decimal longitude. Value is rounded if {@code digitsRounding} is > -1 . Result range E 180...W 180
	 */
	public final boolean setLongitudeDecimal(final double longLong,
			int digitsRounding) {
		// Any negative digitsRounding keeps the raw value. For example, 11.123456 with 3 digits is
		// stored as 11.123. Latitude, by contrast, passes its digits on to the GNSS info in
		// setLatitudeDecimal.
		double longRounded = digitsRounding > -1 ?
				GnssHelper
						.round(longLong, digitsRounding) :
				longLong;
		boolean modifiedLong = getGnssInfoMain(true).setLongitudeDecimal(longRounded);
		return modifiedLong;
	}

	/** Decimal longitude in micro degrees. */
	public int getLongitudeMicrodegrees() {
		double lon = getLongitudeDecimal();
		// Longitude of 180 degrees gives 180000000, which fits inside int.
		int longMicrodegrees =  (int) Math.round(lon	 * 1E06);
		return longMicrodegrees;
	}

	/** Decimal longitude. Value is rounded. Result range E 180...W 180. */
	public double getLongitudeDecimal(int countDigitsRounding) {
		double long0 = getLongitudeDecimal();
		return GnssHelper.round(long0, countDigitsRounding);
	}

	/** Decimal longitude. Result range E 180...W 180. */
	public double getLongitudeDecimal() {
		return getGnssInfoMain().getLongitudeDecimal();
	}

	/**
	 * Returns the latitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
	 */
	public String getLatitudeDegMinSec() {
		return getLatitudeDegMinSec(2);
	}

	/**
	 * Returns the latitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
	 * 
	 * @param numberDigits              number of digits
	 */
	public String getLatitudeDegMinSec(int numberDigits) {
		// Returns "" for an invalid fix before any formatting.
		if(!isValid()) return "";
		String latMinSec = GnssHelper.getLatitudeDegMinSec(getLatitudeNmea(), getLatitudeNSChar(), numberDigits, true);
		return latMinSec;
	}
	
	/**
	 * Returns the longitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
	 */
	public String getLongitudeDegMinSec() {
		return getLongitudeDegMinSec(2);
	}
	
	/**
	 * Returns the longitude in unsigned deg. min. sec. with hemisphere char appended, or an empty string if not valid.
	 * 
	 * @param numberDigits              number of digits
	 */
	public String getLongitudeDegMinSec(int numberDigits) {
		// Returns "" for an invalid fix before any formatting.
		if(!isValid()) return "";
		String lonMinSec = GnssHelper.getLongitudeDegMinSec(getLongitudeNmea(), getLongitudeEWChar(), numberDigits, true);
		return lonMinSec;
	}

	/** Speed in kilometers per hour */
	public void setSpeedKmh(String speed) {
		getGnssInfoMain(true).setSpeedKmh(speed);
	}

	public void setSpeedKmh(float speed) {
		getGnssInfoMain(true).setSpeedKmh(speed);
	}

	/** Speed in meters per second */
	public void setSpeedMS(float speed) {
		getGnssInfoMain(true).setSpeedMS(speed);
	}

	/** Speed as decimal meter per second */
	public float getSpeedMeterPerSec() {
		return getGnssInfoMain(true).getSpeedMeterPerSec();
	}

	/** Speed as decimal meter per second */
	public float getSpeedMeterPerSec(int digits) {
		return getGnssInfoMain(true).getSpeedMeterPerSec(digits);
	}

	/** Speed as int meter per second */
	public int getSpeedMeterPerSecInt() {
		return getGnssInfoMain(true).getSpeedMeterPerSecInt();
	}

	/** Speed in mph */
	public float getSpeedMph() {
		return getGnssInfoMain(true).getSpeedMph();
	}

	/** Speed in mph */
	public int getSpeedMphInt() {
		return getGnssInfoMain(true).getSpeedMphInt();
	}

	/** Get the speed as float in km/h */
	public float getSpeedKmh() {
		return getGnssInfoMain(true).getSpeedKmh();
	}

	/** Get the speed as float in km/h */
	public float getSpeedKmh(int digits) {
		return getGnssInfoMain(true).getSpeedKmh(digits);
	}

	/** Get the speed as integer */
	public int getSpeedKmhInt() {
		return getGnssInfoMain(true).getSpeedKmhInt();
	}

	public int getNumInView() {
		// Null or blank means no value and gives 0. Any other content goes straight to
		// Integer.parseInt, so a non-numeric value throws NumberFormatException to the caller.
		if (numInViewTransient == null || numInViewTransient.trim().length() < 1) {
			return 0;
		}
		int numInView = Integer.parseInt(numInViewTransient);
		return numInView;
	}

	// Altitude
	public String getAltitudeUnit() {
		return getGnssInfoMain(true).getAltitudeUnit();
	}

	public void setAltitude(float altitudeFloat) {
		getGnssInfoMain(true).setAltitude(altitudeFloat);
	}

	public void setAltitude(String altitude, String altitudeUnit) {
		getGnssInfoMain(true).setAltitude(altitude, altitudeUnit);
	}

	/**
	 * Set the value of the altitude in meters.
	 */
	public void setAltitudeM(String altString) {
		getGnssInfoMain(true).setAltitudeM(altString);
	}

	public String getAltitudeM() {
		return getGnssInfoMain(true).getAltitudeM();
	}
	
	public boolean hasAltitude() {
		return getGnssInfoMain() == null ? false : getGnssInfoMain().hasAltitude();
	}

	public float getAltitudeMFloat() {
		return getGnssInfoMain(true).getAltitudeMFloat();
	}

	public short getAltitudeMShort() {
		// Math.round gives an int, and the cast keeps only its low 16 bits, so only -32768 to
		// 32767 m come through unchanged. For example, 1234.6 becomes 1235.
		short altitude = (short) Math.round(getAltitudeMFloat());
		return altitude;
	}

	public float getHeightM(double hBodyDouble) {
		return getGnssInfoMain(true).getHeightM(hBodyDouble);
	}

	public float getHeightM() {
		return getGnssInfoMain(true).getHeightM();
	}

	/** Voltage without a trailing "V", 0 if missing or not parseable. */
	public float getVoltage() {
		try {
			String voltageStr = this.getInfo(KEY_VOLTAGE, (String) null);
			if (voltageStr == null) {
				return 0f;
			}
			// A trailing "V" is dropped only when something precedes it, so "12.6V" parses as
			// 12.6. A lone "V" reaches parseFloat and ends in the catch, which returns 0.
			if (voltageStr.endsWith("V") && voltageStr.length() > 1) {
				voltageStr = voltageStr.substring(0, voltageStr.length() - 1);
			}
			float voltageFloat = Float.parseFloat(voltageStr);
			return voltageFloat;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0f;
		}
	}

	/** Indicator stored in the trailing info "ewi", empty if missing. */
	public String getEwIndicator() {
		return getInfo("ewi", "");
	}

	/** Sets the trailing info "ewi", or removes it if the value is null or empty. */
	public void setEwIndicator(String ewIndicator) {
		// Null or empty removes the info, so getEwIndicator then returns "".
		if (ewIndicator == null || ewIndicator.length() == 0) {
			removeTrailingInfo("ewi");
		} else if (ewIndicator != null) {
			this.addTrailingInfo("ewi", ewIndicator);
		}
	}

	// Ellipsoid
	public boolean hasHeightEllipsoid() {
		return getGnssInfoMain(true).hasHeightEllipsoid();
	}

	public void setHeightEllipsoid(double ellipsoidDouble) {
		getGnssInfoMain(true).setHeightEllipsoid(ellipsoidDouble);
	}

	public double getHeightEllipsoid() {
		return getGnssInfoMain(true).getHeightEllipsoid();
	}

	/**
	 * Returns the height above the reference ellipsoid, with {@code hEllipsDefault} as default.
	 */
	public double getHeightEllipsoid(double hEllipsDefault) {
		return getGnssInfoMain(true).getHeightEllipsoid(hEllipsDefault);
	}

	/**
	 * Set the height above the reference ellipsoid with its unit.
	 */
	public void setHeightEllipsoid(String ellipsoid, String ellipsUnit) {
		getGnssInfoMain(true).setHeightEllipsoid(ellipsoid, ellipsUnit);
	}

	/** Geoid undulation with its unit. */
	public void setHeightGeoidUndulation(String geoidUndulation, String heightUnit) {
		getGnssInfoMain(true).setHeightGeoidUndulation(geoidUndulation, heightUnit);
	}

	/** Geoid undulation. */
	public void setHeightGeoidUndulation(double geoidUndulation, boolean doCheckRange) {
		getGnssInfoMain(true).setHeightGeoidUndulation(geoidUndulation, doCheckRange);
	}

	/** Get the geoid undulation in meters. */
	public double getHeightGeoidUndulationM() {
		return getGnssInfoMain(true).getHeightGeoidUndulationM();
	}

	// Dilution

	public String getHorizontalDilution() {
		return horizontalDilutionTransient;
	}

	public void setHorizontalDilution(String hdop2) {
		horizontalDilutionTransient = hdop2;
	}

	// Latitude

	/** Create decimal latitude, and integrate the north-south hemisphere character (N if missing) */
	public void setLatitudeNMEA(String lat, String latNs) {
		double latDec = GnssHelper
				.toLatDecimalFromNmea(lat, latNs != null && latNs.length() != 0 ?
						latNs.charAt(0) : 'N');
		setLat(latDec);
	}

	/** Create decimal latitude, and integrate the north-south hemisphere character */
	public void setLatitudeNMEA(String latStr, char latNS) {
		double latDec = GnssHelper
				.toLatDecimalFromNmea(latStr, latNS);
		setLat(latDec);
	}

	/**
	 * Returns the value of lat, so it is never null.
	 */
	public String getLatitudeNmeaNotNull() {
		String latStr = getLatitudeNmea();
		return latStr == null ? "" : latStr;
	}

	/**
	 * Returns latitude in NMEA format.
	 */
	public String getLatitudeNmea() {
		return getGnssInfoMain(true).getLatitudeNmea();
	}

	/**
	 * Latitude in NMEA format, for display.
	 */
	public String getLatitudeNmeaNice() {
		return getGnssInfoMain(true).getLatitudeNmeaNice();
	}

	/**
	 * Returns the hemisphere char of the latitude, N or S.
	 */
	public char getLatitudeNSChar() {
		return getGnssInfoMain(true).getLatitudeNSChar();
	}

	// Longitude
	
	public void setLongitudeNMEA(String longStr, char longEW) {
		getGnssInfoMain(true).setLongitudeNMEA(longStr, longEW);
	}
	
	public void setLongitudeNMEA(String longStr, String longEW) {
		getGnssInfoMain(true).setLongitudeNMEA(longStr, longEW);
	}

	/** Returns the null value  as empty string */
	public String getLongitudeNmeaNotNull() {
		String lonStr = getLongitudeNmea();
		return lonStr == null ? "" : lonStr;
	}

	/**
	 * Returns longitude in NMEA format.
	 */
	public String getLongitudeNmea() {
		return getGnssInfoMain(true).getLongitudeNmea();
	}

	/**
	 * Longitude in NMEA format, for display.
	 */
	public String getLongitudeNmeaNice() {
		return getGnssInfoMain(true).getLongitudeNmeaNice();
	}
	
	/**
	 * Returns the hemisphere char of the longitude, E or W.
	 */
	public char getLongitudeEWChar() {
		return getGnssInfoMain(true).getLongitudeEWChar();
	}

	// Magnetic

	/**
	 * Magnetic variation, empty if missing.
	 */
	public String getMagneticVariation() {
		return getInfo("mv", "");
	}

	/**
	 * Magnetic variation.
	 */
	public void setMagneticVariation(String magneticVariation) {
		getGnssInfoMain(true).setMagneticVariation(magneticVariation);
	}

	// ModeIndicator

	public String getModeIndicator() {
		return getGnssInfoMain(true).getModeIndicator();
	}

	public char getModeIndicatorChar() {
		return getGnssInfoMain(true).getModeIndicatorChar();
	}
	public boolean hasModeIndicator() {
		return getGnssInfoMain(true).hasModeIndicator();
	}

	public void setModeIndicator(String modeIndicator) {
		getGnssInfoMain(true).setModeIndicator(modeIndicator);
	}

	// Satellites
	
	/**
	 * Updates the number of satellites.
	 */
	public void setNumSatellitesUpdateValid(final String numSatellites) {
		getGnssInfoMain(true).setNumSatellitesUpdateValid(numSatellites);
	}

	/**
	 * Updates the number of satellites.
	 */
	public void setNumSatellites(final String numSatellites) {
		getGnssInfoMain(true).setNumSatellites(numSatellites);
	}

	public boolean hasNumSatellites() {
		return getGnssInfoMain(true).hasNumSatellites();
	}

	/**
	 * Returns the number of satellites as a string.
	 */
	public String getNumSatellites() {
		return "" + getGnssInfoMain(true).getNumSatellites();
	}
	
	public String getNumSatellitesNotNull() {
		// Returns the stored string as is, or "" when there is none, unlike getNumSatellites,
		// which formats a number.
		return getGnssInfoMain(true).get(GnssInfo.KEY_NUMSATELLITES, "");
	}

	public short getNumSatellitesShort() {
		// The count is cast to short.
		return (short) getGnssInfoMain(true).getNumSatellites();
	}

	// Accuracy

	/**
	 * Horizontal accuracy, in millimeters.
	 */
	public void setHaccMM(int haccMM) {
		// Dividing by 1000.0 keeps the fraction, so 1500 mm becomes 1.5 m. Integer division would
		// give 1.
		float haccM = (float) (haccMM / 1000.0);
		this.setHaccM(haccM);
	}

	public void setHaccM(float hacc) {
		getGnssInfoMain(true).put(GnssInfo.KEY_HORIZONTAL_ACCURACY_M, hacc);
	}

	public float getHaccM() {
		// getGnssInfoMain(false) is used here, so the result is 0 when there is no GNSS info.
		return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getHaccM() : 0.0f;
	}

	/**
	 * Horizontal accuracy, in millimeters.
	 */
	public int getHaccMM() {
		// For example, 1.5 m gives 1500 mm. With no GNSS info getHaccM is 0, so this gives 0.
		return Math.round(this.getHaccM() * 1000);
	}

	/**
	 * Horizontal accuracy for display, empty if there is no GNSS info.
	 */
	public String getHaccNice(Locale locale) {
		return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getHaccNice(locale) : "";
	}

	public boolean hasHacc() {
		return getGnssInfoMain() == null ? false : getGnssInfoMain().hasHacc();
	}

	public void setVaccMM(int vaccMM) {
		float vaccM = (float) (vaccMM / 1000.0);
		this.setVaccM(vaccM);
	}

	public void setVaccM(float vacc) {
		getGnssInfoMain(true).put(GnssInfo.KEY_VERTICAL_ACCURACY_M, vacc);
	}

	public float getVaccM() {
		return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getVaccM() : 0.0f;
	}

	public boolean hasVacc() {
		return getGnssInfoMain() == null ? false : getGnssInfoMain().hasVacc();
	}

	public int getVaccMM() {
		return Math.round(this.getVaccM() * 1000);
	}

	/**
	 * Vertical accuracy for display, empty if there is no GNSS info.
	 */
	public String getVaccNice(Locale locale) {
		return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getVaccNice(locale) : "";
	}

	// Dilution quality

	public void setHdop(float hdop) {
		getGnssInfoMain(true).put(GnssInfo.KEY_HDOP, hdop);
	}

	public float getHdop() {
		return getGnssInfoMain(true).getHdop();
	}

	/** Get the string value of the HDOP value, or the empty string if there is no GNSS info. */
	public String getHdopNice(Locale locale) {
		return getGnssInfoMain(false) != null ? getGnssInfoMain(false).getHdopNice(locale) : "";
	}

	public boolean hasHdop() {
		return getGnssInfoMain(false) != null ? getGnssInfoMain(false).hasHdop() : false;
	}

	public String getVdopNice(Locale locale) {
		return getGnssInfoMain(true).getVdopNice(locale);
	}

	public float getVdop() {
		return getGnssInfoMain(true).getVdop();
	}

	public void setVdop(float vdop) {
		getGnssInfoMain(true).setVdop(vdop);
	}

	public float getGdop() {
		return getGnssInfoMain(true).getGdop();
	}

	public void setGdop(float gdop) {
		getGnssInfoMain(true).setGdop(gdop);
	}

	public String getGdopNice(Locale locale) {
		return getGnssInfoMain(true).getGdopNice(locale);
	}

	// Quality

	public GnssInfoKeys.FixQuality getQuality() {
		return getGnssInfoMain(true).getQuality();
	}

	public boolean isQualityFloatRtk() {
		return getGnssInfoMain(true).isQualityFloatRtk();
	}

	public boolean isQualityFixedRtk() {
		return getGnssInfoMain(true).isQualityFixedRtk();
	}
	
	/** Returns true if the quality is FLOAT RTK or FIXED RTK */
	public boolean isQualityRtk() {
		return isQualityFloatRtk() || isQualityFixedRtk();
	}

	
	/**
	 * Returns the fix quality in readable form.
	 */
	public String getQualityReadable() {
		return getGnssInfoMain(true).getQualityReadable();
	}

	/**
	 * Returns the fix quality in readable form.
	 */
	public String getQualityReadable(boolean showVal, boolean isAddString, boolean period, Locale locale) {
		return getGnssInfoMain(true).getQualityReadable(showVal, isAddString, period, locale);
	}

	public char getQualityChar() {
		return getGnssInfoMain(true).getQualityChar();
	}
	
	public boolean hasQuality() {
		return getGnssInfoMain(true).hasQuality();
	}

	/**
	 * Returns the fix quality as a string.
	 */
	public String getQualityStr() {
		return getGnssInfoMain(true).getQualityStr();
	}

	public void setQuality(String quality) {
		getGnssInfoMain(true).setQuality(quality);
	}

	public void setQuality(GnssInfoKeys.FixQuality quality) {
		getGnssInfoMain(true).setQuality(quality);
	}

	// Reference station

	public String getRefStationId() {
		// Null gives "".
		return refStationIdTransient == null ? "" : refStationIdTransient;
	}

	public void setRefStationId(String string) {
		refStationIdTransient = string;
	}

	// Sentence type

	public String getSentence() {
		return sentenceTypeTransient;
	}

	// Speed

	/** Speed in knots, or an empty string if there is no speed field. */
	public String getSpeedKnNotNull() {
		if (!hasSpeedField()) {
			return "";
		}
		return "" + getSpeedKnotsFloat();
	}
	
	public String getSpeedKnots() {
		return "" + getSpeedKnotsFloat();
	}
	
	/** Speed in knots. */
	public float getSpeedKnotsFloat() {
		double speedKmH = getSpeedKmh();
		// 1 knot is 1.852 km/h, so 100 km/h gives about 53.996 kn.
		float speedKn = (float) (speedKmH / 1.852);
		return speedKn;
	}

	/** Sets the speed from a value in knots. */
	public void setSpeedKnots(String speedKnStr) {
		final float knots = FennetroConstants.toFloat(speedKnStr, 5);
		// For example, 10 kn gives 18.52 km/h, which is then stored as km/h.
		final double kmH = (float) (knots * 1.852);
		this.setSpeedKmh((float) kmH);
	}
	
	public boolean hasSpeedField() {
		return getGnssInfoMain() == null ? false : getGnssInfoMain().has(GnssInfo.KEY_KMH);
	}

	public float getSpeedKnFloat() {
		return getSpeedKnFloat(2);
	}

	/**
	 * Returns the speed in unit knots. Result is 0.0 if value is missing
	 * @param decimals number of decimals
	 */
	public float getSpeedKnFloat(int decimals) {
		// With no speed field this returns 0.0, not a conversion of a default speed.
		if (!hasSpeedField()) {
			return 0.0f;
		}
		final double v = getSpeedKmh() / 1.852;
		return FennetroConstants.round((float) v, decimals);
	}

	// Time

	/**
	 * UTC time, empty if there is no timestamp.
	 */
	public String getTimeUTCIsoStr(boolean withMillis) {
		Calendar timestamp = getTimestampUTC();
		if (timestamp == null) {
			return "";
		}
		return IsoDateParser.getIsoTimeStr(timestamp, withMillis);
	}

	public String getDateUTCIsoStr() {
		Calendar timestamp = getTimestampUTC();
		if (timestamp == null) {
			return "";
		}
		return IsoDateParser.getIsoDateStr(timestamp);
	}

	/**
	 * Local date in the time zone {@code localTimeZoneStr}.
	 */
	public String getDateLocalIsoStr(final String localTimeZoneStr) {
		Calendar timestamp = getTimestamp(localTimeZoneStr);
		if (timestamp == null) {
			return "";
		}
		return IsoDateParser.getIsoDateStr(timestamp);
	}
	
	/**
	 * Local date in the time zone {@code localTimeZone}.
	 */
	public String getDateLocalIsoStr(final TimeZone localTimeZone) {
		Calendar timestamp = getTimestamp(localTimeZone);
		if (timestamp == null) {
			return "";
		}
		return IsoDateParser.getIsoDateStr(timestamp);
	}

	/**
	 * Local time of {@code timeMillis}, empty if it is 0.
	 */
	public static String getTimeLocalIsoStr(long timeMillis, String localTimeZoneStr, boolean withMillis) {
		// 0 is treated as no time and gives an empty string.
		if (timeMillis == 0) {
			return "";
		}
		// TimeZone.getTimeZone throws on null, and an ID it does not recognize gives GMT.
		String useTimeZone = localTimeZoneStr == null ? "" : localTimeZoneStr;
		TimeZone timeZone = TimeZone.getTimeZone(useTimeZone);
		Calendar timestamp = Calendar.getInstance(timeZone);
		if (timestamp == null) {
			return "";
		}
		timestamp.setTimeInMillis(timeMillis);
		return IsoDateParser.getIsoTimeStr(timestamp, withMillis);
	}
	
	/**
	 * Local time in the time zone {@code localTimeZoneStr}.
	 */
	public String getTimeLocalIsoStr(
			final String localTimeZoneStr,
			boolean withMillis) {
		Calendar timestamp = getTimestamp(localTimeZoneStr);
		if (timestamp == null) {
			return "";
		}
		return IsoDateParser.getIsoTimeStr(timestamp, withMillis);
	}


	/**
	 * UTC timestamp cut before the first '.'.
	 */
	public String getTimestampUTCIsoStrNoMillis() {
		String iso = getTimestampUTCIsoStr();
		// Everything from the first '.' on is dropped, including any suffix after the fraction.
		// For example, "12:34:56.789" becomes "12:34:56". A string without a '.' is returned
		// whole, and "" stays "".
		int dot = iso.indexOf('.');
		return dot == -1 ? iso : iso.substring(0, dot);
	}

	/**
	 * UTC timestamp, empty if there is no timestamp.
	 */
	public String getTimestampUTCIsoStr() {
		Calendar timestamp = getTimestampUTC();
		if (timestamp == null) {
			return "";
		}
		return IsoDateParser.getUTCTimestamp(timestamp.getTimeInMillis());
	}

	/**
	 * UTC timestamp with 'T' separator, cut before the first '.'.
	 */
	public String getTimestampUTCIsoStrTNoMillis() {
		String iso = getTimestampUTCIsoStrT();
		int dot = iso.indexOf('.');
		return dot == -1 ? iso : iso.substring(0, dot);
	}

	/** Returns the timestamp plus one millisecond, or the timestamp unchanged if it is not positive. */
	public long incrementTimestampMillis() {
		long timestampMs = getTimestampMillis();
		// Only the returned value is incremented; the stored timestamp is left unchanged. For
		// example, 1000 gives 1001, while 0 or a negative value is returned as is.
		long timestampMsInc = timestampMs > 0 ? timestampMs + 1 : timestampMs;
		return timestampMsInc;
	}
}
