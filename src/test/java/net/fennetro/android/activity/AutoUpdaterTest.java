package net.fennetro.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;

/**
 * At its start the app asks the update server its resources name; the update the server offers is
 * downloaded; a file not signed as the installed app is refused and deleted, and the error dialog sends the log
 * by mail (LogTransmitter), without the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

    private HttpServer updates;

    @After
    public void stop() throws Exception {
        AppHost.close();
        updates.stop(0);
    }

    @Test
    public void updateNotSignedAsTheAppIsRefusedAndTheLogCanBeMailed() throws Exception {
        // the update server of the app's resources
        updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        String[] query = new String[1];
        byte[] meta = "updateable=1,version=9.9,size=14,updateLabel=New,location=http://127.0.0.1:8080/app.apk".getBytes();
        updates.createContext("/updates/autoupdater.php", x -> {
            query[0] = x.getRequestURI().getQuery();
            x.sendResponseHeaders(200, meta.length);
            x.getResponseBody().write(meta);
            x.close();
        });
        byte[] apk = "PK not the app".getBytes();
        updates.createContext("/app.apk", x -> {
            x.sendResponseHeaders(200, apk.length);
            x.getResponseBody().write(apk);
            x.close();
        });
        updates.start();
        FennetroApplication app = AppHost.configure("demo", "demo-secret", 1);
        app.sharedPreferences.edit().putBoolean("config_autoupdate", true).commit();
        AppHost.launch(app);
        Intent[] offer = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (offer[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertTrue(query[0], query[0].contains("codename=fennetro") && query[0].contains("oemid=fennetro"));
        AutoUpdater updater = Robolectric.buildActivity(AutoUpdater.class, offer[0]).setup().get();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.autoupdate_download));
        assertTrue(AppHost.idleUntil(() -> app.getString(R.string.lang_error).equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())), 10000));
        assertFalse(new File(app.getExternalCacheDir(), "update.apk").exists());
        assertFalse(updater.isFinishing()); // the error dialog stays on an open screen

        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(AppHost.findText(error.getWindow().getDecorView(), "Update download failed."));
        AppHost.click(error.getWindow().getDecorView(), app.getString(R.string.lang_send_error_report));
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("config_user: demo") && text.contains("Log Dump:"));
        assertFalse(text.contains("demo-secret"));
        assertTrue(updater.isFinishing());
    }
}
