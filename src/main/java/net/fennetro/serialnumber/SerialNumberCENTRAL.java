package net.fennetro.serialnumber;

import net.fennetro.util.GpsData;

/**
 * Holds a lookup result with two serial numbers. There is no stored existed flag; isExisted() is
 * derived from whether the portal value is present.
 */
public final class SerialNumberCENTRAL {
    private String serialNumberCurl;
    private String serialNumberPortal;
    private final String cpuProdSig;
    private final GpsData gpsData;

    /**
     * Ctor
     *
     * @param cpuProdSig - ID of requested device. null is stored as ""
     * @param gpsData    - can be null. Key-value pairs may not be present.
     */

    public SerialNumberCENTRAL(final String serialNumberCurl, final String serialNumberPortal, final String cpuProdSig,
                               final GpsData gpsData) {
        // Both values are stored as passed, with no null or empty check here. The has...() methods
        // apply that rule on read.
        this.serialNumberCurl = serialNumberCurl;
        this.serialNumberPortal = serialNumberPortal;
        this.cpuProdSig = (null == cpuProdSig) ? "" : cpuProdSig.trim().toLowerCase();
        this.gpsData = gpsData;
    }

    /**
     * Serial Number asked by cpuProdSig.
     *
     * @return serialNumberCurl if present, otherwise serialNumberPortal.
     */
    public String getSerialNumber() {
        // The curl value wins when it is non-empty. Otherwise the portal value is returned as is,
        // and it may itself be "" or null. For example, curl "" with portal "P9" gives "P9", and
        // curl null with portal null gives null.
        if (hasSerialNumberCurl())
            return getSerialNumberCurl();
        return getSerialNumberPortal();
    }

    /**
     * Is serialNumberCurl present ?
     *
     * @return true - present and has length > 0
     */
    public boolean hasSerialNumberCurl() {
        String serialNumberCurl = this.serialNumberCurl;
        // An empty string counts as absent, the same as null.
        return (null != serialNumberCurl) && (serialNumberCurl.length() > 0);
    }

    /**
     * @return can be "" or null
     */
    public String getSerialNumberCurl() {
        return serialNumberCurl;
    }


    /**
     * Is serialNumberPortal present ?
     *
     * @return true - present and has length > 0
     */
    public boolean hasSerialNumberPortal() {
        String serialNumberPortal = this.serialNumberPortal;
        // Uses the same rule as hasSerialNumberCurl, so null and "" both count as absent.
        return (null != serialNumberPortal) && (serialNumberPortal.length() > 0);
    }

    /**
     * @return can be "" or null
     */
    public String getSerialNumberPortal() {
        return serialNumberPortal;
    }

    /**
     * Was there serialNumberPortal present or not ?
     *
     * @return !isNewCreated()
     */
    public boolean isExisted() {
        // Depends only on the portal value, not on curl. For example, curl "C1" with portal null
        // gives getSerialNumber() "C1" but isExisted() false.
        return hasSerialNumberPortal();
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
        // Uses getSerialNumber(), so the curl value is printed when present, while existed
        // reflects the portal value.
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
