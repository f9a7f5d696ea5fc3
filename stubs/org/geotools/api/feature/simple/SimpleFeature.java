/*
 * Stand-in for org.geotools.api.feature.simple.SimpleFeature (GeoTools, not served by any registry
 * here): attribute values in the order of the feature type; the first geometry attribute is the
 * default geometry.
 */
package org.geotools.api.feature.simple;

import java.util.List;

import org.geotools.api.feature.GeometryAttribute;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.feature.type.GeometryDescriptorImpl;

public class SimpleFeature {

    private final SimpleFeatureType type;
    private final List<Object> values;

    public SimpleFeature(SimpleFeatureType type, List<Object> values) {
        this.type = type;
        this.values = values;
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    /** The value of the named attribute, or null. */
    public Object getAttribute(String name) {
        List<AttributeDescriptor> descriptors = type.getAttributeDescriptors();
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getName().equals(name)) {
                return values.get(i);
            }
        }
        return null;
    }

    public Object getDefaultGeometry() {
        GeometryAttribute property = getDefaultGeometryProperty();
        return property == null ? null : getAttribute(property.getDescriptor().getName());
    }

    /** The first geometry attribute, or null if the type has none. */
    public GeometryAttribute getDefaultGeometryProperty() {
        for (AttributeDescriptor descriptor : type.getAttributeDescriptors()) {
            if (descriptor instanceof GeometryDescriptorImpl) {
                return new GeometryAttribute((GeometryDescriptorImpl) descriptor);
            }
        }
        return null;
    }
}
