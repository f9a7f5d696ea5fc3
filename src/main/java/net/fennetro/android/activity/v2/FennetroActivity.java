/*
 * Hosts the main map screen: a custom action bar, an osmdroid map view, a shard manager for side
 * panels, and one broadcast receiver that keeps map layers, status icons and POI panels current.
 * Startup runs in stages: onStart opens the database on a worker thread behind a spinner,
 * onStartWithDb obtains the service on another worker thread, and onStartWithService then runs
 * uiStartupInitialize on the UI thread. uiStartupInitialize builds the views once, guarded by
 * hasInitialization under uiConfigurationLock. Most handlers check that flag first, because the
 * views it guards stay null until then. The application holds one current activity, and a newly
 * created one tears down the views of the previous one. onStop and destroyViews persist tile,
 * overlay and shard state, and each user interaction restarts the auto-logout timer.
 */
package net.fennetro.android.activity.v2;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.Buddylist;
import net.fennetro.android.activity.I_ActivityResultCallback;
import net.fennetro.android.activity.Messagelist;
import net.fennetro.android.activity.StandbyBehaviourManager;
import net.fennetro.android.activity.FennetroPermissionChecker;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.ft300.Ft300UiDriver;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.PreferenceKeys;
import net.fennetro.android.numberrange.NumberRangeCache;
import net.fennetro.android.openstreetmap.TileLayerManager;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.report.ReportRequestParcel;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.android.ui.HomeButtonBar;
import net.fennetro.android.ui.HomeButtonOverlayManager;
import net.fennetro.android.ui.shard.SetupShard;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.ShardCloseReason;
import net.fennetro.android.ui.shard.ShardOpenReason;
import net.fennetro.android.ui.shard.layer.LayerSelectionShard;
import net.fennetro.android.ui.shard.layer.VectorOverlaySelectionsManager;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.manager.StackShardManager;
import net.fennetro.android.ui.shard.manager.WindowShardManager;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.shard.poilist.PoiConfigSelectionShard;
import net.fennetro.android.ui.shard.poilist.PoiSelectionShard;
import net.fennetro.android.ui.shard.settings.SettingsShard;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.InputTypeLaunchHelper;
import net.fennetro.android.util.LocaleHelper;
import net.fennetro.android.util.NfcHandler;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.android.util.FennetroUrlHandler;
import net.fennetro.android.util.FennetroVibrator;
import net.fennetro.android.voice.VoiceRecognizer;
import net.fennetro.genui.JsEventType;
import net.fennetro.poireplacevariable.I_MapManager;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.StopWatchNano;
import net.fennetro.util.FennetroConstants;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.osmdroid.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.ReplaceVariable;

public class FennetroActivity extends AppCompatActivity
{
    /**
     * Package-visible and static, so FinishOnBackClickListener writes to the same log.
     */
    static final Logger log = LoggerFactory.getLogger("FennetroActivity");

    private SharedPreferences sharedPreferences;
    private FennetroApplication app;

    private FennetroMapView mapView;
    private TileLayerManager tileLayerManager;
    private VectorOverlaySelectionsManager vectorOverlayManager;
    private LayerSelectionShard layerSelectionShard;
    private PoiConfigSelectionShard poiConfigSelectionShard;

    /**
     * Stays false until the first uiStartupInitialize finishes. Broadcast handlers, icon setters,
     * calculateActionbarLayout and onActivityResult test it so they do not touch actionBar, the
     * buttons or layerSelectionShard while those are still null.
     */
    private boolean hasInitialization = false;
    /**
     * Held while uiStartupInitialize runs and while calculateActionbarLayout reads
     * hasInitialization, so a layout refresh cannot run against a half-built action bar.
     */
    private final Object uiConfigurationLock = new Object();

    /**
     * Created by the no-argument constructor during field initialisation, so it is bound to the
     * looper of the thread that constructs the activity. It delivers the system broadcasts, the
     * queue-label updates and the delayed window-attribute runnable.
     */
    private Handler mainThreadHandler = new Handler();
    private ActionBar actionBar;
    private ActionBarButton buddylistButton;
    private ActionBarButton voiceButton;
    private ActionBarButton connectionButton;
    private ActionBarButton trackingButton;
    private ActionBarButton layerButton;
    private ActionBarButton poiButton;
    private ActionBarButton messagesButton;
    private ActionBarButton configButton;
    private ActionBarButton exitButton;
    private ProgressDialog uiInitProgressDialog;
    private HomeButtonOverlayManager homeButtonOverlayManager;
    private HomeButtonBar homeButtonBar;
    private Ft300UiDriver ft300UiDriver;
    private TextView connectionQueueLabel;
    private IShardManager shardManager;
    private LinearLayout shardLayout;
    /**
     * Created on the first showSetupShard call and reused after that. It stays null until then,
     * which is what closeAccountSetupShard checks.
     */
    private SetupShard setupShard = null;
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Null whenever no logout is scheduled. Every read and write happens under
     * autoLogoutTimerMonitor, so a stop and a restart on different threads cannot interleave.
     */
    private Timer autoLogoutTimer = null;
    private Object autoLogoutTimerMonitor = new Object();
    public static final boolean DO_GUID_FRESH = true;
    /**
     * The context as the system supplied it, before LocaleHelper wrapped it in attachBaseContext.
     */
    private Context primaryBaseContext;

    private NfcHandler nfcHandler;
    private FennetroUrlHandler urlHandler;
    private VoiceRecognizer voiceRecognizer;

    /**
     * Maps a request code to its callback. onActivityResult removes the entry when the result
     * arrives, whether or not the callback was called.
     */
    private HashMap<Integer, I_ActivityResultCallback> activityResultCallbacks = new HashMap<>();

    /**
     * Gives the intent to nfcHandler first and then to urlHandler, and stops at the first that
     * reports it handled. An intent neither handles is only logged. uiStartupInitialize also
     * passes the launch intent through here on each start.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (null != intent)
        {
            boolean isHandled = false;

            if (null != nfcHandler)
            {
                isHandled = nfcHandler.handleIntent(intent);
            }

            if (!isHandled && null != urlHandler)
            {
                isHandled = urlHandler.handleIntent(intent);
            }

            if (!isHandled)
            {
                final String action = intent.getAction();
                if (action == null)
                {
                    log.warn("onNewIntent() with action==null");
                    return;
                }

                // Uses contains rather than equals, so any action text that includes the MAIN
                // action counts as a normal launch and is not logged as an error.
                if (!action.contains(Intent.ACTION_MAIN))
                {
                    log.error("onNewIntent() not implemented for " + intent.toString());
                }
            }
        }
    }

    /**
     * Creates the recognizer on first use and keeps it for the life of the activity. Its listener
     * swaps the voiceButton icon, so recording must not start before uiStartupInitializeOnceOnly
     * has created that button.
     */
    public VoiceRecognizer getVoiceRecognizer()
    {
        if (voiceRecognizer == null)
        {
            voiceRecognizer = new VoiceRecognizer(this);
            voiceRecognizer.setOnRecordingStateChangedListener(new VoiceRecognizer.OnRecordingStateChangedListener()
            {
                @Override
                public void onStartListening()
                {
                    voiceButton.setActionBarDrawable(R.drawable.record_icon_on);
                }

                @Override
                public void onStopListening()
                {
                    voiceButton.setActionBarDrawable(R.drawable.record_icon_off);
                }
            });
        }

        return voiceRecognizer;
    }

    /**
     * Closes only the POI panels, the POI configuration selection and the layer selection panels,
     * each with reason LOGGED_OUT, and leaves every other shard open. Before the shard manager
     * exists it does nothing.
     */
    private void onChangedUserOrServerCleanup()
    {
        if (null != shardManager)
        {
            log.info("Received onChangedUserOrServerCleanup");

            for (Shard shard : shardManager.getShardArr())
            {
                final String shardId = shard.getShardId();
                if (shardId.startsWith("poiShard_") ||
                        shardId.startsWith("poiConfigSelectionShard") ||
                        shardId.startsWith("layerselectionshard"))
                {
                    shardManager.closeShard(shard, ShardCloseReason.LOGGED_OUT);
                }
            }
        }
    }

