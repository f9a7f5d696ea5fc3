/*
 * A tile overlay that tints non-base layers by their opacity and passes single taps to clickable
 * tile providers. The GIS layer state is set after construction and drives the color filter.
 * FennetroMapView reads the same state through getGisLayerInfoState to decide which caches to
 * clear.
 */
package net.fennetro.android.openstreetmap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * {@link FennetroTilesOverlay} is an extension of {@link TilesOverlay} that applies the layer opacity
 * and forwards taps to clickable tile providers.
 */
public class FennetroTilesOverlay extends TilesOverlay {
    /**
     * Set only by the MapTileProviderList constructor; with the other constructor it stays null,
     * and taps are not handled.
     */
    private MapTileProviderList tileProvider;
    private GisLayerInfoState gisLayerInfoState;

    public FennetroTilesOverlay(MapTileProviderList aTileProvider, Context aContext) {
        super(aTileProvider, aContext);

        this.tileProvider = aTileProvider;
    }

    public FennetroTilesOverlay(MapTileProviderBase aTileProvider, Context aContext, boolean hardwareAccelerated, boolean aUseDataConnection) {
        super(aTileProvider, aContext, hardwareAccelerated, aUseDataConnection);
    }

    public GisLayerInfoState getGisLayerInfoState() {
        return gisLayerInfoState;
    }

    /**
     * The filter is applied at once, so the state passed here must not be null.
     */
    public void setGisLayerInfoState(GisLayerInfoState gisLayerInfoState) {
        this.gisLayerInfoState = gisLayerInfoState;
        refreshRenderingFromState();
    }

    public void refreshRenderingFromState() {
        // Base layers keep whatever color filter they already have; only the other layers are
        // tinted.
        if (gisLayerInfoState.getGisLayerInfo().isBaseLayer()) return;

        float opacity = gisLayerInfoState.getOpacity();
        // MULTIPLY with white keeps the tile colors and scales their alpha by the opacity; 0.5
        // gives alpha round(127.5) = 128.
        int colorValue = Color.argb(Math.round(opacity * 255.0f), 255, 255, 255);
        this.setColorFilter(new PorterDuffColorFilter(colorValue, PorterDuff.Mode.MULTIPLY));
    }

    public void clearInMemoryCache() {
        mTileProvider.clearTileCache();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {

        if (tileProvider == null) return false;
        // The first provider that consumes the tap wins, and later ones are not asked.
        for (IClickableTileProvider tileProvider : tileProvider.getClickableTileProviders()) {
            if (tileProvider.onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }

        return false;
    }
}
