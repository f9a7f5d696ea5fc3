/*
 * Holds one working-hours rule as a string key/value map and decides whether it applies to a
 * department, ISO date, working-time model and on-call duty value. match runs the filters in a
 * fixed order: department, validity range (calendar weeks or ISO dates, with year wildcards and
 * year-end wrap), model and on-call duty, then holiday and weekday checks. Hour values for two
 * daily periods and their pauses are stored as strings and parsed into numbers for Hour2Range and
 * duration sums. Time zone, locale and holiday lookup come from the optional manager, with JVM
 * defaults or no holidays without one. Every read and write of the map in this class locks on the
 * map itself.
 */
package net.fennetro.working;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.Hour2Range;
import net.fennetro.util.HourRange;
import net.fennetro.util.I_HolidayCallback;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.ReplaceVariable;

/**
 * Contains working hours rules. <br />
 * The data fields are values from Regelarbeitszeiten, customer specific
 * additional fields can be put there too (e.g. comment).<br />
 */
public class Regelarbeitszeit {

  /**
   * Used only to log JSON parse failures in parseJsonGson.
   */
  private static Logger log = LoggerFactory
          .getLogger(Regelarbeitszeit.class.getSimpleName());

  public static final String VALID_WEEK_FROM = "validWeekFrom";
  public static final String VALID_WEEK_TO = "validWeekTo";
  public static final String COMMENT = "comment";
  public static final String VALID_DATE_FROM = "validDateFrom";
  public static final String VALID_DATE_TO = "validDateTo";

  public static final transient String DEPARTMENT = "department";
  /**
   * getDepartementRaw prefers this key when its value is non-empty, and setDepartment writes here
   * unless the plain department key already exists.
   */
  public static final transient String DEPARTMENT_SYNC = "listsync_" + DEPARTMENT;

  public static final String WEEK_DAY = "weekDay";
  public static final transient String WEEK_DAY_SYNC = "listsync_" + WEEK_DAY;

  public static final String WORKING_TIME_MODEL = "workingTimeModel";
  /**
   * Legacy key that getWorkingTimeModel reads last; no setter in this class writes it.
   */
  @Deprecated
  private static final String WORKING_TIME_MODEL_DE = "arbeitszeitmodell";
  public static final String WORKING_TIME_MODEL_SYNC = "listsync_" + WORKING_TIME_MODEL;

  private static final String ON_CALL_DUTY = "onCallDuty";
  @Deprecated
  private static final String ON_CALL_DUTY_DE = "rufbereitschaft";
  public static final String ON_CALL_DUTY_SYNC = "listsync_" + ON_CALL_DUTY;

  /**
   * The first period's start and end, stored as strings and parsed to numbers by the getters, with
   * an empty or missing value giving 0.
   */
  public static final String FROM_H_1 = "fromH1";
  public static final String TO_H_1 = "toH1";
  public static final String DURATION_H_1 = "durationH1";

  /**
   * Midday pause: PAUSEM_H_1 holds its duration and PAUSEM_FROM_H_1 its start.
   */
  public static final String PAUSEM_H_1 = "pausemH1";
  public static final String PAUSEM_FROM_H_1 = "pausemFromH1";

  /**
   * Morning pause duration; its start is not stored, because getPauseVormittagFromH1 fixes it at
   * 9.
   */
  public static final String PAUSEV_H_1 = "pausevH1";

  public static final String FROM_H_2 = "fromH2";
  public static final String TO_H_2 = "toH2";
  public static final String PAUSE_H_2 = "pauseH2";
  public static final String DURATION_H_2 = "durationH2";

  /** For synchronizing Regelarbeitszeit JSON objects via ListSync */
  public static final transient String TOPIC_LISTSYNC_ID = "listsync_regelarbeitszeit";

  /**
   * While true, as initialised, the stored duration strings are ignored and getDurationH1/H2
   * compute durations from start, end and pauses.
   */
  protected static boolean IGNORE_DURATION_STR = true;

  /**
   * Ten, the length of a yyyy-MM-dd date; it serves as the minimum date length in the range checks
   * and in replaceYear.
   */
  private transient static final int ISO_DATE_LEN = "20??-07-01".length();

  // The current record we are looking data into
  private final Map<String, String> dataMap;
  /**
   * Weekdays as Calendar DAY_OF_WEEK values, built on the first matchesWeekday call.
   */
  private transient Set<Integer> weekdaysCached;
  /**
   * May be null, for example after parseJson; the locale, time zone and holiday getters then fall
   * back.
   */
  private final transient RegelarbeitszeitManager regelarbeitszeitManager;


