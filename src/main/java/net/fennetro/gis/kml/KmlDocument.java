package net.fennetro.gis.kml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.fennetro.geocoding.GeocodingFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A KML document: the features below mKmlRoot and the styles they refer to by id. It is read
 * from KML, KMZ or GeoJSON and written as GeoJSON; features write themselves as KML.
 */
public class KmlDocument {
	private static Logger log = LoggerFactory.getLogger(KmlDocument.class.getName());

	public KmlFolder mKmlRoot = new KmlFolder();
	private LinkedHashMap<String, StyleSelector> mStyles = new LinkedHashMap<String, StyleSelector>();
	private int generatedStyleIds = 0;

	/** @param styleId with or without a leading '#' */
	public Style getStyle(String styleId) {
		if (styleId == null) return null;
		StyleSelector s = mStyles.get(styleId.startsWith("#") ? styleId.substring(1) : styleId);
		return s instanceof Style ? (Style) s : null;
	}

	public LinkedHashMap<String, StyleSelector> getStyles() {
		return mStyles;
	}

	public void putStyle(String styleId, StyleSelector style) {
		mStyles.put(styleId, style);
	}

	/** @return all placemarks below the root, folders flattened, in document order */
	public ArrayList<KmlPlacemark> extractAllPlacemarks() {
		ArrayList<KmlPlacemark> ret = new ArrayList<KmlPlacemark>();
		collectPlacemarks(mKmlRoot, ret);
		return ret;
	}

	private static void collectPlacemarks(KmlFolder folder, ArrayList<KmlPlacemark> ret) {
		for (KmlFeature f : folder.mItems) {
			if (f instanceof KmlPlacemark) ret.add((KmlPlacemark) f);
			else if (f instanceof KmlFolder) collectPlacemarks((KmlFolder) f, ret);
		}
	}

	/**
	 * Clamps all positions to the valid Web Mercator range and drops the geometries that cannot be
	 * drawn (no point, a line with less than 2 or a polygon with less than 3 points): their
	 * placemark keeps a null geometry.
	 * @return all placemarks, as extractAllPlacemarks
	 */
	public ArrayList<KmlPlacemark> sanitizeGeometries() {
		ArrayList<KmlPlacemark> ret = extractAllPlacemarks();
		for (KmlPlacemark p : ret) {
			p.mGeometry = sanitize(p.mGeometry);
		}
		return ret;
	}

	private static KmlGeometry sanitize(KmlGeometry g) {
		if (g == null) return null;
		if (g instanceof KmlMultiGeometry) {
			KmlMultiGeometry m = (KmlMultiGeometry) g;
			ArrayList<KmlGeometry> items = new ArrayList<KmlGeometry>();
			for (KmlGeometry item : m.mItems) {
				KmlGeometry s = sanitize(item);
				if (s != null) items.add(s);
			}
			m.mItems = items;
			return items.isEmpty() ? null : m;
		}
		if (g.mCoordinates == null) return null;
		for (KmlGeoPoint p : g.mCoordinates) {
			p.clampToValid();
		}
		int min = g instanceof KmlPolygon ? 3 : g instanceof KmlLineString ? 2 : 1;
		return g.mCoordinates.size() < min ? null : g;
	}

	/** Transforms all geometries, e.g. reproject(25832, 4326). */
	public void reproject(int fromSRID, int toSRID) {
		for (KmlPlacemark p : extractAllPlacemarks()) {
			if (p.mGeometry != null) p.mGeometry.reproject(fromSRID, toSRID);
		}
	}

