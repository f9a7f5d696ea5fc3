/*
 * Builds tile URLs from a template base URL. Zoom, x and y tokens are filled from the osmdroid
 * tile index, and a {timeDependence} token is filled for time-dependent layers. Query parameters
 * are then appended through UrlBuffer: an access token for URLs containing "mapsrv.example" and a
 * filter for the selected layer variant. Layer and variant are read from the shared
 * GisLayerInfoState on every call, so a change to that state applies to the next tile requested.
 */
package net.fennetro.android.openstreetmap;

import java.util.Date;

import net.fennetro.android.FennetroApplication;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoTimeDependence;
import net.fennetro.gis.GisLayerInfoVariant;
import net.fennetro.util.UrlBuffer;

import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomXYTileSource extends XYTileSource {

    private final static Logger log = LoggerFactory.getLogger("CustomXYTileSource");

    private GisLayerInfoState gisLayerInfoState;
    private FennetroMapView mapView;

    public CustomXYTileSource(FennetroMapView mapView, GisLayerInfoState gisLayerInfoState, String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String aUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, new String[] { aUrl });
        this.mapView = mapView;
        this.gisLayerInfoState = gisLayerInfoState;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The template ".../{z}/{x}/{y}.png" at zoom 5, x 17 and y 10 becomes ".../5/17/10.png".
        String joinedUrls = getBaseUrl();
        joinedUrls = joinedUrls
                .replace("$", "") // TODO: why "$"? example: "https://api.mapbox.com/v4/$MBTILESID/{z}/{x}/{y}.{format}"
                .replace("{z}", String.valueOf(MapTileIndex.getZoom(pMapTileIndex)))
                .replace("{x}", String.valueOf(MapTileIndex.getX(pMapTileIndex)))
                .replace("{y}", String.valueOf(MapTileIndex.getY(pMapTileIndex)))
                ;

        GisLayerInfo gisLayerInfo = gisLayerInfoState.getGisLayerInfo();
        String variantKey = gisLayerInfoState.getVariantKey();

        if (gisLayerInfo != null && gisLayerInfo.isTimeDependentLayer()) {
            GisLayerInfoTimeDependence timeDependence = gisLayerInfo.getTimeDependence();
            Date date = new Date();
            TimePickerOverlay timePickerOverlay = mapView.getTimePicker();
            if (timePickerOverlay != null) {
                date = timePickerOverlay.getSelectedDate();
            }
            String dateString = timeDependence.format(date);
            joinedUrls = joinedUrls.replace("{timeDependence}", dateString);
        }

        // If UrlBuffer throws, joinedUrls keeps the substituted URL without the extra parameters.
        try {
            UrlBuffer urlBuffer = new UrlBuffer(128);
            urlBuffer.appendRaw(joinedUrls);

            if (joinedUrls.contains("mapsrv.example")) { // own tile server
                String accessToken = FennetroApplication.instance().getMapAccessToken();
                // Without a token, the URL is sent without an access_token parameter.
                if (accessToken != null) {
                    urlBuffer.append("access_token", accessToken);
                }
            }

            // A variant key that the layer does not know adds no filter.
            if (gisLayerInfo != null && variantKey != null) {
                GisLayerInfoVariant gisLayerInfoVariant = gisLayerInfo.getLayerVariant(variantKey);
                if (gisLayerInfoVariant != null) {
                    urlBuffer.append("filter", gisLayerInfoVariant.getFilter());
                }
            }

            joinedUrls = urlBuffer.toString();
        }
        catch(Throwable e) {
            e.printStackTrace();
        }

        // An unreplaced token makes the URL null, so no request carries a literal placeholder.
        if (joinedUrls.contains("{timeDependence}")) {
            log.error("Unexpected: {timeDependence} in URL, but could not be replaced. Layer info: " + (gisLayerInfo != null ? gisLayerInfo.toJson() : "null"));
            joinedUrls = null;
        }

        return joinedUrls;
    }
}
