/*
 * Draws one KML placemark as an icon marker on an osmdroid map and lets the user move it when
 * editing is on. The position is kept twice, as a geographic point and as projected pixels, and
 * both `setPosition` overloads update one from the other. Drawing and hit testing both size and
 * anchor the icon through `prepareIcon`, so a marker is hit where it is drawn. An `EditorPoint`
 * drag handle exists only while the marker is editable, and its callbacks move the marker. Public
 * methods lock on the instance, which also guards the thread that makes the highlight blink.
 */
package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennetro.android.R;
import net.fennetro.android.googleoverlays.LabelTextOverlay;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FennetroPointOverlay extends StylableAbstractGeometry {
  private static final Logger log = LoggerFactory.getLogger("FennetroPointOverlay"); 

  public enum ScaleUnit { 
    PIXEL, DIP, METER;
  }

  protected float mScale = 1.0f;
  protected ScaleUnit mScaleUnit = ScaleUnit.DIP;
  /**
   * Values of zero or less leave the icon at its own width. A positive value rescales the
   * intrinsic width to this many pixels and scales the height by the same factor.
   */
  protected int mBaseWidthPixels = -1;

  protected Drawable mIcon;

  /**
   * While this is non-null it is drawn in place of `mIcon` and centred on the same spot. Both
   * highlight methods set it.
   */
  protected Drawable mIconOverride;
  protected int mCurrentHighlightColor;
  
  private boolean mIsEdited = false;
  private boolean mRemoved = false;

  private EditorPoint dragHandle = null;

  private Context context;
  
  /**
   * Shared by every instance and loaded by the first constructor call. `isDefaultIcon` compares by
   * identity, so a copy of this drawable does not count as the default.
   */
  public static Drawable mDefaultIcon = null;
  
  /**
   * Half-transparent black is used until a colour is set. Shape icons are painted with it, but
   * bitmap icons ignore it.
   */
  private int mColor = Color.argb(128, 0, 0, 0);

  public interface OnDragListener {
    public void onDrag(FennetroPointOverlay overlay, boolean intermediate);
  }
  
  private OnDragListener onDragListener;
  
  public void setOnDragListener(OnDragListener onDragListener) {
    this.onDragListener = onDragListener;
  }

  /**
  * Alpha (transparency) value for overlay. 1 = opaque, 0.5 = half transparent, 0 = completery transparent.
  */
  protected float mAlpha;

  /**
   * Projected pixel coordinates. `setPosition(PointL)` writes into this object instead of
   * replacing it.
   */
  protected PointL mPosition = new PointL(0, 0);

  protected KmlGeoPoint mPositionGeo;

  /**
   * Fractions of the drawn icon size that sit on the position. The default 0.5, 1.0 puts the
   * bottom centre on the point.
   */
  protected float mAnchorU = 0.5f, mAnchorV = 1.0f;
  protected PointL mPositionScreen = new PointL();

  public FennetroPointOverlay(Context context, final Projection projection, 
      final KmlPlacemark kmlPlacemark) {
    super(context, projection, kmlPlacemark);

    if (mDefaultIcon == null)
      mDefaultIcon = context.getResources().getDrawable(R.drawable.default_marker_icon);

    mIcon = mDefaultIcon;
    mAlpha = 1.0f;
    this.context = context;

    setStyleFromKml();
    createDefaultLabel();
    setLabelOffset(-0.5f, 0);
  }

  /**
   * A null icon falls back to the shared default. A shape icon is repainted with the stored
   * colour, so a colour set earlier with `setColor` shows up here.
   */
  public synchronized void setIcon(Drawable icon) {
    requestRedraw();
    if (icon != null) {
      mIcon = icon;
    } else {
      mIcon = mDefaultIcon;
    }
    
    if (mIcon instanceof ShapeDrawable)
      ((ShapeDrawable)mIcon).getPaint().setColor(mColor);
    
    requestRedraw();
  }
  
  public synchronized void setShapedIcon(int size, Shape shape) {
    requestRedraw();
    // The intrinsic size set here is the base size that `prepareIcon` scales from.
    ShapeDrawable markerShape = new ShapeDrawable(shape);
    markerShape.setIntrinsicHeight(size);
    markerShape.setIntrinsicWidth(size);
    setIcon(markerShape);
    requestRedraw();
  }
  
  public synchronized void setCircleIcon(int size) {
    setShapedIcon(size, new OvalShape());
  }
  
  public synchronized void setPathIcon(int size, Path path) {
    setShapedIcon(size, new PathShape(path, size, size));
  }

  /**
   * Canvas y grows downward, so this triangle has a flat top edge and its tip at the bottom
   * centre.
   */
  public synchronized void setTriangleIcon(int size) {
    Path path = new Path();
    path.moveTo(0.0f, 0.0f);
    path.lineTo(size*0.5f, size*1.0f);
    path.lineTo(size*1.0f, 0);
    setPathIcon(size, path);
  }
  
  /**
   * Traces the 12 corners of a plus sign. Each arm is 0.2 of `size` wide, centred between 0.4 and
   * 0.6.
   */
  public synchronized void setPlusIcon(int size) {
    Path path = new Path();
    
    path.moveTo(size*0.4f, size*0.0f);
    path.lineTo(size*0.6f, size*0.0f);
    path.lineTo(size*0.6f, size*0.4f);
    path.lineTo(size*1.0f, size*0.4f);
    path.lineTo(size*1.0f, size*0.6f);
    path.lineTo(size*0.6f, size*0.6f);
    path.lineTo(size*0.6f, size*1.0f);
    path.lineTo(size*0.4f, size*1.0f);
    path.lineTo(size*0.4f, size*0.6f);
    path.lineTo(size*0.0f, size*0.6f);
    path.lineTo(size*0.0f, size*0.4f);
    path.lineTo(size*0.4f, size*0.4f);

    setPathIcon(size, path);
  }
  
  public synchronized void setFromPathIcon(int size, float[][] points) {
    requestRedraw();
    // The points are fractions of `size` with y pointing up. The flip is written back into the
    // caller's arrays, so the same arrays passed twice come back unflipped.
    for (float[] point : points) // flip y axis
      point[1] = 1.0f - point[1];
    Path path = new Path();
    
    // An empty array gives an empty path, which draws nothing.
    if (points.length != 0) {
      path.moveTo(points[0][0] * size, points[0][1] * size);
      for (int i = 1; i < points.length; i++)
        path.lineTo(points[i][0] * size, points[i][1] * size);
    }

    ShapeDrawable markerShape = new ShapeDrawable(new PathShape(path, size, size));
    markerShape.setIntrinsicHeight(size);
    markerShape.setIntrinsicWidth(size);
    setIcon(markerShape);
    requestRedraw();
  }
  
  @Override
  public Drawable getIcon() {
    return mIcon;
  }
  
  @Override
  public boolean isDefaultIcon() {
    return mIcon == mDefaultIcon;
  }

  @Override
  public void persistStyling() {
    // A snapshot is taken before styling is persisted, so the marker is flagged as edited only
    // when persisting actually changed the stored data.
    HashMap<?, ?> oldExtendedData = new HashMap<>(placemark.getExtendedData());

    super.persistStyling();
    // The hotspot is stored only for custom icons. The default icon uses the anchor defaults.
    if (!isDefaultIcon()) {
      putExtendedData("_hotspot_x", "" + mAnchorU);
      putExtendedData("_hotspot_y", "" + mAnchorV);
    }
    
    if (!oldExtendedData.equals(placemark.getExtendedData()))
      setIsEdited(true);
  }

  /**
  * The point, given in latitude/longitude
  */
  public synchronized KmlGeoPoint getPosition() {
    return mPositionGeo;
  }

  @Override
  public synchronized ArrayList<KmlGeoPoint> getPoints() {
    ArrayList<KmlGeoPoint> points = new ArrayList<KmlGeoPoint>();
    points.add(mPositionGeo);
    return points;
  }
  
  @Override
  protected ArrayList<PointL> getPointsProjected() {
    ArrayList<PointL> points = new ArrayList<PointL>();
    points.add(mPosition);
    return points;
  }

  public synchronized void setPosition(final KmlGeoPoint pPosition) {
    requestRedraw();
    // Stores a clone so that later changes to the caller's point do not move the marker.
    mPositionGeo = pPosition.clone();
    mPosition = toProjected(pPosition, mPosition);
    requestRedraw();
  }
  
  public synchronized void setPosition(final PointL pPosition) {
    requestRedraw();
    mPosition.x = pPosition.x;
    mPosition.y = pPosition.y;
    mPositionGeo = fromProjectedPixels(mPosition, mPositionGeo);
    requestRedraw();
  }
  
  @Override
  public void setPoints(List<KmlGeoPoint> points) {
    // A point has one position, so only the first entry is used. An empty list leaves the marker
    // where it is.
    if (points.size() > 0)
      setPosition(points.get(0));
  }

  @Override
  public synchronized void setAnchor(final float pAnchorU, final float pAnchorV) {
    mAnchorU = pAnchorU;
    mAnchorV = pAnchorV;
  }

  public synchronized void setAlpha(float pAlpha) {
    mAlpha = pAlpha;
  }

  @Override
  public synchronized void setColor(int color){
    mColor = color;
  }
  
  public synchronized float getAlpha() {
    return mAlpha;
  }

  public synchronized void remove(final MapView pMapView) {
    pMapView.getOverlays().remove(this);
  }

  /**
   * Computes the on-screen size in three steps: an optional base width, then the scale unit, then
   * a zoom factor. It then sets bounds relative to the anchor and returns `mIcon` or the highlight
   * override. Returns null only when there is no icon.
   */
  private Drawable prepareIcon(Projection projection) {
    if (mIcon == null)
      return null;

    int height = mIcon.getIntrinsicHeight();
    int width = mIcon.getIntrinsicWidth();
    
    if (mBaseWidthPixels > 0) {
      // For example, a base width of 64 and an intrinsic width of 32 give a factor of 2, so 32×48
      // becomes 64×96. The integer compound assignment truncates the result.
      float factor = mBaseWidthPixels / (float)width;
      width *= factor;
      height *= factor;
    }
    // The default icon and PIXEL units skip unit conversion and are only multiplied by `mScale`.
    if (mIcon != mDefaultIcon && mScaleUnit != ScaleUnit.PIXEL) {
      if (mScaleUnit == ScaleUnit.DIP) {
        width = ScreenDpi.dpToPixel((int)(mScale * width));
        height = ScreenDpi.dpToPixel((int)(mScale * height));
      }
      else if (mScaleUnit == ScaleUnit.METER) {
        // In METER mode the scaled pixel size is read as metres, so the icon keeps its ground size
        // and grows as you zoom in.
        width = (int)projection.metersToPixels(mScale * width);
        height = (int)projection.metersToPixels(mScale * height);
      }
    }
    else {
      width = (int)(mScale * width);
      height = (int)(mScale * height);
    }
    
    double zoom = projection.getZoomLevel();
    // The factor grows from 1 toward 2 within each zoom level. At zoom 12.5 the factor is 1.5, so
    // a 32-pixel width becomes 48.
    double factor = zoom - (int)zoom + 1;
    int factoredWidth = (int)(width * factor);
    int factoredHeight = (int)(height * factor);
    Rect bounds = new Rect(0, 0, factoredWidth, factoredHeight);
    // With anchor 0.5, 1.0 and a 48×72 icon, the bounds become (-24, -72, 24, 0), so the bottom
    // centre lands on the drawing origin.
    bounds.offset(-(int) (mAnchorU * factoredWidth), (int) (-mAnchorV * factoredHeight));
    mIcon.setBounds(bounds);
    mIcon.setAlpha((int) (mAlpha * 255));


    Drawable icon = mIcon;
    if (mIconOverride != null) {
      // The override grows by the difference in intrinsic size, half on each side, so it stays
      // centred on the normal icon.
      int diffHeight = mIconOverride.getIntrinsicHeight() - mIcon.getIntrinsicHeight();
      int diffWidth = mIconOverride.getIntrinsicWidth() - mIcon.getIntrinsicWidth();
      Rect newBounds = mIcon.getBounds();
      newBounds.left -= diffWidth / 2;
      newBounds.right += diffWidth / 2;
      newBounds.top -= diffHeight / 2;
      newBounds.bottom += diffHeight / 2;
      icon = mIconOverride;
      icon.setBounds(newBounds);
    }
    
    return icon;
  }
  
  @Override
  public synchronized void drawOffscreen(Canvas pCanvas, Projection pProjection) {
    // A removed marker is neither drawn, hit nor touched, but it stays in the overlay list.
    if (mRemoved)
      return;
    
    // The screen position is refreshed first, because `drawAt` places the anchor-relative bounds
    // at this point.
    mPositionScreen = toScreenPixelsFromProjected(pProjection, mPosition, mPositionScreen);

    if (mIcon != null) {
      Drawable icon = prepareIcon(pProjection);
      
      icon.setColorFilter(getColorFilter());
      
      drawAt(pCanvas, icon, (int) mPositionScreen.x, (int) mPositionScreen.y, false, 0);
    }

    // The drag handle is drawn over the icon and before the base class drawing.
    if (dragHandle != null) {
      dragHandle.drawOffscreen(pCanvas, pProjection);
    }
      
    super.drawOffscreen(pCanvas, pProjection);
  }

  @Override
  public synchronized void onDetach(MapView pMapView) {
    // The shared icon is kept, since other overlays may still use it as their default.
    super.onDetach(pMapView);
  }


  @Override
  public synchronized StylableAbstractGeometry hitTest(double longitude, double latitude, Projection projection) {
    KmlGeoPoint point = new KmlGeoPoint(latitude, longitude);
    // Converts the tapped geographic point to screen pixels so it can be tested against the same
    // bounds used for touch events.
    PointL pixel = toScreenPixels(projection, point, null);

    return hitTest(pixel.x, pixel.y, projection) ? this : null;
  }
 
  private synchronized boolean hitTest(long x, long y, Projection projection) {
    RectL bounds = getRelativeDrawingBounds(projection);
    return bounds != null && bounds.contains(x, y);
  }

  @Override
  public synchronized StylableAbstractGeometry hitTest(MotionEvent event, Projection projection) {
    if (mRemoved)
      return null;
    // The drag handle is tested first, so a touch on the handle counts as a hit even outside the
    // icon bounds.
    if (dragHandle != null) {
      if (dragHandle.hitTest(event, projection))
        return this;
    }
    if (hitTest((int)event.getX(), (int)event.getY(), projection))
      return this;
    return null;
  }

  @Override
  public synchronized boolean onTouchEvent(MotionEvent event, MapView mapView) {
    // Touch events reach the drag handle only while the marker is editable and not removed.
    if (!mRemoved && dragHandle != null)
      return dragHandle.onTouchEvent(event, mapView);

    return false;
  }

  @Override
  public void setFillColor(int color) {
    mColor = color;
    // Unlike `setColor`, this also repaints the current shape icon right away.
    if (mIcon instanceof ShapeDrawable)
      ((ShapeDrawable)mIcon).getPaint().setColor(color);
  }
  
  @Override
  public void setFillColor(String color) {
    setFillColor(Color.parseColor(color));
  }

  /**
   * A point has no line to draw, so a line width does not apply.
   */
  @Override
  public void setLineWidth(float width) {
    // no-op
  }

  @Override
  public synchronized void setIcon(Bitmap bitmap) {
    // A null bitmap leaves the current icon unchanged.
    if (bitmap == null)
      return;
    requestRedraw();

    Drawable icon = new BitmapDrawable(context.getResources(), bitmap);
    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    setIcon(icon);
    // The label offset is reset because the label is positioned relative to the new icon.
    setLabelOffset(-0.5f, 0);

    requestRedraw();
  }

  @Override
  public synchronized void setIconScale(float scale) {
    requestRedraw();
    mScale = scale;
    requestRedraw();
  }

  public synchronized void setScaleUnit(ScaleUnit scaleUnit) {
    requestRedraw();
    mScaleUnit = scaleUnit;
    requestRedraw();
  }
  
  public synchronized void setBaseWidthPixels(int baseWidthPixels) {
    requestRedraw();
    mBaseWidthPixels = baseWidthPixels;
    requestRedraw();
  }

  @Override
  public synchronized float getIconScale() {
    return mScale;
  }

  @Override
  public synchronized void setIsEditable(boolean isEditable) {
    if (isEditable) {

      // The handle starts at the projected position. Its callbacks move this marker while it is
      // dragged.
      dragHandle = new EditorPoint(context, mPosition, 0, true, new EditorPoint.PointDragListener() {

        @Override
        public void updateLocation(MapView mapView, EditorPoint draggedPoint, MotionEvent event, boolean isIntermediate) {
          // The callbacks lock the marker, because the drag handle calls them outside this class's
          // synchronized methods.
          synchronized(FennetroPointOverlay.this) {
            PointL intermediatePosition = draggedPoint.getPixelPoint();

            mIsEdited = true;
            // The position is updated before the listener runs, so the listener sees the new
            // position. `changeCoordinates` fires on every step. `changeCoordinatesFinished` fires
            // only on the final, non-intermediate step.
            setPosition(intermediatePosition);
            if (onDragListener != null)
              onDragListener.onDrag(FennetroPointOverlay.this, isIntermediate);
            onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinates);

            if (!isIntermediate) {
              onEdited(I_EditableVectorOverlayListener.EditAction.changeCoordinatesFinished);
            }
          }
        }

        @Override
        public boolean canSnapTo(StylableAbstractGeometry geometry) {
          Object allowAsSnappingTargetObj = geometry.getExtendedData("_allowAsSnappingTarget");

          // A missing `_allowAsSnappingTarget` value counts as allowed. The marker also never
          // snaps to itself.
          if (!FennetroConstants.toBooleanRelaxed(java.util.Objects.toString(allowAsSnappingTargetObj, null), true))
            return false;

          if (geometry == FennetroPointOverlay.this)
            return false;

          return true;
        }

        @Override
        public void intermediateToReal(MapView mapView,
            EditorPoint editorPoint) {
        }

        @Override
        public void longPressPoint(MapView mapView, EditorPoint editorPoint, MotionEvent event) {
          synchronized(FennetroPointOverlay.this) {
          // A long press on the handle is passed to the map's overlay manager.
          mapView.getOverlayManager().onLongPress(event, mapView);
          }
        }
      });
    } else {
      dragHandle = null;
    }
    requestRedraw();
  }
  
  public synchronized void highlight(final long duration) {
    // Only bitmap icons can glow. Any other icon type leaves the call without effect.
    if (!(mIcon instanceof BitmapDrawable))
      return;
    
    final Bitmap highlightedBitmap = GeometryUtil.createGlowingBitmap(((BitmapDrawable)mIcon).getBitmap(), 0xffff0000, 30);
    final BitmapDrawable glowDrawable = new BitmapDrawable(context.getResources(), highlightedBitmap);
    final long endTimeMillis = System.currentTimeMillis() + duration;
    (new Thread() {
      public void run() {
        try {
        while (true) {
          synchronized(FennetroPointOverlay.this) {
            if (System.currentTimeMillis() >= endTimeMillis) {
              mIconOverride = null;
              break;
            } else
              mIconOverride = glowDrawable;
            requestRedraw();
          }
          Thread.sleep(500);
          synchronized(FennetroPointOverlay.this) {
            mIconOverride = null;
            requestRedraw();
          }
          Thread.sleep(500);
        }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }).start();
  }
  
  @Override
  public synchronized boolean getIsEditable() {
    // The marker counts as editable exactly while a drag handle exists.
    return dragHandle != null;
  }
  
  @Override
  public synchronized boolean getIsEdited() {
    return mIsEdited;
  }
  
  @Override
  public synchronized void setIsEdited(boolean isEdited) {
    mIsEdited = isEdited;
  }
  
  @Override
  public synchronized boolean getIsRemoved() {
    return mRemoved;
  }
  
  @Override
  public synchronized void removeGeometry() {
    requestRedraw();

    // Removal is only a flag, and it also marks the marker as edited.
    mRemoved = true;
    setIsEdited(true);

    requestRedraw();
  }
  
  public synchronized boolean getIsHighlighted() {
    return mIconOverride != null;
  }
  
  @Override
  public synchronized void setIsHighlighted(boolean highlighted, int color) {
    // Returns early when neither the highlight state nor the colour changed. The state is read
    // from the override, so a blink in progress affects this check.
    if (getIsHighlighted() == highlighted && color == mCurrentHighlightColor)
      return;
    
    if (highlighted) {
      // Non-bitmap icons cannot glow, so the request is ignored. This glow uses a radius of 10,
      // compared with 30 in `highlight`.
      if (!(mIcon instanceof BitmapDrawable))
        return;
      final Bitmap highlightedBitmap = GeometryUtil.createGlowingBitmap(((BitmapDrawable)mIcon).getBitmap(), color, 10);
      mIconOverride = new BitmapDrawable(context.getResources(), highlightedBitmap);
    } else
      mIconOverride = null;
    
    requestRedraw();
  }
  
  @Override
  public synchronized RectL getRelativeDrawingBounds(Projection projection) {
    Drawable icon = prepareIcon(projection);
    RectL bounds = null;
    if (icon != null) {
      Rect rect = icon.getBounds();
      bounds = new RectL(rect.left, rect.top, rect.right, rect.bottom);
      // Refreshes the cached screen position, because this method is also called outside drawing,
      // for example by hit tests.
      toScreenPixelsFromProjected(projection, mPosition, mPositionScreen);
      bounds.offset(mPositionScreen.x, mPositionScreen.y);
    }
      

    // A negative inset grows the rectangle, so a point size of 20 adds 20 pixels on each side.
    long inset = -EditorPoint.getPointSize();
    if (bounds != null)
      bounds.inset(inset, inset);
      
    LabelTextOverlay label = getTextOverlay();
    if (label != null) {
      RectL labelBounds = label.getRelativeDrawingBounds(projection);
      if (labelBounds != null) {
        if (bounds == null)
          bounds = labelBounds;
        else
          bounds.union(label.getRelativeDrawingBounds(projection));
      }
    }
    return bounds;
  }
}
