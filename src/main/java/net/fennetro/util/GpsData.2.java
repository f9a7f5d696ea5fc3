package net.fennetro.util;

import com.fasterxml.jackson.core.JsonParser;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fennetro.ble.BleAddress;
import net.fennetro.ble.WboxMessage;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;
import net.fennetro.rtk.GnssDeviceRole;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses GPS data from JSON, $FENNETRO key/value lines or $GPRMC/$GPGGA sentences, and migrates
 * legacy flat keys into the poi, std and GNSS structures.
 */
public class GpsData extends GpsDataObjectValue implements GpsDataKeys, GpsDataKeysTelematic, GpsDataKeysTelematicWd, GpsDataKeysTelematicSd, Serializable, Comparable<GpsData>{
	private static Logger log = LoggerFactory.getLogger("GpsData");

	private static JacksonGpsDataDeserializer GPSDATA_DESERIALIZER = new JacksonGpsDataDeserializer();

	private transient GpsDataStructureHelper structureHelper = new GpsDataStructureHelper(this);

	/**
	 * Try to migrate legacy data
	 *
	 */
	public void migrateLegacyData() {
		// The whole migration holds valueMapMutex, so code locking the same mutex never sees a
		// half-migrated map.
		synchronized(valueMapMutex){

			//fix . in key
			List<String> removeList = new ArrayList<String>();
			// Changes are collected and applied after the loop, since valueMap cannot change while
			// it is iterated. Dots become '_', so "a.b" becomes "a_b" and overwrites any existing
			// "a_b" when the adds are put.
			Map<String, GpsDataAttribValue> addMap = new HashMap<String, GpsDataAttribValue>();
			for (Map.Entry<String, GpsDataAttribValue> entry: valueMap.entrySet()) {
				if(entry.getKey().indexOf(".") != -1){
					String newKey = entry.getKey().replace(".", "_");
					log.error("Usage ofreserved path separator . in key: "+entry.getKey()+", replaced by new key: "+newKey);
					addMap.put(newKey, entry.getValue());
					removeList.add(entry.getKey());
				}else{
					String json2023Key = GnssDeviceRole.getJson2023KeyByJson2022Key(entry.getKey());
					if(json2023Key != null){
						// A 2022 key is renamed only if its 2023 key is absent; otherwise both
						// stay.
						if(valueMap.containsKey(json2023Key) == false){
							addMap.put(json2023Key, entry.getValue());
							removeList.add(entry.getKey());
						}
					}
					if(entry.getValue() != null && entry.getValue() instanceof BackwardsCompatibleObjectTypeHolder_I){
						((BackwardsCompatibleObjectTypeHolder_I)entry.getValue()).renameObjectTypeKey("fennetroType","objectType");
					}
				}
			}
			for(String remove: removeList){
				valueMap.remove(remove);
			}
			valueMap.putAll(addMap);


			//gnss related are converted to its own structure. It is not allowed that gnss attributes are mixed into the std or poi part
			GpsDataAttribValue gnssInfoValueLegacy = valueMap.get(GnssDeviceRole.loc.toString());
			GnssInfo gnssInfoMain = getGnssInfoMain(false);
			// A GnssInfo stored flat under loc wins over the existing main info and is removed
			// from the flat map.
			if(gnssInfoValueLegacy != null && gnssInfoValueLegacy instanceof GnssInfo){
				gnssInfoMain = (GnssInfo) gnssInfoValueLegacy;
				valueMap.remove(GnssDeviceRole.loc.toString());
			}
			if(gnssInfoMain == null){
				gnssInfoMain = new GnssInfo();
			}
			gnssInfoMain.extractFromGpsData(this, true);
			// Stored only if extraction found data, so an empty GNSS structure is never added.
			if(gnssInfoMain.hasData()){
				putGnssInfo(GnssDeviceRole.loc, gnssInfoMain);
			}

			//migrate pois in legacy structure
			migrateLegacyPoiData();

			//migrate wbox
			migrateWboxInfo();

			//reverse geocodings
			migrateReverseGeocodings();

			///check no key is misplaced
			List<String> migrateKeys = new ArrayList<String>();
			// Runs last, after the poi, wbox and geocoding steps have moved their keys, so only
			// leftovers go into std. Removal is deferred until after the loop.
			for(String key: this.valueMap.keySet()){
				if(GpsDataStructureHelper.isStructureKey(key) == false){
					log.warn("Inconsistency during migration. Key "+key+" could not be sorted into a well known structure (poi, std, parent). "
							+ "Put it into std.");
					getStd(true).putDirect(key, valueMap.get(key));
					migrateKeys.add(key);
				}
			}
			for(String migratedKey: migrateKeys){
				valueMap.remove(migratedKey);
			}
		}
	}

