package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws a List of GeoPoints onto a MapView with a Polyline Path. This can be used for drawing routes.
 */
public class FennetroPolylineOverlay extends StylableAbstractGeometry {

	private static final Logger log = LoggerFactory.getLogger("FennetroPolylineOverlay");
	
	private static final int OVERDRAW = 50;
    /**
     * Stores points, converted to the map projection, in the same order as in {@link #mPointsGeographic}.
     */
	private ArrayList<PointL> mPoints;
    private ArrayList<KmlGeoPoint> mPointsGeographic;
	
	private final Path mPath = new Path();
    protected Paint mPaint = new Paint();
	private Paint mLineCapPaint;
    protected Paint mSecondPassPaint;
	private ArrayList<PointL> mScreenSpaceArray = new ArrayList<>();
	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();

	private Bitmap pathIcon;

    private RectL projectedRectCached;

    private OnClickListener mOnClickListener;

	public interface OnClickListener {

        /**
         * When the line is tapped, this callback will be called.
         * @param overlay the overlay being tapped
         * @param mapView the map view that received the tap
         * @param eventPos the map location of the tap event
         * @return true if the tap has been consumed, else false
         */
		boolean onClick(FennetroPolylineOverlay overlay, MapView mapView, GeoPoint eventPos);
	}

    private ArrayList<EditorPoint> editorPoints = new ArrayList<>();
	private boolean isEditable = true;
	private boolean isEdited = false;
	
    private boolean pointJustRemoved = false;
    private double lastZoomLevel = -1;

    private TextView lineLengthView;
    private boolean showLengthOnDrag = true;

    private int iconStartOffset = 25; // The offset from the start of the path, to render the first icon, in pixels
    private int iconGap = 50; // The space in pixels between icons if more than one should be rendered along the path
    private boolean iconRotate = true;
	
	public FennetroPolylineOverlay(Context context, Projection projection, KmlPlacemark placemark) {
        super(context, projection, placemark);
		mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
		clearPath();
		setLineWidth(ScreenDpi.dpToPixel(4));
		setStyleFromKml();
		createDefaultLabel();
	}

    @Override
    public void setStyleFromKml() {
        super.setStyleFromKml();

        // Values read here are pixels, unlike the dp arguments of setIcon and setIconFromUrl. A
        // missing key leaves the current setting.
        if (placemark.getExtendedData("_icon_rotate") != null)
            setIconRotate(FennetroConstants.toBooleanRelaxed(placemark.getExtendedDataStr("_icon_rotate"), true));
        if (placemark.getExtendedData("_icon_gap") != null) // Used to configure the gap between line-path icons
            setIconGap(FennetroConstants.toInteger(placemark.getExtendedDataStr("_icon_gap"), 50));
        if (placemark.getExtendedData("_icon_start_offset") != null)
            setIconStartOffset(FennetroConstants.toInteger(placemark.getExtendedDataStr("_icon_start_offset"), 25));
    }
	
	/**
	 * Replaces rather than clears the lists. The constructor relies on this to create them, since
	 * the fields start null.
	 */
	protected synchronized void clearPath() {
        mPoints = new ArrayList<>();
		mPointsGeographic = new ArrayList<>();
	}

    protected synchronized void addPoint(final KmlGeoPoint pt){
        mPointsGeographic.add(pt);
        mPoints.add(toProjected(pt, null));
        projectedRectCached = null;
    }

    @Override
    public synchronized ArrayList<KmlGeoPoint> getPoints() {
        // A shallow copy: callers can't change the overlay's list, but the point objects are
        // shared.
        return new ArrayList<>(mPointsGeographic);
    }

    @Override
    public synchronized ArrayList<PointL> getPointsProjected() {
        return new ArrayList<>(mPoints);
    }

    public synchronized int getNumberOfPoints() {
        return mPoints.size();
    }

    @Override
	public synchronized int getColor() {
		return mPaint.getColor();
	}

	@Override
    public synchronized float getLineWidth() {
		return mPaint.getStrokeWidth();
	}
	
	public synchronized Paint getPaint(){
		return mPaint;
	}
	
	@Override
    public synchronized void setColor(final int color) {
		mPaint.setColor(color);
	}

	@Override
    public synchronized void setLineWidth(final float lineWidth) {
        requestRedraw(); // assume we're covering a larger area now
		mPaint.setStrokeWidth(lineWidth);
		requestRedraw(); // it's likely not very good:
        // we do it twice, also we don't consider the part of the line that may be outside of the original bounding box
    }

