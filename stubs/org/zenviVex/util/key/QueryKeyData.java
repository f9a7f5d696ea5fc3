// Stand-in for the zenviVex messaging library (not served by any registry): the key of a subscribe, unSubscribe, get or erase.
package org.zenviVex.util.key;

import org.zenviVex.util.ZenviVexException;

public class QueryKeyData extends KeyData {
   private static final long serialVersionUID = 1L;

   /** For EXACT the query is the oid; for XPATH it is the XPath. */
   public QueryKeyData(String query, String queryType) {
      super(null);
      setQueryType(queryType);
      if (isXPathQuery()) setQueryString(query);
      else setOid(query);
   }

   public static QueryKeyData fromXml(String xml) throws ZenviVexException {
      QueryKeyData key = new QueryKeyData(null, QUERYTYPE_EXACT);
      key.parse(xml);
      return key;
   }

   /** A text naming this query, the same for the same query. */
   public String getQueryText() {
      return isXPathQuery() ? "XPATH:" + getQueryString() : getOid();
   }
}
