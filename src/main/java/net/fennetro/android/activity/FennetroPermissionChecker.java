/*
 * Asks the user for missing runtime permissions through the current activity and passes each
 * answer to the receivers that asked for it. askUserForPermission reports already granted
 * permissions at once and records the rest in openPermissionQueries. It then issues one system
 * request for all of them. The activity later forwards the system answer to
 * onRequestPermissionsResult, which empties the matching entries and runs the receivers. The other
 * helpers check location, all-files access and background location, or post a notification.
 */
package net.fennetro.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.shard.layer.LayerSelectionShard;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-wide singleton that requests runtime permissions through the current FennetroActivity
 * and hands each result to the receivers that asked.
 */
public class FennetroPermissionChecker
{
	/**
	 * Action of the intent that sendNotification puts behind the notification's tap.
	 */
	public final static String PERMISSION_GRANT_INTENT = "PERMISSION_GRANT_INTENT";

	private static Logger log = LoggerFactory.getLogger("FennetroPermissionChecker");

	/**
	 * Created once by getInstance(FennetroApplication); the no-argument getInstance throws
	 * IllegalStateException until that has happened.
	 */
	private static FennetroPermissionChecker singleton = null;
	/**
	 * Static, so "Location permissions OK" is logged at most once per process, however many
	 * instances or calls there are.
	 */
	private static boolean locationPermissionOkIsLogged = false;

	private Context context = null;

	/**
	 * Maps each permission to the receivers waiting for it; a key is present exactly while a
	 * system request for that permission is pending. The list may be empty when the request came
	 * without a receiver. Guarded by this object's monitor.
	 */
	private Map<String, ArrayList<IPermissionResultReceiver>> openPermissionQueries = new HashMap<>();

	public static FennetroPermissionChecker getInstance(FennetroApplication application)
	{
		synchronized (FennetroPermissionChecker.class)
		{
			if (singleton == null)
			{
				singleton = new FennetroPermissionChecker(application);
			}
			return singleton;
		}
	}

	public static FennetroPermissionChecker getInstance() throws IllegalStateException
	{
		if (singleton == null) throw new IllegalStateException("FennetroPermissionChecker is not initalized. Add FennetroPermissionChecker.getInstance(FennetroActivity) to the onCreate()-Method.");

		return singleton;
	}

	private FennetroPermissionChecker(FennetroApplication application)
	{
		context = application.getApplicationContext();
	}

	/**
	 * Keeps the first non-null context only; once a context is set, later calls change nothing.
	 */
	public void setContextIfNull(Context context) {

		if (this.context == null && context != null) {
			this.context = context;
		}
	}


