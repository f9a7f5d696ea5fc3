package net.fennetro.serial;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import net.fennetro.rtk.rtcm.RtcmParser1005Test;
import net.fennetro.rtk.ublox.UbxMessagesTest;

public class SerialGpsDispatcherTest {

    @Test
    public void splitsAMixedStreamIntoNmeaFennetroUbxAndRtcmFrames() throws Exception {
        List<String> got = new ArrayList<>();
        SerialGpsDispatcher dispatcher = recordingDispatcher(got);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write("noise$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n".getBytes(StandardCharsets.US_ASCII));
        stream.write("$FENNETRO,bat=3.9,fw=2\n".getBytes(StandardCharsets.US_ASCII));
        stream.write(UbxMessagesTest.navPvt());
        stream.write(RtcmParser1005Test.frame1005(47.78, 9.16, 500));
        stream.write("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*00\r\n".getBytes(StandardCharsets.US_ASCII));
        stream.write('$');
        byte[] all = stream.toByteArray();
        // handed over in two blocks that cut the UBX frame
        int cut = all.length - 80;
        dispatcher.onData(Arrays.copyOfRange(all, 0, cut), cut, null);
        dispatcher.onData(Arrays.copyOfRange(all, cut, all.length), all.length - cut, null);

        assertEquals(Arrays.asList(
                "nmea $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
                "fennetro $FENNETRO,bat=3.9,fw=2",
                "ubx 100",
                "rtcm 1005 25",
                "error PROTO_NMEA"), got);
    }

    @Test
    public void emitsFramesThatEndWithTheBlockAtOnce() {
        List<String> got = new ArrayList<>();
        SerialGpsDispatcher dispatcher = recordingDispatcher(got);
        byte[] gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n".getBytes(StandardCharsets.US_ASCII);
        dispatcher.onData(gga, gga.length, null);
        assertEquals(Arrays.asList("nmea $GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"), got);
        got.clear();
        byte[] pvt = UbxMessagesTest.navPvt();
        dispatcher.onData(pvt, pvt.length, null);
        assertEquals(Arrays.asList("ubx 100"), got);
        got.clear();
        byte[] rtcm = RtcmParser1005Test.frame1005(47.78, 9.16, 500);
        dispatcher.onData(rtcm, rtcm.length, null);
        assertEquals(Arrays.asList("rtcm 1005 25"), got);
    }

    /** A dispatcher that notes each frame it emits in got. */
    private static SerialGpsDispatcher recordingDispatcher(List<String> got) {
        return new SerialGpsDispatcher(null, new SerialGpsDispatcher.I_SerialGpsListener() {
            public void onError(ProtocolType type, SerialGpsDispatcher.ErrorType error, byte[] data) { got.add("error " + type); }
            public void onUbx(byte[] data) { got.add("ubx " + data.length); }
            public void onRtcm(byte[] data, int msgId) { got.add("rtcm " + msgId + " " + data.length); }
            public void onNmea(String sentence) { got.add("nmea " + sentence.trim()); }
            public void onFennetro(String raw) { got.add("fennetro " + raw.trim()); }
            public void onConnect() { }
            public void onConnectLowLevel() { }
            public void onDisconnect() { }
        });
    }
}
