// Stand-in for the zenviVex messaging library (not served by any registry): a named timer thread with cancelable timers.
package org.zenviVex.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * One daemon thread that calls I_Timeout listeners when their delay has passed. Each timer is
 * keyed by a unique Timestamp of its expiry time, which is the handle for remove and refresh.
 */
public class Timeout extends Thread {
   private final TreeMap<Timestamp, Object[]> map = new TreeMap<Timestamp, Object[]>();
   private boolean running = true;
   private long counter;

   public Timeout(String name) {
      super(name);
      setDaemon(true);
      start();
   }

   /** Calls listener.timeout(userData) after delay milliseconds; returns the handle. */
   public Timestamp addTimeoutListener(I_Timeout listener, long delay, Object userData) {
      if (listener == null) throw new IllegalArgumentException("Timeout: listener is null");
      final long maxMillis = Long.MAX_VALUE / 1000000L - 1L, now = System.currentTimeMillis();
      long expiry = delay >= maxMillis - now ? maxMillis : now + Math.max(0L, delay);
      Timestamp key;
      synchronized (this.map) {
         // The low digits tell timers of the same millisecond apart
         do { key = new Timestamp(expiry * 1000000L + (this.counter++ % 1000000L)); } while (this.map.containsKey(key));
         this.map.put(key, new Object[] { listener, userData });
         this.map.notifyAll();
      }
      return key;
   }

   /**
    * Restarts the timer of key with the new delay if it is still pending, else adds a new one.
    * @return the new handle
    */
   public Timestamp addOrRefreshTimeoutListener(I_Timeout listener, long delay, Object userData, Timestamp key) throws ZenviVexException {
      if (key != null) removeTimeoutListener(key);
      return addTimeoutListener(listener, delay, userData);
   }

   /** Cancels a timer; null or an expired handle is ignored. */
   public void removeTimeoutListener(Timestamp key) {
      if (key == null) return;
      synchronized (this.map) {
         this.map.remove(key);
      }
   }

   public void removeAll() {
      synchronized (this.map) {
         this.map.clear();
      }
   }

   public void shutdown() {
      synchronized (this.map) {
         this.running = false;
         this.map.clear();
         this.map.notifyAll();
      }
   }

   @Override
   public void run() {
      while (true) {
         Object[] due = null;
         synchronized (this.map) {
            if (!this.running) return;
            if (this.map.isEmpty()) {
               try { this.map.wait(); } catch (InterruptedException e) { return; }
               continue;
            }
            Map.Entry<Timestamp, Object[]> first = this.map.firstEntry();
            long wait = first.getKey().getMillis() - System.currentTimeMillis();
            if (wait > 0) {
               try { this.map.wait(wait); } catch (InterruptedException e) { return; }
               continue;
            }
            due = this.map.pollFirstEntry().getValue();
         }
         try {
            ((I_Timeout)due[0]).timeout(due[1]);
         }
         catch (Throwable e) {
            e.printStackTrace();
         }
      }
   }
}
