/*
 * Stores one key=value property in a single HashMap keyed by the I_FennetroProperty entry names,
 * and exposes typed getters and setters over it. Getters read through getOrDefault, which returns
 * a stored object in its string form, or a default when the entry is absent. The key and the
 * legacy key are linked. A legacy key starting with "accountAttribute/" marks a visible attribute,
 * and for such a property setValue parses the text as a PropertyPair and stores its typed value
 * plus a PoiAttribConfig. Conversion to GpsData and JSON goes through the
 * FennetroPropertyConverter singleton.
 */
package net.fennetro.xbservice.account;

import java.sql.Timestamp;
import java.util.HashMap;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PropertyPair;

/**
 * Represent of a fenneTro property, its entries are held in a map.
 */
public class FennetroProperty2023 implements I_FennetroProperty {
   /**
    * Entries are keyed by the I_FennetroProperty names; most values are strings, but VALUE can hold
    * any typed object and POIATTRIBCONFIG a PoiAttribConfig.
    */
   private HashMap<String, Object> map = new HashMap<>();
   
   public GpsData toGpsData() {
      return FennetroPropertyConverter.instance().toGpsData(this);
   }
 
   public static FennetroProperty2023 fromGpsData(GpsData gpsData) {
      return FennetroPropertyConverter.instance().toFennetroProperty(gpsData, null);
   }

   public String toJson2023() {
      return toGpsData().toJsonStr(null);
   }
   
   /**
    * The key is copied before the value because setValue checks visibility through getKeyLegacy,
    * which falls back to the key just set. A null value in arg leaves the current value in place,
    * since setValueObj ignores null.
    */
   public void getFromArgument(I_FennetroProperty arg) {
      if (arg == null) return;
      setGuid(arg.getGuid());
      setKey(arg.getKey());
      setValue(arg.getValue());
      setCreationTs(arg.getCreationTs());
      setModifiedTs(arg.getModifiedTs());
   }

   /**
    * The value is handed over as text, "" when none is stored, so typed values reach arg in their
    * toString form.
    */
   public void fillToArgument(I_FennetroProperty arg) {
      if (arg == null) return;
      arg.setGuid(getGuid());
      arg.setKey(getKey());
      arg.setValue(getValueStr(""));
      arg.setCreationTs(getCreationTs());
      arg.setModifiedTs(getModifiedTs());
   }

   /**
    * Non-string entries, such as a typed VALUE or a PoiAttribConfig, are returned through
    * toString. A missing or null entry gives defaultValue, which callers may pass as null.
    */
   private String getOrDefault(String key, String defaultValue) {
      Object value = map.get(key);
      if (value == null) return defaultValue;
      if (value instanceof String) return (String)value;
      return value.toString();
   }

   @Override
   public PropertyPair toPropertyPair() {
      // Creates and stores a PoiAttribConfig when none exists yet, so this call can change the
      // map.
      PoiAttribConfig poiAttribConfig = getPoiAttribConfig(true);
      PropertyPair pair = poiAttribConfig.toPropertyPair(getKeyLegacy(), getValueStr(""));
      pair.setUserString(getPropertyTypeStr());
      return pair;
   }

   @Override
   public String getGuid() {
	      return getOrDefault("guid", "");
   }

   @Override
   public void setGuid(String arg) {
	   map.put("guid", arg);
   }

   public boolean hasPoiUniqueId() {
      // Null is passed as the default so that an absent id can be told apart from the
      // POIUNIQUEID_PROPERTY fallback that getPoiUniqueId returns.
      return getOrDefault("poiUniqueId", null) != null;
   }

   public String getPoiUniqueId() {
      return getOrDefault("poiUniqueId", POIUNIQUEID_PROPERTY);
   }

   public void setPoiUniqueId(String poiUniqueId) {
      // Null or blank input removes the entry and other input is stored trimmed, so an entry
      // present in the map is never blank.
      if (poiUniqueId == null) {
         map.remove("poiUniqueId");
         return;
      }
      poiUniqueId = poiUniqueId.trim();
      if (poiUniqueId.length() == 0) {
         map.remove("poiUniqueId");
         return;
      }
      map.put("poiUniqueId", poiUniqueId);
   }

