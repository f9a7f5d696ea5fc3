/*
 * Stand-in for com.github.mikephil.charting.components.AxisBase (MPAndroidChart, not served by any
 * registry here): an axis with its range (from the data unless set), its labels and their text.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase {

    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean centerAxisLabels;
    private float granularity = 1f;
    private int labelCount = 6;
    private boolean forceLabelCount;
    private Float customMinimum, customMaximum;
    private float minimum, maximum = 1f;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** Labels then sit in the middle of the step that starts at their value. */
    public void setCenterAxisLabels(boolean centerAxisLabels) {
        this.centerAxisLabels = centerAxisLabels;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }

    /** The smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** About that many labels; exactly that many, evenly from minimum to maximum, if forced. */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabelCount = force;
    }

    public void setAxisMinimum(float min) {
        customMinimum = min;
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = max;
        maximum = max;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** Sets the range from the data where no minimum or maximum was set. */
    public void calculate(float dataMin, float dataMax) {
        minimum = customMinimum != null ? customMinimum : dataMin;
        maximum = customMaximum != null ? customMaximum : dataMax;
        if (maximum <= minimum) {
            maximum = minimum + 1f;
        }
    }

    /** The step between two labels. */
    public float getLabelStep() {
        float range = maximum - minimum;
        if (forceLabelCount) {
            return labelCount > 1 ? range / (labelCount - 1) : range;
        }
        // A round step (1, 2 or 5 times a power of ten) giving about labelCount labels
        double raw = range / Math.max(1, labelCount - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw / magnitude > 5 ? 10 * magnitude : raw / magnitude > 2 ? 5 * magnitude
                : raw / magnitude > 1 ? 2 * magnitude : magnitude;
        return (float) Math.max(step, granularity);
    }

    /** The values of the labels, from the first step at or above the minimum up to the maximum. */
    public float[] getLabelValues() {
        float step = getLabelStep();
        if (!(step > 0)) {
            return new float[] {minimum};
        }
        float first = forceLabelCount ? minimum : (float) (Math.ceil(minimum / step) * step);
        int count = (int) Math.floor((maximum - first) / step + 1e-4) + 1;
        float[] values = new float[Math.max(0, count)];
        for (int i = 0; i < values.length; i++) {
            values[i] = first + i * step;
        }
        return values;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return new DecimalFormat("0.##").format(value);
    }
}
