package net.fennetro.android.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.openstreetmap.FennetroMapView;
import net.fennetro.android.ui.Screen;
import net.fennetro.android.ui.dialog.PoiConfigSelectDialog;
import net.fennetro.android.ui.dialog.PoiSelectDialog;
import net.fennetro.android.ui.inputview.VectorOverlayInputView;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.jdbc.DbUtil;

/**
 * The geometry field of a POI form (context menu and label dialog, import of POIs with
 * the POI picker): a new park form, shapes drawn on its map, the long press menu on them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class GeometryInPoiFormTest {
    public static final String PARK = "{\"poiUniqueId\":\"demo/park\",\"label\":\"Park\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"area\",\"type\":\"vectorOverlay\",\"label\":\"Area\"}]}";

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;
    private VectorOverlayInputView field;
    private FennetroMapView map;

    @Before
    public void openNewParkForm() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, PARK);
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.TREE);
        PoiMapOverlayTest.sendTask(backend, "tree-1", "demo/tree", "Oak", 47.5, 9.5);
        PoiMapOverlayTest.sendTask(backend, "tree-2", "demo/tree", "Elm", 47.501, 9.501);

        field = openNewForm(activity, "Park");
        map = field.findViewById(R.id.poirow_geometry_mapview);
        map.getController().setCenter(new GeoPoint(47.5, 9.5));
    }

    /** A new form of the type, from the action bar's POI list; returns its geometry field, its map laid out. */
    public static VectorOverlayInputView openNewForm(FennetroActivity activity, String type) throws Exception {
        VectorOverlayInputView field = openNewForm(activity, type, VectorOverlayInputView.class);
        FennetroMapView map = field.findViewById(R.id.poirow_geometry_mapview);
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 400);
        map.getController().setZoom(16.0);
        return field;
    }

    /** A new form of the type, from the action bar's POI list; returns its first field of the class. */
    public static <T extends View> T openNewForm(FennetroActivity activity, String type, Class<T> field) throws Exception {
        Screen.actionBarButton(activity, "actionbar_button_poi").performClick();
        AppHost.idleUntil(() -> false, 100);
        ListView types = activity.findViewById(R.id.shard_poiconfig_selection_list);
        int row = 0;
        while (!type.contentEquals(((TextView) types.getChildAt(row).findViewById(R.id.shard_listitem_title)).getText())) row++;
        types.performItemClick(types.getChildAt(row), row, row);
        assertTrue(AppHost.idleUntil(() -> Screen.byClass(activity, field) != null, 5000));
        return Screen.byClass(activity, field);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** A long press on the form's map; returns the menu's view. */
    private View longPress(GeoPoint at) {
        Point p = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        assertTrue(map.getOverlayManager().onLongPress(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), map));
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private void choose(View menu, int label) {
        View entry = Screen.find(menu, v -> v instanceof TextView && app.getString(label).contentEquals(((TextView) v).getText()));
        assertNotNull(app.getString(label), entry);
        while (!entry.hasOnClickListeners()) entry = (View) entry.getParent();
        entry.performClick();
    }

    private List<GeometryEntry> shapes() {
        List<GeometryEntry> shown = new ArrayList<>();
        for (GeometryEntry e : field.getEditableOverlay().getLayerContents()) {
            if (!e.renderOverlay.getIsRemoved()) shown.add(e);
        }
        return shown;
    }

    @Test
    public void longPressOnAShapeMeasuresItLabelsItAndRemovesIt() throws Exception {
        field.findViewById(R.id.poirow_geometry_add_poly).performClick();
        assertEquals(1, shapes().size());
        GeometryEntry polygon = shapes().get(0);
        GeoPoint inside = new GeoPoint(polygon.renderOverlay.getBounds().getCenterLatitude(), polygon.renderOverlay.getBounds().getCenterLongitude());

        View menu = longPress(inside);
        assertNotNull(Screen.find(menu, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(app.getString(R.string.poi_vectoroverlay_area))));
        choose(menu, R.string.poi_vectoroverlay_change_labeltext);
        Dialog labelDialog = ShadowDialog.getLatestDialog();
        ((EditText) labelDialog.findViewById(R.id.dialog_geometry_label_text)).setText("Meadow");
        labelDialog.findViewById(R.id.dialog_geometry_label_ok).performClick();
        assertEquals("Meadow", polygon.placemark.getExtendedData("name"));
        assertTrue(field.getEditableOverlay().getIsEdited());

        choose(longPress(inside), R.string.poi_vectoroverlay_remove);
        assertEquals(0, shapes().size());
    }

    @Test
    public void aTapOnAPointFromAPoiStillOpensThePoiAfterANewValueIsSet() throws Exception {
        field.setValueToUi(field.getValueFromUi());
        field.findViewById(R.id.poirow_geometry_add_point).performClick();
        GeometryEntry point = shapes().get(0);
        point.placemark.getExtendedData().put("_sourcePoiGuid", "tree-1");
        point.placemark.getExtendedData().put("_openSourceOnClick", "true");
        Point p = map.getProjection().toPixels(new GeoPoint(point.renderOverlay.getBounds().getCenterLatitude(), point.renderOverlay.getBounds().getCenterLongitude()), null);
        long t = SystemClock.uptimeMillis();
        Shard park = activity.getShardManager().getFocusedShard();
        assertTrue(field.getEditableOverlay().onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0), map));
        assertTrue(AppHost.idleUntil(() -> activity.getShardManager().getFocusedShard() instanceof PoiShard && activity.getShardManager().getFocusedShard() != park, 5000));
    }

    @Test
    public void poisOfAChosenTypeAreImportedAsLabelledPoints() throws Exception {
        field.findViewById(R.id.poirow_geometry_editing).performClick();
        choose(longPress(new GeoPoint(47.5, 9.5)), R.string.poi_vectoroverlay_import);

        // the type, then the POIs of it (all), then the options
        PoiConfigSelectDialog types = (PoiConfigSelectDialog) ShadowDialog.getLatestDialog();
        ListView typeList = (ListView) Screen.find(types.getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < typeList.getAdapter().getCount(); i++) {
            View row = typeList.getAdapter().getView(i, null, typeList);
            if ("Tree".contentEquals(((TextView) row.findViewById(R.id.listitem_basic_title)).getText())) row.performClick();
        }
        AppHost.idleUntil(() -> false, 100); // the choice is handed on when the dialog is gone
        PoiSelectDialog pois = (PoiSelectDialog) ShadowDialog.getLatestDialog();
        View poiView = pois.getWindow().getDecorView();
        assertEquals(2, ((ListView) Screen.find(poiView, v -> v instanceof ListView)).getAdapter().getCount());
        Screen.find(poiView, v -> v instanceof TextView && app.getString(R.string.dialog_poi_selection_select_all).contentEquals(((TextView) v).getText())).performClick();
        Screen.find(poiView, v -> v instanceof TextView && app.getString(R.string.lang_ok).contentEquals(((TextView) v).getText())).performClick();

        AppHost.idleUntil(() -> false, 100);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        View copyLabels = Screen.find(options.getWindow().getDecorView(), v -> v instanceof TextView && app.getString(R.string.poi_vectoroverlay_import_copylabels).contentEquals(((TextView) v).getText()));
        while (Screen.find(copyLabels, v -> v instanceof CheckBox) == null) copyLabels = (View) copyLabels.getParent();
        ((CheckBox) Screen.find(copyLabels, v -> v instanceof CheckBox)).setChecked(true);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> false, 100);

        assertEquals(2, shapes().size());
        for (GeometryEntry point : shapes()) {
            String source = (String) point.placemark.getExtendedData("_sourcePoiGuid");
            // the POI's label as its type formats it
            assertTrue(point.placemark.getExtendedData("name").toString().contains("tree-1".equals(source) ? "Oak" : "Elm"));
            assertEquals("tree-1".equals(source) ? 47.5 : 47.501, ((net.fennetro.gis.kml.KmlPoint) point.placemark.mGeometry).getPosition().getLatitude(), 1e-6);
        }
    }

    @Test
    public void aShapeDrawnWhileTheStoredShapesCouldNotBeReadIsKeptWhenTheyAreReadLater() throws Exception {
        // the stored shapes can't be read while the form opens (their table is gone for a moment), on fresh connections
        DBManager2.getInstance().close();
        renameTable("blob_refs", "blob_refs_away");
        field = openNewForm(activity, "Park");
        map = field.findViewById(R.id.poirow_geometry_mapview);
        field.findViewById(R.id.poirow_geometry_add_poly).performClick();
        renameTable("blob_refs_away", "blob_refs");

        EditableSpatialiteVectorOverlay layer = field.getEditableOverlay();
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        assertTrue(AppHost.idleUntil(() -> {
            map.draw(new Canvas(bitmap));
            return !layer.firstFetch;
        }, 10000));
        assertEquals(1, shapes().size());
    }

    private static void renameTable(String from, String to) throws Exception {
        DBManager2.getInstance().getDBClient().exec(db -> {
            DbUtil.execSQL(null, db.db(), "PRAGMA legacy_alter_table=ON");
            return DbUtil.execSQL(null, db.db(), "ALTER TABLE " + from + " RENAME TO " + to);
        });
    }
}
