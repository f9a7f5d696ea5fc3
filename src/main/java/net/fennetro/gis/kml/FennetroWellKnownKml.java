/*
 * Converts between a placemark's KML Style and flat string entries in its extended data, in both
 * directions. styleToAttributes writes the name, the description and the icon, line, polygon and
 * label style values under the key constants below. styleFromGeometryAttribs reads the same keys
 * back into a new Style, then removes the sub-styles that do not apply to the placemark's geometry
 * type. Both methods use the same constants, so what one writes the other can read. The hotspot y
 * value is stored as 1 - y and flipped back on read.
 */
package net.fennetro.gis.kml;

import java.util.Map;

import net.fennetro.util.Base64;
import net.fennetro.util.FennetroConstants;

public class FennetroWellKnownKml {
	public static final String EXTENDED_DATA_LINE_WIDTH = "_lineWidth";
	public static final String EXTENDED_DATA_COLOR = "_color";
	public static final String EXTENDED_DATA_FILL_COLOR = "_fillColor";
	public static final String EXTENDED_DATA_SCALE = "_scale";
	public static final String EXTENDED_DATA_LABEL_SCALE = "_labelscale";
	public static final String EXTENDED_DATA_LABEL_COLOR = "_labelcolor";
	public static final String EXTENDED_DATA_LABEL_BG_COLOR = "_labelbgcolor";
	public static final String EXTENDED_DATA_MIN_ZOOM_LEVEL = "minZoomLevel";
	public static final String EXTENDED_DATA_MAX_ZOOM_LEVEL = "maxZoomLevel";
	/**
	 * Older key that styleToAttributes never writes; styleFromGeometryAttribs reads it only when
	 * _iconHref is absent, and adds the data:;base64, prefix to its value.
	 */
	@Deprecated
	public static final String EXTENDED_DATA_ICON = "_icon";
	public static final String EXTENDED_DATA_ICON_HREF = "_iconHref";
	public static final String EXTENDED_DATA_DESCRIPTION = "description";
	public static final String EXTENDED_DATA_NAME = "name";
	public static final String EXTENDED_DATA_LOCKED_READ_ONLY = "_lockedReadOnly";
	public static final String EXTENDED_DATA_FORCE_READ_ONLY = "_forceReadOnly";
	public static final String EXTENDED_DATA_HOTSPOT_X = "_hotspot_x";
	public static final String EXTENDED_DATA_HOTSPOT_Y = "_hotspot_y";
	public static final String EXTENDED_DATA_DRAWING_ORDER = "_drawingOrder";
	public static final String EXTENDED_DATA_ATTRIB_ID = "_attribId";
	public static final String EXTENDED_DATA_POI_CONFIG_ID = "_poiConfigId";
	public static final String EXTENDED_DATA_SUPPORT_POINT_FOR = "_supportPointFor";
	public static final String EXTENDED_DATA_SOURCE_POI_GUID = "_sourcePoiGuid";
	public static final String EXTENDED_DATA_OPEN_SOURCE_ON_CLICK = "_openSourceOnClick";
	public static final String EXTENDED_DATA_ALLOW_AS_SNAPPING_TARGET = "_allowAsSnappingTarget";
	public static final String EXTENDED_DATA_GEOMETRY_GUID = "_geometryGuid";
	public static final String EXTENDED_DATA_ICON_START_OFFSET = "_icon_start_offset";
	public static final String EXTENDED_DATA_ICON_GAP = "_icon_gap";
	public static final String EXTENDED_DATA_ICON_ROTATE = "_icon_rotate";
	
	
	/**
	 * Puts entries into the map returned by getExtendedData, while name and description go through
	 * setExtendedData. With a null style only name and description are written, and each only when
	 * it is non-empty. Numbers are stored as strings.
	 */
	public static void styleToAttributes(KmlPlacemark poi, Style aStyle) {
		Map<String, Object> attrs = poi.getExtendedData();
		
		if (poi.mName!= null && !poi.mName.isEmpty()) {
			poi.setExtendedData(EXTENDED_DATA_NAME, poi.mName);
		}
		
		if (poi.mDescription != null && !poi.mDescription.isEmpty()) {
			poi.setExtendedData(EXTENDED_DATA_DESCRIPTION, poi.mDescription);
		}

		if (aStyle != null) {
			
			if (aStyle.mIconStyle != null){
				if (aStyle.mIconStyle.mIcon != null){
					// Embedded icon bytes take precedence over an href; they are stored as a
					// base64 data URI so the reader can load them back as an href.
					attrs.put(EXTENDED_DATA_ICON_HREF, "data:;base64," + Base64.encodeBytes(aStyle.mIconStyle.mIcon));
				}
				else if (aStyle.mIconStyle.mHref != null){
					attrs.put(EXTENDED_DATA_ICON_HREF, aStyle.mIconStyle.mHref);
				}
				attrs.put(EXTENDED_DATA_SCALE, String.valueOf(aStyle.mIconStyle.mScale));
				attrs.put(EXTENDED_DATA_COLOR, String.valueOf(aStyle.mIconStyle.getFinalColor()));
				//Avoid saving unnecessary data, the default hotspot is (0.5,0) so only
				//store it if it differs.
				if (aStyle.mIconStyle.mHotSpot != null) {
					if (aStyle.mIconStyle.mHotSpot.mx != 0.5f || aStyle.mIconStyle.mHotSpot.my != 0) {
						attrs.put(EXTENDED_DATA_HOTSPOT_X, aStyle.mIconStyle.mHotSpot.mx + "");
						// Both coordinates are written once either one differs from the default,
						// e.g. hotspot (0.5, 0.25) is stored as x 0.5 and y 0.75.
						attrs.put(EXTENDED_DATA_HOTSPOT_Y, (1 - aStyle.mIconStyle.mHotSpot.my) + "");
					}
				}
			}
			
			if (aStyle.mLineStyle != null){
				LineStyle lineStyle = aStyle.mLineStyle;
				attrs.put(EXTENDED_DATA_LINE_WIDTH, String.valueOf(lineStyle.mWidth));
				// Uses the same _color key as the icon color, so when both styles exist the stored
				// color is the line color.
				attrs.put(EXTENDED_DATA_COLOR, String.valueOf(lineStyle.getFinalColor()));
			}
			if (aStyle.mPolyStyle != null){
				attrs.put(EXTENDED_DATA_FILL_COLOR, String.valueOf(aStyle.mPolyStyle.getFinalColor()));
			}
			if (aStyle.mLabelStyle != null) {
				// Label color is stored as a KML color string rather than an integer, and is read
				// back with LabelStyle.parseKMLColor.
				attrs.put(EXTENDED_DATA_LABEL_COLOR, aStyle.mLabelStyle.colorAsKMLString());
				attrs.put(EXTENDED_DATA_LABEL_SCALE, aStyle.mLabelStyle.mScale + "");
			}
		}
	}
	
	
	
	
	/**
	 * Builds a fresh Style in which only the keys present change the constructor's defaults. It
	 * also overwrites the placemark's name and description, setting them to null when those keys
	 * are absent.
	 */
	public static Style styleFromGeometryAttribs(KmlPlacemark geom){
		Map<String, String> attribs = geom.getExtendedDataAsStrings();
		
		geom.mName = attribs.get(FennetroWellKnownKml.EXTENDED_DATA_NAME);
		geom.mDescription = attribs.get(FennetroWellKnownKml.EXTENDED_DATA_DESCRIPTION);
		
		// The line, icon, poly and label sub-styles are written below without null checks.
		Style aStyle = new Style(null, null, 0,0,0);

		if(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_COLOR) != null) {
			// One stored color feeds both the line and the icon, which mirrors the shared key in
			// styleToAttributes.
			aStyle.mLineStyle.mColor = FennetroConstants.toInteger(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_COLOR));
			aStyle.mIconStyle.mColor = FennetroConstants.toInteger(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_COLOR));
		}
		if(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_LINE_WIDTH) != null) {
			aStyle.mLineStyle.mWidth = FennetroConstants.toInteger(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_LINE_WIDTH));
		}
		if(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_FILL_COLOR) != null) {
			aStyle.mPolyStyle.mColor = FennetroConstants.toInteger(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_FILL_COLOR));
		}
		if(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_SCALE) != null) {
			aStyle.mIconStyle.mScale = FennetroConstants.toFloat(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_SCALE),2);
		}
		if (attribs.get(FennetroWellKnownKml.EXTENDED_DATA_LABEL_SCALE) != null) {
			aStyle.mLabelStyle.mScale = FennetroConstants.toFloat(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_LABEL_SCALE),2);
		}
		
		if (attribs.get(FennetroWellKnownKml.EXTENDED_DATA_LABEL_COLOR) != null) {
			aStyle.mLabelStyle.mColor = LabelStyle.parseKMLColor(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_LABEL_COLOR));
		}

		// Fall back to the deprecated base64 icon attribute
		if(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_ICON_HREF) != null) {
			aStyle.mIconStyle.mHref = attribs.get(FennetroWellKnownKml.EXTENDED_DATA_ICON_HREF);
		} else if(attribs.get(FennetroWellKnownKml.EXTENDED_DATA_ICON) != null) {
			aStyle.mIconStyle.mHref = "data:;base64," + attribs.get(FennetroWellKnownKml.EXTENDED_DATA_ICON);
		}
		
		String hss_x = attribs.get(FennetroWellKnownKml.EXTENDED_DATA_HOTSPOT_X);
		String hss_y = attribs.get(FennetroWellKnownKml.EXTENDED_DATA_HOTSPOT_Y);
		// A hotspot is created if either coordinate is stored; a missing coordinate keeps the
		// defaults of the HotSpot constructor.
		if (hss_x != null || hss_y != null) {
			HotSpot hss = new HotSpot();
			if (hss_x != null) {
				hss.mx = FennetroConstants.toFloat(hss_x,2);
				hss.mXUnits = HotSpot.Units.fraction;
			}
			if (hss_y != null) {
				// Undoes the flip from styleToAttributes, e.g. a stored 0.75 gives my 0.25.
				hss.my = 1-FennetroConstants.toFloat(hss_y,2);
				hss.mYUnits = HotSpot.Units.fraction;
			}
			aStyle.mIconStyle.mHotSpot = hss;
		}
				
		// A point keeps only its icon and label styles.
		if(geom.mGeometry instanceof KmlPoint) {
			aStyle.mPolyStyle = null;
			aStyle.mLineStyle = null;			
            return aStyle;
		}
		else if(geom.mGeometry instanceof KmlLineString) {
			aStyle.mPolyStyle = null;
			// A line keeps its icon style only if an icon or an href was restored for it.
			if ( !(aStyle.mIconStyle.mIcon != null || aStyle.mIconStyle.mHref!=null) ) {
				aStyle.mIconStyle = null;
			}
		}
		else if(geom.mGeometry instanceof KmlPolygon) {
			// A polygon keeps its line, poly and label styles.
			aStyle.mIconStyle = null;
		}

		return aStyle;
	}
}
