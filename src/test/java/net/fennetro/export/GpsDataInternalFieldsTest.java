package net.fennetro.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import net.fennetro.util.CsvBuffer;
import net.fennetro.util.GpsData;
import net.fennetro.util.Translations;

public class GpsDataInternalFieldsTest {

    @Test
    public void trackRowsCarryPositionAndTheTimeSinceTheFirstRow() {
        GpsDataInternalFields fields = new GpsDataInternalFields(new Translations(), "en", Locale.US, Locale.US, TimeZone.getTimeZone("UTC"));
        fields.addInternalHeader();
        for (GpsDataInternalField field : fields.getGpsDataInternalFieldArr()) {
            field.setDispayed(java.util.Arrays.asList("ts", "lat", "lon", "timeSum").contains(field.getKey()));
        }
        assertEquals(4, fields.getColumnsFiltered().size());

        GpsData first = new GpsData("$FENNETRO,lat=48.1,lon=11.5,ts=2017-05-17T12:00:00.000Z,trackName=t1");
        GpsData second = new GpsData("$FENNETRO,lat=48.2,lon=11.6,ts=2017-05-17T13:02:03.000Z,trackName=t1");
        fields.appendRowCsvInternal(new CsvBuffer(128), first, null);
        String row = fields.appendRowCsvInternal(new CsvBuffer(128), second, null).toString();
        assertEquals("2017-05-17T13:02:03.000Z,01:02:03,48.2,11.6", row);
        assertEquals("01:02:03", GpsDataInternalFields.getDifference(3723000L, true));
    }
}
