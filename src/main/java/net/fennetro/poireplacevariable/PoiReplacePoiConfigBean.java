/*
 * Exposes a PoiConfig to templates: asString gives its name, and get returns its value for a
 * language code. Both return null when there is no config.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.genui.PoiConfig;

public class PoiReplacePoiConfigBean extends PoiReplaceBean {

	PoiConfig poiConfig;


	public PoiReplacePoiConfigBean(PoiConfig poiConfig) {
		this.poiConfig = poiConfig;
	}

	public PoiReplaceStringBean get(String parameterLanguageCode) {
		if (this.poiConfig == null) {
			return null;
		}
		String poiValue = this.poiConfig.getValue(parameterLanguageCode, null);
		// Uses the one-argument constructor, so the string bean carries no resolver or options.
		return new PoiReplaceStringBean(poiValue);
	}

	@Override
	public String asString() {
		if (this.poiConfig == null) {
			return null;
		}
		return this.poiConfig.getName();
	}

}
