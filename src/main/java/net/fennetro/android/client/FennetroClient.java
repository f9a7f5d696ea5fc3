/*
 * Runs the device's side of a session with a publish/subscribe messaging server: it builds the
 * connection settings, connects, receives every server message and sends positions, status, logs
 * and service requests. The constructor fills a Properties object with defaults and hands it to
 * init(); connect() then registers this object as connection-state listener and message callback.
 * update() takes each incoming message: replies to pending requests go to the dispatcher, and
 * pushed messages go to handlers that change the local database, POI configurations, geofences or
 * settings and report to ServiceMain. Outgoing publishes pass through
 * preSendMessageSync/postSendMessageSync so that an optional I_SendListener can watch them. Shared
 * state is the shutdown flag, the send listener, the interceptor's blocking flag and
 * poiReceivePostProcessInfo, which collects received POI tasks until the server-side queue has
 * drained.
 */
package net.fennetro.android.client;

import android.content.Intent;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.Inflater;

import net.fennetro.android.R;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBClient2;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.js.JsAppBean;
import net.fennetro.android.js.JsEventBean;
import net.fennetro.android.js.JsPoiBean;
import net.fennetro.android.js.JsWrapperAndroid;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.logging.JavaLoggingRedirector;
import net.fennetro.android.manager.NetworkAvailabilityManager;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.misc.Xsms;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.util.Helper;
import net.fennetro.android.util.FennetroVibrator;
import net.fennetro.client.SendStatusEnum;
import net.fennetro.client.FennetroClientBase;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestStandardCient;
import net.fennetro.devices.DeviceEnum;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.Geofence;
import net.fennetro.js.JsBean;
import net.fennetro.model.rules.RuleTypeEnum;
import net.fennetro.poi.PoiDeleteInfo;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.GpsDatasDiff;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.PoiKey;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.QueryFilter;
import net.fennetro.util.TrackingRate;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.KeyOidParser;
import net.fennetro.xbservice.PropTO;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyListTO;
import net.fennetro.xbservice.buddy.BuddyTO;
import net.fennetro.xbservice.buddy.PermissionTemplateListTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.I_Callback;
import org.zenviVex.client.I_ConnectionStateListener;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.key.UnSubscribeKey;
import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.PublishReturnQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.SubscribeReturnQos;
import org.zenviVex.client.qos.UnSubscribeQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.client.queuemsg.MsgQueuePublishEntry;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.PriorityEnum;
import org.zenviVex.util.dispatch.ConnectionStateEnum;
import org.zenviVex.util.dispatch.I_PostSendListener;
import org.zenviVex.util.error.I_MsgErrorHandler;
import org.zenviVex.util.error.I_MsgErrorInfo;
import org.zenviVex.util.qos.AccessFilterQos;
import org.zenviVex.util.qos.HistoryQos;
import org.zenviVex.util.qos.address.Destination;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_Queue;
import org.zenviVex.util.queue.I_StorageSizeListener;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

/**
 * Acts both as the messaging callback (update) and as the connection-state listener, and forwards
 * the state events to an optional outer listener. It also listens for network availability so that
 * it can switch the connection between reconnecting and polling.
 */
