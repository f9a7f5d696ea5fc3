/*
 * Logs GpsData messages as JSON in the gpsdatatxlog table of a DBClient2 database, using that
 * client's pooled connections through execNoThrow instead of a pool of its own. onCreate creates
 * the table and its creationts index. registerCustomFunctions adds json_matches_path, which the
 * WHERE clause of getMatchingEntries calls, so it has to be registered on a connection before that
 * query runs there. optimize trims the table down to the newest entries.
 */
package net.fennetro.android.db;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.util.CrashReporterBase;
import net.fennetro.util.GpsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.Function;

/**
 * Logs GpsData messages in the gpsdatatxlog table at a very low level.
 */
public class DBMessageLog implements I_DBClient {
    private static final Logger log = LoggerFactory.getLogger("DBMessageLog");

    /**
     * The INTEGER PRIMARY KEY id grows with inserts, so ordering by id puts the newest rows first.
     * creationts defaults to the insert time in UTC. The index serves the creationts range filter.
     */
    private static final String GPSDATA_LOG_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS gpsdatatxlog (" + 
                    "  id INTEGER PRIMARY KEY," +
                    "  creationts DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    "  gpsdata JSON);" +
            "CREATE INDEX IF NOT EXISTS idx_gpsdatatxlog_creationts ON gpsdatatxlog(creationts);";
    
    /**
     * The Jackson providers that json_matches_path uses to parse each row's JSON.
     */
    private static final Configuration JAWAY_JSON_CONFIG = Configuration.builder()
            .jsonProvider(new JacksonJsonProvider()).mappingProvider(new JacksonMappingProvider()).build();
    
    private DBClient2 dbClient;

    public DBMessageLog(DBClient2 dbCli) {
        this.dbClient = dbCli;
    }
    
    @Override
    public void onCreate(PooledSQLiteConnection con) {
        DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), con.db(), GPSDATA_LOG_TABLE_CREATE);
    }
    
    @Override
    public void registerCustomFunctions(PooledSQLiteConnection con) {
        try {
            // Returns 1 when the filter matches and 0 otherwise; an empty or null json or path
            // counts as a match. Example: path "@.speed > 5" is compiled as "$[?(@.speed > 5)]",
            // and a non-empty result list means a match.
            Function.create(con.db(), "json_matches_path", new Function() {
                private String prevPath;
                private JsonPath prevCompiled;

                @Override
                protected void xFunc() throws SQLException {
                    if (args() == 2) {
                        String json = value_text(0);
                        String path = value_text(1);
                        if (json != null && !json.isEmpty() && path != null && !path.isEmpty()) {
                            // The compiled path is cached per function instance, so a query that
                            // passes the same path for every row compiles it only once.
                            if (!path.equals(prevPath)) {
                                prevPath = path;
                                prevCompiled = JsonPath.compile("$[?("+path+")]");
                            }
                            List<?> nodes = JsonPath.parse(json, JAWAY_JSON_CONFIG).read(prevCompiled);
                            if (nodes != null && nodes.size() > 0) result(1);
                            else result(0);
                        } else {
                            result(1);
                        }
                        
                    } else {
                        error("Regexp expects two arguments");
                    }
                }
            });
        } catch (Throwable e) {
            // A registration failure is printed, not rethrown; SQL that calls json_matches_path on
            // this connection then fails with an unknown function.
            e.printStackTrace();
        }
    }

    /**
     * Example: with keepCount 3 and ids 1 to 10, OFFSET 3 on descending ids picks 7, and deleting
     * ids below 7 leaves 7, 8, 9 and 10.
     */
    public void cleanupOldEntries(int keepCount) {
        dbClient.execNoThrow((con) -> {
            long id = DbUtil.queryForLong(CrashReportSenderFennetro.instance(), con.db(), 
                    "SELECT id FROM gpsdatatxlog ORDER BY id DESC LIMIT 1 OFFSET ?", keepCount);
            if (id == -1) return null; //If we have less entries then keepCount, we don't have to clean anything
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con.db(), "DELETE FROM gpsdatatxlog WHERE id < ?", id);
            return null;
        });
    }
    
    public List<String> getMatchingEntries(String lastDateTime, String jawayJsonQuery) {
        return dbClient.execNoThrow((con) -> {
            List<String> result = new ArrayList<>();
            // creationts is compared with datetime(?), so lastDateTime must be in a form that
            // datetime() accepts, such as YYYY-MM-DD HH:MM:SS. json(gpsdata) returns each stored
            // document as minified text.
            ResultSet rs = DbUtil.queryForResultSet(CrashReporterBase.instance(), con.db(), 
                    "SELECT json(gpsdata) FROM gpsdatatxlog WHERE creationts >= datetime(?) AND json_matches_path(json(gpsdata), ?)", lastDateTime, jawayJsonQuery);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }
    
    public void addLogEntry(String message) {
        dbClient.execNoThrow((con) -> {
            PreparedStatement ps = con.getOrPrepare("INSERT INTO gpsdatatxlog(gpsdata) VALUES(?)");
            DbUtil.execSQL(CrashReporterBase.instance(), ps, message);
            return null;
        });
    }
    
    public void addLogEntry(GpsData data) {
        // The message is stored as the JSON text from toJsonStr2023.
        String json = data.toJsonStr2023();
        addLogEntry(json);
    }

    @Override
    public void optimize() {
        cleanupOldEntries(1000000); //keep last 1 Mio. entries
    }

    @Override
    public void initPreparedStatements(PooledSQLiteConnection con) {
    
    }

    @Override
    public void close() {
    }
}
