/*
 * Declares one callback that is handed a PoiListItemManager.
 */
package net.fennetro.genui;

public interface IPoiListItemManagerCallback {
	public void onListItemManagerInitialized(PoiListItemManager pim);
}
