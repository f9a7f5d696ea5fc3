package net.fennetro.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.ntrip.NtripRtcmClient;
import net.fennetro.rtk.rtcm.RtcmParser1005Test;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;

/**
 * RTK corrections: with the rover's first fix RtkLocationProvider asks the server's NTRIP caster (a
 * loopback socket at config_ip here) for mount point AUTO with the account's login and the rover's GGA;
 * RTCM frames are counted per type, and only those with a good CRC are written to the rover; the base
 * station their message 1005 places is marked on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class RtkCorrectionsTest {

    /** An RTCM 3 frame: preamble, length, payload starting with the 12-bit message type, CRC-24Q. */
    public static byte[] rtcm(int type, boolean validCrc) {
        byte[] f = new byte[19 + 6];
        f[0] = (byte) 0xD3;
        f[2] = 19;
        f[3] = (byte) (type >> 4);
        f[4] = (byte) ((type & 0xF) << 4);
        int crc = 0;
        for (int i = 0; i < f.length - 3; i++) {
            crc ^= (f[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        if (!validCrc) crc ^= 1;
        f[f.length - 3] = (byte) (crc >> 16);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void correctionsFromTheCasterReachTheRover() throws Exception {
        // the base station stands at 47.5 N, 9.0 E
        byte[] good = RtcmParser1005Test.frame1005(47.5, 9.0, 400.0);
        byte[] bad = rtcm(1077, false);
        AtomicReference<String> request = new AtomicReference<>();
        try (ServerSocket caster = new ServerSocket(NtripRtcmClient.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            Thread casterThread = new Thread(() -> {
                try (Socket s = caster.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    StringBuilder sb = new StringBuilder();
                    while (sb.indexOf("\r\n\r\n") < 0) sb.append((char) in.read());
                    out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    while (!(sb.indexOf("$GPGGA") >= 0 && sb.charAt(sb.length() - 1) == '\n')) sb.append((char) in.read());
                    request.set(sb.toString());
                    out.write(good);
                    out.write(bad);
                    out.write(rtcm(1230, true));
                    out.flush();
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // the asserts below tell what is missing
                }
            });
            casterThread.start();

            FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
            RtkLocationProvider rtk = RoverHost.startWithRover(app, "wt-r9l-000002");
            RoverHost.send(rtk, RoverHost.GGA);

            assertTrue("RTCM counted", AppHost.idleUntil(() -> !rtk.getRtcmCrcFailCounts().isEmpty(), 20000));
            String req = request.get();
            assertTrue(req, req.startsWith("GET /AUTO "));
            String auth = Base64.getEncoder().encodeToString("rover1:secret1".getBytes(StandardCharsets.UTF_8));
            assertTrue(req, req.contains("Authorization: Basic " + auth));
            assertTrue(req, req.contains("$GPGGA,"));
            assertEquals(Integer.valueOf(1), rtk.getRtcmReceived().get(1005));
            assertEquals(Collections.singletonMap(1077, 1), rtk.getRtcmCrcFailCounts());
            assertTrue(rtk.isRtcmServerConnected());

            // The map marks the base station; a tap on it opens a balloon with the base's position.
            FennetroMapView map = ((FennetroActivity) AppHost.screen().get()).getMapView();
            map.getController().setCenter(rtk.getBaseLocation());
            Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
            map.draw(canvas);
            map.draw(canvas);
            Marker base = (Marker) map.getOverlays().stream().filter(o -> o instanceof Marker).findFirst().get();
            Point p = map.getProjection().toPixels(base.getPosition(), null);
            long t = SystemClock.uptimeMillis();
            assertTrue(base.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0), map));
            assertNotNull(AppHost.findText(map, "Latitude: 47.5000000° 47°30.0'N"));

            // The rover gets its u-blox configuration and then the corrections with a good CRC.
            InputStream fromApp = shadowOf(rtk.getMainRtkDevice().getBtDevice().getBluetoothSocketBt2()).getOutputStreamSink();
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            assertTrue(AppHost.idleUntil(() -> {
                try {
                    while (fromApp.available() > 0) written.write(fromApp.read());
                } catch (Exception e) {
                    return true;
                }
                return indexOf(written.toByteArray(), good) >= 0;
            }, 5000));
            assertTrue(indexOf(written.toByteArray(), bad) < 0);
            casterThread.join(5000);
        }
    }
}
