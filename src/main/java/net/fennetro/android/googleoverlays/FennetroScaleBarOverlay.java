package net.fennetro.android.googleoverlays;

import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.openstreetmap.I_AlwaysOnTopOverlay;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * The map's scale bar; like the compass it stays above the map layers.
 */
public class FennetroScaleBarOverlay extends ScaleBarOverlay implements I_AlwaysOnTopOverlay {

	public FennetroScaleBarOverlay(FennetroMapView mapView) {
		super(mapView);
	}

	@Override
	public boolean isAlwaysOnTop() {
		return true;
	}
}