	/**
	 * Reads KMZ (a zip holding a .kml file), GeoJSON (starts with '{') or KML, adding to this document.
	 * @return false if nothing could be read
	 */
	public boolean parseAutodetect(byte[] data) {
		if (data == null || data.length < 2) return false;
		try {
			if (data[0] == 'P' && data[1] == 'K') {
				try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
					ZipEntry ze;
					while ((ze = zin.getNextEntry()) != null) {
						if (ze.getName().toLowerCase().endsWith(".kml")) {
							return parseKML(zin.readAllBytes());
						}
					}
				}
				return false;
			}
			String text = new String(data, StandardCharsets.UTF_8).trim();
			if (text.startsWith("\uFEFF")) text = text.substring(1);
			if (text.startsWith("{")) {
				return parseGeoJSON(text);
			}
			return parseKML(data);
		} catch (Exception e) {
			log.warn("Failed to parse geometry document: " + e.toString());
			return false;
		}
	}

	/**
	 * Reads a GeoJSON FeatureCollection, Feature or geometry; the properties of a feature become
	 * the extended data of its placemark, the "properties" of a collection those of the root.
	 * @return false if the text is no GeoJSON
	 */
	public boolean parseGeoJSON(String geoJson) {
		try {
			JSONObject json = new JSONObject(geoJson);
			String type = json.optString("type", "");
			if ("FeatureCollection".equals(type)) {
				setExtendedData(mKmlRoot, json.optJSONObject("properties"));
				JSONArray features = json.optJSONArray("features");
				for (int i = 0; features != null && i < features.length(); i++) {
					mKmlRoot.add(placemarkFromGeoJSON(features.getJSONObject(i)));
				}
				return true;
			}
			if ("Feature".equals(type)) {
				mKmlRoot.add(placemarkFromGeoJSON(json));
				return true;
			}
			KmlGeometry g = KmlGeometry.parseGeoJSON(json);
			if (g == null) return false;
			mKmlRoot.add(new KmlPlacemark(g));
			return true;
		} catch (Exception e) {
			log.warn("Failed to parse GeoJSON: " + e.toString());
			return false;
		}
	}

	private static KmlPlacemark placemarkFromGeoJSON(JSONObject feature) {
		KmlPlacemark p = new KmlPlacemark(KmlGeometry.parseGeoJSON(feature.optJSONObject("geometry")));
		if (feature.has("id")) p.mId = feature.get("id").toString();
		JSONObject props = feature.optJSONObject("properties");
		setExtendedData(p, props);
		if (props != null) {
			p.mName = props.optString("name", null);
			p.mDescription = props.optString("description", null);
		}
		return p;
	}

	private static void setExtendedData(KmlFeature f, JSONObject props) {
		if (props == null) return;
		for (String key : props.keySet()) {
			Object v = props.get(key);
			f.setExtendedData(key, v == JSONObject.NULL ? null : v);
		}
	}

	/** Writes all placemarks as a GeoJSON FeatureCollection. */
	public boolean saveAsGeoJSON(Writer writer) {
		try {
			JSONObject json = mKmlRoot.asGeoJSON(true);
			if (!mKmlRoot.getExtendedData().isEmpty()) {
				json.put("properties", mKmlRoot.propertiesAsGeoJSON());
			}
			writer.write(json.toString());
			return true;
		} catch (IOException e) {
			log.warn("Failed to write GeoJSON: " + e.toString());
			return false;
		}
	}

	// ---------------------------------------------------------------- KML

	private boolean parseKML(byte[] data) throws Exception {
		// Android's parser knows none of the external-entity features (and loads no external entities).
		DocumentBuilderFactory factory = GeocodingFactory.newSecureDocumentBuilderFactory();
		factory.setNamespaceAware(true);
		factory.setExpandEntityReferences(false);
		javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // errors are thrown, not printed
		org.w3c.dom.Document dom = builder.parse(new ByteArrayInputStream(data));
		Element root = dom.getDocumentElement();
		if (!"kml".equals(name(root))) return false;
		for (Element child : children(root)) {
			String n = name(child);
			if ("Document".equals(n) || "Folder".equals(n)) {
				readFolder(child, mKmlRoot);
			} else {
				KmlFeature f = readFeature(child);
				if (f != null) mKmlRoot.add(f);
			}
		}
		return true;
	}

	private void readFolder(Element elem, KmlFolder folder) {
		readCommon(elem, folder);
		for (Element child : children(elem)) {
			String n = name(child);
			if ("Style".equals(n)) {
				Style s = readStyle(child);
				if (s.mStyleId != null) mStyles.put(s.mStyleId, s);
			} else if ("StyleMap".equals(n)) {
				readStyleMap(child);
			} else {
				KmlFeature f = readFeature(child);
				if (f != null) folder.add(f);
			}
		}
	}

	private KmlFeature readFeature(Element elem) {
		String n = name(elem);
		if ("Document".equals(n) || "Folder".equals(n)) {
			KmlFolder folder = new KmlFolder();
			readFolder(elem, folder);
			return folder;
		}
		if (!"Placemark".equals(n)) return null;
		KmlPlacemark p = new KmlPlacemark();
		readCommon(elem, p);
		for (Element child : children(elem)) {
			KmlGeometry g = readGeometry(child);
			if (g != null) p.mGeometry = g;
			if ("Style".equals(name(child))) {
				Style s = readStyle(child);
				if (s.mStyleId == null) s.mStyleId = "inline" + (++generatedStyleIds);
				mStyles.put(s.mStyleId, s);
				p.mStyle = s.mStyleId;
			}
		}
		return p;
	}

	private static void readCommon(Element elem, KmlFeature f) {
		if (elem.hasAttribute("id")) f.mId = elem.getAttribute("id");
		for (Element child : children(elem)) {
			String n = name(child);
			if ("name".equals(n)) f.mName = text(child);
			else if ("description".equals(n)) f.mDescription = text(child);
			else if ("visibility".equals(n)) f.mVisibility = !"0".equals(text(child));
			else if ("open".equals(n)) f.mOpen = "1".equals(text(child));
			else if ("styleUrl".equals(n)) {
				String url = text(child);
				f.mStyle = url.startsWith("#") ? url.substring(1) : url;
			} else if ("ExtendedData".equals(n)) {
				readExtendedData(child, f);
			}
		}
	}

	private static void readExtendedData(Element elem, KmlFeature f) {
		for (Element data : children(elem)) {
			String n = name(data);
			if ("Data".equals(n)) {
				for (Element v : children(data)) {
					if ("value".equals(name(v))) f.setExtendedData(data.getAttribute("name"), text(v));
				}
			} else if ("SchemaData".equals(n)) {
				for (Element simple : children(data)) {
					if ("SimpleData".equals(name(simple))) f.setExtendedData(simple.getAttribute("name"), text(simple));
				}
			}
		}
	}

	private static KmlGeometry readGeometry(Element elem) {
		String n = name(elem);
		switch (n) {
			case "Point": {
				KmlPoint p = new KmlPoint();
				p.mCoordinates = coordinates(elem);
				return p;
			}
			case "LineString":
			case "LinearRing": {
				KmlLineString ls = new KmlLineString();
				ls.mCoordinates = coordinates(elem);
				return ls;
			}
			case "Polygon": {
				KmlPolygon poly = new KmlPolygon();
				for (Element child : children(elem)) {
					String cn = name(child);
					if ("outerBoundaryIs".equals(cn)) poly.mCoordinates = coordinates(child);
					else if ("innerBoundaryIs".equals(cn)) poly.mHoles.add(coordinates(child));
				}
				return poly;
			}
			case "MultiGeometry": {
				KmlMultiGeometry multi = new KmlMultiGeometry();
				for (Element child : children(elem)) {
					KmlGeometry g = readGeometry(child);
					if (g != null) multi.addItem(g);
				}
				return multi;
			}
			default:
				return null;
		}
	}

	/** @return the coordinates element below elem, at any depth */
	private static ArrayList<KmlGeoPoint> coordinates(Element elem) {
		org.w3c.dom.NodeList list = elem.getElementsByTagNameNS("*", "coordinates");
		return list.getLength() == 0 ? new ArrayList<KmlGeoPoint>() : KmlGeometry.parseKMLCoordinates(list.item(0).getTextContent());
	}

	private static Style readStyle(Element elem) {
		Style style = new Style(elem.hasAttribute("id") ? elem.getAttribute("id") : null);
		for (Element child : children(elem)) {
			String n = name(child);
			if ("IconStyle".equals(n)) {
				IconStyle icon = new IconStyle();
				readColor(child, icon);
				for (Element e : children(child)) {
					String en = name(e);
					if ("scale".equals(en)) icon.mScale = Float.parseFloat(text(e));
					else if ("heading".equals(en)) icon.mHeading = Float.parseFloat(text(e));
					else if ("Icon".equals(en)) {
						for (Element href : children(e)) {
							if ("href".equals(name(href))) icon.mHref = text(href);
						}
					} else if ("hotSpot".equals(en)) {
						icon.mHotSpot = new HotSpot(Float.parseFloat(e.getAttribute("x")), Float.parseFloat(e.getAttribute("y")),
								e.getAttribute("xunits"), e.getAttribute("yunits"));
					}
				}
				style.mIconStyle = icon;
			} else if ("LineStyle".equals(n)) {
				LineStyle line = new LineStyle();
				readColor(child, line);
				for (Element e : children(child)) {
					if ("width".equals(name(e))) line.mWidth = Float.parseFloat(text(e));
				}
				style.mLineStyle = line;
			} else if ("PolyStyle".equals(n)) {
				style.mPolyStyle = new ColorStyle();
				readColor(child, style.mPolyStyle);
			} else if ("LabelStyle".equals(n)) {
				LabelStyle label = new LabelStyle();
				readColor(child, label);
				for (Element e : children(child)) {
					if ("scale".equals(name(e))) label.mScale = Float.parseFloat(text(e));
				}
				style.mLabelStyle = label;
			}
		}
		return style;
	}

	private static void readColor(Element elem, ColorStyle style) {
		for (Element e : children(elem)) {
			if ("color".equals(name(e))) style.mColor = ColorStyle.parseKMLColor(text(e));
		}
	}

	/** A StyleMap is taken as its "normal" style. */
	private void readStyleMap(Element elem) {
		String id = elem.getAttribute("id");
		for (Element pair : children(elem)) {
			String key = null, url = null;
			Style inline = null;
			for (Element e : children(pair)) {
				String n = name(e);
				if ("key".equals(n)) key = text(e);
				else if ("styleUrl".equals(n)) url = text(e);
				else if ("Style".equals(n)) inline = readStyle(e);
			}
			if ("normal".equals(key)) {
				Style s = inline != null ? inline : getStyle(url);
				if (s != null) mStyles.put(id, s);
			}
		}
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static String text(Element e) {
		return e.getTextContent().trim();
	}

	private static ArrayList<Element> children(Element e) {
		ArrayList<Element> ret = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) ret.add((Element) n);
		}
		return ret;
	}
}
