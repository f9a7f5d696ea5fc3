package net.fennetro.android;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.util.Global;

import net.fennetro.android.client.Backend;
import net.fennetro.util.PropertyCollection;

/**
 * An error the app catches is reported by e-mail through the message server, with its stack trace and the user,
 * and uploaded to the portal URL of the app's resources, with the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderFennetroTest {

    private Backend backend;
    private ZenviVexAccess mailService;
    private HttpServer portal;

    @After
    public void stop() throws Exception {
        mailService.disconnect(null);
        backend.shutdown();
        portal.stop(0);
    }

    @Test
    public void caughtErrorIsMailedThroughTheServerAndUploaded() throws Exception {
        LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<>();
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        portal.createContext("/io/rest/upload/", x -> {
            uploads.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        portal.start();
        backend = new Backend();
        backend.launchApp();
        Properties props = new Properties();
        props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
        props.put("dispatch/connection/plugin/socket/port", "" + backend.server.getPort());
        mailService = new ZenviVexAccess(new Global(props));
        LinkedBlockingQueue<String> mails = new LinkedBlockingQueue<>();
        mailService.connect(new ConnectQos(mailService.getGlobal()), (cb, key, content, qos) -> {
            mails.add(new String(content, StandardCharsets.UTF_8));
            return "";
        });
        mailService.subscribe(new SubscribeKey(mailService.getGlobal(), "emailsend"), new SubscribeQos(mailService.getGlobal()));

        CrashReportSenderFennetro.instance().onExceptionMainThread(this, "while testing", new IllegalStateException("boom"));
        String[] mail = new String[1];
        assertTrue(AppHost.idleUntil(() -> (mail[0] = mails.poll()) != null, 10000));
        PropertyCollection pc = PropertyCollection.parseXml(mail[0].getBytes(StandardCharsets.UTF_8));
        String subject = pc.get("subject").getValue(), content = pc.get("content").getValue();
        assertTrue(subject, subject.startsWith("[watcheedroid report] caught_exception_report " + Backend.LOGIN + "@"));
        assertTrue(content, content.contains("details=while testing") && content.contains("IllegalStateException: boom"));
        String upload = uploads.poll(10, TimeUnit.SECONDS);
        // the log holds what the app logged through slf4j
        assertTrue(upload, upload.contains("IllegalStateException: boom") && upload.contains("Connection status POLLING -> ALIVE"));
    }
}
