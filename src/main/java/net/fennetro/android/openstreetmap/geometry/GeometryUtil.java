package net.fennetro.android.openstreetmap.geometry;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class GeometryUtil {

    /**
     * Helper class for the clipGeometry method
     */
    static class ClipEdge {
        /**
         * One side of the clip rectangle. When checkBigger is true, inside means strictly greater
         * than clipValue; otherwise it means less than or equal. So points exactly on the edge
         * count as inside only for the second kind.
         */
        int clipValue;
        boolean checkBigger;
        boolean checkX; // if false: check y

        public ClipEdge(int clipValue, boolean checkBigger, boolean checkX) {
            this.clipValue = clipValue;
            this.checkBigger = checkBigger;
            this.checkX = checkX;
        }

        public boolean isInsideClipEdge(Point point) {
            if (checkX && checkBigger == (point.x > clipValue)) {
                return true;
            }
            else if (!checkX && checkBigger == (point.y > clipValue)) {
                return true;
            }
            return false;
        }

        /**
         * Returns where segment p1-p2 crosses this edge's line, truncated to int; modifyP1
         * overwrites p1. Example: p1 (-10,0), p2 (10,20), x edge at 0 gives (0,10).
         */
        public Point intersectWith(Point p1, Point p2, boolean modifyP1) {
            double xDiff = p1.x - p2.x;
            double yDiff = p1.y - p2.y;
            Point result;
            if (!modifyP1) {
                result = new Point();
            } else {
                result = p1;
            }

            if (checkX && xDiff != 0) {
                result.y = (int)(p1.y + (((clipValue - p1.x) * yDiff) / xDiff)); // y intercept point between p1 and p2 at clipValue
                result.x = clipValue;
            } else {
                result.x = (int)(p1.x + (((clipValue - p1.y) * xDiff) / yDiff)); // x intercept point between p1 and p2 at clipValue
                result.y = clipValue;
            }

            return result;
        }
    }

    public static final double MAX_ZOOM_LEVEL = 25;

    /**
     * Clips the provided geometry (line or polygon) to the provided bounded rectangle (top, bottom, right, left)
     * @param source the geometry to be clipped to the bound
     * @param clipBound bounding box of geometry to clip
     * @param isPolygonTrueLineFalse determines if the geometry should be treated as a Polygon (the algorithm is filling a shape between the first geometry point and the last), should be "false" for a LineString
     * @return the clipped geometry, or a zero size list if the clipped geometry is irrelevant
     */
    public static ArrayList<Point> clipGeometry(ArrayList<Point> source, Rect clipBound, boolean isPolygonTrueLineFalse) {
        // An empty input comes back as the same list instance.
        if (source.size() == 0) {
            return source;
        }

        ArrayList<Point> lastv;

        // Initialize the geometry bounding rectangle
        Rect geomRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point p : source) {
            if (p.x < geomRect.left) { geomRect.left = p.x; }
            if (p.x > geomRect.right) { geomRect.right = p.x; }
            if (p.y < geomRect.top) { geomRect.top = p.y; }
            if (p.y > geomRect.bottom) { geomRect.bottom = p.y; }
        }

        // Save time if the geometry rectangle is irrelevant
        if (geomRect.right < clipBound.left ||
                geomRect.left > clipBound.right ||
                geomRect.bottom < clipBound.top ||
                geomRect.top > clipBound.bottom) {
            return new ArrayList<Point>();
        }

        // Save time if the geometry rectangle lies fully inside the bound
        if (geomRect.left > clipBound.left &&
                geomRect.right < clipBound.right &&
                geomRect.bottom < clipBound.bottom &&
                geomRect.top > clipBound.top) {
            return source;
        }

        // Sutherland-Hodgman: clip against left, bottom, right and top in turn, each pass feeding
        // the next. In screen coordinates y grows downward, so inside means y <= bottom and y >
        // top.
        ClipEdge[] clipEdges = new ClipEdge[4];

        clipEdges[0] = new ClipEdge(clipBound.left, true, true);
        clipEdges[1] = new ClipEdge(clipBound.bottom, false, false);
        clipEdges[2] = new ClipEdge(clipBound.right, false, true);
        clipEdges[3] = new ClipEdge(clipBound.top, true, false);

        lastv = source; // points to list that needs clipping

        for (ClipEdge clipEdge : clipEdges) {

            ArrayList<Point> nv = new ArrayList<Point>(lastv.size());

            // For a polygon, the first point's predecessor is the last point, which closes the
            // ring. For a line it is the first point itself, so no closing segment is added.
            Point lastp = new Point(isPolygonTrueLineFalse ? lastv.get(lastv.size() - 1) : lastv.get(0));

            // Inside to inside adds the point; outside to inside adds the crossing, then the
            // point. Inside to outside adds only the crossing; outside to outside adds nothing.
            for (Point point : lastv) {

                if (clipEdge.isInsideClipEdge(point)) {
                    // current point is inside
                    if (!clipEdge.isInsideClipEdge(lastp)) {
                        // if last point is outside, add border intersection point to output
                        Point intersectionPoint = clipEdge.intersectWith(lastp, point, false);
                        nv.add(intersectionPoint);
                    }
                    nv.add(point);
                } else {
                    // current point is outside
                    if (clipEdge.isInsideClipEdge(lastp)) {
                        // if last point was inside, add border intersection point to output
                        Point intersectionPoint = clipEdge.intersectWith(lastp, point, false);
                        nv.add(intersectionPoint);
                    }
                }

                lastp = point;
            }

            // Fewer than two points cannot form a segment, so stop early. The result may be empty
            // or a single point.
            if (nv.size() < 2) {
                return nv;
            }
            lastv = nv;
        }

        return lastv;
    }

    /**
     * Finds the Geometric Distance between two points, using the Pythagorean theorem
     * @param to end point
     * @param from start point
     * @return distance (double) between two Point objects
     */
    public static double geometricDistance(Point to, Point from) {
        return Math.sqrt(Math.pow(to.x - from.x, 2) + Math.pow(to.y - from.y, 2));
    }
    public static double geometricDistance(PointL to, PointL from) {
        return Math.sqrt(Math.pow(to.x - from.x, 2) + Math.pow(to.y - from.y, 2));
    }

    /** Convert into projected Mercator pixel space */
    public static PointL project(double dLat, double dLong, PointL coordinate) {
        // The same fixed map size must be used here and in both unproject methods, so that
        // coordinates round-trip.
        return MapView.getTileSystem().getMercatorFromGeo(dLat, dLong, 1.152921504606847E18, coordinate, true);
    }

    /** Convert from projected Mercator pixel space */
    public static GeoPoint unproject(PointL coordinate, GeoPoint reusableGeoPoint) {
        return MapView.getTileSystem().getGeoFromMercator(coordinate.x, coordinate.y, 1.152921504606847E18, reusableGeoPoint, true, true);
    }

    /** Convert from projected Mercator pixel space */
    public static KmlGeoPoint unproject(PointL coordinate) {
        GeoPoint result = MapView.getTileSystem().getGeoFromMercator(coordinate.x, coordinate.y, 1.152921504606847E18, null, true, true);
        return new KmlGeoPoint(result.getLatitude(), result.getLongitude());
    }

    /**
     * Draws an outer glow of the given color around the bitmap's shape
     */
    public static Bitmap createGlowingBitmap(Bitmap src, int glowColor, int glowArea) {
        // glowArea is given in dp. The result grows by glowArea px on each side: a 100 x 50 source
        // with 20 px gives 140 x 90.
        glowArea = ScreenDpi.dpToPixel(glowArea);
        Bitmap result = Bitmap.createBitmap(src.getWidth() + glowArea * 2, src.getHeight()+ glowArea * 2, src.getConfig());
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(src, new Rect(0,0,src.getWidth(), src.getHeight()), new Rect(glowArea, glowArea, src.getWidth() + glowArea, src.getHeight() + glowArea), null);

        // The alpha mask of the padded copy, drawn with an OUTER blur, colours only pixels outside
        // the shape, leaving the original drawing visible.
        Bitmap alpha = result.extractAlpha();

        BlurMaskFilter filter = new BlurMaskFilter(glowArea, BlurMaskFilter.Blur.OUTER);
        Paint p = new Paint();
        p.setMaskFilter(filter);
        p.setColor(glowColor);

        canvas.drawBitmap(alpha, 0, 0, p);

        return result;
    }

    /**
     * Enlarges a bounding box whose latitude or longitude span is too small
     * @param latNorth in degrees
     * @param lonEast in degrees
     * @param latSouth in degrees
     * @param lonWest in degrees
     */
    public static KmlBoundingBox ensureBboxSize(double latNorth, double lonEast, double latSouth, double lonWest) {
        // A span under 0.00001 degrees is widened by 0.0001 on each side. For example latNorth =
        // latSouth = 10 gives 9.9999 to 10.0001.
        final double epsilon = 0.00001;
        final double correction = 0.0001;

        if (Math.abs(latNorth - latSouth) < epsilon) {
            latNorth += correction;
            latSouth -= correction;
        }
        if (Math.abs(lonEast - lonWest) < epsilon) {
            lonEast += correction;
            lonWest -= correction;
        }
        return new KmlBoundingBox(new KmlGeoPoint(latSouth, lonWest), new  KmlGeoPoint(latNorth, lonEast));
    }

    /**
     * Converts a KmlBoundingBox to osmdroid bounding box
     * @param bbox KmlBoundingBox from a kml object
     * @return an osmdroid bounding box
     */
    public static BoundingBox toOsmdroid(KmlBoundingBox bbox) {
        // osmdroid expects the order north, east, south, west.
        return new BoundingBox(bbox.getLatNorth(), bbox.getLonEast(), bbox.getLatSouth(), bbox.getLonWest());
    }

    /**
     * Converts a KmlGeoPoint to osmdroid geopoint
     * @param point KmlGeoPoint from a kml object
     * @return an osmdroid GeoPoint
     */
    public static GeoPoint toOsmdroid(KmlGeoPoint point) {
        return new GeoPoint(point.getLatitude(), point.getLongitude(), point.getAltitude());
    }

    /**
     * Enlarges a bounding box whose latitude or longitude span is too small
     * @param bounds min/max lat/long
     */
    public static KmlBoundingBox ensureBboxSize(KmlBoundingBox bounds) {
        return ensureBboxSize(bounds.getLatNorth(), bounds.getLonEast(), bounds.getLatSouth(), bounds.getLonWest());
    }

    /**
     * All four screen corners are unrotated and converted, because the map may be rotated. The
     * min/max box then covers the whole view and can exceed it.
     */
    public static BoundingBox getMapViewBoundingBox(MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tl = new Point();
        projection.unrotateAndScalePoint(0,0,tl);
        IGeoPoint topLeft = projection.fromPixels(tl.x, tl.y);
        projection.unrotateAndScalePoint(mapView.getWidth(),0,tl);
        IGeoPoint topRight = projection.fromPixels(tl.x, tl.y);
        projection.unrotateAndScalePoint(0,mapView.getHeight(),tl);
        IGeoPoint bottomLeft = projection.fromPixels(tl.x, tl.y);
        projection.unrotateAndScalePoint(mapView.getWidth(),mapView.getHeight(),tl);
        IGeoPoint bottomRight = projection.fromPixels(tl.x, tl.y);

        double west = Math.min(
                Math.min(topLeft.getLongitude(), topRight.getLongitude()),
                Math.min(bottomLeft.getLongitude(), bottomRight.getLongitude()));
        double east = Math.max(
                Math.max(topLeft.getLongitude(), topRight.getLongitude()),
                Math.max(bottomLeft.getLongitude(), bottomRight.getLongitude()));
        double south = Math.min(
                Math.min(topLeft.getLatitude(), topRight.getLatitude()),
                Math.min(bottomLeft.getLatitude(), bottomRight.getLatitude()));
        double north = Math.max(
                Math.max(topLeft.getLatitude(), topRight.getLatitude()),
                Math.max(bottomLeft.getLatitude(), bottomRight.getLatitude()));

        return new BoundingBox(north, east, south, west);
    }

    /**
     * Interpolates linearly in degrees, using fraction = distance / length. 25000 cm along a 1000
     * m line lands 0.25 of the way. A distance beyond the length extrapolates past end.
     */
    public static GeoPoint interpolateAlongLine(GeoPoint start, GeoPoint end, int distanceCentimeters) {
        double lineLengthCentimeters = start.distanceToAsDouble(end)*100;
        double distToDist = distanceCentimeters / lineLengthCentimeters;

        double interpolatedLat = start.getLatitude() + (end.getLatitude() - start.getLatitude())*distToDist;
        double interpolatedLong = start.getLongitude() + (end.getLongitude() - start.getLongitude())*distToDist;

        return new GeoPoint(interpolatedLat, interpolatedLong);
    }

    /** Returns null for empty point collections */
    public static RectL getRectOfPoints(List<PointL> points) {
        if (points == null || points.size() == 0) {
            return null;
        }
        RectL result = null;
        PointL firstPoint = points.get(0);

        // The first pass seeds the rectangle from the first point, and later points widen it. The
        // result is a new RectL.
        for (PointL point : points) {
            if (result == null) {
                result = new RectL(firstPoint.x, firstPoint.y, firstPoint.x, firstPoint.y);
            } else {
                result.union(point.x, point.y);
            }
        }
        return result;
    }

    public static RectL toPixelsFromProjected(RectL boundingBox, Projection pj) {

        if (boundingBox == null || pj == null) {
            return null;
        }

        RectL result = new RectL();
        // Scales stored projected coordinates to the current zoom. Only the top-left and
        // bottom-right corners are converted.
        double correctionFactor = pj.getProjectedPowerDifference();
        PointL projected = new PointL(boundingBox.left, boundingBox.top);

        PointL pixels = pj.getLongPixelsFromProjected(projected, correctionFactor, true, null);

        result.top = pixels.y;
        result.left = pixels.x;

        projected.y = boundingBox.bottom;
        projected.x = boundingBox.right;

        pixels = pj.getLongPixelsFromProjected(projected, correctionFactor, true, pixels);

        result.right = pixels.x;
        result.bottom = pixels.y;

        return result;
    }
}
