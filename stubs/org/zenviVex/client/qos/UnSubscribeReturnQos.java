// Stand-in for the zenviVex messaging library (not served by any registry): the answer to an unSubscribe, one per removed subscription.
package org.zenviVex.client.qos;

import org.zenviVex.util.qos.QosData;

public class UnSubscribeReturnQos {
   private final QosData data;

   public UnSubscribeReturnQos(QosData data) {
      this.data = data;
   }

   public String getSubscriptionId() { return this.data.getSubscriptionId(); }
   public String getState() { return this.data.getState(); }
   public String toXml() { return this.data.toXml(); }
}
