// Stand-in for the zenviVex messaging library (not served by any registry): anything that stores entries.
package org.zenviVex.util.queue;

public interface I_Storage {
   StorageId getStorageId();
   long getNumOfEntries();
   long getNumOfBytes();
}
