/*
 * Holds one key/value string property and maps it to and from XML through the XStream instance
 * that ServiceTO provides. In that XML it is a p element with the key in a k attribute. A value is
 * stored either as plain text or as Base64 text, and the transient encoding field records which.
 * getValue, getValueBytes and toString decode through that field, while getValueRaw and
 * replaceVariables work on the stored text as it is. Parsing can be followed by variable
 * substitution through one shared ReplaceVariable. Most of the class is string constants naming
 * keys, services, tasks, MIME types and object id parts for these properties.
 */
package net.fennetro.xbservice;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import net.fennetro.util.Base64;
import net.fennetro.util.FennetroConstants;

import org.zenviVex.util.I_ReplaceVariable;
import org.zenviVex.util.ReplaceVariable;

/**
 * The p alias makes XStream write and read this class as a p element, but only if the XStream from
 * ServiceTO processes this class's annotations.
 */
@XStreamAlias("p")
public class PropTO implements Serializable
{
	/**
	 * Fixes the Java serialization version, so serialized forms stay compatible while the field
	 * layout is unchanged.
	 */
	private static final long serialVersionUID = 2010263952175908752L;
	/**
	 * Matches the XStreamAlias on the key field, so it names the attribute that carries the key in
	 * the XML form.
	 */
	public static final transient String KEY = "k";

	public static final transient String CONTENTMIME_SERVICELIST_TO = "application/fennetro.service.sc+xml";

	// key values
	public static final transient String KEY_WANTACK = "wantAck";
	public static final transient String KEY_WANTNAK = "wantNak";
	public static final transient String KEY_FORCEACK = "forceAck";
	public static final transient String KEY_FORCENAK = "forceNak";
	public static final transient String KEY_BOUNCE = "bounce";
	public static final transient String KEY_SERVICENAME = "serviceName";
	public static final transient String KEY_TASK = "task";
	public static final transient String KEY_ERRORCODE = "errorCode";
	
	public static final transient String KEY_EXPIRES = "expires";
	public static final transient String KEY_LOGINNAME = "loginName";
	public static final transient String KEY_MIME = "mime";
	public static final transient String KEY_DATA = "data";
	/**
	 * Prefix form of KEY_DATA with a trailing colon; nothing in this class builds or matches keys
	 * with it.
	 */
	public static final transient String KEY_DATA_PREFIX = "data:";
	public static final transient String KEY_RESULT = "result";
	public static final transient String KEY_RESULT_CSVFLAG = "resultCsvFlag";
	public static final transient String KEY_RESULTMIME = "resultMime";
	public static final transient String KEY_TASKTYPE = "taskType";
	public static final transient String KEY_TASKENCODING = "taskEncoding";
	public static final transient String KEY_RESULTENCODING = "resultEncoding";
	public static final transient String KEY_DATAENCODING = "dataEncoding";
	public static final transient String KEY_TRACKINGRATE = "trackingRate";
	public static final transient String KEY_EVENTSINK_INFOCSV = "eventSinkInfoCsv";
	public static final transient String KEY_EXPECTING_RESPONSE = "expectingResponse";
	
	public static final transient String VALUE_BUDDYADD = "application/fennetro-service-buddy-buddyadd";
	public static final transient String SERVICE_KEY_DOACTION = "doAction";
	public static final transient String SERVICE_KEY_SETSETTING = "setSetting";

	/**
	 * The three encoding defaults are empty strings, equal to ENCODING_PLAIN, so a default means
	 * no encoding at all.
	 */
	public static final transient String VALUE_RESULTENCODING_DEFAULT = "";
	public static final transient String VALUE_TASKENCODING_DEFAULT = "";
	public static final transient String VALUE_DATAENCODING_DEFAULT = "";
	
	/**
	 * The only encoding this class acts on: isBase64Encoding compares against it, and the
	 * byte-array constructor stores an encoding only when it equals this.
	 */
	public static final transient String ENCODING_BASE64 = "base64";
	/**
	 * Empty string meaning plain text; getEncoding returns it in place of a null encoding field.
	 */
	public static final transient String ENCODING_PLAIN = "";

