package net.fennetro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's start (and unlock) starts the tracking service, unless the user switched that off. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    @After
    public void close() throws Exception {
        AppHost.close();
    }

    @Test
    public void bootStartsTheServiceIfWanted() {
        FennetroApplication app = (FennetroApplication) RuntimeEnvironment.getApplication();
        // the binder Android hands the app that binds the service
        Intent intent = new Intent(app, TrackingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                Robolectric.buildService(TrackingService.class, intent).get().onBind(intent));
        app.sharedPreferences.edit().putBoolean("config_service_autostart", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        app.sharedPreferences.edit().putBoolean("config_service_autostart", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
