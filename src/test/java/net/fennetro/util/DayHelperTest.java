package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class DayHelperTest {

    @Test
    public void holidaysDependOnTheStateOfTheLanguageId() {
        // All Saints' Day is a holiday in Baden-Wuerttemberg, not in Berlin
        DayHelper bw = new DayHelper("de_DE-BW", "2018-11-01");
        assertTrue(bw.isHoliday());
        assertFalse(bw.isWorkingday());
        assertFalse(new DayHelper("de_DE-BE", "2018-11-01").isHoliday());
        assertEquals("", new HolidayCallbackImpl("de_DE-BW").getHolidayName("2018-11-02"));

        List<DayHelper> week = DayHelper.getRange("de_DE-BW", "2018-10-29", "2018-11-04");
        assertEquals(7, week.size());
        assertTrue(week.get(5).isSaturday());
        assertTrue(week.get(4).isFriday(true));
    }

    @Test
    public void workingTimeIsTheOverlapLessThePause() {
        assertEquals(8.0, DayHelper.getDuration("07:30", "16:30", "1:00"), 1e-9);
        assertEquals(3.5, DayHelper.getDuration("08:00", "17:00", "08:00", "12:00", "0:30"), 1e-9);
    }

    @Test
    public void nightShiftOverlapsTheEarlyMorning() {
        assertEquals(6.0, DayHelper.getDuration("22:00", "06:00", "00:00", "06:00"), 1e-9);
    }
}
