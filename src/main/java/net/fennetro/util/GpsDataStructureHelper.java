/*
 * Maps between two layouts of the attributes of one GpsData: a flat layout whose keys may carry a
 * poiUniqueId prefix ("@id//key" or "@@id//key"), and a sectioned layout with a "poi" section, a
 * "std" section and a chain of "parent" entries. Each parent is itself a GpsData with its own
 * sections and parent. putOldStyleAttribToPoiObject sorts an incoming flat attribute into the
 * right section or parent. lookupLegacy resolves a flat key back through poi, parents, std and
 * GNSS info. prepareLegacyDataForSerialization and getInfoMapCsvified flatten the sections again.
 * The wrapped GpsData is the only state, and every read and write goes through it.
 */
package net.fennetro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingFactory;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.rtk.GnssDeviceRole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that abstracts from the data structure (poi, std and parent sections) in GpsData.
 */
public class GpsDataStructureHelper implements GpsDataKeys {

	private static Logger log = LoggerFactory.getLogger("GpsDataStructureHelper");

	/**
	 * The wrapped data that all section reads and writes go to; it is set once in the constructor.
	 */
	private GpsData gpsData;

	public GpsDataStructureHelper(GpsData gpsData) {
		this.gpsData = gpsData;
	}

	/**
	 * Returns the PoiInfo stored under "poi", creating and storing one only when the key is absent
	 * and create is set. A value of another type is logged with a stack trace and null is
	 * returned, and that value stays in place, so even create=true will not replace it.
	 */
	public PoiInfo getPoi(boolean create) {
		GpsDataAttribValue genericVal = this.gpsData.getRaw("poi");

		if (genericVal instanceof PoiInfo) {
			return (PoiInfo) genericVal;
		}

		if (genericVal == null) {

			if (create) {
				PoiInfo result = new PoiInfo(this.gpsData);
				this.gpsData.putRaw("poi", result);
				return result;
			} else {
				return null;
			}
		}

		log.error(this.gpsData.getClass().getSimpleName() + " contains object of wrong type under key 'poi': " + genericVal
				+ ", class=" + genericVal.getClass().getName() + ". Guid: \n " + this.gpsData.getGuid(), new Throwable());
		return null;
	}

	/**
	 * Same contract as getPoi for the "std" section: existing StdInfo returned, created only when
	 * absent and create is set, wrong type logged and null returned.
	 */
	public StdInfo getStd(boolean create) {
		GpsDataAttribValue genericVal = this.gpsData.getRaw("std");

		if (genericVal instanceof StdInfo) {
			return (StdInfo) genericVal;
		}

		if (genericVal == null) {

			if (create) {
				StdInfo result = new StdInfo();
				this.gpsData.putRaw("std", result);
				return result;
			} else {
				return null;
			}
		}

		log.error(this.gpsData.getClass().getSimpleName() + " contains object of wrong type under key 'std': " + genericVal
				+ ", class=" + genericVal.getClass().getName() + ". Guid: \n " + this.gpsData.getGuid(), new Throwable());

		return null;
	}

	/**
	 * Same contract for the direct parent, except that a new ParentInfo is stored with putDirect
	 * rather than putRaw.
	 */
	public ParentInfo getParent(boolean create) {
		GpsDataAttribValue genericVal = this.gpsData.getRaw("parent");

		if (genericVal == null) {
			if (create) {
				ParentInfo result = new ParentInfo();
				this.gpsData.putDirect("parent", result);
				return result;
			} else {
				return null;
			}
		} else if (genericVal instanceof ParentInfo){
			return (ParentInfo) genericVal;
		}

		log.error(this.gpsData.getClass().getSimpleName() + " contains object of wrong type under key 'parent': " + genericVal
				+ ", class=" + genericVal.getClass().getName() + ". Guid: \n " + this.gpsData.getGuid(), new Throwable());

		return null;
	}

	/**
	 * returns the nearest ParentInfo with the specified poiUniqueID, the nearest ParentInfo at all for an empty id,
	 * or null if not found
	 */
	public ParentInfo getParent(String poiUniqueId) {

		// Walks the parent chain from the direct parent upward; each ParentInfo is a GpsData, so
		// its own getParent(false) gives the next link. poiUniqueId must not be null, because
		// endsWith and isEmpty are called on it.
		GpsData current = this.gpsData;

		while (current != null)  {

			ParentInfo info = current.getParent(false);

			current = info;

			if (info != null) {
				String infoUniqueId = info.getPoiUniqueId();
				// A requested id ending in "//guid" is compared with the stored id plus that
				// suffix, so a request for "a/b//guid" matches a parent whose stored id is "a/b".
				if (infoUniqueId != null && poiUniqueId.endsWith("//guid")) {
					infoUniqueId = infoUniqueId + "//guid";
				}
				if (poiUniqueId.isEmpty() || poiUniqueId.equals(infoUniqueId)) {
					return info;
				}
			}

		}

		return null;
	}

