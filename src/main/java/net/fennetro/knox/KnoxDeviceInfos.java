package net.fennetro.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Wrapper class to hold all given knox device infos.
 *
 */
public class KnoxDeviceInfos {

    /**
     * Entries are keyed by IMEI. HashMap allows one null key and gives no iteration order.
     */
    private Map<String, KnoxDeviceInfo> knoxDeviceInfos = new HashMap<>();

    /**
     * Create a wrapper class to hold the imei number and the associated
     * {@link KnoxDeviceInfo}
     */
    public KnoxDeviceInfos() {
        super();
    }


    /**
     * Get the stored {@link KnoxDeviceInfo} which is linked to this device imei.
     * @param imei imeiNumber
     * @return {@link KnoxDeviceInfo}
     */
    public KnoxDeviceInfo getDeviceInfoByImei(String imei) {
        return knoxDeviceInfos.get(imei);
    }


    /**
     * Add a new KnoxDeviceInfo, keyed by its imei
     * @param devInfo
     */
    public void addDeviceInfo(KnoxDeviceInfo devInfo){
        if (devInfo != null) {
            // A second entry with the same IMEI replaces the first. An entry whose IMEI is null is
            // stored under the null key.
            this.knoxDeviceInfos.put(devInfo.getImei(), devInfo);
        }
    }

    /**
     * Remove the associated device info using the device imei
     * @param imei
     * @return found {@link KnoxDeviceInfo} or null if not found.
     */
    public KnoxDeviceInfo removeDeviceInfoByImei(String imei) {
        return knoxDeviceInfos.remove(imei);
    }

    public int size() {
        // Counts distinct IMEIs, not the number of add calls.
        return knoxDeviceInfos.size();
    }

    /**
     * Returns a new list of all KnoxDeviceInfos
     * @return List<KnoxDeviceInfo>
     */
    public List<KnoxDeviceInfo> getDeviceInfos() {
        // This is a new list, so changing it does not affect the map. The KnoxDeviceInfo elements
        // themselves are shared.
        return new ArrayList<KnoxDeviceInfo>(knoxDeviceInfos.values());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Set<Entry<String, KnoxDeviceInfo>> entrySet = knoxDeviceInfos.entrySet();
        for (Entry<String, KnoxDeviceInfo> entry : entrySet) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue() != null ? entry.getValue() : "null").append("\n");
        }
        return sb.toString();
    }
}
