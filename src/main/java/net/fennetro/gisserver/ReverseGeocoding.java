/*
 * Answers reverse-geocoding requests for a coordinate by dispatching on the layer's configured
 * method: a PostGIS query against the geo_objects table, a Nominatim reverse request over HTTP, or
 * a WMS GetFeatureInfo request. Each database path opens its own connection for the call and turns
 * every row into a map. prepareResult adds the snap point, distance, layer metadata and query
 * point to each map, and writeResults then renders the list. The instance fields hold the JDBC
 * URL, the box that chooses between the two Nominatim servers, and the output format. The format
 * is read on every call, so setFormat affects all later requests.
 */
package net.fennetro.gisserver;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.fennetro.client.http.RestStandardCient;
import net.fennetro.geocoding.GeocodingAddrInfo;
import net.fennetro.geocoding.GeocodingGenericInfo;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.geocoding.GeocodingPlotInfo;
import net.fennetro.geocoding.GeocodingSibInfo;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.gis.Rectangle;
import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlFeature;
import net.fennetro.gis.kml.KmlGeoPoint;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.jdbc.NamedParameterPreparedStatement;
import net.fennetro.util.CsvBuffer;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroException;
import net.fennetro.util.FennetroRtException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReverseGeocoding
{
	/**
	 * Used for coordinates outside resolveLocallyBbox; the main URL is used for coordinates inside
	 * it.
	 */
	private static final String NOMINATIM_FALLBACK_URL = "https://nominatim.openstreetmap.org/reverse.php";
	private static final String NOMINATIM_MAIN_URL = "http://nominatim.maps.example/reverse.php";

	private static Logger log = LoggerFactory.getLogger("ReverseGeocoding");

	/**
	 * GETFEATUREINFO needs a GDAL WMS layer, and SIB reuses the line query with station fields
	 * added.
	 */
	public enum ReverseGeocodingMethod {
		POINT_GENERIC, LINE_WITH_STATION_POINTS_GENERIC, LINE_GENERIC,
		POLYGON_GENERIC, PLOT, SIB, NOMINATIM, GETFEATUREINFO
	}

	/**
	 * Selects the output in writeResults and fetchNominatim: "csv" and "json" go through the
	 * GeocodingInfo classes, and any other value gives per-row key/value CSV (database paths) or
	 * raw XML (Nominatim).
	 */
	private String format = "legacy";

	private String jdbcConnectionString;

	private Rectangle resolveLocallyBbox;

	public ReverseGeocoding(String jdbcConnectionString, Rectangle resolveLocallyBbox) {
		this.jdbcConnectionString = jdbcConnectionString;
		this.resolveLocallyBbox = resolveLocallyBbox;
	}

	public void setFormat(String format) {
		// Null falls back to "legacy" so that the equals checks on format never see null.
		this.format = format == null ? "legacy" : format;
	}

	/**
	 * Returns null when the layer has no reverse-geocoding method. Any failure, including the
	 * COMMUNICATION and USER_CONFIGURATION errors thrown below, reaches the caller wrapped as the
	 * cause of an INTERNAL FennetroRtException.
	 */
	public String reverseGeocode(LayerConfigBase layer, double latitude, double longitude, String searchLanguage, double queryRadiusM, int featureCount, String languageCode) throws FennetroRtException {
		ReverseGeocodingMethod method = layer.getReverseGeocodingMethod();
		if (method == null)
			return null;

		try
		{
			switch (method)
			{
				case POINT_GENERIC:
					return fetchPointGeneric(layer, latitude, longitude, searchLanguage, queryRadiusM, featureCount);
				case LINE_GENERIC:
					return fetchLineGeneric(layer, latitude, longitude, searchLanguage, queryRadiusM, featureCount, false);
				case LINE_WITH_STATION_POINTS_GENERIC:
					return fetchLineWithStationPointsGeneric(layer, latitude, longitude, searchLanguage, queryRadiusM, featureCount, false);
				// SIB runs the plain line query, and the isSib flag adds station fields and
				// selects GeocodingSibInfo output.
				case SIB:
					return fetchLineGeneric(layer, latitude, longitude, searchLanguage, queryRadiusM, featureCount, true);
				case POLYGON_GENERIC:
					return fetchPolygonGeneric(layer, latitude, longitude, searchLanguage, featureCount);
				case PLOT:
					return fetchPolygonPlot(layer, latitude, longitude, searchLanguage, featureCount);
				case NOMINATIM:
					return fetchNominatim(layer, latitude, longitude, languageCode);
				case GETFEATUREINFO:
					return fetchGetFeatureInfo(layer, latitude, longitude, featureCount);
				default:
					return null;
			}
		}
		catch (Throwable e)
		{
			throw new FennetroRtException(ErrorCode.INTERNAL, "Failed to reverse-gecode!", e);
		}
	}

    /**
     * Opens a new connection on every call, and each fetch method closes it in its finally block.
     */
    private Connection getConnection()
            throws SQLException
    {
    	return DriverManager.getConnection(jdbcConnectionString);
    }

    /**
     * Finds up to featureCount point objects of the layer within queryRadiusM metres, nearest
     * first. Each result carries the merged tags of the object's geom_group ancestors.
     */
    private String fetchPointGeneric(LayerConfigBase layer, double latitude, double longitude, String searchLanguage, double queryRadiusM, int featureCount)
            throws SQLException, FennetroException
    {
    	final Connection conn = getConnection();
        try
        {
            // The recursive hierarchy CTE climbs from each hit to its geom_group parent and joins
            // the tags as parent || child, so a child key wins on conflict. Rows are kept only at
            // the root (guid equals geom_group, or no group), still carrying the original snap
            // coordinates and distance.
            final PreparedStatement stmt = conn.prepareStatement(
                      "	WITH RECURSIVE input AS (\n" +
                      "		SELECT ST_SetSRID(ST_MakePoint(?, ?), 4326)::geography AS inpt\n" +
                      "	),\n" +
                      "	result AS (\n" +
                      "		SELECT guid, geom_group, ST_X(geom) AS lonSnapin, ST_Y(geom) AS latSnapin, geom<->inpt AS distanceM, tags::jsonb AS tags FROM geo_objects, input\n" +
                      "		WHERE ST_DWithin(inpt, geom, ?) AND layerkey=? AND ST_GeometryType(geom)='ST_Point' ORDER BY geom<->inpt LIMIT ?\n" +
                      "	),\n" +
                      "	hierarchy as (\n" +
                      "		SELECT * FROM result\n" +
                      "		UNION ALL\n" +
                      "		SELECT geo_objects.guid, geo_objects.geom_group, lonSnapin, latSnapin, distanceM, geo_objects.tags::jsonb || hierarchy.tags::jsonb  FROM hierarchy, geo_objects\n" +
                      "			WHERE geo_objects.guid = hierarchy.geom_group and hierarchy.guid != hierarchy.geom_group and hierarchy.geom_group is not null\n" +
                      "	)\n" +
                      "	select latSnapin, lonSnapin, distanceM, tags::json as tags from hierarchy where hierarchy.guid=hierarchy.geom_group or hierarchy.geom_group is null\n");

            // ST_MakePoint takes x before y, so longitude is bound before latitude.
            stmt.setDouble(1, longitude);
            stmt.setDouble(2, latitude);
            // The cast to geography makes ST_DWithin treat this radius as metres.
            stmt.setDouble(3, queryRadiusM);
            stmt.setString(4, layer.getLayerKey());
            stmt.setInt(5, featureCount);

            ResultSet rs = stmt.executeQuery();
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            while (rs.next())
            {
                result.add(prepareResult(layer, latitude, longitude, queryResultToMap(rs)));
            }

            return writeResults(GeocodingGenericInfo.class, result);
        }
        finally
        {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Finds up to featureCount line strings within queryRadiusM metres. It snaps the query point
     * onto each line and reports the distance along the line ("offset") and the line length.
     */
    private String fetchLineGeneric(LayerConfigBase layer,  double latitude, double longitude, String searchLanguage, double queryRadiusM, int featureCount, boolean isSib)
            throws SQLException, FennetroException
    {
    	final Connection conn = getConnection();
        try
        {
            // The <-> operator gives an index-ordered candidate set of featureCount + 50. The
            // exact spheroid distance, computed with ST_Distance(..., true), then filters by
            // radius and re-sorts, which is why featureCount is bound twice.
            final PreparedStatement stmt = conn.prepareStatement(
            	    "WITH input AS (SELECT ST_SetSRID(ST_MakePoint(?, ?), 4326)),\n" +
            	    "tmp AS ( \n" +
                    "    SELECT *, ST_Distance(geom, (select * from input), true) AS distance\n" +
                    "    FROM geo_objects WHERE layerkey=? AND ST_GeometryType(geom)='ST_LineString' \n" +
                    "    ORDER BY geom <-> (select * from input)\n" +
                    "    LIMIT ? + 50 -- Use +50 here because <-> is not really exact\n" +
                    "),\n" +
                    "res as (\n" +
                    "    SELECT *, ST_AsText(ST_ClosestPoint(geom, (select * from input))) as point,\n" +
            	    "        ST_Length(toutm(geom)) * ST_LineLocatePoint(\n" +
                    "            toutm(geom),\n" +
                    "            toutm((select * from input))) AS offset, \n" +
            		"		ST_Length(toutm(geom)) as lengthM \n" +
                    "        FROM tmp WHERE ST_GeometryType(geom) = 'ST_LineString' AND distance <= ?\n" +
                    "    ORDER BY distance LIMIT ?\n" +
                    ")\n" +
                    "SELECT ST_X(res.point) AS lonSnapin, ST_Y(res.point) AS latSnapin, res.distance AS distanceM, res.offset AS offset, res.tags::jsonb || jsonb_build_object('lengthM', res.lengthM) AS tags FROM res;"
            );

            // Bind order follows the placeholders: lon, lat, layer key, candidate limit, radius in
            // metres, final limit.
            stmt.setDouble(1, longitude);
            stmt.setDouble(2, latitude);
            stmt.setString(3, layer.getLayerKey());
            stmt.setInt(4, featureCount);
            stmt.setDouble(5, queryRadiusM);
            stmt.setInt(6, featureCount);

            ResultSet rs = stmt.executeQuery();
            ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            while (rs.next())
            {
                Map<String, Object> entry = prepareResult(layer, latitude, longitude, queryResultToMap(rs));

                if (isSib)
                {
                    // Splits the offset into 200 m stations; for example, an offset of 1234 gives
                    // stationM 1200 and stationOffsetM 34.
                    int offsetM = FennetroConstants.toInteger(entry.get("offset").toString());
                    int stationM = offsetM - offsetM % 200; // Get station location
                    int stationOffsetM = offsetM - stationM;

                    entry.put("stationM", String.valueOf(stationM));
                    entry.put("stationOffsetM", String.valueOf(stationOffsetM));
                    entry.put("source", "SIB");
                }
                result.add(entry);
            }

            return isSib ?
            		writeResults(GeocodingSibInfo.class, result) :
            		writeResults(GeocodingGenericInfo.class, result);
        }
        finally
        {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Like the line query, but each hit is paired with the nearest group member (station) lying at
     * or before the snap position on the same line. The query returns a single JSON column that
     * already holds the snap point, distance, offset and stationOffset.
     */
    private String fetchLineWithStationPointsGeneric(LayerConfigBase layer,  double latitude, double longitude, String searchLanguage, double queryRadiusM, int featureCount, boolean isSib)
            throws SQLException, FennetroException
    {
        final Connection conn = getConnection();
        try
        {
            // DISTINCT ON (guid) with stationFrac DESC keeps, per line, the station closest behind
            // the snap point. The LEFT JOIN keeps lines without any station, and COALESCE turns
            // their missing station tags into an empty value before the jsonb merge.
            final NamedParameterPreparedStatement stmt =
            		new NamedParameterPreparedStatement(
            			"	WITH input AS (\n" +
            			"		SELECT ST_SetSRID(ST_MakePoint(:lon, :lat), 4326) AS inpt\n" +
            			"	),\n" +
            			"	lines_approx AS ( -- Indexed query for nearest neighbors\n" +
            			"	    SELECT geo_objects.*, ST_Distance(geom, inpt, true) AS distance\n" +
            			"	    FROM geo_objects, input WHERE layerkey=:layerKey AND ST_GeometryType(geom) = 'ST_LineString'\n" +
            			"	    ORDER BY geom <-> (select * from input)\n" +
            			"	    LIMIT :limit + 20 -- Use +20 here because <-> is not really exact\n" +
            			"	),\n" +
            			"	lines_with_offset AS ( -- Filter\n" +
            			"		SELECT lines_approx.*, ST_LineLocatePoint(geom, inpt) AS offsetFrac from lines_approx, input where distance <= :maxDist ORDER BY distance LIMIT :limit\n" +
            			"	),\n" +
            			"	station_offset AS (\n" +
                        "		SELECT DISTINCT ON (lines_with_offset.guid) lines_with_offset.*, station.guid as station_guid, station.tags as station_tags,\n" +
            			"						ST_LineLocatePoint(lines_with_offset.geom, ST_Centroid(station.geom)) AS stationFrac FROM lines_with_offset\n" +
            			"			LEFT JOIN geo_objects station ON station.geom_group=lines_with_offset.guid AND station.guid != lines_with_offset.guid\n" +
            			"				AND ST_LineLocatePoint(lines_with_offset.geom, ST_Centroid(station.geom)) <= lines_with_offset.offsetFrac\n" +
            			"\n" +
                        "		ORDER BY lines_with_offset.guid, stationFrac DESC\n" +
                        "	)\n" +
                        "	SELECT\n" +
                        "		(tags || COALESCE(station_tags, ''))::jsonb ||\n" +
            			"		jsonb_build_object(\n" +
                        "			'lonSnapin'    , ST_X(ST_LineInterpolatePoint(geom, offsetFrac)),\n" +
                        "			'latSnapin'    , ST_Y(ST_LineInterpolatePoint(geom, offsetFrac)),\n" +
                        "			'distanceM'    , distance,\n" +
                        "			'offset'       , offsetFrac * ST_Length(geom::geography),\n" +
                        "			'stationOffset', (offsetFrac - stationFrac) * ST_Length(geom::geography)\n" +
            			"		) AS tags\n" +
            			"	FROM station_offset ORDER BY distance;\n"
            			);

            stmt.addParam("lat"     , latitude);
            stmt.addParam("lon"     , longitude);
            stmt.addParam("layerKey", layer.getLayerKey());
            // The named parameter limit is used twice, once as the candidate count (limit + 20)
            // and once as the final cap.
            stmt.addParam("limit"   , featureCount);
            stmt.addParam("maxDist" , queryRadiusM);

            ResultSet rs = stmt.createStatement(conn).executeQuery();
            ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            while (rs.next())
            {
                // Column 1 is the merged JSON object. It is parsed once and passed both as the
                // query result and as the tags, so prepareResult only adds layer metadata and the
                // query point.
                Map<String, Object> tags = tagsToMap(rs.getString(1));
                prepareResult(layer, latitude, longitude, tags, tags);
                result.add(tags);
            }

            return writeResults(GeocodingGenericInfo.class, result);
        }
        finally
        {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Returns the polygons of the layer that contain the query point, up to featureCount. Each
     * carries its centroid as the snap point, plus perimeter length and area computed on the
     * spheroid. No distance is reported.
     */
    private String fetchPolygonGeneric(LayerConfigBase layer, double latitude, double longitude, String searchLanguage, int featureCount)
            throws SQLException, FennetroException
    {
    	final Connection conn = getConnection();
        try
        {
            // The && bounding-box test lets the index narrow the candidates before the exact
            // ST_Intersects check.
            final PreparedStatement stmt = conn.prepareStatement(
            		"WITH input AS (SELECT ST_SetSRID(ST_MakePoint(?, ?), 4326) AS inpt)\n" +
            		"SELECT ST_X(ST_Centroid(geom)) AS lonSnapin, ST_Y(ST_Centroid(geom)) AS latSnapin, " +
            		"	tags::jsonb || jsonb_build_object('lengthM', ST_Length(ST_Boundary(geom), true), 'areaSQM', ST_Area(geom, true)) AS tags\n" +
                    "FROM geo_objects, input WHERE layerkey=? AND geom && inpt\n" +
                    "     AND ST_Intersects(geom, inpt) LIMIT ?");
            stmt.setDouble(1, longitude);
            stmt.setDouble(2, latitude);
            stmt.setString(3, layer.getLayerKey());
            stmt.setInt(4, featureCount);

            ResultSet rs = stmt.executeQuery();
            ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            while (rs.next())
            {
                Map<String, Object> entry = prepareResult(layer, latitude, longitude, queryResultToMap(rs));
                result.add(entry);
            }

            return writeResults(GeocodingGenericInfo.class, result);
        }
        finally
        {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Plot lookup: finds the overlay_plot polygons containing the point, whatever the layer's own
     * key is. It joins the building by shared geom_group and the cadastral district by gemarkungNr
     * within the matching kreisschluessel.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private String fetchPolygonPlot(LayerConfigBase layer,  double latitude, double longitude, String searchLanguage, int featureCount)
            throws SQLException, FennetroException
    {
    	final Connection conn = getConnection();
        try
        {
            final PreparedStatement stmt = conn.prepareStatement(
              " WITH input AS (SELECT ST_SetSRID(ST_MakePoint(?, ?), 4326) AS inpt) \n" +
              "SELECT ST_X(ST_Centroid(flurst.geom)) AS lonSnapin, ST_Y(ST_Centroid(flurst.geom)) AS latSnapin, \n" +
              "    flurst.tags::jsonb || jsonb_build_object('lengthM', ST_Length(ST_Boundary(flurst.geom), true), 'areaSQM', ST_Area(flurst.geom, true)) AS tags, \n" +
              "      gemarkung.tags::json AS gmktags, gebaude.tags::json AS gebaudetags, \n" +
              "      flurst.source AS source FROM input, geo_objects flurst \n" +
              "    LEFT JOIN geo_objects gebaude ON gebaude.layerkey='overlay_plotbuilding' AND gebaude.geom_group=flurst.geom_group \n" +
              "    LEFT JOIN geo_objects gemarkung ON gemarkung.layerkey='gemarkung' AND gemarkung.tags @> hstore('gemarkungNr', flurst.tags->'gemarkungNr') AND gemarkung.tags->'gemeindeSchluessel' LIKE '%' || (flurst.tags->'kreisschluessel') || '%' \n" +
              "WHERE flurst.layerkey='overlay_plot' AND flurst.geom && inpt AND ST_Intersects(flurst.geom, inpt) \n" +
              "LIMIT ?;");
            stmt.setDouble(1, longitude);
            stmt.setDouble(2, latitude);
            stmt.setInt(3, featureCount);

            ResultSet rs = stmt.executeQuery();
            ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

            while (rs.next())
            {
                Map<String, Object> resultMap = queryResultToMap(rs);
                Map<String, Object> entry = prepareResult(layer, latitude, longitude, resultMap);

                // Plotbuilding tags
                Map<String, Object> gebaudeTags = tagsToMap(resultMap.get("gebaudetags"));
                // Gemarkung tags
                Map<String, Object> gmkTags = tagsToMap(resultMap.get("gmktags"));

                // Only non-empty values are copied. Building tags overwrite plot tags, and
                // district tags, copied afterwards, overwrite both.
                for (Entry<String, Object> bldgEntry : gebaudeTags.entrySet())
                    if (bldgEntry.getValue() != null && bldgEntry.getValue().toString().length() > 0)
                        entry.put(bldgEntry.getKey(), bldgEntry.getValue());

                for (Entry<String, Object> gemarkungEntry : gmkTags.entrySet())
                    if (gemarkungEntry.getValue() != null && gemarkungEntry.getValue().toString().length() > 0)
                        entry.put(gemarkungEntry.getKey(), gemarkungEntry.getValue());

                // Set after the merges so the plot's own source column always wins over a joined
                // "source" tag.
                entry.put("source", resultMap.get("source"));
                result.add(entry);
            }

            return writeResults(GeocodingPlotInfo.class, result);
        }
        finally
        {
            if (conn != null)
                conn.close();
        }
    }

	/**
	 * Requests an XML reverse lookup at zoom 18 with address details. In csv or json mode it
	 * converts the reply through GeocodingAddrInfo; otherwise it returns the XML unchanged.
	 */
	private String fetchNominatim(LayerConfigBase layer, double latitude, double longitude, String languageCode)
			throws IOException
    {
        // Without a language the request defaults to German, both in the accept-language parameter
        // and in the Accept-Language header.
        if (languageCode == null || languageCode.length() == 0)
            languageCode = "de";

    	String URLparams = "?lat=" + latitude + "&lon=" + longitude
    						+ "&accept-language=" + URLEncoder.encode(languageCode, "UTF-8") + "&zoom=18&addressdetails=1" + "&format=xml";
    	String nominatimUrl = NOMINATIM_MAIN_URL + URLparams;

    	String fullUrl;
    	// Points inside resolveLocallyBbox go to the main server; all others go to the public
    	// fallback server with the same parameters.
    	if (resolveLocallyBbox.isInside(new Coordinate(longitude, latitude)))
    		fullUrl = nominatimUrl;
    	else
    		fullUrl = NOMINATIM_FALLBACK_URL + URLparams;

        HttpURLConnection conn = (HttpURLConnection)(new URL(fullUrl)).openConnection();

        conn.setRequestProperty("User-Agent", "GisServer Reversegeocoding Fallback");
        conn.setRequestProperty("Accept-Language", languageCode);
        // Connect timeout is 1.5 s and read timeout is 5 s, so a slow server fails the request
        // instead of blocking it.
        conn.setConnectTimeout(1500);
        conn.setReadTimeout(5000);

        // Any status other than 200 throws before the body is read.
        if (conn.getResponseCode() != 200)
            throw new FennetroRtException(ErrorCode.COMMUNICATION, "Failed to reverse geocode, error: " + conn.getResponseCode() +"/" +conn.getResponseMessage());

        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line = reader.readLine();
        StringBuilder sb = new StringBuilder();
        // Lines are joined without separators. That is harmless for the XML parse, but the legacy
        // output loses its line breaks.
        while (line != null)
        {
            sb.append(line);
            line = reader.readLine();
        }
        conn.disconnect();

        if ("csv".equals(format) || "json".equals(format))
        {
        	// The coordinates are passed as strings built by plain double concatenation.
        	GeocodingAddrInfo info = GeocodingAddrInfo.parseFromOsmXml(null, "" + latitude, "" + longitude, "xml", sb.toString().getBytes());
        	if ("csv".equals(format))
        		return info.toCsvValue();
        	else
        		return info.toJsonStr(GpsDataSerializationOptions.JSON2023);
        }

        return sb.toString();
    }

    /**
     * Sends a WMS 1.1.0 GetFeatureInfo request for a small box centred on the point and asks for a
     * JSON reply. Each returned feature becomes one result. Only the first layer info of the layer
     * is used, and its GDAL source must be a "WMS:" URL or a GDAL_WMS XML config.
     */
    private String fetchGetFeatureInfo(LayerConfigBase layer, double latitude, double longitude, int featureCount)
    		throws FennetroException
    {
    	// We're using the query layer..
    	LayerInfo qLayer = layer.getLayerInfos()[0];
    	if (
    			qLayer.getLayerType() == LayerInfo.LayerType.LAYER_TYPE_GDAL &&
    			(qLayer.getSourceGdal().startsWith("WMS:") || qLayer.getSourceGdal().startsWith("<GDAL_WMS"))
    	) {
	        try
	        {
	        	// We're only mimicking a single 256x256 query
	        	String baseUrl;
	        	String queryLayers;
        		URIBuilder getCapsUri;


	        	// "WMS:" sources carry the server URL after the prefix, and the layer names come
	        	// from its "layers" query parameter (matched case-insensitively, empty if absent).
	        	if (qLayer.getSourceGdal().startsWith("WMS:"))
	        	{
	        		baseUrl = qLayer.getSourceGdal().substring(4);

	        		getCapsUri = new URIBuilder(baseUrl);

	        		queryLayers = getCapsUri.getQueryParams().stream()
	        			.filter(pair -> pair.getName().toLowerCase().equals("layers"))
	        			.findAny()
	        			.orElse(new BasicNameValuePair("layers", ""))
	        			.getValue();
	        	}
	        	// GDAL WMS XML config
	        	else
	        	{
	        		// The XML config stores the URL and the layers XML-escaped, and the layers
	        		// also URL-encoded, so both are unescaped before use.
	        		baseUrl = StringEscapeUtils.unescapeXml(StringUtils.substringBetween(qLayer.getSourceGdal(), "<ServerUrl>", "</ServerUrl>"));
	        		queryLayers = URLDecoder.decode(StringEscapeUtils.unescapeXml(StringUtils.substringBetween(qLayer.getSourceGdal(), "<Layers>", "</Layers>")));

	        		getCapsUri = new URIBuilder(baseUrl);
	    		}

	        	String projection = qLayer.getSourceProjection();

	        	// In EPSG:4326 the box is ±0.001 degrees; for example, lon 10.0 gives minX 9.999
	        	// and maxX 10.001.
	        	double minX = longitude - 0.001;
	        	double maxX = longitude + 0.001;
	        	double minY = latitude  - 0.001;
	        	double maxY = latitude  + 0.001;

	        	// For other source projections the point is transformed first, and the box becomes
	        	// ±100 projection units around it.
	        	if (qLayer.getSourceProjection() != null && !"EPSG:4326".equals(qLayer.getSourceProjection()))
	        	{
	        		Coordinate coords = new CoordTransformation().transform(longitude, latitude, "EPSG:4326", qLayer.getSourceProjection());

	        		minX = coords.getRechts() - 100;
	        		maxX = coords.getRechts() + 100;
	        		minY = coords.getHoch() - 100;
	        		maxY = coords.getHoch() + 100;
	        	}

	        	// Build the URI
				getCapsUri.addParameter("SERVICE", "WMS");
				getCapsUri.addParameter("VERSION", "1.1.0");
				getCapsUri.addParameter("REQUEST", "GetFeatureInfo");
				getCapsUri.addParameter("LAYERS", queryLayers);
				getCapsUri.addParameter("QUERY_LAYERS", queryLayers);
				getCapsUri.addParameter("SRS", projection);
				getCapsUri.addParameter("BBOX", minX + "," + minY + "," + maxX + "," + maxY);
				getCapsUri.addParameter("WIDTH", "256");
				getCapsUri.addParameter("HEIGHT", "256");
				// Pixel (128,128) is the centre of the 256x256 image, which is where the query
				// point sits in the symmetric box.
				getCapsUri.addParameter("X", "128");
				getCapsUri.addParameter("Y", "128");
				getCapsUri.addParameter("FORMAT", "image/png");
				getCapsUri.addParameter("INFO_FORMAT", "application/json");

				// FEATURE_COUNT is sent only for a positive count, so zero or a negative value
				// leaves the limit to the server.
				if (featureCount > 0)
					getCapsUri.addParameter("FEATURE_COUNT", "" + featureCount);

				String url = getCapsUri.build().toString();
				log.info("ReverseGeocoding GetFeatureInfo URL: " + url);

				String res = RestStandardCient.instance().invokeServerGetStr(url,10000);

				// A reply that does not start with "{" throws RESOURCE, which the catch below
				// rewraps as COMMUNICATION. A JSON reply with no features falls through to the
				// empty-string return.
				if (res != null && res.startsWith("{"))
				{
					KmlDocument k = new KmlDocument();
					k.parseGeoJSON(res);
					if (k.mKmlRoot != null && k.mKmlRoot.mItems != null && k.mKmlRoot.mItems.size() != 0)
					{
		                ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		                for (KmlFeature kmlFeature : k.mKmlRoot.mItems)
		                {
		                	if (kmlFeature instanceof KmlPlacemark)
		                	{
								// Placemarks get the point on their geometry nearest to the query
								// point as lat/lonSnapin. Other feature kinds keep only their
								// extended data.
								KmlGeoPoint snappedPoint = ((KmlPlacemark) kmlFeature).mGeometry.computeSnapinPoint(latitude, longitude);
		                		if (snappedPoint != null)
		                		{
									kmlFeature.setExtendedData("latSnapin", "" + snappedPoint.getLatitude());
									kmlFeature.setExtendedData("lonSnapin", "" + snappedPoint.getLongitude());
		                		}
		                	}

		                	Map<String, Object> tags = new HashMap<>();
		                	tags.putAll(kmlFeature.getExtendedData());
		                	// A null query result skips the snap and distance copying, so only
		                	// layer metadata and the query point are added.
		                	result.add(prepareResult(layer, latitude, longitude, null, tags));
		                }
		                return writeResults(GeocodingGenericInfo.class, result);
					}
				}
				else
					throw new FennetroRtException(ErrorCode.RESOURCE, "Unexpected GetFeatureInfoResult: " + res);
	        }
	        catch (Throwable e)
	        {
	        	e.printStackTrace();
	        	throw new FennetroRtException(ErrorCode.COMMUNICATION, "Failed to reversegeocode via GetFeatureInfo", e);
	        }
    	}
    	else
        	throw new FennetroException(ErrorCode.USER_CONFIGURATION, "GETFEATUREINFO reverse geocoding only works for GDAL WMS layers");

    	// Reached only when the reply parsed as JSON but held no features.
    	return "";
    }

    /**
     * Keys are the JDBC column names, so unquoted SQL aliases such as lonSnapin arrive in
     * PostgreSQL's folded lower case. The TreeMap keeps them sorted.
     */
    private Map<String, Object> queryResultToMap(ResultSet rs)
            throws SQLException
    {
        Map<String, Object> queryResult = new TreeMap<String, Object>();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            Object val = rs.getObject(i);
            queryResult.put(md.getColumnName(i), val);
        }
        return queryResult;
    }

    /**
     * Parses a JSON object string (a jsonb column value or a whole row) into a map. Its static
     * access lets other classes use it too.
     */
    public static Map<String, Object> tagsToMap(Object multitagVal)
    {
    	Map<String, Object> tags = new TreeMap<String, Object>();
        if (multitagVal != null)
        {
        	String str = multitagVal.toString();
        	if (str.length() != 0)
        	{
        		try {
    				// Null or empty input gives an empty TreeMap. Parsed JSON replaces it with a
    				// HashMap, so key order is not kept. A parse error is rethrown as
    				// FennetroRtException.
    				tags = JacksonUtils.parseJson(new TypeReference<HashMap<String, Object>>() {}, str);
    			}
    			catch (Throwable e)
    			{
    				throw new FennetroRtException(ErrorCode.INTERNAL, "Failed to parse query result: " + e.getMessage(), e);
    			}
        	}
        }
        return tags;
    }

    /**
     * Rows from the plain queries keep their tags as JSON in the "tags" column, and that column is
     * parsed into the map that gets returned.
     */
    private Map<String, Object> prepareResult(LayerConfigBase pLayer, double pLatitude, double pLongitude, Map<String, Object> queryResult)
            throws SQLException
    {
        return prepareResult(pLayer, pLatitude, pLongitude, queryResult, tagsToMap(queryResult.get("tags")));
    }

    /**
     * Copies the lower-cased snap, distance and offset columns into camelCase tag keys and adds
     * the layer's template, name and key, plus the query point. It mutates and returns the tags
     * map passed in.
     */
    private Map<String, Object> prepareResult(LayerConfigBase pLayer, double pLatitude, double pLongitude, Map<String, Object> queryResult, Map<String, Object> tags)
            throws SQLException
    {
    	if (queryResult != null)
    	{
	        // The snap point is copied only when both coordinates are present, so a result never
	        // carries a lone lonSnapin or latSnapin.
	        if (queryResult.containsKey("lonsnapin") && queryResult.containsKey("latsnapin"))
	        {
	            tags.put("lonSnapin", queryResult.get("lonsnapin"));
	            tags.put("latSnapin", queryResult.get("latsnapin"));
	        }
	        if (queryResult.containsKey("distancem"))
	            tags.put("distanceM", queryResult.get("distancem"));
	        if (queryResult.containsKey("offset"))
	            tags.put("offset", queryResult.get("offset"));
    	}

        String hrTemplate = pLayer.getReverseGeocodingHumanReadableTemplate();
        if (hrTemplate != null && hrTemplate.length() > 0)
            tags.put("humanReadableTemplate", hrTemplate);

        String layerName = pLayer.getReverseGeocodingLayername();
        if (layerName != null && layerName.length() > 0)
            tags.put("layerName", layerName);

        if (pLayer.getLayerKey() != null)
        	tags.put("layerKey", pLayer.getLayerKey());

        // The query point is always set last, so these two keys are never taken from the stored
        // tags.
        tags.put("lat", pLatitude);
        tags.put("lon", pLongitude);

        return tags;
    }

	/**
	 * In csv mode rows are joined by newlines. In json mode a single row is written as a bare
	 * object, several rows as an array, and an empty list as "". Any other format goes to
	 * writeResultsCsv.
	 */
	private String writeResults(Class<? extends GeocodingInfo> cls, List<Map<String, Object>> values) throws FennetroException
	{
		try
		{
			if ("csv".equals(this.format))
			{
				StringBuilder sb = new StringBuilder();
				for (Map<String, Object> val : values)
				{
					// Each result class must have a public constructor taking GpsDataObjectValue,
					// or formatting fails with FennetroRtException.
					GeocodingInfo res = cls.getConstructor(GpsDataObjectValue.class).newInstance(new GpsDataObjectValue(val));
					if (sb.length() > 0)
						sb.append("\n");
					sb.append(res.toCsvValue());
				}
				return sb.toString();
			}
			else if ("json".equals(this.format))
			{
				StringBuilder sb = new StringBuilder();
				// Once the '[' has been written the length is 1, so the length > 1 check adds a
				// comma before every row but the first. For example, two rows give "[a,b]".
				if (values.size() > 1)
					sb.append('[');
				for (Map<String, Object> val : values)
				{
					GeocodingInfo res = cls.getConstructor(GpsDataObjectValue.class).newInstance(new GpsDataObjectValue(val));
					if (sb.length() > 1)
						sb.append(',');
					sb.append(res.toJsonStr(GpsDataSerializationOptions.JSON2023));
				}
				if (values.size() > 1)
					sb.append(']');
				return sb.toString();
			}
			else
				return writeResultsCsv(values);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// The wrapped exception is not attached here; the row values are embedded in the
			// message instead.
			throw new FennetroRtException(ErrorCode.INTERNAL, "Failed to format result set of type " + cls.getSimpleName() + ", values=" + values.toString());
		}
	}

	/**
	 * Legacy output: one line per result map, with no header line.
	 */
	private String writeResultsCsv(List<Map<String, Object>> results)
	{
		StringBuilder strbld = new StringBuilder();
		for (Map<String, Object> entry : results)
		{
			if (strbld.length() > 0)
				strbld.append("\n");

			strbld.append(writeCsv(entry));
		}
		return strbld.toString();
	}

	/**
	 * Writes every non-null entry as a key/value pair, in the map's own iteration order, into a
	 * buffer that starts at 1024 characters.
	 */
	private String writeCsv(Map<String, Object> result)
	{
		CsvBuffer csv = new CsvBuffer(1024);
		for (Entry<String, Object> val : result.entrySet())
			if (val.getValue() != null)
				csv.append(val.getKey(), val.getValue().toString());
		return csv.toString();
	}
}
