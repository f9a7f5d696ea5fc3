/*
 * Application object that starts and binds the tracking service and hands out its interface once
 * that interface reports ready. It also shows toasts, error dialogs and reference-counted progress
 * dialogs on the main thread, reads and writes account and display settings in the default shared
 * preferences, and builds server URLs from OEM strings. onCreate must run first: it sets the
 * singleton, preferences, OEM provider and service intent. initialize binds the service; the
 * connection callback stores the binder and notifies the waiting listener. The callback also sends
 * a sticky broadcast. Dialogs need the activity registered through setFennetroActivity.
 */
package net.fennetro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.github.anrwatchdog.ANRWatchDog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.js.JavascriptInterpreterAndroid;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.location.I_LocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.logging.JavaLoggingRedirector;
import net.fennetro.android.misc.I_ServiceConnectionDone;
import net.fennetro.android.numberrange.NumberRangeCache;
import net.fennetro.android.oem.OEMProvider;
import net.fennetro.android.offlinetiles.geocoding.GeocodingFactoryAndroid;
import net.fennetro.android.service.DeviceInfo;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.ServiceBinder;
import net.fennetro.android.service.TrackingService;
import net.fennetro.android.ui.UiTranslator;
import net.fennetro.android.util.LocaleHelper;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as the process's Application; onCreate makes the running instance reachable through
 * instance().
 */
public class FennetroApplication extends Application
{
	/**
	 * Null until onCreate runs; it is assigned there before anything else.
	 */
	private static FennetroApplication instance;
	private static Logger log = LoggerFactory.getLogger(FennetroApplication.class.getName());
	/**
	 * Post-incremented by getNextActivityRequestId, so ids come out as 1, 2, 3 and so on within
	 * one process run.
	 */
	private static int requestIdCounter = 1;

	/**
	 * Filled in onCreate with eleven icon-name-to-drawable pairs; TreeMap keeps the file names
	 * sorted.
	 */
	public Map<String, Integer> knownIcons = new TreeMap<String, Integer>();

	/**
	 * Assigned only in onServiceConnected when the binder is a ServiceBinder, and nulled in
	 * onServiceDisconnected; every availability check reads this field.
	 */
	private I_ServiceInterface service; //Set while bound to the service

	private Intent serviceIntent; //Used to start and stop the service

	/**
	 * Sent as a sticky broadcast on connect and removed on disconnect, so receivers registered
	 * later still see whether the service is bound.
	 */
	private Intent serviceBindStateIntent = new Intent("net.fennetro.android.BROADCAST_SERVICE_IS_BOUND");//For sticky broadcasts

	/**
	 * Context for error and progress dialogs; with null, dialogs are skipped and only logged.
	 */
	private FennetroActivity fennetroActivity;

	/**
	 * Maps a caller-chosen key to one dialog plus how many show calls are still unmatched; changed
	 * only inside main-thread runnables and in setFennetroActivity.
	 */
	private HashMap<String, CountedProgressDlg> blockingProgressDlg = new HashMap<String, CountedProgressDlg>();

	private NumberRangeCache numberRangeCache;

	private UiTranslator translator;

	public SharedPreferences sharedPreferences;

	/**
	 * Only the stored value; no theme is applied until setFontSize or setNextFontSize runs.
	 */
	private FontSizeEnum fontSizeEnum = FontSizeEnum.Medium;

	public OEMProvider oemProvider;

	public static FennetroApplication instance()
	{
		return FennetroApplication.instance;
	}

