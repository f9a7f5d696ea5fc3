package net.fennetro.android.ui.inputview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.fennetro.android.AppHost;
import net.fennetro.android.R;
import net.fennetro.android.ui.shard.PoiFormsHost;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.util.GpsDataAttribValue;

/** The fields of a new form and what they keep. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PoiFieldsTest {
    static final String FORM = "{\"poiUniqueId\":\"demo/check\",\"label\":\"Check\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"},"
            + "{\"id\":\"count\",\"type\":\"int\",\"label\":\"Count\",\"min\":1,\"max\":10},"
            + "{\"id\":\"kind\",\"type\":\"list\",\"label\":\"Kind\",\"list\":[{\"key\":\"a\",\"label\":\"Apple\"},{\"key\":\"p\",\"label\":\"Pear\"}]},"
            + "{\"id\":\"ok\",\"type\":\"bool\",\"label\":\"Healthy\"},"
            + "{\"id\":\"btn\",\"type\":\"button\",\"label\":\"Press\","
            + "\"postEditJavascript\":\"function onAttribEdit(poi, attrib, event) { poi.setValue('name', 'Pressed'); }\"},"
            + "{\"id\":\"sig\",\"type\":\"signature\",\"label\":\"Signature\"},"
            + "{\"id\":\"photo\",\"type\":\"image\",\"label\":\"Photo\"},"
            + "{\"id\":\"voice\",\"type\":\"audio\",\"label\":\"Voice\"},"
            + "{\"id\":\"pos\",\"type\":\"GnssInfo\",\"label\":\"Position\"}]}";
    private PoiFormsHost host;

    @Before
    public void openNewForm() throws Exception {
        host = new PoiFormsHost();
        host.sendConfig(FORM);
        host.openPoiList();
        ListView types = host.activity.findViewById(R.id.shard_poiconfig_selection_list);
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertTrue(PoiFormsHost.waitFor(() -> host.text("Count") != null, 3000));
    }

    @After
    public void stop() throws Exception {
        if (host != null) host.close();
    }

    private String value(String id) {
        return host.<PoiShard>top().getGpsData(true).getPoiValue(id, "");
    }

    @Test
    public void numberOutOfRangeIsSetToTheBound() throws Exception {
        EditText count = host.inRowOf("Count", R.id.poirow_field);
        count.requestFocus();
        count.setText("30");
        host.<EditText>inRowOf("Name", R.id.poirow_field).requestFocus();
        assertEquals("10", count.getText().toString());
        assertEquals(host.app.getString(R.string.lang_minmax_error, 1L, 10L), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listChoiceIsTakenFromTheDialog() throws Exception {
        host.<Button>inRowOf("Kind", R.id.poirow_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView entries = dialog.findViewById(R.id.poi_attrib_list_dialog_listEntries);
        assertEquals(2, entries.getAdapter().getCount());
        TextView pear = entries.getAdapter().getView(1, null, entries).findViewById(R.id.poi_select_label);
        assertEquals("Pear", pear.getText().toString());
        pear.performClick();
        assertFalse(dialog.isShowing());
        PoiFormsHost.idle();
        assertEquals("p", value("kind"));
        assertEquals("Pear", host.<Button>inRowOf("Kind", R.id.poirow_button).getText().toString());
    }

    @Test
    public void checkBoxAndButtonScript() throws Exception {
        host.<CheckBox>inRowOf("Healthy", R.id.poirow_field).setChecked(true);
        assertEquals("true", value("ok"));
        host.<Button>inRowOf("Press", R.id.poirow_field).performClick();
        PoiFormsHost.idle();
        assertEquals("Pressed", host.<TextView>inRowOf("Name", R.id.poirow_field).getText().toString());
    }

    @Test
    public void signatureDrawnIsKept() throws Exception {
        host.inRowOf("Signature", R.id.poirow_draw).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        PoiFormsHost.idle();
        assertTrue(host.inRowOf("Signature", R.id.poirow_signature_image).isShown());
        assertTrue(host.inRowOf("Signature", R.id.poirow_clear).isShown());
        assertNotNull(host.<PoiShard>top().getGpsData(true).getPoiValue("sig", (GpsDataAttribValue) null));
    }

    @Test
    public void photoFromTheCameraIsKept() throws Exception {
        host.inRowOf("Photo", R.id.poirow_shoot).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        try (OutputStream out = new FileOutputStream(new File(host.activity.getExternalFilesDir(null), "temp_photo.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host.activity).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        assertTrue(PoiFormsHost.waitFor(() -> host.inRowOf("Photo", R.id.poirow_photo_image).isShown(), 5000));
        assertNotNull(host.<PoiShard>top().getGpsData(true).getPoiValue("photo", (GpsDataAttribValue) null));
    }

    @Test
    public void audioIsRecordedAndCleared() throws Exception {
        View record = host.inRowOf("Voice", R.id.poirow_record);
        record.performClick();
        assertTrue(host.inRowOf("Voice", R.id.poirow_audio_progress).isShown());
        File clip = new File(host.activity.getExternalCacheDir(), "poiCache/audio_voice.amr");
        Files.write(clip.toPath(), "#!AMR\n".getBytes());
        record.performClick();
        assertTrue(host.inRowOf("Voice", R.id.poirow_clear).isShown());
        host.inRowOf("Voice", R.id.poirow_clear).performClick();
        PoiFormsHost.idle();
        assertFalse(host.inRowOf("Voice", R.id.poirow_clear).isShown());
        // the form no longer takes the cleared clip from the field
        assertEquals("", host.<PoiShard>top().getValueHolderContainerFromUi().getGpsData(true).getPoiValue("voice", ""));
    }

    @Test
    public void positionTakesTheLastFixAndIsCleared() throws Exception {
        AppHost.moveTo(host.app, 48.25, 11.5);
        host.inRowOf("Position", R.id.poirow_gnss_measure_quick).performClick();
        assertTrue(value("pos"), value("pos").contains("48.25"));
        host.inRowOf("Position", R.id.poirow_gnss_clear).performClick();
        assertEquals("", value("pos"));
    }
}
