/*
 * Reads tile images and an optional extent from an MBTiles SQLite file that getArchive opens
 * read-only. getInputStream splits an osmdroid tile index into x, y and zoom and queries the tiles
 * table with the row converted to the TMS axis. If no row matches, it queries again with the plain
 * OSM y, so archives that use either row order work. getExtent parses the "bounds" metadata row
 * through Extent.parse and then, if a "zoomrange" row exists, overwrites zMin and zMax from it.
 * Every database read is synchronized on the instance. close() keeps the connection open; only
 * forceClose() releases it, and after that both tile and extent reads return null.
 */
package net.fennetro.android.openstreetmap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import net.fennetro.android.util.TileComputation;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A class to handle an MBTiles archive file that may optionally define an extent.
 *
 */
public class ExtentAwareMBTilesFileArchive implements IExtentAwareArchiveFile {

    private static Logger log = LoggerFactory.getLogger("ExtentAwareMBTilesFileArchive");

    /**
     * Table and column names of the MBTiles schema: tiles(zoom_level, tile_column, tile_row,
     * tile_data) and metadata(name, value).
     */
    public static final String TABLE_TILES = "tiles";
    public static final String COL_TILES_ZOOM_LEVEL = "zoom_level";
    public static final String COL_TILES_TILE_COLUMN = "tile_column";
    public static final String COL_TILES_TILE_ROW = "tile_row";
    public static final String COL_TILES_TILE_DATA = "tile_data";
    public static final String TABLE_METADATA = "metadata";
    public static final String COL_TITLES_METADATA_NAME = "name";
    public static final String COL_TITLES_METADATA_VALUE = "value";

    /**
     * a connection to the content provider (could be a database)
     */
    protected SQLiteDatabase db;

