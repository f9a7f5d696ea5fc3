package net.fennetro.rtk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import net.fennetro.rtk.rover.RoverInfo;

public class BaseStationChooserTest {

    @Test
    public void choosesTheNearestAliveBaseOrAForcedOne() {
        BaseStationChooser chooser = new BaseStationChooser();
        BaseInfo near = new BaseInfo("wt-b-1", "near", 47.78, 9.16);
        BaseInfo nearestButSilent = new BaseInfo("wt-b-2", "dead", 47.7801, 9.1601);
        nearestButSilent.touch(System.currentTimeMillis() - 60000);
        BaseInfo far = new BaseInfo("wt-b-3", "far", 48.14, 11.58);
        chooser.add(near);
        chooser.add(nearestButSilent);
        chooser.add(far);

        StringBuilder report = new StringBuilder();
        assertEquals("wt-b-1", chooser.lookup(new RoverInfo(47.7802, 9.1602, null), report).getName());
        assertEquals("wt-b-3", chooser.lookup(47.7802, 9.1602, "wt-b-3").getName());
        assertEquals("wt-b-3", chooser.lookup(null, null, "wt-b-3").getName());
        assertNull(chooser.lookup((Double) null, (Double) null));
    }
}
