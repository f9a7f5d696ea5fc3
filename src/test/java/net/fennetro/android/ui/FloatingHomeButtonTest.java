package net.fennetro.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.activity.v2.FennetroActivity;
import net.fennetro.android.location.RoverHost;

/** With a Bluetooth RTK rover connected and the mock location setting on, the home button floats over other apps while the screen is away. */
@RunWith(RobolectricTestRunner.class)
public class FloatingHomeButtonTest {

    @After
    public void closeApp() throws Exception {
        AppHost.close();
    }

    @Test
    public void homeButtonFloatsWhileTheScreenIsAwayAndItsTapBringsItBack() throws Exception {
        FennetroApplication app = AppHost.configure("rover1", "secret1", 1);
        app.sharedPreferences.edit().putBoolean("config_service_mock_location_provider", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        RoverHost.startWithRover(app, "wt-r9l-000003");
        FennetroActivity activity = app.getFennetroActivity();
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();

        AppHost.screen().pause();
        List<View> views = windows.getViews();
        assertEquals(before + 1, views.size());
        View overlay = views.get(views.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
        HomeButtonBar bar = (HomeButtonBar) ((ViewGroup) overlay).getChildAt(0);
        bar.getChildAt(0).performClick();
        assertEquals(FennetroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppHost.screen().resume();
        assertEquals(before, windows.getViews().size());
    }
}
