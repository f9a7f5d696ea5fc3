package net.fennetro.android.ui.shard.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.R;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.EnmeaState;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.ui.shard.PoiFormsHost;

/**
 * A new POI is saved, sent and marked SENT; and what the sending rests on: the mandatory fields and the
 * form's plausibility script (an error stops the save, a warning asks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PoiSaveTest {
    static final String TREE = "{\"poiUniqueId\":\"demo/tree\",\"label\":\"Tree\",\"ui.android\":{\"uiKey\":\"ui.android\",\"deleteOnSent\":false},"
            + "\"plausiCheckJavaScript\":\"function onPoiSaveNewPre(poi, plausi, event) { var h = poi.getValue('height', 0);"
            + " if (h > 100) plausi.setErrorMessage('Too tall'); else if (h > 50) plausi.setWarningMessage('Rather tall'); }\","
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\",\"ui_android\":{\"uiKey\":\"ui.android\",\"mandatory\":true}},"
            + "{\"id\":\"height\",\"type\":\"int\",\"label\":\"Height\"}]}";
    private PoiFormsHost host;

    @Before
    public void start() throws Exception {
        host = new PoiFormsHost();
        host.sendConfig(TREE);
        host.openPoiList();
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertTrue(PoiFormsHost.waitFor(() -> field("Name") != null, 3000));
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    private EditText field(String label) {
        return host.inRowOf(label, R.id.poirow_field);
    }

    private void fillAndSend(String name, String height) throws Exception {
        field("Name").setText(name);
        field("Height").setText(height);
        host.activity.findViewById(R.id.shard_poi_addbutton).performClick();
        PoiFormsHost.idle();
    }

    private static List<EnmeaState> saved() {
        return DBManager2.getInstance().getDbGpsData().getPoiInstances("demo/tree", false);
    }

    @Test
    public void addSavesAndSendsThePoi() throws Exception {
        fillAndSend("Oak", "20");
        assertNull(field("Name"));
        String sent = host.nextPublished("addPoiHierarchy");
        assertNotNull(sent);
        assertTrue(sent.contains("\"name\" : \"Oak\"") && sent.contains("\"height\" : 20"));
        assertEquals("Oak", saved().get(0).getGpsDataForReading().getPoiValue("name", ""));
        assertTrue(PoiFormsHost.waitFor(() -> saved().get(0).getSyncStateEnum() == SyncFlagEnum.SENT, 5000));
    }

    @Test
    public void localDeletionIsStoredWhenEditorAndLocalAreSavedTogether() throws Exception {
        fillAndSend("Oak", "20");
        assertTrue(PoiFormsHost.waitFor(() -> saved().get(0).getSyncStateEnum() == SyncFlagEnum.SENT, 5000));
        EnmeaState oak = saved().get(0);
        oak.setIsDeletedLocally(true);
        oak.writeToDb(1 | 2, null); // no edit buffer: nothing for the editor, the local save still counts
        assertTrue(saved().get(0).isChildDeletedLocally());
    }

    @Test
    public void missingMandatoryFieldStopsTheSave() throws Exception {
        fillAndSend("", "20");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\nName"));
        assertTrue(field("Name").isShown());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void plausibilityErrorStopsTheSaveAndWarningAsks() throws Exception {
        fillAndSend("Oak", "120");
        assertEquals("Too tall", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(saved().isEmpty());

        fillAndSend("Oak", "60");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rather tall", shadowOf(warning).getMessage().toString());
        assertTrue(saved().isEmpty());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(host.nextPublished("Oak"));
        assertEquals(1, saved().size());
    }
}
