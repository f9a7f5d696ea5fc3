package net.fennetro.rtk.ublox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;

public class UbloxConfigureTest {

    @Test
    public void fixedBasePositionAndValSetFrames() {
        List<byte[]> sent = new ArrayList<>();
        UbloxConfigure configure = new UbloxConfigure(new I_SerialComm() {
            public int write(ProtocolType type, byte[] buffer) { sent.add(buffer); return buffer.length; }
            public int writeAndFlush(ProtocolType type, byte[] buffer) { return write(type, buffer); }
            public void flush() { }
            public void addListener(I_SerialDataListener listener) { }
            public void removeListener(I_SerialDataListener listener) { }
            public boolean isConnected() { return true; }
        });
        configure.setFixedPosWGS84(47.78, 9.16, 512.35, 0.02);
        byte[] tmode3 = sent.get(0);
        assertTrue(UbxBase.checkCrcUbx(tmode3));
        ByteBuffer bb = ByteBuffer.wrap(tmode3).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x71, tmode3[3]);
        assertEquals(477800000, bb.getInt(10));
        assertEquals(51235, bb.getInt(18));
        assertEquals(200, bb.getInt(26));

        // the receiver answers a poll with the same layout
        configure.onUbxData(tmode3);
        assertEquals("Fixed", configure.getConfiguration().get("UBX.CFG.TIMEMODE.mode", ""));
        assertEquals(47.78, configure.getConfiguration().get("UBX.CFG.TIMEMODE.lat", 0.0), 1e-9);

        byte[] valSet = UbloxValSetKey.CFG_MSGOUT_NMEA_ID_GSV_USB.makeValSet(UbloxValSetKey.STORAGE_LAYER_RAM, 0);
        assertTrue(UbxBase.checkCrcUbx(valSet));
        assertEquals(0x8a, valSet[3] & 0xff);
        assertEquals(0x209100c7, ByteBuffer.wrap(valSet).order(ByteOrder.LITTLE_ENDIAN).getInt(10));
        assertTrue(configure.valSet(UbloxValSetKey.CFG_NMEA_HIGHPREC, UbloxValSetKey.STORAGE_LAYER_RAM, 1));
        assertTrue(UbxBase.checkCrcUbx(sent.get(sent.size() - 1)));
    }
}
