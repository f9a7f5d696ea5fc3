package net.fennetro.android.openstreetmap.mapsforge;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import net.fennetro.gis.GisLayerInfo;

import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapsForgeTileSource implements ITileSource{
    private static final Logger log = LoggerFactory.getLogger("MapsForgeTileSource");
    
    private final int mTileSizePixels;
    private final int mMinimumZoomLevel, mMaximumZoomLevel;
    /**
     * Held only so callers can recover which layer this source belongs to.
     */
    private final GisLayerInfo gisLayerInfo;

    public MapsForgeTileSource(int minimumZoomLevel, int maximumZoomLevel, int tileSizePixels, GisLayerInfo gisLayerInfo) {
        this.mTileSizePixels = tileSizePixels;
        this.mMinimumZoomLevel = minimumZoomLevel;
        this.mMaximumZoomLevel = maximumZoomLevel;
        this.gisLayerInfo = gisLayerInfo;
    }

    public GisLayerInfo getGisLayerInfo() {
        return gisLayerInfo;
    }
    
    @Override
    public String getTileRelativeFilenameString(long pMapTileIndex) {
        // Tiles are rendered rather than read from relative paths, so there is no filename.
        return null;
    }

    @Override
    public Drawable getDrawable(InputStream is) throws BitmapTileSourceBase.LowMemoryException {
        // Decodes already-stored PNG or other image bytes into a drawable.
        return new BitmapDrawable(BitmapFactory.decodeStream(is));
    }

    @Override
    public Drawable getDrawable(String fileName) throws BitmapTileSourceBase.LowMemoryException {
        // Loading by file name is not used; null is returned.
        return null;
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public int ordinal() {
        // Always 0, since the source has no place in a list of predefined sources.
        return 0;
    }

    @Override
    public int getMinimumZoomLevel() {
        return this.mMinimumZoomLevel;
    }

    @Override
    public int getMaximumZoomLevel() {
        return this.mMaximumZoomLevel;
    }

    @Override
    public String getCopyrightNotice() {
        return null;
    }

    @Override
    public int getTileSizePixels() {
        return this.mTileSizePixels;
    }

}
