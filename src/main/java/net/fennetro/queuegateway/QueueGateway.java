/*
 * Receives zenviVex messages, routes each one to a remote client chosen by client class, namespace
 * and server base URL, and queues it there for sending. The remote clients report results back
 * through onRemoteResponse and onException, which publish an ACK or NAK through the zenviVex
 * client when the message asks for one. The remoteClients map is the shared state, and the
 * synchronized lookup methods read and fill it. init must run first: it sets properties, registers
 * signals and JMX, rebuilds the persisted queues, and only then starts the zenviVex client.
 * shutdown is guarded by a flag so that it runs once.
 */
package net.fennetro.queuegateway;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.SystemOutErrToLogging;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.I_SignalListener;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.SignalCatcher;
import org.zenviVex.util.StringPairTokenizer;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.context.ContextNode;
import org.zenviVex.util.queue.jdbc.XBDatabaseAccessor;
import org.zenviVex.util.queue.jdbc.XBStore;

/**
 * Receives messages from zenviVex and forwards them to remote servers, one queue per
 * protocol, namespace and server base URL.
 */
public class QueueGateway implements I_SendingDone, I_SignalListener, QueueGatewayMBean
{
   /**
    * The _namespace and _baseUrl client properties, together with the client class, pick which
    * remote client queue a message goes to.
    */
   public static final String KEY_NAMESPACE = "_namespace";
   public static final String KEY_BASEURL = "_baseUrl";
   /**
    * A non-empty _ackTopic client property turns on ACK and NAK publishing in onRemoteResponse and
    * onException.
    */
   public static final String KEY_ACKTOPIC = "_ackTopic";
   public static final String KEY_REPLY_TO = "_replyTo";
   public static final String KEY_AUTH_SCHEME = "_authScheme";
   public static final String KEY_LOGINNAME = "_loginName";
   public static final String KEY_PASSWORD = "_password";
   public static final String KEY_ON_ERROR = "_onError";
   public static final String KEY_SSL = "_ssl";
   public static final String KEY_SSL_PORT = "_sslPort";
   public static final String KEY_REST_CALL_ENABLED = "_restCallEnabled";
   /** The remote client class (or protocol name) which handles the message */
   public static final String KEY_REMOTE_CLIENT_CLASSNAME = "_remoteClientClassName";
   /**
    * Read by getMsgLogId; when a message lacks it, the log id shows the receive timestamp instead.
    */
   public static final String KEY_WFGUID = "wfguid";
   public static final String KEY_HTTP_STATUSCODE = "_httpStatusCode";
   public static final String KEY_HTTP_REQUEST_METHOD = "_httpRequestMethod";
   
   public static final String KEY_BOUNCEID = "bounceId";

   public static final String KEY_CONTENT = "_content";
   public static final String KEY_CONTENT_ENCODING = "_encoding";
   public static final String KEY_EXPORT_CONTENT_ENCODING = "_encodingExport";
   
   public static final String KEY_BOUNCE = "bounce";

   public static final String EXCEPTION_ERROR_CODE = "exception.errorCode";
   public static final String EXCEPTION_ERROR_MESSAGE = "exception.message";
   
   public static final String VALUE_ON_ERROR_RETRY = "RETRY";
   public static final String VALUE_ON_ERROR_INACTIVATE = "INACTIVATE";
   public static final String VALUE_ON_ERROR_DROP_MESSAGE = "DROP_MESSAGE";
   
   /**
    * mapProtocolString matches this value case-insensitively anywhere in a dotless schema name.
    */
   public static final String VALUE_POLLER = "poll";
   
   private final static Logger log = LoggerFactory.getLogger(QueueGateway.class.getName());
   
   /**
    * NODE_NAME and RELATED_GATEWAY select the persisted queue entries that loadExistingQueues
    * recovers.
    */
   public final static String NODE_NAME = "QueueGatewayClient";
   public final static String RELATED_GATEWAY = "RELATED_GATEWAY";
   /**
    * Separates the three persisted postfix fields: protocol, namespace, base URL.
    */
   public final static char XBPOSTFIX_SEP = ',';
   
