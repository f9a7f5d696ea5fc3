/*
 * Combines serial I/O and remote addressing with thread-state queries and shutdown.
 */
package net.fennetro.serial;

public interface I_SerialInfo extends I_SerialComm, I_SerialAddress
{
   boolean threadHasStarted();

   boolean isRunning();

   void shutdown();
}
