/*
 * Runs the BLE scanner in one of two modes: a balanced scan filtered to whitelisted devices plus
 * two service UUIDs, or an unfiltered low-latency scan. On request it also connects to the first
 * bonded classic BT2 device whose name matches a known prefix. Each start re-arms a 30 s timer
 * whose task stops the scan and restarts it in the same mode on the main thread. Scan results, and
 * a BT2 device once connected, pass through onDevice, which records name and address in a bounded
 * log set and hands the device to the BluetoothDeviceManager; currScanMode tracks which scan is
 * live.
 */
package net.fennetro.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.bluetooth.ble.BleDataExchanger;
import net.fennetro.android.bluetooth.ble.BleUtil;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BLE scan module.
 */
public class BluetoothScanner2 extends ScanCallback {
	private static Logger log = LoggerFactory.getLogger(BluetoothScanner2.class.getSimpleName());

	private static BluetoothAdapter bluetoothAdapterSingleton;

	/**
	 * Delay after which the restart timer re-issues the scan: 30 * 1000 = 30000 ms.
	 */
	private static final long SCAN_RESTART_TIMEOUT_MILLIS = 30 * 1000L;

	enum Scanmode {
		NONE,

		BACKGROUND,

		LOW_LATENCY
	}

	/**
	 * Insertion-ordered name[address] strings, used only for logging; access is synchronized on
	 * the set because onDevice runs on the main and BT2 threads and the timer thread reads it.
	 */
	private LinkedHashSet<String> macAdvSet = new LinkedHashSet<String>();

	/** Unique Bluetooth Adapter for all BLE and BT2 operations */
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeScannerCompat bleScanner;
	private BluetoothDeviceManager bluetoothDeviceManager;
	private boolean bt2ScanActive = false;
	private Timer scanRestartTimeout;
	/**
	 * NONE after stopScanning; set by the start methods once a scan is issued.
	 */
	private Scanmode currScanMode = Scanmode.NONE;

