// Stand-in for the zenviVex messaging library (not served by any registry): a queue held in memory.
package org.zenviVex.util.queue.ram;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zenviVex.util.ZenviVexException;
import org.zenviVex.util.def.ErrorCode;
import org.zenviVex.util.qos.storage.QueuePropertyBase;
import org.zenviVex.util.queue.I_Entry;
import org.zenviVex.util.queue.I_Queue;
import org.zenviVex.util.queue.I_QueueEntry;
import org.zenviVex.util.queue.I_StorageSizeListener;
import org.zenviVex.util.queue.StorageId;

/**
 * Priority queue in memory: highest priority first, then by unique id (the order of creation).
 */
public class RamQueuePlugin implements I_Queue {
   private static final Comparator<I_Entry> ORDER = (a, b) -> a.getPriority() != b.getPriority()
         ? Integer.compare(b.getPriority(), a.getPriority()) : Long.compare(a.getUniqueId(), b.getUniqueId());
   protected final TreeSet<I_QueueEntry> entries = new TreeSet<I_QueueEntry>(ORDER);
   private final List<I_StorageSizeListener> listeners = new CopyOnWriteArrayList<I_StorageSizeListener>();
   protected StorageId storageId;
   protected QueuePropertyBase property;
   private long numOfBytes;
   private boolean shutdown;

   @Override
   public void initialize(StorageId storageId, QueuePropertyBase property) throws ZenviVexException {
      this.storageId = storageId;
      this.property = property;
      this.shutdown = false;
   }

   @Override
   public StorageId getStorageId() { return this.storageId; }

   @Override
   public void put(I_QueueEntry entry, boolean ignorePutInterceptor) throws ZenviVexException {
      if (entry == null) return;
      synchronized (this) {
         if (this.shutdown)
            throw new ZenviVexException(null, ErrorCode.RESOURCE_OVERFLOW_QUEUE_ENTRIES, "RamQueuePlugin", "Queue " + this.storageId + " is shut down");
         if (this.entries.size() >= getMaxNumOfEntries())
            throw new ZenviVexException(null, ErrorCode.RESOURCE_OVERFLOW_QUEUE_ENTRIES, "RamQueuePlugin", "Queue " + this.storageId + " is full with " + this.entries.size() + " entries");
         if (this.numOfBytes + entry.getSizeInBytes() > getMaxNumOfBytes() && !this.entries.isEmpty())
            throw new ZenviVexException(null, ErrorCode.RESOURCE_OVERFLOW_QUEUE_ENTRIES, "RamQueuePlugin", "Queue " + this.storageId + " is full with " + this.numOfBytes + " bytes");
         if (this.entries.add(entry)) this.numOfBytes += entry.getSizeInBytes();
      }
      fireSizeChanged();
   }

   @Override
   public synchronized I_QueueEntry peek() throws ZenviVexException {
      return this.entries.isEmpty() ? null : this.entries.first();
   }

   @Override
   public List<I_Entry> peek(int numEntries, long numBytes) throws ZenviVexException {
      return peekWithPriority(numEntries, numBytes, 0, 9);
   }

   @Override
   public synchronized List<I_Entry> peekWithPriority(int numEntries, long numBytes, int minPriority, int maxPriority) throws ZenviVexException {
      List<I_Entry> list = new ArrayList<I_Entry>();
      long bytes = 0L;
      for (I_QueueEntry e : this.entries) {
         if (numEntries >= 0 && list.size() >= numEntries) break;
         if (e.getPriority() < minPriority || e.getPriority() > maxPriority) continue;
         if (numBytes >= 0L && !list.isEmpty() && bytes + e.getSizeInBytes() > numBytes) break;
         list.add(e);
         bytes += e.getSizeInBytes();
      }
      return list;
   }

   @Override
   public synchronized List<I_Entry> peekSamePriority(int numEntries, long numBytes) throws ZenviVexException {
      if (this.entries.isEmpty()) return new ArrayList<I_Entry>();
      int prio = this.entries.first().getPriority();
      return peekWithPriority(numEntries, numBytes, prio, prio);
   }

   @Override
   public int remove() throws ZenviVexException {
      synchronized (this) {
         if (this.entries.isEmpty()) return 0;
         this.numOfBytes -= this.entries.pollFirst().getSizeInBytes();
      }
      fireSizeChanged();
      return 1;
   }

   @Override
   public long removeRandom(I_Entry[] toRemove) throws ZenviVexException {
      if (toRemove == null || toRemove.length == 0) return 0L;
      long count = 0L;
      synchronized (this) {
         Set<Long> ids = new HashSet<Long>();
         for (I_Entry e : toRemove) if (e != null) ids.add(e.getUniqueId());
         for (java.util.Iterator<I_QueueEntry> it = this.entries.iterator(); it.hasNext();) {
            I_QueueEntry e = it.next();
            if (ids.contains(e.getUniqueId())) {
               it.remove();
               this.numOfBytes -= e.getSizeInBytes();
               count++;
            }
         }
      }
      if (count > 0) fireSizeChanged();
      return count;
   }

   @Override
   public long clear() {
      long count;
      synchronized (this) {
         count = this.entries.size();
         this.entries.clear();
         this.numOfBytes = 0L;
      }
      fireSizeChanged();
      return count;
   }

   @Override
   public synchronized long getNumOfEntries() { return this.entries.size(); }
   @Override
   public synchronized long getNumOfBytes() { return this.numOfBytes; }
   @Override
   public long getMaxNumOfEntries() { return this.property == null ? QueuePropertyBase.DEFAULT_MAX_ENTRIES : this.property.getMaxEntries(); }
   @Override
   public long getMaxNumOfBytes() { return this.property == null ? QueuePropertyBase.DEFAULT_MAX_BYTES : this.property.getMaxBytes(); }

   @Override
   public void addStorageSizeListener(I_StorageSizeListener listener) {
      if (listener != null && !this.listeners.contains(listener)) this.listeners.add(listener);
   }
   @Override
   public void removeStorageSizeListener(I_StorageSizeListener listener) { this.listeners.remove(listener); }
   @Override
   public boolean hasStorageSizeListener(I_StorageSizeListener listener) { return this.listeners.contains(listener); }

   protected void fireSizeChanged() {
      long num, bytes;
      boolean down;
      synchronized (this) {
         num = this.entries.size();
         bytes = this.numOfBytes;
         down = this.shutdown;
      }
      for (I_StorageSizeListener l : this.listeners) l.changed(this, num, bytes, down);
   }

   /** Keeps the entries; puts fail afterwards. */
   @Override
   public void shutdown() {
      synchronized (this) {
         this.shutdown = true;
      }
      fireSizeChanged();
      this.listeners.clear();
   }
}
