// Stand-in for the zenviVex messaging library (not served by any registry): a queued call (e.g. a publish) with its message.
package org.zenviVex.util.queuemsg;

import java.util.concurrent.atomic.AtomicLong;

import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.Timestamp;
import org.zenviVex.util.def.MethodName;
import org.zenviVex.util.queue.I_QueueEntry;
import org.zenviVex.util.queue.StorageId;

/**
 * The message's priority and persistence come from its QoS. After sending, getReturnObj() holds
 * what the server answered (a PublishReturnQos; null for oneway).
 */
public class MsgQueueEntry implements I_QueueEntry {
   private static final AtomicLong lastId = new AtomicLong();
   protected final Global glob;
   private final MethodName methodName;
   private final MsgUnit msgUnit;
   private final StorageId storageId;
   private final long uniqueId;
   private Object returnObj;

   public MsgQueueEntry(Global glob, MethodName methodName, MsgUnit msgUnit, StorageId storageId) {
      this(glob, methodName, msgUnit, storageId, nextId());
   }

   protected MsgQueueEntry(Global glob, MethodName methodName, MsgUnit msgUnit, StorageId storageId, long uniqueId) {
      this.glob = glob;
      this.methodName = methodName;
      this.msgUnit = msgUnit;
      this.storageId = storageId;
      this.uniqueId = uniqueId;
   }

   /** Ascending ids from the clock, unique in this process. */
   private static long nextId() {
      long now = new Timestamp().getTimestamp();
      return lastId.updateAndGet(last -> Math.max(last + 1, now));
   }

   public MethodName getMethodName() { return this.methodName; }
   public MsgUnit getMsgUnit() { return this.msgUnit; }
   /** The message, as getMsgUnit(). */
   public MsgUnit getMeat() { return this.msgUnit; }
   public Object getReturnObj() { return this.returnObj; }
   public void setReturnObj(Object returnObj) { this.returnObj = returnObj; }

   @Override
   public StorageId getStorageId() { return this.storageId; }
   @Override
   public long getUniqueId() { return this.uniqueId; }
   @Override
   public int getPriority() { return this.msgUnit.getQosData().getPriority().getInt(); }
   @Override
   public long getSizeInBytes() { return this.msgUnit.size(); }
   @Override
   public boolean isPersistent() { return this.msgUnit.getQosData().isPersistent(); }
   @Override
   public String getEmbeddedType() { return this.methodName.getMethodName(); }
   /** {qos XML, key XML, content bytes}. */
   @Override
   public Object getEmbeddedObject() { return new Object[] { this.msgUnit.getQos(), this.msgUnit.getKey(), this.msgUnit.getContent() }; }
   @Override
   public String getLogId() { return this.methodName + "/" + this.msgUnit.getKeyOid() + "/" + this.uniqueId; }

   public String toXml() {
      return "<entry id='" + this.uniqueId + "' method='" + this.methodName + "' prio='" + getPriority() + "'>" + this.msgUnit.getKey()
            + this.msgUnit.getQos() + "</entry>";
   }
}
