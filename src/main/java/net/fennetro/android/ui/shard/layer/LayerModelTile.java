package net.fennetro.android.ui.shard.layer;

import net.fennetro.gis.GisLayerInfo;

/**
 * Tile model with an optional variant name. Null stands for the layer itself; a non-null value
 * makes LayerEntryTile indent the row and show the variant's name.
 */
public class LayerModelTile extends LayerModel<GisLayerInfo> {

    private String layerVariant;

    public LayerModelTile(Class<? extends I_LayerEntry> viewType, GisLayerInfo info, String layerVariant) {
        super(viewType, info);
        this.layerVariant = layerVariant;
    }

    public String getLayerVariant() {
        return layerVariant;
    }
}
