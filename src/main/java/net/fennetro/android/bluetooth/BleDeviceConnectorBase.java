package net.fennetro.android.bluetooth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.ble.BleAddress;
import net.fennetro.ft300.Ft300BboxConfig;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleDeviceConnectorBase {

	private static final Logger log = LoggerFactory.getLogger("BleDeviceConnectorBase");
	private static WboxBleConnector wboxConnector;
	private static RoyalFixBtConnector rtkConnector;
	private static SerialDongleBleConnector serialDongleConnector;
	private static BleRecorder bleRecorder;
	private static MultiKeyBleConnector multiKeyBleConnector;

	/**
	 * Only wboxConnector is checked, so the first call creates all five connectors and later calls
	 * do nothing.
	 */
	public static void initializeConnectors() {
		if (wboxConnector != null)
			return;
		wboxConnector = new WboxBleConnector();
		serialDongleConnector = new SerialDongleBleConnector();
		rtkConnector = new RoyalFixBtConnector();
		bleRecorder = new BleRecorder();
		multiKeyBleConnector = new MultiKeyBleConnector();
	}
	
	public static WboxBleConnector getWboxBleConnector() {
		return wboxConnector;
	}
	
	public static BleRecorder getBleRecorder() {
		return bleRecorder;
	}

	private boolean isWhitelistedFromPois(BluetoothDeviceFennetro btDevice) {
		I_ServiceInterface isi = FennetroApplication.instance().service(false);
		if (isi != null) {
			Ft300BboxConfig bleConfig = isi.getBboxConfig(btDevice.getBleAddress());
			if (bleConfig != null) {
				// use configured BLE devices only for the same Fennetro account
				if (FennetroApplication.instance().getLoginName() != null && FennetroApplication.instance().getLoginName().equals(bleConfig.getLoginName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Calls isWhitelisted() and logs if device is accepted
	 * @param btDevice
	 * @return TRUE if device is accepted, FALSE otherwise
	 */
	public boolean isWhitelisted(BluetoothDeviceFennetro btDevice) {
		return isWhitelisted(btDevice, true);
	}
	
	public boolean isWhitelisted(BluetoothDeviceFennetro btDevice, boolean logAccepted) {
		return isWhitelisted(btDevice.getBleAddress(), btDevice.getName(), logAccepted);
	}
	
	/**
	 * Returns TRUE if the device is accepted and should be connected
	 * @param bleAddr
	 * @param devName
	 * @param logAccepted
	 * @return
	 */
	public boolean isWhitelisted(BleAddress bleAddr, String devName, boolean logAccepted)
	{
		for (String name : getBleWhitelistNormalized()) {
			// An entry matches on exact name, on equal address, or as a regular expression against
			// the whole device name.
			if ((devName != null && devName.equals(name)) || bleAddr.equals(new BleAddress(name)) || (devName != null && devName.matches(name))) {
				if (logAccepted)
					log.info("Accepting BLE device " + bleAddr.toString() + " - is in accountAttribute/bleWhite or device config pois: [" + StringUtils.join(getBleWhitelistNormalized(), ';') + "]");
				return true;
			}
		}
		
		// log each rejected MAC address only once
		if (!macRejectedSet.contains(bleAddr.getMac())) {
			macRejectedSet.add(bleAddr.getMac());
			log.warn("Rejected BLE device " + bleAddr.toString() + ", is not in accountAttribute/bleWhite or device config pois: [" + StringUtils.join(getBleWhitelistNormalized(), ';') + "]");
		}
		
		return false;
	}
	
	/**
	 * Starts with a value unequal to any setting, so the first call always logs the list.
	 */
	private static String oldBleWhiteList = "notpossible";
	
	public static List<String> getBleWhitelistNormalized() {
		String bleWhite = KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.APP, "bleWhite", "");
		if (!bleWhite.equals(oldBleWhiteList)) {
			log.info("Using BLE white list mac addresses accountAttribute/bleWhite=" + bleWhite);
			oldBleWhiteList = bleWhite;
		}

		List<String> bleWhiteList = new ArrayList< >();

		// BLE whitelist based on bbox configs
		FennetroApplication app = FennetroApplication.instance();
		I_ServiceInterface isi = app.service(false);
		if (isi != null) {
			// MACs from bbox configs are added as stored, without normalizeDeviceName.
			for (Ft300BboxConfig bboxConfig : isi.getBboxConfigs().getConfigs()) {
				bleWhiteList.add(bboxConfig.getMac());
			}
		}
		
		// add devices from accountAttribute/bleWhite
		String[] chunks = bleWhite.split(";");
		for (int i = 0; i < chunks.length; i++) {
			bleWhiteList.add(normalizeDeviceName(chunks[i]));
		}
		
		return bleWhiteList;
	}
	
	private Set<String> macRejectedSet = new HashSet<>();

	/**
	 * Input made only of hex digits and ':' is regrouped into colon-separated pairs with case
	 * kept, e.g. "aabbccddeeff" gives "aa:bb:cc:dd:ee:ff". A name such as "Cafe" qualifies too and
	 * gives "Ca:fe". Any other character, or an odd number of hex digits such as "abc", leaves the
	 * input unchanged.
	 */
	private static String normalizeDeviceName(String devName) {
		String devMac = devName;
		// MAC address or mac-like (hex 0-9, A-F, a-f and ':'): rewrite as colon-separated byte pairs
		boolean looksLikeMac = true;
		for (int ch = 0; ch < devName.length(); ch++)
		{
			char c = devName.charAt(ch);
			if (c == ':' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) { /* ok */ } else
			{ looksLikeMac = false; break; }
		}
		if (looksLikeMac && devName.replace(":", "").length() % 2 == 0) {
			StringBuilder builder = new StringBuilder();
			for(int b = 0; b < devName.length(); b++){
				if(devName.charAt(b) == ':') continue;
				if (builder.length() > 0)
					builder.append(':');
				builder.append(devName.charAt(b));
				// Consumes the second digit of the pair.
				builder.append(devName.charAt(++b));
			}
			devMac = builder.toString();
		}
		return devMac;
	}
}
