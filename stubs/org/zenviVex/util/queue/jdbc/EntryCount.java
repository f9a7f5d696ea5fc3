// Stand-in for the zenviVex messaging library (not served by any registry): counts of entries and bytes of a database queue.
package org.zenviVex.util.queue.jdbc;

public class EntryCount {
   public long numOfEntries;
   public long numOfBytes;
   public long numOfPersistentEntries;
   public long numOfPersistentBytes;
}
