/*
 * Holds one detected log end as its bounding rectangle. The centre and the pixel diameter are
 * computed from the rectangle on each call, and the diameter is multiplied by a scale factor,
 * which starts at 1.
 */
package dk.pritavan.logdetection;

import android.graphics.PointF;
import android.graphics.Rect;

public class Log {

    public enum DetectionType {
        AUTO, MANUAL
    }

    private float diameterInPixels;
    private PointF centre;
    private float scaleFactor;

    public float getDiameterScaled() {
        return getDiameterInPixels() * scaleFactor;
    }

    public float getDiameterInPixels() {
        // Sums in double so large sides cannot overflow int, e.g. a 40 by 50 rectangle gives 45.
        return (float) (((double) detectionRectangle.width() + detectionRectangle.height()) / 2.0);
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public PointF getCentre() {
        return new PointF(detectionRectangle.exactCenterX(), detectionRectangle.exactCenterY());
    }

    private DetectionType detectionType = DetectionType.AUTO;

    public Log(Rect ldrs) {
        detectionRectangle = ldrs;
        scaleFactor = 1;
    }

    private Rect detectionRectangle;

    public Rect getDetectionRectangle() {
        return detectionRectangle;
    }
}
