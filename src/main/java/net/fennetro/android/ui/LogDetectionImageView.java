/*
 * Shows a zoomable image with each log of the current stack outlined as a red circle. A tap
 * removes the log under it or adds one of average size, and the whole pile is outlined in blue.
 * Each onDraw samples eight points on every circle and builds their convex hull, then refines the
 * hull into a surrounding polygon by pushing long edges out towards log points near their
 * midpoints. The hull and polygon fields are written during drawing, so the area and dimension
 * getters read whatever the last draw with at least one log produced. saveResultTo renders the
 * circles onto a full-resolution JPEG copy of the image.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import dk.pritavan.logdetection.Log;
import dk.pritavan.logdetection.Stack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.twod.Vector2D;
import org.apache.commons.math3.geometry.euclidean.twod.hull.ConvexHull2D;
import org.apache.commons.math3.geometry.euclidean.twod.hull.ConvexHullGenerator2D;
import org.apache.commons.math3.geometry.euclidean.twod.hull.MonotoneChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogDetectionImageView extends PhotoView {
    /**
     * Shared by all instances and used only to record tap positions.
     */
    private static transient Logger log = LoggerFactory.getLogger(LogDetectionImageView.class);

    private Paint circlePaint = new Paint();
    private Paint polygonPaint = new Paint();

    private Stack stack;

    // Convex hull related
    private ConvexHull2D convexHull2;
    /**
     * Hull vertices plus the points inserted by postProcessPointsIter, in image pixel coordinates;
     * null until the first refinement runs.
     */
    private ArrayList<Vector2D> surroundingPolygon;
    /**
     * Counts refinement passes so that postProcessPoints can stop after 50 passes even if points
     * keep being added.
     */
    private int iterationCount=0;


    public LogDetectionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LogDetectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LogDetectionImageView(Context context) {
        super(context);
        init();
    }

    public void setStack(Stack stack) {
        this.stack = stack;
        invalidate();
    }

    private void init() {
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setStrokeWidth(3f);
        this.circlePaint.setColor(Color.RED);

        this.polygonPaint.setStyle(Paint.Style.STROKE);
        this.polygonPaint.setStrokeWidth(3f);
        this.polygonPaint.setColor(Color.BLUE);
        this.polygonPaint.setAlpha(200);

        // PhotoView reports the tap as fractions of the image, so scaling by the drawable's
        // intrinsic size gives image pixel coordinates, the same space onDraw uses for the log
        // centres.
        this.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                if (stack == null) return;
                addOrRemoveLog(x * getDrawable().getIntrinsicWidth(), y * getDrawable().getIntrinsicHeight());
            }
        });
    }

    /**
     * Draws the image at its intrinsic size into an off-screen bitmap, adds the circles in image
     * coordinates with no zoom applied, and writes a JPEG at quality 90; setStack must have been
     * called first.
     */
    public void saveResultTo(File target) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas gCan = new android.graphics.Canvas(bitmap);
        getDrawable().draw(gCan);

        for (Log l: stack.getLogs()) {
            gCan.drawCircle(l.getCentre().x, l.getCentre().y, l.getDiameterInPixels() / 2f, this.circlePaint);
        }

        FileOutputStream out = new FileOutputStream(target);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        bitmap.recycle();
        System.gc();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (stack == null) return;

        c.save();

        // Replacing the canvas matrix with the image matrix lets circles be given in image pixels
        // while still following zoom and pan; the save and restore around it undo the change for
        // later drawing.
        c.setMatrix(this.getImageMatrix());

        for (Log l: stack.getLogs()) {
            c.drawCircle(l.getCentre().x, l.getCentre().y, l.getDiameterInPixels() / 2f, this.circlePaint);
        }

        // Drawing the polygon also recomputes convexHull2 and surroundingPolygon on every frame.
        drawPolygon(c);

        c.restore();
    }

    public void drawPolygon(Canvas c) {
        if (updateConvexHull() == false) {
            return;
        }
        postProcessPoints();
        Path path = new Path();
        // Starting at the last vertex and drawing a line to every vertex, including the first,
        // closes the outline.
        path.setLastPoint((float)surroundingPolygon.get(surroundingPolygon.size()-1).getX(),(float)surroundingPolygon.get(surroundingPolygon.size()-1).getY());

        for (Vector2D curr :  surroundingPolygon) {
            path.lineTo((float)curr.getX(),(float)curr.getY());
        }

        c.drawPath(path, polygonPaint);
    }

    /**
     * Checks logs in stack order and removes the first one whose circle strictly contains the
     * point, so a tap inside overlapping circles removes the lower-indexed log. Otherwise it adds
     * a log of average diameter centred on the point, then redraws.
     */
    public void addOrRemoveLog(float x, float y) {
        log.info("Add/Remove log at location " + x + "," + y);
        Log found = null;

        int foundIndex = -1;
        for (int i=0;i<this.stack.getCount() && found == null;i++) {
            Log l = this.stack.getLogs().get(i);

            PointF centre = l.getCentre();
            float distance = (float) Math.sqrt(Math.pow(centre.x - x,2) + Math.pow(centre.y - y, 2));
            if (distance < l.getDiameterInPixels() / 2f) {
                found = l;
                foundIndex = i;
            }
        }

        if (found != null) {
            this.stack.removeLog(foundIndex);
        } else {
            // New logs get the average diameter. For diameters 40 and 60 this gives 20 + 30 = 50.
            // An empty stack has no diameter to average, so no log is added.
            if (stack.getCount() == 0) return;
            float logDiameter = 0;
            for (Log currLog : stack.getLogs()) {
                // Add log of average diameter
                logDiameter += (currLog.getDiameterInPixels() / stack.getCount());
            }
            float logRadius = logDiameter / 2;
            // The casts truncate toward zero: a tap at (100.7, 50.2) with radius 25 gives the
            // square (75, 25, 125, 75).
            Rect dRect = new Rect((int)(x-logRadius), (int)(y - logRadius), (int)(x +logRadius), (int)(y + logRadius));
            this.stack.addLog(new Log(dRect));
        }
        invalidate();
    }

    /**
     * Returns false when there are fewer than three points, which happens only with an empty stack
     * since each log adds eight; convexHull2 then keeps its previous value.
     */
    public Boolean updateConvexHull() {
        ArrayList<Vector2D> points = getCollectionOfPointsOnLogs();
        if (points.size() < 3) {
            return false;
        }

        ConvexHullGenerator2D generator = new MonotoneChain();
        this.convexHull2 = generator.generate(points);
        return true;
    }

    /**
     * Samples each circle at 45-degree steps, starting at +x and turning towards +y. 0.70710678118
     * is cos 45°, so for radius 10 at the origin the diagonal point is (7.07, 7.07).
     */
    public  ArrayList<Vector2D> getCollectionOfPointsOnLogs() {
        ArrayList<Vector2D> points = new ArrayList<>();
        for (Log l : this.stack.getLogs()) {
            // move a point along each of the 8 line orientations
            double lradius = l.getDiameterInPixels() / 2f;
            double lradius_sqrt2_2 = lradius * 0.70710678118;
            double lcentre_x = l.getCentre().x;
            double lcentre_y = l.getCentre().y;

            points.add(new Vector2D(lcentre_x + lradius,lcentre_y));
            points.add(new Vector2D(lcentre_x + lradius_sqrt2_2,lcentre_y + lradius_sqrt2_2));
            points.add(new Vector2D(lcentre_x ,lcentre_y + lradius));
            points.add(new Vector2D(lcentre_x - lradius_sqrt2_2,lcentre_y + lradius_sqrt2_2));
            points.add(new Vector2D(lcentre_x - lradius,lcentre_y));
            points.add(new Vector2D(lcentre_x - lradius_sqrt2_2,lcentre_y - lradius_sqrt2_2));
            points.add(new Vector2D(lcentre_x ,lcentre_y - lradius));
            points.add(new Vector2D(lcentre_x + lradius_sqrt2_2,lcentre_y - lradius_sqrt2_2));
        }
        return points;
    }

    //Methods to get parameters associated with the hull
    public double getAreaFromHull() {
        // Needs a prior successful updateConvexHull; the region's size is the hull's area in
        // square image pixels.
        return convexHull2.createRegion().getSize();
    }

    public double getXdimFromHull() {
        return getXexpansion(new ArrayList<>(Arrays.asList(this.convexHull2.getVertices())));
    }

    public double getYdimFromHull() {
        return getYexpansion(new ArrayList<>(Arrays.asList(this.convexHull2.getVertices())));
    }

    //Methods to get parameters associated with the surrounding polygon
    public double getAreaFromSurPolygon() {
        // Needs postProcessPoints to have run, as it does during a draw with at least one log.
        return area();
    }

    public double getXdimFromSurPolygon() {
        return getXexpansion(this.surroundingPolygon);
    }

    public double getYdimFromSurPolygon() {
        return getYexpansion(this.surroundingPolygon);
    }

    /**
     * Width of the vertices' bounding box. The list must not be empty, because the first vertex
     * seeds both bounds.
     */
    private double getXexpansion(List<Vector2D> vertices) {
        double min = vertices.get(0).getX();
        double max = vertices.get(0).getX();
        for(Vector2D curr : vertices) {
            double currx = curr.getX();
            if (currx > max) {
                max = currx;
            }
            if (currx < min) {
                min = currx;
            }
        }
        return (max - min);
    }

    /**
     * Same as getXexpansion, but on y.
     */
    private double getYexpansion(List<Vector2D> vertices) {
        double min = vertices.get(0).getY();
        double max = vertices.get(0).getY();
        for(Vector2D curr : vertices) {
            double currx = curr.getY();
            if (currx > max) {
                max = currx;
            }
            if (currx < min) {
                min = currx;
            }
        }
        return (max - min);
    }

    //Methods for post processing points relating to the surrounding polygon
    public void postProcessPoints() {

        // Each refinement restarts from the current hull's vertices, so points inserted earlier
        // are dropped.
        this.surroundingPolygon = new ArrayList<>(Arrays.asList(this.convexHull2.getVertices()));

        this.iterationCount=0;
        Boolean processing = true;
        // Stops when a pass inserts nothing or after 50 passes, whichever comes first.
        while (processing && this.iterationCount < 50 ) {
            processing = postProcessPointsIter();
        }
    }

    public ArrayList<Vector2D> getSurroundingPolygon(){
        return this.surroundingPolygon;
    }

    /**
     * One pass over every edge, wrapping from the last vertex to the first. Each vertex is kept,
     * and an edge longer than the first log's diameter gets at most one new point, inserted right
     * after its start vertex. The polygon is replaced only when something was inserted.
     */
    Boolean postProcessPointsIter() {
        this.iterationCount++;

        Boolean pointsadded= false;
        int count = surroundingPolygon.size();

        ArrayList<Vector2D> tempPolygon = new ArrayList<>();
        ArrayList<Vector2D> tempChecked = new ArrayList<>();

        // Threshold edge length: the diameter of the first log in the stack.
        double smallestDiameter = stack.getLogs().get(0).getDiameterInPixels();

        for(int i = 0; i < count; i++) {

            Vector2D v1 = this.surroundingPolygon.get(i);
            Vector2D v2 = this.surroundingPolygon.get((i + 1) % count);
            Vector2D v0 = v1;
            tempPolygon.add(v1);
            double distv1v2 = v1.distance(v2);

            if (distv1v2 > smallestDiameter){
                Vector2D vMid = v1.add(v2).scalarMultiply(0.5);
                // Searching within half the edge length minus one pixel keeps the edge's own
                // endpoints out of the candidates, since they sit exactly half the edge length
                // from the midpoint.
                ArrayList<Vector2D> canditates = findPointsOnLogsCloseTo(vMid, distv1v2 / 2 - 1);
                Vector2D vk = findOutmostPointFromCanditates(canditates, v0, vMid);

                if (vk != null) {
                    tempPolygon.add(vk);
                    pointsadded = true;
                }

                //Clear the candidate point collection
                canditates.clear();
            }
        }

        if (pointsadded == false) {
            return false;
        }
        //Update the polygon with the generated points
        this.surroundingPolygon = tempPolygon;
        return true;
    }

    /**
     * Recomputes all log points on each call and returns those strictly closer than maxDistance; a
     * negative maxDistance gives an empty list.
     */
    public ArrayList<Vector2D> findPointsOnLogsCloseTo(Vector2D pointOfInterest, double maxDistance){
        ArrayList<Vector2D> candidates = new ArrayList<>();

        ArrayList<Vector2D> logpoints = getCollectionOfPointsOnLogs();

        for ( Vector2D curr: logpoints) {
            double distToPoint = curr.distance(pointOfInterest);
            if (distToPoint < maxDistance){
                candidates.add(curr);
            }
        }
        return candidates;
    }

    /**
     * Returns null when there are no candidates. Otherwise it returns the candidate with the
     * largest signed cross product v0.crossProduct(candidate, vMid), keeping the earliest one on
     * ties.
     */
    public Vector2D findOutmostPointFromCanditates(ArrayList<Vector2D> canditates, Vector2D v0, Vector2D vMid){
        Vector2D outmostPoint;
        if (canditates.size() == 0){
            return null;
        } else {
            outmostPoint = canditates.get(0);
            double maxValue = v0.crossProduct(outmostPoint,vMid);
            for (Vector2D curr: canditates) {
                Double crossvalue = v0.crossProduct(curr,vMid);
                if (crossvalue > maxValue){
                    maxValue = crossvalue;
                    outmostPoint = curr;
                }
            }
            return outmostPoint;
        }
    }

    //Code for calculating area of surrounding Polygon
    private double area() {
        // Shoelace formula in the form: the sum of x_i times (y_next minus y_previous), halved,
        // with the first and last vertices wrapping around. For the unit square
        // (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and 0, giving 2/2 = 1. It needs at least
        // two vertices.
        double area = 0;
        for (int i=0; i < this.surroundingPolygon.size(); i++) {
            if (i == 0) {
                area +=  this.surroundingPolygon.get(i).getX()
                        * (this.surroundingPolygon.get(i+1).getY()
                        - this.surroundingPolygon.get(this.surroundingPolygon.size() -1).getY());
            } else if (i == this.surroundingPolygon.size() - 1) {
                area +=  this.surroundingPolygon.get(i).getX()
                        * (this.surroundingPolygon.get(0).getY()
                        - this.surroundingPolygon.get(i-1).getY());
            } else {
                area +=  this.surroundingPolygon.get(i).getX()
                        * (this.surroundingPolygon.get(i+1).getY()
                        - this.surroundingPolygon.get(i-1).getY());
            }
        }
        return Math.abs(area/2);
    }

}
