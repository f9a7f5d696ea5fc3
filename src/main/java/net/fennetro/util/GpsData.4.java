package net.fennetro.util;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;

/**
 * GPS data of a POI position.
 */
public class GpsData extends GpsDataObjectValue implements GpsDataKeys, GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Serializable, Comparable<GpsData>
{
   private static Logger log=LoggerFactory.getLogger(GpsData.class.getSimpleName());

   /**
    * Parsed key shared by the getters. It is filled by getPoiUniqueId,
    * getPoiUniqueIdWithoutInputId, setPoiKey, setPoiUniqueId and getPoiMap.
    */
   private transient PoiKey poiKeyCached;

   /**
    * Transient: Java serialization does not write it, and this initializer is not rerun when an
    * instance is deserialized.
    */
   private transient GpsDataStructureHelper structureHelper = new GpsDataStructureHelper(this);

   private transient Map<String, PoiKey> poiMapCached;

   /**
    * Adds a POI attribute.
    * <p>
    * The reserved keys "poiUniqueId", KEY_CONFIG_BUILD and "guid" are rejected.
    * Keys containing '@' or '/' are stored the legacy way.
    * </p>
    * @param key The key for example "i"
    * @param value The value
    * @return true if value was set
    */
   public boolean addPoiAttrib(String key, GpsDataAttribValue value) {
      if (key == null)
         return false;

      if (key.length() < 1)
         return false; // key is mandatory!

      // These keys are kept in their own places. Adding them here returns false and stores
      // nothing.
      if ("poiUniqueId".equals(key) || KEY_CONFIG_BUILD.equals(key) || "guid".equals(key)) {
         // store this info in the predefined place
         return false;
      }

      // Plain keys go into the POI structure as a PathId. Keys with '@' or '/' are references and
      // use the legacy storage.
      if (!key.contains("@") && !key.contains("/"))
         getPoi(true).put(new PathId(key), value);
      else
         putLegacy(key, value);

      return true;
   }

   public boolean addPoiAttrib(PropertyPair pair) {
      // The value is converted with the third factory argument set to true, unlike the deprecated
      // String overload.
      return addPoiAttrib(pair.getKey(), GpsDataAttribFactory.getInstance().toValue(pair.getKey(), pair.getValue(), true));
   }

   public Set<String> getLocationDependingIds() {
      String[] keys = getInfoKeys();
      // A TreeSet, so the ids come back sorted.
      Set<String> ret = new TreeSet<>();

      if (keys.length == 0)
         return ret;

      GeocodingFactory gf = GeocodingFactory.instance();

      for (String key : keys) {
         if (gf.isGpsDataCsvKey(key)) {
            ret.add(key);
         }
      }

      return ret;
   }

   public Set<String> clearLocationDependingIds() {

      // "addr" and "addrResource" are removed but are not part of the returned set, unless the
      // geocoding factory also lists them as CSV keys.
      removeTrailingInfo("addr");
      removeTrailingInfo("addrResource");

      Set<String> ret = getLocationDependingIds();

      for (String key : ret) {
         removeTrailingInfo(key);
      }

      return ret;
   }

   /**
    * Adds a POI attribute given as string, the value is converted by the GpsDataAttribFactory.
    * @param key The key for example "i"
    * @param value The value as string
    * @return true if value was set
    */
   @Deprecated
   public boolean addPoiAttrib(String key, String value) {
      return addPoiAttrib(key, GpsDataAttribFactory.getInstance().toValue(key, value));
   }

   /**
    * @param namespace can be NULL
    * @return the poiUniqueId, parts separated by "/": namespace, containerId, containerSubId
    */
   public String getPoiUniqueId(String namespace) {
      return getPoiUniqueId(namespace, null);
   }

   /**
    * @return the poiUniqueId with inputId or null if no PoiKey exists
    */
   public String getPoiUniqueIdWithInputId() {
      PoiKey key = getPoiKey();
      if (key != null) {
         return key.toPoiUniqueIdWithInputId();
      }
      return null;
   }

