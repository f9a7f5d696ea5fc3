/*
 * Receives scroll changes from VerboseScrollView, with the new and previous offsets.
 */
package net.fennetro.android.ui.shard.poi;

public interface ScrollViewListener {

	void onScrollChanged(VerboseScrollView scrollView, int x, int y, int oldx, int oldy);

}
