/*
 * Builds WMS tile URLs for one layer. The superclass URL is adjusted so it carries a SERVICE
 * parameter and a styles parameter, and the placeholder layers parameter is removed. For
 * time-dependent layers, the {timeDependence} token is filled from the map's time picker date, or
 * from the current time when there is no picker.
 */
package net.fennetro.android.openstreetmap;

import java.util.Date;

import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoTimeDependence;

import org.osmdroid.wms.WMSTileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomWMSTileSource extends WMSTileSource {

    private final static Logger log = LoggerFactory.getLogger("CustomWMSTileSource");

    private GisLayerInfo gisLayerInfo;
    private FennetroMapView mapView;

    public CustomWMSTileSource(GisLayerInfo gisLayerInfo, FennetroMapView mapView, String[] baseUrls, String styles, String srs, String format, int pixelSize) {
        super(gisLayerInfo.getLayerKey(), baseUrls, "XXX", styles, srs, format, pixelSize);
        this.gisLayerInfo = gisLayerInfo;
        this.mapView = mapView;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        String superPath = super.getTileURLString(pMapTileIndex);
        if (superPath == null) {
            return null;
        }

        // The case-insensitive check avoids adding a second service parameter when the URL already
        // has one in any case.
        if (!superPath.toLowerCase().contains("service=")) {
            superPath += "&SERVICE=WMS";
        }

        String fullURL = superPath.replace("&layers=XXX", ""); // "XXX" is the placeholder layer name passed to the superclass

        if (!fullURL.contains("&styles=")) {
            fullURL += "&styles=";
        }

        if (gisLayerInfo != null && gisLayerInfo.isTimeDependentLayer()) {
            GisLayerInfoTimeDependence timeDependence = gisLayerInfo.getTimeDependence();
            Date date = new Date();
            TimePickerOverlay timePickerOverlay = mapView.getTimePicker();
            if (timePickerOverlay != null) {
                date = timePickerOverlay.getSelectedDate();
            }
            String dateString = timeDependence.format(date);
            fullURL = fullURL.replace("{timeDependence}", dateString);
        }

        // A token left in place, for example on a layer not marked as time-dependent, yields a
        // null URL instead of a request with a literal placeholder.
        if (fullURL.contains("{timeDependence}")) {
            log.error("Unexpected: {timeDependence} in URL, but could not be replaced. Layer info: " + (gisLayerInfo != null ? gisLayerInfo.toJson() : "null"));
            fullURL = null;
        }

        return fullURL;
    }
}
