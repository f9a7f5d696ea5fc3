/*
 * Backs a ListView of map layer entries that share one selection set. It works in two modes:
 * multi-select, where each row shows a checkbox, and single-select, where a row click replaces the
 * selection. getView resolves each entry's id through the POI config manager to label the row and
 * pick its icon. It also wires both the checkbox and the row click to update the set and notify
 * the registered listener. Selections can be preloaded as JSON strings, which are matched by id
 * against the current list.
 */
package net.fennetro.android.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.ui.shard.layer.AdditionalMapLayersCfg;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;

public class AdditonalMapLayerCfgListAdapter extends BaseAdapter {

	// ########## PRIVATES ##########

	private Context context;

	private List<AdditionalMapLayersCfg> additionalMapLayersCfgs;
	/**
	 * Holds the instances from additionalMapLayersCfgs that are selected;
	 * getAdditionalMapLayersCfgsSelected returns this set itself rather than a copy.
	 */
	private Set<AdditionalMapLayersCfg> additionalMapLayersCfgsSelected = new HashSet<AdditionalMapLayersCfg>();

	private I_AdditionalMapLayersCfgsSelectionChangedListener onAdditionalMapLayersCfgSelectedListener;

	private boolean isMultiSelect;

	// ########## PUBLICS ##########

	public AdditonalMapLayerCfgListAdapter(Context aContext,
			List<AdditionalMapLayersCfg> additionalMapLayersCfgs) {

		context = aContext;
		this.additionalMapLayersCfgs = additionalMapLayersCfgs;
	}

	public void setIsMultiSelect(boolean isMultiselect) {
		this.isMultiSelect = isMultiselect;

		// Redraws the rows so their checkboxes appear or vanish for the new mode.
		notifyDataSetChanged();
	}

	public boolean isMultiSelect() {
		return isMultiSelect;
	}

	public void setAdditonalMapLayerCfgSelectionChangedListener(
			I_AdditionalMapLayersCfgsSelectionChangedListener onAdditionalMapLayersCfgSelectedListener) {
		this.onAdditionalMapLayersCfgSelectedListener = onAdditionalMapLayersCfgSelectedListener;
	}

	// --------------------------------------------
	// + view related methods
	// --------------------------------------------
	@Override
	public int getCount() {
		return additionalMapLayersCfgs.size();
	}

	@Override
	public Object getItem(int aPosition) {
		return additionalMapLayersCfgs.get(aPosition);
	}

	public PoiConfig getPoiConfig(String aPoiUniqueId) {
		return FennetroApplication.instance().service(true).getPoiConfigManager().getPoiConfig(aPoiUniqueId);
	}

	public PoiAttribConfig getPoiAttribConfig(String aPoiUniqueId) {
		return FennetroApplication.instance().service(true).getPoiConfigManager().getPoiAttribConfig(aPoiUniqueId);

	}

	@Override
	public View getView(final int position, View aConvertView,
			ViewGroup aViewGroup) {

		RelativeLayout view;
		// A recycled row is reused as it is, so every row property set below must be set again for
		// each position.
		if (aConvertView != null) {
			view = (RelativeLayout) aConvertView;
		} else {
			view = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.listitem_basic, null);
		}

		ImageView icon = (ImageView) view
				.findViewById(R.id.listitem_basic_icon);
		TextView title = (TextView) view
				.findViewById(R.id.listitem_basic_title);
		final CheckBox chBox = (CheckBox) view
				.findViewById(R.id.listitem_basic_checkbox);

		final AdditionalMapLayersCfg additionalMapLayersCfg = additionalMapLayersCfgs.get(position);

		if (isMultiSelect()) {
			chBox.setVisibility(View.VISIBLE);
		} else {
			chBox.setVisibility(View.GONE);
		}

		PoiConfig cfg = getPoiConfig(additionalMapLayersCfg.getId());
		PoiAttribConfig attribCfg = getPoiAttribConfig(additionalMapLayersCfg
				.getId());

		// An id known as a PoiAttribConfig marks a vector-overlay row, indented 20 dp under its
		// parent; any other id is taken as a PoiConfig id.
		if (attribCfg != null) {
			// poiattributconfig
			view.setPadding(ScreenDpi.dpToPixel(20), 0, 0, 0);

			icon.setImageResource(R.drawable.icon_vectoroverlay);
			title.setText(TextSize.fromHtml(attribCfg.getLabel()));

		} else {
			// poiconfig
			view.setPadding(0, 0, 0, 0);

			FileUtils.loadPoiIcon(context, cfg, icon);

			title.setText(TextSize.fromHtml(cfg.getLabelMenue()));
			view.setTag(cfg);
		}