	/**
	 * Logs every key which is not sorted into a well known structure
	 */
	private void finalStructureCheck() {
		for(String key: this.valueMap.keySet()){
			if(GpsDataStructureHelper.isStructureKey(key) == false){
				// A fresh Throwable is logged so the stack shows where the check ran.
				log.error("!!!! ERROR during migration. Key "+key+" could not be sorted into a well known structure (poi, std, parent). GpsData: \n"+this, new Throwable());
			}
		}
	}

	/**
	 * Migrate POI legacy data
	 */
	private void migrateLegacyPoiData(){
		fixPoiUniqueId();

		// migration of BlobInfo image
		if(valueMap.containsKey("imageCsv") && !valueMap.containsKey("imageCsv1")) {
			valueMap.put("imageCsv1", valueMap.get("imageCsv"));
		}
		// Always removed, even when imageCsv1 already existed and this value is discarded.
		valueMap.remove("imageCsv");

		// The legacy pi/pt/ps fields become a BlobInfo only when no imageCsv1 exists; they are
		// removed either way. A size "640x480" sets width "640" and height "480", and any other
		// shape leaves both unset.
		if(valueMap.containsKey("pi") && !valueMap.containsKey("imageCsv1")) {
			BlobInfo blobInfo = new BlobInfo();
			blobInfo.setGuid(getInfo("pi", ""));
			blobInfo.setType("image");
			blobInfo.setTypeCounter("1");

			if(hasInfo("pt")) {
				blobInfo.setMimeType(getInfo("pt", ""));
			}
			if(hasInfo("ps")) {
				String[] pisize = getInfo("ps", "").split("x");
				if(pisize.length == 2) {
					blobInfo.setWidth(pisize[0]);
					blobInfo.setHeight(pisize[1]);
				}
			}
			addTrailingInfo("imageCsv1", blobInfo);
		}
		valueMap.remove("pi");
		valueMap.remove("ps");
		valueMap.remove("pt");

		// migration of BlobInfo signature
		if(valueMap.containsKey("sig") && !valueMap.containsKey("signatureCsv1")) {
			BlobInfo blobInfo = new BlobInfo();
			GpsDataAttribValue value = this.getInfo("sig", (GpsDataAttribValue)null);
			// sig is either a plain guid or an object whose single key is the guid. An object with
			// more keys leaves the guid unset.
			if(value instanceof GpsDataTrivialValue) {
				blobInfo.setGuid(value.toCsvValue());
			} else if(value instanceof GpsDataObjectValue) { // was saved as GpsDataObjectValue, containing the guid as unique key
				GpsDataObjectValue objectValue = (GpsDataObjectValue) value;
				if(objectValue.size() == 1) {
					blobInfo.setGuid((String) objectValue.keySet().iterator().next());
				}
			}
			blobInfo.setType("signature");
			blobInfo.setTypeCounter("1");

			if(hasInfo("sigType")) {
				blobInfo.setMimeType(getInfo("sigType", ""));
			}
			if(hasInfo("sigSize")) {
				String[] sigsize = getInfo("sigSize", "").split("x");
				if(sigsize.length == 2) {
					blobInfo.setWidth(sigsize[0]);
					blobInfo.setHeight(sigsize[1]);
				}
			}
			addTrailingInfo("signatureCsv1", blobInfo);
		}
		valueMap.remove("sig");
		valueMap.remove("sigType");
		valueMap.remove("sigSize");

		// migration of BlobInfo audio
		if(valueMap.containsKey("audio") && !valueMap.containsKey("audioCsv1")) {
			BlobInfo blobInfo = new BlobInfo();
			blobInfo.setGuid(getInfo("audio", ""));
			blobInfo.setType("audio");
			blobInfo.setTypeCounter("1");

			if(valueMap.containsKey("audioType")) {
				blobInfo.setMimeType(getInfo("audioType", ""));
			}
			if(valueMap.containsKey("audioSec")) {
				blobInfo.setDurationSec(getInfo("audioSec", 0));
			}
			addTrailingInfo("audioCsv1", blobInfo);
		}
		valueMap.remove("audio");
		valueMap.remove("audioType");
		valueMap.remove("audioSec");

		Set<String>removeList = new HashSet<String>();
		// Iterates a copy of the key set; removals are deferred to the end.
		Set<String>keys = new HashSet<String>(valueMap.keySet());
		Set<String>imageKeys = new HashSet<String>();
		for(String key: keys) {
			if(key.startsWith("@@")) {
				imageKeys.add(key);
			}else if(key.startsWith("@") &&  imageKeys.contains("@"+key)) {
				log.warn("Key conflict, poi has key @"+key+" as well as key "+key+". Value of @@ wins. Second value will be ignored: "+valueMap.get(key));
				removeList.add(key);
				continue;
			}
			if(!key.startsWith("@@") && GpsDataStructureHelper.isLegacyKey(key)) {
				//Check image
				String imageKey = PoiKey.toInputIdStripped(key);
				// If the poi already holds a BlobInfo for the stripped key, the flat copy is
				// dropped. Otherwise it is dropped only if it is empty or a device file path.
				if(GpsDataStructureHelper.isWellKnownBlobKey(imageKey)) {
					GpsDataAttribValue image = this.getPoi(true).getDirect(imageKey);
					if(image instanceof BlobInfo) {
						//old obstacle image
						removeList.add(key);
						continue;
					}else {
						// there are cases where there is an image in the poi, but because of
						// wrong "protocol extension" there is an entry directly in the valueMap outside the poi
						// we ignore the image from the valueMap
						GpsDataAttribValue value = valueMap.get(key);

						if(value.asString().contains("/Android/data/net.fennetro.android/files/image/") || value.asString().isEmpty()) {
							log.info("Remove image key: "+key+", value: "+value.asString());
							removeList.add(key);
							continue;
						}
					}
				}
			}
			if("satellites".equals(key) || "meanCn0".equals(key) || "maxCn0".equals(key)) {
				//remove in the older version
				removeList.add(key);
				continue;
			}
			// Every key not dropped above is handed to the helper for the POI object.
			structureHelper.putOldStyleAttribToPoiObject(key, valueMap.get(key));
		}
		for(String remove: removeList) {
			valueMap.remove(remove);
		}
	}

