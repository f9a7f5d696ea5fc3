package net.fennetro.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import net.fennetro.android.AppHost;
import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.android.service.ServiceMain;
import net.fennetro.util.PathId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device's track as sent to the server, and what its position messages carry besides the position. */
@RunWith(RobolectricTestRunner.class)
public class TrackingManagerTest {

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

    /** The track name set by the user, with its variables filled in. */
    @Test
    public void positionsCarryTheTrackName() throws Exception {
        service.setTrackName("Tour of ${loginName}");
        service.toggleTracking();
        Backend.Msg position = backend.await("device.demo.json23", "TRACKING_ON", 10000);
        assertNotNull(position);
        assertTrue(position.content, position.content.contains("\"t\" : \"Tour of demo\""));
    }

    /** A lasting value goes with every position, a one-time value with the next only; forced values are sent at once. */
    @Test
    public void positionsCarryExtraValues() throws Exception {
        TrackingManager tracking = service.getTrackingManager();
        tracking.putAdditionalTrackingInfo(PathId.STD("driverId"), "D-17", -1L, TrackingManager.SendBehaviour.SEND_WHEN_CONVENIENT);
        tracking.putAdditionalTrackingInfo(PathId.STD("cargoTemp"), "-18", 0L, TrackingManager.SendBehaviour.FORCE_IMMEDIATELY);
        Backend.Msg forced = backend.await("device.demo.json23", "", 10000);
        assertNotNull(forced);
        assertTrue(forced.content, forced.content.contains("\"driverId\" : \"D-17\"") && forced.content.contains("cargoTemp"));

        service.toggleTracking();
        Backend.Msg next = backend.await("device.demo.json23", "TRACKING_ON", 10000);
        assertNotNull(next);
        assertTrue(next.content, next.content.contains("\"driverId\" : \"D-17\"") && !next.content.contains("cargoTemp"));
    }

    /**
     * With a tolerance of 10 m the points in between on a straight stretch are left out, the
     * corner is sent once the track turns, and tracking off sends the last position.
     */
    @Test
    public void trackIsSentReducedToItsCorners() throws Exception {
        ServiceMain.instance(null, null, null).setTrackingRate("VtoleranceM=10,StoleranceM=1,Vtrt=3600,Strt=1", false);
        AppHost.moveTo(app, 47.66, 9.165);
        service.toggleTracking();
        assertNotNull(backend.await("device.demo.json23", "TRACKING_ON", 20000));
        for (double longitude : new double[] { 9.1663, 9.1676, 9.1689 }) {
            AppHost.moveTo(app, 47.66, longitude);
        }
        AppHost.moveTo(app, 47.6609, 9.1689);
        service.toggleTracking();
        List<String> sent = backend.drain("device.demo.json23", 2000);
        assertEquals(sent.toString(), 3, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("9.1663"));
        assertTrue(sent.get(1), sent.get(1).contains("9.1689") && !sent.get(1).contains("47.6609"));
        assertTrue(sent.get(2), sent.get(2).contains("47.6609") && sent.get(2).contains("TRACKING_OFF"));
    }
}
