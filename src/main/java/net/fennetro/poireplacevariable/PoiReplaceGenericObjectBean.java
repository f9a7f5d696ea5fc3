/*
 * Wraps a map from String keys to arbitrary objects so that templates can read its entries. get()
 * converts each stored value into a replace bean chosen by its runtime type. asString serializes
 * the whole map to JSON, and toAttribValue hands the same map to a GpsDataObjectValue.
 */
package net.fennetro.poireplacevariable;

import java.io.IOException;
import java.util.Map;

import net.fennetro.gis.kml.KmlDocument;
import net.fennetro.gis.kml.KmlFeature;
import net.fennetro.gis.kml.KmlGeometry;
import net.fennetro.gis.kml.KmlPlacemark;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataObjectValue;
import net.fennetro.util.GpsDataTrivialValue;
import net.fennetro.util.JacksonUtils;

/**
 * Wraps a generic object map; values are turned into matching replace beans.
 */
public class PoiReplaceGenericObjectBean extends PoiReplaceBean {

	private Map<String, Object> object;
	private I_FennetroResolver resolver;
	private PoiReplaceOptions options;

	public PoiReplaceGenericObjectBean(Map<String, Object> object, I_FennetroResolver resolver, PoiReplaceOptions options) {
		this.object = object;
		this.resolver = resolver;
		this.options = options;
	}

	/**
	 * Returns null when the key is absent or its value is null. A GpsDataTrivialValue is unwrapped
	 * first, so its raw content goes through the same type checks.
	 */
	public PoiReplaceBean get(String key) {
		Object obj = object.get(key);
		if (obj == null)
			return null;
		if (obj instanceof PoiReplaceBean)
			return (PoiReplaceBean)obj;
		if (obj instanceof GpsDataTrivialValue) {
			obj = ((GpsDataTrivialValue)obj).toObjectRaw();
		}
		if (obj instanceof Number) {
			int type = 0;
			// Integer and Long get numeric type 0 and every other Number gets 10; for example, 3
			// gives type 0 and 3.5 (a Double) gives 10.
			if (!(obj instanceof Integer || obj instanceof Long)) {
				type = 10;
			}
			return new PoiReplaceNumericBean(resolver, ((Number)obj).doubleValue(), type, options);
		}
		if (obj instanceof Boolean)
			return new PoiReplaceBooleanBean((Boolean)obj, resolver, options, null);
		if (obj instanceof KmlDocument)
			return new PoiReplaceMapBean(null, (KmlDocument)obj, resolver, options);
		if (obj instanceof KmlFeature) {
			KmlDocument doc = new KmlDocument();
			doc.mKmlRoot.add((KmlFeature)obj);
			return new PoiReplaceMapBean(null, doc, resolver, options);
		}
		// A bare geometry is first placed in a new placemark, because the document root takes
		// features.
		if (obj instanceof KmlGeometry) {
			KmlDocument doc = new KmlDocument();
			KmlPlacemark m = new KmlPlacemark();
			m.mGeometry = (KmlGeometry)obj;
			doc.mKmlRoot.add(m);
			return new PoiReplaceMapBean(null, doc, resolver, options);
		}
		// Any other type falls back to its toString() text.
		return new PoiReplaceStringBean(obj.toString(), resolver, options);
	}

	@Override
	public String asString() {
		try {
			return JacksonUtils.toJsonStr(object);
		} catch (IOException ioex) {
			return "";
		}
	}

	@Override
	public GpsDataAttribValue toAttribValue() {
		return new GpsDataObjectValue(object);
	}

}