    /**
     * Protected, so instances come from getArchive, which passes in the database it has just
     * opened.
     */
    protected ExtentAwareMBTilesFileArchive(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * Empty: the database is chosen in getArchive, so calling init with another file does not
     * change what this instance reads.
     */
    @Override
    public void init(File file) throws Exception {
    }

    /**
     * Only checks that the reference is set, not that the connection is still open; getInputStream
     * adds a separate isOpen check.
     */
    protected synchronized boolean ensureOpen() {
        return (db != null);
    }


    /**
     * Opens read-only without localized collators. A SQLiteException is logged and rethrown, so
     * this method either returns a usable archive or throws; it never returns null.
     */
    public static ExtentAwareMBTilesFileArchive getArchive(File file) {
        try {
            return new ExtentAwareMBTilesFileArchive(SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
        } catch (SQLiteException sqlex) {
            log.error("Failed to open Map tile archive: " + file.toString() + ": " + sqlex.getMessage());
            throw sqlex;
        }
    }

    /**
     * get an InputStream for reading a tile image from the archive
     */
    @Override
    public synchronized
    InputStream getInputStream(ITileSource tileSource, final long pMapTileIndex) {
        if (!ensureOpen()) {
            return null;
        }
        InputStream ret = null;
        try {
            if (!db.isOpen()) return null;

            String[] cols = { COL_TILES_TILE_DATA };
            int tileZoom = MapTileIndex.getZoom(pMapTileIndex);
            final int osmTileY = MapTileIndex.getY(pMapTileIndex);
            // MBTiles numbers rows from the bottom (TMS), so the first query uses the row
            // converted by TileComputation from the zoom and the OSM y.
            final int tmsTileY = TileComputation.swapOsmTmsYAxis(tileZoom, osmTileY);
            // The argument order must match the placeholders in the selection below: column, row,
            // zoom.
            String[] tableArgs = { Integer.toString(MapTileIndex.getX(pMapTileIndex)),
                    Integer.toString(tmsTileY),  // MBTiles have TMS y-axis
                    Integer.toString(tileZoom)};

            Cursor cursor = db.query(TABLE_TILES, cols,
                    COL_TILES_TILE_COLUMN + "=? " +
                            "and " + COL_TILES_TILE_ROW    + "=? " +
                            "and " + COL_TILES_ZOOM_LEVEL  + "=?",
                    tableArgs,
                    null, null, null);

            // Only the first matching row is read, and its blob is wrapped in memory so the cursor
            // can be closed right away.
            if (cursor.getCount()!=0) {
                cursor.moveToFirst();
                ret = new ByteArrayInputStream(cursor.getBlob(0));
            }

            cursor.close();

            // This fallback is for archives that store rows in OSM order. Only tableArgs[1], the
            // row placeholder, changes; x and zoom are reused.
            if (ret == null) {
                // No tile with TMS-flipped tile-y. Try OSM-y.
                tableArgs[1] = Integer.toString(osmTileY);
                cursor = db.query(TABLE_TILES, cols,
                        COL_TILES_TILE_COLUMN + "=? " +
                                "and " + COL_TILES_TILE_ROW    + "=? " +
                                "and " + COL_TILES_ZOOM_LEVEL  + "=?",
                        tableArgs,
                        null, null, null);

                if (cursor.getCount()!=0) {
                    cursor.moveToFirst();
                    ret = new ByteArrayInputStream(cursor.getBlob(0));
                }
                cursor.close();
            }
        } catch (Throwable e) {
            // Any failure is logged and swallowed. The method then returns whatever ret held,
            // which is null unless the first query already found a tile.
            log.error(tileSource.name() + " " + pMapTileIndex + " failed: " + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * get a (preferably uniquely named) tag for the archive
     *
     * @see IArchiveFile#getTileSources()
     */
    @Override
    public Set<String> getTileSources() {
        // The archive reports no source names, so callers cannot pick a source by name from it.
        return Collections.emptySet();
    }

    /**
     * some tile providers can support multiple providers within a single archive file,
     * in this case set whether the datasource/source name should be ignored
     * (useful when a provider is requesting a single source from a provider that supports
     * multiple
     *
     * @param ignore
     */
    @Override
    public void setIgnoreTileSource(final boolean ignore) {

    }

    /**
     * Does nothing; the database stays open until {@link #forceClose()} is called.
     *
     * @see IArchiveFile#close()
     */
    @Override
    public synchronized void close() {
    }

    /**
     * Forces close of the database.
     */
    public synchronized void forceClose() {
        // Setting db to null makes ensureOpen fail afterwards, so later tile and extent reads
        // return null instead of touching the closed connection.
        if (db!=null && db.isOpen()){
            db.close();
            db = null;
        }
    }

    /**
     * Returns null when the archive is force-closed, has no "bounds" row, or fails while reading
     * or parsing bounds. The zoom range only refines an extent that already parsed.
     */
    @Override
    public synchronized Extent getExtent() {

        if (!ensureOpen()) {
            return null;
        }

        Extent ext;
        try {
            String[] tableArgs = { "bounds" };
            String[] cols = { "value" };

            Cursor cursor = db.query(TABLE_METADATA, cols,
                    // metadata table = {name, value}
                    "name" + "=?",
                    // string to search for
                    tableArgs,
                    null, null, null);

            // Without bounds there is no extent at all, so the "zoomrange" row is never consulted.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String boundsS = cursor.getString(0);
            ext = Extent.parse(boundsS);
            cursor.close();

        } catch (Throwable e) {
            log.error(db.toString() + " failed: " + e.toString());
            e.printStackTrace();
            return null;
        }

        // A separate try: a missing or malformed zoom range leaves the parsed bounds usable. For
        // example, "5,14" sets zMin 5 and zMax 14. "5, 14" sets zMin 5, then Integer.valueOf("
        // 14") throws, so zMax keeps the value Extent.parse gave it.
        try {
            Cursor cursor = db.query(TABLE_METADATA, new String[]{"value"},
                    "name" + "=?",
                    new String[]{"zoomrange"},
                    null, null, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                String[] zooms = cursor.getString(0).split(",");

                ext.zMin = Integer.valueOf(zooms[0]);
                ext.zMax = Integer.valueOf(zooms[1]);
            }

            cursor.close();
        } catch (Throwable e) {}
        return ext;
    }
} // class ExtentAwareMBTilesFileArchive
