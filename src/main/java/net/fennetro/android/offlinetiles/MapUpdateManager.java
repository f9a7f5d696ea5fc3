/*
 * Tracks offline tile downloads in a GUID-keyed map that is mirrored to the database, and moves
 * each entry through the states FETCH_METADATA or AWAIT_CREATION, QUEUED, DOWNLOADING, EXTRACTING,
 * and DONE or ERROR. Metadata requests, file deletion and extraction run on their own threads and
 * return to the main thread through callbacks or the main-thread Handler, where writeState
 * persists the entry and notifies the listener. startWorker creates a DownloadWorker only while
 * currentWorker is null, and the worker callbacks at the end clear it and call startWorker again
 * to pick the next entry. Network changes and a 30-second timer retry entries whose metadata could
 * not yet be fetched.
 */
package net.fennetro.android.offlinetiles;

import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.android.util.FileUtils;
import net.fennetro.android.util.HttpUtil;
import net.fennetro.android.util.MainThreadCallback;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.util.IsoDateParser;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapUpdateManager is responsible for downloading, updating and deleting available tile caches
 */
public class MapUpdateManager implements NetworkAvailabilityManager.NetworkAvailabilityListener {
    private static Logger log = LoggerFactory.getLogger(MapUpdateManager.class.getName());

    /**
     * Endpoint that fetchMetadata queries with request=checkUpdates; the query carries the login
     * name, the optional company value and a one-element JSON array describing the layer.
     */
    private static final String SERVICE_URL = "https://gis-root.mapsrv.example/gis/mapupdate";
    /**
     * Limit in megabytes; isAllowedWithCurrentNetwork compares entry sizes in bytes against 100 *
     * 1024 * 1024 = 104,857,600.
     */
    private static final int MAX_SIZE_VIA_MOBILE_MB = 100;

    /**
     * Background threads post writeState and removeDownload through this handler so the map and
     * the listener are used on the main thread; it also runs the 30-second retry loop.
     */
    private Handler mainThread = new Handler(Looper.getMainLooper());


    /**
     * A TreeMap, so iteration follows GUID order, and that order decides which eligible entry
     * startWorker starts first.
     */
    private Map<String, MapDownloadEntry> currentEntries = new TreeMap<>();


    /**
     * The one running worker, or null when idle; onCompleted, onError, onPause and onCancelled
     * reset it to null.
     */
    private DownloadWorker currentWorker;
    /**
     * Held weakly, so notifyListener skips the call once the listener has been collected.
     */
    private WeakReference<I_RefreshListener> listener;

    public interface I_RefreshListener {
        void onRefresh();
    }

    public MapUpdateManager() {
        // Must run first, so that the timer and the extraction loop below see the entries loaded
        // from the database.
        initStartup();

        // Network changes arrive in onNetworkAvailabilityChanged; the availability manager is
        // given only a weak reference to this object.
        NetworkAvailabilityManager.instance().registerListener(new WeakReference<>(this));

        // Runs every 30,000 ms on the main thread and reposts itself at the end, so the retry
        // repeats for as long as the main looper runs.
        mainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                // addNewDownload switches the entry to FETCH_METADATA at once, so a later tick
                // does not start a second fetch while one is in flight.
                for (MapDownloadEntry entry : currentEntries.values()) {
                    if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.AWAIT_CREATION) {
                        addNewDownload(entry);
                    }
                }

