/*
 * Stand-in for org.gdal.ogr.FieldDefn (GDAL/OGR's Java binding, whose native library is not to be
 * had here): the name of a feature field.
 */
package org.gdal.ogr;

public class FieldDefn {

    private final String name;

    public FieldDefn(String name) {
        this.name = name;
    }

    public String GetName() {
        return name;
    }
}
