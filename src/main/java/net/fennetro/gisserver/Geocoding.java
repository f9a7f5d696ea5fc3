/*
 * Geocodes free-text queries either against the Nominatim search service or against the
 * geo_objects table in a PostGIS database, and looks up points on line geometries found by tag
 * matches. The database methods each open a fresh JDBC connection from the stored connection
 * string and close it in a finally block. Table search results are built as GeocodingGenericInfo
 * objects from each row's tags, then given a position, optional bounds and geometry, and an
 * offset. The line lookups share createWhereClause and bindWhereClause, which must be given the
 * same tag map so placeholders and bound values line up.
 */
package net.fennetro.gisserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingGenericInfo;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.kml.KmlBoundingBox;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsDataArrayValue;
import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.PathId;
import net.fennetro.util.UrlBuffer;
import net.fennetro.util.FennetroRtException;

public class Geocoding {
    private static final String NOMINATIM_MAIN_URL = "http://nominatim.mapsrv.example/search.php";

    /**
     * JDBC URL handed to DriverManager on every query; no connection is kept between calls.
     */
    private String jdbcConnectionString;

    public Geocoding(String jdbcConnectionString) {
        this.jdbcConnectionString = jdbcConnectionString;
    }

    private Connection getConnection() throws SQLException {
        return DriverManager.getConnection(jdbcConnectionString);
    }


    /**
     * filter and options are not used here. Every failure reaches the caller as a
     * FennetroRtException.
     */
    public List<GeocodingInfo> geocodeNominatim(String query, Map<String, String> filter, GeocodingOptions options,
            String acceptLanguage) throws SQLException {

        // Builds the search URL with JSON output and address details. It sends the caller's
        // language both as a query parameter and as the Accept-Language header, and waits at most
        // 1.5 s to connect and 5 s per read.
        try {
            UrlBuffer sb = new UrlBuffer(64);
            sb.appendHost(NOMINATIM_MAIN_URL);
            sb.append("format", "json");
            sb.append("addressdetails", "1");
            sb.append("zoom", "18");
            sb.append("accept-language", acceptLanguage);
            sb.append("dedupe", "1");
            sb.append("q", query);
            URL url = new URL(sb.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept-Language", acceptLanguage);
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                throw new FennetroRtException(ErrorCode.COMMUNICATION,
                        "Failed to geocode, error: " + connection.getResponseCode() + "/" + connection.getResponseMessage());
            }
            // Reads the whole body into one string; line breaks are dropped, which JSON parsing
            // does not need.
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine = br.readLine();
            StringBuilder ret = new StringBuilder();
            while (inputLine != null) {
                ret.append(inputLine);
                inputLine = br.readLine();
            }

            connection.disconnect();

            ArrayNode retJson;

            if (connection.getResponseCode() != 200) {
                throw new FennetroRtException(ErrorCode.COMMUNICATION, "Failed to reverse geocode, error " + connection.getResponseCode() +
                        " " + connection.getResponseMessage());
            }
            // The response must be a JSON array; each element becomes one GeocodingAddrInfo, in
            // the service's order.
            retJson = JacksonUtils.parseJson(ArrayNode.class, ret.toString());
            List<GeocodingInfo> infos = new ArrayList<>();
            for (JsonNode jsonNode : retJson) {
                infos.add(GeocodingAddrInfo.parseFromOsmJson(jsonNode, null, null));
            }

            return infos;
        } catch (FennetroRtException ioEx) {
            ioEx.printStackTrace();
            throw ioEx;
        } catch (Throwable ioEx) {
            ioEx.printStackTrace();
            throw new FennetroRtException(ErrorCode.COMMUNICATION, "Failed to parse geocoding result ", ioEx);
        }

    }