   @Override
   public String getKey() {
      return getOrDefault(KEY, "");
   }
   
   /**
    * @return The attribute ID without token specialization
    */
   public String getAttribId() {
      // For example "accountAttribute/&aKey" gives "aKey". The prefix is stripped first, so '&' is
      // removed only when it leads what remains.
      String attribId = getKey();
      if (attribId.startsWith("accountAttribute/")) {
         // strip the prefix name
         attribId = attribId.substring("accountAttribute/".length());
      }
      if (attribId.startsWith("&")) {
         // strip the token specialization
         attribId = attribId.substring(1);
      }
      return attribId;
   }

   @Override
   public void setKey(String arg) {
      map.put(KEY, arg);
   }

   public String getKeyLegacy() {
      // Falls back to the plain key when no legacy key is stored, so a key set only through setKey
      // still decides isVisibleAttribute.
      String keyLegacy = getOrDefault(KEY_LEGACY, "");
      if (keyLegacy == null || keyLegacy.length() == 0) keyLegacy = getKey();
      return keyLegacy;
   }

   /**
    * <p>
    * Set the legacy key. If the key starts with "accountAttribute/" the key is also set, without this prefix and without a leading "&amp;".
    *
    */
   public void setKeyLegacy(String key) {
      // A null or empty key is ignored and leaves the stored legacy key as it was.
      if (key == null || key.length() == 0) {
         return;
      }
      else if (key.startsWith("accountAttribute/")) {
         // strip the prefix name
         String attrId = key.substring("accountAttribute/".length());
         // "accountAttribute/&aKey" stores KEY "aKey" and keeps the full string as the legacy key.
         // A key without the prefix leaves KEY untouched.
         setKey(attrId.startsWith("&") ? attrId.substring(1) : attrId);
      }
      map.put(KEY_LEGACY, key);
   }

   /**
    * Is this an account attribute?
    */
   public boolean isVisibleAttribute() {
      String key = getKeyLegacy();
      return key == null ? false : key.startsWith("accountAttribute/");
   }
   
   /**
    * Adds or removes the "accountAttribute/" prefix of the legacy key.
    * 
    * @param visible
    */
   public void setVisibleAttribute(boolean visible) {
      String key = getKeyLegacy();
      if (key.length() == 0) key = getKey();
      if (key.length() > 0) {
         if (visible) {
            if (!key.startsWith("accountAttribute/")) {
               // Making "aKey" visible stores the legacy key "accountAttribute/aKey", and
               // setKeyLegacy also rewrites KEY to "aKey".
               key = "accountAttribute/" + key;
               setKeyLegacy(key);
            }
         }
         else {
            if (key.startsWith("accountAttribute/")) {
               // The bare legacy key is stored. KEY keeps its value, because setKeyLegacy only
               // updates KEY for prefixed keys.
               key = key.substring("accountAttribute/".length());
               setKeyLegacy(key);
            }
         }
      }
   }

   public boolean hasValue() {
	   // Only the presence of VALUE is checked, so an empty string still counts as a value.
	   if (map.get(VALUE) == null)
		   return false;
	   return true;
   }

   @Override
   public String getValue() {
      return getValueStr("");
   }

   @Override
   public void setValue(String value) {
      setValueObj(value);
   }

   /**
    * Typed values such as numbers or booleans come back in their toString form.
    */
   public String getValueStr(String defaultReturn) {
	   Object value = getValueObj();
	   if(value == null)
		   return defaultReturn;
	   
       return value.toString();
   }
   
   public void fill(PropertyPair prop) {
      if (prop == null) return;
      // The config is created here if it is missing, and is then filled from the pair before its
      // id and poiUniqueId are overwritten below.
      PoiAttribConfig poiAttribConfig = getPoiAttribConfig(true);
      PoiAttribConfig.fillFromPropertyPair(prop, poiAttribConfig);
      // store the attribute name, to see in the visual list
      String attrId = prop.getKey();
      if (attrId.startsWith("accountAttribute/")) {
         // strip the prefix name
         attrId = attrId.substring("accountAttribute/".length());
      }
      if (attrId.startsWith("&")) {
         // strip the token specialization
         attrId = attrId.substring(1);
      }
      poiAttribConfig.setId(attrId);
      // When no poiUniqueId is set, this gives POIUNIQUEID_PROPERTY.
      poiAttribConfig.setPoiUniqueId(getPoiUniqueId());
      
      Object pptObj = prop.getValueTyped();
      // setValueRaw is used instead of setValueObj, because for a visible attribute setValueObj
      // would call fill again. A null typed value leaves the old value in place.
      setValueRaw(pptObj);
      setPoiAttribConfig(poiAttribConfig);
   }
   