   /**
    * @return the GpsData poi key string with inputId or null if no PoiKey exists
    */
   public String getGpsDataPoiUniqueIdWithInputId() {
      PoiKey key = getPoiKey();
      if (key != null) {
         return key.toGpsDataPoiKeyStr(false, null);
      }
      return null;
   }
   
   /**
    * @return the poiUniqueId, parts separated by "/": namespace, containerId, containerSubId,
    *         with inputId
    */
   public String getPoiUniqueId(String namespace, String inputId) {
      {
         // A cached key wins over both parameters, so namespace and inputId only matter when no
         // key has been parsed or set yet.
         PoiKey key = this.poiKeyCached;
         if (key != null) {
            return key.toPoiUniqueIdWithInputId();
         }
      }
      GpsDataAttribValue value = valueMap.get("poiUniqueId");
      String val = null;
      if (value != null)
         val = value.asString();
      else
         val = structureHelper.getPoiUniqueId();

      // check for uniqueId field:
      if (val != null) {
         this.poiKeyCached = PoiKey.parse(val);
         return val;
      }

      String containerId = getContainerIdLegacy();

      if (containerId == null) {
         // Guessed on every call and never cached, because no containerId exists to build a key
         // from.
         return GpsDataKeys.guessPoiConfigId(this, null); // compute on the fly
      }
      // build it from the legacy parts:
      val = PoiConfig.toPoiUniqueId(namespace == null ? getNamespaceStrLegacy() : namespace, containerId, getContainerSubIdLegacy(),
            inputId);
      setPoiUniqueId(val);
      return val;
   }

   /**
    * @return the poiUniqueId without inputId, parts separated by "/": namespace, containerId, containerSubId,
    *         or "" if none is known
    */
   public String getPoiUniqueIdWithoutInputId() {
      {
         PoiKey key = this.poiKeyCached;
         if (key != null) {
            return key.toPoiUniqueId(true, null);
         }
      }
      String myKey = getInfo("poiUniqueId", (String)null);
      if (myKey != null) {
         this.poiKeyCached = PoiKey.parse(myKey);
         return this.poiKeyCached.toPoiUniqueId(true, null);
      }
      // Returns "" rather than null when no poiUniqueId is stored.
      return "";
   }

   /**
    * isPoiUniqueId
    *
    * @param val
    *           can be poiUniqueId, '@@'poiUniqueId, even with inputId!
    * @return true if it matches this POI, for an empty val true if this POI has no poiUniqueId
    */
   public boolean isPoiUniqueId(String val) {
      // An empty or null val matches exactly when this POI has no poiUniqueId.
      if (val == null || val.length() == 0) {
         return !hasPoiUniqueId();
      }
      if (val.startsWith("@@")) {
         val = val.substring("@@".length());
      }
      // cut off the inputId after "//"
      int ptr = val.indexOf("//");
      // Only a "//" after the first character cuts off the inputId. For example "@@ns/c/s//in" is
      // compared as "ns/c/s".
      if (ptr > 0) {
         val = val.substring(0, ptr);
      }
      return val.equals(this.getPoiUniqueIdWithoutInputId());
   }

   /**
    * The key must not be null. Both the cache and the stored "poiUniqueId" info are updated, so
    * they stay in step.
    */
   public void setPoiKey(PoiKey key) {
      this.poiKeyCached = key;
      addTrailingInfo("poiUniqueId", key.toPoiUniqueIdWithInputId());
   }

   /**
    * setPoiUniqueId
    *
    * @param val the poiUniqueId, with or without leading "@@"
    */
   public void setPoiUniqueId(String val) {
      // The cache is set before the stored value so that later reads take the parsed key.
      this.poiKeyCached = PoiKey.parse(val);
      structureHelper.setPoiUniqueId(val);
   }

   public boolean hasPoiUniqueId() {
      return containsTrailingInfo("poiUniqueId");
   }

   public String getNamespaceStr() {
      PoiKey key = getPoiKey();
      if (key != null && key.hasNameSpace()) {
         return key.getNameSpace();
      }
      return null;
   }

   public String getPoiContainerId() {
      PoiKey key = getPoiKey();
      if (key != null && key.hasContainerId()) {
         return key.getContainerId();
      }
      return null;
   }

