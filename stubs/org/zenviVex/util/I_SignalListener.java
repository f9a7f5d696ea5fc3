// Stand-in for the zenviVex messaging library (not served by any registry): the callback of SignalCatcher.
package org.zenviVex.util;

public interface I_SignalListener {
   /** Called once when the process is being shut down (Ctrl-C, kill). */
   void shutdownHook();
}
