/*
 * Draws a bar chart of signal-to-noise values for the satellites held by a SatellitesManager, one
 * bar per satellite signal, grouped by GNSS source. updateSatelliteInfo drops weak signals, groups
 * the rest in a fixed source order, builds one coloured bar per signal and stores the groups in
 * satelliteFreqTalkerMap. The custom X-axis renderer walks that same ordered map to place a group
 * label under each block, separator lines between blocks and the signal identifier and PRN under
 * each bar, so updateSatelliteInfo must run before the chart is drawn. Touch, zoom, legend and
 * right axis are turned off, so the chart only displays data.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fennetro.nmea.SatellitesManager;
import net.fennetro.util.SatelliteFrequenceInfo;

/**
 * This view is used to show per satellite its SNR (signal/noise ratio)
 */

public class SatelliteSnrBarView extends BarChart {

    /**
     * SNRs under 30 show no value label and others show the rounded value, e.g. 29.9 shows nothing
     * and 34.6 shows "35".
     */
    private IValueFormatter valueFormatter = new IValueFormatter() {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if(value < 30)
                return "";
            return String.valueOf(Math.round(value));
        }
    };

    /**
     * Maps each source name to its satellites in drawing order; it is rebuilt on every update, and
     * its order must match the bar order because the renderer derives label positions from the
     * list sizes.
     */
    private Map<String, ArrayList<SatelliteFrequenceInfo>> satelliteFreqTalkerMap;

    public SatelliteSnrBarView(Context context) {
        super(context);

        getLegend().setEnabled(false);
        setFitBars(false);

        setDescription(null);
        setDoubleTapToZoomEnabled(false);
        setPinchZoom(false);
        setTouchEnabled(false);
        getAxisRight().setEnabled(false);

        // Starts the Y axis at 20, the same threshold below which updateSatelliteInfo drops
        // signals, with a step of 10 between axis values.
        getAxisLeft().setAxisMinimum(20f);
        getAxisLeft().setGranularity(10f);

        getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        getXAxis().setDrawGridLines(false);
        getXAxis().setCenterAxisLabels(true);

        // Replaces the label drawing with group names, separators and per-bar captions, each
        // computed in chart values and then mapped to pixels through mTrans.
        setXAxisRenderer(new XAxisRenderer(getViewPortHandler(), getXAxis(),
                getTransformer(YAxis.AxisDependency.LEFT)) {
            @Override
            protected void drawLabels(Canvas c, float ypos, MPPointF anchor) {
                float labelRotationAngleDegrees = mXAxis.getLabelRotationAngle();

                Paint paintLine = new Paint();
                paintLine.setColor(Color.BLACK);
                paintLine.setTextSize(getPaintAxisLabels().getTextSize() / 2);

                float[] lineStart = new float[]{0,0};
                // Each group spans as many X units as it has bars, starting at -0.5 so bars at
                // whole indices sit centred in their slots; for groups of 3 and 2 bars the first
                // spans -0.5 to 2.5 with its label at 1.0, the second 2.5 to 4.5 with its label at
                // 3.5.
                float prevEnd = -0.5f;
                int index = 0;
                boolean firstLabel = true;
                for(Map.Entry<String, ArrayList<SatelliteFrequenceInfo>> entry : satelliteFreqTalkerMap.entrySet()){
                    float labelStart = prevEnd;
                    float labelEnd = labelStart + entry.getValue().size();
                    float xpos = (labelStart + labelEnd) / 2.f;
                    prevEnd = labelEnd;
                    float[] pos = new float[]{xpos,0};
                    mTrans.pointValuesToPixel(pos);

                    // Only the group label is skipped when its centre lies outside the visible
                    // width; the separator and bar captions below are still drawn.
                    if(mViewPortHandler.isInBoundsX(pos[0]))
                        drawLabel(c, entry.getKey(), pos[0], ypos, anchor, labelRotationAngleDegrees);

                    // separator line between the GNSS groups
                    if(!firstLabel) {
                        lineStart[0] = labelStart;
                        lineStart[1] = getAxisLeft().getAxisMinimum();
                        mTrans.pointValuesToPixel(lineStart);
                        // The separator stands on the group's start boundary at the axis minimum,
                        // so the first group gets none; it runs from 30 px above to 50 px below
                        // that baseline, reaching into the label area.
                        c.drawLine(lineStart[0], lineStart[1]-30, lineStart[0], lineStart[1]+50, paintLine);
                    }
                    firstLabel = false;

                    for(SatelliteFrequenceInfo info : entry.getValue() ){
                        // index counts every satellite across all groups in map order, matching
                        // the bar X values assigned in updateSatelliteInfo; the signal id is drawn
                        // 30 px and the PRN 10 px above the axis base, shifted left to sit roughly
                        // under the bar.
                        float[] valuePos = new float[]{0,getAxisLeft().getAxisMinimum()};
                        valuePos[0] = index;
                        mTrans.pointValuesToPixel(valuePos);
                        c.drawText(info.getSignalIdentifier(),valuePos[0] - 4, valuePos[1]-30,paintLine);
                        c.drawText(info.getPrnNumber(),valuePos[0]-8,valuePos[1]-10,paintLine);
                        index++;
                    }
                }
            }
        });
    }

    public void updateSatelliteInfo(SatellitesManager satellitesManager){

        // A LinkedHashMap keeps the insertion order used below, which both the bar indices and the
        // renderer's group layout follow.
        satelliteFreqTalkerMap = new LinkedHashMap<>();

        // Groups by readable GNSS source; the HashMap's own order does not matter because the
        // known keys are copied out in a fixed order afterwards.
        Map<String, ArrayList<SatelliteFrequenceInfo>> sortMap = new HashMap<>();

        SatelliteFrequenceInfo[] arr = satellitesManager.getSatelliteArr();
        for(SatelliteFrequenceInfo info : arr) {
            //Anything below 20db SNR is considered bad/no signal
            if (info.getSnrI() >= 20) {
                String gnssSourceReadable = info.getGNSSSourceReadable();
                ArrayList<SatelliteFrequenceInfo> sourceArr = sortMap.get(gnssSourceReadable);
                if (sourceArr == null) {
                    sortMap.put(gnssSourceReadable, new ArrayList<>());
                    sourceArr = sortMap.get(gnssSourceReadable);
                }
                sourceArr.add(info);
            }
        }

        // Groups are copied in the fixed order USA, EUR, RUS, CHN; a source with any other name
        // stays in sortMap and is not drawn.
        if(sortMap.containsKey("USA"))
            satelliteFreqTalkerMap.put("USA", sortMap.get("USA"));

        if(sortMap.containsKey("EUR"))
            satelliteFreqTalkerMap.put("EUR", sortMap.get("EUR"));

        if(sortMap.containsKey("RUS"))
            satelliteFreqTalkerMap.put("RUS", sortMap.get("RUS"));

        if(sortMap.containsKey("CHN"))
            satelliteFreqTalkerMap.put("CHN", sortMap.get("CHN"));


        ArrayList<BarEntry> values = new ArrayList<>();
        BarDataSet barDataSet = new BarDataSet(values, "SNR");

        // Clears the data set's default colour list so the single colour added per entry below
        // pairs one-to-one with its bar.
        barDataSet.resetColors();


        int barIndex = 0;
        for(Map.Entry<String, ArrayList<SatelliteFrequenceInfo>> entry : satelliteFreqTalkerMap.entrySet()) {
            for (SatelliteFrequenceInfo info : entry.getValue()) {
                try {
                    // X is the running bar index across all groups, Y the SNR from getSnrF(1), and
                    // the PRN number is carried as the entry's data.
                    BarEntry barEntry = new BarEntry(barIndex, info.getSnrF(1), info.getPrnNumberInt());

                    int color;

                    // the alpha of the bar depends on the signal frequency
                    int signalIdInt = info.getSignalIdentifierInt();
                    // alphaCalc divides the opacity: id 0 starts at 1.0, any other id starts as
                    // its own value, and the per-system switches override the ids they list.
                    float alphaCalc = signalIdInt == 0 ? 1.0f : signalIdInt;
                    if (info.isUSA()) {
                        switch (signalIdInt) {
                            case 0:
                                alphaCalc = 1.2f;
                                break;
                            case 1:
                                alphaCalc = 1.0f;
                                break;
                            case 5:
                                alphaCalc = 1.5f;
                                break;
                            case 6:
                                alphaCalc = 2f;
                                break;
                        }
                    }
                    else if (info.isGLONASS()) {
                        switch (signalIdInt) {
                            case 0:
                                alphaCalc = 1.2f;
                                break;
                            case 1:
                                alphaCalc = 1.0f;
                                break;
                            case 3:
                                alphaCalc =  1.5f;
                                break;
                        }
                    }
                    else if (info.isGALILEO()) {
                        switch (signalIdInt) {
                            case 0:
                                alphaCalc = 1.2f;
                                break;
                            case 2:
                                alphaCalc = 1.0f;
                                break;
                            case 7:
                                alphaCalc =  1.5f;
                                break;
                        }
                    }
                    else if (info.isBEIDOU()) {
                        switch (signalIdInt) {
                            case 0:
                                alphaCalc = 1.2f;
                                break;
                            case 1:
                                alphaCalc = 1.0f;
                                break;
                            case 3:
                                alphaCalc =  1.5f;
                                break;
                        }
                    }

                    // Opacity is 255 divided by alphaCalc, truncated: 1.0 gives 255, 1.2 gives
                    // 212, 1.5 gives 170, 2 gives 127, and an unlisted id of 4 gives 63.
                    int alpha = (int) (255 * (1.f / alphaCalc));
                    // Hue follows the SNR: 35 or more is green, 25 up to 35 yellow, lower red;
                    // e.g. 28 gives yellow with the opacity computed above.
                    if (barEntry.getY() >= 35) {
                        color = Color.GREEN;
                    } else if (barEntry.getY() >= 25) {
                        color = Color.YELLOW;
                    } else {
                        color = Color.RED;
                    }
                    color = Color.argb(alpha, Color.red(color), Color.green(color),
                            Color.blue(color));

                    barDataSet.addEntry(barEntry);
                    barDataSet.addColor(color);
                    barIndex++;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        // The formatter applies to every entry; setData replaces the previous chart data and
        // invalidate schedules a redraw that reruns the custom renderer.
        barDataSet.setValueFormatter(valueFormatter);
        BarData data = new BarData(barDataSet);
        setData(data);

        invalidate();
    }
}
