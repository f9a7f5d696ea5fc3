/*
 * Callback that receives a parent PoiConfig, the chosen child PoiConfig and the parent GpsData.
 */
package net.fennetro.android.ui.shard.poilist;

import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;

public interface I_ChildOpenCallback {
	void openChildrenTask(PoiConfig poiConfigParent, PoiConfig poiConfigChild, GpsData gdt);
}
