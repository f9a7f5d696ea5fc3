package net.fennetro.exportng;

import java.text.NumberFormat;
import java.util.Locale;

import net.fennetro.util.GpsData;

/**
 * The computed columns of an export, taken from the row before: "deltaMeter" and "deltaSec"
 * (distance and time to the previous row) and their running sums "meterSum" and "timeSum".
 * Rows are expected in ascending time order.
 */
public class SumUpValues {
   private GpsData previous;
   private double deltaMeter;
   private double deltaSec;
   private double meterSum;
   private double timeSum;

   /**
    * Called once per row, before its columns are written.
    */
   public void next(GpsData gpsData) {
      deltaMeter = 0.0;
      deltaSec = 0.0;
      if (previous != null) {
         deltaMeter = gpsData.getDistance(previous) * 1000.0;
         deltaSec = (gpsData.getTimestampForDbColMillis() - previous.getTimestampForDbColMillis()) / 1000.0;
      }
      meterSum += deltaMeter;
      timeSum += deltaSec;
      previous = gpsData;
   }

   /**
    * @return the value of a computed column formatted for the locale, or null if inputIdBase is no computed column
    */
   public String handleValue(String inputIdBase, Locale locale, int maximumFractionDigits) {
      double value;
      if ("deltaMeter".equals(inputIdBase))
         value = deltaMeter;
      else if ("meterSum".equals(inputIdBase))
         value = meterSum;
      else if ("deltaSec".equals(inputIdBase))
         value = deltaSec;
      else if ("timeSum".equals(inputIdBase))
         value = timeSum;
      else
         return null;
      NumberFormat nf = NumberFormat.getInstance((locale == null) ? Locale.US : locale);
      nf.setGroupingUsed(false);
      nf.setMaximumFractionDigits(maximumFractionDigits);
      return nf.format(value);
   }
}
