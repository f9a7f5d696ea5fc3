// Stand-in for the zenviVex messaging library (not served by any registry): the key of a subscribe: a topic id or an XPath query.
package org.zenviVex.client.key;

import org.zenviVex.util.Global;

public class SubscribeKey extends QueryKey {
   public SubscribeKey(Global glob, String oid) {
      super(oid, "EXACT");
   }

   /** @param queryType "EXACT" (query is the topic id) or "XPATH" */
   public SubscribeKey(Global glob, String query, String queryType) {
      super(query, queryType);
   }
}