   /**
    * Only the first instance constructed is stored here; later instances do not replace it.
    */
   public static QueueGateway theQueueGateway;

   private boolean jmxActivate = true;
   /** JMX */
   private Object mbeanHandle;
   private ContextNode contextNode;

   private Global glob;

   private SignalCatcher signalCatcher;
   
   private boolean inShutdownProcess = false;
   
   
   /**
    * Keyed by generateKey. Because it is a TreeMap, getRemoteClientArr, getServerBaseUrls and the
    * fallback search in getPOLLClient all see the clients sorted by key.
    */
   private Map<String, I_RemoteClient> remoteClients;
   
   private WorkerPool workerPool;
   private ZenviVexClient zenviVexClient;
   
   /**
    * When true, ACK and NAK publish failures are logged without a stack trace.
    */
   public static boolean test=false;
   
   public QueueGateway(Global glob)
   {
      if (theQueueGateway == null)
         theQueueGateway = this;
      this.glob = glob;

      remoteClients = new TreeMap<String, I_RemoteClient>();
      // One pool is shared by every remote client, which receives it in initialize.
      workerPool = new WorkerPool(this.glob);
      this.zenviVexClient = new ZenviVexClient(glob, this);
   }
   

   public void init() throws ZenviVexException
   {
      // These properties are set before loadExistingQueues creates the JDBC accessor, so they are
      // already present when it is built.
      glob.getProperty().getProperties().put("queue.persistent.maxStatementLength", "50");
      glob.getProperty().getProperties().put("maxNumStatements", "50");
      glob.getProperty().getProperties().put("zenviVex/warnNewJdbcQueue", "false");
      
      // On by default; a failure here is only logged and init continues.
      if( this.glob.getProperty().get("useSignalCatcher", true)) {
         try {
            signalCatcher = SignalCatcher.instance();
            signalCatcher.register(this);
            signalCatcher.catchSignals();
         } catch (Throwable e) {
            log.warn(getLogId() + " Can't register signal catcher: " + e.toString());
         }
      }
      
      registerJmx();
      
      // Queues persisted in the DB are recreated before the zenviVex client is initialized, so
      // their keys already exist when messages start to arrive.
      loadExistingQueues();
      
      zenviVexClient.init();
   }
   
   private void loadExistingQueues() throws ZenviVexException 
   {
      // A new accessor is created for this recovery only and is shut down after the loop.
      XBDatabaseAccessor queueAccessor = createQueueAccessor();
      List<XBStore> list = queueAccessor.getAllOfType(NODE_NAME, RELATED_GATEWAY);
      for(XBStore xbstore : list) {
         String postfixDb = xbstore.getPostfixDb();
         String parsePostfix[] = StringPairTokenizer.parseLine(postfixDb, XBPOSTFIX_SEP, '\"', false); // schema, nameSpace, url

         // An entry with fewer than three fields is skipped, and any fields after the third are
         // ignored.
         if (parsePostfix.length < 3) {
            log.error("Can't load queue '" + postfixDb + "'from DB, ignoring");
            continue;
         }
         String protocol = parsePostfix[0];
         String nameSpace = parsePostfix[1];
         String serverBaseUrl = parsePostfix[2];
         try {
            // Creating the client also registers it in remoteClients; since Throwable is caught,
            // one bad entry does not stop the others from loading.
            I_RemoteClient remoteClient = getRemoteClient(protocol, nameSpace, serverBaseUrl);
            log.info(getLogId() + " Recovered queue " + remoteClient.getLogId(null) + " from DB");
         }
         catch (Throwable e) {
            e.printStackTrace();
            log.error(getLogId() + " Loading protocol=" + protocol + " nameSpace=" + nameSpace + " serverBaseUrl=" + serverBaseUrl + " failed, we will ignore this queue: " + e.toString());
         }
      }
      queueAccessor.shutdown();
      if (list.size() == 0) {
         log.info(getLogId() + " No queues to revocer from persistency");
      }
   }

