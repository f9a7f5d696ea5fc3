/*
 * Lists GpsData points in a dialog and reports the chosen set to an I_OnPoiSelectedListener when
 * the dialog is dismissed. The adapter starts empty and is filled through setAvailablePois;
 * selections come from setPoisSelected and from taps. onCreate builds a top bar with select-all
 * and select-none, the list and an OK button, all three buttons shown only in multi-select mode.
 * In single-select mode the first selection callback closes the dialog.
 */
package net.fennetro.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.util.GpsData;

public class PoiSelectDialog extends Dialog implements PoiSelectListAdapter.I_PoiSelectedListener
{
	private LinearLayout mainLayout, topButtonLayout;
	private ListView poiList;
	private PoiSelectListAdapter listAdapter;
	private I_OnPoiSelectedListener listener;
	private Button okButton, selectAllBtn, selectNoneBtn;

	public PoiSelectDialog(Context context)
	{
		super(context);
		initContent();
	}

	public PoiSelectDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		initContent();
	}

	public PoiSelectDialog(Context context, int theme)
	{
		super(context, theme);
		initContent();
	}

	public void setAvailablePois(List<GpsData> pois)
	{
		listAdapter.setAvailablePois(pois);
	}

	private void initContent()
	{
		// Passing null makes the adapter start with an empty list, so the dialog can be built
		// before any points are known.
		listAdapter = new PoiSelectListAdapter(getContext(), null);
		listAdapter.setPoiSelectionChangedListener(this);
		// Runs on each dismissal, whether OK, a single pick or back, and passes the adapter's live
		// selection set.
		setOnDismissListener(di ->
			{
				if(listener != null)
				{
					listener.onPoiSelected(listAdapter.getSelectedPois());
				}
			});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mainLayout = new LinearLayout(getContext());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		topButtonLayout = new LinearLayout(getContext());
		topButtonLayout.setOrientation(LinearLayout.HORIZONTAL);

		// One params object with weight 1 is shared by both top buttons, so they split the bar
		// width equally.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParam.weight = 1f;
		selectAllBtn = new Button(getContext());
		selectAllBtn.setText(R.string.dialog_poi_selection_select_all);
		selectAllBtn.setLayoutParams(layoutParam);
		// selectAll and selectNone change the set without per-item callbacks, so they never
		// trigger the single-select dismiss in onPoiSelected.
		selectAllBtn.setOnClickListener(v -> listAdapter.selectAll());
		topButtonLayout.addView(selectAllBtn);
		selectNoneBtn = new Button(getContext());
		selectNoneBtn.setText(R.string.dialog_poi_selection_select_none);
		selectNoneBtn.setLayoutParams(layoutParam);
		selectNoneBtn.setOnClickListener(v -> listAdapter.selectNone());
		topButtonLayout.addView(selectNoneBtn);
		okButton = new Button(getContext());
		okButton.setText(R.string.lang_ok);
		okButton.setOnClickListener(v -> dismiss());
		// A new params object keeps the list's height 0 and weight 1 away from the top buttons; it
		// lets the list fill the space between the bar and OK.
		layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		layoutParam.weight = 1f;

		poiList = new ListView(getContext());
		poiList.setAdapter(listAdapter);
		poiList.setLayoutParams(layoutParam);
		// Applies the flag stored before onCreate now that the three buttons exist.
		setIsMultiSelect(listAdapter.isMultiSelect());

		mainLayout.addView(topButtonLayout);
		mainLayout.addView(poiList);
		mainLayout.addView(okButton);
		setContentView(mainLayout);
	}

	public void setIsMultiSelect(boolean isMultiSelect)
	{
		listAdapter.setIsMultiSelect(isMultiSelect);
		int visibility = isMultiSelect ? View.VISIBLE : View.GONE;
		// The null check on okButton covers all three buttons because onCreate creates them
		// together before calling this.
		if(null != okButton)
		{
			okButton.setVisibility(visibility);
			selectAllBtn.setVisibility(visibility);
			selectNoneBtn.setVisibility(visibility);
		}
	}

	@Override
	public void onPoiSelected(GpsData poi, boolean isSelected)
	{
		// Also runs for the isSelected false callback about the previous point, so a single-select
		// tap may request dismissal before the new point is in the set.
		if(!listAdapter.isMultiSelect())
		{
			dismiss();
		}
	}

	public void setPoisSelected(Collection<String> poiUniqueIds)
	{
		// Matched against the points currently held, so set the available points first.
		listAdapter.setSelectedPois(poiUniqueIds);
	}

	
	public void setOnPoiSelectedListener(I_OnPoiSelectedListener listener)
	{
		this.listener = listener;
	}
	

	
	public interface I_OnPoiSelectedListener
	{
		public void onPoiSelected(Set<GpsData> poisSelected);
	}

}
