package net.fennetro.serialnumber;

import net.fennetro.util.GpsData;

/**
 * Holds the result of one serial-number lookup, with extra device values read from GpsData. Fields
 * are set once in the ctor, and no method here changes them.
 */
public final class SerialNumberATS {
    private final String serialNumber;
    /**
     * Not final, but it is private with no setter, so it keeps the ctor value for the object's
     * life.
     */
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
    public SerialNumberATS(final boolean existed, final String serialNumber, final String cpuProdSig, final GpsData gpsData) {
        this.existed = existed;
        // Stored as passed and may be null. getSerialNumber() and toString return it unchanged.
        this.serialNumber = serialNumber;
        // Trimmed before lower-casing, so " XY-01 " becomes "xy-01". null becomes "", so
        // getCpuProdSig() never returns null.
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
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("deviceVer", "")
     *
     * @return It equals "" if can't be extracted from GpsData.
     */
    public String getDeviceVer() {
        GpsData gpsData = this.gpsData;
        // Returns "" both for a null GpsData and for a missing key, so an empty result does not
        // tell which case occurred. Every GpsData getter in this class follows this rule.
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("deviceVer", "");
    }

    /**
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("swversion", "")
     *
     * @return It equals "" if can't be extracted from GpsData. It indicates empty SW Version.
     */
    public String getSwVersion() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("swversion", "");
    }

    /**
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("productionComment", "")
     *
     * @return It equals "" if can't be extracted from GpsData.
     */
    public String getProductionComment() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("productionComment", "");
    }


    /**
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("accountlogin", "")
     *
     * @return It equals "" if can't be extracted from GpsData. It indicates empty Account Login.
     */
    public String getAccountLogin() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("accountlogin", "");
    }

    /**
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("pgmnum", "")
     *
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
        // Leaves out GpsData, so the log line stays the same whatever device values were received.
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
