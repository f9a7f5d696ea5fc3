package net.fennetro.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.os.VibratorManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.geometry.PoiMapOverlayTest;

/** A task from the server is acknowledged by a double vibration; with the screen closed only if vibrating in the background is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class FennetroVibratorTest {

    private Backend backend;

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void newTaskVibratesUnlessTheScreenIsClosedAndBackgroundVibrationIsOff() throws Exception {
        backend = new Backend();
        FennetroApplication app = backend.launchApp();
        PoiMapOverlayTest.sendConfig(backend, PoiMapOverlayTest.LAMP);
        Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        ShadowVibrator.reset();
        PoiMapOverlayTest.sendTask(backend, "lamp-1", "demo/lamp", "Lamp 1", 47.2, 8.6);
        AppHost.idleUntil(() -> shadowOf(vibrator).getPattern() != null, 3000);
        assertArrayEquals(new long[] {0, 200, 200, 200}, shadowOf(vibrator).getPattern());

        app.sharedPreferences.edit().putBoolean("config_service_vibrate_in_background", false).commit();
        AppHost.screen().pause().stop().destroy();
        ShadowVibrator.reset();
        PoiMapOverlayTest.sendTask(backend, "lamp-2", "demo/lamp", "Lamp 2", 47.3, 8.6);
        AppHost.idleUntil(() -> false, 500);
        assertNull(shadowOf(vibrator).getPattern());
    }
}
