/*
 * Loads the PoiConfigs stored in the database into the inherited PoiConfigManager when the shared
 * instance is first built, and writes the whole in-memory set back on request. A write runs either
 * on the caller's thread through persistSync, or as work posted to a low-priority background
 * thread that owns its own Looper. When configuration asks for a named value, account properties
 * and attributes from the application service take precedence over system properties. The
 * remaining methods turn the semicolon-separated label and value font strings of a PoiAttribConfig
 * into Android typeface styles, typefaces and sizes.
 */
package net.fennetro.android.inputconfig;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends PoiConfigManager with DB persistence support.
 */
public class PoiConfigManagerDB extends PoiConfigManager {
    /**
     * Shared instance, created under initMonitor in getInstance(boolean) and cleared by
     * reInitializeForNewUser or finalize.
     */
    private static PoiConfigManagerDB poiConfigManagerDB;
    private static Object initMonitor = new Object();
    private static Logger log = LoggerFactory.getLogger(PoiConfigManagerDB.class.getName());
    /**
     * Database client that supplies configs at start-up and receives them in persistSync.
     */
    private DBClient2 db;

    private Thread dbSyncThread;
    /**
     * Set by the sync thread once its Looper is prepared, so it can still be null for a short time
     * after start(); persistAsync waits for it.
     */
    private Handler dbSyncThreadHandler;

    /**
     * Quit by shutdown, which ends the loop and with it the sync thread.
     */
    private Looper   dbSyncThreadLooper;

    /**
     * Overwrite defaults to true here; it matters only on the call that creates the instance.
     */
    public static PoiConfigManagerDB getInstance() {
        return (getInstance(true));
    }
    public static PoiConfigManagerDB getInstance(boolean overwrite) {
        boolean firstRun = false;
        // The instance is built and filled inside the lock. The number range cache is loaded after
        // the lock is released, and only by the thread that created the instance.
        synchronized (initMonitor) {
            if (poiConfigManagerDB == null) {
                poiConfigManagerDB = new PoiConfigManagerDB(DBManager2.getInstance(FennetroApplication.instance()).getDBClient());
                // Overwrite is handed to putPoiConfig for each stored config.
                poiConfigManagerDB.initializeManager(overwrite);
                firstRun = true;
            }
        }
        if (firstRun) {
            FennetroApplication.instance().getNumberRangeCache().load();
        }
        return poiConfigManagerDB;
    }

    public static boolean hasInstance() {
        return (poiConfigManagerDB != null);
    }

    private PoiConfigManagerDB(DBClient2 db) {
        FennetroApplication.instance();
        log.info("Start parsing all PoiConfigs from DB");
        this.db = db;

        // BlobCacheManager implementation
        setBlobCacheManager(BlobCacheManagerAndroid.instance());
    }

