/*
 * Holds a longitude/latitude box with a zoom range, parsed from the text
 * "xMin,yMin,xMax,yMax[,zMin,zMax]". It tests whether an osmdroid tile index falls inside the box
 * and range. The defaults cover the whole world at zooms 0 to 29.
 */
package net.fennetro.android.openstreetmap;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;

import net.fennetro.android.util.TileComputation;

import org.osmdroid.util.MapTileIndex;

public class Extent {
    public double xMin = -180.0;
    public double yMin = -90.0;
    public double xMax = 180.0;
    public double yMax = 90.0;
    public int zMin = 0;
    public int zMax = 29;

    public Extent() {
    }

    public Extent(double xMin, double yMin, double xMax, double yMax, int zMin, int zMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
        this.zMin = zMin;
        this.zMax = zMax;
    }

    /**
     * For lon 0, lat 0 and z 1: n = 2, x = floor(2 * 0.5) = 1, and y = floor(2 * (1 - 0) / 2) = 1.
     */
    public static Pair<Integer, Integer> getOsmTileNumber(double lon, double lat, int z) {
        double n = 1 << z;
        int xtile = (int)Math.floor(n * ((lon + 180) / 360));
        int ytile = (int)Math.floor(n * (1 - (Math.log(Math.tan(Math.toRadians(lat)) + 1/Math.cos(Math.toRadians(lat))) / Math.PI)) / 2);
        return new Pair<Integer, Integer>(xtile, ytile);
    }

    public boolean isInExtent(long tileIndex) {
        int zoom = MapTileIndex.getZoom(tileIndex);

        if (zoom > zMax) {
            return false;
        }
        if (zoom < zMin) {
            return false;
        }

        int x = MapTileIndex.getX(tileIndex);
        int y = MapTileIndex.getY(tileIndex);

        // Tile y grows southward, so the top-left tile comes from (xMin, yMax) and the
        // bottom-right tile from (xMax, yMin). All four bounds are inclusive.
        TileComputation.Tile xyzMin = TileComputation.getOsmTile(xMin, yMax, zoom);
        TileComputation.Tile xyzMax = TileComputation.getOsmTile(xMax, yMin, zoom);

        if (x < xyzMin.x) {
            return false;
        }
        if (y < xyzMin.y) {
            return false;
        }
        if (x > xyzMax.x) {
            return false;
        }
        if (y > xyzMax.y) {
            return false;
        }

        return true;
    }

    public static Extent parse(final String text) {
        Extent extent = new Extent();

        final String[] str = text.split(",");
        extent.xMin = Double.parseDouble(str[0]);
        extent.yMin = Double.parseDouble(str[1]);
        extent.xMax = Double.parseDouble(str[2]);
        extent.yMax = Double.parseDouble(str[3]);
        // With fewer than six values, the default zooms 0 to 29 are kept. Fewer than four values
        // throw an index exception, and non-numeric values throw NumberFormatException.
        if (str.length >= 6) {
            extent.zMin = Integer.parseInt(str[4]);
            extent.zMax = Integer.parseInt(str[5]);
        }
        return extent;
    }

    public static Extent parse(final InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        try {
            // Only a single read of up to 1024 bytes is made, and a return of -1 at end of stream
            // is clamped to 0.
            final byte[] data = new byte[1024];
            final int length = inputStream.read(data);
            // only the bytes actually read, so no trailing zero bytes end up in the last value
            final String text = new String(data, 0, Math.max(length, 0), "UTF-8");
            final Extent extent = Extent.parse(text);
            // The stream is closed only when parsing succeeds. A NumberFormatException is not an
            // IOException, so it propagates to the caller.
            inputStream.close();
            return extent;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
