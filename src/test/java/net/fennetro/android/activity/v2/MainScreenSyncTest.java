package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.PoiMapOverlayTest;
import net.fennetro.android.ui.Screen;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.poi.PoiShard;

/** The main screen follows what the server and the service change. */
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

    /** Another user logs in: the POI form list and the layers, which show the old user's data, are closed; the settings stay. */
    @Test
    public void anotherUserClosesTheFormListAndLayersButNotTheSettings() throws Exception {
        for (String button : new String[] {"actionbar_button_layers", "actionbar_button_poi", "actionbar_button_config"}) {
            Screen.actionBarButton(activity, button).performClick();
        }
        int port = backend.server.getPort();
        Thread login = new Thread(() -> app.service(true).changeAppUser("demo2", "demo-secret", "127.0.0.1", "" + port, false));
        login.start();
        assertTrue(AppHost.idleUntil(() -> !login.isAlive(), 10000));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getSettingsShard(), activity.getShardManager().getFocusedShard());

        Screen.byId(activity, R.id.stack_shard_frame_close_imageview).performClick();
        assertNull(activity.getShardManager().getFocusedShard());
    }
}
