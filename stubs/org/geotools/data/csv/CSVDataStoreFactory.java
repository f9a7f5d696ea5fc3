/*
 * Stand-in for org.geotools.data.csv.CSVDataStoreFactory (GeoTools, not served by any registry
 * here): opens a CSV file (parameter "url" ending in .csv, UTF-8, comma separated, quotes as in
 * RFC 4180, a header row) as one feature type named after the file. Columns named lat/latitude
 * and lon/lng/long/longitude make a WGS84 point; the other columns are attributes, whole numbers
 * as Integer, other numbers as Double, empty cells as null.
 */
package org.geotools.data.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFactorySpi;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.feature.type.AttributeDescriptor;
import org.geotools.data.DataUtilities;
import org.geotools.feature.type.GeometryDescriptorImpl;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

public class CSVDataStoreFactory implements DataStoreFactorySpi {

    private static final List<String> LAT = Arrays.asList("lat", "latitude");
    private static final List<String> LON = Arrays.asList("lon", "lng", "long", "longitude");

    @Override
    public boolean canProcess(Map<String, ?> params) {
        Object url = params.get("url");
        return url != null && url.toString().toLowerCase().endsWith(".csv");
    }

    @Override
    public DataStore createDataStore(Map<String, ?> params) throws IOException {
        URL url = new URL(params.get("url").toString());
        List<List<String>> rows;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            rows = readRows(in);
        }
        List<String> header = rows.isEmpty() ? new ArrayList<>() : rows.remove(0);
        int latColumn = -1, lonColumn = -1;
        List<AttributeDescriptor> descriptors = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            String name = header.get(i).trim();
            if (LAT.contains(name.toLowerCase()) && latColumn < 0) {
                latColumn = i;
            } else if (LON.contains(name.toLowerCase()) && lonColumn < 0) {
                lonColumn = i;
            } else {
                descriptors.add(new AttributeDescriptor(name));
            }
        }
        boolean located = latColumn >= 0 && lonColumn >= 0;
        if (located) {
            descriptors.add(new GeometryDescriptorImpl("location", CRS.decode("EPSG:4326")));
        }
        String typeName = url.getPath().replaceAll(".*/", "").replaceAll("\\.[^.]*$", "");
        SimpleFeatureType type = new SimpleFeatureType(typeName, descriptors);

        GeometryFactory geometryFactory = new GeometryFactory();
        List<SimpleFeature> features = new ArrayList<>();
        for (List<String> row : rows) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < header.size(); i++) {
                if (i != latColumn && i != lonColumn || !located) {
                    values.add(toValue(i < row.size() ? row.get(i) : ""));
                }
            }
            if (located) {
                Object lat = toValue(latColumn < row.size() ? row.get(latColumn) : "");
                Object lon = toValue(lonColumn < row.size() ? row.get(lonColumn) : "");
                values.add(lat instanceof Number && lon instanceof Number ? geometryFactory.createPoint(
                        new Coordinate(((Number) lon).doubleValue(), ((Number) lat).doubleValue())) : null);
            }
            features.add(new SimpleFeature(type, values));
        }
        return DataUtilities.dataStore(typeName, features);
    }

    private static Object toValue(String cell) {
        String text = cell.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException notInteger) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException notNumber) {
                return cell;
            }
        }
    }

    /** Rows of cells; a quoted cell may hold commas, doubled quotes and line breaks. */
    private static List<List<String>> readRows(BufferedReader in) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int c;
        while ((c = in.read()) != -1) {
            if (quoted) {
                if (c == '"') {
                    in.mark(1);
                    if (in.read() == '"') {
                        cell.append('"');
                    } else {
                        in.reset();
                        quoted = false;
                    }
                } else {
                    cell.append((char) c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else if (c != '\r') {
                cell.append((char) c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
