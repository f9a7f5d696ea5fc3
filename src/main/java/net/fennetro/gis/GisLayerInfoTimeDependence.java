package net.fennetro.gis;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used in {@link GisLayerInfo}.
 */
public class GisLayerInfoTimeDependence {

   private static Logger log = LoggerFactory.getLogger(GisLayerInfoTimeDependence.class.getName());

   /** Resolution: Minimum time between two picture (grouping) */
   private int intervalSeconds = 60; // default: 1 minute
   
   /**
    * Relative seconds to JVM head when to start with earliest image (optional).
    * <p>
    * Must be less than endOffsetSeconds
    * </p> 
    */
   private Integer startOffsetSeconds;

   /*** Alternatively the startTimestamp can be set in unixMilli. */
   private Long startTimestamp;
   
   /** Relative seconds to JVM head when to end (optional) */
   private int endOffsetSeconds = 0; // 60*60*24 = +1 day in future
   
   /**
    * If true, format() truncates the date to intervalSeconds buckets
    * bounded by the start and end offset.
    */
   private boolean autoBucketing = true;

   /**
    * If the file name depends on timestamp, use format to define pattern.
    * <pre>
    * {ISO-8601_yyyy-MM-dd'T'HH:mm:ss'Z'}
    * </pre>
    */
   private String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";

   /**
    * The TimeZone id for the requested time points. See getDateFormat() or getTimeZone().
    * If null, UTC is used.
    */
   private String timezone;

   public static GisLayerInfoTimeDependence parseJson(JSONObject jsonObj) {
      if (jsonObj == null) return null;
      GisLayerInfoTimeDependence timeDep = new GisLayerInfoTimeDependence();
      timeDep.intervalSeconds = jsonObj.optInt("intervalSeconds", timeDep.intervalSeconds);
      // Integer.MIN_VALUE marks "absent"; it becomes null. An explicit MIN_VALUE in the JSON is
      // treated the same way.
      timeDep.startOffsetSeconds = jsonObj.optInt("startOffsetSeconds", Integer.MIN_VALUE);
      if ( timeDep.startOffsetSeconds == Integer.MIN_VALUE )
         timeDep.startOffsetSeconds = null;
      String tmp = jsonObj.optString("startTimestamp", null);
      if (tmp != null)
         timeDep.startTimestamp = IsoDateParser.parseTimestamp(tmp).getTime();
      timeDep.endOffsetSeconds = jsonObj.optInt("endOffsetSeconds", timeDep.endOffsetSeconds);
      timeDep.autoBucketing = jsonObj.optBoolean("autoBucketing", timeDep.autoBucketing);
      timeDep.format = jsonObj.optString("format", timeDep.format);
      // Absent timezone stays null, and getTimeZone() then uses UTC.
      timeDep.timezone = jsonObj.optString("timezone", null);
      // Rejects start offset after end offset, interval <= 0, or an unknown timezone id.
      if (timeDep.isValid() == false) {
         log.error("Failed to parse time dependence: "+jsonObj.toString()+" - result is not valid!");
         return null;
      }
      return timeDep;
   }
   
