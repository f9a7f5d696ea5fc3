/*
 * Exposes non-UI helper functions to scripts, both through WebView (@JavascriptInterface) and
 * Rhino (@JSFunction). They cover dates and times in the timezone and language from the service
 * settings, holidays, account attributes, REST calls, logging, audio and speech, geometry and GNSS
 * math, opening POI and task-list screens, RTK device access and permission checks. Every method
 * reaches the app state through the FennetroApplication given to the constructor and its service
 * interface. Results that arrive later are passed to a Rhino Function as a JsEventBean, using the
 * context and scope from the application's JS wrapper. The log methods label their output with the
 * event type and scope last set by setJsEventTypCurr.
 */
package net.fennetro.android.js;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.buddy.Buddy;
import net.fennetro.android.buddy.BuddyManager;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.file.BlobCacheManagerAndroid;
import net.fennetro.android.geometry.GeometryEntry;
import net.fennetro.android.geometry.styling.JsVectorStyleDefinition;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.jsdriver.TaskListDriverMain;
import net.fennetro.android.location.I_LocationProvider;
import net.fennetro.android.location.LocationGpsData;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.location.FennetroLocationManager2;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.ui.shard.poilist.PoiSelectionShard;
import net.fennetro.android.util.LaunchAppByIntent;
import net.fennetro.android.util.NavigationHelper;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.cache.I_BlobReceiver;
import net.fennetro.client.filecache.FileDetails;
import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiConfig;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.js.JsBean;
import net.fennetro.request.I_ResponseDispatcher;
import net.fennetro.request.RequestInfo;
import net.fennetro.rtk.base.BaseInfo;
import net.fennetro.serial.I_GpsDeviceConfigure;
import net.fennetro.util.Base64;
import net.fennetro.util.BlobInfo;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GnssHelper;
import net.fennetro.util.GpsData;
import net.fennetro.util.I_HolidayCallback;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.MapFennetro;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;
import net.fennetro.xbservice.account.AccountTO;
import net.fennetro.xbservice.buddy.BuddyPermissionTO;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeMap;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.osmdroid.util.BoundingBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * JS utility functions that are not related to UI.
 */
@SuppressWarnings("JavaDoc")
public class JsUtilityBean extends JsBean implements I_HolidayCallback  {
   
   /**
    * The logger uses a fixed name rather than the class, so all scriptlet output from info, warn
    * and error appears under that one name.
    */
   private static final Logger log = LoggerFactory.getLogger("JsUtilityBean");
   /**
    * Fallback prefix that getLoggingPrefix returns after an internal failure when neither an event
    * type nor a logging scope is set.
    */
   public static final String LOG_JS_PREFIX = "[scriptlet] ";

   /**
    * Static and shared by all instances; playAudio replaces it under the class lock and stops the
    * previous player first, so clips started through this class never overlap.
    */
   private static MediaPlayer mediaPlayer;
   private final FennetroApplication app;

   /**
    * Engine for the utterance in progress: say shuts down and replaces it on every call, and the
    * utterance listener shuts it down and clears it when speaking ends or fails.
    */
   private TextToSpeech tts;
   /**
    * One shared transformer serves both transformGeoPoint and toUtmLocation.
    */
   private static final CoordTransformation coordTransformation = new CoordTransformation();
   
   /**
    * Set by setJsEventTypCurr; getLoggingPrefix prefers it over any "eventType" entry passed by
    * the script.
    */
   private JsEventType currJsFunctionName;
   /**
    * Set together with currJsFunctionName; getLoggingPrefix uses it as the poiConfigId when the
    * script passes none.
    */
   private String scopeForLogging;

   /**
    * Only the application is kept; service, location, activity and JS wrapper are all looked up
    * through it at call time.
    */
   public JsUtilityBean(final FennetroApplication app) {
      super();
      this.app = app;
   }
   
   /** Returns the current date in ISO format with given timezone from settings: {@code "2016-02-23"} */
   @JavascriptInterface
   @JSFunction
   public String getCurrentLocalIsoDateStr() {
      // The instant is formatted with the timezone ID from the settings, so the day shown follows
      // the configured zone rather than the device default.
      return IsoDateParser.getLocalIsoDateStr(new Date().getTime(), getTimeZoneStr());
   }
   
   /** Returns the current date in ISO format with given timezone from settings: {@code "2016-02-23T15:42:04"} */
   @JavascriptInterface
   @JSFunction
   public String getCurrentLocalIsoTimestampStr() {
      // Delegates with both milliseconds and offset turned off.
      return getCurrentLocalIsoTimestampStr(false, false);
   }
   
   /**
    * @param withMillis if enabled adds milliseconds: {@code "2016-02-23T15:42:04.123"}
    * @param withOffset if enabled adds time offset string: {@code "2016-02-23T15:42:04+01:00"}
    * @return              The current date in ISO format with given optional milliseconds
    */
   @JavascriptInterface
   @JSFunction
   public String getCurrentLocalIsoTimestampStr(final boolean withMillis, final boolean withOffset) {
      // The timezone is read from the settings on each call, so a changed setting takes effect on
      // the next timestamp without recreating this bean.
      return IsoDateParser.getLocalIsoTimestampStr(
            new Date().getTime(),
            withMillis,
            getTimeZoneStr(),
            withOffset,
            true
            );
   }
   
   /**
    * @param isoDateStr e.g. {@code "2016-02-23"}
    * @return the parsed date
    */
   @JavascriptInterface
   @JSFunction
   public Date getDateFromIsoDateStr(final String isoDateStr) {
      // Whatever IsoDateParser returns, null included, is handed to the script unchanged.
      return IsoDateParser.getDate(isoDateStr);
   }

   /**
    * @param isoDateStr {@code "2016-02-23"} or ISO Timestamp {@code "2016-02-23T16:43:00.123Z"} ...
    * @return           defaults to {@code -1} if no date could be parsed or {@code milliseconds elapsed}; never null
    */
   @JavascriptInterface
   @JSFunction
   public long getDateMillisFromIsoDateStr(final String isoDateStr) {
      final Date date = IsoDateParser.getDate(isoDateStr);
      // A failed parse is mapped to -1 so the script always gets a primitive number instead of
      // null.
      if (date == null) {
         return -1L;
      }
      return date.getTime();
   }

   /**
    *
    * @param date milliseconds elapsed
    * @return "2016-02-23T16:43:00.000Z"
    */
   @JavascriptInterface
   @JSFunction
   public String getIsoUtcTimestampStr(final long date) {
      // Formats the given epoch milliseconds as a UTC timestamp string via IsoDateParser.
      return IsoDateParser.getUTCTimestamp(date);
   }

   /**
    * @param str   e.g {@code "2016-02-23T16:43:00.123+01:00"}
    * @return    milliseconds elapsed, 0 if no date could be parsed; never null!
    */
   @JavascriptInterface
   @JSFunction
   public long getMillisFromIsoTimestamp(final String str) {
      // Uses IsoDateParser.parse, which accepts full timestamps with offsets; on failure this
      // method yields 0, not the -1 that getDateMillisFromIsoDateStr uses, so callers must check
      // the sentinel of the method they call.
      final Date dt = IsoDateParser.parse(str);
      if (dt == null)
         return 0L;
      return dt.getTime();
   }

   @JavascriptInterface
   @JSFunction
   public long getDiffMillisFromIsoTimestamps(final String isoDate1, final String isoDate2) {
      // The absolute value makes argument order irrelevant: values of 5000 and 2000 millis give
      // 3000 either way. Because an unparsable string counts as 0, one bad input returns the other
      // timestamp's full millis value.
      return Math.abs(getMillisFromIsoTimestamp(isoDate1)-getMillisFromIsoTimestamp(isoDate2));
   }


   
   /**
    * @param millis milliseconds elapsed
    * @param locale e.g. {@code "en_US"}, null or empty defaults to the language from settings
    * @param timeZoneId null or empty defaults to the timezone from settings, e.g. "Europe/Berlin"
    * @param withMillis if enabled adds milliseconds: {@code "2016-02-23T14:45:55.123"}
    * @param withTimeAndOffset if enabled adds time and time offset:  {@code "2016-02-23T14:45:55.123+01:00" }
    * @param useDateFormatForLocale if enabled use locale as date format: {@code "23.02.2016T14:45:55.123" }
    * @return the given time in given format
    */
   @JavascriptInterface
   @JSFunction
   public String getIsoTimestampStr(final long millis, final String locale, final String timeZoneId,
         final boolean withMillis, final boolean withTimeAndOffset, final boolean useDateFormatForLocale) {
      // getLanguageId returns the hyphenated form, so hyphens are turned back into underscores
      // before toLocale; "en-US" becomes "en_US". If toLocale cannot build a locale, the device
      // default is used.
      final String style = ReplaceVariable.replaceAll(locale != null && locale.length() != 0 ? locale : getLanguageId(), "-", "_");
      final Locale localeP = FennetroConstants.toLocale(style, Locale.getDefault());
      // An empty or null zone ID falls back to the settings timezone; TimeZone.getTimeZone returns
      // GMT for an ID it does not know.
      final TimeZone timeZone = timeZoneId != null && timeZoneId.length() != 0 ? TimeZone.getTimeZone(timeZoneId) : getTimeZone();
      return IsoDateParser.getIsoTimestampStr(millis, timeZone, localeP, withMillis, withTimeAndOffset, useDateFormatForLocale);
   }

