package net.fennetro.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import net.fennetro.serial.I_SerialComm;
import net.fennetro.serial.I_SerialDataListener;
import net.fennetro.serial.ProtocolType;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.GpsData;
import net.fennetro.util.PathId;

public class ConsoleParsersTest {

    /** Collects what the parsers deliver; as serial link it hands fed bytes to its listeners and records writes. */
    static class Console implements I_ConsoleDataCallback, I_SerialComm {
        final List<GpsData> data = new ArrayList<>();
        final List<I_SerialDataListener> listeners = new ArrayList<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        public void onProtocolTimeout(ConsoleDataParserBase parser) { }
        public void onConsoleData(ConsoleDataParserBase parser, GpsData gpsData) { data.add(gpsData); }
        public int write(ProtocolType type, byte[] buf) { written.write(buf, 0, buf.length); return buf.length; }
        public int writeAndFlush(ProtocolType type, byte[] buf) { return write(type, buf); }
        public void flush() { }
        public void addListener(I_SerialDataListener l) { listeners.add(l); }
        public void removeListener(I_SerialDataListener l) { listeners.remove(l); }
        public boolean isConnected() { return true; }
        void feed(byte[] bytes) {
            for (I_SerialDataListener l : new ArrayList<>(listeners))
                l.onData(bytes, bytes.length, null);
        }
        double poi(int index, String key) {
            return Double.parseDouble(ConsoleParsersTest.poi(data.get(index), key));
        }
    }

