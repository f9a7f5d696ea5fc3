/*
 * Callback receiving a blob result from the cache or a download.
 */
package net.fennetro.cache;

import net.fennetro.client.filecache.FileDetails;

public interface I_BlobReceiver {

   void onBlobFromCacheOrServer(FileDetails fileDetails);
}
