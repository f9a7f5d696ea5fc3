package net.fennetro.android.util;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.android.openstreetmap.Extent;
import net.fennetro.gis.Coordinate;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some Convenience functions for map tiles
 */
public class TileComputation
{
    private static final Logger log = LoggerFactory.getLogger(TileComputation.class.getSimpleName());

    /**
     * Determines the map tile in OSM coordinate system for given wgs84 position.
     * @param lon longitude
     * @param lat latitude
     * @param zoom zoom level
     * @return tile in OSM coordinate system.
     */
    public static Tile getOsmTile(double lon, double lat, int zoom)
    {
        // Longitude maps linearly onto 2^zoom columns, e.g. lon 0 at zoom 1 gives (180/360)*2 = 1,
        // the eastern column.
        int xtile = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        // Web Mercator row with row 0 at the north edge, so y grows southward.
        int ytile = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom));
        // Clamping keeps tiles inside 0..2^zoom-1. Lon 180 would give column 2^zoom, and latitudes
        // beyond the Mercator limit would give rows outside the grid.
        if (xtile < 0)
            xtile = 0;
        if (xtile >= (1 << zoom))
            xtile = ((1 << zoom) - 1);
        if (ytile < 0)
            ytile = 0;
        if (ytile >= (1 << zoom))
            ytile = ((1 << zoom) - 1);

        return new Tile(zoom, xtile, ytile, 256);
    }

    /**
     * Determines the map tile in TMS coordinate system for given wgs84 position.
     * @param lon longitude
     * @param lat latitude
     * @param zoom zoom level
     * @return tile in TMS coordinate system.
     */
    public static Tile getTmsTile(double lon, double lat, int zoom)
    {
        Tile tile = getOsmTile(lon, lat, zoom);
        // TMS counts rows from the south, so only y is flipped and x stays the same.
        tile.y = swapOsmTmsYAxis(tile.z, tile.y);
        return tile;
    }

    /**
     * @param e The Extent-Class
     * @return A list of tiles (OSM coordinates) that covers the zoom range. In the given zooms, the tiles span to cover the whole Extent
     */
    public static List<Tile> getMaptilesInExtent(Extent e)
    {
        List<Tile> retlist = new ArrayList<>();

        // The zoom range is inclusive; if zMin > zMax the list stays empty.
        for (int zoom = e.zMin; zoom <= e.zMax; zoom++)
        {
            // upper left and lower right corner of the extent
            Tile t1 = getOsmTile(e.xMin, e.yMax, zoom);
            Tile t2 = getOsmTile(e.xMax, e.yMin, zoom);

            for (int x = t1.x; x <= t2.x; x++)
            {
                for (int y = t1.y; y <= t2.y; y++)
                {
                    retlist.add(new Tile(zoom, x, y, 256));
                }
            }
        }
        return retlist;
    }

    public static double tile2lon(int x, int z)
    {
        // Returns the west edge of column x, e.g. x=1, z=1 gives 0.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tile2lat(int y, int z)
    {
        // Inverse Mercator for the top edge of row y; y=0 gives about 85.0511 degrees north.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static BoundingBox tile2boundingBox(int x, int y, int zoom)
    {
        double north = tile2lat(y, zoom);
        // Row y+1 starts where row y ends, so its top edge is this tile's south edge.
        double south = tile2lat(y + 1, zoom);
        double west  = tile2lon(x, zoom);
        double east  = tile2lon(x + 1, zoom);
        return new BoundingBox(north, east, south, west);
    }

    /**
     * Self-inverse flip between OSM and TMS rows, e.g. zoom 2, y 0 becomes 3.
     */
    public static int swapOsmTmsYAxis(int zoom, int y)
    {
        return (1 << zoom) - y  - 1;
    }

    /**
     * A Map Tile that allows to convert coordinates into wgs84
     */
    public static class Tile
    {
        /**
         * Tile zoom level according Tilemath
         */
        public int z;

        /**
         * Tile x coordinate
         */
        public int x;
        /**
         * Tile y coordinate
         */
        public int y;
        /**
         * Tile size in pixels (usually 256)
         */
        public int tileSize;

        /**
         * translation from wgs84 into EPSG3857
         */
        private double originShift;

        /**
         * resolution in meters per pixel units at {@link #z} zoom level
         */
        private double resolution;

        public Tile(int z, int x, int y, int tileSize)
        {
            this.z = z;
            this.x = x;
            this.y = y;
            this.tileSize = tileSize;

            // half of the earth circumference in meters
            originShift = 2.0037508342789244E07;
            // earth circumference in meters
            resolution = 4.007501668557849E07 / tileSize / Math.pow(2, z);
        }

        public Tile(long tileIndex, int tileSize)
        {
            // Decodes zoom, x and y from osmdroid's packed tile index.
            this(MapTileIndex.getZoom(tileIndex), MapTileIndex.getX(tileIndex), MapTileIndex.getY(tileIndex), tileSize);
        }

        /**
         * converts a pixel in tile image coordinates to EPSG3857.
         */
        public Coordinate pixelToMercator(double px, double py)
        {
            double meterX = x * tileSize;
            double meterY = y * tileSize;
            meterX += px;
            meterY += py;
            meterX = meterX * resolution - originShift;
            // Rows and pixels count from the north edge, so the northing falls as they grow.
            meterY = originShift - meterY * resolution;
            return new Coordinate(meterX, meterY);
        }

        /**
         * converts a pixel in tile image coordinates to WGS84.
         */
        public Coordinate pixelToLatLon(double px, double py)
        {
            Coordinate mercatorCoor = pixelToMercator(px, py);
            double lng = (mercatorCoor.getRechts() / originShift) * 180.0;
            double lat = (mercatorCoor.getHoch() / originShift) * 180.0;
            // lat holds the Mercator y scaled to degrees; this maps it back to geodetic latitude.
            lat = 180 / Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180.0)) - Math.PI / 2.0);
            return new Coordinate(lng, lat);
        }

        public BoundingBox getBoundingBox()
        {
            return tile2boundingBox(x, y, z);
        }

        @Override
        public String toString()
        {
            // Formatted as z/x/y, the usual tile path order.
            return z + "/" + x + "/" + y;
        }
    }
}
