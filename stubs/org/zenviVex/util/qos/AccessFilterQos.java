// Stand-in for the zenviVex messaging library (not served by any registry): a filter of a subscription or get.
package org.zenviVex.util.qos;

import org.zenviVex.util.Global;

/**
 * The stand-in server keeps filters with the subscription but does not apply them (DropOnPolling,
 * Sql92Filter ... are plugins of the real server).
 */
public class AccessFilterQos extends QuerySpecQos {
   private static final long serialVersionUID = 1L;

   public AccessFilterQos(Global glob, String type, String version, String query) {
      super(glob, type, version, query);
   }

   @Override
   protected String getTag() { return "filter"; }
}
