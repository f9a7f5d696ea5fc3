/*
 * Serves as the last module in a tile provider chain and always answers with an image. For any
 * tile index it asks the shared MapTileApproximater to scale up a tile from a lower zoom level.
 * When that yields nothing, it returns one transparent drawable. A request that reaches this
 * module therefore never ends without a tile, at any zoom from 0 to 30.
 */
package net.fennetro.android.openstreetmap;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.CantContinueException;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 *  Last-resort module provider: returns an approximated tile, or a transparent one if none can be approximated
 */
public class MapTileModuleProviderDummy extends MapTileModuleProviderBase
{

    /**
     * Colour value 0 is fully transparent ARGB. This single instance is returned for every tile
     * that cannot be approximated.
     */
    private final Drawable transparentTile = new ColorDrawable(0);
    private MapTileApproximater approximater;


    public MapTileModuleProviderDummy(MapTileApproximater approximater)
    {
        // Uses one worker thread, with the pending-queue size taken from the global osmdroid
        // configuration.
        super(1, Configuration.getInstance().getTileFileSystemMaxQueueSize());
        this.approximater = approximater;
    }


    @Override
    protected String getName() {
        return "MapTileModuleProviderDummy";
    }

    @Override
    protected String getThreadGroupName() {
        return getName();
    }

    @Override
    public TileLoader getTileLoader() {
        return new TileLoader();
    }

    @Override
    public int getMinimumZoomLevel() {
        return 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        return 30;
    }

    @Override
    public void setTileSource(final ITileSource tileSource) {
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader
    {

        @Override
        public Drawable loadTile(long pMapTileIndex) throws CantContinueException {
            // Returns null when the approximater has no lower-zoom tile it can scale up.
            Bitmap bitmap = approximater.approximateTileFromLowerZoom(pMapTileIndex);
            Drawable tile = bitmap == null ? null : new ReusableBitmapDrawable(bitmap);
            if (tile != null) {
                ExpirableBitmapDrawable.setState(tile, -1); // mark the tile as up to date so osmdroid does not expire it
                return tile;
            } else {
                return transparentTile;
            }
        }

    }

}
