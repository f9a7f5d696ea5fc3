package net.fennetro.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.SaxHandlerBase;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.XmlBuffer;
import org.zenviVex.util.qos.ClientProperty;
import org.zenviVex.util.xbformat.XbfParser;

/**
 * A collection of multiple PropertyPair helper to map key to PropertyPair
 */
public final class PropertyCollection extends SaxHandlerBase {
   /**
    * Marker keys: toXml writes clazz and updateType as pairs under these keys first.
    * checkMarkerKeys moves them back into the fields after XML parsing.
    */
   public static final String KEY_CLAZZ = "__class";
   static final String KEY_UPDATETYPE = "__updateType";
   
   /**
    * Depth of open <pr> elements. Nested markup is echoed into the value text only while this is
    * above zero.
    */
   private transient int inPr;
   private transient PropertyPair tmpPair;
   private transient Object userObject;
   /**
    * Next sort sequence for pairs that arrive with -1. It is always one past the sequence of the
    * pair last given to put.
    */
   private transient int currSortSequence = 0;

   /**
    * Ordered by key, which is the order getAll and the unsorted outputs use. The constructor
    * taking a map replaces it with that caller's map itself, which then decides the order.
    */
   private Map<String,PropertyPair> hash = new TreeMap<String,PropertyPair>();
   /**
    * Filled only by XML parsing with parseUnsorted set. Pairs added by put never appear here.
    */
   private ArrayList<PropertyPair> listUnsorted = new ArrayList<PropertyPair>();
   
   private boolean parseUnsorted = false;
   
   private transient String clazz;
   private transient String updateType;

   public PropertyCollection(String clazz, String updateType) {
      this.clazz = clazz;
      this.updateType = updateType;
   }

   /**
    * Without skipEmpty, null or empty values are still kept, but empty keys are dropped by
    * put(String, String).
    */
   public PropertyCollection(String clazz, Map<String,String> map, boolean skipEmpty) {
      this.clazz = clazz;
      if (map != null) {
         for (String kvKey : map.keySet()) {
            String value = map.get(kvKey);
            if (skipEmpty) {
               if (value == null || value.length() < 1) {
                  continue;
               }
            }
            put(kvKey, value);
         }
      }
   }
   
   /**
    * Creates the collection from the string values of the given client properties
    * @param skipEmpty
    * @param dummy ignored
    */
   public PropertyCollection(String clazz, Map<String,ClientProperty> con, boolean skipEmpty, int dummy) {
      this.clazz = clazz;
      if (con != null) {
         for (String kvKey : con.keySet()) {
            String value = con.get(kvKey).getStringValue();
            if (skipEmpty) {
               if (value == null || value.length() < 1) {
                  continue;
               }
            }
            put(kvKey, value);
         }
      }
   }
   
   /**
    * The given map is used as is, so changes show on both sides. The sort counter still starts at
    * 0, whatever sequences the map's pairs already carry. A null map keeps the empty TreeMap.
    */
   public PropertyCollection(Map<String,PropertyPair> map) {
      if (map == null) {
         return;
      }
      
      this.hash = map;
   }
   
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public PropertyCollection(Properties props, boolean skipEmpty) {
      if (props != null) {
         // Every key and value of props must be a String, otherwise the casts throw
         // ClassCastException.
         for (String key : (Set<String>) (Set) props.keySet()) {
            String val = (String) props.get(key);
            if (skipEmpty) {
               if (val == null || val.length() < 1) {
                  continue;
               }
            }
            put(key, val);
         }
      }
   }
   
   public PropertyCollection() {
      this(null, null);
   }
   
   public PropertyCollection(boolean parseUnsorted) {
      this(null, null);
      this.parseUnsorted = parseUnsorted;
   }
   
   public PropertyCollection(String clazz) {
      this(clazz, null);
   }
   
   public PropertyCollection(Map<String,String> map, boolean skipEmpty) {
      this(null, map, skipEmpty);
   }
   
   /**
    * An unset updateType counts as "all".
    */
   public boolean isAll() {
      if (updateType == null)
         return true;
      return "all".equals(this.updateType);
   }
   
   public boolean isUpdate() {
      return "update".equals(this.updateType);
   }
   
   public boolean isDelete() {
      return "delete".equals(this.updateType);
   }
   
   /**
    * Get the optional class name of this instance
    */
   public String getClazz() {
      return this.clazz;
   }
   
   /**
    * Null safe getClazz() 
    * @return Never null
    */
   public String getClazzNotNull() {
      return clazz == null ? "" : clazz;
   }
   
   /**
    * Check __class value but check endsWith in both directions, e.g.
    * __class:      a.b.on.class.TheListener (full qualified raw class name) or
    * __class:      on.class.TheListener
    * getClass():   a.b.on.class.TheListener
    * classToCheck: a.b.on.class.TheListener   (ok)
    * 
    * @param fullQualifiedClassName
    * @return true
    */
   public boolean isClassRelaxed(String fullQualifiedClassName) {
      if (fullQualifiedClassName == null) {
         fullQualifiedClassName = "";
      }
      String myClazz = getClazzNotNull();
      
      if (myClazz.equals(fullQualifiedClassName)) {
         return true;
      }
      
      if (myClazz.endsWith(fullQualifiedClassName)) {
         return true;
      }

      if (fullQualifiedClassName.endsWith(myClazz)) {
         return true;
      }

      return false;
   }
   
   public void setClazz(String clazz) {
      this.clazz = clazz;
   }
   
