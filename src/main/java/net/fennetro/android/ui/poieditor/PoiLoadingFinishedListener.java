/*
 * Declares one callback that receives the TabledPoiEditor whose loading has finished.
 */
package net.fennetro.android.ui.poieditor;

public interface PoiLoadingFinishedListener {
	public void onPoiLoadingFinished(TabledPoiEditor child);
}
