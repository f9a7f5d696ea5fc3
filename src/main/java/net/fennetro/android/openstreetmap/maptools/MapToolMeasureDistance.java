/*
 * Opens a dashed two-point line measuring overlay from the map tools menu, replacing any line
 * overlay this entry showed earlier, so repeated clicks never stack overlays from this entry.
 */
package net.fennetro.android.openstreetmap.maptools;

import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.FennetroMapView;

public class MapToolMeasureDistance extends MenuEntry {

    private MeasureOverlay overlay;
    private FennetroMapView mapView;

    public MapToolMeasureDistance(FennetroMapView mapView) {
        super(
                mapView.getContext(),
                "maptool_measure_distance",
                R.string.map_tool_measure_distance,
                R.drawable.ic_baseline_architecture_24);
        this.mapView = mapView;

    }

    @Override
    public void onClick() {
        // On the first click there is nothing to hide, and the new overlay is created from the
        // map's current view.
        if (overlay != null) {
            overlay.hide();
        }
        overlay = new MeasureOverlay(mapView, MeasureOverlay.OverlayType.LINE);
        overlay.show();
    }
}
