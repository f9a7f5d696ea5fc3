/*
 * Stand-in for org.gdal.ogr.ogr (GDAL/OGR's Java binding, whose native library is not to be had
 * here). It has the in-memory driver ("MEMORY") only: Open finds no file or database source, as
 * OGR answers for a source it cannot open.
 */
package org.gdal.ogr;

public class ogr {

    public static final int wkbPoint = 1;
    public static final int wkbLineString = 2;
    public static final int wkbPolygon = 3;
    public static final int wkbMultiPoint = 4;
    public static final int wkbMultiLineString = 5;
    public static final int wkbMultiPolygon = 6;
    public static final int wkbGeometryCollection = 7;

    /** The memory driver is always there. */
    public static void RegisterAll() {
    }

    public static DataSource Open(String name) {
        return null;
    }

    public static Driver GetDriverByName(String name) {
        return "MEMORY".equalsIgnoreCase(name) ? new Driver() : null;
    }

    /** The type without its 2.5D flag or ISO Z/M offset. */
    public static int GT_Flatten(int type) {
        return (type & 0x7fffffff) % 1000;
    }
}
