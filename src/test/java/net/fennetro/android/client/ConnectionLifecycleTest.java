package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.android.service.StatusEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection follows the network, and the user can end and start it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLifecycleTest {

    private Backend backend;
    private FennetroApplication app;
    private final List<String> states = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        IntentFilter filter = new IntentFilter();
        for (String state : new String[] { "ALIVE", "POLLING", "DEAD" }) {
            filter.addAction("net.fennetro.android.BROADCAST_CONNECTION_" + state);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getAction().substring("net.fennetro.android.BROADCAST_CONNECTION_".length()));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void connectionFollowsNetworkAndUser() throws Exception {
        I_ServiceInterface service = app.service(true);
        AppHost.setNetwork(app, false);
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.POLLING, 10000));
        AppHost.setNetwork(app, true);
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.ALIVE, 10000));
        AppHost.idleUntil(() -> states.size() == 2, 5000);
        assertEquals(List.of("POLLING", "ALIVE"), states);
        // The requests that follow ALIVE lease the client, and a lease after the stop would connect anew
        AppHost.idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("getServerData")), 10000);

        service.toggleConnection();
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.DEAD, 10000));
        assertFalse(ServiceMain.instance(null, null, null).getFennetroClientLifeCycle().isConnected());
        service.toggleConnection();
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.ALIVE, 10000));
        AppHost.idleUntil(() -> states.size() == 5, 5000);
        assertEquals(List.of("POLLING", "ALIVE", "DEAD", "POLLING", "ALIVE"), states);
    }

    /** A thread of the app that leases the client once the app is closed (its service ended) makes no new connection. */
    @Test
    public void noConnectionAfterTheServiceEnded() throws Exception {
        I_ServiceInterface service = app.service(true);
        AppHost.close();
        try {
            assertNull(service.leaseFennetroClient());
        } finally {
            service.returnFennetroClient();
        }
    }
}
