package org.zenviVex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zenviVex.client.key.EraseKey;
import org.zenviVex.client.key.GetKey;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.EraseQos;
import org.zenviVex.client.qos.GetQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.PublishReturnQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.dispatch.ConnectionStateEnum;
import org.zenviVex.util.dispatch.I_PostSendListener;
import org.zenviVex.util.qos.address.Destination;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

/** Two clients through the stand-in server. */
public class ZenviVexAccessTest {
   private StandInServer server;
   private final List<ZenviVexAccess> clients = new ArrayList<ZenviVexAccess>();

   /** A delivered message. */
   private static final class Got {
      final String oid, content;
      final UpdateQos qos;

      Got(String oid, String content, UpdateQos qos) {
         this.oid = oid;
         this.content = content;
         this.qos = qos;
      }
   }

   @Before
   public void startServer() throws Exception {
      this.server = new StandInServer(0, "127.0.0.1", null).start();
   }

   @After
   public void stop() {
      for (ZenviVexAccess c : this.clients) c.disconnect(null);
      this.server.shutdown();
   }

   private ZenviVexAccess login(String session, BlockingQueue<Got> inbox) throws ZenviVexException {
      return login(session, inbox, true);
   }

   private ZenviVexAccess login(String session, BlockingQueue<Got> inbox, boolean trySyncMode) throws ZenviVexException {
      Properties props = new Properties();
      props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
      props.put("dispatch/connection/plugin/socket/port", "" + this.server.getPort());
      props.put("dispatch/connection/delay", "60000"); // reconnects only when the test asks
      props.put("session.name", session);
      ZenviVexAccess access = new ZenviVexAccess(new Global(props));
      ConnectQos cq = new ConnectQos(access.getGlobal());
      cq.setTrySyncMode(trySyncMode);
      access.connect(cq, (cbSessionId, key, content, qos) -> {
         inbox.add(new Got(key.getOid(), new String(content, java.nio.charset.StandardCharsets.UTF_8), qos));
         return "";
      });
      this.clients.add(access);
      return access;
   }

   private static MsgUnit msg(Global glob, String oid, String content, Destination to) {
      PublishQos pq = new PublishQos(glob);
      pq.addClientProperty("bounce", "b1");
      if (to != null) pq.addDestination(to);
      return new MsgUnit(new PublishKey(glob, oid, "text/plain"), content, pq);
   }

   @Test
   public void publishSubscribePtpGetErase() throws Exception {
      BlockingQueue<Got> annaIn = new LinkedBlockingQueue<Got>(), benIn = new LinkedBlockingQueue<Got>();
      ZenviVexAccess anna = login("client/anna/session/1", annaIn);
      ZenviVexAccess ben = login("client/ben/session/1", benIn);

      SubscribeKey sk = new SubscribeKey(ben.getGlobal(), "topic.a");
      SubscribeQos sq = new SubscribeQos(ben.getGlobal());
      String subId = sq.getData().generateSubscriptionId(ben.getSessionName(), sk.getData());
      assertEquals(subId, ben.subscribe(sk, sq).getSubscriptionId());

      assertEquals("OK", anna.publish(msg(anna.getGlobal(), "topic.a", "hello", null)).getState());
      Got got = benIn.poll(5, TimeUnit.SECONDS);
      assertNotNull(got);
      assertEquals("topic.a", got.oid);
      assertEquals("hello", got.content);
      assertEquals(subId, got.qos.getSubscriptionId());
      assertEquals("anna", got.qos.getSender().getLoginName());
      assertEquals("b1", got.qos.getClientProperty("bounce", (String)null));
      assertFalse(got.qos.isPtp());

      // point-to-point reaches only the destination
      anna.publish(msg(anna.getGlobal(), "fennetro.service.response", "to ben", new Destination(ben.getSessionName())));
      got = benIn.poll(5, TimeUnit.SECONDS);
      assertEquals("to ben", got.content);
      assertTrue(got.qos.isPtp());
      assertEquals("__subId:PtP", got.qos.getSubscriptionId());
      try {
         anna.publish(msg(anna.getGlobal(), "x", "lost", new Destination("client/nobody/session/1", "EXACT")));
         fail("unknown destination");
      }
      catch (ZenviVexException e) {
         assertTrue(e.isErrorCode(ErrorCode.USER_PTP_UNKNOWNDESTINATION));
      }

      MsgUnit[] stored = ben.get(new GetKey(ben.getGlobal(), "topic.a"), new GetQos(ben.getGlobal()));
      assertEquals(1, stored.length);
      assertEquals("hello", stored[0].getContentStr());
      assertEquals("topic.a", anna.erase(new EraseKey(anna.getGlobal(), "topic.a"), new EraseQos(anna.getGlobal()))[0].getKeyOid());
      assertEquals(0, ben.get(new GetKey(ben.getGlobal(), "topic.a"), new GetQos(ben.getGlobal())).length);
      assertTrue(annaIn.isEmpty());
   }

