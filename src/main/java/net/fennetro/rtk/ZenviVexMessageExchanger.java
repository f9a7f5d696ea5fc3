/*
 * Manages one ZenviVex client session that a base station uses to publish RTCM observation
 * messages and rover positions, and that a rover uses to subscribe to those observations. The
 * thread's run() calls connect(), which builds the client properties, registers a listener that
 * forwards every connection state change to the caller's listener, and repeats the connect attempt
 * until it succeeds, shutdown is requested or the thread is interrupted. Updates that arrive are
 * handed to the I_ObservationData callback as raw bytes. Publishing and subscribing need xbAccess,
 * which only connect() creates. The subscribe reply is stored and later read by getBaseInfo,
 * getCurrentBaseName and getCurrentRtcmTopicId, and shutdown unsubscribes before it disconnects.
 */
package net.fennetro.rtk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import net.fennetro.gis.Coordinate;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.rtk.reader.I_ObservationData;
import net.fennetro.rtk.rover.RoverInfo;
import net.fennetro.rtk.rtcm.RtcmParser1005;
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
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.dispatch.ConnectionStateEnum;

/**
 * Can run on server side to publish RTCM3 observation data.
 * It can also run on client side to subscribe for RTCM3 observation data.
 */
public class ZenviVexMessageExchanger extends Thread {

    /**
     * Default login name, kept when the constructor gets a null or empty loginName; it also
     * decides which default password the constructor picks.
     */
    public final static String RTK_PUBLISHER = "rtk-w9-publisher";
    public final static String RTK_PUBLISHER_PASSWORD = "<publisher-password>";

    
    /**
     * When this login name is passed without a password, the constructor selects the subscriber
     * password.
     */
    public final static String RTK_SUBSCRIBER = "rtk-w9-subscriber";
    public final static String RTK_SUBSCRIBER_PASSWORD = "<subscriber-password>";

    /**
     * Client property key of the RTCM topic id in the SubscribeReturnQos
     */
    public final static String KEY_TOPICID = "oid";

    /**
     * The base name is inherited via SubscribeReturnQos
     */
    public final static String KEY_BASENAME = "base";


    /**
     * Topic oid used both for publishing base observations and for the rover subscription, so both
     * sides must use the same value.
     */
    public final static String RTCM32_TOPIC_ID = "rtcm32-base-observation";

	public final static String D_88662 = "D_88662_BASE";
	
	private static Logger log = LoggerFactory.getLogger(ZenviVexMessageExchanger.class.getSimpleName());

	/**
	 * Read from the RTK_HOSTNAME system property once, when the object is created; it is used as
	 * the socket hostname and in log ids.
	 */
	private String hostname = System.getProperty("RTK_HOSTNAME", "rtcm.gnss-service.example");

    private String hostnameAutossh = "bases.gnss-service.example";

	/**
	 * Selects the default port and the zlib stream settings, so it only takes effect if changed
	 * before connect().
	 */
	private boolean compress = true;

	private String loginName = RTK_PUBLISHER;

    /**
     * Stays -1 unless ROYALBASE_SN yields a number; only a positive value is appended to the
     * session name.
     */
    private int pubSessionId = -1;

	private String password = RTK_PUBLISHER_PASSWORD;

	/**
	 * Starts true; connect() clears it just before the retry loop and shutdown() sets it again to
	 * end that loop.
	 */
	private boolean isShutDown = true;
	private ZenviVexAccess xbAccess;
	private Global glob;
    /**
     * Copied into the ConnectQos during connect(), so entries added afterwards are not sent to the
     * server.
     */
    private Map<String,String> clientProps;

    private I_ObservationData callback;
    private ConnectReturnQos connectReturnQos;
    /**
     * These two flags make the first successful publish of each message kind log once, keeping
     * repeated publishes out of the log.
     */
    private boolean OBSERVATION_isLogged;
    private boolean ROVERNMEA_isLogged;
    /**
     * Non-null while a subscription exists; unSubscribeBaseObservationData clears it only after a
     * successful unsubscribe.
     */
    private SubscribeReturnQos subscribeReturnQos;
    /**
     * Filled by subscribeBaseObservationData or lazily by getBaseInfo, and reset on each new
     * subscription.
     */
    private BaseInfo baseInfoCache;
    private boolean supportsJson;

    private I_ConnectionStateListener connectionStateListener;


