/*
 * Serves map data to mapsforge from a PostGIS SQL query instead of a map file. readMapData opens a
 * JDBC connection for each tile at or above minZoom. It wraps the configured query in a
 * bounding-box test for the tile and passes it to execSqlCached. That method turns each row into
 * GeoJSON geometry plus tags and keeps the parsed rows in a 50-entry LRU cache keyed by the full
 * SQL text. readQuery then converts the rows into points of interest and ways, skipping rows that
 * a FilteredTile rejects.
 */
package net.fennetro.gisserver.MapsForgeExtensions;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.LRUCache;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PoiWayBundle;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

public class PostGisMapFileAdapter extends MapDataStore {
	private String connectString;
	private String query;
	private int minZoom;
	/**
	 * Keyed by the full SQL text, including the tile envelope, so only a repeat of the same tile
	 * bounds hits the cache; every access locks the cache object itself.
	 */
	private LRUCache<String, ArrayList<GeoObj>> queryCache = new LRUCache<String, ArrayList<GeoObj>>(50);
	
	static {
		try {
			// Registers the PostgreSQL JDBC driver with DriverManager; if the class is missing,
			// only a stack trace is printed.
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 		
	}
	
	public PostGisMapFileAdapter(String connectString,String query,int minZoom) {
		// the connect string may carry credentials, so it is not logged
		System.out.println("Created Postgis map file: "+query);
		this.connectString=connectString;
		this.query=query;
		this.minZoom=minZoom;
	}
	
	@Override
	public BoundingBox boundingBox() {
		// Reports the whole world as its extent; together with the supports methods below, which
		// all return true, mapsforge may request any tile from this store.
		return new BoundingBox(-90,-180,90,180);
	}
	@Override
	public void close() {}

	@Override
	public long getDataTimestamp(Tile tile) {
		// Every tile has the same timestamp of 0.
		return 0;
	}

	private LatLong convCoord(JSONArray c) {
		// GeoJSON orders a position as [longitude, latitude] while LatLong takes latitude first,
		// so the indices are swapped; e.g. [9.5, 48.5] becomes latitude 48.5, longitude 9.5.
		return new LatLong(c.getDouble(1), c.getDouble(0));
	}
	
	private LatLong[] convCoords(JSONArray c) {
		LatLong[] ll = new LatLong[c.length()];
		for(int k = 0; k < c.length();k++)
			ll[k] = convCoord(c.getJSONArray(k));
		return ll;
	}

	/**
	 * One parsed item: its geometry as GeoJSON, an optional label point and the tags gathered from
	 * the remaining columns.
	 */
	class GeoObj {
		public JSONObject geomJson,labelPos;
		public List<Tag> tags = new ArrayList<Tag>();
	}
	private ArrayList<GeoObj> execSqlCached(Connection conn,String query) throws SQLException {
		ArrayList<GeoObj> items = null;
		// The lock is released while the query runs, so two threads may run the same query; the
		// later put replaces the earlier list.
		synchronized(queryCache) {
			if (queryCache.containsKey(query))
				return queryCache.get(query);
		}
		ResultSet rs = conn.createStatement().executeQuery(query);
		items = new ArrayList<PostGisMapFileAdapter.GeoObj>();
		while(rs.next()) {
			GeoObj gobj = new GeoObj();
			gobj.geomJson = new JSONObject(rs.getString("geomJson"));
			gobj.labelPos = new JSONObject(rs.getString("labelPos"));
			ResultSetMetaData md = rs.getMetaData();
			
			for(int i = 2; i <= md.getColumnCount(); i++) {
				String cn = md.getColumnLabel(i);				
				// PostgreSQL folds the unquoted aliases geomJson and labelPos to lower case, so
				// this skips the generated columns and the geometry column instead of turning them
				// into tags.
				if ("geom".equals(cn) || "geomjson".equals(cn) || "labelpos".equals(cn))
					continue;
				String val = rs.getString(i);				
				if ("tags".equals(cn)) {
					try {
						// hstore text ("k"=>"v", ...) is turned into a JSON object
						String jsonVal = val;
						if (val.trim().startsWith("{") == false)
							jsonVal = ("{"+val+"}").replace("\"=>\"", "\":\"");
						JSONObject jo = new JSONObject(jsonVal);
						for(String k : jo.keySet()) {
							Object jv = jo.get(k);
							if (jv==null)
								continue;
							gobj.tags.add(new Tag(k,""+jv));
						}
						// On success the column is fully handled, so the raw string is not added
						// as a tag as well.
						continue;
					} catch(Throwable e) {
						// not parseable, the raw value is used as a single tag
					}
				}
				if (val==null)
					continue;
				gobj.tags.add(new Tag(cn, val));
			}
			
			// Each member of a GeometryCollection becomes its own item that shares this row's tag
			// list and has no label point.
			if (gobj.geomJson.optString("type","").equals("GeometryCollection")) {
				JSONArray geometries = gobj.geomJson.getJSONArray("geometries");
				for(int i = 0; i < geometries.length();i++) {
					GeoObj g2 = new GeoObj();
					g2.geomJson = geometries.getJSONObject(i);
					g2.tags = gobj.tags;
					g2.labelPos = null;
					items.add(g2);
				}
			} else
				items.add(gobj);
		}
		synchronized(queryCache) {
			queryCache.put(query, items);
		}
		return items;
	}
	
	private MapReadResult readQuery(Connection conn,String query,Tile tile) throws SQLException {
		BoundingBox bb = tile.getBoundingBox();
		// The tile's bounds as a PostGIS envelope in WGS84, e.g.
		// ST_MakeEnvelope(9.0,48.0,9.5,48.5,4326).
		String env = "ST_MakeEnvelope("+bb.minLongitude+","+bb.minLatitude+","+bb.maxLongitude+","+bb.maxLatitude+",4326)";
		
		// The configured query runs as a subselect and must expose a column named geom; the outer
		// select puts its GeoJSON and a point-on-surface label position before all of the
		// subselect's columns.
		String fullquery = "SELECT ST_AsGeoJSON(geom) AS geomJson, ST_AsGeoJSON(ST_PointOnSurface(geom)) AS labelPos, * FROM ("+query+") AS sub WHERE !bbox_cond!";
		// The placeholders are filled in two steps, which yields WHERE geom &&
		// ST_MakeEnvelope(...), the PostGIS bounding-box overlap test.
		fullquery = fullquery.replace("!bbox_cond!", "geom && !bbox!");
		fullquery = fullquery.replace("!bbox!", env);
		
		ArrayList<GeoObj> items = execSqlCached(conn, fullquery);
		FilteredTile optFilteredTile = null;
		if (tile instanceof FilteredTile)
			optFilteredTile = (FilteredTile)tile;
		List<PointOfInterest> poi = new ArrayList<PointOfInterest>();
		List<Way> ways = new ArrayList<Way>();
		for(GeoObj g : items) {
			if (optFilteredTile!=null && !optFilteredTile.matchesFilter(g.tags))
				continue;
			JSONObject geomRecord = g.geomJson;
			String dbtype = geomRecord.getString("type");
			JSONArray ja = geomRecord.getJSONArray("coordinates");
			
			LatLong labelPoint = null;
			// A parsed GeoJSON point has exactly the two keys type and coordinates; any other
			// shape leaves labelPoint null.
			if (g.labelPos!=null && g.labelPos.length()==2) {
				JSONArray ll = g.labelPos.getJSONArray("coordinates");
				labelPoint = new LatLong(ll.getDouble(1),ll.getDouble(0));
			}
				
			if ("Point".equals(dbtype)) {
				LatLong e = new LatLong(ja.getDouble(1),ja.getDouble(0));
				// Every point and way built here is placed on layer 5.
				poi.add(new PointOfInterest((byte)5, g.tags, e)); 
			} else if ("Polygon".equals(dbtype)) {
				// Creates LatLong[n][0] and replaces each slot with one ring, in the GeoJSON
				// order: the outer boundary first, then any holes.
				LatLong[][] outerRing = (LatLong[][]) Array.newInstance(LatLong.class, ja.length(), 0);
				for (int k = 0;k < ja.length(); k++) {
					outerRing[k] = convCoords(ja.getJSONArray(k));
				}
				ways.add(new Way((byte)5, g.tags, outerRing, labelPoint)); 
			} else if ("LineString".equals(dbtype)) {
				// A line becomes a way with a single coordinate list and no label position.
				LatLong[][] c = (LatLong[][]) Array.newInstance(LatLong.class, 1, 0);
				c[0] = convCoords(ja);
				ways.add(new Way((byte)5, g.tags, c, null)); 
			} else if ("MultiLineString".equals(dbtype)) {
				// Each part of a MultiLineString becomes its own way with the same tags.
				for(int f = 0; f < ja.length();f++) {
					JSONArray jaPath = ja.getJSONArray(f);
					LatLong[][] c = (LatLong[][]) Array.newInstance(LatLong.class, 1, 0);
					c[0] = convCoords(jaPath);
					ways.add(new Way((byte)5, g.tags, c, null)); 
				}
			} else if ("MultiPolygon".equals(dbtype)) {
				// Each member polygon becomes a separate way, with its rings converted as in the
				// Polygon case.
				for(int f = 0; f < ja.length();f++) {
					JSONArray jaPath = ja.getJSONArray(f);
					LatLong[][] c = (LatLong[][]) Array.newInstance(LatLong.class, jaPath.length(), 0);
					for(int fi=0;fi < jaPath.length();fi++)
						c[fi] = convCoords(jaPath.getJSONArray(fi));
					LatLong labelPos = null;
					if (ja.length()==1) //for only 1 poly in mi poly try using labelPos
						labelPos = labelPoint;
					ways.add(new Way((byte)5, g.tags, c, labelPos)); 
				}				
			} else {
				// Any other geometry type, such as MultiPoint, is only logged and skipped.
				System.out.println("Unknown geom type: "+dbtype);
			}
		}		
	
		PoiWayBundle bundle = new PoiWayBundle(poi, ways); 
		MapReadResult result = new MapReadResult();
		result.add(bundle);
		return result;
	}
	
	@Override
	public MapReadResult readMapData(Tile tile) {
		MapReadResult result = new MapReadResult();
		
		// Below minZoom the empty result is returned without touching the database.
		if (tile.zoomLevel>=minZoom) {
			Connection co = null;
			
			try {
				// Opens a new connection for each tile and closes it in the finally block; any
				// failure is printed and leaves the result empty.
				co = DriverManager.getConnection(connectString);
				result = readQuery(co,query,tile);
			} catch(Throwable t) {
				t.printStackTrace();
			} finally {
				if (co!=null)
					try { co.close(); } catch (Throwable e2) { e2.printStackTrace(); }
			}
		}					
		return result;
	}

	@Override
	public MapReadResult readPoiData(Tile tile) {
		// This store supplies no separate POI data, so callers get null.
		return null;
	}

	@Override
	public LatLong startPosition() {
		// The start position and zoom are fixed and do not depend on the query's data.
		return new LatLong(48.5, 9.5);
	}

	@Override
	public Byte startZoomLevel() {
		return (byte)6;
	}

	@Override
	public boolean supportsArea(BoundingBox b, byte zoomLevel) {
		return true;
	}

	@Override
	public boolean supportsFullArea(BoundingBox b, byte zoomLevel) {
		return true;
	}

	@Override
	public boolean supportsFullTile(Tile t) {
		return true;
	}

	@Override
	public boolean supportsTile(Tile t) {
		return true;
	}
	
}
