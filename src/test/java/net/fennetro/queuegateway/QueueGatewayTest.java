package net.fennetro.queuegateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zenviVex.client.I_ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.client.qos.UpdateQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * The gateway takes messages of the topic "restsend" from the message server, sends each to the
 * HTTP server of its "_baseUrl" and acknowledges on its "_ackTopic".
 */
public class QueueGatewayTest {

    @Test(timeout = 60000)
    public void forwardsMessagesToTheirServerAndAcknowledges() throws Exception {
        StandInServer server = new StandInServer(0, "127.0.0.1", null).start();
        String port = "" + server.getPort();
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/track", ex -> {
            requests.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status = ex.getRequestURI().getPath().endsWith("broken") ? 500 : 200;
            ex.sendResponseHeaders(status, 2);
            ex.getResponseBody().write("OK".getBytes());
            ex.close();
        });
        http.start();
        QueueGateway gateway = new QueueGateway(new Global(new String[] { "-QueuePlugin[JDBC][1.0]",
                "JDBC,url=" + File.createTempFile("queuegateway", ".db").getPath(), "-dispatch/connection/plugin/socket/port", port,
                "-useSignalCatcher", "false" }));
        try {
            gateway.init();

            Global glob = new Global(new String[] { "-dispatch/connection/plugin/socket/hostname", "127.0.0.1",
                    "-dispatch/connection/plugin/socket/port", port });
            I_ZenviVexAccess client = glob.getZenviVexAccess();
            BlockingQueue<UpdateQos> acks = new LinkedBlockingQueue<>();
            client.connect(new ConnectQos(glob, "tracker", "secret"), (cbSessionId, key, content, qos) -> {
                acks.add(qos);
                return "";
            });
            client.subscribe(new SubscribeKey(glob, "queueGatewayResponse"), new SubscribeQos(glob));

            String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/track";
            client.publish(restMessage(glob, base, "b1"));
            String request = requests.poll(20, TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(request, request.startsWith("POST ") && request.contains("lat=47.78") && request.contains("_content=hello"));
            UpdateQos ack = acks.poll(20, TimeUnit.SECONDS);
            assertEquals("b1", ack.getClientProperty("bounce", ""));
            assertEquals(200, ack.getClientProperty("_httpStatusCode", 0));

            // a server error is acknowledged negatively
            client.publish(restMessage(glob, base + "/broken", "b2"));
            assertNotNull(requests.poll(20, TimeUnit.SECONDS));
            UpdateQos nak = acks.poll(20, TimeUnit.SECONDS);
            assertEquals("b2", nak.getClientProperty("bounce", ""));
            assertEquals(500, nak.getClientProperty("_httpStatusCode", 0));

            // a message for a poll client waits in its queue until it is fetched
            MsgUnit poll = restMessage(glob, "pollcustomer@mail.example", "b3");
            poll.getQosData().addClientProperty("_namespace", "tracker");
            poll.getQosData().addClientProperty("_remoteClientClassName", "net.fennetro.queuegateway.poll.PollClient");
            client.publish(poll);
            I_RemoteClient pollClient = null;
            for (int i = 0; i < 100 && (pollClient == null || pollClient.peek() == null); i++) {
                Thread.sleep(50);
                pollClient = gateway.getPOLLClient("tracker", "pollcustomer@mail.example");
            }
            assertEquals("b3", pollClient.take().getQosData().getClientProperty("bounce", ""));
            assertEquals(null, pollClient.peek());
        } finally {
            gateway.shutdownHook();
            http.stop(0);
            server.shutdown();
        }
    }

    static MsgUnit restMessage(Global glob, String baseUrl, String bounce) {
        PublishQos qos = new PublishQos(glob);
        qos.addClientProperty("_baseUrl", baseUrl);
        qos.addClientProperty("_ackTopic", "queueGatewayResponse");
        qos.addClientProperty("bounce", bounce);
        qos.addClientProperty("lat", "47.78");
        return new MsgUnit(new PublishKey(glob, "restsend"), "hello".getBytes(StandardCharsets.UTF_8), qos);
    }
}
