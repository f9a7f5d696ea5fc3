/*
 * Connects one client to a zenviVex server and runs service requests, subscriptions and publishes
 * over that connection. Connection properties are collected into a Global before init creates the
 * access object, and most methods need that object to be non-null. Request methods register a
 * bounce id with the shared RequestResponseDispatcher singleton before they publish, and update()
 * hands each incoming message to that dispatcher, keyed by bounce id or subscription id. Parsed
 * schemes are turned into publish, subscribe, unsubscribe, get or erase calls. Static helpers wrap
 * results and exceptions into service-list XML, and the connection-state callbacks keep the
 * reachedAliveSync flag.
 */
package net.fennetro.client;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fennetro.devices.DeviceEnum;
import net.fennetro.genui.PoiConfig;
import net.fennetro.genui.PoiConfigManager;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.report.QueryReport;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.request.RequestResponseDispatcher;
import net.fennetro.schema.I_SchemaInvoker;
import net.fennetro.schema.SchemeParser;
import net.fennetro.schema.TopicIdPoiAttribConfigList;
import net.fennetro.util.Base64;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.CountDownLatchFennetro;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyCollections;
import net.fennetro.util.QueryFilter;
import net.fennetro.util.TransferInfo;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;
import net.fennetro.working.RegelarbeitszeitManager;
import net.fennetro.xbservice.KeyOidParser;
import net.fennetro.xbservice.PropTO;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.I_Callback;
import org.zenviVex.client.I_ConnectionStateListener;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.EraseKey;
import org.zenviVex.client.key.GetKey;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.key.UnSubscribeKey;
import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.EraseQos;
import org.zenviVex.client.qos.EraseReturnQos;
import org.zenviVex.client.qos.GetQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.PublishReturnQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.SubscribeReturnQos;
import org.zenviVex.client.qos.UnSubscribeQos;
import org.zenviVex.client.qos.UnSubscribeReturnQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.def.MethodName;
import org.zenviVex.util.def.PriorityEnum;
import org.zenviVex.util.dispatch.ConnectionStateEnum;
import org.zenviVex.util.property.Property;
import org.zenviVex.util.qos.AccessFilterQos;
import org.zenviVex.util.qos.HistoryQos;
import org.zenviVex.util.qos.QueryQosData;
import org.zenviVex.util.qos.QuerySpecQos;
import org.zenviVex.util.qos.address.Destination;

/**
 * Base client on one zenviVex connection. It builds service requests, subscriptions and
 * publishes, and routes incoming updates to the shared RequestResponseDispatcher by bounce or
 * subscription id.
 */
public class FennetroClientBase implements I_SchemaInvoker, I_ConnectionStateListener, I_Callback {
	private static Logger log = LoggerFactory.getLogger(FennetroClientBase.class);
	/**
	 * Static and shared by all instances, and raised once per constructor call. logId prints its
	 * current value, so every instance shows the number of instances created so far, not a number
	 * of its own.
	 */
	protected static int instanceCounter = 0;
	
	/**
	 * Client property key that carries a GpsData guid on the persistent publishes of
	 * publishTransferInfoToDB and addPoiHierarchy.
	 */
	public static final String CLIENTPROP_GUID = "guid_GpsData";
	public static final String CLIENTPROP_NICENAME = "niceName_GpsData";
	
	/**
	 * Null until init runs. shutdown2 replaces it with a new unconnected instance rather than
	 * null, so isInitialized turns false while later calls still find an object.
	 */
	protected I_ZenviVexAccess xbAccess;
	/**
	 * init builds this from the given properties. It keeps the existing Global only when init is
	 * called again with null properties.
	 */
	protected Global glob;
	/**
	 * The process-wide dispatcher singleton, set in init. update() drops every message while it is
	 * still null.
	 */
	protected RequestResponseDispatcher dispatcher;
	/**
	 * Set to 600 seconds (10 * 60) in init. It is the registration timeout for most bounce-id
	 * requests here, but not for reports (120 s) or scheme requests (the scheme's own timeout).
	 */
	protected int timeoutSec;

	/**
	 * True only between a reachedAliveSync callback and the next polling, dead or alive callback.
	 * In this class it is read only for a log line in invokeSchemeUnSubscribe.
	 */
	protected boolean reachedAliveSync;
	
	/**
	 * Subclasses create instances. The constructor only counts them, and nothing is usable until
	 * init or initLocalhost has run.
	 */
	protected FennetroClientBase() {
		instanceCounter++;
	}
	
	/**
	 * Resolves the host name "xbhost" and accepts it as a test machine when the address text
	 * contains one of three fixed patterns. contains() matches anywhere in the string, not only at
	 * the start. Inet4Address.getByName is the inherited InetAddress.getByName, so the lookup is
	 * not limited to IPv4. An unresolvable name or any other address returns false and prints a
	 * reason to stderr.
	 */
	public static boolean isTestPC() {
		try {
			final InetAddress inetAddress = Inet4Address.getByName("xbhost");
			final String ip = inetAddress.getHostAddress();
			if (ip.contains("192.168.") || ip.contains("127.0.") || ip.contains("203.0.113.119")) {
				System.out.println("OK, assuming test environment: " + inetAddress.toString());
				return true;
			}
			System.err.println("ERROR: Can't run test in productive environment, skipped!");
		} catch (UnknownHostException e) {
			System.err.println("ERROR: No xbhost in /etc/hosts, test is skipped! " + e.toString());
		}
		return false;
	}
	
	/**
	 * Value update() returns when a message was consumed, either by the regelarbeitszeit hook or
	 * by a matching dispatcher registration. Every other path returns null.
	 */
	public static final String REQUEST_DISPATCHED = "DISPATCHED";
	/**
	 * Callback for every message the server delivers on this connection. Non-OK qos and updates
	 * after shutdown are dropped. Regelarbeitszeit list topics go to onRegelarbeitszeitPoi.
	 * Everything else is handed to the dispatcher with a routing key and a user-data map, and the
	 * return value says whether some registration took it.
	 */
	@Override
	public String update(String cbSessionId, UpdateKey updateKey, byte[] content, UpdateQos qos) throws ZenviVexException {
		// Updates whose qos state is not OK are dropped silently, with no log and no dispatch.
		if (!qos.isOk())
			return null;
		
		// Callbacks can still arrive while the connection is closing. Once it is not connected or
		// is dead, messages are ignored instead of reaching handlers that may already be gone.
		if (!xbAccess.isConnected() || xbAccess.isDead()) {
			log.info(logId() + "Ignoring update message " + updateKey.getOid() + " from server, we are shutdown");
			return null;
		}
		
		final String topicId = updateKey.getOid();
		final boolean isPtP = qos.isPtp();
		
		final String sender = qos.getSender().getAbsoluteName();
		final String subId = qos.getSubscriptionId();
		
		// Topics ending in this suffix are offered to the hook first. The base hook returns true
		// for them, so with the base class they never reach the dispatcher.
		if (topicId.endsWith(".PoiAttribConfigList.listsync_regelarbeitszeit")) {
			final String content2 = FennetroConstants.toUtf8String(content);
			// The company is the text between the first 8 characters and ".PoiAttribConfigList.".
			// For example "company.acme.PoiAttribConfigList.listsync_regelarbeitszeit" gives
			// "acme". If the hook returns false, the message falls through to normal dispatch.
			if (onRegelarbeitszeitPoi(topicId.substring("company.".length(), topicId.indexOf(".PoiAttribConfigList.")), content2, topicId))
				return REQUEST_DISPATCHED;
		}
		
		// Point to point messages and messages without subscription are dispatched by their bounce id
		final String bounceIdClientProp = qos.getClientProperty("_bounceId", "");
		// Subscription updates are keyed by their subscription id, which matches the id
		// requestSchema registers. The key switches to the _bounceId client property when the id
		// is null, empty or "__subId:PtP", or when the message is point to point. A PtP reply with
		// _bounceId "abc-7" is looked up as "abc-7", and a subscription update with id
		// "__subId:X1" is looked up as "__subId:X1".
		String bounceId = subId;
		if (subId == null || subId.length() == 0 || "__subId:PtP".equals(subId) || isPtP)
			bounceId = bounceIdClientProp;

		// Extra context for the dispatcher. It carries the sender, the topic and the raw _bounceId
		// even when the routing key is the subscription id.
		final MapFennetro userData = new MapFennetro(null, false);
		userData.put("sender", sender);
		userData.put("topicId", topicId);
		userData.put("_bounceId", bounceIdClientProp);
		// Every subscription update is marked incremental. A PtP message is marked only when it
		// sets incrementalResponse=true itself.
		if (!isPtP || qos.getClientProperty("incrementalResponse", false))
			userData.put("incrementalResponse", Boolean.TRUE);
		userData.put("warnAboutRaceCondition", Boolean.FALSE);

		// Read once into a local so the null check and the call below use the same reference.
		final RequestResponseDispatcher dispatcher = this.dispatcher;
		if (dispatcher == null) {
			log.warn(logId() + "Not dispatched topicId=" + topicId + ",sender=" + sender + ",bounceId=" + bounceId + " dispatcher is null!");
			return null;
		}
		// A non-null RequestInfo means a registered request matched the key. With null nothing
		// matched, the message is only logged at info level and update() returns null.
		final RequestInfo ri = dispatcher.onResponseOrExceptionMap(bounceId, content, null, false, userData);
		if (ri != null) {
			return REQUEST_DISPATCHED;
		}
		
		if (log.isInfoEnabled()) {
			log.info(logId() + "Not dispatched topicId=" + topicId + ",sender=" + sender + ",bounceId=" + bounceId);
		}

	
		return null;
	}
	
	/**
	 * Prefix for log lines: the shared instance counter plus the current login name, for example
	 * "#2 not logged in " before login.
	 */
	public String logId() {
		return "#" + instanceCounter + " " + getLoginName() + " ";
	}
	
	/**
	 * Fills the connection defaults first, then overrides the session name and password only when
	 * they are non-null, then calls init. props may be null.
	 */
	public void initLocalhost(String loginName, String password, Properties props) {
		props = initConnectionDefaults(props);
		if (loginName != null)
			props.put("session.name", loginName);
		if (password != null)
			props.put("passwd", password);
		init(props);
	}
	
