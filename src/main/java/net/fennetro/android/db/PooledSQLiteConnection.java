/*
 * Wraps one SQLiteConnection with a statement cache, nested transactions and lease bookkeeping.
 * getOrPrepare reuses one PreparedStatement per SQL string until close releases all of them
 * together with the connection. beginTransaction, commitTransaction and rollbackTransaction share
 * a stack of savepoint names, so calls must pair up in last-in, first-out order. Callers set the
 * owner thread id and the lease count; db() only reports use from another thread and still returns
 * the connection.
 */
package net.fennetro.android.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.jdbc.DbUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConnection;

/** 
 * This class is holding the SQLiteConnection and is used by I_DBClients.
 * Use this class for prepared statements and transactions. 
 * Tracks the owning thread and reports use of the connection from other threads.
 */
public class PooledSQLiteConnection {
    /** The logger. **/
    private static final Logger log = LoggerFactory.getLogger("PooledSQLiteConnection");
    /**
     * Statements are keyed by the exact SQL text, so strings that differ only in spacing get
     * separate statements.
     */
    private Map<String,PreparedStatement> preparedStatementCache = new HashMap<String,PreparedStatement>();
    private SQLiteConnection connection;
    /**
     * This stays zero until setThreadOwner runs, and db() skips the thread check while it is zero.
     */
    private long ownerThread;
    private int leaseCount = 0;
    /** used for transactions */
    LinkedList<String> transactions = new LinkedList<String>();
    
    public PooledSQLiteConnection(SQLiteConnection connection) {
        super();
        this.connection = connection;
    }
    
    public void setThreadOwner() { ownerThread = Thread.currentThread().getId(); }
    public boolean isOwnedByCurrentThread() { return Thread.currentThread().getId() == ownerThread; }
    public long getOwnerThread() { return ownerThread; }

    /**
     * decrementLeaseCount never takes the count below zero, so extra releases still report that no
     * leases remain.
     */
    public void incrementLeaseCount() { leaseCount++; }
    /** @return true if no leases remain */ 
    public boolean decrementLeaseCount() { if (leaseCount > 0) leaseCount--; return (leaseCount == 0); }
    
    public SQLiteConnection db() {
        if (ownerThread != 0 && !isOwnedByCurrentThread()) {
            // The exception is thrown only to capture a stack trace for the crash report. It is
            // caught at once, and the connection is still returned.
            try { throw new Exception("Unexpected: SQLite connection used by different thread than the one who leased it!"); } catch (Throwable t) {CrashReportSenderFennetro.instance().onExceptionThread(this, "", t);}
        }
        return connection;
    }

    public synchronized void close() {
        for (PreparedStatement stmt : preparedStatementCache.values()) {
            try {
                stmt.close();
            } catch (Throwable t) {
            }
        }
        preparedStatementCache.clear();
        try {
            connection.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Returns prepared statement object for current connection and given sql. Assures cached objects are re-used.
     */
    public synchronized PreparedStatement getOrPrepare(String sql) throws SQLException {
        PreparedStatement cachedVal = preparedStatementCache.get(sql);
        // A cached statement that has been closed is prepared again, and the new one replaces the
        // old entry.
        if (cachedVal != null && !cachedVal.isClosed()) {
            cachedVal.clearParameters();
            return cachedVal;
        }
        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        if (preparedStatement != null) {
            preparedStatementCache.put(sql, preparedStatement);
        }
        return preparedStatement;
    }

    public synchronized void beginTransaction() throws SQLException
    {
        /*
         * The outermost level opens an immediate transaction,
         * every level (including the outermost) sets a savepoint.
         */
        if (transactions.size() == 0) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), db(),  "BEGIN IMMEDIATE");
        }
        // Savepoint names combine the thread id and the nesting depth. For thread 12, the outer
        // level is _12_0 and one nested call adds _12_1.
        String savePointName = "_" + Thread.currentThread().getId() + "_" + (transactions.size());
        DbUtil.execSQL(CrashReportSenderFennetro.instance(), db(),  "SAVEPOINT "+savePointName);
        transactions.add(savePointName);
    }

    public synchronized void rollbackTransaction() throws SQLException {
        // Unmatched calls are logged and ignored instead of throwing, both here and in
        // commitTransaction.
        if (transactions.size() == 0) {
            log.error("Called rollback without active transaction!");
            return;
        }
        String savePointName = transactions.removeLast();
        // Rolling back to a savepoint undoes only this level's work. If it was the outermost
        // level, ROLLBACK then ends the whole transaction.
        DbUtil.execSQL(CrashReportSenderFennetro.instance(), db(),  "ROLLBACK TO "+savePointName);
        if (transactions.size() == 0) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), db(),  "ROLLBACK");
        }
    }

    public synchronized void commitTransaction() throws SQLException {
        if (transactions.size() == 0) {
            log.error("Called commit without active transaction!");
            return;
        }
        String savePointName = transactions.removeLast();
        // RELEASE folds an inner level into the one around it; changes reach the database file
        // only at the outermost COMMIT.
        DbUtil.execSQL(CrashReportSenderFennetro.instance(), db(),  "RELEASE "+savePointName);
        if (transactions.size() == 0) {
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), db(),  "COMMIT");
        }
    }
}
