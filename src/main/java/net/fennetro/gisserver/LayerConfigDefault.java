/*
 * Configuration of one layer, filled either through setters or from a JSON document by
 * loadFromJson. That method reads reverse geocoding settings, the map proxy flag, the default
 * geocoding distance, the layer entries and the geocode keys, and each layerInfos entry is parsed
 * by LayerInfo itself. The layer key is fixed at construction, while every other value can be
 * replaced later.
 */
package net.fennetro.gisserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;

import net.fennetro.util.JacksonUtils;

public class LayerConfigDefault extends LayerConfigBase {

    private LayerInfo[] layerInfos;
    private ReverseGeocoding.ReverseGeocodingMethod reverseGeocodingMethod;
    private String reverseGeocodingLayername;
    private String reverseGeocodingHumanReadableTemplate;
    private boolean supportsOfflineReverseGeocoding;
    private boolean omitInMapProxy;
    private String geocodeKeysJson;
    /**
     * Stays 0.0 until loadFromJson runs, which sets it to 100.0 when the key is absent.
     */
    private double geocodingMaxDist;
    private String layerKey;

    public LayerConfigDefault(String layerKey) {
        this.layerKey = layerKey;
    }

    /**
     * Absent keys fall back to false, null or 100.0. layerInfos and geocodeKeys are only assigned
     * when present, so calling this again keeps their earlier values.
     */
    public void loadFromJson(String jsonStr) throws IOException {
        JsonNode rootNode = JacksonUtils.parseJson(jsonStr);

        supportsOfflineReverseGeocoding = JacksonUtils.optBoolean(rootNode, "supportsOfflineReverseGeocoding", false);
        reverseGeocodingLayername = JacksonUtils.optString(rootNode, "reverseGeocodingLayername", null);
        reverseGeocodingHumanReadableTemplate = JacksonUtils.optString(rootNode, "reverseGeocodingHumanReadableTemplate", null);
        // valueOf throws both for a missing key (a null name) and for a name that matches no
        // constant; either way no method is set.
        try {
            reverseGeocodingMethod = ReverseGeocoding.ReverseGeocodingMethod.valueOf(JacksonUtils.optString(rootNode, "reverseGeocodingMethod", null));
        } catch (Throwable th) {
            reverseGeocodingMethod = null;
        }
        omitInMapProxy = JacksonUtils.optBoolean(rootNode, "omitInMapProxy", false);
        geocodingMaxDist = JacksonUtils.optDouble(rootNode, "geocodingDefaultMaxDist", 100.0);
        // Replaces the layer entries by position, one LayerInfo per JSON element.
        ArrayNode layerInfosJson = JacksonUtils.optArray(rootNode, "layerInfos");
        if (layerInfosJson != null) {
            layerInfos = new LayerInfo[layerInfosJson.size()];
            for (int idx = 0; idx < layerInfos.length; idx++) {
                JsonNode layerInfoJson = layerInfosJson.get(idx);
                LayerInfo layerInfo = new LayerInfo();
                layerInfo.loadFromJson(layerInfoJson);
                layerInfos[idx] = layerInfo;
            }
        }
        // geocodeKeys can be any JSON value and is kept as its serialized text; an array, for
        // example, stays in bracketed JSON form.
        JsonNode geocodeKeysJson = rootNode.get("geocodeKeys");
        if (geocodeKeysJson != null) {
            this.geocodeKeysJson = geocodeKeysJson.toString();
        }
    }

    @Override
    public LayerInfo[] getLayerInfos() {
        return layerInfos;
    }

    /**
     * Stores the given array as is; getLayerInfos returns the same reference.
     */
    public void setLayerInfos(LayerInfo[] layerInfos) {
        this.layerInfos = layerInfos;
    }

    @Override
    public ReverseGeocoding.ReverseGeocodingMethod getReverseGeocodingMethod() {
        return reverseGeocodingMethod;
    }

    public void setReverseGeocodingMethod(ReverseGeocoding.ReverseGeocodingMethod reverseGeocodingMethod) {
        this.reverseGeocodingMethod = reverseGeocodingMethod;
    }

    @Override
    public String getReverseGeocodingLayername() {
        return reverseGeocodingLayername;
    }

    public void setReverseGeocodingLayername(String reverseGeocodingLayername) {
        this.reverseGeocodingLayername = reverseGeocodingLayername;
    }

    @Override
    public String getReverseGeocodingHumanReadableTemplate() {
        return reverseGeocodingHumanReadableTemplate;
    }

    @Override
    public double getGeocodingDefaultMaxDist() {
        return geocodingMaxDist;
    }

    public void setReverseGeocodingHumanReadableTemplate(String reverseGeocodingHumanReadableTemplate) {
        this.reverseGeocodingHumanReadableTemplate = reverseGeocodingHumanReadableTemplate;
    }

    @Override
    public boolean supportsOfflineReverseGeocoding() {
        return supportsOfflineReverseGeocoding;
    }

    public void setSupportsOfflineReverseGeocoding(boolean supportsOfflineReverseGeocoding) {
        this.supportsOfflineReverseGeocoding = supportsOfflineReverseGeocoding;
    }

    @Override
    public boolean omitInMapProxy() {
        return omitInMapProxy;
    }

    public void setOmitInMapProxy(boolean omitInMapProxy) {
        this.omitInMapProxy = omitInMapProxy;
    }

    @Override
    public String getGeocodeKeysJson() {
        return geocodeKeysJson;
    }

    @Override
    public String getLayerKey() {
        return layerKey;
    }
}
