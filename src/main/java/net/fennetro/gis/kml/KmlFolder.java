package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A KML Folder or Document: a list of features.
 */
public class KmlFolder extends KmlFeature {
	public ArrayList<KmlFeature> mItems = new ArrayList<KmlFeature>();

	public void add(KmlFeature item) {
		mItems.add(item);
	}

	@Override
	public boolean writeAsKML(Writer writer, boolean isDocument, KmlDocument kmlDocument) {
		try {
			String tag = isDocument ? "Document" : "Folder";
			writer.write("<" + tag + (mId == null ? "" : " id=\"" + escape(mId) + "\"") + ">\n");
			writeCommonKML(writer);
			if (isDocument && kmlDocument != null) {
				for (StyleSelector style : kmlDocument.getStyles().values()) {
					style.writeAsKML(writer);
				}
			}
			for (KmlFeature item : mItems) {
				item.writeAsKML(writer, false, kmlDocument);
			}
			writer.write("</" + tag + ">\n");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** @return a FeatureCollection of all placemarks below this folder */
	@Override
	public JSONObject asGeoJSON(boolean isRoot) {
		JSONArray features = new JSONArray();
		collect(this, features);
		JSONObject ret = new JSONObject();
		ret.put("type", "FeatureCollection");
		ret.put("features", features);
		return ret;
	}

	private static void collect(KmlFolder folder, JSONArray features) {
		for (KmlFeature item : folder.mItems) {
			if (item instanceof KmlFolder) {
				collect((KmlFolder) item, features);
			} else {
				JSONObject f = item.asGeoJSON(false);
				if (f != null) features.put(f);
			}
		}
	}

	@Override
	public KmlFolder clone() {
		KmlFolder f = (KmlFolder) super.clone();
		f.mItems = new ArrayList<KmlFeature>();
		for (KmlFeature item : mItems) {
			f.mItems.add(item.clone());
		}
		return f;
	}
}
