/*
 * Connects to a message server through the zenviVex client library and exchanges RTK data over it.
 * Raw base observation bytes go to one fixed topic, rover positions go to a per-device topic, and
 * observation messages that arrive on the fixed topic are passed to an I_RtkData callback. The
 * class is a Thread whose run() only calls connect(), which builds the client properties, creates
 * the access object and registers a connection-state relay and the message callback. xbAccess,
 * glob, connectReturnQos and subscribeReturnQos are state shared by all methods: connect() and the
 * subscribe methods set them, and shutdown() clears two of them. setCompress must be called before
 * connect(), because connect() reads the port and compression setting into the properties.
 */
package net.fennetro.rtk;

import java.util.Properties;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.rtk.reader.I_RtkData;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.FennetroConstants;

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
import org.zenviVex.client.qos.DisconnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.SubscribeReturnQos;
import org.zenviVex.client.qos.UnSubscribeQos;
import org.zenviVex.client.qos.UnSubscribeReturnQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.dispatch.ConnectionStateEnum;

/**
 * Send RTK data (observation data and rover NMEA) to the RTK portal service.
 */
public class ZenviVexPortalSender extends Thread {

    private static Logger log = LoggerFactory.getLogger(ZenviVexPortalSender.class.getSimpleName());

    /**
     * Topic oid used both to publish base observations and to subscribe to them; the update
     * callback in connect() compares each incoming oid against it to decide whether the
     * observation callback gets the bytes.
     */
    public final static String RTCM_TOPIC_ID = "rtcm32-base-observation";
    private Global glob;
    /**
     * Default login when the constructor gets a null or empty name; the login also forms
     * session.name and the fallback rover topic.
     */
    private String loginName = RTK_PUBLISHER;
    private String hostname = "gateway.example";
    /**
     * Chooses port 3412 instead of 3411 and zlib stream compression; it is read only when
     * connect() builds the properties.
     */
    private boolean compress = true;
    /**
     * Null until connect() creates it; isReady() and the publish and subscribe methods test this
     * field.
     */
    private ZenviVexAccess xbAccess;
    /**
     * Non-null once the login call in connect() returns; shutdown() sets it back to null.
     */
    private ConnectReturnQos connectReturnQos;
    /**
     * Non-null means subscribed; it also holds the subscription id that
     * unSubscribeBaseObservationData needs.
     */
    private SubscribeReturnQos subscribeReturnQos;
    private String password = RTK_PUBLISHER_PASSWORD;
    private I_RtkData callback;
    /**
     * Set to true by the constructor, so rover data is serialized as JSON rather than by
     * makeFennetroString.
     */
    private boolean supportsJson;
    /**
     * Wall-clock time of the last rover publish; 0 means none yet, so the first publish is never
     * throttled.
     */
    private long lastPubMillis = 0;
    public static final String RTK_SUBSCRIBER = "rtk-w9-subscriber";
    public static final String RTK_PUBLISHER = "rtk-w9-publisher";
    public static final String RTK_SUBSCRIBER_PASSWORD = "<RTK_SUBSCRIBER_PASSWORD>";
    public static final String RTK_PUBLISHER_PASSWORD = "<RTK_PUBLISHER_PASSWORD>";
    private I_ConnectionStateListener connectionStateListener;
    /**
     * Minimum gap in milliseconds between rover publishes; calls inside the gap return false and
     * send nothing.
     */
    public static final long NMEA_SEND_MILLIS_MAX = 3500;
    /** Set just to log once */
    private boolean ROVERNMEA_isLogged;
    /**
     * Each flag flips on the first successful publish of its kind, so only that publish is logged.
     */
    private boolean OBSERVATION_isLogged;

    /**
     * @param loginName password is taken from loginName if 'RTK_PUBLISHER' or 'RTK_SUBSCRIBER'
     */
    public ZenviVexPortalSender(I_RtkData callback, String loginName, String password, I_ConnectionStateListener connectionStateListener) {
        // The callback may be null; incoming observations are then logged as ignored instead of
        // delivered.
        this.callback = callback;
        if (loginName != null && loginName.length() > 0)
            this.loginName = loginName;
        // An explicit non-empty password wins; otherwise it is chosen by login name. For example,
        // login "rtk-w9-subscriber" with password "" gets the subscriber password, and a null
        // login keeps the publisher login and password.
        if (password != null && password.length() > 0)
            this.password = password;
        else {
            if ("rtk-w9-publisher".equals(this.loginName)) {
                this.password = RTK_PUBLISHER_PASSWORD;
            } else if ("rtk-w9-subscriber".equals(this.loginName)) {
                this.password = RTK_SUBSCRIBER_PASSWORD;
            }
        }
        this.supportsJson = true;
        this.connectionStateListener = connectionStateListener;
    }

