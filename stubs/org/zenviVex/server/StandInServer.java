// Stand-in for the zenviVex message server, which no registry serves: the other end of ZenviVexAccess, speaking the
// protocol of protocol.socket.Wire. It routes messages only; it answers no fennetro.service requests itself.
package org.zenviVex.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.zenviVex.protocol.socket.Wire;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnitRaw;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.Timestamp;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.key.KeyData;
import org.zenviVex.util.key.MsgKeyData;
import org.zenviVex.util.key.QueryKeyData;
import org.zenviVex.util.qos.ConnectQosData;
import org.zenviVex.util.qos.MsgQosData;
import org.zenviVex.util.qos.QosData;
import org.zenviVex.util.qos.QueryQosData;
import org.zenviVex.util.qos.address.Destination;

/**
 * Message server for ZenviVexAccess clients.
 * <ul>
 * <li>Sessions by name ("client/joe/session/1"; a plain login gets a negative session id). A session
 * outlives a lost connection for its "session.timeout" (0 forever), keeps its subscriptions and queues
 * its messages; a login with the same name takes it over. disconnect ends it.</li>
 * <li>Publish: stored per topic (the last 10, unless volatile; with their life time) and sent to the
 * matching subscriptions (topic id, or XPath on "&lt;zenviVex&gt;&lt;key .../&gt;&lt;/zenviVex&gt;"), with sender, receive
 * time, subscription id and the publisher's client properties.</li>
 * <li>Point-to-point: to a session or all sessions of a login; for one not logged in it is queued
 * with forceQueuing, else refused with user.ptp.unknownDestination (unless the client property
 * "_user.ptp.unknownDestination.ignoreSilently" is true).</li>
 * <li>subscribe (initial update of the stored messages), unSubscribe (by id or topic), get, erase.</li>
 * <li>Logins are checked against a "passwdFile" (lines "login:password") if given, else all are let in.</li>
 * </ul>
 * Start: StandInServer [-port 7607] [-passwdFile file] [-bindAddress 127.0.0.1]
 */
