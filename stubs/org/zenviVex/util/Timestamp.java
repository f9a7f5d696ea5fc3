// Stand-in for the zenviVex messaging library (not served by any registry): a unique, ordered nanosecond time stamp.
package org.zenviVex.util;

/**
 * A time stamp in nanoseconds since 1970 that is unique in this process (two instances never have
 * the same value). Ordered by time, so it can serve as a key.
 */
public class Timestamp implements Comparable<Timestamp>, java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private static long lastNanos;
   private final long timestamp;

   public Timestamp() {
      long now = System.currentTimeMillis() * 1000000L;
      synchronized (Timestamp.class) {
         if (now <= lastNanos) now = lastNanos + 1;
         lastNanos = now;
      }
      this.timestamp = now;
   }

   public Timestamp(long nanos) {
      this.timestamp = nanos;
   }

   /** Nanoseconds since 1970, unique per instance. */
   public long getTimestamp() { return this.timestamp; }
   public long getMillis() { return this.timestamp / 1000000L; }

   @Override
   public int compareTo(Timestamp o) { return Long.compare(this.timestamp, o.timestamp); }
   @Override
   public boolean equals(Object o) { return o instanceof Timestamp && ((Timestamp)o).timestamp == this.timestamp; }
   @Override
   public int hashCode() { return Long.hashCode(this.timestamp); }

   /** UTC ISO 8601 with milliseconds, e.g. "2024-05-01 12:00:00.123". */
   @Override
   public String toString() {
      return IsoDateParser.format(getMillis(), " ", true);
   }

   /** A duration for humans, e.g. "2 days 3 h 4 min 5 sec 6 millis", "0 millis" for 0. */
   public static String millisToNice(long millis) {
      StringBuilder sb = new StringBuilder(40);
      if (millis < 0) { sb.append('-'); millis = -millis; }
      long days = millis / 86400000L, h = millis / 3600000L % 24, min = millis / 60000L % 60, sec = millis / 1000L % 60, ms = millis % 1000L;
      if (days > 0) sb.append(days).append(days == 1 ? " day " : " days ");
      if (h > 0) sb.append(h).append(" h ");
      if (min > 0) sb.append(min).append(" min ");
      if (sec > 0) sb.append(sec).append(" sec ");
      if (ms > 0 || sb.length() < 2) sb.append(ms).append(" millis");
      return sb.toString().trim();
   }
}
