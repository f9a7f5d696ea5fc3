package net.fennetro.android.openstreetmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.offlinetiles.TileCacheManager;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;
import net.fennetro.xbservice.account.AccountTO;

/**
 * The map layers: the server's account lists a tile layer and a time-dependent
 * one, both served by a tile server on this machine; the user switches them on in the layer list.
 * A map file on the device's storage joins the layer catalogue too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MapLayersTest {

    private Backend backend;
    private HttpServer tileServer;
    private final List<String> tileRequests = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private FennetroApplication app;
    private FennetroActivity activity;
    /** A map file of the device's storage, found by the catalogue on a mount point. */
    private java.io.File localLayer;

    @Before
    public void launch() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tileServer.createContext("/", exchange -> {
            tileRequests.add(exchange.getRequestURI().toString());
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        tileServer.start();

        String key = "local" + System.nanoTime();
        for (java.io.File mountPoint : net.fennetro.android.util.FileUtils.getMountPoints()) {
            java.io.File dir = new java.io.File(mountPoint, "netwake/tiles");
            if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                localLayer = new java.io.File(dir, key + ".db");
                java.nio.file.Files.write(localLayer.toPath(), new byte[0]);
                java.nio.file.Files.write(new java.io.File(dir, key + ".properties").toPath(), "layerName=Orchard survey\n".getBytes("UTF-8"));
                break;
            }
        }

        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        Backend.Msg request = backend.await("fennetro.service", "getAccount", 10000);
        assertNotNull(request);
        ServiceTO accountRequest = ServiceListTO.parse(request.content.getBytes("UTF-8")).getServices().get(0);
        AccountTO account = new AccountTO(Backend.LOGIN, "demo-secret");
        String url = "http://127.0.0.1:" + tileServer.getAddress().getPort();
        account.setAccountAttributeValue("&layerUrlDefault", url + "/${layerKey}/${z}/${x}/${y}.png");
        account.setAccountAttributeValue("&displayOsmUrls", "[{\"layerKey\":\"streets\",\"layerName\":\"Streets\",\"layerUrl\":\"" + url + "/streets/${z}/${x}/${y}.png\"},"
                + "{\"layerKey\":\"radar\",\"layerName\":\"Radar\",\"layerUrl\":\"" + url + "/radar/${z}/${x}/${y}.png\","
                + "\"timeDependence\":{\"intervalSeconds\":300,\"startOffsetSeconds\":-3600,\"endOffsetSeconds\":0}},"
                + "{\"layerKey\":\"rain\",\"layerName\":\"Rain\",\"layerUrl\":\"" + url + "/rain/${z}/${x}/${y}.png\",\"timeDependence\":{\"intervalSeconds\":300}},"
                + "{\"layerKey\":\"survey\",\"layerName\":\"Survey\",\"layerUrl\":\"http://surveyor:secret@127.0.0.1:" + tileServer.getAddress().getPort() + "/survey/${z}/${x}/${y}.png\"}]");
        ServiceTO response = new ServiceTO();
        response.setTask("getAccount");
        response.setBounceId(accountRequest.getBounceId());
        response.setResultRaw(account.toXmlStr());
        backend.respond(response);
        assertTrue(AppHost.idleUntil(() -> app.service(false).getGisLayerInfoManager().getGisLayerInfo("radar") != null, 10000));
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
        tileServer.stop(0);
        localLayer.delete();
        new java.io.File(localLayer.getPath().replace(".db", ".properties")).delete();
    }

    /** Opens the layer list and switches on the layer of that name. */
    private void switchOn(String layerName) throws Exception {
        activity.getFennetroActionBar().findViewWithTag("actionbar_button_layers").performClick();
        AppHost.idleUntil(() -> false, 200);
        View list = activity.getLayerSelectionShard().getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        TextView title = find(list, TextView.class, t -> layerName.contentEquals(t.getText()));
        assertNotNull(layerName + " listed", title);
        View row = title;
        while (find(row, CompoundButton.class, b -> true) == null) row = (View) row.getParent();
        find(row, CompoundButton.class, b -> true).performClick();
        AppHost.idleUntil(() -> false, 200);
    }

    private boolean drawUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        Bitmap bitmap = Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888);
        return AppHost.idleUntil(() -> {
            activity.getMapView().draw(new Canvas(bitmap));
            return condition.getAsBoolean();
        }, 10000);
    }

    static <T extends View> T find(View view, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tileLayerOfTheAccountIsLoadedFromItsServerAndKeptInTheTileCache() throws Exception {
        switchOn("Streets");
        assertTrue(activity.getTileLayerManager().isLayerEnabled("streets", null));
        assertTrue(drawUntil(() -> tileRequests.stream().anyMatch(r -> r.startsWith("/streets/"))));
        String[] zxy = tileRequests.stream().filter(r -> r.startsWith("/streets/")).findFirst().get().replace(".png", "").split("/");
        assertTrue(AppHost.idleUntil(() -> TileCacheManager.getInstance().getCacheArchive("streets") != null
                && TileCacheManager.getInstance().getCacheArchive("streets").hasTile(Integer.parseInt(zxy[2]), Integer.parseInt(zxy[3]), Integer.parseInt(zxy[4])), 5000));
    }

    @Test
    public void mapFileOnTheDevicesStorageIsAddedToTheCatalogue() throws Exception {
        activity.getFennetroActionBar().findViewWithTag("actionbar_button_layers").performClick();
        AppHost.idleUntil(() -> false, 200);
        View list = activity.getLayerSelectionShard().getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        assertNotNull(find(list, TextView.class, t -> "Orchard survey".contentEquals(t.getText())));
        String key = localLayer.getName().replace(".db", "");
        assertEquals(localLayer.getAbsolutePath(), app.service(false).getGisLayerInfoManager().getGisLayerInfo(key).getLayerUrl());
    }

    @Test
    public void timeDependentLayerShowsTheTimeSlider() throws Exception {
        assertEquals(View.GONE, activity.getMapView().getTimePicker().getVisibility());
        switchOn("Radar");
        assertEquals(View.VISIBLE, activity.getMapView().getTimePicker().getVisibility());
        assertEquals(-3600f, activity.getMapView().getTimePicker().getValueFrom(), 0f);
        assertTrue(drawUntil(() -> tileRequests.stream().anyMatch(r -> r.startsWith("/radar/"))));
    }

    @Test
    public void layerWithCredentialsInItsUrlLogsInAtItsTileServer() throws Exception {
        switchOn("Survey");
        assertTrue(drawUntil(() -> tileRequests.stream().anyMatch(r -> r.startsWith("/survey/"))));
        assertTrue(authorizations.contains("Basic " + java.util.Base64.getEncoder().encodeToString("surveyor:secret".getBytes("UTF-8"))));
    }

    @Test
    public void timeDependentLayerWithoutStartShowsTheWidestRange() throws Exception {
        switchOn("Rain");
        assertEquals(View.VISIBLE, activity.getMapView().getTimePicker().getVisibility());
        // 288 intervals of 300 s, the most the slider shows
        assertEquals(-86400f, activity.getMapView().getTimePicker().getValueFrom(), 0f);
    }
}
