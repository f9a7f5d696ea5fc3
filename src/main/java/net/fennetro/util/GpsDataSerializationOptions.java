package net.fennetro.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flags that control how GpsData values are written as JSON. The static presets are shared mutable
 * instances. Clone a preset before calling a setter on it, otherwise the change affects every user
 * of that preset.
 */
public class GpsDataSerializationOptions {

	private static Logger log = LoggerFactory.getLogger("GpsDataSerializationOptions");

	/**
	 * with flat values, but as string (which breaks for example in tab/listString expected to be an Object)...
	 */
	@Deprecated
	public static GpsDataSerializationOptions JSON_FLAT = new GpsDataSerializationOptions(2, false, false, false, true, true);

	/**
	 * With proper types, without flattening
	 */
	@Deprecated
	public static GpsDataSerializationOptions JSON2022 = new GpsDataSerializationOptions(2, true, false, false, false, true);
	/**
	 * With proper types, without flattening<br/>
	 * Also beforeJson2023 is false<br/>
	 * 
	 * <pre>
	 * e.g.:
	   "keywords": [
					"HRtip"
				],
	  "lat": 48.12516,
	
	 * </pre>
	 */
	public static GpsDataSerializationOptions JSON2023 = new GpsDataSerializationOptions(2, true, false, false, false, false);

	private int indent = 2; // indentation
	private boolean withProperJsonTypes = false; // for trivial values: numbers, booleans instead of strings
	private boolean blobHumanReadable = false; // base64 (like 01230=) -> url
	private boolean asGeoJson = false;// toJson: type=Point, lat= -> geometry.coordinates=lon, lat
	/**
	 * "gnssMain": { "altitude": 1564.1999999999998, "lon": 15.125236347169462, "lat": 46.92207736492069 "altitudeVerticalUncertaintyInMeter":
	 * 31.00845160251616, }
	 */
	private boolean flattenGnssMainInfo = false;

	/**
	 * e.g.<br/>
	 * "keywords": "HRtip,\n <br/>
	 */
	private boolean beforeJson2023 = false;

	/**
	 * Copies all six flags, and clone() relies on it. A new field must be added here too, or
	 * clones will silently reset it to its default.
	 */
	public GpsDataSerializationOptions(GpsDataSerializationOptions options) {
		super();
		this.indent = options.indent;
		this.withProperJsonTypes = options.withProperJsonTypes;
		this.blobHumanReadable = options.blobHumanReadable;
		this.asGeoJson = options.asGeoJson;
		this.flattenGnssMainInfo = options.flattenGnssMainInfo;
		this.beforeJson2023 = options.beforeJson2023;
	}

	/**
	 * Constructor
	 * 
	 * @param indent
	 * @param withProperJsonTypes
	 * @param blobHumanReadable
	 * @param asGeoJson
	 */
	public GpsDataSerializationOptions(int indent, boolean withProperJsonTypes, boolean blobHumanReadable, boolean asGeoJson) {
		// Leaves flattenGnssMainInfo and beforeJson2023 false. This matches JSON2023 apart from
		// the first four arguments.
		this(indent, withProperJsonTypes, blobHumanReadable, asGeoJson, false, false);
	}

	/**
	 * Constructor
	 * 
	 * @param indent
	 * @param withProperJsonTypes
	 * @param blobHumanReadable
	 * @param asGeoJson
	 */
	public GpsDataSerializationOptions(int indent, boolean withProperJsonTypes, boolean blobHumanReadable, boolean asGeoJson, boolean flattenGnssMainInfo,
			boolean beforeJson2023) {
		super();
		this.indent = indent;
		this.withProperJsonTypes = withProperJsonTypes;
		this.blobHumanReadable = blobHumanReadable;
		this.asGeoJson = asGeoJson;
		this.flattenGnssMainInfo = flattenGnssMainInfo;
		this.beforeJson2023 = beforeJson2023;
	}

	/**
	 * poi3 types map to JSON2023, the service gpsdata obj/arr/map types map to JSON_FLAT, and
	 * poi/poi-arr map to JSON2022. Only "application/fennetro.poi+json" logs an error with a stack
	 * trace. A null or unknown mime type returns defaultVal.
	 */
	public static GpsDataSerializationOptions forMimeType(String mimeType, GpsDataSerializationOptions defaultVal) {
		if ("application/fennetro.poi3+json".equals(mimeType)) {
			return JSON2023;
		} else if ("application/fennetro.poi3-arr+json".equals(mimeType)) {
			return JSON2023;
		} else if ("application/fennetro.service.gpsdata-obj+json".equals(mimeType)
				|| "application/fennetro.service.gpsdata-arr+json".equals(mimeType)
				|| "application/fennetro.service.gpsdata-map+json".equals(mimeType)) {
			return JSON_FLAT;
		} else if ("application/fennetro.poi+json".equals(mimeType)) {
			log.error(FennetroConstants.getStackTraceStr("VALUE_MIME_GPSDATA_JSON2022 should not be used anymore"));
			return JSON2022;
		} else if ("application/fennetro.poi-arr+json".equals(mimeType)) {
			return JSON2022;
		}
		return defaultVal;
	}

	public boolean isFlattenGnssMainInfo() {
		return flattenGnssMainInfo;
	}

	public void setFlattenGnssMainInfo(boolean flattenGnssMainInfo) {
		this.flattenGnssMainInfo = flattenGnssMainInfo;
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public boolean isWithProperJsonTypes() {
		return withProperJsonTypes;
	}

	public void setWithProperJsonTypes(boolean withProperJsonTypes) {
		this.withProperJsonTypes = withProperJsonTypes;
	}

	public boolean isBlobHumanReadable() {
		return blobHumanReadable;
	}

	public void setBlobHumanReadable(boolean blobHumanReadable) {
		this.blobHumanReadable = blobHumanReadable;
	}

	public boolean isAsGeoJson() {
		return asGeoJson;
	}

	public void setAsGeoJson(boolean asGeoJson) {
		this.asGeoJson = asGeoJson;
	}

	public boolean isBeforeJson2023() {
		return beforeJson2023;
	}

	public void setBeforeJson2023(boolean beforeJson2023) {
		this.beforeJson2023 = beforeJson2023;
	}

	@Override
	public GpsDataSerializationOptions clone() {
		return new GpsDataSerializationOptions(this);
	}

}
