package net.fennetro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.CharacterIterator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.IsoFields;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import net.fennetro.devices.DeviceEnum;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.FileLocator;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.XmlBuffer;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/**
 * Every member is static and the class holds no instance state, so everything is reached through
 * the class name.
 */
public class FennetroConstants {

   /**
    * PC_TYPE_DEFAULT and PC_TYPE_ALL share the value "all", so a request that uses the default
    * cannot be told apart from one that explicitly asks for everything.
    */
   public static final transient String PC_KEY_UPDATETYPE = "__updateType";
   public static final transient String PC_TYPE_DEFAULT = "all";
   public static final transient String PC_TYPE_ALL = "all";
   public static final transient String PC_TYPE_UPDATE = "update";
   public static final transient String PC_TYPE_DELETE = "delete";
   /**
    * DEFAULT_CUSTOMER and PERMISSION_NONPAYINGCUSTOMER hold the same string, so comparing a stored
    * value against either constant gives the same answer.
    */
   public static final transient String DEFAULT_CUSTOMER = "nonPayingCustomer";
   public static final transient String PERMISSION_NONPAYINGCUSTOMER = "nonPayingCustomer";
   
   public static final String PC_EXPIRES = "_expires";

   public static final String PC_LOGINNAMES = "loginNames";
   public static final String PC_HWPHONENUMBERS = "hwPhoneNumbers";
   public static final String PC_DEVICEIMEIS = "deviceImeis";

   
   public static final String XDOC_REPORT_TEMPLATE_ID = "reportTemplateId";

   public static final String EMAIL_KEY_APPEND_SUPPORT_FOOTER = "appendSupportFooter";
   public static final String EMAIL_KEY_ATTACHMENT_BASE64 = "attachmentBase64";
   public static final String EMAIL_KEY_ATTACHMENT_CONTENTYPE = "attachmentContentType";
   public static final String EMAIL_KEY_ATTACHMENT_NAME = "attachmentName";
   public static final String EMAIL_KEY_ATTACHMENT_URL = "attachmentUrl";
   public static final String EMAIL_KEY_BCC = "bcc";
   public static final String EMAIL_KEY_CC = "cc";
   public static final String EMAIL_KEY_CONTENT = "content";
   public static final String EMAIL_KEY_CONTENTTYPE = "contentType";
   public static final String EMAIL_KEY_EXPIRES = "expires";
   public static final String EMAIL_KEY_FROM = "from";
   public static final String EMAIL_KEY_LANG = "lang";
   public static final String EMAIL_KEY_OEMNAME = "oemName";
   public static final String EMAIL_KEY_OEMNICENAME = "oemNiceName";
   public static final String EMAIL_KEY_REPLYTO = "replyTo";
   public static final String EMAIL_KEY_SERVERIP = "serverIP";
   public static final String EMAIL_KEY_SERVLETIP = "servletIP";
   public static final String EMAIL_KEY_SUBJECT = "subject";
   public static final String EMAIL_KEY_SUPPORTEMAIL = "supportEmail";
   public static final String EMAIL_KEY_SUPPORTNAME = "supportName";
   public static final String EMAIL_KEY_SUPPORTPHONE = "supportPhone";
   /**
    * EMAIL_KEY_TO, KEY_APN_TO and SMS_KEY_TO all hold "to", so one map keyed by these constants
    * cannot keep an email, push and SMS recipient side by side.
    */
   public static final String EMAIL_KEY_TO = "to";
   public static final String GEOTYPE_CIRCLE = "CIRCLE";
   public static final String GEOTYPE_SQUARE = "SQUARE";
   /**
    * Sentinel returned by caclulateToIndustry for unusable input; timeToDouble treats it, like any
    * negative value, as "use the fallback".
    */
   public static final double INDUSTRY_HOUR_INVALID = -1.0;
   public static final String INTERNAL_COMMENT_JSON_KEY = "__description";
   public static final String IP_GPSVISION_BIZ = "203.0.113.10";
   public static final String IP_LRA_NETWAKE_COM = "203.0.113.11";
   public static final String IP_PORTAL_NETWAKEVISION_COM = "203.0.113.12";
   public static final String IP_TELEMATIK_RZKIRU_DE = "203.0.113.13";
   public static final String IP_WWW_HESSENMOBIL_COM = "203.0.113.14";
   public static final String KEY_ACCOUNTPROPERTY_GEOFENCE = "Geofence/";
   public static final String KEY_ACCOUNTPROPERTY_RULE = "Rule/";
   /**
    * KEY_ADDINPUTCONTROL_PREFIX is KEY_ADDINPUTCONTROL_TYPE plus a trailing colon, so the prefix
    * test does not match the bare type name.
    */
   public static final String KEY_ADDINPUTCONTROL_PREFIX = "addInputControl:";
   public static final String KEY_ADDINPUTCONTROL_TYPE = "addInputControl";
   public static final String KEY_APN_PUSH_ALERT = "apnPushAlert";
   public static final String KEY_APN_PUSH_BADGE = "apnPushBadge";
   public static final String KEY_APN_PUSH_NOTIFICATION = "apnPushNotification";
   public static final String KEY_APN_PUSH_SOUND = "apnPushSound";
   public static final String KEY_APN_TO = "to";
   public static final String KEY_APP_VERSION_CODE = "versionCode";
   public static final String KEY_COMPANYPROPERTY_LUKAS = "lukas/";
   /**
    * This key begins with KEY_COMPANYPROPERTY_LUKAS, so a startsWith test for the shorter key also
    * matches every key under this one.
    */
   public static final String KEY_COMPANYPROPERTY_LUKAS_STAMMDATEN = "lukas/stammdaten/";
   public static final String KEY_COMPANYPROPERTY_SEPERATOR = "/";
   public static final String KEY_CONNECTPROP_LOGINNAME = "_loginName";
   public static final String KEY_CONNECTPROP_PASSWORD = "_password";
   public static final String KEY_CURRENT_TS = "currentTs";
   public static final String KEY_DELETED_CHILDREN = "deletedChildren";
   public static final String KEY_DEVICE_ID = "deviceImei";
   public static final String KEY_DEVICE_INFO = "deviceInfo";
   public static final String KEY_DEVICE_STATUS = "deviceStatus";
   public static final String KEY_ENFORCE_DEVICE_ID = "enforceDeviceId";
   public static final String KEY_GEOFENCE_NUMBER_ON_DEVICE = "geofenceNumber";
   public static final String KEY_GLOBAL_PROPERTY_USER = "global";
   public static final String KEY_GUIDCSV_DELETED = "guidCsv";
   public static final String KEY_HANGUPAFTER_SEC = "hangupAfterSec";
   public static final String KEY_HOME_VIEW = "homeView/";
   public static final String KEY_INAPPPURCHASE_PRODUCTINFO = "productInfo";
   /**
    * Private suffix appended by getProductInfoTopic; it equals "." followed by
    * KEY_INAPPPURCHASE_PRODUCTINFO.
    */
   private static final String KEY_INAPPPURCHASE_PRODUCTINFO_POSTFIX = ".productInfo";
   public static final String KEY_JAVASCRIPT_COMPANY_LIBRARY = "company/javascript/libraryJavaScript";
   public static final String KEY_JAVASCRIPT_EVENT = "javascript/eventJavaScript";
   public static final String KEY_JAVASCRIPT_LIBRARY = "javascript/libraryJavaScript";
   public static final String KEY_LAST_LOG_SEVERE_ENTRY = "lastLogSevereEntry";
   public static final String KEY_LAST_LOG_WARNING_ENTRY = "lastLogWarningEntry";
   public static final String KEY_MAP_STYLE_SCRIPT = "mapStyleScript";
   public static final String KEY_METALIST_LOGINNAME = "metaList_loginName";
   public static final String KEY_METALIST_POIUNIQUEID = "metaList_poiUniqueId";
   /**
    * Common start of KEY_METALIST_LOGINNAME and KEY_METALIST_POIUNIQUEID, so a prefix test with it
    * matches both.
    */
   public static final String KEY_METALIST_PREFIX = "metaList_";
   public static final String KEY_OEM_HELPURL = "helpUrl";
   public static final String KEY_POI_IN_POI_ADD_LOCATION_DETAILS = "report/poiInPoiAddLocationDetails";
   public static final String KEY_REPORT = "Report";
   public static final String KEY_REPORT_ANDROID_INCLUDE_FRIENDOF = "reportOnDeviceIncludeFriendOf";
   public static final String KEY_REPORT_ANDROID_INCLUDE_NAMES = "reportOnDeviceIncludeReportNames";
   public static final String KEY_REPORT_MAILTO = "mailto";
   public static final String KEY_REPORT_MAILTOBCC = "mailtoBCC";
   public static final String KEY_REPORT_MAILTOCC = "mailtoCC";
   public static final String KEY_REPORT_METAINFO_DELIVERY = "reportDelivery";
   public static final String KEY_REPORT_METAINFO_FOOTERTEXT = "footerText";
   public static final String KEY_REPORT_METAINFO_HEADERICON = "headerIcon";
   public static final String KEY_REPORT_METAINFO_HEADERTEXT = "headerText";
   public static final String KEY_REPORT_METAINFO_MAP_OVERLAYS = "report/map/overlays";
   public static final String KEY_REPORT_METAINFO_MAP_RENDERER = "report/map/rendererAndType";
   public static final String KEY_REPORT_METAINFO_MAP_SHOW_POI_ICONS = "report/map/showPoiIcons";
   public static final String KEY_REPORT_METAINFO_MAP_WIDTH_HEIGHT = "report/map/widthXheight";
   public static final String KEY_REPORT_METAINFO_MAP_WIDTH_HEIGHT_CHILD = "report/map/widthXheightChild";
   public static final String KEY_REPORT_METAINFO_MAP_ZOOM = "report/map/zoom";
   public static final String KEY_REPORT_METAINFO_MIMETYPES = "reportMimeTypes";
   public static final String KEY_REPORT_METAINFO_NAME = "reportMetaInfoName";
   public static final String KEY_REPORT_METAINFO_PREFIX = "reportMetaInfo/";
   /**
    * Same value as XDOC_REPORT_TEMPLATE_ID, so both constants address one field.
    */
   public static final String KEY_REPORT_METAINFO_TEMPLATE_ID = "reportTemplateId";
   public static final String KEY_REPORT_METAINFO_VISIBLE_FOR = "visibleFor";
   public static final String KEY_REPORT_TEMPLATES = "reportTemplate";
   /**
    * The ..._PREFIX and ..._DASHED constants are their base key plus '/', and the synchronize/...
    * keys below all start with KEY_SYNCHRONIZE_DASHED.
    */
   public static final String KEY_REPORT_TEMPLATES_PREFIX = "reportTemplate/";
   public static final String KEY_STATUS_POI_CONFIG_BUILD = "_configBuild";
   public static final String KEY_STATUS_TASK_GUIDS = "_guids";
   public static final String KEY_SYNCHRONIZE = "synchronize";
   public static final String KEY_SYNCHRONIZE_DASHED = "synchronize/";
   public static final String KEY_SYNCHRONIZE_POI_CONFIG_NAMESPACE_BUDDIES = "synchronize/PoiConfigNamespaceBuddies";
   public static final String KEY_SYNCHRONIZE_POI_CONFIG_PREFIX = "synchronize/PoiConfig/";
   public static final String KEY_SYNCHRONIZE_POI_TASKS_PREFIX = "synchronize/PoiTasks/";
   public static final String KEY_TRACKING_INFO = "trackingInfo";
   public static final String KEY_VOICECALL = "voiceCall";
   public static final String KEY_WEBUI_POI_CONFIG_PREFIX = "webUiPoiConfig/";
   public static final String KEY_WEBUI_POI_WINDOW_PREFIX = "webUiPoiWindow/";
   public static final String KEY_WFGUID = "wfguid";
   public static final String LOCATION_TRIGGER_LOGINNAME_IGNORE = "_ignoreTrigger";
   public static final String LOCATION_TRIGGER_TEMPKEY = "triggerTempActor";
   public static final String LOGINNAME_REPORTDAEMON = "_ReportDaemon";
   public static final int MAXMONTHLYSMS_PER_ACCOUNT = 60;
   /**
    * 160 is the character limit of a single GSM 7-bit text message; MAXMONTHLYSMS_PER_ACCOUNT next
    * to it is a plain count of 60.
    */
   public static final int MAX_SMS_LEN = 160;
   /**
    * PC_ACTION names the field and the three values below are the accepted actions: add, remove
    * and set.
    */
   public static final String PC_ACTION = "_action";
   public static final String PC_ACTION_ADD = "add";
   public static final String PC_ACTION_REMOVE = "remove";
   public static final String PC_ACTION_SET = "set";
   /**
    * POIKEY_PREFIX_REFERENCE starts with POIKEY_PREFIX and POIKEY_SEP2 with POIKEY_SEP, so a
    * startsWith or indexOf test for the shorter value also hits the longer one; test the longer
    * value first when the two must be told apart.
    */
   public static final String POIKEY_PREFIX = "@";
   public static final String POIKEY_PREFIX_REFERENCE = "@@";
   public static final String POIKEY_SEP = "/";
   public static final String POIKEY_SEP2 = "//";
   public static final String QOS_CLIENT_PROPERTY_KEY_REPORT_RESPONSE_TOPIC = "responseTopic";
   public static final String QOS_CLIENT_PROPERTY_RESET_MY_AUTHORIZATION_CACHE = "__resetMyAuthorizationCache";
   public static final String QUERYFILTER_CSV_SEPARATOR = ",";
   /**
    * convertLegacyJasperTemplate derives sibling templates from this value by replacing
    * "PoiReport" in the file name.
    */
   public static final String REPORT_POI_DEFAULT_TEMPLATE = "file:///home/fennetro/watcheereport/templates/PoiReport_velocity.odt";
   public static final String RUFBEREITSCHAFT_AUSSER_RAHMEN = "4";
   public static final String RUFBEREITSCHAFT_KEINE = "0";
   public static final String SMS_KEY_FROM = "from";
   public static final String SMS_KEY_GATEWAYID = "gwid";
   public static final String SMS_KEY_IMSI = "imsi";
   public static final String SMS_KEY_PORT = "port";
   public static final String SMS_KEY_SENT = "sent";
   public static final String SMS_KEY_TEXT = "text";
   public static final String SMS_KEY_TO = "to";
   public static final String SQL_STR_CLAZZ_NAME = "ENMEA_SQL";
   public static final String SQL_STR_NAME = "sql";
   public static final String TAGID_LOGINNAME = "_tag_id";
   /**
    * toTimezone returns this zone for null or blank names, and extractTimeZoneDetailsFromTime maps
    * MEZ and MESZ to the same id string.
    */
   public static final String TIMEZONESTR_BERLIN = "Europe/Berlin";
   public static final String TOPICID_EMAILCFG = "emailcfg";
   public static final String TOPICID_EMAILSEND = "emailsend";
   public static final String TOPICID_FTPSEND = "ftpsend";
   public static final String TOPICID_KIRUSAPDAEMON = "_KiruSapDaemon";
   /**
    * TOPICID_KIRUSAPDAEMON plus ".export".
    */
   public static final String TOPICID_KIRUSAPDAEMON_EXPORT = "_KiruSapDaemon.export";
   public static final String TOPICID_ONLINESTATUS = "__sys__OnlineStatus";
   public static final String TOPICID_POLLSEND = "pollsend";
   public static final String TOPICID_QUEUEGATEWAY_CFG = "queueGatewayCfg";
   public static final String TOPICID_QUEUEGATEWAY_RESPONSE = "queueGatewayResponse";
   public static final String TOPICID_REPORTDAEMON_CFG = "reportDaemon.cfg";
   public static final String TOPICID_REPORTDAEMON_CLIENT_MODEL_RESPONSE = "reportDaemon.clientModelResponse";
   public static final String TOPICID_REPORTDAEMON_GENERATE = "reportDaemon.generate";
   public static final String TOPICID_RESTSEND = "restsend";
   /**
    * Per-service read and write topics; getServiceTopicId chooses among them and falls back to
    * TOPICID_SERVICE_REQUEST, which is the common prefix of all these values.
    */
   public static final String TOPICID_SERVICE_ACCOUNT_READ_REQUEST = "fennetro.service.account.read";
   public static final String TOPICID_SERVICE_ACCOUNT_WRITE_REQUEST = "fennetro.service.account.write";
   public static final String TOPICID_SERVICE_BUDDY_READ_REQUEST = "fennetro.service.buddy.read";
   public static final String TOPICID_SERVICE_BUDDY_WRITE_REQUEST = "fennetro.service.buddy.write";
   public static final String TOPICID_SERVICE_COMPANY_READ_REQUEST = "fennetro.service.company.read";
   public static final String TOPICID_SERVICE_COMPANY_WRITE_REQUEST = "fennetro.service.company.write";
   public static final String TOPICID_SERVICE_GLOBAL_DELETE_REQUEST = "fennetro.service.global.delete";
   public static final String TOPICID_SERVICE_GLOBAL_READ_REQUEST = "fennetro.service.global.read";
   public static final String TOPICID_SERVICE_GLOBAL_WRITE_REQUEST = "fennetro.service.global.write";
   public static final String TOPICID_SERVICE_POICONFIG_READ_REQUEST = "fennetro.service.poiconfig.read";
   public static final String TOPICID_SERVICE_POICONFIG_WRITE_REQUEST = "fennetro.service.poiconfig.write";
   public static final String TOPICID_SERVICE_REPORT_READ_REQUEST = "fennetro.service.report.read";
   public static final String TOPICID_SERVICE_REQUEST = "fennetro.service";
   public static final String TOPICID_SERVICE_RESPONSE = "fennetro.service.response";
   public static final String TOPICID_SERVICE_TRACK_READ_REQUEST = "fennetro.service.track.read";
   public static final String TOPICID_SERVICE_TRACK_WRITE_REQUEST = "fennetro.service.track.write";
   public static final String TOPICID_SMSCFG = "smscfg";
   public static final String TOPICID_SMSSEND = "smssend";
   public static final String TOPICID_SOAPSEND = "soapsend";
   /**
    * Base of the topic built by getTopicWeatherAlert, which appends '.' and a water id.
    */
   public static final String TOPICID_WEATHERALERT = "skipper.weather";
   public static final String TOPICPREFIX_SMSRCV = "smsrcv.";
   public static final String XBDOMAIN_GLOBAL_PROPERTY = "global.property";

   /** Source of the random password digits */
   private static final SecureRandom secureRandom = new SecureRandom();

   static {
      // Runs once when the class is initialized, which any method call triggers but reading one of
      // the String constants above does not, because the compiler inlines compile-time constants.
      // Throwable is caught because a missing sysout-over-slf4j jar surfaces as
      // NoClassDefFoundError, an Error rather than an Exception.
      try {
         SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();
      }
      catch (Throwable ex) {
         // No stack trace here, System.out may already be sent to logging
         System.err.println("FennetroConstants.java: Please provide sysout-over-slf4j-1.0.2.jar to redirect stdout/stderr to logging framework (but NOT in webapps, re-deployment will fail)");
      }
   }

   /**
    * Static initializers run in textual order, so this logger does not exist yet while the static
    * block above runs; that block reports through System.err instead.
    */
   private static transient Logger log = LoggerFactory.getLogger(FennetroConstants.class);
   
   /**
    * XBDOMAIN_GLOBAL_PROPERTY plus a trailing '.', for building sub-topics below it.
    */
   public static final String TOPICID_GLOBAL_PROPERTY_PREFIX = "global.property.";

   /**
    * @param size number of bytes
    * @param keepComma if false a comma in the formatted number is replaced by a dot
    * @param noBlanks if true all blanks are removed from the result
    * @return e.g. "1.5 KB"
    */
   public static String formatSizeHumanReadable(long size, boolean keepComma, boolean noBlanks) {
      // Sizes below 1024, negative ones included, come back as plain bytes. Otherwise exp is the
      // power of 1024 below size: 63 minus the leading zeros is the index of the top set bit, and
      // ten bits make one step. For 1536 the top bit is bit 10, so exp is 1, the letter is 'K' and
      // 1536/1024 prints as "1.5 KB"; index 0 of the letter string is never reached and
      // Long.MAX_VALUE gives exp 6, 'E'.
      if (size < 1024L)
         return size + " B";
      int exp = (63 - Long.numberOfLeadingZeros(size)) / 10;
      // String.format uses the JVM default locale, so a German JVM prints "1,5 KB"; that comma is
      // what keepComma=false turns into a dot.
      String ret = String.format("%.1f %sB", (double) size / (1L << (exp * 10)), " KMGTPE".charAt(exp));
      if (!keepComma) {
         ret = ReplaceVariable.replaceAll(ret, ",", ".");
      }
      if (noBlanks) {
         ret = ReplaceVariable.replaceAll(ret, " ", "");
      }
      return ret;
   }
   
   public static String getStackTraceStr(Throwable e) {
      // A null throwable gives "". The cause's trace is written first, then the throwable's own
      // trace, which in the standard printStackTrace format ends with its "Caused by" section;
      // trim removes the final line break.
      if (e == null)
         return "";
      StringWriter outStr = new StringWriter();
      PrintWriter out = new PrintWriter(outStr);
      if (e.getCause() != null) {
         e.getCause().printStackTrace(out);
      }
      e.printStackTrace(out);
      return outStr.toString().trim();
   }

