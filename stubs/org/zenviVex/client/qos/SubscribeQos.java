// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a subscribe.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.qos.AccessFilterQos;
import org.zenviVex.util.qos.HistoryQos;
import org.zenviVex.util.qos.QueryQosData;

public class SubscribeQos {
   private final QueryQosData data = new QueryQosData();

   public SubscribeQos(Global glob) {
   }

   public QueryQosData getData() { return this.data; }
   public void addAccessFilter(AccessFilterQos filter) { this.data.addAccessFilter(filter); }
   public void addClientProperty(String name, Object value) { this.data.addClientProperty(name, value); }
   public void setHistoryQos(HistoryQos history) { this.data.setHistoryQos(history); }
   public void setMultiSubscribe(boolean multiSubscribe) { this.data.setMultiSubscribe(multiSubscribe); }
   public void setPersistent(boolean persistent) { this.data.setPersistent(persistent); }
   public void setWantInitialUpdate(boolean want) { this.data.setWantInitialUpdate(want); }
   public void setWantLocal(boolean want) { this.data.setWantLocal(want); }
   public void setWantNotify(boolean want) { this.data.setWantNotify(want); }
   public void setWantUpdateOneway(boolean want) { this.data.setWantUpdateOneway(want); }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