	/**
	 * Starts and binds the service at most once per pending connection, then either notifies the
	 * caller right away or leaves that to onServiceConnected.
	 */
	public void initialize(I_ServiceConnectionDone initializingActivity)
	{
		if (initializingActivity != null)
		{
			// A null argument keeps the earlier listener, so internal calls through service(...)
			// do not erase it.
			this.initializingActivity = initializingActivity;
		}

		synchronized (this)
		{
			// Both checks happen under the lock, so concurrent callers issue only one start and
			// bind. Each connection callback clears the flag again.
			if (service == null && !serviceConnectionInProgress)
			{
				serviceConnectionInProgress = true;
				// A failing start is only logged. The bind below still runs, and BIND_AUTO_CREATE
				// creates the service for as long as it stays bound.
				try
				{
					log.info("Starting fennetro service as background");
					startService(serviceIntent);
				}
				catch (Throwable e)
				{
					log.warn("No permission to start background service yet");
				}

				// The result is only logged. If it is false, serviceConnectionInProgress stays
				// true, so later calls here skip binding.
				boolean bindService = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				log.info("Bound to service " + bindService);
			}
		}

		//Service already available -> Notify the caller immediately
		if (service != null && initializingActivity != null)
		{
			// When the service is already connected, the listener runs synchronously on the
			// caller's thread. Otherwise onServiceConnected calls it later.
			initializingActivity.serviceConnected();
		}
	}

	public void stopTrackingService()
	{
		stopService(serviceIntent);
	}

	public boolean hasService()
	{
		return service != null;
	}

	//This will always return an initialized service or null - No need to check isReady() each time
	public I_ServiceInterface service(boolean waitUntilReady)
	{
		//Establish connection asynchronously
		this.initialize(null);

		//Await complete initialization
		if (waitUntilReady == true)
		{
			// Polls every 100 ms with no timeout until the service is bound and isReady() is true.
			// onServiceConnected is delivered on the main thread, so waiting on that thread before
			// the first connection cannot end.
			while (true)
			{
				if (service == null || service.isReady() == false)
				{
					try
					{
						Thread.sleep(100); //Wait for active connection to potentially change service state "isReady"
					}
					catch (InterruptedException e)
					{
						// The interrupt is printed and polling continues; the loop only exits when
						// the service is ready.
						e.printStackTrace();
					}
				}
				else
				{
					break; //Service availble and ready -> Return service
				}
			}
		}
		else
		{
			// Without waiting, a bound service that is not yet ready is reported as null, just
			// like an unbound one.
			if (service != null && service.isReady() == true)
			{
				return service;
			}
			else
			{
				return null;
			}
		}
		// Reached only after the loop breaks, so the value here is non-null and ready.
		return service;
	}

	public void showToastAndLog(String text)
	{
		showToast(text, true);
	}

