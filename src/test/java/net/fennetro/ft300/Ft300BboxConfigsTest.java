package net.fennetro.ft300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;

public class Ft300BboxConfigsTest {

    @Test
    public void boxConfigGetsTheSensorConfigsOfItsChildRecords() {
        GpsData box = new GpsData("$FENNETRO,poiUniqueId=" + Ft300BboxConfigs.POICONFIGID_BBOX_CONFIG
                + ",@global/gp_bboxConfig//mac=AA:BB:CC:DD:EE:01,@global/gp_bboxConfig//title=Spreader,@global/gp_bboxConfig//timeoutSec=60");
        GpsData plough = new GpsData("$FENNETRO,poiUniqueId=" + Ft300BboxConfigs.POICONFIGID_BBOX_SENSOR_CONFIG
                + ",@global/gp_bboxSensorConfig//sensorKey=snsSt1,@global/gp_bboxSensorConfig//labelOn=down,@global/gp_bboxSensorConfig//inverted=true");
        plough.setParentGuid(Ft300BboxConfigs.POICONFIGID_BBOX_CONFIG, box.getGuid());

        Ft300BboxConfigs configs = Ft300BboxConfigs.parseFromGpsDatas(new GpsDatas(box, plough));
        Ft300BboxConfig config = configs.getConfig("AA:BB:CC:DD:EE:01");
        assertEquals("Spreader", config.getTitle());
        assertEquals(60, config.getTimeoutSec());
        assertEquals("down", config.getSnsSt1().getLabelOn());
        assertTrue(config.getSnsSt1().isInverted());
    }
}
