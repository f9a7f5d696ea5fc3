/*
 * Gathers box configurations into one map keyed by a normalized MAC, filled from GpsData records
 * or from account attribute pairs. The literal key ".*" is stored as is and can be fetched by
 * passing ".*" to getConfig. In the GpsData path, a first pass builds the box configs and records
 * each record's guid, and a second pass attaches the sensor records whose parent guid matches.
 * addAll merges another set, and its entries replace ours on equal keys.
 */
package net.fennetro.ft300;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fennetro.ble.BleAddress;
import net.fennetro.util.GpsData;
import net.fennetro.util.GpsDatas;
import net.fennetro.util.PathId;
import net.fennetro.util.PropertyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ft300BboxConfigs {

    public static final String POICONFIGID_BBOX_CONFIG = "global/gp_bboxConfig";
    
    public static final String POICONFIGID_BBOX_SENSOR_CONFIG = "global/gp_bboxSensorConfig";
    
    private static Logger log = LoggerFactory.getLogger("Ft300BboxConfigs");

    /**
     * Keys are either the form returned by BleAddress.getMac() or the literal ".*"; getConfig
     * relies on that normalization.
     */
    private Map<String, Ft300BboxConfig> configs = new HashMap<>();
    
    /**
     * Two passes are needed because a sensor record may appear in the list before its parent box
     * record. If two box records share a MAC, the later config replaces the earlier one, but both
     * guids still map to that MAC. Sensors under either guid therefore end up on the surviving
     * config.
     */
    public static Ft300BboxConfigs parseFromGpsDatas(GpsDatas gpsDatas) {
        Ft300BboxConfigs ret = new Ft300BboxConfigs();
        Map<String, String> bboxConfigRefs = new HashMap<>();
        for(GpsData gpsData : gpsDatas.getGpsDataList()) {
            if(POICONFIGID_BBOX_CONFIG.equals(gpsData.getPoiUniqueId())) {
                String mac = gpsData.get(new PathId("poi.mac"), (String)null);
                if(mac == null) {
                    continue;
                }
                Ft300BboxConfig config = Ft300BboxConfig.parse(gpsData);
                if(!".*".equals(mac)) {
                    mac = new BleAddress(mac).getMac();
                }
                ret.putConfig(mac, config);
                bboxConfigRefs.put(gpsData.getGuid(), mac);
            }
        }
        for(GpsData gpsData : gpsDatas.getGpsDataList()) {
            if(POICONFIGID_BBOX_SENSOR_CONFIG.equals(gpsData.getPoiUniqueId())) {
                String parentGuid = gpsData.getParentGuid();
                // A sensor record without a parent guid, or whose parent is not a known box
                // record, is dropped without a log entry.
                if(parentGuid != null && bboxConfigRefs.containsKey(parentGuid)) {
                    String sensorKey = gpsData.get(new PathId("poi.sensorKey"), (String)null);
                    if(sensorKey == null) {
                        continue;
                    }
                    String mac = bboxConfigRefs.get(parentGuid);
                    Ft300BboxSensorConfig config = Ft300BboxSensorConfig.parse(gpsData);
                    if(!ret.getConfig(mac).putSensorConfig(sensorKey, config)) {
                        log.warn("Unknown sensor key " + sensorKey + " for WBox " + mac);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each attribute value is itself parsed as a PropertyPair. Its key holds the prefix plus MACs
     * separated by ";", and its value holds the JSON config. For example, ".*;AA:BB:CC:DD:EE:FF"
     * stores the same settings under both keys. Any exception skips only that attribute. The error
     * log then shows the last MAC reached, or "" if the failure came before the loop.
     */
    public static Ft300BboxConfigs parseFromAccountAttributes(List<PropertyPair> accountAttributes) {
        Ft300BboxConfigs ret = new Ft300BboxConfigs();
        for(PropertyPair propertyPair : accountAttributes) {
            String mac = "";
            try {
                String rawKey = propertyPair.getKey();
                String rawValue = propertyPair.getValue("");
                PropertyPair configData = PropertyPair.parse(rawValue);
                if(configData == null) {
                    log.warn("BLE WBox configuration " + rawKey + " ignored: " + propertyPair.toJson(2));
                } else {
                    // A key shorter than the prefix makes substring throw, and the catch below
                    // logs the failure.
                    String[] macs = configData.getKey().substring(Ft300BboxConfig.ACCOUNT_ATTRIBUTE_PREFIX_BBOXCONFIG.length()).split(";");
                    String jsonConfigString = configData.getValue("");
                    if(jsonConfigString.length() == 0) {
                        log.warn("BLE WBox configuration " + rawKey + " ignored: " + propertyPair.toJson(2));
                    } else {
                        for(String macConfigForDevice : macs) {
                            if(!".*".equals(macConfigForDevice)) {
                                mac = new BleAddress(macConfigForDevice).getMac();
                            } else {
                                mac = macConfigForDevice;
                            }
                            // The JSON is parsed again for each MAC, so every key gets its own
                            // instance, and changing one does not affect the others.
                            ret.putConfig(mac, Ft300BboxConfig.parse(jsonConfigString));
                        }
                    }
                }
            } catch (Throwable t) {
                log.error("Failed to read BLE Wbox config " + Ft300BboxConfig.ACCOUNT_ATTRIBUTE_PREFIX_BBOXCONFIG + mac);
            }
        }
        return ret;
    }

    public void putConfig(String mac, Ft300BboxConfig config) {
        configs.put(mac, config);
    }
    
    /**
     * Other inputs are normalized through BleAddress, so callers may pass any form it accepts. A
     * MAC without its own entry returns null; this does not fall back to the ".*" entry.
     */
    public Ft300BboxConfig getConfig(String mac) {
        if(".*".equals(mac)) {
            return configs.get(".*");
        }
        BleAddress bleAddress = new BleAddress(mac);
        return configs.get(bleAddress.getMac());
    }

    /**
     * This is the map's live values view, so later putConfig or addAll calls show up in it.
     */
    public Collection<Ft300BboxConfig> getConfigs() {
        return configs.values();
    }

    public void addAll(Ft300BboxConfigs bboxConfigs) {
        configs.putAll(bboxConfigs.configs);
    }
}
