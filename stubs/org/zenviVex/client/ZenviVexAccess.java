// Stand-in for the zenviVex messaging library (not served by any registry): the client connection, speaking the
// protocol of protocol.socket.Wire to the stand-in server (server.StandInServer).
package org.zenviVex.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.client.key.EraseKey;
import org.zenviVex.client.key.GetKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.key.UnSubscribeKey;
import org.zenviVex.client.key.UpdateKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.ConnectReturnQos;
import org.zenviVex.client.qos.DisconnectQos;
import org.zenviVex.client.qos.EraseQos;
import org.zenviVex.client.qos.EraseReturnQos;
import org.zenviVex.client.qos.GetQos;
import org.zenviVex.client.qos.PublishReturnQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.SubscribeReturnQos;
import org.zenviVex.client.qos.UnSubscribeQos;
import org.zenviVex.client.qos.UnSubscribeReturnQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.client.queuemsg.MsgQueuePublishEntry;
import org.zenviVex.protocol.socket.Wire;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.Timestamp;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.def.MethodName;
import org.zenviVex.util.dispatch.ConnectionStateEnum;
import org.zenviVex.util.dispatch.I_DispatchManager;
import org.zenviVex.util.dispatch.I_PostSendListener;
import org.zenviVex.util.dispatch.plugins.I_MsgDispatchInterceptor;
import org.zenviVex.util.error.I_MsgErrorHandler;
import org.zenviVex.util.error.I_MsgErrorInfo;
import org.zenviVex.util.plugin.I_Plugin;
import org.zenviVex.util.plugin.PluginInfo;
import org.zenviVex.util.qos.ConnectQosData;
import org.zenviVex.util.qos.MsgQosData;
import org.zenviVex.util.qos.QosData;
import org.zenviVex.util.qos.QueryQosData;
import org.zenviVex.util.qos.address.Address;
import org.zenviVex.util.qos.storage.QueuePropertyBase;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_Queue;
import org.zenviVex.util.queue.StorageId;
import org.zenviVex.util.queue.ram.RamQueuePlugin;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

/**
 * Client connection. States: UNDEF before connect, ALIVE when logged in, POLLING when the
 * connection is lost (reconnect every Address.getDelay() ms, "dispatch/connection/retries" times,
 * -1 forever), DEAD when given up, refused or disconnected. Publishes made while not ALIVE, while
 * older ones wait, or always if the ConnectQos said trySyncMode false, go to the queue and are sent
 * in the background once ALIVE (through the dispatch plugin of the address if one is set); the
 * post-send listener hears of them.
 * Delivered messages go, one at a time, to the callback of their subscription or the connect callback.
 */
