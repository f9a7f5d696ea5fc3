/*
 * Jackson deserializer that turns a JSON object into GpsData, holding a sorted map of attributes
 * keyed by field name. A GeoJSON Feature is unwrapped: its properties become the attributes, and
 * its geometry coordinates become longitude, latitude and an optional ellipsoid height. Any other
 * object has all of its top-level fields converted.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class JacksonGpsDataDeserializer extends StdDeserializer<GpsData> {

  public JacksonGpsDataDeserializer() {
    this(null);
  }

  public JacksonGpsDataDeserializer(Class<?> vc) {
    super(vc);
  }

  @Override
  public GpsData deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    Map<String, Object> map = jp.getCodec().readValue(jp, new TypeReference<Map<String, Object>>() {
    });

    // geojson ?
    Map<String, Object> geometry = null;
    // Unwrapping happens only when type is "Feature" and both geometry and properties are present.
    if ("Feature".equals(map.get("type")) && map.containsKey("geometry") && map.containsKey("properties")) {
      geometry = (Map) map.get("geometry");
      map = (Map) map.get("properties");
      // Null properties give an empty map, so only the coordinates end up in the result.
      if (map == null) {
        map = new TreeMap<>();
      }
    }

    // convert
    TreeMap<String, GpsDataAttribValue> res = new TreeMap<>();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      GpsDataAttribValue value = GpsDataAttribFactory.getInstance().toValue(entry.getKey(), entry.getValue());
      // Fields that the factory cannot convert, and for which it returns null, are dropped.
      if (value != null) {
        res.put(entry.getKey(), value);
      }
    }

    if (geometry != null) {
      // GeoJSON lists longitude first, then latitude, then the optional height.
      List<Object> coordinates = (List<Object>) geometry.get("coordinates");
      res.put(GnssInfo.KEY_LON, new GpsDataTrivialValue(coordinates.get(0).toString()));
      res.put(GnssInfo.KEY_LAT, new GpsDataTrivialValue(coordinates.get(1).toString()));
      // A height is stored only when exactly three coordinates are given.
      if (coordinates.size() == 3) {
        res.put(GnssInfo.KEY_HEIGHT_ELLIPSOID_M, new GpsDataTrivialValue(coordinates.get(2).toString()));
      }
    }

    return new GpsData(res);
  }
  
  @Override
  public Class<?> handledType() {
      return GpsData.class;
  }

}
