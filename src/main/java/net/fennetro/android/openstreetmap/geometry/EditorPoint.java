package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import net.fennetro.android.geometry.I_CanSnapCallback;
import net.fennetro.android.geometry.SpatialiteVectorOverlay;
import net.fennetro.android.googleoverlays.PersonalLocationOverlay;
import net.fennetro.android.util.ScreenDpi;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overlay marking one vertex of an edited geometry: red circle for a real point, fainter yellow
 * circle for an intermediate midway point.
 */
public class EditorPoint extends OffscreenRenderableOverlay {

    private static final Logger log = LoggerFactory.getLogger("EditorPoint");

    /** Edit point radius, converted to display pixels */
    private static int pointSize;

    /** Distance, in pixels, a touch may move and still count as not having moved */
    private static int noMoveTolerance;

    /** If point is close enough to another object's point, align to the other point */
    private static int snapTolerance;

    /** Reused to avoid allocations while converting to screen pixels */
    private static Point reuse = new Point();

    /** Paint style for real and intermediate points of a polygon */
    private static Paint realPaint;
    private static Paint intermediatePaint;

    /** The pixel (projected) coordinates of this point */
    private PointL pixelPoint;

    /** This is a point within an overlay path, the index in path line coordinates of this point */
    private int pointIndex = -1;

    /** This marks the point as being part of the polygon path,
     * rather than a midway point used for changing the shape */
    private boolean realPoint;

    /** If the user is in the process of dragging this point */
    private boolean dragging = false;

    /** If the user has moved already during this drag action */
    private boolean hasMoved = false;

    /** Where this drag started */
    private Point dragStartPoint = null;

    public interface PointDragListener extends I_CanSnapCallback {

        /** Update the location of ourself within our containing location-containing object;
         * inProgress is true while the drag continues and false when it has finished */
        void updateLocation(MapView mapView, EditorPoint sender, MotionEvent event, boolean inProgress);

        /** Do long hold action on point */
        void longPressPoint(MapView mapView, EditorPoint sender, MotionEvent event);

        /** Do action on "intermediate" point when it is touched - insert it into its geometry */
        void intermediateToReal(MapView mapView, EditorPoint sender);
    }

    private PointDragListener listener = null;

    public EditorPoint(Context context, PointL pixelPoint, int index, boolean realPoint, PointDragListener listener) {
        super(context);
        this.pixelPoint = new PointL(pixelPoint);
        this.pointIndex = index;
        this.realPoint = realPoint;
        // These sizes are static, so every constructor rewrites them for all instances.
        // getPointSize returns 0 until the first point is built.
        pointSize = ScreenDpi.dpToPixel(15);
        noMoveTolerance = ScreenDpi.dpToPixel(8);
        snapTolerance = ScreenDpi.dpToPixel(14);
        this.listener = listener;

        // Both paints are created together once and shared by all points, so checking realPaint
        // alone is enough.
        if (realPaint == null) {
            realPaint = new Paint();
            realPaint.setColor(Color.RED);
            realPaint.setAlpha(100);
            intermediatePaint = new Paint();
            intermediatePaint.setColor(Color.YELLOW);
            intermediatePaint.setAlpha(50);
        }
    }

    public static int getPointSize() {
        return pointSize;
    }

    /**
     * The hit area is a square, not the drawn circle, with edges included. With pointSize 30 px it
     * is 60 x 60 px around the point.
     */
    public synchronized boolean hitTest(MotionEvent e, Projection pj) {
        Point loc = pj.toPixelsFromProjected(pixelPoint, null);
        return e.getX() >= loc.x - pointSize && e.getX() <= loc.x + pointSize && e.getY() >= loc.y - pointSize && e.getY() <= loc.y + pointSize;
    }

