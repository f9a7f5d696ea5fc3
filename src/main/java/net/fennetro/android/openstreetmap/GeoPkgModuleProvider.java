/*
 * Serves map tiles from a GeoPackage file as an osmdroid module provider. The constructor opens
 * the file through the GeoPackage manager and creates one retriever per tile table. Each retriever
 * gets the tile source's pixel size and IN_OUT scaling with limits of 10 in both directions.
 * TileLoader runs getMapTile on osmdroid's loader threads. getMapTile asks every retriever for the
 * x/y/z tile and draws each hit over the first decoded bitmap, so later tables paint over earlier
 * ones. The zoom range is fixed at 0 to 25, and the provider reports that it uses no data
 * connection.
 */
package net.fennetro.android.openstreetmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.GeoPackageFactory;
import mil.nga.geopackage.GeoPackageManager;
import mil.nga.geopackage.extension.nga.scale.TileScaling;
import mil.nga.geopackage.extension.nga.scale.TileScalingType;
import mil.nga.geopackage.tiles.retriever.GeoPackageTile;
import mil.nga.geopackage.tiles.retriever.GeoPackageTileRetriever;
import mil.nga.geopackage.tiles.user.TileDao;

import net.fennetro.android.openstreetmap.mapsforge.MapsForgeTileProvider;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoPkgModuleProvider extends MapTileModuleProviderBase {

    /**
     * Uses MapsForgeTileProvider's class name, so this provider's log lines appear under that
     * logger.
     */
    private static Logger log = LoggerFactory.getLogger(MapsForgeTileProvider.class.getName());

    // ===========================================================
    // Fields
    // ===========================================================

    private final TileSystem tileSystem;

    protected GeoPackageManager manager;
    protected GeoPackage geoPackage;

    protected ArrayList<GeoPackageTileRetriever> tileRetrievers = new ArrayList<>();


    private CustomXYTileSource tileSource;

    public GeoPkgModuleProvider(final File mbTile, final Context pContext, final ITileSource tileSource) {

        // Thread count and queue length come from osmdroid's global tile file-system settings.
        super(Configuration.getInstance().getTileFileSystemThreads(), Configuration
                .getInstance().getTileFileSystemMaxQueueSize());
        this.tileSystem = MapView.getTileSystem();
        Log.i("OsmDroid", "Geopackage support is BETA. Please report any issues");

        // Only a CustomXYTileSource is kept. Otherwise a default is built, named after the file
        // path, with zoom 0 to 25 and 256-pixel tiles.
        if(tileSource != null && tileSource instanceof CustomXYTileSource) {
            this.tileSource = (CustomXYTileSource) tileSource;
        }
        else {
            this.tileSource = new CustomXYTileSource(null, null, mbTile.getAbsolutePath(), 0, 25, 256, "", "");
        }

        // fall back to the default tile source when none was given
        int tileSize = tileSource != null ? tileSource.getTileSizePixels() : this.tileSource.getTileSizePixels();

        this.manager = GeoPackageFactory.getManager(pContext);
        this.geoPackage = manager.openExternal(mbTile);

        for (String table : this.geoPackage.getTileTables()) {
            TileDao tileDao = this.geoPackage.getTileDao(table);
            // The size comes from the passed tile source even when it is not a CustomXYTileSource;
            // the default's 256 is used only when no source was passed.
            GeoPackageTileRetriever retriever = new GeoPackageTileRetriever(tileDao, tileSize, tileSize);
            retriever.setScaling(new TileScaling(TileScalingType.IN_OUT, 10L, 10L));
            this.tileRetrievers.add(retriever);
        }
    }

    /**
     * The result is in osmdroid's argument order (north, east, south, west), with latitudes
     * clamped into the tile system's supported range.
     */
    private BoundingBox transformBbox(TileDao tileDao) {
        // EPSG:4326 (WGS84)
        tileDao.getProjection().getTransformation(4326L);
        mil.nga.geopackage.BoundingBox bbox = tileDao.getBoundingBox();
        return new BoundingBox(
                Math.min(tileSystem.getMaxLatitude(), bbox.getMaxLatitude()),
                bbox.getMaxLongitude(),
                Math.max(tileSystem.getMinLatitude(), bbox.getMinLatitude()),
                bbox.getMinLongitude());
    }


    /**
     * Converts a tile x to the longitude of its west edge in Web Mercator; for example, x=1, z=1
     * gives 1/2*360-180 = 0.
     */
    private double tile2lon(int x, int z) {
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    /**
     * Converts a tile y to the latitude of its north edge; for example, y=0, z=0 gives n=π and
     * atan(sinh π) ≈ 85.05°.
     */
    private double tile2lat(int y, int z) {
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Passing y+1 and x+1 gives the south and east edges of the same tile.
     */
    private mil.nga.geopackage.BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        double north = tile2lat(y, zoom);
        double south = tile2lat(y + 1, zoom);
        double west = tile2lon(x, zoom);
        double east = tile2lon(x + 1, zoom);
        return new mil.nga.geopackage.BoundingBox(north, east, south, west);
    }

    public Drawable getMapTile(final long pMapTileIndex) {
        int z = MapTileIndex.getZoom(pMapTileIndex);
        int x = MapTileIndex.getX(pMapTileIndex);
        int y = MapTileIndex.getY(pMapTileIndex);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The bitmap is decoded as ARGB_8888 and mutable so the first decoded tile can serve as a
        // Canvas target for the tiles drawn over it.
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inMutable = true;

        Bitmap resultTile = null;

        for (GeoPackageTileRetriever retriever : this.tileRetrievers) {
            // The tile is fetched before hasTile is checked; its data is decoded only when hasTile
            // reports the tile present.
            GeoPackageTile tile = retriever.getTile(x, y, z);

            if (!retriever.hasTile(x, y, z)) continue;

            Bitmap actualTile = BitmapFactory.decodeByteArray(tile.getData(), 0, tile.getData().length, bitmapOptions);
            if (resultTile == null) {
                resultTile = actualTile;
            } else {
                // Later tables are drawn at 0,0 over the first hit, so the order of getTileTables
                // decides the stacking.
                Canvas canvas = new Canvas(resultTile);
                canvas.drawBitmap(actualTile, 0, 0, null);
            }
        }


        if (resultTile != null) {
            return new BitmapDrawable(resultTile);
        }

        // Null means no table had data for this tile.
        return null;
    }

    @Override
    protected String getName() {
        return "Geopackage";
    }

    @Override
    protected String getThreadGroupName() {
        return getName();
    }

    @Override
    public GeoPkgModuleProvider.TileLoader getTileLoader() {
        return new GeoPkgModuleProvider.TileLoader();
    }

    /**
     * Ignored: the retrievers and their tile size are fixed at construction.
     */
    @Override
    public void setTileSource(ITileSource tileSource) {
    }

    /**
     * Fixed bounds that do not depend on the tile source or the package's tables.
     */
    @Override
    public int getMinimumZoomLevel() {
        return 0;
    }

    @Override
    public int getMaximumZoomLevel() {
        return 25;
    }

    @Override
    public boolean getUsesDataConnection() {
        return false;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    protected class TileLoader extends MapTileModuleProviderBase.TileLoader {

        @Override
        public Drawable loadTile(final long pMapTileIndex) {
            // Any error while building the tile is logged and returned to osmdroid as null.
            try {
                return getMapTile(pMapTileIndex);
            } catch (Throwable t) {
                Log.e("OsmDroid", "Error loading tile", t);
            }
            return null;
        }
    }

} // class GeoPkgModuleProvider
