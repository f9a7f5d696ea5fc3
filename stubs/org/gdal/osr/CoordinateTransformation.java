/*
 * Stand-in for org.gdal.osr.CoordinateTransformation (GDAL's Java binding, whose native library is
 * not to be had here): transforms points between two spatial references through proj4j. A
 * missing or unset reference on either side leaves points as they are.
 */
package org.gdal.osr;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordinateTransformation {

    private final SpatialReference src;
    private final SpatialReference dst;
    private final CoordinateTransform transform;

    public CoordinateTransformation(SpatialReference src, SpatialReference dst) {
        this.src = src;
        this.dst = dst;
        boolean both = src != null && src.crs != null && dst != null && dst.crs != null;
        this.transform = both ? new CoordinateTransformFactory().createTransform(src.crs, dst.crs) : null;
    }

    /** x and y in the axis order of the source; the result in that of the target, z being 0. */
    public double[] TransformPoint(double x, double y) {
        if (transform == null) {
            return new double[] {x, y, 0};
        }
        ProjCoordinate in = src.isLatitudeFirst() ? new ProjCoordinate(y, x) : new ProjCoordinate(x, y);
        ProjCoordinate out = transform.transform(in, new ProjCoordinate());
        return dst.isLatitudeFirst() ? new double[] {out.y, out.x, 0} : new double[] {out.x, out.y, 0};
    }
}
