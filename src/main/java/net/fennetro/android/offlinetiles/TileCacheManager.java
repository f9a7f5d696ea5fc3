/*
 * Keeps one process-wide registry that maps cache keys to TileCache archives stored as <key>.db
 * files in a tilecache directory. On first initialization it scans that directory and registers
 * every .db file, looking up each file's layer info by its key. Failures there are logged and
 * leave the registry with whatever was loaded. Callers then fetch archives by key, create them on
 * demand, or list every archive belonging to one layer. A key joins a layer key and an optional
 * custom tileset id with '~'.
 */
package net.fennetro.android.offlinetiles;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileCacheManager {

	private static final Logger log = LoggerFactory.getLogger("TileCacheManager");
	
	private static TileCacheManager instance;

	private FennetroApplication app;
	

	private HashMap<String, TileCache> tilecaches = new HashMap<String, TileCache>();
	   
	private TileCacheManager(FennetroApplication app) {
		this.app = app;
		try {
			// Errors from the scan are caught here so the singleton is still created.
			this.readArchives();
		} catch (Throwable t) {
			log.error("Failed readArchives: "+ t.toString());
		}
	}


	/**
	 * Creates the instance only when none exists; if construction throws, instance stays null and
	 * getInstance returns null.
	 */
	public static void initialize(FennetroApplication app) {
		if (instance == null) {
			try {
				instance = new TileCacheManager(app);
			} catch (Throwable t) {
				t.printStackTrace();
				log.error("Loading Tileset failed: " + t.toString());
			}
		}
	}

	public static TileCacheManager getInstance(FennetroApplication app) {
		if (instance == null)
			initialize(app);
	    return instance;
	}

	public static TileCacheManager getInstance() {
		return getInstance(FennetroApplication.instance());
	}

	
	
	
	/**
	 * Example: ("osm", "a1") gives "osm~a1", while a null or empty id gives plain "osm".
	 */
	public static String createCacheKey(String layerKey, String customTilesetId) {
		if (customTilesetId == null || customTilesetId.length() == 0)
			return layerKey;
		else
			return layerKey + "~" + customTilesetId;		
	}
	
	public synchronized TileCache getOrCreateCacheArchive(GisLayerInfo layerInfo, String customTilesetId) {
		String cacheKey = createCacheKey(layerInfo.getLayerKey(), customTilesetId);
		// createCacheArchive runs only when the key is absent, so an existing archive object is
		// reused.
		if (getCacheArchive(cacheKey) == null)
			createCacheArchive(layerInfo, customTilesetId);
		return getCacheArchive(cacheKey);
	}
	

	public synchronized TileCache getCacheArchive(String cacheKey) {
		return tilecaches.get(cacheKey);
	}
	
	public synchronized List<TileCache> getAllCacheArchives(String layerKey) {
		List<TileCache> result = new ArrayList<TileCache>();
		for (Map.Entry<String, TileCache> e: tilecaches.entrySet()) {
			// The '~' in the prefix test keeps layer "osm" from matching a key like "osmx" while
			// still matching "osm~a1".
			if (e.getKey().equals(layerKey) || e.getKey().startsWith(layerKey + "~")) {
				result.add(e.getValue());
			}
		}
		return result;
	}

	public synchronized void createCacheArchive(GisLayerInfo layerInfo, String customTilesetId) {
		String cacheKey = createCacheKey(layerInfo.getLayerKey(), customTilesetId);
		
		TileCache tileCache = TileCache.getArchive(new File(getCacheDbDir(), cacheKey +".db"), layerInfo);
		// put replaces any archive already registered under the same key.
		tilecaches.put(cacheKey, tileCache);
	}
	
	/**
	 * Deletes files on disk only and leaves any registered TileCache in the map. The trailing dot
	 * means key "osm" removes osm.db and osm.db-journal but not osm~a1.db.
	 */
	public static void deleteTileCacheArchiveRaw(String cacheKey) {
		File dbdir = getCacheDbDir();
		for (File f : dbdir.listFiles()) {
			if (f.getName().startsWith(cacheKey + ".")) {
				f.delete();
			}
		}
	}

	

	public synchronized void readArchives() {
		File file = getCacheDbDir();
		readArchives(file, tilecaches);
	} 
	   
	private synchronized void readArchives(File root, HashMap<String, TileCache> archives) {
		log.info("Loading tile cache files from RW directory {}", root.toString());
	
		GisLayerInfoManager layerInfoManager = app.service(true).getGisLayerInfoManager();
		
		if (root.listFiles() == null) {
			log.info("No tile cache files found in " + root.toString());
			return;
		}
		for (File f : root.listFiles()) {
			if (f.getAbsolutePath().endsWith(".db")) {
				String cacheKey = f.getName();
				// Strips the last extension, so "osm~a1.db" becomes "osm~a1"; that full key,
				// tileset suffix included, is what the layer info lookup receives.
				int dotInd = cacheKey.lastIndexOf('.');
				if (dotInd > 0) {
					cacheKey = cacheKey.substring(0, dotInd);
				}
				archives.put(cacheKey, TileCache.getArchive(f, layerInfoManager.getGisLayerInfo(cacheKey)));
			}
		}
	}
	
	
	public static File getCacheDbDir() {
		Context context = FennetroApplication.instance();
		File externalDir = new File(context.getExternalCacheDir(), "tilecache/");
		File cacheDir = new File(context.getCacheDir(), "tilecache/");
		// External storage is used when it is available and either already holds a tilecache
		// directory or no internal one exists yet; an existing internal directory is kept while
		// the external one is absent.
		if (context.getExternalCacheDir() != null && (externalDir.exists() || !cacheDir.exists())) {
			cacheDir = externalDir;
		}
		// mkdirs runs on every call, so the directory is created on first use.
		cacheDir.mkdirs();
		return cacheDir;
	}


}
