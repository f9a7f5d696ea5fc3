/*
 * Gathers, as constants of one interface, the key strings, value strings and defaults that make up
 * a POI attribute's configuration: attribute types, flags, list sorting, filter and display modes,
 * date and time format modifiers, UI target keys and reserved row numbers. Every field is
 * implicitly public, static and final, so any class that implements or names the interface shares
 * one set of spellings. The only code that runs is the class initialization that fills two
 * HashMaps through anonymous subclasses: one pairs attribute keys with default values, the other
 * holds a fixed set of keys whose values are all the same. Most String and int fields are
 * compile-time constants, so those maps and the KEYS_UI array can name constants declared further
 * down and still get their values.
 */
package net.fennetro.genui;

import java.util.HashMap;
import java.util.Map;

public interface PoiAttribConfigKeys {
	/**
	 * Separator for joining key parts; the "-DESC" suffixes further down spell the same character
	 * as a literal instead of using this constant, so changing it leaves them as they are.
	 */
	public static final String KEY_SEP = "-";
	public static final String KEY_NAMESPACE = "namespace";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_LABEL = "label";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_EVENT_JAVASCRIPT_POIATTRIBUICONFIG = "eventJavaScriptPoiAttrib";
	public static final String KEY_AUTOMOVE = "autoMove";
	/**
	 * Each *_DEFAULT constant gives the fallback for the key declared just above it, and its Java
	 * type (boolean, int, double, float or String) shows the kind of value expected under that
	 * key.
	 */
	public static final boolean KEY_AUTOMOVE_DEFAULT = false;
	public static final String KEY_OBJECTID = "objectId";
	public static final boolean KEY_OBJECTID_DEFAULT = false;
	public static final String KEY_EMBEDDEDEDIT = "embeddedEdit";
	public static final boolean KEY_EMBEDDEDEDIT_DEFAULT = false;
	public static final String KEY_ENABLED = "enabled";
	public static final boolean KEY_ENABLED_DEFAULT = true;
	public static final String KEY_MULTISELECT_CREATES_MULTIPOIS = "multiSelectCreatesMultiPois";
	public static final boolean KEY_MULTISELECT_CREATES_MULTIPOIS_DEFAULT = false;
	public static final String KEY_WITH_QRCODE_SCANNER = "withQrcCodeScanner";
	public static final boolean KEY_WITH_QRCODE_SCANNER_DEFAULT = false;
	public static final String KEY_WITH_VOICE_RECOGNITION = "withVoiceRecognition";
	public static final boolean KEY_WITH_VOICE_RECOGNITION_DEFAULT = false;
	public static final String KEY_VOICE_ACTIVATION_KEYS = "voiceActivationKeys";
	public static final String KEY_CANCREATE = "canCreate";
	public static final boolean KEY_CANCREATE_DEFAULT = true;
	public static final String KEY_ID = "id";
	public static final String KEY_GUID = "guid";
	public static final String KEY_TYPE = "type";
	public static final String KEY_VALUE = "value";
	public static final String KEY_MIN = "min";
	/**
	 * The int literal 0 widens to the double 0.0; with KEY_MAX_DEFAULT below, the default range
	 * runs from 0.0 up to Double.MAX_VALUE, the largest finite double.
	 */
	public static final double KEY_MIN_DEFAULT = 0;
	