		// Clearing the listener first stops setChecked from firing the listener left on a recycled
		// row, which would add or remove that row's old entry.
		chBox.setOnCheckedChangeListener(null);
		chBox.setChecked(additionalMapLayersCfgsSelected
				.contains(additionalMapLayersCfg));
		chBox.setOnCheckedChangeListener((CompoundButton arg0,
				boolean isChecked) -> {

			// The listener is told before the set is updated, so during the callback the set still
			// holds the previous state.
			if (onAdditionalMapLayersCfgSelectedListener != null) {
				onAdditionalMapLayersCfgSelectedListener.onAdditionalMapLayersCfgSelected(
						additionalMapLayersCfg, isChecked);
			}

			if (isChecked) {
				additionalMapLayersCfgsSelected.add(additionalMapLayersCfg);

			} else {
				additionalMapLayersCfgsSelected.remove(additionalMapLayersCfg);
			}
		});

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// In multi-select mode a row click only toggles the checkbox, whose change
					// listener above then updates the set and sends the notification.
					if (isMultiSelect) {
						chBox.setChecked(!chBox.isChecked());
					} else {

						// Single-select keeps at most one entry: the previous entry, if any, is
						// reported as deselected, then the set is cleared and holds only this
						// row's entry, which is reported as selected.
						if (additionalMapLayersCfgsSelected.size() > 0) {
							if (onAdditionalMapLayersCfgSelectedListener != null) {
								onAdditionalMapLayersCfgSelectedListener
										.onAdditionalMapLayersCfgSelected(
												additionalMapLayersCfgsSelected
														.iterator().next(),
												false);
							}
						}
						additionalMapLayersCfgsSelected.clear();

						additionalMapLayersCfgsSelected
								.add(additionalMapLayersCfg);
						if (onAdditionalMapLayersCfgSelectedListener != null) {
							onAdditionalMapLayersCfgSelectedListener
									.onAdditionalMapLayersCfgSelected(
											additionalMapLayersCfg, true);
						}
					}

				} catch (Throwable t) {
					// Any failure in the click handling is passed to the crash reporter instead of
					// propagating out of the handler.
					CrashReportSenderFennetro.instance().onExceptionMainThread(
							AdditonalMapLayerCfgListAdapter.this, "", t);
				}

			}
		});

		return view;
	}

	public void setAvailableAdditonalMapLayerCfgs(
			List<AdditionalMapLayersCfg> availableAdditionalMapLayerCfgs) {
		// The current selection set is kept as it is, even where its entries are not in the new
		// list.
		this.additionalMapLayersCfgs = availableAdditionalMapLayerCfgs;
		notifyDataSetChanged();
	}

	public void setAdditonalMapLayerCfgsSelected(
			Collection<String> selectedAdditionalMapLayersCfgs) {
		additionalMapLayersCfgsSelected.clear();
		for (String java : selectedAdditionalMapLayersCfgs) {
			AdditionalMapLayersCfg javaSelected = AdditionalMapLayersCfg
					.fromJson(java);

			// Strings that do not parse are skipped, and parsed ids with no match in the current
			// list add nothing.
			if (javaSelected == null) {
				continue;
			}

			for (AdditionalMapLayersCfg avaliable : additionalMapLayersCfgs) {
				if (avaliable.getId().equals(javaSelected.getId())) {
					// The list's own instance is stored rather than the parsed one, so the
					// contains check in getView runs against list entries.
					additionalMapLayersCfgsSelected.add(avaliable);
				}
			}
		}
		notifyDataSetChanged();
	}

	public Set<AdditionalMapLayersCfg> getAdditionalMapLayersCfgsSelected() {
		return additionalMapLayersCfgsSelected;
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an entry's id changes whenever the list is replaced.
		return position;
	}

	public interface I_AdditionalMapLayersCfgsSelectionChangedListener {
		public void onAdditionalMapLayersCfgSelected(
				AdditionalMapLayersCfg selectedCfg, boolean selected);

	}

}