   /**
    * Only markers that are present overwrite the fields. Without this step they would stay in the
    * map as ordinary properties.
    */
   void checkMarkerKeys() {
      PropertyPair p = hash.remove(KEY_CLAZZ);
      if (p != null) {
         this.clazz = p.getValue();
      }

      p = hash.remove(KEY_UPDATETYPE);
      if (p != null) {
         this.updateType = p.getValue();
      }
   }
   
   /**
    * Returns the live map, so changes go straight into this collection.
    */
   public Map<String,PropertyPair> getProperties() {
      return this.hash;
   }
   
   /**
    * If internal PropertyPair was String, otherwise empty String is returned
    * @return
    */
   public Map<String,String> getMapSimple() {
      // A HashMap, so the result has no defined order.
      Map<String,String> serviceStrings = new HashMap<String,String>();
      for (Map.Entry<String,PropertyPair> entry : hash.entrySet()) {
         serviceStrings.put(entry.getKey(), entry.getValue().getValue(""));
      }
      return serviceStrings;
   }

   /**
    * Find the PropertyPair object.
    * @param key
    * @return null if not found
    */
   public PropertyPair get(String key) {
      if (key == null)
         return null;
      return hash.get(key);
   }
   
   /**
    * Remove the PropertyPair and return it
    * @param key
    * @return null or the value (if not null it is removed from the internal data structure)
    */
   public PropertyPair remove(String key) {
      if (key == null)
         return null;
      return hash.remove(key);
   }

   /**
    * Remove the PropertyPair's String value and return this value.
    * @param key
    * @return null or the String value
    */
   public String removeStr(String key) {
      if (key == null) // useful with key=null
         return null;
      PropertyPair p = hash.remove(key);
      if (p == null)
         return null;
      return p.getValue();
   }

   /**
    * Remove the PropertyPair and return its value as Float
    * @param key
    * @return null or the Float value (if not null it is removed from the internal data structure) 
    */
   public Float removeFloat(String key) {
      PropertyPair p = hash.remove(key);
      if (p == null)
         return null;
      
      // The value is read relaxed with a Double default of 0.0 and then narrowed to float.
      return p.getValueRelaxed(Double.valueOf(0.0)).floatValue();
   }

   /**
    * Remove all properties
    */
   public void clear() {
      hash.clear();
   }
   
   public boolean contains(String key) {
      return hash.get(key) != null;
   }
   
   /**
    * Add all String entries
    * @param map
    */
   public void add(Map<String,String> map) {
      for (Map.Entry<String,String> entry : map.entrySet()) {
         put(entry.getKey(), entry.getValue());
      }
   }
   
   /**
    * @param pairs An array of PropertyPair
    */
   public void add(PropertyPair[] pairs) {
      for (PropertyPair pair : pairs) {
         put(pair);
      }
   }
   
   public void add(List<PropertyPair> pairs) {
      for (PropertyPair pair : pairs) {
         put(pair);
      }
   }
   
   public void add(PropertyCollection queueProperties) {
      if (queueProperties == null) {
         return;
      }
      
      // The pair objects themselves are shared with the other collection. They already carry
      // sequences, so those sequences are kept and this counter jumps past the last one.
      for (PropertyPair pair : queueProperties.getPropertyPairArr()) {
         add(pair);
      }
   }

   /**
    * Adds a PropertyPair only if key and value are not empty
    * @return 1 if added, else 0
    */
   public int putIfFilled(String kvKey, String val) {
      if (kvKey == null || kvKey.length() < 1 || val == null || val.length() < 1) {
         return 0;
      }
      put(new PropertyPair(kvKey, val));
      return 1;
   }

   /**
    * Add specified PropertyPair, an existing entry with the same key is overwritten
    * @param pair
    */
   public void add(PropertyPair pair) {
      put(pair);
   }

   /**
    * Records parse order only and does not touch the map. Only __class is left out.
    */
   public void putU(PropertyPair pair) {
      if (pair != null) {
         if (!pair.getKey().equals(KEY_CLAZZ))
            this.listUnsorted.add(pair);
      }
   }
   
   /**
    * Put this PropertyPair into the map.
    * <p>
    * Note: Attached objects of previous PropertyPair with same key are lost!
    * @param pair
    */
   public void put(PropertyPair pair) {
      // Mutates the passed pair: a sequence of -1 is replaced by the running counter. The counter
      // then continues after the pair's own sequence. Example: two fresh pairs get 0 and 1; a pair
      // carrying 10 keeps 10, and the next fresh pair gets 11. Overwriting a key gives the new
      // pair a new sequence, so that key moves to the end in sequence order. The key must be
      // non-null, since a TreeMap rejects null keys.
      if (pair != null) {
         if (pair.getSortSequence() == -1) {
            pair.setSortSequence(this.currSortSequence);
         }
         this.currSortSequence = pair.getSortSequence() + 1;
         hash.put(pair.getKey(), pair);
      }
   }
   
   /**
    * Creates a new PropertyPair and adds this to internal data structure.
    * @param kvKey 
    * @param val
    * @param info
    * @return The added PropertyPair or null on invalid input
    */
   public PropertyPair put(String kvKey, String val, String info) {
      // An empty key stores nothing and returns null.
      if (kvKey == null || kvKey.length() < 1) {
         return null;
      }
      PropertyPair pp = new PropertyPair(kvKey, val);
      pp.setInfo(info);
      put(pp);
      return pp;
   }
   