    public List<GeocodingInfo> geocode(LayerConfigBase layerConfig, String q,
            Map<String, String> filter, GeocodingOptions options) throws SQLException {

        Connection con = getConnection();
        try {
            StringBuilder sql = new StringBuilder();
            List<String> parameters = new ArrayList<>();
            // The six columns are read back by position in the loop below: tags, bounds, full
            // geometry, point, length in metres and geometry type. Any change here needs the same
            // change there.
            sql.append("SELECT tags::json");

            // Columns that are not requested are selected as null so the column positions stay
            // fixed.
            if (options.isComputeBounds()) {
                sql.append(", ST_AsGeoJSON(ST_Envelope(geom))");
            } else {
                sql.append(", null");
            }
            if (options.isAddGeometry()) {
                sql.append(", ST_AsGeoJSON(geom)");
            } else {
                sql.append(", null");
            }
            // A negative offset, the default -1, selects the geometry's start point.
            if (options.getOffsetM() < 0) {
                sql.append(", ST_AsGeoJSON(ST_StartPoint(geom))");
            } else {
                // With an offset, only a LineString gets a point: the offset becomes a fraction of
                // the line's geographic length, e.g. 50 m on a 200 m line gives 0.25. An offset at
                // or past the end, or a zero-length line (NULLIF makes the test null), uses 1.0,
                // the end point. Other geometry types yield null and so get no lat/lon.
                sql.append(", ST_AsGeoJSON(CASE WHEN ST_GeometryType(geom) = 'ST_LineString' THEN ST_LineInterpolatePoint(geom," +
                        "CASE WHEN " + options.getOffsetM() + "/NULLIF(ST_Length(geom::geography), 0) < 1 THEN " + options.getOffsetM() +
                        "/ST_Length(geom::geography) ELSE 1.0 END) END)");
            }

            sql.append(", ST_Length(geom::geography)");

            sql.append(", ST_GeometryType(geom)");

            // Placeholders are bound strictly in the order values are added to parameters, which
            // mirrors the order they appear in the SQL.
            sql.append(" FROM geo_objects WHERE layerkey=?");
            parameters.add(layerConfig.getLayerKey());
            // Every word of q and every filter value must appear in the row's search keys, and
            // each filter pair is then also matched against its own tag. For q "main st" and
            // filter {city=berlin} the parameters are layer key, main, st, berlin, city, berlin.
            List<String> searchTerms = new ArrayList<>();
            if (q != null) {
                searchTerms.addAll(Arrays.asList(q.split(" ")));
            }
            searchTerms.addAll(filter.values());


            for (String term: searchTerms) {
                sql.append(" AND searchkeys(tags) ilike '%' || searchterm(?) || '%'");
                parameters.add(term);
            }
            for (Map.Entry<String, String> tagFilter: filter.entrySet()) {
                sql.append(" AND tags->? ilike '%' || ? || '%'");
                parameters.add(tagFilter.getKey());
                parameters.add(tagFilter.getValue());
            }

            // A maxResults of zero or below, including the default -1, leaves the result
            // unlimited.
            if (options.getMaxResults() > 0) {
                sql.append(" LIMIT " + options.getMaxResults());
            }
            PreparedStatement pstmt = con.prepareStatement(sql.toString());
            for (int idx = 0; idx < parameters.size(); idx++) {
                pstmt.setString(idx+1, parameters.get(idx));
            }

            ResultSet rs = pstmt.executeQuery();
            List<GeocodingInfo> ret = new ArrayList<>();
            while (rs.next()) {
                // Rows whose tags cannot be turned into a GeocodingGenericInfo are skipped rather
                // than failing the whole search.
                Map<String, Object> tags = ReverseGeocoding.tagsToMap(rs.getString(1));
                String geomBounds = rs.getString(2);
                String geomFull = rs.getString(3);
                String geomPoint = rs.getString(4);
                double lineLength = rs.getDouble(5);
                String geometryType = rs.getString(6);

                GpsDataObjectValue v = new GpsDataObjectValue(tags);
                GeocodingInfo info = null;
                try {
                    info = new GeocodingGenericInfo(v);
                } catch (Throwable ex) {
                    continue;
                }
                if (geomPoint != null) {
                    KmlPoint p = new KmlPoint(geomPoint);
                    KmlGeoPoint geoPoint = p.getPosition();
                    info.setLat("" + geoPoint.getLatitude());
                    info.setLon("" + geoPoint.getLongitude());
                }
                if (geomBounds != null) {
                    KmlGeometry g = KmlGeometry.parseGeoJSON(geomBounds);
                    KmlBoundingBox bb = g.getBounds();
                    // Bounds are stored as [west, south, east, north].
                    GpsDataArrayValue bbData = new GpsDataArrayValue(bb.getLonWest(), bb.getLatSouth(), bb.getLonEast(), bb.getLatNorth());
                    info.put(new PathId("boundingBox"), bbData);
                }
                if (geomFull != null) {
                    try {
                        GpsDataAttribValue geomVal = GpsDataAttribFactory.getInstance()
                                .createObjectFromJsonStr("geometry", geomFull);
                        PathId pid = new PathId("geometry");
                        info.put(pid, geomVal);
                    } catch (Throwable th) {
                        // Geometry is optional, ignore unparsable values
                    }
                }
                info.setLayerKey(layerConfig.getLayerKey());
                info.setHumanReadableTemplate(layerConfig.getReverseGeocodingHumanReadableTemplate());
                // The reported offset is capped at the line length, so 500 m on a 200 m line is
                // reported as 200. Without an offset only lines get an explicit offset of 0,
                // matching the start point selected above.
                if (options.getOffsetM() >= 0) {
                    info.put(new PathId("offset"), new GpsDataTrivialValue(Math.min(options.getOffsetM(), lineLength)));
                } else if ("ST_LineString".equals(geometryType)) {
                    info.put(new PathId("offset"), new GpsDataTrivialValue(0));
                }


                ret.add(info);
            }
            rs.close();
            return ret;
        } finally {
            con.close();
        }

    }

