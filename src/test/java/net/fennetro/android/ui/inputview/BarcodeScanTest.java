package net.fennetro.android.ui.inputview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.ui.Screen;
import net.fennetro.android.ui.shard.poi.PoiShard;

/** The scan button of a text field with the code scanner starts the scanner; the scanned code fills the field. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class BarcodeScanTest {

    private static final String CRATE = "{\"poiUniqueId\":\"demo/crate\",\"label\":\"Crate\",\"ui.android\":{\"uiKey\":\"ui.android\"},"
            + "\"poiAttribConfigs\":[{\"id\":\"name\",\"type\":\"string\",\"label\":\"Name\"},{\"id\":\"code\",\"type\":\"string\",\"label\":\"Code\","
            + "\"ui_android\":{\"uiKey\":\"ui.android\",\"withQrcCodeScanner\":\"true\"}}]}";

    private Backend backend;

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void scannedCodeFillsTheField() throws Exception {
        backend = new Backend();
        FennetroApplication app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        FennetroActivity activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, CRATE);
        PoiMapOverlayTest.sendTask(backend, "crate-1", "demo/crate", "Crate 1", 47.2, 8.6);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("fennetro://poi/crate-1")));
        assertTrue(AppHost.idleUntil(() -> activity.getShardManager().getFocusedShard() instanceof PoiShard, 5000));

        Screen.byId(activity, R.id.poirow_scan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "4006381333931"));
        assertTrue(AppHost.idleUntil(() -> AppHost.findText(activity.getShardManager().getFocusedShard().getView(), "4006381333931") != null, 3000));
    }
}
