/*
 * Builds the ordered list of osmdroid module providers for one GIS layer; MapTileProviderArray
 * tries them in list order until one delivers a tile. A vector-tile layer gets a single vector
 * provider and nothing else. Other layers get, in order: the persistent cache archive, then
 * archive, Mapsforge and GeoPackage providers for files found in download directories and
 * mount-point folders, then the approximater and, unless the layer is local-only, the downloader.
 * Each Mapsforge provider is then handed the non-Mapsforge providers as backing sources, and a
 * dummy that always answers goes last. The instance also listens for network changes and clears
 * its in-memory tile cache when connectivity returns.
 */
package net.fennetro.android.openstreetmap;

import android.content.Context;
import android.net.Network;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.offlinetiles.MapUpdateManager;
import net.fennetro.android.offlinetiles.TileCache;
import net.fennetro.android.offlinetiles.TileCacheManager;
import net.fennetro.android.openstreetmap.mapsforge.MapsForgeTileProvider;
import net.fennetro.android.openstreetmap.vectortile.MapboxVectorTileProvider;
import net.fennetro.android.util.FileUtils;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.gis.GisLayerInfoManager;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines several ITileProviders into one ITileProvider
 *
 */
public class MapTileProviderList extends MapTileProviderArray implements IMapTileProviderCallback, NetworkAvailabilityManager.NetworkAvailabilityListener
{
    private static final Logger log = LoggerFactory.getLogger("ScalingMapTileProviderBasic");

    /**
     * Instantiates a tile provider and sets the current tile source. Call {@link #setTileSource(ITileSource)} to change it later.
     *
     * @param app
     * @param pContext
     * @param gisLayerInfoState holds the layer's information, which is required to locate the appropriate cache/archive
     * @param pTileSource
     */
    public MapTileProviderList(final FennetroApplication app, final Context pContext, GisLayerInfoState gisLayerInfoState, final ITileSource pTileSource)
    {
        // Convenience constructor that builds the broadcast register receiver and the network
        // check from the context.
        this(app, pContext, new SimpleRegisterReceiver(pContext), new NetworkAvailabliltyCheck(pContext), gisLayerInfoState, pTileSource);
    }

    private final FennetroApplication app;