	public static final String KEY_MAX = "max";
	public static final double KEY_MAX_DEFAULT = Double.MAX_VALUE;
	public static final String KEY_MAX_LEN = "maxLen";
	public static final String KEY_ROW = "row";
	/**
	 * -1 lies outside the reserved ROW_* ids (-1000 to -993), so this default never equals one of
	 * them.
	 */
	public static final int KEY_ROW_DEFAULT = -1;
	public static final String KEY_TIME_MINUTE_INTERVAL = "timeMinuteInterval";
	public static final int KEY_TIME_MINUTE_INTERVAL_DEFAULT = 1;
	public static final String KEY_MAXIMUM_FRACTION_DIGITS = "maximumFractionDigits";
	public static final int KEY_MAXIMUM_FRACTION_DIGITS_DEFAULT = 2;
	public static final String KEY_SINGLELINE = "singleLine";
	public static final boolean KEY_SINGLELINE_DEFAULT = false;
	public static final String KEY_SHOW_HOLIDAY = "showHoliday";
	public static final boolean KEY_SHOW_HOLIDAY_DEFAULT = false;
	public static final String KEY_TEXTCONSTRAINT = "textConstraintStr";
	public static final String KEY_DATETIME_FORMATMODIFIER = "dateTimeFormatModifier";
	public static final String KEY_LABELONLY = "labelOnly";
	public static final boolean KEY_LABELONLY_DEFAULT = false;
	public static final String KEY_UNIQUE = "unique";
	public static final boolean KEY_UNIQUE_DEFAULT = false;
	public static final String KEY_VALUE_FONT_ATTR = "valueFontAttr";
	public static final String KEY_VALUE_COLOR_THEME = "valueColorTheme";
	public static final String KEY_LABEL_FONT_ATTR = "labelFontAttr";
	public static final String KEY_MANDATORY = "mandatory";
	public static final boolean KEY_MANDATORY_DEFAULT = false;
	public static final String KEY_EDITABLE = "editable";
	public static final boolean KEY_EDITABLE_DEFAULT = true;
	public static final String KEY_VIEW_WIDTH = "viewWidth";
	public static final int KEY_VIEW_WIDTH_DEFAULT = -1;
	
	public static final String KEY_VIEW_HEIGHT = "viewHeight";
	public static final int KEY_VIEW_HEIGHT_DEFAULT = -1;
	public static final String KEY_FLAG = "flag";
	public static final String KEY_LIST = "list";
	public static final String KEY_LIST_TEXT_FILTER_EXCLUDE_ITEMS = "textFilterExcludeItems";
	/**
	 * Prefixes for per-translation keys; the plain keys "label", "description" and "comment" lack
	 * the trailing underscore, so a startsWith test on a prefix never matches the plain key
	 * itself.
	 */
	public static final String KEY_LABEL_TRANSLATIONS_PREFIX = "label_";
	public static final String KEY_DESCRIPTION_TRANSLATIONS_PREFIX = "description_";
	public static final String KEY_COMMENT_TRANSLATIONS_PREFIX = "comment_";
	public static final String KEY_VISIBLE = "visible";
	public static final boolean KEY_VISIBLE_DEFAULT = true;
	public static final String KEY_DELETEONSENT = "deleteOnSent";
	public static final boolean KEY_DELETEONSENT_DEFAULT = true;
	public static final String KEY_CANJUMPTOPOIPOSONMAP = "canJumpToPoiPosOnMap";
	public static final String KEY_CANSHOWPOIONMAP = "canShowPoiOnMap";
	public static final String KEY_SHOW_POI_LABEL_ON_MAP = "showPoiLabelOnMap";
	/**
	 * The defaults for these two keys are declared further down as
	 * POI_GEOMETRY_GEOCODE_TYPE_DEFAULT ("geocoding") and POI_GEOMETRY_GEOCODE_MAX_DIST_M_DEFAULT
	 * (20.0).
	 */
	public static final String KEY_POI_GEOMETRY_GEOCODE_TYPE = "geocodeType";
	public static final String KEY_POI_GEOMETRY_GEOCODE_MAX_DIST_M = "maxDistM";
	public static final String KEY_ATTRIBID = "attribId";
	public static final String KEY_ATTRIBID_DEFAULT = "";
	
	public static final String KEY_FOIL = "foil";
	public static final String KEY_NAVIGATION_PREFIX = "navigationPrefix";
	/**
	 * ATTRIBID_DEFAULTS stores this constant by reference under KEY_NAVIGATION_PREFIX, so the map
	 * entry always equals this value.
	 */
	public static final String KEY_NAVIGATION_PREFIX_DEFAULT = "google.navigation:q=";
	public static final String KEY_CANVIEWLOCATION = "canViewLocation";
	public static final String KEY_CANUPDATELOCATION = "canUpdateLocation";
	public static final String KEY_COPY_LOCATION_FROM_PARENT = "copyGpsFromParent";
	public static final String KEY_CANUPDATE = "canUpdate";
	public static final String KEY_CANDELETE = "canDelete";
	public static final String KEY_POST_EDIT_JAVSCRIPT = "postEditJavascript";
	
