package net.fennetro.util;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and formats the ISO 8601 dates and timestamps the data carries.
 * <p>
 * Written forms: UTC timestamps {@code "2017-05-17T12:28:41.000Z"} (the ...T methods) and
 * {@code "2017-05-17 12:28:41.518Z"}, dates {@code "2017-05-17"}, times {@code "12:28:41.518"} and
 * compact timestamps {@code "20170517122841"}.
 * <p>
 * Read forms: a date, optionally followed by 'T' or ' ' and a time with optional seconds and
 * fraction, optionally followed by "Z" or an offset like "+01:00", "+0100" or "+01"; also the compact
 * form. A text without zone is read in the given zone, UTC if none is given. Unreadable text
 * gives null.
 */
public class IsoDateParser {

   private static final ZoneId UTC = ZoneOffset.UTC;

   private static final Pattern ISO = Pattern.compile(
         "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");
   private static final Pattern COMPACT = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})(\\d{2})?)?");
   private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

   private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
   private static final DateTimeFormatter TIME_MILLIS = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.US);
   private static final DateTimeFormatter TIME_SEC = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);
   private static final DateTimeFormatter TIME_NOSEC = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
   private static final DateTimeFormatter COMPACT_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.US);
   private static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("xxx", Locale.US);

   // ------------------------------------------------------------------ parsing

   /** @return the instant, or null if the text is no ISO date or timestamp */
   public static Date parse(String isoStr) {
      Calendar cal = getCalendar(isoStr);
      return cal == null ? null : cal.getTime();
   }

   /** Same as parse(), e.g. {@code "2016-02-23"} or {@code "2017-08-10T00:00:00.000+0200"}. */
   public static Date getDate(String isoDateStr) {
      return parse(isoDateStr);
   }

   public static Timestamp parseTimestamp(String isoStr) {
      Calendar cal = getCalendar(isoStr);
      return cal == null ? null : new Timestamp(cal.getTimeInMillis());
   }

   public static Calendar parseCalendar(String isoStr) {
      return getCalendar(isoStr);
   }

   /** A text without zone is read as UTC. */
   public static Calendar getCalendar(String isoStr) {
      return getCalendar(isoStr, TimeZone.getTimeZone("UTC"), false);
   }

   /** @param timeZoneId zone of a text without zone and of the result, e.g. "CET" */
   public static Calendar getCalendar(String isoStr, String timeZoneId) {
      return getCalendar(isoStr, timeZoneId == null ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(timeZoneId), false);
   }

   /**
    * @param timeZone zone of a text without zone and of the result
    * @param timeOnly if true a plain time like "14:30" is accepted too; it is taken on today's date
    */
   public static Calendar getCalendar(String isoStr, TimeZone timeZone, boolean timeOnly) {
      if (isoStr == null) {
         return null;
      }
      String str = isoStr.trim();
      ZoneId zone = timeZone == null ? UTC : timeZone.toZoneId();
      ZonedDateTime zdt = null;
      try {
         Matcher m = ISO.matcher(str);
         if (m.matches()) {
            LocalDate date = LocalDate.of(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)));
            LocalTime time = m.group(4) == null ? LocalTime.MIDNIGHT : toTime(m.group(4), m.group(5), m.group(6), m.group(7));
            zdt = toZoned(LocalDateTime.of(date, time), m.group(8), zone);
         }
         else if ((m = COMPACT.matcher(str)).matches()) {
            LocalDate date = LocalDate.of(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)));
            LocalTime time = m.group(4) == null ? LocalTime.MIDNIGHT : toTime(m.group(4), m.group(5), m.group(6), null);
            zdt = LocalDateTime.of(date, time).atZone(zone);
         }
         else if (timeOnly && (m = TIME.matcher(str)).matches()) {
            LocalTime time = toTime(m.group(1), m.group(2), m.group(3), m.group(4));
            zdt = toZoned(LocalDateTime.of(LocalDate.now(zone), time), m.group(5), zone);
         }
      } catch (RuntimeException e) { // e.g. month 13
         zdt = null;
      }
      if (zdt == null) {
         return null;
      }
      Calendar cal = Calendar.getInstance(timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone);
      cal.setTimeInMillis(zdt.toInstant().toEpochMilli());
      return cal;
   }

   /**
    * @param compactStr e.g. "20170517122841"
    * @param offsetHours offset from UTC of the text, 0 for UTC
    */
   public static Calendar getCalendarCompact(String compactStr, int offsetHours) {
      if (compactStr == null) {
         return null;
      }
      Matcher m = COMPACT.matcher(compactStr.trim());
      if (!m.matches()) {
         return null;
      }
      try {
         LocalDateTime ldt = LocalDateTime.of(LocalDate.of(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3))),
               m.group(4) == null ? LocalTime.MIDNIGHT : toTime(m.group(4), m.group(5), m.group(6), null));
         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         cal.setTimeInMillis(ldt.toInstant(ZoneOffset.ofHours(offsetHours)).toEpochMilli());
         return cal;
      } catch (RuntimeException e) {
         return null;
      }
   }

   private static int toInt(String digits) {
      return digits == null ? 0 : Integer.parseInt(digits);
   }

   private static LocalTime toTime(String h, String min, String sec, String fraction) {
      int nanos = 0;
      if (fraction != null) {
         String f = (fraction + "000000000").substring(0, 9);
         nanos = Integer.parseInt(f);
      }
      return LocalTime.of(toInt(h), toInt(min), toInt(sec), nanos);
   }

   private static ZonedDateTime toZoned(LocalDateTime ldt, String zoneStr, ZoneId defaultZone) {
      if (zoneStr == null) {
         return ldt.atZone(defaultZone);
      }
      if ("Z".equals(zoneStr)) {
         return ldt.atZone(UTC);
      }
      String digits = zoneStr.substring(1).replace(":", "");
      int hours = Integer.parseInt(digits.substring(0, 2));
      int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
      int sign = zoneStr.charAt(0) == '-' ? -1 : 1;
      return ldt.atZone(ZoneOffset.ofHoursMinutes(sign * hours, sign * minutes));
   }

   // ------------------------------------------------------------------ current time

   public static Calendar getCurrentCalendar() {
      return Calendar.getInstance();
   }

   public static Timestamp getCurrentTimestamp() {
      return new Timestamp(System.currentTimeMillis());
   }

   /** @return e.g. "2017" */
   public static String getCurrentYear() {
      return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
   }

   /** @return e.g. "2017-05-17 12:28:41.518Z" */
   public static String getCurrentUTCTimestamp() {
      return getUTCTimestamp(System.currentTimeMillis());
   }

   /** @return e.g. "2017-05-17T12:28:41.518Z" */
   public static String getCurrentUTCTimestampT() {
      return getTimestampUTCIsoStrT(System.currentTimeMillis());
   }

   /** @return e.g. "20170517122841" */
   public static String getCurrentUTCTimestampCompact() {
      return COMPACT_FMT.format(Instant.now().atZone(UTC));
   }

   // ------------------------------------------------------------------ UTC timestamps

   /** @return e.g. "2017-05-17 12:28:41.518Z" */
   public static String getUTCTimestamp(long millis) {
      return utc(millis, " ", true);
   }

   /** @param calendar null for now */
   public static String getUTCTimestamp(Calendar calendar) {
      return getUTCTimestamp(calendar == null ? System.currentTimeMillis() : calendar.getTimeInMillis());
   }

   /** @return e.g. "2017-05-17T12:28:41.518Z" */
   public static String getUTCTimestampT(long millis) {
      return getTimestampUTCIsoStrT(millis);
   }

   /** @param calendar null for now */
   public static String getUTCTimestampT(Calendar calendar) {
      return getTimestampUTCIsoStrT(calendar == null ? System.currentTimeMillis() : calendar.getTimeInMillis());
   }

   /** @return e.g. "2017-05-17T12:28:41.518Z" */
   public static String getTimestampUTCIsoStrT(long millis) {
      return utc(millis, "T", true);
   }

   /** @return e.g. "2017-05-17T12:28:41.518Z", null for null */
   public static String getIsoTimestampStrT(Timestamp timestamp, boolean withMillis) {
      return timestamp == null ? null : utc(timestamp.getTime(), "T", withMillis);
   }

   /** @return the UTC timestamp, e.g. "2017-05-17T12:28:41.518Z" */
   public static String getIsoDate(Date date) {
      return getIsoDate(date, true);
   }

   public static String getIsoDate(Date date, boolean withMillis) {
      return utc(date.getTime(), "T", withMillis);
   }

   /** @return e.g. "2017-05-17T12:28:41Z" */
   public static String getIsoDateNoMillis(Date date) {
      return getIsoDate(date, false);
   }

   private static String utc(long millis, String separator, boolean withMillis) {
      ZonedDateTime zdt = Instant.ofEpochMilli(millis).atZone(UTC);
      return DATE.format(zdt) + separator + (withMillis ? TIME_MILLIS : TIME_SEC).format(zdt) + "Z";
   }

   // ------------------------------------------------------------------ dates and times in a zone

   /** @param calendar its own zone is used; null for today in the default zone */
   public static String getIsoDateStr(Calendar calendar) {
      return DATE.format(toZoned(calendar));
   }

   /** @return e.g. "12:28:41.518" in the calendar's zone; null for now */
   public static String getIsoTimeStr(Calendar calendar) {
      return getIsoTimeStr(calendar, true);
   }

   public static String getIsoTimeStr(Calendar calendar, boolean withMillis) {
      return (withMillis ? TIME_MILLIS : TIME_SEC).format(toZoned(calendar));
   }

   /** @return the time of millis in the default zone, e.g. "12:28:41.518" */
   public static String getIsoTimeStr(long millis, boolean withMillis) {
      return (withMillis ? TIME_MILLIS : TIME_SEC).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
   }

   /** @return e.g. "12:28" */
   public static String getIsoTimeStrNoSec(Calendar calendar) {
      return TIME_NOSEC.format(toZoned(calendar));
   }

   /** @param timeZoneId null for the default zone */
   public static String getLocalIsoDateStr(long millis, String timeZoneId) {
      return DATE.format(Instant.ofEpochMilli(millis).atZone(toZoneId(timeZoneId)));
   }

   /**
    * @param withOffset adds the offset, e.g. "2016-02-23T15:42:04+01:00"
    * @param withT 'T' between date and time, else a blank
    */
   public static String getLocalIsoTimestampStr(long millis, boolean withMillis, String timeZoneId, boolean withOffset, boolean withT) {
      ZonedDateTime zdt = Instant.ofEpochMilli(millis).atZone(toZoneId(timeZoneId));
      return DATE.format(zdt) + (withT ? "T" : " ") + (withMillis ? TIME_MILLIS : TIME_SEC).format(zdt)
            + (withOffset ? OFFSET.format(zdt) : "");
   }

   /**
    * @param timeZone null for the calendar's zone
    * @param locale used by useDateFormatForLocale only
    * @param withMillis adds milliseconds: "2016-02-23T14:45:55.123"
    * @param withOffset adds the offset: "2016-02-23T14:45:55.123+01:00"
    * @param useDateFormatForLocale writes the date in the locale's numeric form: "23.02.2016T14:45:55.123"
    */
   public static String getIsoTimestampStr(Calendar calendar, TimeZone timeZone, Locale locale, boolean withMillis,
         boolean withOffset, boolean useDateFormatForLocale) {
      if (calendar == null) {
         return "";
      }
      TimeZone tz = timeZone == null ? calendar.getTimeZone() : timeZone;
      return getIsoTimestampStr(calendar.getTimeInMillis(), tz, locale, withMillis, withOffset, useDateFormatForLocale);
   }

   public static String getIsoTimestampStr(long millis, TimeZone timeZone, Locale locale, boolean withMillis,
         boolean withOffset, boolean useDateFormatForLocale) {
      ZonedDateTime zdt = Instant.ofEpochMilli(millis).atZone(timeZone == null ? ZoneId.systemDefault() : timeZone.toZoneId());
      String date;
      if (useDateFormatForLocale && locale != null) {
         String pattern = ((java.text.SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale)).toPattern();
         if (!pattern.contains("yyy")) {
            pattern = pattern.replaceAll("y+", "yyyy");
         }
         date = DateTimeFormatter.ofPattern(pattern, locale).format(zdt);
      }
      else {
         date = DATE.format(zdt);
      }
      return date + "T" + (withMillis ? TIME_MILLIS : TIME_SEC).format(zdt) + (withOffset ? OFFSET.format(zdt) : "");
   }

   private static ZonedDateTime toZoned(Calendar calendar) {
      if (calendar == null) {
         return ZonedDateTime.now();
      }
      return Instant.ofEpochMilli(calendar.getTimeInMillis()).atZone(calendar.getTimeZone().toZoneId());
   }

   private static ZoneId toZoneId(String timeZoneId) {
      if (timeZoneId == null || timeZoneId.length() == 0) {
         return ZoneId.systemDefault();
      }
      return TimeZone.getTimeZone(timeZoneId).toZoneId();
   }

   // ------------------------------------------------------------------ display for humans

   /**
    * @param format one of "dateIso", "dateShort", "dateMedium", "dateDayMedium", "dateLong", "dateFull",
    *               "timeShort" ... "timeFull", "timestampIso", "timestampShort" ... "timestampFull";
    *               another gives "timestampMedium"
    */
   public static String getLocalChronoDisplay(Locale locale, TimeZone timeZone, String format, Date date) {
      if (format != null && format.startsWith("date")) {
         return getDateVariant(locale, timeZone, format, date);
      }
      if (format != null && format.startsWith("time") && !format.startsWith("timestamp")) {
         return getTimeVariant(locale, timeZone, format.substring("time".length()), date);
      }
      if ("timestampIso".equals(format)) {
         return getLocalIsoTimestampStr(date.getTime(), false, timeZone == null ? null : timeZone.getID(), false, true);
      }
      return getDateTimeVariant(locale, timeZone, format == null ? "" : format.replace("timestamp", ""), date);
   }

   /** @param variant "dateIso", "dateShort", "dateMedium", "dateDayMedium", "dateLong" or "dateFull" */
   public static String getDateVariant(Locale locale, TimeZone timeZone, String variant, Date date) {
      ZonedDateTime zdt = toZoned(date, timeZone);
      if ("dateIso".equals(variant)) {
         return DATE.format(zdt);
      }
      if ("dateDayMedium".equals(variant)) {
         return DateTimeFormatter.ofPattern("EEE", toLocale(locale)).format(zdt) + ", "
               + DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(toLocale(locale)).format(zdt);
      }
      String style = variant == null ? "" : variant.replace("date", "");
      return DateTimeFormatter.ofLocalizedDate(toStyle(style)).withLocale(toLocale(locale)).format(zdt);
   }

   /** @param variant "short", "medium", "long" or "full" (any case) */
   public static String getDateTimeVariant(Locale locale, TimeZone timeZone, String variant, Date date) {
      FormatStyle style = toStyle(variant);
      // The long time forms need a zone name, so the date carries the wanted style and the time
      // at most medium.
      FormatStyle timeStyle = style == FormatStyle.SHORT ? FormatStyle.SHORT : FormatStyle.MEDIUM;
      return DateTimeFormatter.ofLocalizedDateTime(style, timeStyle).withLocale(toLocale(locale)).format(toZoned(date, timeZone));
   }

   private static String getTimeVariant(Locale locale, TimeZone timeZone, String variant, Date date) {
      FormatStyle style = toStyle(variant);
      ZonedDateTime zdt = toZoned(date, timeZone);
      String time = DateTimeFormatter.ofLocalizedTime(style == FormatStyle.SHORT ? FormatStyle.SHORT : FormatStyle.MEDIUM)
            .withLocale(toLocale(locale)).format(zdt);
      if (style == FormatStyle.LONG || style == FormatStyle.FULL) {
         time += " " + zdt.getZone().getDisplayName(style == FormatStyle.FULL ? java.time.format.TextStyle.FULL : java.time.format.TextStyle.SHORT, toLocale(locale));
      }
      return time;
   }

   private static FormatStyle toStyle(String style) {
      String s = style == null ? "" : style.toLowerCase(Locale.US);
      switch (s) {
         case "short": return FormatStyle.SHORT;
         case "long": return FormatStyle.LONG;
         case "full": return FormatStyle.FULL;
         default: return FormatStyle.MEDIUM;
      }
   }

   private static Locale toLocale(Locale locale) {
      return locale == null ? Locale.getDefault() : locale;
   }

   private static ZonedDateTime toZoned(Date date, TimeZone timeZone) {
      Date d = date == null ? new Date() : date;
      return Instant.ofEpochMilli(d.getTime()).atZone(timeZone == null ? ZoneId.systemDefault() : timeZone.toZoneId());
   }
}