    /**
     * Copies configs from the database, then starts the sync thread. A read failure is logged and
     * the thread is still started, so the manager keeps whatever configs were put before the
     * failure.
     */
    private void initializeManager(boolean overwrite) {
        try {
            for (PoiConfig poiConfig : db.getPoiConfigs()) {
                putPoiConfig(poiConfig, overwrite);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("Can't read PoiConfigs from DB: " + t.toString());
        }
        log.info("Finished parsing PoiConfigs");

        dbSyncThread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must run before a Handler can be bound to this thread;
                // Looper.loop then blocks and handles posted work until the looper is quit.
                Looper.prepare();
                dbSyncThreadLooper  = Looper.myLooper();
                dbSyncThreadHandler = new Handler(dbSyncThreadLooper);
                Looper.loop();
            }
        };
        dbSyncThread.setPriority(Thread.MIN_PRIORITY);
        dbSyncThread.setName(getClass().getName() + ":SynchronizationThread");
        dbSyncThread.start();
    }

    @Override
    public String getCompanyToken() {
        return (FennetroApplication.instance().getCompanyKuerzel());
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        // Lookup order is account property, then account attribute, then JVM system property, then
        // defaultValue; the first non-null value wins.
        String value = FennetroApplication.instance().service(true).getAccountPropertyValue(name, null);
        if (value != null) {
            return (value);
        }
        value = FennetroApplication.instance().service(true).getAccountAttributeValue(name, null);
        if (value != null) {
            return (value);
        }
        if (System.getProperties().containsKey(name)) {
            return System.getProperty(name, defaultValue);
        }
        return (defaultValue);
    }

    /**
     * Queues a persistSync on the sync thread and returns at once; nothing is queued when that
     * thread has already ended.
     */
    public void persistAsync() {
        if (!dbSyncThread.isAlive()) {
            log.warn("No sync as thread is shutdown already");
            return;
        }

        // The sync thread publishes the handler after start, so a call right after creation may
        // find it unset; this polls up to 100 times at 40 ms, about 4 s in all.
        if (dbSyncThreadHandler == null) {
            log.error("dbSyncThreadHandler is not available, sleeping for max 4sec");
            for (int i = 0; i < 100; i++) {
                FennetroConstants.sleep(40L);
                if (dbSyncThreadHandler != null) {
                    break;
                }
            }
        }

        dbSyncThreadHandler.post(new Runnable() {
            @Override public void run() {
                persistSync();
            }
        });
    }

    /**
     * Writes the current config list to the database on the calling thread. It holds this object's
     * monitor, so posted and direct writes run one at a time. An empty list clears the stored
     * configs rather than writing nothing. Errors are printed and swallowed.
     */
    public void persistSync() {
        try {
            synchronized (this) {
                List<PoiConfig> poiConfigs = getPoiConfigs();

                if (poiConfigs.size() == 0) {
                    db.clearPoiConfigs();
                } else {
                    db.putPoiConfigs(poiConfigs);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Drops the shared instance, stops the old instance's sync thread and builds a fresh instance
     * from the database with overwrite set to false.
     */
    public static PoiConfigManagerDB reInitializeForNewUser() {
        PoiConfigManagerDB oldMgr = poiConfigManagerDB;
        poiConfigManagerDB = null;

        if (oldMgr != null) {
            oldMgr.shutdown();
        }
        return (getInstance(false));
    }

    /**
     * On collection of the current shared instance, saves synchronously first, then clears the
     * shared reference; in every case stops the sync thread.
     */
    @Override @SuppressWarnings("deprecation")
    public void finalize() {
        if (poiConfigManagerDB == this) {
            persistSync();
            poiConfigManagerDB = null;
        }
        shutdown();
    }

    /**
     * Ends the sync thread's loop; any failure from quit, including a looper that is not yet set,
     * is printed and ignored.
     */
    public void shutdown() {
        try {
            dbSyncThreadLooper.quit();
        } catch (Throwable tt) {
            tt.printStackTrace();
        }
    }

    @Override
    public PoiAttribConfig getParent(PoiAttribConfig pcr) {
        // Only reference attributes have a parent. The inherited lookup is tried first, and the id
        // is parsed as a PoiKey only when that lookup yields nothing.
        if (!pcr.isReference()) {
            return (null);
        }
        PoiAttribConfig parent = super.getParent(pcr);
        if (parent != null) {
            return (parent);
        }
        // The parsed key gives the unique id of the owning PoiConfig and the input id of the
        // attribute inside it; null is returned when no such config is loaded.
        PoiKey poiKey = PoiKey.parse(pcr.getId());
        String poiId = poiKey.toPoiUniqueId();
        String inputId = poiKey.getInputId();
        PoiConfig poiConf = getPoiConfig(poiId);

        if (poiConf != null) {
            return poiConf.getPoiAttribConfig(inputId);
        }
        return (null);
    }

    /**
     * Sizes returned by getLabelFontSize and getValueFontSize; medium is also the fallback for an
     * empty or unmatched font string.
     */
    public static final int FONT_SIZE_SMALL  = 12;
    public static final int FONT_SIZE_MEDIUM = 16;
    public static final int FONT_SIZE_LARGE  = 20;

    /**
     * Tokens are read left to right and the first style token decides; for example
     * "FACE_MONOSPACE;STYLE_BOLD" yields Typeface.BOLD. STYLE_UNDERLINED maps to NORMAL, as do
     * empty and unrecognised strings.
     */
    public int getLabelFontOption(PoiAttribConfig pcr) {
        String labelFont = pcr.getLabelFontStr();
        if ((labelFont == null) || (labelFont.length() == 0)) {
            return (Typeface.NORMAL);
        }
        String[] splits = TextUtils.split(labelFont, ";");

        for (int i = 0; i < splits.length; i++) {
            String split = splits[i];

            if ("STYLE_BOLD".equals(split)) {
                return (Typeface.BOLD);
            }
            if ("STYLE_ITALIC".equals(split)) {
                return (Typeface.ITALIC);
            }
            if ("STYLE_PLAIN".equals(split)) {
                return (Typeface.NORMAL);
            }
            if ("STYLE_UNDERLINED".equals(split)) {
                return (Typeface.NORMAL);
            }
        }
        return (Typeface.NORMAL);
    }

    /**
     * Same scan as getLabelFontOption, but for face tokens: FACE_SYSTEM maps to SANS_SERIF and
     * FACE_PROPORTIONAL to SERIF, so "FACE_MONOSPACE;STYLE_BOLD" yields MONOSPACE; otherwise the
     * result is DEFAULT.
     */
    public Typeface getLabelFontTypeface(PoiAttribConfig pcr) {
        String labelFont = pcr.getLabelFontStr();
        if ((labelFont == null) || (labelFont.length() == 0)) {
            return (Typeface.DEFAULT);
        }
        String[] splits = TextUtils.split(labelFont, ";");

        for (int i = 0; i < splits.length; i++) {
            String split = splits[i];

            if ("FACE_MONOSPACE".equals(split)) {
                return (Typeface.MONOSPACE);
            }
            if ("FACE_SYSTEM".equals(split)) {
                return (Typeface.SANS_SERIF);
            }
            if ("FACE_PROPORTIONAL".equals(split)) {
                return (Typeface.SERIF);
            }
        }
        return (Typeface.DEFAULT);
    }

    /**
     * The first size token wins; "STYLE_BOLD;SIZE_LARGE;SIZE_SMALL" gives 20.
     */
    public float getLabelFontSize(PoiAttribConfig pcr) {
        String labelFont = pcr.getLabelFontStr();
        if ((labelFont == null) || (labelFont.length() == 0)) {
            return (FONT_SIZE_MEDIUM);
        }
        String[] splits = TextUtils.split(labelFont, ";");

        for (int i = 0; i < splits.length; i++) {
            String split = splits[i];

            if ("SIZE_LARGE".equals(split)) {
                return (FONT_SIZE_LARGE);
            }
            if ("SIZE_MEDIUM".equals(split)) {
                return (FONT_SIZE_MEDIUM);
            }
            if ("SIZE_SMALL".equals(split)) {
                return (FONT_SIZE_SMALL);
            }
        }
        return (FONT_SIZE_MEDIUM);
    }

    /**
     * Same rules as getLabelFontSize, applied to the value font string instead of the label one.
     */
    public float getValueFontSize(PoiAttribConfig pcr) {
        String valueFont = pcr.getValueFontStr();
        if ((valueFont == null) || (valueFont.length() == 0)) {
            return (FONT_SIZE_MEDIUM);
        }
        String[] splits = TextUtils.split(valueFont, ";");

        for (int i = 0; i < splits.length; i++) {
            String split = splits[i];

            if ("SIZE_LARGE".equals(split)) {
                return (FONT_SIZE_LARGE);
            }
            if ("SIZE_MEDIUM".equals(split)) {
                return (FONT_SIZE_MEDIUM);
            }
            if ("SIZE_SMALL".equals(split)) {
                return (FONT_SIZE_SMALL);
            }
        }
        return (FONT_SIZE_MEDIUM);
    }

    @Override
    public String toString() {
        return (DBManager2.getInstance(null).toString() + " " + super.toString());
    }
}
