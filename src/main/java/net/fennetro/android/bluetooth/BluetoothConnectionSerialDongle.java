/*
 * Manages a serial console dongle reached over BLE and turns its console data into tracking
 * information. On connect it picks a console parser by device-name prefix, starts a one-second
 * timer that drives the parser's update, and subscribes to a relay characteristic whose packets
 * become relay devices. Parsed data arrives in onConsoleData, which filters and renames POI keys
 * through the sensor configuration, pushes them to the tracking manager and publishes a location
 * on first data or on a significant change. Protocol timeout and disconnect remove the recorded
 * tracking keys and raise alarms; consoleOkSent and myAdditionalTrackingKeys carry state across
 * these callbacks.
 */
package net.fennetro.android.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro.ScanResultFennetro;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.js.JsBluetoothDevice;
import net.fennetro.android.js.JsSerialDongleBluetoothDevice;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.manager.TrackingManager;
import net.fennetro.android.manager.TrackingManager.SendBehaviour;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.util.Helper;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.console.ConsoleAutodetectParser;
import net.fennetro.console.ConsoleDataParserBase;
import net.fennetro.console.I_ConsoleDataCallback;
import net.fennetro.console.MtransMessageParser;
import net.fennetro.ft300.Ft300BboxConfig;
import net.fennetro.ft300.Ft300BboxSensorConfig;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.serial.I_SerialAddress;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.collection.WeakArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothConnectionSerialDongle extends BluetoothConnectionBase implements I_ConsoleDataCallback {

	private static Logger log = LoggerFactory.getLogger(BluetoothConnectionSerialDongle.class.getSimpleName());
	/**
	 * Read from the settings store in the constructor; when true, onConnect sends the relay-enable
	 * command to the dongle.
	 */
	private boolean ENABLE_WBRELAY = false;
	private WeakArrayList<I_RS232MessageListener> listeners = new WeakArrayList<>();
	private ConsoleDataParserBase msgParser;
	/**
	 * Every POI key this connection has put into the tracking manager, so timeout and disconnect
	 * can remove exactly those keys and no others.
	 */
	private Set<PathId> myAdditionalTrackingKeys = new HashSet<>();
	/**
	 * Ensures the CONSOLE_OK alarm is sent once per console session; onProtocolTimeout resets it
	 * so the next data after a timeout sends it again.
	 */
	private boolean consoleOkSent = false;
	private JsBluetoothDevice jsDevice = null;
	private Ft300BboxConfig config;
	/**
	 * POI keys that applySensorConfigs passes through untouched, even when no sensor configuration
	 * exists for them.
	 */
	private static final HashSet<String> forceAllowedKeys;
	private Timer consoleUpdateTimer;

	static {
		forceAllowedKeys = new HashSet<String>();
		forceAllowedKeys.addAll(Arrays.asList(new String[] {
				// Fennetro keys
					"wti", "wts", "wProtocol", "serial", GpsData.KEY_KMH_CONSOLE,
				GpsData.KEY_DAYDRIVEM,
					// Main configuration keys
					"manufId", "equipId", "EN1_SprMode", "kmhSimul", GpsData.KEY_STREET_TEMPERATURE_CELSIUS, "streetSurfaceState", GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM, "sprWiLe_m",
					GpsData.KEY_SPREADING_WIDTH_M,
					// Further relevant data
					GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM, GpsData.KEY_DAYLIQ_LITER, GpsData.KEY_DAYLIQ_KG, GpsData.KEY_DAYSPREADM, GpsData.KEY_DAYDOSEKG1, GpsData.KEY_DAYDOSEKG2,
					GpsData.KEY_SPREADING_LIQUID_ML_SQM, "doseDisplayed", GpsData.KEY_SPREADING_DOSAGE_MAX, GpsData.KEY_MOWER_ARM_TAIL_ON, "armTailCtrl", GpsData.KEY_MOWER_ARM_FRONT_ON,
					"armFrontCtrl", GpsData.KEY_MOWER_STRIP_ON,
					"mowerStripLoadCtrl", GpsData.KEY_MOWER_POST_ON, }));
	}

	public BluetoothConnectionSerialDongle(BluetoothDeviceFennetro btDevice) throws IOException {
		super(btDevice);
		this.ENABLE_WBRELAY = KeyValueSettingsStore.instance().getBoolean("bleWboxRs232EhRelay", false);
		// The configuration may be null; applySensorConfigs then drops every POI key outside
		// forceAllowedKeys.
		this.config = FennetroApplication.instance().service(true).getBboxConfig(btDevice.getBleAddress());
		log.info("Using RS232-EH dongle as WBox relay bleWboxRs232EhRelay=" + this.ENABLE_WBRELAY);
	}

	@Override
	public void connect() {
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyDeviceConnecting(this);
		// The cast requires the data exchanger to be a BleDataExchanger; onConnect relies on the
		// same cast.
		BleDataExchanger ble = (BleDataExchanger) bluetoothAbstractDataExchanger;
		ble.initialize(true, true);
	}

	public boolean isSummerService() {
		// Same name-prefix test that onConnect uses to choose MtransMessageParser over the
		// autodetecting parser.
		if (btDevice != null && btDevice.getName().startsWith("wt-c")) {
			return true;
		}
		return false;
	}

	@Override
	public JsBluetoothDevice toJavascript() {
		// Created lazily and cached, so repeated calls return the same wrapper.
		if (jsDevice == null) {
			jsDevice = new JsSerialDongleBluetoothDevice(this);
		}
		return jsDevice;
	}

	@Override
	public ProtocolType onData(byte[] data, int len, I_SerialAddress addr) {
		final String s = FennetroConstants.toUtf8String(data);
		// Only messages containing "$FENNETRO" are handled here; parse errors are logged and
		// reported as UNKNOWN.
		if (!s.contains("$FENNETRO")) {
			return ProtocolType.UNKNOWN;
		}
		try {
			log.info(this.toString() + " onData len=" + len + ": " + s);
			// Parses the raw bytes rather than the decoded string and keeps the result in the
			// inherited bleFennetroInfo field.
			this.bleFennetroInfo = BleFennetroInfo.parseMessage(btDevice.getAddress(), btDevice.getName(), data);
			FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyOnFennetro(bleFennetroInfo);
			return ProtocolType.PROTO_FENNETRO;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ProtocolType.UNKNOWN;
	}

	@Override
	public void onConsoleData(final ConsoleDataParserBase src, final GpsData data) {
		try {
			// Runs first so the JS event, the tracking manager and listeners all see the filtered,
			// inverted and renamed keys.
			applySensorConfigs(data);
			fireJsEventOnBluetooth(new BleFennetroInfo(btDevice.getBleAddress(), data));

			TrackingManager trackingMgr = FennetroApplication.instance().service(true).getTrackingManager();
			boolean publish = false;
			if (!consoleOkSent) {
				trackingMgr.putAdditionalTrackingInfo(PathId.STD("alarm"), RuleTypeEnum.CONSOLE_OK.toAlarmString(), 0L, SendBehaviour.SEND_WHEN_CONVENIENT);
				consoleOkSent = true;
				publish = true;
			}
			// The last published data is the baseline for change detection; with none, an empty
			// GpsData makes every "before" null, so any present value counts as significant.
			GpsData last = trackingMgr.getLastPublishedGpsData();
			if (last == null) {
				last = new GpsData();
			}
			for (final String keyStr : data.getPoi(true).getKeyArr()) {
				final PathId key = PathId.POI(keyStr);
				GpsDataAttribValue before = last.get(key);
				GpsDataAttribValue after = data.get(key);
				// The key is recorded even when unchanged, so it is still removed on timeout or
				// disconnect.
				boolean changed = trackingMgr.putAdditionalTrackingInfo(key, after, -1L, SendBehaviour.SEND_WHEN_CONVENIENT);
				myAdditionalTrackingKeys.add(key);
				if (changed && isSignificantChange(config, keyStr, before, after)) {
					publish = true;
				}
			}
			// The published location is the last known device location tagged with the parser's
			// POI unique id, not the console data itself.
			if (publish) {
				final GpsData gpsData = Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation());
				gpsData.setPoiUniqueId(src.getTelematicsPoiUniqueId().getPoiUniqueId());
				trackingMgr.publishLocation(gpsData);
			}
			// Read after the possible publish so listeners receive the newest published data.
			GpsData lastLocationData = trackingMgr.getLastPublishedGpsData();
			for (I_RS232MessageListener listener : this.listeners) {
				if (listener != null) {
					listener.onConsoleData(this, src, lastLocationData, data);
				}
			}

		} catch (Throwable t) {
			// Any failure is printed and swallowed, so it does not propagate back into the parser
			// that invoked this callback.
			t.printStackTrace();
		}
	}

	/**
	 * For each key: forced keys stay as they are; keys without a sensor config are removed;
	 * boolean values are inverted if configured and then the config's on/off tracking attributes
	 * are added; finally the value moves to getKeyGpsData when that is non-empty and different.
	 * Example: boolean "in3" true, inverted, gps key "mowerOn" becomes false, the off-attributes
	 * are put, and it is stored as "mowerOn" with "in3" removed.
	 */
	private void applySensorConfigs(final GpsData data) {
		PoiInfo poi = data.getPoi(true);
		// Iterates over a copy because the loop removes and adds POI keys.
		for (String key : new HashSet<>(poi.keySet())) {
			if (forceAllowedKeys.contains(key)) {
				continue;
			}
			Ft300BboxSensorConfig cfg = null;

			if (config != null) {
				cfg = config.getSensorConfig(key);
			}
			if (cfg == null) {
				poi.remove(new PathId(key));
				continue;
			}
			final GpsDataAttribValue value = data.getPoi(true).get(new PathId(key));
			boolean sendTrackingAttributes = false;
			if (value instanceof GpsDataTrivialValue) {
				GpsDataTrivialValue tValue = (GpsDataTrivialValue) value;
				if (tValue.isBoolean()) {
					if (cfg.isInverted()) {
						tValue.setValue(!value.asBoolean());
					}
					sendTrackingAttributes = true;
				}
			}
			if (sendTrackingAttributes) {
				// Chosen after the inversion, so the attributes match the final value.
				final Map<String, Object> trackingAttributes = value.asBoolean() ? cfg.getTrackingAttributesOn() : cfg.getTrackingAttributesOff();
				for (Entry<String, Object> entry : trackingAttributes.entrySet()) {
					poi.put(entry.getKey(), new GpsDataTrivialValue(entry.getValue()));
				}
			}
			if (cfg.getKeyGpsData() != null && !cfg.getKeyGpsData().isEmpty() && !cfg.getKeyGpsData().equals(key)) {
				poi.remove(new PathId(key));
				poi.put(cfg.getKeyGpsData(), value);
			}
		}
	}

	public Ft300BboxConfig getConfig() {
		return config;
	}

	/**
	 * Without a configuration, numeric keys other than width, dosage and temperature are never
	 * significant.
	 */
	public static boolean isSignificantChange(String key, GpsDataAttribValue before, GpsDataAttribValue after) {
		return isSignificantChange(null, key, before, after);
	}

	/**
	 * Decides whether a changed value justifies publishing a location, using rounding per key so
	 * small jitter is ignored.
	 */
	public static boolean isSignificantChange(Ft300BboxConfig config, String key, GpsDataAttribValue before, GpsDataAttribValue after) {
		// Speed values never trigger a publish on their own.
		if (GnssInfo.KEY_KMH.equals(key) || GpsData.KEY_KMH_CONSOLE.equals(key)) {
			return false;
		}
		// A value appearing or disappearing is significant; both absent is not.
		if (before == null || after == null) {
			if (before != after) {
				return true;
			}
			return false;
		}
		// Double.MIN_VALUE is the fallback and then treated as "not a number"; if either side is
		// numeric, the numeric rules apply.
		double beforeRam = before.asDouble(Double.MIN_VALUE);
		double afterRam = after.asDouble(Double.MIN_VALUE);
		if (beforeRam != Double.MIN_VALUE || afterRam != Double.MIN_VALUE) {
			if (FennetroConstants.equals(beforeRam, afterRam)) {
				return false;
			}
			if ("sprWiLe_m".equals(key) || GpsData.KEY_SPREADING_WIDTH_M.equals(key)) {
				// Compared to 0.1 m: 2.44 vs 2.46 gives 24 vs 25, so significant; 2.41 vs 2.44
				// gives 24 vs 24, so not.
				return Math.round(beforeRam * 10) != Math.round(afterRam * 10);
			}
			if (GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM.equals(key) || GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM.equals(key)) {
				// Compared to whole units: 12.4 vs 12.6 rounds to 12 vs 13, so significant.
				return Math.round(beforeRam) != Math.round(afterRam);
			}
			if (GpsData.KEY_STREET_TEMPERATURE_CELSIUS.equals(key)) {
				// Compared in 0.5 steps: 3.2 gives round(6.4)/2 = 3.0 and 3.3 gives round(6.6)/2 =
				// 3.5, so significant.
				return !FennetroConstants.equals(Math.round(beforeRam * 2) / 2.0, Math.round(afterRam * 2) / 2.0);
			}
			// Other numeric keys count only if a sensor config exists under that key or maps its
			// output to it.
			if (config != null) {
				if (config.getSensorConfig(key) != null) {
					return true;
				}
				for (Ft300BboxSensorConfig cfg : config.getSensorConfigs()) {
					if (key.equals(cfg.getKeyGpsData())) {
						return true;
					}
				}
			}
			return false;
		}
		// Non-numeric values on both sides are compared with equals.
		return !before.equals(after);
	}

	@Override
	public void onProtocolTimeout(ConsoleDataParserBase src) {
		// Posted to the main looper so clearing, listener calls and the consoleOkSent reset happen
		// on the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> {
			log.info("Protocol parser " + src.getClass().getSimpleName() + " timed out");
			// False keeps the plugged-in marker, since the dongle is still connected; only the
			// console data is gone.
			clearAdditionalTrackingKeys(false, RuleTypeEnum.CONSOLE_LOST);
			for (I_RS232MessageListener listener : listeners) {
				listener.onConsoleTimeout(this, src);
			}
			consoleOkSent = false;
		});
	}

	/**
	 * Removes every recorded key, on disconnect also the plugged-in marker, optionally raises an
	 * alarm immediately, and then forgets the recorded keys.
	 */
	private void clearAdditionalTrackingKeys(boolean onDisconnect, RuleTypeEnum alarm) {
		TrackingManager trackingMgr = FennetroApplication.instance().service(true).getTrackingManager();
		for (PathId key : myAdditionalTrackingKeys) {
			trackingMgr.removeAdditionalTrackingInfo(key);
		}
		if (onDisconnect) {
			trackingMgr.removeAdditionalTrackingInfo(PathId.POI(GpsData.KEY_CONSOLE_PLUGGED_IN));
		}
		if (alarm != null) {
			trackingMgr.putAdditionalTrackingInfo(PathId.STD("alarm"), alarm.toAlarmString(), 0L, SendBehaviour.FORCE_IMMEDIATELY);
		}
		myAdditionalTrackingKeys.clear();
	}

	/**
	 * Cancels any earlier timer so only one drives the parser; first run after one second, then
	 * every second.
	 */
	private void spanConsoleUpdateTimer() {
		if (consoleUpdateTimer != null) {
			consoleUpdateTimer.cancel();
		}

		consoleUpdateTimer = new Timer();
		consoleUpdateTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// The task stops itself once the exchanger is disconnected or no parser exists.
				if (!getDataExchanger().isConnected() || msgParser == null) {
					consoleUpdateTimer.cancel();
					consoleUpdateTimer = null;
					return;
				}
				msgParser.update();
			}

		}, 1000, 1000);
	}

	@Override
	public void onConnect() {
		super.onConnect();
		if (ENABLE_WBRELAY) {
			bluetoothAbstractDataExchanger.write(ProtocolType.PROTO_FENNETRO, "$FENNETRO,wbrelay=1\r\n".getBytes());
		}
		final TrackingManager trackingManager = FennetroApplication.instance().service(true).getTrackingManager();
		// Marker removed again in onDisconnect through clearAdditionalTrackingKeys(true, ...).
		trackingManager.putAdditionalTrackingInfo(PathId.POI(GpsData.KEY_CONSOLE_PLUGGED_IN), "1", -1L, SendBehaviour.SEND_WHEN_CONVENIENT);
		trackingManager.putAdditionalTrackingInfo(PathId.STD("alarm"), RuleTypeEnum.CONSOLE_PLUGGED_IN.toAlarmString(), 0L, SendBehaviour.FORCE_IMMEDIATELY);
		// On reconnect the previous parser is shut down before being replaced.
		if (msgParser != null) {
			msgParser.shutdown();
		}
		if (btDevice != null && btDevice.getName().startsWith("wt-c")) {
			this.msgParser = new MtransMessageParser(bluetoothAbstractDataExchanger, this);
		} else {
			this.msgParser = new ConsoleAutodetectParser(bluetoothAbstractDataExchanger, this);
		}
		FennetroActivity mainActivity = FennetroApplication.instance().getFennetroActivity();
		if (mainActivity != null) {
			mainActivity.runOnUiThread(() -> {
				if (getBtDevice() == null) {
					return;
				}
				Toast.makeText(mainActivity, FennetroApplication.instance().getResources().getString(R.string.bluetooth_connected, getBtDevice().getName()),
						Toast.LENGTH_LONG).show();
			});
		}
		// Started after the parser exists so the first tick has a parser to update.
		spanConsoleUpdateTimer();
		//// WBOX Relay characteristics
		I_SerialDataListener listener = new I_SerialDataListener() {

			@Override
			public ProtocolType onData(byte[] bReceiveBuff, int receivedBytes, I_SerialAddress actualAddress) {
				// Relay packet layout: bytes 0-5 address, byte 6 negated RSSI, bytes 7-8 not read,
				// bytes 9 onward manufacturer data stored under id 0; 13 bytes is the minimum
				// accepted.
				if (bReceiveBuff.length < 13) {
					log.info("Unexpected advertise relay length " + bReceiveBuff.length);
					return ProtocolType.INVALID_DATA;
				}
				BleAddress adr = new BleAddress(Arrays.copyOfRange(bReceiveBuff, 0, 6));
				// Byte value 70 yields an RSSI of -70.
				int rssi = -bReceiveBuff[6];
				byte data[] = Arrays.copyOfRange(bReceiveBuff, 9, bReceiveBuff.length);
				SparseArray<byte[]> manData = new SparseArray<>();
				manData.put(0, data);
				ScanResultFennetro result = new ScanResultFennetro(adr.getMac(), rssi, manData);
				BluetoothDeviceFennetro device = new BluetoothDeviceFennetro("", null, BluetoothDeviceType.RELAY, result);
				BleDeviceConnectorBase.getWboxBleConnector().handleDevice(device, result, null);
				return null;
			}

			@Override
			public void onDisconnect() {
			}

			@Override
			public void onConnect() {
			}

			@Override
			public void onConnectLowLevel() {
			}

			@Override
			public void onConnectFailed() {
			}
		};
		((BleDataExchanger) bluetoothAbstractDataExchanger).connectCharacteristics(BleDataExchanger.WBOX_RELAY_SERVICE_UUID, BleDataExchanger.WBOX_RELAY_DATA_CHAR_UUID, listener);
	}

	@Override
	public void onDisconnect() {
		FennetroActivity mainActivity = FennetroApplication.instance().getFennetroActivity();
		if (mainActivity != null) {
			mainActivity.runOnUiThread(() -> {
				if (getBtDevice() == null) {
					return;
				}
				Toast.makeText(mainActivity, FennetroApplication.instance().getResources().getString(R.string.bluetooth_disconnected, getBtDevice().getName()),
						Toast.LENGTH_LONG).show();
			});
		}
		// After the base class runs, the timer is cancelled, the parser shut down and all keys
		// cleared with a CONSOLE_PLUGGED_OUT alarm; listeners receive the parser after its
		// shutdown.
		super.onDisconnect();
		if (this.consoleUpdateTimer != null) {
			consoleUpdateTimer.cancel();
		}
		if (this.msgParser != null) {
			this.msgParser.shutdown();
		}
		clearAdditionalTrackingKeys(true, RuleTypeEnum.CONSOLE_PLUGGED_OUT);
		for (I_RS232MessageListener listener : listeners) {
			listener.onConsoleUnplugged(this, this.msgParser);
		}
	}

	public void addListener(I_RS232MessageListener listener) {
		listeners.add(listener);
	}

	public void removeListener(I_RS232MessageListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		// Appends the current parser's description once a parser has been created.
		String desc = super.toString();
		if (this.msgParser == null) {
			return desc;
		}
		return desc + ": " + this.msgParser.toString();
	}

}
