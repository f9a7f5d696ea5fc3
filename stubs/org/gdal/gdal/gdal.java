/*
 * Stand-in for org.gdal.gdal.gdal (GDAL's Java binding, whose native library is not to be had
 * here). A plain stand-in: it has no raster drivers, so Open finds nothing, as GDAL answers for
 * a source it cannot open.
 */
package org.gdal.gdal;

public class gdal {

    public static Dataset Open(String name, int access) {
        return null;
    }
}
