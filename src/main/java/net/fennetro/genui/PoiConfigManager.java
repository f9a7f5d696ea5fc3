/*
 * Keeps a registry of PoiConfig objects in a map keyed by poiUniqueId and answers hierarchy
 * questions over it. Parents come from each config's parent id set, children come from scanning
 * every config for foreign-key attributes or parent ids that point back, and "parent.parent."
 * paths are resolved one step per recursion. Configs arrive through the constructors, loadNew,
 * putPoiConfig or the static XML and directory loaders, and these paths set this manager as the
 * config's back-reference. Every synchronized block locks on the map itself. Putting a config with
 * registration starts a thread that registers its blobs through the blob cache manager.
 */
package net.fennetro.genui;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.FennetroConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;

/**
 * Holds all PoiConfig instances, keyed by their poiUniqueId.
 */
public class PoiConfigManager implements I_PropertyResolver, IPoiListItemManagerCallback
{
   /** Replaces the "/" of a poiUniqueId in file names */
   public static final String SEPERATOR_FILENAME = "~";
   /**
    * The first manager ever constructed, which instance() returns; later constructions leave it
    * unchanged.
    */
   private static PoiConfigManager thePoiConfigManager;

   private static transient Logger log = LoggerFactory.getLogger(PoiConfigManager.class);
   /**
    * Settable only once through setBlobCacheManager; blob registration receives whatever is here
    * at that moment, including null.
    */
   protected BlobCacheManagerBase blobCacheManager;
   /**
    * Final, and used as the lock monitor for all synchronized blocks on map state; loadNew refills
    * it rather than replacing it.
    */
   private final Map<String, PoiConfig> poiConfigMap;
   /**
    * Overwritten in the constructor by an instance configured for recursive, non-throwing
    * replacement.
    */
   protected ReplaceVariable replaceVariableHelper = new ReplaceVariable();
   /**
    * An empty string is treated like null, so getCompanyToken falls back to the system property.
    */
   private String companyTokenCached;

   /**
    * Construct instance
    */
   public PoiConfigManager(Map<String, PoiConfig> map)
   {
      // A null map is replaced by a fresh HashMap, so no later method needs a null check on the
      // map.
      if (map == null)
         map = new HashMap<String, PoiConfig>();

      // The caller's map is stored directly, so the caller and this manager see each other's
      // changes.
      this.poiConfigMap = map;
      for(PoiConfig oneConfig : map.values())
         oneConfig.setPoiConfigManager(this);
        
      // Recursive replacement is enabled and exceptions are turned off, so unresolved variables do
      // not raise errors.
      this.replaceVariableHelper = new ReplaceVariable();
      this.replaceVariableHelper.setAllowRecursive(true);
      this.replaceVariableHelper.setThrowException(false); 
     
      // Every construction path, including the static loaders and parseXml, competes here; only
      // the first instance becomes the singleton.
      synchronized (PoiConfigManager.class) {
         if (PoiConfigManager.thePoiConfigManager == null)
            PoiConfigManager.thePoiConfigManager = this;
      }
   }

   /**
    * Singleton access, the first created instance is returned,
    * a default instance is created if none exists yet.
    */
   public static PoiConfigManager instance() {
      // Locking on the class object, the same monitor the constructor uses, keeps a concurrent
      // constructor and instance() from each installing a different singleton.
      synchronized (PoiConfigManager.class) {
         if (PoiConfigManager.thePoiConfigManager == null)
            PoiConfigManager.thePoiConfigManager = new PoiConfigManager();
         return PoiConfigManager.thePoiConfigManager;
      }
   }

   /**
    * Delegates with a null map, so the manager starts with an empty HashMap.
    */
   public PoiConfigManager() {
      this((Map<String, PoiConfig>) null);
   }

   /**
    * The manager is built first and the cache manager is attached afterwards; because the field
    * starts null, the setter accepts the value.
    */
   public PoiConfigManager(BlobCacheManagerBase blobCacheManager) {
      this((Map<String, PoiConfig>)null);
      this.setBlobCacheManager(blobCacheManager);
   }

   /**
    * Set the current company (to avoid loading many times from environment)
    * @param companyToken
    */
   public void setCompanyTokenCached(String companyToken) {
      this.companyTokenCached = companyToken;
   }

   /**
    * Get the current company token, either from cache or from environment.
    * @return null if none is known
    */
   public String getCompanyToken () {
      // A non-empty cached value wins; otherwise the JVM system property "companyToken" is read,
      // or null if it is absent.
      if (this.companyTokenCached != null && this.companyTokenCached.length() > 0)
         return this.companyTokenCached;
      else {
         if (System.getProperties().containsKey("companyToken")) {
            return System.getProperty("companyToken", null);
         }
         else
            return null;
      }
   }

   @Override
   public String getProperty(String key, String defaultValue) {
      // Only JVM system properties are consulted; the containsKey check makes an absent key return
      // defaultValue.
      if (System.getProperties().containsKey(key))
         return System.getProperty(key, defaultValue);
      else
         return defaultValue;
   }

   /**
    * If a BlobCacheManager is already set, you can not override it.
    * @param blobCacheManager
    */
   public void setBlobCacheManager(BlobCacheManagerBase blobCacheManager) {
      // The first non-null value is final; passing null while the field is unset leaves it null,
      // so a later call can still set it.
      if (this.blobCacheManager != null) {
         log.error("Caution: Tried to override an existing BLobCacheManagerBase! Ignoring!");
         return;
      }
      this.blobCacheManager = blobCacheManager;
   }

   public BlobCacheManagerBase getBlobCacheManager() {
      return this.blobCacheManager;
   }

   /**
    * Get number of poiConfigs.
    * 
    * @return the number.
    */
   public int size()
   {
      synchronized(this.poiConfigMap) {
         return this.poiConfigMap.size();
      }
   }

   /**
    * replace poiConfigMap content by given map
    * @param initMap
    */
   public void loadNew(Map<String, PoiConfig> initMap) {
      // Clears and copies entries into the existing map object, so the lock monitor stays the
      // same. Configs that were removed keep their old back-reference.
      synchronized(this.poiConfigMap) {
         this.poiConfigMap.clear();
         this.poiConfigMap.putAll(initMap);

         for(PoiConfig oneConfig : this.poiConfigMap.values())
            oneConfig.setPoiConfigManager(this);
      }
   }

   /**
    * Rebuilds the map from PropertyCollections. Each PoiConfig entry goes through putPoiConfig
    * with registration, so each one starts its own registration thread. The nested lock is
    * reentrant.
    */
   public void loadNew(PropertyCollections pcs) {
      synchronized(this.poiConfigMap) {
         this.poiConfigMap.clear();

         for(PropertyCollection pc : pcs.getAll()) {
            String clazz = pc.getClazzNotNull();
            
            // Collections whose class matches "net.fennetro.PoiConfig" under the relaxed check are
            // parsed and stored.
            if (pc.isClassRelaxed("net.fennetro.PoiConfig")) {
               PoiConfig pcConfig = PoiConfig.parse(pc);
               String poiUniqueId = pcConfig.getPoiUniqueId();
               log.info("PropertyCollection received clazz=" + clazz + " " + poiUniqueId);
               putPoiConfig(pcConfig, true);
               continue;
            }
            
            // Processing stops at the first LocationInfo collection, so any PoiConfig entries
            // after it are not loaded.
            if (pc.isClassRelaxed("LocationInfo")) {
               break;
            }
            
            log.info("PropertyCollection received clazz=" + clazz);
         }
      }
   }

