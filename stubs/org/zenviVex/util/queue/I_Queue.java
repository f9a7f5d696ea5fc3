// Stand-in for the zenviVex messaging library (not served by any registry): a priority queue of messages.
package org.zenviVex.util.queue;

import java.util.List;

import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.qos.storage.QueuePropertyBase;

/**
 * Entries come out highest priority first, and in the order they were put within one priority.
 * A negative numEntries or numBytes means no limit; the first entry is always returned even if it
 * alone is larger than numBytes.
 */
public interface I_Queue extends I_Storage {
   void initialize(StorageId storageId, QueuePropertyBase property) throws ZenviVexException;
   /** @throws ZenviVexException if the queue is full */
   void put(I_QueueEntry entry, boolean ignorePutInterceptor) throws ZenviVexException;
   /** The first entry, null if empty. */
   I_QueueEntry peek() throws ZenviVexException;
   List<I_Entry> peek(int numEntries, long numBytes) throws ZenviVexException;
   /** The first entries with a priority from minPriority to maxPriority. */
   List<I_Entry> peekWithPriority(int numEntries, long numBytes, int minPriority, int maxPriority) throws ZenviVexException;
   /** The first entries, as long as they have the priority of the first one. */
   List<I_Entry> peekSamePriority(int numEntries, long numBytes) throws ZenviVexException;
   /** Removes the first entry; returns how many were removed (0 or 1). */
   int remove() throws ZenviVexException;
   /** Removes the given entries (by unique id); returns how many were removed. */
   long removeRandom(I_Entry[] entries) throws ZenviVexException;
   /** Removes all; returns how many were removed. */
   long clear();
   long getMaxNumOfEntries();
   long getMaxNumOfBytes();
   void addStorageSizeListener(I_StorageSizeListener listener);
   void removeStorageSizeListener(I_StorageSizeListener listener);
   boolean hasStorageSizeListener(I_StorageSizeListener listener);
   void shutdown();
}
