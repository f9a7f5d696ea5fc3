/*
 * Parses JSON text into Jackson trees or typed values and writes objects back to JSON text, all
 * through the shared factory and object mappers held by GpsDataAttribFactory. The opt readers
 * return the given default, or null for objects and arrays, when a key is absent, JSON null or of
 * another node type, so callers need no type checks of their own.
 */
package net.fennetro.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Helper utils for Jackson JSON lib
 */
public class JacksonUtils {

	public static JsonNode parseJson(String json) throws IOException {
		return parseJson(JsonNode.class, json);
	}
	
	public static ObjectNode parseJsonObject(String json) throws IOException {
		return parseJson(ObjectNode.class, json);
	}

	/**
	 * @param <T> usually JsonNode.class, ObjectNode.class, ArrayNode.class
	 * @throws FennetroRtException if the JSON can't be parsed
	 */
	public static <T> T parseJson(Class<T> cls, String json) throws FennetroRtException {
		// Any Throwable while parsing is wrapped in a FennetroRtException whose message carries a
		// shortened copy of the input, so callers see one exception type.
		try {
			 JsonParser jp = GpsDataAttribFactory.JSON_FACTORY.createParser(json);
		     jp.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
		     return jp.readValueAs(cls);
		} catch ( final Throwable e ) {
			throw new FennetroRtException(ErrorCode.INTERNAL_ILLEGALARGUMENT, "Failed to parse JSON " + FennetroConstants.trimTailWithElipsis(json, 24), e);
		}
	}
	
	/**
	 * Unlike the Class overload, parse failures reach the caller as IOException; a TypeReference
	 * keeps generic targets such as typed lists.
	 */
	public static <T> T parseJson(TypeReference<T> cls, String json) throws IOException {
		 JsonParser jp = GpsDataAttribFactory.JSON_FACTORY.createParser(json);
	     jp.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
	     return jp.readValueAs(cls);
	}
	
	public static String toJsonStr(Object obj) throws IOException {
		return toJsonStr(obj, false);
	}

	public static String toJsonStr(Object obj, boolean asPrettyJson) throws IOException {
		StringWriter sw = new StringWriter();
		JsonGenerator jg = GpsDataAttribFactory.JSON_FACTORY.createGenerator(sw);
		// The codec chosen here decides how writeObject turns obj into text; the pretty mapper is
		// used only when asked.
		if (asPrettyJson) {
			jg.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER_PRETTTY);
		} else {
			jg.setCodec(GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER);
		}
		jg.writeObject(obj);
		return sw.toString();
	}
	
	public static JsonNode toJsonNode(Object obj, Class<? extends JsonNode> cls) {
		return GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.convertValue(obj, cls);
	}
	
	public static Boolean optBoolean(JsonNode parsed, String jsonKey, Boolean defVal) {
		JsonNode n = parsed.get(jsonKey);
		// The type check comes first, so a text "true" yields defVal and is not coerced; e.g.
		// {"a":"true"} gives defVal.
		if (n == null || n.isNull() || !n.isBoolean()) return defVal;
		return n.asBoolean(defVal != null && defVal.booleanValue());
	}
	
	public static String optString(JsonNode parsed, String jsonKey, String defVal) {
		JsonNode n = parsed.get(jsonKey);
		if (n == null || n.isNull() || !n.isTextual()) return defVal;
		return n.asText();
	}
	
	public static int optInt(JsonNode parsed, String jsonKey, int defVal) {
		JsonNode n = parsed.get(jsonKey);
		// Only integral nodes count: {"n":2.5} returns defVal, {"n":2} returns 2.
		if (n == null || n.isNull() || !n.isIntegralNumber()) return defVal;
		return n.asInt(defVal);
	}
	
	public static double optDouble(JsonNode parsed, String jsonKey, double defVal) {
		JsonNode n = parsed.get(jsonKey);
		// Any numeric node is accepted, integers included, so {"x":3} gives 3.0.
		if (n == null || n.isNull() || !n.isNumber()) return defVal;
		return n.asDouble(defVal);
	}
	
	public static ObjectNode optObject(JsonNode parsed, String jsonKey) {
		JsonNode n = parsed.get(jsonKey);
		// Returns null, not a default, when the key is missing or holds no object.
		if (n == null || n.isNull() || !(n instanceof ObjectNode)) return null;
		return (ObjectNode) n;
	}

	public static ArrayNode optArray(JsonNode parsed, String jsonKey) {
		JsonNode n = parsed.get(jsonKey);
		if (n == null || n.isNull() || !n.isArray() || !(n instanceof ArrayNode)) return null;
		return (ArrayNode) n;
	}

	/**
	 * convertValue maps the tree straight onto cls without writing it out as text first.
	 */
	public static <T> T parseJsonNode(Class<T> cls, JsonNode jnode) throws IOException {
		return GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.convertValue(jnode, cls);
	}
}
