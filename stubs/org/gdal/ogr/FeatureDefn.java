/*
 * Stand-in for org.gdal.ogr.FeatureDefn (GDAL/OGR's Java binding, whose native library is not to
 * be had here): the fields of a feature, in order.
 */
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;

public class FeatureDefn {

    final List<FieldDefn> fields = new ArrayList<>();

    public void AddFieldDefn(FieldDefn field) {
        fields.add(field);
    }

    /** The index of the first field of that name, else -1. */
    public int GetFieldIndex(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).GetName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
