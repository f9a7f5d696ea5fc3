/*
 * Owns the app's local SQLite database with SpatiaLite, creating the base tables on first use and
 * migrating older schemas one version step at a time. It also reads and writes messages, cached
 * buddies, the user's own track points, POI configs and geo elements, with geofences and other geo
 * objects sharing one table. Four sub-clients created in onPreInit are kept in dbClients. The same
 * array is walked in order to register SQL functions, prepare statements, create tables, optimize
 * and close. Public operations run a lambda on a pooled connection through exec or execNoThrow.
 * Most failures go to the crash reporter and are not rethrown.
 */
package net.fennetro.android.db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.geometry.GeometryDb;
import net.fennetro.android.misc.TextSize;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.offlinetiles.TileCacheManager;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.Geofence;
import net.fennetro.gis.GeometryBase;
import net.fennetro.gis.GisLayerInfo;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.util.CrashReporterBase;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.PropertyPair;
import net.fennetro.xbservice.account.AccountTO;

import org.osmdroid.util.GeoPoint;
import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

/**
 * The base-class lifecycle hooks are overridden here to fan out to the sub-clients, and each table
 * is read and written by column position.
 */
public class DBClient2 extends DBClientBase {



    /**
     * geometryDb is assigned only in onPreInit, so the null check skips the post-init hook
     * whenever that assignment has not happened.
     */
    protected DBClient2(String dbName) {
        super(dbName, DB_VERSION);

        if (geometryDb != null) {
            geometryDb.onPostInit();
        }

    }

    /**
     * Shared by geofences (groupId 'GEOFENCE') and all other geo objects. Readers use
     * getString(1..10) and writers bind ten positional values, so the column order here must not
     * change without updating both sides.
     */
    private static final String GEOELEMENTS_TABLE_NAME = "geoelements";
    private static final String GEOELEMENTS_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + GEOELEMENTS_TABLE_NAME + " ("
                    + "guid TEXT PRIMARY KEY, "
                    + "creationTs TEXT, " // iso utc
                    + "name TEXT, "
                    + "description TEXT, "
                    + "geometryType TEXT, "
                    + "poiUniqueId TEXT, "
                    + "groupId TEXT, "
                    + "groupName TEXT, "
                    + "kml TEXT, "
                    + "attributeCsv TEXT"
                    + ");";
    /**
     * The user column holds the recipient for outgoing messages and the sender for incoming ones.
     * Deleted is a soft-delete flag.
     */
    private static final String MESSAGES_TABLE_NAME = "messages";
    /**
     * Timestamps are stored as text, so ORDER BY timestamp sorts lexically; that matches time
     * order only for a fixed-width format such as the ISO UTC strings storeMessage writes.
     */
    private static final String MESSAGES_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE_NAME + " ("
                    + "mid INTEGER PRIMARY KEY,"
                    + "user VARCHAR(128),"
                    + "out BOOLEAN, "
                    + "msg VARCHAR(160), "
                    + "timestamp VARCHAR(32), "
                    + "deleted BOOLEAN"
                    + ");";
    /**
     * One row per login name, because storeCachedBuddy uses INSERT OR REPLACE on the primary key.
     */
    private static final String BUDDYCACHE_TABLE_NAME = "buddycache";
    private static final String BUDDYCACHE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + BUDDYCACHE_TABLE_NAME + " ("
                    + "loginname VARCHAR(128) PRIMARY KEY, "
                    + "xml TEXT, "
                    + "localcsv TEXT"
                    + ");";
    /**
     * lat and lon are integer microdegrees from GeoPoint's E6 getters, for example 47.123456
     * degrees is stored as 47123456.
     */
    private static final String MYTRACK_TABLE_NAME = "mytrackcache";
    private static final String MYTRACK_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + MYTRACK_TABLE_NAME + " ("
                    + "id INTEGER PRIMARY KEY, "
                    + "timestamp TIMESTAMP, "
                    + "lat INT, "
                    + "lon INT"
                    + ");";
    /**
     * One XML document per POI config, keyed by its unique id and written by putPoiConfigs.
     */
    private static final String POICONFIG_TABLE_NAME = "poiconfig";
    private static final String POICONFIG_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + POICONFIG_TABLE_NAME + " ("
                    + "poiUniqueId TEXT PRIMARY KEY, "
                    + "xml TEXT"
                    + ");";

    /**
     * Handed to the base class as the target schema version. onUpgradeSchema runs every block
     * whose threshold lies above the stored version and at or below this one, so raising it needs
     * a matching block at the end of that method.
     */
    public static final int DB_VERSION = 59;
    private DBGpsData dbGpsData;
    private GeometryDb geometryDb;
    private DBFennetroProperties dbFennetroProperties;
    private DBMessageLog dbMessageLog;
    /**
     * Fixed order: gps data, properties, geometry, message log. Every fan-out below walks the
     * sub-clients in this order.
     */
    private I_DBClient[] dbClients;

    /**
     * Builds the sub-clients with this instance as their parent. It must run before any connection
     * hook, because those hooks iterate dbClients.
     */
    @Override
    protected void onPreInit() {
        dbFennetroProperties = new DBFennetroProperties(this);
        dbGpsData = new DBGpsData(this);
        geometryDb = new GeometryDb(this);
        dbMessageLog = new DBMessageLog(this);
        dbClients = new I_DBClient[]{dbGpsData,dbFennetroProperties,geometryDb,dbMessageLog};
    }

    /**
     * Runs for each new pooled connection. Triggers created in onUpgradeSchema call non-built-in
     * functions such as is_poi_in_poi_child, refresh_poi and post_process_poi. Any such function
     * has to exist on a connection before a statement there fires the trigger.
     */
    @Override
    protected synchronized void onPreInitConnection(PooledSQLiteConnection connection) throws Exception {
        Arrays.stream(dbClients).forEach(dbClient -> dbClient.registerCustomFunctions(connection));
    }

    /**
     * Prepared statements belong to one connection, so each sub-client prepares its own on every
     * newly opened connection.
     */
    @Override
    protected void onPostOpen(PooledSQLiteConnection connection) {
        Arrays.stream(dbClients).forEach(dbClient -> dbClient.initPreparedStatements(connection));
  }

