// Stand-in for the zenviVex messaging library (not served by any registry): elapsed time for log lines.
package org.zenviVex.util;

public class StopWatch {
   private final long start = System.currentTimeMillis();

   public long elapsed() { return System.currentTimeMillis() - this.start; }

   /** The elapsed time, e.g. "elapsed=2 sec 10 millis". */
   public String nice() {
      return "elapsed=" + Timestamp.millisToNice(elapsed());
   }

   /** The elapsed time and the average per item, e.g. "elapsed=2 sec count=10 average=200 millis". */
   public String nice(int count) {
      long elapsed = elapsed();
      return "elapsed=" + Timestamp.millisToNice(elapsed) + " count=" + count
            + (count > 0 ? " average=" + Timestamp.millisToNice(elapsed / count) : "");
   }
}
