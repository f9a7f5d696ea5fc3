// Stand-in for the zenviVex messaging library (not served by any registry): the QoS of a subscribe, unSubscribe, get or erase.
package org.zenviVex.util.qos;

import java.util.concurrent.atomic.AtomicLong;

import org.zenviVex.util.SessionName;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.key.KeyData;

public class QueryQosData extends QosData {
   private static final long serialVersionUID = 1L;
   private static final AtomicLong counter = new AtomicLong();

   public static QueryQosData fromXml(String xml) throws ZenviVexException {
      QueryQosData qos = new QueryQosData();
      qos.parse(xml);
      return qos;
   }

   public void addAccessFilter(AccessFilterQos filter) { if (filter != null) this.filters.add(filter); }
   public void setFilters(AccessFilterQos[] filters) {
      this.filters.clear();
      if (filters != null) for (AccessFilterQos f : filters) addAccessFilter(f);
   }
   public void addQuerySpec(QuerySpecQos querySpec) { if (querySpec != null) this.querySpecs.add(querySpec); }

   public void setHistoryQos(HistoryQos history) {
      setSetting("history", "numEntries", history == null ? null : history.getNumEntries());
      setSetting("history", "newestFirst", history == null ? null : history.isNewestFirst());
   }
   /** How many stored messages per topic a get or initial update returns, 1 if not set. */
   public HistoryQos getHistoryQos() {
      return new HistoryQos(null, (int)getLong("history", "numEntries", 1L), !"false".equals(getSetting("history", "newestFirst")));
   }

   public boolean isNewestOnly() { return getBool("newestOnly", false); }
   public void setNewestOnly(boolean newestOnly) { setSetting("newestOnly", "", newestOnly); }
   /** Send the stored message right after subscribing (default true). */
   public boolean getWantInitialUpdate() { return getBool("initialUpdate", true); }
   public void setWantInitialUpdate(boolean want) { setSetting("initialUpdate", "", want); }
   /** Receive own publishes (default true). */
   public boolean getWantLocal() { return getBool("local", true); }
   public void setWantLocal(boolean want) { setSetting("local", "", want); }
   /** Be told with state "ERASED" when the topic is erased (default true). */
   public void setWantNotify(boolean want) { setSetting("notify", "", want); }
   public void setWantUpdateOneway(boolean want) { setSetting("updateOneway", "", want); }
   /** false: a second subscribe of a session on the same key gives no second subscription (default true). */
   public boolean getMultiSubscribe() { return getBool("multiSubscribe", true); }
   public void setMultiSubscribe(boolean multiSubscribe) { setSetting("multiSubscribe", "", multiSubscribe); }
   /** Deliver the content (default true); false gives messages with empty content. */
   public boolean getWantContent() { return getBool("content", true); }
   public void setWantContent(boolean want) { setSetting("content", "", want); }

   /**
    * Makes the subscription id the server will use and keeps it in this QoS, so the caller knows it
    * before subscribing. Without multiSubscribe the same session and key always give the same id.
    */
   public String generateSubscriptionId(SessionName sessionName, KeyData keyData) {
      String id = "__subId:" + (sessionName == null ? "" : sessionName.getAbsoluteName()) + "-"
            + (keyData == null ? "" : keyData.isXPathQuery() ? "XPATH:" + keyData.getQueryString() : keyData.getOid());
      if (getMultiSubscribe()) id += "-" + System.currentTimeMillis() + "." + counter.incrementAndGet();
      setSubscriptionId(id);
      return id;
   }
}
