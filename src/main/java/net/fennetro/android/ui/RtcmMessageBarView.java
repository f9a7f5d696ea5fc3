/*
 * Bar chart of RTCM message counts from the Bluetooth RTK provider, with a green bar for messages
 * received and a red bar for CRC failures side by side for each message type. update gathers the
 * types from both count maps in ascending order and places the i-th type at x index i. The axis
 * formatter turns an x position back into a type label through the shared currRtcmTypes array. The
 * constructor sets the chart's look and runs update once; update must be called again to refresh.
 */
package net.fennetro.android.ui;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;

public class RtcmMessageBarView extends BarChart {
    /**
     * Message types in the order of the current bar groups, read by the axis label formatter; null
     * until update finds a provider.
     */
    private Integer currRtcmTypes[] = null;

    public RtcmMessageBarView(Context context) {
        super(context);

        getLegend().setEnabled(false);
        setFitBars(false);
        setDescription(null);
        setDoubleTapToZoomEnabled(false);
        setPinchZoom(false);
        setTouchEnabled(false);

        getAxisRight().setEnabled(false);

        getXAxis().setCenterAxisLabels(true);
        getXAxis().setAxisMinimum(0f);
        getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        getXAxis().setDrawGridLines(false);
        getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Centred labels fall between integer ticks, such as 0.5 or 1.5, so flooring gives
                // the group index; positions past the last type get an empty label.
                final int idx = (int) Math.floor(value);
                if (currRtcmTypes == null ||
                        idx < 0 || idx >= currRtcmTypes.length)
                    return "";
                return "" + currRtcmTypes[idx];
            }
        });

        update();
    }

    public void update() {
        // Until this provider exists, no bars are drawn and currRtcmTypes stays null.
        RtkLocationProvider provider = (RtkLocationProvider) FennetroLocationManager2.getInstance().getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
        if (provider == null)
            return;

        Map<Integer, Integer> allRtcmReceived = provider.getRtcmReceived();
        Map<Integer, Integer> allRtcmCrcFailCounts = provider.getRtcmCrcFailCounts();
        // The TreeSet merges the types seen in either map and sorts them, so a type with only
        // failures still gets a pair of bars, with a received count of 0.
        Set<Integer> allRtcmTypes = new TreeSet<Integer>();
        allRtcmTypes.addAll(allRtcmReceived.keySet());
        allRtcmTypes.addAll(allRtcmCrcFailCounts.keySet());
        currRtcmTypes = allRtcmTypes.toArray(new Integer[allRtcmTypes.size()]);

        ArrayList<BarEntry> yVals = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();

        BarDataSet set1, set2;
        int idx = 0;
        for (int msgType : allRtcmTypes) {
            yVals.add(new BarEntry(idx, allRtcmReceived.containsKey(msgType) ? allRtcmReceived.get(msgType) : 0));
            yVals2.add(new BarEntry(idx, allRtcmCrcFailCounts.containsKey(msgType) ? allRtcmCrcFailCounts.get(msgType) : 0));
            idx++;
        }

        set1 = new BarDataSet(yVals, "RTCM");

        set2 = new BarDataSet(yVals2, "FAIL");

        set1.setColor(Color.GREEN);
        set2.setColor(Color.RED);

        BarData data = new BarData();
        data.addDataSet(set1);
        data.addDataSet(set2);
        data.setBarWidth(0.30f);
        data.setValueFormatter(valueFormatter);

        setData(data);
        // A bar width of 0.30, bar space of 0.1 and group space of 0.2 make each group 2 × (0.30 +
        // 0.1) + 0.2 = 1.0 wide, so group i fills x from i to i + 1, matching the axis maximum
        // below.
        groupBars(0f, 0.2f, 0.1f);

        getXAxis().setAxisMaximum(allRtcmTypes.size());
        // Forcing one label per integer from 0 to the type count spaces the labels one unit apart,
        // and centring moves each to the middle of a group. For three types the labels sit at 0.5,
        // 1.5 and 2.5, plus one at 3.5 that formats as empty.
        getXAxis().setLabelCount(allRtcmTypes.size() + 1, true);

        invalidate();
    }

    /**
     * Shows bar values as whole counts.
     */
    private IValueFormatter valueFormatter = new IValueFormatter() {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return String.valueOf(Math.round(value));
        }
    };
}
