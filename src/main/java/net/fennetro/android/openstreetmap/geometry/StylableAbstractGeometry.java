/*
 * Base for map geometries shown over an osmdroid map, each backed by a KML placemark whose
 * extended-data map stores both plain attributes and underscore-prefixed style keys.
 * setStyleFromKml reads those keys and applies them through style setters that do nothing here
 * unless a subclass overrides them, and persistStyling writes the current style back under the
 * same keys, marking the geometry edited when the map changed. The label overlay is drawn from
 * drawOffscreen only when a label was set and the zoom lies in range. Coordinate helpers convert
 * between geographic points, projected pixels of the base projection and screen pixels, sharing
 * one scratch GeoPoint under synchronization.
 */
package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fennetro.android.googleoverlays.LabelTextOverlay;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.ColorStyle;
import net.fennetro.gis.kml.IconStyle;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.Base64;
import net.fennetro.util.FennetroConstants;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the points, projected points, highlighting and hit testing, while every can...
 * query here returns false and the numeric, bitmap and anchor style setters are empty.
 */
public abstract class StylableAbstractGeometry extends OffscreenRenderableOverlay implements I_EditableOverlay {

	private final static Logger log = LoggerFactory.getLogger(StylableAbstractGeometry.class.getSimpleName());

	/**
	 * Fractions used as anchor fallbacks in setStyleFromKml, where a missing x becomes
	 * ANCHOR_CENTER and a missing y becomes ANCHOR_BOTTOM.
	 */
	public static final float ANCHOR_LEFT = 0f;
	public static final float ANCHOR_RIGHT = 1f;
	public static final float ANCHOR_TOP = 0f;
	public static final float ANCHOR_BOTTOM = 1f;
	public static final float ANCHOR_CENTER = 0.5f;

	protected Context context;
	protected Projection baseProjection;
	/**
	 * Inclusive zoom range checked by isCurrentlyVisible; the constructor starts it at 0 to 30.
	 */
	protected int minZoomLevel;
	protected int maxZoomLevel;

	/**
	 * Set by both setLabelText overloads and cleared by removeLabelText, which keeps the text, so
	 * a later setLabelText(text) shows the label again.
	 */
	protected boolean drawLabel = false;
	protected boolean hidden = false;
	protected LabelTextOverlay textOverlay;
	protected I_EditableVectorOverlayListener editedListener;
	private PointL reusePointL;
	/**
	 * Scratch point overwritten by fromProjectedPixels and fromScreenPixels; both are synchronized
	 * so their writes to it do not interleave.
	 */
	private GeoPoint reuseGeoPoint;
	protected KmlPlacemark placemark;
	protected ColorFilter colorFilter;

	public StylableAbstractGeometry(Context context, Projection baseProjection,
			KmlPlacemark placemark) {
		super(context);
		this.context = context;
		this.baseProjection = baseProjection;
		this.minZoomLevel = 0;
		this.maxZoomLevel = 30;
		this.placemark = placemark;
		// The label overlay gets this geometry as owner, and setColorFilter forwards its filter to
		// it.
		this.textOverlay = new LabelTextOverlay(this.context, this);
	}

	@Override
	public void setOnGeometryEditedListener(I_EditableVectorOverlayListener listener) {
		this.editedListener = listener;
	}
	
	/**
	 * Without a registered listener the edit action is dropped.
	 */
	protected void onEdited(I_EditableVectorOverlayListener.EditAction editAction) {
		if(editedListener != null) {
			editedListener.onGeometryEdited(this, editAction);
		}
	}
	
	public KmlPlacemark getKmlPlacemark() {
		return placemark;
	}

	public void setLabelText(String text, int size, int backgroundColor, int textColor) {
		this.textOverlay.setText(text, size, backgroundColor, textColor);
		this.drawLabel = true;
	}

	public void setLabelText(String text) {
		this.textOverlay.setText(text);
		this.drawLabel = true;
	}

	public LabelTextOverlay getTextOverlay() {
		return textOverlay;
	}

	public void removeLabelText() {
		this.drawLabel = false;
	}

