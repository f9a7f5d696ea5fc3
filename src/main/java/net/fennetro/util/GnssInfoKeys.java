/*
 * Defines the attribute keys under which GNSS location data is stored. Most keys are paired with a
 * PoiAttribConfig built by PoiAttribConfigFactory, and that config's getId() supplies the key
 * string, so the key name and its value limits come from one place. USED_KEYS collects the key
 * strings, current and deprecated. FORMATTERS maps key strings to their configs, so format() can
 * send a value through the matching config or return it unchanged. Two nested enums turn NMEA
 * talker ids and fix-quality numbers or labels into typed values, with INVALID as the usual
 * fallback. All of this is static and is built once, in declaration order, when the interface is
 * initialized.
 */
package net.fennetro.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.rtk.GnssDeviceRole;

/**
 * Holds only constants, one static helper and nested enums; implementing it just brings the names
 * into scope.
 */
public interface GnssInfoKeys {

	/**
	 * Single-character positioning mode indicators; RMC_RTK_FIXED and RMC_RTK_FLOAT split the RTK
	 * case into its fixed and float forms.
	 */
	public static final char RMC_AUTONOMOUS = 'A';
	public static final char RMC_NO = 'N';
	public static final char RMC_RTK_FIXED = 'R';
	public static final char RMC_RTK_FLOAT = 'F';

	public static final String KEY_SRC = "src";

	@Deprecated
	public static final String KEY_GNSS_PREFIX = "std.";

	public static final String KEY_GNSS_PREFIX_2022 = "GNSS_";

	public static final PoiAttribConfig KEY_LOC__ = PoiAttribConfigFactory.createPoiAttribConfigGnssInfo(PathId.STD("loc"), "loc");
	/**
	 * Key strings read through getId() are not compile-time constants, so they are assigned during
	 * interface initialization in declaration order; anything built from them, such as USED_KEYS
	 * and FORMATTERS below, must be declared after them or it would see null.
	 */
	public static final String KEY_LOC = KEY_LOC__.getId();

	/**
	 * The default given here is the enum name returned by getTalkerIdStr(), "GPS_SBAS_QZSS", not
	 * the code letter 'P'; TalkerId.parse accepts both forms.
	 */
	public static final PoiAttribConfig KEY_TALKER_ID__ = PoiAttribConfigFactory.createPoiAttribConfigString("talkerId", 30, TalkerId.GPS_SBAS_QZSS.getTalkerIdStr());
	public static final String KEY_TALKER_ID = KEY_TALKER_ID__.getId();

	/**
	 * Latitude and longitude ids come from PathId.STD_LOC, unlike most keys here, which are plain
	 * literals, so their key strings are whatever that helper builds.
	 */
	public static final PoiAttribConfig KEY_LAT__ = PoiAttribConfigFactory.createPoiAttribConfigDouble(PathId.STD_LOC("lat"), -90d, 90d, 9, Double.NaN);
	public static final String KEY_LAT = KEY_LAT__.getId();

	public static final PoiAttribConfig KEY_LON__ = PoiAttribConfigFactory.createPoiAttribConfigDouble(PathId.STD_LOC("lon"), -180d, 180d, 9, Double.NaN);
	public static final String KEY_LON = KEY_LON__.getId();

	public static final PoiAttribConfig KEY_ORIGINAL_LAT__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("originalLat", -90d, 90d, 9, Double.NaN);
	public static final String KEY_ORIGINAL_LAT = KEY_ORIGINAL_LAT__.getId();

	public static final PoiAttribConfig KEY_ORIGINAL_LON__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("originalLon", -180d, 180d, 9, Double.NaN);
	public static final String KEY_ORIGINAL_LON = KEY_ORIGINAL_LON__.getId();

	// m
	public static final PoiAttribConfig KEY_HEIGHT_ELLIPSOID_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("hEllips", -99999999, 2147483647, 3, -99999999d);
	public static final String KEY_HEIGHT_ELLIPSOID_M = KEY_HEIGHT_ELLIPSOID_M__.getId();