	/**
	 * Pushes a fresh ParentInfo in as the direct parent and hangs the previous direct parent under
	 * it, so the old chain moves one level up.
	 */
	public ParentInfo insertNewParent() {

		ParentInfo existing = getParent(false);
		if (existing == null) {
			return getParent(true);
		}

		// The key must be removed first, because getParent(true) creates a new entry only when
		// "parent" is absent; without this it would return the existing parent.
		this.gpsData.removeDirect("parent");
		ParentInfo info = getParent(true);
		info.putDirect("parent", existing);
		return info;
	}

	/**
	 * Appends a fresh ParentInfo at the far end of the chain: the loop leaves last at the topmost
	 * existing parent, or null when there is none, in which case the new parent goes directly on
	 * this data.
	 */
	public ParentInfo addNewParent() {

		GpsData current = this.gpsData;
		GpsData last = null;

		while (current != null)  {

			current = current.getParent(false);

			if (current == null) {
				break;
			} else {
				last = current;
			}
		}

		return ((last == null) ? this.gpsData : last).getParent(true);
	}

	/**
	 * Resolves a prefixed key to the parent whose poiUniqueId it names, then looks up the key with
	 * its prefix stripped inside that parent. Returns null for an empty key, an empty id or no
	 * matching parent.
	 */
	protected GpsDataAttribValue getParentLegacy(String key) {

			if (key.isEmpty()) return null;

			String poiUniqueId = toPoiUniqueId(key);

			if (poiUniqueId.isEmpty()) return null;

			GpsData parent = getParent(poiUniqueId);


			if (parent == null) return null;

			return parent.lookup(PoiKey.toInputIdStripped(key),null);
	}

	public static boolean isLegacyKey (String key ) {
		return (key.chars().filter(ch -> ch == '/').count() > 1 );
	}


	protected GpsDataAttribValue lookup(String key, GpsDataAttribValue deflt, LookupOptions options) {
		return lookup(this.gpsData, key, deflt, options);
	}

	/**
	 * Searches the poi section first and falls back to std only when poi yields nothing, then to
	 * deflt. With options.remove, the entry found is also removed, so a hit in poi leaves std
	 * untouched.
	 */
	private static GpsDataAttribValue lookup(GpsData gpsData, String key, GpsDataAttribValue deflt, LookupOptions options) {

		GpsDataAttribValue result = null;

		PoiInfo poi = gpsData.getPoi(false);
		if (poi != null) {
			result = options.remove ? poi.remove(new PathId(key)) : poi.get(new PathId(key));
		}

		if (result == null) {
			StdInfo std = gpsData.getStd(false);
			if (std != null) {
				result = options.remove ? std.remove(new PathId(key)) : std.get(new PathId(key));
			}
		}

		if (result == null) {
			result = deflt;
		}

		return result;
	}

	/**
	 * Structure keys are the top-level section names listed in VALID_TOP_LEVEL_KEYS; they are
	 * never routed into a section.
	 */
	public static final boolean isStructureKey (String key) {
		return  VALID_TOP_LEVEL_KEYS.contains(key);
	}

	/**
	 * Resolves a flat key against the sectioned layout. Legacy prefixed keys are tried against poi
	 * and parents first, then modern keys against poi and std, and finally GNSS info for trailing
	 * lookups. deflt is returned for a null or empty key or when nothing is found.
	 */
	protected GpsDataAttribValue lookupLegacy (String key, GpsDataAttribValue deflt, LookupOptions options) {

			if (key == null || key.isEmpty()) {
				return deflt;
			}
			GpsDataAttribValue result = null;

			// The key is normalized first: for "@@" keys only the part after the id is converted,
			// and addr keys become "_address" only when a value is given, which is never the case
			// here.
			String transfKey = transformPoiKeyToModern (key,null);

			if (isLegacyKey(transfKey)) {
				// "@@" keys name a parent, so parents are searched first. In tolerant mode one '@'
				// is dropped and the key is retried as an "@" key against this data's own poi.
				if (transfKey.startsWith("@@")) {
					result = getParentLegacy(transfKey);
					if (result == null && options.poiPrefixTolerant) {
						result = lookupPoiValueLegacy(transfKey.substring(1),options);
					}
				} else {
					// "@" and unprefixed legacy keys are tried in this data's poi first; only an
					// "@" key then falls back to a parent with that id.
					result = lookupPoiValueLegacy(transfKey,options);
					if (result == null && transfKey.startsWith("@")) {
						result = getParentLegacy(transfKey);
						if (result == null && options.poiPrefixTolerant) {
							result = lookupPoiValueLegacy(transfKey.substring(1),options);
						}
					}
				}
			} else {

				// A non-legacy key with a single '@' is retried without it in tolerant mode.
				// Otherwise a blob key such as "image2" is read directly from poi without path
				// parsing.
				if (options.poiPrefixTolerant && transfKey.startsWith("@")) {
					result = lookup(transfKey.substring(1), null, options);
				} else if (isWellKnownBlobKey(transfKey)) {

					PoiInfo poi = getPoi(false);
			            	if (poi != null) {
					        result = (options.remove) ? poi.removeDirect(transfKey) : poi.getDirect(transfKey);
					}
				}
			}

			//lookup for modern keys in poi
			if (result == null && !isStructureKey(transfKey)) {

				PoiInfo poi = getPoi(false);
				if (poi != null) {

					result = poi.get(new PathId(transfKey));

					// For trailing lookups a poi value is accepted only if its key is one of the
					// legacy poi keys. Removal happens after this filter, so filtered-out entries
					// stay in poi.
					if (result != null && options.context == LookupOptions.Context.TRAILING_INFO) {
						if (!isLegacyKeyForPoi(transfKey, result)) {
							result = null;
						}
					}

					if (result != null) {

						if (options.remove) {
							result = poi.remove(new PathId(transfKey));
						}
					}
				}


				// fall back to the std section unless only the poi section is asked for
				if (result == null && options.context != LookupOptions.Context.POI) {
					StdInfo std = getStd(false);
					if (std != null) {
						result = options.remove ? std.remove(new PathId(transfKey)) : std.get(new PathId(transfKey));
					}
				}
			}

			// Only trailing lookups fall back to the main GNSS info, and only for keys it is known
			// to hold.
			if (result == null && options.context == LookupOptions.Context.TRAILING_INFO) {
				if (GnssInfo.isKnownGnssInfoKey(transfKey)) {
					GnssInfo gnssInfo = this.gpsData.getGnssInfoMain(false);
					if (gnssInfo != null) {
						result = options.remove ?
								gnssInfo.remove(transfKey) :
								gnssInfo.get(transfKey);
					}
				}
			}

			return (result != null) ? result : deflt;

	}

