/*
 * Keeps a list of map geometries and paints them onto an osmdroid map. Adding, removing, clearing,
 * the database refresh and the random test fill all change the list while holding a lock on the
 * list itself, then call postInvalidate so the map redraws. draw takes the same lock and checks
 * the runtime type of each entry to paint rectangles, circles, points, polygons and segments, each
 * in its own colors, with the entry's name as a label when it has one. An exception while drawing
 * one geometry is swallowed, so the remaining entries are still painted.
 */
package net.fennetro.android.googleoverlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Random;

import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.gis.Circle;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.Geofence;
import net.fennetro.gis.GeometryBase;
import net.fennetro.gis.Point;
import net.fennetro.gis.Polygon;
import net.fennetro.gis.Rectangle;
import net.fennetro.gis.Segment;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeOverlay extends Overlay {

    private final Logger log = LoggerFactory.getLogger("ShapeOverlay");
    /**
     * Serves both as the drawing list and as the lock object. draw iterates it while holding the
     * lock, so every change must also hold the lock, or the iteration could throw
     * ConcurrentModificationException. List order is paint order, so later entries are drawn over
     * earlier ones.
     */
    private final ArrayList<GeometryBase> mArrayList = new ArrayList<GeometryBase>();
    /**
     * Used to schedule redraws and, inside draw, as the source of the projection that turns
     * coordinates into pixels.
     */
    private final MapView mapView;

    public ShapeOverlay(MapView mapView) {
        super(mapView.getContext());
        this.mapView = mapView;
    }

    /**
     * Duplicates are allowed, and an object added twice is painted twice. A null entry matches no
     * instanceof branch in draw, so it is simply not painted.
     */
    public void addGeometry(GeometryBase geometryBase) {

        synchronized (mArrayList) {
            mArrayList.add(geometryBase);
        }
        // Called after the lock is released. postInvalidate only queues a redraw on the UI thread,
        // so this method can be called from any thread.
        mapView.postInvalidate();
    }

    public void removeGeometry(GeometryBase geometryBase) {

        synchronized (mArrayList) {
            // ArrayList.remove(Object) matches by equals and drops only the first match, so one
            // remaining duplicate would still be drawn.
            mArrayList.remove(geometryBase);
        }
        mapView.postInvalidate();
    }

    public void clearGeometry() {

        synchronized (mArrayList) {
            mArrayList.clear();
        }
        mapView.postInvalidate();
    }

    /**
     * Replaces the list with random sample shapes: five rectangles, five circles, five points and
     * five polygons, all with latitude in [9,10) and longitude in [47,48). Each shape is built
     * inside its own try, so a failing constructor prints its stack trace and the loop goes on to
     * the next shape.
     */
    public void testOverlay() {
        synchronized (mArrayList) {
            mArrayList.clear();
            // Seeding with the current time gives a different layout on each call.
            Random r = new Random(System.currentTimeMillis());
            for (int i = 0; i < 5; i++) {
                try {
                    float lat1 = 9f + r.nextFloat();
                    float lon1 = 47f + r.nextFloat();
                    float lat2 = 9f + r.nextFloat();
                    float lon2 = 47f + r.nextFloat();
                    Rectangle tmpRect = new Rectangle(new Coordinate(lat1, lon1), new Coordinate(lat2, lon2));
                    tmpRect.setName("R" + i + "/" + lat1 + "/" + lon1 + "/" + lat2 + "/" + lon2);
                    mArrayList.add(tmpRect);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            for (int i = 0; i < 5; i++) {
                try {
                    float lat = 9f + r.nextFloat();
                    float lon = 47f + r.nextFloat();
                    // nextInt(1000) gives a radius from 0 to 999 inclusive.
                    int radius = r.nextInt(1000);
                    Circle tmpCircle = new Circle(new Coordinate(lat, lon), radius);
                    tmpCircle.setName("C" + i + "/" + lat + "/" + lon + "/" + radius);
                    mArrayList.add(tmpCircle);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            for (int i = 0; i < 5; i++) {
                try {
                    float lat = 9f + r.nextFloat();
                    float lon = 47f + r.nextFloat();
                    // lat and lon are used only in the name. The Point itself comes from the
                    // no-argument constructor.
                    Point tmpPoint = new Point();
                    tmpPoint.setName("D" + i + "/" + lat + "/" + lon);
                    mArrayList.add(tmpPoint);

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            for (int i = 0; i < 5; i++) {
                try {
                    // Each polygon gets 0 to 9 vertices. draw paints only polygons that yield at
                    // least two pixel points.
                    int n = r.nextInt(10);
                    StringBuilder gmlString = new StringBuilder();
                    for (int j = 0; j < n; j++) {
                        double lat = r.nextDouble() + 9.0;
                        double lon = r.nextDouble() + 47.0;
                        gmlString.append(lat);
                        gmlString.append(",");
                        gmlString.append(lon);
                        // Every vertex is written as "lat,lon,0 ", so two vertices give a string
                        // like "9.3,47.8,0 9.1,47.2,0 ", which is passed to the Polygon
                        // constructor.
                        gmlString.append(",0 ");
                    }
                    Polygon tmpPolygon = new Polygon(gmlString.toString());
                    tmpPolygon.setName("P" + i + "/" + gmlString.toString());
                    mArrayList.add(tmpPolygon);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        mapView.postInvalidate();
    }

    /**
     * Rebuilds the list from the database. Geofence geometries are added first and geo objects
     * after them, so geo objects are drawn on top. Hidden geometries are left out. The lock is
     * held during both database reads, so a draw that starts meanwhile waits until the refresh
     * ends.
     */
    public void refreshGeometry() {

        synchronized (mArrayList) {
            // clear arraylist
            mArrayList.clear();
            DBManager2 dbManager = DBManager2.getInstance(null);
            DBClient2 dbClient = dbManager.getDBClient();
            for (Geofence geofence : dbClient.getGeofences(true, false)) {
                GeometryBase geometryBase = geofence.getGeometryBase();
                if (geometryBase.isVisible()) {
                    mArrayList.add(geometryBase);
                }
            }
            for (GeometryBase geometryBase : dbClient.getGeoObjects()) {
                if (geometryBase.isVisible()) {
                    mArrayList.add(geometryBase);
                }
            }
        }

        mapView.postInvalidate();
    }

    /**
     * Converts points with mapView.getProjection() rather than the projection argument. Types
     * other than the five handled here are not drawn. Each shape is filled before it is outlined,
     * so the border stays visible on top of the translucent fill.
     */
    @Override
    public void draw(Canvas canvas, Projection projection) {

        synchronized (mArrayList) {

            for (GeometryBase geometryBase : mArrayList) {

                try {

                    if (geometryBase instanceof net.fennetro.gis.Rectangle) {
                        net.fennetro.gis.Rectangle tmpRectangle = (net.fennetro.gis.Rectangle) geometryBase;
                        // Degrees are scaled to integer microdegrees for the GeoPoint(int,int)
                        // constructor. The cast truncates toward zero, so 9.1234567 becomes
                        // 9123456.
                        GeoPoint geoPointUpperLeft = new GeoPoint((int) (tmpRectangle.getUpperLeft().getLat() * 1E6), (int) (tmpRectangle.getUpperLeft().getLng() * 1E6));
                        GeoPoint geoPointBottomRight = new GeoPoint((int) (tmpRectangle.getBottomRight().getLat() * 1E6), (int) (tmpRectangle.getBottomRight().getLng() * 1E6));
                        android.graphics.Point mPixelsUpperLeft = mapView.getProjection().toPixels(geoPointUpperLeft, null);
                        android.graphics.Point mPixelsBottomRight = mapView.getProjection().toPixels(geoPointBottomRight, null);
                        Paint innerPaint = new Paint();
                        innerPaint.setColor(Color.BLUE);
                        // An alpha of 100 out of 255 makes the fill about 39% opaque, so the map
                        // stays visible beneath it.
                        innerPaint.setAlpha(100);
                        innerPaint.setStyle(Paint.Style.FILL);
                        // The rectangle is built from the two projected corners. The border pass
                        // below uses an identical Rect with a 2-pixel stroke.
                        Rect rect = new Rect(mPixelsUpperLeft.x, mPixelsUpperLeft.y, mPixelsBottomRight.x, mPixelsBottomRight.y);
                        canvas.drawRect(rect, innerPaint);
                        Paint borderPaint = new Paint();
                        borderPaint.setColor(Color.BLUE);
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setStrokeWidth(2);
                        rect = new Rect(mPixelsUpperLeft.x, mPixelsUpperLeft.y, mPixelsBottomRight.x, mPixelsBottomRight.y);
                        canvas.drawRect(rect, borderPaint);
                        if (tmpRectangle.getName() != null) {
                            Paint textPaint = new Paint();
                            textPaint.setColor(Color.RED);
                            textPaint.setTextSize(16);
                            // Text is drawn from 3 pixels right of and below the corner, and the y
                            // coordinate is the baseline, so most of the glyphs sit above that
                            // point.
                            canvas.drawText(tmpRectangle.getName(), mPixelsUpperLeft.x + 3, mPixelsUpperLeft.y + 3, textPaint);
                        }

                    } else if (geometryBase instanceof net.fennetro.gis.Circle) {

                        net.fennetro.gis.Circle tmpCircle = (net.fennetro.gis.Circle) geometryBase;
                        GeoPoint geoPoint = new GeoPoint((int) (tmpCircle.getCenter().getLat() * 1E6), (int) (tmpCircle.getCenter().getLng() * 1E6));
                        android.graphics.Point mPixels = mapView.getProjection().toPixels(geoPoint, null);
                        Paint innerPaint = new Paint();
                        innerPaint.setColor(Color.RED);
                        innerPaint.setAlpha(100);
                        innerPaint.setStyle(Paint.Style.FILL);
                        // The radius is converted from meters to pixels at the equator's scale,
                        // then divided by the cosine of the circle's latitude.
                        float radiusPx = (float) (mapView.getProjection().metersToEquatorPixels((float) tmpCircle.getRadiusM()) / Math.cos(Math.toRadians(tmpCircle.getCenter().getLat())));
                        canvas.drawCircle(mPixels.x, mPixels.y, radiusPx, innerPaint);
                        Paint borderPaint = new Paint();
                        borderPaint.setColor(Color.RED);
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setStrokeWidth(2);
                        canvas.drawCircle(mPixels.x, mPixels.y, radiusPx, borderPaint);
                        if (tmpCircle.getName() != null) {
                            Paint textPaint = new Paint();
                            textPaint.setColor(Color.BLUE);
                            textPaint.setTextSize(16);
                            canvas.drawText(tmpCircle.getName(), mPixels.x + 3, mPixels.y + 3, textPaint);
                        }

                    } else if (geometryBase instanceof net.fennetro.gis.Point) {

                        net.fennetro.gis.Point tmpPoint = (net.fennetro.gis.Point) geometryBase;
                        // Only the first coordinate is used. A point with no coordinates throws
                        // here and is skipped by the catch below.
                        GeoPoint geoPoint = new GeoPoint((int) (tmpPoint.getCoordinate(0).getLat() * 1E6), (int) (tmpPoint.getCoordinate(0).getLng() * 1E6));
                        android.graphics.Point mPixels = mapView.getProjection().toPixels(geoPoint, null);
                        Paint fillPaint = new Paint();
                        fillPaint.setColor(Color.GREEN);
                        // With the default stroke width of 0, Android draws a hairline, so the
                        // point is a single green pixel.
                        fillPaint.setStyle(Paint.Style.STROKE);
                        canvas.drawPoint(mPixels.x, mPixels.y, fillPaint);
                        if (tmpPoint.getName() != null) {
                            Paint textPaint = new Paint();
                            textPaint.setColor(Color.BLUE);
                            textPaint.setTextSize(16);
                            canvas.drawText(tmpPoint.getName(), mPixels.x + 3, mPixels.y + 3, textPaint);
                        }

                    } else if (geometryBase instanceof net.fennetro.gis.Polygon) {

                        net.fennetro.gis.Polygon tmpPolygon = (net.fennetro.gis.Polygon) geometryBase;
                        // create pixels array for all coordinates
                        ArrayList<android.graphics.Point> pixelsArr = new ArrayList<>();
                        for (net.fennetro.gis.Coordinate coordinate : tmpPolygon.getCoordinateArr()) {
                            // Polygon coordinates already provide microdegree values, so no
                            // scaling is done here, unlike for rectangles and circles.
                            pixelsArr.add(mapView.getProjection().toPixels(new GeoPoint(coordinate.getLatE6(), coordinate.getLonE6()), null));
                        }
                        // A polygon with fewer than two projected points draws nothing, including
                        // its label.
                        if (pixelsArr.size() > 1) {
                            Path tmpPath = new Path();
                            tmpPath.reset();
                            tmpPath.moveTo(pixelsArr.get(0).x, pixelsArr.get(0).y);
                            for (int i = 1; i < pixelsArr.size(); i++) {
                                tmpPath.lineTo(pixelsArr.get(i).x, pixelsArr.get(i).y);
                            }
                            // close the polygon back to its first point
                            tmpPath.lineTo(pixelsArr.get(0).x, pixelsArr.get(0).y);
                            tmpPath.setLastPoint(pixelsArr.get(0).x, pixelsArr.get(0).y);
                            Paint innerPaint = new Paint();
                            innerPaint.setColor(Color.YELLOW);
                            innerPaint.setAlpha(100);
                            innerPaint.setStyle(Paint.Style.FILL);
                            // The path uses Android's default winding fill type, which decides how
                            // a self-crossing polygon, such as a random test one, is filled.
                            canvas.drawPath(tmpPath, innerPaint);
                            Paint borderPaint = new Paint();
                            borderPaint.setColor(Color.YELLOW);
                            borderPaint.setStyle(Paint.Style.STROKE);
                            borderPaint.setStrokeWidth(2);
                            canvas.drawPath(tmpPath, borderPaint);
                            if (tmpPolygon.getName() != null) {
                                Paint textPaint = new Paint();
                                textPaint.setColor(Color.BLUE);
                                textPaint.setTextSize(16);
                                // The label is anchored at the first vertex, 3 pixels right and
                                // down.
                                canvas.drawText(tmpPolygon.getName(), pixelsArr.get(0).x + 3, pixelsArr.get(0).y + 3, textPaint);
                            }
                        }

                    } else if (geometryBase instanceof net.fennetro.gis.Segment) {

                        // Segments are drawn as open polylines: the path is not closed back to its
                        // start, there is no fill, and a wider 4-pixel magenta stroke makes them
                        // stand out from polygon borders.
                        net.fennetro.gis.Segment tmpSegment = (net.fennetro.gis.Segment) geometryBase;
                        // create pixels array for all coordinates
                        ArrayList<android.graphics.Point> pixelsArr = new ArrayList<>();
                        for (net.fennetro.gis.Coordinate coordinate : tmpSegment.getCoordinateArr()) {
                            pixelsArr.add(mapView.getProjection().toPixels(new GeoPoint(coordinate.getLatE6(), coordinate.getLonE6()), null));
                        }
                        if (pixelsArr.size() > 1) {
                            Path tmpPath = new Path();
                            tmpPath.reset();
                            tmpPath.moveTo(pixelsArr.get(0).x, pixelsArr.get(0).y);
                            for (int i = 1; i < pixelsArr.size(); i++) {
                                tmpPath.lineTo(pixelsArr.get(i).x, pixelsArr.get(i).y);
                            }
                            Paint strokePaint = new Paint();
                            strokePaint.setColor(Color.MAGENTA);
                            strokePaint.setStyle(Paint.Style.STROKE);
                            strokePaint.setStrokeWidth(4);
                            canvas.drawPath(tmpPath, strokePaint);
                            if (tmpSegment.getName() != null) {
                                Paint textPaint = new Paint();
                                textPaint.setColor(Color.CYAN);
                                textPaint.setTextSize(16);
                                canvas.drawText(tmpSegment.getName(), pixelsArr.get(0).x + 3, pixelsArr.get(0).y + 3, textPaint);
                            }
                        }
                    }

                } catch (Throwable t) {
                    // ignore errors while drawing a single geometry
                }
            }
        }
    }
}
