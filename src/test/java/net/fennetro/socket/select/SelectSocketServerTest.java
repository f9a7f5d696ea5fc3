package net.fennetro.socket.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import net.fennetro.socket.select.client.SocketClient;
import net.fennetro.util.MapFennetro;

public class SelectSocketServerTest {

    @Test(timeout = 20000)
    public void clientGetsGreetingEchoAndBroadcasts() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] args = { "-hostname", "127.0.0.1", "-port", "" + port };
        SelectSocketServer server = new SelectSocketServer(new MapFennetro(args, false));
        server.setSendConnectionGreetings(true);
        server.initAndListen();
        SocketClient client = new SocketClient(new MapFennetro(args, false));
        try {
            client.connect();
            assertTrue(client.readLn().length() > 0);
            client.testEcho(600);
            for (int i = 0; i < 50 && server.getConnectedClientsCount() == 0; i++)
                Thread.sleep(10);
            assertEquals(1, server.getConnectedClientsCount());
            // messages queued in a row all reach the client
            for (int i = 0; i < 3; i++)
                server.testBroadcast("Broadcast " + i + "\n");
            for (int i = 0; i < 3; i++)
                assertEquals("Broadcast " + i + "\n", client.readLn());
        } finally {
            client.close();
            server.shutdown();
        }
    }
}
