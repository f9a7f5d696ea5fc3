// Stand-in for the zenviVex messaging library (not served by any registry): calls a listener when the JVM shuts down.
package org.zenviVex.util;

public class SignalCatcher implements Runnable {
   private static SignalCatcher instance;
   private I_SignalListener listener;
   private Thread hook;

   public static synchronized SignalCatcher instance() {
      if (instance == null) instance = new SignalCatcher();
      return instance;
   }

   public void register(I_SignalListener listener) {
      this.listener = listener;
   }

   /** Installs the JVM shutdown hook which calls the registered listener. */
   public synchronized void catchSignals() {
      if (this.hook != null) return;
      this.hook = new Thread(this, "zenviVex.SignalCatcher");
      Runtime.getRuntime().addShutdownHook(this.hook);
   }

   @Override
   public void run() {
      I_SignalListener l = this.listener;
      if (l != null) l.shutdownHook();
   }
}
