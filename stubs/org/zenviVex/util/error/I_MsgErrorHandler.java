// Stand-in for the zenviVex messaging library (not served by any registry): handles messages that cannot be delivered.
package org.zenviVex.util.error;

import org.zenviVex.util.ZenviVexException;

public interface I_MsgErrorHandler {
   /**
    * Called when the server refused a queued message; the handler is expected to remove it from
    * errorInfo.getQueue().
    * @return a QoS text for the log
    */
   String handleErrorSync(I_MsgErrorInfo errorInfo) throws ZenviVexException;
   void handleError(I_MsgErrorInfo errorInfo);
   void shutdown();
}
