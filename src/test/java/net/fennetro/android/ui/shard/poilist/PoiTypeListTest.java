package net.fennetro.android.ui.shard.poilist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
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
import net.fennetro.android.inputconfig.PoiConfigManagerDB;
import net.fennetro.android.ui.shard.PoiFormsHost;

/** The list of POI types (forms) the server gave the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PoiTypeListTest {
    static final String TREE = "{\"poiUniqueId\":\"demo/tree\",\"label\":\"Tree\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"}]}";
    static final String LAMP = TREE.replace("tree", "lamp").replace("Tree", "Lamp");
    private PoiFormsHost host;

    @Before
    public void start() throws Exception {
        host = new PoiFormsHost();
        host.sendConfig(TREE);
        host.openPoiList();
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    private ListView list() {
        return host.activity.findViewById(R.id.shard_poiconfig_selection_list);
    }

    private int row(String label) {
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView title = list().getChildAt(i).findViewById(R.id.shard_listitem_title);
            if (label.equals(title.getText().toString())) return i;
        }
        return -1;
    }

    @Test
    public void listsTypesAndOpensThem() throws Exception {
        assertEquals("0 entries", ((TextView) list().getChildAt(row("Tree")).findViewById(R.id.shard_listitem_subtitle)).getText().toString());
        // a type that arrives while the list is open shows at once, in label order
        host.sendConfig(LAMP);
        host.sendTask("lamp-1", "demo/lamp", "{\"name\":\"L1\"}");
        assertTrue(PoiFormsHost.waitFor(() -> row("Lamp") == 0 && row("Tree") == 1, 3000));

        // without entries: a new form; with entries: the task list
        list().performItemClick(list().getChildAt(1), 1, 1);
        PoiFormsHost.idle();
        assertNotNull(host.activity.findViewById(R.id.shard_poi_addbutton));
        host.activity.findViewById(R.id.stack_shard_frame_close_imageview).performClick();
        PoiFormsHost.idle();
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.textWith("L1") != null, 3000));
    }

    @Test
    public void longPressDeletesTypeAndItsTasks() throws Exception {
        host.sendTask("tree-1", "demo/tree", "{\"name\":\"T1\"}");
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all entries of Tree?", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PoiFormsHost.waitFor(() -> list().getCount() == 0, 3000));
        assertNull(PoiConfigManagerDB.getInstance().getPoiConfig("demo/tree"));
        assertNull(PoiFormsHost.task("tree-1"));
    }
}
