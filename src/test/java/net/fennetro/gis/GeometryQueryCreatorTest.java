package net.fennetro.gis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import net.fennetro.gis.GeometryQueryCreator.Dialect;
import net.fennetro.gis.GeometryQueryCreator.ResultType;
import net.fennetro.util.FennetroRtException;

public class GeometryQueryCreatorTest {

    @Test
    public void operationsNestAsSubselectsAndKeepAllParameters() throws Exception {
        GeometryQueryCreator.ExecuteCallback db = creator -> creator;
        GeometryQueryCreator a = GeometryQueryCreator.fromGeoJson(Dialect.POSTGIS, db,
                "{\"type\":\"Feature\",\"properties\":{\"name\":\"a\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[11,48]}}");
        GeometryQueryCreator b = GeometryQueryCreator.fromGeoJson(Dialect.POSTGIS, db, "{\"type\":\"Point\",\"coordinates\":[11.1,48]}");
        GeometryQueryCreator distance = a.buffer(1234.5678).union(b).distanceToM(b);

        assertEquals(ResultType.SCALAR, distance.getResultType());
        String sql = distance.getRawQueryString();
        assertTrue(sql, sql.contains("ST_Buffer(toutm(") && sql.contains(", 1234.568))") && sql.contains("ST_Union("));
        assertEquals(4, distance.getQueryParams().size());
        assertTrue(distance.getQueryParams().containsValue("{\"name\":\"a\"}"));
        assertSame(distance, distance.execute());

        assertTrue(GeometryQueryCreator.fromGeoJson(Dialect.SPATIALITE, null, "{\"type\":\"Point\",\"coordinates\":[1,2]}")
                .getRawQueryString().contains("SetSRID(GeomFromGeoJSON("));
    }

    @Test
    public void numbersBecomeSqlLiteralsWhateverTheDefaultLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("sv"));
        try {
            String sql = GeometryQueryCreator.fromGeoJson(Dialect.POSTGIS, null, "{\"type\":\"Point\",\"coordinates\":[11,48]}")
                    .translate(-1.5f, 2f).getRawQueryString();
            assertTrue(sql, sql.contains("ST_Translate(toutm(") && sql.contains(", -1.5, 2))"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test(expected = FennetroRtException.class)
    public void featureCollectionsAreRejected() {
        GeometryQueryCreator.fromGeoJson(Dialect.POSTGIS, null, "{\"type\":\"FeatureCollection\",\"features\":[]}");
    }
}
