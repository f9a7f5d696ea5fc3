// Stand-in for the zenviVex messaging library (not served by any registry): one persisted queue, found in the queue database.
package org.zenviVex.util.queue.jdbc;

public class XBStore {
   private final String postfix;

   public XBStore(String postfix) {
      this.postfix = postfix;
   }

   /** The part of the queue name after its type, as given to the StorageId. */
   public String getPostfixDb() { return this.postfix; }
}
