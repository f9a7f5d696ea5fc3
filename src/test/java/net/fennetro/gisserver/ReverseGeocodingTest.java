package net.fennetro.gisserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.fennetro.geocoding.GeocodingInfo;

/**
 * Needs the PostgreSQL/PostGIS database "fennetro" that .ci/run sets up.
 */
public class ReverseGeocodingTest {
    static final String JDBC = "jdbc:postgresql://localhost:5432/fennetro?user=fennetro&password=fennetro";

    @BeforeClass
    public static void createObjects() throws Exception {
        try (Connection con = DriverManager.getConnection(JDBC); Statement st = con.createStatement()) {
            st.execute(new String(ReverseGeocoding.class.getResourceAsStream("/sql/geo_objects.sql").readAllBytes(), StandardCharsets.UTF_8));
            st.execute("DELETE FROM geo_objects WHERE layerkey LIKE 'test_%'");
            st.execute("INSERT INTO geo_objects VALUES"
                    + " ('t_town', ST_GeomFromText('POLYGON((9.1 47.7,9.2 47.7,9.2 47.8,9.1 47.8,9.1 47.7))', 4326), 't_town', 'test_area', hstore('town', 'Seedorf'), 'test'),"
                    + " ('t_well', ST_GeomFromText('POINT(9.16 47.78)', 4326), 't_town', 'test_poi', hstore('name', 'Brunnen'), 'test'),"
                    + " ('t_road', ST_GeomFromText('LINESTRING(9.16 47.78,9.17 47.78)', 4326), NULL, 'test_road', hstore('name', 'B31'), 'test')");
        }
    }

    static LayerConfigDefault layer(String key, String method) throws Exception {
        LayerConfigDefault layer = new LayerConfigDefault(key);
        layer.loadFromJson("{\"reverseGeocodingMethod\":\"" + method + "\",\"reverseGeocodingLayername\":\"Test\"}");
        return layer;
    }

    @Test
    public void findsNearestPointLineAndContainingArea() throws Exception {
        ReverseGeocoding rg = new ReverseGeocoding(JDBC, null);
        String point = rg.reverseGeocode(layer("test_poi", "POINT_GENERIC"), 47.7801, 9.1601, "de", 100, 5, "de");
        assertTrue(point, point.contains("name=Brunnen") && point.contains("town=Seedorf") && point.contains("layerKey=test_poi"));

        String line = rg.reverseGeocode(layer("test_road", "LINE_GENERIC"), 47.7801, 9.165, "de", 100, 5, "de");
        assertTrue(line, line.contains("name=B31"));
        assertEquals(374.6, Double.parseDouble(line.replaceAll("(?s).*offset=([0-9.]+).*", "$1")), 0.5);

        String area = rg.reverseGeocode(layer("test_area", "POLYGON_GENERIC"), 47.75, 9.15, "de", 100, 5, "de");
        assertTrue(area, area.contains("town=Seedorf") && area.contains("areaSQM="));
    }

    @Test
    public void forwardGeocodesLinesByTagsAndOffset() throws Exception {
        Geocoding geocoding = new Geocoding(JDBC);
        LayerConfigDefault road = layer("test_road", "LINE_GENERIC");
        GeocodingOptions options = new GeocodingOptions();
        options.setOffsetM(100);
        List<GeocodingInfo> found = geocoding.geocode(road, "B31", new HashMap<>(), options);
        assertEquals(1, found.size());
        assertEquals(47.78, Double.parseDouble(found.get(0).getLat()), 1e-6);
        assertEquals(9.16134, Double.parseDouble(found.get(0).getLon()), 1e-5);
        assertTrue(geocoding.geocode(road, "A8", new HashMap<>(), options).isEmpty());
        // an offset on a layer with points, and one beyond the line's end
        assertEquals(1, geocoding.geocode(layer("test_poi", "POINT_GENERIC"), "Brunnen", new HashMap<>(), options).size());

        Map<String, String> b31 = Map.of("name", "B31");
        assertEquals(9.17, geocoding.getLineStartEndPoint(road, b31, false, false).getLng(), 1e-9);
        assertEquals(9.16134, geocoding.getLinePointWithOffset(road, b31, false, 100).getLng(), 1e-5);
        assertEquals(9.17, geocoding.getLinePointWithOffset(road, b31, false, 1000).getLng(), 1e-6);
    }

    @Test
    public void answersNothingOutsideTheRadiusOrWithoutMethod() throws Exception {
        ReverseGeocoding rg = new ReverseGeocoding(JDBC, null);
        assertEquals("", rg.reverseGeocode(layer("test_poi", "POINT_GENERIC"), 47.79, 9.16, "de", 100, 5, "de"));
        assertNull(rg.reverseGeocode(layer("test_poi", "NONE"), 47.7801, 9.1601, "de", 100, 5, "de"));
    }
}