  /**
   * @param dataMap
   *          The key/value data of the rule, null creates an empty map
   */
  public Regelarbeitszeit(Map<String, String> dataMap,
          RegelarbeitszeitManager regelarbeitszeitManager) {
    // A given map is kept as is, not copied, so later changes through the caller's reference are
    // seen here; null gives an empty insertion-ordered map.
    this.dataMap = (dataMap == null) ? new LinkedHashMap<String, String>() : dataMap;
    this.regelarbeitszeitManager = regelarbeitszeitManager;
  }


  /**
   * Every filter treats a null or empty argument, or a rule without that field, as a match, so
   * only fields set on both sides can reject.
   */
  public boolean match(String department, String isoDate, String workingTimeModel,
          String onCallDuty) {

    if (!matchesDepartement(department))
      return false;
    if (!matchesValidRange(isoDate))
      return false;

    if (!matchesWorkingTimeModel(workingTimeModel))
      return false;
    if (!matchesOnCallDuty(onCallDuty))
      return false;
    // Once a date is given, a rule without weekdays never matches: its weekday set is empty, so
    // the holiday and weekday checks below both fail.
    if (!hasWeekDay() && (isoDate == null || isoDate.length() == 0))
      return true;

    // Tried before the holiday exclusion below, so a rule listing weekday 8 matches holidays,
    // while ordinary weekday rules are rejected on them.
    if (matchesHoliday(isoDate))
      return true;

    if (isHoliday(isoDate))
      return false;
    return matchesWeekdayByIsoDate(isoDate);
  }

  /**
   * @return A unique id, empty if not set
   */
  public String getPoiUniqueId() {
    // Read from the poiUniqueId key.
    return getOrDefault("poiUniqueId", "");
  }


  public Hour2Range getVonBis(String department, String isoDate,
          String workingTimeModel, String onCallDuty, HourRange gpsVonBis) {
    // Only the on-call value "4" takes the supplied gps range; every other value, including null,
    // uses the rule's own hours.
    if (onCallDuty != null && "4".equals(onCallDuty)) {
      // Unsynchronized gps send times for on call duty
      return new Hour2Range(gpsVonBis);
    }
    return getHour2Range(department, isoDate, workingTimeModel, onCallDuty);
  }
  
  public Hour2Range getHour2Range(String department, String isoDate,
          String workingTimeModel, String onCallDuty /* not used */) {
    // All arguments are ignored; the first period's pause is the sum of its morning and midday
    // pauses (getPauseH1).
    return new Hour2Range(getFromH1(), getToH1(), getPauseH1(),
            getFromH2(), getToH2(), getPauseH2());
  }


  private Calendar getCalendar(String isoDate) {
    // A null or unparseable date falls back to the current calendar, read in the manager's time
    // zone or the JVM default.
    Calendar calendar = IsoDateParser.getCalendar(isoDate, getTimeZone().getID());
    return (calendar == null) ? IsoDateParser.getCurrentCalendar() : calendar;
  }

  public int getWeekDay(String isoDate) {
    Calendar calendar = getCalendar(isoDate);
    // Calendar numbering, Sunday 1 through Saturday 7.
    return calendar.get(Calendar.DAY_OF_WEEK);
  }

  /** Empty matches everything, otherwise one of the (trimmed) departments must match */
  public boolean matchesDepartement(String department) {
    if (department == null || department.length() == 0)
      return true; // no department given
    // Only the argument is trimmed; the stored raw value is compared untrimmed in the exact check
    // below.
    department = department.trim();

    if (!hasDepartment())
      return true;

    // Exact match on the raw value first, so a caller passing the whole stored list, such as
    // "A;B", also matches.
    if (department.equals(getDepartementRaw())) {
      return true;
    }

    // ';' separators are turned into ',' first; for raw "WH; Lager" and input " WH " the trimmed
    // input "WH" equals the first trimmed entry.
    String[] departmentArr = getDepartement().split(",");
    for (int dd = 0; dd < departmentArr.length; dd++) {
      if (departmentArr[dd] != null && department.equals(departmentArr[dd].trim()))
        return true;
    }
    return false;
  }


  public boolean matchesWeekdayByIsoDate(String isoDate) {
    // Without a date there is no weekday to test.
    if (isoDate == null || isoDate.length() == 0)
      return false;

    int weekDay = getWeekDay(isoDate);
    return matchesWeekday(weekDay);
  }