	/**
	 * @param pattern - The length of each dash, in pixels of the screen. (Eg. [3, 2] would mean the line would have dashes of 3px with 2px of spacing).
	 */
	public synchronized void setDashArray(float[] pattern) {
        requestRedraw();
		mPaint.setPathEffect(new DashPathEffect(pattern, 0 /* no offset */));
        requestRedraw();
	}
	
    public synchronized void setVisible(boolean visible) {
		setEnabled(visible);
	}

	@Override
    public synchronized void setPoints(final List<KmlGeoPoint> pPoints){
        // Redraws before clearing so the old extent is invalidated, and after so the new one is.
        requestRedraw();
		clearPath();
        editorPoints.clear();
        for (int i = 0, size = pPoints.size(); i < size; i++) {
            addPoint(pPoints.get(i));
        }
        requestRedraw();
	}

	/**
	 * Draws a short line perpendicular to the segment, centered on {@code prevPoint}.
	 */
	private synchronized void drawLineCap(Canvas canvas, PointL prevPoint, PointL lastPoint) {

		// (x, y) is the segment direction turned 90 degrees, so the mark runs across the line.
		// Normalised and scaled by the stroke width, it spans twice the width, e.g. 8 px for a 4
		// px stroke.
		double x = -(lastPoint.y - prevPoint.y);
		double y = lastPoint.x - prevPoint.x;
		double dist = Math.sqrt(x * x + y * y);
		float strokeWidth = mPaint.getStrokeWidth();
		double xV = strokeWidth * (x / dist);
		double yV = strokeWidth * (y / dist);

		mLineCapPaint.setColorFilter(getColorFilter());
		canvas.drawLine((float) (prevPoint.x - xV), (float) (prevPoint.y - yV),
				(float) (prevPoint.x + xV), (float) (prevPoint.y + yV), mLineCapPaint);
	}

    /**
     * Reuses PointL instances from earlier passes and trims extras. Afterwards the list matches
     * mPoints in size and order. It overwrites the list that getScreenSpacePoints returns.
     */
    private synchronized void updateScreenSpaceArray(Projection pj) {
        mScreenSpaceArray.ensureCapacity(mPoints.size());
        for (int i = 0; i < mPoints.size(); i++) {
            if (i >= mScreenSpaceArray.size()) {
                mScreenSpaceArray.add(new PointL());
            }
            toScreenPixelsFromProjected(pj, mPoints.get(i), mScreenSpaceArray.get(i));
        }
        while (mScreenSpaceArray.size() > mPoints.size()) {
            mScreenSpaceArray.remove(mScreenSpaceArray.size() - 1);
        }
    }

    /** Only updated when drawing. */
    public ArrayList<PointL> getScreenSpacePoints() {
        // Returns the live list, not a copy. It holds positions for whichever projection
        // drawOffscreen or isCloseTo last used.
        return mScreenSpaceArray;
    }

    /** Measured in screen pixels (eg. for clamping line width). */
    public synchronized float getScreenSpaceLength() {
        float res = 0;
        for (int i = 1; i < mScreenSpaceArray.size(); i++) {
            res += distance(mScreenSpaceArray.get(i - 1), mScreenSpaceArray.get(i));
        }
        return res;
    }

