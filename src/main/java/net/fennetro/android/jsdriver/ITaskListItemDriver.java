/*
 * Declares the calls a script uses on one task list entry. These read and set its label and read a
 * sortable label, its EnmeaState, its PoiConfig and a JsPoiBean. It also styles the entry with
 * CSS.
 */
package net.fennetro.android.jsdriver;

import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.genui.PoiConfig;

public interface ITaskListItemDriver {
	
	public String getLabel();
	
	/**
	 * Sorting callers use this value; the main driver returns a separate sortable format, the
	 * poi-in-poi driver the plain label.
	 */
	public String getLabelSortable();
	
	public void setLabel(String label);
	
	public EnmeaState getEnmeaState();
	
	public JsPoiBean getPoiBean();
	
	public PoiConfig getPoiConfig();

	public boolean setUi(String uiName, String cssText);

}
