/*
 * Turns a language id such as de_DE-BW into a Locale and a jollyday HolidayManager, then answers
 * date lookups by listing that year's holidays for the id's region and comparing their ISO date
 * text. The constructor fixes both the id and the manager, and each lookup derives the region and
 * the locale again from the id.
 */
package net.fennetro.util;

import de.focus_shift.jollyday.core.Holiday;
import de.focus_shift.jollyday.core.HolidayCalendar;
import de.focus_shift.jollyday.core.HolidayManager;
import de.focus_shift.jollyday.core.ManagerParameters;

import java.time.LocalDate;
import java.time.Year;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recognize holidays by language id (e.g. "de_DE-BW") using jollyday.
 */
public class HolidayCallbackImpl implements I_HolidayCallback {
    private static Logger log = LoggerFactory.getLogger(HolidayCallbackImpl.class.getSimpleName());
    /**
     * Never null or empty after construction, because setLanguageId falls back to de_DE-BW.
     */
    private String languageId;
    protected HolidayManager holidayManager;
    
    public static HolidayManager toHolidayManager(String languageId) {
        return toHolidayManager(languageId, Locale.getDefault());
    }
    /**
     * Any Throwable while building the manager falls back to a manager for the JVM default locale;
     * that second call has no catch of its own.
     */
    public static HolidayManager toHolidayManager(String languageId, Locale defaultLocale) {
        Locale locale = toLocale(languageId, defaultLocale);
        try {
            return HolidayManager.getInstance(ManagerParameters.create(locale));
        }
        catch (Throwable ex) {
            Locale fallbackLocale = Locale.getDefault();
            log.error("Can't create HolidayManager for country=" + languageId + ", using fallback " + fallbackLocale.getCountry());
            return HolidayManager.getInstance(ManagerParameters.create(fallbackLocale));
        }
    }

    /**
     * When no country is found in the language, de, en and fr map to de_DE, en_US and fr_FR, and
     * any other code is doubled, so "it" becomes "it_IT". A null language becomes "", which is
     * passed on as "_".
     */
    public static Locale toLocale(String language, Locale defaultLocale) {
        if (defaultLocale == null)
            defaultLocale = Locale.getDefault();
        if (language == null)
            language = "";
        Locale locale = null;
        locale = FennetroConstants.toLocale(language, defaultLocale);
        if (FennetroConstants.getCountry(language, null) == null) {
            // No country given: derive a default country from the language
            if (language.equalsIgnoreCase("de")) {
                locale = FennetroConstants.toLocale("de_DE", defaultLocale);
            }
            else if (language.equalsIgnoreCase("en")) {
                locale = FennetroConstants.toLocale("en_US", defaultLocale);
            }
            else if (language.equalsIgnoreCase("fr")) {
                locale = FennetroConstants.toLocale("fr_FR", defaultLocale);
            }
            else {
                locale = FennetroConstants.toLocale(language + "_" + language.toUpperCase(), defaultLocale);
            }
        }
        return locale;
    }

    public HolidayCallbackImpl(String language) {
        // An id that contains "_" is kept as it is; otherwise it is normalized through toLocale.
        if (language != null && language.contains("_")) setLanguageId(language);
        else {
            Locale locale = toLocale(language, null);
            if (locale != null) {
                // Locale.toString adds "_#" before any script or extension part, and that tail is
                // cut off, so only language and country remain.
                language = locale.toString(); // fr_FR
                int ix = language.indexOf("_#");
                if (ix > 0)
                    language = language.substring(0, ix);
            }
            setLanguageId(language);
        }
        // The manager is built from the local language value, which on the normalizing path
        // already holds the locale string; the de_DE-BW default applied to null or empty input
        // does not reach this call.
        holidayManager = toHolidayManager(language);
    }

    @Override
    public String getHolidayName(String holidayDate) {
        return getHolidayName(holidayDate, getLocale());
    }
    /**
     * The locale argument only chooses the language of the description; the region still comes
     * from getState.
     */
    public String getHolidayName(String holidayDate, Locale locale) {
        Holiday holiday = getHoliday(holidayDate, getState());
        if (holiday == null) return "";
        String description = holiday.getDescription(locale);
        return description;
    }

    public Locale getLocale() {
        return FennetroConstants.toLocale2(getLanguageId());
    }

    public String getState() {
        // "BW" is the fallback handed to getState; the result is lowercased before it is passed to
        // jollyday.
        String state = FennetroConstants.getState(this.languageId, "BW").toLowerCase();
        return state;
    }

    public String getLanguageId() {
        return this.languageId;
    }

    /**
     * A value without "-" is taken as a region and prefixed, so "BY" becomes "de_DE-BY"; null or
     * empty gives de_DE-BW.
     */
    public void setLanguageIdDeprecated(String languageId) {
        if (languageId == null || languageId.length() == 0)
            this.languageId = "de_DE-BW";
        else if (languageId.indexOf("-") == -1)
            this.languageId = "de_DE-" + languageId;
        else
            this.languageId = languageId;
    }

    public void setLanguageId(String languageId) {
        if (languageId == null || languageId.length() == 0)
            this.languageId = "de_DE-BW";
        else
            this.languageId = languageId;
    }

    /**
     * Gives the same result as getHolidayName with the instance locale.
     */
    public String getHolidayType(String holidayDate) {
        Holiday holiday = getHoliday(holidayDate, getState());
        if (holiday == null) return "";
        String description = holiday.getDescription(getLocale());
        return description;
    }

    /**
     * The first four characters must be digits, otherwise Integer.valueOf throws
     * NumberFormatException; null or shorter input returns null. The date must be written
     * yyyy-MM-dd, because it is compared with LocalDate.toString text. Example: "2018-11-01" looks
     * up year 2018 and returns the holiday whose date prints exactly as that string.
     */
    public Holiday getHoliday(String holidayDate, String state) {
        if (holidayDate != null && holidayDate.length() >= 4) {
            int yearHoliday = Integer.valueOf(holidayDate.substring(0, 4));
            
            Set<Holiday> holidays = this.holidayManager.getHolidays(Year.of(yearHoliday), state);
            for (Holiday holiday : holidays) {
                // 2018-11-01 -> Allerheiligen
                String date = holiday.getDate().toString();
                if (holidayDate.equals(date))
                    return holiday;
            }
        }
        return null;
    }

    /**
     * Falls back to the country code "DE" when the id names no country.
     */
    public String getCountry() {
        return FennetroConstants.getCountry(this.languageId, Locale.GERMANY.getCountry());
    }

    @Override
    public String toString() {
        return "HolidayCallbackImpl [languageId=" + languageId + "]";
    }

    /**
     * Prints the German holidays between two fixed dates; it does not use any instance state.
     */
    public static void main(String[] args) {
        HolidayManager holidayManager = HolidayManager.getInstance(ManagerParameters.create(HolidayCalendar.GERMANY));
        Set<Holiday> hset = holidayManager.getHolidays(LocalDate.of(2022, 4, 15), LocalDate.of(2023, 5, 31));
        System.out.println(hset);
    }
}