   /**
    * @param poiUniqueId
    * @return Null if not found
    */
   public PoiConfigNode getPoiConfigNode(String poiUniqueId) {
      // Builds a node tree around the requested config and returns the leaf node, not the root.
      // Ancestors are chained upward as father nodes, and the leaf's descendants are attached
      // below it. For example, if A has parent B and B has parent C, the loop builds B above A,
      // then C above B, and stops when C has no parents.
      PoiConfig poiConfig = getPoiConfig(poiUniqueId);
      if (poiConfig == null)
         return null;
      PoiConfigNode cur = new PoiConfigNode(poiConfig);
      final PoiConfigNode leaf = cur;

      synchronized(this.poiConfigMap) {
         int count = 0;
         while(poiConfig != null) {
            // Only the raw parent id set is read here; no foreign-key attributes are involved.
            Set<String> parentIds = poiConfig.getParentPoiUniqueIds(false);
            if (parentIds.size() == 0)
               break; // reached most upper
            else {
               if (parentIds.size() > 1)
                  log.error("Having multiple parents is not implemented " + poiConfig.toString());
               // With several parents, each found parent is stacked on top of the previous one,
               // because cur moves up each time. The second parent therefore becomes the father of
               // the first parent's node rather than a sibling of it.
               for(String parentId : parentIds) {
                  // Parent ids may carry prefixes, which are trimmed before the map lookup.
                  String unprefixedParentId = PoiKey.trimPrefixes(parentId);
                  poiConfig = getPoiConfig(unprefixedParentId);
                  // A missing parent leaves poiConfig null; if it was the last id in the set, the
                  // outer loop ends there.
                  if (poiConfig == null) {
                     log.warn("getPoiConfigNode() hierarchy creation: Father poiPoiConfig " + unprefixedParentId + " not found for " + leaf.getPoiConfig().getLogId());
                     continue;
                  }
                  PoiConfigNode parent = new PoiConfigNode(poiConfig);
                  cur.setFather(parent);
                  parent.addChild(cur);
                  cur = parent;
               }
            }
            count++;
            // Caps the upward walk at eleven rounds, so a cycle of parent ids cannot loop forever.
            if (count > 10) {
               log.error("PoiConfig Hierarchy depth > 10 STOP: " + leaf.getPoiConfig().toString());
               break;
            }
         }
      }

      // Descendants are filled in only below the leaf; other children of the ancestors are not
      // added.
      traversToChild(leaf);
      return leaf;
   }

   /**
    * Depth-first: scans the whole map for configs that list this id, after prefix trimming, as a
    * parent. Each match is attached as a child and expanded recursively, so every level costs a
    * full map scan. The nested lock is reentrant.
    */
   private PoiConfigNode traversToChild(PoiConfigNode child) {
      synchronized(this.poiConfigMap) {
         String myUniqueId = child.getPoiConfig().getPoiUniqueId();
         for (PoiConfig d : this.poiConfigMap.values()) {
            Set<String> parentIds = d.getParentPoiUniqueIds(false);
            if (parentIds.size() == 0)
               continue;
            for(String parentId : parentIds) {
               String unprefixedParentId = PoiKey.trimPrefixes(parentId);
               if (!myUniqueId.equals(unprefixedParentId))
                  continue;
               PoiConfigNode newChild = new PoiConfigNode(d);
               child.addChild(newChild);
               newChild.setFather(child);
               this.traversToChild(newChild);
            }
         }
      }
      return child;
   }

   /**
    * PoiConfigs without parent.
    *
    * @return
    */
   public List<PoiConfig> getIfParent() {
      // Returns configs for which no parent id resolves to a stored config. A config whose parent
      // ids all point to missing configs therefore counts as parentless.
      List<PoiConfig> result = new ArrayList<>();

      for(PoiConfig configNone : getPoiConfigs()) {
         if (getParentPoiConfigArr(configNone).size() != 0)
            continue;

         result.add(configNone);
      }

      return result;
   }

   /**
    * All PoiConfigs, those without parent first.
    *
    * @return
    */
   public List<PoiConfig> getAll_parentsFirst() {
      // Two passes over separate snapshots: first the configs with no resolvable parent, then all
      // others. Within each pass the order follows the map's iteration order.
      List<PoiConfig> result = new ArrayList<>();

      for(PoiConfig configNone : getPoiConfigs()) {
         if (!this.isTopMostParent(configNone))
            continue;
         result.add(configNone);
      }

      for(PoiConfig configNone : getPoiConfigs()) {
         if (this.isTopMostParent(configNone))
            continue;
         result.add(configNone);
      }

      return result;
   }

   public boolean isTopMostParent(PoiConfig poiConfig) {
      return getParentPoiConfigArr(poiConfig).size() == 0;
   }

   /**
    * @param myConfig
    * @return null if not found
    */
   public PoiConfig getParent(PoiConfig myConfig)
   {
      // The flattened list puts each direct parent before that parent's own ancestors, so index 0
      // is the first resolvable direct parent. For example, parent ids {B, X} with B's parent C
      // give [B, C, X], and B is returned.
      List<PoiConfig> parents = getParentPoiConfigArr(myConfig, 0);
      if (parents.size() > 0)
         return parents.get(0);
      return null;
   }

   /**
    * Find all parents.
    *
    * @param myConfig
    * @return Never null (but maybe empty list)
    */
   public List<PoiConfig> getParentPoiConfigArr(PoiConfig myConfig)
   {
      return getParentPoiConfigArr(myConfig, 0);
   }
      
