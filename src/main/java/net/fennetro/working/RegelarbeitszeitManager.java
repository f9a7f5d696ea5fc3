package net.fennetro.working;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.Hour2Range;
import net.fennetro.util.HourRange;
import net.fennetro.util.I_HolidayCallback;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordered list of Regelarbeitszeit entries. lookup() returns the first entry that matches, so list
 * order decides between overlapping entries.
 */
public class RegelarbeitszeitManager {

    private static Logger log = LoggerFactory.getLogger("RegelarbeitszeitManager");

    /**
     * A LinkedList, so getRegelarbeitszeit(idx) walks the list.
     */
    private List<Regelarbeitszeit> workingHoursList = new LinkedList<Regelarbeitszeit>();
    private final Locale locale;
    private final TimeZone timeZone;
    private I_HolidayCallback holidayCallback;

    /**
     * New instance of Regelarbeitszeit collection. Must be filled with add
     * operation.
     *
     * @param locale
     * @param timeZone
     * @param holidayCallback to detect holidays
     */
    public RegelarbeitszeitManager(Locale locale, TimeZone timeZone, I_HolidayCallback holidayCallback) {
        // Null locale and time zone default to Germany and Europe/Berlin. The static parse methods
        // pass the JVM defaults instead.
        this.locale = locale == null ? Locale.GERMANY : locale;
        this.timeZone = timeZone == null ? TimeZone.getTimeZone("Europe/Berlin") : timeZone;
        this.holidayCallback = holidayCallback;
    }

    /**
     * Takes the id of the first entry. It gives "" when the list is empty.
     */
    public String getPoiUniqueId() {
        if( workingHoursList.size() > 0 ) {
            return workingHoursList.get(0).getPoiUniqueId();
        }
        return "";
    }

    /**
     * Looks up the first Regelarbeitszeit that matches. Ambiguous mappings should be avoided.
     *
     * @param department
     * @param isoDate from what date or time string
     * @param workingTimeModel
     * @param onCallDuty
     * @return matching Regelarbeitszeit, or a default placeholder if none matches
     */
    public synchronized Regelarbeitszeit lookup(String department, String isoDate, String workingTimeModel, String onCallDuty) {
        // First match wins. Holiday entries were put at the front, so they are tried before the
        // weekday entries.
        for( Regelarbeitszeit rzeit : this.workingHoursList ){
            if( rzeit.match(department, isoDate, workingTimeModel, onCallDuty) ){
                log.info("Found Regelzeit "+rzeit.toString());
                return rzeit;
            }
        }
        log.info("Not found Regelzeit for isoDate="+isoDate+" in "+workingHoursList.size()+" poiUniqueId="+getPoiUniqueId()+" POI entries");
        // Never returns null. The placeholder is built anew on every miss and is not added to the
        // list.
        Regelarbeitszeit arb = new DefaultRegelarbeitszeit(department, workingTimeModel, onCallDuty);
        log.warn("No Regelarbeitszeit found, check your POI, using default for (departement: "+department+", isoDate: "+isoDate+", workingTimeModel: "+workingTimeModel+", onCallDuty: "+onCallDuty+"):"+arb.toString());
        return arb;
    }

    /**
     * Holt die Regelarbeitszeit per lookup(), leeres Arbeitszeitmodell wird zur Regelarbeitszeit
     * @param department
     * @param isoDate
     * @param workingTimeModel
     * @param onCallDuty
     * @return Stunden des Tages
     */
    @Deprecated
    public double getDayHours(String department, String isoDate, String workingTimeModel, String onCallDuty) {
        // Empty values are normalised here, before lookup. lookup() itself takes "" as given.
        workingTimeModel = (workingTimeModel==null || workingTimeModel.length()==0) ? RegelarbeitszeitEnum.ARBEITSZEITMODELL_REGEL.getArbeitszeitmodell() : workingTimeModel;
        onCallDuty = (onCallDuty==null || onCallDuty.length()==0) ? "0" : onCallDuty;
        Regelarbeitszeit rzeit = lookup(department, isoDate, workingTimeModel, onCallDuty);
        if( rzeit == null ) {

            return 0;
        }
        return rzeit.getDayHours();
    }

