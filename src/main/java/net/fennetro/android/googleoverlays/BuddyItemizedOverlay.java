/*
 * Map overlay that shows buddies as markers, with optional position trails and multi-line text
 * labels. refresh rebuilds the item list from the buddy manager and then calls populate, after
 * which the base overlay reads items back through size and createItem. draw paints trails and
 * labels first, then calls the base draw for markers and balloon. Tapping a balloon opens a
 * BuddyDialog for that buddy's login name. Items are added and removed under a lock on
 * buddyOverlayList.
 */
package net.fennetro.android.googleoverlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.util.BuddyDialog;
import net.fennetro.android.util.STFU;
import net.fennetro.android.util.TextFormatter;
import net.fennetro.util.GpsData;

import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuddyItemizedOverlay extends BalloonItemizedOverlay<BuddyOverlayItem> {

    private final Logger log = LoggerFactory.getLogger(BuddyItemizedOverlay.class.getSimpleName());

    /**
     * Backing list for the overlay items; the index used by createItem and getItem is the position
     * in this list.
     */
    private ArrayList<BuddyOverlayItem> buddyOverlayList = new ArrayList<>();
    private Context context;
    private FennetroApplication app;
    private MapView mapView;

    public BuddyItemizedOverlay(final FennetroApplication app, final Context context, final Drawable defaultMarker, final MapView mapView) {

        super(defaultMarker, mapView);
        this.context = context;
        this.app = app;
        this.mapView = mapView;

        // Populating at construction lets the base overlay start with the empty list.
        callPopulate();
    }

    public void addItem(final BuddyOverlayItem item) {
        synchronized (buddyOverlayList) {
            buddyOverlayList.add(item);
        }
    }

    public void removeAllItems() {
        synchronized (buddyOverlayList) {
            buddyOverlayList.clear();
        }

        // The open balloon may belong to an item that no longer exists, so it is hidden whenever
        // items are removed.
        hideBalloon();
    }

    public void removeItem(final BuddyOverlayItem item) {
        synchronized (buddyOverlayList) {
            buddyOverlayList.remove(item);
        }
        hideBalloon();
    }

    public void callPopulate() {
        populate();
    }

    @Override
    protected BuddyOverlayItem createItem(final int index) {
        synchronized (buddyOverlayList) {
            // An index past the end yields null instead of throwing, for example index 3 when only
            // 2 items remain after a concurrent removal.
            if (index < buddyOverlayList.size()) {
                return buddyOverlayList.get(index);
            } else {
                return null;
            }
        }
    }

    @Override
    public int size() {
        return buddyOverlayList.size();
    }

    @Override
    protected boolean onBalloonTap(final int index) {
        try {
            BuddyOverlayItem selectedOverlayItem = getItem(index);
            new BuddyDialog(context, app, selectedOverlayItem.getLoginName(), true);
        } catch (Throwable e) {
            log.error("Failed to create buddy dialog");
        }
        // The tap counts as handled even when the dialog fails, in which case only the error is
        // logged.
        return true;
    }

    @Override
    public boolean onSnapToItem(final int x, final int y, final Point snapPoint, final IMapView mapView) {
        // Returning false means the map never snaps to a buddy marker.
        return false;
    }

    public void refresh() {
        // Clears the items and hides the balloon before rebuilding. Buddies that are hidden on the
        // map or have no GPS data get no item at all.
        removeAllItems();

        try {

            // getBuddies(true) is read once per refresh. Any exception ends the loop but still
            // falls through to callPopulate, so the items added before the failure are shown.
            for (Buddy buddy : app.service(true).getBuddyManager().getBuddies(true)) {
                if (buddy.isShownOnMap()) {

                    // gps
                    if (buddy.getGpsData() != null) {
                        GpsData gpsData = buddy.getGpsData();
                        GeoPoint pt = new GeoPoint(gpsData.getLatitudeMicrodegrees(), gpsData.getLongitudeMicrodegrees());
                        if (log.isDebugEnabled()) {
                            log.debug("Buddy " + buddy.getLoginName() + " " + "lat=" + gpsData.getLatitudeMicrodegrees() + " lon=" + gpsData.getLongitudeMicrodegrees());
                        }
                        String formatted = TextFormatter.formatForBubbleDisplay(context, gpsData, buddy);
                        // The trail history is passed only when the buddy's trail is shown;
                        // passing null makes the item's trail invisible.
                        BuddyOverlayItem overlayItem = new BuddyOverlayItem(pt, buddy.getAliasAndLoginName(), formatted, buddy.getLabelFormatted(), buddy.getLoginName(), buddy.isTrailShown() ? buddy.getGeoPointHistory() : null, buddy.getTrailColor());
                        // icon
                        Drawable icon = context.getResources().getDrawable(app.knownIcons.get(buddy.getIconId()));
                        // The bounds span x from -16 to 16 and y from -32 to 0, so a 32x32 icon
                        // sits with its bottom centre on the buddy's position.
                        icon.setBounds(-16, -32, 16, 0);
                        overlayItem.setMarker(icon);
                        addItem(overlayItem);

                        // auto follow
                        if ((app.service(true).getBuddyManager().getBuddyAutoFollow().length() > 0)
                            && (app.service(true).getBuddyManager().getBuddyAutoFollow().equals(buddy.getLoginName()))) {
                            try {
                                // Runs only when the auto-follow name is non-empty and equals this
                                // buddy's login name. The map then animates to the buddy on every
                                // refresh, and a failed animation is only logged.
                                mapView.getController().animateTo(pt);
                            } catch (Exception localException) {
                                log.warn(localException.toString());
                            }

                        }
                    }

                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Generated Buddy Overlay");
            }
        } catch (Exception e) {
            log.error(e.toString());
        }
        // populate must run after the list changes, or the base overlay keeps serving the old item
        // count.
        callPopulate();
    }

    @Override
    public void draw(final Canvas canvas, final Projection projection) {
        // Trails and labels are drawn before super.draw, so markers and the balloon are painted on
        // top of them.
        for (BuddyOverlayItem ovItem : buddyOverlayList) {

            // draw trail
            if (ovItem.isTrailVisible()) {
                Paint paint = new Paint();
                paint.setStrokeWidth(3);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(ovItem.getTrailColor());
                paint.setAlpha(200);
                GeoPoint lastPt = null;
                for (GeoPoint pt : ovItem.getGeoPointHistory()) {
                    // The history array may be padded with nulls; drawing stops at the first one.
                    // For [A, B, C, null] the segments A-B and B-C are drawn.
                    if (pt == null) {  // end of history
                        break;
                    }
                    // One segment is drawn per pair of consecutive points, so a history with a
                    // single point draws nothing.
                    if (lastPt != null) {
                        Point o1 = new Point();
                        projection.toPixels(lastPt, o1);
                        Point o2 = new Point();
                        projection.toPixels(pt, o2);
                        Path path = new Path();
                        path.moveTo(o1.x, o1.y);
                        path.lineTo(o2.x, o2.y);
                        canvas.drawPath(path, paint);
                    }
                    lastPt = pt;
                }
            }

            // draw label
            if (!ovItem.getLabel().equals("")) {
                Paint txtpaint = new Paint();
                txtpaint.setColor(ovItem.getTrailColor());
                txtpaint.setStrokeWidth(0.1f);
                txtpaint.setSubpixelText(true);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                TextSize textSize = TextSize.SMALL;
                // The label uses LARGE only when the preference exists and is true; a missing
                // preference means SMALL.
                if (preferences.contains("config_fontsize_large")) {
                    if (preferences.getBoolean("config_fontsize_large", false)) {
                        textSize = TextSize.LARGE;
                    }
                }
                txtpaint.setTextSize(textSize.getCalculatedFontSize(20f));
                txtpaint.setStyle(Paint.Style.FILL_AND_STROKE);
                txtpaint.setShadowLayer(1.0f, 1.0f, 1.0f, 0x96000000);
                txtpaint.setAlpha(200);
                Point spt = new Point();
                projection.toPixels(ovItem.getPoint(), spt);
                // The label starts 10 pixels right of and below the buddy's projected position.
                spt.x += 10;
                spt.y += 10;
                // The label text is split on '|' into separate lines, so "Name|12 km/h" is drawn
                // on two lines.
                for (String textLine : STFU.splitString(ovItem.getLabel(), '|')) {
                    canvas.drawText(textLine, spt.x, spt.y, txtpaint);
                    // line spacing depends on the text size
                    if (textSize == TextSize.LARGE) {
                        // The line step is fixed in pixels per size: 40 for LARGE and 30 for
                        // SMALL, starting from the first line's baseline.
                        spt.y += 40;
                    } else {
                        spt.y += 30;
                    }
                }
            }
        }

        super.draw(canvas, projection);
    }

}
