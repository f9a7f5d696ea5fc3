package net.fennetro.socket.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.junit.Test;

import net.fennetro.socket.select.client.SocketClient;
import net.fennetro.util.MapFennetro;

public class SelectSocketServerTest {

    @Test(timeout = 20000)
    public void clientGetsGreetingEchoAndBroadcasts() throws Exception {
        SelectSocketServer server = startServer(true);
        SocketClient client = new SocketClient(new MapFennetro(new String[] { "-hostname", "127.0.0.1", "-port", "" + port }, false));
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

    @Test(timeout = 20000)
    public void manyMessagesQueuedWhileWritingArriveInOrder() throws Exception {
        SelectSocketServer server = startServer(false);
        try (Socket s = connect(server)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            waitForClients(server, 1);
            for (int i = 0; i < 2000; i++)
                server.testBroadcast("Broadcast " + i + "\n");
            for (int i = 0; i < 2000; i++)
                assertEquals("Broadcast " + i, in.readLine());
        } finally {
            server.shutdown();
        }
    }

    @Test(timeout = 20000)
    public void failedAcceptKeepsTheServerAccepting() throws Exception {
        SelectSocketServer server = startServer(true);
        // the factory refuses the first client
        server.setClientHandlerFactory(new I_ClientHandlerFactory() {
            int count;
            public ClientHandler create(SelectSocketServer sss, SocketChannel channel) {
                return (count++ == 0) ? null : new ClientHandlerEcho(sss, channel);
            }
        });
        try (Socket refused = connect(server); Socket s = connect(server)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            assertTrue(in.readLine().contains("Hello, and a warm welcome"));
        } finally {
            server.shutdown();
        }
    }

    @Test(timeout = 20000)
    public void reconnectedUserStaysFoundWhenTheOlderConnectionCloses() throws Exception {
        SelectSocketServer server = startServer(false);
        try (Socket newer = connect(server)) {
            try (Socket older = connect(server)) {
                waitForClients(server, 2);
                ClientHandler[] both = server.getConnectedClients();
                int o = both[0].getKey().endsWith(":" + older.getLocalPort()) ? 0 : 1;
                both[o].setUniqueUserKey("joe");
                // the same user again over the newer connection
                both[1 - o].setUniqueUserKey("joe");
            }
            waitForClients(server, 1);
            assertSame(server.getConnectedClients()[0], server.getClientHandlerByUniqueUserKey("joe"));
        } finally {
            server.shutdown();
        }
    }

    private int port;

    private SelectSocketServer startServer(boolean greetings) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SelectSocketServer server = new SelectSocketServer(new MapFennetro(new String[] { "-hostname", "127.0.0.1", "-port", "" + port }, false));
        server.setSendConnectionGreetings(greetings);
        server.initAndListen();
        return server;
    }

    private Socket connect(SelectSocketServer server) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        return s;
    }

    private static void waitForClients(SelectSocketServer server, int count) throws InterruptedException {
        for (int i = 0; i < 200 && server.getConnectedClientsCount() != count; i++)
            Thread.sleep(10);
        assertEquals(count, server.getConnectedClientsCount());
    }
}
