/*
 * Tracks a BLE sensor box and turns what it reports into tracking data, from one of two sources: a
 * 6-byte payload in its advertisement, or a short GATT session. onReappear and connect pick the
 * source through shouldPerformRealConnect. Either path builds a WboxMessage, passes it to
 * broadcastBleFennetroInfo for the JavaScript side and to publishMessage, which writes per-sensor
 * values into TrackingManager and notifies listeners. onTimedOut undoes that work by removing the
 * recorded tracking keys, publishing the availability sensor's "off" state and resetting the
 * first-message and duplicate-suppression state. Queued commands force a GATT session and are sent
 * once it connects.
 */
package net.fennetro.android.bluetooth;

import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.js.JsBluetoothDevice;
import net.fennetro.android.js.JsWboxBluetoothDevice;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.android.util.Helper;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.ble.WboxMessage;
import net.fennetro.ft300.Ft300BboxConfig;
import net.fennetro.ft300.Ft300BboxSensorConfig;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.PathId;
import net.fennetro.util.collection.WeakArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothConnectionWbox extends BluetoothConnectionBase {

	private static Logger log = LoggerFactory.getLogger("BluetoothConnectionWbox");
			
	/**
	 * Every key written to TrackingManager is recorded here, so that onTimedOut can remove them
	 * all before it publishes the timeout state.
	 */
	private Set<PathId> myTrackingKeys = new HashSet<PathId>();
	/**
	 * Program number reported by the device in its last GATT message; while it is null and the
	 * config has none, shouldPerformRealConnect keeps asking for a GATT session.
	 */
	private String pgmNumFromDevice = null;
	/**
	 * Filled by postFennetroMessage and emptied by sendCommands; a non-empty queue makes
	 * shouldPerformRealConnect return true.
	 */
	private List<String> commandQueue = new ArrayList<String>();
	
	/**
	 * Last published message; a new one with the same sensor states is skipped, and onTimedOut
	 * clears it so the next message always publishes.
	 */
	private WboxMessage prevMessage;
	private BluetoothDeviceFennetro.ScanResultFennetro currentScanResult;
	Ft300BboxConfig config;
	private WboxBleConnector wboxBleConnector;
	private WeakArrayList<I_WboxMessageListener> listeners = new WeakArrayList<I_WboxMessageListener>();

	/**
	 * Set by performRealConnectSequence; cleared by onDisconnect, onConnectFailed or the GATT data
	 * handler.
	 */
	private boolean isInConnectSequence = false;
	/**
	 * Passed as isInit for the availability sensor, so its on/off toast appears only on the first
	 * message after creation or after a timeout.
	 */
	private boolean isFirstMessage = true;
	/**
	 * Guards super.onConnect so the base "online" handling runs only on the first GATT connect,
	 * not on every later session.
	 */
	private boolean isFirstConnect = true;
	
	public BluetoothConnectionWbox(BluetoothDeviceFennetro device, BluetoothDeviceFennetro.ScanResultFennetro currentScanResult, WboxBleConnector wboxBleConnector, Ft300BboxConfig config) throws IOException {
		super(device);
		this.currentScanResult = currentScanResult;
		this.config = config;
		this.wboxBleConnector = wboxBleConnector;
	}
	
	@Override
	public void connect() {
		try {
			// Any failure here or in onReappear is only printed, so connect never throws.
			FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyDeviceConnecting(this);
			onReappear(btDevice, currentScanResult);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The address from the latest scan result wins over the one stored on the device.
	 */
	public BleAddress getBleAddress() {
		if (currentScanResult != null) {
			return currentScanResult.mac;
		}
		return btDevice.getBleAddress();
	}

	public void onReappear(BluetoothDeviceFennetro realDevice, BluetoothDeviceFennetro.ScanResultFennetro currentScanResult) {
		this.currentScanResult = currentScanResult; // modified, update
		try {
			reinit(realDevice);
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Wbox reinit failed", t);
		}
		// Either a GATT session follows, whose data arrives later in sensorDataListener, or the
		// advertise payload is published at once.
		if (shouldPerformRealConnect()) {
			performRealConnectSequence();
		} else {
			handleMessageFromAdvertise(realDevice, currentScanResult);
		}
	}
	
	public void onTimedOut() {
		// currentScanResult must be non-null here, because its mac is read for the log line.
		log.warn("timed out: " + System.identityHashCode(this) + " -- " +  currentScanResult.mac + ", listeners: "+listeners.size());
		Ft300BboxSensorConfig bboxAvail = null;
		if (config != null) {
			bboxAvail = config.getBboxAvail();
		}
		final FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
		if (fennetroActivity != null && bboxAvail != null && bboxAvail.getLabelOff() != null) {
			final Ft300BboxSensorConfig sensorConfig = bboxAvail;
			fennetroActivity.runOnUiThread(() -> Toast.makeText(fennetroActivity, sensorConfig.getLabelOff(), Toast.LENGTH_LONG).show());
		}
		// Without an availability sensor config no tracking keys are touched; only the flag reset
		// and base disconnect below run.
		if (bboxAvail != null) {
			TrackingManager trackingManager = FennetroApplication.instance().service(true).getTrackingManager();
			for (PathId pk : myTrackingKeys) {
				trackingManager.removeAdditionalTrackingInfo(pk);
			}
			myTrackingKeys.clear();
			// publish any timeout status.
			Map<PathId, GpsDataAttribValue> updates = handleSensorState(false, bboxAvail, true);
			// Unlike publishMessage, which passes -1, these timeout values are stored with the
			// configured timeout in seconds.
			int timeoutSec = config.getTimeoutSec();
			log.info("Setting keys: " + updates);
			boolean anySucceeded = false;
			for (Map.Entry<PathId, GpsDataAttribValue> entry : updates.entrySet()) {
				anySucceeded = trackingManager.putAdditionalTrackingInfo(entry.getKey(), entry.getValue(), timeoutSec, TrackingManager.SendBehaviour.SEND_WHEN_CONVENIENT)
						|| anySucceeded;
			}
			log.info("Setting tracking keys: " + updates);
			myTrackingKeys.addAll(updates.keySet());
			if (trackingManager.isStarted()) {
				trackingManager.publishLocation(Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation()));
			}
			prevMessage = null;
		}
		isFirstMessage = true;
		// Calls the base disconnect directly, because this class's own onDisconnect override only
		// clears isInConnectSequence.
		super.onDisconnect();
	}

	public Ft300BboxConfig getBboxConfig() {
		return config;
	}

	/**
	 * Created on first use and reused, so every JavaScript call sees the same wrapper.
	 */
	private JsWboxBluetoothDevice jsDevice = null; // cached instance
	@Override
	public JsBluetoothDevice toJavascript() {
		if (jsDevice == null) {
			jsDevice = new JsWboxBluetoothDevice(this);
		}
		return jsDevice;
	}
	
	// manufacturer data is expected to hold a single entry with a 6 byte payload
	private byte[] getDataFromScanResult(BluetoothDeviceFennetro.ScanResultFennetro result) {
		if (result != null && result.manufacturerData != null) {
			try {
				// Only the first entry is read; any exception while reading it is swallowed and
				// yields null.
				int key = result.manufacturerData.keyAt(0);
				byte[] data = result.manufacturerData.get(key);
				// Any other length returns null, which makes shouldPerformRealConnect pick a GATT
				// session.
				if (data != null && data.length == 6) {
					return data;
				}
			} catch (Throwable t) {
			}
		}
		return null;
	}

	/**
	 * Checks run in order: relay devices never connect, a missing program number or queued
	 * commands force a connect, and otherwise a valid payload avoids one. Example: a non-relay
	 * device, config with a program number, empty queue and 6-byte payload returns false.
	 */
	private boolean shouldPerformRealConnect() {
		BluetoothDeviceFennetro useDevice = getBtDevice();
		if (useDevice != null && useDevice.getDeviceType() != BluetoothDeviceType.RELAY) {
			if (pgmNumFromDevice == null && (config == null || !config.hasPgmnum())) {
				log.info("Perform real connect - need PGM");
				return true;
			}
			
			FennetroApplication.instance().service(true).getBluetoothDeviceManager().getFirmwareUpdateManager();
			if (commandQueue.size() > 0) {
				log.info("Perform real connect - need to send commands");
				return true;
			}
			if (getDataFromScanResult(useDevice.getScanResult()) != null) {
				log.debug("Don't perform real connect - not needed");
				return false;
			} else {
				log.debug("Perform real connect - no data in advertise");
				return true;
			}
		} else {
			log.debug("Don't perform real connect - relayed advertise");
		}
		return false;
	}
	
	/**
	 * The message's own map is used, but address and name are overwritten from the current scan
	 * result.
	 */
	private void broadcastBleFennetroInfo(WboxMessage message) {
		Map<String, String> values = message.toMap();
		bleFennetroInfo = new BleFennetroInfo(new MapFennetro(values));
		bleFennetroInfo.setAddress(currentScanResult.mac.getMac());
		bleFennetroInfo.setValue("name", currentScanResult.mac.getName());
		fireJsEventOnBluetooth(bleFennetroInfo);
	}
		
	/**
	 * Builds the updates for one sensor without writing them; a null config yields an empty map.
	 * Example: isOpen true, on {a:1}, off {b:0} gives a="1" and b=null, plus the POI key set to
	 * true if one is configured.
	 */
	private Map<PathId, GpsDataAttribValue> handleSensorState(boolean isOpen,
			final Ft300BboxSensorConfig sensorConfig, boolean isInit) {
		Map<PathId, GpsDataAttribValue> updates = new HashMap<PathId, GpsDataAttribValue>();
		if (null == sensorConfig) {
			return updates;
		}
		if (sensorConfig.isInverted())
			isOpen = !isOpen;

		// store sensor state as POI -- may have no key if has tracking attributes only
		String poiName = sensorConfig.getKeyGpsData();
		if (poiName != null && poiName.length() > 0) {
			updates.put(PathId.PARSE_DEFAULT_POI(poiName), new GpsDataTrivialValue(isOpen));
		}
		if (isInit) { // show only on first message or on timeout
			//show reporting sensor state in toast message	
			final FennetroActivity act = FennetroApplication.instance().getFennetroActivity();
			String txt = null;
			if (isOpen) {
				txt = sensorConfig.getLabelOn();
			} else {
				txt = sensorConfig.getLabelOff();
			}
	
			if (txt != null && act != null) {
				final String finalTxt = txt;
				act.runOnUiThread(() -> Toast.makeText(act, finalTxt, Toast.LENGTH_LONG).show());
			}
		}
		
		// add tracking attributes matching state.
			Map<String, Object> trackingAttributesOn = sensorConfig.getTrackingAttributesOn();
			Map<String, Object> trackingAttributesOff = sensorConfig.getTrackingAttributesOff();
			
			// first clear the attributes of the opposite state
			if(trackingAttributesOn != null){
				for (Map.Entry<String, Object> entry : trackingAttributesOn.entrySet()) {
					if (!isOpen)
						updates.put(PathId.PARSE_DEFAULT_POI(entry.getKey()), null);
				}
			}
			if(trackingAttributesOff != null){
				for (Map.Entry<String, Object> entry : trackingAttributesOff.entrySet()) {
					if (isOpen)
						updates.put(PathId.PARSE_DEFAULT_POI(entry.getKey()), null);
				}
			}
			if(trackingAttributesOn != null){
				for (Map.Entry<String, Object> entry : trackingAttributesOn.entrySet()) {
					if (isOpen)
						updates.put(PathId.PARSE_DEFAULT_POI(entry.getKey()), new GpsDataTrivialValue(entry.getValue().toString()));
				}
			}
			if(trackingAttributesOff != null){
				for (Map.Entry<String, Object> entry : trackingAttributesOff.entrySet()) {
					if (!isOpen)
						updates.put(PathId.PARSE_DEFAULT_POI(entry.getKey()), new GpsDataTrivialValue(entry.getValue().toString()));
				}
			}

		return updates;
	}

	/**
	 * Returns true only when the message is skipped as a duplicate; a full publish, a null message
	 * and a failure all return false.
	 */
	private boolean publishMessage(WboxMessage message) {
		if (message == null) {
			return false;
		}

		try {
			if (null != prevMessage && prevMessage.hasSameSensorStates(message)) {
				return true;
			}

			TrackingManager trackingManager = FennetroApplication.instance().service(true).getTrackingManager();
			BleAddress addr = currentScanResult.mac;

			// The TreeMap writes the updates in key order; null values from handleSensorState are
			// kept as entries.
			Map<PathId, GpsDataAttribValue> updates = new TreeMap<>();

			// The whole message is stored as its own value under "_" plus the device MAC.
			updates.put(PathId.STD("_" + addr.getMac()), message);
			if (config != null) { // update all registered sensors
				if(config.getBboxAvail()!= null)
				     updates.putAll(handleSensorState(true, config.getBboxAvail(), isFirstMessage));
				for (int i = 0; i < message.getSensors().size(); i++) {
					// Sensor configs are numbered from 1: sensor index 0 uses getSnsSt(1), index 1
					// uses getSnsSt(2). A missing config adds nothing for that sensor.
					updates.putAll(handleSensorState(message.getSensors().get(i), config.getSnsSt(i + 1), false));
				}
			}
			boolean anySucceeded = false;
			for (Map.Entry<PathId, GpsDataAttribValue> entry : updates.entrySet()) {
				anySucceeded = trackingManager.putAdditionalTrackingInfo(entry.getKey(), entry.getValue(), -1,
						TrackingManager.SendBehaviour.SEND_WHEN_CONVENIENT) || anySucceeded;
			}
			myTrackingKeys.addAll(updates.keySet());
			
			log.info("Setting tracking keys: " + updates);
			// A location is pushed only if some update was accepted and tracking is running.
			if (anySucceeded && trackingManager.isStarted()) {
				trackingManager.publishLocation(Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation()));
			}
			// Locks the same list object as addListener and removeListener.
			synchronized (listeners) {
				for (I_WboxMessageListener l : listeners) {
					l.onWboxMessage(this, message, this.config);
				}
			}
			// Reached only without an exception, so after a failure the same message is not
			// treated as a duplicate.
			isFirstMessage = false;
			prevMessage = message;
			return false;
		} catch (Throwable t) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "publishMessage", t);
		}
		return false;
	}

	// Queue command, send on connect (or next time) 
	public void postFennetroMessage(String cmd) {
		// The next shouldPerformRealConnect returns true, so the command goes out in the next GATT
		// session.
		commandQueue.add(cmd);
	}

	private void sendCommands() {
		// Called from both onConnect and the data handler; the queue is cleared after the first
		// call, so the second sends only commands added in between.
		for (String cmd : commandQueue) {
			log.info("Sending " + cmd + " to " + bluetoothAbstractDataExchanger.getRemoteBtAddress());
			bluetoothAbstractDataExchanger.sendFennetroMessage(cmd, new StringBuilder());
		}
		commandQueue.clear();
	}

	@Override
	public int write(ProtocolType proto, byte[] data) {
		log.error("BluetoothConnectionWbox raw write not fully supported yet!");
		return super.write(proto, data);
	}
	

	/** Handles wbox data received over GATT, publishes it and then disconnects. */
	private I_SerialDataListener sensorDataListener = new I_SerialDataListener() {
		
		@Override
		public ProtocolType onData(byte[] data, int length, I_SerialAddress fromAddress) {
			WboxMessage message = WboxMessage.parseMessage(currentScanResult.mac.getMac(), data, currentScanResult.rssi);
			if (message == null) {
				log.error("Wbox message parsing failed. Aborting");
				// On a parse failure both listeners stay registered and isInConnectSequence stays
				// true.
				return null;
			}
			message.setSource("gatt");
			pgmNumFromDevice = message.getPgmnum();
			// The configured program number replaces the device's one in the message, but the
			// device value is still kept in pgmNumFromDevice.
			if (config != null && config.hasPgmnum()) {
				message.setPgmnum(config.getPgmnum());
			}
			broadcastBleFennetroInfo(message);
			publishMessage(message);
			sendCommands();
			bluetoothAbstractDataExchanger.removeListener(sensorDataListener);
			bluetoothAbstractDataExchanger.removeListener(BluetoothConnectionWbox.this);
			BluetoothConnectionWbox.this.onDisconnect();
			isInConnectSequence = false;
			return null;
		}

		@Override
		public void onConnectLowLevel() {}

		@Override
		public void onConnect() {}

		@Override
		public void onDisconnect() {}

		@Override
		public void onConnectFailed() {}
	};

	// raw serial data is only logged and passed on
	@Override
	public ProtocolType onData(byte[] data, int length, I_SerialAddress fromAddress) {
		log.error("Received serial data: " + data);
		return super.onData(data, length, fromAddress);
	}
	
	@Override
	public void onConnect() {
		if (isFirstConnect) {
			// first connect -- did not yet publish the "online" message
			super.onConnect();
			isFirstConnect = false;
		}
		sendCommands();
		((BleDataExchanger) bluetoothAbstractDataExchanger).connectCharacteristics(
                BleDataExchanger.WBOX_SERVICE_UUID, 
                BleDataExchanger.WBOX_DATA_CHAR_UUID,
                sensorDataListener
        );
		bluetoothAbstractDataExchanger.addListener(sensorDataListener);
		bluetoothAbstractDataExchanger.setAutoDisconnect(true);
	}

	@Override
	public void onDisconnect() {
		isInConnectSequence = false;
	}

	// fall back to the data from the advertise
	@Override
	public void onConnectFailed() {
		super.onConnectFailed();
		isInConnectSequence = false;
		log.warn("Wbox connect failed, falling back to advertising data");
		handleMessageFromAdvertise(btDevice, currentScanResult);
	}

	/**
	 * The exchanger must be a BleDataExchanger; its connect callbacks come back to onConnect or
	 * onConnectFailed.
	 */
	private void performRealConnectSequence() {
		isInConnectSequence = true;
		((BleDataExchanger) bluetoothAbstractDataExchanger).initialize(true, true);
	}
	
	private void handleMessageFromAdvertise(BluetoothDeviceFennetro realDevice, BluetoothDeviceFennetro.ScanResultFennetro currentScanResult) {
		// A configured program number takes precedence over the one the device reported.
		String usePgm = pgmNumFromDevice;
		if (config != null && config.hasPgmnum()) {
			usePgm = config.getPgmnum();
		}
		WboxMessage message = WboxMessage.parseFromAdvertiseData(
				currentScanResult.mac.getMac(), 
				usePgm, 
				getDataFromScanResult(currentScanResult),
				currentScanResult.rssi);
		// A null or unusable payload is left to parseFromAdvertiseData; if it returns null,
		// nothing is broadcast or published.
		if (message == null) {
			log.warn("Failed to parse wbox advertising data");
			return;
		}
		if (usePgm != null) {
			message.setPgmnum(usePgm);
		}
		if (realDevice != null) {
			message.setSource(realDevice.getDeviceType() == BluetoothDeviceType.RELAY ? "relay" : "advertise");
		}
		broadcastBleFennetroInfo(message);
		publishMessage(message);
	}

	public boolean isInConnectSequence() {
		return isInConnectSequence;
	}

	/**
	 * A listener already in the list is not added twice.
	 */
	public void addListener(I_WboxMessageListener l) {
		synchronized (listeners) {
			if (listeners.contains(l)) return;
			listeners.add(l);
		}	
	}

	public void removeListener(I_WboxMessageListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
}
