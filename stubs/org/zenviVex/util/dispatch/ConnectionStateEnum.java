// Stand-in for the zenviVex messaging library (not served by any registry): the states of a client connection.
package org.zenviVex.util.dispatch;

public enum ConnectionStateEnum {
   /** Not connected yet. */
   UNDEF,
   /** Connected and working. */
   ALIVE,
   /** Connection lost; reconnect attempts run, messages are queued. */
   POLLING,
   /** Given up: no more reconnects. */
   DEAD
}
