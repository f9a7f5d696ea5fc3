package net.fennetro.android.geometry;

import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;

/**
 * Lets a caller decide, per geometry, whether snapping to it is allowed.
 */
public interface I_CanSnapCallback {
	/**
	 * Test whether the object can snap to the given geometry.
	 *
	 */
	public boolean canSnapTo(StylableAbstractGeometry geometry);
}
