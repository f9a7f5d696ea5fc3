package net.fennetro.android.js;

import android.webkit.JavascriptInterface;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionBase;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.js.JsBleAddress;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for JavaScript to access a device that is connected via a Bluetooth 2 or Bluetooth Low
 * Energy connection.
 */
public class JsBluetoothDevice {
    /**
     * Protected so that SerialCallbackHolder can reach the data exchanger to unregister itself.
     * Most methods dereference it without a null check, so a wrapper expects a non-null
     * connection.
     */
    protected BluetoothConnectionBase bluetoothConnection;

	private static Logger log = LoggerFactory.getLogger("JsBluetoothDevice");

	/**
	 * Defines the internal bluetooth device type constant for a generic bluetooth device.
	 */
	public static final String GENERIC_BLUETOOTH_DEVICE = "generic";

	/**
	 * Defines the internal bluetooth device type constant for a Fennetro WBOX device
	 */
	public static final String WBOX_BLUETOOTH_DEVICE = "wbox";

	/**
	 * Defines the internal bluetooth device type constant for a Fennetro Royalbase device
	 */
	public static final String ROYALBASE_BLUETOOTH_DEVICE = "royalbase";

	/**
	 * Defines the internal bluetooth device type constant for a Fennetro FT100 device
	 */
	public static final String FT100_BLUETOOTH_DEVICE = "ft100";

	/**
	 * Defines the internal bluetooth device type constant for a Fennetro RTK Sensor device
	 */
	public static final String RTK_BLUETOOTH_DEVICE = "rtk";

	/**
	 * Defines the internal bluetooth device type constant for a Fennetro LORA WAN g/w  device
	 */
	public static final String LORAWANGW_BLUETOOTH_DEVICE = "lorawangw";

	/**
	 * Defines the internal bluetooth device type constant for a Fennetro RS-232 E/H device
	 */
	public static final String RS232EH_BLUETOOTH_DEVICE = "rs232eh";



	public JsBluetoothDevice(BluetoothConnectionBase bluetoothConnection) {
		this.bluetoothConnection = bluetoothConnection;
	}


	public BluetoothConnectionBase getBluetoothConnection() {
		return bluetoothConnection;
	}



	/**
	 * Returns the id of the device.
	 *
	 * Note: currently only the name is returned.
	 * Use {@link #getAddress()} to get reliable ids.
	 *
	 * @return the id of the device.
	 */
	@JavascriptInterface
	@JSFunction
	public String getId() {
		return getName();
	}


	/**
	 * Returns the device type.
	 *
	 * @return the type as String
	 */
	@JavascriptInterface
	@JSFunction
	public String getType() {
		// This class always reports GENERIC_BLUETOOTH_DEVICE; none of the other type constants is
		// returned here.
		return GENERIC_BLUETOOTH_DEVICE;
	}


	/**
	 * Returns the name and address of the Bluetooth device.
	 *
	 * @return the name and address of the Bluetooth device.
	 */
	@JavascriptInterface
	@JSFunction
	public String getNameAndAddress() {
		return bluetoothConnection.getBtDevice().getNameAndAddress();
	}

	/**
	 * Returns the user visible name of the Bluetooth device.
	 * @return the name of the Bluetooth device.
	 */
	@JavascriptInterface
	@JSFunction
	public String getName() {
		return bluetoothConnection.getBtDevice().getName();
	}


	/**
	 * Returns the address of the Bluetooth device as String.
	 *
	 * @return the address of the Bluetooth device.
	 */
	@JavascriptInterface
	@JSFunction
	public String getAddress() {
		if (bluetoothConnection != null) {
			return bluetoothConnection.getBtDevice().getAddress();
		}
		else if (bluetoothConnection.getBleFennetroInfo() != null) {
			return bluetoothConnection.getBleFennetroInfo().getAddress();
		}
		else {
			return "";
		}
	}

	@JavascriptInterface
	@JSFunction
	public String getMac() {
		BleAddress bleAddress = null;
		if (bluetoothConnection != null) {
			bleAddress = bluetoothConnection.getBtDevice().getBleAddress();
		}
		else if (bluetoothConnection.getBleFennetroInfo() != null) {
			bleAddress = bluetoothConnection.getBleFennetroInfo().getBleAddress();
		}
		// An unknown address gives an empty string rather than null.
		if (bleAddress != null) {
			return bleAddress.getMac();
		}
		else {
			return "";
		}
	}

