package net.fennetro.serialnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.util.GpsDatas;

public class GenerateSnWatcheewandlerTest {

    @Test
    public void serialNumbersCountPerDayAndAreFoundByTheirCpuSignature() {
        GpsDatas produced = new GpsDatas();
        GenerateSnWatcheewandler generator = new GenerateSnWatcheewandler("720", "7.12", produced);
        String today = GenerateSnWatcheewandler.getDateYYMMDD();
        SerialNumber first = generator.getSerialNumber("cpu-1");
        assertFalse(first.isExisted());
        assertEquals("720" + today + "01", first.getSerialNumber());

        produced.add(GenerateSnWatcheewandler.createGpsData(first.getSerialNumber(), "cpu-1", "", "7.12", "", "", "", "", "", "", "", ""));
        assertEquals("720" + today + "02", generator.createSerialNumber());
        SerialNumber again = generator.getSerialNumber("cpu-1");
        assertTrue(again.isExisted());
        assertEquals(first.getSerialNumber(), again.getSerialNumber());

        assertEquals("F12" + GenerateSnWatcheewandler.getDateYY() + "001",
                new GenerateSnWatcheewandler("720", "7", "12", new GpsDatas()).createSerialNumber());
    }
}