	public static final transient String VALUE_TASKTYPE_NAMED = "named";
	public static final transient String VALUE_TASKTYPE_XPATH = "xpath";
	public static final transient String VALUE_TASKTYPE_UPDATE = "update";
	public static final transient String VALUE_TASKTYPE_EXACT = "exact";
	/**
	 * Refers to the named task type rather than holding its own string, so the default and the
	 * named type always compare equal.
	 */
	public static final transient String VALUE_TASKTYPE_DEFAULT = VALUE_TASKTYPE_NAMED;
	
	// task values
	public static final transient String VALUE_TASK_NAMED_ADDACCOUNT = "addAccount";
	public static final transient String VALUE_TASK_NAMED_GETRAWAUDIO = "getRawAudio";
	public static final transient String VALUE_TASK_NAMED_GETRAWPHOTO = "getRawPhoto";
	public static final transient String VALUE_TASK_NAMED_GETRAWBLOB = "getBlob";
	public static final transient String VALUE_TASK_NAMED_ADDAUDIO = "addAudio";
	public static final transient String VALUE_TASK_NAMED_ADDPHOTO = "addPhoto";
	public static final transient String VALUE_TASK_NAMED_ADDBLOB = "addBlob";
	public static final transient String VALUE_TASK_NAMED_ADDSIGNATURE = "addSignature";
	public static final transient String VALUE_TASK_NAMED_REMOVERAWBLOB = "removeBlob";
	
	public static final transient String VALUE_TASK_NAMED_ADDACCOUNTBOB = "addAccountBlob";
	public static final transient String VALUE_TASK_NAMED_REMOVEACCOUNTBLOB = "removeAccountBlob";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTBLOB = "getAccountBlob";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTBLOBS = "getAccountBlobs";
	
	public static final transient String VALUE_TASK_NAMED_GETADDACCOUNTXXXXX = "getAccount";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTS = "getAccounts";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNT = "getAccount";
	public static final transient String VALUE_TASK_NAMED_CHANGEACCOUNT = "changeAccount";
	public static final transient String VALUE_TASK_NAMED_REMOVEACCOUNT = "removeAccount";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTDEVICEIMPORTANTFIELDS = "getAccountDeviceImportantFields";

	public static final transient String VALUE_TASK_NAMED_GETLOCATION_H = "getLocation_H";
	public static final transient String VALUE_TASK_NAMED_GETLOCATIONS = "getLocations";
	public static final transient String VALUE_TASK_NAMED_ADDLOCATION = "addLocation";
	public static final transient String VALUE_TASK_NAMED_CHANGELOCATIONS = "changeLocations";
	public static final transient String VALUE_TASK_NAMED_REMOVELOCATIONS = "removeLocations";

	public static final transient String VALUE_TASK_NAMED_GETALARMS = "getAlarms";
	public static final transient String VALUE_TASK_NAMED_ADDALARM = "addAlarm";
	public static final transient String VALUE_TASK_NAMED_REMOVEALARM = "removeAlarm";
	public static final transient String VALUE_TASK_NAMED_ALARMEVENT = "alarmEvent";

	public static final transient String VALUE_TASK_NAMED_GETMAP = "getMap";

	public static final transient String VALUE_SERVICE_BUDDY = "buddy";
	public static final transient String VALUE_TASK_NAMED_GETBUDDIES = "getBuddies";
	public static final transient String VALUE_TASK_NAMED_ADDBUDDIES = "addBuddies";
	public static final transient String VALUE_TASK_NAMED_REMOVEBUDDIES = "removeBuddies";
	public static final transient String VALUE_TASK_NAMED_STARTREPLICATION = "startReplication";
	public static final transient String VALUE_TASK_NAMED_GETREPLICATIONINFO = "getReplicationInfo";
	public static final transient String VALUE_TASK_NAMED_GETBUDDIES_GETFRIENDOF = "getBuddies_getFriendOf";
	public static final transient String VALUE_TASK_NAMED_GETMYPERMISSIONS = "getMyPermissions";
	public static final transient String VALUE_TASK_NAMED_GETPERMISSIONTEMPLATES = "getPermissionTemplates";
	
	public static final transient String VALUE_TASK_NAMED_CHANGEPASSWORD = "changePassword";
	public static final transient String VALUE_TASK_NAMED_CHANGEGLOBALPROPERTY = "changeGlobalProperty";
	public static final transient String VALUE_TASK_NAMED_GETGLOBALPROPERTY = "getGlobalProperty";
	public static final transient String VALUE_TASK_NAMED_GETCOMMANDLIST = "getCommandList";

