package net.fennetro.android.location;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.bluetooth.BluetoothDeviceFennetro;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.misc.Intents;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.gis.Coordinate;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.ntrip.I_RtcmData;
import net.fennetro.ntrip.NtripRtcmClient;
import net.fennetro.ntrip.NtripRtcmClientManager;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.rtk.RtkLocationData;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.rtk.rtcm.RtcmBase;
import net.fennetro.serial.ProtocolType;
import net.fennetro.serial.SerialGpsDispatcher;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.GpsData;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Location provider for RTK rovers (RoyalFix) connected over Bluetooth. Each connected device
 * delivers NMEA fixes and satellites; the main device's fixes go to the location manager as the
 * Bluetooth provider, the others as secondary fixes of their role. From the main device's first fix
 * until the last device disconnects, RTCM corrections are fetched from the NTRIP caster of the
 * server (config_ip, mount point AUTO, the account's login) with the rover position as NMEA GGA,
 * counted per message type and written to every connected device.
 */
public class RtkLocationProvider implements I_LocationProvider {

	private static final Logger log = LoggerFactory.getLogger(RtkLocationProvider.class.getSimpleName());

	/** The caster chooses the base station from the rover position. */
	public static final String MOUNTPOINT_AUTO = "AUTO";

	private final I_LocationProviderCallback callback;
	private final CopyOnWriteArrayList<BluetoothConnectionRtk> connections = new CopyOnWriteArrayList<>();
	private volatile BluetoothConnectionRtk mainDevice;
	private volatile LocationGpsData lastLocation;
	private volatile boolean active;

	private NtripRtcmClientManager ntripManager;
	private final SerialGpsDispatcher rtcmDispatcher;
	private final Map<Integer, Integer> rtcmReceived = new TreeMap<>();
	private final Map<Integer, Integer> rtcmCrcFailCounts = new TreeMap<>();
	private long rtcmMessageCount;
	private volatile long rtcmReceivedTimestampMillis;

	public RtkLocationProvider(FennetroLocationManager2 locationManager) {
		this.callback = locationManager;
		this.rtcmDispatcher = new SerialGpsDispatcher(null, new SerialGpsDispatcher.I_SerialGpsListener() {
			@Override public void onError(ProtocolType errType, SerialGpsDispatcher.ErrorType errorType, byte[] data) {
				if (errType == ProtocolType.PROTO_RTCM) count(rtcmCrcFailCounts, RtcmBase.getMsgType(data));
			}
			@Override public void onUbx(byte[] data) { }
			@Override public void onRtcm(byte[] data, int msgId) { onRtcmFrame(data, msgId); }
			@Override public void onNmea(String sentence) { }
			@Override public void onFennetro(String raw) { }
			@Override public void onConnect() { }
			@Override public void onConnectLowLevel() { }
			@Override public void onDisconnect() { }
		});
	}

	/**
	 * Bluetooth names of RoyalFix rovers start with this.
	 */
	public static String getRoyalFixDevicePrefix() {
		return BaseInfo.ROVERNAME_PREFIX;
	}

	/**
	 * Connects to the rover unless it is connected already.
	 *
	 * @return true if the connection was started
	 */
	public boolean performBtConnect(BluetoothDeviceFennetro device) {
		for (BluetoothConnectionRtk c : connections) {
			if (c.getBtDevice().getAddress().equals(device.getAddress())) return false;
		}
		BluetoothDeviceManager manager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
		BluetoothDeviceConfig config = manager.getDeviceConfigsAll(false).get(device.getName());
		if (config == null) config = manager.getRtkDeviceMainConfig(false);
		BluetoothConnectionRtk connection = null;
		try {
			connection = new BluetoothConnectionRtk(this, device, config);
			connections.add(connection);
			connection.connect();
			return true;
		} catch (Throwable e) {
			log.warn("Connecting RTK device " + device.getNameAndAddress() + " failed: " + e);
			if (connection != null) connections.remove(connection);
			return false;
		}
	}

	@Override
	public boolean reInit(boolean asGpsPlan, String gpsPlan) {
		active = BluetoothDeviceManager.isBluetoothAvailable();
		return active;
	}

	@Override
	public Location getLastKnownLocation() {
		return lastLocation;
	}

	@Override
	public GpsData getGpsData() {
		LocationGpsData loc = lastLocation;
		return loc == null ? null : loc.getGpsData();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public synchronized void destroy() {
		active = false;
		for (BluetoothConnectionRtk c : connections) c.shutdown();
		connections.clear();
		mainDevice = null;
		stopNtrip();
	}

	@Override
	public String getProviderName() {
		return FennetroLocationManager2.LOCATION_PROVIDER_BT;
	}

	// ---- callbacks of BluetoothConnectionRtk

	public void onDeviceConnected(BluetoothConnectionRtk connection) {
		if (!connections.contains(connection)) connections.add(connection);
		if (mainDevice == null || isMainRole(connection)) mainDevice = connection;
		log.info("RTK device connected: " + connection.getRemoteBtName());
		LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(new Intent(Intents.BROADCAST_RTK_CONNECTED));
	}

	public void onDeviceConnectFailed(BluetoothConnectionRtk connection) {
		removeConnection(connection);
	}

	public void onDeviceDisconnected(BluetoothConnectionRtk connection) {
		removeConnection(connection);
		LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(new Intent(Intents.BROADCAST_RTK_DISCONNECTED));
	}

	private void removeConnection(BluetoothConnectionRtk connection) {
		connections.remove(connection);
		if (mainDevice == connection) mainDevice = connections.isEmpty() ? null : connections.get(0);
		if (connections.isEmpty()) stopNtrip();
	}

	public void onLocation(BluetoothConnectionRtk connection, RtkLocationData locationData) {
		GpsData gpsData = locationData.getGpsData();
		if (gpsData == null || !locationData.hasLat() || !locationData.hasLon()) return;
		LocationGpsData location = new LocationGpsData(FennetroLocationManager2.LOCATION_PROVIDER_BT, gpsData, connection.getConfig());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (connection == mainDevice) {
			lastLocation = location;
			startNtrip();
			callback.onUpdateLocation(this, location, connection);
		} else {
			callback.onUpdateLocationSecondary(this, location, connection);
		}
	}

	public void onSatelliteInfo(BluetoothConnectionRtk connection, SatellitesManager satellites) {
		callback.onSatelliteInfo(this, satellites, connection);
	}

	public void onFennetro(BluetoothConnectionRtk connection, BleFennetroInfo info) {
		log.debug("RTK device info " + connection.getRemoteBtName() + ": " + info);
	}

	private boolean isMainRole(BluetoothConnectionRtk connection) {
		BluetoothDeviceConfig config = connection.getConfig();
		return config != null && config.getDeviceRole() == GnssDeviceRole.loc;
	}

	// ---- RTCM corrections

	/**
	 * Starts fetching corrections, once the main device has a fix.
	 */
	private synchronized void startNtrip() {
		if (ntripManager != null || lastLocation == null) return;
		FennetroApplication app = FennetroApplication.instance();
		String host = app.sharedPreferences.getString("config_ip", "");
		NtripRtcmClient client = new NtripRtcmClient(host, NtripRtcmClient.DEFAULT_PORT, app.getLoginNameFull(), app.getPassword(), MOUNTPOINT_AUTO, new I_RtcmData() {
			@Override public void onMetaResponse(String serviceName, String meta) { }
			@Override public void onConnected(String argStatusMsg) { log.info("NTRIP connected " + argStatusMsg); }
			@Override public void onPolling(String argStatusMsg, String argPollingMsg) { }
			@Override public void onRtcmData(byte[] buffer, int len) { rtcmDispatcher.onData(buffer, len, null); }
			@Override public void onException(String argExcMsg, FennetroRtException ee) { log.warn("NTRIP " + argExcMsg + ": " + ee); }
			@Override public void onShutdown(String argSdMsg) { }
		});
		client.setRoverName(getMainRtkDeviceName(""));
		ntripManager = new NtripRtcmClientManager(client);
		// The caster picks the base station from the rover position: sent on connecting and then
		// periodically, always the main device's latest fix.
		LocationGpsData loc = lastLocation;
		ntripManager.setLocation(loc.getLatitude(), loc.getLongitude(), loc.getAltitude());
		ntripManager.setNmeaGgaDataCb(() -> {
			LocationGpsData last = lastLocation;
			Coordinate coordinate = new Coordinate(last.getLongitude(), last.getLatitude());
			coordinate.setHeightGeoid(last.getAltitude());
			return coordinate;
		});
		ntripManager.startCheckingConnection();
	}

	private synchronized void stopNtrip() {
		if (ntripManager == null) return;
		ntripManager.shutdown();
		ntripManager = null;
	}

	private void onRtcmFrame(byte[] frame, int msgType) {
		synchronized (this) {
			count(rtcmReceived, msgType);
			rtcmMessageCount++;
		}
		rtcmReceivedTimestampMillis = System.currentTimeMillis();
		for (BluetoothConnectionRtk c : connections) {
			if (c.isConnectionEstablished()) c.write(ProtocolType.PROTO_RTCM, frame);
		}
	}

	private synchronized void count(Map<Integer, Integer> counts, int msgType) {
		Integer n = counts.get(msgType);
		counts.put(msgType, n == null ? 1 : n + 1);
	}

	// ---- status

	public boolean isBluetoothRemoteConnected() {
		for (BluetoothConnectionRtk c : connections) {
			if (c.isConnectionEstablished()) return true;
		}
		return false;
	}

	public boolean isRtcmServerConnected() {
		NtripRtcmClientManager ntrip = ntripManager;
		return ntrip != null && ntrip.isConnected();
	}

	/**
	 * @return true if the main device's last fix is an RTK (float or fixed) solution
	 */
	public boolean isRtkSolution() {
		LocationGpsData loc = lastLocation;
		return loc != null && loc.getGpsData().getGnssInfoMain().isQualityRtk();
	}

	public BluetoothConnectionRtk getMainRtkDevice() {
		return mainDevice;
	}

	public String getMainRtkDeviceName(String defaultName) {
		BluetoothConnectionRtk main = mainDevice;
		return main == null ? defaultName : main.getBluetoothRemoteName(defaultName);
	}

	public BaseInfo getBaseInfo() {
		NtripRtcmClientManager ntrip = ntripManager;
		return ntrip == null ? null : ntrip.getBaseInfo();
	}

	/**
	 * @return the position of the base station that sends the corrections, null while unknown
	 */
	public GeoPoint getBaseLocation() {
		NtripRtcmClientManager ntrip = ntripManager;
		Coordinate base = ntrip == null ? null : ntrip.getBaseLocation();
		return base == null ? null : new GeoPoint(base.getLat(), base.getLng(), base.getHeightGeoid());
	}

	/**
	 * @param shortName true for "host/mountpoint", else the base station's name
	 */
	public String getCurrentBaseName(boolean shortName) {
		NtripRtcmClientManager ntrip = ntripManager;
		if (ntrip == null) return "";
		return shortName ? ntrip.getCurrentBaseNameShort() : ntrip.getCurrentBaseName();
	}

	public synchronized long getRtcmMessageCount() {
		return rtcmMessageCount;
	}

	/**
	 * @return the count of received RTCM messages, with the count of failed ones, e.g. "120 (2)"
	 */
	public synchronized String getRtcmMessageCountStr() {
		int failed = 0;
		for (int n : rtcmCrcFailCounts.values()) failed += n;
		return rtcmMessageCount + (failed > 0 ? " (" + failed + ")" : "");
	}

	/**
	 * @return received RTCM messages per message type
	 */
	public synchronized Map<Integer, Integer> getRtcmReceived() {
		return new TreeMap<>(rtcmReceived);
	}

	/**
	 * @return RTCM messages with a failed CRC per message type
	 */
	public synchronized Map<Integer, Integer> getRtcmCrcFailCounts() {
		return new TreeMap<>(rtcmCrcFailCounts);
	}

	/**
	 * @return when the last RTCM message arrived, 0 before the first
	 */
	public long getRtcmReceivedTimestampMillis() {
		return rtcmReceivedTimestampMillis;
	}
}