    /**
     * Runs on a fresh database only. The first failing statement stops all later steps and is
     * reported rather than rethrown, so a partly created schema can remain.
     */
    @Override
    protected void onCreate(PooledSQLiteConnection connection) {
        log.info("onCreate SQLiteDatabase");
        SQLiteConnection db = connection.db();
        try {
            // Sets up the SpatiaLite metadata tables before any sub-client creates its tables.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(),db,"SELECT InitSpatialMetaDataFull()");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(),db,MESSAGES_TABLE_CREATE);
            DbUtil.execSQL(CrashReportSenderFennetro.instance(),db,BUDDYCACHE_TABLE_CREATE);
            DbUtil.execSQL(CrashReportSenderFennetro.instance(),db,MYTRACK_TABLE_CREATE);
            DbUtil.execSQL(CrashReportSenderFennetro.instance(),db,POICONFIG_TABLE_CREATE);
            Arrays.stream(dbClients).forEach(dbClient -> dbClient.onCreate(connection));
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), db, GEOELEMENTS_TABLE_CREATE);
        } catch(Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "",e);
        }
    }

    /**
     * Each block is guarded by oldVersion < N and newVersion >= N, so blocks run in ascending
     * order and later ones drop and recreate triggers made by earlier ones. For example, going
     * from 44 to 59 runs blocks 45 and 47 through 59. Block 46 is skipped because it tests
     * oldVersion == 45, and block 45 already indexes every row. Blocks 50 to 52 use the
     * non-short-circuit &, which gives the same result for booleans.
     */
    @Override
    protected void onUpgradeSchema(SQLiteConnection dbArg,int oldVersion, int newVersion) throws SQLException {
        log.info("SQLite update required, Version " + oldVersion + " => " + newVersion);

        // Converts the old inputpresets table into poi_instance. The old geometry triggers are
        // dropped first so that none of them fires during the copy.
        if (oldVersion < 36 && newVersion >= 36) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER IF EXISTS poi_update_geom_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER IF EXISTS poi_insert_geom_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "SELECT InitSpatialMetaDataFull()");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TABLE poi_instance (" +
                            "guid            TEXT PRIMARY KEY, " +
                            "poiUniqueId     TEXT, " +
                            "parentGuid      TEXT default NULL, " +
                            "enmeaServerSync TEXT default NULL, " +
                            "enmeaLocalSave  TEXT default NULL, " +
                            "enmeaEditor     TEXT default NULL, " +
                            "syncflag        TEXT default '', " +
                            "labelSortable   TEXT default NULL, " +
                            "labelNice       TEXT default NULL, " +
                            "deletedLocally  INTEGER default 0)");

            // If the old table cannot be read, rs stays null, the copy loop is skipped and
            // poi_instance starts empty.
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), dbArg, "SELECT guid, poiUniqueId, poiInPoiGroupId, " +
                        " csv, enmeaTask, syncflag, labelSortable, " +
                        "labelNice, deletedLocally, enmeaEditor " +
                        "FROM inputpresets");
            } catch (Throwable e) {
                log.error("Unable to query old inputpresets table during DB upgrade?!");
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }

            // Duplicate guids are skipped rather than failing the upgrade. json() normalizes the
            // three document columns, and a NULL argument stays NULL.
            PreparedStatement ret = dbArg.prepareStatement(
                    "INSERT OR IGNORE INTO poi_instance VALUES(?, ?, ?, json(?), json(?), json(?), ?, ?, ?, ?)");
            while (rs != null && rs.next()) {
                // A parent reference shorter than 3 characters, or one equal to the row's own
                // guid, is treated as having no parent. For example, "" or "-1" both become NULL.
                String parentPoiPm5 = rs.getString(3);
                if (parentPoiPm5 != null && (parentPoiPm5.length() < 3 || parentPoiPm5.equals(rs.getString(1)))) {
                    parentPoiPm5 = null;
                }

                String csv = rs.getString(4);
                if(csv!=null) {
                    // Values under 3 characters are treated as empty. Longer ones are parsed as
                    // GpsData and re-serialized in the JSON2023 format.
                    if(csv.length()<3) {
                        csv=null;
                    } else {
                        csv=new GpsData(csv).toJsonStr(GpsDataSerializationOptions.JSON2023);
                    }
                }

                String enmeaServerSync= rs.getString(5);
                if(enmeaServerSync!=null) {
                    if(enmeaServerSync.length()<3) {
                        enmeaServerSync=null;
                    } else {
                        enmeaServerSync=new GpsData(enmeaServerSync).toJsonStr(GpsDataSerializationOptions.JSON2023);
                    }
                }


                String enmeaEditor = rs.getString(10);
                if (enmeaEditor != null) {
                    if(enmeaEditor.length()<3) {
                        enmeaEditor=null;
                    } else {
                        enmeaEditor = new GpsData(enmeaEditor).toJsonStr(GpsDataSerializationOptions.JSON2023);
                    }
                }

                String labelSortable = rs.getString(7);
                // Empty labels become NULL so they match rows that never had a label.
                if(labelSortable!=null && labelSortable.length()==0) {
                    labelSortable=null;
                }

                String labelNice = rs.getString(8);
                if(labelNice!=null && labelNice.length()==0) {
                    labelNice=null;
                }

                // Parameter order follows poi_instance's columns. The old enmeaTask value goes to
                // enmeaServerSync, the old csv goes to enmeaLocalSave, and enmeaEditor keeps its
                // own column. getInt yields 0 for a NULL deletedLocally.
                DbUtil.bindParameters(CrashReportSenderFennetro.instance(), ret,
                        rs.getString(1), rs.getString(2), parentPoiPm5, enmeaServerSync, csv, enmeaEditor,
                        rs.getString(6), labelSortable, labelNice,rs.getInt(9));
                ret.execute();
                // The same statement is reused for every row, so the old bindings are cleared
                // before the next row binds.
                ret.clearParameters();
            }
            DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);

            // remove children whose parent no longer exists
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "DELETE FROM poi_instance WHERE parentGuid IS NOT NULL AND " +
                            " NOT EXISTS(SELECT guid FROM poi_instance p2 WHERE p2.guid=poi_instance.parentGuid)");

            // When a row is deleted, its direct children are deleted too, but only where
            // is_poi_in_poi_child reports the child's type as one.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS poi_in_poi_child_delete AFTER DELETE ON poi_instance " +
                            "BEGIN  " +
                            " DELETE FROM poi_instance WHERE parentGuid IS NOT NULL AND parentGuid = OLD.guid AND  " +
                            "  is_poi_in_poi_child(poiUniqueId); " +
                            "END; ");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE INDEX IF NOT EXISTS poi_instance_uniqueid_index ON poi_instance(poiUniqueId)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE INDEX IF NOT EXISTS poi_instance_parentGuid_index ON poi_instance(parentGuid)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE INDEX IF NOT EXISTS poi_instance_labelnice_index ON poi_instance(labelNice)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE INDEX IF NOT EXISTS poi_instance_labelsortable_index ON poi_instance(labelSortable)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE INDEX IF NOT EXISTS poi_instance_uniqueid_labelsortable_index ON poi_instance(poiUniqueId, labelSortable)");

            // Removes the upgrade-in-progress marker for this database once the copy has finished.
            // commit() writes the preference synchronously.
            FennetroApplication.instance().sharedPreferences.edit().remove("DURING_DB_UPGRADE_" + dbName).commit();
        }

        // Each deleted poi_instance row is passed to record_poi_deleted together with its child
        // status.
        if (oldVersion < 37 && newVersion >= 37) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS record_poi_deleted AFTER DELETE ON poi_instance " +
                            "BEGIN  " +
                            " SELECT record_poi_deleted(OLD.guid, is_poi_in_poi_child(OLD.poiUniqueId)); " +
                            "END; ");
        }

        // Creates the map download table and deletes the mapnik tile cache archives, so tiles are
        // fetched again.
        if (oldVersion < 38 && newVersion >= 38) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance()
                    , dbArg
                    ,"CREATE TABLE IF NOT EXISTS mapdownload("
                    +"guid     TEXT PRIMARY KEY, "
                    +"downloadId INTEGER, "
                    +"layerKey TEXT, "
                    +"left     REAL, "
                    +"bottom   REAL, "
                    +"right    REAL, "
                    +"top      REAL,"
                    +"state    TEXT,"
                    +"url      TEXT,"
                    +"localPath TEXT,"
                    +"checksum TEXT,"
                    +"gisLayerInfo TEXT);"
            );

            // invalidate all map caches so the tiles will update
            TileCacheManager.deleteTileCacheArchiveRaw("base_mapnik");
            TileCacheManager.deleteTileCacheArchiveRaw("overlay_mapnik");
        }

        // Recreates the trigger with the POI type as an extra argument. The plain DROP TRIGGER
        // relies on the trigger from step 37 existing and raises an error otherwise.
        if (oldVersion < 39 && newVersion >= 39) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER record_poi_deleted;");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS record_poi_deleted AFTER DELETE ON  poi_instance " +
                            "BEGIN  " +
                            " SELECT record_poi_deleted(OLD.guid, OLD.poiUniqueId, is_poi_in_poi_child(OLD.poiUniqueId)); " +
                            "END; ");
        }

        // Recreates the trigger again to also pass the three document columns of the deleted row.
        if (oldVersion < 40 && newVersion >= 40) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER record_poi_deleted;");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS record_poi_deleted AFTER DELETE ON poi_instance " +
                            "BEGIN  " +
                            " SELECT record_poi_deleted(OLD.guid, OLD.poiUniqueId, OLD.enmeaServerSync, OLD.enmeaLocalSave, OLD.enmeaEditor, is_poi_in_poi_child(OLD.poiUniqueId)); " +
                            "END; ");
        }

        // Existing map download rows get NULL in both new columns.
        if (oldVersion < 41 && newVersion >= 41) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "ALTER TABLE mapdownload ADD COLUMN message TEXT;");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "ALTER TABLE mapdownload ADD COLUMN creationts DATETIME;");
        }

        // Any update that touches one of the three document columns calls refresh_poi with the new
        // values.
        if (oldVersion < 42 && newVersion >= 42) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,"DROP TRIGGER IF EXISTS poi_update_geom_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS poi_update_geom_trigger " +
                            "AFTER UPDATE OF enmeaServerSync, enmeaLocalSave, enmeaEditor ON poi_instance " +
                            "BEGIN  " +
                            " SELECT refresh_poi(NEW.guid, NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor); " +
                            "END; ");
        }

        // Converts the geometries column to 3D with SRID 4326. The column is first unregistered
        // and its spatial index table dropped. Then every value is cast to XYZ, the column is
        // registered again as GEOMETRYZ, and the index is rebuilt. Casting before unregistering
        // would let SpatiaLite's type checks on the registered column reject the values.
        if (oldVersion < 43 && newVersion >= 43) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "SELECT DiscardGeometryColumn('geometries', 'geometry')");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "DROP TABLE IF EXISTS idx_geometries_geometry");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "UPDATE geometries SET geometry=CastToXYZ(geometry)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "SELECT RecoverGeometryColumn('geometries', 'geometry', 4326, 'GEOMETRYZ', 'XYZ')");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "SELECT CreateSpatialIndex('geometries', 'geometry')");
        }

        // Runs on its own thread through exec on a pooled connection, not on dbArg. The upgrade
        // therefore does not wait for it, and a failure is only reported. That connection must
        // have is_poi_in_poi_child registered.
        if (oldVersion < 44 && newVersion >= 44) {
            // remove leftover poi-in-poi children whose parent is gone, in the background
            new Thread(() -> {
                try {
                    exec(connection -> DbUtil.execSQL(CrashReportSenderFennetro.instance()
                            ,connection.db()
                            ,"DELETE FROM poi_instance WHERE "
                                    +"parentGuid IS NOT NULL "
                                    +"AND parentGuid NOT IN (SELECT guid FROM poi_instance) "
                                    +"AND is_poi_in_poi_child(poiUniqueId)"));
                } catch (Throwable e) {
                    CrashReportSenderFennetro.instance().onExceptionThread(this
                            , "Failed to clean up leftover PoiInPoi children",e);
                }
            }).start();
        }

        // Creates a trigram FTS5 index over each POI and three triggers that keep it in step.
        // Terms come from top-level keys starting with '@' whose value is longer than one
        // character and contains no 'guid:'. For example,
        // {"@name":"Oak","@n":"7","@ref":"guid:x1"} indexes just "Oak". Documents are chosen in
        // the order server, local, editor.
        if (oldVersion < 45 && newVersion >= 45) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE VIRTUAL TABLE IF NOT EXISTS poi_instance_fts USING fts5(guid, labelNice, terms, tokenize=\"trigram\");");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS add_to_fts_index_trigger AFTER INSERT ON poi_instance BEGIN\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "    SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_each.value, ' ')\n" +
                            "        FROM json_each(COALESCE(NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor))" +
                            "        WHERE length(json_each.value) > 1 AND json_each.key LIKE '@%' AND json_each.value NOT LIKE '%guid:%';\n" +
                            "END;\n" +
                            "\n" +
                            "CREATE TRIGGER IF NOT EXISTS update_fts_index_trigger AFTER UPDATE ON poi_instance BEGIN\n" +
                            "  DELETE FROM poi_instance_fts WHERE guid=NEW.guid;\n" +
                            "    INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "        SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_each.value, ' ')\n" +
                            "            FROM json_each(COALESCE(NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor))" +
                            "            WHERE length(json_each.value) > 1 AND json_each.key LIKE '@%' AND json_each.value NOT LIKE '%guid:%';\n" +
                            "END;\n" +
                            "\n" +
                            "CREATE TRIGGER IF NOT EXISTS delete_from_fts_index_trigger AFTER DELETE ON poi_instance BEGIN \n" +
                            "  DELETE FROM poi_instance_fts WHERE guid=OLD.guid;\n" +
                            "END;"
                    );
                    // The no-op update fires update_fts_index_trigger for every existing row,
                    // which fills the new index.
                    DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                            "UPDATE poi_instance SET guid=guid;"
                    );
        }

        // Only databases left at exactly version 45 need this. It re-fires the update trigger just
        // for rows missing from the index.
        if (oldVersion == 45 && newVersion >= 46) {
            // index the rows still missing from the fts table
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "UPDATE poi_instance SET guid=guid WHERE guid NOT IN (SELECT guid FROM poi_instance_fts);");
        }

        // Folds the geometry_attributes key/value rows into a JSON column on geometries. The table
        // is then replaced with a view of the same name and columns, so existing readers keep
        // working. For example, rows (g1,'color','red') and (g1,'style','dash') become
        // {"color":"red","style":"dash"}, and a geometry with no rows gets {}.
        if(oldVersion<47 && newVersion>=47) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "ALTER TABLE geometries ADD COLUMN attributes JSON");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "UPDATE geometries SET attributes=(  "
                            +"select json_group_object(key,value) FROM geometry_attributes WHERE geometry_attributes.geom_guid=geometries.geom_guid)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TABLE geometry_attributes");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE VIEW IF NOT EXISTS geometry_attributes AS "
                    +"  SELECT geom_guid, key, value FROM geometries, json_each(attributes)");
        }

        // The recreated triggers skip POI-in-POI children and choose the document in the order
        // editor, local, server. The update triggers fire only when the chosen document changes.
        // If either side of != is NULL, the comparison yields NULL and the WHEN clause is false.
        if(oldVersion<49 && newVersion>=49) {

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER add_to_fts_index_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER update_fts_index_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER poi_update_geom_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS add_to_fts_index_trigger AFTER INSERT ON poi_instance " +
                            "WHEN is_poi_in_poi_child(NEW.poiUniqueId) = 0 BEGIN\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "    SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_each.value, ' ')\n" +
                            "        FROM json_each(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync))" +
                            "        WHERE length(json_each.value) > 1 AND json_each.key LIKE '@%' AND json_each.value NOT LIKE '%guid:%';\n" +
                            "END;\n");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS update_fts_index_trigger AFTER UPDATE ON poi_instance " +
                            "WHEN COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync)" +
                            "      AND is_poi_in_poi_child(NEW.poiUniqueId) = 0 BEGIN\n" +
                            "  DELETE FROM poi_instance_fts WHERE guid=NEW.guid;\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "      SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_each.value, ' ')\n" +
                            "          FROM json_each(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync))" +
                            "          WHERE length(json_each.value) > 1 AND json_each.key LIKE '@%' AND json_each.value NOT LIKE '%guid:%';\n" +
                            "END;\n");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS poi_update_geom_trigger " +
                            "AFTER UPDATE OF enmeaServerSync, enmeaLocalSave, enmeaEditor ON poi_instance " +
                            "WHEN COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync) " +
                            "BEGIN  " +
                            " SELECT refresh_poi(NEW.guid, NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor); " +
                            "END; ");


        }

        // A change to labelNice now also refreshes the index entry. The same NULL rule applies to
        // the labelNice comparison.
        if(oldVersion<50 & newVersion>=50) {

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER update_fts_index_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS update_fts_index_trigger AFTER UPDATE ON poi_instance " +
                            "WHEN (COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync) OR NEW.labelNice != OLD.labelNice)\n" +
                            "      AND is_poi_in_poi_child(NEW.poiUniqueId) = 0 BEGIN\n" +
                            "  DELETE FROM poi_instance_fts WHERE guid=NEW.guid;\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "      SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_each.value, ' ')\n" +
                            "          FROM json_each(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync))" +
                            "          WHERE length(json_each.value) > 1 AND json_each.key LIKE '@%' AND json_each.value NOT LIKE '%guid:%';\n" +
                            "END;\n");


        }

        // Registers a deterministic function only on the upgrading connection. It maps NULL or
        // empty text to NULL and any other value to its JSON2023 form.
        if(oldVersion<51 & newVersion>=51) {
            // temporary SQL function to rewrite stored gps data into the current JSON format
            Function.create(dbArg, "migration_rewrite_gpsdata"
                    , new Function() {
                        @Override protected void xFunc() throws SQLException {
                            String str=value_text(0);
                            if(str==null || str.length()==0) {
                                result((String) null);
                            } else {
                                GpsData gpsData=new GpsData(str);
                                result(gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
                            }
                        }
                    }
                    , Function.FLAG_DETERMINISTIC
            );

            // Both update triggers are dropped before the bulk rewrite, so changing only the
            // format does not re-index or refresh every row. They are recreated unchanged
            // afterwards, and the insert-only trigger is unaffected.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER IF EXISTS update_fts_index_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "DROP TRIGGER IF EXISTS poi_update_geom_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "UPDATE poi_instance"
                    +" SET enmeaServerSync=migration_rewrite_gpsdata(enmeaServerSync)"
                    +", enmeaLocalSave=migration_rewrite_gpsdata(enmeaLocalSave)"
                    +", enmeaEditor=migration_rewrite_gpsdata(enmeaEditor)");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS update_fts_index_trigger"
                    +" AFTER UPDATE ON poi_instance "
                    +" WHEN (COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync) OR NEW.labelNice != OLD.labelNice)\n" +
                            "      AND is_poi_in_poi_child(NEW.poiUniqueId) = 0 BEGIN\n" +
                            "  DELETE FROM poi_instance_fts WHERE guid=NEW.guid;\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "      SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_each.value, ' ')\n" +
                            "          FROM json_each(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync))" +
                            "          WHERE length(json_each.value) > 1 AND json_each.key LIKE '@%' AND json_each.value NOT LIKE '%guid:%';\n" +
                            "END;\n");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS poi_update_geom_trigger " +
                            "AFTER UPDATE OF enmeaServerSync, enmeaLocalSave, enmeaEditor ON poi_instance " +
                            "WHEN COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync) " +
                            "BEGIN  " +
                            " SELECT refresh_poi(NEW.guid, NEW.enmeaServerSync, NEW.enmeaLocalSave, NEW.enmeaEditor); " +
                            "END; ");

            // Removes the function once the rewrite is done, so it exists only for the duration of
            // this step.
            Function.destroy(dbArg, "migration_rewrite_gpsdata");

        }

        // Index terms now come from the direct children of the document's "poi" object, leaving
        // out nested objects and single characters. For example,
        // {"poi":{"name":"Oak","kind":"tree","loc":{...}}} indexes "Oak tree".
        if(oldVersion<52 & newVersion>=52) {

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists add_to_fts_index_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists update_fts_index_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS add_to_fts_index_trigger AFTER INSERT ON poi_instance "
                        +" WHEN is_poi_in_poi_child(NEW.poiUniqueId) = 0 BEGIN\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "    SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_tree.value, ' ')\n" +
                            "        FROM json_tree(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync))" +
                            "        WHERE length(json_tree.value) > 1 AND json_tree.path='$.poi' AND json_tree.value NOT LIKE '{%}';\n" +
                            "END;\n" +
                            "\n" +
                            "CREATE TRIGGER IF NOT EXISTS update_fts_index_trigger AFTER UPDATE ON poi_instance "
                        +" WHEN (COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync) != COALESCE(OLD.enmeaEditor, OLD.enmeaLocalSave, OLD.enmeaServerSync) OR NEW.labelNice != OLD.labelNice)\n" +
                            "      AND is_poi_in_poi_child(NEW.poiUniqueId) = 0 BEGIN\n" +
                            "  DELETE FROM poi_instance_fts WHERE guid=NEW.guid;\n" +
                            "  INSERT INTO poi_instance_fts(guid, labelNice, terms)\n" +
                            "      SELECT NEW.guid, NEW.labelNice, GROUP_CONCAT(json_tree.value, ' ')\n" +
                            "          FROM json_tree(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync))" +
                            "          WHERE length(json_tree.value) > 1 AND json_tree.path='$.poi' AND json_tree.value NOT LIKE '{%}';\n" +
                            "END;\n");


        }

        // Replaces both index triggers with calls to post_process_poi, passing the chosen document
        // on every insert and on every update of a document column. The delete trigger stays in
        // place.
        if(oldVersion<53 && newVersion>=53) {

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists add_to_fts_index_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists update_fts_index_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS post_process_poi_insert_trigger AFTER INSERT ON poi_instance"
                    +" BEGIN\n"
                    +"  SELECT post_process_poi(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n"
                    +"END;\n"
                    +"\nCREATE TRIGGER IF NOT EXISTS post_process_poi_update_trigger AFTER UPDATE OF enmeaEditor, enmeaLocalSave, enmeaServerSync ON poi_instance"
                    +" BEGIN\n"
                    +"  SELECT post_process_poi(COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n"
                    +"END;\n"
            );

        }

        // Aligns each index row's rowid with its POI's rowid. All rowids are negated first so that
        // no assignment collides with a rowid still held by another row. For example, index row 1
        // may need rowid 2 while a different row still has 2. The triggers then pass NEW.rowid,
        // and deletion matches the index by rowid.
        if(oldVersion<54 && newVersion>=54) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "update poi_instance_fts SET rowid=-rowid");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "update poi_instance_fts SET rowid=(select rowid from poi_instance where poi_instance_fts.guid=poi_instance.guid)");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists post_process_poi_insert_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists post_process_poi_update_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists delete_from_fts_index_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS post_process_poi_insert_trigger AFTER INSERT ON poi_instance"
                    +" BEGIN\n"
                    +"  SELECT post_process_poi(NEW.rowid, COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n"
                    +"END;\n"
                    +"\nCREATE TRIGGER IF NOT EXISTS post_process_poi_update_trigger AFTER UPDATE OF enmeaEditor, enmeaLocalSave, enmeaServerSync ON poi_instance"
                    +" BEGIN\n"
                    +"  SELECT post_process_poi(NEW.rowid, COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n"
                    +"END;\n"
                    +"CREATE TRIGGER IF NOT EXISTS delete_from_fts_index_trigger AFTER DELETE ON poi_instance BEGIN \n"
                    +"  DELETE FROM poi_instance_fts WHERE rowid=OLD.rowid;\n"
                    +"END;\n"
            );

        }

        // Moves every map download row into the DBMapDownload store and then drops the table.
        if(oldVersion<55 && newVersion>=55) {
            // move map downloads into their own store
            ResultSet rs=DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), dbArg,
                    "SELECT guid, left, bottom, right, top, state, url, localpath, checksum"
                    +", gislayerinfo, message, creationts FROM mapdownload");
            DBMapDownload dbMapDownload=new DBMapDownload();
            while(rs.next()) {
                String guid=rs.getString(1);
                double left=rs.getDouble(2);
                double bottom=rs.getDouble(3);
                double right=rs.getDouble(4);
                double top=rs.getDouble(5);
                String stateStr=rs.getString(6);
                String url=rs.getString(7);
                String localPath= rs.getString(8);
                String checksum=rs.getString(9);
                String gisLayerInfoStr=rs.getString(10);
                String message=rs.getString(11);
                Timestamp creationTs=rs.getTimestamp(12);
                // An interrupted download has its partial file removed and is queued again. An
                // unknown state string makes valueOf throw, and that exception escapes the
                // upgrade.
                if("DOWNLOADING".equals(stateStr)) {
                    File f=new File(localPath);
                    if(f.exists() && f.canWrite()) { f.delete(); }
                    stateStr= MapDownloadEntry.MapDownloadState.QUEUED.toString();
                }
                MapDownloadEntry e=new MapDownloadEntry();
                e.setGuid(guid);
                e.setBbox(new double[] {left,bottom,right,top});
                e.setDownloadState(MapDownloadEntry.MapDownloadState.valueOf(stateStr));
                e.setLocalPath(localPath==null ? null : new File(localPath));
                e.setUrl(url);
                e.setChecksum(checksum);
                e.setGisLayerInfo(gisLayerInfoStr==null ? null : GisLayerInfo.parse(gisLayerInfoStr,""));
                e.setMessage(message);
                e.setCreationTs(creationTs);
                dbMapDownload.writeMapDownloadEntry(e);
            }
            // The store is closed before the source table is dropped, after all rows have been
            // written.
            dbMapDownload.close();

            DbUtil.execSQL(CrashReporterBase.instance(), dbArg, "drop table mapdownload");
        }

        if(oldVersion<56 && newVersion>=56) {
            // Matches the rule from step 36 that an empty sort label is stored as NULL.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "update poi_instance set labelSortable=null where labelSortable=''");
        }

        // Every existing blob reference is marked as loaded, except those no geometry points to by
        // blobguid. The index speeds lookups by the flag.
        if(oldVersion<57 && newVersion>=57) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "alter table blob_refs add column load_completed INTEGER DEFAULT 0");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "update blob_refs set load_completed=1");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "update blob_refs set load_completed=0 where not exists (select geom_guid from geometries where geometries.blobguid=blob_refs.blobguid)");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "CREATE INDEX IF NOT EXISTS blob_refs_load_completed_index on blob_refs(load_completed)");

        }

        // post_process_poi now also receives the guid of the inserted or updated row.
        if(oldVersion<58 && newVersion>=58) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists post_process_poi_insert_trigger");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg, "drop trigger if exists post_process_poi_update_trigger");

            DbUtil.execSQL(CrashReportSenderFennetro.instance(), dbArg,
                    "CREATE TRIGGER IF NOT EXISTS post_process_poi_insert_trigger AFTER INSERT ON poi_instance"
                            +" BEGIN\n"
                            +"  SELECT post_process_poi(NEW.rowid, NEW.guid, COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n"
                            +"END;\n"
                            +"\nCREATE TRIGGER IF NOT EXISTS post_process_poi_update_trigger AFTER UPDATE OF enmeaEditor, enmeaLocalSave, enmeaServerSync ON poi_instance"
                            +" BEGIN\n"
                            +"  SELECT post_process_poi(NEW.rowid, NEW.guid, COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n"
                            +"END;\n"
            );

        }

        // The log table stamps each row with SQLite's CURRENT_TIMESTAMP. The index serves queries
        // by creation time.
        if(oldVersion<59 && newVersion>=59) {
            DbUtil.execSQL(CrashReporterBase.instance(), dbArg,
                    "CREATE TABLE IF NOT EXISTS gpsdatatxlog ("
                    +"  id INTEGER PRIMARY KEY,"
                    +"  creationts DATETIME DEFAULT CURRENT_TIMESTAMP,"
                    +"  gpsdata JSON"
                    +");"
                    +"CREATE INDEX IF NOT EXISTS idx_gpsdatatxlog_creationts ON gpsdatatxlog(creationts);"
            );
        }

    }

    /**
     * A null userLogin returns messages from every user. Soft-deleted rows are left out and the
     * newest come first. The out column decides whether the user column is the recipient or the
     * sender. If an error occurs, the messages read so far are returned.
     */
    public List<Xsms> fetchMessages(final String userLogin) {
        List<Xsms> ret=new ArrayList<>();
        return execNoThrow(connection -> {

            ResultSet rs = null;
            try {
                if (userLogin != null) {
                    rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), connection.db(), "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE user = ? AND deleted = '0' ORDER BY timestamp DESC",
                            userLogin);
                } else {
                    rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), connection.db(), "SELECT * FROM " + MESSAGES_TABLE_NAME + " WHERE deleted = '0' ORDER BY timestamp DESC");
                }
                while (rs.next()) {
                    Xsms xsms = new Xsms();
                    xsms.setId(rs.getInt(1));
                    if (rs.getInt(3) == 1) {
                        xsms.setOut(true);
                        xsms.setToLoginName(rs.getString(2));
                    } else {
                        xsms.setOut(false);
                        xsms.setFromLoginName(rs.getString(2));
                    }
                    // The stored body goes through TextSize.fromHtml and is turned into a string.
                    xsms.setBody(TextSize.fromHtml(rs.getString(4)).toString());
                    xsms.setSendTimestamp(rs.getString(5));
                    ret.add(xsms);
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return ret;
        });
    }

    /**
     * Counts stored messages with exactly this timestamp, soft-deleted ones included. Any failure
     * is reported and treated as false.
     */
    public boolean containsMessageWithTimestamp(String timestamp) {
        try {
            return exec(connection ->
                DbUtil.queryForLong(CrashReportSenderFennetro.instance(),connection.db(),"SELECT count(*) FROM " + MESSAGES_TABLE_NAME + " WHERE timestamp=?", timestamp) > 0);
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            return false;
        }
    }

    /**
     * Soft delete: the row stays, so containsMessageWithTimestamp still finds it. The cast selects
     * which execNoThrow overload receives the lambda.
     */
    public void deleteMessage(int messageId) {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),
                        "UPDATE " + MESSAGES_TABLE_NAME + " SET deleted=1 WHERE mid=?", messageId));
    }


    /**
     * Unlike deleteMessage, this removes the rows outright.
     */
    public void deleteAllMessages() {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),
                        "DELETE FROM " + MESSAGES_TABLE_NAME));
    }

    /**
     * Stores the counterpart login in the user column, the recipient for outgoing and the sender
     * for incoming messages. The values are copied into effectively final locals so the lambda can
     * capture them. A NULL mid makes SQLite assign a new rowid.
     */
    public void storeMessage(Xsms message) {
        String loginStr;
        int outInt;
        if (message.isOut()) {
            loginStr = message.getToLoginName();
            outInt = 1;
        } else {
            loginStr = message.getFromLoginName();
            outInt = 0;
        }
        String loginName=loginStr;
        int out=outInt;
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection ->
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                        "INSERT INTO " + MESSAGES_TABLE_NAME + " "
                                + " VALUES(null,?,?,?,?,'0')", loginName, out, message.getBody(), message.getSendTimestampIsoUtc()));
    }

    /**
     * Replaces any earlier row for the same login name, storing the XML form and the local CSV
     * side by side.
     */
    public void storeCachedBuddy(final Buddy buddy) {

        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),
                    "INSERT OR REPLACE INTO " + BUDDYCACHE_TABLE_NAME + " VALUES(?, ?, ?)",
                    buddy.getLoginName(), buddy.getBuddyTO().toXml(), buddy.toCSV()));
    }

    /**
     * The account is kept as an XML property under the key "AccountTO" in the properties store,
     * not in a table of its own.
     */
    public void updateCachedAccountTO(AccountTO accountTO) {
        String accountToXml=accountTO.toXmlStr();
        dbFennetroProperties.addOrReplace("AccountTO",accountToXml,"xml","");
    }

    /**
     * Returns null when the property is missing or has no value, and otherwise parses the stored
     * XML.
     */
    public AccountTO getCachedAccountTO() {
        PropertyPair pp=dbFennetroProperties.getPropertyPair("AccountTO");
        if(pp==null) { return null; }
        String xml=pp.getValue();
        if(xml==null) { return null; }
        return AccountTO.parse(xml);
    }

    public void clearCachedAccountTO() {
        dbFennetroProperties.remove("AccountTO");
    }


    /**
     * If reading or parsing any row fails, the whole buddy table is dropped and recreated empty.
     * All cached buddies are lost and an empty list is returned.
     */
    public ArrayList<Buddy> getCachedBuddies() {
        return execNoThrow(connection ->  {
            ArrayList<Buddy> ret = new ArrayList<Buddy>();
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), connection.db(), "SELECT xml, localcsv FROM " + BUDDYCACHE_TABLE_NAME);
                while (rs.next()) {
                    Buddy buddy = Buddy.fromXmlCsv(rs.getString(1), rs.getString(2));
                    ret.add(buddy);
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
                try {
                    DbUtil.execSQL(CrashReportSenderFennetro.instance(), connection.db(), "DROP TABLE IF EXISTS " + BUDDYCACHE_TABLE_NAME);
                    DbUtil.execSQL(CrashReportSenderFennetro.instance(), connection.db(), BUDDYCACHE_TABLE_CREATE);
                    log.error("Buddy Cache was corrupted, purged it. Some settings might be lost");
                } catch (Throwable e2) {
                    CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e2);
                }

                ret = new ArrayList<Buddy>();
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return ret;
        });
    }

    public void clearCachedBuddys() {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),"DELETE FROM " + BUDDYCACHE_TABLE_NAME));

    }


    public void clearMyTrackPositions() {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),
                        "DELETE FROM " + MYTRACK_TABLE_NAME));

    }


    /**
     * Each point is stamped with the current time, which is what getMyTrackPositionList sorts by.
     */
    public void addMyTrackPosition(GeoPoint position) {
        Date d = Calendar.getInstance().getTime();
        java.sql.Timestamp ts = new java.sql.Timestamp(d.getTime());
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                "INSERT INTO " + MYTRACK_TABLE_NAME + " "
                + " VALUES(null, ?, ?, ?)", ts, position.getLatitudeE6(), position.getLongitudeE6()));
    }


    /**
     * Picks the newest limit points and reverses them to oldest-first order. For example, with
     * points t1 to t5 and limit 3, the query returns t5, t4, t3 and the method returns t3, t4, t5.
     * SQLite treats a negative limit as no limit.
     */
    public ArrayList<GeoPoint> getMyTrackPositionList(int limit) {
        return execNoThrow(connection -> {
            ArrayList<GeoPoint> ret = new ArrayList<GeoPoint>();
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), connection.db(), "SELECT * FROM " + MYTRACK_TABLE_NAME
                        + " ORDER BY timestamp DESC LIMIT " + limit);
                while (rs.next()) {
                    ret.add(new GeoPoint(rs.getInt(3), rs.getInt(4)));
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
                // On failure the create statement is re-run. IF NOT EXISTS makes it a no-op unless
                // the table is missing.
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                        MYTRACK_TABLE_CREATE);
                ret = new ArrayList<GeoPoint>();
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            Collections.reverse(ret);
            return ret;
        });

    }

    /**
     * Every row is parsed from its XML. A failure is reported and the configs parsed so far are
     * returned.
     */
    public List<PoiConfig> getPoiConfigs() {
        return execNoThrow(connection -> {
            List<PoiConfig> ret = new ArrayList<>();
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), connection.db(), "SELECT xml FROM " + POICONFIG_TABLE_NAME);
                while (rs.next()) {
                    String xml = rs.getString(1);
                    PoiConfig poiConfig = PoiConfig.parsePropertyCollectionXml(xml);
                    ret.add(poiConfig);
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return ret;
        });
    }

    /**
     * Write the poi configs to the database; stored configs missing from the list are deleted.
     * If a poi config is not updated (codes version equals), it won't update, not even update registered items
     * Exceptions are, if the PoiConfig is marked as 'stale'
     * @param newPoiConfigs the poi configs to store
     */
    public void putPoiConfigs(final List<PoiConfig> newPoiConfigs) {
        // First pass: deletes stored configs whose id is absent from the new list. For example,
        // with A#3 and B#5 stored and A#3 and C#1 passed in, B is deleted, A is skipped as
        // unchanged, and C is written, logging old build 0.
        execNoThrow(connection -> {
            List<PoiConfig> currPoiConfigs = getPoiConfigs();
            List<PoiConfig> toBeRemoved=new ArrayList<>();
            Next1:
            for(PoiConfig currPoiConfig:currPoiConfigs) {
                for (PoiConfig poiConfig : newPoiConfigs) {
                    if (currPoiConfig.getPoiUniqueId().equals(poiConfig.getPoiUniqueId())) {
                        continue Next1;
                    }
                }
                deletePoiConfig(currPoiConfig);
                toBeRemoved.add(currPoiConfig);
            }

            currPoiConfigs.removeAll(toBeRemoved);

            for (PoiConfig newPoiConfig : newPoiConfigs) {
                PoiConfig oldPoiConfig = null;
                for(PoiConfig currPoiConfig:currPoiConfigs) {
                    if(currPoiConfig.getPoiUniqueId().equals(newPoiConfig.getPoiUniqueId()))  {
                        oldPoiConfig = currPoiConfig;
                        break;
                    }
                }

                // A config is skipped only when it already exists with the same build number and
                // is not marked stale.
                if (oldPoiConfig != null && oldPoiConfig.getConfigBuild() == newPoiConfig.getConfigBuild() && !newPoiConfig.isStale()) {
                    if (log.isDebugEnabled()) {
                        log.info(newPoiConfig.getPoiUniqueId() + " configBuild=" + newPoiConfig.getConfigBuild() + " has not changed, not updated in DB");
                    }
                } else {
                    int oldConfigBuild = oldPoiConfig != null ? oldPoiConfig.getConfigBuild() : 0;
                    log.info("Detected change to poiconfig " + newPoiConfig.getPoiUniqueId() + " #" + oldConfigBuild + " --> #" + newPoiConfig.getConfigBuildStr() + ". Storing in DB");
                    // Clears the stale flag on the caller's object before it is serialized, so the
                    // flag is stored as not stale.
                    newPoiConfig.setStale(false); // mark as not stale
                    DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                            "INSERT OR REPLACE INTO " + POICONFIG_TABLE_NAME + " VALUES(?, ?)",
                            newPoiConfig.getPoiUniqueId(), newPoiConfig.toPropertyCollection().toXml());

                    // Labels are recomputed only for an existing config whose default UI timestamp
                    // ordering or label template changed. A newly added config does not trigger
                    // this.
                    if (oldPoiConfig != null && (oldPoiConfig.isMenuLabelOrderingByTimestamp(PoiConfig.defaultUiKey) != newPoiConfig.isMenuLabelOrderingByTimestamp(PoiConfig.defaultUiKey)
                            || !oldPoiConfig.getInstanceMenuLabelTemplate(PoiConfig.defaultUiKey).equals(newPoiConfig.getInstanceMenuLabelTemplate(PoiConfig.defaultUiKey)))
                    ) {
                        dbGpsData.refreshPoiLabels(newPoiConfig.getPoiUniqueId());
                    }
                }
            }
            return null;
        });
    }

    public void clearPoiConfigs() {
        execNoThrow(connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),"DELETE FROM " + POICONFIG_TABLE_NAME));
    }

    public void deletePoiConfig(final PoiConfig poiConfig) {
        execNoThrow(connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),
                "DELETE FROM " + POICONFIG_TABLE_NAME + " WHERE poiUniqueId=?", poiConfig.getPoiUniqueId()));
    }

    /**
     * Returns null when no row matches or an error occurs. The geofence is built from the geometry
     * type and KML columns, and the remaining columns are copied onto it.
     */
    public Geofence getGeofence(String guid) {
        return execNoThrow(connection -> {
            Geofence geofence = null;
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(),
                        connection.db(), "SELECT * FROM " + GEOELEMENTS_TABLE_NAME + " WHERE guid=?", guid);
                if (rs.next()) {
                    Geofence newGeofence = Geofence.createFromType(rs.getString(5), rs.getString(9));
                    newGeofence.getGeometryBase().setGuid(rs.getString(1));
                    newGeofence.getGeometryBase().setCreationTs(rs.getString(2));
                    newGeofence.getGeometryBase().setName(rs.getString(3));
                    newGeofence.getGeometryBase().setDescription(rs.getString(4));
                    newGeofence.getGeometryBase().setPoiUniqueId(rs.getString(6));
                    newGeofence.getGeometryBase().setGroupId(rs.getString(7));
                    newGeofence.getGeometryBase().setGroupName(rs.getString(8));
                    newGeofence.setAttributesCSV(rs.getString(10));
                    geofence = newGeofence;
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return geofence;
        });
    }

    /**
     * Get standing and fence native gfeofences. includeActive and includeInactive define if one or both categories are included
     * @param includeActive set true if active geofences should be included
     * @param includeInactive set true if inactive (unassigned) geofences should be included
     * @return the matching geofences
     */
    public ArrayList<Geofence> getGeofences(boolean includeActive, boolean includeInactive) {
        // With both flags false the result is always empty, and with both true it holds every
        // geofence. Only Exception is caught here, so an Error is left to execNoThrow.
        return execNoThrow(connection -> {
            ArrayList<Geofence> ret = new ArrayList<Geofence>();
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(),
                        connection.db(), "SELECT * FROM " + GEOELEMENTS_TABLE_NAME + " WHERE groupId=?", "GEOFENCE");
                while (rs.next()) {
                    Geofence geofence = Geofence.createFromType(rs.getString(5), rs.getString(9));
                    geofence.getGeometryBase().setGuid(rs.getString(1));
                    geofence.getGeometryBase().setCreationTs(rs.getString(2));
                    geofence.getGeometryBase().setName(rs.getString(3));
                    geofence.getGeometryBase().setDescription(rs.getString(4));
                    geofence.getGeometryBase().setPoiUniqueId(rs.getString(6));
                    geofence.getGeometryBase().setGroupId(rs.getString(7));
                    geofence.getGeometryBase().setGroupName(rs.getString(8));
                    geofence.setAttributesCSV(rs.getString(10));
                    if ((includeActive && geofence.isActive()) || (includeInactive && !geofence.isActive())) {
                        ret.add(geofence);
                    }
                }
            } catch (Exception e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return ret;
        });
    }

    /**
     * Inserts or replaces by guid. The group id comes from the geofence itself, while the other
     * fields come from its geometry base.
     */
    public void setGeofence(final Geofence geofence) {
        execNoThrow(connection -> {
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(),connection.db(),
                    "INSERT OR REPLACE INTO " + GEOELEMENTS_TABLE_NAME + " "
                            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    geofence.getGeometryBase().getGuid(), geofence.getGeometryBase().getCreationTs(),
                    geofence.getGeometryBase().getName(), geofence.getGeometryBase().getDescription(),
                    geofence.getGeometryType(), geofence.getGeometryBase().getPoiUniqueId(),
                    geofence.getGroupId(), geofence.getGeometryBase().getGroupName(), geofence.getGeometryBase().getKmlStr(),
                    geofence.getGeometryBase().getAttributesCsv());
            return null;
        });
    }

    /**
     * Rows with a NULL groupId are excluded as well, because NULL != 'GEOFENCE' is not true in
     * SQL.
     */
    public ArrayList<GeometryBase> getGeoObjects() {
        return execNoThrow(connection -> {
            ArrayList<GeometryBase> ret = new ArrayList<GeometryBase>();
            ResultSet rs = null;
            try {
                rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(),
                        connection.db(), "SELECT * FROM " + GEOELEMENTS_TABLE_NAME + " WHERE groupId!=?", "GEOFENCE");
                while (rs.next()) {
                    GeometryBase go = new GeometryBase();
                    go.setGuid(rs.getString(1));
                    go.setCreationTs(rs.getString(2));
                    go.setName(rs.getString(3));
                    go.setDescription(rs.getString(4));
                    go.setPoiUniqueId(rs.getString(6));
                    go.setGroupId(rs.getString(7));
                    go.setGroupName(rs.getString(8));
                    go.setKmlStr(rs.getString(9));
                    go.setAttributesCSV( rs.getString(10));
                    ret.add(go);
                }
            } catch (Exception e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), rs);
            }
            return ret;
        });
    }

    public void setGeoObject(final GeometryBase go) {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> {DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                        "INSERT OR REPLACE INTO " + GEOELEMENTS_TABLE_NAME + " "
                                + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        go.getGuid(), go.getCreationTs(), go.getName(), go.getDescription(),
                        go.getGeometryType(), go.getPoiUniqueId(), go.getGroupId(), go.getGroupName(),
                        go.getKmlStr(),
                        go.getAttributesCsv());
                    return null;
                });
    }

    /**
     * Since geofences share the table, this also deletes a geofence with the given guid.
     */
    public void deleteGeoObject(String guid) {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection ->
                        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                                "DELETE FROM " + GEOELEMENTS_TABLE_NAME + " WHERE guid=?", guid));
    }

    public void deleteGeofence(String guid) {
        deleteGeoObject(guid);
    }


    /**
     * Removes every row, geofences included. clearGeofences removes only the geofence rows.
     */
    public void clearGeoObjects() {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
                        "DELETE FROM " + GEOELEMENTS_TABLE_NAME));
    }

    public void clearGeofences() {
        execNoThrow((ExceptionThrowingConnectionFunction)
                connection -> DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(),
						"DELETE FROM " + GEOELEMENTS_TABLE_NAME + " WHERE groupId=?", "GEOFENCE"));
    }

    /**
     * The four getters return the sub-clients made in onPreInit, or null before that has run.
     */
    public DBGpsData getDbGpsData() {
        return dbGpsData;
    }

    public GeometryDb getGeometryDb() {
        return geometryDb;
    }

    public DBFennetroProperties getDbFennetroProperties() {
        return dbFennetroProperties;
    }

    public DBMessageLog getDbMessageLog() {
        return dbMessageLog;
    }

    public void optimizeDb() {
        new Thread() {
            @Override
            public void run() {
                execNoThrow(connection -> {
                    try {
                        DbUtil.execSQL(CrashReportSenderFennetro.instance(), connection.db(), "PRAGMA analysis_limit=400;");
                        DbUtil.execSQL(CrashReportSenderFennetro.instance(), connection.db(), "PRAGMA optimize;");
                    } catch (Throwable th) {
                    }
                    return null;
                });

                try {
                    Arrays.stream(DBClient2.this.dbClients).forEach(I_DBClient::optimize);
                } catch(Throwable th) {
                }
            }
        }.start();
    }

    /**
     * Each sub-client is closed in its own try block, so one failure is reported without stopping
     * the rest. super.close runs only after all of them.
     */
    @Override
    public void close() {
        Arrays.stream(dbClients).forEach(dbClient -> {
            try {
                dbClient.close();
            } catch (Throwable fh) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(DBClient2.this, "", fh);
            }
        });
        super.close();
    }

    @Override
    public String toString() {
        // Before onPreInit has set the sub-clients, only the database name is printed.
        return dbGpsData==null || dbFennetroProperties==null
                ? dbName
                : dbName +" "+dbGpsData.toString()+" "+dbFennetroProperties.toString();
    }

}
