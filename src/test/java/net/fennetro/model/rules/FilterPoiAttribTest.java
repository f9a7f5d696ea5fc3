package net.fennetro.model.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.fennetro.util.GpsData;

public class FilterPoiAttribTest {

    @Test
    public void scriptFilterDecidesOnPoiValuesAndFallsBackOnErrors() {
        GpsData poi = new GpsData("$FENNETRO,poiUniqueId=test-poicfg/form,@test-poicfg/form//count=5,@test-poicfg/form//name=Ulm");
        assertTrue(new FilterPoiAttrib(poi, "poiBean.getNumber('poi.count', 0) > 3", null).eval(false));
        assertFalse(new FilterPoiAttrib(poi, "gpsData.getString('poi.name', '') == 'Bern'", null).eval(true));
        assertTrue(new FilterPoiAttrib(poi, "noSuchFunction()", null).eval(true));
        assertFalse(new FilterPoiAttrib(poi, "", null).eval(false));
    }
}
