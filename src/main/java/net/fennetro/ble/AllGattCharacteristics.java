package net.fennetro.ble;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names of the standard GATT characteristics (Bluetooth SIG assigned numbers), looked up by full UUID.
 */
public class AllGattCharacteristics {
	private static final Map<String, String> names = new HashMap<>();

	static {
		names.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
		names.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
		names.put("00002a04-0000-1000-8000-00805f9b34fb", "Peripheral Preferred Connection Parameters");
		names.put("00002a05-0000-1000-8000-00805f9b34fb", "Service Changed");
		names.put("00002a06-0000-1000-8000-00805f9b34fb", "Alert Level");
		names.put("00002a07-0000-1000-8000-00805f9b34fb", "Tx Power Level");
		names.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
		names.put("00002a23-0000-1000-8000-00805f9b34fb", "System ID");
		names.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
		names.put("00002a25-0000-1000-8000-00805f9b34fb", "Serial Number String");
		names.put("00002a26-0000-1000-8000-00805f9b34fb", "Firmware Revision String");
		names.put("00002a27-0000-1000-8000-00805f9b34fb", "Hardware Revision String");
		names.put("00002a28-0000-1000-8000-00805f9b34fb", "Software Revision String");
		names.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
		names.put("00002a2b-0000-1000-8000-00805f9b34fb", "Current Time");
		names.put("00002a50-0000-1000-8000-00805f9b34fb", "PnP ID");
		names.put("00002a67-0000-1000-8000-00805f9b34fb", "Location and Speed");
		names.put("00002a68-0000-1000-8000-00805f9b34fb", "Navigation");
		names.put("00002a6a-0000-1000-8000-00805f9b34fb", "LN Feature");
		names.put("00002aa6-0000-1000-8000-00805f9b34fb", "Central Address Resolution");
	}

	/**
	 * @param uuid the full UUID, for example "0000180f-0000-1000-8000-00805f9b34fb"
	 * @return its name, or defaultName when the UUID is not a known characteristic
	 */
	public static String lookup(String uuid, String defaultName) {
		if (uuid == null) return defaultName;
		String name = names.get(uuid.toLowerCase(Locale.ROOT));
		return name == null ? defaultName : name;
	}
}
