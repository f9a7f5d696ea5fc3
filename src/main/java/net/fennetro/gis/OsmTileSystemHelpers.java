package net.fennetro.gis;

import net.fennetro.gis.kml.KmlBoundingBox;

public class OsmTileSystemHelpers
{

    /**
     * Determines the best zoom level to show a geographical area (box) on screen.
     *
     * <p>
     * <b>Optional</b> Center param can be used if not to center box 1:1 to screen
     *
     * @param unitA mercator coordinate, see
     * {@link #mercatorToPixel(double, double, int, int)}
     * @param unitB see param A
     * @param mapWidth in px
     * @param mapHeight in px
     * @param cameraCenter
     * @return zoom level
     */
    public static int determineBestZoomForMapMercator(final Coordinate unitA, final Coordinate unitB,
                                                      final int mapWidth, final int mapHeight, final int tileSize, final Coordinate cameraCenter)
    {
        Coordinate unitATemp = unitA;
        Coordinate unitBTemp = unitB;

        if (cameraCenter != null)
        {
            // Grow the box symmetrically around cameraCenter by its larger distance to either
            // edge, so the center stays in the middle. Example: edges x=0 and x=10 with center 2
            // give half-width 8, a box from -6 to 10.
            double overlapUnitX = Math.max(
                    cameraCenter.getRechts()	- unitATemp.getRechts(),
                    unitBTemp.getRechts()		- cameraCenter.getRechts());

            double overlapUnitY = Math.max(
                    cameraCenter.getHoch()		- unitATemp.getHoch(),
                    unitBTemp.getHoch()			- cameraCenter.getHoch());

            unitATemp = new Coordinate (
                    cameraCenter.getRechts()	- overlapUnitX,
                    cameraCenter.getHoch()		- overlapUnitY);

            unitBTemp = new Coordinate (
                    cameraCenter.getRechts()	+ overlapUnitX,
                    cameraCenter.getHoch()		+ overlapUnitY);
        }

        Coordinate closeLeft = unitATemp;
        Coordinate closeRight = unitBTemp;
        // Tries zoom 20 down to 0 and returns the first, highest level at which the box fits with
        // 10 px to spare on each axis.
        for (int i = 20; i >= 0; --i)
        {
            Coordinate closeLeftPixel 	= mercatorToPixel(closeLeft.getRechts(), closeLeft.getHoch(), i, tileSize);
            Coordinate closeRightPixel 	= mercatorToPixel(closeRight.getRechts(), closeRight.getHoch(), i, tileSize);
            double deltaXPixel = Math.abs(closeRightPixel.getRechts() - closeLeftPixel.getRechts());
            double deltaYPixel = Math.abs(closeRightPixel.getHoch() - closeLeftPixel.getHoch());

            int desiredToleranceZoomPx = 10;
            int desiredMapWidthPx = mapWidth - desiredToleranceZoomPx;
            int desiredMapHeightPx = mapHeight - desiredToleranceZoomPx;

            if ((deltaXPixel < desiredMapWidthPx && deltaYPixel < desiredMapHeightPx))
            {
                return i;
            }
        }

        // Fallback when the box does not fit even at zoom 0.
        return 0;
    }

    public static int determineBestZoomLevelLatLon(Coordinate unitA, Coordinate unitB, int mapWidth, int mapHeight, int tileSize, Coordinate center)
    {
        CoordTransformation trafo = new CoordTransformation();

        // EPSG:4326 longitude/latitude to EPSG:3857 Web Mercator metres, longitude passed first.
        Coordinate lonLatA = trafo.transform(unitA.getLng(), unitA.getLat(), 4326, 3857);
        Coordinate lonLatB = trafo.transform(unitB.getLng(), unitB.getLat(), 4326, 3857);
        Coordinate lonLatCenter = center != null ?
                trafo.transform(center.getLng(), center.getLat(), 4326, 3857) : null;

        return determineBestZoomForMapMercator(lonLatA, lonLatB, mapWidth, mapHeight, tileSize, lonLatCenter);
    }