   /**
    * Find all parents in recursion in given order.
    *
    * @param myConfig
    * @param recursion
    * @return Never null (but maybe empty list)
    */
   private List<PoiConfig> getParentPoiConfigArr(PoiConfig myConfig, int recursion)
   {
      // Returns a new list on every call, empty for a null config, so callers may modify it.
      List<PoiConfig> parentPoiConfigArr = new ArrayList<PoiConfig>();

      if (myConfig == null)
         return parentPoiConfigArr;

      // The depth limit stops parent-id cycles. For example, with A's parent B and B's parent A,
      // each frame sees an empty local list, so only this count ends the recursion.
      if (recursion > 100) {
         log.error("Finding parent PoiConfigs loops in recursion " + recursion + " for poiUniqueId=" + myConfig.getLogId() + ", giving up, parents=" + myConfig.getParentPoiUniqueIds(false));
         return parentPoiConfigArr;
      }

      recursion++;
      Set<String> parents = myConfig.getParentPoiUniqueIds(false);
      for(String oneParent : parents) {
         // Ids are looked up untrimmed; getPoiConfig falls back to PoiKey normalization when the
         // exact key is missing.
         PoiConfig parent = getPoiConfig(oneParent);
         if (parent == null)
            continue;
         // Only entries already collected in this frame are checked, such as a second direct
         // parent that was already reached through the first one. When a duplicate is found, the
         // partial list is returned.
         if (_listContainsOther(parentPoiConfigArr, parent)) {
            log.error("Finding parent PoiConfigs loops in recursion for poiUniqueId=" + parent.getLogId() + ", giving up");
            return parentPoiConfigArr;
         }
         parentPoiConfigArr.add(parent); // Order of parents: left < right, left-parent-most
         // The same list instance is passed nowhere; each recursive frame builds its own list,
         // which is appended after the parent it belongs to.
         parentPoiConfigArr.addAll(getParentPoiConfigArr(parent, recursion));
      }

      return parentPoiConfigArr;
   }

   /**
    * @param initialPoiUniqueId
    * @param poiId
    * @return the found instance, null if not found
    */
   public PoiConfig getAncestorPoiConfig(String initialPoiUniqueId, PathId poiId)
   {
      PoiConfig result = getPoiConfig(initialPoiUniqueId);
      if (result == null)
         return null;

      // A null path, or a path that does not begin with a parent step, resolves to the starting
      // config itself.
      if (poiId == null || !poiId.isParent())
         return result;

      return _lookupParentPoiConfig(result, poiId);
   }

   /**
    * Recursively walk up parents.
    * @param myConfig
    * @param id The gpsDataPathId, it begins with "parent."
    * @return
    */
   private PoiConfig _lookupParentPoiConfig(PoiConfig myConfig, PathId id)
   {
      // Each level first moves to the parent and then strips one segment. For example,
      // "parent.parent.x" yields P1 and "parent.x", then P2 and "x"; since "x" is not a parent
      // step, P2, the grandparent, is returned.
      PoiConfig parent = getParent(myConfig);
      if (parent == null)
         return null;

      id = id.stripFirst(); // strip "parent."
      // If stripping leaves nothing, for example when the path is just "parent", the result is
      // null.
      if (id == null)
         return null;
      if (!id.isParent())
         return parent; // End of recursion

      return _lookupParentPoiConfig(parent, id);
   }

   /**
    * Find (including my-self)
    *
    * @param initialPoiUniqueId
    * @param id "_tempMaxGallery" or "parent.parent._tempMaxGallery"
    * @return the found instance, null if not found
    */
   public PoiAttribConfig getAncestorPoiAttribConfig(String initialPoiUniqueId, PathId id) {
      PoiConfig result = getPoiConfig(initialPoiUniqueId);
      if (result == null)
         return null;

      // Without a parent step, the attribute is looked up in the starting config itself.
      if (id == null || !id.isParent())
         return result.getPoiAttribConfig(id);
      
      return _lookupParentPoiAttribConfig(result, id);
   }

   /**
    * Recursively walk up parents.
    * @param poiConfigStart
    * @param id The gpsDataPathId, it begins with "parent."
    * @return
    */
   private PoiAttribConfig _lookupParentPoiAttribConfig(PoiConfig poiConfigStart, PathId id) {
      // Walks up like _lookupParentPoiConfig, but finishes by resolving the remaining path, such
      // as "_tempMaxGallery", in the attributes of the ancestor it reaches.
      PoiConfig parent = getParent(poiConfigStart);
      if (parent == null)
         return null;

      id = id.stripFirst(); // strip "parent."
      if (id == null)
         return null;
      if (!id.isParent())
         return parent.getPoiAttribConfig(id); // End of recursion

      return _lookupParentPoiAttribConfig(parent, id);
   }

   /**
    * Computes the "parent.parent..." path up to the parent with the containerId of the given key.
    *
    * @param initialPoiUniqueId
    * @param parentPoiUniqueId
    * @return null if not found
    */
   public PathId findAncestorPathLegacy(String initialPoiUniqueId, String parentPoiUniqueId)
   {
      // Only the containerId of the parsed key is compared later; its other parts do not affect
      // the match.
      if (parentPoiUniqueId == null || parentPoiUniqueId.length() == 0)
         return null;

      PoiConfig myConfig = getPoiConfig(initialPoiUniqueId);
      if (myConfig == null)
         return null;

      String pk = parentPoiUniqueId;
      PoiKey poiKey = PoiKey.parse(pk);
      if (poiKey == null)
         return null;
      
      return _lookupParentPathIdLegacy(null, myConfig, poiKey);
   }

   /**
    * Recursively walk up parents.<br />
    *
    * @param pathid null at the beginning
    * @param myConfig to start with
    * @param key to compare
    * @return the computed path i.e. "parent.parent.", the given pathid if there is no parent
    */
   private PathId _lookupParentPathIdLegacy(PathId pathid, PoiConfig myConfig, PoiKey key)
   {
      // Adds one "parent" segment per level until an ancestor's containerId matches the key. For
      // example, if A's parent B has container "x", B's parent C has container "y" and the key's
      // container is "y", the result is "parent.parent". If the top is reached without a match,
      // the path built so far is still returned, or null when the start has no parent.
      PoiConfig parent = getParent(myConfig);
      if (parent == null)
         return pathid;

      if (pathid == null)
         pathid = new PathId("parent");
      else {
         // Stops after more than ten segments, so a parent cycle cannot recurse without end.
         if (pathid.count() > 10)
            return pathid; // emergency brake
         pathid = pathid.append("parent");
      }

      if (parent.getContainerId().equals(key.getContainerId()))
         return pathid; // End of recursion

      return _lookupParentPathIdLegacy(pathid, parent, key);
   }

   /**
    * Helper for {@link #getParentPoiConfigArr}
    * @param poiConfigArr
    * @param needle
    * @return
    */
   private boolean _listContainsOther(List<PoiConfig> poiConfigArr, PoiConfig needle)
   {
      for(PoiConfig poiConfig: poiConfigArr) {
         // Compares with isSame rather than equals or identity.
         if (poiConfig.isSame(needle))
            return true;
      }
      return false;
   }

   /**
    *
    * @param myConfig
    * @param cumulate set to true if you want the own javascript to be added as well
    * @return the javascript libraries of all parents, in the order of the parents
    */
   public List<String> getParentJavascriptLibraries(PoiConfig myConfig, boolean cumulate) {
      // Libraries are collected in getParentPoiConfigArr order, so the nearest parent comes before
      // its own ancestors; with cumulate, the config's own library comes last.
      List<PoiConfig> parentPoiArr = this.getParentPoiConfigArr(myConfig);
      List<String> libraries = new ArrayList<String>();

      for(PoiConfig parent : parentPoiArr) {
         if (parent.hasLibraryJavaScript()) {
            libraries.add(parent.getLibraryJavaScript());
         }
      }

      if (cumulate && myConfig.hasLibraryJavaScript())
         libraries.add(myConfig.getLibraryJavaScript());

      return libraries;
   }