	public static final String KEY_UI = "uiKey";
	public static final String KEY_CANDISPLAYREPORT = "canDisplayReport";
	public static final String KEY_IS_SAVED_LOCAL_ON_CREATE = "savedLocalOnCreate";
	public static final String KEY_NOTIFY_USER_ON_RECEIVE = "notifyUserOnReceive";
	public static final String KEY_BLOBCSV_LIST = "blobCsvList";
	public static final String KEY_CANCREATEFROMEXISTINGDATA = "canCreateFromExistingData";
	public static final String KEY_CONTAINERID = "containerId";
	public static final String KEY_CONTAINERSUBID = "containerSubId";
	public static final String KEY_PATHID = "pathId";
	public static final String KEY_POIUNIQUEID = "poiUniqueId";
	public static final String KEY_COPYATTRIBFROMLASTADDED = "copyAttribFromLastAdded";
	public static final boolean KEY_COPYATTRIBFROMLASTADDED_DEFAULT = false;
	
	public static final String KEY_WINDOWWIDTH_PERCENT = "windowWidthPercent";
	/**
	 * Default for KEY_WINDOWWIDTH_PERCENT even though its name lacks the KEY_ prefix; it is a
	 * float, 60.0, while most other numeric defaults here are int or double.
	 */
	public static final float WINDOWWIDTH_PERCENT_DEFAULT = 60.0f;
	
	public static final String KEY_LISTSEP = "listSep";
	/**
	 * Each separator exists as a char and as a one-character String holding the same character
	 * (':' and ';'); the pairs are independent literals and must be changed together.
	 */
	public static final char DEFAULT_LIST_LABELSEPARATOR = ':';
	public static final String DEFAULT_LIST_LABELSEPARATOR_STR = ":";
	public static final char DEFAULT_LISTSEPARATOR = ';';
	public static final String DEFAULT_LISTSEPARATOR_STR = ";";
	public static final String KEY_AUTOCOMPLETE_ACCEPT_FREE_INPUT="acceptFreeInput";
	