   /** This is executed if the time dependence information is not available */
   public static GisLayerInfoTimeDependence tryParseFromLayerUrl(String url) {
      if (url == null) return null;
      // A cheap substring check before the regex runs.
      if (url.contains("{ISO-8601") == false) return null; // avoid regex parsing costs

      // Non-greedy, so the match stops at the first '}'. Example: "{ISO-8601_5min_1h}" yields
      // tokens "5min" and "1h".
      Matcher m = Pattern.compile("\\{ISO-8601_(.*?)\\}").matcher(url);
      if (m.find() == false)
         return null;
      String[] tokens = m.group(1).split("_");
      int intervalSec = timeStrToSeconds(tokens[0]);
      // Without an end token the end is one interval in the past. Example: "5min" gives interval
      // 300 and end -300.
      int end = -intervalSec;

      // Only a second token is used as end; three or more tokens leave the default end.
      if (tokens.length == 2) {
         // Parse end token
         end = timeStrToSeconds(tokens[1]);
      }

      // Integer.MAX_VALUE is the "not parsable" marker returned by timeStrToSeconds.
      if (intervalSec == Integer.MAX_VALUE)
         return null; // Not parsable
      if (end == Integer.MAX_VALUE)
         return null; // Not parsable

      GisLayerInfoTimeDependence timeDep = new GisLayerInfoTimeDependence();
      timeDep.intervalSeconds = intervalSec;
      timeDep.endOffsetSeconds = end;
      // Start is 500 intervals before end. Example: 5min with default end gives -300 - 500*300 =
      // -150300 seconds.
      timeDep.startOffsetSeconds = timeDep.endOffsetSeconds - timeDep.intervalSeconds * 500;
      if (timeDep.isValid() == false)
         return null;
      return timeDep;
   }

   /**
    * Suffix "min" multiplies by 60, "h" by 3600, and no suffix means seconds. Example: "2h" gives
    * 7200. Integer.MAX_VALUE is returned when the number cannot be parsed.
    */
   private static int timeStrToSeconds(String str) {
      int multiplier = 1;
      if (str.endsWith("min")) {
         multiplier = 60;
         str = str.substring(0, str.length()-3);
      }
      else if (str.endsWith("h")) {
         multiplier = 60*60;
         str = str.substring(0, str.length()-1);
      }

      int number = FennetroConstants.toInteger(str, Integer.MAX_VALUE);
      if (number == Integer.MAX_VALUE)
         return number; // not parsable
      return number * multiplier;
   }

   private boolean isValid() {
      if ( this.startOffsetSeconds != null && this.startOffsetSeconds > this.endOffsetSeconds )
         return false;
      if ( this.intervalSeconds <= 0 )
         return false;
      // Only parseJson and tryParseFromLayerUrl run this check; setTimezone accepts any id.
      if ( this.timezone != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(this.timezone) == false ) {
         log.error("Unknown time zone id " + this.timezone + ". Select one of " + TimeZone.getAvailableIDs());
         return false;
      }
      return true;
   }

   public JSONObject toJsonObject() {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("intervalSeconds", this.intervalSeconds);
      if ( this.startOffsetSeconds != null )
         jsonObj.put("startOffsetSeconds", this.startOffsetSeconds);
      jsonObj.put("endOffsetSeconds", this.endOffsetSeconds);
      jsonObj.put("autoBucketing", this.autoBucketing);
      jsonObj.put("format", this.format);
      if ( this.timezone != null )
         jsonObj.put("timezone", this.timezone);
      if ( this.startTimestamp != null )
         jsonObj.put("startTimestamp", IsoDateParser.getIsoTimestampStr(this.startTimestamp, TimeZone.getTimeZone("UTC"), null, false, false, true));
       return jsonObj;
  }

   /**
    * Minimum time between two picture.
    * @return The interval between two pictures in seconds
    */
   public int getIntervalSeconds() {
      return this.intervalSeconds;
   }

   /** Minimum time between two picture */
   public void setIntervalSeconds(int minIntervalSeconds) {
      this.intervalSeconds = minIntervalSeconds;
   }

   public Long getStartTimestamp() {
      return this.startTimestamp;
   }

   public void setStartTimestamp(Long startTimestamp) {
      this.startTimestamp = startTimestamp;
   }

   public Integer getStartOffsetSeconds() {
      return this.startOffsetSeconds;
   }

   /**
    * @param startOffsetSeconds Offset in seconds to JVM head
    */
   public void setStartOffsetSeconds(Integer startOffsetSeconds) {
      this.startOffsetSeconds = startOffsetSeconds;
   }

   public int getEndOffsetSeconds() {
      return this.endOffsetSeconds;
   }

