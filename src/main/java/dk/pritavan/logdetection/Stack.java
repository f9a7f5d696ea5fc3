package dk.pritavan.logdetection;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The logs detected on one stack photograph, and the stack extent derived from their rectangles.
 */
public class Stack {

    private LogDetection logDetector;

    // The image of the stack on which detection was run
    private String imagePath;

    // The logs that constitute the stack
    private ArrayList<Log> logs;

    // The width of the stack in meters
    private float stackWidthInMeters;

    private Stack(){

    }

    private Log stackStartLog;
    private Log stackEndLog;

    /**
     * Instantiates a new Stack object for the image at imagePath
     * @param imagePath Image path to the photograph of the stack.
     */
    public Stack(Context context, String imagePath){
        logDetector = new LogDetection(context);
        this.imagePath = imagePath;
    }

    /**
     * Instantiates a new Stack object.
     * This constructor should ONLY be used in combination with the detectLogs[String] method
     */
    public Stack(Context context){
        logDetector = new LogDetection(context);
    }

    /**
     * Detects the logs on the supplied image
     * @param imagePath Image path to the photograph of the stack.
     */
    public void detectLogs(String imagePath){
        // The path is stored before detection runs. If detection throws, logs keeps its previous
        // value, which is an empty list before any successful detection.
        this.imagePath = imagePath;
        try {
            this.logs = logDetector.detectLogs(imagePath);
        } catch (Exception e){
            e.printStackTrace();
            if (this.logs == null) {
                this.logs = new ArrayList<>();
            }
        }
    }

    /**
     * Detects the logs on the supplied image.
     * This method should ONLY be called if this object has an image path
     */
    public void detectLogs(){
        try {
            this.logs = logDetector.detectLogs(this.imagePath);
        } catch (Exception e){
            e.printStackTrace();
            if (this.logs == null) {
                this.logs = new ArrayList<>();
            }
        }

    }

    /**
     * Returns the live list, so changes made by the caller affect the count and the stack extent.
     */
    public ArrayList<Log> getLogs(){
        return this.logs;
    }

    /**
     * Adds a log to this object
     * @param log The log to add
     */
    public void addLog(Log log){
        this.logs.add(log);
    }

    /**
     * Removes a log by index parameter
     */
    public Log removeLog(int idx){
        // An out-of-range idx throws IndexOutOfBoundsException.
        Log logToBeRemoved = this.logs.get(idx);
        this.logs.remove(idx);
        return logToBeRemoved;
    }

    /**
     * Removes a log by PointF parameter. This locates the nearest log to the supplied point and removes it.
     * If none were found, returns null.
     * @param point The point near the log to remove
     */
    public Log removeLog(PointF point) {
        int idx = nearestNeighborSearch(point);
        // -1 only when the list is empty.
        if(idx > -1) {
            Log log = logs.get(idx);
            logs.remove(idx);

            return log;
        } else {
            return null;
        }
    }


    /**
     * Finds the log whose rectangle centre is closest to the point. Squared distances are
     * compared, so no square root is needed. For example, point (3,4) against centre (0,0) gives
     * 25. The strict comparison keeps the earliest log on ties.
     */
    private int nearestNeighborSearch(PointF pointF){
        int bestidx = -1;
        double bestDistSquared = Double.MAX_VALUE;

        for (int i = 0; i < logs.size(); i++) {
            Log log = logs.get(i);
            Rect rect = log.getDetectionRectangle();

            // Rect centres are integers, so odd-sized rectangles are rounded.
            Point center = new Point(rect.centerX(), rect.centerY());
            double distSquared = Math.pow(pointF.x - center.x, 2) + Math.pow(pointF.y - center.y, 2);

            if(distSquared < bestDistSquared) {
                bestDistSquared = distSquared;
                bestidx = i;
            }
        }

        return bestidx;
    }

    /**
     * Gets the number of logs in the stack
     */
    public int getCount(){
        return logs.size();
    }

    /**
     * Gets the width of the stack in pixels
     * @return The width in pixels
     */
    public double getStackWidthInPixels(){

        Point stackStart = getStackStart();
        Point stackStop = getStackStop();

        // Euclidean distance. For example, start (0,10) and stop (30,50) give 50.
        return Math.sqrt(Math.pow(stackStart.x - stackStop.x, 2) + Math.pow(stackStart.y - stackStop.y, 2));
    }

    /**
     * Gets the starting point of the stack. This is the left edge of the left most rectangle, at its vertical center.
     * @return The left edge point of the left most log
     */
    public Point getStackStart(){
        // Recomputed on every call, so added or removed logs are reflected. Needs at least one
        // log.
        updateCharacteristics();

        // centerX minus half the width equals left up to integer rounding. For example, left 10
        // and right 21 give 15 - 5 = 10.
        return new Point(stackStartLog.getDetectionRectangle().centerX() - (stackStartLog.getDetectionRectangle().width() / 2), stackStartLog.getDetectionRectangle().centerY());
    }

    /**
     * Gets the stop point of the stack. This is the right edge of the right most rectangle, at its vertical center.
     * @return The right edge point of the right most log
     */
    public Point getStackStop(){
        updateCharacteristics();

        return new Point(stackEndLog.getDetectionRectangle().centerX() + (stackEndLog.getDetectionRectangle().width() / 2), stackEndLog.getDetectionRectangle().centerY());
    }

    /**
     * Updates various characteristics of the stack such as the starting point.
     */
    private void updateCharacteristics(){
        // The extreme sentinels make the first log set both ends. Strict comparisons keep the
        // earliest log when edges tie.
        int idxStart = Integer.MAX_VALUE;
        int idxEnd = Integer.MIN_VALUE;
        for (Log log : logs) {
            if(log.getDetectionRectangle().left < idxStart) {
                idxStart = log.getDetectionRectangle().left;
                this.stackStartLog = log;
            }
            if(log.getDetectionRectangle().right > idxEnd){
                idxEnd = log.getDetectionRectangle().right;
                this.stackEndLog = log;
            }
        }
    }

    /**
     * Gets the width of the stack in meters, if it exists. If no value has been set, returns 0.
     * @return The stack width in meters (0 if none)
     */
    public float getStackWidthInMeters(){
        return this.stackWidthInMeters;
    }

    /**
     * Sets the stack width in meters
     */
    public void setStackWidthInMeters(float stackWidthInMeters){
        this.stackWidthInMeters = stackWidthInMeters;
    }


}
