package net.fennetro.android.offlinetiles;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.android.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the file of one map dataset to the entry's local path on its own thread. A partly
 * downloaded file is continued. The {@link MapUpdateManager} is told of start, progress and the
 * end (completed, error, pause when the network went away, cancelled) on the main thread.
 */
public class DownloadWorker extends Thread {
    private static final Logger log = LoggerFactory.getLogger(DownloadWorker.class.getName());

    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private final MapUpdateManager manager;
    private final MapDownloadEntry entry;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public DownloadWorker(MapUpdateManager manager, MapDownloadEntry entry) {
        super("DownloadWorker");
        this.manager = manager;
        this.entry = entry;
        entry.setDownloadState(MapDownloadEntry.MapDownloadState.DOWNLOADING);
        entry.setMessage(null);
        start();
    }

    /**
     * Stops the download; the partial file is deleted and the manager gets onCancelled.
     */
    public void cancelDownload() {
        cancelled = true;
    }

    @Override
    public void run() {
        mainThread.post(() -> manager.onStart(entry));
        File file = entry.getLocalPath();
        HttpURLConnection connection = null;
        try {
            long done = file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(entry.getUrl()).openConnection();
            HttpUtil.sendBearerToken(connection, FennetroApplication.instance().getMapAccessToken());
            if (done > 0) connection.setRequestProperty("Range", "bytes=" + done + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL) done = 0; // the server sends the whole file
            if (code >= 400) throw new java.io.IOException("HTTP " + code + " for " + entry.getUrl());
            if (entry.getSize() <= 0) entry.setSize(done + Math.max(0, connection.getContentLengthLong()));
            entry.setProgress(done);

            long startMillis = System.currentTimeMillis();
            long startBytes = done;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buf = new byte[16384];
                int len;
                while (!cancelled && (len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    done += len;
                    entry.setProgress(done);
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        long bytesPerSecond = (done - startBytes) * 1000 / Math.max(1, now - startMillis);
                        entry.setBytesPerSecond(bytesPerSecond);
                        entry.setEtaMillis(bytesPerSecond > 0 ? (entry.getSize() - done) * 1000 / bytesPerSecond : 0);
                        mainThread.post(() -> manager.onProgress(entry));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                mainThread.post(() -> manager.onCancelled(entry));
                return;
            }
            entry.setSize(done);
            mainThread.post(() -> manager.onCompleted(entry));
        } catch (Throwable t) {
            if (cancelled) {
                file.delete();
                mainThread.post(() -> manager.onCancelled(entry));
            } else if (!NetworkAvailabilityManager.instance().getNetworkAvailable()) {
                log.info("Network lost while downloading " + entry.getUrl() + ", continuing later");
                mainThread.post(() -> manager.onPause(entry));
            } else {
                log.warn("Download of " + entry.getUrl() + " failed: " + t);
                entry.setDownloadState(MapDownloadEntry.MapDownloadState.ERROR);
                entry.setMessage(t.getMessage());
                mainThread.post(() -> manager.onError(entry, t));
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
