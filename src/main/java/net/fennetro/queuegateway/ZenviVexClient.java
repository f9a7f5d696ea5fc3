/*
 * Connects the queue gateway to a zenviVex server as a callback client and moves messages both
 * ways. The constructor sets the client settings in `glob` and reads the sender topic list.
 * `init()` must run next: it connects, may erase the sender topics, subscribes to the
 * configuration topic and then subscribes to each sender topic. Incoming sender-topic messages
 * reach `update()` and are handed to `QueueGateway.onZenviVexMessage`. `publishAck` and
 * `publishNak` send the outcome to the request's `_ackTopic` and, if one is given, to its
 * `_replyTo` address.
 */
package net.fennetro.queuegateway;

import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.FennetroException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.I_Callback;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.key.EraseKey;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.EraseQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.SubscribeReturnQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ReplaceVariable;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.qos.QosData;
import org.zenviVex.util.qos.address.Destination;

/**
 * Used internally to talk to zenviVex.
 */
public class ZenviVexClient implements I_Callback {

   /**
    * Configuration topic, subscribed with an initial update; messages arriving on it are only
    * logged.
    */
   public final static String TOPICID_QUEUEGATEWAY_CFG = "queueGatewayCfg";
   /**
    * Topic for ACK/NAK replies when the request carries no `_ackTopic` client property.
    */
   public final static String TOPICID_QUEUEGATEWAY_RESPONSE = "queueGatewayResponse";
   private static Logger log = LoggerFactory.getLogger(ZenviVexClient.class.getName());
   /** The name to login to zenviVex */
   public static String loginName = "_QueueGateway";
   
   /**
    * Stays null until `connectToZenviVex` runs; `publishAck` and `publishNak` check it before
    * publishing.
    */
   private I_ZenviVexAccess xbAccess;
   private Global glob;
   private QueueGateway queueGateway;
   /**
    * Topic names used for subscribing, for optional erasing and for `isValidTopic`.
    */
   private String[] subscribeTopicsArr;
   
   public ZenviVexClient(Global glob, QueueGateway queueGateway) {
      this.glob = glob;
      this.queueGateway = queueGateway;
      // Loopback hostname means this client only reaches an zenviVex on the same host. Session
      // timeout 0 keeps the login session from expiring.
      this.glob.init(new String[]{
            "-Security.Client.DefaultPlugin", getProp("authorizerType", "htpasswd,1.0"),
            "-dispatch/connection/plugin/socket/hostname", "127.0.0.1",
            "-dispatch/callback/retries", "-1", // retry permanent if lost connection to zenviVex
            "-session.timeout", "0"
            });
      // Splits the comma-separated setting, so the default "restsend,soapsend" gives the two
      // topics "restsend" and "soapsend".
      this.subscribeTopicsArr = ReplaceVariable.toArray(getProp("subscribeToTopics", "restsend,soapsend"), ",");
   }
   
   /**
    * Returns the configured value or `def`. A lookup failure prints its stack trace and falls back
    * to `def`, so the constructor does not fail on a bad property.
    */
   private String getProp(String key, String def) {
      try {
         return glob.get(key, def, null, null);
      }
      catch (ZenviVexException e) {
         e.printStackTrace();
      }
      return def;
   }

   /**
    * Leaves the server only if a connection was made, and swallows any `Throwable` so that
    * `shutdown` never throws.
    */
   public void shutdown() {
      try {
         if (xbAccess != null)
            xbAccess.leaveServer(null);
      }
      catch (Throwable e) {
         e.printStackTrace();
      }
   }

