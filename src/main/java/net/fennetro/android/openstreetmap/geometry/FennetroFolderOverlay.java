/*
 * Treats a KML folder as one stylable, editable geometry whose children are overlays held in its
 * own overlay manager. Drawing, touch gestures and hit tests are passed to that manager or to its
 * enabled children. Style setters, edit flags and removal go to every StylableAbstractGeometry
 * child. Style getters read one child that supports the property, while bounds, points, area and
 * length are combined across children. Almost every method is synchronized on the folder, and an
 * offscreen manager given to the folder is passed on to children, both those already present and
 * those added later.
 */
package net.fennetro.android.openstreetmap.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fennetro.android.openstreetmap.I_MapContextMenu;
import net.fennetro.android.openstreetmap.FennetroOverlayManager;
import net.fennetro.android.openstreetmap.maptools.MenuEntry;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;

import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/** 
 * Wrapper around an {@link FennetroOverlayManager} to retrieve properties from a set of {@link StylableAbstractGeometry} which
 * belongs to a KMLFolder geometry.
 */
public class FennetroFolderOverlay extends StylableAbstractGeometry implements
		I_EditableOverlay, I_MapContextMenu {

	/**
	 * Holds the last value given to setIsEditable. It is not derived from the children.
	 */
	boolean isEditable = false;
	/**
	 * The folder's own edit flag, which getIsEdited combines with the children's flags.
	 */
	boolean isEdited = false;

	/**
	 * Holds the child overlays. getItems returns this manager itself rather than a copy, so
	 * changes made through that list change the folder.
	 */
	protected FennetroOverlayManager mOverlayManager = new FennetroOverlayManager(null);

	protected String mName = "";
	protected String mDescription = "";
	
	public FennetroFolderOverlay(final Context context, final KmlPlacemark myKmlPol) {

		super(context, null, myKmlPol);

	}
	public synchronized void setName(String name) {
		mName = name;
	}

	public synchronized String getName() {
		return mName;
	}

	public synchronized void setDescription(String desc) {
		mDescription = desc;
	}

	public synchronized String getDescription() {
		return mDescription;
	}

	public synchronized List<Overlay> getItems() {
		return mOverlayManager;
	}
	
	/**
	 * Drops children that are not StylableAbstractGeometry, so every method that forwards to
	 * children through this stream skips plain overlays.
	 */
	public synchronized Stream<StylableAbstractGeometry> getItemsStream() {
		return getItems().stream()
				.filter(geometry -> geometry instanceof StylableAbstractGeometry)
				.map(geometry -> (StylableAbstractGeometry) geometry);
	}
	
	/**
	 * A renderable child receives the folder's current offscreen manager before it is stored. A
	 * manager set later reaches it through setOverlayManager.
	 */
	public synchronized boolean add(Overlay overlay) {
		if (overlay instanceof OffscreenRenderableOverlay) {
			((OffscreenRenderableOverlay)overlay).setOverlayManager(getOffscreenOverlayManager());
		}
		
		return mOverlayManager.add(overlay);
	}

	@Override
	public synchronized void setOverlayManager(OffscreenOverlayManager manager) {
		super.setOverlayManager(manager);

		// Pushes the new manager to children that were added before this call.
		getItemsStream()
			.forEach(geometry -> {
				geometry.setOverlayManager(manager);
			});
	}
	
	public synchronized boolean remove(Overlay overlay) {
		return mOverlayManager.remove(overlay);
	}
	
	@Override
	public synchronized void draw(Canvas canvas, Projection pj) {
		// Draws all children in the manager's order. drawOffscreen does the same on the offscreen
		// canvas.
		mOverlayManager.onDraw(canvas, pj);
	}

	/**
	 * @return a list of {@link KmlGeoPoint} for each of the geometries in the overlay manager
	 */
	@Override
	public synchronized ArrayList<KmlGeoPoint> getPoints() {
	
		// Concatenates the children's points in list order. An empty folder gives an empty list.
		ArrayList<KmlGeoPoint> res = new ArrayList<KmlGeoPoint>();
		
		for (Overlay overlay : mOverlayManager.overlays()) {
			if (overlay instanceof StylableAbstractGeometry)
				res.addAll(((StylableAbstractGeometry)overlay).getPoints());
		}
		
		return res;
	}
	
	@Override
	protected synchronized ArrayList<PointL> getPointsProjected() {
	
		// Gathers the children's projected points in the same order as getPoints.
		ArrayList<PointL> res = new ArrayList<PointL>();
		
		for (Overlay overlay : mOverlayManager.overlays()) {
			if (overlay instanceof StylableAbstractGeometry)
				res.addAll(((StylableAbstractGeometry)overlay).getPointsProjected());
		}
		
		return res;
	}	
	
	@Override
	public synchronized void drawOffscreen(Canvas canvas, Projection pj) {
		mOverlayManager.onDraw(canvas, pj);
	}

	@Override
	public synchronized StylableAbstractGeometry hitTest(MotionEvent event, Projection pj) {

		// Checks children in list order and skips disabled ones. The first non-null hit wins, so
		// when children overlap, the earlier child shadows the later one.
		for (Overlay overlay : getItems()) {
			if (overlay instanceof StylableAbstractGeometry && overlay.isEnabled()) {
				StylableAbstractGeometry res = ((StylableAbstractGeometry)overlay).hitTest(event, pj);
				if (res != null) {
					return res;
				}
			}
		}
		
		return null;
	}

	@Override
	public synchronized StylableAbstractGeometry hitTest(double col, double row, Projection pj) {
		
		// Same first-match rule as the MotionEvent variant, but for a pixel column and row.
		for (Overlay overlay : getItems()) {
			if (overlay instanceof StylableAbstractGeometry && overlay.isEnabled()) {
				StylableAbstractGeometry res = ((StylableAbstractGeometry)overlay).hitTest(col, row, pj);
				if (res != null) {
					return res;
				}
			}
		}
		
		return null;
	}
	
	
	@Override
	public synchronized void setIsHighlighted(boolean isHighlighted, int id) {
		getItemsStream()
			.forEach(geometry -> {geometry.setIsHighlighted(isHighlighted, id);});
	}
	
	
	@Override
	public synchronized boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		// Gestures go to the manager only while the folder itself is enabled. Otherwise the folder
		// reports the event as not handled.
		if (isEnabled())
			return mOverlayManager.onSingleTapUp(event, mapView);
		else
			return false;
	}

	@Override
	public synchronized boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (isEnabled())
			return mOverlayManager.onSingleTapConfirmed(event, mapView);
		else
			return false;
	}

	@Override
	public synchronized boolean onLongPress(MotionEvent event, MapView mapView) {
		if (isEnabled())
			return mOverlayManager.onLongPress(event, mapView);
		else
			return false;
	}

	@Override
	public List<MenuEntry> onContextMenu(MotionEvent event, MapView mapView) {
		// A disabled folder returns null rather than an empty list.
		if (isEnabled())
			return mOverlayManager.onContextMenu(event, mapView);
		else
			return null;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (isEnabled())
			return mOverlayManager.onTouchEvent(event, mapView);
		else
			return false;
	}

	@Override
	public synchronized boolean getIsEdited() {
		// Suppose the own flag is false and one child is edited: the result is true. Calling
		// setIsEdited(false) therefore cannot clear the result while any child is still edited.
		return isEdited || getItemsStream().anyMatch(overlay -> overlay.getIsEdited());
	}

	@Override
	public synchronized void setIsEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}

	@Override
	public synchronized void setIsEditable(boolean isEditable) {
		// Children are updated first, then the folder's own flag.
		getItemsStream()
			.forEach(overlay -> overlay.setIsEditable(isEditable));

		this.isEditable = isEditable;
	}

	@Override
	public synchronized boolean getIsEditable() {
		return isEditable;
	}

	@Override
	public synchronized boolean getIsRemoved() {
		// allMatch on an empty stream is true. A folder with no stylable children therefore
		// reports itself as removed.
		return getItemsStream().allMatch(overlay -> overlay.getIsRemoved());
	}

	@Override
	public synchronized void removeGeometry() {
		getItemsStream()
			.forEach(overlay -> overlay.removeGeometry());
	}

	@Override
	public void setPoints(List<KmlGeoPoint> wayPoints) {
		
	}

	@Override
	public synchronized KmlBoundingBox getKmlBoundingBox() {
		// Only an empty manager yields the whole-world box. If the manager holds overlays but none
		// is stylable, the loop leaves ret null.
		if (mOverlayManager.size() == 0)
			return KmlBoundingBox.WHOLE_WORLD;

		KmlBoundingBox ret = null;
		
		for (Overlay overlay : mOverlayManager) {
			if (overlay instanceof StylableAbstractGeometry == false)
				continue;
			
			// The first stylable child's box becomes the accumulator, and each later child's box
			// is merged into it.
			if (ret == null) {
				ret = ((StylableAbstractGeometry)overlay).getKmlBoundingBox();
			} else {
				ret.merge(((StylableAbstractGeometry)overlay).getKmlBoundingBox());
			}
		}
		
		return ret;
	}

	@Override
	public synchronized RectL getRelativeDrawingBounds(Projection pj) {
		RectL ret = null;
		
		for (Overlay overlay : mOverlayManager) {
			if (overlay instanceof StylableAbstractGeometry == false)
				continue;

			RectL geometryRelativeDrawingBounds = ((StylableAbstractGeometry)overlay).getRelativeDrawingBounds(pj);
			
			// Children without drawing bounds are skipped. If no child has bounds, the result is
			// null.
			if (geometryRelativeDrawingBounds == null)
				continue;
			
			if (ret == null) {
				ret = geometryRelativeDrawingBounds;
			} else {
				// Grows the running rectangle to cover this child's bounds as well.
				ret.union(geometryRelativeDrawingBounds);
			}
		}
		
		return ret;
		
	}

	@Override
	public boolean canSetIcon() {
		// True as soon as one child can take an icon. setIcon and the related setters below still
		// pass the call to every child.
		return getItemsStream().anyMatch(geometry -> geometry.canSetIcon());
	}
	
	@Override
	public void setIcon(Bitmap icon) {
		getItemsStream().forEach(geometry -> geometry.setIcon(icon));
	}

	@Override
	public synchronized void setIconFromUrl(String url) {
		getItemsStream().forEach(geometry -> geometry.setIconFromUrl(url));
	}
	
	@Override
	public void setIconScale(float scale) {
		getItemsStream().forEach(geometry -> geometry.setIconScale(scale));
	}
	
	@Override
	public void setAnchor(float anchorX, float anchorY) {
		getItemsStream().forEach(geometry -> geometry.setAnchor(anchorX, anchorY));
	}
	
	@Override
	public synchronized boolean canSetColor() {
		return getItemsStream().anyMatch(geometry -> geometry.canSetColor());
	}
	@Override
	public synchronized void setColor(int color) {
		getItemsStream().forEach(geometry -> geometry.setColor(color));
	}

	@Override
	public synchronized int getColor() {
		// The colour comes from a single child that can set colour. For example, a folder holding
		// a red line and a blue polygon reports only one of those two colours. A folder with no
		// such child returns 0.
		StylableAbstractGeometry geometry = getItemsStream()
			.filter(_geometry -> _geometry.canSetColor())
			.findAny()
			.orElse(null);
		
		if (geometry != null)
			return geometry.getColor();
		else
			return 0;
	}
	
	@Override
	public synchronized boolean canSetLineWidth() {
		return getItemsStream().anyMatch(geometry -> geometry.canSetLineWidth());
	}
	@Override
	public synchronized void setLineWidth(float lineWidth) {
		getItemsStream().forEach(geometry -> geometry.setLineWidth(lineWidth));
	}
	
	@Override
	public synchronized float getLineWidth() {
		// Same rule for line width, with 0 as the default when no child supports it.
		StylableAbstractGeometry geometry = getItemsStream()
				.filter(_geometry -> _geometry.canSetLineWidth())
				.findAny()
				.orElse(null);
			
		if (geometry != null)
			return geometry.getLineWidth();
		else
			return 0f;
	}
	
	@Override
	public synchronized boolean canSetFillColor() {
		return getItemsStream().anyMatch(geometry -> geometry.canSetFillColor());
	}
	@Override
	public synchronized void setFillColor(int color) {
		getItemsStream().forEach(geometry -> geometry.setFillColor(color));
	}
	@Override
	public synchronized int getFillColor() {
		// Same rule for fill colour, defaulting to 0.
		StylableAbstractGeometry geometry = getItemsStream()
				.filter(_geometry -> _geometry.canSetFillColor())
				.findAny()
				.orElse(null);
			
			if (geometry != null)
				return geometry.getFillColor();
			else
				return 0;	}
	
	@Override
	public synchronized void setEnabled(boolean value) {
		// Only the children are switched. The gesture methods above test the folder's own
		// isEnabled.
		getItemsStream().forEach(geometry -> geometry.setEnabled(value));
	}
	
	@Override
	public synchronized void setLabelText(String label) {
		getItemsStream().forEach(geometry -> geometry.setLabelText(label));
	}
	@Override
	public synchronized void setLabelText(String label, int labelColor, int labelSize, int labelScale) {
		getItemsStream().forEach(geometry -> geometry.setLabelText(label, labelColor, labelSize, labelScale));
	}
	@Override
	public synchronized boolean canComputeAreaQM() {
		return getItemsStream().anyMatch(geometry -> geometry.canComputeAreaQM());
	}
	
	@Override
	public synchronized double computeAreaQM() {
		// Adds the result of every stylable child, not only the children for which
		// canComputeAreaQM is true. For example, polygons of 100 and 250 give 350. An empty folder
		// gives 0.
		return getItemsStream().map(geometry -> geometry.computeAreaQM()).reduce(0d, (acc, current) -> Double.sum(acc, current));
	}
	
	@Override
	public synchronized boolean canComputeLengthM() {
		return getItemsStream().anyMatch(geometry -> geometry.canComputeLengthM());
	}
	
	@Override
	public synchronized double computeLengthM() {
		// Sums lengths the same way, starting from 0.
		return getItemsStream().map(geometry -> geometry.computeLengthM()).reduce(0d, (acc, current) -> Double.sum(acc, current));
	}
	
	@Override
	public synchronized void persistStyling() {
		// Asks each child to persist its own styling. The folder keeps no style state of its own.
		getItemsStream().forEach(geometry -> geometry.persistStyling());
	}
	
}
