/*
 * Supplies the export file name. ReportFileNameBase expands the template using the given
 * PoiReplaceVariable2 as callback, and this class adds the time zone string plus startTimestamp
 * and endTimestamp values taken from the filter options.
 */
package net.fennetro.exportng;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.poireplacevariable.PoiReplaceVariable2;
import net.fennetro.report.ReportFileNameBase;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MimeTypeEnum;

public class ExportFileName extends ReportFileNameBase {
   private ExportOptions options;
   private Locale locale;

   public ExportFileName(ExportOptions options, PoiReplaceVariable2 prv, String fileNameTemplate, MimeTypeEnum mimeTypeEnum) {
      super(fileNameTemplate, mimeTypeEnum);
      this.options = options;
      this.locale = options.getLocale();
      this.replaceVariableCb = prv;
   }

   @Override
   public String getTimeZoneStr() {
      // A non-empty time zone string from the options wins; otherwise a fixed default zone is
      // returned.
      String reportTimeZoneStr = this.options.getTimeZoneStr();
      if (reportTimeZoneStr != null && reportTimeZoneStr.length() > 0) {
         return reportTimeZoneStr;
      }
      String defaultTimeZoneStr = "Europe/Berlin";
      return defaultTimeZoneStr;
   }
   
   @Override
   public String getOther(String n) {
      // The filter start is parsed and reformatted in the options' time zone and locale. An empty
      // option gives null, and so does a value that formats to the fixed lower-bound sentinel
      // prefix, so an open range adds no start to the name.
      if (n.equals("startTimestamp")) {
         TimeZone timeZone = this.options.getTimeZone();
         String start = this.options.get("filter/startTimestamp", "");
         if (start.length() <= 0) {
            return null;
         }
         Calendar calendar = IsoDateParser.getCalendar(start);
         String startStr = IsoDateParser.getIsoTimestampStr(calendar, timeZone, this.locale, false, true, true);
         if (startStr.startsWith("2000-01-01")) {
            return null;
         } 
         return startStr;
      }
      else if (n.equals("endTimestamp")) {
         TimeZone timeZone = this.options.getTimeZone();
         String end = this.options.get("filter/endTimestamp", "");
         if (end.length() <= 0) {
            return null;
         }
         Calendar calendar = IsoDateParser.getCalendar(end);
         String endStr = IsoDateParser.getIsoTimestampStr(calendar, timeZone, this.locale, false, true, true);
         if (endStr.startsWith("2100-01-01")) {
            return null;
         }
         return endStr;
      }
      // Any other variable name stays unresolved with null.
      return null;
   }
}
