// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of an unSubscribe.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.qos.QueryQosData;

public class UnSubscribeQos {
   private final QueryQosData data = new QueryQosData();

   public UnSubscribeQos(Global glob) {
   }

   public QueryQosData getData() { return this.data; }
   public void addClientProperty(String name, Object value) { this.data.addClientProperty(name, value); }
   public void setPersistent(boolean persistent) { this.data.setPersistent(persistent); }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
