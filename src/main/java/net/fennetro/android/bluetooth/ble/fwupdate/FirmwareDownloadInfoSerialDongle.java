package net.fennetro.android.bluetooth.ble.fwupdate;

/**
 * Same id pattern as the other types, with the firmware id distinct from the meta id. Its query
 * carries the "$FENNETRO," prefix, unlike RoyalFix.
 */
public class FirmwareDownloadInfoSerialDongle extends FirmwareDownloadInfoBase {
    @Override
    public String getPoiUniqueIdMeta() {
        return "netwake-poicfg/rs232ehProduction";
    }

    @Override
    public String getInputIdSerialNumber() {
        return "@netwake-poicfg/rs232ehProduction//serialnumber";
    }

    @Override
    public String getInputIdDesiredFwVersion() {
        return "@netwake-poicfg/rs232ehProduction//listsync_blers232_z_swhistory";
    }

    @Override
    public String getPoiUniqueIdFw() {
        return "netwake-poicfg/blers232_z_swhistory";
    }

    @Override
    public String getInputIdFirmwareVersion() {
        return "@netwake-poicfg/blers232_z_swhistory//swversion";
    }

    @Override
    public String getInputIdFirmwareBlob() {
        return "@netwake-poicfg/blers232_z_swhistory//swbin";
    }

    @Override
    public String getFWQueryCommand() {
        return "$FENNETRO,fw=?\n";
    }
}
