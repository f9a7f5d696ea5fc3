/*
 * Stand-in for org.geotools.api.feature.simple.SimpleFeatureType (GeoTools, not served by any
 * registry here): the named, ordered attributes of a kind of feature.
 */
package org.geotools.api.feature.simple;

import java.util.List;

import org.geotools.api.feature.type.AttributeDescriptor;

public class SimpleFeatureType {

    private final String typeName;
    private final List<AttributeDescriptor> descriptors;

    public SimpleFeatureType(String typeName, List<AttributeDescriptor> descriptors) {
        this.typeName = typeName;
        this.descriptors = descriptors;
    }

    public String getTypeName() {
        return typeName;
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return descriptors;
    }
}
