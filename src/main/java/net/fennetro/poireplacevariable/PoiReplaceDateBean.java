/*
 * Wraps a Calendar and renders it as date, time or timestamp text, or as epoch millis, for
 * variable replacement. createFromWellknownKey picks the source from the key id: the current time,
 * the POI's UTC timestamp, or a parsed POI info value. getUTC, setLocale and add change this
 * instance and return it, so they can be chained before a formatting getter is called. Each string
 * getter returns an empty string bean when the calendar is null, and returns asString() output
 * instead of the locale format when the options enable numeric sorting checks. The time zone and
 * locale come from this bean's UTC flag and locale string, otherwise from the resolver.
 */
package net.fennetro.poireplacevariable;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PoiKey;
import net.fennetro.util.FennetroConstants;

/**
 * Represents date of current POI or current time.
 */
public class PoiReplaceDateBean extends PoiReplaceBean {
	/**
	 * May be null; the formatters then yield empty strings, getMillis yields 0 and add does
	 * nothing.
	 */
	private Calendar calendar;
	private I_FennetroResolver resolver;
	/**
	 * hasDate and hasTime decide whether getShort, getLong, getFull and asString print time only,
	 * date only or both; createFromWellknownKey always sets both to true.
	 */
	private boolean hasDate;
	private boolean hasTime;
	/**
	 * Set only by getUTC and never cleared, so every later output from this instance uses UTC.
	 */
	private boolean isUtc;
	/**
	 * Null or empty means the resolver's locale is used unchanged.
	 */
	private String localeStr;
	private PoiReplaceOptions options;

	/**
	 * Returns null for a null id and for any id not matched below. "_dateCurr" must be tested
	 * before "_date" because every "_dateCurr..." id also starts with "_date"; in the other order
	 * it would render the POI time instead of the current time.
	 */
	public static PoiReplaceDateBean createFromWellknownKey(GpsData poiTrigger, PoiKey poiKey, I_FennetroResolver resolver, PoiReplaceOptions options) {
		String id = poiKey.getInputId();
		if (id == null)
			return null;
		if (id.startsWith("_dateCurr")) { // return current time
			Calendar cal = IsoDateParser.getCurrentCalendar();
			return new PoiReplaceDateBean(cal, resolver, true, true, options);
		} else if (id.startsWith("_date")) // return time of poi
			return new PoiReplaceDateBean(poiTrigger.getTimestampUTC(), resolver, true, true, options);
		else if (id.equals("ts") || id.equals("rts") || id.equals("mts")) {
			// Only the exact keys "ts", "rts" and "mts" match, and the POI info stored under that
			// same key is parsed as the date.
			Calendar cal = IsoDateParser.getCalendar(poiTrigger.getInfo(id));
			return new PoiReplaceDateBean(cal, resolver, true, true, options);
		} else return null;
	}

	/** You maybe will want to use createFromWellknownKey */
	public PoiReplaceDateBean(Calendar cal, I_FennetroResolver resolver, boolean hasDate, boolean hasTime, PoiReplaceOptions options) {
		this.calendar = cal;
		this.resolver = resolver;
		this.hasDate = hasDate;
		this.hasTime = hasTime;
		this.options = options;
	}

	/**
	 * Mutates this bean rather than building a new one, so it also affects outputs requested later
	 * from the same instance.
	 */
	public PoiReplaceDateBean getUTC() {
		isUtc = true;
		return this;
	}

	public PoiReplaceDateBean setLocale(String locale) {
		this.localeStr = locale;
		return this;
	}

	private TimeZone getTimeZone() {
		if (isUtc)
			return TimeZone.getTimeZone("UTC");
		// PoiReplaceBean.getTimeZone supplies the zone from the resolver.
		return PoiReplaceBean.getTimeZone(resolver);
	}

	private Locale getLocale() {
		// The resolver's locale is passed to toLocale as its second argument.
		if (this.localeStr != null && this.localeStr.length() > 0)
			return FennetroConstants.toLocale(this.localeStr, PoiReplaceBean.getLocale(resolver));
		else
			return PoiReplaceBean.getLocale(resolver);
	}

	/**
	 * Shifts the stored Calendar object in place. Nothing changes when the calendar is null, the
	 * unit is null or empty, the count is zero, or the unit is not one of the exact upper-case
	 * names below. For example, add("WEEK", -2) moves back 14 days, while "DAY" or "week" leave
	 * the value unchanged.
	 */
	public PoiReplaceDateBean add(String timeUnit, int count) {
		if (calendar != null && timeUnit != null && timeUnit.length() != 0 && count != 0) {
		    int calendarConst;
            switch(timeUnit) {
               case("SECOND"):
                   calendarConst = Calendar.SECOND;
                   break;
               case("MINUTE"):
                   calendarConst = Calendar.MINUTE;
                   break;
               case("HOUR"):
                   calendarConst = Calendar.HOUR;
                   break;
               case("WEEK"):
                   calendarConst = Calendar.WEEK_OF_YEAR;
                   break;
               case("MONTH"):
                   calendarConst = Calendar.MONTH;
                   break;
               case("YEAR"):
                   calendarConst = Calendar.YEAR;
                   break;
                default:
                    return this;
		    }
		    // A negative count moves backwards, and Calendar.add carries overflow into larger
		    // fields: adding 1 MONTH to 31 January gives the last day of February.
		    calendar.add(calendarConst, count);
		}
		return this;
	}

