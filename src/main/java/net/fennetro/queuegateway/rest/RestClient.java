/*
 * Sends one queued message as an HTTP request to the inherited `baseUrl` and reports the result
 * through `sendingDoneCb`. Request properties come from XML content when the MIME type is
 * "application/fennetro.service.pc"; otherwise they come from the message's QoS client properties.
 * Each setting is looked up in the QoS first, then in the property collection, then falls back to
 * a default. A 2xx reply triggers `onRemoteResponse` and returns `PostSendAction(-99L)`. A
 * `FennetroException` triggers `onException` and returns an action for the message with 60000.
 */
package net.fennetro.queuegateway.rest;

import net.fennetro.client.http.RestClientFactory;
import net.fennetro.client.http.RestHttpRequestData;
import net.fennetro.client.http.RestHttpResponseData;
import net.fennetro.queuegateway.AbstractRemoteClient;
import net.fennetro.queuegateway.I_RemoteClient;
import net.fennetro.queuegateway.I_SendingDone;
import net.fennetro.queuegateway.PostSendAction;
import net.fennetro.queuegateway.QueueGateway;
import net.fennetro.queuegateway.WorkerPool;
import net.fennetro.util.ErrorCode;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.PropertyPair;
import net.fennetro.util.FennetroException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zenviVex.util.Global;
import org.zenviVex.util.MsgUnit;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.QosData;

public class RestClient extends AbstractRemoteClient implements Runnable, I_RemoteClient {
   
   private static Logger log = LoggerFactory.getLogger(RestClient.class.getName());
   /**
    * Request timeout in milliseconds, passed to every `RestHttpRequestData`.
    */
   private int timeoutMillis = 100000; // Default 100 secs
   
   @Override
   public String getSchemaHandler() {
      return RestClient.class.getName();
   }
   
   @Override
   public void initialize(QueueGateway queueGateway, WorkerPool workerPool, Global glob, String instanceName, String type, String schemaHandler, I_SendingDone sendingDoneCallback) throws ZenviVexException {

      // Only delegates to the superclass; no REST-specific setup is done here.
      super.initialize(queueGateway, workerPool, glob, instanceName, type, schemaHandler, sendingDoneCallback);

   }
   
   @Override
   public PostSendAction callRemoteServerAndNotifyZenviVex(MsgUnit msgUnit) throws ZenviVexException {

      PropertyCollection basicProperties = null;
      // Stays null for the XML property format, so no content parameter is added in that case.
      byte[] content = null;
      QosData qosData = msgUnit.getQosData();

      // Handle new message format "application/fennetro.service.pc"
      
      if ("application/fennetro.service.pc".equals(msgUnit.getContentMime())) {
         // The body becomes the property collection. Login and password from the QoS override
         // those in the body. Underscore keys found only in the body are copied into the QoS, so
         // the QoS-first lookups below see them.
         basicProperties = PropertyCollection.parseXml(msgUnit.getContent());
         if (qosData.getClientProperty("_loginName") != null)
            basicProperties.put("_loginName", qosData.getClientProperty("_loginName", (String)null));
         if (qosData.getClientProperty("_password") != null)
            basicProperties.put("_password", qosData.getClientProperty("_password", (String)null));
         for (PropertyPair p : basicProperties.getAll()) {
            if (p.getKey().startsWith("_") && qosData.getClientProperty(p.getKey()) == null) { // Allways add special keys here (not change)
               qosData.addClientProperty(p.getKey(), p.getValue()); 
            }
         }
      }
      else {
         // Here the properties are the QoS client properties, and the raw content is kept to be
         // sent as a parameter.
         basicProperties = new PropertyCollection("RestClient", qosData.getClientProperties(), true, 0);
         content = msgUnit.getContent();
      }
      
      // Now we can operate on PropertyCollection only

      String httpRequestMethod = qosData.getClientProperty("_httpRequestMethod", basicProperties.getValue("_httpRequestMethod", "POST"));
      String authScheme  = qosData.getClientProperty("_authScheme", basicProperties.getValue("_authScheme", "param"));  // "param" sends the login as request parameters
      // An empty scheme is treated like the default "param".
      if (authScheme.length() == 0)
         authScheme = "param";
      String loginName  = qosData.getClientProperty("_loginName", basicProperties.getValue("_loginName", (String)null)); // name for login
      String password = qosData.getClientProperty("_password", basicProperties.getValue("_password", (String)null));  // password for login
      boolean useSSL = qosData.getClientProperty("_ssl", basicProperties.getValue("_ssl", false));
      int sslPort = qosData.getClientProperty("_sslPort", basicProperties.getValue("_sslPort", Integer.valueOf(443)).intValue());
      String contentName = qosData.getClientProperty("_content", basicProperties.getValue("_content", "_content")); // If the message has content, put into HTTP request with this attribute
      
      RestHttpRequestData req = new RestHttpRequestData(baseUrl, timeoutMillis);

      // Keys starting with "_" are skipped, except `_loginName` and `_password` under the "param"
      // scheme; "bounce" is skipped too. Example: {a=1, bounce=x, _ssl=true, _password=p} with
      // "param" sends `a` and `_password`.
      for (PropertyPair p : basicProperties.getPropertyPairArr()) {
         if (p.getKey().startsWith("_")) {
            if (authScheme.equals("param") && ("_loginName".equals(p.getKey()) || "_password".equals(p.getKey()))) {
               // put as param ...
            }
            else {
               continue; // skip these key
            }
         }
         else if (p.getKey().equals("bounce")) {
            continue; // skip this key
         }
         req.addNameValue(p.getKey(), p.getValue());
      }

      if (content != null) {
         req.addNameValue(contentName, content);
      }
      
      req.setSchema(httpRequestMethod); // GET or POST
      // "param" maps to no auth scheme; the credentials then travel as the request parameters
      // added above.
      req.setAuthScheme(authScheme.equals("param") ? null : authScheme);
      req.setLoginName(loginName);
      req.setPassword(password);
      req.setUseSSL(useSSL);
      req.setSslPort(sslPort);

      RestHttpResponseData rrd = null;      
      try {
         rrd = RestClientFactory.getRestClient().invokeServer(req);
         // Any status outside 200 to 299, such as 404, becomes a RESOURCE `FennetroException`
         // carrying the response text and is handled in the catch below.
         if (rrd.getStatusCode() < 200 || rrd.getStatusCode() > 299) {
            throw new FennetroException(ErrorCode.RESOURCE, rrd.getResponseStr());
         }
         
         if (sendingDoneCb != null) sendingDoneCb.onRemoteResponse(msgUnit, rrd);

      } catch (FennetroException e) {
         e.printStackTrace();
         // `rrd` is still null if the failure came before a response was assigned. The action
         // returned below carries the message and 60000.
         if (sendingDoneCb != null) sendingDoneCb.onException(this, msgUnit, rrd, e);
         // Only FennetroException is caught here; an ZenviVexException from the callbacks
         // propagates to the caller.
         return new PostSendAction(msgUnit, 60000L);
      }
      
      log.info(getLogId(msgUnit) + " Called REST");
      // The success path always returns -99.
      return new PostSendAction(-99L);
   }
   
   @Override
   public void shutdown() {
      // The superclass shutdown runs before the log line.
      super.shutdown();
      log.info(getLogId() + " Shutdown REST client");
   }

}
