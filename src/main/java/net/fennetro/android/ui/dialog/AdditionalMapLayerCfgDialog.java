/*
 * Shows a list of map layers and reports the chosen layers when the dialog closes. There is one
 * row per PoiConfig that is visible in the menu and can be shown on the map, each followed by rows
 * for its vector-overlay attribute configs. The list and adapter are built in the constructor and
 * the views in onCreate. Selection state lives in the adapter: this dialog listens to it only to
 * close itself in single-select mode, and its dismiss listener hands the adapter's selected set to
 * the registered listener.
 */
package net.fennetro.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.ui.shard.layer.AdditionalMapLayersCfg;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;

public class AdditionalMapLayerCfgDialog extends Dialog implements
		AdditonalMapLayerCfgListAdapter.I_AdditionalMapLayersCfgsSelectionChangedListener {

	private AdditonalMapLayerCfgListAdapter listAdapter;
	private I_AdditionalMapLayersCfgsSelectedListener listener;

	private ListView poiConfigList;
	private Button okButton;

	private LinearLayout mainLayout;

	public AdditionalMapLayerCfgDialog(Context context) {
		super(context);
		initContent();
	}

	public AdditionalMapLayerCfgDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initContent();
	}

	public AdditionalMapLayerCfgDialog(Context context, int theme) {
		super(context, theme);
		initContent();
		
	}
	
	public void setAvailableAdditionalMapLayerCfs(List<AdditionalMapLayersCfg> cfgs){
		listAdapter.setAvailableAdditonalMapLayerCfgs(cfgs);
	}

	private void initContent() {
		// collect all PoiConfigs and their vector overlay PoiAttribConfigs
		List<PoiConfig> poiConfigs = FennetroApplication.instance().service(true).getPoiConfigManager().getPoiConfigs();

		// Sorting by menu label happens before filtering, so the surviving rows appear in
		// alphabetical order of their labels.
		Collections.sort(poiConfigs, (p1, p2) -> p1.getLabelMenue().compareTo(p2.getLabelMenue()));
		
		// remove configs not visible in menu or not shown on map
		for (int nIx = 0; nIx < poiConfigs.size(); nIx++) {
			PoiConfig poiConfig = poiConfigs.get(nIx);
			if (!poiConfig.isPoiVisibleInMenu(PoiConfigManagerDB.instance())
					|| !poiConfig.isCanShowPoiOnMap()) {
				poiConfigs.remove(nIx);
				// Stepping back after a removal revisits the index the next element moved into;
				// for example, removing at index 2 shifts the element at index 3 down to 2, which
				// would otherwise be skipped.
				nIx--;
			}
		}

		List<AdditionalMapLayersCfg> additionalMapLayersCfgs = new ArrayList<>();

		for (PoiConfig poiConfig : poiConfigs) {
			AdditionalMapLayersCfg cfg = new AdditionalMapLayersCfg(
					poiConfig.getPoiUniqueId());
			additionalMapLayersCfgs.add(cfg);

			for (PoiAttribConfig poiAttribConfig : poiConfig
					.getPoiAttribConfigArr()) {

				// Adding overlay entries right after their parent keeps each group together, and
				// the adapter shows the grouping by indenting overlay rows.
				if (poiAttribConfig.isVectorOverlay()) {
					AdditionalMapLayersCfg cfgAttrib = new AdditionalMapLayersCfg(
							poiAttribConfig.getIdComplete());
					additionalMapLayersCfgs.add(cfgAttrib);
				}
			}

		}

		// create adapter for the list view
		listAdapter = new AdditonalMapLayerCfgListAdapter(getContext(),
				additionalMapLayersCfgs);
		listAdapter
				.setAdditonalMapLayerCfgSelectionChangedListener(this);

		setOnDismissListener((DialogInterface dia) -> {
			if (listener != null) {
				// The listener receives the adapter's own set, not a copy, and it is called on
				// every dismissal, including a cancel and the OK button.
				listener.onAdditionalMapLayerCfgsSelected(listAdapter.getAdditionalMapLayersCfgsSelected());
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainLayout = new LinearLayout(getContext());
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		okButton = new Button(getContext());
		okButton.setText(R.string.config_selection_displayed_in_internal_map);
		// setIsMultiSelect may run before onCreate while okButton is still null, so the button's
		// visibility is taken from the adapter's flag here.
		okButton.setVisibility(listAdapter.isMultiSelect() ? View.VISIBLE
				: View.GONE);

		okButton.setOnClickListener((View v) -> dismiss());

		poiConfigList = new ListView(getContext());
		poiConfigList.setAdapter(listAdapter);

		mainLayout.addView(poiConfigList);
		mainLayout.addView(okButton);

		setContentView(mainLayout);
	}

	public void setIsMultiSelect(boolean isMultiselect) {
		listAdapter.setIsMultiSelect(isMultiselect);
		if (okButton != null) {
			okButton.setVisibility(isMultiselect ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onAdditionalMapLayersCfgSelected(
			AdditionalMapLayersCfg selectedCfg, boolean selected) {

		// In single-select mode any callback closes the dialog, whether selected is true or false;
		// multi-select waits for the OK button instead.
		if (!listAdapter.isMultiSelect()) {
			dismiss();
		}
	}

	public void setAdditionalMapLayersCfgsSelected(
			Collection<String> selectedCfgs) {
		// Matching is done against the adapter's current list, so call
		// setAvailableAdditionalMapLayerCfs first if the list is to be replaced.
		listAdapter.setAdditonalMapLayerCfgsSelected(selectedCfgs);
	}

	public void setOnAdditionalMapLayersCfgsSelectedListener(
			I_AdditionalMapLayersCfgsSelectedListener listener) {
		this.listener = listener;
	}

	public interface I_AdditionalMapLayersCfgsSelectedListener {
		public void onAdditionalMapLayerCfgsSelected(
				Set<AdditionalMapLayersCfg> AdditonalMapLayerCfgsSelected);
	}

}
