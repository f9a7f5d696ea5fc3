/*
 * Pairs the value container of the POI being edited with its attribute configuration. The
 * container is required, but the attribute config may be null. getInputIdComplete reads its id
 * from the config, so it needs a non-null one.
 */
package net.fennetro.android.geometry;

import net.fennetro.android.misc.ValueHolderContainer;
import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.FennetroRtException;

public class PoiEditedInfo {

	private final ValueHolderContainer valueHolderContainer;
	private final PoiAttribConfig poiAttribConfig;
	
	/**
	 * Rejects a null container with an internal illegal-argument error, so getPoiGuid always has a
	 * container to read from.
	 */
	public PoiEditedInfo(ValueHolderContainer container, PoiAttribConfig poiAttribConfig) {
		if (container == null) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "valueHolderContainer is null");
		}
		this.valueHolderContainer = container;
		this.poiAttribConfig = poiAttribConfig;
	}

	public ValueHolderContainer getValueHolderContainer() {
		return this.valueHolderContainer;
	}

	public String getPoiGuid() {
		return this.valueHolderContainer.getGuid();
	}
	
	public String getInputIdComplete() {
		return this.poiAttribConfig.getIdComplete();
	}

	public PoiAttribConfig getPoiAttribConfig() {
		return this.poiAttribConfig;
	}

}
