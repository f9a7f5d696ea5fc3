package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.StatusEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server drops the messages in the device's outgoing queue (here those of tracking). The
 * commands wait at the server while the device is offline; on reconnecting, the device takes them
 * before it sends its queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionQueueCommandsTest {

    private Backend backend;
    private FennetroApplication app;
    private I_ServiceInterface service;

    @Before
    public void launchAndQueue() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        service = app.service(true);
        // offline, tracking is switched on, off and on: the messages wait in the queue
        AppHost.setNetwork(app, false);
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.POLLING, 10000));
        service.toggleTracking();
        service.toggleTracking();
        service.toggleTracking();
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** Takes as many messages as asked for: here more than are queued. */
    @Test
    public void takeDropsMessages() throws Exception {
        backend.command(Backend.action("takeConnectionQueue", "numMessages", "10"));
        AppHost.setNetwork(app, true);
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.ALIVE, 10000));
        assertEquals(List.of(), backend.drain("device.demo.json23", 2000));
    }

    @Test
    public void clearDropsAll() throws Exception {
        backend.command(Backend.action("clearConnectionQueue"));
        AppHost.setNetwork(app, true);
        assertTrue(AppHost.idleUntil(() -> service.getConnectionStatus() == StatusEnum.ALIVE, 10000));
        assertEquals(List.of(), backend.drain("device.demo.json23", 2000));
    }
}
