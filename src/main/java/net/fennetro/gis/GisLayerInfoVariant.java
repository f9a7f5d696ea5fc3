package net.fennetro.gis;

import org.json.JSONObject;

/**
 * One entry of the "layerVariants" object of a layer configuration: a name shown instead of the
 * layer name and a filter handed to the tile source.
 */
public class GisLayerInfoVariant {
    private String name;

    private String filter;

    public static GisLayerInfoVariant parseJson(JSONObject json) {
        if (json == null) return null;

        GisLayerInfoVariant ret = new GisLayerInfoVariant();
        ret.name = json.optString("name", "");
        ret.filter = json.optString("filter", null);

        return ret;
    }

    public JSONObject toJsonObject() {
        JSONObject ret = new JSONObject();
        ret.put("name", this.name);
        if (this.filter != null) ret.put("filter", this.filter);
        return ret;
    }

    public String getName() {
        return this.name;
    }

    public String getFilter() {
        return this.filter;
    }
}
