package net.fennetro.android.activity.v2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;

/** The main screen asks for the account when the server refuses it and in terminal mode (without an account: SetupShardTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MainScreenSetupDialogTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    private static boolean setupDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shadowOf(dialog).getTitle().toString().equals(dialog.getContext().getString(R.string.setup3a_title))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aRefusedLoginOpensTheSetupDialogOtherFailuresDoNot() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", server.getPort());
        AppHost.launchMainScreen(app);
        assertFalse(setupDialogShown());

        app.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_CONNECTION_FAILED"));
        AppHost.idleUntil(() -> false, 200);
        assertFalse(setupDialogShown());

        app.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_CONNECTION_FAILED")
                .putExtra("net.fennetro.android.BROADCAST_CONNECTION_FAILED.IS_AUTH_ERROR", true));
        assertTrue(AppHost.idleUntil(MainScreenSetupDialogTest::setupDialogShown, 2000));
    }

    @Test
    public void terminalModeAsksAtStartAndWhenTheConnectionIsLost() throws Exception {
        FennetroApplication app = AppHost.configure("demo", "demo-secret", server.getPort());
        app.sharedPreferences.edit().putBoolean("config_service_terminal_mode", true).commit();
        FennetroActivity activity = (FennetroActivity) AppHost.launch(app).get();
        assertTrue(AppHost.idleUntil(MainScreenSetupDialogTest::setupDialogShown, 20000));

        activity.closeAccountSetupShard();
        assertFalse(setupDialogShown());
        app.sendBroadcast(new Intent("net.fennetro.android.BROADCAST_CONNECTION_DEAD"));
        assertTrue(AppHost.idleUntil(MainScreenSetupDialogTest::setupDialogShown, 2000));
    }
}