    public String getLoginName() {
        return this.loginName;
    }

    /**
     * @return the pubSessionId of the Android device
     */
    public long getPubSessionId() {
        // Taken from DeviceEnum.ANDROID rather than from this instance, and used as the suffix of
        // session.name.
        return DeviceEnum.ANDROID.getPubSessionId();
    }

    public String getHostname() {
        return this.hostname;
    }

    public int getPort() {
        // connect() writes this value into the socket port property.
        if (this.compress)
            return 3412;
        else
            return 3411;
    }

    public String getLogId() {
        // With the defaults and no subscription this gives "rtk-w9-publisher@", then the hostname,
        // then ":3412 compressed".
        String subscribedInfoStr = hasSubscribedBaseObservationData() ? " subscribed for observation ..." : "";
        String compressInfoStr = this.compress ? " compressed" : "";
        return getLoginName() + "@" + this.getHostname() + ":" + this.getPort() + compressInfoStr + subscribedInfoStr;
    }

    /** is ready to publish / receive data */
    public boolean isReady() {
        // The access object is created in connect() before the login call, so this can be true
        // while isConnected() is still false.
        return this.xbAccess != null;
    }

    @Override
    public void run() {
        // Every Throwable is caught. The cause is attached to the access object if one exists, and
        // the listener is told DEAD, so the caller learns of a failed connect through the
        // listener.
        try {
            connect();
        } catch (Throwable th) {
            th.printStackTrace();
            if (this.xbAccess != null)
                this.xbAccess.setUserObject(th);
            if (this.connectionStateListener != null) {
                this.connectionStateListener.reachedDead(ConnectionStateEnum.DEAD, this.xbAccess);
            }
        }
    }

    public void connect() throws ZenviVexException {
        Properties props = new Properties();
        // Verbosity is set both as a system property and in the client properties.
        System.setProperty("property.verbose", "0");
        props.put("property.verbose", "0");
        props.put("useZenviVexClassloader", "false");
        props.put("zenviVex/java.util.logging", "false");
        props.put("zenviVex/jmx/support", "false");
        // Registers the RAM queue and the socket protocol plugins for both outgoing calls and
        // incoming callbacks.
        props.put("QueuePlugin[RAM][1.0]", "org.zenviVex.util.queue.ram.RamQueuePlugin");
        props.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection");
        props.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl");
        // props is new here, so each containsKey guard only keeps a key that was already put
        // above.
        if (!props.containsKey("dispatch/connection/plugin/socket/hostname")) {
            props.put("dispatch/connection/plugin/socket/hostname", this.hostname);
        }
        if (!props.containsKey("passwd")) {
            props.put("passwd", this.password);
        }
        if (!props.containsKey("dispatch/connection/plugin/socket/port")) {
            props.put("dispatch/connection/plugin/socket/port", "" + getPort());
        }
        if (!props.containsKey("dispatch/connection/pingInterval")) {
            props.put("dispatch/connection/pingInterval", "0");
        }
        // Compressed mode asks for zlib stream compression; plain mode sets the compress type to
        // an empty string.
        if (this.compress) {
            if (!props.containsKey("plugin/socket/compress/type"))
                props.put("plugin/socket/compress/type", "zlib:stream");
            if (!props.containsKey("ClientProtocolPlugin[SOCKET][1.0]"))
                props.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection,compress/type=zlib:stream");
            if (!props.containsKey("ClientCbServerProtocolPlugin[SOCKET][1.0]"))
                props.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl,compress/type=zlib:stream");
        }
        else {
            if (!props.containsKey("plugin/socket/compress/type"))
                props.put("plugin/socket/compress/type", "");
        }
        // For example "rtk-w9-publisher/" followed by the Android pubSessionId.
        if (!props.containsKey("session.name"))
            props.put("session.name", this.loginName + "/" + getPubSessionId());
        // Authentication uses the htpasswd client plugin together with the passwd property set
        // here.
        if (!props.containsKey("Security.Client.DefaultPlugin"))
            props.put("Security.Client.DefaultPlugin", "htpasswd,1.0");
        if (!props.containsKey("Security.Client.Plugin[htpasswd][1.0]"))
            props.put("Security.Client.Plugin[htpasswd][1.0]", "org.zenviVex.authentication.plugins.htpasswd.ClientPlugin");
        if (!props.containsKey("dispatch/callback/retries"))
            props.put("dispatch/callback/retries", "0");
        if (!props.containsKey("session.timeout"))
            props.put("session.timeout", "0");
        if (this.password != null)
            props.put("passwd", this.password);
        // Registers a cache queue plugin, while connection queues default to RAM.
        if (!props.containsKey("QueuePlugin[CACHE][1.0]")) {
            String cacheProps = "org.zenviVex.util.queue.cache.CacheQueueInterceptorPlugin,persistentQueue=JDBC,transientQueue=RAM";
            props.put("QueuePlugin[CACHE][1.0]", cacheProps);
        }
        if (!props.containsKey("queue/connection/defaultPlugin")) {
            props.put("queue/connection/defaultPlugin", "RAM,1.0");
        }
        // glob is reused by every key and QoS built later, so publish and subscribe calls depend
        // on connect() having run.
        this.glob = new Global(props);
        this.xbAccess = new ZenviVexAccess(glob);
        // Forwards each of the four state events to the listener given to the constructor, when
        // there is one.
        this.xbAccess.registerConnectionListener(new I_ConnectionStateListener() {
            @Override
            public void reachedAlive(ConnectionStateEnum connectionState_, I_ZenviVexAccess connection) {
                if (connectionStateListener != null) connectionStateListener.reachedAlive(connectionState_, connection);
            }
            @Override
            public void reachedPolling(ConnectionStateEnum currState, I_ZenviVexAccess connection) {
                if (connectionStateListener != null) connectionStateListener.reachedPolling(currState, connection);
            }
            @Override
            public void reachedDead(ConnectionStateEnum currState, I_ZenviVexAccess connection) {
                if (connectionStateListener != null) connectionStateListener.reachedDead(currState, connection);
            }
            @Override
            public void reachedAliveSync(ConnectionStateEnum connectionState_, I_ZenviVexAccess connection) {
                if (connectionStateListener != null) connectionStateListener.reachedAliveSync(connectionState_, connection);
            }
        });
        ConnectQos connectQos = new ConnectQos(glob);
        // Subscribed observation data is handed to the callback; any other incoming message is only
        // logged by its oid here.
        this.connectReturnQos = this.xbAccess.connect(connectQos, new I_Callback() {
            public String update(String cbSessionId, UpdateKey updateKey, byte[] content,
                    UpdateQos updateQos) throws ZenviVexException {
                if (RTCM_TOPIC_ID.equals(updateKey.getOid()) && callback != null)
                    callback.onObservation(content);
                else
                    log.info("Ignoring portal response: " + updateKey.getOid());
                // The same empty string is returned for every message, delivered or ignored.
                return "";
            }
        });
        log.info("ZenviVex", "Connected");
    }

