/*
 * Holds the managers, accounts, translations, blob cache and rule that the replace-variable code
 * asks an I_FennetroResolver for, each kept in a plain field and set through setters. Lookups by
 * input id (resolve and the recursive child and parent queries) all delegate to the
 * PoiContainerManager, so it must be non-null before they are called. The no-argument constructor
 * links a fresh PoiConfigManager into a fresh PoiContainerManager, and setPoiContainerManager can
 * later take over the container's config manager. getReverseGeocoding is the one method with its
 * own logic: it reuses geocoding already stored on the GpsData, or else fetches it synchronously
 * and stores it there.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingMeta;
import net.fennetro.geocoding.ReverseOptions;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PoiKey;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.rules.RuleTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple resolver keeping its managers, accounts and translations in plain fields.
 */
public class FennetroResolverSimple implements I_FennetroResolver {
   private static Logger log = LoggerFactory.getLogger(FennetroResolverSimple.class.getName());

   private I_MapManager mapManager;
   private AccountTO accountLogin;
   private AccountTO accountPoi;
   private PoiContainerManager poiContainerManager;
   private PoiConfigManager poiConfigManager;
   private Translations translations;
   private BlobCacheManagerBase blobCacheManager;
   private RuleTO ruleTO;

   /**
    * The container manager is built on this same config manager instance, so configs registered
    * through getPoiConfigManager are visible to the container until either setter replaces one of
    * them.
    */
   public FennetroResolverSimple() {
      mapManager = new MapManagerSimple();
      poiConfigManager = new PoiConfigManager();
      poiContainerManager = new PoiContainerManager(poiConfigManager);
   }

   @Override
   public I_MapManager getMapManager() {
      return mapManager;
   }

   public void setMapManager(I_MapManager mapManager) {
      this.mapManager = mapManager;
   }

   @Override
   public AccountTO getAccountLogin() {
      return accountLogin;
   }

   public void setAccountLogin(AccountTO accountLogin) {
      this.accountLogin = accountLogin;
   }

   public void setBlobCacheManager(BlobCacheManagerBase blobCacheManager) {
      this.blobCacheManager = blobCacheManager;
   }

   @Override
   public BlobCacheManagerBase getBlobCacheManager() {
      return blobCacheManager;
   }

   /**
    * Returns the single stored account whatever gpsData is passed.
    */
   @Override
   public AccountTO getAccountPoi(GpsData gpsData) {
      return accountPoi;
   }

   public void setAccountPoi(AccountTO accountPoi) {
      this.accountPoi = accountPoi;
   }

   @Override
   public PoiConfigManager getPoiConfigManager() {
      return poiConfigManager;
   }

   @Override
   public Translations getTranslations() {
      return translations;
   }

   public void setTranslations(Translations translations) {
      this.translations = translations;
   }

   /**
    * Replaces only this field; a container manager that is already set keeps the config manager it
    * was built with.
    */
   public void setPoiConfigManager(PoiConfigManager poiConfigManager) {
      this.poiConfigManager = poiConfigManager;
   }

   public void setPoiContainerManager(PoiContainerManager poiContainerManager) {
      this.poiContainerManager = poiContainerManager;
      // The container's config manager is taken over only when ours is missing or holds no
      // configs, so a populated one set earlier through setPoiConfigManager is kept.
      if (poiContainerManager != null && (this.poiConfigManager == null || this.poiConfigManager.size() == 0)) {
         this.poiConfigManager = poiContainerManager.getPoiConfigManager();
      }
   }

   @Override
   public GpsData resolve(String inputId) {
      return poiContainerManager.getGpsData(inputId);   
   }

   public PoiContainerManager getPoiContainerManager() {
      return poiContainerManager;
   }

   @Override
   public GpsDatas resolveChildrenRecursive(String inputId) {
      return poiContainerManager.resolveChildrenRecursive(inputId);
   }

