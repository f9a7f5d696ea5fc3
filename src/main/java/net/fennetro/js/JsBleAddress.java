package net.fennetro.js;

import net.fennetro.ble.BleAddress;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * BLE representation of an address with name mac bracket.
 */
public interface JsBleAddress {

	/**
	 * Length of a six-byte mac written as hex digits without separators.
	 */
	int MAC_BYTES_STR_DENSE = 12;

	/**
	 * Parses an address written with a slash or with square brackets.
	 * Without either, the whole string is taken as mac.
	 * @param address Address string to parse.
	 * @return Parsed address.
	 */
	static BleAddress parse(String address) {
		// A slash wins over brackets. "AA:BB/Tag" gives mac "AA:BB" and name "Tag". "Tag[AA:BB]"
		// gives name "Tag" and mac "AA:BB". Without ']', the mac is the rest after '['.
		int iObj = address.indexOf('[');
		int iCol = address.indexOf("/");
		String name = "";
		String mac = address;
		if (iObj >= 0 || iCol >= 0) {
			if (iCol >= 0 ) {
				mac = address.substring(0, iCol);
				name = address.substring(iCol + 1);
			}
			else {
				name = address.substring(0, iObj);
				address = address.substring(iObj + 1);
				iObj = address.indexOf(']');
				if (iObj >= 0) {
					mac = address.substring(0, iObj);
				}
				else {
					mac = address;
				}
			}
		}
		return(new BleAddress(mac, name));
	}

	static String normalizeMac(String mac) {
		if (mac == null || mac.length() == 0) {
			return("");
		}
		// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". Only colons are removed, so other separators
		// count toward the 12 characters kept.
		mac = mac.trim().replace(":", "").toUpperCase();
		if (mac.length() > MAC_BYTES_STR_DENSE) {
			mac = mac.substring(0, MAC_BYTES_STR_DENSE);
		}
		return(mac);
	}
	
	@JSFunction
	String getMac();
	
	@JSFunction
	String getMacColon();
	
	@JSFunction
	String getName();
	
	@JSFunction
	boolean hasMac();
	
	@JSFunction
	boolean isValid(boolean stringsOnly);
	
	@JSFunction
	boolean isValid();
	
	@JSFunction
	boolean isSameMac(String mac);
	
	@JSFunction
	boolean isSame(JsBleAddress bleAddress);

	@JSFunction
	boolean hasName();
	
	@JSFunction
	String toStringBrackets();

	@JSFunction
	String toStringSlashed();
	
}
