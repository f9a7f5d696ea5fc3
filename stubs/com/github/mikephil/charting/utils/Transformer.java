/*
 * Stand-in for com.github.mikephil.charting.utils.Transformer (MPAndroidChart, not served by any
 * registry here): maps chart values to pixels of the view port.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {

    private final ViewPortHandler viewPortHandler;
    private float xMin, xMax, yMin, yMax;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void setRanges(float xMin, float xMax, float yMin, float yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    /** Turns x, y value pairs in place into pixel positions; y grows upwards. */
    public void pointValuesToPixel(float[] pts) {
        RectF content = viewPortHandler.getContentRect();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = content.left + (pts[i] - xMin) / (xMax - xMin) * content.width();
            pts[i + 1] = content.bottom - (pts[i + 1] - yMin) / (yMax - yMin) * content.height();
        }
    }
}
