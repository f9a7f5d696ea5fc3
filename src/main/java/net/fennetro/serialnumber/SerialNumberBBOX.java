package net.fennetro.serialnumber;

import net.fennetro.util.GpsData;

/**
 * Holds a serial-number lookup result plus getters backed by GpsData. State is fixed at
 * construction, and nothing here changes it.
 */
public final class SerialNumberBBOX {
    private final String serialNumber;
    private boolean existed;
    private final String cpuProdSig;
    private final GpsData gpsData;

    /**
     * Ctor
     *
     * @param existed    - did the serial number already exist or has it just been created?
     * @param cpuProdSig - ID of requested device. null is stored as ""
     * @param gpsData    - can be null. Key-value pairs may not be present.
     */
    public SerialNumberBBOX(final boolean existed, final String serialNumber, final String cpuProdSig, final GpsData gpsData) {
        this.existed = existed;
        // Not checked for null. A null value shows as "sn=null" in toString.
        this.serialNumber = serialNumber;
        // null is stored as "". Otherwise the value is trimmed, then lower-cased, so " Q7 "
        // becomes "q7".
        this.cpuProdSig = (null == cpuProdSig) ? "" : cpuProdSig.trim().toLowerCase();
        this.gpsData = gpsData;
    }

    /**
     * Serial Number asked by cpuProdSig.
     *
     * @return the serial number passed to ctor.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Did the requested Serial Number already exist or has it been created.
     *
     * @return true - already existed, false - just created.
     */
    public boolean isExisted() {
        return existed;
    }

    /**
     * @return opposite to isExisted()
     */
    public boolean isNewCreated() {
        return !isExisted();
    }

    /**
     * @return It equals "" if can't be extracted from GpsData.
     */
    public String getDeviceVer() {
        GpsData gpsData = this.gpsData;
        // Each getter below returns "" when GpsData is null and also when the key is absent. The
        // two cases look the same to callers.
        if (null == gpsData)
            return "";
        // The key string is passed exactly as written. Changing it changes which GpsData entry is
        // read.
        return gpsData.getPoiValue("deviceVer", "");
    }

    /**
     * @return It equals "" if can't be extracted from GpsData. It indicates empty SW Version.
     */
    public String getSwVersion() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("swversion", "");
    }

    /**
     * @return It equals "" if can't be extracted from GpsData.
     */
    public String getProductionComment() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("productionComment", "");
    }

    /**
     * @return It equals "" if can't be extracted from GpsData.
     */
    public String getAccountLogin() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("accountlogin", "");
    }

    /**
     * @return It equals "" if can't be extracted from GpsData.
     */
    public String getPgmnum() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("pgmnum", "");
    }


    /**
     * Requested ID of the platform
     *
     * @return The string passed to ctor, trimmed and lower-cased ("" for null).
     */
    public String getCpuProdSig() {
        return cpuProdSig;
    }

    @Override
    public String toString() {
        // GpsData values are not part of the text.
        return "cpuProdSig=" + getCpuProdSig() + " -> sn=" + getSerialNumber() + " existed=" + isExisted();
    }

    /**
     * Can be null depending on c-tor parameters.
     * See Ctor
     *
     * @return can be null
     */
    public GpsData getGpsData() {
        return gpsData;
    }
}
