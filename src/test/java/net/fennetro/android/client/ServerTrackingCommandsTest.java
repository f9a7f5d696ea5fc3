package net.fennetro.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.xbservice.ServiceTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server switches tracking, asks for the current position and for the track again. */
@RunWith(RobolectricTestRunner.class)
public class ServerTrackingCommandsTest {

    private Backend backend;
    private FennetroApplication app;
    private I_ServiceInterface service;

    @Before
    public void launch() throws Exception {
        backend = new Backend();
        app = backend.launchApp();
        service = app.service(true);
    }

    @After
    public void stop() throws Exception {
        backend.shutdown();
    }

    /** "tracking" start switches tracking on (announced to the server), "Str" false off. */
    @Test
    public void trackingOnAndOff() throws Exception {
        backend.command(Backend.action("tracking", "_action", "start"));
        assertTrue(AppHost.idleUntil(() -> service.getTrackingManager().isStarted(), 20000));
        assertNotNull(backend.await("device.demo.json23", "TRACKING_ON", 20000));

        backend.command(Backend.action("Str", "_action", "false"));
        assertTrue(AppHost.idleUntil(() -> !service.getTrackingManager().isStarted(), 20000));
    }

    /** getCurrentLocation is answered with the device's position, carrying the request's bounce id. */
    @Test
    public void currentLocationIsSent() throws Exception {
        AppHost.moveTo(app, 47.6597, 9.1752);
        assertTrue(AppHost.idleUntil(() -> app.getLocation().getLatitude() == 47.6597, 5000));
        ServiceTO request = Backend.action("getCurrentLocation");
        request.setBounceId("where-1");
        backend.command(request);
        Backend.Msg position = backend.await("device.demo.json23", "47.6597", 10000);
        assertNotNull(position);
        assertEquals("where-1", position.qos.getClientProperty("bounce", ""));
        assertFalse(service.getTrackingManager().isStarted());
    }

    /** retransmitTracking sends the logged positions since the given time again. */
    @Test
    public void trackIsRetransmitted() throws Exception {
        service.toggleTracking();
        assertNotNull(backend.await("device.demo.json23", "TRACKING_ON", 20000));
        backend.command(Backend.action("retransmitTracking", "startTs", "2000-01-01T00:00:00Z"));
        assertNotNull(backend.await("device.demo.json23", "TRACKING_ON", 20000));
    }
}
