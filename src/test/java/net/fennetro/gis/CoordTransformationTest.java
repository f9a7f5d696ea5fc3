package net.fennetro.gis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordTransformationTest {

    @Test
    public void utmAndEcefGiveWgs84Degrees() {
        CoordTransformation trafo = new CoordTransformation();
        int epsg = CoordTransformation.determineBestUtmEPSG(9.0, 48.0);
        assertEquals(25832, epsg);
        Coordinate utm = trafo.transform(9.0, 48.0, 4326, epsg);
        assertEquals(500000, utm.getLng(), 1);
        Coordinate back = trafo.transform(utm.getLng(), utm.getLat(), epsg, 4326);
        assertEquals(48.0, back.getLat(), 1e-7);
        assertEquals(9.0, back.getLng(), 1e-7);

        // a point on the equator at the prime meridian, 100 m above the ellipsoid
        Coordinate geo = CoordTransformation.transformFromEcef(6378237.0, 0, 0);
        assertEquals(0, geo.getLat(), 1e-9);
        assertEquals(100, geo.getHeightEllipsoid(), 1e-3);
    }

    @Test
    public void osmTilesAreBoundByTheirCorners() {
        net.fennetro.gis.kml.KmlBoundingBox tile = OsmTileSystemHelpers.getTileBbox(1, 1, 0);
        assertEquals(0, tile.getLonWest(), 1e-9);
        assertEquals(180, tile.getLonEast(), 1e-9);
        assertEquals(85.0511, tile.getLatNorth(), 1e-4);
        assertEquals(0, tile.getLatSouth(), 1e-9);
    }

    @Test
    public void aBoxThatFitsAtNoZoomIsShownAtTheWidest() {
        // 340 degrees of longitude take 242 px at zoom 0, more than a 200 px map
        assertEquals(0, OsmTileSystemHelpers.determineBestZoomLevelLatLon(new Coordinate(-170, -60), new Coordinate(170, 60), 200, 200, 256, null));
    }
}
