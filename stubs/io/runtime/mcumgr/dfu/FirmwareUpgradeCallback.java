/*
 * Stand-in for io.runtime.mcumgr.dfu.FirmwareUpgradeCallback (mcumgr, not served by any registry
 * here): what a FirmwareUpgradeManager reports while it upgrades a device.
 */
package io.runtime.mcumgr.dfu;

import io.runtime.mcumgr.exception.McuMgrException;

public interface FirmwareUpgradeCallback {

    void onUpgradeStarted(FirmwareUpgradeController controller);

    void onStateChanged(FirmwareUpgradeManager.State prevState, FirmwareUpgradeManager.State newState);

    void onUpgradeCompleted();

    void onUpgradeFailed(FirmwareUpgradeManager.State state, McuMgrException error);

    void onUpgradeCanceled(FirmwareUpgradeManager.State state);

    void onUploadProgressChanged(int bytesSent, int imageSize, long timestamp);
}
