package net.fennetro.android.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.PoiConfig;

/**
 * A POI type's script runs on the events of its form (opened, saved), and a field's
 * post-edit script on the edits of that field.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiFormScriptsTest {

    private static final String LAMP = "{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\","
            + "\"plausiCheckJavaScript\":\"function onPoiOpenNewPost(poi, ev) { poi.setValue('watt', '60'); }\\n"
            + "function onPoiSaveNewPre(poi, plausi, ev) { if (poi.getValue('watt', 0) > 100) plausi.setErrorMessage('too bright'); }\","
            + "\"poiAttribConfigs\":[{\"id\":\"watt\",\"label\":\"watt\",\"type\":\"int\",\"postEditJavascript\":"
            + "\"function onAttribAfterTextChangedPost(poi, attrib, ev) { poi.setValue('lumen', '' + attrib.getValue(0) * 10); }\"},"
            + "{\"id\":\"lumen\",\"label\":\"lumen\",\"type\":\"int\"}]}";

    private FennetroActivity main;
    private PoiShard form;

    @Before
    public void openNewLamp() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        main = AppHost.launchMainScreen(app);
        PoiConfig lamp = PoiConfig.parseFromJsonObjectStr(LAMP);
        app.service(true).getPoiConfigManager().putPoiConfig(lamp, true);
        form = PoiShardCreator.createAndOpenPoi(lamp, null, null, null);
        AppHost.idleUntil(() -> false, 200);
    }

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    private InputViewBase field(String id) {
        return form.lookupInputView(form.getValueHolderContainer().getValueHolder(id));
    }

    private void type(String id, String text) {
        ((EditText) field(id).findViewById(R.id.poirow_field)).setText(text);
    }

    /** The open event fills a value; the check before saving keeps a wrong form open with its message. */
    @Test
    public void formScriptFillsAndChecksTheForm() throws Exception {
        assertEquals("60", String.valueOf(field("watt").getValueFromUi()));

        type("watt", "150");
        main.findViewById(R.id.shard_poi_addbutton).performClick();
        AppHost.idleUntil(() -> false, 200);
        assertEquals("too bright", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertSame(form, main.getShardManager().getFocusedShard());

        type("watt", "90");
        main.findViewById(R.id.shard_poi_addbutton).performClick();
        assertTrue(AppHost.idleUntil(() -> main.getShardManager().getFocusedShard() != form, 3000));
    }

    /** The field's post-edit script runs on each change of the field. */
    @Test
    public void fieldScriptRunsOnEdits() throws Exception {
        type("watt", "40");
        assertEquals("400", String.valueOf(field("lumen").getValueFromUi()));
    }
}
