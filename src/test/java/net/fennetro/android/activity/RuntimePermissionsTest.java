package net.fennetro.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.zenviVex.server.StandInServer;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.R;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.location.FennetroLocationManager2;

/** The start asks for the permissions the user has not granted, all-files access and background location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class RuntimePermissionsTest {

    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION, FINE = Manifest.permission.ACCESS_FINE_LOCATION,
            CAMERA = Manifest.permission.CAMERA, BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private StandInServer server;
    private FennetroApplication app;
    private FennetroActivity activity;

    @Before
    public void launch() throws Exception {
        server = new StandInServer(0, "127.0.0.1", null).start();
        app = AppHost.configure("demo", "demo-secret", server.getPort());
        app.sharedPreferences.edit().putBoolean("config_gps_always_active", true).commit();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BACKGROUND, true);
        activity = (FennetroActivity) AppHost.launch(app, COARSE, FINE, CAMERA, BACKGROUND).get();
        AppHost.idleUntil(() -> activity.getHomeButtonBar() != null && activity.getHomeButtonBar().getChildCount() > 0, 20000);
    }

    @After
    public void stop() throws Exception {
        AppHost.close();
        server.shutdown();
    }

    @Test
    public void missingPermissionsAreAskedForAndTheAnswerReachesTheLocationManager() throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(COARSE, FINE, CAMERA), Arrays.asList(request.requestedPermissions));

        assertFalse(FennetroLocationManager2.getInstance().hasAnyLocationProvider());
        shadowOf(app).grantPermissions(COARSE, FINE);
        activity.onRequestPermissionsResult(request.requestCode, new String[] {COARSE, FINE, CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(AppHost.idleUntil(() -> FennetroLocationManager2.getInstance().hasAnyLocationProvider(), 5000));
    }

    @Test
    public void anInterruptedRequestIsAskedAgain() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        FennetroPermissionChecker.getInstance().askUserForPermission(new String[] {CAMERA}, null);
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void allFilesAccessAndBackgroundLocationAreExplainedThenAsked() {
        AlertDialog storage = null, background = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence title = shadowOf((AlertDialog) d).getTitle();
            if (app.getString(R.string.lang_message_storage_permission_title).contentEquals(title)) storage = (AlertDialog) d;
            if (app.getString(R.string.lang_message_bg_location_permission_title).contentEquals(title)) background = (AlertDialog) d;
        }
        storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());

        background.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(BACKGROUND), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
