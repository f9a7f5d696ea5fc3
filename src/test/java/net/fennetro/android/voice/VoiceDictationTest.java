package net.fennetro.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.android.util.PoiShardCreator;
import net.fennetro.genui.PoiConfig;

/** A form field's record button asks the device's speech recognizer for the value and takes its answer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDictationTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void recordButtonDictatesTheFieldsValue() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        FennetroActivity main = AppHost.launchMainScreen(app);
        PoiConfig lamp = PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\",\"poiAttribConfigs\":["
                + "{\"id\":\"note\",\"label\":\"note\",\"type\":\"string\",\"ui_android\":{\"uiKey\":\"ui.android\",\"withVoiceRecognition\":true}}]}");
        app.service(true).getPoiConfigManager().putPoiConfig(lamp, true);
        PoiShard shard = PoiShardCreator.createAndOpenPoi(lamp, null, null, null);
        AppHost.idleUntil(() -> false, 200);

        shard.lookupInputView(shard.getValueHolderContainer().getValueHolder("note")).findViewById(R.id.poirow_record).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(app.getString(R.string.lang_voicerecognition_string), asked.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("lamp is broken", "lamb is broken")));
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, heard);
        assertTrue(AppHost.idleUntil(() -> "lamp is broken".equals(String.valueOf(
                shard.lookupInputView(shard.getValueHolderContainer().getValueHolder("note")).getValueFromUi())), 2000));
    }
}
