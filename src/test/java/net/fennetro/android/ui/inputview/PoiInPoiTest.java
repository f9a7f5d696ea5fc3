package net.fennetro.android.ui.inputview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fennetro.android.R;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.android.ui.shard.PoiFormsHost;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;

/** A child POI is added to a form through its POI-in-POI field, listed there and sent with the parent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PoiInPoiTest {
    static final String ROOM = "{\"poiUniqueId\":\"demo/room\",\"label\":\"Room\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"room\",\"type\":\"string\",\"label\":\"Room name\"}]}";
    static final String HOUSE = "{\"poiUniqueId\":\"demo/house\",\"label\":\"House\",\"ui.android\":{\"uiKey\":\"ui.android\",\"deleteOnSent\":false},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"},"
            + "{\"id\":\"demo/room\",\"type\":\"uiPoiInPoi\",\"label\":\"Rooms\"}]}";
    private PoiFormsHost host;

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    @Test
    public void childIsAddedListedAndSentWithTheParent() throws Exception {
        host = new PoiFormsHost();
        host.sendConfig(ROOM);
        host.sendConfig(HOUSE);
        host.openPoiList();
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        int house = types.getPositionForView(host.text("House"));
        types.performItemClick(types.getChildAt(house), house, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.text("Rooms (0)") != null, 3000));
        host.<EditText>inRowOf("Name", R.id.poirow_field).setText("Villa");

        host.activity.findViewById(R.id.poi_in_poi_addbutton).performClick();
        assertTrue(PoiFormsHost.waitFor(() -> host.text("Room name") != null, 3000));
        host.<EditText>inRowOf("Room name", R.id.poirow_field).setText("Kitchen");
        host.activity.findViewById(R.id.shard_poi_in_poi_addbutton).performClick();

        assertTrue(PoiFormsHost.waitFor(() -> host.text("Rooms (1)") != null, 3000));
        TextView child = host.find(TextView.class, t -> t.getId() == R.id.poi_in_poi_item_titel);
        assertNotNull(child);
        assertEquals("Villa", host.<EditText>inRowOf("Name", R.id.poirow_field).getText().toString());

        host.activity.findViewById(R.id.shard_poi_addbutton).performClick();
        String sent = host.nextPublished("addPoiHierarchy");
        assertNotNull(sent);
        assertTrue(sent, sent.contains("Villa") && sent.contains("Kitchen"));
    }

    /** A house saved as new gives its rooms new guids, under which the house then finds and removes them. */
    @Test
    public void childIsFoundUnderItsNewGuidAfterSaveAsNew() throws Exception {
        host = new PoiFormsHost();
        PoiConfig room = host.sendConfig(ROOM);
        ValueHolderContainer house = new ValueHolderContainer(host.sendConfig(HOUSE),
                DBGpsData.createEnmeaStateLocalCreated(poi("house-1"), null), null, false);
        ValueHolderContainer kitchen = new ValueHolderContainer(room, DBGpsData.createEnmeaStateLocalCreated(poi("room-1"), "house-1"), house, false);
        house.addPoiInPoiChild(kitchen, false);

        house.changeToNewInstance();
        assertTrue(kitchen.getGuid(), !"room-1".equals(kitchen.getGuid()));
        assertSame(kitchen, house.getPoiInPoiChild(kitchen.getGuid()));
        assertTrue(house.removePoiInPoiChild(kitchen));
    }

    private static GpsData poi(String guid) {
        GpsData poi = new GpsData(true);
        poi.setGuid(guid);
        return poi;
    }
}
