package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.MessageDialog;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.service.StatusEnum;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.PoiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Commands of the server that act on the app as a whole: shutdown, what the screen shows, the database files. */
@RunWith(RobolectricTestRunner.class)
public class ServerAppCommandsTest {

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** The app's service stops, the connection ends and the process is ended. */
    @Test
    public void shutdownEndsTheApp() throws Exception {
        backend.command(Backend.task("shutdown"));
        assertTrue(AppHost.idleUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 10000));
        assertEquals(StatusEnum.DEAD, app.service(false).getConnectionStatus());
        assertEquals("net.fennetro.android.service.TrackingService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** A message of the server is shown; setDisplay brings the main screen to the front or shows a POI form read-only. */
    @Test
    public void displayCommandsShowMessagesAndScreens() throws Exception {
        backend.command(Backend.action("showMsg", "title", "Depot", "_action", "Come back to the depot"));
        Intent dialog = nextStarted(MessageDialog.class.getName());
        assertEquals("Depot", dialog.getStringExtra("title"));
        assertEquals("Come back to the depot", dialog.getStringExtra("message"));

        backend.command(Backend.action("setDisplay", "_action", "net.fennetro.android.SHOW_MAP"));
        assertEquals("net.fennetro.android.SHOW_MAP", nextStarted(FennetroActivity.class.getName()).getAction());

        PoiConfig lamp = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"acme-poicfg/lamp\",\"poiAttribConfigs\":[{\"id\":\"watt\",\"type\":\"int\"}]}");
        app.service(true).getPoiConfigManager().putPoiConfig(lamp, true);
        backend.command(Backend.action("setDisplay", "_action", "poi=acme-poicfg/lamp,users=anna"));
        FennetroActivity activity = app.getFennetroActivity();
        assertTrue(AppHost.idleUntil(() -> activity.getShardManager().getFocusedShard() instanceof PoiShard, 10000));
        PoiShard shard = (PoiShard) activity.getShardManager().getFocusedShard();
        assertEquals("acme-poicfg/lamp", shard.getPoiConfig().getPoiUniqueId());
    }

    /** The database files are copied to a folder, uploaded to a URL and copied back (which ends the app). */
    @Test
    public void databaseFilesAreCopiedUploadedAndRestored() throws Exception {
        File folder = Files.createTempDirectory("dbfiles").toFile();
        backend.command(Backend.action("copyDbFiles", "destinationRoot", folder.getAbsolutePath()));
        File copies = new File(folder, "fennetro");
        assertTrue(AppHost.idleUntil(() -> copies.list() != null && List.of(copies.list()).contains("127.0.0.1_" + backend.server.getPort() + "_demo.db"), 10000));

        List<String> uploads = new CopyOnWriteArrayList<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/upload", ex -> {
            uploads.add(ex.getRequestMethod() + " " + ex.getRequestBody().readAllBytes().length);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        try {
            backend.command(Backend.action("uploadDbFiles", "destinationUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/upload"));
            assertTrue(AppHost.idleUntil(() -> uploads.size() >= copies.list().length, 10000));
            assertTrue(uploads.toString(), uploads.get(0).startsWith("POST ") && !uploads.get(0).endsWith(" 0"));
        } finally {
            http.stop(0);
        }

        backend.command(Backend.action("copyDbFilesFromSdCard", "sourceRoot", copies.getAbsolutePath()));
        assertTrue(AppHost.idleUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 10000));
    }

    private Intent nextStarted(String className) throws InterruptedException {
        Intent[] found = new Intent[1];
        assertTrue(className, AppHost.idleUntil(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }
}
