/*
 * Stand-in for com.github.mikephil.charting.renderer.XAxisRenderer (MPAndroidChart, not served by
 * any registry here): draws the labels of the x axis; subclasses may draw their own labels.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {

    protected ViewPortHandler mViewPortHandler;
    protected XAxis mXAxis;
    protected Transformer mTrans;
    private final Paint axisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        this.mViewPortHandler = viewPortHandler;
        this.mXAxis = xAxis;
        this.mTrans = trans;
        axisLabelPaint.setColor(Color.BLACK);
    }

    public Paint getPaintAxisLabels() {
        return axisLabelPaint;
    }

    /** Draws the labels just below (or above) the bars, following the axis position. */
    public void renderAxisLabels(Canvas c, float gap) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            drawLabels(c, mViewPortHandler.getContentRect().bottom + gap, new MPPointF(0.5f, 0f));
        } else {
            drawLabels(c, mViewPortHandler.getContentRect().top - gap, new MPPointF(0.5f, 1f));
        }
    }

    /** One label per label value, at its position or in the middle of its step if centred. */
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        float offset = mXAxis.isCenterAxisLabelsEnabled() ? mXAxis.getLabelStep() / 2 : 0f;
        for (float value : mXAxis.getLabelValues()) {
            float[] point = {value + offset, 0};
            mTrans.pointValuesToPixel(point);
            if (mViewPortHandler.isInBoundsX(point[0])) {
                drawLabel(c, mXAxis.getFormattedLabel(value), point[0], pos, anchor, mXAxis.getLabelRotationAngle());
            }
        }
    }

    /** Draws text so that the anchor fractions of its width and height lie on x, y. */
    protected void drawLabel(Canvas c, String text, float x, float y, MPPointF anchor, float angleDegrees) {
        Paint.FontMetrics metrics = axisLabelPaint.getFontMetrics();
        float width = axisLabelPaint.measureText(text);
        float height = metrics.descent - metrics.ascent;
        c.save();
        c.rotate(angleDegrees, x, y);
        c.drawText(text, x - width * anchor.x, y - metrics.ascent - height * anchor.y, axisLabelPaint);
        c.restore();
    }
}
