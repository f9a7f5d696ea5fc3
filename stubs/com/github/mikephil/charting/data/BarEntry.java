/*
 * Stand-in for com.github.mikephil.charting.data.BarEntry (MPAndroidChart, not served by any
 * registry here): one bar, its height y at position x.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y, null);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
