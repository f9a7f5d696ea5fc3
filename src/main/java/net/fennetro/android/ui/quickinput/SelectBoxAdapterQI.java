/*
 * Adapter that feeds a list of PoiListItem entries to a spinner and shows each one as a single
 * dropdown TextView labeled from the item. setItems swaps the backing manager and notifies the
 * adapter's observers, so the spinner queries the count and rows again.
 */
package net.fennetro.android.ui.quickinput;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

public class SelectBoxAdapterQI extends AdapterQI {
	private Context context;
	private PoiListItemManager listItemManager;
	private LayoutInflater layoutInflater;

	@Override
	public int getCount() {
		return listItemManager.size();
	}

	public Object getItem(int position) {
		return listItemManager.getPoiListItem(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the current order and change whenever the
		// list is replaced.
		return position;
	}

	public void setItems(PoiListItemManager listItemManager) {
		this.listItemManager = listItemManager;
		notifyDataSetChanged();
	}

	public SelectBoxAdapterQI(Context context, PoiListItemManager items) {
		super();
		this.context = context;
		this.listItemManager = items;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		TextView tv;
		if (convertView != null)
	    {
	        tv = (TextView) convertView;
	    }
	    else
	    {
	        // The cast relies on the root of the platform dropdown layout being the TextView
	        // itself.
	        tv = (TextView) layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
	    }

        // The height is set on every call, recycled views included, to 48 dp converted to pixels.
        tv.setHeight(ScreenDpi.dpToPixel(48));
		PoiListItem poiListItem =listItemManager.getPoiListItem(position);
		// A missing item gets empty text, so a recycled view never keeps the label of an earlier
		// row.
		if ( poiListItem == null) {
            tv.setText("");			
		} else {
			tv.setText(poiListItem.getLabelDisplayed("label"));
		}

		return tv;
	}
}
