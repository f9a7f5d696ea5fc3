package net.fennetro.android.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.sandboxsafe.JsQueryFilter;
import net.fennetro.util.PropertyCollection;
import net.fennetro.xbservice.ServiceTO;

/**
 * POIs on the main map: the server's POI types and tasks, the POI layer switched on
 * in the layer list, a tap on an icon opens the POI (a choice where several lie on it), a long
 * press on the map creates a POI of a favourite type there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PoiMapOverlayTest {
    public static final String TREE = "{\"poiUniqueId\":\"demo/tree\",\"label\":\"Tree\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"}]}";
    public static final String LAMP = TREE.replace("tree", "lamp").replace("Tree", "Lamp");

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        // the app asks for its account once it has subscribed to its command topic
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    private void sendConfig(String json) throws Exception {
        sendConfig(backend, json);
    }

    /** A POI type, sent as the portal does; returns once the app has it. */
    public static void sendConfig(Backend backend, String json) throws Exception {
        PoiConfig pc = PoiConfig.parseFromJsonObjectStr(json);
        PropertyCollection data = pc.toPropertyCollection();
        data.put("type", "addPoiConfig");
        ServiceTO s = Backend.task("doAction");
        s.setMime("application/fennetro.service.pc+xml");
        s.setData(data.toXml());
        backend.command(s);
        assertTrue(AppHost.idleUntil(() -> PoiConfigManagerDB.getInstance().getPoiConfig(pc.getPoiUniqueId()) != null, 5000));
    }

    private void sendTask(String guid, String poiUniqueId, String name, double lat, double lon) throws Exception {
        sendTask(backend, guid, poiUniqueId, name, lat, lon);
    }

    /** A POI task at a position, sent as the portal does; returns once the app has stored it. */
    public static void sendTask(Backend backend, String guid, String poiUniqueId, String name, double lat, double lon) throws Exception {
        ServiceTO s = Backend.task("doAction");
        s.addProp("data:type", "set.POI_TASK");
        s.setMime("application/fennetro.poi3+json");
        s.setData("{\"poi\":{\"name\":\"" + name + "\"},\"std\":{\"guid\":\"" + guid + "\",\"poiUniqueId\":\"" + poiUniqueId
                + "\",\"ts\":\"2024-05-01T10:00:00.000Z\",\"loc\":{\"lat\":" + lat + ",\"lon\":" + lon + ",\"objectType\":\"GnssInfo\"}}}");
        backend.command(s);
        assertTrue(AppHost.idleUntil(() -> DBManager2.getInstance().getDbGpsData().getPoiTaskByGUID(guid) != null, 5000));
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

    private static MotionEvent at(Point p) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
    }

    private PoiShard focusedPoiShard() {
        return activity.getShardManager().getFocusedShard() instanceof PoiShard ? (PoiShard) activity.getShardManager().getFocusedShard() : null;
    }

    @Test
    public void poisOfAShownTypeAreDrawnAndATapOpensThem() throws Exception {
        sendConfig(TREE);
        sendTask("tree-1", "demo/tree", "Oak", 47.5, 9.5);
        sendTask("tree-2", "demo/tree", "Elm", 47.5, 9.5);
        GeoPoint position = new GeoPoint(47.5, 9.5);
        // the map follows the device, which stands at the trees
        AppHost.moveTo(app, 47.5, 9.5);
        activity.getMapView().getController().setZoom(17.0);

        // the layer list: the type's switch shows its POIs
        activity.getFennetroActionBar().findViewWithTag("actionbar_button_layers").performClick();
        AppHost.idleUntil(() -> false, 200);
        View list = activity.getLayerSelectionShard().getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        View row = find(list, v -> v instanceof TextView && "Tree".contentEquals(((TextView) v).getText()));
        while (find(row, v -> v instanceof CompoundButton) == null) row = (View) row.getParent();
        find(row, v -> v instanceof CompoundButton).performClick();
        PoiIconOverlay overlay = activity.getLayerSelectionShard().getPoiIconOverlay();
        Bitmap bitmap = Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888);
        assertTrue(AppHost.idleUntil(() -> {
            activity.getMapView().draw(new Canvas(bitmap));
            return overlay.getCurrentContents().size() == 2;
        }, 10000));

        // two POIs under the finger (on their icons, which stand above the position): the user chooses one
        Point p = activity.getMapView().getProjection().toPixels(position, null);
        p.y -= 8;
        assertTrue(overlay.onSingleTapConfirmed(at(p), activity.getMapView()));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        int elm = choice.getListView().getAdapter().getItem(0).toString().contains("Elm") ? 0 : 1;
        org.robolectric.Shadows.shadowOf(choice).clickOnItem(elm);
        assertTrue(AppHost.idleUntil(() -> focusedPoiShard() != null, 5000));
        assertEquals("tree-2", focusedPoiShard().getValueHolderContainer().getGuid());
    }

    @Test
    public void theClusteredIconsOfManyPoisKeepToTheLayersFilter() throws Exception {
        sendConfig(TREE);
        sendTask("tree-1", "demo/tree", "Oak", 47.5, 9.5);
        sendTask("tree-2", "demo/tree", "Elm", 47.5, 9.5);
        GeometryDb db = DBManager2.getInstance().getGeometryDb();
        BoundingBox bb = new BoundingBox(47.6, 9.6, 47.4, 9.4);
        assertEquals("2", db.queryPoiIconsClustered(bb, 12, List.of("demo/tree"), null).get(0).placemark.getExtendedData("CLUSTER_SIZE"));
        List<GeometryEntry> oaks = db.queryPoiIconsClustered(bb, 12, List.of("demo/tree"), new JsQueryFilter("poi.name", "Oak"));
        assertEquals(1, oaks.size());
        assertFalse(oaks.get(0).isClusterEntry);
    }

    @Test
    public void longPressOnTheMapCreatesAPoiOfTheChosenFavouriteTypeThere() throws Exception {
        sendConfig(TREE);
        sendConfig(LAMP);
        GeoPoint position = new GeoPoint(47.6, 9.4);
        AppHost.moveTo(app, 47.6, 9.4);
        activity.getMapView().getController().setZoom(15.0);
        Point p = activity.getMapView().getProjection().toPixels(position, null);

        assertTrue(activity.getMapView().getOverlayManager().onLongPress(at(p), activity.getMapView()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        View lamp = find(menu.getWindow().getDecorView(), v -> v instanceof TextView && "Lamp".contentEquals(((TextView) v).getText()));
        assertNotNull(lamp);
        while (!lamp.hasOnClickListeners()) lamp = (View) lamp.getParent();
        lamp.performClick();
        assertTrue(AppHost.idleUntil(() -> focusedPoiShard() != null, 5000));
        PoiShard shard = focusedPoiShard();
        assertEquals("demo/lamp", shard.getPoiConfig().getPoiUniqueId());
        net.fennetro.util.GpsData poi = shard.getValueHolderContainer().getGpsData(false);
        assertEquals(47.6, poi.getLatitudeDecimal(), 1e-4);
        assertEquals(9.4, poi.getLongitudeDecimal(), 1e-4);
    }
}
