/*
 * Holds the user's choice for one layer: the layer and variant, whether it is enabled, and its
 * opacity. It round-trips through JSON under the keys layerKey, layerVariant, opacity and
 * isEnabled. fromJson resolves the key against a GisLayerInfoManager and returns null for an
 * unknown layer, so saved states for removed layers are dropped.
 */
package net.fennetro.android.openstreetmap;

import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;
import net.fennetro.gis.GisLayerInfoVariant;

import org.json.JSONObject;

public class GisLayerInfoState {

    private GisLayerInfo gisLayerInfo;
    private String variant;
    private boolean isEnabled;
    /**
     * Defaults to 1, the same value fromJson uses when "opacity" is missing.
     */
    private float opacity = 1f;

    public static GisLayerInfoState fromJson(GisLayerInfoManager layerMgr, JSONObject json) {
        // A missing key yields null. toJson with a null variant removes "layerVariant", because
        // Android's JSONObject.put removes a key on null, so a main-variant state reads back as
        // null.
        String layerKey = json.optString("layerKey", null);
        String variantKey = json.optString("layerVariant", null);
        GisLayerInfo layer = layerMgr.getGisLayerInfo(layerKey);
        if (layer == null) return null;
        float opacity = (float)json.optDouble("opacity", 1.0);
        GisLayerInfoState state = new GisLayerInfoState(layer, variantKey);
        state.setOpacity(opacity);
        // A state without "isEnabled" comes back disabled.
        state.setEnabled(json.optBoolean("isEnabled", false));
        return state;
    }

    /**
     *
     * @param gisLayerInfo
     * @param variantKey    NULL for main variant
     */
    public GisLayerInfoState(GisLayerInfo gisLayerInfo, String variantKey) {
        this.gisLayerInfo = gisLayerInfo;
        this.variant = variantKey;
    }

    public GisLayerInfo getGisLayerInfo() {
        return this.gisLayerInfo;
    }

    public String getCompoundKey() {
        return getCompoundKey(gisLayerInfo.getLayerKey(), variant);
    }

    /**
     *
     * @return    NULL for main variant
     */
    public String getVariantKey() {
        return this.variant;
    }

    public GisLayerInfoVariant getVariant() {
        // A null key means the main variant, which has no GisLayerInfoVariant, so the layer is not
        // consulted.
        if (this.variant == null) return null;
        return gisLayerInfo.getLayerVariant(variant);
    }

    /**
     * For example, ("osm", "dark") gives "osm~dark", while ("osm", null) and ("osm", "") both give
     * "osm".
     */
    public static String getCompoundKey(String layerKey, String variantKey) {
        if (variantKey == null || variantKey.isEmpty()) return layerKey;
        return layerKey + "~" + variantKey;
    }

    public void setEnabled(boolean b) {
        this.isEnabled = b;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public float getOpacity() {
        return this.opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Put errors are swallowed, so a partly filled object can be returned.
     */
    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("layerKey", this.gisLayerInfo.getLayerKey());
            res.put("layerVariant", this.variant);
            res.put("opacity", (double) this.opacity);
            res.put("isEnabled", this.isEnabled);
        } catch (Throwable t) { }
        return res;
    }

}
