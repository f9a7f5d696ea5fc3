/*
 * Renders GpsData points as rows with the icon of their PoiConfig, a formatted translated label
 * and, in multi-select mode, a checkbox, and keeps the selected points in a set. Row taps toggle
 * the checkbox in multi-select mode or replace the selection with the tapped point otherwise, and
 * each change goes to I_PoiSelectedListener. Bulk methods select all, none or points by unique id
 * without per-item callbacks and then redraw the rows.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.util.FileUtils;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;

public class PoiSelectListAdapter extends BaseAdapter
{
	private boolean isMultiSelect;
	private Context context;
	private List<GpsData> pois;
	private Set<GpsData> poisSelected = new HashSet<>();
	private I_PoiSelectedListener onPoiSelectedListener;

	public PoiSelectListAdapter(Context context, List<GpsData> pois)
	{
		this.context = context;
		this.pois = pois;
		// Null becomes an empty list so getCount and selectAll work before points are supplied.
		if(null == pois)
		{
			this.pois = new ArrayList<>();
		}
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
	
	public void setPoiSelectionChangedListener(I_PoiSelectedListener l)
	{
		onPoiSelectedListener = l;
	}
	
	@Override
	public int getCount()
	{
		return pois.size();
	}

	@Override
	public Object getItem(int position)
	{
		return pois.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		RelativeLayout relLayout;
		// The ListView reuses rows, so all state and handlers below are rebound for the current
		// point.
		if(convertView != null)
			relLayout = (RelativeLayout) convertView;
		else
			relLayout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_basic, null);
		
		ImageView imgView = (ImageView) relLayout.findViewById(R.id.listitem_basic_icon);
		TextView titleView = (TextView) relLayout.findViewById(R.id.listitem_basic_title);
		CheckBox chk = (CheckBox) relLayout.findViewById(R.id.listitem_basic_checkbox);
		final GpsData poi = pois.get(position);
		if(isMultiSelect())
			chk.setVisibility(View.VISIBLE);
		else
			chk.setVisibility(View.GONE);
		
		// The config is looked up by the point's unique id; the icon is loaded only when one is
		// found, and the translation language falls back to "de" when none is.
		PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poi.getPoiUniqueId());
		if(poiConfig != null)
			FileUtils.loadPoiIcon(context,poiConfig,imgView);
		String poiLabel = TaskMenuReplaceVariable.getFormattedLabel(poiConfig,poi,false);
		FennetroApplication.instance().getTranslator().translate(poiConfig != null ? poiConfig.getLanguage("de") : "de",titleView,poiLabel,false,true);
		// Detaching before setChecked stops a reused row's old handler from changing the selection
		// of another point.
		chk.setOnCheckedChangeListener(null);
		chk.setChecked(poisSelected.contains(poi));
		// The listener is told before the set changes, so inside the callback the set still shows
		// the previous state.
		chk.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(onPoiSelectedListener != null)
			{
				onPoiSelectedListener.onPoiSelected(poi,isChecked);
			}
			if(isChecked)
			{
				poisSelected.add(poi);
			}
			else
				poisSelected.remove(poi);
		});

		relLayout.setOnClickListener(v -> {
			try
			{
				if(isMultiSelect)
				{
					// The checkbox listener above reports and updates the set, so the tap only
					// toggles.
					chk.setChecked(!chk.isChecked());
					return;
				}
				// Example: with {A} selected, tapping B reports (A, false), sets {B}, then reports
				// (B, true). With several selected entries only the first from the iterator is
				// reported, though all are cleared.
				if(poisSelected.size() > 0 && onPoiSelectedListener != null)
				{
					onPoiSelectedListener.onPoiSelected(poisSelected.iterator().next() ,false);
				}
				poisSelected.clear();
				poisSelected.add(poi);
				if(onPoiSelectedListener != null)
				{
					onPoiSelectedListener.onPoiSelected(poi, true);
				}

			}
			catch(Throwable ex)
			{
				CrashReportSenderFennetro.instance().onExceptionMainThread(PoiSelectListAdapter.this,"",ex);
			}
		});
		relLayout.setTag(poi);

		return relLayout;
	}
	
	public void setAvailablePois(List<GpsData> pois)
	{
		this.pois = pois;
		// The selection is kept, so selected points absent from the new list stay in the set.
		notifyDataSetChanged();
	}
	
	public void setSelectedPois(Collection<String> poiUniqueIds)
	{
		poisSelected.clear();
		// Example: ids {"a"} with points p1(a), p2(b), p3(a) gives {p1, p3}; points sharing an id
		// are all selected, and ids without a point are ignored.
		for(GpsData poi : pois)
		{
			if(poiUniqueIds.contains(poi.getPoiUniqueId()))
				poisSelected.add(poi);
		}
		notifyDataSetChanged();
	}
	
	public Set<GpsData> getSelectedPois()
	{
		// Returns the live set, not a copy, so later taps change what a holder of it sees.
		return poisSelected;
	}
	
	public void selectAll()
	{
		poisSelected.clear();
		// Every current point is selected; the redraw sets the checkboxes without callbacks
		// because getView detaches their listener before setChecked.
		poisSelected.addAll(pois);
		notifyDataSetChanged();
	}
	
	public void selectNone()
	{
		poisSelected.clear();
		notifyDataSetChanged();
	}
	
	
	public interface I_PoiSelectedListener
	{
		public void onPoiSelected(GpsData poi, boolean isSelected);
	}
}
