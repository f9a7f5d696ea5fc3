/*
 * Exposes a GeocodingInfo object: get(key) looks up a field and falls back to the human-readable
 * label, asString returns that label, and toAttribValue returns the info object itself.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.geocoding.GeocodingInfo;
import net.fennetro.util.GpsDataAttribValue;

public class PoiReplaceGeocodingBean extends PoiReplaceBean {

	GeocodingInfo geocodingInfo;

	public PoiReplaceGeocodingBean(GeocodingInfo geocodingInfo) {
		this.geocodingInfo = geocodingInfo;
	}

	public PoiReplaceBean get(String key) {
		return new PoiReplaceStringBean(geocodingInfo.getValue(key, geocodingInfo.getHumanReadableLabel()));
	}

	@Override
	public String asString() {
		return geocodingInfo.getHumanReadableLabel();
	}

	@Override
	public GpsDataAttribValue toAttribValue() {
		return geocodingInfo;
	}

}
