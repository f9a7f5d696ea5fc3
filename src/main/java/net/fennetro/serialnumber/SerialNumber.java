package net.fennetro.serialnumber;

import net.fennetro.util.GpsData;

/**
 * Holds the result of one serial-number lookup. All fields are set once in the ctor, and no method
 * here changes them, so an instance keeps the values it was built with.
 */
public final class SerialNumber {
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
    public SerialNumber(final boolean existed, final String serialNumber, final String cpuProdSig, final GpsData gpsData) {
        this.existed = existed;
        // Stored as passed, with no null check. A null value prints as "sn=null" in toString.
        this.serialNumber = serialNumber;
        // Trimming comes before lower-casing, so "  AB12CD \n" is stored as "ab12cd". Any value
        // compared with getCpuProdSig() needs the same normalization to match.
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
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("deviceImei", "")
     *
     * @return It equals "" if can't be extracted from GpsData. It indicates empty IMEI.
     */
    public String getDeviceImei() {
        GpsData gpsData = this.gpsData;
        // A null GpsData and an absent key both give "", so callers can't tell the two apart. The
        // same holds for the other GpsData getters below.
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("deviceImei", "");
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
     * If {@link #getGpsData()} is not null, this call is equivalent to GpsData.getPoiValue("carnumber", "")
     *
     * @return It equals "" if can't be extracted from GpsData. It indicates empty Car Number.
     */
    public String getCarnumber() {
        GpsData gpsData = this.gpsData;
        if (null == gpsData)
            return "";
        return gpsData.getPoiValue("carnumber", "");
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
        // Only the lookup fields are printed. GpsData values such as the IMEI are left out of the
        // text.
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