   public String getPoiContainerSubId() {
      PoiKey key = getPoiKey();
      if (key != null && key.hasContainerSubId()) {
         return key.getContainerSubId();
      }
      return null;
   }

   public String getNamespaceStrLegacy() {
      Set<String> keys = getInfoMap().keySet();
      for (String key : keys) {
         // Returns the first matching key found when iterating the info map.
         if (key.endsWith("/namespace")) {
            return getInfo(key);
         }
      }
      return null;
   }

   /**
    * Get the id of the container from a legacy ".../containerId" info key.
    *
    * @return the containerId or null
    */
   private String getContainerIdLegacy() {
      Set<String> keys = getInfoMap().keySet();
      for (String key : keys) {
         if (key.endsWith("/containerId")) {
            return getInfo(key);
         }
      }
      return null;
   }

   /**
    * Get the container-subId from a legacy ".../containerSubId" info key.
    *
    * @return the containerSubId or NULL if it does not exist
    */
   private String getContainerSubIdLegacy() {
      Set<String> keys = getInfoMap().keySet();
      for (String key : keys) {
         if (key.endsWith("/containerSubId")) {
            return getInfo(key);
         }
      }
      return null;
   }

   /**
    * Return the inputIds of all POI keys in this Gps data
    * <p>
    * Array order is transient, do not use
    * </p>
    * @see #getPoiMap()
    */
   public String[] getPoiKeys() {
      return getPoiMap().keySet().toArray(new String[getPoiMap().size()]);
   }

   /**
    * Find all PoiKeys and offer the mapping from inputId to full PoiKey.
    *
    * @return the mapping between the inputId to PoiKeyInfos
    * @see #resetPoiMapCache()
    */
   @Deprecated
   public Map<String, PoiKey> getPoiMap() {
      // Fast path without a lock. The cache lives until resetPoiMapCache(); addPoiAttrib and the
      // other setters here do not clear it.
      Map<String, PoiKey> temp = this.poiMapCached;
      if (temp != null)
         return temp;
      // Builds the map and can set poiKeyCached as a side effect. If no POI key is known yet, the
      // first "@" key carrying a namespace becomes the container, and the keys after it are parsed
      // relative to that container. Keys without a leading "@" or that do not parse are skipped.
      // With a duplicate inputId, the later key wins.
      synchronized (this) {
         PoiKey poiContainer = getPoiKey();
         String poiUniqueIdWithoutInputId = (poiContainer == null) ? null : poiContainer.toPoiUniqueId(true, null);
         Set<String> keys = getInfoMapCsvified().keySet();
         this.poiMapCached = new HashMap<String, PoiKey>();
         for (String key : keys) {
            if (!key.startsWith("@"))
               continue;
            PoiKey poiKeyObj = PoiKey.parse(key, false, poiUniqueIdWithoutInputId);
            if (poiKeyObj == null)
               continue;
            if (poiContainer == null && poiKeyObj.hasNameSpace()) {
               // determine poiContainer if not yet set:
               poiUniqueIdWithoutInputId = poiKeyObj.toPoiUniqueId(true, null);
               this.poiKeyCached = poiKeyObj;
            }
            String inputId = poiKeyObj.getInputId();
            this.poiMapCached.put(inputId, poiKeyObj);
         }
         return this.poiMapCached;
      }
   }

   /**
    * Reset the transient poi map <inputId, PoiKey>
    */
   public void resetPoiMapCache() {
      synchronized (this) {
         this.poiMapCached = null;
      }
   }

   /**
    * return value for the given key.
    * <p>
    * Geocoding values are returned as human readable label.
    * </p>
    * @param key The key for example "i"
    * @return the value or defValue if the key was not found
    */
   @Deprecated
   public String getPoiValueResolve(String key, String defValue) {
      GpsDataAttribValue value = getPoiValue(key, (GpsDataAttribValue)null);
      if (value == null) {
         return defValue;
      }
      // Geocoding values come back as a human-readable label instead of CSV.
      if (value instanceof GeocodingInfo) {
         return ((GeocodingInfo)value).getHumanReadableLabel();
      }
      return value.toCsvValue();
   }