    /**
     * Returns the start or end vertex of one line matching the tags (any tag in orMode, all tags
     * otherwise), or null when no row matches. With LIMIT 1 the database picks which match is
     * used. Expects at least one tag, since the tag clause follows a fixed AND.
     */
    public Coordinate getLineStartEndPoint(LayerConfigBase layerConfig, Map<String, String> tags,
            boolean orMode, boolean isStart) throws SQLException {

        String pointFunction = isStart ? "ST_StartPoint" : "ST_EndPoint";
        String sql = "SELECT ST_X(" + pointFunction + "(geom)) AS lon, ST_Y(" + pointFunction + "(geom)) AS lat FROM geo_objects " +
                "WHERE layerkey=? AND " + createWhereClause(tags, orMode) + " LIMIT 1";
        Coordinate ret = null;

        Connection con = getConnection();
        try {
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setString(1, layerConfig.getLayerKey());
            // Tag values start at placeholder 2 because the layer key holds placeholder 1.
            bindWhereClause(pstmt, tags, 2);

            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                ret = new Coordinate(rs.getDouble("lon"), rs.getDouble("lat"));
            }
            rs.close();
        } finally {
            if (con != null) {
                con.close();
            }
        }
        return ret;
    }

    /**
     * Returns the point offsetInMeter along a matched line, or null when nothing matches; when
     * several lines match only the first returned row is read.
     */
    public Coordinate getLinePointWithOffset(LayerConfigBase layerConfig, Map<String, String> tags,
            boolean orMode, double offsetInMeter) throws SQLException {
        // Interpolate in a metric projection so the offset can be given in meters
        String sql = "WITH geomres AS (" +
                "  SELECT ST_Transform(geom, 25832) AS geom FROM geo_objects WHERE layerkey=? AND " +
                createWhereClause(tags, orMode) +
                ")," +
                "interpolated AS (" +
                "  SELECT ST_Transform(ST_LineInterpolatePoint(geom, LEAST(GREATEST(? / ST_Length(geom), 0), 1)), 4326) AS pt FROM geomres" +
                ")" +
                "SELECT ST_X(pt) AS lon, ST_Y(pt) AS lat FROM interpolated";
        Coordinate ret = null;

        Connection con = getConnection();
        try {
            PreparedStatement pstmt = con.prepareStatement(sql);
            int idx = 1;
            pstmt.setString(idx++, layerConfig.getLayerKey());
            idx = bindWhereClause(pstmt, tags, idx);
            pstmt.setDouble(idx++, offsetInMeter);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                ret = new Coordinate(rs.getDouble("lon"), rs.getDouble("lat"));
            }
            rs.close();
        } finally {
            if (con != null) {
                con.close();
            }
        }
        return ret;
    }

    /**
     * Builds one parenthesised group of hstore containment tests, two placeholders per tag, joined
     * by OR or AND. For example, {highway=primary, ref=B1} in orMode gives "(tags @> hstore(?, ?)
     * OR tags @> hstore(?, ?))". An empty map gives an empty string.
     */
    private String createWhereClause(Map<String, String> tags, boolean orMode) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> tag: tags.entrySet()) {
            if (first) {
                sb.append("(");
            } else {
                sb.append(orMode ? " OR " : " AND ");
            }
            sb.append("tags @> hstore(?, ?)");
            first = false;
        }
        if (sb.length() > 0) {
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Binds key then value for each tag in the map's iteration order, which must be the order
     * createWhereClause saw. Returns the next free index, so starting at 2 with two tags returns
     * 6.
     */
    private int bindWhereClause(PreparedStatement pstmt, Map<String, String> tags, int idx) throws SQLException {
        for (Map.Entry<String, String> tag: tags.entrySet()) {
            pstmt.setString(idx++, tag.getKey());
            pstmt.setString(idx++, tag.getValue());
        }
        return idx;
    }

}