	/**
	 * Looks a legacy key up in this data's own poi when the key's id equals this data's
	 * poiUniqueId. In tolerant mode it looks in the parent with that id instead, searching that
	 * parent's poi and then its std. A null own id never equals the key's id, so such data always
	 * takes the parent path.
	 */
	private GpsDataAttribValue lookupPoiValueLegacy(String key, LookupOptions options) {

			GpsDataAttribValue result = null;

			String poiUniqueId = toPoiUniqueId(key);

			if (poiUniqueId.equals(getPoiUniqueId())) {

				PoiInfo poi = getPoi(false);
				if (poi != null) {
					result = options.remove ? poi.remove(new PathId(PoiKey.toInputIdStripped(key))) :
												poi.get(new PathId(PoiKey.toInputIdStripped(key)));
				}

			} else if (options.poiPrefixTolerant && !poiUniqueId.isEmpty()) {

					ParentInfo parent = getParent(poiUniqueId);

					if (parent != null) {
						result = lookup(parent, PoiKey.toInputIdStripped(key), null, options);
					}
			}

			// In tolerant mode a miss is retried with one leading '@' dropped; the key shrinks on
			// each retry, so "@@" keys are tried at most twice more.
			if (result == null) {
				if (options.poiPrefixTolerant && key.startsWith("@")) {
					return lookupPoiValueLegacy(key.substring(1), options);
				}
			}

			return result;
	}

	/**
	 * Builds a mapping only for keys with a known new form; all other keys are left out of the
	 * result. For example "overlay_fooCsv" maps to "overlay_foo_humanReadableLabel", "sibCsv" maps
	 * to "sibDetails", and "overlay_nominatimCsv" is skipped on purpose.
	 */
	public static Map<String, String> createReverseGeocodingKeyMappingOldToNew(Collection<String> aOldKeys) {

		Map<String, String> result = new HashMap<>();

		for (String oldKey : aOldKeys) {

			if (oldKey.equals("overlay_nominatimCsv")) {
				continue;
			}

			if (oldKey.startsWith("overlay_") && oldKey.endsWith("Csv")) {
				result.put(oldKey, oldKey.substring(0, oldKey.length() - 3) + "_humanReadableLabel");
				continue;
			}

			if ("sibCsv".equals(oldKey)) {
				result.put(oldKey, "sibDetails");
				continue;
			}

			if ("sibCsv2".equals(oldKey)) {
				result.put(oldKey, "sibDetails2");
				continue;
			}

			if ("plotCsv".equals(oldKey)) {
				result.put(oldKey, "plotNumber");
				continue;
			}
		}

		return result;
	}

	public Map<String, String> createReverseGeocodingKeyMappingNewToOld(Collection<String> aNewKeys) {

		Map<String, String> result = new HashMap<>();

		for (String newKey : aNewKeys) {

			String newKey2 = newKey;

			if (newKey.contains("//")) {
				newKey2 = newKey.substring(newKey.indexOf("//") + 2);
			}

			if (newKey.equals("overlay_nominatimCsv")) {
				continue;
			}

			if (newKey2.startsWith("overlay_") && newKey2.endsWith("_humanReadableLabel")) {
				result.put(newKey, newKey2.substring(0, newKey2.length() - "_humanReadableLabel".length()) + "Csv");
				continue;
			}

			if ("sibDetails".equals(newKey2)) {
				result.put(newKey, "sibCsv");
				continue;
			}

			if ("sibDetails2".equals(newKey2)) {
				result.put(newKey, "sibCsv2");
				continue;
			}

			if ("plotNumber".equals(newKey2)) {
				result.put(newKey, "plotCsv");
				continue;
			}
		}

		return result;
	}