   /**
    * Gives the same result as getParent(PoiConfig).
    */
   public PoiConfig getFirstParentPoiConfig(PoiConfig myConfig)
   {
      List<PoiConfig> parentArr = getParentPoiConfigArr(myConfig);
      if (parentArr.size() > 0)
         return parentArr.get(0);
      return null;
   }

   /**
    * @return first instance if any, null if no instance at all
    */
   public PoiConfig getFirstPoiConfig()
   {
      synchronized(this.poiConfigMap) {
         if (this.poiConfigMap.size() == 0) {
            return null;
         }
         // "First" means whatever the map's iteration yields first; for a HashMap this is not
         // insertion order.
         return this.poiConfigMap.values().iterator().next();
      }
   }

   public boolean isParentPoi(PoiConfig parentPoiConfig)
   {
      // Uses the foreign-key notion of children, not the parent id sets.
      return getChildrenPoiConfigArr(parentPoiConfig).size() > 0;
   }

   public ArrayList<PoiConfig> getChildrenPoiConfigArr(PoiConfig parentPoiConfig)
   {
      return getChildrenPoiConfigArr(parentPoiConfig.getPoiUniqueId());
   }

   /**
    * @param parentPoiUniqueId
    * @return Never null, without self, empty list if has no children
    */
   public ArrayList<PoiConfig> getChildrenPoiConfigArr(String parentPoiUniqueId)
   {
      // Children here are configs that have at least one foreign-key attribute for the given id,
      // which differs from the parent id sets used by getParentPoiConfigArr. Each scanned config
      // adds at most one entry: the config that owns its first matching attribute.
      ArrayList<PoiConfig> poiConfigArr = new ArrayList<PoiConfig>();
      List<PoiConfig> configurations = getPoiConfigs();
      for(PoiConfig d : configurations) {
         List<PoiAttribConfig> parents = d.getForeignKeyAttribConfigArr(parentPoiUniqueId);
         if (parents.size() > 0) {
            PoiConfig child = parents.get(0).getPoiConfig();
            poiConfigArr.add(child);
         }
        
      }
      return poiConfigArr;
   }

   /**
    * Same test as getChildrenPoiConfigArr, but stops at the first config that has a matching
    * foreign key.
    */
   public boolean hasChildren(String parentPoiUniqueId) {
      List<PoiConfig> configurations = this.getPoiConfigs();
      for(PoiConfig d : configurations) {
         List<PoiAttribConfig> parents = d.getForeignKeyAttribConfigArr(parentPoiUniqueId);
         if (parents.size() > 0) {
            return true;
         }
      }
      return false;
   }
   /**
    * @param parentPoiConfig
    * @return Never null, without self
    */
   public ArrayList<PoiConfig> getChildrenWhichArePoiInPoiArr(PoiConfig parentPoiConfig)
   {
      ArrayList<PoiConfig> childConfigArr = new ArrayList<PoiConfig>();
      if (parentPoiConfig == null)
         return childConfigArr;

      // Each poiInPoi attribute's id is used as a poiUniqueId; ids that resolve to no stored
      // config are skipped.
      PoiAttribConfig[] poiInPoiArr = parentPoiConfig.getPoiAttribConfigPoiInPoiArr();
      for(PoiAttribConfig pic: poiInPoiArr) {
         PoiConfig oneChildPoiConfig = getPoiConfig(pic.getId());
         if (oneChildPoiConfig != null)
            childConfigArr.add(oneChildPoiConfig);
      }
      return childConfigArr;
   }

   /**
    * @param parentPoiConfig
    * @return Never null, without self
    */
   public ArrayList<PoiConfig> getChildrenWhichAreNotPoiInPoiArr(PoiConfig parentPoiConfig)
   {
      if (parentPoiConfig == null)
         return new ArrayList<PoiConfig>();

      // Starts from the foreign-key children and removes the poiInPoi ones. List.remove(Object)
      // uses equals and drops only the first occurrence.
      ArrayList<PoiConfig> childConfigArr = getChildrenPoiConfigArr(parentPoiConfig);

      PoiAttribConfig[] poiInPoiArr = parentPoiConfig.getPoiAttribConfigPoiInPoiArr();
      for(PoiAttribConfig pic: poiInPoiArr) {
         childConfigArr.remove(getPoiConfig(pic.getId()));
      }
      return childConfigArr;
   }

   public PoiAttribConfig getPoiAttribConfig(String poiUniqueId) {
      PoiConfig config = this.getPoiConfig(poiUniqueId);
      if (config == null)
         return null;
      // The same string serves as both the config key and the attribute id within that config.
      return config.getPoiAttribConfig(poiUniqueId);
   }

   /**
    *
    * @param poiUniqueId
    * @return null if not found
    */
   public PoiConfig getPoiConfig(String poiUniqueId)
   {
      // Null or empty ids give null before the lock is taken.
      if (poiUniqueId == null || poiUniqueId.length() == 0)
         return null;

      synchronized(this.poiConfigMap) {
         PoiConfig result = this.poiConfigMap.get(poiUniqueId);
         if (result == null) {
            // When the exact key misses, the id is normalized through PoiKey and looked up again.
            // An unparsable id gives null.
            PoiKey key = PoiKey.parse(poiUniqueId);
            if (key == null)
               return null;
            poiUniqueId = key.toPoiUniqueId();
            result = this.poiConfigMap.get(poiUniqueId);
         }
         if (result != null) {
            // A hit is re-stored under its own poiUniqueId and gets its back-reference refreshed,
            // so a plain lookup also writes to the map.
            result.setPoiConfigManager(this);
            this.poiConfigMap.put(result.getPoiUniqueId(), result);
         }
         return result;
      }
   }

   public List<PoiConfig> getPoiConfigsByContainerId(String containerId) {
      List<PoiConfig> result = new ArrayList<PoiConfig>();
      // A null containerId gives an empty list; matching runs over a snapshot, so no lock is held
      // while comparing.
      if (containerId == null)
         return result;
      for(PoiConfig poiConfig : this.getPoiConfigs()) {
         if (containerId.equals(poiConfig.getContainerId()))
            result.add(poiConfig);
      }
      return result;
   }

   /**
    * Get a poiConfig without iterating through all.
    * @param namespace
    * @param containerId
    * @param id
    * @return null if not found
    */
   public PoiConfig getPoiConfig(String namespace, String containerId, String id) {
      synchronized(this.poiConfigMap) {
         // Only the exact composed key is tried; unlike getPoiConfig(String), there is no PoiKey
         // fallback and no re-store.
         String poiUniqueId = PoiConfig.toPoiUniqueId(namespace, containerId, id);
         return poiConfigMap.get(poiUniqueId);
      }
   }

