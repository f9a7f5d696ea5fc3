package net.fennetro.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One calendar day, parsed in UTC, with holiday lookups inherited from HolidayCallbackImpl.
 */
public class DayHelper extends HolidayCallbackImpl {
	private Calendar calendar;
	private static Logger log = LoggerFactory.getLogger("DayHelper");

	public DayHelper(String languageId, String isoDateStr) {
		super(languageId);
		setIsoDate(isoDateStr);
	}

	/**
	 * List including boundaries
	 * 
	 * @param isoDateStrFrom
	 * @param isoDateStrTo
	 * @return empty list if isoDateStrFrom is empty
	 */
	public static List<DayHelper> getRange(String languageId, String isoDateStrFrom, String isoDateStrTo) {

		List<DayHelper> res = new ArrayList<>();

		// Europe/Berlin is passed as the fallback zone. The zone is used only to step through the
		// days.
		String tz = FennetroConstants.toTimeZoneIdFromLanguageCountry(languageId, "Europe/Berlin");
		// check params
		if (isoDateStrFrom == null || isoDateStrFrom.length() == 0) {
			return res;
		}
		// The first day is added before the to-date is checked or either string is trimmed.
		res.add(new DayHelper(languageId, isoDateStrFrom));
		if (isoDateStrTo == null || isoDateStrTo.length() == 0) {
			return res;
		}
		isoDateStrFrom = isoDateStrFrom.trim();
		isoDateStrTo = isoDateStrTo.trim();
		// Plain string comparison. When to is not after from, only the first day is returned.
		if (isoDateStrFrom.compareTo(isoDateStrTo) >= 0) {
			return res;
		}

		Calendar calFrom = IsoDateParser.getCalendar(isoDateStrFrom, tz);
		// The end date goes through the same parser and formatter, so it compares equal to the
		// generated day strings.
		String isoDateStrToCal = IsoDateParser.getIsoDateStr(IsoDateParser.getCalendar(isoDateStrTo, tz));
		String isoDateStr = null;
		do {
			calFrom.add(Calendar.DAY_OF_YEAR, 1);
			isoDateStr = IsoDateParser.getIsoDateStr(calFrom);
			res.add(new DayHelper(languageId, isoDateStr));
			if (isoDateStr.equals(isoDateStrToCal)) {
				return res;
			}
		} while (res.size() <= 365); // limit endless loops

		log.error("Unexpected huge time range, stopped isoDateStrFrom=" + isoDateStrFrom + " to " + isoDateStrTo);
		return res;

	}

	public String getHolidayName() {

		return getHolidayName(getIsoDateStr() , getLocale());
	}

	public String getHolidayName(Locale locale) {

		return getHolidayName(getIsoDateStr() , locale);
	}

