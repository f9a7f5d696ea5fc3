/*
 * Stand-in for org.geotools.kml.v22.KMLConfiguration (GeoTools, not served by any registry here):
 * reads KML placemarks as features: name, description and extended data as attributes, the
 * geometry (points, lines, rings, polygons, multi-geometries) as JTS in WGS84, longitude first.
 */
package org.geotools.kml.v22;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.referencing.CRS;
import org.geotools.xsd.Configuration;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KMLConfiguration extends Configuration {

    private final GeometryFactory factory = new GeometryFactory();

    @Override
    protected List<Object> parse(InputStream input, Object element) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        String name = element instanceof QName ? ((QName) element).getLocalPart() : KML.Placemark.getLocalPart();
        NodeList placemarks = builderFactory.newDocumentBuilder().parse(input).getElementsByTagNameNS("*", name);
        List<Object> features = new ArrayList<>();
        for (int i = 0; i < placemarks.getLength(); i++) {
            features.add(toFeature((Element) placemarks.item(i)));
        }
        return features;
    }

    private SimpleFeature toFeature(Element placemark) {
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Geometry geometry = null;
        for (Element child : children(placemark)) {
            String tag = child.getLocalName();
            if (tag.equals("name") || tag.equals("description")) {
                descriptors.add(new AttributeDescriptor(tag));
                values.add(child.getTextContent().trim());
            } else if (tag.equals("ExtendedData")) {
                addExtendedData(child, descriptors, values);
            } else if (geometry == null) {
                geometry = toGeometry(child);
            }
        }
        descriptors.add(new GeometryDescriptorImpl("Geometry", CRS.decode("EPSG:4326")));
        values.add(geometry);
        return new SimpleFeature(new SimpleFeatureType("placemark", descriptors), values);
    }

    /** Data elements (name attribute, value child) and SimpleData elements of schema data. */
    private void addExtendedData(Element extendedData, List<AttributeDescriptor> descriptors, List<Object> values) {
        for (Element data : children(extendedData)) {
            if (data.getLocalName().equals("Data")) {
                for (Element value : children(data)) {
                    if (value.getLocalName().equals("value")) {
                        descriptors.add(new AttributeDescriptor(data.getAttribute("name")));
                        values.add(value.getTextContent().trim());
                    }
                }
            } else if (data.getLocalName().equals("SchemaData")) {
                for (Element simple : children(data)) {
                    descriptors.add(new AttributeDescriptor(simple.getAttribute("name")));
                    values.add(simple.getTextContent().trim());
                }
            }
        }
    }

    /** The geometry of a KML geometry element, or null for any other element. */
    private Geometry toGeometry(Element element) {
        switch (element.getLocalName()) {
            case "Point":
                return factory.createPoint(coordinates(element)[0]);
            case "LineString":
                return factory.createLineString(coordinates(element));
            case "LinearRing":
                return factory.createLinearRing(coordinates(element));
            case "Polygon": {
                LinearRing shell = null;
                List<LinearRing> holes = new ArrayList<>();
                for (Element boundary : children(element)) {
                    for (Element ring : children(boundary)) {
                        LinearRing linearRing = factory.createLinearRing(coordinates(ring));
                        if (boundary.getLocalName().equals("outerBoundaryIs")) {
                            shell = linearRing;
                        } else {
                            holes.add(linearRing);
                        }
                    }
                }
                return factory.createPolygon(shell, holes.toArray(new LinearRing[0]));
            }
            case "MultiGeometry": {
                List<Geometry> parts = new ArrayList<>();
                for (Element child : children(element)) {
                    Geometry part = toGeometry(child);
                    if (part != null) {
                        parts.add(part);
                    }
                }
                return factory.buildGeometry(parts);
            }
            default:
                return null;
        }
    }

    /** The tuples "lon,lat[,alt]" of the coordinates child, separated by white space. */
    private Coordinate[] coordinates(Element element) {
        String text = "";
        for (Element child : children(element)) {
            if (child.getLocalName().equals("coordinates")) {
                text = child.getTextContent().trim();
            }
        }
        List<Coordinate> coordinates = new ArrayList<>();
        for (String tuple : text.split("\\s+")) {
            if (tuple.isEmpty()) {
                continue;
            }
            String[] parts = tuple.split(",");
            Coordinate c = new Coordinate(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            if (parts.length > 2) {
                c.setZ(Double.parseDouble(parts[2]));
            }
            coordinates.add(c);
        }
        return coordinates.toArray(new Coordinate[0]);
    }

    private static List<Element> children(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add((Element) n);
            }
        }
        return children;
    }
}
