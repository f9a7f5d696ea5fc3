/*
 * Provides tiles from an osmdroid file archive, skipping tiles outside the archive's extent and
 * returning a transparent tile where configured. The loader checks the extent, which is fetched
 * lazily from the archive, before loading. A tile found in a cache archive of a layer with a zero
 * cache timeout is marked expired. A miss returns the transparent tile when
 * assumeNonexistantIsEmpty or alwaysReturnImage is set, and null otherwise.
 */
package net.fennetro.android.openstreetmap;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import net.fennetro.gis.GisLayerInfo;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtentAwareFileArchiveProvider extends MapTileFileArchiveProvider {
    private final static Logger log = LoggerFactory.getLogger(MapTileFileArchiveProvider.class.getSimpleName());

    /**
     * ColorDrawable(0) is fully transparent, and this single instance serves every empty result.
     */
    private final Drawable transparentTile = new ColorDrawable(0);

    private IExtentAwareArchiveFile archive;
    private boolean assumeNonexistantIsEmpty;
    private boolean alwaysReturnImage;
    private Extent extent;
    private boolean isCacheArchive;
    private GisLayerInfo gisLayerInfo;

    public ExtentAwareFileArchiveProvider(IRegisterReceiver pRegisterReceiver, ITileSource tileSource, final IExtentAwareArchiveFile archive, boolean assumeNonexistantIsEmpty, boolean isCacheArchive, GisLayerInfo gisLayerInfo) {
        super(pRegisterReceiver, tileSource, new IExtentAwareArchiveFile[] { archive });

        this.archive = archive;
        this.assumeNonexistantIsEmpty = assumeNonexistantIsEmpty;
        this.isCacheArchive = isCacheArchive;
        this.gisLayerInfo = gisLayerInfo;
    }

    /**
     * This constructor leaves archive and gisLayerInfo null and isCacheArchive false, so no extent
     * filtering or expiry marking happens.
     */
    public ExtentAwareFileArchiveProvider(IRegisterReceiver pRegisterReceiver, ITileSource tileSource, boolean assumeNonexistantIsEmpty) {
        super(pRegisterReceiver, tileSource);
        this.assumeNonexistantIsEmpty = assumeNonexistantIsEmpty;
    }

    public void setAlwaysReturnImage(boolean alwaysReturnImage) {
        this.alwaysReturnImage = alwaysReturnImage;
    }

    @Override
    public void detach() {
        super.detach();
    }

    /**
     * Return the tileloader that will try to load the tile
     */
    @Override
    public TileLoader getTileLoader() {
        return new ExtentAwareFileArchiveProvider.TileLoader();
    }

    public Extent getExtent() {
        // The extent is cached after the first non-null answer; a null from the archive is asked
        // for again on the next call.
        if (extent == null && archive != null) {
            extent = archive.getExtent();
        }
        return extent;
    }

    protected class TileLoader extends MapTileFileArchiveProvider.TileLoader {
        @Override
        public Drawable loadTile(long pMapTileIndex) {
            Drawable drawable;
            if (getExtent() != null) {
                if (!getExtent().isInExtent(pMapTileIndex)) {
                    // Outside the extent, only alwaysReturnImage yields the transparent tile;
                    // assumeNonexistantIsEmpty alone still gives null here.
                    if (alwaysReturnImage) {
                        return transparentTile;
                    }
                    else {
                        return null;
                    }
                }
            }

            drawable = super.loadTile(pMapTileIndex);

            if (drawable != null) {
                // Marking the tile expired lets osmdroid show it while treating it as stale.
                // gisLayerInfo must be non-null whenever isCacheArchive is true.
                if (isCacheArchive && gisLayerInfo.getCacheTimeoutSeconds() == 0) {
                    ExpirableBitmapDrawable.setState(drawable, ExpirableBitmapDrawable.EXPIRED);
                }
                return drawable;
            } else if (assumeNonexistantIsEmpty || alwaysReturnImage) {
                return transparentTile;
            } else {
                return null;
            }
        }

        @Override
        protected void tileLoaded(MapTileRequestState pState, Drawable pDrawable) {
            super.tileLoaded(pState, pDrawable);
        }
    }
}