   /**
    * Can be used in websocket handler for automatic refresh of "timeago" formatted HTML fields like
    * {@code div.js3a_timeago[data-millis=166754654]}
    * @param refMillis day as unix UTC milis elapsed, negative values mean now
    * @param locale e.g. {@code "de_CH"}, null or empty means current language from settings
    * @param timeZoneId e.g. {@code "Europe/Berlin"}, null or empty for current timezone from settings
    * @param timeAgoFmt {@code "timeAgo"} or {@code "timeAgoPresent"}
    * @return e.g. {@code "2 Tage her"}
    */
   @JavascriptInterface
   @JSFunction
   public String getLocalChronoDisplay(final long refMillis, final String locale, final String timeZoneId,
         final String timeAgoFmt) {
      // Resolves locale and timezone exactly as getIsoTimestampStr does.
      final String style = ReplaceVariable.replaceAll(locale != null && locale.length() != 0 ? locale : getLanguageId(), "-", "_");
      final Locale localeP = FennetroConstants.toLocale(style, Locale.getDefault());
      final TimeZone timeZone = timeZoneId != null && timeZoneId.length() != 0 ? TimeZone.getTimeZone(timeZoneId) : getTimeZone();
      // Only strictly negative values mean now; 0 is taken as the epoch itself.
      return IsoDateParser.getLocalChronoDisplay(
            localeP, timeZone, timeAgoFmt,
            refMillis < 0L ? new Date() : new Date(refMillis));
   }

   /**
    * @param isoDateStr e.g. {@code "2016-02-23"}
    * @return One of 0 = SUNDAY .. 6 = SATURDAY or (strange enough) -1 on parse errors
    */
   @JavascriptInterface
   @JSFunction
   public int getDayOfWeekFromIsoDateStr(final String isoDateStr) {
      // A null calendar means the string could not be parsed, which is reported as -1.
      final Calendar dt = IsoDateParser.getCalendar(isoDateStr);
      if (dt == null)
         return -1;
      // Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7; subtracting one gives 0 to 6, the
      // same numbering as JavaScript's Date.getDay, so a Monday yields 1.
      int dom = dt.get(Calendar.DAY_OF_WEEK);
      return dom - 1; // 0 = Sunday
   }
   
   /**
    * @return like 2017-01-02T13:37:54Z
    */
   @JavascriptInterface
   @JSFunction
   public String getCurrentUtcIsoTimestampStrT() {
      // The cast picks the Calendar overload of getUTCTimestampT; the null argument is passed to
      // it as is.
      return IsoDateParser.getUTCTimestampT((Calendar) null);
   }

   /**
    * Reads a string, number or bool from logged in account.
    * @param pathName e.g. {@code pathName='email'} reads the "email" attribute
    * @param defaultVal if value not found
    * @return see '@param defaultVal'
    */
   @JavascriptInterface
   @JSFunction
   public String getAccountAttributeString(final String pathName, final String defaultVal) {
      // The service is fetched with flag true here, while the holiday and timezone helpers use
      // false.
      final I_ServiceInterface sif = app.service(true);

      // Without a service interface there is no account to read, so the caller's default is
      // returned directly.
      if(sif == null)
         return defaultVal;

      return sif.getAccountAttributeValue(pathName, defaultVal);
   }
   
   /**
    * Reads a boolean from logged in account, see {@link #getAccountAttributeString}
    */
   @JavascriptInterface
   @JSFunction
   public boolean getAccountAttributeBoolean(final String pathName, final boolean defaultVal) {
      // The boolean default is turned into the string "true" or "false" so the string lookup can
      // return it; toBooleanRelaxed then parses whatever comes back and falls back to defaultVal
      // when it cannot.
      final String boolOrLiessValue = getAccountAttributeString(pathName, defaultVal+"");
      return FennetroConstants.toBooleanRelaxed(boolOrLiessValue, defaultVal);
   }
   
   /**
    * Reads a double from logged in account, see {@link #getAccountAttributeString}
    */
   @JavascriptInterface
   @JSFunction
   public double getAccountAttributeNumber(final String pathName, final double defaultVal) {
      // Same pattern for numbers: a default of 1.0 travels as "1.0" and is parsed back, and an
      // unparsable stored value also yields defaultVal.
      final String numberAsString = getAccountAttributeString(pathName, defaultVal + "");
      return FennetroConstants.toDouble(numberAsString, defaultVal);
   }
   
   /**
    * Reads a double from logged in account, see {@link #getAccountAttributeString}
    */
   @JavascriptInterface
   @JSFunction
   public double getAccountAttributeNumber(final String pathName, final double defaultVal, final int roundToDecimals) {
      final String numberAsString = getAccountAttributeString(pathName, defaultVal + "");
      return FennetroConstants.toDouble(numberAsString, defaultVal, roundToDecimals);
   }
   
   /**
    * @param isoDateStr e.g. "2014-12-31", "2014-1-1"
    * @return the name or "" if day is no holiday
    */
   @Override
   @JavascriptInterface
   @JSFunction
   public String getHolidayName(final String isoDateStr) {
      // Passing a null locale leaves the language choice to the service; isHoliday calls length()
      // on this result, so it relies on a non-null name.
      return app.service(false).getHolidayName(isoDateStr, null);
   }

   @JavascriptInterface
   @JSFunction
   public void getHolidayNameAsync(final Object date, final NativeObject opts, final Function callback) {
      // A callback is required because the result is delivered only through it; a missing one is
      // reported to the script as an illegal-argument error.
      if (callback == null) {
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "getHolidayNameAsync(" + date + ") called without callback function");
      }