    @Override
    public synchronized void drawOffscreen(final Canvas canvas, final Projection pj) {
		if (this.mPoints.size() < 2)
			return;

        updateScreenSpaceArray(pj);
        if (mScreenSpaceArray.size() < 2)
            return;
        // A copy, so advancing prevPoint below never alters the cached screen points.
        PointL prevPoint = new PointL(mScreenSpaceArray.get(0));
		mPath.rewind();
        mPath.moveTo(prevPoint.x, prevPoint.y);

        for (int i = 1; i < mScreenSpaceArray.size(); i++) {
            PointL curPoint = mScreenSpaceArray.get(i);
            // Skip this point if it's close to previous
			if (Math.abs(curPoint.x - prevPoint.x) + Math.abs(curPoint.y - prevPoint.y) > 1) {
                mPath.lineTo(curPoint.x, curPoint.y);
				// Only kept points advance prevPoint. A run of tiny steps is still drawn once it
				// drifts more than 1 px (Manhattan distance) from the last kept point.
				prevPoint.x = curPoint.x;
				prevPoint.y = curPoint.y; // use 'working' variable prevPoint instead of getting them over again
			}
		}

		mPaint.setColorFilter(getColorFilter()); // a nop if no colorFilter
		canvas.drawPath(mPath, mPaint);
        // second pass for highlighting
        if (mSecondPassPaint != null) {
            mSecondPassPaint.setColorFilter(getColorFilter()); // a nop if no colorFilter
            // Width is copied on every draw, so a later setLineWidth also reaches the highlight.
            mSecondPassPaint.setStrokeWidth(mPaint.getStrokeWidth());
            canvas.drawPath(mPath, mSecondPassPaint);
        }

        // Draw a cap mark at the start/end of the line if specified
        if (mScreenSpaceArray.size() >= 2 && mLineCapPaint != null) {
            // Both ends get a mark. Each call centres on its first argument and takes its
            // direction from the neighbour.
            drawLineCap(canvas, mScreenSpaceArray.get(0), mScreenSpaceArray.get(1));
            drawLineCap(canvas, mScreenSpaceArray.get(mScreenSpaceArray.size() - 1),
                    mScreenSpaceArray.get(mScreenSpaceArray.size() - 2));
        }

        // Draw any icons along the line path if configured
        drawPathSymbols(canvas);

        // Draw line editor points when zoom level changes. If we come in here and the editor points aren't there,
        // this means the user is trying to edit a loaded shape and so we need to create them
        if (isEditable && (editorPoints.isEmpty() || lastZoomLevel != pj.getZoomLevel())) {
            // lastZoomLevel starts at -1, so the first draw always builds the handles. The head
            // and tail handles are spaced in screen pixels, so a zoom change needs a rebuild.
            rebuildEditorPoints(pj);
        }

        // Draw any editable points regardless of whether we just created them
        for (EditorPoint p : editorPoints) {
            p.drawOffscreen(canvas, pj);
        }

        lastZoomLevel = pj.getZoomLevel();

        super.drawOffscreen(canvas, pj);
	}

    /**
     * Render any icons along the path if configured
     * @param c the canvas to draw on
     */
    private synchronized void drawPathSymbols(Canvas c) {
        // drawOffscreen calls this only with at least two screen points, so index 0 below exists.
        if (pathIcon == null) {
            return;
        }

        // Start at the first point of the path
        PointL a = mScreenSpaceArray.get(0);
        double pathX = a.x;
        double pathY = a.y;

        int currentLeftOver = iconStartOffset;

        Paint p = new Paint();
        Matrix m = new Matrix();
        int bitmapWidth = pathIcon.getWidth();
        int bitmapHeight = pathIcon.getHeight();

        for (int i = 1; i < mScreenSpaceArray.size(); i++) {
            PointL b = mScreenSpaceArray.get(i);

            double bx = b.x;
            double by = b.y;

            double dx = bx - pathX;
            double dy = by - pathY;
            float lineSegmentLength = (float) Math.sqrt(dx * dx + dy * dy);

            // Icons are placed only while more than iconStartOffset pixels of the segment would
            // remain past the next one. With offset 25, gap 50 and a 200 px segment, icons land at
            // 25, 75 and 125 px; 75 px then remain and the loop stops. A zero-length segment never
            // enters, so the ratio below never divides by zero.
            while (lineSegmentLength - currentLeftOver > iconStartOffset) {
                // Because this length could be very greater than the current leftover, let's calculate
                // how many ratio of the total line length we are inserting the icon at, and how much we need to covert to
                // keep rendering at subsequent gap intervals
                double lineSegmentRatio = currentLeftOver / lineSegmentLength;
                pathX += dx * lineSegmentRatio;
                pathY += dy * lineSegmentRatio;

                // Compute current angle that the icon needs to rotate to match the incline of the line segment
                float lineAngle = 0;
                if (iconRotate) {
                    // Angle is measured from the icon's own position to b, in screen coordinates
                    // where y grows downward.
                    lineAngle = (float) Math.atan2(by - pathY, bx - pathX);
                }

                // Draw the icon along the line segment
                m.reset();
                // With pre-concatenation the rotation about the bitmap centre applies first, then
                // the translation puts that centre on the path point. The extra 90 degrees turns
                // the bitmap's top toward b.
                m.preTranslate((float) pathX - bitmapWidth / 2, (float) pathY - bitmapHeight / 2);
                m.preRotate((float) Math.toDegrees(lineAngle) + 90, bitmapWidth / 2, bitmapHeight / 2);

                p.setColorFilter(getColorFilter());
                c.drawBitmap(pathIcon, m, p);

                // Update values for next icon (as long as it fits in the leftover line segment)
                dx = bx - pathX;
                dy = by - pathY;
                lineSegmentLength -= currentLeftOver;
                currentLeftOver = iconGap;
            }

            // Update leftOverD and proceed to next line segment
            currentLeftOver -= lineSegmentLength;
            if (currentLeftOver < iconStartOffset) {
                currentLeftOver = iconStartOffset;
            }

            pathX = bx;
            pathY = by;
        }
    }

