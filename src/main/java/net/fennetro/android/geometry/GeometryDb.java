/*
 * Maintains a SpatiaLite index of POI positions and vector-overlay geometries alongside the
 * poi_instance table, and answers map viewport queries from it. SQL triggers call the custom
 * refresh_poi function when a POI row is inserted or its saved data changes. refreshPoi then
 * rewrites the POI's point in poi_location. For each overlay blob attribute it records a blob_refs
 * row and asks the blob cache to fetch the file, whose callback parses it into geometries rows and
 * marks the reference complete. References left at load_completed=0 are retried at startup and
 * when the network returns. Query methods decode rows through fetchResults, which shares an LRU
 * cache of GeometryEntry objects that each private write helper empties.
 */
package net.fennetro.android.geometry;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Network;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.I_DBClient;
import net.fennetro.android.db.PooledSQLiteConnection;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.ui.shard.layer.VectorOverlaySelection;
import net.fennetro.android.util.LruCache;
import net.fennetro.android.util.ProcessPhoenix;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.FennetroWellKnownKml;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FilterMatchItem;
import net.fennetro.util.GpsData;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.PoiKey;
import net.fennetro.util.StopWatchNano;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.osmdroid.util.BoundingBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.Function;
import org.sqlite.SQLiteConnection;
import org.zenviVex.util.StopWatch;

/**
 * Acts as a DBClient2 client, supplying schema, custom SQL functions and SQL texts, and as a
 * network listener that retries pending blob loads.
 */
public class GeometryDb implements NetworkAvailabilityManager.NetworkAvailabilityListener, I_DBClient {
    private static final Logger log = LoggerFactory.getLogger("GeometryDb");
    /**
     * Run by onCreate; every statement is either IF NOT EXISTS or a SpatiaLite call. Geometries
     * are stored once per blob and shared by every blob_refs row with the same blobguid. The two
     * blob_refs triggers delete a blob's geometries only when no reference to it remains, for
     * example when a POI's reference moves from blob b1 to b2 and no other row uses b1. The
     * poi_instance triggers call refresh_poi on insert, and on update only when the coalesced
     * editor/localSave/serverSync value actually changes.
     */
    private static final String GEOMETRY_DB_SCHEMA =
            "CREATE TABLE IF NOT EXISTS poi_location (" +
            "  poiguid TEXT PRIMARY KEY REFERENCES poi_instance(guid) ON DELETE CASCADE," +
            "  poiUniqueId TEXT, " +
            "  minZoomLevel INTEGER DEFAULT 1, " +
            "  maxZoomLevel INTEGER DEFAULT 30" +
            ");" +
            "SELECT AddGeometryColumn('poi_location', 'location', 4326, 'GEOMETRY', 'XY');" +
            "CREATE TABLE IF NOT EXISTS blob_refs (" +
            "  poiguid TEXT REFERENCES poi_instance(guid) ON DELETE CASCADE, " +
            "  input_id TEXT," +
            "  blobguid TEXT," +
            "  load_completed INTEGER DEFAULT 0," +
            "  UNIQUE(poiguid, input_id)" +
            ");" +
            "CREATE TABLE IF NOT EXISTS geometries (" +
            "  geom_guid TEXT PRIMARY KEY, " +
            "  blobguid TEXT, " +
            "  minZoomLevel INTEGER," +
            "  maxZoomLevel INTEGER," +
            "  attributes JSON" +
            ");" +
            "SELECT AddGeometryColumn('geometries', 'geometry', 4326, 'GEOMETRYZ', 'XYZ', 0);" +
            "CREATE VIEW IF NOT EXISTS geometry_attributes AS " +
            "  SELECT geom_guid, key, value FROM geometries, json_each(attributes);" +
            "CREATE INDEX IF NOT EXISTS zoomLevelIndex ON geometries(minZoomLevel, maxZoomLevel);" +
            "CREATE INDEX IF NOT EXISTS blob_refs_fk_index ON blob_refs(poiguid);" +
            "CREATE INDEX IF NOT EXISTS blobs_fk_index ON blob_refs(blobguid);" +
            "CREATE INDEX IF NOT EXISTS blob_refs_load_completed_index on blob_refs(load_completed);" +
            "CREATE INDEX IF NOT EXISTS geometries_poi_fk_index ON geometries(blobguid);" +
            "SELECT CreateSpatialIndex('geometries', 'geometry');" +
            "SELECT CreateSpatialIndex('poi_location', 'location');" +
            "CREATE TRIGGER IF NOT EXISTS poi_update_geom_trigger AFTER UPDATE OF enmeaServerSync, enmeaLocalSave, enmeaEditor ON poi_instance " +
            "WHEN COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync) " +
            "BEGIN " +
            "  SELECT refresh_poi(NEW.guid, NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor); " +
            "END; " +
            "CREATE TRIGGER IF NOT EXISTS poi_insert_geom_trigger AFTER INSERT ON poi_instance " +
            "BEGIN " +
            "  SELECT refresh_poi(NEW.guid, NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor); " +
            "END; " +
            "CREATE TRIGGER IF NOT EXISTS poi_remove_trigger AFTER DELETE ON blob_refs " +
            "BEGIN " +
            "  DELETE FROM geometries WHERE blobguid = OLD.blobguid AND " +
            "  NOT EXISTS(SELECT blobguid FROM blob_refs WHERE geometries.blobguid = blob_refs.blobguid); " +
            "END; " +
            "CREATE TRIGGER IF NOT EXISTS poi_update_trigger AFTER UPDATE ON blob_refs " +
            "BEGIN " +
            "  DELETE FROM geometries WHERE OLD.blobguid != NEW.blobguid AND blobguid = OLD.blobguid AND " +
            "  NOT EXISTS(SELECT blobguid FROM blob_refs WHERE geometries.blobguid = blob_refs.blobguid); " +
            "END; ";

    /**
     * Connection provider; most queries below run inside its exec or execNoThrow callbacks.
     */
    private DBClient2 dbClient;
    /**
     * SQL texts assigned once by initPreparedStatements and prepared per connection through
     * getOrPrepare.
     */
    private String insertPoiIconStmt;
    private String insertBlobRefStmt;
    private String updateBlobRefStmt;
    private String insertGeoJsonStmt;
    private String insertKmlStmt;
    private String removeGeomStmt;
    /**
     * Blob guids whose download is in flight, guarded by synchronizing on the set itself, so two
     * refreshes of the same blob do not start two downloads.
     */
    private Set<String> currentlyFetchingBlobGuids = new HashSet<>();
    /**
     * Lower bound of the cache capacity: fetchResults may grow the cache to one result's size, and
     * clearGeometryCache shrinks it back to this value.
     */
    private static final int LRU_CACHE_MIN_SIZE = 120;
    /**
     * Decoded entries keyed by geom_guid, or by poiGuid for rows without a geometry guid; reused
     * by fetchResults only while the requested simplification tolerance is close to the cached
     * one.
     */
    protected LruCache<String, GeometryEntry> geometryCache = new LruCache<>(LRU_CACHE_MIN_SIZE);

    /**
     * Only keeps the client; SQL texts and tables are set up later through the I_DBClient
     * callbacks onCreate and initPreparedStatements.
     */
    public GeometryDb(DBClient2 dbClient) {
        this.dbClient = dbClient;
    }


    /**
     * Left empty; statements used here are obtained from the pooled connection on each use rather
     * than held open by this object.
     */
    @Override
    public void close() {
    }