   public void init() throws ZenviVexException {
      connectToZenviVex();
 
      // Erasing uses `xbAccess`, so it must follow the connect. It runs only when `eraseTopics` is
      // true (default false). An erase failure propagates, so `init` stops before any subscription
      // is made.
      if (glob.get("eraseTopics", false, null, null)) {
         log.warn("Erasing topics because of -eraseTopics=true");
         for (String topic : subscribeTopicsArr) {
            EraseKey key = new EraseKey(glob, topic);
            EraseQos qos = new EraseQos(glob);
            xbAccess.erase(key, qos);
         }
      }
      
      // A failure here propagates and stops `init`. Failures in the sender subscriptions that
      // follow are only logged.
      subscribeCfgTopic();
      
      for (String topic : subscribeTopicsArr) {
         subscribeSenderTopic(topic);
      }

   }
   
   
   
   /**
    * Exact, case-sensitive linear match against the configured topics; a null `oid` gives false.
    */
   public boolean isValidTopic(String oid) {
      for (String topic : subscribeTopicsArr) {
         if (topic.equals(oid))
            return true;
      }
      return false;
   }

   public void connectToZenviVex() throws ZenviVexException {
      // `xbAccess` is assigned before connecting. Passing `this` as the callback makes the server
      // deliver messages to `update()`.
      xbAccess = glob.getZenviVexAccess();
      // The local name shadows the static field; with the default it becomes "_QueueGateway/1".
      String loginName = ZenviVexClient.loginName + "/1"; // /1 is the session
      try {
         String passwd = glob.get("passwd", "changeme", null, null);
         ConnectQos qos = new ConnectQos(glob, loginName, passwd);
         xbAccess.connect(qos, this);
      }
      catch (ZenviVexException e) {
         // The failure is logged and rethrown to the caller, so `init` stops here.
         log.error("No connection to zenviVex:" + e.toString());
         throw e;
      }
   }

   /**
    * zenviVex received a publish and sends it to us
    */
   @Override
   public String update(String cbSessionId, UpdateKey updateKey, byte[] content,
         UpdateQos updateQos) throws ZenviVexException {
      
      // Updates whose QoS status is not OK are ignored.
      if (!updateQos.isOk())
         return null;
      
      String oid = updateKey.getOid();
      
      if (TOPICID_QUEUEGATEWAY_CFG.equals(oid)) { // Configuration for zenviVex
         log.warn("Configuration messages are not implemented: " + new String(content));
      }
      else if (isValidTopic(oid)) { // Sending request to us
         // Rebuilds a `MsgUnit` from the key data, the raw content and the QoS data, then hands it
         // to the gateway to send.
         MsgUnit msgUnit = new MsgUnit(updateKey.getData(), content, updateQos.getData());
         queueGateway.onZenviVexMessage(msgUnit);
      } else {
         // Topics that are neither the configuration topic nor a sender topic are only logged,
         // together with the sender's absolute name.
         log.error("Received from " + updateQos.getSender().getAbsoluteName() + " topic '" + oid + "': " + new String(content));
      }
      // Returns null in every case.
      return null;
   }

   
   /**
    * Subscribe to sender topics such as:
    * <ul>
    *   <li>restsend</li>
    *   <li>soapsend</li>
    * </ul>
    * @param topic
    * @throws ZenviVexException
    */
   public void subscribeSenderTopic(String topic) throws ZenviVexException {
      // A subscribe failure is logged and not rethrown, so the other sender topics in `init` still
      // get subscribed.
      try {
         SubscribeKey subKey = new SubscribeKey(xbAccess.getGlobal(), topic);
         SubscribeQos subQos = new SubscribeQos(xbAccess.getGlobal());
         // Persistent single subscription that asks for no initial update and none of this
         // client's own publishes.
         subQos.setPersistent(true);
         subQos.setMultiSubscribe(false);
         subQos.setWantInitialUpdate(false); // Ignore messages which where eventually published to topic in the past
         subQos.setWantLocal(false);
         SubscribeReturnQos subRet = xbAccess.subscribe(subKey, subQos);
         log.info("Subscribed to " + topic + ": " + subRet.toString());
      }
      catch (ZenviVexException e) {
         log.error("subscribeSenderTopic(" + topic + ") failed, no request for this topic are handled: " + e.toString());
      }
   }
   
