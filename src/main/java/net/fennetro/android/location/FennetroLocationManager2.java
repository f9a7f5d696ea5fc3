/*
 * Keeps one process-wide set of location providers (platform network and GPS, plus a Bluetooth RTK
 * provider) and funnels their fixes into a single "best" location that is passed on to registered
 * receivers and to the script engine. Providers call back into onUpdateLocation,
 * onUpdateLocationSecondary and onSatelliteInfo; each fix has its timestamp corrected, is checked
 * against the last accepted fix, may be shifted by a lever device, and is then posted to the main
 * looper for delivery. Lifecycle calls must be paired: onStart marks the app as foreground, and
 * onStop or onDestroy decide whether providers are destroyed or kept alive under a partial wake
 * lock. The last known location is saved to shared preferences on every stop and restored in the
 * constructor.
 */
package net.fennetro.android.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.IPermissionResultReceiver;
import net.fennetro.android.activity.FennetroPermissionChecker;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.bluetooth.BluetoothDeviceManager;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.openstreetmap.geometry.GeometryUtil;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.genui.JsEventType;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PathId;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FennetroLocationManager2 implements I_LocationProviderCallback
{
	public static final String LOCATION_PROVIDER_GPS = LocationManager.GPS_PROVIDER;
	public static final String LOCATION_PROVIDER_NETWORK = LocationManager.NETWORK_PROVIDER;
	public static final String LOCATION_PROVIDER_PASSIVE = LocationManager.PASSIVE_PROVIDER;
	public static final String LOCATION_PROVIDER_BT = "RtkLocationProvider";

	private static Logger log = LoggerFactory.getLogger(FennetroLocationManager2.class.getName());
	private static FennetroLocationManager2 instance = null;

	/**
	 * Number of times the no-GPS dialog was shown since the last resetGpsAlertShown; once it is 1
	 * or more, a toast is shown instead.
	 */
	private int gpsAlertShown;
	private PowerManager powerManager;
	private WakeLock wakeLock;

	/**
	 * Keyed by the LOCATION_PROVIDER_* constants; this map is also used as the lock for provider
	 * changes and lookups.
	 */
	private Map<String, I_LocationProvider> locationProviders = new HashMap<String, I_LocationProvider>();
	/**
	 * Weak references, so a receiver that is never unregistered can still be garbage collected;
	 * cleared references are pruned during delivery.
	 */
	private Set<WeakReference<I_LocationUpdateReceiver>> updateReceivers = new HashSet<WeakReference<I_LocationUpdateReceiver>>();
	private Location lastKnownLocation;
	private I_LocationProvider currentBestProvider;
	private long lastLocationUpdateSystemTimeMillis;
	private boolean isAppInForeground = false;

	private boolean userDeclinedGpsPermission = false;

	/**
	 * Latest fix per device role; the "loc" entry is filled from accepted main fixes and the other
	 * roles from secondary fixes.
	 */
	private Map<GnssDeviceRole, LocationGpsData> lastPerRoleLocations = new HashMap<GnssDeviceRole, LocationGpsData>();
	private BluetoothDeviceConfig configLocationLever;

	/**
	 * Sliding window of at most 10 samples of wall clock minus fix time, used to derive
	 * htsGtsOffsetMillis as their median.
	 */
	private LinkedList<Long> lastHtsGtsOffsets = new LinkedList<Long>();
	private long htsGtsOffsetMillis = 0;
	private boolean loggedSystemTimeCorrection = false;

	// BT state changed listener
	private BroadcastReceiver btStateChangedReceiver = new BroadcastReceiver()
	{
		// Only Bluetooth adapter on, a connected state, an ACL connection or a found device
		// trigger a provider refresh, which runs without an error toast.
		@SuppressLint("NewApi")
		public void onReceive(android.content.Context context, Intent intent)
		{
			boolean refresh = false;
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if(state == BluetoothAdapter.STATE_ON)
				{
					refresh = true;
				}
			} else if(intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED))
			{
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
				if(state == BluetoothAdapter.STATE_CONNECTED)
				{
					refresh = true;
				}
			} else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)
					|| intent.getAction().equals(BluetoothDevice.ACTION_FOUND))
			{
				refresh = true;
			}

			if(refresh)
			{
				refreshLocationProviders(false);
			}
		};
	};

	/**
	 * Objects that ask for providers to stay active while paused; it is a set, so adding the same
	 * sender twice still needs only one free call.
	 */
	private Set<Object> forceLocationUpdateDuringPause = new HashSet<Object>();

	// STATIC
	public static FennetroLocationManager2 getInstance()
	{
		// Created lazily on first call, so the application instance must exist by then because the
		// constructor reads its services and preferences.
		if(instance == null)
		{
			instance = new FennetroLocationManager2();
		}
		return instance;
	}

	@SuppressLint({ "NullPointerException", "NewApi" })
	private FennetroLocationManager2()
	{
		powerManager = (PowerManager)FennetroApplication.instance().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "watcheedroid:FennetroLocationManager2");

		SharedPreferences prefs = FennetroApplication.instance().sharedPreferences;
		// Restores the fix saved by performStop; coordinates are stored as longs scaled by 1e8, so
		// a stored 4812345678 becomes latitude 48.12345678.
		lastKnownLocation = new Location(prefs.getString("config_last_known_provider", "none"));
		lastKnownLocation.setAccuracy(prefs.getFloat("config_last_known_accuracy", 999f));
		lastKnownLocation.setLatitude(prefs.getLong("config_last_known_lat", 0) / 100000000.);
		lastKnownLocation.setLongitude(prefs.getLong("config_last_known_lon", 0) / 100000000.);
		lastKnownLocation.setTime(prefs.getLong("config_last_known_timestamp", 0));

		// The receiver registration is posted to the constructing thread's looper, so it runs
		// after the initial refreshLocationProviders below has already started.
		new Handler().post(() -> {
			// RECEIVER_EXPORTED is only passed from Android 13 on; older versions get flags of 0.
			final int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? Context.RECEIVER_EXPORTED : 00;
			IntentFilter intent = new IntentFilter();
			intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
			intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			FennetroApplication.instance().registerReceiver(btStateChangedReceiver, intent, flags);
		});
		refreshLocationProviders(false);
	}

	/**
	 * Returns false and prompts the user when the platform GPS provider is off; callers such as
	 * BLE scanning depend on it being on.
	 */
	public boolean isGpsEnabledAndAsk()
	{
		LocationManager locationManager = (LocationManager)FennetroApplication.instance().getSystemService(Context.LOCATION_SERVICE);
		if(!locationManager.isProviderEnabled(LOCATION_PROVIDER_GPS))
		{
			log.info("GPS disabled, BLE scan will fail");
			showAlertDialogNoGps();
			return false;
		}
		return true;
	}

	public void resetGpsAlertShown()
	{
		gpsAlertShown = 0;
	}

	@SuppressLint("NewApi")
	private void showAlertDialogNoGps()
	{
		try
		{
			// After the first dialog, later calls until the next reset only show a toast, so the
			// user is not shown a stack of dialogs.
			if(gpsAlertShown >= 1)
			{
				Resources res = FennetroApplication.instance().getApplicationContext().getResources();
				FennetroApplication.instance().showToastAndLog(res.getString(R.string.dialog_gps_ble_disabled));
				return;
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(FennetroApplication.instance().getFennetroActivity());
			Resources res = FennetroApplication.instance().getApplicationContext().getResources();
			builder.setMessage(res.getString(R.string.dialog_gps_ble_disabled))
			.setCancelable(false)
			.setPositiveButton(R.string.lang_yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int id)
				{
					try
					{
						FennetroApplication.instance().getFennetroActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}catch(Throwable ex){ CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroLocationManager2.this, "dialog_gps_ble_disabled", ex); }
				}
			})
			.setNegativeButton(R.string.lang_no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int id)
				{
					try
					{
						dialog.cancel();
					}catch(Throwable ex){ CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroLocationManager2.this, "dialog_gps_ble_disabled", ex); }
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
			gpsAlertShown++;
		}catch(Throwable ex)
		{
			// Any failure while building or showing the dialog, for example when there is no
			// activity yet, is only logged and the method returns normally.
			log.info("Unable to start dialog to request GPS enabling, probably during startup phase: " + ex.getMessage());
		}
	}

	public FennetroActivity getActivity()
	{
		return FennetroApplication.instance().getFennetroActivity();
	}

	public I_LocationProvider getLocationProvider(String type)
	{
		synchronized(locationProviders)
		{
			return locationProviders.get(type);
		}
	}

	/**
	 * Used together with freeLocationUpdateDuringPause; while any sender is registered,
	 * performStop keeps providers running in the background.
	 */
	public void forceLocationUpdateDuringPause(Object sender)
	{
		forceLocationUpdateDuringPause.add(sender);
	}

	public void freeLocationUpdateDuringPause(Object sender)
	{
		forceLocationUpdateDuringPause.remove(sender);
	}

	public void onStop()
	{
		// Clearing the declined flag here lets the next refreshLocationProviders ask for
		// permissions again after the app comes back.
		userDeclinedGpsPermission = false;
		resetGpsAlertShown();
		performStop(false);
	}

	public void onDestroy()
	{
		performStop(true);
		if(wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	private void performStop(boolean isDestroy)
	{
		// Background need is decided from three sources: a live receiver that wants background
		// updates, any forced sender, or a started tracking session with the always-active
		// setting. On destroy none of them are checked, so providers are always destroyed.
		isAppInForeground = false;

		boolean anyBackgroundListener = false;
		if(!isDestroy)
		{
			synchronized(updateReceivers)
			{
				for(WeakReference<I_LocationUpdateReceiver> ref : updateReceivers)
				{
					I_LocationUpdateReceiver obj = ref.get();
					if(obj != null && obj.requiresUpdatesInBackground())
					{
						log.info("Location receiver " + obj.getClass().getName() + " wants background location updates");
						anyBackgroundListener = true;
						break;
					}
				}
			}

			if(forceLocationUpdateDuringPause.size() > 0)
			{
				log.info("Forced background location updates: " + forceLocationUpdateDuringPause.size());
				anyBackgroundListener = true;
			}

			I_ServiceInterface service = FennetroApplication.instance().service(false);
			if(service != null && service.getTrackingManager().isStarted())
			{
				SharedPreferences prefs = FennetroApplication.instance().sharedPreferences;
				if(prefs.getBoolean("config_gps_always_active", PreferenceKeys.BOOLEAN_KEEP_GPS_ACTIVE_DEFAULT))
				{
					log.info("Keeping background location updates due to settings and enabled tracking");
					anyBackgroundListener = true;
				}
			}
		}

		if(!anyBackgroundListener)
		{
			log.info("onPause without anyone needing background location updates. Disabling location providers");
			synchronized(locationProviders)
			{
				// Each provider is destroyed on its own thread so the caller does not wait for
				// provider shutdown.
				for(final I_LocationProvider provider : locationProviders.values())
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								provider.destroy();
							}catch(Throwable ex){ CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroLocationManager2.this, "", ex); }
						}
					}, "I_LocationProvider.destroy").start();
				}
			}
		} else
		{
			log.info("onPause with need for background location updates. Keeping updates active and acquire wakelock");
			if(!wakeLock.isHeld())
			{
				// Acquired without a timeout. It stays held until onStart or onDestroy releases it.
				wakeLock.acquire();
			}
			if(!wakeLock.isHeld())
			{
				log.error("Unexpected: Wakelock not held after acquired");
			}
		}

		// The last known location is saved on every stop, whether or not providers keep running;
		// the (long) cast truncates toward zero after scaling by 1e8.
		SharedPreferences prefs = FennetroApplication.instance().sharedPreferences;
		Editor editor = prefs.edit();
		editor.putString("config_last_known_provider", lastKnownLocation.getProvider());
		editor.putLong("config_last_known_timestamp", lastKnownLocation.getTime());
		editor.putFloat("config_last_known_accuracy", lastKnownLocation.getAccuracy());
		editor.putLong("config_last_known_lat", (long)(lastKnownLocation.getLatitude() * 100000000));
		editor.putLong("config_last_known_lon", (long)(lastKnownLocation.getLongitude() * 100000000));
		editor.apply();
	}

	public void onStart()
	{
		// Foreground mode needs no wake lock, so one acquired by performStop is released here;
		// doRefresh then sees isAppInForeground and keeps providers alive.
		isAppInForeground = true;
		if(wakeLock.isHeld())
		{
			log.info("onResume: releasing location update wakelock");
			wakeLock.release();
		}
	}

	public void onStartWithService()
	{
		refreshLocationProviders(false);
	}

	public boolean isInForeground()
	{
		return isAppInForeground;
	}

	/**
	 * Does nothing once the user declined a permission, until onStop clears that flag. The
	 * permission list differs from Android 12 on, where the BLUETOOTH and BLUETOOTH_ADMIN
	 * permissions are replaced by BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
	 */
	public synchronized void refreshLocationProviders(boolean displayErrorToast)
	{
		if(userDeclinedGpsPermission)
			return;

		synchronized(locationProviders)
		{
			String[] perms = new String[]{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN
			};
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				perms = new String[]{
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT,
				};
			}
			FennetroPermissionChecker.getInstance(FennetroApplication.instance()).askUserForPermission(perms, new IPermissionResultReceiver() {
				@Override
				public void onPermissionResultReceived(String permission, boolean granted) {
					// Each granted result triggers a full doRefresh; a single denial blocks
					// further refreshes and shows a toast if an activity is present.
					if(granted)
					{
						doRefresh(displayErrorToast, permission);
					}
					else
					{
						userDeclinedGpsPermission = true;
						FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
						if(activity != null)
						{
							Toast.makeText(activity, R.string.lang_location_no_gps, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
		}
	}

	/**
	 * Never returns null; when no location exists a placeholder with provider "none" and accuracy
	 * 999 is created and kept.
	 */
	public synchronized Location getLastKnownLocation()
	{
		if(lastKnownLocation == null)
		{
			lastKnownLocation = new Location("none");
			lastKnownLocation.setAccuracy(999);
		}
		return lastKnownLocation;
	}

	public synchronized I_LocationProvider getLastKnownLocationProvider()
	{
		return currentBestProvider;
	}

	@SuppressLint("NewApi")
	private synchronized void doRefresh(boolean displayErrorToast, String permission)
	{
		// When the app is in the background and no wake lock is held, all providers are destroyed
		// but stay in the map, so a later refresh can reinitialise them.
		if(!this.isAppInForeground && !wakeLock.isHeld())
		{
			// e.g. after onDestroy
			for(final I_LocationProvider provider : locationProviders.values())
			{
				provider.destroy();
			}
			return;
		}

		try
		{
			SharedPreferences psharedPreferences = FennetroApplication.instance().sharedPreferences;
			// The network provider is created only when the preference is on and coarse location
			// is granted; when the preference is off it is destroyed and removed; when the
			// preference is on but permission is missing, it is left as is.
			boolean reqNetwork = psharedPreferences.getBoolean("config_tracking_use_network_provider", false);
			if(reqNetwork && ContextCompat.checkSelfPermission(FennetroApplication.instance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				I_LocationProvider provider = locationProviders.get(LOCATION_PROVIDER_NETWORK);
				if(provider == null)
				{
					provider = new DefaultLocationProvider(LOCATION_PROVIDER_NETWORK, this);
				}
				// A provider whose reInit returns false is removed from the map, so lookups and
				// hasAnyLocationProvider no longer see it.
				if(provider.reInit(displayErrorToast, permission))
				{
					locationProviders.put(LOCATION_PROVIDER_NETWORK, provider);
				} else
				{
					locationProviders.remove(LOCATION_PROVIDER_NETWORK);
				}
			} else
			if(!reqNetwork)
			{
				I_LocationProvider provider = locationProviders.get(LOCATION_PROVIDER_NETWORK);
				if(provider != null)
				{
					provider.destroy();
					locationProviders.remove(LOCATION_PROVIDER_NETWORK);
				}
			}
		}catch(Throwable ex)
		{
			log.warn("Unable to create network location provider");
		}

		// Each provider type has its own try block so a failure in one does not stop the others
		// from being refreshed.
		try
		{
			if(ContextCompat.checkSelfPermission(FennetroApplication.instance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				I_LocationProvider provider = locationProviders.get(LOCATION_PROVIDER_GPS);
				if(provider == null)
				{
					provider = new DefaultLocationProvider(LOCATION_PROVIDER_GPS, this);
				}
				if(provider.reInit(displayErrorToast, permission))
				{
					locationProviders.put(LOCATION_PROVIDER_GPS, provider);
				} else
				{
					locationProviders.remove(LOCATION_PROVIDER_GPS);
				}
			}
		}catch(Throwable ex)
		{
			log.warn("Unable to create gps location provider");
		}

		try
		{
			String[] perms = new String[]{
					Manifest.permission.BLUETOOTH,
					Manifest.permission.BLUETOOTH_ADMIN
			};
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				perms = new String[]{
						Manifest.permission.BLUETOOTH_SCAN,
						Manifest.permission.BLUETOOTH_CONNECT,
				};
			}
			// The RTK provider is only created or reinitialised when every Bluetooth permission
			// for this Android version is granted.
			boolean noPermission = false;
			for(String perm : perms)
			{
				if(ContextCompat.checkSelfPermission(FennetroApplication.instance(), perm) != PackageManager.PERMISSION_GRANTED)
				{
					noPermission = true;
					break;
				}
			}
			if(noPermission == false)
			{
				I_LocationProvider provider = locationProviders.get(LOCATION_PROVIDER_BT);
				if(provider == null)
				{
					provider = new RtkLocationProvider(this);
				}
				if(provider.reInit(displayErrorToast, permission))
				{
					locationProviders.put(LOCATION_PROVIDER_BT, provider);
				} else
				{
					locationProviders.remove(LOCATION_PROVIDER_BT);
				}
			}
		}catch(Throwable ex)
		{
			log.warn("Unable to connect to RTK Rover: " + ex.getMessage());
		}
	}

	public boolean isBluetoothRtkRemoteConnected()
	{
		I_LocationProvider provider = locationProviders.get(LOCATION_PROVIDER_BT);
		if(provider == null)
			return false;

		// The cast holds because doRefresh only ever stores an RtkLocationProvider under
		// LOCATION_PROVIDER_BT.
		RtkLocationProvider rtkProvider = (RtkLocationProvider)provider;
		if(rtkProvider.isBluetoothRemoteConnected())
			return true;

		return false;

	}

	public boolean isProviderEnabled(String providerType)
	{
		I_LocationProvider provider = getLocationProvider(providerType);
		if(provider == null)
			return false;
		return provider.isActive();
	}

	/**
	 * True as soon as one registered provider reports itself active; an empty map gives false.
	 */
	public boolean hasAnyLocationProvider()
	{
		synchronized(locationProviders)
		{
			for(I_LocationProvider provider : locationProviders.values())
			{
				if(provider.isActive())
					return true;
			}

			return false;
		}
	}

	public boolean isHoldingWakelock()
	{
		return wakeLock.isHeld();
	}

	public long getLastLocationUpdateSystemTimeMillis()
	{
		return lastLocationUpdateSystemTimeMillis;
	}

	/**
	 * A fix from the same provider as the last accepted fix is always used. A fix from another
	 * provider must beat the old accuracy, which is relaxed by 0.5 m per second of age after a 1
	 * second margin. Example: old accuracy 5 m, new fix 11 s later gives deltaSec 10 and
	 * minAccuracy 10; a new accuracy of 8 switches provider, while 10.005 m counts as equal and
	 * only switches for the RTK provider if also below 10.
	 */
	private boolean checkUseProvider(I_LocationProvider provider, Location location)
	{
		if(lastKnownLocation != null && !lastKnownLocation.getProvider().equals(location.getProvider()))
		{
			double devTimeNanos = location.getElapsedRealtimeNanos() - lastKnownLocation.getElapsedRealtimeNanos();;
			double deltaSec = Math.max(0, devTimeNanos / 1000 / 1000 / 1000 - 1); // margin of 1 sec for jitter
			double minAccuracy = lastKnownLocation.getAccuracy() + 0.5 * deltaSec;
			if((!FennetroConstants.equals(minAccuracy, location.getAccuracy(), 0.01)
					|| provider.getProviderName().equals(LOCATION_PROVIDER_BT)) && minAccuracy > location.getAccuracy())
			{
				log.info("Switching active location provider: " + lastKnownLocation.getProvider() + "->" + location.getProvider());
				log.info("deltasec: " + deltaSec + ", old accuracy: " + lastKnownLocation.getAccuracy() + ", new accuracy: " + location.getAccuracy());
				return true;
			}
			return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void applySystemTimeOffsets(Location location)
	{
		// Example: wall clock 10000 and fix time 7000 add an offset of 3000 ms. With 10 samples
		// the sorted list is read at index 5, the upper of the two middle values.
		long xtsGtsDeltaMillis = System.currentTimeMillis() - location.getTime();
		lastHtsGtsOffsets.add(xtsGtsDeltaMillis);

		while(lastHtsGtsOffsets.size() > 10)
		{
			lastHtsGtsOffsets.removeFirst();
		}
		List<Long> sorted = lastHtsGtsOffsets.stream().sorted().collect(Collectors.toList());
		htsGtsOffsetMillis = sorted.get(lastHtsGtsOffsets.size() / 2);

		if(location instanceof LocationGpsData)
		{
			LocationGpsData locGps = (LocationGpsData)location;
			GpsData gpsData = locGps.getGpsData();
			correctTimestampToActual(gpsData);
		}
	}

	/**
	 * Example: ts 10000 and GNSS timestamp 7000 differ by 3000 ms, above the 1500 ms threshold;
	 * with htsGtsOffsetMillis 3000 the "ts" entry becomes the ISO string for 7000. Nothing changes
	 * while the offset is still 0, and the warning is logged only once per manager.
	 */
	public void correctTimestampToActual(GpsData gpsData)
	{
		long ts = gpsData.getTimestampMillis();
		long xtsGtsDeltaMillis = ts - gpsData.getGpsTimestampMillis();
		// keep the original timestamp as hts and shift ts by the median host/GNSS offset
		if(Math.abs(xtsGtsDeltaMillis) > 1500 && htsGtsOffsetMillis != 0)
		{
			if(!loggedSystemTimeCorrection)
			{
				loggedSystemTimeCorrection = true;
				log.warn("Detected Device/GNSS time offset of " + Math.abs(xtsGtsDeltaMillis) + "ms. Correcting ts and adding hts to GpsData, correcting by " + htsGtsOffsetMillis + "ms");
			}
			gpsData.getStd(true).put("hts", new GpsDataTrivialValue(IsoDateParser.getTimestampUTCIsoStrT(ts)));
			ts -= htsGtsOffsetMillis;
			gpsData.getStd(true).put("ts", new GpsDataTrivialValue(IsoDateParser.getTimestampUTCIsoStrT(ts)));
		}
	}

	public synchronized void onUpdateLocation(final I_LocationProvider provider, final Location location, BluetoothConnectionRtk connection)
	{
		// The update time and the offset window are updated before the acceptance check, so
		// rejected fixes still count toward both.
		lastLocationUpdateSystemTimeMillis = System.currentTimeMillis();

		applySystemTimeOffsets(location);

		if(!checkUseProvider(provider, location))
			return;

		final BluetoothDeviceConfig config0 = connection == null ? null : FennetroApplication.instance().service(true).getBluetoothDeviceManager().getDeviceConfigsAll(false).get(connection.getRemoteBtName());
		lastKnownLocation = location;
		currentBestProvider = provider;

		if(location instanceof LocationGpsData)
		{
			lastPerRoleLocations.put(GnssDeviceRole.loc, (LocationGpsData)location);
		}

		// lever into main gps data
		LocationGpsData lastDataLeverAux = lastPerRoleLocations.get(GnssDeviceRole.locLev);
		// A lever fix at most 5000 ms older than this fix moves the position along the line from
		// this fix toward the lever device by the lever config's offset in centimetres.
		if(lastDataLeverAux != null && location.getTime() - lastDataLeverAux.getTime() <= 5000)
		{
			GeoPoint data = GeometryUtil.interpolateAlongLine(
					new GeoPoint(location.getLatitude(), location.getLongitude()),
					new GeoPoint(lastDataLeverAux.getLatitude(), lastDataLeverAux.getLongitude()),
					configLocationLever.getPositionLeverOffsetCm());
			// The new LocationGpsData is built from location before its coordinates are
			// overwritten, and is handed on as a secondary update together with the connection.
			final Location locationGpsCopy = new LocationGpsData(location);
			final BluetoothConnectionRtk connectionFinal = connection;
			onUpdateLocationSecondary(provider, locationGpsCopy, connectionFinal);
			location.setLatitude(data.getLatitude());
			location.setLongitude(data.getLongitude());
		}

		// install in GpsData
		if(location instanceof LocationGpsData)
		{
			LocationGpsData locGps = (LocationGpsData)location;
			GpsData gpsData = locGps.getGpsData();

			// Attaches a GnssInfo per role to this fix, skipping role fixes more than 1500 ms old
			// by elapsed realtime and those without a device config or with the disabled role.
			for(LocationGpsData locGpsAux : lastPerRoleLocations.values())
			{
				long ts = SystemClock.elapsedRealtimeNanos();
				long deltaMillis = (ts - locGpsAux.getElapsedRealtimeNanos()) / 1000 / 1000;
				if(deltaMillis > 1500)
					continue; // More than 1500ms (1.5 sec) old

				if(locGpsAux.getDeviceConfig() != null && locGpsAux.getDeviceConfig().getDeviceRole() != GnssDeviceRole.locDisabled)
				{
					GnssInfo gnssInfo = new GnssInfo(locGpsAux.getGpsData().getGnssInfoMain());
					gpsData.getStd(true).put(new PathId(locGpsAux.getDeviceConfig().getDeviceRole().toString()), gnssInfo);
				}
			}
		}

		final BluetoothDeviceConfig config = config0;
		// Delivery runs on the main looper; iterating a copy of the receiver set allows cleared
		// references to be removed during the loop.
		new Handler(Looper.getMainLooper()).post(() -> {
			fireScriptletEvent(location, config);
			synchronized(updateReceivers)
			{
				for(WeakReference<I_LocationUpdateReceiver> ref : new ArrayList<>(updateReceivers))
				{
					I_LocationUpdateReceiver obj = ref.get();
					if(obj == null)
					{
						updateReceivers.remove(ref);
					} else
					{
						obj.onUpdateLocation(location);
					}
				}
			}
		});
	}

	/**
	 * Secondary fixes need a connection whose remote Bluetooth name maps to a device config with a
	 * role other than locDisabled; others are dropped silently.
	 */
	public synchronized void onUpdateLocationSecondary(final I_LocationProvider provider, final Location location, final BluetoothConnectionRtk device)
	{
		if(device == null)
			return;

		String deviceBtName = device != null ? device.getRemoteBtName() : null;
		BluetoothDeviceManager deviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
		final BluetoothDeviceConfig config = deviceManager.getDeviceConfigsAll(false).get(deviceBtName);
		if(config == null || config.getDeviceRole() == GnssDeviceRole.locDisabled)
			return;

		// Remembering the lever config here is what onUpdateLocation later uses to get the lever
		// offset.
		if(config.getDeviceRole() == GnssDeviceRole.locLev)
		{
			configLocationLever = config;
		}
		if(location instanceof LocationGpsData)
		{
			LocationGpsData locGps = (LocationGpsData)location;
			// An already assigned device config is kept; only a missing one is filled from the
			// lookup.
			if(locGps.getDeviceConfig() == null)
			{
				locGps.setDeviceConfig(config);
			}

			lastPerRoleLocations.put(config.getDeviceRole(), locGps);
		}

		new Handler(Looper.getMainLooper()).post(new Runnable(){ @Override public void run()
		{
			fireScriptletEvent(location, config);

			synchronized(updateReceivers)
			{
				for(WeakReference<I_LocationUpdateReceiver> ref : new ArrayList<>(updateReceivers))
				{
					I_LocationUpdateReceiver obj = ref.get();
					if(obj == null)
					{
						updateReceivers.remove(ref);
					} else
					{
						obj.onUpdateLocationSecondary(device, location, config);
					}
				}
			}

		}});
	}

	/**
	 * Only LocationGpsData with GpsData fires an event. The role comes from the config, or "loc"
	 * without one, and the main GnssInfo is used when no role-specific GnssInfo exists; any
	 * exception is logged and not rethrown.
	 */
	public void fireScriptletEvent(Location location, BluetoothDeviceConfig config)
	{
		JsWrapperAndroid jsWrapperAndroid = FennetroApplication.instance().service(true).getJsWrapperAndroidAccountProperties();
		try
		{
			JsEventType deviceLocationChanged = JsEventType.onDeviceLocationChanged;
			if(location instanceof LocationGpsData)
			{
				LocationGpsData locGps = (LocationGpsData)location;
				GpsData gpsData = locGps.getGpsData();
				if(gpsData != null)
				{
					GnssDeviceRole role = config == null ? GnssDeviceRole.loc : config.getDeviceRole();
					GnssInfo gnssInfoForRole = gpsData.getGnssInfo(role, false);
					if(gnssInfoForRole == null)
						gnssInfoForRole = gpsData.getGnssInfoMain(false);
					if(gnssInfoForRole == null)
					{
						if(log.isWarnEnabled()) log.warn("Expected GnssInfo from RoyalFix, but was null");
						return;
					}

					JsEventBean eventBean = new JsEventBean(JsAppBean.instance(), deviceLocationChanged);
					eventBean.setGnssInfo(role, gnssInfoForRole);
					jsWrapperAndroid.onEvent(deviceLocationChanged, new Object[]{ null, eventBean });
				}
			}
		}catch(Throwable ex)
		{
			ex.printStackTrace();
			if(log.isErrorEnabled()) log.error("Calculate javascript '" + jsWrapperAndroid.getJavascript() + "' failed :" + ex.toString());
		}
	}

	public void onSatelliteInfo(final I_LocationProvider provider, final SatellitesManager satellites, final BluetoothConnectionRtk device)
	{
		// The field is read once into a local so the check uses the same value even if another fix
		// changes the best provider meanwhile. Satellite info from any provider other than the
		// current best one is ignored.
		final I_LocationProvider currentBestProvider = this.currentBestProvider;
		if(currentBestProvider == null || currentBestProvider != provider)
			return;

		// With expert mode on, only satellite info of the "loc" (main) RTK device is forwarded
		if(device != null)
		{
			BluetoothDeviceManager deviceManager = FennetroApplication.instance().service(true).getBluetoothDeviceManager();
			if(deviceManager.isExpertModeEnabled())
			{
				BluetoothDeviceConfig config = deviceManager.getDeviceConfigsAll(false).get(device.getRemoteBtName());
				if(config == null || config.getDeviceRole() != GnssDeviceRole.loc)
					return;
			}
		}

		new Handler(Looper.getMainLooper()).post(new Runnable(){ @Override public void run()
		{
			synchronized(updateReceivers)
			{
				for(WeakReference<I_LocationUpdateReceiver> ref : new ArrayList<>(updateReceivers))
				{
					I_LocationUpdateReceiver obj = ref.get();
					if(obj == null)
					{
						updateReceivers.remove(ref);
					} else
					{
						obj.onSatelliteInfo(satellites);
					}
				}
			}

		}});
	}

	public void sendLocationUpdates(I_LocationUpdateReceiver receiver)
	{
		synchronized(updateReceivers)
		{
			updateReceivers.add(new WeakReference<I_LocationUpdateReceiver>(receiver));
			// A background receiver added while paused triggers a short simulated start and stop
			// 500 ms later, so performStop sees the new receiver and keeps providers running under
			// the wake lock.
			if(!isInForeground() && !wakeLock.isHeld() && receiver.requiresUpdatesInBackground())
			{
				// Simulate a onStart() to request location updates
				new Handler(Looper.getMainLooper()).post(new Runnable(){ @Override public void run()
				{
					onStart();
					onStartWithService();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){ @Override public void run()
					{
						onStop();
					}}, 500);
				}});
			}
		}
	}

	/**
	 * Matches by identity and removes every reference to the receiver, so registering the same
	 * receiver twice is undone by one call.
	 */
	public void stopSendingLocationUpdates(I_LocationUpdateReceiver receiver)
	{
		synchronized(updateReceivers)
		{
			for(Iterator<WeakReference<I_LocationUpdateReceiver>> it = updateReceivers.iterator(); it.hasNext();)
			{
				WeakReference<I_LocationUpdateReceiver> obj = it.next();
				if(obj.get() == receiver)
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * The RTK provider is shown as "gps"; all other provider names are returned unchanged.
	 */
	public static String formatProviderString(Location location)
	{
		String formatted = location.getProvider();
		if(location.getProvider().equals(LOCATION_PROVIDER_BT))
			formatted = "gps";
		return formatted;
	}

}