    /**
     * Von/Bis of the matching Regelarbeitszeit
     * @param department
     * @param isoDate from what date or time string
     * @param workingTimeModel empty means Regelarbeitszeit
     * @param onCallDuty empty means "0"
     * @param forHolidayCallback
     * @return Von/Bis
     */
    public Hour2Range getVonBis(String department, String isoDate, String workingTimeModel, String onCallDuty, HourRange forHolidayCallback) {
        workingTimeModel = (workingTimeModel==null || workingTimeModel.length()==0) ? RegelarbeitszeitEnum.ARBEITSZEITMODELL_REGEL.getArbeitszeitmodell() : workingTimeModel;
        onCallDuty = (onCallDuty==null || onCallDuty.length()==0) ? "0" : onCallDuty;
        // The normalised values are passed both to lookup and to the entry found.
        Regelarbeitszeit rzeit = lookup(department, isoDate, workingTimeModel, onCallDuty);
        return rzeit.getVonBis(department, isoDate, workingTimeModel, onCallDuty, forHolidayCallback);
    }


    public String toJsonStr() {
        return toJsonStr(0);
    }

    /**
     * Add only single objects. Holiday entries (weekday 8) go to the front.
     * @param rzeit
     */
    public synchronized void addRegelarbeitszeit(Regelarbeitszeit rzeit) {
        // A null entry is ignored without notice.
        if( rzeit == null ){
            return; //Nicht eintragen
        }
        // Weekday 8 is the holiday code, as in toWeekDayCalendar. Each new holiday entry goes
        // before earlier ones; other entries keep insertion order.
        if( rzeit.matchesWeekday(8) ){
            workingHoursList.add(0, rzeit);
        } else {
            workingHoursList.add(rzeit);
        }
    }

    public synchronized int size() {
        return workingHoursList.size();
    }

    public synchronized Regelarbeitszeit getRegelarbeitszeit(final int idx) {
        // Only indexes past the end give null. A negative index reaches LinkedList.get and throws
        // IndexOutOfBoundsException.
        if( idx >= workingHoursList.size() ){
            return null;
        }
        return workingHoursList.get(idx);
    }

    public synchronized void clear() {
        this.workingHoursList.clear();
    }

    public synchronized Regelarbeitszeit[] getRegelarbeitszeitArr() {
        // A snapshot array. Later list changes do not show in it, but the entries are the same
        // objects.
        return workingHoursList.toArray(new Regelarbeitszeit[workingHoursList.size()]);
    }

    /**
     * Build list of regelarbeitszeit in json format.
     */
    public String toJsonStr(int jsonIndentFactor) {
        return toJsonArrayGson_(jsonIndentFactor);
    }

    /**
     * Approach with Gson
     */
    private synchronized String toJsonArrayGson_(int jsonIndentFactor) {
        // Any factor above 0 only switches on pretty printing, which indents with Gson's fixed two
        // spaces. Factors 2 and 4 give the same output.
        GsonBuilder builder = jsonIndentFactor > 0 ?
                new GsonBuilder().setPrettyPrinting()
                : new GsonBuilder()
                ;
        Gson gson = builder.create();
        JsonArray jbdarr = new JsonArray();
        for( Regelarbeitszeit rzeit : workingHoursList ){
            jbdarr.add(rzeit.toGsonObject());
        }
        return gson.toJson(jbdarr);
    }

    /**
     * Approach with JsonOrg
     */
    public synchronized JSONArray toJsonArrayJsonOrg_() {
        JSONArray jbdarr = new JSONArray();
        for( Regelarbeitszeit rzeit : workingHoursList ){
            jbdarr.put(rzeit.toJsonOrgObject());
        }
        return jbdarr;
    }

    public synchronized void updateWith(final GpsDatas datas) {
        // The list is cleared before the null check, so a null argument leaves the manager empty.
        this.workingHoursList.clear();
        if( datas == null ){
            return;
        }
        List<GpsData> gpsDatas = datas.getGpsDataList();
        for( GpsData gdata : gpsDatas ){
            // Nothing is added here; the list is filled only through what Regelarbeitszeit.parse
            // does with this manager.
            Regelarbeitszeit.parse(gdata, this);
        }
    }

    /**
     * Parses list of GpsData into list of Regelarbeitszeiten.
     *
     * @param datas
     * @return new instance of Regelarbeitszeit collection
     */
    public static RegelarbeitszeitManager parse(final GpsDatas datas) {
        // Uses the JVM default locale and time zone and has no holiday callback, so holiday checks
        // later return false.
        return parse(Locale.getDefault(), TimeZone.getDefault(), null, datas);
    }

