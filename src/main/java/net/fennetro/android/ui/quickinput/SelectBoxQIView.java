/*
 * Compound view pairing a title and description with a spinner of PoiListItem choices. The spinner
 * is bound to an AdapterQI, which is also handed the spinner itself. setItems sorts the item
 * manager, stores it and pushes it to the adapter. setSelectedItem then maps an item key to a
 * spinner position in that same stored list. setItems must run before setSelectedItem is called
 * with a non-null key, because the lookup reads the stored manager.
 */
package net.fennetro.android.ui.quickinput;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.fennetro.android.R;
import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

public class SelectBoxQIView extends LinearLayout {
	private final TextView labelTextView;
	private final TextView descriptionTextView;
	private final Spinner selectBox;
	private final LinearLayout linearLayout;

	private PoiListItemManager poiListItemManager;
	
	private AdapterQI adapter;
	
	public SelectBoxQIView(Context context) {
		// The default adapter starts with a freshly constructed PoiListItemManager, while this
		// view's own manager field stays unset until setItems is called.
		this(context, new SelectBoxAdapterQI(context, new PoiListItemManager()));
	}
	
	public SelectBoxQIView(Context context, AdapterQI adapter) {
		super(context);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		linearLayout = (LinearLayout) factory.inflate(R.layout.qi_selectbox, null);
		labelTextView = (TextView) linearLayout.findViewById(R.id.qi_selectbox_title);
		descriptionTextView = (TextView) linearLayout.findViewById(R.id.qi_selectbox_description);
		selectBox = (Spinner) linearLayout.findViewById(R.id.qi_selectbox_selectbox);
		this.adapter = adapter;
		selectBox.setAdapter(adapter);
		// The adapter is handed the spinner after setAdapter, both here and in setListAdapter.
		this.adapter.setSpinner(selectBox);


		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(linearLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void setListAdapter(AdapterQI adapter) {
		this.adapter = adapter;
		selectBox.setAdapter(adapter);
		this.adapter.setSpinner(selectBox);
	} 

	
	public void setItems(PoiListItemManager poiListItemManager) {
		this.poiListItemManager = poiListItemManager;
		// Sorting happens before the adapter sees the manager, so spinner positions and the search
		// in setSelectedItem both follow the sorted order.
		poiListItemManager.sortByUserSetting();
		refresh();
	}

	public void setItems(String items) {
		PoiListItemManager poiListItemManager =  	PoiListItemManager.parse(items);
		setItems(poiListItemManager);
	}
	
	public void refresh() {
		adapter.setItems(poiListItemManager);
		linearLayout.invalidate();
	}
	public void setSelectedItem(String key) {
		// position counts the items passed before the key matches. With keys a, b, c, key b stops
		// at 1, while an unknown key runs on to 3.
		int position = 0;
		if (key == null) {
			selectBox.setSelection(adapter.getDefaultPos());
		}
		else {
			PoiListItem[] poiListItems = poiListItemManager.getPoiListItems();
			int len = poiListItems.length;
			for ( int i =0; i < len; i++) {
				PoiListItem item = poiListItems[i];
				if ( item.getKey().equals(key) ) {
					break;
				}
				else {
					position++;
				}
			}
			// A full pass without a match leaves position at the list length, which is out of
			// range, so the adapter's default position is used instead. A null key goes to that
			// default directly.
			if ( position >= poiListItemManager.size() ) {
				position =  adapter.getDefaultPos();
			}
			selectBox.setSelection(position);
		}
		
	}
	
	public PoiListItem getSelectedItem() {
		// The cast holds when the adapter's getItem returns PoiListItem objects, as
		// SelectBoxAdapterQI does.
		PoiListItem poiListItem = (PoiListItem) selectBox.getSelectedItem();
		return (PoiListItem) selectBox.getSelectedItem();
	}
	
	public void setTitle(int titleResourceId) {
		labelTextView.setText(titleResourceId);
	}

	public void setTitle(String title) {
		labelTextView.setText(title);

	}

	public void setDescription(String description) {
		descriptionTextView.setText(description);
	}

	public void setDescription(int descriptionTextResource) {
		descriptionTextView.setText(descriptionTextResource);
	}
	
	public void setEditable(boolean editable) {
		// Disabling only blocks changes by the user; setSelectedItem can still move the selection.
		selectBox.setEnabled(editable);
	}

	public AdapterQI getAdapter() {
		return adapter;
	}
	
}
