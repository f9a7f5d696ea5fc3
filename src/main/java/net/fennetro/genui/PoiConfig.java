/*
 * Holds the configuration of one container type: its PoiKey identity, display labels and icon
 * data, scripts, two build counters, namespace scope and master namespace, a flag map, per-UI
 * PoiUiConfig entries keyed by ui key, and an insertion-ordered map of PoiAttribConfig attributes
 * keyed by id. The static parsers build instances from a PropertyCollection (XML or CSV, where
 * "setContainerValue" carries the container values and each "addInputControl:" entry one
 * attribute) or from JSON. The toPropertyCollection, toXml and toJson methods write them back, and
 * getClone round-trips through the CSV form. Most attribute queries scan a snapshot from
 * getPoiAttribConfigArr, copied under a lock on the attribute map, and filter by type or flags.
 * The default-UI accessors go through getOrCreatePoiUiConfig, which inserts an empty PoiUiConfig
 * on first access.
 */
package net.fennetro.genui;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.cache.BlobCacheManagerBase;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.poireplacevariable.PoiReplaceOptions;
import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.poireplacevariable.FennetroResolverSimple;
import net.fennetro.util.CompanyTokenLoginNameConvention;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataKeys;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiKey;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * A configuration of a fennetro container type and its attributes (PoiAttribConfig).
 * <p>
 * <b>Flags</b> in the column <b>flag</b>:
 * </p>
 * <pre>
        deleteCascade=1|0 // if a master (parent) is deleted, the (foreign reference) child is also deleted
    </pre>
 */
public class PoiConfig implements java.lang.Comparable<PoiConfig> {
   private static Logger log = LoggerFactory.getLogger(PoiConfig.class.getName());
   public static final String CLAZZNAME = "net.fennetro.PoiConfig";
   /**
    * Separates the category from the menu label in the raw label, e.g. "Forest | Tree survey"
    * gives category "Forest" and label "Tree survey"; see getCategory and getLabelMenue.
    */
   public final transient String CATEGORIE_SEPARATOR = "|";
   /**
    * Splits the entries of the flag CSV into the flag map when parsing, and separates entries
    * again when toPropertyCollectionContainer writes the map back.
    */
   public static final char FLAG_SEP = ';';
   /**
    * Only its first char is used, as the name/value separator, when the flag map is written as
    * CSV.
    */
   public static final String FLAG_ASSIGN_SEP = ":";
   public static final String FLAG_DELETE_CASCADE = "deleteCascade";
   /** If a master of a foreign key (one-to-many) relation is deleted with this flag in the child, deleting the master also deletes the children */
   public static final boolean FLAG_DELETE_CASCADE_DEFAULT = false;

   /**
    * isHidden treats a poiUniqueId ending in this postfix as hidden, so isPoiVisibleInMenu returns
    * false for such a config.
    */
   public static final String POICONFIG_HIDDEN_POSTFIX = "__";
   /**
    * When XML text contains this place holder, parsePropertyCollectionXml replaces it with the
    * target namespace unless that namespace is the master; getNamespaceReal and isMaster also test
    * for a namespace equal to it.
    */
   public static final String NAMESPACE_PLACE_HOLDER = "${_namespace_}";

   public static final String KEY_EVENT_JAVASCRIPT_POIUICONFIG = "eventJavascriptPoi";
   /**
    * Mutable and static: every default-UI accessor and every null or empty uiKey fallback reads
    * whatever value it holds at call time, so a change affects all instances at once.
    */
   public static String defaultUiKey = "ui.android";

   public static final String KEY_LANGUAGE = "language";
   public static final String KEY_LIBRARY_JAVASCRIPT = "libraryJavaScript";
   /**
    * getEventJavascript and setEventJavascript route the "ui.android" event script to the field
    * stored under this key instead of to a PoiUiConfig.
    */
   public static final String KEY_PLAUSI_CHECK_JAVASCRIPT_ANDROID = "plausiCheckJavaScript"; // UI-Android


   private String containerTitle;
   private String containerChooseLabel; // i.e. alternative label for the PoiConfig choose list
   private String containerChooseIconMime;
   private String containerChooseIconBase64;

   private String language;
   private String libraryJavaScript;
   private String plausiCheckJavaScript;

   /**
    * Incremented by incrementConfigBuild, written under GpsData.KEY_CONFIG_BUILD and shown in
    * getLogId and getHumanReadableLabel; parsing sets it to 0 when the key is absent.
    */
   private int configBuild;
   private int attribBuild;
   /**
    * Starts as account; getNameSpaceScopeStr also reports a null scope as account.
    */
   private NameSpaceScope nameSpaceScope = NameSpaceScope.account;
   private String description;
   private String versionInfo;

   /** namespace of the master of this PoiConfig (VARIANT feature) */
   private String masterNamespace;
   /**
    * Stays null until parsing, getFlags or addFlag creates it; hasFlags treats null and empty
    * alike, so neither is written out.
    */
   private Map<String, String> flag; // an optional flag map to add e.g. deleteCascade
   private String bgColorTheme; //  an optional background color (#AABBCC style)

   /**
    * When null, getFoil falls back to the containerId; it is written out only when non-empty.
    */
   private String foil;

   /** short name of an icon */
   private String icon = "";

   /** the fennetro poiUniqueId (the unique address of the fennetro object) */
   private PoiKey poiKey;

   /**
    * The LinkedHashMap keeps insertion order, which getPoiAttribConfigArr, getPoiAttribFirst and
    * the serialisers follow. Every access synchronizes on this map instance, and adding an id that
    * already exists replaces the stored attribute.
    */
   private Map<String, PoiAttribConfig> attribConfigHashtable = new LinkedHashMap<String, PoiAttribConfig>();
   /**
    * The TreeMap keeps ui configs sorted by ui key, so getPoiUiConfigArr and serialisation list
    * them in key order; access synchronizes on this map.
    */
   private Map<String, PoiUiConfig> uiSpecificHashtable = new TreeMap<String, PoiUiConfig>();

   /**
    * Caller data that is excluded from serialisation and from getClone; the keyed map is created
    * on first setUserObject(String, Object).
    */
   public transient Object userObject;
   public transient Map<String, Object> userObjectMap;

   /**
    * Marks that this PoiConfig was modified from outside and needs an update
    */
   private transient boolean stale;

   /** Pointing to the cache handler, optional */
   private transient PoiConfigManager poiConfigManagerOptional;

   /** DEBUG ONLY to see stack of change (when we manipulated without clone) */
   private boolean manipulateInternalsIsLogged;

   /**
    * Used by parseContainer, which fills poiKey from the collection; until then poiKey is null and
    * the id getters return "".
    */
   private PoiConfig() {
   }

   public PoiConfig(String poiUniqueId) {
      // A null or empty id is rejected here; any other id is parsed into poiKey by setPoiUniqueId.
      if (poiUniqueId == null || poiUniqueId.length() == 0) throw new IllegalArgumentException("Creating PoiConfig with empty poiUniqueId");
      setPoiUniqueId(poiUniqueId);
   }

   public PoiConfig(String nameSpace, String containerId, String containerChooseLabel) {
      // The key gets no sub id and no input id; only the choose label is set, all other fields
      // keep their defaults.
      poiKey = new PoiKey(nameSpace, containerId, null, null);
      this.containerChooseLabel = containerChooseLabel;
   }

   /**
    * Orders by the natural String order of the poiUniqueIds; a config without poiKey sorts as ""
    * before any non-empty id. other must not be null.
    */
   @Override
   public int compareTo(PoiConfig other) {
      String tmpThisUniqueId = other.getPoiUniqueId();
      String poiUniqueId = getPoiUniqueId();
      return poiUniqueId.compareTo(tmpThisUniqueId);
   }

   private static <K, V extends Comparable<PoiAttribConfig>> Map<String, PoiAttribConfig> sortByValues(final Map<String, PoiAttribConfig> map) {
      Comparator<String> comparator = new Comparator<String>() {
         public int compare(String k1, String k2) {
            return map.get(k2).compareTo(map.get(k1));
         }
      };
      Map<String, PoiAttribConfig> sortedByValues = new TreeMap<String, PoiAttribConfig>(comparator);
      sortedByValues.putAll(map);
      return sortedByValues;
   }

