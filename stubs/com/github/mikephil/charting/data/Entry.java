/*
 * Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart, not served by any
 * registry here): one value of a chart at a position on the x axis, with optional data.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public Object getData() {
        return data;
    }
}
