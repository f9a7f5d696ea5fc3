/*
 * Opens a hatched polygon measuring overlay on the map when chosen from the map tools menu. Each
 * click hides any overlay this entry opened before and then shows a fresh one, so only one area
 * measurement from this entry is on the map at a time.
 */
package net.fennetro.android.openstreetmap.maptools;

import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.FennetroMapView;

public class MapToolMeasureArea extends MenuEntry {

    private MeasureOverlay overlay;
    private FennetroMapView mapView;

    public MapToolMeasureArea(FennetroMapView mapView) {
        super(
                mapView.getContext(),
                "maptool_measure_area",
                R.string.map_tool_measure_area,
                R.drawable.ic_baseline_format_shapes_24);
        this.mapView = mapView;

    }

    @Override
    public void onClick() {
        // Null until the first click; after that it holds the last overlay shown, so the next
        // click can hide it.
        if (overlay != null) {
            overlay.hide();
        }
        overlay = new MeasureOverlay(mapView, MeasureOverlay.OverlayType.AREA);
        overlay.show();
    }
}
