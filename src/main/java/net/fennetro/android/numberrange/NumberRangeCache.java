package net.fennetro.android.numberrange;

import java.util.HashMap;
import java.util.Map;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.util.PropertyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Number cache for number with uri.
 * <p>
 * The cache is initialized with {@link #load()} from the configured PoiConfigs and the DB.
 * 
 * @see NumberRangeEntry
 */
public class NumberRangeCache {
   private static Logger log = LoggerFactory.getLogger(NumberRangeCache.class.getName());

   public Map<String, NumberRangeEntry> uriMap = new HashMap<String, NumberRangeEntry>();

   private FennetroApplication fennetroApplication;

   public NumberRangeCache(FennetroApplication fennetroApplication) {
      this.fennetroApplication = fennetroApplication;
   }

   @Override
   public String toString() {
      return dump();
   }

   /**
    * Access a next number with given uri.
    * <p>
    * If the cache is empty, it is filled indirectly from server with N numbers in background.
    * </p>
    * @param uri The URI, e.g. "counter-qqlsfknrf"
    * @param cb
    * @return false if uri is not valid
    */
   public boolean accessNumberRangeNextVal(String uri, I_NumberRangeCb cb) {
      return this.accessNumberRangeNextVal(uri, cb, null);
   }

   /**
    * Access a next number with given uri.
    * <p>
    * If the cache is empty, it is filled indirectly from server with N numbers in background.
    * If the cache is disabled for the uri we directly access the server.
    * </p>
    * @param uri The URI, e.g. "counter-qqlsfknrf"
    * @param cb
    * @param attributeConfig Or null if not known
    * @return false if uri is not valid
    */
   public boolean accessNumberRangeNextVal(String uri, I_NumberRangeCb cb, PoiAttribConfig attributeConfig) {
      // The uri must have more than 3 characters after trimming; a null callback is rejected as
      // well, since a number nobody receives would be lost.
      if (uri == null || uri.trim().length() <= 3) return false;
      if (cb == null) return false;
      uri = uri.trim();
      NumberRangeEntry nre = getNumberRangeEntry(uri, attributeConfig);
      // A maxCached below 1 turns caching off, so every request goes straight to the server and
      // nothing is stored or persisted.
      if (nre.cacheDisabled()) {
         loadNumberRangeNextValFromServer(uri, cb);
         return true;
      }
      // The DB is rewritten before the number is handed out, so a number already consumed is never
      // reloaded from the DB and delivered a second time.
      String nr = nre.consumeNext();
      updateDb(nre);
      if (nr != null) { // deliver first item directly
         cb.onNumberRangeValue(nr, null);
         // The caller already has its number, so fillCache only tops up the cache and must not
         // reserve an extra request for it.
         cb = null; // don't call again with null
      }
      // When the cache was empty, cb is still set and fillCache asks for one extra number that
      // goes straight to the caller.
      fillCache(nre, cb);
      return true;
   }

   /**
    * Load all configured uri's and cache them.
    */
   public void load() {
      // loadAllConfigs clears the map, so it must run before loadFromDb or the numbers restored
      // from the DB would be dropped.
      loadAllConfigs();
      loadFromDb();
   }

   /**
    * Fill all uri's with empty cache.
    */
   public void fillCache() {
      NumberRangeEntry[] nreArr = getNumberRangeEntryArr();
      for (NumberRangeEntry nre : nreArr) {
         fillCache(nre, null);
      }
   }

   /**
    * Fill from server uri with empty cache.
    * <p>
    * Fills as many unique numbers as are missing in the entry. We use the first number to deliver directly to current observer cb.
    * </p>
    * 
    * @param numberRangeEntry
    * @param cb
    */
   public void fillCache(final NumberRangeEntry numberRangeEntry, final I_NumberRangeCb cb) {
      // Example: maxCached 5 with 2 cached and a cb gives 3 + 1 = 4 requests. If countMissing is
      // negative, fewer requests or none are made.
      final int len = numberRangeEntry.countMissing() + ((cb == null) ? 0 : 1);
      for (int i = 0; i < len; i++) {
         // Only the first request answers the caller; all the others fill the cache.
         final I_NumberRangeCb dispatcherUi = (i == 0 ? cb : null);
         final boolean done = (i == len - 1);
         loadNumberRangeNextValFromServer(numberRangeEntry.getRestCallUri(), new I_NumberRangeCb() {
            @Override
            public void onNumberRangeValue(String nr, String exception) {
               // On failure nothing is cached, and only the caller's own request reports the
               // error.
               if (exception != null && exception.length() > 0) {
                  if (dispatcherUi != null) {
                     dispatcherUi.onNumberRangeValue(null, exception);
                  }
               } else if (nr != null) {
                  if (dispatcherUi != null) {
                     dispatcherUi.onNumberRangeValue(nr, null);
                  }
                  else {
                     // Each number is persisted as soon as it is added, so the DB csv matches the
                     // in-memory list.
                     numberRangeEntry.addToCache(nr);
                     updateDb(numberRangeEntry);
                  }
               }
               else {
                  log.info("fillCache empty");
               }
               if (done) {
                  log.info("Cache status:\n" + NumberRangeCache.this.dump());
               }
            }
         });
      }
   }
   
   /**
    * Loads the csv string for each uri.
    */
   public void loadFromDb() {
      // DB keys are "numberRange:" followed by the uri, and the value is a '|' separated list; see
      // NumberRangeEntry.getDbKey().
      java.util.List<PropertyPair> ppArr = DBManager2.getInstance(fennetroApplication).getDBClient().getDbFennetroProperties().getPropertyPairArr("numberRange:");
      for (PropertyPair pp : ppArr) {
         String uri = pp.getKey().substring("numberRange:".length());
         String csv = pp.getValue();
         PoiAttribConfig attribConfig = lookupPoiAttribConfig(uri);
         NumberRangeEntry nre = getNumberRangeEntry(uri, attribConfig);
         nre.addCsvToCache(csv);
      }
   }
   
   /**
    * This replaces the whole stored csv; an empty list stores an empty value, which loadFromDb
    * treats as clear. One write at a time: the numbers fetched in parallel each write the list as it
    * is then, so the last write holds them all.
    */
   private synchronized void updateDb(NumberRangeEntry entry) {
      String csv = entry.getNumbersCsv();
      DBManager2.getInstance(fennetroApplication).getDBClient().getDbFennetroProperties().addOrReplace(entry.getDbKey(), csv);
   }

   /**
    * Empty whole DB and cache.
    */
   public void erase() {
      clearCache();
      DBManager2.getInstance(fennetroApplication).getDBClient().getDbFennetroProperties().removeStartsWith("numberRange:");
   }

   /**
    * Empty this uri from DB and cache.
    * @param uri
    */
   public void erase(String uri) {
      if (uri == null || uri.length() == 0) return;
      removeRestCallUriFromCache(uri);
      // The entry is built only to derive the trimmed DB key.
      NumberRangeEntry nre = new NumberRangeEntry(uri);
      DBManager2 dbManager = DBManager2.getInstance(fennetroApplication);
      if (dbManager != null) {
         dbManager.getDBClient().getDbFennetroProperties().remove(nre.getDbKey());
      }
   }

   /**
    * From the DB cache we retrieve all configured uris and memorize them in this.uriMap
    */
   public void loadAllConfigs() {
      PoiConfigManagerDB configManager = getPoiConfigManagerDB();
      if (configManager != null) {
         PoiConfig[] configArr = configManager.getPoiConfigArr();
         // The map is cleared only when a config manager exists, and this drops the cached numbers
         // too; they come back only through loadFromDb.
         clearCache();
         for (int i = 0; i < configArr.length; i++) {
            PoiAttribConfig[] attribConfigArr = configArr[i].getPoiAttribConfigArr();
            for (int j = 0; j < attribConfigArr.length; j++) {
               PoiAttribConfig attrib = attribConfigArr[j];
               String uri = attrib.getFlag("restCallUri", null);
               if (uri != null) {
                  this.addRestCallUri(uri, new NumberRangeEntry(uri, attrib));
               }
            }
         }
      }
   }

   /**
    * From the DB cache we retrieve all configured uris not yet known and memorize them in this.uriMap
    */
   public void loadMissingConfigs() {
      PoiConfigManagerDB configManager = getPoiConfigManagerDB();
      if (configManager != null) {
         PoiConfig[] configArr = configManager.getPoiConfigArr();
         for (int i = 0; i < configArr.length; i++) {
            PoiAttribConfig[] attribConfigArr = configArr[i].getPoiAttribConfigArr();
            for (int j = 0; j < attribConfigArr.length; j++) {
               PoiAttribConfig attrib = attribConfigArr[j];
               String uri = attrib.getFlag("restCallUri", null);
               if (uri != null) {
                  // The check and the later put take the lock separately, so an entry added in
                  // between gets replaced.
                  synchronized (this.uriMap) {
                     if (this.uriMap.containsKey(uri))
                        continue;
                  }
                  this.addRestCallUri(uri, new NumberRangeEntry(uri, attrib));
               }
            }
         }
      }
   }
   
   /**
    * Returns the first attribute whose restCallUri flag equals the uri exactly, or null when there
    * is no match or no service.
    */
   public PoiAttribConfig lookupPoiAttribConfig(String uri) {
      if (uri == null) return null;
      
      PoiConfigManagerDB configManager = getPoiConfigManagerDB();
      if (configManager == null) return null;

      PoiConfig[] configArr = configManager.getPoiConfigArr();
      for (int i = 0; i < configArr.length; i++) {
         PoiAttribConfig[] attribConfigArr = configArr[i].getPoiAttribConfigArr();
         for (int j = 0; j < attribConfigArr.length; j++) {
            PoiAttribConfig attrib = attribConfigArr[j];
            String rc = attrib.getFlag("restCallUri", null);
            if (uri.equals(rc))
               return attrib;
         }
      }
      return null;
   }

   /**
    * The length is checked before trimming, so surrounding whitespace counts toward the 3
    * characters.
    */
   public static boolean isValidRestCallUri(String uri) {
      return uri != null && uri.length() > 3;
   }

   public void addRestCallUri(String uri, NumberRangeEntry nre) {
      if (!isValidRestCallUri(uri))
         return;
      uri = uri.trim();
      synchronized (this.uriMap) {
         this.uriMap.put(uri, nre);
      }
   }

   public NumberRangeEntry removeRestCallUriFromCache(String uri) {
      if (!isValidRestCallUri(uri))
         return null;
      uri = uri.trim();
      synchronized (this.uriMap) {
         return this.uriMap.remove(uri);
      }
   }

   /**
    * Creates and registers an entry for an unknown uri. For a known one, a given config refreshes
    * maxCached. Returns null for an invalid uri.
    */
   public NumberRangeEntry getNumberRangeEntry(String uri, PoiAttribConfig attribConfig) {
      if (!isValidRestCallUri(uri))
         return null;
      uri = uri.trim();
      synchronized (this.uriMap) {
         NumberRangeEntry nre = this.uriMap.get(uri);
         if (nre == null) {
            nre = new NumberRangeEntry(uri, attribConfig);
            this.uriMap.put(uri, nre);
         }
         else if (attribConfig != null) {
            nre.setMaxCached(attribConfig.getNumberRangeCacheMaxSize());
         }
         return nre;
      }
   }

   public void clearCache() {
      synchronized (this.uriMap) {
         this.uriMap.clear();
      }
   }

   public String[] getRestCallUriArr() {
      synchronized (this.uriMap) {
         return this.uriMap.keySet().toArray(new String[this.uriMap.size()]);
      }
   }
   
   public NumberRangeEntry[] getNumberRangeEntryArr() {
      synchronized (this.uriMap) {
         return this.uriMap.values().toArray(new NumberRangeEntry[this.uriMap.size()]);
      }
   }

   private void loadNumberRangeNextValFromServer(final String uri, final I_NumberRangeCb dispatcher) {
      // A too-short uri returns silently, and the dispatcher is never called.
      if (uri == null || uri.trim().length() <= 3)
         return;
      final String uriTemplate = uri.trim();
      final String serverName = fennetroApplication.getNumberRangeServerNameUrl();
      I_ServiceInterface serviceInterface = fennetroApplication.service(false);
      if (serviceInterface == null) {
         if (dispatcher != null) {
            dispatcher.onNumberRangeValue(null, "Service not available");
         }
         return;
      }
      serviceInterface.getRestClient().getNumberRangeNextVal(serverName, uriTemplate, new I_ResponseDispatcher() {
         @Override
         public void onResponse(RequestInfo reqInfo) {
            try {
               if (reqInfo.hasDataReceived()) {
                  String nextNumber = reqInfo.getDataReceivedNotNull();
                  log.info("Generated numberRange={} on server {}{}", nextNumber, serverName, uriTemplate);

                  if (dispatcher != null) {
                     dispatcher.onNumberRangeValue(nextNumber, null);
                  }
               }
               else {
                  // With no data received, the dispatcher gets a null number and the exception
                  // text instead.
                  String exception = reqInfo.getExceptionStringNotNull();
                  if (dispatcher != null) {
                     dispatcher.onNumberRangeValue(null, exception);
                  }
               }
            }
            catch (Throwable e) {
               // failures while handling the response are ignored
            }
         }
      });
   }

   private PoiConfigManagerDB getPoiConfigManagerDB() {
      // service(false) may yield null; callers then skip all config-based work.
      I_ServiceInterface serviceInterface = fennetroApplication.service(false);
      return (serviceInterface != null) ? serviceInterface.getPoiConfigManager() : null;
   }
   
   public String dump() {
      StringBuilder sb = new StringBuilder();
      NumberRangeEntry[] nreArr = getNumberRangeEntryArr();
      for (NumberRangeEntry nre : nreArr) {
         if (sb.length() > 0) {
            sb.append("\n");
         }
         sb.append(nre.toString());
      }
      return sb.toString();
   }
}
