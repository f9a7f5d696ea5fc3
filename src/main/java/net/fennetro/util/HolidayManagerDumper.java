/*
 * Builds holiday tables with the jollyday library for a fixed list of countries, all their states
 * and the years from getFromYear to getToYear, and writes them as XML files. dumpCountries drives
 * the work: for each country, getPropertyCollection asks a HolidayManager for each child
 * calendar's holidays year by year and stores them as date-to-English-description pairs in one
 * PropertyCollection per state. The same pass fills a translations collection that all countries
 * share. dumpToFile writes each country's collections, and the translation file is written only
 * after every country has been processed. The static outputDir is set by main before any file is
 * written.
 */
package net.fennetro.util;

import de.focus_shift.jollyday.core.CalendarHierarchy;
import de.focus_shift.jollyday.core.Holiday;
import de.focus_shift.jollyday.core.HolidayCalendar;
import de.focus_shift.jollyday.core.HolidayManager;
import de.focus_shift.jollyday.core.ManagerParameters;

import java.io.File;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Calculate and store holidays to file for every Country and State per year.
 */
public class HolidayManagerDumper {

  /**
   * Generate the whole region for the given country
   * 
   * @param country
   *           de_DE or full RFC 5646 conform stuff
   * @param translations
   *           collects the translations of the English holiday descriptions
   */
  public PropertyCollections getPropertyCollection(PropertyCollections collections, String country, PropertyCollection translations) {
    // Passing null starts a fresh set; passing an existing one lets several calls add to the same
    // result.
    if (collections == null) {
      collections = new PropertyCollections();
    }
    int fromYear = getFromYear();
    int toYear = getToYear();
    HolidayManager manager = getHolidayManager(country);
    // Each child of the country's calendar hierarchy is one state or region, and each gets its own
    // PropertyCollection named by its id.
    for (CalendarHierarchy cs : manager.getCalendarHierarchy().getChildren().values()) {
      String code = cs.getId();
      // Builds a key such as "de_DE-BW" from the country "de_DE" and the id "bw", which is the
      // form lookupStateName and the reader expect.
      String countryState = country + "-" + code.toUpperCase();

      PropertyCollection propertyCollection = new PropertyCollection(code);
      propertyCollection.put("stateName", lookupStateName(countryState, Locale.ENGLISH, ""));
      collections.add(propertyCollection);

      for (int year = fromYear; year <= toYear; year++) {
        // The holidays are fetched for this state only, one year at a time, so a holiday appears
        // once per year in the collection.
        Set<Holiday> holidays = manager.getHolidays(Year.of(year), code);
        for (Holiday holiday : holidays) {
          String flag = holiday.getDescription(Locale.ENGLISH);
          // The key is the date's string form, such as 2016-01-06, and the value is the English
          // description. The reader looks days up by this key.
          PropertyPair pair = new PropertyPair(holiday.getDate().toString(), flag);
          pair.setInfo(countryState);

          // Every non-English description found is added to the shared translations, keyed by the
          // English text.
          for (Locale translateLocale : getSupportedTranslations()) {
            if (Locale.ENGLISH == translateLocale) {
              continue;// the English description is the key itself
            }
            String translate = holiday.getDescription(translateLocale);
            if (translate != null && translate.length() > 0) {
              String forLocale = translateLocale.getLanguage();
              // lookup translation
              PropertyPair pt = translations.get(flag);
              if (pt == null) {
                // The entry is created with a null value. Only its per-language flags carry data.
                translations.put(pt = new PropertyPair(flag, (String) null));
              }
              // The first translation seen for a language is kept. The same description in later
              // years, states or countries does not overwrite it.
              if (pt.getFlag(forLocale, null) == null) {
                pt.addFlag(forLocale, translate);
              }
            }
          }
          // Each pair is also echoed as CSV to standard output as a progress trace.
          System.out.println(pair.toCSV());
          propertyCollection.add(pair);
        }
      }
    }
    return collections;
  }

  public Set<Locale> getSupportedTranslations() {
    Set<Locale> s = new HashSet<>();
    
    s.add(Locale.ENGLISH);
    s.add(Locale.GERMAN);
    s.add(Locale.forLanguageTag("nl"));
    s.add(Locale.forLanguageTag("pt"));
    s.add(Locale.FRENCH);

    return s;
  }

  public int getFromYear() {
    return 2014;
  }

  public int getToYear() {
    return 2050;
  }

  /** description of the state part of the given country-state code, or defaultValue */
  public String lookupStateName(String country, Locale locale, String defaultValue) {
    // The manager is chosen by the country part alone, and the state is then matched
    // case-insensitively against the child calendar ids.
    CalendarHierarchy calendarHierarchy = getHolidayManager(country).getCalendarHierarchy();
    String state = FennetroConstants.getState(country, "");
    // A code without a state part, such as "de_DE", gives defaultValue.
    if (state.length() != 0) {
      for (CalendarHierarchy cs : calendarHierarchy.getChildren().values()) {
        if (cs.getId().equalsIgnoreCase(state)) {
          return cs.getDescription();
        }
      }
    }
    return defaultValue;
  }

