// Stand-in for the zenviVex messaging library (not served by any registry): what a dispatch interceptor sees of the sender of queued messages.
package org.zenviVex.util.dispatch;

import java.util.List;

import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_Queue;

public interface I_DispatchManager {
   boolean isPolling();
   I_Queue getQueue();
   /** How many entries are sent at most in one go. */
   int getBurstModeMaxEntries();
   /** How many bytes are sent at most in one go, -1 for no limit. */
   long getBurstModeMaxBytes();
   /** Drops entries that must not be sent (e.g. expired ones) and returns the rest. */
   List<I_Entry> prepareMsgsFromQueue(List<I_Entry> entries) throws ZenviVexException;
}
