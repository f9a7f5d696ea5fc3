// Stand-in for the zenviVex messaging library (not served by any registry): the limits and kind of a queue, from the settings.
package org.zenviVex.util.qos.storage;

import org.zenviVex.util.Global;
import org.zenviVex.util.XmlBuffer;

/**
 * initialize(relating) reads "queue/&lt;relating&gt;/maxEntries", ".../maxBytes" and ".../defaultPlugin"
 * (e.g. "RAM,1.0"; the type is the part before the comma).
 */
public class QueuePropertyBase {
   public static final long DEFAULT_MAX_ENTRIES = 10000L;
   public static final long DEFAULT_MAX_BYTES = 10L * 1024L * 1024L;
   protected final Global glob;
   protected final String nodeId;
   private String relating;
   private String type = "RAM";
   private String version = "1.0";
   private String onOverflow = "exception";
   private String onFailure = "deadMessage";
   private long maxEntries = DEFAULT_MAX_ENTRIES;
   private long maxBytes = DEFAULT_MAX_BYTES;

   public QueuePropertyBase(Global glob, String nodeId) {
      this.glob = glob == null ? Global.instance() : glob;
      this.nodeId = nodeId;
   }

   public void initialize(String relating) {
      this.relating = relating;
      String prefix = "queue/" + relating + "/";
      this.maxEntries = this.glob.getProperty().get(prefix + "maxEntries", this.maxEntries);
      this.maxBytes = this.glob.getProperty().get(prefix + "maxBytes", this.maxBytes);
      String[] plugin = this.glob.getProperty().get(prefix + "defaultPlugin", this.type + "," + this.version).split(",");
      this.type = plugin[0].trim();
      if (plugin.length > 1) this.version = plugin[1].trim();
   }

   public Global getGlobal() { return this.glob; }
   public String getRelating() { return this.relating; }
   public String getType() { return this.type; }
   public String getVersion() { return this.version; }
   /** What happens when the queue is full: "exception", the put fails. */
   public String getOnOverflow() { return this.onOverflow; }
   /** What happens to a message that can't be delivered: "deadMessage", it is dropped and logged. */
   public String getOnFailure() { return this.onFailure; }
   public long getMaxEntries() { return this.maxEntries; }
   public long getMaxBytes() { return this.maxBytes; }
   public void setMaxEntries(long maxEntries) { this.maxEntries = maxEntries; }
   public void setMaxBytes(long maxBytes) { this.maxBytes = maxBytes; }

   public String toXml() {
      return new XmlBuffer(256).append("<queue relating='").appendAttributeEscaped(this.relating)
            .append("' type='").appendAttributeEscaped(this.type).append("' version='").appendAttributeEscaped(this.version)
            .append("' maxEntries='").append(this.maxEntries).append("' maxBytes='").append(this.maxBytes)
            .append("' onOverflow='").append(this.onOverflow).append("' onFailure='").append(this.onFailure).append("'/>").toString();
   }
}
