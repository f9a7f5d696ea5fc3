/*
 * Keeps one shared registry, keyed by cache name, of Ehcache CacheManager instances, each built
 * with a single String-to-Element cache of that same name. Persistent managers store their data
 * under ehcacheWatcheeservletDB in the user's home directory with heap and disk limits, while
 * plain managers are heap only. Lookups first normalise the name, falling back to a default for
 * null or empty input, and return an existing manager before building a new one. Close and destroy
 * methods shut managers down and drop them from the map, and main runs a small put-and-get
 * exercise through both kinds.
 */
package net.fennetro.cache;

import static org.ehcache.config.builders.CacheConfigurationBuilder.newCacheConfigurationBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.PersistentCacheManager;
import org.ehcache.StateTransitionException;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects various ehcache in a Hashmap and keeps them safe.  
 * <p>
 * Allows to easily create persistent cache tables.
 * </p>
 */
public class EhCacheFennetroFactory {
   /**
    * Default heap size, in entries, for both kinds of cache.
    */
   public static final int DEFAULT_CACHE_MAX_ENTRIES = 1000;
   /**
    * Default disk limit, in megabytes, for persistent caches.
    */
   public static final int DEFAULT_DISK_MAX_MB = 2000;
   /**
    * Name used when a persistent cache is requested with a null or empty name.
    */
   public static final String DEFAULT_CACHE_NAME_PERSIST = "fennetroBlobCacheDB";
   /**
    * Name used when a heap-only cache is requested with a null or empty name.
    */
   public static final String DEFAULT_CACHE_NAME = "fennetroBlobCache";
   private transient static Logger log = LoggerFactory.getLogger(EhCacheFennetroFactory.class);
   /**
    * Created lazily by instance() under the class lock.
    */
   private static EhCacheFennetroFactory theCacheEhTest;
   /**
    * Maps normalised name to manager; a name is built once and reused until close or a full clear
    * removes it, and persistent and heap managers share these keys.
    */
   private Map<String, CacheManager> map = new HashMap<String, CacheManager>();

   private EhCacheFennetroFactory() {
      // Sets a JVM-wide system property as soon as the singleton is constructed.
      System.setProperty("net.sf.ehcache.enableShutdownHook", "true");
   }
   
   /**
    *  <p>
    *  We cache a map of all cacheManager in a singleton instance.  
    *  <p />
    */
   public static EhCacheFennetroFactory instance() {
      // Locking on the class object ensures concurrent first calls create only one instance.
      synchronized (EhCacheFennetroFactory.class) {
         if (theCacheEhTest == null)
            theCacheEhTest = new EhCacheFennetroFactory();
         
         return theCacheEhTest;
      }
   }
   
   public CacheManager getEhCacheManagerPersistent(String cacheName) {
      return this.getEhCacheManagerPersistent(cacheName, DEFAULT_CACHE_MAX_ENTRIES, DEFAULT_DISK_MAX_MB, true);
   }

   public synchronized CacheManager getEhCacheManagerPersistent(final String givenCacheName, int maxHeapEntries, int maxDiskMB, final boolean isPersistent) {
      return getEhCacheManagerPersistent(givenCacheName, maxHeapEntries, maxDiskMB, isPersistent, 0);
   }

   private synchronized CacheManager getEhCacheManagerPersistent(final String givenCacheName, int maxHeapEntries, int maxDiskMB, final boolean isPersistent, final int retry) {
      // A null or empty name becomes fennetroBlobCacheDB and other names are trimmed, so " blobs "
      // and "blobs" share one manager.
      final String cacheName = toName(givenCacheName, true);
      // An existing manager is returned as is, even if the limits or persistence flag now differ
      // from those it was built with.
      if (map.containsKey(cacheName)) {
         return map.get(cacheName);
      }

      // For example ~/ehcacheWatcheeservletDB/fennetroBlobCacheDB for the default persistent name.
      String dbPath = System.getProperty("user.home") + File.separator + "ehcacheWatcheeservletDB" + File.separator + cacheName;
      try {
         log.info("Creating cacheName=" + cacheName + " heapMaxEntries=" + maxHeapEntries + " diskMaxMB=" + maxDiskMB + " persistent=" + isPersistent + ": Storing ehcache data to " + dbPath);
         CacheManagerBuilder<PersistentCacheManager> builder = CacheManagerBuilder.newCacheManagerBuilder()
         .with(CacheManagerBuilder.persistence(dbPath));
         ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder();
         CacheConfigurationBuilder<String, Element> cb = newCacheConfigurationBuilder(String.class, Element.class,
               resourcePoolsBuilder.heap(maxHeapEntries, EntryUnit.ENTRIES).disk(maxDiskMB, MemoryUnit.MB, isPersistent));
         // build(true) initialises the manager immediately, so a failure such as a held directory
         // lock shows up here rather than later.
         PersistentCacheManager persistentCacheManager = builder.withCache(cacheName, cb).build(true);
         map.put(cacheName, persistentCacheManager);

         return persistentCacheManager;
      }
      catch (Throwable e) {
         // A StateTransitionException is treated as a leftover .lock file in the data directory:
         // the file is deleted if present and the build is attempted again.
         if (e instanceof org.ehcache.StateTransitionException) {
            String stalePathToLockFile = dbPath + "/.lock";
            log.error("Can't create ehcache " + cacheName + ", probably because of a stale " + stalePathToLockFile + " file : " + e.toString());
            try {
               File lockFile = new File(stalePathToLockFile);
               if (lockFile.exists()) {
                  boolean isDestroyed = lockFile.delete();
                  log.warn("Caution: Destroying " + stalePathToLockFile + " result=" + isDestroyed);
               }
               // retry is 0 only on the first call, so there is at most one second attempt; if it
               // fails as well, null is returned.
               if (retry == 0) {
                  log.info("Try again to create ehcache " + cacheName + " ...");
                  return getEhCacheManagerPersistent(cacheName, maxHeapEntries, maxDiskMB, isPersistent, retry+1);
               }
            } catch (Throwable theE) {
               theE.printStackTrace();
            }
         }
         else {
            log.error("Can't create ehcache " + cacheName + ": " + e.toString());
         }
      }

      // Every failure path ends here, so callers receive null instead of an exception.
      return null;
   }

