/*
 * Stand-in for org.geotools.data.geojson.GeoJSONWriter (GeoTools, not served by any registry
 * here): a geometry as GeoJSON text, written by jts-io.
 */
package org.geotools.data.geojson;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

public final class GeoJSONWriter {

    private GeoJSONWriter() {
    }

    public static String toGeoJSON(Geometry geometry) {
        GeoJsonWriter writer = new GeoJsonWriter();
        writer.setEncodeCRS(false);
        return writer.write(geometry);
    }
}
