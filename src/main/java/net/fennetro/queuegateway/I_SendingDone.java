package net.fennetro.queuegateway;

import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.util.FennetroException;

import org.zenviVex.util.MsgUnit;

/**
 * Receives the result of a remote call, either the server response or the failure.
 */
public interface I_SendingDone {
    /**
     * End remote calling
     * @param respData The server response
     */
    void onRemoteResponse(MsgUnit msgUnit, RestHttpResponseData respData);

    /**
     * End remote calling with exception
     */
    void onException(I_RemoteClient remoteClient, MsgUnit published, RestHttpResponseData respData, FennetroException ex);

}