   /**
    * Only dotless names are guessed, checked in the order rest, soap, poll; for example SOAP maps
    * to SoapClient and restsoap to RestClient. A name with a dot, or a dotless name that matches
    * none of these, is returned unchanged and is then loaded as a class name.
    */
   private String mapProtocolString(String schema) {
      // Guess protocol
      if (schema.indexOf('.') == -1) {
         if (schema.toLowerCase().indexOf("rest") != -1) {
            return "net.fennetro.queuegateway.rest.RestClient";
         }
         if (schema.toLowerCase().indexOf("soap") != -1) {
            return "net.fennetro.queuegateway.soap.SoapClient";
         }
         if (schema.toUpperCase().indexOf(VALUE_POLLER.toUpperCase()) != -1) {
            return "net.fennetro.queuegateway.poll.PollClient";
         }
      }
      return schema;
   }
   
   /**
    * Generate key for unique queue identification
    */
   public static String generateKey(String schema, String namespace, String serverBaseUrl) {
      return schema + "," + ((namespace == null || namespace.length() == 0) ? "" : namespace) + "," + serverBaseUrl;
   }
   
   /**
    * Get (and create) the remote client handling object for a specific remote server 
    */
   private synchronized I_RemoteClient getRemoteClient(String schema, String nameSpace, String serverBaseUrl) throws ZenviVexException 
   {
      // Mapping happens before the key is built, so rest and the full RestClient class name share
      // one queue.
      schema = mapProtocolString(schema);

      String key = generateKey(schema, nameSpace, serverBaseUrl);
      
      I_RemoteClient cl = null;
      
      // Because the method is synchronized, two first messages for the same key create only one
      // client.
      cl = remoteClients.get(key);
      if (cl != null) {
         return cl;
      }
      
      Class<? extends I_RemoteClient> clazz;
      
      try {
         // The class needs a no-argument constructor and must implement I_RemoteClient; asSubclass
         // throws otherwise, and the catch reports that as not loadable.
         clazz = Class.forName(schema).asSubclass(I_RemoteClient.class);
         cl = clazz.newInstance();
      } 
      catch (Throwable e) {
         log.error(getLogId() + " Can't load class " + schema);
         e.printStackTrace();
         
         // A class that cannot be loaded is reported as an unchecked FennetroRtException, not an
         // ZenviVexException.
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, 
               "The remote protocol or driver class '" + schema + "' is not loadable");
      }
      // The client is initialized before it is stored, so if initialize throws, no entry is left
      // and the next message tries to create it again.
      cl.initialize(this, this.workerPool, this.glob.getClone((String[])null), schema, nameSpace, serverBaseUrl, this);
      
      remoteClients.put(key, cl);
      
      log.info(getLogId() + " Created new handler for protocol " + schema + " to server " + serverBaseUrl + " of " + nameSpace);
      
