package net.fennetro.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class HolidayManagerDumperTest {

    static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dumpsHolidaysPerCountryAndStateIntoTheGivenDirectory() throws Exception {
        File dir = Files.createTempDirectory("holidays").toFile();
        HolidayManagerDumper.main(new String[] { dir.getPath() });
        for (String country : new String[] { "de_DE", "de_CH", "de_AT", "en_US", "fr_FR" })
            assertTrue(country, new File(dir, "holiday_" + country + ".xml").isFile());
        String de = read(dir, "holiday_de_DE.xml");
        assertTrue(de.contains("<pr k='__class'>by</pr>"));
        assertTrue(de.contains("<pr k='2024-12-25' i='de_DE-BW'>1st Christmas day</pr>"));
        assertTrue(read(dir, "holiday_en_US.xml").contains("<pr k='2024-07-04' i='en_US-DE'>Independence Day</pr>"));
        assertTrue(read(dir, "holidayDescriptionsTranslations.xml").contains("<pr k='Christmas' f='de=Weihnachten|"));
    }
}