  public boolean matchesWeekday(String weekDay) {
    // Converts the weekday text with RegelarbeitszeitManager.toWeekDayCalendar before the set
    // lookup.
    return matchesWeekday(RegelarbeitszeitManager.toWeekDayCalendar(weekDay));
  }

  public boolean matchesWeekday(int weekdayCalendar) {
    // Built once from the weekday field; the lock keeps two first callers from building the set at
    // the same time.
    if (weekdaysCached == null) {
      synchronized (this) {
        String weekdaysRaw = getWeekDay();
        String[] weekdaysTok = weekdaysRaw.split(",");
        weekdaysCached = new HashSet<Integer>();
        for (String weekday : weekdaysTok) {
          // Skips empty tokens from inputs such as "1,,2" or a trailing comma.
          if (weekday == null || weekday.length() == 0)
            continue;
          weekdaysCached.add(RegelarbeitszeitManager.toWeekDayCalendar(weekday));
        }
      }
    }
    return weekdaysCached.contains(Integer.valueOf(weekdayCalendar));
  }


  /**
   * 
   * @param isoDate
   * @return true if there is a holiday on the given day
   */
  public boolean isHoliday(String isoDate) {
    if (isoDate == null)
        return false;

    // Without a manager or callback no day counts as a holiday, not even the fixed December dates
    // below.
    I_HolidayCallback holidayCalc = getHolidayCallback();
    if (holidayCalc == null)
        return false;
    
    String holiday = holidayCalc.getHolidayName(isoDate);
    // A day counts as a holiday when the callback names one, or when the date contains "-12-24" or
    // "-12-31", e.g. "2024-12-24".
    if ((holiday != null && holiday.length() != 0)
        || (isoDate.contains("-12-24") || isoDate.contains("-12-31"))) {
      return true;
    }
    return false;
  }

  /** If it is a holiday and the Regelarbeitszeit has a holiday weekday set */
  public boolean matchesHoliday(String isoDate) {
    // Tests weekday value 8, which lies beyond Calendar's 1 to 7 weekday range.
    return isHoliday(isoDate) && matchesWeekday(8);
  }

  public boolean matchesValidDateRange(String isoDate) {
    // Checks only the date fields, with their year taken from the given date: from "20??-07-01"
    // and to "20??-12-31" become 2024 dates for "2024-08-15", which then matches.
    if (isoDate == null || isoDate.length() == 0)
      return true;
    if (isoDate.length() < ISO_DATE_LEN)
      return false;

    if (!hasValidDateFrom() && !hasValidDateTo())
      return true;

    String year = toYearStr(isoDate);
    String from = getValidDateFromCurr(year);
    String to = getValidDateToCurr(year);
    if (isoDate.compareTo(from) >= 0 && isoDate.compareTo(to) <= 0)
      return true;
    return false;
  }

  public boolean matchesValidRange(String isoDate) {
    if (isoDate == null || isoDate.length() == 0)
      return true;
    if (isoDate.length() < ISO_DATE_LEN)
      return false;

    // A full week range takes precedence over any date range.
    if (hasValidWeekRange()) {
      // Both bounds are ISO strings, so the compareTo calls order them by date as long as all are
      // yyyy-MM-dd.
      String from = lookupValidFrom(isoDate);
      String to = lookupValidTo(isoDate, from);
      if (isoDate.compareTo(from) >= 0 && isoDate.compareTo(to) <= 0) {
        return true;
      }
      return false;
    }

    if (hasValidDateRange()) {

      // Compare month-day only (ignore year)
      if (hasJahreswechsel()) {
        String from = stripYear(getValidDateFrom());
        String to = stripYear(getValidDateTo());
        isoDate = stripYear(isoDate);
        boolean rule1 = isoDate.compareTo(from) >= 0;
        boolean rule2 = isoDate.compareTo(to) <= 0;
        if (rule1 || rule2)
          return true;
        return false;
      }

      // Compare including year
      String from = lookupValidFrom(isoDate);
      String to = lookupValidTo(isoDate, from);
      if (isoDate.compareTo(from) >= 0 && isoDate.compareTo(to) <= 0)
        return true;
      return false;
    }

    // A rule without a complete range is valid on every date.
    return true;
  }


  public boolean matchesWorkingTimeModel(String workingTimeModel) {
    if (workingTimeModel == null || workingTimeModel.length() == 0)
      return true;
    if (!hasWorkingTimeModel())
      return true;
    // Exact, case-sensitive comparison with the stored value; the sync key is read first, then the
    // plain and legacy keys.
    return workingTimeModel.equals(getWorkingTimeModel(""));
  }

