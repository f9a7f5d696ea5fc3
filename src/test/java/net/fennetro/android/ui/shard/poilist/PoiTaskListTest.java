package net.fennetro.android.ui.shard.poilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.R;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.ui.shard.PoiFormsHost;

/** The task list of one POI type, with its rows and their buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PoiTaskListTest {
    static final String TREE = "{\"poiUniqueId\":\"demo/tree\",\"label\":\"Tree\",\"ui.android\":{\"uiKey\":\"ui.android\","
            + "\"canUpdate\":true,\"canDelete\":true,\"deleteOnSent\":false,\"navigationPrefix\":\"geo:\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"}]}";
    private PoiFormsHost host;

    @Before
    public void start() throws Exception {
        host = new PoiFormsHost();
        host.sendConfig(TREE);
        host.sendTask("tree-1", "demo/tree", "{\"name\":\"Oak\"}");
        host.sendTask("tree-2", "demo/tree", "{\"name\":\"Birch https://example.org/birch\"}");
        host.openPoiList();
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertTrue(PoiFormsHost.waitFor(() -> rows().getChildCount() == 2 && rows().getChildAt(1).findViewById(R.id.shard_listitem_title) != null, 3000));
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    private ListView rows() {
        return host.activity.findViewById(R.id.shard_poi_selection_list);
    }

    private View row(String name) {
        TextView title = host.textWith(name);
        return title == null ? null : (View) title.getParent().getParent();
    }

    @Test
    public void listsTasksAndFiltersBySearch() throws Exception {
        assertTrue(row("Oak").findViewById(R.id.shard_listitem_syncstate).isShown());
        EditText search = host.activity.findViewById(R.id.shard_poi_selection_search_box);
        search.setText(" ");
        assertTrue(PoiFormsHost.waitFor(() -> rows().getCount() == 2, 3000));
        search.setText("oak");
        assertTrue(PoiFormsHost.waitFor(() -> rows().getCount() == 1, 3000));
        PoiFormsHost.idle();
        assertNotNull(row("Oak"));
        assertNull(row("Birch"));
    }

    /** A task saved on the device is still found by its saved value after the server updates the task. */
    @Test
    public void localSaveIsFoundAfterServerUpdate() throws Exception {
        EnmeaState oak = PoiFormsHost.task("tree-1");
        oak.getGpsDataForEditing().getPoi(true).putDirect("name", "Maple");
        oak.writeToDb(2, null);
        host.sendTask("tree-1", "demo/tree", "{\"name\":\"Ash\"}");
        assertTrue(PoiFormsHost.waitFor(() -> "Ash".equals(PoiFormsHost.task("tree-1").getGpsDataServerSynced().getPoiValue("name", "")), 5000));
        ((EditText) host.activity.findViewById(R.id.shard_poi_selection_search_box)).setText("maple");
        assertTrue(PoiFormsHost.waitFor(() -> rows().getCount() == 1, 3000));
    }

    @Test
    public void newButtonOpensEmptyForm() throws Exception {
        host.activity.findViewById(R.id.shard_poi_selection_new_poi_button).performClick();
        PoiFormsHost.idle();
        assertEquals("Tree", host.<TextView>find(TextView.class, t -> t.getId() == R.id.stack_shard_frame_title_textview).getText().toString());
        assertTrue(host.activity.findViewById(R.id.shard_poi_addbutton).isShown());
        assertEquals("", ((EditText) host.inRowOf("Name", R.id.poirow_field)).getText().toString());
    }

    @Test
    public void tapOpensTaskWithItsValues() throws Exception {
        row("Oak").performClick();
        assertTrue(PoiFormsHost.waitFor(() -> host.inRowOf("Name", R.id.poirow_field) != null, 3000));
        assertEquals("Oak", ((EditText) host.inRowOf("Name", R.id.poirow_field)).getText().toString());
        assertTrue(host.activity.findViewById(R.id.shard_poi_updatebutton).isShown());
    }

    @Test
    public void deleteAndDeleteOlder() throws Exception {
        row("Birch").findViewById(R.id.shard_listitem_poitask_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PoiFormsHost.waitFor(() -> rows().getCount() == 1, 3000));
        assertNull(PoiFormsHost.task("tree-2"));

        host.sendTask("tree-3", "demo/tree", "2024-06-01T10:00:00.000Z", "{\"name\":\"Elm\"}");
        assertTrue(PoiFormsHost.waitFor(() -> row("Elm") != null, 3000));
        row("Oak").findViewById(R.id.shard_listitem_poitask_delete).performLongClick();
        AlertDialog older = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(older.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        PoiFormsHost.find(older.getWindow().getDecorView(), CheckBox.class, c -> true).setChecked(true);
        older.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PoiFormsHost.waitFor(() -> PoiFormsHost.task("tree-1") == null, 3000));
        assertNotNull(PoiFormsHost.task("tree-3"));
    }

    @Test
    public void detailsAndSendAgain() throws Exception {
        row("Oak").findViewById(R.id.shard_listitem_title).performLongClick();
        assertTrue(((TextView) row("Oak").findViewById(R.id.shard_listitem_detail_text)).getText().toString().startsWith("tree-1\n"));
        row("Oak").findViewById(R.id.shard_listitem_detail_sendagain).performClick();
        String sent = host.nextPublished("tree-1");
        assertNotNull(sent);
        assertTrue(sent.contains("force_resend_ts"));
    }

    @Test
    public void navigateLinkAndShowOnMap() throws Exception {
        row("Oak").findViewById(R.id.shard_listitem_poitask_navigate).performClick();
        Intent navigation = shadowOf(host.app).getNextStartedActivity();
        assertEquals("geo:47.5,9.5", navigation.getDataString());
        row("Birch").findViewById(R.id.shard_listitem_poitask_link_button).performClick();
        assertEquals("https://example.org/birch", shadowOf(host.app).getNextStartedActivity().getDataString());

        row("Oak").findViewById(R.id.shard_listitem_poitask_show_on_map).performClick();
        PoiFormsHost.idle();
        assertEquals(47.5, host.activity.<org.osmdroid.views.MapView>findViewById(R.id.fennetro_activity_map_view).getMapCenter().getLatitude(), 0.01);
        assertFalse(rows().isShown());
    }
}
