package net.fennetro.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds a single Knox device's information
 *
 */
public class KnoxDeviceInfo {

    public static final Logger log = LoggerFactory.getLogger(KnoxDeviceInfo.class.getSimpleName());
    /**
     * This holds the parsed response fields. The getters read values from it by key.
     */
    private Map<String, Object> knoxDeviceInfo = new HashMap<>();

    /**
     * Create a single Knox device info
     */
    public KnoxDeviceInfo() {
    }

    /**
     * Create a single Knox device info
     * @param knoxDeviceInfo
     */
    public KnoxDeviceInfo(Map<String, Object> knoxDeviceInfo) {
        super();
        // A null map is replaced by an empty one, so the getters return null instead of throwing.
        this.knoxDeviceInfo = knoxDeviceInfo != null ? knoxDeviceInfo : new HashMap<>();
    }

    /**
     * @return {@link String}
     */
    public String getUserName() {
        return getString("userName");
    }

    /**
     * Provides the knox tags assigned to the device
     * @return the tag values or null if the tags can't be parsed
     */
    public List<String> getDeviceTags() {
        // Returns null when "deviceTags" is absent or not a list. Non-map entries are skipped, and
        // a tag map without "tagValue" adds a null element.
        List<String> deviceTags = new ArrayList<>();
        Object tagsObj = this.knoxDeviceInfo.get("deviceTags");
        if (tagsObj instanceof List<?>) {
            for (Object tagObj : (List<?>) tagsObj) {
                if (tagObj instanceof Map) {
                    // Convert parsed tag object to Map
                    Map<String, Object> tagMap = (Map<String, Object>) tagObj;
                    String tagValue = (String) tagMap.get("tagValue");
                    deviceTags.add(tagValue);
                } else {
                    log.error("Couldn't parse the following Knox device tag object to map: {}", tagObj);
                }
            }
        } else {
            log.error("Couldn't parse Knox device tags to map");
            return null;
        }
        return deviceTags;
    }

    /**
     * @return {@link String}
     */
    public String getDeviceId() {
        return getString("deviceId");
    }
    /**
     * @return {@link String}
     */
    public String getImei() {
        return getString("imei");
    }
    /**
     * @return {@link String}
     */
    public String getIccid() {
        return getString("iccid");
    }
    /**
     * @return {@link String}
     */
    public String getUserId() {
        return getString("userId");
    }
    /**
     * @return {@link String}
     */
    public String getDeviceModel() {
        return getString("deviceModel");
    }

    /**
     * Adds an application list to the deviceInfo object.
     * @param appList
     */
    public void setAppList(List<String> appList) {
        // A null list is ignored and any previously stored list is kept.
        if (appList != null) {
            this.knoxDeviceInfo.put("appList", appList);
        }
    }
    /**
     * @return the application list or null if none is available
     */
    public List<String> getAppList() {
        // A missing key and a non-list value both return null; only the log tells them apart.
        if (!this.knoxDeviceInfo.containsKey("appList")) {
            log.warn("KnoxDeviceInfo: {}, does not contain an application list.", getImei());
            return null;
        }
        Object appListObj = this.knoxDeviceInfo.get("appList");
        if (!(appListObj instanceof List)) {
            log.error("KnoxDeviceInfo: {}, does not contain valid application list.", getImei());
            return null;
        }
        // The element type is not checked; the cast only confirms a List.
        return (List<String>) appListObj;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Imei: ").append(getImei());
        sb.append(", DeviceId: ").append(getDeviceId());
        // getDeviceTags() and getAppList() log when data is missing, so printing an entry can
        // produce log output.
        sb.append(", DeviceTags: ").append(getDeviceTags());
        sb.append(", UserName: ").append(getUserName());
        sb.append(", ");
        List<String> appList = getAppList();
        if (appList == null || appList.isEmpty()) {
            sb.append("No App List available.");
        } else {
            sb.append("Netwake Apps List: ").append(appList);
        }
        return sb.toString();
    }

    private String getString(String key) {
        Object valObj = this.knoxDeviceInfo.get(key);
        if (valObj != null) {
            // A value that is not a String throws ClassCastException.
            return (String) valObj;
        }
        return null;
    }
}
