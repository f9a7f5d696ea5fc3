/*
 * Stand-in for org.gdal.ogr.Layer (GDAL/OGR's Java binding, whose native library is not to be had
 * here): an in-memory list of features on the layer's fields, read in order through a rectangle
 * filter on their geometries' envelopes.
 */
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;

import org.gdal.osr.SpatialReference;
import org.locationtech.jts.geom.Envelope;

public class Layer {

    private final SpatialReference srs;
    private final List<Feature> features = new ArrayList<>();
    private final FeatureDefn definition = new FeatureDefn();
    private Envelope filter;
    private int next;

    Layer(SpatialReference srs) {
        this.srs = srs;
    }

    public SpatialReference GetSpatialRef() {
        return srs;
    }

    /** The layer's own fields; a feature made from it carries them. */
    public FeatureDefn GetLayerDefn() {
        return definition;
    }

    public int CreateField(FieldDefn field) {
        definition.AddFieldDefn(field);
        return 0;
    }

    /** Stores a copy on the layer's fields, matched by name as OGR does; other fields are dropped. */
    public int CreateFeature(Feature feature) {
        Feature stored = new Feature(definition);
        stored.SetGeometry(feature.GetGeometryRef());
        for (int i = 0; i < feature.GetFieldCount(); i++) {
            stored.SetField(feature.GetFieldDefnRef(i).GetName(), feature.GetFieldAsString(i));
        }
        features.add(stored);
        return 0;
    }

    /** minX, maxX, minY, maxY over all features; null for a layer without geometries. */
    public double[] GetExtent() {
        Envelope extent = new Envelope();
        for (Feature feature : features) {
            if (feature.GetGeometryRef() != null) {
                extent.expandToInclude(feature.GetGeometryRef().geometry.getEnvelopeInternal());
            }
        }
        return extent.isNull() ? null : new double[] {extent.getMinX(), extent.getMaxX(), extent.getMinY(), extent.getMaxY()};
    }

    public void ResetReading() {
        next = 0;
    }

    public void SetSpatialFilterRect(double x1, double y1, double x2, double y2) {
        filter = new Envelope(x1, x2, y1, y2);
    }

    /** Only null is taken here: it removes the filter. */
    public void SetSpatialFilter(Geometry geometry) {
        filter = geometry == null ? null : geometry.geometry.getEnvelopeInternal();
    }

    /** The next feature whose geometry meets the filter, or null at the end. */
    public Feature GetNextFeature() {
        while (next < features.size()) {
            Feature feature = features.get(next++);
            Geometry geometry = feature.GetGeometryRef();
            if (filter == null || (geometry != null && filter.intersects(geometry.geometry.getEnvelopeInternal()))) {
                return feature;
            }
        }
        return null;
    }
}
