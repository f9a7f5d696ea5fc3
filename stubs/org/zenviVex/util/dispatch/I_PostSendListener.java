// Stand-in for the zenviVex messaging library (not served by any registry): told when queued messages were sent or failed.
package org.zenviVex.util.dispatch;

import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.queuemsg.MsgQueueEntry;

public interface I_PostSendListener {
   /** Called after queued messages were delivered; each entry holds its return QoS (null for oneway). */
   void postSend(MsgQueueEntry[] msgQueueEntries);

   /**
    * Called when queued messages could not be delivered.
    * @return true if the listener has handled them (they are then dropped)
    */
   boolean sendingFailed(MsgQueueEntry[] msgQueueEntries, ZenviVexException exception);
}
