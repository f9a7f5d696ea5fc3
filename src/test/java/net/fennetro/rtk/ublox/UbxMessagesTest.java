package net.fennetro.rtk.ublox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UbxMessagesTest {

    /** A NAV-PVT frame: 3D fix, 17 satellites, 47.78 N 9.16 E, 1.5 m ellipsoid height, checksum set. */
    public static byte[] navPvt() {
        byte[] f = new byte[UbxBase.HEADER_LEN + UbxNavPvt.PAYLOAD_LEN + UbxBase.CRC_LEN];
        f[0] = (byte) UbxBase.HEADER1;
        f[1] = (byte) UbxBase.HEADER2;
        f[2] = (byte) UbxBase.CLASS_NAV;
        f[3] = (byte) UbxNavPvt.UBX_ID;
        f[4] = (byte) UbxNavPvt.PAYLOAD_LEN;
        f[26] = 3;
        f[29] = 17;
        putInt(f, 30, 91600000);
        putInt(f, 34, 477800000);
        putInt(f, 38, 1500);
        putInt(f, 46, 14);
        int[] sums = UbxBase.calcChecksum(f);
        f[f.length - 2] = (byte) sums[0];
        f[f.length - 1] = (byte) sums[1];
        return f;
    }

    static void putInt(byte[] f, int idx, int v) {
        for (int i = 0; i < 4; i++)
            f[idx + i] = (byte) (v >> (8 * i));
    }

    @Test
    public void parsesNavPvt() {
        UbxNavPvt pvt = (UbxNavPvt) UbxBase.factoryParsed(navPvt());
        assertTrue(pvt.isValid());
        assertEquals("3D-fix", pvt.getFixTypeStr());
        assertEquals(17, pvt.getNumSats());
        assertEquals(47.78, pvt.getLat(), 1e-9);
        assertEquals(9.16, pvt.getLon(), 1e-9);
        assertEquals(1.5, pvt.getUbxNavHellipsoidM(), 1e-9);
        assertEquals(1.4f, pvt.gethAccCM(), 1e-6);
        assertTrue(UbxBase.checkCrcUbx(navPvt()));
    }

    @Test
    public void rejectsBadFrames() {
        byte[] corrupt = navPvt();
        corrupt[30]++;
        assertFalse(UbxBase.factoryParsed(corrupt).isValid());
        assertFalse(UbxBase.checkCrcUbx(corrupt));

        byte[] wrongLength = navPvt();
        wrongLength[4] = 90;
        assertFalse(UbxBase.factoryParsed(wrongLength).isValid());

        byte[] unknownId = navPvt();
        unknownId[3] = 0x55;
        assertNull(UbxBase.factoryParsed(unknownId));
        assertNull(UbxBase.factory(new byte[] { 1, 2, 3, 4 }));
    }
}
