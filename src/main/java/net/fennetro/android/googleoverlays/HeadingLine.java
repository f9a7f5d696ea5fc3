package net.fennetro.android.googleoverlays;

import android.graphics.Canvas;
import android.graphics.Point;

import net.fennetro.android.ui.colorscheme.I_ColorScheme;
import net.fennetro.gis.HeadingSmoother;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public class HeadingLine {

    /**
     * The line starts 27 px from the position, leaving the marker uncovered, and runs 3000 px so
     * it reaches past the screen edge.
     */
    private static final int HEADINGLINE_START_OFFSET_PX = 27;
    private static final int MAX_LINE_EXTEND_PX = 3000;

    /**
     * Draws the heading line
     *
     * @param canvas     {@link Canvas}
     * @param projection {@link Projection}
     * @param center     {@link GeoPoint}
     * @param smoother   {@link HeadingSmoother}
     * @param colors     {@link I_ColorScheme} with colors for outer and inner line
     */
    public static void drawHeadingLine(final Canvas canvas, final Projection projection, final GeoPoint center, final HeadingSmoother smoother, final I_ColorScheme colors) {
        if (center != null) {
            try {
                // Needs a valid heading smoother and projection. Any failure while drawing is
                // printed and skipped, and the map keeps drawing.
                Point point = projection.toPixels(new GeoPoint(center.getLatitude(), center.getLongitude()), null);
                canvas.save();

                float heading = smoother.getHeading();
                // Folds headings of 360 or more down once, so 370 becomes 10. Rotating around the
                // point makes the vertical line point along the heading.
                canvas.rotate(heading >= 360.0f ? (heading - 360.0f) : heading, point.x, point.y);
                // The outer color is drawn first so the inner line is painted over it along the
                // same path.
                canvas.drawLine(point.x, point.y - HEADINGLINE_START_OFFSET_PX, point.x, point.y - MAX_LINE_EXTEND_PX,
                        colors.getOuterLineColor()); // outer line
                canvas.drawLine(point.x, point.y - HEADINGLINE_START_OFFSET_PX, point.x, point.y - MAX_LINE_EXTEND_PX,
                        colors.getInnerLineColor()); // inner line
                // Restores the canvas so the rotation does not affect overlays drawn later.
                canvas.restore();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
