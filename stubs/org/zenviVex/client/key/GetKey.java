// Stand-in for the zenviVex messaging library (not served by any registry): the key of a get: a topic id.
package org.zenviVex.client.key;

import org.zenviVex.util.Global;

public class GetKey extends QueryKey {
   public GetKey(Global glob, String oid) {
      super(oid, "EXACT");
   }
}
