package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;

/**
 * A KML Placemark: a feature with one geometry.
 */
public class KmlPlacemark extends KmlFeature {
	public KmlGeometry mGeometry;

	public KmlPlacemark() {
	}

	public KmlPlacemark(KmlGeometry geometry) {
		mGeometry = geometry;
	}

	@Override
	public boolean writeAsKML(Writer writer, boolean isDocument, KmlDocument kmlDocument) {
		try {
			writer.write("<Placemark" + (mId == null ? "" : " id=\"" + escape(mId) + "\"") + ">\n");
			writeCommonKML(writer);
			if (mGeometry != null) {
				mGeometry.writeAsKML(writer);
			}
			writer.write("</Placemark>\n");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** @return a GeoJSON Feature */
	@Override
	public JSONObject asGeoJSON(boolean isRoot) {
		JSONObject ret = new JSONObject();
		ret.put("type", "Feature");
		if (mId != null) ret.put("id", mId);
		ret.put("geometry", mGeometry == null ? JSONObject.NULL : mGeometry.asGeoJSON());
		ret.put("properties", propertiesAsGeoJSON());
		return ret;
	}

	@Override
	public KmlPlacemark clone() {
		KmlPlacemark p = (KmlPlacemark) super.clone();
		if (mGeometry != null) p.mGeometry = mGeometry.clone();
		return p;
	}
}