   public void put(String dataKey, String val) {
      if (dataKey == null || dataKey.length() < 1) {
         return;
      }
      put(new PropertyPair(dataKey, val));
   }
   
   
   /**
    * No key check here, unlike put(String, String). A null key reaches the map.
    */
   public void put(String kvKey, Long val) {
      put(new PropertyPair(kvKey, val));
   }
   
   public void put(String kvKey, Integer val) {
      put(new PropertyPair(kvKey, val));
   }
   
   public void put(String kvKey, int val) {
      put(new PropertyPair(kvKey, Integer.valueOf(val)));
   }
   
   public void put(String kvKey, float val) {
      put(new PropertyPair(kvKey, Float.valueOf(val)));
   }
   
   public void put(String kvKey, double val) {
      put(new PropertyPair(kvKey, Double.valueOf(val)));
   }
   
   public void put(String kvKey, Integer val, String info) {
      PropertyPair pp = new PropertyPair(kvKey, val);
      pp.setInfo(info);
      put(pp);
   }
   
   public void put(String kvKey, Boolean val) {
      put(new PropertyPair(kvKey, val));
   }
   
   public void put(String kvKey, Boolean val, String info) {
      PropertyPair pp = new PropertyPair(kvKey, val);
      pp.setInfo(info);
      put(pp);
   }
   
   /**
    * Put any byte[] as BASE64 text
    * @param dataKey
    * @param bytes
    */
   public void put(String dataKey, byte[] bytes) {
      // Null or empty bytes store nothing and leave any existing entry untouched.
      if (bytes == null || bytes.length == 0) {
         return;
      }
      PropertyPair pair = new PropertyPair(dataKey, Base64.encodeBytes(bytes));
      pair.setType("base64");
      put(pair);
   }

   /**
    * @return  The PropertyPair objects in ascending key sorted order
    */
   public PropertyPair[] getAll() {
      return hash.values().toArray(new PropertyPair[hash.size()]);
   }

   /**
    * @return The PropertyPair objects in sequence added or parsed order
    */
   public PropertyPair[] getAllOriginalSorted() {
      // In this mode the result comes from listUnsorted, not from the map.
      if (this.parseUnsorted) {
         ArrayList<PropertyPair> tmpListUnsorted = new ArrayList<PropertyPair>(this.listUnsorted);
         return tmpListUnsorted.toArray(new PropertyPair[this.listUnsorted.size()]);
      }
      
      List<PropertyPair> list = new ArrayList<PropertyPair>(hash.values());
      Collections.sort(list, new PairComparator());
      return list.toArray(new PropertyPair[list.size()]);
   }
   
   /**
    * @return  The marked key values in ascending key sorted order
    */
   public String[] getAllKeyValuesMarked() {
      PropertyPair[] all = this.getAll();
      ArrayList<String> ret = new ArrayList<String>(all.length);
      for (PropertyPair pp : all) {
         ret.add(pp.getKeyValueMarked());
      }
      return ret.toArray(new String[ret.size()]);
   }

   /**
    * @return No deep clone, changes in PropertyPair objects are reflected!
    */
   public PropertyPair[] getPropertyPairArr() {
      synchronized (hash) {
         return hash.values().toArray(new PropertyPair[hash.size()]);
      }
   }

   public String[] getValuesStartingWith(String tagPrefix) {
      PropertyPair[] ppp = this.getPropertyPairArr();
      if (tagPrefix == null)
         return new String[0];
      ArrayList<String> ret = new ArrayList<String>();
      for (PropertyPair pp : ppp) {
         if (pp.getKey().startsWith(tagPrefix)) {
            ret.add(pp.getValue());
         }
      }
      return ret.toArray(new String[ret.size()]);
   }
   
   /**
    * Example: with prefix "gps." and stripping on, key "gps.lat" becomes "lat" in the result. An
    * empty prefix matches every key.
    */
   public PropertyCollection getStartingWith(String tagPrefix, boolean stripTagPrefixFromKey) {
      PropertyPair[] ppp = this.getPropertyPairArr();
      PropertyCollection ret = new PropertyCollection();
      if (tagPrefix == null)
         return ret;
      for (PropertyPair pp : ppp) {
         if (pp.getKey().startsWith(tagPrefix)) {
            if (stripTagPrefixFromKey) {
               ret.put(pp.getClone(pp.getKey().substring(tagPrefix.length())));
            }
            else {
               ret.put(pp.getClone(pp.getKey()));
            }
         }
      }
      return ret;
   }

   /**
    * @param keyPrefix
    * @return defaultValue if not found
    */
   public String getFirstKeyStartingWith(String keyPrefix, String defaultValue) {
      if (keyPrefix == null)
         return defaultValue;
      for (PropertyPair pp : this.getPropertyPairArr()) {
         if (pp.getKey().startsWith(keyPrefix)) {
            return pp.getKey();
         }
      }
      return defaultValue;
   }
   
   /**
    * @param keyPrefix if null defaultValue is returned
    * @param keyEnding maybe null
    * @return defaultValue if not found
    */
   public String getFirstKeyStartingAndEndingWith(String keyPrefix, String keyEnding, String defaultValue) {
      if (keyPrefix == null)
         return defaultValue;
      for (PropertyPair pp : this.getPropertyPairArr()) {
         // A null keyEnding accepts any ending. Example: prefix "a" with ending ".x" matches
         // "a1.x" but not "a1.y".
         boolean startMatch = (keyPrefix != null) ? pp.getKey().startsWith(keyPrefix) : true;
         boolean endMatch   = (keyEnding != null) ? pp.getKey().endsWith(keyEnding) : true;

         if (startMatch && endMatch) {
            return pp.getKey();
         }
      }
      return defaultValue;
   }
   
