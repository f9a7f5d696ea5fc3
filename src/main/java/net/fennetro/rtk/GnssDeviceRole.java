/*
 * Names GNSS device roles and translates between an older JSON vocabulary and a newer one; the
 * older one is the deprecated constants and their "GNSS_"-prefixed keys. Static maps built at
 * class load convert keys in both directions and map old constants to their replacements. lookup
 * turns free text into a constant, which getJson2023RoleByJson2022Role can then move onto the
 * newer constants.
 */
package net.fennetro.rtk;

import java.util.HashMap;
import java.util.Map;

public enum GnssDeviceRole {
	loc,
	locAgg,
	locLev,
	locDisabled,
	
	/**
	 * Absent from every translation map, so the conversion methods return it unchanged, except
	 * getJson2022KeyByJson2023Key, which returns null for it.
	 */
	locUnknown,

	/**
	 * Use {@link #loc}
	 */
	@Deprecated
	MAIN_DEVICE,
	/**
	 * Use {@link #locAgg}
	 */
	@Deprecated
	AGGREGATE,
	/**
	 * Use {@link #locLev}
	 */
	@Deprecated
	POSITION_LEVER,
	/**
	 * Use {@link #locDisabled}
	 */
	@Deprecated
	DISABLED;
	
	private static Map<GnssDeviceRole, GnssDeviceRole> roleJson2022_2023 = new HashMap<GnssDeviceRole, GnssDeviceRole>();
	private static Map<String, String>     nameJson2022_2023 = new HashMap<String, String>();
	private static Map<String, String>     nameJson2023_2022 = new HashMap<String, String>();
	static {
		// E.g. "GNSS_MAIN_DEVICE" maps to "loc", and the reverse map below takes "loc" back to
		// "GNSS_MAIN_DEVICE".
		nameJson2022_2023.put("GNSS_" + MAIN_DEVICE.name(), loc.name());
		nameJson2022_2023.put("GNSS_" + AGGREGATE.name(), locAgg.name());
		nameJson2022_2023.put("GNSS_" + POSITION_LEVER.name(), locLev.name());
		nameJson2022_2023.put("GNSS_" + DISABLED.name(), locDisabled.name());
		
		nameJson2023_2022.put(loc.name(), "GNSS_" + MAIN_DEVICE.name());
		nameJson2023_2022.put(locAgg.name(), "GNSS_" + AGGREGATE.name());
		nameJson2023_2022.put(locLev.name(), "GNSS_" + POSITION_LEVER.name());
		nameJson2023_2022.put(locDisabled.name(), "GNSS_" + DISABLED.name());
		
		roleJson2022_2023.put(MAIN_DEVICE, loc);
		roleJson2022_2023.put(AGGREGATE, locAgg);
		roleJson2022_2023.put(POSITION_LEVER, locLev);
		roleJson2022_2023.put(DISABLED, locDisabled);
	};
	
	GnssDeviceRole replacedJson2023By;
	
	/**
	 * @param name
	 * @return Unique old json 2022 name for json 2023 name, otherwise null
	 */
	public static String getJson2022KeyByJson2023Key(String name) {
		return nameJson2023_2022.get(name);
	}
	
	public static boolean isJson2022Key(String key) {
		return nameJson2022_2023.containsKey(key);
	}
	
	/**
	 * @param role old json 2022 role
	 * @return Unique new json 2023 role, otherwise given role
	 */
	public static GnssDeviceRole getJson2023RoleByJson2022Role(GnssDeviceRole role) {
		GnssDeviceRole roleRes = roleJson2022_2023.get(role);
		if (roleRes != null) {
			return roleRes;
		}
		return role;
	}
	
	/**
	 * @param key
	 * @return Unique json 2023 name for json 2022 name, otherwise name
	 */
	public static String getJson2023KeyByJson2022Key(String key) {
		// Unlike getJson2022KeyByJson2023Key, an unmapped key such as "locAgg" comes back
		// unchanged instead of null.
		String mappedResult = nameJson2022_2023.get(key);
		if (mappedResult == null) {
			return key;
		}
		return mappedResult;
	}
	
	public static GnssDeviceRole lookup(String name, GnssDeviceRole defaultValue) {
		if (name == null || name.length() == 0) {
			return defaultValue;
		}
		// Compared exactly and before trimming, so only the bare uppercase misspelling maps to
		// DISABLED.
		if ("DISBALED".equals(name)) { // accept misspelled value
			return DISABLED;
		}
		// Matching ignores case and surrounding spaces: " main_device " yields MAIN_DEVICE, which
		// is not converted to loc here.
		String upperName = name.trim();
		for (GnssDeviceRole current: values()) {
			if (current.name().equalsIgnoreCase(upperName)) {
				return current;
			}
		}
		return defaultValue;
	}
}
