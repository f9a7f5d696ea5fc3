package net.fennetro.android.ui.quickinput;

import android.widget.BaseAdapter;
import android.widget.Spinner;

import net.fennetro.genui.PoiListItemManager;

/**
 * Base of the quick-input list adapters that a {@link SelectBoxQIView} shows in its spinner.
 */
public abstract class AdapterQI extends BaseAdapter {

	protected Spinner spinner;

	public abstract void setItems(PoiListItemManager listItemManager);

	/**
	 * Called by the select box with the spinner that shows this adapter.
	 */
	public void setSpinner(Spinner spinner) {
		this.spinner = spinner;
	}

	/**
	 * The position selected when no key or an unknown key is asked for.
	 */
	public int getDefaultPos() {
		return 0;
	}

	/**
	 * The comma separated base station names this adapter offers; only the base station adapter
	 * has them.
	 */
	public String getBaseStations() {
		return null;
	}
}
