/*
 * Parses a reply body once, in the constructor, into a result code, a message and a result value,
 * and keeps that value both as a JSON node and as a map. The conversion methods then read the
 * stored value. Each throws a USER_WRONG_API_USAGE error when the key it needs is absent. In the
 * group, device and app loops, a malformed element is logged and skipped, so one bad element does
 * not fail the whole list.
 */
package net.fennetro.knox;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.FennetroRtException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used as a helper class when directly accessing Samsung Knox Server. 
 */
public class KnoxResponse {

	private final static Logger log = LoggerFactory.getLogger(KnoxResponse.class.getName());

	private final static String KEY_GROUPS = "groups";
	private final static String KEY_RESULT_CODE = "resultCode";
	private final static String KEY_RESULT_MESSAGE = "resultMessage";
	private final static String KEY_RESULT_VALUE = "resultValue";
	private final static String KEY_DEVICE_LIST = "devicelist";
	private final static String KEY_APP_LIST = "appList";
	private final static String KEY_PACKAGE_NAME = "packageName";

	private String resultCode;
	private String resultMessage;
	private JsonNode resultValue;
	/**
	 * The result value decoded as a map, returned by getResultValueMap and used whole by
	 * toDeviceInfo.
	 */
	private Map<String, Object> resultValueMap;
	
	public KnoxResponse(RestHttpResponseData response) {
		try {
			JsonNode itemNode = JacksonUtils.parseJson(response.getResponseStr());
			// Missing code or message fields default to "UNKNOWN", and asText never returns null,
			// so the equals check below cannot meet a null message.
			resultCode = itemNode.has(KEY_RESULT_CODE) ? itemNode.get(KEY_RESULT_CODE).asText() : "UNKNOWN";
			resultMessage = itemNode.has(KEY_RESULT_MESSAGE) ? itemNode.get(KEY_RESULT_MESSAGE).asText() : "UNKNOWN";
			resultValue = itemNode.has(KEY_RESULT_VALUE) ? itemNode.get(KEY_RESULT_VALUE) : null;
			
			log.info("Successfully parsed Knox Rest response to Jackson JsonNode");
			
			resultValueMap = JacksonUtils.parseJsonNode(HashMap.class, resultValue);
			
			log.info("Successfully parsed Knox Rest response Jackson JsonNode to Map");
			
			// Only replies whose message differs from "No Error" are logged with their code and
			// message. The value itself is reported just as NULL or OK.
			if (!resultMessage.equals("No Error")) {
				log.info("Got resultCode={},resultMessage={},resultValue={}", resultCode, resultMessage, resultValue==null?"NULL":"OK");
			}
			
		} catch (IOException e) {
			log.error("Couldn't parse Knox RestHttpResponseData");
			// A parse failure surfaces as an unchecked RESOURCE_PARSE_ERROR, so no partly filled
			// response object reaches the caller.
			throw new FennetroRtException(ErrorCode.RESOURCE_PARSE_ERROR, "Couldn't parse Knox RestHttpResponseData.", e);
		}
	}
	
	public String getResultCode() { return resultCode; }

	public String getResultMessage() { return resultMessage; }

	public Map<String, Object> getResultValueMap() { return resultValueMap; }

	public KnoxGroupInfos toGroupInfos() {

		if (resultValue==null || !resultValue.has(KEY_GROUPS)) {
			throw new FennetroRtException(ErrorCode.USER_WRONG_API_USAGE, "KnoxResponse does not contain a valid groups information.");
		}
		
		KnoxGroupInfos groups = new KnoxGroupInfos();

		// An entry with no string groupName makes addGroupInfo throw, and the catch below logs it
		// and moves on. A later entry with a duplicate name overwrites the earlier one.
		for (JsonNode groupInfo : resultValue.get(KEY_GROUPS) ) {
			try {
				Map kgi = JacksonUtils.parseJsonNode(HashMap.class, groupInfo);
				groups.addGroupInfo(new KnoxGroupInfo(kgi));
			}
			catch (Exception e) {
				log.info("Failed to parse a KnoxGroupInfo entry: {}", groupInfo, e);
			}
		}

		return groups;
	}

	public KnoxDeviceInfos toDeviceInfos() {

		if (resultValue==null || !resultValue.has(KEY_DEVICE_LIST)) {
			
			throw new FennetroRtException(ErrorCode.USER_WRONG_API_USAGE, "KnoxResponse does not contain valid device information.");
		}
		
		KnoxDeviceInfos devices = new KnoxDeviceInfos();
		for (JsonNode device : resultValue.get(KEY_DEVICE_LIST)) {
			try {
				Map deviceMap = JacksonUtils.parseJsonNode(HashMap.class, device);
				devices.addDeviceInfo(new KnoxDeviceInfo(deviceMap));
			}
			catch (Exception e) {										
				log.info("Failed to parse a KnoxDeviceInfo entry: {}", device, e);
			}
		}

		return devices;

	}

	/**
	 * Returns the package names of the installed applications; if requested, only those
	 * containing one of the vendor strings checked below.
	 * @param filterByFennetro 
	 * @return list of installed applications 
	 */
	public List<String> toAppList(boolean filterByFennetro) {
		
		if (resultValue==null || !resultValue.has(KEY_APP_LIST)) {
			
			throw new FennetroRtException(ErrorCode.USER_WRONG_API_USAGE, "KnoxResponse does not contain a valid 'appList' array.");
		}
		
		List<String> apps = new ArrayList<>();
		for (JsonNode appList : resultValue.get(KEY_APP_LIST)) {
			try {
				// If an element has no packageName, get returns null and the asText call throws,
				// so that element is logged and skipped.
				String appName = appList.get(KEY_PACKAGE_NAME).asText();
				if(filterByFennetro) {
					// Matching is a case-sensitive substring test: with filtering on, a name is
					// kept only if it contains one of these two lowercase strings.
					if(appName.contains("fennetro") || appName.contains("netwake")) {
						apps.add(appName);
					}					
				}
				else {
					apps.add(appName);
				}
			}
			catch (Exception e) {										
				log.info("Failed to parse a installed application list: {}", appList, e);
			}
		}

		return apps;
	}

	public KnoxDeviceInfo toDeviceInfo() {

		// Unlike the list conversions, this checks for no key and treats the whole result value as
		// a single device.
		if(resultValue != null) {
			return new KnoxDeviceInfo(resultValueMap);
		}
		else {
			throw new FennetroRtException(ErrorCode.USER_WRONG_API_USAGE, "KnoxResponse does not contain a valid device information.");
		}
	}


}
