package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * Wrapper for JavaScript to access the Bluetooth Low Energy data which was sent by a Fennetro.
 */
public class JsBleData {
	/**
	 * May be null; every accessor checks it first and falls back to a neutral result (empty keys,
	 * false, the default, null or a placeholder) instead of throwing.
	 */
	private BleFennetroInfo bleFennetroInfo;


	public JsBleData(BleFennetroInfo bleFennetroInfo) {
		this.bleFennetroInfo = bleFennetroInfo;
	}

	/**
	 * Builds the info from the map held by the GPS data, so stored GPS data can be read through
	 * the same accessors as live Bluetooth data.
	 */
	public JsBleData(GpsData gpsData) {
		bleFennetroInfo = new BleFennetroInfo(gpsData.getMapFennetro());
	}


	/**
	 * Returns all available attribute keys.
	 *
	 * @return all available attribute keys.
	 */
	@JavascriptInterface
	@JSFunction
	public String[] getKeys() {
		if (bleFennetroInfo == null) {
			return new String[0];
		}
		return bleFennetroInfo.getKeys();
	}


	/**
	 * Returns true if there is an attribute with the given key available.
	 *
	 * @param key  attribute key
	 * @return true if there is an attribute with the given key available.
	 */
	@JavascriptInterface
	@JSFunction
	public boolean containsKey(String key) {
		if (bleFennetroInfo == null) {
			return false;
		}
		return bleFennetroInfo.containsKey(key);
	}


	/**
	 * Returns the value for the given key in the data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param defaultValue  returned value if there is no attribute available with the given key.
	 * @return the value for the given key in the data that is managed locally.
	 * @see #containsKey(String)
	 */
	@JavascriptInterface
	@JSFunction
	public String getString(String key, String defaultValue) {
		if (bleFennetroInfo == null) {
			return defaultValue;
		}
		return bleFennetroInfo.getValue(key, defaultValue);
	}

	/**
	 * Returns the value for the given key in the data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param defaultValue  returned value if there is no attribute available with the given key.
	 * @return the value for the given key in the data that is managed locally.
	 * @see #containsKey(String)
	 */
	@JavascriptInterface
	@JSFunction
	public boolean getBoolean(String key, boolean defaultValue) {
		// The default goes in as text, so a missing key or missing info yields a string that
		// converts back to defaultValue, e.g. false becomes "false".
		return FennetroConstants.toBooleanRelaxed(getString(key, "" + defaultValue), defaultValue);
	}

	/**
	 * Returns the value for the given key in the data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param defaultValue  returned value if there is no attribute available with the given key.
	 * @param decimalPlaces  number of decimal digits
	 * @return the value for the given key in the data that is managed locally.
	 * @see #containsKey(String)
	 */
	@JavascriptInterface
	@JSFunction
	public double getNumber(String key, double defaultValue, int decimalPlaces) {
		// Same round trip as getBoolean: a default of 2.5 becomes "2.5" when the key is missing
		// and converts back to 2.5, passed on together with decimalPlaces.
		return FennetroConstants.toDouble(getString(key, "" + defaultValue), defaultValue, decimalPlaces);
	}

	/**
	 * Returns the value for the given key in the data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param defaultValue  returned value if there is no attribute available with the given key.
	 * @return the value for the given key in the data that is managed locally.
	 * @see #containsKey(String)
	 */
	@JavascriptInterface
	@JSFunction
	public double getNumber(String key, double defaultValue) {
		return FennetroConstants.toDouble(getString(key, "" + defaultValue), defaultValue);
	}


	/**
	 * Returns true if the Bluetooth data contains additional GNSS information.
	 *
	 * @return true if the Bluetooth data contains additional GNSS information.
	 * @see JsGnssInfo
	 */
	@JavascriptInterface
	@JSFunction
	public boolean hasGnssInfo() {
		if (bleFennetroInfo == null) {
			return false;
		}
		return bleFennetroInfo.getGnssInfo() !=null;
	}


	/**
	 * Returns the additional GNSS information from the given Bluetooth data.
	 *
	 * @return  the additional GNSS information from the given Bluetooth data.
	 * @see JsGnssInfo
	 */
	@JavascriptInterface
	@JSFunction
	public JsGnssInfo getGnssInfo() {
		if (bleFennetroInfo == null) {
			return null;
		}
		GnssInfo gnssInfo = bleFennetroInfo.getGnssInfo();
		if (gnssInfo == null) {
			return null;
		}

		// The role is looked up under GnssDeviceRole.loc; hasGnssInfo() tells beforehand whether
		// this method returns null.
		return new JsGnssInfo(gnssInfo.getGnssDeviceRole(GnssDeviceRole.loc), gnssInfo);
	}


	/**
	 * Returns a Comma Separated Value stream with the Bluetooth data.
	 *
	 * @return Comma Separated Value stream with the Bluetooth data.
	 */
	@JavascriptInterface
	@JSFunction
	public String toCsv() {
		if (bleFennetroInfo != null) {
			return bleFennetroInfo.toCsv();
		}
		else {
			// Placeholder text, so toCsv() never returns null.
			return "BleData?";
		}
	}

}