	/**
	 * ATTRIBID_DEFAULTS repeats -1 as a literal under KEY_COLUMNWIDTH instead of referencing this
	 * constant.
	 */
	public static final int KEY_COLUMNWIDTH_DEFAULT = -1;
	public static final String KEY_COLUMNWIDTH = "columnWidth";
	
	
	/**
	 * Filled by an instance initializer of an anonymous HashMap subclass, which runs once when the
	 * interface is initialized. Most values are literal copies of the matching *_DEFAULT constants
	 * (for example KEY_ROW gets -1 and KEY_ENABLED gets true), so editing a *_DEFAULT constant
	 * does not change the map and the other way round. The map itself stays mutable, and any put
	 * on it is seen by every user of the field.
	 */
	public static final Map<String, Object> ATTRIBID_DEFAULTS = new HashMap<String, Object>() {{
		// A null value makes get return null just as for a missing key; only containsKey tells the
		// two cases apart.
		put(KEY_GUID, null);
		put(KEY_ID, "");
		put(KEY_OBJECTID, false);
		put(KEY_LABEL, "");
		put(KEY_DESCRIPTION, "");
		put(KEY_COMMENT, "");
		// STRING, DEFAULT_MAXLEN, KEY_LIST_MIMETYPE, KEY_LABEL_ICON_URL, KEY_LABEL_WIDTH and
		// KEY_LISTDISPLAYMODE are declared further down, but as compile-time constants they are
		// inlined, so their real values are present when this initializer runs.
		put(KEY_TYPE, STRING);
		// Literals box to their own wrapper types: 0.0D and Double.MAX_VALUE to Double, -1, 1, 2
		// and 0 to Integer, true and false to Boolean. A reader must cast each entry to that
		// wrapper, for example (Integer) for KEY_ROW and (Double) for KEY_MIN.
		put(KEY_MIN, 0.0D);
		put(KEY_MAX, Double.MAX_VALUE);
		// DEFAULT_MAXLEN is 64000, so the default maximum length comes from the shared constant
		// rather than from a literal.
		put(KEY_MAX_LEN, DEFAULT_MAXLEN);
		put(KEY_VALUE, "");
		put(KEY_ROW, -1);
		put(KEY_LABELONLY, false);
		put(KEY_MAXIMUM_FRACTION_DIGITS, 2);
		put(KEY_TIME_MINUTE_INTERVAL, 1);
		put(KEY_UNIQUE, false);
		put(KEY_SINGLELINE, false);
		put(KEY_TEXTCONSTRAINT, "");
		put(KEY_VALUE_FONT_ATTR, "");
		put(KEY_ATTRIBID, "");
		
		put(KEY_LIST_MIMETYPE, "");
		put(KEY_NAMESPACE, "");
		put(KEY_CONTAINERID, "");
		put(KEY_CONTAINERSUBID, "");
		put(KEY_DELETEONSENT, true);
		
		put(KEY_LABEL_ICON_URL, "");
		put(KEY_LABEL_FONT_ATTR, "");
		put(KEY_LABEL_WIDTH, 0);
		put(KEY_EDITABLE, true);
		put(KEY_MANDATORY, false);
		put(KEY_LISTDISPLAYMODE, "");
		put(KEY_VOICE_ACTIVATION_KEYS, "");
		// Stores the constant itself ("timestampMedium"), so this entry follows any change to
		// DEFAULT_DATETIME_FORMATMODIFIER.
		put(KEY_DATETIME_FORMATMODIFIER, PoiAttribConfigKeys.DEFAULT_DATETIME_FORMATMODIFIER);
		put(KEY_VIEW_WIDTH, -1);
		put(KEY_VIEW_HEIGHT, -1);
		put(KEY_LIST_TEXT_FILTER_EXCLUDE_ITEMS, "");
		put(KEY_VISIBLE, true);
		put(KEY_SHOW_HOLIDAY, false);
		put(KEY_ENABLED, true);
		put(KEY_AUTOMOVE, false);
		put(KEY_EMBEDDEDEDIT, false);
		put(KEY_MULTISELECT_CREATES_MULTIPOIS, false);
		put(KEY_WITH_QRCODE_SCANNER, false);
		put(KEY_WITH_VOICE_RECOGNITION, false);
		put(KEY_VOICE_ACTIVATION_KEYS, "");
	
		put(KEY_NAVIGATION_PREFIX, KEY_NAVIGATION_PREFIX_DEFAULT);
		put(KEY_COLUMNWIDTH, -1);
		
		put(KEY_CANCREATE, true);
	}};
	
	
	/**
	 * hard coded list of the legacy attrib id keys
	 */
	public static final Map<String, Object> ATTRIBID_LEGACY_HARD_CODED = new HashMap<String, Object>() {{
		// Every value here is the same empty literal, so only which keys are present distinguishes
		// entries. KEY_TYPE is put twice, and the second put just replaces the first with an
		// identical value.
		put(KEY_GUID, "");
		put(KEY_ID, "");
		put(KEY_OBJECTID, "");
		put(KEY_LABEL, "");
		put(KEY_DESCRIPTION, "");
		put(KEY_COMMENT, "");
		put(KEY_TYPE, "");
		put(KEY_MIN, "");
		put(KEY_MAX, "");
		put(KEY_MAX_LEN, "");
		put(KEY_TYPE, "");
		put(KEY_VALUE, "");
		put(KEY_ROW, "");
		put(KEY_LABELONLY, "");
		put(KEY_MAXIMUM_FRACTION_DIGITS, "");
		put(KEY_TIME_MINUTE_INTERVAL, "");
		put(KEY_UNIQUE, "");
		put(KEY_SINGLELINE, "");
		put(KEY_TEXTCONSTRAINT, "");
		put(KEY_VALUE_FONT_ATTR, "");
		put(KEY_ATTRIBID, "");
		
		put(KEY_LIST_MIMETYPE, "");
		put(KEY_NAMESPACE, "");
		put(KEY_CONTAINERID, "");
		put(KEY_CONTAINERSUBID, "");
		put(KEY_DELETEONSENT, "");
		put(KEY_LABEL_ICON_URL, "");
		put(KEY_LABEL_FONT_ATTR, "");
		put(KEY_LABEL_WIDTH, "");
		put(KEY_EDITABLE, "");
		put(KEY_MANDATORY, "");
		put(KEY_LISTDISPLAYMODE, "");
		// Written as a literal because no constant in this interface holds this key.
		put("objectType", "");
		put(KEY_VOICE_ACTIVATION_KEYS, "");
		// KEY_POIUNIQUEID, KEY_LIST and "objectType" appear in this map but not in
		// ATTRIBID_DEFAULTS, so the two key sets differ.
		put(KEY_POIUNIQUEID, "");
		put(KEY_LIST, "");
	}};
	
