/*
 * Keeps a pool of SQLite JDBC connections to one named database file and leases them out per
 * thread. The constructor opens one connection on the calling thread, and a background thread then
 * fills the deque up to INITIAL_POOL_SIZE. open() configures each connection, loads
 * mod_spatialite, and creates or upgrades the schema under a savepoint, calling
 * onPreInitConnection, then onCreate or onUpgradeSchema, then onPostOpen. exec() leases through
 * leaseConnection() and always hands the connection back through returnConnection(). A thread that
 * leases again while holding a connection gets the same one, and a lease count tracks the nesting.
 */
package net.fennetro.android.db;

import android.widget.Toast;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.BusyHandler;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;
import org.zenviVex.util.StopWatch;

public abstract class DBClientBase {
    /**
     * Target size for the background fill only; leaseConnection still opens extra connections
     * beyond it whenever the deque is empty.
     */
    private final static int INITIAL_POOL_SIZE = 10;
    /**
     * Idle connections. Leases take from the front and returns go to the front, so the most
     * recently used connection is reused first.
     */
    private final LinkedBlockingDeque<PooledSQLiteConnection> connections = new LinkedBlockingDeque<>();
    /**
     * Leased connections keyed by the owning thread's id, so a nested lease on the same thread
     * finds its connection instead of taking a second one.
     */
    private final Map<Long, PooledSQLiteConnection> leasedConnections = new ConcurrentHashMap<>();
    protected Logger log;
    protected String dbName;
    private int currentSchemaVersion;

    public DBClientBase(String dbName, int currentSchemaVersion) {
        log = LoggerFactory.getLogger("DBClient2:" + dbName);
        log.info("Constructing DBclient2 for DB " + dbName);
        this.dbName = dbName;
        this.currentSchemaVersion = currentSchemaVersion;
        // Called before the first open(), so anything it sets up is already in place when the
        // connection hooks run.
        onPreInit();
        try {
            // If open() returns null, put rejects it with a NullPointerException, which lands in
            // the catch below.
            this.connections.put(open()); // Initialize the basic DB
        } catch (Throwable e) { // Normally never should fail
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e); // log the error
        }
    
