/*
 * Moves UTC timestamps forward by WEEK_ROLLOVER when their year lies more than YEARS_IN_PAST years
 * before the current year, and returns all others untouched. One pair of methods handles ISO "T"
 * strings and the other compact digit strings, each with an overload that reads the current time
 * itself.
 */
package net.fennetro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeekRollover {

	private static Logger log = LoggerFactory.getLogger(WeekRollover.class);

	/** 1024 weeks in milliseconds */
	public static final long WEEK_ROLLOVER = 619315200000L;
	/**
	 * The year gap must exceed this value: a gap of 19 passes and 18 does not, and a passing
	 * timestamp moves forward 1024 weeks, that is 7168 days.
	 */
	public final static int YEARS_IN_PAST = 18;

	/**
	 * Both formatters are shared and set to UTC in the static block. Each use is locked on
	 * utcFmtT, since SimpleDateFormat is not thread-safe.
	 */
	public final static SimpleDateFormat utcFmtT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	public final static SimpleDateFormat utcFmtCompactT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	static {
		utcFmtT.setTimeZone(TimeZone.getTimeZone("UTC"));
		utcFmtCompactT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Shifts a compact timestamp lying more than YEARS_IN_PAST years back by WEEK_ROLLOVER.
	 */
	public final static String fixWeekRolloverCompact(String sentTimeT) {
		return fixWeekRolloverCompact(IsoDateParser.getCurrentUTCTimestampCompact(), sentTimeT);
	}
	public final static String fixWeekRolloverCompact(String nowT, String sentTimeT) {
		if (sentTimeT == null || sentTimeT.length() < 5) {
			return sentTimeT;
		}
		if (nowT == null || nowT.length() < 5) {
			return nowT;
		}
		// Only the first four characters are compared, so the year alone decides, not the month or
		// day.
		int yearNow = FennetroConstants.toInteger(nowT.substring(0, 4), 0);
		int yearSent = FennetroConstants.toInteger(sentTimeT.substring(0, 4), 0);

		if ((yearNow - yearSent) > YEARS_IN_PAST) {
			long timeMillis = IsoDateParser.getCalendarCompact(sentTimeT, 0).getTime().getTime();
			timeMillis += WEEK_ROLLOVER;
			String dateStr = null;
			synchronized (utcFmtT) {
				dateStr = utcFmtCompactT.format(timeMillis);
			}
			sentTimeT = dateStr;
		}
		return sentTimeT;
	}

	public final static String fixWeekRollover(String nowT, String sentTimeT) {
		if (sentTimeT == null || sentTimeT.length() < 5) {
			return sentTimeT;
		}
		if (nowT == null || nowT.length() < 5) {
			return nowT;
		}
		int yearNow = FennetroConstants.toInteger(nowT.substring(0, 4), 0);
		int yearSent = FennetroConstants.toInteger(sentTimeT.substring(0, 4), 0);

		if ((yearNow - yearSent) > YEARS_IN_PAST) {
			long timeMillis = IsoDateParser.parse(sentTimeT).getTime();
			timeMillis += WEEK_ROLLOVER;
			String dateStr = null;
			synchronized (utcFmtT) {
				dateStr = utcFmtT.format(timeMillis);
			}
			// The pattern has no zone field, so "Z" is appended to mark UTC.
			dateStr += "Z";
			sentTimeT = dateStr;
		}
		return sentTimeT;
	}

	public static String fixWeekRollover(String sentTimeT) {
		return fixWeekRollover(IsoDateParser.getCurrentUTCTimestampT(), sentTimeT);
	}
	
	/**
	 * Prints and returns the difference in milliseconds between two sample timestamps.
	 */
	public final static long labk_v50() {
		// The two sample instants lie 7168 days less 595 ms apart, so the result is 619315199405.
		Date d1 = IsoDateParser.parse("2019-08-18T20:07:05Z");
		Date d2 = IsoDateParser.parse("2000-01-02T20:07:05.595Z");
		long diff = d1.getTime() - d2.getTime();
		System.out.println("diff = " + diff);
		return diff;
	}
	
	/**
	 * Invoke: java net.fennetro.util.WeekRollover
	 */
	public static void main(String[] args) {
		// Subtracting one rollover leaves -595, showing the samples are 1024 weeks apart except
		// for the fractional second.
		long diff = labk_v50() - WeekRollover.WEEK_ROLLOVER;
		System.out.println("diff = " + diff + "millis");
		System.out.println("2000-05-18T19:18:27Z --> " + fixWeekRollover("2000-05-18T19:18:27Z"));
	}

}