	/**
	 * Optionally logs the text, then shows a long toast on the main thread.
	 */
	public void showToast(final String text, boolean logText)
	{
		if (logText)
		{
			log.info(text);
		}

		// Comparing the current looper with the main looper tells whether this is the UI thread.
		// On it, the toast is shown at once; otherwise it is posted.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			try
			{
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			return;
		}

		//Toasts must be shown from the UI thread
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Toast.makeText(FennetroApplication.this, text, Toast.LENGTH_LONG).show();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same flow as showToast(String, boolean), but always logs and uses the caller's toast
	 * duration.
	 */
	public void showToastAndLog(final String text, final int length)
	{
		log.info(text);

		if (Looper.myLooper() == Looper.getMainLooper())
		{
			try
			{
				Toast.makeText(this, text, length).show();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			return;
		}

		//Toasts must be shown from the UI thread
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Toast.makeText(FennetroApplication.this, text, length).show();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * A ready service shows and logs the message itself. Without one, the resource is formatted
	 * locally and logged: at error level with an exception, otherwise at warning level. Then a
	 * toast is shown.
	 */
	public void showToastAndLog(int stringId, String argument, Throwable e)
	{
		I_ServiceInterface serviceInterface = service(false);
		if (serviceInterface != null)
		{
			serviceInterface.showToastAndLog(stringId, argument, e);
			return;
		}

		String message;
		if (argument != null)
		{
			message = getString(stringId, argument);
		}
		else
		{
			message = getString(stringId);
		}

		if (e != null)
		{
			e.printStackTrace();
			log.error("Caught error {}: {}", message, e.toString());
		}
		else
		{
			log.warn(message);
		}

		// The toast argument is the explicit argument, else the exception text, else null.
		// Example: argument null and an IOException give getString(stringId, e.toString()).
		showToast(stringId, argument == null ? (e != null ? e.toString() : null) : argument, Toast.LENGTH_LONG);
	}

	public void showToast(int stringId, String argument, int length)
	{
		// Delegates to the service when it is ready; otherwise the toast is built locally from the
		// resource id.
		I_ServiceInterface serviceInterface = service(false);
		if (serviceInterface != null)
		{
			serviceInterface.showToast(stringId, argument, length);
			return;
		}

		try
		{
			// A null argument shows the resource text unformatted.
			if (argument == null)
			{
				Toast.makeText(this, stringId, length).show();
			}
			else
			{
				Toast.makeText(this, getString(stringId, argument), length).show();
			}
		}
		catch (Throwable e)
		{
			// If the toast cannot be shown, the formatted text is logged instead.
			String message = getString(stringId, argument);
			log.error(message);
		}
	}

	public JsWrapperAndroid getJsWrapperAndroid()
	{
		// Blocks until the service is ready, then asks it for the wrapper.
		return this.service(true).getJsWrapperAndroidAccountProperties();
	}

	public static int getNextActivityRequestId()
	{
		return requestIdCounter++;
	}

	public OEMProvider getOemProvider()
	{
		return oemProvider;
	}

	/**
	 * Resolves texts through the application context, logs once, appends the exception text, and
	 * calls showErrorDialog with logError false, so the error is not logged twice when an activity
	 * is present.
	 */
	public void showErrorDialogAndLog(int titleId, int messageId, String messageArgument, Throwable e)
	{
		Context applicationContext = getApplicationContext();

		String message;
		if (messageArgument != null)
		{
			message = applicationContext.getString(messageId, messageArgument);
		}
		else
		{
			message = applicationContext.getString(messageId);
		}

		if (e != null)
		{
			e.printStackTrace();
			log.error("Caught error {}: {}", message, e.toString());
		}
		else
		{
			log.warn(message);
		}

		// Example: message "Save failed" with IOException("disk") becomes "Save failed:
		// java.io.IOException: disk".
		if (message != null && e != null)
		{
			message = message + ": " + e.toString();
		}
		else if (message == null && e != null)
		{
			message = e.toString();
		}

		// A titleId of zero or less passes null, so showErrorDialog picks its default title when
		// an activity exists.
		showErrorDialog(titleId > 0 ? applicationContext.getString(titleId) : null, message, false);
	}

	public void showErrorDialogAndLog(String title, String error)
	{
		showErrorDialog(title, error, true);
	}

	public void showErrorDialog(String title, String error)
	{
		showErrorDialog(title, error, false);
	}

	/**
	 * Dialogs need an activity context, so the current FennetroActivity is used. Without one the
	 * error is only logged and the default title cannot be looked up.
	 */
	public void showErrorDialog(String title, String error, boolean logError)
	{
		// Read once, so the posted runnable uses the same activity even if setFennetroActivity
		// changes it before the post runs.
		final Context context = fennetroActivity;

		if (title == null && context != null)
		{
			title = context.getString(R.string.lang_exception_title);
		}

		if (error == null)
		{
			error = "unknownError";
		}

		//Without an activity the error can only be logged
		if (context == null || logError)
		{
			// Also covers the no-activity case, where title may still be null and is logged as
			// "null".
			log.error(title + " " + error);
		}

		if (context == null)
		{
			return;
		}

		// Final copies so the anonymous Runnable can capture the reassigned parameters.
		final String titleF = title;
		final String errorF = error;

		// Run in UI thread - dialogs must be shown from there
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The neutral button has no listener, so pressing it just dismisses the
					// dialog.
					new AlertDialog.Builder(context).setTitle(titleF).setMessage(errorF)
							.setNeutralButton(R.string.lang_ok, null).create().show();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Receives serviceConnected(); set only by initialize with a non-null argument and never
	 * cleared in this class.
	 */
	public I_ServiceConnectionDone initializingActivity;

	/**
	 * Stays true from the bind in initialize until one of the connection callbacks clears it.
	 */
	public boolean serviceConnectionInProgress;//Set while a connection to the service is being established

	/**
	 * Android delivers both callbacks on the main thread.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			//Bind to the service again
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// The rebind is requested before the state is cleared. Until the next
			// onServiceConnected, hasService() is false and service(false) returns null.
			serviceConnectionInProgress = false;

			removeStickyBroadcast(serviceBindStateIntent);

			service = null; //Unset the service on disconnect
			log.info("Service lost");
		}


		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceTmp)
		{
			//Check known service interfaces
			if(serviceTmp instanceof ServiceBinder)
			{
				// Only ServiceBinder is accepted. Any other binder leaves service null and
				// serviceConnectionInProgress true.
				service = (ServiceBinder)serviceTmp;
			}
			else  //Else unknown service interface - Log error
			{
				log.error("Missing code for onServiceConnected: " + serviceTmp + " name=" + name.toString());
				log.error("Nothing done");
				return;
			}

			// Cleared only after a usable binder is stored. The listener is notified before the
			// sticky broadcast goes out.
			serviceConnectionInProgress = false;

			//Notify the initializing activity if there is one
			if(initializingActivity != null)
				initializingActivity.serviceConnected();

			// Send a sticky broadcast announcing that the service is bound
			// can be used by listeners to check if service is up and running
			sendStickyBroadcast(serviceBindStateIntent);

			log.info("Service connected");
		}
	};


	@Override
	public void onCreate()
	{
		// Set first so code running later in onCreate can already call instance().
		instance = this;

		// Activated before the other startup steps so their logging is redirected too.
		JavaLoggingRedirector.activate(this);

		// Created before the ANR watchdog, which reports into it.
		CrashReportSenderFennetro.instance(); //Create the crash reporter early

		// The watchdog runs on its own thread; the listener logs the ANR and passes the error to
		// the crash reporter.
		new ANRWatchDog().setANRListener(error -> {
				log.error("Android not responding!");
				//Report the ANR to the crash reporter
				CrashReportSenderFennetro.instance().onExceptionThread(ANRWatchDog.class, "ANR Watchdog", error.fillInStackTrace());
		}).start();

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		DeviceInfo deviceInfo = new DeviceInfo(this, null);
		deviceInfo.findDeviceID();
		
		//Initialize the UI layer
		translator = new UiTranslator();

		//Javascript Interpreter
		JavascriptInterpreterAndroid jsInterpreterAndroid = new JavascriptInterpreterAndroid(null);//Only initialize

		// The base onCreate runs after logging, crash reporting, preferences, device id,
		// translator and interpreter setup.
		super.onCreate();

		GeocodingFactoryAndroid.instance(); //Prepare the geocoder

		//Map icon file names to drawable resources
		knownIcons.put("angel.png", R.drawable.marker_angel);
		knownIcons.put("blue-dot.png", R.drawable.marker_blue_dot);
		knownIcons.put("devil.png", R.drawable.marker_devil);
		knownIcons.put("green-arrow.png", R.drawable.marker_green_arrow);
		knownIcons.put("green-dot.png", R.drawable.marker_green_dot);
		knownIcons.put("j2met.png", R.drawable.marker_j2met);
		knownIcons.put("pink-dot.png", R.drawable.marker_pink_dot);
		knownIcons.put("position.png", R.drawable.marker_position);
		knownIcons.put("red-dot.png", R.drawable.marker_red_dot);
		knownIcons.put("fennetro-point.png", R.drawable.marker_fennetro_point);
		knownIcons.put("yellow-dot.png", R.drawable.marker_yellow_dot);


		//Log the last stored warning and severe entries, trimmed to a maximum length
		try { log.info("Last Logger Warning Entry: " + FennetroConstants.trimTailWithElipsis(sharedPreferences.getString("lastLogWarningEntry", "Not set"), 1024)); } catch (Throwable e) { e.printStackTrace(); }
		// Warning entries are cut at 1024 characters and severe entries at 1024*4 = 4096. Each
		// read has its own catch, so one failure does not stop the rest of onCreate.
		try { log.info("Last Logger Severe Entry: " + FennetroConstants.trimTailWithElipsis(sharedPreferences.getString("lastLogSevereEntry", "Not set"), 1024*4)); } catch (Throwable e) { e.printStackTrace(); }

		//Log the last low memory warning
		try { log.info("Last Low Memory Warning: " + IsoDateParser.getUTCTimestamp(sharedPreferences.getLong("lastLowMemoryWarningTimestamp", 0))); } catch (Throwable e) { e.printStackTrace(); }

		//Log the last service shutdown
		try { log.info("Last Service Shutdown: " + IsoDateParser.getUTCTimestamp(sharedPreferences.getLong("lastServiceShutdownTimestamp", 0))); } catch (Throwable e) { e.printStackTrace(); }


		//Initialize the database
		DBManager2.getInstance(this);

		// Created after the database manager is initialised.
		numberRangeCache = new NumberRangeCache(this);

		// Built here, so initialize and stopTrackingService depend on onCreate having run.
		serviceIntent = new Intent(getApplicationContext(), TrackingService.class);

		oemProvider = new OEMProvider(getApplicationContext());
		
		// Runs last, because it needs both sharedPreferences and the OEM provider created above.
		forcePreferencesByOEMConfiguration();

	}

	public void performServiceStart()
	{
		// Triggers an asynchronous connection; the returned interface is ignored.
		service(false); //Connect to the service without waiting
	}

	public FontSizeEnum getCurrentFontSizeEnum()
	{
		return fontSizeEnum;
	}

	/**
	 * Stores the given size before applying the theme, so getCurrentFontSizeEnum() returns it
	 * even if setTheme throws.
	 */
	public void setFontSize(FontSizeEnum fontSizeEnum)
	{
		try
		{
			this.fontSizeEnum = fontSizeEnum;

			setTheme(fontSizeEnum.getThemeID());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}

	public void setNextFontSize()
	{
		try
		{
			// Stores the next size before applying its theme, so a failing setTheme still leaves
			// the new size recorded.
			fontSizeEnum = fontSizeEnum.getNextFontSizeEnum();

			setTheme(fontSizeEnum.getThemeID());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

	}

	public Location getLocation()
	{
		// Both location getters delegate to the location manager singleton's last known values.
		return FennetroLocationManager2.getInstance().getLastKnownLocation();
	}

	public I_LocationProvider getLocationProvider()
	{
		return FennetroLocationManager2.getInstance().getLastKnownLocationProvider();
	}

	public String getAppVersion()
	{
		return oemProvider.getStaticOEMString("app_version");
	}

	public String getAndroidDeviceId()
	{
		// Reads ANDROID_ID from the system secure settings.
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public UiTranslator getTranslator()
	{
		return translator;
	}


	/**
	 * Reference-counted per key. The first show creates a dialog and later shows only raise the
	 * count, so two shows need two hides to close it. The activity is checked when the runnable
	 * runs, not when this is called.
	 */
	public void showBlockingProgressDialog(final String string, final String string2)
	{
		// Run in UI thread - must be only done from there due to native GUI events
		new Handler(Looper.getMainLooper()).post(new Runnable()
											   {

												@Override
												public void run()
												{
													try
													{
														log.info("Showing progress dialog for key " + string);
														
														if(fennetroActivity == null)
														{
															log.error("Progress dialog can't be shown, fennetroActivity is NULL");
															return;
														}

														// A repeated key keeps the existing dialog and its
														// first message; string2 from later calls is
														// ignored.
														if (blockingProgressDlg.containsKey(string) == true)
														{
															log.info("Progress dialog already visible. count=" + blockingProgressDlg.get(string).count);
															blockingProgressDlg.get(string).count++;
														}
														else
														{
															ProgressDialog progressDlg = new ProgressDialog(fennetroActivity);
															// Both cancel paths are disabled, so only
															// hideBlockingProgressDialog closes the dialog.
															progressDlg.setCancelable(false);
															progressDlg.setCanceledOnTouchOutside(false); //Don't allow the user to cancel the dialog
															if (string2 != null)
															{
																progressDlg.setMessage(string2);
															}
															progressDlg.show();

															CountedProgressDlg progressDialog = new CountedProgressDlg();
															progressDialog.progressDialog = progressDlg;
															progressDialog.count = 1;
															blockingProgressDlg.put(string, progressDialog);
														}
													}
													catch (Throwable t)
													{
														//Concurrency
													}
												}
											});


	}
	
	
	/**
	 * Pairs a dialog with the number of show calls not yet matched by a hide.
	 */
	class CountedProgressDlg
	{
		public ProgressDialog progressDialog;
		public int count = 1;
	}
	
	
	public boolean hasAccountJavascriptEvent()
	{
		String accountJavascriptEvent = getAccountJavascriptEvent();
		// Null or empty scripts both count as absent.
		return accountJavascriptEvent != null && accountJavascriptEvent.length() > 0;
	}

	/**
	 * Get the event JavaScripts of the account.
	 *
	 * @return the event JavaScripts
	 */
	public String getAccountJavascriptEvent()
	{
		// Blocks until the service is ready.
		return service(true).getAccountPropertyEventJavascripts();
	}
	
	
	public String getCompanyJavascriptEvent()
	{
		// Defaults to an empty string and trims the result.
		return service(true).getAccountAttributeValue("company/javascript/eventJavaScript", "").trim();
	}


	/**
	 * Decrements the key's count and closes the dialog once it reaches zero. An unknown key does
	 * nothing. Example: count 2 becomes 1 and the dialog stays open.
	 */
	public void hideBlockingProgressDialog(final String string)
	{
		// Run in UI thread - must be only done from there due to native GUI events
		new Handler(Looper.getMainLooper()).post(new Runnable()
											   {
												@Override
												public void run()
												{
													try
													{
														log.info("Hiding progress dialog for key " +  string);

														CountedProgressDlg progressDialog = blockingProgressDlg.get(string);

														if (progressDialog != null)
														{
															--progressDialog.count;

															//Close the dialog once the last user has hidden it
															if (progressDialog.count <= 0)
															{
																try
																{
																	progressDialog.progressDialog.setCancelable(true);
																	progressDialog.progressDialog.cancel();
																	progressDialog.progressDialog = null;
																}
																catch (Throwable t)
																{
																}

																// Removed even if cancelling threw, so the next show
																// for this key creates a new dialog.
																blockingProgressDlg.remove(string);
															}
														}
													}
													catch (Throwable e)
													{
														//Concurrency - Do nothing
													}
												}
											});
	}


	public boolean isFennetroClientAvailable()
	{
		// True only when the service is bound and ready.
		return service(false) != null;
	}

	public boolean hasLoginName()
	{
		// An empty stored user yields "" and so false.
		return getLoginName().length() > 0;
	}

	public String getLoginName()
	{
		final String loginNameFull = getLoginNameFull();

		// Keeps the part before the first colon. Example: "user1:abc" gives "user1". A value
		// without a colon is returned whole.
		return loginNameFull.split(":")[0]; // just username
	}

	public String getLoginNameFull()
	{
		// The stored value is trimmed, with "" as the default; getPassword and the other string
		// getters below work the same way.
		return sharedPreferences.getString("config_user", "").trim();
	}

	public String getPassword()
	{
		return sharedPreferences.getString("config_password", "").trim();
	}

	public String getPasswordGenerated()
	{
		return sharedPreferences.getString("config_password_generated", "").trim();
	}

	public String getLastName()
	{
		// These account attribute getters block until the service is ready and default to "".
		return service(true).getAccountAttributeValue("lastName", "");
	}

	public String getFirstName()
	{
		return service(true).getAccountAttributeValue("firstName", "");
	}

	public String getCompanyKuerzel()
	{
		return service(true).getAccountAttributeValue("company/kuerzel", "");
	}

	public String getMapAccessToken()
	{
		return service(true).getMapAccessToken();
	}

	public String getCompanyName()
	{
		return service(true).getAccountAttributeValue("company/name", "");
	}

	public String getEndDate()
	{
		return sharedPreferences.getString("config_enddate", 
				"").trim();
	}

	public String getAliasName()
	{
		return sharedPreferences.getString("config_alias", "").trim();
	}

	public boolean getMyVisibility()
	{
		return sharedPreferences.getBoolean("config_my_visibility", true);
	}

	public boolean getMyAutoFollow()
	{
		return sharedPreferences.getBoolean("config_my_autofollow", false);
	}

	public void setMyVisibility(boolean value)
	{
		// commit writes synchronously before returning.
		sharedPreferences.edit().putBoolean("config_my_visibility", value).commit();
	}

	public void setMyAutoFollow(boolean value)
	{
		sharedPreferences.edit().putBoolean("config_my_autofollow", value).commit();
	}


	
	public void setPreference(final String key, final String value)
	{
		// On the main thread the commit moves to a new thread, so the disk write does not block
		// the UI. On other threads it commits inline and is finished on return.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			//Commit off the main thread
			new Thread(new Runnable()
			{
				public void run()
				{
					sharedPreferences.edit().putString(key, value).commit();
				}
			}).start();
		}
		else
		{
			sharedPreferences.edit().putString(key, value).commit();
		}
	}
	
	public void setPreference(final String key, final boolean value)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			//Commit off the main thread
			new Thread(new Runnable()
			{
				public void run()
				{
					sharedPreferences.edit().putBoolean(key, value).commit();
				}
			}).start();
		}
		else
		{
			sharedPreferences.edit().putBoolean(key, value).commit();
		}
	}		


	/**
	 * Writes defaults only for keys that are not yet stored, so user values are kept. All defaults
	 * go out in one asynchronous apply.
	 */
	private void forcePreferencesByOEMConfiguration()
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();

		//Set defaults for the settings if there are no values found
		if (!sharedPreferences.contains("config_tracking_time"))
		{
			editor.putString("config_tracking_time", "300");
		}

		if (!sharedPreferences.contains("config_tracking_distance"))
		{
			editor.putString("config_tracking_distance", "500");
		}

		if (!sharedPreferences.contains("config_tracking_course"))
		{
			editor.putString("config_tracking_course", "30");
		}


		if ("".length() > 0 && !sharedPreferences.contains("config_user"))
		{
			editor.putString("config_user", "");
		}


		if ("".length() > 0 && !sharedPreferences.contains("config_password"))
		{
			editor.putString("config_password", "");
		}


		if ("gateway.example".length() > 0 && !sharedPreferences.contains("config_ip"))
		{
			editor.putString("config_ip", "gateway.example");
		}

		if (!sharedPreferences.contains("config_port"))
		{
			editor.putString("config_port", "3410");
		}

		if (!sharedPreferences.contains("config_tracking_default_trackname"))
		{
			editor.putString("config_tracking_default_trackname", "${date}");
		}


		//Persist the defaults
		editor.apply();
	}


	public String getNumberRangeServerName()
	{
		return FennetroConstants.trimServerName(this.getNumberRangeServerNameUrl());
	}

	/** Returns the complete URL or an empty string */
	public String getNumberRangeServerNameUrl()
	{
		// Stays empty when the OEM string is null or empty.
		String numberRangeServerNameUrl = "";
		String numberRangeServer_OEMString = oemProvider.getDynamicOEMString("app_portal_url");
		if(numberRangeServer_OEMString != null && numberRangeServer_OEMString.length() > 0)
		{
			numberRangeServerNameUrl = FennetroConstants.serverNameToUrl(numberRangeServer_OEMString);
		}
		return numberRangeServerNameUrl;
	}

	public String getMapTilesServerName()
	{
		return FennetroConstants.trimServerName(this.getMapTileServerNameUrl());
	}

	/** Returns the complete URL */
	public String getMapTileServerNameUrl()
	{

		String mapTilesServerNameUrl = "";
		String tiles_mapsrv_url = oemProvider.getDynamicOEMString("app_tiles_mapsrv_url"); //Query the dynamic ones first
		if(tiles_mapsrv_url != null && tiles_mapsrv_url.length() > 0)
		{
			mapTilesServerNameUrl = FennetroConstants.serverNameToUrl(tiles_mapsrv_url);
		}
		else
		{
			String legacyMapServerUrl = oemProvider.getDynamicOEMString("app_mapsrv_url");
			//Legacy map server URLs starting with "http://mapsrv." are not used for tiles
			if(legacyMapServerUrl != null && legacyMapServerUrl.length() > 0
                    && !legacyMapServerUrl.startsWith("http://mapsrv.")
            ){
				mapTilesServerNameUrl = FennetroConstants.serverNameToUrl(legacyMapServerUrl);
			}
			else
			{
				mapTilesServerNameUrl = "http://tiles-cache.mapsrv.example/";
			}
		}
		return mapTilesServerNameUrl;
	}

	public String getGoogleTileServerSatelliteUrl()
	{

		String mapGoogleServerNameUrl = "";
		// Uses the OEM value when it is non-empty, else a fixed satellite layer URL; the street
		// variant below follows the same pattern.
		String googlesat_url = oemProvider.getDynamicOEMString("app_googlesat_url");
		if (googlesat_url != null && googlesat_url.length() > 0)
		{
			mapGoogleServerNameUrl = FennetroConstants.serverNameToUrl(googlesat_url);
		}
		else
		{
			mapGoogleServerNameUrl = "http://mt1.google.com/vt/lyrs=s";
		}
		return mapGoogleServerNameUrl;
	}

	public String getGoogleTileServerStreetUrl()
	{

		String mapGoogleServerNameUrl = "";
		String googlestreet_url = oemProvider.getDynamicOEMString("app_googlestreet_url");
		if (googlestreet_url != null && googlestreet_url.length() > 0)
		{
			mapGoogleServerNameUrl = FennetroConstants.serverNameToUrl(googlestreet_url);
		}
		else
		{
			mapGoogleServerNameUrl = "http://mt1.google.com/vt/lyrs=m";
		}
		return mapGoogleServerNameUrl;
	}

	public boolean isServiceConnected() {
		return (service != null);
	}

	@Override
	public void onLowMemory()
	{
		//Remember the low memory situation for the next start
		try
		{
			// Epoch milliseconds; the next onCreate reads this value back and logs it as a UTC
			// timestamp.
			sharedPreferences.edit().putLong("lastLowMemoryWarningTimestamp", System.currentTimeMillis()).commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onLowMemory();
	}


	public String getAppName()
	{
		return oemProvider.getDynamicOEMString("app_name");
	}


	public FennetroActivity getFennetroActivity()
	{
		return fennetroActivity;
	}

	public void setFennetroActivity(FennetroActivity fennetroActivity)
	{
		// Clearing only drops the map entries; any dialogs still showing are not cancelled here.
		this.fennetroActivity = fennetroActivity;
		
		//Forget the progress dialogs when the Activity is unset
		if(fennetroActivity == null)
		{
			// After clearing, a later hide for an old key finds nothing and does nothing.
			this.blockingProgressDlg.clear();
		}
	}

	public NumberRangeCache getNumberRangeCache()
	{
		return this.numberRangeCache;
	}

	public boolean hasAccountServerInfoChanged(String user, String password, String server, String port)
	{
		String storedUser = sharedPreferences.getString("config_user", "");
		String storedPassword = sharedPreferences.getString("config_password", "");
		String storedServer = sharedPreferences.getString("config_ip", "");
		String storedPort = sharedPreferences.getString("config_port", "");

		// Exact, untrimmed comparisons, with missing stored values read as "". Example: stored
		// port "3410" against "3410 " counts as changed.
		return !storedUser.equals(user) || !storedPassword.equals(password) || !storedServer.equals(server) || !storedPort.equals(port);
	}

	public void setAccountServerInfo(String user, String password, String server, String port, String nfcTagId)
	{
		// All five values are written in one synchronous commit.
		sharedPreferences.edit().putString("config_user", user).putString("config_password", password).putString("config_ip", server)
				.putString("config_port", port).putString("config_nfc_tag_id", nfcTagId).commit();
	}

	public void setAccountServerInfo(String user, String password, String nfcTagId)
	{
		sharedPreferences.edit().putString("config_user", user).putString("config_password", password)
				.putString("config_nfc_tag_id", nfcTagId).commit();
	}

	@Override
	protected void attachBaseContext(Context context)
	{
		// The locale-wrapped context is attached first, so resources resolve in the device's
		// default language. MultiDex is installed afterwards, and a RuntimeException from it is
		// ignored.
		super.attachBaseContext(LocaleHelper.onAttach(context, Locale.getDefault().getLanguage()));

		try
		{
			MultiDex.install(this);
		}
		catch (RuntimeException e)
		{
		}
	}

	public boolean checkLicenseInOnCreate(Activity activity)
	{
		// Always returns true; the activity is not used.
		return true;
	}

	public int getBuildNumber()
	{
		// Fixed value compiled into this class.
		return 3016;
	}

	public boolean supportAccountGeneration()
	{
		return false;
	}

}
