package net.fennetro.android.ui.shard.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.slider.Slider;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.openstreetmap.TileLayerManager;
import net.fennetro.android.service.KeyValueSettingsStore;
import net.fennetro.android.ui.FennetroSwitch;
import net.fennetro.xbservice.account.AccountTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.server.StandInServer;

/**
 * Layer selection, opened with the main screen's layers button: map layers switched on and
 * off (one base layer at a time, overlays with their opacity), and layer favourites saved in the
 * account and loaded back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class LayerSelectionShardTest {

    private StandInServer server;
    private ZenviVexAccess accountService;
    private FennetroApplication app;
    private TileLayerManager layers;
    private View root;

    @Before
    public void openLayers() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        accountService = AppHost.serveAccount(server.getPort(), new AccountTO("demo", "Demo"));
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        FennetroActivity activity = (FennetroActivity) AppHost.launch(app).get();
        root = activity.getWindow().getDecorView();
        assertTrue(AppHost.idleUntil(() -> root.findViewWithTag("actionbar_button_layers") != null
                && app.service(false).getAccountTO() != null, 10000));
        layers = activity.getTileLayerManager();
        root.findViewWithTag("actionbar_button_layers").performClick();
        idle();
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        accountService.disconnect(null);
        server.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row (title line and slider) of the layer with this title. */
    private ViewGroup row(String title) {
        return (ViewGroup) AppHost.findText(root, title).getParent().getParent().getParent();
    }

    private FennetroSwitch layerSwitch(String title) {
        return row(title).findViewById(R.id.shard_listitem_layer_checkbox);
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    @Test
    public void layersSwitchOnOneBaseLayerAndOverlaysWithTheirOpacity() {
        assertEquals("base_mapnik", layers.getCurrentBaseLayerInfo().getLayerKey());
        assertTrue(layerSwitch("OSM Street Map").isChecked());

        click(layerSwitch("Google Satellite"));
        assertEquals("GOOGLE_SAT", layers.getCurrentBaseLayerInfo().getLayerKey());
        assertFalse(layerSwitch("OSM Street Map").isChecked());

        Slider opacity = row("OSM Transparent").findViewById(R.id.shard_listitem_layer_transparency);
        assertFalse(opacity.isShown());
        click(layerSwitch("OSM Transparent"));
        assertTrue(layers.isLayerEnabled("overlay_mapnik", null));
        assertTrue(opacity.isShown());
        opacity.setValue(0.5f);
        assertEquals(0.5f, layers.getGisLayerInfoState("overlay_mapnik", null).getOpacity(), 0.001);
    }

    @Test
    public void favouriteKeepsTheLayersInTheAccountAndLoadsThemBack() {
        click(layerSwitch("OSM Transparent"));
        EditText name = root.findViewById(R.id.shard_listitem_layer_favorite_title);
        name.setText("Survey");
        click(root.findViewById(R.id.shard_listitem_layer_favorite_save));
        String stored = KeyValueSettingsStore.instance().getString(KeyValueSettingsStore.Scope.ACCOUNT_INTERNAL, "layerFavorites", "");
        assertTrue(stored, stored.contains("Survey") && stored.contains("overlay_mapnik"));

        click(layerSwitch("OSM Transparent"));
        assertFalse(layers.isLayerEnabled("overlay_mapnik", null));
        View saved = (View) AppHost.findText(root, "Survey");
        assertNotNull(saved);
        click(((View) saved.getParent()).findViewById(R.id.shard_listitem_layer_favorite_load));
        assertTrue(layers.isLayerEnabled("overlay_mapnik", null));
    }
}