	public static final String DEFAULT_FILTER_MODE = "on|off";

	public static final String KEY_UI_PREFIX = "ui";
	public static final String KEY_UI_IDENT_SEP = "_";
	/**
	 * Resolves to "ui_", joined with an underscore, while KEY_UI_ANDROID below joins the same
	 * prefix with a dot.
	 */
	public static final String KEY_UI_IDENT_PREFIX =
		KEY_UI_PREFIX + KEY_UI_IDENT_SEP;
	public static final String KEY_UI_ALL = "";
	public static final String KEY_UI_ANDROID_POSTFIX = "android";
	/**
	 * Built as "ui" + "." + "android", giving "ui.android"; the other UI keys such as KEY_UI_WEB
	 * and KEY_UI_SERVER are written out as whole literals instead.
	 */
	public static final String KEY_UI_ANDROID = KEY_UI_PREFIX +
		"." + KEY_UI_ANDROID_POSTFIX;
	public static final String defaultUiKey = KEY_UI_ANDROID;
	
	public static final String KEY_UI_NONE = "ui.none";
	public static final String KEY_UI_IPHONE = "ui.iphone";
	
	/**
	 * Holds {"ui.web", "ui.android"}. KEY_UI_WEB is declared later but is a compile-time constant,
	 * so its value is present here. final fixes only the array reference, so code can still
	 * replace the array's elements.
	 */
	public static final String[] KEYS_UI = new String[]{
		PoiAttribConfigKeys.KEY_UI_WEB, KEY_UI_ANDROID
	};

	public static final String KEY_LABEL_WIDTH = "labelWidth";
	public static final String KEY_LABEL_ICON_URL = "labelIconUrl";
	public static final String KEY_LIST_MIMETYPE = "listMimeType";
	
	//----------------------------------------------------------------------------
	// INTEGER ROW IDS
	//----------------------------------------------------------------------------
	public static final int ROW_DATE = -1000;
	/**
	 * The eight reserved row ids fill -1000 to -993 with no gaps and no repeats, but they are not
	 * declared in numeric order; a new id must avoid all of these values and KEY_ROW_DEFAULT (-1).
	 */
	public static final int ROW_LOGINNAME = -999;
	public static final int ROW_STATUS = -996;
	public static final int ROW_ADDRESS = -997;
	public static final int ROW_LATLON = -998;
	public static final int ROW_TRANSFERCSV = -995;
	//Last modified timestamp
	public static final int ROW_MODIFIED_TS = -993;
	//Last modified by login name
	public static final int ROW_MODIFIED_BY = -994;
	
	//----------------------------------------------------------------------------
	// TYPE STRINGS
	//----------------------------------------------------------------------------
	
	public final static String STRING = "string";
	/**
	 * Type strings; ATTRIBID_DEFAULTS stores STRING under KEY_TYPE. Some share their text with
	 * keys elsewhere in the interface (LIST and KEY_LIST are both "list", and LABEL, KEY_LABEL and
	 * LISTDISPLAYMODE_LABEL are all "label"), so a value makes sense only together with the key it
	 * was read from.
	 */
	public final static String DATETIME = "datetime";
	public final static String STRING_MULTILINE = "stringMultiLine";
	public final static String LIST = "list";
	public final static String MAP = "map";
	public final static String LIST_MULTISELECT = "list_multiselect";
	public final static String LIST_AUTOCOMPLETE = "list_autocomplete";
	public final static String TIME = "time";
	public final static String DATE = "date";
	public final static String BARCODE = "barcode";
	public final static String IMAGE = "image";
	public final static String AUDIO = "audio";
	public final static String DOCUMENT = "document";
	public final static String VCARD_CONTACT = "vcard";
	public final static String PHONENUMBER = "phonenumber";
	public final static String SIGNATURE = "signature";
	public final static String LABEL = "label";
	public final static String BUTTON = "button";
	public final static String FOREIGN_KEY = "foreignKey";
	
