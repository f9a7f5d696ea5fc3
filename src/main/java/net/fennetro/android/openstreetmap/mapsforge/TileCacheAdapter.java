/*
 * Lets the Mapsforge renderer see the app's offline tile archive as its own TileCache, keyed by a
 * Job's zoom, x and y. Reads go straight to the archive: containsKey asks it for the tile, and get
 * and getImmediately both decode a stored image. Writes and cache management (put, purge,
 * setWorkingSet, destroy) only log, because MapsForgeTileProvider's loadTile inserts into the
 * archive itself. Observers are kept in a private Observable.
 */
package net.fennetro.android.openstreetmap.mapsforge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.model.common.Observable;
import org.mapsforge.map.model.common.Observer;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileCacheAdapter implements TileCache {
    private static Logger log = LoggerFactory.getLogger(TileCacheAdapter.class.getName());
    
    private net.fennetro.android.offlinetiles.TileCache fennetroTileCache;
    private ITileSource tileSource;
    private Observable observable;
    /**
     * Pixel size handed to the decoder for each stored tile.
     */
    private int tileSize;
    
    public TileCacheAdapter(
            net.fennetro.android.offlinetiles.TileCache fennetroTileCache, 
            ITileSource tileSource, 
            int tileSize) 
    {
        this.fennetroTileCache = fennetroTileCache;
        this.tileSource = tileSource;
        this.tileSize = tileSize;
        this.observable = new Observable();
    }

    @Override
    public boolean containsKey(Job key) {
        // Checks the archive directly, with no in-memory layer in front of it.
        return fennetroTileCache.hasTile(
                key.tile.zoomLevel, 
                key.tile.tileX, 
                key.tile.tileY);
    }

    @Override
    public void destroy() {
        log.info("destroy()");
    }

    @Override
    public TileBitmap get(Job key) {
        // The Mapsforge tile is packed into an osmdroid index, because the archive's stream lookup
        // takes a tile source and that index.
        long tileKey = MapTileIndex.getTileIndex(key.tile.zoomLevel, key.tile.tileX, key.tile.tileY);
        InputStream is = fennetroTileCache.getInputStream(tileSource, tileKey);
        try {
            // Decoded as a transparent tile bitmap of tileSize pixels.
            return AndroidGraphicFactory.INSTANCE.createTileBitmap(is, tileSize, true);
        } finally {
            // The stream is closed whether decoding returns or throws; a close failure is only
            // logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.warn("Could not close tile stream", e);
                }
            }
        }
    }

    @Override
    public int getCapacity() {
        // A fixed large capacity is reported, and the first-level capacity reports the same value.
        return 999999;
    }

    @Override
    public int getCapacityFirstLevel() {
        return getCapacity();
    }

    @Override
    public TileBitmap getImmediately(Job key) {
        // Delegates to get, so an "immediate" read also goes to storage.
        return get(key);
    }

    @Override
    public void purge() {
        log.info("purge()");
    }

    @Override
    public void put(Job key, TileBitmap bitmap) {
        //We don't put here
        log.info("put()");
    }

    @Override
    public void setWorkingSet(Set<Job> keys) {
        log.info("setWorkingSet()");
    }

    @Override
    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }

    @Override
    public void removeObserver(Observer observer) {
        observable.removeObserver(observer);
    }
}
