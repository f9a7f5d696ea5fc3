package net.fennetro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeekRolloverTest {

    @Test
    public void timestampsOf1024WeeksAgoAreMovedForward() {
        assertEquals("2020-01-02T19:18:27Z", WeekRollover.fixWeekRollover("2020-01-01T00:00:00Z", "2000-05-18T19:18:27Z"));
        assertEquals("2019-12-01T10:00:00Z", WeekRollover.fixWeekRollover("2020-01-01T00:00:00Z", "2019-12-01T10:00:00Z"));
        assertEquals("20200102191827", WeekRollover.fixWeekRolloverCompact("20200101000000", "20000518191827"));
        assertEquals(WeekRollover.WEEK_ROLLOVER, WeekRollover.labk_v50() + 595);
    }
}
