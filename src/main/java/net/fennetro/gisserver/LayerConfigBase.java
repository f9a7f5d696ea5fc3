/*
 * Abstract base for a layer's configuration: subclasses supply the layer key and layer entries.
 * The defaults here can be overridden: no write logins, no reverse geocoding method or template,
 * offline reverse geocoding off, kept in the map proxy, no geocode keys, and a default geocoding
 * distance of 100.
 */
package net.fennetro.gisserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;

public abstract class LayerConfigBase {

    private File layerConfigDir;

    public abstract LayerInfo[] getLayerInfos();

    public void setLayerConfigDirectory(File layerConfigDir) {
        this.layerConfigDir = layerConfigDir;
    }

    public File getLayerConfigDirectory() {
        return layerConfigDir;
    }

    /**
     * An empty array grants write access to no login names.
     */
    public String[] getLoginNamesWriteAllowed() {
        return new String[0];
    }

    /**
     * Opens every layer entry over the bounding box and keeps the non-null results; a null layer
     * array gives an empty list.
     */
    public List<LayerInfo.OgrOpenResult> ogrOpenAllLayers(BoundingBox boundingBox) {
        List<LayerInfo.OgrOpenResult> ret = new ArrayList<>();
        LayerInfo[] layerInfos = getLayerInfos();
        if (layerInfos == null) {
            return ret;
        }
        for (LayerInfo layerInfo: layerInfos) {
            LayerInfo.OgrOpenResult openResult = layerInfo.ogrOpen(boundingBox);
            if (openResult != null) {
                ret.add(openResult);
            }
        }
        return ret;
    }

    public ReverseGeocoding.ReverseGeocodingMethod getReverseGeocodingMethod() {
        return null;
    }

    public boolean supportsOfflineReverseGeocoding() {
        return false;
    }

    public boolean omitInMapProxy() {
        return false;
    }

    public String getReverseGeocodingHumanReadableTemplate() {
        return null;
    }

    public String getReverseGeocodingLayername() {
        return null;
    }

    public String getGeocodeKeysJson() {
        return null;
    }

    public double getGeocodingDefaultMaxDist() {
        return 100.0;
    }

    public abstract String getLayerKey();
}