	/**
	 * The short, medium, long and full getters differ only in the style name passed to
	 * getLocalChronoDisplay together with the bean's locale and zone.
	 */
	public PoiReplaceStringBean getTimestampShort() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timestampShort", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimestampMedium() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timestampMedium", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimestampLong() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timestampLong", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimestampFull() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timestampFull", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimestampIso() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else {
			// False asks getIsoUtcTs for the form without "T". That flag only matters for non-UTC
			// zones, because the UTC branch always produces the T form.
			String out = getIsoUtcTs(false);
			return new PoiReplaceStringBean(out, resolver, options);
		}
	}

	/**
	 * Chooses the ISO form by the effective zone: for UTC the calendar's millis go to
	 * getTimestampUTCIsoStrT, and sendT is ignored; for any other zone, getIsoTimestampStr gets
	 * the zone, the locale and sendT.
	 */
	private String getIsoUtcTs(boolean sendT) {
	    Locale loc = getLocale();
	    TimeZone tz = getTimeZone();
	    String out;
	    // Only a zone whose ID is exactly "UTC" takes this branch; a resolver zone such as "GMT"
	    // takes the other path.
	    if ("UTC".equals(tz.getID())) {
	        out = IsoDateParser.getTimestampUTCIsoStrT(calendar.getTimeInMillis());
	    } else {
	        out = IsoDateParser.getIsoTimestampStr(calendar, tz, loc, true, true, sendT);
	    }
	    return out;
	}

	public PoiReplaceStringBean getTimestampIsoT() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else {
			String out = getIsoUtcTs(true);
			return new PoiReplaceStringBean(out, resolver, options);
		}
	}

	public PoiReplaceStringBean getTimeShort() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timeShort", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimeMedium() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timeMedium", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimeLong() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timeLong", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getTimeFull() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "timeFull", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getDateShort() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "dateShort", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getDateMedium() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "dateMedium", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getDateLong() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "dateLong", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getDateFull() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "dateFull", calendar.getTime()), resolver, options);
	}

	public PoiReplaceStringBean getDateIso() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		else
			return new PoiReplaceStringBean(IsoDateParser.getLocalChronoDisplay(getLocale(), getTimeZone(), "dateIso", calendar.getTime()), resolver, options);
	}

	/**
	 * leave out date or time if we don't have it
	 */
	public PoiReplaceStringBean getShort() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		// hasDate is checked first, so a bean with neither flag set prints the time only.
		if (!hasDate) {
			return getTimeShort();
		}
		if (!hasTime) {
			return getDateShort();
		}
		return getTimestampShort();
	}

	/**
	 * leave out date or time if we don't have it
	 */
	public PoiReplaceStringBean getLong() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		if (!hasDate) {
			return getTimeLong();
		}
		if (!hasTime) {
			return getDateLong();
		}
		return getTimestampLong();
	}

	/**
	 * leave out date or time if we don't have it
	 */
	public PoiReplaceStringBean getFull() {
		if (calendar == null)
			return new PoiReplaceStringBean("", resolver, options);
		if (options.isNumericSortingCheck())
			return new PoiReplaceStringBean(asString(), resolver, options);
		if (!hasDate) {
			return getTimeFull();
		}
		if (!hasTime) {
			return getDateFull();
		}
		return getTimestampFull();
	}

	/**
	 * Epoch milliseconds as a numeric bean with type 0; a null calendar gives 0.0 rather than an
	 * empty value.
	 */
	public PoiReplaceNumericBean getMillis() {
		if (calendar == null)
			return new PoiReplaceNumericBean(resolver, 0.0, 0, options);
		return new PoiReplaceNumericBean(resolver, calendar.getTimeInMillis(), 0, options);
	}

	@Override
	public String asString() {
		if (calendar == null)
			return "";
		// This branch ignores isUtc and localeStr: it always formats in UTC with the resolver's
		// locale, so the result does not depend on per-bean settings.
		if (options.isNumericSortingCheck()) {
			// sortable ISO timestamp in UTC
			return IsoDateParser.getIsoTimestampStr(calendar, TimeZone.getTimeZone("UTC"), getLocale(resolver), true, false, false) + "Z";
		} else {
		    TimeZone tz = getTimeZone();
    		if (!hasDate) {
    			return IsoDateParser.getLocalChronoDisplay(getLocale(), tz, "timeMedium", calendar.getTime());
    		}
    		if (!hasTime) {
    			// The date-only case calls getDateVariant, unlike the other two cases, which call
    			// getLocalChronoDisplay.
    			return IsoDateParser.getDateVariant(getLocale(), tz, "dateMedium", calendar.getTime());
    		}
    		return IsoDateParser.getLocalChronoDisplay(getLocale(), tz, "timestampMedium", calendar.getTime());
		}
	}

	@Override
	public GpsDataAttribValue toAttribValue() {
		// Always uses the T form from getIsoUtcTs, whatever the numeric sorting option says.
		String out = calendar == null ? "" : getIsoUtcTs(true);
		return new GpsDataTrivialValue(out);
	}

}
