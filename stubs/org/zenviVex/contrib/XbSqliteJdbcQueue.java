// Stand-in for the zenviVex messaging library (not served by any registry): the queue plugin that settings name as
// "org.zenviVex.contrib.XbSqliteJdbcQueue,url=<SQLite file>", built on the present contrib.XbSqliteJdbcQueueImpl.
package org.zenviVex.contrib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.zenviVex.client.queuemsg.MsgQueuePublishEntry;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.def.MethodName;
import org.zenviVex.util.plugin.I_Plugin;
import org.zenviVex.util.plugin.PluginInfo;
import org.zenviVex.util.qos.storage.QueuePropertyBase;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_EntryFactory;
import org.zenviVex.util.queue.I_QueueEntry;
import org.zenviVex.util.queue.StorageId;
import org.zenviVex.util.queue.ram.RamQueuePlugin;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

/**
 * A queue in memory whose entries are also written to an SQLite file (table xbtable, one row per
 * entry, keyed by the queue's stripped StorageId). Opening the file drops the transient rows, so
 * the persistent messages survive a restart and are queued again. Without url it is a RAM queue.
 */
public class XbSqliteJdbcQueue extends RamQueuePlugin implements I_Plugin, I_EntryFactory {
   protected Global glob;
   protected String url;
   private XbSqliteJdbcQueueImpl db;

   @Override
   public void init(Global glob, PluginInfo pluginInfo) throws ZenviVexException {
      this.glob = glob;
      this.url = pluginInfo.getParameters().get("url");
   }

   @Override
   public synchronized void initialize(StorageId storageId, QueuePropertyBase property) throws ZenviVexException {
      super.initialize(storageId, property);
      if (this.glob == null) this.glob = Global.instance();
      if (this.url == null || this.url.length() == 0) return;
      this.db = new XbSqliteJdbcQueueImpl(this.glob, this, this, storageId);
      this.db.open(this.url.startsWith("jdbc:sqlite:") ? this.url.substring("jdbc:sqlite:".length()) : this.url);
      if (!this.db.isConnected())
         throw new ZenviVexException(this.glob, ErrorCode.RESOURCE_DB_UNKNOWN, "XbSqliteJdbcQueue", "Can't open the queue database " + this.url);
      for (I_Entry e : this.db.getEntries(-1, -1L, 0, 9, null)) super.put((I_QueueEntry)e, true);
   }

   @Override
   public synchronized void put(I_QueueEntry entry, boolean ignorePutInterceptor) throws ZenviVexException {
      super.put(entry, ignorePutInterceptor);
      if (this.db != null && entry != null) this.db.addEntry(getStorageId().getStrippedId(), entry);
   }

   @Override
   public synchronized int remove() throws ZenviVexException {
      I_QueueEntry first = peek();
      int n = super.remove();
      if (n > 0 && this.db != null) this.db.deleteEntry(first);
      return n;
   }

   @Override
   public synchronized long removeRandom(I_Entry[] entries) throws ZenviVexException {
      long n = super.removeRandom(entries);
      if (this.db != null && entries != null) for (I_Entry e : entries) this.db.deleteEntry(e);
      return n;
   }

   @Override
   public synchronized long clear() {
      try {
         if (this.db != null) for (I_Entry e : peek(-1, -1L)) this.db.deleteEntry(e);
      }
      catch (ZenviVexException e) {
         // peek of a RAM queue does not fail
      }
      return super.clear();
   }

   @Override
   public synchronized void shutdown() {
      super.shutdown();
      if (this.db != null) this.db.close();
      this.db = null;
   }

   /** Method, key XML, QoS XML and content, each with its length. */
   @Override
   public byte[] toBlob(I_Entry entry) throws ZenviVexException {
      MsgQueueEntry e = (MsgQueueEntry)entry;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream((int)e.getSizeInBytes() + 64);
         DataOutputStream out = new DataOutputStream(bytes);
         for (byte[] part : new byte[][] { e.getEmbeddedType().getBytes(StandardCharsets.UTF_8), e.getMsgUnit().getKey().getBytes(StandardCharsets.UTF_8),
               e.getMsgUnit().getQos().getBytes(StandardCharsets.UTF_8), e.getMsgUnit().getContent() }) {
            out.writeInt(part.length);
            out.write(part);
         }
         return bytes.toByteArray();
      }
      catch (IOException ex) {
         throw new ZenviVexException(this.glob, ErrorCode.INTERNAL, "XbSqliteJdbcQueue", "Can't write entry " + e.getLogId(), ex);
      }
   }

   @Override
   public I_Entry createEntry(int priority, long uniqueId, String type, boolean persistent, long sizeInBytes, InputStream blob, StorageId storageId) throws ZenviVexException {
      try {
         DataInputStream in = new DataInputStream(blob);
         byte[][] parts = new byte[4][];
         for (int i = 0; i < parts.length; i++) {
            parts[i] = new byte[in.readInt()];
            in.readFully(parts[i]);
         }
         MethodName method = MethodName.toMethodName(new String(parts[0], StandardCharsets.UTF_8));
         MsgUnit msgUnit = new MsgUnit(this.glob, new String(parts[1], StandardCharsets.UTF_8), parts[3], new String(parts[2], StandardCharsets.UTF_8));
         return new MsgQueuePublishEntry(this.glob, method == null ? MethodName.PUBLISH : method, msgUnit, storageId, uniqueId);
      }
      catch (IOException e) {
         throw new ZenviVexException(this.glob, ErrorCode.INTERNAL, "XbSqliteJdbcQueue", "Can't read entry " + uniqueId, e);
      }
   }
}
