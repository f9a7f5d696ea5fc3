/*
 * Stand-in for io.runtime.mcumgr.dfu.FirmwareUpgradeManager (mcumgr, firmware upgrade of a device
 * over BLE, not served by any registry here). A plain stand-in: start() checks the image and runs
 * the registered callbacks; with no mcumgr protocol to reach a device, the upgrade starts,
 * validates and fails.
 */
package io.runtime.mcumgr.dfu;

import android.os.Handler;
import android.os.Looper;

import io.runtime.mcumgr.McuMgrTransport;
import io.runtime.mcumgr.exception.McuMgrException;

public class FirmwareUpgradeManager implements FirmwareUpgradeController {

    public enum Mode {
        TEST_ONLY, CONFIRM_ONLY
    }

    public enum State {
        NONE, VALIDATE
    }

    private final McuMgrTransport transport;
    private FirmwareUpgradeCallback callback;
    private boolean callbackOnUiThread;
    private Mode mode = Mode.TEST_ONLY;

    public FirmwareUpgradeManager(McuMgrTransport transport) {
        this.transport = transport;
    }

    public void setFirmwareUpgradeCallback(FirmwareUpgradeCallback callback) {
        this.callback = callback;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** Without a device there is no swap to wait for. */
    public void setEstimatedSwapTime(int swapTimeMs) {
    }

    public void setCallbackOnUiThread(boolean uiThread) {
        this.callbackOnUiThread = uiThread;
    }

    /**
     * Starts the upgrade with the given image. The callbacks run after this returns, on the UI
     * thread if asked for, else on a thread of their own.
     */
    public void start(byte[] image) throws McuMgrException {
        if (image == null || image.length == 0) {
            throw new McuMgrException("Firmware image is empty");
        }
        Runnable run = () -> {
            FirmwareUpgradeCallback cb = callback;
            if (cb == null) {
                return;
            }
            cb.onUpgradeStarted(this);
            cb.onStateChanged(State.NONE, State.VALIDATE);
            cb.onUpgradeFailed(State.VALIDATE, new McuMgrException(
                    "No mcumgr link to " + transport + " for " + mode + ": this build has no mcumgr protocol"));
        };
        if (callbackOnUiThread) {
            new Handler(Looper.getMainLooper()).post(run);
        } else {
            new Thread(run, "FirmwareUpgradeManager").start();
        }
    }
}