   /**
    * @return true if any PoiAttribConfig of this PoiConfig is a POI-in-POI variant
    */
   public boolean isPoiInPoiParent() {
      // Stops at the first POI-in-POI variant; a config without attributes yields false.
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig pac : arr) {
         if (pac.isPoiInPoiVariant()) {
            return true;
         }
      }
      return false;
   }

   public boolean isPoiInPoiParentFor(PoiKey pk) {
      // A null key falls back to the general check. Otherwise each attribute id is parsed as a
      // PoiKey, and only attributes naming the same POI as pk are tested for the POI-in-POI flag.
      if (pk == null) return isPoiInPoiParent();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      if (arr.length > 0) {
         for (PoiAttribConfig poiAttribConfig : arr) {
            PoiKey poiAttib = PoiKey.parse(poiAttribConfig.getId());
            if (pk.isSamePoi(poiAttib)) {
               if (poiAttribConfig.isPoiInPoiVariant()) return true;
            }
         }
      }
      return false;
   }

   /**
    * @see #isHidden()
    */
   public boolean isPoiVisibleInMenu(PoiConfigManager pcm) {
      // A POI-in-POI child is kept out of the menu even when its id lacks the hidden postfix.
      if (isPoiInPoiChild(pcm)) return false;
      return !isHidden();
   }

   /**
    * @return true if the poiUniqueId ends with POICONFIG_HIDDEN_POSTFIX
    */
   public boolean isHidden() {
      return getPoiUniqueId().endsWith(POICONFIG_HIDDEN_POSTFIX);
   }

   /**
    * Is inside a parent POI?
    *
    * @param pcm required to look up the parents
    *
    * @return true if a parent PoiConfig holds this PoiConfig as POI-in-POI
    */
   public boolean isPoiInPoiChild(PoiConfigManager pcm) {
      // Only configs with at least one foreign-key reference attribute consult pcm; for each such
      // attribute the parent configs are fetched and asked whether one of them embeds this
      // config's key as POI-in-POI.
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (poiAttribConfig.isReferenceForeignKey()) {
            List<PoiConfig> pcArr = pcm.getParentPoiConfigArr(this);
            for (PoiConfig pc : pcArr) {
               if (pc.isPoiInPoiParentFor(getPoiKey())) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   /**
    * @return The reverseGeocodeable attributes
    * @see PoiAttribConfig#isReverseGeocodeable()
    */
   public Set<PoiAttribConfig> getReverseGeocodeables() {
      // Collected in a HashSet, so the result has no defined order.
      Set<PoiAttribConfig> result = new HashSet<PoiAttribConfig>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (poiAttribConfig.isReverseGeocodeable()) result.add(poiAttribConfig);
      }
      return result;
   }

   public PoiAttribConfig[] getPoiAttribConfigPoiInPoiArr() {
      // Collected in a HashSet, so the array order does not follow the attribute insertion order.
      Set<PoiAttribConfig> result = new HashSet<PoiAttribConfig>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (poiAttribConfig.isPoiInPoiVariant()) result.add(poiAttribConfig);
      }
      return result.toArray(new PoiAttribConfig[result.size()]);
   }

   /**
    * @param inputId The id of the attrib
    * @return The PoiKey of this PoiConfig with the given inputId
    */
   public PoiKey getGpsDataPoiKey(String inputId) {
      // Combines this config's namespace, container id and sub id with inputId; without a poiKey
      // the namespace and container id are "" and the sub id is null.
      return new PoiKey(getNamespaceStr(), getContainerId(), getContainerSubId(), inputId);
   }

   /**
    * @param inputId The id of the attrib
    * @see PoiKey#toGpsDataPoiKeyStr()
    */
   public String getGpsDataPoiKeyStr(String inputId) {
      PoiKey key = new PoiKey(getNamespaceStr(), getContainerId(), getContainerSubId(), inputId);
      return key.toGpsDataPoiKeyStr();
   }

   public static String toPoiUniqueId(String nameSpace, String containerId, String subId, String inputId) {
      // inputId may be null, which the three-argument overload passes on.
      return new PoiKey(nameSpace, containerId, subId, inputId).toPoiUniqueIdWithInputId();
   }

   public static String toPoiUniqueId(String nameSpace, String containerId, String subId) {
      return toPoiUniqueId(nameSpace, containerId, subId, null);
   }

   public String getPoiUniqueIdWithPrimaryKey() {
      // getPrimaryKeyInputId(true) supplies the object identifier id, or "guid" when there is no
      // plain one.
      String primaryKeyInputId = getPrimaryKeyInputId(true);
      return toPoiUniqueId(getNamespaceStr(), getContainerId(), getContainerSubId(), primaryKeyInputId);
   }

   /**
    * Identifying PoiConfig so that we can create a log entry.
    */
   public String getLogId() {
      // For build 3 and the default scope this gives "<poiUniqueId> #3 scope=account".
      return getPoiUniqueId() + " #" + getConfigBuild() + " scope=" + getNameSpaceScopeStr();
   }

   public String getPoiUniqueId() {
      // Returns "" instead of null when no key is set, so callers may call String methods on the
      // result.
      if (poiKey == null) return "";
      return poiKey.toPoiUniqueId(true, null);
   }
   public boolean matchesPoiUniqueId(String poiUniqueId, boolean exactMatch) {
      if (poiUniqueId == null) return false;
      // Exact matching compares whole ids; the non-exact path below is a substring test, so "tree"
      // matches every id containing it. A null argument never matches.
      if (exactMatch) return getPoiUniqueId().equals(poiUniqueId);
      return getPoiUniqueId().contains(poiUniqueId);
   }

   public boolean matchesPoiUniqueId(Set<String> poiUniqueIdSet, boolean exactMatch) {
      if (poiUniqueIdSet == null) return false;
      // Returns true on the first matching element; a null or empty set gives false, and a null
      // element inside the set does not match.
      for (String tmp : poiUniqueIdSet) {
         if (matchesPoiUniqueId(tmp, exactMatch)) return true;
      }
      return false;
   }

   public String getPoiUniqueIdWithGuid() {
      if (poiKey == null) return "";
      return poiKey.toPoiUniqueIdWithGuid();
   }

   public String getPoiUniqueIdWithGuidForeignRef() {
      if (poiKey == null) return "";
      return poiKey.toPoiUniqueIdWithGuidForeignRef();
   }

   /** mainly used for serialisation reasons */
   public void setPoiUniqueId(String poiUniqueId) {
      // null leaves the current key in place; any other value replaces poiKey with the parsed key.
      if (poiUniqueId == null) return;
      poiKey = PoiKey.parse(poiUniqueId);
   }

   /**
    * @param uniqueKeyOnly if true only an object identifier which is also a unique key is returned
    * @return The first object identifier attribute (other than "map") or null
    */
   public PoiAttribConfig getPoiAttribByObjectId(boolean uniqueKeyOnly) {
      PoiAttribConfig[] inputConfigArr = getPoiAttribConfigArr();
      // Scans in insertion order and skips the attribute with id "map" even if it is an object
      // identifier. With uniqueKeyOnly, identifiers that are not unique keys are skipped and the
      // scan continues.
      for (PoiAttribConfig poiAttribConfig : inputConfigArr) {
         if (!"map".equals(poiAttribConfig.getId())) {
            if (poiAttribConfig.isObjectIdentifier()) {
               if (uniqueKeyOnly) {
                  if (!poiAttribConfig.isObjectIdentifierUniqueKey()) continue;
               }
               return poiAttribConfig;
            }
         }
      }
      return null;
   }

   public PoiAttribConfig getPoiAttribByObjectId() {
      return getPoiAttribByObjectId(false);
   }

   /**
    * @param assumeBlobLegacyKey if true the stripped id is returned, else the complete id
    *
    * @return The id of the first object identifier attribute (other than "map") or null
    */
   public String getObjectIdKeyName(boolean assumeBlobLegacyKey) {
      PoiAttribConfig[] inputConfigArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : inputConfigArr) {
         if (!"map".equals(poiAttribConfig.getId())) {
            if (poiAttribConfig.isObjectIdentifier()) {
               // Unlike getPoiAttribByObjectId, the unique-key property is not checked here; the
               // first object identifier other than "map" decides.
               if (assumeBlobLegacyKey) {
                  return poiAttribConfig.getIdStripped();
               } else {
                  return poiAttribConfig.getIdComplete();
               }
            }
         }
      }
      return null;
   }

   public PoiAttribConfig getPoiAttrib_AccountRef() {
      PoiAttribConfig[] poiAttribArr = getPoiAttribConfigArr();
      // The first account reference attribute in insertion order wins.
      for (PoiAttribConfig poiAttribConfig : poiAttribArr) {
         if (poiAttribConfig.isAccountTORef()) return poiAttribConfig;
      }
      return null;
   }

   /**
    * @param parentPoiUniqueId The parent which is pointed to by a foreign key, or null for all foreign keys
    */
   public ArrayList<PoiAttribConfig> getForeignKeyAttribConfigArr(String parentPoiUniqueId) {
      // The parent id is parsed once; each foreign key attribute's own id is parsed as a PoiKey
      // and kept when it names the same POI. A null parent keeps every foreign key. This matches
      // on the attribute id, whereas getForeignKeyAttribConfig compares getPoiUniqueIdParent.
      PoiKey tmpParent = null;
      if (parentPoiUniqueId != null) { tmpParent = PoiKey.parse(parentPoiUniqueId); }
      ArrayList<PoiAttribConfig> result = new ArrayList<PoiAttribConfig>();
      PoiAttribConfig[] poiAttribConfigArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : poiAttribConfigArr) {
         if (poiAttribConfig.isForeignKey()) {
            PoiKey poiAttrib = PoiKey.parse(poiAttribConfig.getId());
            if (tmpParent == null || tmpParent.isSamePoi(poiAttrib)) {
               result.add(poiAttribConfig);
            }
         }
      }
      return result;
   }
   /**
    * @param parentPoiUniqueId e.g. global/service_request_171, null returns null
    * @return The fitting PoiAttribConfig of type foreignKey or null if no parent is found
    */
   public PoiAttribConfig getForeignKeyAttribConfig(String parentPoiUniqueId) {
      if (parentPoiUniqueId == null) return null;
      // Matches the type string "foreignKey" exactly and requires getPoiUniqueIdParent to equal
      // the given id; the first such attribute in insertion order is returned.
      PoiAttribConfig[] poiAttribConfigArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : poiAttribConfigArr) {
         if ("foreignKey".equals(poiAttribConfig.getType())) {
            String tmpParentPoiUniqueId = poiAttribConfig.getPoiUniqueIdParent();
            if (parentPoiUniqueId == null || parentPoiUniqueId.equals(tmpParentPoiUniqueId)) {
               return poiAttribConfig;
            }
         }
      }
      return null;
   }

   /**
    * @param parentPoiUniqueId e.g. global/service_request_171, null returns false
    * @return true if the parent was found in any of our foreignKey PoiAttrib
    * @see #getForeignKeyAttribConfig(String)
    */
   public boolean hasParent(String parentPoiUniqueId) {
      if (parentPoiUniqueId == null) return false;
      // Uses the same type and parent test as getForeignKeyAttribConfig, reduced to a yes/no
      // answer.
      PoiAttribConfig[] poiAttribConfigArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : poiAttribConfigArr) {
         if ("foreignKey".equals(poiAttribConfig.getType())) {
            String tmpParentPoiUniqueId = poiAttribConfig.getPoiUniqueIdParent();
            if (parentPoiUniqueId.equals(tmpParentPoiUniqueId)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * @param parentPoiUniqueId e.g. global/service_request_171, null returns null
    * @param asGpsDataPoiKey if true the GpsDataPoiKeyStr is returned, else the id
    */
   public String getForeignKeyInputId(String parentPoiUniqueId, boolean asGpsDataPoiKey) {
      if (parentPoiUniqueId == null) return null;
      // Uses the first foreignKey attribute whose parent id equals parentPoiUniqueId and returns
      // either its GpsData key string or its plain id.
      PoiAttribConfig[] poiAttribConfigArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : poiAttribConfigArr) {
         if ("foreignKey".equals(poiAttribConfig.getType())) {
            String tmpParentPoiUniqueId = poiAttribConfig.getPoiUniqueIdParent();
            if (parentPoiUniqueId == null || parentPoiUniqueId.equals(tmpParentPoiUniqueId)) {
               if (asGpsDataPoiKey) return poiAttribConfig.getGpsDataPoiKeyStr();
               else return poiAttribConfig.getId();
            }
         }
      }
      return null;
   }

   /**
    * @return The attributes having a postEdit javascript, references excluded
    */
   public PoiAttribConfig[] getPoiAttribConfigWithPostEditJavascriptArr() {
      // References are skipped even when they carry a postEdit script; the HashSet result has no
      // defined order.
      Set<PoiAttribConfig> result = new HashSet<PoiAttribConfig>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (poiAttribConfig.hasPostEditJavascript()) {
            if (poiAttribConfig.isReference()) continue;
            result.add(poiAttribConfig);
         }
      }
      PoiAttribConfig[] tmp = new PoiAttribConfig[result.size()];
      return result.toArray(tmp);
   }

   /**
    * @param includeForeignAttribReference if true also attributes of type foreignPoiAttribReference are taken
    * @return parents of type foreignKey (and optionally foreignPoiAttribReference)
    */
   public Set<String> getParentPoiUniqueIds(boolean includeForeignAttribReference) {
      // Null parent ids are skipped and duplicates collapse in the set, so two attributes pointing
      // at the same parent give one entry.
      Set<String> result = new HashSet<String>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if ("foreignKey".equals(poiAttribConfig.getType()) || (includeForeignAttribReference && "foreignPoiAttribReference".equals(poiAttribConfig.getType()))) {
            String parent = poiAttribConfig.getPoiUniqueIdParent();
            if (parent != null)
               result.add(parent);
         }
      }
      return result;
   }

   /**
    * @return The PoiAttribConfig for the guid of a parent, e.g. global/service_request_171//guid
    */
   public PoiAttribConfig getParentPoiAttribGuid(String namespaceContainerIdPrefix) {
      // A null prefix accepts every attribute; otherwise the complete attribute id must start with
      // the prefix. Only foreignKey attributes flagged as guid qualify.
      PoiAttribConfig[] poiAttribArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : poiAttribArr) {
         if (namespaceContainerIdPrefix == null || poiAttribConfig.getIdComplete().startsWith(namespaceContainerIdPrefix)) {
            if ("foreignKey".equals(poiAttribConfig.getType()) && poiAttribConfig.isGuid()) {
               return poiAttribConfig;
            }
         }
      }
      return null;
   }

   /**
    * @return The found id, else the prefix with "//guid" appended, or null if no prefix is given
    */
   public String getParentPoiGuidId(String namespaceContainerIdPrefix) {
      PoiAttribConfig[] poiAttribArr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : poiAttribArr) {
         if (namespaceContainerIdPrefix == null || poiAttribConfig.getIdComplete().startsWith(namespaceContainerIdPrefix)) {
            if ("foreignKey".equals(poiAttribConfig.getType()) && poiAttribConfig.isGuid()) {
               return poiAttribConfig.getIdComplete();
            }
         }
      }
      // Without a match, a non-empty prefix gets "//guid" appended, e.g.
      // "global/service_request_171" becomes "global/service_request_171//guid"; a null or empty
      // prefix gives null.
      if (namespaceContainerIdPrefix != null && namespaceContainerIdPrefix.length() > 0) {
         return namespaceContainerIdPrefix + "//guid";
      }
      return null;
   }


   /**
    * Point to the same POI?
    */
   public boolean isSame(PoiConfig tmp) {
      // Equal ids count as the same POI, so two configs without poiKey are the same here because
      // both ids are "".
      if (tmp == null) return false;
      if (this == tmp) return true;
      if (this.getPoiUniqueId().equals(tmp.getPoiUniqueId())) return true;
      return false;
   }

   /**
    * @param parentPoiUniqueId If null we add all references, else only those pointing to this parent
    */
   public PoiAttribConfig[] getReferenceAttribConfigArr(String parentPoiUniqueId) {
      // A null parent keeps every reference; the result keeps insertion order.
      ArrayList<PoiAttribConfig> result = new ArrayList<PoiAttribConfig>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (poiAttribConfig.isReference()) {
            String tmpParentPoiUniqueId = poiAttribConfig.getPoiUniqueIdParent();
            if (parentPoiUniqueId == null || parentPoiUniqueId.equals(tmpParentPoiUniqueId))
               result.add(poiAttribConfig);
         }
      }
      return result.toArray(new PoiAttribConfig[0]);
   }

   /**
    * @param type e.g. "foreignKey"
    */
   public List<PoiAttribConfig> getPoiAttribConfigOfTypeArr(String type) {
      // A null type yields an empty list; the match is an exact comparison with getType().
      ArrayList<PoiAttribConfig> result = new ArrayList<PoiAttribConfig>();
      if (type != null) {
         PoiAttribConfig[] arr = getPoiAttribConfigArr();
         for (PoiAttribConfig poiAttribConfig : arr) {
            if (type.equals(poiAttribConfig.getType())) {
               result.add(poiAttribConfig);
            }
         }
      }
      return result;
   }

   /**
    * @param guidIfMissing if true "guid" is returned instead of null
    * @return The id of the object identifier attribute if it contains no "/"
    */
   public String getPrimaryKeyInputId(boolean guidIfMissing) {
      // An object identifier whose id contains '/' is not used as a plain key: "serial" is
      // returned, while an id with a path gives "guid" or null, as for a config without an object
      // identifier.
      PoiAttribConfig objectIdAttrib = getPoiAttribByObjectId();
      if (objectIdAttrib == null) {
         if (guidIfMissing) return "guid";
         return null;
      }
      String id = objectIdAttrib.getId();
      if (id != null && !id.contains("/")) {
         return objectIdAttrib.getId();
      }
      if (guidIfMissing) return "guid";
      return null;
   }

   public static PoiConfig parseContainerCSV(String containerCSV) {
      // A null or blank CSV gives null; otherwise the result holds container values only, without
      // attributes.
      if (containerCSV == null || containerCSV.trim().length() == 0) {
         return null;
      }
      PropertyCollection pColl = PropertyCollection.parseCSVsimple(containerCSV);
      return parseContainer(pColl);
   }

   /**
    * @deprecated Please use {@link #parsePropertyCollectionXml(String, String, String)}
    */
   @Deprecated
   public static PoiConfig parsePropertyCollectionXml(String c) {
      // Passes no namespace, so no place holder is replaced.
      return parsePropertyCollectionXml(null, null, c);
   }

   /**
    * @return true if c contains the ${_namespace_} place holder
    */
   public static boolean containsPlaceHolder(String c) {
      if (c == null) return false;
      return c.contains(NAMESPACE_PLACE_HOLDER);
   }

   /**
    * 
    * @param namespace if not null we replace the place holder with it (unless we are the master)
    * @param guessedMasterNamespace may be null
    * @param c The xml stuff including the masterNamespace
    * @param nameSpaceScope if not null it is set on the result
    */
   public static PoiConfig parsePropertyCollectionXml(String namespace, String guessedMasterNamespace, String c, NameSpaceScope nameSpaceScope) {
      // Place holder handling only runs for a non-empty target namespace and when c contains
      // ${_namespace_}; otherwise c is parsed as is at the end.
      if (namespace != null && namespace.length() > 0) {
         if (containsPlaceHolder(c)) {
            // With a declared masterNamespace, c is parsed once to read it and the target
            // namespace is brought to the "-poicfg" postfix before comparing. The master gets its
            // parsed config back with the place holder kept; any other namespace has every place
            // holder in c replaced, and c is parsed again at the end.
            if (c.contains("masterNamespace=")) {
               PoiConfig containerTmp = PoiConfig.parse(PropertyCollection.parseXml(c)); // we need to access the masterNamespace
               String masterNamespace = "";
               if (containerTmp.hasMasterNamespace()) {
                  masterNamespace = containerTmp.getMasterNamespace();
               }
               if (!namespace.endsWith("-poicfg")) {
                  namespace = CompanyTokenLoginNameConvention.replaceLoginNamePostfix(namespace, "-poicfg");
               }
               boolean equals = namespace.equals(masterNamespace);
               if (equals) {
                  if (nameSpaceScope != null) containerTmp.setNameSpaceScope(nameSpaceScope);
                  return containerTmp;
               }
               if (!equals) {
                  c = ReplaceVariable.replaceAll(c, NAMESPACE_PLACE_HOLDER, namespace);
                  log.info("Replaced " + NAMESPACE_PLACE_HOLDER + " of master " + containerTmp.getMasterNamespace() + " to " + namespace + " for " + containerTmp.getPoiUniqueId());
               }
            }
            else {
               // Without masterNamespace: with a guessed master the parsed config is returned with
               // its place holder kept and only an info log; without one a warning is logged and c
               // is parsed again at the end, also unreplaced. Any Throwable is printed and parsing
               // continues at the end.
               try {
                  if (guessedMasterNamespace != null && guessedMasterNamespace.length() > 0) {
                     PoiConfig containerTmp = PoiConfig.parse(PropertyCollection.parseXml(c));
                     log.info(containerTmp.getPoiUniqueId() + ": You have configured " + NAMESPACE_PLACE_HOLDER + " but no 'masterNamespace', this will not be properly processed (see ~/watcheemodel/sql/insertAccountAttributes-lrabw.sql). We think it is " + guessedMasterNamespace + " and could inject ourself but we think it is better that you manually take care on your PoiConfig: " + FennetroConstants.trimTailWithElipsis(c, 256, true));
                     if (nameSpaceScope != null) containerTmp.setNameSpaceScope(nameSpaceScope);
                     return containerTmp;
                  }
                  PoiConfig containerTmp = PoiConfig.parse(PropertyCollection.parseXml(c));
                  log.warn(containerTmp.getPoiUniqueId() + ": You have configured " + NAMESPACE_PLACE_HOLDER + " but no 'masterNamespace', this will not be properly processed (see ~/watcheemodel/sql/insertAccountAttributes-lrabw.sql): " + FennetroConstants.trimTailWithElipsis(c, 256, true));
               }
               catch (Throwable e) { e.printStackTrace(); }
            }
         }
      }
      // A given nameSpaceScope overrides whatever scope the XML declared.
      PoiConfig result = PoiConfig.parse(PropertyCollection.parseXml(c));
      if (nameSpaceScope != null) result.setNameSpaceScope(nameSpaceScope);
      return result;
   }
   /**
    * 
    * @param namespace if not null we replace the place holder with it (unless we are the master)
    * @param guessedMasterNamespace may be null
    */
   public static PoiConfig parsePropertyCollectionXml(String namespace, String guessedMasterNamespace, String c) {
      return parsePropertyCollectionXml(namespace, guessedMasterNamespace, c, null);
   }

   /**
    * @return The container without the input control tags
    * @see #parse(PropertyCollection)
    */
   public static PoiConfig parseContainer(PropertyCollection pColl) {
      // The private constructor leaves poiKey null so parseContainer can build it from the
      // collection.
      PoiConfig result = new PoiConfig();
      parseContainer(result, pColl);
      return result;
   }

   /**
    * Parse the XML of a PropertyCollection
    */
   public static PoiConfig parseXml(String xml) {
      PropertyCollection pColl = PropertyCollection.parse(xml);
      return parse(pColl);
   }

   public static PoiConfig parse(PropertyCollection pColl) {
      // Returns null when "setContainerValue" is missing, or when its CSV is blank or yields no
      // container id.
      String containerStr = pColl.getValue("setContainerValue", (String)null);
      if (containerStr == null) return null;
      PoiConfig tmp = PoiConfig.parseContainerCSV(containerStr);
      if (tmp == null || tmp.getContainerId() == null) return null;

      // Each "addInputControl:" value is parsed as attribute CSV against the new config and added
      // in collection order; a later attribute with an id already present replaces the earlier
      // one.
      PropertyPair[] values = pColl.getStartingWith("addInputControl:", true).getAll();
      for (PropertyPair value : values) {
         PoiAttribConfig pac = PoiAttribConfig.parseCSV(tmp, value.getValue());
         tmp.addPoiAttribConfig(pac);
      }

      return tmp;
   }

   /**
    * Fills the container values (without the input control tags) into result
    * @see #parse(PropertyCollection)
    */
   public static void parseContainer(PoiConfig result, PropertyCollection pColl) {
      // An explicit poiUniqueId wins. The separate namespace, containerId and containerSubId
      // entries are read only when it is missing or has no namespace, and then only the namespace
      // is patched into an existing key.
      String tmp = pColl.getValueTrimmed("poiUniqueId", (String)null);
      if (tmp != null)
         result.poiKey = PoiKey.parse(tmp);

      if(result.poiKey == null || !result.poiKey.hasNameSpace()) {
         String nameSpace = pColl.getValueTrimmed("namespace", (String)null);
         String containerId = pColl.getValueTrimmed("containerId", (String)null);
         String containerSubId = pColl.getValueTrimmed("containerSubId", (String)null);
         if(result.poiKey == null) {
            result.poiKey = new PoiKey(nameSpace, containerId, containerSubId, null);
         } else if (!result.poiKey.hasNameSpace()) {
            result.poiKey.setNameSpace(nameSpace);
         }
      }

      // Absent entries leave title, label, language and scripts null, while description,
      // versionInfo, masterNamespace, bgColorTheme and icon default to "", and both build counters
      // to 0.
      result.containerTitle = pColl.getValue("containerTitle", (String)null);
      result.containerChooseLabel = pColl.getValue("label", (String)null);

      result.language = pColl.getValue(KEY_LANGUAGE, (String)null);
      result.setLibraryJavaScript(pColl.getValue(KEY_LIBRARY_JAVASCRIPT, (String)null));
      result.setPlausiCheckJavaScript(pColl.getValue(KEY_PLAUSI_CHECK_JAVASCRIPT_ANDROID, (String)null));

      result.configBuild = pColl.getValue(GpsData.KEY_CONFIG_BUILD, 0);
      result.attribBuild = pColl.getValue("attribBuild", 0);
      result.description = pColl.getValue("description", "");
      result.setVersionInfo(pColl.getValue("versionInfo", ""));

      // An absent scope is passed as "" to NameSpaceScope.valueOf with account as the default.
      result.setNameSpaceScope(pColl.getValue("nameSpaceScope", ""));
      result.masterNamespace = pColl.getValue("masterNamespace", "");

      {
         String flagCSV = pColl.getValue("flag", (String)null);
         flagCSV = ReplaceVariable.replaceAll(flagCSV, "%3B", ";"); // back transform encoded separators
         // PoiAttribConfig.toHashtable splits the flag CSV at FLAG_SEP into the flag map.
         result.flag = PoiAttribConfig.toHashtable(flagCSV, FLAG_SEP);
      }
      result.bgColorTheme = pColl.getValue("bgColorTheme", "");
      result.icon = pColl.getValue("icon", "");
      result.containerChooseIconMime = pColl.getValue("containerChooseIconMime", (String)null);
      result.containerChooseIconBase64 = pColl.getValue("containerChooseIconBase64", (String)null);

      result.foil = pColl.getValueTrimmed("foil", null);

      // findUiConfig
      String[] uiArr = pColl.getValuesStartingWith("ui.");
      // Each value whose key starts with "ui." is parsed as a PoiUiConfig and stored under its own
      // uiKey, so a later one with the same uiKey replaces an earlier one; entries that don't
      // parse are dropped.
      for (String string : uiArr) {
         PoiUiConfig tmpUi = PoiUiConfig.parseCSV(string);
         if (tmpUi != null) {
            result.uiSpecificHashtable.put(tmpUi.getUiKey(), tmpUi);
         }
      }
   }

   /**
    * @see #parse(PropertyCollection)
    */
   @Override
   public String toString() {
      // Reads the attribute count under the map lock; poiKey must be set.
      synchronized (this.attribConfigHashtable) {
         return "poiUniqueId=" + poiKey.toPoiUniqueIdWithInputId() + ",countPoiAttribConfig=" + this.attribConfigHashtable.size();
      }
   }

   /**
    * The PoiConfig as CSV String
    */
   public String toCSVsimple() {
      // Container values and every attribute are written as simple CSV and joined by the
      // PropertyCollection.
      return toPropertyCollection(LIST_MIME_TYPE.CSV_SIMPLE).toCSVsimple(true);
   }

   public JSONObject toJsonOrgObjectContainerOnly() {
      JSONObject result = new JSONObject();
      // Container values are copied as flat string properties without the ui entries. Each
      // PoiUiConfig is then added as a nested object under its uiKey, which is the form
      // parseFromJsonObject reads back.
      PropertyCollection coll = toPropertyCollectionContainer(false);
      PropertyPair[] all = coll.getAll();
      for (PropertyPair p : all) {
         result.put(p.getKey(), p.getValue());
      }
      // also include all UI specific attributes:
      PoiUiConfig[] ui = getPoiUiConfigArr();
      for (PoiUiConfig u : ui) {
         JSONObject c = new JSONObject();
         coll = u.toPropertyCollection();
         all = coll.getAll();
         for (PropertyPair p2 : all) {
            c.put(p2.getKey(), p2.getValue());
         }
         result.put(u.getUiKey(), c);
      }
      return result;
   }

   /**
    * @return The meta data as an(!) Array Element
    */
   @Deprecated
   public JSONArray toJsonOrgArrayContainerOnly() {
      JSONArray result = new JSONArray();
      // Each container property becomes one array element; the ui configs are included as CSV
      // strings because the no-argument toPropertyCollectionContainer adds them.
      PropertyCollection coll = toPropertyCollectionContainer();
      PropertyPair[] all = coll.getAll();
      for (PropertyPair p : all) {
         result.put(p.toJSONObject());
      }
      return result;
   }

   /**
    * PoiConfig as a JSON Array
    */
   @Deprecated
   public JSONArray toJsonArray() {
      JSONArray result = new JSONArray();
      // Element 0 is the container object, followed by one object per attribute in insertion
      // order.
      result.put(toJsonOrgObjectContainerOnly());
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         result.put(poiAttribConfig.toJsonObject());
      }
      return result;
   }

   /**
    * PoiConfig as a JSON Array
    */
   @Deprecated
   public String toJsonArrayStr(int indentFactor) {
      JSONArray result = toJsonArray();
      return result.toString(indentFactor);
   }

   public String toJsonObjectStr(int indentFactor) {
      JSONObject result = toJsonObject();
      return result.toString(indentFactor);
   }


   public static PoiConfig parseFromJsonObjectStr(String json) {
      return parseFromJsonObject(new JSONObject(json));
   }

   /**
    * Parse a PoiConfig from JSON Object as well as all in the array.
    */
   public static PoiConfig parseFromJsonObject(JSONObject container) {
      // Without "poiUniqueId" the config gets the id "global/_noid_". Only keys that are present
      // are applied, so missing ones keep the field defaults, e.g. scope account and icon "".
      PoiConfig poiConfig = new PoiConfig(container.optString("poiUniqueId", "global/_noid_"));
      if (container.has("containerTitle"))
         poiConfig.containerTitle = container.getString("containerTitle");
      if (container.has("label"))
         poiConfig.containerChooseLabel = container.getString("label");
      if (container.has(KEY_LANGUAGE))
         poiConfig.language = container.getString(KEY_LANGUAGE);
      if (container.has(KEY_LIBRARY_JAVASCRIPT))
         poiConfig.setLibraryJavaScript(container.getString(KEY_LIBRARY_JAVASCRIPT));
      if (container.has(KEY_PLAUSI_CHECK_JAVASCRIPT_ANDROID))
         poiConfig.setPlausiCheckJavaScript(container.getString(KEY_PLAUSI_CHECK_JAVASCRIPT_ANDROID));
      if (container.has(GpsData.KEY_CONFIG_BUILD))
         poiConfig.configBuild = container.getInt(GpsData.KEY_CONFIG_BUILD);
      if (container.has("attribBuild"))
         poiConfig.attribBuild = container.getInt("attribBuild");
      if (container.has("description"))
         poiConfig.description = container.getString("description");
      if (container.has("versionInfo"))
         poiConfig.setVersionInfo(container.getString("versionInfo"));

      if (container.has("nameSpaceScope"))
         poiConfig.setNameSpaceScope(container.getString("nameSpaceScope"));
      if (container.has("masterNamespace"))
         poiConfig.masterNamespace = container.getString("masterNamespace");

      if (container.has("flag"))
         poiConfig.flag = PoiAttribConfig.toHashtable(container.getString("flag"), FLAG_SEP);
      if (container.has("bgColorTheme"))
         poiConfig.bgColorTheme = container.getString("bgColorTheme");
      if (container.has("icon"))
         poiConfig.icon = container.getString("icon");
      if (container.has("containerChooseIconMime"))
         poiConfig.containerChooseIconMime = container.getString("containerChooseIconMime");
      if (container.has("containerChooseIconBase64"))
         poiConfig.containerChooseIconBase64 = container.getString("containerChooseIconBase64");
      // Every key starting with "ui." must hold a JSONObject, because getJSONObject throws a
      // JSONException for any other value.
      Iterator<String> it = container.keySet().iterator();
      while (it.hasNext()) {
         String key = it.next();
         if (!key.startsWith("ui.")) continue;
         JSONObject child = container.getJSONObject(key);
         PoiUiConfig pc = PoiUiConfig.parseFromJsonObject(child);
         if (pc != null)
            poiConfig.uiSpecificHashtable.put(pc.getUiKey(), pc);
      }
      // Attributes come from the optional "poiAttribConfigs" array; elements that are not objects
      // are skipped without a log, and objects that don't parse are logged and skipped.
      JSONArray poiAttribConfigs = container.optJSONArray("poiAttribConfigs");
      if (poiAttribConfigs != null) {
         for (int i=0; i < poiAttribConfigs.length(); i++) {
            JSONObject attribConfigJO = poiAttribConfigs.optJSONObject(i);
            if (attribConfigJO != null) {
               PoiAttribConfig tmp = PoiAttribConfig.parseFromJsonObject(poiConfig, null, attribConfigJO);
               if (tmp != null) {
                  poiConfig.addPoiAttribConfig(tmp);
               }
               else { log.warn("Can't parse PoiAttribConfig: " + attribConfigJO.toString()); }
            }
         }
      }
      return poiConfig;
   }

   /**
    * Parse a simple JSON Object, nested JSONObjects are stored as their string (one level, no recursion)
    *
    * @return The filled map with all data parsed from the JSONObject
    */
   public static Map<String, String> toMap(JSONObject o, int indentFactor) {
      return toMap(null, o, indentFactor);
   }

   /**
    * Parse a simple JSON Object, nested JSONObjects are stored as their string (one level, no recursion)
    *
    * @param fillMap The map to fill or null if you want a new instance
    * @return The filled map with all data parsed from the JSONObject
    */
   public static Map<String, String> toMap(Map<String, String> fillMap, JSONObject o, int indentFactor) {
      // fillMap is filled in place and returned. Nested JSONObjects are stored as their text with
      // the given indent, strings as they are, and every other value, arrays and numbers included,
      // through toString(). A null o leaves the map unchanged.
      if (fillMap == null) {
         fillMap = new HashMap<String, String>();
      }
      if (o != null) {
         Iterator<String> it = o.keySet().iterator();
         while (it.hasNext()) {
            String key = it.next();
            Object value = o.get(key);
            if (value == null) {
               fillMap.put(key, null);
            }
            else if (value instanceof JSONObject) {
               JSONObject jsonValue = (JSONObject)value;
               fillMap.put(key, jsonValue.toString(indentFactor));
            }
            else if (value instanceof String) {
               String strValue = (String)value;
               fillMap.put(key, strValue);
            }
            else {
               String tmp = value.toString();
               fillMap.put(key, tmp);
            }
         }
      }
      return fillMap;
   }

   /**
    * Copy the top level values of a JSON Object (no recursion)
    *
    * @param fillMap The map to fill or null if you want a new instance
    * @return The filled map with all data of the JSONObject
    */
   public static Map<String, Object> toMapObj(Map<String, Object> fillMap, JSONObject o, int indentFactor) {
      // Values are stored as org.json returns them, so nested objects and arrays stay JSON objects
      // instead of text; a null o leaves the map unchanged.
      if (fillMap == null) {
         fillMap = new HashMap<String, Object>();
      }
      if (o != null) {
         Iterator<String> it = o.keySet().iterator();
         while (it.hasNext()) {
            String key = it.next();
            Object value = o.get(key);
            fillMap.put(key, value);
         }
      }
      return fillMap;
   }

   /**
    * @return PropertyCollection filled from the JSON object keys
    */
   public static PropertyCollection toPropertyCollection(JSONObject o) {
      // Indent 0 is passed, so nested objects become compact text.
      Map<String, String> map = toMap(o, 0);
      return new PropertyCollection(map, true);
   }

   public static boolean get(JSONObject doc, String key, boolean defaultVal) {
      // optString yields null when the key is missing, so toBooleanRelaxed returns defaultVal.
      String tmp = doc.optString(key, null);
      return FennetroConstants.toBooleanRelaxed(tmp, defaultVal);
   }

   public static String get(JSONObject doc, String key, String defaultVal) {
      // Returns defaultVal when the key is missing.
      return doc.optString(key, defaultVal);
   }

   /**
    * PoiConfig as a JSON Object with the attributes in "poiAttribConfigs"
    */
   public JSONObject toJsonObject() {
      // The "poiAttribConfigs" key is added only when there is at least one attribute;
      // parseFromJsonObject treats its absence as no attributes.
      JSONObject result = toJsonOrgObjectContainerOnly();
      JSONArray tmp = new JSONArray();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         tmp.put(poiAttribConfig.toJsonObject());
      }
      if (tmp.length() > 0) {
         result.put("poiAttribConfigs", tmp);
      }
      return result;
   }

   /**
    * PoiConfig as a JSON Object with Properties only
    */
   public String toJsonPropertyCollection() {
      return toJsonPropertyCollection(0);

   }

   /**
    * PoiConfig as a JSON Object with Properties only
    */
   public String toJsonPropertyCollection(int indentFactor) {
      // Each attribute is embedded as its own JSON property-collection text under
      // "addInputControl:<id>".
      PropertyCollection pColl = toPropertyCollection(LIST_MIME_TYPE.JSON);
      return pColl.toJson(true, indentFactor);
   }

   public JSONArray toJsonArrPropertyCollection(boolean emptyKeyForContainer) {
      // Same content as toJsonPropertyCollection, but as a JSON array; emptyKeyForContainer is
      // passed through to PropertyCollection.toJsonArr.
      PropertyCollection pColl = toPropertyCollection(LIST_MIME_TYPE.JSON);
      return pColl.toJsonArr(emptyKeyForContainer);
   }

   public String toJsonArrPropertyCollectionStr(boolean emptyKeyForContainer, int indentFactor) {
      JSONArray result = toJsonArrPropertyCollection(emptyKeyForContainer);
      return result.toString(indentFactor);
   }

   public String toXml() {
      // Attributes are embedded as XML text, whereas toXmlDefault embeds them as simple CSV.
      PropertyCollection pColl = toPropertyCollection(LIST_MIME_TYPE.XML);
      return pColl.toXml(true);
   }

   public String toXmlDefault() {
      // Uses the CSV form of the attributes, the same form that getClone feeds back into parse.
      PropertyCollection pColl = toPropertyCollection();
      return pColl.toXml();
   }

   public PropertyCollection toPropertyCollection() {
      return toPropertyCollection(LIST_MIME_TYPE.CSV_SIMPLE);
   }

   /**
    * @param mimeType JSON and XML, else CSV simple
    */
   private PropertyCollection toPropertyCollection(LIST_MIME_TYPE mimeType) {
      // For every mime type the container is stored under "setContainerValue" as CSV including the
      // ui configs; only the attribute entries change format. parse reads the attributes back with
      // PoiAttribConfig.parseCSV.
      PropertyCollection pColl = new PropertyCollection(CLAZZNAME, "all");
      pColl.put("setContainerValue", toPropertyCollectionContainer().toCSVsimple());
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         String tmp;
         if (mimeType == LIST_MIME_TYPE.JSON) {
            tmp = poiAttribConfig.toJsonPropertyCollection();
         }
         else if (mimeType == LIST_MIME_TYPE.XML) {
            tmp = poiAttribConfig.toXml();
         }
         else {
            tmp = poiAttribConfig.toCSVsimple();
         }
         // The "addInputControl:" prefix is what parse searches for when reading attributes back.
         PropertyPair p2 = new PropertyPair("addInputControl:" + poiAttribConfig.getId(), tmp);
         pColl.add(p2);
      }
      return pColl;
   }


   public PropertyCollection toPropertyCollectionContainer() {
      // Includes the ui configs as CSV entries.
      return toPropertyCollectionContainer(true);
   }

   /**
    * Only the container values as PropertyCollection
    * @param includeUiConfigs if true the PoiUiConfig entries are added as CSV
    * @see #toCSVsimple()
    */
   public PropertyCollection toPropertyCollectionContainer(boolean includeUiConfigs) {
      PropertyCollection pColl = new PropertyCollection(CLAZZNAME + ".containerValue", "update");
      if (poiKey != null) {
         // The id is written whole and also split into its parts; parseContainer prefers the whole
         // id and reads the parts only as a fallback.
         pColl.add(new PropertyPair("poiUniqueId", poiKey.toPoiUniqueIdWithInputId()));
         if (poiKey.hasNameSpace()) pColl.add(new PropertyPair("namespace", poiKey.getNameSpace()));
         if (poiKey.hasContainerId()) pColl.add(new PropertyPair("containerId", poiKey.getContainerId()));
         if (poiKey.hasContainerSubId()) pColl.add(new PropertyPair("containerSubId", poiKey.getContainerSubId()));
      }
      if (this.containerTitle != null) pColl.add(new PropertyPair("containerTitle", containerTitle));
      if (this.containerChooseLabel != null) pColl.add(new PropertyPair("label", containerChooseLabel));

      if (this.language != null) pColl.add(new PropertyPair(KEY_LANGUAGE, language));
      if (hasLibraryJavaScript()) pColl.add(new PropertyPair(KEY_LIBRARY_JAVASCRIPT, getLibraryJavaScript()));
      if (hasPlausiCheckJavaScript()) pColl.add(new PropertyPair(KEY_PLAUSI_CHECK_JAVASCRIPT_ANDROID, getPlausiCheckJavaScript()));

      // Build counters and scope are written even at their defaults; most other fields only when
      // non-empty.
      pColl.add(new PropertyPair(GpsData.KEY_CONFIG_BUILD, configBuild));
      pColl.add(new PropertyPair("attribBuild", attribBuild));
      if (hasDescription()) pColl.add(new PropertyPair("description", description));
      if (this.hasVersionInfo()) pColl.add(new PropertyPair("versionInfo", versionInfo));

      pColl.add(new PropertyPair("nameSpaceScope", getNameSpaceScopeStr()));
      if (hasMasterNamespace()) pColl.add(new PropertyPair("masterNamespace", masterNamespace));

      if (hasFlags()) {
         // Entries are separated by FLAG_SEP, '"' is the quote char, and the first char of
         // FLAG_ASSIGN_SEP separates each name from its value.
         String csv = StringPairTokenizer.mapToCSV(this.flag, FLAG_SEP, '"', FLAG_ASSIGN_SEP.charAt(0));
         pColl.add(new PropertyPair("flag", csv));
      }

      if (hasBgColorTheme()) pColl.add(new PropertyPair("bgColorTheme", bgColorTheme));
      if (this.icon != null && this.icon.length() > 0) pColl.add(new PropertyPair("icon", this.icon));

      if (this.containerChooseIconMime != null && this.containerChooseIconMime.length() > 0) pColl.add(new PropertyPair("containerChooseIconMime", this.containerChooseIconMime));
      if (this.containerChooseIconBase64 != null && this.containerChooseIconBase64.length() > 0) pColl.add(new PropertyPair("containerChooseIconBase64", this.containerChooseIconBase64));
      if (this.foil != null && this.foil.length() > 0) pColl.add(new PropertyPair("foil", this.foil));

      // Each ui config is written under its uiKey; parseContainer reads it back only when that key
      // starts with "ui.".
      if (includeUiConfigs) {
         PoiUiConfig[] uiArr = getPoiUiConfigArr();
         for (PoiUiConfig poiUiConfig : uiArr) {
            String csvValue = poiUiConfig.toCSV();
            PropertyPair p3 = new PropertyPair(poiUiConfig.getUiKey(), csvValue);
            pColl.add(p3);
         }
      }
      return pColl;
   }

   /**
    * Add the PoiAttribConfig to this PoiConfig.
    */
   public PoiAttribConfig addPoiAttribConfig(PoiAttribConfig poiAttribConfig) {
      // The attribute's back reference is set to this config before it is stored under its id;
      // null input is not allowed.
      synchronized(this.attribConfigHashtable) {
         poiAttribConfig.setPoiConfig(this);
         this.attribConfigHashtable.put(poiAttribConfig.getId(), poiAttribConfig);
         return poiAttribConfig;
      }
   }

   public PoiConfig getClone() {
      // A deep copy through a CSV PropertyCollection and back. Transient state such as userObject,
      // stale and the manager reference is not carried over, and the result is null when parse
      // finds no container id.
      return PoiConfig.parse(this.toPropertyCollection());
   }

   /**
    * Adds the missing internal attributes.
    * @param id null for all internal ones, else only this internal one ("guid" and non internal ids are ignored)
    */
   public void addPoiAttribConfigInternals(String id) {
      // Ids that are not internal are ignored, and so is "guid", which this method does not
      // create.
      if (id != null && !GpsDataKeys.USED_KEYS_INTERNAL.contains(id)) return; // ignore other id's than internal ones
      if (id != null && "guid".equals(id)) return;
      // The first call per instance logs a stack trace once, to locate code that changes a shared
      // cached config.
      if (!manipulateInternalsIsLogged) {
         manipulateInternalsIsLogged = true;
         Throwable trowsy = new Throwable("PoiConfig.addPoiAttribConfigInternals(" + id + "): " + getLogId()); // this is to detect places of writing to the same cache instance
         trowsy.printStackTrace();
         log.error("DEBUG ONLY to detect manipulating cached PoiConfig.addPoiAttribConfigInternals(" + id + "): " + trowsy.getMessage());
      }

      // Each internal attribute is created only when missing, so repeated calls neither duplicate
      // nor replace existing ones; with id null all seven internal ids are checked.
      if ((id == null || "_date".equals(id)) && !hasPoiAttribConfig("_date"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "_date"));

      if ((id == null || "_loginName".equals(id)) && !hasPoiAttribConfig("_loginName"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "_loginName"));

      if ((id == null || "_latlon".equals(id)) && !hasPoiAttribConfig("_latlon"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "_latlon"));

      if ((id == null || "_address".equals(id)) && !hasPoiAttribConfig("_address"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "_address"));

      if ((id == null || "_transferCsv".equals(id)) && !hasPoiAttribConfig("_transferCsv"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "_transferCsv"));

      if ((id == null || "modifiedBy".equals(id)) && !hasPoiAttribConfig("modifiedBy"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "modifiedBy"));

      if ((id == null || "mts".equals(id)) && !hasPoiAttribConfig("mts"))
         addPoiAttribConfig(PoiAttribConfig.createInternal(getPoiUniqueId(), "mts"));
   }

   public boolean hasPoiAttribConfig(String id) {
      return getPoiAttribConfig(id) != null;
   }

   public PoiAttribConfig getPoiAttribConfig(String id) {
      // The lookup tries a chain of strategies under the map lock and returns the first hit: the
      // exact id, "image1" mapped to "image", ids starting with "overlay_nominatim" mapped to
      // "_address", ids containing "Csv" mapped through GpsData.toBlobKeyLegacy, full ids with '/'
      // reduced to their input id, then a search by path, then an id guessed from a dotted path.
      if (id == null) return null;
      PoiAttribConfig attribConf = null;
      synchronized(this.attribConfigHashtable) {
         attribConf = this.attribConfigHashtable.get(id);
         if (attribConf != null) return attribConf;
         // "image1" falls back to "image"
         if ("image1".equals(id) && this.attribConfigHashtable.containsKey("image")) {
            attribConf =  this.attribConfigHashtable.get("image");
            return attribConf;
         }
         if (id.startsWith("overlay_nominatim")) {
            attribConf = this.attribConfigHashtable.get("_address");
            if (attribConf != null) return attribConf;
         }
         if (id.contains("Csv")) {
            String key = GpsData.toBlobKeyLegacy(id);
            attribConf = this.attribConfigHashtable.get(key);
            if (attribConf != null) return attribConf;
         }
         // For a full id the part before the first '.' is parsed as a PoiKey; its input id is
         // tried first and then the raw input id. id is set to whichever was used, or to the
         // unparsed prefix, so the path searches below work on the shorter id.
         if (id.contains("/")) { // a full id containing namespace and container id
            int end = id.indexOf(".");
            String poiUniqueId = id;
            if (end >= 0) {
               poiUniqueId = id.substring(0, end);
            }
            PoiKey poiKey = PoiKey.parse(poiUniqueId);
            if (poiKey != null) {
               String inputId = poiKey.getInputId();
               if (inputId != null)
                    attribConf = this.attribConfigHashtable.get(inputId);
               else
                  log.error("id==null in poiKey={}, orig was '{}'", this.getPoiUniqueId(), poiKey, id);
               if (attribConf == null) {
                  id = poiKey.getInputIdRaw();
                  if (id != null)
                     attribConf = this.attribConfigHashtable.get(id); // trying the raw inputId
               }
               else
                  id = inputId;
            }
            else {
               log.warn("PoiConfig={} couldn't parse PoiKey '" + poiUniqueId + "'", this.getPoiUniqueId());
               id = poiUniqueId;
            }
         }
         // The path is built as an object identifier, without a mandatory path and without empty
         // segments, and searched from the full path down.
         if (attribConf == null && id != null) {
            final boolean isPathMandatory = false;
            final boolean keepEmptySegments = false;
            final boolean isObjectIdentifier = true;
            PathId.Opts pathIdOpts = new PathId.Opts(isPathMandatory, keepEmptySegments, isObjectIdentifier);
            attribConf = getPoiAttribConfigSearch(new PathId(id, pathIdOpts));
         }
         // Last resort for dotted ids: the key returned by PathId.guessAttribId("") is looked up
         // directly in the map.
         if (attribConf == null && id != null && id.contains(".")) {
            // guess the attribute id from the path
            final boolean isPathMandatory = false;
            final boolean keepEmptySegments = false;
            final boolean isObjectIdentifier = true;
            PathId.Opts pathIdOpts = new PathId.Opts(isPathMandatory, keepEmptySegments, isObjectIdentifier);
            PathId pathId = new PathId(id, pathIdOpts);
            attribConf = this.attribConfigHashtable.get(pathId.guessAttribId(""));
            if (attribConf != null)
               return attribConf; // no further search
         }
         return attribConf;
      }
   }

   /**
    * @return The PathId of the found attribute, else pathIfNotFound
    */
   public PathId getPathIdSearch(PathId fullAttribId, PathId pathIfNotFound) {
      // Returns the PathId stored on the found attribute, which may differ from the searched path
      // when a shorter prefix matched.
      PoiAttribConfig conf = getPoiAttribConfigSearch(fullAttribId);
      if (conf == null) return pathIfNotFound;
      else return conf.getPathId();
   }

   public PoiAttribConfig getPoiAttribConfigSearch(PathId fullAttribId) {
      // Tries the full path first and shortens it with getHeadAll while it has more than one
      // segment; a path with only one segment is never looked up here and yields null.
      if (fullAttribId == null) return null;
      PoiAttribConfig conf = null;
      PathId curPath = fullAttribId;
      while (curPath.hasMoreThanOne()) {
         conf = getPoiAttribConfig(curPath);
         if (conf != null) return conf;
         curPath = curPath.getHeadAll();
      }
      return conf;
   }

   public PoiAttribConfig getPoiAttribConfig(PathId pathId) {
      // A linear scan comparing PathId equality in insertion order; pathId must not be null.
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (pathId.equals(poiAttribConfig.getPathId())) {
            return poiAttribConfig;
         }
      }
      return null;
   }

   public PoiAttribConfig getPoiAttribFirst() {
      // The first attribute in insertion order, or null for a config without attributes.
      synchronized(this.attribConfigHashtable) {
         Iterator<PoiAttribConfig> it = this.attribConfigHashtable.values().iterator();
         if (it.hasNext()) return it.next();
         return null;
      }
   }

   public PoiAttribConfig[] getPoiAttribConfigArr() {
      // The copy is taken under the map lock, so callers can iterate it while attributes are added
      // or removed; the PoiAttribConfig objects themselves are shared.
      synchronized(this.attribConfigHashtable) {
         return this.attribConfigHashtable.values().toArray(new PoiAttribConfig[this.attribConfigHashtable.size()]);
      }
   }

   /**
    * @return List of vector overlay attributes, optionally including foreign attribute references to vector overlays
    */
   public List<PoiAttribConfig> getVectorOverlays(boolean includeForeignAttributes, PoiConfigManager pcm) {
      // Foreign attribute references are resolved through pcm by their complete id, but the
      // reference attribute itself is added, not its foreign target. With pcm null or
      // includeForeignAttributes false, references are not resolved.
      List<PoiAttribConfig> result = new ArrayList<PoiAttribConfig>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         if (poiAttribConfig.isVectorOverlay()) {
            result.add(poiAttribConfig);
         }
         else if (poiAttribConfig.isReferenceForeignAttribute() && includeForeignAttributes && pcm != null) {
            PoiAttribConfig foreign = pcm.getPoiAttribConfig(poiAttribConfig.getIdComplete());
            if (foreign != null && foreign.isVectorOverlay()) {
               result.add(poiAttribConfig);
            }
         }
      }
      return result;
   }

   /**
    * The ids of the visible attributes in insertion order
    */
   public String[] getInputIdArrVisible() {
      // Visibility comes from each attribute's isVisible; the ids keep insertion order.
      synchronized(this.attribConfigHashtable) {
         ArrayList<String> result = new ArrayList<String>();
         PoiAttribConfig[] arr = getPoiAttribConfigArr();
         for (PoiAttribConfig poiAttribConfig : arr) {
            if (poiAttribConfig.isVisible()) result.add(poiAttribConfig.getId());
         }
         return result.toArray(new String[result.size()]);
      }
   }

   /**
    * @param exceptionPrefix may be null, ids starting with it are excluded
    */
   public PoiAttribConfig[] getPoiAttribConfigStartsWith(String inputIdPrefix, String exceptionPrefix) {
      // inputIdPrefix must not be null, and an empty exceptionPrefix acts like null. For prefix
      // "image" and exception "image_", "image1" is kept and "image_thumb" is dropped.
      List<PoiAttribConfig> result = new ArrayList<PoiAttribConfig>();
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         String id = poiAttribConfig.getId();
         if (exceptionPrefix == null || exceptionPrefix.length() <= 0 || !id.startsWith(exceptionPrefix)) {
            if (id.startsWith(inputIdPrefix)) {
               result.add(poiAttribConfig);
            }
         }
      }
      return result.toArray(new PoiAttribConfig[result.size()]);
   }

   /**
    * The inputControls are sorted by row
    */
   public ArrayList<PoiAttribConfig> getPoiAttribConfigArrSortByRow() {
      // The copy is taken under the lock and sorted outside it; Collections.sort is stable, so
      // attributes with equal row keep their insertion order.
      ArrayList<PoiAttribConfig> ret;
      synchronized(this.attribConfigHashtable) {
         ret = new ArrayList<PoiAttribConfig> (this.attribConfigHashtable.values());
      }
      Collections.sort(ret, new Comparator<PoiAttribConfig>() {
         public int compare(PoiAttribConfig p1, PoiAttribConfig p2) {
            if (p1.getRow() < p2.getRow())
               return -1;
            if (p1.getRow() > p2.getRow())
               return 1;
            return 0;
         }
      } );
      return ret;
   }

   public String[] getPoiAttribIdArr() {
      // The ids in insertion order, copied under the map lock.
      synchronized(this.attribConfigHashtable) {
         Set<String> keyset = this.attribConfigHashtable.keySet();
         String[] strArr = keyset.toArray(new String[this.attribConfigHashtable.size()]);
         return strArr;
      }
   }

   public void removePoiAttribConfig(String inputId) {
      // Precondition: inputId must be present in the map; the removed attribute's back reference
      // is cleared.
      synchronized(this.attribConfigHashtable) {
         PoiAttribConfig tmpAddInputControl = this.attribConfigHashtable.remove(inputId);
         tmpAddInputControl.setPoiConfig(null);
      }
   }

   /**
    * Creating a simple CSV dump of all attributes, sorted by value.
    */
   public String[] getInputContainerConfigDump() {
      // One simple CSV line per attribute, in the order of the map returned by sortByValues, whose
      // comparator compares the values from the second key to the first.
      synchronized(this.attribConfigHashtable) {
         int count = 0;
         String[] sArr = new String[sortByValues(this.attribConfigHashtable).size()];
         for (PoiAttribConfig poiAttribConfig : sortByValues(this.attribConfigHashtable).values()) {
            sArr[count] = poiAttribConfig.toCSVsimple();
            count++;
         }
         return sArr;
      }
   }

   public void clearInputControls() {
      // Only the map is cleared; the removed attributes keep their back references to this config.
      synchronized(this.attribConfigHashtable) {
         this.attribConfigHashtable.clear();
      }
   }

   /**
    * @param puc The PoiUiConfig to add, stored under its uiKey (e.g. "ui.android")
    * @see #getPoiUiConfig(String)
    */
   public void addPoiUiConfig(PoiUiConfig puc) {
      synchronized(this.uiSpecificHashtable) {
         // An existing entry with the same uiKey is replaced.
         this.uiSpecificHashtable.put(puc.getUiKey(), puc);
      }
   }

   /**
    * @param uiKey e.g. "ui.android"
    */
   public PoiUiConfig getPoiUiConfig(String uiKey) {
      synchronized(this.uiSpecificHashtable) {
         return this.uiSpecificHashtable.get(uiKey);
      }
   }

   public String getNavigationPrefix() {
      // The default ui config's navigation prefix, or "" when no such config exists; unlike the
      // isCan accessors this does not create one.
      PoiUiConfig tmp = getPoiUiConfig(defaultUiKey);
      if (tmp != null) return tmp.getNavigationPrefix();
      return "";
   }

   public boolean hasLibraryJavaScript() {
      // A null and an empty library script both count as absent, and neither is written out.
      return this.libraryJavaScript != null && this.libraryJavaScript.length() > 0;
   }

   public String getLibraryJavaScript() {
      return this.libraryJavaScript;
   }
   /**
    * Will run a repairing hack (replacing the encoded double quote with the char)
    * @see #jsWorkaroundHack(String)
    */
   public void setLibraryJavaScript(String libraryJavaScript) {
      this.libraryJavaScript = jsWorkaroundHack(libraryJavaScript);
   }

   public boolean hasPlausiCheckJavaScript() {
      return this.plausiCheckJavaScript != null && this.plausiCheckJavaScript.length() > 0;
   }

   /**
    * Both script setters pass through here, so every parse path and every setter call stores the
    * repaired text.
    */
   public final static String jsWorkaroundHack(String val) {
      if (val == null || val.length() == 0) return val;
      // Every "&#034;" becomes a double quote. An error is logged whenever such a replacement
      // happened, so null and empty values pass through unchanged and without a log.
      String result = ReplaceVariable.replaceAll(val, "&#034;", "\"");
      if (!result.equals(val)) {
         log.error("Hack fix me, avoid replaceing &#034; to \":" + val);
      }
      return result;
   }

   public String getPlausiCheckJavaScript() {
      return this.plausiCheckJavaScript;
   }

   /**
    * Will run a repairing hack (replacing the encoded double quote with the char)
    * @see #jsWorkaroundHack(String)
    */
   public void setPlausiCheckJavaScript(String plausiCheckJavaScript) {
      this.plausiCheckJavaScript = jsWorkaroundHack(plausiCheckJavaScript);
   }

   /**
    * For "ui.android" the plausiCheckJavaScript is returned if set
    * @return "" if not configured
    */
   public String getEventJavascript(String uiKey) {
      // A null or empty uiKey means defaultUiKey. For "ui.android" a non-empty plausibility script
      // takes precedence; when it is empty, the "ui.android" PoiUiConfig is still consulted.
      if (uiKey == null || uiKey.length() == 0)
         uiKey = defaultUiKey;
      if ("ui.android".equals(uiKey) && hasPlausiCheckJavaScript()) {
         return this.getPlausiCheckJavaScript();
      }
      PoiUiConfig puc = getPoiUiConfig(uiKey);
      if (puc != null)
         return puc.getEventJavascript();
      return "";
   }

   public boolean hasEventJavascript(String uiKey) {
      // Reads through getEventJavascript, so for "ui.android" either the plausibility script or
      // the ui config's script counts.
      String js = getEventJavascript(uiKey);
      return js != null && js.length() > 0;
   }

   /**
    * For "ui.android" the plausiCheckJavaScript is set
    * @see #getEventJavascript(String)
    */
   public void setEventJavascript(String uiKey, String eventJavascript) {
      // Writes for "ui.android" go only to the plausibility script, never to its PoiUiConfig,
      // while reads may fall back to that config; other keys create their PoiUiConfig when
      // missing.
      if (uiKey == null || uiKey.length() == 0)
         uiKey = defaultUiKey;
      if ("ui.android".equals(uiKey)) {
         setPlausiCheckJavaScript(eventJavascript);
         return;
      }
      getOrCreatePoiUiConfig(uiKey).setEventJavascript(eventJavascript);
   }

   /**
    * @see #getInstanceMenuLabelTemplate(String, String)
    */
   public String getInstanceMenuLabelTemplate(String uiKey) {
      return getInstanceMenuLabelTemplate(uiKey, ""); // defaultVal
   }

   public String getInstanceMenuLabelTemplate(String uiKey, String defaultVal) {
      // An empty template is treated like a missing one and yields defaultVal, as does a missing
      // ui config for uiKey.
      String tmpMenuLabel = null;
      PoiUiConfig puc = getPoiUiConfig(uiKey);
      if (puc != null) tmpMenuLabel = puc.getInstanceMenuLabelTemplate(this);
      if (tmpMenuLabel == null || tmpMenuLabel.length() == 0) return defaultVal;
      return tmpMenuLabel;
   }

   /**
    * @return The "ui.web" menu label template with its variables replaced from gpsData
    */
   public String getInstanceMenuLabelTemplate(GpsData gpsData, PoiContainerManager seSingle, PoiContainerManager seServer) {
      // Returns "" when no "ui.web" template is configured. Otherwise variables are resolved with
      // a FennetroResolverSimple backed by seServer, with recursion allowed and exceptions turned
      // off.
      final String instanceMenuTemplate = getInstanceMenuLabelTemplate("ui.web", "");
      if (instanceMenuTemplate.length() == 0) return "";
      I_FennetroResolver res = new FennetroResolverSimple();
      FennetroResolverSimple tmp = (FennetroResolverSimple)res;
      tmp.setPoiContainerManager(seServer);
      PoiReplaceOptions opts = new PoiReplaceOptions();
      opts.setAllowRecursive(true);
      opts.setThrowException(false);
      PoiReplaceVariable2 rep = new PoiReplaceVariable2(res, gpsData, opts);
      return rep.replace(instanceMenuTemplate);
   }

   public String getInstanceMenuLabelTemplate2(GpsData gpsData, I_FennetroResolver res, String uiKey) {
      // Uses the caller's resolver and ui key; recursion and exception handling are set on the
      // outer ReplaceVariable, while the PoiReplaceOptions keep their defaults.
      final String instanceMenuTemplate = getInstanceMenuLabelTemplate(uiKey, "");
      if (instanceMenuTemplate.length() == 0)
         return "";
      ReplaceVariable rep = new ReplaceVariable();
      rep.setAllowRecursive(true);
      rep.setThrowException(false);
      PoiReplaceOptions opts = new PoiReplaceOptions();
      return rep.replace(instanceMenuTemplate, new PoiReplaceVariable2(res, gpsData, opts));
   }

   /**
    * @param menuKey The ui key to check
    * @return true if not configured otherwise
    */
   public boolean isMenuLabelOrderingAscending(String menuKey) {
      // Without a ui config for menuKey, ordering is ascending.
      PoiUiConfig po = getPoiUiConfig(menuKey);
      if (po != null) return po.isMenuLabelOrderingAscending();
      return true;
   }

   public boolean isMenuLabelOrderingByTimestamp(String menuKey) {
      // Without a ui config for menuKey, ordering is not by timestamp.
      PoiUiConfig po = getPoiUiConfig(menuKey);
      if (po != null) return po.isMenuLabelOrderingByTimestamp();
      return false;
   }

   public PoiUiConfig getOrCreatePoiUiConfig(String uiKey) {
      // Unknown keys get an empty PoiUiConfig that is stored, so even read accessors add entries
      // that later appear in the serialised output.
      synchronized(this.uiSpecificHashtable) {
         PoiUiConfig puc = this.uiSpecificHashtable.get(uiKey);
         if (puc == null) {
            puc = new PoiUiConfig(uiKey);
            System.err.println("PoiAttribConfig.getOrCreatePoiUiConfig(" + uiKey + ") is unknown -> created new instance");
            this.uiSpecificHashtable.put(uiKey, puc);
         }
         return puc;
      }
   }

   public PoiUiConfig[] getPoiUiConfigArr() {
      // A copy in ui key order, taken under the lock.
      synchronized(this.uiSpecificHashtable) {
         return this.uiSpecificHashtable.values().toArray(new PoiUiConfig[this.uiSpecificHashtable.size()]);
      }
   }

   public String getUiValue(String uiKey, String key, String defaultVal) {
      // Even a read creates the ui config when it is missing; a null or empty uiKey means
      // defaultUiKey.
      if (uiKey == null || uiKey.length() == 0) uiKey = defaultUiKey;
      PoiUiConfig pal = getOrCreatePoiUiConfig(uiKey);
      return pal.getValue(key, defaultVal);
   }

   /**
    * @param key See PoiUiConfig.get...
    */
   public void setUiValue(String uiKey, String key, String value) {
      // A null or empty uiKey means defaultUiKey, and the ui config is created when missing.
      if (uiKey == null || uiKey.length() == 0) uiKey = defaultUiKey;
      getOrCreatePoiUiConfig(uiKey).setValue(key, value);
   }

   public boolean getUiValue(String uiKey, String key, boolean defaultVal) {
      // Boolean variant of the string getter, with the same key fallback and creation on read.
      if (uiKey == null || uiKey.length() == 0) uiKey = defaultUiKey;
      PoiUiConfig pal = getOrCreatePoiUiConfig(uiKey);
      return pal.getValue(key, defaultVal);
   }

   /**
    * @param key See PoiUiConfig.get...
    */
   public void setUiValue(String uiKey, String key, boolean value) {
      // Boolean variant of the string setter, with the same key fallback.
      if (uiKey == null || uiKey.length() == 0) uiKey = defaultUiKey;
      getOrCreatePoiUiConfig(uiKey).setValue(key, value);
   }

   /**
    * This and the permission accessors below read the PoiUiConfig stored under defaultUiKey at
    * call time and create it when missing.
    */
   public boolean isCanCreate() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanCreate();
   }

   public boolean isCanCreateFromExistingData() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanCreateFromExistingData();
   }

   public boolean isCopyLocationFromLastParent() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCopyLocationFromLastParent();
   }

   public boolean isCanUpdate() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanUpdate();
   }

   public boolean isDeleteOnSent() {
      return getOrCreatePoiUiConfig(defaultUiKey).isDeleteOnSent();
   }

   public boolean isCanDelete() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanDelete();
   }

   public boolean isCanUpdateLocation() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanUpdateLocation();
   }

   public boolean isCanViewLocation() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanViewLocation();
   }

   public boolean hasCanViewLocation() {
      return getOrCreatePoiUiConfig(defaultUiKey).hasCanViewLocation();
   }

   public boolean isCanJumpToPoiPosOnMap() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanJumpToPoiPosOnMap();
   }

   public boolean isCanShowPoiOnMap() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanShowPoiOnMap();
   }

   /**
    * Writes to the default ui config, creating it when missing.
    */
   public void setCanShowPoiOnMap(boolean canShowPoiOnMap) {
      getOrCreatePoiUiConfig(defaultUiKey).setCanShowPoiOnMap(canShowPoiOnMap);
   }

   public boolean isShowPoiLabelOnMap() {
      return getOrCreatePoiUiConfig(defaultUiKey).isShowPoiLabelOnMap();
   }

   public boolean isCanDisplayReport() {
      return getOrCreatePoiUiConfig(defaultUiKey).isCanDisplayReport();
   }

   /**
    * @return "PoiConfig_" + the file name safe poiUniqueId + the icon extension (or "_icon")
    */
   public String getFileNameForIcon() {
      // An icon mime that maps to "png" gives "PoiConfig_<safe id>.png"; without a known extension
      // the suffix is "_icon".
      String pngExt = getContainerChooseIconExtension(true, "_icon");
      return "PoiConfig_" + FennetroConstants.makeValidFileName(getPoiUniqueId(), true) + pngExt;
   }

   public String getContainerId() {
      // "" without a poiKey, while getContainerSubId returns null in that case.
      if (poiKey == null) return "";
      return poiKey.getContainerId();
   }

   public String getContainerSubId() {
      if (poiKey == null) return null;
      return poiKey.getContainerSubId();
   }

   public String getContainerSubIdNotNull() {
      // Maps a null sub id to "".
      String tmp = getContainerSubId();
      if (tmp == null) tmp = "";
      return tmp;
   }

   public void setContainerSubId(String newVal) {
      // poiKey must be set.
      poiKey.setContainerSubId(newVal);
   }

   /**
    * The container values as CSV
    * @see #toCSVsimple()
    */
   public String toCSVContainerSimple() {
      // Includes the ui configs, as toPropertyCollectionContainer() does.
      return toPropertyCollectionContainer().toCSVsimple();
   }

   public String getName() {
      return getLabelTitle();
   }

   /**
    * @return The containerTitle, else the containerChooseLabel, else the poiUniqueId
    * @see #getHumanReadableLabel(boolean)
    * @see #getLabelMenue()
    */
   public String getLabelTitle() {
      if (hasContainerTitle()) return getContainerTitle();
      if (hasContainerChooseLabel()) return getContainerChooseLabel();
      return getPoiUniqueId();
   }

   public String getContainerTitle() {
      // Maps a null title to "", so callers who need to tell unset from empty use
      // hasContainerTitle.
      return (this.containerTitle == null) ? "" : this.containerTitle;
   }

   public boolean hasContainerTitle() {
      return this.containerTitle != null && this.containerTitle.length() > 0;
   }

   public void setContainerTitle(String title) {
      this.containerTitle = title;
   }

   /**
    * @see #getLabelTitle()
    * @see #getLabelMenue()
    */
   public String getHumanReadableLabel(boolean withBuild) {
      // A title of "Tree", container "tree" and build 4 give "Tree (tree) #4". Without a title the
      // menu label is used, and getLabelMenue itself falls back to the poiUniqueId.
      String ret;
      if (this.containerTitle != null && this.containerTitle.length() > 0) {
         ret = this.containerTitle + " (" + getContainerId() + ")";
      }
      else if (getLabelMenue() != null && getLabelMenue().length() > 0) {
         ret = getLabelMenue() + " (" + getContainerId() + ")";
      }
      else {
         ret = getContainerId();
      }
      if (withBuild) ret += " #" + getConfigBuild();
      return ret;
   }

   /**
    * Returns &lt;containerChooseLabel&gt;, &lt;containerTitle&gt; or the poiUniqueId
    * @see #getLabelMenue()
    * @see #getHumanReadableLabel(boolean)
    */
   public String getLabelMenueRaw() {
      // Prefers the choose label over the title, the reverse of getLabelTitle.
      if (hasContainerChooseLabel()) return getContainerChooseLabel();
      if (hasContainerTitle()) return getContainerTitle();
      return getPoiUniqueId();
   }

   /**
    * The part of the raw label after the first pipe char "|", or the whole raw label
    * @see #getLabelMenueRaw()
    */
   public String getLabelMenue() {
      // Only the first '|' splits: "Forest | Tree survey" gives "Tree survey" and "A|B|C" gives
      // "B|C".
      String tmp = getLabelMenueRaw();
      int ii = tmp.indexOf(CATEGORIE_SEPARATOR);
      if (ii == -1) return tmp;
      ii++;
      return tmp.substring(ii).trim();
   }

   /**
    * The optional part before the first pipe char "|"
    * @see #getLabelMenueRaw()
    * @see #getLabelMenue()
    */
   public String getCategory() {
      // "Forest | Tree survey" gives "Forest"; a raw label without '|' gives "".
      String tmp = getLabelMenueRaw();
      int ii = tmp.indexOf(CATEGORIE_SEPARATOR);
      if (ii == -1) return "";
      return tmp.substring(0, ii).trim();
   }

   public boolean hasCategory() {
      // Tests the same raw label that getCategory splits.
      return getLabelMenueRaw().indexOf(CATEGORIE_SEPARATOR) != -1;
   }

   /**
    * @see #getLabelMenue()
    */
   public String getContainerChooseLabel() {
      // Maps a null label to "".
      return (this.containerChooseLabel == null) ? "" : this.containerChooseLabel;
   }

   public boolean hasContainerChooseLabel() {
      return this.containerChooseLabel != null && this.containerChooseLabel.length() > 0;
   }

   /**
    * @see #getLabelMenue()
    */
   public void setContainerChooseLabel(String label) {
      this.containerChooseLabel = label;
   }

   public String getLanguage() {
      return this.language;
   }

   /**
    * @return The configured language, else defaultVal
    */
   public String getLanguage(String defaultVal) {
      String lang;
      // A null or empty language yields defaultVal.
      if (this.language == null || this.language.length() <= 0)
         lang = defaultVal;
      else
         lang = this.language;
      return lang;
   }

   /** The preferred language for the content of this object */
   public void setLanguage(String language) {
      this.language = language;
   }


   public String getIcon() {
      return this.icon;
   }

   /**
    * Tests the icon short name, which defaults to "".
    */
   public boolean hasIconUrl() {
      return this.icon != null && this.icon.length() > 0;
   }

   public void setIcon(String icon) {
      this.icon = icon;
   }

   public String getContainerChooseIconMime() {
      return this.containerChooseIconMime;
   }
   public String getContainerChooseIconExtension(boolean dotPrefix, String defaultVal) {
      // With dotPrefix true, an extension "png" gives ".png"; a missing or unknown mime gives
      // defaultVal unchanged, without the dot.
      String result = FennetroConstants.mimeTypeToExtension(getContainerChooseIconMime(), "");
      if (result == null || result.length() == 0) return defaultVal;
      if (dotPrefix) return "." + result;
      return result;
   }
   public void setContainerChooseIconMime(String iconMime) {
      this.containerChooseIconMime = iconMime;
   }

   public String getContainerChooseIconBase64() {
      return this.containerChooseIconBase64;
   }
   public boolean hasContainerChooseIconBase64() {
      return this.containerChooseIconBase64 != null && this.containerChooseIconBase64.length() > 0;
   }
   public void setContainerChooseIconBase64(String iconBase64) {
      this.containerChooseIconBase64 = iconBase64;
   }

   /**
    * @return The configured foil, else the containerId
    */
   public String getFoil() {
      // A null foil falls back to the containerId, whereas an empty foil is returned as "".
      return (this.foil == null) ? getContainerId() : this.foil;
   }

   public void setFoil(String foil) {
      this.foil = foil;
   }

   public String getNamespaceStr() {
     // "" without a poiKey.
     if (poiKey == null) return "";
     return poiKey.getNameSpace();
   }

   /**
    * Replaces the namespace of this PoiConfig, its javascript references and its attributes
    * @param newNamespace The new namespace
    */
   public void replaceNamespaceTo(String newNamespace) {
      // Preconditions: poiKey is set and newNamespace is not null. Script prefixes are rewritten
      // only where the old namespace follows a double quote, single quote or '@', e.g.
      // "oldns/tree" becomes "newns/tree", while a bare oldns/tree stays. Finally every attribute
      // is moved to the new namespace as well.
      String oldPoiUniqueId = getPoiUniqueId();
      String oldNamespace = getNamespaceStr();
      if (newNamespace.equals(oldNamespace)) {
         log.warn("poiUniqueId=" + oldPoiUniqueId + " has already namespace=" + newNamespace + ", nothing done");
         return;
      }
      getPoiKey().setNameSpace(newNamespace);
      if (this.hasLibraryJavaScript()) {
         String jsNew = this.getLibraryJavaScript();
         String jsOld = jsNew.replaceAll("(\"|'|@)" + oldNamespace + "/", "$1" + newNamespace + "/"); // search for each quote-type start: "ns/data" and 'ns/data' and @ns/data
         if (!jsNew.equals(jsOld)) {
            setLibraryJavaScript(jsOld); // write the new one
         }
      }

      // Event scripts are checked for every key in PoiAttribConfig.KEYS_UI; for "ui.android" this
      // rewrites the plausibility script, and a script is written back only when it changed.
      for (String uiEventJavascriptKey : PoiAttribConfig.KEYS_UI) {
         if (hasEventJavascript(uiEventJavascriptKey)) {
            String jsNew = this.getEventJavascript(uiEventJavascriptKey);
            String jsOld = jsNew.replaceAll("(\"|'|@)" + oldNamespace + "/", "$1" + newNamespace + "/");
            if (!jsNew.equals(jsOld)) {
               setEventJavascript(uiEventJavascriptKey, jsOld); // write the new one
            }
         }
      }
      for (PoiAttribConfig pac : getPoiAttribConfigArr()) {
         if (pac.isReferenceForeignKey()) {
            log.info("Found child " + pac.getIdComplete());
         }
         pac.replaceNamespaceTo(newNamespace);
         log.info("Replaced to " + pac.toString());
      }
      log.info("Replaced poiUniqueId=" + oldPoiUniqueId + " to namespace=" + getNamespaceStr() + " -> " + getPoiUniqueId());
   }

   /** @return The version of this PoiConfig */
   public int getConfigBuild() {
      return this.configBuild;
   }

   /**
    * The build as text, e.g. "3".
    */
   public String getConfigBuildStr() {
      return "" + getConfigBuild();
   }

   public int incrementConfigBuild() {
      // Returns the new value, e.g. 3 becomes 4 and 4 is returned.
      this.configBuild = this.configBuild + 1;
      return this.configBuild;
   }

   public void setConfigBuild(int configBuild) {
      this.configBuild = configBuild;
   }

   public int getAttribBuild() {
      return this.attribBuild;
   }

   public int incrementConfigAttribBuild() {
      // Returns the new value, like incrementConfigBuild but for the attribute build.
      this.attribBuild = this.attribBuild + 1;
      return this.attribBuild;
   }

   public PoiKey getPoiKey() {
      return poiKey;
   }


   public void setPoiKey(PoiKey poiKey) {
      // Replaces the key that every id getter reads; null makes those getters return "".
      this.poiKey = poiKey;
   }

   public String getDescription() {
      return this.description;
   }

   /**
    * A null and an empty description both count as absent and are not written out.
    */
   public boolean hasDescription() {
      return this.description != null && this.description.length() > 0;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getVersionInfo() {
      return this.versionInfo;
   }

   /**
    * A null and an empty version info both count as absent and are not written out.
    */
   public boolean hasVersionInfo() {
      return this.versionInfo != null && this.versionInfo.length() > 0;
   }


   /** Human readable version information in any format */
   public void setVersionInfo(String versionInfo) {
      this.versionInfo = versionInfo;
   }

   public Map<String, String> getFlags() {
      // Creates a Hashtable on demand so callers can put entries directly; Hashtable rejects null
      // keys and values.
      if (this.flag == null) {
         this.flag = new Hashtable<String, String>();
      }
      return this.flag;
   }

   public boolean hasFlags() {
      // A null map and an empty map both count as having no flags.
      return this.flag != null && this.flag.size() > 0;
   }

   public boolean hasFlag(String name) {
      return getFlag(name, null) != null;
   }

   /**
    * We store "0" for false and "1" for true.
    */
   public void addFlag(String name, boolean val) {
      // Stores "1" for true and "0" for false through the string variant.
      addFlag(name, (val) ? "1" : "0");
   }

   /**
    * @param name null is ignored
    * @param val null is stored as ""
    */
   public void addFlag(String name, String val) {
      // A null name is ignored and a null value is stored as "", which keeps the Hashtable free of
      // nulls.
      if (name == null) return;
      if (val == null) {
         val = "";
      }
      if (this.flag == null) {
         this.flag = new Hashtable<String, String>();
      }
      this.flag.put(name, val);
   }

   /**
    * @return If defined the value of the key, else defaultVal
    */
   public String getFlag(String key, String defaultVal) {
      // Also returns defaultVal when the flag map is null or empty.
      if (hasFlags()) {
         String tmp = this.flag.get(key);
         if (tmp != null) return tmp;
      }
      return defaultVal;
   }

   /**
    * @return The relaxed boolean value of the flag, else defaultVal
    */
   public boolean getFlag(String key, boolean defaultVal) {
      // A missing flag passes null, so toBooleanRelaxed returns defaultVal.
      String tmp = getFlag(key, null);
      return FennetroConstants.toBooleanRelaxed(tmp, defaultVal);
   }

   /**
    * @return true if the master will be deleted, then we also delete the children
    * @see #FLAG_DELETE_CASCADE
    */
   public boolean isDeleteCascade() {
      // false unless the deleteCascade flag is present and holds a value that toBooleanRelaxed
      // reads as true.
      return getFlag(FLAG_DELETE_CASCADE, FLAG_DELETE_CASCADE_DEFAULT);
   }

   /**
    * @see #isDeleteCascade()
    */
   public void setDeleteCascade(boolean deleteCascade) {
      addFlag(FLAG_DELETE_CASCADE, deleteCascade);
   }

   public String getBgColorTheme() {
      return this.bgColorTheme;
   }

   public boolean hasBgColorTheme() {
      // A null and an empty color both count as absent and are not written out.
      return this.bgColorTheme != null && this.bgColorTheme.length() > 0;
   }

   /**
    * @param bgTheme An optional background color (#AABBCC style)
    */
   public void setBgColorTheme(String bgTheme) {
      this.bgColorTheme = bgTheme;
   }


   /**
    * A simple feature type string of all attribute ids and types
    */
   public String toFeatureType() {
      // Appends id and type of each attribute after a fixed prefix, in insertion order and with no
      // separator between them.
      StringBuilder sb = new StringBuilder("<schema:sdfsjf>");
      PoiAttribConfig[] arr = getPoiAttribConfigArr();
      for (PoiAttribConfig poiAttribConfig : arr) {
         sb.append(poiAttribConfig.getId());
         sb.append(poiAttribConfig.getType());
      }
      return sb.toString();
   }

   /**
    * If the object is set to stale, then an update is needed.
    */
   public boolean isStale() {
      // Nothing in this class sets the flag; it changes only through setStale.
      return this.stale;
   }

   /**
    * @param stale true if an update is needed
    */
   public void setStale(boolean stale) {
      this.stale = stale;
   }

   /**
    * Looks up the value by reflection
    */
   public String getValue(String name, String defaultVal) {
      // Delegates to FennetroConstants.getValueByReflection with this instance.
      return FennetroConstants.getValueByReflection(this, name, defaultVal);
   }

   @Transient
   public Object getUserObject() {
      return this.userObject;
   }

   public void setUserObject(Object userObject) {
      this.userObject = userObject;
   }

   @Transient
   public synchronized Object getUserObject(String key, Object defaultVal) {
      // Returns defaultVal when no map exists, when key is null or when key is absent; a key
      // stored with null returns null, not defaultVal.
      if (this.userObjectMap == null || key == null) return defaultVal;
      if (!this.userObjectMap.containsKey(key))
         return defaultVal;
      return this.userObjectMap.get(key);
   }

   /**
    * @param key The name of the map entry (null or length==0 is illegal)
    * @param obj The object to add (null is allowed)
    * @return true if we replaced the element with same key
    */
   public synchronized boolean setUserObject(String key, Object obj) {
      // Returns true only when the previous value was non-null, so replacing a stored null reports
      // false.
      if (key == null || key.length() == 0) return false;
      if (this.userObjectMap == null) {
         this.userObjectMap = new HashMap<String, Object>();
      }
      return this.userObjectMap.put(key, obj) != null;
   }

   /**
    * @param key The name of the map entry (null or length==0 is illegal)
    * @return The removed object, if key was found in our Map
    */
   public synchronized Object removeUserObject(String key) {
      // A null or empty key, or a missing map, gives null.
      if (key == null || key.length() == 0) return null;
      if (this.userObjectMap == null) return null;
      return this.userObjectMap.remove(key);
   }

   public PoiConfigManager getPoiConfigManagerOptional() {
      return this.poiConfigManagerOptional;
   }

   /**
    * @param pcm may be null
    */
   public void setPoiConfigManager(PoiConfigManager pcm) {
      // Transient, so it is not carried over by getClone.
      this.poiConfigManagerOptional = pcm;
   }

   /**
    * If the namespace is the ${_namespace_} place holder the masterNamespace is returned
    * @see #NAMESPACE_PLACE_HOLDER
    * @see #getNamespaceStr()
    */
   public String getNamespaceReal() {
      // With the place holder as namespace the master namespace is returned, which is "" when none
      // is set.
      String result = getNamespaceStr();
      if (NAMESPACE_PLACE_HOLDER.equals(result))
         result = getMasterNamespace();
      return result;
   }

   public String getMasterPoiUniqueId() {
      // "" when there is no master key.
      PoiKey masterPoiKey = getMasterPoiKey();
      if (masterPoiKey == null) return "";
      return masterPoiKey.toPoiUniqueId(true, null);
   }

   public PoiKey getMasterPoiKey() {
      // Same container id, sub id and raw input id as this key, but in the master namespace; null
      // without a master namespace or without a key.
      if (!hasMasterNamespace()) return null;
      PoiKey tmpPoiKey = getPoiKey();
      if (tmpPoiKey == null) return null;
      return new PoiKey(getMasterNamespace(), tmpPoiKey.getContainerId(), tmpPoiKey.getContainerSubId(), tmpPoiKey.getInputIdRaw());
   }



   public String getMasterNamespace() {
      // Maps a null master namespace to "".
      return (this.masterNamespace == null) ? "" : this.masterNamespace;
   }

   public boolean hasMasterNamespace() {
      return this.masterNamespace != null && this.masterNamespace.length() > 0;
   }

   public void setMasterNamespace(String masterNamespace) {
      this.masterNamespace = masterNamespace;
   }

   public boolean isMaster() {
      // A config is its own master when its namespace is still the place holder, when no master
      // namespace is set, or when both namespaces are equal.
      if (NAMESPACE_PLACE_HOLDER.equals(getNamespaceStr()))
         return true;
      if (!hasMasterNamespace())
         return true;
      return getMasterNamespace().equals(getNamespaceStr());
   }

   public NameSpaceScope getNameSpaceScope() {
      return this.nameSpaceScope;
   }

   public boolean isNameSpaceScopeAccount() {
      // Compares by identity with the enum constant, so a null scope is neither account, company
      // nor global here.
      return (this.nameSpaceScope == NameSpaceScope.account);
   }

   public boolean isNameSpaceScopeCompany() {
      return (this.nameSpaceScope == NameSpaceScope.company);
   }

   public boolean isNameSpaceScopeGlobal() {
      return (this.nameSpaceScope == NameSpaceScope.global);
   }

   public String getNameSpaceScopeStr() {
      // A null scope is reported as account, matching the field's initial value.
      if (this.nameSpaceScope == null) return NameSpaceScope.account.name();
      return this.nameSpaceScope.name();
   }

   public void setNameSpaceScope(NameSpaceScope scope) {
      this.nameSpaceScope = scope;
   }

   public void setNameSpaceScope(String name) {
      // The name is resolved by NameSpaceScope.valueOf with account as the default.
      this.nameSpaceScope = NameSpaceScope.valueOf(name, NameSpaceScope.account);
   }

   /**
    * Registers the blobs of all list and multi list attributes
    */
   public void registerPoiListItemBlobs(BlobCacheManagerBase blobCacheManager, String nameSpace) {
      // Only list and multi list attributes register their blobs; nameSpace is passed through
      // unchanged.
      for (PoiAttribConfig pac : getPoiAttribConfigArr()) {
         if (pac.isListOrMultiListType()) {
            pac.registerPoiListItemBlob(blobCacheManager, nameSpace);
         }
      }
   }

   public static void main(String[] args) {
      // Manual check: reads a config from a fixed local file, parses it without place holder
      // replacement and prints one attribute as CSV.
      String cont = FennetroConstants.readFile("/tmp/PoiConfig.xml");
      PoiConfig myPoiConfig = PoiConfig.parsePropertyCollectionXml(cont);
      PoiAttribConfig ac = myPoiConfig.getPoiAttribConfig("Objektbezeichnung");
      System.out.println(ac.toCSVsimple());
   }

   public boolean useTaskListScope() {
      // Constant false for this class.
      return false;
   }


}
