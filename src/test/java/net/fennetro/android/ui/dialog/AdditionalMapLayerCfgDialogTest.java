package net.fennetro.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.GeometryInPoiFormTest;
import net.fennetro.android.geometry.PoiIconOverlay;
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.ui.Screen;
import net.fennetro.android.ui.inputview.VectorOverlayInputView;

/**
 * In the layer list, the geometry field of a POI type chooses which other types the map of its
 * forms shows; a new form's map then shows those POIs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class AdditionalMapLayerCfgDialogTest {

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, GeometryInPoiFormTest.PARK);
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.TREE);
        PoiMapOverlayTest.sendTask(backend, "tree-1", "demo/tree", "Oak", 47.5, 9.5);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void typesChosenForAGeometryFieldAreShownOnTheMapOfItsForms() throws Exception {
        Screen.actionBarButton(activity, "actionbar_button_layers").performClick();
        AppHost.idleUntil(() -> false, 200);
        View list = activity.getLayerSelectionShard().getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        View row = Screen.find(list, v -> v instanceof TextView && "Area".contentEquals(((TextView) v).getText()));
        View button = null;
        while (button == null) {
            row = (View) row.getParent();
            button = Screen.find(row, v -> v.getVisibility() == View.VISIBLE && v.hasOnClickListeners() && v instanceof android.widget.ImageView);
        }
        button.performClick();

        AdditionalMapLayerCfgDialog dialog = (AdditionalMapLayerCfgDialog) ShadowDialog.getLatestDialog();
        ListView layers = (ListView) Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof ListView);
        // each type, its geometry fields below it
        assertEquals(3, layers.getAdapter().getCount());
        for (int i = 0; i < layers.getAdapter().getCount(); i++) {
            View entry = layers.getAdapter().getView(i, null, layers);
            if ("Tree".contentEquals(((TextView) entry.findViewById(R.id.listitem_basic_title)).getText())) entry.performClick();
        }
        Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && app.getString(R.string.config_selection_displayed_in_internal_map).contentEquals(((TextView) v).getText())).performClick();
        AppHost.idleUntil(() -> false, 100);
        assertEquals(1, app.sharedPreferences.getStringSet("config_map_addtional_layers_demo/park//area", null).size());

        VectorOverlayInputView field = GeometryInPoiFormTest.openNewForm(activity, "Park");
        FennetroMapView map = field.findViewById(R.id.poirow_geometry_mapview);
        map.getController().setCenter(new GeoPoint(47.5, 9.5));
        PoiIconOverlay trees = (PoiIconOverlay) map.getOverlays().stream().filter(o -> o.getClass() == PoiIconOverlay.class).findFirst().get();
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        assertTrue(AppHost.idleUntil(() -> {
            map.draw(new Canvas(bitmap));
            return trees.getCurrentContents().stream().anyMatch(g -> "tree-1".equals(g.poiGuid));
        }, 10000));
    }
}
