/*
 * Draws RTK GNSS status on an osmdroid map: a base station marker with a balloon that opens on
 * tap, a text box with baseline distance and correction age, an icon for the aggregate position,
 * and two tilted, numbered pushpins for the two rover roles. The constructor registers the overlay
 * with the location manager singleton. Main fixes only feed the baseline text, while secondary
 * fixes are stored per device role and trigger a redraw. Each draw refreshes the marker and text
 * box, drops rover fixes older than 10 seconds, then paints. The marker, balloon and text view are
 * created lazily and removed when the Bluetooth RTK provider reports no base or no active
 * connection.
 */
package net.fennetro.android.googleoverlays;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.R;
import net.fennetro.android.bluetooth.BluetoothConnectionRtk;
import net.fennetro.android.bluetooth.BluetoothDeviceConfig;
import net.fennetro.android.location.I_LocationUpdateReceiver;
import net.fennetro.android.location.LocationGpsData;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.ui.LocationUiInfo;
import net.fennetro.android.ui.colorscheme.I_ColorScheme;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.nmea.SatellitesManager;
import net.fennetro.rtk.GnssDeviceRole;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.util.GnssInfoKeys;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

/**
 * Shows Rover locations via pushpins and update RTK status
 */
@SuppressWarnings("NullableProblems")
public class RtkInfoOverlay extends Overlay implements I_LocationUpdateReceiver {

    /**
     * Pairs a rover's latest fix with its device config; the config supplies the colour scheme for
     * the aggregate icon.
     */
    private static class RoverInfo {

        public LocationGpsData location;
        public BluetoothDeviceConfig config;

        public RoverInfo(LocationGpsData location, BluetoothDeviceConfig config) {
            this.location = location;
            this.config = config;
        }
    }

    private Paint aggregatePaint;
    private Paint aggregateBgPaint;

    private final MapView mapView;

    private LocationGpsData mainLocation;
    /**
     * Keyed by device role, so each role keeps only its newest fix; filled by secondary updates,
     * then pruned and read in draw.
     */
    private final Map<GnssDeviceRole, RoverInfo> secondaryLocations = new HashMap<>();

    /** Marker to show base station location */
    private Marker baseStationMarker;

    /** The balloon to be shown if a user touches the base station marker */
    private BalloonOverlayView baseStationBalloon;

    /** Info text on the current RTK status */
    private TextView rtkTextInfoView;

    /**
     * Static, so they are shared by all instances; the first constructor loads all five together,
     * with pushpinCrown as the guard.
     */
    private static Drawable pushpinGreen;
    private static Drawable pushpinGold;
    private static Drawable pushpinCrown;
    private static Paint labelTextFillPaint;
    private static Paint labelTextStrokePaint;

    /**
     * Scratch objects reused by drawAggregate and drawPushPin on every call to avoid allocating
     * during draw; their values do not outlive a call.
     */
    private final GeoPoint reuseGp1 = new GeoPoint(0, 0);
    private final Point reuseP1 = new Point(0, 0);