	/**
	 * A null or empty password falls back to the default for the two known login names; for any
	 * other name the password keeps the publisher default from its field initializer. Example:
	 * ("rtk-w9-subscriber", null) gives the subscriber password, and ("other", "") keeps the
	 * publisher password.
	 */
	public ZenviVexMessageExchanger(I_ObservationData callback, String loginName, String password, I_ConnectionStateListener connectionStateListener) {
	    this.clientProps = new HashMap<String, String>();
	    this.callback = callback;
		if (loginName != null && loginName.length() > 0)
			this.loginName = loginName;
        if (password != null && password.length() > 0)
            this.password = password;
        else {
            if (RTK_PUBLISHER.equals(this.loginName))
                this.password = RTK_PUBLISHER_PASSWORD;
            else if (RTK_SUBSCRIBER.equals(this.loginName))
                this.password = RTK_SUBSCRIBER_PASSWORD;
        }
        this.supportsJson = true;
        this.connectionStateListener = connectionStateListener;
	}


    /**
     * Set your login name, defaults is "rtk-w9-publisher"
     */
	public void setLoginName(String loginName) {
		// Changing the name later does not change the password, and it must happen before
		// connect() to affect the session name.
		this.loginName = loginName;
	}

    /**
     * Get your login name, defaults is "rtk-w9-publisher"
     */
	public String getLoginName() {
		return this.loginName;
	}

	public String getHostname() {
		return this.hostname;
	}
	
	/**
	 * Must be called before connect(); putting the same key again replaces the earlier value.
	 */
	public void appendClientProperty(String key, String value) {
	    this.clientProps.put(key, value);
	}

	/**
	 * Returns the live map, so changes through it affect what the next connect() sends.
	 */
	public Map<String, String> getClientProps() {
	    return this.clientProps;
	}

	/**
	 * The RTK_PORT system property overrides both cases; without it the port is 3423 with
	 * compression and 3422 without.
	 */
	public int getPort() {
		if (this.compress) return Integer.getInteger("RTK_PORT", 3423);
		else               return Integer.getInteger("RTK_PORT", 3422);
	}

	public String getLogId() {
	    return getLogId(true);
	}

    public boolean isAliveXb() {
        return this.xbAccess != null && this.xbAccess.isAlive();
    }

    /**
     * Builds an id such as "name@host:3423/alive=true/compressed"; the non-verbose form ends after
     * the alive part, and the alive part appears only once xbAccess exists.
     */
    public String getLogId(boolean verbose) {
		String str = getLoginName()+"@"+getHostname()+":"+getPort();
		if (this.xbAccess != null)
		    str += "/alive=" + this.xbAccess.isAlive();
		if (!verbose)
			return str;
		str += isCompress() ? ("/compressed") : "";
		str += hasSubscribedBaseObservationData() ? ("/subscribedForObservation ...") : "";
		return str;
	}
	
	/**
	 * Only checks that connect() has created the access object, not that the connect succeeded, so
	 * publish calls can run while the connection is still being retried.
	 */
	public boolean isReady() {
		return this.xbAccess != null;
	}
	
    /**
     * Any failure from connect() is printed, attached to the access object when one exists, and
     * reported to the listener as DEAD; the access passed along may be null if the failure came
     * before it was created.
     */
    @Override
	public void run() {
		try {
			connect();
		}
		catch (ZenviVexException e) {
			e.printStackTrace();
			if (this.xbAccess != null) this.xbAccess.setUserObject(e);
			if (this.connectionStateListener != null)
			    this.connectionStateListener.reachedDead(ConnectionStateEnum.DEAD, this.xbAccess);
		}
		catch (Throwable e) {
            e.printStackTrace();
            if (this.xbAccess != null) this.xbAccess.setUserObject(e);
            if (this.connectionStateListener != null)
                this.connectionStateListener.reachedDead(ConnectionStateEnum.DEAD, this.xbAccess);
        }
	}