	public static final transient String VALUE_TASK_NAMED_CHANGEACCOUNTPROPERTY = "changeAccountProperty";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTLOGINNAMES = "getAccountLoginNames";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTPROPERTY = "getAccountProperty";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTPROPERTY_WHERE_IAM_FRIENDOF = "getAccountPropertyWhereIamFriendOf";

	public static final transient String VALUE_TASK_NAMED_ONLINESTATUS = "onlineStatus";
	public static final transient String VALUE_TASK_NAMED_GETSETTINGS = "getSettings";

	public static final transient String VALUE_TASK_NAMED_NEWTFRIENDOF = "newFriendOf";
	public static final transient String VALUE_TASK_NAMED_GETFRIENDOF = "getFriendOf";
	public static final transient String VALUE_TASK_NAMED_GETDEVICEMAPPING = "getDeviceMapping";
	public static final transient String VALUE_TASK_NAMED_CHANGEDEVICEID_BY_LOGINNAME = "changeDeviceIdByLoginName";
	public static final transient String VALUE_TASK_NAMED_ADDDEVICEMAPPING = "addDeviceMapping";
	public static final transient String VALUE_TASK_NAMED_REMOVEDEVICEMAPPING = "removeDeviceMapping";
	public static final transient String VALUE_TASK_NAMED_SET_APN_DEVICETOKEN = "setApnDeviceToken";
	
	public static final transient String VALUE_TASK_NAMED_UPDATESETTINGS = "updateSettings";

	public static final transient String VALUE_SERVICE_ALARM = "alarm";
	public static final transient String VALUE_SERVICE_ACCOUNT = "account";

	public static final transient String VALUE_SERVICE_ACCOUNTBLOB = "accountBlob";

	public static final transient String VALUE_TASK_NAMED_CONFIRMALARM = "confirmAlarm";
	public static final transient String VALUE_TASK_NAMED_GETCOUNTALARMSOFTYPESINCE = "getCountAlarmsOfTypeSince";

	public static final transient String VALUE_SERVICE_LICENSE = "license";
	public static final transient String VALUE_TASK_NAMED_ADDLICENSE = "addLicense";
	
	public static final transient String VALUE_SERVICE_TRACK = "track";
	public static final transient String VALUE_TASK_NAMED_GETTRACK = "getTrack";
	public static final transient String VALUE_TASK_NAMED_REMOVETRACK = "removeTrack";
	public static final transient String VALUE_TASK_NAMED_SETTRACKNAME = "setTrackName";
	public static final transient String VALUE_TASK_NAMED_GETTRACKS = "getTracks";
	public static final transient String VALUE_TASK_NAMED_GET_KML_NOT_MATCHING_SIB = "getKmlNotMatchingSib";
	
	public static final transient String VALUE_MIME_JSON = "application/json";
	/**
	 * Shared prefix of the service result MIME types below; the track, buddy and accountblob
	 * prefixes each extend it with one more dotted part.
	 */
	public static final transient String VALUE_RESULTMIME_PREFIX = "application/fennetro.service";
	public static final transient String VALUE_RESULTMIME_KML = "application/fennetro.service.track.tracklist/kml";
	@Deprecated
	public static final transient String VALUE_RESULTMIME_TRACKLIST_ENMEA = "application/fennetro.service.track.tracklist/enmea";
	public static final transient String VALUE_RESULTMIME_TRACKLIST = "application/fennetro.service.track.tracklist";
	
	public static final transient String VALUE_RESULTMIME_TRACK_PREFIX = "application/fennetro.service.track";
	public static final transient String VALUE_RESULTMIME_BUDDY_PREFIX = "application/fennetro.service.buddy";
	public static final transient String VALUE_RESULTMIME_BUDDYLIST = "application/fennetro.service.buddy.buddylist";
	public static final transient String VALUE_RESULTMIME_BINARY = "application/fennetro.service.binary";
	public static final transient String VALUE_RESULTMIME_CSV = "application/fennetro.service.csv";
	public static final transient String VALUE_RESULTMIME_CSVLINES = "application/fennetro.service.csvlines";
	public static final transient String VALUE_MIME_VCARD = "text/vcard";
	
	public static final transient String VALUE_RESULTMIME_NUMBER = "application/fennetro.service.number";
	public static final transient String VALUE_RESULTMIME_MAP = "application/fennetro.service.map.map";
	public static final transient String VALUE_RESULTMIME_ACCOUNT = "application/fennetro.service.account";
	public static final transient String VALUE_RESULTMIME_EXCEPTION = "application/fennetro.service.exception";
	
