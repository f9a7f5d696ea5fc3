package net.fennetro.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.model.rules.RuleTypeEnum;

public class GeofenceTest {

    @Test
    public void crossingIsReportedOnceWhenAPositionEntersOrLeaves() {
        Geofence fence = Geofence.createFromType("POLYGON", "11.0,48.0 11.1,48.0 11.1,48.1 11.0,48.1");
        assertTrue(fence.isInside(11.05, 48.05));
        assertFalse(fence.isInside(11.2, 48.05));

        assertEquals(Geofence.IS_NOT_CROSSING, fence.isGeofenceCrossing(11.2, 48.05));
        assertEquals(Geofence.IS_ENTERING, fence.isGeofenceCrossing(11.05, 48.05));
        assertEquals(Geofence.IS_NOT_CROSSING, fence.isGeofenceCrossing(11.06, 48.05));
        assertEquals(Geofence.IS_LEAVING, fence.isGeofenceCrossing(11.2, 48.05));
    }

    @Test
    public void circleAndRectangleTestTheirArea() {
        Geofence circle = Geofence.createFromType("CIRCLE", "11.0,48.0 11.0,48.01");
        assertTrue(circle.isInside(11.005, 48.0));
        assertFalse(circle.isInside(11.0, 48.02));
        Geofence rect = Geofence.createFromType("RECTANGLE", "11.0,48.1 11.1,48.0");
        assertTrue(rect.isInside(11.05, 48.05));
        assertNull(rect.hasAlarmTriggered(new Coordinate(11.05, 48.05)));
    }

    @Test
    public void eachGeofenceKeepsItsOwnSetOrRemoveAction() {
        Geofence removed = Geofence.createFromType("CIRCLE", "11.0,48.0 11.0,48.01");
        removed.setRuleType("remove.GEOFENCE_ENTER");
        Geofence added = Geofence.createFromType("CIRCLE", "11.0,48.0 11.0,48.01");
        added.setRuleType("set.GEOFENCE_ENTER");
        assertTrue(removed.isRemoveGeofence());
        assertFalse(removed.isCreateGeofence());
        assertTrue(added.isCreateGeofence());
    }
}
