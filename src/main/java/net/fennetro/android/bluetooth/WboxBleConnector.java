/*
 * Keeps one logical BluetoothConnectionWbox per BLE MAC for WBox devices seen in scans. It creates
 * one on first sighting and passes later sightings to it as reappearances. A device qualifies by
 * name prefix "wt-x" or "wt-y", or, with a null or empty name, when a Bbox config exists for its
 * MAC; nothing is created without a config. Each MAC has an inactivity timer on the main looper,
 * restarted on every sighting and every WBox message. When the timer fires, the connection is
 * dropped from the map and told it timed out. Connects and reappearances are posted to the main
 * thread.
 */
package net.fennetro.android.bluetooth;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.ble.BleAddress;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.ble.WboxMessage;
import net.fennetro.ft300.Ft300BboxConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WboxBleConnector extends BleDeviceConnectorBase implements I_BluetoothListener,  I_WboxMessageListener {

	private static final Logger log = LoggerFactory.getLogger("WboxBleConnector");

	/**
	 * Name prefixes for the two firmware variants; the match is case-sensitive.
	 */
	final static private String DEVICE_PREFIX_WBOX_MBEDOS = "wt-x";
	final static private String DEVICE_PREFIX_WBOX_ZEPHYROS = "wt-y";
	

	/**
	 * map of BLE address to WBox 
	 */
	private final Map<String, BluetoothConnectionWbox> logicalConnections = new HashMap<>();
	
	/**
	 * map of BLE address to timeout handler
	 */
	private final Map<String, Handler> timeouts = new HashMap<>();
	
	public WboxBleConnector() {
		BluetoothDeviceManager btMgr = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
		btMgr.addBluetoothListener(this);
	}
	
	/**
	 * accept only things with proper BLE device names
	 */
	public static boolean isWbox(String name) {
		if (name == null) {
			return false;
		}
		return (name.startsWith(DEVICE_PREFIX_WBOX_MBEDOS) || name.startsWith(DEVICE_PREFIX_WBOX_ZEPHYROS));
	}
	
	/**
	 * True while at least one logical connection is still in the map, i.e. not yet timed out.
	 */
	public boolean hasLogicalConnection() {
		return logicalConnections.size()>0;
	}

	@Override
	public void onScanResult(BluetoothDeviceFennetro gatt, BluetoothDeviceFennetro.ScanResultFennetro scanResult) {
		String name = gatt.getName();
		if (isWbox(name)) {
			// The config may still be null here; handleDevice looks it up again and ignores the
			// device if none is found.
			handleDevice(gatt, scanResult, getConfig(gatt.getBleAddress()));
		}
		// Unnamed devices are accepted only when a config is known for their MAC; named non-WBox
		// devices fall through both checks.
		if (name == null || "".equals(name)) {
			Ft300BboxConfig config = getConfig(gatt.getBleAddress());
			if (config != null) {
				handleDevice(gatt, scanResult, config);
			}
		}		
	}
	
	/**
	 * An active connection's config takes precedence over the service lookup; if the service is
	 * not available, null is returned.
	 */
	private Ft300BboxConfig getConfig(BleAddress bleAddress) {
		// first check if a connection is currently active
		synchronized (logicalConnections) {
			if (logicalConnections.containsKey(bleAddress.getMac())) {
				return logicalConnections.get(bleAddress.getMac()).getBboxConfig();
			}
		}
		// is there a Bbox config available for our BLE MAC?
		I_ServiceInterface srv = FennetroApplication.instance().service(false);
		if (srv == null) {
			return null;
		}
		return srv.getBboxConfig(bleAddress);
	}
	
	private int getTimeoutS(BluetoothConnectionWbox wbox) {
		if (wbox.getBboxConfig() != null) {
			return wbox.getBboxConfig().getTimeoutSec();
		}
		// Fallback of 450 seconds when the connection has no Bbox config.
		return 450;
	}
	
	public void handleDevice(BluetoothDeviceFennetro gatt, BluetoothDeviceFennetro.ScanResultFennetro scanResult, Ft300BboxConfig config) {
		// When gatt is null the MAC comes from scanResult.mac, so scanResult must then be
		// non-null.
		String name = (gatt != null) ? gatt.getName() : null;
		BleAddress bleMac = (gatt != null) ? gatt.getBleAddress() : scanResult.mac;		
		if (config == null) {
			config = getConfig(bleMac);
		}
		if (config != null) {			
			try {
				// The timer is restarted before the map check, so even sightings during a connect
				// sequence keep the device alive; a config timeout of 60 fires 60000 ms after the
				// last sighting.
				spanTimeout(bleMac.getMac(), config.getTimeoutSec());
                synchronized (logicalConnections) {
                	BluetoothConnectionWbox wbox = logicalConnections.get(bleMac.getMac());
                	if ( wbox != null ) {
                		// While connecting, a sighting only extends the timer and does not trigger
                		// a reappearance.
                		if ( wbox.isInConnectSequence() ) {
                			return;
                		}
                		// treat this as a re-appearance, handled on the main thread
                		Handler mainHandler = new Handler(Looper.getMainLooper());
                		mainHandler.post(()->{
                			wbox.onReappear(gatt, scanResult);
                		});                		
                	} else {
						log.info("Accept new logical WBox connectiong "+bleMac);
						BluetoothConnectionWbox newWbox = new BluetoothConnectionWbox(gatt, scanResult, this, config);
						newWbox.addListener(this);
						// The entry is stored before connect is posted, so scan results arriving
						// meanwhile are seen as this existing connection.
						logicalConnections.put(bleMac.getMac(), newWbox);
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(newWbox::connect);
                	}
                }
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	@Override
	public void onWboxMessage(BluetoothConnectionWbox wbox, WboxMessage message, Ft300BboxConfig config) {
		// Every message restarts the timer, using the connection's config timeout or 450 s.
		int timeoutS = getTimeoutS(wbox);
		spanTimeout(wbox.getBleAddress().getMac(), timeoutS);
	}
	
	/**
	 * Cancels any pending timer for addr, then posts a new one on a fresh Handler; the delay is
	 * computed in long, e.g. 450 s gives 450000 ms.
	 */
	private void spanTimeout(String addr, int timeoutS) {
		cancelTimeout(addr);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.postDelayed(()->{
			onTimeout(addr);
		}, timeoutS*1000L);
		synchronized (timeouts) {
			timeouts.put(addr, mainHandler);
		}
	}
	
	private void cancelTimeout(String addr) {
		synchronized (timeouts) {
			Handler mainHandler = timeouts.remove(addr);
			if (mainHandler != null) {
				// Each timer has its own Handler instance, so removing all its callbacks clears
				// only this address's pending timeout.
				mainHandler.removeCallbacksAndMessages(null);
			}
		}
	}
	
	private void onTimeout(String addr) {
		// Drops the timer entry for addr; a later sighting or message arms a new one.
		cancelTimeout(addr);
		BluetoothConnectionWbox wbox = null;
		synchronized (logicalConnections) {
			wbox = logicalConnections.get(addr);
		}
		if (wbox != null) {
			log.info("Wbox timed out: "+wbox.getBleAddress());
			// remove from map before throwing a timed out event to listeners!
			logicalConnections.remove(addr);
			// Because the entry is already gone, the next sighting of this MAC creates a new
			// logical connection.
			wbox.onTimedOut();
		}
	}

	@Override
	public void onFennetro(BleFennetroInfo result) {
	}

	@Override
	public void onBluetoothDeviceConnecting(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnected(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceConnectFailed(BluetoothConnectionBase gatt) {}
	@Override
	public void onBluetoothDeviceDisconnected(BluetoothConnectionBase gatt) {}

}
