package net.fennetro.alarm;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;

import net.fennetro.util.FennetroRtException;

public class AlarmCountToTest {

    @Test
    public void alarmCountsTravelAsJsonPerLogin() {
        AlarmCountsTo counts = new AlarmCountsTo();
        counts.getOrCreate("joe", 5, 2);
        assertEquals(5, counts.getOrCreate("joe", 9, 9).getCountAlarms());
        counts.add(new AlarmCountTo("ann", 1, 0));
        assertEquals(2, new JSONArray(counts.toJson()).length());

        AlarmCountTo back = AlarmCountTo.parseJson(counts.getByLoginName("joe").toJson());
        assertEquals("joe", back.getLoginName());
        assertEquals(2, back.getCountAlarmsAttachedToRules());
        assertEquals("loginName=joe,countAlarms=5,countAlarmsAttachedToRules=2", back.toCsvSmall());
    }

    @Test(expected = FennetroRtException.class)
    public void brokenJsonIsAUserError() {
        AlarmCountTo.parseJson("{not json");
    }
}
