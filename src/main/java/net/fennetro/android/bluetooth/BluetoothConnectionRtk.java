/*
 * Connects to an RTK GNSS receiver over a Bluetooth data exchanger, splits the incoming byte
 * stream by protocol and passes the results on. connect() wires a SerialGpsDispatcher to the
 * exchanger, and the dispatcher's listener forwards NMEA, Fennetro text and UBX frames to onNmea,
 * onFennetro and onUbx. Those methods feed an RtkReaderNmea and a UbloxConfigure. The reader's
 * I_RtkData callbacks push satellite info, device info and fixes to the RtkLocationProvider, and
 * fixes also go to the JavaScript side. Outgoing data goes through write(), which holds back RTCM
 * according to the device's RTCM_ENABLED state, while the connect, fail and disconnect overrides
 * keep the provider and the established flag in step.
 */
package net.fennetro.android.bluetooth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.js.JsBluetoothDevice;
import net.fennetro.android.js.JsRtkBluetoothDevice;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.RtkLocationData;
import net.fennetro.rtk.reader.I_RtkData;
import net.fennetro.rtk.reader.RtkReaderNmea;
import net.fennetro.rtk.ublox.UbloxConfigure;
import net.fennetro.serial.ProtocolType;
import net.fennetro.serial.SerialGpsDispatcher;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothConnectionRtk extends BluetoothConnectionBase {

	private static Logger log = LoggerFactory.getLogger(BluetoothConnectionRtk.class.getSimpleName());

	/**
	 * Only set by the constructor; onLocation reads the device role from it through getConfig().
	 */
	private BluetoothDeviceConfig config;

	/**
	 * Created in connect() and handed to rtkReaderNmea, so parsed output reaches the location
	 * provider through these callbacks.
	 */
	private I_RtkData rtkDataListener;
	/**
	 * Stays null until the last step of connect().
	 */
	private RtkReaderNmea rtkReaderNmea;

	private SerialGpsDispatcher.I_SerialGpsListener gpsListener;
	/**
	 * Created in each connect() call and registered as a listener on the exchanger, so every
	 * incoming byte passes through it before reaching this class.
	 */
	private SerialGpsDispatcher serialDispatcher;
	private UbloxConfigure ubloxConfigure;
	/**
	 * Created lazily by toJavascript(), so every call returns the same wrapper.
	 */
	private JsRtkBluetoothDevice jsDevice;
	private RtkLocationProvider locationProvider;
	/**
	 * Zero until the first request, so the five-second throttle in onFennetro never blocks the
	 * first MTU request.
	 */
	private long lastMtuRequestTsMillis; // When we requested a MTU larger than 23 bytes

	/**
	 * Starts enabled and is only changed by the device's RTCM_ENABLED key in onFennetro; while
	 * false, write() drops RTCM frames.
	 */
	private boolean rtcmEnabled = true;
	/**
	 * Set after the first firmware query and never cleared in this class, so each connection
	 * object sends that query at most once.
	 */
	private boolean sentFennetroQuery;

	/**
	 * Set as soon as the connection is established, cleared when connecting fails or on disconnect.
	 */
	private boolean isConnectionEstablished = false;


	/**
	 * Only stores its arguments; no Bluetooth I/O happens until connect().
	 */
	public BluetoothConnectionRtk(RtkLocationProvider locationProvider, BluetoothDeviceFennetro btDevice, BluetoothDeviceConfig connectionConfigLegacy)
			throws IOException, FennetroRtException {
		super(btDevice);
		this.locationProvider = locationProvider;
		this.config = connectionConfigLegacy;
	}



	@Override
	public void connect() {
		FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyDeviceConnecting(this);
		final BluetoothDeviceFennetro device = btDevice;
		// The dispatcher's own connect and disconnect callbacks are ignored; connection state
		// arrives through this class's onConnect, onConnectFailed and onDisconnect overrides.
		gpsListener = new SerialGpsDispatcher.I_SerialGpsListener() {
			@Override public void onConnectLowLevel() { }
			@Override public void onConnect() { }
			@Override public void onDisconnect() { }
			@Override public void onRtcm(byte[] rtcm, int countBytes) { BluetoothConnectionRtk.this.onRtcm(rtcm, countBytes); }
			@Override public void onNmea(String nmea) { BluetoothConnectionRtk.this.onNmea(nmea); }
			@Override public void onFennetro(String msg) { BluetoothConnectionRtk.this.onFennetro(msg); }
			@Override public void onUbx(byte[] ubx) { BluetoothConnectionRtk.this.onUbx(ubx); }
			@Override public void onError(ProtocolType protoType, SerialGpsDispatcher.ErrorType errorType, byte[] data) { BluetoothConnectionRtk.this.onError(protoType, errorType, data); };
		};
		serialDispatcher = new SerialGpsDispatcher(bluetoothAbstractDataExchanger, gpsListener);
		bluetoothAbstractDataExchanger.addListener(serialDispatcher);
		ubloxConfigure = new UbloxConfigure(bluetoothAbstractDataExchanger);
		// The setting defaults to true, so delayedDeviceInfo stays false unless the
		// legacy-connection option has been turned off. Only a BleDataExchanger receives this
		// flag.
		boolean delayedDeviceInfo = !KeyValueSettingsStore.instance().getBoolean("config_page_royalfix_legacy_connection", true);
		if (bluetoothAbstractDataExchanger instanceof BleDataExchanger) {
			// If initialization fails, connect() throws, so the exchanger thread is never started
			// and no reader is created.
			if ( ! ((BleDataExchanger)bluetoothAbstractDataExchanger).initialize(true, delayedDeviceInfo) )
				throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, "Failed to initialize data exchanger for BT device " + device.getName() + "/" + device.getAddress());
		}
		else if ( ! bluetoothAbstractDataExchanger.initialize() )
			throw new FennetroRtException(ErrorCode.COMMUNICATION_IO, "Failed to initialize data exchanger for BT device " + device.getName() + "/" + device.getAddress());
		// The exchanger thread runs from here on, but rtkReaderNmea is only created at the end of
		// connect(). onFennetro and onUbx check it for null.
		bluetoothAbstractDataExchanger.startAndWaitForThreadToBeReady();

		rtkDataListener = new I_RtkData() {

			public void onError(String errorMsg, Throwable t) {
				log.warn(btDevice.getName() + " " + errorMsg + ": " + t.getMessage());
			}

			@Override public void onDeviceConnected() { }
			@Override public void onObservation(byte[] obs) { }
			@Override public void onSatelliteInfo(SatellitesManager satInfo) { locationProvider.onSatelliteInfo(BluetoothConnectionRtk.this, satInfo); }
			// The throttle allows one MTU request per five seconds. With lastMtuRequestTsMillis at
			// 0, the first info passes; after a request at time t, the next is possible only after
			// t + 5000 ms and only while the MTU is still 23.
			@Override public void onFennetro(BleFennetroInfo wi) {
				locationProvider.onFennetro(BluetoothConnectionRtk.this, wi);

				// Request larger MTUs for royalFix with a firmware version other than 1
				if (System.currentTimeMillis() - lastMtuRequestTsMillis > 5000 &&
					bluetoothAbstractDataExchanger instanceof BleDataExchanger) {

					if (wi.hasFirmwareVersion()) {
						String fwVer = wi.getFirmwareVersion();
						BleDataExchanger dataExchanger = (BleDataExchanger) bluetoothAbstractDataExchanger;
						// 23 bytes is the default BLE ATT MTU. Firmware "1" never triggers a
						// request, and any other reported version does so while the MTU is
						// unchanged. Queued writes are pruned before the request is made.
						if (! fwVer.equals("1")  &&  dataExchanger.getMtu() == 23) {
							log.info("Confirmed RoyalFix Firmware version > 1. Requesting larger MTU");
							lastMtuRequestTsMillis = System.currentTimeMillis();
							dataExchanger = (BleDataExchanger) bluetoothAbstractDataExchanger;
							dataExchanger.pruneTxQueue();
							dataExchanger.requestMaxMtu();
						}
					}
				}
			}
			@Override public void onConnectionClosed() { }
			@Override public void onLocation(RtkLocationData locationData) {
				// Tell the JavaScript user code about the fix
				GpsData gpsData = locationData.getGpsData();
				// When gpsData is null, or carries an "address" trailing entry, the JavaScript
				// event is skipped, but the provider still receives the fix below.
				if (gpsData != null && ! gpsData.containsTrailingInfo("address")) {
					GnssInfo gnssMain = gpsData.getGnssInfoMain();
					// The event payload is the main GNSS info map in CSV form plus fixQuality,
					// wrapped in a BleFennetroInfo keyed by the device's BLE address.
					MapFennetro map = new MapFennetro(gnssMain.getInfoMapCsvified());
					map.put("fixQuality", gpsData.getQuality().toString());
					BleFennetroInfo wi = new BleFennetroInfo(device.getBleAddress(), map);
					gnssMain.setGnssDeviceRole(getConfig().getDeviceRole());
					wi.setGnssInfo(gnssMain);
					fireJsEventOnBluetooth(wi);
				}

				// Tell the location provider about the fix
				locationProvider.onLocation(BluetoothConnectionRtk.this, locationData);
			}
		};
		// Built last, so the I_RtkData callbacks above are in place before any data is parsed.
		rtkReaderNmea = new RtkReaderNmea(rtkDataListener, null, bluetoothAbstractDataExchanger.getBleAddress());
	}



	@Override
	public JsBluetoothDevice toJavascript() {
		if (jsDevice == null)
			jsDevice = new JsRtkBluetoothDevice(this);
		return jsDevice;
	}



	@Override
	public BluetoothDeviceFennetro getBtDevice() {
		return btDevice;
	}



	public BluetoothDeviceConfig getConfig() {
		return config;
	}



	@Override
	public AbstractDataExchanger getDataExchanger() {
		return bluetoothAbstractDataExchanger;
	}



	@Override
	public void shutdown() {
		// Closes only the exchanger; the dispatcher, configurator and reader are left as they are.
		bluetoothAbstractDataExchanger.shutdown();
	}



	/**
	 * Null before connect() has created the configurator.
	 */
	public Map<String, String> getDeviceConfiguration() {
		if (ubloxConfigure == null)
			return null;
		return ubloxConfigure.getConfiguration();
	}



	public String getUbloxSwVersionSimple() {
		String result = null;
		Map<String, String> cfg = getDeviceConfiguration();
		if (cfg != null)
			result = cfg.get("UBX.MON.VER.FWVER");
		return result;
	}



	/**
	 * Returns the remote Bluetooth name, or defValue if it is unknown
	 */
	public String getBluetoothRemoteName(String defValue) {
		// A null or empty name, for example "", is replaced by defValue.
		String result = null;
		if (bluetoothAbstractDataExchanger != null)
			result = bluetoothAbstractDataExchanger.getRemoteBtName();
		if (result == null  ||  result.length() == 0)
			result = defValue;
		return result;
	}



	public String getRemoteBtName() {
		String result = "";
		// Returns "" when there is no exchanger, but passes through whatever the exchanger
		// reports, including null.
		if (bluetoothAbstractDataExchanger != null)
			result = bluetoothAbstractDataExchanger.getRemoteBtName();
		return result;
	}



	public String getRemoteBtAddress() {
		String result = "";
		if (bluetoothAbstractDataExchanger != null)
			result = bluetoothAbstractDataExchanger.getRemoteBtAddress();
		return result;
	}



	@Override
	public BleFennetroInfo getBleFennetroInfo() {
		// Reads from the reader created in connect(), not from the bleFennetroInfo field that
		// onFennetro assigns.
		return rtkReaderNmea.getBleFennetroInfo();
	}



	public UbloxConfigure getDeviceConfigurator() {
		return ubloxConfigure;
	}



	@Override
	public int write(ProtocolType protoType, byte[] buf) {
		int result;
		try {
			// Only RTCM is held back, and -5566 keeps this case apart from the -1 write failure.
			// Every other protocol always reaches the exchanger.
			if ( ! rtcmEnabled  &&  protoType == ProtocolType.PROTO_RTCM)
				result = -5566;
			else
				result = bluetoothAbstractDataExchanger.write(protoType, buf);
		}
		catch (Throwable ex) {
			// Forces disconnect
			onDisconnect();
			result = -1; // Indicate that we did not write
		}
		return result;
	}



	/**
	 * Incoming RTCM is logged and then dropped; it is never parsed here.
	 */
	public void onRtcm(byte[]  rtcm, int countBytes) {
		if (log.isWarnEnabled())
			log.warn(btDevice.getName() + " Received RTCM " + countBytes + " data from bluetooth device. Did you try to connect to a base station?");
	}



	public void onNmea(String nmea) {
		// The return value is ignored because fixes and satellite data come back through
		// rtkDataListener.
		rtkReaderNmea.onData(nmea.getBytes(), nmea.length());
	}



	public void onFennetro(String msgFennetro) {
		if (rtkReaderNmea != null) {
			// onData can return other kinds of objects; only BleFennetroInfo results are acted on,
			// and any other result is dropped.
			Object wi = rtkReaderNmea.onData(msgFennetro.getBytes(), msgFennetro.length());
			if (wi != null  &&  wi instanceof BleFennetroInfo) {
				BleFennetroInfo info = (BleFennetroInfo) wi;

				// A message without its own address takes the connected device's address.
				if ( ! info.hasAddress())
					info.setAddress(btDevice.getAddress());

				// If firmware version is missing, we query it
				if ( ! sentFennetroQuery  &&  ! info.hasFirmwareVersion()) {
					sentFennetroQuery = true;
					String msg = BleFennetroInfo.createQueryCommand("*");
					int writtenBytes = bluetoothAbstractDataExchanger.sendFennetroMessage(msg, null);
					log.info("Missing BLE fw version, sent query size=" + writtenBytes + ": " + msg);
				}

				// Nothing changes unless the key is present and differs from the current state.
				// For example, true to false shows the delegated-message toast, and from then on
				// write() returns -5566 for RTCM.
				if (info.hasRtcmEnabledKey()) {
					boolean newState = info.isRtcmEnabled();
					if (rtcmEnabled != newState) {
						log.info(getRemoteBtName() + " Changing RTCM_ENABLED from " + rtcmEnabled + " to rtcm=" + newState);
						Context context = FennetroApplication.instance().getApplicationContext();
						if (newState)
							FennetroApplication.instance().showToastAndLog(context.getResources().getString(R.string.lang_rtcm_message_info_self));
						else
							FennetroApplication.instance().showToastAndLog(context.getResources().getString(R.string.lang_rtcm_message_info_delegated));
						rtcmEnabled = newState;
					}
				}

				// Stored and broadcast for every parsed info, even when nothing has changed.
				bleFennetroInfo = info;
				FennetroApplication.instance().service(true).getBluetoothDeviceManager().notifyOnFennetro(bleFennetroInfo);
			}
		}
	}



	public void onUbx(byte[] ubx) {
		// Each UBX frame goes to both the configurator and the reader, and each step is skipped
		// while its target is still null.
		if (ubloxConfigure != null)
			ubloxConfigure.onUbxData(ubx);
		if (rtkReaderNmea != null)
			rtkReaderNmea.onData(ubx, ubx.length);
	}



	/**
	 * Callback from {@link SerialGpsDispatcher} for invalid data
	 * @param protoType
	 * @param errorType
	 * @param data
	 */
	public void onError(ProtocolType protoType, SerialGpsDispatcher.ErrorType errorType, byte[] data) {
		// UBX is labelled "RTK_BINARY" in the log; the raw bytes follow as comma-separated hex.
		String protoTypeAsString = protoType.toString();
		if (ProtocolType.PROTO_UBX == protoType)
			protoTypeAsString = "RTK_BINARY";
		if (log.isWarnEnabled())
			log.warn(btDevice.getName() + " Received invalid signal from RoyalFix. Protocol: " + protoTypeAsString + " countBytes=" + data.length + ", error: " + errorType.toString() + ": " + FennetroConstants.toHex(data, ',', true));
	}



	public boolean isConnectionEstablished() {
		return isConnectionEstablished;
	}



	@Override
	public void onConnect() {
		log.info("Entering ...");
		// Skipped when onConnect arrives before connect() has built the configurator. The flag is
		// set last, so isConnectionEstablished turns true only after the configurator, provider
		// and base class have all run.
		if (ubloxConfigure != null) {
			ubloxConfigure.onConnect();
			ubloxConfigure.setDefaultRoverConfig(false);
		}
		locationProvider.onDeviceConnected(this);
		super.onConnect();
		isConnectionEstablished = true;
	}



	@Override
	public void onConnectFailed() {
		// The flag is cleared first, the reverse of onConnect, so the base class and provider
		// already see the connection as down.
		isConnectionEstablished = false;
		super.onConnectFailed();
		locationProvider.onDeviceConnectFailed(this);
	}



	@Override
	public void onDisconnect() {
		// write() also calls this when writing fails, so it can run more than once for the same
		// connection.
		isConnectionEstablished = false;
		super.onDisconnect();
		locationProvider.onDeviceDisconnected(this);
	}



	@Override
	public String toString() {
		return super.toString();
	}
}
