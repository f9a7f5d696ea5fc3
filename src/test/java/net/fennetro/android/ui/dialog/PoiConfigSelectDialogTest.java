package net.fennetro.android.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.ui.Screen;

/**
 * The POI type picker, as the favourites page of the settings uses it (several types ticked,
 * OK); the long press on the map then offers only the chosen favourite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PoiConfigSelectDialogTest {

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.TREE);
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.LAMP);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void favouriteTypesChosenInTheSettingsAreTheOnesOfferedOnTheMap() throws Exception {
        Screen.actionBarButton(activity, "actionbar_button_config").performClick();
        AppHost.idleUntil(() -> false, 100);
        Screen.byId(activity, R.id.settings_index_favorites).performClick();
        AppHost.idleUntil(() -> false, 100);
        Screen.byText(activity, app.getString(R.string.settings_favorites_select_btn)).performClick();

        PoiConfigSelectDialog dialog = (PoiConfigSelectDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof ListView);
        assertEquals(2, list.getAdapter().getCount());
        View lamp = list.getAdapter().getView(0, null, list);
        assertEquals("Lamp", ((TextView) lamp.findViewById(R.id.listitem_basic_title)).getText().toString());
        lamp.performClick();
        assertTrue(((CheckBox) lamp.findViewById(R.id.listitem_basic_checkbox)).isChecked());
        Screen.find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && app.getString(R.string.lang_ok).contentEquals(((TextView) v).getText())).performClick();
        AppHost.idleUntil(() -> false, 100);
        assertEquals(Collections.singleton("demo/lamp"), app.sharedPreferences.getStringSet("config_favorite_poiconfigs", null));

        // the map's long press menu offers the favourite only
        Point p = activity.getMapView().getProjection().toPixels(activity.getMapView().getMapCenter(), null);
        long t = SystemClock.uptimeMillis();
        assertTrue(activity.getMapView().getOverlayManager().onLongPress(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), activity.getMapView()));
        View menu = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertNotNull(Screen.find(menu, v -> v instanceof TextView && "Lamp".contentEquals(((TextView) v).getText())));
        assertEquals(null, Screen.find(menu, v -> v instanceof TextView && "Tree".contentEquals(((TextView) v).getText())));
    }
}
