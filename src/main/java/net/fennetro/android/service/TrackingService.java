/*
 * Runs as the Android service that hosts ServiceMain, keeps the ongoing status notification and
 * hands ServiceBinder to bound components. Startup happens in two phases. onCreate initialises the
 * database client on a worker thread and then posts onCreateWithDb to the main looper. That method
 * builds ServiceMain, wires it into any binder already handed out, sets up the notification,
 * starts the delayed server connection, broadcasts that the service is up and finally marks the
 * status READY. The notification text and foreground state follow the connection, tracking and
 * task state, and they are refreshed when the keep-running setting changes.
 */
package net.fennetro.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.util.StopWatchNano;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackingService extends Service implements I_KeyValueSettingsChangedListener {

    public static final String NOTIFICATION_CHANNEL = "NOTY_TRACKINGSERVICE";

    private static Logger log = LoggerFactory.getLogger(TrackingService.class.getName());

    // Public statics

    public static final Intent TOGGLE_INTERNET = new Intent("net.fennetro.android.intent.TOGGLE_INTERNET");
    public static final Intent TOGGLE_TRACKING = new Intent("net.fennetro.android.intent.TOGGLE_TRACKING");


    /**
     * Static, process-wide flag, not tied to one instance. onCreateWithDb sets it true before the
     * status becomes READY, and onDestroy sets it false.
     */
    public static boolean serviceAvailable = false;

    // Private variables

    private SharedPreferences p;

    /**
     * onBind creates this lazily and reuses it for every later bind, so all clients share one
     * binder whose main is filled in by onCreateWithDb.
     */
    private ServiceBinder serviceBinder;

    private RemoteViews contentView;

    /**
     * Null until initNotification runs; refreshNotification checks this, so calls made before
     * setup do nothing.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;

    public ServiceMain main;

    private Context context;

    /**
     * Created while the service is constructed on the main thread, so anything posted to it runs
     * there; it is passed on to ServiceMain.
     */
    public final Handler serviceHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent, flags and start id are not inspected, so every start request has the same
        // effect.
        super.onStartCommand(intent, flags, startId);
        //ensure this TrackingService is Sticky - react to restart
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this.getApplicationContext();
        System.setProperty("property.verbose", "0");

        // Initialize the dbclient on a separate thread, then continue on the main thread
        new Thread(){
            @Override
            public void run() {
                // Only the side effect of creating the database client matters here. Doing it on
                // this thread keeps that work out of onCreate, and the second phase is posted only
                // after it completes.
                DBManager2.getInstance().getDBClient();
                new Handler(Looper.getMainLooper()).post(() -> onCreateWithDb());
            }
        }.start();
    }

    public void onCreateWithDb() {
        final StopWatchNano swCreate = new StopWatchNano("TrackingService.onCreateWithDb", true);

        main = ServiceMain.instance(context, serviceHandler, (FennetroApplication) getApplication());
        main.setTrackingService(this);

        // onBind may already have run while main was null, so the existing binder gets the real
        // ServiceMain here.
        if (serviceBinder != null) {
            serviceBinder.setServiceMain(main);
        }

        // p has to be set before refreshNotification and onDestroy read it.
        p = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());

        initNotification();

        delayedConnectToServer();

        main.serviceLaunchCompleted = true;
        serviceAvailable = true;

        log.info(ServiceMain.APP_NAME + "Service has been initialized");
        this.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVICE_UP"));

        // Runs after initNotification and after p is set, because it needs both. If the
        // keep-running preference is on, this is where the service first enters the foreground.
        refreshNotification();

        // Listen for setting changes
        KeyValueSettingsStore.instance().addListener(this);

        // Service is now fully ready
        main.setServiceStatus(ServiceMain.ServiceStatus.READY);

        log.info("PERFORMANCE: " + swCreate.niceMillis(1L, true));
    }

    public static void threadSleep(long ms) {
        // An interrupt ends the sleep early; the stack trace is printed and the caller carries on
        // as if the full time had passed.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the license and starts the connection to the server from a new thread after one second of waiting.
     */
    private void delayedConnectToServer() {
        if(main == null) return;
        // The license check runs synchronously on the calling thread, which is the main thread
        // when called from onCreateWithDb. Only the connect step waits on the worker thread.
        main.getLicenseChecker().checkLicenseSync();
        new Thread() {
            @Override
            public void run() {
                threadSleep(1000);
                main.getFennetroClientLifeCycle().ensureConnected();
            }
        }.start();
    }


    @Override
    public void onDestroy() {
        // If main was never set, none of the teardown steps run, including removal of the settings
        // listener.
        if (main != null) {
            KeyValueSettingsStore.instance().removeListener(this);
            main.setServiceStatus(ServiceMain.ServiceStatus.SHUTDOWN);

            // Each step sits in its own try, so a failure in one does not stop the later ones.
            // Tracking stops before the connection, and ServiceMain shuts down last of those
            // three. After that the notification is removed, the shutdown time is recorded and the
            // down broadcast is sent.
            try {
                main.getPoiConfigManagerDB().persistAsync();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            serviceAvailable=false;

            try {
                main.stopTracking();
            } catch (final Throwable t) {
                t.printStackTrace();
            }

            try {
                main.stopConnection();
            } catch (final Throwable t) {
                t.printStackTrace();
            }

            try {
                main.shutdown();
            } catch (final Throwable t) {
                t.printStackTrace();
            }

            try {
                mNotificationManager.cancel(1);
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                // commit writes synchronously, so the timestamp is saved before the down broadcast
                // is sent.
                p.edit().putLong("lastServiceShutdownTimestamp", System.currentTimeMillis()).commit();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                this.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_SERVICE_DOWN"));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        if (log.isDebugEnabled()) {
            log.debug("onBind()");
        }

        // This can run before onCreateWithDb, in which case the binder is built with a null main
        // and isReady reports false until onCreateWithDb sets it.
        if (serviceBinder == null) {
            serviceBinder = new ServiceBinder(main);
        }

        return serviceBinder;
    }


    private void initNotification() {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Service",
                NotificationManager.IMPORTANCE_MIN);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(channel);

        mNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.oem_app_name))
                .setAutoCancel(false)
                .setOngoing(true)
                .setNumber(0);


        Intent intent = new Intent(getApplicationContext(),  FennetroActivity.class);

        // Tapping the notification opens FennetroActivity; FLAG_UPDATE_CURRENT keeps a single
        // PendingIntent for request code 0 and updates it in place.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

        mNotificationBuilder.setContentIntent(pendingIntent);


    }

    public void refreshNotification() {
        if(main==null || mNotificationBuilder == null){
            return;
        }
        try {
            // When this setting is off, the else branch cancels the notification and leaves the
            // foreground state.
            boolean pref_keep_running = p.getBoolean("config_service_keep_running", PreferenceKeys.BOOLEAN_SHOW_NOTIFICATION_DEFAULT);

            if (pref_keep_running) {

                StringBuilder sb = new StringBuilder();

                mNotificationBuilder
                        .setContentTitle(getString(R.string.oem_app_name))
                        .setNumber(0);

                // The text is built as the connection state, then ", ", then an optional tracking
                // note followed by ", ", then the task count. For example, ALIVE with tracking off
                // and 3 parent POI tasks gives lang_connected + ", " +
                // notification_task_count_more formatted with 3.
                if (main.getConnectionStatus() == StatusEnum.ALIVE) {
                    sb.append(getString(R.string.lang_connected));
                }
                else {
                    sb.append(getString(R.string.lang_not_connected));
                }
                sb.append(", ");
                if (main.getTrackingManager().isStarted()) {
                    sb.append(getString(R.string.lang_tracking_enabled));
                    sb.append(", ");
                }
                // The count chooses among three strings: 0 and 1 have their own texts, and any
                // other value, such as 2 or 5, goes through the formatted plural string.
                int counter_task = DBManager2.getInstance((FennetroApplication) this.getApplication()).getDBClient().getDbGpsData().getParentPoiTaskCount();
                if(counter_task==0){
                    sb.append(getString(R.string.notification_task_count_zero));
                }
                else if(counter_task==1){
                    sb.append(getString(R.string.notification_task_count_one));
                }
                else{
                    sb.append(getString(R.string.notification_task_count_more, counter_task));
                }

                mNotificationBuilder.setContentText(sb.toString());

                mNotificationBuilder.setWhen(System.currentTimeMillis());

                final Notification mNotification = mNotificationBuilder.build();

                // Id 1 is shared by notify, startForeground and the cancel calls here and in
                // onDestroy, so all of them act on one notification.
                mNotificationManager.notify(1, mNotification);
                startForeground(1, mNotification);


            } else {
                mNotificationManager.cancel(1);
                stopForeground(true);
            }
        }catch (IllegalStateException e){
            log.warn("Android blocked foreground service start: "+e.getMessage());
        }


    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        stopSelf();
    }

    @Override
    public void onSettingsChanged(Set<String> changedKeys) {
        // Only the keep-running key matters, so flipping it shows or hides the notification and
        // foreground state at once; other setting changes are ignored.
        if(changedKeys.contains("config_service_keep_running")){
            refreshNotification();
        }
    }
}
