package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.ui.shard.Shard;
import net.fennetro.android.ui.shard.manager.WindowShardManager;

/** With the tablet display mode set, the shards open as windows with a title bar and close by its button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class MainScreenTabletLayoutTest {

    private StandInServer server;

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    @Test
    public void shardsOpenAsWindows() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        FennetroApplication app = AppHost.configure("demo", "demo-secret", server.getPort());
        app.sharedPreferences.edit().putBoolean("config_override_display_mode_is_tablet", true).commit();
        FennetroActivity activity = AppHost.launchMainScreen(app);
        assertTrue(activity.getShardManager() instanceof WindowShardManager);

        activity.getFennetroActionBar().findViewWithTag("actionbar_button_layers").performClick();
        Shard layers = activity.getLayerSelectionShard();
        assertSame(layers, activity.getShardManager().getFocusedShard());
        assertTrue(layers.getView().isShown());
        View frame = layers.getView();
        while (frame.findViewById(R.id.window_shard_frame_close_imageview) == null) {
            frame = (View) frame.getParent();
        }
        TextView title = frame.findViewById(R.id.window_shard_frame_title_textview);
        assertEquals(layers.getTitle(), title.getText().toString());

        frame.findViewById(R.id.window_shard_frame_close_imageview).performClick();
        assertFalse(layers.getView().isShown());
        assertNull(activity.getShardManager().getFocusedShard());
    }
}
