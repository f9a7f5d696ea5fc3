package net.fennetro.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceEnumTest {

    @Test
    public void devicesAreFoundByNameIdAndPort() {
        assertEquals(DeviceEnum.ANDROID, DeviceEnum.lookupAll("6", null));
        assertEquals(DeviceEnum.IPAD, DeviceEnum.lookupAll("ipad", null));
        assertEquals(DeviceEnum.TK105, DeviceEnum.lookup("TK102 V6", null));
        assertEquals(DeviceEnum.TK102, DeviceEnum.lookup("my tk201", null));
        // an unknown 15 digit id is an Android IMEI
        assertEquals(DeviceEnum.ANDROID, DeviceEnum.lookup(351756051523999L, null));
        assertEquals(null, DeviceEnum.lookupAll("nothing known", null));
        assertTrue(DeviceEnum.lookupDeviceEnumForPort(3411).contains(DeviceEnum.IPHONE));
        assertEquals("", DeviceEnum.lookupPubSessionIdCsvForPort(1));
    }
}