   public void setValueRaw(Object value) {
	   if(value == null)
		   return;
	   // Null is ignored rather than removing VALUE, so once a value is set it can only be
	   // replaced.
	   map.put(VALUE, value);
   }
   
   public Object getValueObj() {
	   Object value = map.get(VALUE);
	   if(value == null)
		   return value;
       // object: Object, string, number, Array, boolean, null
       // array: Array() of ...
	   return value;
   }
   
   public void setValueObj(Object value) {
	   if(value == null)
		   return;
	   // Visibility depends on the keys already stored, so set the key or legacy key before the
	   // value. For a visible attribute the text is not kept: fill stores the parsed pair's typed
	   // value and config.
	   if (isVisibleAttribute()) {
		   PropertyPair prop = PropertyPair.parse((value == null) ? "" : value.toString());
	       fill(prop);
	       return;
	   }
	   else {
		   setValueRaw(value);
	   }
   }

   @Override
   public Timestamp getCreationTs() {
      return IsoDateParser.parseTimestamp(getCreationTsStr());
   }

   public String getCreationTsStr() {
      return getOrDefault(TIMESTAMP, "");
   }

   @Override
   public void setCreationTs(Timestamp timestamp) {
      // Stored as an ISO string, which getCreationTs parses back through IsoDateParser.
      String timestampStr = IsoDateParser.getIsoTimestampStrT(timestamp, true);
      map.put(TIMESTAMP, timestampStr);
   }

   /**
    * The string is stored as given and is parsed only when getCreationTs is called.
    */
   public void setCreationTs(String timestampStr) {
      map.put(TIMESTAMP, timestampStr);
   }
   
   @Override
   public Timestamp getModifiedTs() {
      return IsoDateParser.parseTimestamp(getModifiedTsStr());
   }

   public String getModifiedTsStr() {
      return getOrDefault(MODIFIED_TIMESTAMP, "");
   }

   @Override
   public void setModifiedTs(Timestamp timestamp) {
      String timestampStr = IsoDateParser.getIsoTimestampStrT(timestamp, true);
      map.put(MODIFIED_TIMESTAMP, timestampStr);
   }

   /**
    * As with creation time, the string is stored as given and parsed only in getModifiedTs.
    */
   public void setModifiedTs(String timestampStr) {
      map.put(MODIFIED_TIMESTAMP, timestampStr);
   }

   public FennetroPropertyType getPropertyType() {
      // Enum valueOf throws IllegalArgumentException when the stored name is no
      // FennetroPropertyType constant.
      FennetroPropertyType type = FennetroPropertyType.valueOf(getOrDefault(PROPERTY_TYPE, FennetroPropertyType.GenericProperty.toString()));
      return (type == null) ? FennetroPropertyType.GenericProperty : type;
   }

   public String getPropertyTypeStr() {
      FennetroPropertyType type = getPropertyType();
      return (type != null) ? type.toString() : FennetroPropertyType.GenericProperty.toString();
   }

   /**
    * Null is ignored. Otherwise the type also supplies a poiUniqueId and a parent poiUniqueId, but
    * only where none is set yet. Ids set before this call therefore win, and ids set after it
    * replace the type's.
    */
   public void setPropertyType(FennetroPropertyType type) {
      if (type != null) {
         map.put(PROPERTY_TYPE, type.toString());
      }
      else {
         return;
      }
      if (!hasPoiUniqueId()) {
         setPoiUniqueId(type.getPoiUniqueId());
      }
      if (!hasParentPoiUniqueId() && type.hasParentPoiUniqueId()) {
         setParentPoiUniqueId(type.getParentPoiUniqueId());
      }
   }

