package net.fennetro.ntrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The manager restarts a client whose connection ended, uploads the rover position as GGA and
 * gives up after a refusal.
 */
public class NtripRtcmClientManagerTest {

    @Test(timeout = 30000)
    public void restartsSendsGgaAndStopsOnRefusal() throws Exception {
        List<String> ggas = new CopyOnWriteArrayList<>();
        CountDownLatch refused = new CountDownLatch(1);
        ServerSocket caster = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                for (int connection = 1; connection <= 2; connection++) {
                    try (Socket s = caster.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (!in.readLine().isEmpty()) { }
                        OutputStream out = s.getOutputStream();
                        if (connection == 1) {
                            out.write("ICY 200 OK\r\n".getBytes());
                            out.flush();
                            ggas.add(in.readLine());
                            ggas.add(in.readLine());
                        } else {
                            out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes());
                            refused.countDown();
                        }
                    }
                }
            } catch (Exception e) {
                // the test ends
            }
        });
        t.setDaemon(true);
        t.start();

        List<I_NtripStatusUpdate.Status> statuses = new CopyOnWriteArrayList<>();
        NtripRtcmClientManager manager = new NtripRtcmClientManager(new NtripRtcmClient("127.0.0.1", caster.getLocalPort(), "u", "p", "MP1", null));
        manager.setStatusUpdateCb((status, message) -> statuses.add(status));
        manager.setConnectionCheckMillis(100);
        manager.setNmeaGgaIntervalMillis(100);
        manager.setNmeaGGA(47.78, 9.16, 500);
        manager.startCheckingConnection();

        assertTrue(refused.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && !statuses.contains(I_NtripStatusUpdate.Status.STOPPED); i++)
            Thread.sleep(50);
        assertTrue(ggas.get(0), ggas.get(0).startsWith("$GPGGA,") && ggas.get(0).contains(",4746.8"));
        assertTrue(statuses.toString(), statuses.containsAll(List.of(I_NtripStatusUpdate.Status.CONNECTED, I_NtripStatusUpdate.Status.NMEA_GGA_SENT,
                I_NtripStatusUpdate.Status.DISCONNECTED, I_NtripStatusUpdate.Status.RESTARTED, I_NtripStatusUpdate.Status.STOPPED)));
        assertTrue(manager.isFatalError());
        Thread.sleep(300);
        assertEquals(I_NtripStatusUpdate.Status.STOPPED, statuses.get(statuses.size() - 1));
        manager.shutdown();
        caster.close();
    }
}
