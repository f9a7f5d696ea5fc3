package net.fennetro.android.ui.quickinput;

import android.content.Context;

import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

/**
 * Offers the RTK base stations of the account (attribute "baseStationsForced") in the RTK
 * settings page.
 */
public class SelectBoxAdapterBaseStation extends SelectBoxAdapterQI {

	public SelectBoxAdapterBaseStation(Context context) {
		super(context, new PoiListItemManager());
	}

	/**
	 * @return the keys of all offered base stations, comma separated as the account attribute
	 *         holds them, "" for none
	 */
	@Override
	public String getBaseStations() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < getCount(); i++) {
			PoiListItem item = (PoiListItem) getItem(i);
			if (item == null || !item.hasKey()) continue;
			if (sb.length() > 0) sb.append(",");
			sb.append(item.getKey());
		}
		return sb.toString();
	}
}
