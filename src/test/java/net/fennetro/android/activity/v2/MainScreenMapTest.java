package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.googleoverlays.FennetroScaleBarOverlay;
import net.fennetro.android.openstreetmap.FennetroCompassOverlay;
import net.fennetro.android.openstreetmap.FennetroMapView;

/**
 * The main screen shows the map where it was left (not following the own position, which is
 * unknown here), with its base layer, scale bar and compass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainScreenMapTest {

    private StandInServer server;

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    @Test
    public void mapShowsTheLastPositionWithBaseLayerScaleBarAndCompass() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        FennetroApplication app = AppHost.configure("demo", "demo-secret", server.getPort());
        app.sharedPreferences.edit().putInt("config_map_last_position_lat", 48137000).putInt("config_map_last_position_lon", 11575000)
                .putInt("config_map_google_zoom_level", 12)
                .putBoolean("config_map_follow_myself", false).commit();
        FennetroActivity activity = AppHost.launchMainScreen(app);

        FennetroMapView map = activity.getMapView();
        assertTrue(map.isShown());
        IGeoPoint center = map.getMapCenter();
        assertEquals(48.137, center.getLatitude(), 1e-3);
        assertEquals(11.575, center.getLongitude(), 1e-3);
        assertEquals(12, map.getZoomLevel());
        assertEquals("base_mapnik", activity.getTileLayerManager().getCurrentBaseLayerInfo().getLayerKey());
        boolean scaleBar = false, compass = false;
        for (Overlay overlay : map.getOverlays()) {
            scaleBar |= overlay instanceof FennetroScaleBarOverlay;
            compass |= overlay instanceof FennetroCompassOverlay;
        }
        assertTrue(scaleBar && compass);
        assertEquals(new File(activity.getExternalCacheDir(), "osmdroid"), Configuration.getInstance().getOsmdroidTileCache());
    }
}
