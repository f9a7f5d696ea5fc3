/*
 * Wraps one GpsData together with its poi config, container manager, locale, translations and
 * columns template, and exposes its location values as strings. getValue selects a getter by
 * column name through reflection, so getter names act as template column names. The numbers use
 * String.format without a locale, so their decimal separator follows the JVM default and not the
 * locale field. getReverseGeocodings gathers geocoding results from the configured attributes and,
 * for templates generated from the data, from the raw poi values. setGpsData lets one instance be
 * reused for further points.
 */
package net.fennetro.exportng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiAttribUiConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.poi.PoiContainerManager;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.PoiInfo;
import net.fennetro.util.Translations;
import net.fennetro.util.FennetroConstants;

public final class LocationInfo {
	/**
	 * The only field that is not final; setGpsData swaps it so that the other settings can be
	 * reused.
	 */
	private GpsData gpsData;
	private final PoiConfig poiConfig;
	private final PoiContainerManager poiContainerManager;
	private final Locale locale;
	private final Translations translations;
	private final ColumnsTemplate columnsTemplate;
	
	public LocationInfo(GpsData iGpsData, PoiConfig iPoiConfig, PoiContainerManager iPoiContainerManager,
			Locale iLocale, Translations iTranslations, ColumnsTemplate iColumnsTemplate) {
		super();
		gpsData = iGpsData;
		poiConfig = iPoiConfig;
		poiContainerManager = iPoiContainerManager;
		locale = iLocale;
		translations = iTranslations;
		columnsTemplate = iColumnsTemplate;
	}

	@Override
	public String toString() {
		return getCoordinatesFormatted();
	}
	/**
	 * Two decimals, for example 500123.456 gives "500123.46".
	 */
	public String getUtmR() {
		return String.format("%.2f", gpsData.getUtm().getRechts());
	}

	public String getUtmH() {
		return String.format("%.2f", gpsData.getUtm().getHoch());
	}

	/**
	 * Eight decimals, for example 48.1234567891 gives "48.12345679".
	 */
	public String getLat() {
		return String.format("%.8f",  gpsData.getLatitudeDecimal());
	}

	public String getLon() {
		return String.format("%.8f",  gpsData.getLongitudeDecimal());
	}

	public String getHeightEllipsoid() {
		return String.format("%.2f",  gpsData.getHeightEllipsoid());
	}

	public String getHeightGeoidDHHN() {
		// The correction is the poi value "heightCorrect", with the survey gear correction
		// (default 0) as its fallback; for example, a precise geoid height of 512.40 and a
		// correction of 1.80 give "510.60".
		double correction = gpsData.getPoiValue("heightCorrect", gpsData.getSurveyGearCorrectionHeightM(0f));
		return String.format("%.2f",  gpsData.getHeightGeoidPrecise() -correction);
	}

	public String getHeightGeoidGNSS() {
		double correction = gpsData.getPoiValue("heightCorrect", gpsData.getSurveyGearCorrectionHeightM(0f));
		// Applies the same correction, passed negated to getHeightM.
		return String.format("%.2f",  gpsData.getHeightM( -correction ));
	}

	public String getHeightCorrectM() {
		double correction = gpsData.getPoiValue("heightCorrect", gpsData.getSurveyGearCorrectionHeightM(0f));
		return String.format("%.2f",  correction);
	}


	public String getHeightGeoidGNSSUncorrected() {
		return String.format("%.2f",  gpsData.getHeightM());
	}


	public String getAddressFormatted() {
		// An address without line breaks has its commas turned into line breaks, for example "Main
		// St 1, Town" becomes "Main St 1\n Town" with the space kept.
		String tmp = gpsData.getAddressNotNull("\n", locale.getLanguage());
	    if (!tmp.contains("\n")) {
			tmp = tmp.replaceAll(",", "\n");
		}
		return tmp;
	}


	public String getCoordinatesFormatted() {
		// The UTM EPSG code is chosen from longitude and latitude, in that order.
		int epsg = CoordTransformation.determineBestUtmEPSG(gpsData.getLongitudeDecimal(), gpsData.getLatitudeDecimal());
		// Gives three lines, for example "WGS84 48.12345679° / 11.12345678°", then "UTM <east>
		// <north>", then "EPSG <code>".
		return "WGS84 " + getLat() + "°" + " / " + getLon() + "°"
		+ "\n" + "UTM " + getUtmR() + " " + getUtmH() + "\nEPSG " + epsg;
		
	}
	
	public String getLocationDeviceId() {
		return gpsData.getGnssInfoMain(true).getLocDeviceId();
	}
	
	public String getRtkFixType() {
		return gpsData.getQualityReadable(true, false, false, locale);
	}

	public boolean hasRtkInfo() {
		return gpsData.isQualityFloatRtk() || gpsData.isQualityFixedRtk();
	}
	public boolean hasHeightEllipsoid() {
		return gpsData.hasHeightEllipsoid();
	}

