// Stand-in for the zenviVex messaging library (not served by any registry): the answer to an erase, one per erased topic.
package org.zenviVex.client.qos;

import org.zenviVex.util.qos.QosData;

public class EraseReturnQos {
   private final QosData data;

   public EraseReturnQos(QosData data) {
      this.data = data;
   }

   /** The id of the erased topic. */
   public String getKeyOid() { return this.data.getKeyOid(); }
   public String getState() { return this.data.getState(); }
   public String toXml() { return this.data.toXml(); }
}
