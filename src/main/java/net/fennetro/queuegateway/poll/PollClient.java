/*
 * Remote client that only polls. Its constructor turns sending off.
 * `callRemoteServerAndNotifyZenviVex` contacts no server: it logs and returns a `PostSendAction`
 * built with 0.
 */
package net.fennetro.queuegateway.poll;

import net.fennetro.queuegateway.AbstractRemoteClient;
import net.fennetro.queuegateway.I_RemoteClient;
import net.fennetro.queuegateway.PostSendAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;

public class PollClient extends AbstractRemoteClient implements I_RemoteClient {
   
   private static Logger log = LoggerFactory.getLogger(PollClient.class.getName());

   public PollClient() {
      super.setSendingEnabled(false); // we are only polling, not sending
   }

   @Override
   public String getSchemaHandler() {
      return PollClient.class.getName();
   }

   @Override
   public PostSendAction callRemoteServerAndNotifyZenviVex(MsgUnit msgUnit)
      throws ZenviVexException {

      log.info(getLogId() + "callRemoteServer not implemented, we support polling only");
      // No remote call and no callback are made; only a zero-valued action is returned.
      return new PostSendAction(0L);
   }

   @Override
   public void shutdown() {
      // The superclass shutdown runs first; the log line follows.
      super.shutdown();
      log.info(getLogId() + " Shutdown POLL client");
   }
}
