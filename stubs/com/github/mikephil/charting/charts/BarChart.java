/*
 * Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart, not served by any
 * registry here): a View that draws the bars it is given, with their value texts, a left and a
 * right value axis, the x axis labels, grid lines, a legend and a description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class BarChart extends View {

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Transformer leftTransformer = new Transformer(viewPortHandler);
    private final Transformer rightTransformer = new Transformer(viewPortHandler);
    private final Legend legend = new Legend();
    private XAxisRenderer xAxisRenderer;
    private BarData data;
    private String description;
    private boolean fitBars;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Paint barPaint = new Paint();
    private final float gap;

    public BarChart(Context context) {
        super(context);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        gap = textSize / 2;
        textPaint.setTextSize(textSize);
        textPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.LTGRAY);
        xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, leftTransformer);
        xAxisRenderer.getPaintAxisLabels().setTextSize(textSize);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** A text drawn in the bottom right corner; null for none. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** With fitted bars the x range reaches half a bar beyond the first and last bar. */
    public void setFitBars(boolean fitBars) {
        this.fitBars = fitBars;
    }

    /** This chart has no zoom or touch gestures, so there is nothing to switch. */
    public void setPinchZoom(boolean enabled) {
    }

    /** This chart has no zoom or touch gestures, so there is nothing to switch. */
    public void setTouchEnabled(boolean enabled) {
    }

    /** This chart has no zoom or touch gestures, so there is nothing to switch. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setData(BarData data) {
        this.data = data;
    }

    /** See BarData.groupBars; needs the data set first. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        data.groupBars(fromX, groupSpace, barSpace);
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? leftTransformer : rightTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        this.xAxisRenderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateRanges();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;

        // The view port leaves room for the axis labels, the value texts, legend and description
        RectF content = viewPortHandler.getContentRect();
        content.set(gap + axisLabelWidth(axisLeft), gap + lineHeight, getWidth() - gap - axisLabelWidth(axisRight),
                getHeight() - gap);
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= lineHeight + gap;
            } else {
                content.top += lineHeight + gap;
            }
        }
        if (legend.isEnabled() || description != null) {
            content.bottom -= lineHeight + gap;
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }
        leftTransformer.setRanges(xAxis.getAxisMinimum(), xAxis.getAxisMaximum(), axisLeft.getAxisMinimum(), axisLeft.getAxisMaximum());
        rightTransformer.setRanges(xAxis.getAxisMinimum(), xAxis.getAxisMaximum(), axisRight.getAxisMinimum(), axisRight.getAxisMaximum());

        drawValueAxis(canvas, axisLeft, leftTransformer, content.left - gap, Paint.Align.RIGHT);
        drawValueAxis(canvas, axisRight, rightTransformer, content.right + gap, Paint.Align.LEFT);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float value : xAxis.getLabelValues()) {
                float[] point = {value, 0};
                leftTransformer.pointValuesToPixel(point);
                canvas.drawLine(point[0], content.top, point[0], content.bottom, linePaint);
            }
        }
        canvas.save();
        canvas.clipRect(content);
        drawBars(canvas);
        canvas.restore();
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        if (xAxis.isEnabled()) {
            xAxisRenderer.renderAxisLabels(canvas, gap);
        }
        drawLegendAndDescription(canvas, getHeight() - gap - metrics.descent);
    }

    /** Axis ranges from the data: all bars on x, from zero (or below) to the highest bar on y. */
    private void calculateRanges() {
        float xMin = 0, xMax = 1, yMin = 0, yMax = 0;
        boolean any = false;
        if (data != null) {
            for (BarDataSet set : data.getDataSets()) {
                for (BarEntry entry : set.getEntries()) {
                    xMin = any ? Math.min(xMin, entry.getX()) : entry.getX();
                    xMax = any ? Math.max(xMax, entry.getX()) : entry.getX();
                    yMin = Math.min(yMin, entry.getY());
                    yMax = Math.max(yMax, entry.getY());
                    any = true;
                }
            }
            if (any && fitBars) {
                xMin -= data.getBarWidth() / 2;
                xMax += data.getBarWidth() / 2;
            }
        }
        xAxis.calculate(xMin, xMax);
        // Some room above the highest bar for its value text
        yMax += (yMax - yMin) * 0.1f;
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);
    }

    private float axisLabelWidth(YAxis axis) {
        if (!axis.isEnabled()) {
            return 0;
        }
        float width = 0;
        for (float value : axis.getLabelValues()) {
            width = Math.max(width, textPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width + gap;
    }

    private void drawValueAxis(Canvas canvas, YAxis axis, Transformer transformer, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        textPaint.setTextAlign(align);
        for (float value : axis.getLabelValues()) {
            float[] point = {0, value};
            transformer.pointValuesToPixel(point);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, point[1], content.right, point[1], linePaint);
            }
            canvas.drawText(axis.getFormattedLabel(value), x, point[1] - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawBars(Canvas canvas) {
        if (data == null) {
            return;
        }
        float halfWidth = data.getBarWidth() / 2;
        float base = Math.max(axisLeft.getAxisMinimum(), Math.min(0, axisLeft.getAxisMaximum()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int j = 0; j < data.getDataSets().size(); j++) {
            BarDataSet set = data.getDataSets().get(j);
            IValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                float[] rect = {entry.getX() - halfWidth, entry.getY(), entry.getX() + halfWidth, base};
                leftTransformer.pointValuesToPixel(rect);
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(rect[0], Math.min(rect[1], rect[3]), rect[2], Math.max(rect[1], rect[3]), barPaint);
                String text = formatter != null ? formatter.getFormattedValue(entry.getY(), entry, j, viewPortHandler)
                        : new DecimalFormat("0.#").format(entry.getY());
                canvas.drawText(text, (rect[0] + rect[2]) / 2, Math.min(rect[1], rect[3]) - textPaint.descent(), textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLegendAndDescription(Canvas canvas, float baseline) {
        float x = gap;
        float box = textPaint.getTextSize();
        if (legend.isEnabled() && data != null) {
            for (BarDataSet set : data.getDataSets()) {
                barPaint.setColor(set.getColor(0));
                canvas.drawRect(x, baseline - box, x + box, baseline, barPaint);
                x += box + gap / 2;
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, baseline, textPaint);
                x += textPaint.measureText(label) + gap * 2;
            }
        }
        if (description != null) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - gap, baseline, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
