package net.fennetro.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BleMessagesTest {

    @Test
    public void fennetroMessageIsParsedAndCommandsAreBuilt() {
        BleFennetroInfo info = BleFennetroInfo.parseMessage("AA:BB:CC:DD:EE:FF", "box1",
                "$FENNETRO,batv=3.7,fw=1.2.3,ant=ext".getBytes(StandardCharsets.UTF_8));
        assertEquals("box1", info.getName());
        assertEquals("AA:BB:CC:DD:EE:FF", info.getAddress());
        assertEquals(3.7f, info.getBatteryVoltageF(), 1e-6f);
        assertEquals("ext", info.getValue("ant", null));
        assertNull(BleFennetroInfo.parseMessage("mac", "n", new byte[3]));

        assertEquals("$FENNETRO,ant=ext\r\n", BleFennetroInfo.createCommand("ant", "ext"));
        assertEquals("$FENNETRO,ant=ext,adv=1\r\n", BleFennetroInfo.appendCommand(BleFennetroInfo.createCommand("ant", "ext"), "adv", "1"));
        assertEquals("$FENNETRO,fw=?\r\n", BleFennetroInfo.createQueryCommand("fw"));
    }

    @Test
    public void wboxMessageHasProgramVoltageAndSensors() {
        byte[] msg = new byte[17];
        System.arraycopy("PGM42".getBytes(StandardCharsets.US_ASCII), 0, msg, 0, 5);
        System.arraycopy("12.5".getBytes(StandardCharsets.US_ASCII), 0, msg, 10, 4);
        msg[14] = '1';
        msg[15] = '0';
        WboxMessage wbox = WboxMessage.parseMessage("11:22:33:44:55:66", msg, -70);
        assertEquals("PGM42", wbox.getPgmnum());
        assertEquals(12.5, wbox.getVoltage(), 0);
        assertEquals(-70, wbox.getRssi());
        assertTrue(wbox.getSensor(1));
        assertFalse(wbox.getSensor(2));
        assertFalse(wbox.getSensor(3)); // zero byte: unset
        assertNull(WboxMessage.parseMessage("m", new byte[13], 0));
    }

    @Test
    public void wboxMessageIsUnchangedBySerializing() {
        WboxMessage wbox = WboxMessage.parseFromAdvertiseData("11:22:33:44:55:66", "PGM42", new byte[] {1, 0, 0, 0, 0x30, 0x39}, 0);
        WboxMessage copy = new WboxMessage(wbox);
        assertTrue(wbox.toString().contains("WboxInfo"));
        assertEquals(copy, wbox);
        assertEquals(copy.toMap(), wbox.toMap());
    }
}
