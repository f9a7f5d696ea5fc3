package net.fennetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.qos.address.Destination;

import net.fennetro.android.activity.FennetroPermissionChecker;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.misc.GeofenceChecker;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.android.service.TrackingService;
import net.fennetro.client.FennetroClientBase;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;

/**
 * What Android does for the app and Robolectric leaves to the test: grants the permissions the
 * user is asked for (shared storage included), keeps the battery state, creates TrackingService when
 * the app binds it, launches the launcher activity and ends both, and the threads the app started,
 * when the app is closed; the main looper is run while waiting.
 */
public class AppHost {

    private static ServiceController<TrackingService> service;
    private static ActivityController<?> activity;
    /** The threads there were before the launch: the app's are those started since. */
    private static Set<Thread> threadsBeforeLaunch = Set.of();
    /**
     * The per-process objects of the closed apps: kept, so that none is finalized during a later
     * launch, as a process's end runs no finalizer.
     */
    private static final List<Object> closedApps = new ArrayList<>();

    /** The account and the server (the stand-in server on this machine), as entered in the setup dialog. */
    public static FennetroApplication configure(String user, String password, int port) {
        FennetroApplication app = (FennetroApplication) RuntimeEnvironment.getApplication();
        app.sharedPreferences.edit().putString("config_user", user).putString("config_password", password)
                .putString("config_ip", "127.0.0.1").putString("config_port", "" + port).commit();
        return app;
    }

    /** The launched screen's controller (to take it through its life cycle). */
    public static ActivityController<?> screen() {
        return activity;
    }

    /** The user has granted every permission the app asks for, except the refused ones. */
    public static ActivityController<?> launch(FennetroApplication app, String... refused) throws Exception {
        threadsBeforeLaunch = Thread.getAllStackTraces().keySet();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app).denyPermissions(refused);
        ShadowEnvironment.addExternalDir("sdcard");
        // the battery state, which Android keeps as a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));

        Intent serviceIntent = new Intent(app, TrackingService.class);
        service = Robolectric.buildService(TrackingService.class, serviceIntent);
        IBinder binder = service.get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class), binder);
        service.create();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = pm.resolveActivity(main, 0);
        Class<?> activityClass = Class.forName(launcher.activityInfo.name);
        activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), main).setup();
        return activity;
    }

    /**
     * Closes the app: the screen, then the service (which ends its connection), then the threads the
     * app started, then the databases; as with the end of its process, the ANR watchdog ends and the
     * per-process objects that hold the closed app are dropped, so that the next launch in this JVM
     * starts afresh.
     */
    public static void close() throws Exception {
        if (activity != null) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
            service.destroy();
            activity = null;
            endAppThreads();
        }
        shadowOf(Looper.getMainLooper()).idle();
        DBManager2.shutdownAll();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("|ANR-WatchDog|")) {
                thread.interrupt(); // its watch ends
            }
        }
        for (Class<?> c : new Class<?>[] {FennetroLocationManager2.class, FennetroPermissionChecker.class, ServiceMain.class,
                GeofenceChecker.class, NetworkAvailabilityManager.class, KeyValueSettingsStore.class, PoiConfigManagerDB.class,
                JsAppBean.class, BlobCacheManagerAndroid.class, net.fennetro.genui.PoiConfigManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    closedApps.add(f.get(null));
                    f.set(null, null);
                }
            }
        }
    }

    /**
     * As at the end of its process, no thread of the app goes on: each thread started since the
     * launch that is in the app's code is stopped, and close waits until none is in it any more (a
     * pool's thread may stay, waiting for work), the main looper running meanwhile.
     */
    private static void endAppThreads() throws InterruptedException {
        Set<Thread> stopped = new HashSet<>();
        for (Thread thread; (thread = appThread()) != null; ) {
            if (stopped.add(thread)) {
                stop(thread);
            }
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(20);
        }
    }

    /** A looper quits once its queue is done; another thread is interrupted. */
    private static void stop(Thread thread) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == thread) {
                looper.quitSafely();
                return;
            }
        }
        thread.interrupt();
    }

    /** A thread started since the launch that is in the app's code (net.fennetro.*); null if none. */
    private static Thread appThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!threadsBeforeLaunch.contains(e.getKey())
                    && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("net.fennetro."))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The device's GPS reports this position, a second after the last one. */
    public static void moveTo(FennetroApplication app, double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(3f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's network comes (it is reported as Android does when the app registers) or goes. */
    public static void setNetwork(FennetroApplication app, boolean available) {
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        Network network = connectivityManager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            if (!available) {
                callback.onLost(network);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the app and waits until the main screen has built its action bar, map and shards and
     * the service has begun to connect (a second after its start).
     */
    public static FennetroActivity launchMainScreen(FennetroApplication app) throws Exception {
        FennetroActivity main = (FennetroActivity) launch(app).get();
        if (!idleUntil(() -> main.getHomeButtonBar() != null && main.getHomeButtonBar().getChildCount() > 0
                && app.service(false) != null && app.service(false).getConnectionStatus() != StatusEnum.DEAD, 20000)) {
            throw new AssertionError("main screen not initialized");
        }
        return main;
    }

    /** The first shown view under root that is a TextView with exactly this text; null if none. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or the nearest ancestor that takes clicks, as a tap on it would. */
    public static void click(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The message server's account service, which the stand-in server does not offer: answers the
     * app's getAccount request with this account, all its properties included. Start it before the app logs in; disconnect it at the end.
     */
    public static ZenviVexAccess serveAccount(int port, AccountTO account) throws Exception {
        Properties props = new Properties();
        props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
        props.put("dispatch/connection/plugin/socket/port", "" + port);
        props.put("session.name", "client/accountservice/session/1");
        ZenviVexAccess service = new ZenviVexAccess(new Global(props));
        service.connect(new ConnectQos(service.getGlobal()), (cbSessionId, key, content, qos) -> {
            ServiceTO request = ServiceListTO.parse(content).getFirstService();
            new Thread(() -> {
                try {
                    PublishQos answer = new PublishQos(service.getGlobal());
                    answer.addDestination(new Destination(qos.getSender()));
                    answer.addClientProperty("_bounceId", request.getBounceId());
                    byte[] pc = account.toPropertyCollection(true, true, true, true, true, true).toXmlBytes();
                    byte[] result = FennetroClientBase.wrapToServiceResult(request, "application/fennetro.service.pc", pc, null).toXml();
                    service.publish(new MsgUnit(new PublishKey(service.getGlobal(), "fennetro.service.response", "text/xml"), result, answer));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            return "";
        });
        service.subscribe(new SubscribeKey(service.getGlobal(), FennetroConstants.getServiceTopicId("account", "getAccount")),
                new SubscribeQos(service.getGlobal()));
        return service;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
