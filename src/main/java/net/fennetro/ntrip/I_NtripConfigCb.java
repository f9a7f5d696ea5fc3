/*
 * Receives the result of an NTRIP credential check or of a mount point listing.
 */
package net.fennetro.ntrip;

public interface I_NtripConfigCb {
    void onAuthFeedback(boolean isSuccess);
    void onMountPoints(SourceTableSTR[] srcList);
}
