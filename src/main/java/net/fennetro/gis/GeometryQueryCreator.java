/*
 * Builds SQL text for spatial databases by nesting queries. A GeoJSON input becomes a SELECT that
 * yields a tags column and a geom column, and each operation wraps the current query, plus any
 * other creators' queries it needs, as aliased subqueries. Apart from fromGeoJson, each operation
 * returns a new creator carrying the combined SQL and the merged named parameters of all inputs,
 * and the receiver keeps its own query. Values from callers are bound as named parameters, except
 * numeric arguments, which formatUS writes into the SQL text in US notation. Running the query is
 * left to an ExecuteCallback, which can use getQuery or the raw string and the parameter map.
 */
package net.fennetro.gis;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fennetro.jdbc.NamedParameterPreparedStatement;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.FennetroRtException;

public class GeometryQueryCreator {

    /**
     * Formats like MessageFormat, but each Number argument gets a US DecimalFormat with grouping
     * off and '.' as the decimal mark, so 1234.5 prints as 1234.5 rather than 1,234.5, and a limit
     * of 1000 prints as 1000. That number format keeps at most three fraction digits, so 0.123456
     * becomes 0.123. Two single quotes in the pattern produce one literal quote.
     */
    public static String formatUS(String MSG_PATTERN, Object... objects) {
        MessageFormat messageFormat = new MessageFormat(MSG_PATTERN, Locale.US);
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.setGroupingUsed(false);
        DecimalFormatSymbols decimalFormat = df.getDecimalFormatSymbols();
        decimalFormat.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(decimalFormat);

        int i;
        for (i = 0; i < objects.length; ++i) {
            Object object = objects[i];

            if (object instanceof Number) {
                messageFormat.setFormatByArgumentIndex(i, df);
            }
        }

        return messageFormat.format(objects);
    }

    /**
     * Only fromGeoJson emits different SQL per dialect; every other builder writes the same
     * function names for both.
     */
    public enum Dialect {
        POSTGIS,
        SPATIALITE
    }

    /**
     * SCALAR is set only by distanceToM; every other builder passes on the result type of its
     * receiver.
     */
    public enum ResultType {
        GEOMETRY,
        SCALAR
    }

    /**
     * Receives the finished creator and decides how to run it and what to return.
     */
    public interface ExecuteCallback {

        Object execute(GeometryQueryCreator creator) throws Exception;
    }

    /**
     * Current SELECT; stays empty until fromGeoJson or setSourceQuery sets it.
     */
    private String geomQueryStr = "";
    /**
     * Named parameters keyed by their generated identifier, without the leading colon.
     */
    private TreeMap<String, Object> params = new TreeMap<>();
    private ResultType resultType = ResultType.GEOMETRY;
    private Dialect dialect;
    private ExecuteCallback executor;

    public GeometryQueryCreator(Dialect dialect, ExecuteCallback executor) {
        this.dialect = dialect;
        this.executor = executor;
    }

    public static GeometryQueryCreator fromGeoJson(Dialect dialect, ExecuteCallback executor, String geoJson) {
        GeometryQueryCreator gqc = new GeometryQueryCreator(dialect, executor);

        return gqc.fromGeoJson(geoJson);
    }

    /**
     * Parses the text only to inspect its type; what gets bound is the original text, or the
     * geometry member of a Feature. For a Feature the properties object becomes the tags value,
     * otherwise tags is the literal "{}", and the variable type is reused to hold that tags JSON.
     * Unlike the other builders, this changes this creator in place and returns it.
     */
    public GeometryQueryCreator fromGeoJson(String geoJson) {
        ObjectNode json;

        try {
            json = JacksonUtils.parseJsonObject(geoJson);
        } catch (IOException e) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Invalid GeoJson: " + geoJson);
        }

        String type = JacksonUtils.optString(json, "type", "");

