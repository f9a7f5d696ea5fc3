// Stand-in for the zenviVex messaging library (not served by any registry): the queue of the queue gateway's remote clients.
package org.zenviVex.util.queue.cache;

import org.zenviVex.util.queue.ram.RamQueuePlugin;

/**
 * Kept in memory like RamQueuePlugin.
 */
public class CacheQueueInterceptorPlugin extends RamQueuePlugin {
}
