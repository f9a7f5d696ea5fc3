/*
 * Stand-in for io.runtime.mcumgr.dfu.FirmwareUpgradeController (mcumgr, not served by any
 * registry here): the running upgrade, as handed to FirmwareUpgradeCallback.onUpgradeStarted.
 */
package io.runtime.mcumgr.dfu;

public interface FirmwareUpgradeController {
}
