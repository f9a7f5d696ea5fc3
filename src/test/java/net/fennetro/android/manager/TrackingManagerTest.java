package net.fennetro.android.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.fennetro.android.FennetroApplication;
import net.fennetro.android.client.Backend;
import net.fennetro.android.service.I_ServiceInterface;
import net.fennetro.util.PathId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the device's position messages carry besides the position: the track name and extra values. */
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

    /** E6: the track name set by the user, with its variables filled in. */
    @Test
    public void positionsCarryTheTrackName() throws Exception {
        service.setTrackName("Tour of ${loginName}");
        service.toggleTracking();
        Backend.Msg position = backend.await("device.demo.json23", "TRACKING_ON", 10000);
        assertNotNull(position);
        assertTrue(position.content, position.content.contains("\"t\" : \"Tour of demo\""));
    }

    /** E7: a lasting value goes with every position, a one-time value with the next only; forced values are sent at once. */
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
}