	@Override
    public synchronized StylableAbstractGeometry hitTest(double longitude, double latitude, final Projection pj){
		double maxDistance = mPaint.getStrokeWidth();

        // Floor tolerance so it's not miniscule for low line widths
        double minDistance = ScreenDpi.dpToPixel(20);
        maxDistance = (maxDistance < minDistance ? minDistance : maxDistance);

        GeoPoint pt = new GeoPoint(latitude, longitude);
        if (isCloseTo(pt, maxDistance, pj)) {
            return this;
        }

		return null;
	}
	
	@Override
	public StylableAbstractGeometry hitTest(MotionEvent event, final Projection pj) {
		final GeoPoint tapPos = (GeoPoint) pj.fromPixels((int) event.getX(), (int) event.getY());
		double maxDistance = mPaint.getStrokeWidth(); // No use making this matter at higher zoom

        // Floor tolerance so it's not miniscule for low line widths
        double minDistance = ScreenDpi.dpToPixel(20);
        maxDistance = (maxDistance < minDistance ? minDistance : maxDistance);

		if (isCloseTo(tapPos, maxDistance, pj)) {
			return this;
        }
        return null;
	}
	
    public synchronized boolean isCloseTo(final GeoPoint tapPos, final double maxDistance, final Projection pj) {
        // Refreshes the cached screen points for pj as a side effect. With fewer than two points
        // no segment is tested and the result is false.
        updateScreenSpaceArray(pj);
        PointL tapPointPixels = toScreenPixels(pj,
            new KmlGeoPoint(tapPos.getLatitude(), tapPos.getLongitude()), null);

		boolean found = false;
        int i = 1;
        while ((i < mScreenSpaceArray.size()) && !found) {
            double distance = linePointDist(mScreenSpaceArray.get(i - 1),
                    mScreenSpaceArray.get(i), tapPointPixels, true);
            if (distance <= maxDistance) {
				found = true;
			}
			i++;
		}
		return found;
	}
	
	/**
	 * Dot product of the vectors AB and BC.
	 */
	private double dot(final PointL a, final PointL b, final PointL c) {
		double ABx = b.x - a.x;
		double ABy = b.y - a.y;
		double BCx = c.x - b.x;
		double BCy = c.y - b.y;
		return ABx * BCx + ABy * BCy;
	}

	/**
	 * Z component of AB x AC. Divided by |AB| it gives c's signed distance from line AB.
	 */
	private double cross(final PointL a, final PointL b, final PointL c) {
		double ABx = b.x - a.x;
		double ABy = b.y - a.y;
		double ACx = c.x - a.x;
		double ACy = c.y - a.y;
		return ABx * ACy - ABy * ACx;
	}

	private double distance(final PointL a, final PointL b) {
		double x = b.x - a.x;
		double y = b.y - a.y;
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * For a segment, dot(a,b,c) > 0 means c lies past b, and dot(b,a,c) > 0 means it lies before
	 * a; the nearest point is then that endpoint. Otherwise cross / |AB| is the perpendicular
	 * distance. With a=(0,0) and b=(10,0): c=(15,3) gives dot 50 and about 5.83 to b; c=(5,3)
	 * gives cross 30, so 30 / 10 = 3.
	 */
	private synchronized double linePointDist(final PointL a, final PointL b, final PointL c, boolean isSegment) {
		double curDistance;
		double dist = distance(a, b);
        // A and B coincide, return the distance from A to C
        if (dist == 0) {
			return distance(a, c);
		}
		// Signed by the side of AB that c lies on, hence Math.abs on return.
		curDistance = cross(a, b, c) / dist;
		if (isSegment) {
            if (dot(a, b, c) > 0) {
                return distance(b, c);
            }
            if (dot(b, a, c) > 0) {
				return distance(a, c);
            }
		}
		return Math.abs(curDistance);
	}
	
	@Override
    public synchronized boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
		final Projection pj = mapView.getProjection();
        final GeoPoint tapPos = (GeoPoint) pj.fromPixels((int) event.getX(), (int) event.getY());
        boolean hitTestResult = false;
		double maxDistance = mPaint.getStrokeWidth();
        // This floor is 20 raw pixels, not dp-scaled as in hitTest.
        if (maxDistance < 20) {
            // For low line widths, we want to make them easy to click anyways
			maxDistance = 20;
        }

		hitTestResult = isCloseTo(tapPos, maxDistance, mapView.getProjection());
		if (hitTestResult && mOnClickListener != null) {
			return mOnClickListener.onClick(this, mapView, tapPos);
        }
        return hitTestResult;
	}