   public static String getStackTraceStr(String txt) {
      // Throwing and catching a Throwable captures the current call stack with txt as message; the
      // first frame listed is this method, followed by its callers.
      try {
         throw new Throwable(txt);
      }
      catch (Throwable t) {
         return getStackTraceStr(t);
      }
   }
   
   public static final String KEY_GPSDATADIFF = "gpsDataDiff";

   public static Map<String, String> toMap(String in) {
      // Delegates with exceptionOnError=true, so malformed JSON here throws FennetroRtException
      // instead of falling back to CSV parsing.
      return toMap(in, true);
   }
   
   /**
    * 02:11:22:33:44:55 -> 02:11:22:33:44:55
    * 021122334455 -> 02:11:22:33:44:55
    * 
    * @param macIn
    * @param upperCase
    * @return
    */
   public static String toMacAddressDotted(String macIn, boolean upperCase) {
      // Null or empty gives "". Input that already holds any colon is only trimmed and
      // case-changed. Otherwise a colon goes before every even index after the first:
      // "021122334455" becomes "02:11:22:33:44:55", and "12345" becomes "12:34:5".
      if (macIn == null || macIn.length() == 0)
         return "";
      String ret = macIn.trim();
      if (!ret.contains(":")) {
         StringBuilder tmp = new StringBuilder();
         for (int i = 0; i < ret.length(); i++) {
            if (i > 0 && (i % 2) == 0)
               tmp.append(":");
            tmp.append(ret.charAt(i));
         }
         ret = tmp.toString();
      }
      if (upperCase)
         return ret.toUpperCase();
      else
         return ret.toLowerCase();
   }
   
   /**
    * 02:11:22:33:44:55 -> 021122334455 
    * @param macIn
    * @param upperCase
    * @return
    */
   public static String toMacAddressUndotted(String macIn, boolean upperCase) {
      // Trims, removes colons and changes case; any other separator such as '-' stays in the
      // result.
      if (macIn == null || macIn.length() == 0)
         return "";
      String ret = macIn.trim();
      ret = ReplaceVariable.replaceAll(ret, ":", "");
      if (upperCase)
         return ret.toUpperCase();
      else
         return ret.toLowerCase();
   }

   public static boolean isSameMacAddress(String one, String two) {
      // Null or empty on either side gives false, even when both are empty. Both sides are
      // normalized to upper case without colons, so "02:ab:cd:ef:01:23" matches "02ABCDEF0123".
      if (one == null || one.length() == 0)
         return false;
      if (two == null || two.length() == 0)
         return false;
      one = toMacAddressUndotted(one, true);
      two = toMacAddressUndotted(two, true);
      return one.equals(two);
   }
   
   /**
    * Strips away HTML tags, double blanks and newlines
    * 
    * @param msgin
    * @return
    */
   public static String stripTagsFromEmailSubject(String msgin) {
      // The non-greedy regex removes each "<...>" up to its first '>', so "<b>Hi</b> there"
      // becomes "Hi there"; a '<' without a later '>' stays in the text.
      if (msgin == null || msgin.length() == 0)
         return "";
      msgin = msgin.replaceAll("\\<.*?>", "");
      msgin = ReplaceVariable.replaceAll(msgin, "  ", " ");
      msgin = ReplaceVariable.replaceAll(msgin, "\n", " ");
      return msgin;
   }
   
   /**
    * Converts line breaks to newlines and replaces all other HTML tags by a blank
    * 
    * @param msgin
    * @return
    */
   public static String htmlToLibreOffice(String msgin) {
      if (msgin == null || msgin.length() == 0)
         return "";
      // Both self-closing break spellings become newlines first, because the generic tag regex
      // below would otherwise turn them into a blank; "<br>" without a slash is not in the list
      // and becomes a blank like any other tag.
      msgin = ReplaceVariable.replaceAll(msgin, "<br />", "\n");
      msgin = ReplaceVariable.replaceAll(msgin, "<br/>", "\n");
      msgin = msgin.replaceAll("\\<.*?>", " ");
      return msgin;
   }

   /**
    * Convenience to dissect a message to a Map of Strings. The message can be JSON or CSV encoded.
    * <p>
    * Convert CSV sequence of key=value pairs to a Map. Key is allowed to contain equal sign (=), value may contain
    * coma (,) by preceding it with a backslash (\).
    * </p>
    * <p>
    * If the value contains spaces the value must be surrounded by double quotes (") and any occurrence of double quote
    * (") within the value must be preceeded with backslash (\) to get escaped. Same for backslash (\) within the value.
    * So to transport a single or multiple backslashes they must be escaped by themself.
    * </p>
    * 
    * @param in CSV or JSON
    * @param exceptionOnError if true a JSON parse error throws, otherwise CSV parsing is tried
    * @return
    */
   public static Map<String, String> toMap(String in, boolean exceptionOnError) {
      // Empty input yields a new mutable HashMap. isJson only looks at the first non-blank
      // character, so a JSON array passes the check and then fails in the JSONObject constructor.
      if (in == null || in.length() == 0) {
         return new HashMap<String, String>();
      }
      if (isJson(in)) {
         try {
            return toMap(new JSONObject(in));
         }
         catch (JSONException ex) {
            // With exceptionOnError=false the trace is printed and the same text falls through to
            // the CSV parser below.
            if (exceptionOnError) {
               throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Can't json parse " + in, ex);
            }
            ex.printStackTrace();
         }
      }
      return StringPairTokenizer.CSVToMap(in);
   }
   
   /**
    * Random number with the given count of digits, e.g. 8 digits is in range 1e7 ... 1e8-1
    * @return
    */
   public static long getRandomPasswordLong(int digits) {
      // A digit count outside 1..63 is replaced by 8. The result is min plus a random offset
      // scaled to [0, max-min], so for 4 digits min is 1000, max is 9999 and the value lies in
      // 1000..9999 with no leading zero.
      if (digits <= 0 || digits >= 64)
         digits = 8;
      long minDigits = Math.round(Math.pow(10, digits-1));
      long maxDigits = Math.round(Math.pow(10, digits)) - 1L;
      long rndLong = minDigits + (long)(secureRandom.nextDouble() * ((maxDigits - minDigits) + 1L));
      return rndLong;
   }
   
   public static String getRandomPasswordDoublets(int digits) {
      // Builds digits/2 pairs, each a random decimal digit written twice, so 6 gives six
      // characters such as "113377" and an odd count such as 5 gives only four. nextDouble() stays
      // below 1.0, so each digit is 0..9 and its string form is a single character.
      StringBuilder sb = new StringBuilder();
      if (digits <= 0 || digits >= 64)
         digits = 8;
      for (int ii=0; ii < digits/2; ii++) {
         long digit = (long)(secureRandom.nextDouble() * 10);
         char ch = (digit+"").charAt(0);
         sb.append(ch);
         sb.append(ch);
      }
      return sb.toString();
   }

   public static String getRandomPasswordStr(int digits) {
      // Takes the leading characters of a random UUID string, which is lowercase hex with a hyphen
      // at index 8, so 8 gives eight hex characters while 9 or more include the hyphen. The UUID
      // string has 36 characters, so digits must not exceed 36 or substring throws
      // StringIndexOutOfBoundsException.
      if (digits <= 0)
         digits = 8;
      return UUID.randomUUID().toString().substring(0,digits);
   }
   
   public static String getRandomImei() {
      // "XXX" plus twelve UUID characters gives 15 characters, the IMEI length isDeviceIdLengthOk
      // accepts; the twelve include the hyphen at UUID index 8, so the value is not numeric and
      // isValidNumericEmei rejects it.
      return "XXX" + UUID.randomUUID().toString().substring(0,12);
   }

   /**
    * Test if System.out redirection to logging is working
    *  
    * @param caller
    */
   public static final void testSysoutLogging(String caller) {
      // Class.forName throws for a class that is not on the classpath, which leaves the flag
      // false; the empty catch blocks rely on that. When slf4j-simple is found the message keeps
      // its "System.out #1" part, while the other two branches rebuild it from caller alone.
      String msg = caller + " System.out #1 java.util.logging.config.file=" + System.getProperty("java.util.logging.config.file");
      boolean jul=false,slf4j=false;
      try {
         if(Class.forName("org.slf4j.impl.SimpleLogger") != null) slf4j = true;
      } catch(Exception ex) {}
      try {
         if(Class.forName("org.slf4j.impl.JDK14LoggerFactory") != null) jul = true;
      } catch(Exception ex) {}
      if (slf4j)
         msg += " using slf4j-simple for logging";
      else if (jul)
         msg = caller + " using java.util.logging.config.file=" + System.getProperty("java.util.logging.config.file");
      else
         msg = caller + " UNKNOWN LOGGING CONFIGURATION";
      // Written to System.out deliberately: after the static initializer has redirected that
      // stream, this line shows whether the redirection reaches the logging output.
      System.out.println("Testing System.out: " + msg);
   }

   // Specific for GPS IMEI, MAC, md5sum
   public static String byteArrayToHex(byte[] buf) {
      // Each byte becomes two lowercase hex digits with no separator. Adding 256 and masking with
      // 0xff turns a negative byte into its unsigned value, so -1 becomes 255 and prints "ff"; a
      // 16-byte MD5 digest gives 32 characters.
      String in = "";
      for (int i = 0; i < buf.length; i++) {
         int bi = ((int) buf[i]) + 256;
         in += hextable[(bi & 0xff) >> 4 & 0x0f];
         in += hextable[bi & 0x0f];
      }
      return in;
   }
   
   /**
    * Lowercase hex digits indexed by a nibble value 0..15; byteArrayToHex reads the high nibble
    * first.
    */
   public static final char[] hextable = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

