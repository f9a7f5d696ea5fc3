// Stand-in for the zenviVex messaging library (not served by any registry): the key of an erase: a topic id.
package org.zenviVex.client.key;

import org.zenviVex.util.Global;

public class EraseKey extends QueryKey {
   public EraseKey(Global glob, String oid) {
      super(oid, "EXACT");
   }
}
