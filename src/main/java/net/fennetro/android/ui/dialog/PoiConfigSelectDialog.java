/*
 * Presents selectable PoiConfig entries in a list dialog and hands the selection to an
 * I_OnPoiConfigsSelectedListener when the dialog goes away. Construction loads, sorts and filters
 * the configs into a PoiConfigSelectListAdapter and registers this dialog for its selection
 * callbacks; onCreate then builds the views. In single-select mode any selection callback closes
 * the dialog, while in multi-select mode an OK button does. Every dismissal, whatever its cause,
 * triggers the listener with the adapter's current selection.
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
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.genui.PoiConfig;

public class PoiConfigSelectDialog extends Dialog implements PoiConfigSelectListAdapter.I_PoiConfigSelectionChangedListener
{
	private LinearLayout mainLayout;
	private ListView poiConfigList;
	private PoiConfigSelectListAdapter listAdapter;
	private I_OnPoiConfigsSelectedListener listener;
	private Button okButton;

	public PoiConfigSelectDialog(Context context)
	{
		super(context);
		initContent();
	}

	public PoiConfigSelectDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		initContent();
	}

	public PoiConfigSelectDialog(Context context, int theme)
	{
		super(context, theme);
		initContent();
	}

	/**
	 * This is a list including all available PoiConfigs to select, not the list of available POIs (Triggers) for one PoiConfig!
	 * On the other hand, the available POIs should be set to the PoiSelectDialog with the corresponding functions.
	 */
	public void setAvailablePoiConfigs(List<PoiConfig> poiConfigs)
	{
		// The given list is shown as is, without the sorting and filtering done in initContent,
		// and the existing selection is kept.
		listAdapter.setAvailablePoiConfigs(poiConfigs);
	}

	private void initContent()
	{
		// The list returned here is reordered and trimmed in place by the next steps.
		List<PoiConfig> poiConfigs = FennetroApplication.instance().service(true).getPoiConfigManager().getPoiConfigs();
		Collections.sort(poiConfigs, (l,r) -> l.getLabelMenue().compareTo(r.getLabelMenue()));
		// keep only configs that are visible in the menu and may be created
		for(int i=0; i < poiConfigs.size(); i++)
		{
			PoiConfig pc = poiConfigs.get(i);
			if(!pc.isPoiVisibleInMenu(PoiConfigManagerDB.instance()) || !pc.isCanCreate())
			{
				poiConfigs.remove(i);
				// After remove the following element shifts into index i, so stepping back keeps
				// it from being skipped. Example: removing index 2 of five moves the old index 3
				// to 2, and the loop checks index 2 again.
				i--;
			}
		}
		listAdapter = new PoiConfigSelectListAdapter(getContext(), poiConfigs);
		listAdapter.setPoiConfigSelectionChangedListener(this);
		// Fires on every dismissal, including OK, a single-select pick and the back key, and
		// passes the adapter's own selection set rather than a copy.
		setOnDismissListener(di ->
			{
				if(listener != null)
				{
					listener.onPoiConfigsSelected(listAdapter.getPoiConfigsSelected());
				}
			});
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		mainLayout = new LinearLayout(getContext());
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		okButton = new Button(getContext());
		okButton.setText(R.string.lang_ok);
		// Reads the adapter flag so a setIsMultiSelect call made before the views existed still
		// takes effect.
		okButton.setVisibility(listAdapter.isMultiSelect() ? View.VISIBLE : View.GONE);
		okButton.setOnClickListener(v -> dismiss());

		// Height 0 with weight 1 lets the list take all vertical space left after the OK button,
		// keeping the button on screen under a long list.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		layoutParam.weight = 1f;

		poiConfigList = new ListView(getContext());
		poiConfigList.setAdapter(listAdapter);
		poiConfigList.setLayoutParams(layoutParam);
		
		mainLayout.addView(poiConfigList);
		mainLayout.addView(okButton);
		setContentView(mainLayout);
	}
	
	public void setIsMultiSelect(boolean isMultiSelect)
	{
		listAdapter.setIsMultiSelect(isMultiSelect);
		// okButton is null until onCreate has run; onCreate then applies the stored flag itself.
		if(null != okButton)
			okButton.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onPoiConfigSelected(PoiConfig poiConfig, boolean isSelected)
	{
		// In single-select mode this also runs for the isSelected false callback about the
		// previously chosen entry, so dismissal may be requested before the new entry is in the
		// set.
		if(!listAdapter.isMultiSelect())
		{
			dismiss();
		}
	}
	
	public void setPoiConfigsSelected(Collection<String> poiConfigUniqueIds)
	{
		// Ids are matched against the current list, so set the available configs first; ids
		// missing from the list are dropped.
		listAdapter.setPoiConfigsSelected(poiConfigUniqueIds);
	}

	
	public void setOnPoiConfigsSelectedListener(I_OnPoiConfigsSelectedListener listener)
	{
		this.listener = listener;
	}
	

	
	public interface I_OnPoiConfigsSelectedListener
	{
		public void onPoiConfigsSelected(Set<PoiConfig> poiConfigSelected);
	}

}
