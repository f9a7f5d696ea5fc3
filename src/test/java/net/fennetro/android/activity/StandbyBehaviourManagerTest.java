package net.fennetro.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.xbservice.account.AccountTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the account's settings from the server, plugging in the charger starts tracking and
 * keeps the screen on; unplugging stops tracking and lets the screen go off.
 */
@RunWith(RobolectricTestRunner.class)
public class StandbyBehaviourManagerTest {

    private Backend backend;
    private FennetroApplication app;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void chargerStartsAndStopsTracking() throws Exception {
        AccountTO account = new AccountTO("demo", "Truck 7");
        account.setAccountAttributeValue("config_service_autotrack", "config_autotrack_charging");
        account.setAccountAttributeValue("config_service_stoptracking", "config_service_stoptracking_discharging");
        account.setAccountAttributeValue("config_keep_screen_on_select", "config_keep_screen_on_charging");
        backend.answer(backend.accountRequest, "text/xml", account.toXmlStr());
        I_ServiceInterface service = app.service(true);
        assertTrue(AppHost.idleUntil(() -> service.getAccountTO() != null && "Truck 7".equals(service.getAccountTO().getAlias()), 10000));

        // the device lies locked when the charger is plugged in
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        charging(BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(AppHost.idleUntil(() -> service.getTrackingManager().isStarted() && screenKeptOn(), 5000));
        charging(BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(AppHost.idleUntil(() -> !service.getTrackingManager().isStarted() && !screenKeptOn(), 5000));
    }

    private void charging(int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private boolean screenKeptOn() {
        return (app.getFennetroActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