public class FennetroClient extends FennetroClientBase implements I_ConnectionStateListener, I_Callback, I_SchemaInvoker,
        NetworkAvailabilityManager.NetworkAvailabilityListener
{
    /**
     * Log-level names accepted by the "logLevel" setting in onSetSetting, where each is mapped to
     * a java.util.logging level.
     */
    public final static String ERROR_STRING = "ERROR";
    public final static String WARN_STRING = "WARN";
    public final static String INFO_STRING = "INFO";
    public final static String DEBUG_STRING = "DEBUG";

    final public static String KEY_AUTOSTART_GPRS = "serverConnectOnStartup"; //not used anymore

    /**
     * Setting keys and doAction types compared against incoming service messages in
     * processServiceRequest and onSetSetting.
     */
    final public static String KEY_CLEARALL = "clearAll";
    final public static String KEY_LOGLEVEL = "logLevel";
    final public static String KEY_MAXLOGENTRIES = "maxLogEntries";
    final public static String KEY_CLEAR_CONNECTION_QUEUE = "clearConnectionQueue";
    final public static String KEY_TAKE_CONNECTION_QUEUE = "takeConnectionQueue";
    final public static String NONE_STRING = "NONE";

    /**
     * Task names of service messages. processServiceRequest dispatches on them, and
     * sendConfiguration, sendConfigurationUpdate and onSendLogging set them as the task of their
     * replies.
     */
    public static final String SERVICE_REQUEST_KEY = "fennetro.service";
    public final static String SERVICE_KEY_GETSETTINGS = "getSettings";
    public final static String SERVICE_KEY_UPDATESETTINGS = "updateSettings";
    public final static String SERVICE_KEY_SETSETTING = "setSetting";
    public final static String SERVICE_KEY_GETLOG = "getLog";
    public final static String SERVICE_KEY_SHUTDOWN = "shutdown";
    public final static String SERVICE_KEY_DOACTION = "doAction";

    public final static String KEY_APP_JAVASCRIPT = "appJavaScript";

    private static Logger log = LoggerFactory.getLogger(FennetroClient.class.getSimpleName());

    /**
     * Priority given to every position published by publishMyPosition. removePoiFromOutboundQueue
     * relies on the priority of queued entries when it searches the outbound queue.
     */
    private PriorityEnum nmeaPrio = PriorityEnum.LOW_PRIORITY;
    /**
     * Read by connect() through isTrySyncMode() and copied into the ConnectQos, so it has to be
     * set before connect() is called to have any effect.
     */
    public boolean trySyncMode = false;
    private ServiceMain serviceMain;
    private I_ConnectionStateListener connectionStateListener;
    /**
     * Set only by shutdown(). update(), onServiceResponse and reachedAliveSync check it so that
     * messages and alive events arriving after shutdown are dropped.
     */
    public boolean shutdown;

    /**
     * Each setting is written only when the caller's properties lack it, so values in jp take
     * precedence; a few plugin and logging entries are overwritten unconditionally. init(jp) must
     * come last because it consumes the finished property set.
     */
    public FennetroClient(ServiceMain sm, Properties jp, String host, int port, String sessionName, String passwd, File dbPathFile, I_ConnectionStateListener csl) {

        serviceMain = sm;
        // An empty or null host falls back to a built-in default host, and a port of 0 falls back
        // to 3412.
        if (host == null || host.length() == 0) {
            host = "tracking.example";
        }

        if (port == 0) port = 3412;

        if (sessionName == null) {
            sessionName = "";
        }

        // A plain login name is expanded into a full session path. For example, "bob" becomes
        // "client/bob/session/" followed by the public session id of the device type. The
        // telematics OEM variant uses the FT300 id and every other build uses the ANDROID id. A
        // name that already contains "/" is taken as is.
        if (sessionName.contains("/") == false) {
            if (FennetroApplication.instance().getResources().getBoolean(R.bool.oem_app_is_telematics_variant)) {
                sessionName = "client/" + sessionName + "/session/" + DeviceEnum.FT300.getPubSessionId();
            } else {
                sessionName = "client/" + sessionName + "/session/" + DeviceEnum.ANDROID.getPubSessionId();
            }
        }

        if (passwd == null || passwd.length() == 0) {
            passwd = "";
        }

        // The outer listener that receives the connection events forwarded from reachedAlive,
        // reachedAliveSync, reachedPolling and reachedDead. setConnectionStateListener can replace
        // it later.
        connectionStateListener = csl;

        // Turns off verbose output, the library's own class loader, java.util.logging redirection
        // and JMX support, both for the whole process and for this client's properties.
        System.setProperty("property.verbose", "0"); //Just to be safe
        jp.put("property.verbose", "0");
        jp.put("useZenviVexClassloader", "false");
        jp.put("zenviVex/java.util.logging", "false");
        jp.put("zenviVex/jmx/support", "false");

        // These plugin registrations always overwrite the caller's values: RAM queues, the plain
        // socket protocol, and the socket callback server.
        jp.put("QueuePlugin[RAM][1.0]", "org.zenviVex.util.queue.ram.RamQueuePlugin");
        jp.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection");
        jp.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl");

        // Connection defaults: host and port from the arguments, a ping interval of 0 and zlib
        // stream compression, each applied only when the key is absent.
        if (!jp.containsKey("dispatch/connection/plugin/socket/hostname")) {
            jp.put("dispatch/connection/plugin/socket/hostname", host);
        }

        if (!jp.containsKey("passwd")) {
            jp.put("passwd", passwd);
        }

        if (!jp.containsKey("dispatch/connection/plugin/socket/port")) {
            jp.put("dispatch/connection/plugin/socket/port", "" + port);
        }

        if (!jp.containsKey("dispatch/connection/pingInterval")) {
            jp.put("dispatch/connection/pingInterval", "0");
        }

        if (!jp.containsKey("plugin/socket/compress/type")) {
            jp.put("plugin/socket/compress/type", "zlib:stream");
        }

        if (!jp.containsKey("ClientProtocolPlugin[SOCKET][1.0]")) {
            jp.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection,compress/type=zlib:stream");
        }
        if (!jp.containsKey("ClientCbServerProtocolPlugin[SOCKET][1.0]")) {
            jp.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl,compress/type=zlib:stream");
        }

        // The session name computed above is used only when jp does not already name a session.
        // Authentication defaults to the htpasswd client plugin registered under the name
        // "fennetro,1.0".
        if (!jp.containsKey("session.name")) {
            jp.put("session.name", sessionName);
        }
        if (!jp.containsKey("Security.Client.DefaultPlugin")) {
            jp.put("Security.Client.DefaultPlugin", "fennetro,1.0");
        }
        if (!jp.containsKey("Security.Client.Plugin[fennetro][1.0]")) {
            jp.put("Security.Client.Plugin[fennetro][1.0]", "org.zenviVex.authentication.plugins.htpasswd.ClientPlugin");
        }

        if (!jp.containsKey("dispatch/callback/retries")) {
            jp.put("dispatch/callback/retries", "-1");
        }
        if (!jp.containsKey("session.timeout")) {
            jp.put("session.timeout", "0");
        }

        // passwd is never null at this point because of the earlier check. The password is
        // therefore always written, even over a value the caller supplied in jp.
        if (passwd != null) {
            jp.put("passwd", passwd);
        }

        // Sizes of the outbound connection queue come from ServiceMain. The callback queue reuses
        // the same byte limits but gets a fixed limit of 20000 entries.
        if (!jp.containsKey("queue/connection/maxEntries")) {
            jp.put("queue/connection/maxEntries", "" + serviceMain.getConnectionQueueMaxEntries());
        }
        if (!jp.containsKey("queue/connection/maxBytesCache")) {
            jp.put("queue/connection/maxBytesCache", "" + serviceMain.getConnectionQueueMaxBytesCache());
        }
        if (!jp.containsKey("queue/connection/maxBytes")) {
            jp.put("queue/connection/maxBytes", "" + serviceMain.getConnectionQueueMaxBytes());
        }

        if (!jp.containsKey("queue/callback/defaultPlugin")) {
            jp.put("queue/callback/defaultPlugin", "CACHE,1.0");
        }
        if (!jp.containsKey("queue/callback/maxBytesCache")) {
            jp.put("queue/callback/maxBytesCache", "" + serviceMain.getConnectionQueueMaxBytesCache());
        }
        if (!jp.containsKey("queue/callback/maxBytes")) {
            jp.put("queue/callback/maxBytes", "" + serviceMain.getConnectionQueueMaxBytes());
        }
        if (!jp.containsKey("queue/callback/maxEntries")) {
            jp.put("queue/callback/maxEntries", "" + 20000);
        }

        // The CACHE queue plugin and the JDBC storage both point at the SQLite file in dbPathFile.
        // Because the default plugin for both queues is CACHE, queued messages persist in that
        // file.
        if (!jp.containsKey("QueuePlugin[CACHE][1.0]")) {
            jp.put("QueuePlugin[CACHE][1.0]", "org.zenviVex.contrib.XbSqliteJdbcQueue,url=" + dbPathFile.getAbsolutePath());
        }

        if (!jp.containsKey("queue/connection/defaultPlugin")) {
            jp.put("queue/connection/defaultPlugin", "CACHE,1.0");
        }

        if (!jp.containsKey("JdbcStorage[SQLiteAndroid]")) {
            jp.put("JdbcStorage[SQLiteAndroid]", "org.zenviVex.contrib.droid.XbQueueAndroidPlugin,url=" + dbPathFile.getAbsolutePath());
            jp.put("QueuePlugin[JDBC][1.0]", "${JdbcStorage[SQLiteAndroid]}");
        }

        // Registers the dispatch interceptor under the name that connect() sets on the address and
        // that reachedAliveSync and update look up as "FennetroDroidMessageInterceptor,1.0".
        jp.put("DispatchPlugin[FennetroDroidMessageInterceptor][1.0]", "net.fennetro.android.client.FennetroDroidMessageInterceptor");

        // shutdown is cleared only after init, so a client that is still initializing already
        // counts as not shut down once init returns.
        init(jp);
        shutdown = false;

        // Wrapped in a WeakReference, so the registration alone does not keep this client from
        // being garbage-collected.
        NetworkAvailabilityManager.instance().registerListener(new WeakReference<>(this));
    }

    public void setConnectionStateListener(I_ConnectionStateListener csl) {
        connectionStateListener = csl;
    }

    /**
     * Optional observer of outgoing messages. Every callback reads the current value at call time,
     * so replacing it or setting it to null takes effect immediately, even for listeners already
     * registered with the access object.
     */
    private I_SendListener sendListener;

    /**
     * Passing null unregisters the post-send hook. For a non-null listener the hook forwards
     * asynchronous send results on new threads, so listener code never runs on the messaging
     * library's dispatch thread.
     */
    public void registerPostSendListener(final I_SendListener sl) {
        this.sendListener = sl;
        if (sl != null) {
            xbAccess.registerPostSendListener(new I_PostSendListener() {

                @Override
                public boolean sendingFailed(final MsgQueueEntry[] entries, final ZenviVexException exception) {
                    // The field is copied into a local variable so that the null check and the
                    // later call see the same listener, even if registerPostSendListener runs at
                    // the same time.
                    final I_SendListener listener = sendListener;
                    if (listener == null) {
                        log.error(logId() + "Message async queue error, disabling sending: " + exception.getMessage());
                        return false;
                    }
                    log.error(logId() + "Message async queue error, disabling sending: " + exception.getMessage());
                    new Thread(new Runnable() {
                        public void run() {
                            listener.sendingFailed(entries, exception);
                        }
                    }, "zenviVex.sendingFailed").start();
                    // Both paths return false after logging; the only difference is whether a
                    // listener is told on a separate thread.
                    return false;
                }

                @Override
                public void postSend(final MsgQueueEntry[] msgQueueEntries) {
                    // A missing listener means no thread is started for postSend.
                    final I_SendListener l = sendListener;
                    if (l == null) return;
                    new Thread(new Runnable() {
                        public void run() {
                            l.postSend(msgQueueEntries);
                        }
                    }, "zenviVex.postSend").start();
                }

            });
        }
        else {
            xbAccess.registerPostSendListener(null);
        }
    }

    @Override
    public void preSendMessageSync(MsgUnit msgUnit) {
        final I_SendListener sl = sendListener;
        if (sl == null) return;
        sl.preSendSync(msgUnit);
    }

    @Override
    public void postSendMessageSync(MsgUnit msgUnit, PublishReturnQos publishReturnQos, boolean fireSendSync) {
        final I_SendListener sl = sendListener;
        if (sl != null) {
            if (fireSendSync) {
                sl.postSendSync(msgUnit);
            }
            if (publishReturnQos != null) {
                if (publishReturnQos.isQueued()) {
                    sl.postQueued(msgUnit);
                }
                else {
                    String state = publishReturnQos.getState();
                    if ("OK".equals(state)) {
                        sl.postSendSync(msgUnit);
                    }
                }
            }
        }
    }

    /**
     * Makes this object the connection-state listener of the access object, which enables the
     * reachedAlive/reachedPolling/reachedDead callbacks below.
     */
    public void registerConnectionListener() {
        xbAccess.registerConnectionListener(this);
    }

    /**
     * Returns null and does nothing when the client is already initialized. Otherwise it returns
     * the server's ConnectReturnQos.
     */
    public ConnectReturnQos connect(boolean setClientErrorHandler) throws ZenviVexException {

        if (isInitialized()) return null;

        ConnectReturnQos rqos = null;

        // The error handler removes the head entry of the queue named in the error and returns a
        // substitute QoS string, so one message that cannot be delivered is dropped and does not
        // block the messages behind it. Failures while removing are only logged.
        if (setClientErrorHandler) {
            registerConnectionListener();
            xbAccess.setClientErrorHandler(new I_MsgErrorHandler() {
                @Override
                public String handleErrorSync(I_MsgErrorInfo errorInfo) throws ZenviVexException {
                    try {
                        errorInfo.getQueue().remove();
                        log.error(logId() + "Message is lost, we continue app nevertheless: " + errorInfo.toXml());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (errorInfo == null) log.error(logId() + "Message is lost: " + e.toString());
                        else log.error(logId() + "Message is lost: " + errorInfo.toXml() + ": " + e.toString());
                    }
                    // The same substitute reply is returned whether or not removing the entry
                    // worked.
                    return "<qos id='removed by client error handler'/>";
                }

                @Override
                public void handleError(I_MsgErrorInfo errorInfo) {
                    try {
                        handleErrorSync(errorInfo);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void shutdown() {
                }
            });
        }

        // Peer-to-peer messages are allowed, the client library version is sent as a client
        // property, and the address uses the interceptor plugin registered in the constructor.
        // ServiceMain then adds device details to the client properties before the connect call.
        ConnectQos cqos = new ConnectQos(glob);

        cqos.setPtpAllowed(true);
        cqos.getData().addClientProperty("zenviVex.version", xbAccess.getGlobal().getVersion());
        cqos.setTrySyncMode(isTrySyncMode());
        cqos.getAddress().setDispatchPlugin("FennetroDroidMessageInterceptor,1.0");

        // Must happen before connect, because the client properties travel with the ConnectQos.
        serviceMain.addDeviceInfo(cqos.getData().getClientProperties());
        rqos = xbAccess.connect(cqos, this);

        try {
            log.info("#" + instanceCounter + " Connected to server as " + cqos.getSessionName().getAbsoluteName()
                    + " isAlive=" + xbAccess.isAlive() + " on " + cqos.getAddress().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rqos;
    }


    /**
     * On every alive event, a non-zero "__cbQueueNumOfEntries" reported by the server sets the
     * interceptor's blocking flag, which holds back outgoing service messages. update() clears the
     * flag once the server-side queue size drops to 1 or less.
     */
    @Override
    public void reachedAliveSync(ConnectionStateEnum state, I_ZenviVexAccess con) {
        // Events that arrive after shutdown are dropped and are not forwarded to the outer
        // listener either.
        if (shutdown) {
            log.warn(logId() + "Stale zenviVex connection, ignored");
            return;
        }
        try {
            // A failure while reading the backlog is caught and printed, so the reconnect logging
            // and forwarding below still run.
            ConnectReturnQos rq = con.getConnectReturnQos();
            if (rq != null) {
                long queueBacklog = rq.getData().getClientProperty("__cbQueueNumOfEntries", 0);
                if (queueBacklog != 0) {
                    FennetroDroidMessageInterceptor interceptor = (FennetroDroidMessageInterceptor) glob.getDispatchPluginManager().
                            getPlugin("FennetroDroidMessageInterceptor,1.0");
                    log.info(queueBacklog + " messages in serverside callback queue - blocking watcheeservice messages until reception finished");
                    interceptor.setBlockFennetroServiceMessages(true);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // isReconnected tells apart a fresh server session ("New server instance") from a resumed
        // one ("Same server instance"). The outcome is only logged.
        ConnectReturnQos crq = con.getConnectReturnQos();
        if (crq == null) {
            log.warn(logId() + "reachedAlive(" + con.getId() + "): New server instance found: NO ConnectReturnQos!?");
        }
        else if (crq.isReconnected() == false) {
            log.info(logId() + "reachedAlive(" + crq.getSessionName() + "): New server instance found");
        }
        else {
            log.info(logId() + "reachedAlive(" + crq.getSessionName() + "): Same server instance found");
        }

        // The outer listener is informed after the backlog check, so it sees the blocking flag
        // already set.
        if (connectionStateListener != null) {
            connectionStateListener.reachedAliveSync(state, con);
        }
    }

    /**
     * The remaining state events are passed straight to the outer listener; polling and dead are
     * also logged.
     */
    @Override
    public void reachedAlive(ConnectionStateEnum oldState, I_ZenviVexAccess con) {
        if (connectionStateListener != null) {
            connectionStateListener.reachedAlive(oldState, con);
        }
    }

    @Override
    public void reachedPolling(ConnectionStateEnum oldState, I_ZenviVexAccess con) {
        log.warn(logId() + "reachedPolling(" + con.getId() + ") ...");
        if (connectionStateListener != null) {
            connectionStateListener.reachedPolling(oldState, con);
        }
    }

    @Override
    public void reachedDead(ConnectionStateEnum oldState, I_ZenviVexAccess con) {

        if (connectionStateListener != null) {
            connectionStateListener.reachedDead(oldState, con);
        }
        log.warn(logId() + "reachedDead(): Connection to " + glob.getId() + " is dead, good bye");
    }

    /**
     * Removes queued outbound publishes whose client property "guid_GpsData" equals poiUniqueId.
     * Only the first 1000 entries with a priority of exactly 4 are examined; entries of other
     * priorities or further back stay in the queue. Errors are printed and then ignored.
     */
    public void removePoiFromOutboundQueue(String poiUniqueId) {

        I_Queue queue = xbAccess.getQueue();
        int listSize = 1000; //maximum number
        final int priority = 4; // min and max priority of the peeked entries
        try {
            List<I_Entry> entries = queue.peekWithPriority(listSize, -1L, priority, priority);
            List<I_Entry> marked = new ArrayList<I_Entry>();

            for (I_Entry entry : entries) {
                if (entry instanceof MsgQueuePublishEntry) {
                    MsgQueuePublishEntry e = (MsgQueuePublishEntry) entry;
                    // An entry without the property compares "" to poiUniqueId, so it matches only
                    // when poiUniqueId is itself "".
                    if (e.getMsgUnit().getQosData().getClientProperty("guid_GpsData", "").equals(poiUniqueId)) {
                        marked.add(entry);
                    }
                }
            }
            // All matches are removed in one call, which may remove entries from the middle of the
            // queue.
            queue.removeRandom(marked.toArray(new I_Entry[marked.size()]));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Receives every message from the server. It returns "" for messages it has handled and null
     * otherwise. The finally block always runs, even for ignored messages, because it releases the
     * send block and flushes the collected POI tasks once the server-side queue is drained.
     */
    @Override
    public String update(String cbSessionId, UpdateKey updateKey, byte[] content, UpdateQos updateQos) throws ZenviVexException {
        // Callback processing runs at minimum thread priority.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // Messages whose QoS is not OK and messages that arrive after shutdown are dropped, but
        // the finally block below still runs for them.
        if (updateQos.isOk() == false) {
            return null;
        }

        if (isShutdown()) {
            log.info(logId() + "Ignoring update message " + updateKey.getOid() + " from server, we are shutdown");
            return null;
        }

        try {
            String oid = updateKey.getOid();
            updateQos.isPtp();
            String subscriptionId = updateQos.getSubscriptionId();

            // The result map carries the topic id and the incremental-response flag to the
            // dispatcher. A non-null RequestInfo means the message answered one of this client's
            // own requests, matched by subscription id, and needs no further handling.
            MapFennetro resultEntryMap = new MapFennetro(null, false);
            resultEntryMap.put("topicId", oid);
            if (updateQos.getClientProperty("incrementalResponse", false)) {
                resultEntryMap.put("incrementalResponse", true);
            }

            resultEntryMap.put("warnAboutRaceCondition", false);

            RequestInfo ri = dispatcher.onResponseOrException(subscriptionId, content, null, false, true, resultEntryMap);
            if (ri != null) { // response to one of our own requests
                return null;
            }

            String mime = updateKey.getContentMime();
            if (mime == null) mime = "";

            String mimeExtended = updateKey.getContentMimeExtended();
            if (mimeExtended == null) mimeExtended = "";

            if (log.isDebugEnabled()) log.debug(logId() + "Received from " + updateQos.getSender().getAbsoluteName() + "  topicId=" + oid);

            // The "task" client property lets onDeviceNmeaUpdate tell apart position messages,
            // "changeLocations" and the remove tasks.
            String task = updateQos.getClientProperty("task", "");

            try {
                // Routing by topic id: online-status service replies are ignored, "device." topics
                // are split by KeyOidParser into positions, configuration and xsms, and
                // "fennetro.service.response" carries replies to service requests. Every other
                // topic falls through to the compressed-PropertyCollection branch.
                if ("__sys__OnlineStatus".equals(oid)) {
                    log.info(logId() + "Ignoring service response for online status");
                    return "";
                } else if (oid.startsWith("device.")) {
                    KeyOidParser parser = new KeyOidParser(updateKey.getOid());
                    // isJson23 topics carry GPS positions, isCfg topics carry service requests
                    // from the server, and isXsms topics carry short messages.
                    if (parser.isJson23()) {
                        onDeviceNmeaUpdate(parser, task, mime, content, updateQos);
                    } else if (parser.isCfg()) {

                        String config = FennetroConstants.toUtf8String(content);

                        if (log.isDebugEnabled()) log.debug(logId() + "Received: " + config);
                        // Each service gets its index and the total count as props before it is
                        // processed, so processServiceRequest can tell whether it handles the last
                        // service of a batch. For a list of 3, the indices are 0, 1 and 2 and the
                        // count is 3.
                        ServiceListTO listTO = ServiceListTO.parse(content);

                        int cnt = 0;
                        for (ServiceTO serviceTO : listTO.getServices()) {
                            serviceTO.addProp("__currentServiceIndex", cnt);
                            serviceTO.addProp("__serviceCount", listTO.getServices().size());
                            cnt++;
                            processServiceRequest(serviceTO, updateQos);
                        }
                    }
                    else if (parser.isXsms()) {
                        // The sender recorded in the xsms content is replaced by the login name
                        // the server reports, so ServiceMain always sees the actual sender.
                        Xsms xsms = Xsms.parse(FennetroConstants.toUtf8String(content));
                        String destinationLoginname = updateQos.getSender().getLoginName();
                        if (!destinationLoginname.equals(xsms.getFromLoginName())) {
                            log.warn(logId() + "Forcing xsms sender from " + xsms.getFromLoginName() + " to " + destinationLoginname);
                            xsms.setFromLoginName(destinationLoginname);
                        }
                        serviceMain.onXsms(xsms);
                    }
                    return "";
                } else if (oid.equals("fennetro.service.response")) {
                    log.info(logId() + "Received " + oid + " contentMime=" + mime);

                    ServiceListTO responses = ServiceListTO.parse(content);
                    onServiceResponse(responses, updateQos);
                    return "";
                } else {

                    // Only "text/xml" messages with the extended mime
                    // "application/fennetro.service.pc" are parsed; anything else is logged with
                    // at most 96 characters of content and then ignored.
                    byte[] output = content;
                    if (mime.startsWith("text/xml") && mimeExtended.equals("application/fennetro.service.pc")) {

                        // The content is inflated with zlib when the mime contains
                        // "compressed=true". The scratch buffer holds five times the input length;
                        // for example, 200 compressed bytes get a 1000-byte buffer. Only the
                        // resultLength bytes that inflate wrote are copied into output.
                        if (mime.indexOf("compressed=true") != -1) {
                            // Decompress the bytes
                            Inflater decompresser = new Inflater();
                            decompresser.setInput(content, 0, content.length);
                            byte[] result = new byte[content.length * 5];
                            int resultLength = decompresser.inflate(result);
                            decompresser.end();

                            output = new byte[resultLength];
                            System.arraycopy(result, 0, output, 0, resultLength);
                        }

                        PropertyCollection.parseXml(output);
                        //TODO Hier unbedingt Result verwenden
                        log.error(logId() + "Hier Result verwenden: " + FennetroConstants.toUtf8String(output));
                    } else {
                        log.warn(logId() + "Ignoring received callback message: " + updateKey.toXml() + " " + updateQos.toXml() + ": " + FennetroConstants.trimTailWithElipsis(FennetroConstants.toUtf8String(content), 96, true));
                    }
                }
            }
            catch (java.lang.Throwable throwable) {
                throwable.printStackTrace();
                log.error(logId() + "Failed to process message: " + updateKey.toXml() + " " + updateQos.toXml() + " content.length " + content.length
                        + ": " + throwable.toString());
            }
            return null;
        }
        finally {
            // The interceptor lookup uses the same plugin name that connect() set on the address.
            FennetroDroidMessageInterceptor interceptor = (FennetroDroidMessageInterceptor)
                    glob.getDispatchPluginManager().getPlugin("FennetroDroidMessageInterceptor,1.0");
            if (interceptor.isBlockFennetroServiceMessages()) {
                // A queue size of 1 or less means this message was the last one pending on the
                // server side, so held-back service messages may be sent again.
                if (updateQos.getQueueSize() <= 1) {
                    log.info("No messages left to receive - unblocking message sender");
                    interceptor.setBlockFennetroServiceMessages(false);
                }
                else {
                    log.info("Blocking watcheeservice message TX - server side queue size: " + updateQos.getQueueSize());
                }
            }

            // POI tasks collected by onPoiTaskAdd across several messages are announced in one
            // batch once the server-side queue is drained, which gives one toast and one broadcast
            // instead of one per message.
            if (updateQos.getQueueSize() <= 1) {
                postProcessPoiAdd();
            }
        }
    } //update

    /**
     * Handles a position topic. "changeLocations" is skipped entirely. For "removePoiHierarchy"
     * and "removeLocations", the listed guids are deleted locally first, and any positions
     * contained in the message are still forwarded afterwards.
     */
    private void onDeviceNmeaUpdate(KeyOidParser kop, String task, String mime, byte[] content, UpdateQos updateQos) {
        if (task.equals("changeLocations")) {
            log.info(logId() + "Ignoring nmea because changeLocations");
            return;
        }

        if ("removePoiHierarchy".equals(task) || "removeLocations".equals(task)) {
            // "guidCsv" is split on commas; for example, "g1,g2" deletes the two POI tasks g1 and
            // g2. A missing property yields the empty string.
            List<String> guidList = FennetroConstants.csvToStringList(updateQos.getClientProperty("guidCsv", ""), ",");
            DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
            for (String guid : guidList) {
                log.info("Deleting GpsData task=" + task + " " + guid);
                dbClient.getDbGpsData().removePoiTaskByGUID(guid);
            }
        }

        // Each parsed position is passed to ServiceMain with the login name taken from the topic
        // id.
        GpsDatas gpsDatas = GpsDatas.parse(mime, content);
        for (GpsData d : gpsDatas.getGpsDataList()) {
            if (log.isDebugEnabled()) log.debug(logId() + "Received GPS position of " + kop.getLoginName() + ": " + d.dump());
            serviceMain.onDevicePosition(kop.getLoginName(), d);
        }
    }

    /**
     * Handles replies on the service-response topic. The loop never goes past the first service
     * whose task is onlineStatus or connectionStatus, or whose bounce id is missing, because each
     * of those branches returns. Replies with a bounce id go to the dispatcher.
     */
    private void onServiceResponse(ServiceListTO listTO, UpdateQos updateQos) {

        if (listTO.getServices().size() == 0) {
            log.warn(logId() + "Ignoring empty service response");
            return;
        }

        if (isShutdown()) {
            log.info(logId() + "Ignoring update message from server, we are shutdown");
            return;
        }

        // Starts an asynchronous report of the outbound queue size to the send listener; it does
        // not affect the processing below.
        getQueueNumOfEntries("onServiceResponse");

        for (ServiceTO serviceTO : listTO.getServices()) {

            String task = serviceTO.getTask();
            // A null bounce id marks a message the server pushed by itself rather than an answer
            // to one of this client's requests.
            String bounceId = serviceTO.getPropValue("bounce", (String) null);
            String resultMime = serviceTO.getResultMime();

            // Only the first buddy of the list is used to report an online change.
            if (task.equals("onlineStatus")) {
                BuddyListTO blto = BuddyListTO.parse(serviceTO.getResultString());
                if (blto.getBuddyList().size() > 0) {
                    BuddyTO to = blto.getBuddyList().get(0);
                    String loginName = to.getLoginName();
                    boolean toOnline = to.isOnline();
                    log.info(logId() + "Got service response loginName=" + loginName + " toOnline=" + toOnline);
                    serviceMain.onOnlineStatusChange(loginName, toOnline);
                }
                return; // we handled all services
            } else if (task.equals("connectionStatus")) {
                log.warn(logId() + "Ignoring service response for changed online status");
                if (log.isDebugEnabled()) log.debug("Ignoring service response for changed online status:" + FennetroConstants.toUtf8String(serviceTO.toXml()));
                return; // we handled all services
            } else if (bounceId == null) {
                // Not a response to one of our requests, pushed by the server

                if (task.equals("getBuddies")) {
                    log.error(logId() + "Got async getBuddies response, probably a browser has changed some permissions");
                    BuddyListTO buddies = BuddyListTO.parse(serviceTO.getResultString());
                    serviceMain.onBuddies(buddies);
                    return;
                } else if (task.equals("getFriendOf")) {
                    log.error(logId() + "Got async getFriendOf response, probably a browser has changed some permissions");
                    BuddyListTO buddies = BuddyListTO.parse(serviceTO.getResultString());
                    serviceMain.onFriendOf(buddies);
                    return;
                } else if (task.equals("getBuddies_getFriendOf")) {
                    log.info(logId() + "Got async getBuddies_getFriendOf response, probably a browser has changed some permissions");
                    BuddyListTO buddies = BuddyListTO.parse(serviceTO.getResultString());
                    serviceMain.onBuddiesFriendOf(buddies);
                } else if (task.equals("getAccount")) {
                    log.info(logId() + "Got async getAccount response, probably a browser has changed my alias name");
                    AccountTO aTO;
                    String clientProperty = serviceTO.getResultString();
                    // Account data arrives either as a PropertyCollection (mime
                    // "application/fennetro.service.pc") or in the default AccountTO format.
                    if ("application/fennetro.service.pc".equals(resultMime)) {
                        PropertyCollection clientProperties = PropertyCollection.parseXml(clientProperty);
                        aTO = AccountTO.parsePropertyCollection(clientProperties, false, true);
                    }
                    else {
                        aTO = AccountTO.parse(clientProperty);
                    }
                    // A null alias is stored as "", so the preference always exists after an
                    // account update. commit() writes synchronously on this callback thread.
                    if (aTO.getAlias() == null) {
                        serviceMain.sharedPreferences.edit().putString("config_alias", "").commit();
                    } else {
                        serviceMain.sharedPreferences.edit().putString("config_alias", aTO.getAlias()).commit();
                    }
                    log.error(logId() + "Update von " + aTO.getAlias() + ": " + aTO.getFirstName() + ": " + aTO.getLastName());
                } else if (task.equals("changeLocations")) {
                    String clientProperty = serviceTO.getResultString();
                    log.info("Got async changeLocations response, todo: store in sqlite as syncflag={}: {}", SyncFlagEnum.SERVICE_ACK, clientProperty);
                } else if (serviceTO.isException() && serviceTO.getFennetroRtException() != null){
                    // Show the exception to the user
                    String resultStr = serviceTO.getResultString();
                    // Server-side errors without a bounce id are shown to the user. Authentication
                    // and authorization errors are replaced with a localized message that contains
                    // the error code string.
                    FennetroRtException we = serviceTO.getFennetroRtException();
                    String guid = serviceTO.getPropValue("guid", "");
                    String poiUniqueId = serviceTO.getPropValue("poiUniqueId", "");

                    log.error(logId() + "Ignoring service response " + task + " without bounceId" +
                            " (can be send by us to notify browsers about new buddies):" +
                            " poiUniqueId=" + poiUniqueId + " guid=" + guid + " -> " + resultStr + ": " + we.toString());
                    String errMsg = we.getMessage();
                    if (we.getErrorCode().isAuthentication() || we.getErrorCode().isAuthorization()) {
                        errMsg = serviceMain.getContext().getString(R.string.watcheeclient_poi_auth_error, we.getErrorCodeStr());
                    }
                    showToast(errMsg, Toast.LENGTH_LONG);

                    // A non-empty guid marks the local POI as ERROR in the database and, when the
                    // activity is present, in the UI as well.
                    if (guid != null && guid.length() > 0) {
                        // Mark the POI as failed
                        DBManager2.getInstance(null).getDBClient().getDbGpsData().updateSyncFlagByGuid(guid, SyncFlagEnum.ERROR);
                        FennetroActivity instance = FennetroApplication.instance().getFennetroActivity();
                        if (instance != null) {
                            instance.updateSyncFlagInUi(guid, SyncFlagEnum.ERROR);
                        }
                    }
                } else { // ignore any further service responses
                    String resultStr = serviceTO.getResultString();
                    // Unsolicited "addLocation" replies are logged at trace level only; every
                    // other task is logged as a warning.
                    if ("addLocation".equals(task)) {
                        log.trace(logId() + "Ignoring service response " + task + " without bounceId" +
                                " (can be send by us to notify browsers about new buddies):" +
                                " " + resultStr);
                    }
                    else {
                        log.warn(logId() + "Ignoring service response " + task + " without bounceId" +
                                " (can be send by us to notify browsers about new buddies):" +
                                " " + resultStr);
                    }
                }

                return; // we handled all services
            }
            // The optional resultMime is appended to the csv flag so the request's handler knows
            // how to parse the bytes. For example, flag "a=1" with resultMime "application/x"
            // becomes "a=1,resultMime=application/x".
            byte[] resultBytes = serviceTO.getResultBytes();
            FennetroRtException we = serviceTO.getFennetroRtException();
            try {
                String resultCsvFlag = updateQos.getClientProperty("resultCsvFlag", (String) null);

                if (!resultMime.isEmpty()) {
                    resultCsvFlag += ",resultMime=" + resultMime;
                }

                RequestInfo ri = dispatcher.onResponseOrException(bounceId, resultBytes, we, false, resultCsvFlag);

                // With no matching request, the method returns, and services later in the same
                // list are not processed.
                if (ri == null) {
                    if (isShutdown()) {
                        log.info(logId() + "Is shutdown: Ignoring service response, no requestInfo for bounceId=" + bounceId + " found");
                    } else {
                        log.warn(logId() + "Ignoring service response, no requestInfo for bounceId=" + bounceId + " found: " + FennetroConstants.trimTailWithElipsis(FennetroConstants.toUtf8String(resultBytes), 32+8));
                    }
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                log.warn(logId() + "task '" + task + "' failed: " + e.toString());
            }
        }
    }

    /**
     * Removes every entry from the outbound connection queue; does nothing when there is no access
     * object.
     */
    public void clearConnectionQueue() {
        I_ZenviVexAccess xbAccess = getZenviVexAccess();
        if (xbAccess != null) {
            xbAccess.getQueue().clear();
        }

    }

    /**
     * Carries out one service request from the server's configuration topic. Tasks shutdown,
     * getSettings, setSetting and getLog are handled directly. doAction is dispatched on its type,
     * which comes either from the data props or from the PropertyCollection payload.
     */
    public void processServiceRequest(ServiceTO serviceTO, UpdateQos updateQos) {
        if (serviceTO == null || serviceTO.getTask() == null) {
            log.warn("Ignoring empty service message");
            return;
        }

        // When the server relays a JMS reply-to address, it is appended to the bounce id so that a
        // reply built from this id carries it back.
        String bounceId = serviceTO.getBounceId();
        String task = serviceTO.getTask();
        String mime = serviceTO.getMime();
        String type = serviceTO.getDataProp("type", null);
        // True only for the last service of a batch. With index 2 and count 3, 2 >= 3 - 1 holds. A
        // service without these props defaults to index 0 and count 1, so it counts as last. Only
        // the last one triggers persisting and refresh broadcasts in onAddPoiConfig.
        boolean isLastService = serviceTO.getPropValue("__currentServiceIndex", 0)
                >= serviceTO.getPropValue("__serviceCount", 1) - 1;

        updateQos.getClientProperty("_replyTo", (String)null);
        String jmsReplyTo = updateQos.getClientProperty("__jms:JMSReplyTo", (String)null);
        if (jmsReplyTo != null && jmsReplyTo.length() > 0) {
            bounceId += "__jms:JMSReplyTo=" + updateQos.getClientProperty("__jms:JMSReplyTo", "");
        }

        // Waits half a second before ServiceMain exits with this process id.
        if (task.equals("shutdown")) {
            log.warn("Got shutdown message");
            FennetroConstants.sleep(500);
            serviceMain.exit(android.os.Process.myPid());
            return;
        } else if (task.equals(SERVICE_KEY_GETSETTINGS)) {
            sendConfiguration(serviceTO);
            return;
        } else if (task.equals(SERVICE_KEY_SETSETTING)) {
            onSetSetting(serviceTO);
            return;
        } else if (task.equals(SERVICE_KEY_GETLOG)) {
            log.info("Got " + serviceTO.getTask());
            onSendLogging(serviceTO);
            return;
        } else if (task.equals(SERVICE_KEY_DOACTION)) {

            // POI task payloads in a parseable GPS format skip the PropertyCollection path. If
            // parsing returns null, the request falls through to the generic handling below.
            if ("set.POI_TASK".equals(type)) {
                GpsDatas gpss = GpsDatas.parseOrNull(mime, serviceTO.getData());
                if (gpss != null) {
                    onPoiTaskAdd(gpss, updateQos);
                    return;
                }
            }
            else if ("update.POI_TASK".equals(type)) {
                GpsDatas gpss = GpsDatas.parseOrNull(mime, serviceTO.getData());
                if (gpss != null) {
                    onPoiTaskUpdate(serviceTO, gpss);
                    return;
                }
            }

            // A null collection means the payload could not be read and the request is only
            // logged.
            PropertyCollection to = _getPropertyCollection(serviceTO);
            if (to == null) {
                log.warn("task=" + task + " mime=" + mime + " is ignored, no PC data");
            } else {
                String action = null;

                log.info("Got task=" + task + " mime=" + mime);

                // The action comes from the payload's "type" value and falls back to the "type"
                // data prop when the payload lacks it.
                action = to.getValue("type");
                if (action == null) {
                    action = serviceTO.getDataProp("type", null);
                }

                // Any rule type that RuleTypeEnum classifies as a POI task goes to onPoiTask;
                // unknown strings map to INVALID and fall through to the named actions.
                if (RuleTypeEnum.valueOf(action, RuleTypeEnum.INVALID).isPoiTask()) {
                    onPoiTask(serviceTO, to, action, updateQos);
                    return;
                } else if ("copyDbFiles".equals(action)) {
                    String destinationRoot = to.getValue("destinationRoot", (String) null);
                    serviceMain.copyDbfilesToSdCard(destinationRoot);
                } else if ("copyDbFilesFromSdCard".equals(action)) {
                    String sourceRoot = to.getValue("sourceRoot", (String) null);
                    serviceMain.copyDbfilesFromSdCardToProduction(sourceRoot);
                } else if ("uploadDbFiles".equals(action)) {
                    String destinationUrl = to.getValue("destinationUrl", (String) null);
                    serviceMain.uploadDbFiles(destinationUrl);
                } else if ("retransmitTracking".equals(action)) {
                    // retransmitTracking without "startTs" starts from the beginning of the year
                    // 2000.
                    String startTs = to.getValue("startTs", "2000-01-01T00:00:00Z");
                    String filter = to.getValue("filter", (String) null);
                    serviceMain.retransmitTrackingData(startTs, filter);
                } else if (action.equals(SERVICE_KEY_GETLOG)) {
                    onSendLogging(serviceTO);
                } else if (KEY_CLEAR_CONNECTION_QUEUE.equals(action)) {
                    onClearConnectionQueue(to);
                } else if (KEY_TAKE_CONNECTION_QUEUE.equals(action)) {
                    onTakeFromConnectionQueue(to);
                } else if ("addPoiConfig".equals(action)) {
                    // addPoiConfig, setContainerValue and addInputControl all pass isLastService,
                    // so a batch persists and broadcasts once, at its end.
                    onAddPoiConfig(PoiConfig.parse(to), isLastService);
                } else if ("setContainerValue".equals(action)) {
                    onAddPoiConfig(PoiConfig.parseContainerCSV(to.getValue("_action")), isLastService);
                } else if ("addInputControl".equals(action)) {
                    onAddPoiAttribConfig(PoiAttribConfig.parse(null, PropertyCollection.parseCSVsimple(to.getValue("_action"))), isLastService);
                } else if ("removeInputControl".equals(action)) {
                    onRemovePoiConfig(to);
                } else if ("gps".equals(action)) {
                    log.warn("gps configuration ignored");
                } else if ("setDisplay".equals(action)) {
                    onDisplayScreen(to);
                } else if ("showMsg".equals(action)) {
                    serviceMain.showServerMessage(to);
                } else if ("Str".equals(action) ||
                        "tracking".equals(action)) {
                    onChangeTrackingStatus(to, action);
                } else if ("getCurrentLocation".equals(action)) {
                    // Sends a single position fix tagged with this request's bounce id, including
                    // any JMS reply-to suffix, so the server can match the answer.
                    serviceMain.sendSingleFix(null, bounceId);
                }
                else {
                    log.error("doAction is not implemented for type=" + action);
                }
            }
            return;
        }
    }

    /**
     * Turns a service payload into a PropertyCollection. For the CSV mime it is built from the
     * "data:" props, with the raw CSV stored under "_action". Any other mime is parsed as XML.
     */
    private PropertyCollection _getPropertyCollection(ServiceTO serviceTO) {
        String mime = serviceTO.getMime();
        PropertyCollection to;
        if (mime.equals("application/fennetro.service.csv")) {
            Map<String, String> map = serviceTO.getPropMap("data:", true);
            to = new PropertyCollection(map, false);
            String csv = serviceTO.getData();
            to.put(new PropertyPair("_action", csv));
            log.error("Check code for deprecated mime from server " + serviceTO.getTask() + ": " + mime);
            return to;
        } else {
            to = PropertyCollection.parseXml(serviceTO.getDataBytes());
        }
        return to;
    }

    /**
     * An "_action" starting with "poi=" opens the read-only POI view: the "poi" entry is taken out
     * and the remaining pairs are passed on as a CSV user list. Any other value is used as the
     * name of the screen to bring to the front.
     */
    private void onDisplayScreen(PropertyCollection pc) {
        String action = pc.getValue("_action");
        if (action.startsWith("poi=")) {
            PropertyCollection pc2 = PropertyCollection.parseCSVsimple(action);
            String poiUniqueId = pc2.getValue("poi");
            pc2.remove("poi");
            String usersCsv = pc2.toCSVsimple();
            serviceMain.launchReadOnlyPoi(poiUniqueId, usersCsv);
        } else {
            serviceMain.bringActivityToFront(action);
        }
    }

    /**
     * "true"/"start" starts tracking and "false"/"stop" stops it. In both cases nothing happens
     * when tracking is already in the requested state. Any other value is logged.
     */
    private void onChangeTrackingStatus(PropertyCollection pc, String action) {
        String actionValue = pc.getValue("_action");
        if ("true".equals(actionValue) || "start".equals(actionValue)) {
            log.info("Received config " + action + " action=" + actionValue);
            if (!serviceMain.getTrackingManager().isStarted()) {
                serviceMain.startTrackingNoThrow();
            }
        }
        else if ("false".equals(actionValue) || "stop".equals(actionValue)) {
            log.info("Received config " + action + " action=" + actionValue);
            if (serviceMain.getTrackingManager().isStarted()) {
                serviceMain.stopTracking();
            }
        }
        else {
            log.warn("Received config " + action + " action=" + actionValue + " not implemented");
        }
    }

    /**
     * Stores a POI configuration from the server. Configs without a POI unique id are rejected.
     * Persisting, the refresh broadcast and the status reply happen only when doFireRefreshEvents
     * is set, which processServiceRequest sets for the last service of a batch.
     */
    private void onAddPoiConfig(PoiConfig pc, boolean doFireRefreshEvents) {
        if (pc == null) {
            log.error("Ignore null PoiConfig");
            return;
        }
        String poiUniqueId = pc.getPoiUniqueId();
        if (poiUniqueId == null || poiUniqueId.length() < 1) {
            log.error("Ignoring 'addPoiConfig', poiUniqueId is missing");
            return;
        }
        // Written to the config manager at once, so later services in the same batch can find it,
        // for example an addInputControl.
        serviceMain.getPoiConfigManagerDB().putPoiConfig(pc, true);
        // The "ui.android" UI config decides whether the user is alerted with a beep and a toast.
        boolean notifyUser = pc.getPoiUiConfig("ui.android").isNotifyUserOnReceive();

        // After persisting, the broadcast names the affected POI, and sendConfiguration(null)
        // reports the new state to the server.
        if (doFireRefreshEvents) {
            serviceMain.getPoiConfigManagerDB().persistAsync();
            Intent intent = new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
            intent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS",
                    new String[]{poiUniqueId});
            LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);
            if (notifyUser) FennetroVibrator.beepAck(false);
            sendConfiguration(null);
        }

        // The toast text combines the label title and the build number of the configuration.
        String toastMsg = serviceMain.getContext().getString(R.string.toast_new_poi_config,
                pc.getLabelTitle() + "#" + pc.getConfigBuild());
        if (notifyUser) showToast(toastMsg, Toast.LENGTH_SHORT);

        // The onPoiConfigChange script event is delivered on the calling thread when an account
        // script wrapper exists. Exceptions thrown by the script are printed and swallowed.
        try {
            JsWrapperAndroid jsWrapper = serviceMain.getJsWrapperAndroidAccountProperties();
            if (jsWrapper != null) {
                JsEventBean ebean = new JsEventBean(JsAppBean.instance(), JsEventType.onPoiConfigChange);
                ebean.addAttribute("poiUniqueId", poiUniqueId);
                ebean.setUserObject(pc);
                jsWrapper.onEvent(new Object[]{JsAppBean.instance(), ebean});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The same event is posted once more to the main looper, where exceptions are also
        // swallowed.
        try {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JsWrapperAndroid jsWrapper = serviceMain.getJsWrapperAndroidAccountProperties();
                        JsEventBean ebean = new JsEventBean(JsAppBean.instance(), JsEventType.onPoiConfigChange);
                        ebean.addAttribute("poiUniqueId", poiUniqueId);
                        ebean.setUserObject(pc);
                        jsWrapper.onEvent(new Object[]{JsAppBean.instance(), ebean});
                    } catch (Throwable e2) {
                        e2.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an input-control configuration to the POI config it names. If that config is unknown,
     * the control is dropped and logged. On success the manager persists asynchronously,
     * broadcasts the POI id and reports the configuration to the server.
     */
    private void onAddPoiAttribConfig(PoiAttribConfig icc, boolean doFireRefreshEvents) {
        if (icc == null) {
            log.error("Ignored, PoiAttribConfig is null");
            return;
        }
        PoiConfig poiConfig = serviceMain.getPoiConfigManagerDB().getPoiConfig(icc.getPoiUniqueId());
        if (poiConfig != null) {
            poiConfig.addPoiAttribConfig(icc);
            serviceMain.getPoiConfigManagerDB().persistAsync();
            Intent intent = new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
            intent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS",
                    new String[]{poiConfig.getPoiUniqueId()});
            LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);
            sendConfiguration(null);
        }
        else {
            log.error("FennetroClient/addInputControl: PoiConfig " + icc.getPoiUniqueId() +
                    " is unknown. Dropping InputControlConfig " + icc.getId());
        }
    }

    /**
     * Removes POI configs named in the "_action" CSV. poiUniqueId "*" clears all. Otherwise the id
     * is normalized with PoiKey before removal, with flags for children and parents. The
     * deprecated containerId form is used only when no poiUniqueId is given. The persist,
     * broadcast and status reply at the end run in every case, even after an invalid id.
     */
    private void onRemovePoiConfig(PropertyCollection pc) {
        PropertyCollection pc2 = PropertyCollection.parseCSVsimple(pc.getValue("_action"));
        String containerId = pc2.getValue("containerId", "");
        String poiUniqueId = pc2.getValue("poiUniqueId", "");
        // Defaults when the CSV omits them: POI-in-POI children are deleted, other children are
        // kept, and parent POIs are not included.
        boolean deletePoiInPoiChildren = pc2.getValue("deletePoiInPoiChildren", true);
        boolean deleteAllChildren = pc2.getValue("deleteAllChildren", false);
        boolean poiWithParents = pc2.getValue("poiWithParents", false);
        if (poiUniqueId != null && poiUniqueId.length() > 0) {
            if ("*".equals(poiUniqueId)) {
                serviceMain.getPoiConfigManagerDB().clearPoiConfigs();
                log.info("All PoiConfigs deleted");
            } else {
                PoiKey key = PoiKey.parse(poiUniqueId);
                if (key != null) {
                    String s = key.toPoiUniqueId(true, null);
                    serviceMain.getPoiConfigManagerDB().removePoiConfig(s, deletePoiInPoiChildren, deleteAllChildren,
                            poiWithParents);
                    log.info("PoiConfig " + s + " deleted");
                }
                else {
                    log.error("Invalid poiUniqueId='" + poiUniqueId + "'" + " ignored, PoiConfig not deleted");
                }
            }
        }
        else {
            log.warn("removeInputControl with containerId " + containerId + " is deprecated, use poiUniqueId");
            if ("*".equals(containerId)) {
                serviceMain.getPoiConfigManagerDB().clearPoiConfigs();
            } else {
                serviceMain.getPoiConfigManagerDB().removeAllPoiConfigsByContainerId(containerId);
            }
        }
        // The broadcast carries the poiUniqueId as given, which may be "*" or "" in the
        // containerId case.
        serviceMain.getPoiConfigManagerDB().persistAsync();
        Intent intent = new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
        intent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS",
                new String[]{poiUniqueId});
        LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);
        sendConfiguration(null);
    }

    /**
     * A remove action deletes first, and then the same collection is parsed as GPS data and added.
     * A request may therefore remove tasks and add others in one step.
     */
    private void onPoiTask(ServiceTO serviceTO, PropertyCollection to, String action, UpdateQos updateQos) {
        if (RuleTypeEnum.isRemoveAction(action) == true) {
            onPoiTaskRemove(serviceTO, to, action);
        }
        GpsDatas gpss = GpsDatas.parseFromPropertyCollection(to);
        onPoiTaskAdd(gpss, updateQos);
    }

    /**
     * Each key of the collection is a task guid, except "*", whose value is a CSV filter naming
     * the poiUniqueId whose tasks are all removed. Processing stops at "*", so guids after it are
     * ignored.
     */
    private void onPoiTaskRemove(ServiceTO serviceTO, PropertyCollection to, String action) {
        DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
        PropertyPair[] poiTasks = to.getAll();
        Set<String> guidToRemove = new HashSet<>();

        for (PropertyPair entry : poiTasks) {
            String taskId = entry.getKey();
            if (taskId.equals("*")) {
                Map<String, String> filter = StringPairTokenizer.CSVToMap(entry.getValue());
                String poiUniqueId = filter.get("poiUniqueId");
                log.info(logId() + "Removing all POI tasks for " + poiUniqueId);
                dbClient.getDbGpsData().removePoiTasksByPoiUniqueId(poiUniqueId);
                break;
            } else { //entry is taskId
                guidToRemove.add(taskId);
            }
        }

        log.info("Deleting " + guidToRemove.size() + " POI tasks");
        // Guids that the database reports as deleted are taken out of the set; the rest are
        // broadcast as deleted with no further info. For example, a request for {a, b} where only
        // a was found broadcasts b.
        if (guidToRemove.size() > 0) {
            for (Object deleted : dbClient.getDbGpsData().removePoiTasksByGuid(guidToRemove)) {
                guidToRemove.remove(((PoiDeleteInfo) deleted).guid);
            }

            // guids not found in the database are reported as deleted, too
            List<PoiDeleteInfo> poiToDeleteExplicitly = new ArrayList<>();
            for (String guid : guidToRemove) {
                poiToDeleteExplicitly.add(new PoiDeleteInfo(guid, null, false));
            }

            Intent intent = new Intent();
            intent.setAction("net.fennetro.android.BROADCAST_POIS_DELETED");
            intent.putExtra("net.fennetro.android.EXTRA_DELETED_POIS_JSON", PoiDeleteInfo.toJsonArray(poiToDeleteExplicitly).toString());
            LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);
        }
    }

    /**
     * Updates each POI task only when it already exists locally; unknown guids are not inserted.
     */
    private void onPoiTaskUpdate(ServiceTO serviceTO, GpsDatas gpsDatas) {
        DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();
        Set<String> guids = new HashSet<>();
        for (GpsData gpsData : gpsDatas.getGpsDataArr()) {
            log.info(logId() + "Update POI task " + gpsData.getPoiUniqueId(null) + " " + gpsData.getGuid());
            dbClient.getDbGpsData().updatePoiIfExists(gpsData);
            guids.add(gpsData.getGuid());
        }
    }

    /**
     * Collects configs, guids and the notify flag over several onPoiTaskAdd calls until
     * postProcessPoiAdd flushes them. Access is guarded by synchronizing on the object itself,
     * because the two methods may run on different threads.
     */
    private PoiReceivePostProcessInfo poiReceivePostProcessInfo = new PoiReceivePostProcessInfo();

    /**
     * @return false if the script handler inhibits the reception of the POI
     */
    private boolean fire_onPoiReceived(
            JsWrapperAndroid jswa
            , JsEventType eventType
            , PoiConfig poiConfig
            , GpsData gpsData) {
        // The script sees a full POI bean built from the config and the locally created NMEA
        // state, or a sandbox POI bean when no config exists. Only a returned Boolean false
        // inhibits the POI; any other value and any exception let it through.
        try {
            JsBean poi;
            if (poiConfig != null) {
                ValueHolderContainer container = new ValueHolderContainer(poiConfig,
                        DBGpsData.createEnmeaStateLocalCreated(gpsData, null), null, false);
                poi = new JsPoiBean(container);
            }
            else {
                poi = new net.fennetro.js.sandboxsafe.JsPoiBean(gpsData);
            }

            // The event carries the POI unique id as an attribute and the config as its user
            // object, which may be null.
            JsEventBean ebean = new JsEventBean(JsAppBean.instance(), eventType);
            ebean.addAttribute("poiUniqueId", gpsData.getPoiUniqueId());
            ebean.setUserObject(poiConfig);

            Object o = jswa.onEventDetailed(true, eventType, new Object[]{poi, ebean}).getReturnObject();
            // Objects.equals with the boxed false matches only a Boolean false; null or other
            // types do not.
            if (Objects.equals(false, o)) {
                log.info("Scriptlet inhibit receiption of gpsData " + gpsData.getLogId());
                return false;
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    /**
     * Stores POI tasks received from the server. Each task gets TASK as its sync state when it has
     * none; tasks without a POI unique id, and those a pre-receive script rejects, are removed
     * from gpsDatas. The rest are written in one batch and queued for postProcessPoiAdd. A
     * post-receive script event is then posted to the main thread.
     */
    private void onPoiTaskAdd(GpsDatas gpsDatas, UpdateQos updateQos) {
        DBClient2 dbClient = DBManager2.getInstance(null).getDBClient();

        // Sets keep each config and each guid once, even when several tasks share a config.
        Set<PoiConfig> poiConfigsForBroadcast = new HashSet<>(); //prevents duplicates
        Set<String> gpsDatasForBroadcast = new HashSet<>(); //prevents duplicates

        // An optional "gpsDataDiff" client property, given as JSON, is passed to the database
        // write. Calls without QoS, as from requestLocation, pass no diff.
        String gpsDataDiffJson;
        if (updateQos != null) {
            gpsDataDiffJson = updateQos.getClientProperty("gpsDataDiff", (String) null);
        }
        else {
            gpsDataDiffJson = null;
        }
        GpsDatasDiff gpsDatasDiff = gpsDataDiffJson != null ? GpsDatasDiff.fromJson(gpsDataDiffJson) : null;

        JsWrapperAndroid jswa = serviceMain.getJsWrapperAndroidAccountProperties();
        // Both script hooks are looked up once per batch; without an account script wrapper
        // neither runs.
        boolean pre = jswa == null ? false : jswa.hasJsFunction(JsEventType.onPoiReceivedPre.toString());
        boolean post = jswa == null ? false : jswa.hasJsFunction(JsEventType.onPoiReceivedPost.toString());

        Set<GpsData> onPostCandidates;
        // Rejected tasks are remembered only when both hooks exist, so the post hook can skip
        // them.
        if (pre && post) {
            onPostCandidates = new HashSet<>();
        }
        else {
            onPostCandidates = null;
        }

        boolean doNotify = false;
        for (GpsData gpsData : gpsDatas.getGpsDataArr()) {
            // The TASK default is set before filtering, so even tasks that end up rejected carry
            // it.
            if (!gpsData.hasSyncState()) {
                gpsData.setSyncState(SyncFlagEnum.TASK.toString());
            }

            String poiUniqueId = gpsData.getPoiUniqueId();
            // Tasks without a unique id cannot be matched to a config and are dropped before any
            // script sees them.
            if (poiUniqueId == null || poiUniqueId.length() == 0) {
                // all POIs with missing poiUniqueId are removed
                log.error(logId() + "POI task with missing poiUniqueId ignored: " + gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023));
                gpsDatas.remove(gpsData);
                continue;
            }

            // The config is looked up before the pre hook so the script can see it; it is null for
            // unknown POIs.
            PoiConfig poiConfig = serviceMain.getPoiConfigManagerDB().getPoiConfig(poiUniqueId);

            if (pre) {
                boolean cont = fire_onPoiReceived(jswa, JsEventType.onPoiReceivedPre, poiConfig, gpsData);
                if (!cont) {
                    gpsDatas.remove(gpsData);
                    if (onPostCandidates != null) {
                        onPostCandidates.add(gpsData);
                    }
                    continue;
                }
            }

            // A task with a config is linked to it and counts toward notification only when its
            // Android UI config asks for it. A task without a config always requests notification.
            if (poiConfig != null) {
                poiConfigsForBroadcast.add(poiConfig);
                gpsData.setPoiConfig(poiConfig);
                doNotify = doNotify || poiConfig.getPoiUiConfig("ui.android").isNotifyUserOnReceive();
            }
            else {
                log.warn("Received gpsData without PoiConfig " + poiUniqueId);
                doNotify = true;
            }
            if (log.isDebugEnabled()) log.info(logId() + "Adding POI task " + gpsData.getPoiUniqueId(null) + " " + gpsData.getGuid());
            gpsDatasForBroadcast.add(gpsData.getGuid());
        }

        log.info("Added " + gpsDatasForBroadcast.size() + " poi tasks");

        // Beeps are suppressed when FennetroVibrator reports that vibration is blocked while in
        // the background.
        if (FennetroVibrator.blockVibrationDueToBackground()) {
            doNotify = false;
        }
        // Only tasks still in gpsDatas after filtering are stored.
        if (gpsDatas.size() > 0) {
            dbClient.getDbGpsData().addOrReplacePoisFromServer(gpsDatas.getGpsDataList(), gpsDatasDiff);
        }

        // Adds this batch to the pending summary under the same lock that postProcessPoiAdd holds.
        synchronized (poiReceivePostProcessInfo) {
            poiReceivePostProcessInfo.add(poiConfigsForBroadcast, gpsDatasForBroadcast, doNotify);
        }

        // The post hook runs later on the main thread, over the tasks that remain in gpsDatas.
        // Errors in one task do not stop the others.
        if (post) {
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                for (GpsData gpsData : gpsDatas.getGpsDataArr()) {
                    try {
                        if (onPostCandidates != null && onPostCandidates.contains(gpsData)) {
                            continue; //rejected in pre
                        }
                        PoiConfig poiConfig = serviceMain.getPoiConfigManagerDB().getPoiConfig(gpsData.getPoiUniqueId());
                        fire_onPoiReceived(jswa, JsEventType.onPoiReceivedPost, poiConfig, gpsData);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Flushes the POI tasks collected since the last flush. It shows either a toast or a beep,
     * refreshes the tracking notification, broadcasts the guids and POI ids, and reports the
     * configuration to the server. The whole flush runs under the lock, so no new tasks are added
     * halfway through.
     */
    private void postProcessPoiAdd() {
        synchronized (poiReceivePostProcessInfo) {
            // Nothing has been collected since the last flush.
            if (poiReceivePostProcessInfo.hasData() == false) return;

            // POI ids and distinct label titles come from the configs collected; tasks without a
            // config add a guid but no id or title.
            String[] poiUniqueIds = poiReceivePostProcessInfo.getPoiConfigs().stream()
                    .map(PoiConfig::getPoiUniqueId).toArray(String[]::new);


            Set<String> tracenames = poiReceivePostProcessInfo.getPoiConfigs().stream()
                    .map(PoiConfig::getLabelTitle).collect(Collectors.toSet());

            // The toast names the task count and the titles, cut to 100 characters. For example, 3
            // guids with titles "A" and "B" give a count of 3 and "A,B". The toast is shown only
            // when the user is not alerted with a beep instead.
            if (poiReceivePostProcessInfo.getGpsDataGuids().size() > 0) {
                String traceNameCSV = FennetroConstants.listToCsv(tracenames, ",");
                traceNameCSV = FennetroConstants.trimTailWithElipsis(traceNameCSV, 100);
                String toastMsg = serviceMain.getContext().getString(R.string.toast_new_poi_task,
                        poiReceivePostProcessInfo.getGpsDataGuids().size(), traceNameCSV);
                if (!poiReceivePostProcessInfo.isDoNotifyUser()) {
                    showToast(toastMsg, Toast.LENGTH_SHORT);
                }
            }

            if (poiReceivePostProcessInfo.isDoNotifyUser()) {
                FennetroVibrator.beepAck(false);
            }

            // Refreshes the tracking service's notification.
            serviceMain.getTrackingService().refreshNotification();

            Intent intent = new Intent("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE");
            intent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.GUIDS",
                    poiReceivePostProcessInfo.getGpsDataGuids().toArray(new String[0]));
            intent.putExtra("net.fennetro.android.BROADCAST_INPUTCONFIG_UPDATE_COUNT_INCREASE.POIUNIQUEIDS", poiUniqueIds);
            LocalBroadcastManager.getInstance(FennetroApplication.instance()).sendBroadcast(intent);
            log.info("Added " + poiReceivePostProcessInfo.getGpsDataGuids().size() + " POI tasks, and sent status to server");
            // sendConfiguration runs while the lock is still held, and clear() comes last, so a
            // flush that fails before it keeps the data for the next attempt.
            sendConfiguration(null);
            poiReceivePostProcessInfo.clear();
        }
    }

    /**
     * Clears the outbound connection queue on the server's request; "interactive", which defaults
     * to true, is only logged.
     */
    private void onClearConnectionQueue(PropertyCollection to) {
        boolean interactive = to.getValue("interactive", true);
        if (interactive) {
            log.error("TODO!!!: interactive clearConnectionQueue is not implemented");
        }
        long count = 0;

        I_ZenviVexAccess xbAccess = getZenviVexAccess();
        if (xbAccess != null) {
            // clear() returns how many entries were removed, and only this count is logged.
            count = xbAccess.getQueue().clear();
            log.info("clearConnectionQueue cleared " + count);
        }
    }

    /**
     * Removes up to "numMessages" entries (default 1) from the head of the outbound queue, logging
     * each one. An empty queue logs "nothing to remove" on each remaining round.
     */
    private void onTakeFromConnectionQueue(PropertyCollection to) {
        int numMessages = to.getValue("numMessages", Integer.valueOf(1));
        boolean interactive = to.getValue("interactive", true);
        if (interactive) {
            log.error("TODO!!!: interactive takeConnectionQueue is not implemented");
        }

        for (int i = 0; i < numMessages; i++) {
            I_ZenviVexAccess xbAccess = getZenviVexAccess();
            if (xbAccess != null) {
                try {
                    // The head entry is peeked before removal only so that it can be logged
                    // afterwards.
                    List<I_Entry> list = xbAccess.getQueue().peek(1, -1);
                    if (list.size() == 0) {
                        log.info("Got takeConnectionQueue, nothing to remove");
                    } else {
                        xbAccess.getQueue().remove();
                        I_Entry e = list.get(0);
                        if (e instanceof MsgQueueEntry) {
                            MsgQueueEntry entry = (MsgQueueEntry) list.get(0);
                            log.info("takeConnectionQueue, removed " + entry.toXml());
                        } else {
                            log.info("takeConnectionQueue, removed " + e.getUniqueId());
                        }
                    }
                } catch (ZenviVexException exception) {
                    exception.printStackTrace();
                    log.error("takeConnectionQueue failed:" + exception.toString());
                }
            }
        }
    }

    /**
     * Applies a setSetting request. CSV payloads are rejected. Geofence rule actions add or remove
     * a geofence and return. Every other property pair is matched by key against logLevel,
     * maxLogEntries, trackingRate and clearAll.
     */
    private void onSetSetting(ServiceTO serviceTO) {
        String task = serviceTO.getTask();
        log.info(logId() + "Got " + task);

        if (serviceTO.getMime().equals("application/fennetro.service.csv")) {
            log.error(logId() + "Failed to process SERVICE_KEY_SETSETTING VALUE_RESULTMIME_CSV");
            return;
        }

        PropertyCollection pc = PropertyCollection.parseXml(serviceTO.getDataBytes());
        pc.getValue("hwPasswd");

        String action = pc.getValue("_action");
        String expiresStr = pc.getValue("_expires");
        if (expiresStr != null) {
            IsoDateParser.getDate(expiresStr);
        }

        if (action != null) {
            // Unknown actions map to INVALID and go on to the key loop below.
            RuleTypeEnum rt = RuleTypeEnum.valueOf(action, RuleTypeEnum.INVALID);
            if (rt.equals(RuleTypeEnum.GEOFENCE_ENTER) ||
                    rt.equals(RuleTypeEnum.GEOFENCE_LEAVE)) {
                pc.getValue("geofenceNumber", Integer.valueOf(1)).intValue();

                Geofence geo = Geofence.parseFromGeofenceServerDbTable(pc, rt);
                DBClient2 db = DBManager2.getInstance(null).getDBClient();
                // A geofence is either created or removed according to its parsed flags. Either
                // way the checker reloads from the database and a geometry-update broadcast
                // follows, which is sent even when neither flag is set.
                if (geo.isCreateGeofence()) {
                    db.setGeofence(geo);
                    serviceMain.getGeofenceChecker().refreshGeofences();
                    log.info("Geofence add: " + pc.toCSVsimple());
                    FennetroVibrator.beepAck(false);
                } else if (geo.isRemoveGeofence()) {
                    db.deleteGeofence(geo.getGeometryBase().getGuid());
                    serviceMain.getGeofenceChecker().refreshGeofences();
                    log.info("Geofence remove: " + pc.toCSVsimple());
                    FennetroVibrator.beepAck(false);
                }

                serviceMain.getContext().sendBroadcast(new Intent("net.fennetro.android.BROADCAST_GEOMETRY_UPDATE"));
                return;
            }
        }

        // The setting pairs are processed in collection order.
        PropertyPair[] props = pc.getAll();
        for (int i = 0; i < props.length; i++) {
            PropertyPair settingPair = props[i];
            String key = settingPair.getKey();
            log.info(logId() + "Got " + settingPair.toString());
            if (KEY_LOGLEVEL.equals(key)) {
                String level = settingPair.getValue();
                log.info("Set " + KEY_LOGLEVEL + " " + level);
                // Levels map as ERROR to SEVERE, WARN to WARNING, INFO to INFO and DEBUG to
                // FINEST. Any other value leaves the handler level unchanged.
                if (ERROR_STRING.equals(level)) {
                    JavaLoggingRedirector.fennetroLogHandler.setLevel(Level.SEVERE);
                } else if (WARN_STRING.equals(level)) {
                    JavaLoggingRedirector.fennetroLogHandler.setLevel(Level.WARNING);
                } else if (INFO_STRING.equals(level)) {
                    JavaLoggingRedirector.fennetroLogHandler.setLevel(Level.INFO);
                } else if (DEBUG_STRING.equals(level)) {
                    JavaLoggingRedirector.fennetroLogHandler.setLevel(Level.FINEST);
                }
                continue;
            } else if (KEY_MAXLOGENTRIES.equals(key)) {
                // A missing or unreadable value falls back to 40 log entries.
                int max = settingPair.getValue(Integer.valueOf(4 * 10));
                log.info("Set max log entries " + max);
                JavaLoggingRedirector.fennetroLogHandler.setMaxLogEntries(max);
            } else if ("trackingRate".equals(settingPair.getKey())) {
                String trackingRateCSV = settingPair.getValue();
                boolean storeOnServer = settingPair.isDurable();
                serviceMain.setTrackingRate(trackingRateCSV, storeOnServer);
            } else if (KEY_CLEARALL.equals(settingPair.getKey())) {
                log.error(logId() + "TODO!!!: Clear settings to default");
            } else {
                log.warn(logId() + "Ignoring unknown task " + task + " key=" + key);
            }
        }
    }


    /**
     * Toasts have to be created on the main thread, so the call is posted to ServiceMain's
     * main-thread handler and any failure is printed.
     */
    private void showToast(final String msg, final int duration) {
        //Inject on MainThread:
        serviceMain.getMainThreadHandler().post(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(serviceMain.getContext(), msg, duration).show();
                }
                catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronous publishing to public location buddy topic
     *
     * @param jsonGpsData       Pre-filled JSON-Object of GPS data
     * @param toLoginName       Optional destination login name
     * @param optionalBounceId  Optional bounce id
     * @param doBufferToDeadLetterQueue Whether the message is added to the local message log
     * @return Published JSON-Object as string, or null on error
     */
    public String publishMyPosition(String jsonGpsData, String toLoginName, String optionalBounceId, boolean doBufferToDeadLetterQueue) {
        // Returns null when there is no access object. The message-log entry is written before the
        // publish, so it exists even if publishing later fails.
        I_ZenviVexAccess xbAccess = getZenviVexAccess();
        if (xbAccess == null) return null;

        if (doBufferToDeadLetterQueue) {
            DBManager2.getInstance().getDBClient().getDbMessageLog().addLogEntry(jsonGpsData);
        }

        // The topic is derived from this client's own login name, and the content is typed as POI3
        // JSON version 1.0.
        String topicId = KeyOidParser.getJsonTopicId(getLoginName());

        PublishKey pubKey = new PublishKey(this.getGlobal(), topicId,
                "application/fennetro.poi3+json",
                "1.0");

        PublishQos pubQos = new PublishQos(this.getGlobal());
        // Lifetime -1, persistent and forceDestroy are set on every position message.
        pubQos.setLifeTime(-1);
        pubQos.setPersistent(true);
        pubQos.setForceDestroy(true);

        if (optionalBounceId != null && optionalBounceId.length() > 0) {
            pubQos.addClientProperty("bounce", optionalBounceId);
        }

        // Every position uses nmeaPrio, which is the priority removePoiFromOutboundQueue filters
        // on.
        pubQos.setPriority(nmeaPrio);

        // A non-empty toLoginName adds an EXACT destination for that login; otherwise no
        // destination is added.
        if (toLoginName != null && toLoginName.length() > 0) {
            Destination to = new Destination(toLoginName, "EXACT");
            pubQos.getData().addDestination(to);
        }

        if (log.isDebugEnabled()) log.debug("Sending " + jsonGpsData);
        MsgUnit mu = new MsgUnit(pubKey, jsonGpsData, pubQos);
        try {
            // The send hooks wrap the publish. fireSendSync is false, so postSendSync fires only
            // for an unqueued "OK" return, and a queued return fires postQueued.
            preSendMessageSync(mu);
            PublishReturnQos remark = xbAccess.publish(mu);
            postSendMessageSync(mu, remark, false);

            if (log.isDebugEnabled()) log.debug("Published " + topicId);
            return jsonGpsData;
        } catch (ZenviVexException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A position without a track name is given the current ISO date as its "t" value before being
     * serialized as JSON2023 and published with a message-log entry.
     */
    public String publishMyPosition(GpsData gpsData, String toLoginName, String optionalBounceId) {
        if (gpsData.getTracknameNotNull().length() == 0) {
            String tracknameAutomatic = IsoDateParser.getIsoDateStr(null);
            gpsData.getStd(true).putDirect("t", new GpsDataTrivialValue(tracknameAutomatic));
        }

        GpsDataSerializationOptions options = GpsDataSerializationOptions.JSON2023;
        return publishMyPosition(gpsData.toJsonStr(options), toLoginName, optionalBounceId, /*doBufferToDeadLetterQueue=*/true);
    }

    /**
     * Requests the account with the extra prop "data:oemInfo"="true". Errors and timeouts are
     * logged and dropped; a successful reply goes to ServiceMain.
     */
    public void requestAccountTO() {
        log.debug("Request AccountTO");

        super.requestAccountTO(new I_ResponseDispatcher() {
            @Override
            public void onResponse(RequestInfo requestInfo) {
                if (requestInfo.getException() != null) {
                    log.error("Failed requestAccountInfo: " + requestInfo.getException().toString());
                    return;
                }
                if (requestInfo.isTimedout()) {
                    log.error("Failed requestAccountInfo timedout");
                    return;
                }
                byte[] data = requestInfo.getDataReceivedBytes();
                String csvFlag = requestInfo.getCsvFlag();
                csvFlag = csvFlag == null ? "" : csvFlag;

                AccountTO ato = null;
                // The csv flag tells the mime: PropertyCollection XML when it contains the pc
                // mime, otherwise the default AccountTO format read as UTF-8.
                if (csvFlag.contains("application/fennetro.service.pc")) {
                    PropertyCollection pc = PropertyCollection.parseXml(data);
                    ato = AccountTO.parsePropertyCollection(pc, false, true);
                }
                else {
                    ato = AccountTO.parse(FennetroConstants.toUtf8String(data));
                }
                serviceMain.onAccountTO(ato);
            }
        }, "data:oemInfo", "true");
    }

    /**
     * Fetches one POI by guid from friends' data. The callback is always called exactly once: with
     * (null, error) for a null guid, an exception or a timeout, and otherwise with the first
     * result or null, and an empty message.
     */
    public void requestLocation(final String guid, final BiConsumer<GpsData, String> cb) {
        log.debug("Request Location");

        if (guid == null) {
            cb.accept(null, "guid not defined");
            return;
        }

        ServiceTO sto = new ServiceTO();
        sto.setServiceName("track");
        sto.setTask("getLocations");
        sto.addProp(new PropTO(QueryFilter.getDataFilterKey("allFriendOf"), true));
        sto.addProp(new PropTO(QueryFilter.getDataFilterKey("guidCsv"), guid));
        sto.addProp(new PropTO("resultMime", "application/fennetro.poi3-arr+json"));

        // The request is registered under its bounce id with timeoutSec before it is sent, so a
        // fast reply can still be matched by onServiceResponse.
        String bounceId = dispatcher.convertToSequence(this.getId());
        sto.setBounceId(bounceId);

        dispatcher.registerRequest(bounceId, timeoutSec, new I_ResponseDispatcher() {
            @Override
            public void onResponse(RequestInfo requestInfo) {
                String error = "";
                if (requestInfo.getException() != null) {
                    error = "Failed requestLocation: " + requestInfo.getException().toString();
                }
                else if (requestInfo.isTimedout()) {
                    error = "Failed requestLocation timedout";
                }
                if (error.length() > 0) {
                    log.error(error);
                    cb.accept(null, error);
                    return;
                }

                // A found position is also stored locally as a POI task, with no diff, before the
                // callback runs.
                GpsDatas gpss = GpsDatas.parseOrNull("application/fennetro.poi3-arr+json", requestInfo.getDataReceivedBytes());
                GpsData data = null;
                if (gpss != null && gpss.getFirst() != null) {
                    data = gpss.getFirst();
                    onPoiTaskAdd(gpss, null);
                }
                cb.accept(data, "");
            }
        }, sto);

        if (log.isDebugEnabled()) log.debug("Sending service request " + sto.getTask() + " loginName=" + getLoginName());
        sendServiceTO(sto);
    }

    /**
     * Asks for buddies and friend-of relations; the parsed list goes to ServiceMain, while errors
     * and timeouts are only logged.
     */
    public void requestBuddiesFriendOf() {
        super.requestBuddiesFriendOf(new I_ResponseDispatcher() {
            @Override
            public void onResponse(RequestInfo requestInfo) {
                if (requestInfo.getException() != null) {
                    log.error("Failed requestBuddiesFriendOf: " + requestInfo.getException().toString());
                    return;
                }
                if (requestInfo.isTimedout()) {
                    log.error("Failed requestBuddiesFriendOf timedout");
                    return;
                }
                BuddyListTO buddies = BuddyListTO.parse(requestInfo.getDataReceived());
                serviceMain.onBuddiesFriendOf(buddies);
            }
        });
    }

    /**
     * Asks for permission templates; the parsed list goes to ServiceMain, while errors and
     * timeouts are only logged.
     */
    public void requestPermissionTemplates() {
        super.requestPermissionTemplates(new I_ResponseDispatcher() {
            @Override
            public void onResponse(RequestInfo requestInfo) {
                if (requestInfo.getException() != null) {
                    log.error("Failed requestPermissionTemplates: " + requestInfo.getException().toString());
                    return;
                }
                if (requestInfo.isTimedout()) {
                    log.error("Failed requestPermissionTemplates timedout");
                    return;
                }
                PermissionTemplateListTO templates = PermissionTemplateListTO.parse(requestInfo.getDataReceived());
                serviceMain.onPermissionTemplateList(templates);
            }
        });
    }


    /**
     * Sends the account request; the reply is only checked for errors and timeouts, and its data
     * is not used.
     */
    public void requestAccount() {
        super.requestAccountTO(new I_ResponseDispatcher() {
            @Override
            public void onResponse(RequestInfo requestInfo) {
                if (requestInfo.getException() != null) {
                    log.error("Failed requestAccountTO: " + requestInfo.getException().toString());
                    return;
                }
                if (requestInfo.isTimedout()) {
                    log.error("Failed requestAccountTO timedout");
                    return;
                }
            }
        });
    }

    /**
     * Each attribute which is not null is sent to the server.
     * @return Whether the change request was processed
     */
    public boolean requestUpdateAccountAttributes(String loginName, String alias
            , String firstName, String lastName, String email, String phoneNumber) {
        // Each non-null argument becomes a "data:" prop of a changeAccount request. Only the send
        // status is reported, not the server's answer.
        ServiceTO serviceTO = new ServiceTO();
        serviceTO.setServiceName("account");
        serviceTO.setTaskType("named");
        serviceTO.setTask("changeAccount");
        if (loginName != null) {
            serviceTO.addProp("data:loginName", loginName);
        }
        if (alias != null) {
            serviceTO.addProp("data:alias", alias);
        }
        if (firstName != null) {
            serviceTO.addProp("data:firstName", firstName);
        }
        if (lastName != null) {
            serviceTO.addProp("data:lastName", lastName);
        }
        if (email != null) {
            serviceTO.addProp("data:email", email);
        }
        if (phoneNumber != null) {
            serviceTO.addProp("data:phoneNumber", phoneNumber);
        }

        SendStatusEnum sendState = sendServiceMessage(serviceTO);

        return sendState.isProcessed();
    }

    /**
     * The pairs are wrapped in a PropertyCollection and sent as XML in a changeAccountProperty
     * request for this client's login. Any exception leads to false.
     */
    public boolean requestUpdateAccountProperties(List<PropertyPair> props) {
        ServiceListTO slt = new ServiceListTO();
        try {
            PropertyCollection pc = new PropertyCollection();
            pc.add(props);

            ServiceTO to = new ServiceTO();
            to.setServiceName("account");
            to.setTaskType("named");
            to.setTask("changeAccountProperty");
            to.setMime("application/fennetro.service.pc");
            to.addProp("data:loginName", getLoginName());
            to.setData(pc.toXml());
            slt.addService(to);
            SendStatusEnum sendState = sendServiceMessageThrow(null, slt, true, null);

            return sendState.isProcessed();
        }
        catch (java.lang.Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    /**
     * @param guidCsv The guids of the POIs which shall be deleted on server side
     * @return Whether the deletion request was processed
     */
    public boolean requestDeletePoi(String guidCsv) {
        // The csv of guids is passed unchanged as the "data:filter/guidCsv" prop of
        // removePoiHierarchy.
        ServiceTO serviceTO = new ServiceTO();
        serviceTO.setServiceName("poi");
        serviceTO.setTaskType("named");
        serviceTO.setTask("removePoiHierarchy");
        serviceTO.addProp("data:filter/guidCsv", guidCsv);

        SendStatusEnum sendState = sendServiceMessage(serviceTO);

        return sendState.isProcessed();
    }

    /**
     * Null arguments are left out of the changePassword request instead of being sent empty.
     */
    public boolean requestChangePassword(String loginName, String oldPassword, String newPassword) {
        ServiceTO serviceTO = new ServiceTO();
        serviceTO.setServiceName("account");
        serviceTO.setTaskType("named");
        serviceTO.setTask("changePassword");
        if (loginName != null) {
            serviceTO.addProp("data:loginName", loginName);
        }
        if (oldPassword != null) {
            serviceTO.addProp("data:oldPassword", oldPassword);
        }
        if (newPassword != null) {
            serviceTO.addProp("data:newPassword", newPassword);
        }

        SendStatusEnum sendState = sendServiceMessage(serviceTO);

        return sendState.isProcessed();
    }

    /**
     * Persistent subscription without notifications, marked with "_proxySubscribe". A null or
     * empty topic id is rejected, and subscribe errors are logged.
     */
    public void subscribePackageTopic(String packageTopicId) {
        try {
            if (packageTopicId == null || packageTopicId.length() == 0) {
                log.error("Subscribe on packageTopicId='" + packageTopicId + "' is not possible");
                return;
            }
            SubscribeKey sk = new SubscribeKey(this.glob, packageTopicId);
            SubscribeQos sq = new SubscribeQos(this.glob);
            sq.setMultiSubscribe(false);
            sq.setWantLocal(false);
            sq.setPersistent(true);

            sq.setWantNotify(false);

            sq.addClientProperty("_proxySubscribe", true);

            SubscribeReturnQos rqos = xbAccess.subscribe(sk, sq);
            if (rqos != null && log.isDebugEnabled()) log.debug("Subscribed to " + packageTopicId + " state=" + rqos.getState());
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error("Subscribe on " + packageTopicId + " failed: " + e.toString());
        }
    }

    /**
     * Subscribes to this login's configuration topic, whose messages update() handles through the
     * isCfg branch. No initial update is requested.
     */
    public void subscribeCfg() {
        String loginName = this.getLoginName();
        String cfgTopicId = KeyOidParser.getCfgTopicId(loginName);
        try {
            SubscribeKey sk = new SubscribeKey(this.glob, cfgTopicId);
            SubscribeQos sq = new SubscribeQos(this.glob);
            sq.setMultiSubscribe(false);
            sq.setWantInitialUpdate(false);
            sq.setWantLocal(false);
            sq.setWantUpdateOneway(false);
            sq.setPersistent(true);

            SubscribeReturnQos rqos = xbAccess.subscribe(sk, sq);
            if (rqos != null) {
                if (log.isDebugEnabled()) log.debug("Subscribed to " + cfgTopicId + " state=" + rqos.getState());
            }
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error("Subscribe on " + cfgTopicId + " failed: " + e.toString());
        }
    }

    public ConnectReturnQos getConnectReturnQos() {
        return xbAccess.getConnectReturnQos();
    }

    /**
     * Unsubscribing is skipped while polling, when dead and when not connected. The unsubscribe is
     * allowed to proceed asynchronously without a subscription id.
     */
    public void unSubscribeCfg() {
        final String loginName = this.getLoginName();

        if (xbAccess.isPolling() || xbAccess.isDead()) {
            log.warn("Ignore unSubscribeCfg(" + loginName + ") in polling mode");
            return;
        }

        String cfgTopicId = KeyOidParser.getCfgTopicId(loginName);
        try {
            if (!xbAccess.isConnected()) {
                log.info("UnSubscribe " + cfgTopicId + " not done as disconnected");
                return;
            }

            UnSubscribeKey uk = new UnSubscribeKey(this.glob, cfgTopicId);
            UnSubscribeQos uq = new UnSubscribeQos(this.glob);
            uq.addClientProperty("__asyncUnsubscribeWithoutSubscriptionIdAllowed", true);
            xbAccess.unSubscribe(uk, uq);
            if (log.isDebugEnabled()) log.debug("UnSubscribed " + cfgTopicId);
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error("UnSubscribe on " + cfgTopicId + " failed: " + e.toString());
        }
    }

    /**
     * Sends the current settings with the data prop reason=synchronize.
     */
    boolean sendSynchronizationConfiguration() {
        ServiceTO to = new ServiceTO(null);
        to.setTask(FennetroClient.SERVICE_KEY_GETSETTINGS);
        to.addProp("data:reason", "synchronize");
        return sendConfiguration(to);
    }

    /**
     * Publishes the device status as a getSettings reply to this login's status topic: device
     * info, the last known location and the tracking rate. The props of the request, such as its
     * bounce id, are copied into the reply. Returns false only when publishing throws.
     */
    private boolean sendConfiguration(ServiceTO to) {
        // A null request yields an empty service, and the task defaults to getSettings.
        ServiceTO sendTo = new ServiceTO(to == null ? null : to.getProps());

        if (sendTo.hasTask() == false) {
            sendTo.setTask(SERVICE_KEY_GETSETTINGS);
        }
        log.info(logId() + "Got " + sendTo.getTask());
        boolean dumpPoiState = false;
        boolean cacheDeviceInfo = !"Acme".toLowerCase().contains("acme");

        if (cacheDeviceInfo == false) {
            dumpPoiState = true;
        }
        else if (to != null && to.getDataProp("dumpPoiState", false) == true) {
            dumpPoiState = true;
        }

        // dumpPoiState is passed to ServiceMain, which decides how much POI state goes into the
        // device info.
        PropertyCollection props = new PropertyCollection(serviceMain.getDeviceInfo(dumpPoiState), true);

        // The last known location is added as JSON2023 under "enmea" when one exists, and the
        // tracking rate as CSV when one is set.
        GpsData gpss = Helper.convert(FennetroLocationManager2.getInstance().getLastKnownLocation());
        if (gpss != null) {
            props.put("enmea", gpss.toJsonStr(GpsDataSerializationOptions.JSON2023));
        }

        TrackingRate tr = serviceMain.getTrackingRate();
        if (tr != null) {
            props.put("trackingRate", tr.toCSV());
        }

        sendTo.setResultRaw(props.toXml());
        sendTo.setResultMime("application/fennetro.service.pc");

        String statusTopicId = KeyOidParser.getStatusTopicId(this.getLoginName());
        try {
            // Status messages expire with lifeTime 20000 and forceDestroy, and are sent at low
            // priority.
            PublishQos publishQos = new PublishQos(glob, "<qos><expiration lifeTime='20000' forceDestroy='true'/></qos>");
            publishQos.setPriority(PriorityEnum.LOW_PRIORITY);
            ServiceListTO sendTOs = new ServiceListTO(sendTo);
            sendServiceMessageThrow(statusTopicId, sendTOs, true, publishQos);
        } catch (ZenviVexException exception) {
            log.error("Can't send configuration: " + exception.toString());
            return false;
        }
        return true;
    }

    /**
     * Publishes a single changed setting, as XML, in an updateSettings reply to the status topic;
     * failures are only logged.
     */
    public void sendConfigurationUpdate(PropertyPair pair) {
        ServiceTO sendTo = new ServiceTO();
        sendTo.setTaskType("named");
        sendTo.setTask(FennetroClient.SERVICE_KEY_UPDATESETTINGS);
        sendTo.setResultRaw(pair.toXml());

        String statusTopicId = KeyOidParser.getStatusTopicId(this.getLoginName());
        try {
            PublishQos publishQos = new PublishQos(glob, "<qos><expiration lifeTime='20000' forceDestroy='true'/></qos>");
            ServiceListTO sendTOs = new ServiceListTO(sendTo);
            sendServiceMessageThrow(statusTopicId, sendTOs, true, publishQos);
        } catch (ZenviVexException exception) {
            exception.printStackTrace();
            log.error("Can't send configuration: " + exception.toString());
            return;
        }
    }

    /**
     * Sends the current log lines to the status topic
     *
     * @param to optional ServiceTO whose props are copied into the response
     */
    private void onSendLogging(ServiceTO to) {
        // Publishes the current log lines to the status topic with the getLog task, keeping the
        // request's props.
        ServiceTO sendTo = new ServiceTO(to == null ? null : to.getProps());

        sendTo.setTask(SERVICE_KEY_GETLOG);

        sendTo.setResultRaw(JavaLoggingRedirector.fennetroLogHandler.getLineDump(false));

        String statusTopicId = KeyOidParser.getStatusTopicId(this.getLoginName());
        try {
            PublishQos publishQos = new PublishQos(glob, "<qos><expiration lifeTime='20000' forceDestroy='true'/></qos>");
            ServiceListTO sendTOs = new ServiceListTO(sendTo);
            sendServiceMessageThrow(statusTopicId, sendTOs, true, publishQos);
        } catch (ZenviVexException exception) {
            exception.printStackTrace();
            log.error("Can't send logging: " + exception.toString());
            return;
        }
    }

    /**
     * Persistent subscription to this login's xsms topic with an initial update and oneway
     * delivery; its messages reach update() through the isXsms branch.
     */
    public void subscribeXSMS() {
        String loginName = this.getLoginName();
        String xsmsTopicId = KeyOidParser.getXsmsTopicId(loginName);
        try {
            SubscribeKey sk = new SubscribeKey(this.glob, xsmsTopicId);
            SubscribeQos sq = new SubscribeQos(this.glob);
            sq.setPersistent(true);
            sq.setMultiSubscribe(false);
            sq.setWantInitialUpdate(true);
            sq.setWantLocal(false);
            sq.setWantUpdateOneway(true);

            SubscribeReturnQos rqos = xbAccess.subscribe(sk, sq);
            if (rqos != null) {
                if (log.isDebugEnabled()) log.debug("Subscribed to " + xsmsTopicId + " state=" + rqos.getState());
            }
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error(logId() + "Subscribe on " + xsmsTopicId + " failed: " + e.toString());
        }
    }

    /**
     * Like unSubscribeCfg, but without the extra disconnected check.
     */
    public void unSubscribeXSMS() {
        final String loginName = this.getLoginName();

        if (xbAccess.isPolling() || xbAccess.isDead()) {
            log.warn(logId() + "Ignore unSubscribeXSMS(" + loginName + ") in polling mode");
            return;
        }

        String xsmsTopicId = KeyOidParser.getXsmsTopicId(loginName);
        try {
            UnSubscribeKey uk = new UnSubscribeKey(this.glob, xsmsTopicId);
            UnSubscribeQos uq = new UnSubscribeQos(this.glob);
            uq.addClientProperty("__asyncUnsubscribeWithoutSubscriptionIdAllowed", true);
            xbAccess.unSubscribe(uk, uq);

            log.info(logId() + "UnSubscribed " + xsmsTopicId);
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error(logId() + "UnSubscribe on " + xsmsTopicId + " failed: " + e.toString());
        }
    }

    /**
     * Publishes xsms text to the given login's xsms topic. Returns 1 on success and 0 when
     * publishing throws.
     */
    public int publishXSMS(String xsms, String loginName) {
        String xsmsTopicId = KeyOidParser.getXsmsTopicId(loginName);

        PublishKey pubKey = new PublishKey(this.getGlobal(), xsmsTopicId, "text/xml", "1.0");
        PublishQos pubQos = new PublishQos(this.getGlobal());

        log.info("Sending to " + loginName + ": " + xsms);
        MsgUnit mu = new MsgUnit(pubKey, xsms, pubQos);
        try {
            preSendMessageSync(mu);
            PublishReturnQos remark = getZenviVexAccess().publish(mu);
            postSendMessageSync(mu, remark, false);
            if (log.isDebugEnabled()) log.debug(logId() + "Published " + xsmsTopicId);
            return 1;
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error(logId() + "publishXSMS on " + xsmsTopicId + " '" + xsms + "' failed: " + e.toString());
        }
        return 0;
    }

    /**
     * Sent as the same addBuddies request as requestAddBuddy, with the changed buddy.
     */
    public void requestChangePermission(BuddyTO buddy) {
        requestAddBuddy(buddy);
    }

    /**
     * @param buddy
     * @return Whether change to buddy add was forwarded
     */
    public boolean requestAddBuddy(BuddyTO buddy) {
        // The addBuddies request asks for a task acknowledgement and carries a single buddy in a
        // BuddyListTO.
        ServiceTO serviceTO = new ServiceTO();
        serviceTO.setServiceName("buddy");
        serviceTO.setTaskType("named");
        serviceTO.setTask("addBuddies");
        serviceTO.addProp("taskAck", "true");
        BuddyListTO blto = new BuddyListTO();
        blto.addBuddy(buddy);
        serviceTO.setData(blto.toXml());

        SendStatusEnum sendStatus = sendServiceMessage(serviceTO);
        return sendStatus.isProcessed();
    }

    /**
     *
     * @param buddy
     * @return Whether change to buddy deletion was forwarded
     */
    public boolean requestDeleteBuddy(BuddyTO buddy) {
        // removeBuddies is sent with forceDestroyRelation set.
        ServiceTO serviceTO = new ServiceTO();
        serviceTO.setServiceName("buddy");
        serviceTO.setTaskType("named");
        serviceTO.setTask("removeBuddies");
        serviceTO.addProp("forceDestroyRelation", "true");

        BuddyListTO blto = new BuddyListTO();
        blto.addBuddy(buddy);
        serviceTO.setData(blto.toXml());

        SendStatusEnum sendStatus = sendServiceMessage(serviceTO);
        return sendStatus.isProcessed();
    }

    /**
     * Sends one service with state checking on the default topic; a thrown exception becomes
     * SendStatusEnum.ERROR.
     */
    public SendStatusEnum sendServiceMessage(ServiceTO serviceTO) {
        try {
            return sendServiceMessageThrow(null, new ServiceListTO(serviceTO), true, null);
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.warn(logId() + "Publish failed: " + e.toString());
            return SendStatusEnum.ERROR;
        }
    }

    /**
     * Unlike sendServiceMessage, exceptions are passed to the caller.
     */
    public void sendServiceMessageThrow(ServiceTO serviceTO, boolean checkState) throws ZenviVexException {
        sendServiceMessageThrow(null, new ServiceListTO(serviceTO), checkState, null);
    }

    /**
     * Subscribe on the event topic of the given package
     * @param pc2PcClientCallback optional callback, if null the default update() is used
     * @throws ZenviVexException
     */
    public void subscribePackageEvents(String packageTopicId, I_Callback pc2PcClientCallback) throws ZenviVexException {
        // Topic is packageTopicId + ".event". Without a callback, messages reach this object's
        // update(). Subscribe errors are logged rather than thrown, despite the throws clause.
        String oid = packageTopicId + ".event";
        try {
            SubscribeKey sk = new SubscribeKey(xbAccess.getGlobal(), oid);
            SubscribeQos sq = new SubscribeQos(xbAccess.getGlobal());
            sq.setPersistent(true);
            sq.setMultiSubscribe(false);
            sq.setWantInitialUpdate(false);
            sq.setWantLocal(false);

            if (pc2PcClientCallback != null) {
                xbAccess.subscribe(sk, sq, pc2PcClientCallback);
                log.info(logId() + "Subscribed to topic " + oid);
            } else {
                xbAccess.subscribe(sk, sq);
                log.info(logId() + "Subscribed to " + oid);
            }

        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error("Subscribe on " + oid + " failed: " + e.toString());
        }
    }

    /**
     * Non-persistent subscription that asks for the last 10 messages on subscribe and applies the
     * named access filter. Errors are only logged.
     */
    public void subscribeWeatherEvents(I_Callback pc2PcClientCallback) throws ZenviVexException {
        String oid = "skipper.weather.bodensee.summary";
        try {
            SubscribeKey sk = new SubscribeKey(xbAccess.getGlobal(), oid);
            SubscribeQos sq = new SubscribeQos(xbAccess.getGlobal());
            sq.setPersistent(false);
            sq.setMultiSubscribe(false);
            sq.setWantInitialUpdate(true);
            sq.setWantLocal(false);

            // "Please send the last 10 messages in any case"
            sq.setHistoryQos(new HistoryQos(glob, 10));

            AccessFilterQos filterQos = new AccessFilterQos(
                    glob,
                    "DropIfNotDeliverableUniqueOnly",
                    "1.0", // A version number
                    "_"    // The message content control data
            );

            sq.getData().setFilters(new AccessFilterQos[]{filterQos});

            if (pc2PcClientCallback != null) {
                xbAccess.subscribe(sk, sq, pc2PcClientCallback);
                log.info(logId() + "Subscribed to topic " + oid);
            } else {
                xbAccess.subscribe(sk, sq);
                log.info(logId() + "Subscribed to " + oid);
            }

        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error(logId() + "Subscribe on " + oid + " failed: " + e.toString());
        }
    }

    /**
     * Gives access to the inherited xbAccess field, which may be null.
     */
    private I_ZenviVexAccess getZenviVexAccess() {
        return xbAccess;
    }

    /**
     * Returns -1 when the access object or its queue is missing.
     */
    public int getQueueMaxEntries() {
        if (xbAccess == null) {
            return -1;
        }
        I_Queue q = ((ZenviVexAccess)xbAccess).getQueue();
        if (q == null) {
            return -1;
        }
        return (int)q.getMaxNumOfEntries();
    }

    /**
     * Returns true only when the listener was attached to an existing queue.
     */
    public boolean addStorageSizeListener(I_StorageSizeListener l) {
        if (l == null) {
            return false;
        }
        if (xbAccess == null) {
            return false;
        }
        I_Queue q = ((ZenviVexAccess)xbAccess).getQueue();
        if (q == null) {
            return false;
        }
        q.addStorageSizeListener(l);
        return true;
    }

    /**
     * Returns true only when the listener was registered and has now been removed.
     */
    public boolean removeStorageSizeListener(I_StorageSizeListener l) {
        if (l == null) {
            return false;
        }
        if (xbAccess == null) {
            return false;
        }
        I_Queue q = ((ZenviVexAccess)xbAccess).getQueue();
        if (q == null) {
            return false;
        }
        if (q.hasStorageSizeListener(l)) {
            q.removeStorageSizeListener(l);
            return true;
        }
        return false;
    }

    /**
     * Reports the outbound queue size to the send listener on a new thread, -1 when there is no
     * access or queue. Without a listener nothing is reported. context is passed through to
     * identify the caller.
     */
    public void getQueueNumOfEntries(final String context) {
        new Thread(new Runnable() {

            public void run() {
                try {
                    if (sendListener != null) {
                        ZenviVexAccess xbAccess = (ZenviVexAccess) FennetroClient.this.xbAccess;
                        if (xbAccess == null) {
                            sendListener.queueInfo(context, -1);
                            return;
                        }
                        I_Queue q = xbAccess.getQueue();
                        if (q == null) {
                            sendListener.queueInfo(context, -1);
                            return;
                        }
                        int numOfEntries = (int)q.getNumOfEntries();
                        sendListener.queueInfo(context, numOfEntries);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The session is never destroyed here, whatever clearSession says. The flag is set after
     * shutdown2 and before ServiceMain is told, so callbacks that run afterwards see it set.
     */
    public void shutdown(boolean clearSession) {
        log.warn(logId() + "HACK deactivate destroy session for testing");
        super.shutdown2(/*destroySession*/ false);
        shutdown = true;

        serviceMain.onShutdown();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public boolean isTrySyncMode() {
        return trySyncMode;
    }

    /**
     * Logs the shutdown flag together with the access object's XML state.
     */
    public void logState() {
        log.error("isShutdown = " + isShutdown() + ", " + xbAccess.toXml());
    }

    /**
     * Posts a file or byte array to the portal's REST upload endpoint with the app's login
     * credentials. Byte data takes precedence over the file. Errors while building the request are
     * printed.
     */
    public void performRestFileUpload(final File file, byte[] data, String fileName) {
        try {
            String loginName = FennetroApplication.instance().getLoginName();
            String password = FennetroApplication.instance().getPassword();
            String baseUrl = FennetroApplication.instance().oemProvider.getDynamicOEMString("app_portal_url");
            baseUrl = FennetroConstants.serverNameToUrl(baseUrl);
            // A base that already ends in "/" is used as is; otherwise a "/" is added, so in both
            // cases exactly one slash comes before "io/rest/upload/".
            String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
            url += "io/rest/upload/";
            final RestStandardCient restClient = (RestStandardCient) RestClientFactory.getRestClient();
            final RestHttpRequestData rr = new RestHttpRequestData(url, /*timeout=*/10000L);
            rr.setPOST();
            rr.setLoginName(loginName);
            rr.setPassword(password);
            // The file name defaults to the file's own name only when data is null and a file is
            // given.
            if (data != null) {
                rr.setUploadData(data);
            }
            else if(file != null) {
                rr.setUploadDataStream(new FileInputStream(file));
                if (fileName == null) {
                    fileName = file.getName();
                }
            }
            rr.setUploadFileName(fileName);

            // The request runs on its own thread with a 10000 ms timeout; failures there are only
            // printed.
            new Thread() {
                public void run() {
                    try {
                        restClient.invokeServer(rr);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }.start();

            // Logged right after the thread starts, before the upload has finished.
            log.info("Sent crash report via REST to " + url + " -> see /tmp/FileUploadResource/${loginName}/${date}/" + fileName);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Adapts the reconnect behavior to network changes. When the network returns, the retry delay
     * is set to 5000 ms and a reconnect is forced unless already alive. When the network is lost,
     * polling is forced and the delay grows to 5 * 60 * 1000 = 300000 ms, so no fast retries
     * happen while offline.
     */
    @Override
    public void onNetworkAvailabilityChanged(NetworkAvailabilityManager nam, boolean available, Network lastAvailable) {
        log.info("Network availability changed: available=" + nam.getNetworkAvailable() + ", wifi=" + nam.getWiFiNetworkAvailable() + ", mobile=" + nam.getCellularDataNetworkAvailable());
        try {
            if (xbAccess != null) {
                if (available) {
                    if (xbAccess.getConnectQos() != null && xbAccess.getConnectQos().getAddress() != null) {
                        xbAccess.getConnectQos().getAddress().setDelay(5000L);
                    }
                    if (!xbAccess.isAlive()) {
                        ((ZenviVexAccess) xbAccess).forceReconnectForTesting();
                    }
                }
                else {
                    ((ZenviVexAccess) xbAccess).forcePollingForTesting();
                    if (xbAccess.getConnectQos() != null && xbAccess.getConnectQos().getAddress() != null) {
                        xbAccess.getConnectQos().getAddress().setDelay(5 * 60 * 1000L);
                    }
                }
            }
        }
        catch (Throwable t) {
            // Any failure while switching is logged and ignored.
            log.info("Exceptiong occured during network availability change callback. Ignoring");
        }
    }

}
