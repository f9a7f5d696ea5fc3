package net.fennetro.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTimersTest {

    @Test
    public void checkpointsMeasureTheirSpanAndSurviveJson() {
        CheckpointTimers timers = new CheckpointTimers("request", "server");
        timers.addCheckpointTimer(new CheckpointTimer("db", 1000L, 1250L));
        CheckpointTimer render = timers.addCheckpointTimer(new CheckpointTimer("render", 1250L, 1400L, "ui"));
        assertEquals(150, render.getElapsedMillis());
        assertEquals(1000, timers.getStartMillis());
        assertEquals(1400, timers.getEndMillis());
        assertEquals(400, timers.getElapsed());

        CheckpointTimers back = CheckpointTimers.parse(timers.toJsonStr());
        assertEquals(2, back.getCountCheckpoints());
        assertEquals("ui", back.getCheckpointTimer("render").getModule());
        assertEquals(250, back.getCheckpointTimer("db").getElapsedMillis());
        assertTrue(back.getCheckpointTimer("db").getStartIsoTimestampUTC().startsWith("1970-01-01"));
    }
}