    /**
     * Allows disabling the line length label that pops up when dragging points
     */
    public void setShowLengthOnDrag(boolean show) {
        showLengthOnDrag = show;
    }

    /**
     * Overlays a TextView on the map to show geometry length
     */
    public void showUpdateLineLengthOverlay(MapView map) {
        if (lineLengthView == null) {
			lineLengthView = new TextView(context);
            lineLengthView.setLayoutParams(new FennetroMapView.LayoutParams(-2, -2, null, 2, 0, 0));
			lineLengthView.setBackgroundResource(R.drawable.grey_background_round_bottom);
			lineLengthView.setTextColor(Color.WHITE);
			map.addView(lineLengthView);
		}
		
		// recompute the distance based on screen location
        lineLengthView.setText(String.format("%,.2fm", (computeLengthM())));
	}
		
	public void hideLineLengthOverlay(MapView map) {
		if (lineLengthView != null) {
            map.removeView(lineLengthView);
            lineLengthView = null;
        }
    }

    /**
	 * Populate the {@code editorPoints} variable with the correct markers for the current view.
	 *
	 * @param pj The map projection variable
	 */
	protected synchronized void rebuildEditorPoints(Projection pj) {
        editorPoints.clear();

        if (!isEditable) {
            return;
        }

        PointL prevPoint = null;
        // Because this is used to rebuild the array of points on the screen, we want to put in a real
        // editorpoint for each point along the line so we can manipulate them
        for (int i = 0; i < mPoints.size(); i++) {
            PointL currentPoint = mPoints.get(i);
            // Add an editor point to modify this polyline component
            EditorPoint endpoint = new EditorPoint(context,
                    new PointL(currentPoint), i, true, this.pointDragListener);
            editorPoints.add(endpoint);

            // Add intermediate halfway-points in between to allow adding points on the line
            if (prevPoint != null) {
                // Midpoint in projected units, rounded down by integer division. It gets index i,
                // so promoting it inserts a real point between i-1 and i.
                long x = (currentPoint.x + prevPoint.x) / 2;
                long y = (currentPoint.y + prevPoint.y) / 2;
                EditorPoint midPoint = new EditorPoint(context, new PointL(x, y),
                        i, false, this.pointDragListener);
                editorPoints.add(midPoint);
            }

            prevPoint = currentPoint;
        }

        // Add two additional points to the head & tail for adding new points
        if (mPoints.size() >= 2) {
            // Head and tail handles are placed in screen space, a fixed pixel distance beyond the
            // ends at this zoom, then converted back to projected units.
            PointL firstPoint = toScreenPixelsFromProjected(pj, mPoints.get(0), null);
            PointL secondPoint = toScreenPixelsFromProjected(pj, mPoints.get(1), null);
            PointL endPoint = toScreenPixelsFromProjected(pj, mPoints.get(mPoints.size() - 1), null);
            PointL secondLastPoint = toScreenPixelsFromProjected(pj, mPoints.get(mPoints.size() - 2), null);

            // Use 2x the width of the point to create a spacing between the start/end
            PointL frontEndPoint = interpolatePointsForward(secondPoint, firstPoint,
                    EditorPoint.getPointSize() * 2);
            PointL backEndPoint = interpolatePointsForward(secondLastPoint, endPoint,
                    EditorPoint.getPointSize() * 2);

            PointL realFrontEndPoint = toProjectedPixelsFromScreen(pj, frontEndPoint, null);
            PointL realBackEndPoint = toProjectedPixelsFromScreen(pj, backEndPoint, null);
            // When promoted, index 0 inserts before the first point and index mPoints.size()
            // appends after the last.
            editorPoints.add(new EditorPoint(context, realFrontEndPoint, 0, false, this.pointDragListener));
            editorPoints.add(new EditorPoint(context, realBackEndPoint, mPoints.size(), false,
                    this.pointDragListener));
        }
    }

