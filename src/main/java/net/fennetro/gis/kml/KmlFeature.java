package net.fennetro.gis.kml;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Common part of KML placemarks and folders: id, name, description, visibility, style id and
 * extended data.
 */
public abstract class KmlFeature implements Cloneable {
	public String mId;
	public String mName;
	public String mDescription;
	public boolean mVisibility = true;
	public boolean mOpen = true;
	/** Id of the style in the KmlDocument, may be null. */
	public String mStyle;
	/** Values of the extended data; a value parsed from KML is a String. */
	protected LinkedHashMap<String, Object> mExtendedData = new LinkedHashMap<String, Object>();

	/** @return the extended data itself, never null; changes go into the feature */
	public Map<String, Object> getExtendedData() {
		return mExtendedData;
	}

	public Object getExtendedData(String name) {
		return mExtendedData.get(name);
	}

	/** @return the value as text, null if absent */
	public String getExtendedDataStr(String name) {
		Object o = mExtendedData.get(name);
		return o == null ? null : o.toString();
	}

	/** @return a copy with each value as text */
	public Map<String, String> getExtendedDataAsStrings() {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : mExtendedData.entrySet()) {
			ret.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}
		return ret;
	}

	public boolean hasExtendedData(String name) {
		return mExtendedData.containsKey(name);
	}

	/** A null value removes the entry. */
	public void setExtendedData(String name, Object value) {
		if (value == null) {
			mExtendedData.remove(name);
		} else {
			mExtendedData.put(name, value);
		}
	}

	/** Adds all entries; null values are left out. */
	public void setExtendedData(Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			setExtendedData(e.getKey(), e.getValue());
		}
	}

	/**
	 * Writes this feature as KML.
	 * @param isDocument if true a folder is written as the Document element, with the styles of kmlDocument
	 * @param kmlDocument the document holding the styles, may be null
	 */
	public abstract boolean writeAsKML(Writer writer, boolean isDocument, KmlDocument kmlDocument);

	/** @return a GeoJSON Feature or FeatureCollection, null if there is nothing to write */
	public abstract JSONObject asGeoJSON(boolean isRoot);

	protected void writeCommonKML(Writer writer) throws IOException {
		if (mName != null) writer.write("<name>" + escape(mName) + "</name>\n");
		if (mDescription != null) writer.write("<description>" + escape(mDescription) + "</description>\n");
		if (!mVisibility) writer.write("<visibility>0</visibility>\n");
		if (mStyle != null) writer.write("<styleUrl>#" + escape(mStyle) + "</styleUrl>\n");
		if (!mExtendedData.isEmpty()) {
			writer.write("<ExtendedData>\n");
			for (Map.Entry<String, Object> e : mExtendedData.entrySet()) {
				writer.write("<Data name=\"" + escape(e.getKey()) + "\"><value>" + escape(String.valueOf(e.getValue())) + "</value></Data>\n");
			}
			writer.write("</ExtendedData>\n");
		}
	}

	/** @return the properties of a GeoJSON feature: the extended data, name and description */
	protected JSONObject propertiesAsGeoJSON() {
		JSONObject props = new JSONObject();
		for (Map.Entry<String, Object> e : mExtendedData.entrySet()) {
			props.put(e.getKey(), e.getValue());
		}
		if (mName != null && !props.has("name")) props.put("name", mName);
		if (mDescription != null && !props.has("description")) props.put("description", mDescription);
		return props;
	}

	@SuppressWarnings("unchecked")
	@Override
	public KmlFeature clone() {
		try {
			KmlFeature f = (KmlFeature) super.clone();
			f.mExtendedData = (LinkedHashMap<String, Object>) mExtendedData.clone();
			return f;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Escapes the XML special characters of a text. */
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