    /**
     * Returns quietly before uiStartupInitializeOnceOnly has created the home button bar.
     */
    public void updateHomeButtonIcon()
    {
        if (homeButtonBar == null)
        {
            return;
        }
        homeButtonBar.updateIcons();
    }

    public HomeButtonBar getHomeButtonBar()
    {
        return homeButtonBar;
    }

    /**
     * Runs during onCreate, before anything else in this activity uses the zenviVex library.
     */
    private void setupZenviVexPropertiesFile()
    {
        // The zenviVex Global is set up once per process; later activity instances find the
        // existing instance and return.
        if (Global.hasInstance())
        {
            return;
        }

        // The properties asset is copied to a temporary file because the Global constructor
        // receives a file path, passed as -propertyFile in a command-line style argument array.
        final String propertyFile = FileUtils.copyFromAssetsToTmp(this, "zenviVex.properties", false);
        // These system properties are set before the Global constructor runs, so they are in place
        // when it is built.
        System.setProperty("property.verbose", "3");
        System.setProperty("zenviVex/java.util.logging", "false");

        final String[] args = {"-propertyFile", propertyFile};
        new Global(args, false, true, true);
    }

    /**
     * Pads the root layout by the status bar insets and the shard layout by the navigation bar insets.
     */
    private void applyWindowInsets()
    {
        View rootLayout = findViewById(R.id.activityRoot);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) ->
        {
            Insets displayCutoutWithSystemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(displayCutoutWithSystemInsets.left,
                    displayCutoutWithSystemInsets.top,
                    displayCutoutWithSystemInsets.right,
                    displayCutoutWithSystemInsets.bottom);

            Insets systemBarsWithCutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // The navigation bar inset goes to the shard layout rather than the root, so shard
            // panels stay clear of the navigation bar while the map keeps the full height below
            // the status bar.
            View shardLayoutView = v.findViewById(R.id.fennetro_activity_shard_layout);
            shardLayoutView.setPadding(systemBarsWithCutoutInsets.left,
                    systemBarsWithCutoutInsets.top,
                    systemBarsWithCutoutInsets.right,
                    systemBarsWithCutoutInsets.bottom);

            // Returning CONSUMED keeps child views from receiving the same insets again, so these
            // two paddings are the only inset handling.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Prepares only what does not need the service: layout, application registration, permissions,
     * the progress dialog, the intent filter and the NFC and URL handlers. Buttons, map and shards
     * are built later in uiStartupInitializeOnceOnly, and the receiver is registered in
     * uiStartupInitialize on each start.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        StopWatchNano perfCreate = new StopWatchNano("onCreate", true);
        super.onCreate(icicle);

        // The layout must be set before applyWindowInsets, which looks up views in it.
        setContentView(R.layout.fennetro_activity);

        // If an older instance is still registered with the application, its receivers, map and
        // timers are released before this instance replaces it as the application's current
        // activity.
        FennetroActivity existingFennetroActivity = FennetroApplication.instance().getFennetroActivity();
        if (existingFennetroActivity != null)
        {
            log.info("Old activity still running in onCreate()! Force-destroy it! (probably kiosk-mode restart...)");
            existingFennetroActivity.destroyViews();
        }

        this.app = (FennetroApplication) getApplication();
        // Registers this instance as the current activity. destroyViews later clears it only while
        // it still points to this instance.
        this.app.setFennetroActivity(this);
        this.applyWindowInsets();

        this.sharedPreferences = app.sharedPreferences;

        log.info("Creating Activity object " + System.identityHashCode(this) +
                "; Flavour: Lornetor, AppId: net.fennetro.android, DBVer: 59");

        setupZenviVexPropertiesFile();

        fennetroPermissionCheckerInit();

        // A failure to request hardware acceleration is printed and startup continues.
        try
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final ActivityManager activityManager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        log.info("Memory Class=" + activityManager.getMemoryClass() + "MB" +
                ", currentlyUse=" + FennetroConstants.humanReadableByteCount(Runtime.getRuntime().totalMemory(), true) +
                " max=" + FennetroConstants.humanReadableByteCount(Runtime.getRuntime().maxMemory(), true));

        final DisplayMetrics displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics();
        log.info(displayMetrics.toString() + " densityDpi=" + displayMetrics.densityDpi);

        // Non-cancelable and indeterminate. onStartWithDb shows it; the UI-thread step after the
        // service starts and onStop dismiss it.
        uiInitProgressDialog = new ProgressDialog(FennetroActivity.this);
        uiInitProgressDialog.setTitle(getString(R.string.lang_app_launch_progress_title, app.oemProvider.getStaticOEMString("app_name")));
        uiInitProgressDialog.setCancelable(false);
        uiInitProgressDialog.setCanceledOnTouchOutside(false);
        uiInitProgressDialog.setIndeterminate(true);

        // The filter is only built here. broadcastReceiverRegister applies it to both the context
        // and the LocalBroadcastManager registration.
        intentFilter.addAction("net.fennetro.android.BROADCAST_CHANGED_USER_OR_SERVER");
        intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_ACCOUNTTO");
        intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_GISLAYERINFO");
        intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYPOSITION");
        intentFilter.addAction("net.fennetro.android.BROADCAST_CONNECTION_ALIVE");
        intentFilter.addAction("net.fennetro.android.BROADCAST_CONNECTION_POLLING");
        intentFilter.addAction("net.fennetro.android.BROADCAST_CONNECTION_DEAD");
        intentFilter.addAction("net.fennetro.android.BROADCAST_CONNECTION_FAILED");
        intentFilter.addAction("net.fennetro.android.BROADCAST_TRACKING_ALIVE");
        intentFilter.addAction("net.fennetro.android.BROADCAST_TRACKING_DEAD");
        intentFilter.addAction("net.fennetro.android.BROADCAST_POI_REPORT_RECEIVED");
        intentFilter.addAction("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST");
        intentFilter.addAction("net.fennetro.android.BROADCAST_MY_VISIBILITY");
        intentFilter.addAction("net.fennetro.android.BROADCAST_UNLICENSED");
        intentFilter.addAction("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
        intentFilter.addAction("net.fennetro.android.BROADCAST_POIS_DELETED");
        intentFilter.addAction("net.fennetro.android.BROADCAST_MAPUPDATE");
        intentFilter.addAction("net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED");
        intentFilter.addAction("net.fennetro.android.BROADCAST_GEOMETRY_UPDATE");

        // REGISTER BROADCAST: exit app
        intentFilter.addAction("net.fennetro.android.BROADCAST_EXIT");

        // A system broadcast, not an app one; its branch in the receiver passes it to nfcHandler.
        intentFilter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);

        // The handler is always created, so onResume and onPause can call it without a null check.
        // init runs only when NFC login is enabled.
        nfcHandler = new NfcHandler(this, false);
        if (nfcHandler.isNfcLoginEnabled())
        {
            nfcHandler.init();
        }
        urlHandler = new FennetroUrlHandler(app);

        homeButtonOverlayManager = new HomeButtonOverlayManager(this);
        log.info("PERFORMANCE: " + perfCreate.niceMillis(1L, true));
    }

    /**
     * getInstance is called first with the application; the checks in this class then use the
     * no-argument form. The receiver's PERMISSION_GRANT_INTENT branch also calls this method,
     * which repeats the full permission check.
     */
    public void fennetroPermissionCheckerInit()
    {
        FennetroPermissionChecker.getInstance(app);
        FennetroPermissionChecker.getInstance().checkAllPermissions();
    }

    /**
     * Guarded by broadcastReceiverObject. It is true only after both the context and the local
     * registration have succeeded.
     */
    private boolean broadcastReceiverIsRegistered;
    private final Object broadcastReceiverObject = new Object();

