package net.fennetro.bbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WBoxConfigsTest {

    @Test
    public void wboxTimersSurviveJson() {
        WBoxConfigs configs = new WBoxConfigs("box1");
        configs.addWBoxConfig(new WBoxConfig("plough", 1000L, 5000L, "snsSt1"));
        configs.addWBoxConfig(new WBoxConfig("spread", 2000L, 3000L));
        assertEquals(1000, configs.getStartMillis());

        WBoxConfigs back = WBoxConfigs.parse(configs.toJsonStr());
        assertEquals(2, back.getWBoxConfigList(true).size());
        WBoxConfig plough = back.getWBoxConfigList(true).get(0);
        assertEquals("plough", plough.getName());
        assertEquals("snsSt1", plough.getModule());
        assertEquals(4000, plough.getElapsedMillis());
    }
}
