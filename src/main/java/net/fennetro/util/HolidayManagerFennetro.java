/*
 * Looks up holidays at runtime from the XML files the dumper writes. A lazily created singleton
 * caches parsed PropertyCollections per country and reads a country's file on its first query. The
 * state part of the code, lower-cased, picks the state's collection, and the date string picks the
 * day's entry. Holiday names can be translated through the description translation file, which is
 * loaded on first need and then cached.
 */
package net.fennetro.util;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HolidayManagerFennetro {
  private static Logger log=LoggerFactory.getLogger("HolidayManagerFennetro");
  private static HolidayManagerFennetro theHolidayManagerAndroid;
  
  /** translations of the English holiday descriptions, loaded lazily */
  private PropertyCollection holidayDescriptionsTranslations;
  
  /** read and cached holidays per country */
  private Map<String,PropertyCollections> countryMap=new HashMap<>();

  protected HolidayManagerFennetro() {
  }

  /**
   * Creation is guarded by the class lock, so every caller gets the same instance.
   */
  public static HolidayManagerFennetro instance() {
    synchronized (HolidayManagerFennetro.class) {
      if (theHolidayManagerAndroid == null) {
        theHolidayManagerAndroid = new HolidayManagerFennetro();
      }
      return theHolidayManagerAndroid;
    }
  }
  
  public String getHolidayName(String country, String day, Locale requires, String defaultValue) {
    PropertyPair pair = getHolidayPropertyPair(country,day);
    if(pair==null) {
      return defaultValue;
    }
    String name=pair.getValue();
    // A name is translated only when a locale is requested, and the English name is the fallback.
    return requires!=null?getDescriptionTranslation(name, requires, name):name;
  }

  public boolean isHoliday(String country, String day) {
    return getHolidayPropertyPair(country, day)!=null;
  }

  private PropertyPair getHolidayPropertyPair(String country, String day) {
    String countryOnly = FennetroConstants.stripState(country,"");//without state
    PropertyCollections collections = countryMap.get(countryOnly);
    if(collections==null) {
      // A failed load is cached as null. containsKey tells that case apart from a country not yet
      // loaded, so a missing file is not read again.
      if(countryMap.containsKey(countryOnly)) {
        return null;
      }
      collections = getHolidays(countryOnly);
      countryMap.put(countryOnly,collections);
      if(collections==null) {
        return null;
      }
    }
    // The state part of the code, lower-cased, selects the state collection, and the day string is
    // then the key within it.
    PropertyCollection clazz = collections.getClazz(FennetroConstants.getState(country,"").toLowerCase());
    if(clazz==null) {
      return null;
    }
    return clazz.get(day);
  }

  public synchronized String getDescriptionTranslation(String descriptionEnglish, Locale locale, String defaultValue) {
    // Loaded on the first call. While the load keeps giving null, each call tries again and
    // returns defaultValue.
    if (holidayDescriptionsTranslations == null) {
      holidayDescriptionsTranslations = getHolidayDescriptionsTranslations();
    }
    PropertyCollection collection = holidayDescriptionsTranslations;
    if (collection == null) {
      return defaultValue;
    }
    PropertyPair propertyPair = collection.get(descriptionEnglish);
    if (propertyPair == null) {
      return defaultValue;
    }
    // Translations are keyed by language code, such as "de" for Locale.GERMAN, the same key the
    // dumper uses with addFlag.
    String flag = propertyPair.getFlag(locale.getLanguage(), defaultValue);
    return flag;
  }

  /** called on demand once per country */
  protected PropertyCollections getHolidays(String country) {
    String state = FennetroConstants.stripState(country,"de_DE");
    // The name matches the one dumpToFile builds, such as holiday_de_DE.xml.
    String name = "holiday_" + state + ".xml";

    try {
      // The first attempt searches the holidays folder under the home directory. A failure is only
      // logged, and the direct path below is tried next.
      byte[] data = FennetroConstants.readFileBytesRecursiveInHome("watcheedroid/app/src/main/assets/holidays", name);
      if (data != null && data.length > 0) {
        return PropertyCollections.parseXml(data);
      }
    } catch (Throwable e) {
      log.error("Not found " + name + " " + e.toString());
    }

    // fall back to the file in the home directory
    String homedir = System.getProperty("user.home");
    File dir = new File(homedir, "watcheedroid/app/src/main/assets/holidays");
    File file = new File(dir, "holiday_" + state + ".xml");

    try {
      byte[] data = FennetroConstants.readFile(file);
      // A missing or empty file gives null, which the caller caches.
      if (data == null || data.length == 0) {
        log.error("Not found " + file.getAbsolutePath());
        return null;
      }
      return PropertyCollections.parseXml(data);
    } catch (Throwable e) {
      log.error("Not found " + file.getAbsolutePath() + " " + e.toString());
      return null;
    }
  }

  protected PropertyCollection getHolidayDescriptionsTranslations() {
    String name = "holidayDescriptionsTranslations.xml";
    byte[] readFileBytesRecursiveInHome = FennetroConstants.readFileBytesRecursiveInHome("watcheedroid/app/src/main/assets/holidays", name);
    // The parsed collection is returned as is, and the caller treats null as missing.
    PropertyCollection collection = PropertyCollection.parseXml(readFileBytesRecursiveInHome);
    return collection;
  }
  
  public static void main(String[] args) {
    HolidayManagerFennetro.instance();
    // Looks up a sample state and day in German and prints "fails" if there is no entry.
    System.out.println(HolidayManagerFennetro.instance().getHolidayName("de_DE-BW", "2016-01-06", Locale.GERMAN, "fails"));
  }

}
