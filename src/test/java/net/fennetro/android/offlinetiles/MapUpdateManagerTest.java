package net.fennetro.android.offlinetiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.openstreetmap.MapDownloadEntry;
import net.fennetro.android.openstreetmap.MapDownloadEntry.MapDownloadState;
import net.fennetro.gis.GisLayerInfo;

/**
 * Offline map datasets (adding one is MapDatasetDownloadTest): an updated dataset is
 * downloaded (from a file server on this machine), unpacked into the layer's folder, and deleted
 * from the map manager's list with its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MapUpdateManagerTest {

    private StandInServer server;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        activity = AppHost.launchMainScreen(app);
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    private static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 800, view.getMeasuredHeight());
    }

    /** Settings, then the map manager: the list of datasets. */
    private TilesetManagerMainShard openMapManager() throws Exception {
        activity.getFennetroActionBar().findViewWithTag("actionbar_button_config").performClick();
        AppHost.idleUntil(() -> false, 100);
        activity.getSettingsShard().getView().findViewById(R.id.settings_index_mapmanager).performClick();
        AppHost.idleUntil(() -> false, 100);
        TilesetManagerMainShard manager = (TilesetManagerMainShard) activity.getShardManager().findShard("TilesetManagerMainShard");
        assertNotNull(manager);
        return manager;
    }

    private MapUpdateManager mapUpdateManager() {
        return app.service(false).getMapUpdateManager();
    }

    @Test
    public void updatedDatasetIsDownloadedUnpackedAndDeletedFromTheList() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("streets.db"));
            out.write("tiles of the streets layer".getBytes("UTF-8"));
            out.closeEntry();
        }
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/datasets/streets.zip", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        files.start();
        try {
            // the update service named a new file for the layer's dataset
            GisLayerInfo layer = GisLayerInfo.parseJson(new org.json.JSONObject("{\"layerKey\":\"streets\",\"layerName\":\"Streets\"}"), "kachel");
            MapDownloadEntry entry = new MapDownloadEntry();
            entry.setGisLayerInfo(layer);
            entry.setBbox(new double[] {9.0, 47.0, 10.0, 48.0});
            entry.setUrl("http://127.0.0.1:" + files.getAddress().getPort() + "/datasets/streets.zip");
            entry.setChecksum("c1");
            File base = MapUpdateManager.getDownloadBaseDir(layer);
            entry.setLocalPath(new File(base, "temp/streets.c1.zip"));
            entry.getLocalPath().getParentFile().mkdirs();
            mapUpdateManager().updateData(entry);
            assertTrue(AppHost.idleUntil(() -> entry.getDownloadState() == MapDownloadState.DONE, 10000));
            File unpacked = new File(base, "streets/streets.db");
            assertEquals("tiles of the streets layer", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
            assertFalse(entry.getLocalPath().exists());

            TilesetManagerMainShard manager = openMapManager();
            View view = manager.getView();
            layout(view);
            ListView list = (ListView) find(view, v -> v instanceof ListView);
            layout(list);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Streets", ((TextView) row.findViewById(R.id.shard_listitem_mapdataset_label)).getText().toString());
            row.findViewById(R.id.shard_listitem_mapdataset_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppHost.idleUntil(() -> !unpacked.exists(), 5000));
            assertTrue(mapUpdateManager().getDownloads().isEmpty());
            assertTrue(DBManager2.getInstance().getDbMapDownloads().getMapDownloads().isEmpty());
        } finally {
            files.stop(0);
        }
    }
}
