/*
 * Extends WebView with a switch that sends touch input through PoiNestedScrollingHelper, and with
 * getters for the size of the scrollable content. While the switch is off, which it is until
 * setNestedScrollingEnabled(true), every touch goes straight to WebView.
 */
package net.fennetro.android.ui.inputview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import net.fennetro.android.util.PoiNestedScrollingHelper;

public class FennetroWebView extends WebView {
    private boolean nestedScrollingEnabled;

    public FennetroWebView(Context context) {
        super(context);
    }

    public FennetroWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FennetroWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the horizontal scroll range, which is the full content width rather than the visible
     * width; getPdfHeight does the same vertically.
     */
    public int getPdfWidth() {
        return super.computeHorizontalScrollRange();
    }

    public int getPdfHeight() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public void setNestedScrollingEnabled(boolean val) {
        nestedScrollingEnabled = val;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!nestedScrollingEnabled) {
            return super.onTouchEvent(event);
        }

        // WebView handles the event only when the helper returns true; otherwise the event is
        // reported as not handled.
        if (PoiNestedScrollingHelper.performNestedScroll(event, this, true)) {
            return super.onTouchEvent(event);
        }

        return false;
    }
}
