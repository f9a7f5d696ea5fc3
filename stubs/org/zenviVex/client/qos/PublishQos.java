// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a publish.
package org.zenviVex.client.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.PriorityEnum;
import org.zenviVex.util.qos.MsgQosData;
import org.zenviVex.util.qos.address.Destination;

public class PublishQos {
   private final MsgQosData data;

   public PublishQos(Global glob) {
      this.data = new MsgQosData();
   }

   /** From XML, e.g. "&lt;qos&gt;&lt;expiration lifeTime='20000' forceDestroy='true'/&gt;&lt;/qos&gt;". */
   public PublishQos(Global glob, String qosXml) throws ZenviVexException {
      this.data = MsgQosData.parse(qosXml, new MsgQosData());
   }

   public MsgQosData getData() { return this.data; }
   public void addClientProperty(String name, Object value) { this.data.addClientProperty(name, value); }
   public void addDestination(Destination destination) { this.data.addDestination(destination); }
   public PriorityEnum getPriority() { return this.data.getPriority(); }
   public void setPriority(PriorityEnum priority) { this.data.setPriority(priority); }
   public boolean isVolatile() { return this.data.isVolatile(); }
   public void setVolatile(boolean isVolatile) { this.data.setVolatile(isVolatile); }
   public void setForceDestroy(boolean forceDestroy) { this.data.setForceDestroy(forceDestroy); }
   public void setForceUpdate(boolean forceUpdate) { this.data.setForceUpdate(forceUpdate); }
   public void setLifeTime(long lifeTime) { this.data.setLifeTime(lifeTime); }
   public void setPersistent(boolean persistent) { this.data.setPersistent(persistent); }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
