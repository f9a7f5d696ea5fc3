/*
 * Mutable record of one map download job: its state, progress and total size, speed and ETA,
 * source URL, bounding box, target file, layer, checksum, message and creation time. Every
 * accessor is synchronized on the instance, so a worker and the UI can update and read it from
 * different threads. Each value is consistent on its own, but reads of several fields are not
 * consistent as a group. The constructor assigns a random UUID as the guid, which setGuid may
 * replace.
 */
package net.fennetro.android.openstreetmap;

import java.io.File;
import java.sql.Timestamp;
import java.util.UUID;

import net.fennetro.gis.GisLayerInfo;

public class MapDownloadEntry {

    /** map download state */
    private MapDownloadState downloadState;
    private long progress;
    private long size;
    /** download speed in bytes per second  */
    private transient  long bytesPerSecond;
    /**
     *   estimated time to arrival, in millis  */
    private transient  long etaMillis;
    /** path to the downloaded file */
    private File localPath;

    /**
     * The array is stored and returned as given, so changes to it bypass the entry's lock.
     */
    private double[] bbox;

    private String url;

    /**
     * map layer
     */
    private GisLayerInfo gisLayerInfo;

    /**
     * unique identifier for this map download job:
     */
    private String guid;

    /**
     * Starts as an empty string, unlike message, url and the other references, which start as
     * null.
     */
    private String checksum = "";
    private String message;

    /**
     * Null until set; the constructor does not stamp the creation time.
     */
    private Timestamp creationTs;

    public MapDownloadEntry() {
        this.guid = UUID.randomUUID().toString();
    }

    public synchronized String getGuid() {
        return guid;
    }

    public synchronized void setGuid(String guid) {
        this.guid = guid;
    }

    public synchronized long getProgress() {
        return progress;
    }

    public synchronized void setProgress(long progress) {
        this.progress = progress;
    }

    public synchronized long getSize() {
        return size;
    }

    public synchronized void setSize(long size) {
        this.size = size;
    }

    public synchronized long getEtaMillis() {
        return etaMillis;
    }

    public synchronized void setEtaMillis(long etaMillis) {
        this.etaMillis = etaMillis;
    }

    public synchronized long getBytesPerSecond() {
        return bytesPerSecond;
    }

    public synchronized void setBytesPerSecond(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public synchronized File getLocalPath() {
        return localPath;
    }

    public synchronized void setLocalPath(File localPath) {
        this.localPath = localPath;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setUrl(String url) {
        this.url = url;
    }

    public synchronized MapDownloadState getDownloadState() {
        return downloadState;
    }

    public synchronized void setDownloadState(MapDownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public synchronized double[] getBbox() {
        return bbox;
    }

    public synchronized void setBbox(double[] bbox) {
        this.bbox = bbox;
    }

    public synchronized void setGisLayerInfo(GisLayerInfo gisLayer) {
        this.gisLayerInfo = gisLayer;
    }

    public synchronized GisLayerInfo getGisLayerInfo() {
        return this.gisLayerInfo;
    }

    public synchronized void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public synchronized String getChecksum() {
        return this.checksum;
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public synchronized Timestamp getCreationTs() {
        return creationTs;
    }

    public synchronized void setCreationTs(Timestamp creationTs) {
        this.creationTs = creationTs;
    }

    /**
     * No transitions are enforced here: setDownloadState accepts any value in any order, and the
     * state is null until it is first set.
     */
    public static enum MapDownloadState {
        AWAIT_CREATION,
        FETCH_METADATA,
        QUEUED,
        DOWNLOADING,
        EXTRACTING,
        DONE,
        ERROR
    }
}