	/**
	 * The Sunday test avoids a holiday lookup on other days. Names are compared in English.
	 */
	public boolean isEasterSunday() {
		if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			return false;
		}
		return "Easter".equals(getHolidayName(getIsoDateStr() , Locale.ENGLISH));
	}

	public boolean isWhitSunday() {
		if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			return false;
		}
		return "Whit Sunday".equals(getHolidayName(getIsoDateStr() , Locale.ENGLISH));
	}

	public boolean isHoliday() {
		return holidayManager.isHoliday(calendar, getState());
	}

	public boolean isSaturday() {
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
	}

	public boolean isSunday() {
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}

	public boolean isWeekend() {
		boolean isSat = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
		boolean isSun = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
		return isSat || isSun;
	}

	public boolean isMondayToThursday() {
		return isMondayToThursday(false);
	}

	public boolean isMondayToThursdayWorkingDay() {
		return isMondayToThursday(true);
	}

	/**
	 * When onlyIfWorkingDay is set, a holiday gives false before the weekday is checked.
	 */
	public boolean isMondayToThursday(boolean onlyIfWorkingDay) {
		if (onlyIfWorkingDay && isHoliday()) {
			return false;
		}
		int d = calendar.get(Calendar.DAY_OF_WEEK);
		if (d >= Calendar.MONDAY && d <= Calendar.THURSDAY) {
			return true;
		}
		return false;
	}

	/**
	 * @return Monday to Friday
	 */
	public boolean isMondayToFriday() {
		int d = calendar.get(Calendar.DAY_OF_WEEK);
		if (d >= Calendar.MONDAY && d <= Calendar.FRIDAY) {
			return true;
		}
		return false;
	}

	/**
	 * True iff (not holiday and (monday or tuesday or ... or friday))
	 */
	public boolean isWorkingday() {
		if (isHoliday()) {
			return false;
		}

		int d = calendar.get(Calendar.DAY_OF_WEEK);
		if (d >= Calendar.MONDAY && d <= Calendar.FRIDAY) {
			return true;
		}
		return false;
	}

	public boolean isFridayWorkingDay() {
		return isFriday(true);
	}

	public boolean isFreitag() {
		return isFriday(false);
	}

	public boolean isFriday(boolean onlyIfWorkingDay) {
		if (onlyIfWorkingDay && isHoliday()) {
			return false;
		}
		return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? true : false;
	}

	/**
	 * Derived from the language id with Europe/Berlin as the fallback. The stored calendar stays
	 * in UTC regardless.
	 */
	public String getTimezoneStr() {
		String tz = FennetroConstants.toTimeZoneIdFromLanguageCountry(getLanguageId(), "Europe/Berlin");
		return tz;

	}

	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone(getTimezoneStr());
	}

	/**
	 * Always parsed in UTC, so the weekday is that of the date string itself.
	 */
	public void setIsoDate(String isoDateStr) {
		this.calendar = IsoDateParser.getCalendar(isoDateStr, "UTC");
	}

	public String getIsoDateStr() {
		return IsoDateParser.getIsoDateStr(calendar);
	}

	public String getDayStr(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
	}

	/**
	 * IGNORES holidays etc.
	 * 
	 * @param startTimeStr    legal time string
	 * @param endTimeStr      legal time string
	 * @param legalPauseTimeStr legal time string
	 * @return duration minus pause in hours and fraction of hour, never negative
	 */

	//@formatter:off
	public static double getDuration(String startTimeStr, String endTimeStr, String legalPauseTimeStr) {
		 // The pause string defaults to 0.0 and the result is clamped at 0. 8:00 to 17:00 with a
		 // 1:00 pause gives 8.0.
		 double res = getDuration(startTimeStr, endTimeStr) -
		              FennetroConstants.timeToDouble(legalPauseTimeStr, /*db/default*/0.0);
	     if (res < 0) {
	    	 res = 0;
	     }
	     return res;
	}
	//@formatter:on

	/**
	 * IGNORES holidays etc. pause=0.
	 * 
	 * @param startTimeStr legal time string
	 * @param endTimeStr   legal time string
	 * @return duration as hours and fraction of hour. E.g. 8.5 hours. If end equals
	 *         start, return value will be 0
	 */

	//@formatter:off
	public static double getDuration(String startTimeStr, String endTimeStr) {
		// Null or equal strings give 0 without parsing. -1.0 marks an unparseable time, which the
		// double version turns into 0.
		if (startTimeStr == null || endTimeStr == null) {
			return 0.0;
		}
		if (startTimeStr.equals(endTimeStr)) {
			return 0.0;
		}
		return getDuration(FennetroConstants.timeToDouble(startTimeStr, /*db/default*/-1.0),
				           FennetroConstants.timeToDouble(endTimeStr  , /*db/default*/-1.0));
	}

	/**
	 * IGNORES holidays etc.
	 * 
	 * @param startTime time in hours (e.g. 8.5 for 8:30)
	 * @param endTime time in hours (e.g. 17.25 for 17:15)
	 * @param legalPauseTimeStr pause in hours, subtracted if positive
	 * @return duration minus pause in hours and fraction of hour, never negative
    */

	//@formatter:off
	public static double getDuration(double startTime, double endTime, double legalPauseTimeStr) {
		double res = getDuration(startTime, endTime);
		if (legalPauseTimeStr > 0.0) {
			res -= legalPauseTimeStr;
		}
	     if (res < 0) {
	    	 res = 0;
	     }
	     return res;
	}
	//@formatter:on

	/**
	 * IGNORES holidays etc.
	 * 
	 * @param startTimeAm    legal time string
	 * @param endTimeAm      legal time string
	 * @param startTimePm    legal time string
	 * @param endTimePm      legal time string
	 * @param legalPauseTimeStr legal time string
	 * @return duration minus pause in hours and fraction of hour, never negative
	 */

	//@formatter:off
	public static double getDuration(String startTimeAm, String endTimeAm,
									 String startTimePm, String endTimePm,
			                         String legalPauseTimeStr) {
		return getDuration(startTimeAm, endTimeAm, startTimePm, endTimePm,
				           new DoubleValueHolder(FennetroConstants.timeToDouble(legalPauseTimeStr, /*db/default*/0.0)));		 
	}
	//@formatter:on

	//@formatter:off
	public static double getDuration(
			                String startTimeAm, String endTimeAm,
			                String startTimePm, String endTimePm, DoubleValueHolder legalPause) {
		// This is the overlap of the two ranges, not their sum. legalPause must not be null.
		double hourRange = getDuration(startTimeAm, endTimeAm, startTimePm, endTimePm);
		// Uses up the pause carried in the holder. With 4.0 hours and a 0.5 pause it returns 3.5
		// and sets the holder to 0. With 0.5 hours and a 1.0 pause it returns 0 and leaves 0.5 in
		// the holder for the next call.
		if (hourRange >= legalPause.value) {
			double realHours = (hourRange - legalPause.value);
			legalPause.value = 0;
			return realHours;
		}
		legalPause.value -= hourRange;
	    return 0;
	}
	//@formatter:on

	//@formatter:off
	public static double getDuration(
			double startTimeAm, double endTimeAm,
			double startTimePm, double endTimePm,
			double legalPauseTimeStr) {
		double res = getDuration(startTimeAm, endTimeAm, startTimePm, endTimePm);
		if (legalPauseTimeStr > 0.0) {
			res -= legalPauseTimeStr;
		}
	     if (res < 0) {
	    	 res = 0;
	     }
	     return res;

	}
	//@formatter:on

	/**
	 * IGNORES holidays etc.
	 * 
	 * @param startTimeAm legal time string
	 * @param endTimeAm   legal time string
	 * @param startTimePm legal time string
	 * @param endTimePm   legal time string
	 * @return overlap of both time ranges as hours and fraction of hour
	 */

	//@formatter:off
	public static double getDuration(String startTimeAm, String endTimeAm,
			                         String startTimePm, String endTimePm) {
		if (startTimeAm == null || endTimeAm == null || startTimePm == null || endTimePm == null) {
			return 0.0;
		}
		if (startTimeAm.equals(endTimeAm)) {
			return 0.0;
		}
		if (startTimePm.equals(endTimePm)) {
			return 0.0;
		}
		return getDuration(FennetroConstants.timeToDouble(startTimeAm, /*db/default*/-1.0),
				           FennetroConstants.timeToDouble(endTimeAm, /*db/default*/-1.0),
				           FennetroConstants.timeToDouble(startTimePm, /*db/default*/-1.0),
				           FennetroConstants.timeToDouble(endTimePm, /*db/default*/-1.0));
	}
	//@formatter:on

	/**
	 * IGNORES holidays etc.
	 * 
	 * @param startTime time in hours (e.g. 8.5 for 8:30)
	 * @param endTime time in hours (e.g. 17.25 for 17:15). If endTime &lt; startTime it is assumed to be next day
	 * @return duration as hours and fraction of hour. e.g. 8.75 for 8:30 - 17:15. 0 if a value is -1
    */

	//@formatter:off
	public static double getDuration(double startTime, double endTime) {		

		// -1.0 is the marker for an unparseable time.
		if (startTime == -1.0 || endTime == -1.0) {
			return 0.0;
		}
		  
		// An end before the start lies on the next day: 22.0 to 6.0 gives 8.0.
		if (startTime > endTime) {
			endTime += 24.0;
		} 
		
		// Still true only when the start exceeds the end by more than 24 hours.
		if (startTime > endTime) {
			return 0.0;
		}
		                          
		return (endTime - startTime);
	}

	/**
	 * IGNORES holidays etc.
	 * Overlap of startTime..endTime with rangeStart..rangeEnd. An end before its
	 * start is taken to lie on the next day.
	 * 
	 * @param startTime  time in hours (e.g. 8.5 for 8:30)
	 * @param endTime    time in hours
	 * @param rangeStart time in hours
	 * @param rangeEnd   time in hours
	 * @return overlap in hours, 0 if a value is -1 or nothing overlaps
	 */

	//@formatter:off
	public static double getDuration(double startTime, double endTime, double rangeStart, double rangeEnd) {
		if (startTime == -1.0 || endTime == -1.0 || rangeStart == -1.0 || rangeEnd == -1.0) {
			return 0.0;
		}
		// range wraps past midnight and covers both ends of the time span
		if (startTime < rangeStart && endTime > rangeEnd && startTime < endTime
				&& rangeStart > rangeEnd && startTime < rangeEnd) {
			double overlap = rangeEnd - startTime + (endTime - rangeStart);
			if (overlap > 0.0001) {
				return overlap;
			}
		}
		if (startTime > endTime) {
			if (rangeStart <= rangeEnd) {
				return getDuration(startTime, 24.0, rangeStart, rangeEnd) + getDuration(0.0, endTime, rangeStart, rangeEnd);
			}
			endTime += 24.0;
		}
		// The wrapped range is moved onto one axis as rangeStart..rangeEnd+24. A span starting
		// before the old rangeEnd shifts a day so it lines up with the morning part: span 1..3
		// with range 22..6 becomes 25..27 inside 22..30, giving 2.
		if (rangeStart > rangeEnd) {
			if (startTime < rangeEnd) {
				startTime += 24.0;
				endTime += 24.0;
			}
			rangeEnd += 24.0;
		}
		// Spans that only touch the range at a single point count as no overlap.
		if (endTime <= rangeStart) {
			return 0.0;
		}
		if (startTime >= rangeEnd) {
			return 0.0;
		}
		if (startTime >= rangeStart && endTime <= rangeEnd) {
			return endTime - startTime;
		}
		if (startTime <= rangeStart && endTime >= rangeEnd) {
			return rangeEnd - rangeStart;
		}
		// From here on the span sticks out at exactly one end of the range.
		if (startTime > rangeStart) {
			return rangeEnd - startTime;
		}
		if (endTime > rangeEnd) {
			return rangeEnd - startTime;
		}
		if (endTime < rangeEnd) {
			return endTime - rangeStart;
		}
		return 0.0;
	}
	//@formatter:on

	@Override
	public String toString() {
		return "day=" + getIsoDateStr() + ",lang=" + getLanguageId() + ",tz=" + getTimezoneStr();
	}

}
