/*
 * Keeps compiled JavaScript classes in one merged dex file in the app cache, indexed by a hash
 * taken from each class name. Lookups go through loadClassIfCached and loadScriptIfCached, which
 * open the merged dex lazily with tryOpenDex and remember each class they load. addDexAsync makes
 * a newly written dex's classes usable at once and queues its file. A background DexMergerThread
 * then batches queued files, merges them with the existing dex into a temporary file and renames
 * that file into place. waitForMergeFinished blocks on a shared monitor until the queue has
 * drained.
 */
package com.dalbevel.rhino_android;

import com.android.dex.Dex;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;

import dalvik.system.DexFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import net.fennetro.android.FennetroApplication;

import org.mozilla.javascript.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptDexFileManager {
    private File cacheDir;
    private File dexFilePath;

    private final Logger log = LoggerFactory.getLogger("JavascriptDexFileManager");

    //cache
    private static JavascriptDexFileManager instance;
    /**
     * Maps a hash (the second underscore-separated token of a class name) to the full class name.
     * It is filled from the opened dex or by addDexAsync, and emptied by closeDexFile.
     */
    private Map<String, String> hashToClassname = new HashMap<String, String>();
    private Map<String, Class<?>> loadedClasses = new HashMap<String, Class<?>>();
    private DexFile dexFile;
    /**
     * Files waiting to be merged; waitForMergeFinished waits until this queue is empty.
     */
    private BlockingQueue<File> dexMergeQueue = new LinkedBlockingDeque<File>();
    /**
     * Monitor shared by the merger and waiters. The merger holds it while it collects and merges a
     * batch, then calls notifyAll once the queue is empty.
     */
    private Object mergeFinishedHook = new Object();

    private JavascriptDexFileManager()
    {
        cacheDir = new File(FennetroApplication.instance().getCacheDir()+"/javascript/");
        cacheDir.mkdirs();

        dexFilePath = new File(cacheDir, "javascript-dex.dex");

        // Reading the existing index first lets the constructor count the cached scripts; at 5000
        // or more entries the whole cache is dropped and starts empty.
        tryOpenDex();
        if(hashToClassname.size() >= 5000)
        {
            log.error("Javascript cache contains "+hashToClassname.size()+" scripts! Clearing cache to remove old, unused scripts");
            clearCache();
        }

        new DexMergerThread().start();
    }
    public static JavascriptDexFileManager instance()
    {
        if(instance == null)
            instance = new JavascriptDexFileManager();
        return instance;
    }

    public void closeDexFile()
    {
        try
        {
            if(dexFile != null) dexFile.close();
        }catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        // Clearing the handle makes the next tryOpenDex reopen the file from disk, which picks up
        // whatever the merger last renamed into place.
        dexFile = null;
        hashToClassname.clear();
        loadedClasses.clear();
    }

    public void clearCache()
    {
        this.closeDexFile();
        dexFilePath.delete();
    }

    public void waitForMergeFinished()
    {
        try
        {
            synchronized (mergeFinishedHook)
            {
                while(!dexMergeQueue.isEmpty()) mergeFinishedHook.wait();
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public int getClassCount()
    {
        return hashToClassname.size();
    }

    //Extract hashes from cached dex file opened by Androids DexFile class
    public boolean tryOpenDex()
    {
        // Once the dex is open it is not reloaded, so merged content becomes visible only after
        // closeDexFile.
        if(dexFile != null) return true;

        hashToClassname.clear();
        // The optimized copy lives beside the dex. If loading fails, both files are deleted so the
        // next attempt starts from nothing.
        File odex = new File(cacheDir, "javascript-dex.odex");

        try
        {
            if (dexFilePath.exists())
                dexFile = DexFile.loadDex(dexFilePath.getAbsolutePath(), odex.getAbsolutePath(), 0);
        }catch (Throwable ex)
        {
            ex.printStackTrace();
            dexFilePath.delete();
            odex.delete();
            return false;
        }
        if(dexFile == null) return false;

        Enumeration<String> it = dexFile.entries();
        while (it.hasMoreElements())
        {
            String className = it.nextElement();

            // A class name without an underscore yields a null hash, which is stored under the
            // null key.
            String hash = extractHashFromClassname(className);

            hashToClassname.put(hash, className);
        }
        return dexFile != null;
    }

    public synchronized Class<?> loadClassIfCached(String hash)
    {
        if(hash == null || hash.length() == 0) return null;

        // A cache hit skips the dex, so classes registered by addDexAsync are found here before
        // their merge finishes.
        Class<?> loaded = loadedClasses.containsKey(hash) ? loadedClasses.get(hash) : null;
        if(loaded == null)
        {
            if(!tryOpenDex()) return null;

            String classname = hashToClassname.get(hash);
            if(classname == null) return null;

            loaded = dexFile.loadClass(classname, this.getClass().getClassLoader());

            if(loaded != null)
                loadedClasses.put(hash, loaded);
        }
        return loaded;
    }

    public synchronized Script loadScriptIfCached(String hash)
    {
        if(hash == null || hash.length() == 0) return null;

        Class<?> clazz = loadClassIfCached(hash);
        if(clazz == null) return null;
        Script s = null;
        try {
            // Needs a public no-argument constructor; any failure is rethrown as a
            // RuntimeException.
            s = (Script)clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate compiled class:"+e.toString());
        }
        return s;
    }

    class DexMergerThread extends Thread
    {
        public void run()
        {
            setName("DexMergerThread");
            while (true)
            {
                ArrayList<File> queriedFiles = new ArrayList<File>();
                try
                {
                    // Blocks until at least one file is queued.
                    queriedFiles.add(dexMergeQueue.take());
                    synchronized (mergeFinishedHook)
                    {
                        // Batching: after the first file it sleeps 3 seconds, drains the queue,
                        // and sleeps again while more files keep arriving, up to 100 files. For
                        // example, a file every second keeps the batch growing until it holds 100
                        // files or 3 seconds pass with no new file.
                        Thread.sleep(3000);
                        while (dexMergeQueue.size() > 0 && queriedFiles.size() < 100)
                        {
                            while (dexMergeQueue.size() > 0 && queriedFiles.size() < 100)
                                queriedFiles.add(dexMergeQueue.take());
                            if (queriedFiles.size() < 100)
                                Thread.sleep(3000);
                        }
                        ArrayList<Dex> dexFiles = new ArrayList<Dex>();
                        // The existing merged dex is listed first, so under KEEP_FIRST its classes
                        // win over duplicates in the new files.
                        if (dexFilePath.exists())
                            dexFiles.add(new Dex(dexFilePath));
                        for (File f : queriedFiles)
                        {
                            if (f.exists())
                                dexFiles.add(new Dex(f));
                        }
                        Dex result;
                        log.info("Merging " + dexFiles.size() + " javascript dexes");

                        File threadDexPath = new File(dexFilePath.getAbsolutePath() + ".tmp");
                        // A single dex is just copied to the temporary path without merging.
                        if (dexFiles.size() == 1)
                            dexFiles.get(0).writeTo(threadDexPath);
                        else
                        {
                            result = new DexMerger(dexFiles.toArray(new Dex[dexFiles.size()]), CollisionPolicy.KEEP_FIRST).merge();

                            result.writeTo(threadDexPath);
                        }
                        // Swapping under the manager's lock keeps the rename from interleaving
                        // with its synchronized methods such as loadClassIfCached.
                        synchronized (JavascriptDexFileManager.this)
                        {
                            dexFilePath.delete();
                            threadDexPath.renameTo(dexFilePath);
                        }
                        for (File f : queriedFiles)
                        {
                            // Queued inputs are deleted only after the merged file is in place.
                            f.delete();
                        }
                        if (dexMergeQueue.isEmpty())
                            mergeFinishedHook.notifyAll();
                    }
                }
                catch (InterruptedException e)
                {
                    break;
                }
                catch (Throwable t)
                {
                    // Waiters are still notified when the queue is empty, so waitForMergeFinished
                    // does not block after a failed merge.
                    log.error("Unable to merge dex files. JS will be recompiled on next run");
                    t.printStackTrace();
                    synchronized (mergeFinishedHook)
                    {
                        if (dexMergeQueue.isEmpty())
                            mergeFinishedHook.notifyAll();
                    }
                }
            }
        }
    }

    public synchronized void addDexAsync(File workOnFile, DexFile dexFile)
    {
        try{
            // The file is queued first; then every class is loaded from the given DexFile and
            // indexed, so scripts can run before the merge. Errors are only printed.
            dexMergeQueue.put(workOnFile);

            Enumeration<String> it = dexFile.entries();
            while (it.hasMoreElements())
            {
                String className = it.nextElement();
                String hash = extractHashFromClassname(className);

                hashToClassname.put(hash, className);
                Class<?> clazz = dexFile.loadClass(className, this.getClass().getClassLoader());

                loadedClasses.put(hash, clazz);
            }
        } catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * For example, "Script_abc_x" gives "abc", while "Script" gives null.
     */
    public static String extractHashFromClassname(String classname)
    {
        String tokens[] = classname.split("_");
        if(tokens.length < 2) return null;
        return tokens[1];
    }
}