   public void setEndOffsetSeconds(int endOffsetSeconds) {
      this.endOffsetSeconds = endOffsetSeconds;
   }

   public boolean isAutoBucketing() {
      return this.autoBucketing;
   }
   
   public void setAutoBucketing(boolean autoBucketingWithoutSharedFileLookup) {
      this.autoBucketing = autoBucketingWithoutSharedFileLookup;
   }
   
   public String getFormat() {
      return this.format;
   }
   
   public void setFormat(String format) {
      this.format = format;
   }
   
   public String getTimezone() {
      return this.timezone;
   }
   
   public void setTimezone(String timezone) {
      this.timezone = timezone;
   }
   
   /**
    * Get the configured time zone, UTC if none is set.
    */
   public TimeZone getTimeZone() {
      TimeZone timeZone = TimeZone.getTimeZone("UTC");
      if ( this.timezone != null ) {
         // Per TimeZone.getTimeZone, an unknown id yields GMT rather than an error.
         timeZone = TimeZone.getTimeZone(this.timezone);
      }
      return timeZone;
   }

   /** The SimpleDateFormat created with getTimeZone() as timezone */
   public DateFormat getDateFormat() {
      // A new instance on every call, because SimpleDateFormat is not thread-safe and format may
      // change.
      SimpleDateFormat format = new SimpleDateFormat(this.format);
      format.setTimeZone(getTimeZone());
      return format;
   }

   /**
    * @param orig Here "bucketing" means of truncating the seconds <br />
    * (example time interval = 5 min = 5*60)
    * @param boundedToStartAndEndOffset If true, the result is clamped into the range
    * given by start offset (or startTimestamp) and end offset relative to the current time
    * @param copy True: If true don't modify orig. However this gives you automatically
    * a new instance
    */
   public Date bucketize(Date orig, boolean boundedToStartAndEndOffset, boolean copy) {
      // Milliseconds are truncated to whole seconds, then floored to the interval. Example:
      // interval 300, 14:32:21 becomes 14:30:00.
      long ts = orig.getTime()/1000;
      ts = ts-(ts%this.intervalSeconds);

      if ( boundedToStartAndEndOffset ) {
         long start = System.currentTimeMillis()/1000;
         if ( this.startOffsetSeconds != null )
            start += this.startOffsetSeconds; // Example: start time 8 seconds behind current time 
         // startTimestamp overrides startOffsetSeconds when both are set.
         if ( this.startTimestamp != null ) // take precedence
            start = getStartTimestamp()/1000;

         long end = System.currentTimeMillis()/1000 + this.endOffsetSeconds;

         // Clamped to start first and then to end, so end wins if start lies after end.
         ts = Math.max(ts, start); // take greater number
         ts = Math.min(ts, end); // take less number

         // Start and end are not interval-aligned, so the result is floored again. This can place
         // it up to intervalSeconds-1 below start.
         ts = ts-(ts%this.intervalSeconds); // bucketize again
      }

      // With copy false the passed Date itself is changed and returned.
      if ( copy == true ) {
         return new Date(ts*1000);
      }
      orig.setTime(ts*1000);
      return orig;
   }

   /**
    * Display the image filename as given date value.
    * <p>Returns for example (with autoBucketed=true):
    * <pre>
    * 2014-01-30T14:30:00Z
    * </pre>
    * Returns (with autoBucketed=false):
    * <pre>
    * 2014-01-30T14:32:21Z
    * </pre>
    * (If you deliver {ISO-8601_yyyy-MM-dd'T'HH:mm:ss'Z'}
    * in the picture, then without autoBucketing a second request 2 seconds later will
    * get a different entry returned.)</p>
    */
   public String format(Date date) {
      // copy=true leaves the caller's date unchanged; the bucket is also clamped to the start and
      // end offsets.
      Date dateModified = this.autoBucketing ? bucketize(date, true, true) : date;
      return getDateFormat().format(dateModified);
   }


}
