package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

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

/** The share button of a POI form hands its place and values to another app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class SharingManagerTest {

    private Backend backend;

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void shareButtonOfAPoiSendsItsPlaceAndValues() throws Exception {
        backend = new Backend();
        FennetroApplication app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        FennetroActivity activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.LAMP);
        PoiMapOverlayTest.sendTask(backend, "lamp-7", "demo/lamp", "Lamp 7", 47.2, 8.6);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("fennetro://poi/lamp-7")));
        assertTrue(AppHost.idleUntil(() -> activity.getShardManager().getFocusedShard() instanceof PoiShard, 5000));

        Screen.byId(activity, R.id.stack_shard_frame_share_imageview).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("maps?q=47.2,8.6") && text.contains("Name: Lamp 7"));

        // a value typed and not saved yet is shared as it is on the screen
        ((EditText) Screen.byId(activity, R.id.poirow_field)).setText("Lamp 8");
        Screen.byId(activity, R.id.stack_shard_frame_share_imageview).performClick();
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Name: Lamp 8"));
    }
}