	public static final transient String VALUE_RESULTMIME_PROPERTYCOLLECTION = "application/fennetro.service.pc";
	public static final transient String VALUE_RESULTMIME_PERMISSIONTEMPLATE = "application/fennetro.service.buddy.permTempl";
	public static final transient String VALUE_RESULTMIME_ACCOUNTBLOB_PREFIX = "application/fennetro.service.accountblob";
	public static final transient String VALUE_RESULTMIME_ACCOUNTBLOBLIST = "application/fennetro.service.accountblob.accountbloblist";

	public static final transient String VALUE_RESULTMIME_KML_COORDINATES = "application/fennetro.service.track.tracklist/kmlCoordinates";
	public static final transient String VALUE_TASK_NAMED_GETCOMPANYPROPERTY = "getCompanyProperty";
	public static final transient String VALUE_TASK_NAMED_CHANGECOMPANYPROPERTY = "changeCompanyProperty";
	public static final transient String VALUE_SERVICE_COMPANY = "company";

	public static final transient String VALUE_TASK_NAMED_GETRULES = "getRules";
	public static final transient String VALUE_TASK_NAMED_ADDRULE = "addRule";
	public static final transient String VALUE_TASK_NAMED_REMOVERULE = "removeRule";
	public static final transient String VALUE_SERVICE_RULE = "rule";
	public static final transient String VALUE_TASK_NAMED_CREATEREPORT = "createReport";
	public static final transient String VALUE_SERVICE_REPORT = "report";

	public static final transient String VALUE_SERVICE_POI = "poi";
	public static final transient String VALUE_TASK_NAMED_ADDPOI = "addPoi";
	public static final transient String VALUE_TASK_NAMED_ADD_POI_LIST = "addPoiList";
	public static final transient String VALUE_TASK_NAMED_GETRENEWABLE_SUBSCRIPTIONS = "getRenewableSubscriptions";
	public static final transient String VALUE_TASK_NAMED_SAVERENEWABLE_SUBSCRIPTION = "saveRenewableSubscription";
	public static final transient String VALUE_TASK_NAMED_UPDATE_LUKAS_STAMMDATEN_DEPENDENDS = "updateLukasStammdatenDependends";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTSJSONFORINVOICE = "getAccountJsonsForInvoice";
	public static final transient String VALUE_TASK_NAMED_GETACCOUNTCSVFORREMOTADMIN = "getAccountCsvForRemoteAdmin";
	public static final transient String VALUE_SERVICE_REPLICATION = "replication";
	public static final transient String VALUE_TASK_NAMED_ADDCOMPANY = "addCompany";
	public static final transient String VALUE_SERVICE_GEOCODE = "geocode";
	public static final transient String VALUE_SERVICE_GLOBAL = "global";
	public static final transient String VALUE_SERVICE_MAP = "map";
	public static final transient String VALUE_SERVICE_GEOFENCE = "geofence";
	public static final transient String VALUE_TASK_NAMED_GETGEOFENCES = "getGeofences";
	public static final transient String VALUE_TASK_NAMED_ADDGEOFENCE = "addGeofence";
	public static final transient String VALUE_TASK_NAMED_REMOVEGEOFENCE = "removeGeofence";
	public static final transient String VALUE_TASK_NAMED_GETNUMBEROF_POIS = "getNumberOfPois";
	public static final transient String VALUE_TASK_NAMED_GENERATE_NUMBERRANGE = "generateNumberRange";
	public static final transient String VALUE_SERVICE_LUKAS = "lukas";
	public static final transient String VALUE_TASK_NAMED_ADD_LUKAS_STAMMDATEN = "addLukasStammdaten";
	public static final transient String VALUE_TASK_NAMED_GET_LUKAS_STAMMDATEN = "getLukasStammdaten";
	public static final transient String VALUE_SERVICE_POICONFIG = "poiconfig";
	public static final transient String VALUE_TASK_NAMED_GET_POI_INPUTCONFIG = "getPoiInputConfig";
	public static final transient String VALUE_TASK_NAMED_ADD_POI_CONFIG = "addPoiConfig";
	public static final transient String VALUE_TASK_NAMED_ADD_POI_HIERARCHY = "addPoiHierarchy";
	public static final transient String VALUE_TASK_NAMED_REMOVE_POI_HIERARCHY = "removePoiHierarchy";
	public static final transient String VALUE_TASK_NAMED_ADD_POI_ATTRIB_CONFIG = "addPoiAttribConfig";
	public static final transient String VALUE_TASK_NAMED_GET_POI_ATTRIB_CONFIG = "getPoiAttribConfig";
	