	/**
	 * Moves std keys of the form prefix[mac], whose prefix is in WboxMessage.USED_KEYS, into one
	 * WboxMessage per address, stored under "_" plus the MAC. Other keys are untouched, and
	 * nothing happens without std.
	 */
	private void migrateWboxInfo() {
		List<String>removeList = new ArrayList<String>();
		Map<String, WboxMessage> toPut = new TreeMap<String, WboxMessage>();

		StdInfo std = getStd(false);
		if(std == null){
			return;
		}
		for(Map.Entry<String, GpsDataAttribValue>entry: std.getValueMap().entrySet()){
			String key = entry.getKey();
			// The prefix must be non-empty and the brackets at least 12 apart: for "id[" plus 12
			// characters plus "]" they sit at 2 and 15.
			int openBrct = key.indexOf('[');
			int closeBrct = key.indexOf(']', openBrct);
			//extract mac-address
			if(openBrct > 0 && closeBrct > openBrct && closeBrct-openBrct >= 12){
				//"id[" + mac + "]"
				String keyPart = key.substring(0, openBrct);
				if(WboxMessage.USED_KEYS.contains(keyPart) == false){
					continue;
				}
				String mac = key.substring(openBrct+1, closeBrct);
				BleAddress address = new BleAddress(mac);
				PoiAttribConfig cfg = GpsDataKeysTelematic.lookupPrefix(key);
				// The value is taken as a string and formatted with the config found for the full
				// key, if any.
				Object value = entry.getValue().asString();
				if(cfg != null){
					value = cfg.format(value);
				}
				WboxMessage message = toPut.get("_"+address.getMac());
				if(message == null){
					message = new WboxMessage();
					message.setBleAddress(address);
					toPut.put("_"+address.getMac(), message);
				}
				message.putDirect(keyPart, GpsDataAttribFactory.getInstance().toValue(keyPart, value));
				removeList.add(key);
			}
		}
		// Applied after the loop because std's map is being iterated.
		for(String remove:removeList){
			std.getValueMap().remove(remove);
		}
		for(Map.Entry<String,WboxMessage> entry: toPut.entrySet()){
			std.getValueMap().put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Old reverse geocoding keys are renamed. _address prefers addrCsv over addr and takes only a
	 * GeocodingAddrInfo; both old keys are dropped regardless. Overlay labels in std are removed
	 * only when a poi exists.
	 */
	private void migrateReverseGeocodings(){
		PoiInfo poi = this.getPoi(false);
		if(poi != null){
			Map<String, String> mapping =  GpsDataStructureHelper.createReverseGeocodingKeyMappingOldToNew(poi.keySet());
			for(Map.Entry<String, String> entry: mapping.entrySet()){
				poi.putDirect(entry.getValue(), poi.getDirect(entry.getKey()));
				poi.removeDirect(entry.getKey());
			}
			if(poi.getDirect("addrCsv") instanceof GeocodingAddrInfo){
				poi.putDirect("_address", poi.getDirect("addrCsv"));
			}else if(poi.getDirect("addr") instanceof GeocodingAddrInfo){
				poi.putDirect("_address", poi.getDirect("addr"));
			}
			poi.removeDirect("addrCsv");
			poi.removeDirect("addr");
			//drop the human readable labels of overlays
			StdInfo std = getStd(false);
			if(std != null){
				std.entrySet().removeIf(e-> e.getKey().startsWith("overlay_") && e.getKey().endsWith("_humanReadableLabel"));
			}
		}
	}

	/**
	 * Removes extension from poi unique id. They should not be part of the GPS data.
	 *
	 * @return
	 */
	private String fixPoiUniqueId(){
		//remove extension
		String uniqueId = getPoiUniqueId();
		// Cuts the id at the first "//", so "abc//x" becomes "abc". An id starting with "//" is
		// left as is. Returns the possibly changed id, or null.
		if(uniqueId != null){
			int ix = uniqueId.indexOf("//");
			if(ix > 0){
				uniqueId = uniqueId.substring(0, ix);
				this.setPoiUniqueId(uniqueId);
			}
		}
		return uniqueId;
	}

	private void parseJsonJackson(String json) {
		try {
			sentenceTypeTransient = "json";

			JsonParser jp = GpsDataAttribFactory.JSON_FACTORY.createParser(json);
			jp.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
			//use jackson to read in json
			GpsData res =  GPSDATA_DESERIALIZER.deserialize(jp, null);
			// The parsed map replaces this object's map wholesale. The POI cache is reset
			// afterwards so it is not left from the previous map.
			valueMap = ((GpsData)res).valueMap;
			this.resetPoiMapCache();
			jp.close();

		}catch(Throwable t){
			// Any failure, including an Error, surfaces as IllegalArgumentException carrying the
			// whole input.
			throw new IllegalArgumentException("Wrong JSON GPS data is not valid: " + json+ ": "+t.toString());
		}
	}

	/**
	 * Folds every character between the leading '$' and the '*' into an XOR. Any '$' is skipped
	 * and scanning stops at the first '*'. For "$AB*", 0x41 ^ 0x42 gives 3. Null or empty input
	 * returns -1, which an XOR of chars never yields.
	 */
	public static int checksumNmea(String msg) {
		if (msg == null || msg.length() == 0)
			return -1;
		char[] charArray = msg.toCharArray();
		int checksum = 0;
		for (char s : charArray) {
			if (s == 0x24) {
				continue;
			}
			if (s == 0x2a) {
				break;
			}
			checksum = checksum ^ s;
		}
		return checksum;
	}

	private void parseCsvNmeaData(String nmeaCsvGpsData, String separator) {
		if(nmeaCsvGpsData==null){
			throw new IllegalArgumentException("Empty NMEA GPS data");
		}
		try{

			nmeaCsvGpsData = FennetroConstants.trimFront(nmeaCsvGpsData);

			if(FennetroConstants.isJson(nmeaCsvGpsData)){
				parseJsonJackson(nmeaCsvGpsData);
				return;
			}else if(nmeaCsvGpsData != null && nmeaCsvGpsData.startsWith("$FENNETRO")){
				createFromKeyValues(this, nmeaCsvGpsData, separator);
				return;
			}else{
				String[] attribs = nmeaCsvGpsData.split(separator);
				// Set before isGPRMC() and isGPGGA() are evaluated below.
				sentenceTypeTransient = attribs[0];
				int attribIndex = 1;

				// errors
				// $GNGSA,A,1,,,,,,,,,,,,,,,1*25
				// $GNRMC,,V,,,,,,,300420,,E,N*50

				// WaspTel $GNGGA and $GNRMC:
				//
				// $GNGGA,230841.845,,,,,0,0,,,M,,M,,*5A
				// $GNRMC,230841.845,,,,,,,,240420,,E,N*4C
				if(isGPRMC()){
					if(attribs.length < 12){
						log.warn("Invalid $GPRMC has " + attribs.length + " instead of 12 elements: " + nmeaCsvGpsData);
					}

					String time = attribs[attribIndex++];
					getGnssInfoMain(true).setWarning(attribs[attribIndex++]);

					String nmeaLat = attribs[attribIndex++];
					if(nmeaLat != null){
						// The precision is the number of latitude digits after the point:
						// "4807.038" gives 3. A point at the start or end sets nothing.
						int pix = nmeaLat.indexOf(".");
						if(pix>0 && (pix < nmeaLat.length()-1)){
							setNmeaPrecision(nmeaLat.substring(pix+1).length());
						}
					}
					setLatitudeNMEA(nmeaLat, attribs[attribIndex++]);

					setLongitudeNMEA(attribs[attribIndex++], attribs[attribIndex++]);
					setSpeedKnots(attribs[attribIndex++]);
					setCourse(attribs[attribIndex++]);

					String date = attribs[attribIndex++];
					// add a zero if time stamp is missing a zero
					if (date != null && date.length() == 7) {
						// Seven characters: the fifth one is dropped, leaving six.
						date = date.substring(0, 4) + date.substring(5, 7);
					} else if (date != null && date.length() == 5) {
						// Five characters: a '0' is inserted after the day, so "30420" becomes
						// "300420".
						date = date.substring(0, 2) + "0" + date.substring(2);
					}

					setTimestampMillisFromNMEA(date, time);

					// set empty MODEl_INDICATOR, if A,D or F follows this
					setModeIndicator("");

					if(attribIndex < attribs.length){
						setMagneticVariation(attribs[attribIndex++]);

						if(attribIndex < attribs.length){
							String ewString = attribs[attribIndex++];

							if ((ewString.length() > 1) && (ewString.charAt(0) != ',') && (ewString.charAt(1) == '*')) {
								setEwIndicator("" + ewString.charAt(0));

								// we got data for the checksum copy that
								if (ewString.length() > 2) {
									checksumTransient = ewString.substring(2);
								}
								// the same field is read again as mode indicator
								attribIndex--;
							} else {
								if ((ewString.length() == 0) || (ewString.charAt(0) != '*')) {
									setEwIndicator(ewString);
								} else {
									// the field holds the checksum, it is read again below
									attribIndex--;
								}
							}

							// set MODEl_INDICATOR only if it exists
							// if not, it is empty
							// same for further fields
							if(attribIndex<attribs.length){

								// For the tail ",300420,,E,N*50" the magnetic variation is "" and
								// the E/W field is "E", so "N*50" lands here as the mode. It is
								// split below into mode "N" and checksum "*50", and the '*' is
								// stripped after this block.
								if((attribs[attribIndex].length() == 0) || (attribs[attribIndex].charAt(0) != '*')){
									setModeIndicator(attribs[attribIndex++]);
								}

								String modelAndChecksum = getModeIndicator();

								if (modelAndChecksum.length() > 1) {
									checksumTransient = modelAndChecksum.substring(1);
									setModeIndicator(modelAndChecksum.substring(0, 1));
								}else if(modelAndChecksum.length()==1){
									if(attribIndex>=attribs.length){
										// no more data, checksumm is empty
										checksumTransient = null;
									}else{
										// checksumm is in next entry
										String checksum = attribs[attribIndex++];
										int pos = checksum.indexOf("*");

										// A field containing '=' is trailing key=value data rather
										// than a checksum, so the index steps back and the loop
										// below reads it as such.
										if(checksum.contains("=")){
											checksumTransient = null;
											attribIndex--;
										}else if ((pos > 0) && (checksum.length() > pos)) {
											checksumTransient = checksum.substring(pos + 1);
										} else {
											checksumTransient = null;
										}
									}
								}else if(attribIndex < attribs.length){
									checksumTransient = attribs[attribIndex++];
								}
							}
						}
					}

					if((checksumTransient != null) && checksumTransient.startsWith("*")){
						checksumTransient = checksumTransient.substring(1);
					}


					while(attribs.length > attribIndex){
						addKeyEqualsValuePair(attribs[attribIndex++], nmeaCsvGpsData);
					}

				}else if(isGPGGA()){

					if(attribs.length < 14){
						log.error("Invalid $GPGGA has " + attribs.length + " instead of 15 elements: " + nmeaCsvGpsData);
					}

					setTimestampMillisFromNMEA(null, attribs[attribIndex++]);

					setLatitudeNMEA(attribs[attribIndex++], attribs[attribIndex++]);

					setLongitudeNMEA(attribs[attribIndex++], attribs[attribIndex++]);

					// This field is stored as quality only when more fields follow. The variable
					// is then reused for later fields, so the check below always sees the last one
					// read.
					String quality = attribs[attribIndex++];


					if(attribIndex < attribs.length){

						setQuality(quality);
						setNumSatellites(attribs[attribIndex++]);
						setHorizontalDilution(attribs[attribIndex++]);
						setAltitude(attribs[attribIndex++], attribs[attribIndex++]);
						setHeightGeoidUndulation(attribs[attribIndex++], attribs[attribIndex++]);
						quality = attribs[attribIndex++];
						setTimeSinceLastUpdate(quality);

						if(attribIndex < attribs.length){

							if(attribs[attribIndex].charAt(0) != '*'){
								setRefStationId(attribs[attribIndex++]);
							}

							quality = getRefStationId();
						}
					}

					// quality holds the last field read. 42 is '*', so "0000*47" yields reference
					// station "0000" and checksum "47". Without a '*', the next field is taken as
					// the checksum.
					if (quality.indexOf(42) != -1) {
						int pos=quality.indexOf(42);
						checksumTransient = quality.substring(pos + 1);
						setRefStationId(quality.substring(0,pos));
					}else{
						checksumTransient = attribs[attribIndex++];
					}


					if((checksumTransient != null) && checksumTransient.startsWith("*")){
						checksumTransient = checksumTransient.substring(1);
					}

					while(attribs.length > attribIndex){
						addKeyEqualsValuePair(attribs[attribIndex++], nmeaCsvGpsData);
					}

				}else{
					throw new IllegalArgumentException("Wrong NMEA GPS data is not JSON, $FENNETRO, $GPRMC or $GPGGA: "+FennetroConstants.trimTailWithElipsis(nmeaCsvGpsData, 256));
				}

			}


			// Reached only for $GPRMC and $GPGGA. The JSON and $FENNETRO branches return before
			// this timestamp copy and the migration.
			getGnssInfoMain(true).setGpsTimestamp(getTimestampUTCIsoStr());
			migrateLegacyData();

		} finally {

			// Runs even when parsing throws or returns early, so every path tries to generate a
			// guid.
			generateGuidIfMissing();

		}

	}

	private boolean addKeyEqualsValuePair(String trailingInfo, String poiAttribStr) {
		// ignore invalid data
		if((trailingInfo == null) || (trailingInfo.length() == 0)){
			log.error("Ignoring invalid trailing info of: " + poiAttribStr);
			return false;
		}

		// Without '=' the field is stored under key "i": "foo" gives i=foo, "a=" gives a="",
		// "a=b=c" gives a="b=c". "=b", null and empty are rejected with false.
		String key = "i";
		String value = trailingInfo;
		int sep = trailingInfo.indexOf('=');

		if (sep == 0) {
			log.error("Ignoring invalid trailing info starting with '=': " + poiAttribStr);
			return false;
		}else if (sep > 0) {
			key = trailingInfo.substring(0, sep);
			if(sep < trailingInfo.length() - 1){
				value = trailingInfo.substring(sep + 1);
			}else{
				value = "";
			}
		}

		addTrailingInfo(key, value);

		return true;
	}

	public String getConfigBuild(){
		return getInfo(KEY_CONFIG_BUILD, "");
	}

	/**
	 * Any failure, including null, gives 0, so 0 cannot be told apart from unparsable input.
	 */
	public static float toFloat(String value){
		try{
			return Float.parseFloat(value);
		}catch(Throwable t){
			return 0f;
		}
	}

	public static double toDouble(String value){
		try{
			return Double.parseDouble(value);
		}catch(Throwable t){
			return 0d;
		}
	}

	/******************************* Transient util **************************************************************/
	private transient String numInViewTransient;
	private transient String checksumTransient;
	private transient String sentenceTypeTransient;
	private transient ArrayList<SatelliteFrequenceInfo>satellitesTransient;

	/**
	 * Add or replace satellite in the tempory field.
	 *
	 * @param sat
	 */
	public void addOrReplaceSatellite(SatelliteFrequenceInfo sat){
		// A satellite with the same PRN replaces the old one in place, keeping list order;
		// otherwise it is appended.
		if(satellitesTransient == null){
			satellitesTransient = new ArrayList<SatelliteFrequenceInfo>();
		}
		int index=0;
		for(;index<satellitesTransient.size();index++){
			if(satellitesTransient.get(index).getPrnNumber().equals(sat.getPrnNumber())){
				break;
			}
		}
		if(index >= satellitesTransient.size()){
			satellitesTransient.add(sat);
		}else{
			satellitesTransient.set(index, sat);
		}
	}

	/**
	 * Reads up to four satellites of four fields each (PRN, elevation, azimuth, SNR) starting at
	 * field 4, after cutting at the last '*'. Returns true only for the last sentence of a group,
	 * and any failure becomes IllegalArgumentException.
	 */
	@Deprecated
	public boolean addGSVInfo(String nmeaSentence) {
		String sentence = nmeaSentence;
		try{
			if(isNmeaStartSentence(nmeaSentence, "GSV") == false){
				return false;
			}
			//	  0      1  2  3  4     5  6  7  8     9    10  11 12    13 14
			// $GPGSV,3, 1, 10,04,65,232,35,05,14,269,19,,   ,  ,    ,  ,  ,*7D
			// $GPGSV,3, 2, 10,06,25,049,11,10,29,158,34,12,  ,  ,30 ,170,35,*7B
			// $GPGSV,3, 3, 10,24,04,332,07,25,78,344,33,26,  ,  ,46 ,224,33,*7A

			sentence = nmeaSentence.substring(0, nmeaSentence.lastIndexOf("*"));
			String[]attribs = sentence.split(",");
			sentenceTypeTransient = attribs[0];
			int idx = 4;

			// In "$GPGSV,3,1,10,..." there are 3 sentences, this is sentence 1, and 10 satellites
			// are in view.
			int totalMessages = Integer.parseInt(attribs[1]);
			int messageIndex = Integer.parseInt(attribs[2]);
			numInViewTransient = attribs[3];

			// Fewer than 8 fields cannot hold even one satellite block.
			if (attribs.length < 8)
			{
				if (totalMessages == messageIndex)
				{
					return true;
				}

				return false;
			}

			// try to parse first satellite
			if (!"".equals(attribs[idx]))
			{
				String azimuthStr = "";
				String prnStr = "";
				String elevationStr = "";
				String snrStr = "";

				prnStr = attribs[idx++];
				elevationStr = attribs[idx++];
				azimuthStr = attribs[idx++];
				snrStr = attribs[idx++];

				SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(nmeaSentence, prnStr, elevationStr, azimuthStr, snrStr, "");
				this.addOrReplaceSatellite(sat);
			}

			if (attribs.length < idx + 4)
			{
				if (totalMessages == messageIndex)
				{
					return true;
				}

				return false;
			}

			// try to parse second satellite
			if (!"".equals(attribs[idx]))
			{
				String azimuthStr = "";
				String prnStr = "";
				String elevationStr = "";
				String snrStr = "";

				prnStr = attribs[idx++];
				elevationStr = attribs[idx++];
				azimuthStr = attribs[idx++];
				snrStr = attribs[idx++];

				SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(sentence, prnStr, elevationStr, azimuthStr, snrStr, "");

				this.addOrReplaceSatellite(sat);
			}

			if (attribs.length < idx + 4)
			{
				if (totalMessages == messageIndex)
				{
					return true;
				}

				return false;
			}

			// try to parse third satellite
			if (!"".equals(attribs[idx]))
			{
				String azimuthStr = "";
				String prnStr = "";
				String elevationStr = "";
				String snrStr = "";

				prnStr = attribs[idx++];
				elevationStr = attribs[idx++];
				azimuthStr = attribs[idx++];
				snrStr = attribs[idx++];

				SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(sentence, prnStr, elevationStr, azimuthStr, snrStr, "");

				this.addOrReplaceSatellite(sat);
			}

			if (attribs.length < idx + 4)
			{
				if (totalMessages == messageIndex)
				{
					return true;
				}

				return false;
			}

			// try to parse fourth satellite
			if (!"".equals(attribs[idx]))
			{
				String azimuthStr = "";
				String prnStr = "";
				String elevationStr = "";
				String snrStr = "";

				prnStr = attribs[idx++];
				elevationStr = attribs[idx++];
				azimuthStr = attribs[idx++];
				snrStr = attribs[idx++];

				SatelliteFrequenceInfo sat = new SatelliteFrequenceInfo(sentence, prnStr, elevationStr, azimuthStr, snrStr, "");

				this.addOrReplaceSatellite(sat);
			}

			if (totalMessages == messageIndex)
			{
				return true;
			}

			return false;
		}catch(Throwable t) {
			t.printStackTrace();
			throw new IllegalArgumentException("Wrong NMEA GPS data '$GPGSV': "+sentence);
		}
	}
}
