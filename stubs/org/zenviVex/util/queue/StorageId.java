// Stand-in for the zenviVex messaging library (not served by any registry): the name of a queue or storage.
package org.zenviVex.util.queue;

import org.zenviVex.util.Global;
import org.zenviVex.util.context.ContextNode;

/**
 * Made of a node, a relating type and a postfix. The stripped id leaves the node out:
 * "relating:postfix", or "relating" without postfix.
 */
public class StorageId {
   private final String nodeId;
   private final String relating;
   private final String postfix;
   private ContextNode parentContextNode;

   public StorageId(Global glob, String nodeId, String relating, String postfix) {
      this.nodeId = nodeId;
      this.relating = relating;
      this.postfix = postfix;
   }

   /** The inverse of getStrippedId(): "relating:postfix" (the stripped id itself if it has no ':'). */
   public static StorageId valueOf(Global glob, String strippedId) {
      int pos = strippedId == null ? -1 : strippedId.indexOf(':');
      if (pos == -1) return new StorageId(glob, null, strippedId, null);
      return new StorageId(glob, null, strippedId.substring(0, pos), strippedId.substring(pos + 1));
   }


   public String getStrippedId() {
      return this.postfix == null ? String.valueOf(this.relating) : this.relating + ":" + this.postfix;
   }

   /** For logs: the unstripped name with its node. */
   public String getStrippedLogId() {
      return (this.nodeId == null ? "" : this.nodeId + "/") + this.relating + (this.postfix == null ? "" : "/" + this.postfix);
   }

   public void setParentContextNode(ContextNode parentContextNode) { this.parentContextNode = parentContextNode; }

   @Override
   public String toString() { return getStrippedLogId(); }
}
