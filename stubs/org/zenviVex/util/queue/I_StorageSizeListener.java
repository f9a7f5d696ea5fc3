// Stand-in for the zenviVex messaging library (not served by any registry): told when a storage's size changes.
package org.zenviVex.util.queue;

public interface I_StorageSizeListener {
   void changed(I_Storage storage, long numEntries, long numBytes, boolean isShutdown);
}
