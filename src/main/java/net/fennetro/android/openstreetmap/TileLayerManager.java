/*
 * Manages the map view's tile layers: every shown layer is a FennetroTilesOverlay kept in one
 * FolderOverlay, and layerStates remembers a GisLayerInfoState per compound key (layer key plus
 * variant) whether that layer is shown or not. The constructor adds a context menu, a scale bar, a
 * compass and the tile folder to the map view. enableLayer builds a tile source with createLayer,
 * wraps it in a provider and an overlay, and keeps at most one base layer, which sits first in the
 * folder. saveCurrentState and restoreLastState store and reload the layer states, zoom and centre
 * in shared preferences. Each change to the shown layers ends in updateMapviewZooms, which
 * refreshes the time picker.
 */
package net.fennetro.android.openstreetmap;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.googleoverlays.FennetroScaleBarOverlay;
import net.fennetro.android.offlinetiles.TileCacheManager;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.android.util.ScreenDpi;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.FolderOverlay;

public class TileLayerManager {
    private final FennetroApplication app;
    private FennetroMapView mapView;
    private GisLayerInfoManager gisLayerInfoManager;
    private static final int TILE_SIZE = 256;
    private static final int TILE_SIZE_SCALED = 512;


    /**
     * Insertion order is kept, so saveCurrentState writes states in the order their compound keys
     * were first added; entries are never removed here, and disabled layers stay in the map with
     * enabled set to false.
     */
    private Map<String, GisLayerInfoState> layerStates = new LinkedHashMap<>();  // contains all layer states including not-enabled layers
    private FolderOverlay tileLayers;
    /**
     * Compound key of the base overlay at index 0 of tileLayers; null until the first base layer
     * is enabled.
     */
    private String currentBaseLayer;  // contains the compound key

    private ImageView searchButton;

    public TileLayerManager(FennetroMapView mapView, GisLayerInfoManager gisLayerInfoManager, FennetroApplication app) {
        this.mapView = mapView;
        this.gisLayerInfoManager = gisLayerInfoManager;
        this.app = app;

        {
            mapView.getOverlayManager().addContextMenu(new PoiShardCreator());
        }

        // add scale bar
        {
            FennetroScaleBarOverlay scaleBarOverlay = new FennetroScaleBarOverlay(this.mapView);
            scaleBarOverlay.getBarPaint().setColor(Color.BLUE);
            scaleBarOverlay.getTextPaint().setColor(Color.BLUE);
            mapView.getOverlayManager().add(scaleBarOverlay);
        }

        // add compass
        {
            FennetroCompassOverlay compassOverlay = new FennetroCompassOverlay(mapView.getContext(), mapView);
            compassOverlay.enableCompass();
            mapView.getOverlayManager().add(compassOverlay);
        }

        {
            // The map view gets a tile size of 512 pixels when large font is on and 256 otherwise.
            // The variable named zoom holds that tile size. Only items of FennetroTilesOverlay may
            // be added to tileLayers, because getTileOverlays casts every item to that type.
            TileCacheManager.initialize(this.app);
            this.mapView.setTilesScaledToDpi(true);
            tileLayers = new FolderOverlay();
            this.mapView.getOverlayManager().add(tileLayers);
            int zoom;
            boolean largeFont = app.sharedPreferences.getBoolean("config_fontsize_large", false);
            if (largeFont) {
                zoom = TILE_SIZE_SCALED;
            } else {
                zoom = TILE_SIZE;
            }

            // The map view's own tile source has an empty name, a zoom range of 0 to 0 and an
            // empty URL array; it gives the map view the tile size chosen above.
            GoogleMapsTileSource source = new GoogleMapsTileSource("", 0, 0, zoom, ".png", new String[0]);
            this.mapView.setTileSource(source);
            // The time picker may not exist yet at this point; updateMapviewZooms checks it for
            // null.
            updateMapviewZooms();
        }

    }

