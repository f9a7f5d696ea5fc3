/*
 * Wraps one map feature found near a query coordinate, either a point of interest or a way, and
 * ranks it by a cheap planar distance computed in the constructor. compareTo orders results by
 * that approximate distance. The precise distance, the closest point on the feature and the offset
 * along it come from one spatial SQL query run in the UTM zone of the query point. The first
 * getter that needs them triggers the query, and its results are kept in fields.
 */
package net.fennetro.android.offlinetiles.geocoding;

import java.sql.ResultSet;
import java.util.List;

import net.fennetro.android.CrashReportSenderFennetro;
import net.fennetro.android.db.DBManager2;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.jdbc.DbUtil;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

public class FileQueryResult implements Comparable<FileQueryResult> {

	private double offsetM;

	/**
	 * Double.MAX_VALUE marks the precise values as not yet computed; if the query returns no row
	 * the marker stays, and each later getter reruns the query.
	 */
	private double preciseDistFromQuery = Double.MAX_VALUE;
	private double approxDistFromQuery;
	
	private LatLong queryxy;
	
	private LatLong pointPos;
	private boolean isClosed;
	
	private List<Tag> tags;

	
	private LatLong snapinPoint;
	private LatLong[][] wayCoords;
	

	
	
	public FileQueryResult(double lat, double lng, PointOfInterest poi) {

		this.queryxy = new LatLong(lat, lng);
		pointPos = poi.position;
		isClosed = false;
		// distanceApprox takes x before y, so longitude is passed first.
		approxDistFromQuery = distanceApprox(queryxy.longitude, queryxy.latitude, pointPos.longitude, pointPos.latitude);
		isClosed = false;
		tags = poi.tags;

		// For a point, the snap-in point is the point itself until the precise query replaces it.
		snapinPoint = pointPos;
		
	}

	public FileQueryResult(double lat, double lng, Way way) {
		queryxy = new LatLong(lat, lng);
		tags = way.tags;
		// Only the first ring of the way decides closedness and the approximate distance; further
		// rings matter only for the polygon GeoJSON.
		isClosed = LatLongUtils.isClosedWay(way.latLongs[0]);
		wayCoords = way.latLongs;// could do MBRCheck here
		if (isClosed) {
			// A closed way ranks at 0 when it contains the query point and at Double.MAX_VALUE
			// otherwise, so containing polygons sort first and outside ones last.
			if (LatLongUtils.contains(way.latLongs[0], new LatLong(lat, lng))) {
				approxDistFromQuery = 0;
			} else {
				approxDistFromQuery = Double.MAX_VALUE;
			}
		} else {
			approxDistFromQuery = Double.MAX_VALUE;
			// Takes the minimum over consecutive vertex pairs; a way with fewer than two points
			// keeps Double.MAX_VALUE.
			for (int i=1;i<wayCoords[0].length;i++) {
				double dist=distanceLineSegment(wayCoords[0][i-1],wayCoords[0][i],queryxy);
				if (dist<approxDistFromQuery) {
					approxDistFromQuery=dist;
				}
			}
		}
	}
	
	

	/**
	 * Treats degrees of longitude and latitude as equal and scales by 111128 meters per degree;
	 * for example, dx 0.001 and dy 0 give about 111.1 m.
	 */
	private double distanceApprox(double x1,double y1,double x2,double y2) {
		double dx=x1-x2;
		double dy=y1-y2;
		return Math.sqrt(dx*dx+dy*dy)*111128;
	}

	/**
	 * Distance from b to segment a1-a2: if b lies past a2 or before a1, it is the distance to that
	 * endpoint; otherwise it is the perpendicular distance.
	 */
	private double distanceLineSegment(LatLong a1,LatLong a2,LatLong b) {
		double LineMag=distanceApprox(a1.longitude,a1.latitude, a2.longitude,a2.latitude);
		if (LineMag == 0) 
			return distanceApprox(a1.longitude,a1.latitude, b.longitude, b.latitude);
		 
		// cross divided by the segment length in degrees is the perpendicular distance in degrees.
		// LineMag is already scaled by 111128, so multiplying by 111128 twice turns the result
		// into meters. Example with a1=(0,0), a2=(0.001,0), b=(0.0005,0.001) as lon/lat: cross is
		// 1e-6, LineMag is 111.128 and u is 111.128 m.
		double u = cross(a1, a2, b)/LineMag*111128*111128;
		
		// A positive dot(a1,a2,b) means b lies beyond a2 along the segment direction; a positive
		// dot(a2,a1,b) means b lies before a1.
		if (dot(a1, a2, b)>0) {
			return distanceApprox(a2.longitude, a2.latitude, b.longitude,b.latitude);	
		} else if (dot(a2, a1, b)>0) {
			return distanceApprox(a1.longitude, a1.latitude, b.longitude,b.latitude);
		} else {
		
			return Math.abs(u);		 
		}
	}
	
	private double dot(LatLong p1,LatLong p2,LatLong p3) {
		return (p2.longitude-p1.longitude)*(p3.longitude-p2.longitude)+(p2.latitude-p1.latitude)*(p3.latitude-p2.latitude);
	}