    /**
     * The flag makes repeated starts register only once. The same receiver listens to system
     * broadcasts, which are not exported on any Android version and are delivered through the
     * main-thread handler, and also to local broadcasts. On failure the flag stays false, so the
     * next start tries again.
     */
    private void broadcastReceiverRegister()
    {
        synchronized (broadcastReceiverObject)
        {
            if (broadcastReceiverIsRegistered)
            {
                return;
            }
            try
            {
                ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, null, mainThreadHandler, ContextCompat.RECEIVER_NOT_EXPORTED);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(FennetroApplication.instance());
                localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

                broadcastReceiverIsRegistered = true;
            }
            catch (Throwable e)
            {
                broadcastReceiverIsRegistered = false;
                e.printStackTrace();
                log.error("Registering BroadcastReceiver has thrown exception " + e.getMessage());
            }
        }
    }

    /**
     * Removes the receiver from both the context and LocalBroadcastManager, but only when the flag
     * says it was registered. The flag is cleared even after an exception, so a later register
     * call tries again from scratch. destroyViews is its only caller.
     */
    private void broadcastReceiverUnRegister()
    {
        synchronized (broadcastReceiverObject)
        {
            try
            {
                if (broadcastReceiverIsRegistered)
                {
                    unregisterReceiver(broadcastReceiver);

                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(FennetroApplication.instance());
                    lbm.unregisterReceiver(broadcastReceiver);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                log.error("Unregistering BroadcastReceiver has thrown exception " + e.getMessage());
            }
            broadcastReceiverIsRegistered = false;
        }
    }
    
    // this code is executed on the main thread
    private void uiStartupInitialize()
    {
        final boolean haveToDoInitialInitialization;
        synchronized (this.uiConfigurationLock)
        {
            final long startTimestamp = System.currentTimeMillis();
            // Read before hasInitialization is set further down, so showSetupShardIfNeeded
            // receives true on the first run of this activity and false on every later start.
            haveToDoInitialInitialization = !this.hasInitialization;

            if (haveToDoInitialInitialization)
            {
                uiStartupInitializeOnceOnly();
            }

            intentFilter.addAction("net.fennetro.android.BROADCAST_EXIT");

            // Repeated starts do not register twice, because broadcastReceiverRegister returns
            // early while its flag is set.
            broadcastReceiverRegister();

            showSetupShardIfNeeded(haveToDoInitialInitialization);

            this.findViewById(R.id.activityRoot);
            // Paired with disableMyLocationOverlay in onStop, so the location overlay runs only
            // while the activity is started.
            layerSelectionShard.enableMyLocationOverlay();

            layerSelectionShard.refreshBuddyLayer();
            layerSelectionShard.refreshGeometry();
            layerSelectionShard.refreshVectorOverlayLayer();

            long initialingMs = System.currentTimeMillis() - startTimestamp;
            log.debug("uiInitRunnable finished after " + initialingMs + "ms, hasInitialisation="+this.hasInitialization + ".");

            // Set before the calls below, because setConnectionStatusIcon,
            // updateTrackingStatusIcon and calculateActionbarLayout do nothing while it is false.
            this.hasInitialization = true;

            // Feeds the current configuration through onConfigurationChanged, so the action bar
            // and shards are laid out after the next global layout pass.
            onConfigurationChanged(mapView.getResources().getConfiguration());

            setConnectionStatusIcon(app.service(true).getConnectionStatus());
            this.updateTrackingStatusIcon();

            calculateActionbarLayout();

            uiInitProgressDialog.dismiss();

            // Loads state with ON_CREATE; onStartWithService then calls loadShardState again with
            // ON_RESUME right after this method returns.
            shardManager.loadShardState(ShardOpenReason.ON_CREATE);

            // Replays the launching intent once the UI exists, so an NFC tag or URL that started
            // the app reaches its handler. This runs on every call of this method.
            if (null != getIntent())
            {
                this.onNewIntent(getIntent());
            }

            // service(false) can give null here, and then the queue check and the Bluetooth scan
            // are skipped.
            final I_ServiceInterface service = app.service(false);
            if (service != null)
            {
                service.checkQueueNumOfEntries("FennetroActivity onCreate");
                service.getBluetoothDeviceManager().performScan(false);
            }

            // send android on resume event to JS account properties wrapper
            final JsWrapperAndroid jsWrapper = app.service(true).getJsWrapperAndroidAccountProperties();
            if ( jsWrapper != null ) {

                jsWrapper.onEvent(JsAppBean.instance(), new JsEventBean(JsAppBean.instance(), JsEventType.onAppResumePost));
            }
        }
    }

    /**
     * Forwards permission results to FennetroPermissionChecker
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FennetroPermissionChecker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // this code is executed by uiStartupInitialize on the main thread
    private void uiStartupInitializeOnceOnly()
    {
        log.debug("Initialising Actionbar for activity " + System.identityHashCode(this));

        // Set the actionbar to the custom view
        actionBar = findViewById(R.id.fennetro_activity_actionbar);
        shardLayout = findViewById(R.id.fennetro_activity_shard_layout);

        // Starts with the offline icon until setConnectionStatusIcon sets the real state.
        this.connectionButton = new ActionBarButton(actionBar, -1, -1, R.drawable.ib_internet_off, -1);
        this.connectionButton.getActionBarView().setTag("actionbar_button_connection");
        actionBar.addItem(connectionButton);

        // Add a TextView to display num of entries in queue
        connectionQueueLabel = new TextView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0, ScreenDpi.dpToPixel(1), ScreenDpi.dpToPixel(3), 0);
        connectionQueueLabel.setLayoutParams(lp);
        connectionQueueLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        connectionQueueLabel.setTextColor(Color.WHITE);
        connectionButton.setOverlayView(connectionQueueLabel);

        this.trackingButton = new ActionBarButton(actionBar, -1, -1,
                R.drawable.ib_tracking_off, -1);
        trackingButton.setIsActive(getResources().getBoolean(R.bool.oem_ui_show_tracking_button));
        trackingButton.getActionBarView().setTag("actionbar_button_tracking");
        actionBar.addItem(trackingButton);

        homeButtonBar = new HomeButtonBar(this);
        homeButtonBar.getActionBarView().setTag("actionbar_button_home");
        actionBar.addItem(homeButtonBar);

        // The click lambda calls the service each time, while the long-press lambda uses
        // configButton, which is assigned further down. It works because the listener runs only
        // after this method has finished.
        connectionButton.setOnClickListener(v ->
        {
            FennetroVibrator.vibrateClick(v);
            app.service(true).toggleConnection();
        });
        // A long press reveals the hidden settings button and consumes the event. If the button is
        // already shown, it returns false and the event is not consumed.
        connectionButton.setOnLongClickListener(view ->
        {
            if (!configButton.isActive())
            {
                configButton.setIsActive(true);
                return true;
            }
            return false;
        });
        trackingButton.setOnClickListener(v ->
        {
            try
            {
                FennetroVibrator.vibrateClick(v);
                onTrackingButtonClick();
            }
            catch (Throwable e)
            {
                // Unlike the other buttons, errors here go to onExceptionThread rather than
                // onExceptionMainThread.
                CrashReportSenderFennetro.instance().onExceptionThread(FennetroActivity.this, "trackingButton", e);
            }
        });

        this.layerButton = new ActionBarButton(actionBar, R.string.actionbar_label_layers,
                R.drawable.am_layers, R.drawable.ib_layers, 0);
        this.layerButton.getActionBarView().setTag("actionbar_button_layers");
        actionBar.addItem(layerButton);

        this.poiButton = new ActionBarButton(actionBar, R.string.actionbar_label_poi,
                R.drawable.am_poi, R.drawable.ib_poi, 0);
        this.poiButton.getActionBarView().setTag("actionbar_button_poi");
        actionBar.addItem(poiButton);

        this.buddylistButton = new ActionBarButton(actionBar, R.string.actionbar_label_buddys,
                R.drawable.am_buddys, R.drawable.ib_buddys, 2);
        buddylistButton.setIsActive(getResources().getBoolean(R.bool.oem_ui_show_buddy_button));
        this.buddylistButton.getActionBarView().setTag("actionbar_button_buddies");
        actionBar.addItem(buddylistButton);

        this.messagesButton = new ActionBarButton(actionBar, R.string.actionbar_label_xsms,
                R.drawable.am_xsms, R.drawable.ib_xsms, 2);
        messagesButton.setIsActive(getResources().getBoolean(R.bool.oem_ui_show_xsms_button));
        this.messagesButton.getActionBarView().setTag("actionbar_button_messages");
        actionBar.addItem(messagesButton);

        this.voiceButton = new ActionBarButton(actionBar, -1, -1, R.drawable.record_icon_off, -1);
        this.voiceButton.getActionBarView().setTag("actionbar_button_voice");
        actionBar.addItem(voiceButton);
        // Visibility follows the stored voice-control setting, falling back to the OEM default
        // when the key is absent.
        voiceButton.setIsActive(KeyValueSettingsStore.instance().getBoolean("config_enable_voice_control", getResources().getBoolean(R.bool.oem_app_default_voice_control_enabled)));


        this.configButton = new ActionBarButton(actionBar, R.string.actionbar_label_config,
                R.drawable.am_config, R.drawable.ib_config, 1);
        actionBar.addItem(configButton);
        configButton.getActionBarView().setTag("actionbar_button_config");
        // Shown at startup only if the OEM resource says so; a long press on the connection button
        // can also show it.
        configButton.setIsActive(getResources().getBoolean(R.bool.oem_ui_show_settings_button_on_startup));

        this.exitButton = new ActionBarButton(actionBar, R.string.actionbar_label_exit,
                R.drawable.am_exit, R.drawable.am_exit, 1);
        this.exitButton.getActionBarView().setTag("actionbar_button_exit");
        actionBar.addItem(exitButton);

        layerButton.setOnClickListener(v ->
        {
            try
            {
                FennetroVibrator.vibrateClick(v);
                closeActionbarMenu();
                shardManager.openShard(layerSelectionShard);
            }
            catch (Throwable e)
            {
                CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "layerOnClick", e);
            }
        });
        poiButton.setOnClickListener(v ->
        {
            try
            {
                FennetroVibrator.vibrateClick(v);
                closeActionbarMenu();
                shardManager.openShard(poiConfigSelectionShard);
            }
            catch (Throwable e)
            {
                CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "poiOnClick", e);
            }
        });

        buddylistButton.setOnClickListener(v ->
        {
            try
            {
                FennetroVibrator.vibrateClick(v);
                closeActionbarMenu();
                startActivity(new Intent(FennetroActivity.this, Buddylist.class));
            }
            catch (Throwable e)
            {
                CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "buddylistOPnClick", e);
            }
        });

        messagesButton.setOnClickListener(v ->
        {
            try
            {
                FennetroVibrator.vibrateClick(v);
                closeActionbarMenu();
                startActivity(new Intent(FennetroActivity.this, Messagelist.class));

            }
            catch (Throwable e)
            {
                CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "xsmsOnClickListener", e);
            }
        });

        voiceButton.setOnClickListener(v ->
        {
            try
            {
                if(getVoiceRecognizer().isListening())
                {
                    getVoiceRecognizer().stopListening();
                }
                else
                {
                    getVoiceRecognizer().startListening();
                }
            }
            catch (Throwable e)
            {
                CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "voiceButton", e);
            }
        });

        configButton.setOnClickListener(v ->
        {
            try
            {
                FennetroVibrator.vibrateClick(v);
                closeActionbarMenu();
                shardManager.openShard(getSettingsShard());
            }
            catch (Throwable e)
            {
                CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "configOnClickListener", e);
            }
        });

        // Shared by the click and long-click listeners: a long press sets it and then runs the
        // normal click path, which reads it on the exit thread. Nothing resets it.
        final MutableBoolean exitCompletely = new MutableBoolean(false);
        final View.OnClickListener exitClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    closeActionbarMenu();
                    // Tile layer state is saved before the exit broadcast goes out.
                    tileLayerManager.saveCurrentState();

                    // EXIT app: broadcast the exit request
                    final Intent broadcastExit = new Intent("net.fennetro.android.BROADCAST_EXIT");
                    // The exit broadcast carries this process's pid under ACTIVITY_PID.
                    broadcastExit.putExtra("ACTIVITY_PID", android.os.Process.myPid());
                    log.info("Processing BROADCAST_EXIT ...");
                    v.getContext().sendBroadcast(broadcastExit);

                    // vibro feedback for exit button
                    FennetroVibrator.vibrateClick(v);
                }
                catch (Throwable e)
                {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "exitOnClickListener", e);
                }

                // The thread starts even when the try block above failed. After 200 ms it either
                // stops the tracking service and kills the process (long press) or just finishes
                // the activity (short press). Its exceptions are swallowed.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            FennetroConstants.sleep(200L);

                            if (exitCompletely.getValue())
                            {
                                FennetroActivity.this.app.stopTrackingService();
                                FennetroActivity.this.exit(0);
                            }
                            else
                            {
                                FennetroActivity.this.finish();
                            }
                        }
                        catch (Throwable th)
                        {
                            // ignore
                        }
                    }
                }).start();
            }
        };
        final View.OnLongClickListener exitLongClickListener = new View.OnLongClickListener()
        {
            public boolean onLongClick(View v)
            {
                // call normal exitOnClickListener
                exitCompletely.setTrue();
                exitClickListener.onClick(v);
                return true;
            }
        };
        this.exitButton.setOnClickListener(exitClickListener);
        this.exitButton.setOnLongClickListener(exitLongClickListener);

        log.debug("Initialising Map");
        vectorOverlayManager = new VectorOverlaySelectionsManager();

        // The osmdroid tile cache is set to the external cache directory before the map view is
        // configured.
        Configuration.getInstance().setOsmdroidTileCache(new File(getExternalCacheDir(), "osmdroid"));
        this.mapView = findViewById(R.id.fennetro_activity_map_view);
        this.mapView.setEnabled(true);
        mapView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);

        // The tile manager needs the service's GIS layer info, so this uses service(true).
        // onStartWithDb has already obtained the service on a worker thread by now.
        tileLayerManager = new TileLayerManager(mapView, app.service(true).getGisLayerInfoManager(), app);
        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connectManager.getActiveNetworkInfo();
        mapView.enableTimePicker(this.tileLayerManager);
        mapView.showToolsMenu();

        // read and restore the last tile layer state
        tileLayerManager.restoreLastState();

        log.debug("Initialising Shards");
        // The tablet override picks WindowShardManager; otherwise StackShardManager is used. The
        // choice holds for the life of this activity.
        if (KeyValueSettingsStore.instance().getBoolean("config_override_display_mode_is_tablet", false))
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); // on tablets we use shard pan mode to match shard size and keyboard size
            shardManager = new WindowShardManager(this, shardLayout);
        }
        else
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); // on smartphones we use resize mode, so display can adapt between keyboard on and off
            shardManager = new StackShardManager(this, shardLayout);
        }

        poiConfigSelectionShard = new PoiConfigSelectionShard(shardManager, this, app);
        shardManager.addShard(poiConfigSelectionShard, false);
        // The layer shard shares the map view, tile manager and overlay manager built above. Later
        // broadcasts and onStop reach the map layers through it.
        layerSelectionShard = new LayerSelectionShard(this.mapView, shardManager, this.sharedPreferences, this, app, this.tileLayerManager, vectorOverlayManager);
        shardManager.addShard(layerSelectionShard, false);

        log.debug("Initialising Location Services");
        // The literal compared with itself is always true, so the file-admin permission request
        // runs on every first initialization.
        boolean admin = "Lornetor".startsWith("Lornetor");
        if (admin)
        {
            // request permission to access external storage for FileAdmin feature
            FennetroPermissionChecker.getInstance().checkRequestFileAdmin(this, true);
        }

        // Background location is requested only when the keep-GPS-active setting is on, and the
        // setting's default comes from PreferenceKeys.
        if (KeyValueSettingsStore.instance().getBoolean("config_gps_always_active", PreferenceKeys.BOOLEAN_KEEP_GPS_ACTIVE_DEFAULT))
        {
            FennetroPermissionChecker.getInstance().checkRequestBackgroundLocation(this, true);
        }
    }

    /**
     * The map view itself serves as the map manager.
     */
    public I_MapManager getMapManager()
    {
        return this.mapView;
    }

    /**
     * Closes every shard with reason LOGGED_OUT. shardManager must already exist; before the first
     * initialization this call fails.
     */
    public void closeAllShards()
    {
        for (final Shard shard : shardManager.getShardArr())
        {
            shardManager.closeShard(shard, ShardCloseReason.LOGGED_OUT);
        }
    }

    private SettingsShard settingsShard = null;

    /**
     * Created and added to the shard manager on first request, then reused, so the settings panel
     * is registered only once.
     */
    public SettingsShard getSettingsShard()
    {
        if (this.settingsShard == null)
        {
            this.settingsShard = new SettingsShard(shardManager, this, app);
            shardManager.addShard(this.settingsShard, false);
        }
        return this.settingsShard;
    }

    public boolean isTerminalMode()
    {
        return sharedPreferences.getBoolean("config_service_terminal_mode", false);
    }

    /**
     * Shows the setup panel when any of login name, password, server IP or port is empty, or in
     * terminal mode. On later starts in terminal mode, a successful offline login check clears
     * terminal mode here. For example, with all four values set, a true offline login keeps the
     * panel hidden; on the first start it is always shown in terminal mode. Errors are only
     * printed.
     */
    public void showSetupShardIfNeeded(boolean haveToDoInitialLoad)
    {
        try
        {
            final String loginName  = FennetroApplication.instance().getLoginNameFull();
            final String password  = this.sharedPreferences.getString("config_password", "");
            final String ip         = this.sharedPreferences.getString("config_ip", "");
            final String port       = this.sharedPreferences.getString("config_port", "");
            boolean terminalMode = isTerminalMode();

            if (terminalMode)
            {
                if (!haveToDoInitialLoad)
                {
                    final boolean offlineLogin = app.service(true).checkLoginOffline();
                    if (offlineLogin)
                    {
                        terminalMode = false;
                    }
                }
            }

            if (loginName.length() == 0 || password.length() == 0 || ip.length() == 0 || port.length() == 0 || terminalMode)
            {
                showSetupShard();
                return;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes every shard before showing the modal account dialog. The setup shard is built without
     * a shard manager and reused on later calls.
     */
    public void showSetupShard()
    {
        closeAllShards();

        if (this.setupShard == null)
        {
            this.setupShard = new SetupShard(null, this, this.app.sharedPreferences, this.app);
        }
        this.setupShard.showModalAccountDialog();
    }

    /**
     * Does nothing if the setup panel was never created.
     */
    public void closeAccountSetupShard()
    {
        if (this.setupShard == null)
        {
            return;
        }

        setupShard.closeModalAccountDialog();
    }

    /**
     * A failed NFC login leaves the setup dialog open; only success closes it.
     */
    public void loginWithNfcTagId(final String scannedId, final String ndefPayload)
    {
        final I_ServiceInterface service = this.app.service(true);
        log.info("NFC login");
        final boolean success = service.connectWithNfcTag(scannedId, ndefPayload);
        if (success)
        {
            log.info("NFC connect success: " + service.getLoginName() + " " + service.getAliasName());
            closeAccountSetupShard();
        }
    }

    /**
     * The two checks are independent. With GPS off but another provider available, the user sees
     * the no-GPS toast and tracking is still toggled. With no provider at all, only the toast
     * appears.
     */
    private void onTrackingButtonClick()
    {
        try
        {
            final boolean gpsIsActive = FennetroLocationManager2.getInstance().isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean networkIsActive = FennetroLocationManager2.getInstance().hasAnyLocationProvider();

            if (gpsIsActive == false)
            {
                Toast.makeText(this, R.string.lang_location_no_gps, Toast.LENGTH_LONG).show();
            }
            if (networkIsActive == true)
            {
                app.service(true).toggleTracking();
            }
        }
        catch (Throwable e)
        {
            log.error("onTrackingButtonClick failed: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Looks the POI up by GUID, then updates the row in every PoiSelectionShard whose unique id
     * equals the POI's id without its input id. It returns early on a null argument, before the
     * shard manager exists, or when the GUID is not in the database.
     */
    public void updateSyncFlagInUi(final String guid, final SyncFlagEnum syncFlag)
    {
        if (guid == null || syncFlag == null || shardManager == null)
        {
            return;
        }
        // fetch POI from DB
        final EnmeaState poiTaskByGUID = DBManager2.getInstance(null).getDBClient().getDbGpsData().getPoiTaskByGUID(guid);
        if (poiTaskByGUID == null)
        {
            log.warn("Expected to find guid {} in DB", guid);
            return;
        }
        // find shard for POI
        final String poiUniqueIdWithoutInputId = poiTaskByGUID.getGpsDataForReading().getPoiUniqueIdWithoutInputId();
        shardManager.findShards(shard -> shard instanceof PoiSelectionShard).forEach(shard -> {
            final PoiSelectionShard selectionShard = (PoiSelectionShard) shard;
            if (selectionShard.getPoiUniqueId().equals(poiUniqueIdWithoutInputId))
            {
                selectionShard.getAdapter().updateUi(poiTaskByGUID.getGpsDataForReading(), syncFlag);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.info("onSaveInstanceState called " + outState);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        log.info("onRestoreInstanceState called " + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows a non-cancelable spinner on the UI thread, then opens the database client on a worker
     * thread. Dismissing the spinner and running finishedRunnable are posted to the UI thread in
     * that order, so the spinner is gone before the callback runs.
     */
    public void performDbUpgradeIfNeededWithSpinner(final Runnable finishedRunnable) {
        //run on uithread
        this.runOnUiThread(() -> {
            //display progress spinner
            final ProgressDialog progressSpinner = new ProgressDialog(this);
            progressSpinner.setTitle(getResources().getString(R.string.updating_database_title));
            progressSpinner.setMessage(getResources().getText(R.string.updating_database_msg));
            progressSpinner.setCancelable(false);
            progressSpinner.show();
            new Thread() {
                @Override
                public void run() {
                    //run dbIsUpgrading
                    DBManager2.getInstance().getDBClient();
                    runOnUiThread(() -> progressSpinner.dismiss());
                    runOnUiThread(finishedRunnable);
                }
            }
            .start();
        });
    }

    /**
     * nfcHandler is created in onCreate, so it exists here.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        this.nfcHandler.resume();
    }

    /**
     * Shows the init dialog, then obtains the service on a worker thread, because service(true)
     * may take time. The UI-thread step skips onStartWithService if the activity is finishing or
     * destroyed by then.
     */
    private void onStartWithDb()
    {
        this.uiInitProgressDialog.show();

        new Thread()
        {
            @Override
            public void run()
            {
                FennetroActivity.this.app.service(true);
                FennetroActivity.this.runOnUiThread(() ->
                {
                    if ( FennetroActivity.this.isFinishing() || FennetroActivity.this.isDestroyed())
                    {
                        return; // activity went away while the service was starting
                    }
                    FennetroActivity.this.onStartWithService();
                    FennetroActivity.this.uiInitProgressDialog.dismiss();
                });

                // Always call the superclass
                super.run();
            }
        }.start();
    }

    /**
     * Exceptions from uiStartupInitialize are reported, and the steps after it still run.
     * ft300UiDriver is created once per activity instance; the other steps repeat on each start.
     */
    private void onStartWithService()
    {
        final StopWatchNano perfStart = new StopWatchNano("onStartWithService for Activity " + System.identityHashCode(this), true);
        app.service(true).getBluetoothDeviceManager().onStart();
        try
        {
            uiStartupInitialize();
            if (shardManager != null)
            {
                shardManager.loadShardState(ShardOpenReason.ON_RESUME);
            }
        }
        catch (Throwable e)
        {
            CrashReportSenderFennetro.instance().onExceptionMainThread(FennetroActivity.this, "onStartWithService", e);
        }
        app.service(true).checkQueueNumOfEntries("onStart");

        FennetroLocationManager2.getInstance().onStart();
        FennetroLocationManager2.getInstance().onStartWithService();

        // homeButtonBar is created in uiStartupInitializeOnceOnly, so this relies on that having
        // run.
        homeButtonBar.init();

        if (ft300UiDriver == null)
        {
            ft300UiDriver = new Ft300UiDriver(this);
        }

        app.service(true).getStandbyBehaviourManager().update(StandbyBehaviourManager.UpdateReason.ACTIVITY_STARTED);

        // Geometry loads left pending are retried each time the activity starts with the service.
        DBManager2.getInstance().getGeometryDb().retryPendingGeometryLoads();
        log.info("PERFORMANCE: " + perfStart.niceMillis(1L, true));
    }

    @Override
    protected void onPause()
    {
        final StopWatchNano perfPause = new StopWatchNano("onPause", true);
        super.onPause();

        if (this.shardManager != null)
        {
            // Shard state is saved on every pause, with reason ON_PAUSE.
            this.shardManager.saveShardState(ShardCloseReason.ON_PAUSE);
        }
        this.nfcHandler.pause();
        log.info("PERFORMANCE: " + perfPause.niceMillis(1L, true));
    }

    /**
     * Starts the asynchronous DB-then-service chain and returns at once. The finishing check
     * inside the callback covers an activity closed while the database was opening.
     */
    @Override
    protected void onStart()
    {
        final StopWatchNano perfStart = new StopWatchNano("onStart", true);
        super.onStart();

        performDbUpgradeIfNeededWithSpinner(() ->
        {
            // Activity may be finishing already
            if (FennetroActivity.this.isFinishing())
            {
                return;
            }
            app.service(false);
            onStartWithDb();
        });

        // The map view is created during the asynchronous first initialization, so on the first
        // start it is still null here and only later starts resume it.
        if (mapView != null)
        {
            mapView.onResume();
        }
        log.info("PERFORMANCE: " + perfStart.niceMillis(1L, true));
    }

    /**
     * The JS pause event, map pause and location stop run on every stop. The persistence steps
     * after the hasInitialization check run only once the UI has been built, because the tile
     * manager and layer shard are null before that.
     */
    @Override
    protected void onStop()
    {
        final StopWatchNano perfStop = new StopWatchNano("onStop", true);
        log.info("FennetroActivity " + System.identityHashCode(this) + " onStop called");
        super.onStop();

        final I_ServiceInterface service = app.service(false);
        if (service != null)
        {
            // send android on pause event to JS account properties wrapper
            final JsWrapperAndroid jsWrapper = service.getJsWrapperAndroidAccountProperties();
            if ( jsWrapper != null ) {

                jsWrapper.onEvent(JsAppBean.instance(), new JsEventBean(JsAppBean.instance(), JsEventType.onAppPausePre));
            }
        }

        if (mapView != null)
        {
            mapView.onPause();
        }

        FennetroLocationManager2.getInstance().onStop();

        log.info("isFinishWasCalled=" + isFinishing());

        // Dismissed here as well, so a stop during startup does not leave the dialog showing.
        this.uiInitProgressDialog.dismiss();

        if (!this.hasInitialization)
        {
            return;
        }

        this.tileLayerManager.saveCurrentState();
        if (vectorOverlayManager != null)
        {
            vectorOverlayManager.persist();
        }
        try
        {

            this.layerSelectionShard.disableMyLocationOverlay();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            log.error("Could not disable MyLocationOverlay");
        }
        if (shardManager != null)
        {
            shardManager.saveShardState(ShardCloseReason.ON_STOP);
        }

        // Bluetooth scanning stops with the activity unless the OEM resource allows background
        // scanning.
        if (!this.getResources().getBoolean(R.bool.oem_bluetooth_enable_background_scanning))
        {
            app.service(true).getBluetoothDeviceManager().onStop();
        }

        log.info("PERFORMANCE: " + perfStop.niceMillis(1L, true));
    }

    /**
     * Makes destroyViews run once, whether it is reached from onDestroy or from a newer instance's
     * onCreate.
     */
    private boolean viewsAlreadyDestroyed = false;

    /**
     * Each teardown step has its own try, so one failure does not skip the rest. The application's
     * activity reference is cleared only while it still points to this instance, so a newer
     * activity that has already registered itself stays in place.
     */
    private void destroyViews()
    {
        if (this.viewsAlreadyDestroyed)
        {
            return;
        }
        this.viewsAlreadyDestroyed = true;

        broadcastReceiverUnRegister();

        try
        {
            if (this.mapView != null)
            {
                this.mapView.destroyMapView();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        try
        {
            FennetroLocationManager2.getInstance().onDestroy();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        try
        {
            if (null != voiceRecognizer)
            {
                voiceRecognizer.destroy();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        try
        {
            if (shardManager != null)
            {
                shardManager.saveShardState(ShardCloseReason.ON_APP_DESTROY);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // Cancels any pending auto-logout, so the timer cannot fire after the views are gone.
        this.stopTerminalModeLogOffTimer();

        {
            if (this.voiceRecognizer != null) {
                try {
                    this.voiceRecognizer.destroy();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        try
        {
           // homeButtonBar is null if initialization never ran; the resulting exception is caught
           // here.
           homeButtonBar.destroy();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        try
        {
            if (ft300UiDriver != null)
            {
                ft300UiDriver.onActivityFinished();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (FennetroApplication.instance().getFennetroActivity() == this)
        {
            FennetroApplication.instance().setFennetroActivity(null);
        }
        // Runs last, after all UI teardown.
        DBManager2.getInstance().getDBClient().optimizeDb();
    }

    /**
     * An exception from the superclass is printed, and destroyViews still runs.
     */
    @Override
    protected void onDestroy()
    {
        log.info("FennetroActivity onDestroy called for activity object " + System.identityHashCode(this));

        try {
            super.onDestroy();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        this.destroyViews();
    }

    @Override
    public void finish()
    {
        log.info("FennetroActivity finish called");
        super.finish();
    }

    /**
     * Kills your application.
     */
    public void exit(int status)
    {
        try
        {
            // If the kill is refused, the SecurityException is logged and the process keeps
            // running.
            final int activityPid = android.os.Process.myPid();
            log.info("Killing activityPid=" + activityPid + " now");
            android.os.Process.killProcess(activityPid);
        }
        catch (SecurityException ex)
        {
            log.warn("Calling exit is not allowed: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Android Back key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                onBackPressed();
                return true;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The action bar refresh and the shard notification wait for the next global layout, so they
     * see the new sizes. The listener removes itself, so it runs once per configuration change,
     * and it skips both steps while the action bar does not yet exist.
     */
    @Override
    public void onConfigurationChanged(final android.content.res.Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

            final ViewTreeObserver vto = getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    vto.removeOnGlobalLayoutListener(this);
                    if (actionBar != null) {
                        actionBar.refresh(true);
                        try {
                            shardManager.onConfigurationChanged(newConfig);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The superclass is never called, so back only closes shards. When the shard manager reports
     * nothing to close, the key is logged and the activity stays.
     */
    @Override
    public void onBackPressed()
    {
        if (!shardManager.onBackPressed())
        {
            log.info("Back key to exit app is suppressed");
        }
    }

    /**
     * Does nothing before the first initialization; the lock keeps it from running while
     * uiStartupInitialize builds the action bar.
     */
    public void calculateActionbarLayout()
    {
        synchronized (this.uiConfigurationLock)
        {
            if (this.hasInitialization)
            {
                this.actionBar.refresh();
            }
        }
    }

    /**
     * actionBar is null before the first initialization, so this and the menu helpers below need
     * it to have run.
     */
    private boolean isActionbarMenuOpened()
    {
        return actionBar.isMenuOpen();
    }

    public ActionBar getActionBarMenu()
    {
        return this.actionBar;
    }

    private void openActionbarMenu()
    {
        actionBar.openMenu();
    }

    public void closeActionbarMenu()
    {
        actionBar.closeMenu();
    }

    /**
     * Request ids come from an application-wide counter. The callback is registered before the
     * activity starts, so it is in the map before any result can arrive.
     */
    public void startActivityForResultWithCallback(Intent intent, I_ActivityResultCallback callback)
    {
        int requestId = FennetroApplication.getNextActivityRequestId();
        registerActivityResultCallback(requestId, callback);
        startActivityForResult(intent, requestId);
    }

    public void registerActivityResultCallback(int requestCode, I_ActivityResultCallback callback)
    {
        this.activityResultCallbacks.put(requestCode, callback);
    }

    public void unregisterActivityResultCallback(int requestCode)
    {
        activityResultCallbacks.remove(requestCode);
    }

    /**
     * Before initialization, neither the shards nor the callback see the result. After it, the
     * shards get the result first, then the callback gets resultCancel or resultOk. Any other
     * result code drops the callback without calling it. The final unregister removes the entry in
     * every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (this.hasInitialization)
        {
            // Dispatch this result to all shards that we keep in our shard manager
            try
            {
                this.shardManager.onActivityResult(requestCode, resultCode, intent);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                log.warn("onActivityResult failed with exception " + e.getMessage());
            }

            // If there is a callback registered for this request code, call it
            I_ActivityResultCallback callback = activityResultCallbacks.remove(requestCode);
            if (callback != null)
            {
                if (resultCode == RESULT_CANCELED)
                {
                    callback.resultCancel(requestCode, intent);
                }
                else if (resultCode == RESULT_OK)
                {
                    callback.resultOk(requestCode, intent);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
        unregisterActivityResultCallback(requestCode);
    }

    /**
     * Opens the report file with a viewer for the parcel's MIME type. If none is found, a toast
     * names the type, PDF when the parcel has none, with " Reader" appended for PDF.
     */
    public void onFennetroReportResponse(final String name, final ReportRequestParcel parcelable)
    {
        log.info("View " + name);
        final File file = new File(name);

        boolean ret = InputTypeLaunchHelper.getInstance().launchDocumentViewer(this, file, parcelable.getMimeType());
        if (!ret)
        {
            final MimeTypeEnum mimeType = parcelable.getMimeTypeEnum(MimeTypeEnum.PDF);
            final String mimeTypeString = mimeType.toString();
            final String appName = mimeType.isPdf() ? mimeTypeString + " Reader" : mimeTypeString;
            app.showToast(R.string.poi_pdf_reader_not_found, appName, Toast.LENGTH_LONG);
        }
    }

    /**
     * Receives app broadcasts through both registrations and dispatches on the action text. Any
     * exception from a branch is printed and logged, so one bad broadcast does not crash the
     * activity. Branches that use layerSelectionShard mostly check hasInitialization or null
     * first.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (action == null)
            {
                log.warn("Got intent " + intent.toString() + " with empty action");
                return;
            }

            try
            {
                if (action.equals("net.fennetro.android.BROADCAST_SERVER_ACCOUNTTO"))
                {
                    log.info("New AccountTO");
                    layerSelectionShard.refreshVectorOverlayLayer();
                }
                else if (action.equals("net.fennetro.android.BROADCAST_CHANGED_USER_OR_SERVER"))
                {
                    // Closes the POI and layer panels that belonged to the previous user or
                    // server.
                    onChangedUserOrServerCleanup();
                }
                else if (action.equals("net.fennetro.android.BROADCAST_SERVER_BUDDYPOSITION"))
                {
                    if (hasInitialization)
                    {
                        layerSelectionShard.refreshBuddyLayer();
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_SERVER_BUDDYLIST"))
                {
                    if (hasInitialization)
                    {
                        layerSelectionShard.refreshBuddyLayer();
                        layerSelectionShard.refreshVectorOverlayLayer();
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_SERVER_GISLAYERINFO"))
                {
                    if (layerSelectionShard != null)
                    {
                        layerSelectionShard.gisLayerInfoHasChanged();
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_CONNECTION_ALIVE"))
                {
                    // Besides the icon, a live connection sends onConnectionEstablished to the JS
                    // account-properties wrapper when one exists.
                    setConnectionStatusIcon(StatusEnum.ALIVE);

                    JsWrapperAndroid jsWrapper = app.service(true).getJsWrapperAndroidAccountProperties();
                    if (null != jsWrapper) {
                        jsWrapper.onEvent(JsAppBean.instance(), new JsEventBean(JsAppBean.instance(), JsEventType.onConnectionEstablished));
                    }

                }
                else if (action.equals("net.fennetro.android.BROADCAST_CONNECTION_POLLING"))
                {
                    setConnectionStatusIcon(StatusEnum.POLLING);
                }
                else if (action.equals("net.fennetro.android.BROADCAST_CONNECTION_DEAD"))
                {
                    setConnectionStatusIcon(StatusEnum.DEAD);
                    // In terminal mode a dead connection brings the setup panel back.
                    final boolean terminalMode = sharedPreferences.getBoolean("config_service_terminal_mode", false);
                    if (terminalMode)
                    {
                        showSetupShard();
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_CONNECTION_FAILED"))
                {
                    setConnectionStatusIcon(StatusEnum.DEAD);
                    // An authentication failure brings the setup panel back even outside terminal
                    // mode.
                    final boolean isAuthFailure = intent.getBooleanExtra("net.fennetro.android.BROADCAST_CONNECTION_FAILED.IS_AUTH_ERROR", false);
                    final boolean terminalMode = sharedPreferences.getBoolean("config_service_terminal_mode", false);
                    if (isAuthFailure || terminalMode)
                    {
                        showSetupShard();
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_TRACKING_ALIVE"))
                {
                    updateTrackingStatusIcon();
                }
                else if (action.equals("net.fennetro.android.BROADCAST_TRACKING_DEAD"))
                {
                    updateTrackingStatusIcon();
                }
                else if (action.equals("net.fennetro.android.BROADCAST_MY_VISIBILITY") ||
                         action.equals("net.fennetro.android.BROADCAST_UNLICENSED"))
                {
                    // silently ignore
                }
                else if (action.equals("net.fennetro.android.BROADCAST_POI_REPORT_RECEIVED"))
                {
                    final String filename = intent.getStringExtra("net.fennetro.android.EXTRA_REPORT_RESULT_FILENAME");
                    final ReportRequestParcel parcelable = intent.getParcelableExtra("net.fennetro.android.EXTRA_REPORTREQUEST");
                    log.info("Intent {} {}", "net.fennetro.android.BROADCAST_POI_REPORT_RECEIVED", filename);
                    onFennetroReportResponse(filename, parcelable);
                }
                else if (action.equals("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE")
                    || (action.equals("net.fennetro.android.BROADCAST_POIS_DELETED") ))
                {
                    if (hasInitialization)
                    {
                        layerSelectionShard.reloadListEntries();
                        layerSelectionShard.refreshVectorOverlayLayer();
                        NumberRangeCache nrc = app.getNumberRangeCache();
                        if (null != nrc)
                        {
                            nrc.loadMissingConfigs();
                            nrc.fillCache();
                        }
                        final String[] guids = intent.getStringArrayExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.GUIDS");
                        if ( null != guids) {
                            FennetroActivity.this.refreshPoiShardContentsForGuids(guids);
                        }
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_MAPUPDATE"))
                {
                    if (hasInitialization)
                    {
                        layerSelectionShard.refreshBuddyLayer();
                        layerSelectionShard.refreshVectorOverlayLayer();
                    }
                }
                else if (action.equals("net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED"))
                {
                    // A missing extra gives 0. The label is updated through the main-thread
                    // handler and skipped while it does not exist yet.
                    final int entriesNum = intent.getIntExtra("net.fennetro.android.EXTRA_QUEUE_COUNT", 0);
                    mainThreadHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (connectionQueueLabel == null)
                            {
                                return;
                            }

                            try
                            {
                                // Counts above 9999 show the infinity sign: 10000 gives "∞" and
                                // 9999 gives "9999".
                                if (entriesNum > 9999)
                                {
                                    connectionQueueLabel.setText("\u221E");
                                }
                                else
                                {
                                    connectionQueueLabel.setText("" + entriesNum);
                                }
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                                log.error("Setting queue count on icon failed with exception " + e.getMessage());
                            }
                        }
                    });
                }
                else if (action.equals("net.fennetro.android.BROADCAST_GEOMETRY_UPDATE"))
                {
                    if (hasInitialization)
                    {
                        layerSelectionShard.refreshGeometry();
                        layerSelectionShard.reloadListEntries();
                        layerSelectionShard.refreshVectorOverlayLayer();
                    }
                }
                else if (action.equals(Intent.ACTION_VIEW))
                {
                    final Uri uri = intent.getData();
                    if ((uri != null) && (urlHandler != null))
                    {
                        urlHandler.handle(uri);
                    }
                }
                else if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
                {
                    if (nfcHandler != null)
                    {
                        nfcHandler.handleIntent(intent);
                    }
                }
                else if (action.equals(Intent.ACTION_VIEW))
                {
                    if (urlHandler != null)
                    {
                        urlHandler.handleIntent(intent);
                    }
                }
                else if (action.equals("PERMISSION_GRANT_INTENT"))
                {
                    log.info("Got intent to check permissions");
                    fennetroPermissionCheckerInit();
                }
                else
                {
                    // Try first if (maybe) NFC communication is running
                    boolean handled = false;
                    if (nfcHandler != null)
                    {
                        handled = nfcHandler.handleIntent(intent);
                    }
                    if (!handled)
                    {
                        log.info("Ignoring Broadcast: " + action);
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                log.error("BroadcastReceiver:onReceive has thrown exception " + e.getMessage());
            }

        }
    };

    /**
     * ALIVE, POLLING and DEAD each select an icon; any other status leaves the icon unchanged.
     * Nothing happens before initialization.
     */
    private void setConnectionStatusIcon(StatusEnum status)
    {
        if (this.hasInitialization)
        {
            if (status == StatusEnum.ALIVE)
            {
                this.connectionButton.setActionBarDrawable(R.drawable.ib_internet_on);
            }
            else if (status == StatusEnum.POLLING)
            {
                this.connectionButton.setActionBarDrawable(R.drawable.ib_internet_polling);
            }
            else if (status == StatusEnum.DEAD)
            {
                this.connectionButton.setActionBarDrawable(R.drawable.ib_internet_off);
            }
        }
    }

    /**
     * While tracking runs the service supplies the icon; otherwise the fixed off icon is shown.
     * Nothing happens before initialization.
     */
    private void updateTrackingStatusIcon()
    {
        if (!this.hasInitialization)
        {
            return;
        }

        final boolean trackingIsActive = FennetroApplication.instance().service(true).getTrackingManager().isStarted();

        if (trackingIsActive)
        {
            this.trackingButton.setActionBarDrawable(app.service(false).getTrackingButtonIconDrawable());
        }
        else
        {
            this.trackingButton.setActionBarDrawable(R.drawable.ib_tracking_off);
        }
    }

    /**
     * The system can call this at any time, even during early creation. The work is posted with a
     * 50 ms delay on the main handler and runs only once initialization is done.
     */
    @Override
    public void onWindowAttributesChanged (final WindowManager.LayoutParams params)
    {
        super.onWindowAttributesChanged(params);
        final Runnable initRunnable = new Runnable()
        {
            public void run()
            {
                if (hasInitialization)
                {
                    calculateActionbarLayout();
                    shardManager.onWindowAttributesChanged(params);
                }
            }
        };

        this.mainThreadHandler.postDelayed(initRunnable, 50L);
    }

    /**
     * Every touch or key event restarts the auto-logout countdown from zero.
     */
    @Override
    public void onUserInteraction()
    {
        activateTerminalModeLogOffTimer();
    }

    /**
     * The preference holds minutes, which may use a decimal comma. The result is whole seconds.
     * Empty text, unparseable text and negative values give 0, which
     * disables the timer. Positive results under 10 are raised to 10. Examples: "1,5" gives 90,
     * "0,1" gives 6 and then 10, and "0.01" gives 0.6, which truncates to 0.
     */
    public long getAutoLogoutTimoutSec()
    {
        String timeoutStr = sharedPreferences.getString("config_service_logout_timeout", "");
        try
        {
            if (timeoutStr.length() == 0)
            {
                return 0L;
            }
            timeoutStr = ReplaceVariable.replaceAll(timeoutStr, ",", "."); // i18n support, German uses ',' as comma
            final float timoutMin = Float.parseFloat(timeoutStr);
            long timeoutSec = (long)(60.0 * timoutMin); // minutes to sec
            if (timeoutSec < 0L)
            {
                timeoutSec = 0L;
            }
            else if ( (timeoutSec > 0) && (timeoutSec < 10)     )
            {
                timeoutSec = 10L;
            }
            return timeoutSec;
        }
        catch (Throwable e)
        {
            log.error("Can't parse logout timeout minutes " + timeoutStr);
        }
        return 0L;
    }

    /**
     * Cancels and clears the timer under the monitor; it is a no-op when none is scheduled.
     */
    public void stopTerminalModeLogOffTimer()
    {
        synchronized (this.autoLogoutTimerMonitor)
        {
            if (this.autoLogoutTimer == null)
            {
                return;
            }

            this.autoLogoutTimer.cancel();
            this.autoLogoutTimer = null;
            log.info("TerminalMode: Auto logout timer deaktivated");
        }
    }

    /**
     * Does not check terminal mode: any positive timeout arms the timer, while zero or less stops
     * it. Each call replaces the old Timer with a new one, so only the latest countdown can fire.
     * For example, "2" minutes gives 120 s and a delay of 120000 ms. When it fires, it shows a
     * toast and stops the connection on the UI thread.
     */
    public void activateTerminalModeLogOffTimer() {
        try {
            final long timeoutSec = getAutoLogoutTimoutSec();
            if (timeoutSec <= 0)
            {
                this.stopTerminalModeLogOffTimer();
                return;
            }

            synchronized (this.autoLogoutTimerMonitor)
            {
                if (this.autoLogoutTimer == null)
                {
                    // Logged only when no timer is running, so restarts after each interaction do
                    // not flood the log.
                    log.info("TerminalMode: Schedule auto logout timer to " + timeoutSec + "sec");
                }

                if (this.autoLogoutTimer != null)
                {
                    this.autoLogoutTimer.cancel();
                }
                this.autoLogoutTimer = new Timer();
                this.autoLogoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        FennetroActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The logged value is read from the preference again when the
                                // timer fires.
                                log.info("TerminalMode: Auto logout timer triggered after " + getAutoLogoutTimoutSec() + "sec!");
                                Toast.makeText(FennetroActivity.this, R.string.dialog_logout_timeout, Toast.LENGTH_LONG).show();

                                final I_ServiceInterface service = FennetroActivity.this.app.service(true);
                                service.stopConnection();
                            }
                        });
                    }
                }, timeoutSec * 1000L);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the database only if at least one POI panel is open, and then only once per call. The
     * same GUID-to-state map goes to every POI panel. GUIDs with no database row are left out of
     * the map.
     */
    public void refreshPoiShardContentsForGuids(final String[] guids)
    {
        final StopWatchNano perfRefrech = new StopWatchNano("refreshPoiShardContents", true);

        if (this.shardManager == null)
        {
            return;
        }

        HashMap<String, EnmeaState> guidToEnmeaState = null;

        Shard[] shardArr = this.shardManager.getShardArr();
        for (Shard shard : shardArr)
        {
            if (shard.getShardId().startsWith("poiShard_") && shard instanceof PoiShard)
            {
                final PoiShard poiShard = (PoiShard)shard;

                if (guidToEnmeaState == null)
                {
                    // Create Stuff for reuse once per activity call (fetch it only once from db)
                    guidToEnmeaState = new HashMap<>();
                    for (String guid : guids)
                    {
                        EnmeaState enmeaStateOrNull = DBManager2.getInstance().getDBClient().getDbGpsData().getGpsDataForReading(guid);
                        if (enmeaStateOrNull != null)
                        {
                            guidToEnmeaState.put(guid, enmeaStateOrNull);
                        }
                    }
                }
                poiShard.updateContentsFromDb(guidToEnmeaState);
            }
        }

        log.info("PERFORMANCE: " + perfRefrech.niceMillis(1L, true));
    }

    public PoiConfigSelectionShard getPoiConfigSelectionShard()
    {
        return poiConfigSelectionShard;
    }

    public LayerSelectionShard getLayerSelectionShard()
    {
        return layerSelectionShard;
    }

    public TileLayerManager getTileLayerManager()
    {
        return tileLayerManager;
    }

    public VectorOverlaySelectionsManager getVectorOverlayManager()
    {
        return vectorOverlayManager;
    }

    public IShardManager getShardManager()
    {
        return shardManager;
    }

    public NfcHandler getNfcHandler()
    {
        return nfcHandler;
    }

    public FennetroMapView getMapView()
    {
        return mapView;
    }

    public Context getPrimaryBaseContext()
    {
        return primaryBaseContext;
    }

    /**
     * The raw context is stored before LocaleHelper wraps it; getPrimaryBaseContext returns this
     * unwrapped one.
     */
    @Override
    protected void attachBaseContext(Context rawBaseContext)
    {
        this.primaryBaseContext = rawBaseContext;

        // LocaleHelper wraps the original context to apply the configured locale
        final Context baseContext = LocaleHelper.onAttach(rawBaseContext);

        super.attachBaseContext(baseContext);
    }

    public ActionBar getFennetroActionBar()
    {
        return this.actionBar;
    }

    public ActionBarButton getActionBarItemVoiceControl()
    {
        return voiceButton;
    }
}
