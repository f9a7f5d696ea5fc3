/*
 * Declares telematic keys for console, temperature, road-surface, spreading, daily-sum and plough
 * data, building on GpsDataKeysTelematic. Keys that need formatting are PoiAttribConfig objects
 * whose getId() supplies the string key; the rest are plain strings. Two key sets and two
 * formatter maps group these keys. isKeyTelematicWd checks the main set and then the inherited
 * prefix list to decide whether a source key belongs here. Everything is a static constant, set
 * once in declaration order when the interface initializes.
 */
package net.fennetro.poi;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface GpsDataKeysTelematicWd extends GpsDataKeysTelematic {
	static final Logger log = LoggerFactory.getLogger(GpsDataKeysTelematicWd.class.getSimpleName());

	public static final String POICONFIGID_TELEMATICS_WD = "global/gp_telematic_wd";
	/**
	 * This has the same name and value as the SD interface's constant. A class that implements
	 * both interfaces must therefore qualify it by interface name, or the reference is ambiguous.
	 */
	public static final String KEY_PERSONEN_GERAETE_MATERIAL = "pgmnum";

	public static final String KEY_STREET_SURFACE_STATE = "streetSurfaceState";
	/**
	 * Road-surface states are string codes, not numbers, so they match only by string equality. An
	 * int 1 or the text "01" does not equal VALUE_STREET_SURFACE_DEW.
	 */
	public static final String VALUE_STREET_SURFACE_DEW = "1";
	public static final String VALUE_STREET_SURFACE_MOIST = "2";
	public static final String VALUE_STREET_SURFACE_WETNESS = "3";
	public static final String VALUE_STREET_SURFACE_SNOW = "4";

	public static final String KEY_MANUFACTURER_ID = "manufId";
	public static final String KEY_EQUIPMENT_ID = "equipId";
	public static final String KEY_CONSOLE_TYPE = "wConsole";
	public static final String KEY_CONSOLE_TIMESTAMP = "wts";
	public static final String KEY_CONSOLE_TIME = "wti";
	public static final String KEY_CONVERTER_WINTIMESTAMP = "wints";
	public static final String KEY_FIXED_WIN_LATER = "wWfix";

	/**
	 * For the daily sums, the drive and spread distances use long configs, while the dose and
	 * liquid totals use double configs. As with every pair here, the config is declared before its
	 * id line, which calls getId() on it.
	 */
	public static final PoiAttribConfig KEY_DAYDRIVEM__ = PoiAttribConfigFactory.createPoiAttribConfigLong("sumDriveM", 0L, Long.MAX_VALUE, 0L);
	public static final String KEY_DAYDRIVEM = KEY_DAYDRIVEM__.getId();
	public static final PoiAttribConfig KEY_DAYSPREADM__ = PoiAttribConfigFactory.createPoiAttribConfigLong("sumSpreadM", 0L, Long.MAX_VALUE, 0L);
	public static final String KEY_DAYSPREADM = KEY_DAYSPREADM__.getId();
	public static final PoiAttribConfig KEY_DAYDOSEKG1__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("sumDoseKg1", 0d, Integer.MAX_VALUE, 2, Double.NaN);
	public static final String KEY_DAYDOSEKG1 = KEY_DAYDOSEKG1__.getId();
	public static final PoiAttribConfig KEY_DAYDOSEKG2__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("sumDoseKg2", 0d, Integer.MAX_VALUE, 2, Double.NaN);
	public static final String KEY_DAYDOSEKG2 = KEY_DAYDOSEKG2__.getId();
	public static final PoiAttribConfig KEY_DAYLIQ_LITER__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("sumLiqLiter", 0d, Integer.MAX_VALUE, 2, Double.NaN);
	public static final String KEY_DAYLIQ_LITER = KEY_DAYLIQ_LITER__.getId();
	public static final PoiAttribConfig KEY_DAYLIQ_KG__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("sumLiqKg", 0d, Integer.MAX_VALUE, 2, Double.NaN);
	public static final String KEY_DAYLIQ_KG = KEY_DAYLIQ_KG__.getId();

	/**
	 * Both temperature configs get the same arguments (-273, 999, 2, NaN) from
	 * PoiAttribConfigFactory, so they are formatted alike.
	 */
	public static final PoiAttribConfig KEY_CONSOLE_TEMPERATURE_CELSIUS__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("wt", -273d, 999d, 2, Double.NaN);
	public static final String KEY_CONSOLE_TEMPERATURE_CELSIUS = KEY_CONSOLE_TEMPERATURE_CELSIUS__.getId();
	public static final PoiAttribConfig KEY_STREET_TEMPERATURE_CELSIUS__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("streetTempCels", -273d, 999d, 2, Double.NaN);
	public static final String KEY_STREET_TEMPERATURE_CELSIUS = KEY_STREET_TEMPERATURE_CELSIUS__.getId();
	public static final PoiAttribConfig KEY_SPREADING_DOSAGE_TOTAL_G_SQM__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("spreadingDosageTotal_gsqm", 0d, 500d, 2, Double.NaN);
	public static final String KEY_SPREADING_DOSAGE_TOTAL_G_SQM = KEY_SPREADING_DOSAGE_TOTAL_G_SQM__.getId();
	public static final PoiAttribConfig KEY_SPREADING_WIDTH_M__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("spreadingWidth_m", 0d, 100d, 2, Double.NaN);
	public static final String KEY_SPREADING_WIDTH_M = KEY_SPREADING_WIDTH_M__.getId();
	public static final PoiAttribConfig KEY_SPREADING_DOSAGE_FLUID_G_SQM__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("spreadingDosageFluid_gsqm", 0d, 1000d, 2, Double.NaN);
	public static final String KEY_SPREADING_DOSAGE_FLUID_G_SQM = KEY_SPREADING_DOSAGE_FLUID_G_SQM__.getId();
	public static final PoiAttribConfig KEY_SPREADING_LIQUID_ML_SQM__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("spreadingDosageFluid_mlsqm", 0d, 1000d, 2, Double.NaN);
	public static final String KEY_SPREADING_LIQUID_ML_SQM = KEY_SPREADING_LIQUID_ML_SQM__.getId();
	public static final PoiAttribConfig KEY_SPREADING_DOSAGE_MAX__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("doseMax", 0d, 1000d, 2, Double.NaN);
	public static final String KEY_SPREADING_DOSAGE_MAX = KEY_SPREADING_DOSAGE_MAX__.getId();
	/**
	 * Boolean plough and ploughing configs exist for three variants: unnumbered, 1 and 2. They
	 * appear in FORMATTERS_WD and USED_KEYS_TELEMATICS_WD_PLOUGH but not in
	 * USED_KEYS_TELEMATICS_WD.
	 */
	public static final PoiAttribConfig KEY_PLOUGH__ = PoiAttribConfigFactory.createPoiAttribConfigBool("plough", null);
	public static final String KEY_PLOUGH = KEY_PLOUGH__.getId();
	public static final PoiAttribConfig KEY_PLOUGH1__ = PoiAttribConfigFactory.createPoiAttribConfigBool("plough1", null);
	public static final String KEY_PLOUGH1 = KEY_PLOUGH1__.getId();
	public static final PoiAttribConfig KEY_PLOUGHING__ = PoiAttribConfigFactory.createPoiAttribConfigBool("ploughing", null);
	public static final String KEY_PLOUGHING = KEY_PLOUGHING__.getId();
	public static final PoiAttribConfig KEY_PLOUGHING1__ = PoiAttribConfigFactory.createPoiAttribConfigBool("ploughing1", null);
	public static final String KEY_PLOUGHING1 = KEY_PLOUGHING1__.getId();
	public static final PoiAttribConfig KEY_PLOUGH2__ = PoiAttribConfigFactory.createPoiAttribConfigBool("plough2", null);
	public static final String KEY_PLOUGH2 = KEY_PLOUGH2__.getId();
	public static final PoiAttribConfig KEY_PLOUGHING2__ = PoiAttribConfigFactory.createPoiAttribConfigBool("ploughing2", null);
	public static final String KEY_PLOUGHING2 = KEY_PLOUGHING2__.getId();
	public static final PoiAttribConfig KEY_KMH_CONSOLE__ = PoiAttribConfigFactory.createPoiAttribConfigDouble("kmhConsole", 0d, Integer.MAX_VALUE, 3, Double.NaN);
	public static final String KEY_KMH_CONSOLE = KEY_KMH_CONSOLE__.getId();

	/**
	 * These plain string keys have no formatter. They are recognized only through a key set below
	 * or a shared prefix.
	 */
	public static final String KEY_FIXED_CONSOLE_LATER = "wCfix";
	public static final String KEY_DOSE_DISPLAYED = "doseDisplayed";
	public static final String KEY_SPREADING_ERROR = "sprErr";
	public static final String KEY_TEST_PLOUGHING_ACTIVITY = "TpAct";
	public static final String KEY_TEST_AL_PLOUGH_1 = "Tp1";
	public static final String KEY_TEST_AL_PLOUGH_2 = "Tp2";
	public static final String KEY_TEST_AL_PLOUGH_3 = "Tp3";
	public static final String KEY_EN1_SPRMODE = "EN1_SprMode";
	public static final String KEY_FT100_EN1_ERR = "sprErr";

	public static final String KEY_SPREADING_WIDTH_LEFT_M = "sprWiLe_m";
	public static final String KEY_KMH_CONSOLE_SIMUL = "kmhSimul";

	/**
	 * This is the exact-match list for isKeyTelematicWd. "wProtocol" appears only as a literal
	 * here, and KEY_KMSUM is inherited from GpsDataKeysTelematic. Plough keys are absent, so
	 * isKeyTelematicWd("plough1") is true only when an inherited prefix matches it.
	 */
	public static final Set<String> USED_KEYS_TELEMATICS_WD = new HashSet<>(
			Arrays.asList(
					KEY_DAYDRIVEM, KEY_DAYSPREADM, KEY_DAYDOSEKG1, KEY_DAYDOSEKG2, KEY_DAYLIQ_LITER, KEY_DAYLIQ_KG,
					"wProtocol", KEY_CONSOLE_TYPE, KEY_CONSOLE_TIME, KEY_CONSOLE_TIMESTAMP, KEY_CONVERTER_WINTIMESTAMP,
					KEY_CONSOLE_TEMPERATURE_CELSIUS, KEY_STREET_TEMPERATURE_CELSIUS, KEY_STREET_SURFACE_STATE,
					KEY_FIXED_CONSOLE_LATER, KEY_FIXED_WIN_LATER,
					KEY_SPREADING_DOSAGE_TOTAL_G_SQM, KEY_DOSE_DISPLAYED,
					KEY_EN1_SPRMODE, KEY_SPREADING_WIDTH_M, KEY_SPREADING_DOSAGE_FLUID_G_SQM, KEY_SPREADING_LIQUID_ML_SQM, KEY_SPREADING_DOSAGE_MAX,
					KEY_SPREADING_ERROR, KEY_FT100_EN1_ERR,

					KEY_KMSUM, KEY_MANUFACTURER_ID, KEY_EQUIPMENT_ID, KEY_KMH_CONSOLE_SIMUL, KEY_SPREADING_WIDTH_LEFT_M, KEY_PERSONEN_GERAETE_MATERIAL
			));

	/**
	 * This separate set holds the plough and test-plough keys. isKeyTelematicWd never reads it, so
	 * code that needs to recognize these keys has to check this set directly.
	 */
	public static final Set<String> USED_KEYS_TELEMATICS_WD_PLOUGH = new HashSet<>(
			Arrays.asList(
					KEY_PLOUGH, KEY_PLOUGHING,
					KEY_PLOUGH1, KEY_PLOUGHING1,
					KEY_PLOUGH2, KEY_PLOUGHING2,
					KEY_TEST_PLOUGHING_ACTIVITY,
					KEY_TEST_AL_PLOUGH_1, KEY_TEST_AL_PLOUGH_2, KEY_TEST_AL_PLOUGH_3
			));

	/**
	 * A formatter lookup by key id, filled in the instance initializer of an anonymous HashMap
	 * subclass. KEY_CONVERTER_CONSOLE_BAUD__ and KEY_KMSUM__ are inherited from
	 * GpsDataKeysTelematic; every other entry is declared above, so it is already set when these
	 * puts run.
	 */
	public static final Map<String, PoiAttribConfig> FORMATTERS_WD = new HashMap<String, PoiAttribConfig>() {{
		put(KEY_CONVERTER_CONSOLE_BAUD__.getId(), KEY_CONVERTER_CONSOLE_BAUD__);
		put(KEY_DAYDRIVEM__.getId(), KEY_DAYDRIVEM__);
		put(KEY_DAYSPREADM__.getId(), KEY_DAYSPREADM__);
		put(KEY_DAYDOSEKG1__.getId(), KEY_DAYDOSEKG1__);
		put(KEY_DAYDOSEKG2__.getId(), KEY_DAYDOSEKG2__);
		put(KEY_DAYLIQ_LITER__.getId(), KEY_DAYLIQ_LITER__);
		put(KEY_DAYLIQ_KG__.getId(), KEY_DAYLIQ_KG__);

		put(KEY_CONSOLE_TEMPERATURE_CELSIUS__.getId(), KEY_CONSOLE_TEMPERATURE_CELSIUS__);
		put(KEY_STREET_TEMPERATURE_CELSIUS__.getId(), KEY_STREET_TEMPERATURE_CELSIUS__);

		put(KEY_SPREADING_DOSAGE_TOTAL_G_SQM__.getId(), KEY_SPREADING_DOSAGE_TOTAL_G_SQM__);
		put(KEY_SPREADING_WIDTH_M__.getId(), KEY_SPREADING_WIDTH_M__);
		put(KEY_SPREADING_DOSAGE_FLUID_G_SQM__.getId(), KEY_SPREADING_DOSAGE_FLUID_G_SQM__);
		put(KEY_SPREADING_LIQUID_ML_SQM__.getId(), KEY_SPREADING_LIQUID_ML_SQM__);
		put(KEY_SPREADING_DOSAGE_MAX__.getId(), KEY_SPREADING_DOSAGE_MAX__);

		put(KEY_PLOUGH__.getId(), KEY_PLOUGH__);
		put(KEY_PLOUGHING__.getId(), KEY_PLOUGHING__);
		put(KEY_PLOUGH1__.getId(), KEY_PLOUGH1__);
		put(KEY_PLOUGHING1__.getId(), KEY_PLOUGHING1__);
		put(KEY_PLOUGH2__.getId(), KEY_PLOUGH2__);
		put(KEY_PLOUGHING2__.getId(), KEY_PLOUGHING2__);

		put(KEY_KMH_CONSOLE__.getId(), KEY_KMH_CONSOLE__);
		put(KEY_KMSUM__.getId(), KEY_KMSUM__);
	}};

	/**
	 * Telematic formatters are added first and WD ones second, so a WD config replaces a shared
	 * one with the same id. FORMATTERS_WD must stay declared above this map, otherwise the
	 * anonymous initializer would read null and putAll would throw a NullPointerException.
	 */
	public static final Map<String, PoiAttribConfig> FORMATTERS_WD_FULL = new HashMap<String, PoiAttribConfig>() {{
		putAll(FORMATTERS_TELEMATIC);
		putAll(FORMATTERS_WD);
	}};

	// A key matches either exactly or by one of the shared telematic prefixes
	static boolean isKeyTelematicWd(String key) {
		// Null is rejected here before startsWith could throw. An empty key returns false without
		// a set lookup or prefix scan.
		if (key == null || key.length() == 0)
			return false;
		// An exact match, such as "wts" or "sumDriveM", returns true at once, before any prefix is
		// checked.
		if (USED_KEYS_TELEMATICS_WD.contains(key))
			return true;
		// Otherwise, the first inherited USED_PREFIX_KEYS entry that the key starts with yields
		// true. If none matches, the method returns false.
		for (String usedPrefixKey : USED_PREFIX_KEYS)
			if (key.startsWith(usedPrefixKey))
				return true;
		return false;
	}
}
