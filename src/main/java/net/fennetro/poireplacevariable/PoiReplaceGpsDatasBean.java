/*
 * Wraps a collection of GpsData records, found for a reference key, and offers aggregate
 * accessors: first, count, max, min and a deprecated sum. When a raw key string is kept, first,
 * max and min re-apply it to the chosen record through PoiReplaceVariable2.reflectionCall, so they
 * yield that key's value rather than the record bean. As a string, the collection decays to its
 * first element.
 */
package net.fennetro.poireplacevariable;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.FennetroConstants;

public class PoiReplaceGpsDatasBean extends PoiReplaceBean {
	private GpsDatas gpsDatas;
	/**
	 * The raw key from the original request; when null, first, max and min return the record bean
	 * itself.
	 */
	private String thisInputIdForLegacyRequest;
	private I_FennetroResolver resolver;
	private PoiReplaceOptions options;
	
	public PoiReplaceGpsDatasBean(GpsDatas pGpsDatas, String pThisInputIdForLegacyRequest,  I_FennetroResolver pResolver,  PoiReplaceOptions pOptions) {
		gpsDatas = pGpsDatas;
		thisInputIdForLegacyRequest = pThisInputIdForLegacyRequest;
		resolver = pResolver;
		options = pOptions;
	}
	
	/**
	 * Returns null for an empty collection. If re-applying the key throws, the stack trace is
	 * printed and a plain bean for the first record is returned instead.
	 */
	public PoiReplaceBean first() {
		GpsData gpsData = gpsDatas.getFirst();
		if (gpsData==null) {return null;}
		PoiReplaceGpsDataBean result = new PoiReplaceGpsDataBean(gpsData, resolver, options);
		if (thisInputIdForLegacyRequest != null) {
			try {
				return (PoiReplaceBean)PoiReplaceVariable2.reflectionCall(result, thisInputIdForLegacyRequest, "");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return new PoiReplaceGpsDataBean(gpsData, resolver, options);
	}
	

	
	/**
	 * Renders pInputId for both records with sort options. Numeric attributes compare as doubles,
	 * using the config default for unparsable text: "10" against "9" is positive, while string
	 * order would make it negative. Any exception yields 0, so that pair counts as equal.
	 */
	private int compareValues(GpsData pGpsData1, GpsData pGpsData2, String pInputId, PoiAttribConfig pAttribConfig) {
		try {
			PoiReplaceOptions sortOptions = new PoiReplaceOptions(true, false);
			PoiReplaceVariable2 replacer1=  new PoiReplaceVariable2(resolver, pGpsData1, sortOptions);
			PoiReplaceVariable2 replacer2 = new PoiReplaceVariable2(resolver, pGpsData2, sortOptions);
			String value1 = replacer1.get(pInputId);
			String value2 = replacer2.get(pInputId);
			if (pAttribConfig != null && pAttribConfig.isNumeric()) {
				double n1 = FennetroConstants.toDouble(value1, pAttribConfig.getDefaultValue(0.0));
				double n2 = FennetroConstants.toDouble(value2, pAttribConfig.getDefaultValue(0.0));
				return Double.compare(n1, n2);
			} else {
				return value1.compareTo(value2);
			}
		} catch (Throwable t) {
			return 0;
		}
	}
	
	public PoiReplaceNumericBean count() {
		return  new PoiReplaceNumericBean(resolver, gpsDatas.size(), 0, options);
	}
	
	
	/**
	 * Records without a config are skipped. Because a comparison of 0 or more keeps the current
	 * maximum, ties keep the earlier record. If re-applying the key fails, the record bean is
	 * returned without any logging.
	 */
	public PoiReplaceBean max(String pMaxOfInputId) {
		GpsData max = null;
		for (GpsData current : gpsDatas.getGpsDataList()) {
			PoiConfig poiConfig = resolver.getPoiConfigManager().getPoiConfig(current.getPoiUniqueId());
			if (poiConfig == null) {continue;}
			PoiAttribConfig poiAttribConfig = poiConfig.getPoiAttribConfig(pMaxOfInputId);
			if (max != null && (compareValues(max, current, pMaxOfInputId, poiAttribConfig) >= 0)) {
				continue;
			} 
			max = current;
		}
		
		if (max == null) {return null;}
		PoiReplaceGpsDataBean result = new PoiReplaceGpsDataBean(max, resolver, options);
		if (thisInputIdForLegacyRequest != null) {
			try {
				return (PoiReplaceBean)PoiReplaceVariable2.reflectionCall(result, thisInputIdForLegacyRequest, pMaxOfInputId);
			} catch (Throwable t) {
			}
		}
		return result;
	}
	/**
	 * Mirrors max: a comparison of 0 or less keeps the current minimum, so ties keep the earlier
	 * record.
	 */
	public PoiReplaceBean min(String pMinOfInputId) {
		GpsData min = null;
		for (GpsData current : gpsDatas.getGpsDataList()) {
			PoiConfig poiConfig = resolver.getPoiConfigManager().getPoiConfig(current.getPoiUniqueId());
			if (poiConfig == null) {continue;}
			PoiAttribConfig poiAttribConfig = poiConfig.getPoiAttribConfig(pMinOfInputId);
			if (min != null && (compareValues(min, current, pMinOfInputId, poiAttribConfig) <= 0)) {
				continue;
			} 
			min = current;
		}
		
		if (min == null) {return null;}
		PoiReplaceGpsDataBean result = new PoiReplaceGpsDataBean(min, resolver, options);
		if (thisInputIdForLegacyRequest != null) {
			try {
				return (PoiReplaceBean)PoiReplaceVariable2.reflectionCall(result, thisInputIdForLegacyRequest, pMinOfInputId);
			} catch (Throwable t) {
			}
		}
		return result;
	}
	@Deprecated
	public PoiReplaceBean sum() {

		
		// The stored raw key serves as the attribute id to sum.
		String attribKey = thisInputIdForLegacyRequest;
		

		double value = 0.0;
		int maxFrac = 0;
		for (GpsData gpsData : gpsDatas.getGpsDataList()) {
			PoiConfig poiConfig = resolver.getPoiConfigManager().getPoiConfig(gpsData.getPoiUniqueId());
			if (poiConfig == null) {continue;}
			PoiAttribConfig poiAttribConfig = poiConfig.getPoiAttribConfig(attribKey);
			if (poiAttribConfig != null && poiAttribConfig.isNumeric()) {
				// The fraction digits come from the last numeric record seen, not the largest. For
				// example, values 1.5 and 2 give 3.5, shown with the digits of whichever record
				// came last.
				maxFrac = poiAttribConfig.getMaximumFractionDigits();
				value += gpsData.getPoiValue(attribKey, poiAttribConfig.getDefaultValue(0.0));
			}
		}
		return new PoiReplaceNumericBean(resolver, value, maxFrac, options);
	}

	@Override
	public String asString() {
		// An empty collection renders as null rather than an empty string.
		if (gpsDatas.size() == 0) {return null;}
		return decayBean().asString();
	}

	@Override
	public PoiReplaceBean decayBean() {
		return first();
	}
}
