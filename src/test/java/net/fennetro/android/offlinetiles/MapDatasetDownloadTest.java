package net.fennetro.android.offlinetiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.android.ui.Screen;
import net.fennetro.gis.GisLayerInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Offline maps: settings, map manager, add: the layer picker queues a dataset of the visible map area;
 * once the map service has named the file (done by the test, the service's address is fixed), the
 * download worker fetches it from a loopback HTTP server and the dataset is unpacked for the layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MapDatasetDownloadTest {

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void pickedLayerIsDownloadedAndUnpacked() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("0/0/0.png"));
            z.write("tile".getBytes(StandardCharsets.US_ASCII));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/offline.zip", ex -> {
            ex.sendResponseHeaders(200, zip.size());
            ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        http.start();
        try {
            FennetroApplication app = AppHost.configure("user1", "secret1", 1);
            Activity activity = (Activity) AppHost.launch(app).get();
            GisLayerInfo layer = new GisLayerInfo("offlineOsm", "Offline OSM", "http://127.0.0.1/tiles/", true, true, "kachel");
            app.service(true).getGisLayerInfoManager().addGisLayerInfo(layer);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(ShadowNetwork.newInstance(1));

            assertTrue(AppHost.idleUntil(() -> Screen.actionBarButton(activity, "actionbar_button_connection") != null, 20000));
            // the settings button is revealed by a long press on the connection button
            Screen.actionBarButton(activity, "actionbar_button_connection").performLongClick();
            assertTrue(AppHost.idleUntil(() -> Screen.actionBarButton(activity, "actionbar_button_config") != null, 5000));
            Screen.actionBarButton(activity, "actionbar_button_config").performClick();
            AppHost.idleUntil(() -> Screen.byId(activity, R.id.settings_index_mapmanager) != null, 5000);
            Screen.byId(activity, R.id.settings_index_mapmanager).performClick();
            AppHost.idleUntil(() -> Screen.byText(activity, app.getString(R.string.settings_mapdataset_add)) != null, 5000);
            Screen.byText(activity, app.getString(R.string.settings_mapdataset_add)).performClick();
            assertTrue(AppHost.idleUntil(() -> Screen.byText(activity, "Offline OSM") != null, 5000));
            ListView layers = (ListView) Screen.byText(activity, "Offline OSM").getParent();
            int position = 0;
            while (!"Offline OSM".equals(layers.getItemAtPosition(position))) position++;
            layers.performItemClick(null, position, position);

            MapUpdateManager updates = app.service(true).getMapUpdateManager();
            assertTrue(updates.hasDownloadFor("offlineOsm"));
            MapDownloadEntry entry = updates.getDownloads().values().iterator().next();
            assertNotNull(entry.getBbox());
            // the map service is not reachable: the entry waits for its metadata
            assertTrue(AppHost.idleUntil(() -> entry.getDownloadState() == MapDownloadEntry.MapDownloadState.AWAIT_CREATION, 30000));

            entry.setUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/offline.zip");
            entry.setChecksum("c1");
            entry.setSize(zip.size());
            File local = new File(MapUpdateManager.getDownloadBaseDir(layer), "temp/offlineOsm.c1.zip");
            local.getParentFile().mkdirs();
            entry.setLocalPath(local);
            updates.updateData(entry);

            assertTrue(AppHost.idleUntil(() -> entry.getDownloadState() == MapDownloadEntry.MapDownloadState.DONE, 20000));
            File tile = new File(MapUpdateManager.getDownloadBaseDir(layer), "offlineOsm/0/0/0.png");
            assertEquals("tile", new String(Files.readAllBytes(tile.toPath()), StandardCharsets.US_ASCII));
            assertEquals(zip.size(), entry.getProgress());
        } finally {
            http.stop(0);
        }
    }
}
