/*
 * Stores string properties in the SQLite table watcheeproperties, one row per unique key with
 * value, mimeType and flag. Each public read or write runs its work as a lambda through the
 * DBClient2 given to the constructor, which supplies the PooledSQLiteConnection. Reads turn each
 * row into a PropertyPair through loadFromCursor, and single and batch writes bind their rows
 * through bindAndWrite on statements cached by the connection. initPreparedStatements must run
 * before updateFlag or addOrReplace, because those look up statements by the SQL strings it
 * builds. Most failures are printed and swallowed, so callers get empty lists, null or false
 * instead of exceptions.
 */
package net.fennetro.android.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.util.PropertyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client object for table watcheeproperties (key, value, mimeType, flag)
 */
public class DBFennetroProperties implements I_DBClient {
    /** The logger. **/
    private static final Logger log = LoggerFactory.getLogger("DBFennetroProperties");
    //-----------------------------------------------------------------------------------------------------------------
    private DBClient2 dbClient;
    //-----------------------------------------------------------------------------------------------------------------
    public static final String TABLE_NAME = "watcheeproperties";
    /**
     * IF NOT EXISTS lets onCreate run against an existing database. Making key the PRIMARY KEY is
     * what lets INSERT OR REPLACE overwrite a row with an equal key and INSERT OR IGNORE skip it.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (key TEXT PRIMARY KEY, value TEXT default '', mimeType TEXT, flag TEXT default '');";
    /**
     * This column order fixes the parameter indexes 1 to 4 bound in bindAndWrite and the column
     * indexes 1 to 4 read in loadFromCursor.
     */
    public static final String STD_FIELDS = "key, value, mimeType, flag";

    /**
     * These fields hold SQL text only; the PreparedStatement objects are cached per connection by
     * getOrPrepare, keyed by this exact string.
     */
    private String insertOrReplaceStatement;
    private String insertOrIgnoreStatement;

    private String updateFlagStatement;

    //
    // I_DBClient
    //
    @Override
    public final void initPreparedStatements(final PooledSQLiteConnection connection) {
        // Once the strings are set they are never rebuilt, so every connection looks up its cached
        // statements under the same keys.
        if (insertOrReplaceStatement != null) {
            return;
        }
        insertOrReplaceStatement = "INSERT OR REPLACE INTO " + TABLE_NAME + "  (" + STD_FIELDS + ") VALUES(?,?,?,?)";
        insertOrIgnoreStatement = "INSERT OR IGNORE INTO " + TABLE_NAME + "  (" + STD_FIELDS + ") VALUES(?,?,?,?)";

        updateFlagStatement = "update "+TABLE_NAME+" set flag=? where key=?;";
    }

