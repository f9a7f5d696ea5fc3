/*
 * Draws one row per PoiConfig with icon, translated menu label and, in multi-select mode, a
 * checkbox, and tracks the chosen configs in a set. In multi-select mode a row tap toggles the
 * checkbox, whose change listener updates the set; in single-select mode a row tap replaces the
 * set with that one config. Each change is reported through I_PoiConfigSelectionChangedListener,
 * and the dialog reads the set when it closes. The set is keyed by PoiConfig equality and survives
 * list replacements.
 */
package net.fennetro.android.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.util.FileUtils;
import net.fennetro.genui.PoiConfig;

public class PoiConfigSelectListAdapter extends BaseAdapter
{
	private boolean isMultiSelect;
	private Context context;
	private List<PoiConfig> poiConfigs;
	/**
	 * Row taps in single-select mode keep this at one entry, though setPoiConfigsSelected can fill
	 * it with more.
	 */
	private Set<PoiConfig> poiConfigsSelected = new HashSet<PoiConfig>();
	private I_PoiConfigSelectionChangedListener onPoiConfigSelectedListener;
	
	public PoiConfigSelectListAdapter(Context context, List<PoiConfig> poiConfigs)
	{
		this.context = context;
		this.poiConfigs = poiConfigs;
	}
	
	public void setIsMultiSelect(boolean isMultiSelect)
	{
        this.isMultiSelect = isMultiSelect;
		notifyDataSetChanged();
	}
	
	public boolean isMultiSelect()
	{
		return isMultiSelect;
	}
	
	public void setPoiConfigSelectionChangedListener(I_PoiConfigSelectionChangedListener l)
	{
		onPoiConfigSelectedListener = l;
	}
	
	@Override
	public int getCount()
	{
		return poiConfigs.size();
	}

	@Override
	public Object getItem(int position)
	{
		return poiConfigs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Position doubles as id, so ids do not follow a config when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RelativeLayout relLayout;
		// The ListView reuses rows, so every handler and checkbox state below is rebound for the
		// current position rather than set once.
		if(convertView != null)
			relLayout = (RelativeLayout) convertView;
		else
			relLayout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_basic, null);

		ImageView imgView = (ImageView) relLayout.findViewById(R.id.listitem_basic_icon);
		TextView titleView = (TextView) relLayout.findViewById(R.id.listitem_basic_title);
		CheckBox chk = (CheckBox) relLayout.findViewById(R.id.listitem_basic_checkbox);
		final PoiConfig poiConfig = poiConfigs.get(position);
		if(isMultiSelect())
			chk.setVisibility(View.VISIBLE);
		else
			chk.setVisibility(View.GONE);
		
		FileUtils.loadPoiIcon(context, poiConfig, imgView);
		FennetroApplication.instance().getTranslator().translate(poiConfig.getLanguage("de"),titleView,poiConfig.getLabelMenue(),false,false);

		// Detaching first stops setChecked on a reused row from firing the previous row's handler
		// and changing the selection of the wrong config.
		chk.setOnCheckedChangeListener(null);
		chk.setChecked(poiConfigsSelected.contains(poiConfig));
		// The listener is told before the set changes, so inside the callback the set still shows
		// the previous state.
		chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(onPoiConfigSelectedListener != null)
			{
				onPoiConfigSelectedListener.onPoiConfigSelected(poiConfig,isChecked);
			}
			if(isChecked)
			{
				poiConfigsSelected.add(poiConfig);
			}
			else
				poiConfigsSelected.remove(poiConfig);
		});

		relLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					if(isMultiSelect)
					{
						// Toggling goes through the checkbox listener above, which both reports
						// and updates the set, so nothing more is done here.
						chk.setChecked(!chk.isChecked());
						return;
					}
					// Example: with {A} selected, tapping B reports (A, false), sets {B}, then
					// reports (B, true); tapping A again reports (A, false) and (A, true). If the
					// set holds several entries, only the first one the iterator returns is
					// reported as deselected, though all are cleared.
					if(poiConfigsSelected.size() > 0 && onPoiConfigSelectedListener != null)
					{
						onPoiConfigSelectedListener.onPoiConfigSelected(poiConfigsSelected.iterator().next() ,false);
					}
					poiConfigsSelected.clear();
					poiConfigsSelected.add(poiConfig);
					if(onPoiConfigSelectedListener != null)
					{
						onPoiConfigSelectedListener.onPoiConfigSelected(poiConfig, true);
					}

				}
				catch(Throwable ex)
				{
					CrashReportSenderFennetro.instance().onExceptionMainThread(PoiConfigSelectListAdapter.this,"",ex);
				}
			}
		});
		relLayout.setTag(poiConfig);

		return relLayout;
	}
	
	public void setAvailablePoiConfigs(List<PoiConfig> poiConfigs)
	{
		// The selection is kept, so selected configs absent from the new list stay in the set.
		this.poiConfigs = poiConfigs;
		notifyDataSetChanged();
	}
	
	public void setPoiConfigsSelected(Collection<String> poiConfigUniqueIds)
	{
		// For each id every config with that unique id is added; unmatched ids are dropped and
		// repeats collapse in the set. Example: ids ["a", "z"] against configs a and b give {a}.
		poiConfigsSelected.clear();
		for(String poiUniqueId : poiConfigUniqueIds)
		{
			for(PoiConfig poiConfig : poiConfigs)
			{
				if(poiConfig.getPoiUniqueId().equals(poiUniqueId))
					poiConfigsSelected.add(poiConfig);
			}
		}
		notifyDataSetChanged();
	}
	
	public Set<PoiConfig> getPoiConfigsSelected()
	{
		// Returns the live set, so later taps change what a holder of it sees.
		return poiConfigsSelected;
	}
	
	
	public interface I_PoiConfigSelectionChangedListener
	{
		public void onPoiConfigSelected(PoiConfig poiConfig, boolean isSelected);
	}
}
