/*
 * Stand-in for org.geotools.feature.type.GeometryDescriptorImpl (GeoTools, not served by any
 * registry here): a geometry attribute and the coordinate reference system of its values.
 */
package org.geotools.feature.type;

import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public class GeometryDescriptorImpl extends AttributeDescriptor {

    private final CoordinateReferenceSystem crs;

    public GeometryDescriptorImpl(String name, CoordinateReferenceSystem crs) {
        super(name);
        this.crs = crs;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }
}
