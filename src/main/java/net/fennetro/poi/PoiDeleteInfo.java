/*
 * Carries the identifiers of a poi to delete (guid, poiUniqueId and a poi-in-poi flag) and
 * converts them between JSON text and objects. Parsing goes through Jackson via JacksonUtils,
 * while output is built with org.json, so the two directions use different libraries. The JSON key
 * for the flag is isPoiInPoiChild, not the field name. gpsDataJson is set only by the
 * four-argument constructor and is neither read from nor written to JSON here.
 */
package net.fennetro.poi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.util.JacksonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiDeleteInfo {

	public String guid;
	public String poiUniqueId;
	public String gpsDataJson;
	public boolean isPoiInPoi;
	

	public PoiDeleteInfo(String guid, String poiUniqueId, boolean isPoiInPoi) {
		this.guid = guid;
		this.poiUniqueId = poiUniqueId;
		this.isPoiInPoi = isPoiInPoi;
	}

	public PoiDeleteInfo(String guid, String poiUniqueId, String gpsDataJson, boolean isPoiInPoi) {
		this.guid = guid;
		this.isPoiInPoi = isPoiInPoi;
		this.gpsDataJson = gpsDataJson;
		this.poiUniqueId = poiUniqueId;
	}


	/**
	 * Accepts either a JSON array or a single JSON object, and a single object yields a
	 * one-element list, so callers always get a list back. Each element goes through
	 * parseJson(JsonNode).
	 */
	public static List<PoiDeleteInfo> parseJsonArray(String poiJsonArray) throws IOException {
		JsonNode nodeArr = JacksonUtils.parseJson(poiJsonArray);
		
		List<PoiDeleteInfo> pdiList = new ArrayList<PoiDeleteInfo>();
		if ( nodeArr instanceof ArrayNode ) {
			ArrayNode arrayNode = (ArrayNode)nodeArr;
			for (int i = 0; i < arrayNode.size(); i++) {				
				JsonNode node = arrayNode.get(i);
				PoiDeleteInfo pdi = parseJson(node);
				pdiList.add(pdi);
			}
		}
		else {
			JsonNode node = nodeArr;
			PoiDeleteInfo pdi = parseJson(node);
			pdiList.add(pdi);
		}
		return pdiList;
	}
	
	public static PoiDeleteInfo parseJson(String poiJson) throws IOException {
		JsonNode node = JacksonUtils.parseJson(poiJson);
		return parseJson(node);
	}
	
	
	/**
	 * Missing keys fall back to null for guid and poiUniqueId and to false for the flag, so a node
	 * without them still yields an instance instead of failing.
	 */
	public static PoiDeleteInfo parseJson(JsonNode node) {
		String guid = JacksonUtils.optString(node, "guid", null);
		String poiUniqueId = JacksonUtils.optString(node, "poiUniqueId", null);
		boolean isPoiInPoi = JacksonUtils.optBoolean(node, "isPoiInPoiChild", false);
		PoiDeleteInfo guidInfo = new PoiDeleteInfo(guid, poiUniqueId, isPoiInPoi);
		return guidInfo;
	}
	

    public JSONObject toJsonObject() {
    	JSONObject ret = new JSONObject();

    	// Any failure while putting values is printed and swallowed, so the returned object may
    	// hold only the keys set before the failure.
    	try {

    		ret.put("guid", this.guid);
    		ret.put("isPoiInPoiChild", this.isPoiInPoi);
    		ret.put("poiUniqueId", this.poiUniqueId);

    	}
    	catch (Throwable ex) {
    		ex.printStackTrace();
    	}
    	return ret;
    }

    
    public static JSONArray toJsonArray(List<PoiDeleteInfo> listOfPoiDeleteInfo) {
    	JSONArray jsonArr = new JSONArray();
    	// A null list gives an empty array rather than null.
    	if (listOfPoiDeleteInfo != null) {
    		for (PoiDeleteInfo info : listOfPoiDeleteInfo) {
    			jsonArr.put(info.toJsonObject());
    		}
    	}
    	return jsonArr;
    }

    
    @Override
    public String toString() {
    	// The string form is the compact JSON from toJsonObject, so it leaves out gpsDataJson.
    	return this.toJsonObject().toString();
    }

}
