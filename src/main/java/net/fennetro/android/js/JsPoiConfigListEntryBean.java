/*
 * Applies CSS given by a script to the view of one POI configuration list row. That view must be a
 * LinearLayout that holds a title TextView.
 */
package net.fennetro.android.js;

import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennetro.android.R;

/**
 * JS bean for one Poi config list item
 */
public class JsPoiConfigListEntryBean {

    private View view;

    public JsPoiConfigListEntryBean(View view) {
        this.view = view;
    }

    /**
     * Returns false for null input or CSS without useful data. A label selector styles the whole
     * row, and a title selector styles only the row's title text view.
     */
    public boolean setUi(String selector, String uiText) {
        LinearLayout uiView = getUiView();
        if (selector == null || uiText == null) {
            return false;
        }
        final UiCssParserAndroid css = new UiCssParserAndroid(selector, uiText);
        if (!css.hasUsefulData()) {
            return false;
        }
        if (css.isLabel()) {
            css.applyTo(uiView);
            // A row set to gone stays in the list at 1 pixel high. Any other visibility value
            // restores wrap-content height, and without a visibility value the height is left as
            // it is.
            if (css.hasVisibility() && css.getVisibilityInt() == View.GONE) {
                uiView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            } else if (css.hasVisibility()) {
                uiView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
        }
        if (css.isTitle()) {
            TextView title = (TextView) uiView.findViewById(R.id.shard_listitem_title);
            css.applyTo(title);
        }
        return true;
    }

    private LinearLayout getUiView() {
        return (LinearLayout) view;
    }

}
