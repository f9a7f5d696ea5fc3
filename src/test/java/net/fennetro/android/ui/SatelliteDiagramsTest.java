package net.fennetro.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.location.RoverHost;
import net.fennetro.android.location.RtkCorrectionsTest;
import net.fennetro.android.location.RtkLocationProvider;
import net.fennetro.android.ui.shard.manager.IShardManager;
import net.fennetro.android.ui.shard.MyLocationShard;
import net.fennetro.ntrip.NtripRtcmClient;

/**
 * The position details of an RTK rover show its heights, its satellites' signal strengths
 * and the received and failed corrections per RTCM message type, as bar charts.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteDiagramsTest {

    /** GPS satellites 1 to 3 (NMEA 4.10, signal 1). */
    private static final String GSV = RoverHost.nmea("$GPGSV,1,1,03,01,40,083,46,02,17,308,41,03,10,200,15,1*");

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void detailsShowHeightsSatellitesAndCorrections() throws Exception {
        try (ServerSocket caster = new ServerSocket(NtripRtcmClient.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            Thread casterThread = new Thread(() -> {
                try (Socket s = caster.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    StringBuilder sb = new StringBuilder();
                    while (sb.indexOf("\r\n\r\n") < 0) sb.append((char) in.read());
                    out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    while (!(sb.indexOf("$GPGGA") >= 0 && sb.charAt(sb.length() - 1) == '\n')) sb.append((char) in.read()); // the rover's position
                    out.write(RtkCorrectionsTest.rtcm(1005, true));
                    out.write(RtkCorrectionsTest.rtcm(1077, false));
                    out.write(RtkCorrectionsTest.rtcm(1230, true));
                    out.flush();
                    Thread.sleep(20000);
                } catch (Exception e) {
                    // the asserts tell what is missing
                }
            });
            casterThread.setDaemon(true);
            casterThread.start();

            FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
            RtkLocationProvider rtk = RoverHost.startWithRover(app, "wt-r9l-000004");
            RoverHost.send(rtk, RoverHost.GGA);
            assertTrue("corrections", AppHost.idleUntil(() -> !rtk.getRtcmCrcFailCounts().isEmpty(), 20000));
            FennetroActivity main = app.getFennetroActivity();
            IShardManager manager = main.getShardManager();
            MyLocationShard shard = new MyLocationShard(manager, main); // as the position balloon's "more" opens it
            manager.addShard(shard, true);
            manager.openShard(shard);

            // the details refresh with the rover's data, satellites once a second at most
            assertTrue(AppHost.idleUntil(() -> {
                try {
                    RoverHost.send(rtk, RoverHost.GGA + GSV);
                    Thread.sleep(300);
                } catch (Exception e) {
                    return true;
                }
                return Screen.byClass(main, RtcmMessageBarView.class) != null && Screen.byClass(main, SatelliteSnrBarView.class) != null;
            }, 10000));

            assertNotNull(Screen.byText(main, app.getString(R.string.lang_position_snr)));
            assertNotNull(Screen.byText(main, app.getString(R.string.lang_rtcm_message_errors)));
            assertNotNull(Screen.byText(main, "2 (1)")); // 1005 and 1230 received, 1077 failed
            assertNotNull(Screen.byText(main, "400.00m")); // above sea level
            assertNotNull(Screen.byText(main, "448.00m")); // above the ellipsoid
        }
    }
}
