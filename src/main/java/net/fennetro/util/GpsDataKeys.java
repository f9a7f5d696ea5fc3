/*
 * Collects the attribute key strings used across the GPS and POI data model, standard attribute
 * configurations, and key sets that mark timestamps, internal keys and top-level sections. The
 * interface extends the winter and summer telematic key interfaces, so their constants are
 * reachable through it, as the unqualified KEY_MOWER_* and KEY_SPREADING_* uses below show.
 * guessPathId sends a bare key to a standard or POI path by looking it up in FORMATTERS_STD, which
 * is filled from the configuration constants when the interface is initialized. The
 * guessPoiConfigId overloads pick a POI config id from protocol markers, telematic keys and the
 * device type. The GpsData variant passes an embedded POI's attributes to the map variant first.
 */
package net.fennetro.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.fennetro.console.ConsoleProtocolEnum;
import net.fennetro.devices.DeviceEnum;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribConfigFactory;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.poi.GpsDataKeysTelematic;
import net.fennetro.poi.GpsDataKeysTelematicSd;
import net.fennetro.poi.GpsDataKeysTelematicWd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface GpsDataKeys extends GpsDataKeysTelematicWd, GpsDataKeysTelematicSd {

	/**
	 * Prefix to be added to the GPS POI attribute keys.
	 */
	public static final String KEY_POI_PREFIX = "poi.";
	/**
	 * The dotted prefixes spell the top-level names in VALID_TOP_LEVEL_KEYS (poi, parent, std)
	 * followed by a dot; the overlay prefix ends in an underscore instead, and the overlay CSV
	 * keys further down are built from it.
	 */
	public static final String KEY_PARENT_PREFIX = "parent.";
	public static final String KEY_OVERLAY_PREFIX = "overlay_";
	public static final String KEY_STD_PREFIX = "std.";

	/**
	 * Keys built with this prefix, such as "_date", "_guid" and "_transferCsv", are internal;
	 * USED_KEYS_INTERNAL lists some of them together with unprefixed keys, so the prefix alone
	 * does not decide membership in that set.
	 */
	public static final String KEY_INTERNAL_PREFIX = "_";

	public static final String KEY_GROUPID = "groupId";
	public static final String KEY_GROUPSUBID = "groupSubId";
	public static final String KEY_POIUNIQUEID = "poiUniqueId";

	public static final String KEY_SYSTEM_DISPLAY_STATUS_ENABLED = "displayScreenOnStatus";

	// public definition of char/String SEPARATOR
	public static final String SEPARATOR_STR = ",";
	/**
	 * Derived from SEPARATOR_STR so the char and String forms of the comma always hold the same
	 * character.
	 */
	public static final char SEPARATOR = SEPARATOR_STR.charAt(0);

	public static final String ENMEA_SEP = ",";

	public static final String KEY_UNIQUEID = "id";
	public static final String KEY_TRACKNAME = "t";
	public static final String KEY_TIMESTAMP = "ts"; // long, Fennetro timestamp for GPS-coordinates (Unix epoche in millis)
	public static final String KEY_TIMESTAMP_QUEUED = "tsQueued"; // long dates comma separated if multiple duplicates of POI exist in queue (Unix epoche in millis)
	public static final String KEY_TIMESTAMP_DELAYMILLIS = "tsDiff"; // long, millis between reception and GPS-time in case timestamp was injected
	public static final String KEY_HARDWARE_TIMESTAMP = "hts"; // long, timestamp as it was built on the GPS event device (Unix epoche in millis)
	/**
	 * Evaluates to "_date"; FORMATTERS_STD registers it as a timestamp attribute with a std path.
	 */
	public static final String KEY_INTERNAL_DATE = KEY_INTERNAL_PREFIX + "date";
	public static final String KEY_ACC = "acc";
	public static final String KEY_FOIL = "foil";
	public static final String KEY_ENMEA = "enmea"; // EnMEA dataString comma separated
	public static final String KEY_SERIAL_NUMBER = "serial";

	public static final String KEY_INTERNAL_NOMINATIM = KEY_INTERNAL_PREFIX + "overlay_nominatim";
	@Deprecated
	public static final String KEY_INTERNAL_PLOTNUMBER = "plotNumber";
	@Deprecated
	public static final String KEY_INTERNAL_SIBDETAILS2 = "sibDetails2";
	public static final String KEY_INTERNAL_SM = "overlay_sm_humanReadableLabel";
	public static final String KEY_INTERNAL_FORSTBESTAND_FORSTBW = "overlay_forstbestand-forstbw_humanReadableLabel";
	public static final String KEY_INTERNAL_FORSTBESTAND = "overlay_forstbestand_humanReadableLabel";

	public static final String KEY_INFO = "i";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_ORIGINAL_ALARM = "originalAlarm";
	public static final String KEY_ORIGINAL_GUID = "originalGuid";

	public static final String KEY_DEVICEGUID = "deviceGuid";
	public static final String KEY_LOGIN_NAME_CREATOR = "loginNameCreator";
	public static final String KEY_INTERNAL_LOGINNAME = KEY_INTERNAL_PREFIX + "loginName";
	public static final String KEY_WORKER_LOGINNAME = "workerLoginName";
	public static final String KEY_ACCOUNT_INFO = "account";
	public static final String KEY_META_LOGINNAME = "$META_account-loginName";
	public static final String KEY_MODIFIED_BY_LOGINNAME = "modifiedBy";
	public static final String KEY_MODIFIED_OPERATION = "modifiedOperation"; // create, update, delete

	public static final String KEY_STATUS_POI = KEY_INTERNAL_PREFIX + "status";
	public static final String KEY_ERRORCODE = "errorCode";

	public static final String KEY_PC_CLAZZNAME = "LocationInfo";

	public static final String KEY_INTERNAL_GUID = KEY_INTERNAL_PREFIX + "guid";
	public static final String KEY_INTERNAL_STATE = KEY_INTERNAL_PREFIX + "state";
	public static final String KEY_INTERNAL_LATLON = KEY_INTERNAL_PREFIX + "latlon";
	public static final String KEY_INTERNAL_ADDRESS = KEY_INTERNAL_PREFIX + "address";
	@Deprecated
	public static final String KEY_ADDRESS = "addr";

	public static final String KEY_ZOOM_FAKTOR = "Z";

	public static final String KEY_HEIGHT_PIXEL = "H";
	public static final String KEY_WIDTH_PIXEL = "W";
	public static final String KEY_PICT = "pi"; // value will be replaced with an guid

	@Deprecated
	public static final String KEY_PICT_BASE64 = "pb64"; // replaced with #KEY_PICT guid
	@Deprecated
	public static final String KEY_PICT_TYPE = "pt"; // replaced with separate entity
	@Deprecated
	public static final String KEY_PICT_SIZE = "ps";

	public static final String KEY_AUDIO_CSV = "audioCsv";

	@Deprecated
	public static final String KEY_AUDIO = "audio";
	@Deprecated
	public static final String KEY_AUDIO_BASE64 = "audiob64";
	@Deprecated
	public static final String KEY_AUDIO_TYPE = "audioType";
	@Deprecated
	public static final String KEY_AUDIO_URL = "audioUrl";
	@Deprecated
	public static final String KEY_AUDIO_DURATIONSEC = "audioSec";

	public static final String KEY_SIGNATURE_CSV = "signatureCsv";

	@Deprecated
	public static final String KEY_SIGNATURE = "sig";
	@Deprecated
	public static final String KEY_SIGNATURE_BASE64 = "sigb64";
	@Deprecated
	public static final String KEY_SIGNATURE_TYPE = "sigType";
	@Deprecated
	public static final String KEY_SIGNATURE_SIZE = "sigSize";

	public static final String KEY_BLOB_CSV = "blobCsv";
	public static final String KEY_BLOB_CSV_URL_PREFIX = "blobCsv://";

	/**
	 * The char and String constants hold the same colon, so changing one means changing the other;
	 * the semicolon below is the separate entry separator.
	 */
	public static final char BLOBINFO_ASSIGNCHAR = ':';
	public static final String BLOBINFO_ASSIGNSTR = ":";
	public static final char BLOBINFO_SEPARATOR = ';';

	public static final String KEY_PICT_DEPRECATED = "p";
	public static final String KEY_CELL_OPERATOR = "op";
	public static final String KEY_LISTSYNC_VISIBLE = "listsyncVisible";
	public static final String KEY_LISTSYNC_KEY = "listsyncKey";
	public static final String KEY_LISTSYNC_SORTINDEX = "listsyncSortIndex";
	public static final String KEY_LISTSYNC_INCLUDE = "listsyncInclude";
	public static final String KEY_RULE_NAME = "ruleName";
	public static final String KEY_RULE_INFO = "ruleInfo";
	public static final String KEY_RULE_TYPE = "ruleType";

	public static final String KEY_CELL_ID = "cellid";
	public static final String KEY_CELL_LAC = "lac";
	public static final String KEY_IMSI = "IMSI";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_PHONENUMBER = "pn";
	public static final String KEY_MAP_ICON = "mapIcon";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_IP_REMOTE = "ipr";
	public static final String KEY_PORT_REMOTE = "portr";
	public static final String KEY_SERVER_PINGINTERVAL = "server:pingIntervalSec";
	public static final String KEY_CURRENT_DATE = KEY_INTERNAL_PREFIX + "dateCurr";
	public static final String KEY_STRANGE_PARENT = "strangeParent";

	public static final String KEY_PURPOSE = "purpose";

	public static final String KEY_VERSION = "vers";
	public static final String KEY_GEOFENCE_NUMBER = "geofenceNumber";
	public static final String KEY_WAKELOCK = "wl";
	public static final String KEY_LANG = "lang";
	public static final String KEY_FIX_TS_AFTER_RETRIEVE = "fixTsAfterRetrieve";

	// device
	public static final String KEY_DEVICETYPE = "deviceType";
	public static final String KEY_DEVICEENUM = "deviceEnum";

	public static final String KEY_BATTERY_VOLTAGE = "batv";

	public static final String KEY_IMAGE_CSV = "imageCsv"; // picts format: name,url$name,url$...

	public static final String KEY_GOOGLE_LINK = KEY_INTERNAL_PREFIX + "googleLink";
	public static final String KEY_ORIGIN = "origin";
	public static final String KEY_ORIGINAL_HISTORY = "originalHist";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_JSON = "json";
	public static final String KEY_EWINDICATOR = "ewi";
	/**
	 * Built on KEY_OVERLAY_PREFIX, giving "overlay_forstbestandCsv"; the sm, landmark and forstbw
	 * CSV keys follow the same pattern.
	 */
	public static final String KEY_FORSTBESTAND_CSV = KEY_OVERLAY_PREFIX + "forstbestandCsv"; // format: name,number,blaName$name,number,blaName$...
	public static final String KEY_SM_CSV = KEY_OVERLAY_PREFIX + "smCsv"; // format: name,number,blaName$name,number,blaName$...
	public static final String KEY_LANDMARK_CSV = KEY_OVERLAY_PREFIX + "landmarkCsv"; // format: name,number,blaName$name,number,blaName$...
	public static final String KEY_SIBSTART = "sibStart";
	public static final String KEY_SIBEND = "sibEnd";
	public static final String KEY_SIBDIR = "sibDir";
	public static final String KEY_SIBSTREET = "sibStreet";
	public static final String KEY_FORSTBESTAND_FORSTBW_CSV = KEY_OVERLAY_PREFIX + "forstbestand-forstbwCsv"; // format: name,number,blaName$name,number,blaName$...
	public static final String KEY_USER = "u";
	public static final String KEY_LOGIN_NAME_DESTINATION_USER = "loginNameDestinationUser";
	public static final String KEY_POI = "poi";
	public static final String KEY_POI_IN_POI_TRANSFER_SEQUENCE = "pipTransferSequence";
	public static final String KEY_POI_IN_POI_TRANSFER_GUID = "pipTransferGuid";
	public static final String KEY_POI_IN_POI_TRANSFER_COUNT = "pipTransferCount";
	@Deprecated
	public static final String KEY_POI_IN_POI_CHILD_COUNT = "pipChildCount";
	public static final String KEY_EVENTSINK_TYPE = "eventSinkType";
	public static final String KEY_DESTINATION = "dest";
	public static final String KEY_TRANSFER = KEY_INTERNAL_PREFIX + "transfer";
	/**
	 * Appends "Csv" to "_transfer", giving "_transferCsv"; it is the only entry of
	 * KEYS_NOT_TO_BE_PARSED and is also listed in USED_KEYS_INTERNAL.
	 */
	public static final String KEY_TRANSFER_CSV = KEY_TRANSFER + "Csv";
	public static final String KEY_SENSOR_TIMESTAMP = "sts"; // long, Unix epoche timestamp in millis (UTC) of the sensor (GSP or combined with GSM in EnMEA)
	public static final String KEY_RECEIVED_AT_TIMESTAMP = "rts"; // long, Unix epoche timestamp in millis (UTC) when received
	public static final String KEY_MODIFIED_TIMESTAMP = "mts"; // Unix epoche timestamp in millis of last modification
	public static final String KEY_SIB_LAT_SNAPIN = "sibLatSnapin";
	public static final String KEY_SIB_LON_SNAPIN = "sibLonSnapin";
	public static final String KEY_SIBDISTANCEM = "sibDistanceM";
	public static final String KEY_SIB_STATION_OFFSETM = "sibStationOffsetM";
	public static final String KEY_SIB_STATIONM = "sibStation";
	public static final String KEY_SIB_STREETSIDE = "sibStreetSide";
	public static final String KEY_BASEURL = KEY_INTERNAL_PREFIX + "baseUrl";
	public static final String KEY_FENNETRO = "$FENNETRO";

	public static final String KEY_GUID = "guid"; // object-level attribute, no not prefix with KEY_POI_PREFIX

	public static final String KEY_GUID_GENERATOR = KEY_INTERNAL_PREFIX + "guidGenerator";
	public static final String VALUE_GUID_GENERATOR_REST = "REST";

	public static final String KEY_TRANSIENT_ALARM_CHANGED_KEYS = "_changedKeys";
	/**
	 * Evaluates to ":POI_CREATE:", with the colons being part of the value.
	 */
	public static final String KEY_TRANSIENT_ALARM_CHANGED_VALUE_KEYS_POI_CREATE = ":" + "POI_CREATE" + ":";

	// prefix for X-Users' attributes in CSV
	public static final String KEY_USERTAG_COL_PREFIX = "@userTag_";
	public static final String KEY_USERTAG_PREFIX = "userTag_"; // in JSON the X-Users' attribute names
	public static final String KEY_USERTAGS = "userTags";
	public static final String KEY_USERTAGS_READ = "read";
	public static final String KEY_USERTAGS_VALIDATED = "validated";

	public static final String KEY_PARENT = "parent";
	public static final String KEY_STD = "std";

	public static final String KEY_ADDRESS_RESOURCE = "addrResource";

	public static final String KEY_DATATRIMMED = "trimmedForExport";

	public static final String KEY_CSV_POSTFIX = "Csv";

	public static final String CSV_POSTFIX = "Csv";

	/**
	 * Logger used by guessPoiConfigId; as an interface field it is implicitly public, static and
	 * final.
	 */
	public static Logger log = LoggerFactory.getLogger("GpsDataKeys");

	/**
	 * Returns null for a null or empty key. A key that PathId.isPathStrict accepts is parsed as a
	 * full path. Any other key is treated as a bare attribute name: it goes under the std section
	 * if FORMATTERS_STD has an entry for it, and under the poi section otherwise. For example,
	 * "guid", if not accepted as a strict path, is found in FORMATTERS_STD and becomes
	 * PathId.STD("guid"), while a key absent from that map becomes PathId.POI(key).
	 */
	public static PathId guessPathId(String key) {
		if (key == null || key.length() == 0) {
			return null;
		}
		if (PathId.isPathStrict(key)) {
			return new PathId(key);
		}
		if (FORMATTERS_STD.containsKey(key)) {
			return PathId.STD(key);
		}
		return PathId.POI(key);
	}

	/**
	 * Same as the four-argument form with noLogOnSuccess false, so a lookup that falls back to the
	 * default because no device type was given is logged at info level.
	 */
	public static String guessPoiConfigId(Map<String, GpsDataAttribValue> poiMap, DeviceEnum deviceEnum, String defaultPoiConfigId) {
		return guessPoiConfigId(poiMap, deviceEnum, defaultPoiConfigId, false);
	}

	/**
	 * Guesses the POI config id from the POI attributes and the device type, falling back to the given default.
	 */
	public static String guessPoiConfigId(Map<String, GpsDataAttribValue> poiMap, DeviceEnum deviceEnum, String defaultPoiConfigId,
			boolean noLogOnSuccess) {

		// A null map yields null, which the GpsData overload treats as no match before going on
		// with its own checks.
		if (poiMap == null) {
			return null;
		}
		// The protocol is read from the raw "wProtocol" entry; a missing entry hands null to
		// lookup together with the UNKN default.
		GpsDataAttribValue pathIdWProtocol = poiMap.get("wProtocol");
		ConsoleProtocolEnum dataConsoleProtocol = ConsoleProtocolEnum.lookup((pathIdWProtocol != null) ? pathIdWProtocol.toCsvValue() : null,
				ConsoleProtocolEnum.UNKN);
		// Checks run in a fixed order and the first match wins: winter protocol or a total
		// spreading dosage key, then summer protocol or any mower or cleaning key, then a true
		// plough flag, then the device type. So a map holding both a dosage key and a mower key
		// resolves to the winter config.
		if (dataConsoleProtocol.isWinterdienst() || poiMap.containsKey(GpsDataKeysTelematicWd.KEY_SPREADING_DOSAGE_TOTAL_G_SQM)) {
			return "global/gp_telematic_wd";
		}
		if (dataConsoleProtocol.isSommerdienst() ||
				poiMap.containsKey(GpsDataKeysTelematicSd.KEY_MOWER_ARM_ON) ||
				poiMap.containsKey(GpsDataKeysTelematicSd.KEY_MOWER_POST_ON) ||
				poiMap.containsKey(GpsDataKeysTelematicSd.KEY_MOWER_STRIP_ON) ||
				poiMap.containsKey(GpsDataKeysTelematicSd.KEY_CLEAN_POST_ON)
				) {
			return "global/gp_telematic_sd";
		}
		// A plough key counts only when asBoolean(false) on its value returns true; having the key
		// alone is not enough. The two numbered plough keys below are checked the same way.
		if (poiMap.containsKey(GpsDataKeysTelematicWd.KEY_PLOUGH) && poiMap.get(GpsDataKeysTelematicWd.KEY_PLOUGH).asBoolean(false)) {
			return "global/gp_telematic_wd";
		}
		if (poiMap.containsKey(GpsDataKeysTelematicWd.KEY_PLOUGH1) && poiMap.get(GpsDataKeysTelematicWd.KEY_PLOUGH1).asBoolean(false)) {
			return "global/gp_telematic_wd";
		}
		if (poiMap.containsKey(GpsDataKeysTelematicWd.KEY_PLOUGH2) && poiMap.get(GpsDataKeysTelematicWd.KEY_PLOUGH2).asBoolean(false)) {
			return "global/gp_telematic_wd";
		}
		// With a device type the method never returns the default: the FT devices listed map to
		// the winter config, the VT devices listed map to the general telematic config, and any
		// other device is logged as an error and also gets the general config. Only a null device
		// type reaches defaultPoiConfigId.
		if (deviceEnum != null) {
			if (deviceEnum.equals(DeviceEnum.FT100) || deviceEnum.equals(DeviceEnum.FT100w) || deviceEnum.equals(DeviceEnum.FT200)
					|| deviceEnum.equals(DeviceEnum.FT200_7912) || deviceEnum.equals(DeviceEnum.FT300)) {
				return "global/gp_telematic_wd";
			}
			if (deviceEnum.equals(DeviceEnum.VT10) || deviceEnum.equals(DeviceEnum.VT300) || deviceEnum.equals(DeviceEnum.VT350)
					|| deviceEnum.equals(DeviceEnum.VT360)) {
				return "global/gp_telematic";
			}
			log.error("Unexpected" + " poi{}" + ", no poiUniqueId guessable for " + deviceEnum.toString());
			return "global/gp_telematic";
		} else if (!noLogOnSuccess) {
			log.info("No poiUniqueId guessable, using fallback " + defaultPoiConfigId + ", deviceEnum=" + deviceEnum);
		}
		return defaultPoiConfigId;
	}

	/**
	 * Resolution order is a valid stored poiUniqueId, then the embedded POI attributes, then
	 * markers and protocol read from the data paths, then the device type. Null comes back only
	 * for null data or from the stored-id branch; every later branch returns an id that is not
	 * null.
	 */
	public static String guessPoiConfigId(GpsData data, DeviceEnum deviceEnum) {
		if (data == null) {
			return null;
		}
		if (data.hasPoiUniqueIdValid()) {
			return data.getPoiUniqueId();
		}

		// The entry under the poi path must be a PoiInfo or null, since it is cast without a type
		// check.
		PoiInfo poiInfo = (PoiInfo) data.get(new PathId(KEY_POI));
		String poiUniqueId;
		if (poiInfo != null) {
			// Null is passed as the default, so a null result means no marker matched and
			// deviceEnum was null. With a non-null deviceEnum the map overload always returns an
			// id and the checks below are not reached. With deviceEnum null that overload also
			// writes its info message.
			poiUniqueId = GpsDataKeys.guessPoiConfigId(poiInfo.getValueMap(), deviceEnum, null);
			if (poiUniqueId != null) {
				return poiUniqueId;
			}
		}

		PathId pathIdWProtocol = GpsData.toPoiPathId("wProtocol");
		// Only when no wProtocol attribute is present do the event-id and analog-input markers
		// select the general telematic config. With a protocol present, these markers are skipped
		// and the protocol checks below decide.
		if (!data.contains(pathIdWProtocol)) {
			if (data.contains(GpsData.toPoiPathId("wondeEventId"))) {
				return "global/gp_telematic";
			}
			if (data.contains(GpsData.toStdPathId("wondeEventId"))) {
				return "global/gp_telematic";
			}
			if (data.contains(GpsData.toPoiPathId(GpsDataKeysTelematic.KEY_INANALOG1))) {
				return "global/gp_telematic";
			}
		}

		// An absent protocol reads as the empty string, which goes to lookup with UNKN as the
		// default.
		ConsoleProtocolEnum dataConsoleProtocol = ConsoleProtocolEnum.lookup(data.get(pathIdWProtocol, ""), ConsoleProtocolEnum.UNKN);
		// Unlike the map overload, there is no plough check here; plough flags only count through
		// the embedded POI map above.
		if (dataConsoleProtocol.isWinterdienst() || data.contains(GpsData.toPoiPathId(KEY_SPREADING_DOSAGE_TOTAL_G_SQM))) {
			return "global/gp_telematic_wd";
		}
		if (dataConsoleProtocol.isSommerdienst() ||
				data.contains(GpsData.toPoiPathId(KEY_MOWER_ARM_ON)) ||
				data.contains(GpsData.toPoiPathId(KEY_MOWER_POST_ON)) ||
				data.contains(GpsData.toPoiPathId(KEY_MOWER_STRIP_ON)) ||
				data.contains(GpsData.toPoiPathId(KEY_CLEAN_POST_ON))
				) {
			return "global/gp_telematic_sd";
		}
		// Unlike the map overload, an unknown device is not logged and a null device does not lead
		// to a caller default; both end at the general telematic id below.
		if (deviceEnum != null) {
			if (deviceEnum.equals(DeviceEnum.FT100) || deviceEnum.equals(DeviceEnum.FT100w) || deviceEnum.equals(DeviceEnum.FT200)
					|| deviceEnum.equals(DeviceEnum.FT200_7912) || deviceEnum.equals(DeviceEnum.FT300)) {
				return "global/gp_telematic_wd";
			}
			if (deviceEnum.equals(DeviceEnum.VT10) || deviceEnum.equals(DeviceEnum.VT300) || deviceEnum.equals(DeviceEnum.VT350)
					|| deviceEnum.equals(DeviceEnum.VT360)) {
				return "global/gp_telematic";
			}
		}
		return "global/gp_telematic";
	}

	static final String KEY_VALUE_GSM = "Vgsm";

	static final String KEY_STATUS_GSM = "Sgsm";
	static final String KEY_STATUS_GPRS = "Sgprs";

	public static final String KEY_STATUS_GEOFENCE = "Sgf";
	public static final String KEY_STATUS_TRACKING = "Str";
	public static final String KEY_STATUS_SLEEP = "Ssleep";

	/**
	 * Alarm value strings come from RuleTypeEnum.toAlarmString, so they follow the enum instead of
	 * being spelled out here.
	 */
	static final String VALUE_ALARM_GEOFENCE_ENTER =  RuleTypeEnum.GEOFENCE_ENTER.toAlarmString();
	static final String VALUE_ALARM_SLEEPMODE =  RuleTypeEnum.ENTER_SLEEPMODE.toAlarmString();
	static final String VALUE_ALARM_AWAKE =  RuleTypeEnum.ENTER_AWAKE.toAlarmString();
	static final String VALUE_ALARM_SOS =  RuleTypeEnum.SOS_BUTTON.toAlarmString();
	static final String VALUE_ALARM_GPSNOSIGLASTPOSXXXX =  RuleTypeEnum.GPSSIGNAL_LOST.toAlarmString();

	public static final int MAX_PARENT_HIERARCHY = 10;

	public static final String KEY_CONFIGATTRIB_BUILD = "attribBuild";

	public static final String KEY_PLATFORM = "platform";
	public static final String KEY_OEM = "oem";

	/**
	 * The four names allowed as top-level sections: poi, parent, std and strangeParent.
	 */
	public static final Set<String> VALID_TOP_LEVEL_KEYS = new HashSet<String> (Arrays.asList(KEY_POI, KEY_PARENT, KEY_STD, KEY_STRANGE_PARENT));

	/**
	 * number to show the version of the API attributes for documentation
	 */
	public static final PoiAttribConfig KEY_CONFIG_BUILD__ = PoiAttribConfigFactory.createPoiAttribConfigInt(
			"configBuild",
			0, 999999, 0);
	/**
	 * Each configuration constant is paired with a String taken from its getId(), so the plain key
	 * always equals the id of the registered configuration.
	 */
	public static final String KEY_CONFIG_BUILD = KEY_CONFIG_BUILD__.getId();

	/**
	 * Durable data not lost on reboot.
	 */
	public static final PoiAttribConfig KEY_DURABLE__ = PoiAttribConfigFactory.createPoiAttribConfigBool("d", null);
	public static final String KEY_DURABLE = KEY_DURABLE__.getId();


	/**
	 * Set if last position has lost it signal
	 */
	public static final PoiAttribConfig KEY_OUTDATED__ = PoiAttribConfigFactory.createPoiAttribConfigBool("outdated", null);
	public static final String KEY_OUTDATED = KEY_OUTDATED__.getId();

	public static final PoiAttribConfig KEY_VOLTAGE__ =PoiAttribConfigFactory.createPoiAttribConfigDouble(
			KEY_STD_PREFIX + "volt",
			0d, 100d, 2, Double.NaN);
	/**
	 * The id passed to the factory already carries the std. prefix, while voltExternal below is
	 * passed without it.
	 */
	public static final String KEY_VOLTAGE = KEY_VOLTAGE__.getId();


	public static final PoiAttribConfig KEY_VOLTAGE_EXTERNAL__ =PoiAttribConfigFactory.createPoiAttribConfigDouble(
			"voltExternal",
			0d, 100d, 2, Double.NaN);
	public static final String KEY_VOLTAGE_EXTERNAL = KEY_VOLTAGE_EXTERNAL__.getId();

	public static final PoiAttribConfig KEY_BATTERY_LEVEL_PERCENT__ = PoiAttribConfigFactory.createPoiAttribConfigDouble(
			KEY_STD_PREFIX + "batp",
			0d, 100d, 2, Double.NaN);
	public static final String KEY_BATTERY_LEVEL_PERCENT = KEY_BATTERY_LEVEL_PERCENT__.getId();

	/**
	 * Celsius
	 */
	public static final PoiAttribConfig KEY_BATTERY_TEMPERATURE__ = PoiAttribConfigFactory.createPoiAttribConfigDouble(
			KEY_STD_PREFIX + "battemp",
			-273d, 500d, 2, Double.NaN);
	public static final String KEY_BATTERY_TEMPERATURE = KEY_BATTERY_TEMPERATURE__.getId();

	/**
	 * Battery voltage.
	 */
	public static final PoiAttribConfig KEY_BATTERY_VOLTAGE__ = PoiAttribConfigFactory.createPoiAttribConfigDouble(
			KEY_STD_PREFIX + "batv",
			0d, 240d, 2, Double.NaN);

	public static final PoiAttribConfig KEY_CHARGED__ = PoiAttribConfigFactory.createPoiAttribConfigBool(KEY_STD_PREFIX + "ch", null);
	public static final String KEY_CHARGED = KEY_CHARGED__.getId();

	public static final PoiAttribConfig KEY_APPVERSION_CODE__ = PoiAttribConfigFactory.createPoiAttribConfigInt("appVersionCode", 0, 99999, 0);
	public static final String KEY_APPVERSION_CODE = KEY_APPVERSION_CODE__.getId();

	/**
	 * The five cell configurations each pair a config with its id string, and all five are
	 * registered in FORMATTERS_STD.
	 */
	public static final PoiAttribConfig KEY_CELL_MCC__ = PoiAttribConfigFactory.createPoiAttribConfigInt("mcc", 0, 999, 0);
	public static final String KEY_CELL_MCC = KEY_CELL_MCC__.getId();
	public static final PoiAttribConfig KEY_CELL_CMCC__ = PoiAttribConfigFactory.createPoiAttribConfigInt("cmcc", 0, 999, 0);
	public static final String KEY_CELL_CMCC = KEY_CELL_CMCC__.getId();
	public static final PoiAttribConfig KEY_CELL_MNC__ = PoiAttribConfigFactory.createPoiAttribConfigInt("mnc", 0, 999, 0);
	public static final String KEY_CELL_MNC = KEY_CELL_MNC__.getId();
	public static final PoiAttribConfig KEY_CELL_CMNC__ = PoiAttribConfigFactory.createPoiAttribConfigInt("cmnc", 0, 999, 0);
	public static final String KEY_CELL_CMNC = KEY_CELL_CMNC__.getId();
	public static final PoiAttribConfig KEY_CELL_RSSI__ = PoiAttribConfigFactory.createPoiAttribConfigInt("rssi", -999, 999, 0);
	public static final String KEY_CELL_RSSI = KEY_CELL_RSSI__.getId();


	/**
	 * Holds the ts, mts, sts and rts keys plus the literal "gts".
	 */
	public static final Set<String> IGNORED_KEYS_ON_NULL_OR_EMPTY_VALUES = new HashSet<String>(Arrays.asList(KEY_TIMESTAMP, KEY_MODIFIED_TIMESTAMP, KEY_SENSOR_TIMESTAMP, KEY_RECEIVED_AT_TIMESTAMP, "gts"));

	/**
	 * Twelve keys, mixing underscore-prefixed ones with unprefixed ones such as guid, modifiedBy,
	 * mts and sts.
	 */
	public static final Set<String> USED_KEYS_INTERNAL = new HashSet<String>(Arrays.asList(
			KEY_INTERNAL_DATE,
			KEY_INTERNAL_LOGINNAME,
			KEY_INTERNAL_LATLON,
			KEY_INTERNAL_ADDRESS,
			KEY_INTERNAL_GUID,
			KEY_CURRENT_DATE,
			KEY_GUID,
			KEY_TRANSFER_CSV,
			KEY_MODIFIED_BY_LOGINNAME,
			KEY_MODIFIED_TIMESTAMP,
			KEY_SENSOR_TIMESTAMP,
			KEY_GOOGLE_LINK));

	public static final Set<String> KEYS_NOT_TO_BE_PARSED = new HashSet<String>(Arrays.asList(KEY_TRANSFER_CSV));

	/**
	 * Filled by the instance initializer of an anonymous HashMap subclass that reads the config
	 * constants declared above. Interface fields are initialized in declaration order, so this map
	 * must stay below those constants, or its getId calls would run on fields that are still null.
	 */
	public static final Map<String, PoiAttribConfig> FORMATTERS_STD = new HashMap<String, PoiAttribConfig>() {
		{
			put(KEY_VOLTAGE__.getId(), KEY_VOLTAGE__);
			put(KEY_VOLTAGE_EXTERNAL__.getId(), KEY_VOLTAGE_EXTERNAL__);
			put(KEY_BATTERY_LEVEL_PERCENT__.getId(), KEY_BATTERY_LEVEL_PERCENT__);
			put(KEY_BATTERY_TEMPERATURE__.getId(), KEY_BATTERY_TEMPERATURE__);
			put(KEY_BATTERY_VOLTAGE__.getId(), KEY_BATTERY_VOLTAGE__);
			put(KEY_CHARGED__.getId(), KEY_CHARGED__);
			put(KEY_DURABLE__.getId(), KEY_DURABLE__);
			put(KEY_CONFIG_BUILD__.getId(), KEY_CONFIG_BUILD__);
			put(KEY_OUTDATED__.getId(), KEY_OUTDATED__);
			put(KEY_CELL_MCC__.getId(), KEY_CELL_MCC__);
			put(KEY_CELL_MNC__.getId(), KEY_CELL_MNC__);
			put(KEY_CELL_CMCC__.getId(), KEY_CELL_CMCC__);
			put(KEY_CELL_CMNC__.getId(), KEY_CELL_CMNC__);
			put(KEY_CELL_RSSI__.getId(), KEY_CELL_RSSI__);
			put(KEY_APPVERSION_CODE__.getId(), KEY_APPVERSION_CODE__);

			// The guid, timestamp and geofence entries are created inline and keyed by their plain
			// key names; each timestamp config gets a std path built with PathId.STD from the same
			// key.
			put(KEY_GUID, PoiAttribConfigFactory.createPoiAttribConfigString(KEY_GUID, 1024, ""));
			put(KEY_TIMESTAMP, PoiAttribConfigFactory.createPoiAttribConfigTimestamp(PathId.STD(KEY_TIMESTAMP), KEY_TIMESTAMP, ""));
			put(KEY_RECEIVED_AT_TIMESTAMP, PoiAttribConfigFactory.createPoiAttribConfigTimestamp(PathId.STD(KEY_RECEIVED_AT_TIMESTAMP),
					KEY_RECEIVED_AT_TIMESTAMP, ""));
			put(KEY_MODIFIED_TIMESTAMP, PoiAttribConfigFactory.createPoiAttribConfigTimestamp(PathId.STD(KEY_MODIFIED_TIMESTAMP),
					KEY_MODIFIED_TIMESTAMP, ""));
			put(KEY_SENSOR_TIMESTAMP, PoiAttribConfigFactory.createPoiAttribConfigTimestamp(PathId.STD(KEY_SENSOR_TIMESTAMP),
					KEY_SENSOR_TIMESTAMP, ""));
			put(KEY_HARDWARE_TIMESTAMP, PoiAttribConfigFactory.createPoiAttribConfigTimestamp(PathId.STD(KEY_HARDWARE_TIMESTAMP),
					KEY_HARDWARE_TIMESTAMP, ""));
			put(KEY_INTERNAL_DATE, PoiAttribConfigFactory.createPoiAttribConfigTimestamp(PathId.STD(KEY_INTERNAL_DATE),
					KEY_INTERNAL_DATE, ""));
			// The geofence status is a boolean config created with false, whereas the durable and
			// outdated flags above are created with null.
			put(KEY_STATUS_GEOFENCE, PoiAttribConfigFactory.createPoiAttribConfigBool(KEY_STATUS_GEOFENCE, false));

		}
	};

	/**
	 * An anonymous HashMap subclass with an empty body, so this map starts with no entries.
	 */
	public static final Map<String, PoiAttribConfig> FORMATTERS_POI = new HashMap<String, PoiAttribConfig>() {
	};

}
