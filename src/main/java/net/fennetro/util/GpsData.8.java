package net.fennetro.util;
import com.fasterxml.jackson.core.JsonGenerator;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingSibInfo;
import net.fennetro.gis.Coordinate;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * This part of the GpsData class covers geocoding lookups,
 * alarm checks, user data kept only in memory, merging and comparison of records,
 * export preparation, parent-chain handling and the low-level value access.
 */
public class GpsData extends GpsDataObjectValue implements GpsDataKeys, GpsDataKeysTelematic,
       GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Serializable, Comparable<GpsData> {

   private static Logger log = LoggerFactory.getLogger("GpsData");

   // not serialized
   private transient boolean dataSendTransient;
   private transient String userDataTransient;
   private transient Map<String, String> userMapTransient;
   private transient final Object userMapTransientMonitor = new Object();
   private transient Object userObjectTransient;
   private transient PoiConfig poiConfigCached;
   private transient String syncStateTransient;
   private transient GpsDataStructureHelper structureHelper = new GpsDataStructureHelper(this);

   public String getAlarmTypeNotNull() {
      return getInfo("alarm", "");
   }

   public String getTracknameNotNull() {
      return getInfo("t", "");
   }

   /**
    * Used in CSV export: replace comma in trackname by HTML entity replacement
    */
   public String getTracknameCommaescaped() {
      String trackname = getTracknameNotNull();
      // Example: "a,b" becomes "a&comma;b".
      trackname = ReplaceVariable.replaceAll(trackname, ",", "&comma;");
      return trackname;
   }

   /**
    * Used in CSV export: surround trackname with quotes and escape quotes in trackname
    */
   public String getTracknameQuoted() {
      String trackname = getTracknameNotNull();
      // Example: the trackname say "hi" becomes "say &quot;hi&quot;" wrapped in double quotes.
      trackname = ReplaceVariable.replaceAll(trackname, "\"", "&quot;");
      return '"' + trackname + '"';
   }

   public boolean hasDefaultSibGeocoding() {
      GeocodingInfo sib = getGeocodingInfo(KEY_SIBDETAILS);
      if (sib == null) {
         return false;
      }
      return sib.isServerCalculationDone();
   }

   /**
    * Returns the default sib geocoding info if available, else null.
    */
   public GeocodingSibInfo getDefaultTelematicsSibGeocoding() {
      GeocodingInfo geocodingInfo = getGeocodingInfo(KEY_SIBDETAILS);
      if (geocodingInfo == null) {
         return null;
      }
      if (!(geocodingInfo instanceof GeocodingSibInfo)) {
         return null;
      }

      return (GeocodingSibInfo)geocodingInfo;
   }

   /**
    * @return the address info if it exists, else null
    */
   public GeocodingAddrInfo getGeocodingAddrInfo() {
      GeocodingInfo gecoding = getGeocodingInfo("_address");
      if (gecoding instanceof GeocodingAddrInfo) {
         return (GeocodingAddrInfo)gecoding;
      }
      return null;
   }

   /**
    * Set the address info. Removes the address info if the parameter is null.
    *
    * @param addr the address info
    */
   public void setGeocodingAddrInfo(GeocodingInfo addr) {
      if (addr == null) {
         // remove
         GpsDataAttribValue poiGpsDataAttribValue =    getPoi(true /*doCreate*/ );
         poiGpsDataAttribValue.removeDirect("_address");
         return;
      }
      // set or replace
      GpsDataAttribValue poiGpsDataAttribValue =    getPoi(true /*doCreate*/ );
      poiGpsDataAttribValue.putDirect("_address", addr);
   }

   public void putGeocodingInfo(String key, GeocodingInfo geocoding) {
      GpsDataAttribValue poiGpsDataAttribValue =  getPoi(true /*doCreate*/ );
      poiGpsDataAttribValue.putDirect(key, geocoding);
   }

   /**
    * @param key  The geocoding key; a suffix starting at the first "." is cut off.
    *             If no geocoding info is stored directly under the key, it is searched by layer key.
    */
   public GeocodingInfo getGeocodingInfo(String key) {
      PoiInfo poiInfo = getPoi(false /*doCreate*/ );
      if (key == null || key.length() == 0 || poiInfo == null) {
         return null;
      }
      // Only a dot after the first character cuts: "_address.street" becomes "_address", while
      // ".x" stays as it is.
      int pos = key.indexOf("."); // cut suffix
      if (pos > 0) {
         key = key.substring(0, pos);
      }
      GpsDataAttribValue value = getPoi(false/*doCreate*/).getDirect(key);
      if (value instanceof GeocodingInfo) {
         return (GeocodingInfo)value;
      }
      // Falls back to a GeocodingInfo in poi whose layer key equals the cut key.
      return getGeocodingInfoByLayerKey(key);
   }

   /** Search the right GeocodingInfo instance for the key given. */
   public GeocodingInfo getGeocodingInfoByLayerKey(String layerKey) {
      PoiInfo poiInfo = getPoi( /*doCreate*/ false );
      if (layerKey == null || layerKey.length() == 0 || poiInfo == null) {
         return null;
      }

      // The iteration order of the poi keys decides which entry wins when several share a layer
      // key.
      for( String k : poiInfo.keySet() ) {
         GpsDataAttribValue value = poiInfo.getDirect(k);

         if (value instanceof GeocodingInfo) {
            GeocodingInfo geoInfo = (GeocodingInfo)value;
            if( layerKey.equals(geoInfo.getLayerKey()) ) return geoInfo;
         }
      }

      return null; // default
   }

   // reference resolve methods ---------------------------------------------------------

   public String getAddress(String refKey, String lang) {
      GeocodingInfo gecoding = getGeocodingInfo("_address");
      if (gecoding instanceof GeocodingAddrInfo) {
         return ((GeocodingAddrInfo)gecoding).getFormattedAddress(refKey, lang);
      }
      return null;
   }

   public boolean hasAddress() {
      return getInfo("_address", (GpsDataAttribValue)null) != null;
   }

  /**
   * Returns <em>address</em> or "" if it is null.
   *
   * Method does not perform a geocoding request.
   */
   public String getAddressNotNull(String refKey, String lang) {
      String addr = getAddress(refKey, lang);
      return (addr == null) ? "" : addr;
   }

   /**
    * Used in CSV export: surround address with quotes and escape quotes in address
    */
   public String getAddressQuoted(String refKey, String lang) {
      String addr = getAddressNotNull(refKey, lang);
      addr = ReplaceVariable.replaceAll(addr, "\"", "&quot;");
      return '"' + addr + '"';
   }


   /**
    * @return true, if the alarm type equals the given type
    */
   public boolean hasAlarmOfType(String alarmType) {
      if (alarmType == null) return false;
      return alarmType.equals( getAlarmType() );
   }

   public boolean hasAlarmOfType(RuleTypeEnum alarmType) {
      if (alarmType == null) return false;
      return alarmType.equals( getAlarmType() );
   }


   /**
    * @return true, if the alarm is a geofence alarm
    */
   public boolean hasGeofenceAlarm() {
      // A record without an alarm is never a geofence alarm.
      if (!hasAlarm())
         return false;

      return hasAlarmOfType(RuleTypeEnum.GEOFENCE_ENTER) || hasAlarmOfType(RuleTypeEnum.GEOFENCE_LEAVE) ||
             hasAlarmOfType(RuleTypeEnum.GEOFENCE);
   }

   public Coordinate getCoordinate() {
     return getGnssInfoMain(true).getCoordinate();
   }

   /**
    * Helper method which converts the coordinate attributes from
    * the given instance to a GpsData.
    *
    * @param   coordInst The coordinate which attributes were used for conversion.
    * @return  The new GpsData instance with the coordinate attributes from <em>coordInst</em>.
    */
   public static GpsData toGpsData(Coordinate coordInst) {
      // null in, null out.
      if (coordInst == null) return null;

      GpsData ret = new GpsData();
      // Coordinate names the longitude lng, GpsData names it lon; the result is always marked
      // valid.
      ret.setLon(coordInst.getLng());
      ret.setLat(coordInst.getLat());
      ret.setValid(true);
      return ret;
   }

   public void setValid(boolean valid) {
     getGnssInfoMain(true).setValid(valid);
   }


   public boolean isDataSend() {
      return dataSendTransient;
   }

   public void setDataSend(boolean dataSendTransient) {
      this.dataSendTransient = dataSendTransient;
   }

   public String getUserData() {
      return userDataTransient;
   }

   public void setUserData(String userDataTransient) {
      this.userDataTransient = userDataTransient;
   }

   public String addUserDataTransient(String key, String value) {
      // The map is created lazily under the monitor; TreeMap keeps keys sorted and throws on a
      // null key. The previous value for the key is returned.
      synchronized(userMapTransientMonitor) {
         if (userMapTransient == null) {
            userMapTransient = new TreeMap<String, String>();
         }
         return userMapTransient.put(key, value);
      }
   }

   public String getUserDataTransient(String key, String defaultValue) {
      synchronized(userMapTransientMonitor) {
         if (userMapTransient == null) {
            return defaultValue;
         }
         String ret = userMapTransient.get(key);
         // A stored null value also yields the default.
         if (ret == null) return defaultValue;
         return ret;
      }
   }

   public Map<String, String> getUserMapTransient() {
      return userMapTransient;
   }

   public boolean isUserDataTransient(String key, boolean defaultValue) {
      // The default goes in as "true" or "false", so a missing key parses back to it.
      return FennetroConstants.toBooleanRelaxed( getUserDataTransient(key, "" + defaultValue), defaultValue);
   }

   public boolean containsUserDataTransient(String key) {
      synchronized(userMapTransientMonitor) {
         if (userMapTransient == null) {
            return false;
         }
         return userMapTransient.containsKey(key);
      }
   }

   public Object getUserObject() {
      return userObjectTransient;
   }

   public void setUserObject(Object userObjectTransient) {
      this.userObjectTransient = userObjectTransient;
   }

   /**
    * Calculates the distance from this instance to <em>gpsDataInst</em>.
    *
    * @param gpsDataInst  The destination to compute the distance
    * @return             The distance
    */
   public double getDistance(GpsData gpsDataInst) {
      return getGnssInfoMain(true).getDistance(gpsDataInst.getGnssInfoMain(true));
   }

   public PoiConfig getPoiConfig() {
      return poiConfigCached;
   }

   public PoiAttribConfig getPoiAttribConfigPrimaryKey() {
      if (poiConfigCached == null) return null;
      return poiConfigCached.getPoiAttribByObjectId();
   }

   public void setPoiConfig(PoiConfig poiConfig) {
      this.poiConfigCached = poiConfig;
      // A null config clears the cache but leaves the poi key as it is.
      if (poiConfig != null) {
         setPoiKey(poiConfig.getPoiKey());
      }
   }

   public boolean hasSyncState() {
      return syncStateTransient != null && syncStateTransient.length() > 0;
   }

   public String getSyncState() {
      return syncStateTransient;
   }

   public void setSyncState(String syncState) {
      this.syncStateTransient = syncState;
   }

   public int compareTo(GpsData other) {
      // Orders by guid only, so records with the same guid compare as 0 even when equals is false.
      return getGuid().compareTo(other.getGuid());
   }

   public GpsDataDiff getDifferenceFromOlder(GpsData gpsData) {
      return GpsDataDiff.getDifferenceFromOlder(this, gpsData);
   }

   /**
    * Checks if the current instance contains the same values as <em>gpsData</em>.
    *
    * @param gpsData  The other instance to compare with.
    * @return         true if they are the same
    */
   public boolean isSame(GpsData gpsData) {
      if (gpsData == null) {
         return false;
      }

      // equals compares the value maps, so identical maps skip the diff.
      if (this.equals(gpsData)) { // fast equals
         return true;
      }

      // This record is passed as the newer one and gpsData as the older one.
      GpsDataDiff diff = GpsDataDiff.getDifferenceFromOlder(this, gpsData);
      return diff.getDiffSet().size() == 0;
   }

   /**
    * Checks if the current instance contains logically the same values as <em>gpsData</em>.
    *
    * @param gpsData  The other instance to compare with.
    * @return         true if they are the same
    */
   public boolean isLogicallySame(GpsData gpsData) {
      if (gpsData == null) {
         return false;
      }

      if (this.equals(gpsData)) { // fast equals
         return true;
      }

      GpsDataDiff diff = GpsDataDiff.getDifferenceFromOlder(this, gpsData);
      return diff.getLogicalDiffSet().size() == 0;
   }

   /**
    * Merges the *ATTRIBUTES VALUES* of this instance (oldGpsData) into the
    * attributes of the newGpsData. The guid is never copied.
    *
    * @param newGpsData
    * @param keepNewTimestamp   true if the oldTimestamp should not be copied to newGpsData
    */
   public void mergeInto(GpsData newGpsData, boolean keepNewTimestamp) {
      if (newGpsData == null) {
         return;
      }
      // Holds this record's mutex for the whole copy; newGpsData is written only through its own
      // methods.
      synchronized(valueMapMutex) {
         for (String key : valueMap.keySet()) {
            if (key == null) {
               continue;
            }
            // guid is skipped so newGpsData keeps its identity.
            if (key.equals("guid")) {
               continue;
            }
            // With keepNewTimestamp the old ts is still copied when newGpsData has no timestamp of
            // its own.
            if (keepNewTimestamp && key.equals("ts")) {
               // keep newGpsData value
                if (newGpsData.hasTimestamp()) {
                   continue;
                }
            }
            newGpsData.addTrailingInfo(key, this.getInfo(key, (GpsDataAttribValue)null));
         }
      } // synchronized
   }

   /**
    * @param filename        Optional directory path
    * @param postfix         Optional postfix appended after the guid
    * @param withTimestamp   If true the current UTC timestamp is prepended
    * @return The file name ending with ".json"
    */
   public String getFileNameNice(String filename, String postfix, boolean withTimestamp) {
      // null means no directory. Example: ("out", "a", false) gives "out/<guid>_a.json"; with a
      // timestamp, the cleaned current UTC timestamp and "_" come before the guid.
      if (filename == null) filename = "";
      else if (!filename.endsWith("/")) {
         filename += "/";
      }
      StringBuilder sb = new StringBuilder(126);
      if (filename.length() > 0) {
         sb.append(filename);
      }
      if (withTimestamp) {
         sb.append( FennetroConstants.makeValidFileName(IsoDateParser.getCurrentUTCTimestampT(), true) ).append("_");
      }
      sb.append(getGuid());
      if (postfix != null) {
         sb.append("_").append(FennetroConstants.makeValidFileName(postfix, true));
      }
      sb.append(".json");
      return sb.toString();
   }

   public GnssInfoKeys.TalkerId getTalkerId() {
      return getGnssInfoMain(true).getTalkerId();
   }

   public String getTalkerIdStr() {
      return getGnssInfoMain(true).getTalkerIdStr();
   }

   /**
    * Outdated alarm data with a receive timestamp is exported with the receive
    * timestamp and zero speed.
    *
    * @param modifyThis  true to change this instance, false to change a copy
    */
   public GpsData convertGpsDataForExport(boolean modifyThis) {
      boolean outdated = isOutdatedGpsData();
      boolean alarm = hasAlarm();
      // All three conditions must hold; otherwise this instance is returned unchanged whatever
      // modifyThis is.
      if (outdated && alarm && getReceivedAtTimestampStr() != null) {
         GpsData gpsData;
         if (!modifyThis) {
            // The copy is rebuilt from the JSON2023 form, so changing it leaves this record
            // untouched.
            gpsData = new GpsData(toJsonStr(GpsDataSerializationOptions.JSON2023));
         }
         else {
            gpsData = this;
         }
         gpsData.setTimestamp(getReceivedAtTimestampStr(), true);
         gpsData.setSpeedKmh(0.0F);
         return gpsData;
      }
      return this;
   }

   public void setNmeaPrecision(int nmeaPrecision) {
      getGnssInfoMain(true).setNmeaPrecision(nmeaPrecision);
   }

   public String getHeightEllipsoidUnit() {
      return getGnssInfoMain(true).getHeightEllipsoidUnit();
   }

   public boolean hasNmeaPrecision() {
      return getGnssInfoMain(true).hasNmeaPrecision();
   }

   public int getNmeaPrecision() {
      return getGnssInfoMain(true).getNmeaPrecision();
   }

   @Override
   public boolean equals(Object other) {
      // Only valueMap counts; transient fields such as user data, sync state and the cached
      // PoiConfig are ignored.
      synchronized(valueMapMutex) {
         if (other instanceof GpsData) {
            return valueMap.equals(((GpsData)other).valueMap);
         }
         return false;
      }
   }

   public PoiInfo getPoi(boolean doCreate) {
     return structureHelper.getPoi(doCreate);
   }

   public StdInfo getStd(boolean doCreate) {
     return structureHelper.getStd(doCreate);
   }

   public ParentInfo getParent(boolean doCreate) {
     return structureHelper.getParent(doCreate);
   }

   public GpsData getParent(String forIdentifier) {
      return structureHelper.getParent(forIdentifier);
   }

   @Override
   public GpsDataAttribValue format(String key, GpsDataAttribValue value) {
      return value;
   }

   /**
    * Returns the attribute value for the given path.
    *
    * @param path The path for the attribute
    * @param def  The value to return if the attribute is null
    * @return     The internal DataType, so GpsDataObjectValue, GpsDataListValue or AbstractGpsDataAttribValue
    */
   public GpsDataAttribValue lookup(String path, GpsDataAttribValue def) {
      return structureHelper.lookup(path, def,
            new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.JSON2023, false, false));
   }

   /** Looks up the key directly, falls back to the legacy lookup of the structure helper. */
   private GpsDataAttribValue getLegacy(String path) {
      synchronized(valueMapMutex) {
         // The direct key is tried first; the legacy lookup runs only when that key is absent.
         GpsDataAttribValue ret = valueMap.get(path);
         if (ret == null) {
            ret = structureHelper.lookupLegacy(path, null,
                  new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.JSON2023, false, false));
         }
         return ret;
      } // synchronized
   }

   @Override
   protected GpsDataAttribValue getDirect(String key) {
      synchronized(valueMapMutex) {
         return valueMap.get(key);
      }
   }

   private GpsDataAttribValue putLegacy(String key, GpsDataAttribValue value) {
      // Path keys are stored at the end of their path and skip the special cases below.
      if (PathId.isPath(key)) {
         return putLastByPath(new PathId(key), value);
      }
      synchronized(valueMapMutex) {
         // A non-null poiUniqueId goes to its setter and is not stored as an attribute; a null one
         // falls through to the normal put below.
         if ("poiUniqueId".equals(key)) {
            if (value != null) {
               this.setPoiUniqueId(value.asString());
               return value;
            }
         }
         // Keys not taken into the poi object end in putDirect, which throws for anything but a
         // structure key.
         if (!structureHelper.putOldStyleAttribToPoiObject(key, value)) {
            putDirect(key, value);
         }
         if (key.startsWith("@@")) {
            // After a key starting with "@@" is put, the parent chain is reordered so that a
            // parent without guid sits behind its parent with guid.
            reorderGpsDataParentRelations();
         }
         return value;
      }
   }

   /**
    * Only the structure keys are allowed here; a null value removes the key.
    */
   @Override
   public GpsDataAttribValue putDirect(String key, GpsDataAttribValue value) {
      synchronized(valueMapMutex) {
         // GpsData is accepted only under parent or strangeParent, StdInfo only under std and
         // PoiInfo only under poi. These type checks run before the key check so a misplaced value
         // gets its own message.
         if (value instanceof GpsData && !"parent".equals(key) && !"strangeParent".equals(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put with value instance of GpsData is forbidden.\n", new Throwable());
         }
         if (value instanceof StdInfo && !"std".equals(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put with value instance of StdInfo but key = " + key + "\n", new Throwable());
         }
         if (value instanceof PoiInfo && !"poi".equals(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put with value instance of PoiInfo but key = " + key + "\n", new Throwable());
         }
         if (!GpsDataStructureHelper.isStructureKey(key)) {
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT,
                  "Calling GpsData.put is only alowed whith following keys: {std, poi, parent}, >" + key
                  + "< rejected\n", new Throwable());
         }
         // A null value removes the key instead of storing null.
         if (value == null) {
            return valueMap.remove(key);
         }
         // format returns the value unchanged here; an override can convert it before it is
         // stored.
         GpsDataAttribValue formatted = format(key, value);
         return valueMap.put(key, formatted);
      }
   }

   /** Put or remove a value to internal structures by looking at PoiConfig.
    *
    *  @param poiAttribConfig
    *  @param poiConfigMgr
    *  @param newValue is null if remove should be called instead of put.
    */
   public void putOrRemove(PoiAttribConfig poiAttribConfig, PoiConfigManager poiConfigMgr, GpsDataAttribValue newValue) {

      // Reference attributes are stored under their poi key string. Only when that key cannot be
      // calculated do they fall back to the path below, after a warning.
      if (poiAttribConfig.isForeignKeyReference() || poiAttribConfig.isReferenceForeignAttribute()) {
         String uniqueKey = poiAttribConfig.getGpsDataPoiKeyStr();
         if (uniqueKey != null) {
            if (newValue != null && !newValue.isNull()) {
               putInfo(uniqueKey, newValue);
               return;
            }
            else {
               removeTrailingInfo(uniqueKey);
               return;
            }
         }
         else {
            log.warn("Could not calculate gpsDataPoiKeyStr from " + newValue);
         }
      }
      PathId path = poiAttribConfig.getGpsDataPathId(poiConfigMgr);
      // A null value or a value whose isNull() is true removes the path instead of putting it.
      if (newValue != null && !newValue.isNull()) {
         this.put(path, newValue);
      }
      else {
         this.remove(path);
      }
   }

   @Override
   protected GpsDataAttribValue removeDirect(String key) {
      return valueMap.remove(key);
   }

   protected GpsDataAttribValue removeLegacy(String key) {
      // Rejects plain attribute names: the key must be a structure key or contain "@" or "/". A
      // null key passes and yields null.
      if (key != null && !GpsDataStructureHelper.isStructureKey(key) && key.indexOf("@") == -1 && key.indexOf("/") == -1) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Calling GpsData.removeLegacy with keys, "+
               "that do not have at least one of following characters: {',', '.', '@'} is forbidden.\n" +
               "Key: " + key + ", GpsData: " + this
               , new Throwable());
      }
      return removeLegacy(key,
            new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.JSON2023, false, true));
   }

   /** Support old and new format of GpsData to remove from maps. */
   protected GpsDataAttribValue removeLegacy(final String key, GpsDataStructureHelper.LookupOptions options) {
      if (key == null) {
         return null;
      }
      synchronized(valueMapMutex) {
         GpsDataAttribValue removed = null;
         if (PathId.isPath(key)) {
            removed = removeLastByPath(new PathId(key));
         }
         if (removed != null) {
            return removed;
         }
         if (!GpsDataStructureHelper.isStructureKey(key)) {
            // Sets remove on the caller's options object, so the lookup removes what it finds.
            options.remove = true;
            removed = structureHelper.lookupLegacy(key, null, options);
         }
         if (removed != null) {
            return removed;
         }
         return valueMap.remove(key);
      }
   }

   @Override
   public void writeValue(JsonGenerator gen, GpsDataSerializationOptions opts) throws IOException {
      gen.writeStartObject();
      // Only valueMap is written, so transient fields never reach JSON.
      GpsDataAttribFactory.getInstance().writeMap(gen, this.valueMap, opts, null/*include*/);
      gen.writeEndObject();
   }

   public String toCsvValue() {
      return makeFennetroString();
   }

   @Override
   public Object toObjectRaw() {
      // Returns the internal map itself, not a copy.
      return valueMap;
   }

   /**
    * Moves a parent without guid behind its own parent, if that one has a guid.
    */
   public void reorderGpsDataParentRelations() {
      GpsData gpsData = this;
      GpsData parent = gpsData.getParent(false);

      while (parent != null) {
         GpsData parentParent = parent.getParent(false);
         if (parent.getGuid() == null && parentParent != null && parentParent.getGuid() != null) {
            gpsData.putDirect("parent", parentParent);
            parent.putDirect("parent", parentParent.getParent(false));
            parentParent.putDirect("parent", parent);
         }
         gpsData = parent;
         parent = parentParent;
      }
   }

   /**
    * Keeps only the parents configured for this poi in the parent chain,
    * all other parents are moved to the strangeParent chain in std.
    */
   public void reorderGpsDataParentRelations(PoiConfigManager poiConfigManager) {
     if (poiConfigManager == null) {
        reorderGpsDataParentRelations();
       return;
     }
     PoiConfig poiConfig = poiConfigManager.getPoiConfig(getPoiUniqueId());
     if (poiConfig == null) {
       return;
     }

     ArrayList<GpsDataAttribValue> futureStrangeParentArr = new ArrayList<GpsDataAttribValue>();
     GpsDataAttribValue endParent = this;

     // End => search for the last parent which has no parent
     while( endParent != null ) {
        GpsDataAttribValue parent = endParent.getDirect("parent");
        if( parent == null ) break;
        endParent = parent;
     }

     // Follow the strangeParent chain starting in std and append it to the parent chain
     GpsDataAttribValue strangeParent;
     GpsDataAttribValue std = getStd( false );
     // The first strangeParent hangs in std and each further one in the previous strange parent,
     // so the walk moves from std to each element it finds.
     while( std != null ) {
        strangeParent = std.getDirect("strangeParent");
        if( strangeParent != null ) {
           futureStrangeParentArr.add( strangeParent );
           std.removeDirect("strangeParent");
           endParent.putDirect( "parent", strangeParent );
           endParent = strangeParent;
        }
        std = strangeParent;
     }
     // Drops any remaining std.strangeParent entry so the strange chain is rebuilt only from
     // newStrangeParentArr.
     remove(toStdPathId("std.strangeParent"));

     List<PoiConfig> optParentArr = poiConfigManager.getParentPoiConfigArr(poiConfig);
     // LinkedHashSet keeps insertion order and drops duplicates by GpsData.equals, which compares
     // values, so two parents with identical values count once.
     LinkedHashSet<GpsData> newStrangeParentArr = new LinkedHashSet<GpsData>();
     LinkedHashSet<GpsData> newPreservedGpsDataSet = new LinkedHashSet<GpsData>();
     // The set starts with this record, so the walk below never unlinks it and the rebuilt chain
     // starts with it.
     newPreservedGpsDataSet.add(this); // THIS is the beginning

     for( PoiConfig o: optParentArr ) {
        String parentPoiUniqueId = o.getPoiUniqueId();
        GpsData gp = getParent(o.getPoiUniqueId());
        if( gp != null ) newPreservedGpsDataSet.add(gp);
     }
     optParentArr.add(0,  poiConfig);

     GpsData parent = getParent(false);
     GpsData gpsData = this;
     GpsData remove = null;

     while( parent != null ) {
        if( !newPreservedGpsDataSet.contains(parent) ) {
          // Unlinks the parent from the chain and clears its own parent link, so the strange chain
          // built below does not pull preserved parents along.
          newStrangeParentArr.add( remove = parent );
          gpsData.putDirect( "parent", parent.getParent(false) );
          parent = parent.getParent(false);
          remove.putDirect( "parent", (GpsDataAttribValue)null);
        } else {
           gpsData = parent;
           parent = parent.getParent(false);
        }
     }

     // create strangeParents from the removed parents
     if( newStrangeParentArr.isEmpty() == false ) {
        // A warning is written only when the count differs from the number of strange parents
        // taken in above.
        if( newStrangeParentArr.size() != futureStrangeParentArr.size() )
           log.warn("Mark following parents as strangeParents:" + newStrangeParentArr);
        GpsDataAttribValue parentStart = getStd( true /*doCreate*/ );
        // Rebuilds the strange chain: std points to the first removed parent, and each one points
        // to the next through its strangeParent key.
        for( GpsData z: newStrangeParentArr ) {
           parent = z;
           parentStart.putDirect("strangeParent", parent);
           parentStart = parent;
        }
     }

     gpsData = this;

     // Now rebuild the chain of all remaining parents
     for( GpsData z : newPreservedGpsDataSet ) {
        gpsData.putDirect("parent", z);
        gpsData = z;
     }

     // terminate the chain
     gpsData.putDirect("parent", (GpsDataAttribValue)null);
  }
}