  /** onCallDuty can be null for rules which match for any call */
  public boolean matchesOnCallDuty(String onCallDuty) {
    if (onCallDuty == null || onCallDuty.length() == 0)
      return true;
    if (!hasOnCallDuty())
      return true;
    // Exact comparison, reading the sync key first, then the plain and legacy keys.
    return onCallDuty.equals(getOnCallDuty(""));
  }

  public String toJsonStr() {
    return toJsonStr(0);
  }


  public String toJsonStr(int verbosity) {
    // A verbosity of 1 or more pretty-prints; 0 gives compact JSON.
    return toJsonStrUsingGson_(verbosity);
  }

  public JSONObject toJsonOrgObject() {
    synchronized (dataMap) {
      // Built while holding the map lock so a concurrent put cannot change the map during the
      // copy.
      return new JSONObject(dataMap);
    }
  }

  public com.google.gson.JsonObject toGsonObject() {
    com.google.gson.JsonObject jsonObj = new com.google.gson.JsonObject();
    synchronized (dataMap) {
      for (Map.Entry<String, String> entry : dataMap.entrySet()) {
        jsonObj.addProperty(entry.getKey(), entry.getValue());
      }
    }
    return jsonObj;
  }

  private String toJsonStrUsingGson_(int verbosity) {
    // A new Gson instance is created on each call.
    Gson gson = (verbosity >= 1) ? new GsonBuilder().setPrettyPrinting().create() : new Gson();
    synchronized (dataMap) {
      return gson.toJson(dataMap);
    }
  }

  public static Regelarbeitszeit parse(GpsData gpsData,
          RegelarbeitszeitManager regelarbeitszeitManager) {
    // The rule takes the map that gpsData returns and, when a manager is given, registers itself
    // with it before returning.
    Map<String, String> dataMap1 = gpsData.getInfoMapStrippedCsvified(false);

    Regelarbeitszeit regelarbeitszeit = new Regelarbeitszeit(dataMap1, regelarbeitszeitManager); 
    if (regelarbeitszeitManager != null)
      regelarbeitszeitManager.addRegelarbeitszeit(regelarbeitszeit);
    return regelarbeitszeit;
  }

  public static Regelarbeitszeit parseJson(String jsonStr) {
    return parseJsonGson(jsonStr);
  }