	public void createDefaultLabel() {
		// A missing name leaves the label and its zoom level untouched.
		String label = getExtendedData("name");
		if (label == null) {
			return; //say no to empty labels
		}

		String labelColorExtended = getExtendedData("_labelcolor"); // default: black
		String labelBgColorExtended = getExtendedData("_labelbgcolor"); // default: white
		String labelScaleExtended = getExtendedData("_labelscale"); //default: 14
		// A label colour of "0" or "00000000" with no background key becomes "000000" before
		// parsing.
		if (labelColorExtended != null && labelBgColorExtended == null) { // a label color of 0 without background color is taken as black
			if (labelColorExtended.equals("0") || labelColorExtended.equals("00000000")) {
				labelColorExtended = "000000";
			}
		}

		int labelColor = Color.BLACK;
		int labelBgColor = Color.WHITE;
		int labelScale = 14;
		// One try covers all three parses, so a failure keeps the values parsed before it and the
		// defaults for the rest. If toFloat yields 1.5 for the scale, the size becomes (int)(14 *
		// 1.5) = 21.
		try {
			if (labelColorExtended != null) {
				labelColor = ColorStyle.parseKMLColor(labelColorExtended);
			}
			if (labelBgColorExtended != null) {
				labelBgColor = ColorStyle.parseKMLColor(labelBgColorExtended);
			}
			if (labelScaleExtended != null) {
				labelScale = (int) (labelScale * FennetroConstants.toFloat(labelScaleExtended, 1f, 2));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		setLabelText(label, labelScale, labelBgColor, labelColor);

		String minLabelZoomLevelExtended = getExtendedData("minLabelZoomLevel");
		int minLabelZoomLevel = 15;
		// An empty string keeps the default of 15, but a non-numeric value throws
		// NumberFormatException out of this method.
		if (minLabelZoomLevelExtended != null && !minLabelZoomLevelExtended.equals("")) {
			minLabelZoomLevel = Integer.parseInt(minLabelZoomLevelExtended);
		}

		setLabelMinZoomLevel(minLabelZoomLevel);
	}

	/**
	 * Sets the minimum zoom level at which the label is visible.
	 *
	 * @param minZoomLevel
	 */
	public void setLabelMinZoomLevel(int minZoomLevel) {
		this.textOverlay.setMinZoomLevel(minZoomLevel);
	}

	public void setLabelOffset(float labelOffsetY, float deltaX) {
		this.textOverlay.setOffset(labelOffsetY, deltaX);
	}

	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoomLevel = minZoomLevel;
	}

	public void setMaxZoomLevel(int maxZoomLevel) {
		this.maxZoomLevel = maxZoomLevel;
	}

	/**
	 * Checks if the geometry contains the specified ExtendedData.
	 *
	 * @param key the name of the ExtendedData to check
	 * @return true if and only if the data exists.
	 */
	public boolean hasExtendedData(String key) {
		return placemark.getExtendedData(key) != null;
	}
	
	/**
	 * Returns the ExtendedData associated with the specified key as a String.<br>
	 *
	 * @param key The key of the ExtendedData
	 * @return The String representation of the ExtendedData, or null, if there is no ExtendedData associated with the key
	 */
	public String getExtendedData(String key) {
		return this.placemark.getExtendedDataStr(key);
	}
	
	/**
	 * Sets the ExtendedData associated with the specified key. A null value removes the ExtendedData.
	 *
	 * @param key The key of the ExtendedData to be set.
	 * @param data The data
	 */
	public void putExtendedData(String key, String data) {
		if(data == null) {
			removeExtendedData(key);
		} else {
			this.placemark.setExtendedData(key, data);
		}
	}

	/**
	 * Removes the ExtendedData associated with the specified key.
	 *
	 * @param key The key of the ExtendedData to be removed.
	 * @return the removed data as String, or null if there was none
	 */
	public String removeExtendedData(String key) {
		// Returns the removed value's toString, so a non-string value comes back in its string
		// form.
		Object oldData = this.placemark.getExtendedData().remove(key);
		if(oldData != null) {
			return oldData.toString();
		}
		return null;
	}
	
	/**
	 * Returns a String[] containing the names of the ExtendedData
	 *
	 * @return array with all names
	 */
	public String[] getExtendedDataNames() {
		// Names come in the map's key iteration order.
		return this.placemark.getExtendedData().keySet().toArray(new String[0]);
	}
		
	protected boolean isCurrentlyVisible(Projection projection){
		// Both bounds are inclusive: with the defaults 0 and 30, zoom 30 is visible and a disabled
		// overlay never is.
		return isEnabled() && (projection.getZoomLevel() >= minZoomLevel)
				&& (projection.getZoomLevel() <= maxZoomLevel);
	}

	public void setStyleFromKml() {
		// Every failure in this block is swallowed, so, for example, a non-numeric _color stops
		// the icon, width, fill, anchor and label steps that follow it.
		try {
			String color = getExtendedData("_color");
			String iconHrefBase64 = getExtendedData("_iconHref");
			String iconBase64 = getExtendedData("_icon");
			String lineWidth = getExtendedData("_lineWidth");
			String fillColor = getExtendedData("_fillColor");
			String anchorX = getExtendedData("_hotspot_x");
			String anchorY = getExtendedData("_hotspot_y");
			String iconScale = getExtendedData("_scale");

			if (color != null) {
				// Colours are parsed as decimal ints, the form persistStyling writes with
				// getColor() + "".
				setColor(Integer.parseInt(color));
			}

			if (iconScale != null) {
				setIconScale(FennetroConstants.toFloat(iconScale, 1f, 5));
			}

			Bitmap bitmap = null;
			// A "data:" href is looked up in the shared IconStyle byte cache rather than decoded
			// here.
			if (iconHrefBase64 != null && iconHrefBase64.startsWith("data:")) {
				byte[] iconBytes = IconStyle.mIconCache.get(iconHrefBase64);
				if (iconBytes != null) {
					bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
				}
			}

			// The base64 _icon key is the fallback when the href gave no bitmap.
			if (bitmap == null && iconBase64 != null) {
				byte[] iconData = Base64.decode(iconBase64);
				bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
			}

			if (bitmap != null) {
				setIcon(bitmap);
			} else if (iconHrefBase64 != null && !iconHrefBase64.startsWith("data:")) { //and NOT set the default icon!
				setIconFromUrl(iconHrefBase64);
			}

	        // default Anchor is 0.5f, 1f
			if (lineWidth != null) {
				// The stored width is in dp and is cut to an int before conversion, so "2.7"
				// becomes 2 dp.
				setLineWidth(ScreenDpi.dpToPixel((int) Float.parseFloat(lineWidth)));
			}

			if (fillColor != null) {
				setFillColor(Integer.parseInt(fillColor));
			}

			// The anchor is applied only when both hotspot keys are present.
			if (anchorX != null && anchorY != null) {
				setAnchor(FennetroConstants.toFloat(anchorX, ANCHOR_CENTER, 5), FennetroConstants.toFloat(anchorY, ANCHOR_BOTTOM, 5));
			}

			// Runs last, so the label reflects the name and label keys after styling.
			createDefaultLabel();
		} catch (Throwable t) {}
	}

	public void persistStyling() {
		// Copy taken before writing so the later equals check can tell whether any value changed.
		HashMap previous = new HashMap<>(placemark.getExtendedData());
		//persist colors, line width and base64 icon
		putExtendedData("_color", getColor() + "");
		// Converts the pixel width back to dp as an int, then writes it as a float string, so
		// setStyleFromKml reads the same dp value back.
		putExtendedData("_lineWidth", (float) ScreenDpi.pixelToDp((int) getLineWidth()) + "");
		putExtendedData("_fillColor", getFillColor() + "");
		putExtendedData("_scale", getIconScale() + "");
		// The icon is stored as a PNG data URL under _iconHref, the key setStyleFromKml looks up
		// in the icon cache.
		if (!isDefaultIcon()) {
			putExtendedData("_iconHref", "data:image/png;base64," + getIconBase64());
		}
		// Writing identical strings leaves the edited flag unchanged.
		if (!previous.equals(placemark.getExtendedData())) {
			this.setIsEdited(true);
		}
	}

	public void setColor(String colorStr) {
		setColor(Color.parseColor(colorStr));
	}

	public boolean canSetColor() {
		return false; // default
	}

	public void setColor(int color) {
	}

	public void setColorFilter(ColorFilter colorFilter) {
		this.colorFilter = colorFilter;
		// change filter to the label as well
		if (this.textOverlay != null) {
			this.textOverlay.setColorFilter(colorFilter);
		}
	}

	public ColorFilter getColorFilter() {
		return colorFilter;
	}
	
	public int getColor() {
		return 0;
	}

	public float getLineWidth() {
		return 1;
	}

	public void setLineWidth(float lineWidth) {

	}

	public boolean canSetLineWidth() {
		return false; // default
	}

	public String getIconBase64() {
		Drawable drawable = getIcon();
		// Only bitmap drawables can be encoded; since getIcon here returns null, this returns null
		// unless a subclass supplies an icon.
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

			ByteArrayOutputStream imageOutStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutStream);

			byte[] imageData = imageOutStream.toByteArray();
			return Base64.encodeBytes(imageData);
		}

