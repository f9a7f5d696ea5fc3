package net.fennetro.ble;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names of the standard GATT descriptors (Bluetooth SIG assigned numbers), looked up by full UUID.
 */
public class AllGattDescriptors {
	private static final Map<String, String> names = new HashMap<>();

	static {
		names.put("00002900-0000-1000-8000-00805f9b34fb", "Characteristic Extended Properties");
		names.put("00002901-0000-1000-8000-00805f9b34fb", "Characteristic User Description");
		names.put("00002902-0000-1000-8000-00805f9b34fb", "Client Characteristic Configuration");
		names.put("00002903-0000-1000-8000-00805f9b34fb", "Server Characteristic Configuration");
		names.put("00002904-0000-1000-8000-00805f9b34fb", "Characteristic Presentation Format");
		names.put("00002905-0000-1000-8000-00805f9b34fb", "Characteristic Aggregate Format");
	}

	/**
	 * @param uuid the full UUID, for example "0000180f-0000-1000-8000-00805f9b34fb"
	 * @return its name, or defaultName when the UUID is not a known descriptor
	 */
	public static String lookup(String uuid, String defaultName) {
		if (uuid == null) return defaultName;
		String name = names.get(uuid.toLowerCase(Locale.ROOT));
		return name == null ? defaultName : name;
	}
}