	/**
	 * Asks in one request for every permission in the list that is not yet granted, without a
	 * receiver, so the answers only clear the pending entries. The SDK checks add the Bluetooth
	 * scan and connect permissions from Android 12 and notifications from Android 13.
	 */
	public void checkAllPermissions()
	{
		// A sorted set keeps each permission once, so the repeated READ_PHONE_STATE check adds
		// nothing twice.
		Set<String> notGiven = new TreeSet<>();
		collectNotGiven(notGiven, Manifest.permission.READ_PHONE_STATE);
		collectNotGiven(notGiven, Manifest.permission.ACCESS_COARSE_LOCATION);
		collectNotGiven(notGiven, Manifest.permission.ACCESS_FINE_LOCATION);
		collectNotGiven(notGiven, Manifest.permission.CALL_PHONE);
		collectNotGiven(notGiven, Manifest.permission.CAMERA);
		collectNotGiven(notGiven, Manifest.permission.READ_EXTERNAL_STORAGE);
		collectNotGiven(notGiven, Manifest.permission.READ_PHONE_STATE);
		collectNotGiven(notGiven, Manifest.permission.RECORD_AUDIO);
		collectNotGiven(notGiven, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		collectNotGiven(notGiven, Manifest.permission.BLUETOOTH);
		collectNotGiven(notGiven, Manifest.permission.BLUETOOTH_ADMIN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			collectNotGiven(notGiven, Manifest.permission.BLUETOOTH_SCAN);
			collectNotGiven(notGiven, Manifest.permission.BLUETOOTH_CONNECT);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			collectNotGiven(notGiven, Manifest.permission.POST_NOTIFICATIONS);
		}
		if (notGiven.size() == 0)
		{
			return;
		}
		askUserForPermission(notGiven.toArray(new String[notGiven.size()]), null);
	}

	/**
	 * Adds the permission and returns true when it is not granted; otherwise it only logs it.
	 */
	private boolean collectNotGiven(Set<String> notGiven, String permission)
	{
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
		{
			notGiven.add(permission);
			return true;
		}
		else
		{
			log.info(permission + " is granted");
		}
		return false;
	}

	/**
	 * Sorts each permission into one of four cases. A granted one is reported true to the receiver
	 * at once. Without an activity, a missing one is reported false at once. If a request is
	 * already pending, the receiver joins its list. Otherwise a new entry is opened and the
	 * permission is added to this request. Immediate callbacks run on the caller's thread while
	 * this object's monitor is held. Example: with CAMERA granted and RECORD_AUDIO pending, CAMERA
	 * gets true now and the receiver waits in the RECORD_AUDIO list.
	 */
	public synchronized void askUserForPermission(String[] permissions, IPermissionResultReceiver receiver)
	{
		// Read once, so every permission in this call is judged against the same activity.
		FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
		List<String> permissionsToAskList = null;

		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
			{
				if (receiver != null)
				{
					receiver.onPermissionResultReceived(permission, true);
				}
			}
			else if (activity == null)
			{
				if (receiver != null)
				{
					receiver.onPermissionResultReceived(permission, false);
				}
			}
			else if (openPermissionQueries.containsKey(permission))
			{
				if (receiver != null)
				{
					openPermissionQueries.get(permission).add(receiver);
				}
			}
			else
			{
				ArrayList<IPermissionResultReceiver> receivers = new ArrayList<IPermissionResultReceiver>();
				if (receiver != null)
				{
					receivers.add(receiver);
				}

				// Registering the entry before the request is sent makes a second caller for the
				// same permission wait on this request instead of asking again.
				openPermissionQueries.put(permission, receivers);
				if (permissionsToAskList == null)
				{
					permissionsToAskList = new ArrayList<String>();
				}
				permissionsToAskList.add(permission);
			}
		}
		if (permissionsToAskList != null && permissionsToAskList.size() > 0)
		{
			String[] permissionsToAskArray = permissionsToAskList.toArray(new String[permissionsToAskList.size()]);
			if (activity != null)
			{
				log.info("Asking for missing permissions " + FennetroConstants.listToCsv(permissionsToAskArray, ","));
				ActivityCompat.requestPermissions(activity, permissionsToAskArray, 1000);
			}
			else if (context != null) {
				log.info("Send notification for missing permissions " + FennetroConstants.listToCsv(permissionsToAskArray, ","));
				sendNotification(permissionsToAskArray);
			}
			else
			{
				log.error("No way found to ask for missing permissions " + FennetroConstants.listToCsv(permissionsToAskArray, ","));
			}
		}
	}