	public void backwardMigrateReverseGeocodings(Map<String, GpsDataAttribValue> aInOutDataInfo) {

		// The map built here runs from new-style key to old-style key, so the entry key read as
		// oldKey below is the new-style key present in the input map.
		Map<String, String> oldToNewMapping = createReverseGeocodingKeyMappingNewToOld(aInOutDataInfo.keySet());

		for (Entry<String, String> oldToNewEntry : oldToNewMapping.entrySet()) {

			String oldKey = oldToNewEntry.getKey();

			GpsDataAttribValue oldValue = aInOutDataInfo.get(oldKey);

			// Only geocoding objects are migrated. The object moves to the old key and the new key
			// keeps just its label, for example "sibDetails" holding a GeocodingInfo yields
			// "sibCsv" with the object and "sibDetails" with a plain label string.
			if (!(oldValue instanceof GeocodingInfo)) {
				continue;
			}

			aInOutDataInfo.put(oldToNewEntry.getValue(), oldValue);

			String humanReadableLabel = ((GeocodingInfo) oldValue).getHumanReadableLabel();
			aInOutDataInfo.put(oldKey, new GpsDataTrivialValue(humanReadableLabel));
		}

		// reverse handling for addr / addrCsv:

		if (aInOutDataInfo.get("_address") instanceof GeocodingInfo) {

			GeocodingInfo addrInfo = (GeocodingInfo) aInOutDataInfo.get("_address");
			aInOutDataInfo.put("addrCsv", addrInfo);
			aInOutDataInfo.put("addr", new GpsDataTrivialValue(addrInfo.getHumanReadableLabel()));
			aInOutDataInfo.remove("_address");
		}
	}


	protected void prepareLegacyDataForSerialization(Map<String, GpsDataAttribValue> aInOutDataInfo) {

		// The loc entry is replaced by its clone before the loop below renames object type keys in
		// place inside the values.
		GpsDataAttribValue locInfo = aInOutDataInfo.get(GnssDeviceRole.loc.toString());

		if (locInfo != null) {
			aInOutDataInfo.put(GnssDeviceRole.loc.toString(), locInfo.clone());
		}

		//
		// Here we set the data entries flattened from std, parents and poi
		//
		Map<String, GpsDataAttribValue> legacyInfo = getLegacyInfoMap(true);
		// Flattened values are cloned and overwrite any top-level entries with the same key.
		aInOutDataInfo.putAll(legacyInfo);


		//
		// Now we migrate keys for reverse geocoding:
		//
		backwardMigrateReverseGeocodings(aInOutDataInfo);

		// keys may not be valid in schema...
		List<String> keysToRemove = new ArrayList<>();
		Map<String, GpsDataAttribValue> entriesToInsert = new HashMap<>();

		// A 2023-style key with a 2022 counterpart is renamed, unless the 2022 key is already
		// present. Removals and insertions are collected and applied after the loop, because
		// changing the map while iterating its entry set would break the iteration.
		for (Entry<String, GpsDataAttribValue> entry : aInOutDataInfo.entrySet()) {

			String json2022Key = GnssDeviceRole.getJson2022KeyByJson2023Key(entry.getKey());

			if (json2022Key != null && !aInOutDataInfo.containsKey(json2022Key)) {
				entriesToInsert.put(json2022Key, entry.getValue());
				keysToRemove.add(entry.getKey());
			}

			if (entry.getValue() != null) {
				if (entry.getValue() instanceof BackwardsCompatibleObjectTypeHolder_I) {
					((BackwardsCompatibleObjectTypeHolder_I)entry.getValue()).renameObjectTypeKey("objectType", "fennetroType");
				}
			}
		}

		for (String keyToRemove : keysToRemove) {
			aInOutDataInfo.remove(keyToRemove);
		}

		aInOutDataInfo.putAll(entriesToInsert);

		//parent, std and poi sections are not allowed
		aInOutDataInfo.remove("parent");
		aInOutDataInfo.remove("std");
		aInOutDataInfo.remove("poi");
	}


