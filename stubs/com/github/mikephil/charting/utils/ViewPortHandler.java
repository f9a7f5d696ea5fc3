/*
 * Stand-in for com.github.mikephil.charting.utils.ViewPortHandler (MPAndroidChart, not served by
 * any registry here): the rectangle, in pixels, that a chart draws its bars in.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {

    private final RectF content = new RectF();

    public RectF getContentRect() {
        return content;
    }

    public boolean isInBoundsX(float x) {
        return x >= content.left && x <= content.right;
    }
}
