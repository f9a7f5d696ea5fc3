// Stand-in for the zenviVex messaging library (not served by any registry): the answer to a login.
package org.zenviVex.client.qos;

import org.zenviVex.util.SessionName;
import org.zenviVex.util.qos.ConnectQosData;
import org.zenviVex.util.dispatch.ConnectionStateEnum;

/**
 * The session name the server gave, the id of the server run (it changes when the server restarts
 * and subscriptions are lost), whether an existing session was taken over, and in the client
 * property "__cbQueueNumOfEntries" how many messages the server holds for this session.
 */
public class ConnectReturnQos {
   private final ConnectQosData data;
   private final ConnectionStateEnum initialConnectionState;

   public ConnectReturnQos(ConnectQosData data, ConnectionStateEnum initialConnectionState) {
      this.data = data;
      this.initialConnectionState = initialConnectionState;
   }

   public ConnectQosData getData() { return this.data; }
   public SessionName getSessionName() { return this.data.getSessionName(); }
   public String getServerInstanceId() { return this.data.getInstanceId(); }
   public boolean isReconnected() { return this.data.isReconnected(); }
   /** ALIVE, or POLLING if the server could not be reached and reconnects run. */
   public ConnectionStateEnum getInitialConnectionState() { return this.initialConnectionState; }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