    public boolean isConnected() {
        return this.connectReturnQos != null;
    }

    public boolean publishBaseObservationData(byte[] data) {
        // Returns false without throwing when connect() has not created the access object.
        if (!isReady()) {
            log.info("ZenviVex", "publishBaseObservationData failed, not connected");
            return false;
        }
        // Observation bytes are published with mime type application/sbp on the shared topic.
        PublishKey pk = new PublishKey(glob, RTCM_TOPIC_ID, "application/sbp", "");
        PublishQos pq = new PublishQos(glob);
        // Uses the same non-persistent, volatile QoS as the rover publish.
        pq.setPersistent(false);
        pq.setVolatile(true);
        MsgUnit[] msgs = new MsgUnit[1];
        msgs[0] = new MsgUnit(pk, data, pq);
        try {
            // Oneway send; a library exception is printed and turned into false, and the first
            // success logs the payload as hex.
            this.xbAccess.publishOneway(msgs);
            if (!this.OBSERVATION_isLogged) {
                this.OBSERVATION_isLogged = true;
                log.info("Observation RTK data published (only logged once) topicId=" + RTCM_TOPIC_ID + " -> " + FennetroConstants.toHex(data, ' '));
            }
            return true;
        } catch (ZenviVexException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Publishes the rover position, at most once every NMEA_SEND_MILLIS_MAX milliseconds.
     */
    public boolean publishRoverNmea(final String instanceId, final GpsData gpsData) {
        if (!isReady()) {
            log.info("ZenviVex", "publishRoverNmea failed, not connected");
            return false;
        }
        if (gpsData == null) {
            log.info("ZenviVex", "publishRoverNmea failed, gpsData == null");
            return false;
        }
        final long now = System.currentTimeMillis();
        // Throttle example: last publish at 10000 and now 12000 gives 2000, below 3500, so false.
        // At 13500 the gap is 3500, which is not below the limit, so it publishes. The timestamp
        // is taken before sending, so a failed send also starts a new gap.
        if (this.lastPubMillis > 0) {
            final long millisSinceLastPub = now - this.lastPubMillis;
            if (millisSinceLastPub < NMEA_SEND_MILLIS_MAX) {
                return false;
            }
        }
        this.lastPubMillis = System.currentTimeMillis();
        // Instance id "abc" gives "device.abc.nmea"; a null or empty id falls back to the login,
        // for example "device.rtk-w9-publisher.nmea".
        final String topicId = "device." + (instanceId != null && instanceId.length() > 0 ? instanceId : getLoginName()) + ".nmea";
        final String mime = this.supportsJson ? "application/fennetro.service.gpsdata-obj+json" : "application/fennetro.service.track.tracklist/enmea";
        PublishKey pk = new PublishKey(glob, topicId, mime, "");
        PublishQos pq = new PublishQos(glob);
        pq.setPersistent(false);
        pq.setVolatile(true);
        MsgUnit[] msgs = new MsgUnit[1];
        String content;
        final GpsDataSerializationOptions options = GpsDataSerializationOptions.forMimeType(mime, GpsDataSerializationOptions.JSON2023);
        // The body follows the mime type: the JSON string with the derived options, or the
        // makeFennetroString text.
        if ("application/fennetro.service.gpsdata-obj+json".equals(mime)) {
            content = gpsData.toJsonStr(options);
        }
        else {
            content = gpsData.makeFennetroString();
        }
        msgs[0] = new MsgUnit(pk, content, pq);
        try {
            this.xbAccess.publishOneway(msgs);
            if (!this.ROVERNMEA_isLogged) {
                this.ROVERNMEA_isLogged = true;
                log.info("GPS nmea published (only logged once) topicId=" + topicId);
            }
            return true;
        } catch (ZenviVexException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasSubscribedBaseObservationData() {
        return this.subscribeReturnQos != null;
    }
    
    /**
     * Checks up to 5000 times whether the connection is established.
     */
    public void waitForThreadConnected() {
        // Checks isConnected() 5000 times in a row without pausing, so the wait is bounded by a
        // count rather than by time. On timeout it only logs, so callers should check
        // isConnected() again.
        for(int i=0; i<5000; i++) {
            if (isConnected())
                return;
        }
        log.error("ZenviVex connection not established, timed out");
    }

    public String subscribeBaseObservationData() {
        // Returns null after logging, the same value as a successful subscribe.
        if (this.xbAccess == null) {
            log.error("Not started, no subscribe");
            return null;
        }
        try {
            SubscribeKey sk = new SubscribeKey(glob, RTCM_TOPIC_ID);
            SubscribeQos sq = new SubscribeQos(glob);
            // Asks for oneway updates, one subscription only, and no persistence, notify or local
            // delivery.
            sq.setWantUpdateOneway(true);
            sq.setMultiSubscribe(false);
            sq.setPersistent(false);
            sq.setWantNotify(false);
            sq.setWantLocal(false);
            log.info("SubscribeKey=\n" + sk.toXml());
            log.info("SubscribeQos=\n" + sq.toXml());
            // Storing the result marks the sender as subscribed for getLogId and unsubscribe.
            this.subscribeReturnQos = this.xbAccess.subscribe(sk, sq);
            log.info("Subscribed to " + RTCM_TOPIC_ID);
            return null;
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error(e.getMessage());
            // Returns the error message on failure and null on success.
            return e.getMessage();
        }
    }

    /** Unsubscribes from the observation data, returns the error message or null */
    public String unSubscribeBaseObservationData() {
        try {
            if (this.xbAccess == null) {
                log.error("Not started, no unSubscribe");
                return null;
            }
            // When there is no subscription it does nothing and reports success.
            if (this.subscribeReturnQos == null)
                return null; // Not subscribed
            UnSubscribeKey uk = new UnSubscribeKey(glob, this.subscribeReturnQos.getSubscriptionId());
            UnSubscribeQos uq = new UnSubscribeQos(glob);
            log.info("UnSubscribeKey=\n" + uk.toXml());
            log.info("UnSubscribeQos=\n" + uq.toXml());
            UnSubscribeReturnQos[] arr = this.xbAccess.unSubscribe(uk, uq);
            log.info("UnSubscribe on " + arr.length + " subscriptions done");
            // Cleared only after the unSubscribe call returns; on an exception the old
            // subscription data stays.
            this.subscribeReturnQos = null;
            return null;
        } catch (ZenviVexException e) {
            e.printStackTrace();
            log.error(e.getMessage());
            return e.getMessage();
        }
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
    
    /**
     * Unsubscribes and disconnects
     */
    public void shutdown() {
        // Unsubscribes while the connection still exists, then clears the connected state, then
        // disconnects. xbAccess is kept, so isReady() stays true afterwards.
        unSubscribeBaseObservationData();
        this.connectReturnQos = null;
        DisconnectQos disconnectQos = new DisconnectQos(this.glob);
        if (this.xbAccess != null) 
            this.xbAccess.disconnect(disconnectQos);
    }

}
