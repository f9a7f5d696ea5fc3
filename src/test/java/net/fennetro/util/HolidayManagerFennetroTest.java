package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

/** Holidays dumped by HolidayManagerDumper into the assets directory and read back by HolidayManagerFennetro. */
public class HolidayManagerFennetroTest {

  @Test
  public void readsDumpedHolidaysPerStateWithTranslation() throws Exception {
    File home = Files.createTempDirectory("holidayhome").toFile();
    File dir = new File(home, "watcheedroid/app/src/main/assets/holidays");
    dir.mkdirs();
    HolidayManagerDumper dumper = new HolidayManagerDumper();
    PropertyCollection translations = new PropertyCollection("descriptionTranslation");
    PropertyCollections de = dumper.getPropertyCollection(null, "de_DE", translations);
    Files.write(new File(dir, "holiday_de_DE.xml").toPath(), de.toXml().toString().getBytes("UTF-8"));
    Files.write(new File(dir, "holidayDescriptionsTranslations.xml").toPath(), translations.toXml().toString().getBytes("UTF-8"));

    String oldHome = System.getProperty("user.home");
    System.setProperty("user.home", home.getAbsolutePath());
    try {
      HolidayManagerFennetro manager = new HolidayManagerFennetro();
      // Epiphany is a holiday in Baden-Württemberg, not in Berlin
      assertTrue(manager.isHoliday("de_DE-BW", "2016-01-06"));
      assertFalse(manager.isHoliday("de_DE-BE", "2016-01-06"));
      assertEquals("Epiphany", manager.getHolidayName("de_DE-BW", "2016-01-06", null, "none"));
      assertEquals("Heilige Drei Könige", manager.getHolidayName("de_DE-BW", "2016-01-06", Locale.GERMAN, "none"));
      assertEquals("none", manager.getHolidayName("de_DE-BW", "2016-01-07", Locale.GERMAN, "none"));
      // a country without a dumped file has no holidays
      assertFalse(manager.isHoliday("fr_FR", "2016-01-01"));
    } finally {
      System.setProperty("user.home", oldHome);
    }
  }
}
