/*
 * Declares the mower and post-cleaning telematic keys that build on GpsDataKeysTelematic. Keys
 * that need formatting are built as boolean PoiAttribConfig objects, and their string ids are
 * taken from those objects. The other keys are plain strings. All keys are gathered into one
 * accepted-key set and into formatter maps. isKeyTelematicSd reads that set and the inherited
 * prefix list to decide whether a source key belongs here. Every field is an interface constant,
 * set once in declaration order when the interface initializes.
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

public interface GpsDataKeysTelematicSd extends GpsDataKeysTelematic {
	static final Logger log = LoggerFactory.getLogger(GpsDataKeysTelematicSd.class.getSimpleName());

	public static final float VALUE_MOWER_STRIP_WIDTH_M = 1.10f;
	public static final float VALUE_MOWER_ARM_FRONT_WIDTH_M = 1.10f;
	public static final float VALUE_MOWER_ARM_TAIL_WIDTH_M = 1.10f;
	public static final float MOWER_OVERLAPPING_DEFAULT = 0.10f;

	public static final String POICONFIGID_TELEMATICS_SD = "global/gp_telematic_sd";
	public static final String KEY_PERSONEN_GERAETE_MATERIAL = "pgmnum";

	/**
	 * Each config is declared before its id line because that line calls getId() on it during
	 * static initialization. Taking the id from getId() keeps the string key identical to the key
	 * used in the formatter maps.
	 */
	public static final PoiAttribConfig KEY_MOWER_ARM_ON__ = PoiAttribConfigFactory.createPoiAttribConfigBool("mowerArmOn", null);
	public static final String KEY_MOWER_ARM_ON = KEY_MOWER_ARM_ON__.getId();
	public static final PoiAttribConfig KEY_MOWER_ARM_FRONT_ON__ = PoiAttribConfigFactory.createPoiAttribConfigBool("armFrontOn", null);
	public static final String KEY_MOWER_ARM_FRONT_ON = KEY_MOWER_ARM_FRONT_ON__.getId();
	public static final PoiAttribConfig KEY_MOWER_ARM_TAIL_ON__ = PoiAttribConfigFactory.createPoiAttribConfigBool("armTailOn", null);
	public static final String KEY_MOWER_ARM_TAIL_ON = KEY_MOWER_ARM_TAIL_ON__.getId();
	public static final PoiAttribConfig KEY_MOWER_POST_ON__ = PoiAttribConfigFactory.createPoiAttribConfigBool("mowerPostOn", null);
	public static final String KEY_MOWER_POST_ON = KEY_MOWER_POST_ON__.getId();
	public static final PoiAttribConfig KEY_MOWER_STRIP_ON__ = PoiAttribConfigFactory.createPoiAttribConfigBool("mowerStripOn", null);
	public static final String KEY_MOWER_STRIP_ON = KEY_MOWER_STRIP_ON__.getId();
	public static final PoiAttribConfig KEY_CLEAN_POST_ON__ = PoiAttribConfigFactory.createPoiAttribConfigBool("cleanPostOn", null);
	public static final String KEY_CLEAN_POST_ON = KEY_CLEAN_POST_ON__.getId();

	/**
	 * These plain string keys have no formatter entry. isKeyTelematicSd accepts them only because
	 * they are listed in USED_KEYS_TELEMATICS_SD or start with a shared prefix.
	 */
	public static final String KEY_MOWER_STRIP_SN = "mowerStripSn";
	public static final String KEY_MOWER_STRIP_CTRL = "mowerStripLoadCtrl";
	public static final String KEY_MOWER_POST_SN = "mowerPostSn";
	public static final String KEY_MOWER_ARM_SN = "mowerArmSn";
	public static final String KEY_MOWER_ARM_CTRL = "mowerArmLoadCtrl";
	public static final String KEY_MOWER_ARM_FRONT_MAEHTRONIC = "armFrontCtrl";
	public static final String KEY_MOWER_ARM_TAIL_MAEHTRONIC = "armTailCtrl";

	public static final String KEY_MOWER_ERROR_CODE = "mowerError";
	public static final String VALUE_MOWER_STRIP_CTRL_ENTLASTUNG = "Entlastung";
	public static final String VALUE_MOWER_STRIP_CTRL_AUTO = "Auto";
	public static final String VALUE_MOWER_ARM_CTRL_TRONIC = "Maehtronic";
	public static final String VALUE_MOWER_ARM_CTRL_AER = "AER";

	/**
	 * This is the exact-match list read by isKeyTelematicSd. A new SD key must be added here, or
	 * isKeyTelematicSd returns false for it unless it starts with one of the inherited prefixes.
	 */
	public static final Set<String> USED_KEYS_TELEMATICS_SD = new HashSet<>(
			Arrays.asList(
					KEY_CLEAN_POST_ON,
					KEY_MOWER_STRIP_ON, KEY_MOWER_STRIP_SN, KEY_MOWER_STRIP_CTRL,
					KEY_MOWER_POST_SN,
					KEY_MOWER_ARM_ON, KEY_MOWER_ARM_SN, KEY_MOWER_ARM_CTRL,
					KEY_MOWER_ARM_FRONT_ON, KEY_MOWER_ARM_FRONT_MAEHTRONIC,
					KEY_MOWER_ARM_TAIL_ON, KEY_MOWER_ARM_TAIL_MAEHTRONIC,
					KEY_MOWER_POST_ON,
					KEY_CLEAN_POST_ON,
					KEY_MOWER_ERROR_CODE,
					KEY_PERSONEN_GERAETE_MATERIAL
			));

	/**
	 * Maps each boolean key id to its config, using getId() as the map key so that lookups by the
	 * string constants above find their entry. The puts run in the instance initializer of an
	 * anonymous HashMap subclass.
	 */
	public static final Map<String, PoiAttribConfig> FORMATTERS_SD = new HashMap<String, PoiAttribConfig>() {{
		put(KEY_MOWER_ARM_ON__.getId(), KEY_MOWER_ARM_ON__);
		put(KEY_MOWER_ARM_FRONT_ON__.getId(), KEY_MOWER_ARM_FRONT_ON__);
		put(KEY_MOWER_ARM_TAIL_ON__.getId(), KEY_MOWER_ARM_TAIL_ON__);
		put(KEY_MOWER_POST_ON__.getId(), KEY_MOWER_POST_ON__);
		put(KEY_MOWER_STRIP_ON__.getId(), KEY_MOWER_STRIP_ON__);
		put(KEY_CLEAN_POST_ON__.getId(), KEY_CLEAN_POST_ON__);
	}};

	/**
	 * Telematic formatters are copied first and SD ones second, so for an id present in both, the
	 * SD config wins. This must stay below FORMATTERS_SD, otherwise the anonymous initializer
	 * would read null and putAll would throw a NullPointerException.
	 */
	public static final Map<String, PoiAttribConfig> FORMATTERS_SD_FULL = new HashMap<String, PoiAttribConfig>() {{
		putAll(FORMATTERS_TELEMATIC);
		putAll(FORMATTERS_SD);
	}};

	// A key matches either exactly or by one of the shared telematic prefixes
	static boolean isKeyTelematicSd(String modbusSourceKey) {
		// A null key would make startsWith throw, so null is rejected up front. An empty key also
		// returns false here rather than reaching the prefix loop.
		if (modbusSourceKey == null || modbusSourceKey.length() == 0)
			return false;
		// Exact match is tried first, so "mowerStripSn" returns true here without scanning any
		// prefixes.
		if (USED_KEYS_TELEMATICS_SD.contains(modbusSourceKey))
			return true;
		// As a fallback, any key that begins with an entry of the inherited USED_PREFIX_KEYS
		// counts, even if it is not listed above. The first matching prefix ends the loop.
		for (String usedPrefixKey : USED_PREFIX_KEYS)
			if (modbusSourceKey.startsWith(usedPrefixKey))
				return true;
		return false;
	}
}
