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
}
