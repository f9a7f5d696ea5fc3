/*
 * Wraps a GnssInfo object and exposes its receiver data as replace beans and as text. The UTM and
 * height getters produce numeric beans with fixed decimal counts, and get(key) passes GnssInfo
 * values through toReplaceBean with a formatter config. The coordinate summary combines decimal
 * WGS84 values, UTM values and the best-fitting EPSG code, while getRtkInfoString adds translated
 * quality, sample and satellite lines for RTK fixes only.
 */
package net.fennetro.poireplacevariable;

import java.util.Locale;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.gis.CoordTransformation;
import net.fennetro.gis.Coordinate;
import net.fennetro.util.GnssInfo;
import net.fennetro.util.GnssInfoKeys;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.Translations;

/**
 * Represents the gnss geoinfo data from gps chip.
 * This class delegates most things to {@link GnssInfo}
 */
public class PoiReplaceGnssInfoBean extends PoiReplaceBean {

    private final GnssInfo gnssInfo;
	private I_FennetroResolver resolver;
	private PoiReplaceOptions options;
    private PoiAttribConfig poiAttribConfig;

	public PoiReplaceGnssInfoBean(I_FennetroResolver resolver, PoiAttribConfig pac, GnssInfo g, PoiReplaceOptions options) {
        this.resolver = resolver;
        poiAttribConfig = pac;
        this.options = options;
	    this.gnssInfo = g;
    }

    /** You most likely want to use the constructor that uses {@link I_FennetroResolver} */
	public PoiReplaceGnssInfoBean(GnssInfo g) {
	    // Leaves resolver, options and poiAttribConfig null, so get() relies on per-key formatters
	    // and getRtkInfoString returns an empty string.
	    this.gnssInfo = g;
    }

	public PoiReplaceNumericBean getUtmR() {
		Coordinate utm = gnssInfo.getUtm();
		// Without a UTM coordinate the value falls back to 0.0, keeping 2 decimals like a real
		// value.
		if (utm == null)
			return new PoiReplaceNumericBean(resolver, 0.0, 2, options);
		return new PoiReplaceNumericBean(resolver, utm.getRechts(), 2, options);
	}

	public PoiReplaceNumericBean getUtmH() {
		Coordinate utm = gnssInfo.getUtm();
		if (utm == null)
			return new PoiReplaceNumericBean(resolver, 0.0, 2, options);
		return new PoiReplaceNumericBean(resolver, utm.getHoch(), 2, options);
	}

	public PoiReplaceNumericBean getHeightEllipsoid() {
		return new PoiReplaceNumericBean(resolver, gnssInfo.getHeightEllipsoid(), 2, options);
	}

	public PoiReplaceNumericBean getHeightGeoidDHHN() {
		// Subtracts the survey gear correction, called with 0f, from the precise geoid height.
		double geoidDHHN = gnssInfo.getHeightGeoidPrecise() - gnssInfo.getSurveyGearCorrectionHeightM(0f);
		return new PoiReplaceNumericBean(resolver, geoidDHHN, 2, options);
	}

	public PoiReplaceBean get(String key) {
		GpsDataAttribValue ret = gnssInfo.get(key);
		PoiAttribConfig config = poiAttribConfig;
		// The per-key formatter lives only in this local variable, so later keys still see a null
		// poiAttribConfig.
		if (config == null) {
		    // fall back to the formatter of this key without keeping it for other keys
		    config = GnssInfoKeys.FORMATTERS.get(key);
		}
		return toReplaceBean(ret, config, null, resolver, options);
	}

	public PoiReplaceBean getHGeoidIncludingSurveyGear(float influenceCm) {
	    double heightValue = gnssInfo.getHeightGeoidPreciseIncludingSurveyGear(influenceCm);
		return new PoiReplaceNumericBean(resolver, heightValue, 3, options);
	}

	@Override
	public String asString() {
		return getHumanReadableLabel();
	}

	private String getLat() {
		// String.format without a Locale uses the JVM default, so the decimal separator may be a
		// comma.
		return String.format("%.8f", gnssInfo.getLatitudeDecimal());
	}

	private String getLon() {
		return String.format("%.8f", gnssInfo.getLongitudeDecimal());
	}

	public String getCoordinatesFormatted() {
		// Longitude is passed before latitude.
		int epsgCode = CoordTransformation.determineBestUtmEPSG(gnssInfo.getLongitudeDecimal(), gnssInfo.getLatitudeDecimal());
		// Produces three lines: "WGS84 <lat>° / <lon>°", "UTM <easting> <northing>" and "EPSG
		// <code>".
		return "WGS84 " + getLat() + "\u00B0 / " + getLon() + "\u00B0" +
			   "\n" +
			   "UTM " + getUtmR().asString() + " " + getUtmH().asString() +
			   "\n" +
			   "EPSG " + epsgCode;
	}

	public String getHumanReadableLabel() {
		return getCoordinatesFormatted();
	}

	public boolean hasRtkInfo() {
		return gnssInfo.isQualityFloatRtk() || gnssInfo.isQualityFixedRtk();
	}

	public String getRtkInfoString() {
		// Empty unless the quality is float or fixed RTK and a resolver with translations is
		// present.
		if (!hasRtkInfo()) return "";
		Translations translations = resolver != null ? resolver.getTranslations() : null;
		if (translations == null)
			return "";
		Locale locale = getLocale(resolver);
		StringBuilder sb = new StringBuilder();
		sb.append(gnssInfo.getQualityReadable(false, true, true, locale)).append("\n");
		// The sample count is shown only when more than one location sample was taken.
		if (gnssInfo.getLocSamples() > 1)
			sb.append(translations.getTranslation(locale, "poi_locSamples", "Number Of Samples")).append("=").append(gnssInfo.getLocSamples()).append("\n");
		sb.append(translations.getTranslation(locale, "poi_sat", "Number Of Satellites")).append("=").append(gnssInfo.getNumSatellites()).append("\n");
		return sb.toString();
	}

    @Override
    public GpsDataAttribValue toAttribValue() {
        // Returns the wrapped GnssInfo itself, so callers get that same object.
        return this.gnssInfo;
    }

}
