// Stand-in for the zenviVex messaging library (not served by any registry): told when the connection state changes.
package org.zenviVex.client;

import org.zenviVex.util.dispatch.ConnectionStateEnum;

/**
 * reachedAlive when the connection is up, then reachedAliveSync once the messages queued
 * meanwhile are sent; reachedPolling when it is lost (reconnects run); reachedDead when it is given up.
 */
public interface I_ConnectionStateListener {
   void reachedAlive(ConnectionStateEnum oldState, I_ZenviVexAccess connection);
   void reachedAliveSync(ConnectionStateEnum oldState, I_ZenviVexAccess connection);
   void reachedPolling(ConnectionStateEnum oldState, I_ZenviVexAccess connection);
   void reachedDead(ConnectionStateEnum oldState, I_ZenviVexAccess connection);
}