    /**
     * Returns a Point that extends p1->p2 until length
     */
    private PointL interpolatePointsForward(PointL p1, PointL p2, int length) {
        double theta = length;
        double x = p2.x - p1.x;
        double y = p2.y - p1.y;
        // Example: p1=(100,200), p2=(100,100), length 20 gives unit direction (0,-1) and the
        // result (100,80). Coincident points have no direction, so the result is shifted along +x.
        double h = Math.sqrt(x * x + y * y);
        if (h == 0) {
            return new PointL(p2.x + length, p2.y);
        }
        double x2 = p2.x + theta * (x / h);
        double y2 = p2.y + theta * (y / h);
        return new PointL((long) x2, (long) y2);
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event, MapView mapView) {
		try {
            // There was a point just removed from this shape, so we need to rebuild
            // the editor points again on the next event
            if (pointJustRemoved) {
                // But we shouldn't rebuild the list until this sequence of moves is over
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    pointJustRemoved = false;
                }
                // Returning true makes the gesture maker ignore this event
                return true;
            }

            if (!isEditable)
				return false;

            // Process touch events in the right order, starting with the real polyline points
            // on top, then looking at the midway/intermediate ones
            for (int i = 0; i < editorPoints.size(); i++) {
                EditorPoint p = editorPoints.get(i);
                if (!p.isRealPoint()) {
                    continue;
                }
                if (p.onTouchEvent(event, mapView)) {
					return true;
				}
			}
            // Midpoints get the event only after every real point declined it. A midpoint
            // overlapping a real point on a short segment can't take its drag.
            for (int i = 0; i < editorPoints.size(); i++) {
                EditorPoint p = editorPoints.get(i);
                if (p.isRealPoint()) {
                    continue;
                }
                if (p.onTouchEvent(event, mapView)) {
					return true;
				}
			}
		}
        catch (Throwable t) {
			// Any failure is logged and the event reported as unhandled instead of propagating to
			// the map view.
			t.printStackTrace();
			log.error("onTouchEvent failed: " + t.toString());
		}