        // Initialize the other DBs in the pool in the background
        new Thread() {
            @Override public void run() {
                // An exception from open is swallowed and the loop tries again until
                // INITIAL_POOL_SIZE connections are pooled; a failed open (null) ends the loop.
                while (connections.size() < INITIAL_POOL_SIZE) {
                    try {
                        // Each open runs under the connections lock, so leases wait for it instead
                        // of racing the fill; the lock is released between iterations.
                        synchronized(connections) {
                            PooledSQLiteConnection opened = open();
                            if (opened == null)
                                break;
                            connections.put(opened);
                        }
                    } catch (Throwable e) { /* NOOP */ }
                }
            }
        }.start();
    }
    
    @FunctionalInterface
    public interface I_ConnectionLeaser<T> {
        T exec(PooledSQLiteConnection conn) throws Exception;
    }
    
    /**
     * Picks the thread's current connection if it has one, otherwise the first idle one, otherwise
     * a newly opened one. takeFirst does not wait here, because it only runs after size() > 0 was
     * seen under the connections lock, which the fill thread and returnConnection also hold.
     */
    protected PooledSQLiteConnection leaseConnection() {
        try {
            synchronized(connections) {
                PooledSQLiteConnection result = leasedConnections.get(Thread.currentThread().getId());

                if (result == null && connections.size() > 0)
                    result = connections.takeFirst();
                
                if (result == null) {
                    log.info("SQLite connection pool runnout - creating new connection");
                    result = this.open();
                    if (result == null)
                        throw new FennetroRtException(ErrorCode.RESOURCE_DB_UNKNOWN, "Unable to open database " + dbName);
                }
                
                // Ownership is set on every lease, nested ones included; the map entry below is
                // keyed by that owner's thread id.
                result.setThreadOwner();
                result.incrementLeaseCount();
                
                leasedConnections.put(result.getOwnerThread(), result);
                return result;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Undoes one lease. Only when decrementLeaseCount returns true is the map entry dropped and
     * the connection put back at the front of the deque. A call from a non-owner thread is logged
     * but still proceeds, and it removes the calling thread's map entry, not the owner's.
     */
    protected void returnConnection(PooledSQLiteConnection con) {
        if (con == null)
            return;
        if (!con.isOwnedByCurrentThread()) {
            log.error("returnConnection called by a different thread than the connection owner");
        }
        
        try {
            synchronized(connections) {
                if (con.decrementLeaseCount()) {
                    leasedConnections.remove(Thread.currentThread().getId());
                    // This check keeps a connection from being pooled twice, which would let two
                    // threads lease it at once.
                    if (connections.contains(con)) {
                        log.error("Unexpected: tried to return connection to pool multiple times");
                        return;
                    }
                    connections.putFirst(con);
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Synchronized on this client, so opens never run in parallel, even when the fill thread and a
     * lease both need one.
     */
    protected synchronized PooledSQLiteConnection open() {
        File db = FennetroApplication.instance().getDatabasePath(this.dbName);
        boolean dbExisted = db.exists();
        Savepoint sp = null;
        PooledSQLiteConnection app = null;
        SQLiteConnection con = null;
        
        try {
            // Creates the databases directory on first use, so the driver can create the file
            // inside it.
            db.getParentFile().mkdirs();
            // Loads the sqlite-jdbc driver class so that DriverManager can resolve the
            // jdbc:sqlite: URL.
            Class.forName("org.sqlite.JDBC");
            // The SQL uses SpatiaLite's functions: the SQLite of the app has them built in, here
            // they come from the mod_spatialite extension, loaded into every connection.
            SQLiteConfig config = new SQLiteConfig();
            // Extension loading has to be enabled in the config before connecting, or the
            // load_extension call below is refused.
            config.enableLoadExtension(true);
            con = (SQLiteConnection)DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath(), config.toProperties());
            DbUtil.queryForString(CrashReportSenderFennetro.instance(), con, "SELECT load_extension('mod_spatialite')");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA foreign_keys = ON");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA defer_foreign_key = 1");
            // WAL lets pooled connections read while another one writes. With synchronous=NORMAL,
            // WAL commits are not synced to disk one by one.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA journal_mode = WAL");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA synchronous=NORMAL");
            // A positive cache_size counts pages, so each connection may cache 25600 pages.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA cache_size=25600");
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA recursive_triggers = ON");
            // sqlite-jdbc takes this value in milliseconds: 1000000 ms is about 16.7 minutes.
            con.setBusyTimeout(1000000);
            
            BusyHandler.setHandler(con, new BusyHandler() {
                @Override
                protected int callback(int nbrOfPreviousCalls) throws SQLException {
                    return 1; // always retry
                }
            });

            app = new PooledSQLiteConnection(con);
            this.onPreInitConnection(app);

            // Schema creation or upgrade runs inside this savepoint, so a failing hook rolls the
            // file back to its previous schema and version.
            sp = con.setSavepoint();
            // user_version reads 0 on a new file, so 0 is treated as having no schema.
            int currentDBVersion = getVersion(con);
            int codeVersion = this.currentSchemaVersion;
            
            // Example: a file at version 3 with code at 5 gets onUpgradeSchema(con, 3, 5) and then
            // user_version 5. A file at 6 with code at 5 is left unchanged. A new file, or one at
            // 0, gets onCreate and then 5.
            if (dbExisted && currentDBVersion != 0) { // We already have a DB -> check version for upgrades
                if (currentDBVersion < codeVersion) {
                    StopWatch sw = new StopWatch();
                    this.onUpgradeSchema(con, currentDBVersion, codeVersion);
                    setVersion(con, codeVersion);
                    log.info("Upgraded database schema: " + sw.nice());
                }
            } else { // We dont have a DB yet: set up new one
                this.onCreate(app);
                setVersion(con, codeVersion);
            }
            this.onPostOpen(app);
            con.releaseSavepoint(sp); // connection is valid
            return app;
        } catch (FennetroRtException e) {
            // A FennetroRtException is rethrown to the caller after the rollback. Any other failure
            // is reported and shown as a toast instead.
            try { if (sp != null) con.rollback(sp); } catch (Throwable e1) { /* NOOP */ }
            throw e;
        } catch (Throwable e) {
            try { if (sp != null) con.rollback(sp); } catch (Throwable e1) { CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e1); } //Should never occur
            // The connection is closed only if the wrapper was not built yet; once app exists, it
            // goes back to the caller still open.
            try { if (app == null && con != null) con.close(); } catch (Throwable e1) { /* NOOP */ }
            log.error("Unable to open database!");
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e); // log the error
            
            //Show android error toast
            FennetroActivity act = FennetroApplication.instance().getFennetroActivity();
            // The toast is posted to the UI thread, since open() may be running on the background
            // fill thread.
            if (act != null) {
                act.runOnUiThread(() -> {
                    Toast.makeText(FennetroApplication.instance().getFennetroActivity(), "Fatal Error: Unable to open database. Please contact support", Toast.LENGTH_LONG).show();
                });
            }
            // This is null if the failure came before the wrapper was built (its connection is then
            // closed); otherwise it is the connection whose setup failed.
            return app;
        }
    }
    
    protected abstract void onPreInit();
    protected abstract void onCreate(PooledSQLiteConnection con) throws Exception;
    protected abstract void onPostOpen(PooledSQLiteConnection con) throws Exception;
    
    /**
     * Runs for every connection before the savepoint is set, so what it does is not rolled back on
     * failure.
     */
    protected abstract void onPreInitConnection(PooledSQLiteConnection con) throws Exception;
    
    /**
     * Override with actual upgrade code here
     */
    protected abstract void onUpgradeSchema(SQLiteConnection con, int dbversion, int executingVersion) throws SQLException;
    
    /**
     * The lease is per thread, so a nested exec inside the callback reuses this same connection.
     */
    public <T> T exec(I_ConnectionLeaser<T> leaser) throws Exception {
        PooledSQLiteConnection con = this.leaseConnection(); 
        try {
            return leaser.exec(con);
        } finally {
            returnConnection(con); // Make sure it is returned, even if e.g. a java.sql.SQLException is thrown!
        }
    }
    
    /**
     * Any Exception from leasing or from the callback is reported and turned into null, so callers
     * get null even when their lambda never returns it.
     */
    public <T> T execNoThrow(I_ConnectionLeaser<T> leaser) {
        try {
            return this.exec(leaser);
        } catch (Exception e) {
            CrashReportSenderFennetro.instanceAndroid().onExceptionMainThread(leaser, "Failed to exec SQL lease", e);
            return null;
        }
    }
    
    /**
     * True when sqlite_master lists a table with exactly this name; any failure is reported and
     * yields false.
     */
    protected boolean tableExists(String tableName) {
        try {
            return this.exec((con) -> {
                return DbUtil.queryForString(CrashReportSenderFennetro.instance(), con.db(), "SELECT name FROM sqlite_master WHERE type='table' AND name=?", tableName) != null;
            });
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
            return false;
        }
    }

    private int getVersion(SQLiteConnection con) throws Exception {
        return (int)DbUtil.queryForLong(CrashReportSenderFennetro.instance(), con, "PRAGMA user_version;");
    }
    
    private void setVersion(SQLiteConnection con, int version) throws Exception {
        DbUtil.execSQL(CrashReportSenderFennetro.instance(), con, "PRAGMA user_version=" + version);
    }
    
    /**
     * Closes only the idle connections in the deque. Connections leased at that moment stay open
     * and rejoin the deque when they are returned.
     */
    public void close() {
        try {
            System.gc();
            synchronized(connections) {
                for (PooledSQLiteConnection conn : this.connections) {
                    conn.close();
                }
                this.connections.clear();
            }
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(this, "", e);
        }
    }
}
