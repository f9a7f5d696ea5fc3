package net.fennetro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zenviVex.client.ZenviVexAccess;
import org.zenviVex.client.key.PublishKey;
import org.zenviVex.client.key.SubscribeKey;
import org.zenviVex.client.qos.ConnectQos;
import org.zenviVex.client.qos.PublishQos;
import org.zenviVex.client.qos.SubscribeQos;
import org.zenviVex.server.StandInServer;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.address.Destination;

import net.fennetro.request.RequestInfo;
import net.fennetro.util.FennetroConstants;
import net.fennetro.xbservice.ServiceListTO;
import net.fennetro.xbservice.ServiceTO;

/**
 * A service request of the client reaches the account service through the messaging server (the
 * zenviVex stand-in), and the service's point-to-point answer comes back to the registered request.
 */
public class FennetroClientBaseTest {

  /** Connects as the Android client does. */
  static class Client extends FennetroClientBase {
    void connect(int port, String loginName) throws ZenviVexException {
      Properties props = new Properties();
      props.put("dispatch/connection/plugin/socket/port", "" + port);
      initLocalhost(loginName, "secret", props);
      xbAccess.connect(new ConnectQos(glob), this);
    }
  }

  @Test
  public void accountRequestIsAnsweredByTheService() throws Exception {
    StandInServer server = new StandInServer(0, "127.0.0.1", null).start();
    ExecutorService replies = Executors.newSingleThreadExecutor();
    Client client = new Client();
    ZenviVexAccess service = null;
    try {
      // the account service answers getAccount with the caller's account text
      Properties props = new Properties();
      props.put("dispatch/connection/plugin/socket/hostname", "127.0.0.1");
      props.put("dispatch/connection/plugin/socket/port", "" + server.getPort());
      props.put("session.name", "client/accountservice/session/1");
      ZenviVexAccess svc = service = new ZenviVexAccess(new Global(props));
      svc.connect(new ConnectQos(svc.getGlobal()), (cbSessionId, key, content, qos) -> {
        ServiceTO request = ServiceListTO.parse(content).getFirstService();
        replies.execute(() -> {
          try {
            byte[] answer = FennetroClientBase.wrapToServiceResult(request, "text/plain",
                ("account of " + qos.getSender().getLoginName()).getBytes(StandardCharsets.UTF_8), null).toXml();
            PublishQos pq = new PublishQos(svc.getGlobal());
            pq.addDestination(new Destination(qos.getSender()));
            pq.addClientProperty("_bounceId", request.getBounceId());
            svc.publish(new MsgUnit(new PublishKey(svc.getGlobal(), "fennetro.service.response", "text/xml"), answer, pq));
          } catch (Exception e) {
            e.printStackTrace();
          }
        });
        return "";
      });
      svc.subscribe(new SubscribeKey(svc.getGlobal(), FennetroConstants.getServiceTopicId("account", "getAccount")),
          new SubscribeQos(svc.getGlobal()));

      client.connect(server.getPort(), "joe");
      assertEquals("joe", client.getLoginName());
      BlockingQueue<RequestInfo> responses = new LinkedBlockingQueue<>();
      client.requestAccountTO(responses::add);
      RequestInfo response = responses.poll(10, TimeUnit.SECONDS);
      assertNotNull("no answer", response);
      assertFalse(response.isException());
      ServiceTO answer = ServiceListTO.parse(response.getDataReceivedBytes()).getFirstService();
      assertEquals("account of joe", answer.getResultString());
      assertEquals("account", answer.getServiceName());
    } finally {
      client.shutdown();
      if (service != null) {
        service.disconnect(null);
      }
      replies.shutdown();
      server.shutdown();
    }
  }

  @Test
  public void serviceRequestNeedsAConnection() {
    ServiceTO service = new ServiceTO();
    service.setServiceName("account");
    service.setTask("getAccount");
    try {
      new FennetroClientBase().sendServiceTOThrow(new ServiceListTO(service), false);
      fail("sent without connection");
    } catch (ZenviVexException expected) {
    }
  }
}
