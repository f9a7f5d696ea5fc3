/*
 * Stand-in for org.geotools.api.referencing.operation.MathTransform (GeoTools, not served by any
 * registry here): a transform of coordinates (x east, y north; longitude first), through proj4j.
 */
package org.geotools.api.referencing.operation;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.ProjCoordinate;

public class MathTransform {

    private final CoordinateTransform transform;

    public MathTransform(CoordinateTransform transform) {
        this.transform = transform;
    }

    /** Transforms x, y in place. */
    public void transform(double[] xy) {
        ProjCoordinate out = transform.transform(new ProjCoordinate(xy[0], xy[1]), new ProjCoordinate());
        xy[0] = out.x;
        xy[1] = out.y;
    }
}