   @Override
   public GpsDatas resolveParentsRecursive(String inputId) {
      return poiContainerManager.resolveParentsRecursive(inputId);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      // Fields are appended in a fixed order, each with a leading comma except accountLogin, so
      // the output starts with a comma when accountLogin is null.
      if (accountLogin != null)
         builder.append("accountLogin="+accountLogin.getLoginName());
      if (accountPoi != null) {
         builder.append(",accountPoi="+accountPoi.getLoginName());
      }
      if (poiConfigManager != null) {
         builder.append(",poiConfigManager="+poiConfigManager.toString());
      }
      if (poiContainerManager !=null) {
         builder.append(",poiContainerManager="+poiContainerManager.toString());
      }
      if (translations != null) {
         builder.append(",translations="+translations.getDefaultLang());
      }
      if (blobCacheManager != null) {
         builder.append(",blobCacheManager="+blobCacheManager.toString());
      }
      return builder.toString();
   }

   /**
    * Make a reverse geocoding call (potential heavy I/O), skipped on Android
    * @param gpsData
    * @param poiKey
    */
   @Override
   public GeocodingInfo getReverseGeocoding(GpsData gpsData, PoiKey poiKey) {
      String inputId = poiKey.getInputId();
      GeocodingInfo gi = gpsData.getGeocodingInfo(inputId);
      // A result already stored on gpsData under this input id is returned without any I/O; on
      // Android the stored value, possibly null, is returned and no call is made.
      if (gi != null || FennetroConstants.isAndroid()) {
         return gi;
      }

      try {
         String layerKey = GeocodingFactory.instance().toLayerKey(inputId);
         ReverseOptions reverseOptions = new ReverseOptions();

         // pass the account's access token as a parameter
         AccountTO acc = getAccountLogin();
         // The login account is preferred, and the POI account is used only when there is no login
         // account.
         if (acc == null) {
            acc = getAccountPoi(gpsData);
         }
         if (acc != null) {
            String accessToken = acc.getAccountAttributeValue("map.access_token", "");
            if (accessToken != null) {
               reverseOptions.setAccessToken(accessToken);
            }
         }

         double latitude = gpsData.getLatitudeDecimal();
         double longitude = gpsData.getLongitudeDecimal();
         gi = GeocodingFactory.instance().getReverseGeocodingSync(new GeocodingMeta(layerKey), inputId, latitude, longitude, reverseOptions);
         if (gi != null) {
            log.info("Sync REST call (unfortunately only transiently stored) to " + inputId + " for " + gpsData.getLogId() + " -> " + gi.toCSV());

            // Storing the result on the POI under inputId lets the check at the top of this method
            // find it on the next call for the same GpsData.
            gpsData.getPoi(true).putDirect(inputId, gi);

            return gi;
         }
         log.info("Sync REST call to " + inputId + " failed for " + gpsData.getLogId());
      } catch (Throwable th) {
         th.printStackTrace();
      }
      return gi;
   }

   
   /**
    * Collects all recursive children of inputId which belong to the container of poiKey
    * @param inputId
    * @param poiKey
    * @return (never null)
    */
   @Override
   public GpsDatas resolveChildrenAttributesRecursive(String inputId, PoiKey poiKey) {
      GpsDatas childrenRecursive = resolveChildrenRecursive(inputId);
      GpsDatas result = new GpsDatas();
      for (GpsData gpsData : childrenRecursive.getGpsDataArr()) {
         // Only children whose container id equals that of poiKey are kept, and each child's
         // PoiKey must be non-null for the comparison.
         if (gpsData.getPoiKey().getContainerId().equals(poiKey.getContainerId())) {
            result.add(gpsData);
         }
      }
      return result;
   }

   /**
    * To aggregate data over all locations<br>
    * Not yet available, returns an empty result.
    */
   @Override
   public GpsDatas resolveLocationHistory(String inputId, JsQueryFilter queryFilter) {
      return new GpsDatas();
   }

   /**
    * A store for setting a rule on.
    * Can also be null
    */
   @Override
   public RuleTO getRule() {
      return ruleTO;
   }
   
   @Override
   public void setRule(RuleTO rule) {
      this.ruleTO = rule;
   }
}
