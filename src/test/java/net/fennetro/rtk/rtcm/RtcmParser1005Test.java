package net.fennetro.rtk.rtcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RtcmParser1005Test {

    /** An RTCM 3 frame: preamble, length, payload, CRC-24Q. */
    public static byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xD3);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        byte[] head = out.toByteArray();
        int crc = 0;
        for (byte b : head) {
            crc ^= (b & 0xff) << 16;
            for (int i = 0; i < 8; i++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0)
                    crc ^= 0x1864CFB;
            }
        }
        out.write(crc >> 16);
        out.write(crc >> 8);
        out.write(crc);
        return out.toByteArray();
    }

    /** A message 1005 frame (station 77) for the given WGS84 position. */
    public static byte[] frame1005(double latDeg, double lonDeg, double h) {
        double a = 6378137, e2 = 6.69437999014e-3, lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        long x = Math.round((n + h) * Math.cos(lat) * Math.cos(lon) * 10000);
        long y = Math.round((n + h) * Math.cos(lat) * Math.sin(lon) * 10000);
        long z = Math.round((n * (1 - e2) + h) * Math.sin(lat) * 10000);
        long[][] fields = { { 1005, 12 }, { 77, 12 }, { 0, 6 }, { 1, 1 }, { 1, 1 }, { 1, 1 }, { 0, 1 }, { x, 38 },
                { 0, 1 }, { 0, 1 }, { y, 38 }, { 0, 2 }, { z, 38 } };
        byte[] payload = new byte[19];
        int pos = 0;
        for (long[] f : fields) {
            for (int i = (int) f[1] - 1; i >= 0; i--, pos++) {
                if (((f[0] >> i) & 1) != 0)
                    payload[pos / 8] |= 0x80 >> (pos % 8);
            }
        }
        return frame(payload);
    }

    @Test
    public void parsesStationPositionOfMessage1005() {
        byte[] f = frame1005(47.78, 9.16, 500.0);
        assertEquals(1005, RtcmBase.getMsgType(f));
        assertEquals(25, RtcmBase.getMsgLen(f, 0));
        assertTrue(RtcmBase.checkCrc(f));
        RtcmParser1005 parser = new RtcmParser1005(false, "test");
        assertTrue(parser.readMessage(f));
        assertTrue(parser.isValid());
        assertEquals(47.78, parser.getLat(), 1e-7);
        assertEquals(9.16, parser.getLon(), 1e-7);
        assertEquals(500.0, parser.getH(), 1e-3);
    }

    @Test
    public void skipsOtherMessagesAndRejectsBadFrames() throws Exception {
        byte[] other = frame(new byte[] { (byte) 0x43, (byte) 0x50, 1, 2, 3, 4, 5, 6 }); // type 1077
        assertEquals(1077, RtcmBase.getMsgType(other));
        RtcmParser1005 parser = new RtcmParser1005(false, "test");
        assertTrue(parser.readMessage(other));
        assertFalse(parser.isValid());

        byte[] corrupt = frame1005(47.78, 9.16, 500.0);
        corrupt[10] ^= 1;
        assertFalse(RtcmBase.checkCrc(corrupt));
        assertEquals(-1, RtcmBase.getMsgType(new byte[] { (byte) 0xD3, 0, 1, 0x3E, (byte) 0xD0, 0, 0, 0 }));
        assertFalse(new RtcmParser1005(false, "test").readMessage(new ByteArrayInputStream(frame(new byte[] { 0x3E, (byte) 0xD0 })), 0));
    }

    @Test
    public void keepsThePositionWhenTheInputEndsInsideAFrame() {
        byte[] good = frame1005(47.78, 9.16, 500.0);
        byte[] input = new byte[good.length + 20];
        System.arraycopy(good, 0, input, 0, good.length);
        System.arraycopy(frame1005(40.0, -3.7, 650.0), 0, input, good.length, 20);
        RtcmParser1005 parser = new RtcmParser1005(false, "test");
        assertFalse(parser.readMessage(input));
        assertEquals(47.78, parser.getLat(), 1e-7);
        assertEquals(9.16, parser.getLon(), 1e-7);
    }
}
