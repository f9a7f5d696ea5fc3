// Stand-in for the zenviVex messaging library (not served by any registry): the common part of the keys of subscribe, unSubscribe, get and erase.
package org.zenviVex.client.key;

import org.zenviVex.util.key.QueryKeyData;

public abstract class QueryKey {
   protected final QueryKeyData data;

   protected QueryKey(String query, String queryType) {
      this.data = new QueryKeyData(query, queryType);
   }

   /** The topic id (for EXACT queries). */
   public String getOid() { return this.data.getOid(); }
   public QueryKeyData getData() { return this.data; }
   public void setDomain(String domain) { this.data.setDomain(domain); }
   public String toXml() { return this.data.toXml(); }
   @Override
   public String toString() { return toXml(); }
}