      return cl;
   }
   
   /**
    * Get all active remote clients, use this for shutting down the client
    */
   public synchronized I_RemoteClient[] getRemoteClientArr() {
      // Returns a snapshot array, so callers can iterate without holding the lock while the map
      // changes.
      return remoteClients.values().toArray(new I_RemoteClient[remoteClients.size()]);
   }
   
   /**
    * Get a POLL client
    * @param namespace the namespace of the poller
    * @param serverBaseUrl the URL of the poller, null returns null
    * @return the poll client for namespace and URL, else any client with that URL, or null if none found
    */
   public synchronized I_RemoteClient getPOLLClient(String namespace, String serverBaseUrl) 
   {
      if (serverBaseUrl == null)
         return null;
      // The exact key is tried first; if it is absent, the loop returns the first client in key
      // order with an equal base URL, whatever its protocol or namespace.
      String schema = mapProtocolString("poll"); // net.fennetro.queuegateway.poll.PollClient
      String key = generateKey(schema, namespace, serverBaseUrl);
      I_RemoteClient cl = null;
      
      cl = remoteClients.get(key);
      if (cl != null) {
         return cl;
      }
      for (I_RemoteClient cli : remoteClients.values()) {
         if (cli.getBaseUrl().equals(serverBaseUrl))
            return cli;
      }
      return null;
   }
   
   /**
    * Unregister the given remote client
    * @param cl
    */
   public void unregister(I_RemoteClient cl) {
      // The key is rebuilt from the client's own fields and mapped again, so it matches the key
      // used when the client was created.
      String schema = mapProtocolString(cl.getSchemaHandler());
      String key = generateKey(schema, cl.getNameSpace(), cl.getBaseUrl());
      I_RemoteClient cli = remoteClients.remove(key);
      if (cli != null) {
         log.info("Client "+cli.getLogId(null)+" unregistered");
      }
      else {
         log.warn("Client "+cl.getLogId(null)+" NOT found and not unregistered");
      }
   }
   
   /**
    * The entry point where the update message arrives from zenviVex.
    * @param unit
    */
   public void onZenviVexMessage(MsgUnit unit) throws ZenviVexException {
      // When _remoteClientClassName is absent, the key oid serves as the client class or protocol
      // name.
      String remoteClientId = unit.getKeyOid();
      String namespace = unit.getQosData().getClientProperty(KEY_NAMESPACE, (String)null);
      // Messages without _baseUrl are queued under the literal URL NO_URL_BACKOUT_QUEUE, one queue
      // per class and namespace.
      String serverUrl = unit.getQosData().getClientProperty(KEY_BASEURL, "NO_URL_BACKOUT_QUEUE");
      I_RemoteClient remote = getRemoteClient(unit.getQosData().getClientProperty(KEY_REMOTE_CLIENT_CLASSNAME, remoteClientId),
            namespace, serverUrl);
      // Only queueing failures are wrapped as INTERNAL; a class that cannot be loaded in
      // getRemoteClient throws FennetroRtException, which is not wrapped.
      try {
         remote.queueMsgForSending(unit);
      }
      catch (Throwable e) {
         e.printStackTrace();
         throw new ZenviVexException(glob, org.zenviVex.util.def.ErrorCode.INTERNAL,
               "onZenviVexMessage", "Enqueue for " + remote.getLogId(unit) + " call failed", e);
      }
   }


   /**
    * @return The log id without message information
    */
   public String getLogId() {
      return getLogId((MsgUnit)null);
   }

   /**
    * With a null unit the result is empty, so getLogId() and toString() return an empty string.
    */
   public String getLogId(MsgUnit unit) {
      StringBuilder ret = new StringBuilder();
      if (unit != null)
         ret.append(getMsgLogId(unit));
      return ret.toString();
   }

   public static String getMsgLogId(MsgUnit unit) 
   {
      StringBuilder ret = new StringBuilder();
      if (unit != null) {
         ret.append(" topicId=").append(unit.getKeyOid());
         // For example, this gives " topicId=orders wfguid=42", where the wfguid part becomes the
         // receive timestamp if the wfguid property is missing.
         String topicId = unit.getQosData().getClientProperty(KEY_WFGUID, unit.getQosData().getRcvTimestampNotNull().toString());
         if (topicId != null) {
            ret.append(" "+KEY_WFGUID+"=").append(topicId);
         }
      }
      return ret.toString();
   }

   @Override
   public void onRemoteResponse(MsgUnit unit, RestHttpResponseData respData)
   {
      // Publish an ACK back to zenviVex if an ack topic is given
      final String ackTopic = unit.getQosData().getClientProperty(KEY_ACKTOPIC, (String)null);
      // A publish failure is logged and not rethrown, so that response is lost.
      if (ackTopic != null && ackTopic.length() != 0)
         try {
            zenviVexClient.publishAck(unit, respData);
         }
         catch (ZenviVexException e) {
            if (!test) {
               e.printStackTrace();
            }
            log.error(getLogId(unit) + " Message response failed: " + e.toString() + " response is lost: " + respData.toString() + ": " + respData.getResponseStr());
         }
         else
         log.info(getLogId(unit) + " Message send, no zenviVex ACK wanted");
   }
 
   
   @Override
   public void onException(I_RemoteClient rc, MsgUnit unit, RestHttpResponseData respData, FennetroException ex) {
      // The failure is always logged; a NAK is published only when _ackTopic is non-empty, and a
      // failed publish is only logged.
      log.warn(getLogId(unit) + " Message failed: " + ex.toStringWithCause());
      
      final String ackTopic = unit.getQosData().getClientProperty(KEY_ACKTOPIC, (String)null);
      if (ackTopic != null && ackTopic.length() != 0) {
         try {
            zenviVexClient.publishNak(unit, respData, ex);
         }
         catch (ZenviVexException e) {
            if (!test) {
               e.printStackTrace();
            }
            log.error(getLogId(unit) + " Message response failed: " + e.toString() + ", exception response " + ex.toString() + " is lost");
         }
      }
      else
         log.info(getLogId(unit) + " no NAK wanted, _ackTopic=" + ackTopic);
   }

   /**
    * Exposed via JMX.
    */
   @Override
   public String[] getServerBaseUrls() {
      // The URLs come out in the key order of the snapshot, and a URL appears once for each client
      // that uses it.
      I_RemoteClient[] arr = getRemoteClientArr();
      String[] urls = new String[arr.length];
      for (int i=0; i<arr.length; i++) {
         urls[i] = arr[i].getBaseUrl();
      }
      return urls;
   }
   

   /*
    * @param The raw format as 'prefix,a=b,c=d', the first token is skipped
    * @return a Properties instance containing {a,b}, {c,d}
    */
   private Properties parsePropertyValue(String str) throws ZenviVexException {
      Properties properties = new Properties();
      
      // StringTokenizer skips empty tokens, so a,,b=c yields only b=c; values cannot contain
      // commas.
      StringTokenizer st = new StringTokenizer(str, ",");
      boolean first = true;
      while(st.hasMoreTokens()){
         String token = st.nextToken();
         if (first) {
            first = false;
            continue; // skip the first token
         }
         
         int idx = token.indexOf("=");
         if (idx < 0) {
            log.info(getLogId() + " Accepting param '" + token + "' without value (missing '=')");
            properties.put(token, "");
            continue;
         }
         // The split is at the first '=', so x=y=z stores key x with value y=z; for example
         // prefix,url=jdbc:db,user=a gives {url=jdbc:db, user=a}.
         properties.put(token.substring(0, idx), token.substring(idx+1));
      }
      return properties;
   }

   public XBDatabaseAccessor createQueueAccessor() throws ZenviVexException {
      // A missing property throws the unchecked IllegalArgumentException rather than
      // ZenviVexException.
      final String queuePlugin = glob.getProperty().get("QueuePlugin[JDBC][1.0]", (String)null);
      if (queuePlugin == null)
         throw new IllegalArgumentException("QueueGateway QueuePlugin[][] empty, no proper zenviVex.properties");
         Properties properties = parsePropertyValue(queuePlugin);
      return XBDatabaseAccessor.createInstance(glob, "JDBC", "1.0", properties);
   }

   /**
    * To allow JMX access
    */
   public void registerJmx() 
   {
      // If registration fails, it is only printed; mbeanHandle stays null and shutdown then skips
      // the unregister step.
      if (isJmxActivate()) {
         contextNode = new ContextNode("service", "QueueGatewayService", glob.getScopeContextNode());
         try {
            mbeanHandle = glob.registerMBean(contextNode, this);
         } catch (ZenviVexException e) {
            e.printStackTrace();
         }
      }
   }

   public ContextNode getContextNode() {
      return contextNode;
   }
   
   public boolean isJmxActivate() {
      return jmxActivate;
   }

   public void setJmxActivate(boolean jmxActivate) {
      if (!jmxActivate)
         log.warn("JMX is deactivated with a call to setJmxActivate(false)");
      try {
         // jmxActivate is read by registerJmx, so setting it affects JMX only if it is called
         // before init; the field is updated even if setting the property fails.
         this.glob.getProperty().set("zenviVex/jmx/support", "" + jmxActivate);
      } catch (ZenviVexException e) {
         e.printStackTrace();
      }
      this.jmxActivate = jmxActivate;
   }

   /**
    * Blocks the calling thread. With 'fennetro/waitForKeyboardInput' set, 'c' clears all queues and 'q' returns.
    */
   public void blockThread() {
      // Defaults to false, and a read failure also leaves it false; the loop then sleeps in
      // 10-second steps forever.
      boolean bWaitForKeyboard = false;
      try {
         bWaitForKeyboard = glob.get("fennetro/waitForKeyboardInput", false, (String)null, (String)null);
      } catch (ZenviVexException e1) {
         e1.printStackTrace();
      }
      while(true) {
         if (bWaitForKeyboard) {
            // Keys other than q and c are ignored and the prompt repeats.
            int c = QueueGatewayTests.waitOnKeyboardHit("'c'=Clear queue 'q' to quit");
            if (c == 'q')
               break;
            else if (c == 'c') {
               I_RemoteClient[] rcArr = getRemoteClientArr();
               long sum = 0L;
               for (I_RemoteClient rc : rcArr) {
                  long count = rc.getQueue().clear();
                  System.out.println("Cleared " + rc.getLogId(null) + " queue which contained " + count + " messages");
                  sum += count;
               }
               System.out.println("Cleared " + rcArr.length + " queues which contained " + sum + " messages");
            }
         } else {
            try {
               // An interrupt is only logged and the loop continues, so only q in keyboard mode
               // ends this method.
               Thread.sleep(10000L);
            } catch (InterruptedException e) {
               log.warn("Caught exception: " + e.toString());
            }
         }
      }
   }

   @Override
   public void shutdownHook() {
      // Called by the signal catcher registered in init.
      shutdown();
   }
   
   @Override
   public String toString() {
      return getLogId();
   }

   @Override
   public void shutdown() 
   {
      // A second call, for example from both the signal hook and JMX, does nothing.
      if (!inShutdownProcess) {
         inShutdownProcess = true;
         // Close all connections to remote
         try {
            // The snapshot is taken before the map is cleared, so lookups made during shutdown
            // find no clients. One try covers the whole loop, so a throwing client ends the loop
            // early.
            I_RemoteClient[] rcArr = getRemoteClientArr();
            remoteClients.clear();
            for (I_RemoteClient rc : rcArr) {
               rc.shutdown();
            }
            log.info(getLogId() + " Shutdown " + rcArr.length + " remote clients");
         } catch (Throwable e) {
            e.printStackTrace();
         }
         
         // JMX unregister
         try {
            if (this.glob != null && this.mbeanHandle != null)
               this.glob.unregisterMBean(this.mbeanHandle);
         } catch (Throwable e) {
            e.printStackTrace();
         }
               
         // The worker pool and zenviVex client are stopped after the remote clients and the MBean.
         if (workerPool != null)
            workerPool.shutdown();
         if (zenviVexClient != null)
            zenviVexClient.shutdown();
      }
   }
   
   public static void main(String[] args) throws Exception
   {
      try {
         // Output is redirected before Global is created, so everything that follows is logged
         // there.
         SystemOutErrToLogging.redirectOutErr("zenviVex/redirectOutErrFileName", args);
         Global glob = new Global(args);
         final QueueGateway qg = new QueueGateway(glob);
         qg.init();
         // In keyboard mode this returns when q is pressed; otherwise it blocks the main thread
         // indefinitely.
         qg.blockThread();
      }
      catch (Throwable e) {
         e.printStackTrace();
         log.error("Caught exception in main: " + e.toString());
      }
   }
    
}
