/*
 * Maps a Bluetooth device name to a fixed firmware descriptor for one of three device families, or
 * null for any other name. Names are checked in the order RoyalFix, serial dongle, wbox, so a name
 * matching several families gets the first match. Subclasses supply constant meta and firmware
 * ids, input ids and the version query text; toString returns the firmware id.
 */
package net.fennetro.android.bluetooth.ble.fwupdate;

import net.fennetro.android.bluetooth.RoyalFixBtConnector;
import net.fennetro.android.bluetooth.SerialDongleBleConnector;
import net.fennetro.android.bluetooth.WboxBleConnector;

public abstract class FirmwareDownloadInfoBase {
    public static FirmwareDownloadInfoBase create(String deviceName) {
        if (RoyalFixBtConnector.isRoyalFix(deviceName)) {
            return new FirmwareDownloadInfoRoyalFix();
        } else if (SerialDongleBleConnector.isSerialDongle(deviceName)) {
            return new FirmwareDownloadInfoSerialDongle();
        } else if (WboxBleConnector.isWbox(deviceName)) {
            return new FirmwareDownloadInfoWbox();
        }
        return null;
    }

    public abstract String getInputIdDesiredFwVersion();
    public abstract String getInputIdFirmwareBlob();
    public abstract String getInputIdFirmwareVersion();
    public abstract String getInputIdSerialNumber();
    // query command for version
    public abstract String getFWQueryCommand();
    public abstract String getPoiUniqueIdMeta();
    public abstract String getPoiUniqueIdFw();

    @Override
    public String toString() {
        return getPoiUniqueIdFw();
    }
}
