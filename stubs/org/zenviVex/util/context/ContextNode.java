// Stand-in for the zenviVex messaging library (not served by any registry): a node in the naming tree used for JMX names.
package org.zenviVex.util.context;

public class ContextNode {
   private final String className;
   private final String instanceName;
   private final ContextNode parent;

   public ContextNode(String className, String instanceName, ContextNode parent) {
      this.className = className;
      this.instanceName = instanceName;
      this.parent = parent;
   }

   /** The path from the root, e.g. "/node/zenviVex/service/QueueGatewayService". */
   public String getAbsoluteName() {
      String me = "/" + this.className + (this.instanceName == null ? "" : "/" + this.instanceName);
      return this.parent == null ? me : this.parent.getAbsoluteName() + me;
   }

   @Override
   public String toString() { return getAbsoluteName(); }
}
