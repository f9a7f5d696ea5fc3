/*
 * Configures a PostgreSQL pooling data source from MapFennetro properties and hands out
 * connections from it. The constructor reads host, port, password, pool size, pool name and wait
 * time. setupDb then builds the pool once, and shutdownDb closes it so that setupDb can build it
 * again. The two connection getters borrow from the pool, retrying while the server reports too
 * many connections. The returnConnection and close methods give connections and statements back by
 * closing them, printing any error instead of throwing it.
 */
package net.fennetro.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroRtException;

import org.postgresql.jdbc3.Jdbc3PoolingDataSource;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  JdbcFennetroBase {
    private static Logger log = LoggerFactory.getLogger(JdbcFennetroBase.class);

    protected Connection connectionSingle;
    private Jdbc3PoolingDataSource source;
    protected final boolean useSourcePool = true;

    protected String dbHost = "localhost";
    protected int dbPort = 5432;
    protected String dbName = "fennetro";
    protected String dbUser = "fennetro";
    private String dbPwd = "";
    protected String dbDriver = "org.postgresql.Driver";
    private int maxConnections = 20;
    private boolean isSetup = false;
    protected String poolName = "BlackboxJdbcPool";
    private int connectionPoolMaxWaitSec = 2;

    private final MapFennetro properties;

    /**
     * A null map is replaced by an empty MapFennetro. Each key falls back to the field's current
     * value, so an absent db.port keeps 5432. dbName, dbUser and dbDriver are not read from the
     * properties.
     */
    public JdbcFennetroBase(MapFennetro properties) {
        if (properties == null)
            properties = new MapFennetro(null, true);
        this.properties = properties;

        dbHost = properties.get("db.host", dbHost);
        dbPort = properties.get("db.port", dbPort);
        dbPwd = properties.get("db.password", dbPwd);
        maxConnections = properties.get("db.maxConnections", maxConnections);
        poolName = properties.get("db.poolName", poolName);
        connectionPoolMaxWaitSec = properties.get("db.connectionPoolMaxWaitSec", connectionPoolMaxWaitSec);
    }

    /**
     * Requires setupDb to have run. The read-only flag is set on every call, so the mode depends
     * only on which getter was used.
     */
    public Connection getConnectionReadOnly() throws SQLException {
        Connection conn = getConnectionFromPool();
        conn.setReadOnly(true);
        return conn;
    }

    public Connection getConnectionReadWrite() throws SQLException {
        Connection conn = getConnectionFromPool();
        conn.setReadOnly(false);
        return conn;
    }

    /**
     * Retries every 100 ms while Postgres reports too many connections (SQL state 53300),
     * up to connectionPoolMaxWaitSec seconds; a negative wait retries forever.
     */
    private Connection getConnectionFromPool() throws SQLException {
        Connection conn;
        // With the default wait of 2 seconds this is 20. Failures at retryNr 0 to 19 each sleep
        // and retry, and the failure at retryNr 20 is rethrown, about 2 seconds in all. A wait of
        // 0 rethrows the first failure.
        int retryCount = connectionPoolMaxWaitSec * 10;
        int retryNr = 0;

        while (true) {
            try {
                // source stays null until setupDb has run.
                conn = source.getConnection();
            } catch (PSQLException exc) {
                if ("53300".equals(exc.getSQLState())) {
                    if (connectionPoolMaxWaitSec > -1 && retryNr >= retryCount) {
                        throw exc;
                    }

                    log.error(logId()+"Postgres max_connections in postgresql.conf reached #" + retryNr + "/" + retryCount
                            + ": " + exc.toString() + ", waiting 100 millis for a connection to return ...");
                    sleep(100);
                    ++retryNr;
                    continue;
                } else {
                    // Any other PostgreSQL error is rethrown at once, without retrying.
                    throw exc;
                }
            }
            break;
        }
        if (conn == null)
            throw new FennetroRtException(ErrorCode.RESOURCE_DB_UNKNOWN, logId()+"DB connection is null");
        return conn;
    }

    /**
     * An interrupt ends the sleep early and is only printed, so the retry loop carries on.
     */
    public void sleep(long milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing is how a connection from the pooling source is given back. Null is ignored, and
     * errors are printed, never thrown.
     */
    public void returnConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The statement is closed before its connection is returned.
     */
    public void returnConnection(Connection conn, PreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        returnConnection(conn);
    }

    public void close(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void returnConnection(Connection conn, Statement statement) {
        close(statement);
        returnConnection(conn);
    }

    /**
     * Returns false and does nothing if the pool is already set up, so only the first call after
     * construction or after shutdownDb builds a source. It only configures the pool; connections
     * are requested later by getConnectionFromPool.
     */
    public boolean setupDb() throws FennetroRtException {
        if (isSetup) return false;
        isSetup = true;

        source = new Jdbc3PoolingDataSource();
        source.setServerName(dbHost);
        source.setPortNumber(dbPort);
        source.setDatabaseName(dbName);
        source.setUser(dbUser);
        source.setPassword(dbPwd);
        source.setDataSourceName(poolName);
        source.setMaxConnections(maxConnections);

        log.info(logId()+"Established DB connection, maxConnections=" + source.getMaxConnections());
        return true;
    }

    /**
     * Clears isSetup before closing, so a later setupDb builds a fresh pool. Close errors are only
     * printed.
     */
    public void shutdownDb() {
        log.info(logId()+"Shutdown JDBC pool");
        isSetup = false;
        try {
            if (source != null) {
                source.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Escapes s for embedding in SQL text but adds no surrounding quotes; a null s throws. The
     * buffer starts 10% larger than s because most characters are copied unchanged. With quoted
     * true, a"b becomes a\"b.
     */
    public String escapeString(String s, boolean quoted) {
        StringBuilder sb = new StringBuilder(s.length() * 11 / 10);
        for (int i = 0, l = s.length(); i < l; i++) {
            char c = s.charAt(i);

            // Backslash-escapes NUL, newline, CR, backslash and \032, and doubles a single quote. For
            // example, a'b becomes a''b. A double quote is escaped only when quoted is true.
            switch (c) {
                case 0:
                    sb.append('\\').append('0');
                    break;
                case '\n':
                    sb.append('\\').append('n');
                    break;
                case '\r':
                    sb.append('\\').append('r');
                    break;
                case '\\':
                    sb.append('\\').append('\\');
                    break;
                case '\'':
                    sb.append('\'').append('\'');
                    break;
                case '"':
                    if (quoted) {
                        sb.append('\\');
                    }
                    sb.append('"');
                    break;
                case '\032':
                    sb.append('\\').append('Z');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * With the defaults this gives "BlackboxJdbcPool fennetro@localhost:5432/fennetro ", and the
     * trailing space lets callers append a message directly.
     */
    public String logId() {
        return poolName + " " + dbUser+"@"+dbHost+":"+dbPort+"/"+dbName+" ";
    }

    @Override
    public String toString() {
        return logId();
    }
}
