// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a logout which ends the session on the server.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.qos.QosData;

public class DisconnectQos {
   private final QosData data = new QosData();

   public DisconnectQos(Global glob) {
   }

   public QosData getData() { return this.data; }
   public String toXml() { return this.data.toXml(); }
}
