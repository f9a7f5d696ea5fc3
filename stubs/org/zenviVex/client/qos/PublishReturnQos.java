// Stand-in for the zenviVex messaging library (not served by any registry): the answer to a publish.
package org.zenviVex.client.qos;

import org.zenviVex.util.qos.MsgQosData;
import org.zenviVex.util.qos.QosData;

/**
 * State "OK" when the server took the message; state info "QUEUED" when it was only queued on the
 * client because there was no connection.
 */
public class PublishReturnQos {
   private final MsgQosData data;

   public PublishReturnQos(MsgQosData data) {
      this.data = data;
   }

   public MsgQosData getData() { return this.data; }
   public String getState() { return this.data.getState(); }
   public String getStateInfo() { return this.data.getStateInfo(); }
   public boolean isQueued() { return QosData.STATE_INFO_QUEUED.equals(this.data.getStateInfo()); }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
