package net.fennetro.serialnumber;

import net.fennetro.util.GpsData;

/**
 * Holds a serial-number lookup result with extra device values from GpsData. State is set once in
 * the ctor, and no method here changes it afterwards.
 */
public final class SerialNumberRS232EH {
    private final String serialNumber;
    /**
     * Private and non-final with no setter, so it keeps the ctor value. isNewCreated() is always
     * its negation.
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
    public SerialNumberRS232EH(final boolean existed, final String serialNumber, final String cpuProdSig, final GpsData gpsData) {
        this.existed = existed;
        // No null check. The value may be null, and it then prints as "sn=null".
        this.serialNumber = serialNumber;
        // Padding and case are dropped, so " Dev-A " becomes "dev-a". null becomes "", so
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
        // A null GpsData and a missing key both give "". The same holds for every GpsData getter
        // in this class.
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