   public ArrayList<PoiConfig> getPoiConfigs(String namespace, String containerId)
   {
      ArrayList<PoiConfig> result = new ArrayList<PoiConfig>();
      synchronized(this.poiConfigMap) {
         for(PoiConfig d : this.poiConfigMap.values()) {
            // A null namespace or containerId throws NullPointerException from equals.
            if (!namespace.equals(d.getNamespaceStr()))
               continue;
            if (!containerId.equals(d.getContainerId()))
               continue;
            result.add(d);
         }

         return result;
      }
   }

   /**
    * @param containerId
    * @return Never null
    */
   public ArrayList<PoiConfig> getPoiConfigs(String containerId)
   {
      ArrayList<PoiConfig> result = new ArrayList<PoiConfig>();
      synchronized(this.poiConfigMap) {
         for(PoiConfig d : this.poiConfigMap.values()) {
            // A null containerId throws NullPointerException from equals.
            if (!containerId.equals(d.getContainerId()))
               continue;
            result.add(d);
         }

         return result;
      }
   }

   /**
    * Find all configs matching the given comma separated poiUniqueIds (all if none given),
    * optionally also those whose parents match.
    * @param parentContainerId
    * @param exact
    * @return
    */
   public ArrayList<PoiConfig> getPoiConfigsMatchingParent(String parentContainerId, boolean exact, boolean recurseToParent)
   {
      ArrayList<PoiConfig> result = new ArrayList<PoiConfig>();

      // An empty or null filter disables matching, so the first pass takes every config.
      boolean isHandling = parentContainerId != null && parentContainerId.length() > 0;
      // The filter is split on commas into a set of poiUniqueIds that is handed to
      // matchesPoiUniqueId.
      Set<String> parentPoiUniqueIds = FennetroConstants.csvToStringSet(parentContainerId, ",");
      synchronized(this.poiConfigMap) {
         for (PoiConfig config : this.poiConfigMap.values()) {
            if (isHandling && !config.matchesPoiUniqueId(parentPoiUniqueIds, exact))
               continue; 
            result.add(config);
            // Only configs accepted in the first pass are marked with Boolean.TRUE; configs added
            // in the second pass keep their user object.
            config.setUserObject(Boolean.TRUE);
         }
         if (recurseToParent)
            nextConfig: for (PoiConfig config : this.poiConfigMap.values()) {
               List<PoiConfig> parents = getParentPoiConfigArr(config);
               for(PoiConfig parent : parents) {
                  if (isHandling && !parent.matchesPoiUniqueId(parentPoiUniqueIds, exact))
                     continue;
                  for(PoiConfig config2 : result) {
                     if (config2.getPoiUniqueId().equals(config.getPoiUniqueId())) {
                        continue nextConfig;
                     }
                  }
                  result.add(config);
                  // After the first matching ancestor, either as a duplicate or newly added,
                  // processing moves to the next config.
                  continue nextConfig;
               }
            }
         
      }

      return result;
   }

    /**
     * Access all configurations
     * @return A copy of the configurations
     */
   public List<PoiConfig> getPoiConfigs()
   {
      synchronized(this.poiConfigMap) {
         // The list is a fresh copy, but the PoiConfig objects in it are shared with the map.
         return new ArrayList<PoiConfig>((this.poiConfigMap.values()));
      }
   }

   public PoiConfig[] getPoiConfigArr()
   {
      synchronized(this.poiConfigMap) {
         return this.poiConfigMap.values().toArray(new PoiConfig[this.poiConfigMap.size()]);
      }
   }

    /**
     * Put it to the handler, registers the blobs if withRegistration is true.
     * This only works if you have set the blobCacheManager via setBlobCacheManager()
     * @param poiConfig
     * @return the previous config with the same poiUniqueId, or null
     */
   public PoiConfig putPoiConfig(PoiConfig poiConfig, boolean withRegistration)
   {
      // Delegates without scoping, so an existing entry with the same poiUniqueId is simply
      // replaced.
      return putPoiConfig(poiConfig, withRegistration, false);
   }

   public PoiConfig putPoiConfig(PoiConfig poiConfig, boolean withRegistration, boolean scoping)
   {
      if (poiConfig == null)
         return null;
      PoiConfig oldOne = null;
      synchronized(this.poiConfigMap) {
         // With scoping, existing configs with the same containerId compete by namespace-scope
         // priority. A higher new priority removes the first such existing config; a lower one
         // rejects the new config and returns null. Equal priority keeps scanning. For example,
         // existing 1 against new 2 removes the existing entry, and existing 2 against new 1
         // stores nothing.
         if (scoping) {
            for (PoiConfig current : this.poiConfigMap.values()) {
               String currentContainerId = current.getContainerId();
               String newContainerId = poiConfig.getContainerId();
               if (!newContainerId.equals(currentContainerId))
                  continue;

               if (poiConfig.getNameSpaceScope().getPrio() > current.getNameSpaceScope().getPrio()) {
                  this.poiConfigMap.remove(current.getPoiUniqueId());
                  log.info("Removed " + current.getLogId() + " in favor for " + poiConfig.getLogId());
                  // The loop ends right after the remove, so iteration does not continue over the
                  // modified values view.
                  break;
               }
               if (poiConfig.getNameSpaceScope().getPrio() < current.getNameSpaceScope().getPrio()) {
                  log.info("Ignore " + poiConfig.getLogId() + " in favor for existing " + current.getLogId());
                  // This null cannot be told apart from "no previous config" in the return value.
                  return null;
               }
            }
         }
         
         poiConfig.setPoiConfigManager(this);
         oldOne = this.poiConfigMap.put(poiConfig.getPoiUniqueId(), poiConfig);
      }
      // Registration runs after the lock is released, on a separate thread, and reads the blob
      // cache manager at that time.
      if (withRegistration) {
         this.performSchemeSubscribes(poiConfig, this.getCompanyToken(), false);
      }

      return oldOne;
   }

   public void performSchemeSubscribes(final PoiConfig poiConfig, final String companyToken, boolean sameThread) {
      // When sameThread is true, registration runs synchronously; otherwise every call starts a
      // new unpooled thread.
      if (sameThread) {
         registerPoiListItemBlob(poiConfig);
         return;
      }

      new Thread() {
         @Override
         public void run() {
            registerPoiListItemBlob(poiConfig);
         }
      }.start();

   }

