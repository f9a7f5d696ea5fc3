/*
 * Stand-in for com.github.mikephil.charting.data.BarData (MPAndroidChart, not served by any
 * registry here): the bar series of a chart and the width of their bars (in x units).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {

    private final List<BarDataSet> dataSets = new ArrayList<>();
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    public void addDataSet(BarDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /** Sets the formatter of every series added so far. */
    public void setValueFormatter(IValueFormatter formatter) {
        for (BarDataSet set : dataSets) {
            set.setValueFormatter(formatter);
        }
    }

    /**
     * Puts the i-th bars of all series side by side as group i, from fromX on: each group holds a
     * slot of bar width plus barSpace per series, with half the groupSpace on either side.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float slot = barWidth + barSpace;
        float groupWidth = dataSets.size() * slot + groupSpace;
        for (int j = 0; j < dataSets.size(); j++) {
            List<BarEntry> entries = dataSets.get(j).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                entries.get(i).setX(fromX + i * groupWidth + groupSpace / 2 + j * slot + slot / 2);
            }
        }
    }
}