	public static final PoiAttribConfig KEY_COURSE__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("c", 0d, 360d, 0, Double.NaN);
	public static final String KEY_COURSE = KEY_COURSE__.getId();

	// degree
	public static final PoiAttribConfig KEY_COURSE_MAGNETIC__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("magCourseDeg", 0d, 360d, 0, Double.NaN);
	public static final String KEY_COURSE_MAGNETIC = KEY_COURSE_MAGNETIC__.getId();

	// m
	public static final PoiAttribConfig KEY_SurveyGearCorrectionHeightM__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("hGearM", -9999d, 9999d, 3, 0d);
	public static final String KEY_SurveyGearCorrectionHeightM = KEY_SurveyGearCorrectionHeightM__.getId();

	// optional, detailed location info
	public static final String KEY_POSITION_OFFSET_M = "positionOffsetM"; // m

	public static final String KEY_GPS_TIMESTAMP = "gts"; // location.time, ms

	public static final PoiAttribConfig KEY_LOCATION_BASELINE_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("baselineM", 0d, 2147483647d, 3, 0d);
	public static final String KEY_LOCATION_BASELINE_M = KEY_LOCATION_BASELINE_M__.getId();

	/**
	 * The current and deprecated baseline keys each get their own config with the same bounds, and
	 * both are registered in FORMATTERS, so a value stored under either name is formatted the same
	 * way.
	 */
	public static final PoiAttribConfig KEY_LOCATION_BASELINE_M_DEPRECATED__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("locBaselineM", 0d, 2147483647d, 3, 0d);
	public static final String KEY_LOCATION_BASELINE_M_DEPRECATED = KEY_LOCATION_BASELINE_M_DEPRECATED__.getId(); // m

	public static final String KEY_LOCATION_BASEID = "baseId";
	/**
	 * Deprecated names are kept next to their replacements and both are listed in USED_KEYS, so
	 * data written under the old names still matches the set.
	 */
	public static final String KEY_LOCATION_BASEID_DEPRECATED = "locBaseId";

	public static final String KEY_LOCATION_DEVICE_ID = "deviceId";
	public static final String KEY_LOCATION_DEVICE_ID_DEPRECATED = "locDeviceId";

	public static final PoiAttribConfig KEY_GnssDeviceRole__ = PoiAttribConfigFactory.createPoiAttribConfigString("GnssDeviceRole", 100, GnssDeviceRole.loc.toString());
	public static final String KEY_GnssDeviceRole = KEY_GnssDeviceRole__.getId(); // enum GnssDeviceRole


	// various additional info on the current GPS location

	// m, AMSL
	public static final PoiAttribConfig KEY_HEIGHT_GEOID_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("hGeoid", -99999999d, 2147483647d, 3, -99999999d);
	public static final String KEY_HEIGHT_GEOID_M = KEY_HEIGHT_GEOID_M__.getId();
	public static final String KEY_GEOID_CALC_MODE = "hGeoidCalcMode";
	public static final String GEOID_CALC_MODE_GNSS = "GNSS";
	public static final String GEOID_CALC_MODE_DHHN2016 = "DHHN2016";


	// m, AMSL, geoid altitude received from the GNSS chip set
	public static final PoiAttribConfig KEY_HEIGHT_GEOID_GNSS_CHIP_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("h", -99999999d, 2147483647d, 3, -99999999d);
	public static final String KEY_HEIGHT_GEOID_GNSS_CHIP_M = KEY_HEIGHT_GEOID_GNSS_CHIP_M__.getId();

	public static final PoiAttribConfig KEY_KMH__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("kmh", 0d, 2147483647d, 4, Double.NaN);
	public static final String KEY_KMH = KEY_KMH__.getId();

	public static final String KEY_COURSE_MAGNETIC_TRUE = "magCourseTrueDeg";

