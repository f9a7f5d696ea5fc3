/*
 * Stand-in for org.gdal.ogr.Feature (GDAL/OGR's Java binding, whose native library is not to be
 * had here): field values as text, by the fields of its definition, and a geometry.
 */
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;

public class Feature {

    private final List<FieldDefn> fields;
    private final String[] values;
    private Geometry geometry;

    public Feature(FeatureDefn definition) {
        this.fields = new ArrayList<>(definition.fields);
        this.values = new String[fields.size()];
    }

    public int GetFieldCount() {
        return fields.size();
    }

    public FieldDefn GetFieldDefnRef(int index) {
        return fields.get(index);
    }

    /** An unset field reads as "". */
    public String GetFieldAsString(int index) {
        return values[index] == null ? "" : values[index];
    }

    /** Sets the first field of that name; an unknown name is ignored. */
    public void SetField(String name, String value) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).GetName().equals(name)) {
                values[i] = value;
                return;
            }
        }
    }

    /** Keeps a copy of the geometry. */
    public int SetGeometry(Geometry geometry) {
        this.geometry = geometry == null ? null : geometry.Clone();
        return 0;
    }

    public Geometry GetGeometryRef() {
        return geometry;
    }
}