    /**
     * All states are written, enabled or not, followed by the zoom and the centre in microdegrees.
     * apply runs only after every put, so an exception on the way leaves the stored values
     * untouched; it is printed and not rethrown.
     */
    public void saveCurrentState() {
        try {
            SharedPreferences.Editor editor = app.sharedPreferences.edit();

            JSONArray jArray = new JSONArray();
            for (GisLayerInfoState liState : layerStates.values()) {
                JSONObject e = liState.toJson();
                jArray.put(e);
            }

            editor.putString("config_map_enabled_tilelayers_json", jArray.toString());

            IGeoPoint center = mapView.getMapCenter();
            int zoom = mapView.getZoomLevel();
            editor.putInt("config_map_google_zoom_level", zoom);
            editor.putInt("config_map_last_position_lat", center.getLatitudeE6());
            editor.putInt("config_map_last_position_lon", center.getLongitudeE6());
            editor.apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void restoreLastPosition() {
        try {
            int zoom = app.sharedPreferences.getInt("config_map_google_zoom_level", 7);
            mapView.getController().setZoom(zoom);

            // Defaults in E6 form: 50000000 and 10000000 are 50.0 and 10.0 degrees, used with zoom
            // 7 when nothing has been saved yet.
            int lat = app.sharedPreferences.getInt("config_map_last_position_lat", 50000000);
            int lon = app.sharedPreferences.getInt("config_map_last_position_lon", 10000000);
            GeoPoint center = new GeoPoint(lat, lon);
            mapView.getController().setCenter(center);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Position is restored first. Then the comma-separated key is read, enabling each entry, which
     * may be "layer~variant". It is removed afterwards, so it is read only once. Then the JSON key
     * is read. If neither key had content, base_mapnik is enabled. An exception part way through
     * keeps the layers already enabled.
     */
    public void restoreLastState() {
        try {
            restoreLastPosition();
            boolean enabledLayersFound = false;

            String enabledLayersString = app.sharedPreferences.getString("config_map_enabled_tilelayers", null);
            if (enabledLayersString != null && !enabledLayersString.isEmpty()) {
                String[] enabledLayers = enabledLayersString.split(",");
                for (String layerKey : enabledLayers) {
                    this.enableLayer(layerKey, null);
                }
                app.sharedPreferences.edit().remove("config_map_enabled_tilelayers").apply();
                enabledLayersFound = true;
            }

            enabledLayersString = app.sharedPreferences.getString("config_map_enabled_tilelayers_json", null);
            if (enabledLayersString != null && !enabledLayersString.isEmpty()) {
                JSONArray jArray = new JSONArray(enabledLayersString);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject o = jArray.getJSONObject(i);
                    GisLayerInfoState state = GisLayerInfoState.fromJson(this.gisLayerInfoManager, o);
                    // The state is stored even when disabled, so its options survive for a later
                    // enableLayer on the same compound key.
                    layerStates.put(state.getCompoundKey(), state);

                    if (state.isEnabled()) {
                        enableLayer(state);
                    }
                }
                enabledLayersFound = true;
            }

            if (!enabledLayersFound) {
                this.enableLayer("base_mapnik", null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private List<FennetroTilesOverlay> getTileOverlays() {
        // Every folder item is cast; any item of another type would throw ClassCastException here
        // and in every caller.
        return this.tileLayers.getItems().stream().map(overlay -> (FennetroTilesOverlay) overlay).collect(Collectors.toList());
    }

    /**
     * returns the FennetroTilesOverlay for the given compoundKey
     *
     * @param compoundKey
     * @return the overlay or null if not found
     */
    private FennetroTilesOverlay getTileOverlay(String compoundKey) {
        // Only overlays currently in the folder are searched, so a key with a stored but disabled
        // state gives null. A null compoundKey matches nothing.
        for (FennetroTilesOverlay li : this.getTileOverlays()) {
            if (li.getGisLayerInfoState().getCompoundKey().equals(compoundKey)) {
                return li;
            }
        }

        return null;
    }

    private FennetroTilesOverlay getTileOverlay(String layerKey, String variantKey) {
        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);
        return getTileOverlay(compoundKey);
    }

    /**
     * A "~" in layerKey overrides variantKey: "base_x~night" with variant null becomes layer
     * "base_x", variant "night". An existing state is reused so its options are kept. Otherwise a
     * new one is built, and unknown layer keys are ignored.
     */
    public void enableLayer(String layerKey, String variantKey) {
        if (layerKey == null || layerKey.equals("")) {
            return;
        }
        if (layerKey.contains("~")) {
            variantKey = StringUtils.split(layerKey, "~")[1];
            layerKey = StringUtils.split(layerKey, "~")[0];
        }
        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);
        GisLayerInfoState state = this.layerStates.get(compoundKey);
        if (state == null) {
            GisLayerInfo li = this.gisLayerInfoManager.getGisLayerInfo(layerKey);
            if (li == null) {
                return;
            }
            state = new GisLayerInfoState(li, variantKey);
        }

        enableLayer(state);
    }

    /**
     * Nothing changes when the layer is not allowed, when an overlay with the same compound key is
     * already shown, or when createLayer gives no source. So enabling the current base layer again
     * is a no-op.
     */
    public void enableLayer(GisLayerInfoState state) {
        if (state == null) {
            return;
        }
        GisLayerInfo li = state.getGisLayerInfo();
        if (!li.getAllowed()) {
            return;
        }

        String layerKey = li.getLayerKey();
        String variantKey = state.getVariantKey();
        String compoundKey = state.getCompoundKey();

        if (this.getTileOverlay(compoundKey) != null) {
            return;
        }

        ITileSource tileSource = this.createLayer(layerKey, variantKey);
        if (tileSource == null) {
            // layer not found, silently ignore it
            return;
        }

        MapTileProviderList provider = new MapTileProviderList(app, mapView.getContext(), state, tileSource);
        // Each finished tile request invalidates the map view, so tiles that arrive later get
        // drawn.
        provider.getTileRequestCompleteHandlers().add(new SimpleInvalidationHandler(this.mapView));

        FennetroTilesOverlay tilesOverlay = new FennetroTilesOverlay(provider, mapView.getContext());
        tilesOverlay.setGisLayerInfoState(state);
        if (!li.isBaseLayer()) {
            // Overlay layers load with a transparent background, so the layers below stay visible
            // until their tiles arrive.
            tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        }

        state.setEnabled(true);
        this.layerStates.put(compoundKey, state);
        // The previous base overlay is marked disabled, removed and detached before the new one
        // goes in at index 0. The folder then keeps a single base overlay placed before all other
        // tile overlays.
        if (isBaseLayer(layerKey)) {
            if (this.currentBaseLayer != null) {
                FennetroTilesOverlay currentBaseTileOverlay = getTileOverlay(this.currentBaseLayer);
                if (currentBaseTileOverlay != null) {
                    currentBaseTileOverlay.getGisLayerInfoState().setEnabled(false);
                    this.tileLayers.remove(currentBaseTileOverlay);
                    currentBaseTileOverlay.onDetach(this.mapView);
                }
            }
            this.tileLayers.getItems().add(0, tilesOverlay);
            currentBaseLayer = compoundKey;
        } else {
            this.tileLayers.getItems().add(tilesOverlay);
        }
        // Runs after the folder has changed, so the time picker sees the new set of enabled
        // layers.
        this.updateMapviewZooms();
        this.mapView.invalidate();
    }

    public GisLayerInfoState getGisLayerInfoState(String layerKey, String variantKey) {
        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);
        return this.layerStates.get(compoundKey);
    }

    /**
     * Stores a new state without showing any overlay; returns null, storing nothing, when the
     * layer key is unknown.
     */
    public GisLayerInfoState getOrCreateGisLayerInfoState(String layerKey, String variantKey) {
        GisLayerInfoState r;
        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);
        r = this.layerStates.get(compoundKey);
        if (r == null) {
            GisLayerInfo li = this.gisLayerInfoManager.getGisLayerInfo(layerKey);
            if (li == null) {
                return null;
            }
            r = new GisLayerInfoState(li, variantKey);
            this.layerStates.put(compoundKey, r);
        }
        return r;
    }

    /**
     * Re-renders a shown overlay from its state, for example after its options were edited; the
     * map is invalidated even when the layer is not shown.
     */
    public void applyOptionsFromState(String layerKey, String variantKey) {
        FennetroTilesOverlay tilesOverlay = this.getTileOverlay(layerKey, variantKey);
        if (tilesOverlay != null) {
            tilesOverlay.refreshRenderingFromState();
        }
        this.mapView.invalidate();
    }

    public GisLayerInfo getCurrentBaseLayerInfo() {
        // With no base layer yet, currentBaseLayer is null and the lookup returns null.
        FennetroTilesOverlay baseLayerTileOverlay = getTileOverlay(this.currentBaseLayer);
        if (baseLayerTileOverlay != null) {
            return baseLayerTileOverlay.getGisLayerInfoState().getGisLayerInfo();
        }

        return null;
    }

    public void disableLayer(String layerKey, String variantKey) {
        if (layerKey == null || layerKey.equals("")) {
            return;
        }

        // Disabling base_mapnik itself while it is shown changes nothing, because enableLayer
        // returns early for an overlay already shown.
        if (isBaseLayer(layerKey)) {
            // a base layer cannot be disabled, switch back to the default base layer instead
            this.enableLayer("base_mapnik", null);
            return;
        }

        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);

        FennetroTilesOverlay tilesOverlay = getTileOverlay(compoundKey);
        if (tilesOverlay != null) {
            // The state stays in layerStates with enabled false, so saveCurrentState still writes
            // it.
            tilesOverlay.getGisLayerInfoState().setEnabled(false);
            try {
                this.tileLayers.remove(tilesOverlay);
                tilesOverlay.onDetach(this.mapView);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            this.updateMapviewZooms();
            this.mapView.invalidate();
        }
    }

    /**
     * For base layers, toggling the current base switches to base_mapnik, and toggling any other
     * base makes it current. Toggling base_mapnik while it is current therefore does nothing.
     */
    public void toggleLayer(String layerKey, String variantKey) {
        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);
        if (this.isBaseLayer(layerKey)) {
            if (compoundKey.equals(this.currentBaseLayer)) {
                this.enableLayer("base_mapnik", null);
            } else {
                this.enableLayer(layerKey, variantKey);
            }
        } else {
            // if the layer is active, deactivate it, otherwise activate it
            FennetroTilesOverlay tilesOverlay = getTileOverlay(layerKey, variantKey);
            if (tilesOverlay != null) {
                disableLayer(layerKey, variantKey);
            } else {
                enableLayer(layerKey, variantKey);
            }
        }
    }

    /**
     * Two toggles rebuild a shown layer: an overlay layer is disabled and enabled again with a new
     * tile source and provider but its stored state. A current base layer goes to base_mapnik and
     * back. base_mapnik itself is left as it is.
     */
    public void refreshLayerSources(String layerKey, String variantKey) {
        String compoundKey = GisLayerInfoState.getCompoundKey(layerKey, variantKey);
        // if the layer is active, toggle it off and on again to reload its sources
        FennetroTilesOverlay tilesOverlay = getTileOverlay(layerKey, variantKey);
        if (tilesOverlay != null) {
            toggleLayer(layerKey, variantKey);
            toggleLayer(layerKey, variantKey);
        }
    }

    /**
     * The GisLayerInfo flag decides for known layers; unknown keys count as base by the "base_"
     * prefix or the two Google keys.
     */
    public boolean isBaseLayer(String layerKey) {
        GisLayerInfo gisLayerInfo = this.gisLayerInfoManager.getGisLayerInfo(layerKey);
        if (gisLayerInfo != null) {
            return gisLayerInfo.isBaseLayer();
        }

        return (layerKey.startsWith("base_") || layerKey.equals("GOOGLE_STREET") || layerKey.equals("GOOGLE_SAT"));
    }

    public boolean isLayerEnabled(String layerKey, String variantKey) {
        GisLayerInfoState layerState = this.getGisLayerInfoState(layerKey, variantKey);
        if (layerState != null) {
            return layerState.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Reflects the overlays actually in the folder, base first, not the enabled flags in
     * layerStates.
     */
    public List<GisLayerInfoState> getEnabledLayerStates() {
        return this.getTileOverlays().stream().map(FennetroTilesOverlay::getGisLayerInfoState).collect(Collectors.toList());
    }

    public GisLayerInfo getGisLayerInfo(String layerKey) {
        return this.gisLayerInfoManager.getGisLayerInfo(layerKey);
    }

    public void updateMapviewZooms() {
        // The zoom range is fixed at 1 to 25 whatever layers are shown.
        this.mapView.setMinZoomLevel(1d);
        this.mapView.setMaxZoomLevel(25d);
        TimePickerOverlay timePicker = this.mapView.getTimePicker();
        if (timePicker != null) {
            timePicker.refresh();
        }
    }

    /**
     * creates the tile source for the given layer, or null if the layer is unknown
     *
     * @param layerKey
     */
    private ITileSource createLayer(String layerKey, String variantKey) {

        int tileSize;
        boolean largeFont = app.sharedPreferences.getBoolean("config_fontsize_large", false);
        // Satellite imagery ignores the large-font setting and keeps 256-pixel tiles.
        if (layerKey.startsWith("base_luftbild") || layerKey.equals("GOOGLE_SAT")) {
            largeFont = false;
        }
        if (largeFont) {
            tileSize = TILE_SIZE_SCALED;
        } else {
            tileSize = TILE_SIZE;
        }

        GisLayerInfo gisLayerInfo = this.gisLayerInfoManager.getGisLayerInfo(layerKey);

        if (layerKey.equals("GOOGLE_SAT")) {
            String baseUrl = app.getGoogleTileServerSatelliteUrl();
            String[] tileSourceUrl = new String[]{baseUrl};
            // When the configured URL equals the first of three known server addresses, requests
            // are spread over all three; any other URL is used alone.
            if ("http://mt1.google.com/vt/lyrs=s".equals(baseUrl)) {
                tileSourceUrl = new String[]{"http://mt1.google.com/vt/lyrs=s", "http://mt2.google.com/vt/lyrs=s", "http://mt3.google.com/vt/lyrs=s"};
            }
            return new GoogleMapsTileSource(layerKey, 1, 19, tileSize, ".png", tileSourceUrl);
        } else if (layerKey.equals("GOOGLE_STREET")) {
            String baseUrl = app.getGoogleTileServerStreetUrl();
            String[] tileSourceUrl = new String[]{baseUrl};
            if ("http://mt1.google.com/vt/lyrs=m".equals(baseUrl)) {
                tileSourceUrl = new String[]{"http://mt1.google.com/vt/lyrs=m", "http://mt2.google.com/vt/lyrs=m", "http://mt3.google.com/vt/lyrs=m"};
            }
            return new GoogleMapsTileSource(layerKey, 1, 19, tileSize, ".png", tileSourceUrl);
        } else if (gisLayerInfo != null) {
            String url = createLayerUrl(app, gisLayerInfo);

            String layerType = gisLayerInfo.getLayerType();
            // Other layers ignore the font setting and scale 256 by the density factor: a factor
            // of 1.5 gives round(384.0) = 384 pixels.
            int dpiScaledTileSize = Math.round(ScreenDpi.getDpToPixelScaleFactor() * TILE_SIZE);

            if (GisLayerInfoManager.LAYER_TYPE_WMS.equals(layerType)) {
                // WMS layers use version 1.1.1 and EPSG:4326. Other layer types become XY sources
                // from zoom 1 to the layer's maximum, with a new state object rather than the one
                // held in layerStates.
                return new CustomWMSTileSource(gisLayerInfo, this.mapView, new String[]{url}, "1.1.1", "EPSG:4326", null, dpiScaledTileSize);
            } else {
                GisLayerInfoState layerState = new GisLayerInfoState(gisLayerInfo, variantKey);
                return new CustomXYTileSource(this.mapView, layerState, layerKey, 1, gisLayerInfo.getZoomMax(), dpiScaledTileSize, ".png", url);
            }
        }


        return null;
    }

    /**
     * A configured non-empty URL wins. Otherwise a tile path is built from the server name (or a
     * fixed host) and the layer key, with ${z}, ${x} and ${y} left for the tile source to fill in.
     * Layer params are then appended unencoded, in the map's iteration order.
     */
    public static String createLayerUrl(FennetroApplication app, GisLayerInfo gisLayerInfo) {
        String url;
        if (gisLayerInfo != null && gisLayerInfo.getLayerUrl() != null && gisLayerInfo.getLayerUrl().length() > 0) {
            url = gisLayerInfo.getLayerUrl();
        } else {
            // fallback for layers without configured url
            String mapTileServerNameUrl = app.getMapTileServerNameUrl();
            String baseUrl;
            if (mapTileServerNameUrl != null && !mapTileServerNameUrl.isEmpty()) {
                baseUrl = mapTileServerNameUrl + "/mapproxy/tiles/1.0.0/";
            } else {
                baseUrl = "http://tiles-cache.mapsrv.example/mapproxy/tiles/1.0.0/";
            }
            url = baseUrl + gisLayerInfo.getLayerKey() + "/EPSG900913/${z}/${x}/${y}.png";
        }
        if (gisLayerInfo.getLayerParams() != null) {
            StringBuilder sb = new StringBuilder();
            // One trailing "?" or "&" is cut so the separator is chosen afresh: "tiles?" with
            // params a=1, b=2 gives "tiles?a=1&b=2", and "tiles?x=0&" gives "tiles?x=0&a=1&b=2".
            if (url.endsWith("?") || url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }
            sb.append(url);
            boolean firstParam = !url.contains("?");
            for (Map.Entry<String, String> entry : gisLayerInfo.getLayerParams().entrySet()) {
                if (firstParam) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }

                sb.append(entry.getKey()).append("=").append(entry.getValue());
                firstParam = false;
            }
            url = sb.toString();
        }
        return url;
    }

    @Override
    public String toString() {
        return this.gisLayerInfoManager.toString();
    }
}
