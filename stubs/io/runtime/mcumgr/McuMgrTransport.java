/*
 * Stand-in for io.runtime.mcumgr.McuMgrTransport (mcumgr, firmware upgrade of a device over BLE,
 * not served by any registry here): the link a FirmwareUpgradeManager talks to the device through.
 */
package io.runtime.mcumgr;

public interface McuMgrTransport {
}