	public static final transient String VALUE_MIME_LISTITEM_ARR_JSON = "application/fennetro.service.listitem-arr+json";
	public static final transient String VALUE_MIME_GPSDATA_ARR_JSON2023 = "application/fennetro.poi3-arr+json";
	public static final transient String VALUE_MIME_GPSDATA_JSON2023 = "application/fennetro.poi3+json";
	@Deprecated
	public static final transient String VALUE_MIME_GPSDATA_MAP_JSON = "application/fennetro.service.gpsdata-map+json";
	@Deprecated
	public static final transient String VALUE_MIME_GPSDATA_ARR_JSON = "application/fennetro.service.gpsdata-arr+json";
	@Deprecated
	public static final transient String VALUE_MIME_GPSDATA_JSON = "application/fennetro.service.gpsdata-obj+json";
	@Deprecated
	public static final transient String VALUE_MIME_GPSDATA_ARR_JSON2022 = "application/fennetro.poi-arr+json";
	@Deprecated
	public static final transient String VALUE_MIME_GPSDATA_JSON2022 = "application/fennetro.poi+json";

	
	public static final transient String VALUE_MIME_PCC_JSON = "application/fennetro.service.pcc+json";
	public static final transient String VALUE_MIME_PC_JSON = "application/fennetro.service.pc+json";
	public static final transient String VALUE_MIME_USERTAG_JSON = "application/fennetro.service.userTag-map+json";
	public static final transient String VALUE_MIME_USERTAG_ARR_JSON = "application/fennetro.service.userTagArr-map+json";
	public static final transient String VALUE_MIME_POIATTRIBLIST_ARR_JSON = "application/fennetro.service.poiAttribList-arr+json";
	public static final transient String VALUE_MIME_POIITEM_ARR_JSON = "application/fennetro.service.poiItem-arr+json";
	
	public static final transient String VALUE_MIME_BLOBCSV = "application/fennetro.service.blob+csv";
	public static final transient String VALUE_MIME_ALARMCOUNT_JSON = "application/fennetro.service.alarmCount-map+json";
	public static final transient String VALUE_MIME_ALARMCOUNT_ARR_JSON = "application/fennetro.service.alarmCountArr-map+json";
	public static final transient String VALUE_RESULTMIME_PLAIN = "application/fennetro.service.plain";
	public static final transient String VALUE_RESULTMIME_PROPERTYCOLLECTIONCOLLECTION = "application/fennetro.service.pcc";
	
	/**
	 * Object id parts: one device prefix ending in a dot and several suffixes starting with a dot;
	 * OID_GUID_POSTFIX both starts and ends with a dot.
	 */
	public static final transient String OID_DEVICE_PREFIX = "device.";
	public static final transient String OID_CFG_POSTFIX = ".cfg";
	public static final transient String OID_XSMS_POSTFIX = ".xsms";
	public static final transient String OID_NMEA_POSTFIX = ".nmea";
	public static final transient String OID_JSON23_POSTFIX = ".json23";
	public static final transient String OID_STATUS_POSTFIX = ".status";
	public static final transient String OID_ALARM_POSTFIX = ".alarm";
	public static final transient String OID_GUID_POSTFIX = ".guid.";
	
	public static final transient String VALUE_RESULTMIME_XSMS = "application/fennetro.service.xsms";
	/**
	 * Written as an XML attribute named k rather than a child element, the same name that KEY
	 * holds.
	 */
	@XStreamAlias("k")
	@XStreamAsAttribute
	protected String key;
	/**
	 * Starts empty, but the String constructor and setValue accept null, which getValue(String),
	 * getValue(boolean) and getValueBytes treat as a missing value.
	 */
	protected String value = "";
	/**
	 * Transient, so neither Java serialization nor XStream, which skips transient fields by
	 * default, carries it: a parsed or deserialized PropTO holding Base64 text reports no encoding
	 * until setEncoding is called again, and getValue then returns the encoded text.
	 */
	protected transient String encoding = "";
	/**
	 * Left out of the XML by the annotation and out of Java serialization by transient; it only
	 * lives on this in-memory instance for callers to attach data.
	 */
	@XStreamOmitField
	private transient Object userObject;
	
