package net.fennetro.android.geometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryCollection;
import mil.nga.sf.LineString;
import mil.nga.sf.Point;
import mil.nga.sf.Polygon;
import mil.nga.sf.wkb.GeometryReader;

import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlLineString;
import net.fennetro.gis.kml.KmlMultiGeometry;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.osmdroid.util.BoundingBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compound object associated with each geometry entry. We use KML objects
 * to represent geometry.
 *
 */
public class GeometryEntry {
	private static final Logger log = LoggerFactory.getLogger("GeometryEntry");

	/**
	 * Geometry entry guid. Can be null if unknown.
	 */
	public String geom_guid;
	
	/**
	 * Attrib associated with geom_guid. may also be null.
	 */
	public String attribId;
	
	/**
	 * POI guid associated with the geometry, if any. May be null.
	 */
	public String poiGuid;
	
	public String poiUniqueId;
	
	/**
	 * Blob guid associated with the geometry, if any. May be null.
	 */
	public String blobGuid;
	
	/**
	 * The geometry and properties contained in the KML entry. 
	 */
	public KmlPlacemark placemark = new KmlPlacemark();
	
	/**
	 * True if the geometry entry has never been saved.
	 */
	public boolean isNewCreated = false;
	
	/**
	 * The overlay rendering this entry, if one has been created.
	 */
	public StylableAbstractGeometry renderOverlay; 
	
	/**
	 * Optional entry bounding box precalculated for performance. (Recomputing this every
	 * time is slow if there are a lot of geometries).
	 */
	public KmlBoundingBox boundingBox;
	
	/**
	 * Flag for whether this is a cluster entry.
	 */
	public boolean isClusterEntry = false;
	
	
	/**
	 * Simplification tolerance used for this entry.
	 */
	public double simplificationTolerance = 0;
	
	/**
	 * With neither guid set, this returns a new random UUID on every call, which then cannot serve
	 * as a stable key.
	 */
	public String getIdentifyingGuid() {
		if (geom_guid != null) {
			return (geom_guid);
		} else if (poiGuid != null) {
			return (poiGuid);
		} else {
			return (UUID.randomUUID().toString());
		}
	}
	
	/**
	 * Prefers the render overlay's box. Without an overlay the placemark must already hold a
	 * geometry.
	 */
	public void recomputeBoundingbox() {
		if (renderOverlay != null) {
			boundingBox = renderOverlay.getKmlBoundingBox();
		} else {
			boundingBox = placemark.mGeometry.getBounds();
		}
	}
	
	/**
	 * Computed once and then cached. After the geometry changes, call recomputeBoundingbox, or the
	 * old box stays.
	 */
	public KmlBoundingBox getKmlBoundingBox() {
		if (boundingBox == null) {
			recomputeBoundingbox();
		}
		return (boundingBox);
	}
	
	public BoundingBox getBoundingBox() {
		KmlBoundingBox sbb = getKmlBoundingBox();
		if (sbb == null) {
			return (null);
		}
		// osmdroid's BoundingBox takes north, east, south, west, so top-right supplies the first
		// pair and bottom-left the second.
		return new BoundingBox(sbb.getTopRight().getLatitude(), sbb.getTopRight().getLongitude(), sbb.getBottomLeft().getLatitude(), sbb.getBottomLeft().getLongitude());
	}
	
	public int getDrawingOrder() {
		String fromInfo = placemark.getExtendedDataStr("_drawingOrder");
		if (fromInfo == null) {
			// A missing _drawingOrder means order 0.
			return (0);
		}
		return (FennetroConstants.toInteger(fromInfo));
	}

	public boolean isForceReadOnly() {
		// The flag counts only when the key is present. A value that does not parse falls back to
		// false.
		if (placemark.getExtendedData().containsKey("_forceReadOnly")) {
			return FennetroConstants.toBooleanRelaxed(placemark.getExtendedDataStr("_forceReadOnly"), false);
		}
		return false;
	}