    public static Coordinate mercatorToPixel(double x, double y, int zoom, final int tileSizePx)
    {
        // WGS84 equatorial radius in metres. Half the circumference bounds Mercator x and y.
        double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;
        double EARTH_CIRCUMFERENCE_2 = EARTH_CIRCUMFERENCE / 2 ;

        //x	-20037508 to 20037508
        //y	-20037508 to 20037508.342789244284
        final double xPx = ((x + EARTH_CIRCUMFERENCE_2)/(EARTH_CIRCUMFERENCE / tileSizePx)) * Math.pow(2, zoom);
        // The divisor is negative so pixel rows grow southward. Example at zoom 0 with 256 px
        // tiles: x=0, y=0 map to pixel (128, 128).
        final double yPx = ((y - EARTH_CIRCUMFERENCE_2)/(EARTH_CIRCUMFERENCE / -tileSizePx)) * Math.pow(2, zoom);
        return new Coordinate(xPx, yPx);
    }

    /**
     * Mapping of map coord system.
     *
     * @param latitude Latitude in degrees
     * @param longitude Longitude in degrees
     * @param levelOfDetail Level of detail
     *
     * @return the correlating Pixel coord system
     */
    public static Coordinate latLonToPixel(double latitude, double longitude, int levelOfDetail, final int tileSizePx)
    {
        //pixelXY:
        double degreeLatRad = Math.toRadians(latitude);
        double n = Math.pow(2, levelOfDetail);
        // Example: latitude 0, longitude 0 at level 0 with 256 px tiles gives pixel (128, 128).
        double yTile = n * (1 - (Math.log(Math.tan(degreeLatRad) + 1 / Math.cos(degreeLatRad)) / Math.PI)) / 2;

        return new Coordinate((longitude + 180) / 360 * n * tileSizePx, yTile * tileSizePx);
    }

    /**
     * Mapping of map coord system.
     *
     * Pixel to ()
     *
     * @param pixelX pixel x
     * @param pixelY pixel y
     * @param levelOfDetail Level of detail
     * @return Coordinate (Latitude,Longitude) Degrees
     */
    public static Coordinate pixelToLatLon(int pixelX, int pixelY, int levelOfDetail, final int tileSizePx)
    {
        double n = Math.pow(2, levelOfDetail);
        double degreeLat = Math.atan(Math.sinh((1 - pixelY / (double) tileSizePx * 2 / n) * Math.PI));
        // Inverse of latLonToPixel. Longitude is passed first, matching the x-first order used
        // there.
        return new Coordinate((pixelX / (double) tileSizePx / n * 360) - 180, Math.toDegrees(degreeLat));
    }

    public static double tileToLon(int x, int z) {
        // Example: x=0 gives -180 and x=2^z gives 180.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    public static double tileToLat(int y, int z) {
        // Tile row 0 is the northern edge, and each higher row lies further south.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static KmlBoundingBox getTileBbox(int z, int x, int y) {
        // North and west come from this tile's own x and y; south and east from the next row and
        // column.
        return new KmlBoundingBox(
                tileToLat(y, z),     // n        north
                tileToLon(x + 1, z), // e        east
                tileToLat(y + 1, z), // s        south
                tileToLon(x, z));    // w        west
    }

    /**
     * Special OpenStreetMap (256x256 px) meters per pixel.
     * @param zoomLevel
     * @return m/px
     */
    public static double zoomMetersPerPixel(int zoomLevel, final int tileSizePx)
    {
        final double originDefaultTileSizePx = (tileSizePx / 256.0);
        // Larger tiles divide the resolution, so 512 px tiles halve it. Each zoom level halves it
        // again: 156412 at zoom 0 and 78206 at zoom 1 for 256 px tiles.
        double resolution = 156412 / originDefaultTileSizePx;
        for (int i = 0; i < zoomLevel; i++) {
            resolution /= 2;
        }
        return resolution;
    }
}
