/*
 * Drives a QueueGateway by hand from the console. The constructor builds and initializes the
 * gateway. runTest then reads single keys in a loop. Each key either builds a message and passes
 * it to onZenviVexMessage, or acts on the poll client found by loginName and lastBaseUrl. The
 * message builders differ in key oid, body and QoS client properties, such as target base URL,
 * credentials, ack topic and error handling. lastBaseUrl is shared state: each sent message
 * overwrites it with its _baseUrl, so the enable, disable, count and peek keys act on whichever
 * target was sent to last. Quitting ends the loop and shuts the gateway down.
 */
package net.fennetro.queuegateway;

import java.io.IOException;

import net.fennetro.util.IsoDateParser;
import net.fennetro.util.PropertyCollection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;

/**
 * Interactive in-VM test of the QueueGateway.
 */
public class QueueGatewayTests
{
   private static Logger log = LoggerFactory.getLogger(QueueGatewayTests.class.getName());
   /**
    * Loop flag for runTest; only the 'q' key sets it false.
    */
   private boolean isRunning = true;
   private String loginName = "testerAdmin";
   /**
    * Starts equal to the _baseUrl that createPollMessage sets, so the poll-client keys look up
    * that target even before any message is sent.
    */
   private String lastBaseUrl = "pollcustomer@mail.example";
   private Global glob;
   private QueueGateway queueGateway;
	
   public QueueGatewayTests(Global global) throws Exception
   {
      this.glob = global;
      log.info("Creating test environment ...");
      // An exception from the gateway constructor or init propagates out, so no test object exists
      // with a half-built gateway.
      this.queueGateway = new QueueGateway(global);
      this.queueGateway.setJmxActivate(true);
      this.queueGateway.init();
   }

   /** Little test routine, client hits keys to send messages */
   public void runTest() throws Exception
   {
      System.out.println("runTest ...");
      while (this.isRunning) {
         // Keys matching no branch, including the 0 returned on a read error, fall through and the
         // prompt is printed again; '2' is handled below though the prompt does not list it.
         int keyChar = waitOnKeyboardHit("Send next (any key), 'c'=CLEAR ALL 'r'=REST, 'e'=REST-error, 's'=SOAP, 'p'=POLL, 'a'=accessPoll, 'm'=metaInfo, 'E'=enable, 'D'=disable 'q' to quit");
         if (!this.isRunning) break;
         if (keyChar == 'q') {
            this.isRunning = false;
            break;
         }
         else if (keyChar == 'E') {
            // A null result means no client is registered for this loginName and base URL, and the
            // key is then ignored.
            I_RemoteClient pollClient = this.queueGateway.getPOLLClient(this.loginName, this.lastBaseUrl);
            if (pollClient != null) {
               pollClient.setSendingEnabled(true);
            }
            continue;
         }
         else if (keyChar == 'D') {
            I_RemoteClient pollClient = this.queueGateway.getPOLLClient(this.loginName, this.lastBaseUrl);
            if (pollClient != null) {
               pollClient.setSendingEnabled(false);
            }
            continue;
         }
         else if (keyChar == 'r') {
            MsgUnit msgUnit = createRestMessage();
            this.queueGateway.onZenviVexMessage(msgUnit);
            // Stores the sent message's _baseUrl, or null if it has none, so later 'E', 'D', 'm'
            // and 'a' keys target this message's client.
            this.lastBaseUrl = msgUnit.getQosData().getClientProperty("_baseUrl", (String) null);
            continue;
         }
         else if (keyChar == '2') {
            MsgUnit msgUnit = createRest2Message();
            this.queueGateway.onZenviVexMessage(msgUnit);
            this.lastBaseUrl = msgUnit.getQosData().getClientProperty("_baseUrl", (String) null);
            continue;
         }
         else if (keyChar == 'e') {
            MsgUnit msgUnit = createRestErrorMessage();
            this.queueGateway.onZenviVexMessage(msgUnit);
            this.lastBaseUrl = msgUnit.getQosData().getClientProperty("_baseUrl", (String) null);
            continue;
         }
         else if (keyChar == 'p') {
            MsgUnit msgUnit = createPollMessage();
            this.queueGateway.onZenviVexMessage(msgUnit);
            this.lastBaseUrl = msgUnit.getQosData().getClientProperty("_baseUrl", (String) null);
            continue;
         }
         else if (keyChar == 's') {
            System.out.println("SOAP test missing");
            continue;
         }
         else if (keyChar == 'm') {
            I_RemoteClient pollClient = this.queueGateway.getPOLLClient(this.loginName, this.lastBaseUrl);
            if (pollClient != null) {
               log.info(pollClient.getQueue().getNumOfEntries()+" Meldungen vorhanden");
            }
            else {
               log.info("No msg to peek, client not found for baseUrl='" + this.lastBaseUrl + "'");
            }
            continue;
         }
         else if (keyChar == 'a') {
            I_RemoteClient pollClient = this.queueGateway.getPOLLClient(this.loginName, this.lastBaseUrl);
            if (pollClient != null) {
               // take is only tried after peek has returned a message, so an empty queue is just
               // logged.
               MsgUnit msg = pollClient.peek();
               if (msg != null) {
                  log.info("Peeked msg " + pollClient.getLogId(msg));
                  MsgUnit m = pollClient.take();
                  if (m != null)
                     log.info("Removed msg " + pollClient.getLogId(m));
                  else
                	  log.error("NOT Removed msg " + pollClient.getLogId(m));
               }
               else {
                  log.info("No msg to peek " + pollClient.getLogId(null));
               }
            }
            else {
               log.info("No msg to peek, client not found for baseUrl='" + this.lastBaseUrl + "'");
            }
            continue;
         }
         else if (keyChar == 'c') {
            // Clears the queue of every remote client, not only the poll client.
            I_RemoteClient[] clients = this.queueGateway.getRemoteClientArr();
            for (I_RemoteClient c : clients) {
	            c.getQueue().clear();
            }
            System.out.println("Cleared all queues");
            continue;
         }
      }
      // Reached only when the loop ends through 'q'; an exception thrown inside the loop leaves
      // runTest without calling shutdown.
      this.queueGateway.shutdown();
   }