	/**
	 * Builds one sorted flat map in three passes: std entries, then the parent chain, then poi
	 * entries. A later pass overwrites an earlier one on an equal key, so poi wins. copyValues
	 * controls cloning only for the std and poi passes.
	 */
	private Map<String, GpsDataAttribValue> getLegacyInfoMap(boolean copyValues) {

		Map<String, GpsDataAttribValue> result = new TreeMap<>();

		StdInfo std = getStd(false);

		if (std != null) {

			for (Entry<String, GpsDataAttribValue> entry : std.entrySet()) {

				// A "strangeParent" entry in std is not copied as a value; its chain is flattened
				// the same way as the "parent" chain.
				if (entry.getKey().equals("strangeParent")) {
					flattenParents(result,std,"strangeParent");
				} else {
					String legacy = entry.getKey();
					GpsDataAttribValue attVal = entry.getValue();
					if (copyValues) {
						attVal = attVal.clone();
					}
				    result.put(legacy, attVal);
				}
			}
		}

		flattenParents(result,this.gpsData,"parent");

		PoiInfo poi = getPoi(false);
		if (poi != null) {

			String poiUniqueId = getPoiUniqueId();

 			// Without a stored poiUniqueId, one is guessed from the data so that the prefixed keys
 			// built below still carry an id.
 			if (poiUniqueId == null || poiUniqueId.isEmpty()) {
				poiUniqueId = GpsDataKeys.guessPoiConfigId(this.gpsData, null);
			}

			for (Entry<String, GpsDataAttribValue> entry : poi.entrySet()) {

				String legacy = transformPoiKeyToLegacy(entry.getKey(), poiUniqueId,false);
				GpsDataAttribValue attVal = entry.getValue();

				if (copyValues) {
					attVal = attVal.clone();
				}

			    result.put(legacy, attVal);
			}
		}

		return result;
	}

	private void flattenParents(Map<String, GpsDataAttribValue> aInOutDataInfo, GpsDataAttribValue aVal, String name) {

		GpsDataAttribValue currentVal = aVal;

		while (currentVal != null)  {

				currentVal = currentVal.getDirect(name);

				if (currentVal != null) {

					//add each entry in parent with its poiUniquId
					GpsDataAttribValue parentUniqueId = currentVal.get(GpsData.toStdPathId("poiUniqueId"));

					if (parentUniqueId != null && !parentUniqueId.isNull()) {

						GpsDataAttribValue parentPoi = currentVal.getDirect("poi");

						if (parentPoi != null && parentPoi instanceof PoiInfo) {
							for (Entry<String, GpsDataAttribValue> entry : ((PoiInfo)parentPoi).entrySet()) {
								aInOutDataInfo.put(transformPoiKeyToLegacy(entry.getKey(), parentUniqueId.asString(),true), entry.getValue().clone());
							}
						} else if (parentPoi != null) {
							log.error("Found 'poi' object in nested GpsData structure, which is not of type PoiInfo: " + parentPoi);
						}

						GpsDataAttribValue parentStd = currentVal.getDirect("std");
						if (parentStd != null && parentStd instanceof StdInfo) {
							for (Entry<String, GpsDataAttribValue> entry : ((StdInfo)parentStd).entrySet()) {
								 if (!entry.getKey().equals("poiUniqueId")) {
									aInOutDataInfo.put("@@" + parentUniqueId + "//" + entry.getKey(),entry.getValue().clone());
								 }
							}
						} else  if (parentStd != null) {
							log.error("Found 'std' object in nested GpsData structure, which is not of type StdInfo: " + parentStd);
						}

					} else {
						log.error("FATAL: missing poiUniqueId in parent of: " + this,new Throwable());

					}
				}
			}
	}

	/**
	 * Values are not cloned, since they are only read to produce their CSV text.
	 */
	public Map<String, String> getInfoMapCsvified() {

		Map<String, String> result = new TreeMap<>();

		for (Entry<String, GpsDataAttribValue> entry : getLegacyInfoMap(/*copyValues*/false).entrySet()) {
			result.put(entry.getKey(), entry.getValue().toCsvValue());
		}

		return result;
	}

