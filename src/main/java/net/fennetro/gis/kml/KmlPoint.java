package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

/**
 * A point: mCoordinates holds one position.
 */
public class KmlPoint extends KmlGeometry {

	public KmlPoint() {
	}

	public KmlPoint(KmlGeoPoint position) {
		setPosition(position);
	}

	/** @param geoJson a GeoJSON Point, e.g. {"type":"Point","coordinates":[11.5,48.1]} */
	public KmlPoint(String geoJson) {
		JSONObject json = new JSONObject(geoJson);
		setPosition(parseGeoJSONPoint(json.getJSONArray("coordinates")));
	}

	public KmlGeoPoint getPosition() {
		return mCoordinates.isEmpty() ? null : mCoordinates.get(0);
	}

	public void setPosition(KmlGeoPoint position) {
		mCoordinates.clear();
		mCoordinates.add(position);
	}

	@Override
	public void writeAsKML(Writer writer) throws IOException {
		writer.write("<Point>\n");
		writeKMLCoordinates(writer, mCoordinates);
		writer.write("</Point>\n");
	}

	@Override
	public JSONObject asGeoJSON() {
		return geoJSON("Point", geoJSONPoint(getPosition()));
	}
}