	public final static String VECTOR_OVERLAY = "vectorOverlay";

	public final static String LINK_TYPE = "link";
	public final static String EMAIL = "email";
	public final static String WEBVIEW = "webview";
	public final static String HTML = "html";
	
	/**
	 * These two begin with a capital letter, unlike the other type strings, and String.equals is
	 * case sensitive, so the exact spelling must be kept.
	 */
	public final static String GNSS_INFO = "GnssInfo";
	public final static String GEOCODINGINFO = "GeocodingInfo";
	
	public static final String UI_POI_IN_POI = "uiPoiInPoi";
	public static final String UI_POI_IN_POI_TABLE = "uiPoiInPoiTable";
	
	/**
	 * scheduled for removal
	 */
	@Deprecated
	public static final String KEY_UI_J2ME = "ui.j2me";
	
	
	//----------------------------------------------------------------------------
	// ATTRIBUTE LISTDISPLAYMODE
	//----------------------------------------------------------------------------
	public final static String KEY_LISTDISPLAYMODE = "listDisplayMode";
	/**
	 * DEFAULT_LISTDISPLAYMODE below repeats "label" as a literal, while ATTRIBID_DEFAULTS stores
	 * an empty string under KEY_LISTDISPLAYMODE rather than this default.
	 */
	public final static String LISTDISPLAYMODE_LABEL = "label";
	public final static String LISTDISPLAYMODE_KEY = "key";
	public final static String LISTDISPLAYMODE_KEYLABEL = "key+label";
	
	public final static String DEFAULT_LISTDISPLAYMODE = "label";
	
	//----------------------------------------------------------------------------
	// POI Geometry Parameter Key
	//----------------------------------------------------------------------------
	public final static String POI_GEOMETRY_GEOCODE = "poiGeometryGeocode";
	
	public final static String POI_GEOMETRY_GEOCODE_TARGET = "geocodeTarget";
	public final static String POI_GEOMETRY_GEOCODE_TEMPLATE = "geocodingTemplate";
	public final static String POI_GEOMETRY_GEOCODE_TYPE_CHILD = "child";
	public final static String POI_GEOMETRY_GEOCODE_TYPE_GEOCODING = "geocoding";
	/**
	 * Spelled as its own literal, equal to POI_GEOMETRY_GEOCODE_TYPE_GEOCODING, not a reference to
	 * it.
	 */
	public final static String POI_GEOMETRY_GEOCODE_TYPE_DEFAULT = "geocoding";
	
	
	/**
	 * A double, 20.0, paired with the key KEY_POI_GEOMETRY_GEOCODE_MAX_DIST_M ("maxDistM").
	 */
	public static final double POI_GEOMETRY_GEOCODE_MAX_DIST_M_DEFAULT = 20;
	
	
	public final static String FLAG_PHOTOSIZE = "photoSize";
	public final static String FLAG_DURATIONSEC = "durationSec";
	public final static String FLAG_INITIALVISIBLE = "initialVisible";
	/**
	 * Same character as DEFAULT_LIST_LABELSEPARATOR_STR, but declared separately, so changing one
	 * leaves the other as it is.
	 */
	public final static String FLAG_ASSIGN_SEP = ":";

	//----------------------------------------------------------------------------
	// MAX_LEN
	//----------------------------------------------------------------------------
	public final static int DEFAULT_MAXLEN = 64000;
	
	//----------------------------------------------------------------------------
	// NUMBERRANGE CACHESIZE
	//----------------------------------------------------------------------------
	public final static int DEFAULT_NUMBERRANGE_CACHESIZE_MAX = 5;
	
	//----------------------------------------------------------------------------
	// LIST FILTER MODES
	//----------------------------------------------------------------------------
	public final static String FILTER_TYPE_EXACT = "exact";
	public final static String FILTER_TYPE_EXACT_NOT = "exactNot";
	