   public CacheManager getEhCacheManager(String cacheName) {
      return getEhCacheManager(cacheName, DEFAULT_CACHE_MAX_ENTRIES);
   }
   
   public synchronized CacheManager getEhCacheManager(String cacheName, int maxHeapEntries) {
      // A null or empty name becomes fennetroBlobCache; since keys are shared, a name already used
      // by a persistent manager returns that manager.
      cacheName = toName(cacheName, false);
      if (map.containsKey(cacheName)) {
         return map.get(cacheName);
      }

      CacheConfigurationBuilder<String, Element> cb = newCacheConfigurationBuilder(String.class, Element.class, ResourcePoolsBuilder.heap(maxHeapEntries));
      CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
            .withCache(cacheName, cb)
            .build();

      // build() without true leaves the manager uninitialised, so init() must run before its
      // caches can be used.
      cacheManager.init();
      map.put(cacheName, cacheManager);

      return cacheManager;
   }

   public Cache<String, Element> getEhCachePersistent(final String cacheName) {
      return getEhCachePersistent(cacheName, DEFAULT_CACHE_MAX_ENTRIES, DEFAULT_DISK_MAX_MB, true);
   }

   /**
    * Returns null when the manager could not be built, for example after the one retry on a locked
    * directory also failed.
    */
   public Cache<String, Element> getEhCachePersistent(final String cacheName, int maxHeapEntries, int maxDiskMB, final boolean isPersistent) {
      final String theCacheName = toName(cacheName, true);
      CacheManager ehCacheManagerPersistent = getEhCacheManagerPersistent(theCacheName, maxHeapEntries, maxDiskMB, isPersistent);
      if (ehCacheManagerPersistent == null) {
         return null;
      }

      PersistentCacheManager cacheManager = (PersistentCacheManager) ehCacheManagerPersistent;
      Cache<String, Element> persistentCache = cacheManager.getCache(theCacheName, String.class, Element.class);
      // The manager normally already holds the cache; if not, a heap-only cache of that name is
      // created, without the disk tier.
      if (persistentCache == null) {
         persistentCache = cacheManager.createCache(theCacheName, newCacheConfigurationBuilder(String.class, Element.class, ResourcePoolsBuilder.heap(maxHeapEntries)).build());
      }
      return persistentCache;
   }

   public Cache<String, Element> getEhCache(String cacheName) {
      return getEhCache(cacheName, DEFAULT_CACHE_MAX_ENTRIES);
   }

   public Cache<String, Element> getEhCache(String cacheName, int maxHeapEntries) {
      final String theCacheName = toName(cacheName, false);
      CacheManager ehCacheManager = getEhCacheManager(theCacheName, maxHeapEntries);
      // Same fallback as the persistent variant: a missing cache is created heap-only under the
      // same name.
      Cache<String, Element> cache = ehCacheManager.getCache(theCacheName, String.class, Element.class);
      if (cache == null) {
         cache = ehCacheManager.createCache(theCacheName, newCacheConfigurationBuilder(String.class, Element.class, ResourcePoolsBuilder.heap(maxHeapEntries)).build());
      }
      return cache;
   }

   /**
    * Clears and removes the named cache but, unlike destroyCacheManager, leaves its manager open
    * and in the map.
    */
   private boolean destroyCache(String cacheName) {
      String theCacheName = toName(cacheName);
      CacheManager ehCacheManager = getEhCacheManager(theCacheName);
      if (ehCacheManager == null) {
         return false;
      }

      Cache<String, Element> ehCache = this.getEhCache(theCacheName);
      if (ehCache != null) {
         ehCache.clear();
         ehCacheManager.removeCache(theCacheName);
      }
      return true;
   }

