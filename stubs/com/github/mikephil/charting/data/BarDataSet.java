/*
 * Stand-in for com.github.mikephil.charting.data.BarDataSet (MPAndroidChart, not served by any
 * registry here): a named series of bars with their colours (the i-th bar takes colour i, the
 * colours repeating) and the formatter of their value texts.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

    private final List<BarEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private IValueFormatter valueFormatter;

    /** Keeps the given list: entries added later go into it. */
    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public void addEntry(BarEntry entry) {
        entries.add(entry);
    }

    public List<BarEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void addColor(int color) {
        colors.add(color);
    }

    public void resetColors() {
        colors.clear();
    }

    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    public int getColor(int index) {
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