	/**
	 * Returns true only when both fine and coarse location are granted. Otherwise it starts a
	 * request without a receiver and returns false, so the caller has to check again later.
	 */
	public boolean checkLocationPermission()
	{
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			log.warn("No location permissions given by user");
			askUserForPermission(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, null);
			return false;
		}
		else if (!locationPermissionOkIsLogged)
		{
			locationPermissionOkIsLogged = true;
			log.info("Location permissions OK");
		}
		return true;
	}

	/**
	 * Answers are matched to pending entries by permission name, not by request code. Each matched
	 * entry is removed, and its receivers are queued while the lock is held and run after it is
	 * released. A receiver that asks again for the same permission therefore opens a fresh
	 * request.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Android reports an interrupted request with empty arrays; all pending requests are then
		// dropped and their receivers told the permission was not granted.
		if (permissions.length == 0)
		{
			log.info("Canceled onRequestPermissionsResult " + Arrays.toString(permissions));
			ArrayList<Runnable> cancelled = new ArrayList<>();
			synchronized (this)
			{
				for (Map.Entry<String, ArrayList<IPermissionResultReceiver>> entry : openPermissionQueries.entrySet())
				{
					final String permission = entry.getKey();
					for (final IPermissionResultReceiver receiver : entry.getValue())
					{
						if (receiver != null)
						{
							cancelled.add(() -> receiver.onPermissionResultReceived(permission, false));
						}
					}
				}
				openPermissionQueries.clear();
			}
			for (Runnable runnable : cancelled) { runnable.run(); }
			return;
		}
		boolean storageRightsChanged = false;
		ArrayList<Runnable> runnables = new ArrayList<>();
		synchronized (this)
		{
			for (int i = 0; i < permissions.length; i++)
			{
				final String permission = permissions[i];
				// A missing grant slot becomes -99, which is neither granted nor denied: it is
				// logged as the number and reported to receivers as not granted.
				final int result = (grantResults != null && grantResults.length > i ? grantResults[i] : -99);
				String text = "" + result;
				if (result == PackageManager.PERMISSION_GRANTED) text = "PERMISSION_GRANTED";
				if (result == PackageManager.PERMISSION_DENIED) text = "PERMISSION_DENIED";

				log.info("Got onRequestPermissionsResult "+permissions[i]+"="+text);

				ArrayList<IPermissionResultReceiver> receivers = openPermissionQueries.get(permission);
				// Only permissions with a pending entry are removed or can mark storage as
				// changed; unknown names in the answer are just logged.
				if (receivers != null)
				{
					for (final IPermissionResultReceiver receiver : receivers)
					{
						if (receiver != null)
						{
							runnables.add(new Runnable() {

								@Override
								public void run() {
									receiver.onPermissionResultReceived(permission, result == PackageManager.PERMISSION_GRANTED);
								}

							});
						}
					}
					openPermissionQueries.remove(permission);
					if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						storageRightsChanged = true;
					}
				}
			}
		}
		// The layer list is refreshed before any receiver runs. Example: answers
		// READ_EXTERNAL_STORAGE granted and CAMERA denied refresh the layers, then give true and
		// false to their receivers.
		if (storageRightsChanged) {
			FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
			if (activity != null) {
				LayerSelectionShard layerSelectionShard = activity.getLayerSelectionShard();
				if (layerSelectionShard != null)
				{
					layerSelectionShard.gisLayerInfoHasChanged();
				}
			}
		}

		for (Runnable runnable : runnables) { runnable.run(); }
	}




	/**
	 * Acts only from Android 11 on and only while the app lacks all-files access. With
	 * userTriggered the method shows an explanation dialog whose OK button calls it again with
	 * false. With false it opens the settings screen directly.
	 */
	public void checkRequestFileAdmin(FennetroActivity activity, boolean userTriggered) {
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.R && !Environment.isExternalStorageManager()){
			if (!userTriggered)
			{
				// First tries the settings page for this package; if starting it throws, it falls
				// back to the general all-files access screen.
				try {
					Uri uri = Uri.parse("package:" + "net.fennetro.android");
					activity.startActivity(new Intent(
										Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
										uri));
				} catch (Exception ex) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					activity.startActivity(intent);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.lang_message_storage_permission);
				builder.setTitle(R.string.lang_message_storage_permission_title);
				builder.setPositiveButton(R.string.lang_ok, (dialog, id) -> {
					checkRequestFileAdmin(activity, false);
				}).setCancelable(true);
				builder.create().show();
			}
		}
	}

	/**
	 * Does nothing unless the always-active GPS setting is on. It acts only when background
	 * location is missing and the system says a rationale should be shown. The request goes
	 * straight to the activity and is not recorded in openPermissionQueries.
	 */
	public void checkRequestBackgroundLocation(FennetroActivity activity, boolean userTriggered) {
		if ( !KeyValueSettingsStore.instance().getBoolean("config_gps_always_active", PreferenceKeys.BOOLEAN_KEEP_GPS_ACTIVE_DEFAULT) )
		{
			return;
		}


		if (activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
				if (!userTriggered)
				{
					activity.requestPermissions(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 0);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.lang_message_bg_location_permission);
					builder.setTitle(R.string.lang_message_bg_location_permission_title);
					builder.setPositiveButton(R.string.lang_ok, (dialog, id) -> {
						checkRequestBackgroundLocation(activity, false);
					}).setCancelable(true);
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Posts a high-priority notification whose tap starts the PERMISSION_GRANT_INTENT action
	 * inside this package.
	 */
	public void sendNotification(String[] permissionsToAskArray) {

		Intent permissionIntent = new Intent(PERMISSION_GRANT_INTENT);
		permissionIntent.setPackage(context.getPackageName());

		// The current time, cast to int, is the pending-intent request code; FLAG_IMMUTABLE keeps
		// the wrapped intent from being changed by others.
		PendingIntent pending_intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), permissionIntent, PendingIntent.FLAG_IMMUTABLE);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Notification.Builder builder = new Notification.Builder(context)
				.setContentTitle("We need permissions to continue")
				.setContentText("Please grant")
				.setAutoCancel(true)
				.setSound(alarmSound)

				.setPriority(Notification.PRIORITY_HIGH)

				.setSmallIcon(R.drawable.icon)
				.setContentIntent(pending_intent)
                .setAutoCancel(true);

        builder.setChannelId("NOTY_TRACKINGSERVICE");
		Notification n = builder.build();
		NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one.
		nManager.notify(0, n);
	}

}
