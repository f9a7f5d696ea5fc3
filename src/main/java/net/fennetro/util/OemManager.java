package net.fennetro.util;

/**
 * Creates the property keys of an OEM, like "OEM/myName/supportEmail".
 */
public class OemManager {

	public static final String KEY_OEM_PREFIX = "OEM";
	public static final String KEY_OEM_WITH_SEP_PREFIX = KEY_OEM_PREFIX + "/";

	public static final String KEY_SEP = "/";
	
	/**
	 * Returns null if prefix or key is null. createKey("OEM", "myName", "from") gives
	 * "OEM/myName/from".
	 */
	public static String createKey(String prefix, String key, String suffix) {
		if (prefix == null)
			return null;
		if (key == null)
			return null;
		// A separator is added only when missing, so "OEM" and "OEM/" give the same key.
		if (!prefix.endsWith(KEY_SEP))
			prefix += KEY_SEP;
		
		// Without a suffix the key gets no trailing separator: "OEM/myName".
		if (suffix == null) {
			return prefix + key;
		}
		else {
			if (!key.endsWith(KEY_SEP))
				key += KEY_SEP;
			return prefix + key + suffix;
		}
	}
	
	/**
	 * Strip any OEM specific company name
	 * @param key eg. OEM/myName/supportEmail
	 * @return eg. OEM/supportEmail
	 */
	public static String stripOemCompanyName(String key) {
		if (key == null || key.length() == 0)
			return key;
		
		if (!key.startsWith(KEY_OEM_WITH_SEP_PREFIX))
			return key;
		
		// Only keys with exactly three parts are stripped. "OEM/supportEmail" and "OEM/a/b/c" come
		// back unchanged.
		String[] arr = key.split(KEY_SEP);
		if (arr.length == 3) {
			key = arr[0] + KEY_SEP + arr[2];
		}
		
		return key;
	}
	
	/**
	 * wcProperty OEM/from
	 * @return eg. OEM/myName/from
	 */
	public static final String getKeyFrom(String oemName) {
		// A null oemName makes this and the other getKey methods return null.
		return createKey(KEY_OEM_PREFIX, oemName, "from");
	}

	/**
	 * wcProperty OEM/supportEmail
	 * @return eg. OEM/myName/supportEmail
	 */
	public static final String getKeySupportEmail(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "supportEmail");
	}

	/**
	 * OEM/myName/supportPhone
	 */
	public static final String getKeySupportPhone(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "supportPhone");
	}

	/**
	 * eg. wcProperty OEM/supportName
	 * @return eg. OEM/myName/supportName
	 */
	public static final String getKeySupportName(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "supportName");
	}
	
	/**
	 * @param oemName
	 * @return eg. OEM/myName/serverIP
	 */
	public static final String getKeyServerIp(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "servletIP".equals("") ? null : "serverIP");
	}
	
	/**
	 * @param oemName
	 * @return eg. OEM/myName/servletIP
	 */
	public static final String getKeyServletIp(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "servletIP");
	}
	
	/**
	 * The nice name of the OEM
	 * @param oemName
	 * @return eg. OEM/myName/oemNiceName
	 */
	public static final String getKeyOemNiceName(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "oemNiceName");
	}
	
	/**
	 * The help URL of the OEM
	 * @param oemName
	 * @return eg. OEM/myName/helpUrl
	 */
	public static final String getKeyOemHelpUrl(String oemName) {
		return createKey(KEY_OEM_PREFIX, oemName, "helpUrl");
	}
	
	public static void main(String[] args) {
		System.out.println(stripOemCompanyName("OEM/ExampleOem/supportEmail"));
	}
}
