/*
 * Opens short-lived NTRIP client connections, either to check a user's credentials against a mount
 * point or to fetch the caster's source table, and reports the result to an I_NtripConfigCb
 * listener. Both public entry points go through connectToNtrip, which shuts down any earlier
 * connection first, so only the latest request's manager is held. The client's meta response
 * becomes either a success flag, derived from the HTTP status code, or the parsed STR entries; all
 * other client callbacks are ignored. setListener must be called before userPasswordVerifier,
 * because the auth result goes straight to the listener.
 */
package net.fennetro.ntrip;

import net.fennetro.util.CrashReporterBase;
import net.fennetro.util.FennetroConstants;
import net.fennetro.util.FennetroRtException;

public class NetworkAvailableChecker {

    /**
     * Receives auth and mount point results; the mount point path checks it for null, the auth
     * path does not.
     */
    private I_NtripConfigCb callback;
    /**
     * Manager of the single connection currently in use; it is replaced on every request.
     */
    private NtripRtcmClientManager ntripRtcmClientManager;

    public void setListener(I_NtripConfigCb errorCallback) {
        this.callback = errorCallback;
    }

    /**
     * Überprüft, ob Benutzername und Password stimmt
     * @param host NTRIP-Server URL
     * @param port NTRIP-Server Port
     * @param user_id User ID
     * @param user_pass User Password
     */
    public void userPasswordVerifier(String host, int port, String user_id, String user_pass, String mountPoint) {
        connectToNtrip(host, port, user_id, user_pass, mountPoint, true);
    }

    /**
     * Holt MountPoints
     * @param host NTRIP-Server URL
     * @param port Ntrip Server Port
     */
    public void getMountPoints(String host, int port) {
        connectToNtrip(host, port, "", "","", false);
    }

    /**
     * Synchronized so that two requests cannot interleave the shutdown and replacement of the held
     * manager.
     */
    private synchronized void connectToNtrip(String host, int port, String user_id, String user_pass, String mountPoint, Boolean isUserCheck) {
        // The previous connection is shut down before a new one starts, so at most one request is
        // active at a time.
        if (ntripRtcmClientManager != null) {
            ntripShutdown();
            ntripRtcmClientManager = null;
        }
        NtripRtcmClient ntripClient;

        if (isUserCheck) {
            ntripClient = new NtripRtcmClient(host, port, user_id, user_pass, mountPoint, null);
        } else {
            // A source table request sends empty credentials and an empty mount point.
            ntripClient = new NtripRtcmClient(host, port, "", "", "", null);
        }

        ntripRtcmClientManager = new NtripRtcmClientManager(ntripClient);

        ntripClient.setRtcmCb(new I_RtcmData() {
            @Override
            public void onMetaResponse(String url, String headerResponse) {
                try {
                    // A credential check looks only at the status code: a response starting
                    // "HTTP/1.1 401 Unauthorized" gives 401 and so false, while any code from 200
                    // to 299 gives true.
                    if (isUserCheck) {
                        int userLoginStatusCode = toHttpCode(headerResponse);
                        callback.onAuthFeedback(userLoginStatusCode >= 200 && userLoginStatusCode <= 299);
                        return;
                    }
                    // Mount points are reported only when the client marks the response as a
                    // source table; otherwise nothing is sent to the listener.
                    if (ntripClient.isSourceTable()) {
                        SourceTableSTR[] srcArr = SourceTableManager.parse(headerResponse).getSTR_arr();
                        if (callback != null) {
                            callback.onMountPoints(srcArr);
                        }
                    }
                } catch (Throwable t) {
                    // Catches everything, so that a parse or listener failure is reported rather
                    // than thrown back into the client.
                    CrashReporterBase.onExceptionTread(NetworkAvailableChecker.this, "onMetaResponse", t);
                }
            }

            @Override
            public void onConnected(String argStatusMsg) {

            }

            @Override
            public void onPolling(String argStatusMsg, String argPollingMsg) {

            }

            @Override
            public void onRtcmData(byte[] argBuffer, int argBytes) {

            }

            @Override
            public void onException(String argExcMsg, FennetroRtException ee) {

            }

            @Override
            public void onShutdown(String argSdMsg) {

            }
        });
        // The callback is set before the client starts, so the first meta response already reaches
        // it.
        ntripRtcmClientManager.startClient();
    }

    /**
     * stops the NTRIP connection
     */
    public void ntripShutdown() {
        // Does nothing if no request has been made yet; any failure during shutdown is reported,
        // not thrown.
        try {
            if (ntripRtcmClientManager != null) {
                ntripRtcmClientManager.shutdown();
            }
        }
        catch (Throwable t) {
            CrashReporterBase.onExceptionTread(NetworkAvailableChecker.this, "ntripShutdown", t);
        }
    }

    /**
     * Extracts HTTP result code
     *
     * <p>Example for response header first line: <code>HTTP/1.1 200 OK</code></p>
     *
     * @param httpFirstLine as shown in above example of response header
     * @return 200 as it is decoded from the above example.
     */
    public static int toHttpCode(String httpFirstLine) {
        // Null input gives 0, the same value as a line that cannot be split into at least two
        // tokens.
        if (httpFirstLine == null) {
            return 0;
        }
        // Only the first line is used; for "HTTP/1.1 200 OK\r\n..." it is "HTTP/1.1 200 OK\r",
        // whose second space-separated token is "200".
        String[] lines = httpFirstLine.split("\n");
        if (lines.length > 0) {
            String firstLine = lines[0];
            String[] httpAndCode = firstLine.split(" ");
            // A first line without a space, such as "HTTP/1.1", has one token and so returns 0.
            if (httpAndCode.length>=2) {
                return FennetroConstants.toInteger(httpAndCode[1]);
            }
        }
        return 0;
    }

}
