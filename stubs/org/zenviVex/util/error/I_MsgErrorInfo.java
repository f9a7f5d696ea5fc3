// Stand-in for the zenviVex messaging library (not served by any registry): what an error handler learns of an undeliverable message.
package org.zenviVex.util.error;

import org.zenviVex.util.queue.I_Queue;

public interface I_MsgErrorInfo {
   /** The queue holding the message; it is its first entry. */
   I_Queue getQueue();
   String toXml();
}
