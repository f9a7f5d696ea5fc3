/*
 * Stand-in for org.gdal.ogr.DataSource (GDAL/OGR's Java binding, whose native library is not to be
 * had here): an in-memory data source holding layers.
 */
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;

import org.gdal.osr.SpatialReference;

public class DataSource {

    private final List<Layer> layers = new ArrayList<>();

    public Layer CreateLayer(String name, SpatialReference srs) {
        Layer layer = new Layer(srs);
        layers.add(layer);
        return layer;
    }

    public int GetLayerCount() {
        return layers.size();
    }

    public Layer GetLayer(int index) {
        return index >= 0 && index < layers.size() ? layers.get(index) : null;
    }

    public Layer GetLayerByIndex(int index) {
        return GetLayer(index);
    }

    /** There is no SQL engine here; OGR gives no layer for a statement it cannot run. */
    public Layer ExecuteSQL(String statement) {
        return null;
    }
}