		return null;
	}

	public Drawable getIcon() {
		return null;
	}

	public synchronized void setIconFromUrl(String iconUri) {
		FileUtils.lookupIcon(iconUri, this::setIcon);
	}

	public boolean canSetIcon() {
		return false;
	}

	public void setIconScale(float scale) {

	}

	public float getIconScale() {
		return 1;
	}

	public void setIcon(Bitmap bitmap) {
	}

	public void setAnchor(float x, float y) {
	}

	public boolean isDefaultIcon() {
		return true;
	}

	public void setFillColor(String colorStr) {
		setFillColor(Color.parseColor(colorStr));
	}

	public boolean canSetFillColor() {
		return false; // default
	}

	public void setFillColor(int color) {
	}

	public int getFillColor() {
		return 0;
	}

	public boolean canComputeAreaQM() {
		return false;
	}

	// Override me!
	public double computeAreaQM() {
		return 0;
	}

	public boolean canComputeLengthM() {
		return false;
	}

	// Override me!
	public double computeLengthM() {
		// Sums the distances between consecutive points without closing the ring: points A, B, C
		// give d(A,B) + d(B,C), and zero or one point gives 0.
		double totalDistanceM = 0;
		ArrayList<KmlGeoPoint> points = getPoints();
		final int length = points.size();
		for(int i=1; i < length; i++) {
			totalDistanceM += points.get(i-1).distanceToAsDouble(points.get(i));
		}
		return totalDistanceM;
	}

	public abstract ArrayList<KmlGeoPoint> getPoints();

	protected abstract ArrayList<PointL> getPointsProjected();

	public ArrayList<ArrayList<KmlGeoPoint>> getHoles() {
		return null;
	}
	
	protected ArrayList<ArrayList<PointL>> getHolesProjected() {
		return null;
	}

	public PointL findNearestPoint(PointL point) {
		double nearestDiff = Double.MAX_VALUE;
		PointL nearestPoint = null;

		// Hole vertices are appended to the list returned by getPointsProjected, so the search
		// covers outer ring and holes alike.
		ArrayList<PointL> points = getPointsProjected();
		if (this.getHolesProjected() != null) {
			for (ArrayList<PointL> hole : this.getHolesProjected()) {
				points.addAll(hole);
			}
		}

		//Find the nearest point to the selected point
		for (PointL routePoint : points) {
			double diff = GeometryUtil.geometricDistance(routePoint, point);
			if (diff < nearestDiff) {
				nearestDiff = diff;
				nearestPoint = routePoint;
			}
		}
		return nearestPoint;
	}

	public abstract void setIsHighlighted(boolean highlighted, int iHighlightedPoint);
	public abstract void setPoints(List<KmlGeoPoint> points);

	public abstract StylableAbstractGeometry hitTest(MotionEvent event, Projection projection);
	public abstract StylableAbstractGeometry hitTest(double latitude, double longitude, Projection projection);

	@Override
	public void drawOffscreen(Canvas canvas, Projection projection) {
		// Only the label is drawn here; a removed geometry draws nothing.
		if (getIsRemoved()) {
			return;
		}

		if (drawLabel && isCurrentlyVisible(projection)) {
			// An edited geometry invalidates its label first so it is rendered again with current
			// data.
			if (getIsEdited()) {
				this.textOverlay.invalidate();
			}
			this.textOverlay.drawOffscreen(canvas, projection);
		}
	}

	public boolean canAddHole() {
		return false;
	}

	public void addHole(MotionEvent event, MapView map) {
	}

	public KmlBoundingBox getKmlBoundingBox() {
		ArrayList<KmlGeoPoint> points = getPoints();
		return KmlBoundingBox.fromPoints(points);
	}

	/**
	 * returns a BoundingBox for osmdroid
	 */
	@Override
	public BoundingBox getBounds() {
		KmlBoundingBox kmlBb = getKmlBoundingBox();
		// osmdroid's constructor takes north, east, south, west in that order.
		return new BoundingBox(kmlBb.getLatNorth(), kmlBb.getLonEast(), kmlBb.getLatSouth(), kmlBb.getLonWest());
	}

	/**
	 * Projects the coordinates to projected pixels of the base projection.
	 */
	protected PointL toProjected(double lat, double lng, PointL inPixels) {
		return baseProjection.toProjectedPixels(lat, lng, inPixels);
	}

	/**
	 * Projects the point to projected pixels of the base projection.
	 */
	protected PointL toProjected(KmlGeoPoint geoPoint, PointL inPixels) {
		return baseProjection.toProjectedPixels(geoPoint.getLatitude(), geoPoint.getLongitude(), inPixels);
	}

	protected PointL toScreenPixels(Projection projection, KmlGeoPoint geoPoint, PointL inPixels) {
		// Allocates a point when none is passed in; otherwise the given point is filled and
		// returned.
		if (inPixels == null) {
			inPixels = new PointL();
		}
		inPixels.x = projection.getLongPixelXFromLongitude(geoPoint.getLongitude(), false);
		inPixels.y = projection.getLongPixelYFromLatitude(geoPoint.getLatitude(), false);
		return inPixels;
	}

	protected PointL toScreenPixelsFromProjected(Projection projection, PointL geoPoint, PointL inPixels) {
		inPixels = projection.getLongPixelsFromProjected(geoPoint, projection.getProjectedPowerDifference(), true, inPixels);
		return inPixels;
	}

	protected PointL toProjectedPixelsFromScreen(Projection projection, PointL screenPixels, PointL inPixels) {
		if (inPixels == null) {
			inPixels = new PointL();
		}
		// Screen coordinates are truncated to ints, then turned into a geographic point and
		// re-projected into inPixels.
		projection.toProjectedPixels((GeoPoint) projection.fromPixels((int) screenPixels.x, (int) screenPixels.y), inPixels);
		return inPixels;
	}

	protected synchronized KmlGeoPoint fromProjectedPixels(PointL pointL, KmlGeoPoint inKmlPoint) {
		// Unprojects into the shared scratch point, then copies it into the given point or a new
		// KmlGeoPoint so callers never hold the scratch object.
		reuseGeoPoint = GeometryUtil.unproject(pointL, reuseGeoPoint);
		if (inKmlPoint != null) {
			inKmlPoint.setLongitude(reuseGeoPoint.getLongitude());
			inKmlPoint.setLatitude(reuseGeoPoint.getLatitude());
			return inKmlPoint;
		} else {
			return new KmlGeoPoint(reuseGeoPoint.getLatitude(), reuseGeoPoint.getLongitude());
		}
	}

	protected synchronized KmlGeoPoint fromScreenPixels(Projection projection, PointL pointL, KmlGeoPoint inKmlPoint) {
		if (inKmlPoint == null) {
			// A null target gets a fresh point at 0, 0 that is overwritten below.
			inKmlPoint = new KmlGeoPoint(0d, 0d);
		}
		// Screen coordinates are truncated to ints before fromPixels reuses the scratch point.
		reuseGeoPoint = (GeoPoint) projection.fromPixels((int) pointL.x, (int) pointL.y, reuseGeoPoint);
		inKmlPoint.setLatitude(reuseGeoPoint.getLatitude());
		inKmlPoint.setLongitude(reuseGeoPoint.getLongitude());
		return inKmlPoint;
	}

}
