/*
 * Stand-in for org.geotools.api.feature.GeometryAttribute (GeoTools, not served by any registry
 * here): a feature's geometry value with its descriptor.
 */
package org.geotools.api.feature;

import org.geotools.feature.type.GeometryDescriptorImpl;

public class GeometryAttribute {

    private final GeometryDescriptorImpl descriptor;

    public GeometryAttribute(GeometryDescriptorImpl descriptor) {
        this.descriptor = descriptor;
    }

    public GeometryDescriptorImpl getDescriptor() {
        return descriptor;
    }
}