	/**
	 *
	 * @param inputKey key as found at top level, possibly with a legacy parent prefix
	 * @param rawValue value to insert in poi. May be a basic type-value, an list of basic type-values, a map or list
	 *                 of complex objects. as such it is already a correct value
	 * @return true if the key has been handled and removed from the top level
	 */
	protected boolean putOldStyleAttribToPoiObject(String inputKey, GpsDataAttribValue rawValue) {

			String key = inputKey;
			GpsDataObjectValue dataToWorkOn = null;
			if ((rawValue == null || rawValue.isNull()) &&
					   IGNORED_KEYS_ON_NULL_OR_EMPTY_VALUES.contains(key)) {
				log.info("Remove null or empty value, key: " + key);
				this.gpsData.removeDirect(key);
				return true;
			} else if (key.equals("id")) {
			         log.info("Remove key \"" + key + "\" : " + rawValue);
			         this.gpsData.removeDirect(key);
			         return true;
			} else if (GnssInfo.isKnownGnssInfoKey(key)) {
				this.gpsData.getGnssInfoMain(true).put(key, rawValue);
				return true;
			}

			// From here key is the bare key without its prefix, while inputKey keeps the original
			// for the removal from top level at the end.
			key = PoiKey.toInputIdStripped(key);
			String currentPoiUniqueId = getPoiUniqueId();
			if (currentPoiUniqueId == null) {
				currentPoiUniqueId = "";
			}
			if (isLegacyKey(inputKey)) {

	            String uniqueId = toPoiUniqueId(inputKey);

	            boolean uniqueIdConflict = !currentPoiUniqueId.isEmpty() && !currentPoiUniqueId.equals(uniqueId);


	            // An "@@" key whose id equals the current one goes into this poi and is recorded
	            // as migrated. Any other id gets a parent node, which is created if missing. A
	            // missing id is logged and the key falls back to this poi.
	            if (inputKey.startsWith("@@")) {
	        		if (!uniqueId.isEmpty()) {
	        			if (!currentPoiUniqueId.isEmpty() && currentPoiUniqueId.equals(uniqueId)) {
	        				dataToWorkOn = getPoiAndAddMigratedInputId(key);
	        			} else {
	        				dataToWorkOn = getParentNode(key,uniqueId);
	        			}
	        		} else {
	        			log.error("Found parent reference without poiUniqueID - probably missformatted: " + inputKey, new Throwable());
	        			dataToWorkOn = getPoiAndAddMigratedInputId(key);
	        		}

	        		key = transformPoiKeyToModern(key, rawValue);
	            } else {
					// An "@" key whose id differs from a non-empty current id goes to that id's
					// parent node; in this branch the key is not converted to its modern form.
					if (uniqueIdConflict) {

							log.warn("Found key " + inputKey + " with poiUniqueId " + uniqueId + " conflicting with current poiUniqueId " + currentPoiUniqueId + ". Move to new parent node (probably temporarilly");
							dataToWorkOn = getParentNode(key,uniqueId);

					} else {

							// With no conflict, an existing parent with the id takes the value in
							// its poi. Otherwise the value goes into this poi and the id becomes
							// this data's poiUniqueId.
							key = transformPoiKeyToModern(key, rawValue);

							ParentInfo parentInfo = getParent(uniqueId);

							if (parentInfo != null) {
								dataToWorkOn = parentInfo.getPoi(true);
							} else {
								dataToWorkOn = getPoiAndAddMigratedInputId(key);
								getStd(true).setPoiUniqueId(uniqueId);
							}
					}
				}
	        } else if (isStructureKey(inputKey)) {

					// structure keys are not moved
					dataToWorkOn = null;

			} else if (isForStdLegacy(inputKey,rawValue)) {

				// A poiUniqueId that replaces a different current one triggers a restructure.
				// Attributes migrated under the old id move to a new direct parent carrying the
				// old id. Then any parent already holding the new id has its poi and std entries
				// copied here and is unlinked from the chain.
				if (inputKey.equals("poiUniqueId")) {

					PoiInfo poi = getPoi(false);
					String tofixedPoiUniqueId = tofixedPoiUniqueId(rawValue.toString());
					GpsDataAttribValue poiUniqueIdattrVal = new GpsDataTrivialValue(tofixedPoiUniqueId);

					if (poi != null && !currentPoiUniqueId.isEmpty() && !currentPoiUniqueId.equals(tofixedPoiUniqueId)) {

						// the current poiUniqueId gets overridden: its migrated attributes move to a new parent
						Collection<String> migratedAttrNames = poi.getMigratedAttrNames();
						log.error("Found key " + inputKey + ", value " + poiUniqueIdattrVal + " which overrides poiUniqueId " + currentPoiUniqueId
								+ ". Move following migrated attribute to new parent: " + migratedAttrNames) ;
						GpsData parentData = insertNewParent();
						parentData.setPoiUniqueId(currentPoiUniqueId);

						for (String attrName:migratedAttrNames) {
							GpsDataAttribValue attVal = poi.getDirect(attrName);
							if (attVal != null) {
								parentData.getPoi(true).putDirect(attrName, attVal);
							}
							poi.removeDirect(attrName);
						}

						poi.clearMigratedAttrNames();

						// take over the values of an existing parent with the new poiUniqueId and unlink that parent
						ParentInfo parentInfoForId = getParent(tofixedPoiUniqueId);

						if (parentInfoForId != null) {

							PoiInfo poiForIdValues = parentInfoForId.getPoi(false);
							if (poiForIdValues != null) {
								for (Entry<String, GpsDataAttribValue> entry : poiForIdValues.entrySet()) {
									poi.putDirect(entry.getKey(), entry.getValue());
								}
							}

							StdInfo stdForIdValues = parentInfoForId.getStd(true);
							StdInfo std2 = getStd(true);
							for (Entry<String, GpsDataAttribValue> entry : stdForIdValues.entrySet()) {
								std2.putDirect(entry.getKey(), entry.getValue());
							}

							GpsData parentData2 = this.gpsData;
							ParentInfo nextParent = null;

							ParentInfo parentInfo = getParent(false);
							// After the walk, parentData2 is the link just below parentInfoForId,
							// so pointing its "parent" at parentInfoForId's own parent splices
							// that node out.
							while (parentInfo != null && (parentInfo != parentInfoForId)) {
								nextParent = parentInfo.getParent(false);
								parentData2 = parentInfo;

								parentInfo = nextParent;
							}

							if (parentInfo != null) {
								parentData2.putDirect("parent", parentInfo.getParent(false));
							}
							else {
								log.error("internal Problem with deleting parent of poiUniqueId: " + tofixedPoiUniqueId + ". Null parent should not be possible");
							}
						}
					}

					rawValue = poiUniqueIdattrVal;

				}
				// Std-type keys are stored under the original input key; no prefix is stripped and
				// no conversion is made.
				dataToWorkOn = getStd(true);
				key = inputKey;

			} else {

				key = transformPoiKeyToModern(key, rawValue);
				dataToWorkOn = getPoi(true);
			}

			if (dataToWorkOn != null) {

				// A null value removes the key from the chosen section instead of storing it. The
				// top-level entry is removed only when a section was chosen, so structure keys
				// return false and remain.
				if (rawValue == null) {
					dataToWorkOn.remove(new PathId(key));
				} else {
					dataToWorkOn.putDirect(key, rawValue);
				}

				this.gpsData.removeDirect(inputKey);

				return true;
			}

			return false;
	}