public class ZenviVexAccess implements I_ZenviVexAccess {
   private static final Logger log = LoggerFactory.getLogger(ZenviVexAccess.class);
   private final Global glob;
   private final I_Queue queue;
   private final StorageId storageId;
   private final DispatchManager dispatchManager = new DispatchManager();
   private final Map<String, I_Callback> subscriptionCallbacks = new ConcurrentHashMap<String, I_Callback>();
   private final List<I_ConnectionStateListener> connectionListeners = new CopyOnWriteArrayList<I_ConnectionStateListener>();
   private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "zenviVex.update");
      t.setDaemon(true);
      return t;
   });
   private final long responseTimeout;
   private ConnectionStateEnum state = ConnectionStateEnum.UNDEF;
   private ConnectQos connectQos;
   private ConnectReturnQos connectReturnQos;
   private I_Callback defaultCallback;
   private Connection conn;
   private boolean dispatching;
   private boolean pollerRunning;
   private volatile boolean reconnectNow;
   private volatile I_PostSendListener postSendListener;
   private volatile I_MsgErrorHandler clientErrorHandler;
   private volatile Object userObject;
   private volatile ZenviVexException toDeadException;

   public ZenviVexAccess(Global glob) {
      this.glob = glob == null ? Global.instance() : glob;
      this.responseTimeout = this.glob.getProperty().get("dispatch/connection/plugin/socket/responseTimeout", 60000L);
      this.storageId = new StorageId(this.glob, "client", "connection", this.glob.getId());
      this.queue = createQueue();
   }

   /**
    * The connection queue: the class of the setting "QueuePlugin[type][version]" for the
    * "queue/connection/defaultPlugin" (e.g. "CACHE,1.0"); a RAM queue if none is set or it fails.
    */
   private I_Queue createQueue() {
      QueuePropertyBase property = new QueuePropertyBase(this.glob, "client");
      property.initialize("connection");
      PluginInfo info = new PluginInfo(this.glob, "QueuePlugin", property.getType(), property.getVersion());
      try {
         if (info.getClassName() != null) {
            I_Queue q = (I_Queue)Class.forName(info.getClassName()).getDeclaredConstructor().newInstance();
            if (q instanceof I_Plugin) ((I_Plugin)q).init(this.glob, info);
            q.initialize(this.storageId, property);
            return q;
         }
      }
      catch (Exception | LinkageError e) {
         log.error("Queue plugin " + info + " failed, the connection queue is kept in memory only: " + e);
      }
      I_Queue q = new RamQueuePlugin();
      try {
         q.initialize(this.storageId, property);
      }
      catch (ZenviVexException e) {
         throw new IllegalStateException(e.getMessage(), e);
      }
      return q;
   }

   // ---------------------------------------------------------------- login and states

   @Override
   public ConnectReturnQos connect(ConnectQos qos, I_Callback callback) throws ZenviVexException {
      if (qos == null) qos = new ConnectQos(this.glob);
      synchronized (this) {
         if (this.state == ConnectionStateEnum.ALIVE || this.state == ConnectionStateEnum.POLLING)
            throw new ZenviVexException(this.glob, ErrorCode.USER_CLIENTCODE, "ZenviVexAccess.connect", "Connected already, state is " + this.state);
         this.connectQos = qos;
         this.defaultCallback = callback;
         this.state = ConnectionStateEnum.UNDEF;
      }
      try {
         login();
         return this.connectReturnQos;
      }
      catch (IOException e) {
         ZenviVexException ex = new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_NOCONNECTION, "ZenviVexAccess.connect",
               "Can't reach the server at " + qos.getAddress(), e);
         if (qos.getAddress().getRetries() == 0) {
            synchronized (this) {
               this.state = ConnectionStateEnum.DEAD;
               this.toDeadException = ex;
            }
            throw ex;
         }
         synchronized (this) {
            this.connectReturnQos = new ConnectReturnQos(qos.getData(), ConnectionStateEnum.POLLING);
            this.state = ConnectionStateEnum.POLLING;
         }
         log.warn("No connection to " + qos.getAddress() + ", polling: " + e);
         firePolling(ConnectionStateEnum.UNDEF);
         startPoller();
         return this.connectReturnQos;
      }
      catch (ZenviVexException e) {
         // refused, e.g. a wrong password: the listeners get reachedDead, as when a reconnect is refused
         toDead(e);
         throw e;
      }
   }

   /** Opens a connection and logs in; on success the state is ALIVE. */
   private void login() throws IOException, ZenviVexException {
      Address address = this.connectQos.getAddress();
      Connection c = new Connection(address);
      ConnectionStateEnum old;
      try {
         Wire.Frame answer = c.call(Wire.CONNECT, Wire.parts(this.connectQos.getData().toXml()), this.responseTimeout);
         ConnectQosData data = ConnectQosData.fromXml(answer.str(0));
         synchronized (this) {
            if (this.state == ConnectionStateEnum.DEAD) throw new IOException("Shut down while connecting");
            this.conn = c;
            this.connectReturnQos = new ConnectReturnQos(data, ConnectionStateEnum.ALIVE);
            // A reconnect asks for the session the server gave, to find it again
            this.connectQos.getData().setSessionName(data.getSessionName());
            old = this.state;
            this.state = ConnectionStateEnum.ALIVE;
            this.toDeadException = null;
         }
      }
      catch (IOException | ZenviVexException | RuntimeException e) {
         c.close();
         throw e;
      }
      log.info("Logged in as " + getId() + " at " + address + (this.connectReturnQos.isReconnected() ? ", session kept" : ""));
      I_MsgDispatchInterceptor icpt = getInterceptor();
      if (icpt != null) icpt.toAlive(this.dispatchManager, old);
      for (I_ConnectionStateListener l : this.connectionListeners) {
         try { l.reachedAlive(old, this); } catch (Throwable t) { log.error("reachedAlive failed", t); }
      }
      if (icpt != null) icpt.toAliveSync(this.dispatchManager, old);
      for (I_ConnectionStateListener l : this.connectionListeners) {
         try { l.reachedAliveSync(old, this); } catch (Throwable t) { log.error("reachedAliveSync failed", t); }
      }
      if (c.closed) lost(c, new IOException("Connection closed"));
      startDispatch();
   }

   /** The connection c is gone: POLLING (or DEAD without retries). */
   private void lost(Connection c, Exception reason) {
      boolean dead;
      synchronized (this) {
         if (c != this.conn || this.state != ConnectionStateEnum.ALIVE) return;
         this.conn = null;
         dead = this.connectQos.getAddress().getRetries() == 0;
         this.state = dead ? ConnectionStateEnum.DEAD : ConnectionStateEnum.POLLING;
         if (dead)
            this.toDeadException = new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_NOCONNECTION, "ZenviVexAccess", "Lost the connection", reason);
      }
      c.close();
      log.warn("Lost the connection of " + getId() + ": " + reason);
      if (dead) fireDead(ConnectionStateEnum.ALIVE);
      else {
         firePolling(ConnectionStateEnum.ALIVE);
         startPoller();
      }
   }

   private void firePolling(ConnectionStateEnum old) {
      I_MsgDispatchInterceptor icpt = getInterceptor();
      if (icpt != null) icpt.toPolling(this.dispatchManager, old);
      for (I_ConnectionStateListener l : this.connectionListeners) {
         try { l.reachedPolling(old, this); } catch (Throwable t) { log.error("reachedPolling failed", t); }
      }
   }

   private void fireDead(ConnectionStateEnum old) {
      I_MsgDispatchInterceptor icpt = getInterceptor();
      if (icpt != null) icpt.toDead(this.dispatchManager, old, this.toDeadException);
      for (I_ConnectionStateListener l : this.connectionListeners) {
         try { l.reachedDead(old, this); } catch (Throwable t) { log.error("reachedDead failed", t); }
      }
   }

   private void startPoller() {
      synchronized (this) {
         if (this.pollerRunning) return;
         this.pollerRunning = true;
      }
      Thread t = new Thread(this::poll, "zenviVex.reconnect");
      t.setDaemon(true);
      t.start();
   }

   /** Tries to log in again every delay milliseconds while POLLING. */
   private void poll() {
      int attempts = 0;
      try {
         while (true) {
            long until = System.currentTimeMillis() + this.connectQos.getAddress().getDelay();
            while (!this.reconnectNow && System.currentTimeMillis() < until && isPolling()) Thread.sleep(Math.min(100L, Math.max(1L, until - System.currentTimeMillis())));
            this.reconnectNow = false;
            if (!isPolling()) return;
            try {
               login();
               return;
            }
            catch (IOException e) {
               attempts++;
               int retries = this.connectQos.getAddress().getRetries();
               if (retries > 0 && attempts >= retries) {
                  toDead(new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_NOCONNECTION, "ZenviVexAccess", "Gave up after " + attempts + " reconnects", e));
                  return;
               }
            }
            catch (ZenviVexException e) {
               log.error("The server refused the login of " + getId() + ": " + e.getMessage());
               toDead(e);
               return;
            }
         }
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
      finally {
         synchronized (this) {
            this.pollerRunning = false;
         }
      }
   }

   private void toDead(ZenviVexException reason) {
      ConnectionStateEnum old;
      synchronized (this) {
         old = this.state;
         if (old == ConnectionStateEnum.DEAD) return;
         this.state = ConnectionStateEnum.DEAD;
         this.toDeadException = reason;
      }
      fireDead(old);
   }

   /** Drops the connection as if the network had gone; reconnects start. */
   public void forcePollingForTesting() {
      Connection c;
      synchronized (this) {
         c = this.conn;
      }
      if (c != null) lost(c, new IOException("forcePollingForTesting"));
   }

   /** While POLLING: try to reconnect now instead of after the delay. */
   public void forceReconnectForTesting() {
      this.reconnectNow = true;
   }

   @Override
   public boolean disconnect(DisconnectQos qos) {
      Connection c;
      synchronized (this) {
         c = this.conn;
      }
      boolean ok = false;
      if (c != null) {
         try {
            c.call(Wire.DISCONNECT, Wire.parts(qos == null ? "<qos/>" : qos.toXml()), this.responseTimeout);
            ok = true;
         }
         catch (IOException | ZenviVexException e) {
            log.warn("disconnect of " + getId() + " failed: " + e);
         }
      }
      shutdownConnection();
      return ok;
   }

   @Override
   public void leaveServer(Map<String, String> map) {
      shutdownConnection();
   }

   private void shutdownConnection() {
      Connection c;
      synchronized (this) {
         c = this.conn;
         this.conn = null;
         this.state = ConnectionStateEnum.DEAD;
      }
      if (c != null) c.close();
   }

   // ---------------------------------------------------------------- calls

   /** Sends a request over the live connection and returns the answer. */
   private Wire.Frame call(int op, byte[][] parts, String location) throws ZenviVexException {
      Connection c;
      synchronized (this) {
         c = this.state == ConnectionStateEnum.ALIVE ? this.conn : null;
      }
      if (c == null)
         throw new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_NOCONNECTION, location, "Not connected, state is " + getState());
      try {
         return c.call(op, parts, this.responseTimeout);
      }
      catch (IOException e) {
         lost(c, e);
         throw new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_NOCONNECTION, location, "Lost the connection", e);
      }
   }

   @Override
   public PublishReturnQos publish(MsgUnit msgUnit) throws ZenviVexException {
      return send(msgUnit, false);
   }

   @Override
   public void publishOneway(MsgUnit[] msgUnitArr) throws ZenviVexException {
      if (msgUnitArr == null) return;
      for (MsgUnit m : msgUnitArr) send(m, true);
   }

   /** Sends directly when ALIVE, in trySyncMode and nothing waits in the queue, else queues. */
   private PublishReturnQos send(MsgUnit msgUnit, boolean oneway) throws ZenviVexException {
      Connection c;
      synchronized (this) {
         if (this.state == ConnectionStateEnum.DEAD || this.state == ConnectionStateEnum.UNDEF)
            throw new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_NOCONNECTION, "ZenviVexAccess.publish", "Can't publish " + msgUnit.getKeyOid() + ", state is " + this.state);
         c = this.state == ConnectionStateEnum.ALIVE && this.queue.getNumOfEntries() == 0 && this.connectQos.isTrySyncMode() ? this.conn : null;
      }
      if (c != null) {
         try {
            if (oneway) {
               c.send(Wire.PUBLISH_ONEWAY, 0L, Wire.parts(Arrays.asList(msgUnit.getMsgUnitRaw())));
               return null;
            }
            Wire.Frame answer = c.call(Wire.PUBLISH, Wire.parts(Arrays.asList(msgUnit.getMsgUnitRaw())), this.responseTimeout);
            return new PublishReturnQos(MsgQosData.parse(answer.str(0), new MsgQosData()));
         }
         catch (IOException e) {
            lost(c, e);
         }
      }
      this.queue.put(new MsgQueuePublishEntry(this.glob, oneway ? MethodName.PUBLISH_ONEWAY : MethodName.PUBLISH, msgUnit, this.storageId), false);
      startDispatch();
      MsgQosData queued = new MsgQosData();
      queued.setStateInfo(QosData.STATE_INFO_QUEUED);
      queued.setKeyOid(msgUnit.getKeyOid());
      return oneway ? null : new PublishReturnQos(queued);
   }

   @Override
   public SubscribeReturnQos subscribe(SubscribeKey key, SubscribeQos qos) throws ZenviVexException {
      return subscribe(key, qos, null);
   }

   @Override
   public SubscribeReturnQos subscribe(SubscribeKey key, SubscribeQos qos, I_Callback cb) throws ZenviVexException {
      if (qos == null) qos = new SubscribeQos(this.glob);
      String id = qos.getData().getSubscriptionId();
      if (id == null) id = qos.getData().generateSubscriptionId(getSessionName(), key.getData());
      if (cb != null) this.subscriptionCallbacks.put(id, cb);
      try {
         Wire.Frame answer = call(Wire.SUBSCRIBE, Wire.parts(key.toXml(), qos.toXml()), "ZenviVexAccess.subscribe");
         return new SubscribeReturnQos(QueryQosData.fromXml(answer.str(0)));
      }
      catch (ZenviVexException e) {
         if (cb != null) this.subscriptionCallbacks.remove(id);
         throw e;
      }
   }

   @Override
   public UnSubscribeReturnQos[] unSubscribe(UnSubscribeKey key, UnSubscribeQos qos) throws ZenviVexException {
      Wire.Frame answer = call(Wire.UNSUBSCRIBE, Wire.parts(key.toXml(), qos == null ? "<qos/>" : qos.toXml()), "ZenviVexAccess.unSubscribe");
      UnSubscribeReturnQos[] ret = new UnSubscribeReturnQos[answer.parts.length];
      for (int i = 0; i < ret.length; i++) {
         ret[i] = new UnSubscribeReturnQos(QueryQosData.fromXml(answer.str(i)));
         if (ret[i].getSubscriptionId() != null) this.subscriptionCallbacks.remove(ret[i].getSubscriptionId());
      }
      return ret;
   }

   @Override
   public MsgUnit[] get(GetKey key, GetQos qos) throws ZenviVexException {
      Wire.Frame answer = call(Wire.GET, Wire.parts(key.toXml(), qos == null ? "<qos/>" : qos.toXml()), "ZenviVexAccess.get");
      List<MsgUnit> list = new ArrayList<MsgUnit>();
      for (org.zenviVex.util.MsgUnitRaw raw : answer.msgUnits(0)) list.add(new MsgUnit(this.glob, raw.getKey(), raw.getContent(), raw.getQos()));
      return list.toArray(new MsgUnit[list.size()]);
   }

   @Override
   public EraseReturnQos[] erase(EraseKey key, EraseQos qos) throws ZenviVexException {
      Wire.Frame answer = call(Wire.ERASE, Wire.parts(key.toXml(), qos == null ? "<qos/>" : qos.toXml()), "ZenviVexAccess.erase");
      EraseReturnQos[] ret = new EraseReturnQos[answer.parts.length];
      for (int i = 0; i < ret.length; i++) ret[i] = new EraseReturnQos(QueryQosData.fromXml(answer.str(i)));
      return ret;
   }

   /**
    * The reply topic is the client property "__responseTopicIdPrefix" (else "__request." + login)
    * plus a unique number; it is subscribed for the time of the call and erased afterwards.
    */
   @Override
   public MsgUnit[] request(MsgUnit msgUnit, long timeout, int maxEntries) throws ZenviVexException {
      String prefix = msgUnit.getQosData().getClientProperty("__responseTopicIdPrefix", (String)null);
      String replyTopic = (prefix != null ? prefix : "__request." + getSessionName().getLoginName()) + "." + new Timestamp().getTimestamp();
      final List<MsgUnit> replies = new ArrayList<MsgUnit>();
      SubscribeQos sq = new SubscribeQos(this.glob);
      sq.setWantInitialUpdate(false);
      SubscribeReturnQos sr = subscribe(new SubscribeKey(this.glob, replyTopic), sq, (cbSessionId, updateKey, content, updateQos) -> {
         synchronized (replies) {
            replies.add(new MsgUnit(updateKey.getData(), content, updateQos.getData()));
            replies.notifyAll();
         }
         return "";
      });
      try {
         msgUnit.getQosData().addClientProperty("__jms:JMSReplyTo", replyTopic);
         publish(msgUnit);
         long end = System.currentTimeMillis() + timeout;
         synchronized (replies) {
            while (replies.size() < maxEntries) {
               long wait = end - System.currentTimeMillis();
               if (wait <= 0L) break;
               replies.wait(wait);
            }
            List<MsgUnit> got = replies.subList(0, Math.min(replies.size(), Math.max(maxEntries, 0)));
            return got.toArray(new MsgUnit[got.size()]);
         }
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ZenviVexException(this.glob, ErrorCode.COMMUNICATION_TIMEOUT, "ZenviVexAccess.request", "Interrupted", e);
      }
      finally {
         try {
            unSubscribe(new UnSubscribeKey(this.glob, sr.getSubscriptionId()), null);
            erase(new EraseKey(this.glob, replyTopic), null);
         }
         catch (ZenviVexException e) {
            log.warn("Cleaning up the reply topic " + replyTopic + " failed: " + e.getMessage());
         }
      }
   }

   /** Hands a delivered message to its callback and answers the server. */
   private void onUpdate(Connection c, Wire.Frame f) {
      byte[][] answer;
      int op = Wire.RESPONSE;
      try {
         String subscriptionId = f.str(0);
         UpdateKey key = new UpdateKey(this.glob, f.str(1));
         UpdateQos qos = new UpdateQos(this.glob, f.str(3));
         I_Callback cb = subscriptionId == null ? null : this.subscriptionCallbacks.get(subscriptionId);
         if (cb == null) cb = this.defaultCallback;
         String ret = "";
         if (cb == null) log.warn("No callback for the update of " + key.getOid() + ", ignored");
         else ret = cb.update(getId(), key, f.parts[2], qos);
         answer = Wire.parts(ret == null ? "" : ret);
      }
      catch (ZenviVexException e) {
         op = Wire.EXCEPTION;
         answer = Wire.exceptionParts(e);
      }
      catch (Throwable e) {
         log.error("The update callback failed", e);
         op = Wire.EXCEPTION;
         answer = Wire.parts(ErrorCode.USER_CLIENTCODE.getErrorCode(), "I_Callback.update", String.valueOf(e));
      }
      try {
         c.send(op, f.id, answer);
      }
      catch (IOException e) {
         lost(c, e);
      }
   }

   // ---------------------------------------------------------------- the queue

   private I_MsgDispatchInterceptor getInterceptor() {
      ConnectQos qos = this.connectQos;
      String plugin = qos == null ? null : qos.getAddress().getDispatchPlugin();
      if (plugin == null) return null;
      try {
         return this.glob.getDispatchPluginManager().getPlugin(plugin);
      }
      catch (ZenviVexException e) {
         log.error("Dispatch plugin " + plugin + " not available: " + e.getMessage());
         return null;
      }
   }

   private void startDispatch() {
      synchronized (this) {
         if (this.dispatching || this.state != ConnectionStateEnum.ALIVE || this.queue.getNumOfEntries() == 0) return;
         this.dispatching = true;
      }
      Thread t = new Thread(this::dispatchQueue, "zenviVex.dispatch");
      t.setDaemon(true);
      t.start();
   }

   /** Sends the queued messages while ALIVE. */
   private void dispatchQueue() {
      I_MsgDispatchInterceptor icpt = getInterceptor();
      try {
         while (true) {
            Connection c;
            synchronized (this) {
               if (this.state != ConnectionStateEnum.ALIVE || this.queue.getNumOfEntries() == 0) {
                  this.dispatching = false;
                  return;
               }
               c = this.conn;
            }
            List<I_Entry> list = this.queue.peekSamePriority(this.dispatchManager.getBurstModeMaxEntries(), this.dispatchManager.getBurstModeMaxBytes());
            list = icpt != null ? icpt.handleNextMessages(this.dispatchManager, list) : this.dispatchManager.prepareMsgsFromQueue(list);
            if (list == null || list.isEmpty()) {
               Thread.sleep(100L);
               continue;
            }
            if (!sendEntries(c, list) || icpt == null) continue;
            MsgUnit[] sent = new MsgUnit[list.size()];
            for (int i = 0; i < sent.length; i++) sent[i] = ((MsgQueueEntry)list.get(i)).getMsgUnit();
            icpt.postHandleNextMessages(this.dispatchManager, sent);
         }
      }
      catch (Throwable e) {
         log.error("Sending the queued messages failed", e);
         if (icpt != null) icpt.onDispatchWorkerException(this.dispatchManager, e);
      }
      finally {
         synchronized (this) {
            this.dispatching = false;
         }
      }
   }

   /** @return true if all were sent */
   private boolean sendEntries(Connection c, List<I_Entry> list) throws ZenviVexException {
      List<MsgQueueEntry> sent = new ArrayList<MsgQueueEntry>();
      for (I_Entry e : list) {
         MsgQueueEntry entry = (MsgQueueEntry)e;
         List<org.zenviVex.util.MsgUnitRaw> raw = Arrays.asList(entry.getMsgUnit().getMsgUnitRaw());
         try {
            if (MethodName.PUBLISH_ONEWAY.equals(entry.getMethodName())) c.send(Wire.PUBLISH_ONEWAY, 0L, Wire.parts(raw));
            else {
               Wire.Frame answer = c.call(Wire.PUBLISH, Wire.parts(raw), this.responseTimeout);
               entry.setReturnObj(new PublishReturnQos(MsgQosData.parse(answer.str(0), new MsgQosData())));
            }
            sent.add(entry);
         }
         catch (IOException ex) {
            postSend(sent);
            lost(c, ex);
            return false;
         }
         catch (ZenviVexException ex) {
            postSend(sent);
            sendFailed(entry, ex);
            return false;
         }
      }
      postSend(sent);
      return true;
   }

   private void postSend(List<MsgQueueEntry> sent) throws ZenviVexException {
      if (sent.isEmpty()) return;
      MsgQueueEntry[] arr = sent.toArray(new MsgQueueEntry[sent.size()]);
      this.queue.removeRandom(arr);
      I_PostSendListener l = this.postSendListener;
      if (l != null) l.postSend(arr);
   }

   /** The server refused a queued message: listeners and the error handler hear of it, then it is dropped. */
   private void sendFailed(final MsgQueueEntry entry, final ZenviVexException ex) throws ZenviVexException {
      log.error("The server refused the queued message " + entry.getLogId() + ", dropping it: " + ex.getMessage());
      I_PostSendListener l = this.postSendListener;
      if (l != null) l.sendingFailed(new MsgQueueEntry[] { entry }, ex);
      I_MsgErrorHandler handler = this.clientErrorHandler;
      if (handler != null) {
         handler.handleErrorSync(new I_MsgErrorInfo() {
            public I_Queue getQueue() { return ZenviVexAccess.this.queue; }
            public String toXml() { return entry.toXml() + "<exception>" + ex.getMessage() + "</exception>"; }
         });
      }
      this.queue.removeRandom(new I_Entry[] { entry });
   }

   /** What the dispatch plugin sees of this connection. */
   private final class DispatchManager implements I_DispatchManager {
      public boolean isPolling() { return ZenviVexAccess.this.isPolling(); }
      public I_Queue getQueue() { return ZenviVexAccess.this.queue; }
      public int getBurstModeMaxEntries() { return glob.getProperty().get("dispatch/connection/burstMode/maxEntries", 10); }
      public long getBurstModeMaxBytes() { return glob.getProperty().get("dispatch/connection/burstMode/maxBytes", -1L); }

      /** Drops messages whose life time has passed while they were queued. */
      public List<I_Entry> prepareMsgsFromQueue(List<I_Entry> entries) throws ZenviVexException {
         List<I_Entry> keep = new ArrayList<I_Entry>();
         List<I_Entry> expired = new ArrayList<I_Entry>();
         long nowNanos = new Timestamp().getTimestamp();
         for (I_Entry e : entries) {
            long lifeTime = e instanceof MsgQueueEntry ? ((MsgQueueEntry)e).getMsgUnit().getQosData().getLifeTime() : -1L;
            if (lifeTime > 0L && nowNanos - e.getUniqueId() > lifeTime * 1000000L) expired.add(e);
            else keep.add(e);
         }
         if (!expired.isEmpty()) {
            log.warn("Dropping " + expired.size() + " queued messages whose life time has passed");
            ZenviVexAccess.this.queue.removeRandom(expired.toArray(new I_Entry[expired.size()]));
         }
         return keep;
      }
   }

   // ---------------------------------------------------------------- accessors

   @Override
   public Global getGlobal() { return this.glob; }

   /** The session name, e.g. "client/joe/session/1". */
   @Override
   public String getId() {
      SessionName sn = getSessionName();
      return sn == null ? this.glob.getId() : sn.getAbsoluteName();
   }

   @Override
   public synchronized SessionName getSessionName() {
      return this.connectQos == null ? null : this.connectQos.getSessionName();
   }

   @Override
   public synchronized ConnectQos getConnectQos() { return this.connectQos; }
   @Override
   public synchronized ConnectReturnQos getConnectReturnQos() { return this.connectReturnQos; }
   @Override
   public I_Queue getQueue() { return this.queue; }
   public synchronized ConnectionStateEnum getState() { return this.state; }
   /** Logged in, or reconnecting. */
   @Override
   public synchronized boolean isConnected() { return this.state == ConnectionStateEnum.ALIVE || this.state == ConnectionStateEnum.POLLING; }
   @Override
   public synchronized boolean isAlive() { return this.state == ConnectionStateEnum.ALIVE; }
   @Override
   public synchronized boolean isPolling() { return this.state == ConnectionStateEnum.POLLING; }
   @Override
   public synchronized boolean isDead() { return this.state == ConnectionStateEnum.DEAD; }
   /** Why the connection went DEAD, null if it is not. */
   public ZenviVexException getToDeadZenviVexException() { return this.toDeadException; }
   @Override
   public Object getUserObject() { return this.userObject; }
   public void setUserObject(Object userObject) { this.userObject = userObject; }

   @Override
   public void registerConnectionListener(I_ConnectionStateListener listener) {
      if (listener != null && !this.connectionListeners.contains(listener)) this.connectionListeners.add(listener);
   }

   @Override
   public void registerPostSendListener(I_PostSendListener listener) { this.postSendListener = listener; }
   @Override
   public void setClientErrorHandler(I_MsgErrorHandler handler) { this.clientErrorHandler = handler; }

   @Override
   public String toXml() {
      return "<ZenviVexAccess id='" + getId() + "' state='" + getState() + "' address='" + (this.connectQos == null ? "" : this.connectQos.getAddress())
            + "' queue='" + this.queue.getNumOfEntries() + "'/>";
   }

   // ---------------------------------------------------------------- the socket

   /** One socket: a reader thread passes answers to the waiting callers and updates to the callback thread. */
   private final class Connection implements Runnable {
      final Socket socket = new Socket();
      final DataInputStream in;
      final DataOutputStream out;
      final Map<Long, CompletableFuture<Wire.Frame>> pending = new ConcurrentHashMap<Long, CompletableFuture<Wire.Frame>>();
      final AtomicLong ids = new AtomicLong();
      volatile boolean closed;

      Connection(Address address) throws IOException {
         try {
            this.socket.connect(new InetSocketAddress(address.getHostname(), address.getPort()), 10000);
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);
            this.in = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
            this.out = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
         }
         catch (IOException | RuntimeException e) {
            this.socket.close();
            throw e instanceof IOException ? (IOException)e : new IOException(e);
         }
         Thread t = new Thread(this, "zenviVex.reader");
         t.setDaemon(true);
         t.start();
      }

      void send(int op, long id, byte[][] parts) throws IOException {
         synchronized (this.out) {
            Wire.write(this.out, op, id, parts);
         }
      }

      /** Sends a request and waits for its answer; an EXCEPTION answer is thrown. */
      Wire.Frame call(int op, byte[][] parts, long timeout) throws IOException, ZenviVexException {
         long id = this.ids.incrementAndGet();
         CompletableFuture<Wire.Frame> future = new CompletableFuture<Wire.Frame>();
         this.pending.put(id, future);
         try {
            if (this.closed) throw new IOException("Connection closed");
            send(op, id, parts);
            Wire.Frame answer = future.get(timeout, TimeUnit.MILLISECONDS);
            if (answer.op == Wire.EXCEPTION) throw answer.toException();
            return answer;
         }
         catch (ExecutionException e) {
            throw new IOException(e.getCause());
         }
         catch (TimeoutException e) {
            throw new IOException("No answer within " + timeout + " ms");
         }
         catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
         }
         finally {
            this.pending.remove(id);
         }
      }

      @Override
      public void run() {
         try {
            while (true) {
               Wire.Frame f = Wire.read(this.in);
               if (f.op == Wire.RESPONSE || f.op == Wire.EXCEPTION) {
                  CompletableFuture<Wire.Frame> future = this.pending.get(f.id);
                  if (future != null) future.complete(f);
               }
               else if (f.op == Wire.UPDATE) {
                  callbackExecutor.execute(() -> onUpdate(this, f));
               }
            }
         }
         catch (IOException e) {
            close();
            lost(this, e);
         }
      }

      void close() {
         this.closed = true;
         try {
            this.socket.close();
         }
         catch (IOException e) {
            // closing anyway
         }
         for (CompletableFuture<Wire.Frame> f : this.pending.values()) f.completeExceptionally(new IOException("Connection closed"));
      }
   }
}
