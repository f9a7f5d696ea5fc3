// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a message delivered to a client.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.Timestamp;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.ClientProperty;
import org.zenviVex.util.qos.MsgQosData;

/**
 * The publisher's client properties, the sender, the subscription id ("__subId:PtP" for
 * point-to-point), and how many messages the server still holds for this session.
 */
public class UpdateQos {
   private final MsgQosData data;

   public UpdateQos(Global glob, String qosXml) throws ZenviVexException {
      this.data = MsgQosData.parse(qosXml, new MsgQosData());
   }

   public MsgQosData getData() { return this.data; }
   public boolean isOk() { return this.data.isOk(); }
   public String getState() { return this.data.getState(); }
   public boolean isPtp() { return this.data.isPtp(); }
   public String getSubscriptionId() { return this.data.getSubscriptionId(); }
   public SessionName getSender() { return this.data.getSender(); }
   public Timestamp getRcvTimestamp() { return this.data.getRcvTimestamp(); }
   /** The number of messages queued for this session on the server, this one included. */
   public long getQueueSize() { return this.data.getQueueSize(); }
   public ClientProperty getClientProperty(String name) { return this.data.getClientProperty(name); }
   public String getClientProperty(String name, String def) { return this.data.getClientProperty(name, def); }
   public boolean getClientProperty(String name, boolean def) { return this.data.getClientProperty(name, def); }
   public int getClientProperty(String name, int def) { return this.data.getClientProperty(name, def); }
   public long getClientProperty(String name, long def) { return this.data.getClientProperty(name, def); }
   public double getClientProperty(String name, double def) { return this.data.getClientProperty(name, def); }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
