/*
 * Maps map access tokens to the login names allowed to use them, and converts the whole table to
 * and from a JSON object. Each key of that object is a token, and each value is an object with a
 * "loginNames" array.
 */
package net.fennetro.gisserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.util.GpsDataAttribFactory;
import net.fennetro.util.JacksonUtils;

public class MapAccessTokenStore {
	public static final String MAP_ACCESS_TOKEN_INTERNAL = "YOUR_MAP_ACCESS_TOKEN";
	public static final String KEY_STORE_MASTER_HOST = "portal.example";
	public static final String KEY_STORE_TOPIC_PREFIX = "global.map.access_token.";
	/**
	 * Cuts the trailing dot off the topic prefix, giving "global.map.access_token".
	 */
	public static final String KEY_STORE_MASTER_DOMAIN = KEY_STORE_TOPIC_PREFIX.substring(0, KEY_STORE_TOPIC_PREFIX.length() - 1);
	public static final String KEY_ACCOUNTPROPERTY_ACCESSTOKEN = "map.access_token";


	public static class Entry {
		private List<String> loginNames = new ArrayList<>();

		public List<String> getLoginNames() {
			return loginNames;
		}

		public void setLoginNames(List<String> loginNames) {
			this.loginNames = loginNames;
		}

		/**
		 * A node without "loginNames" gives null from get, so forEach throws NullPointerException.
		 */
		public static Entry fromJsonNode(ObjectNode node) {
			Entry entry = new Entry();
			node.get("loginNames").forEach(p -> {
				entry.loginNames.add(p.asText());
			});
			return entry;
		}

		public ObjectNode toJsonNode() {
			ObjectNode node = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.createObjectNode();
			node.put("loginNames", JacksonUtils.toJsonNode(loginNames, ArrayNode.class));
			return node;
		}
	}

	/**
	 * A HashMap, so the order of tokens in toJsonNode output is not fixed.
	 */
	private Map<String, Entry> entries = new HashMap<>();

	/**
	 * Replaces any entry already stored for the token, and keeps the given list itself rather than
	 * a copy.
	 */
	public void addEntry(String token, List<String> loginNames) {
		Entry e = new Entry();
		e.setLoginNames(loginNames);
		entries.put(token, e);
	}

	public Entry getEntry(String token) {
		return entries.get(token);
	}

	public boolean hasToken(String token) {
		return entries.containsKey(token);
	}
	
	/**
	 * A token whose value is not a JSON object fails the ObjectNode cast with ClassCastException;
	 * a repeated token keeps the last value read.
	 */
	public static MapAccessTokenStore fromJson(String json) throws IOException {
		MapAccessTokenStore accessTokenStore = new MapAccessTokenStore();
		ObjectNode on = JacksonUtils.parseJsonObject(json);
		on.fields().forEachRemaining(en -> {
			String token = en.getKey();
			Entry e = Entry.fromJsonNode((ObjectNode)en.getValue());
			accessTokenStore.entries.put(token, e);
		});
		return accessTokenStore;
	}

	public ObjectNode toJsonNode() {
		ObjectNode on = GpsDataAttribFactory.GPSDATA_OBJECT_MAPPER.createObjectNode();
		for(Map.Entry<String, MapAccessTokenStore.Entry> en : entries.entrySet()) {
			on.put(en.getKey(), en.getValue().toJsonNode());
		}
		return on;
	}

	public String toJson() throws IOException {
		return JacksonUtils.toJsonStr(toJsonNode());
	}
}
