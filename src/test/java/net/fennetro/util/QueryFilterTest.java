package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import net.fennetro.xbservice.ServiceTO;

/** A location query filter travels as URL parameters and as the data properties of a ServiceTO. */
public class QueryFilterTest {

  @Test
  public void filterTravelsAsUrlParamsAndServiceProps() {
    QueryFilter filter = new QueryFilter("joe");
    filter.setLimit(50);
    filter.add(QueryFilter.KEY_START_TIMESTAMP, "2023-05-01T10:00:00.000Z");
    filter.add(QueryFilter.KEY_FILTER, "speed>3");
    filter.setGeofenceRectangle(47, 8, 48, 9);
    filter.add(QueryFilter.FILTER_PREFIX_GPSDATA_ATTRIB + "color", "red");
    // the start time goes out in UTC without milliseconds
    assertEquals("limit=50&startTimestamp=2023-05-01T10:00:00Z&filter=speed>3", filter.toUrlParams());

    QueryFilter back = new QueryFilter(new ServiceTO(filter.toPropTOs()), "anna");
    assertEquals(50, back.getLimit());
    assertEquals(filter.getStartTimestamp(), back.getStartTimestamp());
    assertNull(back.getEndTimestamp());
    assertEquals("speed>3", back.getFilter());
    assertEquals("red", back.getGpsDataFilters().get("color"));
    assertNotNull(back.getGeofenceRectangle());
    assertEquals(filter.getGeofenceRectangle().getKmlStr(), back.getGeofenceRectangle().getKmlStr());
    // no login name in the service: the sender owns the query
    assertEquals("anna", back.getOwnerLoginName());
  }

  @Test
  public void badLimitsAndMissingOwnerAreRefused() {
    QueryFilter filter = new QueryFilter("joe");
    assertEquals(28888, filter.getLimit());
    filter.setLimit("20");
    filter.setLimit("0");
    filter.setLimit("many");
    assertEquals(20, filter.getLimit());
    try {
      new QueryFilter((ServiceTO) null, "");
      fail("a filter without service and sender");
    } catch (IllegalArgumentException expected) {
    }
  }
}
