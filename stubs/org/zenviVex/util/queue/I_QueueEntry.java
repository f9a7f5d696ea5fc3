// Stand-in for the zenviVex messaging library (not served by any registry): an entry that belongs to a queue.
package org.zenviVex.util.queue;

public interface I_QueueEntry extends I_Entry {
   StorageId getStorageId();
}