   /**
    * List of the known poiUniqueIds, optionally filtered.
    * 
    * @param type
    * @param subString
    * @param showOnMapOnly
    * @return
    */
   public PoiListItemManager getMetaListPoiUniqueId(String type, String subString, boolean showOnMapOnly) {
      PoiListItemManager poiListItemManager = new PoiListItemManager();

      // Filtering applies only when both type and subString are non-empty. An unrecognized type,
      // like "wordStartsWith", keeps every config. For example, "startsWith" with "abc" keeps only
      // ids that begin with "abc".
      boolean isHandling = subString != null && subString.length() > 0 && type != null && type.length() > 0 ;

      // Works on an array snapshot, so no map lock is held while building the list.
      PoiConfig[] all = getPoiConfigArr();
      for (PoiConfig poiConfig: all) {
         String poiUniqueId = poiConfig.getPoiUniqueId();

         if (!isHandling) {
            // The showOnMapOnly check applies in both the unfiltered and the filtered branch.
            if (showOnMapOnly && !poiConfig.isCanShowPoiOnMap()) {
               continue;
            }
            poiListItemManager.addPoiListItem(new PoiListItem(poiUniqueId, poiConfig.getLabelMenueRaw()));
            continue;
         }

         boolean takeMe = true;
         if ("startsWith".equals(type)) {
            takeMe = poiUniqueId.startsWith(subString);
         }
         else if ("endsWith".equals(type)) {
            takeMe = poiUniqueId.endsWith(subString);
         }
         else if ("wordStartsWith".equals(type)) {
            takeMe = true;
         }
         else if ("contains".equals(type)) {
            takeMe = poiUniqueId.contains(subString);
         }
         if (takeMe) {
            if (showOnMapOnly && !poiConfig.isCanShowPoiOnMap()) {
               continue;
            }

            poiListItemManager.addPoiListItem(new PoiListItem(poiUniqueId, poiConfig.getLabelMenueRaw()));
         }
      }

      return poiListItemManager;
   }
    
   /**
    * List of all known poiUniqueIds.
    * 
    * @return a JSON array as a string
    */
   public String getMetaList_poiUniqueId() {
      // Lists every config without filtering and serializes the result as a JSON array string.
      PoiListItemManager poiListItemManager = this.getMetaListPoiUniqueId(null, null, false);
      return poiListItemManager.toJsonArrayStr(2);
   }

   public void registerSchemeSubscribes() {
      // Registers every stored config synchronously while holding the map lock, unlike
      // putPoiConfig's threaded registration.
      synchronized(this.poiConfigMap) {
         for(PoiConfig poiConfig : this.poiConfigMap.values()) {
            registerPoiListItemBlob(poiConfig);
         }
      }
   }

    /**
     * CAUTION: Subscription will fail here, till you have set the blobCacheManager property of this
     * manager already.
     *
     * @param assetUid
     * @param scheme
     * @return the previous config with the same poiUniqueId, or null
     */
   public PoiConfig putPoiConfigXml(String assetUid, String scheme)
   {
      // Parsing runs before the put; registration then starts asynchronously and uses whatever
      // blob cache manager is set at that time.
      PoiConfig poiConfig = PoiConfig.parsePropertyCollectionXml(assetUid, null, scheme);
      return putPoiConfig(poiConfig, true);
   }

   /**
    * Register blobs, containing scripts for a poiConfig
    * @param poiConfig
    */
   private void registerPoiListItemBlob(PoiConfig poiConfig)
   {
      if (poiConfig == null)
         return;

      // The current blob cache manager, possibly null, and the current company token are passed
      // through.
      poiConfig.registerPoiListItemBlobs(this.getBlobCacheManager(), this.getCompanyToken());
   }

   public PoiConfig removePoiConfig(String poiUniqueId) {
      return removePoiConfig(poiUniqueId, false);
   }

   public PoiConfig removePoiConfig(String poiUniqueId, boolean unregister)
   {
      synchronized(this.poiConfigMap) {
         // Removes by exact key only; unlike getPoiConfig, no PoiKey normalization is tried.
         PoiConfig myConfig = this.poiConfigMap.remove(poiUniqueId);
         return myConfig;
      }
   }

   /**
    * Remove all configurations matching given container
    * @param containerId The containerId of a PoiConfig, ignoring namespace, reference and poiInPoi
    */
   @Deprecated
   public void removeAllPoiConfigsByContainerId(String containerId)
   {
      synchronized(this.poiConfigMap) {
         // Iterates an array snapshot, so removals through the nested, reentrant-locked call do
         // not disturb the loop.
         PoiConfig poiConfigArr[] = this.poiConfigMap.values().toArray(new PoiConfig[this.poiConfigMap.size()]);
         for(int i=0; i<poiConfigArr.length; i++) {
            PoiConfig config = poiConfigArr[i];
            String parentContainerId = config.getContainerId();
            if (containerId.equals(parentContainerId)) {
               removePoiConfig(config.getPoiUniqueId());
            }
         }
      }
   }

   /**
    * Remove the config with the given poiUniqueId, optionally with its children or poiInPoi children
    * and its parents.
    *
    * @param poiUniqueId The poiUniqueId of the PoiConfig to remove
    * @param removePoiInPoi true to remove the poiInPoi children (if removeChildren is false)
    * @param removeChildren true to remove all children
    * @param removeParents true to remove all parents
    */
   public void removePoiConfig(String poiUniqueId, boolean removePoiInPoi, boolean removeChildren, boolean removeParents)
   {
      synchronized(this.poiConfigMap) {
         // Iterates an array snapshot because removals happen during the loop. Only configs whose
         // own poiUniqueId equals the argument trigger removal.
         PoiConfig poiConfigArr[] = this.poiConfigMap.values().toArray(new PoiConfig[this.poiConfigMap.size()]);
         for(int i=0; i<poiConfigArr.length; i++) {
            PoiConfig config = poiConfigArr[i];
            if (poiUniqueId.equals(config.getPoiUniqueId())) {

               // removeChildren takes precedence; removePoiInPoi is considered only when
               // removeChildren is false. Both remove direct children only.
               if (removeChildren) {
                  ArrayList<PoiConfig> children = getChildrenPoiConfigArr(config);
                  for(PoiConfig oneChild : children) {
                     removePoiConfig(oneChild.getPoiUniqueId());
                  }
               }
               else if (removePoiInPoi) {
                  ArrayList<PoiConfig> poiInPoi = getChildrenWhichArePoiInPoiArr(config);
                  for(PoiConfig oneChild : poiInPoi) {
                     removePoiConfig(oneChild.getPoiUniqueId());
                  }
               }
               
               if (removeParents) {
                  // Removes the entire ancestor chain found by getParentPoiConfigArr, not just the
                  // direct parents.
                  List<PoiConfig> parents = getParentPoiConfigArr(config);
                  for(PoiConfig oneParent : parents) {
                     removePoiConfig(oneParent.getPoiUniqueId());
                  }
               }

               removePoiConfig(config.getPoiUniqueId());
            }
         }
      }
   }

   public void clearPoiConfigs()
   {
      synchronized(this.poiConfigMap) {
         this.poiConfigMap.clear();
      }
   }


   /**
    * @param poiAttribConfig null or the reference poiAttrib
    * @return null if has none
    */
   public PoiAttribConfig getParent(PoiAttribConfig poiAttribConfig)
   {
      if (poiAttribConfig == null)
         return null;
      // Only reference attributes resolve, by walking their PathId from the attribute's own
      // config; all other cases give null.
      if (poiAttribConfig.isReference()) {
         PathId poiId = poiAttribConfig.getPathId();
         PoiAttribConfig parent = getAncestorPoiAttribConfig(poiAttribConfig.getPoiUniqueId(), poiId);
         if (parent != null)
            return parent;
      }
      return null;
   }