    static String poi(GpsData gd, String key) {
        return String.valueOf(gd.get(new PathId("poi." + key), ""));
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] en1(String payload) {
        byte[] body = ascii(payload + "\r\n");
        int crc = 0xFFFF;
        for (byte b : body) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++)
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return ascii("\u0001" + payload + "\r\n" + String.format("%04X", crc & 0xFFFF) + "\u0004");
    }

    static String vpad(String total, String wetting, String width, String kmh, String temp) {
        return String.format("*%6s%7s%7s%7s%7s%7s%7s%7s\n", total, wetting, "0", width, kmh, "1.2", "3.4", temp);
    }

    @Test
    public void en1SpreadingSentence() {
        Console c = new Console();
        EN1MessageParser p = new EN1MessageParser(c, c);
        String[] f = new String[27];
        java.util.Arrays.fill(f, "0");
        f[0] = "8"; f[1] = "KU"; f[2] = "STREU1"; f[7] = "1"; f[12] = "48"; f[14] = "320"; f[15] = "0"; f[16] = "160";
        c.feed(en1(String.join(";", f)));
        assertEquals(1, c.data.size());
        assertEquals(6.0, c.poi(0, GpsData.KEY_SPREADING_WIDTH_M), 1e-9);
        assertEquals(15.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-9);
        assertEquals(5.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM), 1e-9);
        assertEquals("EN1", c.data.get(0).getInfo("wProtocol"));
        assertEquals(EN1MessageParser.EN1_ACK_BYTE, c.written.toByteArray()[0]);

        byte[] bad = en1(String.join(";", f));
        bad[5] = '9';
        c.feed(bad);
        assertEquals(1, c.data.size());
        assertEquals(EN1MessageParser.EN1_NAK_BYTE, c.written.toByteArray()[1]);
    }

    @Test
    public void lh5000Replies() {
        Console c = new Console();
        LH5000MessageParser p = new LH5000MessageParser(c, c);
        byte[] implementOn = { 0, 0x01, 0x21, 1, 1, 0 };
        byte[] width = { 0, 0x01, 0x1e, 2, 0x00, (byte) 0xFA, 0 };
        byte[] dose = { 0, 0x01, 0x1f, 4, 0x00, 0x12, (byte) 0xD6, (byte) 0x87, 0 };
        for (byte[] reply : new byte[][] { implementOn, width, dose }) {
            reply[reply.length - 1] = LH5000MessageParser.computeChecksum(reply, 0, reply.length - 1);
            c.feed(reply);
        }
        assertEquals(3, c.data.size());
        assertEquals(2.5, c.poi(1, GpsData.KEY_SPREADING_WIDTH_M), 1e-9);
        assertEquals(123.4567, c.poi(2, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-9);
        width[5]++;
        try {
            p.parseMessage(width, null);
            fail("wrong checksum accepted");
        } catch (FennetroRtException expected) {
        }
        p.update();
        assertEquals(12, c.written.size());
        assertEquals(0x22, c.written.toByteArray()[3]);
    }

    @Test
    public void alSentence() {
        Console c = new Console();
        new ALMessageParser(c, c);
        byte[] s = { 'I', 19, 7, 5, 30, 0, 0, 1, 0x01, 0x00, (byte) 0xFA, 0x23, 75, 0x28, 40, 0x4D, (byte) 0xFF, (byte) 0xE7, 0 };
        signAl(s);
        c.feed(s);
        assertEquals(1, c.data.size());
        assertEquals(25.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-9);
        assertEquals(7.5, c.poi(0, GpsData.KEY_SPREADING_WIDTH_M), 1e-9);
        assertEquals(10.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM), 1e-9);
        assertEquals(-2.5, c.poi(0, GpsData.KEY_STREET_TEMPERATURE_CELSIUS), 1e-9);
        s[18]++;
        c.feed(s);
        assertEquals(1, c.data.size());

        // the length byte counts up to 255: a sentence of 130 bytes
        Console c2 = new Console();
        new ALMessageParser(c2, c2);
        byte[] l = new byte[130];
        l[0] = 'I'; l[1] = (byte) 130; l[8] = 0x01; l[10] = 100;
        for (int i = 11; i < 129; i += 2)
            l[i] = 0x40;
        signAl(l);
        c2.feed(l);
        assertEquals(1, c2.data.size());
        assertEquals(10.0, c2.poi(0, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-9);
    }

    @Test
    public void elmrStandardAndExtendedSentences() {
        Console c = new Console();
        ELMRMessageParser p = new ELMRMessageParser(c, c);
        String standard = "#BH-KL;1;2;1030;141224;42,5;0;1;6,0;10;20;40;0;0;0;0;0;0;0;0;OK;;";
        standard = standard.replace(";OK;;", ";" + "X".repeat(118 - standard.length() + 2) + ";;");
        assertEquals(118, standard.length());
        c.feed(ascii(standard));
        assertEquals(1, c.data.size());
        assertEquals(42.5, c.poi(0, GpsData.KEY_KMH_CONSOLE), 1e-6);
        assertEquals(30.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-6);
        assertEquals(12.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM), 1e-6);
        assertEquals("2024-12-14T10:30:00", poi(c.data.get(0), "wts"));

        String[] ext = new String[25];
        java.util.Arrays.fill(ext, "0");
        ext[0] = "#BH-KE"; ext[1] = "1030"; ext[2] = "141224"; ext[14] = "-1.5"; ext[15] = "-2,5";
        GpsData extended = p.parseMessage(ascii(String.join(";", ext) + ";;"), null);
        assertEquals(-2.5, Double.parseDouble(poi(extended, GpsData.KEY_STREET_TEMPERATURE_CELSIUS)), 1e-6);
        try {
            p.parseMessage(ascii("#XX-KL;1;2;;"), null);
            fail("unknown sentence start accepted");
        } catch (FennetroRtException expected) {
        }
    }

    @Test
    public void mtransCanLines() {
        Console c = new Console();
        new MtransMessageParser(c, c);
        c.feed(ascii("710#03\r\n720#00\r\n5CC#00008606\r\n"));
        assertEquals(3, c.data.size());
        assertEquals("true", poi(c.data.get(0), "armTailOn"));
        assertEquals("Maehtronic", poi(c.data.get(0), "armTailCtrl"));
        assertEquals("false", poi(c.data.get(1), "armFrontOn"));
        assertTrue(ConsoleProtocolEnum.lookup(c.data.get(2).getInfo("wProtocol"), ConsoleProtocolEnum.UNKN).isSommerdienst());
    }

    @Test
    public void vpadSentences() {
        Console c = new Console();
        VPadMessageParser p = new VPadMessageParser(c, c);
        c.feed(ascii(vpad("20", "30", "6.0", "42.5", "-2.5")));
        assertEquals(1, c.data.size());
        assertEquals(20.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-9);
        assertEquals(6.0, c.poi(0, GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM), 1e-9);
        assertEquals(1200.0, c.poi(0, GpsData.KEY_DAYSPREADM), 1e-9);
        assertEquals(-2.5, c.poi(0, GpsData.KEY_STREET_TEMPERATURE_CELSIUS), 1e-9);
        // 62 characters with the fluid dosage field, then a statistic sentence
        c.feed(ascii(vpad("20", "30", "6.0", "42.5", "-2.5").replace("\n", "     4\n")));
        assertEquals(24.0, c.poi(1, GpsData.KEY_SPREADING_DOSAGE_TOTAL_G_SQM), 1e-9);
        assertEquals(10.0, c.poi(1, GpsData.KEY_SPREADING_DOSAGE_FLUID_G_SQM), 1e-9);
        c.feed(ascii(String.format("+%6s%7s %6s %6s %6s\n", "1.5", "2", "3.5", "4.5", "5")));
        assertEquals(3.5, c.poi(2, GpsData.KEY_DAYDOSEKG1), 1e-9);
        ProtocolType verdict = null;
        for (int i = 0; i < 3; i++)
            verdict = p.onData(ascii("\u0001garbage*\n"), 10, null);
        assertEquals(ProtocolType.INVALID_DATA, verdict);
    }

    @Test
    public void bytesBeyondTheReadLengthAreIgnored() {
        // a serial link reuses its read buffer: behind the len new bytes lies an earlier frame
        byte[] width = { 0, 0x01, 0x1e, 2, 0x00, (byte) 0xFA, 0 };
        width[6] = LH5000MessageParser.computeChecksum(width, 0, 6);
        byte[] al = { 'I', 11, 7, 5, 30, 0, 0, 1, 0x23, 75, 19 };
        String[] f = new String[27];
        java.util.Arrays.fill(f, "0");
        f[0] = "8"; f[1] = "KU"; f[2] = "STREU1";
        byte[] en1 = en1(String.join(";", f));
        Console c = new Console();
        new LH5000MessageParser(null, c).onData(twice(width), width.length, null);
        new ALMessageParser(null, c).onData(twice(al), al.length, null);
        new EN1MessageParser(c, c).onData(twice(en1), en1.length, null);
        assertEquals(3, c.data.size());
    }

    /** Sets an AL sentence's last byte so that all its bytes sum to 0 modulo 256. */
    static void signAl(byte[] s) {
        int sum = 0;
        for (int i = 0; i < s.length - 1; i++)
            sum += s[i] & 0xff;
        s[s.length - 1] = (byte) (256 - (sum & 0xff));
    }

    static byte[] twice(byte[] frame) {
        byte[] read = java.util.Arrays.copyOf(frame, 2 * frame.length);
        System.arraycopy(frame, 0, read, frame.length, frame.length);
        return read;
    }

    @Test
    public void autodetectKeepsTheParserThatUnderstandsTheConsole() {
        Console c = new Console();
        ConsoleAutodetectParser auto = new ConsoleAutodetectParser(c, c);
        assertNull(auto.getCurrentParser());
        for (int i = 0; i < 4; i++)
            c.feed(ascii(vpad("20", "30", "6.0", "42.5", "-2.5")));
        assertEquals("VPAD", auto.getCurrentParser().getProtocol());
        assertSame(auto.getCurrentParser(), c.listeners.get(c.listeners.size() - 1));
        assertEquals(4, c.data.size());
    }
}