    @Override
    public synchronized boolean onTouchEvent(final MotionEvent e, final MapView mapView) {

        Projection pj = mapView.getProjection();
        pj.toPixelsFromProjected(pixelPoint, null);

        // Only a DOWN inside the hit box starts a drag. While a drag is active, another DOWN falls
        // through and returns false.
        if (!dragging && e.getAction() == MotionEvent.ACTION_DOWN && hitTest(e, pj)) {
            dragging = true;
            hasMoved = false;
            dragStartPoint = new Point((int)e.getX(), (int)e.getY());

            if (isRealPoint()) {
                // check for long press event
                final Point pos = new Point((int)e.getX(), (int)e.getY());
                // After 1000 ms, a real point still held within noMoveTolerance counts as a long
                // press. The listener gets a synthetic DOWN at the original touch position, and
                // the drag is cancelled, so later MOVE and UP events are ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dragging && !hasMoved) {
                            if (listener != null) {
                                MotionEvent fakeEvent = MotionEvent.obtain(
                                        SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        MotionEvent.ACTION_DOWN,
                                        pos.x,
                                        pos.y,
                                        0);
                                listener.longPressPoint(mapView, EditorPoint.this, fakeEvent);
                            }
                            dragging = false;
                        }
                    }
                }, 1000);
            }

            // An intermediate point is handed to the listener on touch, before any movement. It
            // never gets the long-press timer, because realPoint was checked above.
            if (listener != null && !realPoint) {
                listener.intermediateToReal(mapView, EditorPoint.this);
            }

            log.info("Started dragging editor point");
            return true;

        } else if (dragging && e.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
            // Clearing dragging and setting hasMoved leaves a still-pending long-press check with
            // nothing to do.
            hasMoved = true;
            updateLocation(mapView, snapPoint(e, mapView), e, false);

            log.info("Finished dragging editor point");
            return true;

        } else if (dragging && e.getAction() == MotionEvent.ACTION_MOVE) {
            Point currPos = new Point((int)e.getX(), (int)e.getY());
            // Jitter under noMoveTolerance (8 dp) keeps a long press possible. Once set, hasMoved
            // stays true until the next DOWN.
            if (dragStartPoint != null && GeometryUtil.geometricDistance(currPos, dragStartPoint) >= noMoveTolerance) {
                hasMoved = true;
            }
            // The position follows the finger on every MOVE, even before the move tolerance is
            // exceeded.
            updateLocation(mapView, snapPoint(e, mapView), e, true);
            return true;

        } else {
            return false;
        }
    }

    /**
     * Overwrites pixelPoint in place, then notifies. newPoint is non-null here because mapView
     * came from a touch callback.
     */
    private void updateLocation(MapView mapView, GeoPoint newPoint, MotionEvent e, boolean inProgress) {
        Projection pj = mapView.getProjection();
        pj.toProjectedPixels(newPoint, pixelPoint);
        if (listener != null) {
            listener.updateLocation(mapView, this, e, inProgress);
        }
    }

    /**
     * Returns the first candidate, in overlay order, that lies strictly closer than snapTolerance
     * (14 dp) to the touch; it need not be the nearest. Otherwise returns the raw touch location.
     */
    private synchronized GeoPoint snapPoint(MotionEvent evt, MapView mapView) {

        if (mapView == null) {
            return null;
        }
        GeoPoint dragPoint = (GeoPoint) mapView.getProjection().fromPixels((int)evt.getX(), (int)evt.getY());
        Point dragLocation = new Point((int)evt.getX(), (int)evt.getY());

        // temporary vars inside snap calculation
        GeoPoint snapPoint = null;
        Point snapPixels = null;

        // look for a nearby point to snap to in the map's overlays
        for(int i=0; i<mapView.getOverlays().size(); i++) {

            Overlay o = mapView.getOverlays().get(i);
            if (o instanceof SpatialiteVectorOverlay) {

                SpatialiteVectorOverlay svo = (SpatialiteVectorOverlay)o;
                if (!svo.isSnappable()) {
                    continue;
                }

                snapPoint = svo.findClosestPointOnScreen(dragPoint, listener);

                if (snapPoint == null) {
                    // no nearby object
                    continue;
                }

                // transform to pixels and compare by distance to current location
                snapPixels = mapView.getProjection().toPixels(snapPoint, snapPixels);
                if (GeometryUtil.geometricDistance(dragLocation, snapPixels) < snapTolerance) {
                    return snapPoint;
                }

            } else if (o instanceof PersonalLocationOverlay) {

                PersonalLocationOverlay plo = (PersonalLocationOverlay)o;

                // transform my geopoint to pixels and compare by distance
                snapPixels = mapView.getProjection().toPixels(plo.getMyLocation(), snapPixels);
                if (GeometryUtil.geometricDistance(dragLocation, snapPixels) < snapTolerance) {
                    return plo.getMyLocation();
                }
            }
        }

        return dragPoint;
    }

    public synchronized void setPointDragListener(PointDragListener listener) {
        this.listener = listener;
    }

    public synchronized PointL getPixelPoint() {
        return pixelPoint;
    }

    public synchronized int getIndex() { return pointIndex; }

    public synchronized void setIsRealPoint(boolean realPoint) {
        this.realPoint = realPoint;
    }

    public synchronized boolean isRealPoint() {
        return realPoint;
    }

    @Override
    public synchronized void drawOffscreen(Canvas canvas, Projection projection) {
        // Uses the shared static Point to avoid allocating on every draw.
        Point mercatorPixels = projection.toPixelsFromProjected(pixelPoint, reuse);
        canvas.drawCircle(mercatorPixels.x, mercatorPixels.y, pointSize, realPoint ? realPaint : intermediatePaint);
    }

    @Override
    public RectL getRelativeDrawingBounds(Projection pj) {
        Point loc = pj.toPixelsFromProjected(pixelPoint, reuse);
        // Bounds are the square around the circle, the same box as hitTest.
        return new RectL(loc.x - pointSize, loc.y - pointSize, loc.x + pointSize, loc.y + pointSize);
    }
}
