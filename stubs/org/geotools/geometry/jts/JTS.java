/*
 * Stand-in for org.geotools.geometry.jts.JTS (GeoTools, not served by any registry here):
 * transforms a JTS geometry.
 */
package org.geotools.geometry.jts;

import org.geotools.api.referencing.operation.MathTransform;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;

public final class JTS {

    private JTS() {
    }

    /** A transformed copy of the geometry. */
    public static Geometry transform(Geometry geometry, MathTransform transform) {
        Geometry copy = geometry.copy();
        copy.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence seq, int i) {
                double[] xy = {seq.getX(i), seq.getY(i)};
                transform.transform(xy);
                seq.setOrdinate(i, CoordinateSequence.X, xy[0]);
                seq.setOrdinate(i, CoordinateSequence.Y, xy[1]);
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });
        copy.geometryChanged();
        return copy;
    }
}
