/*
 * Constant descriptor for the wbox family. Its input ids are built from the meta and firmware ids
 * in the form "@<id>//<field>".
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

public class FirmwareDownloadInfoWbox extends FirmwareDownloadInfoBase {
    @Override
    public String getPoiUniqueIdMeta() {
        return "netwake-poicfg/bboxProduction";
    }

    @Override
    public String getInputIdSerialNumber() {
        return "@netwake-poicfg/bboxProduction//serialnumber";
    }

    @Override
    public String getInputIdDesiredFwVersion() {
        return "@netwake-poicfg/bboxProduction//listsync_wboxswhistory";
    }

    @Override
    public String getPoiUniqueIdFw() {
        return "netwake-poicfg/wboxswhistory";
    }

    @Override
    public String getInputIdFirmwareVersion() {
        return "@netwake-poicfg/wboxswhistory//swversion";
    }

    @Override
    public String getInputIdFirmwareBlob() {
        return "@netwake-poicfg/wboxswhistory//swbin";
    }

    @Override
    public String getFWQueryCommand() {
        // Sends three CRLF-terminated lines in one write. DeviceFirmwareQuery reads this family's
        // reply as raw text ending in CR or LF.
        return "rdy!\r\nmtcAuth=NETWAKE!\r\nfw=?!\r\n";
    }
}