   /**
    * @param keyPrefix if null defaultValue is returned
    * @param keyEnding maybe null
    * @return defaultValue if not found
    */
   public String getValueOfFirstKeyStartingAndEndingWith(String keyPrefix, String keyEnding, String defaultValue) {
      if (keyPrefix == null)
         return defaultValue;
      for (PropertyPair pp : this.getPropertyPairArr()) {
         boolean startMatch = (keyPrefix != null) ? pp.getKey().startsWith(keyPrefix) : true;
         boolean endMatch   = (keyEnding != null) ? pp.getKey().endsWith(keyEnding) : true;

         if (startMatch && endMatch) {
            return pp.getValue();
         }
      }
      return defaultValue;
   }

   /**
    * Access the value, force a String return type
    * @param key
    * @param defaultValue
    * @return defaultValue if not found
    */
   public String getValue(String key, String defaultValue) {
      // key must be non-null, as the TreeMap lookup does not accept null. A pair whose raw value
      // is null also yields defaultValue.
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      if (pp.getValueRaw() == null) {
         return defaultValue;
      }
      return pp.getValue();
   }
   
   public String[] getValueCsv(String key, String[] defaultValue, char delimiter) {
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      if (pp.getValueRaw() == null) {
         return defaultValue;
      }
      String val = pp.getValue();
      if (val != null) {
         return StringPairTokenizer.parseLine(val, delimiter);
      }
      return defaultValue;
   }

   public String getValueTrimmed(String key, String defaultValue) {
      String value = getValue(key, defaultValue);
      if (value == null)
         return null;
      return value.trim();
   }

   /**
    * Access the value, force a String return type    
    * @param key
    * @return null if not found
    */
   public String getValue(String key) {
      return getValue(key, (String)null);
   }

   /**
    * Access an value with key 'accountAttribute/<fieldName>'.
    * <p />
    * This is a convenience method to ease the access of additional user account attributes.
    * @param fieldName
    * @param defaultValue
    * @return
    */
   public String getAccountAttributeValue(String fieldName, String defaultValue) {
      // fieldName must be non-null. Example: "age" is looked up as "accountAttribute/age". The
      // stored text is parsed again as a PropertyPair.
      String key = fieldName.startsWith("accountAttribute/") ? fieldName : "accountAttribute/" + fieldName;
      String val = getValue(key, (String)null);
      if (val != null) {
         PropertyPair pp = PropertyPair.parse(val);
         if (pp != null) {
            return pp.getValue(defaultValue);
         }
      }
      return defaultValue;
   }
   
   /**
    * Access an value with key 'accountAttribute/<fieldName>'.
    * <p />
    * This is a convenience method to ease the access of additional user account attributes.
    * @param fieldName
    * @param defaultValue
    * @return
    */
   public int getAccountAttributeValue(String fieldName, int defaultValue) {
      String key = fieldName.startsWith("accountAttribute/") ? fieldName : "accountAttribute/" + fieldName;
      String val = getValue(key, (String)null);
      if (val != null) {
         PropertyPair pp = PropertyPair.parse(val);
         if (pp != null) {
            return pp.getValue(Integer.valueOf(defaultValue)).intValue();
         }
      }
      return defaultValue;
   }
   
   /**
    * Access the first character of the value    
    * @param key
    * @param defaultValue
    * @return 
    */
   public char getValue(String key, char defaultValue) {
      // The default is turned into a one-char string. A stored empty value returns defaultValue.
      String val = getValue(key, "" + defaultValue);
      if (val.length() > 0) {
         return val.charAt(0);
      }
      return defaultValue;
   }
   
   /**
    * Access the value as boolean  
    * @param key
    * @param defaultValue
    * @return 
    */
   public boolean getValue(String key, boolean defaultValue) {
      // Only exactly "true" or "false" count; "TRUE" or "yes" give defaultValue.
      String val = getValue(key, "" + defaultValue);
      if ("true".equals(val))
         return true;
      if ("false".equals(val))
         return false;
      return defaultValue;
   }
   
   /**
    * @param key
    * @param defaultValue
    * @return defaultValue if not found
    */
   public Long getValue(String key, Long defaultValue) {
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      if (pp.getValueRaw() == null) {
         return defaultValue;
      }
      return pp.getValue(defaultValue);
   }
   
   /**
    * @param key
    * @param defaultValue
    * @return defaultValue if not found
    */
   public Integer getValue(String key, Integer defaultValue) {
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      if (pp.getValueRaw() == null) {
         return defaultValue;
      }
      return pp.getValue(defaultValue);
   }
   
   /**
    * @param key
    * @param defaultValue
    * @return defaultValue if not found
    */
   public Double getValue(String key, Double defaultValue) {
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      if (pp.getValueRaw() == null) {
         return defaultValue;
      }
      return pp.getValue(defaultValue);
   }
   
   /**
    * @param key
    * @param defaultValue
    * @return defaultValue if not found
    */
   public Float getValue(String key, Float defaultValue) {
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      if (pp.getValueRaw() == null) {
         return defaultValue;
      }
      return pp.getValue(defaultValue);
   }
   
