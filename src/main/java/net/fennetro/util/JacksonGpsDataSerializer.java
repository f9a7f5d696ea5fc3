/*
 * Writes a GpsData as one JSON object whose fields are the entries of its info map, wrapped as a
 * GeoJSON Feature with a Point geometry and a "properties" object when the options ask for
 * GeoJSON. serialize opens the object through startObject, fills in the timestamp and legacy data,
 * adds a guessed poiUniqueId when none is stored, then writes each non-null attribute and closes
 * through endObject. startObject and endObject both test the same option, so the extra braces they
 * open and close always balance.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

import net.fennetro.rtk.GnssDeviceRole;

/**
 * Serializes GpsData to JSON, optionally as a GeoJSON feature.
 */
public class JacksonGpsDataSerializer extends StdSerializer<GpsData> {
	private static final long serialVersionUID = 8197976496743028059L;
	private GpsDataSerializationOptions options;


	/**
	 * The options are read on every serialize call and decide both the GeoJSON wrapping and how
	 * each attribute value is written.
	 */
	public JacksonGpsDataSerializer(GpsDataSerializationOptions options) {
		this((Class<GpsData>) null);
		this.options = options;
	}

	public JacksonGpsDataSerializer(Class<GpsData> t) {
		super(t);
	}
	
	private void startObject(GpsData gpsData, JsonGenerator jgen) throws IOException {
		jgen.writeStartObject();
		if (options.isAsGeoJson()) {
			jgen.writeStringField("type", "Feature");
			jgen.writeFieldName("geometry");
			jgen.writeStartObject(); // in geometry

			jgen.writeStringField("type", "Point");
			jgen.writeFieldName("coordinates");
			// GeoJSON puts longitude before latitude; offset 0 and length 2 write both array
			// elements.
			jgen.writeArray(new double[] { 
					gpsData.getLongitudeDecimal(),
					gpsData.getLatitudeDecimal()
			}, 0, 2);
			
			jgen.writeEndObject(); // geometry end

			jgen.writeFieldName("properties");
			jgen.writeStartObject(); // properties
		}
	}
	
	private void endObject(JsonGenerator jgen) throws IOException {
		if (options.isAsGeoJson()) {
			jgen.writeEndObject(); // properties end
		}
		jgen.writeEndObject();
	}
	
	@Override
	public void serialize(GpsData value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		startObject(value, jgen);
		value.setTsToCurrentIfMissing();
		// The poiUniqueId step below writes into this map, and the loop serializes this map rather
		// than reading the GpsData again.
		Map<String, GpsDataAttribValue> infoMap = value.getInfoMapClone();
		value.prepareLegacyDataForSerialization(options, infoMap);

		// Only when no std poiUniqueId is stored is an id guessed; it goes under key "std", and a
		// new StdInfo is created if that entry is missing.
		if (value.get(GpsData.toStdPathId("poiUniqueId"), (String) null) == null) {
			String poiConfigId = GpsDataKeys.guessPoiConfigId(value, null);
			if (poiConfigId != null) {
				GpsDataAttribValue attrVal = infoMap.get("std");
				if (attrVal == null) {
					attrVal = new StdInfo();
					infoMap.put("std", attrVal);
				}
				attrVal.putDirect("poiUniqueId", new GpsDataTrivialValue(poiConfigId));
			}
		}
		
		for (Map.Entry<String, GpsDataAttribValue> infoAttrib : infoMap.entrySet()) {
			String id = infoAttrib.getKey();
			GpsDataAttribValue attr = infoAttrib.getValue();
			if (attr == null) {
				continue;
			}
			attr = value.format(id, attr);
			jgen.writeFieldName(id);
			// With proper JSON types each attribute writes its own typed JSON; otherwise every
			// value becomes a string, and pre-2023 output uses the GnssInfo CSV form called with
			// true for 2022-era keys.
			if (options.isWithProperJsonTypes()) {
				attr.writeValue(jgen, options);
			} else {
				String csvVal = options.isBeforeJson2023() && (attr instanceof GnssInfo) 
						&& GnssDeviceRole.isJson2022Key(infoAttrib.getKey()) ? ((GnssInfo) attr).toCsvValue(true) : attr.toCsvValue();
				jgen.writeString(csvVal);
			}
		}
		endObject(jgen);
	}

	/**
	 * The constructors pass a null class to the superclass, so the handled type is reported here.
	 */
	@Override
	public Class<GpsData> handledType() {
		return GpsData.class;
	}

}
