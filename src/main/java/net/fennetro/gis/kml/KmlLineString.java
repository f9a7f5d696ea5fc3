package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

/**
 * A line through the points of mCoordinates.
 */
public class KmlLineString extends KmlGeometry {

	@Override
	public void writeAsKML(Writer writer) throws IOException {
		writer.write("<LineString>\n");
		writeKMLCoordinates(writer, mCoordinates);
		writer.write("</LineString>\n");
	}

	@Override
	public JSONObject asGeoJSON() {
		return geoJSON("LineString", geoJSONPoints(mCoordinates));
	}
}
