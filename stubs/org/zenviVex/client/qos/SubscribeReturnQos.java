// Stand-in for the zenviVex messaging library (not served by any registry): the answer to a subscribe.
package org.zenviVex.client.qos;

import org.zenviVex.util.qos.QueryQosData;

public class SubscribeReturnQos {
   private final QueryQosData data;

   public SubscribeReturnQos(QueryQosData data) {
      this.data = data;
   }

   /** The subscription id, as given by the client or made by it. */
   public String getSubscriptionId() { return this.data.getSubscriptionId(); }
   public String getState() { return this.data.getState(); }
   public String getStateInfo() { return this.data.getStateInfo(); }
   public QueryQosData getData() { return this.data; }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
