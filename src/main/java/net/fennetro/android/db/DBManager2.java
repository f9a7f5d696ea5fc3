/*
 * A process-wide singleton that maps each database name to one DBClient2 and creates clients on
 * demand. The name is rebuilt from the server address, port and login name on every getDBClient
 * call. A change of login or server therefore selects another client and file, while earlier
 * clients stay in the map until close(). A separate DBMapDownload client, not tied to the login,
 * is created lazily. shutdownAll closes every mapped client and drops the singleton, so the next
 * getInstance starts afresh.
 */
package net.fennetro.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.geometry.GeometryDb;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * The DBManager manages multiple DBClients.
 */
public class DBManager2 {
    /**
     * Set by the constructor and cleared by shutdownAll.
     */
    private static DBManager2 mDBManager2 = null;

    /**
     * key is dbName
     */
    private final HashMap<String, DBClient2> mDBClient2Map = new HashMap<>();
    private DBMapDownload dbMapDownloads;
    private final FennetroApplication mApp;

    private static final Logger log = LoggerFactory.getLogger("DBManager2");

    private DBManager2(FennetroApplication app) {
        mDBManager2 = this;
        if (app == null)
            app = FennetroApplication.instance();
        this.mApp = app;
    }

    /**
     * app matters only when no instance exists yet; later calls return the existing instance
     * whatever is passed.
     */
    public static DBManager2 getInstance(FennetroApplication app) {
        synchronized (DBManager2.class) {
            if (mDBManager2 == null) {
                mDBManager2 = new DBManager2(app);
            }
            return mDBManager2;
        }
    }

    /** Singleton accessor */
    public static DBManager2 getInstance() {
        return getInstance(null);
    }


    /**
     * Returns the existing instance when there is one. The new user's database is then chosen by
     * getDBClient, since the name is built from the current login.
     */
    public static DBManager2 reInitializeForNewUser(FennetroApplication app) {
        synchronized (DBManager2.class) {
            return getInstance(app);
        }
    }

    /**
     * The static synchronized modifier and the block both lock the class object, so this method
     * and getInstance exclude each other.
     */
    public static synchronized void shutdownAll() {
        synchronized (DBManager2.class) {
            if (mDBManager2 != null) {
                mDBManager2.close();
            }
            mDBManager2 = null;
        }
    }

    /**
     * Closes only the clients in the map; dbMapDownloads is left open.
     */
    public void close() {
        synchronized (mDBClient2Map) {
            for (DBClient2 db : mDBClient2Map.values()) {
                db.close();
            }
            mDBClient2Map.clear();
        }
    }

    /**
     * Lookup and creation happen under one lock, so two threads asking for the same name share a
     * single client.
     */
    public DBClient2 getDBClient() {
        synchronized (mDBClient2Map) {
            String key = getCurrentDBName();

            if (mDBClient2Map.containsKey(key))
                return mDBClient2Map.get(key);
            else {
                DBClient2 dbClient = new DBClient2(key);
                mDBClient2Map.put(key, dbClient);
                return dbClient;
            }
        }
    }

    public DBMapDownload getDbMapDownloads() {
        synchronized (this) {
            if (dbMapDownloads == null) {
                dbMapDownloads = new DBMapDownload();
            }
            return dbMapDownloads;
        }
    }


    public DBGpsData getDbGpsData() {
        return getDBClient().getDbGpsData();
    }


    public GeometryDb getGeometryDb() {
        return getDBClient().getGeometryDb();
    }

    /**
     * We combine Username, server address and port Number to ONE database
     */
    private String getCurrentDBName() {
        return getDBName(mApp.sharedPreferences, "");
    }

    /**
     * Example: config_ip "server.example", port "3410" and login "demo" give
     * "server.example_3410_demo.db"; prefix "gps" gives "gps_server.example_3410_demo.db"; the
     * result then passes through makeValidFileName. A null login becomes the text "null" through
     * concatenation.
     */
    public static String getDBName(SharedPreferences sharedPreferences, String prefix) {
        synchronized (sharedPreferences) {
            String username;
            username = FennetroApplication.instance().getLoginName();

            String dbName = sharedPreferences.getString("config_ip", "server.example") + "_";
            dbName += sharedPreferences.getString("config_port", "3410") + "_";
            dbName += username + ".db";
            if (prefix != null && prefix.length() > 0) {
                dbName = prefix + "_" + dbName;
            }
            dbName = FennetroConstants.makeValidFileName(dbName, true);
            return dbName;
        }
    }

    public static String getDatabasesDir(Context c) {
        // Example: a files dir of /data/x/files gives "/data/x/databases/".
        return c.getFilesDir().getParent() + "/databases/";
    }

    /**
     * Builds the same name that getDBName gives with an empty prefix and renames an old "local.db"
     * to it. Returns true whenever the old file existed, whether or not renameTo succeeded.
     * Returns false when it did not exist or when an exception was reported.
     */
    public static boolean convertV1Database(Context context, SharedPreferences sharedPreferences) {
        try {
            //Convert database if an older version exists
            String username = FennetroApplication.instance().getLoginName();

            String dbName = sharedPreferences.getString("config_ip", "server.example") + "_";
            dbName += sharedPreferences.getString("config_port", "3410") + "_";
            dbName += username + ".db";
            dbName = FennetroConstants.makeValidFileName(dbName, true);

            File olddbfile = new File(context.getApplicationInfo().dataDir + "/databases", "local.db");
            if (olddbfile.exists() == true) {
                File newdbfile = new File(context.getApplicationInfo().dataDir + "/databases", dbName);
                olddbfile.renameTo(newdbfile);
                return true;
            }
        } catch (Throwable e) {
            CrashReportSenderFennetro.instance().onExceptionMainThread(sharedPreferences, "", e);
        }
        return false;
    }

    @Override
    public String toString() {
        return mDBClient2Map.toString();
    }
}
