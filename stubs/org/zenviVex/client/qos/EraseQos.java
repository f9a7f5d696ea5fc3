// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of an erase.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.qos.QueryQosData;

public class EraseQos {
   private final QueryQosData data = new QueryQosData();

   public EraseQos(Global glob) {
   }

   public QueryQosData getData() { return this.data; }
   public String toXml() { return this.data.toXml(); }
}
