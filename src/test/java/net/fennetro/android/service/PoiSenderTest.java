package net.fennetro.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.db.DBGpsData;
import net.fennetro.android.db.DBManager2;
import net.fennetro.android.db.SyncFlagEnum;
import net.fennetro.android.misc.ValueHolderContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A POI saved while the device is offline waits in the outgoing queue (the screens are told
 * the queue's size) and reaches the server on reconnecting; its sync state follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiSenderTest {

    private Backend backend;
    private FennetroApplication app;
    private final List<Integer> queueCounts = new CopyOnWriteArrayList<>();

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queueCounts.add(intent.getIntExtra("net.fennetro.android.EXTRA_QUEUE_COUNT", -1));
            }
        }, new IntentFilter("net.fennetro.android.BROADCAST_QUEUE_COUNT_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    @Test
    public void poiWaitsOfflineAndIsSentOnReconnect() throws Exception {
        I_ServiceInterface service = app.service(true);
        service.getPoiConfigManager().putPoiConfig(Backend.LAMP, true);
        AppHost.setNetwork(app, false);
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.POLLING, 10000));

        ValueHolderContainer poi = new ValueHolderContainer(Backend.LAMP,
                DBGpsData.createEnmeaStateLocalCreated(Backend.lamp("lamp-9", 47.66), null), null, false);
        service.getPoiSender().sendPoiCompleteSync(poi, false, false, false);
        DBGpsData pois = DBManager2.getInstance().getDbGpsData();
        assertEquals(SyncFlagEnum.QUEUED, pois.getPoiTaskByGUID("lamp-9").getSyncStateEnum());
        assertTrue(AppHost.idleUntil(() -> !queueCounts.isEmpty() && queueCounts.get(queueCounts.size() - 1) == 1, 5000));

        AppHost.setNetwork(app, true);
        assertNotNull(backend.await("fennetro.service", "lamp-9", 10000));
        assertTrue(AppHost.idleUntil(() -> pois.getPoiTaskByGUID("lamp-9").getSyncStateEnum() == SyncFlagEnum.SENT
                && queueCounts.get(queueCounts.size() - 1) == 0, 10000));
    }
}