	public static final PoiAttribConfig KEY_NUMSATELLITES__ = PoiAttribConfigFactory.createPoiAttribConfigInt("sat", 0, 99, 0);
	public static final String KEY_NUMSATELLITES = KEY_NUMSATELLITES__.getId();
	public static final PoiAttribConfig KEY_HORIZONTAL_ACCURACY_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("hacc", 0d, 2147483647d, 3, Double.NaN);
	public static final String KEY_HORIZONTAL_ACCURACY_M = KEY_HORIZONTAL_ACCURACY_M__.getId();
	public static final PoiAttribConfig KEY_VERTICAL_ACCURACY_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("vacc", 0d, 2147483647d, 3, Double.NaN);
	public static final String KEY_VERTICAL_ACCURACY_M = KEY_VERTICAL_ACCURACY_M__.getId();

	// the Horizontal Dilution of Precision (HDOP) indicates how relative(!) errors in the observable measuring
	// data (pseudo-range) influence the accuracy of the user's position
	public static final PoiAttribConfig KEY_HDOP__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("hdop", 0d, 100d, 3, Double.NaN);
	public static final String KEY_HDOP = KEY_HDOP__.getId();

	// Positional Dilution of Precision, a unitless scale how the absolute(!) pseudo-range errors
	// influence the accuracy of the 3D user's position
	public static final PoiAttribConfig KEY_PDOP__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("pdop", 0d, 100d, 3, Double.NaN);
	public static final String KEY_PDOP = "pdop";
	// Vertical Dilution of Precision
	public static final PoiAttribConfig KEY_VDOP__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("vdop", 0d, 100d, 3, Double.NaN);
	public static final String KEY_VDOP = KEY_VDOP__.getId();
	// Geometric Dilution of Precision: gDOP^2 = pDOP^2 + tDOP^2
	public static final PoiAttribConfig KEY_GDOP__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("gdop", 0d, 100d, 3, Double.NaN);
	public static final String KEY_GDOP = KEY_GDOP__.getId();
	public static final String KEY_QUALITY = "q";
	public static final String KEY_FIXQUALITY = "fixQuality";

	public static final PoiAttribConfig KEY_BT_RSSI__ = PoiAttribConfigFactory.createPoiAttribConfigInt("btRssi", -900, 900, 0);
	public static final String KEY_BT_RSSI = KEY_BT_RSSI__.getId();

	// RTK "bluetooth" physical RF modes
	public static final String KEY_BT_PHY_RX = "btPhyRx";
	public static final String KEY_BT_PHY_TX = "btPhyTx";

	public static final PoiAttribConfig KEY_LOCATION_SAMPLES__ = PoiAttribConfigFactory.createPoiAttribConfigInt("samples", 0, Integer.MAX_VALUE, 1);
	public static final String KEY_LOCATION_SAMPLES = KEY_LOCATION_SAMPLES__.getId();
	public static final String KEY_LOCATION_SAMPLES_DEPRECATED = "locSamples";

	public static final String KEY_LOCATION_FIRMWARE_VERS = "fwVers";
	public static final String KEY_LOCATION_FIRMWARE_VERS_DEPRECATED = "locFwVers";

	public static final String KEY_LOCATION_INFO = "locationInfo";

	public static final String KEY_LOCATION_INFO_RTK_DETAILS = "locationInfo.rtkDetails";

	public static final String KEY_LOCATION_PROVIDER = "provider";

	public static final String LOCATION_PROVIDER_GLONASS = "glonass";
	public static final String LOCATION_PROVIDER_GPS = "gps";
	public static final String LOCATION_PROVIDER_ANDROIDUSER = "user"; // user created
	public static final String LOCATION_PROVIDER_TEST = "test"; // test and debug purposes, not a real GNSS position
	public static final String LOCATION_PROVIDER_WEB = "web";
	public static final String LOCATION_PROVIDER_NETWORK = "network";
	public static final String KEY_LOCATION_PROVIDER_DEPRECATED = "locProvider";

