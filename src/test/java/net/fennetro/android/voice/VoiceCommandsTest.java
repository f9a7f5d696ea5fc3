package net.fennetro.android.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.ui.inputview.InputViewBase;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.PoiConfig;

/**
 * The voice button of the main screen listens for one utterance at a time (Robolectric's
 * speech recognizer stands in for the device's), runs the matching command, reads it back through
 * text-to-speech and listens again.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {

    private FennetroApplication app;
    private FennetroActivity main;

    @Before
    public void launch() throws Exception {
        app = AppHost.configure("demo", "demo-secret", 1);
        app.sharedPreferences.edit().putBoolean("config_enable_voice_control", true).commit();
        main = AppHost.launchMainScreen(app);
        app.service(true).getPoiConfigManager().putPoiConfig(PoiConfig.parseFromJsonObjectStr("{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\","
                + "\"poiAttribConfigs\":[{\"id\":\"watt\",\"label\":\"watt\",\"type\":\"int\"},{\"id\":\"colour\",\"label\":\"colour\",\"type\":\"list\","
                + "\"list\":[{\"key\":\"r\",\"label\":\"red\"},{\"key\":\"g\",\"label\":\"green\"}]}]}"), true);
        main.getWindow().getDecorView().findViewWithTag("actionbar_button_voice").performClick();
        assertTrue(main.getVoiceRecognizer().isListening());
    }

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    /** The recognizer hears the alternatives; gives what the app said. */
    private List<String> say(String... alternatives) throws InterruptedException {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        AppHost.idleUntil(() -> false, 100);
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static InputViewBase field(PoiShard shard, String id) {
        return shard.lookupInputView(shard.getValueHolderContainer().getValueHolder(id));
    }

    /** What matches no command is answered, and listening goes on; an error of the recognizer ends it. */
    @Test
    public void unknownUtteranceIsAnsweredAndListeningGoesOn() throws Exception {
        assertEquals(List.of(app.getString(R.string.lang_voicerecognition_tts_not_understand)), say("good morning"));
        assertTrue(main.getVoiceRecognizer().isListening());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertFalse(main.getVoiceRecognizer().isListening());
    }

    /** A word before the command, such as "please", does not hide the command. */
    @Test
    public void commandAfterAnotherWordIsRun() throws Exception {
        say("please create lamp");
        assertTrue(main.getShardManager().getFocusedShard() instanceof PoiShard);
    }

    /** "create <type>" opens a new form; in it "<field> <value>" fills fields and "tap <button>" presses one. */
    @Test
    public void formIsCreatedFilledAndSentByVoice() throws Exception {
        say("create lamp");
        PoiShard shard = (PoiShard) main.getShardManager().getFocusedShard();
        assertEquals("demo/lamp", shard.getPoiConfig().getPoiUniqueId());

        // of the recognizer's alternatives, the one with a number gives the numeric field's value
        List<String> spoken = say("watt sixty colour green", "watt 60 colour green");
        assertEquals("watt: 60, colour: green.", spoken.get(spoken.size() - 1));
        assertEquals("60", field(shard, "watt").getValueFromUi().toString());
        assertEquals("g", field(shard, "colour").getValueFromUi().toString());

        say("tap send");
        assertTrue(AppHost.idleUntil(() -> main.getShardManager().getFocusedShard() != shard, 3000));
    }
}
