package net.fennetro.working;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import net.fennetro.util.HolidayCallbackImpl;

public class RegelarbeitszeitManagerTest {

    private static final String RULES = "["
            + "{\"department\":\"A\",\"weekDay\":\"Mo,Tu,We,Th\",\"fromH1\":\"7.5\",\"toH1\":\"16.5\",\"pausemH1\":\"0.5\",\"workingTimeModel\":\"0\",\"onCallDuty\":\"0\"},"
            + "{\"department\":\"A\",\"weekDay\":\"Fr\",\"fromH1\":\"7.5\",\"toH1\":\"12\",\"workingTimeModel\":\"0\",\"onCallDuty\":\"0\"}]";

    @Test
    public void dayHoursFollowWeekdayAndHolidays() {
        RegelarbeitszeitManager manager = RegelarbeitszeitManager.parseJson(RULES, new HolidayCallbackImpl("de_DE-BW"));
        assertEquals(2, manager.size());
        assertEquals(8.5, manager.getDayHours("A", "2018-10-29", null, null), 1e-9); // Monday
        assertEquals(4.5, manager.getDayHours("A", "2018-11-02", null, null), 1e-9); // Friday
        assertEquals(0, manager.getDayHours("A", "2018-11-03", null, null), 0);      // Saturday
        assertEquals(0, manager.getDayHours("A", "2018-11-01", null, null), 0);      // All Saints' Day
        assertEquals(0, manager.getDayHours("B", "2018-10-29", null, null), 0);
    }
}