      // Parse date
      String utcIsoDate;
      // Normalises the date argument: null means now as a full UTC timestamp, strings pass
      // unchanged, and Long, Double and Date values are formatted as an ISO date. Any other type
      // is rejected.
      if (date == null) {
         utcIsoDate = IsoDateParser.getCurrentUTCTimestamp();
      }
      else if (date instanceof String) {
         utcIsoDate = (String)date;
      }
      else if (date instanceof Long) {
         utcIsoDate = IsoDateParser.getIsoDate(new Date((Long)date));
      }
      else if (date instanceof Double) {
         // Rhino delivers script numbers as Double; rounding to whole milliseconds turns 1500.6
         // into 1501 before the Date is built.
         long dateMillis = Math.round((Double)date);
         utcIsoDate = IsoDateParser.getIsoDate(new Date(dateMillis));
      }
      else if (date instanceof Date) {
         utcIsoDate = IsoDateParser.getIsoDate((Date)date);
      }
      else {
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "getHolidayNameAsync() expects ISO 8601 UTC-time string or milli seconds elapsed");
      }

      // Options are optional; only "localeId" is read, and when it is missing the service chooses
      // the language.
      final MapFennetro mapOpts = MapFennetro.fromMap(opts);
      
      String localeId = mapOpts.get("localeId", null);
      // The lookup and the callback both run on the calling thread, so the callback has already
      // run when this method returns.
      String holidayName = app.service(false).getHolidayName(utcIsoDate, localeId);
      
      // Return result asynchronously by calling the callback
      try {
         Context jsc = app.getJsWrapperAndroid().getJsContext();
         // Besides the holiday name, the event carries the ISO date that was looked up and the
         // locale used, falling back to the full language setting when none was passed.
         final JsEventBean event = JsEventBean.createCbEvent(JsAppBean.instance(), holidayName, null, null);
         event.addAttribute("isoDate", utcIsoDate);
         // lets explizit show which language was used
         event.addAttribute("localeId", localeId == null ? app.service(false).getLanguageComplete() : localeId);
         // The callback receives the name first and the event second; anything it throws is caught
         // and printed, so errors never propagate back into the calling script.
         callback.call(jsc, app.getJsWrapperAndroid().getJsScope(), null, new Object[]{ holidayName, event });
      }
      catch (Throwable e) {
         e.printStackTrace();
      }
   }

   /**
    * @param isoDateStr {@code e.g. "2014-02-23"}
    * @return true is isoDateStr is a holiday in the given or default locale
    * @see I_HolidayCallback
    */
   @JavascriptInterface
   @JSFunction
   public boolean isHoliday(final String isoDateStr) {
      // An empty name means no holiday, so any non-empty name makes the day count as a holiday.
      final String name = getHolidayName(isoDateStr);
      return name.length() > 0;
   }

   /**
    * @param date the day to check
    * @return true if date is a holiday in the given or default locale
    * @see I_HolidayCallback
    */
   @JavascriptInterface
   @JSFunction
   public boolean isHolidayByDate(final Date date) {
      // A null date is treated as no holiday without consulting the service.
      if (date == null) {
         return false;
      }
      return isHolidayByMillis(date.getTime());
   }

   /**
    * @param millis e.g millseconds elapsed, "78578687"
    * @return true if the day is a holiday in the given or default locale
    * @see I_HolidayCallback
    */
   @JavascriptInterface
   @JSFunction
   public boolean isHolidayByMillis(final long millis) {
      // we interprete this als Local Iso Date
      final String isoDateStr = IsoDateParser.getLocalIsoDateStr(millis, getTimeZoneStr());
      // Millis are turned into a local date in the settings timezone first, so an instant shortly
      // after midnight local time counts for the local day even if it is still the previous day in
      // UTC.
      return isHoliday(isoDateStr);
   }

   /**
    * @return always {@code "android"}
    */
   @JavascriptInterface
   @JSFunction
   public String getOsEnv() {
      return "android";
   }

   public TimeZone getTimeZone() {
      // Read from the service on every call, so timezone changes in the settings apply immediately
      // to all date helpers.
      return (app.service(false).getTimeZone());
   }
   
   public String getLanguageId() {
      // The service reports the language with underscores; it is returned hyphenated, so "de_CH"
      // becomes "de-CH". The date helpers convert it back before building a Locale.
      return ReplaceVariable.replaceAll(app.service(false).getLanguageComplete(), "_", "-");
   }

   /**
    * @return {@code "Europe/Berlin"}
    */
   @JavascriptInterface
   @JSFunction
   public String getTimeZoneStr() {
      // Returns the ID of the settings timezone, the same zone every local date helper in this
      // class uses.
      return getTimeZone().getID();
   }
   
   /**
    * DONT USE: this function should be removed in the future
    * @param stringParam e.g. an {@code "intent://..."} URL or a navigation target like {@code "google.navigation:q=..."}
    * @return null for {@code "intent://"} URLs, otherwise the result of openNavigationApp
    */
   @JavascriptInterface
   @JSFunction
   @Deprecated
   public String launchApp(final String stringParam){
      LaunchAppByIntent launchAppByIntent = new LaunchAppByIntent();
      if(stringParam.contains("intent://")) {
         NavigationHelper.launchAppIntent(stringParam, null, FennetroApplication.instance().getFennetroActivity());
         return null;
      }
      return launchAppByIntent.openNavigationApp(stringParam, app);
   }
   
   
   /**
    * @param to the mail address, e.g. {@code "$INFO_SUPPORT_MAIL"}
    * @param subject not encoded, can contain spaces, {@code "Produkt-Anfrage"}
    * @param body not encoded, can contain spaces, {@code "Produktname,...\n200Liter"}
    * @param callback user defined callback, called with cbEvent instance, holding {@code attrs={...}}
    * @param optsParam optional cfg-map e.g. {@code {fileName:$DOCUMENTS_DIR+"/auftrag.csv"}} attaches local file
    */
   public void sendEmail(final String to, final String subject, final String body, final NativeObject optsParam, final Function callback) {
      MapFennetro opts = MapFennetro.fromMap(optsParam);
      // Address, subject and body are appended to the intent URL without any encoding, so their
      // characters reach the URL text exactly as given.
      final String launchAppCmd = "intent://android.intent.action.SENDTO/text%2Fplain?_dataUri=mailto:"+to+"&android.intent.extra.SUBJECT="+subject+"&android.intent.extra.TEXT="+body;
      final String fileName = opts.get("fileName", "").trim();
      // A file is attached as the STREAM extra only when the trimmed "fileName" option is
      // non-empty.
      final String launchAppCmdWithFile = fileName.length() > 0 ? launchAppCmd+"&android.intent.extra.STREAM="+fileName : launchAppCmd;
      String result = launchApp(launchAppCmdWithFile);
      // The callback is optional and runs synchronously on the calling thread; errors it throws
      // are printed and swallowed.
      if(callback != null ) {
         try{
            final Context jsContext = app.getJsWrapperAndroid().getJsContext();
            final Object args[] = new Object[] {
                  JsEventBean.createCbEvent(JsAppBean.instance(), result, null, null)
            };
            callback.call(jsContext, app.getJsWrapperAndroid().getJsScope(), null, args);
         }catch (Throwable e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Performs a non-blocking REST API call on an arbitrary server, see also RestClientBean
    * @param fullURL   e.g. {@code "$SVC_SCHEME://$SVC_HOST/api/v1/admin/cacheLoadGeoJson"} can be relative or absolute
    * @param loginName null == guest credentials
    * @param password  null == guest credentials
    * @param resultMap name/value pairs added to the request
    * @param opts      e.g. {@code {timeout:10000, method="GET|POST|PUT..."}}
    * @param callback  not null, user defined callback for result, e.g. {@code function cb(restResponse, cbEvent) {}}
    * @return always "" at the moment
    */
   @JavascriptInterface
   @JSFunction
   public Object restCall(
         final String fullURL,
         final String loginName,
         final String password,
         final NativeObject resultMap,
         final NativeObject opts,
         final Function callback) {
      return restCall(fullURL, loginName, password, resultMap, opts, callback, null, null);
   }

   /**
    * Performs a non-blocking REST API call on an arbitrary server, see also RestClientBean!
    * @param fullURLPassed e.g. {@code "$SVC_SCHEME://$SVC_HOST/api/v1/admin/cacheLoadGeoJson"} can be relative or absolute
    * @param loginName null == guest credentials
    * @param password  null == guest credentials
    * @param resultMapObject name/value pairs added to the request
    * @param opts      e.g. {@code {timeout:10000, method="GET|POST|PUT..."}}
    * @param jsCallbackFp  not null, callback function for result, e.g. {@code function cb(restResponse, cbEvent) {}}
    * @param jsThisP   {@code null} if callback is global function or {@code scope} if callback is object JS member function
    *                  {@code restClient.restCallForMember(...) { self.restCall(... self.cb) }with self=this;}
    * @param anyInfosForCallback pass any info to callback call
    * @return always "" at the moment
    */
   @JavascriptInterface
   @JSFunction
   public Object restCall(
         final String fullURLPassed,
         final String loginName,
         final String password,
         final NativeObject resultMapObject, final NativeObject opts,
         final Function jsCallbackFp, final Scriptable jsThisP,
         final Object anyInfosForCallback) {

      // Options may be absent; the converted map supplies timeout, method and body.
      final MapFennetro opts_ = MapFennetro.fromMap(opts);

      // Relative URLs are resolved against the server base by BlobCacheManagerAndroid, so scripts
      // can pass either form.
      final String fullURL = BlobCacheManagerAndroid.instance().relativeToAbsoluteUrl(fullURLPassed);
      final int MAX_TIME = 10000;
      // A supplied timeout is used as given, even above 10000; 10000 ms applies only when the key
      // is missing.
      final int timeout;
      if (opts_.containsKey("timeout"))
         timeout = opts_.get("timeout", MAX_TIME);
      else
         timeout = MAX_TIME;
      final RestHttpRequestData data = new RestHttpRequestData(fullURL, timeout);
      // Null credentials are left unset so the request goes out with guest credentials.
      if (loginName != null)
         data.setLoginName(loginName);
      if (password != null)
         data.setPassword(password);
      // The HTTP method defaults to GET when the option is missing.
      data.setSchema(opts_.get("method", "GET")); // i.e. GET, POST, PUT or DELETE
      // A "body" option is sent as UTF-8 bytes in the upload data.
      if (opts_.containsKey("body")) {
         final String bodyStr = opts_.get("body");
         final byte[] body = FennetroConstants.toUtf8Bytes(bodyStr);
         data.setUploadData(body);
      }

      // Add payload
      final Object[] ids = resultMapObject.getAllIds();
      for (Object reqId : ids) {
         if (!(reqId instanceof String)) {
            continue;
         }
         final String reqIdStr = (String)reqId;
         data.addNameValue(reqIdStr, resultMapObject.get(reqIdStr).toString());
      }
      // Header values come from opts.headerMap as a Java Map or a NativeObject; only string keys
      // are used and each value is stored through toString.
      if (opts != null) {
         final Object cfgHeaders = opts.get("headerMap");
         if (cfgHeaders != null) {
            if (cfgHeaders instanceof Map) { // happens in Script
               final Map<?,?> cfgHeadersMap = (Map<?,?>)cfgHeaders;
               for (Object cfgHeaderKey : cfgHeadersMap.keySet()) {
                  if (!(cfgHeaderKey instanceof String)) {
                     continue;
                  }
                  String cfgHeaderKeyStr = (String)cfgHeaderKey;
                  final Object o = cfgHeadersMap.get(cfgHeaderKeyStr);
                  data.getHeaders().put(cfgHeaderKeyStr, o.toString());
               }
            }
            else if (cfgHeaders instanceof NativeObject) { // happens in Script
               NativeObject headers = (NativeObject)cfgHeaders;
               for (Object id : headers.getAllIds()) {
                  if (!(id instanceof String)) {
                     continue;
                  }
                  String key = (String)id;
                  final Object o = headers.get(key);
                  data.getHeaders().put(key, o.toString());
               }
            }
            else if (cfgHeaders instanceof NativeMap) {
               log.error("Don't use in Sriptlet 'let map=new Map()', as the entries are not available in Java");
               NativeMap headers = (NativeMap)cfgHeaders;
               for (Object id : headers.getAllIds()) {
                  if (!(id instanceof String)) {
                     continue;
                  }
                  String key= (String)id;
                  final Object o = resultMapObject.get(key);
                  data.getHeaders().put(key, o.toString());
               }
            }
         }
      }

      // Remember the looper of the calling thread (or the main looper if it has none), the callback is posted there
      final Looper cbLooper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      // The network call runs on a new thread so the calling script is not blocked; the method
      // itself returns "" at once.
      new Thread() {
         @Override
         public void run() {
            JsEventBean restResult;
            try {
               // On success the event holds the response text as result and the HTTP status under
               // "httpCode".
               RestHttpResponseData result = RestClientFactory.getRestClient().invokeServer(data);
               Map<String,Object> httpInfos = new HashMap<>();
               httpInfos.put("httpCode", result.getStatusCode());
               restResult = JsEventBean.createCbEvent(JsAppBean.instance(), result.getResponseStr(), httpInfos, null);
            }
            catch (FennetroException e) {
               FennetroRtException cause = new FennetroRtException(e.getErrorCode(), e.getMessage(), e);
               restResult = JsEventBean.createCbEvent(JsAppBean.instance(), null, null, null, new JsException(cause));
            }
            final JsEventBean restResultFinal = restResult;
            // Posting to a Handler on the remembered looper runs the callback on the thread that
            // started the call, or on the main thread, never on the worker thread.
            new Handler(cbLooper).post(new Runnable() {
               @Override
               public void run() {
                  // The callback's own parent scope is used instead of the global wrapper scope,
                  // and jsThisP becomes its this, so object member functions keep their object.
                  // The extra info is passed back as the second argument.
                  final Scriptable scope = jsCallbackFp.getParentScope();
                  try {
                     Context currJsc = Context.getCurrentContext();
                     jsCallbackFp.call(currJsc, scope, jsThisP, new Object[]{ restResultFinal, anyInfosForCallback });
                  }
                  catch (Throwable e) {
                     log.error("Callback error: " + e.getMessage());
                     e.printStackTrace();
                  }
               }
            });
         }
      }.start();

      return "";
   }

   /**
    * Opens the given URL in a browser.
    * @param url e.g. {@code "https://www.example.example"}, {@code "https://"} is prepended if no scheme is given
    * @param opts optional, e.g. {@code {chooseBrowser:true}} to let the user choose the browser
    * @return a proxy holding the opened URI or the error
    */
   @JavascriptInterface
   @JSFunction
   public Object openWebPage(String url, final NativeObject opts) {
      // A null or empty URL skips launching and returns a proxy carrying an
      // IllegalArgumentException.
      if (url != null && url.length() != 0) {
         // Missing options are replaced by an empty object so chooseBrowser falls back to false.
         final boolean chooseBrowser = get(opts == null ? new NativeObject() : opts, "chooseBrowser", false);
         if (!url.contains("://")) {
            url = "https://" + url;
         }
         final Uri uri = Uri.parse(url);
         final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
         // Resolved before starting; it is null when no activity handles the URI and is stored in
         // the returned proxy either way.
         final ComponentName componentName = intent.resolveActivity(app.getPackageManager());
         final android.content.Context context = app.getFennetroActivity();
         try {
            // With chooseBrowser the user gets a system chooser instead of the default handler.
            if (chooseBrowser) {
               context.startActivity(Intent.createChooser(intent, "Choose browser"));
            }
            else {
               context.startActivity(intent);
            }
            return new JsWindowProxyBean(uri, componentName);
         }
         catch (ActivityNotFoundException e) {
            warn("No browser found for openWebPage(" + url + "): " + e);
            return new JsWindowProxyBean(uri, componentName, e);
         }
      }
      warn("Empty URL for openWebPage(" + url + ") ignored");
      return new JsWindowProxyBean(null, null, new IllegalArgumentException("Missing url"));
   }

   /**
    * Shows a toast, see JsUiBean
    * @param text text shown
    */
   @Deprecated
   public void showToast(final String text) {
      // Deprecated; a new JsUiBean is created for each call and does the work.
      new JsUiBean().showToast(text);
   }
   
   /**
    * Show short UI toast e.g. {@code "Der Urlaubsantrag wurde gespeichert, Danke!"}.
    * @param text text shown
    */
   @Deprecated
   public void showToastShort(final String text) {
      // Deprecated like showToast; delegates to a fresh JsUiBean.
      new JsUiBean().showToastShort(text);
   }
   
   /** Gets a nice representation of an object that is used as parameter for info, warn and error */
   private String extract(final Map<String, Object> etc, final String key, final String defaultValue) {
      // A missing value yields the default and strings are trimmed. Doubles are rounded so a Rhino
      // line number of 12.0 prints as "12"; anything else uses toString.
      final Object valueP = etc.get(key);
      if (valueP == null)
         return defaultValue;
      if (valueP instanceof String)
         return ((String) valueP).trim();
      if (valueP instanceof Double)
         return (""+Math.round((Double) valueP));
      return valueP.toString();
   }
   
   /**
    * Builds the logging prefix from the etc params (file, method, eventType, lineNo, exception, poiConfigId).
    * @param etc params
    * @return e.g. {@code "[scriptlet onAppStart@utils.js#draw():12|pcfg1] "}
    */
   private String getLoggingPrefix(final Map<String, Object> etc) {
      // Any failure while building the prefix is caught and replaced by the simpler fallback at
      // the end, so logging itself never throws.
      try {
         final String file = extract(etc, "file", "");
         final String fnc  = extract(etc, "method", ""); // fnc==function
         
         
         // current js-callback frame preferred over scriplet config name
         String eventType  = getCurrJsFunctionName();
         if (eventType == null || eventType.length() == 0) {
            eventType = extract(etc, "eventType", "");
         }
         final String lineNo = extract(etc, "lineNo", "");
         
         // A Throwable only adds the "!EXCEPTION" marker. Any other value is wrapped in a
         // FennetroRtException, and the caller's map gets a new "exceptionStr" of " -> message",
         // which info, warn and error append to the text.
         final Object exceptionObject = etc.getOrDefault("exception", null);
         final Throwable exception;
         if (exceptionObject != null) {
            if (exceptionObject instanceof Throwable) {
               exception = (Throwable)exceptionObject;
            }
            else {
               String wrapMessage = exceptionObject.toString();
               exception = new FennetroRtException(ErrorCode.USER_WRONG_SCRITPLET_USAGE, wrapMessage);
               etc.put("exception", exception);
               etc.put("exceptionStr", " -> "+wrapMessage);
            }
         }
         else {
            exception = null;
         }
         
         // clean poiConfigId values
         String poiConfigId = extract(etc, "poiConfigId", "");
         if (poiConfigId.length() == 0) {
            // try to figure out
            poiConfigId = this.scopeForLogging != null ? this.scopeForLogging : "";
         }
         poiConfigId = poiConfigId.trim();

         // "[scriptlet eventType@file#fnc():lineNo|poiConfigId!EXCEPTION] "
         StringBuilder buf = new StringBuilder("[scriptlet ");
         if (eventType.length() > 0)
            buf.append(eventType);
         if (file.length() > 0) {
            buf.append("@").append(file);
         }
         if (fnc.length() > 0) {
            buf.append("#").append(fnc);
            // "()" is added only when the method name does not already end with a parenthesis, so
            // "draw(x)" stays as it is.
            if (!fnc.endsWith(")"))
               buf.append("()");
         }
         if (lineNo.length() > 0){
            buf.append(":").append(lineNo);
         }
         if (poiConfigId.length() > 0) {
            buf.append("|").append(poiConfigId);
         }
         if (exception != null) {
            buf.append("!EXCEPTION");
         }
         buf.append("] ");
         String tmp = buf.toString();
         if (tmp.equals("[] "))
            tmp = ""; // Don't show empty prefixes
         return tmp;
      }
      catch (Throwable e) {
         e.printStackTrace();
      }
      // Fallback after a failure: four cases, depending on whether an event type and a scope
      // exist; with neither, the plain LOG_JS_PREFIX is returned.
      final String poiConfigId = (this.scopeForLogging != null && this.scopeForLogging.length()!=0) ? this.scopeForLogging : "";
      if (!hasCurrJsFunctionName() && poiConfigId.length()==0)
         return LOG_JS_PREFIX;
      if (hasCurrJsFunctionName() && poiConfigId.length()>0)
         return "[scriptlet "+getCurrJsFunctionName()+"|"+poiConfigId+"] ";
      if (hasCurrJsFunctionName())
         return "[scriptlet "+getCurrJsFunctionName()+"] ";
      return "[scriptlet "+poiConfigId+"] ";
   }
   
   /**
    * @param text {@code "Neuanfang"}
    */
   @JavascriptInterface
   @JSFunction
   public void info(final String text) {
      // A null etc becomes an empty map in toMap, so only the event type and scope from
      // setJsEventTypCurr can label the line.
      info(text, null);
   }
   
   /**
    * For all log statements
    * - this avoids curly brakets for JSON
    * - and simplifies log.info({label:"Neuanfang", poiConfig:poiConfig}) to log.info("Neuanfang", poiConfig)
    * @param text storageConfigs=...
    * @param etc  see getLoggingPrefix()
    */
   @JavascriptInterface
   @JSFunction
   public void info(String text, final NativeObject etc) {
      // The prefix is built before reading "exceptionStr" because getLoggingPrefix is what writes
      // that entry for non-Throwable exceptions.
      final Map<String, Object> etc_ = toMap(etc);
      String prefix = getLoggingPrefix(etc_);
      String exception = extract(etc_, "exceptionStr", "");
      text = prefix + text;
      // The exception text is appended only when one was wrapped; a real Throwable adds just the
      // marker in the prefix.
      if (exception.length() > 0)
         text += exception;
      log.info(text);
   }
   
   /**
    * @param text {@code "Neuanfang"}
    */
   @JavascriptInterface
   @JSFunction
   public void warn(final String text) {
      warn(text, null);
   }
   
   /**
    * @param text text to be logged
    * @param etc see info()
    */
   @JavascriptInterface
   @JSFunction
   public void warn(String text, final NativeObject etc) {
      // Same steps as info, logged at warn level; openWebPage also logs through this method.
      final Map<String, Object> etc_ = toMap(etc);
      String prefix = getLoggingPrefix(etc_);
      String exception = extract(etc_, "exceptionStr", "");
      text = prefix + text;
      if (exception.length() > 0)
         text = text + exception;
      log.warn(text);
   }
   
   /**
    * @param text {@code "Neuanfang"}
    */
   @JavascriptInterface
   @JSFunction
   public void error(final String text) {
      error(text, null);
   }

   /**
    * @param text text to be logged
    * @param etc see info()
    */
   @JavascriptInterface
   @JSFunction
   public void error(String text, final NativeObject etc) {
      // Same steps as info, logged at error level.
      final Map<String, Object> etc_ = toMap(etc);
      String prefix = getLoggingPrefix(etc_);
      String exception = extract(etc_, "exceptionStr", "");
      text = prefix + text;
      if (exception.length() > 0)
         text = text + exception;
      log.error(text);
   }
   
   /** Plays an audio file given by relative or absolute URL */
   public void playAudio(final String audioUrl) {
      // The activity is captured now, while the file may arrive later through the blob receiver.
      final android.content.Context ctx = app.getFennetroActivity();
      BlobCacheManagerAndroid blobCacheAndroid = BlobCacheManagerAndroid.instance();
      BlobInfo blobInfo = new BlobInfo();
      blobInfo.setUrl(audioUrl);
      blobInfo.setType("audio");
      // The flags skip the server call when the file is already cached; the receiver may run after
      // this method has returned.
      blobCacheAndroid
         .loadBlobFromCacheOrServer(blobInfo,
                  (ProgressBar)null, // progressBar
                  new I_BlobReceiver() {
               @Override
               public void onBlobFromCacheOrServer(FileDetails fd) {
                  // A missing file is only logged, and any clip already playing keeps playing.
                  File audioFile = fd.getFile();
                  if (audioFile == null) {
                     log.warn("No audio file found to play " + fd.getFileName());
                     return;
                  }
                  
                  try {
                     // The class lock guards the static player across all instances and callbacks,
                     // so stopping and replacing it cannot interleave.
                     synchronized (JsUtilityBean.class) {
                        if (mediaPlayer != null) {
                           mediaPlayer.stop();
                           mediaPlayer = null;
                        }
                        // MediaPlayer.create returns null when it cannot prepare the file; the
                        // following start then throws and the catch below logs it.
                        mediaPlayer = MediaPlayer.create(ctx, Uri.fromFile(audioFile));
                        mediaPlayer.start();
                     }
                  }
                  catch (Throwable e) {
                     log.error("Playing audio failed: " + e.toString());
                  }
               }
         }, true, false); // skipServerCallIfPresentInCache, useCheckedAndroidUrl
   }

   /**
    * Language-dependent audio output of an arbitrary text.
    *
    * @param text {@code value="Neuanfang"}
    */
   @JavascriptInterface
   @JSFunction
   synchronized public void say(final String text) {
      // Delegates with no locale and no style.
      say(text, null, null);
   }

   /**
    * Language-dependent audio output of an arbitrary text.
    *
    * @param text {@code text="Neuanfang"}
    * @param localeId e.g. {@code "en_US"} or the empty string ({@code ""}) for application-wide default setting.
    */
   @JavascriptInterface
   @JSFunction
   synchronized public void say(final String text, final String localeId) {
      // Delegates with no style settings.
      say(text, localeId, null);
   }

   /**
    * Language-dependent audio output of an arbitrary text.
    *
    * @param text  text="Neuanfang"
    * @param localeId e.g. {@code "en_US"} or the empty string ({@code ""}) for application-wide default setting.
    * @param cssStyle values separated by semicolon, e.g. {@code "speechRate:1.5; pitch:4; volume:3"}
    */
   @JavascriptInterface
   @JSFunction
   public void say(
         final String text,
         final String localeId,
         final String cssStyle) {
      // Hyphens become underscores, so "en-US" turns into "en_US" before it reaches toLocale.
      final String localeStr = ReplaceVariable.replaceAll(localeId, "-", "_");
      try {
         // Shutting down the previous engine aborts its speech, so a new call replaces the old
         // text instead of queueing behind it.
         if (tts != null) {
            // abort a previous speech
            tts.shutdown();
            tts = null;
         }
         // Engine setup is asynchronous: onInit runs later and reads the tts field, which may by
         // then hold a newer engine or be null if say was called again.
         tts = new TextToSpeech(
               app.getApplicationContext(),
               new TextToSpeech.OnInitListener() {
                  @Override
                  public void onInit(int status) {
                     if (tts == null) {
                        log.warn("TextToSpeech is null in onInit, no text spoken (happens when called too quickly twice). Status=" + status);
                        return;
                     }
                     try {
                        // A failed init only shows a toast; the code still tries to set the
                        // language and speak.
                        if (status != TextToSpeech.SUCCESS) {
                           log.info("TextToSpeech onInit status=ERROR");
                           Toast.makeText(app.getApplicationContext(), "No speech", Toast.LENGTH_LONG).show();
                        }
                        // A negative isLanguageAvailable code means the language is missing or
                        // unsupported, so the device default locale is used instead.
                        Locale locale = FennetroConstants.toLocale(localeStr, Locale.getDefault());
                        if (tts.isLanguageAvailable(locale) < 0) {
                           locale = Locale.getDefault();
                        }
                        tts.setLanguage(locale);
                        final Bundle params = new Bundle();
                        // The style is split on ";" and then ":"; "speechRate:1.5; pitch:4;
                        // volume:3" sets rate 1.5, pitch 4 and volume 3. Pairs with empty values
                        // are skipped, unparsable numbers become 1, and unknown keys are logged.
                        if (cssStyle != null && cssStyle.length() > 0) {
                           // 1. split css into key & value
                           // "speechRate:0.8; pitch:4; volume:3"
                           String[] pairs = cssStyle.split(";");
                           for (String pair : pairs) {
                              final String[] kvStr = pair.split(":");
                              String cssKey = kvStr[0].trim();
                              String cssValue = "";
                              if (kvStr.length > 1)
                                 cssValue = kvStr[1].trim();
                              if (cssValue.length() == 0)
                                 continue; // ignore
                              // 2. to/set correct type
                              if (cssKey.equals("pitch")) {
                                 float cssValueAsFloat = FennetroConstants.toFloat(cssValue, 1f, 2);
                                 tts.setPitch(cssValueAsFloat);
                              }
                              else if (cssKey.endsWith("speechRate")) {
                                 float cssValueAsFloat = FennetroConstants.toFloat(cssValue, 1f, 2);
                                 tts.setSpeechRate(cssValueAsFloat);
                              }
                              else if (cssKey.endsWith("volume")) {
                                 float cssValueAsFloat = FennetroConstants.toFloat(cssValue, 1f, 2);
                                 params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, cssValueAsFloat);
                              }
                              else {
                                 log.error("cssKey=" + cssKey + ":" + cssValue + " is not implemented");
                              }
                           }
                        }
                        // QUEUE_FLUSH drops anything still queued on this engine, and a random
                        // utterance ID is supplied with each request.
                        int stat = tts.speak(text,
                              TextToSpeech.QUEUE_FLUSH, params, UUID.randomUUID().toString() /* requires API Level 21 */);
                        log.info("Called speak '" + text + "' with status=" + stat);
                     }
                     catch (Throwable e) {
                        e.printStackTrace();
                     }
                  }
               }
         );

         // The listener is attached right after construction; when speaking finishes or fails, it
         // shuts the engine down and clears the field to release it.
         tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
               if (tts != null) {
                  tts.shutdown();
               }
               tts = null;
            }

            @Override
            public void onError(String utteranceId) {
               if (tts != null) {
                  tts.shutdown();
               }
               tts = null;
            }
         });
      }
      catch (Throwable e) {
         e.printStackTrace();
      }
   }
   
   /**
    * @param left west longitude of the box
    * @param right east longitude of the box
    * @param bottom south latitude of the box
    * @param top north latitude of the box
    * @return all POIs that have geometry data within given box.
    */
   @JavascriptInterface
   @JSFunction
   public JsPoiBean[] getPoiBeansWithGeometry(double left, double right, double bottom, double top) {
      // osmdroid's BoundingBox takes north, east, south, west, hence the reordered arguments. Any
      // exception is printed and the method returns null instead of an array.
      try {
         ArrayList<GeometryEntry> l = DBManager2.getInstance(null).getGeometryDb().getGeometries(new BoundingBox(top, right, bottom, left), 19, null, null, null, null, false, -1);
         DBGpsData dbGpsData  = DBManager2.getInstance(app).getDBClient().getDbGpsData();
         PoiConfigManagerDB poiConfigManagerDB = PoiConfigManagerDB.getInstance();

         ArrayList<JsPoiBean> jsPois = new ArrayList<JsPoiBean>();
         for (int i = 0; i < l.size(); i++) {
            // Each geometry is linked to its POI by GUID and then to its config by the POI's
            // unique ID; entries that lack either are skipped.
            EnmeaState enmeaState = dbGpsData.getPoiTaskByGUID(l.get(i).poiGuid);
            PoiConfig poiConfig = enmeaState == null ? null : poiConfigManagerDB.getPoiConfig(enmeaState.getGpsDataForReading().getPoiUniqueId());
            if (enmeaState != null && poiConfig != null){
               ValueHolderContainer vhc = new ValueHolderContainer(poiConfig, enmeaState, null, false);
               jsPois.add(new JsPoiBean(vhc));
            }
         }
         return jsPois.toArray(new JsPoiBean[jsPois.size()]);
         
      }
      catch (Throwable e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * To query the geometry database directly.
    * @param query a pure SQL "WHERE XX AND whatever" statement, see GeometryDbEntry.toTbl for table column names.
    * @return each GeometryEntry.renderOverlay holds a JsA* geo component, can be null.
    */
   @JavascriptInterface
   @JSFunction
   public JsGeometryBase[] queryGeometryDatabase(String query) {
      // The query is handed to the geometry database as given; a null result is passed straight to
      // the script.
      ArrayList<GeometryEntry> l = DBManager2.getInstance(null).getGeometryDb().queryDatabase(query);
      if (l == null) {
         return null;
      }

      // One style definition builds every overlay; each entry's renderOverlay is overwritten and
      // then wrapped as a JS geometry.
      JsVectorStyleDefinition vectorStylerDefinition = new JsVectorStyleDefinition(null, null);
      ArrayList<JsGeometryBase> resultList = new ArrayList<>();
      for (GeometryEntry geoEntry : l) {
         // Set PoiStyle for overlay styling for the given Overlay
         geoEntry.renderOverlay = vectorStylerDefinition.buildOverlay(null, null, geoEntry.placemark, false);
         resultList.add(JsGeometryBase.create(geoEntry.renderOverlay));
      }
      return resultList.toArray(new JsGeometryBase[resultList.size()]);
   }

   /**
    * To query the geometry database directly.
    *
    * @param query a pure SQL "WHERE XX AND whatever" statement, see GeometryDbEntry.toTbl for table column names.
    * @return all table rows
    */
   public Object[][] queryGeometryDatabaseRaw(String query) {
      // Returns the table rows without building overlays.
      return DBManager2.getInstance(null).getGeometryDb().queryDatabaseRaw(query);
   }

   /**
    * Current actual device position or null.
    *
    * @return current device position
    */
   @JavascriptInterface
   @JSFunction
   public JsGeoPoint getCurrentGpsLocation() {
      // A null location or the "none" provider means there is no fix, so null is returned.
      final Location location = app.getLocation();
      if (location == null || "none".equals(location.getProvider()))
         return null;
      GpsData gpsData = null;
      // GNSS data attached to the location is preferred. Without it, the active provider's data is
      // used, and only then a plain point with altitude 0.
      if (location instanceof LocationGpsData) {  // we overwrite with more accurate coordinates
         gpsData = ((LocationGpsData) location).getGpsData();
      }
      if (gpsData == null) {
         final I_LocationProvider locationProvider = app.getLocationProvider();
         if (locationProvider != null)
            gpsData = locationProvider.getGpsData();
      }
      if (gpsData != null) {
         return new JsGnssInfo(gpsData);
      }
      return new JsGeoPoint(location.getLatitude(), location.getLongitude(), 0.0);
   }
   
   /**
    * @return {easting northing 0.0 epsgCode} according the best UTM EPSG, or all 0.0 if no location is known
    */
   public double[] getCurrentUtmLocation() {
      // Without a fix, four zeros are returned; a zero EPSG code marks the missing result.
      final Location location = app.getLocation();
      if (location == null || "none".equals(location.getProvider())) {
         return new double[] { 0.0, 0.0, 0.0, 0.0 };
      }
      return toUtmLocation(location.getLatitude(), location.getLongitude());
   }
   
   /**
    * @param rechts easting
    * @param hoch northing
    * @param fromEPSG from epsg code, e.g. 31467 for Gauß-Krüger Zone 3
    * @param toEPSG to epsg code, e.g. 4326 for Geographic WGS84
    * @return {rechts hoch} in the target system
    */
   public double[] transformGeoPoint(double rechts, double hoch, int fromEPSG, int toEPSG) {
      // Coordinates go in and come out as easting first, northing second.
      Coordinate pointTo = coordTransformation.transform(rechts, hoch, fromEPSG, toEPSG);
      return(new double[]{ pointTo.getRechts(), pointTo.getHoch() });
   }
   
   /**
    * GIS transformation
    *
    * @param lat geographical coordinate WGS 84 (4326), e.g. {@code 47.49}
    * @param lon geographical coordinate WGS 84 (4326), e.g. {@code 9.45}
    * @return {easting northing 0.0 epsgCode} according the best UTM EPSG, e.g. 32632
    */
   @JavascriptInterface
   @JSFunction
   public double[] toUtmLocation(double lat, double lon) {
      // Longitude is passed before latitude, because the transform takes x then y. The result
      // packs easting, northing, 0 and the chosen EPSG code, such as 32632, all as doubles.
      int epsgCode = CoordTransformation.determineBestUtmEPSG(lon, lat);
      Coordinate pointTo = coordTransformation.transform(lon, lat, 4326, epsgCode);
      return new double[]{ pointTo.getRechts(), pointTo.getHoch(), 0.0, (double)epsgCode };
   }
   
   /** Haversine formula calculates the shortest distance between two geographic points in meters */
   @JavascriptInterface
   @JSFunction
   public double getDistanceM(double lat1, double lon1, double lat2, double lon2) {
      // Straight delegate to GnssHelper; the result is in meters.
      return GnssHelper.getDistanceHaversineM(lat1, lon1, lat2, lon2);
   }

   /** Gets the bearing / direction from location 1 to location 2 in degrees between 0 and 360. */
   @JavascriptInterface
   @JSFunction
   public double getBearingDeg(double lat1, double lon1, double lat2, double lon2) {
      // Straight delegate to GnssHelper; the result is in degrees.
      return GnssHelper.getBearingDeg(lat1, lon1, lat2, lon2);
   }

   /** Calculates a second point for given distance and direction */
   @JavascriptInterface
   @JSFunction
   public JsGeoPoint getSecondPoint(double lat, double lon, double distanceMeters, double directionDeg) {
      // Coordinate takes longitude first, so the arguments are swapped relative to this method's
      // order.
      Coordinate second = GnssHelper.calculateSecondPoint(new Coordinate(lon, lat), distanceMeters, directionDeg);
      return new JsGeoPoint(second);
   }

   /** Encodes the specified byte array into a String with Base64. */
   @JavascriptInterface
   @JSFunction
   public String toBase64(byte[] bytes) {
      // Delegates to the bundled Base64 encoder.
      return Base64.encodeBytes(bytes);
   }
   
   @Override
   @JavascriptInterface
   @JSFunction
   public String getJsName() {
      return JsBeanNameEnum.utilityBean.toString();
   }

   @JavascriptInterface
   @JSFunction
   @Override
   public String toString() {
      return "JsUtilityBean";
   }
   
   FennetroApplication getApp() {
      return app;
   }
   
   /**
    * Exposes the BlueTooth connected base information.
    * @return null if no RTK location provider exists, see also {@link BaseInfo#isEmpty()}
    */
   @JavascriptInterface
   @JSFunction
   public BaseInfo getBaseInfo() {
      // The BT provider is cast straight to RtkLocationProvider; with no BT provider, null is
      // returned.
      RtkLocationProvider provider = (RtkLocationProvider) FennetroLocationManager2.getInstance()
            .getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
      if (provider == null) {
         return null;
      }
      return provider.getBaseInfo();
   }

   /**
    * @return if active BT Location Provider exists, an empty String otherwise (instead of null)
    */
   @JavascriptInterface
   @JSFunction
   public String getBaseLineNice() {
      // Empty string instead of null when there is no fix or no base, so scripts can display the
      // result directly.
      Location currLocation = app.getLocation();
      if (currLocation == null || "none".equals(currLocation.getProvider())) {
         return "";
      }
      BaseInfo baseInfo = this.getBaseInfo();
      if (baseInfo == null) {
         return "";
      }
      return baseInfo.getBaseLineNice(currLocation.getLatitude(), currLocation.getLongitude());
   }

   /**
    * The Standard callbacks in javascript/utility.js places the current event here before callback
    * @return "" or the currenly running main trigger, e.g. JsEventType.onJsAppNewVersionPost
    */
   @JavascriptInterface
   @JSFunction
   public String getCurrJsFunctionName() {
      // An unset event type is reported as "", which getLoggingPrefix treats as absent.
      if (this.currJsFunctionName == null)
         return "";
      return this.currJsFunctionName.toString();
   }

   @JavascriptInterface
   @JSFunction
   public boolean hasCurrJsFunctionName() {
      // Distinguishes "not set" from a set value, since getCurrJsFunctionName returns "" in both
      // the unset and empty cases.
      return this.currJsFunctionName != null;
   }
   
   /**
    * Create a POI of given type and with optional map of field and values.
    * @param poiConfigId e.g. {@code "multi"}
    * @return   null if the poiConfigId is unknown
    */
   @JavascriptInterface
   @JSFunction
   public JsPoiBean createAndOpenPoi(final String poiConfigId) {
      return createAndOpenPoi(poiConfigId, null);
   }

   /**
    * Creates and opens the gui for a new POI of given type.
    * @param options a key : value map where key is an attribute path and value is the wanted value, e.g. {@code {survey/lat:45.34,survey/lon:9.343,survey/alt:456.323}}
    * @return null if the poiConfigId is unknown
    */
   @JavascriptInterface
   @JSFunction
   public JsPoiBean createAndOpenPoi(final String poiConfigId, final NativeObject options) {
      // An unknown config ID yields null and no screen is opened.
      final PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiConfigId);
      if (poiConfig == null) {
         return null;
      }
      final Map<String, Object> opts = toMap(options);
      // The options map carries attribute paths and values for PoiShardCreator to set on the new
      // POI; the returned bean wraps the shard's value holder container.
      PoiShard shard = PoiShardCreator.createAndOpenPoi(poiConfig, null, null, opts);
      return new JsPoiBean(shard.getValueHolderContainer(), shard, null);
   }
   
   /**
    * Keys are copied via toString and values as they are; a null object gives an empty map, so
    * callers need no null checks.
    */
   static Map<String, Object> toMap(final NativeObject options) {
      final Map<String, Object> opts = new HashMap<>();
      if (options != null) {
         for (Object key : options.keySet()) {
            opts.put(key.toString(), options.get(key));
         }
      }
      return opts;
   }
   
   /**
    * Create POI with optional fields and values and open its gui with callback.
    * @param poiConfigId e.g. {@code "multi"}
    * @param options see {@link #createAndOpenPoi(String, NativeObject)}
    * @param cb not implemented yet, must be null
    * @param jsThisP not used
    * @param cbObj not used
    */
   @JavascriptInterface
   @JSFunction
   public void createAndOpenPoiAsync(final String poiConfigId, final NativeObject options, final Function cb, final Scriptable jsThisP, final Object cbObj) {
      // The POI is created and opened before the callback check, so passing a callback still opens
      // the POI and then throws.
      createAndOpenPoi(poiConfigId, options);
      if (cb != null) {
         throw new IllegalArgumentException("createAndOpenPoiAsync is not yet implemented with given callback function");
      }
   }
   
   /**
    * Create a PoiSelectionShard and open it's UI
    * @param poiConfigId e.g. {@code "multi"}
    * @param options not used
    * @param cb called with an onTaskListOpenPost event holding the task list
    * @param jsThisP not used
    * @param cbObj not used
    */
   @JavascriptInterface
   @JSFunction
   public void openTaskListAsync(final String poiConfigId, final Object options, final Function cb, final Scriptable jsThisP, final Object cbObj) {

      // An unknown config ID or a missing activity raises an illegal-argument error before any UI
      // is touched.
      PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiConfigId);
      if (poiConfig == null) {
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Unknown poiConfigId=" + poiConfigId);
      }

      FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
      if (fennetroActivity == null)
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "App UI not running");

      final IShardManager shardManager = fennetroActivity.getShardManager();

      // The shard is added and opened first; the callback then runs synchronously with an
      // onTaskListOpenPost event whose bean drives that shard.
      PoiSelectionShard shard = new PoiSelectionShard(fennetroActivity, shardManager, poiConfig);
      shardManager.addShard(shard, true);
      shardManager.openShard(shard);

      // Failures while building the event or running the callback are printed only; the opened
      // shard stays open.
      try {
         JsTaskListBean jsTaskListBean = new JsTaskListBean(new TaskListDriverMain(shard));
         Context jsc = app.getJsWrapperAndroid().getJsContext();
         final JsEventBean event = new JsEventBean(JsAppBean.instance(), JsEventType.onTaskListOpenPost, jsTaskListBean);
         cb.call(jsc, app.getJsWrapperAndroid().getJsScope(), null, new Object[]{ event });
      }
      catch (Throwable e) {
         e.printStackTrace();
      }

   }
   
   /**
    * Returns normally for {@code "*"}, otherwise not yet implemented
    * @param poiConfigId e.g. {@code "multi"} or {@code "*"}
    * @param options not used
    * @param cb not used
    * @param jsThisP not used
    * @param cbObj not used
    */
   @JavascriptInterface
   @JSFunction
   public void closeTaskList(final String poiConfigId, final Object options, final Function cb, final Scriptable jsThisP, final Object cbObj) {
      // "*" returns without doing anything. A known config ID still raises
      // IllegalArgumentException, and an unknown one raises FennetroRtException.
      if ("*".equals(poiConfigId)) {
         return;
      }
      
      PoiConfig poiConfig = PoiConfigManagerDB.getInstance().getPoiConfig(poiConfigId);
      if (poiConfig == null) {
         throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Unknown poiConfigId=" + poiConfigId);
      }

      throw new IllegalArgumentException("openTaskListAsync is not yet implemented");
   }

   /**
    * Same as {@link #openPoi(String)}, a callback is not yet supported
    * @param poiId {@code "pcfg1_poicfg_..."} or {@code "wstest2_temporary_poicfg_...."} or for new instaces {@code "pcfg1_new_poicfg"}
    */
   @JavascriptInterface
   @JSFunction
   public void openPoiAsync(final String poiId, final Object options, final Function cb, final Scriptable jsThisP, final Object cbObj) {
      // The POI is opened before the callback check, so a non-null callback still opens it and
      // then throws.
      openPoi(poiId);
      if (cb != null) {
         throw new IllegalArgumentException("openPoiAsync is not yet implemented");
      }
   }

   /**
    * Brings an existing PoiShard of the given POI to top, otherwise chooses and opens it.
    * @param poiId {@code "pcfg1_poicfg_..."} or {@code "wstest2_temporary_poicfg_...."} or for new instaces {@code "pcfg1_new_poicfg"}
    * @return the POI or null if it could not be opened
    */
   @JavascriptInterface
   @JSFunction
   public JsPoiBean openPoi(final String poiId) {
      // The activity is dereferenced directly, so this requires the app UI to be running.
      FennetroActivity fennetroActivity = FennetroApplication.instance().getFennetroActivity();
      final IShardManager shardManager = fennetroActivity.getShardManager();
      PoiShard poiShard;
      // Shards are looked up under "poiShard_" plus the POI ID; an existing one is only brought to
      // the front, without reloading.
      Shard shard = shardManager.findShard("poiShard_" + poiId);
      if (shard != null && shard instanceof PoiShard) {
         shardManager.openShard(shard);
         poiShard = (PoiShard) shard;
      }
      else {
         ArrayList<String> poiIds = new ArrayList<>();
         poiIds.add(poiId);
         // Otherwise the creator chooses and opens the POI from a one-element list; a null result
         // means it could not be opened.
         poiShard = PoiShardCreator.chooseAndOpenPoi(poiIds, null);
      }
      
      if (poiShard != null) {
         return new JsPoiBean(poiShard.getValueHolderContainer(), poiShard, poiShard.getPoiInPoiParentView());
      }
      return null;
   }
   
   /**
    * @param message e.g. {@code "$JPSHV,START"} or {@code "$JASC,RT65, MODE, 5"} ...
    * @param expectsResult passed to the device configurator
    */
   public void sendRoyalFixConfigurationMessage(final String message, final boolean expectsResult) throws IOException {
      FennetroLocationManager2 locationManager = FennetroLocationManager2.getInstance();
      I_LocationProvider locationProvider = locationManager.getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);
      // Only an RTK provider on the BT slot has a device configurator; anything else raises an
      // IOException with the same message as a missing configurator.
      if (locationProvider == null || !(locationProvider instanceof RtkLocationProvider)) {
         throw new IOException("No rover connected or device can not be configured");
      }
      I_GpsDeviceConfigure deviceConfigure = ((RtkLocationProvider)locationProvider).getMainRtkDevice().getDeviceConfigurator();
      if (deviceConfigure == null) {
         throw new IOException("No rover connected or device can not be configured");
      }
      // The message is sent raw; expectsResult is passed through to the configurator.
      deviceConfigure.sendRawMessage(message, expectsResult);
   }
   
   /**
    * Repeatly execute function after given timeout happens.
    * @param delayMs   >= 0  milliseconds until trigger is called for given repeatTime. If delayMs < 0 function will not be executed
    * @param options may hold {@code "period"}, the repeat time in milliseconds
    * @param fp JS function to be executed after delayMs milliseconds until first time and than after given repeatTime in milliseconds.
    *           If fp is {@code null} function will not be executed
    */
   @JavascriptInterface
   @JSFunction
   public void schedule(long delayMs, final NativeObject options, final Function fp) {
      // A null function is logged and ignored, so nothing gets scheduled.
      if (fp == null) {
         log.warn("No callbackFp given");
         return;
      }
      
      // The period is read as text and parsed as a long; an absent or unparsable value gives 0,
      // which means a single run.
      long repeatTime = 0;
      if (options != null) {
         Object opt = options.get("period", options);
         if (opt != null) {
            String str = opt.toString();
            repeatTime = FennetroConstants.toLong(str, 0L);
         }
      }
      
      // A negative delay is rejected only after the options are read; 0 runs the function as soon
      // as the timer thread starts.
      if (delayMs < 0) {
         log.warn("Invalid delay=" + delayMs);
         return;
      }

      // Each call creates its own Timer with its own background thread, so the function runs off
      // the calling thread. No handle is returned, so a repeating timer cannot be stopped from
      // here and fires for the life of the process.
      final Timer t = new Timer();
      // Example: delay 1000 and period 5000 fire after one second and then every five seconds;
      // period 0 fires once.
      final boolean oneShot = repeatTime <= 0;
      TimerTask runCallback = new TimerTask() {
         @Override
         public void run() {
            try {
               // A one-shot timer cancels itself before calling the function, which ends its
               // thread even if the function throws.
               if (oneShot)
                  t.cancel();
               Context jsc = app.getJsWrapperAndroid().getJsContext();
               final JsEventBean event = new JsEventBean(JsAppBean.instance(), JsEventType.cbEventData);
               fp.call(jsc, app.getJsWrapperAndroid().getJsScope(), null, new Object[]{ event });
            }
            catch (Throwable e) {
               e.printStackTrace();
            }
         }
      };
      
      if (repeatTime > 0){
         t.schedule(runCallback , delayMs, repeatTime);
      }
      else{
         t.schedule(runCallback, delayMs);
      }
   }

   /**
    * @return the given text unchanged
    */
   @JavascriptInterface
   @JSFunction
   public String getTranslation(String key, String text, Object opts) {
      // Returns the text unchanged; the key and options are ignored.
      return text;
   }

   /**
    * Not implemented, does nothing.
    * @param triggerName    The event throw which given callback is executed. trigger may be "*" for all triggers.
    * @param etc        may have key {@code "priority"} with value, e.g. {@code "FIRST_TRIGGERED_WINS"}
    * @param callback       user defined callback.
    */
   public void registerScriptlet(JsEventType triggerName, NativeObject etc, Function callback) {
   }
   
   public Map<String, String> getRoyalFixConfiguration() {
      FennetroLocationManager2 locationManager = FennetroLocationManager2.getInstance();
      I_LocationProvider locationProvider = locationManager.getLocationProvider(FennetroLocationManager2.LOCATION_PROVIDER_BT);

      // Only an RTK provider exposes a device configuration; otherwise an empty mutable map is
      // returned instead of null.
      if(locationProvider != null && (locationProvider instanceof RtkLocationProvider)){
         RtkLocationProvider rtkLocationProvider = (RtkLocationProvider)locationProvider;
         return rtkLocationProvider.getMainRtkDevice().getDeviceConfiguration();
      }

      return new HashMap<String, String>();
   }

   /**
    * for logging and debugging
    * @param eventTypeName the currently running event type
    * @param scopeForLogging optional scopename for logging, e.g. {@code "draTaskFrame_formTaskParent"} or {@code "pcfg2"}
    */
   public void setJsEventTypCurr(JsEventType eventTypeName, String scopeForLogging) {
      // Both values stay until the next call; nothing here resets them after an event.
      this.currJsFunctionName = eventTypeName;
      this.scopeForLogging = scopeForLogging;
   }


   /**
    * Returns an account bean for the given login name.
    * If the login name is null or empty, or no buddy manager exists, the bean holds no buddy.
    * @param loginName optional login name
    * @return never null
    */
   @JavascriptInterface
   @JSFunction
   public JsAccountBean getAccountBean(String loginName) {
      Buddy buddy = null;
      // Blank names skip the buddy lookup; otherwise the trimmed name is used, and a missing buddy
      // manager also leaves the bean without a buddy.
      if (loginName == null || loginName.trim().length() == 0) {
         return new JsAccountBean(app, null);
      }
      BuddyManager buddyManager = app.service(false).getBuddyManager();
      if (buddyManager != null) {
         buddy = buddyManager.getBuddy(loginName.trim());
      }
      return new JsAccountBean(app, buddy);
   }

   /**
    * @return At least the loginName from currenly logged in User returned, even if it was not a buddy
    */
   @JavascriptInterface
   @JSFunction
   public String[] getBuddyLoginNames() {
      I_ServiceInterface srv = app.service(false);
      if (app == null) {
         return new String[0];
      }
      // The insertion-ordered set puts the current login first and drops a buddy entry that
      // repeats a name already added.
      Set<String> loginNames = new LinkedHashSet<>();
      loginNames.add(srv.getLoginName());
      BuddyManager buddyManager = srv.getBuddyManager();
      if (buddyManager != null) {
         Buddy[] buddies = buddyManager.getBuddies(false);
         for (int i=0;i<buddies.length;i++) {
            loginNames.add(buddies[i].getLoginName());
         }
      }
      return loginNames.toArray(new String[loginNames.size()]);
   }

   /**
    * Check if access to given item is allowed.
    *
    * @param itemId e.g. multi or * or *object or *doc
    * @param requiredPermsCsv e.g. {@code "doc_1_cru,*_1_gui,*_1_d,object_1_gui,objekt_1_gui_1,multi_1_gui_1"}
    * @param defaultIfCsvEmpty returned if no saved or required permissions are given
    * @return true if a required permission name matches a saved one with the required CRUD rights
    */
   public boolean hasExtendedPermission(String itemId, String requiredPermsCsv, boolean defaultIfCsvEmpty) {
      // Accounts with the "userAdmin" template, or whose login name has one of the listed prefixes
      // or suffixes, are granted access without reading any saved permissions.
      AccountTO accountTo = FennetroApplication.instance().service(true).getAccountTO();
      String loginName = accountTo.getLoginName();
      if (accountTo.getPermissionTemplateName().equals("userAdmin") ||
            loginName.startsWith("netwake-")|| loginName.endsWith("-poicfg") || loginName.endsWith("-admin")) {
         return true;
      }
      // Saved permissions live under an attribute path per item, so itemId "multi" reads
      // "poiExtendedPermissions/multi".
      String attributePath = "poiExtendedPermissions/"+itemId;
      String savedPermsCsv = accountTo.getAccountAttributeValue(attributePath, null);
      if (savedPermsCsv == null || savedPermsCsv.length() == 0) {
         return defaultIfCsvEmpty;
      }

      List<BuddyPermissionTO> savedPermsRights = BuddyPermissionTO.parseScriptCsv(savedPermsCsv);
      List<BuddyPermissionTO> requiredPermsRights = BuddyPermissionTO.parseScriptCsv(requiredPermsCsv);
      // If either list parses to nothing, the default decides, just as for a missing attribute.
      if (savedPermsRights.size() == 0 || requiredPermsRights.size() == 0) {
         return defaultIfCsvEmpty;
      }
      // Access is granted as soon as one required permission has the same name as a saved one and
      // the saved entry holds the required CRUD rights; entries without a name are skipped.
      for(BuddyPermissionTO requiredRights : requiredPermsRights) {
         for(BuddyPermissionTO savedRights : savedPermsRights) {
            if(savedRights.getName() == null || requiredRights.getName() == null) {
               continue;
            }
            if(savedRights.getName().equals(requiredRights.getName())
                  && savedRights.hasCrud(requiredRights.getCrud())) {
               return true;
            }
         }
      }
      return false;
   }

   /** @return a random UUID string */
   public String generateUuid() {
      // Returns a new random UUID string, the same kind say uses as its utterance ID.
      return UUID.randomUUID().toString();
   }

   /**
    * Requests the next value of a number range from the number range server.
    * @param template e.g. {@code "MON101MF*NR*MJMT"}, * = Placeholder
    * @param callback function(nativeObject, result, exception, cbObj)
    * @param jsThisP maybe null
    * @param cbObj maybe null
    */
   @JavascriptInterface
   @JSFunction
   public void getNumberRangeNextVal(final String template, final Function callback, final Scriptable jsThisP, final Object cbObj) {
      // An empty or null template returns at once and the callback is never called.
      if (template == null || template.length() == 0) {
         return;
      }
      String serverName = FennetroApplication.instance().getNumberRangeServerNameUrl();

      // The dispatcher runs when the server answers, after this method has returned.
      final I_ResponseDispatcher numRangeReceiver = new I_ResponseDispatcher() {
         @Override
         public void onResponse(RequestInfo requestInfo) {
            try {
               String result = null, exception = null;
               try {
                  // Received data becomes the result and otherwise the request's exception text,
                  // so normally one of the two is null. A failure while reading the request also
                  // shows a toast.
                  if (requestInfo.hasDataReceived()) {
                     result = requestInfo.getDataReceivedNotNull();
                     log.info("Generated numberRange={} on server {}{}", result, serverName, template);
                  }
                  else {
                     exception = requestInfo.getExceptionStringNotNull();
                  }
               } catch (Throwable e) {
                  exception = e.toString();
                  FennetroApplication.instance().showToast(e.getMessage(), true);
               }

               // The callback gets an empty object first, then result, exception and the caller's
               // cbObj, in that order.
               Object args[] = new Object[] {
                     new NativeObject(),
                     result, exception, cbObj
               };
               JavascriptInterpreterAndroid.callbackJs(callback, jsThisP, args);
            } catch (Throwable e) {
               FennetroApplication.instance().showToast(e.getMessage(), true);
            }
         }
      };
      // The request is handed to the service's REST client with the configured number-range server
      // URL; this method returns without waiting.
      FennetroApplication.instance().service(false).getRestClient()
            .getNumberRangeNextVal(serverName, template, numRangeReceiver);
   }

}
