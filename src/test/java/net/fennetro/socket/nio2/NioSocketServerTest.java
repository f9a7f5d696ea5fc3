package net.fennetro.socket.nio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NioSocketServerTest {

    @Test
    public void greetsEchoesAndClosesOnEmptyLine() throws Exception {
        int port = freePort();
        NioSocketServer server = new NioSocketServer();
        server.startSocketListener("127.0.0.1", port);
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            OutputStream out = s.getOutputStream();
            assertTrue(in.readLine().contains("fennetro echo server"));
            out.write("hello server\n".getBytes("UTF-8"));
            assertEquals("hello server", in.readLine());
            out.write("\n".getBytes("UTF-8"));
            assertEquals(-1, in.read());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void greetsAClientWhileTenOthersStayIdle() throws Exception {
        int port = freePort();
        NioSocketServer server = new NioSocketServer();
        server.startSocketListener("127.0.0.1", port);
        List<Socket> idle = new ArrayList<>();
        try {
            for (int i = 0; i < 11; i++) {
                Socket s = new Socket("127.0.0.1", port);
                idle.add(s);
                s.setSoTimeout(5000);
                assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine().contains("fennetro echo server"));
            }
        } finally {
            for (Socket s : idle)
                s.close();
            server.shutdown();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }
}