    @Override
    public void optimize() {
    }
    /**
     * Creates tables, indexes, view and triggers; rebuildDatabase also calls this after dropping
     * the tables.
     */
    @Override
    public void onCreate(PooledSQLiteConnection db) {
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), GEOMETRY_DB_SCHEMA);
    }

    @Override
    public void initPreparedStatements(PooledSQLiteConnection db) {
        // The first field doubles as an "already initialised" flag, so the strings are assigned
        // only once per instance and later connections reuse them.
        if (insertPoiIconStmt != null) return;

        // MakePoint takes X then Y, so updatePoiLocation binds longitude before latitude. REPLACE
        // on the poiguid primary key keeps a single location row per POI.
        insertPoiIconStmt = "REPLACE INTO poi_location(poiguid, poiUniqueId, location) VALUES(?, ?, MakePoint(?, ?, 4326))";
        // Numbered parameters let insertPoiReference bind the same three values to this and to
        // updateBlobRefStmt. INSERT OR IGNORE adds nothing when a row for (poiguid, input_id)
        // already exists.
        insertBlobRefStmt = "INSERT OR IGNORE INTO blob_refs(poiguid, input_id, blobguid) VALUES(?1, ?2, ?3);";
        // Changes a row only when the blob differs or its load is still pending, and resets
        // load_completed so the blob is fetched. With row (p, in, b1, 1): ?3=b1 updates nothing;
        // ?3=b2 updates, and poi_update_trigger drops b1's geometries once nothing else references
        // b1.
        updateBlobRefStmt = "UPDATE blob_refs SET blobguid=?3, load_completed=0 WHERE poiguid=?1 AND input_id=?2 AND (blobguid!=?3 OR load_completed=0)";
        // Geometry text is cast to XYZ and tagged 4326 to fit the GEOMETRYZ column of geometries;
        // the KML variant below does the same.
        insertGeoJsonStmt = "REPLACE INTO geometries(geom_guid, blobguid, minZoomLevel, maxZoomLevel, geometry, attributes) " +
                "VALUES(?, ?, ?, ?, SetSRID(CastToXYZ(GeomFromGeoJSON(?)), 4326), ?);";
        insertKmlStmt = "REPLACE INTO geometries(geom_guid, blobguid, minZoomLevel, maxZoomLevel, geometry, attributes) " +
                "VALUES(?, ?, ?, ?, SetSRID(CastToXYZ(GeomFromKml(?)), 4326), ?);";
        // Used by addFile before a blob is imported again, so a reload replaces its geometries
        // instead of appending to them.
        removeGeomStmt = "DELETE FROM geometries WHERE blobguid=?";
        // Read by getPoiGeometries, which expects the geometry's MBR bounds in columns 8 to 11.
        querySingleGeomStmt = "SELECT poiguid, poiUniqueId, input_id, blob_refs.blobguid, geom_guid, AsBinary(geometry), attributes, MbrMinX(geometry), MbrMinY(geometry), MbrMaxX(geometry), MbrMaxY(geometry) " +
                              "FROM blob_refs INNER JOIN geometries ON blob_refs.blobguid=geometries.blobguid INNER JOIN poi_instance ON poi_instance.guid = blob_refs.poiguid "+
                              " WHERE poiguid=?1 AND input_id=?2";
    }

    /**
     * Points SpatiaLite's PROJ at a copy of the bundled proj.db resource in the external cache
     * directory. The file name carries version text from proj_version(). When that result has at
     * least two space-separated tokens, the second token with commas removed is used; otherwise
     * the whole result is used. A file already present under that name is reused, so the copy is
     * made once per distinct version text.
     */
    private void initProjForSpatialite(SQLiteConnection db)throws SQLException, IOException {
        String ret = DbUtil.queryForString(CrashReportSenderFennetro.instance(), db, "SELECT proj_version()");
        String versions[] = ret.split(" ");
        if (versions.length >= 2)  {
            ret = versions[1].replace(",", "");
        }
        File projDatabase = new File(FennetroApplication.instance().getExternalCacheDir(), "proj.db-" + ret);
        if (!projDatabase.exists()) {
            InputStream is = DBClient2.class.getClassLoader().getResourceAsStream("proj.db");
            FileOutputStream fos = new FileOutputStream(projDatabase);
            int read;
            byte buf[] = new byte[4096];
            // Copies in 4 KB chunks until read returns no more bytes.
            while ((read=is.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }
            is.close();
            fos.close();
        }
        // Tells PROJ on this connection where the database file lives; this runs whether the file
        // was just copied or already existed.
        DbUtil.queryForString(CrashReportSenderFennetro.instance(), db, "SELECT PROJ_SetDatabasePath(?)", projDatabase.getAbsolutePath());
    }

    /**
     * Called with each pooled connection. Each registration is wrapped separately, so one failure
     * does not stop the others. A PROJ setup failure is reported, but both functions are still
     * registered.
     */
    @Override
    public void registerCustomFunctions(PooledSQLiteConnection pooled) {
        try {
            initProjForSpatialite(pooled.db());
        }catch(Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Failed to init proj library. App will fail.", e);
        }
        //
        // REMARK: regexp(pattern, str) matches str against pattern.
        try {
            // SQLite maps X REGEXP Y to regexp(Y, X), which matches the pattern-first order here.
            // String.matches needs the whole string to match: regexp('ab.*', 'abc') gives 1, but
            // regexp('b', 'abc') gives 0.
            Function.create(pooled.db(), "regexp", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    if (args() != 2) {
                        error("Regexp expects two arguments");
                        return;
                    }
                    String  regex = value_text(0);
                    String  str = value_text(1);
                    if (regex == null || str == null) {
                        //
                        // REMARK: returns false if any argument is null
                        //
                        result(0);
                        return;
                    }
                    result( str.matches(regex) ? 1 : 0);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Called from the poi_instance triggers with (guid, serverSync, localSave, editor).
            // The JSON is taken from editor first, then localSave, then serverSync, the same
            // priority as the triggers' COALESCE. A POI whose three values are all null yields 0
            // and is not refreshed.
            Function.create(pooled.db(), "refresh_poi", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    if (args() != 4) {
                        error("refresh_poi requires 4 arguments (guid, serverSync, localSave, editor)");
                        return;
                    }
                    String guid = value_text(0);
                    String json = value_text(3);
                    if (json == null) {
                        json = value_text(2); // localSave
                    }
                    if (json == null) {
                        json = value_text(1); // serverSync
                    }
                    if (json == null) {
                        result(0);
                        return;
                    }
                    // A GpsData already parsed for this guid is reused; otherwise the chosen JSON
                    // is parsed here.
                    GpsData gpsData = DBManager2.getInstance().getDbGpsData().getGpsDataFromParserCache(guid);
                    if (gpsData == null) {
                        gpsData = new GpsData(json);
                    }
                    try {
                        // false means overlay blobs are fetched now, not only referenced. Any
                        // exception escaping refreshPoi is passed to SQLite through error().
                        refreshPoi(pooled, gpsData, false);
                    }catch (Throwable e) {
                        e.printStackTrace();
                        error(e.getMessage());
                        return;
                    }
                    result(1);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries references still marked load_completed=0 first, then listens for network changes so
     * later retries happen when connectivity returns. The listener is handed over as a
     * WeakReference, so that reference alone does not keep this object reachable.
     */
    public void onPostInit() {
        // fetch pending geometries
        retryPendingGeometryLoads();
        // register for network events, so we can fetch geometries as soon as we have
        // network again
        NetworkAvailabilityManager.instance().registerListener(new WeakReference<>(this));
    }


    /**
     * Called after every write so queries do not return stale entries. Resizing to
     * LRU_CACHE_MIN_SIZE gives back capacity that fetchResults grew for a large result.
     */
    public void clearGeometryCache() {
        // also make sure to get rid of the big chunk of memory if the cache had to
        // hold that much for a while
        geometryCache.evictAll();
        geometryCache.resize(LRU_CACHE_MIN_SIZE);
    }

    /**
     * Returns a stream for the first entry that ends in .kml and sits at the archive root (no '/'
     * in its name), or null when there is none. The stream reads from the ZipFile, which must stay
     * open while it is consumed.
     */
    private InputStream findKmlInKmz(ZipFile file) throws IOException {
        Enumeration<? extends ZipEntry> it = file.entries();
        while(it.hasMoreElements()) {
            ZipEntry entry = it.nextElement();
            String name = entry.getName();
            if (name.endsWith(".kml") && !name.contains("/")) {
                return file.getInputStream(entry);
            }
        }
        return null;
    }

    /**
     * Replaces a blob's geometries. Old rows for blobGuid are deleted first, even when kmlFile is
     * null and nothing is inserted afterwards. Content comes from memory, or from the cached file
     * when none is held. A parse failure throws a user error before the reference is touched.
     * Otherwise the blob_refs row is written, with geomGuid bound as its poiguid, and the
     * placemarks are inserted.
     */
    private void addFile(final PooledSQLiteConnection db, final String geomGuid, final String inputId, final String blobGuid, final FileDetails kmlFile) throws Exception {
        removeGeometryFromDb(db, blobGuid);
        if (kmlFile == null) {
            log.error("Missing FileDetails kmlFile " + inputId);
            return;
        }
        byte kmlBuf[] = kmlFile.getContent();
        if (kmlBuf == null) {
            kmlBuf = FennetroConstants.readFile(kmlFile.getFile());
        }
        KmlDocument kmlDoc = new KmlDocument();
        if (!kmlDoc.parseAutodetect(kmlBuf)) {
            throw new FennetroRtException(ErrorCode.USER, "Failed to parse KML");
        }
        insertPoiReference(db, geomGuid, inputId, blobGuid);
        addKmlDocument(db, blobGuid, geomGuid, kmlDoc);
    }

    /**
     * Inserts one geometries row per placemark that has a geometry. Zoom limits come from the
     * placemark's extended data, then the document root's, then 0 and 30. A placemark's
     * _geometryGuid is kept when it has at least 3 characters, so guids carried in the file are
     * reused; otherwise a random UUID is used. Errors on one placemark are printed and that
     * placemark is skipped. Any other error is logged with the POI guid, and the method returns
     * normally.
     */
    private void addKmlDocument(PooledSQLiteConnection db, String blobGuid, String poiGuid, KmlDocument kmlDoc) throws SQLException {
        try {
            ArrayList<KmlPlacemark> geometries = kmlDoc.sanitizeGeometries();
            int rootZoomMin = FennetroConstants.toInteger(kmlDoc.mKmlRoot.getExtendedDataStr("minZoomLevel"), 0);
            int rootZoomMax = FennetroConstants.toInteger(kmlDoc.mKmlRoot.getExtendedDataStr("maxZoomLevel"), 30);
            int i = 1;
            for (KmlPlacemark p : geometries) {
                try {
                    if (p.mGeometry == null) continue;
                    // GeoJSON text of the geometry; insertGeom chooses its statement by whether
                    // this text begins with '<'.
                    String wkt = p.mGeometry.asGeoJSON().toString();
                    int minZoom = FennetroConstants.toInteger(p.getExtendedDataStr("minZoomLevel"), rootZoomMin);
                    int maxZoom = FennetroConstants.toInteger(p.getExtendedDataStr("maxZoomLevel"), rootZoomMax);
                    String geomGuid = p.getExtendedDataStr("_geometryGuid");
                    if (geomGuid == null || geomGuid.length() < 3) {
                        // fallback, create guid
                        geomGuid = UUID.randomUUID().toString();
                    }

                    // Runs before insertGeom reads p.getExtendedData(), so whatever the style
                    // conversion puts on the placemark is stored with the geometry.
                    extractExtraAttribs(db, p, kmlDoc);
                    insertGeom(db, geomGuid, blobGuid, minZoom, maxZoom, wkt, p.getExtendedData());
                    // Logs every tenth inserted placemark. When i is 10 the test passes, i becomes
                    // 11, and "Added 10" is printed; placemarks that threw earlier are not
                    // counted.
                    if ((i++ % 10) == 0) {
                        log.info("Added " + (i - 1) + " objects...");
                    }
                }catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }catch (Throwable e) {
            log.error("Failed to parse geometry for poi " + poiGuid);
            e.printStackTrace();
        }
    }

    private void extractExtraAttribs(PooledSQLiteConnection db, KmlPlacemark p, KmlDocument kmlDoc) throws SQLException  {
        FennetroWellKnownKml.styleToAttributes(p, kmlDoc.getStyle(p.mStyle));
    }

    /**
     * Text starting with '<' is parsed as KML, anything else as GeoJSON. Attributes are stored as
     * a JSON object; null attributes or a serialization failure store "{}". REPLACE on geom_guid
     * overwrites any row with the same guid, even one belonging to another blob.
     */
    private void insertGeom(PooledSQLiteConnection db, String geomGuid, String blobGuid, int minZoom, int maxZoom, String wkt, Map<String, Object> attributes) throws SQLException {
        PreparedStatement stmt = null;
        stmt = db.getOrPrepare(wkt.startsWith("<") ? insertKmlStmt : insertGeoJsonStmt);
        try {
            String attribs = "{}";
            if (attributes != null) {
                try {
                    attribs = objectMapper.writeValueAsString(attributes);

                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionThread(this, "Failed to serialize geom attributes", e);
                }
            }
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, geomGuid, blobGuid, minZoom, maxZoom, wkt, attribs);
            stmt.executeUpdate();
        }finally {
            if (stmt != null) {
                stmt.clearParameters();
            }
            clearGeometryCache();
        }
    }

    /**
     * Returns true when a blob_refs row was added or changed, which is when the blob still has to
     * be loaded. No row yet: the insert adds one and it returns true. Same blob with
     * load_completed=1: both statements change nothing and it returns false. A row still at
     * load_completed=0: the update touches it and it returns true, which is how retries get
     * through.
     */
    private boolean insertPoiReference(PooledSQLiteConnection db, String geomGuid, String inputId, String blobGuid) throws SQLException {
        int rowsModified = 0;
        try {
            PreparedStatement stmt = db.getOrPrepare(insertBlobRefStmt);
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, geomGuid, inputId, blobGuid);
            rowsModified = stmt.executeUpdate();
            if (rowsModified == 0) {
                stmt = db.getOrPrepare(updateBlobRefStmt);
                DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, geomGuid, inputId, blobGuid);
                rowsModified = stmt.executeUpdate();
            }
        }finally {
            clearGeometryCache();
        }
        return rowsModified > 0;
    }

    /**
     * Marks every reference to this blob complete, not only the one for the POI that started the
     * load, since geometries are stored per blob.
     */
    private void markLoadCompleted(PooledSQLiteConnection db, String blobGuid) throws SQLException {
        try {
            PreparedStatement stmt = db.getOrPrepare("UPDATE blob_refs SET load_completed=1 WHERE blobguid=?");
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, blobGuid);
            stmt.executeUpdate();
        }finally {
            clearGeometryCache();
        }
    }

    /**
     * Deletes all geometries of the blob; its blob_refs rows stay, so the blob remains referenced.
     */
    private void removeGeometryFromDb(PooledSQLiteConnection db, String blobGuid) throws SQLException {
        try {
            PreparedStatement stmt = db.getOrPrepare(removeGeomStmt);
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, blobGuid);
            stmt.executeUpdate();
        }finally {
            clearGeometryCache();
        }
    }

    /**
     * Writes the POI's point whether or not it has overlays; getPoiIcons and the clustered and
     * layer icon queries read these rows.
     */
    private void updatePoiLocation(PooledSQLiteConnection db, GpsData gpsData) throws SQLException {
        try {
            PreparedStatement stmt = null;
            stmt = db.getOrPrepare(insertPoiIconStmt);
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, gpsData.getGuid(), gpsData.getPoiUniqueId(), gpsData.getLongitudeDecimal(), gpsData.getLatitudeDecimal());
            stmt.executeUpdate();
        }finally {
            clearGeometryCache();
        }
    }

    /**
     * Expects columns in the order poiguid, poiUniqueId, input_id, blobguid, geom_guid, WKB,
     * attributes, which every caller selects, padding with null where needed. A cached entry with
     * tolerance c is returned untouched when the requested t lies in [0.9c, 4c]. With c = 0.001, t
     * from 0.0009 to 0.004 reuses it, while t = 0.005 re-decodes the WKB into the same object. A
     * request with t = 0 reuses only entries cached at 0.
     */
    private ArrayList<GeometryEntry> fetchResults(ResultSet rs, double simplifyTolerance) throws SQLException, IOException {
        ArrayList<GeometryEntry> ret = new ArrayList<>();
        while (rs.next()) {

            String geomGuid = rs.getString(5);
            GeometryEntry entry = geometryCache.get(geomGuid);
            if (entry != null && simplifyTolerance <= (entry.simplificationTolerance * 4.0) && simplifyTolerance >= (entry.simplificationTolerance*.9) ) {
                ret.add(entry);
                continue;
            }
            else if (entry == null){
                //
                // REMARK: Geometry not cached
                //
                entry = new GeometryEntry();
                entry.poiGuid = rs.getString(1);
                entry.poiUniqueId = rs.getString(2);
                entry.attribId = rs.getString(3);
                entry.blobGuid = rs.getString(4);
                entry.geom_guid = geomGuid;
                fillAttributes(entry, rs.getString(7));
            }
            // Reached for new entries and for cached entries outside the tolerance range; a cached
            // entry keeps its ids and attributes, and only its geometry and tolerance change.
            parseWkb(entry, rs.getBytes(6));
            entry.simplificationTolerance = simplifyTolerance;

            // An overlay already built for this entry receives the new coordinates, so the map
            // shows the re-simplified shape on the existing overlay object.
            if (entry.renderOverlay != null) {
                //
                // REMARK: VectorOverlay was cached
                //
                entry.renderOverlay.setPoints(entry.placemark.mGeometry.mCoordinates);
            }

            ret.add(entry);
        }
        // Grows the cache to hold the whole result, so putting this result's entries cannot evict
        // others from the same result; clearGeometryCache shrinks it again.
        if (geometryCache.maxSize() < ret.size()) {
            log.info("Resizing geometry LRU Cache to " + String.valueOf(ret.size()));
            geometryCache.resize(ret.size());
        }
        // Entries are cached only after the loop. Rows from poi_location have no geom_guid and are
        // keyed by poiGuid instead.
        for (GeometryEntry entry : ret) {
            if (entry.geom_guid != null) {
                geometryCache.put(entry.geom_guid, entry);
            }else  if (entry.poiGuid != null) {
                geometryCache.put(entry.poiGuid, entry);
            }
        }
        return ret;
    }

    /**
     * Degrees of longitude per unit of widthDiv. A box 0.5° wide with widthDiv 500 gives 0.001,
     * which becomes both the ST_SimplifyPreserveTopology tolerance and the tolerance recorded in
     * the cache.
     */
    private double computeSimplificationTolerance(int widthDiv, BoundingBox bb) {
        return bb.getLongitudeSpanWithDateLine() / widthDiv;
    }

    /**
     * Returns overlay geometries for a viewport and zoom. ?1..?4 are west, south, east and north,
     * and ?5 is the zoom. Unnumbered '?' in optFilter and in the filter clauses are numbered from
     * 6 in text order, matching the binding below: filterStrings first, then the extraParams
     * collected from filter and then f2. containOnly drops the exact ST_Intersects test, leaving
     * only the spatial-index bounding-box match. A null box returns an empty list.
     */
    public ArrayList<GeometryEntry> getGeometries(BoundingBox bb, int zoomLevel, String optFilter, String[] filterStrings, JsQueryFilter filter, JsQueryFilter f2, boolean containOnly, int simplifyDiv) throws Exception, IOException {
        ArrayList<GeometryEntry> ret = new ArrayList<>();
        if (bb == null) {
            return ret;
        }
        double simplifyTolerance = 0.0;
        String geometryStr;
        if (simplifyDiv > 0) {
            simplifyTolerance = computeSimplificationTolerance(simplifyDiv, bb);
            // The tolerance is written into the SQL text, so each distinct tolerance produces a
            // different statement string.
            geometryStr = "AsBinary(ST_SimplifyPreserveTopology(geometry, " + simplifyTolerance + "))";
        }else {
            geometryStr = "AsBinary(geometry)";
        }
        final double tolerance = simplifyTolerance;

        String baseQueryClause = "SELECT poiguid, poiUniqueId, input_id, blob_refs.blobguid, geom_guid, " + geometryStr + ", attributes" +
            " FROM blob_refs INNER JOIN geometries ON blob_refs.blobguid = geometries.blobguid INNER JOIN " +
            "poi_instance " +
            "ON poi_instance.guid = blob_refs.poiguid " +
            "WHERE (minZoomLevel <= ?5 AND maxZoomLevel >= ?5" +
            "   AND geometries.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name='geometries' AND search_frame=BuildMbr(?1, ?2, ?3, ?4, 4326))";
        if (!containOnly) {
            baseQueryClause += " AND ST_Intersects(geometry, BuildMbr(?1, ?2, ?3, ?4, 4326)) = 1";
        }
        baseQueryClause += ")";
        // optFilter is raw SQL appended as-is; any placeholders in it must be supplied through
        // filterStrings.
        if (optFilter != null) {
            baseQueryClause += " AND (" + optFilter + ")";
        }

        List<String> extraParams = new ArrayList<>();
        // filter conditions test the POI data, using the editor, then local, then server version;
        // f2 conditions test the geometry's stored attributes JSON.
        if (filter != null) {
            for (FilterMatchItem fmi : filter.getFilters()) {
                baseQueryClause +=  " AND " + fmi.toSqliteFilter("COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)", extraParams);
            }
        }
        if (f2 != null) {
            for (FilterMatchItem fmi : f2.getFilters()) {
                baseQueryClause +=  " AND " + fmi.toSqliteFilter("geometries.attributes", extraParams);
            }
        }
        final String query = baseQueryClause;

        // Everything above only builds the SQL; the statement is prepared and bound inside the
        // client's exec callback.
        return dbClient.exec(db -> {
            int i = 6;
            PreparedStatement stmt = db.getOrPrepare(query);
            stmt.setDouble(1, bb.getLonWest());
            stmt.setDouble(2, bb.getLatSouth());
            stmt.setDouble(3, bb.getLonEast());
            stmt.setDouble(4, bb.getLatNorth());
            stmt.setInt(5, zoomLevel);
            int q = 0;
            // filterStrings fill optFilter's placeholders; a null array binds none.
            while(filterStrings != null && q < filterStrings.length) {
                stmt.setString(i++, filterStrings[q++]);
            }
            if (extraParams != null) {
                for (String param : extraParams) {
                    stmt.setString(i++, param);
                }
            }

            return fetchResults(stmt.executeQuery(), tolerance);
        });
    }

    /**
     * Restricts geometries to (poiUniqueId, input_id) pairs from selection, passed as a VALUES CTE
     * joined against the rows. Parameters are positional in text order: two per selection, then
     * the zoom twice, then west, south, east and north. For example, two selections give
     * "(?,?),(?,?)" bound at 1–4, the zoom at 5 and 6, and the box at 7–10. Only the spatial-index
     * bounding-box match is applied, with no ST_Intersects test.
     */
    public ArrayList<GeometryEntry> getGeometries(BoundingBox bb, int zoomLevel, List<VectorOverlaySelection> selection, JsQueryFilter filter, JsQueryFilter f2, int simplifyDiv) throws Exception {
        return dbClient.exec(db -> {
            int i=1;
            ArrayList<GeometryEntry> ret = new ArrayList<>();
            if (bb == null || selection == null || selection.size() == 0) {
                return ret;
            }
            new StopWatchNano("getGeometries", true);
            String geometryStr;
            double simplifyTolerance = 0.0;
            if (simplifyDiv > 0) {
                simplifyTolerance = computeSimplificationTolerance(simplifyDiv, bb);
                geometryStr = "AsBinary(ST_SimplifyPreserveTopology(geometry, " + simplifyTolerance + "))";
            }else {
                geometryStr = "AsBinary(geometry)";
            }
            final double tolerance = simplifyTolerance;
            String paramsStr = TextUtils.join(",", Collections.nCopies(selection.size(), "(?,?)"));
            String query = "SELECT poiguid, poi_instance.poiUniqueId, blob_refs.input_id, blob_refs.blobguid, geom_guid, " + geometryStr + ", attributes" +
                                                               " FROM blob_refs INNER JOIN geometries ON blob_refs.blobguid = geometries.blobguid INNER JOIN " +
                                                               "poi_instance " +
                                                               "ON poi_instance.guid = blob_refs.poiguid INNER JOIN filter ON filter.poiUniqueId=poi_instance.poiUniqueId AND filter.input_id = blob_refs.input_id " +
                                                               "WHERE minZoomLevel <= ? AND maxZoomLevel >= ?" +
                                                               "   AND geometries.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name='geometries' AND search_frame=BuildMbr(?, ?, ?, ?, 4326))";
            String fullQuery = "WITH filter(poiUniqueId, input_id) AS (\n" +
                               "SELECT * FROM (VALUES \n" +
                               paramsStr + "))\n" + query;
            PreparedStatement s = db.getOrPrepare(fullQuery);
            for (VectorOverlaySelection sel : selection) {
                s.setString(i++, sel.getPoiUniqueId());
                s.setString(i++, sel.getInputIdComplete());
            }
            s.setInt(i++, zoomLevel);
            s.setInt(i++, zoomLevel);
            s.setDouble(i++, bb.getLonWest());
            s.setDouble(i++, bb.getLatSouth());
            s.setDouble(i++, bb.getLonEast());
            s.setDouble(i++, bb.getLatNorth());
            return fetchResults(s.executeQuery(), tolerance);
        });
    }

    /**
     * Groups POI locations by poiUniqueId and geohash cell. Geohash precision is zoom / 2.1
     * truncated, so zoom 15 gives 7 and zoom 5 gives 2; higher zoom means smaller cells. Groups
     * whose centroid column intersects the box and whose poiUniqueId fully matches one selection
     * pattern are returned. A group with a count above 1 is flagged as a cluster and its size
     * stored as CLUSTER_SIZE. Column 1, the comma-joined poi_location rowids of the group, is
     * stored in poiGuid. Results are not cached.
     */
    public ArrayList<GeometryEntry> queryPoiIconsClustered(BoundingBox bb, int zoomLevel, List<String> selection, JsQueryFilter filter) throws Exception {
        return dbClient.exec(db -> {
            int i=1;
            ArrayList<GeometryEntry> ret = new ArrayList<>();
            if (bb == null || selection == null || selection.size() == 0) {
                return ret;
            }
            List<String> extraParams = new ArrayList<>();
            String filterClause = "";
            if (filter != null) {
                for (FilterMatchItem fmi : filter.getFilters()) {
                    filterClause +=  " AND " + fmi.toSqliteFilter("COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)", extraParams);
                }
            }
            // The cell column names ?5 before the filter's plain "?" parameters, which SQLite
            // numbers on from the highest number so far, so they bind after the zoom level.
            String query = "WITH clusters AS (" +
                    "  SELECT poi_location.poiUniqueId, geohash(location, CAST((?5 / 2.1) AS INTEGER)) AS cell, st_centroid(location) AS centroid, count(poiguid) AS count, group_concat(poi_location.rowid) AS singleguid FROM poi_location " +
                    "inner join poi_instance on poiguid=guid WHERE 1=1" + filterClause +
                    "    GROUP BY poi_location.poiUniqueId,cell ) " +
                    "SELECT singleguid, poiUniqueId, AsBinary(centroid), count " +
                    "FROM clusters " +
                    "WHERE ST_Intersects(centroid, BuildMbr(?1, ?2, ?3, ?4, 4326)) = 1 AND (1=0 ";
            // Starting from "1=0" lets each pattern add one OR term, so any number of patterns can
            // be combined; these placeholders are bound after the filter parameters.
            for (int q=0;q < selection.size();++q) {
                query += " OR regexp(?, poiUniqueId) ";
            }
            query += ")";

            PreparedStatement s = db.getOrPrepare(query);
            s.setDouble(i++, bb.getLonWest());
            s.setDouble(i++, bb.getLatSouth());
            s.setDouble(i++, bb.getLonEast());
            s.setDouble(i++, bb.getLatNorth());
            s.setInt(i++, zoomLevel);
            for (String sel : extraParams) {
                s.setString(i++, sel);
            }
            for (String sel : selection) {
                s.setString(i++, sel);
            }
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                GeometryEntry entry = new GeometryEntry();
                if (rs.getInt(4) > 1) {
                    entry.placemark.setExtendedData("CLUSTER_SIZE", rs.getString(4));
                    entry.isClusterEntry = true;
                }
                entry.poiGuid = rs.getString(1);
                entry.poiUniqueId = rs.getString(2);
                parseWkb(entry, rs.getBytes(3));
                ret.add(entry);

            }
            return ret;
        });
    }

    /**
     * Returns POI points inside the box whose poiUniqueId fully matches any selection pattern and
     * passes the filter on the POI data. The null columns pad the row to fetchResults'
     * seven-column layout; with geom_guid null, entries are cached by poiGuid. Binding follows
     * text order: the box at 1–4, patterns from 5, then the filter parameters. limit is appended
     * as literal text only when positive.
     */
    public ArrayList<GeometryEntry> getPoiIconsForLayers(BoundingBox bb, int zoomLevel, List<String> selection, int limit, JsQueryFilter filter) throws Exception, IOException {
        ArrayList<GeometryEntry> ret = new ArrayList<>();
        if (bb == null || selection == null || selection.size() == 0) {
            return ret;
        }
        return dbClient.exec(db -> {
            int i=1;
            String query = "SELECT poiguid, poi_location.poiUniqueId, null, null, null, AsBinary(location), null " +
                    "FROM poi_location inner join poi_instance on poiguid=poi_instance.guid " +
                    "WHERE  poi_location.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name='poi_location' AND search_frame=BuildMbr(?1, ?2, ?3, ?4, 4326)) AND (1=0";
            for (int q=0;q < selection.size(); ++q) {
                query += " OR regexp(?, poi_location.poiUniqueId) ";
            }
            query += ")";

            List<String> extraParams = new ArrayList<>();
            if (filter != null) {
                for (FilterMatchItem fmi : filter.getFilters()) {
                    query +=  " AND " + fmi.toSqliteFilter("COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)", extraParams);
                }
            }
            if (limit > 0) {
                query += " LIMIT " + limit;
            }
            PreparedStatement s = db.getOrPrepare(query);
            s.setDouble(i++, bb.getLonWest());
            s.setDouble(i++, bb.getLatSouth());
            s.setDouble(i++, bb.getLonEast());
            s.setDouble(i++, bb.getLatNorth());
            for (String sel : selection) {
                s.setString(i++, sel);
            }
            for (String sel : extraParams) {
                s.setString(i++, sel);
            }
            return fetchResults(s.executeQuery(), 0.0);
        });
    }


    /**
     * REMARK: CAUTION, this is a raw db query expert function
     */
    public ArrayList<GeometryEntry> queryDatabase(final String querySuffix) {
        // querySuffix is appended verbatim after WHERE and may use any joined column. A null
        // suffix, or any error while preparing or running, returns null, and the error is logged.
        // Results go through fetchResults and therefore into the cache.
        if (querySuffix == null) {
            return null;
        }
        return dbClient.execNoThrow(con -> {
            String query = "SELECT poiguid, poiUniqueId, input_id, blob_refs.blobguid, geom_guid, AsBinary(geometry), attributes FROM blob_refs " +
                    " INNER JOIN poi_instance ON poi_instance.guid = blob_refs.poiguid " +
                    " INNER JOIN geometries ON blob_refs.blobguid = geometries.blobguid WHERE " + querySuffix;
            PreparedStatement stmt = null;
            ArrayList<GeometryEntry> ret = null;
            try {
                // Prepared directly on the connection, not through getOrPrepare, and closed in
                // finally.
                stmt = con.db().prepareStatement(query);
                return fetchResults(stmt.executeQuery(), 0.0);
            } catch (Throwable e) {
                log.error("Spatialite database query failed!");
                e.printStackTrace();
            } finally {
                try {
                    stmt.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return ret;
        });
    }

    /**
     * Runs any SQL text and returns each row as an Object array of all its columns, or an empty
     * array when there are no rows. A null or empty query, or any failure, returns null.
     */
    public Object[][] queryDatabaseRaw(String query) {
        if (query == null || "".equals(query)) {
            return null;
        }
        return dbClient.execNoThrow(db -> {
            PreparedStatement stmt = null;
            Object[][] ret = null;
            try {
                stmt = db.db().prepareStatement(query);
                ArrayList<Object[]> table = new ArrayList<>();
                ResultSet res = stmt.executeQuery();
                while (res.next()) {
                    // The column count is read from the result metadata for each row.
                    Object row[] = new Object[res.getMetaData().getColumnCount()];
                    for (int i=0;i<row.length;++i) {
                        row[i] = res.getObject(i + 1);
                    }
                    table.add(row);
                }
                ret = table.toArray(new Object[table.size()][]);
            } catch (Throwable e) {
                log.error("Spatialite database query failed: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return ret;
        });
    }

    /**
     * Every query path decodes its WKB column through this method, which hands the bytes to
     * GeometryEntry.
     */
    private void parseWkb(GeometryEntry entry, byte wkb[]) throws IOException {
        entry.setGeometryWkb(wkb);
    }

    /**
     * Attributes stored by insertGeom are read back by fillAttributes as a String-to-String map;
     * the mapper is shared by both methods.
     */
    private static final TypeReference<HashMap<String,String>> typeReference = new TypeReference<HashMap<String,String>>() {};
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Assigned in initPreparedStatements; getPoiGeometries depends on it being set.
     */
    private String querySingleGeomStmt;

    /**
     * Returns every geometry referenced by one POI attribute, with a bounding box built from the
     * MBR columns; results bypass the cache. Each KmlGeoPoint is built with the Y value before the
     * X value, minimum corner first.
     */
    public ArrayList<GeometryEntry> getPoiGeometries(final String poiGuid, final String inputId) throws Exception {
        return dbClient.exec(db -> {
            ArrayList<GeometryEntry> ret = new ArrayList<>();
            PreparedStatement stmt = db.getOrPrepare(querySingleGeomStmt);
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, poiGuid, inputId);
            ResultSet res = stmt.executeQuery();
            while(res.next()) {
                GeometryEntry entry = new GeometryEntry();
                entry.poiGuid = res.getString(1);
                entry.poiUniqueId = res.getString(2);
                entry.attribId = res.getString(3);
                entry.blobGuid = res.getString(4);
                entry.geom_guid = res.getString(5);
                parseWkb(entry, res.getBytes(6));
                String attribs = res.getString(7);
                double bbXmin = res.getDouble(8);
                double bbYmin = res.getDouble(9);
                double bbXmax = res.getDouble(10);
                double bbYmax = res.getDouble(11);
                entry.boundingBox = new KmlBoundingBox(new KmlGeoPoint(bbYmin, bbXmin), new KmlGeoPoint(bbYmax, bbXmax));
                fillAttributes(entry, attribs);
                ret.add(entry);
            }
            return ret;
        });
    }

    /**
     * Builds one placeholder per guid and returns each stored POI point. Guids without a location
     * row are simply missing from the result, and entries are not cached.
     */
    public ArrayList<GeometryEntry> getPoiIcons(final List<String> poiGuids) throws Exception {
        return dbClient.exec(db -> {
            StringBuilder query = new StringBuilder("SELECT poiguid, poiUniqueId, AsBinary(location) FROM poi_location WHERE poiguid IN (");
            for (int i=0;i<poiGuids.size();++i) {
                if (i != 0) {
                    query.append(",");
                }
                query.append("?");
            }
            query.append(")");
            ArrayList<GeometryEntry> entries = new ArrayList<>();
            PreparedStatement stmt = db.getOrPrepare(query.toString());
            for (int i=0;i<poiGuids.size();++i) {
                stmt.setString(i + 1, poiGuids.get(i));
            }
            ResultSet res = stmt.executeQuery();
            while (res.next()) {
                GeometryEntry entry = new GeometryEntry();
                entry.poiGuid = res.getString(1);
                entry.poiUniqueId = res.getString(2);
                parseWkb(entry, res.getBytes(3));
                entries.add(entry);
            }
            return entries;
        });
    }

    /**
     * Merges stored JSON attributes into the placemark's extended data; a malformed value is
     * reported and skipped. _geometryGuid is set afterwards in every case, using the same key
     * addKmlDocument reads to reuse a geometry's guid.
     */
    private void fillAttributes(GeometryEntry entry, String attribs) {
        Map<String,String> m;
        if (attribs != null) {
            try {
                m = objectMapper.readValue(attribs, typeReference);
                if (m != null) {
                    entry.placemark.getExtendedData().putAll(m);
                }
            }catch(Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionThread(this, "Failed to read geom attribs", e);
            }
        }
        entry.placemark.setExtendedData("_geometryGuid", entry.geom_guid);
    }

    /**
     * Lets a POI share an overlay held by an ancestor instead of loading its own copy. The
     * recursive CTE follows parentguid upward from this POI, including itself. UNION stops the
     * walk if the chain loops back. The query picks the ancestor whose poiUniqueId is the config's
     * and reads that ancestor's blob guid for the referenced input id. If found, a blob_refs row
     * with that input id and blob guid is added for this POI, and true is returned. Otherwise, or
     * on any error, a warning is logged and false is returned.
     */
    private boolean updateRefToParentRef(GpsData gpsData, PoiAttribConfig attr) {
        String poiUniqueId = attr.getPoiUniqueId();
        String parentId = attr.getPoiKey().toPoiUniqueIdWithInputId();
        return dbClient.execNoThrow(data -> {
            try {
                String parentBlobRef =
                        DbUtil.queryForString(CrashReportSenderFennetro.instance(), data.db(),
                        "with recursive parents(poiUniqueId, guid,  parentguid) AS ("
                        + "\n"
                        + "    SELECT poiUniqueId, guid, parentguid FROM poi_instance WHERE guid=?\n"
                        + "    UNION\n"
                        + "    SELECT poi_instance.poiUniqueId, poi_instance.guid, poi_instance.parentguid FROM poi_instance, parents WHERE poi_instance.guid=parents.parentguid\n"
                        + "),"
                        + "parent AS ("
                        + "    SELECT guid FROM parents WHERE poiUniqueId=?"
                        + ")"
                        + "SELECT blobguid FROM blob_refs, parent WHERE poiguid=parent.guid AND input_id=?",
                        gpsData.getGuid(), poiUniqueId, parentId);

                if (parentBlobRef != null) {
                    insertPoiReference(data, gpsData.getGuid(), parentId, parentBlobRef);
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            log.warn("Could not update blob reference... Parent could not be found: poiGuid=" + gpsData.getGuid() + ", poiUniqueId=" + gpsData.getPoiUniqueId() + ", geom parent: " + parentId);
            clearGeometryCache();
            return false;
        });
    }

    /**
     * Brings the geometry tables in line with one POI's current data. The location row is
     * rewritten first. Then each BlobInfo value that counts as a vector overlay gets a reference
     * and, unless precompecatedBlob is set, a load. Nothing escapes: the first failing attribute
     * ends the loop, and the error is only logged.
     */
    private void refreshPoi(PooledSQLiteConnection db, GpsData gpsData, boolean precompecatedBlob) {
        if (gpsData == null) {
            return;
        }
        try {
            updatePoiLocation(db, gpsData);
            String poiGuid = gpsData.getGuid();
            PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(gpsData.getPoiUniqueId());
            for (Map.Entry<String, ?> e : gpsData.getPoi(true).getValueMap().entrySet()) {
                if (e.getValue() instanceof BlobInfo) {
                    String overlayId = null;
                    PoiAttribConfig config = null;
                    if (poiConfig != null) {

                        config = poiConfig.getPoiAttribConfig(e.getKey());
                        if (config != null) {
                            // A foreign-reference attribute takes the config of the attribute it
                            // points to. If that is an overlay already held by an ancestor, the
                            // shared reference is enough and this value is skipped.
                            if (config.isReferenceForeignAttribute()) {
                                PoiKey poiKey = config.getPoiKey();
                                PoiAttribConfig attrConf = PoiConfigManagerDB.getInstance().getPoiAttribConfig(poiKey.toPoiUniqueIdWithInputId());
                                if (attrConf != null) {
                                    if (attrConf.isVectorOverlay() && updateRefToParentRef(gpsData, attrConf)) {
                                        //
                                        // Remark: We don't have to do anything here, cause we referenced from parent/geom poi
                                        //
                                        continue;
                                    }else {
                                        // update config foreign poi vector overlay attributes
                                        config = attrConf;
                                    }
                                }
                            }

                            if (config.isVectorOverlay()) {
                                overlayId = config.getIdComplete();
                            }
                        }
                    }

                    BlobInfo bi = (BlobInfo)e.getValue();
                    MimeTypeEnum mime = bi.getMimeTypeEnum(MimeTypeEnum.INVALID);
                    // With a config, only overlay attributes pass. Without one, the blob's own
                    // type, or a KML, KMZ or GeoJSON mime type, decides.
                    if (config != null ? !config.isVectorOverlay() : (
                        !"vectorOverlay".equals(bi.getType()) && mime != MimeTypeEnum.KML && mime != MimeTypeEnum.KMZ && mime != MimeTypeEnum.GEOJSON)) {
                        continue;
                    }
                    // Without a config id, the blob's attribute id is made complete. An id without
                    // "//" is prefixed with the POI's unique id and "//", then every '@' is
                    // removed, so "@shape" becomes "<poiUniqueId>//shape". If the blob has no
                    // attribute id, the map key is prefixed the same way.
                    if (overlayId == null) {
                        overlayId = bi.getPoiAttribId();
                        if (overlayId != null) {
                            if (!overlayId.contains("//")) {
                                overlayId = gpsData.getPoiUniqueId() + "//" + overlayId;
                            }
                            overlayId = overlayId.replace("@", "");
                        }
                    }
                    if (overlayId == null) {
                        overlayId = gpsData.getPoiUniqueId() + "//" + e.getKey();
                    }

                    String blobGuid = bi.getGuid();
                    if (blobGuid == null || blobGuid.isEmpty()) {
                        continue;
                    }
                    try {
                        // A failure is wrapped and rethrown, which ends the loop through the outer
                        // catch.
                        loadAndInsertBlob(bi, gpsData.getGuid(), overlayId, precompecatedBlob);
                    } catch (Throwable ex) {
                        throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, "Failed to refresh poi " + poiGuid + ": Unable to parse/update geometry: " + ex.getMessage(), ex);
                    }
                }
            }
        }catch(Throwable e) {
            log.error("GeometryDb.refreshPoi: " + e.getMessage());
        }
    }
    /**
     * Returns true only when a download was started. When the reference was already present and
     * complete, nothing is loaded. With precompecatedBlob set, only the reference is written, and
     * it stays at load_completed=0 for retryPendingGeometryLoads. The blob cache may call back on
     * this thread or another one.
     */
    private boolean loadAndInsertBlob(final BlobInfo bi, final String poiGuid, final String inputId, boolean precompecatedBlob) throws Exception {
        return dbClient.exec(db -> {

            //
            // REMARK: Insert blob ref first; if not successful, we'll NOT update any other attribute.
            //         Even if we fail to load the blob, the reference stays with load_completed=0 as indication that there is a load pending.
            //
            boolean insertedOk = insertPoiReference(db, poiGuid, inputId, bi.getGuid());
            if (insertedOk && !precompecatedBlob) {
                // Only one fetch per blob guid runs at a time; a second request during it returns
                // false and relies on the first.
                synchronized (currentlyFetchingBlobGuids) {
                    if (currentlyFetchingBlobGuids.contains(bi.getGuid())) {
                        //
                        // REMARK: Already fetching blob, then drop out
                        //
                        return false;
                    }
                    currentlyFetchingBlobGuids.add(bi.getGuid());
                }
                final long curThreadId = Thread.currentThread().getId();
                BlobCacheManagerAndroid.instance().loadBlobFromCacheOrServer(bi, (ProgressBar) null, kmlFile -> {
                    try {
                        synchronized (currentlyFetchingBlobGuids) {
                            // Removed at the start of the callback, so a later refresh or retry
                            // can fetch the blob again even if this fetch failed.
                            currentlyFetchingBlobGuids.remove(bi.getGuid());
                        }
                        if (kmlFile.getContent() == null && kmlFile.getFile() == null) {
                            log.error("Failed to fetch KML geometry " + inputId + " for poi " + poiGuid);
                            return;
                        }
                        if (kmlFile.hasError()) {
                            log.error("File details error " + kmlFile.getErrorMessage());
                            return;
                        }
                        // Content under 200 bytes beginning "No picture/audio" counts as a
                        // placeholder. No geometry is imported, but the reference is still marked
                        // complete, so it is not retried.
                        final boolean placeholder = kmlFile.getSize() < 200 && kmlFile.getContentStr().startsWith("No picture/audio");
                        // Compares with the thread that requested the load. On the same thread no
                        // transaction is begun here; on another thread the delete, insert and
                        // completion mark get their own transaction.
                        final boolean otherThreadNeedTrans = curThreadId != Thread.currentThread().getId();

                        dbClient.exec(data -> {
                            try {
                                if (otherThreadNeedTrans) {
                                    data.beginTransaction();
                                }
                                if (!placeholder) {
                                    addFile(data, poiGuid, inputId, bi.getGuid(), kmlFile);
                                }
                                markLoadCompleted(data, bi.getGuid());
                                if (otherThreadNeedTrans) {
                                    data.commitTransaction();
                                }
                            } catch (Throwable e) {
                                CrashReportSenderFennetro.instanceAndroid().onExceptionMainThread(this, "Failed to add KML document", e);
                                if (otherThreadNeedTrans) {
                                    data.rollbackTransaction();
                                }
                            }
                            return null;
                        });

                    }catch (Throwable e) {
                        e.printStackTrace();
                    }
                }, false, false);
                return true;
            }
            return false;
        });
    }

    /**
     * Loads the POI's current data by guid and refreshes it; an unknown guid is ignored. Used by
     * rebuildDatabase.
     */
    private void refreshPoi(PooledSQLiteConnection db, String poiGuid, boolean precompecatedBlob) {
        EnmeaState enmeaData = DBManager2.getInstance(null).getDBClient().getDbGpsData().getGpsDataForReading(poiGuid);
        if (enmeaData != null) {
            refreshPoi(db, enmeaData.getGpsDataForReading(), precompecatedBlob);
        }
    }

    /**
     * Static, so retry passes from any instance run one after another; the synchronized method
     * only guards starting the thread.
     */
    private final static Object pendingGeometryLoadMonitor = new Object();
    /**
     * Runs on a new thread. It first reads every blob_refs row still at load_completed=0, then,
     * for each row, looks up the POI's current data and the BlobInfo with that guid and calls
     * loadAndInsertBlob. Such a row passes insertPoiReference because updateBlobRefStmt matches
     * load_completed=0. Rows whose POI data or blob can no longer be found are skipped. Each item
     * runs in its own transaction, which is rolled back on failure.
     */
    public synchronized void retryPendingGeometryLoads() {
        (new Thread() {
            @Override
            public void run() {
                synchronized (pendingGeometryLoadMonitor) {
                    try {
                        dbClient.exec(db -> {
                            List<String[]> missingItems = new ArrayList<>();
                            ResultSet res = null;
                            try {
                                res = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), db.db(), "SELECT poiguid, blobguid, input_id FROM blob_refs WHERE load_completed=0");
                                while (res.next()) {
                                    missingItems.add(new String[]{res.getString(1), res.getString(2), res.getString(3)});
                                }
                            } finally {
                                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), res);
                            }
                            for (String missingItem[] : missingItems) {
                                EnmeaState estate = dbClient.getDbGpsData().getGpsDataForReading(missingItem[0]);
                                if (estate == null) continue;
                                GpsData gpsData = estate.getGpsDataForReading();
                                if (gpsData == null) continue;
                                String blobGuid = missingItem[1];
                                String inputId = missingItem[2];
                                BlobInfo bi = gpsData.getBlobInfoByGuid(blobGuid);
                                if (bi != null) {
                                    try {
                                        db.beginTransaction();
                                        loadAndInsertBlob(bi, gpsData.getGuid(), inputId, false);
                                        db.commitTransaction();
                                    } catch (Throwable e) {
                                        db.rollbackTransaction();
                                    }
                                }
                            }
                            return null;
                        });
                    } catch (Throwable e) {
                        CrashReportSenderFennetro.instance().onExceptionThread(this, "failed retry pending geometry loads", e);
                    }
                }
            }
        }).start();
    }

    /**
     * True when the load_completed value read for this blob guid is 0; errors are reported and
     * give false.
     */
    public boolean hasPendingLoad(final String blobGuid) {
        try {
            return dbClient.exec(db -> DbUtil.queryForLong(CrashReportSenderFennetro.instance(), db.db(), "select load_completed from blob_refs where blobguid=?", blobGuid) == 0);
        }catch(Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionThread(this, "Failed to check for pending KML load", e);
            return false;
        }
    }

    /**
     * Runs rebuildDatabase on a worker thread with a progress dialog on the current activity. With
     * alert set and an activity present, the user confirms first, and cancel does nothing;
     * otherwise the rebuild starts at once. rebuildDatabase ends by restarting the app.
     */
    public static void rebuildDbAsyncWithUiFeedback(boolean alert, final int titleTextId) {
        final FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
        final ProgressCB cb = new ProgressCB() {
            private ProgressDialog progress;

            @Override
            public void onStart() {
                // progress is assigned later on the UI thread; until then onProgress and onFinish
                // find it null and do nothing.
                FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        progress = new ProgressDialog(activity);
                        progress.setTitle(titleTextId);
                        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progress.show();
                    });
                }
            }

            @Override
            public void onProgress(int val, int max) {
                FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
                if (progress != null) {
                    activity.runOnUiThread(() -> {
                        progress.setMax(max);
                        progress.setProgress(val);
                    });
                }
            }

            @Override
            public void onFinish() {
                FennetroActivity activity = FennetroApplication.instance().getFennetroActivity();
                if (progress != null) {
                    activity.runOnUiThread(() -> progress.dismiss());
                    // Listeners hear of the data change only on this path, when a dialog exists.
                    FennetroApplication.instance().service(true).onPoiDataChanged();
                }
            }
        };

        Thread worker = new Thread() {
            @Override
            public void run() {
                // Uses the GeometryDb held by DBManager2, since this method is static.
                GeometryDb db = DBManager2.getInstance(null).getGeometryDb();
                db.rebuildDatabase(cb);
            }
        };

        if (alert && activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.settings_extended_rebuild_geometrydb_confirm)
                    .setPositiveButton(android.R.string.yes, (dialog, id) -> {
                        worker.start();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    });
            AlertDialog ad = builder.create();
            ad.show();
        } else {
            worker.start();
        }
    }


    /**
     * onProgress receives a 1-based count of POIs processed and the total; onFinish is called
     * before the rebuild transaction commits.
     */
    private interface ProgressCB {
        void onStart();
        void onProgress(int ndx, int max);
        void onFinish();
    }

    /**
     * Only a change to available triggers a retry; losing the network does nothing.
     */
    @Override
    public void onNetworkAvailabilityChanged(NetworkAvailabilityManager network, boolean isAvailable, Network activeNetwork) {
        if (isAvailable) {
            retryPendingGeometryLoads();
        }
    }

    /**
     * Drops and recreates the geometry tables inside one transaction. Spatial indexes are
     * disabled, their R-tree tables dropped and the geometry columns unregistered before the
     * tables themselves are dropped. Each POI is then refreshed with precompecatedBlob set, which
     * writes locations and blob references but leaves every overlay pending for
     * retryPendingGeometryLoads. The process is restarted afterwards whether or not the rebuild
     * succeeded.
     */
    public void rebuildDatabase(ProgressCB progress) {
        StopWatch w = new StopWatch();
        if (progress != null) {
            progress.onStart();
        }
        try {
            dbClient.exec(db -> {
                db.beginTransaction();
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "SELECT DisableSpatialIndex('poi_location', 'location')");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "SELECT DisableSpatialIndex('geometries', 'geometry');");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "DROP TABLE IF EXISTS idx_poi_location_location");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "DROP TABLE IF EXISTS idx_geometries_geometry");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "SELECT DiscardGeometryColumn('poi_location', 'location');");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "SELECT DiscardGeometryColumn('geometries', 'geometry');");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "DROP TABLE IF EXISTS poi_location");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "DROP TABLE IF EXISTS blob_refs");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "DROP TABLE IF EXISTS geometries");
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), "DROP VIEW IF EXISTS geometry_attributes");
                onCreate(db);
                // No effect when the SQL texts were already set; they do not depend on the dropped
                // tables.
                initPreparedStatements(db);
                ArrayList<String> guids = dbClient.getDbGpsData().getAllPoiTaskGuids(null);
                log.warn("Rebuilding POI-Geometry Database!");
                int ctr = 0;
                for (String guid : guids) {
                    // The tables were just emptied, so each reference is inserted fresh;
                    // precompecatedBlob still keeps the download from starting.
                    refreshPoi(db, guid, true);
                    if (progress != null) {
                        progress.onProgress(++ctr, guids.size());
                    }
                }
                if (progress != null) {
                    progress.onFinish();
                }
                log.info("Rebuild done " + w.nice(guids.size()));
                db.commitTransaction();
                return null;
            });
        }catch(Throwable e) {
            log.info("Failed to rebuild geometry database");
            CrashReportSenderFennetro.instance().onExceptionThread(this, "Failed to rebuild geometry DB", e);
        }
        // Reached after success and failure alike; it needs a current activity to restart the
        // process.
        FennetroApplication.instance().getFennetroActivity().runOnUiThread(() -> ProcessPhoenix.triggerRebirth(FennetroApplication.instance().getFennetroActivity()));
    }

    @Override
    public String toString() {
        // Returns a fixed label, not instance state.
        return "GemetryDb";
    }



}
