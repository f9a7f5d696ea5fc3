package net.fennetro.android.bluetooth.ble.fwupdate;

/**
 * Ids follow the "@<meta or fw id>//<field>" pattern shared by all types. The version reply
 * arrives through onFennetro, not the raw wbox buffer.
 */
public class FirmwareDownloadInfoRoyalFix extends FirmwareDownloadInfoBase {
    @Override
    public String getPoiUniqueIdMeta() {
        return "netwake-poicfg/rtkgps";
    }

    @Override
    public String getInputIdSerialNumber() {
        return "@netwake-poicfg/rtkgps//serialnumber";
    }

    @Override
    public String getInputIdDesiredFwVersion() {
        return "@netwake-poicfg/rtkgps//listsync_bleuartswhistory";
    }

    @Override
    public String getPoiUniqueIdFw() {
        return "netwake-poicfg/bleuartswhistory";
    }

    @Override
    public String getInputIdFirmwareVersion() {
        return "@netwake-poicfg/bleuartswhistory//swversion";
    }

    @Override
    public String getInputIdFirmwareBlob() {
        return "@netwake-poicfg/bleuartswhistory//swbin";
    }

    @Override
    public String getFWQueryCommand() {
        // A single line terminated by LF only.
        return "fw=?\n";
    }
}
