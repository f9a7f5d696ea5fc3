// Stand-in for the zenviVex messaging library (not served by any registry): a queued publish.
package org.zenviVex.client.queuemsg;

import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.def.MethodName;
import org.zenviVex.util.queue.StorageId;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

public class MsgQueuePublishEntry extends MsgQueueEntry {
   public MsgQueuePublishEntry(Global glob, MsgUnit msgUnit, StorageId storageId) {
      super(glob, MethodName.PUBLISH, msgUnit, storageId);
   }

   /** @param methodName PUBLISH or PUBLISH_ONEWAY */
   public MsgQueuePublishEntry(Global glob, MethodName methodName, MsgUnit msgUnit, StorageId storageId) {
      super(glob, methodName, msgUnit, storageId);
   }

   /** An entry read back from a queue database, with its original id. */
   public MsgQueuePublishEntry(Global glob, MethodName methodName, MsgUnit msgUnit, StorageId storageId, long uniqueId) {
      super(glob, methodName, msgUnit, storageId, uniqueId);
   }
}
