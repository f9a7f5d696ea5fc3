/*
 * Stores point-of-interest instances in an SQLite table that keeps up to three JSON snapshots per
 * row (server synced, locally saved, editor) and answers lookups, counts, and filtered and
 * full-text searches over them. Wherever one current view is needed, queries and triggers use
 * COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync), so the editor snapshot wins over the
 * local save, which wins over server data. Three SQL functions registered on each connection back
 * the triggers: one recomputes labels and the search row after every insert or snapshot update,
 * one tells whether a type is a poi-in-poi child, and one records deleted rows. The triggers call
 * these functions, so they must be registered on a connection before it writes to the table.
 * Deletions run inside nested scopes that collect those records and send one local broadcast when
 * the outermost scope closes. A static parse cache lets the label trigger reuse GpsData objects
 * during imports instead of parsing the stored text again.
 */
package net.fennetro.android.db;

import android.content.Intent;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.TaskMenuReplaceVariable;
import net.fennetro.android.util.FlavorDependentFactory;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.jdbc.NamedParameterPreparedStatement;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.poi.I_GpsDataResolver;
import net.fennetro.poi.PoiDeleteInfo;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ContactInfo;
import net.fennetro.util.FilterMatchItem;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataDiff;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataStructureHelper;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.GpsDatasDiff;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.PoiKey;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.Function;

/**
 * Every query and write goes through the DBClient2 passed to the constructor. Methods here often
 * call other public methods of this class from inside their lambdas, for example bindAndWrite
 * calling getPoiTaskByGUID, so one operation can run several nested execNoThrow calls.
 */
public class DBGpsData implements I_GpsDataResolver, I_DBClient {

    private static final Logger log = LoggerFactory.getLogger("DBGpsData");

    public static final String POI_INSTANCE_TABLE_NAME = "poi_instance";

    /**
     * Two statements in one string. The first creates the instance table, keyed by guid, where
     * each row holds up to three snapshots plus derived labels. The second creates an FTS5 table
     * with the trigram tokenizer over guid, labelNice and terms, so MATCH can find substrings of
     * three or more characters. Rows of the FTS table share their rowid with poi_instance rows,
     * and the triggers below keep that pairing.
     */
    public static final String POI_INSTANCE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS poi_instance(guid TEXT PRIMARY KEY, poiUniqueId     TEXT, parentGuid      TEXT default NULL, enmeaServerSync TEXT default NULL, enmeaLocalSave  TEXT default NULL, enmeaEditor     TEXT default NULL, syncflag        TEXT default '', labelSortable   TEXT default NULL, labelNice       TEXT default NULL, deletedLocally   INTEGER default 0);\n CREATE VIRTUAL TABLE poi_instance_fts USING fts5(guid, labelNice, terms, tokenize=\"trigram\");";

    /**
     * Index to speed up searching for POI instances by type (poiUniqueId).
     */
    public static final String POIS_POIUNIQUEID_INDEX = "CREATE INDEX IF NOT EXISTS poi_instance_uniqueid_index ON poi_instance(poiUniqueId);";
    /**
     * Index to speed up searching for children POI instances of a parent.
     */
    public static final String POIS_GROUPID_INDEX = " CREATE INDEX IF NOT EXISTS poi_instance_parentGuid_index ON poi_instance(parentGuid);";

    /**
     * Lets lookups and ordering on the display label use an index. labelNice is filled in by the
     * post_process_poi function, not by the write statements.
     */
    public static final String POIS_LABELNICE_INDEX = " CREATE INDEX IF NOT EXISTS poi_instance_labelnice_index ON poi_instance(labelNice);";

    /**
     * labelSortable is the sort key for the ordered instance lists and for the filtered pages.
     */
    public static final String POIS_LABELSORTABLE_INDEX = " CREATE INDEX IF NOT EXISTS poi_instance_labelsortable_index ON poi_instance(labelSortable);";

    /**
     * Composite index matching queries that filter on poiUniqueId and order by labelSortable, as
     * the sorted meta info query does.
     */
    public static final String POIS_UNIQUEID_SORTABLE_INDEX = " CREATE INDEX IF NOT EXISTS poi_instance_uniqueid_labelsortable_index ON poi_instance(poiUniqueId, labelSortable);";

    /**
     * Name of the FTS5 table created together with the instance table; filtered searches join it
     * on rowid.
     */
    public static final String POI_INSTANCE_FTS_INDEX_NAME = "poi_instance_fts";

    /**
     * Deletes the direct children of a deleted row only when their type is a poi-in-poi child, as
     * decided per row by is_poi_in_poi_child. Children of other types keep their parentGuid.
     */
    public static final String POI_IN_POI_CHILD_DELETE_TRIGGER = "CREATE TRIGGER IF NOT EXISTS poi_in_poi_child_delete "
            + "AFTER DELETE ON poi_instance " + "BEGIN   "
            + "DELETE FROM poi_instance WHERE parentGuid = OLD.guid AND   is_poi_in_poi_child(poiUniqueId); "
            + "END; ";

    /**
     * Passes the old column values of every deleted row to record_poi_deleted. That function
     * collects them only while a deletion scope is open, so deletions outside such a scope leave
     * no record.
     */
    public static final String POI_RECORD_DELETED_TRIGGER = "CREATE TRIGGER IF NOT EXISTS record_poi_deleted "
            + "AFTER DELETE ON poi_instance " + "BEGIN   "
            + "SELECT record_poi_deleted(OLD.guid, OLD.poiUniqueId, OLD.enmeaServerSync, OLD.enmeaLocalSave, OLD.enmeaEditor, is_poi_in_poi_child(OLD.poiUniqueId)); "
            + "END; ";

    /**
     * Inserts and snapshot updates both call post_process_poi with the snapshot that currently
     * takes precedence. post_process_poi writes only labelSortable, labelNice and the FTS table,
     * so the update trigger, which watches the three snapshot columns, does not fire again on
     * those writes. The delete trigger drops the FTS row that has the same rowid.
     */
    public static final String POI_FTS_INDEX_TRIGGERS = "CREATE TRIGGER IF NOT EXISTS post_process_poi_insert_trigger " +
            "AFTER INSERT ON "+POI_INSTANCE_TABLE_NAME+" BEGIN\n" +
            "  SELECT post_process_poi(NEW.rowid, NEW.guid, COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n" +
            "END;\n" +
            "\n" +
            "CREATE TRIGGER IF NOT EXISTS post_process_poi_update_trigger " +
            "AFTER UPDATE OF enmeaEditor, enmeaLocalSave, enmeaServerSync ON "+POI_INSTANCE_TABLE_NAME+" BEGIN\n" +
            "  SELECT post_process_poi(NEW.rowid, NEW.guid, COALESCE(NEW.enmeaEditor, NEW.enmeaLocalSave, NEW.enmeaServerSync));\n" +
            "END;\n" +
            "CREATE TRIGGER IF NOT EXISTS delete_from_fts_index_trigger " +
            "AFTER DELETE ON "+POI_INSTANCE_TABLE_NAME+" BEGIN \n" +
            "  DELETE FROM "+POI_INSTANCE_FTS_INDEX_NAME+" WHERE rowid=OLD.rowid;\n" +
            "END;\n";

    /**
     * SQL texts built once in initPreparedStatements and compiled through getOrPrepare on
     * whichever connection runs the write. They stay null until that method has run.
     */
    private String insertOrReplaceGpsDataStatement;

    private String insertOrIgnoreGpsDataStatement;

    private String updateServerSyncStatement;

    /**
     * Touches only rows that have neither a local save nor an editor snapshot, so this statement
     * never lets server data replace local edits.
     */
    private String updateServerSyncIfNotModifiedStatement;

    /**
     * Rewrites all three snapshots, the parent and the flag of an existing row; used by the merge
     * fallback in bindAndWrite.
     */
    private String updateEnmeaStateStatement;

    private String updateSyncFlagStatement;

    /**
     * The client is the only route to the database; this object holds no connection of its own.
     */
    public DBGpsData(DBClient2 dbClient) {
        this.dbClient = dbClient;
    }

    private DBClient2 dbClient;

    private static final String POIUNIQUEID_NUMBERRANGE_PLACEHOLDER = "__NUMBER_RANGE__";

    @Override
    public final void initPreparedStatements(PooledSQLiteConnection db) {

        // The first SQL text serves as the marker: once it is set, later calls return at once, so
        // the texts are built only one time.
        if (insertOrReplaceGpsDataStatement != null) {
            return;
        }

        // Both insert statements fill only the server synced column, which gets the GpsData
        // object. With REPLACE, an existing row is replaced as a whole, so its local and editor
        // snapshots are lost.
        insertOrReplaceGpsDataStatement ="INSERT OR REPLACE INTO "+POI_INSTANCE_TABLE_NAME+" "
            + " (guid, poiUniqueId , parentGuid , enmeaServerSync, syncflag) "
            + "VALUES(?,?,?,?,?)";

        // With IGNORE, an existing guid leaves the row untouched and executeUpdate reports zero
        // rows. bindAndWrite uses that zero to choose its update or merge path.
        insertOrIgnoreGpsDataStatement ="INSERT OR IGNORE INTO "+POI_INSTANCE_TABLE_NAME+" "
                + "(guid, poiUniqueId, parentGuid, enmeaServerSync, syncflag) "
                + "VALUES(?, ?, ?, ?, ?)";

        updateServerSyncStatement ="UPDATE "+POI_INSTANCE_TABLE_NAME+" SET enmeaServerSync=? WHERE guid=?";
        updateEnmeaStateStatement ="UPDATE "+POI_INSTANCE_TABLE_NAME+" SET poiUniqueId=?, parentGuid=?, enmeaServerSync=?, enmeaLocalSave=?, enmeaEditor=?, syncFlag=? WHERE guid=?";

        updateServerSyncIfNotModifiedStatement ="UPDATE "+POI_INSTANCE_TABLE_NAME+" SET enmeaServerSync=?, parentGuid=? WHERE guid=? AND enmeaLocalSave is null AND enmeaEditor is null";

        updateSyncFlagStatement ="update "+POI_INSTANCE_TABLE_NAME+" set syncflag=? where guid=?;";
    }

    @Override
    public void registerCustomFunctions(PooledSQLiteConnection db) {

        // Each registration creates new function objects. A failure to register one function is
        // reported, and the next one is still tried.
        try {
            Function.create(db.db(), "is_poi_in_poi_child", new Function() {

                // One-entry memo: consecutive calls with the same type id, as when one statement
                // scans many rows of a single type, skip the config lookup.
                private String lastPoiUniqueId = "";

                private int lastResult = 0;

                @Override
                protected void xFunc() throws SQLException {
                    // A wrong argument count raises an SQL error in the calling statement.
                    if (args() != 1) {
                        error("is_poi_in_poi_child expects one arguments (poiUniqueIdChild)");
                        return;
                    }
                    String poiUniqueId = value_text(0);
                    if (poiUniqueId.equals(lastPoiUniqueId)) {
                        result(lastResult);
                        return;
                    }
                    PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiUniqueId);
                    // A type without config yields 0 and is not memoised, so the previous memo
                    // stays valid.
                    if (poiConfig == null) {
                        result(0);
                        return;
                    }
                    int result = poiConfig.isPoiInPoiChild(PoiConfigManagerDB.getInstance()) ? 1 : 0;
                    // The memo is updated only after a config was found, so it always pairs an id
                    // with the result computed for it.
                    lastPoiUniqueId = poiUniqueId;
                    lastResult = result;
                    result(result);
                }
            }, 2048); // SQLITE_DETERMINISTIC
        } catch (Throwable tr) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", tr);
        }