   /**
    * Prints the prompt, blocks until a key is hit and discards any further pending input.
    * Returns 0 if reading fails.
    */
   public static int waitOnKeyboardHit(String msg) 
   {
      if (msg != null)
         System.out.println(msg);

      int keyChar = 0;
      try {
         // Reads one byte, which blocks until input arrives on the console.
         keyChar = System.in.read();
      }
      catch (java.io.IOException e) {
         return 0;
      }

      try {
         // Discards input already buffered after the key. For example, typing "r" then Enter gives
         // 'r' followed by one pending newline; available reports 1, the newline is dropped, and
         // the next call blocks instead of returning the newline as a key.
         int more = System.in.available();
         for (int ii=0; ii<more; ii++)
            System.in.read();
         return keyChar;
      }
      catch (java.io.IOException e) {
         // If draining fails, the key that was already read is still returned.
         return keyChar;
      }
   }

   /**
    * Builds a persistent REST request. The body is the XML form of a small property collection,
    * and the routing and credentials travel as QoS client properties.
    */
   private MsgUnit createRestMessage() throws ZenviVexException
   {
      PropertyCollection propCont = new PropertyCollection();
      propCont.put("aKey", "aValue");
      MsgUnit msgUnit = new MsgUnit(this.glob,
            "<key oid='restsend'/>",
            propCont.toXml(),
            "<qos/>");
      msgUnit.getQosData().setPersistent(true);
      // The target comes from the "restBaseUrl" setting in Global, with a built-in default when it
      // is not set.
      msgUnit.getQosData().addClientProperty("_baseUrl", this.glob.get("restBaseUrl", "http://tracking.example/io/rest/track/2008-01-19/gpx", null, null));
      msgUnit.getQosData().addClientProperty("_loginName", "demouser");
      msgUnit.getQosData().addClientProperty("_password", "secret");
      msgUnit.getQosData().addClientProperty("_httpRequestMethod", "GET");
      msgUnit.getQosData().addClientProperty("_ackTopic","queueGatewayResponse");

      // wfguid is set to the current UTC timestamp, so successive messages carry different values.
      msgUnit.getQosData().addClientProperty("wfguid", IsoDateParser.getCurrentUTCTimestampT());
      msgUnit.getQosData().addClientProperty("bounceId", "myBounceId");
      msgUnit.getQosData().addClientProperty("_replyTo", "client/someReplyTo/session/5");
      // Asks for INACTIVATE on error, unlike createRestErrorMessage, which asks for DROP_MESSAGE.
      msgUnit.getQosData().addClientProperty("_onError", "INACTIVATE");
      return msgUnit;
   }