   /**
    * Clears and removes the cache, then closes the manager and drops it from the map through
    * close; the lookup goes through getEhCacheManager, which builds a heap manager when the name
    * is not yet registered.
    */
   public boolean destroyCacheManager(String cacheName) {
      String theCacheName = toName(cacheName);
      CacheManager ehCacheManager = getEhCacheManager(theCacheName);
      if (ehCacheManager == null) {
         log.info("No ehCacheManager cacheName=" + theCacheName + ", nothing destroyed");
         return false;
      }

      log.info("Closing ehCacheManager cacheName=" + theCacheName);
      Cache<String, Element> ehCache = this.getEhCache(theCacheName);
      if (ehCache != null) {
         ehCache.clear();
         ehCacheManager.removeCache(theCacheName);
      }
      this.close(theCacheName);
      return true;
   }

   /**
    * Closes and clears all
    */
   public void destroyCacheManagerAll() {
      try {
         // Names are copied first because destroyCacheManager removes map entries while this loop
         // runs.
         String[] names = this.getNames();
         for (String name : names) {
            this.destroyCacheManager(name);
         }

         synchronized (this) {
            // Clearing afterwards drops any entry that the per-name calls left behind.
            map.clear();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Picks the default name for the requested kind when the input is null or empty, and trims
    * whatever name results.
    */
   private String toName(String cacheName, boolean isPersistent) {
      if (cacheName == null || cacheName.length() == 0) {
         if (isPersistent) {
            cacheName = DEFAULT_CACHE_NAME_PERSIST;
         }
         else {
            cacheName = DEFAULT_CACHE_NAME;
         }
      }
      return cacheName.trim();
   }

   /**
    * Without a persistence hint, a null or empty name resolves to the persistent default if
    * registered, else the heap default, else null; non-empty names pass through untrimmed.
    */
   private String toName(String cacheName) {
      if (cacheName == null || cacheName.length() == 0) {
         if (map.containsKey(DEFAULT_CACHE_NAME_PERSIST)) {
            cacheName = DEFAULT_CACHE_NAME_PERSIST;
         }
         else if (map.containsKey(DEFAULT_CACHE_NAME)) {
            cacheName = DEFAULT_CACHE_NAME;
         }
         else return null;
      }
      return cacheName;
   }

   /**
    * Closes cacheManager.
    */
   public void close(String cacheName) {
      final String theCacheName = toName(cacheName);
      try {
         CacheManager ehCacheManager = getEhCacheManager(theCacheName);
         if (ehCacheManager == null) {
            log.info("No ehCacheManager cacheName=" + theCacheName + ", nothing closed");
            return;
         }
         log.info("Closing ehCacheManager cacheName=" + theCacheName);
         ehCacheManager.close();
         // The entry is removed only after close returned normally, so a later lookup builds a
         // fresh manager.
         map.remove(theCacheName);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   public synchronized String[] getNames() {
      // Returns a copy, so callers may close managers while iterating over it.
      return map.keySet().toArray(new String[map.size()]);
   }

   /**
    * Close all cache managers.
    */
   public void closeAll() {
      try {
         // Iterates over a copy of the names because close removes entries from the map.
         String[] names = this.getNames();
         for (String name : names) {
            this.close(name);
         }

         synchronized (this) {
            // Clears whatever is left, including entries whose close threw and so were not
            // removed.
            map.clear();
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads key guid1 and prints it if an earlier put left it, then stores and reads it back, so
    * two calls on one name show whether the first put is found.
    */
   private void test(String cacheName, boolean isPersistent) {
      Cache<String, Element> cache;
      String theCacheName = toName(cacheName, isPersistent);
      if (isPersistent)
         cache = this.getEhCachePersistent(theCacheName);
      else cache = this.getEhCache(theCacheName);

      Element ehLikes = cache.get("guid1");
      if (ehLikes != null) {
         System.out.println("Found cache " + theCacheName + ": " + ehLikes.toString());
      }

      cache.put("guid1", new Element("guid1", "da one!"));
      ehLikes = cache.get("guid1");
      System.out.println("Got " + ehLikes);
   }

   public static void main(String[] args) {
      // Each default cache is exercised twice, the persistent one again after closeAll so its disk
      // store is reopened, then two named caches, and finally everything is destroyed.
      EhCacheFennetroFactory instance = EhCacheFennetroFactory.instance();
      instance.test(null, true);
      instance.test(null, true);
      instance.closeAll();
      
      instance.test(null, true);
      instance.test(null, true);
      instance.test(null, false);
      instance.test(null, false);
   
      instance.test("blob2CacheDB", true);
      instance.test("blob3Cache", false);

      instance.destroyCacheManagerAll();
   }

}