	/**
	 * Blocks the calling thread until connected, shut down or interrupted. Every setting goes into
	 * a fresh Properties object, so the containsKey checks only see keys this method has already
	 * put.
	 */
	public void connect() throws ZenviVexException {
		Properties props = new Properties();
		// Sets a JVM-wide system property, so it also affects other code in the same process.
		System.setProperty("property.verbose", "0");
		props.put("property.verbose", "0"); // client side
		props.put("useZenviVexClassloader", "false");
		props.put("zenviVex/java.util.logging", "false");
		props.put("zenviVex/jmx/support", "false");
		props.put("QueuePlugin[RAM][1.0]", "org.zenviVex.util.queue.ram.RamQueuePlugin");

		// add socket protocol support:
		props.put("ClientProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketConnection");
		props.put("ClientCbServerProtocolPlugin[SOCKET][1.0]", "org.zenviVex.client.protocol.socket.SocketCallbackImpl");

		// Hostname, password and port come from this object's fields; the port follows the current
		// compress flag through getPort().
		if (!props.containsKey("dispatch/connection/plugin/socket/hostname"))
			props.put("dispatch/connection/plugin/socket/hostname", this.hostname);

		if (!props.containsKey("passwd"))
		    props.put("passwd", this.password);

		if (!props.containsKey("dispatch/connection/plugin/socket/port"))
		    props.put("dispatch/connection/plugin/socket/port", ""+getPort());
		
		if (!props.containsKey("dispatch/connection/pingInterval"))
		    props.put("dispatch/connection/pingInterval", "0");

		// With compression the socket uses the "zlib:stream" type; without it the type is set to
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

		// The session name is the login name, optionally followed by "/" and the ROYALBASE_SN
		// value read through Global or the environment. A value of 0 or less leaves only the login
		// name.
		if (!props.containsKey("session.name")) {
		    String sessionBasename = this.loginName;
		    String nameEnv0 = Global.instance().get("ROYALBASE_SN", System.getenv("ROYALBASE_SN"), null, null);
		    if (nameEnv0 != null && nameEnv0.length() > 0)
		        this.pubSessionId = FennetroConstants.toInteger(nameEnv0, this.pubSessionId);
		    if (this.pubSessionId > 0)
		        props.put("session.name", sessionBasename + "/" + this.pubSessionId); // like "rtk-w9-publisher/5"
		    else 
		        props.put("session.name", sessionBasename);
		}
        if (!props.containsKey("Security.Client.DefaultPlugin"))
            props.put("Security.Client.DefaultPlugin", "htpasswd,1.0");

        if (!props.containsKey("Security.Client.Plugin[htpasswd][1.0]"))
            props.put("Security.Client.Plugin[htpasswd][1.0]", "org.zenviVex.authentication.plugins.htpasswd.ClientPlugin");
		
		// Zero callback retries and a zero session timeout are set, along with a limit of 10000
		// sessions.
		if (!props.containsKey("dispatch/callback/retries"))
		    props.put("dispatch/callback/retries", "0");

        if (!props.containsKey("session.timeout"))
            props.put("session.timeout", "0");

		if (!props.containsKey("session.maxSessions"))
		    props.put("session.maxSessions", "10000");

        if (this.password != null)
            props.put("passwd", this.password);

        if (!props.containsKey("QueuePlugin[CACHE][1.0]"))
            props.put("QueuePlugin[CACHE][1.0]", "org.zenviVex.util.queue.cache.CacheQueueInterceptorPlugin,persistentQueue=JDBC,transientQueue=RAM");
        
        if (!props.containsKey("queue/connection/defaultPlugin"))
            props.put("queue/connection/defaultPlugin", "RAM,1.0");

		// Global must be built from the finished properties before the access object is created,
		// since the access object is constructed from it.
		this.glob = new Global(props);

		this.xbAccess = new ZenviVexAccess(this.glob);

        // The forwarder reads the listener field on every event, so a null listener simply drops
        // the event.
        this.xbAccess.registerConnectionListener(new I_ConnectionStateListener() {
            @Override
            public void reachedAlive(ConnectionStateEnum cse, I_ZenviVexAccess conn) {
                if (ZenviVexMessageExchanger.this.connectionStateListener != null)
                    ZenviVexMessageExchanger.this.connectionStateListener.reachedAlive(cse, conn);
            }
            @Override
            public void reachedPolling(ConnectionStateEnum cse, I_ZenviVexAccess conn) {
                if (ZenviVexMessageExchanger.this.connectionStateListener != null)
                    ZenviVexMessageExchanger.this.connectionStateListener.reachedPolling(cse, conn);
            }
            @Override
            public void reachedDead(ConnectionStateEnum cse, I_ZenviVexAccess conn) {
                if (ZenviVexMessageExchanger.this.connectionStateListener != null)
                    ZenviVexMessageExchanger.this.connectionStateListener.reachedDead(cse, conn);
            }
            @Override
            public void reachedAliveSync(ConnectionStateEnum cse, I_ZenviVexAccess conn) {
                if (ZenviVexMessageExchanger.this.connectionStateListener != null)
                    ZenviVexMessageExchanger.this.connectionStateListener.reachedAliveSync(cse, conn);
            }
        });

		// The collected client properties travel with this QoS to the server at login.
		ConnectQos qos = new ConnectQos(this.glob);

        Iterator<Map.Entry<String,String>> it = this.clientProps.entrySet().iterator();
        for (; it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            qos.getData().addClientProperty(entry.getKey(), entry.getValue());
        }

		// Cleared before the loop so that a shutdown() from another thread can stop the retries.
		this.isShutDown = false;

		// Retry every 5 seconds until connected or shut down
		while (!this.isShutDown && this.connectReturnQos == null) {
			try {
				// Each update passes only the content bytes to the observation callback, ignores
				// the key and QoS, and returns an empty string as the reply.
				this.connectReturnQos = this.xbAccess.connect(qos, new I_Callback() {
					
					@Override
					public String update(String cbSessionId, UpdateKey updateKey, byte[] content,
							UpdateQos updateQos) throws ZenviVexException {

						if (ZenviVexMessageExchanger.this.callback != null) {
						    ZenviVexMessageExchanger.this.callback.onObservation(content);
                        }
						return "";
					}				
				});
				break;
			}
			catch (ZenviVexException e) {
				log.warn(e.getMessage());
				// A failed attempt is logged and retried after 5000 ms; an interrupt ends the loop
				// with connectReturnQos still null, so isConnected() stays false.
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e1) {
					break;
				}
			}
		}
	}

	public boolean isConnected() {
	    return this.connectReturnQos != null;
	}

	/**
	 * Publishes the raw RTCM bytes together with the base position. If the bytes parse as a valid
	 * message, latitude, longitude and geoid height come from the message; otherwise all three
	 * come from the arguments. The ellipsoid height always comes from the argument. If parsing
	 * throws, only base.id is attached. Returns the parser, or null if its construction failed,
	 * even when publishing fails.
	 */
	public RtcmParser1005 publishBaseObservationData(byte[] rtcmData, double baseLat, double baseLon, double baseHeightGeoidM, double baseHeightEllipsoidM) {
		if (!isReady()) {
			log.info(getLogId() + " publishBaseObservationData failed, not connected");
			return null;
		}
		PublishKey publishKey = new PublishKey(this.glob, RTCM32_TOPIC_ID, "application/sbp", "");
	
		PublishQos publishQos = new PublishQos(this.glob);
		// The message is neither persistent nor held, as it is marked volatile.
		publishQos.setPersistent(false);
		publishQos.setVolatile(true);
		// Every published message carries the login name as "base.id", next to the "base.*"
		// position properties added below.
		publishQos.addClientProperty(KEY_BASENAME + ".id", getLoginName());
		RtcmParser1005 result = null;
		try {
            result = new RtcmParser1005(false, getLoginName());
            result.readMessage(rtcmData);
            if (result.isValid()) {
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.LAT,         result.getLat());
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.LON,         result.getLon());
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.H_GEOID_M,   result.getH());
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.H_ELLISPOID_M, baseHeightEllipsoidM);
            }
            else {
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.LAT,         baseLat);
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.LON,         baseLon);
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.H_GEOID_M,   baseHeightGeoidM);
                publishQos.addClientProperty(KEY_BASENAME + "." + BaseInfo.H_ELLISPOID_M, baseHeightEllipsoidM);
            }
        } catch (Throwable e) {
            log.warn("Can't parse RTCM data: " + e.toString());
        }
	
		MsgUnit msgUnit = new MsgUnit(publishKey, rtcmData, publishQos);
		MsgUnit[] msgUnitArr = new MsgUnit[] { msgUnit };
	
		try {
			this.xbAccess.publishOneway(msgUnitArr);
			if (!this.OBSERVATION_isLogged) {
				this.OBSERVATION_isLogged = true;
				log.info(getLogId() + " Observation RTK data published (only logged once) topicId=" + RTCM32_TOPIC_ID + " -> " + FennetroConstants.toHex(rtcmData, ' '));
			}
			return result;
		} catch (ZenviVexException e) {
			e.printStackTrace();
		}
		return result;
	}


    /**
     * The topic is "device.<id>.nmea", where the id falls back to the login name; for example, a
     * null deviceName with login "rtk-w9-publisher" gives "device.rtk-w9-publisher.nmea". Returns
     * true only when the one-way publish does not throw.
     */
    public boolean publishRoverNmea(String deviceName, GpsData gpsData) {
        if (!isReady()) {
            log.info(getLogId() + " publishRoverNmea failed, not connected");
            return false;
        }
        if (gpsData == null) {
            log.info(getLogId() + " publishRoverNmea failed, gpsData == null");
            return false;
        }
        String deviceId = (deviceName == null || deviceName.length() <= 0) ? getLoginName() : deviceName;
        String ROVER_NMEA_TOPIC = "device." + deviceId + ".nmea";

        // supportsJson is set to true in the constructor, so the JSON mime type is chosen; the
        // other type publishes makeFennetroString() instead.
        String mimeType = (this.supportsJson ? "application/fennetro.service.gpsdata-obj+json" : "application/fennetro.service.track.tracklist/enmea");
        PublishKey publishKey = new PublishKey(this.glob, ROVER_NMEA_TOPIC, mimeType, "");
    
        PublishQos publishQos = new PublishQos(this.glob);
        publishQos.setPersistent(false);
        publishQos.setVolatile(true);

        // The serialization options follow the chosen mime type, with JSON2023 as the fallback.
        GpsDataSerializationOptions options = GpsDataSerializationOptions.forMimeType(mimeType, GpsDataSerializationOptions.JSON2023);
        String str = "application/fennetro.service.gpsdata-obj+json".equals(mimeType) ? gpsData.toJsonStr(options) : gpsData.makeFennetroString();

        MsgUnit msgUnit = new MsgUnit(publishKey, str, publishQos);
        MsgUnit[] msgUnitArr = new MsgUnit[] { msgUnit };
    
        try {
            this.xbAccess.publishOneway(msgUnitArr);
            if (!this.ROVERNMEA_isLogged) {
                this.ROVERNMEA_isLogged = true;
                log.info(getLogId() + " GPS nmea published (only logged once) topicId=" + ROVER_NMEA_TOPIC);
            }
            return true;
        } catch (ZenviVexException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasSubscribedBaseObservationData() {
        return this.subscribeReturnQos != null;
    }

    /**
     * Polls isConnected() up to 5000 times with 1 ms sleeps, so it waits at least about five
     * seconds. On timeout or interrupt it only logs an error and returns, so callers must check
     * isConnected() themselves.
     */
    public void waitForThreadConnected() {
        for (int i=0; i < 5000; i++) {
            if (isConnected())
                return;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        log.error(getLogId() + " ZenviVex connection not established, timed out");
    }

	/**
	 * Returns null after a successful subscribe and also when the access object or roverInfo is
	 * missing; it returns the exception message only when the subscribe call itself fails.
	 */
	public String subscribeBaseObservationData(RoverInfo roverInfo) {
		if (this.xbAccess == null) {
			log.error(getLogId() + " Not started, no subscribeBaseObservationData");
			return null;
		}

        if (roverInfo == null) {
            log.error(getLogId() + " No RoverInfo provided, no RTK subscription!");
            return null;
		}

		try {
            SubscribeKey subKey = new SubscribeKey(this.glob, RTCM32_TOPIC_ID);
            SubscribeQos subQos = new SubscribeQos(this.glob);
            // Requests one-way updates with a single subscription, no notifications and no local
            // delivery.
            subQos.setWantUpdateOneway(true);
            subQos.setMultiSubscribe(false);
            subQos.setPersistent(false);
            subQos.setWantNotify(false);
            subQos.setWantLocal(false);

            // Lets the RoverInfo add its own properties to the subscribe QoS data before the
            // request is sent.
            roverInfo.injectSusbscribeQos(subQos.getData());

            this.subscribeReturnQos = this.xbAccess.subscribe(subKey, subQos);
            // The cache is reset so that base data from an earlier subscription is never returned.
            // It is then filled from the reply property keyed by the BaseInfo class name, but only
            // when that property is JSON.
            this.baseInfoCache = null;
            String baseJson = this.subscribeReturnQos.getData().getClientProperty(BaseInfo.class.getName(), "");
            if (FennetroConstants.isJson(baseJson)) {
                this.baseInfoCache = BaseInfo.parseJson(baseJson);
            }

            // A missing or invalid base name still leaves the subscription in place; it is only
            // logged as a warning with "NO match". '<' is escaped in the QoS XML.
            if (this.baseInfoCache != null && this.baseInfoCache.isValidBaseName()) {
                log.info(getLogId() + " Subscribed to " + subKey.getOid() + "\n" + ReplaceVariable.replaceAll(subQos.toXml(), "<", "&lt;"));
            }
            else {
                log.warn(getLogId() + " Subscribed to " + subKey.getOid() + " with NO match\n" + ReplaceVariable.replaceAll(subQos.toXml(), "<", "&lt;"));
            }
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error(e.getMessage());
			return e.getMessage();
		}
		return null;
	}

    /**
     * Reads the "base" client property of the subscribe reply, and returns an empty string while
     * not subscribed.
     */
    public String getCurrentBaseName() {
        if (this.subscribeReturnQos == null)
            return "";
        return this.subscribeReturnQos.getData().getClientProperty(KEY_BASENAME, "");
    }


    /**
     * Coordinate takes longitude first, then latitude and orthometric height; any failure gives
     * null.
     */
    public Coordinate getBaseLocation() {
        BaseInfo bi = getBaseInfo();
        if (bi == null)
            return null;
        try {
            return new Coordinate(bi.getLon(), bi.getLat(), bi.getHeightOrthoM());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tries, in order, the cache, the JSON reply property and finally a parse of all reply client
     * properties; each result is cached, and an exception gives null.
     */
    public BaseInfo getBaseInfo() {
        if (this.baseInfoCache != null)
            return this.baseInfoCache;
        if (this.subscribeReturnQos == null)
            return null;
        try {
            String baseJson1 = this.subscribeReturnQos.getData().getClientProperty(BaseInfo.class.getName(), "");
            if (baseJson1 != null && baseJson1.length() > 0) {
                this.baseInfoCache = BaseInfo.parseJson(baseJson1);
                return this.baseInfoCache;
            }
            this.baseInfoCache = BaseInfo.parse(getLoginName(), this.subscribeReturnQos.getData(), null, "");
            return this.baseInfoCache;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the "oid" client property of the subscribe reply, and returns an empty string while
     * not subscribed.
     */
    public String getCurrentRtcmTopicId() {
        if (this.subscribeReturnQos == null)
            return "";
        return this.subscribeReturnQos.getData().getClientProperty(KEY_TOPICID, "");
    }

    /**
     * Returns null on success and when there is nothing to unsubscribe. On failure it returns the
     * error message and keeps subscribeReturnQos, so a later call can retry.
     */
    public String unSubscribeBaseObservationData() {
        try {
            if (this.xbAccess == null) {
                log.error(getLogId() + " Not started, no unSubscribeBaseObservationData");
                return null;
            }

            if (this.subscribeReturnQos == null)
                return null;
            UnSubscribeKey subKey;
            subKey = new UnSubscribeKey(this.glob, this.subscribeReturnQos.getSubscriptionId());
            UnSubscribeQos subQos = new UnSubscribeQos(this.glob);

            this.xbAccess.unSubscribe(subKey, subQos);
            log.info(getLogId() + " UnSubscribe on " + this.subscribeReturnQos.getSubscriptionId() + " done");
            this.subscribeReturnQos = null;
        } catch (ZenviVexException e) {
            log.warn(e.getMessage());
            return e.getMessage();
        }
        catch (Throwable e) {
            e.printStackTrace();
            log.error(e.getMessage());
            return e.getMessage();
        }
        return null;
    }

    public boolean isCompress() {
		return this.compress;
	}

	/**
	 * Only affects a later connect(), because the port and compression settings are read there.
	 */
	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	/**
	 * Sets the shutdown flag first so a connect loop running on another thread stops retrying. It
	 * then unsubscribes and clears connectReturnQos so isConnected() reports false before
	 * disconnecting. Errors are logged and not rethrown.
	 */
	public void shutdown() {
		try {
			this.isShutDown = true;
			unSubscribeBaseObservationData();
			this.connectReturnQos = null;
			DisconnectQos dq = new DisconnectQos(this.glob);
			if (this.xbAccess != null) {
			    this.xbAccess.disconnect(dq);
			}
		} catch (Throwable e) {
		    log.warn(e.getMessage());
			e.printStackTrace();
		}
	}

}
