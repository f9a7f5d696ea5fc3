package net.fennetro.android.ui.shard.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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

import kankan.wheel.widget.WheelView;

import net.fennetro.android.R;
import net.fennetro.android.buddy.Buddies;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.ui.shard.PoiFormsHost;
import net.fennetro.xbservice.buddy.BuddyListTO;

/** The POI editor and what its header and frame buttons do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class PoiEditorTest {
    static final String TREE = "{\"poiUniqueId\":\"demo/tree\",\"label\":\"Tree\",\"ui.android\":{\"uiKey\":\"ui.android\","
            + "\"canUpdate\":true,\"canDelete\":true,\"deleteOnSent\":false,\"navigationPrefix\":\"geo:\",\"instanceMenuLabelTemplate\":\"${name}\"},"
            + "\"plausiCheckJavaScript\":\"function onPoiOpenNewPost(poi, event) { poi.setValue('height', 12); }\","
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"},"
            + "{\"id\":\"height\",\"type\":\"int\",\"label\":\"Height\"}]}";
    private PoiFormsHost host;

    @Before
    public void start() throws Exception {
        host = new PoiFormsHost();
        host.sendConfig(TREE);
        host.sendTask("tree-1", "demo/tree", "{\"name\":\"Oak\",\"height\":20}");
        host.openPoiList();
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    /** Opens the type's task list, then the new form or the task. */
    private void open(String row) throws Exception {
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.textWith("Oak") != null, 3000));
        if (row == null) {
            host.activity.findViewById(R.id.shard_poi_selection_new_poi_button).performClick();
        } else {
            host.textWith(row).performClick();
        }
        assertTrue(PoiFormsHost.waitFor(() -> field("Name") != null, 3000));
    }

    private EditText field(String label) {
        return host.inRowOf(label, R.id.poirow_field);
    }

    @Test
    public void editorShowsFieldsAndRunsTheFormScript() throws Exception {
        open(null);
        assertEquals("", field("Name").getText().toString());
        assertEquals("12", field("Height").getText().toString());
        assertTrue(host.activity.findViewById(R.id.shard_poi_addbutton).isShown());
        assertFalse(host.activity.findViewById(R.id.shard_poi_updatebutton).isShown());
        assertTrue(host.activity.findViewById(R.id.shard_poi_header).isShown());
    }

    @Test
    public void closingWithChangesSavesLocallyWithoutSending() throws Exception {
        open("Oak");
        field("Name").setText("Old oak");
        host.activity.findViewById(R.id.stack_shard_frame_close_imageview).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        PoiFormsHost.idle();
        assertNull(field("Name"));
        assertEquals("Old oak", PoiFormsHost.task("tree-1").getGpsDataForReading().getPoiValue("name", ""));
        assertEquals(SyncFlagEnum.CHANGED, PoiFormsHost.task("tree-1").getSyncStateEnum());
        assertFalse(PoiFormsHost.waitFor(() -> host.published.stream().anyMatch(p -> p.contains("Old oak")), 1000));
    }

    @Test
    public void deleteButtonRemovesThePoi() throws Exception {
        open("Oak");
        host.activity.findViewById(R.id.shard_poi_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PoiFormsHost.idle();
        assertNull(field("Name"));
        assertNull(PoiFormsHost.task("tree-1"));
    }

    @Test
    public void moveLocationTakesTypedCoordinates() throws Exception {
        open("Oak");
        host.activity.findViewById(R.id.shard_poi_move_location_button).performClick();
        PoiFormsHost.idle();
        EditText latitude = host.activity.findViewById(R.id.map_draggable_balloon_y);
        assertTrue(latitude.isShown());
        latitude.requestFocus();
        latitude.setText("48.25");
        host.activity.findViewById(R.id.map_draggable_balloon_ok_button).performClick();
        PoiFormsHost.idle();
        assertTrue(field("Name").isShown());
        assertEquals(48.25, host.<PoiShard>top().getGpsData(true).getLatitudeDecimal(), 1e-6);
    }

    @Test
    public void navigateAndShare() throws Exception {
        open("Oak");
        host.activity.findViewById(R.id.shard_poi_navi_button).performClick();
        assertEquals("geo:47.5,9.5", shadowOf(host.app).getNextStartedActivity().getDataString());
        host.activity.findViewById(R.id.stack_shard_frame_share_imageview).performClick();
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Name: Oak") && text.contains("q=47.5,9.5"));
    }

    /** Another login's POI is read-only, unless that login is a buddy who grants us its history ("hist"). */
    @Test
    public void poiOfAnotherLoginIsEditableOnlyWithItsPermission() throws Exception {
        // the server gives the login that recorded a task as the task's "_loginName"
        host.sendTask("bob-1", "demo/tree", "2024-05-01T10:00:00.000Z\",\"_loginName\":\"bob", "{\"name\":\"Beech\"}");
        open("Beech");
        assertFalse(field("Name").isEnabled());
        assertEquals("Read only (owner: bob)", ((TextView) host.activity.findViewById(R.id.shard_poi_updatebutton)).getText().toString());

        host.activity.findViewById(R.id.stack_shard_frame_close_imageview).performClick();
        BuddyListTO buddies = new BuddyListTO(PoiFormsHost.USER);
        buddies.addBuddy(Buddies.buddy("bob", "Bob", "hist"));
        host.app.service(true).getBuddyManager().onBuddiesFriendOf(buddies);
        assertTrue(PoiFormsHost.waitFor(() -> host.textWith("Beech") != null, 3000));
        host.textWith("Beech").performClick();
        assertTrue(PoiFormsHost.waitFor(() -> field("Name") != null, 3000));
        assertTrue(field("Name").isEnabled());
        assertTrue(host.activity.findViewById(R.id.shard_poi_updatebutton).isEnabled());
    }

    @Test
    public void timePickerOfAStoredPoiShowsItsTime() throws Exception {
        host.sendConfig("{\"poiUniqueId\":\"demo/shift\",\"label\":\"Shift\",\"ui.android\":{\"uiKey\":\"ui.android\",\"instanceMenuLabelTemplate\":\"${name}\"},"
                + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"},"
                + "{\"id\":\"hours\",\"type\":\"string\",\"label\":\"Hours\",\"flag\":{\"pickerTypeCsv\":\"hours,minutes\"}}]}");
        host.sendTask("shift-1", "demo/shift", "{\"name\":\"Late shift\",\"hours\":\"9.30\"}");
        assertTrue(PoiFormsHost.waitFor(() -> host.text("Shift") != null
                && "1 entries".equals(host.<TextView>inRowOf("Shift", R.id.shard_listitem_subtitle).getText().toString()), 3000));
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        int shift = types.getPositionForView(host.text("Shift"));
        types.performItemClick(types.getChildAt(shift), shift, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.textWith("Late shift") != null, 3000));
        host.textWith("Late shift").performClick();
        assertTrue(PoiFormsHost.waitFor(() -> field("Name") != null, 3000));
        assertEquals(9, host.<WheelView>inRowOf("Hours", R.id.hour).getCurrentItem());
        assertEquals(30, host.<WheelView>inRowOf("Hours", R.id.mins).getCurrentItem());
    }

    @Test
    public void formOfAnotherNamespaceIsReadOnly() throws Exception {
        host.sendConfig(TREE.replace("demo/tree", "anna/tree").replace("\"Tree\"", "\"Anna's tree\""));
        host.sendTask("anna-1", "anna/tree", "{\"name\":\"Ash\"}");
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        // The list reloads when the task arrives; a row that still counts 0 opens a new form, not the task list.
        assertTrue(PoiFormsHost.waitFor(() -> host.inRowOf("Anna's tree", R.id.shard_listitem_subtitle) != null
                && "1 entries".equals(host.<TextView>inRowOf("Anna's tree", R.id.shard_listitem_subtitle).getText().toString()), 3000));
        int anna = types.getPositionForView(host.text("Anna's tree"));
        types.performItemClick(types.getChildAt(anna), anna, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.textWith("Ash") != null, 3000));
        host.textWith("Ash").performClick();
        assertTrue(PoiFormsHost.waitFor(() -> field("Name") != null, 3000));
        assertFalse(field("Name").isEnabled());
        assertFalse(host.activity.findViewById(R.id.shard_poi_updatebutton).isEnabled());
        assertEquals("Read only (owner: anna)", ((TextView) host.activity.findViewById(R.id.shard_poi_updatebutton)).getText().toString());
    }
}