	/**
	 * Transform a given key into a valid key as we know it from JSON 2023
	 *
	 * @param key
	 * @param aValue
	 * @return the modern key
	 */
	public static String transformPoiKeyToModern(String key, GpsDataAttribValue aValue) {

		// For "@@" keys only the part after the id is converted recursively; the prefix and id are
		// kept.
		if (key.startsWith("@@")) {
			PoiKey poiKey = PoiKey.parse(key);
			poiKey.setInputId(transformPoiKeyToModern(poiKey.getInputIdStripped(), aValue));
			return poiKey.toGpsDataPoiKeyStr();
		}

		// Address keys are renamed to "_address" only when the value is a GeocodingAddrInfo;
		// otherwise they fall through to the general conversion.
		if (aValue instanceof GeocodingAddrInfo && ("addr".equals(key) || "addrCsv".equals(key))) {
			return "_address";
		}

		return GpsData.toBlobKeyLegacy(key);

	}

	/**
	 *
	 * @param key input key outside of std or poi (typically without poi unique id)
	 * @param poiUniqueId poi unique id that should be used to transform the key
	 * @param mustHaveParentPrefix set if value of parameter "key" is raw itemid from poi struct. If set a
	 *                             parent prefix is add even if not strictly necessary
	 * @return the legacy key
	 */
	public static String transformPoiKeyToLegacy(String key, String poiUniqueId, boolean mustHaveParentPrefix) {

			// Blob keys gain "Csv" before their trailing digit, or "Csv1" when there is none. For
			// example "image2" becomes "imageCsv2" and "audio" becomes "audioCsv1", with an
			// "@@id//" prefix when one is required.
			boolean isBlobKey = isWellKnownBlobKey(key);

			if (isBlobKey) {

				char lastChar = key.charAt(key.length() - 1);

				String prefix = "";

				if (mustHaveParentPrefix) {
					prefix = "@@" + poiUniqueId + "//";
				}


				if (Character.isDigit(lastChar)) {
					return prefix + key.substring(0, key.length()-1) + "Csv" + key.charAt(key.length() - 1);
				} else {
					return prefix + key + "Csv1";
				}


			}

			if (mustHaveParentPrefix) {
				return "@@" + poiUniqueId + "//" + key;
			}

			// Telematics keys get an "@id//" prefix unless the id starts with
			// "global/gp_telematic". Keys outside the legacy poi set always get the prefix, and
			// legacy poi keys stay bare.
			boolean isTelematicsKey =  isTelematicsKey(key);

			if (isTelematicsKey && poiUniqueId.startsWith("global/gp_telematic")) {
				isTelematicsKey = false;
			}

			if (!isLegacyKeyForPoi(key,null) || isTelematicsKey) {
				return "@" + poiUniqueId + "//" + key;
			}


			return key;

	}


	/**
	 * Recording the key as migrated lets a later change of poiUniqueId move this attribute to a
	 * parent that keeps the old id.
	 */
	private GpsDataObjectValue getPoiAndAddMigratedInputId(String key) {
		PoiInfo poi = getPoi(true);
		poi.addMigratedAttrName(key);
		return poi;
	}

	/**
	 * Keys with "//" are parsed by PoiKey. Otherwise the key is cut before its second '/', so
	 * "a/b/c" yields the id derived from "a/b"; a key with at most one '/' is returned unchanged.
	 */
	private String toPoiUniqueId(String key) {

			if (key.contains("//")) {
				return PoiKey.toPoiUniqueIdStripAll(key);
			} else {
				int idx = key.indexOf("/");

				if (idx != -1) {

					int idx2 = key.indexOf("/",idx + 1);

					if (idx2 != -1) {
						String result=  PoiKey.toPoiUniqueIdStripAll(key.substring(0,idx2));
						log.warn("cut poiUniqueId " + key + " to " + result + " after second '/' character");
						return result;
					}
				}
				return key;
			}
	}

