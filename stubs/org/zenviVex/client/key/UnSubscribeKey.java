// Stand-in for the zenviVex messaging library (not served by any registry): the key of an unSubscribe: a topic id or a subscription id ("__subId:...").
package org.zenviVex.client.key;

import org.zenviVex.util.Global;

public class UnSubscribeKey extends QueryKey {
   public UnSubscribeKey(Global glob, String oid) {
      super(oid, "EXACT");
   }
}
