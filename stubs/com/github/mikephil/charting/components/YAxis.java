/*
 * Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart, not served by any
 * registry here): a vertical axis, on the left or right of the bars.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }
}