   @Test
   public void reconnectDeliversWhatWasQueued() throws Exception {
      BlockingQueue<Got> annaIn = new LinkedBlockingQueue<Got>(), benIn = new LinkedBlockingQueue<Got>();
      ZenviVexAccess anna = login("client/anna/session/1", annaIn);
      ZenviVexAccess ben = login("client/ben/session/1", benIn);
      ben.subscribe(new SubscribeKey(ben.getGlobal(), "topic.b"), new SubscribeQos(ben.getGlobal()));
      BlockingQueue<ConnectionStateEnum> annaStates = new LinkedBlockingQueue<ConnectionStateEnum>();
      anna.registerConnectionListener(new I_ConnectionStateListener() {
         public void reachedAlive(ConnectionStateEnum old, I_ZenviVexAccess c) { annaStates.add(ConnectionStateEnum.ALIVE); }
         public void reachedAliveSync(ConnectionStateEnum old, I_ZenviVexAccess c) { }
         public void reachedPolling(ConnectionStateEnum old, I_ZenviVexAccess c) { annaStates.add(ConnectionStateEnum.POLLING); }
         public void reachedDead(ConnectionStateEnum old, I_ZenviVexAccess c) { annaStates.add(ConnectionStateEnum.DEAD); }
      });
      BlockingQueue<MsgQueueEntry> sentLater = new LinkedBlockingQueue<MsgQueueEntry>();
      anna.registerPostSendListener(new I_PostSendListener() {
         public void postSend(MsgQueueEntry[] entries) { for (MsgQueueEntry e : entries) sentLater.add(e); }
         public boolean sendingFailed(MsgQueueEntry[] entries, ZenviVexException e) { return false; }
      });

      // the subscriber is offline: the server keeps its session and queues
      ben.forcePollingForTesting();
      anna.publish(msg(anna.getGlobal(), "topic.b", "one", null));
      anna.publish(msg(anna.getGlobal(), "topic.b", "two", null));
      Thread.sleep(200);
      assertTrue(benIn.isEmpty());
      ben.forceReconnectForTesting();
      Got first = benIn.poll(5, TimeUnit.SECONDS);
      assertEquals("one", first.content);
      assertEquals(2, first.qos.getQueueSize());
      assertEquals("two", benIn.poll(5, TimeUnit.SECONDS).content);
      assertTrue(ben.getConnectReturnQos().isReconnected());

      // the publisher is offline: its client queues
      anna.forcePollingForTesting();
      assertEquals(ConnectionStateEnum.POLLING, annaStates.poll(5, TimeUnit.SECONDS));
      PublishReturnQos queued = anna.publish(msg(anna.getGlobal(), "topic.b", "while away", null));
      assertTrue(queued.isQueued());
      assertEquals(1, anna.getQueue().getNumOfEntries());
      assertTrue(benIn.isEmpty());
      anna.forceReconnectForTesting();
      assertEquals(ConnectionStateEnum.ALIVE, annaStates.poll(5, TimeUnit.SECONDS));
      assertEquals("while away", benIn.poll(5, TimeUnit.SECONDS).content);
      assertEquals("OK", ((PublishReturnQos)sentLater.poll(5, TimeUnit.SECONDS).getReturnObj()).getState());
      assertEquals(0, anna.getQueue().getNumOfEntries());
   }

   @Test
   public void withoutTrySyncModeAPublishWhileAliveIsQueuedAndTheListenerHearsOfIt() throws Exception {
      ZenviVexAccess anna = login("client/anna/session/1", new LinkedBlockingQueue<Got>(), false);
      BlockingQueue<MsgQueueEntry> sent = new LinkedBlockingQueue<MsgQueueEntry>();
      anna.registerPostSendListener(new I_PostSendListener() {
         public void postSend(MsgQueueEntry[] entries) { for (MsgQueueEntry e : entries) sent.add(e); }
         public boolean sendingFailed(MsgQueueEntry[] entries, ZenviVexException e) { return false; }
      });
      assertTrue(anna.publish(msg(anna.getGlobal(), "topic.c", "while alive", null)).isQueued());
      MsgQueueEntry entry = sent.poll(5, TimeUnit.SECONDS);
      assertEquals("while alive", entry.getMsgUnit().getContentStr());
      assertEquals("OK", ((PublishReturnQos)entry.getReturnObj()).getState());
      assertEquals(0, anna.getQueue().getNumOfEntries());
   }
}