   /**
    * Generic digest where in can be any byte[]
    * 
    * @param in
    * @param algorithm e.g. "MD5"
    * @return hex string of the digest
    */
   public static String digest(byte[] in, String algorithm) throws FennetroRtException {
      // An unknown algorithm name is rethrown as FennetroRtException.
      MessageDigest md;
      try {
         // For "MD5" the hex result has 32 characters, for "SHA-1" 40, which matches the SHA1
         // length isDeviceIdLengthOk accepts.
         md = MessageDigest.getInstance(algorithm);
      } catch (NoSuchAlgorithmException e) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "digest failed", e);
      }
      md.update(in);
      return FennetroConstants.byteArrayToHex(md.digest()); 
   }
   
   /**
    * md5sum of a String
    * 
    * @param in
    * @return
    */
   public static String md5sum(String in) {
      try {
         // Null is hashed as the empty string and text as UTF-8 bytes, so md5sum((String) null),
         // md5sum("") and md5sum(new byte[0]) all give the same value.
         if (in == null) in = "";
         return digest(in.getBytes("UTF-8"), "MD5");
      } catch (UnsupportedEncodingException e) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "digest failed", e);
      }
   }

   /**
    * md5sum of a byte[] array
    * 
    * @param in
    * @return
    */
   public static String md5sum(byte[] in) {
      // Null is treated as an empty array, matching the String overload.
      if (in == null)
         in = new byte[0];
      return digest(in, "MD5");
   }
   
   /**
    * md5sum of a binary file
    * 
    * @param file
    * @return
    * @throws IOException
    */
   public static String md5sum(File file) throws IOException {
      // countRead starts at 1 only to enter the loop; the file is then read in 1 MiB blocks until
      // read returns -1 at end of file, and only the bytes actually read go into the digest, so
      // the last short block is not padded.
      int countRead = 1;
      byte[] byteArr = new byte[1024*1024];
      MessageDigest md5 = null;
      try {
         md5 = MessageDigest.getInstance("MD5");
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      FileInputStream is = new FileInputStream(file);
      while (countRead > 0) {
         countRead = is.read(byteArr);
         if (countRead > 0) {
            md5.update(byteArr, 0, countRead);
         }
      }
      is.close();
      return byteArrayToHex(md5.digest()); 
   }

   /**
    * returns contents of first file found with filename below searchdir or fallback
    */
   public static String searchFileContentStr(String searchdir, String filename, String fallback) {
      // The first match from searchFile is read as UTF-8; only "not found" selects the fallback,
      // while a found but unreadable file still throws IllegalArgumentException from readFile.
      File ret = searchFile(searchdir, filename);
      return ret == null ? fallback : readFile(ret, "UTF-8");
   }

   public static File searchFile(String searchdir, String filename) {
      // An empty or null directory means the current working directory; an empty file name returns
      // null without touching the disk.
      if (searchdir == null || searchdir.length() == 0)
         searchdir = ".";
      if (filename == null || filename.length() == 0)
         return null;
      File dir = new File(searchdir);
      return searchFile(dir, filename);
   }

   public static File searchFile(File dir, String filename) {
      // Depth-first search in the order listFiles returns entries, which File does not specify, so
      // with duplicate names the hit can differ between systems. Only non-directories are
      // compared, by exact, case-sensitive name; an unreadable directory makes listFiles return
      // null, which skips that subtree while the caller's loop goes on.
      if (dir.isDirectory()) {
         File[] fileList = dir.listFiles();
         if (fileList == null)
            return null;
         for (File file : fileList) {
            File recFile = searchFile(file, filename);
            if (recFile != null)
               return recFile;
         }
      }
      else {
         if (dir.getName().equals(filename))
            return dir;
      }
      return null;
   }

   /**
    * Sets java.util.logging.config.file to a found loggingSysout.properties
    * 
    * returns true if the property was set
    */
   public static boolean toSysoutLogging(boolean force) {
      // An existing readable config file wins unless force is set. Candidates are tried in a fixed
      // order: the working directory, then a path below the user's home, then the same path in a
      // directory next to the working directory; the property is set only when one of them is a
      // readable regular file.
      String logging = System.getProperty("java.util.logging.config.file");

      if (existsReadable(logging) && !force)
         return false;

      String user_dir = System.getProperty("user.dir");
      String user_home = System.getProperty("user.home");
      String lfile = null;

      if (existsReadable(user_dir + "/loggingSysout.properties"))
         lfile = user_dir + "/loggingSysout.properties";
      else if (existsReadable(user_home + "/watcheemodel/src/etc/generic/loggingSysout.properties"))
         lfile = user_home + "/watcheemodel/src/etc/generic/loggingSysout.properties";
      else if (existsReadable(".." + "/watcheemodel/src/etc/generic/loggingSysout.properties"))
         lfile = ".." + "/watcheemodel/src/etc/generic/loggingSysout.properties";

      if (existsReadable(lfile)) {

         System.setProperty("java.util.logging.config.file", lfile);
         return true;
      }

      return false;
   }

   public static boolean existsReadable(String name) {

      // True only for an existing, readable non-directory; null, empty or a directory name give
      // false.
      if (name == null || name.length() == 0)
         return false;

      File file = new File(name);

      if (file.exists() && file.canRead() && !file.isDirectory())
         return true;

      return false;
   }

   public static void gc(int millis) {
      // Two rounds of a GC request followed by a pause; System.gc is only a hint to the JVM, so
      // the pauses leave time for a collection to actually happen.
      System.gc();
      sleep(millis);
      System.gc();
      sleep(millis);
   }
   
   public static int getWeekNumber8(int year, int month, int day, Locale optLocale) {
      // Week rules come from the locale: for 2021-01-01, a Friday, Locale.GERMANY (weeks start
      // Monday, at least four days in week 1) gives week 53 of the previous week-based year, while
      // Locale.US (weeks start Sunday, one day is enough) gives week 1. A null locale uses the JVM
      // default.
      Locale locale = optLocale;
      if (locale == null)
         locale = Locale.getDefault();
      LocalDate localDate = LocalDate.of(year,  month,  day);
      int week = localDate.get(WeekFields.of(locale).weekOfWeekBasedYear());
      return week;
   }

   /**
    * @param isoDate
    * @return a week number between 1 and 53
    */
   public static int getWeekNumber(Date isoDate) {
      // Calendar.getInstance() takes the JVM default locale and time zone, so the week rules and
      // the day boundary depend on the host; 2021-01-01 gives 53 on a German host and 1 on a US
      // host.
      Calendar cal = Calendar.getInstance();
      cal.setTime(isoDate);
      int week = cal.get(Calendar.WEEK_OF_YEAR);
      return week;
   }

   /**
    * @param isoDateStr e.g. "2017-08-10T00:00:00.000+0200"
    * @return a week number between 1 and 53
    */
   public static int getWeekNumber(String isoDateStr) {
      // IsoDateParser turns the text into a Date first; week rules then follow the JVM default
      // locale as in the Date overload.
      Date date = IsoDateParser.getDate(isoDateStr);
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      int week = cal.get(Calendar.WEEK_OF_YEAR);
      return week;
   }

   public static LocalDate getStartDateFromWeekNumber8(int year, int weekNbr) {
      // January 10 always lies in ISO week 1 or 2 of the same week-based year, unlike January 1,
      // which can belong to the previous year's last week. Setting the week keeps the weekday and
      // with(MONDAY) then moves within that Monday-to-Sunday week; 2021 and week 1 give
      // 2021-01-04.
      return LocalDate.of(year,  Month.JANUARY, 10).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, weekNbr).with(DayOfWeek.MONDAY);
   }

   /**
    * @param year e.g. 2017, current year if < 1
    * @param weekNbr 1 .. 53
    * @return Date first day of week (Monday)
    */
   public static Date getStartDateFromWeekNumber(int year, int weekNbr) {
      // A year below 1 is replaced by the current calendar year.
      if (year < 1) {
         // Use current if not provided
         GregorianCalendar c = new GregorianCalendar();
         year = c.get(Calendar.YEAR);
      }
      // The German calendar starts weeks on Monday with at least four days in week 1, which
      // matches ISO weeks whatever the JVM locale is; clear() zeroes the time fields, so the
      // result is midnight in the default time zone. 2021 and week 1 give Monday 4 January 2021,
      // 00:00.
      Calendar ret = Calendar.getInstance(java.util.Locale.GERMANY);
      ret.clear();
      ret.set(Calendar.YEAR, year);
      ret.set(Calendar.WEEK_OF_YEAR, weekNbr);
      ret.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
      return ret.getTime();
   }

   /**
    * @param year e.g. 2017
    * @param weekNbr 1 .. 53
    * @return ISO String of first day of week
    */
   public static String getStartIsoDateFromWeekNumber(int year, int weekNbr) {
      // The Monday at local midnight is formatted by IsoDateParser.getLocalIsoDateStr with a null
      // second argument.
      Date ret = getStartDateFromWeekNumber(year, weekNbr);
      String isoDate = IsoDateParser.getLocalIsoDateStr(ret.getTime(), null);
      return isoDate;
   }

   /**
    * @param year
    * @param weekNbr
    * @return Date last day of week (Sunday)
    */
   public static Date getEndDateFromWeekNumber(int year, int weekNbr) {
      if (year < 1) {
         // Use current if not provided
         GregorianCalendar c = new GregorianCalendar();
         year = c.get(Calendar.YEAR);
      }
      // Same German week rules as the start variant, so SUNDAY is the last day of the week: 2021
      // and week 1 give Sunday 10 January 2021. The time is 00:00, the start of that Sunday, so a
      // range ending at this instant leaves out the Sunday itself.
      Calendar ret = Calendar.getInstance(java.util.Locale.GERMANY);
      ret.clear();
      ret.set(Calendar.YEAR, year);
      ret.set(Calendar.WEEK_OF_YEAR, weekNbr);
      ret.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
      return ret.getTime();
   }

   /**
    * @param year
    * @param weekNbr
    * @return ISO String, last day of week
    */
   public static String getEndIsoDateFromWeekNumber(int year, int weekNbr) {
      Date ret = getEndDateFromWeekNumber(year, weekNbr);
      String isoDate = IsoDateParser.getLocalIsoDateStr(ret.getTime(), null);
      return isoDate;
   }
   
   /**
    * Size of directory (non recursive)
    * @param dir
    * @return
    */
   public static long getDirectorySize(File dir) { 
      // Adds the lengths of regular files directly inside dir; subdirectories add nothing.
      // listFiles returns null for a plain file or an unreadable directory, which gives 0.
      File[] files = dir.listFiles();
      long siz = 0L; 
      if (files == null) // If this directory is actually a File 
         return 0L; 
      for (File file: files) {
         if (file.isFile()) {
            siz += file.length(); 
         }
      }
      return siz; 
   }
   
   /**
    * @param path E.g. "/ceo/global" or "org/mypackage/gps" slash separated form relative to the classpath
    * @return
    */
   public static boolean existsInClasspath(String path) {
      // Null or empty is false. Backslashes become slashes, one trailing slash and a leading "./"
      // are dropped, so "./org/mypackage/gps/" is looked up as "org/mypackage/gps".
      if (path == null || path.length() == 0)
         return false;
      try {
         String dir = path.replace('\\', '/');
         if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length()-1);
         }
         if (dir.length() > 2 && dir.startsWith("./")) {
            dir = dir.substring(2);
         }
         // A dotted class name is turned into a resource path: "org.mypackage.Gps.class" becomes
         // "org/mypackage/Gps/class" and then "org/mypackage/Gps.class".
         if (dir.endsWith(".class")) {
            dir = dir.replaceAll("\\.", "/");
            dir = dir.replaceAll("/class", ".class");
         }
         // The class loader of this class resolves the name, so only resources visible to that
         // loader are found; any exception is printed and reported as false.
         URL dirURL = FennetroConstants.class.getClassLoader().getResource(dir);
         return (dirURL != null);
      }
      catch (Throwable ex) {
         ex.printStackTrace();
      }
      return false;
   }
   
   public static final String KEY_ADMIN_LOGINNAME = "loginNameAdmin";
   
   /**
    * Alias with the same value as KEY_ADMIN_LOGINNAME, so both names address one field.
    */
   public static final String KEY_LOGINNAME_ADMIN = KEY_ADMIN_LOGINNAME; 
   
   public static final String SEPARATOR_LOGINNAME_ADMIN = ":"; // <loginName>:<adminName>
   
   /**
    * Parse loginName and optional adminName, field 'loginNameAdmin' = <loginName>:<adminName>
    * @param loginNameAdmin <loginName> or <loginName>:<adminName>
    * @return String[] loginName and a not null adminName,  adminName="" if not set
    */
   public static final String[] getLoginNameAndAdminNameArr(String loginNameAdmin) {
      // Splits at the first colon only and trims both parts: "user1 : adm" gives ["user1", "adm"]
      // and "a:b:c" gives ["a", "b:c"]. Without a colon the input is element 0 untrimmed, and null
      // gives ["", ""].
      String arr[] = new String[] { loginNameAdmin, "" };
      if (loginNameAdmin == null) { 
         arr[0] = ""; 
         return arr; 
      }
      int ii = loginNameAdmin.indexOf(SEPARATOR_LOGINNAME_ADMIN);
      if (ii == -1) { 
         return arr; 
      }
      arr[0] = loginNameAdmin.substring(0, ii).trim();
      arr[1] = loginNameAdmin.substring(ii+1).trim(); // can be 0 length, but never null
      return arr;
   }
   
   /**
    * Test pattern 01234567-0123-0123-0123-012345678912 or 32 hex digits
    */
   public static boolean isValidGuid(String guid) {
      // The first '-' decides the form: a hyphen after index 0 selects the 8-4-4-4-12 pattern,
      // anything else the 32-digit pattern. Each pattern allows an optional '{' in front and an
      // optional '}' at the end and accepts upper and lower case hex; the patterns are compiled on
      // every call.
      if (guid == null || guid.length() == 0) {
         return false;
      }
      int pos = guid.indexOf("-");
      if (pos > 0) {
         Pattern pattern = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");
         return pattern.matcher(guid).matches();
      }
      Pattern pattern = Pattern.compile("^[{]?[0-9a-fA-F]{32}[}]?$");
      return pattern.matcher(guid).matches();
   }
   
   /**
    * Moves the last two hex digits of a 9 character color to the front, other input is returned unchanged.
    * @param rgb e.g. #rrggbbaa
    * @return #aarrggbb
    */
   public static String toAARRGGBB(String rgb) {
      // Strings shorter than 8, and any that are not exactly '#' plus 8 characters, come back
      // unchanged. For "#11223344" the last two digits move to the front, giving "#44112233".
      if (rgb == null || rgb.length() < 8)
         return rgb; 
      if ( rgb.charAt(0) == '#' && rgb.length() == 9 ) {
         String oo = rgb.substring(7);
         String bbgg = rgb.substring(1,7);
         return "#"+oo+bbgg;
      }
      return rgb; 
   }

   public static final String capitalize(String text) {
      // Upper-cases the first character and lower-cases all the rest, so "hELLO wORLD" becomes
      // "Hello world"; uppercaseFirstLetters instead capitalizes each word and leaves other
      // letters alone. Null or empty gives "".
      if (text == null || text.length() == 0)
         return ""; 
      char letter = text.charAt(0);
      letter = Character.toUpperCase(letter);
      return letter + text.substring(1).toLowerCase();
   }

   /**
    * @param text null returns false
    * @param startsWithIgnoreCase null returns false
    * @return true if text starts with startsWithIgnoreCase, ignoring case
    */
   public static final boolean startsWithIgnoreCase(String text, String startsWithIgnoreCase) {
      // An empty prefix matches any non-null text; case folding is done character by character by
      // regionMatches.
      if (text == null || startsWithIgnoreCase == null)
         return false;
      if (startsWithIgnoreCase.length() > text.length()) // then its not equal
         return false;
      return text.regionMatches(true, 0, startsWithIgnoreCase, 0, startsWithIgnoreCase.length());
   }

   /**
    * readFileBytes(String filename)
    * @param filename
    * @return
    */
   public static final byte[] readFileBytes(String filename) throws IllegalArgumentException {
      // Raw bytes with no decoding; every failure surfaces as IllegalArgumentException from
      // readFile(File).
      return readFile(new File(filename));
   }

   /**
    * Read a file into memory as UTF-8
    * @param filename
    * @return
    */
   public static final String readFile(String filename) throws IllegalArgumentException {
      return toUtf8String(readFile(new File(filename)));
   }
   
   /**
    * Read <name>_<lang>.<fileEnding> first, if file is not existing drop "_<lang>" and throw if still
    * not found
    * 
    * @param filename
    * @return
    */
   public static final String readFileLangThrow(String filename, String lang) throws IllegalArgumentException {
      if (filename == null || filename.length() == 0)
         return "";
      if (lang != null && lang.length() > 1) {
         int pos = filename.lastIndexOf(".");
         if (pos > 0 && !(filename.substring(0, pos)).endsWith("_" + lang)) {
            String plusLang = filename.substring(0, pos) + "_" + lang + filename.substring(pos);
            File langfile = new File(plusLang);
            if (langfile.exists()) {
               filename = langfile.getAbsolutePath();
            }
         }
      }
      return toUtf8String(readFile(new File(filename)));
   }
   
   /**
    * Read <name>_<lang>.<fileEnding> first, if file is not existing drop "_<lang>", if still
    * not found returns ""
    * 
    * @param filename
    * @return
    */
   public static final String readFileLang(String filename, String lang) throws IllegalArgumentException {
      try {
         return readFileLangThrow(filename, lang);
      }
      catch (IllegalArgumentException ex) {
         return "";
      }
   }

   /**
    * Read a file into memory as String
    * @param filename
    * @return
    */
   public static final String readFile(String filename, String encoding) throws IllegalArgumentException {
      return toEncodedString(readFile(new File(filename)), encoding);
   }

   /**
    * Read a file into memory
    * @param file
    * @return
    */
   public static final String readFile(File file, String encoding) throws IllegalArgumentException {
      return toEncodedString(readFile(file), encoding);
   }

   public static final Map<String, String> readFilePropertiesUtf8(File file) {
      Map<String, String> ret = new HashMap<String, String>();
      try {
         String fileStr = readFileStr(file);
         String lines[] = StringPairTokenizer.parseLine(fileStr, '\n', '\"', true, true);
         for (String line : lines) {
            line = trimFront(line); // allow spaces in front of # comments
            if (line.startsWith("#")) {
               continue;
            }
            int pos = line.indexOf("=");
            if (pos == -1) {
               ret.put(line.trim(), ""); // value should be at least ""
            } else {
               String key = line.substring(0, pos).trim();
               String value = line.substring(pos+1).trim();
               ret.put(key, value);
            }
         }
      }
      catch (Throwable ex) {
         log.warn(ex.toString());
      }
      return ret;
   }
   
   /**
    * readFile(File file)
    * @param file
    * @return UTF-8 decoded content
    * @throws IllegalArgumentException
    */
   public static final String readFileStr(File file) throws IllegalArgumentException {
      return toUtf8String(readFile(file));
   }
   
   /**
    * Read a file into memory, return the raw bytes
    * @param file
    * @return
    */
   public static final byte[] readFile(File file) throws IllegalArgumentException {
      if (file == null) throw new IllegalArgumentException("Sorry, file argument is null");
      String filename = file.getAbsolutePath();
      if (!file.exists()) throw new IllegalArgumentException("Sorry, can't find file " + filename);
      if (!file.isFile()) throw new IllegalArgumentException("Sorry, doesn't seem to be a file " + filename);
      else if (!file.canRead()) throw new IllegalArgumentException("Sorry, no access permissions for file " + filename);

      byte[] contents = null;
      FileInputStream fis = null;
      try {
         fis = new FileInputStream(file);
         contents = new byte[(int)file.length()];
         int ret = fis.read(contents);
         if (ret != file.length()) {
            throw new IllegalArgumentException("File read error in " + filename + ": Expected " + file.length() + " bytes, but only found " + ret + "bytes");
         }
      }
      catch (Throwable ex) {
         throw new IllegalArgumentException("" + ex);
      }
      finally {
         try {
            if (fis != null) fis.close();
         }
         catch (Throwable ok) {
            ok.printStackTrace();
         }
      }
      if (file.length() != contents.length) {
         throw new IllegalArgumentException("Read file " + filename + " with size=" + file.length() + " but only got " + contents.length + " bytes");
      }
      return contents;
   }
   
   /**
    * Read a file into memory from classpath, package of clazz, file of name
    * 
    * @param clazz
    * @param name
    * @return
    */
   public static final String readFile(Class<?> clazz, String name) throws IllegalArgumentException {
      URL fileUrl = clazz.getResource(name);
      if (fileUrl == null) {
         URL url = clazz.getResource(clazz.getSimpleName() + ".class");
         String dir = "";
         if (url != null) {
            dir = url.toString();
            int pos = dir.lastIndexOf("/");
            if (pos != -1)
               dir = dir.substring(0, pos);
         }
         throw new IllegalArgumentException("Sorry, can't find file " + name + " " + dir);
      }
      return readFileStr(new File(fileUrl.getFile()));
   }
   
   /**
    * Search for fileName below the home directory and pickup first file
    * @param optPackage e.g. tester/zenviVex/test/client
    * @param fileName e.g. TestSub.gif
    * @return file content or null
    */
   public static final byte[] readFileBytesRecursiveInHome(String optPackage, String fileName) {
      String fullPathName = findFileNameRecursiveInHome(optPackage, fileName);
      if (fullPathName != null) {
         byte[] fileBytes = readFileBytes(fullPathName);
         return fileBytes;
      }
      else
         return null;
   }
   
   public static final String findFileNameRecursiveInHome(String optPackage, String fileName) {
      if (optPackage == null || fileName == null || optPackage.startsWith("/") || optPackage.contains("..") || fileName.contains(".."))
         return null;

      List<String> searchHomes = new ArrayList<String>();
      searchHomes.add(System.getProperty("user.home"));
      if (optPackage.startsWith("watcheeutil") || optPackage.startsWith("/watcheeutil")) {
         String watcheeutilHome = System.getenv("WATCHEEUTIL_HOME");
         if (watcheeutilHome != null) {
            searchHomes.add(watcheeutilHome);
            // remove leading util on WATCHEEUTIL_HOME
            optPackage = optPackage.replace("watcheeutil/", "");
         }
      }
      
      for (String searchHome : searchHomes) {
         if (searchHome == null)
            continue;
         String packageDir = searchHome + "/" + optPackage;
         FileSearchRecursive fileSearch = new FileSearchRecursive();
         fileSearch.searchDirectory(new File(packageDir), fileName);
         String fullPathName = fileSearch.getFirstResult();
         if (fullPathName != null) {       
            return fullPathName;
         }
      }
      return null;
   }
   
   /**
    * Search for fileName below the home directory and pickup first file
    * @param optPackage e.g. tester/zenviVex/test/client
    * @param fileName e.g. TestSub.gif
    * @return file content or ""
    */
   public static final String readFileRecursiveInHome(String optPackage, String fileName) {
      return toUtf8String(readFileBytesRecursiveInHome(optPackage, fileName));
   }

   public static final File writeFile(String path, String fileName, byte[] fileContent) {
      return writeFile(path, fileName, fileContent, null);
   }

   /**
    * @param optMsg if not null it is logged, "{fileName}" is replaced by the absolute file name
    * @return the written file or null on error
    */
   public static final File writeFile(String path, String fileName, byte[] fileContent, String optMsg) {
      try {
         File file = null;
         if (path == null) {
            file = new File(fileName);
         }
         else {
            file = new File(path, fileName);
         }
         FileOutputStream fos = new FileOutputStream(file);
         fos.write(fileContent);
         fos.close();
         if (optMsg != null) {
            optMsg = ReplaceVariable.replaceAll(optMsg, "{fileName}", file.getAbsolutePath());
            log.info(optMsg);
         }
         return file;
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Converts the top level entries of a JSON object to a map of strings
    * 
    * @param json
    * @return
    */
   public static Map<String, String> toMap(JSONObject json) {
      Map<String, String> ret = new HashMap<String, String>();
      if (json != null) {
         Set<String> keyList = json.keySet();

         for (String key : keyList) {
            Object val = json.get(key);
            if (val == null) continue;
            String val2 = null;
            if (val instanceof String) {
               val2 = (String)val;
            }
            else {
               val2 = val.toString();
            }
            ret.put(key, val2);
         }
      }
      return ret;
   }

   /**
    * Leading white space is ignored
    * 
    * @param row
    * @return true if it starts with '{' or '['
    */
   public static final boolean isJson(String row) {
      if (row == null)
         return false;
      row = trimFront(row);
      if (row.length() < 1)
         return false;
      return row.charAt(0) == '{' || row.charAt(0) == '[';
   }

   public static final boolean isJson2023(String row) {
      return isJson(row) && row.matches("(?s).*\\\"std\\\"\\s*:\\s*\\{.*");
   }
   
   public static final boolean isJson2022(String row) {
      return isJson(row) && row.matches("(?s).*\\\"GNSS_MAIN_DEVICE\\\"\\s*:\\s*\\{.*");
   }

   public static final boolean isXml(String row) {
      if (row == null)
         return false;
      row = trimFront(row);
      if (row.length() < 1)
         return false;
      return row.charAt(0) == '<';
   }

   public static final File writeFile(String fileName, String xmlDoc) {
      return writeFile(null, fileName, xmlDoc.getBytes(), null);
   }

   public static final File writeFile(String fileName, String xmlDoc, String msg) {
      return writeFile(null, fileName, xmlDoc.getBytes(), msg);
   }

   public static final File writeFile(String fileName, byte[] xmlDoc) {
      return writeFile(null, fileName, xmlDoc, null);
   }

   /**
    * Format industry time
    * @param hourInS 17*3600 17 hours
    * @param commaDigits number of fraction digits
    * @param countryISO2 locale, if null default is used
    * @return
    */
   public static String toIndustryHoursStr(double hourInS, int commaDigits, Locale countryISO2) {
      NumberFormat format = NumberFormat.getInstance(countryISO2 != null ? countryISO2 : Locale.getDefault());
      format.setMaximumFractionDigits(commaDigits);
      format.setMinimumFractionDigits(commaDigits);
      format.setRoundingMode(RoundingMode.HALF_UP);
      double hours = hourInS / (60.0 * 60.0);
      return format.format(hours);
   }
   
   /**
    * Convert decimal hours to a 60 based display
    * 
    * @param aDouble e.g. 2.5
    * @param withSeconds
    * @return "02:30" or with seconds "02:30:00", for 99 hours and more the plain number
    */
   public static String toSixtyHours(double aDouble, boolean withSeconds) {
      boolean neg = (aDouble < 0);
      if (neg)
         aDouble = aDouble * -1.0;
      int hrs = (int) Math.round(Math.floor(aDouble));
      if (hrs >= 99)
         return "" + aDouble;
      double anHeli = (aDouble - hrs);
      int min = (int) Math.round(Math.floor(anHeli * 60.0));
      if (min >= 60)
         return "" + aDouble;
      double remainSec = (anHeli - (min / 60.0));
      int sec = (int) Math.round(remainSec * 3600.0);
      if (sec == 60) {
         min++;
         sec = 0;
      }
      if (min == 60) {
         min = 0;
         hrs++;
         if (hrs >= 99)
            return "" + aDouble;
      }
      String ret = (neg ? "-" : "") + (hrs < 10 ? "0" : "") + hrs + ":" + (min < 10 ? "0" : "") + min;
      if (withSeconds) {
         if (sec >= 3600)
            return "" + aDouble;
         ret += ":" + (sec < 10 ? "0" : "") + sec;
      }
      return ret;
   }

   /**
    * Display like 00:15 for 900
    * 
    * @param sec 15*60 is 15 minutes
    * @return "hh:mm"
    */
   public static String toHoursStr(int sec) {
      int hrs = sec / (3600);
      int min = ((sec % 3600) / 60);
      if ((sec % 3600) % 60 >= 30)
         min++;
      if (min == 60) {
         min = 0;
         hrs++;
      }
      return (hrs < 10 ? "0" : "") + hrs + ":" + (min < 10 ? "0" : "") + min;
   }

   /**
    * Compute example 1:30 to 1.5 for industry report time
    * 
    * @param loading e.g. "08:00", "24" which is 24:00
    * @param loadingTimesDigits Number of digits after comma, 7 to get to seconds
    * @return -1.0 if invalid
    */
   public static double caclulateToIndustry(String loading, int loadingTimesDigits) {
      if (loading == null)
         return INDUSTRY_HOUR_INVALID;
      loading = loading.trim();
      if (loading.length() == 0)
         return INDUSTRY_HOUR_INVALID;
      String subLd[] = loading.split(":");
      if ("24".equals(loading) || "24:00".equals(loading)) {
         return 24.0;
      }
      int sec = 0;
      int min = 0;
      int hrs = 0;
      if (subLd.length > 0) {
         hrs = toInteger(subLd[0], 0);
         if (hrs >= 24)
            return INDUSTRY_HOUR_INVALID;
      }
      if (subLd.length > 1) {
         min = toInteger(subLd[1], 0);
         if (min >= 60)
            return INDUSTRY_HOUR_INVALID;
      }
      if (subLd.length > 2) {
         sec = toInteger(subLd[2], 0);
         if (sec >= 60)
            return INDUSTRY_HOUR_INVALID;
      }
      return round(hrs + (min / 60.0) + (sec / 3600.0), loadingTimesDigits);
   }

   public static String caclulateToIndustryHHMM(String timeStr, String fallback, Locale locale) {
      if (timeStr == null || timeStr.length() == 0)
         return fallback;
      try {
         double dd = timeToDouble(timeStr, -1000.0);
         if (dd != -1000.0) {
            return String.format((locale == null) ? Locale.US : locale, "%05.2f", dd);
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }
      return fallback;
   }

   public static double timeToDouble(String timeStr, double fallback) {
      double dd;
      if (timeStr == null || timeStr.length() == 0)
         dd = fallback;
      else if (timeStr.contains(":"))
         dd = caclulateToIndustry(timeStr, 7);
      else {
         dd = toDouble(timeStr, fallback);
         if (dd == -1.0)
            dd = fallback;
      }
      if (dd < 0.0)
         dd = fallback;
      return dd;
   }

   public static String trimTailWithElipsis(String str, int maxLen) {
      return trimTailWithElipsis(str, maxLen, false);
   }

   /**
    * "Die Subject" -> len=1 -> "D..."
    * @param str
    * @param maxLen
    * @param addInfo appends the original length
    * @return
    */
   public static String trimTailWithElipsis(String str, int maxLen, boolean addInfo) {
      if (str == null || str.length() == 0)
         return "";
      if (str.length() <= maxLen)
         return str;
      if (maxLen < 1)
         return "";
      int origLen = str.length();
      str = str.substring(0, maxLen);
      str += "...";
      if (addInfo)
         str += " (" + origLen + " bytes)";
      return str;
   }
   
   public static String trimFront(String str) {
      if (str == null || str.length() == 0)
         return str;
      int pos = 0;
      int len = str.length();
      while (pos < len && Character.isWhitespace(str.charAt(pos))) {
         pos++;
      }
      if (pos != 0)
         str = str.substring(pos);
      return str;
   }
   
   public static String trimTail(String str) {
      if (str == null || str.length() == 0)
         return str;
      int origLen = str.length();
      int pos = origLen - 1;
      while (pos >= 0 && Character.isWhitespace(str.charAt(pos))) {
         pos--;
      }
      if (pos != origLen - 1)
         str = str.substring(0, pos+1);
      return str;
   }

   /**
    * abcde,5 is abcde
    * @param str  can be null, fill with blanks
    * @param len
    * @return
    */
   public static String extendToLength(String str, int len) {
      if (str == null)
         str = "";
      if (str.length() >= len)
         return str;
      StringBuilder sb = new StringBuilder(str);
      int max = len - sb.length();
      for (int ii=0; ii < max; ii++) {
         sb.append(" ");
      }
      return sb.toString();
   }
   
   public static String extendToLength(String str, int len, char fillSign) {
      if (str == null)
         str = "";
      if (str.length() >= len)
         return str;
      StringBuilder sb = new StringBuilder(str);
      int max = len - sb.length();
      for (int ii=0; ii < max; ii++) {
         sb.append(fillSign);
      }
      return sb.toString();
   }

   public static String forceToLength(String str, int len) {
      if (str == null)
         str = "";
      if (str.length() == len)
         return str;
      if (str.length() < len)
         return extendToLength(str, len);
      return trimTailWithElipsis(str, len-3);
   }

   /**
    * Round a minute to a certain step, e.g. 5
    * 
    * @param min
    * @param stepMin 0/1 returns min
    * @return
    */
   public static int roundMinuteToStep(int min, int stepMin) {
      if (stepMin <= 1)
         return min;
      return (int) Math.round((double)min/(double)stepMin) * stepMin;
   }

   /**
    * 'this is string' -> 'This Is String'
    * 
    * @param data
    * @return
    */
   public static String uppercaseFirstLetters(String data) {
      if (data == null)
         return null;
      if (data.length() == 0)
         return data;
      char[] xStr = data.toCharArray();
      boolean seenspace = true;
      for (int i = 0; i < xStr.length; i++) {
         if (Character.isLetter(xStr[i])) {
            if (seenspace)
               xStr[i] = Character.toUpperCase(xStr[i]);
            seenspace = false;
         } else {
            seenspace = Character.isWhitespace(xStr[i]);
         }
      }
      return new String(xStr);
   }
   
   public static boolean isStringNumeric(String eltStr) {
      return isStringNumeric(eltStr, false);
   }

   /**
    * @param eltStr
    * @param allowDotOrComma accept '.' and ',' as decimal separator as well
    * @return true if it is a number with optional leading minus and at most one decimal separator
    */
   public static boolean isStringNumeric(String eltStr, boolean allowDotOrComma) {
      if (eltStr == null || eltStr.length() == 0)
         return false;
      DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
      char minus = dfs.getMinusSign(); // '-'
      {
         char cc = eltStr.charAt(0);
         if (!Character.isDigit(cc) && cc != minus) {
            return false;
         }
      }
      char comma = dfs.getDecimalSeparator(); // '.' for USA
      boolean decimalSeparatorFound = false;
      char[] xStrArray = eltStr.substring(1).toCharArray();
      for (char cc : xStrArray) {
         if (!Character.isDigit(cc)) {
            if (cc == comma) {
               if (!decimalSeparatorFound) {
                  decimalSeparatorFound = true;
                  continue;
               }
               return false;
            }
            if (allowDotOrComma) {
               if (cc == '.' || cc == ',') {
                  if (!decimalSeparatorFound) {
                     decimalSeparatorFound = true;
                     continue;
                  }
               }
            }
            return false;
         }
      }
      return true;
   }

   /**
    * Remove non numeric caracters from number, can start with '-'
    * ABC-12.33xx -> -12.33
    * @param str
    * @return null if no number remains
    */
   public static String toNumericStringRelaxed(String str) {
      if (str == null || str.length() == 0)
         return null;
      StringBuilder sb = new StringBuilder();
      DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
      boolean startsNumber = false;
      boolean decimalSeparatorFound = false;
      for (int ii=0; ii < str.length(); ii++) {
         char cc = str.charAt(ii);
         if (Character.isDigit(cc)) {
            sb.append(cc);
            startsNumber = true;
            continue;
         }
         if (!startsNumber && cc == dfs.getMinusSign()) {
            sb.append(cc);
            continue;
         }
         if (startsNumber && !decimalSeparatorFound) {
            if (cc == '.' || cc == ',' || cc == dfs.getDecimalSeparator()) {
               sb.append(cc);
               decimalSeparatorFound = true;
            }
         }
      }
      String numberStr = sb.toString();
      if (numberStr.length() > 0 && isStringNumeric(numberStr, true)) {
         return numberStr;
      }
      return null;
   }

   public static Set<String> unionMinusIntersect(String sub1Csv, String sub2Csv, String marksMinusCsv) {
      return unionMinusIntersect(sub1Csv, sub2Csv, csvToStringSet(marksMinusCsv, ";"));
   }
   
   public static Set<String> unionMinusIntersect(String sub1Csv, String sub2Csv, Set<String> marksMinus) {
      Set<String> sub1Set = csvToStringSet(sub1Csv, ";");
      Set<String> sub2Set = csvToStringSet(sub2Csv, ";");
      return unionMinusIntersect(sub1Set, sub2Set, marksMinus);
   }
   /**
    * Union of both sets without their intersection, entries contained in marksMinus get a leading "!".
    * Entries of marksMinus not in sub2Set are added with "!" as well.
    * @param sub1Set
    * @param sub2Set
    * @param marksMinus 
    * @return
    */
   public static Set<String> unionMinusIntersect(Set<String> sub1Set, Set<String> sub2Set, Set<String> marksMinus) {
      Set<String> target = new TreeSet<String>();
      if (marksMinus == null)
         marksMinus = new TreeSet<String>();
      for (String elt : marksMinus) {
         if (!sub2Set.contains(elt))
            target.add("!"+elt);
      }
      for (String elt : sub1Set) {
         if (!sub2Set.contains(elt)) {
            if (marksMinus.contains(elt))
               elt = "!"+elt;
            target.add(elt);
         }
      }
      for (String elt : sub2Set) {
         if (!sub1Set.contains(elt)) {
            if (marksMinus.contains(elt))
               elt = "!"+elt;
            target.add(elt);
         }
      }
      return target;
   }
   
   
   
   public static String collectionToCsv(Collection<String> list, String separator) {
      return CsvBuffer.fromCollection(list, separator).toString();
   }
   
   /**
    * Tokenise a list of elements -> Set
    * "1;2;3;4" returns ("1" "2" "3" "4")
    * "" returns ()
    * null returns ()
    * @param csv
    * @return
    */
   public static Set<String> csvToStringSet(String csv, String separator) {
      Set<String> ret = new HashSet<String>();
      if (csv == null || csv.length() == 0)
         return ret;
      if (separator == null) {
         ret.add(csv);
         return ret;
      }
      StringTokenizer st = new StringTokenizer(csv.trim(), separator);
      while (st.hasMoreTokens()) {
         String val = st.nextToken();
         ret.add(val.trim());
      }
      return ret;
   }
   
   /**
    * Tokenise a list of elements -> List
    * "a;b;c" returns ["a", "b", "c"]
    * "" returns []
    * null returns []
    * @param csv
    * @return
    */
   public static List<String> csvToStringList(String csv, String separator) {
      return csvToStringList(csv, separator, null);
   }
   
   /**
    * Tokenise a list of elements -> List
    * "a;b;c" returns ["a", "b", "c"]
    * "" returns []
    * null returns []
    * @param csv
    * @param separator
    * @param addAtFront
    * @return
    */
   public static List<String> csvToStringList(String csv, String separator, String addAtFront) {
      List<String> ret = new ArrayList<String>();
      if (addAtFront != null && addAtFront.length() > 0)
         ret.add(addAtFront);
      if (csv == null || csv.length() == 0)
         return ret;
      if (separator == null) {
         ret.add(csv);
         return ret;
      }
      StringTokenizer st = new StringTokenizer(csv.trim(), separator);
      while (st.hasMoreTokens()) {
         String val = st.nextToken();
         ret.add(val.trim());
      }
      return ret;
   }

   /**
    * [elt1, _elt2_, elt3] returns elt1;_elt2_;elt3
    * @param list
    * @param separator
    * @return
    */
   public static String listToCsv(Collection<String> list, String separator) {
      if (list == null || separator == null)
         return "";
      StringBuilder sb = new StringBuilder();
      for (String elt : list) {
         if (sb.length() > 0)
            sb.append(separator);
         sb.append(elt);
      }
      return sb.toString();
   }

   /**
    * [elt1, _elt2_, elt3] returns elt1;_elt2_;elt3
    * @param str
    * @param separator
    * @return
    */
   public static String listToCsv(String[] str, String separator) {
      if (str == null || separator == null)
         return "";
      StringBuilder sb = new StringBuilder();
      for (String elt : str) {
         if (sb.length() > 0)
            sb.append(separator);
         sb.append(elt);
      }
      return sb.toString();
   }

   /**
    * Split at '.', ignoring '.' inside brackets and decimal points of numbers
    * "$F{PosDet}.format(findByXY).charAt(1)"
    * 
    * @param cropNum
    * @return
    */
   public static List<String> splitFormatModifiers(String cropNum) {
      List<String> ret = new ArrayList<String>();
      if (cropNum == null || cropNum.length() == 0)
         return ret;
      StringBuilder sb = new StringBuilder();
      int bracketDepth = 0;
      nextChar: for (int ii = 0; ii < cropNum.length(); ii++) {
         char cc = cropNum.charAt(ii);
         if (ii == 0 || ii == cropNum.length() - 1) {
            sb.append(cc);
            continue;
         }
         if (cc == '(')
            bracketDepth++;
         // A '.' between digits preceded only by digits is a decimal point
         if (cc == '.' && Character.isDigit(cropNum.charAt(ii - 1)) && Character.isDigit(cropNum.charAt(ii + 1))) {
            int pp = ii - 1;
            while (pp >= 0) {
               char ccLast = cropNum.charAt(pp);
               if (pp == 0 || ccLast == '(') {
                  sb.append(cc);
                  continue nextChar;
               }
               if (Character.isDigit(ccLast)) {
                  pp--;
                  continue;
               }
               break;
            }
         }
         if (bracketDepth > 0) {
            sb.append(cc);
            if (cc == ')')
               bracketDepth--;
         } else if (cc == '.') {
            ret.add(sb.toString());
            sb.setLength(0);
         } else
            sb.append(cc);
      }
      if (sb.length() > 0) {
         ret.add(sb.toString());
      }
      return ret;
   }
   
   public static void copyFile(File fromLocation, File toLocation) throws IOException {
      if (!toLocation.exists())
         toLocation.createNewFile();
      FileChannel inChannel = null;
      FileChannel outChannel = null;
      FileInputStream fis = null;
      FileOutputStream fos = null;

      try {
         inChannel = (fis = new FileInputStream(fromLocation)).getChannel();
         outChannel = (fos = new FileOutputStream(toLocation)).getChannel();
         outChannel.transferFrom(inChannel, 0, inChannel.size());
      } finally {
         if (inChannel != null)
            try {inChannel.close();} catch (Throwable ok) {ok.printStackTrace();}
         if (outChannel != null)
            try {outChannel.close();} catch (Throwable ok) {ok.printStackTrace();}
         if (fis != null)
            try {fis.close();} catch (Throwable ok) {ok.printStackTrace();}
         if (fos != null)
            try {fos.close();} catch (Throwable ok) {ok.printStackTrace();}
      }
   }

   public static void deleteDirectory(File input) throws IOException {
      if (input.isDirectory()) {
         File[] listOfFiles = input.listFiles();
         for (File file : listOfFiles) {
            deleteDirectory(file);
         }
      }
      if (!input.delete()) {
         throw new FileNotFoundException("Failed to delete file: " + input);
      }
   }
   
   public static boolean deleteDirectoryNoThrow(File input) {
      if (input.isDirectory()) {
         File[] listOfFiles = input.listFiles();
         for (File file : listOfFiles) {
            deleteDirectoryNoThrow(file);
         }
      }
      if (!input.delete()) {
         return false;
      }
      return true;
   }
   
   public static boolean createDirectory(String dir) {
      if (dir == null)
         return false;
      File myDir = new File(dir);
      if (!myDir.exists()) {
         try {
            if (!myDir.mkdir()) {
               log.info("Creation of directory " + myDir.getAbsolutePath() + " failed");
               return false;
            }
            log.info("Created directory: " + myDir.getAbsolutePath());
            return true;
         }
         catch(Throwable ex) {
            log.info("Creation of directory " + myDir.getAbsolutePath() + " failed: " + ex.toString());
            return false;
         }
      }
      return true; // exists already
   }
   
   /**
    * @param utf8Str null returns true
    * @return false if any char is not printable
    */
   public static boolean hasPrintableUtf8Chars(String utf8Str) {
      if (utf8Str == null)
         return true;
      for (int ii=0; ii < utf8Str.length(); ii++) {
         if (!XmlBuffer.isPrintableChar(utf8Str.charAt(ii))) {
            return false;
         }
      }
      return true;
   }

   public static boolean hasPrintableUtf8CharsExtended(String utf8Str) {
      if (utf8Str == null)
         return true;
      for (int ii=0; ii < utf8Str.length(); ii++) {
         if (!XmlBuffer.isPrintableCharExtended(utf8Str.charAt(ii))) {
            return false;
         }
      }
      return true;
   }

   public static boolean isValidUTF8(byte[] input) {
      try {
         Charset.availableCharsets().get("UTF-8").newDecoder().decode(ByteBuffer.wrap(input));
      } catch (CharacterCodingException e) {
         return false;
      }
      return true;
   }   
   
   public static String removeNonePrintableUtf8CharsExtended(String utf8Str) {
      if (utf8Str == null)
         return utf8Str;

      int strLen = utf8Str.length();
      StringBuilder ret = new StringBuilder(strLen);
      for (int ii = 0; ii < strLen; ii++) {
         char cc = utf8Str.charAt(ii);
         if (XmlBuffer.isPrintableCharExtended(cc)) {
            ret.append(cc);
         } else {
            log.warn("Remove none UTF-8 char '" + cc + "' " + String.format("0x%02x", (int) cc & 0xff) + " in " + utf8Str);
         }
      }
      return ret.toString();
   }

   public static String removeNonePrintableUtf8Chars(String utf8Str) {
      if (utf8Str == null)
         return utf8Str;

      int strLen = utf8Str.length();
      StringBuilder ret = new StringBuilder(strLen);
      for (int ii = 0; ii < strLen; ii++) {
         char cc = utf8Str.charAt(ii);
         if (XmlBuffer.isPrintableChar(cc)) {
            ret.append(cc);
         } else {
            log.warn("Found none printable UTF-8 char '" + cc + "' " + String.format("0x%02x", (int) cc & 0xff) + " in " + utf8Str);
         }
      }
      return ret.toString();
   }

   /**
    * @param clazz e.g. "org.slf4j.impl.SimpleLogger"
    * @return where the class was found
    */
   public static String which(String clazz) {
      if (!clazz.startsWith("/")) {
         clazz = "/" + clazz;
      }
      clazz = clazz.replace('.', '/');
      String clazzFile = clazz+".class";
      URL url = FennetroConstants.class.getClass().getResource(clazzFile);
      if (url != null) {
         return "Class '"+clazzFile+"' found in '"+url.getFile()+"'";
      }
      return "Class '"+clazzFile+"' not found in '"+System.getProperty("java.class.path")+"'";
   }
   
   public static String guessKuerzelFromLoginName(String loginName) {
      return CompanyTokenLoginNameConvention.guessKuerzelFromLoginName(loginName);
   }

   public static final String replaceLoginNamePostfix(String loginName, String newNamePostfix) {
      return CompanyTokenLoginNameConvention.replaceLoginNamePostfix(loginName, newNamePostfix);
   }
   
   public static String trimMarkupTags(String str) {
      if (str == null)
         return "";
      while(true) {
         int pos1 = str.indexOf("<");
         if (pos1 == -1)
            return str;
         int pos2 = str.indexOf(">");
         if (pos2 <= pos1) {
            return str;
         }
         if (pos2 == str.length()) {
            str = str.substring(0, pos1);
         }
         else
            str = str.substring(0, pos1) + str.substring(pos2+1);
      }
   }
   
   public static boolean isDeviceIdLengthOk(String deviceId) {
      if (deviceId == null)
         return false;
      if (deviceId.length() == 15) // IMEI
         return true;
      if (deviceId.length() == 36) // UDID
         return true;
      if (deviceId.length() == 40) // SHA1
         return true;
      return false;
   }
   
   public static void sleep(long time) {
      try {
         Thread.sleep(time);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   public static boolean isNull(double d) {
      return Math.abs(d) < 0.0001;
   }

   /**
    * Compares 2 double value with a delta of 1e-5
    * 
    * @param current
    * @param old
    * @return
    */
   public static boolean equals(double current, double old) {
      return Math.abs(current - old) < 1e-5;
   }

   public static boolean equals(double current, double old, double range) {
      return Math.abs(current - old) < range;
   }

   /**
    * Extracts the timezone part of a time string like "14:28:18 MEZ"
    * 
    * @return the time zone or defaultTimeZoneStr
    */
   public static String extractTimeZoneStrFromTime(String inputTimeStrIn, String defaultTimeZoneStr) {

      String ret[] = extractTimeZoneDetailsFromTime(inputTimeStrIn, "00:00", defaultTimeZoneStr, true);
      return ret[1];
   }
   
   /**
    * In case timeStr is null or empty "" we return defaults
    * 
    * @return "<time> <timezone>"
    */
   public static String toIsoTimeZoneStr(String inputTimeStrIn, String defaultTimeStr, String defaultTimeZoneStr) {
      String ret[] = extractTimeZoneDetailsFromTime(inputTimeStrIn, defaultTimeStr, defaultTimeZoneStr, false);
      return ret[0] + " " + ret[1];
   }

   /**
    * In case timeStr is null or empty "" we return defaults
    * 
    * @return [0] => "05:00" [1] => timezone, MEZ, MESZ and Europa/Berlin are returned as Europe/Berlin
    */
   public static String[] extractTimeZoneDetailsFromTime(String inputTimeStrIn, String defaultTimeStr,
         String defaultTimeZoneStr, boolean addSeconds) {
      String inputTimeStr = defaultTimeStr;
      String inputTimeZone = defaultTimeZoneStr;
      String ret[] = new String[] { inputTimeStr, inputTimeZone };
      if (inputTimeStrIn == null || inputTimeStrIn.length() == 0)
         return ret;
      int ii = 0;
      for (ii = 0; ii < inputTimeStrIn.length(); ii++) {
         char cc = inputTimeStrIn.charAt(ii);
         if (!Character.isDigit(cc) && cc != ':' && cc != '.') {
            inputTimeStr = inputTimeStrIn.substring(0, ii).trim();
            inputTimeZone = inputTimeStrIn.substring(ii).trim();
            break;
         }
      }
      if (ii == inputTimeStrIn.length()) {
         inputTimeStr = inputTimeStrIn.trim();
      }

      // Make hh:mm:ss out of 05:00
      if (inputTimeStr.length() > 0) {
         if (inputTimeStr.indexOf(":") == -1)
            inputTimeStr += ":00";
         if (inputTimeStr.indexOf(":") == 1)
            inputTimeStr = "0" + inputTimeStr;
         if (addSeconds) {
            if (inputTimeStr.indexOf(":", 4) == -1)
               inputTimeStr += ":00";
         }
      }
      if (inputTimeZone.length() > 0) {
         if (inputTimeZone.equals("MEZ") || inputTimeZone.equals("MESZ") || inputTimeZone.equals("Europa/Berlin"))
            inputTimeZone = "Europe/Berlin";
      }
      ret[0] = inputTimeStr;
      ret[1] = inputTimeZone;
      return ret;
   }

   /**
    * Extract 640x480 or 1280x1024
    * @param wxh 640x480
    * @param fallback size
    * @return
    */
   public static int[] toWidthHeight(String wxh, int[] fallback) {
      if (fallback == null || fallback.length < 2)
         fallback = new int[]{640, 480};
      if (wxh == null || wxh.length() < 1)
         return fallback; 
      int pos = wxh.toLowerCase().indexOf("x");
      if (pos < 0)
         return fallback;
      int width = FennetroConstants.toInteger(wxh.substring(0, pos), fallback[0]);
      int height = FennetroConstants.toInteger(wxh.substring(pos+1), fallback[1]);
      return new int[]{width, height};
   }
   
   public static String trimServerName(String serverName) {
      if (serverName == null)
         return "";
      int pos = serverName.lastIndexOf("//");
      if (pos != -1) { // http(s)://xxxx
         pos += 2;
         serverName = serverName.substring(pos);
      }
      if (serverName.endsWith("/")) {
         serverName = serverName.substring(0, serverName.length()-1);
      }
      return serverName;
   }
   
   /**
    * www.test.example -> http://www.test.example/
    * @param serverName
    * @return
    */
   public static String serverNameToUrl(String serverName) {
      if (serverName == null)
         return "";
      if (!serverName.toLowerCase().startsWith("http://") && !serverName.toLowerCase().startsWith("https://")) {
         serverName="http://" + serverName;
      }
      if (!serverName.endsWith("/")) {
         serverName = serverName + "/";
      }
      return serverName;
   }
   
   /**
    * Splits a map layer name of format name_version-OEM.extension
    * @param mapLayerName in format name_version-OEM.extension
    * @return string array with name, version, OEM and extension
    */
   public static String[] mapLayerNameParser(String mapLayerName) {
      if ( mapLayerName == null )
         return new String[]{"", "", "", ""};
      int pos_ = mapLayerName.indexOf("_");
      int pos_bind = mapLayerName.indexOf("-");
      int pos_punkt = mapLayerName.indexOf(".");

      // Filename does not have either "-" ,"_" or "." 
      String name = "";
      if (pos_ == (-1) && pos_bind == (-1) && pos_punkt == (-1)) name = mapLayerName;
      String extension = "";
      if (pos_punkt != (-1)) {
         extension = mapLayerName.substring(pos_punkt + 1);
         mapLayerName = mapLayerName.substring( 0, pos_punkt);
      }
      String version = "";
      String oem = "";
      if ( pos_ != (-1) ) {
         name = mapLayerName.substring(0, pos_);
         if ( pos_bind != (-1) ) {
            version = mapLayerName.substring(pos_+1, pos_bind);
            oem = mapLayerName.substring(pos_bind+1);
         }
         else {
            version = mapLayerName.substring(pos_+1);
         }
      }
      return new String[]{name, version, oem, extension};
   }
  
   public static final String VALUE_REPORT_METAINFO_JRXMLURL = "jrxmlUrl";

   public static String convertLegacyJasperTemplate(String jrxmlFileName) {
      String ret = jrxmlFileName;
      if (jrxmlFileName.contains(".jrxml")) {
         if (jrxmlFileName.contains("fahrtenbuch_a4")) {
            return FennetroConstants.REPORT_POI_DEFAULT_TEMPLATE.replace("PoiReport", "Fahrtenbuch"); 
         }
         else if (jrxmlFileName.contains("poi_report_a4_multipage")) {
            ret =  FennetroConstants.REPORT_POI_DEFAULT_TEMPLATE.replace("PoiReport", "PoiReport_light"); 
         }
         else if (jrxmlFileName.contains("poi_report_a4")) {
            ret = FennetroConstants.REPORT_POI_DEFAULT_TEMPLATE;
         }
      }
      return ret;
   }
   
   public static String makeValidFileName(String any, boolean removeBlanks) {
      if (any == null)
         return "";
      any = ReplaceVariable.replaceAll(any, ":", "_");
      any = ReplaceVariable.replaceAll(any, "/", "_");
      if (removeBlanks) {
         any = ReplaceVariable.replaceAll(any, " ", "_");
         any = ReplaceVariable.replaceAll(any, ",", "_");
      }
      return any;
   }
   
   /**
    * Removes blanks and comas
    * @param any
    * @return
    */
   public static String makeNicePath(String any) {
      if (any == null)
         return "";
      any = ReplaceVariable.replaceAll(any, " ", "_");
      any = ReplaceVariable.replaceAll(any, ",", "_");
      return any;
   }
   
   /**
    * Replaces '.', '@', '-', ':', ' ' and ',' by '_'
    * @param any
    * @return
    */
   public static String makeValidDatabaseSchemaName(String any) {
      if (any == null)
         return "";
      any = ReplaceVariable.replaceAll(any, ".", "_");
      any = ReplaceVariable.replaceAll(any, "@", "_");
      any = ReplaceVariable.replaceAll(any, "-", "_");
      any = ReplaceVariable.replaceAll(any, ":", "_");
      any = ReplaceVariable.replaceAll(any, " ", "_");
      any = ReplaceVariable.replaceAll(any, ",", "_");
      return any;
   }

   public static String writeFileNoThrow(File file, byte[] fileContent) {
      return writeFileNoThrow(file.getAbsolutePath(), fileContent);
   }

   /**
    * Writes fileContent to file
    * 
    * @return the plain fileName if write is success, otherwise an "ERROR:...."
    */
   public static String writeFileNoThrow(String fileName, byte[] fileContent) {
      try {
         FileLocator.writeFile(fileName, fileContent);
         return fileName;
      }
      catch (ZenviVexException ex) {
         ex.printStackTrace();
         return "ERROR: " + fileName + " not written: " + ex.toString();
      }
   }
   
   /**
    * @param handler
    * @param getter E.g. 'Count' calls handler.getCount()
    * @param dflt
    * @return
    */
   public static String getValueByReflection(Object handler, String getter, String dflt) {
      return getValueByReflection(handler, getter, dflt, true);
   }

   public static String getValueByReflection(Object handler, String getter, String dflt, boolean showInfoMsg) {
      if (getter == null || getter.length() == 0 || handler == null)
         return dflt;
      String methodName = getter;
      if (!getter.startsWith("get")) {
         methodName = "get" + FennetroConstants.uppercaseFirstLetters(getter);
      }
      try {
         Method method = handler.getClass().getMethod(methodName);
         if (method != null) {
            Object value = method.invoke(handler);
            if (value != null) {
               if (value instanceof String)
                  return (String) value;
               else
                  return value.toString();
            }
         }
      }
      catch (Throwable ex) {
         if (showInfoMsg)
            log.warn("Can't call method " + getter + " by reflection on " + handler.getClass().getSimpleName() + ", " + handler.toString() + " -> returning defaultValue=" + dflt);
      }
      return dflt;
   }
   
   
   public static List<File> getFilesFromPath(String sourceDir, String extension) {
      List<File> ret = new ArrayList<File>();
      File sourceDirFile = new File(sourceDir);
      File[] files = sourceDirFile.listFiles();
      for (File f : files) {
         if (f.isFile()) {
            String fileName = f.getName();
            if (extension != null && extension.length() != 0 && !fileName.endsWith(extension))
               continue;
            ret.add(f);
         }
      }
      return ret;
   }
   
   /**
    * Replaces everything after the first '.'
    * @param fileName
    * @param ext e.g. "xsl" or ".xsl"
    * @return
    */
   public static String replaceExtension(String fileName, String ext) {
      if (fileName == null || ext == null)
         return fileName;
      int pos = fileName.indexOf(".");
      if (pos != -1) {
         if (ext.startsWith(".")) {
            fileName = fileName.substring(0, pos) + ext;
         }
         else {
            fileName = fileName.substring(0, pos+1) + ext;
         }
      }
      return fileName;
   }

   /**
    * http://xxx.example/MyName.Jpg -> MyName.Jpg
    * @param fallback "defaultIcon.JPEG"
    * @return
    */
   public static String extractFileNameFromUrl(String filePath, String fallback) {
      if (filePath == null) 
         return fallback;
      int pos = filePath.lastIndexOf("/");
      if (pos == -1) {
         if (!filePath.contains("."))
            return fallback; 
         return filePath;
      }
      String fileName = filePath.substring(pos+1);
      if (fileName.length() == 0)
         return fallback;
      return fileName;
   }

   /**
    * Extension after the last '.'
    * "c:/user/images/bad-reception.(1).jpg" -> "jpg"
    * @param fileName
    * @param fallback
    * @return
    */
   public static String getFileExtension(String fileName, String fallback) {
      if (fileName == null) 
         return fallback;
      int pos = fileName.lastIndexOf(".");
      if (pos == -1 || fileName.length()-1 <= pos)
         return fallback; 
      pos += 1;
      return fileName.substring(pos);
   }

   /**
    * "c:/user/images/bad-reception.(1).jpg" -> "c:/user/images/bad-reception.(1)" 
    * "urn:zenviVex:fix" -> "urn:zenviVex:fix" 
    * @param theFileName
    * @param fallback
    * @return
    */
   public static String getFileBaseName(String theFileName, String fallback) {
      if (theFileName == null || theFileName.length() == 0) 
         return fallback;
      int pos = theFileName.lastIndexOf(".");
      // No '.' returns the whole name, so "urn:zenviVex:fix" is unchanged.
      if (pos == -1)
         return theFileName;
      return theFileName.substring(0, pos);
   }

   public static String bytesToHex(byte[] bytes)   
   {  
      StringBuilder s = new StringBuilder();  
      for (byte b : bytes) {  
         if (s.length() > 0) {
            s.append(' ');
         }
         s.append(String.format("%02x", b));  
      }  
      return s.toString();  
   } 
   
   public static String bytesToHex(byte[] bytes, String prefix)   
   {  
      StringBuilder s = new StringBuilder();  
      for (byte b : bytes) {  
         if (s.length() > 0) {
            s.append(' ');
         }
         if (prefix != null)
            s.append(prefix);
         s.append(String.format("%02x", b));  
      }  
      return s.toString();  
   } 
   
   public static boolean isSameByteArr(byte[] ba1, byte[] ba2) {
      if (ba1 == null || ba2 == null)
         return false;
      if (ba1.length != ba2.length) 
         return false;
      for (int ii=0; ii < ba1.length; ii++) {
         if (ba1[ii] != ba2[ii])
            return false;
      }
      return true;  
   }
   
   /**
    * Understands also
    * 02 03 3C BB B7 C3 C4 C5 C6
    * 0xf1 0xf2 0xf3 0xf4 0xf5 0xf6
    * 02033CBBB7C3C4C5C6
    *
    * @param hex
    * @return
    */
   public static byte[] hexToBytes(String hex) {
      if (hex == null)
         return new byte[0];
     
      hex = hex.trim();
      boolean cStyle = hex.startsWith("0x") || hex.startsWith("0X");
     
      String[] arr = hex.split(" ");
      if (arr.length == 1 && hex.length() > 2) { // 0233f7c3c4c5c6
         arr = hex.split("(?<=\\G.{2})");
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      for (String byteStr : arr) {
         if (cStyle)
            byteStr = byteStr.substring(2);
         int parsed = Integer.parseInt(byteStr, 16);
         byte bb = (byte)parsed;
         bos.write(bb);
      }
      return bos.toByteArray();
   }
   
   public static String toHex(byte[] bytes, char delim, boolean javaArray) {
      return toHex(bytes, ""+delim, javaArray, "pack", "0x");
   }
   
   public static String toHex(byte[] bytes, String delim, boolean javaArray, String javaArrayName) {
      return toHex(bytes, delim, javaArray, javaArrayName, "0x");
   }
   
   public static String toHex(byte[] bytes, String delim, boolean javaArray, String javaArrayName, String prefix) {
      if (bytes == null)
         return "";
      if (javaArrayName == null || javaArrayName.length() == 0)
         javaArrayName = "pack";
      StringBuilder sb = new StringBuilder(bytes.length*2+50);
      for (byte bb : bytes) {
         if (sb.length() > 0 && delim != null && delim.length() > 0)
            sb.append(delim);
         if (javaArray) {
            if (sb.length() == 0) {
               sb.append("byte[] "+javaArrayName+" = new byte[] { ");
            }
            if (bb < 0)
               sb.append("(byte) ");
         }
         if (prefix != null && prefix.length() > 0)
            sb.append(prefix);
         if (javaArray)
            sb.append(ReplaceVariable.replaceFirst(Integer.toHexString(bb), "ffffff", ""));
         else {
            String bStr = ReplaceVariable.replaceFirst(Integer.toHexString(bb), "ffffff", "");
            if (prefix == null || prefix.length() == 0) {
               if (bStr.length() == 1) {
                  bStr = "0" + bStr;
               }
            }
            sb.append(bStr);
         }
      }
      if (javaArray && sb.length() > 0) {
         sb.append(" };");
      }
      return sb.toString();
   }

   public static String toHex(byte[] bytes, char delim) {
      if (bytes == null || bytes.length == 0)
         return "";
      StringBuilder sb = new StringBuilder(bytes.length+10);
      for (byte bb : bytes) {
         if (sb.length() > 0)
            sb.append(delim);
         sb.append(String.format("0x%02x", (int)bb&0xff));
      }
      return sb.toString();
   }

   public static String toHumanReadable(byte[] bytes) {
      if (bytes == null || bytes.length == 0)
         return "";
      StringBuilder sb = new StringBuilder(bytes.length+10);
      for (byte bb : bytes) {
         if (bb >= 20) {
            sb.append((char)bb);
         }
         else if (bb == '\r') {
            sb.append("\\r");
         }
         else if (bb == '\n') {
            sb.append("\\n");
         }
         else if (bb == '\t') {
            sb.append("\\t");
         }
         else {
            if (sb.length() > 0)
               sb.append(' ');
            sb.append(String.format("0x%02x", (int)bb&0xff));
         }
      }
      return sb.toString();
   }
   
   public static short toShortLittleEndian(byte[] data, int offset) {
      byte[] dd = new byte[2];
      System.arraycopy(data, offset, dd, 0, 2);
      return ByteBuffer.wrap(dd).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get();
   }

   /**
    * 0x02f1 -> {0xf1, 0x02}
    * @param num
    * @return
    */
   public static byte[] toUnsignedShortBytesLittleEndian(int num) {
      byte[] dd = new byte[2];
      dd[0] = (byte)(num & 0xff);
      dd[1] = (byte)((num >> 8) & 0xff);
      return dd;
   }
   
   /**
    * {0x02, 0xf1} -> 61698
    * @param data
    * @param offset
    * @return
    */
   public static int toUnsignedShortLittleEndian(byte[] data, int offset) {
      byte[] dd = new byte[4];
      for (int ii=0; ii < 4; ii++)
         dd[ii] = 0; 
      System.arraycopy(data, offset, dd, 0, 2);
      return ByteBuffer.wrap(dd).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();
   }
   
   public static int toUnsignedCharLittleEndian(byte[] data, int offset) {
      byte[] dd = new byte[4];
      for (int ii=0; ii < 4; ii++)
         dd[ii] = 0; 
      System.arraycopy(data, offset, dd, 0, 1);
      return ByteBuffer.wrap(dd).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get();
   }

   /**
    * {0x1, 0x3, 0x2, 0x4} -> 0x4020301
    * 
    * @param b
    * @param offset
    * @return 0 if less than 4 bytes are available
    */
   public static int toIntLittleEndian(byte[] b, int offset) {
      if (b.length - offset < 4) {
         log.error("toIntLittleEndian bytes.length=" + b.length + " but offset=" + offset);
         return 0;
      }
      final byte[] byteArrayLittleEndian = new byte[4];
      System.arraycopy(b, offset, byteArrayLittleEndian, 0, 4);
      ByteBuffer byteBufferLittleEndian = ByteBuffer.wrap(byteArrayLittleEndian);
      byteBufferLittleEndian.order(ByteOrder.LITTLE_ENDIAN);
      return byteBufferLittleEndian.asIntBuffer().get();
   }

   public static byte[] fromIntLittleEndian(int bytes) {
      byte[] ba = new byte[4];
      ba[0] = (byte)((bytes & 0x000000FF) >>> 0);
      ba[1] = (byte)((bytes & 0x0000FF00) >>> 8);
      ba[2] = (byte)((bytes & 0x00FF0000) >>> 16);
      ba[3] = (byte) ((bytes & 0xFF000000) >>> 24);
      return ba;
   }

   public static byte[] toUnsignedIntBytesLittleEndian(long num) {
      byte[] dd = new byte[4];
      dd[0] = (byte)(num & 0xff);
      dd[1] = (byte)((num >> 8) & 0xff);
      dd[2] = (byte)((num >> 16) & 0xff);
      dd[3] = (byte)((num >> 24) & 0xff);
      return dd;
   }

   /**
    * From an array of bytes starting at offset, convert bytes[offset]...to bytes[offset+3] into
    * a number treating the bytes as unsigned.
    *
    * @param data
    * @param offset
    * @return
    */
   public static long toUnsignedIntLittleEndian(byte[] data, int offset) {
      byte[] dd = new byte[8];
      System.arraycopy(data, offset, dd, 0, 4);
      return ByteBuffer.wrap(dd).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer().get();
   }
   
   /**
    * @param current
    * @param toAppend
    * @return a new array with both contents, or current if nothing is to append
    */
   public static byte[] append(byte[] current, byte[] toAppend) {
      if (current == null || toAppend == null || toAppend.length == 0)
         return current;
      byte[] ret = new byte[current.length + toAppend.length];
      System.arraycopy(current, 0, ret, 0, current.length);
      System.arraycopy(toAppend, 0, ret, current.length, toAppend.length);
      return ret;
   }

   public static String getTopicWeatherAlert(String licIdFennetro, String waterId) {
      return TOPICID_WEATHERALERT+"."+waterId;
   }
   
   public static String appendLeadingChar(char c, String str, int len) {
      if (str == null)
         str = "";
      while (str.length() < len) {
         str = c + str;
      }
      return str;
   }
   
   /**
    * @param licIdFennetro service name like "account", "company", "report" ...
    * @param operation operations starting with "get" are read requests
    * @return the service topic
    */
   public static String getServiceTopicId(String licIdFennetro, String operation) {
      if (licIdFennetro != null) {
         if (licIdFennetro.equals("account")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_ACCOUNT_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_ACCOUNT_READ_REQUEST;
         }
         else if (licIdFennetro.equals("company")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_COMPANY_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_COMPANY_READ_REQUEST;
         }
         else if (licIdFennetro.equals("lukas")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_COMPANY_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_COMPANY_READ_REQUEST;
         }
         else if (licIdFennetro.equals("buddy")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_BUDDY_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_BUDDY_READ_REQUEST;
         }
         else if (licIdFennetro.equals("report")) {
            // reports have no write topic, writes go to the generic service topic
            if (operation == null || operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_REPORT_READ_REQUEST;
         }
         else if (licIdFennetro.equals("global")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_GLOBAL_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_GLOBAL_READ_REQUEST;
         }
         else if (licIdFennetro.equals("track")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_TRACK_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_TRACK_READ_REQUEST;
         }
         else if (licIdFennetro.equals("poiconfig")) {
            if (operation != null && !operation.startsWith("get"))
               return FennetroConstants.TOPICID_SERVICE_POICONFIG_WRITE_REQUEST; 
            else
               return FennetroConstants.TOPICID_SERVICE_POICONFIG_READ_REQUEST;
         }
      }
      return FennetroConstants.TOPICID_SERVICE_REQUEST;
   }

   public static String trimToMaxLen(String str, int maxLen) {
      if (str == null)
         return "";
      if (str.length() <= maxLen)
         return str;
      return str.substring(0, maxLen);
   }

   /**
    * Convert int[] {0x3f, 0x2a, 0x1b} to byte[] {0x3f, 0x2a, 0x1b}
    * @param arr
    * @return
    */
   public static byte[] toByteArray(int[] arr) {
      if (arr == null)
         return new byte[0];
      byte[] ret = new byte[arr.length];
      for (int ii=0; ii < arr.length; ii++) {
         ret[ii] = (byte)arr[ii];
      }
      return ret;
   }

   public static byte[] gzip(byte[] str) {
      ByteArrayOutputStream baos;
      try {
         baos = new ByteArrayOutputStream(str.length);
         GZIPOutputStream gzip = new GZIPOutputStream(baos);
         gzip.write(str, 0, str.length);
         gzip.close();
         return baos.toByteArray();
      } catch (IOException e) {
         e.toString();
         return null;
      }
   }
   
   public static byte[] gunzip(byte[] gzipped, int offset, int length) {
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(gzipped, offset, length);
         GZIPInputStream gzip = new GZIPInputStream(bais);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte buf[] = new byte[1024];
         int count = 0;
         while (count >= 0) {
            count = gzip.read(buf, 0, 1024);
            if (count > 0)
               baos.write(buf, 0, count);
         }
         return baos.toByteArray();
      } catch (IOException e) {
         e.toString();
         return null;
      }
   }
   
   
   public static byte[] zipArchieve(byte bytes[], String fileName) {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
         
         ZipOutputStream zout = new ZipOutputStream(baos);
         ZipEntry zen = new ZipEntry(fileName);
         zout.putNextEntry(zen);
         zout.write(bytes, 0, bytes.length);
         zout.close();
         return baos.toByteArray();
      } catch (IOException e) {
         e.printStackTrace();
      }
      return null;
   }
   
   /**
    * Deflate the bytes with best compression
    * @param bytesIn
    * @return
    */
   public static byte[] zip(byte[] bytesIn) {
      Deflater zipper = new Deflater();
      zipper.setLevel(Deflater.BEST_COMPRESSION );
      zipper.setInput(bytesIn);
      zipper.finish();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(bytesIn.length);
      byte output[] = new byte[1024];
      while (!zipper.finished()) {
         int count = zipper.deflate(output);
         baos.write(output, 0, count);
      }
      try {baos.close();} catch (IOException e) {e.printStackTrace();}
      return baos.toByteArray();
   }
   
   public static byte[] unzip(byte data[]) throws Exception {
      // Decompress the bytes
      Inflater decompresser = new Inflater();
      decompresser.setInput(data, 0, data.length);
      ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length<10?100:data.length*2);
      byte[] result = new byte[20];
      int count = 0;
      do {
         count = decompresser.inflate(result);
         baos.write(result, 0, count);
      } while (count >= 20 && (count != 20 || !decompresser.needsInput()));
      decompresser.end();
      return baos.toByteArray();
   }
   
   public static byte[] unzipOLD(byte data[]) throws Exception {
      // Decompress the bytes, retry with bigger buffers
      for (int ii=1; ii <= 5; ii++) {
         Inflater decompresser = new Inflater();
         decompresser.setInput(data, 0, data.length);
         int maxOutputSize = 3*data.length*ii+200;
         byte[] result = new byte[maxOutputSize];
         int len = decompresser.inflate(result);
         if (len < maxOutputSize) {
            decompresser.end();
            byte[] ret = new byte[len];
            System.arraycopy(result, 0, ret, 0, len);
            return ret;
         }
         System.err.println("FennetroConstants.unzip: FIX ME: unzip length not enough " + len);
      }
      throw new FennetroRtException(ErrorCode.INTERNAL_NOTIMPLEMENTED, "Can't uncompress message, fix me");
   }
   
   /**
    * @param toPhoneNumber international number starting with '+'
    * @return "smssend.<first 3 chars>" e.g. "smssend.+49", "smssend.+420" or "smssend"
    */
   public static String getTopicSmssend(String toPhoneNumber) {
      if (toPhoneNumber == null || toPhoneNumber.length() < 6)
         return TOPICID_SMSSEND;
      if (toPhoneNumber.indexOf("+") == 0) {
         if (toPhoneNumber.indexOf("+420") == 0) {
            return  TOPICID_SMSSEND + ".+420";
         }
         return  TOPICID_SMSSEND + "." + toPhoneNumber.substring(0,3);
      }
      return TOPICID_SMSSEND;
   }
   
   /**
    * Normalize to international format: leading "00" -> "+", leading "0" -> "+49", leading "49" -> "+49",
    * removes '/', ' ' and '-'
    * 
    * @param str
    * @return
    */
   public static String fixPhoneNumber(String str) {
      if (str == null || str.length() == 0)
         return str;
      str = str.trim();
      if (!str.startsWith("+")) {
         if (str.startsWith("00"))
            str = "+" + str.substring(2);
         else if (str.startsWith("0"))
            str = "+49" + str.substring(1);
         else if (str.startsWith("49"))
            str = "+" + str;
      }
      str = ReplaceVariable.replaceAll(str, "/", "");
      str = ReplaceVariable.replaceAll(str, " ", "");
      str = ReplaceVariable.replaceAll(str, "-", "");
      return str;
   }
   
   /**
    * German numbers get a leading "0" and a blank after the area prefix
    * 
    * @param num
    * @return
    */
   public static String toPhoneNumberHumanReadable(String num) {
      if (num == null || num.length() < 6 || num.length() > 21)
         return "";
      num = fixPhoneNumber(num);
      if (num.startsWith("+49")) {
         String post;
         post = "0" + num.substring(3);
         post = post.substring(0, 5) + " " + post.substring(5, post.length());
         num = post;
      }
      return num;
   }
   
   /** Round to two digits behind the comma (commercial rounding)
    * @param value
    * @return double value rounded
    */
   public static double roundCommercial(double value) {
      return ((double)Math.round(value*100)/100);
   }
   
   /** Parse the priceStr, a comma is accepted as decimal separator if there is no dot
    * @param priceStr value of the price
    * @return the double value
    */
   public static double parsePrice(String priceStr) {
      if (priceStr == null || priceStr == "") priceStr = "0.00";
      if (priceStr.contains(",") && !priceStr.contains(".")) {
         priceStr = ReplaceVariable.replaceAll(priceStr, ",", ".");
      }
      return toDouble(priceStr);
   }
   
   /** Format a given double value to the format price
    * @param value double value to be formated
    * @return the formated price string
    */
   public static String formatPrice(double value, Locale country) {
      value = roundCommercial(value);
      NumberFormat decimalFormat = toNumberFormat(country, 2);
      decimalFormat.setMinimumFractionDigits(2);
      return decimalFormat.format(value);
   }

   /** Format a given double value to the format price in de_DE Format
    * @param value double value to be formated
    * @return the formated price string
    */
   public static String formatPrice(double value) {
      return formatPrice(roundCommercial(value), Locale.GERMANY);
   }
   
   /** Formats a priceStr to German format with 2 digits after the comma
    * @param priceStr priceStr to be formated
    * @return the formated price string
    */
   public static String formatPriceDE(String priceStr) {
      if (priceStr == null || priceStr == "") priceStr = "0.00";
      priceStr = ReplaceVariable.replaceAll(priceStr, " ", "");
      int commaIndex = priceStr.indexOf(",");
      int dotIndex = priceStr.indexOf(".");
      if (commaIndex != -1 && dotIndex != -1) {
         if (commaIndex > dotIndex) {
            priceStr = ReplaceVariable.replaceAll(priceStr, ".", "");
            priceStr = ReplaceVariable.replaceAll(priceStr, ",", ".");
         }
      } else if (commaIndex > -1) {
         priceStr = ReplaceVariable.replaceAll(priceStr, ",", ".");
      }
      double value = toDouble(priceStr);
      return formatPrice(value, Locale.GERMANY);
   }

   /**
    * @return "apnsend.<bundleId>" or the default topic for the device type, null for unknown types
    */
   public static final String getApnSendTopic(String bundleId, DeviceEnum type) {
      if (bundleId != null && bundleId.length() > 0) {
         return "apnsend." + bundleId;
      }
      else if (type == null || type.equals(DeviceEnum.IPHONE))
         return "apnsend.com.example.skipper";
      else if (type.equals(DeviceEnum.IPAD))
         return "apnsend.com.example.skipperHD";
      else
         return null;
   }

   /**
    * @return "apncfg.<bundleId>" or the default topic for the device type, null for unknown types
    */
   public static final String getApnCfgTopic(String bundleId, DeviceEnum type) {
      if (bundleId != null && bundleId.length() > 0) {
         return "apncfg." + bundleId;
      }
      else if (type == null || type.equals(DeviceEnum.IPHONE))
         return "apncfg.com.example.skipper";
      else if (type.equals(DeviceEnum.IPAD))
         return "apncfg.com.example.skipperHD";
      else
         return null;
   }
   
   /**
    * @param bundleId bundle ids ending with "HD" are for the iPad
    * @return DeviceEnum.
    */
   public static DeviceEnum getDeviceEnumFromBundleId(String bundleId) {
      if (bundleId == null)
         return DeviceEnum.IPHONE;
      boolean isForHD = bundleId.endsWith("HD");
      if (isForHD) {
         return DeviceEnum.IPAD;
      }
      else {
         return DeviceEnum.IPHONE;
      }
   }

   public static boolean isForDevice(DeviceEnum device, String bundleId) {
      if (bundleId == null) {
         return DeviceEnum.IPHONE.equals(device);
      }
      boolean isForJunior = bundleId.endsWith("HD");
      if (DeviceEnum.IPAD.equals(device)) {
         return isForJunior; 
      }
      if (DeviceEnum.IPHONE.equals(device)) {
         return !isForJunior; 
      }
      return false;
   }

   /**
    * Is the bundle ID for HD
    */
   public static boolean isForHD(String bundleId) {
      if (bundleId == null)
         return false;
      return bundleId.endsWith("HD");
   }

   public static boolean isForHD(DeviceEnum device) {
      if (DeviceEnum.IPAD.equals(device))
         return true;
      return false;
   }

   /**
    * @return <bundleId>.productInfo
    */
   public static final String getProductInfoTopic(String bundleId, DeviceEnum type) {
      if (bundleId != null && bundleId.length() > 0) {
         if (bundleId.trim().endsWith("HD"))
            return bundleId + KEY_INAPPPURCHASE_PRODUCTINFO_POSTFIX;
         return bundleId + KEY_INAPPPURCHASE_PRODUCTINFO_POSTFIX;
      }
      if (isForDevice(DeviceEnum.IPAD, bundleId))
         return bundleId + KEY_INAPPPURCHASE_PRODUCTINFO_POSTFIX;
      return bundleId + KEY_INAPPPURCHASE_PRODUCTINFO_POSTFIX;
   }
   
   /**
    * Account property, dynamic key
    * @param accountName
    * @return APN/<accountName>/deviceToken
    */
   public static String getAccountPropertyApnKey(String accountName) {
      if (accountName != null) {
         return "APN/" + accountName + "/deviceToken";
      }
      return null;
   }
   
   /**
    * @return the part between the first and the last '/'
    */
   public static String parseOemName(String oemPropertyTopicId, String fallback) {
      if (oemPropertyTopicId == null)
         return fallback;
      int pos = oemPropertyTopicId.indexOf("/");
      if (pos == -1)
         return fallback;
      int pos2 = oemPropertyTopicId.lastIndexOf("/");
      if (pos2 == -1 || pos2 <= pos+1)
         return fallback;
      String name = oemPropertyTopicId.substring(pos+1, pos2);
      return name;
   }

   /**
    * @param in de_DE-BW or de_DE_BW
    * @param fallback
    * @return "BW"
    */
   public static String getState(String in, String fallback) {
      if (in == null)
         return fallback;
      int pos = in.lastIndexOf("-");
      if (pos == -1) {
         int first = in.indexOf("_");
         pos = in.lastIndexOf("_");
         if (first == -1 || first == pos)
            return fallback;
      }
      pos++;
      String state = in.substring(pos);
      if (state.length() == 0)
         return fallback;
      return state;
   }
   
   /**
    * @param in de_DE-BW
    * @param fallback
    * @return "DE"
    */
   public static String getCountry(String in, String fallback) {
      if (in == null)
         return fallback;
      String tmp = in.replaceAll("-", "_");
      if (tmp.length() < 3)
         return fallback;
      int pos = tmp.indexOf("_");
      if (pos != -1)
         tmp = tmp.substring(pos + 1);
      int pos2 = tmp.lastIndexOf("_");
      if (pos2 != -1)
         tmp = tmp.substring(0, pos2);
      if (tmp.length() == 0)
         return fallback;
      return tmp;
   }

   /**
    * getLanguage("de_DE-BW") returns "de"
    * @param in
    * @return
    */
   public static String getLanguage(String in, String fallback) {
      if (in == null)
         return fallback;
      in = in.replaceAll("-", "_");
      if (in.length() < 2)
         return fallback;
      else if (in.length() == 2)
         return in;
      int pos = in.indexOf("_");
      if (pos == -1)
         return in;
      return in.substring(0, pos);
   }

   /**
    * @param text any
    * @param one single character
    * @return the number of same characters found, 2 for "2+2+4" and '+'
    */
   public static int countOccurrences(String text, char one) {
      int cnt = 0;
      for (int ii = 0; ii < text.length(); ii++) {
         char cc = text.charAt(ii);
         if (cc == one)
            cnt++;
      }
      return cnt;
   }

   /**
    * @param in e.g. "de_DE-BW"
    * @param fallback e.g. ""
    * @return "de_DE"
    */
   public static String stripState(String in, String fallback) {
      if (in == null)
         return fallback;
      int occ = countOccurrences(in, '_');
      if (occ == 2) { // "de_DE_BW"
         int pos = in.lastIndexOf("_");
         return in.substring(0, pos);
      }
      int pos = in.indexOf("-");
      if (pos == -1) { // "de_DE"
         return in;
      }
      return in.substring(0, pos);
   }
   
   /**
    * de_DE -> de, de -> de, de_DE-BW -> de
    * @param in e.g. "de_DE-BW"
    * @param fallback e.g. ""
    * @return "de" if it has 2 caracters, else fallback
    */
   public static String stripCountry(String in, String fallback) {
      if (in == null)
         return fallback;
      int pos = in.indexOf("_");
      String tmp = in;
      if (pos == -1) {
         if (in.length() == 2) {
            return in;
         }
      }
      else {
         tmp = in.substring(0, pos);
         if (tmp.length() == 2) 
            return tmp;
      }
      return fallback;
   }

   /**
    * 
    * @param optLocale
    * @param language e.g. state "BW"
    * @return format language de_DE-BW
    */
   public static String getLanguageComplete(Locale optLocale, String language) {
      if (optLocale == null)
         optLocale = Locale.getDefault();
      String ret = optLocale.toString();
      if (language != null && language.length() > 0 && !language.contains("_") && getState(ret, "").length() == 0)
         ret = ret + "-" + language;
      else {
         String lang = FennetroConstants.stripCountry(ret, "");
         String country = FennetroConstants.getCountry(ret, "");
         String state = FennetroConstants.getState(ret, "");
         ret = lang;
         if (country.length() > 0)
            ret = ret + "_" + country;
         if (state.length() > 0)
            ret = ret + "-" + state;
      }
      return ret;
   }
   
   /**
    * @param bytes
    * @param si use 1000 divider, else 1024 with "KiB" ...
    * @return
    */
   public static String humanReadableByteCount(long bytes, boolean si) {
      long factor = si ? 1000 : 1024;
      try {
         if (bytes < factor)
            return bytes + " B";
         int exp = (int) (Math.log(bytes) / Math.log(factor));
         char prefixC = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1);
         String prefix = si ? "" : "i";
         return String.format("%.1f %sB", bytes / Math.pow(factor, exp), prefixC+prefix);
      } catch (Throwable ex) {
         ex.printStackTrace();
      }
      return "" + bytes;
   }
   
   /**
    * Create a key for OEM properties
    * @param oemName
    * @param key
    * @return
    */
   public static String createOemKey(String oemName, String key) {
      return OemManager.createKey("OEM", oemName, key);
   }

   /** Encodes explicitly as UTF-8 */
   public static byte[] toUtf8Bytes(String str) {
      if (str == null || str.length() == 0)
         return new byte[0];
      try {
         return str.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         System.out.println("PANIC in FennetroConstants.toUtf8Bytes("+str+", UTF-8): " + e.toString());
         e.printStackTrace();
         return str.getBytes();
      }
   }
  
   /**
    * @param xmlInUtf
    * @param utfEncoding "ISO-8859-1", "UTF-8", "GB2312"
    * @return
    */
   public static byte[] toEncodedBytes(String xmlInUtf, String utfEncoding) {
      if (xmlInUtf == null || xmlInUtf.length() == 0)
         return new byte[0];
      try {
         return xmlInUtf.getBytes(utfEncoding);
      } catch (UnsupportedEncodingException e) {
         System.out.println("PANIC in FennetroConstants.toEncodedBytes("+xmlInUtf+", " + utfEncoding + "): " + e.toString());
         e.printStackTrace();
         return toUtf8Bytes(xmlInUtf);
      }
   }
   
   public static String toUtf8String(byte[] utfBytes) {
      if (utfBytes == null || utfBytes.length == 0)
         return "";
      try {
         return new String(utfBytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         System.out.println("PANIC in toUtf8String("+utfBytes+", "+"UTF-8): " + e.toString());
         e.printStackTrace();
         return new String(utfBytes);
      }
   }

   /**
    * Convert an array from one encoding into another.
    * @param utfBytes
    * @param stringIsEncoded "Windows-1252"
    * @param targetEncoding "UTF-8"
    * @return
    */
   public static byte[] transformEncoding(byte[] utfBytes, String stringIsEncoded, String targetEncoding) {
      if (stringIsEncoded != null && targetEncoding != null && !stringIsEncoded.equals(targetEncoding)) {
         String str = toEncodedString(utfBytes, stringIsEncoded);
         return toEncodedBytes(str, targetEncoding);
      }
      return utfBytes;
   }
      
   /**
    * @param utfBytes
    * @param encoding "ISO-8859-1", "UTF-8", "GB2312"
    * @return empty for null or zero length.
    */
   public static String toEncodedString(byte[] utfBytes, String encoding) {
      if (utfBytes == null || utfBytes.length == 0)
         return "";
      if (encoding == null || encoding.length() == 0)
         return toUtf8String(utfBytes);
      try {
         return new String(utfBytes, encoding);
      } catch (UnsupportedEncodingException e) {
         System.out.println("PANIC in toEncodedString("+utfBytes+", " + encoding + "): " + e.toString());
         e.printStackTrace();
         return toUtf8String(utfBytes);
      }
   }
   
   public static String convertToString(byte[] data, String okujaEncIsoOrUtf) {
      if (data == null || data.length == 0)
         return "";
      String encoding = okujaEncIsoOrUtf;
      if (encoding == null || encoding.length() == 0)
         encoding = "UTF-8";
      try {
         return new String(data, encoding);
      } catch (UnsupportedEncodingException e) {
         System.out.println("PANIC in convertToString(byte.length="+data.length + ", encoding=" + encoding + "): " + e.toString());
         e.printStackTrace();
         return new String(data);
      }
   }
   
   /**
    * @param haveAtPoiKey a poi key string
    * @param fallback returned if no input id is found
    * @return the input id of the poi key
    */
   public static String getIdFromPoiKey(String haveAtPoiKey, String fallback) {
      if (haveAtPoiKey == null)
         return fallback;
      PoiKey poiKey = PoiKey.parse(haveAtPoiKey);
      if (poiKey == null || !poiKey.hasInputId()){
         return fallback;
      }
      return poiKey.getInputId();
   }

   public static String toPoiKey(String locationName, String groupName, String regionName, String mapLayer) {
      PoiKey pk = new PoiKey(locationName, groupName, regionName, mapLayer);
      return pk.toGpsDataPoiKeyStr();
   }
   
   public static String extensionToMimeType(String fileName, String fallback) {
      String suffix = FennetroConstants.getFileExtension(fileName, "");
      if (suffix.equals("png")) {
         return "image/png";
      }
      if (suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("jpe")) {
         return "image/jpeg";
      }
      if (suffix.equals("gif")) {
         return "image/gif";
      }
      return fallback;
   }
   
   // image/png -> png
   // image/x-png -> png
   public static String mimeTypeToExtension(String mimeType, String fallback) {
      if (mimeType == null || mimeType.length() == 0)
         return fallback;
      mimeType = mimeType.toLowerCase();
      String arr[] = StringPairTokenizer.toArray(mimeType, "/");
      if (arr.length == 0)
         return mimeType;
      if (arr.length == 1) {
         String single = arr[0];
         if (single == null)
            return mimeType;
         if (single.startsWith("x-") && single.length() > 2)
            return single.substring(2);
         return single;
      }
      String sub = arr[1];
      int pos = sub.indexOf(" ");
      if (pos != -1) sub = sub.substring(0, pos);
      if (sub.startsWith("x-") && sub.length() > 2)
         return sub.substring(2);
      return sub;
   }
   
   /**
    * @param boolAsStr
    * @param fallback
    * @return true if "start", "1", "true"
    *         false if "stop", "0", "false"
    */
   public static boolean toBooleanRelaxed(String boolAsStr, boolean fallback) {
      try {
         return toBooleanRelaxedThrow(boolAsStr);
      } catch (Throwable ex) {
         return fallback;
      }
   }
   
   public static boolean toBooleanRelaxedThrow(String boolAsStr) {
      if (boolAsStr == null || boolAsStr.length() == 0)
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Cannot convert " + boolAsStr + " to boolean");
      boolAsStr = boolAsStr.trim();
      if ("true".equalsIgnoreCase(boolAsStr) || "1".equalsIgnoreCase(boolAsStr)
            || "start".equalsIgnoreCase(boolAsStr))
         return true;
      else if ("false".equalsIgnoreCase(boolAsStr) || "0".equalsIgnoreCase(boolAsStr)
            || "stop".equalsIgnoreCase(boolAsStr))
         return false;
      else
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Cannot convert "+boolAsStr + " to boolean");
   }
   
   /**
    * Insert line break in longer strings
    * @param msg
    * @param breakAfterChars
    * @param lineCount optional, [0] is set to the number of lines
    * @return text with inserted \n if lines exceed breakAfterChars caracters
    */
   public static String breakToLines(String msg, int breakAfterChars, int[] lineCount) {
      if (msg == null || msg.length() <= breakAfterChars || breakAfterChars < 2) {
         if (lineCount != null && lineCount.length > 0) 
            lineCount[0] = (msg == null) ? 0 : 1;
         return msg;
      }
      StringBuffer ret = new StringBuffer(msg.length());
      int lines = 1;
      int lastCharCnt = 0;
      int breakable = -1;
      for (int ii=0; ii < msg.length(); ii++) {
         if (msg.charAt(ii) == '\n') {
            lastCharCnt = 0;
            breakable = -1;
         }
         if (msg.charAt(ii) == ' ' || msg.charAt(ii) == '\r') {
            breakable = ret.length();
         }
         boolean print = true;
         if (lastCharCnt>0 && lastCharCnt%breakAfterChars == 0) {
            if (breakable != -1) { // replace last found
               if (breakable < ret.length()) {
                  ret.deleteCharAt(breakable);
                  ret.insert(breakable, '\n');
               }
               else {
                  ret.append('\n');
                  if (msg.charAt(ii) == ' ' || msg.charAt(ii) == '\r') {
                     print = false;
                  }
               }
               lastCharCnt = ret.length() - breakable - 1;
            }
            else { // no blank found, hard break
               ret.append('\n');
               lastCharCnt = 0;
            }
            lines++;
            breakable = -1;
         }
         if (print) {
            ret.append(msg.charAt(ii));
            lastCharCnt++;
         }
      }
      if (lineCount != null && lineCount.length > 0)
         lineCount[0] = lines;
      return ret.toString();
   }
   
   public static String toCsv(String[] val, char separator) {
      return toCsv(val, separator, false);
   }
   
   public static String toCsv(List<String> val, char separator) {
      if (val == null || val.size() == 0) return "";
      return toCsv(val.toArray(new String[val.size()]), separator, false);
   }
   
   public static String toCsv(Set<String> val, char separator) {
      if (val == null || val.size() == 0) return "";
      return toCsv(val.toArray(new String[val.size()]), separator, false);
   }   
   
   public static String toCsv(String[] val, char separator, boolean skipAbsentOrNull) {
      if (val == null)
         return "";
      StringBuilder sb = new StringBuilder();
      for (String v : val) {
         if (skipAbsentOrNull && v == null) continue;
         if (sb.length() > 0) 
            sb.append(separator);
         sb.append(v);
      }
      return sb.toString();
   }
   
   public static String toCsv(String[] val) {
      return toCsv(val, ',');
   }

   public static String getBlackboxCfgTopicId(Long blackboxId) {
      return "BlackboxListener."+blackboxId+".cfg";
   }

   public static void fillMapFromCommandline(Map<String, String> argsMap, String[] args) {
      if (argsMap == null || args == null)
         return;
      for (int ii = 0; ii < args.length; ii += 2) {
         String key = args[ii];
         if (key.startsWith("-"))
            key = key.substring(1);
         String val = ((ii+1) < args.length) ? args[ii+1] : "";
         argsMap.put(key, val);
      }
   }

   public static MapFennetro fillMapFromCommandline(String[] args) {
      return fillMapFromCommandline(args, false);
   }
   
   public static MapFennetro fillMapFromCommandline(String[] args, boolean putUnsed) {
      return new MapFennetro(args, putUnsed);
   }
   
   public static String get(Map<String, String> map, String key, String defaultValue) {
      if (map == null || key == null)
         return defaultValue;
      String ret = map.get(key);
      return ret != null ? ret : defaultValue;
   }
   
   public static int get(Map<String, String> map, String key, int defaultValue) {
      String ret = get(map, key, null);
      return FennetroConstants.toInteger(ret, defaultValue);
   }
   
   public static boolean get(Map<String, String> map, String key, boolean defaultValue) {
      String strVal = get(map, key, null);
      if (strVal == null)
         return defaultValue;
      try {
         if ("1".equals(strVal))
            return true;
         return Boolean.valueOf(strVal); 
      }
      catch (NumberFormatException ex) {
         ex.printStackTrace();
         return defaultValue;
      }
   }
   
   /**
    * Pad the left side of the String.
    *
    * @param num number to fill with padChar
    * @param minLen min size of result
    * @return number with leading padChar(s): "03"
    */
   public static String leftPad(String num, int minLen, char padChar) {
      if(num == null)
         return null;

      int currentLen = num.length();
      if(currentLen >= minLen)
         return num;

      int needed = minLen - currentLen;
      StringBuilder padding = new StringBuilder();
      for(int i=0; i<needed; i++) {
         padding.append(padChar);
      }
      padding.append(num);
      return padding.toString();
   }

   
   /**
    * Pad the left side of the String.
    *
    * @param num number to fill
    * @param minLen min size of result
    * @param padCharStr single pad character, defaults to blank
    * @return number with leading pad character(s): "03"
    */
   public static String leftPad(String num, int minLen, String padCharStr) {
      if(num == null)
         return null;
      if (padCharStr == null || padCharStr.length() == 0)
         padCharStr = " ";
       
      if (padCharStr.length() > 1) {
         throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "leftPad with padCharLen>1 not supported");
      }

      char padChar = padCharStr.charAt(0);
      return leftPad(num, minLen, padChar);
   }

   /**
    * Escapes '%', '&' and ' ' and replaces German umlauts
    * 
    * @param str
    * @return
    */
   public static String urlTokenEscape(String str) {
      str = str.replace("%", "%25");
      str = str.replace("&", "%26");
      str = str.replace(" ", "%20");
      str = str.replace("\u00c4", "AE");
      str = str.replace("\u00d6", "OE");
      str = str.replace("\u00dc", "UE");
      str = str.replace("\u00e4", "ae");
      str = str.replace("\u00f6", "oe");
      str = str.replace("\u00fc", "ue");
      str = str.replace("\u00df", "ss");
      return str;
   }
   
   
   /**
    * Trims an URL encoded string without cutting an escape sequence, "567%20" is better than "567%2"
    * @param strEnc
    * @param trimLen
    * @return
    */
   public static String urlTrimEnd(String strEnc, int trimLen) {
      if (trimLen > 0 && strEnc.length() > trimLen) {
         int pos = trimLen-1;
         if (strEnc.charAt(pos) != '%') {
            pos = trimLen;
         }
         int pos2 = trimLen-2;
         if (strEnc.charAt(pos2) == '%') {
            pos = pos2;
         }
         // cut 3 more to avoid splitting an escaped multi byte sequence
         boolean ok = "89ABCDEF".indexOf(strEnc.charAt(pos-2)) != -1;
         strEnc = strEnc.substring(0, ok ? pos - 3 : pos);
      }
      return strEnc;
   }
   
   /**
    * Mainly used for a &amp;otherParam=
    * @param text
    * @return
    */
   public static String forHrefAmpersand(String text) {
      return text.replace("&", "&amp;");
   }
   
   /** To be used for encoding parameters, not the whole URL */
   public static String forURL(String text) {
      try {
         return URLEncoder.encode(text, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException("UTF-8 not supported", e);
      }
   }
   
   /**
    * Escapes HTML special characters and many punctuation characters as numeric character entities.
    * 
    * @param input
    *           String to escape for HTML.
    * @return An escaped version of the string.
    */
   public static String forHTML(String input) {

      final StringBuilder result = new StringBuilder();
      final StringCharacterIterator iterator = new StringCharacterIterator(input);
      char character = iterator.current();
      while (character != CharacterIterator.DONE) {
         if (character == '<') {
            result.append("&lt;");
         } else if (character == '>') {
            result.append("&gt;");
         } else if (character == '&') {
            result.append("&amp;");
         } else if (character == '\"') {
            result.append("&quot;");
         } else if (character == '\t') {
            addCharEntity(9, result);
         } else if (character == '!') {
            addCharEntity(33, result);
         } else if (character == '#') {
            addCharEntity(35, result);
         } else if (character == '$') {
            addCharEntity(36, result);
         } else if (character == '%') {
            addCharEntity(37, result);
         } else if (character == '\'') {
            addCharEntity(39, result);
         } else if (character == '(') {
            addCharEntity(40, result);
         } else if (character == ')') {
            addCharEntity(41, result);
         } else if (character == '*') {
            addCharEntity(42, result);
         } else if (character == '+') {
            addCharEntity(43, result);
         } else if (character == ',') {
            addCharEntity(44, result);
         } else if (character == '-') {
            addCharEntity(45, result);
         } else if (character == '.') {
            addCharEntity(46, result);
         } else if (character == '/') {
            addCharEntity(47, result);
         } else if (character == ':') {
            addCharEntity(58, result);
         } else if (character == ';') {
            addCharEntity(59, result);
         } else if (character == '=') {
            addCharEntity(61, result);
         } else if (character == '?') {
            addCharEntity(63, result);
         } else if (character == '@') {
            addCharEntity(64, result);
         } else if (character == '[') {
            addCharEntity(91, result);
         } else if (character == '\\') {
            addCharEntity(92, result);
         } else if (character == ']') {
            addCharEntity(93, result);
         } else if (character == '^') {
            addCharEntity(94, result);
         } else if (character == '_') {
            addCharEntity(95, result);
         } else if (character == '`') {
            addCharEntity(96, result);
         } else if (character == '{') {
            addCharEntity(123, result);
         } else if (character == '|') {
            addCharEntity(124, result);
         } else if (character == '}') {
            addCharEntity(125, result);
         } else if (character == '~') {
            addCharEntity(126, result);
         } else {
            result.append(character);
         }
         character = iterator.next();
      }
      return result.toString();
   }   

   /**
    * Appends "&#nnn;" with three digits
    *
    * @param intVal
    * @param result
    */
   private static void addCharEntity(Integer intVal, StringBuilder result) {
      // Padded to three digits: 9 gives "&#009;", 33 gives "&#033;" and 123 gives "&#123;".
      String unicode = ( intVal <= 9 ? "00" : (intVal <= 99 ? "0" : "") ) + intVal.toString();
      result.append("&#" + unicode + ";");
   }   

   public static void dumpLocales() {
      Locale[] locales = Locale.getAvailableLocales();
      for (Locale loc : locales) {
         System.out.println("language=" + loc.getLanguage() + " iso3=" + loc.getISO3Language() + loc.getDisplayLanguage() + " country=" + loc.getCountry() + " iso3=" + loc.getISO3Country() + " " + loc.getDisplayCountry() + " --> " + loc.toString());
      }
   }
   
   public static NumberFormat toNumberFormat(String country, int decimalDigits) {
      return toNumberFormat(toLocale(country), decimalDigits);
   }
   
   /**
    * @param myLocale
    * @param commaDigits maximum fraction digits, ignored if negative
    * @return
    */
   public static NumberFormat toNumberFormat(Locale myLocale, int commaDigits) {
      NumberFormat numFormat = java.text.NumberFormat.getNumberInstance(myLocale);
      if ( numFormat instanceof DecimalFormat) {
         DecimalFormat df = (DecimalFormat) numFormat;
         if (commaDigits >= 0)
            df.setMaximumFractionDigits(commaDigits);
      }
      return numFormat;
   }

   /**
    * Exactly commaDigits fraction digits
    * 
    * @param myLocale
    * @param commaDigits
    * @return
    */
   public static NumberFormat toNumberFormatFixed(Locale myLocale, int commaDigits) {
      NumberFormat numFormat = java.text.NumberFormat.getNumberInstance(myLocale);
      if ( numFormat instanceof DecimalFormat) {
         DecimalFormat df = (DecimalFormat) numFormat;
         if (commaDigits >= 0) {
            df.setMaximumFractionDigits(commaDigits);
            df.setMinimumFractionDigits(commaDigits);
         }
      }
      return numFormat;
   }

   public static NumberFormat toDoubleFormat(String country) {
      return toNumberFormat(country, 12);
   }

   public static NumberFormat toFloatFormat(String country) {
      return toNumberFormat(country, 5);
   }
   
   public static int toInteger(String str) {
      return toInteger(str, 0);
   }
   
   public static String numberToStringNonLocalized(Number number, int commaDigits) {
      if (number instanceof Integer || number instanceof Long || number instanceof Short) {
         return "" + number;
      }
      return toNumberFormat(Locale.US, commaDigits).format(number);
   }

   private static Boolean isAndroidCached;

   public static boolean isAndroid() {
      try {
         if (isAndroidCached != null)
            return isAndroidCached;
         Class.forName("android.app.Activity");
         isAndroidCached = true;
         return true;
      }
      catch (Throwable ex) {
         isAndroidCached = false;
         return false;
      }
   }

   /**
    * @param in
    * @param def returned on empty or invalid input
    * @param whereMsg added to the log message, "void" suppresses logging
    * @return
    */
   public static Object toIntegerLogged(String in, Object def, String whereMsg) {
      if (in == null || in.length() == 0) {
         return def;
      }
      try {
         in = in.trim();
         if (in.contains(".") || in.contains(",")) { // try double
            Object dd = toDoubleLogged(in, def, 0, whereMsg);
            if (dd == null)
               return null;
            return ((Number) dd).intValue();
         }
         return Integer.valueOf(in);
      }
      catch (NumberFormatException ex) {
         if (whereMsg == null)
            whereMsg = "";
         if (!whereMsg.equals("void")) { // Just in case they do not want the message in chatty log
            String msg = "Parsing '" + in + "' failed: " + ex.toString();
            if (whereMsg.length() > 0)
               msg = msg + ": " + whereMsg;
            log.info(msg);
         }
         return def;
      }
   }

   /**
    * @param in
    * @param def returned on empty or invalid input
    * @param round number of digits, negative for no rounding
    * @param whereMsg added to the log message, "void" suppresses logging
    * @return
    */
   public static Object toDoubleLogged(String in, Object def, int round, String whereMsg) {
      if (in == null) {
         return def;
      }
      in = in.trim();
      if (in.length() == 0) {
         return def;
      }
      try {
         double outDbl = Double.valueOf(in);
         if (round >= 0)
            return FennetroConstants.round(outDbl, round);
         return outDbl;
      }
      catch (NumberFormatException ex) {
         if (whereMsg == null)
            whereMsg = "";
         if (!whereMsg.equals("void")) { // Just in case they do not want the message in chatty log
            String msg = "Parsing '" + in + "' failed: " + ex.toString();
            if (whereMsg.length() > 0)
               msg = msg + ": " + whereMsg;
            log.info(msg);
         }
         return def;
      }
   }
   
   public static int toInteger(String str, int def) {
      return toInteger(str, def, true);
   }
   
   public static int toInteger(String str, int def, boolean printTrace) {
      if (str == null || str.length() == 0)
         return def;
      try {
         str = str.trim();
         if (str.contains(".") || str.contains(",")) { // try double
            return (int) Math.round(toDouble(str, def, printTrace));
         }
         return Integer.valueOf(str);
      }
      catch (NumberFormatException ex) {
         if (printTrace) {
            ex.printStackTrace();
         }
         return def;
      }
   }
   
   public static int toInteger(String str, int def, String whereMsg) {
      if (str == null || str.length() == 0) {
         return def;
      }
      try {
         str = str.trim();
         if (str.contains(".") || str.contains(",")) { // try double
            return (int) Math.round(toDouble(str, def));
         }
         return Integer.valueOf(str);
      }
      catch (NumberFormatException ex) {
         if (whereMsg == null)
            whereMsg = "";
         if (!whereMsg.equals("void")) { // Just in case they do not want the message in chatty log
            String msg = "Parsing '" + str + "' failed: " + ex.toString();
            if (whereMsg.length() > 0)
               msg = msg + ": " + whereMsg;
            log.info(msg);
         }
         return def;
      }
   }

   public static String join(String[] strArr, String separator) {
      if (strArr == null)
         return "";
      StringBuilder sb = new StringBuilder();
      for (String str : strArr) {
         if (sb.length() > 0)
            sb.append(separator);
         sb.append(str);
      }
      return sb.toString();
   }

   /**
    * ' 1111 ' -> 1111, '1111.50' -> 1112, 'edd' or '' throws
    * 
    * @param in
    * @return
    * @throws NumberFormatException also if out of int range
    */
   public static int toIntegerThrow(Object in) throws NumberFormatException {
      long ret = toLongThrow(in);
      if (ret > Integer.MAX_VALUE) {
         throw new NumberFormatException("Invalid '" + in + "' > Integer.MAX_VALUE");
      }
      else if (ret < Integer.MIN_VALUE) {
         throw new NumberFormatException("Invalid '" + in + "' < Integer.MIN_VALUE");
      }
      else
         return (int)ret;
   }

   public static long toLongThrow(Object in) throws NumberFormatException {
      if (in == null) {
         throw new NumberFormatException("Invalid value is null");
      }
      if (in instanceof Long)
         return ((Long) in).longValue();
      else if (in instanceof Integer)
         return ((Integer) in).intValue();
      String str = in.toString();
      if (str.length() == 0) {
         throw new NumberFormatException("Invalid value is empty");
      }

      str = str.trim();
      if (str.contains(","))
         str = str.replaceAll(",", ".");
      if (str.contains(".")) { // try double 1234.56 or 1.96935489762003942000E12
         double dval = Double.valueOf(str);
         return Math.round(dval);
      }
      return Long.valueOf(str);
   }

   public static float toFloatThrow(Object in) throws NumberFormatException {
      double ret = toDoubleThrow(in);
      if (ret > Float.MAX_VALUE) {
         throw new NumberFormatException("Invalid '" + in + "' > Float.MAX_VALUE");
      }
      else if (ret < -Float.MAX_VALUE) {
         throw new NumberFormatException("Invalid '" + in + "' < Float.MIN_VALUE");
      }
      else
         return (float) ret;
   }

   /**
    * "1111.5" -> 1111.5, " 1111 " -> 1111.0, "1111,5" -> 1111.5, 'edd' or '' throws
    * 
    * @param in
    * @return
    * @throws NumberFormatException
    */
   public static double toDoubleThrow(Object in) throws NumberFormatException {
      if (in == null) {
         throw new NumberFormatException("Invalid value is null");
      }
      if (in instanceof Double)
         return ((Double) in).doubleValue();
      else if (in instanceof Float)
         return ((Float) in).floatValue();
      else if (in instanceof Long)
         return ((Long) in).longValue();
      else if (in instanceof Integer)
         return ((Integer) in).intValue();
      else if (in instanceof Short)
         return ((Short) in).shortValue();
      String str = in.toString();
      if (str.length() == 0) {
         throw new NumberFormatException("Invalid value is empty");
      }
      str = str.trim();
      if (str.contains(","))
         str = str.replaceAll(",", ".");
      return Double.valueOf(str);
   }

   public static int toIntegerThrow(String str, int defaultValue) throws NumberFormatException {
      if (str == null || str.length() == 0) {
         return defaultValue;
      }
      str = str.trim();
      if (str.contains(".") || str.contains(",")) { // try double
         return (int) Math.round(toDouble(str, defaultValue));
      }
      return Integer.valueOf(str);
   }

   public static long toLongThrow(String str, long defaultValue) throws NumberFormatException {
      if (str == null || str.length() == 0) {
         return defaultValue;
      }
      str = str.trim();
      if (str.contains(".") || str.contains(",")) { // try double
         return Math.round(toDouble(str, defaultValue));
      }
      return Long.valueOf(str);
   }

   public static long toLong(String str) {
      return toLong(str, 0L);
   }

   public static long toLong(String str, long defaultValue) {
      if (str == null || str.length() == 0) {
         return defaultValue;
      }
      try {
         str = str.trim();
         if (str.contains(".") || str.contains(",")) { // try double
            return Math.round(toDouble(str, defaultValue));
         }
         return Long.valueOf(str);
      }
      catch (NumberFormatException ex) {
         ex.printStackTrace();
         return defaultValue;
      }
   }

   /**
    * Parse and round to the given number of comma digits
    * 
    * @param in
    * @param def returned on empty or invalid input
    * @param round
    * @return
    */
   public static float toFloat(String in, float def, int round) {
      if (in == null || in.length() == 0) {
         return def;
      }

      try {
         return FennetroConstants.round(Float.valueOf(in).floatValue(), round);
      }
      catch (NumberFormatException ex) {
         ex.printStackTrace();
         return def;
      }
   }

   /**
    * Parse and round to the given number of comma digits
    * 
    * @param in
    * @param round
    * @return 0 on empty or invalid input
    */
   public static float toFloat(String in, int round) {
      if (in == null || in.length() == 0) {
         return 0.0f;
      }

      try {
         return FennetroConstants.round(Float.valueOf(in).floatValue(), round);
      }
      catch (NumberFormatException ex) {
         ex.printStackTrace();
         return 0.0f;
      }
   }

   /**
    * Parse and round to the given number of comma digits
    * 
    * @param in
    * @param round
    * @param errorMsgWhere added to the log message, "void" suppresses logging
    * @return 0 on empty or invalid input
    */
   public static float toFloat(String in, int round, String errorMsgWhere) {
      if (in == null || in.length() == 0) {
         return 0.0f;
      }

      try {
         return FennetroConstants.round(Float.valueOf(in).floatValue(), round);
      }
      catch (NumberFormatException ex) {
         if (errorMsgWhere == null)
            errorMsgWhere = "";
         if (!errorMsgWhere.equals("void")) { // Just in case they do not want the message in chatty log
            String msg = "Parsing '" + in + "' failed: " + ex.toString();
            if (errorMsgWhere.length() > 0)
               msg = msg + ": " + errorMsgWhere;
            log.info(msg);
         }
         return 0.0f;
      }
   }

   public static double toDouble(String str) {
      return toDouble(str, 0.0);
   }

   public static double toDouble(String str, double def) {
      return toDouble(str, def, -1, false);
   }

   public static double toDouble(String str, int round) {
      return toDouble(str, 0.0, round, true);
   }

   public static double toDouble(String str, int round, boolean printTrace) {
      return toDouble(str, 0.0, round, printTrace);
   }

   public static double toDouble(String str, double def, int round) {
      return toDouble(str, def, round, true);
   }

   /**
    * Like toDouble() but accepts a comma as decimal separator
    */
   public static double toDoubleRelaxed(String str, double def, int round, boolean printTrace) {
      if (str == null) {
         return def;
      }
      str = str.trim();
      if (str.length() == 0) {
         return def;
      }
      try {
         int pos1 = str.lastIndexOf(".");
         int pos2 = str.lastIndexOf(",");
         if (pos1 == -1 && pos2 > 0 || pos1 > 0 && pos2 > 0 && pos2 > pos1) {
            str = str.replace(",", ".");
         }
         double outDbl = Double.valueOf(str);
         if (round >= 0)
            return FennetroConstants.round(outDbl, round);
         return outDbl;
      }
      catch (NumberFormatException ex) {
         if (!Double.isNaN(def) && printTrace)
            ex.printStackTrace();
         return def;
      }
   }

   public static double toDouble(String str, double def, int round, boolean printTrace) {
      if (str == null) {
         return def;
      }
      str = str.trim();
      if (str.length() == 0) {
         return def;
      }
      try {
         double outDbl = Double.valueOf(str);
         if (round >= 0)
            return FennetroConstants.round(outDbl, round);
         return outDbl;
      }
      catch (NumberFormatException ex) {
         if (!Double.isNaN(def) && printTrace)
            ex.printStackTrace();
         return def;
      }
   }

   public static boolean isSameRelaxed(String val1, String val2, int round) {
      if (val1 == null && val2 == null)
         return true;
      else if (val1 == null || val2 == null) {
         return false;
      }
      else if (val1.equals(val2))
         return true;

      double val1Dbl = toDouble(val1, Double.NaN, round, false);
      if (val1Dbl != Double.NaN && val1Dbl == toDouble(val2, Double.NaN, round, false)) {
         return true;
      }

      return false;
   }

   public static String roundDouble(String in, int round) {
      return toDouble(in, round) + "";
   }
   
   /**
    * Round number to a comma digit
    * <pre>round(10.12345, 2)</pre>
    * @param f
    * @param comma 0 to 6, other values return f unchanged
    * @return 10.12
    */
   public static float round(float f, int comma) {
      if (comma == 0)
         return Math.round(f);
      else if (comma == 1)
         return (float)((double)Math.round(f*10.0)/10.0);
      else if (comma == 2)
         return (float)((double)Math.round(f*100.0)/100.0);
      else if (comma == 3)
         return (float)((double)Math.round(f*1000.0)/1000.0);
      else if (comma == 4)
         return (float)((double)Math.round(f*10000.0)/10000.0);
      else if (comma == 5)
         return (float)((double)Math.round(f*100000.0)/100000.0);
      else if (comma == 6)
         return (float)((double)Math.round(f*1000000.0)/1000000.0);
      else
         return f;
   }

   /**
    * Round by formatting with the given number of digits
    * @param num
    * @param digits negative or more than 50 uses 50
    * @return
    */
   public static double round(double num, int digits) {
      if (Double.isNaN(num))
         return num;
      if (digits < 0 || digits > 50)
         digits = 50;
      return Double.valueOf(String.format(Locale.US, "%."+digits+"f", num));
   }

   public static String roundStr(double num, int digits) {
      NumberFormat format = NumberFormat.getInstance(Locale.US);
      if (format instanceof DecimalFormat) {
         DecimalFormat dFormat = (DecimalFormat) format;
         dFormat.setDecimalSeparatorAlwaysShown(true);
         dFormat.setMaximumFractionDigits(digits);
         return dFormat.format(num);
      }
      else
         return Double.toString(round(num, digits));
   }

   public static int indexOf(String sourceStr, char oneChar, int offset, int searchEnd) {
      if (sourceStr == null) {
         return -1;
      }
      if (offset < 0) {
         offset = 0;
      }
      if (searchEnd > sourceStr.length()) {
         searchEnd = sourceStr.length();
      }
      for (int ii = offset; ii < searchEnd; ii++) {
         if (sourceStr.charAt(ii) == oneChar) {
            return ii;
         }
      }
      return -1;
   }

   @Deprecated
   public static Locale toLocale(String str) {
      if (str == null) {
         str = "";
      }
      Locale ret = null;
      synchronized (localeCache) { // lookups are cached
         if (localeCache.containsKey(str)) {
            return localeCache.get(str);
         }
      }
      Locale[] localeArr = Locale.getAvailableLocales();
      boolean isLang = (str.length() > 3 && str.indexOf("_") != -1);
      for (Locale loc : localeArr) {
         if (str.equals(loc.toString())) {
            ret = loc;
            break;
         }
      }
      if (isLang && ret == null) {
         String lang = str.substring(0, 2);
         for (Locale loc : localeArr) {
            if (loc.getLanguage().equals(lang)) {
               ret = loc;
               break;
            }
         }
      }
      if (ret == null) {
         ret = Locale.ENGLISH;
      }
      synchronized (localeCache) {
         localeCache.put(str, ret);
      }
      return ret;
   }
   
   /**
    * Search the best matching known locale
    * @param language either de, de_DE or de_DE-BW 
    * @param optLocale returned if nothing matches
    */
   public static Locale toLocale(String language, Locale optLocale) {
      if (language == null || language.length() == 0)
         return optLocale;
      String lang = FennetroConstants.stripCountry(language,"");
      if (lang.length() == 0)
         return optLocale;
      String country = FennetroConstants.getCountry(language,"");
      int countryLen = country.length();
      boolean hasCountry = countryLen > 0;
      String state = FennetroConstants.getState(language, "");
      boolean hasState = state.length() > 0;
      if (!hasCountry && !hasState)
         return new Locale(lang);
      Locale[] help = Locale.getAvailableLocales();
      Locale countryMatch = null;
      Locale langMatch = null;
      for (Locale he : help) {
         String langX = he.getLanguage();
         String countryX = he.getCountry();
         String stateX = he.getVariant();
         if (hasCountry && hasState && lang.equals(langX) && country.equals(countryX) && state.equals(stateX))
            return he;
         if (hasCountry && lang.equals(langX) && country.equals(countryX))
            countryMatch = he;
         if (lang.equals(langX))
            langMatch = he;
      }
      if (hasCountry && hasState) {
         try {
            return new Locale(lang, country, state);
         } catch (Throwable ex) {
            ex.printStackTrace();
         }
      }
      if (countryMatch != null)
         return countryMatch;
      if (langMatch != null)
         return langMatch;
      return optLocale;
   }

   public static Locale toLocale2(String in) {
      String lang = FennetroConstants.stripCountry(in,"de");
      String country = FennetroConstants.getCountry(in,"DE");
      String state = FennetroConstants.getState(in,"BW");
      return new Locale(lang, country, state);
   }
   
   /**
    * @param timezoneName or null
    * @return the time zone, "Europe/Berlin" for null or empty
    */
   public static TimeZone toTimezone(String timezoneName) {
      return toTimezone(timezoneName, "Europe/Berlin");
   }
   
   public static TimeZone toTimezone(String timeZone, String def) {
      if (timeZone == null)
         return TimeZone.getTimeZone(TIMEZONESTR_BERLIN);
      timeZone = timeZone.trim();
      if (timeZone.length() == 0) {
         return TimeZone.getTimeZone(TIMEZONESTR_BERLIN);
      }
      return TimeZone.getTimeZone(timeZone);
   }
   
   /**
    * Dump all time zone ids for the specified minute offset
    * @param minuteOffset 120
    */
   public static void dumpTimeZoneId(int minuteOffset) {
      int milliseconds = 1000 * 60 * minuteOffset;
      String[] ids = TimeZone.getAvailableIDs(milliseconds);
      for (String id : ids) {
         System.out.println("minutes="+minuteOffset+" id="+id+"  -> "+TimeZone.getTimeZone(id).getDisplayName(true, TimeZone.LONG, Locale.GERMAN));
      }
   }
   
   /**
    * Dump all time zone ids with their raw UTC offset in minutes
    */
   public static void dumpTimeZoneId() {
      String[] ids = TimeZone.getAvailableIDs();
      for (String id : ids) {
         TimeZone tzone = TimeZone.getTimeZone(id);
         int minutes = tzone.getRawOffset()/1000/60;
         System.out.println("      this.__timezoneSelectBox.add(new qx.ui.form.ListItem(\""+id+" ("+minutes+")\", null, \""+id+"\"));");
      }
   }
   
   /**
    * @param minuteOffset e.g. "+60"
    * @return "MET" for 60, else the first 3 letter id with that offset or the first id found
    */
   public static String guessTimeZoneId(String minuteOffset) {
      if (minuteOffset == null) return null;
      int offset = 0;
      try {
         offset = Integer.parseInt(minuteOffset.startsWith("+") ? minuteOffset.substring(1) : minuteOffset);
      } catch (NumberFormatException ex) {ex.printStackTrace();}
      if (offset == 60) {
         return "MET";
      }
      int milliseconds = 1000 * 60 * offset;
      String[] ids = TimeZone.getAvailableIDs(milliseconds);
      for (String id : ids) {
         if (id.length() == 3) {
            return id;
         }
      }
      if (ids.length > 0)
         return ids[0];
      return null;
   }
   
   public static TimeZone toTimeZone(String languageCountry, String optLocale) {
      String timezoneId = FennetroConstants.toTimeZoneIdFromLanguageCountry(languageCountry);
      if (timezoneId == null)
         return TimeZone.getDefault();
      return TimeZone.getTimeZone(timezoneId);
   }
   
   public static String toTimeZoneIdFromLanguageCountry(String languageCountry) {
      if (languageCountry == null)
         return null;
      if (languageCountry.startsWith("de_DE"))
         return "Europe/Berlin";
      else if (languageCountry.startsWith("de_CH"))
         return "Europe/Zurich";
      else if (languageCountry.startsWith("de_AT"))
         return "Europe/Vienna";
      else if (languageCountry.startsWith("cz_CZ"))
         return "Europe/Prague";
      else if (languageCountry.startsWith("hu_HU"))
         return "Europe/Budapest";
      else
         return null;
   }
   
   public static String toTimeZoneIdFromLanguageCountry(String languageCountry, String optLocale) {
      String tmZone = toTimeZoneIdFromLanguageCountry(languageCountry);
      if (tmZone == null)
         return optLocale; 
      else
         return tmZone;
   }
   
   public static TimeZone toTimeZoneFromMinutes(String minutesStr) {
      String timeZoneStr = guessTimeZoneId(minutesStr);
      if (timeZoneStr == null)
         return TimeZone.getDefault();
      else
         return TimeZone.getTimeZone(timeZoneStr);
   }
   
   private static Map<String, Locale> localeCache = new HashMap<String, Locale>();

   /**
    * @param prompt - String that will be printed to STDOUT as a prompt to the user, null for none
    * @return int - The first key pressed, or 0 if an error occurred.
    */
   public static int waitOnKeyboardHit(String prompt) {
      if (prompt != null) {
         System.out.println(prompt);
      }
      int retval;
      try {
         retval = System.in.read();
      }
      catch (IOException ex) {
         return 0;
      }

      // Clear out the input stream now, e.g. <RETURN> may have been pressed
      try {
         int num = System.in.available();
         for (int i = 0; i < num; i++) {
            System.in.read(); // Consume all unprocessed inputs
         }
      }
      catch (IOException ex) {
         // Ignore
      }
      return retval;
   }
   
   /**
    * Some validation
    * @param deviceImei
    * @return
    */
   public static boolean isValidEmei(String deviceImei) {
      return indexOfHyroglyphen(deviceImei) == -1;
   }
   
   public static boolean isValidNumericEmei(String deviceImei) {
      if (deviceImei == null || deviceImei.length() != 15) {
         return false;
      }
      if (deviceImei.indexOf("Simulator") != -1) {
         return true;
      }
      for (int ii=0; ii < deviceImei.length(); ii++) {
         char cc = deviceImei.charAt(ii);
         if (cc < 0x30 || cc > 0x39) {
            return false;
         }
      }
      return true;
   }

   
   
   /**
    * @param str
    * @return first position of a char outside ' ' .. 'z' or a '?', '\n', '\r' and '|' are allowed; -1 if none was hit
    */
   public static int indexOfHyroglyphen(String str) {
      return indexOfHyroglyphen(str, str.length());
   }
   
   public static int indexOfHyroglyphen(String str, int maxCharsToView) {
      if (str == null) return -1;
      if (str.length() < maxCharsToView) maxCharsToView = str.length();
      for (int ii=0; ii < maxCharsToView; ii++) {
         char chr = str.charAt(ii);
         if (chr == '\n' || chr == '\r' || chr == '|') {
            continue;
         }
         if (chr < ' ' || chr > 'z' || chr == '?') {
            return ii;
         }
      }
      return -1;
   }
   
   /**
    * Replaces a garbled "imei" info of the GPS data
    * 
    * @param gpsData
    * @param imei the correct imei
    * @return true if fixed
    */
   public static boolean fixeEmei(GpsData gpsData, String imei) {
      if (gpsData.hasInfo("imei")) {
         if (indexOfHyroglyphen(gpsData.getInfo("imei")) != -1) {
            gpsData.putInfo("imei", imei);
            return true;
         }
      }
      return false;
   }

   private static MBeanServerConnection getMBSC(String host, int port) throws MalformedURLException, IOException {
      JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
      Hashtable<String, Object> credentials = new Hashtable<String, Object>();
      Hashtable<String, Object> env = new Hashtable<String, Object>();
      env.put("jmx.remote.credentials", credentials);
      JMXConnector connector = JMXConnectorFactory.newJMXConnector(url, env);
      connector.connect();
      return connector.getMBeanServerConnection();
   }

   /**
    * Dumps the file descriptor counts of the JVM reachable by JMX on localhost
    * @param port JMX port
    * @return open file descriptor count or -1
    */
   public static long dumpFileDescriptors(int port) {
      long openCount = -1L;
      try {
         ObjectName name = new ObjectName("java.lang:type=OperatingSystem");
         System.out.println("object name created ? " + name);
         MBeanServerConnection mbsc = getMBSC("localhost", port);
         System.out.println("server connection ? " + mbsc);
         AttributeList attributes = mbsc.getAttributes(name,
               new String[]{"OpenFileDescriptorCount", "MaxFileDescriptorCount"});
         System.out.println("attribute list: " + attributes.size() + " item(s)");
         for (Attribute attribute : attributes.asList()) {
            System.out.println(" +- item: " + attribute.getName() + " -> " + attribute.getValue());
            if ("OpenFileDescriptorCount".equals(attribute.getName())) {
               openCount = (Long) attribute.getValue();
            }
         }
         return openCount;
      }
      catch (Throwable ex) {
         ex.printStackTrace();
         return openCount;
      }
   }

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static final Map<?, ?> shallowCopy(Map<?, ?> map) {
      try {
         Map copy = (Map) map.getClass().newInstance();
         copy.putAll(map);
         return copy;
      }
      catch (InstantiationException ex) {
         ex.printStackTrace();
      }
      catch (IllegalAccessException ex) {
         ex.printStackTrace();
      }
      throw new IllegalArgumentException("Cloning set failed");
   }

   public static final Set<String> shallowCopy(Set<String> set) {
      if (set == null)
         return null;
      String name = set.getClass().getName();
      Set<String> copy;
      if (set instanceof HashSet)
         copy = new HashSet<String>();
      else if (name.equals("java.util.HashMap$KeySet"))
         copy = new HashSet<String>();
      else if (set instanceof TreeSet)
         copy = new TreeSet<String>();
      else if (name.equals("java.util.TreeMap$KeySet"))
         copy = new TreeSet<String>();
      else if (set instanceof ConcurrentSkipListSet)
         copy = new ConcurrentSkipListSet<String>();
      else if (set instanceof CopyOnWriteArraySet)
         copy = new CopyOnWriteArraySet<String>();
      else if (set instanceof LinkedHashSet)
         copy = new LinkedHashSet<String>();
      else
         throw new IllegalArgumentException("Cloning set failed, Set " + set.getClass().getName() + " not implemented");
      copy.addAll(set);
      return copy;
   }

   /**
    * @return true if a network interface has a private address (192.168., 172.16., 10.), also if detection fails
    */
   public static boolean isDeveloperPc() {
      try {
         Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
         while (networkInterfaces.hasMoreElements()) {
            Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
               String hostAddress = inetAddresses.nextElement().getHostAddress();
               if (hostAddress.startsWith("192.168.") || hostAddress.startsWith("172.16.")
                     || hostAddress.startsWith("10.")) {
                  return true;
               }
            }
         }
         return false;
      }
      catch (Throwable ex) {
         log.warn("Failed to detect network interfaces. Assuming developer PC so we don't break stuff");
         return true;
      }
   }

   public static void main(String[] args) {
      System.out.println("244sec=" + toIndustryHoursStr(244.0, 3, null));
      Locale testLocale = new Locale("nix", "sonstwas", "niergendwo");
      System.out.println("locale=" + testLocale);
      System.out.println("'" + getFileExtension("Hello.", "XX") + "'");
      System.out.println("'" + getFileExtension("Hello.txt", "XX") + "'");
      System.out.println("'" + getFileExtension("Hello.t", "XX") + "'");
      System.out.println("Test System.out.println");
      System.err.println("Test System.err.println");
      log.trace("Test log.trace {}", "bla");
      log.debug("Test log.info {}", "bla");
      log.info("Test log.info {}", "bla");
      log.warn("Test log.info {}", "bla");
      log.error("Test log.info {}", "bla");
      System.out.println("47.392000911 -> " + roundDouble("47.392000911", 2));
      byte[] bytes = "Hallo Welt".getBytes();
      writeFileNoThrow("/tmp/test.zip", zipArchieve(bytes, "zippedjava.txt"));
      writeFileNoThrow("/tmp/test.gz", gzip(bytes));
      System.err.println("Written /tmp/test.zip and /tmp/test.gz");
      System.err.println("de_DE-BW=" + getCountry("de_DE-BW", "US"));
      System.out.println(round(10.123456F, -1));
      System.out.println(round(10.123456F, 0));
      System.out.println(round(10.123456F, 1));
      System.out.println(round(10.123456F, 2));
      System.out.println(round(10.123456F, 3));
      System.out.println(round(10.123456F, 4));
      System.out.println(round(10.123456F, 5));
      System.out.println(round(10.123456F, 6));
      System.out.println(round(10.123456789, 7));
      Date date = IsoDateParser.parse("2011-02-23T16:56:44.59Z");
      Locale german = Locale.GERMAN;
      TimeZone timeZone = TimeZone.getTimeZone("Europe/Berlin");
      Calendar calendar = new GregorianCalendar(german);
      calendar.setTimeZone(timeZone);
      calendar.setTime(date);
      System.out.println("isodate=2011-02-23T16:56:44.59Z -> "
            + IsoDateParser.getIsoTimestampStr(calendar, timeZone, german, false, true, false));
      System.out.println(IsoDateParser.getIsoTimestampStr(calendar, timeZone, german, true, false, false));
      int[] lineCount = new int[1];
      System.out.println(breakToLines(" Wollen Sie die Position eines Freundes zeigen? \u00d6ffnen sie das 'Freunde zeigen'-Menu und w\u00e4hlen Sie den Freund und dessen Fadenkreuz (damit funktioniert auch das Zoomen und die Auto-Verfolgung)",
            11, lineCount) + " -> " + lineCount[0]);
      System.out.println(breakToLines("Bla bla bla bla bla bla bla bla bla bla bla", 11, lineCount) + " -> " + lineCount[0]);
      System.out.println(breakToLines("Bla bla bla bla bla bla bla bla bla bla bla", 10, lineCount) + " -> " + lineCount[0]);
      System.out.println(breakToLines("Bla_bla_bla_bla_bla_bla_bla_bla", 11, lineCount) + " -> " + lineCount[0]);
      System.out.println("From '\u00c4\u00d6\u00dc \u00e4\u00f6\u00fc\u00df' to '"
            + urlTokenEscape("\u00c4\u00d6\u00dc \u00e4\u00f6\u00fc\u00df") + "'");
      dumpTimeZoneId(60);
      dumpTimeZoneId(-60);
      dumpTimeZoneId();
      System.out.println("TZ=null -> " + toTimeZoneFromMinutes(null));
      System.out.println("TZ=+60 -> " + toTimeZoneFromMinutes("+60"));
      System.out.println("TZ=-60 -> " + toTimeZoneFromMinutes("-60"));

      String gpsStr = "$GPRMC,124343.0,A,5003.9832800,N,00826.126879,E,1.08,142,150710,,*13,alarm=ENTER_AWAKE,ch=0,h=143,imei=35477603715?|x0Cp?j,lat=50.066388,lon=8.435448,outdated=1,rts=2010-07-15T12:43:54.243Z,t=2010-07-15,volt=3.901";
      GpsData gpsData = new GpsData(gpsStr);
      fixeEmei(gpsData, "354776037156103");
      System.out.println("Fix applied:");
      System.out.println(gpsStr);
      System.out.println(gpsData.makeFennetroString());

      String gpsStr1 = "alarm=ENTER_AWAKE,ch=0,h=143,imei=35477603715?|\\x0Cp?j,lat=50.066388,lon=8.435448,outdated=1,rts=2010-07-15T12:43:54.243Z,t=2010-07-15,volt=3.901";
      GpsData gpsData1 = new GpsData(gpsStr1);
      fixeEmei(gpsData1, "354776037156103");
      System.out.println("Fix applied:");
      System.out.println(gpsStr1);
      System.out.println(gpsData1.makeFennetroString());

      String gpsStr2 = "$GPRMC,164205.0,A,4833.1833600,N,01156.828580,E,0.0,132,300610,,*22,ch=1,h=467,imei=354776037156103,lat=48.553056,lon=11.947143,rts=2010-06-30T16:42:09.162Z,t=2010-06-30,volt=4.087";
      GpsData gpsData2 = new GpsData(gpsStr2);
      fixeEmei(gpsData2, "354776037156103");
      System.out.println("Fix applied:");
      System.out.println(gpsStr2);
      System.out.println(gpsData2.makeFennetroString());
   }

   public static void dummyLog4JConfiguration(String[] args) {
   }
   
   /**
    * @param bitSet
    * @param bit
    * @return true if all bits of bit are set in bitSet
    */
   public static boolean isBitSet(byte bitSet, byte bit) {
      return (bitSet & bit) == bit;
   }
   
   public static int toInt(double num) {
      return (int) num;
   }
   
   public static int toUnsignedInt(byte b) {
      return b & 0xFF;
   }
       
}