		return false;
	}



    private EditorPoint.PointDragListener pointDragListener = new EditorPoint.PointDragListener() {

        @Override
        public synchronized void intermediateToReal(MapView map, EditorPoint source) {
            // Editor points call back into this overlay, so the lock taken is the overlay's, not
            // the listener's.
            synchronized (FennetroPolylineOverlay.this) {
                // A midway point on the line was picked up and/or dragged on the map, and we will
                // need to change it to a real point
                requestRedraw();
                int correspondingIndex = source.getIndex();
                PointL coords = source.getPixelPoint();
                // mPoints and mPointsGeographic must stay index-aligned. Every edit changes both
                // at the same index and drops projectedRectCached.
                mPoints.add(correspondingIndex, coords);
                KmlGeoPoint pGeos = fromProjectedPixels(coords, null);
                mPointsGeographic.add(correspondingIndex, pGeos);
                projectedRectCached = null;

                source.setIsRealPoint(true);

                isEdited = true;
                requestRedraw();
                onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);
            }
        }

        @Override
        public void updateLocation(MapView map, EditorPoint source, MotionEvent e,
                boolean realDrag) {
            synchronized (FennetroPolylineOverlay.this) {
                // A point on the line was dragged on the map and we should recompute
                // the line to reflect these new coordinates
                requestRedraw();
                int correspondingIndex = source.getIndex();
                PointL coords = source.getPixelPoint();
                mPoints.set(correspondingIndex, coords);
                KmlGeoPoint pGeos = fromProjectedPixels(coords, null);
                mPointsGeographic.set(correspondingIndex, pGeos);
                projectedRectCached = null;
                // Rebuild the editor points once the drag is over
                if (!realDrag) {
                    editorPoints.clear();
                }
                isEdited = true;

                requestRedraw();
                onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);

                if (!realDrag) {
                    // Sent after changeCoordinates, once per finished drag.
                    onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinatesFinished);
                }
                // If the end user wants the line length overlay and we're in a real drag,
                // show the length bar over the map
                if (realDrag && showLengthOnDrag) {
                    showUpdateLineLengthOverlay(map);
                }
                else { // Hide the length overlay as soon as we're done dragging the point
                	hideLineLengthOverlay(map);
            	}
            }
        }

        @Override
        public void longPressPoint(MapView map, EditorPoint source, MotionEvent e) {
            synchronized (FennetroPolylineOverlay.this) {
                // If a user held an endpoint on the line map, we'll delete it from the
                // line and cleanup attachments
                requestRedraw();
                int correspondingIndex = source.getIndex();
                mPoints.remove(correspondingIndex);
                mPointsGeographic.remove(correspondingIndex);
                projectedRectCached = null;
                isEdited = true;
                editorPoints.clear();
                // Makes onTouchEvent swallow the rest of this gesture, so it can't reach handles
                // rebuilt from the shorter line.
                pointJustRemoved = true;
                requestRedraw();

                // If we've cleaved too many points from the shape
                if (getIsRemoved()) {
                    onEdited(I_EditableVectorOverlayListener.EditAction.removeGeometry);
                }
                else {
                    onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);
                }
                hideLineLengthOverlay(map);
            }
        }

        @Override
        public boolean canSnapTo(StylableAbstractGeometry other) {
        	// A target is refused when its _allowAsSnappingTarget value reads false, with true as
        	// the default. A line never snaps to itself.
        	if(!FennetroConstants.toBooleanRelaxed(other.getExtendedData("_allowAsSnappingTarget"),true))
        		return false;
            return other != FennetroPolylineOverlay.this;
        }
    };

    /**
     * Set the icon to use whenever rendering the points along the polyline.
     */
    @Override
    public synchronized void setIcon(Bitmap icon) {
        pathIcon = icon;
        requestRedraw();
    }

    @Override
    public Drawable getIcon() {
        if (pathIcon == null) {
            return null;
        }
        // A new BitmapDrawable on every call.
        return new BitmapDrawable(pathIcon);
    }

    @Override
    public synchronized boolean isDefaultIcon() {
        return pathIcon == null;
    }

    @Override
    public void persistStyling() {
        // The snapshot is taken before super.persistStyling, so changes it writes, plus the icon
        // keys below, count as an edit.
        HashMap<?, ?> existingExtended = new HashMap<>(placemark.getExtendedData());

        super.persistStyling();

        if (!isDefaultIcon()) {
            // Icon placement keys are written only when a custom icon is set. They are stored in
            // pixels, the unit setStyleFromKml reads back.
            putExtendedData("_icon_start_offset", iconStartOffset+"");
            putExtendedData("_icon_gap", iconGap+"");
            putExtendedData("_icon_rotate", iconRotate+"");
        }

        // Check if any of the styling for this shape has changed in either the icon or the default style
        if (!existingExtended.equals(placemark.getExtendedData())) {
            setIsEdited(true);
        }
    }

    /**
     * Sets the icon from a URL, along with the icon placement along the path (offsets in dp).
     */
    public synchronized void setIconFromUrl(String url, int iconStartOffsetDp, int iconGapDp, boolean iconRotate) {
        // Stored in pixels. setIconStartOffset and setIconGap take pixels directly.
        iconStartOffset = ScreenDpi.dpToPixel(iconStartOffsetDp);
        iconGap = ScreenDpi.dpToPixel(iconGapDp);
        this.iconRotate = iconRotate;
        super.setIconFromUrl(url);
    }

    /**
     * Sets the icon along with the icon placement along the path (offsets in dp).
     * @param bitmap already prepared bitmap
     */
    public synchronized void setIcon(Bitmap bitmap, int iconStartOffsetDp, int iconGapDp, boolean iconRotate) {
        iconStartOffset = ScreenDpi.dpToPixel(iconStartOffsetDp);
        iconGap = ScreenDpi.dpToPixel(iconGapDp);
        this.iconRotate = iconRotate;
        setIcon(bitmap);
    }

    /**
     * Configure the number of pixels along the line path to start rendering icons
     */
    public void setIconStartOffset(int iconStartOffset) {
        this.iconStartOffset = iconStartOffset;
    }

    /**
     * Configure the size of the gap in pixels to space out any subsequent icons along the path
     */
    public void setIconGap(int iconGap) {
        this.iconGap = iconGap;
    }

    /**
     * Sets whether to rotate any configured icons along the line path to match the incline of the line segment
     */
    public void setIconRotate(boolean iconRotate) {
        this.iconRotate = iconRotate;
    }


    @Override
	public synchronized void setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
		
		// Cleared handles are rebuilt on the next draw, but only while editable.
		editorPoints.clear();
		requestRedraw();
	}

	@Override
	public synchronized boolean getIsEditable() {
        return isEditable;
    }

    @Override
    public synchronized void setIsEdited(boolean val) {
		this.isEdited = val;
	}

	@Override
	public synchronized boolean getIsEdited() {
        return isEdited;
    }

    @Override
    public synchronized boolean getIsRemoved() {
        // Fewer than two points can't form a segment, so the line counts as removed.
        return mPoints.size() < 2;
    }

    /**
     * Configures whether caps should be rendered on the ends of this line
     */
    public synchronized void setDrawLineCaps(boolean val) {
        if (!val) {
            mLineCapPaint = null;
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            requestRedraw();
            return;
        }

        // Create the paint useful for drawing the line cap marks.
        // We need to keep a separate paint so we can determine colors independently of the main polyline
        mLineCapPaint = new Paint();
        mLineCapPaint.setColor(Color.argb(255, 0, 0, 0));
        mLineCapPaint.setStrokeWidth(ScreenDpi.dpToPixel(2));
        mLineCapPaint.setAntiAlias(true);
        // The main stroke switches to square ends while cap marks are drawn and back to round when
        // they are removed.
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        requestRedraw();
	}

    @Override
	public void removeGeometry() {
		// Editing is turned off first, so drawOffscreen won't rebuild handles from the emptied
		// line.
		setIsEditable(false);
		
		mPointsGeographic.clear();
        mPoints.clear();
        projectedRectCached = null;
		editorPoints.clear();
		
		setIsEdited(true);
        requestRedraw();
    }

    //------------------------------ GEOMETRY HIGHLIGHTING ----------------------------------------------------//
    /**
     * Provide a custom style to render the same shape within the same overlay symbol
     * for highlighting purposes.
     */
    @Override
    public synchronized void setIsHighlighted(boolean val, int color) {
        if (!val) {
            mSecondPassPaint = null;
            requestRedraw();
            return;
        }

        mSecondPassPaint = new Paint();
        mSecondPassPaint.setColor(color);
        // Copies the cap style only at this moment. The width is synced on each draw instead.
        mSecondPassPaint.setStrokeCap(mPaint.getStrokeCap());
        // OUTER blur draws the glow only outside the stroke.
        BlurMaskFilter m = new BlurMaskFilter(30, BlurMaskFilter.Blur.OUTER);
        mSecondPassPaint.setMaskFilter(m);
        mSecondPassPaint.setStyle(Paint.Style.STROKE);
        requestRedraw();
    }


    public RectL getProjectedRect() {
        // Every change to mPoints must reset projectedRectCached to null so this recomputes. An
        // empty RectL is returned when GeometryUtil yields none.
        if (projectedRectCached == null) {
            projectedRectCached = GeometryUtil.getRectOfPoints(mPoints);
        }
        return projectedRectCached != null ? projectedRectCached : new RectL();
    }

    // The drawing bounds are extended to cover the pathIcon if it exists
    @Override
    public RectL getRelativeDrawingBounds(Projection pj) {
        // Don't calculate a bounding box for empty or deleted shapes
        if (getIsRemoved()) {
            return null;
        }

        // Compute the bounding box of the underlying path in projected coords
        RectL bbox = GeometryUtil.toPixelsFromProjected(getProjectedRect(), pj);

        // Ensure it's large enough to accommodate the line stroke width
        long lineWidth = (int) (getLineWidth()+1);

        // Ensure the bbox also covers any rendered icons
        long biggestDimension = lineWidth;
        Drawable icon = getIcon();
        if(icon != null) {
            biggestDimension = Math.max(lineWidth, Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
        }

        // To ensure reactivity, even while the points are in the half-inside / half-outside of the viewport,
        // they need to be also considered even though the symbol rendering isn't affected
        final long delta = -Math.max(biggestDimension, EditorPoint.getPointSize());
        // A negative inset grows the rect on every side by the largest of the stroke, icon and
        // editor handle sizes.
        bbox.inset(delta, delta);

        return bbox;
    }

    @Override
    public boolean canComputeLengthM() {
        return true;
    }

    @Override
    public boolean canSetLineWidth() {

        return true;
    }

    @Override
    public boolean canSetColor() {
        return true;
    }
}
