package net.fennetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsDataTest {

    private static final String CSV = "$FENNETRO,lat=48.1,lon=11.5,ts=2017-05-17T12:28:41.000Z,"
            + "poiUniqueId=test-poicfg/form,@test-poicfg/form//name=\"Ulm, Neu-Ulm\",speed=12";

    @Test
    public void csvAndJsonRoundTripKeepAllValues() {
        GpsData gpsData = new GpsData(CSV);
        assertEquals(48.1, gpsData.getLatitudeDecimal(), 0);
        assertEquals(1495024121000L, gpsData.getTimestampMillis());
        assertEquals("Ulm, Neu-Ulm", gpsData.getPoiValue("name", (String) null));

        String csv = gpsData.makeFennetroString();
        assertEquals(csv, new GpsData(csv).makeFennetroString());
        GpsData fromJson = new GpsData(gpsData.toJsonStr2023());
        assertEquals(csv, fromJson.makeFennetroString());
        assertEquals("test-poicfg/form", fromJson.getPoiUniqueId());

        // a location object without objectType, a GeoJSON Feature with null properties
        assertEquals(48.1, new GpsData("{\"std\":{\"loc\":{\"lat\":48.1,\"lon\":11.5}}}").getLatitudeDecimal(), 0);
        assertEquals(48.1, new GpsData("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[11.5,48.1]},\"properties\":null}").getLatitudeDecimal(), 0);
    }

    @Test
    public void mergeIntoKeepsGuidAndTimestampOfTheTarget() {
        GpsData target = new GpsData("$FENNETRO,guid=T1,ts=2018-01-01T00:00:00.000Z,speed=3");
        new GpsData(CSV.replace("lat=", "guid=L1,lat=")).mergeInto(target, true);
        assertEquals("T1", target.getGuid());
        assertEquals("2018-01-01T00:00:00.000Z", target.getTimestampUtcIsoStr());
        assertEquals(48.1, target.getLatitudeDecimal(), 0);
    }

    @Test
    public void listsOfPositionsAreParsedByTheirMimeType() {
        GpsDatas list = new GpsDatas(new GpsData(CSV), new GpsData("$FENNETRO,lat=48.2,lon=11.6,ts=2017-05-17T12:29:41.000Z"));
        GpsDatas fromJson = GpsDatas.parse("application/fennetro.service.gpsdata-arr+json", list.toJsonArrayStr(GpsDataSerializationOptions.JSON2023));
        assertEquals(2, fromJson.getGpsDataList().size());
        assertEquals(48.2, fromJson.getGpsDataList().get(1).getLatitudeDecimal(), 0);
        GpsDatas fromLines = GpsDatas.parse("application/fennetro.service.csvlines", CSV + "\n" + CSV.replace("48.1", "47.9"));
        assertEquals(47.9, fromLines.getGpsDataList().get(1).getLatitudeDecimal(), 0);

        // a record added again with another primary key value is found only under the new one
        GpsDatas byNr = new GpsDatas();
        byNr.setPoiObjectIdName("nr");
        byNr.add(new GpsData("$FENNETRO,guid=R1,nr=7"));
        byNr.add(new GpsData("$FENNETRO,guid=R1,nr=8"));
        assertEquals(null, byNr.getGpsData("7"));
        assertEquals("8", byNr.getGpsData("8").getInfo("nr"));
    }

    @Test
    public void diffNamesTheChangedAndTheMissingKeys() {
        GpsData older = new GpsData(CSV);
        GpsData newer = older.getClone();
        newer.setLat(48.2);
        newer.addPoiAttrib("name", "Ulm");
        GpsDataDiff diff = GpsDataDiff.getDifferenceFromOlder(older, newer);
        assertTrue(diff.isChanged("lat"));
        assertTrue(diff.isChanged("@test-poicfg/form//name"));
        assertFalse(diff.contains("speed"));
        assertEquals(0, GpsDataDiff.getDifferenceFromOlder(older, older.getClone()).getLogicalDiffCount());

        // a list of diffs keyed by guid, unchanged records left out, travels as JSON
        older.setGuid("g1");
        newer.setGuid("g1");
        GpsData same = new GpsData(CSV.replace("lat=48.1", "guid=g2,lat=48.1"));
        GpsDatasDiff diffs = new GpsDatasDiff();
        diffs.addDiff(newer, older, true);
        diffs.addDiff(same.getClone(), same, true);
        GpsDatasDiff back = GpsDatasDiff.fromJson(diffs.toJson());
        assertEquals(1, back.getAllDiffs().size());
        assertTrue(back.getDiff("g1").isChanged("lat"));
    }
}
