/*
 * Stand-in for org.gdal.gdal.Dataset (GDAL's Java binding, whose native library is not to be had
 * here): a raster's size, geotransform and metadata. Plain: gdal.Open opens none here.
 */
package org.gdal.gdal;

import java.util.Hashtable;

public class Dataset {

    private final Hashtable<Object, Object> metadata = new Hashtable<>();
    private final double[] geoTransform = {0, 1, 0, 0, 0, 1};
    private int rasterXSize;
    private int rasterYSize;

    public Hashtable<Object, Object> GetMetadata_Dict(String domain) {
        return new Hashtable<>(metadata);
    }

    public int getRasterXSize() {
        return rasterXSize;
    }

    public int getRasterYSize() {
        return rasterYSize;
    }

    public void GetGeoTransform(double[] transform) {
        System.arraycopy(geoTransform, 0, transform, 0, geoTransform.length);
    }
}
