package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of geometries; mCoordinates is not used.
 */
public class KmlMultiGeometry extends KmlGeometry {
	public ArrayList<KmlGeometry> mItems = new ArrayList<KmlGeometry>();

	public void addItem(KmlGeometry item) {
		mItems.add(item);
	}

	@Override
	public KmlBoundingBox getBounds() {
		KmlBoundingBox ret = null;
		for (KmlGeometry item : mItems) {
			KmlBoundingBox b = item.getBounds();
			if (b == null) continue;
			if (ret == null) ret = b.clone();
			else ret.merge(b);
		}
		return ret;
	}

	/** @return the mean of the centroids of the items */
	@Override
	public KmlGeoPoint computeCentroid() {
		ArrayList<KmlGeoPoint> centroids = new ArrayList<KmlGeoPoint>();
		for (KmlGeometry item : mItems) {
			KmlGeoPoint c = item.computeCentroid();
			if (c != null) centroids.add(c);
		}
		return mean(centroids);
	}

	@Override
	public KmlGeoPoint computeSnapinPoint(double latitude, double longitude) {
		KmlGeoPoint target = new KmlGeoPoint(latitude, longitude);
		KmlGeoPoint best = null;
		for (KmlGeometry item : mItems) {
			KmlGeoPoint p = item.computeSnapinPoint(latitude, longitude);
			if (p != null && (best == null || p.distanceToAsDouble(target) < best.distanceToAsDouble(target))) {
				best = p;
			}
		}
		return best;
	}

	@Override
	public void reproject(int fromSRID, int toSRID) {
		for (KmlGeometry item : mItems) {
			item.reproject(fromSRID, toSRID);
		}
	}

	@Override
	public void writeAsKML(Writer writer) throws IOException {
		writer.write("<MultiGeometry>\n");
		for (KmlGeometry item : mItems) {
			item.writeAsKML(writer);
		}
		writer.write("</MultiGeometry>\n");
	}

	@Override
	public JSONObject asGeoJSON() {
		JSONArray geoms = new JSONArray();
		for (KmlGeometry item : mItems) {
			geoms.put(item.asGeoJSON());
		}
		JSONObject ret = new JSONObject();
		ret.put("type", "GeometryCollection");
		ret.put("geometries", geoms);
		return ret;
	}

	@Override
	public KmlMultiGeometry clone() {
		KmlMultiGeometry m = (KmlMultiGeometry) super.clone();
		m.mItems = new ArrayList<KmlGeometry>();
		for (KmlGeometry item : mItems) {
			m.mItems.add(item.clone());
		}
		return m;
	}
}
