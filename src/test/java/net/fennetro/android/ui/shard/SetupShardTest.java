package net.fennetro.android.ui.shard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.service.StatusEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenviVex.server.StandInServer;

/**
 * Account setup dialog, which a first start without an account shows: it takes user name,
 * password, server and port, refuses incomplete entries and logs in with complete ones; it cannot
 * be cancelled, and its account retrieval stays hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupShardTest {

    private StandInServer server;
    private FennetroApplication app;
    private Dialog setup;

    @Before
    public void firstStart() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = (FennetroApplication) RuntimeEnvironment.getApplication();
        AppHost.launch(app);
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shard_setup_save) != null, 10000));
        setup = ShadowDialog.getLatestDialog();
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    private void enter(int field, String text) {
        ((EditText) setup.findViewById(field)).setText(text);
    }

    private void save() {
        setup.findViewById(R.id.shard_setup_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incompleteAccountIsRefusedAndACompleteOneLogsIn() throws Exception {
        assertTrue(setup.isShowing());
        assertEquals(View.GONE, setup.findViewById(R.id.shard_setup_retrieve_account_button).getVisibility());
        setup.onBackPressed();
        assertTrue(setup.isShowing());

        enter(R.id.shard_setup_username, "demo");
        enter(R.id.shard_setup_ip, "127.0.0.1");
        enter(R.id.shard_setup_port, "" + server.getPort());
        save();
        assertEquals("Login failed for demo", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isShowing());

        enter(R.id.shard_setup_password, "demo-secret");
        save();
        assertFalse(setup.isShowing());
        assertTrue(AppHost.idleUntil(() -> app.service(false).getConnectionStatus() == StatusEnum.ALIVE
                && "demo".equals(app.service(false).getLoginName()), 10000));
        assertEquals("127.0.0.1", app.sharedPreferences.getString("config_ip", ""));
    }
}
