/*
 * Keeps the state of map downloads in its own file, mapdownload.db, as one row per download keyed
 * by guid. As a DBClientBase, every read and write leases a pooled connection through execNoThrow,
 * so failures come back as null instead of being thrown. onCreate creates the table the first time
 * the file is opened; with schema version 1 and an empty onUpgradeSchema, no upgrade step runs.
 * writeMapDownloadEntry stores or replaces a whole entry and updateProgress changes only progress
 * and size. removeState deletes by guid, and getMapDownloads reads every row back into
 * MapDownloadEntry objects.
 */
package net.fennetro.android.db;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.jdbc.DbUtil;

import org.sqlite.SQLiteConnection;

/**
 * We save the status of the map-download, so we can keep our information of the map-downloads
 */
public class DBMapDownload extends DBClientBase implements I_DBClient {
    private final static String MAPDOWNLOAD_TABLE_NAME = "mapdownload";
    /**
     * guid is the primary key that INSERT OR REPLACE matches on. left, bottom, right and top hold
     * the bbox in that order. gisLayerInfo holds the JSON text from toJson.
     */
    private final static String MAPDOWNLOAD_TABLE_CREATE = 
                "CREATE TABLE IF NOT EXISTS " + MAPDOWNLOAD_TABLE_NAME +
                "("+
                "guid     TEXT PRIMARY KEY, " +
                "layerKey TEXT, " +
                "left     REAL, " +
                "bottom   REAL, " +
                "right    REAL, " +
                "top      REAL," +
                "state    TEXT," +
                "url      TEXT," +
                "localPath TEXT," +
                "checksum TEXT," +
                "gisLayerInfo TEXT," +
                "message TEXT," +
                "creationts DATETIME," +
                "progress INTEGER," + 
                "size     INTEGER" + 
                ");";

    /**
     * Stored as user_version; raising it makes open() call onUpgradeSchema, which does nothing
     * here.
     */
    private static final int DB_VERSION = 1;
    
    public DBMapDownload() {
        // A fixed file name that does not depend on the login, so every user shares this table.
        super("mapdownload.db", DB_VERSION);
    }
    
    /**
     * These hooks have nothing to do here: the table needs no per-connection setup, prepared
     * statements, custom functions or post-open step.
     */
    @Override protected void onPreInit() {
        
    }

    @Override public void optimize() {

    }

    @Override public void initPreparedStatements(PooledSQLiteConnection con) {

    }

    @Override
    public void onCreate(PooledSQLiteConnection con) {
        // IF NOT EXISTS makes the statement harmless if it runs against a file that already has
        // the table.
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), con.db(), MAPDOWNLOAD_TABLE_CREATE);
    }
    
    @Override protected void onPostOpen(PooledSQLiteConnection con) throws Exception {
    }
    
    @Override protected void onPreInitConnection(PooledSQLiteConnection con) throws Exception {
    }
    
    @Override
    protected void onUpgradeSchema(SQLiteConnection cn, int dbVersion, int codeVersion) throws SQLException {
    }
    
    @Override
    public void registerCustomFunctions(PooledSQLiteConnection con) {
        
    }

    /**
	 * returns all MapDownloads
	 * @return List of all Downloads
	 */
    public List<MapDownloadEntry> getMapDownloads() {
        // If leasing fails, execNoThrow yields null, so callers can get null instead of an empty
        // list.
        return execNoThrow((con) -> {
            List<MapDownloadEntry> mapdownloads = new ArrayList<MapDownloadEntry>();
            ResultSet rs = null;
            try {
                // Columns are read by position in this select order. Column 2 (layerKey) is not
                // read back; the layer info comes from the gisLayerInfo JSON in column 11.
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), con.db(),
                        "SELECT guid, layerKey, left, bottom, right, top, state, url, localPath, checksum, gisLayerInfo, message, creationts, progress, size " +
                        "FROM " + MAPDOWNLOAD_TABLE_NAME);

                while (rs.next()) {
                    MapDownloadEntry result = new MapDownloadEntry();
                    result.setGuid(rs.getString(1));
                    result.setBbox(new double[] {
                            rs.getDouble(3),
                            rs.getDouble(4),
                            rs.getDouble(5),
                            rs.getDouble(6)
                    });
                    // valueOf throws for a state name that is not in the enum, or for null. The
                    // catch then stops reading and the rows built so far are returned.
                    result.setDownloadState(MapDownloadEntry.MapDownloadState.valueOf(rs.getString(7)));
                    result.setUrl(rs.getString(8));
                    // A null path leaves localPath unset, since new File(null) would throw.
                    if (rs.getString(9) != null)
                        result.setLocalPath(new File(rs.getString(9)));
                    result.setChecksum(rs.getString(10));
                    result.setGisLayerInfo(GisLayerInfo.parseJson(rs.getString(11), ""));
                    result.setMessage(rs.getString(12));
                    result.setCreationTs(rs.getTimestamp(13));
                    result.setProgress(rs.getLong(14));
                    result.setSize(rs.getLong(15));
                    mapdownloads.add(result);
                }
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            } finally {
                // Runs even when a row fails, so the result set is closed on every path.
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return mapdownloads;
        });
    }

    /**
     * Only progress and size change; a guid with no row updates nothing.
     */
    public void updateProgress(MapDownloadEntry mapDownloadEntry) {
        execNoThrow((con) -> {
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), con.db(),
                    "UPDATE " + MAPDOWNLOAD_TABLE_NAME + " SET progress=?, size=? WHERE guid=?",
                    mapDownloadEntry.getProgress(), mapDownloadEntry.getSize(), mapDownloadEntry.getGuid());
            return null;
        });
    }

	public void writeMapDownloadEntry(MapDownloadEntry firstDownload) {
        execNoThrow((con) -> {
            // bbox needs at least four values, and getGisLayerInfo is dereferenced twice. Either
            // failing throws inside the lambda, which execNoThrow reports before returning null.
            double[] bbox = firstDownload.getBbox();
            String localPath = null;
            if (firstDownload.getLocalPath() != null)
                localPath = firstDownload.getLocalPath().getAbsolutePath();
            // On a guid that already exists, INSERT OR REPLACE deletes the old row and writes a
            // new one, so all fifteen columns come from the entry.
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), con.db(),
                    "INSERT OR REPLACE INTO mapdownload" +
                    " (guid, layerKey, left, bottom, right, top, state, url, localPath, checksum, gisLayerInfo, message, creationts, progress, size) " +
                    " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    firstDownload.getGuid(), firstDownload.getGisLayerInfo().getLayerKey(), 
                    Double.valueOf(bbox[0]), Double.valueOf(bbox[1]), Double.valueOf(bbox[2]), Double.valueOf(bbox[3]),
                    firstDownload.getDownloadState().toString(), 
                    firstDownload.getUrl(),
                    localPath,
                    firstDownload.getChecksum(),
                    firstDownload.getGisLayerInfo().toJson(),
                    firstDownload.getMessage(),
                    firstDownload.getCreationTs(),
                    firstDownload.getProgress(),
                    firstDownload.getSize()
            );
            return null;
        });
    }

	/**
	 * removes a downloadElement from this table
	 * @param guid
	 */
	public void removeState(String guid) {
	    execNoThrow((con) -> {
	        // An unknown guid deletes nothing.
	        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), con.db(), "DELETE FROM " + MAPDOWNLOAD_TABLE_NAME + " WHERE guid=?", guid);
	        return null;
	    });
    }

}
