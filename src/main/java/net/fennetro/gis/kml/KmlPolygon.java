package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A polygon: mCoordinates is the outer ring, mHoles the inner rings.
 */
public class KmlPolygon extends KmlGeometry {
	public ArrayList<ArrayList<KmlGeoPoint>> mHoles = new ArrayList<ArrayList<KmlGeoPoint>>();

	static KmlPolygon fromGeoJSONRings(JSONArray rings) {
		KmlPolygon poly = new KmlPolygon();
		for (int i = 0; i < rings.length(); i++) {
			ArrayList<KmlGeoPoint> ring = parseGeoJSONPoints(rings.getJSONArray(i));
			if (i == 0) poly.mCoordinates = ring;
			else poly.mHoles.add(ring);
		}
		return poly;
	}

	/**
	 * @return the position itself when it lies inside the polygon, else the nearest point of the
	 *         outer ring
	 */
	@Override
	public KmlGeoPoint computeSnapinPoint(double latitude, double longitude) {
		if (contains(latitude, longitude)) {
			return new KmlGeoPoint(latitude, longitude);
		}
		return super.computeSnapinPoint(latitude, longitude);
	}

	/** Even-odd test on the outer ring and the holes, in plain degree space. */
	public boolean contains(double latitude, double longitude) {
		boolean inside = inRing(mCoordinates, latitude, longitude);
		if (mHoles != null) {
			for (ArrayList<KmlGeoPoint> hole : mHoles) {
				if (inRing(hole, latitude, longitude)) inside = false;
			}
		}
		return inside;
	}

	private static boolean inRing(ArrayList<KmlGeoPoint> ring, double lat, double lon) {
		boolean in = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			double yi = ring.get(i).getLatitude(), xi = ring.get(i).getLongitude();
			double yj = ring.get(j).getLatitude(), xj = ring.get(j).getLongitude();
			if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}

	@Override
	public void reproject(int fromSRID, int toSRID) {
		super.reproject(fromSRID, toSRID);
		if (mHoles != null) {
			for (ArrayList<KmlGeoPoint> hole : mHoles) {
				for (KmlGeoPoint p : hole) {
					p.reproject(fromSRID, toSRID);
				}
			}
		}
	}

	@Override
	public void writeAsKML(Writer writer) throws IOException {
		writer.write("<Polygon>\n<outerBoundaryIs><LinearRing>\n");
		writeKMLCoordinates(writer, mCoordinates);
		writer.write("</LinearRing></outerBoundaryIs>\n");
		if (mHoles != null) {
			for (ArrayList<KmlGeoPoint> hole : mHoles) {
				writer.write("<innerBoundaryIs><LinearRing>\n");
				writeKMLCoordinates(writer, hole);
				writer.write("</LinearRing></innerBoundaryIs>\n");
			}
		}
		writer.write("</Polygon>\n");
	}

	@Override
	public JSONObject asGeoJSON() {
		JSONArray rings = new JSONArray();
		rings.put(geoJSONPoints(mCoordinates));
		if (mHoles != null) {
			for (ArrayList<KmlGeoPoint> hole : mHoles) {
				rings.put(geoJSONPoints(hole));
			}
		}
		return geoJSON("Polygon", rings);
	}

	@Override
	public KmlPolygon clone() {
		KmlPolygon p = (KmlPolygon) super.clone();
		if (mHoles != null) {
			p.mHoles = new ArrayList<ArrayList<KmlGeoPoint>>();
			for (ArrayList<KmlGeoPoint> hole : mHoles) {
				p.mHoles.add(clonePoints(hole));
			}
		}
		return p;
	}
}
