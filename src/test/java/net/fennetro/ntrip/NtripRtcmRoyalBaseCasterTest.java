package net.fennetro.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zenviVex.server.StandInServer;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.rtk.ZenviVexMessageExchanger;
import net.fennetro.rtk.rtcm.RtcmParser1005Test;
import net.fennetro.util.FennetroRtException;
import net.fennetro.util.MapFennetro;

/**
 * An NTRIP client asks the caster for its source table and for the mount point AUTO; the caster
 * checks the login at an HTTP endpoint, subscribes to base observations on the message server for
 * the rover's position and streams the RTCM a base publishes there.
 */
public class NtripRtcmRoyalBaseCasterTest {

    static class Collect implements I_RtcmData {
        final ByteArrayOutputStream rtcm = new ByteArrayOutputStream();
        volatile String meta;
        public void onMetaResponse(String mountPoint, String meta) { this.meta = meta; }
        public void onConnected(String msg) { }
        public void onPolling(String msg, String pollingMsg) { }
        public synchronized void onRtcmData(byte[] buf, int len) { rtcm.write(buf, 0, len); }
        public void onException(String msg, FennetroRtException e) { }
        public void onShutdown(String msg) { }
        synchronized int size() { return rtcm.size(); }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void await(NtripRtcmClient client) throws InterruptedException {
        for (int i = 0; i < 500 && client.isRunning(); i++)
            Thread.sleep(10);
    }

    @Test(timeout = 90000)
    public void streamsBaseObservationsToAnAuthenticatedRover() throws Exception {
        HttpServer auth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String good = "Basic " + Base64.getEncoder().encodeToString("rover-ntrip:pw".getBytes());
        auth.createContext("/authenticate", ex -> {
            ex.sendResponseHeaders(good.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            ex.close();
        });
        auth.start();
        StandInServer messageServer = new StandInServer(0, "127.0.0.1", null).start();
        System.setProperty("URI_CHECK_LOGIN_PASSWORD", "http://127.0.0.1:" + auth.getAddress().getPort() + "/authenticate");
        System.setProperty("RTK_HOSTNAME", "127.0.0.1");
        System.setProperty("RTK_PORT", "" + messageServer.getPort());
        int port = freePort();
        NtripRtcmRoyalBaseCaster caster = new NtripRtcmRoyalBaseCaster(new MapFennetro(new String[] { "-host", "127.0.0.1", "-port", "" + port }, false));
        caster.start();
        ZenviVexMessageExchanger base = new ZenviVexMessageExchanger(null, ZenviVexMessageExchanger.RTK_PUBLISHER, "pw", null);
        try {
            // the source table
            Collect table = new Collect();
            NtripRtcmClient tableClient = new NtripRtcmClient("ntrip://127.0.0.1:" + port, table);
            Thread.sleep(300);
            tableClient.runAsThread();
            await(tableClient);
            assertTrue(tableClient.isSourceTable());
            assertEquals("AUTO", tableClient.getSourceTableManager().getSTR_arr()[0].getMountpoint());
            assertFalse(tableClient.isFatalError());

            // the checks of the app's base station dialog
            BlockingQueue<Object> checked = new LinkedBlockingQueue<>();
            NetworkAvailableChecker checker = new NetworkAvailableChecker();
            checker.setListener(new I_NtripConfigCb() {
                public void onAuthFeedback(boolean isSuccess) { checked.add(isSuccess); }
                public void onMountPoints(SourceTableSTR[] srcList) { checked.add(srcList[0].getMountpoint()); }
            });
            checker.getMountPoints("127.0.0.1", port);
            assertEquals("AUTO", checked.poll(10, TimeUnit.SECONDS));
            checker.userPasswordVerifier("127.0.0.1", port, "rover-ntrip", "wrong", "AUTO");
            assertEquals(false, checked.poll(10, TimeUnit.SECONDS));
            checker.ntripShutdown();

            // a wrong password is refused for good
            NtripRtcmClient refused = new NtripRtcmClient("127.0.0.1", port, "rover-ntrip", "wrong", "AUTO", new Collect());
            refused.runAsThread();
            await(refused);
            assertTrue(refused.getFatalError(), refused.getFatalError().startsWith("HTTP/1.1 401"));

            // the rover gets the RTCM of the base
            Collect rover = new Collect();
            NtripRtcmClient client = new NtripRtcmClient("127.0.0.1", port, "rover-ntrip", "pw", "AUTO", rover);
            client.setLocation(47.78, 9.16, 500.0);
            client.runAsThread();
            base.start();
            base.waitForThreadConnected();
            byte[] frame = RtcmParser1005Test.frame1005(47.7812, 9.1634, 512.0);
            for (int i = 0; i < 100 && rover.size() == 0; i++) {
                base.publishBaseObservationData(frame, 0, 0, 0, 0);
                Thread.sleep(100);
            }
            assertTrue(client.isConnected());
            assertTrue(rover.meta.startsWith("ICY 200 OK"));
            assertTrue(rover.size() >= frame.length);
            assertNotNull(client.getBaseInfo());
            assertEquals(47.7812, client.getBaseLocation().getLat(), 1e-6);
            client.shutdown();
        } finally {
            base.shutdown();
            caster.stop();
            messageServer.shutdown();
            auth.stop(0);
        }
    }
}
