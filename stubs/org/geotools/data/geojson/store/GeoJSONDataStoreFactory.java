/*
 * Stand-in for org.geotools.data.geojson.store.GeoJSONDataStoreFactory (GeoTools, not served by
 * any registry here): opens a GeoJSON file (parameter "url" ending in .geojson or .json) as one
 * feature type named after the file: the properties of all features as attributes, the geometry
 * (read by jts-io) in WGS84, longitude first. Read with Jackson.
 */
package org.geotools.data.geojson.store;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFactorySpi;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.data.DataUtilities;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.referencing.CRS;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.geojson.GeoJsonReader;

public class GeoJSONDataStoreFactory implements DataStoreFactorySpi {

    @Override
    public boolean canProcess(Map<String, ?> params) {
        Object url = params.get("url");
        String path = url == null ? "" : url.toString().toLowerCase();
        return path.endsWith(".geojson") || path.endsWith(".json");
    }

    @Override
    public DataStore createDataStore(Map<String, ?> params) throws IOException {
        URL url = new URL(params.get("url").toString());
        JsonNode root;
        try (InputStream in = url.openStream()) {
            root = new ObjectMapper().readTree(in);
        }
        // A collection, a single feature, or a bare geometry
        List<JsonNode> nodes = new ArrayList<>();
        String type = root.path("type").asText();
        if (type.equals("FeatureCollection")) {
            root.path("features").forEach(nodes::add);
        } else {
            nodes.add(root);
        }
        Set<String> names = new LinkedHashSet<>();
        for (JsonNode node : nodes) {
            node.path("properties").fieldNames().forEachRemaining(names::add);
        }
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        for (String name : names) {
            descriptors.add(new AttributeDescriptor(name));
        }
        descriptors.add(new GeometryDescriptorImpl("geometry", CRS.decode("EPSG:4326")));
        String typeName = url.getPath().replaceAll(".*/", "").replaceAll("\\.[^.]*$", "");
        SimpleFeatureType featureType = new SimpleFeatureType(typeName, descriptors);

        GeoJsonReader reader = new GeoJsonReader();
        List<SimpleFeature> features = new ArrayList<>();
        for (JsonNode node : nodes) {
            List<Object> values = new ArrayList<>();
            for (String name : names) {
                values.add(toValue(node.path("properties").get(name)));
            }
            JsonNode geometry = node.path("type").asText().equals("Feature") ? node.get("geometry") : node;
            try {
                values.add(geometry == null || geometry.isNull() ? null : reader.read(geometry.toString()));
            } catch (ParseException e) {
                throw new IOException("Bad geometry in " + url, e);
            }
            features.add(new SimpleFeature(featureType, values));
        }
        return DataUtilities.dataStore(typeName, features);
    }

    /** Numbers, text and booleans as such; objects and arrays as their JSON text. */
    private static Object toValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        } else if (node.isIntegralNumber()) {
            return node.canConvertToInt() ? (Object) node.intValue() : (Object) node.longValue();
        } else if (node.isNumber()) {
            return node.doubleValue();
        } else if (node.isBoolean()) {
            return node.booleanValue();
        } else if (node.isTextual()) {
            return node.textValue();
        }
        return node.toString();
    }
}
