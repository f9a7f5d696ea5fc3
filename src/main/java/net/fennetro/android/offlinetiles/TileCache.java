/*
 * Stores map tiles in a lazily opened SQLite file that uses the MBTiles tables metadata and tiles,
 * plus a tilesets table. The constructor only records the file and layer info. The first
 * ensureOpen call opens or creates the database and builds the schema when no tiles table exists;
 * every query and write method makes that call first. Tile methods convert the caller's y with
 * TileComputation.swapOsmTmsYAxis before touching tile_row, so reads, inserts and deletes agree on
 * one row numbering. clearLocalData closes the connection and deletes the database together with
 * its SQLite side files.
 */
package net.fennetro.android.offlinetiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import net.fennetro.android.openstreetmap.Extent;
import net.fennetro.android.openstreetmap.ExtentAwareMBTilesFileArchive;
import net.fennetro.android.util.TileComputation;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileCache extends ExtentAwareMBTilesFileArchive {
	
	private static final Logger log = LoggerFactory.getLogger("TileCache");
	
	private File dbFile;
	private GisLayerInfo layerInfo;
	
	protected TileCache(File dbFile, GisLayerInfo layerInfo) {
		super(null);
		this.dbFile = dbFile;
		this.layerInfo = layerInfo;
	
		
	}
	
	/**
	 * Returns true at once when db is already set, so repeated calls are cheap. db is assigned
	 * before isInitialized runs; that order matters because isInitialized, createSchema and
	 * setMetadata call ensureOpen again and would otherwise recurse. Any failure, whether from
	 * opening or from building the schema, is logged and turned into false.
	 */
	@Override
	protected synchronized boolean ensureOpen() {
		if (db != null) {
			return true;
		}
		try {
			log.info("Opening "+dbFile.getAbsolutePath());
			db = SQLiteDatabase.openDatabase(
					dbFile.getAbsolutePath(),
					null, SQLiteDatabase.OPEN_READWRITE 
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS
					| SQLiteDatabase.CREATE_IF_NECESSARY);
			
			if (!isInitialized()) {
				createSchema();
			}
			return true;
		} catch (Throwable t) {
			log.error("Failed to open Map tile archive: " + dbFile.toString() + ": " + t.getMessage());
			return false;
		}
	}
	
	/**
	 * Logs construction failures, rethrows SQLite errors unchanged and wraps anything else in a
	 * FennetroRtException with an unknown internal error code.
	 */
	public static TileCache getArchive(File dbFile, GisLayerInfo layerInfo) {
		try {
			return new TileCache(dbFile, layerInfo);
		} catch (SQLiteException e) {
			log.error("Failed to open Map tile archive: " + dbFile.toString() + ": " + e.getMessage());
			throw e;
		} catch (Throwable t) {
			log.error("Failed to open Map tile archive: " + dbFile.toString() + ": " + t.getMessage());
			throw new FennetroRtException(ErrorCode.INTERNAL_UNKNOWN, t.getMessage());
		}
	}
	
	/**
	 * Measures only the main database file, not its -journal, -wal or -shm files; File.length
	 * gives 0 when the file does not exist.
	 */
	public synchronized long getFilesysizeBytes() {
		return dbFile.length();
	}
	
	protected synchronized boolean isInitialized() {
		if (!ensureOpen())
			return false;
        // The archive counts as initialized once a table named tiles exists; metadata and tilesets
        // are not checked.
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='tiles'";
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count != 0;
	}

	@Override
	public Extent getExtent()
	{
        // Returns a new default Extent on every call instead of bounds read from the archive.
        return new Extent();
	}
	
	

	
	protected synchronized void createSchema() {
        // IF NOT EXISTS keeps existing tables and rows when this runs on a partly built file.
        db.execSQL("CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT, UNIQUE(name));");
        db.execSQL("CREATE TABLE IF NOT EXISTS tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob,UNIQUE(zoom_level, tile_column, tile_row));");
        db.execSQL("CREATE TABLE IF NOT EXISTS tilesets (label TEXT PRIMARY KEY, xmin REAL, ymin REAL, xmax REAL, ymax REAL, downloaded INTEGER, total INTEGER);");
        
        // REPLACE against the UNIQUE name column overwrites any earlier value, so each key ends up
        // with one row; name and description both take the layer key.
        setMetadata("name", layerInfo.getLayerKey());
        setMetadata("description", layerInfo.getLayerKey());
        setMetadata("type", layerInfo.isBaseLayer() ? "baselayer" : "overlay");
        setMetadata("version", "1");
        setMetadata("format", "png");
        setMetadata("extracts", "");
		
	}
	
	public synchronized String queryMetadata(String key) {
		if (!ensureOpen())
			return null;
        Cursor cursor = db.rawQuery("SELECT value FROM metadata WHERE name=?", new String[] { key });
        String value = null;
        // Stays null when the key has no row; an archive that cannot be opened also yields null.
        if (cursor.moveToFirst())
        	value = cursor.getString(0);
        cursor.close();
        return value;
	}
	
	public synchronized void setMetadata(String key, String value) {
		if (!ensureOpen())
			return;
		db.execSQL("REPLACE INTO metadata VALUES(?, ?);", new String[] {key, value});
	}
	
	public synchronized boolean hasTile(int z, int x, int y) {
		if (!ensureOpen())
			return false;

		y = TileComputation.swapOsmTmsYAxis(z, y);

		Cursor cursor = db.rawQuery("SELECT count(*) FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?", new String[] { String.valueOf(z), String.valueOf(x), String.valueOf(y)});
		// count(*) always yields exactly one row, so reading column 0 after moveToFirst is valid
		// even when no tile matches.
		cursor.moveToFirst();
		boolean result = cursor.getInt(0) > 0;
		cursor.close();
		return result;
	}	
	
	public synchronized void removeTile(int z, int x, int y) {
		if (!ensureOpen())
			return;			
		
		y = TileComputation.swapOsmTmsYAxis(z, y);
		
		String sql = "DELETE FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?";
		db.execSQL(sql, new String[] {Integer.toString(z), Integer.toString(x), Integer.toString(y)});
	}

	
	public synchronized void insertTile(int z, int x, int y, byte[] data) {
		if (!ensureOpen())
			return;			
		y = TileComputation.swapOsmTmsYAxis(z, y);
		// REPLACE on the unique (zoom_level, tile_column, tile_row) key overwrites an existing
		// tile instead of failing.
		db.execSQL("REPLACE INTO tiles VALUES(?, ?, ?, ?)",
				new Object[] { z, x, y, data });
	}
	
	
    public synchronized void clearLocalData() {
    	// Because the archive is opened first, a file that cannot be opened is left on disk
    	// untouched.
    	if (!ensureOpen()) {
    		return;
    	}
        // Closing releases the connection before its files are removed.
        forceClose();
        
        File[] files = new File[] {
			    dbFile,
			    new File(dbFile.getAbsolutePath() + "-journal"),
			    new File(dbFile.getAbsolutePath() + "-wal"),
			    new File(dbFile.getAbsolutePath() + "-shm")
		    };
	    // delete results are ignored, so missing side files such as an absent -wal are not treated
	    // as errors.
	    for (File f : files) {
	    	f.delete();
	    }
    }
	
	
	
}
