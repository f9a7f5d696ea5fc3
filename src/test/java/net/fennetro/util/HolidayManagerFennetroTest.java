package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

/** Holidays in the files HolidayManagerDumper writes to the assets directory, read back by HolidayManagerFennetro. */
public class HolidayManagerFennetroTest {

  @Test
  public void readsDumpedHolidaysPerStateWithTranslation() throws Exception {
    File home = Files.createTempDirectory("holidayhome").toFile();
    File dir = new File(home, "watcheedroid/app/src/main/assets/holidays");
    dir.mkdirs();
    // the files as HolidayManagerDumper writes them: one class per state, holidays keyed by day
    PropertyCollections de = new PropertyCollections();
    PropertyCollection bw = new PropertyCollection("bw");
    bw.put("stateName", "Baden-Württemberg");
    bw.add(new PropertyPair("2016-01-06", "Epiphany"));
    de.add(bw);
    PropertyCollection be = new PropertyCollection("be");
    be.add(new PropertyPair("2016-01-01", "New year"));
    de.add(be);
    PropertyCollection translations = new PropertyCollection("descriptionTranslation");
    PropertyPair epiphany = new PropertyPair("Epiphany", (String) null);
    epiphany.addFlag("de", "Heilige Drei Könige");
    translations.put(epiphany);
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
