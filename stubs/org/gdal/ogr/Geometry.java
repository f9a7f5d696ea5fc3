/*
 * Stand-in for org.gdal.ogr.Geometry (GDAL/OGR's Java binding, whose native library is not to be
 * had here): OGR's view of a JTS geometry (type codes, parts, points), read from GeoJSON with
 * jts-io and transformed in place.
 */
package org.gdal.ogr;

import org.gdal.osr.CoordinateTransformation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.geojson.GeoJsonReader;

public class Geometry {

    final org.locationtech.jts.geom.Geometry geometry;

    private Geometry(org.locationtech.jts.geom.Geometry geometry) {
        this.geometry = geometry;
    }

    /** A geometry from its GeoJSON text, coordinates in the order given; null if unreadable. */
    public static Geometry CreateFromJson(String json) {
        try {
            return new Geometry(new GeoJsonReader().read(json));
        } catch (ParseException e) {
            return null;
        }
    }

    public Geometry Clone() {
        return new Geometry(geometry.copy());
    }

    public int Transform(CoordinateTransformation transformation) {
        geometry.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence seq, int i) {
                double[] p = transformation.TransformPoint(seq.getX(i), seq.getY(i));
                seq.setOrdinate(i, CoordinateSequence.X, p[0]);
                seq.setOrdinate(i, CoordinateSequence.Y, p[1]);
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
        return 0;
    }

    public int GetGeometryType() {
        if (geometry instanceof Point) {
            return ogr.wkbPoint;
        } else if (geometry instanceof LineString) {
            return ogr.wkbLineString;
        } else if (geometry instanceof Polygon) {
            return ogr.wkbPolygon;
        } else if (geometry instanceof MultiPoint) {
            return ogr.wkbMultiPoint;
        } else if (geometry instanceof MultiLineString) {
            return ogr.wkbMultiLineString;
        } else if (geometry instanceof MultiPolygon) {
            return ogr.wkbMultiPolygon;
        }
        return ogr.wkbGeometryCollection;
    }

    /** Rings of a polygon (the outer one first), members of a collection, none otherwise. */
    public int GetGeometryCount() {
        if (geometry instanceof Polygon) {
            return 1 + ((Polygon) geometry).getNumInteriorRing();
        } else if (geometry instanceof GeometryCollection) {
            return geometry.getNumGeometries();
        }
        return 0;
    }

    public Geometry GetGeometryRef(int index) {
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            return new Geometry(index == 0 ? polygon.getExteriorRing() : polygon.getInteriorRingN(index - 1));
        }
        return new Geometry(geometry.getGeometryN(index));
    }

    /** x, y and z (0 if none) of the index-th point. */
    public double[] GetPoint(int index) {
        Coordinate c = geometry.getCoordinates()[index];
        return new double[] {c.getX(), c.getY(), Double.isNaN(c.getZ()) ? 0 : c.getZ()};
    }

    /** x and y of every point. */
    public double[][] GetPoints() {
        Coordinate[] coordinates = geometry.getCoordinates();
        double[][] points = new double[coordinates.length][];
        for (int i = 0; i < coordinates.length; i++) {
            points[i] = new double[] {coordinates[i].getX(), coordinates[i].getY()};
        }
        return points;
    }

    /** A point inside the geometry, or null for an empty one. */
    public Geometry PointOnSurface() {
        return geometry.isEmpty() ? null : new Geometry(geometry.getInteriorPoint());
    }
}