	public final static String FILTER_TYPE_STARTSWITH = "startsWith";
	public final static String FILTER_TYPE_ENDSWITH = "endsWith";
	public final static String FILTER_TYPE_REGEX = "regex";
	public final static String FILTER_TYPE_CONTAINS = "contains";
	public final static String FILTER_TYPE_CONTAINS_NOT = "containsNot";
	public final static String FILTER_TYPE_WORD_STARTSWITH = "wordStartsWith";
	
	public final static String KEY_FILTER_TYPE = "filterType";
	public final static String KEY_FILTER_MODE = "filterMode";

	//----------------------------------------------------------------------------
	// LIST_SORTINGORDER
	//----------------------------------------------------------------------------
	public final static String KEY_LIST_SORTINGORDER = "listSortingOrder"; 
	public final static String LIST_SORTINGORDER_UNSORTED = "unsorted"; 
	public final static String LIST_SORTINGORDER_SORTINDEX = "sortIndex";
	public final static String LIST_SORTINGORDER_DISPLAYED = "displayed";
	public final static String LIST_SORTINGORDER_KEY = "key";
	public final static String LIST_SORTINGORDER_KEYNUMERIC = "keyNum";
	public final static String LIST_SORTINGORDER_LABEL = "label";
	
	/**
	 * Descending forms append "-DESC" to the ascending name, giving "sortIndex-DESC", "key-DESC",
	 * "label-DESC" and "keyNum-DESC"; "unsorted" and "displayed" have no descending form.
	 */
	public final static String LIST_SORTINGORDER_SORTINDEX_DESC =
		LIST_SORTINGORDER_SORTINDEX + "-DESC"; 	
	public final static String LIST_SORTINGORDER_KEY_DESC =
		LIST_SORTINGORDER_KEY + "-DESC"; 	
	public final static String LIST_SORTINGORDER_LABEL_DESC =
		LIST_SORTINGORDER_LABEL + "-DESC"; 	
	public final static String LIST_SORTINGORDER_KEYNUMERIC_DESC =
		LIST_SORTINGORDER_KEYNUMERIC + "-DESC"; 

	/**
	 * Resolves to "displayed".
	 */
	public final static String DEFAULT_LIST_SORTINGORDER =
		LIST_SORTINGORDER_DISPLAYED;
	/**
	 * Date, timestamp and time format modifiers; the DEFAULT_*_FORMATMODIFIER constants below each
	 * pick one of these.
	 */
	public final static String LIST_DATEISO = "dateIso"; 
	public final static String LIST_DATESHORT = "dateShort"; 
	public final static String LIST_DATEMEDIUM = "dateMedium"; 
	public final static String LIST_DATEMEDIUM_WITHDAY = "dateDayMedium"; 
	public final static String LIST_DATELONG = "dateLong"; 
	public final static String LIST_DATEFULL = "dateFull"; 
	public final static String LIST_TSISO = "timestampIso"; 
	public final static String LIST_TSSHORT = "timestampShort"; 
	public final static String LIST_TSMEDIUM = "timestampMedium"; 
	public final static String LIST_TSLONG = "timestampLong"; 
	public final static String LIST_TSFULL = "timestampFull"; 
	public final static String LIST_TIMESHORT = "timeShort"; 
	public final static String LIST_TIMEMEDIUM = "timeMedium"; 
	public final static String LIST_TIMELONG = "timeLong"; 
	public final static String LIST_TIMEFULL = "timeFull"; 
	
	
	public final static String LIST_SORTINGORDER_KEYNUMERIC_RELAXED = "keyNumRelaxed";

	/**
	 * Resolves to "keyNumRelaxed-DESC", built the same way as the descending forms above.
	 */
	public final static String LIST_SORTINGORDER_KEYNUMERIC_RELAXED_DESC = 
		LIST_SORTINGORDER_KEYNUMERIC_RELAXED + "-DESC";
	
	/**
	 * The defaults resolve to "timeShort" for time, "dateDayMedium" for date and "timestampMedium"
	 * for date-time.
	 */
	public final static String DEFAULT_TIME_FORMATMODIFIER = LIST_TIMESHORT; 
	public final static String DEFAULT_DATE_FORMATMODIFIER = LIST_DATEMEDIUM_WITHDAY;
	public final static String DEFAULT_DATETIME_FORMATMODIFIER = LIST_TSMEDIUM;
	public final static String DEFAULT_DATE_EMPTY = "void";
	