  private static Regelarbeitszeit parseJsonGson(String jsonStr) {
    try {
      // The result has no manager, so it uses the JVM default locale and time zone and sees no
      // holidays.
      @SuppressWarnings("unchecked")
      Map<String, String> dataMap = new Gson().fromJson(jsonStr, LinkedHashMap.class);
      return new Regelarbeitszeit(dataMap, null);
    } catch (Throwable e) {
      log.error("Wrong JSON GSON: " + e.toString());
      throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR,
              "Wrong JSON-GSON data is not valid: " + jsonStr);
    }
  }

  // ****************** GETTER and SETTER *******************


  private String getOrDefault(String key, String defaultVal) {
    // A missing key and a key mapped to null both give the default.
    synchronized (dataMap) {
      String val = dataMap.get(key);
      if (val == null)
        return defaultVal;
      return val;
    }
  }

  private String put(String key, String val) {
    synchronized (dataMap) {
      // Returns the previous value, which every setter passes on to its caller.
      return dataMap.put(key, val);
    }
  }


  public boolean containsKey(String key) {
    synchronized (dataMap) {
      return dataMap.containsKey(key);
    }
  }

  public boolean hasDepartment() {
    // True once either the sync or the plain department key has a non-empty value.
    return getDepartementRaw().length() > 0;
  }

  /** The Regelarbeitszeit.xlsx uses ';' to separate multiple departments */
  public String getDepartement() {
    // Turns ';' separators into ',', so the split in matchesDepartement handles both.
    return ReplaceVariable.replaceAll(getDepartementRaw(), ";", ",");
  }

  public String getDepartementRaw() {
    String dept = getOrDefault(DEPARTMENT_SYNC, "");
    // An empty sync value falls through to the plain key, unlike getWeekDayRaw, where mere
    // presence of the sync key decides.
    return (dept.length() == 0) ? getOrDefault(DEPARTMENT, "") : dept;
  }

  public String setDepartment(String department) {
    // Writes the plain key only if it already exists, so the key already in use keeps getting
    // updated.
    if (containsKey(DEPARTMENT))
      return put(DEPARTMENT, department);
    else
      return put(DEPARTMENT_SYNC, department);
  }

  public boolean hasComment() {
    return getComment().length() > 0;
  }


  public String getComment() {
    return getOrDefault(COMMENT, "");
  }


  public String setComment(String strVal) {
    return put(COMMENT, strVal);
  }


  public boolean hasValidWeekFrom() {
    return isValidWeek(getValidWeekFromStr());
  }

  public static boolean isValidWeek(String val) {
    // Accepts weeks 1 to 53; an unparseable value becomes 0 and fails, as does "54".
    if (val == null || val.length() == 0)
      return false;
    int iVal = FennetroConstants.toInteger(val, 0);
    if (iVal > 0 && iVal < 54)
      return true;
    return false;
  }

  public String getValidWeekFromStr() {
    return getOrDefault(VALID_WEEK_FROM, "");
  }

  public boolean hasValidWeekRange() {
    return hasValidWeekFrom() && hasValidWeekTo();
  }

  public int getValidWeekFrom() {
    // Returns 0 when the key is missing.
    return FennetroConstants.toInteger(getOrDefault(VALID_WEEK_FROM, "0"), 0);
  }


  public String setValidWeekFrom(String strVal) {
    return put(VALID_WEEK_FROM, strVal);
  }


  public String setValidWeekFrom(int intVal) {
    return setValidWeekFrom("" + intVal);
  }


  public boolean hasValidWeekTo() {
    return isValidWeek(getValidWeekToStr());
  }

  public String getValidWeekToStr() {
    return getOrDefault(VALID_WEEK_TO, "");
  }

  public int getValidWeekTo() {
    return FennetroConstants.toInteger(getOrDefault(VALID_WEEK_TO, "0"));
  }


  public String setValidWeekTo(String strVal) {
    return put(VALID_WEEK_TO, strVal);
  }


  public String setValidWeekTo(int intVal) {
    return setValidWeekTo("" + intVal);
  }

  /** ISO date */
  public boolean hasValidDateFrom() {
    return getOrDefault(VALID_DATE_FROM, "").length() > 0;
  }

  /** Has both a from and a to date */
  public boolean hasValidDateRange() {
    return hasValidDateFrom() && hasValidDateTo();
  }

  /** ISO date */
  public String getValidDateFrom() {
    return getOrDefault(VALID_DATE_FROM, "");
  }

  public String lookupValidFrom(String isoDate) {
    String year = toYearStr(isoDate);
    // Week numbers take precedence over dates; with neither set the result is "", which every date
    // sorts after.
    if (hasValidWeekFrom()) {
      int week = getValidWeekFrom();
      return  FennetroConstants.getStartIsoDateFromWeekNumber(FennetroConstants.toInteger(year), week);
    }
    else if (hasValidDateFrom()) {
      return getValidDateFromCurr(year);
    }
    return "";
  }

  public String getValidDateFromCurr(String year) {
    return replaceYear(getValidDateFrom(), year);
  }

  public boolean fromSmallerTo() {
    // Plain string comparison of the two stored dates.
    if (!hasValidDateRange())
      return false;
    if (getValidDateFrom().compareTo(getValidDateTo()) < 0)
      return true;
    return false;
  }

  public boolean hasJahreswechsel() {
    if (!hasValidDateRange())
      return false;
    // String comparison, e.g. "20??-11-01" sorts after "20??-02-28", which marks a range crossing
    // the year end.
    if (getValidDateFrom().compareTo(getValidDateTo()) > 0) {
      return true;
    }
    return false;
  }

  private String replaceYear(String date, String year) {
    if (date == null || date.length() == 0)
        return date;
    // Only values holding '?' and at least ten characters get a year: "20??-07-01" with "2024"
    // becomes "2024-07-01"; dates without '?' keep their own year.
    if (date.contains("?") && date.length() >= ISO_DATE_LEN)
      return year + date.substring(4);
    return date;
  }

  /** ISO date */
  public String setValidDateFrom(String strVal) {
    return put(VALID_DATE_FROM, strVal);
  }

  /** ISO date */
  public boolean hasValidDateTo() {
    return getOrDefault(VALID_DATE_TO, "").length() > 0;
  }

  /** ISO date */
  public String getValidDateTo() {
    return getOrDefault(VALID_DATE_TO, "");
  }

  public static String toYearStr(String isoDate) {
    // Uses the first four characters; null or shorter input gives the current year.
    if (isoDate != null && isoDate.length() >= 4) {
      if (isoDate.length() == 4)
        return isoDate;
      return isoDate.substring(0, 4);
    }
    return IsoDateParser.getCurrentYear();
  }

  public static int toYear(String isoDate) {
    return FennetroConstants.toInteger(toYearStr(isoDate));
  }

  public static String stripYear(String isoDate) {
    if (isoDate == null)
      return "";
    // Only ten-character values lose their first five characters, "2024-03-05" becoming "03-05";
    // any other length is returned unchanged.
    if (isoDate.length() == "20??-12-01".length()) {
      return isoDate.substring(5); // strip off "2017-"
    }
    return isoDate;
  }

  protected String lookupValidTo(String isoDate, String from) {
    // If from lies after to, the to date is moved into the following year
    String to = lookupValidTo(isoDate);
    // To values shorter than five characters, including "", are returned unchanged.
    if (from == null || from.length() == 0 || to.length() < 5)
      return to;
    // For from "2024-11-01" and to "2024-02-28" the result is "2025-02-28"; years below 2000 or
    // unparseable ones are left as they are.
    if (from.compareTo(to) > 0) {
      int year = FennetroConstants.toInteger(to.substring(0, 4), -1);
      if (year >= 2000) {
        year += 1;
        to = Integer.toString(year) + to.substring(4);
      }
    }
    return to;
  }

  private String lookupValidTo(String isoDate) {
    String year = toYearStr(isoDate);
    // Mirrors lookupValidFrom: a week end wins over a date end, and neither gives "".
    if (hasValidWeekTo()) {
      int week = getValidWeekTo();
      return  FennetroConstants.getEndIsoDateFromWeekNumber(FennetroConstants.toInteger(year), week);
    }
    else if (hasValidDateTo()) {
      return getValidDateToCurr(year);
    }
    return "";
  }

  public String getValidDateToCurr(String year) {
    return replaceYear(getValidDateTo(), year);
  }


  /** ISO date */
  public String setValidDateTo(String strVal) {
    return put(VALID_DATE_TO, strVal);
  }


  public boolean hasWeekDay() {
    return getWeekDay().length() > 0;
  }

  public String getWeekDay() {
    return ReplaceVariable.replaceAll(getWeekDayRaw(), ";", ",");
  }

  public String getWeekDayRaw() {
    synchronized (dataMap) {
      // Presence decides: an empty sync value hides the plain key.
      if (dataMap.containsKey(WEEK_DAY_SYNC)) {
        return getOrDefault(WEEK_DAY_SYNC, "");
      } else if (dataMap.containsKey(WEEK_DAY)) {
        return getOrDefault(WEEK_DAY, "");
      }
    }
    return "";
  }

  public String setWeekDay(String strVal) {
    // Writes the plain key only if it exists, otherwise the sync key.
    if (containsKey(WEEK_DAY))
      return put(WEEK_DAY, strVal);
    else
      return put(WEEK_DAY_SYNC, strVal);
  }

  public boolean hasWorkingTimeModel() {
    return getWorkingTimeModel("").length() > 0;
  }

  public String getWorkingTimeModel(String defaultVal) {
    synchronized (dataMap) {
      // Key order is sync, plain, then legacy; the first present key wins even if its value is
      // null, which then yields the default.
      if (dataMap.containsKey(WORKING_TIME_MODEL_SYNC)) {
        return getOrDefault(WORKING_TIME_MODEL_SYNC, defaultVal);
      } else if (dataMap.containsKey(WORKING_TIME_MODEL)) {
        return getOrDefault(WORKING_TIME_MODEL, defaultVal);
      } else if (dataMap.containsKey(WORKING_TIME_MODEL_DE)) {
        return getOrDefault(WORKING_TIME_MODEL_DE, defaultVal);
      }
    }
    return defaultVal;
  }

  public String setWorkingTimeModel(String strVal) {
    // The legacy key is never written; without a plain key the value goes to the sync key.
    if (containsKey(WORKING_TIME_MODEL))
      return put(WORKING_TIME_MODEL, strVal);
    else
      return put(WORKING_TIME_MODEL_SYNC, strVal);
  }


  public boolean hasOnCallDuty() {
    return getOnCallDuty("").length() > 0;
  }

  public String getOnCallDuty(String defaultVal) {
    synchronized (dataMap) {
      // Same key order as getWorkingTimeModel: sync, plain, then legacy.
      if (dataMap.containsKey(ON_CALL_DUTY_SYNC)) {
        return getOrDefault(ON_CALL_DUTY_SYNC, defaultVal);
      } else if (dataMap.containsKey(ON_CALL_DUTY)) {
        return getOrDefault(ON_CALL_DUTY, defaultVal);
      } else if (dataMap.containsKey(ON_CALL_DUTY_DE)) {
        return getOrDefault(ON_CALL_DUTY_DE, defaultVal);
      }
      return defaultVal;
    }
  }

  public String setOnCallDuty(String strVal) {
    if (containsKey(ON_CALL_DUTY))
      return put(ON_CALL_DUTY, strVal);
    else
      return put(ON_CALL_DUTY_SYNC, strVal);
  }

  public boolean hasFromH1() {
    return getFromH1Str().length() > 0;
  }

  public String getFromH1Str() {
    return getOrDefault(FROM_H_1, "");
  }

  public double getFromH1() {
    return FennetroConstants.toDouble(getFromH1Str(), 0.0, 2);
  }

  public String setFromH1(String strVal) {
    return put(FROM_H_1, strVal);
  }


  public String setFromH1(float floatVal) {
    return setFromH1("" + floatVal);
  }

  public boolean hasToH1() {
    return getToH1Str().length() > 0;
  }

  public String getToH1Str() {
    return getOrDefault(TO_H_1, "");
  }

  public double getToH1() {
    return FennetroConstants.toDouble(getToH1Str(), 0.0, 2);
  }

  public String setToH1(String strVal) {
    return put(TO_H_1, strVal);
  }


  public String setToH1(float floatVal) {
    return setToH1("" + floatVal);
  }

  public boolean hasPauseMittagFromH1() {
    return getOrDefault(PAUSEM_FROM_H_1, "").length() > 0;
  }


  public String getPauseMittagFromH1Str(String defaultVal) {
    return getOrDefault(PAUSEM_FROM_H_1, defaultVal);
  }

  /** Starts at 12.00 o'clock by default if only the pause duration is set */
  public float getPauseMittagFromH1() {
    // Defaults to "12.00" only when a pause duration is set without a start; otherwise a missing
    // start reads as 0.
    String defaultVal = (hasPauseMittagH1() && !hasPauseMittagFromH1()) ? "12.00" : "0.00";
    return FennetroConstants.toFloat(getPauseMittagFromH1Str(defaultVal), 2);
  }


  public String setPauseMittagFromH1(String strVal) {
    return put(PAUSEM_FROM_H_1, strVal);
  }


  public String setPauseMittagFromH1(float floatVal) {
    return setPauseMittagFromH1("" + floatVal);
  }


  public boolean hasPauseMittagH1() {
    return getOrDefault(PAUSEM_H_1, "").length() > 0;
  }


  public String getPauseMittagH1Str() {
    return getOrDefault(PAUSEM_H_1, "");
  }

  /** Mittag + Vormittag durations */
  public float getPauseH1() {
    // This combined value is what getHour2Range passes as the first period's pause.
    return getPauseVormittagH1() + getPauseMittagH1();
  }

  public float getPauseMittagH1() {
    return FennetroConstants.toFloat(getPauseMittagH1Str(), 0.0f, 2);
  }


  public float getPauseMittagToH1() {
    // End is start plus duration, e.g. a 0.5 pause without a start ends at 12.5.
    if (hasPauseMittagH1())
      return getPauseMittagFromH1() + getPauseMittagH1();
    return 0.0f;
  }


  public String setPauseMittagH1(String strVal) {
    return put(PAUSEM_H_1, strVal);
  }


  public String setPauseMittagH1(float floatVal) {
    return setPauseMittagH1("" + floatVal);
  }


  public boolean hasPauseVormittagH1() {
    return getPauseVormittagH1Str().length() > 0;
  }


  public String getPauseVormittagH1Str() {
    return getOrDefault(PAUSEV_H_1, "");
  }

  /** The morning pause starts at 9 o'clock if one is set */
  public float getPauseVormittagFromH1() {
    // Returns 9 whenever a morning pause duration is set, else 0.
    if (hasPauseVormittagH1())
      return 9;
    return 0.0f;
  }


  public float getPauseVormittagEndH1() {
    if (hasPauseVormittagH1())
      return getPauseVormittagFromH1() + getPauseVormittagH1();
    return 0.0f;
  }


  public float getPauseVormittagH1() {
    return FennetroConstants.toFloat(getPauseVormittagH1Str(), 0.0f, 2);
  }


  public String setPauseVormittagH1(String strVal) {
    return put(PAUSEV_H_1, strVal);
  }


  public String setPauseVormittagH1(float floatVal) {
    return setPauseVormittagH1("" + floatVal);
  }


  public boolean hasDurationH1() {
    return getOrDefault(DURATION_H_1, "").length() > 0;
  }


  public String getDurationH1Str() {
    return getOrDefault(DURATION_H_1, "");
  }

  /** Hours of the first period minus its pauses */
  public double getDurationH1() {
    // With the flag true the stored string is skipped: from 7.5 to 16 with midday 0.5 and morning
    // 0.25 gives 16 - 7.5 - 0.5 - 0.25 = 7.75.
    if (!Regelarbeitszeit.IGNORE_DURATION_STR && hasDurationH1()) {
      return FennetroConstants.toDouble(getDurationH1Str(), 0.0, 2);
    } else if (hasFromH1() && hasToH1()) {
      double dur = getToH1() - getFromH1();
      if (hasPauseMittagH1())
        dur -= getPauseMittagH1();
      if (hasPauseVormittagH1())
        dur -= getPauseVormittagH1();
      return dur;
    }
    // Without both a start and an end the period contributes 0.
    return 0.0;
  }

  public String setDurationH1(String strVal) {
    return put(DURATION_H_1, strVal);
  }

  public double getDayHours() {
    // Sum of both periods, each computed as in getDurationH1 and getDurationH2.
    return getDurationH1() + getDurationH2();
  }

  public boolean hasFromH2() {
    return getFromH2Str().length() > 0;
  }


  public String getFromH2Str() {
    return getOrDefault(FROM_H_2, "");
  }


  public double getFromH2() {
    return FennetroConstants.toDouble(getFromH2Str(), 0.0, 2);
  }


  public String setFromH2(String strVal) {
    return put(FROM_H_2, strVal);
  }


  public boolean hasToH2() {
    return getToH2Str().length() > 0;
  }


  public String getToH2Str() {
    return getOrDefault(TO_H_2, "");
  }


  public double getToH2() {
    return FennetroConstants.toDouble(getToH2Str(), 0.0, 2);
  }


  public String setToH2(String strVal) {
    return put(TO_H_2, strVal);
  }


  public boolean hasPauseH2() {
    return getPauseH2Str().length() > 0;
  }


  public String getPauseH2Str() {
    return getOrDefault(PAUSE_H_2, "");
  }


  public double getPauseH2() {
    return FennetroConstants.toDouble(getPauseH2Str(), 0.0, 2);
  }


  public String setPauseH2(String strVal) {
    return put(PAUSE_H_2, strVal);
  }


  public boolean hasDurationH2() {
    return getDurationH2Str().length() > 0;
  }

  public double getDurationH2() {
    // From 13 to 17 with pause 0.5 gives 3.5; a missing start or end gives 0.
    if (!Regelarbeitszeit.IGNORE_DURATION_STR && hasDurationH2()) {
      return FennetroConstants.toDouble(getDurationH2Str(), 0.0, 2);
    } else if (hasFromH2() && hasToH2()) {
      double dur = getToH2() - getFromH2();
      if (hasPauseH2())
        dur -= getPauseH2();
      return dur;
    }
    return 0.0;
  }


  public String getDurationH2Str() {
    return getOrDefault(DURATION_H_2, "");
  }


  public String setDurationH2(String strVal) {
    return put(DURATION_H_2, strVal);
  }

  public Locale getLocale() {
    // Falls back to the JVM default locale without a manager.
    if (regelarbeitszeitManager != null)
      return regelarbeitszeitManager.getLocale();
    return Locale.getDefault();
  }

  public TimeZone getTimeZone() {
    // The time zone used by getCalendar when parsing dates for weekday checks.
    if (regelarbeitszeitManager != null)
      return regelarbeitszeitManager.getTimeZone();
    return TimeZone.getDefault();
  }

  public boolean hasHolidayCallback() {
    if (regelarbeitszeitManager != null && regelarbeitszeitManager.getHolidayCallback() != null)
      return true;
    return false;
  }

  public I_HolidayCallback getHolidayCallback() {
    // Null without a manager; isHoliday then reports no holidays.
    if (regelarbeitszeitManager != null)
      return regelarbeitszeitManager.getHolidayCallback();
    return null;
  }
  
  public RegelarbeitszeitManager getRegelarbeitszeitManager() {
    return this.regelarbeitszeitManager;
  }

  @Override
  public String toString() {
    // Pretty-printed JSON of the map.
    return toJsonStr(2);
  }


  public static void main(String[] args) {
    // With no map given, setDepartment finds no plain department key and writes the sync key,
    // which the printed JSON shows.
    Regelarbeitszeit rules = new Regelarbeitszeit(null, null);
    rules.setDepartment("WH");
    System.out.println(rules.toJsonStr(2));
  }


  public boolean isDefault() {
    // Always false for this class.
    return false;
  }
}