	public List<GeocodingInfo> getReverseGeocodings() {
		return getReverseGeocodings(true);
	}
	
	
	/**
	 * With iEnforceTemplate set, only attributes whose path appears in the columns template are
	 * kept; the second pass below ignores this flag.
	 */
	public List<GeocodingInfo> getReverseGeocodings(boolean iEnforceTemplate) {
		Set<PoiAttribConfig> reverseGeocodables = poiConfig.getReverseGeocodeables();
		List<GeocodingInfo> reverseGeocodings = new ArrayList<>();
		Set<String> existingIds = new HashSet<>();
		
	    for ( PoiAttribConfig reverseGeocodable : reverseGeocodables) {
	    	// Attributes marked invisible in "ui.report" are skipped; an attribute with no such ui
	    	// config counts as visible.
	    	PoiAttribUiConfig poiAttribUiConfig = reverseGeocodable.getPoiAttribUiConfig("ui.report");
			if (poiAttribUiConfig != null) {
				if( !poiAttribUiConfig.isVisible()) {
	    	    	continue;
	    	    }
			}
			
	    	String attribName = reverseGeocodable.getIdStripped();
	    	GeocodingInfo geocodingInfo = null;
	    	// Reference attributes first try the parent point's geocoding and fall back to this
	    	// point's own geocoding when the parent or its result is missing.
	    	if (reverseGeocodable.isReference()) {
	    		// references take the geocoding of the parent
	    		String guidParent = gpsData.getParentGuid();
				GpsData gpsDataReference = poiContainerManager.getGpsData(guidParent);
	    		if( gpsDataReference != null) {
	    			geocodingInfo = gpsDataReference.getGeocodingInfo(attribName);
	    		}
	    	}
	    	if( geocodingInfo == null) {
	    		geocodingInfo = gpsData.getGeocodingInfo(attribName);
	    	}
	    	// Only results with an OK HTTP code are kept.
	    	if( geocodingInfo != null && geocodingInfo.isHttpCodeOk()) {
	    		if( !iEnforceTemplate || columnsTemplate.hasAttrib(reverseGeocodable.getPathId()) ) {
	    			geocodingInfo.setLayerName(reverseGeocodable.getLabel());
					reverseGeocodings.add(geocodingInfo);
					// Records the id so that the second pass does not add the same entry again.
					existingIds.add(reverseGeocodable.getId());
	    		}
	    	}
	     }
	    // add geocodings stored directly in the poi values
	    PoiInfo poiInfo = gpsData.getPoi(false);
	    // The second pass runs only for templates generated from the data, and only for values not
	    // already recorded.
	    if( columnsTemplate.getIsGeneratedFromGpsData() && poiInfo != null) {
	    	String[] predefinedLayers = new String[] {"overlay_nominatim", "overlay_plot", "overlay_sm", "overlay_sib"};
		    
	    	for( Map.Entry<String, GpsDataAttribValue> entry : poiInfo.getValueMap().entrySet()) {
				// only handle new variables
				if( existingIds.contains(entry.getKey())){
					continue;
				}
				if( entry.getValue() instanceof GeocodingInfo) {
					GeocodingInfo geocodingInfo = (GeocodingInfo) entry.getValue();
					if( geocodingInfo.isHttpCodeOk()) {
						// Only these four layer keys are taken; geocodings with any other layer
						// key are ignored.
						if(Arrays.asList(predefinedLayers).contains(geocodingInfo.getLayerKey())) {
							if(geocodingInfo.getLayerName() == null || geocodingInfo.getLayerName().length() == 0) {
								// A missing name is filled from the translation
								// "reverseGeocoding/<key>", with the key itself as the fallback.
								String label = translations.getTranslation(locale, "reverseGeocoding/" + geocodingInfo.getLayerKey(), geocodingInfo.getLayerKey());
								geocodingInfo.setLayerName(label);
							}				
							if("overlay_nominatim".equals(geocodingInfo.getLayerKey())) {
								// nominatim goes first
								reverseGeocodings.add(0, geocodingInfo);
							} else {
								// Other predefined layers keep their map order after the nominatim
								// entry and the configured ones.
								reverseGeocodings.add(geocodingInfo);	
							}
							existingIds.add(entry.getKey());
						}
					}
				}
	    		
	    	}
	    }
		return reverseGeocodings;
	}


	public String getRtkDetails() {		
		return getRtkInfoString();
	}
	
	public String getHumanReadableLabel() {
		return toString();
	}

	/**
	 * Empty when the quality is neither float nor fixed RTK; otherwise it gives a quality line, a
	 * sample count line only when there is more than one sample, and a satellite count line, each
	 * ending in a newline.
	 */
	public String getRtkInfoString() {
		if (!hasRtkInfo()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(gpsData.getQualityReadable(false, true, true, locale)).append("\n");
		if(gpsData.getGnssInfoMain().getLocSamples() > 1) {
			sb.append(translations.getTranslation(locale, "poi_locSamples", "Number Of Samples")).append("=").append(gpsData.getGnssInfoMain().getLocSamples()).append("\n");			
		}
		sb.append(translations.getTranslation(locale, "poi_sat", "Number Of Satellites")).append("=").append(gpsData.getNumSatellites()).append("\n");
	
		return sb.toString();
		
	}
	/**
	 * A null or empty column name gives the coordinate label; any other name is passed with
	 * iDefaultVal to getValueByReflection on this object.
	 */
	public String getValue(String iColumnName, String iDefaultVal) {
		if(iColumnName == null || iColumnName.length() == 0) {
			return getHumanReadableLabel();
		}
		return FennetroConstants.getValueByReflection(this, iColumnName, iDefaultVal);
	}
	public void setGpsData(GpsData gpsData) {
		this.gpsData = gpsData;
	}
	
}