	//key must not be "namespaced" and without poiUniqueId
	public static boolean isLegacyKeyForPoi(String key, GpsDataAttribValue value) {

		// True for the address, sibling and plot keys, for old and new blob keys, for geocoding
		// CSV keys and for telematics keys; these are the keys that belong in poi rather than std.
		return    key.equals("sibCsv")
				|| key.equals("sibCsv2")
				|| key.equals("plotCsv")
				|| key.equals("addr")
				|| key.equals("addrCsv")
				|| key.equals("_address")
				|| "addrResource".equals(key)
				|| key.startsWith("blobCsv")
				|| isLegacyBlobKey(key)
				|| GeocodingFactory.instance().isGpsDataCsvKey(key)
				|| isTelematicsKey(key)
				|| isWellKnownBlobKey(key);

	}

	public static boolean isLegacyBlobKey(String key) {
			return  key.startsWith("imageCsv") || key.startsWith("signatureCsv") || key.startsWith("audioCsv");
	}

	/**
	 * Accepts the bare names or the name followed by exactly one digit character: "image3" and
	 * "signature1" pass, while "image12" fails the length check.
	 */
	public static boolean isWellKnownBlobKey(String key) {
			return  (key.equals("image"))
					|| (key.startsWith("image") && key.length() == 6 && FennetroConstants.isStringNumeric(key.substring(5)))
					|| (key.equals("audio"))
					|| (key.startsWith("audio") && key.length() == 6 && FennetroConstants.isStringNumeric(key.substring(5)))
					|| (key.equals("signature"))
					|| (key.startsWith("signature") && key.length() == 10 && FennetroConstants.isStringNumeric(key.substring(9)));
	}

	public static boolean isTelematicsKey(String key) {
		return  USED_KEYS_TELEMATICS_WD.contains(key)
				|| USED_KEYS_TELEMATICS_WD_PLOUGH.contains(key)
				|| USED_KEYS_TELEMATICS_SD.contains(key)
				|| USED_KEYS_TELEMATICS_FT100.contains(key)
				|| USED_KEYS_TELEMATICS_FT300.contains(key);
	}

	/**
	 * Every key that is not a legacy poi key is treated as a std key.
	 */
	public static boolean isForStdLegacy(String key, GpsDataAttribValue value) {
		return !isLegacyKeyForPoi(key,value);
	}


	/**
	 * Reuses the parent with this id, or inserts a new direct parent. The id is set in either
	 * case. "guid" is stored in the parent's std and all other keys in its poi.
	 */
	private GpsDataObjectValue getParentNode(String key, String uniqueId) {
		ParentInfo parentInfo = getParent(uniqueId);
		if (parentInfo == null) {
			parentInfo = insertNewParent();
		}

		parentInfo.setPoiUniqueId(uniqueId);

		if (key.equals("guid")) {
			return parentInfo.getStd(true);
		} else {
			return parentInfo.getPoi(true);
		}
	}

	public String getPoiUniqueId() {
		StdInfo stdInfo = getStd(false);
		if (stdInfo != null) {
			return stdInfo.getPoiUniqueId();
		}
		return null;
	}

	public String getGuid() {
		StdInfo stdInfo = getStd(false);
		if (stdInfo != null) {
			return stdInfo.getGuid();
		}
		return null;
	}

	/**
	 * The id is normalized first. With no parent holding it, the id is written straight into std.
	 * Otherwise it goes through putOldStyleAttribToPoiObject so that the matching parent is
	 * merged. An empty id matches any parent, so it takes the second path whenever a parent
	 * exists.
	 */
	public String setPoiUniqueId(String aValueIsName) {
		String fixedUniquId = tofixedPoiUniqueId(aValueIsName);

		if (getParent(fixedUniquId) == null) {
			getStd(true).putDirect("poiUniqueId", new GpsDataTrivialValue(fixedUniquId));
		} else {
			putOldStyleAttribToPoiObject("poiUniqueId", new GpsDataTrivialValue(fixedUniquId));
		}
		return fixedUniquId;
	}

	public static String tofixedPoiUniqueId(String aValue) {
		String result = aValue;
		if (result != null) {
			if (result.startsWith("@@")) {
				result = result.substring("@@".length());
			} else if (result.startsWith("@")) {
				result = result.substring("@".length());
			}

			int idx = result.indexOf("//");

			if (idx > 0) {
				result = result.substring(0,idx);
			}
		}

		return result;
	}

	/**
	 * POI context stops lookupLegacy's fallback to std. TRAILING_INFO accepts only legacy poi keys
	 * from poi and adds the GNSS fallback. poiPrefixTolerant allows parent searches and retries
	 * with one '@' dropped. remove deletes what is found.
	 */
	public static final class LookupOptions {
		enum Context {
			POI,
			TRAILING_INFO,
			JSON2023;
		}

		Context context;
		boolean poiPrefixTolerant;
		boolean remove;

		LookupOptions(Context context, boolean poiPrefixTolerant,boolean remove) {
			this.context=context;
			this.poiPrefixTolerant=poiPrefixTolerant;
			this.remove = remove;
		}
	}
}