   public void toPropertyCollection(PropertyCollections pcs) {
      // Each config is converted from a snapshot and appended in snapshot order.
      PoiConfig[] poiConfigArr = this.getPoiConfigArr();
      for(PoiConfig oneConfig : poiConfigArr) {
         PropertyCollection pc = oneConfig.toPropertyCollection();
         pcs.add(pc);
      }
   }

   public void replaceNamespaceTo(String newNamespace) {
      if (newNamespace == null || newNamespace.length() == 0)
         return;
      for(PoiConfig oldPoiConfig : this.getPoiConfigArr()) {
         // The id must be read before replaceNamespaceTo changes it, so the entry can be removed
         // under its old key and stored under its new one.
         String oldPoiUniqueId = oldPoiConfig.getPoiUniqueId(); // read with old namespace
         synchronized(this.poiConfigMap) {
            oldPoiConfig.replaceNamespaceTo(newNamespace);
            PoiConfig firstOne = this.removePoiConfig(oldPoiUniqueId);
            PoiConfig newOne = this.putPoiConfig(oldPoiConfig, true);
            // Expects an old entry to have been present and no config to already exist under the
            // new key. Each re-put also starts a registration thread.
            if (firstOne == null || newOne != null)
               log.error("Not expected oldPoiConfig=" + firstOne + " or newPoiConfig=" + newOne);
         }
      }
   }

   public int writePoiConfigsToPath(String path, String docTypeRegex) {
      int cc = 0;
      for(PoiConfig poiConfig : this.getPoiConfigArr()) {
         // Parent ids are resolved against the current map, so the file names reflect the
         // hierarchy at the time of writing.
         List<PoiConfig> parents = getParentPoiConfigArr(poiConfig);
         if (this.writePoiConfigToPath(path, poiConfig, parents, docTypeRegex))
            cc++;
      }
      return cc;
   }

   /**
    * Writes the config as xml file, the file name contains the poiUniqueIds of the parents.
    * @param rootPath
    * @param poiConfig
    * @param parents
    * @param fileNameRegex only files containing this are written
    * @return true if written
    */
   public boolean writePoiConfigToPath(String rootPath, PoiConfig poiConfig, List<PoiConfig> parents, String fileNameRegex) {
      // Builds "PoiConfig#<parent1>#...#<self>.xml", where each id has "/" turned into "~" and
      // then passes through the shared makeValidFileName helper. For example, parent B and self
      // "ns/c/x" give "PoiConfig#B#ns~c~x.xml" before any further changes from that helper.
      StringBuilder filename = new StringBuilder("PoiConfig");

      if (parents != null && parents.size() > 0) {
         for(PoiConfig parent : parents) {
            filename.append("#").append(makeValidFileName(parent.getPoiUniqueId()));
         }
      }

      filename.append("#").append(makeValidFileName(poiConfig.getPoiUniqueId())).append(".xml");

      String f = filename.toString();
      File dir = new File(rootPath);
      // The result of mkdirs is not checked; an unusable directory shows up later as a caught
      // write failure.
      dir.mkdirs();
      File outFile = new File(rootPath, f);

      String fname = outFile.getAbsolutePath();

      if (!fname.endsWith(".xml")) {
         log.info("Ignore none .xml extension " + fname);
         return false;         
      }

      // Despite the parameter name, this is a plain substring test on the absolute path, not a
      // regular expression.
      if (fileNameRegex != null && fileNameRegex.length() > 0) { // Ignored if empty
         if (!fname.contains(fileNameRegex)) {
            log.info("Ignore filtered " + fname);
            return false;
         }
      }

      // Any Throwable while writing is logged and reported as false, so one failing file does not
      // stop writePoiConfigsToPath.
      try {
         FileOutputStream fos = new FileOutputStream(outFile);
         PropertyCollection pc = poiConfig.toPropertyCollection();
         byte[] arr = pc.toXmlBytes();
         fos.write(arr);
         fos.close();
         log.info("Written " + fname);
         return true;
      }
      catch (Throwable e) {
         e.printStackTrace();
         log.warn("Failed writing " + fname);
         return false;
      }
   }

   /**
    * Reads only the files directly inside path, without descending into subdirectories. The suffix
    * filter uses endsWith and the doc-type filter uses contains, and an empty filter is skipped.
    * When two files parse to the same poiUniqueId, the one listed later wins, and listFiles does
    * not fix the order. No blob registration happens.
    */
   public static Map<String, PoiConfig> loadPoiConfigsFromPath(String path, String docTypeRegex, String embeddedScriptRegex) {
      Map<String, PoiConfig> map = new HashMap<String, PoiConfig>();

      File rootdir = new File(path);
      File[] arr = rootdir.listFiles();

      // listFiles gives null when path is not a readable directory, and the result is then an
      // empty map.
      if (arr == null) {
         log.error("No such directory " + path);
         return map;
      }

      for(File one : arr) {
         if (one.isDirectory()) {
            log.info("Ignoring subdir " + one.getAbsolutePath());
            continue;
         }

         String fileName = one.getAbsolutePath();

         if (embeddedScriptRegex != null && embeddedScriptRegex.length() > 0) { // Ignored if empty
            if (!fileName.endsWith(embeddedScriptRegex)) {
               log.info("Ignoring not " + embeddedScriptRegex + " extension " + fileName);
               continue;
            }
         }

         if (docTypeRegex != null && docTypeRegex.length() > 0) { // Ignored if empty
            if (!fileName.contains(docTypeRegex)) {
               log.info("Ignoring not filter match " + docTypeRegex + " " + fileName);
               continue;
            }
         }

         byte[] fileArr;
         try {
            fileArr = FileLocator.readFile(one);
         }
         catch (ZenviVexException e) {
            e.printStackTrace();
            log.warn("Can't load " + fileName);
            continue;
         }

         // Unreadable and empty files are skipped rather than handed to the XML parser.
         if (fileArr == null || fileArr.length == 0) {
            log.info("Ignoring empty " + fileName);
            continue;
         }

         PropertyCollection pc = PropertyCollection.parseXml(fileArr);
         PoiConfig poiConfig = PoiConfig.parse(pc);

         String poiUniqueId = poiConfig.getPoiUniqueId();

         log.error("TODO does not trigger registerPoiListItemBlob(" + poiConfig.getLogId() + ")");
         map.put(poiUniqueId, poiConfig);
         log.info("Loaded poiUniqueId=" + poiConfig.getLogId() + " " + fileName);
      }

      return map;
   }

   /**
    * PoiConfigs from the files in the given directory
    * @param path
    * @return
    */
   public static PoiConfigManager loadPoiConfigManagerFromPath(String path, String docTypeRegex, String embeddedScriptRegex) {
      Map<String, PoiConfig> map = loadPoiConfigsFromPath(path, docTypeRegex, embeddedScriptRegex);
      // Builds a new manager, which becomes the singleton if none exists yet.
      return new PoiConfigManager(map);
   }

