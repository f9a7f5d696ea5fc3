/*
 * Draws an editable map polygon made of one outer ring and any number of hole rings, and computes
 * its area, point containment and a label point. Each ring keeps its vertices twice, as geographic
 * points and as projected points. On every draw, the projected points are turned into screen
 * pixels and appended to one shared Path, which is filled with the even-odd rule. While editing is
 * on, each ring also holds draggable editor points. Their listener writes each move, insert or
 * delete back into both point lists and reports it through onEdited. All state is guarded by the
 * overlay's own monitor, which the inner ring class also locks.
 */
package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class FennetroPolygonOverlay extends StylableAbstractGeometry {

	protected Paint mFillPaint;
	protected Paint mOutlinePaint;
	
	/**
	 * Optional highlight paint; when it is non-null, drawOffscreen makes a third pass over the
	 * path with it.
	 */
	protected Paint mSecondPassPaint;

	public static final int HATCH_MODE_NONE = 0;
	public static final int HATCH_MODE_LINE = 1;
	public static final int HATCH_MODE_CROSS = 2;
	
	
    private final static int OVERDRAW = 50;
	/**
	 * One path shared by all rings: drawOffscreen rewinds it, then the outline and each hole
	 * append their portions.
	 */
	private final Path mPath = new Path();

	private boolean isEditable = false;
	private boolean isEdited = false;

	private BoundingBox currentBounds;

	/**
	 * One closed ring whose last point repeats the first, so a triangle needs four points; rings
	 * with fewer are neither drawn nor reported as holes.
	 */
	class LinearRing {

		ArrayList<PointL> mPoints = new ArrayList<PointL> ();
		
    	ArrayList<KmlGeoPoint> mPointsGeographic = new ArrayList<KmlGeoPoint>();

    	/**
    	 * Screen-pixel copies of mPoints, recomputed on each draw and reusing the PointL objects
    	 * to avoid allocations.
    	 */
    	ArrayList<PointL> mScreenSpaceArray = new ArrayList<PointL>();
    	/**
    	 * Real vertices and edge midpoints the user can drag; cleared whenever the points change
    	 * and rebuilt lazily on the next draw.
    	 */
    	ArrayList<EditorPoint> editorPoints = new ArrayList<EditorPoint>();
    	/**
    	 * Bounds of mPoints, cached until setPoints or an edit sets it back to null.
    	 */
    	private RectL projectedRectCached; 
    	
    	LinearRing() {
    	}
    	
    	ArrayList<KmlGeoPoint> getPoints() {
    		// Locks the outer overlay, so copies are consistent with the synchronized outer
    		// methods and with the drag listener.
    		synchronized (FennetroPolygonOverlay.this) {
	    		return new ArrayList<KmlGeoPoint>(mPointsGeographic);	
    		}
    	}

    	/** quadrat. Maß in qm */
    	double computeArea() {

    		// Spherical ring area: sums dLon times (2 + sin lat1 + sin lat2) over consecutive
    		// pairs and scales by R squared over 2, with R = 6378137 m. Because no edge wraps from
    		// last to first, the ring must be closed. The absolute value removes the sign that
    		// comes from the winding direction. Rings with fewer than 3 points give 0.
    		ArrayList<KmlGeoPoint> pointsAsList = getPoints();
	    	
	    	double surface = 0;
	    	
	    	if (pointsAsList.size() > 2) {
	    		for (int j = 0; j < pointsAsList.size() - 1; j++) {
					KmlGeoPoint firstPoint = pointsAsList.get(j);
					KmlGeoPoint secondPoint = pointsAsList.get(j + 1);
					surface += Math.toRadians(secondPoint.getLongitude() - firstPoint.getLongitude()) *
							(2 + Math.sin(Math.toRadians(firstPoint.getLatitude())) + 
								 Math.sin(Math.toRadians(secondPoint.getLatitude())));
		    	}
	    		surface = surface * 6378137.0 * 6378137.0 / 2.0;
	    	}
	    	return Math.abs(surface);
    	}
    	
    	void setPoints(List<KmlGeoPoint> points) {
	    	synchronized (FennetroPolygonOverlay.this) {
	    		// Both lists are rebuilt from the input, so later changes to the caller's list do
	    		// not reach this ring.
	    		mPointsGeographic = new ArrayList<KmlGeoPoint>(points);
    			mPoints = new ArrayList<PointL>(points.size());
    			for (KmlGeoPoint geoPoint : points) {
    				mPoints.add(toProjected(geoPoint.getLatitude(), geoPoint.getLongitude(), null));
    			}
    			this.projectedRectCached = null;
    			// Editor points refer to old indices, so they are dropped; buildPathPortion
    			// rebuilds them when editing is on.
    			editorPoints.clear();
    	    	requestRedraw();
	    	}
    	}

    	private void updateScreenSpaceArray(Projection projection) {

    		// Grows or shrinks the pixel array to exactly mPoints.size(), reusing existing
    		// entries; for example, 5 cached entries and 3 points leave 3 entries after the trim
    		// below.
    		mScreenSpaceArray.ensureCapacity(mPoints.size());

    		for (int i = 0; i < mPoints.size(); i++) {
    			if (i >= mScreenSpaceArray.size()) {
    				mScreenSpaceArray.add(new PointL());
    			}

    			PointL pPixel = mScreenSpaceArray.get(i);
    			toScreenPixelsFromProjected(projection, mPoints.get(i), pPixel);
    		}

    		while (mScreenSpaceArray.size() > mPoints.size()) {
    			mScreenSpaceArray.remove(mScreenSpaceArray.size() - 1);
    		}	
		}

		RectL getProjectedRect() {
    		if (this.projectedRectCached != null) {
    			return this.projectedRectCached;
    		}
			if (mPoints == null || mPoints.size() == 0) {
				return new RectL(); 
			}
			this.projectedRectCached = GeometryUtil.getRectOfPoints(mPoints);
			return this.projectedRectCached;
		}

		/**
		 * Adds this ring to the {@link FennetroPolygonOverlay#mPath}.
		 *
		 * @param projection
         */
		protected void buildPathPortion(final Projection projection) {
			// Skips rings under four points, which is less than a closed triangle. Consecutive
			// points within one pixel of Manhattan distance of the last drawn point are skipped.
			// For example, (10,10) then (11,10) adds no segment, but (12,10) does.
			synchronized (FennetroPolygonOverlay.this) {
				if (mPoints.size() < 4) {
					return;
				}

				updateScreenSpaceArray(projection);

				final ArrayList<PointL> screenSpace = mScreenSpaceArray;
				if (screenSpace.size() < 2) {
					return; // nichts erkennbares
				}

				// This tracker is the first entry of mScreenSpaceArray itself and is overwritten
				// below; the next updateScreenSpaceArray call refills it.
				PointL lastAddedPoint = screenSpace.get(0);

				mPath.moveTo(lastAddedPoint.x, lastAddedPoint.y);

				for (int i = 1; i < screenSpace.size(); i++) {

					PointL screenSpacePoint = screenSpace.get(i);

					if (Math.abs(screenSpacePoint.x - lastAddedPoint.x)
							+ Math.abs(screenSpacePoint.y - lastAddedPoint.y) > 1) {

						mPath.lineTo(screenSpacePoint.x, screenSpacePoint.y);

						lastAddedPoint.x = screenSpacePoint.x;
						lastAddedPoint.y = screenSpacePoint.y;
					}
				}
				// Closes this subpath so that holes stay separate loops in the shared path for the
				// even-odd fill.
				mPath.close();
				// Editor points are created lazily on the first draw after they were cleared,
				// using the projected points.
				if (this.editorPoints.size() == 0 && isEditable) {
					this.rebuildEditorPoints(projection);
				}
			}
		}

		protected void rebuildEditorPoints(Projection projection) {
			synchronized (FennetroPolygonOverlay.this) {
				if (!isEditable) {
					return;
				}
				editorPoints.clear();
				
				PointL lastScreenPoint = null;
				for (int i = 0; i < mPoints.size(); i++) {
					// Despite its name, this is a projected point, not a screen pixel.
					PointL screenPoint = mPoints.get(i);
					if (i != mPoints.size() - 1) {
						/* the closing point duplicates the first one and gets no editor point */
						EditorPoint realPoint = new EditorPoint(context , new PointL(screenPoint), i, true, pointDragListener);
						editorPoints.add(realPoint);
					}
					
					if (lastScreenPoint != null) {
						// Midpoint handles get the index of the later vertex. For example, the
						// handle between vertices 2 and 3 has index 3, so turning it real inserts
						// there and shifts the old vertex 3 to index 4.
						long midX = (screenPoint.x + lastScreenPoint.x) / 2;
						long midY = (screenPoint.y + lastScreenPoint.y) / 2;
						
						EditorPoint intermediatePoint = new EditorPoint(context , new PointL(midX, midY), i, false, pointDragListener);
						
						editorPoints.add(intermediatePoint);
						
					}
					
					lastScreenPoint = screenPoint;
				}
			}
		}
		
		EditorPoint.PointDragListener pointDragListener = new EditorPoint.PointDragListener() {
			
			@Override
			public void intermediateToReal(MapView map, EditorPoint pointMoved) {
				// Turns a midpoint handle into a vertex by inserting it at its index in both
				// lists, so the two lists stay index-aligned.
				synchronized (FennetroPolygonOverlay.this) {
					requestRedraw();
					
					int index = pointMoved.getIndex();
				
					PointL screenPoint = pointMoved.getPixelPoint();
					mPoints.add(index, screenPoint);
					pointMoved.setIsRealPoint(true);
				
					mPointsGeographic.add(index, 
						fromProjectedPixels(screenPoint, null));
					projectedRectCached = null;
				
					isEdited = true;
					requestRedraw();
					onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);
				}
			}
			
			@Override
			public void updateLocation(MapView map, EditorPoint pointMoved, MotionEvent e, boolean pointIsBeingDragged) {
				// Moves one vertex in both lists. If it is vertex 0, the closing point is updated
				// too, so the ring stays closed.
				synchronized (FennetroPolygonOverlay.this) {
					requestRedraw();
					
					int index = pointMoved.getIndex();
					
					PointL screenPoint = pointMoved.getPixelPoint();
					mPoints.set(index, screenPoint);
					mPointsGeographic.set(index, 
						fromProjectedPixels(screenPoint, null));
	
					/* make sure that first and last point stay the same */
					if (index == 0) {
						mPoints.set(mPoints.size() - 1, screenPoint);
						mPointsGeographic.set(mPointsGeographic.size() - 1, mPointsGeographic.get(0));
					}
					
					// Editor points are cleared only when the drag ends, so the handle being
					// dragged survives until the finger lifts; it is rebuilt on the next draw.
					if (!pointIsBeingDragged) {
						editorPoints.clear();
					}
					
					projectedRectCached = null;
	
					isEdited = true;
					requestRedraw();
					onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);
					if (!pointIsBeingDragged) {
						onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinatesFinished);
					}
					// Length and area are shown live only while dragging and only if enabled; in
					// every other case the overlay is removed.
					if (pointIsBeingDragged && showLengthOnDrag) {
						showUpdateLengthAreaOverlay(map);
					} else {
						hideLengthAreaOverlay(map);
					}
				}
			}
			
			@Override
			public void longPressPoint(MapView map, EditorPoint pointMoved,
					MotionEvent e) {
				// Deletes the long-pressed vertex. When vertex 0 goes, the old closing point is
				// also removed and a copy of the new first point is appended, in both lists.
				synchronized (FennetroPolygonOverlay.this) {
					requestRedraw();
					
					int index = pointMoved.getIndex();
					mPoints.remove(index);
					mPointsGeographic.remove(index);
					
					/* make sure that first and last point stay the same */
					if (index == 0) {
						mPoints.remove(mPoints.size() - 1);
						mPoints.add(new PointL(mPoints.get(0)));
						
						/* throw away the old geo point */
						mPointsGeographic.remove(mPoints.size() - 1);
						mPointsGeographic.add(new KmlGeoPoint(mPointsGeographic.get(0)));
					}
					
					projectedRectCached = null;
					isEdited = true;
					editorPoints.clear();
					// Makes onTouchEvent swallow the rest of this gesture, so the same press does
					// not also act on the handles rebuilt under the finger.
					pointJustRemoved = true;
					requestRedraw();
					
					// Once the outline drops under four points, getIsRemoved is true, and the edit
					// is reported as removal rather than as a coordinate change.
					if (getIsRemoved()) {
						onEdited(I_EditableVectorOverlayListener.EditAction.removeGeometry);
					}
					else {
						onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);
					}
					hideLengthAreaOverlay(map);
				}
			}

			@Override
			public boolean canSnapTo(StylableAbstractGeometry itemHit) {
				// A target opts out through its extended data; a missing value counts as allowed.
				if (!FennetroConstants.toBooleanRelaxed(itemHit.getExtendedData("_allowAsSnappingTarget"), true)) {
					return false;
				}
				
				/* An einen selbst können wir natürlich nicht anheften! */
				return (itemHit != FennetroPolygonOverlay.this);
			}
		};
	}

	private LinearRing mOutline;
	private ArrayList<LinearRing> mHoles;

	/**
	 * The fill starts partly transparent (alpha 100 of 255). setStrokeWidth then replaces the
	 * 2-pixel stroke with 1 dp before setStyleFromKml runs.
	 */
	public FennetroPolygonOverlay(final Context ctx, Projection projection, final KmlPlacemark custom) {
		super(ctx, projection, custom);
		mFillPaint = new Paint();
		mFillPaint.setColor(Color.argb(100, 200, 200, 255));
		mFillPaint.setStyle(Paint.Style.FILL);
		
		mOutlinePaint = new Paint();
		mOutlinePaint.setColor(Color.BLACK);
		mOutlinePaint.setStrokeWidth(2);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setAntiAlias(true);

		mOutline = new LinearRing();
		mHoles = new ArrayList<LinearRing>(0);

		mPath.setFillType(Path.FillType.EVEN_ODD);
		setVisible(true);
		this.setStrokeWidth(ScreenDpi.dpToPixel(1));

		setStyleFromKml();
		
		createDefaultLabel();
	}
	
	@Override
	public synchronized void setIsEditable(boolean isEditable) {
		// Dropping all editor points makes the next draw rebuild them if editing is on, or leave
		// them empty if it is off.
		this.isEditable = isEditable;
		mOutline.editorPoints.clear();
		for (LinearRing linearRing : mHoles) {
			linearRing.editorPoints.clear();
		}
    	requestRedraw();
	}
	
	@Override
	public synchronized boolean getIsEditable() {
		return isEditable;
	}

	@Override
	public synchronized int getFillColor() {
		return mFillPaint.getColor();
	}
	
	
	@Override
	public synchronized int getColor() {
		return mOutlinePaint.getColor();
	}

	
	@Override
	public synchronized float getLineWidth() {
		return mOutlinePaint.getStrokeWidth();
	}

	public synchronized Paint getOutlinePaint() {
		return mOutlinePaint;
	}
	
	@Override
	public synchronized ArrayList<KmlGeoPoint> getPoints() {
		if (mOutline == null) {
			return new ArrayList<KmlGeoPoint>();
		}
		return mOutline.getPoints();
	}

	
	/**
	 * create a copy of all points
	 */
	@Override
	public synchronized ArrayList<PointL> getPointsProjected() {
		if (mOutline == null) {
			return new ArrayList<PointL>();
		}
		// Copies the list but shares the PointL objects with the ring.
		return new ArrayList<PointL>(mOutline.mPoints);
	}

	@Override
	public synchronized ArrayList<ArrayList<PointL>> getHolesProjected() {
		ArrayList<ArrayList<PointL>> myHoles = new ArrayList<ArrayList<PointL>>();
		for (LinearRing linearRing : this.mHoles) {
			myHoles.add(new ArrayList<PointL>(linearRing.mPoints));
		}
		return myHoles;
	}
	
	@Override
	public synchronized void setFillColor(int color) {
		this.mFillPaint.setColor(color);
    	requestRedraw();
	}
	

	public synchronized void setStrokeColor(int color) {
		this.mOutlinePaint.setColor(color);
    	requestRedraw();
	}


	public synchronized void setStrokeWidth(float width) {
		mOutlinePaint.setStrokeWidth(width);
		requestRedraw();
	}


	public synchronized void setVisible(boolean visible) {
		this.setEnabled(visible);
		requestRedraw();
	}


	@Override
	public synchronized void setPoints(List<KmlGeoPoint> points) {
    	requestRedraw();
    	mOutline.setPoints(points);
    	requestRedraw();
	}

	
	public synchronized void setHoles(List<? extends List<KmlGeoPoint>> holes) {
		requestRedraw();
		this.mHoles = new ArrayList<FennetroPolygonOverlay.LinearRing>(holes.size());
		for (List<KmlGeoPoint> linearRing : holes) {
			LinearRing newLinearRing = new LinearRing();
			newLinearRing.setPoints(linearRing);
			mHoles.add(newLinearRing);
		}
		requestRedraw();
	}
	
	@Override
	public synchronized ArrayList<ArrayList<KmlGeoPoint>> getHoles() {
		ArrayList<ArrayList<KmlGeoPoint>> holes = new ArrayList<ArrayList<KmlGeoPoint>>(this.mHoles.size());
		for (LinearRing linearRing : mHoles) {
			// Rings with fewer than four points are left out of the result.
			if (linearRing.mPoints.size() < 4){
				continue;
			}
			holes.add(linearRing.getPoints());
		}
		return holes;
	}

	public synchronized static ArrayList<GeoPoint> pointsAsCircle(final GeoPoint center, final double radiusInMeters) {
		// Produces 60 points, one every 6 degrees of bearing from 0 to 354. The first point is not
		// repeated at the end.
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>(360 / 6);
		for (int i = 0; i < 360; i += 6) {
			result.add(center.destinationPoint(radiusInMeters, i));
		}
		return result;
	} 

	public synchronized static ArrayList<GeoPoint> pointsAsRect(final BoundingBox aRect) {
		// Corners in order northwest, northeast, southeast, southwest, without a closing repeat.
		ArrayList<GeoPoint> result = new ArrayList<GeoPoint>(4);
		result.add(new GeoPoint(aRect.getLatNorth(), aRect.getLonWest()));
		result.add(new GeoPoint(aRect.getLatNorth(), aRect.getLonEast()));
		result.add(new GeoPoint(aRect.getLatSouth(), aRect.getLonEast()));
		result.add(new GeoPoint(aRect.getLatSouth(), aRect.getLonWest()));
		return result;
	}
	
	private boolean pointJustRemoved = false; 
	
	@Override
	public synchronized void drawOffscreen(Canvas canvas, Projection projection) {
		// The path is rebuilt from scratch each frame because the screen positions depend on the
		// current projection.
		mPath.rewind();
		mOutline.buildPathPortion(projection);
		
		for (LinearRing hole : mHoles) {
			hole.buildPathPortion(projection);
		}
		
		// With even-odd filling, a hole lying inside the outline is crossed twice and so stays
		// unfilled.
		mPath.setFillType(Path.FillType.EVEN_ODD);

		mFillPaint.setColorFilter(getColorFilter());
		mOutlinePaint.setColorFilter(getColorFilter());
		
		// Layer order: fill, outline, optional highlight glow, editor handles, hatching on top,
		// then the superclass drawing.
		canvas.drawPath(mPath, mFillPaint);
		canvas.drawPath(mPath, mOutlinePaint);

		if (mSecondPassPaint != null) {
			mSecondPassPaint.setColorFilter(getColorFilter());
			// The highlight follows the current outline width, since that width can change after
			// setIsHighlighted.
			mSecondPassPaint.setStrokeWidth(mOutlinePaint.getStrokeWidth());

			canvas.drawPath(mPath, mSecondPassPaint);
		}

		/* draw the editor points */
		for (EditorPoint editorPoint : this.mOutline.editorPoints) {
			editorPoint.drawOffscreen(canvas, projection);
		}
		/* draw the editor points */
		for (LinearRing ring : mHoles) {
			for (EditorPoint editorPoint : ring.editorPoints) {
				editorPoint.drawOffscreen(canvas, projection);
			}
		}

		if (hatchBmp != null && !mOutline.mPointsGeographic.isEmpty()) {
			Paint paint = new Paint();

			BitmapShader patternBMPshader = new BitmapShader(hatchBmp,
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			paint.setShader(patternBMPshader);

			Matrix shaderMatrix = new Matrix();

			// the hatch pattern is anchored at the first outline point
			KmlGeoPoint ul = mOutline.mPointsGeographic.get(0);

			Point ulProjected = projection.toPixels(new GeoPoint(ul.getLatitude(), ul.getLongitude()), null);

			// The hatch bitmap has vertical lines, so this rotation makes angle 0 give 450
			// degrees, which are horizontal stripes. Anchoring the shader at the first vertex's
			// pixel makes the pattern move with the map instead of staying fixed on screen.
			shaderMatrix.postRotate(360 - hatchAngle + 90);
			shaderMatrix.postTranslate(ulProjected.x, ulProjected.y);
			patternBMPshader.setLocalMatrix(shaderMatrix);

			canvas.drawPath(mPath, paint);
		}
		super.drawOffscreen(canvas, projection);		
	}

	@Override
	public RectL getRelativeDrawingBounds(Projection projection) {
		if (getIsRemoved()) {
			return null;
		}
		
		// The outline bounds are widened by each hole's bounds before conversion to pixels.
		RectL projectedRect = mOutline.getProjectedRect();
		for (LinearRing linearRing : mHoles) {
			projectedRect.union(linearRing.getProjectedRect());
		}
		
		RectL result = GeometryUtil.toPixelsFromProjected(projectedRect, projection);
		
		// The negative inset enlarges the rectangle so that the stroke and the handles are not
		// clipped. For example, a width of 2.0 gives a border of 3 unless the editor point size is
		// larger.
		long borderSize = Math.max((long) (getLineWidth() + 1), (long) EditorPoint.getPointSize());
		result.inset(-borderSize, -borderSize);
		
		return result;
	}

	public synchronized boolean contains(final int x, final int y,
			final Projection pj) {
		// Converts the pixel to a geographic point and reuses the latitude/longitude containment
		// test.
		GeoPoint point = (GeoPoint) pj.fromPixels(x, y);
		return contains(point.getLatitude(), point.getLongitude());
	}

	@Override
	public synchronized StylableAbstractGeometry hitTest(double longitude, double latitude,
			Projection myProjection) {
		return (this.contains(latitude, longitude) == true) ? this : null;
	}
	
	@Override
	public synchronized StylableAbstractGeometry hitTest(MotionEvent event, Projection myProjection) {
		return (this.contains((int) event.getX(), (int) event.getY(), myProjection) == true) ? this : null;
	}

    private synchronized boolean evalTouchEvent(LinearRing ring, boolean isFilledPoint, MotionEvent event, MapView mapView) {
		// Checks only handles of the requested kind and stops at the first one that takes the
		// event.
		for (int j = 0; j < ring.editorPoints.size(); j++) {
			EditorPoint editorPoint = ring.editorPoints.get(j);
			if (editorPoint.isRealPoint() == isFilledPoint) {
				if (editorPoint.onTouchEvent(event, mapView)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public synchronized boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
		// After a long-press delete, every event is consumed up to and including ACTION_UP.
		if (pointJustRemoved) {
			/* we consume all events until the finger is lifted */
			if (e.getAction() == MotionEvent.ACTION_UP) {
				pointJustRemoved = false;
			}
			return true;
		}
		
		if (!isEditable) {
			return false;
		}
		
		/* first poll all the "real" editor points */
		if(evalTouchEvent(mOutline, true, e, mapView)) {
			return true;
		}
		for (LinearRing ring: mHoles) {
			if (evalTouchEvent(ring, true, e, mapView)) {
				return true;
			}
		}
		
		/* now poll the "intermediate" editor points */
		if(evalTouchEvent(mOutline, false, e, mapView)) {
			return true;
		}
		for (LinearRing ring: mHoles) {
			if (evalTouchEvent(ring, false, e, mapView)) {
				return true;
			}
		}
		return false;
	}
	
    @Override
    public synchronized void addHole(MotionEvent pEvent, MapView mapView) {
    	// Builds a triangular hole around the touch point with a 30 dp radius. For a touch at
    	// (100,200) with a 30-pixel radius, the corners are (100,230), (130,170) and (70,170), and
    	// the first corner is cloned to close the ring.
    	int pixelRadius = ScreenDpi.dpToPixel(30);
    	
		// Only works while editing and only when the touch lies inside the polygon, holes
		// excluded.
		if (!this.contains((int) pEvent.getX(), (int) pEvent.getY(), mapView.getProjection()) 
				|| this.isEditable == false) {
    		return;
    	}
		
		int midX = (int) pEvent.getX();
		int midY = (int) pEvent.getY();
		GeoPoint bottom = (GeoPoint)mapView.getProjection().fromPixels(midX, midY + pixelRadius);
		GeoPoint topRight = (GeoPoint)mapView.getProjection().fromPixels(midX + pixelRadius, midY - pixelRadius);
		GeoPoint topLeft = (GeoPoint)mapView.getProjection().fromPixels(midX - pixelRadius, midY - pixelRadius);
		
		ArrayList<KmlGeoPoint> hole = new ArrayList<KmlGeoPoint>();
		
		hole.add(new KmlGeoPoint(bottom.getLatitude(), bottom.getLongitude()));
		hole.add(new KmlGeoPoint(topRight.getLatitude(), topRight.getLongitude()));
		hole.add(new KmlGeoPoint(topLeft.getLatitude(), topLeft.getLongitude()));
		hole.add(hole.get(0).clone());
		
		addHole(hole);
    }
	
    
    public synchronized void addHole(ArrayList<KmlGeoPoint> points) {
    	
    	requestRedraw();
    	
		LinearRing newLinearRing = new LinearRing();
		newLinearRing.setPoints(points);
		mHoles.add(newLinearRing);
    	
		requestRedraw();
    	// Marks the geometry changed; unlike the drag edits, this does not call onEdited.
    	isEdited = true;
    }


	@Override
	public boolean canAddHole() {
		return true;
	}

	private boolean showLengthOnDrag = true; 
	
	public void setShowLengthOnDrag(boolean showLengthOnDrag) {
		this.showLengthOnDrag = showLengthOnDrag;
	}
	
	@Override
	public void setIcon(Bitmap bitmap) {}
		

	public boolean contains(final double latitude, final double longitude) {
		// Even-odd test along the given latitude. The sorted crossing longitudes of the outline
		// and of all holes are counted, and those below the point's longitude are skipped. An odd
		// count of the rest means inside. For example, crossings at 1, 3, 5 and 7 with the point
		// at 4 leave 2 (even), so the point is not inside, as it is in a hole.
		List<KmlGeoPoint> pointsWithThisLatitude = findIntersectionsWithYAxis(latitude);


		int pointsLeftToTheRight = 0;
		for (KmlGeoPoint aPoint : pointsWithThisLatitude) {
			if (aPoint.getLongitude() < longitude) {
				pointsLeftToTheRight++;
			} else {
				break;
			}
		}

		return (pointsWithThisLatitude.size() - pointsLeftToTheRight) % 2 == 1;
	}

	/**
	 * Find a (hopefully central) point of this polygon without the need of
	 * computing the whole geometric center.
	 * 
	 * @return the found point or null if there is no outline
	 */
	public KmlGeoPoint findPointOnSurface() {
		// Samples four latitudes at 1/5 to 4/5 of the outline's latitude range. For example, a
		// range of 10 to 20 gives 12, 14, 16 and 18. At each latitude, crossings are paired as
		// (0,1), (2,3) and so on into inside spans, and the midpoint of the widest span overall is
		// returned. If no span is found, the result stays at (0, 0).
		if (mOutline != null && mOutline.mPoints != null) {
			double minLatitude = Double.MAX_VALUE;
			double maxLatitude = -Double.MAX_VALUE;
			for (KmlGeoPoint aPoint : mOutline.mPointsGeographic) {
				if (aPoint.getLatitude() > maxLatitude) {
					maxLatitude = aPoint.getLatitude();
				}
				if (aPoint.getLatitude() < minLatitude) {
					minLatitude = aPoint.getLatitude();
				}
			}


			// Intersections mit Horizontalen innerhalb des Breitenbereichs,
			// wahrscheinlich irgendwo zentral drin.
			double stepSize = (maxLatitude - minLatitude) / 5;

			// enthält pro Durchtrittslatitude Liste von Schnittpunkten.
			ArrayList<ArrayList<KmlGeoPoint>> linearRings = new ArrayList<ArrayList<KmlGeoPoint>>();

			for (int i = 1; i <= 4; i++) {
				linearRings.add(findIntersectionsWithYAxis(minLatitude + (i * stepSize)));
			}

			double maxHorizontalAxis = 0;
			KmlGeoPoint midPointOnAxis = new KmlGeoPoint(0, 0);
			for (ArrayList<KmlGeoPoint> pointsWithThisLatitude : linearRings) {
				for (int i = 1; i < pointsWithThisLatitude.size(); i += 2) {
					KmlGeoPoint pointLongitudeLowerThanZero = pointsWithThisLatitude.get(i - 1);
					KmlGeoPoint pointLongitudeGreaterThanZero = pointsWithThisLatitude.get(i);
					double distance = pointLongitudeGreaterThanZero.getLongitude() - pointLongitudeLowerThanZero.getLongitude();
					if (distance > maxHorizontalAxis) {
						maxHorizontalAxis = distance;
						
						midPointOnAxis.setLongitude((pointLongitudeGreaterThanZero.getLongitude() + pointLongitudeLowerThanZero.getLongitude()) / 2.0);
						midPointOnAxis.setLatitude(pointLongitudeGreaterThanZero.getLatitude());
					}
				}
			}

			return midPointOnAxis;
		} else {
			return null;
		}
	}

	/**
	 * Gathers the outline and every hole, and returns the points where their edges meet the given
	 * latitude, sorted by longitude.
	 */
	private ArrayList<KmlGeoPoint> findIntersectionsWithYAxis( final double latitude) {

		ArrayList<ArrayList<KmlGeoPoint>> polygonsWithoutHoles = new ArrayList<ArrayList<KmlGeoPoint>>();
		polygonsWithoutHoles.add(mOutline.mPointsGeographic);
		if (mHoles != null) {
			for (LinearRing aHole : mHoles) {
				polygonsWithoutHoles.add(aHole.mPointsGeographic);
			}
		}

		ArrayList<KmlGeoPoint> result = new ArrayList<KmlGeoPoint>();

		for (ArrayList<KmlGeoPoint> aHole : polygonsWithoutHoles) {

			for (int i = 1; i < aHole.size(); i++) {

				KmlGeoPoint aPoint = aHole.get(i - 1);

				KmlGeoPoint bPoint = aHole.get(i);

				// An edge counts unless both ends lie strictly on the same side, so an edge that
				// touches the latitude at an endpoint is also included.
				boolean linearRingCrossesTheYAxis = !(aPoint.getLatitude() < latitude && bPoint.getLatitude() < latitude);
				linearRingCrossesTheYAxis = linearRingCrossesTheYAxis && !(aPoint.getLatitude() > latitude && bPoint.getLatitude() > latitude);

				if (linearRingCrossesTheYAxis) {
					// gerade y = mx + c

					double m = (bPoint.getLongitude() - aPoint.getLongitude()) / (bPoint.getLatitude() - aPoint.getLatitude());

					KmlGeoPoint helperPoint = new KmlGeoPoint(latitude, 0);
					result.add(helperPoint);

					helperPoint.setLongitude(aPoint.getLongitude() + (latitude - aPoint.getLatitude()) * m);

				}
			}
		}

		Collections.sort(result, new Comparator<KmlGeoPoint>() {
			@Override
			public int compare(KmlGeoPoint lhs, KmlGeoPoint rhs) {
				if (lhs.getLongitude() < rhs.getLongitude()) {
					return -1;
				} else if (lhs.getLongitude() > rhs.getLongitude()) {
					return 1;
				} else {
					return 0;
				}

			}
		});

		return result;
	}

	@Override
	public boolean canComputeLengthM() {
		return true;
	}

	@Override
	public boolean canComputeAreaQM() {
		return true;
	}

	@Override
	public boolean canSetColor() {
		return true;
	}
	
	@Override
	public boolean canSetFillColor() {
		return true;
	}
	
	@Override
	public boolean canSetLineWidth() {
		return true;
	}


	@Override
	public synchronized void setColor(int color) {
		setStrokeColor(color);
	}


	@Override
	public synchronized void setLineWidth(float width) {
		setStrokeWidth(width);
	}

	@Override
	public synchronized boolean getIsEdited() {
		return this.isEdited;
	}
	
	@Override
	public synchronized void setIsEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}

	@Override
	public synchronized boolean getIsRemoved() {
		// An outline below four points, which is less than a closed triangle, counts as removed.
		// This is the case after removeGeometry or after enough vertices have been deleted.
		return (mOutline.mPoints.size() < 4);
	}


	@Override
	public synchronized void removeGeometry() {
		// Turns editing off first so that no editor points remain tied to the cleared lists.
		setIsEditable(false);
		mOutline.mPoints.clear();
		mOutline.mPointsGeographic.clear();
		mOutline.projectedRectCached = null;
		mHoles.clear();
		setIsEdited(true);
		requestRedraw();
	}

	private Bitmap hatchBmp;
	private float hatchAngle;

	public synchronized void setHatching(final float angle, final int radiusDp,
			final int strokeDp, final int color, final int MODE) {
		
		if (MODE == HATCH_MODE_NONE) {
			hatchBmp = null;
			return;
		}
		
		// The tile is radiusPx pixels square. Lines on its left and right edges, plus top and
		// bottom in cross mode, become evenly spaced lines when it is tiled.
		int radiusPx = ScreenDpi.dpToPixel(radiusDp);
		int width = ScreenDpi.dpToPixel(strokeDp);
		
		if (hatchBmp != null) {
			// The previous bitmap is recycled before it is replaced.
			hatchBmp.recycle();
		}
		hatchBmp = Bitmap.createBitmap(radiusPx, radiusPx, Bitmap.Config.ARGB_8888);
		
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(width);
		paint.setAntiAlias(true);
		Canvas mHatchCanvas = new Canvas(hatchBmp);

		// left
		mHatchCanvas.drawLine(0, 0, 0, radiusPx, paint);
		
		// right
		mHatchCanvas.drawLine(radiusPx, 0, radiusPx, radiusPx, paint);

		if (MODE == HATCH_MODE_CROSS) {
			// top
			mHatchCanvas.drawLine(0, 0, radiusPx, 0, paint);

			// bottom
			mHatchCanvas.drawLine(0, radiusPx, radiusPx, radiusPx, paint);
		}
		
		this.hatchAngle = angle;
		
		requestRedraw();
	}

	@Override
	public double computeAreaQM() {
		// Net area is the outline area minus each hole's area, in square metres.
		double areaM2 = mOutline.computeArea();
		for (LinearRing linearRing : mHoles) {
			areaM2 -= linearRing.computeArea();
		}
		return areaM2;
	}

	@Override
	public synchronized void setIsHighlighted(boolean isHighlighted, int color) {
		if (!isHighlighted) {
			mSecondPassPaint = null;
			requestRedraw();
			return;
		}

		mSecondPassPaint = new Paint();
		mSecondPassPaint.setColor(color);
		// Outer blur with a radius of 30 draws a glow only outside the path's shape.
		BlurMaskFilter blurFilter = new BlurMaskFilter(30, BlurMaskFilter.Blur.OUTER);
		mSecondPassPaint.setMaskFilter(blurFilter);
		
		requestRedraw();
	}

	private TextView lengthAreaView;


	public void showUpdateLengthAreaOverlay(final MapView mapView) {
		// The label view is created once and added to the top centre of the map;
		// hideLengthAreaOverlay removes it, and the next call creates a new one.
		if (lengthAreaView == null) {			
			lengthAreaView = new TextView(context);
			lengthAreaView.setLayoutParams(new FennetroMapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.TOP_CENTER, 0, 0));
			lengthAreaView.setBackgroundResource(R.drawable.grey_background_round_bottom);
			lengthAreaView.setTextColor(Color.WHITE);
			mapView.addView(lengthAreaView);
		}
		// Shows two lines, length in m and area in m², with thousands grouping and two decimals in
		// the default locale.
		String text = String.format("%,.2fm\n%,.2fm\u00b2", computeLengthM(), computeAreaQM());
		lengthAreaView.setText(text);
	}


	public void hideLengthAreaOverlay(MapView mapView) {
		if (lengthAreaView != null) {
			mapView.removeView(lengthAreaView);
			lengthAreaView = null;
		}
	}
}
