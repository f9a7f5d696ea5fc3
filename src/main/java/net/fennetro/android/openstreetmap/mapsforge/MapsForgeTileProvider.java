/*
 * Renders osmdroid map tiles on the device from a Mapsforge map file, acting as an osmdroid tile
 * provider module. The constructor sets up everything a render needs: the filtered map file, a
 * render theme, a label store and a DatabaseRenderer that reads through a TileCacheAdapter over
 * the layer's offline archive. Each TileLoader.loadTile call turns an osmdroid tile index into a
 * filtered Mapsforge tile and renders it. Where the map file's edge crosses the tile, it lays the
 * render over a background from a backing provider, then may store the result in that same
 * archive. Rendering and detach share this provider's monitor, so the map file is closed only
 * between renders.
 */
package net.fennetro.android.openstreetmap.mapsforge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.offlinetiles.TileCache;
import net.fennetro.android.offlinetiles.TileCacheManager;
import net.fennetro.android.openstreetmap.GisLayerInfoManagerAndroid;
import net.fennetro.android.openstreetmap.GisLayerInfoState;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoVariant;
import net.fennetro.gisserver.MapsForgeExtensions.FilteredMapFile;
import net.fennetro.gisserver.MapsForgeExtensions.FilteredTile;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapsForgeTileProvider extends MapTileFileStorageProviderBase {
    private static Logger log = LoggerFactory.getLogger(MapsForgeTileProvider.class.getName());
    /**
     * Static, so the Android graphic factory is created once per process, by the first provider
     * constructed.
     */
    private static boolean hasGlobalInit = false;

    /**
     * When true, loadTile writes rendered tiles at zoom 14 or below into the layer's offline
     * archive.
     */
    private boolean putTilesInPersistentCache= true;

    /**
     * When true, a tile the map file does not support, or a render that yields no bitmap, comes
     * back as transparentTile instead of null; a thrown error still returns null.
     */
    private boolean alwaysReturnImage = false;
    /**
     * Color 0 has alpha 0, so this drawable is fully transparent; the one instance is handed out
     * for every empty tile.
     */
    private final Drawable transparentTile = new ColorDrawable(0);

    /**
     * Consulted in insertion order by fillBackgroundIfNeeded, and only for boundary tiles.
     */
    private List<MapTileModuleProviderBase> backingTileProviders = new ArrayList();

    private ITileSource tileSource;
    private GisLayerInfoState gisLayerInfoState;
    private DisplayModel displayModel;
    private MapFile mapFile; 
    private XmlRenderTheme xmlRenderTheme;
    private RenderThemeFuture renderThemeFuture;
    private TileBasedLabelStore labelStore;
    private DatabaseRenderer mfRenderer;
    
    public MapsForgeTileProvider(
            final IRegisterReceiver pRegisterReceiver,
            ITileSource tileSource,
            GisLayerInfoState gisLayerInfoState,
            File gisMapsforgeFile)
    {
        // Worker thread count and queue size come from osmdroid's global configuration, the same
        // settings its file-system tile modules use.
        super(pRegisterReceiver, 
                Configuration.getInstance().getTileFileSystemThreads(), 
                Configuration.getInstance().getTileFileSystemMaxQueueSize());

        if (!hasGlobalInit) {
            hasGlobalInit = true;
            //needs an application context
            AndroidGraphicFactory.createInstance(FennetroApplication.instance());
        }

        this.tileSource = tileSource;
        this.gisLayerInfoState = gisLayerInfoState;

        this.displayModel = new DisplayModel();
        
        GisLayerInfo gisLayerInfo = gisLayerInfoState.getGisLayerInfo();
        try {
            this.mapFile = new FilteredMapFile(gisMapsforgeFile);
            // The theme is looked up as "<layerKey>.xml" beside the map file, then under
            // netwake/maps on external storage, and falls back to the built-in default theme when
            // neither exists.
            File mapsforgeThemeFile = new File(gisMapsforgeFile.getParentFile(), gisLayerInfo.getLayerKey() + ".xml");
            if (!mapsforgeThemeFile.exists()) {
                //look in external storage
                mapsforgeThemeFile = GisLayerInfoManagerAndroid.findFileOnExternalStorage("netwake/maps/" + gisLayerInfo.getLayerKey() + ".xml");
            }
            if (mapsforgeThemeFile != null && mapsforgeThemeFile.exists()) {
                this.xmlRenderTheme = new ExternalRenderTheme(mapsforgeThemeFile);
            } else {
                this.xmlRenderTheme = MapsforgeThemes.DEFAULT;
            }
        } catch (Throwable t) {
            // Any failure opening the map file or locating the theme aborts construction with a
            // FennetroRtException, so no half-built provider is returned.
            log.error("Failed to initialize mapsforge render theme");
            t.printStackTrace();
            throw new FennetroRtException(ErrorCode.INTERNAL, "MapsForgeTileProvider failed to initialize");
        }
        // The theme is parsed on its own thread while construction continues; every RendererJob
        // receives this future rather than a finished theme.
        this.renderThemeFuture = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, xmlRenderTheme, displayModel);
        new Thread(renderThemeFuture).start();
        this.labelStore = new TileBasedLabelStore(100);
        // The renderer reads tiles through the adapter from the same offline archive that loadTile
        // writes to, keyed by this layer and its variant.
        this.mfRenderer = new DatabaseRenderer(
            mapFile,
            AndroidGraphicFactory.INSTANCE,
            new TileCacheAdapter(
                    TileCacheManager.getInstance().getOrCreateCacheArchive(gisLayerInfo, gisLayerInfoState.getVariantKey()),
                    tileSource,
                    displayModel.getTileSize()
            ),
            labelStore,
            true, true, 
            null);
        log.info("Initialized mapsforge renderer for layer " + gisLayerInfo.getLayerKey());
    }
    
    /**
     * You can add multiple backing tile providers.  They'll be traversed in order and the first non null response used.
     * @param bgTileProvider
     */
    public void addBackingTileProvider(MapTileModuleProviderBase bgTileProvider) {
        backingTileProviders.add(bgTileProvider);
    }
    
    public void setPutTilesInPersistentCache(boolean value) {
        this.putTilesInPersistentCache = value;
    }

     /**
     * When set, return a transparent tile instead of null when a filtered tile is missing
     */
    public void setAlwaysReturnImage(boolean b) {
        this.alwaysReturnImage = b;
    }
    
    @Override
    protected String getName() {
        return "Mapsforge renderer";
    }

    @Override
    protected String getThreadGroupName() {
        return "mapsforgerenderer";
    }

    @Override
    public TileLoader getTileLoader() {
        return new TileLoader();
    }

    @Override
    public int getMinimumZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    /**
     * True when the tile's bounding box extends past the map file's bounding box on any side.
     * Example: map min longitude 10.0 and tile min longitude 9.8 gives 10.0 > 9.8, so true; a tile
     * lying wholly inside gives false.
     */
    private boolean isBoundaryTile(Tile tile) {
        BoundingBox bbBigTile = mapFile.boundingBox();
        BoundingBox bbSmallTile = tile.getBoundingBox();
        boolean tileIntersectsInput = (
            bbBigTile.minLongitude > bbSmallTile.minLongitude ||
            bbBigTile.minLatitude > bbSmallTile.minLatitude ||
            bbBigTile.maxLongitude < bbSmallTile.maxLongitude ||
            bbBigTile.maxLatitude < bbSmallTile.maxLatitude
            );
        return tileIntersectsInput;
    }
    
    /**
     * If its a boundary tile, and a prior tile provider has a non null tile, overlay that under us.
     * 
     * @param mfTile - tile we're rendering
     * @param bitmap - result of our own rendering 
     * @return combined bitmap if possible, else the input bitmap
     */
    private Bitmap fillBackgroundIfNeeded(Tile mfTile, final Bitmap bitmap) {
        // Returning the same bitmap object tells loadTile that no background was merged, since it
        // compares by identity.
        if (backingTileProviders.size() == 0) {
            return bitmap;
        } else if (!isBoundaryTile(mfTile)) {
            return bitmap;
        }
        
        // Mapsforge coordinates are packed back into an osmdroid index so backing providers can be
        // queried with their own loaders.
        long tileKey = MapTileIndex.getTileIndex(mfTile.zoomLevel, mfTile.tileX, mfTile.tileY);

        Bitmap retval = bitmap;
        try {
            MapTileModuleProviderBase backgroundTileProvider = null;
            Drawable drawableResult = null;
            // The first non-null drawable wins; this provider is skipped so it is not asked to
            // render its own background.
            for (int ii = 0; ii < backingTileProviders.size(); ii++) {
                backgroundTileProvider = backingTileProviders.get(ii);
                if (backgroundTileProvider == this) {
                    continue;
                }
                if ((drawableResult = backgroundTileProvider.getTileLoader().loadTile(tileKey)) != null) {
                    break;
                }
            }
            // Only bitmap-backed results can be composited; any other drawable leaves our
            // rendering unchanged.
            if (drawableResult == null) {
                return retval;
            } else if (!(drawableResult instanceof BitmapDrawable)) {
                return retval;
            }
            Bitmap backgroundBitmap = ((BitmapDrawable)drawableResult).getBitmap();
            // The background is scaled to our render's size, e.g. a 256 px background onto a 512
            // px tile.
            Bitmap b = Bitmap.createScaledBitmap(
                    backgroundBitmap, 
                    bitmap.getWidth(), 
                    bitmap.getHeight(), 
                    true);
            // A pooled drawable from a backing provider is handed back to osmdroid's BitmapPool
            // once the scaled bitmap exists.
            if (drawableResult instanceof ReusableBitmapDrawable) {
                BitmapPool.getInstance().asyncRecycle(drawableResult);
            }
            // Our render is drawn on top, so wherever it is transparent the background shows
            // through.
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(bitmap, 0, 0, null);
            retval = b;
        } catch (Throwable t) {
            //on failure fall back to our own rendering
        }
        return retval;
    }
    
    @Override
    public int getMaximumZoomLevel() {
        // Fixed regardless of the tile source's own maximum.
        return 29;
    }

    @Override
    public void setTileSource(ITileSource tileSource) { }
    
    @Override
    public boolean getUsesDataConnection() {
        // Tiles come from a local file, so no network is used.
        return false;
    }

    @Override
    public void detach() {
        // After detach the map file is closed, so it must follow all use of this provider.
        super.detach();
        // Waits for any render in progress, which holds the same lock.
        synchronized (this) {
            mapFile.close();
        }
    }

    /**
     * Each getTileLoader call makes a new loader, but all of them lock the enclosing provider, so
     * one render runs at a time.
     */
    private class TileLoader extends MapTileModuleProviderBase.TileLoader {
        @Override
        public Drawable loadTile(long pMapTileIndex) {
            //rendering is not done concurrently
            synchronized (MapsForgeTileProvider.this) {
                try {
                    int tileX = MapTileIndex.getX(pMapTileIndex);
                    int tileY = MapTileIndex.getY(pMapTileIndex);
                    int zoom = MapTileIndex.getZoom(pMapTileIndex);
                    //convert the tile from osmdroid to mapsforge here
                    GisLayerInfo gisLayerInfo = gisLayerInfoState.getGisLayerInfo();
                    String variantFilter = null;
                    // The variant is read on every call, so a variant change affects the tiles
                    // loaded after it.
                    GisLayerInfoVariant variant = gisLayerInfoState.getVariant();
                    if (variant != null) {
                        variantFilter = variant.getFilter();
                    }
                    // Tile size comes from the tile source, while the adapter was built with the
                    // display model's tile size.
                    Tile mfTile = new FilteredTile(tileX, tileY, (byte)zoom, tileSource.getTileSizePixels(), variantFilter);

                     // Tiles the map file does not cover are not rendered at all.
                     if (!mapFile.supportsTile(mfTile)) {
                        if (alwaysReturnImage) {
                            return transparentTile;
                        } else {
                            return null;
                        }
                    }
                    boolean tileIsBoundaryTile = isBoundaryTile(mfTile);
                    // Interior tiles of a base layer are rendered without labels; boundary tiles
                    // and every non-base layer get them.
                    boolean renderLabels = tileIsBoundaryTile || !gisLayerInfo.isBaseLayer();
                    RendererJob rj = new RendererJob(
                            mfTile,
                            mapFile,
                            renderThemeFuture,
                            displayModel,
                            1.0f, /* textScale */
                            renderLabels,
                            false); /* hillShading */
                    // A null result skips to the end, where the empty-tile rule decides between
                    // transparentTile and null.
                    AndroidTileBitmap atb = (AndroidTileBitmap)mfRenderer.executeJob(rj);
                    if (atb != null) {
                        Bitmap bitmap = AndroidGraphicFactory.getBitmap(atb);
                        Bitmap retval = fillBackgroundIfNeeded(mfTile, bitmap);
                        
                        if (putTilesInPersistentCache) {
                            // Interior tiles are always stored; a boundary tile is stored only
                            // when a background was merged, so its unmerged form never reaches the
                            // archive.
                            if (!tileIsBoundaryTile || retval != bitmap) {
                                TileCache tileCache = TileCacheManager.getInstance().getOrCreateCacheArchive(
                                        gisLayerInfo, gisLayerInfoState.getVariantKey());
                                // Example: a zoom 14 tile is stored, a zoom 15 tile is rendered
                                // again on every request.
                                int maxZoom = 14;
                                if (zoom <= maxZoom) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value of 100 has no effect
                                    // on the stored bytes.
                                    retval.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                    tileCache.insertTile(zoom, tileX, tileY, baos.toByteArray());
                                }
                            }
                        }
                    
                        return new BitmapDrawable(retval);
                    }
                } catch (Throwable t) {
                    // Any error during a render yields null, whatever alwaysReturnImage says.
                    t.printStackTrace();
                    return null;
                }
                if (alwaysReturnImage) {
                    return transparentTile;
                } else {
                    return null;
                }
            }
        }
    }
    
}