	public final static String KEY_LISTAUTODETECT_PREFIX = "poiListAutoDetectPrefix";
	
	/**
	 * "ui." + "web" equals KEY_UI_WEB, but KEY_UI_WEB is a whole literal rather than being built
	 * from this postfix the way KEY_UI_ANDROID is, so the two are kept in step by hand.
	 */
	public final static String KEY_UI_WEB_POSTFIX = "web";
	
	public final static String KEY_UI_GEOMAIL = "ui.geomail";
	/**
	 * "ui." + "server" equals KEY_UI_SERVER, which is likewise a separate literal.
	 */
	public final static String KEY_UI_SERVER_POSTFIX = "server";
	
	public final static String KEY_UI_SERVER = "ui.server";
	
	public final static String KEY_UI_WEB = "ui.web";
	
	
	public final static String KEY_UI_REPORT = "ui.report";
	
	//----------------------------------------------------------------------------
	// LIST_CONTENT MARKER:
	//----------------------------------------------------------------------------
	public final static String VALUE_INSTANCEMENULABEL_SORTER_LABEL_ASC = "LABEL-ASC";
	/**
	 * These values use upper case and name both ASC and DESC, unlike the list sorting strings,
	 * which mark only the descending form.
	 */
	public final static String VALUE_INSTANCEMENULABEL_SORTER_LABEL_DESC = "LABEL-DESC";
	public final static String VALUE_INSTANCEMENULABEL_SORTER_TIMESTAMP_DESC = "TS-DESC";
	public final static String VALUE_INSTANCEMENULABEL_SORTER_TIMESTAMP_ASC = "TS-ASC";
	public final static String VALUE_INSTANCEMENULABEL_SORTER_DEFAULT = 
		VALUE_INSTANCEMENULABEL_SORTER_LABEL_ASC;
	public final static String KEY_INSTANCEMENULABEL_SORTER = "instanceMenuLabelSorter"; 
	
	/**
	 * defines template for string creation in order to distinguish poi containers in list
	 */
	public final static String KEY_INSTANCEMENULABEL_TEMPLATE = "instanceMenuLabelTemplate";
	/**
	 * Three ${...} placeholders separated by HTML line breaks; its last placeholder is the same
	 * one KEY_POI_HEADER_TEMPLATE_DEFAULT uses on its own.
	 */
	public final static String INSTANCEMENULABEL_TEMPLATE_DEFAULT = 
		"${_date.dateFull}<br />${_date.timeLong}<br />${addr.formattedAddress}";
	
	//----------------------------------------------------------------------------
	// COMMON KEYS
	//----------------------------------------------------------------------------
	public static final String FOREIGN_POI_ATTRIB_REFERENCE = "foreignPoiAttribReference";

	//----------------------------------------------------------------------------
	// POI_HEADER_TEMPLATE
	//----------------------------------------------------------------------------
	
	public static final String KEY_POI_HEADER_TEMPLATE = "poiHeaderTemplate";
	/**
	 * A single ${addr.formattedAddress} placeholder, matching the last part of
	 * INSTANCEMENULABEL_TEMPLATE_DEFAULT.
	 */
	public static final String KEY_POI_HEADER_TEMPLATE_DEFAULT = "${addr.formattedAddress}";
	

	//----------------------------------------------------------------------------
	// UI PLACEMENT KEYS
	//----------------------------------------------------------------------------
	public static final String KEY_BUTTON_PLACEMENT = "buttonPlacement";
	public static final String KEY_DISPLAY_PHONENUMBER_LAUNCHER =
		"displayPhonenumberLauncher";
	public static final String KEY_DISPLAY_EMAIL_LAUNCHER =
		"displayEmailLauncher";
	public static final String KEY_DISPLAY_SMS_LAUNCHER =
		"displaySmsLauncher";

	//----------------------------------------------------------------------------
	// MISC PARM FOR FILE PREFIX HANDLING
	//----------------------------------------------------------------------------
	/**
	 * used for data files that store a prefix
	 */
	public static final String KEY_BASE64_PREFIX = "base64//";

}
