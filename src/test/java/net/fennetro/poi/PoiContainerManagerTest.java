package net.fennetro.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.genui.PoiConfigManager;
import net.fennetro.util.GpsData;

public class PoiContainerManagerTest {

    @Test
    public void poisAreGroupedInOneContainerPerPoiType() {
        PoiContainerManager manager = new PoiContainerManager(new PoiConfigManager());
        assertTrue(manager.addGpsDataCreate(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,@test-poicfg/tree//kind=oak")));
        assertTrue(manager.addGpsDataCreate(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/tree,@test-poicfg/tree//kind=ash")));
        assertTrue(manager.addGpsDataCreate(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/bench,@test-poicfg/bench//seats=3")));
        assertFalse(manager.addGpsDataCreate(new GpsData("$FENNETRO,lat=48.1,lon=11.5")));

        assertEquals(2, manager.getPoiContainerSize());
        assertEquals(3, manager.getGpsDataSize());
        assertEquals(2, manager.getPoiContainer("test-poicfg/tree").getGpsDataList().size());
        assertEquals("3", manager.getPoiContainer("test-poicfg/bench").getGpsDataArr()[0].getPoiValue("seats", (String) null));
        assertFalse(manager.addGpsData(new GpsData("$FENNETRO,poiUniqueId=test-poicfg/unknown,@test-poicfg/unknown//x=1")));
    }
}