   /**
    * Sends to a second fixed base URL, so it addresses a different target than createRestMessage.
    * bounceId is carried in the body rather than as a QoS property, and no _onError is set.
    */
   private MsgUnit createRest2Message() throws ZenviVexException
   {
      PropertyCollection propCont = new PropertyCollection();
      propCont.put("bounceId", "blabla");
      propCont.put("aKey", "aValue2");
      MsgUnit msgUnit = new MsgUnit(this.glob,
            "<key oid='restsend'/>",
            propCont.toXml(),
            "<qos/>");
      msgUnit.getQosData().setPersistent(true);
      msgUnit.getQosData().addClientProperty("_baseUrl", "http://tracking2.example/io/rest/track/2010-04-23/gpx");
      msgUnit.getQosData().addClientProperty("_loginName", "demouser");
      msgUnit.getQosData().addClientProperty("_password", "secret");
      msgUnit.getQosData().addClientProperty("_ackTopic","queueGatewayResponse");
      return msgUnit;
   }

   /**
    * Unlike the other REST builders it sets no login, password or request method.
    */
   private MsgUnit createRestErrorMessage() throws ZenviVexException
   {
      PropertyCollection propCont = new PropertyCollection();
      propCont.put("bounceId", "blabla");
      propCont.put("aKey", "aValue2");
      MsgUnit msgUnit = new MsgUnit(this.glob,
            "<key oid='restsend'/>",
            propCont.toXml(),
            "<qos/>");
      msgUnit.getQosData().setPersistent(true);
      msgUnit.getQosData().addClientProperty("_baseUrl", "http://gpxx/io");
      msgUnit.getQosData().addClientProperty("_ackTopic","queueGatewayResponse");
      msgUnit.getQosData().addClientProperty("_onError", "DROP_MESSAGE");
      return msgUnit;
   }

   /**
    * _baseUrl and _namespace are set to the same values runTest passes to getPOLLClient, namely
    * lastBaseUrl's initial value and loginName.
    */
   private MsgUnit createPollMessage() throws ZenviVexException
   {
      PropertyCollection propCont = new PropertyCollection();
      propCont.put("bounceId", "blabla");
      propCont.put("aKey", "aValue2");
      MsgUnit msgUnit = new MsgUnit(this.glob,
            "<key oid='pollsend'/>",
            propCont.toXml(),
            "<qos/>");
      msgUnit.getQosData().setPersistent(true);
      msgUnit.getQosData().addClientProperty("_baseUrl", "pollcustomer@mail.example");
      msgUnit.getQosData().addClientProperty("_namespace", this.loginName);
      msgUnit.getQosData().addClientProperty("wfguid", IsoDateParser.getCurrentUTCTimestampT());
      msgUnit.getQosData().addClientProperty("_remoteClientClassName", "net.fennetro.queuegateway.poll.PollClient");

      return msgUnit;
   }
   public static void main(String args[]) throws Exception
   {
      // The command-line arguments go into Global, which createRestMessage later queries for
      // restBaseUrl.
      Global glob = new Global(args);
      QueueGatewayTests qgt = new QueueGatewayTests(glob);
      qgt.runTest();
   }
}