	/**
	 * One ReplaceVariable shared by all instances and handed out by getReplaceVariableInstance;
	 * replaceVariables passes it the caller's I_ReplaceVariable for each substitution.
	 */
	private static ReplaceVariable replaceVariable = new ReplaceVariable();

	/**
	 * Leaves key null, value empty and encoding plain, for callers that fill the fields through
	 * setters.
	 */
	public PropTO()
	{
		super();
	}

	/**
	 * Stores the bytes Base64 encoded if encoding is base64, otherwise as UTF-8 text.
	 * 
	 * @param key
	 * @param value
	 * @param encoding
	 */
	public PropTO(String key, byte [] value, String encoding)
	{
		super();
		this.key = key;
		// Only base64 is remembered in the encoding field; any other argument, including null,
		// leaves it empty, so the stored value is read back as plain text.
		if (ENCODING_BASE64.equals(encoding))
		{
			this.encoding = encoding;
			// The raw bytes become Base64 text here, so the field always holds a string; getValue
			// and getValueBytes decode it again as long as encoding stays base64.
			this.value = Base64.encodeBytes(value);
		}
		else
		{
			try
			{
				// A null array makes the String constructor throw NullPointerException; malformed
				// UTF-8 sequences are replaced rather than rejected.
				this.value = new String(value, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				// UTF-8 is always supported in Java, so this branch is not expected; if it were
				// reached, value would keep its empty default.
				e.printStackTrace();
			}
		}
	}
	public PropTO(String key, String value)
	{
		super();
		this.key = key;
		// Stored as given, including null, and encoding stays plain, so Base64 text passed here is
		// returned unchanged by getValue.
		this.value = value;
	}
	
	public PropTO(String key, int value)
	{
		// Produces decimal text, for example -5 becomes "-5".
		this(key, "" + value);
	}
	
	public PropTO(String key, boolean value)
	{
		// Produces "true" or "false".
		this(key, "" + value);
	}
	
	public boolean hasEncoding()
	{
		// Null and empty both count as no encoding; any non-empty text counts, even one other than
		// base64.
		return this.encoding != null && this.encoding.length() > 0;
	}
	
	
	public String getEncoding()
	{
		// Maps null to the plain encoding, so comparisons against a constant never see null.
		return this.encoding == null ? ENCODING_PLAIN : this.encoding;
	}
	
	public boolean isBase64Encoding()
	{
		// Only the exact lowercase string base64 matches, because equals is case-sensitive.
		return ENCODING_BASE64.equals(getEncoding());
	}
	
	public void setEncoding(String encoding)
	{
		// Changes how the existing value is read without converting it; setting base64 on text
		// that isn't Base64 makes getValue log a failure and return the text undecoded.
		this.encoding = encoding;
	}
	
	public String getKey()
	{
		return this.key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue(String missingResult)
	{
		String val = getValue();
		// Goes through getValue, so Base64 values are decoded first; for example, value "" with
		// missingResult "n/a" returns "n/a", while value "x" returns "x".
		return val == null || val.length() == 0 ? missingResult : val;
	}

	public boolean getValue(boolean missingResult)
	{
		String val = getValue();
		// Null and empty return missingResult directly; any other text goes to
		// FennetroConstants.toBooleanRelaxed with the same fallback.
		return val == null || val.length() == 0 ? missingResult : FennetroConstants.toBooleanRelaxed(val, missingResult);
	}

	public String getValue() {
		// Base64 values are decoded and read as UTF-8; on any failure the exception is logged and
		// control falls through to return the encoded text unchanged.
		if (isBase64Encoding()) {
			try {
				return new String(Base64.decode(this.value), "UTF-8");
			} catch (Exception e) {
				System.out.println("PropTO: Can't convert to UTF-8: " + e.toString() + " value="+this.value);
				e.printStackTrace();
			}
		}
		// Plain values, and Base64 values that failed to decode, come back as stored, possibly
		// null.
		return this.value;
	}
	
	/**
	 * Returns the value as UTF-8 bytes
	 * @return the bytes, empty if there is no value
	 */
	public byte[] getValueBytes() {
		// Fixes the charset to UTF-8; the two-argument form handles Base64 and the failure cases.
		return getValueBytes("UTF-8");
	}
	
	/**
	 * Decode Base64 first if needed
	 * @param encoding
	 * @return the bytes, empty if there is no value or it can't be converted
	 */
	public byte[] getValueBytes(String encoding) {
		// Checked first so that neither the decode nor getBytes ever sees null.
		if (this.value == null) {
			return new byte[0];
		}
		// A null or empty charset falls back to UTF-8, which the retry below also relies on.
		if (encoding == null || encoding.length() == 0) {
			encoding = "UTF-8";
		}
		// Base64 values return the decoded bytes as they are; the charset argument does not apply
		// to them and only appears in the log message.
		if (isBase64Encoding()) {
			try {
				return Base64.decode(this.value);
			} catch (IOException e) {
				System.out.println("PropTO: Can't decode to " + encoding + " '" + this.value + "': " + e.toString());
				e.printStackTrace();
				// A decode failure yields an empty array, the same result as a missing value, so
				// callers can't tell the two apart.
				return new byte[0];
			}
		}
		try {
			// Example: the value "é" gives two bytes under UTF-8 and one byte under ISO-8859-1.
			return this.value.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			System.err.println("PropTO: Can't convert to " + encoding + " '" + this.value + "': " + e.toString());
			e.printStackTrace();
			// Only an unknown charset name gets a second attempt in UTF-8; if UTF-8 itself was
			// requested there is nothing left to retry.
			if (!encoding.equals("UTF-8")) {
				try { // Try default encoding
					return this.value.getBytes("UTF-8");
				} catch (UnsupportedEncodingException ee) {
					System.err.println("PropTO: Can't convert to UTF-8 '" + this.value + "': " + e.toString());
				}
			}
		}
		// Reached only when every conversion above has failed.
		return new byte[0];
	}
	
	/**
	 * Returns the value without Base64 decoding
	 * @return the raw value
	 */
	public String getValueRaw() {
		// Returns the stored text as it is, so a Base64 value comes back still encoded; this is
		// also the text that replaceVariables edits.
		return this.value;
	}

	public void setValue(String value)
	{
		// Replaces the text but not the encoding, so the new value is read back through whatever
		// encoding is currently set.
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Uses the decoded value, so Base64 content shows as text; a null key or value prints as
		// null.
		return getKey() + "=" + getValue();
	}

	public void toXml(OutputStream os)
	{
		// Writes this object through ServiceTO's XStream; the transient encoding and the omitted
		// userObject are not part of the output.
		ServiceTO.getXStream().toXML(this, os);
	}

	/**
	 * one PropTO
	 * 
	 * @param is
	 * @return the parsed PropTO
	 */
	public static PropTO parse(InputStream is)
	{
		// The cast throws ClassCastException if the XML root maps to a type other than PropTO.
		return (PropTO) ServiceTO.getXStream().fromXML(is);
	}

	/**
	 * one PropTO
	 * 
	 * @param is
	 * @return the parsed PropTO with its variables replaced
	 */
	public static PropTO parse(InputStream is, I_ReplaceVariable replaceVariable)
	{
		// Substitution runs after parsing and works on the raw stored text.
		PropTO propTO = parse(is);
		propTO.replaceVariables(replaceVariable);
		return propTO;
	}

	public static ReplaceVariable getReplaceVariableInstance()
	{
		// Returns the shared static instance, not a new one, so every caller uses the same
		// replacer.
		return replaceVariable;
	}

	
	/**
	 * Creates a PropTO whose value is the base64 encoded data
	 * 
	 * @param key
	 * @param data
	 * @return the new PropTO
	 */
	public static PropTO fillBase64(String key, byte [] data) {
		// Encodes with option 8 of this Base64 helper and builds the PropTO through the String
		// constructor, so encoding stays plain and getValue returns the Base64 text itself, not
		// the original bytes.
		String base64 = Base64.encodeBytesNoThrow(data, 8);
		return new PropTO(key, base64);
	}
	
	public void replaceVariables(I_ReplaceVariable replaceVariable) {
		// Works on the raw field, so for a Base64 value the substitution sees the encoded text,
		// not the decoded content.
		this.value = PropTO.replaceVariable.replace(this.value, replaceVariable);
	}

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		// Keeps only the reference; the object is neither serialized nor written to XML.
		this.userObject = userObject;
	}
}
