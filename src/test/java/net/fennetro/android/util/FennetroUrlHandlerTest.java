package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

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
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.util.GpsData;

/** Links handed to the main screen; a geo link opens a new POI form there, a poi link opens that POI. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class FennetroUrlHandlerTest {

    private Backend backend;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        FennetroApplication app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.LAMP);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    private PoiShard openLink(String uri) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        PoiShard[] shard = new PoiShard[1];
        assertTrue(AppHost.idleUntil(() -> activity.getShardManager().getFocusedShard() instanceof PoiShard
                && (shard[0] = (PoiShard) activity.getShardManager().getFocusedShard()) != null, 5000));
        return shard[0];
    }

    @Test
    public void geoLinkOpensANewPoiFormAtThePlace() throws Exception {
        PoiShard form = openLink("geo:47.1,8.5?z=10");
        assertEquals("demo/lamp", form.getPoiConfig().getPoiUniqueId());
        GpsData poi = form.getGpsData(false);
        assertEquals(47.1, poi.getLatitudeDecimal(), 1e-6);
        assertEquals(8.5, poi.getLongitudeDecimal(), 1e-6);
        assertTrue(AppHost.idleUntil(() -> Math.abs(activity.getMapView().getMapCenter().getLatitude() - 47.1) < 0.05, 3000));
    }

    @Test
    public void poiLinkOpensThatPoi() throws Exception {
        PoiMapOverlayTest.sendTask(backend, "lamp-7", "demo/lamp", "Lamp 7", 47.2, 8.6);
        PoiShard form = openLink("fennetro://poi/lamp-7");
        assertEquals("lamp-7", form.getGpsData(false).getGuid());
    }
}
