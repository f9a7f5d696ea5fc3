/*
 * Converts map overlays into KML geometry and writes geometry entries as a KML document, either as
 * plain text or packed with icon images into a KMZ zip archive. writeKmzDocument makes two passes
 * over the entries. The first fills name and description from extended data, rebuilds geometry
 * from any render overlay and gives each placemark a shared style id. The second writes the
 * placemarks after all collected styles. The whole document is built in memory and copied to the
 * stream only at the end.
 */
package net.fennetro.android.geometry;

import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fennetro.android.openstreetmap.geometry.StylableAbstractGeometry;
import net.fennetro.android.openstreetmap.geometry.FennetroFolderOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPointOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolygonOverlay;
import net.fennetro.android.openstreetmap.geometry.FennetroPolylineOverlay;
import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlLineString;
import net.fennetro.gis.kml.KmlMultiGeometry;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.gis.kml.KmlPoint;
import net.fennetro.gis.kml.KmlPolygon;
import net.fennetro.gis.kml.Style;
import net.fennetro.gis.kml.FennetroWellKnownKml;
import net.fennetro.util.Base64;

import org.osmdroid.views.overlay.Overlay;

public class KmlWriter {

	/**
	 * Maps an overlay to KML geometry by type. Folders become a multi-geometry built recursively
	 * from their children, polygons keep their points and holes, polylines become line strings and
	 * point overlays become points; any other overlay yields null.
	 */
	public static KmlGeometry kmlGeometryFromOverlay(Overlay item) {
		if (item instanceof FennetroFolderOverlay) {
			FennetroFolderOverlay overlay = (FennetroFolderOverlay) item;
			KmlMultiGeometry result = new KmlMultiGeometry();
			for (Overlay childItem : overlay.getItems()) {
				KmlGeometry childGeometry = kmlGeometryFromOverlay(childItem);
				// Children of other types are dropped, so a folder holding none of the known types
				// still yields an empty multi-geometry rather than null.
				if (childGeometry != null) {
					result.addItem(childGeometry);
				}
			}
			return result;
		}
		else if (item instanceof StylableAbstractGeometry) {
			StylableAbstractGeometry geometryItem = (StylableAbstractGeometry) item;
			if (geometryItem instanceof FennetroPolygonOverlay) {
				KmlPolygon result = new KmlPolygon();
				result.mCoordinates = geometryItem.getPoints();
				result.mHoles = geometryItem.getHoles();
				return result;
			}
			if (geometryItem instanceof FennetroPolylineOverlay) {
				KmlLineString result = new KmlLineString();
				result.mCoordinates = geometryItem.getPoints();
				return result;
			}
			if (geometryItem instanceof FennetroPointOverlay) {
				KmlPoint result = new KmlPoint();
				result.mCoordinates = geometryItem.getPoints();
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Deduplicates styles by equals so that placemarks with equal styling share one Style element.
	 * A new style gets the current list size as its id: the first is "0", the next distinct one
	 * "1", and a third equal to the first gets "0" back.
	 */
	private static String getOrAddStyle(Style style, List<Style> styles) {
		for (Style s : styles) {
			if (s.equals(style)) return s.mStyleId;
		}
		// Use new string id:
		style.mStyleId = String.valueOf(styles.size());
		styles.add(style);
		return style.mStyleId;
	}
	
	/**
	 * Returns true once the output is written and false if anything is thrown. In the KMZ case the
	 * stream is closed through the zip stream.
	 */
	public static boolean writeKmzDocument(ArrayList<GeometryEntry> features, OutputStream ostream, boolean zipForKmz) {
		try {
			StringWriter mem = new StringWriter();
			mem.write("<?xml version='1.0' encoding='UTF-8'?>\n");
			mem.write("<kml xmlns='http://www.opengis.net/kml/2.2'>\n");
			mem.write("<Document>\n");
			ArrayList<Style> styles = new ArrayList<Style>();
			HashMap<String, byte[]> bitmaps = new HashMap<String, byte[]>();
			// Every style must be known before any placemark is written, because the Style
			// elements come first in the Document.
			for (GeometryEntry feat : features) {
				KmlPlacemark placemark = feat.placemark;
				if (placemark.hasExtendedData("name")) placemark.mName = placemark.getExtendedData("name")
						.toString();
				if (placemark.hasExtendedData("description")) placemark.mDescription = placemark
						.getExtendedData("description").toString();
				if (feat.renderOverlay != null) {
					placemark.mGeometry = kmlGeometryFromOverlay(feat.renderOverlay);
					feat.renderOverlay.persistStyling();
				}
				Style s = styleFromGeometryAttribs(feat);
				placemark.mStyle = getOrAddStyle(s, styles);
				// In a KMZ the icon becomes a randomly named file under "files/", and the style
				// refers to it by that relative path.
				if (zipForKmz && s.mIconStyle != null) {
					if (placemark.getExtendedData().containsKey("_icon")) {
						String s64 = placemark.getExtendedData("_icon").toString();
						byte[] rawFile = Base64.decode(s64);
						s.mIconStyle.mHref = "files/" + UUID.randomUUID() + ".png";
						bitmaps.put(s.mIconStyle.mHref, rawFile);
					}
				}
				placemark.setExtendedData("_icon", null);
				placemark.setExtendedData("_iconHref", null);
			}
			for (Style s : styles)
				s.writeAsKML(mem);
			StringWriter regularItems = new StringWriter();
			StringWriter rtkSupportItems = new StringWriter();
			for (GeometryEntry feat : features) {
				feat.placemark.setExtendedData("_geometryGuid", feat.geom_guid);
				// RTK support points go to a separate buffer so they can be grouped in their own
				// folder after the regular placemarks.
				StringWriter p = feat.isRtkSupportPoint() ? rtkSupportItems : regularItems;
				if (zipForKmz) {
					// The icon is stored as a separate file in the archive, so leave it out of the placemark
					Object o = feat.placemark.getExtendedData().remove("_icon");
					feat.placemark.writeAsKML(p, false, null);
					if (o != null) feat.placemark.setExtendedData("_icon", o);
				}
				else {
					feat.placemark.writeAsKML(p, false, null);
				}
			}
			mem.write(regularItems.toString());
			// The folder is written only when at least one support point exists, and it is hidden
			// by default through visibility 0.
			if (rtkSupportItems.getBuffer().length() > 0) {
				mem.write("<Folder id=\"RtkSupportPoints\">");
				mem.write("<name>Rtk support points</name>");
				mem.write("<visibility>0</visibility>");
				mem.write(rtkSupportItems.toString());
				mem.write("</Folder>");
			}
			mem.write("</Document>\n");
			mem.write("</kml>\n");
			byte[] kmlBytes;
			if (zipForKmz) {
				kmlBytes = mem.toString().getBytes();
				// The KML text joins the icon files in the same map under the name doc.kml; a
				// HashMap has no fixed iteration order, so the zip entries are not written in a
				// set order.
				bitmaps.put("doc.kml", kmlBytes);
				ZipOutputStream zip = new ZipOutputStream(ostream);
				for (Map.Entry<String, byte[]> e : bitmaps.entrySet()) {
					ZipEntry zipEntry = new ZipEntry(e.getKey());
					zip.putNextEntry(zipEntry);
					zip.write(e.getValue());
					zip.closeEntry();					
				}
				zip.close();
			}
			else {
				kmlBytes = mem.toString().getBytes();
				// The plain KML path writes the bytes but leaves the stream open for the caller.
				ostream.write(kmlBytes);
			}
			return true;
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	private static Style styleFromGeometryAttribs(GeometryEntry geom) {
		return FennetroWellKnownKml.styleFromGeometryAttribs(geom.placemark);
	}

}