   /**
    * Subscribe to configuration topic.
    * @throws ZenviVexException
    */
   public void subscribeCfgTopic() throws ZenviVexException {
      String topic = TOPICID_QUEUEGATEWAY_CFG;
      SubscribeKey subKey = new SubscribeKey(xbAccess.getGlobal(), topic);
      SubscribeQos subQos = new SubscribeQos(xbAccess.getGlobal());
      subQos.setPersistent(true);
      subQos.setMultiSubscribe(false);
      subQos.setWantInitialUpdate(true); // Subscribe to configuration messages
      subQos.setWantLocal(false);
      SubscribeReturnQos subRet = xbAccess.subscribe(subKey, subQos);
      log.info("Subscribed to " + TOPICID_QUEUEGATEWAY_CFG + ": " + subRet.toString());
      
      try {
         // A fixed 2 s pause gives the initial configuration message time to reach `update()`. An
         // interrupt is only printed, and the interrupt flag is not restored.
         Thread.sleep(2000L); // Wait for initial message
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   /**
    * Publish the HTTP response to zenviVex for further processing
    * @param msgUnit The request containing possible checks, etc.
    * @param rrd The returned data from sending the request 
    * @throws ZenviVexException
    */
   public void publishAck(MsgUnit msgUnit, RestHttpResponseData rrd) throws ZenviVexException {
      // Refuses to publish before `connectToZenviVex` has set `xbAccess`.
      if (xbAccess == null)
         throw new ZenviVexException(glob, ErrorCode.USER_CLIENTCODE, "ZenviVexClient", "Call zenviVex connect first");
      QosData qosData = msgUnit.getQosData();
      String ackTopic = msgUnit.getQosData().getClientProperty("_ackTopic", TOPICID_QUEUEGATEWAY_RESPONSE);
      // Optional reply address; null when the request has none.
      String replyTo = msgUnit.getQosData().getClientProperty("_replyTo", (String)null);
      PublishKey publishKey = new PublishKey(glob, ackTopic, "text/xml");
      PublishQos publishQos = new PublishQos(glob);
      // `bounceId` and `bounce` are echoed back only when the request carried them.
      if (qosData.getClientProperty("bounceId") != null)
         publishQos.addClientProperty("bounceId", qosData.getClientProperty("bounceId", ""));
      if (qosData.getClientProperty("bounce") != null)
         publishQos.addClientProperty("bounce", qosData.getClientProperty("bounce", ""));
      // Copies the request's `wfguid` or, if it has none, the string form of its receive
      // timestamp.
      publishQos.addClientProperty("wfguid", qosData.getClientProperty("wfguid", "" + qosData.getRcvTimestampNotNull().toString()));

      publishQos.addClientProperty("_httpStatusCode", rrd.getStatusCode());

      // A non-empty `_replyTo` adds an EXACT destination. It is forced into queuing when the
      // parsed address has a public session id of 0 or more.
      if (replyTo != null && replyTo.length() > 0) {
         Destination dest = new Destination(replyTo, "EXACT");
         dest.forceQueuing(dest.getDestination().getPublicSessionId() >= 0);
         publishQos.addDestination(dest);
      }

      try {
         // The ACK body is the HTTP response from the remote call.
         MsgUnit ack = new MsgUnit(publishKey, rrd.getResponse(), publishQos);
         xbAccess.publish(ack);
      }
      catch (ZenviVexException e) {
         log.warn("sendServiceTOThrow failed: " + e.toString());
         throw e;
      }
      catch (Throwable e) {
         e.printStackTrace();
         log.error("sendServiceTOThrow failed: " + e.toString());
         throw new ZenviVexException(glob, ErrorCode.INTERNAL_UNKNOWN, "FennetroClient", e.toString());
      }
   }

   /**
    * Publish a FennetroException to zenviVex.
    * @param msgUnit The request messages causing the problem
    * @param rrd The response (can be null)
    * @param exception The exception
    * @throws ZenviVexException
    */
   public void publishNak(MsgUnit msgUnit, RestHttpResponseData rrd, FennetroException exception) throws ZenviVexException {
      // Same connection guard as `publishAck`.
      if (xbAccess == null)
         throw new ZenviVexException(glob, ErrorCode.USER_CLIENTCODE, "FennetroClient", "Call zenviVex connect first");
      QosData qosData = msgUnit.getQosData();
      String ackTopic = msgUnit.getQosData().getClientProperty("_ackTopic", TOPICID_QUEUEGATEWAY_RESPONSE);
      String replyTo = msgUnit.getQosData().getClientProperty("_replyTo", (String)null);
      PublishKey publishKey = new PublishKey(glob, ackTopic, "text/xml");
      PublishQos publishQos = new PublishQos(glob);
      if (qosData.getClientProperty("bounceId") != null)
         publishQos.addClientProperty("bounceId", qosData.getClientProperty("bounceId", ""));
      if (qosData.getClientProperty("bounce") != null)
         publishQos.addClientProperty("bounce", qosData.getClientProperty("bounce", ""));
      publishQos.addClientProperty("wfguid", msgUnit.getQosData().getClientProperty("wfguid", "" + msgUnit.getQosData().getRcvTimestampNotNull().toString()));
      // Carries the error code, and the message with its cause chain, so the receiver can tell why
      // the send failed.
      publishQos.addClientProperty("exception.errorCode", exception.getErrorCode().getErrorCode());
      publishQos.addClientProperty("exception.message", exception.toStringWithCause());
      // Status code priority: the response's code, then the exception's own HTTP status if it is
      // above 0, then a value parsed from the cause message.
      if (rrd != null)
         publishQos.addClientProperty("_httpStatusCode", rrd.getStatusCode());
      else if (exception.getHttpStatusCodeInt() > 0) // the REST client's status error
         publishQos.addClientProperty("_httpStatusCode", exception.getHttpStatusCodeInt());
      else {
         // With no response object, a status code is recovered from a cause message containing
         // "code:". This takes up to 5 characters after "code:". Any exception in this
         // parsing is swallowed, so the NAK is still published.
         if (exception.getCause() != null) {
            try {
               String txt = exception.getCause().getMessage(); // ...failed, reason: org.apache.http.client.ClientProtocolException:  unable to process response, code:401
               // Trace for a cause message ending "code:401": `ind` points at "code:", the length
               // exceeds `ind+5`, and the substring from `ind+5` to `min(ind+10, length)` trims to
               // "401".
               int ind = txt.indexOf("code:");
               if (ind != -1 && txt.length() > (ind+5))
                  publishQos.addClientProperty("_httpStatusCode", txt.substring(ind+5, Math.min(ind+10, txt.length())).trim());
            }
            catch (Throwable e) {e.printStackTrace();}
         }
      }

      if (replyTo != null && replyTo.length() > 0) {
         Destination dest = new Destination(replyTo, "EXACT");
         dest.forceQueuing(dest.getDestination().getPublicSessionId() >= 0);
         publishQos.addDestination(dest);
      }

      // A NAK carries the original request content, not a response body.
      byte[] response = msgUnit.getContent();
      try {
         MsgUnit ack = new MsgUnit(publishKey, response, publishQos);
         xbAccess.publish(ack);
      }
      catch (ZenviVexException e) {
         log.warn("sendServiceTOThrow failed: " + e.toString());
         throw e;
      }
      catch (Throwable e) {
         e.printStackTrace();
         log.error("sendServiceTOThrow failed: " + e.toString());
         throw new ZenviVexException(glob, ErrorCode.INTERNAL_UNKNOWN, "FennetroClient", e.toString());
      }
   }

}
