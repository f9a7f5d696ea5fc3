// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a published or delivered message.
package org.zenviVex.util.qos;

import java.util.List;

import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.PriorityEnum;
import org.zenviVex.util.qos.address.Destination;

/**
 * Priority, life time, persistence, point-to-point destinations; on delivery also the sender,
 * the subscription id and how many messages are still queued for the receiver.
 */
public class MsgQosData extends QosData {
   private static final long serialVersionUID = 1L;
   /** The subscription id of messages delivered point-to-point. */
   public static final String SUBSCRIPTIONID_PtP = "__subId:PtP";

   public static MsgQosData parse(String xml, MsgQosData target) throws ZenviVexException {
      target.parse(xml);
      return target;
   }

   public PriorityEnum getPriority() { return PriorityEnum.toPriorityEnum((int)getLong("priority", "", PriorityEnum.NORM_PRIORITY.getInt())); }
   public void setPriority(PriorityEnum priority) { setSetting("priority", "", priority == null ? null : priority.getInt()); }

   /** Milliseconds the message lives after it arrived, -1 forever. */
   public long getLifeTime() { return getLong("expiration", "lifeTime", -1L); }
   public void setLifeTime(long lifeTime) { setSetting("expiration", "lifeTime", lifeTime); }
   /** Deliver to the current subscribers even though the life time has passed. */
   public void setForceDestroy(boolean forceDestroy) { setSetting("expiration", "forceDestroy", forceDestroy); }
   /** Deliver to subscribers even if the content is the same as that of the stored message. */
   public boolean isForceUpdate() { return getBool("forceUpdate", true); }
   public void setForceUpdate(boolean forceUpdate) { setSetting("forceUpdate", "", forceUpdate); }
   /** Not kept after delivery. */
   public boolean isVolatile() { return getBool("isVolatile", false); }
   public void setVolatile(boolean isVolatile) { setSetting("isVolatile", "", isVolatile); }

   public void addDestination(Destination destination) { if (destination != null) this.destinations.add(destination); }
   public List<Destination> getDestinations() { return this.destinations; }
   /** Delivered or to be delivered point-to-point. */
   public boolean isPtp() { return !this.destinations.isEmpty() || getBool("isPtp", false); }
   public void setPtp(boolean ptp) { setSetting("isPtp", "", ptp ? Boolean.TRUE : null); }

   /** The number of messages queued for the receiver, this one included. */
   public long getQueueSize() { return getLong("queue", "size", 0L); }
   public void setQueueSize(long size) { setSetting("queue", "size", size); }
}