   /**
    * return value for the given key as CSV value.
    * @param key The key for example "i"
    * @return the value or defValue if the key was not found
    * @see #getInfo(String)
    */
   @Deprecated
   public String getPoiValue(String key, String defValue) {
      // Returns the CSV form of the value; a GeocodingInfo is not turned into its label here.
      GpsDataAttribValue value = getPoiValue(key, (GpsDataAttribValue)null);
      if (value == null)
         return defValue;
      return value.toCsvValue();
   }

   public double getPoiValue(String key, double defaultValue) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      return FennetroConstants.toDouble(value, defaultValue);
   }

   /**
    * Get poi value as int.
    */
   public int getPoiValue(String key, int defaultValue) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      return FennetroConstants.toInteger(value, defaultValue);
   }

   /**
    * Get poi value as boolean.
    */
   public boolean getPoiValue(String key, boolean defaultValue) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      return FennetroConstants.toBooleanRelaxed(value, defaultValue);
   }

   public String[] getPoiValue(String key, String defaultValue[], String delim) {
      String value = getPoiValue(key, (String)null);
      if (value == null)
         return defaultValue;
      // String.split takes a regular expression, so a delimiter such as "|" or "." must be
      // escaped.
      return value.split(delim);
   }

   /**
    * return value for the given key as double.
    * <p>
    * In opposite to getPoiValue(String key, double defaultValue) a ',' is accepted as decimal separator.
    * </p>
    *
    * @see #getInfo(String)
    */
   public double getPoiValueRelaxed(String key, double defaultValue) {
      String val = getPoiValue(key, (String)null);
      if (val == null)
         return defaultValue;
      // "3,5" becomes "3.5" before parsing, giving 3.5.
      return FennetroConstants.toDouble(ReplaceVariable.replaceAll(val, ",", "."), defaultValue);
   }

   /**
    * containsPoiKey
    *
    * @param key The key for example "i"
    * @return true if a value exists for the key
    */
   public boolean containsPoiKey(String key) {
      return getPoiValue(key, (String)null) != null;
   }

   /**
    * Prefixes old POI reference keys with a single leading "@" by another "@".
    *
    * @return >=0 number of fixed keys or -1 for telematics variants (no change)
    */
   public int fixPoiReferenceKeyForMissingAt() {
      if (isTelematicsVariant()) {
         return -1;
      }
      String poiUniqueId = getPoiUniqueId();
      // An array snapshot of the keys, so adding and removing infos inside the loop does not
      // disturb the iteration.
      String[] keys = getInfoKeys();
      int count = 0;
      for (String key : keys) {
         // Only keys with exactly one leading "@" that do not already contain this POI's id are
         // rewritten, for example "@abc/i" becomes "@@abc/i". The new key is added before the old
         // one is removed, so the value is never absent.
         if (key.startsWith("@") && !key.startsWith("@@") && !key.contains(poiUniqueId)) {
            String val = getInfo(key, (String)null);
            if (val != null) {
               addTrailingInfo("@"+key, val);
               removeTrailingInfo(key);
               count++;
            }
         }
      }
      return count;
   }

   /**
    * @param key          The key for example "i"
    * @param defaultValue returned if nothing was found
    * @param lang         optional, e.g. "de" or "de_CH", looks up "key[de]" first
    * @return the language specific value, else the plain value or defaultValue
    */
   public String getPoiValueLang(String key, String defaultValue, String lang) {
      if (lang == null || lang.length() == 0) {
         return getPoiValue(key, defaultValue);
      }
      int ptr = lang.indexOf("_");
      if (ptr > 0) {
         // Only the language part of the locale is used, for example "de_CH" becomes "de".
         lang = lang.substring(0, ptr); //  e.g. "i[de]" instead of "i[de_CH]"
      }
      String val = getPoiValue(key + "[" + lang + "]", (String)null);
      if (val != null) {
         return val;
      }
      return getPoiValue(key, defaultValue);
   }

   /**
    * Get the BlobInfo object of the key.
    *
    * @return the BlobInfo or defaultVal if the key was not found or is no BlobInfo
    */
   public BlobInfo getPoiValue(String key, BlobInfo defaultVal) {
      // A value that exists but is not a BlobInfo also gives defaultVal.
      GpsDataAttribValue value = getPoiValue(key, (GpsDataAttribValue)defaultVal);
      if (value != null && value instanceof BlobInfo)
         return (BlobInfo)value;
      return defaultVal;
   }

   public GpsDataAttribValue getPoiValue(String key, GpsDataAttribValue defaultVal) {
      if (key != null) {
         if ("guid".equals(key))
            return getInfo("guid", (GpsDataAttribValue)null);
         if (PathId.isPath(key))
            return getByPath(new PathId(key));

         // A ".../guid" key returns this POI's own guid only when it names the same POI. Otherwise
         // it falls through to the normal lookup.
         if (key.endsWith("/guid")) {
            PoiKey guidKey = PoiKey.parse(key);
            PoiKey poiKey = getPoiKey();
            if (guidKey != null && poiKey != null && poiKey.isSamePoi(guidKey))
               return getInfo("guid", (GpsDataAttribValue)null);
            else
               log.debug("Would add the child guid instead of the parent guid");
         }

         // Null is passed as the default so that the well-known, "@" and inputId fallbacks below
         // can still run on a miss.
         GpsDataAttribValue value = structureHelper.lookupLegacy(key, null, new GpsDataStructureHelper.LookupOptions(net.fennetro.util.GpsDataStructureHelper.LookupOptions.Context.POI, true, false));
         if (value != null) {
            return value;
         }
         {
            String val = getWellknownValue(key);
            if (val != null)
               return new GpsDataTrivialValue(val);
         }
         // Strips one "@" per recursion, so "@@x" is tried as "@x" and then as "x". A lone "@" is
         // not stripped, which ends the recursion.
         if (key.startsWith("@") && key.length() > 1) { // remove leading '@'
            return getPoiValue(key.substring(1), defaultVal);
         }
         else if (key.contains("/")) {
            // A key with "/" whose full path is not stored is resolved by its inputId through
            // getPoiMap(), then looked up under the stored key for that inputId.
            PoiKey poiKey = PoiKey.parse(key);
            if (poiKey != null) {
               String inputId = poiKey.getInputId();
               PoiKey poiKeyOrig = this.getPoiMap().get(inputId);
               if (poiKeyOrig != null) {
                  // lookup the real key
                  return structureHelper.lookupLegacy(poiKeyOrig.toGpsDataPoiKeyStr(), defaultVal, new GpsDataStructureHelper.LookupOptions(net.fennetro.util.GpsDataStructureHelper.LookupOptions.Context.POI, true, false));
               }
            }
         }
      }
      return defaultVal;
   }

   /**
    * Checks if val is one of the ';' separated entries of the multi-select value of key.
    */
   public boolean containsPoiValueMultiSelect(String key, String val) {
      // The info value is checked first; the POI lookup is used only when no info exists. Null
      // matches only null.
      String valCurrent = getInfo(key);
      if (valCurrent == null)
         valCurrent = getPoiValue(key, (String)null);

      if (valCurrent == null && val == null) {
         return true;
      }
      if (valCurrent == null && val != null) {
         return false;
      }
      if (valCurrent != null && val == null) {
         return false;
      }
      if (valCurrent.length() == 0 && val.length() == 0) {
         return true;
      }

      if (valCurrent.equals(val)) {
         return true;
      }
      // Matches whole ';' entries only. With current "a;b;c", "b" matches through ";b;", while "a"
      // does not match "ab;c".
      if (valCurrent.startsWith(val + ";")) {
         return true;
      }
      if (valCurrent.endsWith(";" + val)) {
         return true;
      }
      if (valCurrent.contains(";" + val + ";")) {
         return true;
      }

      return false;
   }

   /**
    * Returns the keys of getPoiMap().
    */
   public String[] getPoiInputIds() {
      return getPoiMap().keySet().toArray(new String[getPoiMap().size()]);
   }

   /**
    * Serializes the content as "$FENNETRO" CSV string.
    */
   public String makeFennetroString() {
      final Map<String, String> map = makeFennetroMap();
      String ret;
      // The map is built outside the lock; only the CSV conversion runs under valueMapMutex.
      synchronized (valueMapMutex) {
         ret = "$FENNETRO" + GpsData.SEPARATOR + StringPairTokenizer.mapToCSV(map);
      }
      // Output with non-printable characters is not rejected; it is returned filtered and a
      // warning is logged.
      if (!FennetroConstants.hasPrintableUtf8CharsExtended(ret)) {
         String retFiltered = FennetroConstants.removeNonePrintableUtf8CharsExtended(ret);
         log.warn("Fixed none printable char from " + ret + " to " + retFiltered);
         return retFiltered;
      }
      return ret;
   }

   /**
    * Generate JSON with the <a href="https://github.com/stleary/JSON-java">JSON-java (org.json.JSONObject)</a> library.
    * @param indentFactor The number of spaces to add to each level of indentation.
    * @return JSON string of this POI
    * @deprecated
    */
   @Deprecated
   public String toJsonStrUsingJsonOrg_(int indentFactor, final boolean withBlobs, final boolean isUpload) {
      JSONObject json = toJsonOrgObject(withBlobs, isUpload);
      String result = null;
      try {
         result = json.toString(indentFactor);
      }
      catch (JSONException e) {
         e.printStackTrace();
         result = json.toString();
      }
      return result;
   }

   /**
    * @deprecated
    */
   @Deprecated
   public JSONObject toJsonOrgObject(final boolean withBlobs, final boolean isUpload) {
      final Map<String, String> map = makeFennetroMap();
      final JSONObject json = new JSONObject(map);

      if (!withBlobs) {
         return json;
      }

      // With blobs, every non-empty CSV-type entry that parses as BlobInfo is replaced by its JSON
      // object, with this POI's guid set as the parent.
      synchronized (valueMapMutex) {
         for (Map.Entry<String, String> entry : map.entrySet()) {
            if (isCsvType(entry.getKey())) {
               String csvs = entry.getValue();
               if (csvs == null || csvs.length() == 0) {
                  continue;
               }
               BlobInfo info = BlobInfo.parseCsvFromGpsData(csvs);
               if (info != null) {
                  info.setGuidParent(getGuid());
                  json.put(entry.getKey(), info.toJsonOrgObject(isUpload));
               }
            }
         }
      }

      return json;
   }

   /**
    * Generate JSON with the <a href="https://github.com/FasterXML/jackson">Jackson</a> library.
    * @param indent The number of spaces to add to each level of indentation
    * @return JSON string of this POI
    * @see #toJsonStr(GpsDataSerializationOptions)
    */
   public String toJsonStrUsingJackson_(int indent, final boolean isUpload, boolean isConfig, boolean isHistory) {
       return toJsonStr(new GpsDataSerializationOptions(indent, isUpload, isConfig, isHistory));
   }

   /**
    * @return JSON string in format 2023
    */
   public String toJsonStr2023() {
       return toJsonStr(GpsDataSerializationOptions.JSON2023);
   }

   @Override
   public String toJsonStr(GpsDataSerializationOptions serializationOptions) {
      try {
         if (serializationOptions == null)
            serializationOptions = GpsDataSerializationOptions.JSON2023;
         final ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
         final JsonGenerator g = GpsDataAttribFactory.JSON_FACTORY.createGenerator(buf, JsonEncoding.UTF8);
         g.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
         // The indent value only switches pretty printing on. The indentation width is that of
         // DefaultPrettyPrinter.
         if (serializationOptions.getIndent() > 0)
            g.setPrettyPrinter(new DefaultPrettyPrinter());
         // Serializes under valueMapMutex so the values cannot change midway. Closing the
         // generator in finally flushes it into buf before buf is read.
         try { synchronized (valueMapMutex) {
               JacksonGpsDataSerializer jg = new JacksonGpsDataSerializer(serializationOptions);
               jg.serialize(this, g, null);
            }}
         finally { g.close(); }
         return buf.toString();
      } catch (Throwable t) {
         t.printStackTrace();
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALSTATE, t.toString());
      }
   }

   /**
    * Converts a comma separated list of key/value pairs into a map.
    * @param csv The comma separated key/value list
    * @return A map
    */
   public static Map<String, String> CSVToMap(String csv) {
      return CSVToMap(csv, ",");
   }

   /**
    * Converts a separated list of key/value pairs into a map.
    * <p>
    * An entry without "=" is stored under the key "i".
    * </p>
    * @param csv The separated key/value list
    * @param separator Currently "," or "&"
    * @return A map
    */
   public static Map<String, String> CSVToMap(String csv, String separator) {
      Map<String, String> map = new Hashtable<String, String>();
      char sep = ((separator == null || separator.length() == 0) ? ',' : separator.charAt(0));
      // Only the first character of separator is used; null or empty means ','. Double quotes
      // group a value, so "a=\"x,y\"" yields a -> x,y.
      final String [] keyValue = StringPairTokenizer.parseLine(new String[] { csv }, sep, '"', false, true);
      for (int ii=0; ii<keyValue.length; ii++) {
         String tmpKey = keyValue[ii];
         if (tmpKey == null || tmpKey.length()==0) {
            log.error("Ignoring illegal trailing info '" + tmpKey + "' separator=" + separator + " in " + csv);
            continue;
         }

         int eq = tmpKey.indexOf("=");
         String key = null; String val = null;
         if (eq == -1) {
            // The "$FENNETRO" header written by makeFennetroString is skipped. Any other entry
            // without "=" is stored under key "i", and a later duplicate key overwrites an earlier
            // one.
            if("$FENNETRO".equals(tmpKey)) {
               continue;
            }
            key = "i";
            val = tmpKey;
         }
         else {
            key = tmpKey.substring(0, eq);
            val = tmpKey.substring(eq+1);
            // Removes exactly one pair of surrounding double quotes from the value.
            if (val.startsWith("\"") && val.endsWith("\"")) {
               tmpKey = val.substring(1);
               val = tmpKey.substring(0, tmpKey.length()-1);
            }
         }
         // Unescaping runs after the split so that escaped separators cannot split an entry. For
         // example "n=a&comma;b" gives n -> "a,b".
         if (val.contains("&#")) {
            val = ReplaceVariable.replaceAll(val, "&#034;", "\"");
            val = ReplaceVariable.replaceAll(val, "&#039;", "'");
         }

         if ("&".equals(separator)) {
            val = ReplaceVariable.replaceAll(val, "#amp;", "&");
         } else {
            // replace escaped "," back
            val = ReplaceVariable.replaceAll(val, "&comma;", ",");
         }
         key = ReplaceVariable.replaceAll(key, "&#061;", "=");
         map.put(key, val);
      }
      return map;
   }

   public static String unescape(String val) {
      val = ReplaceVariable.replaceAll(val, "&comma;", ",");
      return val;
   }

   /**
    * Escapes "," -&gt; "&amp;comma;"
    * @param val
    * @return the escaped value
    */
   public static String escape(String val) {
      val = ReplaceVariable.replaceAll(val, ",", "&comma;");
      return val;
   }

   /**
    * Converts a map of name/value pairs into a comma separated list of key=value strings.
    * <p>
    * "=" in keys is escaped as "&amp;#061;", "," in values as "&amp;comma;"
    * </p>
    */
   private static String mapToCSV(Map<String, GpsDataAttribValue> map) {
      if (map == null || map.size() < 1) {
         return "";
      }
      StringBuilder sb = new StringBuilder(map.size()*100);
      for (Map.Entry<String, GpsDataAttribValue> entry : map.entrySet()) {
         if (entry == null)
            continue;

         if (sb.length() > 0) {
            sb.append(",");
         }
         // Inverse of CSVToMap with ',' as separator: "=" in keys and "," in values are escaped. A
         // null value writes the bare key, which CSVToMap reads back as a value under "i".
         sb.append(ReplaceVariable.replaceAll(entry.getKey(), "=", "&#061;"));
         GpsDataAttribValue value = entry.getValue();
         if (value != null) {
            sb.append('=');
            if (",".equals("&")) {
               sb.append(ReplaceVariable.replaceAll(value.toCsvValue(), "&", "#amp;"));
            }
            else {
               sb.append(ReplaceVariable.replaceAll(value.toCsvValue(), ",", "&comma;"));
            }
         }
      }
      return sb.toString();
   }

   public static String calcChecksum(String nmeaStatement) {
      if (nmeaStatement == null || nmeaStatement.length() == 0)
         return "";
      // XOR of all characters. Every '$' is skipped and the sum stops at the first '*'. Example:
      // "$AB*" gives 0x41 ^ 0x42 = 0x03, returned as "03". Only a single hex digit is padded to
      // two.
      int cksum = 0;
      for (int ii = 0; ii < nmeaStatement.length(); ii++) {
         char tmp = nmeaStatement.charAt(ii);
         if (tmp == '$')
            continue;
         if (tmp == '*')
            break; // allow clients to have checksum at the end
         cksum = cksum ^ tmp;
      }
      // Upper-case hex, as used by NMEA checksums.
      String result = Integer.toHexString(cksum).toUpperCase();
      return ((result.length()==1) ? "0"+result : result);
   }

   /**
    * Returns link to google maps for this GpsData
    * @param zoom E.g. 3=Continental, 16=Street
    * @param mapName label appended to the query, if empty the SMS link is returned
    * @param encodeComma Encode the latitude and longitude delimiter comma as %2C
    * @param omitLl Omit "&ll=lat,lon"
    * @return the google maps link
    */
   public String getGoogleMapsLink(int zoom, String mapName, final boolean encodeComma, final boolean omitLl) {
      if (mapName != null && mapName.trim().length() > 0) {
         final String deleim = (encodeComma) ? "%2C" : "," ;
         String loc = getLatitudeDecimal(7) + deleim + getLongitudeDecimal(7);
         String googleLink = "https://maps.google.com/maps?z=" + zoom + ((omitLl) ? "" : ("&ll=" + loc)) + "&q=" + loc;
         String query = mapName.trim();
         // If encoding fails, query keeps the trimmed, unencoded name.
         try { query = URLEncoder.encode(mapName, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
         // The encoded label is limited by 156 minus the link length. For a 100-character link,
         // that limit is 56.
         return googleLink + "+(" + FennetroConstants.urlTrimEnd(query, 156-googleLink.length()) + ")";
      }
      // An empty or blank mapName gives the shorter http link with 5 decimals instead of 7.
      return getGoogleMapsLinkForSms(zoom, encodeComma);
   }

   /**
    * getGoogleMapsLink
    * @param zoom        E.g. 3=Continental, 16=Street
    * @param locName     label appended to the query, defaults to "Position"
    * @param encodeComma Encode the latitude and longitude delimiter comma as %2C
    * @param omitLl      Omit "&ll=lat,lon"
    * @return the google maps satellite link
    */
   public static String getGoogleMapsLink(double latitude, double longitude, int zoom, String locName, final boolean encodeComma, final boolean omitLl) {
      if (locName == null || locName.length() == 0) {
         locName = "Position";
      }
      final String delim = (encodeComma) ? "%2C" : "," ;
      String loc = latitude + delim + longitude;
      // "t=k" selects the satellite view. The coordinates are written with Double.toString, not
      // rounded.
      String googleLink = "https://maps.google.com/maps?t=k&z=" + zoom + ((omitLl) ? "" : ("&ll=" + loc)) + "&q="+loc;
      String query = locName.trim();
      try { query = URLEncoder.encode(locName, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
      return googleLink + "+(" + FennetroConstants.urlTrimEnd(query, 156-googleLink.length()) + ")";
   }

   /**
    * @param zoom       E.g. 3=Continental, 16=Street
    * @param longForSms Encode the latitude and longitude delimiter comma as %2C
    * @return "http://maps.google.com/maps?z=13&ll=43.22315,-124.21324&q=43.22315,-124.21324"
    */
   public String getGoogleMapsLinkForSms(int zoom, final boolean longForSms) {
      final String comma = (longForSms) ? "%2C" : "," ;
      String loc = getLatitudeDecimal(5) + comma + getLongitudeDecimal(5);
      return "http://maps.google.com/maps?z=" + zoom + "&ll=" + loc + "&q=" + loc;
   }
}