	public static final PoiAttribConfig KEY_RTCM_ELAPSED_S__ = PoiAttribConfigFactory.createPoiAttribConfigInt("rtcmElapsedS", Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
	public static final String KEY_RTCM_ELAPSED_S = KEY_RTCM_ELAPSED_S__.getId();

	public static final String KEY_LOCATION_RTCM_LIST = "rtcmList";

	public static final String KEY_WARNING = "w"; // "V" / "A"

	/**
	 * Values for KEY_WARNING: "A" marks data as valid and "V" as a warning; they are Strings,
	 * unlike the char RMC_* indicators that share some of the same letters.
	 */
	public static final String WARNING_OK = "A";
	public static final String WARNING_FAIL = "V";

	public static final PoiAttribConfig KEY_NMEA_PRECISION__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("nmeaPrecision", 0d, 2147483647d, 2, 7d);
	public static final String KEY_NMEA_PRECISION = KEY_NMEA_PRECISION__.getId();

	public static final String KEY_MODEINDICATOR = "mi"; // 'A'=Autonomous, 'R'=RTK, 'N'=not valid

	public static final String KEY_MAGNETIC_VARIATION = "mv";

	public static final PoiAttribConfig KEY_HEIGHT_GEOID_UNDULATION_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("hGeoidUndulation", -2147483648d, 2147483647d, 3, 0d);
	public static final String KEY_HEIGHT_GEOID_UNDULATION_M = KEY_HEIGHT_GEOID_UNDULATION_M__.getId();

	public static final PoiAttribConfig KEY_UTM_R__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("utmR", -20000000, 20000000, 3, Double.NaN);
	public static final String KEY_UTM_R = KEY_UTM_R__.getId();

	public static final PoiAttribConfig KEY_UTM_H__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("utmH", -20000000, 20000000, 3, Double.NaN);
	public static final String KEY_UTM_H = KEY_UTM_H__.getId();

	/**
	 * Keys such as KEY_SRC, KEY_LOC, KEY_FIXQUALITY and KEY_LOCATION_INFO are not in this set,
	 * while every deprecated name listed below is; because it is a HashSet, two constants with the
	 * same id collapse into one entry.
	 */
	public final static Set<String> USED_KEYS = new HashSet<String>(Arrays.asList(KEY_LAT, KEY_LON, KEY_ORIGINAL_LAT,
			KEY_ORIGINAL_LON, KEY_HEIGHT_ELLIPSOID_M, KEY_COURSE, KEY_COURSE_MAGNETIC, KEY_COURSE_MAGNETIC_TRUE,
			KEY_SurveyGearCorrectionHeightM, KEY_GPS_TIMESTAMP, KEY_LOCATION_BASEID, KEY_LOCATION_BASELINE_M,
			KEY_LOCATION_DEVICE_ID, KEY_HEIGHT_GEOID_M, KEY_GEOID_CALC_MODE, KEY_HEIGHT_GEOID_GNSS_CHIP_M, KEY_KMH,
			KEY_GDOP, KEY_HDOP, KEY_PDOP, KEY_VDOP, KEY_NUMSATELLITES, KEY_QUALITY, KEY_VERTICAL_ACCURACY_M,
			KEY_HORIZONTAL_ACCURACY_M, KEY_BT_RSSI, KEY_BT_PHY_RX, KEY_BT_PHY_TX, KEY_LOCATION_PROVIDER,
			KEY_LOCATION_SAMPLES, KEY_LOCATION_FIRMWARE_VERS, KEY_LOCATION_RTCM_LIST, KEY_HEIGHT_GEOID_UNDULATION_M,
			KEY_MAGNETIC_VARIATION, KEY_WARNING, KEY_NMEA_PRECISION, KEY_MODEINDICATOR, KEY_TALKER_ID,
			KEY_RTCM_ELAPSED_S,
			// deprecated
			KEY_LOCATION_BASEID_DEPRECATED, KEY_LOCATION_BASELINE_M_DEPRECATED, KEY_LOCATION_DEVICE_ID_DEPRECATED,
			KEY_LOCATION_PROVIDER_DEPRECATED, KEY_LOCATION_SAMPLES_DEPRECATED,
			KEY_LOCATION_FIRMWARE_VERS_DEPRECATED
			));

	/**
	 * Double-brace initialization creates an anonymous HashMap subclass whose instance initializer
	 * runs the put calls. Each entry is keyed by its own config's getId(), so the map key always
	 * equals the string constant derived from that config. A config declared after this field, or
	 * left out of this block, has no formatter.
	 */
	public final static Map<String, PoiAttribConfig> FORMATTERS = new HashMap<String, PoiAttribConfig>()
	{{
		put(KEY_TALKER_ID__.getId(), KEY_TALKER_ID__);

		put(KEY_LAT__.getId(), KEY_LAT__);
		put(KEY_LON__.getId(), KEY_LON__);

		put(KEY_ORIGINAL_LAT__.getId(), KEY_ORIGINAL_LAT__);
		put(KEY_ORIGINAL_LON__.getId(), KEY_ORIGINAL_LON__);

		put(KEY_HEIGHT_ELLIPSOID_M__.getId(), KEY_HEIGHT_ELLIPSOID_M__);
		put(KEY_COURSE__.getId(), KEY_COURSE__);

		// course measured through the compass, device orientation
		put(KEY_COURSE_MAGNETIC__.getId(), KEY_COURSE_MAGNETIC__ );
		put(KEY_SurveyGearCorrectionHeightM__.getId(), KEY_SurveyGearCorrectionHeightM__ );

		put(KEY_HEIGHT_GEOID_M__.getId(), KEY_HEIGHT_GEOID_M__);
		put(KEY_HEIGHT_GEOID_GNSS_CHIP_M__.getId(), KEY_HEIGHT_GEOID_GNSS_CHIP_M__);

		put(KEY_KMH__.getId(), KEY_KMH__);

		put(KEY_NUMSATELLITES__.getId(), KEY_NUMSATELLITES__);
		put(KEY_HORIZONTAL_ACCURACY_M__.getId(), KEY_HORIZONTAL_ACCURACY_M__);
		put(KEY_VERTICAL_ACCURACY_M__.getId(), KEY_VERTICAL_ACCURACY_M__);
		put(KEY_HEIGHT_GEOID_UNDULATION_M__.getId(), KEY_HEIGHT_GEOID_UNDULATION_M__);
		put(KEY_NMEA_PRECISION__.getId(), KEY_NMEA_PRECISION__);

		put(KEY_GDOP__.getId(), KEY_GDOP__ );
		put(KEY_HDOP__.getId(), KEY_HDOP__ );
		put(KEY_VDOP__.getId(), KEY_VDOP__ );

		put(KEY_BT_RSSI__.getId(), KEY_BT_RSSI__);

		// baseline
		put(KEY_LOCATION_BASELINE_M__.getId(), KEY_LOCATION_BASELINE_M__);
		put(KEY_LOCATION_BASELINE_M_DEPRECATED__.getId(), KEY_LOCATION_BASELINE_M_DEPRECATED__);
	}};

	/**
	 * Looks up the config for key and delegates to its format(). A key with no registered config
	 * gets its value back as given, so callers can pass every attribute through without checking
	 * first; for example, format(KEY_HDOP, v) goes through KEY_HDOP__.format(v).
	 */
	public static Object format(String key, Object value)
	{
		PoiAttribConfig config = FORMATTERS.get(key);
		return config == null ? value : config.format(value);
	}

	// NMEA talker ids
	public enum TalkerId
	{
		/**
		 * Each constant carries the second letter of the two-letter NMEA talker id, e.g. 'P' for
		 * GP and 'N' for GN; INVALID uses a blank as its code.
		 */
		GPS_SBAS_QZSS('P'),
		GLONASS('L'),
		GALILEO('A'),
		BEIDU('B'),
		GNSS_ANY('N'),
		INVALID(' ');

		private final char talkerId;

		TalkerId(char talkerId)
		{
			this.talkerId = talkerId;
		}

		public char getTalkerId()
		{
			return talkerId;
		}

		/**
		 * Returns the enum name, e.g. "GALILEO", not the code letter; getTalkerId() gives 'A' for
		 * the same constant.
		 */
		public String getTalkerIdStr()
		{
			return toString();
		}

		/**
		 * Linear scan over values(); an unknown char yields INVALID, and a blank ' ' also resolves
		 * to INVALID because that constant carries the blank code.
		 */
		public static TalkerId parse(char talkerId)
		{
			for (TalkerId entry : values())
			{
				if (entry.talkerId == talkerId) return entry;
			}
			return INVALID;
		}

		/**
		 * Delegates with INVALID as the fallback, so an unknown multi-letter name yields INVALID.
		 */
		public static TalkerId parse(String talkerIdStr) {
			return parse(talkerIdStr, INVALID);
		}

		/**
		 * Resolution order: null or empty gives GPS_SBAS_QZSS whatever defaultValue is; a single
		 * character goes through parse(char), which returns INVALID rather than defaultValue when
		 * nothing matches; a longer string must equal an enum name exactly. Examples: "L" gives
		 * GLONASS, "GLONASS" gives GLONASS, and "glonass" fails valueOf and returns defaultValue.
		 */
		public static TalkerId parse(String talkerIdStr, TalkerId defaultValue)
		{
			// a missing talker id defaults to GPS
			if (talkerIdStr == null || talkerIdStr.length() == 0) return GPS_SBAS_QZSS;
			if (talkerIdStr.length() == 1) return parse(talkerIdStr.charAt(0));

			// otherwise by enum name
			try {
				// valueOf is case-sensitive and throws IllegalArgumentException for an unknown
				// name; the catch prints the stack trace and falls back to defaultValue.
				return TalkerId.valueOf(talkerIdStr);
			} catch (Throwable t) {
				t.printStackTrace();
				return defaultValue;
			}
		}

		/**
		 * Same scan as parse(char), but returns a boolean; ' ' counts as valid because INVALID
		 * carries that code.
		 */
		public static boolean isValidTalkerId(char talkerIdCandidate)
		{
			for (TalkerId entry : values())
			{
				if (entry.talkerId == talkerIdCandidate) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * GNSS fix quality indicator.
	 */
	public enum FixQuality
	{
		/**
		 * The numbers are not contiguous: 11 to 19 have no constant, so both parse methods map
		 * them to INVALID.
		 */
		INVALID(0),
		GPS(1),
		DGPS(2), // Differential GPS
		PPS(3),
		FIXED_RTK(4), // Fixed Real Time Kinematics
		FLOAT_RTK(5), // Float Real Time Kinematics
		ESTDR(6), // estimated (dead reckoning)
		MAN(7), // manual input mode
		SIMUL(8), // simulation mode
		CELLID(9),
		IMPORT(10),
		DGPS_ROYALFIX(20); // Differential GPS royal-fix

		private final int number;

		FixQuality(int number)
		{
			this.number = number;
		}

		public int getNumber()
		{
			return number;
		}

		/**
		 * String form of the number, e.g. "4" for FIXED_RTK, whereas toString() gives the name
		 * "FIXED_RTK".
		 */
		public String getNumberStr()
		{
			return getNumber() + "";
		}

		/**
		 * Accepts either the numeric code or the constant name, with names compared without regard
		 * to case; null or empty gives INVALID.
		 */
		public static FixQuality parse(String numberOrLabel)
		{
			if (numberOrLabel == null || numberOrLabel.length() == 0) return INVALID;

			// A result below zero, such as the -1 fallback, sends the input to the label branch. A
			// non-negative number that matches no constant returns INVALID without trying labels.
			// So "4" gives FIXED_RTK and "11" gives INVALID, and when toInteger falls back to -1,
			// "float_rtk" matches FLOAT_RTK by name.
			int number = FennetroConstants.toInteger(numberOrLabel, -1);
			if (number > -1)
			{
				for (FixQuality entry : values())
				{
					if (entry.number == number) return entry;
				}
			}
			else // by label
			{
				for (FixQuality entry : values())
				{
					if (entry.toString().equalsIgnoreCase(numberOrLabel)) return entry;
				}
			}

			return INVALID;
		}

		/**
		 * Integer variant with no label path; any number that matches no constant, negative ones
		 * included, returns INVALID.
		 */
		public static FixQuality parse(int number)
		{
			for (FixQuality entry : values())
			{
				if (entry.number == number) return entry;
			}
			return INVALID;
		}
	}

}
