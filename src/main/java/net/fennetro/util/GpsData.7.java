package net.fennetro.util;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import net.fennetro.poi.PoiContainerManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class GpsData extends GpsDataObjectValue implements GpsDataKeys, GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Serializable, Comparable<GpsData> {
    private static Logger log = LoggerFactory.getLogger("GpsData");
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private final static long GPRS_OUTDATED_NORMAL_RANGE_MS = 5 * 60 * 1000;
    private transient String checksumTransient;
    /**
     * Transient, so Java serialization does not carry the checksum; it is null until set again.
     */
    private transient GpsDataStructureHelper structureHelper = new GpsDataStructureHelper(this);

    public TransferInfo[] getTransferInfos() {
        ArrayList<TransferInfo> result = new ArrayList<>();

        String[] keys = getInfoKeysStartingWith("_transferCsv");
        for (String key: keys) {
            String valueCsv = getInfo(key, "");
            if (valueCsv.length() == 0) {
                log.warn("TransferInfo inside GpsData with invalid _transferCsv ignored: " + makeFennetroString());
                continue;
            }
            // The separators ';' and ':' must match those used by toCSV in addTransferInfo, or
            // stored entries will not parse back.
            TransferInfo ti = TransferInfo.parseCSV(valueCsv, ';', ':');
            result.add(ti);
        }

        TransferInfo[] array = result.toArray(new TransferInfo[result.size()]);
        return array;
    }

    public BlobInfo[] getBlobInfosByMimeType(String mimeType) {
        if (mimeType == null || mimeType.length() == 0) return new BlobInfo[0];
        ArrayList<BlobInfo> result = new ArrayList<>();

        String[] keys = getInfoKeysStartingWith("blobCsv");
        for (String key: keys) {
            String csv = getInfo(key, "");
            if (csv.length() == 0) {
                log.warn("BlobInfo inside GpsData with invalid blobCsv ignored: " + makeFennetroString());
                continue;
            }
            BlobInfo bi = BlobInfo.parseString(csv);
            String mimeType2 = bi.getMimeType();
            // Exact, case-sensitive match on the MIME type.
            if (mimeType.equals(mimeType2)) result.add(bi);
        }

        BlobInfo[] array = result.toArray(new BlobInfo[result.size()]);
        return array;
    }


    /**
     * Sucht in den Poi-Attributen nach einer BlobInfo mit der gegebenen guid und entfernt sie.
     * @return gefundene BlobInfo oder null
     */
    public BlobInfo removeBlobInfoByGuid(String guid) {
        if (guid == null || guid.length() == 0) return null;
        synchronized (valueMapMutex) {
            GpsDataObjectValue poi = getPoi(false);

            if (poi == null) return null;
            for (Map.Entry<String, GpsDataAttribValue> entry: poi.entrySet()) {
                GpsDataAttribValue gdav = entry.getValue();
                if (gdav instanceof BlobInfo) {
                    BlobInfo bi = (BlobInfo) gdav;
                    String guid2 = bi.getGuid();
                    if (guid.equals(guid2)) {
                        // Returning straight after removeDirect removes only the first match and
                        // does not continue the loop after the map changed.
                        poi.removeDirect(entry.getKey());
                        return bi;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return true, wenn entfernt
     */
    public boolean removeBlobInfo(BlobInfo bi) {
        if (bi == null) return false;
        String gpsDataKey = bi.getGpsDataKey();
        // Traditional BlobInfos sit under their own top-level key, while those with a poiInputId
        // sit among the poi attributes (see addBlobInfo). The top-level key is tried first, and
        // the guid search is the fallback.
        String removedCsv = removeTrailingInfo(gpsDataKey);
        if (removedCsv != null) return true;
        BlobInfo blobInfo = removeBlobInfoByGuid(bi.getGuid());
        return (blobInfo != null);
    }


    /**
     * @return zuvor vorhanden gewesener TransferInfo-Csv-String, kann auch null sein
     */
    public String removeTransferInfo(TransferInfo ti) {
        if (ti == null) return null;
        String gpsDataKey = ti.getGpsDataKey();
        return removeTransferInfo(gpsDataKey);
    }

    /**
     * @return zuvor vorhanden gewesener TransferInfo-Csv-String, kann auch null sein
     */
    public String removeTransferInfo(String gpsDataKey) {
        if (gpsDataKey == null) return null;
        String removedCsv = removeTrailingInfo(gpsDataKey);
        return removedCsv;
    }

    public void removeAllTransferInfo() {
        String[] keys = getInfoKeys();
        for (String key: keys) {
            // The prefix "_transfer" is wider than the "_transferCsv" used by getTransferInfos, so
            // every key starting with "_transfer" is removed. The keys are read before the loop,
            // so removing entries does not disturb the iteration.
            if (key.startsWith("_transfer")) {
                removeTrailingInfo(key);
            }
        }
    }

    /**
     * @return "" ohne poiConfig, sonst das Template der poiConfig fuer dieses GpsData
     */
    public String getInstanceMenuLabelTemplate(PoiConfig poiConfig, PoiContainerManager pcm1, PoiContainerManager pcm2) {
        if (poiConfig == null) return "";
        return poiConfig.getInstanceMenuLabelTemplate(this, pcm1, pcm2);
    }

    /**
     * @param keyBase Key, unter dem die BlobInfo als Poi-Attribut abgelegt wird
     * @param bi das Blob-Objekt
     * @param asParent wird nicht ausgewertet
     * @return null bei Fehler, sonst die BlobInfo
     */
    public BlobInfo addBlobInfo(String keyBase, BlobInfo bi, boolean asParent) {
        return addBlobInfo(keyBase, bi);
    }

    public BlobInfo addBlobInfo(String keyBase, BlobInfo bi) {
        if (bi == null) return null;
        if (keyBase == null) return addBlobInfo(bi);
        // The BlobInfo is bound to this GpsData through its guid before it is stored.
        bi.setGuidParent(getGuid());
        boolean ok = addPoiAttrib(keyBase, bi);
        if (ok) return bi;
        return null;
    }

    /**
     *
     * @param bi
     * @param blobDataIsTransient true -> transiente Blob-Daten werden als Base64 persistiert, sonst wird das persistente Base64 entfernt
     * @return
     */
    public BlobInfo addBlobInfo(BlobInfo bi, boolean blobDataIsTransient) {
        if (bi == null) return null;
        if (blobDataIsTransient) {
            // The flag decides whether the blob data is stored as Base64 or whether any stored
            // Base64 is dropped before the BlobInfo is added.
            bi.persistTransientBlobDataToBase64();
        }
        else {
            bi.removePersistentBase64();
        }
        return addBlobInfo(bi);
    }

    /**
     *
     * @param bi
     * @return null bei Fehler, sonst die gespeicherte BlobInfo
     */
    public BlobInfo addBlobInfo(BlobInfo bi) {
        if (bi == null) return null;
        bi.setGuidParent(getGuid());

        String gpsDataKeyWithPrefix;
        // Without a poiInputId, or for the traditional type, the BlobInfo is stored under
        // getGpsDataKey() as a top-level entry. Otherwise it is stored as a poi attribute keyed by
        // the poiInputId.
        if (bi.hasPoiInputId() == false || bi.isTraditionalType()) {
            //traditionell
            gpsDataKeyWithPrefix = bi.getGpsDataKey();
            GpsDataAttribValue attrib = addTrailingInfo(gpsDataKeyWithPrefix, bi);
            // The result of addTrailingInfo is passed on only when it is a BlobInfo; any other
            // result yields null.
            if (attrib instanceof BlobInfo) return (BlobInfo)attrib;
        }
        else {
            //poiInputId vorhanden
            gpsDataKeyWithPrefix = bi.getPoiInputId();
            return addBlobInfo(gpsDataKeyWithPrefix, bi);
        }
        return null;
    }




    /**
     * 
     * @param ti
     * @return null oder die gespeicherte transferInfo
     */
    public TransferInfo addTransferInfo(TransferInfo ti) {
        if (ti == null) return null;
        String keyBase = ti.getGpsDataKey();
        String tiCsv = ti.toCSV(';', ':');
        String transfersCsv = addTrailingInfo(keyBase, tiCsv);
        if (transfersCsv == null) return null;
        // The returned TransferInfo is parsed again from the stored CSV, so it is a new object and
        // not ti itself.
        TransferInfo ti2 = TransferInfo.parseCSV(transfersCsv, ';', ':');
        return ti2;
    }


    @Deprecated
    public String addTrailingInfo(String key, String value) {
        GpsDataAttribFactory gdaf = GpsDataAttribFactory.getInstance();
        GpsDataAttribValue gdav = gdaf.toValue(key, value);

        GpsDataAttribValue rvalue = addTrailingInfo(key, gdav);

        if (rvalue != null) return rvalue.toCsvValue();
        return null; 
    }


    /**
     * Dieser Add macht ein "put" bzw. "=" auf abbildung key->value, es gibt keine Listen dahinter,
     * Ersetzung eines Keys hat also einen Effekt!
     * @param key
     * @param value
     * @return Ergebnis von putInfo(); null bei key=null
     */
    @Deprecated
    public GpsDataAttribValue addTrailingInfo(String key, GpsDataAttribValue value) {
        if (key == null) return null;
        GpsDataAttribValue rvalue;
        synchronized (valueMapMutex) {
            // The poi map cache is reset under the same lock as the write, so no reader sees a
            // cache that predates the new value.
            resetPoiMapCache();
            rvalue = this.putInfo(key, value);
        }

        return rvalue;
    }


    public boolean containsTrailingInfo(String key) {
        if (key == null) return false;
        boolean isContained;
        synchronized (valueMapMutex) {

            Object value = getInfo(key);
            isContained = (value != null);
        }

        return isContained;
    }


    /**
     * Setzt die Info nur, wenn key und value nicht null sind
     * @param key 
     * @param value
     */
    @Deprecated
    public void addTrailingInfoNotNull(String key, String value) {
        if (key == null) return;
        if (value == null) return;

        addTrailingInfo(key, value);
    }

    @Deprecated
    public void setTrailingInfo(Map<String, String> map) {
        synchronized (valueMapMutex) {
            resetPoiMapCache();
            // Replaces all content. Keys missing from the given map are gone afterwards.
            valueMap.clear();
            for (Map.Entry<String, String> entry: map.entrySet()) {
                putInfo(entry.getKey(), GpsDataAttribFactory.getInstance().toValue(entry.getKey(), entry.getValue()));
            }
        }
    }

    @Deprecated
    public String[] getInfoKeys() {
        synchronized (valueMapMutex) {
            // Keys come from the map after preparation for JSON_FLAT, not from valueMap directly.
            // They can therefore include flattened or restructured keys, and building them copies
            // and converts every value.
            Map<String, String> mapStr = this.getInfoMapCsvified();
            Set<String> keys = mapStr.keySet();
            return keys.toArray(new String[keys.size()]);
        }
    }

    /**
     * Alle Pfade, inklusive "std", "poi" und "parent"
     */
    public Set<PathId> getPathIds() {
        return getPathIds(true, true, true);
    }

    /**
     * @param withStd Pfade unter "std" aufnehmen
     * @param withPoi Pfade unter "poi" aufnehmen
     * @param withParent Pfade unter "parent" aufnehmen
     */
    public Set<PathId> getPathIds(boolean withStd, boolean withPoi, boolean withParent) {
        GpsDataAttribValue value = this;
        Set<PathId> result = null;
        PathId pathId = null;
        result = fillPathIds(value, result, pathId, withStd, withPoi, withParent);
        return result;
    }

    /**
     * 
     * 
     * @param value aktueller Wert, bei erstem Aufruf: this
     * @param pathIds aktuelle Menge der akkumulierten Pfade, bei erstem Aufruf: null
     * @param pathIdParent der Parent-Pfad fuer den aktuellen value, bei erstem Aufruf: null
     * @param withStd Sollen die Pfade in "std" und darunter aufgenommen werden?
     * @param wirPoi Sollen die Pfade mit "poi" beginnend, und darunter aufgenommen werden?
     * @param withParent Sollen die Pfade mit "parent" und darunter aufgenommen werden?
     * @return die Liste der Pfade, darunter z.B. die Struktur eines GpsDataObjectValue beschreibend
     */
    protected Set<PathId> fillPathIds(GpsDataAttribValue value, Set<PathId> pathIds, PathId pathIdParent, boolean withStd, boolean wirPoi, boolean withParent) {
        if (pathIds == null) pathIds = new HashSet<PathId>();

        // A plain GpsDataObjectValue is not descended into. It adds one path for the whole object,
        // and its inner keys are not listed. Only GpsData, StdInfo, PoiInfo and ParentInfo are
        // walked further.
        if ((value instanceof GpsDataObjectValue) && 
                (!(value instanceof GpsData)) && 
                (!(value instanceof StdInfo)) && 
                (!(value instanceof PoiInfo)) && 
                (!(value instanceof ParentInfo))) {

            pathIds.add(pathIdParent);
            return pathIds;
        }
        //das muss also ein GpsData, StdInfo, PoiInfo, ParentInfo oder ein einfacher Wert sein

        Map<String, GpsDataAttribValue> map = value.getMap(false);
        // A value without a map entry is a leaf and adds its own path. For a GpsData with an empty
        // map, pathIdParent is still null here, so the set holds a single null entry.
        if (map == null || map.size() == 0) {
            //Blatt
            pathIds.add(pathIdParent);
            return pathIds;
        }

        // Inner nodes are recorded as paths too, besides their leaves, unless containsRootTagsOnly
        // reports true for the path.
        if (pathIdParent != null && pathIdParent.containsRootTagsOnly() == false){
            pathIds.add(pathIdParent);
        }



        Set<Map.Entry<String, GpsDataAttribValue>> entrySet = map.entrySet();
        for (Map.Entry<String, GpsDataAttribValue> entry: entrySet) {
            String key = entry.getKey();
            // objectType is skipped at every depth, not only at the top.
            if ("objectType".equals(key)) continue; //redundante Info, nicht aufnehmen!
            // These three filters apply only at the top level, where pathIdParent is null. A
            // nested key named "std", "poi" or "parent" is still followed.
            if (!withStd && "std".equals(key) && pathIdParent == null) continue; //nur auf oberster Ebene
            if (!wirPoi  && "poi".equals(key) && pathIdParent == null) continue; //nur auf oberster Ebene
            if (!withParent  && "parent".equals(key) && pathIdParent == null) continue; //nur auf oberster Ebene

            PathId pathIdWithKey;
            if (pathIdParent == null)
                pathIdWithKey = new PathId(key);
            else
                pathIdWithKey = pathIdParent.append(key);

            GpsDataAttribValue attribToplevel = entry.getValue();
            fillPathIds(attribToplevel, pathIds, pathIdWithKey, withStd, wirPoi, withParent);
        }

        return pathIds;
    }




    public int getInfoMapSize() {
        Map<String, GpsDataAttribValue> map = getInfoMap();
        return map.size();
    }

    /**
     * wie getInfoMapCsvified, aber mit per PoiKey.toInputIdStripped() gekuerzten Keys
     * @return neue Map
     */
    public Map<String, String> getInfoMapStrippedCsvified(boolean filterMoreKeys) {
        Map<String, String> infoMapCsvified = getInfoMapCsvified();
        Map<String, String> result = new HashMap<String, String>();
        Set<Map.Entry<String, String>> entrySet = infoMapCsvified.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String inputId = entry.getKey();
            // Two keys that strip to the same id collide. The one later in sorted order overwrites
            // the earlier one.
            String strippedInputId = PoiKey.toInputIdStripped(inputId);
            result.put(strippedInputId, entry.getValue());
        }
        return result;
    }

    /**
     * Keine Kopie!
     * @return intern benutzte Darstellung
     */
    private Map<String, GpsDataAttribValue> getInfoMap() {
        synchronized (valueMapMutex) {
            // The lock only covers reading the reference. Callers use the live map without holding
            // valueMapMutex.
            return valueMap;
        }
    }

    @Deprecated
    public Map<String, String> getInfoMapCsvified() {
        return getInfoMapCsvified(GpsDataSerializationOptions.JSON_FLAT);
    }


    /**
     * Liefert eine Kopie der Werte, fuer die Serialisierung vorbereitet; null-Werte werden zu "".
     * @return neue Map, alle GpsDataAttribValue schon in .toCsvValue() umgewandelt
     */
    @Deprecated
    public Map<String, String> getInfoMapCsvified(GpsDataSerializationOptions options) {
        synchronized (valueMapMutex) {
            Map<String, GpsDataAttribValue> valueMap2 = getInfoMapClone();

            prepareLegacyDataForSerialization(options, valueMap2);

            // TreeMap keeps the keys sorted, so getInfoKeys and the key lookups built on it see
            // keys in ascending order.
            Map<String, String> resultMap = new TreeMap<String, String>();
            Set<Map.Entry<String, GpsDataAttribValue>> entrySet = valueMap2.entrySet();
            for (Map.Entry<String, GpsDataAttribValue> entry: entrySet) {
                GpsDataAttribValue value = entry.getValue();
                if (value != null) {
                    String toCsvStr2 = value.toCsvValue();
                    resultMap.put(entry.getKey(), toCsvStr2);
                }
                else {
                    String key = (String) entry.getKey();
                    log.warn("Unexpected GpsData attribId '" + key + "', value is null " + getLogId());
                    // The key stays present with an empty value, so a null value never drops an
                    // attribute from the serialized form.
                    resultMap.put(entry.getKey(), ""); //inhaltslos, Attribut bleibt aber vorhanden
                }
            }

            return resultMap;
        }
    }

    /**
     * Legacy-Formate bzw. flache Gnss-Info: Struktur wird per structureHelper aufbereitet,
     * sonst wird eine fehlende poiUniqueId geraten.
     * @param options
     * @param valueMap2
     */
    protected void prepareLegacyDataForSerialization(GpsDataSerializationOptions options, Map<String, GpsDataAttribValue> valueMap2) {
        if (options.isBeforeJson2023() || options.isFlattenGnssMainInfo()) {
            structureHelper.prepareLegacyDataForSerialization(valueMap2);						
        }
        else {
            // This branch writes a guessed poiUniqueId into this object itself, not into
            // valueMap2. A read such as getInfoMapCsvified or getInfoKeys can therefore change
            // this GpsData.
            if (this.hasPoiUniqueId() == false) {
                String poiConfigId = GpsDataKeys.guessPoiConfigId(this, null);
                if (poiConfigId != null) {
                    this.setPoiUniqueId(poiConfigId);
                }
            }
        }

        if (options.isFlattenGnssMainInfo()) {
            GnssInfo gi = getGnssInfoMain(false);
            if (gi != null) {
                Map<String, GpsDataAttribValue> giMap = gi.getMap(false);
                // Entries of the main GnssInfo overwrite same-named top-level entries in the copy.
                // objectType and fennetroType are then removed, including any top-level entries
                // with those names.
                valueMap2.putAll(giMap);
                valueMap2.remove("objectType");
                valueMap2.remove("fennetroType");
            }
        }
    }

    public Map<String, GpsDataAttribValue> getInfoMapClone() {
        synchronized (valueMapMutex) {
            // Shallow copy. The map is new, but the GpsDataAttribValue objects are shared with
            // this GpsData.
            return new TreeMap<String, GpsDataAttribValue>(this.valueMap);
        }
    }

    public boolean hasInfo(String key) {
        return (getValue(key) != null);
    }

    @Deprecated
    public String putInfo(String key, String value) {
        GpsDataAttribFactory gdaf = GpsDataAttribFactory.getInstance();
        GpsDataAttribValue gdav = gdaf.toValue(key, value);

        GpsDataAttribValue rvalue = putInfo(key, gdav);

        if (rvalue != null) return rvalue.toCsvValue();
        return null;
    }


    @Deprecated
    public GpsDataAttribValue putInfo(String key, GpsDataAttribValue value) {
        return putLegacy(key, value);
    }


    @Deprecated
    public GpsDataAttribValue putInfo(String key, Object value) {
        GpsDataAttribFactory gdaf = GpsDataAttribFactory.getInstance();
        GpsDataAttribValue gdav = gdaf.toValue(key, value);

        GpsDataAttribValue rvalue = putInfo(key, gdav);
        return rvalue;
    }



    /**
     * Funktioniert auch bei Pfaden
     * @param key
     * @return getInfo(key, (String)null);
     */
    @Deprecated
    public String getInfo(String key) {
        return getInfo(key, (String)null);
    }

    /**
     * @param key
     * @return ValueAttrib oder null (bei null oder unbekannt)
     */
    public GpsDataAttribValue getValue(String key) {
        return getInfo(key, (GpsDataAttribValue)null);
    }

    /**
     * @param key
     * @param typeConf
     * @return die Info zum Key als String, bzw. Long, Double oder Boolean ..., fuer null-Fall null
     */
    public Object getInfoTyped(String key, PoiConfig typeConf) {
        if (typeConf == null) return getInfo(key, (String)null);
        String infoStr = getInfo(key, (String)null);
        if (infoStr == null) return null;

        PoiAttribConfig poiAttribConfig = typeConf.getPoiAttribConfig(key);
        if (poiAttribConfig == null || poiAttribConfig.isString()) {
            return infoStr;
        }
        if (poiAttribConfig.isBoolean()) {
            // Values that fail to convert fall back to false, 0L or 0.0 rather than null.
            return FennetroConstants.toBooleanRelaxed(infoStr, false);
        }
        if (poiAttribConfig.isIntegral()) {
            return FennetroConstants.toLong(infoStr, 0L);
        }
        if (poiAttribConfig.isDecimal()) {
            return FennetroConstants.toDouble(infoStr, 0.0);
        }
        return infoStr;
    }

    /**
     * @param prefix der gesuchte gemeinsame Prefix der Keys, z.B. "_transfer"; null oder "" liefert alle Keys
     * @return die passenden Keys
     */
    public String[] getInfoKeysStartingWith(String prefix) {
        ArrayList<String> results = new ArrayList<>();
        String[] infoKeys = getInfoKeys();
        // A null or empty prefix returns every key unfiltered.
        if (prefix == null || prefix.length() == 0) return infoKeys;
        for (String aktKey: infoKeys) {
            if (aktKey.startsWith(prefix)) results.add(aktKey);
        }

        return results.toArray(new String[results.size()]);
    }

    /**
     * @return der erste Key, der auf postfix endet, sonst fallback
     */
    public String getFirstInfoKeyEndingWith(String postfix, String fallback) {
        String[] infoKeys = getInfoKeys();
        for (String aktKey: infoKeys) {
            // Keys are in ascending order, so the first match is the smallest matching key.
            if (aktKey.endsWith(postfix)) {
                return aktKey; 
            }
        }
        return fallback;
    }

    /**
     * Fuer bekannte berechnete Keys (z.B. "_googleLink") den berechneten Wert liefern
     * @param key
     * @return oder null
     */
    public String getWellknownValue(String key) {
        if (key == null) return null;
        if ("_googleLink".equals(key)) {
            String gLink = getGoogleMapsLinkForSms(12, true);
            return gLink;
        }
        return null;
    }


    /**
     * @param key
     * @param defaultValue wird geliefert, wenn nichts gefunden; ist er null, wird auch fuer einen Null-Wert null geliefert
     * @return the value, null or the given default
     */
    public String getInfo(String key, String defaultValue) {
        // Well-known computed keys take precedence. A stored "_googleLink" is never returned,
        // because the link is always computed.
        String skFound = getWellknownValue(key);
        if (skFound != null) return skFound;

        GpsDataAttribValue gdav = getInfo(key, (GpsDataAttribValue)null);
        if (gdav == null) return defaultValue;
        // A stored null value gives null only when no default is passed. With a non-null default,
        // the value's CSV form is returned instead of the default.
        if (defaultValue == null && gdav.isNull()) return null;
        return gdav.toCsvValue();
    }

    /**
     * @param key einfacher Key oder Pfad, z.B. "std.fennetro.pzd.schulName"
     * @param defaultValue wird nicht ausgewertet
     * @return der Wert oder null
     */
    public GpsDataAttribValue getInfo(String key, GpsDataAttribValue defaultValue) {
        synchronized (valueMapMutex) {
            // Path keys are resolved only through getByPath. The legacy lookup applies to plain
            // keys missing from valueMap.
            if (PathId.isPath(key)) {
                PathId pathId = new PathId(key);
                return getByPath(pathId);
            }
            GpsDataAttribValue gdav = (GpsDataAttribValue) valueMap.get(key);
            if (gdav == null) {
                gdav = structureHelper.lookupLegacy(key, null, new GpsDataStructureHelper.LookupOptions(GpsDataStructureHelper.LookupOptions.Context.TRAILING_INFO, false, false));
            }
            return gdav;
        }
    }


    /**
     * @param key
     * @param defaultValue
     * @return raw value if existing, else defaultValue
     */
    public GpsDataAttribValue getInfoRaw(String key, GpsDataAttribValue defaultValue) {
        synchronized (valueMapMutex) {
            // No path resolution and no legacy lookup; only the exact key in valueMap counts.
            GpsDataAttribValue gdav = (GpsDataAttribValue) valueMap.get(key);
            if (gdav == null) return defaultValue;
            return gdav;
        }
    }


    /**
     * Setzt den Wert direkt in die interne Map
     * @param key
     * @param value
     */
    public void putInfoRaw(String key, GpsDataAttribValue value) {
        synchronized (valueMapMutex) {
            // Unlike addTrailingInfo, this writes without calling resetPoiMapCache.
            valueMap.put(key, value);
        }
    }


    /**
     * @param key
     * @param defaultValue wird geliefert, wenn keine BlobInfo gefunden
     * @return die BlobInfo oder defaultValue
     */
    public BlobInfo getInfo(String key, BlobInfo defaultValue) {
        GpsDataAttribValue gdav = getInfo(key, (GpsDataAttribValue)null);
        if (gdav == null) return defaultValue;
        if (gdav instanceof BlobInfo) return (BlobInfo)gdav;
        //ab hier nur, wenn gdav eine Art String darstellt
        if (!(gdav instanceof GpsDataTrivialValue)) 
            return defaultValue;

        BlobInfo bi = BlobInfo.parseString(gdav.toString());
        if (bi != null && bi.hasGuid()) return bi;
        return defaultValue;
    }


    /**
     * "0" -> false, "1" -> true, sonst Boolean.valueOf()
     * @param key
     * @param defaultValue
     * @return
     */
    public boolean getInfo(String key, boolean defaultValue) {
        String value = getInfo(key, (String)null);
        if (value == null) return defaultValue;
        if ("0".equals(value)) return false;
        if ("1".equals(value)) return true;
        // Any text other than "0", "1" or a case-insensitive "true" yields false, not the default.
        // For example, "yes" gives false.
        return Boolean.valueOf(value);
    }

    public int getInfo(String key, int defaultValue) {
        String value = getInfo(key, (String)null);
        if (value == null) return defaultValue;
        // Unlike the long, double and float variants, "true" and "false" are accepted here and
        // give 1 and 0. A value such as "1.5" fails to parse and gives the default.
        if (value.equalsIgnoreCase("true")) return 1;
        if (value.equalsIgnoreCase("false")) return 0;
        try {
            int result = Integer.valueOf(value);
            return result;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * @param key
     * @param defaultValue
     * @return der Wert oder defaultValue, wenn nicht vorhanden oder nicht parsebar
     */
    public long getInfo(String key, long defaultValue) {
        String value = getInfo(key, (String)null);
        if (value == null) return defaultValue;
        try {
            long result = Long.valueOf(value);
            return result;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * @param key
     * @param defaultValue
     * @return
     */
    public double getInfo(String key, double defaultValue) {
        String value = getInfo(key, (String)null);
        if (value == null) return defaultValue;
        try {
            double result = Double.valueOf(value);
            return result;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * @param key
     * @param defaultValue
     * @return
     */
    public float getInfo(String key, float defaultValue) {
        String value = getInfo(key, (String)null);
        if (value == null) return defaultValue;
        try {
            float result = Float.valueOf(value);
            return result;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * @return the Checksum, if this GpsData was received or external.
     */
    String getChecksum() {
        return this.checksumTransient;
    }

    /**
     * @return the Checksum, or "" if none.
     */
    private String getChecksumNotNull() {
        if (this.checksumTransient == null) return "";
        return this.checksumTransient;
    }


    /**
     * @param saveToDb false, wenn dieses GpsData nicht dauerhaft gespeichert werden soll
     */
    public void saveToDb(boolean saveToDb) {
        // Stored as "1" or "0", which getInfo(key, boolean) reads back. A missing entry counts as
        // true.
        String saveToDbStr = (saveToDb)? "1" : "0";
        addTrailingInfo(KEY_DURABLE, saveToDbStr);
    }


    /**
     * Fehlende Info wird als true gewertet
     * @return
     */
    public boolean saveToDb() {
        return getInfo(KEY_DURABLE, true);
    }



    public PropertyCollection toPropertyCollection() {
        Map<String, String> attribMap = makeFennetroMap();

        // makeFennetroMap runs before the lock is taken; only the construction is synchronized.
        synchronized (valueMapMutex) {
            return new PropertyCollection("LocationInfo", attribMap, false);
        }
    }


    public static void main(String[] args) {
        String wrStr;

        wrStr = "$FENNETRO,poiUniqueId=name/fluss,@name/fluss//flussArt=Fließend,@name/fluss//length=15.0,lat=47.124,lon=0.54";
        GpsData gData;
        gData = new GpsData(wrStr);
        String json = gData.toJsonStr(null);
        System.out.println("\n`"+json+"`");


        String flatStr = FennetroConstants.readFile("/home/fennetro/watcheeweb/track/test/spec/json2023/son.flat.json");
        gData = new GpsData(flatStr);
        String jsonVerify = gData.toJsonStr(null);
        System.out.println(jsonVerify);

        FennetroConstants.writeFile("/home/fennetro/watcheeweb/track/test/spec/json2023/son.flat.json", jsonVerify);

        //wie eben, aber als GpsDatas
        String jsonVerify2 = GpsDatas.parseFromJsonArray(flatStr).toJsonArrayStr(null);
        System.out.println(jsonVerify2);
        
        wrStr = "$FENNETRO,poiUniqueId=name/gewaesser,@huawei/gewaesser//behebungdurch=1,lat=47.1,lon=9.17";
        gData = new GpsData(wrStr);
        json = gData.toJsonStr(null);
        System.out.println(json);
        

        double distanceCm = GnssHelper.getDistanceHaversineCM(48.76207239,10.2000858, 48.7620757,10.20009039);
        log.info("Distance cm="+distanceCm);


        // Only with an argument does main go on to parse args[0] as CSV and print it as JSON2023.
        if (args.length == 0) return;

        String csv = args[0];
        gData = new GpsData(csv);
        json = gData.toJsonStr(GpsDataSerializationOptions.JSON2023);
        System.out.println(json);
    }

    public void setTrailingInfoNoneRmc(String csv) {
        Map<String,String> map = CSVToMap(csv);
        setTrailingInfo(map);
    }


    /**
     * Setzt den Empfangszeitstempel auf jetzt, falls noch keiner vorhanden
     * @return der gesetzte Zeitstempel oder null, wenn schon einer vorhanden war
     */
    public String touchReceivedAtTimestampStr() {
        // The timestamp is set only once. A null result tells the caller that an earlier receive
        // time was kept.
        String timestampStr = getReceivedAtTimestampStr();
        if (timestampStr == null) {
            timestampStr = IsoDateParser.getCurrentUTCTimestampT();
            addTrailingInfo("rts", timestampStr);
            return timestampStr;
        }
        return null;
    }

    /**
     * @return null, falls nicht vorhanden
     */
    public String getReceivedAtTimestampStr() {
        return getInfo("rts", (String)null);
    }



    /**
     * @return der geparste Empfangszeitstempel
     */
    public Timestamp getReceivedAtTimestamp() {
        return IsoDateParser.parseTimestamp(getInfo("rts", (String)null));
    }

    /**
     * Ob modifiedTimestamp oder timestampUTCIso
     * @return
     */
    public String getModifiedTimestampStrFallback() {
        if (hasModifiedTimestampStr()) return getModifiedTimestampStr();
        return getTimestampUTCIsoStr();
    }
    public String getModifiedTimestampStr() {
        return getInfo("mts", (String)null);
    }
    public boolean hasModifiedTimestampStr() {
        String mts = getInfo("mts", (String)null);
        return (mts != null && mts.length() > 0);
    }
    public Timestamp getModifiedTimestamp() {
        return IsoDateParser.parseTimestamp(getInfo("mts", (String)null));
    }

    /**
     * Bei vorhandenem letzten Modifikations-Zeitstempel wird dieser geliefert, sonst die CreationTs
     * @return
     */
    public Timestamp getModifiedOrCreationTs() {
        Timestamp mtst = getModifiedTimestamp();
        if (mtst != null) return mtst;
        // Without a modified timestamp, the creation time from getTimestampMillis is used.
        Timestamp cts = new Timestamp(getTimestampMillis());
        return cts;
    }

    /**
     * Ersetzt den bisherigen; null entfernt ihn.
     * @param modifiedTimestamp
     */
    public String setModifiedTimestamp(Timestamp modifiedTimestamp) {
        if (modifiedTimestamp == null) {
            removeTrailingInfo("mts");
            // Removal returns "" rather than null.
            return "";
        }
        String modifiedTimestampStr = IsoDateParser.getIsoTimestampStrT(modifiedTimestamp, true);
        addTrailingInfo("mts", modifiedTimestampStr);
        return modifiedTimestampStr;
    }
    public void setModifiedTimestamp(String mts) {
        if (mts == null) {
            removeTrailingInfo("mts");
            return;
        }
        addTrailingInfo("mts", mts);
    }



    /**
     * @return der Login-Name des letzten Modifizierers oder null
     */
    public String getModifiedByLoginName() {
        return getInfo("modifiedBy", (String)null);
    }

    /**
     * @return true, wenn vorhanden, sonst false
     */
    public boolean hasModifiedByLoginName() {
        String key = getInfo("modifiedBy", (String)null);
        return (key != null && key.length() > 0);
    }

    /**
     * Bei modifiedBy == null oder leer wird Eintrag geloescht
     * @param modifiedBy 
     */
    public void setModifiedByLoginName(String modifiedBy) {
        if (modifiedBy == null || modifiedBy.length() == 0) {
            removeTrailingInfo("modifiedBy");
            return;
        }
        addTrailingInfo("modifiedBy", modifiedBy);
    }

    /**
     * @return true wenn als outdated markiert, invalid, ohne Lat/Lon oder die Location ueber 5 Minuten aelter als der Zeitstempel ist
     */
    public boolean isOutdatedOrNotGpsValid() {
        if (this.isOutdatedGpsData()) return true;
        if(!this.isValid()) return true;
        if(this.hasLatLonNotNull() == false) return true;
        if(this.isLocationOutdated() == true) return true;
        return false;
    }

    public boolean isOutdatedGpsData() {
        return this.getInfo(KEY_OUTDATED, false);
    }

    public boolean isLocationOutdated() {
        // The check fails only when the gap is more than 300000 ms. With a timestamp of 12:10:00
        // and a GPS time of 12:04:59, the gap is 301000 ms, so the location is outdated. A gap of
        // exactly 300000 ms is not.
        return (this.getTimestampMillis() - this.getGpsTimestampMillis() > GPRS_OUTDATED_NORMAL_RANGE_MS);
    }

    /**
     * @return false bei GPRS_OK-Alarm, sonst true bei GPRS_LOST-Alarm oder outdated-Markierung
     */
    public boolean isServerSideDetected() {
        // A GPRS_OK alarm wins over a GPRS_LOST alarm and over the outdated flag.
        if (isGprsOk()) return false;

        return hasAlarmOfType(RuleTypeEnum.GPRS_LOST.toString()) || isOutdatedGpsData();
    }

    /**
     * @return true, when an alarm of the type GPRS_OK is found
     */
    public boolean isGprsOk() {
        return hasAlarmOfType(RuleTypeEnum.GPRS_OK.toString());
    }

    /**
     * Flags this POI that an Alarm of the given type occured
     * @param rte
     */
    public void setAlarm(RuleTypeEnum rte) {
        String triggerType = rte.toAlarmString();
        // A single "alarm" key is used, so a new alarm replaces any earlier one.
        addTrailingInfo("alarm", triggerType);
    }

    /**
     * @return true, when an alarm is set
     */
    public boolean hasAlarm() {
        return (getAlarmType() != null);
    }

    /**
     * @return null when no alarm flag was set or the alarm type as a string when flagged
     */
    public String getAlarmType() {
        return getInfo("alarm", (String)null);
    }

    /**
     * @param nullValue Was soll geliefert werden, wenn kein alarm-type-feld existiert
     * @return nullValue when no alarm flag was set or the alarm type as a string when flagged
     */
    public String getAlarmType(String nullValue) {
        return getInfo("alarm", nullValue);
    }

    /**
     * Entfernt den Alarm, optional unter "originalAlarm" aufbewahrt.
     * @return null wenn keiner existiert, sonst den Wert
     */
    public String removeAlarmType(boolean putAsOriginal) {
        String alarmType = getInfo("alarm", (String)null);
        removeTrailingInfo("alarm");
        // The old value is kept only if an alarm existed, and it overwrites any earlier
        // "originalAlarm".
        if (putAsOriginal && alarmType != null) {
            addTrailingInfo("originalAlarm", alarmType);
        }
        return alarmType;
    }

}
