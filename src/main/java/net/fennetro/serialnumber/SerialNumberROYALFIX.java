package net.fennetro.serialnumber;

import net.fennetro.util.GpsData;

/**
 * Holds a lookup result with a curl serial number, a portal serial number and an explicit existed
 * flag passed by the caller.
 */
public final class SerialNumberROYALFIX {
    private final String serialnumberCurl;
    private boolean existed;
    private String serialNumberPortal;
    private final String cpuProdSig;
    private final GpsData gpsData;

    /**
     * Ctor
     *
     * @param existed    - did the serial number already exist or has it just been created?
     * @param cpuProdSig - ID of requested device. null is stored as ""
     * @param gpsData    - can be null. Key-value pairs may not be present.
     */
    public SerialNumberROYALFIX(final boolean existed, final String serialnumberCurl,
                                final String serialNumberPortal, final String cpuProdSig,
                                final GpsData gpsData) {
        // existed is taken from the caller, not derived from either serial number, so it may be
        // true even when the portal value is null.
        this.existed = existed;
        this.serialnumberCurl = serialnumberCurl;
        this.serialNumberPortal = serialNumberPortal;
        // null becomes "". Otherwise the value is trimmed, then lower-cased, so " Rf-2 " becomes
        // "rf-2".
        this.cpuProdSig = (null == cpuProdSig) ? "" : cpuProdSig.trim().toLowerCase();
        this.gpsData = gpsData;
    }

    /**
     * Serial Number asked by cpuProdSig.
     *
     * @return the serialnumberCurl passed to ctor.
     */
    public String getSerialNumber() {
        // Only the curl value is returned, even when it is "" or null. There is no fallback to the
        // portal value.
        return serialnumberCurl;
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
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("deviceVer", "");
    }

    /**
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("swversion", "")
     *
     * @return It equals "" if can't be extracted from GpsData. It indicates empty SW Version.
     */
    public String getSwVersionBLE() {
        GpsData gpsData = this.gpsData;
        // Reads the plain "swversion" key. The GNSS version has its own key below.
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("swversion", "");
    }
    /**
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("swversionGNSS", "")
     *
     * @return It equals "" if can't be extracted from GpsData. It indicates empty SW Version.
     */
    public String getSwVersionGNSS() {
        GpsData gpsData = this.gpsData;
        // As with the other getters, a null GpsData and a missing key both give "".
        if (null == gpsData) {
            return "";
        }
        return gpsData.getPoiValue("swversionGNSS", "");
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
        // sn shows only the curl value, since getSerialNumber() returns it.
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
