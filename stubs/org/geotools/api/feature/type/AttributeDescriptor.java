/*
 * Stand-in for org.geotools.api.feature.type.AttributeDescriptor (GeoTools, not served by any
 * registry here): the name of a feature attribute.
 */
package org.geotools.api.feature.type;

public class AttributeDescriptor {

    private final String name;

    public AttributeDescriptor(String name) {
        this.name = name;
    }

    public String getLocalName() {
        return name;
    }

    public String getName() {
        return name;
    }
}