   public boolean hasParentPoiUniqueId() {
      // Presence means a non-blank value was stored, because setParentPoiUniqueId removes the
      // entry for null or blank input.
      return map.containsKey(PARENT_POIUNIQUE_ID);
   }

   public String getParentPoiUniqueId() {
      return getOrDefault(PARENT_POIUNIQUE_ID, "");
   }

   public void setParentPoiUniqueId(String poiUniqueId) {
      if (poiUniqueId == null) {
         map.remove(PARENT_POIUNIQUE_ID);
         return;
      }
      poiUniqueId = poiUniqueId.trim();
      if (poiUniqueId.length() == 0) {
         map.remove(PARENT_POIUNIQUE_ID);
         return;
      }
      map.put(PARENT_POIUNIQUE_ID, poiUniqueId);
   }
   
   public boolean hasParentGuid() {
      return map.containsKey(PARENT_GUID);
   }

   public String getParentGuid() {
      return getOrDefault(PARENT_GUID, "");
   }

   public void setParentGuid(String parentGuid) {
      map.put(PARENT_GUID, parentGuid);
   }

   /**
    * Returns the stored config in its toString form, or "" when none is set.
    */
   public String getPoiAttribConfigStrX() {
      return getOrDefault(POIATTRIBCONFIG, "");
   }

   /**
    * Does nothing.
    */
   public void setPoiAttribConfigX(String json) {
   }

   /**
    * Assign the optional PoiAttribConfig, a null argument is ignored.
    */
   public void setPoiAttribConfig(PoiAttribConfig poiAttribConfig) {
      if (poiAttribConfig == null) return;
      map.put(POIATTRIBCONFIG, poiAttribConfig);
   }

   /**
    * Get the optional PoiAttribConfig POJO, see {@link #setPoiAttribConfig(PoiAttribConfig)}
    * 
    * @param createWhenNull If true and none exists we create one. The default PoiUniqueId is the configured PoiUniqueId, the others are default values
    * @return The POJO or null if none set (and not created)
    */
   public PoiAttribConfig getPoiAttribConfig(boolean createWhenNull) {
	  // An entry that is not a PoiAttribConfig counts as absent, and is replaced when
	  // createWhenNull is true.
	  Object poiAttribConfig = map.get(POIATTRIBCONFIG);
      if ((poiAttribConfig instanceof PoiAttribConfig)) return (PoiAttribConfig)poiAttribConfig;
      if (createWhenNull) {
         PoiAttribConfig poiAttribConfigNew = new PoiAttribConfig();
         // The new config takes this property's current poiUniqueId, so set that id before the
         // config is first created.
         poiAttribConfigNew.setPoiUniqueId(getPoiUniqueId());
         map.put(POIATTRIBCONFIG, poiAttribConfigNew);
         return poiAttribConfigNew;
      }
      return null;
   }

   public String dump() {
	   return getKey() + "=" +getValueObj();
   }
   
   public static void main(String[] args) {
      
      // Builds a visible account property and prints its GpsData JSON, then its PropertyPair as
      // JSON and as CSV. The legacy key is set before the value so that setValueObj already treats
      // the property as visible and parses the value text.
      FennetroProperty2023 prop = new FennetroProperty2023();
      
      prop.setCreationTs("2024-01-31T12:45:51Z");
      prop.setKeyLegacy("accountAttribute/&aKey");
      prop.setValueObj("k=accountAttribute/&aKey,t=bool,v=true");
      prop.setParentGuid("father");
      prop.setPoiUniqueId(FennetroPropertyType.AccountProperty.getPoiUniqueId());
      prop.setParentPoiUniqueId(FennetroPropertyType.AccountProperty.getParentPoiUniqueId());
      String json2023 = prop.toGpsData().toJsonStr(null);
      System.out.println(json2023);
      
      PropertyPair pair = prop.toPropertyPair();
      System.out.println(pair.toJson(2));

      System.out.println(pair.toCSV());
   }

   @Override
   public FennetroProperty2023 getFennetroProperty() {
      return this;
   }

   @Override
   public void setFennetroProperty(FennetroProperty2023 arg) {
   }

}