        if (type.equals("FeatureCollection")) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Only single GeoJson features or geometries are supported!");
        }
        else if (type.equals("Feature")) {
            geoJson = json.get("geometry").toString();
            type = json.get("properties").toString();
        }
        else {
            type = "{}";
        }

        // Both values are bound as parameters, never spliced into the SQL, and SRID 4326 is set on
        // the parsed geometry.
        String tags = addParam(type);
        String geom = addParam(geoJson);

        if (dialect == Dialect.POSTGIS) {
            geomQueryStr = "SELECT " + tags + " AS tags, ST_SetSRID(ST_GeomFromGeoJSON(" + geom + "), 4326) AS geom";
        }
        else { // spatialite
            geomQueryStr = "SELECT " + tags + " AS tags, SetSRID(GeomFromGeoJSON(" + geom + "), 4326) AS geom";
        }

        return this;
    }

    private GeometryQueryCreator mutation(String queryStr, GeometryQueryCreator... others) {
        return mutation(queryStr, this.resultType, others);
    }

    /**
     * Copies this creator's parameters, then each other creator's, into the new one; the
     * identifiers are random UUID-based names, so the merge does not overwrite earlier entries.
     */
    private GeometryQueryCreator mutation(String queryStr, ResultType resultType, GeometryQueryCreator... others) {
        GeometryQueryCreator newObj = new GeometryQueryCreator(dialect, executor);
        newObj.setSourceQuery(queryStr);
        newObj.resultType = resultType;
        newObj.params.putAll(params);

        for (GeometryQueryCreator other : others) {
            newObj.params.putAll(other.params);
        }

        return newObj;
    }

    public void setSourceQuery(String queryStr) {
        geomQueryStr = queryStr;
    }

    /**
     * Stores the value under a new identifier and returns the placeholder to splice into the SQL:
     * a colon followed by that identifier.
     */
    public String addParam(Object param) {
        String id = genIdentifier();

        params.put(id, param);

        return ":" + id;
    }

    /**
     * An underscore plus the 32 hex digits of a random UUID, so the name never begins with a
     * digit; used for parameter names and for subquery aliases.
     */
    private String genIdentifier() {
        return "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Cross-joins the two subqueries and keeps the tags of this side, so every pair of rows yields
     * one union row.
     */
    public GeometryQueryCreator union(GeometryQueryCreator other) {
        return mutation(formatUS("SELECT {0}.tags, ST_Union({0}.geom, {2}.geom) AS geom" +
                " FROM ({1}) AS {0}, ({3}) AS {2}",
                genIdentifier(), geomQueryStr, genIdentifier(), other.geomQueryStr), other);
    }

    public GeometryQueryCreator difference(GeometryQueryCreator other) {
        return mutation(formatUS("SELECT {0}.tags, ST_Difference({0}.geom, {2}.geom) AS geom" +
                        " FROM ({1}) AS {0}, ({3}) AS {2}",
                genIdentifier(), geomQueryStr, genIdentifier(), other.geomQueryStr), other);
    }

    /**
     * Pairs that do not intersect are filtered out, so disjoint inputs give no rows at all.
     */
    public GeometryQueryCreator intersection(GeometryQueryCreator other) {
        return mutation(formatUS("SELECT {0}.tags, ST_Intersection({0}.geom, {2}.geom) AS geom" +
                        " FROM ({1}) AS {0}, ({3}) AS {2}" +
                        " WHERE ST_Intersects({0}.geom, {2}.geom)",
                genIdentifier(), geomQueryStr, genIdentifier(), other.geomQueryStr), other);
    }

    /**
     * Computes inside the database functions toutm and tolatlon, and orders rows by the <->
     * distance operator between the two inputs, nearest first.
     */
    public GeometryQueryCreator closestPoint(GeometryQueryCreator other)
    {
        return mutation(formatUS("SELECT {0}.tags, tolatlon(ST_ClosestPoint(toutm({0}.geom), toutm({2}.geom))) as geom" +
                " FROM ({1}) AS {0}, ({3}) AS {2}" +
                " ORDER BY {0}.geom <-> {2}.geom",
                genIdentifier(), geomQueryStr, genIdentifier(), other.geomQueryStr), other);
    }

    /**
     * Locates both points on the line as fractions of its length and always passes the smaller
     * fraction as start and the larger as end, so argument order does not matter: 0.7 for startPt
     * and 0.2 for endPt yield the part from 0.2 to 0.7.
     */
    public GeometryQueryCreator lineSubstring(GeometryQueryCreator startPt, GeometryQueryCreator endPt) {
        return mutation(formatUS("SELECT {0}.tags," +
                "tolatlon(" +
                "  ST_LineSubstring(toutm({0}.geom)," +
                "     CASE WHEN ST_LineLocatePoint(toutm({0}.geom), toutm({2}.geom)) < ST_LineLocatePoint(toutm({0}.geom), toutm({4}.geom))" +
                "    THEN ST_LineLocatePoint(toutm({0}.geom), toutm({2}.geom)) ELSE ST_LineLocatePoint(toutm({0}.geom), toutm({4}.geom)) END," +
                "    CASE WHEN ST_LineLocatePoint(toutm({0}.geom), toutm({2}.geom)) < ST_LineLocatePoint(toutm({0}.geom), toutm({4}.geom))" +
                "    THEN ST_LineLocatePoint(toutm({0}.geom), toutm({4}.geom)) ELSE ST_LineLocatePoint(toutm({0}.geom), toutm({2}.geom)) END" +
                "  )) AS geom" +
                " FROM ({1}) AS {0}, ({3}) AS {2}, ({5}) AS {4}",
                genIdentifier(), geomQueryStr, genIdentifier(), startPt.geomQueryStr, genIdentifier(), endPt.geomQueryStr),
                startPt, endPt);
    }

    /**
     * Both distances are written into the SQL as numbers by formatUS, and they are applied inside
     * toutm.
     */
    public GeometryQueryCreator translate(float xDist, float yDist)
    {
        return mutation(formatUS("SELECT {0}.tags, tolatlon(ST_Translate(toutm({0}.geom), {2}, {3})) AS geom FROM ({1}) AS {0}",
                genIdentifier(), geomQueryStr, xDist, yDist));
    }

    /**
     * Only the three join styles pass; the setting is bound as a parameter such as join=mitre,
     * while the offset is written inline.
     */
    public GeometryQueryCreator offsetLine(float offset, String joinType) {
        if (!"round".equals(joinType) && !"mitre".equals(joinType) && !"bevel".equals(joinType)) {
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Join needs to be round|mitre|bevel");
        }

        return mutation(formatUS("SELECT {0}.tags, tolatlon(ST_OffsetCurve(toutm({0}.geom), {2}, {3})) AS geom " +
                        "FROM ({1}) AS {0}",
                genIdentifier(), geomQueryStr, offset, addParam("join=" + joinType)
        ));
    }

    /**
     * The radius is written inline with at most three fraction digits and applied inside toutm.
     */
    public GeometryQueryCreator buffer(double radiusMeter)
    {
        return mutation(formatUS("SELECT {0}.tags, tolatlon(ST_Buffer(toutm({0}.geom), {2})) AS geom FROM ({1}) AS {0}",
                genIdentifier(), geomQueryStr, radiusMeter));
    }

    /**
     * Keeps rows whose geometry is a point or a multipoint; each doubled quote becomes one single
     * quote in the SQL.
     */
    public GeometryQueryCreator getPoints()
    {
        return mutation(formatUS("SELECT {0}.tags, {0}.geom FROM ({1}) AS {0} WHERE ST_GeometryType({0}.geom)=''ST_Point'' OR ST_GeometryType({0}.geom)=''ST_MultiPoint''",
                genIdentifier(), geomQueryStr));
    }

    public GeometryQueryCreator getLines() {
        return mutation(formatUS("SELECT {0}.tags, {0}.geom FROM ({1}) AS {0} WHERE ST_GeometryType({0}.geom)=''ST_LineString'' OR ST_GeometryType({0}.geom)=''ST_MultiLineString''",
                genIdentifier(), geomQueryStr));
    }

    public GeometryQueryCreator getPolygons() {
        return mutation(formatUS("SELECT {0}.tags, {0}.geom FROM ({1}) AS {0} WHERE ST_GeometryType({0}.geom)=''ST_Polygon'' OR ST_GeometryType({0}.geom)=''ST_MultiPolygon''",
                genIdentifier(), geomQueryStr));
    }

    /**
     * Drops rows whose geometry is empty, e.g. the result of a difference that removed everything.
     */
    public GeometryQueryCreator getNonEmpty() {
        return mutation(formatUS("SELECT {0}.tags, {0}.geom FROM ({1}) AS {0} WHERE NOT ST_IsEmpty({0}.geom)",
                genIdentifier(), geomQueryStr));
    }

    /**
     * The distance test casts to geography, so distMeter is in meters; the nearest rows come first
     * and at most maxNum are returned, both numbers written inline by formatUS.
     */
    public GeometryQueryCreator getNearestTo(GeometryQueryCreator other, double distMeter, int maxNum)
    {
        return mutation(formatUS("SELECT {0}.tags, {0}.geom AS geom" +
                " FROM ({1}) AS {0}, ({3}) AS {2}" +
                " WHERE ST_DWithin({0}.geom::geography, {2}.geom::geography, {4})" +
                " ORDER BY {0}.geom <-> {2}.geom LIMIT {5}",
                genIdentifier(), geomQueryStr, genIdentifier(), other.geomQueryStr, distMeter, maxNum), other);
    }

    /**
     * Same shape as the other two-input builders, but the pattern swaps the indexes: {0} and {1}
     * are the aliases, {2} and {3} the queries. Rows of this side that intersect the other are
     * kept unchanged.
     */
    public GeometryQueryCreator getIntersecting(GeometryQueryCreator other) {
        return mutation(formatUS("SELECT {0}.tags, {0}.geom AS geom" +
                        " FROM ({2}) AS {0}, ({3}) AS {1}" +
                        " WHERE ST_Intersects({0}.geom, {1}.geom)" +
                        " ORDER BY {0}.geom <-> {1}.geom",
                genIdentifier(), genIdentifier(), geomQueryStr, other.geomQueryStr), other);
    }

    /**
     * Turns the geom column into GeoJSON text; tags pass through.
     */
    public GeometryQueryCreator asGeoJson() {
        return mutation(formatUS("SELECT {0}.tags, ST_AsGeoJSON({0}.geom) AS geom FROM ({1}) AS {0}",
                genIdentifier(), geomQueryStr));
    }

    /**
     * The only builder that yields SCALAR and drops the tags column; the literal true is passed as
     * the third argument of ST_Distance.
     */
    public GeometryQueryCreator distanceToM(GeometryQueryCreator other) {
        return mutation(formatUS("SELECT ST_Distance({0}.geom, {2}.geom, true) AS geom FROM ({1}) AS {0}, ({3}) AS {2}",
                genIdentifier(), geomQueryStr, genIdentifier(), other.geomQueryStr), ResultType.SCALAR, other);
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getRawQueryString() {
        return geomQueryStr;
    }

    /**
     * Returns null when no callback was given.
     */
    public Object execute() throws Exception {
        if (executor != null) {
            return executor.execute(this);
        }

        return null;
    }

    /**
     * Builds a new statement on each call from the current SQL and the parameter map.
     */
    public NamedParameterPreparedStatement getQuery() {
        return new NamedParameterPreparedStatement(geomQueryStr, params);
    }

    /**
     * Returns the live map, so changes made through it affect later getQuery calls.
     */
    public Map<String, Object> getQueryParams() {
        return params;
    }

}