    /**
     * @param datasJson to create gpsDatas
     * @return new instance of Regelarbeitszeit collection. Without holiday
     * support
     */
    public static RegelarbeitszeitManager parseJsonGpsDatas(String datasJson) {
        GpsDatas gpsDatas = GpsDatas.parseFromJson(datasJson);
        return parse(Locale.getDefault(), TimeZone.getDefault(), null, gpsDatas);
    }

    /**
     * Json format without holiday support
     *
     * @param localeStr
     * @param timezoneStr
     * @param gpsDatasJson
     * @return workingHourList
     */
    public static RegelarbeitszeitManager parseJsonGpsDatas(String localeStr, String timezoneStr, String gpsDatasJson) {
        GpsDatas gpsDatas = GpsDatas.parseFromJson(gpsDatasJson);
        return parse(FennetroConstants.toLocale(localeStr), FennetroConstants.toTimezone(timezoneStr), null, gpsDatas);
    }

    /**
     * Json format with holidayCallback
     *
     * @param localeStr locale or null or default
     * @param timezoneStr
     * @param holidayCallback callback to detect holidays
     * @param gpsDatasJson datas as json
     * @return workingHourList
     */
    public static RegelarbeitszeitManager parseJsonGpsDatas(String localeStr, String timezoneStr, I_HolidayCallback holidayCallback, String gpsDatasJson) {
        GpsDatas gpsDatas = GpsDatas.parseFromJson(gpsDatasJson);
        return parse(FennetroConstants.toLocale(localeStr,
                Locale.getDefault()), FennetroConstants.toTimezone(timezoneStr), holidayCallback, gpsDatas);
    }

    /**
     * Converts the GpsDatas into a collection of working hours.
     * The holiday detection function is available too.
     *
     * @param locale
     * @param timeZone
     * @param holidayCallback
     * @param datas
     * @return instance of Regelarbeitszeit
     */
    public static RegelarbeitszeitManager parse(final Locale locale,
            final TimeZone timeZone,
            final I_HolidayCallback holidayCallback,
            final GpsDatas datas) {
        RegelarbeitszeitManager rarb = new RegelarbeitszeitManager(locale, timeZone, holidayCallback);
        rarb.updateWith(datas);
        return rarb;
    }

    public static RegelarbeitszeitManager parseJson(
            final String anyFormat, I_HolidayCallback holidayCallback) {
        return parseJsonGson(anyFormat, holidayCallback);
    }

    private static RegelarbeitszeitManager parseJsonGson(
            final String anyFormat, I_HolidayCallback holidayCallback) {
        final RegelarbeitszeitManager work;
        try {
            // Each JSON object in the array arrives as a LinkedTreeMap. Any other input makes an
            // exception that the catch turns into FennetroRtException. This includes a non-array,
            // array elements that are not objects, or an empty string, for which fromJson returns
            // null.
            ArrayList<LinkedTreeMap> arr = new Gson().fromJson(anyFormat, ArrayList.class);
            work = new RegelarbeitszeitManager(Locale.getDefault(), TimeZone.getDefault(), holidayCallback);
            Iterator<LinkedTreeMap> it = arr.iterator();
            while( it.hasNext() ){
                LinkedTreeMap trmap = it.next();
                Regelarbeitszeit rzeit = new Regelarbeitszeit(trmap, work);
                work.addRegelarbeitszeit(rzeit);
            }
        } catch (Throwable ex) {
            log.error("Wrong JSON GSON: "+ex.toString());
            throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR, "Wrong JSON-GSON data is not valid: " + anyFormat);
        }
        return work;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public I_HolidayCallback getHolidayCallback() {
        return holidayCallback;
    }

    public void setHolidayCallback(I_HolidayCallback holidayCallback) {
        this.holidayCallback = holidayCallback;
    }

    /**
     * Calendar instance
     *
     * @param isoDate
     * @return current calendar if not set
     */
    public Calendar getCalendar(String isoDate) {
        // When IsoDateParser yields null, the current date is used, so the weekday checks below
        // then answer for today.
        Calendar current = IsoDateParser.getCalendar(isoDate, this.getTimeZone().getID());
        return current == null ? IsoDateParser.getCurrentCalendar() : current;
    }

