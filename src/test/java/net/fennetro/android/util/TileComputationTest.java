package net.fennetro.android.util;

import static org.junit.Assert.assertEquals;

import net.fennetro.gis.Coordinate;

import org.junit.Test;
import org.osmdroid.util.BoundingBox;

/** The tiles of the OSM scheme: row 0 at the north edge, pixels counted from the top of the image. */
public class TileComputationTest {

    @Test
    public void pixelsOfATileLieInItsBoundingBoxCountedFromTheNorthWestCorner() {
        TileComputation.Tile tile = TileComputation.getOsmTile(9.16, 47.78, 10);
        BoundingBox box = tile.getBoundingBox();
        Coordinate topLeft = tile.pixelToLatLon(0, 0);
        assertEquals(box.getLonWest(), topLeft.getLng(), 1e-9);
        assertEquals(box.getLatNorth(), topLeft.getLat(), 1e-9);
        Coordinate bottomRight = tile.pixelToLatLon(256, 256);
        assertEquals(box.getLonEast(), bottomRight.getLng(), 1e-9);
        assertEquals(box.getLatSouth(), bottomRight.getLat(), 1e-9);
    }
}