	public boolean isLockedReadOnly() {
		if (placemark.getExtendedData().containsKey("_lockedReadOnly")) {
			return FennetroConstants.toBooleanRelaxed(placemark.getExtendedDataStr("_lockedReadOnly"), false);
		}
		return false;
	}

	/**
	 * Any _supportPointFor key marks the entry, whatever its value.
	 */
	public boolean isRtkSupportPoint() {
		if(placemark == null) return false;
		return placemark.getExtendedData().containsKey("_supportPointFor");
	}
	
	/**
	 * Parse the Java WKB structure and fill in the geometry. Logs an
	 * error and leaves the geometry unchanged if parsing fails.
	 */
	public void setGeometryWkb(byte[] arr) throws IOException {
		// Any failure, including an unknown geometry type, is only logged. mGeometry is assigned
		// only after the whole conversion succeeds.
		try {
			// convert into the SF-java classes
			Geometry sfgeom = GeometryReader.readGeometry(arr);

			// convert back into the Kml classes for rendering
			placemark.mGeometry = toKmlGeometry(sfgeom);
		} catch (Throwable ex) {
			log.error("Failed to parse geometry WKB: " + arr);
			return;
		}
	}

	private ArrayList<KmlGeoPoint> toGeoPoints(List<Point> points) {
		ArrayList<KmlGeoPoint> ret = new ArrayList<KmlGeoPoint>(points.size());
		for (Point p : points) {
			// A missing Z becomes 0.0.
			double z = p.getZ() == null ? 0.0 : p.getZ();
			// Y goes first because KmlGeoPoint takes latitude before longitude.
			ret.add(new KmlGeoPoint(p.getY(), p.getX(), z));
		}
		return ret;
	}
	
	private KmlGeometry toKmlGeometry(Geometry g) {
		if (g instanceof Point) {
			return toKmlPoint((Point)g);
		} else if (g instanceof LineString) {
			return toKmlLineString((LineString)g);
		} else if (g instanceof Polygon) {
			return toKmlPolygon((Polygon)g);
		} else if (g instanceof GeometryCollection) {
			KmlMultiGeometry mg = toKmlCollection((GeometryCollection<? extends Geometry>)g);
			// A collection with exactly one item is unwrapped to that item. An empty collection
			// stays an empty multi-geometry.
			if (mg.mItems.size() == 1) {
				return (mg.mItems.get(0));
			} else {
				return (mg);
			}
		}
		// Any other geometry type throws.
		throw new FennetroRtException(ErrorCode.INTERNAL, "Unknown geometry type: " + g.getGeometryType().toString());		
	}
	
	private KmlPoint toKmlPoint(Point p) {
		double z = p.getZ() == null ? 0.0 : p.getZ();
		return new KmlPoint(new KmlGeoPoint(p.getY(), p.getX(), z));
	}
	
	private KmlLineString toKmlLineString(LineString ls) {
		KmlLineString out = new KmlLineString();
		out.mCoordinates = toGeoPoints(ls.getPoints());
		return (out);
	}
	
	private KmlPolygon toKmlPolygon(Polygon poly) {
		KmlPolygon out = new KmlPolygon();
		out.mCoordinates = new ArrayList<>();
		out.mHoles = new ArrayList<>();

		// here's the exterior ring
		LineString hole = poly.getExteriorRing();
		// The exterior ring becomes the coordinates and each interior ring becomes a hole, in
		// order.
		out.mCoordinates = toGeoPoints(hole.getPoints());
		
		// now add the holes
		for (int i = 0; i < poly.numInteriorRings(); i++) {
			hole = poly.getInteriorRing(i);
			out.mHoles.add(toGeoPoints(hole.getPoints()));
		}
		
		return (out);
	}
	
	private KmlMultiGeometry toKmlCollection(GeometryCollection<? extends Geometry> coll) {
		KmlMultiGeometry sum = new KmlMultiGeometry();
		for (Geometry g : coll.getGeometries()) {
			// Nested collections are converted recursively.
			sum.addItem(toKmlGeometry(g));
		}
		return (sum);
	}
}