        try {
            Function.create(db.db(), "record_poi_deleted", new Function() {

                @Override
                protected void xFunc() throws SQLException {
                    if (args() != 6) {
                        error("record_poi_deleted expects 6 arguments (guid, poiUniqueId, enmeaServerSync, enmeaLocalSave, enmeaEditor, isPoiInPoi)");
                        return;
                    }

                    // deletedPois is null outside a deletion scope; the function then records
                    // nothing and only returns SQL NULL.
                    if (deletedPois != null) {
                        // The trigger passes enmeaServerSync, enmeaLocalSave and enmeaEditor as
                        // arguments 2, 3 and 4. Reading them as 4, 3, 2 gives the precedence
                        // editor, local save, server synced, and the first non-empty one goes into
                        // the delete info.
                        final String[] enmeas = { value_text(4), value_text(3), value_text(2) };
                        String enmea = null;
                        for (String e : enmeas) {
                            if (e != null && e.length() > 0) {
                                enmea = e;
                                break;
                            }
                        }
                        // The sixth argument is the poi-in-poi flag as 0 or 1, turned into a
                        // boolean.
                        PoiDeleteInfo deleteInfo = FlavorDependentFactory.createPoiDeleteInfo(value_text(0), value_text(1),
                                enmea, value_int(5) > 0);
                        deletedPois.add(deleteInfo);
                    }

                    // The trigger ignores the return value, so SQL NULL is returned.
                    result();
                }
            });
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
        }