	/**
	 * Throws FennetroRtException if the default adapter lookup throws or the adapter is switched
	 * off, so a constructed instance holds an adapter that was enabled at that moment.
	 */
	public BluetoothScanner2(BluetoothDeviceManager deviceManager) {
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Throwable e) {
			log.error("BluetoothAdapter failed: " + e.toString());
			throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "BluetoothAdapter is available");
		}
		bluetoothDeviceManager = deviceManager;
		if (!bluetoothAdapter.isEnabled()) {
			throw new FennetroRtException(ErrorCode.USER_CONFIGURATION, "BluetoothAdapter is not enabled. TODO code a dialog to do so");
		}
		bleScanner = BluetoothLeScannerCompat.getScanner();
	}

	/**
	 * Balanced scan filtered on the whitelisted devices and the UART and WBOX services.
	 */
	public synchronized void startBackgroundScanning() {
		try {
			// Stopping first cancels any running scan and its timer and resets currScanMode to
			// NONE before the new settings apply.
			stopScanning();
			if (currScanMode == Scanmode.BACKGROUND)
				return;

			currScanMode = Scanmode.BACKGROUND;
			// Hardware filtering is requested here because this scan carries filters; reports are
			// delivered one by one, with no delay and no batching.
			ScanSettings settings = new ScanSettings.Builder().setLegacy(false)
					.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
					.setReportDelay(0L)
					.setUseHardwareBatchingIfSupported(false)
					.setUseHardwareFilteringIfSupported(true)
					.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
					.build();

			List<ScanFilter> filters = new ArrayList<>();

			// Entries containing ':' are MAC addresses, all others are device names
			List<String> bleWhitelist = BleDeviceConnectorBase.getBleWhitelistNormalized();
			// An entry containing ':' becomes an exact address filter; any other entry becomes an
			// exact device-name filter.
			for (String name: bleWhitelist) {
				if (name.contains(":"))
					filters.add(new ScanFilter.Builder().setDeviceAddress(name).build());
				else
					filters.add(new ScanFilter.Builder().setDeviceName(name).build());
			}
			log.info("Starting background scanning for devices: " + String.join(", ", bleWhitelist));

			// Devices advertising either service UUID are reported too, whitelisted or not, since
			// a result passes if it matches any one filter.
			filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleDataExchanger.UART_SERVICE_UUID.toString())).build());
			filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleDataExchanger.WBOX_SERVICE_UUID.toString())).build());

			// The timer is armed before startScan, so if startScan throws, the catch below logs it
			// and the timer still restarts the background scan later.
			scheduleRestartTimer();
			bleScanner.startScan(filters, settings, this);

		} catch (Throwable e) {
			log.error("BLE background scan failed: " + e.getMessage());
		}
	}

	public synchronized void startLowLatencyScanning() {
		try {
			// With the screen off, a low-latency request is replaced by the balanced, filtered
			// scan.
			if (isScreenOff()) {
				startBackgroundScanning();
				return;
			}

			// A running low-latency scan is left as is, so repeated calls do not reset its timer.
			if (currScanMode == Scanmode.LOW_LATENCY)
				return;

			log.info("Start low latency scanning. oldScanMode=" + currScanMode.toString());
			if (currScanMode != Scanmode.NONE)
				stopScanning();

			ScanSettings settings = new ScanSettings.Builder().setLegacy(false)
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(0L)
					.setUseHardwareBatchingIfSupported(false)
					.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
					.build();

			// Null filters: every advertisement is reported.
			bleScanner.startScan(null, settings, this);
			scheduleRestartTimer();

			// Set only after startScan returns; if it throws, currScanMode stays NONE and no
			// restart timer is armed, so a later call tries again.
			currScanMode = Scanmode.LOW_LATENCY;

		} catch (Throwable e) {
			log.error("BLE passive scanning failed: " + e.getMessage());
		}
	}

	/**
	 * PowerManager.isInteractive is false while the device is not ready for user interaction, such
	 * as with the screen off.
	 */
	private boolean isScreenOff() {
		PowerManager pm = (PowerManager) FennetroApplication.instance().getSystemService(Context.POWER_SERVICE);
		return ! pm.isInteractive();
	}


	/**
	 * Start user requested BLE active discovery, library needs higher UX level LOW_LATENCY.
	 */
	public synchronized void startActiveScanning() {
		startActiveScanning(false, true);
	}

	/**
	 * forceNoBt2 limits the call to the BLE low-latency scan; otherwise the BT2 search runs on a
	 * new thread when the legacy-connection setting, which defaults to true, is on, because that
	 * search connects sockets and blocks.
	 */
	public synchronized void startActiveScanning(boolean forceNoBt2, boolean showToast) {
		try {
			log.info("Start active scanning");
			if (showToast)
				showToast(R.string.lang_ble_scan);

			startLowLatencyScanning();

			if (forceNoBt2)
				return;

			boolean useBt2 = KeyValueSettingsStore.instance().getBoolean("config_page_royalfix_legacy_connection", true);
			if (useBt2) {
				// For BTL active scanning must start BT2 search
				new Thread() {
					public void run() {
						scanBt2InThread();
					}
				}.start();
			}

		} catch (Throwable e) {
			log.error("BLE active scanning failed: " + e.getMessage());
		}
	}




	/**
	 * Only when the boolean resource marks this build as the telematics variant does leaving the
	 * foreground switch to the background scan; otherwise this does nothing.
	 */
	public void onStop() {
		boolean isBluetoothServiceVariant = FennetroApplication.instance().getResources().getBoolean(R.bool.oem_app_is_telematics_variant);

		if (isBluetoothServiceVariant) {
			startBackgroundScanning();
		}
	}

	/**
	 * Returns to low latency, or to the background scan if the screen is off.
	 */
	public void onResume() {
		startLowLatencyScanning();
	}

	private synchronized void cancelScanRestartTimer() {
		if (scanRestartTimeout != null) {
			scanRestartTimeout.cancel();
			scanRestartTimeout = null;
		}
	}

	/** Scanning may stop after some time, ensure scanner is alive */
	private synchronized void scheduleRestartTimer() {
		// Only one timer exists at a time; each arm cancels the previous one.
		cancelScanRestartTimer();
		// A new java.util.Timer per arm, so the task runs on that timer's own thread, not on the
		// main thread.
		scanRestartTimeout = new Timer();
		scanRestartTimeout.schedule(new TimerTask() {
			@Override
			public void run() {
				// The mode is read before posting because the stop posted next resets currScanMode
				// to NONE, and the restart must use the mode that was live.
				Scanmode scanMode = currScanMode;
				log.info("Restarting BLE scanner due to android max scan duration limitation. Old scan mode: " + scanMode);

				synchronized (macAdvSet) {
					log.info("Last 50 devices seen since startup: " + macAdvSet.toString());
				}

				// Both posts go to the main looper in order, so the stop runs before the restart.
				new Handler(Looper.getMainLooper()).post(() -> stopScanning());
				new Handler(Looper.getMainLooper()).post(() -> startScanning(scanMode));
			}
		}, SCAN_RESTART_TIMEOUT_MILLIS);
	}


	/**
	 * Dispatches the mode captured by the restart timer; NONE just stops again.
	 */
	private void startScanning(Scanmode scanMode) {
		switch (scanMode) {
			case BACKGROUND:
				startBackgroundScanning();
				break;

			case LOW_LATENCY:
				startLowLatencyScanning();
				break;

			case NONE:
				stopScanning();
				break;
		}
	}


	/**
	 * Stop BLE scanning and reset the BT2 scan flag.
	 */
	public synchronized void stopScanning() {
		log.info("stopScanning. oldScanMode=" + currScanMode.toString());
		// stopScan is called even when no scan is running.
		bleScanner.stopScan(this);
		cancelScanRestartTimer();
		bt2ScanActive = false;
		currScanMode = Scanmode.NONE;
	}

	/** CONNECT to the first usable bonded BT2 device */
	private void scanBt2InThread() {
		// Skips the search when the BT location provider already has a remote connected, or when a
		// BT2 search is already marked active.
		RtkLocationProvider locationProvider = (RtkLocationProvider) FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
		if ( (locationProvider != null && locationProvider.isBluetoothRemoteConnected()) || bt2ScanActive)
			return;

		bt2ScanActive = true;

		Set<String> failedConnects = new HashSet<>();
		showToast(R.string.lang_bt2_scan);

		try {
			Set<BluetoothDevice> bondedDeviceSet = bluetoothAdapter.getBondedDevices();

			// failedConnects is still empty here, so this returns only when no device is bonded.
			if (failedConnects.size() == bondedDeviceSet.size()) {
				if (bondedDeviceSet.size() == 0) {
					log.info("No BT2 device is bonded, check your Bluetooth Android settings");
				}
				return;
			}

			log.info("Started scanning for BT2 'wt-', checking " + bondedDeviceSet.size() + " devices ...");

			for (BluetoothDevice bluetoothDevice : bondedDeviceSet) {
				String name = bluetoothDevice.getName();

				// Only the name prefix is checked; devices with other names are not tried.
				if (!isBt2DeviceUseful(bluetoothDevice, name, BluetoothDeviceType.BT2, 0)) {
					continue;
				}
				

				try {
					// CANCEL discovery to preserve device resources
					bluetoothAdapter.cancelDiscovery();
					
					BluetoothDeviceFennetro localDeviceFennetro = new BluetoothDeviceFennetro(name, bluetoothDevice, BluetoothDeviceType.BT2);
					// In the shown paths bt2Connect reports failure as false instead of throwing,
					// so a failed device falls through to the next one; the first success is
					// handed to onDevice and ends the search.
					boolean connected = localDeviceFennetro.bt2Connect();
					if (connected) {
						onDevice(localDeviceFennetro, null);
						log.info("Connected socket " + localDeviceFennetro.toString() + ", cancel discovery");
						return;
					}
				} catch (final Throwable e) {
					log.warn("Connecting to " + bluetoothDevice.getName() + " " + bluetoothDevice.getAddress() + " failed: " + e.toString());
					failedConnects.add(bluetoothDevice.getAddress());
				}
			}

			log.info("Found no usable BT2 'wt-'device for RTK operation");

		} catch (final SecurityException e) {
			log.error("Bluetooth LE scan, missing 'Nearby devices' permission? : " + e.getMessage());
			showToastLong(R.string.lang_ble_scan_permission);

		} catch (final Throwable e) {
			log.error("Bluetooth LE scan, internal error: " + e.getMessage());
			FennetroApplication.instance().showToastAndLog(e.getMessage(), Toast.LENGTH_LONG);
			showToastLong(R.string.toast_error_internal);

		} finally {
			// Cleared on every exit, including the early returns, so a later active scan can
			// search again.
			bt2ScanActive = false;
		}
	}

	/**
	 * The log line is written only the first time a name[address] pair is seen, but the manager is
	 * called for every result.
	 */
	private void onDevice(BluetoothDeviceFennetro deviceFennetro, BluetoothDeviceFennetro.ScanResultFennetro scanResultFennetro) {
		synchronized (macAdvSet) {
			if (!macAdvSet.contains(deviceFennetro.getNameAndAddress())) {

				log.info("Received BLE advertise from " + deviceFennetro.getNameAndAddress() + ", checking usefulness ...");
				// Removes the oldest entries while more than 50 remain, then adds one, so the set
				// holds at most 51 entries.
				while (macAdvSet.size() > 50)
					macAdvSet.remove(macAdvSet.iterator().next());

				macAdvSet.add(deviceFennetro.getNameAndAddress());
			}
		}
		
		bluetoothDeviceManager.onScanResult(deviceFennetro, scanResultFennetro);
	}

	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		// Only the wrapper is built in the callback; onDevice is posted to the main looper.
		final BluetoothDeviceFennetro deviceFennetro = new BluetoothDeviceFennetro(result.getDevice().getName(), result.getDevice(), BluetoothDeviceType.BLE5, result);

		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> onDevice(deviceFennetro, deviceFennetro.getScanResult()));
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		List<BluetoothDeviceFennetro> devices = new ArrayList<>();
		for (ScanResult result: results) {
			// Batch results take the name from the scan record rather than from the device object.
			devices.add(new BluetoothDeviceFennetro(result.getScanRecord().getDeviceName(), result.getDevice(), BluetoothDeviceType.BLE5, result));
		}

		Handler handler = new Handler(Looper.getMainLooper());
		// One post delivers the whole batch in order.
		handler.post(() -> {
			for (BluetoothDeviceFennetro deviceFennetro: devices) {
				onDevice(deviceFennetro, deviceFennetro.getScanResult());
			}
		});
	}

	@Override
	public void onScanFailed(int errorCode) {
		try {
			// BleUtil turns the error code into text for the log; anything it throws goes to the
			// crash reporter instead of escaping the callback.
			log.warn("onScanFailed: " + BleUtil.toScanResultStr(errorCode));

		} catch (final Throwable e) {
			CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
		}
	}


	/**
	 * Toasts are shown only while the app has a current activity; the short and long variants
	 * differ only in duration.
	 */
	private void showToastLong(int stringRes) {
		if (FennetroApplication.instance().getFennetroActivity() != null)
			FennetroApplication.instance().showToastAndLog(FennetroApplication.instance().getResources().getString(stringRes), Toast.LENGTH_LONG);
	}

	private void showToast(int stringRes) {
		if (FennetroApplication.instance().getFennetroActivity() != null)
			FennetroApplication.instance().showToastAndLog(FennetroApplication.instance().getResources().getString(stringRes), Toast.LENGTH_SHORT);
	}




	/**
	 * Accepts only devices whose name starts with one of the known BT2 prefixes.
	 */
	public boolean isBt2DeviceUseful(BluetoothDevice device, String deviceName, BluetoothDeviceType deviceType, int rssi) {
		// Only the name decides: deviceName is used when non-empty, else the device's own name,
		// else an empty string. For example "wt-g12" passes, while "wt-x" passes only if it starts
		// with the prefix from getRoyalFixDevicePrefix.
		if (device == null)
			return false;

		String name = (deviceName == null || deviceName.length() <= 0) ? device.getName() : deviceName;
		if (name == null)
			name = "";

		String address = device.getAddress();
		return (name.startsWith(RtkLocationProvider.getRoyalFixDevicePrefix())
				|| name.startsWith("wt-b9")
				|| name.startsWith("wt-g")
				|| name.startsWith("wt-uart-")
				|| name.startsWith("Nordic"));
	}


}
