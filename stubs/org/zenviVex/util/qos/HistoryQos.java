// Stand-in for the zenviVex messaging library (not served by any registry): how many stored messages a get or initial update returns.
package org.zenviVex.util.qos;

import org.zenviVex.util.Global;

public class HistoryQos implements java.io.Serializable {
   private static final long serialVersionUID = 1L;
   private final int numEntries;
   private final boolean newestFirst;

   public HistoryQos(Global glob, int numEntries) {
      this(glob, numEntries, true);
   }

   public HistoryQos(Global glob, int numEntries, boolean newestFirst) {
      this.numEntries = numEntries;
      this.newestFirst = newestFirst;
   }

   public int getNumEntries() { return this.numEntries; }
   public boolean isNewestFirst() { return this.newestFirst; }

   public String toXml() {
      return "<history numEntries='" + this.numEntries + "' newestFirst='" + this.newestFirst + "'/>";
   }
}
