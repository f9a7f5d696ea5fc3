package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geometry of a placemark: a list of coordinates, read and written as KML and GeoJSON.
 */
public abstract class KmlGeometry implements Cloneable {
	public String mId;
	public ArrayList<KmlGeoPoint> mCoordinates = new ArrayList<KmlGeoPoint>();

	/** Writes the geometry element. */
	public abstract void writeAsKML(Writer writer) throws IOException;

	/** @return a GeoJSON geometry object */
	public abstract JSONObject asGeoJSON();

	/** @return the box around all coordinates, null if there are none */
	public KmlBoundingBox getBounds() {
		return KmlBoundingBox.fromPoints(mCoordinates);
	}

	/** @return the mean of the coordinates, null if there are none */
	public KmlGeoPoint computeCentroid() {
		return mean(mCoordinates);
	}

	/**
	 * @return the point of this geometry nearest to the given position, null if there are no
	 *         coordinates
	 */
	public KmlGeoPoint computeSnapinPoint(double latitude, double longitude) {
		return snapToLine(mCoordinates, new KmlGeoPoint(latitude, longitude));
	}

	/** Transforms all coordinates, e.g. from EPSG 25832 to 4326. */
	public void reproject(int fromSRID, int toSRID) {
		for (KmlGeoPoint p : mCoordinates) {
			p.reproject(fromSRID, toSRID);
		}
	}

	/**
	 * @param geoJson a GeoJSON geometry, Feature or FeatureCollection (its first feature)
	 * @return the geometry, null for none or an unknown type
	 */
	public static KmlGeometry parseGeoJSON(String geoJson) {
		return parseGeoJSON(new JSONObject(geoJson));
	}

	public static KmlGeometry parseGeoJSON(JSONObject json) {
		if (json == null) return null;
		String type = json.optString("type", "");
		switch (type) {
			case "Feature":
				return parseGeoJSON(json.optJSONObject("geometry"));
			case "FeatureCollection": {
				JSONArray features = json.optJSONArray("features");
				return features == null || features.length() == 0 ? null : parseGeoJSON(features.optJSONObject(0));
			}
			case "Point":
				return new KmlPoint(parseGeoJSONPoint(json.getJSONArray("coordinates")));
			case "LineString": {
				KmlLineString ls = new KmlLineString();
				ls.mCoordinates = parseGeoJSONPoints(json.getJSONArray("coordinates"));
				return ls;
			}
			case "Polygon":
				return KmlPolygon.fromGeoJSONRings(json.getJSONArray("coordinates"));
			case "MultiPoint":
			case "MultiLineString":
			case "MultiPolygon": {
				KmlMultiGeometry multi = new KmlMultiGeometry();
				JSONArray parts = json.getJSONArray("coordinates");
				String single = type.substring("Multi".length());
				for (int i = 0; i < parts.length(); i++) {
					JSONObject part = new JSONObject();
					part.put("type", single);
					part.put("coordinates", parts.get(i));
					multi.addItem(parseGeoJSON(part));
				}
				return multi;
			}
			case "GeometryCollection": {
				KmlMultiGeometry multi = new KmlMultiGeometry();
				JSONArray geoms = json.getJSONArray("geometries");
				for (int i = 0; i < geoms.length(); i++) {
					KmlGeometry g = parseGeoJSON(geoms.getJSONObject(i));
					if (g != null) multi.addItem(g);
				}
				return multi;
			}
			default:
				return null;
		}
	}

	/** [lon, lat, alt] */
	static KmlGeoPoint parseGeoJSONPoint(JSONArray c) {
		return new KmlGeoPoint(c.getDouble(1), c.getDouble(0), c.length() > 2 ? c.getDouble(2) : 0.0);
	}

	static ArrayList<KmlGeoPoint> parseGeoJSONPoints(JSONArray arr) {
		ArrayList<KmlGeoPoint> ret = new ArrayList<KmlGeoPoint>(arr.length());
		for (int i = 0; i < arr.length(); i++) {
			ret.add(parseGeoJSONPoint(arr.getJSONArray(i)));
		}
		return ret;
	}

	static JSONArray geoJSONPoint(KmlGeoPoint p) {
		JSONArray c = new JSONArray();
		c.put(p.getLongitude());
		c.put(p.getLatitude());
		if (p.getAltitude() != 0.0) c.put(p.getAltitude());
		return c;
	}

	static JSONArray geoJSONPoints(List<KmlGeoPoint> points) {
		JSONArray arr = new JSONArray();
		for (KmlGeoPoint p : points) {
			arr.put(geoJSONPoint(p));
		}
		return arr;
	}

	static JSONObject geoJSON(String type, Object coordinates) {
		JSONObject ret = new JSONObject();
		ret.put("type", type);
		ret.put("coordinates", coordinates);
		return ret;
	}

	/** Writes "lon,lat,alt lon,lat,alt ..." as a coordinates element. */
	static void writeKMLCoordinates(Writer writer, List<KmlGeoPoint> points) throws IOException {
		writer.write("<coordinates>");
		for (KmlGeoPoint p : points) {
			writer.write(String.format(Locale.US, "%s,%s,%s ", p.getLongitude(), p.getLatitude(), p.getAltitude()));
		}
		writer.write("</coordinates>\n");
	}

	/** Reads "lon,lat[,alt]" tuples separated by white space. */
	static ArrayList<KmlGeoPoint> parseKMLCoordinates(String text) {
		ArrayList<KmlGeoPoint> ret = new ArrayList<KmlGeoPoint>();
		for (String tuple : text.trim().split("\\s+")) {
			if (tuple.isEmpty()) continue;
			String[] c = tuple.split(",");
			if (c.length < 2) continue;
			ret.add(new KmlGeoPoint(Double.parseDouble(c[1]), Double.parseDouble(c[0]), c.length > 2 ? Double.parseDouble(c[2]) : 0.0));
		}
		return ret;
	}

	static KmlGeoPoint mean(List<KmlGeoPoint> points) {
		if (points == null || points.isEmpty()) return null;
		double lat = 0, lon = 0;
		for (KmlGeoPoint p : points) {
			lat += p.getLatitude();
			lon += p.getLongitude();
		}
		return new KmlGeoPoint(lat / points.size(), lon / points.size());
	}

	/** @return the point of the polyline nearest to target, null for no points */
	static KmlGeoPoint snapToLine(List<KmlGeoPoint> points, KmlGeoPoint target) {
		if (points == null || points.isEmpty()) return null;
		if (points.size() == 1) return points.get(0);
		KmlGeoPoint best = null;
		double bestDist = Double.MAX_VALUE;
		for (int i = 1; i < points.size(); i++) {
			KmlGeoPoint p = target.closestPointOnLine(points.get(i - 1), points.get(i));
			double d = p.distanceToAsDouble(target);
			if (d < bestDist) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	static ArrayList<KmlGeoPoint> clonePoints(List<KmlGeoPoint> points) {
		if (points == null) return null;
		ArrayList<KmlGeoPoint> ret = new ArrayList<KmlGeoPoint>(points.size());
		for (KmlGeoPoint p : points) {
			ret.add(p.clone());
		}
		return ret;
	}

	@Override
	public KmlGeometry clone() {
		try {
			KmlGeometry g = (KmlGeometry) super.clone();
			g.mCoordinates = clonePoints(mCoordinates);
			return g;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