public class StandInServer {
   private static final Logger log = LoggerFactory.getLogger(StandInServer.class);
   private static final int HISTORY_MAX = 10;
   private final String instanceId = "standin-" + System.currentTimeMillis();
   private final ServerSocket serverSocket;
   private final Map<String, String> passwords;
   private final Map<String, Session> sessions = new HashMap<String, Session>();
   private final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
   /** Point-to-point messages for logins without a session, forceQueuing. */
   private final Map<String, List<Update>> loginQueues = new HashMap<String, List<Update>>();
   private final AtomicLong counter = new AtomicLong();
   private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "standin.timer");
      t.setDaemon(true);
      return t;
   });
   private volatile boolean running = true;

   public static void main(String[] args) throws Exception {
      Global glob = new Global(args.length == 1 && args[0].matches("\\d+") ? new String[] { "-port", args[0] } : args);
      int port = glob.getProperty().get("port", glob.getProperty().get("dispatch/connection/plugin/socket/port", 7607));
      StandInServer server = new StandInServer(port, glob.getProperty().get("bindAddress", (String)null), glob.getProperty().get("passwdFile", (String)null));
      System.out.println("zenviVex stand-in server listening on port " + server.getPort());
      server.run();
   }

   /**
    * @param port 0 takes a free one
    * @param bindAddress null for all interfaces
    * @param passwdFile null lets every login in
    */
   public StandInServer(int port, String bindAddress, String passwdFile) throws IOException {
      this.passwords = passwdFile == null ? null : readPasswords(passwdFile);
      this.serverSocket = new ServerSocket(port, 50, bindAddress == null ? null : InetAddress.getByName(bindAddress));
   }

   private static Map<String, String> readPasswords(String file) throws IOException {
      Map<String, String> map = new HashMap<String, String>();
      for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
         int pos = line.indexOf(':');
         if (pos > 0 && !line.startsWith("#")) map.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
      }
      return map;
   }

   public int getPort() { return this.serverSocket.getLocalPort(); }

   /** Starts accepting in a daemon thread. */
   public StandInServer start() {
      Thread t = new Thread(this::run, "standin.accept");
      t.setDaemon(true);
      t.start();
      return this;
   }

   /** Accepts connections until shutdown(). */
   public void run() {
      while (this.running) {
         try {
            Socket socket = this.serverSocket.accept();
            new ClientConnection(socket);
         }
         catch (IOException e) {
            if (this.running) log.warn("accept failed: " + e);
         }
      }
   }

   public void shutdown() {
      this.running = false;
      try {
         this.serverSocket.close();
      }
      catch (IOException e) {
         // closing anyway
      }
      synchronized (this) {
         for (Session s : this.sessions.values()) if (s.conn != null) s.conn.close();
      }
      this.timer.shutdownNow();
   }

   // ---------------------------------------------------------------- state

   private static final class Topic {
      final String oid;
      final String keyXml;
      final LinkedList<Stored> history = new LinkedList<Stored>();

      Topic(MsgKeyData key) {
         this.oid = key.getOid();
         this.keyXml = key.toXml();
      }
   }

   private static final class Stored {
      final byte[] content;
      final String qosXml;
      final long expires;

      Stored(byte[] content, String qosXml, long expires) {
         this.content = content;
         this.qosXml = qosXml;
         this.expires = expires;
      }
   }

   private static final class Subscription {
      final String id;
      final QueryKeyData key;
      final QueryQosData qos;

      Subscription(String id, QueryKeyData key, QueryQosData qos) {
         this.id = id;
         this.key = key;
         this.qos = qos;
      }
   }

   /** A message on its way to one session. */
   private static final class Update {
      final String subscriptionId;
      final String keyXml;
      final byte[] content;
      final String qosXml;

      Update(String subscriptionId, String keyXml, byte[] content, String qosXml) {
         this.subscriptionId = subscriptionId;
         this.keyXml = keyXml;
         this.content = content;
         this.qosXml = qosXml;
      }
   }

   private final class Session {
      final SessionName name;
      final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();
      final LinkedList<Update> queue = new LinkedList<Update>();
      long timeout;
      boolean ptpAllowed = true;
      ClientConnection conn;
      boolean delivering;
      long awaySince;

      Session(SessionName name) {
         this.name = name;
      }
   }

   // ---------------------------------------------------------------- requests

   private synchronized String connect(ClientConnection c, String qosXml) throws ZenviVexException {
      ConnectQosData qos = ConnectQosData.fromXml(qosXml);
      SessionName requested = qos.getSessionName();
      if (requested == null || requested.getLoginName().length() == 0)
         throw new ZenviVexException(null, ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_UNKNOWNLOGINNAME, "connect", "No login name given");
      if (this.passwords != null) {
         String pw = this.passwords.get(requested.getLoginName());
         if (pw == null)
            throw new ZenviVexException(null, ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_UNKNOWNLOGINNAME, "connect", "Unknown login name " + requested.getLoginName());
         if (!pw.equals(qos.getPasswd()))
            throw new ZenviVexException(null, ErrorCode.USER_SECURITY_AUTHENTICATION_ACCESSDENIED_WRONGPASSWORD, "connect", "Wrong password for " + requested.getLoginName());
      }
      Session s = requested.isSession() ? this.sessions.get(requested.getAbsoluteName()) : null;
      boolean reconnected = s != null;
      if (s == null) {
         SessionName name = requested.isSession() ? requested : new SessionName(null, requested.getLoginName(), -this.counter.incrementAndGet());
         s = new Session(name);
         this.sessions.put(name.getAbsoluteName(), s);
      }
      else if (s.conn != null && s.conn != c) {
         s.conn.session = null;
         s.conn.close();
      }
      s.timeout = qos.getSessionTimeout();
      s.ptpAllowed = qos.isPtpAllowed();
      s.conn = c;
      c.session = s;
      List<Update> waiting = this.loginQueues.remove(s.name.getLoginName());
      if (waiting != null) s.queue.addAll(waiting);
      ConnectQosData ret = new ConnectQosData();
      ret.setSessionName(s.name);
      ret.setInstanceId(this.instanceId);
      ret.setReconnected(reconnected);
      ret.addClientProperty("__cbQueueNumOfEntries", s.queue.size());
      log.info("Login of " + s.name + (reconnected ? ", session kept with " + s.queue.size() + " queued messages" : ""));
      startDelivery(s);
      return ret.toXml();
   }

   /** The connection of s is gone: the session waits for its timeout. */
   private synchronized void away(final Session s, ClientConnection c) {
      if (s.conn != c) return;
      s.conn = null;
      final long since = s.awaySince = System.currentTimeMillis();
      log.info("Connection of " + s.name + " lost, keeping the session" + (s.timeout > 0 ? " for " + s.timeout + " ms" : ""));
      if (s.timeout > 0) this.timer.schedule(() -> {
         synchronized (StandInServer.this) {
            if (s.conn == null && s.awaySince == since && this.sessions.get(s.name.getAbsoluteName()) == s) destroy(s);
         }
      }, s.timeout, TimeUnit.MILLISECONDS);
   }

   private synchronized void destroy(Session s) {
      this.sessions.remove(s.name.getAbsoluteName());
      s.subscriptions.clear();
      s.queue.clear();
      log.info("Session " + s.name + " ended");
   }

   private synchronized String publish(Session sender, MsgUnitRaw raw) throws ZenviVexException {
      MsgKeyData key = MsgKeyData.parse(raw.getKey(), null);
      if (key.getOid() == null || key.getOid().length() == 0) key.setOid("__oid." + new Timestamp().getTimestamp());
      MsgQosData qos = MsgQosData.parse(raw.getQos(), new MsgQosData());
      Timestamp rcv = new Timestamp();
      qos.setRcvTimestamp(rcv);
      qos.setSender(sender.name);
      String keyXml = key.toXml();
      if (qos.isPtp()) publishPtp(keyXml, raw.getContent(), qos);
      else {
         Topic topic = this.topics.get(key.getOid());
         Stored last = topic == null || topic.history.isEmpty() ? null : topic.history.getLast();
         boolean changed = last == null || !Arrays.equals(last.content, raw.getContent());
         if (!qos.isVolatile()) {
            if (topic == null) this.topics.put(key.getOid(), topic = new Topic(key));
            long life = qos.getLifeTime();
            topic.history.add(new Stored(raw.getContent(), qos.toXml(), life > 0 ? rcv.getMillis() + life : Long.MAX_VALUE));
            while (topic.history.size() > HISTORY_MAX) topic.history.removeFirst();
         }
         if (changed || qos.isForceUpdate()) {
            for (Session s : this.sessions.values()) {
               for (Subscription sub : s.subscriptions.values()) {
                  if (!sub.qos.getWantLocal() && s == sender) continue;
                  if (matches(sub.key, keyXml, key.getOid())) enqueue(s, new Update(sub.id, keyXml, raw.getContent(), qos.toXml()));
               }
            }
         }
      }
      MsgQosData ret = new MsgQosData();
      ret.setState(QosData.STATE_OK);
      ret.setKeyOid(key.getOid());
      ret.setRcvTimestamp(rcv);
      return ret.toXml();
   }

   private void publishPtp(String keyXml, byte[] content, MsgQosData qos) throws ZenviVexException {
      qos.setPtp(true);
      String qosXml = qos.toXml();
      for (Destination d : qos.getDestinations()) {
         SessionName dest = d.getDestination();
         List<Session> targets = new ArrayList<Session>();
         if (dest.isSession()) {
            Session s = this.sessions.get(dest.getAbsoluteName());
            if (s == null && d.forceQueuing() && dest.isPubSessionIdUser()) {
               // queued for a session that has not logged in yet
               this.sessions.put(dest.getAbsoluteName(), s = new Session(dest));
               s.timeout = 0L;
            }
            if (s != null) targets.add(s);
         }
         else {
            for (Session s : this.sessions.values()) if (s.name.getLoginName().equals(dest.getLoginName())) targets.add(s);
            if (targets.isEmpty() && d.forceQueuing()) {
               this.loginQueues.computeIfAbsent(dest.getLoginName(), k -> new ArrayList<Update>()).add(new Update(MsgQosData.SUBSCRIPTIONID_PtP, keyXml, content, qosXml));
               continue;
            }
         }
         targets.removeIf(s -> !s.ptpAllowed);
         if (targets.isEmpty()) {
            if (qos.getClientProperty("_user.ptp.unknownDestination.ignoreSilently", false)) continue;
            throw new ZenviVexException(null, ErrorCode.USER_PTP_UNKNOWNDESTINATION, "publish", "Destination " + dest + " is unknown");
         }
         for (Session s : targets) enqueue(s, new Update(MsgQosData.SUBSCRIPTIONID_PtP, keyXml, content, qosXml));
      }
   }

   private synchronized String subscribe(Session s, String keyXml, String qosXml) throws ZenviVexException {
      QueryKeyData key = QueryKeyData.fromXml(keyXml);
      QueryQosData qos = QueryQosData.fromXml(qosXml);
      String id = qos.getSubscriptionId();
      if (id == null) id = "__subId:" + this.counter.incrementAndGet();
      Subscription same = null;
      if (!qos.getMultiSubscribe())
         for (Subscription sub : s.subscriptions.values()) if (sub.key.getQueryText().equals(key.getQueryText())) same = sub;
      if (same != null) id = same.id;
      else s.subscriptions.put(id, new Subscription(id, key, qos));
      if (qos.getWantInitialUpdate()) {
         for (Update u : stored(key, qos, id)) enqueue(s, u);
      }
      QueryQosData ret = new QueryQosData();
      ret.setState(QosData.STATE_OK);
      ret.setSubscriptionId(id);
      return ret.toXml();
   }

   private synchronized byte[][] unSubscribe(Session s, String keyXml) throws ZenviVexException {
      QueryKeyData key = QueryKeyData.fromXml(keyXml);
      List<String> ret = new ArrayList<String>();
      for (Iterator<Subscription> it = s.subscriptions.values().iterator(); it.hasNext();) {
         Subscription sub = it.next();
         if (sub.id.equals(key.getOid()) || sub.key.getQueryText().equals(key.getQueryText())) {
            it.remove();
            QueryQosData q = new QueryQosData();
            q.setState(QosData.STATE_OK);
            q.setSubscriptionId(sub.id);
            ret.add(q.toXml());
         }
      }
      return Wire.parts(ret.toArray(new String[ret.size()]));
   }

   private synchronized byte[][] get(String keyXml, String qosXml) throws ZenviVexException {
      QueryQosData qos = QueryQosData.fromXml(qosXml);
      List<MsgUnitRaw> list = new ArrayList<MsgUnitRaw>();
      for (Update u : stored(QueryKeyData.fromXml(keyXml), qos, null)) list.add(new MsgUnitRaw(u.keyXml, u.content, u.qosXml));
      return Wire.parts(list);
   }

   private synchronized byte[][] erase(String keyXml) throws ZenviVexException {
      QueryKeyData key = QueryKeyData.fromXml(keyXml);
      List<String> ret = new ArrayList<String>();
      for (Iterator<Topic> it = this.topics.values().iterator(); it.hasNext();) {
         Topic t = it.next();
         if (!matches(key, t.keyXml, t.oid)) continue;
         it.remove();
         QosData q = new QosData();
         q.setState(QosData.STATE_OK);
         q.setKeyOid(t.oid);
         ret.add(q.toXml());
      }
      return Wire.parts(ret.toArray(new String[ret.size()]));
   }

   /** The stored, unexpired messages of the topics matching key, newest last, as many as the history asks. */
   private List<Update> stored(QueryKeyData key, QueryQosData qos, String subscriptionId) {
      List<Update> list = new ArrayList<Update>();
      int num = Math.max(1, qos.getHistoryQos().getNumEntries());
      long now = System.currentTimeMillis();
      for (Topic t : this.topics.values()) {
         if (!matches(key, t.keyXml, t.oid)) continue;
         t.history.removeIf(st -> st.expires < now);
         List<Stored> h = t.history.subList(Math.max(0, t.history.size() - (qos.isNewestOnly() ? 1 : num)), t.history.size());
         for (Stored st : h) list.add(new Update(subscriptionId, t.keyXml, qos.getWantContent() ? st.content : new byte[0], st.qosXml));
      }
      return list;
   }

   private static boolean matches(QueryKeyData query, String keyXml, String oid) {
      if (!query.isXPathQuery()) return oid != null && oid.equals(query.getOid());
      try {
         org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new InputSource(new StringReader("<zenviVex>" + keyXml + "</zenviVex>")));
         NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(query.getQueryString(), doc, XPathConstants.NODESET);
         return nodes.getLength() > 0;
      }
      catch (Exception e) {
         log.warn("XPath '" + query.getQueryString() + "' failed: " + e);
         return false;
      }
   }

   // ---------------------------------------------------------------- delivery

   private synchronized void enqueue(Session s, Update u) {
      s.queue.add(u);
      startDelivery(s);
   }

   private synchronized void startDelivery(final Session s) {
      if (s.delivering || s.conn == null || s.conn.closed || s.queue.isEmpty()) return;
      s.delivering = true;
      final ClientConnection c = s.conn;
      Thread t = new Thread(() -> deliver(s, c), "standin.deliver");
      t.setDaemon(true);
      t.start();
   }

   /** Sends the queued messages of s one by one; each leaves the queue when the client has answered. */
   private void deliver(Session s, ClientConnection c) {
      try {
         while (true) {
            Update u;
            int size;
            synchronized (this) {
               if (s.conn != c || s.queue.isEmpty()) return;
               u = s.queue.getFirst();
               size = s.queue.size();
            }
            MsgQosData qos = MsgQosData.parse(u.qosXml, new MsgQosData());
            qos.setSubscriptionId(u.subscriptionId);
            qos.setQueueSize(size);
            Wire.Frame answer = c.call(Wire.UPDATE, new byte[][] { Wire.utf8(u.subscriptionId), Wire.utf8(u.keyXml), u.content, Wire.utf8(qos.toXml()) });
            if (answer.op == Wire.EXCEPTION) log.warn(s.name + " refused an update of " + u.keyXml + ": " + answer.toException().getMessage());
            synchronized (this) {
               if (!s.queue.isEmpty() && s.queue.getFirst() == u) s.queue.removeFirst();
            }
         }
      }
      catch (IOException | ZenviVexException e) {
         log.info("Delivery to " + s.name + " stopped: " + e);
      }
      finally {
         synchronized (this) {
            s.delivering = false;
            startDelivery(s);
         }
      }
   }

   // ---------------------------------------------------------------- the socket

   private final class ClientConnection implements Runnable {
      final Socket socket;
      final DataInputStream in;
      final DataOutputStream out;
      final Map<Long, CompletableFuture<Wire.Frame>> pending = new ConcurrentHashMap<Long, CompletableFuture<Wire.Frame>>();
      final AtomicLong ids = new AtomicLong();
      volatile Session session;
      volatile boolean closed;

      ClientConnection(Socket socket) throws IOException {
         this.socket = socket;
         socket.setTcpNoDelay(true);
         this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
         Thread t = new Thread(this, "standin.client");
         t.setDaemon(true);
         t.start();
      }

      void send(int op, long id, byte[][] parts) throws IOException {
         synchronized (this.out) {
            Wire.write(this.out, op, id, parts);
         }
      }

      /** Sends a request to the client and waits for its answer. */
      Wire.Frame call(int op, byte[][] parts) throws IOException {
         long id = this.ids.incrementAndGet();
         CompletableFuture<Wire.Frame> f = new CompletableFuture<Wire.Frame>();
         this.pending.put(id, f);
         try {
            if (this.closed) throw new IOException("closed");
            send(op, id, parts);
            return f.get();
         }
         catch (Exception e) {
            throw e instanceof IOException ? (IOException)e : new IOException(e);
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
                  continue;
               }
               try {
                  byte[][] answer = handle(f);
                  if (answer != null) send(Wire.RESPONSE, f.id, answer);
               }
               catch (ZenviVexException e) {
                  if (f.op != Wire.PUBLISH_ONEWAY) send(Wire.EXCEPTION, f.id, Wire.exceptionParts(e));
                  else log.warn("publishOneway failed: " + e.getMessage());
               }
            }
         }
         catch (IOException e) {
            close();
         }
      }

      private byte[][] handle(Wire.Frame f) throws ZenviVexException, IOException {
         if (f.op == Wire.CONNECT) return Wire.parts(connect(this, f.str(0)));
         if (f.op == Wire.PING) return new byte[0][];
         Session s = this.session;
         if (s == null) throw new ZenviVexException(null, ErrorCode.USER_CLIENTCODE, "StandInServer", "Not logged in");
         switch (f.op) {
            case Wire.PUBLISH: {
               List<String> ret = new ArrayList<String>();
               for (MsgUnitRaw m : f.msgUnits(0)) ret.add(publish(s, m));
               return Wire.parts(ret.toArray(new String[ret.size()]));
            }
            case Wire.PUBLISH_ONEWAY:
               for (MsgUnitRaw m : f.msgUnits(0)) publish(s, m);
               return null;
            case Wire.SUBSCRIBE: return Wire.parts(subscribe(s, f.str(0), f.str(1)));
            case Wire.UNSUBSCRIBE: return unSubscribe(s, f.str(0));
            case Wire.GET: return get(f.str(0), f.str(1));
            case Wire.ERASE: return erase(f.str(0));
            case Wire.DISCONNECT:
               destroy(s);
               this.session = null;
               return new byte[0][];
            default: throw new ZenviVexException(null, ErrorCode.USER_CLIENTCODE, "StandInServer", "Unknown request " + f.op);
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
         Session s = this.session;
         if (s != null) away(s, this);
      }
   }
}