    public RtkInfoOverlay(MapView mapView) {
        this.mapView = mapView;
        // Registration happens here, so updates can arrive as soon as the overlay exists, even
        // before it is added to the map.
        FennetroLocationManager2.getInstance(). sendLocationUpdates(this);

        if (null == pushpinCrown) {
            pushpinGreen = AppCompatResources.getDrawable(mapView.getContext(), R.drawable.pin_green);
            pushpinGold = AppCompatResources.getDrawable(mapView.getContext(), R.drawable.pin_gold);
            pushpinCrown = AppCompatResources.getDrawable(mapView.getContext(), R.drawable.pin_gold_crown);

            labelTextFillPaint = new Paint();
            labelTextStrokePaint = new Paint();
            labelTextFillPaint.setStyle(Paint.Style.FILL);
            labelTextFillPaint.setColor(Color.BLACK);
            labelTextFillPaint.setTextSize(ScreenDpi.mmToDp(7));
            labelTextFillPaint.setAntiAlias(true);
            labelTextFillPaint.setTextAlign(Paint.Align.CENTER);
            // The white stroke paint, 3 px wide, is drawn under the black fill with the same 7 mm
            // size, giving an outlined label that stays readable on any map background.
            labelTextStrokePaint.setStyle(Paint.Style.STROKE);
            labelTextStrokePaint.setColor(Color.WHITE);
            labelTextStrokePaint.setTextSize(ScreenDpi.mmToDp(7));
            labelTextStrokePaint.setAntiAlias(true);
            labelTextStrokePaint.setStrokeWidth(3);
            labelTextStrokePaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Counts as visible only once the balloon has been created by a tap and is not hidden.
     */
    private synchronized boolean isBaseBalloonVisible() {
        if (null == baseStationBalloon || baseStationBalloon.isBalloonHidden()) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes the balloon content only while it is shown and the marker exists. It does nothing
     * if the Bluetooth RTK provider is missing, its RTCM server is not connected, or the base
     * position or info is null.
     */
    public void updateBaseStationBalloon() {

        if (!isBaseBalloonVisible() || null == baseStationMarker) {
            return;
        }

        RtkLocationProvider locProvider = (RtkLocationProvider) FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
        if (null == locProvider || !locProvider.isRtcmServerConnected()) return;

        final GeoPoint basePosition = locProvider.getBaseLocation();
        final BaseInfo baseInfo = locProvider.getBaseInfo();

        if (null == baseInfo || null == basePosition) {
            return;
        }

        baseStationBalloon.setPosition(basePosition);

        baseStationBalloon.setTitle(baseInfo.getName());
        baseStationBalloon.putBalloonTextInfo("description", baseInfo.getDescription());

        LocationUiInfo posInfo = new LocationUiInfo(mapView.getContext());
        // LocationUiInfo formats a Location, so a temporary one carrying only latitude and
        // longitude wraps the base GeoPoint to reuse its latitude, longitude and UTM formatting.
        Location fakeLoc = new Location(""); //provider is the empty string
        fakeLoc.setLatitude(basePosition.getLatitude());
        fakeLoc.setLongitude(basePosition.getLongitude());
        posInfo.update(fakeLoc);
        final Resources res = mapView.getContext().getResources();

        final String lon = posInfo.getLongitudeFormatted();
        final String lat = posInfo.getLatitudeFormatted();
        final String utm = posInfo.getUtmFormatted(false);
        baseStationBalloon.putBalloonTextInfo("lat", res.getString(R.string.lang_position_latitude), lat);
        baseStationBalloon.putBalloonTextInfo("lon", res.getString(R.string.lang_position_longitude), lon);
        baseStationBalloon.putBalloonTextInfo("utm", res.getString(R.string.lang_position_utm, posInfo.getUtmZoneFormatted()), utm);

        // Must come after the putBalloonTextInfo calls so the balloon shows the values just set.
        baseStationBalloon.populateBalloon();
    }

    /**
     * Runs on every draw, so the marker follows the provider's base position and disappears once
     * the RTCM server disconnects.
     */
    private void drawBaseMarker() {
        RtkLocationProvider locProvider = (RtkLocationProvider) FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
        final GeoPoint basePosition = (null != locProvider && locProvider.isRtcmServerConnected())
                ? locProvider.getBaseLocation() : null;

        if (null == basePosition) {

            // No base station known -> remove marker
            if (null != baseStationMarker) {
                // The marker is removed from the overlays and detached, then nulled so the next
                // known base creates a fresh marker.
                mapView.getOverlays().remove(baseStationMarker);
                baseStationMarker.onDetach(mapView);
                baseStationMarker = null;
            }
            return;
        }

        if (null == baseStationMarker) {
            baseStationMarker = new Marker(mapView) {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                    // Only taps on the icon itself are consumed; returning false leaves other taps
                    // to other overlays.
                    if (!hitTest(e, mapView)) {
                        return false;
                    }

                    if (null == baseStationBalloon) {
                        // The balloon is built on the first tap and reused afterwards.
                        baseStationBalloon = new BalloonOverlayView(mapView, 0);
                    }
                    baseStationBalloon.showBalloon();
                    updateBaseStationBalloon();
                    return true;
                }
            };
            // A bottom-centre anchor puts the icon's lower tip on the base position.
            baseStationMarker.setAnchor(.5f, 1f);
            baseStationMarker.setIcon(AppCompatResources.getDrawable(mapView.getContext(), R.drawable.royalbase_icon));
            mapView.getOverlayManager().add(baseStationMarker);
        }
        baseStationMarker.setPosition(basePosition);
    }

    private void drawAggregate(Canvas canvas, Projection projection, LocationGpsData loc, I_ColorScheme colorScheme) {
        // Converts nanoseconds to seconds: a fix 3,000,000,000 ns old gives 3.0 s and is drawn,
        // while one 5 s or older is skipped. A null location yields 0 here but is still rejected
        // by the null check.
        final double age = null == loc ? 0 : (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000d / 1000 / 1000; //seconds since the fix was acquired

        if (null != loc && age < 5) {

            if (null == aggregatePaint) {
                aggregatePaint = new Paint();
                aggregateBgPaint = new Paint();
                aggregateBgPaint.setColor(Color.WHITE);
            }

            // A missing FixQuality extra defaults to INVALID, so fixes without quality info are
            // not drawn at all.
            int fixQuality = loc.getExtras().getInt(
                    "FixQuality", GnssInfoKeys.FixQuality.INVALID.getNumber());
            if (fixQuality == GnssInfoKeys.FixQuality.INVALID.getNumber()) {
                return;
            }

            final GeoPoint gp1 = reuseGp1;
            final Point p1 = reuseP1;
            gp1.setLatitude(loc.getLatitude());
            gp1.setLongitude(loc.getLongitude());
            projection.toPixels(gp1, p1);

            //Maybe needs different icons for different quality?
            Bitmap bm = colorScheme.getRtkInfoIconAggregate();
            // Halving the size centres the bitmap on the point; a 40×30 bitmap at (100,200) is
            // drawn from (80,185).
            int offsetX = bm.getWidth() / 2;
            int offsetY = bm.getHeight() / 2;
            canvas.drawBitmap(bm, p1.x - offsetX, p1.y - offsetY, new Paint());
        }
    }

    /**
     * Draws one pin tilted by angle around its tip. The icon follows fix quality: crown for fixed
     * RTK, gold for float RTK, and green for any other valid quality.
     */
    private void drawPushPin(Canvas canvas, Projection projection, String txt, RoverInfo roverInfo, int angle) {
        int fixQuality = roverInfo.location.getExtras().getInt(
                "FixQuality", GnssInfoKeys.FixQuality.INVALID.getNumber());
        if (fixQuality == GnssInfoKeys.FixQuality.INVALID.getNumber()) {
            return;
        }

        final GeoPoint gp1 = reuseGp1;
        final Point p1 = reuseP1;
        gp1.setLatitude(roverInfo.location.getLatitude());
        gp1.setLongitude(roverInfo.location.getLongitude());
        projection.toPixels(gp1, p1);

        final int m = 0;
        // This outer save is matched by the final restore, so the rotation does not leak into
        // later drawing on the canvas.
        canvas.save();
        canvas.rotate(angle, p1.x, p1.y);

        Drawable image = pushpinGreen;
        if (fixQuality == GnssInfoKeys.FixQuality.FIXED_RTK.getNumber()) {
            image = pushpinCrown;
        } else if (fixQuality == GnssInfoKeys.FixQuality.FLOAT_RTK.getNumber()) {
            image = pushpinGold;
        }

        // Places the pin's bottom centre on the point; a 40×60 icon at (100,200) gets left 80,
        // right 120, top 140 and bottom 200.
        int left = p1.x - (image.getIntrinsicWidth())/2 + m;
        int right = left+image.getIntrinsicWidth() + m;
        int top = p1.y-(image.getIntrinsicHeight()) + m;
        int bottom = p1.y + m;
        image.setBounds(left, top, right, bottom);
        image.draw(canvas);

        if (null != txt && txt.length() > 0) {
            // The label is centred half the icon width below the top, on the pin's vertical axis.
            int off = image.getIntrinsicWidth()/2;

            // label sits in the head of the pin, drawn upright
            canvas.save();
            // Rotating back by -angle around the label centre cancels the pin tilt, so the text
            // stays upright.
            canvas.rotate(-angle, p1.x, top+off);
            // Half of descent plus ascent is negative. Subtracting it lowers the baseline so the
            // text is vertically centred: ascent -20 and descent 6 give -7, so the baseline is 7
            // px below centre.
            float fOffStroke = (labelTextStrokePaint.descent() + labelTextStrokePaint.ascent())/2;
            float fOffTxt = (labelTextFillPaint.descent() + labelTextFillPaint.ascent())/2;
            canvas.drawText(txt, p1.x, top+off-fOffStroke, labelTextStrokePaint);
            canvas.drawText(txt, p1.x, top+off-fOffTxt, labelTextFillPaint);
            canvas.restore();

        }
        canvas.restore();
    }

    /**
     * Shows the text box only while the Bluetooth RTK provider is active, building HTML that
     * TextSize.fromHtml turns into styled text.
     */
    private void drawRtkInfoText() {
        RtkLocationProvider locProvider = (RtkLocationProvider) FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
        if (null == locProvider
            || !locProvider.isActive()) {

            // Bluetooth connection not active -> remove info text
            if (null != rtkTextInfoView) {
                mapView.removeView(rtkTextInfoView);
            }
            rtkTextInfoView = null;
            return;
        }

        Context context = mapView.getContext();
        BaseInfo baseInfo = locProvider.getBaseInfo();
        StringBuilder text = new StringBuilder();

        if (null != mainLocation && null != baseInfo) {
            final double baseLineKM = locProvider.getBaseInfo(). getBaseLineKM(
                    mainLocation.getLatitude(), mainLocation.getLongitude());
            // Baselines of 40 km or more are wrapped in a red span.
            if (baseLineKM >= 40.0) {
                text.append("<span style=\"color:red\">");
            }

            text.append("Baseline: " + baseInfo.
                getBaseLineNice(
                mainLocation.getLatitude(), mainLocation.getLongitude()));

            if (baseLineKM >= 40.0) {
                text.append("</span>");
            }
        }

        // A timestamp of zero or less means no correction has been received yet, and the age line
        // is omitted.
        final long rtcmInitializationTimeMillis = locProvider.getRtcmReceivedTimestampMillis();
        final long nowTimeMillis = SystemClock.elapsedRealtime();

        if (rtcmInitializationTimeMillis > 0) {

            // For example, 12,500 ms gives 12.5 s, which is shown in red as 12 because the cast
            // truncates.
            float secondsPassed = (nowTimeMillis - rtcmInitializationTimeMillis) / 1000f;
            if (text.length() > 0) {
                text.append("<br/>");
            }
            if (secondsPassed >= 10f) {
                text.append("<span style=\"color:red\">");
            }

            text.append(context.getString(R.string.rtk_bluetooth_rtcm_age, (int) secondsPassed));
            if (secondsPassed >= 10f) {
                text.append("</span>");
            }
        }

        // When nothing was built, an existing view is left in place with its previous text.
        if (text.length() > 0) {

            if (null == rtkTextInfoView) {
                rtkTextInfoView = new TextView(mapView.getContext());

                FennetroMapView.LayoutParams lp =
                        new FennetroMapView.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                null,
                                7,
                                0,
                                0);
                rtkTextInfoView.setLayoutParams(lp);
                rtkTextInfoView.setBackgroundResource(R.drawable.grey_background_round_topright);
                rtkTextInfoView.setTextColor(Color.WHITE);
                mapView.addView(rtkTextInfoView);
            }

            // Text is replaced on every draw, so the ages shown advance only as often as the map
            // redraws.
            rtkTextInfoView.setText(TextSize.fromHtml(text.toString()));
        }
    }

    @Override
    public boolean requiresUpdatesInBackground() {
        return false;
    }

    /**
     * Marker and text box are updated before the rover pins are painted, and rover data is pruned
     * before it is read.
     */
    @Override
    public void draw(Canvas canvas, Projection projection) {

        drawBaseMarker();
        drawRtkInfoText();

        final List<GnssDeviceRole> toRemove = new ArrayList<>();
        for (final Map.Entry<GnssDeviceRole, RoverInfo> entry : secondaryLocations.entrySet()) {
            // Dividing nanoseconds twice by 1000 gives milliseconds, so entries older than 10,000
            // ms (10 s) are dropped. Keys are collected first because removing during entry-set
            // iteration would throw ConcurrentModificationException.
            double age = (SystemClock.elapsedRealtimeNanos() - entry.getValue().location.getElapsedRealtimeNanos()) / 1000L / 1000L;
            if (age > 10_000) {
                toRemove.add(entry.getKey());
            }
        }
        for (GnssDeviceRole rem : toRemove) {
            secondaryLocations.remove(rem);
        }

        RoverInfo aggregate = secondaryLocations.get(GnssDeviceRole.locAgg);
        RoverInfo loc1 = secondaryLocations.get(GnssDeviceRole.loc);
        RoverInfo loc2 = secondaryLocations.get(GnssDeviceRole.locLev);

        if (null != aggregate) {
            drawAggregate(canvas, projection, aggregate.location, aggregate.config.getCurrentColorScheme());
        }

        // Pins are drawn only when both rover roles have a current fix.
        if (null != loc1 && null != loc2) {

            // tilt pushpins
            int agl = (loc1.location.getLongitude() < loc2.location.getLongitude())
                    ? -25 : 25;

            drawPushPin(canvas, projection, "1", loc1, agl);
            drawPushPin(canvas, projection, "2", loc2, -agl);
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Only LocationGpsData is kept; this feeds the baseline text and does not request a
        // redraw.
        if (location instanceof LocationGpsData) {
            mainLocation = (LocationGpsData)location; //important: this is really an LocationGpsData object, not only Location
        }
    }

    @Override
    public void onUpdateLocationSecondary(
            BluetoothConnectionRtk btConn, Location location, BluetoothDeviceConfig config) {
        if (location instanceof LocationGpsData) {
            LocationGpsData data = (LocationGpsData)location;
            // put replaces any earlier fix for the same role, and postInvalidate schedules a
            // redraw even when called off the UI thread.
            secondaryLocations.put(config.getDeviceRole(), new RoverInfo(data, config));
            mapView.postInvalidate();
        }
    }

    @Override
    public void onSatelliteInfo(SatellitesManager satellites) {

    }

}
