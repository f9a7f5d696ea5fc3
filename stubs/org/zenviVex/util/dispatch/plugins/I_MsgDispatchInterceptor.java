// Stand-in for the zenviVex messaging library (not served by any registry): a plugin that chooses which queued messages are sent next.
package org.zenviVex.util.dispatch.plugins;

import java.util.List;

import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.dispatch.ConnectionStateEnum;
import org.zenviVex.util.dispatch.I_DispatchManager;
import org.zenviVex.util.queue.I_Entry;

public interface I_MsgDispatchInterceptor {
   /**
    * @param nextMsgList the entries the manager would send (may be ignored)
    * @return the entries to send now, empty to send nothing
    */
   List<I_Entry> handleNextMessages(I_DispatchManager dispatchManager, List<I_Entry> nextMsgList) throws ZenviVexException;
   /** Called after the messages were sent. */
   void postHandleNextMessages(I_DispatchManager dispatchManager, MsgUnit[] msgUnitArr) throws ZenviVexException;
   void onDispatchWorkerException(I_DispatchManager dispatchManager, Throwable throwable);
   void toAlive(I_DispatchManager dispatchManager, ConnectionStateEnum oldState);
   void toAliveSync(I_DispatchManager dispatchManager, ConnectionStateEnum oldState);
   void toPolling(I_DispatchManager dispatchManager, ConnectionStateEnum oldState);
   void toDead(I_DispatchManager dispatchManager, ConnectionStateEnum oldState, ZenviVexException reason);
}