                mainThread.postDelayed(this, 30000);
            }
        }, 30000);

        // On application restart on extracting, extract zip files again
        for (MapDownloadEntry entry : currentEntries.values()) {
            // extractDownload deletes and recreates the temp folder before unpacking, so repeating
            // it after a restart starts from a clean folder.
            if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.EXTRACTING) {
                extractDownload(entry);
            }
        }
    }

    public void setRefreshListener(I_RefreshListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Loads the persisted entries, normalises interrupted states, and then starts the first
     * eligible download and an update check; the constructor calls it once.
     */
    public void initStartup() {
        for (MapDownloadEntry entry : DBManager2.getInstance().getDbMapDownloads().getMapDownloads()) {
            currentEntries.put(entry.getGuid(), entry);
            // Changed only in memory here; it reaches the database when startWorker picks the
            // entry and calls writeState.
            if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DOWNLOADING) {
                // If a download is currently running during a crash, force a retry
                entry.setDownloadState(MapDownloadEntry.MapDownloadState.QUEUED);
            } else if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.FETCH_METADATA ||
                    entry.getDownloadState() == MapDownloadEntry.MapDownloadState.AWAIT_CREATION) {
                // The fetch is asynchronous, so startWorker below may run before these entries are
                // QUEUED; their callback calls startWorker again once the metadata arrives.
                addNewDownload(entry);
            }
        }
        startWorker();
        // Only entries in DONE or ERROR are rechecked; the others are already being handled above.
        checkForUpdatesAsync();

    }

    @Override
    public void onNetworkAvailabilityChanged(NetworkAvailabilityManager manager, boolean networkAvailable, Network network) {
        // Runs on any change, including loss of network; fetchMetadata then reports false at once,
        // and addNewDownload puts the entry back into AWAIT_CREATION unless it is in ERROR.
        for (MapDownloadEntry entry : currentEntries.values()) {
            if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.FETCH_METADATA ||
                    entry.getDownloadState() == MapDownloadEntry.MapDownloadState.AWAIT_CREATION) {
                addNewDownload(entry);
            }
        }
        if (networkAvailable) {
            // Only a newly available network also retries entries in ERROR; the other startWorker
            // callers pass false.
            startWorker(true);
        }
    }

    public void checkForUpdatesAsync() {
        // Iterates a copy from getDownloads, so entries rewritten by callbacks do not affect the
        // loop.
        for (MapDownloadEntry entry : getDownloads().values()) {
            if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DONE || entry.getDownloadState() == MapDownloadEntry.MapDownloadState.ERROR) {
                entry.getDownloadState();
                // Any successful reply re-queues the entry; the old and new checksums are not
                // compared here, and fetchMetadata has already stored the new URL, size and local
                // path.
                fetchMetadata(entry, success -> {
                    if (success) {
                        updateData(entry);
                        startWorker();
                    }
                    notifyListener();
                });
            }
        }
    }

    public void startWorker() {
        startWorker(false);
    }

    public void startWorker(boolean startErrors) {
        // Does nothing while a worker exists or while no network is available.
        if (currentWorker == null && NetworkAvailabilityManager.instance().getNetworkAvailable()) {
            for (MapDownloadEntry entry : currentEntries.values()) {
                // Scans in GUID order and returns after the first entry that the current network
                // allows, so at most one worker is created per call.
                if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.QUEUED || entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DOWNLOADING ||
                        (startErrors && entry.getDownloadState() == MapDownloadEntry.MapDownloadState.ERROR)) {
                    if (isAllowedWithCurrentNetwork(entry)) {
                        // The worker is given this manager and reports back through the callbacks
                        // below; writeState then persists the entry and refreshes the listener.
                        currentWorker = new DownloadWorker(this, entry);
                        writeState(entry);
                        return;
                    } else {
                        // The waiting message is set only in memory, and the loop continues with
                        // the next entry.
                        entry.setMessage(FennetroApplication.instance().getResources().getString(R.string.settings_mapdataset_state_waiting_requires_wifi));
                    }
                }
            }
        }
    }

    private boolean isAllowedWithCurrentNetwork(MapDownloadEntry entry) {
        // For example, 104,857,599 bytes passes on any network while 104,857,600 needs WiFi; a
        // size of 0, which fetchMetadata stores when the server gives none, always passes.
        if (entry.getSize() < MAX_SIZE_VIA_MOBILE_MB * 1024 * 1024) {
            // Can be downloaded on any network when size is less than 100mb
            return true;
        } else {
            // Size is more than 100mb, allow only via wifi
            if (NetworkAvailabilityManager.instance().getWiFiNetworkAvailable()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasDownloadFor(String layerKey) {
        // A linear scan on the layer key; the result is true if at least one entry uses that key.
        for (MapDownloadEntry entry : currentEntries.values()) {
            if (entry.getGisLayerInfo().getLayerKey().equals(layerKey)) {
                return true;
            }
        }
        return false;
    }

    public void updateData(MapDownloadEntry entry) {
        // Removes any file left at the local path so the worker starts from scratch; after
        // checkForUpdatesAsync this is the new temp path that fetchMetadata has just set.
        if (entry.getLocalPath() != null && entry.getLocalPath().exists()) {
            entry.getLocalPath().delete();
        }
        entry.setDownloadState(MapDownloadEntry.MapDownloadState.QUEUED);
        writeState(entry);
        startWorker();
    }

    public void addNewDownload(MapDownloadEntry entry) {
        // Persisted before the thread starts, so after a restart initStartup finds FETCH_METADATA
        // and fetches again.
        entry.setDownloadState(MapDownloadEntry.MapDownloadState.FETCH_METADATA);
        writeState(entry);
        fetchMetadata(entry, success -> {
            if (success) {
                entry.setDownloadState(MapDownloadEntry.MapDownloadState.QUEUED);
            } else if (entry.getDownloadState() != MapDownloadEntry.MapDownloadState.ERROR) {
                entry.setDownloadState(MapDownloadEntry.MapDownloadState.AWAIT_CREATION); // Retry fetch metadata later
            }
            writeState(entry);
            startWorker();
            notifyListener();
        });

    }

    private void refreshLayerSources(MapDownloadEntry entry) {
        // Reloads the tile sources for the layer key, but only when the application's main
        // activity exists.
        FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
        if (fennetroActivity != null) {
            fennetroActivity.getTileLayerManager().refreshLayerSources(entry.getGisLayerInfo().getLayerKey(), null);
        }
    }

    public void removeDownload(MapDownloadEntry entry) {
        // Cancels the running worker only when this entry is in DOWNLOADING.
        if (entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DOWNLOADING && currentWorker != null) {
            currentWorker.cancelDownload();
        }

        // The state goes first, so the entry disappears from the map and the database before the
        // slower file deletion finishes.
        deleteState(entry.getGuid());
        deleteDownloadedFilesAsync(entry, result -> {
            notifyListener();
            refreshLayerSources(entry);
        });
    }

    private void deleteDownloadedFilesAsync(MapDownloadEntry entry, MainThreadCallback<Void> callback) {
        new Thread(() -> {
            // Deletes the extracted folder <base>/<layerKey> and then the downloaded file, off the
            // main thread; the callback runs on the main thread.
            FileUtils.deleteRecursive(new File(getDownloadBaseDir(entry.getGisLayerInfo()), entry.getGisLayerInfo().getLayerKey()));

            if (entry.getLocalPath() != null && entry.getLocalPath().exists()) {
                entry.getLocalPath().delete();
            }

            callback.callInMainThread(null);
        }).start();
    }

    public Map<String, MapDownloadEntry> getDownloads() {
        // A new map, so callers can iterate it while entries are added or removed; the entry
        // objects themselves are shared.
        return new TreeMap<>(currentEntries);
    }

    public MapDownloadEntry getDownload(String guid) {
        return currentEntries.get(guid);
    }

    private void writeProgress(MapDownloadEntry entry) {
        // Persists progress through updateProgress rather than rewriting the whole entry, and is
        // used for the frequent worker updates.
        DBManager2.getInstance(null).getDbMapDownloads().updateProgress(entry);
        notifyListener();
    }

    private void writeState(MapDownloadEntry entry) {
        // The one place that both persists an entry and puts it into the map, which is how new
        // entries from addNewDownload enter currentEntries.
        DBManager2.getInstance(null).getDbMapDownloads().writeMapDownloadEntry(entry);

        currentEntries.put(entry.getGuid(), entry);
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            I_RefreshListener l = listener.get();
            if (l != null) {
                l.onRefresh();
            }
        }
    }

    private void deleteState(String guid) {
        DBManager2.getInstance(null).getDbMapDownloads().removeState(guid);
        currentEntries.remove(guid);
        notifyListener();
    }

    public static File getDownloadBaseDir(GisLayerInfo layerInfo) {
        // The micro SD folder is used only when the layer asks for it, a second external files
        // directory exists, and the mapupdate folder there can be created and written.
        if (layerInfo.isTrySaveOnMicroSd()) {
            try {
                File[] dirs = FennetroApplication.instance().getExternalFilesDirs(null);
                if (dirs.length > 1) {
                    // Second entry is the removable storage (micro SD)
                    File storage = new File(dirs[1], "mapupdate");
                    if (!storage.exists()) {
                        storage.mkdirs();
                    }
                    if (storage.exists() && storage.isDirectory() && storage.canWrite()) {
                        return storage;
                    }
                }
            } catch (Throwable ignored) {
                // Any failure here falls through to the default folders below.
                log.error("External storage not writable. Fallback to internal");
                ignored.printStackTrace();
            }
        }

        // Sdcard storage, old path /netwake/mapupdate
        File dirOld = new File(Environment.getExternalStorageDirectory(), "/netwake/mapupdate/");

        // App specific storage, moved here from sdcard
        File dirNew = new File(FennetroApplication.instance().getExternalFilesDir(null), "mapupdate");

        // Migrate old files to new location
        if (dirOld.exists() && !dirNew.exists() && dirOld.isDirectory() && dirOld.canWrite()) {
            // If the rename fails, the old folder stays where it is and may still be returned by
            // the legacy check below.
            if (!dirOld.renameTo(dirNew)) {
                // Failed to move while scoped storage is enforced
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                        !Environment.isExternalStorageLegacy()) {
                    log.error("Failed to move legacy mapupdate directory -- write access to old files is lost...");
                }
            }
        }

        // With legacy storage on API 29 and later, the old folder is still returned when it
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy() && dirOld.exists()) {
            // Storage is not scoped, keep using the old path
            return dirOld;
        }

        return dirNew;
    }

    /**
     * Lists the folders to search for downloads: each existing mapupdate folder in the app
     * storages, plus the old path, which is added even if it does not exist.
     */
    public static List<File> getPotentialDownloadBaseDirs() {
        // Existing mapupdate folders in all app specific storages
        List<File> downloadDirs = new ArrayList<>();

        for (File dir : FennetroApplication.instance().getExternalFilesDirs(null)) {
            File subDir = new File(dir, "mapupdate");
            if (subDir.exists() && subDir.isDirectory()) {
                downloadDirs.add(subDir);
            }
        }
        // Add old path
        downloadDirs.add(new File(Environment.getExternalStorageDirectory(), "/netwake/mapupdate/"));
        return downloadDirs;
    }

    private void fetchMetadata(MapDownloadEntry entry, MainThreadCallback<Boolean> callback) {
        // Does the network work on a new thread; on success it sets the checksum, URL, size,
        // creation time and local path on the entry before calling back with true.
        new Thread(() -> {
            URLConnection connection = null;
            try {
                // With no network, reports false without changing the entry state.
                if (!NetworkAvailabilityManager.instance().getNetworkAvailable()) {
                    callback.callInMainThread(false);
                    return;
                }

                String loginName = FennetroApplication.instance().service(true).getLoginName();

                String company = FennetroApplication.instance().getCompanyKuerzel();

                Uri.Builder builder = Uri.parse(SERVICE_URL).buildUpon();
                builder.appendQueryParameter("loginName", loginName).appendQueryParameter("request", "checkUpdates");
                if (company != null) {
                    builder.appendQueryParameter("company", company);
                }

                JSONArray arr = new JSONArray();

                JSONObject entryInfo = new JSONObject();
                entryInfo.put("layerKey", entry.getGisLayerInfo().getLayerKey());
                entryInfo.put("zoomMax", entry.getGisLayerInfo().getZoomMax());
                entryInfo.put("checksum", entry.getChecksum());
                entryInfo.put("bbox", new JSONArray(Arrays.asList(entry.getBbox())).getJSONArray(0));
                arr.put(entryInfo);

                builder.appendQueryParameter("layers", arr.toString());

                connection = new URL(builder.toString()).openConnection();
                // The map access token is sent as a bearer token on the request.
                HttpUtil.sendBearerToken(connection, FennetroApplication.instance().getMapAccessToken());

                InputStream in = new BufferedInputStream(connection.getInputStream());
                StringWriter w = new StringWriter();
                IOUtils.copy(in, w);
                JSONArray jArray = new JSONArray(w.toString());
                // An empty reply counts as a failure, so addNewDownload moves the entry to
                // AWAIT_CREATION for a later retry.
                if (jArray.length() == 0) {
                    callback.callInMainThread(false);
                    return;
                }
                JSONObject jobject = jArray.getJSONObject(0);

                // A missing layerKey yields "" from optString, which never matches the entry's
                // key, so that reply is rejected too.
                if (!jobject.has("url") || !jobject.has("checksum") || !jobject.optString("layerKey").equals(entry.getGisLayerInfo().getLayerKey())) {
                    callback.callInMainThread(false);
                    return;
                }

                entry.setChecksum(jobject.getString("checksum"));
                entry.setUrl(jobject.getString("url"));

                // Defaults to zip; the extension decides whether extractDownload unzips the file
                // or moves it as it is.
                String fileEnding = jobject.optString("type", "zip");

                long size = jobject.optLong("size", 0);
                entry.setSize(size);

                String ts = jobject.optString("ts", null);
                if (ts != null && ts.length() > 0) {
                    entry.setCreationTs(IsoDateParser.parseTimestamp(ts));
                }

                // For example, layer "topo", checksum "abc" and type zip give
                // <base>/temp/topo.abc.zip; a new checksum therefore gives a new file name.
                File localFile = new File(getDownloadBaseDir(entry.getGisLayerInfo()), "temp/" + entry.getGisLayerInfo().getLayerKey() + "." + entry.getChecksum() + "." + fileEnding);
                if (!localFile.getParentFile().exists()) localFile.getParentFile().mkdirs();
                entry.setLocalPath(localFile);

                callback.callInMainThread(true);

                return;
            } catch (FileNotFoundException e) {
                entry.setDownloadState(MapDownloadEntry.MapDownloadState.ERROR);
                String message = FennetroApplication.instance().getResources().getString(R.string.settings_mapdataset_msg_error_not_found);
                try {
                    if (((HttpURLConnection) connection).getResponseCode() == 400) {
                        InputStream errorStream = ((HttpURLConnection) connection).getErrorStream();
                        StringWriter w = new StringWriter();
                        IOUtils.copy(errorStream, w);
                        message = w.toString();
                    }
                } catch (Throwable ignore) {
                }
                entry.setMessage(message);
                // Written through the main handler, and the failure callback below also runs,
                // where addNewDownload keeps the ERROR state.
                mainThread.post(() -> writeState(entry));
            } catch (UnknownHostException e) {
                // Network failures are only logged and end in the false callback below, so the
                // entry is retried later.
                log.warn(e.toString());
            } catch (SocketException e) {
                log.warn(e.toString());
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            callback.callInMainThread(false);
        }).start();

    }


    private void extractDownload(MapDownloadEntry entry) {
        // EXTRACTING is persisted before the thread starts, so the constructor repeats the
        // extraction if the app stops partway.
        entry.setDownloadState(MapDownloadEntry.MapDownloadState.EXTRACTING);
        writeState(entry);

        new Thread(() -> {
            try {

                // Files are unpacked into temp/<key>_TMP, then swapped into <key>, with any
                // previous folder moved aside as <key>_DEL.
                File basedirTarget = new File(getDownloadBaseDir(entry.getGisLayerInfo()), entry.getGisLayerInfo().getLayerKey());
                File basedirTmp = new File(getDownloadBaseDir(entry.getGisLayerInfo()), "temp/" + entry.getGisLayerInfo().getLayerKey() + "_TMP");
                File basedirDel = new File(getDownloadBaseDir(entry.getGisLayerInfo()), entry.getGisLayerInfo().getLayerKey() + "_DEL");

                // Clean temp folder
                if (basedirTmp.exists()) {
                    FileUtils.deleteRecursive(basedirTmp);
                }
                basedirTmp.mkdirs();

                String basedir = basedirTmp.getAbsolutePath();

                if (entry.getLocalPath().getName().endsWith(".zip")) {
                    File zipFile = entry.getLocalPath();

                    FileInputStream fis = new FileInputStream(zipFile);
                    ZipInputStream zis = new ZipInputStream(fis);
                    ZipEntry ze;

                    int count = 0;

                    while ((ze = zis.getNextEntry()) != null) {
                        File file = new File(basedir, ze.getName());

                        // check that the file is inside the tile folder (to avoid jailbreak via zip)
                        String dirPath = file.getCanonicalPath();
                        // A name such as "../x" resolves outside basedir and aborts the
                        // extraction; the added separator also rejects a sibling like
                        // "<basedir>_x".
                        if (!dirPath.equals(basedir) && !dirPath.startsWith(basedir + File.separator)) {
                            throw new SecurityException("Invalid path in zip: " + ze.getName());
                        } else if (ze.isDirectory()) {
                            //TODO is it necessary to handle empty directories?
                            continue;
                        }

                        File dir = file.getParentFile();
                        if (!dir.isDirectory()) dir.mkdirs();

                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buffer = new byte[4096];

                        int len;
                        // read returns -1 at the end of the current entry, which ends the copy
                        // loop.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }

                        zis.closeEntry();
                        fos.close();
                        count++;
                    }

                    zis.close();
                    fis.close();

                    // The archive is deleted only after every entry has been written.
                    zipFile.delete();

                    log.info("Extracted " + count + " from " + entry.getLocalPath());
                } else {
                    File orig = entry.getLocalPath();
                    // Files that are not zip archives are moved into the temp folder unchanged.
                    orig.renameTo(new File(basedirTmp, orig.getName()));
                }

                if (basedirDel.exists()) {
                    FileUtils.deleteRecursive(basedirDel);
                }

                // Rename existing folder,
                // on success deleted,
                // on failure (locked, in use) keep it for next start
                if (basedirTarget.exists()) {
                    // If this rename fails, the old folder stays in place, and the tmp rename
                    // below then fails too.
                    basedirTarget.renameTo(basedirDel);
                }

                // Rename tmp to target
                basedirTmp.renameTo(basedirTarget);

                if (basedirDel.exists()) {
                    FileUtils.deleteRecursive(basedirDel);
                }

                entry.setDownloadState(MapDownloadEntry.MapDownloadState.DONE);

                // Clears the local data of every tile cache for this layer so tiles from the
                // previous version are not served.
                for (TileCache cache : TileCacheManager.getInstance().getAllCacheArchives(entry.getGisLayerInfo().getLayerKey())) {
                    cache.clearLocalData();
                }

                mainThread.post(() -> {
                    this.writeState(entry);
                    refreshLayerSources(entry);
                });

            } catch (Throwable ignore) {
                // Any failure, including the path check above, reports the exception and removes
                // the whole download, both its state and its files.
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "extractDownload", ignore);
                mainThread.post(() -> removeDownload(entry));
            }
        }).start();

    }

    /* CALLBACKS FROM DOWNLOAD WORKER */

    public void onCompleted(MapDownloadEntry entry) {
        try {
            // Cleared before startWorker so that the next entry can start while extraction runs on
            // its own thread.
            currentWorker = null;

            entry.setDownloadState(MapDownloadEntry.MapDownloadState.EXTRACTING);
            this.extractDownload(entry);

            startWorker();
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "onCompleted", t);
        }
    }


    /**
     * Persists the entry as the worker left it and moves on to the next eligible entry.
     */
    public void onError(MapDownloadEntry entry, Throwable thr) {
        try {
            currentWorker = null;
            writeState(entry);

            startWorker();
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "onError", t);
        }
    }

    public void onStart(MapDownloadEntry entry) {
        // Persists the state the worker set when it started.
        writeState(entry);
        notifyListener();
    }

    public void onProgress(MapDownloadEntry entry) {
        try {
            notifyListener();

            // Notifies before writing, so the UI shows the progress even if the write fails.
            writeProgress(entry);
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "onProgress", t);
        }
    }

    public void onCancelled(MapDownloadEntry entry) {
        try {
            // Cleared first so that startWorker below can start another entry.
            currentWorker = null;

            // cancel also deletes information in db
            removeDownload(entry);

            startWorker();
            notifyListener();
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "onCancelled", t);
        }
    }

    public void onPause(MapDownloadEntry entry) {
        // Changed only in memory; as the entry is QUEUED and no worker exists, startWorker may
        // pick this same entry again at once and persist it then.
        entry.setDownloadState(MapDownloadEntry.MapDownloadState.QUEUED);

        currentWorker = null;

        startWorker();
        notifyListener();
    }
}