    @Override
    public void onCreate(final PooledSQLiteConnection connection) {
        try {
            // Errors are printed here and not passed on to the caller.
            DbUtil.execSQL(CrashReportSenderFennetro.instance(), connection.db(), TABLE_CREATE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void optimize() {
    }

    @Override
    public void registerCustomFunctions(final PooledSQLiteConnection connection) {
    }

    @Override
    public void close() {
        synchronized (this) {
            try {
                System.gc();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------------------------------------------------
    public DBFennetroProperties(final DBClient2 _dbClient) {
        dbClient = _dbClient;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Handling
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Get properties starting with given prefix
     */
    public List<PropertyPair> getPropertyPairArr(final String _prefix) {
        return dbClient.execNoThrow(connection -> {
            ResultSet cursor = null;
            try {
                // A null prefix becomes empty, so the pattern is just % and every row is returned.
                // For example, PREFIX_NUMBERRANGE gives the pattern numberRange:%, which matches
                // all numberRange keys. LIKE also treats % and _ inside the prefix as wildcards,
                // and in SQLite it ignores ASCII case.
                String prefix = _prefix == null ? "" : _prefix;
                cursor = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(),
                        connection.db(), "SELECT " + STD_FIELDS + " FROM " + TABLE_NAME + " WHERE key like ?", prefix+"%");
            } catch (Throwable e) {
                e.printStackTrace();
                // A failed query yields an empty list rather than null.
                return new ArrayList<PropertyPair>();
            }
            ArrayList<PropertyPair> arr = new ArrayList<PropertyPair>();
            try {
                // If reading fails partway, the rows already read are kept, and the cursor is
                // closed in the finally block either way.
                while (cursor.next()) {
                    arr.add(loadFromCursor(cursor));
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), cursor);
            }
            return arr;
        });
    }

    /**
     * Convenience function of {@link #getPropertyPair(String)}.
     * If not found, then return given default value.
     */
    public String getPropertyValue(final String key, final String def) {
        PropertyPair pair = getPropertyPair(key);
        // The default is used twice: it is returned when no row has the key, and it is passed to
        // the pair's own getValue.
        return pair != null ? pair.getValue(def) : def;
    }

    /**
     * Get single property value for given key
     *
     * @see #getPropertyValue(String, String)
     * @return null if key not found.
     */
    public PropertyPair getPropertyPair(final String key) {
        return dbClient.execNoThrow(connection -> {
            ResultSet cursor = null;
            try {
                cursor = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(),
                        connection.db(), "SELECT " + STD_FIELDS + " FROM " + TABLE_NAME + " WHERE key=?", key);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // Because key is the primary key, at most one row can match, so only the first row
                // is read.
                if (cursor.next()) {
                    return loadFromCursor(cursor);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            finally {
                DbUtil.closeQueryForResultSet(CrashReportSenderFennetro.instance(), cursor);
            }
            return null;
        });
    }

    /**
     * Returns null on a read error, and getPropertyPairArr adds that null to its list as it is.
     */
    private PropertyPair loadFromCursor(final ResultSet cursor) {
        PropertyPair pair;
        try {
            String key = cursor.getString(1);
            String value = cursor.getString(2);
            String mimeType = cursor.getString(3);
            String flag = cursor.getString(4);
            //
            pair = new PropertyPair(key, value);
            pair.setMimeType(mimeType);
            pair.setFlag(flag);
            return pair;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean updateFlag(String key, String flag) {
        // A null key cannot match any row, so the method returns false without touching the
        // database.
        if (key == null) {
            return false;
        }
    	// A null flag is stored as the empty string, the same value as the column default.
    	final String _flag = (flag == null) ? "" : flag;
        return dbClient.execNoThrow(connection -> {
            try {
                // Parameters follow the SQL order, flag first and then key. The result is true
                // even when no row has the key, since an UPDATE that changes zero rows is not an
                // error.
                DbUtil.execSQL(CrashReportSenderFennetro.instanceAndroid(), connection.getOrPrepare(updateFlagStatement), _flag, key);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return true;
        });
    }

    private long bindAndWrite(PreparedStatement statement, PropertyPair pair) {
        // Returns -2 for a null pair, -1 if the write failed, otherwise the number of rows written.
        long retVal = -2;
        if (pair != null) {
            String key = pair.getKey();
            String value = pair.getValue();
            retVal = -1;
            String mimeType = pair.getMimeType();
            // Null mimeType and flag are bound as empty strings, but a null value is bound as
            // null.
            mimeType = (mimeType == null) ? "" : mimeType;
            String flag = pair.getFlag();
            flag = (flag == null) ? "" : flag;

            try {
                statement.setString(1, key);
                statement.setString(2, value);
                statement.setString(3, mimeType);
                statement.setString(4, flag);

                retVal = statement.executeUpdate();
                // Clearing the bindings keeps old values out of the cached statement, which later
                // writes on this connection reuse.
                statement.clearParameters();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Add single property.
     */
    public boolean addOrReplace(final String key, final String value) {
        return addOrReplace(new PropertyPair(key, value));
    }

    /**
     * Add single property.
     */
    public boolean addOrReplace(final String key, final String value, final String mimeType, final String flag) {
        PropertyPair record = new PropertyPair(key, value);
        record.setMimeType(mimeType);
        record.setFlag(flag);
        return addOrReplace(record);
    }

    /**
     * Add single record.
     */
    public boolean addOrReplace(final PropertyPair record) {
        // Only a positive row count counts as success, so a null record (-2) or a failed write
        // (-1) gives false.
        return dbClient.execNoThrow(connection -> bindAndWrite(connection.getOrPrepare(insertOrReplaceStatement), record) > 0);
    }

    /**
     * Add multiple records.
     */
    public boolean addOrReplace(final ArrayList<PropertyPair> arr) {
        if (arr == null) {
            return false;
        }
        dbClient.execNoThrow(connection -> {
            try {
                // All rows commit together. bindAndWrite catches its own errors, so a row that
                // fails is skipped while the others are still committed. Rollback runs only when
                // beginning, preparing or committing throws.
                connection.beginTransaction();
                for (PropertyPair record : arr) {
                    bindAndWrite(connection.getOrPrepare(insertOrReplaceStatement), record);
                }
                connection.commitTransaction();
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    connection.rollbackTransaction();
                } catch (Throwable rollback) {
                    rollback.printStackTrace();
                }
            }
            return null;
        });
        // Returns false only for a null list.
        return true;
    }

    /**
     * Remove the property for given key.
     */
    public void remove(final String key) {
        // An empty key is ignored as well.
        if (key == null || key.length() == 0) {
            return;
        }
        dbClient.execNoThrow(connection -> {
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(), "DELETE FROM " + TABLE_NAME + " WHERE key=?", key);
            return null;
        });
    }

    /**
     * Remove all properties having key starting with given prefix.
     */
    public void removeStartsWith(final String _key) {
        // Rejecting an empty prefix keeps the pattern from becoming % and deleting every row;
        // clear does that on purpose.
        if (_key == null || _key.length() < 1) {
            return;
        }
        dbClient.execNoThrow(connection -> {
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(), "DELETE FROM " + TABLE_NAME + " WHERE key like ?", _key+"%");
            return null;
        });
    }


    //-----------------------------------------------------------------------------------------------------------------

    /**
     * Remove all properties
     */
    public void clear() {
        dbClient.execNoThrow(connection -> {
            DbUtil.execSQLNoThrow(CrashReportSenderFennetro.instance(), connection.db(), "DELETE FROM " + TABLE_NAME);
            return null;
        });
    }

    /** Key prefix of numberRange properties */
    public final static String PREFIX_NUMBERRANGE = "numberRange:";
}
