// Stand-in for the zenviVex messaging library (not served by any registry): the receiver of a point-to-point message.
package org.zenviVex.util.qos.address;

import org.zenviVex.util.Global;
import org.zenviVex.util.SessionName;
import org.zenviVex.util.XmlBuffer;

/**
 * A session ("client/joe/session/1") or a login ("joe", all its sessions).
 * XML: &lt;destination queryType='EXACT' forceQueuing='true'&gt;client/joe/session/1&lt;/destination&gt;
 */
public class Destination implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private final SessionName destination;
   private final String queryType;
   private boolean forceQueuing;

   public Destination(SessionName sessionName) {
      this(sessionName, "EXACT");
   }

   public Destination(String name, String queryType) {
      this(new SessionName(null, name), queryType);
   }

   private Destination(SessionName sessionName, String queryType) {
      this.destination = sessionName;
      this.queryType = queryType == null ? "EXACT" : queryType;
   }

   public SessionName getDestination() { return this.destination; }
   public String getQueryType() { return this.queryType; }
   /** Queue the message for a destination which is not logged in, instead of failing. */
   public void forceQueuing(boolean forceQueuing) { this.forceQueuing = forceQueuing; }
   public boolean forceQueuing() { return this.forceQueuing; }

   public String toXml() {
      XmlBuffer sb = new XmlBuffer(64).append("<destination queryType='").appendAttributeEscaped(this.queryType).append("'");
      if (this.forceQueuing) sb.append(" forceQueuing='true'");
      return sb.append(">").appendEscaped(this.destination.getAbsoluteName()).append("</destination>").toString();
   }

   @Override
   public String toString() { return this.destination.getAbsoluteName(); }
}
