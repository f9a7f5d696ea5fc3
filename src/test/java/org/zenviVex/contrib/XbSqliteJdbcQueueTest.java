package org.zenviVex.contrib;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.queuemsg.MsgQueuePublishEntry;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.def.PriorityEnum;
import org.zenviVex.util.plugin.PluginInfo;
import org.zenviVex.util.qos.storage.QueuePropertyBase;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.StorageId;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

/** The outbound queue in SQLite: persistent messages come back after a restart, in priority order. */
public class XbSqliteJdbcQueueTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private XbSqliteJdbcQueue open(Global glob) throws Exception {
      XbSqliteJdbcQueue q = new XbSqliteJdbcQueue();
      q.init(glob, new PluginInfo(glob, "QueuePlugin", "CACHE", "1.0"));
      QueuePropertyBase property = new QueuePropertyBase(glob, "client");
      property.initialize("connection");
      q.initialize(new StorageId(glob, "client", "connection", "client/joe/session/6"), property);
      return q;
   }

   private static MsgQueueEntry entry(Global glob, String content, boolean persistent, PriorityEnum prio) {
      PublishQos qos = new PublishQos(glob);
      qos.setPersistent(persistent);
      qos.setPriority(prio);
      qos.addClientProperty("guid_GpsData", content);
      return new MsgQueuePublishEntry(glob, new MsgUnit(new PublishKey(glob, "fennetro.service", "text/xml"), content, qos), null);
   }

   @Test
   public void persistentEntriesSurviveARestart() throws Exception {
      Properties props = new Properties();
      props.put("QueuePlugin[CACHE][1.0]", "org.zenviVex.contrib.XbSqliteJdbcQueue,url=" + new File(this.tmp.getRoot(), "queue.db"));
      Global glob = new Global(props);
      XbSqliteJdbcQueue q = open(glob);
      q.put(entry(glob, "poi-low", true, PriorityEnum.LOW4_PRIORITY), false);
      q.put(entry(glob, "status", false, PriorityEnum.NORM_PRIORITY), false);
      q.put(entry(glob, "poi-high", true, PriorityEnum.HIGH_PRIORITY), false);
      MsgQueueEntry sent = entry(glob, "sent", true, PriorityEnum.NORM_PRIORITY);
      q.put(sent, false);
      q.removeRandom(new I_Entry[] { sent });
      q.shutdown();

      XbSqliteJdbcQueue again = open(glob);
      List<I_Entry> back = again.peek(-1, -1L);
      assertEquals(2, back.size());
      MsgQueueEntry first = (MsgQueueEntry)back.get(0);
      assertEquals("poi-high", first.getMsgUnit().getContentStr());
      assertEquals("poi-high", first.getMsgUnit().getQosData().getClientProperty("guid_GpsData", ""));
      assertEquals(PriorityEnum.HIGH_PRIORITY.getInt(), first.getPriority());
      assertEquals("poi-low", ((MsgQueueEntry)back.get(1)).getMsgUnit().getContentStr());
      again.remove();
      again.shutdown();
      assertEquals(1, open(glob).getNumOfEntries());
   }
}
