package net.fennetro.ble;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names of the standard GATT services (Bluetooth SIG assigned numbers), looked up by full UUID.
 */
public class AllGattServices {
	private static final Map<String, String> names = new HashMap<>();

	static {
		names.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
		names.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
		names.put("00001802-0000-1000-8000-00805f9b34fb", "Immediate Alert");
		names.put("00001803-0000-1000-8000-00805f9b34fb", "Link Loss");
		names.put("00001804-0000-1000-8000-00805f9b34fb", "Tx Power");
		names.put("00001805-0000-1000-8000-00805f9b34fb", "Current Time Service");
		names.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
		names.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate");
		names.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
		names.put("00001812-0000-1000-8000-00805f9b34fb", "Human Interface Device");
		names.put("00001819-0000-1000-8000-00805f9b34fb", "Location and Navigation");
		names.put("0000181c-0000-1000-8000-00805f9b34fb", "User Data");
		names.put("0000fe59-0000-1000-8000-00805f9b34fb", "Secure DFU Service");
	}

	/**
	 * @param uuid the full UUID, for example "0000180f-0000-1000-8000-00805f9b34fb"
	 * @return its name, or defaultName when the UUID is not a known service
	 */
	public static String lookup(String uuid, String defaultName) {
		if (uuid == null) return defaultName;
		String name = names.get(uuid.toLowerCase(Locale.ROOT));
		return name == null ? defaultName : name;
	}
}
