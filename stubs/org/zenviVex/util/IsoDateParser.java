// Stand-in for the zenviVex messaging library (not served by any registry): current UTC time stamps in ISO 8601.
package org.zenviVex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IsoDateParser {
   /** Now in UTC, e.g. "2024-05-01T12:00:00.123Z". */
   public static String getCurrentUTCTimestampT() {
      return format(System.currentTimeMillis(), "T", true) + "Z";
   }

   /** UTC "yyyy-MM-dd" + separator + "HH:mm:ss", with ".SSS" if withMillis. */
   static String format(long millis, String separator, boolean withMillis) {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'" + separator + "'HH:mm:ss" + (withMillis ? ".SSS" : ""));
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return f.format(new Date(millis));
   }
}
