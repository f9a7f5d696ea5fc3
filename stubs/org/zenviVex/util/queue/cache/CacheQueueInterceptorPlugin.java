// Stand-in for the zenviVex messaging library (not served by any registry): the queue of the queue gateway's remote clients.
package org.zenviVex.util.queue.cache;

import org.zenviVex.contrib.XbSqliteJdbcQueue;
import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.plugin.PluginInfo;
import org.zenviVex.util.qos.storage.QueuePropertyBase;
import org.zenviVex.util.queue.StorageId;

/**
 * A queue in memory, kept in the SQLite database of the setting "QueuePlugin[JDBC][1.0]"
 * ("...,url=&lt;file&gt;") when there is one, where XBDatabaseAccessor finds it again after a restart.
 */
public class CacheQueueInterceptorPlugin extends XbSqliteJdbcQueue {
   @Override
   public synchronized void initialize(StorageId storageId, QueuePropertyBase property) throws ZenviVexException {
      if (this.glob == null) this.glob = property.getGlobal();
      if (this.url == null) this.url = new PluginInfo(this.glob, "QueuePlugin", "JDBC", "1.0").getParameters().get("url");
      super.initialize(storageId, property);
   }
}