   public static String makeValidFileName(String pseudoName) {
      // The "/" to "~" replacement comes first so fileNameToPoiUniqueId can reverse it.
      pseudoName = ReplaceVariable.replaceAll(pseudoName, "/", SEPERATOR_FILENAME);
      return FennetroConstants.makeValidFileName(pseudoName, true);
   }

   /**
    * Takes the last "#" separated part of the file name without its extension.
    * @param filename
    * @return Never null, empty String if filename is null or empty
    */
   public static String fileNameToPoiUniqueId(String filename) {
      if (filename == null || filename.length() == 0)
         return "";

      // Takes the last "#" part, drops the extension and turns "~" back into "/". For example,
      // "PoiConfig#B#ns~c~x.xml" gives "ns~c~x.xml", then "ns~c~x", then "ns/c/x".
      String[] parts = filename.split("#");
      String lastPart = parts[parts.length-1];

      // The last part must contain "."; otherwise lastIndexOf returns -1 and substring throws
      // StringIndexOutOfBoundsException.
      lastPart = lastPart.substring(0, lastPart.lastIndexOf("."));

      lastPart = ReplaceVariable.replaceAll(lastPart, SEPERATOR_FILENAME, "/");

      return lastPart;
   }

   @Override
   public String toString()
   {
      synchronized(this.poiConfigMap) {
         return this.poiConfigMap.toString();
      }
   }

   public ReplaceVariable getReplaceVariableHelper() {
      return this.replaceVariableHelper;
   }

   // ================================ Platform agnostic de-serialization ================================

   public static PoiConfigManager load(PropertyCollections pcs) {
      // Works like loadNew(PropertyCollections) but builds a new manager and registers no blobs.
      // It also stops at the first LocationInfo collection.
      Map<String, PoiConfig> map = new HashMap<String, PoiConfig>();

      for(PropertyCollection pc : pcs.getAll()) {
         String clazz = pc.getClazzNotNull();
         
         if (pc.isClassRelaxed("net.fennetro.PoiConfig")) {
            PoiConfig pcConfig = PoiConfig.parse(pc);
            String poiUniqueId = pcConfig.getPoiUniqueId();
            log.info("PropertyCollection received clazz=" + clazz + " " + poiUniqueId);
            log.error("TODO does not trigger registerPoiListItemBlob(" + poiUniqueId + ")");
            map.put(poiUniqueId, pcConfig);
            continue;
         }
         
         if (pc.isClassRelaxed("LocationInfo")) {
            break;
         }
         
         log.info("PropertyCollection received clazz=" + clazz);
      }
      return new PoiConfigManager(map);
   }

   public void loadXml(String xml) {
      // Replaces this manager's content in place and registers each config, unlike the static
      // parseXml variants, which build a new manager.
      this.loadNew(PropertyCollections.parseXml(xml));
   }

   public static PoiConfigManager parseXml(String xml) {
      return PoiConfigManager.load(PropertyCollections.parseXml(xml));
   }

   public static PoiConfigManager parseXml(byte[] xmlArr) {
      return PoiConfigManager.load(PropertyCollections.parseXml(xmlArr));
   }

   /**
    * @return the sorted poiUniqueIds
    */
   public Set<String> getPoiUniqueIds() {
      synchronized(this.poiConfigMap) {
         // Returns a sorted copy of the keys; later map changes do not affect it.
         return new TreeSet<String>(this.poiConfigMap.keySet());
      }
   }

   
   public boolean hasBlobCacheManager()
   {
      return getBlobCacheManager() != null;
   }

   /**
    * Looks up the attribute config, computes one if none is found.
    * @param poiUniqueId
    * @param untaggedId
    * @return
    */
   public PoiAttribConfig lookupPoiAttribConfig(String poiUniqueId, String untaggedId) {
      return lookupPoiAttribConfig(poiUniqueId, untaggedId, null);
   }

   /**
    * Three-step fallback: the attribute inside the named config, then getPoiAttribConfig with
    * untaggedId used as a poiUniqueId, then an attribute built by the factory for the given
    * locale.
    */
   public PoiAttribConfig lookupPoiAttribConfig(String poiUniqueId, String untaggedId, Locale loc) {
      PoiConfig config;
      PoiAttribConfig attrConfig;
      config = getPoiConfig(poiUniqueId);
      if (config != null) {
         attrConfig = config.getPoiAttribConfig(untaggedId);
         if (attrConfig != null) {
            return attrConfig;
         }
      }

      attrConfig = getPoiAttribConfig(untaggedId);
      if (attrConfig == null) {
         PoiAttribConfigFactory factory = new PoiAttribConfigFactory(null, loc, null);
         attrConfig = factory.getPoiAttribConfig(poiUniqueId, untaggedId);
      }

      return attrConfig;
   }


   public PoiAttribConfig getPoiAttribConfigSearch(String poiUniqueId, PathId fieldId) {
      PoiConfig config = this.getPoiConfig(poiUniqueId);
      if (config == null) {
         return null;
      }
      // A missing config gives null; otherwise the search is delegated to the config.
      return config.getPoiAttribConfigSearch(fieldId);
   }
   
   /**
    *
    * @param poiUniqueId
    * @param id
    * @return Never null if can't be found, computes a PoiAttribConfig
    * 
    */
   public PoiAttribConfig lookupPoiAttribConfig(String poiUniqueId, PathId id, Locale loc) {

      // Tries a path search in the named config first and falls back to a factory-built attribute,
      // so a non-null result depends on the factory.
      PoiAttribConfig attrConfig = getPoiAttribConfigSearch(poiUniqueId, id);

      if (attrConfig == null) {
         PoiAttribConfigFactory factory = new PoiAttribConfigFactory(null, loc, null);
         attrConfig = factory.getPoiAttribConfig(poiUniqueId, id);
      }

      return attrConfig;
   }

   /**
    * If a PoiConfig is loaded from a dump, the PathIds are probably empty, fill all for faster lookup
    * of all PoiAttribConfigs.
    * We traverse only the fields inside the PoiConfig.
    */
   public void prefillEmptyPathIds() {
      // Computes each attribute's path id with this manager as the resolver and stores it on the
      // attribute.
      for(Map.Entry<String, PoiConfig> entry : this.poiConfigMap.entrySet()) {
         PoiConfig config = entry.getValue();
         PoiAttribConfig[] arr = config.getPoiAttribConfigArr();
         for (PoiAttribConfig attrib : arr) {
            try {
               // Web additional-input attributes and ids starting with "_" are left without a
               // prefilled path.
               if (attrib.isWebAdditionalInputId() || attrib.getId().startsWith("_")) {
                  continue; // skip additional input and internal fields
               }
               attrib.setGpsDataPathId(attrib.getGpsDataPathId(this));
            }
            catch (Throwable e) {
               log.error("Unexpected PathId prefill exception: " + e.getMessage());
            }
         }
      }
   }

   /**
    * Required by IPoiListItemManagerCallback; initialization of a list item manager needs no
    * action here.
    */
   @Override
   public void onListItemManagerInitialized(PoiListItemManager poiListItemManager) {
      // Nothing to do
   }

}
