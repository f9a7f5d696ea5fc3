/*
 * Plugs SOAP into the remote-client base class: it names itself as the schema handler and, on
 * shutdown, runs the base class's shutdown before logging that the SOAP client stopped.
 */
package net.fennetro.queuegateway.soap;

import net.fennetro.queuegateway.AbstractRemoteClient;
import net.fennetro.queuegateway.I_RemoteClient;
import net.fennetro.queuegateway.PostSendAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;

/**
 * SOAP client implementation.
 */
public class SoapClient extends AbstractRemoteClient implements I_RemoteClient {

    private static Logger log = LoggerFactory.getLogger(SoapClient.class.getName());


    @Override
    public String getSchemaHandler() {
        // The literal is not derived from the class, so it must be edited by hand if this class is
        // renamed or moved.
        return "net.fennetro.queuegateway.soap.SoapClient";
    }

    @Override
    public PostSendAction callRemoteServerAndNotifyZenviVex(MsgUnit msgUnit) throws ZenviVexException {
        log.error(getLogId() + " Not implemented");
        return new PostSendAction(0L);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        log.info(getLogId() + " Shutdown SOAP client");
    }
}