	private double cross(LatLong p1,LatLong p2,LatLong p3) {
		return (p2.longitude-p1.longitude)*(p3.latitude-p1.latitude)-(p2.latitude-p1.latitude)*(p3.longitude-p1.longitude);	
	}
	
	
	
	public double getDistApprox() {
		return approxDistFromQuery;
	}
	
	public boolean isClosed() {
		return isClosed;
	}
	
	public List<Tag> getTags() {
		return tags;
	}

	public boolean isPoint() {
		return pointPos != null;
	}

	public boolean isLine() {
		return (wayCoords != null && !isClosed());
	}
	

	public boolean isPolygon() {
		return (wayCoords != null && isClosed());
	}
	
	@Override
	public int compareTo(FileQueryResult o) {
		// Only the approximate distance orders results, so sorting never triggers the SQL query.
		return Double.compare(approxDistFromQuery, o.approxDistFromQuery);
	}
	
	public boolean isSlowComputationDone() {
		return preciseDistFromQuery != Double.MAX_VALUE;
	}
	
	public double getDistPrecise() {
		if (!isSlowComputationDone())
			performSlowComputation();
		return preciseDistFromQuery;
	}
	
	public LatLong getSnapinPoint() {
		if (!isSlowComputationDone())
			performSlowComputation();
		return snapinPoint;
	}
	
	public double getOffsetM() {
		if (!isSlowComputationDone())
			performSlowComputation();
		return offsetM;
	}

	
	private void performSlowComputation() {
		DBManager2.getInstance().getDBClient().execNoThrow(con -> {
			try {
				// The UTM zone is chosen from the query point, so Distance and ST_Length come out
				// in that projection's units.
				int utmEpsg = CoordTransformation.determineBestUtmEPSG(queryxy.longitude, queryxy.latitude); 
				
				
				
				JSONObject geomgeojson = new JSONObject();
				// Points become a Point, open ways a LineString of the first ring, and closed ways
				// a Polygon of all rings.
				if (isPoint()) {
					geomgeojson.put("type", "Point");
					geomgeojson.put("coordinates", coordToJson(pointPos));				
				} else if (isLine()) {
					geomgeojson.put("type", "LineString");
					geomgeojson.put("coordinates", coordListToJson(wayCoords[0]));					
				} else {
					geomgeojson.put("type", "Polygon");
					geomgeojson.put("coordinates", coordMultiListToJson(wayCoords));											
				}
				
				// Parameter order must match the placeholders: longitude, latitude, target EPSG,
				// GeoJSON text, target EPSG. 4326 is WGS84 longitude/latitude.
				ResultSet rs = DbUtil.queryForResultSet(CrashReportSenderFennetro.instance(), con.db(), 
						"WITH input AS (" + 
						"    SELECT Transform(MakePoint(?, ?, 4326), ?) AS queryxy, " + 
						"          Transform(SetSRID(GeomFromGeoJSON(?), 4326), ?) AS geom" + 
						")" + 
						"SELECT " + 
						"  Distance(input.queryxy, input.geom) AS dist," + 
						"  AsGeoJSON(Transform(ClosestPoint(input.geom, input.queryxy), 4326)) AS closest," + 
						"  ST_Length(Line_Substring(input.geom, 0.0, Line_Locate_Point(input.geom, input.queryxy))) AS offsetM" + 
						" FROM input",
						queryxy.longitude, queryxy.latitude, utmEpsg, geomgeojson.toString(), utmEpsg);
				if (rs.next()) {
					preciseDistFromQuery = rs.getDouble(1);
					
					JSONObject closestJson = new JSONObject(rs.getString(2));
					JSONArray closestCoords = closestJson.getJSONArray("coordinates");
					// GeoJSON stores longitude first, so index 1 is latitude and index 0 is
					// longitude.
					snapinPoint = new LatLong(closestCoords.getDouble(1), closestCoords.getDouble(0));
					
					// The length from the start of the geometry to the spot nearest the query
					// point.
					offsetM = rs.getDouble(3);
				}
			} catch (Throwable t) {
				// Any failure, including JSON parsing, is rethrown as an internal
				// FennetroRtException.
				t.printStackTrace();
				throw new FennetroRtException(ErrorCode.INTERNAL, "Failed to perform precise reverse geocoding");
			}
			return null;
		});
	}

	/**
	 * Emits [longitude, latitude] in GeoJSON order.
	 */
	private JSONArray coordToJson(LatLong p) throws JSONException {
		JSONArray ret = new JSONArray();
		ret.put(p.longitude);
		ret.put(p.latitude);
		return ret;
	}
	
	private JSONArray coordListToJson(LatLong[] ps) throws JSONException {
		JSONArray ret = new JSONArray();
		for (LatLong p : ps) {
			ret.put(coordToJson(p));
		}
		return ret;
	}
	private JSONArray coordMultiListToJson(LatLong[][] pss) throws JSONException {
		JSONArray ret = new JSONArray();
		for (LatLong[] ps : pss) {
			ret.put(coordListToJson(ps));
		}
		return ret;
	}
}
