/*
 * Holds one box's display settings and its sensor settings, built either from a JSON object string
 * or from a GpsData record, and turned back into pretty-printed JSON by Jackson. All five sensor
 * slots live in one map, so the named getters and setters, getSnsSt(int), getSensorConfig and
 * putSensorConfig all read and write the same entries. The JSON parse fills sensors from nested
 * objects. The GpsData parse leaves the map empty, so sensors must be attached afterwards through
 * putSensorConfig.
 */
package net.fennetro.ft300;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.fennetro.util.GpsData;
import net.fennetro.util.JacksonUtils;
import net.fennetro.util.PathId;

public class Ft300BboxConfig {

    public static final String PREFIX_BBOXCONFIG = "bboxConfig/";
    
    /**
     * Ft300BboxConfigs strips this prefix from an attribute key to reach the MAC list, e.g.
     * "accountAttribute/bboxConfig/.*;AA:BB:CC:DD:EE:FF" leaves ".*;AA:BB:CC:DD:EE:FF".
     */
    public static final String ACCOUNT_ATTRIBUTE_PREFIX_BBOXCONFIG = "accountAttribute/" + PREFIX_BBOXCONFIG;
    
    private String mac;
    
    private String title;
    
    private String pgmnum;
    
    private String icon;
    
    private String loginName;
    
    public int getTimeoutSec() {
        return timeoutSec;
    }

    public void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    /**
     * Both parse methods fall back to 5 * 90 = 450 when the source has no timeoutSec.
     */
    private int timeoutSec;
    
    /**
     * parse only uses the keys "bboxAvail" and "snsSt1" to "snsSt4", but putSensorConfig accepts
     * any key. Jackson sees the sensors only through the getters, so toJson writes them both as
     * named properties and again in the sensorConfigs array.
     */
    Map<String, Ft300BboxSensorConfig> sensors = new HashMap<>();
    
    /**
     * A missing string field becomes null. A sensor entry is created only for those five keys when
     * present, so other keys in the object are ignored.
     */
    public static Ft300BboxConfig parse(String jsonString) throws IOException {
        ObjectNode node = JacksonUtils.parseJsonObject(jsonString);
        Ft300BboxConfig ret = new Ft300BboxConfig();
        ret.mac = JacksonUtils.optString(node, "mac", null);
        ret.title = JacksonUtils.optString(node, "title", null);
        ret.pgmnum = JacksonUtils.optString(node, "pgmnum", null);
        ret.icon = JacksonUtils.optString(node, "icon", null);
        ret.loginName = JacksonUtils.optString(node, "loginName", null);
        ret.timeoutSec = JacksonUtils.optInt(node, "timeoutSec", 5 * 90);
        if (node.has("bboxAvail")) {
            ret.sensors.put("bboxAvail", new Ft300BboxSensorConfig(node.get("bboxAvail")));
        }
        if (node.has("snsSt1")) {
            ret.sensors.put("snsSt1", new Ft300BboxSensorConfig(node.get("snsSt1")));
        }
        if (node.has("snsSt2")) {
            ret.sensors.put("snsSt2", new Ft300BboxSensorConfig(node.get("snsSt2")));
        }
        if (node.has("snsSt3")) {
            ret.sensors.put("snsSt3", new Ft300BboxSensorConfig(node.get("snsSt3")));
        }
        if (node.has("snsSt4")) {
            ret.sensors.put("snsSt4", new Ft300BboxSensorConfig(node.get("snsSt4")));
        }
        return ret;
    }
    
    /**
     * loginName is read from "poi.metaList_loginName", not "poi.loginName". No sensors are read
     * here; Ft300BboxConfigs adds them from child records.
     */
    public static Ft300BboxConfig parse(GpsData data) {
        Ft300BboxConfig ret = new Ft300BboxConfig();
        ret.mac = data.get(new PathId("poi.mac"), (String) null);
        ret.title = data.get(new PathId("poi.title"), (String) null);
        ret.pgmnum = data.get(new PathId("poi.pgmnum"), (String) null);
        ret.icon = data.get(new PathId("poi.icon"), (String) null);
        ret.loginName = data.get(new PathId("poi.metaList_loginName"), (String) null);
        ret.timeoutSec = data.get(new PathId("poi.timeoutSec"), 5 * 90);
        
        return ret;
    }

    /**
     * Any serialization failure is printed and yields null, so toString can also return null.
     */
    public String toJson() {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPgmnum() {
        return pgmnum;
    }

    public void setPgmnum(String pgmnum) {
        this.pgmnum = pgmnum;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
    
    public Ft300BboxSensorConfig getBboxAvail() {
        return sensors.get("bboxAvail");
    }

    public void setBboxAvail(Ft300BboxSensorConfig bboxAvail) {
        sensors.put("bboxAvail", bboxAvail);
    }

    public Ft300BboxSensorConfig getSnsSt1() {
        return sensors.get("snsSt1");
    }

    public void setSnsSt1(Ft300BboxSensorConfig snsSt1) {
        sensors.put("snsSt1", snsSt1);
    }

    public Ft300BboxSensorConfig getSnsSt2() {
        return sensors.get("snsSt2");
    }

    public void setSnsSt2(Ft300BboxSensorConfig snsSt2) {
        sensors.put("snsSt2", snsSt2);
    }

    public Ft300BboxSensorConfig getSnsSt3() {
        return sensors.get("snsSt3");
    }

    public void setSnsSt3(Ft300BboxSensorConfig snsSt3) {
        sensors.put("snsSt3", snsSt3);
    }

    public Ft300BboxSensorConfig getSnsSt4() {
        return sensors.get("snsSt4");
    }

    public void setSnsSt4(Ft300BboxSensorConfig snsSt4) {
        sensors.put("snsSt4", snsSt4);
    }
    
    /**
     * 1 to 4 pick the matching snsSt slot; any other value, including 0, returns null.
     */
    public Ft300BboxSensorConfig getSnsSt(int snssttype) {
        if(snssttype == 1) {
            return getSnsSt1();
        } else if(snssttype == 2) {
            return getSnsSt2();
        } else if(snssttype == 3) {
            return getSnsSt3();
        } else if(snssttype == 4) {
            return getSnsSt4();
        }
        return null;
    }
    
    public Ft300BboxSensorConfig getSensorConfig(String sensorKey) {
        return sensors.get(sensorKey);
    }

    /**
     * The order follows HashMap iteration, not slot order, and a new array is built on each call.
     */
    public Ft300BboxSensorConfig[] getSensorConfigs() {
        return sensors.values().toArray(new Ft300BboxSensorConfig[0]);
    }
    
    /**
     * Replaces any entry under the same key and returns true in every case.
     */
    public boolean putSensorConfig(String sensorKey, Ft300BboxSensorConfig config) {
        sensors.put(sensorKey, config);
        return true;
    }

    /**
     * False for both a null and an empty pgmnum.
     */
    public boolean hasPgmnum() {
        return getPgmnum() != null && getPgmnum().length() > 0;
    }
    
    public String toString() {
        return toJson();
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
