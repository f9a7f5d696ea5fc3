/*
 * Callbacks for one NTRIP client connection: the response header, connection and polling status,
 * received RTCM byte chunks, errors and shutdown.
 */
package net.fennetro.ntrip;

import net.fennetro.util.FennetroRtException;

public interface I_RtcmData {
    void onMetaResponse(String serviceName, String meta);
    void onConnected(String argStatusMsg);
    void onPolling(String argStatusMsg, String argPollingMsg);
    void onRtcmData(byte[] argBuffer, int argBufferLen);
    void onException(String argExcMsg, FennetroRtException ee);
    void onShutdown(String argSdMsg);
}