        try {
            Function.create(db.db(), "post_process_poi", new Function() {

                @Override
                protected void xFunc() throws SQLException {
                    // A wrong argument count raises an SQL error in the statement that fired the
                    // trigger.
                    if (args() != 3) {
                        error("create_fts_terms expects 3 argument (rowid, guid, enmea)");
                        return;
                    }

                    long rowid = value_long(0);
                    String guid = value_text(1);
                    String enmea = value_text(2);

                    // A row without any snapshot text gets no labels and no search terms.
                    if (enmea == null || enmea.isEmpty()) {
                        result("");
                        return;
                    }

                    try {
                        // Reuses an object parsed earlier during an import to avoid parsing the
                        // same data again for every trigger call.
                        // The cached object holds server data, so it is used only when no local
                        // or editor snapshot takes precedence.
                        GpsData gpsData = getGpsDataFromParserCache(guid);
                        // The count is zero when the row has a local or editor snapshot. In that
                        // case the cached server object is dropped and the text passed in, which
                        // is that preferred snapshot, is parsed instead.
                        if (gpsData != null && DbUtil.queryForLong(CrashReportSenderFennetro.instance(), db.db(),
                                "SELECT COUNT(*) FROM " + POI_INSTANCE_TABLE_NAME + " WHERE rowid=? AND enmeaEditor IS NULL AND enmeaLocalSave IS NULL", rowid) == 0) {
                            gpsData = null;
                        }
                        if (gpsData == null) {
                            gpsData = new GpsData(enmea);
                        }

                        // Compute poi specific labels
                        PoiConfig poiConfig = PoiConfigManagerDB.instance().getPoiConfig(gpsData.getPoiUniqueId());
                        // Poi-in-poi children get labels but no FTS row. They therefore never
                        // match full-text searches or the filtered queries that join the FTS
                        // table.
                        boolean isPoiInPoi = poiConfig != null && poiConfig.isPoiInPoiChild(PoiConfigManagerDB.instance());
                        String labelNiceStr = null;
                        String labelSortable = null;
                        if (poiConfig != null) {
                            // Both labels come from the type's config, one for display and one for
                            // sorting. Without a config both stay null, so fixEmptyPoiLabels will
                            // pick the row again.
                            labelNiceStr = TaskMenuReplaceVariable.getFormattedLabel(poiConfig, gpsData, false);
                            labelSortable = TaskMenuReplaceVariable.getFormattedLabel(poiConfig, gpsData, true);
                        }
                        // Addresses the row by the rowid the trigger passed in, which also holds
                        // during the insert that fired it.
                        PreparedStatement updatePoiStatement = db.getOrPrepare(
                                "UPDATE " + POI_INSTANCE_TABLE_NAME + " SET labelSortable=?, labelNice=? WHERE rowid=?");
                        DbUtil.execSQL(CrashReportSenderFennetro.instance(), updatePoiStatement, labelSortable, labelNiceStr, rowid);

                        if (!isPoiInPoi) {
                            String terms = createSearchIndexTerms(gpsData);
                            // INSERT OR REPLACE keyed by rowid rewrites the search row when a
                            // snapshot update fires the trigger again, instead of adding a second
                            // row for the same POI.
                            PreparedStatement insertFtsStatement = db.getOrPrepare("INSERT OR REPLACE INTO "
                                    + POI_INSTANCE_FTS_INDEX_NAME + " (rowid, guid, labelNice, terms) VALUES(?, ?, ?, ?)");
                            DbUtil.execSQL(CrashReportSenderFennetro.instance(), insertFtsStatement, rowid, gpsData.getGuid(), labelNiceStr, terms);
                        }
                    } catch (Throwable t) {
                        CrashReportSenderFennetro.instance().onExceptionMainThread(DBGpsData.this, "", t);
                        result("");
                    }
                }
            });
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
        }
    }

    @Override
    public void onCreate(PooledSQLiteConnection db) {
        // Order matters: the table must exist before its indexes and triggers are created on it.
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POI_INSTANCE_TABLE_CREATE);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POIS_LABELNICE_INDEX);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POIS_LABELSORTABLE_INDEX);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POIS_UNIQUEID_SORTABLE_INDEX);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POIS_POIUNIQUEID_INDEX);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POIS_GROUPID_INDEX);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POI_IN_POI_CHILD_DELETE_TRIGGER);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POI_RECORD_DELETED_TRIGGER);
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), db.db(), POI_FTS_INDEX_TRIGGERS);

    }

    /**
     * Builds the terms column of the search row from the CSV form of each trivial attribute value
     * and every value of each parsable vCard blob, each followed by one space. Other value kinds
     * are left out. For example, trivial values Main St and 42 give "Main St 42 ". When
     * getPoi(true) returns null, the result is empty.
     */
    private String createSearchIndexTerms(GpsData gpsData) {

        PoiInfo poiInfo = gpsData.getPoi(true);
        if (poiInfo == null) {
            return "";
        }
        StringBuilder terms = new StringBuilder();
        Map<String, GpsDataAttribValue> valueMap = poiInfo.getValueMap();
        for (GpsDataAttribValue attribValue : valueMap.values()) {
            if (attribValue instanceof GpsDataTrivialValue) {
                // Trivial values are indexed as they are
                terms.append(attribValue.toCsvValue());
                terms.append(" ");
            } else if (attribValue instanceof BlobInfo) {
                BlobInfo blobInfo = (BlobInfo) attribValue;
                if ("text/vcard".equals(blobInfo.getMimeType()) && blobInfo.hasData()) {
                    // Extract contact email, phone number etc for indexing
                    try {
                        ContactInfo contactInfo = new ContactInfo(blobInfo);
                        Map<String,Object> contactMap = contactInfo.toMap();
                        Collection<Object> values = contactMap.values();
                        for (Object value : values) {
                            terms.append(value.toString());
                            terms.append(" ");
                        }
                    } catch (Throwable e) {
                        log.error("Failed to parse contact info for search index");
                        e.printStackTrace();
                    }
                }
            }
        }
        return terms.toString();
    }

    /**
     * Get the children POIs that shall be deleted, if the parent element is deleted. Will only work if postFeature is first saved locally, so the
     * deletedLocally flag is set.
     */
    public List<EnmeaState> getPoiInPoiChildrenDeletedLocally(String postFeatureParentGuid) {
        // Rows qualify only when they are flagged deletedLocally and their type is a poi-in-poi
        // child; the type test calls the registered SQL function once per row.
        final String sourceEnmeaPoiTaskByGUID = "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" "
                + "WHERE parentGuid = ? AND deletedLocally > 0 AND is_poi_in_poi_child(poiUniqueId)";
        return dbClient.execNoThrow(c -> {
            ArrayList<EnmeaState> result = new ArrayList<>();
            ResultSet selectResult = null;
            try {
                selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sourceEnmeaPoiTaskByGUID,
                        postFeatureParentGuid);
                while (selectResult.next()) {
                    EnmeaState enmeaState = loadFromCursor(selectResult);
                    // Rows that loadFromCursor cannot turn into a state come back as null and are
                    // skipped.
                    if (enmeaState != null) {
                        result.add(enmeaState);
                    }
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), selectResult);
                selectResult = null;
            }
            return result;
        });
    }

    /**
     * Get all POIs having the given parentGuid, optionally only the poi-in-poi children.
     */
    public List<EnmeaState> getChildren(String parentGuid, boolean filterPoiInPoiChild) {
        // The poi-in-poi condition is appended only on request. Otherwise every row pointing at
        // the parent is returned, including a row whose parentGuid equals its own guid.
        final String sourceEnmeaPoiTaskByGUIDSql = "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" "
                + "WHERE parentGuid = ? "+(filterPoiInPoiChild ? " AND is_poi_in_poi_child(poiUniqueId)":"");
        return dbClient.execNoThrow(c -> {
            ArrayList<EnmeaState> result = new ArrayList<>();
            ResultSet selectResult = null;
            try {
                selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sourceEnmeaPoiTaskByGUIDSql,
                        parentGuid);
                while (selectResult.next()) {
                    EnmeaState enmeaState = loadFromCursor(selectResult);
                    if (enmeaState != null) {
                        result.add(enmeaState);
                    }
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), selectResult);
                selectResult = null;
            }
            return result;
        });
    }

    /**
     * Get instances for an INPUT (or parent POI Unique ID)
     */
    public List<EnmeaState> getPoiInstances(String poiUniqueId, boolean sorted) {
        // GLOB treats the argument as a case-sensitive pattern in which * and ? are wildcards, so
        // an id without such characters matches only itself.
        final String sql = sorted ? "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" "
                + "WHERE poiUniqueId GLOB ? ORDER BY labelSortable ASC" : "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" "
                + "WHERE poiUniqueId GLOB ?";

        return dbClient.execNoThrow(c -> {
            ArrayList<EnmeaState> instances = new ArrayList<>();
            ResultSet result = null;
            try {
                result = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sql,
                        poiUniqueId);
                while (result.next()) {
                    EnmeaState task = loadFromCursor(result);
                    if (task != null) {
                        instances.add(task);
                    }
                }
            } catch (Throwable tr) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", tr);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), result);
            }
            return instances;
        });
    }

    /**
     * Get meta info for an INPUT (a mapping of each POI guid to its label, which may not be unique). Cheaper than {@link #getPoiInstances(String, boolean)}
     */
    public Map<String, String> getPoiInstanceMetaInfo(String poiUniqueId, boolean sorted) {
        // Unlike getPoiInstances, this compares with =, so wildcard characters in the id are taken
        // literally.
        final String sql = sorted
                ? "SELECT " + "guid, labelNice FROM " + POI_INSTANCE_TABLE_NAME + " "
                + "WHERE poiUniqueId=? ORDER BY labelSortable ASC"
                : "SELECT " + "guid, labelNice FROM " + POI_INSTANCE_TABLE_NAME + " "
                + "WHERE poiUniqueId=?";

        return dbClient.execNoThrow(c -> {
            // LinkedHashMap keeps the SQL order, so the sorted variant yields guids in label
            // order. Since guid is the primary key, no entry is overwritten.
            Map<String, String> metaInfoMap = new LinkedHashMap<>();
            ResultSet result = null;
            try {
                // Labels are filled in first; otherwise rows with null labels would show a null
                // label and, because NULL sorts first in ascending order, lead the sorted list.
                fixEmptyPoiLabels(poiUniqueId);
                result = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sql,
                        poiUniqueId);
                while (result.next()) {
                    metaInfoMap.put(result.getString(1), result.getString(2));
                }
            } catch (Throwable tr) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", tr);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), result);
            }
            return metaInfoMap;
        });
    }

    /**
     * Get List of POI instances filtered by attribute value comparison
     */
    public List<EnmeaState> getPoiInstances(String poiUniqueId, JsQueryFilter filter) {

        return dbClient.execNoThrow(c -> {

            // Without usable filters, this falls back to the sorted, GLOB-based overload.
            if (filter == null || !filter.hasFilters()) {
                return getPoiInstances(poiUniqueId, true);
            }

            ArrayList<EnmeaState> instances = new ArrayList<>();
            ResultSet result = null;
            try {

                StringBuilder sql = new StringBuilder("SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" "
                        + "WHERE poiUniqueId=?");
                List<String> parameters = new ArrayList<>();
                parameters.add(poiUniqueId);

                PoiConfig poiConfig = PoiConfigManagerDB.instance().getPoiConfig(poiUniqueId);
                for (FilterMatchItem match : filter.getFilters()) {
                    String value = match.getValue();
                    // The GLOB pattern depends on the filter type. For the value Ber, startsWith
                    // gives Ber*, contains gives *Ber*, and any other type must match the whole
                    // value. Wildcard characters inside the value keep their GLOB meaning.
                    if (match.isOfType("startsWith")) {
                        value = value + "*";
                    } else if (match.isOfType("contains")) {
                        value = "*" + value + "*";
                    }

                    // The JSON path is chosen in this order: a key that already is a path, then
                    // the path from the key's attribute config, then a fallback. In the fallback,
                    // keys starting with @ map to $.poi. plus the stripped input id, legacy
                    // standard keys map to $.std., and anything else maps to $.poi.
                    String jsonPath = null;
                    if (PathId.isPath(match.getKey())) {
                        jsonPath = "$." + match.getKey();
                    } else if (poiConfig != null) {
                        PoiAttribConfig attribConfig = poiConfig.getPoiAttribConfig(match.getKey());
                        if (attribConfig != null) {
                            jsonPath = "$." + attribConfig.getGpsDataPathId(PoiConfigManagerDB.instance()).getPathStr();
                        }
                    }
                    if (jsonPath == null) {
                        if (match.getKey().startsWith("@")) { // Attribute
                            jsonPath = "$.poi." + PoiKey.parse(match.getKey()).getInputIdStripped();
                        } else if (GpsDataStructureHelper.isForStdLegacy(match.getKey(), null)) {
                            jsonPath = "$.std." + match.getKey();
                        } else {
                            jsonPath = "$.poi." + match.getKey();
                        }
                    }
                    // Each filter adds one condition with two parameters, path and pattern,
                    // appended in the same order as its placeholders; all conditions are ANDed.
                    // This query has no ORDER BY, unlike the unfiltered fallback.
                    sql.append(" AND json_extract(").append("COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)").append(", ?) GLOB ?");
                    parameters.add(jsonPath);
                    parameters.add(value);
                }
                result = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sql.toString(), parameters.toArray(new Object[parameters.size()]));

                while (result.next()) {
                    EnmeaState task = loadFromCursor(result);
                    if (task != null) {
                        instances.add(task);
                    }
                }
            } catch (Throwable tr) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", tr);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), result);
            }
            return instances;
        });
    }

    /**
     * Get the name of the automatically created index for the given attribute.
     */
    private String getAutoIndexName(PoiAttribConfig poiConfigInstanceValue) {
        // The name is wrapped in single quotes so that characters from the path, such as dots,
        // stay inside one name.
        return "'idx_auto_" + poiConfigInstanceValue.getGpsDataPathId(PoiConfigManagerDB.instance()).getPathStr() + "'";
    }

    /**
     * Creates the specified attribute value as an index. Can be used to speed up certain queries (e.g. sorting by this attribute). This method is idempotent,
     * i.e. can be called on an already indexed attribute safely.
     */
    public void ensureIndexed(PoiAttribConfig poiConfigInstanceValue) {
        // Creates a partial index on the JSON value of the preferred snapshot, limited to rows of
        // the attribute's type. The path and the type id go into the SQL text literally.
        dbClient.execNoThrow(c -> {
            final String indexName = getAutoIndexName(poiConfigInstanceValue);
            String jsonPath = "$." + poiConfigInstanceValue.getGpsDataPathId(PoiConfigManagerDB.instance()).getPathStr();
            String sql = "CREATE INDEX " + indexName + " ON poi_instance(json_extract(" + "COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)" + ", '"
                           + jsonPath + "')) WHERE poiUniqueId='" + poiConfigInstanceValue.getPoiConfig().getPoiUniqueId() + "'";
            try {
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), c.db(), sql);
                log.info("Created index " + indexName + ". Analyzing table to make sure it is used...");
                // Analyze so that the partial index is picked up by the query optimizer
                DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), c.db(), "ANALYZE " + indexName);
                log.info("Done analyzing index " + indexName);
            } catch (SQLException e) {
                log.info("Index " + indexName + " already exists");
            }

            // The lambda must return a value; the 0 is ignored.
            return 0;
        });
    }

    /**
     * Computes labels. This can be quite expensive, so not executed on query time.
     */
    public void refreshPoiLabels(String poiUniqueId) {
        log.info("Refreshing labels for " + poiUniqueId);
        dbClient.execNoThrow(tx -> {
            try {
                tx.beginTransaction();
                // Selecting post_process_poi makes SQLite call the function once for each stepped
                // row, so the loop that only counts rows is what does the work.
                ResultSet results = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), tx.db(),
                        "SELECT post_process_poi(ROWID, guid, COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)) FROM poi_instance WHERE poiUniqueId=?",
                        poiUniqueId);
                long numPoisUpdated = 0;
                while (results.next()) {
                    ++numPoisUpdated;
                }
                if (numPoisUpdated > 0) {
                    log.info("Updated " + numPoisUpdated + " POI labels, poiUniqueId=" + poiUniqueId);
                }
                DbUtil.closeResultSet(CrashReportSenderFennetro.instance(), results);
                // One transaction covers the whole type, so labels and search rows change
                // together, and a failure rolls all of them back.
                tx.commitTransaction();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionThread(this, "Failed to refresh poi labels", t);
                tx.rollbackTransaction();
            }
            return null;
        });

        // Notify POI lists gui
        final Intent broadcastIntent = new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
        // The broadcast goes out even when the refresh failed and was rolled back.
        broadcastIntent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS", new String[] { poiUniqueId });
        LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(broadcastIntent);
        log.info("Done refreshing labels for " + poiUniqueId);
    }

    public void updatePoiLabelsByGuid(String guid) {
        // Same work as refreshPoiLabels, but for a single row and without counting, logging or
        // broadcast.
        dbClient.execNoThrow(tx -> {
            try {
                tx.beginTransaction();
                ResultSet results = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), tx.db(),
                        "SELECT post_process_poi(ROWID, guid, COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)) FROM poi_instance WHERE guid=?",
                        guid);
                // This loop must step through the result set, because the function only runs as
                // rows are stepped.
                while (results.next()) {
                    // Stepping through the rows runs post_process_poi for each of them
                }
                DbUtil.closeResultSet(CrashReportSenderFennetro.instance(), results);
                tx.commitTransaction();
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionThread(this, "Failed to refresh poi labels", t);
                tx.rollbackTransaction();
            }
            return null;
        });
    }

    public void fixEmptyPoiLabels(final String poiUniqueId) {
        // Only rows missing either label are processed; a null or empty poiUniqueId widens this to
        // all types. For example, rows imported before their type had a config get their labels on
        // the first call after the config exists.
        final boolean poiUniqueIdProvided = (poiUniqueId != null && poiUniqueId.length() > 0);
        dbClient.execNoThrow(tx -> {
            try {
                tx.beginTransaction();
                String fixNiceLabelsSql = "SELECT post_process_poi(ROWID, guid, COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)) FROM poi_instance WHERE (labelNice is NULL OR labelSortable is NULL )";
                // A second query text is needed because the type condition has its own bound
                // parameter.
                if (poiUniqueIdProvided) {
                    fixNiceLabelsSql = "SELECT post_process_poi(ROWID, guid, COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)) FROM poi_instance WHERE (labelNice is NULL OR labelSortable is NULL ) AND poiUniqueId=?";
                }
                ResultSet results;
                if (poiUniqueIdProvided) {
                    results = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), tx.db(), fixNiceLabelsSql, poiUniqueId);
                } else {
                    results = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), tx.db(), fixNiceLabelsSql);
                }
                long numPoisUpdated = 0;
                while (results.next()) {
                    ++numPoisUpdated;
                }
                if (numPoisUpdated > 0) {
                    log.info("Fixed " + numPoisUpdated + " empty POI labels, poiUniqueId=" + poiUniqueId);
                }
                DbUtil.closeResultSet(CrashReportSenderFennetro.instance(), results);
                tx.commitTransaction();
            } catch (Throwable t) {
                tx.rollbackTransaction();
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            }
            return null;
        });
    }

    /**
     * Find the POI instance having given guid.
     */
    public EnmeaState getPoiTaskByGUID(String guid) {
        // guid is the primary key, so at most one row is read. Locally deleted rows are returned
        // too, unlike in getGpsDataForReading.
        final String sourceEnmeaPoiTaskByGUIDSql = "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" "
                + "WHERE guid=?";
        return dbClient.execNoThrow(c -> {
            ResultSet selectResult = null;
            try {
                final PreparedStatement sourceEnmeaPoiTaskByGUID = c.getOrPrepare(sourceEnmeaPoiTaskByGUIDSql);
                selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), sourceEnmeaPoiTaskByGUID, guid);
                if (selectResult.next()) {
                    return loadFromCursor(selectResult);
                }
            } catch (Throwable e) {
                log.error("SELECT parentGuid failed for guid " + guid + ": " + e.toString());
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeResultSet(CrashReportSenderFennetro.instance(), selectResult);
                selectResult = null;
            }
            return null;
        });
    }

    /**
     * Extracts data from database for reading. So the returned object is NOT updated when you change data in database.
     */
    public EnmeaState getGpsDataForReading(String guid) {
        if (guid == null) {
            return null;
        }
        // Rows flagged deletedLocally are hidden here, so a locally deleted POI reads as absent.
        final String getGpsDataForReadingSql = "SELECT enmeaEditor, enmeaLocalSave, enmeaServerSync FROM "+POI_INSTANCE_TABLE_NAME+" WHERE guid=? AND deletedLocally=0";
        return dbClient.execNoThrow(c -> {
            ResultSet selectResult = null;
            try {
                final PreparedStatement getGpsDataForReading = c.getOrPrepare(getGpsDataForReadingSql);
                selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), getGpsDataForReading, guid);
                if (selectResult != null && selectResult.next()) {
                    // Snapshots are tried in precedence order: editor, local save, server synced.
                    // Text shorter than three characters, or text that does not parse, falls
                    // through to the next snapshot.
                    String[] enmeas = { selectResult.getString(1), selectResult.getString(2), selectResult.getString(3) };
                    for (String enmea : enmeas) {
                        if (enmea != null && enmea.length() >= 3) {
                            GpsData gpsData = GpsData.parseOneCsvOrJson(enmea, false);
                            if (gpsData != null) {
                                // The same parsed object fills all three slots, and the state is
                                // marked read only; it reflects the row only at the time of
                                // reading.
                                EnmeaState enmeaState = new EnmeaState(gpsData, gpsData, gpsData, null, null, false);
                                enmeaState.setReadOnly(true);
                                return enmeaState;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeResultSet(CrashReportSenderFennetro.instance(), selectResult);
                selectResult = null;
            }
            return null;
        });
    }

    /**
     * Creates a new enmeastate editable object for a newly locally created enmea data object (the first instance of the given POI)
     *
     * @param gpsData
     * @param parentGuid
     * @return
     */
    public static EnmeaState createEnmeaStateLocalCreated(GpsData gpsData, String parentGuid) {
        // Only the second of the three snapshot slots is filled; the state gets sync flag NEW and
        // is not marked deleted.
        return new EnmeaState(null, gpsData, null, parentGuid, SyncFlagEnum.NEW, false);
    }

    /**
     * Creates a new enmeastate object for a newly created enmea data object (the first instance of the given POI), to be written into DB by the Android app after
     * it has been saved in the Editor.
     *
     * @param gpsData
     * @param parentGuid
     * @return
     */
    public static EnmeaState createEnmeaStateEditorCreated(GpsData gpsData, String parentGuid) {
        // Only the third of the three snapshot slots is filled; the state gets sync flag NEW and
        // is not marked deleted.
        return new EnmeaState(null, null, gpsData, parentGuid, SyncFlagEnum.NEW, false);
    }

    /**
     * Reads columns by position, so every caller's SELECT must list enmeaServerSync,
     * enmeaLocalSave, enmeaEditor, parentGuid, syncflag and deletedLocally in exactly that order.
     * Any failure yields null, and callers skip null states.
     */
    private EnmeaState loadFromCursor(ResultSet cur) {
        try {
            String enmeaServerSyncStr = cur.getString(1);
            String enmeaLocalSaveStr = cur.getString(2);
            String enmeaEditorStr = cur.getString(3);

            // Remove left-over invalid NULL data
            if (enmeaServerSyncStr == null && enmeaLocalSaveStr == null && enmeaEditorStr == null) {
                log.error("Removing left-over NULL GPSData that should not have been here at all");
                // The DELETE removes every row whose three snapshots are null, not only the
                // current one, and the caller gets null for this row.
                dbClient.execNoThrow(c -> {
                    DbUtil.execSQL(CrashReportSenderFennetro.instance(), c.db(),
                            "DELETE FROM " + POI_INSTANCE_TABLE_NAME + " WHERE enmeaServerSync IS NULL AND enmeaLocalSave IS NULL AND enmeaEditor IS NULL");
                    return null;
                });
                return null;
            }

            String parentGuid = cur.getString(4);
            String syncFlagStr = cur.getString(5);
            int deletedLocallyNum = cur.getInt(6);

            // An unknown syncflag text is reported and leaves the flag null instead of failing the
            // row; a NULL column also gives a null flag.
            SyncFlagEnum syncFlag = null;
            try {
                if (syncFlagStr != null) {
                    syncFlag = SyncFlagEnum.valueOf(syncFlagStr);
                }
            } catch (Throwable e1) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e1);
            }

            // Any nonzero deletedLocally counts as deleted.
            return new EnmeaState(enmeaServerSyncStr, enmeaLocalSaveStr, enmeaEditorStr, parentGuid, syncFlag, deletedLocallyNum != 0);
        } catch (Throwable e) {

            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            return null;

        }
    }

    /**
     * Update the sync state of the given POI in local DB.
     *
     * @return false if no guid was given
     */
    public boolean updateSyncFlagByGuid(String poiGuid, SyncFlagEnum syncFlagEnum) {
        // A null flag is stored as NEW. The result only tells whether a guid was given: it is
        // still true when no row matches or the update fails.
        if (poiGuid == null) {
            return false;
        }
        if (syncFlagEnum == null) {
            syncFlagEnum = SyncFlagEnum.NEW;
        }
        final String syncFlagStr = syncFlagEnum.toString();
        dbClient.execNoThrow(c -> {
            DbUtil.executeUpdateWithParams(CrashReportSenderFennetro.instance(), c.getOrPrepare(updateSyncFlagStatement), syncFlagStr, poiGuid);
            return null;
        });
        return true;
    }

    /**
     * Insert or update the GPS data. NOTE: when you update existing data, pay attention to the sync status of existing data, so you do NOT accidentally overwrite
     * locally-edited GPS data coming from server
     *
     * @param replaceExisting
     *            true to replace an existing row, false to keep it and merge the given data into it.
     * @return number of affected rows, -1 on failure, -2 if no data was given
     */
    private long bindAndWrite(PooledSQLiteConnection c, GpsData gpsData, boolean replaceExisting, GpsDataDiff differenceFromServerSync) {
        long rowsAffected = 0;
        if (gpsData == null) {
            return -2;
        }

        // Only cache (and clear afterwards) if the caller has not cached this data already
        boolean hisSelfCachedThisImport = getGpsDataFromParserCache(gpsData.getGuid()) == null;

        //Core parts
        String parentGuid = gpsData.getParentGuid();
        // For example, an empty string or a two-character id is stored as NULL, which makes the
        // row top level.
        if(parentGuid != null && parentGuid.length() < 3){ // Parent guid cannot be that short at all!
            parentGuid = null;
        }

        String poiUniqueId = gpsData.getPoiUniqueId();
        // A missing type id is stored as an empty string rather than NULL.
        if(poiUniqueId == null) {
            poiUniqueId = "";
        }
        // Sync state text is turned into a flag, with NEW as the default.
        SyncFlagEnum sourceSyncState = SyncFlagEnum.valueOf(gpsData.getSyncState(), SyncFlagEnum.NEW);

        final String guid = gpsData.getGuid();

        try {
            // Caching before the insert lets the post_process_poi trigger fired by that insert
            // reuse this object instead of parsing the bound text.
            if (hisSelfCachedThisImport) {
                putGpsDataInParserCache(gpsData);
            }

            //write to db
            final String statementStr = replaceExisting ? insertOrReplaceGpsDataStatement : insertOrIgnoreGpsDataStatement;
            final PreparedStatement stmt = c.getOrPrepare(statementStr);
            DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt, guid, poiUniqueId, parentGuid, gpsData, sourceSyncState.toString());
            rowsAffected = stmt.executeUpdate();
            stmt.clearParameters();

            // Taken only when the insert was ignored and no diff was supplied. The statement
            // matches only rows without local or editor snapshots, so a second zero means the row
            // carries local edits.
            if (!replaceExisting && rowsAffected <= 0 && differenceFromServerSync == null) {
                // Row already exists: update server synced data unless it was modified locally
                final PreparedStatement stmt2 = c
                                                        .getOrPrepare(updateServerSyncIfNotModifiedStatement);
                DbUtil.bindParameters(CrashReportSenderFennetro.instance(), stmt2, gpsData, parentGuid, gpsData.getGuid());
                rowsAffected = stmt2.executeUpdate();
                stmt2.clearParameters();
            }

            // Fallback: merge with existing GPS data to avoid losing locally modified data
            if (!replaceExisting && rowsAffected <= 0) {
                EnmeaState existingState = getPoiTaskByGUID(gpsData.getGuid());
                if (existingState != null) {
                    GpsData existingLocal = existingState.getGpsDataLocal();
                    GpsData existingEditor = existingState.getGpsDataEditor();
                    GpsData existingServerSynced = existingState.getGpsDataServerSynced();
                    // With a supplied diff, the keys to merge come from it; otherwise they come
                    // from comparing the new data with the stored server snapshot.
                    GpsDataDiff gpsDataDiff = differenceFromServerSync != null ? differenceFromServerSync
                                                         : gpsData.getDifferenceFromOlder(existingServerSynced);
                    // A key is copied into the local and editor snapshots only where they still
                    // hold the old server value. Example: server name A, local A, editor B and
                    // incoming C give local C, editor B, server C.
                    for (String diffKey : gpsDataDiff.getDiffSet()) {
                        // Compare with old serverSync to find out what has been changed locally
                        if (existingLocal != null && existingServerSynced != null) {
                            String syncShould = existingServerSynced.getInfo(diffKey, "");
                            String syncIs = existingLocal.getInfo(diffKey, "");
                            if (syncIs.equals(syncShould)) {
                                // Just update local, nothing has been locally modified
                                existingLocal.putInfo(diffKey, gpsData.getInfo(diffKey));
                            }
                        }
                        if (existingEditor != null && existingServerSynced != null) {
                            String syncShould = existingServerSynced.getInfo(diffKey, "");
                            String syncIs = existingEditor.getInfo(diffKey, "");
                            if (syncIs.equals(syncShould)) {
                                // Just update editor, nothing has been modified in the editor
                                existingEditor.putInfo(diffKey, gpsData.getInfo(diffKey));
                            }
                        }
                        // The server snapshot always takes every diff key, so the next comparison
                        // starts from the new server values.
                        if (existingServerSynced != null) {
                            existingServerSynced.putInfo(diffKey, gpsData.getInfo(diffKey));
                        }
                    }
                    PreparedStatement updateEnmeaStateStatement2 = c.getOrPrepare(updateEnmeaStateStatement);
                    // The merged row is written back with all three snapshots and flagged CHANGED.
                    // Because this sets the snapshot columns, the update trigger fires and
                    // refreshes labels and search terms.
                    rowsAffected = DbUtil.executeUpdateWithParams(CrashReportSenderFennetro.instance(), updateEnmeaStateStatement2, poiUniqueId, parentGuid,
                            existingServerSynced, existingLocal, existingEditor, SyncFlagEnum.CHANGED.toString(), gpsData.getGuid());
                } else {
                    // The insert was ignored but no row could be read: reported as -1.
                    rowsAffected = -1;
                }
            }
        } catch (Throwable t) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            rowsAffected = -1;
        } finally {
            // The cache is cleared only if this call filled it, so objects a caller cached for a
            // whole batch survive each single write.
            if (hisSelfCachedThisImport) {
                clearGpsDataParserCache();
            }
        }
        return rowsAffected;
    }

    public boolean addOrReplacePoi(GpsData gpsData) {
        // Replace mode: the given data becomes the row's server snapshot. The result is true when
        // at least one row was written.
        return dbClient.execNoThrow(c -> {
            return bindAndWrite(c, gpsData, true, null) > 0;
        });
    }

    /**
     * Update existing POI but do NOT add new one. Can be safely called from any thread.
     *
     * @param gpsData
     */
    public void updatePoiIfExists(GpsData gpsData) {
        dbClient.execNoThrow(c -> {
            // The existence check keeps the ignore-mode insert from creating a new row; an
            // existing row is updated or merged as bindAndWrite describes.
            if (getPoiTaskByGUID(gpsData.getGuid()) != null) {
                bindAndWrite(c, gpsData, false, null);
            }
            return null;
        });
    }

    /**
     * Static, so shared by all instances and connections; every access locks on the map. Entries
     * are keyed by guid, and a later put for the same guid replaces the earlier object.
     */
    private static HashMap<String, GpsData> gpsDataParsedImportCache = new HashMap<String, GpsData>();

    /**
     * Put the parsed GpsData in cache to avoid repeated parsing when the data is re-indexed
     *
     * @param gpsData
     */
    public void putGpsDataInParserCache(GpsData gpsData) {
        synchronized (gpsDataParsedImportCache) {
            gpsDataParsedImportCache.put(gpsData.getGuid(), gpsData);
        }
    }

    /**
     * Get the cached parsed GpsData for the given guid, or null if not cached.
     *
     * @param guid
     * @return
     */
    public GpsData getGpsDataFromParserCache(String guid) {
        synchronized (gpsDataParsedImportCache) {
            return gpsDataParsedImportCache.get(guid);
        }
    }

    public void clearGpsDataParserCache() {
        synchronized (gpsDataParsedImportCache) {
            gpsDataParsedImportCache.clear(); // clear it immediately
        }
    }

    /**
     * Adds POIs to DB that have been downloaded from server.
     *
     * @param gpsDataList
     */
    public boolean addOrReplacePoisFromServer(final List<GpsData> gpsDataList, final GpsDatasDiff differenceToServerSync) {
        if (gpsDataList == null) {
            return false;
        }

        // Remember the GpsData objects so we do not need expensive re-parsing e.g. when re-creating index
        gpsDataList.stream().forEach(gpsData -> {
            putGpsDataInParserCache(gpsData);
        });

        // A null result from execNoThrow counts as a failed import.
        final boolean imported = Boolean.TRUE.equals(dbClient.execNoThrow(c -> {
            try {
                c.beginTransaction();
                int counter = 0;
                HashSet<String> parentGuids = new HashSet<String>();
                for (int i = 0; i < gpsDataList.size(); i++) {
                    GpsData poiInfo = gpsDataList.get(i);
                    String guid = poiInfo.getGuid();
                    ResultSet results = null;
                    // A per-guid diff is passed only when the batch diff has one for this guid;
                    // otherwise bindAndWrite works out the changes itself.
                    GpsDataDiff gpsDataDiff = differenceToServerSync != null && differenceToServerSync.hasDiff(guid)
                                                      ? differenceToServerSync.getDiff(guid)
                                                      : null;
                    bindAndWrite(c, poiInfo, false, gpsDataDiff);
                    try {
                        // The anchor is the written row itself, taken only when it has a parent.
                        // Each step adds the row named by the previous row's parentGuid, up to
                        // level 10. The set therefore holds the POI and up to nine ancestors, and
                        // the level cap ends the walk even if parent links form a loop.
                        results = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.getOrPrepare(
                                "WITH RECURSIVE parents(guid, parentGuid, level) AS (SELECT p1.guid, p1.parentGuid, 1 FROM poi_instance p1 WHERE p1.guid=? AND p1.parentGuid is not null UNION SELECT p2.guid, p2.parentGuid, level+1 FROM poi_instance p2 INNER JOIN parents ON p2.guid=parents.parentGuid AND level < 10) SELECT guid FROM parents"),
                                guid);
                        while (results.next()) {
                            String parentGuid = results.getString(1);
                            parentGuids.add(parentGuid);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        DbUtil.closeResultSet(CrashReportSenderFennetro.instance(), results);
                    }

                    // The counter is tested before it is incremented, so commits happen after the
                    // 1st, 51st, 101st item and so on. With 120 items that means three
                    // intermediate commits plus the final one. Work already committed stays even
                    // if a later failure rolls the open transaction back.
                    if (counter++ % 50 == 0) {
                        // Commit from time to time in order not to use up too much memory.
                        c.commitTransaction();
                        log.info("Committing intermediate transaction after " + counter + " written POIs");
                        Thread.yield(); // Also let other threads do their job
                        c.beginTransaction();
                    }
                }
                // Update the labels of the parents of all written POIs
                for (String parentGuid : parentGuids) {
                    if (parentGuid == null) {
                        continue;
                    }
                    // The HashSet ensures each collected row is refreshed once, however many
                    // written POIs share it.
                    updatePoiLabelsByGuid(parentGuid);
                    // The same counter keeps running, so the commit rhythm carries on across both
                    // loops.
                    if (counter++ % 50 == 0) {
                        c.commitTransaction();
                        Thread.yield(); // Also let other threads do their job
                        c.beginTransaction();
                    }
                }
                c.commitTransaction();

            } catch (Throwable t) {
                CrashReportSenderFennetro.instanceAndroid().onExceptionMainThread(this, "Failed to add POIs from server. Rolling back transaction", t);
                c.rollbackTransaction();
                return false;
            } finally {
                // The cache is emptied whether the import succeeded or not.
                clearGpsDataParserCache();
            }
            return true;
        }));
        return imported;
    }

    /**
     * @return the number of POI instances of the given poiUniqueId.
     */
    public int getPoiTaskCount(String poiUniqueId) {
        return dbClient.execNoThrow(c -> {
            int result = 0;
            try {
                // Exact type match; a failed query counts as 0.
                result = (int) DbUtil.queryForLong(CrashReportSenderFennetro.instance(), c.db(), "SELECT COUNT(*) FROM "+POI_INSTANCE_TABLE_NAME+" WHERE poiUniqueId=?",
                        poiUniqueId);
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }
            return result;
        });
    }

    public int getParentPoiTaskCount() {
        return dbClient.execNoThrow(c -> {
            int result = 0;
            try {
                // Counts top-level rows, those with NULL parentGuid. Rows whose parent id was too
                // short to store are among them.
                result = (int) DbUtil.queryForLong(CrashReportSenderFennetro.instance(), c.db(), "SELECT COUNT(*) FROM "+POI_INSTANCE_TABLE_NAME+" WHERE parentGuid IS NULL");
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }
            return result;
        });
    }

    /**
     * @return the number of POIs in all.
     */
    public int getPoiTaskCount() {
        return dbClient.execNoThrow(c -> {
            int result = 0;
            try {
                // Counts every row, including locally deleted ones and poi-in-poi children.
                result = (int) DbUtil.queryForLong(CrashReportSenderFennetro.instance(), c.db(), "SELECT COUNT(*) FROM " + POI_INSTANCE_TABLE_NAME);
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }
            return result;
        });
    }

    /**
     * Builds an FTS5 query: each non-empty space-separated word becomes a quoted phrase after a
     * column filter for labelNice and terms, plus an alternative that matches the whole input at
     * the start of guid. Example: red car gives {labelNice terms}:"red" "car"  OR guid:^"red car".
     * Null input returns null.
     */
    public String prepareFilterText(String userInput) {
        if(userInput == null) {
            return null;
        }
        final String escaped = StringUtils.replace(userInput, "\"", "\"\"");
        String[] words = escaped.split(" ");
        StringBuilder words2 = new StringBuilder();
        words2.append("{labelNice terms}:");
        for (String word : words) {
            if (word.trim().length() == 0) {
                continue;
            }
            words2.append("\"");
            words2.append(word.replace("\"", "\"\""));
            words2.append("\" ");
        }
        words2.append(" OR guid:^\"").append(escaped).append("\"");
        return words2.toString().trim();
    }

    /**
     * Returns a WHERE fragment and its parameters in placeholder order; 1=1 with no parameters
     * means no filtering. Callers read an empty parameter list as the sign that no FTS join is
     * needed.
     */
    private Pair<String, List<String>> createFilterExpression(String filterText, JsQueryFilter filterTagValues) {
        Pair<String, List<String>> where = new Pair<>("1=1", new ArrayList<String>());
        if ((filterText == null || filterText.isEmpty()) && filterTagValues == null) {
            return where;
        }

        // Blank text is dropped here, so whitespace alone produces no MATCH clause.
        filterText = StringUtils.isBlank(filterText) ? null : prepareFilterText(filterText);
        StringBuilder where1 = new StringBuilder();
        List<String> whereParams = new ArrayList<>();
        if (filterText != null && !filterText.isEmpty()) {
            where1.append(POI_INSTANCE_FTS_INDEX_NAME + " MATCH ?");
            whereParams.add(filterText);
        }
        if(filterTagValues != null) {
            for (FilterMatchItem match : filterTagValues.getFilters()) {
                if (where1.length() > 0) {
                    where1.append(" AND ");
                }
                // The tag filter writes its own SQL over the preferred snapshot and appends its
                // parameters to whereParams, which keeps the list in placeholder order.
                String sqlExpression = match.toSqliteFilter("COALESCE(enmeaEditor, enmeaLocalSave, enmeaServerSync)", whereParams);
                where1.append(sqlExpression);

                // Not all filter operations allow full-text index queries
                if (!match.isSqlInvert() && !"regex".equalsIgnoreCase(match.getType())) {
                    // The extra MATCH narrows rows through the search index using the filter
                    // value's alphanumeric words of three or more characters. Example: AB-1234 x
                    // becomes AB 1234 x, keeps only 1234, and adds a MATCH on prepareFilterText of
                    // 1234. Inverted and regex filters skip this, because matching rows need not
                    // contain the value's words.
                    String valueOnlyFilter = Arrays.stream(match.getValue().replaceAll("[^A-Za-z0-9]", " ").split(" ")).filter(me->me.length()>=3)
                            .collect(Collectors.joining(" "));
                    if(!valueOnlyFilter.isEmpty()) {
                        String ftsSearchExpression = prepareFilterText(valueOnlyFilter);
                        where1.append(
                                " AND " + POI_INSTANCE_FTS_INDEX_NAME + " MATCH ?");
                        whereParams.add(ftsSearchExpression);
                    }
                }
            }
        }
        // Reached when the filter list was empty and no text was given.
        if (where1.length() == 0) {
            return where;
        }
        return new Pair<String, List<String>>(where1.toString(), whereParams);
    }

    public int getPoiTaskCountFiltered(String poiUniqueId, String filterText, JsQueryFilter filterTagValues) {
        return dbClient.execNoThrow(c -> {
            Pair<String, List<String>> filterPair = createFilterExpression(filterText, filterTagValues);
            // An empty parameter list means no MATCH clause, so the plain table is queried.
            // Otherwise the FTS table is joined by rowid, which leaves out poi-in-poi children
            // because they have no search row.
            boolean isEmptyFilter = filterPair.second.isEmpty();
            // The type id goes last because its placeholder ends the statement.
            filterPair.second.add(poiUniqueId);
            final String sqlWithoutLimit = (isEmptyFilter
                    ? "SELECT count(*) FROM " + POI_INSTANCE_TABLE_NAME 
                    : "SELECT count(*) FROM " + POI_INSTANCE_TABLE_NAME + " INNER JOIN " + POI_INSTANCE_FTS_INDEX_NAME
                            + " ON " + POI_INSTANCE_TABLE_NAME + ".rowid=" + POI_INSTANCE_FTS_INDEX_NAME + ".rowid")
                            + " WHERE " + filterPair.first + " AND poiUniqueId=?";
            try {
                return (int) DbUtil.queryForLong(CrashReportSenderFennetro.instance(), c.db(),
                        sqlWithoutLimit, filterPair.second.toArray(new String[0]));
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }
            return 0;
        });
    }

    public List<EnmeaState> getPoiTasksFiltered(String poiUniqueId, boolean sortedDescending, String filterText, JsQueryFilter filterTagValues, int offset, int limit) {
        // A negative offset returns null rather than an empty list.
        if (offset < 0) {
            return null;
        }
        final ArrayList<EnmeaState> result = new ArrayList<EnmeaState>();
        return dbClient.execNoThrow(c -> {

            Pair<String, List<String>> filterPair = createFilterExpression(filterText, filterTagValues);
            boolean isEmptyFilter = filterPair.second.isEmpty();
            filterPair.second.add(poiUniqueId);
            final String sqlWithoutLimit = (isEmptyFilter
                            ? "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+""
                            : "SELECT "+"enmeaServerSync, enmeaLocalSave, enmeaEditor, parentGuid, syncflag, deletedLocally FROM "+POI_INSTANCE_TABLE_NAME+" INNER JOIN " + POI_INSTANCE_FTS_INDEX_NAME
                                    + " ON " + POI_INSTANCE_TABLE_NAME + ".rowid=" + POI_INSTANCE_FTS_INDEX_NAME + ".rowid")
                            + " WHERE " + filterPair.first + " AND poiUniqueId=?";

            // With a search, rows are ordered first by FTS5 rank, best match first, then by label.
            // DESC applies only to the last ORDER BY term, so sortedDescending with a search gives
            // ORDER BY rank ASC, labelSortable DESC.
            String sqlWithLimit = !isEmptyFilter ?  sqlWithoutLimit+" ORDER BY rank ASC, labelSortable" : sqlWithoutLimit+" ORDER BY labelSortable";
            sqlWithLimit += (sortedDescending ? " DESC" : "");
            // A negative limit adds no LIMIT, and an offset of 0 adds no OFFSET. Both numbers go
            // into the text rather than being bound as parameters.
            if (limit >= 0) {
                sqlWithLimit += " LIMIT " + limit;
            }
            if (offset > 0) {
                sqlWithLimit += " OFFSET " + offset;
            }
            ResultSet selectResult = null;
            try {
                selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sqlWithLimit,
                        filterPair.second.toArray(new String[0]));
                while (selectResult.next()) {
                    EnmeaState enmeaState = loadFromCursor(selectResult);
                    if (enmeaState != null) {
                        result.add(enmeaState);
                    }
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), selectResult);
                selectResult = null;
            }
            return result;
        });
    }

    /**
     * @return list of all poi task guids
     */
    public ArrayList<String> getAllPoiTaskGuids(String poiUniqueId) {
        return dbClient.execNoThrow(c -> {
            ArrayList<String> result = new ArrayList<String>();
            ResultSet selectResult = null;
            try {
                // A null or empty type id returns the guids of all rows, in no specified order.
                if(poiUniqueId != null && !"".equals(poiUniqueId)) {
                    selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(),
                            "SELECT guid FROM "+POI_INSTANCE_TABLE_NAME+" WHERE poiUniqueId=?", poiUniqueId);
                } else {
                    selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(),
                            "SELECT guid FROM "+POI_INSTANCE_TABLE_NAME);
                }
                while (selectResult.next()) {
                    result.add(selectResult.getString(1));
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            } finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), selectResult);
                selectResult = null;
            }
            return result;
        });
    }

    /**
     * @return List of GUIDs separated by comma. Can be used e.g. for querying SQL to check for DB consistency.
     */
    public String getPoiTaskGuidsCsv(String poiUniqueId) {
        return dbClient.execNoThrow(tx -> {
            String result = "";
            try {
                if(poiUniqueId != null && !"".equals(poiUniqueId)) {
                    // group_concat joins with commas and yields NULL when no row matches, which
                    // becomes an empty string; failures also give an empty string.
                    result = DbUtil.queryForString(CrashReportSenderFennetro.instance(), tx.db(), "SELECT group_concat(guid) FROM "+POI_INSTANCE_TABLE_NAME+" WHERE poiUniqueId=?",
                            poiUniqueId);
                } else {
                    result = DbUtil.queryForString(CrashReportSenderFennetro.instance(), tx.db(), "SELECT group_concat(guid) FROM "+POI_INSTANCE_TABLE_NAME);
                }
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            }
            return result != null ? result : "";
        });
    }

    /**
     * Depth of open deletion scopes; it is changed only while holding the lock on deletedPois.
     */
    private int deletionNestedCalls = 0;

    /**
     * Opens a deletion scope. The list is created for the outermost scope, and nested scopes share
     * it, so deletions in all of them end up in one broadcast.
     */
    private void notifyDeletionStart() {
        if (deletedPois == null) {
            deletedPois = new ArrayList<>();
        }
        synchronized (deletedPois) {
            ++deletionNestedCalls;
        }
    }

    /**
     * Collects the delete infos appended by record_poi_deleted. It is non-null while a deletion
     * scope is open and null after the outermost scope closes.
     */
    private List<PoiDeleteInfo> deletedPois;

    /**
     * Closes one scope. When the depth reaches 0, the collected infos, if any, are broadcast as a
     * JSON array and the list is dropped, so later deletions are not recorded. Example:
     * onGpsDatasPostSend opens depth 1, each removePoiTaskByGUID inside it goes to 2 and back to
     * 1, and only the final close at 0 broadcasts.
     */
    private void notifyDeletionDone() {
        if(deletedPois == null) {
            return;
        }
        synchronized (deletedPois) {
            --deletionNestedCalls;
            // A close without a matching open is clamped to depth 0 instead of going negative.
            if (deletionNestedCalls < 0) {
                deletionNestedCalls = 0;
            }
            if (deletionNestedCalls == 0) {
                if (deletedPois.size() > 0) {
                    final Intent intent = new Intent();
                    intent.setAction("net.fennetro.android.BROADCAST_POIS_DELETED");
                    intent.putExtra("net.fennetro.android.EXTRA_DELETED_POIS_JSON", PoiDeleteInfo.toJsonArray(deletedPois).toString());
                    LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);
                }
                deletedPois = null;
            }
        }
    }

    /**
     * Removes the POI(s) identified by given guid from internal database
     *
     * @param guid
     * @return info about the POIs deleted so far
     */
    public List<PoiDeleteInfo> removePoiTaskByGUID(String guid) {
        return dbClient.execNoThrow(c -> {
            notifyDeletionStart();
            try {
                if (guid == null) {
                    // The return value is evaluated before the finally block, so the caller still
                    // gets the list even after an outermost close resets the field. Inside an
                    // outer scope, the list also holds what that scope deleted earlier.
                    return deletedPois;
                }
                // Deleting the row fires the triggers: its poi-in-poi children go with it, each
                // removed row is recorded, and its search row is removed.
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), c.db(), "DELETE FROM "+POI_INSTANCE_TABLE_NAME+" WHERE guid=?", guid);
                return deletedPois;
            } catch (Throwable e) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
                return deletedPois;
            } finally {
                notifyDeletionDone();
            }
        });
    }

    /**
     * Clean-up operation removing all POIs of the same type that are not newer than the given one.
     *
     * @param guid
     * @return Number of deleted POIs
     */
    public int removePoiTaskOlderThan(String guid) {
        return dbClient.execNoThrow(c -> {
            if (guid == null) {
                return 0;
            }
            EnmeaState referenceState = getPoiTaskByGUID(guid);
            if(referenceState == null) {
                return 0;
            }
            final long referenceMillis = referenceState.getGpsDataLastSaved().getTimestampMillis();
            int numRemoved = 0;
            // Uses the GLOB-based lookup, so the reference's type id is read as a pattern.
            List<EnmeaState> poiInstances = getPoiInstances(referenceState.getGpsDataLastSaved().getPoiUniqueId(), false);
            // An instance is kept only when its timestamp is strictly greater. Equal timestamps,
            // the reference itself and instances without last saved data are removed. Example:
            // with the reference at 1000, an instance at 1500 is kept, while 1000 and 800 are
            // removed.
            for(EnmeaState instance : poiInstances) {
                if(instance.getGpsDataLastSaved() != null && instance.getGpsDataLastSaved().getTimestampMillis() > referenceMillis) {
                    continue;
                }
                // No outer deletion scope is open here, so each removal sends its own broadcast.
                removePoiTaskByGUID(instance.getGpsDataGuid());
                numRemoved++;
            }
            return numRemoved;
        });
    }

    /**
     * Recursively rollback to server synced state. This is a hard rollback discarding all local changes.
     * @param guid
     */
    public void rollbackToServerSynced(String guid) {
        dbClient.execNoThrow(tx -> {
            try {
                // The numbered placeholders ?1 and ?2 bind by position in the argument list, so
                // guid is passed first even though it appears last in the first statement.
                tx.beginTransaction();
                // Remove all local changes
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), tx.db(), "UPDATE poi_instance SET enmeaLocalSave=NULL, enmeaEditor=NULL, deletedLocally=0, syncflag=?2 WHERE guid=?1",
                        guid, SyncFlagEnum.TASK.toString());
                // Remove all empty POIs that were locally added
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), tx.db(), "DELETE FROM poi_instance WHERE enmeaServerSync IS NULL AND enmeaLocalSave IS NULL AND enmeaEditor IS NULL AND guid=?1",
                        guid);
                // Replaces the TASK flag just written, so a row that remains ends with SENT; a row
                // deleted above has nothing to update.
                updateSyncFlagByGuid(guid, SyncFlagEnum.SENT);
                // Process recursively for all children
                ResultSet children = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), tx.db(), "SELECT guid FROM poi_instance WHERE parentGuid = ?1 AND guid != ?1", guid);
                while(children.next()) {
                    String child = children.getString(1);
                    rollbackToServerSynced(child);
                }
                children.close();
                tx.commitTransaction();
            } catch (Throwable tr) {
                tx.rollbackTransaction();
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "Transaction rolled back", tr);
            }
            return null;
        });
    }

    /**
     * Marks a row as locally changed by copying its server snapshot into an empty local save slot;
     * a row that already has a local save keeps it. The walk then moves to the parent and repeats
     * until a row has no parent or points to itself.
     */
    private void flagModified(final String postFeatureGuid) {
        dbClient.execNoThrow(c -> {
            try {
                String sql = "UPDATE poi_instance SET enmeaLocalSave=enmeaServerSync WHERE enmeaLocalSave IS NULL AND guid=?";
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), c.db(), sql, postFeatureGuid);
                sql = "SELECT parentGuid FROM poi_instance WHERE guid=?";
                ResultSet selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), sql, postFeatureGuid);
                String parentGuid = null;
                // Find the parent so it can be flagged as well
                if (selectResult != null && selectResult.next()) {
                    parentGuid = selectResult.getString(1);
                }
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), selectResult);
                if (parentGuid != null && parentGuid.length() > 0 && !parentGuid.equals(postFeatureGuid)) {
                    // Recursively flag the parents as modified
                    flagModified(parentGuid);
                }
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            }
            return null;
        });
    }

    /**
     * Save the given enmea state into local database, overwriting the currently existing state. This method serves as a bridge between persistent storage and
     * volatile memory of DynPostFeature
     *
     * @param enmeaState
     * @param changesFlag
     *            The database target fields to change. Combination of store flags {@link #STORE_MODE_EDITOR_STATE}, {@link #STORE_MODE_LOCAL_SAVE} ,
     *            {@link #STORE_MODE_SERVER_SYNCED}
     */
    public final static int STORE_MODE_EDITOR_STATE = 0x01;

    /**
     * The store modes are bits that combine with |; for example STORE_MODE_EDITOR_STATE |
     * STORE_MODE_LOCAL_SAVE is 0x03 and writes both columns.
     */
    public final static int STORE_MODE_LOCAL_SAVE = 0x02;

    public final static int STORE_MODE_SERVER_SYNCED = 0x04;

    public void storeEnmeaState(EnmeaState enmeaState, int changesFlag) {
        if (enmeaState.getSyncStateEnum() == SyncFlagEnum.TRANSIENT) {
            // Transient state always ignored
            return;
        }

        dbClient.execNoThrow(c -> {
            try {
                GpsData ssync = enmeaState.getGpsDataServerSynced();
                GpsData local = enmeaState.getGpsDataLocal();
                GpsData editor = enmeaState.getGpsDataEditor();
                GpsData newEnmea = enmeaState.getGpsDataForReading();
                final String guid = enmeaState.getGpsDataGuid();

                // Remove the local row if there is no data or the deletion is synced with the server
                if (newEnmea == null || ((changesFlag & STORE_MODE_SERVER_SYNCED) > 0 && enmeaState.isChildDeletedLocally())) {
                    // Removal goes through removePoiTaskByGUID, so the deletion is recorded and
                    // broadcast.
                    removePoiTaskByGUID(guid);
                    return null;
                }
                if (newEnmea == null) {
                    return null;
                }
                //Core
                String parentGuid = newEnmea.getParentGuid();
                if(parentGuid != null && parentGuid.length() < 3){
                    parentGuid = null; // parentGuid cannot be that short at all
                }
                String poiUniqueId = newEnmea.getPoiUniqueId();

                // Only the snapshot columns selected by changesFlag go into the map. The others
                // are absent from the statement, so they keep their stored values on an existing
                // row and get their defaults on a new one. Example: STORE_MODE_LOCAL_SAVE writes
                // guid, poiUniqueId, parentGuid, syncflag, deletedLocally and enmeaLocalSave,
                // leaving enmeaServerSync and enmeaEditor as they are.
                Map<String, Object> columnValuesToUpdate = new HashMap<>();
                columnValuesToUpdate.put("guid", newEnmea.getGuid());
                columnValuesToUpdate.put("poiUniqueId", poiUniqueId);
                columnValuesToUpdate.put("parentGuid", parentGuid);
                columnValuesToUpdate.put("syncflag", enmeaState.getSyncState());
                columnValuesToUpdate.put("deletedLocally", enmeaState.isChildDeletedLocally() ? 1 : 0);
                if ((changesFlag & STORE_MODE_SERVER_SYNCED) > 0) {
                    columnValuesToUpdate.put("enmeaServerSync", ssync != null ? ssync.toJsonStr(GpsDataSerializationOptions.JSON2023) : null);
                }
                if ((changesFlag & STORE_MODE_LOCAL_SAVE) > 0) {
                    columnValuesToUpdate.put("enmeaLocalSave", local != null ? local.toJsonStr(GpsDataSerializationOptions.JSON2023) : null);
                }
                if ((changesFlag & STORE_MODE_EDITOR_STATE) > 0) {
                    columnValuesToUpdate.put("enmeaEditor", editor != null ? editor.toJsonStr(GpsDataSerializationOptions.JSON2023) : null);
                }

                // The column list, the placeholders and the SET clause all iterate the same
                // unchanged map, so their orders agree even though HashMap order is unspecified.
                // On conflict, every column except guid takes its value from the excluded row.
                String sqlInsert = "INSERT INTO poi_instance(" + columnValuesToUpdate.keySet().stream().collect(Collectors.joining(",")) + ") VALUES (";
                String sqlValuePlaceholders = columnValuesToUpdate.keySet().stream().map(columnName -> ":" + columnName).collect(Collectors.joining(","));
                String sqlUpdate = columnValuesToUpdate.keySet().stream().filter(columnName -> !columnName.equals("guid")).map(columnName -> columnName + "=excluded." + columnName).collect(Collectors.joining(","));
                NamedParameterPreparedStatement namedParameterPreparedStatement = new NamedParameterPreparedStatement(sqlInsert+sqlValuePlaceholders+") ON CONFLICT DO UPDATE SET "+sqlUpdate, columnValuesToUpdate);
                PreparedStatement query = c.getOrPrepare(namedParameterPreparedStatement.getJdbcStatementStr());
                namedParameterPreparedStatement.fillJdbcParams(query);
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), query);
                // A locally deleted child without a server snapshot is removed right after the
                // upsert. One that has a server snapshot stays, flagged, until the server sync.
                if (enmeaState.isChildDeletedLocally()) {
                    PreparedStatement deleteQuery = c.getOrPrepare("DELETE FROM poi_instance WHERE deletedLocally=1 AND guid=? AND enmeaServerSync IS NULL");
                    DbUtil.execSQL(CrashReportSenderFennetro.instance(), deleteQuery, newEnmea.getGuid());
                }
                // Mark parent as modified
                if ((changesFlag & STORE_MODE_LOCAL_SAVE) > 0 && enmeaState.isChild() && local != null) {
                    String parent = enmeaState.getPoiInPoiParent();
                    flagModified(parent);
                }
            } catch (Throwable t) {
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
            }
            return null;
        });
    }

    /**
     * Sets the given status on the config's blob attributes that have no status yet; blobs that
     * already carry one keep it, and without a config nothing changes. Re-adding the blob info
     * stores the change in the GpsData.
     */
    private void setBlobSendStatus(GpsData posted, final PoiConfig poiConfig, final String status) {
        if (poiConfig != null) {
            PoiAttribConfig[] attribConfigs = poiConfig.getPoiAttribConfigArr();
            for (PoiAttribConfig attribConfig : attribConfigs) {
                if (attribConfig.isBlobtype()) {
                    BlobInfo blobInfo = posted.getBlobInfo(attribConfig.getIdComplete());
                    if (blobInfo != null && !blobInfo.hasStatus()) {
                        blobInfo.setStatus(status);
                        // Update flag in all blob instances
                        posted.addBlobInfo(attribConfig.getIdComplete(), blobInfo, false);
                    }
                }
            }
        }
    }

    /**
     * Update local and serverSync data for POI instances that have been sent to the server.
     *
     * @param posted
     */
    public void onGpsDatasPostSend(GpsDatas posted, GpsDatasDiff mergeToServerSync) {
        if (posted == null) {
            return;
        }

        dbClient.execNoThrow(c -> {
            try {
                // The whole batch runs in one deletion scope and one transaction, so all deletions
                // it causes produce a single broadcast.
                notifyDeletionStart();
                c.beginTransaction();
                // 1. Update server synced data
                for (GpsData gpsData : posted.getGpsDataList()) {
                    final GpsDataDiff diffToServerSync = mergeToServerSync != null ? mergeToServerSync.getDiff(gpsData.getGuid()) : null;
                    PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(gpsData.getPoiUniqueId());

                    EnmeaState postedPostfeature = getPoiTaskByGUID(gpsData.getGuid());
                    // POIs that are no longer in the database are skipped.
                    if (postedPostfeature == null) {
                        continue;
                    }
                    // With a stored server snapshot and a diff, only the diff keys are applied:
                    // added or changed keys take the posted value, and removed keys are removed.
                    // Otherwise the posted data becomes the server snapshot.
                    if (postedPostfeature.hasGpsDataServerSynced() && diffToServerSync != null) {
                        GpsData origSSync = postedPostfeature.getGpsDataServerSynced();
                        for (String key : diffToServerSync.getDiffSet()) {
                            if (diffToServerSync.isAdded(key) || diffToServerSync.isChanged(key)) {
                                origSSync.putInfo(key, gpsData.getInfo(key));
                            } else if (diffToServerSync.isRemoved(key)) {
                                origSSync.removeTrailingInfo(key);
                            }
                        }
                    } else {
                        postedPostfeature.setGpsDataServerSynced(gpsData);
                    }

                    // Locally deleted children of the posted POI are removed now, and the delete
                    // triggers record them in the open scope.
                    DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), c.db(), "delete from poi_instance where parentGuid=? and deletedLocally > 0",
                            gpsData.getGuid());

                    // If there is no local copy, use the posted data
                    if (postedPostfeature.getGpsDataLocal() == null) {
                        postedPostfeature.setGpsDataLocal(gpsData);
                    }
                    // The full write with SENT happens only when there is no editor snapshot and
                    // the local data is logically the same as what was posted. Otherwise only
                    // enmeaServerSync is updated, leaving local, editor and the flag as they are.
                    if (!postedPostfeature.hasGpsDataEditor() && gpsData.isLogicallySame(postedPostfeature.getGpsDataLocal())) {
                        // Only set blob send status if there is no other modification on the client
                        setBlobSendStatus(postedPostfeature.getGpsDataLocal(), poiConfig, "serverAck");
                        postedPostfeature.writeToDb(STORE_MODE_SERVER_SYNCED, SyncFlagEnum.SENT);
                    } else {
                        DbUtil.executeUpdateWithParams(CrashReportSenderFennetro.instance(), c.getOrPrepare(updateServerSyncStatement),
                                postedPostfeature.getGpsDataServerSynced(), gpsData.getGuid());
                    }
                }
                // A diff that removes the guid key stands for a resolved deletion, and that POI's
                // row is removed inside the same scope.
                if(mergeToServerSync != null) {
                    // Remove all POIs that have been marked for deletion
                    for (Map.Entry<String, GpsDataDiff> resolvedDeletion : mergeToServerSync.getAllDiffs().entrySet()) {
                        if (resolvedDeletion.getValue().isRemoved("guid")) {
                            String guid = resolvedDeletion.getKey();
                            removePoiTaskByGUID(guid);
                        }
                    }
                }
                c.commitTransaction();
            } catch (Throwable t) {
                t.printStackTrace();
                c.rollbackTransaction();
            } finally {
                // The scope is closed in finally, on success and on failure alike.
                notifyDeletionDone();
            }
            return null;
        });
    }

    /**
     * Writes the given container and all its poi-in-poi children as locally saved with the given sync flag.
     */
    public boolean onValueHolderContainerQueued(final ValueHolderContainer holderContainer, SyncFlagEnum flag) {
        return dbClient.execNoThrow(c -> {
            try {
                c.beginTransaction();
                final List<ValueHolderContainer> holderContainers = new ArrayList<>();
                holderContainers.add(holderContainer);
                // The list grows while it is walked, which visits the container first and then its
                // poi-in-poi children level by level. Each is written as a local save with the
                // given flag.
                for (int i = 0; i < holderContainers.size(); i++) {
                    final ValueHolderContainer vc = holderContainers.get(i);
                    EnmeaState enmeaState = vc.getEnmeaState(true);
                    enmeaState.writeToDb(DBGpsData.STORE_MODE_LOCAL_SAVE, flag);
                    holderContainers.addAll(vc.getPoiInPoiChildArr());
                }
                // One transaction covers the whole tree; any failure rolls it back and returns
                // false.
                c.commitTransaction();
            } catch (Throwable t) {
                c.rollbackTransaction();
                CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", t);
                return false;
            }
            return true;
        });
    }

    /**
     * Remove all POI instances of given poiUniqueId from internal DB.
     */
    public void removePoiTasksByPoiUniqueId(String poiUniqueId) {
        dbClient.execNoThrow(c -> {
            notifyDeletionStart();
            // Exact type match. The delete triggers also remove poi-in-poi children of each row,
            // and the scope turns all recorded rows into one broadcast.
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), c.db(), "delete from "+POI_INSTANCE_TABLE_NAME+" where poiUniqueId=?", poiUniqueId);
            notifyDeletionDone();
            return null;
        });
    }

    /**
     * Remove all POI instances of given guid from internal DB.
     */
    public List<PoiDeleteInfo> removePoiTasksByGuid(Collection<String> guids) {
        // An empty input returns a new empty list without touching the database.
        if (guids == null || guids.isEmpty()) {
            return new ArrayList<>();
        }
        return dbClient.execNoThrow(c -> {
            notifyDeletionStart();
            c.beginTransaction();
            for (String guid : guids) {
                final Object[] params = { guid };
                PreparedStatement query = c.getOrPrepare("delete from " + POI_INSTANCE_TABLE_NAME + " WHERE guid=?");
                DbUtil.execSQL(CrashReportSenderFennetro.instance(), query, params);
            }
            // The list is taken before notifyDeletionDone, which sets the field to null when this
            // is the outermost scope.
            List<PoiDeleteInfo> toReturn = deletedPois;
            c.commitTransaction();
            notifyDeletionDone();
            return toReturn;
        });
    }

    /**
     * Delete all POI instances
     */
    public void clearPoiTasks() {
        dbClient.execNoThrow(c -> {
            notifyDeletionStart();
            // SQLite cannot use its truncate shortcut on a table with delete triggers, so rows are
            // removed one at a time; each deletion is still recorded and its search row dropped.
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), c.db(), "DELETE FROM "+POI_INSTANCE_TABLE_NAME);
            notifyDeletionDone();
            return null;
        });
    }

    @Override
    public void close() {
        // Holds no resources of its own, so closing only logs.
        log.info("Closing DBGpsData");
    }

    @Override
    public GpsData resolve(String poiGuid) {
        // Locally deleted POIs resolve to null, just like missing ones.
        EnmeaState enmeaState = getGpsDataForReading(poiGuid);
        if (enmeaState != null) {
            return enmeaState.getGpsDataForReading();
        }
        return null; // If not found, indicate this failure by returning null -> fail fast
    }

    @Override
    public GpsDatas resolveChildrenRecursive(final String poiGuid) {
        // Depth-first walk over all descendants of any type, using the list as a stack: the last
        // entry is taken and added, and its children are pushed. The starting POI itself is not in
        // the result, and a child naming itself as parent is dropped so it is not visited forever.
        GpsDatas result = new GpsDatas();
        final boolean onlyPoiInPoi = false;
        List<EnmeaState> findClosures = getChildren(poiGuid, onlyPoiInPoi);
        while (true) {
            if (findClosures.size() == 0) {
                break;
            }
            EnmeaState parent = findClosures.get(findClosures.size() - 1);
            findClosures.remove(findClosures.size() - 1);
            GpsData gpsData = parent.getGpsDataForReading();
            result.add(gpsData);

            final String parentGuid = parent.getGpsDataGuid();
            List<EnmeaState> children = getChildren(parentGuid, onlyPoiInPoi);
            children.removeIf(child -> child.getGpsDataGuid() != null && child.getGpsDataGuid().equals(parentGuid));
            findClosures.addAll(children);
        }

        return result;
    }
    
    public GpsDatas resolveChildrenAttributesRecursive(final String poiGuid, PoiKey poiKey) {
        final GpsDatas result = new GpsDatas();
        EnmeaState enmeaStateParent = getPoiTaskByGUID(poiGuid);
        // An unknown parent gives an empty result.
        if(enmeaStateParent == null) {
            return result;
        }
        enmeaStateParent.getGpsDataForReading().getPoiUniqueId();
        
        dbClient.execNoThrow(c -> {
            String poiUniqueIdValue = poiKey.getContainerId();
            String inputId = poiKey.getInputIdStripped();
            ResultSet selectResult = null;
            try {
                 // Expands descendants down to level 10 with json_tree over their preferred
                 // snapshot. Only rows whose type id ends in / plus the container id, compared by
                 // LIKE (case-insensitive for ASCII), and whose element path is $.poi. or $.std.
                 // plus the input id are kept. Example: container room and input area match types
                 // ending in /room and the paths $.poi.area or $.std.area.
                 selectResult = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), c.db(), "WITH RECURSIVE children(guid, poiUniqueId, enmea,  level) AS ( "
                                 + "SELECT p1.guid, p1.poiUniqueId, coalesce(enmeaEditor, enmeaLocalSave, enmeaServerSync), 1 FROM poi_instance p1 WHERE parentGuid=? "
                                 + "UNION ALL "
                                 + "SELECT p2.guid, p2.poiUniqueId, coalesce(enmeaEditor, enmeaLocalSave, enmeaServerSync), level+1 FROM poi_instance p2 INNER JOIN children c ON p2.parentGuid = c.guid WHERE level < 10 ) "
                                 + "SELECT guid, poiUniqueId, key, value FROM children, json_tree(enmea) WHERE poiUniqueId LIKE ? AND (fullkey=? OR fullkey=?)"
                                 , poiGuid, "%/"+poiUniqueIdValue, "$.poi."+inputId, "$.std."+inputId);
                 while(selectResult.next()) {
                     // Each match becomes a minimal GpsData holding only the guid, the type id and
                     // the one attribute, keyed by json_tree's key, which is the last path
                     // element. A null value is stored as an empty string.
                     GpsData gpsData = new GpsData();
                     String guid = selectResult.getString(1);
                     String attribValue = selectResult.getString(4);
                     if(attribValue == null) {
                         attribValue = "";
                     }
                     gpsData.setGuid(guid);
                     gpsData.putInfo(selectResult.getString(3), attribValue);
                     String poiUniqueId = selectResult.getString(2);
                     gpsData.setPoiUniqueId(poiUniqueId);
                     result.add(gpsData);
                 }
             } catch (Throwable e) {
                 CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
             } finally {
                 DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), selectResult);
                 selectResult = null;
             }
            return null;
        });
        return result;
    }

    @Override
    public void optimize() {
        // Do nothing
    }

    @Override
    public GpsDatas resolveParentsRecursive(final String poiGuid) {
        GpsDatas result = new GpsDatas();
        EnmeaState currentState = getGpsDataForReading(poiGuid);
        if (currentState == null) {
            return result;
        }
        while (true) {
            if (currentState.getGpsDataForReading().hasParentGuids()) {
                EnmeaState parent = getGpsDataForReading(currentState.getGpsDataForReading().getParentGuid());
                if (parent == null || parent.getGpsDataForReading() == null) {
                    break;
                }
                GpsData gpsData = parent.getGpsDataForReading();
                if(gpsData.getGuid().equals(currentState.getGpsDataGuid())) {
                    break;
                }
                result.add(gpsData);
                currentState = parent;
            } else {
                break;
            }
        }
        return result;
    }

}
