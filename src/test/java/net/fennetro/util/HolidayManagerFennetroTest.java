package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

/** The holiday files HolidayManagerDumper wrote (the build writes them to target/generated-assets/holidays), looked up by HolidayManagerFennetro. */
public class HolidayManagerFennetroTest {

  @Test
  public void holidaysPerStateWithTranslation() throws Exception {
    // HolidayManagerFennetro reads ~/watcheedroid/app/src/main/assets/holidays
    File home = Files.createTempDirectory("holidayhome").toFile();
    File dir = new File(home, "watcheedroid/app/src/main/assets/holidays");
    dir.mkdirs();
    for (String name : new String[] { "holiday_de_DE.xml", "holidayDescriptionsTranslations.xml" }) {
      Files.copy(new File("target/generated-assets/holidays", name).toPath(), new File(dir, name).toPath());
    }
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
      // a country without a file has no holidays
      assertFalse(manager.isHoliday("fr_FR", "2016-01-01"));
    } finally {
      System.setProperty("user.home", oldHome);
    }
  }
}
