// Stand-in for the zenviVex messaging library (not served by any registry): where and how a client connects.
package org.zenviVex.util.qos.address;

import org.zenviVex.util.Global;
import org.zenviVex.util.property.Property;

/**
 * Read from the settings "dispatch/connection/plugin/socket/hostname" and ".../port",
 * "dispatch/connection/delay" (milliseconds between reconnect tries), "dispatch/connection/retries"
 * (-1 forever, 0 none).
 */
public class Address {
   public static final int DEFAULT_PORT = 7607;
   private String hostname;
   private int port;
   private long delay;
   private int retries;
   private String dispatchPlugin;

   public Address(Global glob) {
      Property p = glob.getProperty();
      this.hostname = p.get("dispatch/connection/plugin/socket/hostname", "localhost");
      this.port = p.get("dispatch/connection/plugin/socket/port", DEFAULT_PORT);
      this.delay = p.get("dispatch/connection/delay", 5000L);
      this.retries = p.get("dispatch/connection/retries", -1);
   }

   public String getHostname() { return this.hostname; }
   public int getPort() { return this.port; }
   public long getDelay() { return this.delay; }
   public void setDelay(long delay) { this.delay = delay; }
   public int getRetries() { return this.retries; }
   /** "Type,Version" of the I_MsgDispatchInterceptor used when sending queued messages, null for none. */
   public String getDispatchPlugin() { return this.dispatchPlugin; }
   public void setDispatchPlugin(String dispatchPlugin) { this.dispatchPlugin = dispatchPlugin; }

   @Override
   public String toString() { return "socket://" + this.hostname + ":" + this.port; }
}
