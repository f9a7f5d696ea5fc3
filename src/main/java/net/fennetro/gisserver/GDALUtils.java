/*
 * Small GDAL helpers: expanding a container dataset into its subdatasets, and computing the
 * georeferenced extent of a raster from its pixel size and affine geotransform.
 */
package net.fennetro.gisserver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fennetro.gis.Coordinate;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;

public class GDALUtils {

    /**
     * Opens each subdataset named by a SUBDATASETS metadata key ending in "_NAME" with the given
     * access mode. Ones GDAL cannot open are left out, so the list can be shorter than the
     * metadata suggests, or empty.
     */
    public static List<Dataset> openSubDatasets(Dataset dataset, int accessMode) {
        Hashtable<Object, Object> md = dataset.GetMetadata_Dict("SUBDATASETS");
        List<Dataset> ret = new ArrayList<>();
        if (md.size() == 0) {
            // No subdatasets, return initial dataset
            ret.add(dataset);
            return ret;
        }
        Set<Map.Entry<Object, Object>> entries = md.entrySet();
        for (Map.Entry<Object, Object> entry : entries) {
            if (((String) entry.getKey()).endsWith("_NAME")) {
                String fileName = (String) entry.getValue();
                Dataset ds = gdal.Open(fileName, accessMode);
                if (ds != null) {
                    ret.add(ds);
                }
            }
        }
        return ret;
    }

    public static Coordinate[] getDatasetBounds(Dataset dataset) {
        double width = dataset.getRasterXSize();
        double height = dataset.getRasterYSize();

        double[] adfGeoTransform = new double[6];
        dataset.GetGeoTransform(adfGeoTransform);
        double dfGeoX = adfGeoTransform[0];
        double dfGeoY = adfGeoTransform[3];

        // Applies the geotransform to pixel (width, height), the far corner. Origin (10, 50),
        // pixel size 0.01 by -0.01 and a 100 x 200 raster give (11, 48), so for north-up images
        // the second coordinate lies south of the first.
        double dfGeoXMax = dfGeoX + adfGeoTransform[1] * width + adfGeoTransform[2] * height;
        double dfGeoYMax = dfGeoY + adfGeoTransform[4] * width + adfGeoTransform[5] * height;

        return new Coordinate[] { new Coordinate(dfGeoX, dfGeoY), new Coordinate(dfGeoXMax, dfGeoYMax)};
    }

}
