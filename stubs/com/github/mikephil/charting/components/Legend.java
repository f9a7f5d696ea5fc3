/*
 * Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart, not served by any
 * registry here): whether the chart shows the names and colours of its data sets.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
