/*
 * Holds the string constants that name the app's broadcast intent actions and the extra keys
 * carried with them, so that the sender and the receiver of a broadcast refer to one shared value.
 * The class has no state and no methods. Each constant is a compile-time string that Java inlines
 * into the code using it, so a changed value only reaches code compiled again against it. Any code
 * still matching the old string stops seeing the broadcast or the extra.
 */
package net.fennetro.android.misc;

/**
 * Holds only static final strings, so there is nothing to create or initialise.
 */
public class Intents {
    /**
     * This is the only action outside the net.fennetro.android namespace. It is the platform's GPS
     * fix broadcast and must keep this exact value.
     */
    public final static String INTENT_ANDROID_GPS_SERVICE_STATUS = "android.location.GPS_FIX_CHANGE";
    /**
     * A receiver matches an action only by exact equality of the whole string. If two constants
     * here shared a value, a receiver registered for one would also get the other.
     */
    public final static String BROADCAST_MAPUPDATE = "net.fennetro.android.BROADCAST_MAPUPDATE";
    public final static String BROADCAST_GEOMETRY_UPDATE = "net.fennetro.android.BROADCAST_GEOMETRY_UPDATE";
    /**
     * The value reads BROADCAST_SERVER_BUDDY_CHANGED while the constant is named
     * BROADCAST_BUDDY_CHANGED. Matching goes by the value, so search for both spellings when
     * tracing this broadcast.
     */
    public final static String BROADCAST_BUDDY_CHANGED = "net.fennetro.android.BROADCAST_SERVER_BUDDY_CHANGED";
    public final static String BROADCAST_MY_AUTOFOLLOW = "net.fennetro.android.BROADCAST_MY_AUTOFOLLOW";
    public final static String BROADCAST_MY_VISIBILITY = "net.fennetro.android.BROADCAST_MY_VISIBILITY";
    public final static String BROADCAST_BUDDY_AUTOFOLLOW = "net.fennetro.android.BROADCAST_BUDDY_AUTOFOLLOW";

    public final static String BROADCAST_SERVER_BUDDYUPDATE = "net.fennetro.android.BROADCAST_SERVER_BUDDYUPDATE";
    public final static String BROADCAST_SERVER_BUDDYLIST = "net.fennetro.android.BROADCAST_SERVER_BUDDYLIST";
    public final static String BROADCAST_SERVER_GISLAYERINFO = "net.fennetro.android.BROADCAST_SERVER_GISLAYERINFO";
    public final static String BROADCAST_SERVER_ACCOUNTTO = "net.fennetro.android.BROADCAST_SERVER_ACCOUNTTO";
    public final static String BROADCAST_REQUEST_SERVICE_STATUS = "net.fennetro.android.BROADCAST_REQUEST_SERVICE_STATUS";
    public final static String BROADCAST_REQUEST_CONNECTION_STATUS = "net.fennetro.android.BROADCAST_REQUEST_CONNECTION_STATUS";
    public final static String BROADCAST_REQUEST_CONNECTION_TOGGLE = "net.fennetro.android.BROADCAST_REQUEST_CONNECTION_TOGGLE";
    public final static String BROADCAST_REQUEST_TRACKING_STATUS = "net.fennetro.android.BROADCAST_REQUEST_TRACKING_STATUS";
    public final static String BROADCAST_REQUEST_TRACKING_TOGGLE = "net.fennetro.android.BROADCAST_REQUEST_TRACKING_TOGGLE";
    public final static String BROADCAST_SERVICE_IS_BOUND = "net.fennetro.android.BROADCAST_SERVICE_IS_BOUND";
    public final static String BROADCAST_LOG = "net.fennetro.android.BROADCAST_LOG";
    public final static String BROADCAST_SERVICE_UP = "net.fennetro.android.BROADCAST_SERVICE_UP";
    public final static String BROADCAST_SERVICE_DOWN = "net.fennetro.android.BROADCAST_SERVICE_DOWN";

    /**
     * Each pair or group below, such as ALIVE and DEAD, uses a separate action string. A receiver
     * that needs both states must register for each of them.
     */
    public final static String BROADCAST_CONNECTION_POLLING = "net.fennetro.android.BROADCAST_CONNECTION_POLLING";
    public final static String BROADCAST_CONNECTION_ALIVE = "net.fennetro.android.BROADCAST_CONNECTION_ALIVE";
    public final static String BROADCAST_CONNECTION_DEAD = "net.fennetro.android.BROADCAST_CONNECTION_DEAD";
    public final static String BROADCAST_CHANGED_USER_OR_SERVER = "net.fennetro.android.BROADCAST_CHANGED_USER_OR_SERVER";

    public final static String BROADCAST_CONNECTION_FAILED = "net.fennetro.android.BROADCAST_CONNECTION_FAILED";
    /**
     * This key is the BROADCAST_CONNECTION_FAILED action string with .IS_AUTH_ERROR appended. It
     * names a value inside an intent, not an action of its own.
     */
    public final static String BROADCAST_CONNECTION_FAILED_EXTRA_IS_AUTH_ERROR = "net.fennetro.android.BROADCAST_CONNECTION_FAILED.IS_AUTH_ERROR";

