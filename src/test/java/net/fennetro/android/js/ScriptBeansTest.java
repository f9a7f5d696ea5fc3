package net.fennetro.android.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.ui.shard.poi.PoiShard;
import net.fennetro.genui.JsEventType;
import net.fennetro.genui.PoiConfig;

/** The beans a script calls act on the app: tracking, files, speech, forms, settings. */
@RunWith(RobolectricTestRunner.class)
public class ScriptBeansTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void scriptActsThroughTheBeans() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        FennetroActivity main = AppHost.launchMainScreen(app);
        app.service(true).getPoiConfigManager().putPoiConfig(PoiConfig.parseFromJsonObjectStr(
                "{\"poiUniqueId\":\"demo/lamp\",\"label\":\"lamp\",\"poiAttribConfigs\":[{\"id\":\"watt\",\"type\":\"int\"}]}"), true);
        JsWrapperAndroid script = new JsWrapperAndroid("function onAppResumePost(app, ev) { var u = app.getUtilityBean();"
                + " app.setTrackingEnabled(true);"
                + " app.writeStringToFileInDownloads('lamps.txt', 'lamps ' + Math.round(u.getDistanceM(47.0, 9.0, 47.0, 9.1)) + ' m');"
                + " u.say('lamps checked');"
                + " u.createAndOpenPoi('demo/lamp');"
                + " app.storePersistentString('seen', app.getPersistentString('config_password', 'hidden')); }", null, "beans", null, null);

        script.onEvent(JsAppBean.instance(), new JsEventBean(JsAppBean.instance(), JsEventType.onAppResumePost));
        AppHost.idleUntil(() -> false, 200);

        assertTrue(app.service(true).getTrackingManager().isStarted());
        File written = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lamps.txt");
        assertEquals("lamps 7583 m\n", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        assertEquals("lamps checked", tts.getLastSpokenText());
        assertEquals("demo/lamp", ((PoiShard) main.getShardManager().getFocusedShard()).getPoiConfig().getPoiUniqueId());
        // the password is not given to scripts
        assertEquals("hidden", JsAppBean.instance().getPersistentString("seen", null));
    }
}
