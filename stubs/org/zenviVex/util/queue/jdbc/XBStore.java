// Stand-in for the zenviVex messaging library (not served by any registry): one persisted queue, found in the queue database.
package org.zenviVex.util.queue.jdbc;

public class XBStore {
   private final String node;
   private final String type;
   private final String postfix;

   public XBStore(String node, String type, String postfix) {
      this.node = node;
      this.type = type;
      this.postfix = postfix;
   }

   public String getNode() { return this.node; }
   public String getType() { return this.type; }
   /** The part of the queue name after its type, as given to the StorageId. */
   public String getPostfixDb() { return this.postfix; }
}
