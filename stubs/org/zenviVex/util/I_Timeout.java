// Stand-in for the zenviVex messaging library (not served by any registry): the callback of Timeout.
package org.zenviVex.util;

public interface I_Timeout {
   /** Called once when the timer has expired, with the user data given when it was added. */
   void timeout(Object userData);
}