	/**
	 * Fills in missing connection settings in a fixed order. Keys the caller already set are never
	 * overwritten, keys preloaded from propertyFile come next, and the hard defaults below fill
	 * only what is still missing. Because the file is read first, its values beat the defaults. A
	 * non-null props object is changed in place and also returned.
	 */
	public Properties initConnectionDefaults(Properties props) {
		if (props == null)
			props = new Properties();

		// A missing or unreadable property file is skipped without a log line. A ZenviVexException
		// while parsing it is printed, and the defaults are still applied.
		if (props.containsKey("propertyFile")) {
			String propertyFile = props.getProperty("propertyFile");
			File propFile = new File(propertyFile);
			if (propFile.exists() && propFile.canRead()) {
				log.info("Preload client properties from " + propertyFile);
				try {
					String[] args = { "-propertyFile", propertyFile };
					Property property = new Property(propertyFile, false, args, true);
					Set<Object> keys = property.getProperties().keySet();
					for (Object keyObj : keys) {
						if (keyObj instanceof String) {
							String key = (String)keyObj;
							// Only String keys are taken from the file, and only when the caller
							// did not set them, so explicit properties win over file contents.
							if (!props.containsKey(key))
								props.put(key, property.get(key, ""));
						}
					}
				} catch (ZenviVexException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!props.containsKey("dispatch/connection/plugin/socket/hostname"))
			props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
		if (!props.containsKey("dispatch/connection/plugin/socket/port"))
			props.put("dispatch/connection/plugin/socket/port", "7607");
		if (!props.containsKey("plugin/socket/compress/type"))
			props.put("plugin/socket/compress/type", "");
		if (!props.containsKey("queue/connection/defaultPlugin"))
			props.put("queue/connection/defaultPlugin", "RAM,1.0");
		
		// Chooses the authentication plugin name and its client class unless the caller or the
		// file already did.
		if (!props.containsKey("Security.Client.DefaultPlugin"))
		   props.put("Security.Client.DefaultPlugin", "fennetro,1.0");
        if (!props.containsKey("Security.Client.Plugin[fennetro][1.0]"))
           props.put("Security.Client.Plugin[fennetro][1.0]", "org.zenviVex.authentication.plugins.htpasswd.ClientPlugin");
		
		// Retry count and session timeout are set only when absent, like the other defaults, so a
		// property file can still override them.
		if (!props.containsKey("dispatch/callback/retries"))
			props.put("dispatch/callback/retries", "-1");
		if (!props.containsKey("session.timeout"))
			props.put("session.timeout", "0");
		
		return props;
	}
	
	/**
	 * A non-null props always creates a new Global. A null props reuses the existing one and
	 * creates a new Global only on the first call. Every call builds a new unconnected access
	 * object and resets timeoutSec to 600 seconds.
	 */
	public void init(Properties props) {
		
		if (glob == null || props != null)
			glob = new Global(props);
		
		xbAccess = new ZenviVexAccess(glob);
		timeoutSec = 10 * 60;
		dispatcher = RequestResponseDispatcher.getInstance();
	}
	
	/**
	 * Writes into the Global's property store and returns false when the store rejects the value.
	 * glob is null before init, so this needs init first.
	 */
	public boolean setProperty(String key, String val) {
		try {
			glob.getProperty().set(key, val);
			return true;
		} catch (ZenviVexException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean setLoginName(String loginName) {
		return setProperty("session.name", loginName);
	}
	
	public boolean setPassword(String pwd) {
		return setProperty("passwd", pwd);
	}
	
	public boolean setHostname(String hn) {
		return setProperty("dispatch/connection/plugin/socket/hostname", hn);
	}
	
	public boolean setPort(int port) {
		return setProperty("dispatch/connection/plugin/socket/port", "" + port);
	}
	
	/**
	 * Named as an init check, but it also requires the access object to report connected.
	 * isConnected() returns exactly this.
	 */
	public boolean isInitialized() {
		return xbAccess != null && xbAccess.isConnected();
	}
	
	/**
	 * Alive needs both a connected access object and the library's alive state. Several subscribe
	 * methods refuse to run when this is false.
	 */
	public boolean isAlive() {
		return isInitialized() && xbAccess.isAlive();
	}
	
	public boolean isConnected() {
		return isInitialized();
	}
	
	public boolean isPolling() {
		return isInitialized() && xbAccess.isPolling();
	}
	
	/**
	 * Returns "not logged in" before init and while the access object has no session name yet.
	 */
	public String getLoginName() {
		if (xbAccess == null) {
			return "not logged in";
		}
		String loginName = "not logged in";
		if (xbAccess.getSessionName() != null)
			loginName = xbAccess.getSessionName().getLoginName();
		return loginName;
	}
	
	/**
	 * Keeps the part before the first colon, so "user:1" gives "user". A name without a colon,
	 * including "not logged in", comes back whole.
	 */
	public String getEffectiveLoginName() {
		String loginName = getLoginName();
		String[] tmp = loginName.split(":");
		return tmp[0];
	}
	
	/**
	 * Before init it returns "UNKNOWN_SESSION". That value can then become the seed for bounce ids
	 * passed to convertToSequence.
	 */
	public String getId() {
		if (xbAccess == null) {
			return "UNKNOWN_SESSION";
		}
		return xbAccess.getId();
	}

	public Global getGlobal() {
		return glob;
	}
	

	@Override
	public void reachedPolling(ConnectionStateEnum state, I_ZenviVexAccess zenviVexAccess) {
		// Entering polling clears the alive-sync flag, as the dead and alive callbacks do, because
		// it is set only in the alive-sync state.
		log.warn(xbAccess.getId() + "I_ConnectionStateListener.reachedPolling()");
		reachedAliveSync = false;
	}

	@Override
	public void reachedDead(ConnectionStateEnum state, I_ZenviVexAccess zenviVexAccess) {
		// Assumes the concrete ZenviVexAccess class, since only that class is cast here to get
		// the exception that led to DEAD.
		ZenviVexException zenviVexException = ((ZenviVexAccess)zenviVexAccess).getToDeadZenviVexException();
		log.warn(xbAccess.getId() + "I_ConnectionStateListener.reachedDead(): " + (zenviVexException==null?"":zenviVexException.getMessage()));
		reachedAliveSync = false;
	}

	@Override
	public void reachedAliveSync(ConnectionStateEnum state, I_ZenviVexAccess zenviVexAccess) {
		log.info(xbAccess.getId() + "I_ConnectionStateListener.reachedAliveSync(subscribe ....)");
		// The only place the flag becomes true.
		reachedAliveSync = true;
	}

	@Override
	public void reachedAlive(ConnectionStateEnum state, I_ZenviVexAccess zenviVexAccess) {
		log.info(xbAccess.getId() + "I_ConnectionStateListener.reachedAlive()");
		reachedAliveSync = false;
	}
	
	/**
	 * Fire-and-forget wrapper. It sends one service as a list through the synchronous publish
	 * path, and a ZenviVexException is only logged, never passed to the caller.
	 */
	public void sendServiceTO(ServiceTO serviceTO) {
		try {
			sendServiceTOThrow(new ServiceListTO(serviceTO), false);
		} catch (ZenviVexException e) {
			log.warn("sendServiceTO failed: " + e.toString());
		}
	}

	public void sendServiceTOThrow(ServiceListTO service, boolean oneway) throws ZenviVexException {
		sendServiceTOThrow(service, oneway, null);
	}
	
	/**
	 * The topic comes from the first service's name and task only, so every service in the list
	 * goes to that single topic. A null qos becomes a default PublishQos. Failures that are not
	 * ZenviVexException are printed and rethrown as a ZenviVexException with INTERNAL_UNKNOWN.
	 */
	public void sendServiceTOThrow(ServiceListTO service, boolean oneway, PublishQos qos) throws ZenviVexException {
		if (xbAccess == null) {
			throw new ZenviVexException(glob, ErrorCode.USER_CLIENTCODE, "FennetroClient", "Call zenviVex connect first");
		}
		final String topicName = FennetroConstants.getServiceTopicId(service.getFirstService().getServiceName(), service.getFirstService().getTask());
		PublishKey pk = new PublishKey(glob, topicName, "text/xml");
		if (qos == null)
			qos = new PublishQos(glob);
		try {
			final byte[] serviceXml = service.toXml();
			final MsgUnit msgUnit = new MsgUnit(pk, serviceXml, qos);
			// A oneway publish returns no server acknowledgement, while publish() waits for one
			// and throws on failure.
			if (oneway) {
				xbAccess.publishOneway(new MsgUnit[] { msgUnit });
			}
			else {
				xbAccess.publish(msgUnit);
			}
		} catch (ZenviVexException e) {
			log.warn("sendServiceTOThrow failed: " + e.toString());
			throw e;
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("sendServiceTOThrow failed: " + e.toString());
			throw new ZenviVexException(glob, ErrorCode.INTERNAL_UNKNOWN, "FennetroClient", e.toString());
		}
	}
	
	/**
	 * Subscribes to 280 generated device topics, numbered 0 to 279 and zero-padded to three
	 * digits. i=7 gives "device.skipper1007.nmea", i=42 gives "device.skipper1042.nmea", and i=150
	 * gives "device.skipper1150.nmea". Each subscription gets the DropOnPolling filter plus an
	 * Sql92Filter that matches the given groupId, which is inserted between single quotes. A
	 * failure on one topic is logged and the loop continues with the next.
	 */
	public void subscribeDevicePositionsByGroupId(String groupId) {
		for (int i=0; i<280; i++) {
			String guidGenerated = "skipper1";
			if (i < 10)
				guidGenerated += "00";
			else if (i < 100)
				guidGenerated += "0";
			guidGenerated += i;
			final String topicId = "device." + guidGenerated + ".nmea";
			try {
				SubscribeKey sk = new SubscribeKey(xbAccess.getGlobal(), topicId);

				SubscribeQos sq = new SubscribeQos(xbAccess.getGlobal());
				sq.setPersistent(false);
				sq.setMultiSubscribe(false);
				sq.setWantInitialUpdate(true);
				sq.setWantLocal(false);
				sq.addAccessFilter(new AccessFilterQos(glob, "DropOnPolling", "1.0", ""));
				sq.addAccessFilter(new AccessFilterQos(glob, "Sql92Filter", "1.0", "groupId='" + groupId + "'"));
				SubscribeReturnQos subRet = xbAccess.subscribe(sk, sq);
				log.info("Subscribed to " + topicId + " state=" + subRet.getState());
			} catch (Throwable e) {
				log.error("Subscribe on " + topicId + " failed: " + e.toString());
			}
		}
	}

	/**
	 * The parameter named dispatcher is the caller's response handler, and this.dispatcher is the
	 * shared registry it is stored in.
	 */
	public void requestAccountTO(I_ResponseDispatcher dispatcher) {
		requestAccountTO(dispatcher, null, null);
	}
	
	/**
	 * The extra property is added only when both p1 and v1 are non-null. The bounce id is
	 * registered before sending, so a response that arrives at once can still find its handler.
	 * The send itself only logs errors, so a failed send leaves the registration to wait out
	 * timeoutSec.
	 */
	public void requestAccountTO(I_ResponseDispatcher dispatcher, String p1, String v1) {
		ServiceTO accountService = new ServiceTO();
		accountService.setServiceName("account");
		accountService.setTask("getAccount");
		if (p1 != null && v1 != null)
			accountService.addProp(p1, v1);
		
		final String bounceId = this.dispatcher.convertToSequence(getId());
		accountService.setBounceId(bounceId);
		this.dispatcher.registerRequest(bounceId, timeoutSec, dispatcher, accountService);
		if (log.isDebugEnabled()) {
			log.debug("Sending service request " + accountService.getTask() + " loginName=" + getLoginName());
		}
		sendServiceTO(accountService);
	}
	
	/**
	 * Follows the requestAccountTO pattern for the buddy service's getFriendOf task.
	 */
	@Deprecated
	public void requestFriendOf(I_ResponseDispatcher dispatcher) {
		ServiceTO friendOfService = new ServiceTO();
		friendOfService.setServiceName("buddy");
		friendOfService.setTask("getFriendOf");
		final String bounceId = this.dispatcher.convertToSequence(getId());
		friendOfService.setBounceId(bounceId);
		this.dispatcher.registerRequest(bounceId, timeoutSec, dispatcher, friendOfService);
		if (log.isDebugEnabled()) {
			log.debug("Sending service request " + friendOfService.getTask() + " loginName=" + getLoginName() + " with timeout=" + timeoutSec);
		}
		sendServiceTO(friendOfService);
	}
	
    @Deprecated
	public void requestBuddies(I_ResponseDispatcher dispatcher) {
    	ServiceTO buddiesService = new ServiceTO();
    	buddiesService.addProp(new PropTO("serviceName", "buddy"));
    	buddiesService.addProp(new PropTO("task", "getBuddies"));
		final String bounceId = this.dispatcher.convertToSequence(getId());
    	buddiesService.addProp(new PropTO("bounce", bounceId));
		this.dispatcher.registerRequest(bounceId, timeoutSec, dispatcher, buddiesService);
		if (log.isDebugEnabled()) {
			log.debug("Sending service request " + buddiesService.getTask() + " loginName=" + getLoginName() + " with timeout=" + timeoutSec);
		}
		sendServiceTO(buddiesService);
	}
    
	/**
	 * Combined buddy task, registered and sent like requestBuddies.
	 */
	public void requestBuddiesFriendOf(I_ResponseDispatcher dispatcher) {
		ServiceTO buddiesService = new ServiceTO();
		buddiesService.addProp(new PropTO("serviceName", "buddy"));
		buddiesService.addProp(new PropTO("task", "getBuddies_getFriendOf"));
		final String bounceId = this.dispatcher.convertToSequence(getId());
		buddiesService.addProp(new PropTO("bounce", bounceId));
		this.dispatcher.registerRequest(bounceId, timeoutSec, dispatcher, buddiesService);
		if (log.isDebugEnabled()) {
			log.debug("Sending service request " + buddiesService.getTask() + " loginName=" + getLoginName() + " with timeout=" + timeoutSec);
		}
		sendServiceTO(buddiesService);
	}

	/**
	 * Asks the buddy service for permission templates and routes the reply to the given handler
	 * through the bounce id.
	 */
	public void requestPermissionTemplates(I_ResponseDispatcher dispatcher) {
    	ServiceTO parrentService = new ServiceTO();
    	parrentService.addProp(new PropTO("serviceName", "buddy"));
    	parrentService.addProp(new PropTO("task", "getPermissionTemplates"));
		final String bounceId = this.dispatcher.convertToSequence(getId());
    	parrentService.addProp(new PropTO("bounce", bounceId));
		this.dispatcher.registerRequest(bounceId, timeoutSec, dispatcher, parrentService);
		if (log.isDebugEnabled()) {
			log.debug("Sending service request " + parrentService.getTask() + " loginName=" + getLoginName());
		}
		sendServiceTO(parrentService);
	}
	
	/**
	 * Builds the change request from key and val and publishes it. A null key makes the converter
	 * return null, and that null is passed on to the publish step.
	 */
	public void changeGlobalProperty(String name, String key, String val) throws ZenviVexException {
		ServiceTO parentService = changeGlobalPropertyConvert(key, val);
		changeGlobalProperty(parentService);
	}
	
	/**
	 * Returns null when key is null, after logging. The key and value travel as the props data:key
	 * and data, and ack and nak are both turned off.
	 */
	public ServiceTO changeGlobalPropertyConvert(String key, String val) throws ZenviVexException {
		ServiceTO gpService = new ServiceTO();
		if (key == null) {
			log.error("changeGlobalProperty for missing key");
			return null;
		}
		gpService.addProp(new PropTO("serviceName", "global"));
		gpService.addProp(new PropTO("task", "changeGlobalProperty"));
		gpService.addProp(new PropTO("mime", "application/fennetro.service.plain"));
		gpService.addProp(new PropTO("data:key", key));
		gpService.addProp(new PropTO("data", val));
		gpService.addProp(new PropTO("wantAck", "false"));
		gpService.addProp(new PropTO("wantNak", "false"));
		return gpService;
	}
	
	/**
	 * Publishes volatile to the fixed global write topic. No bounce id is registered, so no
	 * response is routed back to this client.
	 */
	public void changeGlobalProperty(ServiceTO gpService) throws ZenviVexException {
		final byte[] serviceXml = new ServiceListTO(gpService).toXml();
		PublishKey pk = new PublishKey(glob, "fennetro.service.global.write", "text/xml", "1.0");
		PublishQos qos = new PublishQos(glob);
		qos.setVolatile(true);
		MsgUnit msgUnit = new MsgUnit(pk, serviceXml, qos);
		xbAccess.publish(msgUnit);
		log.info("Changed GlobalProperty by " + getLoginName() + ": " + gpService.getDataProp("key", ""));
	}
	
	public void changeAccountProperty(String loginName, String key, String val) throws ZenviVexException {
		ServiceTO parrentService = changeAccountPropertyConvert(loginName, key, val);
		changeAccountProperty(parrentService);
	}
	
	/**
	 * Like changeGlobalPropertyConvert, but the target account travels as data:loginName. A null
	 * key returns null after logging.
	 */
	public ServiceTO changeAccountPropertyConvert(String loginName, String key, String val) throws ZenviVexException {
		ServiceTO gpService = new ServiceTO();
		if (key == null) {
			log.error("changeAccountProperty for " + loginName + " missing key");
			return null;
		}
		gpService.addProp(new PropTO("serviceName", "account"));
		gpService.addProp(new PropTO("task", "changeAccountProperty"));
		gpService.addProp(new PropTO("mime", "application/fennetro.service.plain"));
		gpService.addProp(new PropTO("data:loginName", loginName));
		gpService.addProp(new PropTO("data:key", key));
		gpService.addProp(new PropTO("data", val));
		gpService.addProp(new PropTO("wantAck", "false"));
		gpService.addProp(new PropTO("wantNak", "false"));
		return gpService;
	}
	
	/**
	 * Volatile publish to the account write topic, with no response registration, like the global
	 * variant.
	 */
	public void changeAccountProperty(ServiceTO gpService) throws ZenviVexException {
		final byte[] serviceXml = new ServiceListTO(gpService).toXml();
		PublishKey pk = new PublishKey(glob, "fennetro.service.account.write", "text/xml", "1.0");
		PublishQos qos = new PublishQos(glob);
		qos.setVolatile(true);
		MsgUnit msgUnit = new MsgUnit(pk, serviceXml, qos);
		xbAccess.publish(msgUnit);
		log.info("Changed AccountProperty of " + gpService.getDataProp("loginName") + ": " + gpService.getDataProp("key", ""));
	}
	
	/**
	 * Unlike the other requests, the bounce id is seeded from the login name instead of the
	 * session id. It is registered even when the handler is null, which is what the convenience
	 * overload passes. Returns timeoutSec so the caller knows how long the registration lasts.
	 */
	public int addAccount(ServiceTO parentService, I_ResponseDispatcher dispatcher) throws ZenviVexException {
		final ServiceListTO serviceList = new ServiceListTO(parentService);
		final String bounceId = this.dispatcher.convertToSequence(getLoginName());
		parentService.addProp(new PropTO("bounce", bounceId));
		this.dispatcher.registerRequest(bounceId, timeoutSec, dispatcher, parentService);
		final byte[] xmlServiceList = serviceList.toXml();
		PublishKey pk = new PublishKey(glob, "fennetro.service.account.write", "text/xml", "1.0");
		PublishQos qos = new PublishQos(glob);
		qos.setVolatile(true);
		MsgUnit msgUnit = new MsgUnit(pk, xmlServiceList, qos);
		xbAccess.publish(msgUnit);
		return timeoutSec;
	}

	/**
	 * Builds a CSV account record and sends it through the registry-based addAccount with no
	 * handler. A TreeMap keeps the keys sorted. The login name is lowercased (a null login name
	 * throws NullPointerException), a null password becomes "", and hardware fields are added only
	 * for a valid device type. A ZenviVexException while sending is logged, not thrown.
	 */
	public void addAccount(String loginName, String password, String alias, String firstName, String lastName, String phoneNumber, String email, DeviceEnum deviceType) {
		Map<String, String> accountMap = new TreeMap<String, String>();
		final ServiceTO accountService = new ServiceTO();
		accountService.addProp(new PropTO("serviceName", "account"));
		accountService.addProp(new PropTO("task", "addAccount"));
		accountService.addProp(new PropTO("mime", "application/fennetro.service.csv"));
		accountService.addProp(new PropTO("data:ignoreIfExists", "true"));
		accountService.addProp(new PropTO("wantAck", "false"));
		accountService.addProp(new PropTO("wantNak", "false"));
		accountMap.put("loginName", loginName.toLowerCase());
		accountMap.put("password", password == null ? "" : password);
		if (deviceType != null && !DeviceEnum.INVALID.equals(deviceType)) {
			accountMap.put("hwType", deviceType.toString());
			accountMap.put("hwPasswd", deviceType.getHwpasswd());
		}
		accountMap.put("permissionTemplateName", "SkipperInAppPurchase");
		accountMap.put("alias", alias);
		accountMap.put("language", "de");
		// A missing or empty email is replaced by a fixed support address, chosen by whether the
		// device type is one of two handheld types.
		if (email == null || email.length() < 1) {
			if (DeviceEnum.IPHONE.equals(deviceType) || DeviceEnum.IPAD.equals(deviceType))
				email = "support@app-vendor.example";
			else
				email = "support@vendor.example";
		}
		accountMap.put("email", email);
		accountMap.put("oemName", "ExampleOem");
		accountMap.put("firstName", firstName);
		accountMap.put("lastName", lastName);
		accountMap.put("active", "true");
		// An empty or missing phone number is stored as the country prefix "+49" alone.
		if (phoneNumber != null && phoneNumber.length() >= 1)
			accountMap.put("phoneNumber", phoneNumber);
		else
			accountMap.put("phoneNumber", "+49");
		String accountCsv = StringPairTokenizer.mapToCSV(accountMap);
		accountService.addProp(new PropTO("data", accountCsv));
		accountService.addProp(new PropTO("resultMime", "application/fennetro.service.csv"));
		try {
			addAccount(accountService, null);
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("addAccount " + loginName + " failed: " + e.toString());
		}
	}
	
	/**
	 * Convenience overload that always starts a new, empty service list.
	 */
	public static ServiceListTO wrapToServiceResult(ServiceTO parentService, String mimeResult, byte[] result, Map<String, String> result_props) throws FennetroException {
		return wrapToServiceResult(new ServiceListTO(), parentService, mimeResult, result, result_props);
	}
	
	/**
	 * Publishes a service list and reports how far it got. A null access object or a dead
	 * connection throws COMMUNICATION_NOCONNECTION before anything is built. preSendMessageSync
	 * runs before the publish, and postSendMessageSync runs only after a publish that did not
	 * throw. The result is ONEWAY for a oneway publish, QUEUED when the server queued the message,
	 * SENT otherwise, and UNKOWN when publish returned a null PublishReturnQos.
	 */
	public SendStatusEnum sendServiceMessageThrow(String topicOid, ServiceListTO service, boolean oneway, PublishQos qos) throws ZenviVexException {
	
			if (xbAccess == null) {
				final String tmp = "sendServiceMessageThrow " + topicOid + " not sent, xb is null";
				log.error(logId() + tmp);
				throw new ZenviVexException(glob, ErrorCode.COMMUNICATION_NOCONNECTION, "sendServiceMessageThrow", tmp);
			}
			if (xbAccess.isDead()) {
				final String tmp = "sendServiceMessageThrow " + topicOid + " not sent, connection is DEAD";
				log.error(tmp);
				throw new ZenviVexException(glob, ErrorCode.COMMUNICATION_NOCONNECTION, "sendServiceMessageThrow", tmp);
			}

		if (topicOid == null)
			topicOid = "fennetro.service";
		PublishKey pk = new PublishKey(glob, topicOid, "application/fennetro.service.sc+xml", "1.0");
		if (qos == null)
			qos = new PublishQos(glob);
		try {
			final byte[] serviceXml = service.toXml();
			
			final MsgUnit msgUnit = new MsgUnit(pk, serviceXml, qos);
			
			SendStatusEnum status = SendStatusEnum.UNKOWN;
			preSendMessageSync(msgUnit);
			
			if (oneway) {
				xbAccess.publishOneway(new MsgUnit[] { msgUnit });
				status = SendStatusEnum.ONEWAY;
				postSendMessageSync(msgUnit, null, true);
			} else {
				log.info(logId() + "sending now POI " + topicOid + " ...");
				PublishReturnQos prq = xbAccess.publish(msgUnit);
				if (prq != null) {
					log.info(logId() + "Sent POI " + topicOid + " state=" + prq.getState() + " info=" + prq.getStateInfo());

					if (prq.isQueued()) {
						status = SendStatusEnum.QUEUED;
					} else {
						status = SendStatusEnum.SENT;
					}
				} else {
					log.warn(logId() + "Sent POI " + topicOid + " but PublishReturnQos is null");
				}
				
				postSendMessageSync(msgUnit, prq, false);
			}
			
			return status;
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.warn(logId() + "sendServiceMessageThrow failed: " + e.toString());
			throw e;
		} catch (Throwable e) {
			log.error(logId() + "sendServiceMessageThrow failed: " + e.toString());
			e.printStackTrace();
			// Non-zenviVex failures, including serialization errors, are reported as
			// COMMUNICATION_NOCONNECTION.
			throw new ZenviVexException(glob, ErrorCode.COMMUNICATION_NOCONNECTION, "sendServiceMessageThrow", "service message not send", e);
		}
	}

	/**
	 * Sends a createReport request whose data is the report's PropertyCollection XML, with
	 * _replyTo set to this login name. The wrapper handler below is registered for 120 seconds
	 * under a "createReport-" plus counter bounce id. The method returns the status from
	 * sendServiceMessageThrow.
	 */
	public SendStatusEnum sendReportRequest(final QueryReport rep, final I_ResponseDispatcher respDispatch) throws ZenviVexException {
		ServiceTO service = new ServiceTO();
		service.setTask("createReport");
		service.setMime("application/fennetro.service.pc");
		service.setServiceName("report");
		
		final RequestResponseDispatcher dispatcher = RequestResponseDispatcher.getInstance();
		final String bounceId = "createReport-" + dispatcher.getNextCounter();
		service.setBounceId(bounceId);
		
		PropertyCollection pc = rep.getPropertyCollection();
		service.setData(pc.toXml());

		final ServiceListTO serviceList = new ServiceListTO();
		serviceList.addService(service);
		
		PublishQos pq = new PublishQos(glob);
		pq.addClientProperty("_replyTo", getLoginName());
				
		
		I_ResponseDispatcher l = new I_ResponseDispatcher() {
			@Override
			public void onResponse(RequestInfo ri) {
				try {
					// Exceptions and timeouts go straight to the caller's handler. Normal
					// responses are parsed as CSV first.
					if (ri.isException() || ri.isTimedout()) {
						respDispatch.onResponse(ri);
						return;
					}
					PropertyCollection contentPc = PropertyCollection.parseCSVsimple(ri.getResponseStr(), ",");
					String statusStr = contentPc.getValue("stateStr", "");

					// Only the "send" state reaches the caller, and only after the PDF is fetched
					// with a blocking get of up to 120 seconds inside this callback. Any other
					// state, or a missing wfguid, never calls respDispatch.
					if (statusStr.equals("send")) {
						String wfGuid = contentPc.getValue("wfguid");
						if (wfGuid == null) {
							log.error("Internal error: PDF wfGuid not found");
						} else {
							byte[] content = getReportPdf(wfGuid, 120);
							ri.setDataReceived(content);
							respDispatch.onResponse(ri);
						}
					}
				} catch (Throwable e) {
					log.info(logId() + "Exception while checking response");
					e.printStackTrace();
				}
			}
		};
		dispatcher.registerRequest(bounceId, 120, l, pc);

		return sendServiceMessageThrow(null, serviceList, false, pq);

	}

	/**
	 * Reads the PDF from the topic "device.<login>.guid.<guid>" with an async get. The timeout is
	 * given in milliseconds, so 120 seconds becomes 120000. Returns the first message's content,
	 * and null when nothing is found or the get throws.
	 */
	public byte[] getReportPdf(String guid, int timeoutSecs) {
		final String topicId = "device." + getLoginName() + ".guid."+ guid;

		try {
			GetKey gk = new GetKey(xbAccess.getGlobal(), topicId);
			GetQos gq = new GetQos(xbAccess.getGlobal());
			gq.addClientProperty("__asyncGetAllowed", true);
			gq.addClientProperty("__asyncGetTimeoutMillis", timeoutSecs * 1000);
			
			MsgUnit[] tmp = xbAccess.get(gk, gq);
			if (tmp.length > 0) {
				return tmp[0].getContent();
			}
			
			
		} catch (ZenviVexException e) {
			log.error("Get on " + topicId + " failed: " + e.toString());
		}
		
		return null;
	}
	
	/**
	 * Appends one new result service to serviceList, or to a new list when it is null, and returns
	 * that list. A passed list keeps its earlier services. A null result becomes an empty byte
	 * array.
	 */
	public static ServiceListTO wrapToServiceResult(ServiceListTO serviceList, 
			ServiceTO parentService, String mimeResult, byte[] result, Map<String, String> result_props) throws FennetroException {
		if (result == null)
			result = new byte[0];

		if (serviceList == null)
			serviceList = new ServiceListTO();
		final ServiceTO service = new ServiceTO();
		serviceList.addService(service);
		// Without a parent the service is labelled "unknown" with an empty encoding. With a parent
		// its serviceName and bounce props are copied, so the reply is routed to the waiting
		// request. task is copied only for named queries, and the encoding only when it is not
		// empty.
		if (parentService == null) {
			if (service.getProp("serviceName") == null)
				service.addProp(new PropTO("serviceName", "unknown"));
			if (mimeResult != null)
				service.addProp(new PropTO("resultMime", mimeResult));
			service.addProp(new PropTO("resultEncoding", ""));
		} else {
			service.addProp(parentService.getProp("serviceName"));
			service.addProp(parentService.getProp("bounce"));
			if (parentService.isQueryTypeNamed())
				service.addProp(parentService.getProp("task"));
			if (mimeResult != null)
				service.addProp(new PropTO("resultMime", mimeResult));
			String encoding = parentService.getResultEncoding();
			if (encoding.length() > 0)
				service.addProp(new PropTO("resultEncoding", encoding));
		}
		
		// Extra result properties are added after the copied ones.
		if (result_props != null) {
			final Set<String> keys = result_props.keySet();
			for (String key : keys)
				service.addProp(key, result_props.get(key));
		}

		// The encoding check reads the props set above, so a parent that asked for base64 gets
		// base64 here. Line breaks the encoder inserts are removed so the value stays on a single
		// line.
		if (service.isResultEncodingBase64()) {
			String resultBase64 = Base64.encodeBytes(result);
			resultBase64 = ReplaceVariable.replaceAll(resultBase64, "\r\n" , "");
			service.addProp(new PropTO("result", resultBase64));
		} else {
			service.addProp(new PropTO("result", result, ""));
		}
		return serviceList;
	}
	
	/**
	 * Turns any Throwable into a service result with the exception mime. The error code comes from
	 * the three known exception types and falls back to INTERNAL with the plain message. A null
	 * message becomes a fixed placeholder text. UTF-8 is always available in Java, so the first
	 * catch is not reached in practice.
	 */
	public static ServiceListTO wrapToServiceTOException(ServiceTO parentService, Throwable e) {
		String message = e.getMessage();
		String errorCode = ErrorCode.INTERNAL.getErrorCode();
		if (e instanceof ZenviVexException) {
			ZenviVexException zenviVexException = (ZenviVexException)e;
			errorCode = zenviVexException.getErrorCode().getErrorCode();
			message = zenviVexException.getMessage();
		}
		else if (e instanceof FennetroException) {
			FennetroException we = (FennetroException)e;
			errorCode = we.getErrorCode().getErrorCode();
			message = we.getMessage();
		}
		else if (e instanceof FennetroRtException) {
			FennetroRtException wre = (FennetroRtException)e;
			errorCode = wre.getErrorCode().getErrorCode();
			message = wre.getMessage();
		}

		try {
			ServiceListTO serviceList = wrapToServiceResult(parentService, 
					"application/fennetro.service.exception", 
					(message != null ? message : "exception not identified").getBytes("UTF-8"),
					null);
			ServiceTO wrappedService = serviceList.getServices().get(0);
			wrappedService.addProp(new PropTO("errorCode", errorCode));
			// When the parent carried GpsData and the result has no guid yet, its guid and
			// poiUniqueId are attached so the receiver can match the error to the POI. A parse
			// failure here is printed and the error result is still returned.
			if (parentService != null && !wrappedService.containsKey("guid")) {
				try {
					String parentGpsDataStr = parentService.getData();
					if (parentGpsDataStr != null && parentGpsDataStr.length() > 0) {
						final GpsData parentGpsData = new GpsData(parentGpsDataStr);
						String guid = parentGpsData.getGuid();
						
						final String poiUniqueId = parentGpsData.getPoiUniqueId();
						
						wrappedService.addProp(new PropTO("guid", guid));
						wrappedService.addProp(new PropTO("poiUniqueId", poiUniqueId));
					} else
						log.warn("GpsData offending not available for " + errorCode);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
			return serviceList;
		} catch (UnsupportedEncodingException ex) {
			log.error(ex.toString());
		} catch (FennetroException ex) {
			log.error(ex.toString());
		}
		return null;
	}
	
	/**
	 * Serialized form of wrapToServiceTOException. An empty array stands for a failed wrap instead
	 * of null.
	 */
	public static byte[] wrapToServiceException(ServiceTO parentService, Throwable e) {
		ServiceListTO serviceList = wrapToServiceTOException(parentService, e);
		if (serviceList == null) {
			return new byte[0];
		}
		return serviceList.toXml();
	}
	
	
	
	/**
	 * Subscribes to this login's own JSON position topic. It needs an alive connection, otherwise
	 * it only warns. The subscription is persistent, with no initial update and no oneway updates,
	 * which differs from subscribeDevicePosition.
	 */
	public void subscribeMyOwnDevicePosition() {
		final String loginName = getLoginName();
		if (!isAlive()) {
			log.warn("subscribe of " + loginName + " not possible as we are not connected");
			return;
		}
		final String jsonTopicId = KeyOidParser.getJsonTopicId(loginName);
		try {
			SubscribeKey sk = new SubscribeKey(glob, jsonTopicId);

			SubscribeQos sq = new SubscribeQos(glob);
			sq.setMultiSubscribe(false);
			sq.setWantInitialUpdate(false);
			sq.setWantLocal(false);
			sq.setWantUpdateOneway(false);
			sq.setWantNotify(false);
			sq.setPersistent(true);
			
			SubscribeReturnQos subRet = xbAccess.subscribe(sk, sq);
			if (subRet != null)
				log.info("Subscribed to " + jsonTopicId + " state=" + subRet.getState());
			else
				log.error("Undefined Subscribe behavior for " + jsonTopicId + " (subRet is null)");
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("Subscribe on " + jsonTopicId + " failed: " + e.toString());
		}
	}

  
	/**
	 * Subscribes to another device's position with an initial update, oneway updates and the
	 * DropOnPolling filter, and without persistence. It needs an alive connection.
	 */
	public void subscribeDevicePosition(String deviceGuid) {
		if (!isAlive()) {
			log.warn("subscribe of " + deviceGuid + " not possible as we are not connected");
			return;
		}
		final String jsonTopicId = KeyOidParser.getJsonTopicId(deviceGuid);
		try {
			SubscribeKey sk = new SubscribeKey(glob, jsonTopicId);

			SubscribeQos sq = new SubscribeQos(glob);
			sq.setMultiSubscribe(false);
			sq.setWantInitialUpdate(true);
			sq.setWantLocal(false);
			sq.setWantUpdateOneway(true);
			sq.setWantNotify(false);
			sq.setPersistent(false);
			sq.addAccessFilter(new AccessFilterQos(glob, "DropOnPolling", "1.0", ""));
			
			SubscribeReturnQos subRet = xbAccess.subscribe(sk, sq);
			if (subRet != null)
				log.info("Subscribed to " + jsonTopicId + " state=" + subRet.getState());
			else
				log.error("Undefined Subscribe behavior for " + jsonTopicId + " (subRet is null)");
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("Subscribe on " + jsonTopicId + " failed: " + e.toString());
		}
	}

	/**
	 * Skipped while polling or dead. xbAccess is used without a null check, so this expects init
	 * to have run. The topic is unsubscribed without a subscription id, which the async client
	 * property allows.
	 */
	public void unSubscribeDevicePosition(String deviceGuid) {
		if (xbAccess.isPolling() || xbAccess.isDead()) {
			log.warn("Ignore unSubscribeDevicePosition(" + deviceGuid + ") in polling mode");
			return;
		}
		final String topicId = KeyOidParser.getJsonTopicId(deviceGuid);
		try {
			if (!xbAccess.isConnected()) {
				log.info("UnSubscribe " + topicId + " not done as disconnected");
				return;
			}
			UnSubscribeKey uk = new UnSubscribeKey(glob, topicId);
			UnSubscribeQos uq = new UnSubscribeQos(glob);
			uq.addClientProperty("__asyncUnsubscribeWithoutSubscriptionIdAllowed", true); 

			xbAccess.unSubscribe(uk, uq);
			if (log.isDebugEnabled())
				log.debug("UnSubscribed " + topicId);
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("UnSubscribe on " + topicId + " failed: " + e.toString());
		}
	}

	/**
	 * Unlike subscribeDevicePosition, there is no alive check, so a failure shows up only as a
	 * logged ZenviVexException. A successful subscribe is logged only at debug level.
	 */
	public void subscribeStatus(String deviceGuid) {
		final String topicId = KeyOidParser.getStatusTopicId(deviceGuid);
		try {
			SubscribeKey sk = new SubscribeKey(glob, topicId);

			SubscribeQos sq = new SubscribeQos(glob);
			sq.setMultiSubscribe(false);
			sq.setWantInitialUpdate(true);
			sq.setWantLocal(false);
			sq.setWantUpdateOneway(true);
			sq.setWantNotify(false);
			sq.setPersistent(false);
			sq.addAccessFilter(new AccessFilterQos(glob, "DropOnPolling", "1.0", ""));
			
			SubscribeReturnQos subRet = xbAccess.subscribe(sk, sq);
			if (subRet != null && log.isDebugEnabled())
				log.debug("Subscribed to " + topicId + " state=" + subRet.getState());
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("Subscribe on " + topicId + " failed: " + e.toString());
		}
	}

	/**
	 * Same guards and topic-based unsubscribe as unSubscribeDevicePosition, but for the status
	 * topic.
	 */
	public void unSubscribeStatus(String deviceGuid) {
		if (xbAccess.isPolling() || xbAccess.isDead()) {
			log.warn("Ignore unSubscribeStatus(" + deviceGuid + ") in polling mode");
			return;
		}
		final String topicId = KeyOidParser.getStatusTopicId(deviceGuid);
		try {
			if (!xbAccess.isConnected()) {
				log.info("UnSubscribe " + topicId + " not done as disconnected");
				return;
			}
			UnSubscribeKey uk = new UnSubscribeKey(glob, topicId);
			UnSubscribeQos uq = new UnSubscribeQos(glob);
			uq.addClientProperty("__asyncUnsubscribeWithoutSubscriptionIdAllowed", true); 

			xbAccess.unSubscribe(uk, uq);
			if (log.isDebugEnabled())
				log.debug("UnSubscribed " + topicId);
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("UnSubscribe on " + topicId + " failed: " + e.toString());
		}
	}

	/**
	 * Alarm subscription with the same qos as subscribeStatus: initial update, oneway updates,
	 * DropOnPolling, not persistent.
	 */
	public void subscribeAlarm(String deviceGuid) {
		final String topicId = KeyOidParser.getAlarmTopicId(deviceGuid);
		try {
			SubscribeKey sk = new SubscribeKey(glob, topicId);

			SubscribeQos sq = new SubscribeQos(glob);
			sq.setMultiSubscribe(false);
			sq.setWantInitialUpdate(true);
			sq.setWantLocal(false);
			sq.setWantUpdateOneway(true);
			sq.setWantNotify(false);
			sq.setPersistent(false);
			sq.addAccessFilter(new AccessFilterQos(glob, "DropOnPolling", "1.0", ""));
			
			SubscribeReturnQos subRet = xbAccess.subscribe(sk, sq);
			if (subRet != null && log.isDebugEnabled())
				log.debug("Subscribed to " + topicId + " state=" + subRet.getState());
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("Subscribe on " + topicId + " failed: " + e.toString());
		}
	}

	/**
	 * Same guards and topic-based unsubscribe as unSubscribeDevicePosition, but for the alarm
	 * topic.
	 */
	public void unSubscribeAlarm(String deviceGuid) {
		if (xbAccess.isPolling() || xbAccess.isDead()) {
			log.warn("Ignore unSubscribeAlarm(" + deviceGuid + ") in polling mode");
			return;
		}
		final String topicId = KeyOidParser.getAlarmTopicId(deviceGuid);
		try {
			if (!xbAccess.isConnected()) {
				log.info("UnSubscribe " + topicId + " not done as disconnected");
				return;
			}
			UnSubscribeKey uk = new UnSubscribeKey(glob, topicId);
			UnSubscribeQos uq = new UnSubscribeQos(glob);
			uq.addClientProperty("__asyncUnsubscribeWithoutSubscriptionIdAllowed", true); 

			xbAccess.unSubscribe(uk, uq);
			if (log.isDebugEnabled())
				log.debug("UnSubscribed " + topicId);
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.error("UnSubscribe on " + topicId + " failed: " + e.toString());
		}
	}

	/**
	 * The bounce id is sent only as a prop and is not registered with the dispatcher, because the
	 * blocking request returns the reply directly. A null guid is sent as the text "null".
	 */
	public byte[] getBlob(String guid) throws FennetroRtException {
		final String bounceId = dispatcher.convertToSequence(getId());
		List<PropTO> props = new ArrayList<PropTO>();
		props.add(new PropTO("serviceName", "track"));
		props.add(new PropTO("taskType", "named"));
		props.add(new PropTO("task", "getBlob"));
		props.add(new PropTO("data", "" + guid));
		props.add(new PropTO("bounce", bounceId));

		final ServiceTO serviceTO = new ServiceTO(props);
		// Synchronous: blocks for up to 20 seconds in requestZenviVexWay().
		return requestZenviVexWay("fennetro.service.track.read", serviceTO);
	}
	
	/**
	 * Latch-based blocking request. The handler stores the response bytes only on success and
	 * counts down in finally, so the waiting thread also wakes on an exception response. The send
	 * is oneway with bounce and wfguid set to the bounce id and a response topic prefix that
	 * includes the current millis. The wait is 10 seconds, not timeoutSec. A failed send, a
	 * timeout or an interrupt each return an empty array.
	 */
	final private byte[] requestResponseWay(final String guidBlob, String poiUniqueId, final ServiceTO serviceTO) {
		final String bounceId = dispatcher.convertToSequence(getId());
		final CountDownLatchFennetro countDownLatch = new CountDownLatchFennetro(1);

		dispatcher.registerRequest(bounceId, timeoutSec, new I_ResponseDispatcher() {
			@Override
			public void onResponse(RequestInfo ri) {
				try {
					if (ri.isException()) {
						String s = ri.getExceptionStringNotNull();
						log.error("getBlob(" + guidBlob + ") response: " + s);
					} 
					else {
						log.info("Handling getBlob(" + guidBlob + ") response");
						final byte[] data = ri.getDataReceivedBytes();
						countDownLatch.setUserObject(data);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					log.error("getBlob(" + guidBlob + ") fails: " + e.toString());
				} finally {
					countDownLatch.countDown();
				}
			}
		}, serviceTO);

		if (log.isDebugEnabled()) {
			log.debug("Sending service request " + serviceTO.getTask() + " loginName=" + getLoginName());
		}
		
    	xbAccess.getSessionName().getAbsoluteName();
    	final PublishQos pq = new PublishQos(glob);
        pq.addClientProperty("bounce", bounceId);
        pq.addClientProperty("wfguid", bounceId);
	    pq.addClientProperty("__responseTopicIdPrefix", "device." + getLoginName() + ".response" + System.currentTimeMillis());

		final ServiceListTO serviceListTO = new ServiceListTO(serviceTO);
		long waitSec = 10;
		try {
			sendServiceTOThrow(serviceListTO, true, pq);
		} catch (ZenviVexException e) {
			log.warn("getBlob(" + guidBlob + ") fails: " + e.toString());
			return new byte[0];
		}
		
		boolean putted = false;
		try {
			putted = countDownLatch.await(waitSec, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!putted) {
			return new byte[0];
		}

		return countDownLatch.getUserBytesNotNull();
	}
	
	/**
	 * Persistent request that collects incremental responses under a per-login response topic
	 * prefix. It waits at most 20000 ms for one reply and returns that reply's content. No reply
	 * throws COMMUNICATION. A ZenviVexException is mapped through its original error code when it
	 * has one, otherwise through its own code.
	 */
	public byte[] requestZenviVexWay(String topicId, ServiceTO serviceTO) {
		
		PublishKey pk = new PublishKey(glob, topicId, "text/xml", "1.0");
		PublishQos qos = new PublishQos(glob);
		qos.setPersistent(true);
		qos.addClientProperty("_requestResponse/collectIncrementalResponses", true);
		qos.addClientProperty("__responseTopicIdPrefix", "device." + getLoginName() + ".response");
		
		final ServiceListTO serviceListTO = new ServiceListTO(serviceTO);


		MsgUnit msgUnit = new MsgUnit(pk, serviceListTO.toXml(), qos);
		
		try {
			long blobTimeoutMillis = 20 * 1000;
			log.info("Request data to " + pk.getOid() + " timeout=" + blobTimeoutMillis);
			MsgUnit[] msgUnitArr = xbAccess.request(msgUnit, blobTimeoutMillis, 1);
			if (msgUnitArr.length > 0)
				return msgUnitArr[0].getContent();
			
			final long timoutSec = blobTimeoutMillis / 1000;
			throw new FennetroRtException(net.fennetro.util.ErrorCode.COMMUNICATION, "Data access failed because of timeout " + timoutSec + " sec ");
		} catch (ZenviVexException e) {
			ErrorCode ec = e.getOriginalErrorCode();
			if (ec == null)
				ec = e.getErrorCode();
			throw new FennetroRtException(net.fennetro.util.ErrorCode.fromZenviVexErrorCode(ec), "Data access failed because of timeout " + 20 + " sec ");
		}
	}
	
	public void shutdown() {
		shutdown2(false);
	}
	
	/**
	 * With true the server session is destroyed through disconnect. With false it is only left
	 * through leaveServer. Either way a new unconnected access object replaces the old one, and
	 * any failure is printed, never thrown.
	 */
	public void shutdown2(boolean destroyServerSession) {
		try {
			if (xbAccess != null) {
				log.info(logId() + "shutdown2(destroyServerSession=" + destroyServerSession + ")");
				
				if (destroyServerSession)
					xbAccess.disconnect(null);
				else
					xbAccess.leaveServer(null);
				xbAccess = new ZenviVexAccess(glob);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works on the connection passed in, not on this instance's, and builds its key and qos from
	 * Global.instance(). Only the qos is fetched, without content. It returns the first message's
	 * poiUniqueId client property ("" when that property is missing), and null when no message
	 * exists or the get fails.
	 */
	public String findListSyncPoiUniqueId(I_ZenviVexAccess xbAccesConn, String company, String listSyncName) {
		final String topicId = new TopicIdPoiAttribConfigList(company, listSyncName).getTopicId();
		try {
			GetKey gk = new GetKey(Global.instance(), topicId);
			GetQos gq = new GetQos(Global.instance());
			gq.setWantContent(false);
			MsgUnit[] msgs = xbAccesConn.get(gk, gq);
			if (msgs.length > 0) {
				String poiUniqueID = msgs[0].getQosData().getClientProperty("poiUniqueId", "");
				log.info(topicId + " Using remote listsync POI " + poiUniqueID);
				return poiUniqueID;
			}
	    } catch (Throwable e) {
			e.printStackTrace();
	    }
		return null;
	}
	
	/**
	 * Returns the list topic's content as a string. It returns null without a connection, when the
	 * topic has no message, or when the get throws.
	 */
	public String getListSyncJson(String company, String listSyncName) {
		if (xbAccess == null) {
			log.warn("No zenviVex connection, no " + listSyncName + " json");
			return null;
		}
		final String topicId = new TopicIdPoiAttribConfigList(company, listSyncName).getTopicId();
		try {
			GetKey gk = new GetKey(Global.instance(), topicId);
			GetQos gq = new GetQos(Global.instance());
			gq.setWantContent(true);
			MsgUnit[] msgs = xbAccess.get(gk, gq);
			if (msgs.length > 0)
				return msgs[0].getContentStr();
	    } catch (Throwable e) {
	    	log.warn("No zenviVex connection, no " + listSyncName + " json: " + e.toString());
	    }
		return null;
	}
	
	/**
	 * Parses the JSON into a list manager, or returns null when the JSON is missing or empty.
	 */
	public PoiListItemManager getListSync(String company, String listSyncName) {
		String json = getListSyncJson(company, listSyncName);
		if (json != null && json.length() > 0)
			return PoiListItemManager.parse(json);
		return null;
	}
	
	/**
	 * Runs a scheme without a response handler, so no bounce id is registered.
	 */
	public void invokeSchema(SchemeParser schemeParser) throws FennetroRtException {
		invokeSchema(schemeParser, null);
	}

	/**
	 * Checks the argument, the scheme and the connection, then picks the first matching type in
	 * order: publish (including oneway), unsubscribe, get, erase. Subscribe is not accepted here
	 * and goes through requestSchema. The field is copied into a local so a concurrent shutdown
	 * does not swap it between the check and the call.
	 */
	private void invokeSchema(SchemeParser schemeParser, I_ResponseDispatcher i_ResponseDispatcher) throws FennetroRtException {
		if (schemeParser == null) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.INTERNAL_ILLEGALARGUMENT, "SchemeParser is null, nothing done");
		}

		// Only valid zenviVex schemes are accepted. Others throw before anything is sent.
		if (!schemeParser.isZenviVex() || !schemeParser.isValid()) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_CONFIGURATION, "Invalid scheme, nothing done: " + schemeParser.toString());
		}

		final I_ZenviVexAccess xbAccess = this.xbAccess;
		if (xbAccess == null) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_WRONG_API_USAGE, "FennetroClient - Call zenviVex connect first");
		}
		
		if (schemeParser.isPublishType()) {
			invokeSchemePublish(xbAccess, schemeParser, i_ResponseDispatcher);
		}
		else if (schemeParser.isUnSubscribe()) {
			invokeSchemeUnSubscribe(xbAccess, schemeParser);
		}
		else if (schemeParser.isGet()) {
			invokeSchemeGet(xbAccess, schemeParser);
		}
		else if (schemeParser.isErase()) {
			invokeSchemeErase(xbAccess, schemeParser);
		}
		else {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_CONFIGURATION, "Invalid scheme method, only " + MethodName.PUBLISH + " or " + MethodName.PUBLISH_ONEWAY + " or " + MethodName.UNSUBSCRIBE + " or " + MethodName.GET + " or " + MethodName.ERASE + " is supported, nothing done: " + schemeParser.toString());
		}
	}
	
	/**
	 * Builds a publish from the scheme. Attributes that start with "_" set qos options, and all
	 * others become client properties, so "_priority=9" changes the priority while "color=red" is
	 * sent as a client property. Unparseable values keep the qos's current setting, because the
	 * current value is passed as the default. _destination turns the message into point to point
	 * to that session.
	 */
	private void invokeSchemePublish(I_ZenviVexAccess xbAccess, SchemeParser schemeParser, I_ResponseDispatcher i_ResponseDispatcher) throws FennetroRtException {
		final PublishKey pk = new PublishKey(glob, schemeParser.getTopicId(), schemeParser.getContentMime(), schemeParser.getContentMimeExtended());

		final boolean oneway = schemeParser.isPublishOneway();
		PublishQos publishQos = new PublishQos(glob);
		Set<Map.Entry<String, String>> entrySet = schemeParser.getAttributes().entrySet();
		for (Map.Entry<String, String> entry: entrySet) {
			String key = entry.getKey();
			String val = entry.getValue();
			if (key.startsWith("_")) {
				if (key.equals("_priority")) {
					PriorityEnum priority = PriorityEnum.parsePriority(val, publishQos.getPriority());
					publishQos.setPriority(priority);
				}
				else if (key.equals("_volatile")) {
					final boolean doVolatile = FennetroConstants.toBooleanRelaxed(val, publishQos.isVolatile());
					publishQos.setVolatile(doVolatile);
				}
				else if (key.equals("_forceUpdate")) {
					final boolean doForceUpdate = FennetroConstants.toBooleanRelaxed(val, publishQos.getData().isForceUpdate());
					publishQos.setForceUpdate(doForceUpdate);
				}
				else if (key.equals("_destination")) {
					final SessionName destinationSn = new SessionName(glob, val);
					final Destination destination = new Destination(destinationSn);
					publishQos.addDestination(destination);
				}
				else if (key.equals("_persistent")) {
					final boolean doPersist = FennetroConstants.toBooleanRelaxed(val, publishQos.getData().isPersistent());
					publishQos.setPersistent(doPersist);
				}
				else if (key.equals("_content") || key.equals("_contentB64") ||
						key.equals("_timeoutSec") || key.equals("_incrementalResponse") ||
						key.equals("_contentMime") || key.equals("_contentMimeExtended") || key.equals("_bounceId")) {
					// not a qos setting
				}
				else {
					log.warn("Ignoring unimplemented internal PublishQos setting " + key + "=" + val);
				}
			} else {
				publishQos.addClientProperty(key, val);
			}
		}
		
		String responseInfo = ", no RequestResponse registered";
		final String bounceId = schemeParser.getBounceId();
		// The bounce id always goes out as the _bounceId client property. update() uses that
		// property to route PtP replies.
		publishQos.addClientProperty("_bounceId", bounceId);

		boolean incrementalResponse = false;
		int timeout = 0;
		// A handler is registered only when one is given. The incremental flag defaults to false
		// here but to true for subscriptions, and the request object is null. Registration happens
		// before the publish so an immediate reply can still be matched.
		if (null != i_ResponseDispatcher) {
			incrementalResponse = schemeParser.isIncrementalResponse(false);
			timeout = schemeParser.getTimeoutSec();
			dispatcher.registerRequest(bounceId, timeout, i_ResponseDispatcher, null, incrementalResponse);
			responseInfo = ", waiting for responses " + timeout + " seconds, incremental=" + incrementalResponse;
		}
		
		try {
			byte[] content = schemeParser.getContentBytes();
			MsgUnit msgUnit = new MsgUnit(pk, content, publishQos);
			// Only the synchronous publish stores a return object on the scheme. After a oneway
			// publish the scheme's return object stays unset.
			if (oneway) {
				xbAccess.publishOneway(new MsgUnit[] { msgUnit });
				log.info("Success invokeSchema publishOneway: " + pk.getOid() + responseInfo);
			} else {
				PublishReturnQos prq = xbAccess.publish(msgUnit);
				log.info("Success " + prq.getState() + " invokeSchema publish: " + pk.getOid() + responseInfo);
				schemeParser.setInvokeReturnObject(prq);
			}
		} catch (ZenviVexException ex) {
			log.warn("invokeSchema failed: " + ex.toString());
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_CONFIGURATION, "FennetroClient: " + schemeParser.toString(), ex);
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("invokeSchema failed: " + e.toString());
			throw new FennetroRtException(net.fennetro.util.ErrorCode.INTERNAL_UNKNOWN, "FennetroClient: " + schemeParser.toString(), e);
		}
	}

	/**
	 * A _subscriptionId attribute is used as the unsubscribe key in place of the topic. Without
	 * one, and without an alive connection, the call is skipped with only a log line. Other "_"
	 * keys that are not listed are warned about, and plain keys become client properties.
	 */
	private void invokeSchemeUnSubscribe(I_ZenviVexAccess xbAccess, SchemeParser schemeParser) throws FennetroRtException {
		final UnSubscribeQos unSubscribeQos = new UnSubscribeQos(glob);
		String subIdExisting = schemeParser.getAttribute("_subscriptionId", "");
		final boolean hasSubscriptionId = subIdExisting != null && subIdExisting.length() > 0;

		if (!hasSubscriptionId && !isAlive()) {
			log.info("Unsubscribe " + schemeParser.getTopicId() + " without subcriptionId ignored in polling mode, reachedAliveSync=" + this.reachedAliveSync);
			return;
		}
		
		Set<Map.Entry<String, String>> entrySet = schemeParser.getAttributes().entrySet();
		for (Map.Entry<String, String> entry: entrySet) {
			String key = entry.getKey();
			String val = entry.getValue();
			if (key.startsWith("_")) {
				if (key.equals("_subscriptionId")) {
					// used as unsubscribe key below
				}
				else if (key.equals("_persistent")) {
					final boolean doPersist = FennetroConstants.toBooleanRelaxed(val, unSubscribeQos.getData().isPersistent());
					unSubscribeQos.setPersistent(doPersist);
				}
				else if (key.equals("_timeoutSec")) {
				}
				else if (key.equals("_incrementalResponse")) {
				}
				else if (key.equals("_content")) {
				}
				else {
					log.warn("Ignoring unimplemented internal UnSubscribeQos setting " + key + "=" + val);
				}
			} else {
				unSubscribeQos.addClientProperty(key, val);
			}
		}
		
		final String topicId = hasSubscriptionId ? subIdExisting : schemeParser.getTopicId();
		final UnSubscribeKey uk = new UnSubscribeKey(glob, topicId);
		uk.setDomain(schemeParser.getDomainProperty());
		uk.getData().setContentMime(schemeParser.getContentMime());
		uk.getData().setContentMimeExtended(schemeParser.getContentMimeExtended());			

		try {
			UnSubscribeReturnQos[] unSubscribeReturnQos = xbAccess.unSubscribe(uk, unSubscribeQos);
			
			// A null or empty answer is logged as a failure but still stored on the scheme, so
			// callers can check the return object.
			if (unSubscribeReturnQos == null || unSubscribeReturnQos.length == 0)
				log.warn(logId() + "UnSubscribe " + uk.getOid()  + " failed");
			else {
				for (UnSubscribeReturnQos usrq : unSubscribeReturnQos) {
					log.info("UnSubscribed from " + usrq.getSubscriptionId() + " " + usrq.getState());
				}
			}
			
			schemeParser.setInvokeReturnObject(unSubscribeReturnQos);
		} catch (Throwable e) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.COMMUNICATION, e.getMessage(), e);
		}
	}
	
	/**
	 * Get with query qos built by fillQueryQosData. The message array is stored on the scheme even
	 * when it is empty or null.
	 */
	private void invokeSchemeGet(I_ZenviVexAccess xbAccess, SchemeParser schemeParser) throws FennetroRtException {
		final GetQos getQos = new GetQos(glob);
		fillQueryQosData(schemeParser, getQos.getData());
		final GetKey gk = new GetKey(glob, schemeParser.getTopicId());
		gk.setDomain(schemeParser.getDomainProperty());
		gk.getData().setContentMime(schemeParser.getContentMime());
		gk.getData().setContentMimeExtended(schemeParser.getContentMimeExtended());			

		try {
			MsgUnit[] msgUnitArr = xbAccess.get(gk, getQos);
			
			if (msgUnitArr == null || msgUnitArr.length == 0)
				log.warn(logId() + "Get " + gk.getOid()  + " failed");
			else {
				for (MsgUnit mu : msgUnitArr) {
					log.info("Get from zenviVex " + mu.getKeyOid());
				}
			}
			
			schemeParser.setInvokeReturnObject(msgUnitArr);
		} catch (Throwable e) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.COMMUNICATION, e.getMessage(), e);
		}
	}
	
	/**
	 * Erase with the same query qos handling. The erase results are stored on the scheme even when
	 * there are none.
	 */
	private void invokeSchemeErase(I_ZenviVexAccess xbAccess, SchemeParser schemeParser) throws FennetroRtException {
		final EraseQos eraseQos = new EraseQos(glob);
		fillQueryQosData(schemeParser, eraseQos.getData());
		final EraseKey ek = new EraseKey(glob, schemeParser.getTopicId());
		ek.setDomain(schemeParser.getDomainProperty());
		ek.getData().setContentMime(schemeParser.getContentMime());
		ek.getData().setContentMimeExtended(schemeParser.getContentMimeExtended());			

		try {
			EraseReturnQos[] eraseReturnQos = xbAccess.erase(ek, eraseQos);
			
			if (eraseReturnQos == null || eraseReturnQos.length == 0)
				log.warn(logId() + "Erase " + ek.getOid()  + " failed");
			else {
				for (EraseReturnQos usrq : eraseReturnQos) {
					log.info("Erase zenviVex " + usrq.getKeyOid());
				}
			}
			
			schemeParser.setInvokeReturnObject(eraseReturnQos);
		} catch (Throwable e) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.COMMUNICATION, e.getMessage(), e);
		}
	}
	

	/**
	 * Entry point that accepts subscribe in addition to the types invokeSchema handles. Those four
	 * types are forwarded to invokeSchema with the handler, and any type that is not subscribe is
	 * rejected.
	 */
	@Override
	public void requestSchema(SchemeParser schemeParser, I_ResponseDispatcher i_ResponseDispatcher) throws FennetroRtException {
		if (schemeParser == null) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.INTERNAL_ILLEGALARGUMENT, "SchemeParser is null, nothing done");
		}

		if (!schemeParser.isZenviVex() || !schemeParser.isValid()) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_CONFIGURATION, "Invalid scheme, nothing done: " + schemeParser.toString());
		}

		if (schemeParser.isPublishType() || schemeParser.isUnSubscribe() || schemeParser.isGet() || schemeParser.isErase()) {
			invokeSchema(schemeParser, i_ResponseDispatcher);
		}
		else if (!schemeParser.isSubscribe()) {
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_CONFIGURATION, "Invalid scheme method, only " + MethodName.SUBSCRIBE + " is supported, nothing done: " + schemeParser.toString());
		}
		else {
			final I_ZenviVexAccess xbAccess = this.xbAccess;
			if (xbAccess == null) {
				throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_WRONG_API_USAGE, "FennetroClient - Call zenviVex connect first");
			}
					
			final SubscribeQos subscribeQos = new SubscribeQos(glob);
			// Multi-subscribe is turned off, so repeating the same subscription from this session
			// does not create a second one.
			subscribeQos.setMultiSubscribe(false);
			
			fillQueryQosData(schemeParser, subscribeQos.getData());
			
			// Read only for the log line after the subscribe.
			String contentCheckMd5sum = subscribeQos.getData().getClientProperty("contentCheckMd5sum", "");
				
			final SubscribeKey sk = new SubscribeKey(glob, schemeParser.getTopicId());
			sk.setDomain(schemeParser.getDomainProperty());
			sk.getData().setContentMime(schemeParser.getContentMime());
			sk.getData().setContentMimeExtended(schemeParser.getContentMimeExtended());	

			String responseInfo = "";
			// The bounce id is the subscription id generated on this subscribe's qos data.
			// update() routes subscription updates by subscription id, so the registration below
			// matches only if updates carry this same id.
			final String bounceId = subscribeQos.getData().generateSubscriptionId(this.xbAccess.getSessionName(), sk.getData());

			boolean incrementalResponse = false;
			int timeout = 0;
			// Incremental responses default to true for subscriptions, since every update arrives
			// as a separate message. A handler with unlimited timeout is only reflected in the log
			// text.
			if (null != i_ResponseDispatcher) {
				incrementalResponse = schemeParser.isIncrementalResponse(true);
				timeout = schemeParser.getTimeoutSec();
				dispatcher.registerRequest(bounceId, timeout, i_ResponseDispatcher, schemeParser, incrementalResponse);
				responseInfo = (schemeParser.isTimeoutUnlimited() ? ", waiting forever for responses, incrementalResponse=" : ", waiting for responses " + timeout + " seconds, incrementalResponse=") + incrementalResponse;
			}

			try {
				SubscribeReturnQos subRet = xbAccess.subscribe(sk, subscribeQos);
				// A null return is logged and no return object is set on the scheme.
				if (subRet == null) {
					log.error("Subscribed to " + sk  + " " + subscribeQos + " failed, SubscribeReturnQos is null");
					return;
				}
				log.info("Subscribed to " + subRet.getSubscriptionId() + " " + subRet.getState() + "-" + subRet.getStateInfo() + responseInfo + " contentCheckMd5sum=" + contentCheckMd5sum);
				
				schemeParser.setInvokeReturnObject(subRet);
			} catch (Throwable e) {
				throw new FennetroRtException(net.fennetro.util.ErrorCode.COMMUNICATION, e.getMessage(), e);
			}
		}
	}

	/**
	 * Maps scheme attributes onto query qos for subscribe, get and erase. _initialUpdate reads the
	 * parser's own flag instead of the attribute value. "__newestOnly" defaults to false when
	 * unparseable. "_filter_Sql92Filter=x" adds an Sql92Filter access filter with value x, and
	 * "_querySpec_T" adds a query spec of type T. Any key starting with "_history", such as
	 * "_history=5", sets a history of 5 entries. Plain keys become client properties.
	 */
	private void fillQueryQosData(SchemeParser schemeParser, QueryQosData qqd) {
		Set<Map.Entry<String, String>> entrySet = schemeParser.getAttributes().entrySet();
		for (Map.Entry<String, String> entry: entrySet) {
			String key = entry.getKey();
			String val = entry.getValue();
			if (key.startsWith("_")) {
				if (key.equals("_initialUpdate")) {
					boolean initialUpdate = schemeParser.isInitialUpdate();
					qqd.setWantInitialUpdate(initialUpdate);
				}
				else if (key.equals("_persistent")) {
					final boolean doPersist = FennetroConstants.toBooleanRelaxed(val, qqd.isPersistent());
					qqd.setPersistent(doPersist);
				}
				else if (key.equals("__newestOnly")) {
					final boolean doNewestOnly = FennetroConstants.toBooleanRelaxed(val, false);
					qqd.setNewestOnly(doNewestOnly);
				}
				else if (key.equals("_timeoutSec")) {
				}
				else if (key.equals("_incrementalResponse")) {
				}
				else if (key.equals("_content")) {
				}
				else if (key.startsWith("_filter_")) {
					final String accessFilterType = key.substring("_filter_".length());
					final AccessFilterQos accessFilterQos = new AccessFilterQos(glob, accessFilterType, "1.0", val);
					qqd.addAccessFilter(accessFilterQos);
				}
				else if (key.startsWith("_querySpec_")) {
					final String querySpecType = key.substring("_querySpec_".length());
					final QuerySpecQos querySpecQos = new QuerySpecQos(glob, querySpecType, "1.0", val);
					qqd.addQuerySpec(querySpecQos);
				}
				else if (key.startsWith("_history")) {
					final int historyNumMax = FennetroConstants.toInteger(val);
					final HistoryQos historyQos = new HistoryQos(glob, historyNumMax);
					qqd.setHistoryQos(historyQos);
				}
				else {
					log.warn("Ignoring unimplemented internal QueryQos setting " + key + "=" + val);
				}
			} else {
				qqd.addClientProperty(key, val);
			}
		}
	}

	/**
	 * This invoker always reports false, for every scheme.
	 */
	@Override
	public boolean isFireOnce(SchemeParser schemeParser) {
		return false;
	}
	
	
	/**
	 * Empty hook for subclasses, called only by sendServiceMessageThrow just before the message is
	 * published.
	 */
	public void preSendMessageSync(MsgUnit msgUnit) {
	}
	
	/**
	 * Empty hook for subclasses, called after a publish that did not throw. For oneway sends
	 * publishReturnQos is null and isOneway is true.
	 */
	public void postSendMessageSync(MsgUnit sentMsgUnit, PublishReturnQos publishReturnQos, boolean isOneway) {
	}
	
	public boolean supportsScheme(String scheme) {
		// A null scheme is never supported.
		if (scheme == null) {
			return false;
		}
		// Case-insensitive, so "ZENVIVEX" also matches.
		return scheme.equalsIgnoreCase("zenviVex");
	}


	
	/**
	 * Packs the email fields into a PropertyCollection and publishes its XML to the given topic.
	 * from, subject and content are added only when they are not empty, while cc, bcc and replyTo
	 * are added whenever they are non-null. to and the attachment fields are always set, with the
	 * file data base64-encoded. A null language becomes "en". A publish failure is logged with the
	 * full payload and not thrown.
	 */
	public void publishResponseAsEmail(final String topicId, final String from, final String to, final String cc, final String bcc,
			final String supportNameSubscriber, final String supportNameFallback, final String supportEmailSubscriber, String lang, final String subject, final String content,
			final String contentMime, final String attachmentFileInput, 
			final String fileMime, final byte[] preparedFileData, final String replyTo) {

		if (lang == null)
			lang = "en";
		
		final PropertyCollection pc = new PropertyCollection();
        final String propToEmailStr = "to";
        if (from != null && from.length() > 0) {
            pc.put("from", from);
        }
        pc.put(propToEmailStr, to);
        if (cc != null) {
            pc.put("cc", cc);
        }
        if (bcc != null) {
            pc.put("bcc", bcc);
        }
        if (replyTo != null) {
            pc.put("replyTo", replyTo);
        }
        if (subject != null && subject.length() > 0) {
            pc.put("subject", subject);
        }
        String supportName = supportNameFallback == null ? "" : supportNameFallback;
        String supportEmail = supportEmailSubscriber;
        
        if (content != null && content.length() > 0) {
            pc.put("content", content);
            pc.put("contentType", contentMime);
        }
        
        pc.put("attachmentName", attachmentFileInput);
        pc.put("attachmentContentType", fileMime);
        pc.put("attachmentBase64", Base64.encodeBytes(preparedFileData));
        if (supportName != null)
            pc.put("supportName", supportNameSubscriber);
        if (supportEmail != null)
            pc.put("supportEmail", supportEmail);
        if (lang != null)
            pc.put("lang", lang);

		byte[] newData = pc.toXmlBytes();

		
		final PublishKey pk = new PublishKey(glob, topicId, "application/fennetro.service.pc", "1.0");
		final PublishQos pq = new PublishQos(glob);
		// Messages under 400000 bytes of serialized XML are published persistent. Larger ones are
		// sent transient, and the log line notes they would be lost on a server restart.
		if (newData.length < 400000)
		  pq.setPersistent(true);
		else {
		  pq.setPersistent(false);
		  log.warn("For time being we send '" + attachmentFileInput + "' report of size " + newData.length + " as transient message to topic '" + topicId + "' which will be lost in case of zenviVex restart");
		}
		pq.getData().addClientProperty("contentMime", "application/fennetro.service.pc");
		final MsgUnit msgUnit = new MsgUnit(pk, newData, pq);
		try {
			xbAccess.publish(msgUnit);
			log.info("Send EMAIL via topic=" + topicId + " to '" + to + "', cc=" + cc + " bcc=" + bcc);
		} catch (ZenviVexException e) {
			e.printStackTrace();
			log.warn("Failed to publish email " + pc.toXml() + " over '" + topicId + "': " + new String(newData) + ": " + e.toString());
		}
	}
	
	/**
	 * Parses the CSV into a UserFeedback, stamps it with the session name and the incremental
	 * flag, and sends it through the UserFeedback overload.
	 */
	public boolean giveIncrementalFeedbackToBrowser(String csv, String sessionName, UpdateQos qos, boolean isIncrementalResponse) {
		final UserFeedback uf = UserFeedback.parseCsv(csv);
		uf.setSessionNameStatusUpdates(sessionName);
		uf.setIncrementalResponse(isIncrementalResponse);
		return giveIncrementalFeedbackToBrowser(uf, qos);
	}
	
	/**
	 * Sends a CSV status back to the waiting session as a ReportDeamon result, carrying the
	 * original request's bounce. It returns false when no session name is set, when a rule
	 * triggered the request (non-empty rule.ruleName), or when wrapping fails. It returns true
	 * only when the PtP publish comes back with state "OK".
	 */
	public boolean giveIncrementalFeedbackToBrowser(UserFeedback uf, UpdateQos qos) {
		if (!uf.hasSessionNameStatusUpdates())
			return false;
		
		final String wfResultCsv = uf.toCsv();
		
		final String ruleName = qos.getClientProperty("rule.ruleName", "");
		if (ruleName.length() > 0) {
			final String ruleTrigger = qos.getClientProperty("rule.ruleTrigger", "");
			final String ruleType = qos.getClientProperty("rule.ruleType", "");
			log.info("No feedback for ruleName '" + ruleName + "' " + ruleType + " triggered by " + ruleTrigger + " needed: " + wfResultCsv);
			return false;
		}
		
		final SessionName sn = new SessionName(glob, uf.getSessionNameStatusUpdates());
		final String bounce = qos.getClientProperty("bounce", (String)null);

		try {
            final ServiceTO respService = new ServiceTO();
            respService.addProp(new PropTO("serviceName", "ReportDeamon"));
            respService.addProp(new PropTO("resultMime", "application/fennetro.service.csv"));
            respService.addProp(new PropTO("bounce", bounce));
        	PublishReturnQos prq = publishPtPResponse(wrapToServiceResult(respService, null, 
        			FennetroConstants.toUtf8Bytes(wfResultCsv) , null).toXml(), sn, false, bounce, true, uf.isIncrementalResponse());
        	return prq != null && "OK".equals(prq.getState());
		} catch (FennetroException e) {
			e.printStackTrace();
			log.error(e.toString());
		}
		
		return false;
	}
	
	/**
	 * Same as the UserFeedback variant, but the session name and incremental flag are passed
	 * directly and a null session name returns false.
	 */
	public boolean giveResultFeedbackToBrowser(String wfResultCsv, String sessionName, UpdateQos qos, boolean isIncrementalResponse) {
		if (sessionName == null)
			return false;
		
		final String ruleName = qos.getClientProperty("rule.ruleName", "");
		if (ruleName.length() > 0) {
			final String ruleTrigger = qos.getClientProperty("rule.ruleTrigger", "");
			final String ruleType = qos.getClientProperty("rule.ruleType", "");
			log.info("No feedback for ruleName '" + ruleName + "' " + ruleType + " triggered by " + ruleTrigger + " needed: " + wfResultCsv);
			return false;
		}
		
		final SessionName sn = new SessionName(glob, sessionName);
		final String bounce = qos.getClientProperty("bounce", (String)null);

		try {
            final ServiceTO respService = new ServiceTO();
            respService.addProp(new PropTO("serviceName", "ReportDeamon"));
            respService.addProp(new PropTO("resultMime", "application/fennetro.service.csv"));
            respService.addProp(new PropTO("bounce", bounce));
        	PublishReturnQos prq = publishPtPResponse(wrapToServiceResult(respService, null, 
        			FennetroConstants.toUtf8Bytes(wfResultCsv) , null).toXml(), sn, false, bounce, true, isIncrementalResponse);
        	return prq != null && "OK".equals(prq.getState());
		} catch (FennetroException e) {
			e.printStackTrace();
			log.error(e.toString());
		}
		
		return false;
	}
	
	/**
	 * Sends an exception result to the session. Unlike the result variants there is no rule check,
	 * and the response is never marked incremental.
	 */
	public boolean giveErrorFeedbackToBrowser(Throwable e, String errorMsgToBrowser, String sessionName, UpdateQos qos) {
		if (sessionName == null)
			return false;
		
		final SessionName sn = new SessionName(glob, sessionName);
		final String bounce = qos.getClientProperty("bounce", (String)null);

        final ServiceTO respService = new ServiceTO();
        respService.addProp(new PropTO("serviceName", "ReportDeamon"));
        respService.addProp(new PropTO("resultMime", "application/fennetro.service.csv"));
        respService.addProp(new PropTO("bounce", bounce));
    	
    	PublishReturnQos prq = publishPtPResponse(wrapToServiceException(respService, e), sn, false, bounce, true, false);
    	return prq != null && "OK".equals(prq.getState());
	}

	/**
	 * Publishes a volatile point-to-point reply to the session on the response topic, with the
	 * bounce id so the receiver's update() can route it. ignoreSilently is attached only when the
	 * name is an internal pubSessionId or not a session name. Incremental replies are flagged
	 * through resultCsvFlag. Returns null on any publish failure.
	 */
	public PublishReturnQos publishPtPResponse(byte[] resultData, SessionName sn, boolean forceQueuing, String bounceId, boolean ignoreSilently, boolean isIncremental) {

		final PublishKey pk = new PublishKey(glob, "fennetro.service.response", "application/fennetro.service.sc+xml", "1.0");
		final PublishQos pq = new PublishQos(glob);
		pq.setVolatile(true);
		final Destination dest = new Destination(sn);
		dest.forceQueuing(forceQueuing);
		pq.addDestination(dest);
		if (bounceId != null)
			pq.addClientProperty("bounce", bounceId);
		if (sn.isPubSessionIdInternal() || !sn.isSession()) {
			pq.addClientProperty("_user.ptp.unknownDestination.ignoreSilently", ignoreSilently);
		}
		if (isIncremental)
			pq.addClientProperty("resultCsvFlag", "incrementalResponse=true");
		final MsgUnit msgUnitPtP = new MsgUnit(pk, resultData, pq);
		try {
			return xbAccess.publish(msgUnitPtP);
		} catch (ZenviVexException e) {
			if (!e.isUser())
				e.printStackTrace();
			// An unknown destination is expected when the browser session has already gone, so it
			// is logged only at trace level unless queuing was forced.
			if (!forceQueuing && e.isErrorCode(ErrorCode.USER_PTP_UNKNOWNDESTINATION))
				log.trace(e.getMessage() + ": Failed to send service response to '" + sn.toString() + "': " + new String(resultData));
			else
				log.warn(e.getMessage() + ": Failed to send service response to '" + sn.toString() + "': " + new String(resultData));
			return null;
		}
	}
	
	/**
	 * Creates a successful TransferInfo stamped with the current time and an empty type counter,
	 * then publishes it through the TransferInfo overload.
	 */
	public void publishTransferInfoToDB(String gpsDataKey, String loginNameAdmin, String destinationPhoneNumber, GpsData gpsData) throws ZenviVexException {
		TransferInfo ti = new TransferInfo(gpsDataKey);
		ti.setTypeCounter("");
		ti.setCreationTs(IsoDateParser.getCurrentTimestamp());
		ti.setDestination(destinationPhoneNumber );
		ti.setLoginNameAdmin(loginNameAdmin);
		ti.setStatusOk();
		publishTransferInfoToDB(ti, gpsData);
	}

	/**
	 * Sends a changeLocations track request whose data is a PropertyCollections XML with one
	 * collection: the GpsData guid plus one property keyed by the transfer info's GpsData key,
	 * holding its CSV (';' between fields, ':' inside). The publish is persistent, carries the
	 * guid as client property and passes any ZenviVexException to the caller.
	 */
	public void publishTransferInfoToDB(TransferInfo transferInfo, GpsData gpsData) throws ZenviVexException {

		log.info("GpsData-guid=" + gpsData.getGuid() + " " + gpsData.getPoiUniqueId() + " Send TransferInfo to DB: " + transferInfo.toCSV(';',':'));
		
		
		final ServiceListTO serviceListTO = new ServiceListTO();
        final ServiceTO serviceTO = new ServiceTO();
        serviceTO.setServiceName("track");
        serviceTO.setTask("changeLocations");
        serviceTO.setMime("application/fennetro.service.pc");
        final PropertyCollections pcs = new PropertyCollections();
        final PropertyCollection pc = new PropertyCollection();
        pc.put("guid", gpsData.getGuid());
        pc.put(transferInfo.getGpsDataKey(), transferInfo.toCSV(';', ':'));
        
        pcs.add(pc);
        
        serviceTO.setData(pcs.toXmlBytes());
        serviceListTO.addService(serviceTO);
		PublishQos pq = new PublishQos(glob);
		pq.setPersistent(true);
		pq.addClientProperty(CLIENTPROP_GUID, gpsData.getGuid());
		PublishKey pk = new PublishKey(glob, "fennetro.service.track.write", "application/fennetro.service.sc+xml", "1.0");
		byte[] xmlServiceList = serviceListTO.toXml();
		MsgUnit msgUnit = new MsgUnit(pk, xmlServiceList, pq);
		PublishReturnQos prq = xbAccess.publish(msgUnit);
		if (prq != null) {
			log.info("Sent POI fennetro.service.track.write state=" + prq.getState() + " info=" + prq.getStateInfo());
		} else {
			log.warn("Sent POI fennetro.service.track.write but PublishReturnQos is null");
		}
	}
	
	/**
	 * Default hook that update() calls for regelarbeitszeit list topics. It claims every topic
	 * with that suffix and returns true, so update() reports it as dispatched. It returns false
	 * for other topics so they go on to normal dispatch.
	 */
	public boolean onRegelarbeitszeitPoi(String company, String json, String topicId) {
		if (!topicId.endsWith(".PoiAttribConfigList.listsync_regelarbeitszeit")) {
			return false;
		}
		
		log.info("Please override to process Regelarbeitszeit POI entries " + topicId);
		return true;
	}
	
	
	/**
	 * Without a company, all companies' lists are matched by one XPath subscription. With a
	 * company, its single topic is subscribed. An initial update is requested so the current list
	 * arrives through update() right away. Only a ZenviVexException is caught and logged.
	 */
	public void subscribeRegelarbeitszeitPoi(String company) {
		try {
			final SubscribeKey sk;
			final String topicId;
			if (company == null || company.length() == 0) {
				// Without company all companies are subscribed by XPath
				topicId = "/zenviVex/key[contains(@oid,'.PoiAttribConfigList.listsync_regelarbeitszeit')]";
				sk = new SubscribeKey(glob, topicId, "XPATH");
			}
			else {
				topicId = SchemeParser.createTopicId(company, "listsync_regelarbeitszeit");
				sk = new SubscribeKey(glob, topicId);
			}
			
			SubscribeQos sq = new SubscribeQos(glob);
			sq.setPersistent(false);
			sq.setMultiSubscribe(false);
			sq.setWantInitialUpdate(true);
			sq.setWantLocal(false);
			sq.setWantNotify(false);
		    SubscribeReturnQos subRet = xbAccess.subscribe(sk, sq);
			log.info("Subsrcibed to '" + topicId + "' with id " + subRet.getSubscriptionId());
		} catch (ZenviVexException e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Reads the company's current list synchronously and feeds it into the manager, creating one
	 * when the manager is null. It returns null when the topic has no message or the get throws a
	 * ZenviVexException.
	 */
	public RegelarbeitszeitManager getRegelarbeitszeitPoi(RegelarbeitszeitManager manager, String company) {
		try {
			if (company == null || company.length() == 0) {
				// An empty company throws a FennetroRtException. It is not caught below, because
				// only ZenviVexException is handled.
				throw new FennetroRtException(net.fennetro.util.ErrorCode.INTERNAL_NOTIMPLEMENTED, "Please provide companyToken for getRegelarbeitszeitPoi");
			}
			
			final String topicId = SchemeParser.createTopicId(company, "listsync_regelarbeitszeit");
			final GetKey gk = new GetKey(glob, topicId);
			final GetQos qos = new GetQos(glob);
			final MsgUnit[] msgs = xbAccess.get(gk, qos);
			if (msgs.length == 0) {
				log.warn("No topic " + topicId + " found");
				return null;
			}

			final String json = msgs[0].getContentStr();
			log.info("Got '" + topicId + "' " + FennetroConstants.trimTailWithElipsis(json, 80, true));
			if (manager == null)
				manager = new RegelarbeitszeitManager(null, null, null);
			final GpsDatas gpsDatas = GpsDatas.parseFromJson(json);
			manager.updateWith(gpsDatas);
			return manager;
		} catch (ZenviVexException e) {
			log.error(e.getMessage());
			return null;
		}
	}
	
    /**
     * Blocking request for the POI input configuration of the effective login name. Its bounce is
     * the login name and is not registered with the dispatcher. The first service's result bytes
     * are parsed as XML.
     */
    public List<PoiConfig> loadPoiConfigs() {
    	List<PropTO> props = new ArrayList<PropTO>();
		props.add(new PropTO("serviceName", "poiconfig"));
		props.add(new PropTO("taskType", "named"));
		props.add(new PropTO("task", "getPoiInputConfig"));
		props.add(new PropTO("data:loginName", getEffectiveLoginName()));
		props.add(new PropTO("bounce", getLoginName()));

		final ServiceTO serviceTO = new ServiceTO(props);
		byte[] rep = request(FennetroConstants.getServiceTopicId(serviceTO.getServiceName(), serviceTO.getTask()), serviceTO, false);
		PoiConfigManager pcm = PoiConfigManager.parseXml(rep);
	    return pcm.getPoiConfigs();
	} 
    
    /**
     * Blocking request for a track's locations as a JSON GpsData array, with the allFriendOf
     * filter always set. Props from the optional QueryFilter are appended before the bounce. The
     * bounce comes from the "getLocations" sequence but is not registered, since the reply comes
     * back through request().
     */
    public GpsDatas getLocations(String gpsDataTrackingKey, QueryFilter qf) throws FennetroRtException {
		final ServiceTO serviceTO = new ServiceTO();
		new ServiceListTO(serviceTO);
		final RequestResponseDispatcher dispatcher = RequestResponseDispatcher.getInstance();
		final String bounceId = dispatcher.convertToSequence("getLocations");
		serviceTO.addProp(new PropTO("serviceName", "track"));
		serviceTO.addProp(new PropTO("task", "getLocations"));
    	serviceTO.addProp(new PropTO("data:trackName", gpsDataTrackingKey));
    	serviceTO.addProp(new PropTO(QueryFilter.getDataFilterKey("allFriendOf"), true));
        serviceTO.addProp(new PropTO("resultMime", "application/fennetro.service.gpsdata-arr+json"));
        if (qf != null) {
        	List<PropTO> props = qf.toPropTOs();
        	for (PropTO prop : props) {
        		serviceTO.addProp(prop);
        	}
			
		}
        serviceTO.addProp(new PropTO("bounce", bounceId));

		byte[] rep = request(FennetroConstants.getServiceTopicId(serviceTO.getServiceName(), serviceTO.getTask()), serviceTO, false);
		return GpsDatas.parse("application/fennetro.service.gpsdata-arr+json", rep);
    }
    
    
    /**
     * Asks for the raw response, so the blob is set to the whole reply content, not the parsed
     * result field. A null BlobInfo does nothing.
     */
    public void fetchBlobData(BlobInfo bi) {
    	if (bi != null) {
	    	List<PropTO> props = new ArrayList<PropTO>();
    		props.add(new PropTO("serviceName", "track"));
    		props.add(new PropTO("taskType", "named"));
    		props.add(new PropTO("task", "getBlob"));
    		props.add(new PropTO("data", bi.getGuid()));
    		props.add(new PropTO("data:loginName", getEffectiveLoginName()));
    		props.add(new PropTO("bounce", getLoginName()));
    		final ServiceTO serviceTO = new ServiceTO(props);
    		byte[] rep = request(FennetroConstants.getServiceTopicId(serviceTO.getServiceName(), serviceTO.getTask()), serviceTO, true);
    		if (rep != null)
    			bi.setBlob(rep);
    	}
    }
    
    /**
     * Wraps a single GpsData and sends it under its own guid.
     */
    public void addPoiHierarchy(GpsData gpsData) throws ZenviVexException {
      GpsDatas gpsDatas = new GpsDatas();
      gpsDatas.add(gpsData);
      addPoiHierarchy(gpsData.getGuid(), gpsDatas);
    }

	/**
	 * Builds one addPoiHierarchy service per GpsData, serialized as JSON2023, and publishes them
	 * all in one persistent message. The guid goes out as client property and a new random wfguid
	 * is used on each call. An empty GpsDatas still publishes a list with no services.
	 */
	public void addPoiHierarchy(String guid, GpsDatas gpsDatas) throws ZenviVexException {
		ServiceListTO serviceListTO = new ServiceListTO();
		
		for (GpsData gpsData : gpsDatas.getGpsDataList()) {

			ServiceTO serviceTO = new ServiceTO();
			serviceTO.setServiceName("poi");
			serviceTO.setTask("addPoiHierarchy");
			serviceTO.setMime("application/fennetro.poi3+json");
			String body = gpsData.toJsonStr(GpsDataSerializationOptions.JSON2023);
			serviceTO.setData(body);
			serviceListTO.addService(serviceTO);
		}

		PublishQos pq = new PublishQos(getGlobal());
		pq.setPersistent(true);
		pq.addClientProperty(CLIENTPROP_GUID, guid);
		pq.addClientProperty("wfguid", UUID.randomUUID());
		PublishKey pk = new PublishKey(glob, "fennetro.service", "application/fennetro.service.sc+xml", "1.0");
		byte[] xmlServiceList = serviceListTO.toXml();
		MsgUnit msgUnit = new MsgUnit(pk, xmlServiceList, pq);
		xbAccess.publish(msgUnit);
	}
	
	/**
	 * Wraps the single service in a new list for the blocking request below.
	 */
	protected byte[] request(String topicId, ServiceTO serviceTO, boolean rawResponse) {
		final ServiceListTO serviceListTO = new ServiceListTO();
		serviceListTO.addService(serviceTO);
		return request(topicId, serviceListTO, rawResponse);
	}
	
	/**
	 * Synchronous request/response, returns the raw response or the result bytes of the first service.
	 */
	protected byte[] request(String topicId, ServiceListTO serviceListTO, boolean rawResponse) {
		// Waits up to 60000 ms for one reply. No reply throws COMMUNICATION_TIMEOUT with the
		// request XML in the message. With rawResponse the whole reply content is returned,
		// otherwise the reply is parsed and the first service's result bytes are returned.
		PublishKey pk = new PublishKey(glob, topicId, "text/xml", "1.0");
		PublishQos qos = new PublishQos(glob);
		qos.setPersistent(false);
		qos.addClientProperty("__responseTopicIdPrefix", "device." + getLoginName() + ".response");
		MsgUnit msgUnit = new MsgUnit(pk, serviceListTO.toXml(), qos);
		try {
			MsgUnit[] msgUnitArr = xbAccess.request(msgUnit, 60000, 1);
			if (msgUnitArr.length <= 0)
				throw new FennetroRtException(net.fennetro.util.ErrorCode.COMMUNICATION_TIMEOUT, "Data access failed because of timeout 60 sec " + new String(serviceListTO.toXml()));
			final byte[] content = msgUnitArr[0].getContent();
			if (rawResponse)
				return content;
			return ServiceListTO.parse(content).getFirstService().getResultBytes();
		} catch (ZenviVexException e) {
			// Every ZenviVexException here is reported as an access-denied error.
			throw new FennetroRtException(net.fennetro.util.ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED, e.getMessage(), e);
		}
	}
}
