package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HourRangeTest {

    @Test
    public void rangesOverMidnightUnionAndIntersect() {
        HourRange night = new HourRange("22:00", "06:00", "00:30");
        assertEquals(7.5, night.getDuration(), 1e-9);

        HourRange morning = new HourRange(8, 12, 0), noon = new HourRange(12, 14, 0), evening = new HourRange(18, 20, 0);
        List<HourRange> union = morning.unionAll(Arrays.asList(noon, evening));
        assertEquals(2, union.size());
        assertEquals(6, union.get(0).getDuration(), 1e-9);
        // 8-12 meets 18-20 only through 12-19, which is listed last
        assertEquals(1, morning.unionAll(Arrays.asList(evening, new HourRange(12, 19, 0))).size());
        assertEquals(6.5, night.cut(new HourRange(22, 23, 0)).getDuration(), 1e-9);
        assertNull(morning.intersect(noon));
        assertEquals(2, morning.intersect(new HourRange(10, 14, 0)).getDuration(), 1e-9);

        Hour2Range split = new Hour2Range(8, 12, 0, 13, 17, 0);
        assertEquals(8, split.getDurationAll(), 1e-9);
        assertEquals(0, new HourRange("x", "12:00", "0").getDuration(), 0);
    }
}
