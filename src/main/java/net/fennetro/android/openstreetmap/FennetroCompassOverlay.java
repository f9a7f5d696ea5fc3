/*
 * Draws a map compass and, on taps inside it, cycles the map through three rotation modes:
 * north-up, walking and driving. Walking rotates the map from the magnetic heading plus the local
 * declination. Driving rotates it from the GPS bearing. Orientation callbacks steer both moving
 * modes. Location updates from FennetroLocationManager2 keep currentLocation fresh, and they also
 * steer driving mode when no orientation reading has arrived or the compass is disabled. Every
 * rotation path blends its target with the current map orientation through smoothBearing before
 * calling setMapOrientation.
 */
package net.fennetro.android.openstreetmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import net.fennetro.android.R;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.nmea.SatellitesManager;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FennetroCompassOverlay extends CompassOverlay implements I_AlwaysOnTopOverlay, I_LocationUpdateReceiver {
    private static final Logger log = LoggerFactory.getLogger(FennetroCompassOverlay.class.getSimpleName());

    /**
     * toggleMode cycles these modulo 3, so they must stay 0, 1 and 2 in this order.
     */
    private static final int NORTH_UP = 0;
    private static final int WALKING = 1;
    private static final int DRIVING = 2;

    private final Context context;
    private int currMode = NORTH_UP;
    /**
     * May be null until a fix arrives; the walking and driving paths both check for that.
     */
    private Location currentLocation;
    /**
     * Becomes true on the first orientation callback. After that, onUpdateLocation stops steering
     * driving mode from GPS while the compass is enabled.
     */
    private boolean hasOrientationSensor = false;
    /**
     * Compass center in unscaled pixels; onSingleTapConfirmed multiplies it by mScale to build the
     * hit area.
     */
    private float compassCenterX;
    private float compassCenterY;

    private void init() {
        compassCenterX = 35;
        compassCenterY = 35;
        // Seeds the location with the manager's last known value, which may be null, so walking
        // mode can compute declination before the first update arrives.
        currentLocation = FennetroLocationManager2.getInstance().getLastKnownLocation();
        FennetroLocationManager2.getInstance().sendLocationUpdates(this);
    }

    public FennetroCompassOverlay(final Context context, final MapView mapView) {
        super(context, mapView);
        this.context = context;
        init();

    }

    public FennetroCompassOverlay(final Context context, final IOrientationProvider orientationProvider, final MapView mapView) {
        super(context, orientationProvider, mapView);
        this.context = context;
        init();
    }

    /**
     * Starts at the next mode and wraps from DRIVING back to NORTH_UP, moving on while applyMode
     * reports the mode as unavailable. setNorthUp always returns true, so the loop ends within
     * three tries. For example, from NORTH_UP with the compass disabled, WALKING fails and DRIVING
     * is taken.
     */
    public void toggleMode() {
        int nextMode = (currMode + 1) % 3;
        // skip modes that are not available
        while (!applyMode(nextMode)) {
            nextMode = (nextMode + 1) % 3;
        }
    }

    private boolean applyMode(int mode) {
        if (mode == NORTH_UP) {
            return setNorthUp();
        }
        if (mode == WALKING) {
            return setWalking();
        }
        if (mode == DRIVING) {
            return setDriving();
        }
        // Unknown values count as unavailable.
        return false;
    }

    @Override
    public void draw(final Canvas c, final Projection projection) {
        // Adds sensor orientation, azimuth offset and display rotation in degrees; for example 30
        // + 0 + 90 in landscape gives 120 for drawCompass.
        final float bearing = (this.getOrientation() + this.getAzimuthOffset() + getDeviceRotation()) * 1.0f;
        this.drawCompass(c, bearing, projection.getScreenRect());
    }

    public boolean setNorthUp() {
        currMode = NORTH_UP;
        mMapView.setMapOrientation(0f);
        Toast.makeText(context, R.string.map_compass_north_up, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * currMode is set before the check, so on failure it stays WALKING with no toast, and
     * toggleMode moves on from there.
     */
    public boolean setWalking() {
        currMode = WALKING;
        if (!isCompassEnabled()) {
            return false;
        }
        Toast.makeText(context, R.string.map_compass_pedestrian, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Always available; the map only turns once a location with a bearing and a speed above 1 is
     * known.
     */
    public boolean setDriving() {
        currMode = DRIVING;
        Toast.makeText(context, R.string.map_compass_driving, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        final Projection pj = mapView.getProjection();

        final Point touch = pj.rotateAndScalePoint((int) e.getX(), (int) e.getY(), null);
        // The hit area is a square of side 40 * mScale around the compass center; with mScale 2
        // and center 35 it spans 30 to 110 on both axes.
        final double compassRadius = 20 * mScale;
        final double centerX = compassCenterX * mScale;
        final double centerY = compassCenterY * mScale;

        final int left = (int) Math.ceil(centerX - compassRadius);
        final int top = (int) Math.ceil(centerY - compassRadius);

        final int right = (int) Math.ceil(centerX + compassRadius);
        final int bottom = (int) Math.ceil(centerY + compassRadius);

        final Rect compassRect = new Rect(left, top, right, bottom);


        // A tap inside the compass cycles the mode and is consumed; any other tap goes to
        // CompassOverlay.
        if (compassRect.contains(touch.x, touch.y)) {
            toggleMode();
            return true;
        } else {
            return super.onSingleTapConfirmed(e, mapView);
        }
    }

    /**
     * Maps the display's Surface rotation constant to degrees; any value other than the 0, 90 and
     * 180 constants gives 270.
     */
    private int getDeviceRotation() {
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        float rotation = wm.getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_0) {
            return 0;
        } else if (rotation == Surface.ROTATION_90) {
            return 90;
        } else if (rotation == Surface.ROTATION_180) {
            return 180;
        } else {
            return 270;
        }
    }

    @Override
    public void onOrientationChanged(float orientationToMagneticNorth, IOrientationProvider source) {
        super.onOrientationChanged(orientationToMagneticNorth, source);
        hasOrientationSensor = true;
        if (currMode == WALKING) {
            // Adding declination at the current position turns the magnetic heading into a true
            // heading; with no location, the declination is taken as 0.
            float bearing = orientationToMagneticNorth + (currentLocation != null ?
                    new GeomagneticField((float) currentLocation.getLatitude(),
                            (float) currentLocation.getLongitude(),
                            (float) currentLocation.getAltitude(),
                            currentLocation.getTime()).getDeclination() : 0);

            // The heading is wrapped, turned into the opposite map rotation, corrected for display
            // rotation and wrapped again. For example, 350 + 15 = 365 becomes 5, then 360 - 5 - 90
            // = 265 in landscape.
            bearing = bearing > 360 ? bearing - 360 : bearing;
            bearing = 360 - bearing - getDeviceRotation();

            if (bearing < 0) {
                bearing += 360;
            }
            bearing = bearing > 360 ? bearing - 360 : bearing;
            final float smoothBearing = this.smoothBearing(4, mMapView.getMapOrientation(), bearing);

            mMapView.setMapOrientation(smoothBearing);
        } else if (currMode == DRIVING) {
            // Only turns when the fix has a bearing and speed exceeds 1 m/s. Negating the bearing
            // makes the map rotate against the direction of travel, so bearing 90 gives 270.
            if (currentLocation != null && currentLocation.hasBearing() && currentLocation.getSpeed() > 1) {
                float bearing = -currentLocation.getBearing() + 360;
                float smoothBearing = smoothBearing(10, mMapView.getMapOrientation(), bearing);

                mMapView.setMapOrientation(smoothBearing);
            }
        }
    }

    /**
     * Moves the orientation 1/smoothFactor of the way toward newBearing, so a larger factor turns
     * more slowly. With factor 4, current 100 and new 140 the result is (300 + 140) / 4 = 110.
     * Across north, current 10 and new 350 become 370 and 350, giving 365, which is returned as
     * is.
     */
    private float smoothBearing(final int smoothFactor, float currentMapOrientation, float newBearing) {
        // when asked North's rotation of mMapView, it sometimes returns 0 or 360,
        // compensate for this to ensure we don't get large unpleasant rotations
        // TODO: in this context smoothFactor is not the correct term
        if (currentMapOrientation < 90 && newBearing > 270) {
            currentMapOrientation = currentMapOrientation + 360;
        } else if (currentMapOrientation > 270 && newBearing < 90) {
            newBearing = newBearing + 360;
        }
        float result = (currentMapOrientation * (smoothFactor - 1) + newBearing) / smoothFactor;
        // When the result is very close to the new bearing, snap to it.
        float difMapHint = Math.abs(result - newBearing);
        // Snapping within 0.1 degree matches the threshold under which
        // FennetroMapView.setMapOrientation ignores changes, so the target is always reached.
        if (difMapHint < 0.1) {
            return newBearing;
        }
        return result;
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Stored for the next orientation callback and the declination lookup.
        currentLocation = location;
        // if we have a sensor to tell us which direction the phone is pointing, we use it and we don't use the location
        if (currMode == DRIVING && (!hasOrientationSensor || !isCompassEnabled())) {
            // Reached only in driving mode when no orientation reading has come in or the compass
            // is disabled. Factor 2 moves each fix halfway to the GPS bearing.
            if (location.getSpeed() > 1 && location.hasBearing()) {
                float bearing = -location.getBearing() + 360;
                float smoothBearing = this.smoothBearing(2, mMapView.getMapOrientation(), bearing);

                mMapView.setMapOrientation(smoothBearing);
            }
        }
    }

    @Override
    public void onUpdateLocationSecondary(BluetoothConnectionRtk bluetoothConnectionFennetro, Location location, BluetoothDeviceConfig bluetoothDeviceConfig) {
    }

    @Override
    public void onSatelliteInfo(SatellitesManager satellitesManager) {
    }

    @Override
    public boolean requiresUpdatesInBackground() {
        // Tells the location manager that this overlay needs no updates in the background.
        return false;
    }

    /**
     * Keeps this overlay above all others when added through FennetroOverlayManager.
     */
    @Override
    public boolean isAlwaysOnTop() {
        return true;
    }
}
