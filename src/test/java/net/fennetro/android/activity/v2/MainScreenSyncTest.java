package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.poi.PoiShard;

/** A20: the main screen follows what the server and the service change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainScreenSyncTest {

    private Backend backend;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = AppHost.configure(Backend.LOGIN, "demo-secret", backend.server.getPort());
        activity = AppHost.launchMainScreen(app);
        assertNotNull(backend.await("fennetro.service.account.read", "getAccount", 10000));
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.LAMP);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void anOpenPoiShowsWhatTheServerChanges() throws Exception {
        PoiMapOverlayTest.sendTask(backend, "lamp-7", "demo/lamp", "Lamp 7", 47.2, 8.6);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("fennetro://poi/lamp-7")));
        assertTrue(AppHost.idleUntil(() -> activity.getShardManager().getFocusedShard() instanceof PoiShard, 5000));
        Shard form = activity.getShardManager().getFocusedShard();
        assertNotNull(AppHost.findText(form.getView(), "Lamp 7"));

        PoiMapOverlayTest.sendTask(backend, "lamp-7", "demo/lamp", "Lamp 7 (new bulb)", 47.2, 8.6);
        assertTrue(AppHost.idleUntil(() -> AppHost.findText(form.getView(), "Lamp 7 (new bulb)") != null, 5000));
    }
}