   /**
    * @param key
    * @param defaultValue
    * @return The given defaultValue if not found
    */
   public Timestamp getValue(String key, Timestamp defaultValue) {
      // Unlike the other typed getters, a pair with a null raw value is passed on to PropertyPair
      // rather than answered with defaultValue here.
      PropertyPair pp = hash.get(key);
      if (pp == null) {
         return defaultValue;
      }
      return pp.getValue(defaultValue);
   }
   
   public int size() {
      return this.hash.size();
   }
   
   public Object getTransientUserObject() {
      return userObject;
   }
   
   public void setTransientUserObject(Object userObject) {
      this.userObject = userObject;
   }
   
   /**
    * Convert this PropertyCollection to the internal XML format.
    */
   public byte[] toXmlBytes() {
      String xml = toXml();
      if (xml == null)
         return new byte[0];
      try {
         return xml.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e) {
         return xml.getBytes();
      }
   }
   
   public void toXml(XmlBuffer buf) {
      toXml(buf, this.hash, this.clazz, this.updateType, true);
   }

   /**
    * Convert this PropertyCollection to the internal '&lt;pc&gt;' tagged XML format.
    */
   @Override
   public String toXml() {
      return toXml(this.hash, this.clazz, this.updateType, true); // sorted = true
   }
   
   public String toXml(boolean sorted) {
      return toXml(this.hash, this.clazz, this.updateType, sorted);
   }
   
   public String toJson(boolean sorted) {
      return toJson(sorted, 0);
   }
   
   public String toJson(boolean sorted, int indentFactor) {
      // An indentFactor of 0 gives compact single-line JSON.
      return toJsonArr(sorted).toString(indentFactor);
   }

   /**
    * Convert this instance into an org.json.JSONArray.
    * Note: null values are not possible in the JSONObject of org.json.JSONArray<br />
    * https://github.com/stleary/JSON-java
    * @param sorted
    * @return
    */
   public JSONArray toJsonArr(boolean sorted) {
      // Any failure, even an Error, is rethrown as an INTERNAL FennetroRtException.
      try {
         JSONArray arr = new JSONArray();
         if (sorted) {
            List<PropertyPair> list = new ArrayList<PropertyPair>(this.hash.values());
            Collections.sort(list, new PairComparator());
            for (PropertyPair pp : list) {
               arr.put(pp.toJSONObject());
            }
         }
         else {
            for (String key : this.hash.keySet()) {
               arr.put(this.hash.get(key).toJSONObject());
            }
         }
         return arr;
      } catch (Throwable e) {
         e.printStackTrace();
         throw new FennetroRtException(ErrorCode.INTERNAL, "toJson failed: " + e.toString(), e);
      }
   }
   
   public byte[] toJsonBytes(boolean sorted) {
      return toJsonBytes(sorted, 0);
   }

   public byte[] toJsonBytes(boolean sorted, int indentFactor) {
      return FennetroConstants.toUtf8Bytes(toJson(sorted, indentFactor));
   }

   public static PropertyCollection parse(byte[] bytes) {
      return parse(FennetroConstants.toUtf8String(bytes));
   }
   
   /**
    * JSON is tried first, then XML. Anything else falls through to the CSV parser, so such text
    * still yields pairs.
    */
   public static PropertyCollection parse(String str) {
      if (FennetroConstants.isJson(str)) {
         return parseJson(str);
      }
      else if (FennetroConstants.isXml(str)) {
         return parseXml(str);
      }
      else {
         return parseCSVsimple(str);
      }
   }

   /**
    * @param str starts with '[' or '{'
    * @return Never null
    */
   public static PropertyCollection parseJson(String str) {
      if (str == null || str.length() == 0) {
         return new PropertyCollection();
      }
      if (str.startsWith("[")) {
         return parseJsonArr(str);
      }
      else {
         return parseJsonObj(str);
      }
   }
   
