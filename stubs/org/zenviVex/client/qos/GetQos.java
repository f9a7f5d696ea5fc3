// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a get.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.qos.QueryQosData;

public class GetQos {
   private final QueryQosData data = new QueryQosData();

   public GetQos(Global glob) {
   }

   public QueryQosData getData() { return this.data; }
   public void addClientProperty(String name, Object value) { this.data.addClientProperty(name, value); }
   /** false: the messages come without content. */
   public void setWantContent(boolean want) { this.data.setWantContent(want); }
   public String toXml() { return this.data.toXml(); }
}