  /** The output directory: the program's first argument, by default the app's assets in the home directory */
  private static String outputDir = new File(System.getProperty("user.home"), "watcheedroid/app/src/main/assets/holidays").getPath();

  public File getPath() {
    File dir = new File(outputDir);
    // Creating the directory here lets both dump methods write without checking first.
    dir.mkdirs();// ensure exists
    return dir;
  }

  public File dumpToFile(String country, PropertyCollections collections) {
    // For example "holiday_de_DE.xml". HolidayManagerFennetro.getHolidays builds the same name, so
    // both must change together.
    String nameOfFile = "holiday_" + country + ".xml";
    File file = new File(getPath(), nameOfFile);
    StringBuilder xml = new StringBuilder(10000);
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")//
        .append("<!-- Holidays ").append(country).append(" ").append(getFromYear()).append(" - ").append(getToYear()).append(" -->\n")//
        .append(
            "<!-- Created by net.fennetro.utilHolidays.HolidayManagerDumper with data from https://sourceforge.net/projects/jollyday/  -->\n");
    xml.append(collections.toXml());
    FennetroConstants.writeFile(file.getAbsolutePath(), xml.toString());
    return file;
  }

  public File dumpToDecriptionTranslationFile(PropertyCollection collection) {
    // HolidayManagerFennetro.getHolidayDescriptionsTranslations reads back this same name.
    File file = new File(getPath(), "holidayDescriptionsTranslations.xml");
    StringBuilder xml = new StringBuilder(10000)//
        .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")//
        .append("<!-- Holiday names description translation file -->\n")//
        .append("<!-- Created by net.fennetro.utilHolidays.HolidayManagerDumper with data from https://sourceforge.net/projects/jollyday/ -->\n");
    xml.append(collection.toXml());
    FennetroConstants.writeFile(file.getAbsolutePath(), xml.toString());
    return file;
  }

  public HolidayManager getHolidayManager(String country) {
    try {
      // Any failure, including an unknown country that yields a null calendar, is reported on
      // stderr and rethrown as IllegalArgumentException.
      return HolidayManager.getInstance(ManagerParameters.create(toHolidayCalendar(country)));
    } catch (Throwable e) {
      System.err.println("Faild to create HolidayManager for country=" + country);
      throw new IllegalArgumentException("Faild to create HolidayManager for country=" + country);
    }
  }

  public HolidayCalendar toHolidayCalendar(Locale locale) {
    if (locale == null) {
      return null;
    }
    for (HolidayCalendar cal : HolidayCalendar.values()) {
      // Compares the locale's country, such as "DE", with each calendar id and returns the first
      // match, or null.
      if (locale.getCountry().equals(cal.getId())) {
        return cal;
      }
    }
    return null;
  }

  public HolidayCalendar toHolidayCalendar(String rfcLocale) {
    // For "de_DE-BW", cutting at the dash leaves "de_DE", so the state never affects the calendar
    // choice.
    int indexDash = rfcLocale.indexOf("-");
    if (indexDash != -1) {// cut the state
      rfcLocale = rfcLocale.substring(0, indexDash);
    }
    return toHolidayCalendar(FennetroConstants.toLocale(rfcLocale, Locale.ENGLISH));
  }

  public List<File> dumpCountries(String[] countries) {
    List<File> result = new ArrayList<>();
    HolidayManagerDumper dumper = new HolidayManagerDumper();
    // A single translations collection is shared by all countries so that the one translation file
    // covers them all.
    PropertyCollection translations = new PropertyCollection("descriptionTranslation");
    for (String country : countries) {
      PropertyCollections propertyCollection = dumper.getPropertyCollection(null, country, translations);
      result.add(dumper.dumpToFile(country, propertyCollection));
    }
    // The translation file is written last because the loop above is still filling it.
    result.add(dumper.dumpToDecriptionTranslationFile(translations));
    return result;
  }

  public static void main(String[] args) {
    try {
      // The first program argument replaces outputDir before any dump, so every file goes to that
      // directory.
      if (args.length > 0)
        outputDir = args[0];
      List<File> instance = new HolidayManagerDumper().dumpCountries(new String[] { "de_DE", "de_CH", "de_AT", "en_US", "fr_FR" });

      CsvBuffer chrome = new CsvBuffer(256, ' ');//
      chrome.append("google-chrome");
      for (File f : instance) {
        chrome.add("file://").append(f.getAbsolutePath());
      }
      System.out.println(chrome.toString());

    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

}