   /**
    * @param str
    * @return
    */
   public static PropertyCollection parseJsonArr(String str) {
      try {
         PropertyCollection pc = new PropertyCollection();
         if (str == null || str.length() == 0)
            return pc;
         
         JSONArray jsonArr = new JSONArray(str);
         // Each array element must be a JSON object. Otherwise getJSONObject throws and the error
         // is rethrown as a parse error.
         for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = jsonArr.getJSONObject(i);
            pc.add(PropertyPair.parseJson(jsonObj, i));
         }
         return pc;
      }
      catch (JSONException e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR, 
               "parseJson failed >" + FennetroConstants.trimTailWithElipsis(str, 56) + "<", e);
      }
   }
   
   /**
    * Parses the JSON object with Jackson, the parsed entries are not added to the returned collection
    * @param str
    * @return
    */
   public static PropertyCollection parseJsonObjJACKSON(String str) {
      try {
         PropertyCollection pc = new PropertyCollection();
         if (str == null || str.length() == 0)
            return pc;
         
         JsonParser jp = GpsDataAttribFactory.JSON_FACTORY.createParser(str);
         Map<String,Object> map_o = jp.getCodec().readValue(jp, new TypeReference<Map<String,Object>>() {} );

         return pc;
      }
      catch (Throwable e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR, 
               "parseJson failed >" + FennetroConstants.trimTailWithElipsis(str, 56) + "<", e);
      }
   }

   /**
    * @param str
    * @return  Never null
    */
   public static PropertyCollection parseJsonObj(String str) {
      try {
         PropertyCollection pc = new PropertyCollection();
         if (str == null || str.length() == 0)
            return pc;
         
         // Each member value must itself be a JSON object. org.json gives no defined key order, so
         // ii follows iteration order, not the text.
         JSONObject obj = new JSONObject(str);
         int ii=0;
         for (Iterator iter = obj.keys(); iter.hasNext();) {
            Object key_o = iter.next();
            JSONObject entry = obj.getJSONObject((String)key_o);
            pc.add(PropertyPair.parseJson(entry, ii++));
         }
         return pc;
      }
      catch (JSONException e) {
         throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR, 
               "parseJson failed >" + FennetroConstants.trimTailWithElipsis(str, 56) + "<", e);
      }
   }

   /**
    * Converts the pairs into one simple JSON object
    * @param sorted
    * @return
    */
   public String toJsonSimple(boolean sorted) {
      try {
         
         JSONStringer arr = new JSONStringer();
         arr.object();
         if (sorted) {
            List<PropertyPair> list = new ArrayList<PropertyPair>(this.hash.values());
            Collections.sort(list, new PairComparator());
            for (PropertyPair pp : list) {
               pp.appendToJSONStringerSimple(arr);
            }
         }
         else {
            for (String key : this.hash.keySet()) {
               this.hash.get(key).appendToJSONStringerSimple(arr);
            }
         }
         arr.endObject();
         return arr.toString();
      } catch (JSONException e) {
         e.printStackTrace();
         throw new FennetroRtException(ErrorCode.INTERNAL, "toJsonSimple failed: " + e.toString(), e);
      }
   }
   
   public byte[] toJsonSimpleBytes(boolean sorted) {
      return FennetroConstants.toUtf8Bytes(toJsonSimple(sorted));
   }
   
   /**
    * Char ',' separates double key=value pairs
    * Char '=' separates key and value
    * @return String in simple single line format
    */
   public String toCSVsimple() {
      return toCSVsimple(false); // false = unsorted
   }
   
   public static PropertyCollection parseCSVsimple(String str) {
      return parseCSVsimple(str, ",", "\"", '=');
   }
   
   public static PropertyCollection parseCSVsimple(String str, String separator) {
      return parseCSVsimple(str, separator, null, '=');
   }
   
   public static PropertyCollection parseCSVsimple(String str, String separator, String maybeNull_quote, char keyValuePairMatch) {
      return parseCSVsimple(str, separator, maybeNull_quote, keyValuePairMatch, false);
   }

   /**
    * Splits at the first keyValuePairMatch only, so "f=Hallo=Welt" gives key "f" and value
    * "Hallo=Welt". An entry without the match char becomes a key with value "", but "c=" yields
    * value null. Example: "a=1,b,c=,e=&comma;" gives a="1", b="", c=null, e=",". Later entries
    * with the same key overwrite earlier ones.
    */
   public static PropertyCollection parseCSVsimple(String str, String separator, String maybeNull_quote, char keyValuePairMatch, boolean trimValue) {
      PropertyCollection pc = new PropertyCollection();
      if (str == null || str.length() == 0)
         return pc;
      String[] strArr = null;
      // With a quote char, StringPairTokenizer splits on the first char of separator (',' if none
      // is given), and separators inside quotes are kept. Without a quote, ReplaceVariable splits
      // on the whole separator string.
      if (maybeNull_quote != null && maybeNull_quote.length() > 0) {
         char c_separator = ',';
         char c_quote = maybeNull_quote.charAt(0);
         if (separator != null && separator.length() > 0)
            c_separator = separator.charAt(0);
         strArr = StringPairTokenizer.parseLine(new String [] {str}, c_separator, c_quote, false, true);
      }
      else {
         strArr = ReplaceVariable.toArray(str, separator);
      }

      for (int i=0; i<strArr.length; i++) {
         String entry = strArr[i];
         String key = entry;
         String val = "";
         if (key == null)
            key = "";
         int ii = key.indexOf(keyValuePairMatch);
         if (ii != -1) {
            key = key.substring(0, ii);
            ii++;
            if (entry.length()>ii) {
               val = entry.substring(ii);
               // The escape is only undone when the separator is exactly "," or ";". Other
               // separators leave "&comma;" and "&semicolon;" as literal text.
               if (",".equals(separator)) {
                  val = ReplaceVariable.replaceAll(val, "&comma;", ",");
               }
               else if (";".equals(separator)) {
                  val = ReplaceVariable.replaceAll(val, "&semicolon;", ";");
               }

               if (maybeNull_quote != null) {
                  // The leading quote is removed on its own. A trailing quote is removed only if a
                  // leading one was, so "x\"" keeps its quote.
                  if (val.startsWith(maybeNull_quote)) {
                     val = val.substring(maybeNull_quote.length());
                     if (val.endsWith(maybeNull_quote)) {
                        val = val.substring(0, val.length() - maybeNull_quote.length());
                     }
                  }
               }
               if (trimValue)
                  val = val.trim();
            }
            else
               val = null;
         }
         // Keys are trimmed in every case. Values are trimmed only when they were present (not for
         // the null from "c=").
         if (trimValue) {
            key = key.trim();
         }
         // An empty entry reaches here with key "", and put(PropertyPair) stores it because it
         // does not check for empty keys.
         pc.put(new PropertyPair(key, val));
      }
      return pc;
   }
   
   public String toCSVsimple(boolean sorted) {
      return toCSVsimple(sorted, ",");
   }
   
   public String toCSVsimple(boolean sorted, String separator) {
      // Only the first char of separator is used; null or empty means ','.
      char c_separator = ',';
      if (separator != null && separator.length() >= 1)
         c_separator = separator.charAt(0);
      return toCSVsimple(sorted, c_separator, '=');
   }

   /**
    * Format: "key=value;..;key=value" or key-value CSV strings or key-value XML strings
    * Example: Char ',' separates double key=value pairs<br />
    * subKey1=37,subKey2=,subKey3=Windows XP,<br />
    * Char '=' separates key and value<br />
    * @param sorted
    * @param csvCharSeparator ',' if you would like to have excel compatible output,
    *                         please clean from '=' and '\n' values.<br />
    *                         ';' makes CSV excel friendly and allows arbitrary utf-8 values
    * @param csvCharKeyValuePairMatch
    */
   public String toCSVsimple(boolean sorted, char csvCharSeparator, char csvCharKeyValuePairMatch) {
      StringBuilder str = new StringBuilder(1024);
      toCSVsimple(str, sorted, csvCharSeparator, csvCharKeyValuePairMatch);
      return str.toString();
   }

   public void toCSVsimple(StringBuilder str, boolean sorted, char csvCharSeparator, char csvCharKeyValuePairMatch) {
      toCSVsimple(str, sorted, csvCharSeparator, csvCharKeyValuePairMatch, false);
   }

   public void toCSVsimple(StringBuilder str, boolean sorted, char csvCharSeparator, char csvCharKeyValuePairMatch, boolean visualizeBlanks) {

      if (sorted) {
         List<PropertyPair> list = new ArrayList<PropertyPair>(this.hash.values());
         Collections.sort(list, new PairComparator());
         for (PropertyPair pp : list) {
            pp.toCSVsimple(str, csvCharSeparator, csvCharKeyValuePairMatch, visualizeBlanks);
         }
      }
      else {
         for (String key : this.hash.keySet()) {
            this.hash.get(key).toCSVsimple(str, csvCharSeparator, csvCharKeyValuePairMatch, visualizeBlanks);
         }
      }
   }

   /**
    * Note: Values are not encoded to be easy readable - be aware of the pitfalls!
    * <br />
    * Format a PropertyPair collection to a String<br />
    * Output the given Properties-Collection CSV alike, the Properties are separated by commas,<br />
    * e.g "subKey1=37,subKey2=null,subKey3=Vista 5, sp3,"
    * <p>
    * If you have values with '=' or ',' we can't parse it reversivly with parseCSV().
    * @param str
    * @param sorted
    * @param csvCharSeparator
    * @param csvCharKeyValuePairMatch
    */
   public void toCSV(StringBuilder str, boolean sorted, char csvCharSeparator, char csvCharKeyValuePairMatch) {

      if (sorted) {
         List<PropertyPair> list = new ArrayList<PropertyPair>(this.hash.values());
         Collections.sort(list, new PairComparator());
         for (PropertyPair pp : list) {
            pp.toCSV(str, csvCharSeparator, csvCharKeyValuePairMatch);
         }
      }
      else {
         for (String key : this.hash.keySet()) {
            this.hash.get(key).toCSV(str, csvCharSeparator, csvCharKeyValuePairMatch);
         }
      }
   }
   
   /**
    * Parse failures become IllegalArgumentException, with a literal of the input bytes for
    * diagnosis.
    */
   void parse_(byte[] xml) {
      ByteArrayInputStream bis = new ByteArrayInputStream(xml);
      try {
         super.init(new InputSource(bis));
      }
      catch (Exception e) {
         throw new IllegalArgumentException(e.toString() + ": " + XbfParser.createLiteral(xml));
      }
   }

   /**
    * Parses the internal '&lt;pc&gt;' tagged XML format.
    */
   public static PropertyCollection parseXml(String xml) {
      // Null or empty input gives an empty collection without invoking the parser.
      if (xml == null || xml.length() == 0) {
         return parseXml(new byte[0]);
      }
      return parseXml(FennetroConstants.toUtf8Bytes(xml));
   }
   
   public static PropertyCollection parseXml(byte[] xml) {
      PropertyCollection pc = new PropertyCollection();
      if (xml != null && xml.length != 0) {
         pc.parse_(xml);
         pc.checkMarkerKeys(); // __class would be inserted as PropertyPair into map, we prevent this
      }
      return pc;
   }
   
   

   /**
    * Reads the short attribute names k, t, d, ts, f and i. durable is set only for d exactly "1".
    * A <pr> without k yields a null key, which put then hands to the map. The value starts as ""
    * and is filled in by endElement.
    */
   PropertyPair startElementPair(String name, Attributes attrs) {
      String k = attrs.getValue("k");
      String t = attrs.getValue("t");
      String d = attrs.getValue("d");
      String ty = attrs.getValue("ts");
      String f = attrs.getValue("f");
      String i = attrs.getValue("i");

      PropertyPair pp = new PropertyPair(k, "");
      if (t != null) {
         pp.setType(t);
      }
      if (d != null && "1".equals(d)) {
         pp.setDurable(true);
      }
      if (ty != null && ty.length()>0) {
         pp.setTimestamp(ty);
      }
      if (f != null && f.length()>0) {
         pp.setFlag(f);
      }
      if (i != null && i.length()>0) {
         pp.setInfo(i);
      }

      return pp;
   }

   @Override
   public void startElement(String uri, String localName, String name, Attributes attrs) {
      // The pair goes into the map when <pr> opens, before its value is known. endElement later
      // sets the value on the same object, so the mapped entry sees it. The character buffer is
      // reset so text before the <pr> does not end up in the value.
      if ("pr".equals(name)) {
         this.inPr++;
         this.character.setLength(0);

         tmpPair = startElementPair(name, attrs);
         // Here listUnsorted gets every parsed pair, including duplicate keys that the map
         // collapses to the last one.
         if (this.parseUnsorted)
            putU(tmpPair);
         put(tmpPair);
      }
      else if (this.inPr > 0) {
         // nested markup inside a <pr> is kept as raw text of the value
         this.character.append("<").append(name);
         if (attrs != null) {
            int len = attrs.getLength();
            for (int i=0; i<len; i++) {
               this.character.append(" ").append(attrs.getQName(i)).append("=\"").append(attrs.getValue(i)).append("\"");
            }
         }
         this.character.append(">");
      }
   }

   @Override
   public void endElement(String uri, String localName, String name) {
      if ("pr".equals(name)) {
         this.inPr--;
         // The raw text collected since the opening tag, including echoed nested markup and
         // whitespace, becomes the value.
         tmpPair.setValue(this.character.toString());
         this.character.setLength(0);
      }
      else if (this.inPr > 0) {
         // SAX reports a self-closing tag as start plus end, so "<content/>" comes back in the
         // value as "<content></content>". Text is taken as the parser delivers it, with entities
         // already decoded.
         this.character.append("</"+name+">");
      }
   }
   
   private static String toXml(Map<String,PropertyPair> hash, String maybeNull_qos, String maybeNull_updateType, boolean sorted) {
      // Initial capacity is 128 chars per pair.
      XmlBuffer buf = new XmlBuffer(hash.size()*128);
      toXml(buf, hash, maybeNull_qos, maybeNull_updateType, sorted);
      return buf.toString();
   }
   
   public static void toXml(XmlBuffer buf, Map<String,PropertyPair> hash) {
      toXml(buf, hash, null, null, true);
   }
   
   /**
    * Create the props XML structure
    * @param buf
    * @param hash
    * @param maybeNull_qos
    * @param maybeNull_updateType
    */
   private static void toXml(XmlBuffer buf, Map<String,PropertyPair> hash, String maybeNull_qos, String maybeNull_updateType, boolean sorted) {
      // The separator is fixed, so each element goes on its own line indented by two spaces.
      String line_sep = "\n";

      buf.append("<pc>");

      // Markers come before the properties, so parseXml meets them first. This parameter carries
      // clazz.
      if (maybeNull_qos != null) {
         PropertyPair pp = new PropertyPair(KEY_CLAZZ, maybeNull_qos);
         if (line_sep.length() > 0) {
            buf.append(line_sep).append("  ");
         }
         pp.toXml(buf);
      }
      if (maybeNull_updateType != null) {
         PropertyPair pp = new PropertyPair(KEY_UPDATETYPE, maybeNull_updateType);
         if (line_sep.length() > 0) {
            buf.append(line_sep).append("  ");
         }
         pp.toXml(buf);
      }

      if (sorted) {
         List<PropertyPair> list = new ArrayList<PropertyPair>(hash.values());
         Collections.sort(list, new PairComparator());
         for (PropertyPair pp : list) {
            if (line_sep.length() > 0) {
               buf.append(line_sep).append("  ");
            }
            pp.toXml(buf);
         }
      }
      else {
         for (String key : hash.keySet()) {
            PropertyPair pp = hash.get(key);
            if (line_sep.length() > 0) {
               buf.append(line_sep).append("  ");
            }
            pp.toXml(buf);
         }
      }
      if (line_sep.length() > 0) {
         buf.append(line_sep);
      }
      buf.append("</pc>");

   }
   
   @Override
   public String toString() {
      // Unsorted CSV, meaning map key order.
      return toCSVsimple();
   }

   
   public static void main(String [] args) {
      PropertyCollection plistAnswer = PropertyCollection.parseJsonArr(FennetroConstants.readFile("/home/demo/demodroid/cats_auftrag-ub_nichts.json"));
      PropertyPair[] ppaaa = plistAnswer.getAll();
      for (PropertyPair pp : ppaaa) {
         System.out.println(pp.toString());
      }
      PropertyCollection plist = new PropertyCollection();
      plist.put(new PropertyPair("zz", "1"));
      plist.put(new PropertyPair("aa", "1"));
      plist.put(new PropertyPair("bb", "1"));
      plist.put(new PropertyPair("xx", "1"));
      System.out.println("Natural key sorted: " + plist.toCSVsimple(false));
      System.out.println("Sequence as added:  " + plist.toCSVsimple(true));
      
      // Round trip: nested qos markup inside a <pr> comes back as that pair's text value.
      String xml = PropertyCollection.parseXml(
            "<pc> <pr k='qos'>\t <qos>\t  <content/>     <multiSubscribe>false</multiSubscribe>\t  <history numEntries='10' newestFirst='false'/>\t </qos>   </pr></pc>".getBytes()).toXml();
      System.out.println(xml);
      String qos = PropertyCollection.parseXml(xml.getBytes()).getValue("qos", "");
      System.out.println(qos);
      
      // "b" gets "", "c=" gets null, "&comma;" becomes "," and "f=Hallo=Welt" splits at the first
      // '='.
      PropertyCollection qosParsed = PropertyCollection.parseCSVsimple("a=1,b,c=,d=2323,e=&comma;,f=Hallo=Welt,g=,");
      String qosexp = qosParsed.toCSVsimple();
      System.out.println(qosexp);
      System.out.println(qosParsed.toXml());
   }
}
