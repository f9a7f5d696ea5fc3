/*
 * Favorite model with two ways to build it. The one-argument constructor wraps a fresh
 * LayerFavorite and sets the dummy flag. The other wraps an existing favorite and leaves the flag
 * false.
 */
package net.fennetro.android.ui.shard.layer;

import net.fennetro.gis.LayerFavorite;

public class LayerModelFavorite extends LayerModel<LayerFavorite> {

    private boolean isNewEntryDummy;

    public LayerModelFavorite(Class<? extends I_LayerEntry> viewType) {
        super(viewType, new LayerFavorite());
        this.isNewEntryDummy = true;
    }
    public LayerModelFavorite(Class<? extends I_LayerEntry> viewType, LayerFavorite modelObject) {
        super(viewType, modelObject);
    }
    public boolean isNewEntryDummy() {
        return isNewEntryDummy;
    }
}
