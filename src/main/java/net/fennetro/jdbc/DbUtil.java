/*
 * Static helpers that run SQL through JDBC with positional parameters and report failures to a
 * CrashReporterBase or to the log. Varargs parameters go through bindParameters, which keeps a
 * running 1-based JDBC index and lets bindParameter set each value by its Java type, flattening
 * any List into consecutive placeholders. Some query helpers return a ResultSet that the caller
 * must close; others read the first column of the first row and close everything themselves. The
 * NoThrow variants report or log exceptions instead of throwing them, and return -1 or null where
 * they have a result.
 */
package net.fennetro.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.util.CrashReporterBase;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtil {
    private static final Logger log = LoggerFactory.getLogger("DbUtil");

    /**
     * A bind failure becomes an SQLException, so a half-bound statement is never executed. The
     * statement stays open and belongs to the caller.
     */
    public static ResultSet queryForResultSet(CrashReporterBase reporter, PreparedStatement st, Object... params) throws SQLException {
        if (!bindParameters(reporter, st, params))
            throw new SQLException("Failed to bind parameters");
        return st.executeQuery();
    }

    /**
     * With no params, a plain Statement is used instead of a prepared one. Either statement is
     * left open along with the returned ResultSet; closeQueryForResultSet closes both, because it
     * reaches the statement through ResultSet.getStatement.
     */
    public static ResultSet queryForResultSet(CrashReporterBase reporter, Connection conn, String sql, Object... params) throws SQLException {
        if (params.length > 0) {
            PreparedStatement st = conn.prepareStatement(sql);
            return queryForResultSet(reporter, st, params);
        }

        Statement st = conn.createStatement();
        return st.executeQuery(sql);
    }


    /**
     * Binds one value at paramIdx and returns the index of the last slot it used, or -1 for an
     * unsupported type; the caller adds one to move on. A null is bound with Types.NULL, and a
     * GpsData is stored as its JSON2023 string.
     */
    private static int bindParameter(PreparedStatement st, int paramIdx, Object param) throws SQLException {
        if (param == null) {
            st.setNull(paramIdx, Types.NULL);
        } else if (param instanceof String) {
            st.setString(paramIdx, (String) param);
        } else if (param instanceof Integer) {
            st.setInt(paramIdx, (Integer) param);
        } else if (param instanceof Long) {
            st.setLong(paramIdx, (Long) param);
        } else if (param instanceof Double) {
            st.setDouble(paramIdx, (Double) param);
        } else if (param instanceof Float) {
            st.setFloat(paramIdx, (Float) param);
        } else if (param instanceof GpsData) {
            st.setString(paramIdx, ((GpsData) param).toJsonStr(GpsDataSerializationOptions.JSON2023));
        } else if (param instanceof Timestamp) {
            st.setTimestamp(paramIdx, (Timestamp) param);
        } else if (param instanceof byte[]) {
            st.setBytes(paramIdx, (byte[]) param);
        } else if (param instanceof List) {
            List list = (List) param;
            for (int j = 0; j < list.size(); ++j) {
                paramIdx = bindParameter(st, paramIdx, list.get(j));
                if (paramIdx < 0)
                    return -1;
                ++paramIdx;
            }
            return paramIdx - 1;
        } else {
            return -1;
        }

        return paramIdx;
    }

    /**
     * A null array counts as success with nothing bound. The method returns false when a value has
     * no supported type, which is logged with its toString, or when the driver throws, which goes
     * to handleError. In either case earlier values may already be bound.
     */
    public static boolean bindParameters(CrashReporterBase reporter, PreparedStatement st, Object... params) {
        if (params == null)
            return true;

        try {
            // JDBC parameter indexes start at 1.
            int paramIdx = 1;
            for (int i = 0; i < params.length; ++i) {
                paramIdx = bindParameter(st, paramIdx, params[i]);
                if (paramIdx < 0) {
                    log.error("Failed to bind parameter " + params[i]);
                    return false;
                }
                ++paramIdx;
            }
        } catch (Throwable exc) {
            handleError(reporter, st, "", exc);
            return false;
        }

        return true;
    }

    /**
     * Returns the update count, or -1 for a null statement, a bind failure or any exception. The
     * finally block clears the bound values even on failure, so the statement can be reused with a
     * fresh set. The caller keeps ownership and must close it.
     */
    public static int executeUpdateWithParams(CrashReporterBase reporter, PreparedStatement st, Object... params) {
        if (st == null) {
            return -1;
        }
        try {
            if (!bindParameters(reporter, st, params))
                return -1;
            return st.executeUpdate();
        } catch (Throwable e) {
            handleError(reporter, st, "", e);
        } finally {
            try {
                st.clearParameters();
            } catch (Throwable e) {
                handleError(reporter, st, "", e);
            }
        }
        return -1;
    }

    /**
     * Returns the first column of the first row as a string. A null result means no row, an SQL
     * NULL or a reported failure. The ResultSet and its statement are closed in every case.
     */
    public static String queryForString(CrashReporterBase reporter, Connection conn, String sql, Object... params) throws SQLException {
        ResultSet resultSet = null;
        try {
            resultSet = queryForResultSet(reporter, conn, sql, params);
            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (Throwable e) {
            handleError(reporter, conn, "", e);
        } finally {
            closeQueryForResultSet(reporter, resultSet);
        }

        return null;
    }

    /**
     * Reads the first column of the first row. The result is -1 for no row or a reported failure,
     * and JDBC's getLong gives 0 for SQL NULL, so a stored -1 or 0 looks the same as those cases.
     */
    public static long queryForLong(CrashReporterBase reporter, Connection conn, String sql, Object... params) throws SQLException {
        ResultSet resultSet = null;
        try {
            resultSet = queryForResultSet(reporter, conn, sql, params);
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
        } catch (Throwable e) {
            handleError(reporter, conn, sql, e);
        } finally {
            closeQueryForResultSet(reporter, resultSet);
        }
        return -1;
    }

    /**
     * Like the Connection form, but the statement belongs to the caller. Only the ResultSet is
     * closed here; closeQueryForResultSet would have closed st as well.
     */
    public static long queryForLong(CrashReporterBase reporter, PreparedStatement st, Object... params) throws SQLException {
        ResultSet resultSet = null;
        try {
            resultSet = queryForResultSet(reporter, st, params);
            if (resultSet.next()) {
                return resultSet.getLong(1);
            }
        } catch (Throwable exc) {
            handleError(reporter, st, "", exc);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
        }
        return -1;
    }

    /**
     * Without params, a plain Statement runs the SQL; otherwise the SQL is prepared and bound
     * through the PreparedStatement overload. The statement is closed after the update count is
     * read.
     */
    public static int execSQL(CrashReporterBase reporter, Connection conn, String sql, Object... params) throws SQLException {
        if (params.length == 0) {
            Statement st = conn.createStatement();
            int res = st.executeUpdate(sql);
            st.close();
            return res;
        }

        PreparedStatement st = conn.prepareStatement(sql);
        int res = execSQL(reporter, st, params);
        st.close();
        return res;
    }

    /**
     * Throws instead of returning -1 when binding fails, so the caller sees the bind problem as an
     * SQLException.
     */
    public static int execSQL(CrashReporterBase reporter, PreparedStatement st, Object... params) throws SQLException {
        if (!bindParameters(reporter, st, params))
            throw new SQLException("Failed to bind parameters");
        return st.executeUpdate();
    }

    /**
     * The SQL text itself is passed to handleError as the cause object.
     */
    public static int execSQLNoThrow(CrashReporterBase reporter, Connection conn, String sql, Object... params) {
        try {
            return execSQL(reporter, conn, sql, params);
        } catch (Throwable e) {
            handleError(reporter, sql, "", e);
            return -1;
        }
    }

    /**
     * A failure only produces a warning with the SQL and the message; the crash reporter is not
     * used.
     */
    public static int execSQLNoThrowWarnOnly(CrashReporterBase reporter, Connection conn, String sql, Object... params) {
        try {
            return execSQL(reporter, conn, sql, params);
        } catch (Throwable e) {
            log.warn("Query " + sql + " failed: " + e.getMessage());
            return -1;
        }
    }

    public static void closeResultSet(CrashReporterBase reporter, ResultSet result) {
        if (result != null) {
            try {
                result.close();
            } catch (Throwable e) {
                handleError(reporter, result, "", e);
            }
        }
    }

    /**
     * Fetches the owning statement before closing the result set, because JDBC drivers may throw
     * from getStatement once the result set is closed. It then closes that statement too, so it
     * suits only result sets whose statement was created inside queryForResultSet.
     */
    public static void closeQueryForResultSet(CrashReporterBase reporter, ResultSet result) {
        if (result != null) {
            try {
                Statement st = result.getStatement();
                if (!result.isClosed()) {
                    result.close();
                }
                if (st != null) {
                    if (!st.isClosed()) {
                        st.close();
                    }
                }
            } catch (Throwable e) {
                handleError(reporter, result, "", e);
            }
        }
    }

    /**
     * Returns null when the savepoint cannot be set; the failure goes to handleError.
     */
    public static Savepoint savepointNoThrow(CrashReporterBase reporter, Connection conn) {
        try {
            return conn.setSavepoint();
        } catch (Throwable exc) {
            handleError(reporter, conn, "", exc);
            return null;
        }
    }

    public static void rollbackSavepointNoThrow(CrashReporterBase reporter, Connection conn, Savepoint sp) {
        try {
            conn.rollback(sp);
        } catch (Throwable exc) {
            handleError(reporter, conn, "", exc);
        }
    }

    public static void releaseSavepointNoThrow(CrashReporterBase reporter, Connection conn, Savepoint sp) {
        try {
            conn.releaseSavepoint(sp);
        } catch (Throwable exc) {
            handleError(reporter, conn, "", exc);
        }
    }

    /**
     * Runs sqlQuery and returns every row as an array of column strings, in result order. It
     * returns null for null or empty input and for any failure, which is only logged and printed.
     * Closing the statement in finally also closes its ResultSet under JDBC rules.
     */
    public static String[][] debugQuery(Connection conn, String sqlQuery) {
        if (sqlQuery == null || "".equals(sqlQuery))
            return null;

        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(sqlQuery);
            final ArrayList<String[]> lst = new ArrayList<>();
            final ResultSet result = statement.executeQuery();
            while (result.next()) {
                // The column count is read again for each row. An empty result gives an empty
                // array, not null.
                final int ncols = result.getMetaData().getColumnCount();
                final String[] next = new String[ncols];
                for (int i = 0; i < ncols; i++) {
                    next[i] = result.getString(i + 1);
                }
                lst.add(next);
            }
            return lst.toArray(new String[lst.size()][]);
        } catch (final Throwable e) {
            log.error("Spatialite database query failed: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Without a reporter, extraInfo is logged at error level and the stack trace is printed. With
     * a reporter, causeObj and the exception go to onExceptionThread and extraInfo is not passed
     * on. Only the Connection form of queryForLong passes a non-empty extraInfo, the SQL.
     */
    private static void handleError(CrashReporterBase reporter, Object causeObj, String extraInfo, Throwable exc) {
        if (reporter == null) {
            log.error(extraInfo);
            exc.printStackTrace();
        } else {
            reporter.onExceptionThread(causeObj, "", exc);
        }
    }
}