    public final static String BROADCAST_TRACKING_ALIVE = "net.fennetro.android.BROADCAST_TRACKING_ALIVE";
    public final static String BROADCAST_TRACKING_DEAD = "net.fennetro.android.BROADCAST_TRACKING_DEAD";

    public final static String BROADCAST_QUEUE_COUNT_CHANGED = "net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED";

    public final static String BROADCAST_POI_REPORT_CREATE = "net.fennetro.android.BROADCAST_POI_REPORT_CREATE";
    public final static String BROADCAST_POI_REPORT_RECEIVED = "net.fennetro.android.BROADCAST_POI_REPORT_RECEIVED";

    public final static String BROADCAST_POIS_DELETED = "net.fennetro.android.BROADCAST_POIS_DELETED";
    public final static String BROADCAST_SERVER_BUDDYPOSITION = "net.fennetro.android.BROADCAST_SERVER_BUDDYPOSITION";
    public final static String BROADCAST_SERVER_BUDDYSTATUS = "net.fennetro.android.BROADCAST_SERVER_BUDDYSTATUS";
    public final static String BROADCAST_SERVER_XSMS = "net.fennetro.android.BROADCAST_SERVER_XSMS";

    public static final String BROADCAST_UNLICENSED = "net.fennetro.android.BROADCAST_UNLICENSED";
    public static final String BROADCAST_EXIT = "net.fennetro.android.BROADCAST_EXIT";
    /**
     * The value names an input-config update-count increase, not a POI-config refresh as the
     * constant name does. The two extra keys below are built from this same string, with .GUIDS
     * and .POIUNIQUEIDS appended.
     */
    public static final String BROADCAST_REFRESH_POICONFIG = "net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE";

    public static final String BROADCAST_RTK_CONNECTED = "net.fennetro.android.BROADCAST_RTK_CONNECTED";
    public static final String BROADCAST_RTK_DISCONNECTED = "net.fennetro.android.BROADCAST_RTK_DISCONNECTED";

    // key for retrieving a boolean value in extra
    public static final String EXTRA_STATUS_BOOLEAN = "net.fennetro.android.EXTRA_STATUS_BOOLEAN";
    public static final String EXTRA_LOGINNAME = "net.fennetro.android.EXTRA_LOGINNAME";

    /**
     * Two of the log keys differ from their constant names: this value drops the underscore in
     * ERRORCODE, and the timestamp value has no MILLIS. Both sides must use the constants rather
     * than retyping the names.
     */
    public static final String EXTRA_LOG_ERROR_CODE = "net.fennetro.android.EXTRA_LOG_ERRORCODE";
    public static final String EXTRA_LOG_LEVEL = "net.fennetro.android.EXTRA_LOG_LEVEL";
    public static final String EXTRA_LOG_TAG = "net.fennetro.android.EXTRA_LOG_TAG";
    public static final String EXTRA_LOG_MESSAGE = "net.fennetro.android.EXTRA_LOG_MESSAGE";
    public static final String EXTRA_LOG_EXCEPTION = "net.fennetro.android.EXTRA_LOG_EXCEPTION";
    public static final String EXTRA_LOG_STACKTRACE = "net.fennetro.android.EXTRA_LOG_STACKTRACE";
    /**
     * The unit, milliseconds, appears only in the constant name; the stored string says nothing
     * about it.
     */
    public static final String EXTRA_LOG_TIMESTAMP_MILLIS = "net.fennetro.android.EXTRA_LOG_TIMESTAMP";
    public static final String EXTRA_REPORTREQUEST = "net.fennetro.android.EXTRA_REPORTREQUEST";
    public static final String EXTRA_REPORT_RESULT_FILENAME = "net.fennetro.android.EXTRA_REPORT_RESULT_FILENAME";
    /**
     * The constant is named as an extra, yet its value begins with BROADCAST_. Lookups match on
     * the value, so keep both ends on this constant.
     */
    public static final String EXTRA_POIATTRIBCONFIG_COMPLETEID = "net.fennetro.android.BROADCAST_POIATTRIBCONFIG";
    // queue count
    public static final String EXTRA_QUEUE_COUNT = "net.fennetro.android.EXTRA_QUEUE_COUNT";
    /**
     * The value ends in UPDATEMETA, which is shorter than the constant name.
     */
    public static final String EXTRA_UPDATE_METADATA = "net.fennetro.android.UPDATEMETA";

    // refresh poi config broadcast
    public static final String BROADCAST_REFRESH_POICONFIG_EXTRA_GUIDS = "net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.GUIDS";
    /**
     * Both refresh extras start with the refresh action's full string, which keeps them apart from
     * every other key in this class.
     */
    public static final String BROADCAST_REFRESH_POICONFIG_EXTRA_POIUNIQUEIDS = "net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS";

    public static final String EXTRA_DELETED_POIS_JSON = "net.fennetro.android.EXTRA_DELETED_POIS_JSON";

}
