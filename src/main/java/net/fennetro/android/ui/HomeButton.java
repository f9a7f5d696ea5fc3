/*
 * An action-bar view that shows location accuracy as a number and an icon for fix quality and
 * staleness, plus a Bluetooth badge while the bound RTK connection is up. init registers
 * locationListener with FennetroLocationManager2; callbacks store lastLocation and call update,
 * which formats the label and then calls updateIcon. updateIcon reschedules itself every 10 s on a
 * main-looper Handler, so the icon switches to "no signal" once fixes stop arriving. A tap
 * recentres the map, or opens FennetroActivity in overlay mode; a long press starts a Bluetooth
 * scan. destroy must be called to unregister the listener and cancel the pending refresh.
 */
package net.fennetro.android.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.util.FennetroVibrator;
import net.fennetro.ble.BleFennetroInfo;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.util.GnssInfoKeys;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeButton extends RelativeLayout {

    private final Logger log = LoggerFactory.getLogger(HomeButton.class.getSimpleName());

    /**
     * When set, secondary locations are taken only from this connection, and primary updates are
     * ignored unless its role is loc or null.
     */
    private BluetoothConnectionRtk btConnection;
    /**
     * Written by listener callbacks and read by the main-thread refresher; null until a location
     * is known.
     */
    private Location lastLocation;
    private TextView homePrecisionLabel;
    private ImageView homePositionButton;
    private ImageView homeButtonBtIcon;
    private FennetroActivity activity;
    private Handler mainThreadHandler;
    /**
     * In overlay mode a tap opens FennetroActivity, a long press does nothing, and RTK fixes do
     * not vibrate.
     */
    private boolean isOverlayMode;
    /**
     * Alternates between 0 and 1, so vibration happens on every second fixed-RTK icon refresh.
     */
    private int notifyFixCounter;

    public HomeButton(Context context) {
        super(context);
        init(context);

    }

    public HomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public HomeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HomeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setIsOverlayMode(boolean isOverlayMode) {
        this.isOverlayMode = isOverlayMode;
    }

    /**
     * Ignores satellite and BLE callbacks and asks for no background updates.
     */
    private I_LocationUpdateReceiver locationListener = new I_LocationUpdateReceiver() {
        @Override
        public boolean requiresUpdatesInBackground() {
            return false;
        }

        @Override
        public void onUpdateLocation(Location newLocation) {

            // Primary locations are accepted when no connection is bound, when its role is null,
            // or when its role is loc.
            if (btConnection != null && btConnection.getConfig().getDeviceRole() != null && btConnection.getConfig().getDeviceRole() != GnssDeviceRole.loc) {
                return;
            }

            lastLocation = newLocation;

            update();
        }

        @Override
        public void onUpdateLocationSecondary(BluetoothConnectionRtk btConnection,
                                              Location newLocation, BluetoothDeviceConfig config) {
            // Compares by reference, so only the exact instance passed to setBtConnection is
            // shown.
            if (HomeButton.this.btConnection == btConnection) {
                lastLocation = newLocation;

                update();
            }
        }

        @Override
        public void onSatelliteInfo(SatellitesManager satellitesManager) {
        }

        public void onFennetro(BleFennetroInfo fennetro) {
        }

    };

    /**
     * update does nothing until a location exists, so binding a connection before the first fix
     * changes nothing on screen.
     */
    public void setBtConnection(BluetoothConnectionRtk btConnection) {
        this.btConnection = btConnection;
        update();
    }

    public BluetoothConnectionRtk getBtConnection() {
        return btConnection;
    }

    /**
     * The label format depends on accuracy in metres: 1234 shows the infinity sign, 250.7 shows
     * "250", 12.345 shows "12.3", and 3.456 shows "3.46", each prefixed with "?" for mock
     * locations. String.format uses the default locale, so the decimal separator may be a comma.
     * Without accuracy the old text stays, but the icon is still refreshed.
     */
    private void update() {
        try {
            if (lastLocation != null) {

                synchronized (homePrecisionLabel) {

                    String prefix = "";
                    if(lastLocation.isFromMockProvider()) {
                        prefix = "?";
                    }
                    if (lastLocation.hasAccuracy()) {
                        if (lastLocation.getAccuracy() > 999) {
                            homePrecisionLabel.setText(prefix + "\u221E");
                        } else if (lastLocation.getAccuracy() >= 100) {
                            int acc = (int) lastLocation.getAccuracy();
                            homePrecisionLabel.setText(prefix + acc);
                        } else if (lastLocation.getAccuracy() >= 10) {
                            homePrecisionLabel.setText(String.format("%s%.1f", prefix, lastLocation.getAccuracy()));
                        } else {
                            homePrecisionLabel.setText(String.format("%s%.2f", prefix, lastLocation.getAccuracy()));
                        }

                        homePrecisionLabel.invalidate();
                    }
                }

                updateIcon();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            log.error("onLocationChanged failed with exception " + e.getMessage());
        }
    }

    public void updateIcon() {
        boolean btIsConnected = btConnection != null && btConnection.isConnectionEstablished();
        // True only for locations from LOCATION_PROVIDER_BT, and only those are checked for
        // FixQuality extras; a missing key defaults to INVALID, which matches neither RTK state.
        boolean wifiProvider = lastLocation != null && FennetroLocationManager2.LOCATION_PROVIDER_BT.equals(lastLocation.getProvider());

        boolean isGoldFix = false;
        boolean isGoldFloatFix = false;

        if (wifiProvider && lastLocation.getExtras() != null) {
            int fix = lastLocation.getExtras().getInt("FixQuality", GnssInfoKeys.FixQuality.INVALID.getNumber());

            isGoldFix = fix == GnssInfoKeys.FixQuality.FIXED_RTK.getNumber();
            isGoldFloatFix = fix == GnssInfoKeys.FixQuality.FLOAT_RTK.getNumber();
        }

        homePrecisionLabel.setVisibility(VISIBLE);

        // A null location gets Long.MAX_VALUE and so counts as dead. For example, a fix taken 12 s
        // ago gives 12000 ms, which is over 10000, so the label is hidden and the no-signal icon
        // is shown.
        long lastLocationAgeMillis = lastLocation == null ? Long.MAX_VALUE
                : (SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000;
        // to detect location dead
        boolean isLocationDead = lastLocationAgeMillis > 10000;
        // The branches are checked in order: dead beats fixed RTK, which beats float RTK, which
        // beats a plain BT-provider location.
        if (isLocationDead) {
            homePrecisionLabel.setVisibility(GONE);
            homePositionButton.setImageResource(R.drawable.ib_home_no_signal);
        } else if (isGoldFix) {
            homePositionButton.setImageResource(R.drawable.ib_home_gps_gold_crown);
            notifyFix();
        } else if (isGoldFloatFix) {
            homePositionButton.setImageResource(R.drawable.ib_home_gps_gold);
        } else if (wifiProvider) {
            homePositionButton.setImageResource(R.drawable.ib_home_gps_green);
        } else {
            homePositionButton.setImageResource(R.drawable.ib_home_gps_none);
        }

        if (btIsConnected) {
            homeButtonBtIcon.setVisibility(VISIBLE);
        } else {
            homeButtonBtIcon.setVisibility(View.GONE);
        }

        // The icons are already updated at this point; this check only stops the refresh loop once
        // the activity is going away.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // Removing before posting keeps at most one refresh pending, so each new location pushes
        // the next refresh 10 s further out.
        mainThreadHandler.removeCallbacks(homeButtonRefresher);
        mainThreadHandler.postDelayed(homeButtonRefresher, 10000);
    }

    /**
     * A bound connection whose role is null or anything other than loc also suppresses the
     * vibration.
     */
    private void notifyFix() {
        if (isOverlayMode) return;

        if (btConnection != null && btConnection.getConfig() != null && btConnection.getConfig().getDeviceRole() != GnssDeviceRole.loc) {
            return;
        }

        if (notifyFixCounter == 0) {
            FennetroVibrator.vibrate(50);
        }
        notifyFixCounter++;
        if (notifyFixCounter >= 2) {
            notifyFixCounter = 0;
        }
    }

    /**
     * Runs on the main looper and calls updateIcon, which posts this runnable again, forming a 10
     * s loop that ends when the activity finishes or destroy is called.
     */
    private Runnable homeButtonRefresher = () -> {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        updateIcon();
    };

    private void init(Context context) {
        // The child views must be inflated and looked up before updateIcon below touches them.
        inflate(getContext(), R.layout.actionbar_home_button, this);

        homePrecisionLabel = (TextView) findViewById(R.id.actionbar_button_home_precision_label);
        homePositionButton = (ImageView) findViewById(R.id.actionbar_button_home_image);
        homeButtonBtIcon = (ImageView) findViewById(R.id.actionbar_bt_icon);

        activity = FennetroApplication.instance().getFennetroActivity();

        // Falls back to the inflating context, which must then be a FennetroActivity or the cast
        // throws.
        if (activity == null) {
            activity = (FennetroActivity) context;
        }

        // Bound to the main looper, so refreshes always run on the UI thread, whichever thread
        // builds the view.
        mainThreadHandler = new Handler(Looper.getMainLooper());

        setOnClickListener(v -> {
            FennetroVibrator.vibrateClick(v);
            try {
                if (isOverlayMode) {
                    context.startActivity(new Intent(context, FennetroActivity.class));
                } else {
                if (lastLocation != null) {
                        // Degrees become truncated integer microdegrees, for example latitude
                        // 48.1234567 becomes 48123456.
                        activity.getMapView().getController().animateTo(new GeoPoint((int) (lastLocation.getLatitude() * 1e6), (int) (lastLocation.getLongitude() * 1e6)));
                } else {
                    Toast.makeText(activity, R.string.lang_myposition_unknown, Toast.LENGTH_LONG).show();
                }
                }
            } catch (Throwable t) {
                // Errors are passed to the crash reporter instead of propagating out of the click.
                CrashReportSenderFennetro.instance().onExceptionThread(this, "homePositionButton", t);
            }
        });

        setOnLongClickListener(v -> {
            if (isOverlayMode) return false;

            try {
                // The GPS provider must be enabled first, then an enabled Bluetooth adapter is
                // required; only a started scan returns true, and every other path leaves the long
                // press unconsumed.
                LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(activity, R.string.toast_error_no_provider, Toast.LENGTH_LONG).show();
                    return false;
                }

                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt != null && bt.isEnabled()) {
                    FennetroVibrator.vibrateLongClick(v);
                    FennetroApplication.instance().service(true).getBluetoothDeviceManager().performScan(true);
                    return true;
                } else {
                    Toast.makeText(activity, R.string.toast_error_no_bt, Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "homePositionButton", t);
            }
            return false;
        });

        // Registers first, then seeds lastLocation with the last known fix and draws the icon
        // immediately; that updateIcon call also starts the 10 s refresh loop.
        FennetroLocationManager2.getInstance().sendLocationUpdates(locationListener);

        lastLocation = FennetroLocationManager2.getInstance().getLastKnownLocation();
        updateIcon();
    }

    /**
     * Without this call the listener stays registered and the refresher keeps running until the
     * activity finishes.
     */
    public void destroy() {
        FennetroLocationManager2.getInstance().stopSendingLocationUpdates(locationListener);
        mainThreadHandler.removeCallbacks(homeButtonRefresher);
    }

}
