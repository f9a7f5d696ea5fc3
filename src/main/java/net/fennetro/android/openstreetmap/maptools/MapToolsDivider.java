/*
 * A menu entry that shows only a divider line and does nothing when clicked.
 */
package net.fennetro.android.openstreetmap.maptools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import net.fennetro.android.R;

public class MapToolsDivider extends MenuEntry {

    public MapToolsDivider(Context context) {
        // Created with no button ID, label or icon; only the view it returns matters.
        super(context, null);
    }

    @Override
    public void onClick() {
    }

    /**
     * Replaces the base list row with the shared divider layout, inflated without a parent.
     */
    @Override
    public View getView(){
        LayoutInflater li = LayoutInflater.from(context);
        return li.inflate(R.layout.divider, null);
    }
}
