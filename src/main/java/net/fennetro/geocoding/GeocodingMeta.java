/*
 * Wraps one source layer's geocoding settings in a Jackson ObjectNode, with getters that apply
 * defaults at read time. parse builds an instance from a true/false switch, a bare target layer
 * key or a JSON object. Setters write into the same node, and toJsonStr serializes it. Defaults
 * are never stored, so an empty node still reports active, method mapsrv and the source layer as
 * target.
 */
package net.fennetro.geocoding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import net.fennetro.genui.PoiAttribConfig;
import net.fennetro.genui.PoiConfig;
import net.fennetro.util.JacksonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocodingMeta {
	
	
	private static Logger log = LoggerFactory.getLogger(GeocodingMeta.class.getName());
	
	public static final String KEY_ACTIVE = "active";
	public static final String KEY_METHOD = "method";
	public static final String KEY_SERVER = "server";
	public static final String KEY_LAYERS = "layers";
	public static final String KEY_LABEL_TEMPLATE = "labelTemplate";
	public static final String KEY_TARGET_LAYERKEY = "targetLayerKey";
	public static final String KEY_FORCED_POICONFIGS = "forcedPoiConfigs";
	
	public static final String KEY_GEOCODEKEYS = "geocodeKeys";
	
	public static final String METHOD_MAPSRV = "mapsrv"; //mapsserver based forward geocoding, default
	public static final String METHOD_GETFEATUREINFO = "getfeatureinfo"; //wms getfeatureinfo
	
	/**
	 * Kept outside attribs and marked transient, so neither toJsonStr nor Java serialization
	 * carries it.
	 */
	transient private String infoLabel;
	
	private ObjectNode attribs = new ObjectNode(JsonNodeFactory.instance);
	private String sourceLayerKey;
	
	public GeocodingMeta(String sourceLayerKey) {
		this.sourceLayerKey = sourceLayerKey;
	}
	
	/**
	 * "false" gives an inactive meta, while null, empty or "true" gives an empty one. Text without
	 * "{" becomes the target layer key, and the rest is parsed as JSON; only a parse failure
	 * returns null. The switch values are tested first so they are never taken as layer keys, e.g.
	 * parse("a", "b") sets target "b".
	 */
	public static GeocodingMeta parse(String sourceLayerKey, String jsonStrOrTargetLayerKey) {
		GeocodingMeta meta = new GeocodingMeta(sourceLayerKey);
		if ("false".equals(jsonStrOrTargetLayerKey)) {
			meta.setActive(false);
			return meta;
		}
		if (jsonStrOrTargetLayerKey == null || jsonStrOrTargetLayerKey.length() == 0 || "true".equals(jsonStrOrTargetLayerKey)) {
			return meta;
		}
		if (!jsonStrOrTargetLayerKey.contains("{")) {
			//has to be target layer key
			meta.setTargetLayerKey(jsonStrOrTargetLayerKey);
			return meta;
		}
		try {
			meta.attribs = JacksonUtils.parseJsonObject(jsonStrOrTargetLayerKey);
			return meta;
		} catch (Throwable t) {
			log.error("Failed to parse geocoding meta json");
		}
		return null;
	}
	
	public String getSourceLayerKey() {
		return sourceLayerKey;
	}
	
	public JsonNode get(String key) {
		return attribs.get(key);
	}
	
	/**
	 * Absent keys give the alternative. A key stored as JSON null is present and yields the text
	 * "null".
	 */
	public String getOrDefault(String key, String alternative) {
		JsonNode node = attribs.get(key);
		if (node == null) {
			return alternative;
		}
		return node.asText();
	}
	
	public void put(String key, String value) {
		attribs.put(key, value);
	}
	
	public void put(String key, JsonNode value) {
		attribs.set(key, value);
	}
	
	/**
	 * Inactive only for boolean false or the exact text "false". A missing key, "FALSE", numbers
	 * and other types all count as active.
	 */
	public boolean isActive() {
		if (!attribs.has(KEY_ACTIVE)) {
			return true;
		}
		JsonNode node = attribs.get(KEY_ACTIVE);
		if (node == null) {
			return true;
		}
		if (node.isTextual()) {
			return !node.asText().equals("false");
		} else if (node.isBoolean()) {
			return node.asBoolean();
		}
		return true;
	}
	
	public void setActive(boolean active) {
		attribs.put(KEY_ACTIVE, active);
	}
	
	public String getMethod() {
		return getOrDefault(KEY_METHOD, METHOD_MAPSRV);
	}
	
	public void setMethod(String method) {
		put(KEY_METHOD, method);
	}
	
	public void setTargetLayerKey(String layerKey) {
		put(KEY_TARGET_LAYERKEY, layerKey);
	}
	
	public String getServer() {
		JsonNode node = get(KEY_SERVER);
		return node.asText();
	}
	
	/**
	 * Returns null when the key is absent or holds neither an array nor a string. A lone string
	 * becomes a one-element list, and array elements pass through asText, so numbers come back as
	 * text.
	 */
	private List<String> getStringList(String key) {
		List<String> stringList = new ArrayList<String>();
		JsonNode node = get(key);
		if (node == null) {
			return null;
		}
		if (node.isArray()) {
			((ArrayNode)node).forEach(n -> stringList.add(n.asText()));
			return stringList;
		}
		if (node.isTextual()) {
			stringList.add(node.asText());
			return stringList;
		}
		return null;
	}
	
	public List<String> getLayers() {
		return getStringList(KEY_LAYERS);
	}
	
	public String getLabelTemplate() {
		return getOrDefault(KEY_LABEL_TEMPLATE, null);
	}
	
	/**
	 * Falls back to the source layer key, so an unset target equals the source layer.
	 */
	public String getTargetLayerKey() {
		return getOrDefault(KEY_TARGET_LAYERKEY, sourceLayerKey);
	}
	
	public List<String> getForcedPoiConfigs() {
		return getStringList(KEY_FORCED_POICONFIGS);
	}
	
	/**
	 * Entries are regular expressions matched against the whole id: "global/.*" matches
	 * "global/x", but "x" does not. An invalid pattern throws.
	 */
	public boolean isForcedPoiConfig(String poiConfigId) {
		List<String> forcedPoiConfigs = getForcedPoiConfigs();
		if (forcedPoiConfigs == null) {
			return false;
		}
		for (String x : forcedPoiConfigs) {
			if (poiConfigId.matches(x)) {
				return true;
			}
		}
		return false;
	}
	
	public String toJsonStr() {
		return toJsonStr(false);
	}

	public String toJsonStr(boolean pretty) {
		try {
			String jsonStr = JacksonUtils.toJsonStr(attribs, pretty);
			return jsonStr;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True when no method is set, since getMethod falls back to mapsrv.
	 */
	public boolean supportsForwardGeocoding() {
		return getMethod().equals(METHOD_MAPSRV);
	}
	
	public String getInfoLabelTransient() {
		return infoLabel;
	}
	
	public void setInfoLabelTransient(String label) {
		this.infoLabel = label;
	}
	
	/**
	 * Round-trips the config through its JSON text into an ObjectNode under geocodeKeys. On
	 * failure, attribs is left unchanged.
	 */
	@Deprecated
	public void setGeocodeKeys(PoiConfig poiConfig) {
		String s = poiConfig.toJsonObjectStr(2);
		try {
			ObjectNode keys = JacksonUtils.parseJsonObject(s);
			this.attribs.set(KEY_GEOCODEKEYS, keys);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Builds a new PoiConfig on each call. Either the stored one is reparsed with its id forced to
	 * global/gp_geocodeKeys, or a default is returned holding only _searchableKeys with English,
	 * German and French labels.
	 */
	@Deprecated
	public PoiConfig getGeocodeKeysOrDefault() {
		if (attribs.has(KEY_GEOCODEKEYS)) {
			PoiConfig configs = PoiConfig.parseFromJsonObjectStr(attribs.get(KEY_GEOCODEKEYS).toString());
			configs.setPoiUniqueId("global/gp_geocodeKeys");

			return configs;
		}
		PoiConfig result = new PoiConfig("global/gp_geocodeKeys");
		PoiAttribConfig attrib = new PoiAttribConfig();
		attrib.setId("_searchableKeys");
		attrib.setLabel("Search text", "en");
		attrib.setLabel("Suchtext", "de");
		attrib.setLabel("Rechercher du texte", "fr");
		result.addPoiAttribConfig(attrib);
		return result;
	}
	
	@Override
	public String toString() {
		return getSourceLayerKey() + "->" + toJsonStr();
	}

}
