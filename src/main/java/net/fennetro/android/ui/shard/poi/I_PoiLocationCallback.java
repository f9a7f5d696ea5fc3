/*
 * Receives the position confirmed with OK in PoiLocationBalloon, then onClose when the balloon
 * closes.
 */
package net.fennetro.android.ui.shard.poi;

import net.fennetro.util.GnssInfo;

public interface I_PoiLocationCallback {
	void onUpdateLocation(GnssInfo gnssInfo);
	void onClose();
}
