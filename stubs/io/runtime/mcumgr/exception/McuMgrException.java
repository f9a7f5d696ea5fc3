/*
 * Stand-in for io.runtime.mcumgr.exception.McuMgrException (mcumgr, not served by any registry
 * here): the error an upgrade fails with.
 */
package io.runtime.mcumgr.exception;

public class McuMgrException extends Exception {

    public McuMgrException(String message) {
        super(message);
    }
}
