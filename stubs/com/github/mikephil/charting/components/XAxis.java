/*
 * Stand-in for com.github.mikephil.charting.components.XAxis (MPAndroidChart, not served by any
 * registry here): the horizontal axis, with its labels above or below the bars.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Labels are drawn upright. */
    public float getLabelRotationAngle() {
        return 0f;
    }
}