    /**
     * Is Friday
     *
     * @param isoDate
     * @return true if friday
     */
    public boolean isFriday(String isoDate) {
        // Calendar numbers weekdays from Sunday 1 to Saturday 7.
        return ( getCalendar(isoDate).get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY );
    }

    /**
     * Is Saturday
     *
     * @param isoDate
     * @return true if Saturday
     */
    public boolean isSaturday(String isoDate) {
        return ( getCalendar(isoDate).get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY );
    }

    /**
     * Is Sunday
     *
     * @param isoDate
     * @return true if Sunday
     */
    public boolean isSunday(String isoDate) {
        return ( getCalendar(isoDate).get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY );
    }

    /**
     * Sa or So
     *
     * @param isoDate
     * @return true if saturday or sunday
     */
    public boolean isWeekend(String isoDate) {
        Calendar c = getCalendar(isoDate);
        return ( c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY );
    }

    /**
     * Gets just what you need
     *
     * @param isoDate
     * @return Calendar.DAY_OF_WEEK
     */
    public int getWeekDay(String isoDate) {
        return getCalendar(isoDate).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Get day of week like 'Monday'
     *
     * @param isoDate
     * @param isLong
     * @return Long or short name of the weekday
     */
    public String getDayName(String isoDate, boolean isLong) {
        int maxLong = isLong ? Calendar.LONG : Calendar.SHORT;
        return getCalendar(isoDate).getDisplayName(Calendar.DAY_OF_WEEK, maxLong, getLocale());
    }

    /**
     * Get month of day-Part like 'November'
     *
     * @param isoDate
     * @param isLong
     * @return Long or short name from current month
     */
    public String getMonthName(String isoDate, boolean isLong) {
        int maxLong = isLong ? Calendar.LONG : Calendar.SHORT;
        return getCalendar(isoDate).getDisplayName(Calendar.MONTH, maxLong, getLocale());
    }

    /**
     * True if it is a holiday set
     *
     * @param isoDate or DateTime string
     * @return true if date has entry in holiday list. True on 24.12. and
     * Silvester
     */
    public boolean isHolidayTVoeD(String isoDate) {
        if( isoDate == null ){
            return false;
        }
        // Checked before the callback as a substring, so any date or date-time containing "-12-24"
        // or "-12-31" counts, even with no callback set.
        if( isoDate.contains("-12-24") || isoDate.contains("-12-31") ){
            log.info(isoDate + " nach TVöD Dienstfrei und wie Sonntag zu behandeln");
            return true;
        }
        I_HolidayCallback hbc = getHolidayCallback();
        if( hbc != null ){
            String hd = hbc.getHolidayName(isoDate);
            // A null or empty name means no holiday.
            return hd != null && hd.length() > 0;
        }
        log.error("For '" + isoDate + "' there is no holiday calculus possible without holidayCallback handle");
        return false;
    }

    /**
     * Use it just for holiday
     *
     * @param isoDate or DateTime string
     * @return true if the holiday callback names a holiday
     */
    public boolean isHoliday(String isoDate) {
        if( isoDate == null ){
            return false;
        }
        I_HolidayCallback hbc = getHolidayCallback();
        if( hbc != null ){
            String ret = hbc.getHolidayName(isoDate);
            // A null or empty name means no holiday.
            return ret != null && ret.length() > 0;
        }
        log.error("For '" + isoDate + "' there is no holiday calculus possible without holidayCallback handle");
        return false;
    }

    /**
     * Mo-Fr, holidays are not considered
     *
     * @param isoDate
     * @return true if not saturday or sunday
     */
    public boolean isWerktag(String isoDate) {
        // A holiday that falls Monday to Friday still counts as a Werktag here.
        return ! isWeekend(isoDate);
    }

    /**
     * Monday to Thursday.
     */
    public boolean isMoBisDo(String isoDate) {
        return isWerktag(isoDate) && ! isFriday(isoDate);
    }

    public static String getWeekDayListItemStr() {
        return getWeekDayPoiListItemManager().toListCsv();
    }

    /**
     * Dynamischer KeyValue text generator without hardcoded Dropdownvalues
     *
     * @param fromCsvCol
     * @return
     */
    public static String getWeekDayLabel(String fromCsvCol) {
        // fromCsvCol is ignored. The label is always "Wochentag".
        return "Wochentag";
    }
    /**
     * Dynamischer KeyValue text generator without hardcoded Dropdownvalues
     */
    public static String getWeekDayListItemJsonArrayStr(int jsonIndentFactor) {
        return getWeekDayPoiListItemManager().toJsonArrayStr(jsonIndentFactor);
    }

    /**
     * @return weekday list items including the holiday entry
     */
    public static PoiListItemManager getWeekDayPoiListItemManager() {
        PoiListItemManager ret = new PoiListItemManager();
        // The values "2" to "8" equal the Calendar.DAY_OF_WEEK number of each day (Sunday "1") and
        // 8 for the holiday. These are the same numbers toWeekDayCalendar returns.
        ret.addPoiListItem(new PoiListItem("Mo", "Mo", "", "", "Montag", "2", 1));
        ret.addPoiListItem(new PoiListItem("Tu", "Di", "", "", "Dienstag", "3", 2));
        ret.addPoiListItem(new PoiListItem("We", "Mi", "", "", "Mittwoch", "4", 3));
        ret.addPoiListItem(new PoiListItem("Th", "Do", "", "", "Donnerstag", "5", 4));
        ret.addPoiListItem(new PoiListItem("Fr", "Fr", "", "", "Freitag", "6", 5));
        ret.addPoiListItem(new PoiListItem("Sa", "Sa", "", "", "Samstag", "7", 6));
        ret.addPoiListItem(new PoiListItem("Su", "So", "", "", "Sonntag", "1", 7));
        ret.addPoiListItem(new PoiListItem("Ho", "Feiertag", "", "", "Feiertag", "8", 8));
        return ret;
    }


    /**
     * Convert an englisch two-letter day abbrevation or german weekday to Calendar.DAY_OF_WEEK
     *
     * @param weekdaykey
     * @return Calendar.DAY_OF_WEEK, or 8 for holiday
     */
    public static int toWeekDayCalendar(String weekdaykey) {
        if( weekdaykey == null || weekdaykey.length() == 0 ){
            throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "no calendar day given");
        }
        // A one-character key counts as a number when toInteger yields 0 or more. Any such number
        // is returned unchanged; otherwise the name checks below run.
        if( weekdaykey.length() == 1 ){
            int shortyKey = FennetroConstants.toInteger(weekdaykey, -99);
            if( shortyKey >= 0 ){
                return shortyKey;
            }
        }
        //Rest is string
        if( weekdaykey.equalsIgnoreCase("Mo") ){
            return Calendar.MONDAY;
        }
        if( weekdaykey.equalsIgnoreCase("Tu") || weekdaykey.equalsIgnoreCase("Di") ){
            return Calendar.TUESDAY;
        }
        if( weekdaykey.equalsIgnoreCase("We") || weekdaykey.equalsIgnoreCase("Mi") ){
            return Calendar.WEDNESDAY;
        }
        if( weekdaykey.equalsIgnoreCase("Th") || weekdaykey.equalsIgnoreCase("Do") ){
            return Calendar.THURSDAY;
        }
        // "Fr" and "Sa" are the same in German and English.
        if( weekdaykey.equalsIgnoreCase("Fr") ){ //de FR, en FR
            return Calendar.FRIDAY;
        }
        if( weekdaykey.equalsIgnoreCase("Sa") ){ //de SA, en SA
            return Calendar.SATURDAY;
        }
        if( weekdaykey.equalsIgnoreCase("Su") || weekdaykey.equalsIgnoreCase("So") ){ //de SO, en SU
            return Calendar.SUNDAY;
        }
        // Same holiday code 8 as in addRegelarbeitszeit and the weekday list.
        if( weekdaykey.equalsIgnoreCase("Ho") || weekdaykey.equalsIgnoreCase("Fe") ){ //Feiertag
            return 8;
        }
        // Anything else throws, including full names such as "Montag".
        throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Illegal weekday '" + weekdaykey + "' given");
    }

    @Override
    public String toString() {
        return toJsonStr(2);
    }

    public static void main(String[] args) {
        // "[]" gives an empty manager, which prints "[]".
        RegelarbeitszeitManager tm = RegelarbeitszeitManager.parseJson("[]", null);
        System.out.println(tm.toJsonStr());
    }

}
