/*
 * Exposes the POI data attached to a GpsData record to template expressions. get reads one
 * attribute by key path and finds that attribute's configuration through the POI config for the
 * record's unique id. It then lets toReplaceBean choose the typed bean for the value. asString
 * serializes the whole POI as JSON. Both return null when the record has no POI or the POI is
 * null-valued.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDataAttribValue;
import net.fennetro.util.GpsDataSerializationOptions;
import net.fennetro.util.PathId;
import net.fennetro.util.PoiInfo;

public class PoiReplacePoiInfoBean extends PoiReplaceBean {

	private PoiInfo poiInfo;
	private GpsData gpsData;
	private I_FennetroResolver fennetroResolver;
	private PoiReplaceOptions poiReplaceOptions;


	public PoiReplacePoiInfoBean(GpsData gpsData, I_FennetroResolver fennetroResolver, PoiReplaceOptions poiReplaceOptions) {
		this.gpsData = gpsData;
		// The POI is read once here, and get and asString use this reference from then on.
		this.poiInfo = gpsData.getPoi(false);
		this.fennetroResolver = fennetroResolver;
		this.poiReplaceOptions = poiReplaceOptions;
	}

	public PoiReplaceBean get(String keyPath) {
		if ((this.poiInfo == null) || (this.poiInfo.isNull())) {
			return null;
		}
		GpsDataAttribValue attribValue = this.poiInfo.get(new PathId(keyPath));
		PoiConfig poiConfig = fennetroResolver.getPoiConfigManager().getPoiConfig(gpsData.getPoiUniqueId());
		PoiAttribConfig poiAttribConfig = null;
		// When the record has no POI config, toReplaceBean receives a null attribute config.
		if (poiConfig != null) {
			// Detect the configured attribute
			poiAttribConfig = poiConfig.getPoiAttribConfig(keyPath);
		}
		return toReplaceBean(attribValue, poiAttribConfig, gpsData, fennetroResolver, poiReplaceOptions);
	}

	@Override
	public String asString() {
		if ((this.poiInfo == null) || (this.poiInfo.isNull())) {
			return null;
		}
		return this.poiInfo.toJsonStr(GpsDataSerializationOptions.JSON2023);
	}
}
