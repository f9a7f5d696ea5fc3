package net.fennetro.android.geometry.styling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.ui.Screen;
import net.fennetro.genui.PoiConfig;

/** A POI type's script offers styles for its map layer; the user picks one in the layer list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class StyleScriptsTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void layerStyleComesFromTheScript() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        FennetroActivity main = AppHost.launchMainScreen(app);
        app.service(true).getPoiConfigManager().putPoiConfig(PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\","
                + "\"plausiCheckJavaScript\":\"function onGetAvailableStylescripts(app, ev) { return [{ getName: function() { return 'red lamps'; },"
                + " getDrawingOrder: function() { return 2; }, onPoint: function(point, poi) { point.setIconCircle(Color.RED); } }]; }\","
                + "\"poiAttribConfigs\":[{\"id\":\"watt\",\"type\":\"int\"}]}"), true);

        Screen.actionBarButton(main, "actionbar_button_layers").performClick();
        assertTrue(AppHost.idleUntil(() -> Screen.byText(main, "lamp") != null, 5000));
        View row = Screen.byText(main, "lamp");
        while (row.findViewById(R.id.shard_listitem_layer_stylescript) == null) row = (View) row.getParent();
        row.findViewById(R.id.shard_listitem_layer_stylescript).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(List.of("red lamps", app.getString(R.string.gis_stylescript_standard)), List.of(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("red lamps", main.getVectorOverlayManager().getStyleForLayer("demo/lamp", null));
        AppHost.idleUntil(() -> false, 100);
        assertNotNull(Screen.byText(main, "red lamps"));
    }
}
