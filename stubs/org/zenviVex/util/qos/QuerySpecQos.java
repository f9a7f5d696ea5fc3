// Stand-in for the zenviVex messaging library (not served by any registry): a query plugin setting of a subscription or get.
package org.zenviVex.util.qos;

import org.zenviVex.util.Global;
import org.zenviVex.util.XmlBuffer;

public class QuerySpecQos implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private final String type;
   private final String version;
   private final String query;

   public QuerySpecQos(Global glob, String type, String version, String query) {
      this.type = type;
      this.version = version == null ? "1.0" : version;
      this.query = query == null ? "" : query;
   }

   public String getType() { return this.type; }
   public String getVersion() { return this.version; }

   protected String getTag() { return "querySpec"; }

   public String toXml() {
      return new XmlBuffer(64).append("<").append(getTag()).append(" type='").appendAttributeEscaped(this.type)
            .append("' version='").appendAttributeEscaped(this.version).append("'>").appendEscaped(this.query)
            .append("</").append(getTag()).append(">").toString();
   }
}
