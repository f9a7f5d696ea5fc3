/*
 * Contract between QueueGateway and a remote client: initialize wires in gateway, pool and
 * callback; messages are queued, read with peek or take, and delivered under the pause and enable
 * flags.
 */
package net.fennetro.queuegateway;

import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.queue.I_Queue;

public interface I_RemoteClient {

    String getSchemaHandler();

    void initialize(QueueGateway queueGateway, WorkerPool threadPool, Global glob, String clientName, String nameSpace, String baseUrl, I_SendingDone sendingDoneCb) throws ZenviVexException;

    void queueMsgForSending(MsgUnit msgUnit) throws ZenviVexException;

    String getLogId(MsgUnit msgUnit);

    void setSendingEnabled(boolean sendingEnabled);

    void shutdown();

    String getNameSpace();

    MsgUnit take() throws ZenviVexException;

    MsgUnit peek() throws ZenviVexException;

    long getPauseMillisOnError();

    void setPauseMillisOnError(long pauseMillislOnError);

    boolean isPauseSendingOnError();

    boolean isSendingEnabled();

    I_Queue getQueue();

    String getBaseUrl();

    /**
     * One delivery attempt; the returned action decides whether the message is removed, retried,
     * inactivated or dropped.
     */
    PostSendAction callRemoteServerAndNotifyZenviVex(MsgUnit msgUnit) throws ZenviVexException;

}