	@JavascriptInterface
	@JSFunction
	public JsBleAddress getBleAddress() {
		if (bluetoothConnection != null) {
			return bluetoothConnection.getBtDevice().getBleAddress();
		}
		else if (bluetoothConnection.getBleFennetroInfo() != null) {
			return bluetoothConnection.getBleFennetroInfo().getBleAddress();
		}
		else {
			return null;
		}
	}


	/**
	 * Returns true if the Bluetooth device is a Bluetooth Low Energy (BLE/GATT) device.
	 *
	 * @return true if the Bluetooth device is a BLE device, otherwise false.
	 */
	@JavascriptInterface
	@JSFunction
	public boolean isBle() {
		// Without BleFennetroInfo, isBle() answers true and isBt2() false, so a device with no info
		// counts as BLE.
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			return true;  // no info available, assume BLE
		}
		return bleMacOld.isBle();
	}


	/**
	 * Returns true if the Bluetooth device is a Bluetooth Classic / Bluetooth 2 (BT/RFCOMM) device,
	 * a.k.a. a SPP device.
	 *
	 * @return true if the Bluetooth device is a Bluetooth 2 device, otherwise false.
	 */
	@JavascriptInterface
	@JSFunction
	public boolean isBt2() {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			return false;  // no info available, assume not BT2
		}
		return bleMacOld.isBt2();
	}


	/**
	 * Sends an ASCII message to the device that is connected via Bluetooth 2 or Bluetooth Low
	 * Energy.
	 *
	 * The String is encoded as byte array with the platform's default charset.
	 *
	 * @param txt  ASCII message
	 * @return the number of the written bytes.
	 */
	@JavascriptInterface
	@JSFunction
	public int sendMessage(String txt) {
		// getBytes() uses the default charset, so a character outside ASCII can take several
		// bytes; the returned count is in bytes, not characters.
		return sendMessage(txt.getBytes());
	}


	/**
	 * Sends a byte buffer to the device that is connected via Bluetooth 2 or Bluetooth Low
	 * Energy.
	 *
	 * @param buffer  byte buffer to be sent via Bluetooth
	 * @return the number of the written bytes, or -1 on error.
	 */
	@JavascriptInterface
	@JSFunction
	public int sendMessage(byte[] buffer) {
		// Null or empty input and a missing connection return 0, the same as a write that sent
		// nothing; only a thrown error yields -1.
		if (buffer == null  ||  buffer.length == 0) {
			return 0;
		}
		if (bluetoothConnection == null) {
			return 0;
		}

		int bytesSent = 0;
		try {
			byte[] sendBytes = buffer;
			bytesSent = bluetoothConnection.write(ProtocolType.UNKNOWN, sendBytes);
			// A write that sent nothing is only logged; its count is still returned.
			if (bytesSent < 1) {
				log.warn("No data sent");
			}
		}
		catch (Throwable e) {
			// Any Throwable is shown to the user and turned into -1 instead of reaching the
			// script.
			FennetroApplication.instance().showToastAndLog(e.toString());
			return -1;
		}

		return bytesSent;
	}


	/**
	 * Sends key-value data as message "$FENNETRO,key=value" to the connected device.
	 *
	 * For the key "periodicint" the value is given in seconds and sent in milliseconds.
	 *
	 * @param key  attribute key
	 * @param value  attribute value
	 * @return response from the device, null for an empty key or "Error: ..." on failure.
	 */
	@JavascriptInterface
	@JSFunction
	public String send(String key, String value) {
		// An empty key returns null before anything else, even with no connection. A null value is
		// sent as empty text, giving "$FENNETRO,key=".
		if (key == null  ||  key.length() == 0) {
			return null;
		}
		if (value == null) {
			value = "";
		}

		if (key.equals("periodicint")) {
			// Seconds become milliseconds, e.g. "30" is sent as "30000".
			value = "" + FennetroConstants.toInteger(value, 10) * 1000;
		}
		String msg = "$FENNETRO," + key + "=" + value;

		// A missing data exchanger is reported as an "Error: " string, not thrown; callers detect
		// every failure of send() by that prefix.
		if (bluetoothConnection.getDataExchanger() == null) {
			return "Error: No connection";
		}

		try {
			StringBuilder response = new StringBuilder();
			// The device response is appended to this builder and returned only if at least one
			// byte went out.
			int bytesSent = performSendFennetro(msg, response);
			if (bytesSent < 1) {
				log.warn("No data sent");
				return "Error: No data sent";
			}
			return response.toString();
		}
		catch (Throwable e) {
			FennetroApplication.instance().showToastAndLog(e.toString());
			return "Error: " + e.toString();
		}
	}

	/**
	 * Protected hook, so a subclass can change how the message is sent and how the response is
	 * filled.
	 */
	protected int performSendFennetro(String msg, StringBuilder response) {
		return bluetoothConnection.getDataExchanger().sendFennetroMessage(msg, response);
	}



	/**
	 * Returns the available keys for the data that is managed locally.
	 *
	 * @return the available keys for the data that is managed locally.
	 */
	@JavascriptInterface
	@Deprecated
	@JSFunction
	public String[] getKeys() {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			return new String[0];
		}
		return bleMacOld.getKeys();
	}


	/**
	 * Returns counter which provides information whether new data has been received after the
	 * previous call or not.
	 *
	 * @return the receive counter, or -1 if no data is available.
	 */
	@JavascriptInterface
	@Deprecated
	@JSFunction
	public int getRcvCount() {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			return -1;
		}
		return bleMacOld.getRcvCount();
	}


	/**
	 * Sets the value for the given key in the data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param value  attribute value to be set in local data
	 * @return the result of setting the value in the data that is managed locally.
	 */
	@JavascriptInterface
	@Deprecated
	@JSFunction
	public String setValue(String key, String value) {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			// Logs the device name and address with the rejected pair, then returns null.
			log.warn(getNameAndAddress() + " Can't set key=" + key + " and value=" + value +
						", no BleFennetroInfo available");
			return null;
		}
		return bleMacOld.setValue(key, value);
	}


	/**
	 * Returns the value for the given key in Bluetooth data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param defaultValue  returned value if there is no attribute available with the given key.
	 * @return the value for the given key in Bluetooth data that is managed locally.
	 */
	@JavascriptInterface
	@Deprecated
	@JSFunction
	public String getString(String key, String defaultValue) {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			return defaultValue;
		}
		return bleMacOld.getValue(key, defaultValue);
	}

	/**
	 * Returns the value for the given key in the data that is managed locally.
	 *
	 * @param key  search key for attribute
	 * @param defaultValue  returned value if there is no attribute available with the given key.
	 * @return the value for the given key in the data that is managed locally.
	 */
	@JavascriptInterface
	@Deprecated
	@JSFunction
	public boolean getBoolean(String key, boolean defaultValue) {
		return FennetroConstants.toBooleanRelaxed(getString(key, "" + defaultValue), defaultValue);
	}

	/**
	 * Returns the value stored under the empty key in the data that is managed locally.
	 *
	 * @param defaultValue  returned value if there is no such attribute available.
	 * @return the value stored under the empty key in the data that is managed locally.
	 */
	@JavascriptInterface
	@Deprecated
	@JSFunction
	public double getNumber(double defaultValue) {
		return FennetroConstants.toDouble(getString("", "" + defaultValue), defaultValue);
	}


	/**
	 * Returns a Comma Separated Value stream with the Bluetooth data.
	 *
	 * If no Bluetooth data is available, only the device name is returned as 'name' tag.
	 *
	 * @return Comma Separated Value stream with the Bluetooth data.
	 */
	@JavascriptInterface
	@JSFunction
	public String toCsv() {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld != null) {
			return bleMacOld.toCsv();
		}
		else {
			// With no Bluetooth data the output keeps the key=value shape, holding only the name.
			return "name=" + getName();
		}
	}


	/**
	 * Returns the Bluetooth data in JSON format.
	 *
	 * @return the Bluetooth data as JSON String, or null if no data is available
	 */
	@JavascriptInterface
	@JSFunction
	public String toJson() {
		BleFennetroInfo bleMacOld = bluetoothConnection.getBleFennetroInfo();
		if (bleMacOld == null) {
			return null;
		}
		return bleMacOld.toJson(2);
	}


	/**
	 * Returns the wrapped app data.
	 *
	 * @return the wrapped app data.
	 */
	@JavascriptInterface
	@JSFunction
	public JsAppBean getAppBean() {
		return JsAppBean.instance();
	}




	/**
	 * Registers an asynchronous callback function when the data is received via Bluetooth 2
	 * or Bluetooth Low Energy.
	 *
	 * @param cb  callback function
	 * @return a registered listener.
	 */
	@JavascriptInterface
	@JSFunction
	public SerialCallbackHolder registerSerialListener(NativeObject options, Function cb, Scriptable jsThisP, Object cbObject) {
		// A null callback registers nothing and returns null.
		if (cb == null) {
			return null;
		}
		MapFennetro mapFennetro = MapFennetro.fromMap(options);
		SerialCallbackHolder scHolder = new SerialCallbackHolder(this, cb, jsThisP, cbObject, mapFennetro);
		// The returned holder is what unregisterSerialListener() needs to remove this listener
		// again.
		this.bluetoothConnection.getDataExchanger().addListenerWeakRef(scHolder);
		final boolean fireExisting = mapFennetro.get("fireExisting", false);
        if (fireExisting) {
			// Note: not implemented
        	for (JsBluetoothDevice device : getAppBean().getBluetoothDevices()) {
			}
        }
		return scHolder;
	}


	/**
	 * Unregisters an asynchronous callback function when the data is received via Bluetooth 2
	 * or Bluetooth Low Energy.
	 *
	 * @param scHolder  callback function
	 */
	@JavascriptInterface
	@JSFunction
	public void unregisterSerialListener(SerialCallbackHolder scHolder) {
		this.bluetoothConnection.getDataExchanger().removeListener(scHolder);
	}



	/**
	 * Forwards received serial data to a JavaScript callback as an event, optionally only for
	 * devices whose name starts with a given prefix. The connection callbacks below do nothing.
	 */
	public static class SerialCallbackHolder implements I_SerialDataListener {


		public JsBluetoothDevice bluetoothDevice;
		public Function callback;
        public Scriptable jsThisP;
        public Object cbObject;
        public MapFennetro mapFennetro;
        public String deviceNameStartsWith;


        public SerialCallbackHolder(JsBluetoothDevice bluetoothDevice, Function cb, Scriptable jsThisP, Object cbObject, MapFennetro mapFennetro) {
			this.bluetoothDevice = bluetoothDevice;
			this.callback = cb;
            this.jsThisP = jsThisP;
            this.cbObject = cbObject;
			if (mapFennetro == null) {
				mapFennetro = new MapFennetro();
			}
			this.mapFennetro = mapFennetro;

			// The prefix comes from the option "deviceNameStartsWith" and is trimmed, e.g. " WB "
			// filters on "WB"; empty or blank text turns the filter off.
			deviceNameStartsWith = mapFennetro.get("deviceNameStartsWith", "").trim();
			int deviceNameStartsWithLen = deviceNameStartsWith.length();
			if (deviceNameStartsWithLen > 0) {
				log.info("Filter BLE data stream for devices starting with " + deviceNameStartsWith);
			}
		}


		public boolean hasDeviceNameStartsWithFilter() {
			return deviceNameStartsWith != null  &&  deviceNameStartsWith.length() > 0;
		}

        public void unregister() {
			bluetoothDevice.bluetoothConnection.getDataExchanger().removeListener(this);
        }


        @Override
        public ProtocolType onData(byte[] buffer, int len, I_SerialAddress btAddress) {
            try {
				// The filter applies only when the source address is known; data with a null
				// address always reaches the callback.
				if (hasDeviceNameStartsWithFilter()  &&  btAddress != null) {
					String deviceName = btAddress.getRemoteBtName();
					// startsWith is case-sensitive.
					if ( ! deviceName.startsWith(deviceNameStartsWith)) {
						return null;
					}
				}

                // Without an explicit this-object, the callback function itself serves as 'this'.
                Scriptable thisP = (jsThisP == null ? callback : jsThisP);  // 'this' in callback
				JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), java.util.Arrays.copyOf(buffer, len), null, JsEventModifier.createSerial());
				// Scripts reach the sending device through the event attribute "bluetoothDevice".
				eventBean.addAttribute("bluetoothDevice", bluetoothDevice);

				Object[] args = new Object[] { eventBean, cbObject };
                // Data arrives on the connection's thread; the script runs on the main thread, where its Rhino Context is entered.
                JavascriptInterpreterAndroid.callbackJs(this.callback, thisP, args);

				return null;
            }
			catch (EcmaError e) {
				log.warn(e.getMessage());
				new JsUiBean().showToast(e.getErrorMessage());
			}
            catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(bluetoothDevice, "registerSerialListener", e);
            }
            // Returns null in every case: after the callback, for filtered-out data and after an
            // error.
            return null;
        }

		@Override
		public void onConnect() {

		}

		@Override
		public void onConnectFailed() {

		}

		@Override
		public void onDisconnect() {

		}

		@Override
		public void onConnectLowLevel() {

		}

    }

}