    /**
     * Instantiates a tile provider and sets the current tile source. Call {@link #setTileSource(ITileSource)} to change it later.
     *
     * @param app
     * @param pContext
     * @param pRegisterReceiver
     * @param aNetworkAvailablityCheck
     * @param gisLayerInfoState holds the layer's information, which is required to locate the appropriate cache/archive
     * @param pTileSource
     */
    public MapTileProviderList(final FennetroApplication app,
             final Context pContext,
             final IRegisterReceiver pRegisterReceiver,
             final INetworkAvailablityCheck aNetworkAvailablityCheck,
             final GisLayerInfoState gisLayerInfoState,
             final ITileSource pTileSource)
    {
        // The inherited mTileProviderList starts empty. Everything below appends to it, and the
        // order of appends is the order in which tiles are looked up.
        super(pTileSource, pRegisterReceiver);
        this.app = app;
        // Registered through a WeakReference, so this registration alone does not keep the
        // provider reachable.
        NetworkAvailabilityManager.instance().registerListener(new WeakReference<NetworkAvailabilityManager.NetworkAvailabilityListener>(this));

        GisLayerInfo gisLayerInfo = gisLayerInfoState.getGisLayerInfo();
        // Assigned before the early returns below, so layerKey is set even when construction stops
        // early.
        this.layerKey = gisLayerInfo.getLayerKey();
        boolean isLayerLocalOnly = isLocalOnlyLayer(gisLayerInfo);

        final TileCacheManager tilesetArchiveManager = TileCacheManager.getInstance(app);
        // Returning here leaves the list empty, with no approximater, downloader or dummy, so this
        // provider delivers no tiles.
        if(tilesetArchiveManager == null) {
            log.error("TilesetArchiveManager is null");
            return;
        }

        //are we looking for a vector layer?
        if(GisLayerInfoManager.LAYER_TYPE_VECTORTILE.equals(gisLayerInfo.getLayerType())) {
            // Vector layers use the in-memory tile cache inherited from the parent. The early
            // return means no approximater, downloader or dummy is added for them.
            final MapTileModuleProviderBase mapboxProvider = new MapboxVectorTileProvider(pTileSource, getTileCache(), aNetworkAvailablityCheck, gisLayerInfo);
            mTileProviderList.add(mapboxProvider);

            //we should be done with the Vector tiles provider
            return;
        }

        //does the current layer use dynamic (= time-dependent) tiles?
        if(!gisLayerInfo.isTimeDependentLayer()) {
            // Time-dependent layers skip this whole block, so their chain is only approximater,
            // downloader and dummy. For other layers the cache archive for this layer and variant
            // comes first, ahead of every file source.
            final TileCache tileCache = tilesetArchiveManager.getOrCreateCacheArchive(gisLayerInfo, gisLayerInfoState.getVariantKey());
            final ExtentAwareFileArchiveProvider mapForgeProviderCache = 
                    new ExtentAwareFileArchiveProvider(pRegisterReceiver, pTileSource, tileCache, false, true, gisLayerInfo); 
            mTileProviderList.add(mapForgeProviderCache);
            
            // Each download base directory is checked for a subfolder named after the layer key,
            // and that subfolder is listed without recursion.
            List<File> potentialDownloadBaseDirs = MapUpdateManager.getPotentialDownloadBaseDirs();
            ArrayList<File> foundDownloadedMapDataFiles = new ArrayList<>();
            for (File baseDowanloadDir : potentialDownloadBaseDirs) {
                foundDownloadedMapDataFiles.addAll(getMapDataFilesInDirectory(new File(baseDowanloadDir, layerKey), layerKey));
            }
            for (File downloadedFile : foundDownloadedMapDataFiles) {
               
                
                // Each file is wrapped separately, so one unreadable file only loses its own
                // provider. Catching Throwable also skips files that fail with an Error.
                try {
                    // Chooses the provider type from the file extension: .db gives an MBTiles
                    // archive provider, .map a Mapsforge renderer, and .gpkg a GeoPackage
                    // provider.
                    if (downloadedFile.getName().endsWith(".db")) {
                        final ExtentAwareMBTilesFileArchive layerCacheArchive = ExtentAwareMBTilesFileArchive.getArchive(downloadedFile);
                        final ExtentAwareFileArchiveProvider fileCash = new ExtentAwareFileArchiveProvider(pRegisterReceiver, pTileSource, layerCacheArchive, true, false, gisLayerInfo);
                        mTileProviderList.add(fileCash);     
                        
                    } else if(downloadedFile.getName().endsWith(".map")) {
                        final MapsForgeTileProvider mapsForgeProvider = new MapsForgeTileProvider(pRegisterReceiver, pTileSource, gisLayerInfoState, downloadedFile);
                        mapsForgeProvider.setPutTilesInPersistentCache(true);
                        mTileProviderList.add(mapsForgeProvider);
                    } else if (downloadedFile.getName().endsWith(".gpkg")) {
                        final GeoPkgModuleProvider geoPkgProvider = new GeoPkgModuleProvider(downloadedFile, FennetroApplication.instance().getFennetroActivity(), pTileSource);
                        mTileProviderList.add(geoPkgProvider);
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            
            ArrayList<File> foundMapDataFiles;
            
            //if we have a local layer, simply use the given path from the backend server
            if(isLayerLocalOnly) {
                // Local-only layers use the layer URL directly as a file path, so exactly one file
                // is tried.
                foundMapDataFiles = new ArrayList<>();
                foundMapDataFiles.add(new File(gisLayerInfo.getLayerUrl()));
            } else { //scan for cached files
                 // Passing false leaves out the download directories, which were already scanned
                 // above. Tile databases and GeoPackages are looked up under netwake/tiles/,
                 // Mapsforge maps under netwake/maps/.
                 foundMapDataFiles = findLocalMapDataFiles("netwake/tiles/", layerKey, "db", false);
                 foundMapDataFiles.addAll(findLocalMapDataFiles("netwake/tiles/", layerKey, "gpkg", false));
                 foundMapDataFiles.addAll(findLocalMapDataFiles("netwake/maps/", layerKey, "map", false));
            }
            
            for (File localFile : foundMapDataFiles) {
                try {
                    if (localFile.getName().endsWith(".db")) {
                        final ExtentAwareMBTilesFileArchive layerCacheArchive = ExtentAwareMBTilesFileArchive.getArchive(localFile);
                        final ExtentAwareFileArchiveProvider fileCash = new ExtentAwareFileArchiveProvider(pRegisterReceiver, pTileSource, layerCacheArchive, true, false, gisLayerInfo);
                        mTileProviderList.add(fileCash);
                        if(isLayerLocalOnly) {
                            // Only local-only layers get this flag, and for them no downloader is
                            // added further down.
                            fileCash.setAlwaysReturnImage(true);
                        }
                    } else if(localFile.getName().endsWith(".map")) {
                        final MapsForgeTileProvider mapsForgeProvider = new MapsForgeTileProvider(pRegisterReceiver, pTileSource, gisLayerInfoState, localFile);
                        
                        mapsForgeProvider.setPutTilesInPersistentCache(true);
                        mTileProviderList.add(mapsForgeProvider);
                        if(isLayerLocalOnly) {
                            mapsForgeProvider.setAlwaysReturnImage(true);
                        }
                    } else if (localFile.getName().endsWith(".gpkg")) {
                        final GeoPkgModuleProvider geoPkgProvider = new GeoPkgModuleProvider(localFile, FennetroApplication.instance().getFennetroActivity(), pTileSource);
                        mTileProviderList.add(geoPkgProvider);
                    }
                }
                catch (Exception e) {
                    // A failing file is printed and skipped; the remaining files still get
                    // providers.
                    e.printStackTrace();
                }
            }
            
        }

        // Placed after every file-based provider, so tiles stored on the device at the requested
        // zoom win over an approximation.
        final MapTileApproximater approximater = new MapTileApproximater();
        mTileProviderList.add(approximater);
        // Only MapTileFileArchiveProvider instances become sources the approximater can scale
        // tiles from. The downloader is not added until after this loop, so it is never one of
        // them.
        for (MapTileModuleProviderBase provider : mTileProviderList) {
            if (provider instanceof MapTileFileArchiveProvider) {
                approximater.addProvider(provider);
            }
        }
        
        // Comes after the approximater, so a tile that can be scaled up from local data is found
        // before the network is used.
        if(!isLayerLocalOnly) { //only create a downloader if we need it
            final MapTileModuleProviderBase downloader =  new NoSslCheckMapTileDownloader(pTileSource, aNetworkAvailablityCheck, gisLayerInfoState);
            mTileProviderList.add(downloader);
        }
        
        
        //we have to give the MapForge Providers the backing providers and allow them to query them in case they do not have a tile on file
        for (MapTileModuleProviderBase provider : mTileProviderList) {

            //if we have a MapForge module, then we want to pass it the cache providers
            if(provider instanceof MapsForgeTileProvider) {

                //pass to this provider all of the backing providers except the other MapForge ones and the approximater
                for(MapTileModuleProviderBase backingProvider : mTileProviderList) {
                    // Each Mapsforge provider receives every other provider except Mapsforge ones
                    // and the approximater: the cache archive, the .db and .gpkg providers, and
                    // the downloader if present. The dummy is appended later, so it is never a
                    // backing provider.
                    if(!(backingProvider instanceof MapsForgeTileProvider) && !(backingProvider instanceof MapTileApproximater)) {
                        ((MapsForgeTileProvider)provider).addBackingTileProvider(backingProvider);
                    }
                }
            }
        }

        //a dummy module provider at the end of the list serves the tiles that no other provider could deliver,
        //with an approximated tile or a transparent one
        mTileProviderList.add(new MapTileModuleProviderDummy(approximater));
    }

    /**
     * Checks whether the passed layer's information belong to a local-only layer or not.
     * 
     * @param layerInfo The layer's information.
     * 
     * @return true if the layer is local; false otherwise.
     */
    private boolean isLocalOnlyLayer(GisLayerInfo layerInfo) {
        // A layer is local-only exactly when its type matches one of the two local constants. Any
        // other type, including null, gives false, because equals is called on the constant.
        if(GisLayerInfoManagerAndroid.LAYER_TYPE_KACHEL_LOCAL.equals(layerInfo.getLayerType())) {
            return true;
        } else if(GisLayerInfoManagerAndroid.LAYER_TYPE_MAPSFORGE_LOCAL.equals(layerInfo.getLayerType())) {
            return true;
        } else
            return false;
    }

    /**
     * Searches the {@code baseDirName} folder on every mount point, and all of its subdirectories, for files whose
     * names start with {@code layerKeyName + "."} and end with {@code "." + extension}. Optionally the download
     * directories are searched as well. The caller of this method can further prune the returned list since these
     * files are only possible cache files (not necessarily valid).
     *
     * @param baseDirName   is the base directory to start the search at, e.g. {@code netwake/tiles/}
     * @param layerKeyName  is the layer key to search for
     * @param extension     is the extension of the files to search for (without the dot)
     * @param includeDownloadDirs indicates whether we should include the download directories
     * @return a list of files that could be candidates to cache files of a given layer key.
     */
    public static ArrayList<File> findLocalMapDataFiles(String baseDirName, String layerKeyName, String extension, boolean includeDownloadDirs) {
        // Example with layerKeyName "abc" and extension "db": "abc.db" and "abc.v2.db" match,
        // while "abcd.db" and "abc.db.bak" do not.
        ArrayList<File> result = new ArrayList<>();

        final List<File> mountpoints = FileUtils.getMountPoints();

        //calculated search directories
        List<File> searchDirectories = new ArrayList<>();
        for (File mountPoint : mountpoints) {
            final File subDir = new File(mountPoint, baseDirName);
            // Only folders that exist and are readable start the search. The download directories
            // added below skip this check and rely on listFiles returning null instead.
            if(subDir.exists() && subDir.canRead()) {
                searchDirectories.add(subDir);
            }
        }
        if (includeDownloadDirs) {
            searchDirectories.addAll(MapUpdateManager.getPotentialDownloadBaseDirs());
        }
        // An index loop is used because subdirectories are appended to the same list while it is
        // walked. That makes a breadth-first search of the whole tree, which a for-each loop would
        // break with a ConcurrentModificationException.
        for (int i=0; i<searchDirectories.size(); i++) {
            File searchDirectory = searchDirectories.get(i);
            File[] files = searchDirectory.listFiles();
            // listFiles returns null when the path is not a directory or cannot be listed; such
            // entries are skipped.
            if (files != null) {
                for (File file : files) {
                    //if we have a directory, then add it to the list of directories to search
                    if(file.isDirectory()) {
                        searchDirectories.add(file);
                        continue;
                    }

                    //skip if we cannot read this file
                    if(!file.canRead()) {
                        log.warn("Layers search: No permission to read " + file.getAbsolutePath());
                        continue;
                    }

                    //check if this file is of interest
                    if (file.getName().startsWith(layerKeyName + ".") && file.getName().endsWith("." + extension)) {
                        log.info("Found cache file: " + file.toString());
                        result.add(file);
                    }
                }
            }
        }

        //return the list of all relevant files
        return result;
    }

    /**
     * Searches for cache files in the specified {@code dir}. The passed {@code dir} could be some variant
     * of a directory name as follows: {@code Mount Point + netwake/tiles + layerKey} or a download directory.
     * 
     * @param dir                   is a directory that could contain local cache, whose names begin with the specified {@code layerKey}.
     * @param layerKey              is the prefix the names of the cache files must start with.
     *                              
     * @return a list of potential cache files.
     */
    public static ArrayList<File> getMapDataFilesInDirectory(File dir, String layerKey) {
        // Lists only the given directory, without recursion. The name must start with layerKey and
        // end in .db, .map or .gpkg, so for layerKey "abc" both "abc.db" and "abc_2.map" are
        // returned. A missing or unreadable directory gives an empty list.
        ArrayList<File> result = new ArrayList<>();
        
        if(dir.exists() && dir.canRead()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return result;
            }
            for(File secondFile:files) {
                if(!secondFile.isDirectory()) {
                    String filename = secondFile.getName();
                    if(filename.startsWith(layerKey) && (filename.endsWith(".db") || filename.endsWith(".map") || filename.endsWith(".gpkg"))) {
                        result.add(secondFile);
                    }
                }
            }
        }
        
        return result;
    }

    MapTileModuleProviderBase[] getTileModuleProviders() {
        // Copies the list while holding its lock. The returned array is a snapshot that later
        // changes to the list do not affect.
        synchronized (mTileProviderList) {
            return mTileProviderList.toArray(new MapTileModuleProviderBase[mTileProviderList.size()]);
        }

    }

    String layerKey;
    
    /**
     * Losing the network does nothing here. When it comes back, the in-memory tile cache is
     * cleared, so tiles served as approximations or transparent fallbacks while offline are
     * requested through the chain again, where the downloader may now supply them.
     */
    @Override
    public void onNetworkAvailabilityChanged(NetworkAvailabilityManager networkAvailability, boolean available, Network overActiveNetwork) {
        //clear the tile cache for the map
        if(available) {
            clearTileCache();
        }
    }


    public List<IClickableTileProvider> getClickableTileProviders() {
        // Returns a new list each call, in chain order, and it is empty when no provider is
        // clickable.
        List<IClickableTileProvider> clickableProviders = new ArrayList<>();
        for (MapTileModuleProviderBase provider : mTileProviderList) {
            if(provider instanceof IClickableTileProvider) {
                clickableProviders.add((IClickableTileProvider)provider);
            }
        }
        return clickableProviders;
    }
}
